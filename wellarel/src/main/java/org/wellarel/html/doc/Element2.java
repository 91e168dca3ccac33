/*
 * Holds the laid-out position, size and four-sided padding, border and margin widths of a box in
 * the HTML tree, and owns a lazily created list of child nodes. After parsing, recursive passes
 * walk that list: expandWords and splitContent replace text runs in place by their pieces,
 * applyFont pushes one font face down to each text run, and countBlocks and getLineCount measure
 * the subtree. toAbsoluteX and toAbsoluteY turn left/right/top/bottom attributes into coordinates
 * by walking ancestors, and markAncestorsDirty marks ancestors for new layout. Small queries on
 * the first, last or previous meaningful child steer whitespace and line-break handling.
 */
package org.wellarel.html.doc;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import org.wellarel.font.FontFace;

public abstract class Element2 extends BoxElement {

    /**
     * x is stored as a short, so setBounds and setX keep only values in -32768..32767 and larger
     * ints wrap on the cast; y, width and height are full ints.
     */
    private short x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;

    /**
     * Padding, border and margin widths are shorts as well; every setter casts its int argument,
     * so out-of-range values wrap the same way.
     */
    private short paddingLeft = 0;
    private short paddingRight = 0;
    private short paddingTop = 0;
    private short paddingBottom = 0;

    private short borderLeft = 0;
    private short borderRight = 0;
    private short borderTop = 0;
    private short borderBottom = 0;

    private short marginTop = 0;
    private short marginRight = 0;
    private short marginBottom = 0;
    private short marginLeft = 0;

    /**
     * Null until addChild or childIterator creates it; getChild, getChildCount and the other
     * readers treat null as no children, but getChildrenVector returns the null itself.
     */
    protected Vector children;
    public boolean hidden = false;
    private boolean laidOut = false;

    public Element2(DomNode parent, HashMap attrs, ElementType type, Document doc, StyleBox style) {
        super(parent, attrs, type, doc, style);
    }

    public DomNode getChild(int i) {
        // Indices at or past the end give null rather than throwing.
        if (children == null) {
            return null;
        }
        if (i < children.size()) {
            return (DomNode) children.elementAt(i);
        }
        return null;
    }

    public int getChildCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    public Iterator childIterator() {
        // Creates the empty list on demand so callers get an iterator; after this call
        // getChildrenVector no longer returns null, while hasNoContent stays true.
        if (children == null) {
            children = new Vector();
        }
        return children.iterator();
    }

    public Vector getChildrenVector() {
        return children;
    }

    public boolean isInline() {
        return false;
    }

    /**
     * No child has been added yet.
     */
    public boolean hasNoContent() {
        return children == null || children.isEmpty();
    }

    /**
     * A block with a declared width is laid out beside floats only when it fits there.
     */
    public boolean isFloatedBlock() {
        // A declared width of zero passes here, whereas hasWidth needs a value above zero.
        return getIntAttributeClamped("width", 1000, -1) >= 0;
    }

    /**
     * Called once the layout has placed a positioned element (absolute, or relative moved into
     * z-order): it is laid out, so its layout state is clean again. Its position type stays, since
     * painting resolves left/top and the relative offsets through it.
     */
    public void clearPosition() {
        // State 0 is the value markAncestorsDirty looks for when deciding which ancestors to mark.
        layoutState = 0;
    }

    /**
     * Margins, borders and paddings are read from the style once (resolveBoxModel sets this).
     */
    public boolean isLaidOut() {
        return laidOut;
    }

    public void setLaidOut(boolean laidOut) {
        this.laidOut = laidOut;
    }

    public void addChild(DomNode child) {
        // Appends at the end; nothing checks for duplicates, so adding the same node twice lists
        // it twice.
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
    }

