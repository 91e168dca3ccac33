package org.wellarel.pd4ml.npdf.parser.obj;

import java.util.HashMap;

/**
 * A bare keyword of the PDF syntax (obj, R, stream, xref, the brackets and so on). Keywords are
 * interned, so callers compare them with ==.
 */
public final class PdfKeyword implements PdfItem {
    private static final HashMap keywords = new HashMap();

    public final String name;

    private PdfKeyword(String name) {
        this.name = name;
    }

    /**
     * Synchronized because the shared map is a plain HashMap. This keeps one instance per name,
     * which is what makes == hold. Entries are never removed.
     */
    public static synchronized PdfKeyword of(String name) {
        PdfKeyword k = (PdfKeyword) keywords.get(name);
        if (k == null) {
            k = new PdfKeyword(name);
            keywords.put(name, k);
        }
        return k;
    }

    public String toString() {
        return name;
    }

    public int getType() {
        return 13;
    }
}
