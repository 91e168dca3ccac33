package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BaseBreakElement;
import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.BoxElement;
import org.wellarel.html.doc.Element2;
import org.wellarel.html.util.RenderContext;

/**
 * View of an absolutely positioned child (block, image or svg). It takes no part in the flow of
 * its block: the block paints it last over the whole area, and the element resolves its own
 * absolute position while painting.
 */
public class LayoutAbsolute extends LayoutBox {

    /**
     * Null until one of the layout methods runs. Every other method dereferences it.
     */
    public BoxElement content = null;

    public LayoutAbsolute(BlockElement owner, LayoutLine parent) {
        super();
        this.parent = parent;
    }

    /**
     * Lays out an absolutely positioned image or svg.
     */
    public void layout(BaseBreakElement content, RenderContext rc, int mode) {
        this.content = content;
        content.layout(rc, mode);
    }

    /**
     * Lays out an absolutely positioned block or other element.
     */
    public void layoutElement(Element2 content, RenderContext rc, int mode) {
        this.content = content;
        content.layout(rc, mode);
    }

    public void paint(int docOffsetX, int docOffsetY, Rectangle docClip, Graphics g) {
        content.paint(docOffsetX, docOffsetY, docClip, g);
    }

    public void paintAt(int docOffsetY, Rectangle docClip, Graphics g) {
        if (content.isSkipped()) return;
        // Unlike LayoutBlock.paintAt, the content's top margin is added to the offset before its
        // page breaks are painted.
        content.paintPageBreaks(docOffsetY + content.getMarginTop(), docClip, g, 0);
    }

    public int getWidth() {
        return content.getBoxWidth();
    }

    public int getHeight() {
        return content.getBoxHeight();
    }

    public int getBottomY(int difference) {
        return difference + content.getOuterY() + content.getBoxHeight();
    }

    public int getTopY(int difference) {
        return difference + content.getOuterY();
    }

    public int getBaseline() {
        return -1;
    }

    /**
     * Always absolute, also after the block has cleared the element's position.
     */
    public short getKind() {
        return 1;
    }

    public short getOrder() {
        // The z-index is cut to a short, so values outside its range wrap. A missing attribute
        // gives 0.
        return (short) content.getIntAttribute("z-index", 0, false);
    }

    public String toString() {
        return "absolute " + content;
    }
}
