/*
 * Holds four mutable edge widths in top, right, bottom, left order, the order the constructor
 * takes them and toString prints them; for example, new Spacing(1, 2, 3, 4) prints "[1,2,3,4]".
 */
package org.wellarel.html.util;

/**
 * Four edge widths of a box (padding or spacing): top, right, bottom, left.
 */
public class Spacing {

    private int top;
    private int right;
    private int bottom;
    private int left;

    /**
     * The arguments run clockwise from the top, as in the CSS shorthand.
     */
    public Spacing(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public String toString() {
        return "[" + top + "," + right + "," + bottom + "," + left + "]";
    }
}
