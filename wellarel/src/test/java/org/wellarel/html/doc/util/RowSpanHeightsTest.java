package org.wellarel.html.doc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.wellarel.html.doc.TableCellElement;

/**
 * Grid: cell a spans rows 0-1 in column 0, b and c fill column 1; cell spacing 2.
 */
class RowSpanHeightsTest {

    private final TableCellElement a = new TableCellElement(null, new HashMap(), 1, 2, null, null);
    private final TableCellElement b = new TableCellElement(null, new HashMap(), 1, 1, null, null);
    private final TableCellElement c = new TableCellElement(null, new HashMap(), 1, 1, null, null);
    private final TableCellElement[][] cells = { { a, b }, { a, c } };

    /**
     * Two rows with spacing 2. Cell a needs 50 across both rows, and b and c each need 10 in their
     * own row. With fixedFirstRow, row 0 is also pinned at 10, so any extra height can only go to
     * row 1.
     */
    private RowSpanHeights solve(int minHeight, boolean fixedFirstRow) {
        RowSpanHeights rows = new RowSpanHeights(2, 2, minHeight);
        rows.addHeight(0, 2, 50);
        rows.addHeight(0, 1, 10);
        rows.addHeight(1, 2, 10);
        if (fixedFirstRow) {
            rows.addFixedHeight(0, 1, 10);
        }
        rows.distribute();
        return rows;
    }

    @Test
    void spannedCellStretchesTheRowsItCovers() {
        assertEquals(2, new RowSpanHeights(2, 2, 0).getSpanCount(cells, 0, a));
        RowSpanHeights rows = solve(0, false);
        assertEquals(50, rows.getSpanHeight(cells, 0, 2, a));
        assertEquals(10, rows.getSpanHeight(cells, 0, 1, b));
        // the second row takes what the spanning cell needs beyond the first row
        assertEquals(38, rows.getSpanHeight(cells, 1, 1, c));
        // Row 1 starts below row 0 and one spacing: 10 + 2 = 12.
        assertEquals(12, rows.getSpanOffset(cells, 1, 1, c));
        // 52 = 10 + 38 plus two spacings of 2, so the spacing is counted once per row.
        assertEquals(52, rows.getTotalHeight());
        // a taller cell of the same row, by less than the spacing, still sets the row height
        rows = new RowSpanHeights(1, 2, 0);
        rows.addHeight(0, 1, 10);
        rows.addHeight(0, 1, 11);
        rows.distribute();
        // The larger of the two heights in the same row and span wins, even when they differ by
        // less than the spacing.
        assertEquals(11, rows.getSpanHeight(new TableCellElement[][] { { b } }, 0, 1, b));
    }

    @Test
    void minimumTableHeightGoesToRowsWithoutFixedHeight() {
        RowSpanHeights rows = solve(100, true);
        assertEquals(10, rows.getSpanHeight(cells, 0, 1, b));
        // 86 = minimum 100, minus fixed row 0's 10, minus two spacings of 2. All of the surplus
        // lands on the row that is not fixed.
        assertEquals(86, rows.getSpanHeight(cells, 1, 1, c));
        assertEquals(100, rows.getTotalHeight());
    }
}
