/*
 * Collects the inline items of one laid-out line and later paints them. Text runs, images, boxes,
 * spans, inputs, spacers, widgets, markers and floats are added through the append methods. Each
 * append checks whether the item fits, then grows the shared ascent, descent and line height. It
 * also charges the item's width against remainingWidth and usedWidth and stores the item in one
 * list, putting right-to-left items at the front. paintLine reads that same state: it aligns or
 * justifies the line, draws each item relative to the baseline y + ascent, and adds PDF links,
 * destinations, bookmarks and tooltips when PDF output is active. paintFloats makes a second pass
 * over the same list and paints only markers at x 0.
 */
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
import org.wellarel.html.doc.BoxElement;
import org.wellarel.html.doc.BoxSpacing;
import org.wellarel.html.doc.FloatElement;
import org.wellarel.html.doc.ImageElement;
import org.wellarel.html.doc.InputElement;
import org.wellarel.html.doc.Item;
import org.wellarel.html.doc.Marker;
import org.wellarel.html.doc.Spacer;
import org.wellarel.html.doc.TextElement;
import org.wellarel.html.doc.TextElement.Fragment;
import org.wellarel.html.doc.Widget;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * The LineBox class is the container for all inline items on a line.
 */
public final class LineBox extends LayoutNode {

    /** Horizontal space available for current line. */
    private int remainingWidth;

    /**
     * Sum of the widths of all appended items. Every append method adds to it, revertLastText
     * takes the last run's width back off, and maxWidth is raised to follow it.
     */
    private int usedWidth = 0;
    /**
     * Full usable width of the line. The constructor sets it, setLineWidth changes it, and the
     * reserved minimum width in appendInline reduces it. paintLine uses it as the target width
     * when justifying and as the right edge for the last justified word.
     */
    private int lineWidth = 0;

    /** Inline items of this line (text runs, images, boxes, floats, ...). */
    private List items;

    /**
     * Largest extent of any item above the baseline; descent is the largest extent below it.
     * paintLine draws every item relative to the baseline at y + ascent, so both values must cover
     * every item on the line.
     */
    private int ascent = 0;
    private int descent = 0;
    /**
     * Read once in the constructor. paintLine compares it case-insensitively with "right",
     * "center" and "justify"; any other value paints as left-aligned.
     */
    private String textAlign;

    /**
     * Bit field read by the flag accessors below: 1 wrap enabled, 2 space trimmed, 4 adjusted
     * spacing, 8 split allowed, 16 retain trailing, 32 deferred. The start value 3 sets wrap and
     * space trimming; the constructor then sets space trimming again from its argument.
     */
    private short flags = 3;

    /**
     * leftMargin and maxWidth are short fields. setMetrics and setMaxWidth narrow int arguments
     * into them with a cast, so they only hold values from -32768 to 32767.
     */
    private short leftMargin = 0;
    private int topMargin = 0;
    private short maxWidth = 0;
    private int lineHeight = 0;

    /**
     * Constructs a LineBox.
     *
     * @param style the parent node's style.
     * @param parent parent node.
     * @param left left offset.
     * @param top top margin.
     * @param maxWidth maximum width for line.
     * @param trimLeadingSpace whether to trim space.
     */
    public LineBox(BoxSpacing style, LayoutNode parent, int left, int top, int maxWidth, boolean trimLeadingSpace) {
        // A negative width is clamped to 0. The line starts with height 0, and the append methods
        // raise it through setLineHeight as items arrive.
        int w = Math.max(0, maxWidth);
        setMetrics(left, top, w, 0);
        this.parent = parent;
        remainingWidth = w;
        lineWidth = w;
        setSpaceTrimmed(trimLeadingSpace);

        // def is passed as the fallback to getAttribute, so when the style gives no text-align the
        // line aligns right for right-to-left styles and left otherwise.
        String def = "left";
        if (style.isRtl()) {
            def = "right";
        }

        textAlign = style.getAttribute("text-align", def);
    }

    /**
     * Changes the line width but keeps the width already used. The difference between the old and
     * new width comes off remainingWidth. For example, lineWidth 400 with 150 remaining, set to
     * 350, gives d = 50 and leaves 100 remaining. maxWidth is also overwritten with the new width.
     */
    public void setLineWidth(int width) {
        setMaxWidth(width);

        int d = lineWidth - width;
        remainingWidth -= d;
        lineWidth = width;
    }

    public int getRemainingWidth() {
        return remainingWidth;
    }

    /**
     * Charges the trailing width of the last run to the line: it is added to usedWidth and taken
     * from remainingWidth. Nothing happens if the line is empty, if its last item is not a
     * Fragment, or if that Fragment is not textual.
     */
    public void accountTrailingText() {
        if (items == null || items.isEmpty()) {
            return;
        }
        Object o = items.get(items.size() - 1);
        if (!(o instanceof Fragment)) {
            return;
        }

        Fragment ltext = (Fragment) o;
        if (ltext.isTextual()) {
            int trwdt = ltext.getTrailingWidth();
            usedWidth += trwdt;
            remainingWidth -= trwdt;
        }
    }

