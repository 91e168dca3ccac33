package org.wellarel.html.doc;

import java.nio.charset.Charset;

/**
 * Charset names as they come from meta tags, HTTP and MIME headers and from
 * InputStreamReader.getEncoding(), compared through the canonical Java name.
 */
public class CharsetNames {

    /**
     * The canonical name of the charset ("utf8" and "UTF8" give "UTF-8", "ISO8859_1" gives
     * "ISO-8859-1"); a name Java does not know is returned trimmed but otherwise unchanged.
     */
    public static String canonicalName(String name) {
        if (name == null) {
            return null;
        }
        // Surrounding spaces are dropped before the lookup.
        name = name.trim();
        try {
            // Empty, malformed and unknown names all throw IllegalArgumentException subtypes,
            // which are caught below.
            return Charset.forName(name).name();
        } catch (IllegalArgumentException e) {
            return name;
        }
    }

    /**
     * True when both names stand for the same charset. A null name matches nothing.
     */
    public static boolean sameCharset(String name1, String name2) {
        if (name1 == null || name2 == null) {
            return false;
        }
        return canonicalName(name1).equalsIgnoreCase(canonicalName(name2));
    }
}
