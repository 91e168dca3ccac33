package org.wellarel.html.util;

/**
 * Layout constraint rectangle passed to every layout(RenderContext, int) call: the position and
 * size a box may take, plus the width of the containing block that percentage widths are
 * resolved against.
 */
public class RenderContext implements Cloneable {

    private int x;
    private int y;
    private int width;
    private int height;
    private int containingWidth;

    public RenderContext(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    /**
     * Sets position and size; the containing width follows the new width.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Any containing width set earlier is lost; call setContainingWidth after setBounds to
        // keep one that differs.
        this.containingWidth = width;
    }

    public Object clone() {
        try {
            // The fields are all ints, so the copy is complete: a child changing its copy leaves
            // the parent's untouched.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Narrows or widens the box only; the containing width stays, so children still resolve
     * percentages against the container.
     */
    public void setWidth(int width) {
        // The containing width does not change here.
        this.width = width;
    }

    /**
     * Widens the box to a width its content cannot go below.
     */
    public void requireWidth(int width) {
        // Never narrows: a smaller width leaves the box as it is.
        if (this.width < width) {
            this.width = width;
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getContainingWidth() {
        return containingWidth;
    }

    public void setContainingWidth(int containingWidth) {
        // Only this method and setBounds change the containing width.
        this.containingWidth = containingWidth;
    }

    public String toString() {
        return "[" + x + "," + y + " " + width + "x" + height + " of " + containingWidth + "]";
    }
}
