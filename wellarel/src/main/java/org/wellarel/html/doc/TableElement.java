/*
 * Builds a grid of table cells from its row children, lays the grid out into columns and rows, and
 * paints it to a plain Graphics, a PDF page device or a PDF table writer. addChild collects rows
 * and any leading col widths. complete then equalizes row heights, prunes repeated rows and
 * columns, and fills the cells matrix. In that matrix a spanning cell is the same reference in
 * every slot it covers. layout measures cells, has LayoutSolver place the columns, lays out each
 * cell and uses RowSpanHeights to set row heights. paint draws background, rows, cells, overlays
 * and borders, using startRow and rowLimit to continue the table across pages.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.wellarel.html.doc.util.LayoutSolver;
import org.wellarel.html.doc.util.RowSpanHeights;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.RenderContext;
import org.wellarel.html.util.Spacing;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfCellStyle;
import org.wellarel.pd4ml.pdf.PdfPageGraphics;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;

public class TableElement extends Element2 {

    /**
     * -1 until getColumnCount reads it from the first row; complete lowers it by one for each
     * column it drops, and layout gives the table zero height while it is still negative.
     */
    private int columnCount = -1;

    /**
     * One array per row, one slot per column. Spans, repeated rows and shared borders are all
     * found by reference identity (==) between neighbouring slots.
     */
    private TableCellElement[][] cells = null;

    /**
     * -1 until the first layout reads it; collapsed borders force it to 0 on every layout.
     */
    private int cellSpacing = -1;

    /**
     * Context from the last layout, replayed by relayout.
     */
    private RenderContext renderContext;

    /**
     * Mode passed to the last layout, as given and before layout changes its local copy.
     */
    private int layoutMode = 0;

    /**
     * Both are -1 for "none"; layout resets both, and paint resets startRow and then sets it to
     * the first row it continues from.
     */
    private int rowLimit = -1,  startRow = -1;

    /**
     * Result of the last paintBackground call, handed back into the next one; a null result sets
     * pageViewFailed.
     */
    private CachedImage pageViewState;

    private boolean pageViewFailed = false;

    /**
     * -1 not yet computed, 1 show empty cells, 0 hide them.
     */
    private int emptyCellsCache = -1;

    private boolean collapsedBorders = false;

    /**
     * Set by a ROW_START node and consumed by the next row added, which is then marked as a row
     * end.
     */
    private boolean pendingRowEnd = false;

    /**
     * col nodes seen before the first row; they become columnWidths when that row arrives and the
     * list is then dropped.
     */
    private ArrayList columnElements;

    /**
     * Raw width attribute of each col node in order, or null when any col node has a colspan other
     * than 1.
     */
    private Object[] columnWidths;

    /**
     * Set by paint: currentY is the top the rows are painted from; blockHeight is first the
     * content height, then the bottom of the rows painted so far.
     */
    public int currentY, blockHeight;

    public TableElement(DomNode node, HashMap imageCache, ElementType type, Document document,
            StyleBox sb) {
        super(node, imageCache, type, document, sb);
        // The border-collapse attribute is read once, here; later style changes do not switch the
        // mode.
        collapsedBorders = "collapse".equalsIgnoreCase(getAttribute("border-collapse", null, false));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("TableElement(");
        ElementType t = getType();
        sb.append(t).append(") ");
        return sb.toString();
    }

    /**
     * Equalizes row heights, drops rows and columns that add nothing, and rebuilds cells. Must run
     * before layout, which reads cells.
     */
    public void complete() {
        // Scratch array with one slot per row, handed to each row's collectHeights.
        int[] rowHeights = new int[getChildCount()];

        Arrays.fill(rowHeights, 0);

        int maxRowHeight = 0;

        // Every row then gets the largest value any row's collectHeights returns, so all rows
        // share one height before finishRow.
        for (int i = 0; i < getChildCount(); i++) {
            maxRowHeight = Math.max(getRow(i).collectHeights(rowHeights), maxRowHeight);
        }

        for (int i = 0; i < getChildCount(); i++) {
            getRow(i).setRowHeight(maxRowHeight);
        }

        for (int i = 0; i < getChildCount(); i++) {
            getRow(i).finishRow();
        }

        // remove duplicate rows
        TableCellElement[] lastRow = new TableCellElement[getColumnCount()];
        // A row is dropped when each of its non-dummy cells is the same reference as the one in
        // that column of the previous row visited, so it only continues row spans; it is also
        // dropped when all its cells are DummyCellElement. lastRow starts as all nulls, so the
        // first row is kept unless it is all dummies. For example, [A,B] followed by [A,B] drops
        // the second row. lastRow moves on even past a dropped row, so the next row is compared
        // with the dropped one.
        for (Iterator it = this.childIterator(); it.hasNext();) {
            Row row = (Row) it.next();
            TableCellElement[] rowCells = row.getCells();
            boolean foundDifference = false;
            boolean allCellsSkipped = true;
            for (int col = 0; col < rowCells.length; col++) {
                if (!(rowCells[col] instanceof DummyCellElement)) {
                    allCellsSkipped = false;
                    if (lastRow[col] != rowCells[col]) {
                        foundDifference = true;
                        break;
                    }
                }
            }
            if (!foundDifference || allCellsSkipped) {
                it.remove();
            }
            lastRow = rowCells;
        }

        // cells[row] matches getChild(row) only after duplicate rows are removed.
        cells = new TableCellElement[this.getChildCount()][];
        int rowIndex = 0;
        // Filled in child order after pruning, so cells[i] and getRow(i) name the same row.
        for (Iterator it = childIterator(); it.hasNext();) {
            Row row = (Row) it.next();
            cells[rowIndex++] = row.getCells();
        }
        // remove redundant columns
        for (int col = 0; col < getColumnCount() - 1; col++) {
            boolean foundDifference = false;
            boolean allCellsSkipped = true;
            for (int row = 0; row < getChildCount(); row++) {
                if (!(cells[row][col + 1] instanceof DummyCellElement)) {
                    allCellsSkipped = false;
                }
                if (cells[row][col] != cells[row][col + 1]) {
                    allCellsSkipped = false;
                    foundDifference = true;
                    break;
                }
            }
            if (!foundDifference || allCellsSkipped) {
                if (allCellsSkipped) {
                    col++;
                }
                columnCount--;
                for (int row = 0; row < getChildCount(); row++) {
                    Row tr = getRow(row);
                    TableCellElement[] rowCells = new TableCellElement[columnCount];
                    System.arraycopy(cells[row], 0, rowCells, 0, col);
                    // When the dropped column is the last one there is no tail to copy.
                    if (col + 1 < cells[row].length) {
                        System.arraycopy(cells[row], col + 1, rowCells, col, rowCells.length - col);
                    }
                    cells[row] = rowCells;
                    tr.setCells(rowCells);
                }
                if (allCellsSkipped) {
                    col--;
                }
                col--;
            }
        }
    }

    /**
     * Finds the row by reference among the children, or returns -1.
     */
    public int indexOfRow(Row row) {
        for (int i = 0; i < this.getChildCount(); i++) {
            if (row == getRow(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for an index past the end or for a child that is not a Row.
     */
    public Row getRow(int idx) {
        if (idx >= this.getChildCount()) {
            return null;
        }
        Element2 cte = (Element2) this.getChild(idx);
        if (cte instanceof Row) {
            return (Row) cte;
        }
        return null;
    }

    /**
     * Computed lazily from the first child's cell count. With no children it returns 0 without
     * caching, so a later call can still read the first row.
     */
    public int getColumnCount() {
        if (columnCount < 0) {
            if (getChildCount() <= 0) {
                return 0;
            }
            columnCount = ((Row) getChild(0)).countCells();
        }
        return columnCount;
    }

    /**
     * Only rowTag nodes become children. colTag and ROW_START nodes are just recorded.
     */
    public void addChild(DomNode dn) {
        if (dn.getType() == rowTag) {
            // A ROW_START seen since the previous row marks this row as a row end.
            if (pendingRowEnd) {
                ((Row) dn).setRowEnd(true);
            }
            super.addChild(dn);
            pendingRowEnd = false;
            // col widths are captured when the first row arrives, since col nodes are only
            // collected while there are no rows.
            if (columnWidths == null && columnElements != null) {
                int idx = 0;
                columnWidths = new Object[columnElements.size()];
                for (DomNode column : (ArrayList<DomNode>) columnElements) {
                    // A col spanning several columns cannot be matched to a single column, so all
                    // col widths are dropped.
                    if (column.getIntAttribute("colspan", 1) != 1) {
                        columnWidths = null;
                        break;
                    }
                    Object columnWidth = column.getAttributes().get("width");
                    columnWidths[idx++] = columnWidth;

                }
                columnElements.clear();
                columnElements = null;
            }
        }
        // col nodes after the first row are ignored, and col nodes are never added as children.
        if (dn.getType() == colTag) {
            if (getChildCount() < 1) {
                if (columnElements == null) {
                    columnElements = new ArrayList();
                }
                columnElements.add(dn);
            }
        }
        // ROW_START is only recorded as a flag for the next row, not added as a child.
        if (dn.getType() == ROW_START) {
            pendingRowEnd = true;
        }
    }

    /**
     * Needs an earlier layout, which saves the context and mode.
     */
    public void relayout() {
        layout(renderContext, layoutMode);
    }

    public void layout(RenderContext rc, int layoutMode) {
        // A fresh layout paints from the first row with no row limit.
        startRow = -1;
        rowLimit = -1;
        // Saved before rc's width is changed below, so relayout reruns from the context as the
        // caller passed it.
        renderContext = (RenderContext) rc.clone();
        this.layoutMode = layoutMode;
        // cellspacing defaults to 2 and is clamped to 0 or more; a border-spacing of 0 or more
        // replaces it. Example: no cellspacing and border-spacing 5 gives 5.
        if (cellSpacing < 0) {
            cellSpacing = getIntAttribute("cellspacing", 2, false);
            cellSpacing = Math.max(0, cellSpacing);
            int csp = getIntAttribute("border-spacing", -1);
            if (csp >= 0) {
                cellSpacing = csp;
            } 
        }
        boolean collapse = false;
        if (collapsedBorders) {
            cellSpacing = 0;
            collapse = true;
        }
        if (!isSkipped()) {
            // The table's border widths are set to the spacing on all four sides before its box
            // model is resolved.
            setBorderWidths(cellSpacing, cellSpacing, cellSpacing, cellSpacing);
            resolveBoxModel(this, collapse);
        }

        int horizontalMargins = getMarginLeft() + getMarginRight();
        int newWidth = rc.getWidth();

        int insetW = 0;
        boolean autoSize = false;
        // Three cases set the inner width. In the first two the table auto-sizes to the available
        // width less margins: a width style in mode 1, or a clamped width attribute that comes
        // back negative. A width from style is used as is. A plain attribute width gets the
        // margins added. Example: rc width 600, margins 10+10 and attribute width 400 give 420;
        // with no width the result is 580 and auto-sized.
        if (getRawStyle("width") != null && layoutMode == 1) {
            autoSize = true;
            insetW = newWidth - horizontalMargins;
        } else {
            int newSwidth = getIntAttributeClamped("width", newWidth, -1);
            if (newSwidth < 0) {
                autoSize = true;
                insetW = newWidth - horizontalMargins;
            } else if (getRawStyle("width") != null) {
                insetW = newSwidth;
            } else {
                insetW = newSwidth + horizontalMargins;
            }
        }
        // A table wider than the document's mobile width limit falls back to the available width
        // less margins, and is not auto-sized.
        if (getDocument().isMobileOptimize() && getDocument().getMobileWidthRestriction() > 0) {
            if (insetW > getDocument().getMobileWidthRestriction()) {
                autoSize = false;
                insetW = newWidth - horizontalMargins;
            }
        }

        // This changes the caller's context, not the copy saved above.
        rc.setWidth(insetW);
        this.setX(-1);
        this.setWidth(-1);
        layoutFrom(rc);
        // columnCount has not been set by getColumnCount or complete, so there is nothing to lay
        // out.
        if (columnCount < 0) {
            setContentHeight(0);
            return;
        }
        // Unless the mode is 2, the local mode becomes 1 when there is no positive width attribute
        // and either the mode was already 1 or the clamped width is 0 or less. Otherwise it
        // becomes 0. The field keeps the mode as passed in.
        if (layoutMode != 2) {
            if (getIntAttribute("width", -1, false) <= 0
                    && (layoutMode == 1
                    || getIntAttributeClamped("width", newWidth, -1) <= 0)) {
                layoutMode = 1;
            } else {
                layoutMode = 0;
            }
        }
        // -1 when absent; applyCellSpacing only overrides paddings for a value of 0 or more.
        int cellPadding = getIntAttribute("cellpadding", -1, false);
        // colTemp[y] holds the cells that begin in row y. A cell continuing from the row
        // directly above is not measured, mode-set or span-computed again.
        List[] colTemp = new List[cells.length];
        // Each row is walked once per distinct cell: x1 jumps to lastx, the rightmost slot in the
        // row holding the same cell. Example: in [A,A,B] A is handled at x1 0, x1 becomes 1 and
        // then 2 for B.
        for (int y1 = 0; y1 < cells.length; y1++) {
            colTemp[y1] = new ArrayList();
            for (int x1 = 0; x1 < cells[y1].length; x1++) {
                TableCellElement cell ;
                cell = cells[y1][x1];
                // With collapsed borders a slot continuing the cell above is skipped outright. Its
                // other slots in the row match the row above as well, so they are skipped one by
                // one.
                if (collapsedBorders) {
                    if (y1 > 0) {
                        if (cell == cells[y1 - 1][x1]) {
                            continue;
                        }
                    }
                    if (!getDocument().isRtfGeneration()) {
                        applyCellSpacing(cell, cells, y1, x1, cellPadding);
                    }
                }
                int lastx = x1;
                for (int x2 = cells[y1].length - 1; x2 >= x1; x2--) {
                    if (cells[y1][x2] == cell) {
                        lastx = x2;
                        break;
                    }
                }
                // Widths are measured and spans counted only in the first row a cell occupies.
                if (y1 <= 0 || cells[y1 - 1][x1] != cell) {
                    cell.computeMaxWidth();
                    cell.computeMinWidth(layoutMode);
                    colTemp[y1].add(cell);
                    computeSpan(cell, y1, x1);
                }
                x1 = lastx;
            }
        }

        // column layout

        int centering = getPaddingLeft() + getPaddingRight();

        LayoutSolver lsv = new LayoutSolver(colTemp, cells, columnWidths, columnCount,
            getWidth() + cellSpacing * 2, renderContext.getWidth(), horizontalMargins, centering,
                cellSpacing, autoSize, layoutMode);

        lsv.applyLayout();

        // Total width from the solver; it becomes the table width and the right edge used to
        // mirror columns.
        int totalGap = lsv.getTotalGap();
        // The height attribute (default 0) is raised to min-height when min-height is larger.
        int minHeight = getIntAttribute("height", 0, false);
        int minHeightStyle = getIntAttribute("min-height", -1, false);
        if (minHeightStyle > 0 && minHeight < minHeightStyle) {
            minHeight = minHeightStyle;
        }
        RowSpanHeights spanHelper = new RowSpanHeights(getChildCount(), cellSpacing, minHeight);
        // Columns are mirrored for right-to-left text unless the document uses legacy RTL or is
        // generating RTF.
        boolean reversedRow = rtl && !getDocument().isLegacyRtl();
        if (getDocument().isRtfGeneration()) {
            reversedRow = false;
        }

        // First pass: each cell is laid out in its column span. In a mirrored row its x is
        // totalGap - startX - itemWidth; for example totalGap 300, startX 20 and width 100 give
        // 180.
        for (int rowIdx = 0; rowIdx < getChildCount(); rowIdx++) {
            Row cr = (Row) getChild(rowIdx);
            for (Iterator it2 = cr.childIterator(); it2.hasNext();) {
                TableCellElement cell = (TableCellElement) it2.next();
                int itemWidth = lsv.getSpanSize(cell, rowIdx);

                int startX = lsv.getSpanStart(cell, rowIdx);
                // The height comes from the cell's height attribute, then the table's, then the
                // table's current content height.
                int itemHeight = cell.getIntAttribute("height", -1, false);
                if (itemHeight < 0) {
                    itemHeight = getIntAttribute("height", -1, false);
                }
                if (itemHeight < 0) {
                    itemHeight = getContentHeight();
                }
                cell.layout(new RenderContext(reversedRow ? (totalGap - startX - itemWidth) : startX, 0,
                        itemWidth, itemHeight), layoutMode == 1 ? 2 : 0);
                // Only a cell given less than its narrowest width (getMaxWidth, the solver's minimum
                // size), or collapsed to 1, keeps the width it was given as its wide measure.
                if (itemWidth < cell.getMaxWidth() || itemWidth > 1 && cell.getWidth() == 1) {
                    cell.setMinWidth(itemWidth);
                }
                // Cells with a positive span count add their box height, and any height attribute
                // as a fixed height, over rows rowIdx to rowIdx + spanCount.
                int spanCount = spanHelper.getSpanCount(cells, rowIdx, cell);
                if (spanCount > 0) {
                    spanHelper.addHeight(rowIdx, rowIdx + spanCount, cell.getBoxHeight());
                    int heightAttr = cell.getHeightAttribute();
                    if (heightAttr > 0) {
                        spanHelper.addFixedHeight(rowIdx, rowIdx + spanCount, heightAttr);
                    }
                }
            }
        }
        // Must run after every height has been added and before the span heights and offsets are
        // read below.
        spanHelper.distribute();
        int offset = 0;
        int totalRowsGap = 0;
        for (int rowIdx = 0; rowIdx < getChildCount(); rowIdx++) {
            Row cr = (Row) getChild(rowIdx);
            int maxH = 0, minH = 0;
            // A row can fold away only when each of its slots holds one of its own cells; any cell
            // with height, a height attribute or shown empty cells keeps it.
            boolean gapApplied = isRowContained(cr.getCellVector(), rowIdx);
            int baseline = -1;
            for (Iterator it2 = cr.childIterator(); it2.hasNext();) {
                TableCellElement cell = (TableCellElement) it2.next();
                int spanCount = spanHelper.getSpanCount(cells, rowIdx, cell);
                if (spanCount <= 0) {
                    continue;
                }
                int spanHeight = spanHelper.getSpanHeight(cells, rowIdx, spanCount, cell);
                int spanOffset = spanHelper.getSpanOffset(cells, rowIdx, spanCount, cell);
                int cellHeight = cell.getComputedHeight();
                // An empty cell with no height attribute, while empty cells are hidden, gets zero
                // height.
                if (cellHeight <= 0 && (cell.getHeightAttribute() <= 0 && !showsEmptyCells())) {
                    spanHeight = 0;
                } else {
                    gapApplied = false;
                }
                // maxH tracks the largest span offset in the row and minH the largest span height.
                maxH = Math.max(maxH, spanOffset);
                minH = Math.max(minH, spanHeight);
                if (cell.needsAlignment()) {
                    String textAlign = cell.getAttribute("text-align", "left");
                    if (!"left".equalsIgnoreCase(textAlign)) {
                        // Non-left-aligned cells are laid out again at their final height
                        // spanHeight + 1, in the box they were first laid out in. The value read
                        // before the relayout is written back with setWidth afterwards.
                        int savedWidth = cell.getWidth();
                        cell.layout(new RenderContext(cell.getX() - cell.getMarginLeft() - cell.getBorderLeftWidth()
                                - cell.getPaddingLeft(), 0, cell.getBoxWidth(), spanHeight + 1),
                                layoutMode == 1 ? 2 : 0);
                        cell.setWidth(savedWidth);
                    }
                }
                // The final height and top are set after any relayout, and are shifted up by the
                // height of rows folded so far.
                cell.setBoxHeight(spanHeight);
                cell.setBorderBoxY(spanOffset - totalRowsGap);
                cr.setBorderBoxY(spanOffset - totalRowsGap);

                // alignment kinds: 1 = middle, 2 = bottom, 3 = baseline
                String verticalAlign = cell.getAttribute("vertical-align", "center", true);
                if ("middle".equalsIgnoreCase(verticalAlign) || "center".equalsIgnoreCase(verticalAlign)) {
                    // Top alignment, or any value not matched here, leaves the content where
                    // layout put it.
                    cell.alignContent(1, cellHeight);
                } else if ("bottom".equalsIgnoreCase(verticalAlign)) {
                    cell.alignContent(2, cellHeight);
                } else if ("baseline".equalsIgnoreCase(verticalAlign)) {
                    // The row's baseline is the largest cell baseline offset less 2. It starts at
                    // -1 and is applied only when positive, in the loop below, so all baseline
                    // cells in a row share one line.
                    baseline = Math.max(baseline, cell.getBaselineOffset() - 2);
                }
            } // cells in 1 row
            if (baseline > 0) {
                for (Iterator it2 = cr.childIterator(); it2.hasNext();) {
                    TableCellElement cell = (TableCellElement) it2.next();
                    if (spanHelper.getSpanCount(cells, rowIdx, cell) > 0) {
                        String verticalAlign = cell.getAttribute("vertical-align", "center", true);
                        if ("baseline".equalsIgnoreCase(verticalAlign)) {
                            cell.alignContent(3, baseline);
                        }
                    }
                }
            }
            cr.setX(offset);
            // The row is placed at offset with the table's full width, and its heights are taken
            // from this pass.
            cr.setRowContentHeight(maxH - totalRowsGap);
            cr.setWidth(totalGap);
            cr.setContentHeight(minH);

            // A folded row's height plus spacing is subtracted from every later row and from the
            // table height. Example: minH 12 and spacing 2 move the rows below up by 14.
            if (gapApplied) {
                totalRowsGap += minH + cellSpacing;
                cr.setGapApplied(true);
            }
        }
        // The trailing spacing and all folded rows are taken off the distributed total.
        setContentHeight(spanHelper.getTotalHeight() - cellSpacing - totalRowsGap);
        setWidth(lsv.getTotalGap());

    }

    /**
     * True when every slot of the row is found in the row's cell vector, compared by
     * Vector.contains.
     */
    private boolean isRowContained(Vector gapTest, int rowIndex) {
        for (int col = 0; col < cells[rowIndex].length; col++) {
            if (!gapTest.contains(cells[rowIndex][col])) {
                return false;
            }
        }
        return true;
    }

    private void applyCellSpacing(TableCellElement tce, TableCellElement[][] cells, int y1, int x1,
            int cellPadding) {
        // A cellpadding of 0 or more first overrides all four paddings of a cell that is not
        // skipped.
        if (!tce.isSkipped()) {
            if (cellPadding >= 0) {
                tce.setPaddingLeft(cellPadding);
                tce.setPaddingRight(cellPadding);
                tce.setPaddingTop(cellPadding);
                tce.setPaddingBottom(cellPadding);
            }
            tce.resolveBoxModel(tce, false);
        }
        // Right and bottom start as the cell's own paddings, top and left as 0. Where a
        // neighbour's padding already covers the space, only the excess is kept.
        TableCellElement right = tce;
        Spacing spacing = new Spacing(0, right.getPaddingRight(), right.getPaddingBottom(), 0);

        // In the first row the top is reduced by the table's own top padding. Lower down it is
        // reduced by the bottom padding of a different cell above. Example: above bottom 3 and own
        // top 5 give a top of 2.
        if (y1 == 0) {
            if (getPaddingTop() == 0) {
                spacing.setTop(tce.getPaddingTop());
            } else if (tce.getPaddingTop() > getPaddingTop()) {
                spacing.setTop(tce.getPaddingTop() - getPaddingTop());
            }
        } else {
            if (cells[y1 - 1][x1] != tce) {
                if (cells[y1 - 1][x1].getPaddingBottom() < tce.getPaddingTop()) {
                    spacing.setTop(tce.getPaddingTop() - cells[y1 - 1][x1].getPaddingBottom());
                }
            }
        }

        // A cell in the last row, or whose current rowspan reaches it, gives up as much bottom
        // padding as the table pads, down to 0.
        if (y1 == cells.length - 1 || (cells[y1][x1].getRowspan() + y1) == cells.length) {
            if (getPaddingBottom() >= spacing.getBottom()) {
                spacing.setBottom(0);
            } else {
                spacing.setBottom(spacing.getBottom() - getPaddingBottom());
            }
        }

        // Left follows the same rule as top, against the table's left padding or the cell to the
        // left.
        if (x1 == 0) {
            if (getPaddingLeft() == 0) {
                spacing.setLeft(tce.getPaddingLeft());
            } else if (tce.getPaddingLeft() > getPaddingLeft()) {
                spacing.setLeft(tce.getPaddingLeft() - getPaddingLeft());
            }
        } else {
            if (cells[y1][x1 - 1] != tce) {
                if (cells[y1][x1 - 1].getPaddingRight() < tce.getPaddingLeft()) {
                    spacing.setLeft(tce.getPaddingLeft() - cells[y1][x1 - 1].getPaddingRight());
                }
            }
        }
        // Right follows the same rule as bottom, against the first row's column count and the
        // cell's colspan.
        if (x1 == cells[0].length - 1 || (cells[y1][x1].getColspan() + x1) == cells[0].length) {
            if (getPaddingRight() >= spacing.getRight()) {
                spacing.setRight(0);
            } else {
                spacing.setRight(spacing.getRight() - getPaddingRight());
            }
        }
        tce.setPaddings(spacing.getTop(), spacing.getRight(), spacing.getBottom(), spacing.getLeft());
    }

    /**
     * Counts how many slots below and to the right hold the same reference without a break.
     * Example: A filling (0,0), (0,1), (1,0) and (1,1) gives rowspan 2 and colspan 2.
     */
    private void computeSpan(TableCellElement tce, int y1, int x1) {
        int rowspan = 1;
        int colspan = 1;
        for (int i = y1 + 1; i < cells.length; i++) {
            if (cells[i][x1] == tce) {
                rowspan++;
            } else {
                break;
            }
        }
        for (int i = x1 + 1; i < cells[y1].length; i++) {
            if (cells[y1][i] == tce) {
                colspan++;
            } else {
                break;
            }
        }
        tce.setRowspan(rowspan);
        tce.setColspan(colspan);
    }

    /**
     * Returns 0 unless the row asks for a check and one of its cells has no top padding. Otherwise
     * it returns the smallest positive bottom padding in the row above, plus spacing, or 0 if
     * there is none. Example: paddings 0, 4 and 2 give 2 + cellSpacing.
     */
    private int computeRowGap(Row row) {
        if (!row.needsGapCheck()) {
            return 0;
        }

        boolean needsGap = false;
        for (int i = 0; i < row.getChildCount(); i++) {
            TableCellElement cell = (TableCellElement) row.getChild(i);
            if (cell.getPaddingTop() < 1) {
                needsGap = true;
            }
        }
        if (!needsGap) {
            return 0;
        }

        int minPaddingBottom = -1;
        int index = row.getIndex() - 1;
        if (index >= 0) {
            Row aboveRow = getRow(index);
            if (aboveRow != null) {
                for (int i = 0; i < aboveRow.getChildCount(); i++) {
                    TableCellElement aboveCell = (TableCellElement) aboveRow.getChild(i);
                    int paddingBottom = aboveCell.getPaddingBottom();
                    if (paddingBottom > 0) {
                        if (minPaddingBottom < 0) {
                            minPaddingBottom = paddingBottom;
                        } else {
                            minPaddingBottom = Math.min(minPaddingBottom, paddingBottom);
                        }
                    }
                }
            }
        }
        if (minPaddingBottom < 0) {
            minPaddingBottom = 0;
        }
        if (minPaddingBottom > 0) {
            minPaddingBottom += cellSpacing;
        }
        return minPaddingBottom;
    }

    public void paint(int x, int y, Rectangle viewPortWin, Graphics g) {
        if (isHidden()) {
            return; // skip this table if not visible
        }
        // Cleared so the row loop below finds, once per paint, the row this page continues from.
        startRow = -1;

        // The document's table of contents table is laid out again from the saved context before
        // each paint.
        if (getDocument().isTocDefined() && this == getDocument().getTocTable()) {
            relayout();
        }

        // y is already the table's top; the breaks add getY() to the origin it is counted from.
        paintPageBreaks(y - getOuterY(), viewPortWin, g, 0);

        // A PDF table writer gets the whole table through paintBorders and nothing else is painted
        // here.
        if (g instanceof PdfTableGraphics) {
            paintBorders(x, y, viewPortWin, g);
            return;
        }
        int insetTop = getMarginTop() + x;
        int insetLeft = getOffsetX() + y;
        int newX = insetTop + getBorderLeftWidth();
        int newY = insetLeft + getMarginTop();
        // Published here for other code during paint, and set again before the row loop.
        currentY = newY;
        blockHeight = this.getContentHeight();

        // Position type 1 switches to absolute coordinates.
        if (getPositionType() == 1) {
            newX = toAbsoluteX(newX);
            newY = toAbsoluteY(newY);
        }

        // With page-break-inside avoid on a PDF page, a table that does not fit from its outer top
        // forces a page break and is painted later. This does not happen when it or an ancestor is
        // positioned with type 1, unless the document uses the legacy absolute address space.
        if (g instanceof PdfPageGraphics
                && !getDocument().isHeaderfooterGeneration()
                && getContentHeight() > 0
                && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false))) {
            if (!((PdfPageGraphics) g).fitsTheCurrentPage(newY - getMarginTop() - getPaddingTop(), getHeight())) {
                boolean insideAbsolute = getPositionType() == 1;
                // The parent chain is walked upward until a type 1 ancestor is found or the chain
                // ends.
                Element2 ancestor = (BlockElement) getParent();
                if (!insideAbsolute && ancestor != null) {
                    do {
                        if (ancestor.getPositionType() == 1) {
                            insideAbsolute = true;
                        }

                    } while (!insideAbsolute
                            && (ancestor = (Element2) ancestor.getParent()) != null);

                }
                if (!insideAbsolute || getDocument().isLegacyAbsoluteAddressSpace()) {
                    ((PdfPageGraphics) g).pageBreak(newY - getMarginTop() - getPaddingTop());
                    return;
                }
            }

            // A header row is kept with the first body row: if the two rows with their spacing do
            // not fit, the break comes before the table.
            Row rw = getRow(0);

            if (rw != null && rw.isHeader()) {
                int ht = rw.getHeight() + getCellSpacing();
                rw = getRow(1);
                if (rw != null) {
                    ht += rw.getHeight() + getCellSpacing();
                    if (!((PdfPageGraphics) g).fitsTheCurrentPage(newY, ht)) {
                        ((PdfPageGraphics) g).pageBreak(newY);
                        return;
                    }
                }
            }
        }
        // The clip in force on entry, restored after painting.
        Shape savedClip = g.getClip();
        boolean clipModified = false;
        boolean headerClipped = false;
        String clipStr = getAttribute("clip", null, false);

        // The clip attribute is honoured only for position type 1, relative to the table's outer
        // corner.
        if (clipStr != null && getPositionType() == 1) {
            Rectangle clippedRect = parseClipRect(
                    newX - getPaddingLeft() - getBorderLeftWidth() - getMarginLeft(),
                    newY - getPaddingTop() - getBorderTopWidth() - getMarginTop(),
                    clipStr);
            if (clippedRect != null) {
                g.setClip(clippedRect);
                clipModified = true;
            }
        }

        int placeholder = 0;
        // For PDF a placeholder is reserved before the rows, and the background is written into it
        // after the painted height is known. Other devices get the background at once.
        if (getDocument().isPdfGeneration()) {
            placeholder = ((PD4Device) g).addPlaceholder();
        } else {

            pageViewState = paintBackground(newX, newY, g, getWidth(), pageViewState, pageViewFailed);
            if (pageViewState == null) {
                pageViewFailed = true;
            }
        }
        // The window is turned into table-relative bounds, widened by 2 on each side. Example:
        // window y 1000, height 800 and newY 900 give yTop 98 and yBottom 902.
        double yTop = viewPortWin.getY() - 2 - newY;
        double yBottom = viewPortWin.getY() + viewPortWin.getHeight() - newY + 2;
        Row paintedRow = null;
        currentY = newY;
        blockHeight = 0;
        for (Iterator it = childIterator(); it.hasNext();) {
            Row row = (Row) it.next();
            // Rows fully above the window are skipped, and the loop stops at the first row
            // starting below it.
            if (row.getY() + row.getHeight() < yTop) {
                continue;
            }
            if (row.getY() > yBottom) {
                break;
            }
            // A table continued from an earlier page repeats its header rows at the top of this
            // page above its first row not yet done (one reaching more than 2 units into the
            // window); the rows from there on move down by their height, clipped below them so
            // that what the last page showed stays hidden, and the cells of the rows above are
            // not painted again.
            if (getStartRow() < 0 && row.getY() + row.getHeight() - 2 > yTop + 2
                    && getDocument().isPdfGeneration() && !getDocument().isHeaderfooterGeneration()) {
                // Returns 0 at the first row, when this row is already the start row, or when a
                // header row or cell lies outside the window.
                int headerHeight = paintHeaderRows(newX, (int) viewPortWin.getY(), viewPortWin, g, row.getIndex());
                if (headerHeight > 0) {
                    ((PD4Device) g).shiftOrigin(headerHeight);
                    // As a polygon the clip leaves the PDF writer's clip bottom unset, which a
                    // rectangle would set and so keep the rows crossing the page end from breaking.
                    int left = viewPortWin.x, right = left + viewPortWin.width;
                    int top = viewPortWin.y, bottom = top + viewPortWin.height;
                    g.setClip(new Polygon(new int[] {left, right, right, left},
                            new int[] {top, top, bottom, bottom}, 4));
                    clipModified = headerClipped = true;
                }
                // Set whether or not headers were painted, so the check runs once per paint.
                setStartRow(row.getIndex());
            }
            // The origin moves down by the row gap, except when table breaks are enabled and the
            // table starts with a header row.
            int gap = computeRowGap(row);
            if (gap > 0) {
                boolean shift = true;
                if (getDocument().isEnableTableBreaks()) {
                    Row firstRow = getRow(0);
                    if (firstRow != null) {
                        if (firstRow.isHeader()) {
                            shift = false;
                        }
                    }
                }
                if (shift) {
                    ((PD4Device) g).shiftOrigin(gap);
                }
            }
            row.paint(newX, newY, viewPortWin, g);
            // the painted part grows with each row; the frame and the background read it
            blockHeight = Math.max(blockHeight, row.getY() + row.getHeight());
        }
        if (placeholder > 0) {
            ((PD4Device) g).startPlaceholderWrite(placeholder);
            // The background height runs from the top to the bottom of the painted rows.
            pageViewState = paintBackground(newX, newY, g, getWidth(), currentY + blockHeight - newY, pageViewState, pageViewFailed);
            if (pageViewState == null) {
                pageViewFailed = true;
            }
            ((PD4Device) g).endPlaceholderWrite(placeholder);
        }

        // Cell pass. Rows before startRow are skipped; because rowCount is compared before it is
        // incremented, startRow 3 skips rows 0 to 2. A positive rowLimit stops after that many
        // rows.
        int rowCount = 0;
        boolean earlyBreak = false;
        for (Iterator it = childIterator(); it.hasNext();) {
            Row row = (Row) it.next();
            if (earlyBreak) {
                row.setBreakBefore(false);
            }
            if (rowCount++ < getStartRow()) {
                continue;
            }
            if (rowLimit > 0 && rowCount > rowLimit) {
                break;
            }

            // The device's page break count is taken before the row's cells, so a break caused by
            // this row can be detected.
            int pageCount = 0;
            if (g != null && getDocument().isPdfGeneration()) {
                pageCount = ((PD4Device) g).getPageBreaksNr();
            }
            if (getDocument().isPdfGeneration() && row.isSkippedOnPdf()) {
                continue;
            }
            boolean breakIt = false;
            for (Iterator it2 = row.childIterator(); it2.hasNext();) {
                TableCellElement cell = (TableCellElement) it2.next();
                // With no graphics each cell is written to standard output instead of painted.
                if (g == null) {
                    System.out.println(cell.toString());
                    continue;
                }
                // Cells above the window are skipped; a cell starting below it ends the row and
                // the pass.
                if (cell.getY() + cell.getHeight() < yTop) {
                    continue;
                }
                if (cell.getY() > yBottom) {
                    breakIt = true;
                    break;
                }
                cell.paint(newX, newY, viewPortWin, g);
                paintedRow = row;
            }
            if (g != null && getDocument().fix20130116 && getDocument().isPdfGeneration()) {
                if (!getDocument().isHeaderfooterGeneration()
                        && "avoid".equals(row.getAttribute("page-break-inside",
                                "auto", false))) {
                    // For PDF outside header and footer, a row marked avoid whose content height
                    // the device probe accepts gets a break after it while the device is not idle.
                    if (((PD4Device) g).probe(newY + row.getY(), row.getContentHeight())) {
                        if (!((PD4Device) g).isIdle()) {
                            row.setBreakAfter(true);
                        }
                    }
                }
            }
            // A page break during this row clears the row limit and clears break-before on every
            // row that follows.
            if (g != null && getDocument().isPdfGeneration()) {
                if (pageCount != ((PD4Device) g).getPageBreaksNr()) {
                    setRowLimit(-1);
                    earlyBreak = true;
                }
            }
            if (breakIt) {
                breakPage();
                break;
            }
        }
        // Overlays are painted only after all cells, again from startRow. The pass stops at a cell
        // starting within 2 of the window bottom, or after the last row that had a cell painted.
        rowCount = 0;
        for (Iterator it = childIterator(); it.hasNext();) {
            Row row = (Row) it.next();
            if (rowCount++ < getStartRow()) {
                continue;
            }
            boolean breakIt = false;
            for (Iterator it2 = row.childIterator(); it2.hasNext();) {
                TableCellElement cell = (TableCellElement) it2.next();
                if (g == null) {
                    continue;
                }
                if (cell.getY() + cell.getHeight() < yTop) {
                    continue;
                }
                if (cell.getY() >= yBottom - 2) {
                    breakIt = true;
                    break;
                }
                cell.paintOverlay(newX, newY, viewPortWin, g);
            }
            if (breakIt) {
                break;
            }
            if (row == paintedRow) {
                break;
            }
        }

        // Borders are drawn last, over cells and overlays.
        paintBorders(newX, newY, g, getWidth());
        if (g != null && clipModified) {
            // The header clip is popped: the saved clip, a rectangle at the document's top, would
            // hide what follows the table on a later page.
            g.setClip(headerClipped ? null : savedClip);
        }
    }

    public void paintBorders(int x, int y, Rectangle viewPortWin, Graphics g) {
        PdfTableGraphics ttg = (PdfTableGraphics) g;
        boolean warnabout = false;
        warnabout = "avoid".equalsIgnoreCase(getAttribute("page-break-inside",
                "auto", false));
        String tAlign = getAttribute("align", null, true);
        if (tAlign == null) {
            tAlign = getAttribute("text-align", null, true);
        }
        // The table counts as first unless a text sibling with non-blank text comes directly
        // before it; the backward walk stops at the first sibling that is not text.
        boolean isFirst = true;
        BlockElement parent = (BlockElement) getParent();
        if (parent != null) {
            int index = 0;
            while (index < parent.getChildCount()) {
                if (this == parent.getChild(index)) {
                    break;
                }
                index++;
            }
            for (int i = index - 1; i >= 0; i--) {
                DomNode sibling = parent.getChild(i);
                if (!(sibling instanceof ContentElement)) {
                    break;
                }
                ContentElement textNode = (ContentElement) sibling;
                if (!"".equals(textNode.getText().trim())) {
                    isFirst = false;
                    break;
                }
            }
        }
        int mt = getIntAttribute("margin-top", -1, false);
        int mb = getIntAttribute("margin-bottom", -1, false);
        ttg.beginTable(getColorAttribute("background-color", null, true), isFirst,
                getIntAttribute("margin-left", -1, false), mt,
                getIntAttribute("margin-right", -1, false), mb);

        // Without a table height, a cell with no height attribute gets height 32767 instead of its
        // laid-out height.
        boolean preciseHeight = getIntAttribute("height", -1, false) > 0;
        Color rowBack;
        Color borderColor = getColorAttribute("bordercolor",
                new Color(0xECE9D8), false);
        // Expects cells and the children to list the same rows in the same order, as complete
        // leaves them.
        for (int y1 = 0; y1 < cells.length; y1++) {
            PdfCellStyle[] border = new PdfCellStyle[cells[y1].length];
            Row row = getRow(y1);
            boolean warnAboutRow = "avoid".equalsIgnoreCase(row.getAttribute(
                    "page-break-inside", "auto", false));
            for (int x1 = 0; x1 < cells[y1].length; x1++) {
                int rowY = cells[y1][x1].getX() + cells[y1][x1].getWidth();
                border[x1] = new PdfCellStyle();
                border[x1].align = tAlign;
                border[x1].y = rowY;
                if (!preciseHeight && cells[y1][x1].getIntAttribute("height", -1, false) <= 0) {
                    border[x1].height = 32767;
                } else {
                    border[x1].height = cells[y1][x1].getHeight();
                }
                border[x1].margin.left = cells[y1][x1].getBorderLeftWidth();
                border[x1].margin.right = cells[y1][x1].getBorderRightWidth();
                border[x1].margin.top = cells[y1][x1].getBorderTopWidth();
                border[x1].margin.bottom = cells[y1][x1].getBorderBottomWidth();

                border[x1].padding.left = cells[y1][x1].getPaddingLeft();
                border[x1].padding.right = cells[y1][x1].getPaddingRight();
                border[x1].padding.top = cells[y1][x1].getPaddingTop();
                border[x1].padding.bottom = cells[y1][x1].getPaddingBottom();
                border[x1].borders = new PdfCellStyle.PdfCellBorders();

                Color edgeColor;
                if ((edgeColor = cells[y1][x1].getColorAttribute("border-top-color", borderColor, false)) != null) {
                    border[x1].borders.top = edgeColor;
                }
                if ((edgeColor = cells[y1][x1].getColorAttribute("border-left-color", borderColor, false)) != null) {
                    border[x1].borders.left = edgeColor;
                }
                if ((edgeColor = cells[y1][x1].getColorAttribute("border-bottom-color", borderColor, false)) != null) {
                    border[x1].borders.bottom = edgeColor;
                }
                if ((edgeColor = cells[y1][x1].getColorAttribute("border-right-color", borderColor, false)) != null) {
                    border[x1].borders.right = edgeColor;
                }
                border[x1].textAlign = cells[y1][x1].getAttribute("text-align",
                        row.getAttribute("text-align", null, false), false);
                border[x1].verticalAlign = cells[y1][x1].getAttribute("vertical-align",
                        row.getAttribute("vertical-align", null, false), false);
                rowBack = border[x1].backgroundColor = cells[y1][x1].getColorAttribute("background-color", null,
                        false);

                // Span flags compare by reference: same as the slot to the left, or the slot
                // above, or failing that the slot below.
                if (x1 > 0 && cells[y1][x1] == cells[y1][x1 - 1]) {
                    border[x1].sameAsLeft = true;
                }
                if (y1 > 0 && cells[y1][x1] == cells[y1 - 1][x1]) {
                    border[x1].sameAsAbove = true;
                } else if (y1 < cells.length - 1
                        && cells[y1][x1] == cells[y1 + 1][x1]) {
                    border[x1].sameAsBelow = true;
                }
                ttg.registerColor(rowBack);
            }
            // Break-inside avoidance from the table is passed for every row except the last.
            ttg.drawRow(border, row.getColorAttribute("background-color", null, false), warnabout && y1 < cells.length - 1, warnAboutRow, row.isHeader());
            for (int x1 = 0; x1 < cells[y1].length; x1++) {
                // A slot continuing the cell above is not painted; at the first slot of that span
                // the writer is told spanning and skipping are on. Later slots of a colspan are
                // not painted either.
                if (y1 > 0) {
                    if (cells[y1][x1] == cells[y1 - 1][x1]) {
                        if (!border[x1].sameAsLeft) {
                            ttg.setSpanning(true);
                            ttg.setSkipping(true);
                        }
                        continue;
                    }
                }
                if (!border[x1].sameAsLeft) {
                    cells[y1][x1].paint(x, y, viewPortWin, g);
                }
            }
            ttg.endRow();
        }
        ttg.endTable();
    }

    /**
     * Painting stopped at a row below the visible window; the rows from there on are painted with
     * the next page, so no row limit is kept for them.
     */
    private void breakPage() {
        setRowLimit(-1);
    }

    public int paintHeaderRows(int x, int y, Rectangle viewPortWin, Graphics g,
            int startRow) {
        // No headers are repeated at the first row, or when this row is already the start row.
        if (startRow == 0 || getStartRow() == startRow) {
            return 0;
        }
        Row rw;
        for (Iterator it2 = childIterator(); it2.hasNext();) {
            rw = (Row) it2.next();
            if (!rw.isHeader()) {
                break;
            }
            // Leading header rows are painted until the first body row. A header row outside the
            // window stops with 0, though earlier headers are already painted.
            if (y + rw.getY() + rw.getHeight() + 2 < viewPortWin.getY()) {
                return 0;
            }
            if (y + rw.getY() - 2 > viewPortWin.getY() + viewPortWin.getHeight()) {
                return 0;
            }
            rw.paint(x, y, viewPortWin, g);

        }
        int maxHeight = 0;
        for (Iterator it2 = childIterator(); it2.hasNext();) {
            rw = (Row) it2.next();
            if (!rw.isHeader()) {
                break;
            }
            // Each header row adds its content height, lowered to the smallest height plus spacing
            // of its non-empty cells. Example: content 30 with a cell height of 20 and spacing 2
            // adds 22.
            int rowHeight = rw.getContentHeight();

            TableCellElement cell;
            for (Iterator it = rw.childIterator(); it.hasNext();) {
                cell = (TableCellElement) it.next();
                if (g == null) {
                    System.out.println(cell.toString());
                    continue;
                }
                if (y + cell.getY() + cell.getHeight() + 2 < viewPortWin.getY()) {
                    return 0;
                }
                if (y + cell.getY() - 2 > viewPortWin.getY() + viewPortWin.getHeight()) {
                    return 0;
                }
                cell.paint(x, y, viewPortWin, g);
                cell.paintOverlay(x, y, viewPortWin, g);
                if (cell.getContentHeight() > 0) {
                    rowHeight = Math.min(rowHeight, cell.getHeight() + getCellSpacing());
                }
            }
            maxHeight += rowHeight;
        }
        return maxHeight;
    }

    /**
     * Checks the first slot of every row by reference; needs at least one row, as the other edge
     * checks do.
     */
    boolean isInLeftColumn(TableCellElement tce) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][0] == tce) {
                return true;
            }
        }
        return false;
    }

    boolean isInRightColumn(TableCellElement tce) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][cells[i].length - 1] == tce) {
                return true;
            }
        }
        return false;
    }

    boolean isInBottomRow(TableCellElement tce) {
        for (int i = 0; i < cells[cells.length - 1].length; i++) {
            if (cells[cells.length - 1][i] == tce) {
                return true;
            }
        }
        return false;

    }

    boolean isInTopRow(TableCellElement tce) {
        for (int i = 0; i < cells[0].length; i++) {
            if (cells[0][i] == tce) {
                return true;
            }
        }
        return false;
    }

    public int getRowLimit() {
        return rowLimit;
    }

    /**
     * -1 means no limit; a positive value stops paint's cell pass after that many rows.
     */
    public void setRowLimit(int i) {
        rowLimit = i;
    }

    public int getCellSpacing() {
        return cellSpacing;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    /**
     * Cached on first call: "show", or collapsed borders, shows empty cells; the default "inherit"
     * hides them when borders are not collapsed.
     */
    public boolean showsEmptyCells() {
        if (emptyCellsCache < 0) {
            if ("show".equalsIgnoreCase(getAttribute("empty-cells", "inherit", false))) {
                emptyCellsCache = 1;
            } else {
                if (collapsedBorders) {
                    emptyCellsCache = 1;
                } else {
                    emptyCellsCache = 0;
                }
            }
        }
        return emptyCellsCache > 0;
    }

    public boolean isCollapsed() {
        return collapsedBorders;
    }

}
