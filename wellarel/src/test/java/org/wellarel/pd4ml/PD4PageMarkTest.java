package org.wellarel.pd4ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class PD4PageMarkTest {

    @Test
    void keepsHtmlTemplateAndWatermark() {
        PD4PageMark mark = new PD4PageMark();
        mark.setHtmlTemplate("<b>page $[page] of $[total]</b>");
        mark.setWatermark("file:wm.png", new Rectangle(10, 20, 100, 50), 40);

        assertEquals("<b>page $[page] of $[total]</b>", mark.getHtmlTemplate(3));
        assertEquals("file:wm.png", mark.getWatermarkUrl());
        assertEquals(new Rectangle(10, 20, 100, 50), mark.getWatermarkBounds());
        assertEquals(40, mark.getWatermarkOpacity());
        assertTrue(mark.toString().contains("% ht lng: 31"));
    }

    @Test
    void watermarkWithoutBoundsIsIgnored() {
        PD4PageMark mark = new PD4PageMark();
        mark.setWatermark("file:wm.png", null, 40);

        assertNull(mark.getWatermarkUrl());
        assertEquals(100, mark.getWatermarkOpacity());
    }
}
