package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Inline box that the line box aligns by its own baseline or by its bottom.
 */
public interface BaselineElement {

    int getBaseline();

    boolean isBottomAligned();

    boolean isBaselineAligned();

    int getBoxWidth();

    int getBoxHeight();

    int getRelativeX();

    int getRelativeY();

    /**
     * The element is painted at x, y, and clip is the area to repaint.
     */
    void paint(int x, int y, Rectangle clip, Graphics g);
}
