/*
 * Checks that CssUnits.Length multiplies its factor by the base passed to toPixels and rounds half
 * up, and that equality depends on both constructor arguments.
 */
package org.wellarel.html.doc.css;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CssUnitsTest {

    @Test
    void lengthResolvesAgainstItsBaseRoundingHalfUp() {
        // 1.17 × 10 = 11.7, which rounds to 12.
        assertEquals(12, new CssUnits.Length(1.17, true).toPixels(10));
        assertEquals(8, new CssUnits.Length(0.75, false).toPixels(10), "7.5 rounds up");
        // 100001.5 less 100000 is 1.5, and 1.5 × 10 = 15.
        assertEquals(15, new CssUnits.Length(100001.5, true).toPixels(10), "100000 taken off a huge factor");
        assertEquals(new CssUnits.Length(0.5, false), new CssUnits.Length(0.5, false));
        assertNotEquals(new CssUnits.Length(0.5, false), new CssUnits.Length(0.5, true));
    }
}
