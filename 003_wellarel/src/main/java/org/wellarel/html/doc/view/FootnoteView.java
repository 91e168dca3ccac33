/*
 * Holds a footnote, or a footnote caption, in the layout and reserves page space for it during PDF
 * output. When painting in a PDF pass that is not the footnote pass, it asks the device once to
 * accept and allocate space. It records whether the allocation overflowed and which page the
 * footnote landed on. The content itself is painted only in the footnote pass.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.Footnote;
import org.wellarel.html.doc.FootnoteCaptionContent;
import org.wellarel.html.util.PageArea;
import org.wellarel.pd4ml.pdf.PD4Device;

public class FootnoteView extends LayoutNode {

    public Footnote content;
    private boolean spaceAllocated;
    private boolean overflowing;
    /**
     * -1 until a page is known; setPageNumber only fills it while it is negative.
     */
    public int pageNumber;

    public boolean isCaption(){
        return (content instanceof FootnoteCaptionContent);
    }

    public FootnoteView( LayoutNode parent ) {
        content = null;
        spaceAllocated = false;
        overflowing = false;
        pageNumber = -1;

        this.parent = parent;
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append( (isCaption() ? "FootnoteCaption" : "Footnote") );
        sb.append( " " );
        sb.append( getNumber() );
        sb.append( ", page: " );
        sb.append( pageNumber );
        return sb.toString();
    }

    /**
     * Captions and views without content give an empty string; a footnote lacking the attribute
     * gives "?".
     */
    public String getNumber(){
        return isCaption() ? "" : (content != null ? content.getAttribute( "nr", "?", false ) : "");
    }

    /**
     * Unlike getNumber, a view without content gives "-1".
     */
    public String getIndex(){
        return isCaption() ? "" : (content != null ? content.getAttribute( "index", "?", false ) : "-1");
    }

    /**
     * Clears the allocation state so the next PDF pass allocates again. pageNumber is kept.
     */
    public void reset() {
        spaceAllocated = false;
        overflowing = false;
    }

    public boolean isOverflowing(){ return overflowing; }

    /**
     * content must not be null; it is laid out in the given area immediately.
     */
    public void attachContent( Footnote content, PageArea area, int minTextWidth ) {
        this.content = content;
        content.layout(area, minTextWidth );
    }

    public void paintFootnote( int offset, int contentHeight, Rectangle clipRect, Graphics canvas ){
       if (content != null) {
            if( content.getContext().isPdfGeneration()
                    && !content.getContext().isFootnoteGeneration() ){
                // Allocation happens at most once per pass; a successful allocation sets
                // spaceAllocated and skips later paints.
                if( !spaceAllocated ){

                    // The canvas is cast to the PDF device here, so this branch requires one. The
                    // y probed is contentHeight plus the content's own offset.
                    boolean accepted = ((PD4Device) canvas).probe(
                        contentHeight
                        + content.getOffset(), getHeight()
                    );

                    if( accepted ){
                        PD4Device pdev = (PD4Device)canvas;
                        boolean spaceOK
                            = pdev.allocateFoonoteSpace(
                                contentHeight
                                + content.getOffset(), getHeight(), isCaption(), overflowing
                            );

                        // On failure the view stays unallocated and marked overflowing. A later
                        // paint retries and passes the overflowing flag to the device.
                        if( !spaceOK ){
                            overflowing = true;
                            pageNumber = pdev.getCurrentPageNumber();
                        }else{
                            // On success the recorded page is one less than the device's current
                            // page number.
                            pageNumber = pdev.getCurrentPageNumber() - 1;
                            spaceAllocated = true;
                            overflowing = false;
                        }
                    }
                }
            }

            if( content.getContext().isFootnoteGeneration() ){
                content.paint( offset, contentHeight, clipRect, canvas );
            }
        }
    }

    public void paintNothing(int offset, Rectangle clipRect, Graphics canvas) {}

    public int getHeight() {
        if (content != null) {
            return content.getHeight();
        } else {
            return 0;
        }
    }

    public int getContentGap(){
        if (content != null) {
            return content.getGap();
        } else {
             return 0;
        }
    }


    /**
     * Returns offset plus the content's top and its height, and 0 without content.
     */
    public int getTotalHeightAt(int offset) {
        if (content != null) {
            return offset + content.getTop() + content.getHeight();
        }
        else{
            return 0;
        }
    }

    public int getHeightAt(int offset) {
        if (content != null) {
            return offset + content.getTop();
        }
        else{
            return 0;
        }
    }


    public int getDefaultPage(){
        return -1;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Only the first assignment sticks, because the constructor starts pageNumber at -1.
     */
    public void setPageNumber( int aValue ) {
        if( pageNumber < 0 ){
            pageNumber = aValue;
        }
    }


}
