/*
 * Loads the image named by the src attribute through the document's resource cache, sizes it from
 * its own pixel size and the width, height and max constraints, and paints it to Java2D, a PDF
 * device or PDF table graphics. getBoxWidth, getBoxHeight and paint all call computeSize on
 * demand, and computeSize calls loadImage first so the image's own size is known before any
 * constraint applies. The mobile option may swap the box's width and height and set rotated. paint
 * then swaps them back, applies a quarter-turn transform, and calls undoRotation before every
 * return that comes after that step.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.wellarel.cache.ResourceCache;
import org.wellarel.html.doc.css.CssUnits;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfPageGraphics;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;
import org.wellarel.svg.parser.SvgParseException;
import org.wellarel.svg.parser.SvgLoader;

public class ImageElement extends BaseBreakElement {

  /**
   * False until computeSize has resolved the box model once; while false, every size query and
   * paint recomputes.
   */
  private boolean stylesResolved = false;
  private CachedImage cachedImage = null;
  /**
   * Once set, loadImage returns at once, so a missing or broken source is fetched only one time.
   */
  private boolean loadFailed = false;
  /**
   * Absolute URL of the source; stays null for data:image, java: and cid: sources, so paint keeps
   * calling loadImage for them.
   */
  private URL imageUrl;
  private String href;
  protected String alt;
  /**
   * Set by the mobile transposition; between paints, width and height hold the swapped box used
   * for layout.
   */
  private boolean rotated = false;
  private boolean percentWidth = false;

  /**
   * Pixel size of the image itself: -1 before loading, 30x30 while loading and whenever the load
   * fails.
   */
  int imageHeight = -1;
  int imageWidth = -1;

  /**
   * Width of the containing block when the size was last computed: the base of percentage
   * widths and the default viewport of SVG images.
   */
  int svgContext = 0;

  public ImageElement(DomNode node, HashMap attr, Document doc, StyleBox style) {
    super(node, attr, IMG, doc, style);
  }

  private void loadImage() {
    if (loadFailed) {
      return;
    }
    ResourceCache cache = getDocument().getDataCache();

    if (cachedImage == null && !loadFailed) {
      // Placeholder size kept if any later step returns early.
      imageWidth  = 30;
      imageHeight = 30;
      String src = getAttribute("src", (String) null);
      if (src == null) {
        loadFailed = true;
        return;
      }
      // The length test keeps substring(0, 10) in range. Because it guards the whole condition, a
      // java: or cid: source must also be longer than nine characters to skip URL resolution.
      if (src.length() > 9 && (src.substring(0, 10).equalsIgnoreCase("data:image") || src.startsWith("java:") || src.startsWith("cid:"))) {
        cachedImage = cache.getImage(src, src, false, getWidth(), getHeight());
      }
      else {
        URL docBase = getDocument().getBase();

        imageUrl = null;
        try {
          imageUrl = new URL(docBase, src);
        }
        catch (MalformedURLException e) {
          log(new StringBuffer().append("invalid image URL: ").append(src).toString());
          loadFailed = true;
          return;
        }

        // The current box size is passed to the cache along with the native-image flag.
        cachedImage = cache.getImage(imageUrl.toString(), src, getDocument().useNativeImageObjects(), getWidth(), getHeight());
      }
      if (cachedImage == null) {
        // A missing cid: image leaves loadFailed unset, so a later call asks the cache again.
        if (src.startsWith("cid:") ) {
          log(new StringBuffer().append("expecting image: ").append(src).toString());
        } else {
          loadFailed = true;
          // Only the first 200 characters are logged, since data URIs can be very long.
          String smallLog = src.substring(0, Math.min(src.length(), 200));
          log(new StringBuffer().append("can not load image: ").append(smallLog).toString());
        }
        return;
      }

      // Format -1 marks an entry the cache could not decode.
      if (cachedImage.getFormat() == -1) {
        loadFailed = true;
        return;
      }

      imageWidth  = cachedImage.width;
      imageHeight = cachedImage.height;

    }
  }

  public String toString() {
    return new StringBuffer().append("ImageElement(").append(getName()).append(") ").append(attributes).toString();
  }

  /**
   * Counts bottom border, both paddings and bottom margin but no top border or top margin;
   * recomputes while the width depends on the container.
   */
  public int getBoxHeight() {
    if (!stylesResolved || percentWidth) {
      computeSize();
    }
    return getHeight()
           + getBorderBottomWidth()
           + getPaddingBottom()
           + getPaddingTop()
           + getMarginBottom();
  }

  /**
   * Counts paddings and borders but no margins.
   */
  public int getBoxWidth() {
    if (!stylesResolved || percentWidth) {
      computeSize();
    }
    return getWidth()
           + getPaddingLeft()
           + getPaddingRight()
           + getBorderLeftWidth()
           + getBorderRightWidth();
  }

  private void computeSize() {
    loadImage();
    // When the parent is not a BoxElement, the previous container width is kept.
    if (getParent() instanceof BoxElement) {
      svgContext = ((BoxElement) getParent()).getWidth();
    }

    // A CssUnits.Length width marks the size as depending on the container. The flag is never cleared,
    // so every size query and paint recomputes.
    if (attributes.get("width") instanceof CssUnits.Length) {
      percentWidth = true;
    }

    // The box model is resolved only once, so borders, paddings and margins are fixed after the
    // first call.
    if (!stylesResolved) {
      stylesResolved = true;
      resolveBoxModel(this, true);
    }

    // Width and max-width are clamped against the container width, so percentages resolve from
    // svgContext; the height values are read as plain integers.
    int cfgWidth = getIntAttributeClamped("width", svgContext, -1);
    int cfgHeight = getIntAttribute("height", -1, false);
    int maxWidth = getIntAttributeClamped("max-width", svgContext, -1);
    int maxHeight = getIntAttribute("max-height", -1, false);

    // Height over width of the image itself, for example 200x100 gives 0.5; it stays 1.0 while the
    // width is unknown.
    double ratio = 1.0;
    if (this.imageWidth > 0) {
      ratio = (double) this.imageHeight / (double) this.imageWidth;
    }

    if (cfgWidth >= 0 || cfgHeight >= 0) {
      int w = 0;
      int h = 0;
      if (cfgWidth >= 0) {
        // Without max-width, the minimum below simply yields the given width.
        if (maxWidth < 0) maxWidth = cfgWidth;
        w = Math.min(maxWidth, cfgWidth);
        cfgWidth = w;
      }
      else if (cfgHeight > 0 && this.imageWidth > 0 && ratio > 0) {
        w = (int) (cfgHeight/ratio);
        if (maxWidth >= 0 && maxWidth < w) w = maxWidth;
      }

      if (cfgHeight >= 0) {
        if (maxHeight < 0) maxHeight = cfgHeight;
        h = Math.min(maxHeight, cfgHeight);
      }
      else if (this.imageWidth > 0) {

          // Width 80 on a 200x100 image gives height 40; a width of 0 leaves the height at 0.
          if (cfgWidth > 0) {
              h = (int) (ratio * cfgWidth);
              if (maxHeight >= 0 && maxHeight < h) h = maxHeight;
          } else if (cfgWidth < 0) {
              h = (int) (ratio * w);
              if (maxHeight >= 0 && maxHeight < h) h = maxHeight;
          }
      }

      setWidth(w);
      setHeight(h);

    } else {

      // No explicit size: the image's own size is used, scaled down to max-width first and then
      // max-height, keeping the ratio. For 400x200 with max-width 100 this gives 100x50; adding
      // max-height 40 gives 80x40.
      int w = this.imageWidth;
      int h = this.imageHeight;

      if (maxWidth > 0 && w > maxWidth) {
        w = maxWidth;
        h = (int) (ratio * w);
        if (maxHeight >= 0 && h > maxHeight) {
          h = maxHeight;
          w = (int) (h/ratio);
        }
      } else if (maxHeight > 0 && h > maxHeight) {
        h = maxHeight;
        w = (int)(h/ratio);
        if (maxWidth >= 0 && w > maxWidth) {
          w = maxWidth;
          h = (int)(ratio * w);
        }
      }
      setWidth(w);
      setHeight(h);
    }

    // mobile version optimizing
    if (getDocument().isMobileOptimize() && getDocument().getMobileWidthRestriction() > 0 &&
            getWidth() > getDocument().getMobileWidthRestriction()) {
      int restrictedWidth = getDocument().getMobileWidthRestriction();
      float reduceRatio = (float)getWidth() / restrictedWidth;
      if (reduceRatio < 1.1 || getHeight() <= 20 || getHeight() > getWidth()) {
        // resizing
        setHeight(heightForWidth(restrictedWidth));
        setWidth(restrictedWidth);
      } else {
        // transposition
        int h = getHeight();
        int w = getWidth();
        if (h > restrictedWidth) {
          w = (int) ((double) w / h * restrictedWidth);
          h = restrictedWidth;
        }
        setHeight(w);
        setWidth(h);
        rotated = true;
      }
    }
  }

  /**
   * Uses the image's own proportions, not the current box, so earlier max constraints do not
   * affect the result.
   */
  private int heightForWidth(int w) {
    return (int) ((double) imageHeight / imageWidth * w);
  }

  /**
   * Swaps the box back to its layout orientation and restores the graphics state: the saved Java2D
   * transform, or the PDF context that updateCTM changed.
   */
  private void undoRotation(Graphics g, AffineTransform saveTransform) {
    if (rotated) {
      int w = getWidth();
      setWidth(getHeight());
      setHeight(w);
      if (!getDocument().isPdfGeneration()) { // html -> java2d
        if (!PD4Device.isVersionOlder14()) {
          ((Graphics2D) g).setTransform(saveTransform);
        }
      } else { // html -> pdf
        ((PD4Device) g).restoreContext();
      }
    }
  }

  public void paint(int x, int y, java.awt.Rectangle clip, Graphics g) {

    if (isHidden()) {
      return;
    }

    if (!stylesResolved || percentWidth) {
      computeSize();
    }

    // always paint the background
    paintPageBreaks(y, clip, g, 0);

    // check for page break
    if (g instanceof PdfPageGraphics // html -> pdf
        && !getDocument().isHeaderfooterGeneration()
        && getHeight() > 0
        && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false))
        && !((PdfPageGraphics) g).fitsTheCurrentPage(y + getY(), getHeight())) {
      ((PdfPageGraphics) g).pageBreak(y + getY());
      return;
    }

    // Non-positive offsets are replaced by the left padding and border, and by the bottom border
    // and top padding.
    if (getX() <= 0) { // set default start X-coords
      setX(getPaddingLeft() + getBorderLeftWidth());
    }
    if (getY() <= 0) { // set default start Y-coords
      setY(getBorderBottomWidth() + getPaddingTop());
    }
    int X = x + getX();
    int Y = y + getY();
    X += getMarginLeft();
    Y += getMarginTop();

    if (getPositionType() == 1) {
      X = computeLeftOffset(X);
      Y = computeTopOffset(Y);
    }

    // Retries loads that have not failed for good, such as a cid: image that was not yet
    // available.
    if (imageUrl == null && !loadFailed) {
      loadImage();
    }

    // start of mobile optimizing transformations
    AffineTransform saveTransform = null;
    // The box is swapped back to the image's drawn size. The transform maps (X,Y) to (X+H,Y) and
    // (X+w,Y) to (X+H,Y+w), so the image's top edge runs down the right side of an H-wide box.
    if (rotated) {
      int w = getWidth();
      int h = getHeight();
      setWidth(h);
      setHeight(w);
      if (!getDocument().isPdfGeneration()) {// html -> java2d
        if (!PD4Device.isVersionOlder14()) {
          Graphics2D g2 = (Graphics2D) g;
          saveTransform = g2.getTransform();
          AffineTransform at = new AffineTransform();
          at.setToTranslation(X + getHeight(), Y);
          at.rotate(Math.PI / 2);
          // back translation
          at.translate(-X, -Y);
          g2.transform(at);
        }
      } else { // html -> pdf
        ((PD4Device) g).updateCTM(0.0, 1.0, 1.0, 0.0, X, Y, h);
      }
    }
    // end of mobile optimizing

    if (g instanceof PdfTableGraphics) {
      // pdf table rendering
      if (cachedImage != null) {
        // Relative links resolve against an http or https base; if the URL is malformed, the raw
        // href is kept.
        String href = null;
        if (!getDocument().isDisableHyperlinks()) {
          href = getHref();
          URL docBase = getDocument().getBase();
          String lcb = docBase.toString().toLowerCase();
          if (lcb.startsWith("http:") || lcb.startsWith("https:")) {
            try {
              href = new URL(docBase, href).toString();
            } catch (MalformedURLException e) {
            }
          }
        }

        // The link wraps only the image drawing and is closed after it.
        if (href != null) ((PdfTableGraphics) g).setLink(href, false);

        String textAlign = getAttribute("text-align", (String) null,true);
        ((PdfTableGraphics) g).setAlignment(textAlign);
        String va = getAttribute("vertical-align", (String) null,true);
        ((PdfTableGraphics) g).setVerticalAlign(va);

        // A JPEG (format 2) is passed to the table graphics as raw bytes unless native image
        // objects are requested. Other formats are drawn: RTF has no GIF picture, and a PNG
        // (format 3) keeps only its pixel data.
        if (!getDocument().useNativeImageObjects() && cachedImage.getFormat() == 2) {
          ((PdfTableGraphics) g).drawEncodedImage(cachedImage.getBytes2(), cachedImage.getEncodedBytes(), cachedImage.getSourceName(), X, Y,
              getWidth(), getHeight(),
              cachedImage.width, cachedImage.height,
              cachedImage.getFormat() );
        } else if (cachedImage.getImage() != null) {
          g.drawImage(cachedImage.getImage(), X, Y, getWidth(), getHeight(), null);
        }

        if (href != null)
          ((PdfTableGraphics) g).endLink(false);
      }
      // Dimensions and transform are restored before the early return for table graphics.
      undoRotation(g, saveTransform);
      return;
    }

    // The background is painted before the image so the image covers it.
    paintBackground(X, Y, g, getWidth(), null, true);

    if (cachedImage != null) {
      // Encoded bytes are embedded as they are, decoded images are drawn, and format 7 is treated
      // as SVG text.
      if (getDocument().isPdfGeneration()) { // html -> pdf
        PD4Device device = (PD4Device) g;
        if (cachedImage.isEncoded()) {
          device.embedImage(cachedImage.getBytes2(), cachedImage.getEncodedBytes(), cachedImage.getSourceName(), X, Y,
                getWidth(), getHeight(),
                cachedImage.width, cachedImage.height,
                cachedImage.getSourceName(), cachedImage.isUncompressed());
        } else if (cachedImage.getImage() != null) {
          device.drawImage(cachedImage, X, Y, getWidth(), getHeight());
        } else if (cachedImage.getFormat() == 7) {
          // When beginNested refuses, nothing is drawn for the SVG.
          if (device.beginNested(Y, getHeight())) {
            SvgLoader p = SvgElement.createLoader();
            try {
              // Parsing first collects the definitions passed to the renderer; the container width
              // serves as both viewport dimensions.
              p.parse(new StringReader(cachedImage.getSvgText()), svgContext, svgContext);
            } catch(SvgParseException ex) {
              log("SVG file format error or nested <SVG> tags");
              // On a parse error, the transform is reset and the nesting closed so later drawing
              // on the device is not affected.
              device.setTransform(null);
              device.endNested();
              undoRotation(g, saveTransform);
              return;
            }
            SvgElement.renderSvgString(device, cachedImage.getSvgText(), X, Y, getWidth(), getHeight(), p.definitions);
            device.setTransform(null);
            device.endNested();
          }
        }
      } else { // html -> java2d
        // Java2D draws a decoded image directly; otherwise it renders SVG text.
        if (cachedImage.getImage() != null) {
          g.drawImage(cachedImage.getImage(), X, Y, getWidth(), getHeight(), null);
        } else if (cachedImage.getFormat() == 7) {
          SvgLoader p = SvgElement.createLoader();
          try {
            p.parse(new StringReader(cachedImage.getSvgText()), svgContext, svgContext);
          } catch(SvgParseException ex) {
            log("SVG file format error or nested <SVG> tags");
            undoRotation(g, saveTransform);
            return;
          }
          SvgElement.renderSvgString((Graphics2D) g, cachedImage.getSvgText(), X, Y, getWidth(), getHeight(), p.definitions);
        }
      }
    }

    // keep the current color across decoration painting
    Color c = g.getColor();
    // paintBorders changes the current color, so the saved color is set again afterwards.
    paintBorders(X, Y, g, getWidth());
    g.setColor(c);

    // The PDF link covers the image rectangle, and its title falls back to the href.
    if (getDocument().isPdfGeneration() && !getDocument().isDisableHyperlinks()) {
        String href = getHref();
        if (href != null) {
            String title = getLinkTitle();
            if (title == null) title = href;
            java.awt.Rectangle r = new java.awt.Rectangle(X, Y, getWidth(), getHeight());
            ((PD4Device) g).addHyperlink(r, href, getDocument().getBase(), title);
        }
    }

    // mobile version optimizing
    undoRotation(g, saveTransform);
  }

  /**
   * Styles for this element are resolved in computeSize through resolveBoxModel instead.
   */
  public void applyStyle(Map attributes, int wscDepth) {
    //nothing to do
  }

  public String getAlt() {
    return alt;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public void setAlt(String alt) {
    this.alt = alt;
  }
}