    /**
     *
     * @param child child node
     * @return child is the first (ignoring empty content elements)
     */
    public boolean isFirstChild(DomNode child) {
        // Returns at the first child that is not whitespace-only text, comparing by identity; with
        // no children, or only blank text, the answer is false. Example: children [" ", p, q] make
        // isFirstChild(p) true.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            DomNode c = getChild(i);
            if (c instanceof ContentElement) {
                if (((ContentElement) c).getText().trim().length() == 0) {
                    continue; // ignore empty content
                }
            }
            return child == c;
        }
        return false;
    }

    /**
     *
     * @param child child node
     * @return child is the last (ignoring empty content elements)
     */
    public boolean isLastChild(DomNode child) {
        int count = getChildCount();
        // Same scan from the end: with children [p, q, "\n"], isLastChild(q) is true and
        // isLastChild(p) is false.
        for (int i = count - 1; i >= 0; i--) {
            DomNode c = getChild(i);
            if (c instanceof ContentElement) {
                if (((ContentElement) c).getText().trim().length() == 0) {
                    continue; // ignore empty content
                }
            }
            return child == c;
        }
        return false;
    }

    /**
     * Counts the content elements in this element and its descendants,
     * weighting the contents of table cells by 2.5.
     *
     * @return weighted count
     */
    public int getLineCount() {
        // The weighted sum is truncated to int after each child, and children that are neither
        // Element2 nor text add nothing. Example: a cell whose subtree counts 3 adds 7.5, so 1 +
        // 7.5 gives 8; a second such cell gives 8 + 7.5 = 15.
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            DomNode e = getChild(i);
            if (e instanceof Element2) {
                double d = ((Element2) e).getLineCount();
                if (e instanceof TableCellElement) {
                    d *= 2.5;
                }
                count = (int) (count + d);
            } else if (e instanceof ContentElement) {
                count++;
            }
        }
        return count;
    }

    public int getRightEdge(int ypos) {
        // For any type other than block or inline box, returns ypos plus the left edge of the
        // border box (x less left margin, padding and border) plus the box width; e.g. x 20 with
        // 5, 3 and 2 and box width 100 gives ypos + 110.
        if (getType() != BLOCK_TYPE
                && getType() != INLINE_BOX_TYPE) {
            return ypos + (getX() - getMarginLeft() - getPaddingLeft() - getBorderLeftWidth())
                    + getBoxWidth();
        }

        if (getType() == INLINE_BOX_TYPE) {
            // An inline box discards the incoming ypos and measures its children from its own left
            // margin, padding and border.
            ypos = getMarginLeft() + getPaddingLeft() + getBorderLeftWidth();

        }
        if (children == null) {
            // Without children the own box width is returned, with no ypos added.
            return getBoxWidth();
        }
        // height keeps the running maximum of the children's right edges; page headers are left
        // out, and if no child is Element2 or SVG the result is 0.
        int height = 0;
        Iterator it = children.iterator();
        while (it.hasNext()) {
            DomNode e = (DomNode) it.next();
            if (e instanceof Element2) {
                if (e instanceof PageHeaderElement) {
                    continue;
                }
                int h = ((Element2) e).getRightEdge(ypos);
                height = Math.max(height, h);
            } else if (e.getType() == SVG) {
                // An SVG child contributes the same left-edge-plus-box-width sum as the non-block
                // case, shifted by ypos.
                int h = ((SvgElement) e).getX() - ((SvgElement) e).getMarginLeft() - ((SvgElement) e).getPaddingLeft() - ((SvgElement) e).getBorderLeftWidth() + ((SvgElement) e).getBoxWidth();
                height = Math.max(height, ypos + h);
            }
        }
        return height;
    }

    public DomNode findById(String _id) {
        // Depth-first search in child order, checking this element before its children, so the
        // first match in document order wins. Inline children are compared but not searched
        // further; every other child is cast to Element2 and searched recursively. A null _id
        // never matches, since equals(null) is false.
        if (getElementId() != null && getElementId().equals(_id)) {
            return this;
        }
        if (children != null) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                DomNode e = (BoxElement) it.next();
                if (e.isInline()) {
                    if (e.getElementId() != null && e.getElementId().equals(_id)) {
                        return e;
                    }
                } else {
                    DomNode ret = ((Element2) e).findById(_id);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds out whether this element *ends* with a `ContentElement' (and
     * appends a space to it in that case) or with a `LineBreakElement'.
     */
    public boolean hasTrailingText() {
        // Besides answering, this changes the last text run by calling appendSpace, so a second
        // call on the same element calls it again; a trailing LineBreakElement is reported without
        // any change.
        if (children != null && !children.isEmpty()) {
            ContentElement cnt;
            DomNode o = (DomNode) children.lastElement();
            if (o != null && o instanceof ContentElement) {
                cnt = (ContentElement) o;
                cnt.appendSpace();
                return true;
            }
            if (o != null && o instanceof LineBreakElement) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces every ContentElement child, at any depth, by the nodes splitLines returns. A
     * null result leaves the node unchanged.
     */
    public void expandWords() {
        int T = getChildCount();
        for (int t = 0; t < T; t++) {
            DomNode e = getChild(t);
            if (e instanceof ContentElement) {
                ArrayList a = ((ContentElement) e).splitLines();
                if (a != null) {
                    children.remove(t);
                    children.addAll(t, a);
                    // t and T are moved by the size of the replacement so the loop resumes after
                    // the inserted pieces and still reaches every original child. Example: with 3
                    // children and the first split into 4, t becomes 3 (then 4 after t++) and T
                    // becomes 6, so the old children now at 4 and 5 come next. An empty result
                    // lowers both by one, so the child that moved into slot t is not skipped.
                    int s = a.size();
                    t += s - 1;
                    T += s - 1;
                }
            } else if (e instanceof Element2) {
                ((Element2) e).expandWords();
            }
        }
    }

    /**
     * Post-parse pass over the tree: text runs are split at literal line-break tags, then into
     * small-caps pieces.
     */
    public void postParse(int cycle) {
        // Order matters: splitContent works on the runs expandWords has already left in the tree,
        // so each of those pieces gets its own small-caps split.
        expandWords();
        splitContent(false);
    }

    /**
     * Splits the text runs of the tree into runs of one Unicode block each, so every run can get a
     * font that has its glyphs.
     */
    public void splitContentByScriptGroups() {
        splitContent(true);
    }

    /**
     * Replaces every ContentElement at any depth by the pieces of splitByUnicodeBlock (scripts) or
     * splitSmallCaps; a null result leaves the node unchanged.
     */
    private void splitContent(boolean scripts) {
        // getChildCount is read on every pass, so the bound follows insertions; t is moved past
        // the inserted pieces so they are not split again in the same pass, and an empty result
        // lowers t by one so the shifted child is still visited.
        for (int t = 0; t < getChildCount(); t++) {
            DomNode e = getChild(t);
            if (e instanceof ContentElement) {
                ArrayList a = scripts ? ((ContentElement) e).splitByUnicodeBlock()
                        : ((ContentElement) e).splitSmallCaps();
                if (a != null) {
                    children.remove(t);
                    children.addAll(t, a);
                    t += a.size() - 1;
                }
            } else if (e instanceof Element2) {
                ((Element2) e).splitContent(scripts);
            }
        }
    }

    /**
     * Number of blocks in this subtree, this one included (progress meter).
     */
    public int countBlocks() {
        // Only BlockElement instances count, but every Element2 child is descended into, so blocks
        // nested inside non-block elements are counted too.
        int count = this instanceof BlockElement ? 1 : 0;
        for (int t = 0; t < getChildCount(); t++) {
            DomNode e = getChild(t);
            if (e instanceof Element2) {
                count += ((Element2) e).countBlocks();
            }
        }
        return count;
    }

    public void applyFont(FontFace fontFace) {
        // T is fixed up front, which holds because this pass does not change the child list; nodes
        // that are neither text nor Element2 are left alone.
        int T = getChildCount();
        for (int t = 0; t < T; t++) {
            DomNode e = getChild(t);

            if (e instanceof ContentElement) {
                ((ContentElement) e).adoptFontMetrics(fontFace);
            } else if (e instanceof Element2) {
                ((Element2) e).applyFont(fontFace);
            }
        }
    }

    /**
     * Whitespace that follows a child element or a line break is not kept as text.
     */
    public boolean ignoresWhitespace() {
        // Only the last child decides; an element with no children keeps whitespace.
        if (children != null && !children.isEmpty()) {
            DomNode o = (DomNode) children.lastElement();
            if (o != null && o instanceof Element2) {
                return true;
            }
            if (o != null && o instanceof LineBreakElement) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds out whether this element *ends* with a `LineBreakElement'.
     */
    public boolean lastIsLineBreak() {
        if (children != null && !children.isEmpty()) {
            DomNode o = (DomNode) children.lastElement();
            return o != null && o instanceof LineBreakElement;
        }

        return false;
    }

    /**
     * Parses string `rect(top, right, bottom, left)' and returns the
     * Rectangle(x, y, width, height) or null if string could not be parsed.
     */
    protected static final Rectangle parseClipRect(int xOffset, int yOffset, String s) {
        // Only the text between the first '(' and the last ')' is read, so whatever precedes '('
        // is not checked; a missing or misordered bracket gives null.
        int brStart = s.indexOf('(');
        int brEnd = s.lastIndexOf(')');
        if (brStart < 0 || brEnd < 0 || brStart >= brEnd) {
            return null;
        }
        s = s.substring(brStart + 1, brEnd);
        int[] i = new int[4];
        int index = 0;
        // Tokens are split at commas only; fewer than four tokens leave the missing values at 0.
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token == null) {
                return null;
            }

            try {
                // Each token must start directly with its number: only digits and dots are read as
                // the number, so a leading space, sign or letter leaves it empty and the parse
                // fails, returning null. For example rect(0,10,20,0) parses, while rect(0, 10, 20,
                // 0) gives null.
                int pos = 0;
                boolean isFloat = false;
                while ((pos < token.length())
                        && (Character.isDigit(token.charAt(pos))
                        || (token.charAt(pos) == '.'))) {
                    if (token.charAt(pos) == '.') {
                        isFloat = true;
                    }
                    pos++;
                }
                // The trimmed rest of the token is the unit; px or any unit not listed keeps a
                // factor of 1.
                String dim = token.substring(pos).trim();
                double multi = 1;

                if ("pt".equalsIgnoreCase(dim)) {
                    multi = 1.35;
                } else if ("in".equalsIgnoreCase(dim)) {
                    multi = 97.2;
                } else if ("mm".equalsIgnoreCase(dim)) {
                    multi = 3.8272500000000003;
                } else if ("cm".equalsIgnoreCase(dim)) {
                    multi = 38.27250000000001;
                } else if ("pc".equalsIgnoreCase(dim)) {
                    multi = 16.200000000000003;
                }

                // Values are rounded half up by adding 0.5 before truncation, and a non-zero value
                // that rounds to 0 becomes 1. Example: 12pt gives 12 * 1.35 + 0.5 = 16.7, so 16;
                // 0.3 without unit gives 0.8, so 0, then 1. A token with two dots fails
                // Float.parseFloat and returns null.
                if (isFloat) {
                    float v = Float.parseFloat(token.substring(0, pos));
                    i[index] = (int) (v * multi + 0.5);
                    if (v != 0 && i[index] == 0) {
                        i[index] = 1;
                    }
                } else {
                    int v = Integer.parseInt(token.substring(0, pos));
                    i[index] = (int) (v * multi + 0.5);
                    if (v != 0 && i[index] == 0) {
                        i[index] = 1;
                    }
                }

                index++;
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        // Values arrive as top, right, bottom, left and become x = left, y = top, width = right -
        // left, height = bottom - top, shifted by the offsets. Example: rect(10,110,60,20) with
        // zero offsets gives (20, 10, 90, 50).
        return new Rectangle(xOffset + i[3], yOffset + i[0], i[1] - i[3], i[2] - i[0]);
    }

    protected void markAncestorsDirty() {
        final int DIRTY = 3;
        Element2 element = this;
        // Walks every ancestor up to the root; only ancestors in state 0 are set to 3, so any
        // non-zero state already there is kept, and the walk does not stop at an ancestor that is
        // already marked.
        while ((element = (Element2) element.getParent()) != null) {
            if (element.layoutState == 0) {
                element.layoutState = DIRTY;
            }
        }
    }

    public DomNode findPreviousChild(int from) {
        // Scans back from index from and returns the nearest non-text child, skipping text for
        // which hasVisibleContent is false. Visible text, or an index past the end, ends the
        // search with null. Example: [p, t] with t not visible and from 1 gives p; [p, "a"] with
        // "a" visible gives null.
        for (int i = from; i >= 0; i--) {
            DomNode child = getChild(i);
            if (child == null) {
                break;
            }
            if (!(child instanceof ContentElement)) {
                return child;
            }
            if (((ContentElement) child).hasVisibleContent()) {
                break;
            }
        }
        return null;
    }

    public DomNode getPreviousSibling(DomNode child) {
        if (children == null) {
            return null;
        }
        DomNode found = null;
        // Identity search: returns the child just before the given one, null when it is first, and
        // the last child when it is not in the list at all.
        for (DomNode c : (Vector<DomNode>) children) {
            if (c == child) {
                return found;
            }
            found = c;
        }
        return found;
    }

    public int getRightMargin() {
        return getMarginRight();
    }

    public void shiftX(int by) {
        setX(by + getX());
    }

    public boolean hasWidth() {
        return getIntAttributeClamped("width", 100, -1) > 0;
    }

    /**
     * Computes the left position for this element if available.
     *
     * @param x the current left X coordinate to be changed according to "left" or "right"
     * @return left coordinate or original value if undefined in parameters.
     */
    public int toAbsoluteX(int x) {
        int direction = getPositionType();
        // The parent is cast to BlockElement, so this needs a BlockElement parent. left wins over
        // right when both attributes are present; with neither, x comes back unchanged.
        BlockElement block = (BlockElement) getParent();
        String leftStr = getAttribute("left", (String) null, false);
        if (leftStr != null) { // left is defined
            int left = getIntAttribute("left", 0, false);
            // For a non-zero position type, x is shifted by left less the parent's left border,
            // then made relative to the nearest BlockElement ancestor with position type 1 or 2 by
            // subtracting x and offsetX of each ancestor below it; without such an ancestor every
            // ancestor up to the root is subtracted.
            if (direction != 0) {
                x = x - block.getBorderLeftWidth() + left;
                Element2 ancestor = (Element2) getParent();
                do {
                    if (ancestor instanceof BlockElement) {
                        if (ancestor.getPositionType() == 1
                                || ancestor.getPositionType() == 2) {
                            break;
                        }
                    }
                    x = x - ancestor.getX() - ancestor.getOffsetX();
                } while ((ancestor = (Element2) ancestor.getParent()) != null);
            } else {
                // Position type 0 ignores the incoming x: the result is left plus this element's
                // own left padding, border and margin, e.g. left 50 with 4, 1 and 10 gives 65.
                x = left + getPaddingLeft() + getBorderLeftWidth() + getMarginLeft();
            }
        } else {
            String rightStr = getAttribute("right", (String) null, false);
            if (rightStr != null) { // left is not defined but right is
                int right = getIntAttribute("right", 0, false);
                int maxX;
                // A non-zero position type takes the right edge from the nearest ancestor with
                // position type 1 or 2 (the parent if none is found): x plus its content width and
                // right border. Type 0 uses the initial user space width, e.g. width 600, right 20
                // and box width 100 give x = 480.
                if (direction != 0) {
                    BoxElement ancestor = this;
                    while ((ancestor = (BoxElement) ancestor.getParent()) != null) {
                        if (ancestor.getPositionType() == 1
                                || ancestor.getPositionType() == 2) {
                            block = (BlockElement) ancestor;
                            break;
                        }
                    }
                    maxX = x + (block.getContentWidth() + block.getBorderRightWidth());
                } else {
                    maxX = getDocument().getInitialUserSpaceWidth();
                }
                x = maxX - (right + getBoxWidth());
            }
        }
        return x;
    }

    /**
     * Computes the top position for this element if available.
     *
     * @param y the current top y coordinate to be changed according to "top" or "bottom"
     * @return top coordinate or original value if undefined in parameters.
     */
    public int toAbsoluteY(int y) {
        // Mirrors toAbsoluteX on the vertical axis, using top and bottom, y and offsetY, content
        // height and user space height.
        int direction = getPositionType();
        BlockElement block = (BlockElement) getParent();
        String topStr = getAttribute("top", (String) null, false);
        if (topStr != null) { // top is defined
            int top = getIntAttribute("top", 0, false);
            if (direction != 0) {
                y = y - block.getBorderTopWidth() + top;
                Element2 ancestor = (Element2) getParent();
                do {
                    if (ancestor instanceof BlockElement) {
                        if (ancestor.getPositionType() == 1
                                || ancestor.getPositionType() == 2) {
                            break;
                        }
                    }
                    y = y - ancestor.getY() - ancestor.getOffsetY();
                } while ((ancestor = (Element2) ancestor.getParent()) != null);
            } else {
                y = top + getPaddingTop() + getBorderTopWidth() + getMarginTop();
            }
        } else {
            String bottomStr = getAttribute("bottom", (String) null, false);
            if (bottomStr != null) { // top is not defined but bottom is
                int bottom = getIntAttribute("bottom", 0, false);
                int maxY;
                if (direction != 0) {
                    BoxElement ancestor = this;
                    while ((ancestor = (BoxElement) ancestor.getParent()) != null) {
                        if (ancestor.getPositionType() == 1
                                || ancestor.getPositionType() == 2) {
                            block = (BlockElement) ancestor;
                            break;
                        }
                    }
                    maxY = y + (block.getContentHeight() + block.getBorderBottomWidth());
                } else {
                    // Example for position type 0: user space height 800, bottom 50 and box height
                    // 200 give y = 550.
                    maxY = getDocument().getUserSpaceHeight();
                }
                y = maxY - (bottom + getBoxHeight());
            }
        }
        return y;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPaddings(int top, int right, int bottom, int left) {
        paddingTop = (short) top;
        paddingRight = (short) right;
        paddingBottom = (short) bottom;
        paddingLeft = (short) left;
    }

    public void setBorderWidths(int top, int right, int bottom, int left) {
        borderTop = (short) top;
        borderRight = (short) right;
        borderBottom = (short) bottom;
        borderLeft = (short) left;
    }

    public void setMargins(int top, int right, int bottom, int left) {
        marginTop = (short) top;
        marginRight = (short) right;
        marginBottom = (short) bottom;
        marginLeft = (short) left;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = (short) paddingBottom;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = (short) paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = (short) paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = (short) paddingTop;
    }

    public void clearPadding() {
        this.paddingTop = 0;
        this.paddingRight = 0;
        this.paddingBottom = 0;
        this.paddingLeft = 0;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = (short) marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = (short) marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = (short) marginRight;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = (short) marginTop;
    }

    public void clearMargin() {
        this.marginTop = 0;
        this.marginRight = 0;
        this.marginBottom = 0;
        this.marginLeft = 0;
    }

    public int getBorderBottomWidth() {
        return borderBottom;
    }

    public void setBorderBottomWidth(int borderBottom) {
        this.borderBottom = (short) borderBottom;
    }

    public int getBorderLeftWidth() {
        return borderLeft;
    }

    public void setBorderLeftWidth(int borderLeft) {
        this.borderLeft = (short) borderLeft;
    }

    public int getBorderRightWidth() {
        return borderRight;
    }

    public void setBorderRightWidth(int borderRight) {
        this.borderRight = (short) borderRight;
    }

    public int getBorderTopWidth() {
        return borderTop;
    }

    public void setBorderTopWidth(int borderTop) {
        this.borderTop = (short) borderTop;
    }

    public void clearBorder() {
        this.borderTop = 0;
        this.borderRight = 0;
        this.borderBottom = 0;
        this.borderLeft = 0;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = (short) x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

}
