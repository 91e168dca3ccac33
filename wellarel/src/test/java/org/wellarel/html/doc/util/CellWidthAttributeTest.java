package org.wellarel.html.doc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.wellarel.html.doc.DomNode;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.PD4MLHtmlParser;
import org.wellarel.html.doc.TableCellElement;

/**
 * Waits for TableCellElement.getWidthValue() to read a percentage (a Length that is not relative)
 * as its fraction and to drop Integer pixel widths; with that change both tests pass.
 */
class CellWidthAttributeTest {

    private static List<TableCellElement> cellsOf(String html, int width) {
        Document doc = new PD4MLHtmlParser(html, null, null, null, null, null, false, null, null,
                false, null, null, -1, false, new Properties()).buildDocument();
        doc.layout(width);
        List<TableCellElement> cells = new ArrayList<>();
        collect(doc.getRoot(), cells);
        return cells;
    }

    private static void collect(DomNode node, List<TableCellElement> cells) {
        if (node instanceof TableCellElement) {
            cells.add((TableCellElement) node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), cells);
        }
    }

    @Test
    void fixedWidthColumnBesideARowSpan() {
        List<TableCellElement> c = cellsOf("<table width=300 cellspacing=0 cellpadding=0>"
                + "<tr><td width=100 rowspan=2>a</td><td>b</td></tr>"
                + "<tr><td>c</td></tr></table>", 600);
        assertEquals(100, c.get(0).getBoxWidth());
        assertEquals(200, c.get(1).getBoxWidth());
        assertEquals(200, c.get(2).getBoxWidth());
        // the spanning cell is as tall as the two rows it covers
        assertEquals(c.get(1).getHeight() + c.get(2).getHeight(), c.get(0).getHeight());
    }

    @Test
    void percentColumnOfAFixedTable() {
        List<TableCellElement> c = cellsOf("<table width=400 cellspacing=0 cellpadding=0>"
                + "<tr><td width=\"25%\">a</td><td>b</td></tr></table>", 600);
        assertEquals(100, c.get(0).getBoxWidth());
        assertEquals(300, c.get(1).getBoxWidth());
    }
}