    /**
     * Lays out the next run of the text element into a Fragment and adds it to the line. The
     * result is either the Fragment's end index, or contextHeight passed back unchanged when the
     * run is refused before layout or after its width overflows. Widths and vertical metrics are
     * updated only for runs that get past the line-break checks.
     */
    public int appendInline(int contextHeight, TextElement style, boolean forceNonetrim,
            String provText) {
        // Once a text run has pushed remainingWidth below zero, later runs are refused unless
        // forceNonetrim is set.
        if (remainingWidth < 0 && !forceNonetrim) {
            return contextHeight;
        }

        // reserve the style's minimum width once per line
        if (!isDeferred() && isWrapEnabled() && isSplitAllowed() && style.getMinWidth() != 0
                && style.getMinWidth() < remainingWidth) {
            // For left-to-right text the reserved width shifts the line's start to the right. For
            // right-to-left text only the widths shrink, so the reserved space ends up on the
            // right. The deferred flag keeps this reservation to a single time per line.
            if (!style.isRtl()) {
                leftMargin += style.getMinWidth();
            }
            remainingWidth -= style.getMinWidth();
            lineWidth -= style.getMinWidth();
            setDeferred(true);
        }

        // A forced run gets the fixed width 31767 rather than the remaining width, so its layout
        // is not held to the space left on this line.
        Fragment ltext = style.layoutRun(contextHeight,
                forceNonetrim ? 31767 : remainingWidth,
                isWrapEnabled(),
                isSpaceTrimmed(), false, provText);

        // A bare line break has no content, so nothing is added; the caller only gets the index
        // where layout stopped.
        if (ltext.isBreak() && !ltext.hasContent()) {
            return ltext.getEndIndex();
        }

        // may not 'append' text if not enough space left.
        if (isSplitAllowed() && isWrapEnabled() && ltext.breaksLine()) {
            return ltext.getEndIndex();
        }

        // This check applies even when wrapping is already off: with splitting allowed, a run that
        // is wider than the space left and breaks the line is refused.
        if (isSplitAllowed() && ltext.getWidth() > remainingWidth && ltext.breaksLine()) {
            return ltext.getEndIndex();
        }

        // The first accepted item turns wrapping off. From then on, appendText, appendImage,
        // appendBox and appendSpan refuse items that do not fit, while the first item on a fresh
        // line is taken whatever its width.
        setWrapEnabled(false);
        int td = ltext.getDecoration();

        // Decoration bit 1 is the underline that paintLine draws 2 pixels below the baseline. This
        // extra pixel of height makes room for it.
        int th = (td & 1) > 0 ? 1 : 0;
        String ltxt = ltext.getText();

        // non-blank text may grow the line height
        if ((ltext.getHeight() + Math.max(0, ltext.getBaseline())) > getLineHeight()
                && !"".equals(ltxt.trim())) {
            setLineHeight(ltext.getHeight() + th + Math.max(0, ltext.getBaseline()));
        }

        // Descent is the part of the run below its ascent, plus the underline pixel when there is
        // one.
        descent = Math.max(descent, ltext.getHeight() + th - ltext.getAscent());

        // Ascent grows only from non-blank text. The one exception is a blank run with end index 0
        // on a line whose ascent is still 0; it sets the ascent so that an otherwise empty line
        // still gets a baseline.
        if ((ascent < ltext.getAscent() && !"".equals(ltxt.trim()))
                || (ascent == 0 && "".equals(ltxt.trim()) && ltext.getEndIndex() == 0)) {
            ascent = ltext.getAscent();
        }

        // The height is replaced only when ascent + descent exceeds it by more than 4. For
        // example, with lineHeight 20, a sum of 24 leaves it at 20, while a sum of 25 sets it to
        // 25.
        if (ascent + descent > (getLineHeight() + 4)) {
            setLineHeight(ascent + descent);
        }

        // On a trimmed line that is still blank, the height becomes 1 instead of 0, so the line
        // keeps a vertical extent.
        if (isSpaceTrimmed() && getLineHeight() == 0 && "".equals(ltxt.trim())) {
            setLineHeight(1);
        }

        int lwid = ltext.getWidth();

        // justified lines measure the run word by word
        int preLineWidth = lwid;
        if (!isAdjustedSpacing() && "justify".equalsIgnoreCase(textAlign)) {
            lwid = measureWords(ltext);
        }

        // keep the plain width if only the word-wise width overflows
        if (lwid > remainingWidth && preLineWidth <= remainingWidth) {
            lwid = preLineWidth;
        }

        // set width
        usedWidth += lwid;

        if (getMaxWidth() < usedWidth) {
            setMaxWidth(usedWidth);
        }

        remainingWidth -= lwid;
        // By this point the run's width has already been charged to usedWidth, maxWidth and
        // remainingWidth. It is left out of items only when the line already holds something and
        // has a positive width.
        if (remainingWidth < 0 && lineWidth > 0 && items != null) {
            return contextHeight;
        }

        if (items == null) {
            items = new ArrayList();
        }

        // insert text before the first trailing run; RTL text goes to the front.
        int idx;

        // Stops at the first Fragment marked trailing, or at the end of the list when there is
        // none, so new left-to-right text goes in ahead of trailing runs.
        for (idx = 0; idx < items.size(); idx++) {
            Object obj = items.get(idx);
            if (obj instanceof Fragment && ((Fragment) obj).isTrailing()) {
                break;
            }
        }

        if (style.isRtl()) {
            items.add(0, ltext);
        } else {
            items.add(idx, ltext);
        }

        return ltext.getEndIndex();
    }

    /**
     * Adds the given item to the current line. Returns false if the item
     * does not fit.
     *
     * @param reference item to be added.
     * @param forceExceedWidth adds the item even if it exceeds the remaining width.
     */
    public boolean appendText(Item reference, boolean forceExceedWidth) {
        // The fit check applies only once wrapping is off, that is, after something has been
        // added; the first item on a line is always accepted.
        if (!isWrapEnabled() && !forceExceedWidth && reference.computeWidth() > remainingWidth) {
            return false;
        }
        setWrapEnabled(false);
        // baseline of items that define one
        int asc = -1;

        // Items of these types give their own baseline. If an item matched more than one of these
        // types, the later check would override the earlier one. Any other item keeps -1 and is
        // aligned as if its whole height were ascent.
        if (reference instanceof InputElement) {
            asc = ((InputElement) reference).computeBaseline();
        }

        if (reference instanceof Spacer) {
            asc = ((Spacer) reference).getBaseline();
        }

        if (reference instanceof Widget) {
            asc = ((Widget) reference).computeHeight();
        }

        // A baseline inside the item splits its height into ascent and descent. For example,
        // height 20 with baseline 15 raises ascent to at least 15 and descent to at least 5.
        // Without such a baseline, the whole height becomes ascent, and the line height grows to
        // that height plus the current descent.
        if (asc > 0 && asc < reference.computeHeight()) {
            if (ascent < asc) {
                ascent = asc;
            }

            descent = Math.max(descent, reference.computeHeight() - asc);

            if (ascent + descent > getLineHeight()) {
                setLineHeight(ascent + descent);
            }
        } else if (ascent < reference.computeHeight()) {
            ascent = reference.computeHeight();

            if (reference.computeHeight() > getLineHeight()) {
                setLineHeight(reference.computeHeight() + descent);
            }
        }

        // set width
        usedWidth += reference.computeWidth();

        if (getMaxWidth() < usedWidth) {
            setMaxWidth(usedWidth);
        }

        remainingWidth -= reference.computeWidth();

        // Unlike appendInline, this method floors remainingWidth at 0, so an overflowing item here
        // does not make the check at the start of appendInline refuse the next run.
        if (remainingWidth < 0) {
            remainingWidth = 0;
        }

        if (items == null) {
            items = new ArrayList();
        }
        // handle RTL.
        if (reference.isRtl()) {
            items.add(0, reference);
        } else {
            items.add(reference);
        }

        return true;
    }

