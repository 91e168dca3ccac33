/*
 * Lays out and paints a block-level HTML element. layout walks the children once. It packs text,
 * images, tables, inline blocks and other inline boxes into LayoutLine rows, places floats through
 * a FloatManager, wraps child blocks in LayoutBlock boxes and positioned children in
 * LayoutAbsolute boxes, then derives the block's width and height from that list. layoutBoxes and
 * floatManager are the state that paint, getBaselineOffset, getFreeBottom and paintContent read
 * afterwards, so layout must run first. paint draws the background, the culled boxes with list
 * markers, the TOC title, the borders and finally the kind 1 and 2 boxes, and records PDF
 * bookmarks, destinations, footnotes and page breaks; given a PdfTableGraphics it emits structure
 * through paintBox instead.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.css.CssUnits;
import org.wellarel.html.doc.view.FloatManager;
import org.wellarel.html.doc.view.LayoutAbsolute;
import org.wellarel.html.doc.view.LayoutBlock;
import org.wellarel.html.doc.view.LayoutBox;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.doc.view.FloatBox;
import org.wellarel.html.doc.view.LayoutLine;
import org.wellarel.html.util.RenderContext;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfPageGraphics;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;

/**
 * Boxes are positioned relative to the block's content top: paint adds the caller's offset, the
 * relative shift, getX/getY and topOffset before handing each box its origin.
 */
public class BlockElement extends Element2 {
    /**
     * Boxes in the order layout produced them. LayoutAbsolute boxes and position type 2 blocks are
     * inserted before the first box with a larger getOrder(), and paint stops its culled passes at
     * the first box below the visible rectangle. Stays null until a block with children is laid
     * out.
     */
    protected List layoutBoxes;
    /**
     * Widest line or box of the last layout, each box capped at 31767 and widened to the floats'
     * width; with a declared width it starts from that width. applyWidth gives every line this
     * width and getTotalWidth builds on it.
     */
    protected int contentWidth = 0;
    /**
     * Added to the content's top when painting (yWithContentOffset) but taken off again for the
     * borders, so only the content moves.
     */
    protected int topOffset = 0;
    /**
     * Content height before any rotation swap; for a rotated block it keeps the unrotated height
     * while the content height becomes the laid-out width.
     */
    private int innerHeight;
    /**
     * Zero-based position of an LI in its list; markers show listIndex + 1.
     */
    private short listIndex;
    /**
     * Created anew for every layout of a block with children and dropped at the end of layout when
     * it holds no floats. getClearY and finishLine on a blank line call it without a null check,
     * which layout satisfies by creating it before any child is placed.
     */
    protected FloatManager floatManager;
    /**
     * Result of paintBackground, kept between paint calls and handed back to it on the next call.
     */
    protected CachedImage lastBox;
    /**
     * Set once paintBackground returns null and passed to every later call; nothing in this class
     * clears it again.
     */
    protected boolean finished = false;
    /** Set when the block has floats of its own or a declared width. */
    protected boolean floatsPresent = false;
    /** Cleared at the start of each layout of a block whose width the table does not fix. */
    private boolean contentFlag = false;

    /**
     * For an LI, domNode is scanned as the list that holds this item. An explicit value attribute
     * wins (value 5 gives listIndex 4). Otherwise the first LI takes its list's start attribute
     * less one (start 3 gives 2), and any other item takes one more than the closest preceding LI,
     * or 0 when none precedes it. The preceding item's listIndex is read as stored, so it must
     * already be numbered.
     */
    public BlockElement(DomNode domNode, HashMap map, ElementType elementType, Document document, StyleBox styleBox) {
        super(domNode, map, elementType, document, styleBox);

        if (elementType == LI) {
            int index;
            index = getIntAttribute("value", -1, false);
            if (index < 0) {
                int number = domNode.getChildCount();
                BlockElement first = null;
                BlockElement last = null;
                // first ends as the first LI among the children and last as the closest LI before
                // this one; if this element is not found among them, last is the final LI, so the
                // new item numbers after it.
                for (int i = 0; i < number; i++) {
                    if (first == null && domNode.getChild(i).getType() == LI) {
                        first = (BlockElement) domNode.getChild(i);
                    }
                    if (domNode.getChild(i) == this) {
                        break;
                    }
                    if (domNode.getChild(i).getType() == LI) {
                        last = (BlockElement) domNode.getChild(i);
                    }
                }
                // start only applies to the first item, and a start of 0 or less falls through to
                // counting the items.
                if (first == this) {
                    short start = (short) domNode.getIntAttribute("start", -1, false);
                    if (start > 0) {
                        listIndex = (short) (start - 1);
                        return;
                    }
                }
                // With no LI before it the item counts from 0, so it shows 1.
                if (last == null) {
                    listIndex = 0;
                } else {
                    listIndex = (short) (last.getListIndex() + 1);
                }
            } else {
                listIndex = (short) (index - 1);
            }
        }
    }

    protected short getListIndex() {
        return listIndex;
    }

    /**
     * Writes the block into a structure (tagged) graphics stream instead of painting pixels. Begin
     * calls are paired with end calls at the bottom using paragraphBegun, listItemBegun and
     * rootBegun, so changing a begin condition must change its end too.
     */
    protected void paintBox(int x, int y, Rectangle rectangle, Graphics g) {
        // Flags recording which structures were opened, read at the end to close the same ones.
        boolean paragraphBegun = false;
        boolean listItemBegun = false;
        boolean rootBegun = false;
        // paint only calls this method when g is a PdfTableGraphics, so the cast holds.
        PdfTableGraphics g2d = (PdfTableGraphics) g;
        // The html element passes its four margins to the stream; -1 stands for a margin that is
        // not set.
        if (getType() == htmlTag) {
            g2d.setMargins(getIntAttribute("margin-left", -1, false), getIntAttribute("margin-top", -1, false), getIntAttribute("margin-right", -1, false), getIntAttribute("margin-bottom", -1, false));
        }
        // applyFont needs metrics, which are built lazily.
        if (metrics == null) {
            createFont(null);
        }
        g2d.applyFont(metrics);
        // body and html open no structure of their own; only their children do.
        if (getType() != bodyTag && getType() != htmlTag) {
            if (this instanceof RootBlock) {
                g2d.beginRoot(false);
                rootBegun = true;
            } else {
                boolean nestedList = false;
                // A list element opens a new list unless its parent is OL or UL, or it sits inside
                // LI, DT or DD right after another list, in which case it continues that one.
                if (getType() == OL || getType() == UL || getType() == MENU || getType() == DIR) {
                    boolean continuesList = false;
                    if (getParent().getType() == LI || getParent().getType() == DT || getParent().getType() == DD) {
                        // Walks back from the sibling before this one to the first sibling that is
                        // not an Element; the list continues only if that sibling is itself a
                        // list.
                        for (int k = getParent().indexOf(this) - 1; k >= 0; k--) {
                            DomNode node = getParent().getChild(k);
                            if (!(node instanceof Element)) {
                                if (node.getType() == OL || node.getType() == UL || node.getType() == MENU || node.getType() == DIR) {
                                    continuesList = true;
                                }
                                break;
                            }
                        }

                    }
                    if (!continuesList && getParent().getType() != OL && getParent().getType() != UL) {
                        // nestedList is true when the parent is LI, MENU or DIR; OL and UL parents
                        // were ruled out just above.
                        if (getParent().getType() == LI || getParent().getType() == OL || getParent().getType() == UL || getParent().getType() == MENU || getParent().getType() == DIR) {
                            nestedList = true;
                        }
                        if (!continuesList) {
                            g2d.beginList(nestedList);
                        }
                    }
                } else if (getType() != LI && getType() != DT && getType() != DD && getParent().getType() != OL && getParent().getType() != UL && (!(getParent() instanceof RootBlock) || !((Element2) getParent()).isFirstChild(this))) {
                    g2d.beginParagraph(nestedList, getIntAttribute("margin-left", -1, false), getIntAttribute("margin-top", -1, false), getIntAttribute("margin-right", -1, false), getIntAttribute("margin-bottom", -1, false), getColorAttribute("background-color", null, false));
                    paragraphBegun = true;
                }
            }
        }
        // s is kept and later passed to endListItem as the item's alignment.
        String s = getAttribute("text-align", null, true);
        g2d.setAlignment(s);
        g2d.setVerticalAlign(getAttribute("vertical-align", null, true));
        if (getType() == OL) {
            String listStyle;
            listStyle = getAttribute("list-style-type", null, false);
            if (listStyle == null) {
                listStyle = "default";
            }
            int markerCode = -1;
            if (!listStyle.equals("a") && !listStyle.equals("lower-alpha")) {
                if (!listStyle.equals("A") && !listStyle.equals("upper-alpha")) {
                    if (!listStyle.equals("i") && !listStyle.equals("lower-roman")) {
                        if (!listStyle.equals("I") && !listStyle.equals("upper-roman")) {
                            if (listStyle.equalsIgnoreCase("none")) {
                                markerCode = 0;
                            }
                        } else {
                            markerCode = 4;
                        }
                    } else {
                        markerCode = 3;
                    }
                } else {
                    markerCode = 2;
                }
            } else {
                markerCode = 1;
            }
            g2d.beginOrderedList(true, markerCode, hashCode());
        } else if (getType() == UL) {
            // Unordered lists map disc to 5, circle to 6, square to 7 and none to 0; a missing
            // style becomes default and, like any unknown name, stays -1.
            String listStyle;
            listStyle = getAttribute("list-style-type", null, false);
            if (listStyle == null && getParent() != null) {
                listStyle = "default";
            }
            int markerCode = -1;
            if (listStyle != null) {
                if (listStyle.equalsIgnoreCase("disc")) {
                    markerCode = 5;
                } else if (listStyle.equalsIgnoreCase("circle")) {
                    markerCode = 6;
                } else if (listStyle.equalsIgnoreCase("square")) {
                    markerCode = 7;
                } else if (listStyle.equalsIgnoreCase("none")) {
                    markerCode = 0;
                }
            }
            g2d.beginOrderedList(false, markerCode, hashCode());
        }
        // l starts at 0, so the l++ == 0 tests below pass on this single run through the method.
        int l = 0;
        if (getParent() != null && getParent().getType() == OL) {
            if (getType() == LI && l++ == 0) {
                // nestingDepth counts OL and UL ancestors along the unbroken chain of LI, OL and
                // UL that starts at the parent, from -1, so an item of a top-level list gets 0 and
                // an item of an OL inside an LI of a UL gets 1.
                int nestingDepth = -1;
                // The item's own list-style-type wins, else the parent list's, defaulting to 1,
                // which keeps the decimal marker.
                String listStyle = getAttribute("list-style-type", null, false);
                if (listStyle == null) {
                    listStyle = getParent().getAttribute("list-style-type", "1", false);
                }
                DomNode ancestor = getParent();
                for (; ancestor != null; ancestor = ancestor.getParent()) {
                    ElementType ancestorType = ancestor.getType();
                    if (ancestorType != LI && ancestorType != OL && ancestorType != UL) {
                        break;
                    }
                    if (ancestorType == UL || ancestorType == OL) {
                        nestingDepth++;
                    }
                }

                // Marker text: decimal by default; a letter counted from a or A (listIndex 2 gives
                // c.); a roman numeral (listIndex 3 gives iv. or IV.); or empty for none. Roman
                // markers need listIndex + 1 between 1 and 3999, or RomanNumeral throws
                // NumberFormatException.
                String marker = "" + (listIndex + 1) + ".";
                if (!listStyle.equals("a") && !listStyle.equals("lower-alpha")) {
                    if (!listStyle.equals("A") && !listStyle.equals("upper-alpha")) {
                        if (!listStyle.equals("i") && !listStyle.equals("lower-roman")) {
                            if (!listStyle.equals("I") && !listStyle.equals("upper-roman")) {
                                if (listStyle.equalsIgnoreCase("none")) {
                                    marker = "";
                                }
                            } else {
                                RomanNumeral upperRoman = new RomanNumeral(listIndex + 1);
                                marker = upperRoman.toString() + ".";
                            }
                        } else {
                            RomanNumeral lowerRoman = new RomanNumeral(listIndex + 1);
                            marker = lowerRoman.toString().toLowerCase() + ".";
                        }
                    } else {
                        marker = "" + (char) (65 + listIndex) + ".";
                    }
                } else {
                    marker = "" + (char) (97 + listIndex) + ".";
                }
                g2d.beginListItem(nestingDepth, true, marker, getParent().hashCode());
                listItemBegun = true;
            }
        } else if (getType() == LI || getType() == DT || getType() == DD) {
            // Items outside an OL start an unnumbered item. Their depth counts list ancestors
            // along the chain of LI, OL, UL, MENU and DIR, so a DT or DD whose parent is a DL
            // stops at once and stays at -1.
            if (l++ == 0) {
                int nestingDepth = -1;
                DomNode ancestor = getParent();
                while (ancestor != null) {
                    ElementType ancestorType = ancestor.getType();
                    if (ancestorType != LI && ancestorType != OL && ancestorType != UL && ancestorType != MENU && ancestorType != DIR) {
                        break;
                    }
                    if (ancestorType == UL || ancestorType == OL || ancestorType == MENU || ancestorType == DIR || ancestorType == DD) {
                        nestingDepth++;
                    }
                    ancestor = ancestor.getParent();
                }
                g2d.beginListItem(nestingDepth, false, null, getParent().hashCode());
                listItemBegun = true;
            }
        }
        // Children paint into the same stream at the same origin; a br child becomes a line break
        // instead of being painted.
        for (int k = 0; k < getChildCount(); k++) {
            DomNode child = getChild(k);
            if (child instanceof Element) {
                if (child.getType() == brTag) {
                    g2d.lineBreak();
                    continue;
                }
                // Because && binds tighter than ||, two cases are skipped: blank text directly
                // inside OL or UL, and, in any block, a last child whose text is exactly one
                // space.
                if ((getType() == OL || getType() == UL) && (child instanceof ContentElement && "".equals(((ContentElement) child).getText().trim())) || k == getChildCount() - 1 && (child instanceof ContentElement && " ".equals(((ContentElement) child).getText()))) {
                    continue;
                }
            }
            child.paint(x, y, rectangle, g);
        }

        // Closing mirrors the opening: nothing for body and html, then the item, the paragraph and
        // the root, in that order.
        if (getType() != bodyTag && getType() != htmlTag) {
            if (listItemBegun) {
                // Finds the last child that is not an Element; endsWithList tells endListItem
                // whether the item closes with a nested list. A null type or any non-list type
                // gives false.
                ElementType lastChildType = null;
                for (int i2 = getChildCount() - 1; i2 >= 0; i2--) {
                    DomNode lastChild = getChild(i2);
                    if (!(lastChild instanceof Element)) {
                        lastChildType = lastChild.getType();
                        break;
                    }
                }

                boolean endsWithList = false;
                if (lastChildType == OL || lastChildType == UL || lastChildType == MENU || lastChildType == DIR) {
                    endsWithList = true;
                }
                g2d.endListItem(s, endsWithList);
            }
            if (paragraphBegun) {
                // The last paragraph of a table cell closes with endRootBlock, without \par: the
                // cell mark ends it.
                if ((getParent() instanceof RootBlock) && ((Element2) getParent()).isLastChild(this)) {
                    g2d.endRootBlock();
                } else {
                    g2d.endTextRun();
                }
            }
            // A root opened at the top is closed last, after any item or paragraph.
            if (rootBegun) {
                g2d.endRoot(false);
            }
        }
    }

