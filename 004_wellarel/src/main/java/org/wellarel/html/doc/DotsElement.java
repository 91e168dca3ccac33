package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import org.wellarel.font.FontFace;

/**
 * Inline element that draws a row of dots.
 */
public class DotsElement extends BaseBreakElement {

    private boolean initialized = false;
    private int dotsWidth = 4;

    public DotsElement(DomNode parent, HashMap attrs, Document doc, StyleBox style) {
        super(parent, attrs, TagRegistry.DOTS_TYPE, doc, style);
        if (parent != null) {
            if (parent.getType() == INLINE_BOX_TYPE) {
                // keep an own copy of the attributes without the background color
                attributes = (HashMap) attrs.clone();
                attributes.remove("background-color");
            }
        }
        isFirstChild(null);
        // fontFace must already be set by the superclass constructor, since it is read here.
        dotsWidth = fontFace.stringWidth(" .");
    }

    /**
     * Returns the width of one dot step (" .") in this font.
     */
    public int getDotsWidth() {
        return dotsWidth;
    }

    public String toString() {
        return "DotsElement(" + getType() + ") "
                + attributes;
    }

    public void applyStyle(Map newStyles, int skipMask) {
        // nothing to be done
    }

    public Font getDotsFont() {
        return fontFace.getFont();
    }

    public Color getColor() {
        return getColorStyle("color", Color.black, true);
    }

    public Color getBackgroundColor() {
        return getColorStyle("background-color", (Color) null, false);
    }

    public FontFace getFontMetrics() {
        return fontFace;
    }

    public int getVerticalExtent() {
        if (!initialized) {
            initializeDimensions();
        }

        return getHeight() + getInsetTop() + getInsetBottom()
                + getPaddingTop() + getPaddingBottom();
    }

    public int getHorizontalExtent() {
        if (!initialized) {
            initializeDimensions();
        }
        return getWidth() + getInsetLeft() + getInsetRight()
                + getPaddingLeft() + getPaddingRight();
    }

    private void initializeDimensions() {
        // A negative width or height attribute keeps the current value. The defaults are one dot
        // step wide and 4 high.
        int width2 = getIntAttribute("width", dotsWidth);
        if (width2 >= 0) {
            setWidth(width2);
        }
        int height2 = getIntAttribute("height", 4);
        if (height2 >= 0) {
            setHeight(height2);
        }
        updateLayout(this, true);
    }

    public void paint(int xOffset, int yOffset, Rectangle r, Graphics g) {
        if (isHidden()) {
            return;
        }

        // A zero or negative position is replaced by inset plus padding and stored, so later calls
        // see the adjusted value.
        if (getX() <= 0) {
            setX(getInsetLeft() + getPaddingLeft());
        }
        if (getY() <= 0) {
            setY(getInsetTop() + getPaddingTop());
        }
       drawDots(xOffset + getX(), yOffset + getY(), g, getWidth());
    }

    public int measureDots() {
        int w = getAscent();
        int h = getDescent();
        return ContentElement.computeBaseline(getFontMetrics(), w, h);
    }

}
