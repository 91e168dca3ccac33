package org.wellarel.font;

/**
 * Character classes of Chinese, Japanese and Korean text, used to find the places where a line
 * may break.
 *
 */

public class CharClasses {

    /**
     * CJK symbols and punctuation (U+3000-U+303F) and the half- and full-width forms
     * (U+FF00-U+FFEF), the blocks the CJK brackets and stops come from.
     */
    private static boolean isCjkPunctuationBlock(char c) {
        // Both ranges are inclusive. Only single chars are tested, so nothing outside the BMP is
        // ever in these blocks.
        return (c >= '\u3000' && c <= '\u303F') || (c >= '\uFF00' && c <= '\uFFEF');
    }

    /**
     * @return true for a CJK opening bracket or quote (e.g. U+300C, U+3010, U+FF08), which must
     *         not end a line
     */
    public static boolean isCjkOpening(char c) {
        if (!isCjkPunctuationBlock(c)) {
            return false;
        }
        // Inside the blocks the Unicode general category decides, so the set follows the Unicode
        // data of the running JDK.
        int type = Character.getType(c);
        return type == Character.START_PUNCTUATION || type == Character.INITIAL_QUOTE_PUNCTUATION;
    }

    /**
     * @return true for a CJK closing bracket or quote or a CJK stop, comma or other mark that
     *         must not start a line (e.g. U+300D, U+3001, U+3002, U+FF0C, U+FF1F)
     */
    public static boolean isCjkClosing(char c) {
        if (!isCjkPunctuationBlock(c)) {
            return false;
        }
        int type = Character.getType(c);
        if (type == Character.END_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION) {
            return true;
        }
        // In Unicode, stops, commas and these marks are not closing punctuation, so they are
        // listed one by one.
        switch (c) {
            case '\u3001': // ideographic comma
            case '\u3002': // ideographic full stop
            case '\u301F': // low double prime quotation mark
            case '\uFF01': // fullwidth ! , . : ; ?
            case '\uFF0C':
            case '\uFF0E':
            case '\uFF1A':
            case '\uFF1B':
            case '\uFF1F':
            case '\uFF61': // halfwidth ideographic full stop and comma
            case '\uFF64':
                return true;
            default:
                return false;
        }
    }

    /**
     * @return true for a CJK ideograph (unified, extension A and compatibility ideographs)
     */
    public static boolean isIdeographic(char c) {
        // A char widens to a BMP code point, and a surrogate half is never ideographic. Ideographs
        // outside the BMP are therefore never reported.
        return Character.isIdeographic(c);
    }

    /**
     * @return true for Hiragana or Katakana, full or half width
     */
    public static boolean isKana(char c) {
        // Hiragana and Katakana, the Katakana phonetic extensions, and half-width Katakana.
        return (c >= '\u3040' && c <= '\u30FF')
                || (c >= '\u31F0' && c <= '\u31FF')
                || (c >= '\uFF66' && c <= '\uFF9F');
    }

    /**
     * @return true for Hangul syllables and jamo
     */
    public static boolean isHangul(char c) {
        // Hangul syllables up to U+D7FF, jamo, compatibility jamo, extended jamo and half-width
        // jamo.
        return (c >= '\uAC00' && c <= '\uD7FF')
                || (c >= '\u1100' && c <= '\u11FF')
                || (c >= '\u3130' && c <= '\u318F')
                || (c >= '\uA960' && c <= '\uA97F')
                || (c >= '\uFFA0' && c <= '\uFFDC');
    }
}
