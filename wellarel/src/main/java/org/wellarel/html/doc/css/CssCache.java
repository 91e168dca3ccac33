package org.wellarel.html.doc.css;

/**
 * The cache of converted CSS values that all CssProcessor instances share.
 */
public class CssCache {

    /**
     * Empties the shared value cache, so later conversions parse their text again.
     */
    public static void clearCache() {
        // The map is static, so this affects every CssProcessor at once.
        CssProcessor.valueCache.clear();
    }
}
