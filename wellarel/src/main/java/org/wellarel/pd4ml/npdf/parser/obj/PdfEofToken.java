package org.wellarel.pd4ml.npdf.parser.obj;

/**
 * Returned by the lexer, again and again, once the input is used up.
 */
public final class PdfEofToken implements PdfItem {
    /**
     * The single instance. The constructor is private, so callers can compare with ==.
     */
    public static final PdfEofToken EOF = new PdfEofToken();

    private PdfEofToken() {
    }

    public String toString() {
        return "%%EOF";
    }

    public int getType() {
        return 12;
    }
}
