/*
 * Places a page header or footer block at fixed bounds: layout lays its content out at the bounds
 * stored from the previous pass, then records the new bounds and the summed offset from the body.
 * It registers itself once with the document as a header or a footer, depending on its type. It
 * then shrinks to zero width and height and puts the caller's render context back, so it takes up
 * no room in the normal flow. Paint draws only after setActive(true), and all size queries return
 * 0.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.html.util.RenderContext;

public class PageHeaderElement extends BlockElement{
    /**
     * Bounds from the last layout, reused as the starting bounds of the next one; limitHeight
     * changes only their height.
     */
    private RenderContext headerBounds = new RenderContext(0, 0, 0, 0);
    private int savedContentWidth = 0;
    private boolean registered = false;

    private boolean visible = false;
    /**
     * -1 means no offset has been computed, so getHeaderOffset falls back to the Y of
     * headerBounds; hideDuplicate adds one per call, and from -1 the first call gives 0, which is
     * then returned.
     */
    private int headerOffset = -1;
    public int firstPageNumber = 1; 


    public PageHeaderElement(DomNode parent, HashMap attids,
            ElementType tagType, Document doc) {
        super(parent, attids, tagType, doc, null);
        clearPadding();
        clearMargin();  
        clearBorder();
    }
    
    public void hideDuplicate() {
        headerOffset++;
    }

    public int getHeaderOffset() {
        if (headerOffset < 0) {
            return headerBounds.getY();
        } else {
            return headerOffset;
        }
    }

    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (!visible) {
            return;
        }

        if (getDocument().isPdfGeneration()) {
            ((PD4Device)g).saveContext();
            g.setClip(clip);
            // A y of 0 is kept, and any other y is moved down by one pixel; the RTF branch below
            // does the same.
            super.paint(x, y == 0 ? 0 : y + 1, clip, g);
            ((PD4Device)g).restoreContext();
        } else if (getDocument().isRtfGeneration()) {
            super.paint(x, y == 0 ? 0 : y + 1, clip, g);
        } else {
            g.setColor(Color.blue);
            g.drawLine(0, getHeaderOffset(), 10, getHeaderOffset());
        }
    }

    public void layout(RenderContext rc, int parentType) {
        // Puts back the content width saved at the end of the previous layout, because that pass
        // left contentWidth at 0.
        contentWidth = savedContentWidth;
        // The copy lets the end of this method put the caller's context back exactly, so laying
        // out the header uses no space.
        RenderContext cloneRc = (RenderContext) rc.clone();
        setBounds(headerBounds.getX(), headerBounds.getY(),
                headerBounds.getWidth(), headerBounds.getHeight());

        // Parent type 3 is passed on as 0, and with 3 the offset below is left as it was.
        super.layout(rc, (parentType == 3) ? 0 : parentType);

        headerBounds = new RenderContext(getX(), getY(), getWidth(), getHeight());
        if (parentType != 3) {
            // add up the offsets of the enclosing elements
            int offset = headerBounds.getY();
            // Adds the Y of each ancestor up to the body; for example, a header at Y 5 inside a
            // box at Y 40 gives an offset of 45.
            BoxElement ancestor = (BoxElement)getParent();
            while (ancestor != null && ancestor.getType() != bodyTag) {
                offset += ancestor.getY();
                ancestor = (BoxElement)ancestor.getParent();
            }
            headerOffset = offset;
        }

        // Layout runs more than once, and the flag keeps the document from getting the same header
        // or footer twice.
        if (!registered) {
            if (getType() == PAGE_HEADER) { 
                getDocument().addHeader(this);
            } else {
                getDocument().addFooter(this);
            }
            registered = true;
        }
        // Zero size, with the real size kept in headerBounds, keeps the element out of the flow
        // around it.
        setHeight(0);
        setWidth(0);

        savedContentWidth = contentWidth;
        contentWidth = 0;

        rc.setHeight(cloneRc.getHeight());
        rc.setWidth(cloneRc.getWidth());
        rc.setY(cloneRc.getY());
        rc.setX(cloneRc.getX());
    }

    public int getHeaderHeight() {
        // Adds 2 to the stored height, and limitHeight subtracts 2. For example, setting 30
        // stores 28 and returns 30.
        return headerBounds.getHeight() + 2;
    }

    public void limitHeight(int h) {
        headerBounds.setHeight(h - 2);
    }

    public int getBoxHeight() {
        return 0;
    }

    public int getBoxWidth() {
        return 0;
    }

    public int getPreferredWidth(int parentsWidth) {
        return 0;
    }

    public int getRectHeight() {
        return 0;
    }

    public int getRectWidth() {
        return 0;
    }

    public String toString() {
        return "PageHeaderElement(" + getType() + ") " + headerOffset + " " + attributes;
    }

    public void setActive(boolean b) {
        visible = b;
    }

    public void setInitialPageNumber(int pageNumber) {
        firstPageNumber = pageNumber;
    }
}
