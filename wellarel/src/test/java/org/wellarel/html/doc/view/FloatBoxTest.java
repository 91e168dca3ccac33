/*
 * Lays out a floated table kept whole by page-break-inside:avoid, paints it through a FloatBox at
 * a y far above the page, and uses a spying PDF device to tell whether the table reached its paint
 * step. A three-row table must be skipped there. An eighty-row table, which is taller than a page,
 * must still be painted.
 */
package org.wellarel.html.doc.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.wellarel.html.doc.BlockElement;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.PD4MLHtmlParser;
import org.wellarel.html.doc.TableElement;
import org.wellarel.html.util.RenderContext;
import org.wellarel.pd4ml.pdf.PD4Device;

class FloatBoxTest {

    /** A PDF device that notes whether a table asked it for room, i.e. was painted. */
    private static class Device extends PD4Device {
        boolean asked;

        Device() {
            super(new ByteArrayOutputStream(), new Dimension(595, 842), new Insets(20, 20, 20, 20),
                    new Insets(0, 0, 0, 0), 600, 1, new Properties(), 0, false, false);
        }

        /**
         * Records the call and then defers to the real page check, so painting follows the same
         * path as on a normal device.
         */
        public boolean fitsTheCurrentPage(int y, int height) {
            asked = true;
            return super.fitsTheCurrentPage(y, height);
        }
    }

    /** A floated page-break-inside:avoid table, 150 wide, painted entirely above the page. */
    private static boolean paintedAbove(int rows) {
        StringBuilder html = new StringBuilder("<table style=\"page-break-inside:avoid\" width=150>");
        for (int i = 0; i < rows; i++) {
            html.append("<tr><td>row ").append(i).append("</td></tr>");
        }
        Document doc = new PD4MLHtmlParser(html.append("</table>").toString(), null, null, null,
                null, null, false, null, null, false, null, null, -1, false, new Properties())
                .buildDocument();
        doc.layout(600);
        // The parser wraps the table in a block under the root, so the table is the first child of
        // the root's first child.
        TableElement table = (TableElement) ((BlockElement) doc.getRoot().getChild(0)).getChild(0);
        FloatBox box = new FloatBox(null, true);
        // Integer.MAX_VALUE as the height gives layout the full range of an int, so the row count
        // alone sets the table's height.
        box.layout(table, new RenderContext(0, 0, 600, Integer.MAX_VALUE), 0);
        Device device = new Device();
        // A y of -5000 moves the box above the page top, while the 100000-high clip rectangle
        // still covers it, so the clip plays no part in the outcome.
        box.paint(0, -5000, new Rectangle(0, 0, 600, 100000), device);
        return device.asked;
    }

    @Test
    void onlyATableThatFitsAPageIsSkippedOnceAbove() {
        assertFalse(paintedAbove(3));
        // narrower than the page is high, but taller than a page: still painted
        assertTrue(paintedAbove(80));
    }
}
