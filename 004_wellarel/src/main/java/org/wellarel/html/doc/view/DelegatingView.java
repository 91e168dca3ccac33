package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.Element2;
import org.wellarel.html.util.RenderContext;

/**
 * View which delegates layout, geometry and painting to its content element.
 */

public class DelegatingView extends View {

    public Element2 content = null;

    public DelegatingView(BlockElement node, View parent) {
        super();
        this.parent = parent;
    }

    public void attachContent(Element2 content,
                              RenderContext rc, int sourceOffset) {
        this.content = content;
        content.layout(rc, sourceOffset);
    }

    public void setContent(Element2 node) {
        content = node;
    }

    public void paint(int docOffsetX, int docOffsetY, Rectangle docClip,
                      Graphics g) {
        content.paint(docOffsetX, docOffsetY, docClip, g);
    }

    public void paintChildren(int docOffsetY, Rectangle docClip, Graphics g) {
        if (content.isSkipped()) return;
        content.paintBox(docOffsetY + content.getInsetTop(), docClip, g, 0);
    }

    public int getWidth() {
        return content.getOuterWidth();
    }

    public int getHeight() {
        return content.getOuterHeight();
    }

    public void offsetMarginTop(int delta) {
        content.offsetMarginTop(delta);
    }

    public int getEndOffset(int difference) {
        return difference + content.getInsetLeft() +
                content.getOuterWidth();
    }

    public int getStartOffset(int difference) {
        return difference + content.getInsetLeft();
    }

    public int getPageIndex() {
        return (content instanceof BlockElement) ?
                ((BlockElement) content).getContentWidth() : -1;
    }

    public short getColSpan() {
        return content.getColSpan();
    }

    public short getZIndex() {
        return (short) content.getStyleInt("z-index", 0, false);
    }
}
