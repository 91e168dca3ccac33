/*
 * PD4DocumentBase.computeScope turns a page-range string and a page count into one boolean per
 * page, for pages 1 to n.
 */
package org.wellarel.pd4ml.npdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class PD4DocumentBaseTest {

    @Test
    void scopeSelectsListedPagesThenClearsByMode() {
        // A blank spec selects every page.
        assertArrayEquals(new boolean[] { true, true, true }, PD4DocumentBase.computeScope(" ", 3));
        // "2-4" selects pages 2 to 4, and "odd" then clears the even ones, leaving only page 3.
        assertArrayEquals(new boolean[] { false, false, true, false, false, false }, PD4DocumentBase.computeScope("2-4,odd", 6));
        // "3+" means page 3 through the last page.
        assertArrayEquals(new boolean[] { true, false, true, true, true }, PD4DocumentBase.computeScope("1,3+", 5));
        // modes alone start from every page
        assertArrayEquals(new boolean[] { false, true, false, false }, PD4DocumentBase.computeScope("even,skiplast", 4));
        // "last" selects only the final page.
        assertArrayEquals(new boolean[] { false, false, true }, PD4DocumentBase.computeScope("last", 3));
    }
}
