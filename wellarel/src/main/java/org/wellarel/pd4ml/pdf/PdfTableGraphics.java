package org.wellarel.pd4ml.pdf;

import java.awt.Color;

import org.wellarel.font.FontFace;

/**
 * Output that keeps the structure of the document (paragraphs, lists, tables, links, bookmarks)
 * instead of painting it, as the RTF writer does. Elements test for it to take their structured
 * paint path; the PDF device does not implement it.
 */
public interface PdfTableGraphics {

    // ---- blocks and lists

    void setMargins(int left, int top, int right, int bottom);

    void applyFont(FontFace font);

    /**
     * Starts a root block (a table cell).
     */
    void beginRoot(boolean inTable);

    /**
     * Closes the root block opened by beginRoot with the same inTable flag.
     */
    void endRoot(boolean inTable);

    void endRootBlock();

    void beginList(boolean inTable);

    /**
     * In the RTF writer, a negative margin writes no control word, so the previous value stays in
     * effect.
     */
    void beginParagraph(boolean inTable, int marginLeft, int marginTop, int marginRight, int marginBottom, Color background);

    void endTextRun();

    void setAlignment(String align);

    void setVerticalAlign(String valign);

    void beginOrderedList(boolean numbered, int listType, int listId);

    void beginListItem(int level, boolean numbered, String text, int listId);

    /**
     * align is one of left, right, center or justify. Any other value writes no alignment.
     */
    void endListItem(String alignment, boolean inTable);

    void lineBreak();

    /**
     * The RTF writer declares these parameters as width, height, in that order.
     */
    void addRule(int height, int width, String align);

    // ---- tables

    void beginTable(Color background, boolean nested, int marginLeft, int marginTop, int marginRight, int marginBottom);

    void registerColor(Color color);

    /**
     * Implementations may change cells. The RTF writer converts their sizes to twips in place.
     */
    void drawRow(PdfCellStyle[] cells, Color background, boolean keepWithNext, boolean keepTogether, boolean headerRow);

    /**
     * Marks the current cell as the continuation of a row span.
     */
    void setSpanning(boolean spanning);

    /**
     * true ends the empty cell that setSpanning(true) started.
     */
    void setSkipping(boolean skipping);

    void endRow();

    void endTable();

    /**
     * false starts an empty cell, and setCellTextMode(false) ends it.
     */
    void setCellMode(boolean cellMode);

    void setCellTextMode(boolean textMode);

    // ---- images, links and text runs

    boolean drawEncodedImage(byte[] data, byte[] mask, String type, int x, int y, int width, int height, int imageWidth, int imageHeight, int format);

    /**
     * appendToLast underlines the link text in the RTF writer. endLink must get the same flag.
     */
    void setLink(String url, boolean appendToLast);

    void endLink(boolean appendToLast);

    void setDestination(String name);

    void endDestination(String name);

    /** Text decoration flags of the next text run: 1 underline, 2 line-through, 4 overline. */
    void applyStyle(int style);

    void closeStyle(int style);

    Color getBackground();

    void setBackground(Color color);
}
