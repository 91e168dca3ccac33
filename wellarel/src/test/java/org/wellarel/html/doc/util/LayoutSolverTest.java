/*
 * Builds real documents from table markup with PD4MLHtmlParser, lays them out, and reads back the
 * widths, positions and heights of every TableCellElement. cellsOf gathers the cells through a
 * depth-first walk, so list index follows the order of the td tags in the source. cellspacing and
 * cellpadding are zero throughout, so cell sizes can be added up and compared with the table width
 * directly.
 */
package org.wellarel.html.doc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.wellarel.html.doc.DomNode;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.PD4MLHtmlParser;
import org.wellarel.html.doc.TableCellElement;

/**
 * Column widths of a table as TableElement lays it out: the solver shares the table width among
 * the columns, and RowSpanHeights makes a spanning cell as tall as its rows.
 */
class LayoutSolverTest {

    private static List<TableCellElement> cellsOf(String html) {
        Document doc = new PD4MLHtmlParser(html, null, null, null, null, null, false, null, null,
                false, null, null, -1, false, new Properties()).buildDocument();
        // Layout has to run before any of the cell geometry below is read.
        doc.layout(600);
        List<TableCellElement> cells = new ArrayList<>();
        collect(doc.getRoot(), cells);
        return cells;
    }

    private static void collect(DomNode node, List<TableCellElement> cells) {
        // A node is added before its children are visited, which gives pre-order, the same as
        // source order.
        if (node instanceof TableCellElement) {
            cells.add((TableCellElement) node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), cells);
        }
    }

    @Test
    void fixedTableWidthIsSharedByTheColumnsBesideARowSpan() {
        String rows = "<tr><td rowspan=2>a</td><td>bbbb bbbb</td></tr><tr><td>c</td></tr></table>";
        List<TableCellElement> auto = cellsOf("<table cellspacing=0 cellpadding=0>" + rows);
        List<TableCellElement> fixed = cellsOf("<table width=300 cellspacing=0 cellpadding=0>" + rows);
        // without a table width the columns take their preferred widths
        assertTrue(auto.get(0).getBoxWidth() + auto.get(1).getBoxWidth() < 300);
        // With width=300 the two columns exactly fill the table, and the text column grows past
        // its auto width.
        assertEquals(300, fixed.get(0).getBoxWidth() + fixed.get(1).getBoxWidth());
        assertTrue(fixed.get(1).getBoxWidth() > auto.get(1).getBoxWidth());
        // the second row's cell stands in the second column
        assertEquals(fixed.get(1).getX(), fixed.get(2).getX());
        // The rowspan cell is as tall as the two rows it covers, b's and c's heights added, since
        // spacing is zero.
        assertEquals(fixed.get(1).getHeight() + fixed.get(2).getHeight(), fixed.get(0).getHeight());
    }

    @Test
    void cellWidthInPixelsOrPercentOfAFixedTable() {
        List<TableCellElement> c = cellsOf("<table width=300 cellspacing=0 cellpadding=0>"
                + "<tr><td width=100 rowspan=2>a</td><td>b</td></tr>"
                + "<tr><td>c</td></tr></table>");
        // 100 for the first column leaves 300 − 100 = 200 for the second, which c shares with b.
        assertEquals(100, c.get(0).getBoxWidth());
        assertEquals(200, c.get(1).getBoxWidth());
        assertEquals(200, c.get(2).getBoxWidth());
        c = cellsOf("<table width=400 cellspacing=0 cellpadding=0>"
                + "<tr><td width=\"25%\">a</td><td>b</td></tr></table>");
        // 25% of 400 is 100, leaving 300 for the other column.
        assertEquals(100, c.get(0).getBoxWidth());
        assertEquals(300, c.get(1).getBoxWidth());
    }

    @Test
    void percentOfACellSpanningTwoColumns() {
        List<TableCellElement> c = cellsOf("<table width=400 cellspacing=0 cellpadding=0>"
                + "<tr><td colspan=2 width=\"75%\">a</td><td>z</td></tr>"
                + "<tr><td>b</td><td>c</td><td>d</td></tr></table>");
        // 75% of 400 is 300 across the two spanned columns; the tolerance of 1 allows for each
        // column's share being rounded.
        assertEquals(300, c.get(0).getBoxWidth(), 1);
    }
}
