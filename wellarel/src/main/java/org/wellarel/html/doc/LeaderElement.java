/*
 * Builds an inline leader that paints as many " ." steps as fit in its width. The constructor
 * creates its font and measures one step. The box sizes are worked out lazily from the width and
 * height attributes on the first getBoxWidth or getBoxHeight call. paint then draws the dots on
 * the font baseline, over a background fill when a background colour is set.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import org.wellarel.font.FontFace;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * Inline element that draws a row of dots.
 */
public class LeaderElement extends BaseBreakElement {

    private boolean initialized = false;
    private int dotsWidth = 4;

    public LeaderElement(DomNode parent, HashMap attrs, Document doc, StyleBox style) {
        super(parent, attrs, dotsTag, doc, style);
        if (parent != null) {
            if (parent.getType() == INLINE_BOX_TYPE) {
                // keep an own copy of the attributes without the background color
                attributes = (HashMap) attrs.clone();
                attributes.remove("background-color");
            }
        }
        createFont(null);
        // createFont must run first because it sets the metrics read here. This replaces the
        // starting 4 with the pixel width of " .", which is both the default box width and the
        // stride of drawDots.
        dotsWidth = metrics.stringWidth(" .");
    }

    /**
     * Returns the width of one dot step (" .") in this font.
     */
    public int getDotWidth() {
        return dotsWidth;
    }

    public String toString() {
        return "LeaderElement(" + getType() + ") "
                + attributes;
    }

    public void applyStyle(Map newStyles, int skipMask) {
        // nothing to be done
    }

    public Font getFont() {
        return metrics.getFont();
    }

    public Color getColor() {
        return getColorAttribute("color", Color.black, true);
    }

    public Color getBackgroundColor() {
        return getColorAttribute("background-color", (Color) null, false);
    }

    public FontFace getFontDescriptor() {
        return metrics;
    }

    public int getBoxHeight() {
        if (!initialized) {
            initializeDimensions();
        }

        return getHeight() + getMarginTop() + getMarginBottom()
                + getPaddingTop() + getPaddingBottom();
    }

    public int getBoxWidth() {
        if (!initialized) {
            initializeDimensions();
        }
        return getWidth() + getMarginLeft() + getMarginRight()
                + getPaddingLeft() + getPaddingRight();
    }

    private void initializeDimensions() {
        // Without a width attribute the default is one step (dotsWidth). A negative value leaves
        // the current width untouched. Height follows the same rule with a default of 4.
        int width2 = getIntAttribute("width", dotsWidth);
        if (width2 >= 0) {
            setWidth(width2);
        }
        int height2 = getIntAttribute("height", 4);
        if (height2 >= 0) {
            setHeight(height2);
        }
        resolveBoxModel(this, true);
    }

    public void paint(int xOffset, int yOffset, Rectangle r, Graphics g) {
        if (isHidden()) {
            return;
        }

        // A zero or negative position counts as not yet placed, so the dots start inside the left
        // and top margin and padding.
        if (getX() <= 0) {
            setX(getMarginLeft() + getPaddingLeft());
        }
        if (getY() <= 0) {
            setY(getMarginTop() + getPaddingTop());
        }
       drawDots(xOffset + getX(), yOffset + getY(), g, getWidth());
    }

    /**
     * Draws " ." steps from x to x + width, on the baseline of the dots font, over the background
     * colour if there is one.
     */
    private void drawDots(int x, int y, Graphics g, int width) {
        Color bg = getBackgroundColor();
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(x, y, width, getHeight());
        }
        g.setColor(getColor());
        // A PD4Device is handed the FontFace itself rather than the AWT Font.
        if (g instanceof PD4Device) {
            ((PD4Device) g).setFont(metrics);
        } else {
            g.setFont(getFont());
        }
        int baselineY = y + measureDots();
        // Only whole steps are drawn. With width 50 and a step of 8, dx runs 0, 8, …, 40, which is
        // six steps, and the last 2 pixels stay empty. A width below one step draws nothing.
        for (int dx = 0; dx + dotsWidth <= width; dx += dotsWidth) {
            g.drawString(" .", x + dx, baselineY);
        }
    }

    public int measureDots() {
        int w = getAscent();
        int h = getDescent();
        return ContentElement.computeBaseline(getFontDescriptor(), w, h);
    }

}