    /**
     * Adds the given image to the current line. Returns false if the image
     * does not fit.
     */
    public boolean appendImage(ImageElement ref, boolean forceExceedWidth, int delimiterSize) {
        // The second check also reserves delimiterSize on trimmed lines. For example, with 100
        // remaining and a delimiter of 5, an image 97 wide is refused there even though it would
        // fit the bare width.
        if (!isWrapEnabled() && !forceExceedWidth && ref.computeWidth() > remainingWidth) {
            return false;
        }
        if (isSpaceTrimmed() && !forceExceedWidth && ref.computeWidth() > (remainingWidth - delimiterSize)) {
            return false;
        }

        setWrapEnabled(false);

        // The alignment defaults to "bottom". "top" only raises the line height and leaves ascent
        // alone. "middle" uses half the height as ascent, with integer division, so a height of 31
        // gives 15. Every other value puts the whole image above the baseline.
        String css_alignment = ref.getAttribute("vertical-align", "bottom");
        if (css_alignment != null) {
            if (css_alignment.equalsIgnoreCase("top")) {
                if (ref.computeHeight() > getLineHeight()) {
                    setLineHeight(ref.computeHeight());
                }
            } else if (css_alignment.equalsIgnoreCase("middle")) {
                if (ascent < (ref.computeHeight() / 2)) {
                    ascent = ref.computeHeight() / 2;
                }

                if (ascent + (ref.computeHeight() / 2) > getLineHeight()) {
                    setLineHeight(ascent + (ref.computeHeight() / 2));
                    descent = Math.max(descent, (ref.computeHeight() / 2) + 1);
                }
            } else if (ascent < ref.computeHeight()) {
                ascent = ref.computeHeight();

                if (ref.computeHeight() > getLineHeight()) {
                    setLineHeight(ref.computeHeight() + descent);
                }
            }
        }
        // set width
        usedWidth += ref.computeWidth();

        if (getMaxWidth() < usedWidth) {
            setMaxWidth(usedWidth);
        }

        remainingWidth -= ref.computeWidth();

        if (remainingWidth < 0) {
            remainingWidth = 0;
        }
        if (items == null) {
            items = new ArrayList();
        }
        // handle RTL.
        if (ref.isRtl()) {
            items.add(0, ref);
        } else {
            items.add(ref);
        }

        return true;
    }

    /**
     * Adds the given box to the current line. Returns false if the box
     * does not fit.
     */
    public boolean appendBox(BoxElement ref, boolean forceExceedWidth, int delimiterSize) {
        // Uses the same fit checks, vertical-align handling and width accounting as appendImage,
        // but for a box element.
        if (!isWrapEnabled() && !forceExceedWidth && ref.computeWidth() > remainingWidth) {
            return false;
        }
        if (isSpaceTrimmed() && !forceExceedWidth && ref.computeWidth() > (remainingWidth - delimiterSize)) {
            return false;
        }

        setWrapEnabled(false);

        // These alignment values match those that paintLine uses for BoxElement items, so the
        // reserved space matches where the box is painted.
        String css_alignment = ref.getAttribute("vertical-align", "bottom");
        if (css_alignment != null) {
            if (css_alignment.equalsIgnoreCase("top")) {
                if (ref.computeHeight() > getLineHeight()) {
                    setLineHeight(ref.computeHeight());
                }
            } else if (css_alignment.equalsIgnoreCase("middle")) {
                if (ascent < (ref.computeHeight() / 2)) {
                    ascent = ref.computeHeight() / 2;
                }

                if (ascent + (ref.computeHeight() / 2) > getLineHeight()) {
                    setLineHeight(ascent + (ref.computeHeight() / 2));
                    descent = Math.max(descent, (ref.computeHeight() / 2) + 1);
                }
            } else if (ascent < ref.computeHeight()) {
                ascent = ref.computeHeight();

                if (ref.computeHeight() > getLineHeight()) {
                    setLineHeight(ref.computeHeight() + descent);
                }
            }
        }
        // set width
        usedWidth += ref.computeWidth();

        if (getMaxWidth() < usedWidth) {
            setMaxWidth(usedWidth);
        }

        remainingWidth -= ref.computeWidth();

        if (remainingWidth < 0) {
            remainingWidth = 0;
        }
        if (items == null) {
            items = new ArrayList();
        }
        // handle RTL.
        if (ref.isRtl()) {
            items.add(0, ref);
        } else {
            items.add(ref);
        }

        return true;
    }

