/*
 * Checks how BidiConverter reorders logical text into visual order, with the boolean argument
 * picking a left-to-right or right-to-left paragraph, as the test names describe.
 */
package org.wellarel.html.doc.bidi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BidiConverterTest {

    private static final String ALEF = "\u05d0";
    private static final String BET = "\u05d1";
    private static final String GIMEL = "\u05d2";

    @Test
    void hebrewRunIsReversedInsideLeftToRightText() {
        // The three Hebrew letters form one right-to-left run, so only their order flips; the
        // Latin words and spaces around them stay put.
        assertEquals("page " + GIMEL + BET + ALEF + " end",
                new BidiConverter("page " + ALEF + BET + GIMEL + " end", false).getVisualString());
    }

    @Test
    void rightToLeftParagraphPutsRunsRightToLeftAndMirrorsBrackets() {
        // logical: alef ( bet ) 12  ->  drawn from the left: 12 ( bet ) alef
        assertEquals("12 (" + BET + ") " + ALEF,
                new BidiConverter(ALEF + " (" + BET + ") 12", true).getVisualString());
    }

    @Test
    void plainLatinTextStays() {
        assertEquals("Page 1 of 2", new BidiConverter("Page 1 of 2", true).getVisualString());
        // Empty input gives an empty visual string.
        assertEquals("", new BidiConverter("", true).getVisualString());
    }
}
