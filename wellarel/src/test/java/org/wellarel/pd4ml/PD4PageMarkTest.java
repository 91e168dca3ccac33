package org.wellarel.pd4ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PD4PageMarkTest {

    @Test
    void templateIsLoggedByLengthAndWatermarkWithoutBoundsIsIgnored() {
        PD4PageMark mark = new PD4PageMark();
        mark.setHtmlTemplate("<b>page $[page] of $[total]</b>");
        mark.setWatermark("file:wm.png", null, 40);

        assertTrue(mark.toString().contains("% ht lng: 31"));
        assertNull(mark.getWatermarkUrl());
        assertEquals(100, mark.getWatermarkOpacity());
    }
}
