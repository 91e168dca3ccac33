package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.Element2;
import org.wellarel.html.doc.FootnoteCaptionBox;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * View for footnotes.
 * Reserves footnote space on the current PDF page; when that fails,
 * the footnote is deferred to the following page.
 */
public class FootnoteView extends ViewItem {

    /**
     * The footnote element shown by this view.
     */
    public Element2 element = null;
    /**
     * Prevents a second reservation on later paint passes until reset().
     */
    private boolean spaceAllocated = false;
    private boolean deferred = false;
    /**
     * -1 means no page assigned; setPageNumber only fills it while negative.
     */
    public int pageNumber = -1;

    // detects a footnote caption
    public boolean isCaption() {
        return element instanceof FootnoteCaptionBox;
    }

    public FootnoteView(ViewItem parent) {
        this.parent = parent;
    }

    public String toString() {
        return (isCaption() ? "FootnoteCaption" : "Footnote") + " " +
            getNumber() + ", page: " + pageNumber;
    }

    public String getNumber() {
        // Captions have no number. Without an element the result is "", and without an nr
        // attribute it is "?".
        return isCaption() ? "" : 
            element != null ? element.getAttribute("nr", "?", false) : ""; 
    }

    public String getIndex() {
        // Without an element the index is "-1".
        return isCaption() ? "" :
            element != null ? element.getAttribute("index", "?", false) : "-1";
    }

    /**
     * Clears the reservation state but keeps pageNumber, so setPageNumber will not overwrite it.
     */
    public void reset() {
        this.spaceAllocated = false;
        this.deferred = false;
    }

    public boolean isDeferred() {
        return this.deferred;
    }

    public void attach(Element2 element, LayoutContext layout, int parentWidth) {
        this.element = element;
        element.layout(layout, parentWidth);
    }

    public void paintBackground(int sourceOffset, Rectangle canvasBounds, Graphics g) {
    }

    /**
     * Reserves footnote space on the PDF device and paints the footnote
     * during footnote generation.
     */
    public void paint(int pageWidth, int sourceOffset, Rectangle canvasBounds, Graphics g) {
        if (element != null) {
            // Space is reserved only in PDF generation outside the footnote pass, once per view,
            // and only when probe accepts the spot. The cast requires g to be a PD4Device in that
            // mode.
            if (element.getLayoutContext().isPdfGeneration() &&
                    !element.getLayoutContext().isFootnoteGeneration() &&
                    !spaceAllocated &&
                    ((PD4Device)g).probe(sourceOffset + element.getVerticalOffset(), getHeight())) {
                PD4Device device = (PD4Device) g;
                boolean ok = device.allocateFoonoteSpace(sourceOffset + element.getVerticalOffset(), getHeight(), isCaption(), deferred);
                if (!ok) {
                    // footnote will be placed on the next page
                    deferred = true;
                    // On failure the current page number is kept and the footnote stays deferred.
                    // On success the current page number minus 1 is recorded.
                    pageNumber = device.getCurrentPageNumber();
                    
                } else {
                    pageNumber = device.getCurrentPageNumber() - 1;
                    spaceAllocated = true;
                    deferred = false;
                }
            }
            
            // Content is painted only in the footnote pass; the regular pass only reserves space.
            if (element.getLayoutContext().isFootnoteGeneration()) {
                element.paint(pageWidth, sourceOffset, canvasBounds, g);
            }
        }
    }

    /**
     * Returns the height of this item.
     *
     * @return int
     */
    public int getHeight() {
        if (element != null) {
            return element.getHeight();
        }
        return 0;
    }

    /**
     * Returns the width of this item.
     *
     * @return int 
     */
    public int getWidth() {
        if (element != null) {
            return element.getWidth();
        }
        return 0;
    }

    /**
     * Returns the bottom position of this item.
     *
     * @param top int top position.
     * @return int bottom position of this item.
     */
    public int getBottomY(int top) {
        if (element != null) {
            // The top margin is included, the bottom margin is not. Example: top 100, margin 10
            // and height 30 give 140.
            return top + element.getTopMargin() + element.getHeight();
        }
        return 0;
    }

    /**
     * Returns the top position of this item
     *
     * @param top int top position.
     * @return int top position of this item.
     */
    public int getContentTopY(int top) {
        if (element != null) {
            return top + element.getTopMargin();
        }
        return 0;
    }

    /**
     * Anchor value.
     *
     * @return int always returns -1.
     */
    public int getAnchor() {
        return -1;
    }

    public int getPageNumber() {
        return pageNumber;
    }
 
    /**
     * Sets the page number unless one is already assigned.
     * 
     * @param pageNumber
     */
    public void setPageNumber(int pageNumber) {
        //do we have a pageNumber assigned?
        if (this.pageNumber < 0) {
            this.pageNumber = pageNumber;
        }
    }

}
