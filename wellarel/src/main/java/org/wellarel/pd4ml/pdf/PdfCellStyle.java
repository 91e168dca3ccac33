package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Insets;

/**
 * Look of one table cell as the table element hands it to the RTF writer row by row. margin holds
 * the border widths and padding the cell padding; both are never null. The sameAs flags mark cells
 * that continue a span: sameAsLeft for a cell merged into its left neighbour, sameAsAbove for the
 * continuation of a row span and sameAsBelow for the first cell of a row span.
 */
public class PdfCellStyle {
    public String align;
    /**
     * Right edge of the cell from the table's left side in layout units (the RTF \cellx).
     */
    public int y;
    /**
     * Cell height in layout units; 32767 when the height is left to the reader.
     */
    public int height;
    /**
     * Both start as zero insets, so readers need no null check.
     */
    public Insets margin = new Insets(0, 0, 0, 0);
    public Insets padding = new Insets(0, 0, 0, 0);
    public PdfCellBorders borders;
    public String textAlign;
    public String verticalAlign;
    public Color backgroundColor;
    public boolean sameAsLeft;
    public boolean sameAsAbove;
    public boolean sameAsBelow;

    /**
     * Border colours of the four cell sides; a null side has no border.
     */
    public static class PdfCellBorders {
        /**
         * Only the colours are kept here; the border widths are in margin.
         */
        public Color top;
        public Color left;
        public Color bottom;
        public Color right;
    }
}
