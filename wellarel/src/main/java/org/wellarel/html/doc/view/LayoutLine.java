package org.wellarel.html.doc.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.wellarel.font.FontFace;
import org.wellarel.html.doc.BaselineElement;
import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.BoxElement;
import org.wellarel.html.doc.ContentElement;
import org.wellarel.html.doc.DomNode;
import org.wellarel.html.doc.ImageElement;
import org.wellarel.html.doc.InputElement;
import org.wellarel.html.doc.LeaderElement;
import org.wellarel.html.doc.PageBreakElement;
import org.wellarel.html.doc.TableElement;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * Holds one line of inline items of the layout.
 * Items are text segments, images, embedded objects, inline blocks,
 * form elements, boxes, leaders and page breaks.
 */
public final class LayoutLine
    extends LayoutBox {

  /**
   * Can go negative through addInlineText or setLineWidth. The box, image, embedded and
   * inline-block adds clamp it at zero.
   */
  private int remainingWidth;
  /**
   * Sum of the widths charged for placed items. It includes a segment later rejected by the
   * overflow test in addInlineText.
   */
  private int usedWidth = 0;
  /**
   * Width available for items. The text-indent and setLineWidth reduce it, and paint uses it to
   * put the last justified word on the right margin.
   */
  private int lineWidth = 0;
  /**
   * Null until the first item is placed.
   */
  private List items;
  /**
   * Largest ascent and descent seen on the line. paint uses ascentMax as the baseline's distance
   * from the line top.
   */
  private int ascentMax = 0;
  private int descentMax = 0;
  private String textAlign;

  /** Bit flags, see the is/set methods below; starts with line start and keep-together set. */
  private short flags = 3;

  /** Horizontal offset on parent container. */
  private short offsetX = 0;

  /** Vertical offset on parent container. */
  private int offsetY = 0;

  /** Width of box element. */
  private short width = 0;

  /** Height of box element. */
  private int height = 0;

  /**
   * Line box at the given position.
   *
   * @param e block element whose text-align applies to the line
   * @param parent parent layout box
   * @param x horizontal offset
   * @param y vertical offset
   * @param width width of line
   * @param keepTogether initial keep-together flag (line shortened by floats)
   */
  public LayoutLine(BlockElement e, LayoutBox parent, int x, int y, int width, boolean keepTogether) {

    // no negative width
    width = Math.max(0, width);
    // The line starts with zero height, and adding items raises it.
    setBounds(x, y, width, 0);
    this.parent = parent; // parent layout box
    remainingWidth = width; // reserve horizontal space
    lineWidth = width;
    setKeepTogether(keepTogether);

    String defaultAlign = "left";
    if (e.isRtl()) {
      defaultAlign = "right";
    }
    // The alignment is read only once, here. Its default follows the block's direction: right for
    // RTL, left otherwise.
    textAlign = e.getAttribute("text-align", defaultAlign);

  }


  /**
   * Set width of line box.
   *
   * @param lineWidth new width of line
   */
  public void setLineWidth(int lineWidth) {
    setWidth(lineWidth);
    // Shrinking the line by N pixels takes N from the remaining width as well, so space already
    // used stays charged. Example: width 200 to 150 with 40 remaining leaves -10.
    int widthDiff = this.lineWidth - lineWidth;
    remainingWidth -= widthDiff;
    this.lineWidth = lineWidth;

  }


  /**
   * Space left before margin is reached.
   */
  public int getRemainingWidth() {

    return remainingWidth;
  }


  /**
   * If the last segment has a hyphen,
   * charge its width to used and remaining width.
   */
  public void complete() {

    // A null or empty item list means nothing has been placed yet, so there is no hyphen to
    // charge.
    if (items == null || items.isEmpty()) {
      return;
    }
    Object last = items.get(items.size() - 1);
    if (!(last instanceof ContentElement.LineSegment)) {
      return;
    }
    ContentElement.LineSegment lastSeg = (ContentElement.LineSegment) last;
    if (lastSeg.hasHyphen()) {
      int w = lastSeg.consumeHyphen();
      usedWidth += w;
      remainingWidth -= w;
    }
  }


  /**
   * Add the next segment of the inline element that fits the remaining width.
   *
   * @param charStart char start index in source (0..)
   * @param inline source inline element
   * @param noWrap ignore the remaining width when breaking
   * @param firstFallback passed on to the line breaking
   * @return next breaking point.
   */
  public int addInlineText(int charStart, ContentElement inline, boolean noWrap,
                       boolean firstFallback) {

    // check initial break
    if (remainingWidth < 0 && !noWrap) {
      // A negative remaining width means the line is already past its margin. The caller gets
      // charStart back, so nothing is consumed and the text goes on the next line.
      return charStart;
    }

    // check that text-indent is not too big to fit line
    if (!isEndOfLine() && isAtLineStart() && isWrappable() && inline.getTextIndent() != 0
        && inline.getTextIndent() < remainingWidth) {

      // move available width to right, if not RTL
      if (!inline.isRtl()) {
        // The indent shifts the start of the line only for left-to-right text. Right-to-left text
        // just loses the width.
        offsetX += inline.getTextIndent();
      }
      // For left-to-right text the right margin stays put. Example: an indent of 20 on a 300 line
      // moves offsetX to 20 and lineWidth to 280, so xStart + lineWidth in paint still ends at
      // 300.
      remainingWidth -= inline.getTextIndent();
      lineWidth -= inline.getTextIndent();
      // The end-of-line flag records that the indent was applied, so a later inline on the same
      // line does not indent again.
      setEndOfLine(true);
    }

    // With noWrap, the width limit passed in is a fixed large value, so the break is not
    // bounded by the remaining width.
    ContentElement.LineSegment line = inline.breakLine(charStart,
                                      noWrap ? 31767 : remainingWidth,
                                      isAtLineStart(),
                                      isKeepTogether(),
                                      false, firstFallback);

    // nothing to place
    if (line.isEmpty() && !line.isLineBreakPending()) {
      // An empty segment with no pending line break places nothing. Only its break index is passed
      // back.
      return line.getBreakIndex();
    }
    // skip first whitespace only
    if (isWrappable() && isAtLineStart() && line.isWhitespaceOnly()) {
      // Whitespace at the start of a wrappable line is dropped but still consumed, so the next
      // call goes on after it.
      return line.getBreakIndex();
    }

    // skip whitespace only that doesn't fit
    if (isWrappable() && line.getWidth() > remainingWidth && line.isWhitespaceOnly()) {

      // Trailing whitespace that would overflow a wrappable line is consumed without being placed,
      // which keeps the line from being pushed past its margin.
      return line.getBreakIndex();
    }

    // otherwise, line will take at least one character
    setAtLineStart(false);

    // one extra pixel below the baseline for an underline
    int underlineExtra = ((line.getDecorationFlags() & 1) > 0)
                         ? 1 : 0;
    // The checks below call text.trim() on this text, so getText() must not return null here.
    String text = line.getText();

    // grow the line to the segment height
    if (line.getHeight() + Math.max(0,
                                    line.getVerticalShift()) > getHeight()
        && !"".equals(text.trim())) {
      // Only segments with non-blank text raise the line height. A blank segment does not make the
      // line taller.
      setHeight(line.getHeight() + underlineExtra
                + Math.max(0, line.getVerticalShift()));
    }
    // Descent is the part of the segment below its ascent, plus the underline pixel when one is
    // drawn.
    descentMax = Math.max(descentMax,
                          line.getHeight() + underlineExtra
                          - line.getAscent());
    // A blank segment sets the ascent only while none is known and the segment breaks at index 0.
    // This gives an empty line a baseline.
    if ((ascentMax < line.getAscent()
         && !"".equals(text.trim()))
        ||
        (ascentMax == 0
         && "".equals(text.trim())
         && line.getBreakIndex() == 0)) {
      ascentMax = line.getAscent();
    }
    // The height is raised to ascent plus descent only when that sum exceeds the current height by
    // more than 4. Smaller overshoots keep the height set above.
    if (ascentMax + descentMax > getHeight() + 4) {
      setHeight(ascentMax + descentMax);
    }
    // A keep-together line made of blank text is given a height of 1, so it does not collapse to
    // zero.
    if (isKeepTogether() && getHeight() == 0
        && "".equals(text.trim())) {
      setHeight(1);
    }
    // This local shadows the field. The field is updated from it further down.
    int usedWidth = line.getWidth();
    int measuredWidth = usedWidth;

    // For justified text the width is rebuilt word by word, adding one space width for each
    // separator and for a leading space. Example: "a b" with word widths 5 and 6 and space width 3
    // gives 5+3+6+3-3 = 14, because the final added space is taken off when there is no trailing
    // space.
    if (!isNoJustify() && "justify".equalsIgnoreCase(textAlign)) {
      StringTokenizer st = new StringTokenizer(text, " ");
      int wNew = 0;
      int spaceWidth = line.getSpaceWidth();

      // add leading and separating spaces
      if (text.startsWith(" ")) {
        wNew += spaceWidth;
      }
      while (st.hasMoreTokens()) {
        String word = st.nextToken();
        wNew += line.getStringWidth(word) + spaceWidth;
      }
      if (!text.endsWith(" ")) {
        wNew -= spaceWidth;
      }
      // Empty text would give minus one space width, and the clamp makes it 0.
      usedWidth = Math.max(0, wNew);
    }
    // If the justified width would overflow but the measured width fits, the measured width is
    // charged instead.
    if (usedWidth > remainingWidth && measuredWidth <= remainingWidth) {
      usedWidth = measuredWidth; // avoid justification widening a word past margin
    }
    this.usedWidth += usedWidth;

    if (getWidth() < this.usedWidth) {
      // The box width grows with the charged width but is never reduced here.
      setWidth(this.usedWidth);
    }

    remainingWidth -= usedWidth;
    // The overflow test skips the first item (items still null), so a single word wider than the
    // line is always placed. In the other case charStart is returned, but usedWidth and
    // remainingWidth have already been charged.
    if (remainingWidth < 0 && lineWidth > 0
        && items != null) { // ignore first word
      // The line-start flag is already cleared at this point. Later calls on this line therefore
      // no longer drop leading whitespace or apply the text-indent.
      return charStart;
    }
    if (items == null) {
      // The list is created only once something is placed, so items == null marks a line with
      // nothing placed yet. The overflow test above relies on this.
      items = new ArrayList();
    }

    // insert before the first segment flagged by isRtlAllowed, else append
    int insert;
    // Finds the first segment that allows right-to-left reordering. Left-to-right segments are
    // inserted before it, so they stay ahead of any RTL run.
    for (insert = 0; insert < items.size(); insert++) {
      Object o = items.get(insert);
      if (o instanceof ContentElement.LineSegment && ((ContentElement.LineSegment) o).isRtlAllowed()) {
        break;
      }
    }
    // Right-to-left inlines are put at the front, so the painter, which goes from left to right,
    // draws them in reverse order.
    if (inline.isRtl()) {
      items.add(0, line);
    } else {
      items.add(insert, line);
    }
    // The break index tells the caller where the next segment starts.
    return line.getBreakIndex();
  }


  /**
   * Try to add a box, but let the caller know when it doesn't fit.
   * The caller can then add an explicit line-break before.
   *
   * @param box element to add
   * @param force add even when it doesn't fit
   */
  public boolean addBox(DomNode box, boolean force) {

    // box doesn't fit on line?
    if (!isAtLineStart() && !force && box.getBoxWidth() > remainingWidth) {
      // A box that is not first on the line and not forced is refused when it overflows, so the
      // caller can break the line first.
      return false;
    }
    // From here on the box is placed. A refusal returns false above, before any state changes.
    setAtLineStart(false);

    // have to adjust the vertical (text baseline) alignment
    int lineBreak = -1;
    // The baseline source is checked in order, and a later type overrides an earlier one. For a
    // BoxElement the baseline is the full box height, which then fails the lineBreak < height
    // test.
    if (box instanceof BaselineElement) {
      lineBreak = ((BaselineElement) box).getBaseline();
    }
    if (box instanceof InputElement) {
      lineBreak = ((InputElement) box).getBaseline();
    }
    if (box instanceof BoxElement) {
      lineBreak = ((BoxElement) box).getBoxHeight();
    }
    // When the baseline lies inside the box, the box splits into ascent above it and descent below
    // it. Otherwise the whole box counts as ascent.
    if (lineBreak > 0 && lineBreak < box.getBoxHeight()) {
      if (ascentMax < lineBreak) {
        ascentMax = lineBreak;
      }
      descentMax = Math.max(descentMax, box.getBoxHeight() - lineBreak);
      if (ascentMax + descentMax > getHeight()) {
        setHeight(ascentMax + descentMax);
      }
    } else if (ascentMax < box.getBoxHeight()) {
      ascentMax = box.getBoxHeight();
      if (box.getBoxHeight() > getHeight()) {
        // The descent already on the line is added to the box height. Example: a box 30 tall with
        // a descent of 5 gives a height of 35. A box no taller than the current ascent changes
        // neither the ascent nor the height.
        setHeight(box.getBoxHeight() + descentMax);
      }
    }
    usedWidth += box.getBoxWidth();

    if (getWidth() < usedWidth) {
      setWidth(usedWidth);
    }

    remainingWidth -= box.getBoxWidth();
    // The remaining width is clamped at zero after a box, unlike in addInlineText, so it never goes
    // negative here.
    remainingWidth = Math.max(0, remainingWidth);
    if (items == null) {
      items = new ArrayList();
    }
    // RTL boxes go to the front of the list and the rest are appended at the end. addInlineText
    // instead inserts before the first segment that allows RTL reordering.
    if (box.isRtl()) {
      items.add(0, box);
    } else {
      items.add(box);
    }
    return true;
  }

  /**
   * Try to add an image, but let the caller know when it doesn't fit.
   * The caller can then add an explicit line-break before.
   * If the image doesn't fit into the line, false is returned.
   *
   * @param image image to add
   * @param force add even when it doesn't fit
   */
  public boolean addImage(ImageElement image, boolean force, int additionalWidth) {

    // Same fit rule as addBox.
    if (!isAtLineStart() && !force && image.getBoxWidth() > remainingWidth) {
      return false;
    }
    // A keep-together line also reserves additionalWidth after the image. Example: 100 remaining
    // and 30 reserved refuses an image wider than 70.
    if (isKeepTogether() && !force && image.getBoxWidth() > remainingWidth
        - additionalWidth) {
      return false;
    }
    setAtLineStart(false);
    // The vertical-align attribute defaults to bottom.
    String vAlign = image.getAttribute("vertical-align", "bottom");
    if (vAlign != null) {
      // For top alignment only the line height grows. Ascent and descent stay the same.
      if (vAlign.equalsIgnoreCase("top")) {
        if (image.getBoxHeight() > getHeight()) {
          setHeight(image.getBoxHeight());
        }
      } else if (vAlign.equalsIgnoreCase("middle")) {
        // For middle alignment half the image goes above the baseline and half below. The extra
        // pixel on the descent absorbs integer rounding; for example a height of 15 gives 7 above
        // and 8 below.
        if (ascentMax < image.getBoxHeight() / 2) {
          ascentMax = image.getBoxHeight() / 2;
        }
        if (ascentMax + image.getBoxHeight() / 2 > getHeight()) {
          setHeight(ascentMax + image.getBoxHeight() / 2);
          // The descent is raised only when the line grows. Otherwise it keeps its value.
          descentMax = Math.max(descentMax, image.getBoxHeight() / 2 + 1);
        }
      } else { // bottom, baseline
        // Bottom and baseline alignment put the whole image above the baseline.
        if (ascentMax < image.getBoxHeight()) {
          ascentMax = image.getBoxHeight();
          if (image.getBoxHeight() > getHeight()) {
            // Example: an image 40 tall with a descent of 6 gives a height of 46.
            setHeight(image.getBoxHeight() + descentMax);
          }
        }
      }
    }
    usedWidth += image.getBoxWidth();

    if (getWidth() < usedWidth) {
      setWidth(usedWidth);
    }
    remainingWidth -= image.getBoxWidth();
    // After a forced image the remaining width reads 0, never a negative value.
    remainingWidth = Math.max(0, remainingWidth);
    if (items == null) {
      items = new ArrayList();
    }
    if (image.isRtl()) {
      items.add(0, image);
    } else {
      items.add(image);
    }
    return true;
  }


  /**
   * Try to add an embedded-object, but let the caller know when it doesn't fit.
   * The caller can then add an explicit line-break before.
   * If the embedded-object doesn't fit into the line, false is returned.
   *
   * @param embedded object to add
   * @param force add even when it doesn't fit
   */
  public boolean addEmbedded(TableElement embedded,
                             boolean force, int additionalWidth) {

    // Same fit rules as addImage, applied to an embedded object.
    if (!isAtLineStart() && !force && embedded.getBoxWidth() > remainingWidth) {
      return false;
    }
    // A keep-together line also reserves additionalWidth after the object.
    if (isKeepTogether() && !force && embedded.getBoxWidth() > remainingWidth
        - additionalWidth) {
      return false;
    }
    setAtLineStart(false);
    // Same default and alignment rules as addImage. Top changes only the height, middle splits the
    // object at half, and anything else puts it wholly above the baseline.
    String vAlign = embedded.getAttribute("vertical-align", "bottom");
    if (vAlign != null) {
      if (vAlign.equalsIgnoreCase("top")) {
        if (embedded.getBoxHeight() > getHeight()) {
          setHeight(embedded.getBoxHeight());
        }
      } else if (vAlign.equalsIgnoreCase("middle")) {
        if (ascentMax < embedded.getBoxHeight() / 2) {
          ascentMax = embedded.getBoxHeight() / 2;
        }
        if (ascentMax + embedded.getBoxHeight() / 2 > getHeight()) {
          setHeight(ascentMax + embedded.getBoxHeight() / 2);
          descentMax = Math.max(descentMax, embedded.getBoxHeight() / 2 + 1);
        }
      } else { // bottom, baseline
        if (ascentMax < embedded.getBoxHeight()) {
          ascentMax = embedded.getBoxHeight();
          if (embedded.getBoxHeight() > getHeight()) {
            setHeight(embedded.getBoxHeight() + descentMax);
          }
        }
      }
    }
    usedWidth += embedded.getBoxWidth();

    if (getWidth() < usedWidth) {
      setWidth(usedWidth);
    }
    remainingWidth -= embedded.getBoxWidth();
    remainingWidth = Math.max(0, remainingWidth);
    if (items == null) {
      items = new ArrayList();
    }
    if (embedded.isRtl()) {
      items.add(0, embedded);
    } else {
      items.add(embedded);
    }
    return true;
  }


  /**
   * Try to add an inline-block, but let the caller know when it doesn't fit.
   * The caller can then add an explicit line-break before.
   * If the inline-block doesn't fit into the line, false is returned.
   *
   * @param e inline block to add
   * @param force add even when it doesn't fit
   */
  public boolean addBlockElement(BlockElement e,
                               boolean force, int additionalWidth) {

    // Same fit rules as addImage, applied to an inline-block.
    if (!isAtLineStart() && !force && e.getBoxWidth() > remainingWidth) {
      return false;
    }
    if (isKeepTogether() && !force && e.getBoxWidth() > remainingWidth
        - additionalWidth) {
      return false;
    }
    setAtLineStart(false);
    // Inline-blocks default to text-bottom alignment.
    String vAlign = e.getAttribute("vertical-align", "text-bottom");
    if (vAlign != null) {
      if (vAlign.equalsIgnoreCase("text-top")) {
        // For text-top, the text top offset becomes the ascent and the rest of the box, plus 1,
        // becomes the descent.
        descentMax = Math.max(descentMax, e.getBoxHeight() - e.getTextTopOffset() + 1);
        // Example: a box 40 tall with a text top offset of 10 gives an ascent of 10 and a descent
        // of 31.
        ascentMax = Math.max(ascentMax, e.getTextTopOffset());
        if (descentMax + ascentMax > getHeight()) {
          setHeight(descentMax + ascentMax);
        }
      } else if (vAlign.equalsIgnoreCase("middle")) {
        // Unlike addImage, the descent here is raised whether or not the line grows. Example: a
        // height of 15 gives a descent of 8 and an ascent of 7.
        descentMax = Math.max(descentMax, e.getBoxHeight() / 2 + 1);
        ascentMax = Math.max(ascentMax, e.getBoxHeight() / 2);
        if (descentMax + ascentMax > getHeight()) {
          setHeight(descentMax + ascentMax);
        }
      } else { // bottom, baseline
        // For text-bottom or baseline, the block's own baseline offset divides it into ascent and
        // descent.
        descentMax = Math.max(descentMax, e.getBoxHeight() - e.getBaselineOffset() + 1);
        // Example: a box 30 tall with a baseline offset of 24 gives an ascent of 24 and a descent
        // of 7.
        ascentMax = Math.max(ascentMax, e.getBaselineOffset());

        if (descentMax + ascentMax > getHeight()) {
          setHeight(descentMax + ascentMax);
        }
      }
    }
    usedWidth += e.getBoxWidth();
    if (getWidth() < usedWidth) {
      setWidth(usedWidth);
    }
    remainingWidth -= e.getBoxWidth();
    remainingWidth = Math.max(0, remainingWidth);

    if (items == null) {
      items = new ArrayList();
    }
    if (e.isRtl()) {
      items.add(0, e);
    } else {
      items.add(e);
    }
    return true;
  }

  /**
   * Add a leader, which takes the rest of the line.
   *
   * @param e leader to add
   * @param empty unused
   */
  public boolean addSpacer(LeaderElement e, boolean empty) {

    // A leader is placed without any fit check.
    setAtLineStart(false);
    // The leader's ascent splits its height, with the rest counting as descent.
    int top = e.getAscent();
    descentMax = Math.max(descentMax, e.getHeight() - top);
    if (ascentMax < top) {
      ascentMax = top;
    }
    if (ascentMax + descentMax > getHeight()) {
      setHeight(ascentMax + descentMax);
    }
    usedWidth += e.getBoxWidth();

    if (getWidth() < usedWidth) {
      setWidth(usedWidth);
    }
    // A leader fills the rest of the line. The painter stops the item loop after it.
    remainingWidth = 0; // nothing else fits on same line
    if (items == null) {
      items = new ArrayList();
    }
    // A leader is appended at the end regardless of direction.
    items.add(e);
    return true;
  }


  /**
   * Check if all elements of the line contain only whitespace characters.
   * Any other element returns false.
   */
  public boolean isWhitespace() {

    // An empty line counts as whitespace.
    if (items == null || items.isEmpty()) {
      return true;
    }
    for (Object o : items) {
      // Any item that is not text, such as an image or box, makes the line non-whitespace.
      if (!(o instanceof ContentElement.LineSegment)) {
        return false;
      }
      String text = ((ContentElement.LineSegment) o).getText();
      for (int n = 0; n < text.length(); n++) {
        if (!Character.isWhitespace(text.charAt(n))) {
          return false;
        }
      }
    }
    return true;
  }


  /**
   * Trim the trailing space of the last text segment, unless preformatted,
   * and give its width back to the line.
   */
  public void removeLastItem() {

    if (items == null || items.isEmpty()) {
      return;
    }
    Object last = items.get(items.size() - 1);
    if (!(last instanceof ContentElement.LineSegment)) {
      return;
    }
    ContentElement.LineSegment lastSeg = (ContentElement.LineSegment) last;
    // Preformatted text keeps its trailing space and width.
    if (lastSeg.isPreformatted()) {
      return;
    }
    // The width given back by the trim is returned to the line. The remaining width is raised only
    // if it is not already negative.
    int w = lastSeg.trimTrailingSpace(); // cut off at last whitespace
    usedWidth -= w;
    // The box width is set to the used width, which can shrink it below a width set earlier.
    setWidth(usedWidth);
    if (remainingWidth >= 0) {
      remainingWidth += w;
    }
  }

  /**
   * Bottom y of the line: the given y plus the vertical offset and the line height.
   */
  public int getBottomY(int limitY) {

    // The line's y offset plus its height, added to limitY.
    return limitY + getOffsetY() + getHeight();
  }

  /** Top y of the line: the given y plus the vertical offset. */
  public int getTopY(int limitY) {
    return limitY + getOffsetY();
  }

  public int getUsedWidth() {
    return usedWidth;
  }

  public int getLineHeight() {
    return getHeight();
  }

  public int getOffsetY() {
    // Same value as getOffsetYValue.
    return getOffsetYValue();
  }

  public String toString() {
    // Only text segments and images are listed. Other items add nothing to the text.
    StringBuffer buf = new StringBuffer();
    buf.append(describeBounds());
    if (getOffsetX() > 0) {
      buf.append("<- ").append(getOffsetX()).append(" ->");
    }
    if (items == null) {
      return buf.toString();
    }
    for (Object o : items) {
      if (o instanceof ContentElement.LineSegment) {
        String text = ((ContentElement.LineSegment) o).getText();
        buf.append('[').append(text).append(']');
      }
      if (o instanceof ImageElement) {
        String src = ((ImageElement) o).getAttribute("src", null);
        buf.append("[img src=").append(src).append(']');
      }
    }
    return buf.toString();
  }

  /**
   * Paint various items of the line queue at the given x/y position.
   * Test each item for class equality to get the right renderer.
   *
   * @param xLimit x offset
   * @param yLimit y offset
   */
  public void paint(int xLimit, int yLimit, Rectangle clip, Graphics g) {

    if (items == null) {
      return;
    }
    boolean textJustified = "justify".equalsIgnoreCase(textAlign); // Inline justification
    boolean ownerRtl = false;
    // Painting trims the trailing space of the last segment and returns its width to the line.
    // This changes the line's state, so a second paint call trims again.
    if (!items.isEmpty()) {
      Object last = items.get(items.size() - 1);
      if (last instanceof ContentElement.LineSegment) {
        ContentElement.LineSegment lastSeg = (ContentElement.LineSegment) last;
        int w = lastSeg.trimTrailingSpace();
        ContentElement owner = lastSeg.getOwner();
        // Only the direction of the last segment's owner is used to decide right alignment of a
        // non-justified RTL line.
        ownerRtl = owner.isRtl();
        remainingWidth += w;
        usedWidth -= w;
        setWidth(usedWidth);
      }
    }
    int xFinal = xLimit + getOffsetX();
    int x = xFinal;
    int y = yLimit + getOffsetYValue();
    // xStart is the line's left edge. Justified text ends its last word at xStart + lineWidth, and
    // leaders fill up to xStart + getWidth().
    int xStart = xLimit + getOffsetX();

    // A line that is justified but has justification switched off for RTL text is aligned right
    // like right-aligned text.
    if ("right".equalsIgnoreCase(textAlign) || (textJustified && ownerRtl
        && isNoJustify())) {
      // Only positive leftover space moves the line, so an overflowed right-aligned line starts at
      // its left edge.
      x += Math.max(0, remainingWidth);
    }
    if ("center".equalsIgnoreCase(textAlign)) {
      // Centered lines move right by half the leftover space. Example: 41 remaining moves the line
      // by 20.
      x = Math.max(0, x + Math.max(0, remainingWidth) / 2);
    }

    int spaceL = 0;
    int roundOff = 0;
    int w = 0;

    int spaces = 0;

    // Justification spreads the leftover width over the inner spaces only. Leading and trailing
    // spaces are not counted, and no spreading happens once the line has overflowed.
    if (!isNoJustify() && remainingWidth >= 0
        && textJustified) {
      Iterator i = items.iterator();
      Object last = null;
      while (i.hasNext()) {
        // After the loop, last holds the final item. Only that item can take a trailing space off
        // the count.
        last = i.next();
        if (last instanceof ContentElement.LineSegment) {
          spaces += ((ContentElement.LineSegment) last).countSpaces();
        }
      }
      if (last instanceof ContentElement.LineSegment) {
        ContentElement.LineSegment lastSeg = (ContentElement.LineSegment) last;
        if (!lastSeg.isPreformatted() && lastSeg.getText().endsWith(" ")) {
          spaces--; // remove leading/trailing spaces from margin
        }
      }
      if (!items.isEmpty()
          && items.get(0) instanceof ContentElement.LineSegment) {

        ContentElement.LineSegment firstSeg = (ContentElement.LineSegment) items.get(0);
        if (!firstSeg.isPreformatted()
            && firstSeg.getText().startsWith(" ")) {
          spaces--; // remove leading/trailing spaces from margin
        }
      }
      // With one space or fewer, nothing is spread and the text keeps its natural spacing.
      // Otherwise each space gets the quotient, and the first remainder spaces get one extra
      // pixel. Example: 23 remaining over 5 spaces gives 4 each, and the first 3 get 5.
      if (spaces > 1) {
        if (remainingWidth < 0) {
          spaceL = 0;
        } else {
          spaceL = remainingWidth / spaces;
          roundOff = remainingWidth % spaces;
        }
        w = remainingWidth;
      }
    }
    // The caller's colour is restored after the item loop.
    Color cResetColor = g.getColor();
    int xRectLeft = 0;
    int yRectTop = 0;
    int xRectRight = -1;
    int textDecoration = 0;
    int xDecoLeft = -1;
    int spaceExtra = 0;
    for (Iterator i = items.iterator();
        i.hasNext(); ) {

      Object o = i.next();
      // The relative offset of the previous item is undone before the next item applies its own.
      x -= xRectLeft;
      y -= yRectTop;
      xRectLeft = 0;
      yRectTop = 0;

      // Text-element
      if (o instanceof ContentElement.LineSegment) {
        ContentElement.LineSegment line = (ContentElement.LineSegment) o;
        ContentElement e = line.getOwner();
        xRectLeft = e.getRelativeX();
        yRectTop = e.getRelativeY();
        x += xRectLeft;
        y += yRectTop;
        Color c = line.getColor();
        Color cBack = line.getBackgroundColor();
        // For justified text the background is painted word by word further down, so it is skipped
        // here.
        if (cBack != null && (!textJustified
                              || isNoJustify())) {
          // justified, will be painted for whole line, for each word
          g.setColor(cBack);
          // The segment top is placed so that baselines line up. Example: ascentMax 12 and a
          // segment ascent of 9 put the fill 3 below the line top.
          g.fillRect(x, y + ascentMax - line.getAscent(),
                     line.getWidth(), line.getHeight());
        }
        int oldDecoration = textDecoration;
        textDecoration = line.getDecorationFlags();
        // xDecoLeft marks where the current run of decoration began. It is reset when decoration
        // stops and restarted when the flags change, so one line is drawn across adjacent segments
        // with the same flags.
        if (textDecoration > 0 && xDecoLeft < 0) {
          xDecoLeft = x;
        }
        if (textDecoration < 1) {
          xDecoLeft = -1;
        } else if (textDecoration != oldDecoration) {
          xDecoLeft = x;
        }
        // Tooltip generation requires g to be a PD4Device. The cast below throws
        // ClassCastException for any other Graphics.
        if (line.getDocument().isGenerateTooltips()) {
          String title = e.getAttribute("title", (String) null, true);
          if (title != null) {
            Rectangle rTip = new Rectangle(x, y
                                           + ascentMax - line.getAscent(),
                                           line.getWidth(), line.getHeight());
            ((PD4Device) g).addAnnotation(rTip, title);
          }
        }
        if (line.getDocument().isPdfGeneration()) {
          if (!line.getDocument().isDisableHyperlinks()) {
            String href = e.getHref();
            if (href != null) {
              String title = e.getLinkTitle();
              if (title == null) {
                // A link without a title shows its href as the title.
                title = href;
              }
              Rectangle rHref = new Rectangle(x, y
                                              + ascentMax - line.getAscent(),
                                              line.getWidth(), line.getHeight());
              ((PD4Device) g).addHyperlink(rHref, href, line.getDocument().getBase(),
                                           title);
            }
          }
          String goTo = e.getDestinationName();
          // Destinations are set at the segment top, the same y as its background.
          if (goTo != null) {
            ((PD4Device) g).addDestination(y
                                           + ascentMax - line.getAscent(), goTo);
          }
          if (line.getDocument().hasBookmarkStructure()) {
            String mark = e.getBookmarkName();
            // A missing bookmark name falls back to the parent element's name.
            if (mark == null) { // fall back to the parent element
              // Only one parent level is tried.
              mark = e.getParent().getBookmarkName();
            }
            if (mark != null) {
              ((PD4Device) g).addDestination(y
                                             + ascentMax - line.getAscent(), mark);
            }
          }
          String anchor = e.getAnchorName();
          if (anchor != null) {
            ((PD4Device) g).addDestination(y + ascentMax - line.getAscent(), anchor);
            if (line.getDocument().isGenerateBookmarksFromAnchors()) {
              String title = e.getLinkTitle();
              if (title == null) {
                // An anchor bookmark uses the segment text when the element has no title.
                title = line.getText();
              }
              ((PD4Device) g).addBookmark(y
                                          + ascentMax - line.getAscent(), anchor, title);
            }
          }
        }


        // prepare font
        if (line.getDocument().isPdfGeneration()) {
          // PDF output sets the font descriptor on the device directly.
          FontFace fmt = line.getFontMetrics3();
          ((PD4Device) g).setFont(fmt);
        } else {
          FontFace fmt = line.getFontMetrics3();
          // With no font source, bold and italic are added to the AWT font's style as flags.
          if (fmt.getFontSource() == null) {
            Font f = line.getFont();
            // The bold and italic flags are OR-ed onto the font's own style. They add to it and
            // never remove a bold or italic style already set.
            int fontStyle = f.getStyle();
            if (line.getFontMetrics3().isBold()) {
              fontStyle |= Font.BOLD;
            }
            if (line.getFontMetrics3().isItalic()) {
              fontStyle |= Font.ITALIC;
            }
            g.setFont(f.deriveFont(fontStyle));
          } else {
            g.setFont(fmt.getFont());
            g.getFont().toString();
          }
        }
        if (textJustified && !isNoJustify()) {
          String text = line.getText();
          // paint word by word, to use space width
          StringTokenizer st = new StringTokenizer(text, " ");
          // This local shadows the field and only measures the segment. The line's charged width
          // is not changed here.
          int usedWidth = 0;
          int spaceWidth = line.getSpaceWidth();

          // add leading and separating spaces
          if (text.startsWith(" ")) {
            usedWidth += spaceWidth;
          }
          while (st.hasMoreTokens()) {
            String word = st.nextToken();
            usedWidth += line.getStringWidth(word) + spaceWidth;
          }
          if (!text.endsWith(" ")) {
            usedWidth -= spaceWidth;
          }
          // Same computation and clamp as in addInlineText, so layout and painting agree on the
          // justified width.
          usedWidth = Math.max(0, usedWidth);
          int spaceDiffExtra = 0;
          // If the word-by-word width is larger than the measured width, the difference is taken
          // back one pixel per space, so the words do not spread past the measured width.
          if (line.getWidth() < usedWidth) {
            // Example: a measured width of 50 and a word-by-word width of 53 give 3, so the first
            // three gaps lose one pixel each.
            spaceDiffExtra = usedWidth - line.getWidth();
          }
          // add leading and separating spaces
          if (text.startsWith(" ")) {
            if (w > 0) {
              w -= spaceL + (roundOff > 0 ? 1 : 0); // right border position
            }
            // A leading space is crossed like an inner gap: one space width plus one spread share.
            x += line.getSpaceWidth() + spaceL
                 + (roundOff > 0 ? 1 : 0);
            roundOff--;
            roundOff = Math.max(0, roundOff);
          }
          for (StringTokenizer st1
               = new StringTokenizer(text, " ");
               st1.hasMoreTokens(); ) {

            String word = st1.nextToken();
            int wordWidth = line.getStringWidth(word);
            // The last word of the last item is moved so it ends exactly on the right margin,
            // which hides any rounding drift in the spacing before it.
            if (!i.hasNext() && !st1.hasMoreTokens() && spaces > 0) {
              // align to right margin
              x = xStart + lineWidth
                  - wordWidth;
            }
            if (cBack != null) {
              // The background is painted from the end of the previous word, which fills the
              // widened gap as well.
              if (xRectRight < 0) {
                // A background run starts at the first word. It is reset to -1 by a segment
                // without a background or by one painted at once.
                xRectRight = x;
              }
              Color cTmpSave = g.getColor();
              g.setColor(cBack);
              g.fillRect(xRectRight, y
                         + ascentMax - line.getAscent(),
                         x - xRectRight + wordWidth,
                         line.getHeight());
              g.setColor(cTmpSave);
              xRectRight = x + wordWidth;
            } else {
              xRectRight = -1;
            }
            g.setColor(c);
            // Words are drawn on the line baseline, moved by the segment's vertical shift.
            g.drawString(word, x, y
                         + ascentMax + line.getVerticalShift());


            x += wordWidth;
            if (!st1.hasMoreTokens() && !text.endsWith(" ")) {
              // With no trailing space, no spacing is added after the last word.
              continue;
            }

            // distribute the remaining width over the spaces
            if (w > 0) {
              w -= spaceL + (roundOff > 0 ? 1 : 0);
            }
            x += (line.getSpaceWidth() + spaceL
                  + (roundOff > 0 ? 1 : 0)) - (spaceDiffExtra > 0 ? 1 : 0);
            spaceDiffExtra--;
            roundOff--;
            roundOff = Math.max(0, roundOff);
          }
          if ((textDecoration & 1) > 0) {
            // The underline (flag 1) sits 2 pixels below the baseline. Flag 2 draws at a third of
            // the font size above it and flag 4 at five sixths of the size plus one.
            g.drawLine(xDecoLeft, y
                       + ascentMax + line.getVerticalShift() + 2, x, y
                       + ascentMax + line.getVerticalShift() + 2);
          }
          if ((textDecoration & 2) > 0) {
            g.drawLine(xDecoLeft, y
                       + ascentMax + line.getVerticalShift() - (int) line.getFontMetrics3()
                       .getSize() / 3,
                       x, y
                       + ascentMax + line.getVerticalShift() - (int) line.getFontMetrics3()
                       .getSize() / 3);
          }
          if ((textDecoration & 4) > 0) {
            g.drawLine(xDecoLeft, y
                       + ascentMax + line.getVerticalShift() - (int) line.getFontMetrics3()
                       .getSize() * 5 / 6 - 1,
                       x, y
                       + ascentMax + line.getVerticalShift() - (int) line.getFontMetrics3()
                       .getSize() * 5 / 6 - 1);
          }

        } else { // write line at once

          g.setColor(c);
          g.drawString(line.getText(), x, y
                       + ascentMax + line.getVerticalShift());

          xRectRight = -1;
          // The decoration covers only this segment's measured width.
          if ((textDecoration & 1) > 0) {
            g.drawLine(x, y
                       + ascentMax + line.getVerticalShift() + 2, x + line.getWidth(), y
                       + ascentMax + line.getVerticalShift() + 2);
          }
          if ((textDecoration & 2) > 0) {
            g.drawLine(x, y
                       + ascentMax + line.getVerticalShift() - (int) line.getFontMetrics3()
                       .getSize() / 3,
                       x + line.getWidth(), y
                       + ascentMax + line.getVerticalShift() - (int) line.getFontMetrics3()
                       .getSize() / 3);
          }
          if ((textDecoration & 4) > 0) {
            g.drawLine(x, y
                       + ascentMax + line.getVerticalShift() - (int) line.getFontMetrics3()
                       .getSize() * 5 / 6 - 1,
                       x + line.getWidth(), y
                       + ascentMax + line.getVerticalShift() - (int) line.getFontMetrics3()
                       .getSize() * 5 / 6 - 1);
          }

          // adjust horizontal position
          x += line.getWidth();
        }


        // leader: dots from the right edge back to the current position
      } else if (o instanceof LeaderElement) {
        LeaderElement f = (LeaderElement) o;
        xRectLeft = f.getRelativeX();
        yRectTop = f.getRelativeY();
        x += xRectLeft;
        y += yRectTop;
        // The leader fills from the current x to the right edge of the line box.
        int xRight = getWidth() + xStart;
        // When x is already at or past the right edge, wRect is 0 or negative and no dots are
        // drawn.
        int wRect = xRight - x;
        if (f.isHidden()) {
          // A hidden leader only moves x to the right edge.
          x = xRight;
        } else {
          Color backColor = f.getBackgroundColor();
          if (backColor != null) {
            g.setColor(backColor);
            g.fillRect(x, y
                       + ascentMax - f.getAscent(), wRect,
                       f.getHeight());
          }
          g.setColor(f.getColor());

          if (f.getDocument().isPdfGeneration()) {
            FontFace fmt = f.getFontDescriptor();
            ((PD4Device) g).setFont(fmt);
          } else {
            // Unlike the text branch, the style here is set from the bold and italic flags alone
            // and replaces the font's own style.
            Font fg = f.getFont();
            int fontFloat = 0;
            if (f.getFontDescriptor().isBold()) {
              fontFloat |= Font.BOLD;
            }
            if (f.getFontDescriptor().isItalic()) {
              fontFloat |= Font.ITALIC;
            }
            g.setFont(fg.deriveFont(fontFloat));
          }
          // Dots are drawn from the right edge toward the left. Whole dot widths only are used, so
          // any leftover gap stays on the left.
          int dots = wRect / f.getDotWidth();
          // Example: a width of 50 with a dot width of 6 draws 8 dots and leaves 2 pixels on the
          // left.
          for (int n = 0; n < dots; n++) {
            xRight -= f.getDotWidth();
            g.drawString(" .", xRight, y
                         + ascentMax);
          }
        }
        // Nothing after a leader is painted, because the leader uses up the line.
        break;

        // image
      } else if (o instanceof ImageElement) {
        ImageElement image = (ImageElement) o;
        xRectLeft = image.getRelativeX();
        yRectTop = image.getRelativeY();
        x += xRectLeft;
        y += yRectTop;
        // The placement mirrors addImage. Top puts the image at the line top, middle centres it on
        // the baseline, and anything else ends it on the baseline.
        String vAlign = image.getAttribute("vertical-align", "bottom");
        if (vAlign != null) {
          if (vAlign.equalsIgnoreCase("top")) {
            image.paint(x, y, clip, g);
          } else if (vAlign.equalsIgnoreCase("middle")) {
            image.paint(x, y
                                            + ascentMax - image.getBoxHeight() / 2, clip, g);
          } else { // bottom, baseline
            image.paint(x, y
                                            + ascentMax - image.getBoxHeight(), clip, g);
          }
        } else {
          image.paint(x, y
                                          + ascentMax - image.getBoxHeight(), clip, g);
        }
        x += image.getBoxWidth();

        // embedded object
      } else if (o instanceof TableElement) {
        TableElement eo = (TableElement) o;
        xRectLeft = eo.getRelativeX();
        yRectTop = eo.getRelativeY();
        x += xRectLeft;
        y += yRectTop;
        // Same placement rules as for images.
        String vAlign = eo.getAttribute("vertical-align", "bottom");
        if (vAlign != null) {
          if (vAlign.equalsIgnoreCase("top")) {
            eo.paint(x, y, clip, g);
          } else if (vAlign.equalsIgnoreCase("middle")) {
            eo.paint(x, y
                                             + ascentMax - eo.getBoxHeight() / 2, clip, g);
          } else { // bottom, baseline
            eo.paint(x, y
                                             + ascentMax - eo.getBoxHeight(), clip, g);
          }
        } else {
          eo.paint(x, y
                                           + ascentMax - eo.getBoxHeight(), clip, g);
        }
        x += eo.getBoxWidth();

        // inline-block
      } else if (o instanceof BlockElement) {
        // Inline-blocks do not apply a relative offset, and their top offset is taken off the y.
        BlockElement e = (BlockElement) o;
        // Each case puts on the baseline the point that addBlockElement used for the ascent: the
        // text top offset, half the height, or the baseline offset.
        String vAlign = e.getAttribute("vertical-align", "text-bottom");
        if (vAlign != null) {
          if (vAlign.equalsIgnoreCase("text-top")) {
            e.paint(x, y -
                                      e.getTopOffset() + ascentMax - e.getTextTopOffset(), clip, g);
          } else if (vAlign.equalsIgnoreCase("middle")) {
            e.paint(x, y -
                                      e.getTopOffset() + ascentMax - e.getBoxHeight() / 2, clip, g);
          } else { // bottom, baseline
            e.paint(x, y -
                                      e.getTopOffset() + ascentMax - e.getBaselineOffset(), clip, g);
          }
        } else {
          e.paint(x, y -
                                    e.getTopOffset() + ascentMax - e.getBaselineOffset(), clip, g);
        }
        x += e.getBoxWidth();

      } else if (o instanceof BaselineElement) {
        BaselineElement e = (BaselineElement) o;
        xRectLeft = e.getRelativeX();
        yRectTop = e.getRelativeY();
        x += xRectLeft;
        y += yRectTop;
        // A bottom-aligned element and the final default case are painted the same way.
        if (e.isBottomAligned()) {
          e.paint(x, y
                                              + ascentMax - e.getBoxHeight(), clip, g);
          x += e.getBoxWidth();
        } else if (e.isBaselineAligned()) {
          // Puts the element's own baseline on the line's baseline.
          e.paint(x, y
                                              + ascentMax - e.getBaseline(), clip, g);
          x += e.getBoxWidth();
        } else { // bottom
          e.paint(x, y
                                              + ascentMax - e.getBoxHeight(), clip, g);
          x += e.getBoxWidth();
        }

        // form element
      } else if (o instanceof InputElement) {
        // Form fields are aligned by their field baseline and do not apply a relative offset.
        InputElement e = (InputElement) o;
        // The field's baseline is placed on the line's baseline.
        e.paint(x, y
                + ascentMax - e.getBaseline(), clip, g);
        x += e.getBoxWidth();

      } else if (o instanceof BoxElement) {
        BoxElement box = (BoxElement) o;
        xRectLeft = box.getRelativeX();
        yRectTop = box.getRelativeY();
        x += xRectLeft;
        y += yRectTop;
        // The bottom of the box sits on the baseline, which matches how addBox counts it as
        // ascent.
        box.paint(x, y
                                         + ascentMax - box.getBoxHeight(), clip, g);
        x += box.getBoxWidth();

        // page break
      } else if (o instanceof PageBreakElement) {
        PageBreakElement pb = (PageBreakElement) o;
        // No relative offset is applied, so the next item undoes nothing.
        pb.paintPageBreak(x, y
                          + ascentMax - pb.getBoxHeight(),
                          clip, g);
        x += pb.getBoxWidth();
      }
    }
    g.setColor(cResetColor);
  }

  /**
   * Paint the page-break items of the line.
   *
   * @param yStart top offset
   */
  public void paintAt(int yStart, Rectangle clip, Graphics g) {

    // A line with no items has no page breaks to paint.
    if (items == null) {
      return;
    }
    int y = yStart + getOffsetYValue();
    // h holds the last relative offset read from an item and is subtracted at the start of each
    // iteration.
    int h = 0;
    for (Iterator i = items.iterator();
        i.hasNext(); ) {

      Object o = i.next();
      y -= h;


      // Text-element
      if (o instanceof ContentElement.LineSegment) {
        ContentElement.LineSegment line = (ContentElement.LineSegment) o;
        ContentElement e = line.getOwner();
        h = e.getRelativeY();
        y += h;

      } else if (o instanceof LeaderElement) {
        // no vertical offset

        // image
      } else if (o instanceof ImageElement) {
        ImageElement image = (ImageElement) o;
        h = image.getRelativeY();
        y += h;

        // embedded object
      } else if (o instanceof TableElement) {
        TableElement eo = (TableElement) o;
        h = eo.getRelativeY();
        y += h;

        // inline-block
      } else if (o instanceof BlockElement) {
        // no vertical offset

      } else if (o instanceof BaselineElement) {
        BaselineElement e = (BaselineElement) o;
        h = e.getRelativeY();
        y += h;

        // form element
      } else if (o instanceof InputElement) {
        // no vertical offset

      } else if (o instanceof BoxElement) {
        BoxElement box = (BoxElement) o;
        h = box.getRelativeY();
        y += h;

        // page break
      } else if (o instanceof PageBreakElement) {
        PageBreakElement pb = (PageBreakElement) o;
        // Page breaks are painted at x 0, at the y of the line plus any relative offsets.
        pb.paintPageBreak(0, y
                          + ascentMax - pb.getBoxHeight(),
                          clip, g);
      }
    }
  }

  /** Highest Ascent over baseline. */
  public int getBaseline() {
    return ascentMax;
  }

  /** First element on new line. */
  public boolean isAtLineStart() {
    // Flag bits: 0x01 line start, 0x02 keep together, 0x04 no justify, 0x08 wrappable, 0x10 fixed,
    // 0x20 indent applied.
    return (flags & 0x01) > 0;
  }

  public void setAtLineStart(boolean yes) {
    if (yes) {
      flags |= 0x01;
    } else {
      // The clear masks keep only the low 8 bits, which is enough because only 6 bits are used.
      flags &= 0xfe;
    }
  }

  public boolean isKeepTogether() {
    return (flags & 0x02) > 0;
  }

  public void setKeepTogether(boolean yes) {
    if (yes) {
      flags |= 0x02;
    } else {
      flags &= 0xfd;
    }
  }

  /** TextAlign justify can be switched off. */
  public boolean isNoJustify() {
    return (flags & 0x04) > 0;
  }

  public void setNoJustify(boolean yes) {
    if (yes) {
      flags |= 0x04;
    } else {
      flags &= 0xfb;
    }
  }

  public boolean isWrappable() {
    return (flags & 0x08) > 0;
  }

  public void setWrappable(boolean yes) {
    if (yes) {
      flags |= 0x08;
    } else {
      flags &= 0xf7;
    }
  }

  public boolean isFixed() {
    return (flags & 0x10) > 0;
  }

  /**
   * This sets the bit that isFixed reads.
   */
  public void setKeepWithPrevious(boolean yes) {
    if (yes) {
      flags |= 0x10;
    } else {
      flags &= 0xef;
    }
  }

  /** Set once the text-indent has been applied. */
  public boolean isEndOfLine() {
    return (flags & 0x20) > 0;
  }

  public void setEndOfLine(boolean yes) {
    if (yes) {
      flags |= 0x20;
    } else {
      flags &= 0xdf;
    }
  }

  public void setBounds(int x, int y, int width, int height) {
    // The x offset and width are stored as shorts, so values beyond 32767 wrap around.
    this.offsetX = (short) x;
    // offsetY and height stay ints, so only x and width can wrap.
    this.offsetY = y;
    this.width = (short) width;
    this.height = height;
  }

  /** Show rectangle of line box. */
  public String describeBounds() {
    return new StringBuffer().append("[").append(offsetX).append(",").append(offsetY).append(",")
            .append(width).append(",").append(height).append("]").toString();
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int value) {
    // The height is stored as given, with no lower bound.
    this.height = value;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    // The width is cut to a short, the same as in setBounds.
    this.width = (short) width;
  }

  /** Horizontal offset on parent container. */
  public int getOffsetX() {
    return offsetX;
  }

  /** Vertical offset on parent container. */
  public int getOffsetYValue() {
    return offsetY;
  }
}