    /**
     * Baseline of the first layout box, or 0 before layout or when the block has no boxes.
     */
    public int getFirstBoxY() {
        if (layoutBoxes != null) {
            if (!layoutBoxes.isEmpty()) {
                LayoutBox firstBox = (LayoutBox) layoutBoxes.get(0);
                return firstBox.getBaseline();
            }
        }
        return 0;
    }

    /**
     * Content height less the part of the last box that lies below its baseline: content height
     * 100 with a last box 20 high and baseline 15 gives 95. Without boxes the whole box height is
     * returned.
     */
    public int getFreeBottom() {
        if (layoutBoxes != null) {
            if (!layoutBoxes.isEmpty()) {
                LayoutBox bottomBox = (LayoutBox) layoutBoxes.get(layoutBoxes.size() - 1);
                return getContentHeight() - (bottomBox.getHeight() - bottomBox.getBaseline());
            }
        }
        return getBoxHeight();
    }

    /**
     * Paints the block at the caller's offset, keeping only what falls in rectangle except for the
     * kind 1 and 2 boxes. Order: page breaks, the structure-stream shortcut, clip, bookmarks and
     * destinations, background, overflow clip and rotation, boxes with list markers, rotation
     * undone, TOC title and borders, then the kind 1 and 2 boxes over the full area; the clip is
     * restored last.
     */
    public void paint(int xOffset, int yOffset, Rectangle rectangle, Graphics g) {
        // An empty block paints nothing at all: no page breaks, bookmarks, background or borders.
        if (isEmpty()) {
            return;
        }
        // Relative positioning shifts the offsets before anything else uses them.
        xOffset += getRelativeX();
        yOffset += getRelativeY();

        // paintPageBreaks runs before the structure-stream branch, so it applies to both kinds of
        // output.
        paintPageBreaks(yOffset, rectangle, g, 0);
        int x = xOffset + getX();
        int y = yOffset + getY();

        // Structure output skips clipping, background, borders and markers; paintBox walks the
        // children itself.
        if (g instanceof PdfTableGraphics) {
            paintBox(x, y, rectangle, g);
            return;
        }
        Shape save = g.getClip();
        boolean clipped = false;
        // For position type 1 the coordinates are converted with toAbsoluteX/Y, and a clip
        // attribute is parsed against the outer corner of the box: the content origin less left
        // and top margin, padding and border.
        if (getPositionType() == 1) {
            x = toAbsoluteX(x);
            y = toAbsoluteY(y);
            String clip = getAttribute("clip", null, false);
            if (clip != null) {
                Rectangle clipRect = parseClipRect(x - getMarginLeft() - getPaddingLeft() - getBorderLeftWidth(), y - getMarginTop() - getPaddingTop() - getBorderTopWidth(), clip);
                if (clipRect != null) {
                    g.setClip(clipRect);
                    clipped = true;
                }
            }
        }
        // With page-break-inside avoid and a box that does not fit the current page from its outer
        // top, the page is broken at that top and nothing more is painted in this call. Rows,
        // cells, blocks of zero content height and header or footer passes are never broken here.
        if (g instanceof PdfPageGraphics) {
            // no page break inside table rows and cells
            if (!getDocument().isHeaderfooterGeneration() && getType() != rowTag && getType() != cellTag) {
                if (getContentHeight() > 0 && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false)) && !((PdfPageGraphics) g).fitsTheCurrentPage(y - getBorderTopWidth() - getMarginTop(), getBoxHeight())) {
                    // inside an absolutely positioned block no break is needed
                    boolean isAbsolute = getPositionType() == 1;

                    // Walks up the ancestors and stops at the first one with position type 1, or
                    // at the top of the tree.
                    Element2 parent = (BlockElement) getParent();
                    if (!isAbsolute && parent != null) {
                        while (true) {
                            if (parent.getPositionType() == 1) isAbsolute = true;
                            if (isAbsolute) break;
                            parent = (Element2) parent.getParent();
                            if (parent == null) break;
                        }
                    }

                    // With the legacy absolute address space, blocks inside positioned ones are
                    // broken as well.
                    if (!isAbsolute || getDocument().isLegacyAbsoluteAddressSpace()) {
                        ((PdfPageGraphics) g).pageBreak(y - getBorderTopWidth() - getMarginTop());
                        return;
                    }
                }
            }
        }
        // bookmark
        if (getDocument().isPdfGeneration()) {
            // Bookmark and TOC data are only produced for H1 to H6, with the heading number as the
            // bookmark level.
            if (getDocument().isGenerateBookmarksFromHeadings() || (getDocument().getTocTable() != null)) {
                // is an H1, H2, ... H6
                int headingLevel = -1;
                if (getType() == heading1Tag) {
                    headingLevel = 1;
                } else if (getType() == heading2Tag) {
                    headingLevel = 2;
                } else if (getType() == heading3Tag) {
                    headingLevel = 3;
                } else if (getType() == heading4Tag) {
                    headingLevel = 4;
                } else if (getType() == heading5Tag) {
                    headingLevel = 5;
                } else if (getType() == heading6Tag) {
                    headingLevel = 6;
                }
                if (headingLevel > 0) {
                    // is header
                    if (getDocument().isGenerateBookmarksFromHeadings()) {
                        // bookmark-visibility attribute value "[show or hidden]"
                        String bookmarkVisibility = getAttribute("pd4ml-bookmark-visibility", "show", false);
                        // The bookmark title is the heading's collected text, trimmed, placed at
                        // the painted top; hashCode ties it to this element.
                        if (!"hidden".equalsIgnoreCase(bookmarkVisibility)) {
                            String sBookmark = getText();
                            ((PD4Device) g).addBookmark(y, headingLevel, sBookmark.trim(), hashCode());
                        }
                    }
                    // A destination named after the heading is added only when a TOC table exists
                    // and the heading has a destination name.
                    String idValue = getDestinationName();
                    if (null != getDocument().getTocTable() && idValue != null) {
                        ((PD4Device) g).addDestination(y, idValue);
                    }
                    // A TOC page entry that still holds # is replaced by the current page number
                    // plus the document's correction (page 3 with correction 2 gives 5), but only
                    // when the heading fits on the current page; otherwise the entry is left as it
                    // is.
                    if (getDocument().isTocDefined() && (idValue != null && ((PD4Device) g).fitsTheCurrentPage(y, getContentHeight()))) {
                        ContentElement tde = getDocument().getTocPageEntry(idValue);
                        if (tde != null && tde.getText().indexOf("#") >= 0) {
                            int pageNumber = ((PD4Device) g).getCurrentPageNumber();
                            tde.replaceText("" + (pageNumber + getDocument().getTocPageNumberCorrection()));
                        }
                    }
                }
            }
        }
        if (getType() == hyperlinkTag && getDocument().isPdfGeneration()) {
            // anchor
            int anchorLevel = 1;
            // anchorLevel is 1 plus the number of hyperlink ancestors, so a link inside one other
            // link gets level 2.
            DomNode node = this;
            while ((node = node.getParent()) != null) {
                if (node.getType() == hyperlinkTag) {
                    anchorLevel++;
                }
            }
            // hyper-link anchor
            String sName = getAttribute("name", "", false);
            // A leading # is cut from href so the target is a bare name, the form in which
            // destinations are added.
            String sHref = getAttribute("href", "", false).trim();
            if (sHref.startsWith("#")) {
                sHref = sHref.substring(1);
            }
            ((PD4Device) g).addBookmark(sHref, anchorLevel, sName.trim());
        }
        // add plain id destinations
        if (getDocument().isPdfGeneration() && getDocument().useIdsAsDestinations() && !getDocument().isDisableHyperlinks()) {
            // With ids used as destinations, every element with an id gets one at its painted top,
            // unless hyperlinks are disabled.
            String idValue = getElementId();
            if (idValue != null) {
                ((PD4Device) g).addDestination(y, idValue);
            }
        }

        // The background is drawn before any content, so the boxes are painted over it.
        lastBox = paintBackground(x, y, g, topOffset, lastBox, finished);
        if (lastBox == null) {
            finished = true;
        }

        boolean overflowClipped = false;
        // overflow hidden clips an iframe to its inner box and other blocks to their box without
        // margins, shifted by topOffset; in PDF output only when that box fits on the current
        // page, so a block running over a page break is left unclipped.
        if ("hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false))) {
            if (this instanceof IframeElement) {
                g.setClip(x - getMarginLeft() - getPaddingLeft(), y  - getMarginTop() - getPaddingTop() + topOffset, getBoxWidth() - getBorderLeftWidth() - getPaddingRight(), getBoxHeight() - getBorderTopWidth() - getPaddingBottom());
                overflowClipped = true;
            } else if (!getDocument().isPdfGeneration() || ((PD4Device) g).fitsTheCurrentPage2(y - getMarginTop() + topOffset, getBoxHeight())) {
                g.setClip(x - getMarginLeft(), y - getMarginTop() + topOffset, getBoxWidth(), getBoxHeight());
                overflowClipped = true;
            }
        }
        AffineTransform savedAt = null;
        // Only the outermost rotated block sets up rotation; nested rotated blocks draw inside it.
        // In Java2D the transform maps (x, y) to (x + width, y) and turns +x into +y, so rows run
        // downward from the right edge; the PDF device gets the same quarter turn as a matrix.
        if (isRotated() && !getParent().isRotated()) {
            // prepare box for rotation
            if (!getDocument().isPdfGeneration()) {
                if (!PD4Device.isVersionOlder14()) {
                    Graphics2D g2d = (Graphics2D) g;
                    savedAt = g2d.getTransform();
                    // translate to box top left corner + rotation set to 90
                    // degrees
                    AffineTransform at = new AffineTransform();
                    at.setToTranslation(x + getWidth(), y);
                    at.rotate(Math.PI / 2.0);
                    at.translate(-x, -y);
                    g2d.setTransform(at);
                }
            } else {
                ((PD4Device) g).updateCTM(0.0, 1.0, -1.0, 0.0, x, y, getWidth());
            }
        }

        // Top from which boxes, floats and markers are measured.
        int yWithContentOffset = y + topOffset;
        // Items of OL or UL re-create their font and set it on g, so the markers drawn below use
        // this element's face, weight and slant.
        if (getParent() != null && (getParent().getType() == OL || getParent().getType() == UL)) {
            createFont(null);
            if (getDocument().isPdfGeneration()) {
                ((PD4Device)g).setFont(metrics);
            } else {
                Font f = metrics.getFont();
                int lStyle = 0;
                if (metrics.isBold()) {
                    lStyle |= Font.BOLD;
                }
                if (metrics.isItalic()) {
                    lStyle |= Font.ITALIC;
                }
                g.setFont(f.deriveFont(lStyle));
            }
        }
        if (layoutBoxes != null) {
            // When the block has floats, a first pass calls paintAt on the flow boxes, then the
            // floats are painted, and the main pass below paints the boxes again over them.
            if (floatManager != null) {
                Iterator iterator = layoutBoxes.iterator();
                while (iterator.hasNext()) {
                    LayoutBox layoutbox = (LayoutBox) iterator.next();
                    // Kind 1 and 2 boxes are left for the last pass, which paints them over the
                    // full area.
                    if (layoutbox.getKind() == 1 || layoutbox.getKind() == 2) {
                        continue;
                    }
                    // Kind 3 boxes are never culled. Others are skipped when they end more than 2
                    // pixels above the rectangle, and the loop stops at the first box that starts
                    // more than 2 pixels below it, since the boxes after it lie lower still.
                    if (layoutbox.getKind() != 3) {
                        if (layoutbox.getBottomY(yWithContentOffset) + 2 < rectangle.getY()) continue;
                        if (layoutbox.getTopY(yWithContentOffset) - 2 > rectangle.getY() + rectangle.getHeight()) break;
                    }
                    if (g == null) {
                        System.out.println(layoutbox.toString());
                    } else {
                        layoutbox.paintAt(yWithContentOffset, rectangle, g);
                    }
                }

                floatManager.paint(x, yWithContentOffset, rectangle, g);
            }
            // i counts the boxes that could take a marker, so only the first painted box of a list
            // item gets one.
            int i = 0;
            for (Iterator iterator = layoutBoxes.iterator(); iterator.hasNext(); ) {
                LayoutBox layoutbox = (LayoutBox) iterator.next();
                if (layoutbox.getKind() == 1 || layoutbox.getKind() == 2) {
                    continue;
                }
                // Footnotes are registered with the previous page number (current page less 1)
                // before culling, so they are collected even outside the rectangle; footnote
                // generation passes skip this.
                if (layoutbox instanceof org.wellarel.html.doc.view.Footnote) {
                    if (getDocument().isPdfGeneration() && !getDocument().isFootnoteGeneration()) {
                        ((org.wellarel.html.doc.view.Footnote) layoutbox).setPageNumber(((PD4Device) g).getCurrentPageNumber() - 1);
                        getDocument().addFootnote((org.wellarel.html.doc.view.Footnote) layoutbox);
                    }
                }

                if (layoutbox.getKind() != 3) {
                    if (layoutbox.getBottomY(yWithContentOffset) + 2 < rectangle.getY()) continue;
                    if (layoutbox.getTopY(yWithContentOffset) - 2 > rectangle.getY() + rectangle.getHeight()) break;
                }
                if (g == null) {
                    System.out.println(layoutbox.toString());
                } else {
                    layoutbox.paint(x, yWithContentOffset, rectangle, g);

                    // display list-item gives a block that is not an LI a bullet too.
                    boolean listItemDisplay = "list-item".equals(getAttribute("display", null, false));
                    // Right-to-left items draw their marker right of the content, with the period
                    // in front.
                    if (isRtl()) {
                        if (getParent() != null && getParent().getType() == OL) {
                            if (getType() == LI && i++ == 0) {
                                g.setColor(this.getColorAttribute("color", Color.black, true));

                                // A negative baseline from the box falls back to one computed from
                                // the font, size and line height; one pixel is then added.
                                int baseline = layoutbox.getBaseline();
                                if (baseline < 0) {
                                    int fontSize = getFontSize();
                                    int lineHeight = getLineHeight();
                                    baseline = ContentElement.computeBaseline(metrics, fontSize, lineHeight);
                                }
                                baseline++;
                                String listStyle = getAttribute("list-style-type", null, false);
                                if (listStyle == null) {
                                    listStyle = getParent().getAttribute("list-style-type", "1", false);
                                }
                                // The right-to-left marker uses the same styles as the
                                // left-to-right one below, with the period placed first.
                                String marker = "." + (listIndex + 1);
                                boolean noMarker = false;
                                if (!listStyle.equals("a") && !listStyle.equals("lower-alpha")) {
                                    if (!listStyle.equals("A") && !listStyle.equals("upper-alpha")) {
                                        if (!listStyle.equals("i") && !listStyle.equals("lower-roman")) {
                                            if (!listStyle.equals("I") && !listStyle.equals("upper-roman")) {
                                                if (listStyle.equalsIgnoreCase("none")) {
                                                    noMarker = true;
                                                }
                                            } else {
                                                RomanNumeral upperRoman = new RomanNumeral(listIndex + 1);
                                                marker = "." + upperRoman.toString();
                                            }
                                        } else {
                                            RomanNumeral lowerRoman = new RomanNumeral(listIndex + 1);
                                            marker = "." + lowerRoman.toString().toLowerCase();
                                        }
                                    } else {
                                        marker = "." + (char) (65 + listIndex);
                                    }
                                } else {
                                    marker = "." + (char) (97 + listIndex);
                                }
                                if (!noMarker) {
                                    // The marker ends 10 pixels left of the parent's padding edge:
                                    // x + width + parent padding-right - marker width - 10.
                                    int markerWidth = this.metrics.stringWidth(marker);
                                    g.drawString(marker, x + this.getWidth() + ((BlockElement) getParent()).getPaddingRight() - markerWidth - 10, yWithContentOffset + baseline);
                                }
                            }
                        } else {
                            // Blocks that are neither LI nor list-item, and every box after the
                            // first, get no bullet.
                            if ((getType() != LI && !listItemDisplay) || i++ != 0) continue;
                            g.setColor(getColorAttribute("color", Color.black, true));

                            int baseline = layoutbox.getBaseline();
                            if (baseline < 0) {
                                int fontSize = getFontSize();
                                int lineHeight = getLineHeight();
                                baseline = ContentElement.computeBaseline(metrics, fontSize, lineHeight);
                            }
                            baseline++;
                            // With no style on the item or its parent, bullet counts OL and UL
                            // ancestors along the LI, OL and UL chain from -1, so 0 at top level
                            // gives a disc, 1 a circle and deeper levels a square. Otherwise disc
                            // gives 0, circle 1, square 2; an unknown style leaves -1 and nothing
                            // is drawn.
                            int bullet = -1;
                            String listStyle = getAttribute("list-style-type", null, false);
                            if (listStyle == null) {
                                DomNode parentNode = getParent();
                                if (parentNode != null) {
                                    listStyle = getParent().getAttribute("list-style-type", null, false);
                                }
                            }
                            if (listItemDisplay && listStyle == null) {
                                listStyle = "disc";
                            }
                            boolean noMarker = false;
                            if (listStyle == null) {
                                DomNode ancestor = getParent();
                                while (ancestor != null) {
                                    ElementType ancestorType = ancestor.getType();
                                    if (ancestorType != LI && ancestorType != OL && ancestorType != UL) {
                                        break;
                                    }
                                    if (ancestorType == UL || ancestorType == OL) {
                                        bullet++;
                                    }
                                    ancestor = ancestor.getParent();
                                }
                            } else if (listStyle.equalsIgnoreCase("disc")) {
                                bullet = 0;
                            } else if (listStyle.equalsIgnoreCase("circle")) {
                                bullet = 1;
                            } else if (listStyle.equalsIgnoreCase("square")) {
                                bullet = 2;
                            } else if (listStyle.equalsIgnoreCase("none")) {
                                noMarker = true;
                            }
                            if (!noMarker) {
                                if (bullet == 0) {
                                    // Right-to-left bullets are 4-pixel shapes ending 10 pixels
                                    // before the right edge, spanning from 7 to 3 pixels above the
                                    // baseline.
                                    g.fillOval(x + this.getWidth() + ((BlockElement) getParent()).getPaddingRight() - 10 - 4, yWithContentOffset + baseline - 3 - 4, 4, 4);
                                } else if (bullet == 1) {
                                    g.drawOval(x + this.getWidth() + ((BlockElement) getParent()).getPaddingRight() - 10 - 4, yWithContentOffset + baseline - 3 - 4, 4, 4);
                                } else if (bullet > 1) {
                                    g.fillRect(x + this.getWidth() + ((BlockElement) getParent()).getPaddingRight() - 10 - 4, yWithContentOffset + baseline - 3 - 4, 4, 4);
                                }
                            }
                        }
                    } else {
                        // Left-to-right ordered items draw the marker so it ends 10 pixels before
                        // the content start, moved by text-indent: at x 100 with a 12-pixel marker
                        // and no indent it starts at 78.
                        if (getParent() != null && getParent().getType() == OL) {
                            if (getType() == LI && i++ == 0) {
                                g.setColor(this.getColorAttribute("color", Color.black, true));

                                int baseline = layoutbox.getBaseline();
                                if (baseline < 0) {
                                    int fontSize = getFontSize();
                                    int lineHeight = getLineHeight();
                                    baseline = ContentElement.computeBaseline(metrics, fontSize, lineHeight);
                                }
                                baseline++;
                                String listStyle = getAttribute("list-style-type", null, false);
                                if (listStyle == null) {
                                    listStyle = getParent().getAttribute("list-style-type", "1", false);
                                }
                                String marker = "" + (listIndex + 1) + ".";
                                boolean noMarker = false;
                                if (!listStyle.equals("a") && !listStyle.equals("lower-alpha")) {
                                    if (!listStyle.equals("A") && !listStyle.equals("upper-alpha")) {
                                        if (!listStyle.equals("i") && !listStyle.equals("lower-roman")) {
                                            if (!listStyle.equals("I") && !listStyle.equals("upper-roman")) {
                                                if (listStyle.equalsIgnoreCase("none")) {
                                                    noMarker = true;
                                                }
                                            } else {
                                                RomanNumeral upperRoman = new RomanNumeral(listIndex + 1);
                                                marker = upperRoman.toString() + ".";
                                            }
                                        } else {
                                            RomanNumeral lowerRoman = new RomanNumeral(listIndex + 1);
                                            marker = lowerRoman.toString().toLowerCase() + ".";
                                        }
                                    } else {
                                        marker = "" + (char) (65 + listIndex) + ".";
                                    }
                                } else {
                                    marker = "" + (char) (97 + listIndex) + ".";
                                }
                                if (!noMarker) {
                                    // drawString takes the baseline, so the marker lines up with
                                    // the first line's text.
                                    g.drawString(marker, x - 10 - metrics.stringWidth(marker) + getIntAttribute("text-indent", 0, false), yWithContentOffset + baseline);
                                }
                            }
                        } else {
                            if ((getType() != LI && !listItemDisplay) || i++ != 0) continue;
                            g.setColor(getColorAttribute("color", Color.black, true));

                            int baseline = layoutbox.getBaseline();
                            if (baseline < 0) {
                                int fontSize = getFontSize();
                                int lineHeight = getLineHeight();
                                baseline = ContentElement.computeBaseline(metrics, fontSize, lineHeight);
                            }
                            baseline++;
                            int bullet = -1;
                            String listStyle = getAttribute("list-style-type", null, false);
                            if (listStyle == null) {
                                DomNode parentNode = getParent();
                                if (parentNode != null) {
                                    listStyle = getParent().getAttribute("list-style-type", null, false);
                                }
                            }
                            if (listItemDisplay && listStyle == null) {
                                listStyle = "disc";
                            }
                            boolean noMarker = false;
                            if (listStyle == null) {
                                DomNode ancestor = getParent();
                                while (ancestor != null) {
                                    ElementType ancestorType = ancestor.getType();
                                    if (ancestorType != LI && ancestorType != OL && ancestorType != UL) {
                                        break;
                                    }
                                    if (ancestorType == UL || ancestorType == OL) {
                                        bullet++;
                                    }
                                    ancestor = ancestor.getParent();
                                }
                            } else if (listStyle.equalsIgnoreCase("disc")) {
                                bullet = 0;
                            } else if (listStyle.equalsIgnoreCase("circle")) {
                                bullet = 1;
                            } else if (listStyle.equalsIgnoreCase("square")) {
                                bullet = 2;
                            } else if (listStyle.equalsIgnoreCase("none")) {
                                noMarker = true;
                            }
                            // Left-to-right bullets span x - 14 to x - 10, moved by text-indent:
                            // at x 100 with no indent a disc covers 86 to 90.
                            if (!noMarker) {
                                int textIndent = getIntAttribute("text-indent", 0, false);
                                if (bullet == 0) {
                                    g.fillOval(x - 10 - 4 + textIndent, yWithContentOffset + baseline - 3 - 4, 4, 4);
                                } else if (bullet == 1) {
                                    g.drawOval(x - 10 - 4 + textIndent, yWithContentOffset + baseline - 3 - 4, 4, 4);
                                } else if (bullet > 1) {
                                    g.fillRect(x - 10 - 4 + textIndent, yWithContentOffset + baseline - 3 - 4, 4, 4);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Rotation is undone before the TOC title, the borders and the kind 1 and 2 boxes, so
        // those are drawn unrotated.
        if (isRotated() && !getParent().isRotated()) {
            // post-paint box for rotation
            if (!getDocument().isPdfGeneration()) {
                if (!PD4Device.isVersionOlder14()) {
                    ((Graphics2D) g).setTransform(savedAt);
                }
            } else {
                ((PD4Device) g).restoreContext();
            }
        }

        String paddedTocTitle = null;
        BlockElement tocTitleBox = null;
        Color tocColor = null;
        int occupiedPaddingLeft;
        // ############# toc #############
        int alingShfit = getFontSize() / 2;
        // A TOC block takes its title from the first TOC_ENTRY child, in that child's color or a
        // fixed default color.
        if (getType() == tocTag) {
            for (int i = 0; i < getChildCount(); i++) {
                DomNode node = getChild(i);
                if (node.getType() == TOC_ENTRY) {
                    paddedTocTitle = ((BlockElement) node).getText();
                    tocTitleBox = (BlockElement) node;
                    tocColor = node.getColorAttribute("color", new Color(0, 70, 213), false);
                    break;
                }
            }
            if (paddedTocTitle != null && tocTitleBox != null) {
                if (tocTitleBox.metrics == null) {
                    tocTitleBox.createFont(null);
                }
                // occupiedPaddingLeft is the title width plus 7 and is passed to paintBorders; it
                // is 0 for any other block.
                occupiedPaddingLeft = (int) (tocTitleBox.metrics.measureWidth(paddedTocTitle)) + 7;
            } else {
                occupiedPaddingLeft = 0;
            }
        } else {
            occupiedPaddingLeft = 0;
        }
        // Without overflow clipping the borders are painted here, under the TOC title and the kind
        // 1 and 2 boxes; with clipping they are painted after those. Rows and cells get no borders
        // from this method.
        if (getType() != rowTag && getType() != cellTag && !overflowClipped) {
            paintBorders(x, yWithContentOffset - topOffset, g, contentWidth, occupiedPaddingLeft, alingShfit);
        }
        // ############# toc #############
        if (paddedTocTitle != null && tocTitleBox != null) {
            // The title is drawn after the borders, so it lies over them.
            g.setColor(tocColor);
            if (getDocument().isPdfGeneration()) {
                ((PD4Device) g).setFont(tocTitleBox.metrics);
            } else {
                g.setFont(tocTitleBox.metrics.getFont());
            }
            // Title position: x + half the font size - padding-left + 4; y is the content top less
            // padding-top and half the top margin, plus about a third of the font size. Font 12,
            // padding 4 and margin 10 give y - 4 - 5 + 4.
            int position = x + alingShfit - getPaddingLeft() + 4;
            int titleY = yWithContentOffset - this.getPaddingTop() - getMarginTop() / 2 + (int) (getFontSize() * .67 / 2.0);
            g.drawString(paddedTocTitle, position, titleY);

        }
        // absolute and fixed boxes are painted over the whole area
        if (layoutBoxes != null) {
            Iterator boxIterator = layoutBoxes.iterator();
            // The caller's rectangle is opened to the whole vertical range so no kind 1 or 2 box
            // is culled, then restored, because the same object belongs to the caller.
            int savedY = rectangle.y;
            int savedHeight = rectangle.height;
            rectangle.y = 0;
            rectangle.height = Integer.MAX_VALUE;
            while (boxIterator.hasNext()) {
                LayoutBox box = (LayoutBox) boxIterator.next();
                if (box.getKind() != 1 && box.getKind() != 2) continue;
                if (g == null) {
                    System.out.println(box.toString());
                } else {
                    // Kind 1 boxes on normal PDF pages (no header or footer pass, no legacy mode)
                    // are painted with the device's absolute address space switched on for that
                    // call only.
                    boolean absAddrSpace = box.getKind() == 1 && getDocument().isPdfGeneration() && !getDocument().isHeaderfooterGeneration() && !getDocument().isLegacyAbsoluteAddressSpace();
                    if (absAddrSpace) {
                        ((PD4Device) g).absoluteAddressSpace(true);
                    }
                    box.paint(x, yWithContentOffset, rectangle, g);
                    if (absAddrSpace) {
                        ((PD4Device) g).absoluteAddressSpace(false);
                    }
                }
            }
            rectangle.y = savedY;
            rectangle.height = savedHeight;
        }

        // Clipped blocks paint their borders after all of their content.
        if (getType() != rowTag && getType() != cellTag && overflowClipped) {
            paintBorders(x, yWithContentOffset - topOffset, g, contentWidth, occupiedPaddingLeft, alingShfit);
        }

        // The clip saved before either clip was set is restored.
        if (clipped || overflowClipped) {
            g.setClip(save);
        }

    }

    /**
     * Joins the trimmed text of direct text children and the recursive text of child blocks, a
     * space after each, then trims: a child holding "  Hello " and a block holding "World" give
     * "Hello World". Other child types add nothing.
     */
    public String getText() {
        String s = "";
        for (int i = 0; i < getChildCount(); i++) {
            DomNode node = getChild(i);
            if (node instanceof ContentElement) {
                s += ((ContentElement) node).getText().trim() + " ";
            }
            if (node instanceof BlockElement) {
                s += ((BlockElement) node).getText() + " ";
            }
        }
        return s.trim();
    }

    /**
     * Lays the children out into layoutBoxes and sets the width, content height and inner height.
     * The context gives the containing width and the parent's current top; mode is passed to every
     * child layout. Any Throwable is caught and printed with the element and the first text nodes
     * seen, leaving the block as far as it got; the empty float manager is still dropped
     * afterwards.
     */
    public void layout(RenderContext context, int mode) {
        String debugstr = "";
        if (isRotated()) {
            int oldWidth = context.getWidth();
            context.setContainingWidth(context.getContainingWidth());
            context.setWidth(oldWidth);
        }
        try {
            // A childless block keeps its list as it was, which is null if it never had children.
            if (getChildCount() > 0) {
                if (layoutBoxes == null) {
                    layoutBoxes = new ArrayList();
                } else {
                    layoutBoxes.clear();
                }
            }
            if ((getType() != rowTag && getType() != cellTag) || !((RootBlock) this).isFixedWidth()) {
                setContentFlag(false);
            }

            // Position and width are reset so each pass measures afresh; the content starts below
            // the top margin, padding and border.
            contentWidth = 0;
            setX(-1);
            setOffsetY(getMarginTop() + getPaddingTop() + getBorderTopWidth());
            setWidth(-1);

            // white-space nowrap or pre stops wrapping, pre-wrap is passed on separately, and
            // word-wrap break-word turns wrapping back on.
            String displayStyle = getWhiteSpace();
            boolean noWrap = "nowrap".equalsIgnoreCase(displayStyle) || "pre".equalsIgnoreCase(displayStyle);
            boolean preWrap = "pre-wrap".equalsIgnoreCase(displayStyle);
            if ("break-word".equalsIgnoreCase(getAttribute("word-wrap", null, true))) {
                noWrap = false;
            }
            // floatsPresent is worked out again on every pass.
            floatsPresent = false;
            // The parent's floats are taken at this block's top (context y), not at its x; getY()
            // is still the previous pass's value here, so it is taken off again.
            int lclear = getLeftFloatOffset(context.getY() - getY());
            // Both offsets are taken before this block's width is known and are used for the first
            // line when the block has no floats of its own.
            int rclear = getRightFloatOffset(context.getY() - getY());
            // Root blocks keep the width the context gives them; all others compute it here.
            if (!(this instanceof RootBlock)) {
                int containingWidth = context.getContainingWidth();
                // The width attribute resolved against the containing width; a negative result
                // means no width is set.
                int width = getIntAttributeClamped("width", containingWidth, -1);
                if (width < 0) {
                    // width not defined: iframe's own width or the containing block
                    if (this instanceof IframeElement) {
                        // Without a width, an iframe takes its page width plus
                        // getHorizontalExtra(), and anything else, or an iframe whose page width
                        // is below 1, takes the whole containing width.
                        width = ((IframeElement) this).pageWidth;
                    }
                    if (width < 1) {
                        width = containingWidth;
                    } else {
                        width += getHorizontalExtra();
                    }
                } else {
                    // defined width
                    String floatValue = getAttribute("float", null, false);
                    // A floated block whose width is a length loses one pixel.
                    if (this.attributes.get("width") instanceof CssUnits.Length
                            && (("right".equalsIgnoreCase(floatValue) || "left".equalsIgnoreCase(floatValue)))) {
                        width--;
                    }
                    floatsPresent = true;
                    // contentWidth is the declared width as is for blocks whose position type is
                    // not 0, otherwise less getHorizontalExtra(): 200 with an extra of 20 gives
                    // 180.
                    if (getPositionType() != 0) {
                        contentWidth = width;
                    } else {
                        contentWidth = width - getHorizontalExtra();
                    }
                    // A block with a declared width starts right of the parent's left float plus a
                    // 3-pixel gap, or at 0 when there is none.
                    context.setX(lclear + (lclear == 0 ? 0 : 3));
                }

                context.setWidth(width);
            }

            // A float style also counts as floats present, so this block's lines ignore the
            // parent's floats.
            String floatStyle = getAttribute("float", null, false);
            if (floatStyle != null && ("left".equalsIgnoreCase(floatStyle) || "right".equalsIgnoreCase(floatStyle))) {
                floatsPresent = true;
            }

            layoutFrom(context);

            // ############# toc #############
            if (getType() == tocTag) {
                String paddedTocTitle = null;
                for (int i = 0; i < getChildCount(); i++) {
                    DomNode node = getChild(i);
                    if (node.getType() == TOC_ENTRY) {
                        paddedTocTitle = ((BlockElement) node).getText();
                        break;
                    }
                }
                if (paddedTocTitle != null) {
                    if (metrics == null) {
                        createFont(null);
                    }
                    // A TOC block is at least as wide as its title plus 7 plus the font size: a
                    // 100-pixel title in a 12-point block needs 119.
                    int tocWidth = (int) (metrics.measureWidth(paddedTocTitle)) + 7 + getFontSize();
                    if (getWidth() < tocWidth) {
                        setWidth(tocWidth);
                    }
                }
            }
            // ############# toc #############

            RenderContext renderContext = new RenderContext(0, 0, 0, 0);
            int height;
            height = 0;
            if (getChildCount() > 0) {
                int top = 0;
                // The parent's float offsets narrow the first line only when this block has
                // neither floats nor a declared width; each non-zero side gets a 3-pixel gap.
                // Width 500 with a 100-pixel left offset gives a line starting at 103 and 397
                // wide.
                int leftspace = floatsPresent ? 0 : lclear;
                int rightspace = floatsPresent ? 0 : rclear;
                // A new manager per pass, so floats from an earlier layout are not kept.
                floatManager = new FloatManager(this, getWidth());
                leftspace += leftspace <= 0 ? 0 : 3;
                rightspace += rightspace <= 0 ? 0 : 3;
                // True whenever either side has an offset, since any non-zero offset plus its gap
                // exceeds 3.
                boolean lineHasFloats = leftspace > 3 || rightspace > 3;
                LayoutLine layoutLine = new LayoutLine(this, null, leftspace, top, Math.max(0, getWidth() - rightspace - leftspace), lineHasFloats);
                layoutLine.setWrappable(true);

                for (int i = 0; i < getChildCount(); i++) {
                    DomNode node = getChild(i);
                    String display = node.getAttribute("display", null, false);
                    String floatValue = node.getAttribute("float", null, false);
                    // display is ignored for floated and position type 1 children, so they never
                    // take the inline-block path.
                    if (floatValue != null || node.getPositionType() == 1) {
                        display = null;
                    }
                    if (node instanceof ContentElement) {
                        int lines = 0;
                        // Each text child moves the progress meter.
                        if (getDocument().getProgressMeter() != null) {
                            getDocument().getProgressMeter().update(40, null);
                        }
                        // When this text does not end at a break point, wrapDepth adds up the
                        // first words of the text nodes after it: a negative width adds its size
                        // and the scan goes on, a non-negative one is added and ends the scan, and
                        // any other node ends it. Widths -8 then 15 give 23.
                        int wrapDepth = 0;
                        if (!((ContentElement) node).endsWithBreakable() && ((ContentElement) node).hasVisibleContent()) {
                            for (int k = i + 1; k < getChildCount(); k++) {
                                DomNode nextNode = getChild(k);
                                if (nextNode instanceof ContentElement) {
                                    int space = ((ContentElement) nextNode).getFirstWordWidth();
                                    if (space >= 0) {
                                        wrapDepth += space;
                                        break;
                                    }
                                    wrapDepth -= space;
                                } else {
                                    break;
                                }
                            }
                        }
                        ((ContentElement) node).setWrapDepth(wrapDepth);
                        // Only about the first 256 characters of text descriptions are kept for
                        // the failure report.
                        if (debugstr.length() < 256) {
                            debugstr = debugstr + ((ContentElement) node).toString() + "\n";
                        }
                        // With floats pending on a still blank line, the line is finished and new
                        // lines are started lower, one line height at a time via findNextY, until
                        // a line has width left or the block has no width; a line height of 0
                        // counts as 1, so the searched span is never empty.
                        if (layoutLine.isWrappable() && (floatManager != null) && (floatManager.hasPending(layoutLine) && layoutLine.isWhitespace())) {
                            int nextTop = finishLine(top, layoutLine);
                            do {
                                layoutLine = startNewLine(nextTop, layoutLine);
                                top = nextTop;
                                int lineHeight = getLineHeight();
                                if (lineHeight == 0) {
                                    lineHeight = 1;
                                }
                                nextTop = floatManager.findNextY(nextTop, nextTop + lineHeight);
                                if (getWidth() <= 0 || layoutLine.getRemainingWidth() != 0) {
                                    layoutLine.setWrappable(true);
                                    break;
                                }
                            } while (true);
                        }
                        // addInlineText returns a negative value once the whole node is placed.
                        // Otherwise the line is full: it is finished, a new line is started, and
                        // the returned count is passed back in to continue the same node.
                        do {
                            if ((lines = layoutLine.addInlineText(lines, (ContentElement) node, noWrap, preWrap)) < 0) {
                                break;
                            }
                            top = finishLine(top, layoutLine);
                            layoutLine = startNewLine(top, layoutLine);
                        } while (true);
                    } else if (node instanceof ImageElement) {
                        // Images aligned or floated left or right become floats; the block widens
                        // when the floats need more width than it has.
                        String align = node.getAttribute("align", "bottom", false);
                        if ("left".equalsIgnoreCase(align) || "left".equalsIgnoreCase(floatValue)) {
                            FloatBox layoutFloat = new FloatBox(layoutLine, true);
                            layoutFloat.add((ImageElement) node);
                            floatManager.addFloat(layoutFloat);

                            // requiredWidth is the float manager's own measure of the width its
                            // floats need.
                            if (floatManager.requiredWidth > getWidth()) {
                                setWidth(floatManager.requiredWidth);
                            }
                        } else if ("right".equalsIgnoreCase(align) || "right".equalsIgnoreCase(floatValue)) {
                            FloatBox layoutFloat = new FloatBox(layoutLine, false);
                            layoutFloat.add((ImageElement) node);
                            floatManager.addFloat(layoutFloat);
                            if (floatManager.requiredWidth > getWidth()) {
                                setWidth(floatManager.requiredWidth);
                            }
                        } else {
                            int hmargin;
                            // An inline image meeting pending floats on a blank line first places
                            // the floats and moves down to where findFloatY finds room for the
                            // image's box width, keeping the old line's wrappable flag.
                            if (floatManager.hasPending(layoutLine) && layoutLine.isWhitespace()) {
                                boolean wrappable = layoutLine.isWrappable();
                                floatManager.layoutFloats(layoutLine);
                                int nextTop = floatManager.findFloatY(top, top + node.getLineHeight(), node.getBoxWidth());
                                top = Math.max(top, nextTop);

                                layoutLine = startNewLine(top, layoutLine);
                                if (wrappable) {
                                    layoutLine.setWrappable(true);
                                }
                            }
                            if (node.getPositionType() == 1) {
                                // Positioned images lay out in an 8000 by 8000 context and are
                                // inserted before the first box whose getOrder() is larger, else
                                // appended, so the list stays sorted by order.
                                int iWidth = 8000;
                                int iHeight = 8000;
                                RenderContext rc = new RenderContext(0, 0, iWidth, iHeight);
                                LayoutAbsolute layoutAbsolute = new LayoutAbsolute(this, layoutLine);
                                layoutAbsolute.layout((ImageElement) node, rc, mode);
                                boolean add = false;
                                int count = -1;
                                for (Iterator iterator = layoutBoxes.iterator(); iterator.hasNext(); ) {
                                    LayoutBox layoutbox = (LayoutBox) iterator.next();
                                    ++count;
                                    if (layoutAbsolute.getOrder() < layoutbox.getOrder()) {
                                        layoutBoxes.add(count, layoutAbsolute);
                                        add = true;

                                        break;
                                    }
                                }
                                if (!add) {
                                    layoutBoxes.add(layoutAbsolute);
                                }
                            } else {
                                // svgContext gets the free width between the floats at the current
                                // top.
                                hmargin = getLeftFloatOffset(top);
                                int rightspacing = getRightFloatOffset(top);
                                ((ImageElement) node).svgContext = getWidth() - hmargin - rightspacing;
                                // If the image does not fit, floats are placed, top moves down by
                                // the line's height (or the image's line height when that is 0)
                                // unless the line is blank, then below floats too narrow for the
                                // image, and the image starts a new line; the second add is not
                                // checked.
                                if (layoutLine.addImage((ImageElement) node, noWrap, 0) == false) {
                                    floatManager.layoutFloats(layoutLine);
                                    int h = layoutLine.getHeight();
                                    if (h == 0) {
                                        h = node.getLineHeight();
                                    }
                                    if (!layoutLine.isWhitespace()) {
                                        top += h;
                                    }
                                    // findFloatY searches the span of the line just closed for a
                                    // place wide enough for the image.
                                    int nextTop = floatManager.findFloatY(top - h, top, node.getBoxWidth());
                                    top = Math.max(top, nextTop);
                                    layoutLine = startNewLine(top, layoutLine);
                                    layoutLine.addImage((ImageElement) node, noWrap, 0);
                                }
                            }
                        }
                    } else if (node instanceof TableElement) {
                        // Tables follow the image pattern, but are laid out first so their box
                        // width is known.
                        int hmargin;
                        if (floatManager.hasPending(layoutLine) && layoutLine.isWhitespace()) {
                            boolean wrappable = layoutLine.isWrappable();
                            floatManager.layoutFloats(layoutLine);
                            int nextTop = floatManager.findFloatY(top, top + node.getLineHeight(), node.getBoxWidth());
                            top = Math.max(top, nextTop);
                            layoutLine = startNewLine(top, layoutLine);
                            if (wrappable) {
                                layoutLine.setWrappable(true);
                            }
                        }
                        hmargin = getLeftFloatOffset(top);
                        int rightspacing = getRightFloatOffset(top);
                        // The table gets the band between the floats at the current top and the
                        // rest of the content height.
                        renderContext.setBounds(hmargin, top, getWidth() - hmargin - rightspacing, getContentHeight() - top);
                        node.layout(renderContext, mode);
                        // A table that does not fit moves below the current line and the floats,
                        // exactly like an image.
                        if (layoutLine.addEmbedded((TableElement) node, noWrap, 0) == false) {
                            floatManager.layoutFloats(layoutLine);
                            int h = layoutLine.getHeight();
                            if (h == 0) {
                                h = node.getLineHeight();
                            }
                            if (!layoutLine.isWhitespace()) {
                                top += h;
                            }
                            int nextTop = floatManager.findFloatY(top - h, top, node.getBoxWidth());
                            top = Math.max(top, nextTop);
                            layoutLine = startNewLine(top, layoutLine);
                            layoutLine.addEmbedded((TableElement) node, noWrap, 0);
                        }
                    } else if ("inline-block".equals(display) && node instanceof BlockElement) {
                        // Inline blocks follow the same pattern as tables.
                        int hmargin;
                        // layout inline block children, add block to the layout line
                        if (floatManager.hasPending(layoutLine) && layoutLine.isWhitespace()) {
                            boolean wrappable = layoutLine.isWrappable();
                            floatManager.layoutFloats(layoutLine);
                            int nextTop = floatManager.findFloatY(top, top + node.getLineHeight(), node.getBoxWidth());
                            top = Math.max(top, nextTop);
                            layoutLine = startNewLine(top, layoutLine);
                            if (wrappable) {
                                layoutLine.setWrappable(true);
                            }
                        }
                        hmargin = getLeftFloatOffset(top);
                        int rightspacing = getRightFloatOffset(top);
                        renderContext.setBounds(hmargin, top, getWidth() - hmargin - rightspacing, getContentHeight() - top);
                        // After layout, applyWidth narrows the inline block to its content width
                        // unless it declares one, before the line measures it.
                        node.layout(renderContext, mode);
                        ((BlockElement) node).applyWidth();
                        if (layoutLine.addBlockElement((BlockElement) node, noWrap, 0) == false) {
                            floatManager.layoutFloats(layoutLine);
                            int h = layoutLine.getHeight();
                            if (h == 0) {
                                h = node.getLineHeight();
                            }
                            if (!layoutLine.isWhitespace()) {
                                top += h;
                            }
                            int nextTop = floatManager.findFloatY(top - h, top, node.getBoxWidth());
                            top = Math.max(top, nextTop);
                            layoutLine = startNewLine(top, layoutLine);
                            layoutLine.addBlockElement((BlockElement) node, noWrap, 0);
                        }
                    } else if (node instanceof LeaderElement) {
                        // Leaders become spacers on the current line.
                        layoutLine.addSpacer((LeaderElement) node, noWrap);
                    } else if (node instanceof SvgElement || node instanceof InputElement || node instanceof CanvasElement) {
                        // SVG, input and canvas children follow the image pattern; positioned SVG
                        // uses the break-element layout, the others the element layout.
                        if (floatManager.hasPending(layoutLine) && layoutLine.isWhitespace()) {
                            boolean wrappable = layoutLine.isWrappable();
                            floatManager.layoutFloats(layoutLine);
                            int nextTop = floatManager.findFloatY(top, top + node.getLineHeight(), node.getBoxWidth());
                            top = Math.max(top, nextTop);
                            layoutLine = startNewLine(top, layoutLine);
                            if (wrappable) {
                                layoutLine.setWrappable(true);
                            }
                        }
                        if (node.getPositionType() == 1) {
                            int iWidth = 8000;
                            int iHeight = 8000;
                            RenderContext rc = new RenderContext(0, 0, iWidth, iHeight);
                            LayoutAbsolute layoutAbsolute = new LayoutAbsolute(this, layoutLine);
                            if (node instanceof SvgElement) {
                                layoutAbsolute.layout((BaseBreakElement) node, rc, mode);
                            } else {
                                layoutAbsolute.layoutElement((Element2) node, rc, mode);
                            }

                            boolean add = false;
                            int count = -1;
                            for (Iterator iterator = layoutBoxes.iterator(); iterator.hasNext(); ) {
                                LayoutBox layoutbox = (LayoutBox) iterator.next();
                                ++count;
                                if (layoutAbsolute.getOrder() < layoutbox.getOrder()) {
                                    layoutBoxes.add(count, layoutAbsolute);
                                    add = true;

                                    break;
                                }
                            }
                            if (!add) {
                                layoutBoxes.add(layoutAbsolute);
                            }
                        } else {
                            // A box that does not fit moves below the line and the floats and
                            // starts a new line.
                            if (layoutLine.addBox(node, noWrap) == false) {
                                floatManager.layoutFloats(layoutLine);
                                int h = layoutLine.getHeight();
                                if (h == 0) {
                                    h = node.getLineHeight();
                                }
                                if (!layoutLine.isWhitespace()) {
                                    top += h;
                                }
                                int nextTop = floatManager.findFloatY(top - h, top, node.getBoxWidth());
                                top = Math.max(top, nextTop);
                                layoutLine = startNewLine(top, layoutLine);
                                layoutLine.addBox(node, noWrap);
                            }
                        }
                    } else if ((node instanceof PageBreakElement) || (node instanceof LineBreakElement) && ("always".equalsIgnoreCase(node.getAttribute("page-break-before", "inherit", false)) || "always".equalsIgnoreCase(node.getAttribute("page-break-after", "inherit", false)))) {
                        // Page breaks: a PageBreakElement, or a br with page-break-before or
                        // page-break-after always. A br is replaced by a new PageBreakElement with
                        // its attributes and parent, which is not added to the children.
                        if (node instanceof LineBreakElement) {
                            BlockElement maltter = (BlockElement) node.getParent();
                            PageBreakElement pageBreak = new PageBreakElement(null, node.getAttributes(), getDocument());
                            pageBreak.setParent(maltter);
                            node = pageBreak;
                        }
                        floatManager.layoutFloats(layoutLine);
                        // The break goes below every float, and below the current line unless that
                        // line is blank.
                        int breakTop = Math.max(floatManager.getMaxEdge(top), top + (layoutLine.isWhitespace() ? 0 : layoutLine.getHeight()));
                        LayoutLine breakLine = startNewLine(breakTop, layoutLine);
                        breakLine.addBox(node, noWrap);
                        if (getDocument().isPdfGeneration()) {
                            // page position of the break: own top spacing plus offsets of all containers
                            int footnoteTop = getBorderTopWidth() + getMarginTop() + getPaddingTop();
                            // Each ancestor adds its y and top border, margin and padding: own
                            // spacing 10 and a parent at y 50 with 5 of spacing under a root at 0
                            // give breakTop + 65, recorded as breakTop + 66.
                            Element2 footnoteContainer = this;
                            while ((footnoteContainer = (Element2) footnoteContainer.getParent()) != null) {
                                footnoteTop += footnoteContainer.getY() + footnoteContainer.getBorderTopWidth() + footnoteContainer.getMarginTop() + footnoteContainer.getPaddingTop();
                            }
                            getDocument().pageBreaks.add(new Integer(breakTop + footnoteTop + 1));
                        }
                        // The break line is finished and a fresh wrappable line follows it.
                        top = finishLine(breakTop, breakLine);
                        layoutLine = startNewLine(top, breakLine);
                        layoutLine.setWrappable(true);
                    } else if (node instanceof LineBreakElement) {
                        // A br on a line with content ends that line, marks it not to be
                        // justified, applies the br's clear attribute and starts a line kept with
                        // the previous one.
                        if (!layoutLine.isWhitespace()) {
                            int newTop = finishLine(top, layoutLine);
                            layoutLine.setNoJustify(true);
                            top = getClearY(newTop, node);
                            layoutLine = startNewLine(top, layoutLine);
                            layoutLine.setKeepWithPrevious(true);
                        } else {
                            // On a blank line a br only adds space when the line is wrappable or
                            // fixed: it moves down one line height plus 3 via findNextY, then
                            // applies clear.
                            boolean wr = layoutLine.isWrappable();
                            if (wr || layoutLine.isFixed()) {
                                floatManager.layoutFloats(layoutLine);
                                int nextTop = floatManager.findNextY(top, top + node.getLineHeight() + 3);
                                top = getClearY(nextTop, node);
                                layoutLine = startNewLine(top, layoutLine);
                                layoutLine.setKeepWithPrevious(true);
                                if (wr) {
                                    layoutLine.setWrappable(true);
                                }
                            }
                        }
                    } else if (node instanceof FloatBlock) {
                        // A FloatBlock finishes the line and starts below both float sides; the
                        // finished line is kept only if it has content.
                        int newTop = finishLine(top, layoutLine);
                        floatManager.layoutFloats(layoutLine);
                        newTop = Math.max(floatManager.getLeftFloatBottom(newTop), floatManager.getRightFloatBottom(newTop));
                        if (!layoutLine.isWhitespace()) {
                            layoutBoxes.add(layoutLine);
                        }
                        top = getClearY(newTop, node);
                        int hmargin = getLeftSpacingAt(top);
                        int rightspacing = getRightSpacingAt(top);
                        LayoutBlock layoutBlock = new LayoutBlock(this, layoutLine);
                        renderContext.setBounds(hmargin, top, getWidth() - hmargin - rightspacing, getContentHeight() - top);
                        node.layout(renderContext, mode);
                        // A block wider than the band moves below all floats and is laid out again
                        // at full width through the LayoutBlock; otherwise it is added as laid
                        // out.
                        if (node.getBoxWidth() > getWidth() - hmargin - rightspacing) {
                            top = floatManager.getMaxEdge(top);
                            hmargin = getLeftSpacingAt(top);
                            rightspacing = getRightSpacingAt(top);
                            boolean threeverticalPadding = hmargin > 3 || rightspacing > 3;
                            renderContext.setBounds(0, top, getWidth(), getContentHeight() - top);
                            layoutBlock.layout((Element2) node, renderContext, mode);
                        } else {
                            layoutBlock.add((Element2) node);
                        }
                        layoutBoxes.add(layoutBlock);
                        // Spare band width is shared out by the node's text-align, which defaults
                        // to center here: 400 free for a 300-wide block gives an offset of 50.
                        int remainingFreeWidth = getWidth() - hmargin - rightspacing;
                        if (remainingFreeWidth > layoutBlock.getWidth()) {
                            int remainingWidth = remainingFreeWidth - layoutBlock.getWidth();
                            String alignstr = "left";
                            String aligndefstr = "center";
                            if ("right".equalsIgnoreCase(node.getAttribute("text-align", aligndefstr))) {
                                layoutBlock.setOffsetX(remainingWidth);
                            }
                            if ("center".equalsIgnoreCase(node.getAttribute("text-align", aligndefstr))) {
                                layoutBlock.setOffsetX(remainingWidth / 2);
                            }
                        }
                        // Flow resumes below the float block on a new wrappable line fitted to the
                        // floats at that height and linked to the LayoutBlock.
                        top = top + layoutBlock.getHeight();
                        hmargin = getLeftSpacingAt(top);
                        rightspacing = getRightSpacingAt(top);
                        boolean lineHasFloats2 = hmargin > 3 || rightspacing > 3;
                        layoutLine = new LayoutLine(this, layoutBlock, hmargin, top, Math.max(0, getWidth() - rightspacing - hmargin), lineHasFloats2);
                        layoutLine.setWrappable(true);
                    } else if (node instanceof Footnote) {
                        // Footnotes lay out in their own context, starting below the current line,
                        // as wide as the page's user space less the body margins and 8000 high.
                        RenderContext zoneContext = new RenderContext(0, top + layoutLine.getLineHeight(), getDocument().getInitialUserSpaceWidth() - getDocument().getHorizontalBodyMargins(), 8000);
                        org.wellarel.html.doc.view.Footnote footnote = new org.wellarel.html.doc.view.Footnote(layoutLine);
                        footnote.layout((Footnote) node, zoneContext, mode);
                        layoutBoxes.add(footnote);
                    } else if (node instanceof Element2 && node.getType() != TOC_ENTRY) {
                        // Floated children: a matching clear first finishes the line and moves top
                        // below that side's floats. The float is then laid out in the band,
                        // narrowed with applyWidth if it is a block, registered, and the loop goes
                        // on to the next child without a new line.
                        if (floatValue != null) {
                            String clear = node.getAttribute("clear", null, false);
                            if ("left".equalsIgnoreCase(floatValue)) {
                                boolean clearLeft = "left".equalsIgnoreCase(clear);
                                if (!clearLeft && "both".equalsIgnoreCase(clear)) {
                                    clearLeft = true;
                                }
                                if (clearLeft) {
                                    int newTop = finishLine(top, layoutLine);
                                    top = floatManager.getLeftEdge(newTop);
                                }
                            } else if ("right".equalsIgnoreCase(floatValue)) {
                                boolean clearRight = "right".equalsIgnoreCase(clear);
                                if (!clearRight && "both".equalsIgnoreCase(clear)) {
                                    clearRight = true;
                                }
                                if (clearRight) {
                                    int newTop = finishLine(top, layoutLine);
                                    top = floatManager.getRightEdge(newTop);
                                }
                            }
                            int hmargin = getLeftFloatOffset(top);
                            int rightspacing = getRightFloatOffset(top);
                            // The band between the floats at the current top is the float's
                            // available area.
                            renderContext.setBounds(hmargin, top, getWidth() - hmargin - rightspacing, getContentHeight() - top);
                            if ("left".equalsIgnoreCase(floatValue)) {
                                FloatBox layoutFloat = new FloatBox(layoutLine, true);
                                layoutFloat.layout((Element2) node, renderContext, mode);
                                if (node instanceof BlockElement) {
                                    ((BlockElement) node).applyWidth();
                                }
                                floatManager.addFloat(layoutFloat);
                                if (floatManager.requiredWidth > getWidth()) {
                                    setWidth(floatManager.requiredWidth);
                                }
                                continue;
                            }
                            if ("right".equalsIgnoreCase(floatValue)) {
                                FloatBox layoutFloat = new FloatBox(layoutLine, false);
                                layoutFloat.layout((Element2) node, renderContext, mode);
                                if (node instanceof BlockElement) {
                                    ((BlockElement) node).applyWidth();
                                }
                                floatManager.addFloat(layoutFloat);
                                if (floatManager.requiredWidth > getWidth()) {
                                    setWidth(floatManager.requiredWidth);
                                }
                                continue;
                            }
                        }
                        // A block after a blank line only places floats and applies clear, and the
                        // blank line is not added. Lists inside an LI, and any block after
                        // content, finish and keep the current line; a ClearElement then goes
                        // below all floats.
                        if (layoutLine.isWhitespace() && (getType() != LI || node.getType() != UL && node.getType() != OL && node.getType() != DL && node.getType() != MENU && node.getType() != DIR)) {
                            if (floatManager != null) {
                                floatManager.layoutFloats(layoutLine);
                                top = getClearY(top, node);
                            }
                        } else {
                            int newTop = finishLine(top, layoutLine);
                            if (node instanceof ClearElement) {
                                top = floatManager.getMaxEdge(newTop);
                            } else {
                                top = getClearY(newTop, node);
                            }
                            layoutBoxes.add(layoutLine);
                        }
                        int hmargin = getLeftSpacingAt(top);
                        int rightspacing = getRightSpacingAt(top);
                        boolean threeverticalPadding = hmargin > 3 || rightspacing > 3;
                        // A LineWidthElement is told the free width between the floats.
                        if (node instanceof LineWidthElement) {
                            ((LineWidthElement) node).setLineWidth(getWidth() - hmargin - rightspacing);
                        }
                        LayoutBlock layoutBlock = new LayoutBlock(this, layoutLine);
                        // CLEAR nodes are laid out in the band beside the floats, narrowed by
                        // getClearWidth; other blocks get the full width from x 0.
                        if (node.getType() == CLEAR) {
                            renderContext.setBounds(hmargin, top, getWidth() - ((ClearElement) node).getClearWidth() - hmargin - rightspacing, getContentHeight() - top);
                        } else {
                            renderContext.setBounds(0, top, getWidth(), getContentHeight() - top);
                        }
                        // Positioned children use their declared width and height resolved against
                        // this block and are inserted by order like positioned images;
                        // clearPosition is then called and no new line is started.
                        if (node.getPositionType() == 1) {
                            int iWidth = node.getIntAttributeClamped("width", getWidth(), 8000);
                            int iHeight = node.getIntAttributeClamped("height", getContentHeight(), 8000);
                            RenderContext rc = new RenderContext(0, 0, iWidth, iHeight);
                            LayoutAbsolute layoutAbsolute = new LayoutAbsolute(this, layoutLine);
                            layoutAbsolute.layoutElement((Element2) node, rc, mode);

                            boolean add = false;
                            int count = -1;
                            for (Iterator iterator = layoutBoxes.iterator(); iterator.hasNext(); ) {
                                LayoutBox layoutbox = (LayoutBox) iterator.next();
                                ++count;
                                if (layoutAbsolute.getOrder() < layoutbox.getOrder()) {
                                    layoutBoxes.add(count, layoutAbsolute);
                                    add = true;

                                    break;
                                }
                            }
                            if (!add) {
                                layoutBoxes.add(layoutAbsolute);
                            }

                            ((Element2) node).clearPosition();
                            continue;
                        }
                        // CLEAR nodes and floated blocks beside floats are laid out in the band
                        // and moved below all floats for a full-width layout when both float
                        // edges, each plus 3 if non-zero, and the box width exceed the block
                        // width: width 500, a left edge of 150 and a 360-wide box give 513, so it
                        // moves down.
                        if ((node.getType() == CLEAR || ((Element2) node).isFloatedBlock()) && threeverticalPadding) {
                            node.layout(renderContext, mode);

                            int leftBottom = floatManager.getLeftFloatEdge(top);
                            int rightBottom = floatManager.getRightFloatEdge(top);

                            // do not place to the right side, if width does not fit, and content is too big
                            if (leftBottom + (leftBottom > 0 ? 3 : 0) + (rightBottom + (rightBottom > 0 ? 3 : 0)) + node.getBoxWidth() > getWidth()) {
                                int newTop = finishLine(top, layoutLine);
                                top = floatManager.getMaxEdge(newTop);

                                hmargin = getLeftSpacingAt(top);
                                rightspacing = getRightSpacingAt(top);
                                threeverticalPadding = hmargin > 3 || rightspacing > 3;
                                renderContext.setBounds(0, top, getWidth(), getContentHeight() - top);
                                layoutBlock.layout((Element2) node, renderContext, mode);
                            } else {
                                layoutBlock.add((Element2) node);
                            }
                        } else {
                            layoutBlock.layout((Element2) node, renderContext, mode);
                        }
                        boolean topOffsetStored = false;
                        // Position type 2 blocks are inserted before the first box with a larger
                        // order and clearPosition is called; if no box is larger they are appended
                        // like any block.
                        if (node.getPositionType() == 2) {
                            int count = -1;
                            int yPos = layoutBlock.getOrder();
                            for (Iterator iterator = layoutBoxes.iterator(); iterator.hasNext(); ) {
                                LayoutBox layoutbox = (LayoutBox) iterator.next();
                                ++count;
                                if (yPos < layoutbox.getOrder()) {
                                    layoutBoxes.add(count, layoutBlock);
                                    topOffsetStored = true;
                                    break;
                                }
                            }
                            ((Element2) node).clearPosition();
                        }
                        if (!topOffsetStored) {
                            layoutBoxes.add(layoutBlock);
                        }
                        // Free width for alignment: block width less right spacing, and less left
                        // spacing too for CLEAR nodes. A CLEAR node with align center is centered;
                        // other blocks follow this block's text-align, defaulting to left, or
                        // right when the block is right-to-left.
                        int textIndentStart = getWidth() - rightspacing - (node.getType() == CLEAR ? hmargin : 0);

                        if (textIndentStart > layoutBlock.getWidth()) {
                            int textIndentAddwidth = textIndentStart - layoutBlock.getWidth();
                            String alignstr = "left";
                            if (isRtl()) {
                                alignstr = "right";
                            }
                            if (node.getType() == CLEAR && "center".equalsIgnoreCase(node.getAttribute("align", alignstr, false))) {
                                layoutBlock.setOffsetX(textIndentAddwidth / 2);
                            } else {
                                if ("right".equalsIgnoreCase(getAttribute("text-align", alignstr))) {
                                    layoutBlock.setOffsetX(textIndentAddwidth);
                                }
                                if ("center".equalsIgnoreCase(getAttribute("text-align", alignstr))) {
                                    layoutBlock.setOffsetX(textIndentAddwidth / 2);
                                }
                            }
                        }

                        // Same restart as after a FloatBlock: a new wrappable line below the
                        // block.
                        top = top + layoutBlock.getHeight();
                        hmargin = getLeftSpacingAt(top);
                        rightspacing = getRightSpacingAt(top);
                        boolean lineHasFloats3 = hmargin > 3 || rightspacing > 3;
                        layoutLine = new LayoutLine(this, layoutBlock, hmargin, top, Math.max(0, getWidth() - rightspacing - hmargin), lineHasFloats3);
                        layoutLine.setWrappable(true);
                    }
                }

                // A blank last line is dropped, except in an LI, which always keeps it; a kept
                // line is added and then finished.
                if (layoutLine.isWhitespace() && getType() != LI) {
                    if (floatManager != null) {
                        floatManager.layoutFloats(layoutLine);
                    }
                } else {
                    layoutBoxes.add(layoutLine);
                    finishLine(top, layoutLine);
                }

                // removing the last item of the last non-empty line
                Object abox[] = layoutBoxes.toArray();
                // From the end, the last line with content loses its last item; the scan stops at
                // the first box that is not a line.
                for (int k = abox.length - 1; k >= 0; k--) {
                    if (!(abox[k] instanceof LayoutLine)) {
                        break;
                    }
                    LayoutLine lastLine = (LayoutLine) abox[k];
                    if (!lastLine.isWhitespace()) {
                        lastLine.removeLastItem();
                        break;
                    }
                }

                height = 0;
                LayoutLine wrappableLine = null;

                // Measures the result: positioned boxes and footnotes are skipped; lines count
                // their used width, other boxes their width, capped at 31767; the height is the
                // lowest box bottom.
                for (Iterator boxIterator = layoutBoxes.iterator(); boxIterator.hasNext(); ) {
                    LayoutBox layoutbox = (LayoutBox) boxIterator.next();
                    if (layoutbox instanceof LayoutAbsolute) {
                        continue;
                    }
                    if (layoutbox instanceof org.wellarel.html.doc.view.Footnote) {
                        continue;
                    }
                    int boxWidth = layoutbox instanceof LayoutLine ? ((LayoutLine) layoutbox).getUsedWidth() : layoutbox.getWidth();
                    if (boxWidth > 31767) {
                        boxWidth = 31767;
                    }
                    contentWidth = Math.max(contentWidth, Math.abs(boxWidth));
                    height = Math.max(height, layoutbox.getTopY(0) + layoutbox.getHeight());
                    // A line directly followed by a non-line box (block, float) is marked
                    // no-justify (a closed line), and so is the very last line.
                    if (layoutbox instanceof LayoutLine) {
                        wrappableLine = (LayoutLine) layoutbox;
                    } else if (wrappableLine != null) {
                        wrappableLine.setNoJustify(true);
                        wrappableLine = null;
                    }
                }

                if (wrappableLine != null) {
                    wrappableLine.setNoJustify(true);
                }

                // Floats reaching below the last box extend the height, and their width can widen
                // the content.
                height = floatManager.getMaxEdge(height);
                contentWidth = Math.max(contentWidth, floatManager.getFloatsWidth());
                // A position type 1 block without floats or declared width, or any block wider
                // than 31767, shrinks to its content; a child of ROOT takes exactly its content
                // width; others only grow.
                if (contentWidth > 0) {
                    if ((!floatsPresent && getPositionType() == 1) || getWidth() > 31767) {
                        setWidth(contentWidth);
                    } else if (getParent() != null && getParent().getType() == ROOT) {
                        setWidth(contentWidth);
                    } else {
                        setWidth(Math.max(getWidth(), contentWidth));
                    }
                } else if (!isEmpty()) {
                    // non-empty contents get a minimal width of 1
                    setWidth(1);
                }

            } else if ((getType() == HR_PLACEHOLDER) || (contentWidth > 0 && (getWidth() < contentWidth))) {
                // Without children, HR placeholders and blocks whose declared contentWidth exceeds
                // their width take contentWidth.
                setWidth(contentWidth);
            }

            // Rotated blocks swap axes: the laid-out height goes to innerHeight, the height
            // becomes the content width, and the width becomes the larger of the old height and
            // the context width less extra, if below 31767. Height 50 and width 300 in a 400
            // context with 20 extra give width 380 and height 300.
            if (isRotated()) {
                setInnerHeight(height);
                int replace = height;
                int w = context.getWidth() - getHorizontalExtra();
                if (w < 31767) {
                    replace = Math.max(replace, w);
                }
                height = contentWidth;
                contentWidth = replace;
                setWidth(replace);
            }
            // Blocks with content are at least one pixel high.
            if (height < 1 && !isEmpty()) {
                height = 1;
            }
            // min-height only applies to MIN_HEIGHT_BLOCK elements.
            int minHeight = getIntAttribute("min-height", -1, false);
            if (minHeight > 0 && getType() == MIN_HEIGHT_BLOCK) {
                if (height < minHeight) {
                    height = minHeight;
                }
            }
            // overflow hidden caps the height at the declared height less vertical spacing, except
            // for ROOT, and imposes any declared width.
            if ("hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false))) {
                // if block has defined height
                if (getType() != ROOT) {
                    int declaredHeight = getDeclaredHeight();
                    if (declaredHeight >= 0 && ((declaredHeight - getVerticalSpacing()) < height)) {
                        height = declaredHeight - getVerticalSpacing();
                    }
                }
                // if block has defined width
                int declaredWidth = getIntAttribute("width", -1, false);
                if (declaredWidth >= 0) {
                    // The declared width replaces the computed one even when the content is wider.
                    setWidth(declaredWidth);
                }
            }

            if (!isRotated()) {
                setInnerHeight(height);
            }
            // A RootBlock is at least as high as its height attribute less vertical spacing.
            if (this instanceof RootBlock) {
                setContentHeight(Math.max(height, getIntAttribute("height", height) - getVerticalSpacing()));
            } else {
                setContentHeight(height);
            }

            // support page break before and page break after
            if (getDocument().isPdfGeneration()) {
                // page-break-before breaks at this block's top plus its top border,
                // page-break-after at its top plus the height, which wins when both are set; each
                // ancestor's y is added and the value is recorded plus 1.
                int top = -1;
                if ("always".equalsIgnoreCase(getAttribute("page-break-before", "inherit", false))) {
                    top = this.getY() + this.getBorderTopWidth();
                }
                if ("always".equalsIgnoreCase(getAttribute("page-break-after", "inherit", false))) {
                    top = this.getY() + height;
                }
                if (top >= 0) {
                    Element2 td = (Element2) getParent();
                    for (; ; ) {
                        top += td.getY();
                        td = (Element2) td.getParent();
                        if (td == null) {
                            break;
                        }
                    }
                    this.getDocument().pageBreaks.add(new Integer(top + 1));
                }
            }

        } catch (Throwable e) {
            // The report prints the element and the collected text descriptions, then the stack
            // trace.
            System.err.println(new StringBuffer().append("").append(this.toString()).append("\n").append(debugstr).toString());
            e.printStackTrace(System.err);
        }
        // Runs after a failure too, so an empty manager never outlives layout.
        if (floatManager != null && floatManager.isEmpty()) {
            floatManager = null;
        }

    }

    /**
     * Declared height in pixels or -1: the integer attribute; else a Double value, truncated
     * (120.7 gives 120); else a length resolved against the parent block's declared height,
     * recursing up the blocks; -1 when nothing resolves.
     */
    protected int getDeclaredHeight() {
        int iettf = getIntAttribute("height", -1, false);
        if (iettf >= 0) {
            return iettf;
        } else {
            Object oandesc = attributes.get("height");
            // null, if not defined
            if (oandesc == null) {
                return -1;
            } else
                // scalar value, stored as double, casted into integer
                if (oandesc instanceof Double) {
                return (int) ((Double)oandesc).doubleValue();
            } else
                // relative value, resolved against the parent's height
                if (oandesc instanceof CssUnits.Length && getParent() instanceof BlockElement) {
                iettf = getIntAttributeClamped("height", ((BlockElement) getParent()).getDeclaredHeight(), -1);
                if (iettf >= 0) {
                    return iettf;
                }
            }
        }

        return -1;
    }

    /**
     * Moves y below the floats named by the node's clear attribute: left, right, or both and all
     * for both sides; other values or no attribute leave y. floatManager must exist whenever clear
     * is set.
     */
    protected int getClearY(int y, DomNode node) {
        String s = node.getAttribute("clear", null, false);
        if (s != null) {
            if ("left".equalsIgnoreCase(s)) {
                y = floatManager.getLeftEdge(y);
            } else if ("right".equalsIgnoreCase(s)) {
                y = floatManager.getRightEdge(y);
            } else if ("both".equalsIgnoreCase(s) || "all".equalsIgnoreCase(s)) {
                y = floatManager.getMaxEdge(y);
            }
        }
        return y;
    }

    /**
     * Adds the given line to layoutBoxes and returns a new line at newTop, linked to it and
     * indented past the floats there with a 3-pixel gap on each side that has one.
     */
    protected LayoutLine startNewLine(int newTop, LayoutLine lineBox) {
        layoutBoxes.add(lineBox);
        int hmargin = getLeftSpacingAt(newTop);
        int rightspacing = getRightSpacingAt(newTop);
        boolean threeverticalPadding = hmargin > 3 || rightspacing > 3;
        return new LayoutLine(this, lineBox, hmargin, newTop, Math.max(0, getWidth() - rightspacing - hmargin), threeverticalPadding);
    }

    /**
     * Completes the line, places floats that were waiting on it, and returns the next top: its
     * bottom, so top 40 with height 16 gives 56.
     */
    protected int finishLine(int newTop, LayoutLine lineBox) {
        lineBox.complete();
        if (floatManager != null) {
            floatManager.layoutFloats(lineBox);
        }
        int bottom = newTop + lineBox.getHeight();
        if (lineBox.isWhitespace()) {
            // A blank line adds no fixed height; the next top comes from findNextY over the line's
            // span.
            return floatManager.findNextY(newTop, bottom);
        } else {
            return bottom;
        }
    }

    /**
     * Without a width attribute the block narrows to contentWidth; either way every line is set to
     * contentWidth.
     */
    protected void applyWidth() {
        int width = getIntAttributeClamped("width", 1000, -1);
        if (width < 0) {
            setWidth(contentWidth);
        }
        if (layoutBoxes != null) {
            Iterator iterator = layoutBoxes.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                LayoutBox layoutbox = (LayoutBox) iterator.next();
                if (layoutbox instanceof LayoutLine) {
                    ((LayoutLine) layoutbox).setLineWidth(contentWidth);
                }
            } while (true);
        }

    }

    /**
     * Overlay pass of table cells: paints again the absolutely positioned boxes whose top lies in
     * the maxPixels below fromPixel, so that the following cells do not cover them.
     */
    public void paintContent(int x, int y, Graphics g, int width, int fromPixel, int maxPixels) {
        // Nothing to paint before layout.
        if (layoutBoxes == null) {
            return;
        }
        // The clip is the window in page coordinates, while box tops are measured from the block's
        // content top.
        Rectangle clip = new Rectangle(x, y + fromPixel, width, maxPixels);
        for (Iterator it = layoutBoxes.iterator(); it.hasNext(); ) {
            LayoutBox box = (LayoutBox) it.next();
            int top = box.getTopY(0);
            // Only kind 1 boxes whose top falls in [fromPixel, fromPixel + maxPixels) are painted.
            if (box.getKind() == 1 && top >= fromPixel && top < fromPixel + maxPixels) {
                box.paint(x, y, clip, g);
            }
        }
    }

    public void setContentFlag(boolean contentFlag) {
        this.contentFlag = contentFlag;
    }

    public void setInnerHeight(int i) {
        innerHeight = i;
    }

    /**
     * Empty before any layout, and after one that produced no boxes and no floats.
     */
    public boolean isEmpty() {
        if (layoutBoxes == null) {
            return true;
        }
        return layoutBoxes.isEmpty() && (floatManager == null || floatManager.isEmpty());
    }

    public int getTotalWidth() {
        return contentWidth + getHorizontalExtra();
    }

    /**
     * How far the parent's left floats reach into this block at y, measured from this block's top.
     * The parent answers without the 3-pixel gap, and when it has no float there and no floats of
     * its own it asks its own parent, so offsets pass down the block chain.
     */
    public int getLeftFloatOffset(int y) {
        int offset = 0;

        // Rows never inherit float offsets.
        if (this instanceof Row) {
            return offset;
        }

        DomNode parentNode = getParent();
        // A block whose parent is a table cell, or not a block, gets 0.
        if (parentNode instanceof BlockElement && !(parentNode instanceof TableCellElement)) {
            offset = ((BlockElement) parentNode).getLeftSpacing(getY() + y, false);
        }

        return offset;
    }

    public int getRightFloatOffset(int y) {
        int offset = 0;

        if (this instanceof Row) {
            return offset;
        }

        DomNode parentNode = getParent();
        if (parentNode instanceof BlockElement && !(parentNode instanceof TableCellElement)) {
            offset = ((BlockElement) parentNode).getRightSpacing(getY() + y, false);
        }

        return offset;
    }

    /**
     * Own left float edge at y plus, unless this block has floats of its own, the parent's offset
     * taken at the float's y when there is a float and at y otherwise.
     */
    public int getLeftClearance(int y) {
        int leftMargin = (floatManager == null ? 0 : floatManager.getLeftFloatEdge(y));
        if (!floatsPresent) {
            // floatManager is only read when leftMargin is positive, which needs a manager, so a
            // null manager is covered.
            leftMargin += getLeftFloatOffset(leftMargin > 0 ? floatManager.getLeftFloatY(y) : y);
        }
        return leftMargin;
    }

    public int getRightClearance(int y) {
        int rightMargin = (floatManager == null ? 0 : floatManager.getRightFloatEdge(y));
        if (!floatsPresent) {
            rightMargin += getRightFloatOffset(rightMargin > 0 ? floatManager.getRightFloatY(y) : y);
        }
        return rightMargin;
    }

    public int getLeftSpacingAt(int y) {
        return getLeftSpacing(y, true);
    }

    /**
     * Own float edge at y, or the parent's offset when that is 0 and floatsPresent is false; min
     * adds a 3-pixel gap to a non-zero result, so an edge at 120 gives 123.
     */
    public int getLeftSpacing(int y, boolean min) {
        int leftMargin = (floatManager == null ? 0 : floatManager.getLeftFloatEdge(y));
        if (leftMargin == 0 && !floatsPresent) {
            leftMargin = getLeftFloatOffset(y);
        }
        if (min && leftMargin > 0) {
            leftMargin += 3;
        }
        return leftMargin;
    }

    public int getRightSpacingAt(int y) {
        return getRightSpacing(y, true);
    }

    /**
     * Mirror of getLeftSpacing for the right side, with the same 3-pixel gap.
     */
    public int getRightSpacing(int y, boolean min) {
        int rightMargin = (floatManager == null ? 0 : floatManager.getRightFloatEdge(y));
        if (rightMargin == 0 && !floatsPresent) {
            rightMargin = getRightFloatOffset(y);
        }
        if (min && rightMargin > 0) {
            rightMargin += 3;
        }
        return rightMargin;
    }

    public int getInnerHeight() {
        return innerHeight;
    }

    public boolean mergeText(String s) {
        // Appends s to the last child when that child is text and returns true; returns false when
        // there are no children or the last one is of another kind.
        if (getChildCount() > 0) {
            DomNode node = getChild(getChildCount() - 1);
            if (node != null && node instanceof ContentElement) {
                ((ContentElement) node).appendText(s);
                return true;
            }
        }
        return false;
    }

    /**
     * Vertical offset of the content, set when a table cell aligns its content.
     */
    public int getTopOffset() {
        return topOffset;
    }

    /**
     * Height above the baseline taken by an inline block aligned to the text top: the ascent of
     * its font.
     */
    public int getTextTopOffset() {
        if (metrics == null) {
            createFont(null);
        }
        return metrics.getAscent();
    }

    public int getBaselineOffset() {
        // Baseline of the first line or block box, skipping other kinds; without one, the baseline
        // computed from this block's font, size and line height. The font is re-created on every
        // call.
        createFont(null);
        int fontSize = getFontSize();
        int lineHeight = getLineHeight();
        int baseline = ContentElement.computeBaseline(metrics, fontSize, lineHeight);
        if (layoutBoxes != null && !layoutBoxes.isEmpty()) {
            for (Iterator iterator = layoutBoxes.iterator(); iterator.hasNext(); ) {
                LayoutBox layoutbox = (LayoutBox) iterator.next();
                if (layoutbox instanceof LayoutLine) {
                    return ((LayoutLine) layoutbox).getBaseline();
                }
                if (layoutbox instanceof LayoutBlock) {
                    return ((LayoutBlock) layoutbox).getBaseline();
                }
            }

        }
        return baseline;
    }

    // lowest extent of this block and its child blocks
    public int getMaxExtent(int xOffset) {
        if (isEmpty()) {
            return 0;
        }
        // The argument is the parent's accumulated top; this block's y and relative shift are
        // added, converted with toAbsoluteY for position type 1, and the result is the base passed
        // to the children.
        xOffset = xOffset + getY() + getRelativeY();
        if (getPositionType() == 1) {
            xOffset = toAbsoluteY(xOffset);
        }
        // The bottom is that top plus content height, bottom border and bottom margin.
        int maxExtent = xOffset + getContentHeight() + getBorderBottomWidth() + getMarginBottom();
        if ("hidden".equalsIgnoreCase(getAttribute("overflow", "visible", false))) {
            // children are not taken into account, since block is "hidden"
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                DomNode child = getChild(i);
                if (child instanceof BlockElement) {
                    maxExtent = Math.max(maxExtent, ((BlockElement) child).getMaxExtent(xOffset));
                }
            }
        }
        return maxExtent;
    }

    /**
     * Type, #id when set, and the attribute map; layout's failure report prints this.
     */
    public String toString() {
        return "BlockElement(" + getType() + ") " + (elementId == null ? "" : " #" + elementId + ", ") + attributes;
    }

    /**
     * Roman numeral for a value from 1 to 3999; the constructor throws NumberFormatException for
     * anything else.
     */
    public static class RomanNumeral {
        private final int value;
        private static int[] ROMAN_NUMBERS = new int[]{1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        private static String[] ROMAN_LETTERS = new String[]{"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

        public RomanNumeral(int value) {
            if (value < 1) {
                throw new NumberFormatException("Value of RomanNumeral must be positive.");
            }
            if (value > 3999) {
                throw new NumberFormatException("Value of RomanNumeral must be 3999 or less.");
            }
            this.value = value;
        }

        /**
         * Greedy: repeatedly takes the largest table value that still fits and appends its
         * letters, so 1994 gives M, CM, XC, IV, that is MCMXCIV. The subtractive pairs in the
         * table turn 4 and 9 into IV and IX rather than IIII and VIIII.
         */
        public String toString() {
            String roman = "";
            int N = value;
            for (int i = 0; i < ROMAN_NUMBERS.length; i++) {
                while (N >= ROMAN_NUMBERS[i]) {
                    roman += ROMAN_LETTERS[i];
                    N -= ROMAN_NUMBERS[i];
                }
            }
            return roman;
        }
    }
}
