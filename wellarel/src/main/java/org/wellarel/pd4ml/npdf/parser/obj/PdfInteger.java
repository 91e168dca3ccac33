package org.wellarel.pd4ml.npdf.parser.obj;

/**
 * An integer number. The value is mutable: counts and lengths are updated in place.
 */
public final class PdfInteger extends PdfObject {
    public int value;

    public PdfInteger(int value) {
        this.value = value;
    }

    public String toString() {
        return Integer.toString(value);
    }

    public boolean equals(Object o) {
        return (o instanceof PdfInteger) && ((PdfInteger) o).value == value;
    }

    /**
     * Hashes the mutable value, so an instance changed in place while it is a map key is no longer
     * found under it.
     */
    public int hashCode() {
        return value;
    }

    public int getType() {
        return 7;
    }
}
