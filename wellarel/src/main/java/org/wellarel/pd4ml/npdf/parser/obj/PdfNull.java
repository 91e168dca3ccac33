/*
 * Singleton null value: the private constructor makes NULL the only instance, so identity
 * comparison works.
 */
package org.wellarel.pd4ml.npdf.parser.obj;

/**
 * The null object.
 */
public final class PdfNull extends PdfObject {
    public static final PdfNull NULL = new PdfNull();

    private PdfNull() {
    }

    public String toString() {
        return "null";
    }

    public int getType() {
        return 5;
    }
}
