package org.wellarel.pd4ml.pdf;

/**
 * Output that is cut into pages. Elements ask it whether a box fits on the current page
 * (page-break-inside: avoid) and force page breaks through it.
 */
public interface PdfPageGraphics {

    /**
     * Whether a box of the given height, starting at y (layout units), fits on the current page.
     */
    boolean fitsTheCurrentPage(int y, int height);

    /**
     * Starts a new page at y (layout units).
     */
    void pageBreak(int y);
}
