package org.wellarel.pd4ml.npdf.parser.obj;

import java.math.BigDecimal;

/**
 * Represents a real (float) numeric value.
 */
public final class PdfFloat extends PdfObject {
    public final float value;

    public PdfFloat(float f) {
        value = f;
    }

    /**
     * Float.toString gives the shortest digits that read back as the same float, so 0.1f prints
     * 0.1, not 0.100000001.
     */
    public String toString() {
        // plain decimal notation without exponent and trailing zeros, e.g. 0.502 or 1
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PdfFloat)) return false;

        // Float comparison treats 0.0f and -0.0f as equal and never matches NaN.
        return this.value == ((PdfFloat) obj).value;
    }

    public int getType() {
        return 8;
    }
}
