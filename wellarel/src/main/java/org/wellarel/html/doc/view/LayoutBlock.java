/*
 * Content is set by layout (which also lays it out) or by add (which does not). Every geometry and
 * paint call dereferences content directly, so one of these must run first.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.Element2;
import org.wellarel.html.util.RenderContext;

/**
 * View which delegates layout, geometry and painting to its content element.
 */

public class LayoutBlock extends LayoutBox {

    public Element2 content = null;

    public LayoutBlock(BlockElement node, LayoutBox parent) {
        super();
        this.parent = parent;
    }

    public void layout(Element2 content,
                              RenderContext rc, int sourceOffset) {
        this.content = content;
        content.layout(rc, sourceOffset);
    }

    public void add(Element2 node) {
        // Replaces the content without laying it out.
        content = node;
    }

    public void paint(int docOffsetX, int docOffsetY, Rectangle docClip,
                      Graphics g) {
        content.paint(docOffsetX, docOffsetY, docClip, g);
    }

    public void paintAt(int docOffsetY, Rectangle docClip, Graphics g) {
        // Skipped content paints no page breaks.
        if (content.isSkipped()) return;
        content.paintPageBreaks(docOffsetY, docClip, g, 0);
    }

    public int getWidth() {
        return content.getBoxWidth();
    }

    public int getHeight() {
        return content.getBoxHeight();
    }

    public void setOffsetX(int delta) {
        content.shiftX(delta);
    }

    public int getBottomY(int difference) {
        // Example: difference 50, outer y 10 and box height 40 give 100.
        return difference + content.getOuterY() +
                content.getBoxHeight();
    }

    public int getTopY(int difference) {
        return difference + content.getOuterY();
    }

    public int getBaseline() {
        // Only BlockElement content has a baseline; any other element reports -1.
        return (content instanceof BlockElement) ?
                ((BlockElement) content).getBaselineOffset() : -1;
    }

    public short getKind() {
        // The element's position type is narrowed to a short and used as the kind.
        return (short) content.getPositionType();
    }

    public short getOrder() {
        // A missing z-index gives order 0.
        return (short) content.getIntAttribute("z-index", 0, false);
    }
}