    /**
     * Adds a span and aligns it against its own text top or text bottom rather than its outer
     * height. It uses the same fit checks and width accounting as appendImage.
     */
    public boolean appendSpan(BoxSpacing ref, boolean forceExceedWidth, int delimiterSize) {
        if (!isWrapEnabled() && !forceExceedWidth && ref.computeWidth() > remainingWidth) {
            return false;
        }

        if (isSpaceTrimmed() && !forceExceedWidth && ref.computeWidth() > (remainingWidth - delimiterSize)) {
            return false;
        }

        setWrapEnabled(false);


        // The default is "text-bottom". The span's text line is put on the line's baseline. For
        // example, height 30 with text bottom 22 raises ascent to at least 22 and descent to at
        // least 9. "text-top" does the same with getTextTop; "middle" splits the height in half,
        // with 1 added below.
        String css_alignment = ref.getAttribute("vertical-align", "text-bottom");
        if (css_alignment != null) {
            if (css_alignment.equalsIgnoreCase("text-top")) {
                descent = Math.max(descent, ref.computeHeight() - ref.getTextTop() + 1);

                ascent = Math.max(ascent, ref.getTextTop());

                if ((descent + ascent) > getLineHeight()) {
                    setLineHeight(descent + ascent);
                }
            } else if (css_alignment.equalsIgnoreCase("middle")) {
                descent = Math.max(descent, (ref.computeHeight() / 2) + 1);

                ascent = Math.max(ascent, (ref.computeHeight() / 2));

                if ((descent + ascent) > getLineHeight()) {
                    setLineHeight(descent + ascent);
                }
            } else {
                descent = Math.max(descent, ref.computeHeight() - ref.getTextBottom() + 1);

                ascent = Math.max(ascent, ref.getTextBottom());

                if ((descent + ascent) > getLineHeight()) {
                    setLineHeight(descent + ascent);
                }
            }
        }


        // set width
        usedWidth += ref.computeWidth();

        if (getMaxWidth() < usedWidth) {
            setMaxWidth(usedWidth);
        }

        remainingWidth -= ref.computeWidth();

        if (remainingWidth < 0) {
            remainingWidth = 0;
        }

        if (items == null) {
            items = new ArrayList();
        }
        // handle RTL.
        if (ref.isRtl()) {
            items.add(0, ref);
        } else {
            items.add(ref);
        }

        return true;
    }

    /**
     * Adds the given float; it takes the rest of the line.
     */
    public boolean appendFloat(FloatElement fref, boolean _force_height) {
        // A float is never refused for width. It sets remainingWidth to 0, so later appends find
        // no room left, and it is always added at the end of the list whatever its direction.
        setWrapEnabled(false);

        int asc = fref.getAscent();
        descent = Math.max(descent, fref.getHeight() - asc);

        if (ascent < asc) {
            ascent = asc;
        }

        if (ascent + descent > getLineHeight()) {
            setLineHeight(ascent + descent);
        }

        // set width
        usedWidth += fref.computeWidth();

        if (getMaxWidth() < usedWidth) {
            setMaxWidth(usedWidth);
        }

        remainingWidth = 0;

        if (items == null) {
            items = new ArrayList();
        }

        items.add(fref);

        return true;
    }

