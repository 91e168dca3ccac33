package org.wellarel.html.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RenderContextTest {

    @Test
    void narrowedWidthKeepsTheContainingWidth() {
        RenderContext rc = new RenderContext(0, 0, 600, Integer.MAX_VALUE);
        RenderContext copy = (RenderContext) rc.clone();
        rc.setWidth(200);
        assertEquals(600, rc.getContainingWidth());
        assertEquals(600, copy.getWidth());
        rc.setBounds(10, 20, 300, 40);
        assertEquals(300, rc.getContainingWidth());
    }
}
