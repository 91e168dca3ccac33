/*
 * Checks the CharClasses predicates on sample characters: CJK opening brackets and CJK closing
 * brackets or stops form separate sets that leave out Latin brackets, while the script tests tell
 * ideographs, kana and Hangul apart.
 */
package org.wellarel.font;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CharClassesTest {

    @Test
    void cjkBracketsAndStops() {
        for (char c : "「『（【〈《〔".toCharArray()) {
            assertTrue(CharClasses.isCjkOpening(c), "opening " + c);
            assertFalse(CharClasses.isCjkClosing(c), "not closing " + c);
        }
        for (char c : "」』）】〉》〕、。，？！".toCharArray()) {
            assertTrue(CharClasses.isCjkClosing(c), "closing " + c);
            assertFalse(CharClasses.isCjkOpening(c), "not opening " + c);
        }
        // Latin brackets are no CJK punctuation
        assertFalse(CharClasses.isCjkOpening('('));
        assertFalse(CharClasses.isCjkClosing(')'));
    }

    @Test
    void scripts() {
        assertTrue(CharClasses.isIdeographic('中'));
        assertTrue(CharClasses.isKana('か'));
        assertTrue(CharClasses.isKana('カ'));
        // Halfwidth katakana counts as kana as well.
        assertTrue(CharClasses.isKana('ｶ'));
        assertTrue(CharClasses.isHangul('한'));
        // A conjoining jamo counts as Hangul, not just a precomposed syllable.
        assertTrue(CharClasses.isHangul('ᄀ'));
        assertFalse(CharClasses.isIdeographic('か'));
        assertFalse(CharClasses.isKana('中'));
        assertFalse(CharClasses.isHangul('a'));
        // The ideographic full stop is punctuation, not an ideograph.
        assertFalse(CharClasses.isIdeographic('。'));
    }
}
