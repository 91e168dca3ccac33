/*
 * Shows an inline SVG element: parseSvg measures the markup with an SvgLoader, works out the box
 * size from the width and height attributes and the intrinsic aspect ratio, and can fit or rotate
 * the box to a mobile width limit. Size queries and paint parse again on first use, and again each
 * time while the width is a CSS length. Paint places the box, may turn it a quarter turn, draws
 * the SVG on a nested PDF device or plain Graphics2D, then borders and a PDF hyperlink. Table
 * graphics get only link and alignment settings. createLoader supplies font lookup through the PDF
 * device's font cache.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.css.CssUnits;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfPageGraphics;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;
import org.wellarel.svg.parser.SvgParseException;
import org.wellarel.svg.parser.SvgLoader;
import org.wellarel.svg.parser.SvgParser;

public class SvgElement extends BaseBreakElement {

    /**
     * Set on the first parse, and the box model is resolved only at that point.
     */
    private boolean parsed;
    private String hyperlinkTarget;
    protected String linkTitle;
    /**
     * When true, width and height hold the rotated box; paint swaps them back to draw and swaps
     * them again afterwards.
     */
    private boolean mobileScaled;
    /**
     * Once the width attribute is a CssUnits.Length, every size query and paint parses again,
     * because defaultSize may have changed.
     */
    private boolean hasPercentWidth;
    /**
     * -1 until the first parse, and 0 after a parse fails.
     */
    private int intrinsicWidth = -1;
    private int intrinsicHeight = -1;
    /**
     * After a failed parse, paint skips the background and SVG but still draws borders and links.
     */
    private boolean parseFailed;

    /**
     * Width of the containing block at the last parse: the base of percentage widths and the
     * default viewport of the SVG.
     */
    int defaultSize = 0;
    
    /**
     * Definitions collected while measuring, handed to the parser again when drawing.
     */
    private SvgParser.Definitions svgDocument;

    public SvgElement(DomNode parent, HashMap attributes, Document doc,
            StyleBox style) {
        super(parent, attributes, SVG, doc, style);
    }

    public String toString() {
        return "SvgElement(" + getType() + ") " + attributes;
    }

    public int getBoxHeight() {
        if (!parsed || hasPercentWidth) {
            parseSvg();
        }
        return getHeight() + getPaddingTop() + getPaddingBottom() + getMarginTop() + getMarginBottom();
    }

    public int getBoxWidth() {
        if (!parsed || hasPercentWidth) {
            parseSvg();
        }
        return getWidth() + getPaddingLeft() + getPaddingRight() + getBorderRightWidth() + getMarginRight();
    }

    private void parseSvg() {
        if (getParent() instanceof BoxElement) {
            // The parent's width serves as both viewport sides given to the loader below.
            defaultSize = ((BoxElement) getParent()).getWidth();
        }
        Object w = attributes.get("width");
        if (w instanceof CssUnits.Length) {
            hasPercentWidth = true;
        }
        if (!parsed) {
            parsed = true;
            resolveBoxModel(this, true);
        }

        // The markup carries the current width and height, so on the first parse these are the
        // sizes from before this pass.
        String svg = buildSvgMarkup();

        SvgLoader loader = createLoader();
        try {
            loader.parse(new StringReader(svg), defaultSize, defaultSize);
        } catch (SvgParseException ex) {
            // A parse error leaves an empty 0x0 box instead of throwing.
            intrinsicWidth = intrinsicHeight = 0;
            setWidth(intrinsicWidth);
            setHeight(intrinsicHeight);
            log("SVG file format error or nested <SVG> tags");
            parseFailed = true;
            return;
        }
        
        svgDocument = loader.definitions;
        // Adding 0.5 before the cast rounds halves up, so 99.6 becomes 100.
        intrinsicWidth = (int) (loader.width + 0.5f);
        intrinsicHeight = (int) (loader.height + 0.5f);
        // -1 is passed as the default, and the branches below treat negative values as unset.
        int width = getIntAttributeClamped("width", defaultSize, -1);
        int height = getIntAttribute("height", -1, false);

        if (width < 0 && height < 0) {
            setWidth(intrinsicWidth);
            setHeight(intrinsicHeight);
        } else {
            int h = 0;
            int boxWidth = 0;
            // Width missing: it comes from height and the intrinsic ratio; with an intrinsic size
            // of 200x100 and height 50, ratio 0.5 gives boxWidth 100.
            if (width >= 0) { 
                boxWidth = width;
            } else {  
                if (height > 0 && intrinsicWidth > 0) {
                    double ratio = intrinsicHeight / (double) intrinsicWidth;
                    if (ratio > 0) {
                        boxWidth = (int) ((double) height / ratio);
                    }
                }
            } 
            if (height >= 0) { 
                h = height;
            } else { 
                // Height missing: it scales with width; with an intrinsic size of 200x100 and
                // width 300, h = 100/200*300 = 150. A width of 0 leaves h at 0.
                if (width > 0 && intrinsicWidth > 0) {
                    h = (int) (intrinsicHeight / (double) intrinsicWidth * width);
                }
            }
            setWidth(boxWidth);
            setHeight(h);
        }

        if (getDocument().isMobileOptimize() && getDocument().getMobileWidthRestriction() > 0
                && getWidth() > getDocument().getMobileWidthRestriction()) {
            int restrict = getDocument().getMobileWidthRestriction();
            // True when the width is less than 10% over the limit; for example, 340 against 320
            // gives 1.0625.
            boolean widthCritical = (float) getWidth() / restrict < 1.1;
            // Rotation is used only when the width is at least 10% over the limit, the height is
            // over 20 and the height is no more than the width. Otherwise the box is set to the
            // limit width, with the height scaled by the intrinsic ratio: 200x100 at a limit of
            // 320 gives a height of 160.
            if (widthCritical || !(getHeight() > 20 && getHeight() <= getWidth())) {
                setHeight(scaleWidth(restrict));
                setWidth(restrict);
            } else {
                // swap the dimensions; the image is drawn rotated by 90 degrees
                int h = getHeight();
                int boxWidth = getWidth();
                // For example, 800x400 with a limit of 320 gives boxWidth = 800/400*320 = 640 and
                // h = 320. After the swap the box is 320 wide and 640 high.
                if (h > restrict) {
                    boxWidth = (int) ((double) boxWidth / h * (double) restrict);
                    h = restrict;
                }
                setHeight(boxWidth);
                setWidth(h);
                mobileScaled = true;
            }
        }
    }

    /**
     * Wraps the _svgbody attribute in an svg root that carries the viewBox, style and current box
     * width and height.
     */
    private String buildSvgMarkup() {
        String svg = getAttribute("_svgbody", null);
        StringBuffer buf = new StringBuffer("<svg ");
        String viewBox = getAttribute("viewbox", (String) null, false);
        if (viewBox != null) {
            buf.append("viewBox=\"").append(viewBox).append("\" ");
        }
        if (attributes.get("style") != null) {
            String style = (String) attributes.get("style");
            // Double quotes become single quotes so the style stays inside its double-quoted
            // attribute.
            style = style.replace("\"", "'");
            buf.append("style=\"").append(style).append("\" ");
        }
        buf.append("width=\"").append(getWidth()).append("\" ");
        buf.append("height=\"").append(getHeight()).append("\"");
        buf.append(">\n");
        buf.append(svg);
        buf.append("\n</svg>\n");
        return buf.toString();
    }

    private int scaleWidth(int width) {
        return (int) (intrinsicHeight / (double) intrinsicWidth * width);
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (isHidden()) {
            return;
        }
        if (!parsed || hasPercentWidth) {
            parseSvg();
        }
        // Page-break markers are painted before the avoid check, so they appear even if the
        // element is then moved.
        paintPageBreaks(y, clip, g, 0);

        // On PDF pages outside header and footer output, an element with page-break-inside avoid
        // that does not fit breaks the page here and returns without drawing.
        if (g instanceof PdfPageGraphics && !getDocument().isHeaderfooterGeneration() && getHeight() > 0
                && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false))
                && !((PdfPageGraphics) g).fitsTheCurrentPage(y + getY(), getHeight())) {
            ((PdfPageGraphics) g).pageBreak(y + getY());
            return;
        }

        // A position of 0 or less is replaced by the padding, margin and border offsets.
        if (getX() <= 0) {
            setX(getPaddingLeft() + getBorderRightWidth());
        }
        if (getY() <= 0) {
            setY(getPaddingTop() + getMarginTop());
        }

        x += getX();
        y += getY();

        x += getBorderLeftWidth();
        y += getBorderTopWidth();

        if (getPositionType() == 1) {
            x = computeLeftOffset(x); 
            y = computeTopOffset(y); 
        } 

        String svg = buildSvgMarkup();
        AffineTransform at = null;
        // The stored box is the rotated one; swapping it back lets the SVG draw in its own
        // orientation while a quarter-turn transform maps it into the box.
        if (mobileScaled) {
            int w = getWidth();
            int h = getHeight();
            setWidth(h);
            setHeight(w);
            if (!getDocument().isPdfGeneration()) {
                if (PD4Device.isVersionOlder14()) { 
                } else { 
                    Graphics2D g2d = (Graphics2D) g;
                    at = g2d.getTransform();
                    AffineTransform newAt = new AffineTransform();
                    // Translating to (x + height, y), rotating, then shifting by (-x, -y) maps the
                    // drawing origin (x, y) to (x + height, y). This keeps the rotated content
                    // inside the box.
                    newAt.setToTranslation(x + getHeight(), y);
                    newAt.rotate(Math.PI / 2);
                    newAt.translate(-x, -y);
                    g2d.transform(newAt);
                }
            } else {
                ((PD4Device) g).updateCTM(0, 1, 1, 0, x, y, h);
            }
        }
        // Table graphics take no drawing here: only the link and the alignment are set.
        if (!(g instanceof PdfTableGraphics)) {
            if (!parseFailed) {
                paintBackground(x, y, g, getWidth(), null, true);
                if (getDocument().isPdfGeneration()) {
                    PD4Device pg2d = (PD4Device) g;
                    // Draws only if the device accepts the nested area, then resets the transform
                    // before closing it.
                    if (pg2d.beginNested(y, getHeight())) {
                        renderSvgString(pg2d, svg, x, y, getWidth(), getHeight(), svgDocument);
                        pg2d.setTransform(null);
                        pg2d.endNested();
                    }
                } else {
                    renderSvgString((Graphics2D) g, svg, x, y, getWidth(), getHeight(), svgDocument);
                }
            }
	        // Border painting changes the colour, so the caller's colour is saved and restored
	        // around it.
	        Color oldColor = g.getColor();
	        paintBorders(x, y, g, getWidth());
	        g.setColor(oldColor);
	        if (getDocument().isPdfGeneration() && !getDocument().isDisableHyperlinks()) {
	            // With no link title, the target itself serves as the title.
	            String target = getHref();
	            if (target != null) {
	            	String linkTitle = getLinkTitle();
	            	if (linkTitle == null) {
	            		linkTitle = target;
	            	}
	            	Rectangle r = new Rectangle(x, y, getWidth(), getHeight());
	                ((PD4Device) g).addHyperlink(r, target, getDocument().getBase(), linkTitle);
	            }
	        }

            // Restores the stored rotated dimensions and then the saved transform or PDF context,
            // in that order.
            if (mobileScaled) {
                int w = getWidth();
                setWidth(getHeight());
                setHeight(w);
                if (!getDocument().isPdfGeneration()) {
                    if (PD4Device.isVersionOlder14()) {
                    } else {
                        ((Graphics2D) g).setTransform(at);
                    }
                } else {
                    ((PD4Device) g).restoreContext();
                }
            }
        } else {
            String target = null;
            if (!getDocument().isDisableHyperlinks()) {
                target = getHref();
	            // A relative target is resolved against the base only when the base is http or
	            // https; if the result is malformed, the target stays as it was.
	            URL base = getDocument().getBase();
		        String baseName = base.toString().toLowerCase();
		        if (baseName.startsWith("http:") || baseName.startsWith("https:")) {
		            try {
		                URL url = new URL(base, target);
		                target = url.toString();
		            } catch (MalformedURLException e) {
		            }
		        }
            }
            if (target != null) {
                ((PdfTableGraphics) g).setLink(target, false);
            }

            String textAlign = getAttribute("text-align", (String) null, true);
            ((PdfTableGraphics) g).setAlignment(textAlign);

            String verticalAlign = getAttribute("vertical-align", (String) null, true);
            ((PdfTableGraphics) g).setVerticalAlign(verticalAlign);

            if (!getDocument().useNativeImageObjects()) {
                
            }
            if (target != null) {
                ((PdfTableGraphics) g).endLink(false);
            }
        }
    }
    
    /**
     * The anonymous loader changes only font selection: size defaults to 16, bold and bolder give
     * bold, italic gives italic, and an empty family becomes Times New Roman. On a PD4Device each
     * listed family is looked up in the device's font cache, set on the device and returned; any
     * other graphics uses the superclass lookup with parseG false.
     */
    public static SvgLoader createLoader() {
        return new SvgLoader() {

			@Override
			public FontMetrics applyFont(Graphics2D g2d, String family, Float size, String style, String weight, String baseURI, boolean parseG) {
                int fontSize = size != null ? size.intValue() : 16;
                int fontStyle = Font.PLAIN;
                if (weight != null && (weight.equals("bold") || weight.equals("bolder"))) {
                    fontStyle |= Font.BOLD;
                }
                if (style != null && style.equals("italic")) {
                    fontStyle |= Font.ITALIC;
                }
                if (family == null || family.length() == 0) {
                    family = "Times New Roman";
                }

                if (g2d instanceof PD4Device) {
                    String[] families;
                    // Only a comma after the first character splits the list; for example, "Arial,
                    // 'DejaVu Sans'" gives two names, each trimmed and unquoted.
                    if (family.indexOf(',') > 0) {
                    	StringTokenizer tokenizer = new StringTokenizer(family, ",");
                    	families = new String[tokenizer.countTokens()];
                    	int index = 0;
                    	while (tokenizer.hasMoreTokens()) {
                    		String f = tokenizer.nextToken().trim();
                    		f = normalizeFamily(f);
                    		families[index++] = f;
                    	}
                    } else {
                    	family = normalizeFamily(family);
                    	families = new String[] { family };
                    }
                    PD4Device device = (PD4Device) g2d;
                    FontFace fontFace = device.getDataCache().getFontMetrics(families, fontStyle, fontSize, true, baseURI);
                    device.setFont(fontFace);
                    return fontFace;
                } else {
                	return super.applyFont(g2d, family, size, style, weight, baseURI, false);
                }
            }
        };
    }

    /**
     * Parses and draws the SVG through SAX, with validation, external DTD loading and external
     * entities turned off. Any failure is rethrown as SvgParseException.
     */
    public static void renderSvgString(final Graphics2D g2d, String svg, int x, int y, int width, int height, 
    		SvgParser.Definitions svgDocument) {
        XMLReader reader;
		try {
	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        factory.setFeature("http://xml.org/sax/features/validation", false);
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        reader = factory.newSAXParser().getXMLReader();
			// Transform, paint and stroke are saved here and put back once the parse has finished.
			AffineTransform saveTx = g2d.getTransform();
	        Paint savePaint = g2d.getPaint();
	        Stroke saveStroke = g2d.getStroke();

	        SvgLoader loader = createLoader();
	        
	        SvgParser parser = new SvgParser(x, y, width, height, g2d, loader);
	        reader.setContentHandler(parser);
	        parser.setMeasureOnly(false);
	        // Reuses definitions from the measuring pass, so the parser starts from definitions
	        // already built.
	        if (svgDocument != null) {
	        	parser.definitions = svgDocument;
	        }
	        // On the PDF device the parser is set to ignore transforms.
	        if (g2d instanceof PD4Device) {
	        	parser.setIgnoreTransforms(true);
	        }
	        reader.setContentHandler(parser);
	        reader.parse(new InputSource(new StringReader(svg)));
	        g2d.setStroke(saveStroke);
	        g2d.setPaint(savePaint);
	        g2d.setTransform(saveTx);
		} catch (Exception e) {
			throw new SvgParseException(e);
		}
    }
    
    public void applyAttributes(Map selectors, int current) {
        
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setHref(String hyperlinkTarget) {
        this.hyperlinkTarget = hyperlinkTarget;
    }
    
    public void setLinkTitle(String s) {
        linkTitle = s;
    }

    /**
     * A CSS font family as the font registry knows it: trimmed, without quotes.
     */
    private static String normalizeFamily(String family) {
        family = family.trim();
        // Strips quotes only when both ends match: "'Arial'" becomes Arial, while "'Arial" and a
        // single character stay as they are.
        if (family.length() > 1 && (family.charAt(0) == '"' || family.charAt(0) == '\'')
                && family.charAt(family.length() - 1) == family.charAt(0)) {
            family = family.substring(1, family.length() - 1).trim();
        }
        return family;
    }
}