    /**
     * Checks if this line contains only whitespace text runs (or nothing).
     */
    public boolean isWhitespaceOnly() {
        // An empty or never-filled line counts as whitespace. Any item that is not a text run
        // makes the result false at once.
        if (items == null || items.isEmpty()) {
            return true;
        }

        for (Object a : items) {

            if (!(a instanceof Fragment)) {
                return false;
            }

            String ax = ((Fragment) a).getText();

            for (int q = 0; q < ax.length(); q++) {
                if (!Character.isWhitespace(ax.charAt(q))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes back the last width of the trailing text run.
     */
    public void revertLastText() {
        // Takes the last run's last width back off usedWidth and sets maxWidth to match, which can
        // lower it. The width is returned to remainingWidth only while that value is not negative.
        // Empty runs are left as they are.
        if (items == null || items.isEmpty()) {
            return;
        }
        Object o = items.get(items.size() - 1);

        if (!(o instanceof Fragment)) {
            return;
        }

        Fragment ltext = (Fragment) o;

        if (ltext.isEmptyRun()) {
            return;  // must remain.
        }

        int lsub = ltext.getLastWidth();

        usedWidth -= lsub;
        setMaxWidth(usedWidth);

        if (remainingWidth >= 0) {
            remainingWidth += lsub;
        }
    }

    /**
     * Returns the y position below this line.
     */
    public int positionY(int y) {
        // Gives the y just below the line: the top margin plus the line height. adjustY adds only
        // the top margin.
        return y + getOffsetY() + getLineHeight();
    }

    public int adjustY(int y) {
        return y + getOffsetY();
    }

    public int getUsedWidth() {
        return usedWidth;
    }

    public int getHeight() {
        return getLineHeight();
    }

    public int getOffsetY() {
        return getTopMargin();
    }

    @Override
    public String toString() {
        // The output is describe()'s bracketed metrics, then an arrow-marked left margin when it
        // is positive, then text runs and image sources in list order. Other item types are not
        // printed.
        StringBuffer sb = new StringBuffer();
        sb.append(describe());
        if (getLeftMargin() > 0) {
            sb.append("<- ").append(getLeftMargin()).append(" ->");
        }

        if (items == null) {
            return sb.toString();
        }

        for (Object it : items) {
            if (it instanceof Fragment) {
                sb.append('[').append(((Fragment) it).getText()).append(']');
            }
            if (it instanceof ImageElement) {
                sb.append("[img src=").append(((ImageElement) it).getAttribute("src", null)).append(']');
            }
        }
        return sb.toString();
    }

    /**
     * Paints the current line to the graphics device.
     */
    public void paintLine(int startX, int startY, Rectangle clipArea, Graphics g) {
        // A line that never received an item has no list and paints nothing, not even background.
        if (items == null) { // line contains no items
            return;
        }

        boolean justified = "justify".equalsIgnoreCase(textAlign);

        // exclude the last width of the trailing text run
        boolean rtl = false;
        int freeWidth = remainingWidth;
        int paintMaxWidth = getMaxWidth();
        if (!items.isEmpty()) {
            Object lastItem = items.get(items.size() - 1);
            if (lastItem instanceof Fragment) {
                Fragment ltext = (Fragment) lastItem;

                int lsub = ltext.getLastWidth();
                rtl = ltext.getStyle().isRtl();

                // The layout fields are left as they are. The trailing run's last width is taken
                // off local copies of the used and max widths and given back to the free width
                // before aligning.
                freeWidth += lsub;
                // paintMaxWidth is the used width minus that last width. The float branch below
                // uses it to find how far its leader reaches.
                paintMaxWidth = usedWidth - lsub;
            }
        }

        // x starts at the line's left margin and y at its top margin. Each item is then placed
        // relative to the baseline at y + ascent.
        int x = startX + getLeftMargin();
        int y = startY + getTopMargin();

        // Left edge of the line. The last justified word and the float leader measure their right
        // edges from it.
        int xClip = x; // includes leftMargin

        if ("right".equalsIgnoreCase(textAlign) ||
                (justified && rtl && isAdjustedSpacing())) {
            x += Math.max(0, (freeWidth));

        }
        if ("center".equalsIgnoreCase(textAlign)) {
            x += Math.max(0, (freeWidth) / 2);
            x = Math.max(0, x);
        }

        // justified text spreads the free width over the spaces of the line
        int pad = 0;
        int resting = 0;
        int linePartCount = 0;
        int lineUsed = 0;

        // The gap count is the number of spaces in all runs, and lineUsed is their word-wise width
        // plus the width of other items. For example, lineWidth 500, lineUsed 440 and 7 gaps give
        // pad 8 and resting 4. The first four gaps then get 9 pixels and the other three get 8,
        // which adds up to 60.
        if (justified && !isAdjustedSpacing() && freeWidth >= 0) {
            Object lastItem = null;
            Iterator itt = items.iterator();

            while (itt.hasNext()) {
                lastItem = itt.next();

                if (lastItem instanceof Fragment) {
                    Fragment item = (Fragment) lastItem;
                    linePartCount += item.getSpaceCount();
                    lineUsed += measureWords(item);
                } else if (lastItem instanceof Item) {
                    lineUsed += ((Item) lastItem).computeWidth();
                }
            }
            // do not stretch a trailing space
            if (lastItem instanceof Fragment
                    && !((Fragment) lastItem).isEmptyRun()
                    && ((Fragment) lastItem).getText().endsWith(" ")) {

                linePartCount--;
                lineUsed -= ((Fragment) lastItem).getSpaceWidth();
            }

            // nor a leading one
            if (!items.isEmpty() && items.get(0) instanceof Fragment) {
                Fragment kx = (Fragment) items.get(0);

                if (!kx.isEmptyRun() && kx.getText().startsWith(" ")) {
                    linePartCount--;
                    lineUsed -= kx.getSpaceWidth();
                }
            }

            int lineInlinesEmpty = this.lineWidth - lineUsed;

            // Stretching needs at least two gaps. Otherwise pad stays 0 and the words are still
            // drawn one by one at their natural spacing.
            if (linePartCount > 1) {
                if (lineInlinesEmpty < 0) {
                    pad = 0;
                } else {
                    pad = lineInlinesEmpty / linePartCount;
                    resting = lineInlinesEmpty % linePartCount;
                }
            }
        }

        // Start painting
        Color savedColor = g.getColor();

        // Offsets that the previous item added for its margins. They are taken off at the top of
        // each pass, so an item's margins move only that item. Spans, spacers and markers add no
        // margins.
        int oldMargX = 0; // margin-left
        int oldMargY = 0; // margin-top
        int clipStart = -1;
        // old_deco and adj hold the decoration bits of the previous and current run. txt_deco_x is
        // where the current stretch of identical decoration began, so justified underlines run
        // across consecutive runs.
        int old_deco = 0;
        int txt_deco_x = -1;
        int adj = 0;

        Iterator it = items.iterator();

        while (it.hasNext()) {

            Object item = it.next();

            x -= oldMargX;  // reset x0/y0 and recalc according to new margins
            y -= oldMargY;
            oldMargX = 0;
            oldMargY = 0;

            if (item instanceof Fragment) {
                Fragment itext = (Fragment) item;
                TextElement x0 = itext.getStyle();

                int marginLeft = x0.getMarginLeft();
                oldMargX = marginLeft;

                int marginTop = x0.getMarginTop();
                oldMargY = marginTop;

                x += oldMargX;
                y += oldMargY;

                Color foreground = itext.getForeground();
                Color background = itext.getBackground();

                // Outside justification, a run's background is one rectangle the size of the run.
                // The justified branch fills the background word by word instead.
                if (background != null && (!justified || isAdjustedSpacing())) {
                    g.setColor(background);
                    g.fillRect(x, y + ascent - itext.getAscent(),
                            itext.getWidth(), itext.getHeight());
                }
                old_deco = adj;

                adj = itext.getDecoration();

                // The decoration start is set when decoration first appears, cleared when a run
                // has none, and moved to this run when the decoration bits change.
                if (adj > 0 && txt_deco_x < 0) {
                    txt_deco_x = x;
                }

                if (adj < 1) {
                    txt_deco_x = -1;
                } else if (adj != old_deco) {
                    txt_deco_x = x; // reset start point!
                }

                // The tooltip, link, destination and bookmark calls cast g to PD4Device, so they
                // need g to be one whenever these context options are set.
                if (itext.getContext().isGenerateTooltips()) {
                    String tooltip = x0.getAttribute("title", (String) null, true);
                    if (tooltip != null) {
                        Rectangle bounds = new Rectangle(x, y + ascent - itext.getAscent(),
                                itext.getWidth(), itext.getHeight());
                        ((PD4Device) g).addAnnotation(bounds, tooltip);
                    }
                }

                if (itext.getContext().isPdfGeneration()) {
                    // add link info
                    if (!itext.getContext().isDisableHyperlinks()) {
                        String href = x0.getHref();
                        if (href != null) {
                            String target = x0.getTarget();
                            // Without an explicit target, the link uses its href as the target.
                            if (target == null) {
                                target = href;
                            }
                            Rectangle bounds = new Rectangle(x, y + ascent - itext.getAscent(),
                                    itext.getWidth(), itext.getHeight());
                            ((PD4Device) g).addHyperlink(bounds, href, itext.getContext().getBase(), target);
                        }
                    }
                    // add destinations (anchor names) and bookmarks
                    String id = x0.getAnchorName();
                    if (id != null) {
                        ((PD4Device) g).addDestination(y + ascent - itext.getAscent(), id);
                    }
                    if (itext.getContext().hasBookmarkStructure()) {
                        id = x0.getBookmarkName();
                        // fall back to the parent's bookmark
                        if (id == null && x0.getParent() != null) {
                            id = x0.getParent().getBookmarkName();
                        }
                        if (id != null) {
                            ((PD4Device) g).addDestination(y + ascent - itext.getAscent(), id);
                        }
                    }
                    // add destination for ID attr
                    id = x0.getId();
                    if (id != null) {
                        ((PD4Device) g).addDestination(y + ascent - itext.getAscent(), id);
                        if (itext.getContext().isGenerateBookmarksFromAnchors()) {
                            String target = x0.getTarget();
                            if (target == null) {
                                target = itext.getText();
                            }
                            ((PD4Device) g).addBookmark(y + ascent - itext.getAscent(), id, target);
                        }
                    }

                }

                FontFace fo = itext.getFontFace();

                // The PDF device takes the FontFace directly. For other devices, a face without a
                // font file gets an AWT font whose existing style has the face's bold and italic
                // bits added.
                if (itext.getContext().isPdfGeneration()) {
                    ((PD4Device) g).setFont(fo);
                } else {
                    if (fo.getFontFile() == null) {
                        Font ft = itext.getFont();
                        int style = ft.getStyle();
                        if (itext.getFontFace().isBold()) {
                            style |= Font.BOLD;
                        }
                        if (itext.getFontFace().isItalic()) {
                            style |= Font.ITALIC;
                        }
                        g.setFont(ft.deriveFont(style));
                    } else {
                        g.setFont(fo.getFont());
                        g.getFont().toString();
                    }
                }

                String ltext = itext.getText();

                // The text is encoded only for PDF output, and only when FontFace reports that it
                // needs encoding.
                if (itext.getContext().isPdfGeneration()
                        && FontFace.needsEncoding(ltext)) {
                    ltext = fo.encode(ltext);
                }

                // x still moves past the run's width, so the items after it keep their positions.
                if (g instanceof PD4Device
                        && fo.getFontFile() == null
                        && ((PD4Device) g).shouldEmbedTTFs()
                        && !(fo.canDisplay(ltext))) {
                    // skip text the font cannot display
                    x += itext.getWidth();
                    continue;
                }

                // justified text is drawn word by word to stretch it
                if (!justified || isAdjustedSpacing()) {

                    g.setColor(foreground);
                    g.drawString(ltext, x, y + ascent + itext.getBaseline());
                    clipStart = -1;

                    // Bit 1 draws 2 pixels below the baseline. Bit 2 draws a third of the font
                    // size above it and bit 4 five sixths of it plus 1; with size 12 that is 4 and
                    // 11 pixels up.
                    if ((adj & 1) > 0) { // underline
                        int lwy = y + ascent + itext.getBaseline() + 2;
                        g.drawLine(x, lwy, x + itext.getWidth(), lwy);
                    }

                    if ((adj & 2) > 0) {
                        int lwy = y + ascent + itext.getBaseline() - ((int) itext.getFontFace().getSize() / 3);
                        g.drawLine(x, lwy, x + itext.getWidth(), lwy);
                    }

                    if ((adj & 4) > 0) {
                        int lwy = y + ascent + itext.getBaseline() - (((int) itext.getFontFace().getSize()) * 5) / 6 - 1;
                        g.drawLine(x, lwy, x + itext.getWidth(), lwy);
                    }

                    x += itext.getWidth();

                } else {
                    // A leading space advances by the space width plus the pad, plus one pixel
                    // while remainder pixels are left.
                    if (ltext.startsWith(" ")) {
                        x += itext.getSpaceWidth() + pad + (resting > 0 ? 1 : 0);
                        resting--;
                        resting = Math.max(0, resting);
                    }
                    StringTokenizer tokens;
                    tokens = new StringTokenizer(ltext, " ");

                    while (tokens.hasMoreTokens()) {
                        String sx = tokens.nextToken();
                        int wx;

                        // measure with the following space, unless it is the last word
                        if (tokens.hasMoreTokens() || ltext.endsWith(" ")) {
                            wx = itext.measureText(new StringBuffer().append(sx).append(" ").toString());
                        } else {
                            wx = itext.measureText(sx);
                        }

                        // The very last word of the line, with no more items or tokens after it,
                        // is placed so that it ends exactly at xClip + lineWidth. This takes up
                        // any rounding left over from pad and resting.
                        if (!it.hasNext() && !tokens.hasMoreTokens()) {
                            if (linePartCount > 0) { // align the last word to the right edge
                                x = xClip + lineWidth - wx;
                            }
                        }

                        // Each word's background reaches back to where the previous word ended, so
                        // the stretched gaps between words are filled too.
                        if (background != null) {
                            if (clipStart < 0) {
                                clipStart = x;
                            }
                            Color oc = g.getColor();
                            g.setColor(background);
                            g.fillRect(clipStart, y + ascent - itext.getAscent(),
                                    x - clipStart + wx, itext.getHeight());
                            g.setColor(oc);
                            clipStart = x + wx;
                        } else {
                            clipStart = -1;
                        }

                        g.setColor(foreground);
                        g.drawString(sx, x, y + ascent + itext.getBaseline());
                        x += wx;

                        // Every gap after a word gets the pad. The remaining pixels go one each to
                        // the earliest gaps until resting reaches 0.
                        if (tokens.hasMoreTokens() || ltext.endsWith(" ")) {
                            x += pad + (resting > 0 ? 1 : 0);
                            resting--;
                            resting = Math.max(0, resting);
                        }
                    }

                    // In justified mode, decoration lines run from the shared decoration start to
                    // the current x, so they cover the stretched gaps and connect runs that have
                    // the same decoration.
                    if ((adj & 1) > 0) { // underline
                        int lwy = y + ascent + itext.getBaseline() + 2;
                        g.drawLine(txt_deco_x, lwy, x, lwy);
                    }

                    if ((adj & 2) > 0) {
                        int lwy = y + ascent + itext.getBaseline() - ((int) itext.getFontFace().getSize() / 3);
                        g.drawLine(txt_deco_x, lwy, x, lwy);
                    }

                    if ((adj & 4) > 0) {
                        int lwy = y + ascent + itext.getBaseline() - ((int) itext.getFontFace().getSize() * 5) / 6 - 1;
                        g.drawLine(txt_deco_x, lwy, x, lwy);
                    }
                }

            } else if (item instanceof FloatElement) {
                FloatElement elem = (FloatElement) item;

                int leftOffset = elem.getMarginLeft();
                x += leftOffset;

                int tix = elem.getMarginTop();
                y += tix;

                // The leader fills from the current x to the end of the used width. For example,
                // xClip 10, paintMaxWidth 300 and x 200 give w = 110.
                int w = paintMaxWidth + xClip - x;

                // A hidden float stops painting, like a visible one, so nothing after it on the
                // line is drawn either way.
                if (elem.isHidden()) {
                    break;
                }

                Color bgColor = elem.getBackground();
                if (bgColor != null) {
                    g.setColor(bgColor);
                    g.fillRect(x, y + ascent - elem.getAscent(),
                            w, elem.getHeight());
                }
                g.setColor(elem.getForeground());

                if (elem.getContext().isPdfGeneration()) {
                    FontFace fo = elem.getFontFace();
                    ((PD4Device) g).setFont(fo);
                } else {
                    Font ft = elem.getFont();
                    // Here the AWT style starts from plain, unlike text runs, which keep the style
                    // of their own font.
                    int style = 0;
                    if (elem.getFontFace().isBold()) {
                        style |= Font.BOLD;
                    }
                    if (elem.getFontFace().isItalic()) {
                        style |= Font.ITALIC;
                    }
                    g.setFont(ft.deriveFont(style));
                }

                // dot leader, drawn from the right edge leftwards
                int fillDots = w / elem.getCharWidth();
                int xbox = x + w;
                for (int i = 0; i < fillDots; i++) {
                    xbox -= elem.getCharWidth();
                    g.drawString(" .", xbox, y + ascent);
                }

                break; // nothing after a float is painted
            } else if (item instanceof ImageElement) {
                ImageElement elem = (ImageElement) item;

                int marginLeft = elem.getMarginLeft();
                oldMargX = marginLeft;
                int marginTop = elem.getMarginTop();
                oldMargY = marginTop;

                x += oldMargX;
                y += oldMargY;

                // Top puts the image at the line top, middle centers it on the baseline, and any
                // other value puts its bottom on the baseline. This matches the ascent that
                // appendImage reserved.
                String css_alignment
                        = elem.getAttribute("vertical-align", "bottom");
                if (css_alignment != null) {
                    if (css_alignment.equalsIgnoreCase("top")) {
                        elem.paint(x, y,
                                clipArea, g);
                    } else if (css_alignment.equalsIgnoreCase("middle")) {
                        elem.paint(x, y
                                + (ascent - (elem.computeHeight() / 2)),
                                clipArea, g);
                    } else {
                        elem.paint(x, y
                                + (ascent - elem.computeHeight()),
                                clipArea, g);
                    }
                } else {
                    elem.paint(x, y
                            + (ascent - elem.computeHeight()),
                            clipArea, g);
                }

                x += elem.computeWidth();
            } else if (item instanceof BoxElement) {
                BoxElement elem = (BoxElement) item;

                int marginLeft = elem.getMarginLeft();
                oldMargX = marginLeft;

                int marginTop = elem.getMarginTop();
                oldMargY = marginTop;

                x += oldMargX;
                y += oldMargY;

                // Uses the same placement rules as images, in line with the metrics that appendBox
                // reserved.
                String css_alignment
                        = elem.getAttribute("vertical-align", "bottom");
                if (css_alignment != null) {
                    if (css_alignment.equalsIgnoreCase("top")) {
                        elem.paint(x, y,
                                clipArea, g);
                    } else if (css_alignment.equalsIgnoreCase("middle")) {
                        elem.paint(x, y
                                + (ascent - (elem.computeHeight() / 2)),
                                clipArea, g);
                    } else {
                        elem.paint(x, y
                                + (ascent - elem.computeHeight()),
                                clipArea, g);
                    }
                } else {
                    elem.paint(x, y
                            + (ascent - elem.computeHeight()),
                            clipArea, g);
                }

                x += elem.computeWidth();
            } else if (item instanceof BoxSpacing) {
                BoxSpacing elem = (BoxSpacing) item;

                // The span's own text top or text bottom is put on the line's baseline, as
                // appendSpan reserved it. Spans take no margin offsets.
                String css_alignment
                        = elem.getAttribute("vertical-align", "text-bottom");
                if (css_alignment != null) {
                    if (css_alignment.equalsIgnoreCase("text-top")) {
                        elem.paint(x,
                                y - elem.getHeight() + ascent - elem.getTextTop(),
                                clipArea, g);
                    } else if (css_alignment.equalsIgnoreCase("middle")) {
                        elem.paint(x,
                                y - elem.getHeight() + ascent - (elem.computeHeight() / 2),
                                clipArea, g);
                    } else {
                        elem.paint(x,
                                y - elem.getHeight() + ascent - elem.getTextBottom(),
                                clipArea, g);
                    }
                } else {
                    elem.paint(x,
                            y - elem.getHeight() + ascent - elem.getTextBottom(),
                            clipArea, g);
                }

                x += elem.computeWidth();
            } else if (item instanceof InputElement) {
                InputElement elem = (InputElement) item;

                int marginLeft = elem.getMarginLeft();
                oldMargX = marginLeft;

                int marginTop = elem.getMarginTop();
                oldMargY = marginTop;

                x += oldMargX;
                y += oldMargY;

                // Block-level and non-textual inputs sit with their bottom on the baseline.
                // Textual inputs line up their own baseline with the line's.
                if (elem.isBlockLevel()) {
                    elem.paint(x, y + ascent
                            - elem.computeHeight(),
                            clipArea, g);

                    x += elem.computeWidth();
                } else {
                    if (elem.isTextual()) {
                        elem.paint(x, y + ascent
                                - elem.computeBaseline(),
                                clipArea, g);
                        x += elem.computeWidth();
                    } else {
                        elem.paint(x, y + ascent
                                - elem.computeHeight(), clipArea, g);
                        x += elem.computeWidth();
                    }
                }
            } else if (item instanceof Spacer) {
                Spacer elem = (Spacer) item;
                // A spacer lines up its own baseline with the line's, as appendText reserved it.
                elem.paint(x, y + ascent - elem.getBaseline(), clipArea, g);
                x += elem.computeWidth();
            } else if (item instanceof Widget) {
                Widget elem = (Widget) item;

                int marginLeft = elem.getMarginLeft();
                oldMargX = marginLeft;

                int marginTop = elem.getMarginTop();
                oldMargY = marginTop;

                x += oldMargX;
                y += oldMargY;

                elem.paint(x, y + ascent - elem.computeHeight(), clipArea, g);
                x += elem.computeWidth();
            } else if (item instanceof Marker) {
                Marker elem = (Marker) item;
                elem.paint(x, y + ascent - elem.computeHeight(), clipArea, g);
                x += elem.computeWidth();
            }
        }
        g.setColor(savedColor);
    }

    /**
     * Sums the widths of the words of the given run; each word that is
     * followed by a space is measured together with that space.
     *
     * @param text to be measured.
     * @return aggregate word widths.
     */
    private int measureWords(Fragment text) {
        // For example, " ab cd " is measured as the space width, then "ab ", then "cd ".
        // StringTokenizer skips repeated spaces, so "ab  cd" is measured as "ab " plus "cd", with
        // a single space.
        String s = text.getText();
        StringTokenizer tk = new StringTokenizer(s, " ");
        int swid = 0;

        if (s.startsWith(" ")) {
            swid += text.getSpaceWidth();
        }

        while (tk.hasMoreTokens()) {
            String sx = tk.nextToken();

            if (tk.hasMoreTokens() || s.endsWith(" ")) {
                sx = new StringBuffer().append(sx).append(" ").toString();
            }
            int wx = text.measureText(sx);
            swid += wx;
        }
        return swid;
    }

    /**
     * Paints the markers of this line at x position 0.
     */
    public void paintFloats(int startY, Rectangle clipArea, Graphics g) {
        // Only markers are painted here, with x fixed at 0 and y offset by the margin-top values
        // of the items before them. Floats and all other items are skipped.
        if (items == null) {
            return;
        }
        int y = startY + getTopMargin();
        int oldMargY = 0;

        Iterator it = items.iterator();

        while (it.hasNext()) {
            Object item = it.next();

            y -= oldMargY;  // reset y and recalc according to new margins

            if (item instanceof Fragment) {
                Fragment itext = (Fragment) item;
                TextElement x0 = itext.getStyle();
                oldMargY = x0.getMarginTop();
                y += oldMargY;
                continue;
            }

            if (item instanceof FloatElement) {
                continue; // do not paint here!
            }

            if (item instanceof ImageElement) {
                ImageElement elem = (ImageElement) item;
                oldMargY = elem.getMarginTop();
                y += oldMargY;
                continue;
            }

            if (item instanceof BoxElement) {
                BoxElement elem = (BoxElement) item;
                oldMargY = elem.getMarginTop();
                y += oldMargY;

                continue;
            }

            if (item instanceof BoxSpacing) {
                continue;
            }

            if (item instanceof InputElement) {
                InputElement elem = (InputElement) item;
                oldMargY = elem.getMarginTop();
                y += oldMargY;

                continue;
            }

            if (item instanceof Spacer) {
                continue;
            }

            if (item instanceof Widget) {
                Widget elem = (Widget) item;
                oldMargY = elem.getMarginTop();
                y += oldMargY;
                continue;
            }

            if (item instanceof Marker) {
                Marker elem = (Marker) item;
                elem.paint(0, y + ascent - elem.computeHeight(), clipArea, g);
            }
        }

    }

    public int getAscent() {
        return ascent;
    }

    /**
     * While this is set, the append methods accept an item without checking its width; every
     * successful append clears it.
     */
    public boolean isWrapEnabled() {
        return (flags & 1) > 0;
    }

    public void setWrapEnabled(boolean b) {
        if (b) {
            flags |= 1;
        } else {
            // The mask is 255 minus the bit, so clearing also zeroes every bit above the low
            // eight; the flags use only bits up to 32.
            flags &= 255 - 1;
        }
    }

    public boolean isSpaceTrimmed() {
        return (flags & 2) > 0;
    }

    public void setSpaceTrimmed(boolean b) {
        if (b) {
            flags |= 2;
        } else {
            flags &= 255 - 2;
        }
    }

    /**
     * When set, paintLine draws each run in one piece instead of stretching it word by word, and
     * appendInline charges the plain width rather than the word-wise one.
     */
    public boolean isAdjustedSpacing() {
        return (flags & 4) > 0;
    }

    public void setAdjustedSpacing(boolean b) {
        if (b) {
            flags |= 4;
        } else {
            flags &= 255 - 4;
        }
    }

    /**
     * When set, appendInline refuses runs that break the line instead of adding them.
     */
    public boolean isSplitAllowed() {
        return (flags & 8) > 0;
    }

    public void setSplitAllowed(boolean b) {
        if (b) {
            flags |= 8;
        } else {
            flags &= 255 - 8;
        }
    }

    public boolean isRetainTrailing() {
        return (flags & 16) > 0;
    }

    public void setRetainTrailing(boolean b) {
        if (b) {
            flags |= 16;
        } else {
            flags &= 255 - 16;
        }
    }

    /**
     * Marks that appendInline has already reserved the style's minimum width on this line.
     */
    public boolean isDeferred() {
        return (flags & 32) > 0;
    }

    public void setDeferred(boolean b) {
        if (b) {
            flags |= 32;
        } else {
            flags &= 255 - 32;
        }
    }

    /**
     * left and width are narrowed to short; top and height are stored as full ints.
     */
    public void setMetrics(int left, int top, int width, int height) {
        this.leftMargin = (short) left;
        this.topMargin = top;
        this.maxWidth = (short) width;
        this.lineHeight = height;
    }

    /**
     * The format is "[left,top,maxWidth,lineHeight]", and toString uses it as its prefix.
     */
    public String describe() {
        return new StringBuffer().append("[").append(this.leftMargin).append(",").append(this.topMargin).append(",").append(this.maxWidth).append(",").append(this.lineHeight).append("]").toString();
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = (short) maxWidth;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }
}
