package org.wellarel.pd4ml.npdf.parser.obj;

import org.wellarel.pd4ml.npdf.PdfByteUtil;

/**
 * Represents a real (float) numeric value.
 */
public final class PdfReal extends PdfSimpleValue {
    public final float value;

    public PdfReal(float f) {
        value = f;
    }

    public String toString() {
        return PdfByteUtil.formatFloat(value);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PdfReal)) return false;

        // Float comparison treats 0.0f and -0.0f as equal and never matches NaN.
        return this.value == ((PdfReal) obj).value;
    }

    public int getType() {
        return 8;
    }
}
