package org.wellarel.html.doc;

import java.util.HashMap;

/**
 * Element with a box of its own: position, size, margins, borders and paddings. Element2 (boxes
 * with children) and BaseBreakElement (leaf boxes) store the geometry; the content offset inside
 * the box is kept here.
 */
public abstract class BoxElement extends DomNode {

    /**
     * Both content offsets start at 0 and change only through their setters. Subclasses keep the
     * rest of the geometry.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    public BoxElement(DomNode parent, HashMap attrs, ElementType type, Document doc, StyleBox sb) {
        super(parent, attrs, type, doc, sb);
    }

    public abstract int getX();

    public abstract void setX(int x);

    public abstract int getY();

    public abstract void setY(int y);

    public abstract int getWidth();

    public abstract void setWidth(int width);

    public abstract int getHeight();

    public abstract void setHeight(int height);

    /**
     * Margins, borders and paddings have getters only, so this type gives no way to change them.
     */
    public abstract int getMarginTop();

    public abstract int getMarginRight();

    public abstract int getMarginBottom();

    public abstract int getMarginLeft();

    public abstract int getBorderTopWidth();

    public abstract int getBorderRightWidth();

    public abstract int getBorderBottomWidth();

    public abstract int getBorderLeftWidth();

    public abstract int getPaddingTop();

    public abstract int getPaddingRight();

    public abstract int getPaddingBottom();

    public abstract int getPaddingLeft();

    /**
     * Offset of the content inside the box (x).
     */
    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * Offset of the content inside the box (y).
     */
    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }
}
