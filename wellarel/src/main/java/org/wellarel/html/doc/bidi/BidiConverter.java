package org.wellarel.html.doc.bidi;

import java.text.Bidi;

/**
 * Turns text in logical order into the order in which it is drawn from left to right. Right-to-
 * left runs are reversed and their brackets mirrored; the paragraph direction is right-to-left
 * when rtl is set.
 */
public class BidiConverter {

    /**
     * Opening and closing characters sit side by side. An even index mirrors to the next character
     * and an odd index to the previous one.
     */
    private static final String MIRRORED = "()[]{}<>\u00ab\u00bb\u2039\u203a";

    private String text;
    private boolean rtl;

    public BidiConverter(String text, boolean rtl) {
        this.text = text;
        this.rtl = rtl;
    }

    public String getVisualString() {
        if (text == null || text.length() == 0) {
            return text;
        }
        Bidi bidi = new Bidi(text, rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
        // A paragraph that needs no reordering is returned as the same string, with no copy and no
        // mirroring.
        if (bidi.isLeftToRight()) {
            return text;
        }
        int runCount = bidi.getRunCount();
        byte[] levels = new byte[runCount];
        Integer[] runs = new Integer[runCount];
        for (int i = 0; i < runCount; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            runs[i] = Integer.valueOf(i);
        }
        // Reorders the run indices in runs by their levels, giving the order in which runs are
        // drawn.
        Bidi.reorderVisually(levels, 0, runs, 0, runCount);
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < runCount; i++) {
            int run = runs[i].intValue();
            int start = bidi.getRunStart(run);
            int limit = bidi.getRunLimit(run);
            // Even levels are left-to-right and copied as they are. Odd levels are copied
            // backwards with brackets mirrored, so "(ab" is drawn as "ba)".
            if ((bidi.getRunLevel(run) & 1) == 0) {
                sb.append(text, start, limit);
            } else {
                for (int j = limit - 1; j >= start; j--) {
                    sb.append(mirror(text.charAt(j)));
                }
            }
        }
        return sb.toString();
    }

    /**
     * The bracket facing the other way: '(' gives ')'; other characters stay.
     */
    private static char mirror(char c) {
        int idx = MIRRORED.indexOf(c);
        if (idx < 0) {
            return c;
        }
        return MIRRORED.charAt(idx % 2 == 0 ? idx + 1 : idx - 1);
    }
}
