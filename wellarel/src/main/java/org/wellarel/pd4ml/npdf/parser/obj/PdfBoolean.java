package org.wellarel.pd4ml.npdf.parser.obj;

/**
 * A boolean value. The lexer returns the shared TRUE and FALSE instances, so parsed values can be
 * compared by identity.
 */
public final class PdfBoolean extends PdfObject {
    public static final PdfBoolean TRUE = new PdfBoolean(true);
    public static final PdfBoolean FALSE = new PdfBoolean(false);

    public final boolean value;

    /**
     * The constructor is public, so identity comparison holds only for values taken from TRUE and
     * FALSE.
     */
    public PdfBoolean(boolean value) {
        this.value = value;
    }

    public String toString() {
        return value ? "true" : "false";
    }

    public int getType() {
        return 1;
    }
}
