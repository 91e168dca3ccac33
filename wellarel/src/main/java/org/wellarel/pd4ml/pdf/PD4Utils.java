package org.wellarel.pd4ml.pdf;

/**
 * Small helpers of the converter: the evaluation-mode flag and the expansion of dynamic includes
 * in page header and footer templates.
 */
public final class PD4Utils {

    /**
     * Matched against the lower-cased text, so the tag name is found in any case.
     */
    private static final String INCLUDE_TAG = "pd4ml:include";

    private PD4Utils() {
    }

    /**
     * The code carries no licence key, so it always runs as an evaluation copy.
     */
    public static boolean isDemo() {
        return true;
    }

    /**
     * Replaces every {@code <pd4ml:include dynvalue="page">...</pd4ml:include>} by {@code $[page]}
     * and every one with {@code dynvalue="total"} by {@code $[total]}. The tag may also be empty
     * ({@code <pd4ml:include dynvalue="page"/>}). Includes with another or no dynvalue and all other
     * text stay as they are.
     */
    public static String expandIncludes(String text) {
        if (text == null) {
            return null;
        }
        // Positions found in lower are used to cut text, so each match is located
        // case-insensitively but copied with its original case.
        String lower = text.toLowerCase();
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int start;
        while ((start = lower.indexOf("<" + INCLUDE_TAG, pos)) >= 0) {
            int tagEnd = lower.indexOf('>', start);
            // A start tag without '>' ends the scan; everything from pos on is copied unchanged
            // below.
            if (tagEnd < 0) {
                break;
            }
            String tag = text.substring(start, tagEnd + 1);
            String value = getAttribute(tag, "dynvalue");
            if (value == null || !("page".equalsIgnoreCase(value) || "total".equalsIgnoreCase(value))) {
                // not ours: keep the tag and look further
                sb.append(text.substring(pos, tagEnd + 1));
                pos = tagEnd + 1;
                continue;
            }
            sb.append(text.substring(pos, start));
            // The value is lower-cased, so dynvalue="PAGE" also gives $[page].
            sb.append("$[").append(value.toLowerCase()).append("]");
            pos = tagEnd + 1;
            // an empty tag has no body; otherwise the body up to the first closing tag is dropped
            if (!tag.endsWith("/>")) {
                // Without a closing tag only the start tag is replaced and the body stays in the
                // output.
                int close = lower.indexOf("</" + INCLUDE_TAG, pos);
                if (close >= 0) {
                    int closeEnd = lower.indexOf('>', close);
                    // A closing tag with no '>' drops the rest of the text.
                    pos = closeEnd < 0 ? text.length() : closeEnd + 1;
                }
            }
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }

    /**
     * Value of an attribute in one start tag, quoted with " or ' or unquoted; null if absent.
     */
    private static String getAttribute(String tag, String name) {
        String lower = tag.toLowerCase();
        int idx = lower.indexOf(name);
        // A match preceded by a letter or digit is part of a longer name such as "mydynvalue", so
        // the search moves on.
        while (idx > 0 && Character.isLetterOrDigit(lower.charAt(idx - 1))) {
            idx = lower.indexOf(name, idx + 1);
        }
        if (idx < 0) {
            return null;
        }
        int i = idx + name.length();
        while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
            i++;
        }
        // A name without '=' counts as absent.
        if (i >= tag.length() || tag.charAt(i) != '=') {
            return null;
        }
        i++;
        while (i < tag.length() && Character.isWhitespace(tag.charAt(i))) {
            i++;
        }
        if (i >= tag.length()) {
            return null;
        }
        char quote = tag.charAt(i);
        if (quote == '"' || quote == '\'') {
            int end = tag.indexOf(quote, i + 1);
            // An unclosed quote takes the value to the end of the tag.
            return end < 0 ? tag.substring(i + 1) : tag.substring(i + 1, end);
        }
        int end = i;
        // An unquoted value stops at whitespace, '>' or '/', so dynvalue=page/> gives "page".
        while (end < tag.length() && !Character.isWhitespace(tag.charAt(end)) && tag.charAt(end) != '>' && tag.charAt(end) != '/') {
            end++;
        }
        return tag.substring(i, end);
    }
}
