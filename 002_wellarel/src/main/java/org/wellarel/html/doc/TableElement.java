/*
 * Turns a tree of row and cell elements into a rectangular cell grid, lays it out, and paints it
 * either as plain graphics or through a PDF table API. normalizeGrid must run first: it builds
 * cellGrid and columnCount, where a spanned cell appears in every slot it covers. layoutContent
 * then takes column widths from ColumnLayout and row heights from LayoutGraph, and positions rows
 * and cells from their results. paint and paintPdfTable read the grid and the positions set by
 * layout. The pagination fields firstRow, breakLimit, pageBreakState and placeholderPending carry
 * state from one paint call to the next.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.wellarel.html.doc.util.ColumnLayout;
import org.wellarel.html.doc.util.LayoutGraph;
import org.wellarel.html.doc.view.PaintState;
import org.wellarel.html.util.BoxEdges;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.CellInfo;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfGraphics;
import org.wellarel.pd4ml.pdf.PdfPageSink;

public class TableElement extends Box {

    /**
     * Stays -1 until getColumnCount caches the first row's cell count, and normalizeGrid lowers it
     * by one per merged column; layoutContent treats a negative value as "no grid" and gives the
     * table zero height.
     */
    private int columnCount = -1;
    /**
     * Indexed [row][column]; a cell spanning several slots is the same reference in each of them,
     * so equal neighbours mark a span.
     */
    private TableCellElement[][] cellGrid = null;
    /**
     * Stays -1 until the first layout reads cellspacing or border-spacing; each layout of a
     * collapsed table forces it to 0.
     */
    private int spacing = -1;
    /**
     * Clone of the bounds from the last layoutContent call, replayed by relayout.
     */
    private LayoutContext bounds;
    private int layoutMode = 0;

    /**
     * When positive, the cell-painting pass stops after this many rows; layoutContent resets it to
     * -1, and so does a PDF page break during painting.
     */
    private int breakLimit = -1;
    /**
     * Paint passes skip rows whose running count is below this value; layoutContent and the start
     * of each paint set it to -1.
     */
    private int firstRow = -1;
    /**
     * Returned by paintFrame or paintFrameWithHeight and passed back to them on the next paint.
     */
    private PaintState pageBreakState;
    /**
     * Becomes true once a frame call returns a null state and is passed to later frame calls;
     * nothing shown sets it back to false.
     */
    private boolean placeholderPending = false;

    /**
     * Cache for showEmptyCells: -1 means not yet resolved, 1 means show and 0 means hide.
     */
    private int emptyCellsState = -1;
    private boolean collapsed = false;

    /**
     * Set when an element with CAPTION_CONTEXT_2 is added, so the next caption-context child gets
     * marked for a page break.
     */
    private boolean captionPending = false;
    /**
     * Column-context elements added while the table has no children; addChild turns them into
     * columnWidths.
     */
    private ArrayList spanlessCells;
    /**
     * Raw "width" attribute values, one per collected column element, handed to ColumnLayout; null
     * if any collected element has a colspan other than 1.
     */
    private Object[] columnWidths;
    public int contentY;
    public int breakOffset;


    public TableElement(Element parent, HashMap attributes, DisplayType displayType, Document source, BoxContext context) {
        super(parent, attributes, displayType, source, context);
        // The match ignores case, and a missing attribute leaves the separate border model in
        // place.
        collapsed = "collapse".equalsIgnoreCase(getAttribute("border-collapse", (String)null, false));
    }

    public String toString() {
        return "TableElement(" + getContext() + ") ";
    }

    public void normalizeGrid() {
        // Children with row, body or footer context are removed before counting, and the loops
        // below treat the remaining children as rows.
        if (children != null) {
            Iterator it = children.iterator();
            while (it.hasNext()) {
                Element element = (Element)it.next();

                if (element.getContext() == ROW_CONTEXT  ||
                    element.getContext() == BODY_CONTEXT  ||
                    element.getContext() == FOOTER_CONTEXT) {

                    it.remove();
                }
            }
        }

        // One zero-filled slot per child, shared by every row's countColumns call; the widest
        // result becomes the count that applyMaxSpan pads each row to.
        int[] columnCount = new int[getChildCount()];
        Arrays.fill(columnCount, 0);
		int maxColumnCount = 0;
        for (int j = 0; j < getChildCount(); j++) {
            int numColumns = getRow(j).countColumns(columnCount);
            maxColumnCount = Math.max(numColumns, maxColumnCount);
        }
        for (int j = 0; j < getChildCount(); j++)
            getRow(j).applyMaxSpan(maxColumnCount);

        for (int j = 0; j < getChildCount(); j++)
            getRow(j).finishRow();

        // drop rows that repeat the previous one or consist of span placeholders only
        TableCellElement[] previous = new TableCellElement[getColumnCount()];
        Iterator it = rowIterator();
        // matching turns true when any non-span slot differs from the same slot of the previous
        // row. A row is dropped when no such slot differs or when every slot is a SpanCell; for
        // example [A,B] after [A,B] is dropped. Because previous starts all null, the first row
        // holding a real cell is kept.
        while (it.hasNext()) {
            TableCellElement[] current = ((RowBox)it.next()).getCells();
            boolean matching = false;
            boolean spans = true;
            for (int i = 0; i < current.length; i++)
                if (!(current[i] instanceof SpanCell)) {
                    spans = false;

                    if (previous[i] != current[i]) {
                        matching = true;
                        break;
                    }
                }
            if (matching == false || spans == true)
                it.remove();
            // previous advances even past a dropped row, so each row is compared with the row just
            // before it in the original order.
            previous = current;
        }

        // The grid is rebuilt from the surviving rows only, so grid row indices match child
        // indices from here on.
        cellGrid = new TableCellElement[getChildCount()][];
        int rowIdx = 0;
        for (Iterator iter = rowIterator(); iter.hasNext();) {
            RowBox mrow = (RowBox)iter.next();
            cellGrid[rowIdx++] = mrow.getCells();
        }
        // drop columns that repeat the previous one or consist of span placeholders only
        for (int j = 0; j < getColumnCount() - 1; j++) {
            boolean spans = true;
            boolean different = false;
            for (int k = 0; k < getChildCount(); k++) {
                if (!(cellGrid[k][j + 1] instanceof SpanCell))
                    spans = false;
                if (cellGrid[k][j] != cellGrid[k][j + 1]) {
                    different = true;
                    spans = false;
                    break;
                }
            }
			if (different == false || spans == true) {
                if (spans == true)
                    j++;
	            this.columnCount--;
                for (int k = 0; k < getChildCount(); k++) {
                    RowBox row = getRow(k);
	                TableCellElement[] newCells = new TableCellElement[this.columnCount];
	                System.arraycopy(cellGrid[k], 0, newCells, 0, j);
	                // Copies the slots after the removed one; the guard skips this when the
	                // removed slot was the last.
	                if (j + 1 < cellGrid[k].length)
	                    System.arraycopy(cellGrid[k], j + 1, newCells, j, newCells.length - j);
	                cellGrid[k] = newCells;
                    row.setCells(newCells);
                }
                if (spans == true)
                    j--;
                j--;
            }
        }
    }

    /**
     * Matches by identity and returns -1 when the row is not a direct child.
     */
    public int indexOfRow(RowBox row) {
        for (int i = 0; i < getChildCount(); i++)
            if (row == getRow(i))
                return i;
        return -1;
	}

    /**
     * Returns null beyond the last child or when the child is not a RowBox.
     */
    public RowBox getRow(int i) {
        if (i >= getChildCount())
            return null;
        Box box = (Box)getChild(i);
        if (box instanceof RowBox) {
            return (RowBox)box;
        } else {
            return null;
        }
    }

    /**
     * Caches the first child's cell count. When there are no children it returns 0 without
     * caching, so a later call recounts.
     */
    public int getColumnCount() {
        if (columnCount < 0) {
            if (getChildCount() <= 0) {
                return 0;
            } else {
                columnCount = ((RowBox)getChild(0)).getCellCount();
            }
        }
        return columnCount;
    }

    /**
     * Only caption-context elements are appended as children here. Column-context elements seen
     * before the first child are collected in spanlessCells, and CAPTION_CONTEXT_2 only raises
     * captionPending.
     */
    public void addChild(Element element) {
        if (element.getContext() == CAPTION_CONTEXT) {
            // The flag is consumed by this one caption, and the element is cast to RowBox to mark
            // it.
            if (captionPending)
                ((RowBox)element).markForPageBreak(true);
            super.addChild(element);
            captionPending = false;
            // The first caption-context child after column elements were collected turns them into
            // per-column widths, for example widths "20%" and none give ["20%", null]. Any colspan
            // other than 1 abandons the list, and the collection is discarded either way.
            if (columnWidths == null && spanlessCells != null) {
                int idx = 0;
                columnWidths = new Object[spanlessCells.size()];
                for (Element cell : (ArrayList<Element>)spanlessCells) {
                    if (cell.getIntAttributeOrDefault("colspan", 1) != 1) {
                        columnWidths = null;
                        break;
                    }
                    Object width = cell.getAttributes().get("width");
                    columnWidths[idx++] = width;
                }
                spanlessCells.clear();
                spanlessCells = null;
            }
        }

        if (element.getContext() == COLUMN_CONTEXT) {
            // Column elements count only while the table is still empty.
            if (getChildCount() < 1) {
                if (spanlessCells == null)
                    spanlessCells = new ArrayList<Element>();
                spanlessCells.add(element);
            }
        }

        if (element.getContext() == CAPTION_CONTEXT_2)
            captionPending = true;
    }


    /**
     * Needs an earlier layoutContent call, since it replays the saved bounds and mode.
     */
    public void relayout() {
        layout(bounds, layoutMode);
    }

    public void layout(LayoutContext bounds, int mode) {
        layoutContent(bounds, mode);
    }

    /**
     * Runs in three passes. The first gives each cell its spans and width bounds and collects
     * per-row cell lists for ColumnLayout. The second lays out each cell at its column position
     * and adds row-height constraints to LayoutGraph. The third, after the graph is solved, places
     * rows and cells vertically, aligns their content and collapses rows with nothing to show.
     */
    public void layoutContent(LayoutContext bounds, int mode) {
        // Any break position from an earlier pagination is dropped, because row positions are
        // about to change.
        firstRow = -1;
        breakLimit = -1;

        // The clone keeps the original available width: the caller's object is narrowed by
        // setWidth further down, while this.bounds.getWidth() is what ColumnLayout receives and
        // what relayout replays.
        this.bounds = (LayoutContext)bounds.clone();
        this.layoutMode = mode;

        // Computed once: cellspacing defaults to 2 and is clamped to at least 0, then a
        // non-negative border-spacing replaces it. For example, cellspacing -3 with border-spacing
        // 5 gives 5.
        if (spacing < 0) {
            spacing = getIntAttribute("cellspacing", 2, false);
            spacing = Math.max(0, spacing);
            int bsatt = getIntAttributeOrDefault("border-spacing", -1);
            if (bsatt >= 0)
                spacing = bsatt;
        }

        boolean inner = false;
        if (collapsed) {
            spacing = 0;
            inner = true;
        }

        // Padding equal to the spacing on all four sides and the border setup happen only on the
        // first layout.
        if (!isLaidOut()) {
            setPadding(spacing, spacing, spacing, spacing);
            layoutBorders(this, inner);
        }

        int leftRightAdjust = getMarginLeft() + getMarginRight();
        int availableWidth = bounds.getWidth();
        int calculatedWidth = 0;
        boolean hasCalculatedWidth = false;

        // In mode 1, any width attribute means fill the available width minus the margins.
        // Otherwise a negative clamped width also means fill; a raw width is used as is; any other
        // value gets the margins added. For example, available 500 with margins 10 and 10 and a
        // fill result gives 480.
        if (getRawAttribute("width") != null && (mode == 1)) {
            hasCalculatedWidth = true;
            calculatedWidth = availableWidth - leftRightAdjust;
        } else {
            int width = getIntAttributeClamped("width", availableWidth, -1);
            if (width < 0) {
                hasCalculatedWidth = true;
                calculatedWidth = availableWidth - leftRightAdjust;
            } else if (getRawAttribute("width") != null) {
                calculatedWidth = width;
            } else {
                calculatedWidth = width + leftRightAdjust;
            }
        }

        // On mobile-optimized output, a width over the restriction falls back to the available
        // width and no longer counts as calculated.
        if (getLayoutContext().isMobileOptimize() && getLayoutContext().getMobileWidthRestriction() > 0 && calculatedWidth > getLayoutContext().getMobileWidthRestriction()) {
            hasCalculatedWidth = false;
            calculatedWidth = availableWidth - leftRightAdjust;
        }
        // This writes into the caller's bounds object, not into the saved clone.
        bounds.setWidth(calculatedWidth);
        setTop(-1);
        setWidth(-1);
        initBounds(bounds);

        // Nothing has built a grid, so the table takes no height and no cell is touched.
        if (columnCount < 0) {
            setHeight(0);
            return;
        }

        // Unless the mode is 2, it becomes 1 when there is no positive explicit width and either
        // it was already 1 or the clamped width is not positive; otherwise it becomes 0.
        if (mode != 2) {
            if (getIntAttribute("width", -1, false) <= 0 && (mode == 1 || getIntAttributeClamped("width", availableWidth, -1) <= 0))
                mode = 1;
            else
                mode = 0;
        }

        // -1 means no cellpadding attribute, and layoutCell then keeps each cell's own padding.
        int cellPadding = getIntAttribute("cellpadding", -1, false);
        // rows[r] receives each cell once, in the row where the cell first appears; cells
        // continuing a rowspan are left out because they are already in rows[r-1].
        List[] rows = new List[cellGrid.length];
        for (int rowIndex = 0; rowIndex < cellGrid.length; rowIndex++) {
            rows[rowIndex] = new ArrayList();

            for (int columnIndex = 0; columnIndex < cellGrid[rowIndex].length; columnIndex++) {
                TableCellElement cell = cellGrid[rowIndex][columnIndex];

                // In the collapsed model a slot that continues a rowspan from above is skipped,
                // and border merging is skipped for RTF output.
                if (collapsed == true) {
                    if (rowIndex > 0 && cell == cellGrid[rowIndex - 1][columnIndex])
                        continue;

                    if (!getLayoutContext().isRtfGeneration())
                        layoutCell(cell, cellGrid, rowIndex, columnIndex, cellPadding);
                }

                // last column covered by this cell
                int tempColumnIndex = columnIndex;
                // Scans from the right end back to the last slot holding this cell, so a
                // column-spanning cell is handled once. For example, in [A,A,B] column 0 jumps to
                // 1 and the loop moves on to B.
                for (int c = cellGrid[rowIndex].length - 1; c >= columnIndex; c--) {

                    if (cellGrid[rowIndex][c] == cell) {
                        tempColumnIndex = c;
                        break;
                    }
                }

                if (rowIndex <= 0 || !rows[rowIndex - 1].contains(cell)) {
                    cell.getMaxWidth();
                    cell.setWidthBounds(mode, Short.MAX_VALUE);
                    rows[rowIndex].add(cell);

                    setCellSpans(cell, rowIndex, columnIndex);
                }
                columnIndex = tempColumnIndex;
            }
        }

        int heightAdjust = getBorderLeft() + getBorderRight();

        // Receives the inner width widened by spacing on both sides and the unnarrowed available
        // width; the border sum is passed in the heightAdjust position.
        ColumnLayout columnLayout = new ColumnLayout(rows, cellGrid, columnWidths, columnCount, getInnerWidth() + 2 * spacing, this.bounds.getWidth(), leftRightAdjust, heightAdjust, spacing, hasCalculatedWidth, mode);

        columnLayout.layout();

        int totalWidth = columnLayout.getPreferredWidth();

        // A positive min-height raises the table height that LayoutGraph gets as its suggested
        // total.
        int suggestedHeight = getIntAttribute("height", 0, false);
        int minHeight = getIntAttribute("min-height", -1, false);
        if (minHeight > 0) {
            if (suggestedHeight < minHeight)
                suggestedHeight = minHeight;
        }

        LayoutGraph graph = new LayoutGraph(getChildCount(), spacing, suggestedHeight);

        // Mirrored layout applies only to non-legacy right-to-left tables and never to RTF output.
        boolean rtl = (isRtl && !getLayoutContext().isLegacyRtl());

        if (getLayoutContext().isRtfGeneration())
            rtl = false;

        for (int rowIndex = 0; rowIndex < getChildCount(); rowIndex++) {

            for (Iterator iterator = ((RowBox)getChild(rowIndex)).rowIterator(); iterator.hasNext();) {
                Object cellObject = iterator.next();

                if (!(cellObject instanceof TableCellElement)) {
                    continue;
                }

                TableCellElement cell = (TableCellElement)cellObject;

                int cellLeft = columnLayout.getCellPosition(cell, rowIndex);
                int cellWidth = columnLayout.getSpanWidth(cell, rowIndex);

                // Height falls back from the cell's own height, to the table's height, to the
                // table's inner height.
                int cellHeight = cell.getIntAttribute("height", -1, false);
                if (cellHeight < 0)
                    cellHeight = getIntAttribute("height", -1, false);
                if (cellHeight < 0)
                    cellHeight = getInnerHeight();

                // In right-to-left mode the first argument becomes totalWidth - cellWidth -
                // cellLeft; for example total 300, left 100 and width 50 give 150. Table mode 1
                // lays the cell out in mode 2, and any other mode in mode 0.
                cell.layout(new LayoutContext(rtl ? totalWidth - cellWidth - cellLeft : cellWidth, 0, cellLeft, cellHeight), mode == 1 ? 2 : 0);

                if (cellLeft < cell.getOuterHeight() || (cellLeft > 1 && cell.getInnerWidth() == 1)) {

                    cell.setColumnWidth(cellLeft);
                }

                // A positive span adds a minimum over rows rowIndex to rowIndex + rowSpan taken
                // from the laid-out cell, plus a maximum when the cell reports a positive rowspan
                // height.
                int rowSpan = graph.getRowSpan(cellGrid, rowIndex, cell);

                if (rowSpan > 0) {
                    graph.addMinConstraint(rowIndex, rowIndex + rowSpan, cell.getOuterWidth());
                    int maxHeight = cell.getRowspanHeight();
                    if (maxHeight > 0)
                        graph.addMaxConstraint(rowIndex, rowIndex + rowSpan, maxHeight);
                }
            }

        }

        // Must run before the third pass, which reads start positions, height spans and the total
        // size from the graph.
        graph.solve();

        int startPosition = 0;
        int verticalAdjust = 0;

        for (int rowIndex = 0; rowIndex < getChildCount(); rowIndex++) {
            RowBox row = (RowBox)getChild(rowIndex);
            Iterator iterator = row.rowIterator();

            int heightBelow = 0;
            int spacingAdjust = 0;
            // Starts true only if every slot of this row is in the vector returned by
            // isPageBreakBefore; a visible cell below clears it.
            boolean emptyRow = allCellsIn(row.isPageBreakBefore(), rowIndex);

            int baseline = -1;

            while (iterator.hasNext()) {
                Object cellObject = iterator.next();

                if (!(cellObject instanceof TableCellElement)) {
                    continue;
                }

                TableCellElement cell = (TableCellElement)cellObject;

                int cellRowspan = graph.getRowSpan(cellGrid, rowIndex, cell);
                if (cellRowspan <= 0) {
                    continue;
                }

                int cellHeightSpan = graph.getHeightSpan(cellGrid, rowIndex, cellRowspan, cell);

                int cellPosition = graph.getStartPosition(cellGrid, rowIndex, cellRowspan, cell);
                int rowSpanHeight = cell.getRowHeight();

                // A cell with no row height, no rowspan height and hidden empty cells gets a zero
                // height span, so it adds nothing to the row height.
                if (rowSpanHeight > 0 || cell.getRowspanHeight() > 0 || showEmptyCells()) {
                    emptyRow = false;
                } else {
                    cellHeightSpan = 0;
                }

                // The row takes the largest start position and the largest height span among its
                // cells.
                heightBelow = Math.max(heightBelow, cellPosition);
                spacingAdjust = Math.max(spacingAdjust, cellHeightSpan);

                // An overflowing cell that is not left-aligned is laid out again with its final
                // height, and its earlier width is restored afterwards.
                if (cell.hasOverflow() && !"left".equalsIgnoreCase(cell.getAttributeOrDefault("text-align", "left"))) {
                    int width = cell.getInnerWidth();
                    cell.layout(new LayoutContext(cell.getContentLeft(), 0, cell.getInnerWidth(), cellHeightSpan + 1), mode == 1 ? 2 : 0);
                    cell.setWidth(width);
                }

                cell.setContentHeight(cellHeightSpan);
                // Subtracting verticalAdjust pulls cells and rows up past the empty rows collapsed
                // above them.
                cell.setOffsetY(cellPosition - verticalAdjust);
                row.setOffsetY(cellPosition - verticalAdjust);

                // The default is center. middle or center maps to alignContent(1) and bottom to 2;
                // baseline only records the largest baseline minus 2 here; any other value leaves
                // the content where it was laid out.
                String verticalAlign = cell.getAttribute("vertical-align", "center", true);

                if ("middle".equalsIgnoreCase(verticalAlign) || "center".equalsIgnoreCase(verticalAlign)) {
                    cell.alignContent(1, rowSpanHeight);
                } else if ("bottom".equalsIgnoreCase(verticalAlign)) {
                    cell.alignContent(2, rowSpanHeight);
                } else if ("baseline".equalsIgnoreCase(verticalAlign)) {
                    baseline = Math.max(baseline, cell.getBaseline() - 2);
                }
            }

            // Cells with baseline alignment are aligned in a second loop because the shared
            // baseline is known only after all of the row's cells have been seen.
            if (baseline > 0) {
                Iterator iterator1 = row.rowIterator();
                while (iterator1.hasNext()) {
                    TableCellElement cell = (TableCellElement)iterator1.next();
                    int cellRowspan1 = graph.getRowSpan(cellGrid, rowIndex, cell);
                    if (cellRowspan1 <= 0) {
                        continue;
                    }

                    String verticalAlign = cell.getAttribute("vertical-align", "center", true);

                    if ("baseline".equalsIgnoreCase(verticalAlign))
                        cell.alignContent(3, baseline);
                }

            }

            row.setTop(startPosition);
            row.setHeightBelow(heightBelow - verticalAdjust);
            row.setWidth(totalWidth);
            row.setHeight(spacingAdjust);

            // rows without visible content are collapsed
            if (emptyRow) {
                // The empty row's height plus one spacing is removed from every later row and from
                // the table height; for example, height 20 with spacing 2 shifts later rows up by
                // 22.
                verticalAdjust += spacingAdjust + spacing;
                row.setFollowsBreak(true);
            }
        }

        // One trailing spacing is taken off the graph's total, along with the collapsed amount.
        setHeight(graph.getTotalSize() - spacing - verticalAdjust);
        setWidth(columnLayout.getPreferredWidth());
    }

    /**
     * Uses contains, so membership follows equals; a row with no slots returns true.
     */
    private boolean allCellsIn(Vector seenCells, int row) {
        for (int i = 0; i < cellGrid[row].length; i++)
            if (!seenCells.contains(cellGrid[row][i]))
                return false;
        return true;
    }

    // merges the cell's borders with its neighbours' and the table's for the collapsed border model
    private void layoutCell(TableCellElement cell, TableCellElement[][] cells, int row, int column, int padding) {
        // Padding and borders are set only on the first layout, and cellpadding applies only when
        // it is 0 or more.
        if (!cell.isLaidOut()) {
            if (padding >= 0) {
                cell.setLeftPadding(padding);
                cell.setRightPadding(padding);
                cell.setTopPadding(padding);
                cell.setBottomPadding(padding);
            }
            cell.layoutBorders(cell, false);
        }
        TableCellElement current = cell;
        // Starts from the cell's own right and bottom borders with top and left at 0. The left and
        // top edges keep only the width by which the cell's border exceeds the neighbour's or
        // table's border on that side.
        BoxEdges edges = new BoxEdges(0, current.getBorderRight(), current.getBorderBottom(), 0);
        // In the first row, a table without a top border leaves the cell's full top; otherwise
        // only the excess counts, for example cell 3 and table 2 give 1. In lower rows the top
        // stays 0 unless a different cell above has a thinner bottom border.
        if (row == 0) {
            if (getBorderTop() == 0) {
                edges.setTop(current.getBorderTop());
            } else if (current.getBorderTop() > getBorderTop())
                edges.setTop(current.getBorderTop() - getBorderTop());
        } else if (cellGrid[row - 1][column] != cell && cellGrid[row - 1][column].getBorderBottom() < current.getBorderTop())
            edges.setTop(current.getBorderTop() - cellGrid[row - 1][column].getBorderBottom());

        // A cell in the last row, or spanning down to it, keeps only the excess of its bottom
        // border over the table's bottom border, and 0 when the table's is at least as thick.
        if (row == cellGrid.length - 1 || cellGrid[row][column].getOuterHeightSpan() + row == cellGrid.length) {
            if (getBorderBottom() >= edges.getBottom())
                edges.setBottom(0);
            else {
                edges.setBottom(edges.getBottom() - getBorderBottom());
            }
        }

        if (column == 0) {
            if (getBorderLeft() == 0) {
                edges.setLeft(current.getBorderLeft());
            } else if (current.getBorderLeft() > getBorderLeft()) {
                edges.setLeft(current.getBorderLeft() - getBorderLeft());
            }
        } else if (cellGrid[row][column - 1] != cell && cellGrid[row][column - 1].getBorderRight() < current.getBorderLeft())
            edges.setLeft(current.getBorderLeft() - cellGrid[row][column - 1].getBorderRight());

        // Same rule for the right edge when the cell is in the last column or spans to it.
        if (column == cellGrid[0].length - 1 || cellGrid[row][column].getColspan() + column == cellGrid[0].length) {
            if (getBorderRight() >= edges.getRight())
                edges.setRight(0);
            else {
                edges.setRight(edges.getRight() - getBorderRight());
            }
        }
        // setBounds takes the sides in the order top, right, bottom, left.
        cell.setBounds(edges.getTop(), edges.getRight(), edges.getBottom(), edges.getLeft());
    }

    /**
     * Counts identical references down the column and along the row from the cell's first slot;
     * for example, a cell filling [1][2], [2][2] and [1][3] gets rowspan 2 and colspan 2.
     */
    private void setCellSpans(TableCellElement cell, int row, int column) {
        int height = 1;
        for (int i = row + 1; i < cellGrid.length && cellGrid[i][column] == cell; i++) {
            height++;
        }

        int width = 1;
        for (int i = column + 1; i < cellGrid[row].length && cellGrid[row][i] == cell; i++) {
            width++;
        }

        cell.setRowspan(height);
        cell.setColspan(width);
    }

    /**
     * Returns 0 unless the row is breakable and some child has no top border. Otherwise it returns
     * the thinnest positive bottom border in the previous row, plus spacing when that is positive;
     * for example bottoms 3, 1 and 0 with spacing 2 give 3.
     */
    private int rowOffset(RowBox row) {
        if (!row.isBreakable())
            return 0;

        boolean hasSplitCell = false;
        for (int index = 0; index < row.getChildCount(); index++) {
            Element node = row.getChild(index);
            if (((TableCellElement)node).getBorderTop() < 1)
                hasSplitCell = true;
        }

        if (!hasSplitCell)
            return 0;

        int offset = -1;

        int previousRowIndex = row.getIndex() - 1;
        if (previousRowIndex >= 0) {
            RowBox previousRow = getRow(previousRowIndex);
            if (previousRow != null)
                for (int i = 0; i < previousRow.getChildCount(); i++) {
                    Element node = previousRow.getChild(i);
                    if (!(node instanceof TableCellElement))
                        continue;
                    TableCellElement cell = (TableCellElement)node;
                    int borderBottom = cell.getBorderBottom();
                    if (borderBottom > 0) {
                        if (offset < 0)
                            offset = borderBottom;
                        else
                            offset = Math.min(offset, borderBottom);
                    }
                }
        }
        if (offset < 0)
            offset = 0;
        if (offset > 0)
            offset += spacing;
        return offset;
    }

    /**
     * Paints in order: background, optional page-break checks, frame, rows, cells, cell content
     * and finally borders. The three row loops each limit themselves to the dirty band.
     */
    public void paint(int x, int y, Rectangle dirty, Graphics g) {
        if (isHidden()) {
            return;
        }
        firstRow = -1;

        // The table registered as the table of contents is laid out again before every paint.
        if (getLayoutContext().isTocDefined() && (this == getLayoutContext().getTocTable())) {
            relayout();
        }

        paintBackground(y, dirty, g, 0);

        // PDF graphics take the separate table path and skip the frame, border and clip handling
        // below.
        if (g instanceof PdfGraphics) {
            paintPdfTable(x, y, dirty, g);
            return;
        }

        x += getLeft();
        y += getTop();


        x += getContentOffsetX();


        // contentY and breakOffset start from this position and are set again before the row pass.
        y += getBreakRowSpacing();
        contentY = y;
        breakOffset = getInnerHeight();

        if (getFloatMode() == 1) {
            x = getPaddingLeftBoundary(x);
            y = getPaddingTopBoundary(y);
        }

        // For page output outside header or footer generation, page-break-inside avoid moves a
        // table that does not fit to the next page and paints nothing now. This happens unless the
        // table or an ancestor floats and the legacy absolute address space is off. The ancestor
        // walk casts the parent to BlockBox.
        if (g instanceof PdfPageSink) {
            boolean presentable = !(getLayoutContext().isHeaderfooterGeneration());
            if (presentable && getInnerHeight() > 0) {
                String atPageBreak = getAttribute("page-break-inside", "auto", false);
                if ("avoid".equalsIgnoreCase(atPageBreak)) {
                    boolean fits = ((PdfPageSink)g).fitsTheCurrentPage(y - getMarginTop() - getBorderTop(), getOuterWidth());

                    if (!fits) {
                        boolean floating = (getFloatMode() == 1);
                        Box currentBox;
                        currentBox = (BlockBox)getParent();

                        if (!floating) {
                            if (currentBox != null) do {
                                if (currentBox.getFloatMode() == 1)
                                    floating = true;
                            } while (!floating && (currentBox = (Box)currentBox.getParent()) != null);
                        }

                        if (!floating || getLayoutContext().isLegacyAbsoluteAddressSpace()) {
                            ((PdfPageSink)g).pageBreak(y - getMarginTop() - getBorderTop());
                            return;
                        }
                    }
                    // keep a header row together with the first body row
                    RowBox firstRow = getRow(0);
                    if (firstRow != null && firstRow.isHeader()) {
                        // Sums getOuterWidth plus spacing for the first two rows and breaks the
                        // page before the table when that sum does not fit; a header row without a
                        // second row is not checked.
                        int headersHeight = firstRow.getOuterWidth() + getCellSpacing();
                        RowBox secondRow = getRow(1);

                        if (secondRow != null) {
                            headersHeight += secondRow.getOuterWidth() + getCellSpacing();
                            if (!((PdfPageSink)g).fitsTheCurrentPage(y, headersHeight)) {
                                ((PdfPageSink)g).pageBreak(y);
                                return;
                            }
                        }
                    }
                }
            }
        }

        Shape origClip = g.getClip();
        boolean isClipped = false;

        String clipString = getAttribute("clip", (String)null, false);

        // Clipping applies only to floating tables with a clip attribute, and the original clip is
        // restored at the end.
        if (clipString != null && getFloatMode() == 1) {
            Rectangle absoluteClip = getClipRectangle(x - getBorderLeft() - getPaddingLeft() - getMarginLeft(), y - getBorderTop() - getPaddingTop() - getMarginTop(), clipString);
            if (absoluteClip != null) {
                g.setClip(absoluteClip);
                isClipped = true;
            }
        }

        // PDF generation reserves a placeholder and fills the frame after the rows are painted;
        // other output paints the frame now.
        int placeholder = 0;
        if (getLayoutContext().isPdfGeneration()) {
            placeholder = ((PD4Device)g).addPlaceholder();
        } else {
            pageBreakState = paintFrame(x, y, g, getInnerWidth(), pageBreakState, placeholderPending);
            if (pageBreakState == null) {
                placeholderPending = true;
            }
        }

        int rowsHeight = 0;
        // The dirty band is taken relative to the table's y with 2 units of slack at each end.
        double minY = dirty.getY() - 2.0D - y;
        double maxY = dirty.getY() + dirty.getHeight() - y + 2.0D;
        RowBox lastRow = null;

        contentY = y;
        breakOffset = 0;

        Iterator iterator = rowIterator();

        // Row pass: rows above the band are skipped and the loop stops at the first row below it.
        // Each row's origin shift from rowOffset is applied unless table breaks are enabled and
        // the first row is a header.
        while (iterator.hasNext()) {
            RowBox row = (RowBox)iterator.next();

            if (row.getY() + row.getOuterWidth() < minY)
                continue;
            if (row.getY() > maxY)
                break;
            int offset = rowOffset(row);

            if (offset > 0) {
                boolean tfExtra = true;
                if (getLayoutContext().isEnableTableBreaks()) {
                    RowBox firstRow = getRow(0);
                    if (firstRow != null && firstRow.isHeader())
                        tfExtra = false;
                }
                if (tfExtra) {
                    ((PD4Device)g).shiftOrigin(offset);
                }
            }

            row.paint(x, y, dirty, g);
        }

        if (!iterator.hasNext()) {
        }

        // The frame height is taken from contentY and breakOffset as they stand after the row
        // pass.
        if (placeholder > 0) {
            ((PD4Device)g).startPlaceholderWrite(placeholder);
            pageBreakState = paintFrameWithHeight(x, y, g, getInnerWidth(), contentY + breakOffset - y, pageBreakState, placeholderPending);

            if (pageBreakState == null) {
                placeholderPending = true;
            }
            ((PD4Device)g).endPlaceholderWrite(placeholder);
        }

        int count = 0;
        boolean moreRows = false;
        iterator = rowIterator();

        // Cell pass: rows below firstRow are skipped, the pass stops after breakLimit rows, and
        // repeat-header rows are left out in PDF generation. Once a row causes a PDF page break,
        // every later row has breaking disabled and breakLimit is cleared.
        while (iterator.hasNext()) {
            RowBox row = (RowBox)iterator.next();
            if ((moreRows)) {
                row.setBreakEnabled(false);
            }

            if (count++ < getFirstRow())
                continue;

            if (breakLimit > 0 && count > breakLimit)
                break;

            int oldPagesNr = 0;
            if (g != null && getLayoutContext().isPdfGeneration()) {
                oldPagesNr = ((PD4Device)g).getPageBreaksNr();
            }

            if (getLayoutContext().isPdfGeneration() && row.isRepeatHeader()) {
                continue;
            }

            boolean foundReal = false;
            for (Iterator iter = row.rowIterator(); iter.hasNext();) {
                Object cellObject = iter.next();

                if (!(cellObject instanceof TableCellElement)) {
                    continue;
                }

                TableCellElement cell = (TableCellElement)cellObject;

                // Without a graphics object each cell is printed to standard output instead of
                // painted.
                if (g == null) {
                    System.out.println(cell.toString());
                    continue;
                }

                if (cell.getY() + cell.getOuterWidth() < minY)
                    continue;
                // A cell starting below the band ends the pass and marks a page break after this
                // row.
                if (cell.getY() > maxY) {
                    foundReal = true;
                    break;
                }

                cell.paint(x, y, dirty, g);

                lastRow = row;

            }

            // While probing, a row with page-break-inside avoid gets a probe break when the
            // device's probe succeeds and the device is not idle.
            if (g != null && getLayoutContext().probing && getLayoutContext().isPdfGeneration() && !getLayoutContext().isHeaderfooterGeneration()) {
                String atPageBreak = row.getAttribute("page-break-inside", "auto", false);
                if (("avoid".equals(atPageBreak)) && (((PD4Device)g).probe(y + row.getTop(), row.getInnerHeight())) && (!((PD4Device)g).isIdle())) {
                    row.setProbeBreak(true);
                }
            }

            if (g != null && getLayoutContext().isPdfGeneration() && oldPagesNr != ((PD4Device)g).getPageBreaksNr()) {
                moreRows = true;
                setBreakRow(-1);
            }

            if (foundReal) {
                markPageBreak();
                break;
            }

        }

        // Content pass: cell content is painted after all cell boxes, stopping at a cell starting
        // within 2 units of the band's end or after lastRow. When no cell was painted, lastRow is
        // null and only the band check can stop the loop.
        count = 0;
        for (iterator = rowIterator(); iterator.hasNext();) {
            RowBox row = (RowBox)iterator.next();

            if (count++ < getFirstRow()) {
                continue;
            }

            boolean reallyDrawn = false;
            for (Iterator iter = row.rowIterator(); iter.hasNext();) {
                Object cellObject = iter.next();

                if (!(cellObject instanceof TableCellElement)) {
                    continue;
                }

                TableCellElement cell = (TableCellElement)cellObject;

                if (g == null)
                    continue;
                if (cell.getY() + cell.getOuterWidth() < minY)
                    continue;
                if (cell.getY() >= maxY - 2.0D) {
                    reallyDrawn = true;
                    break;
                }

                cell.paintContent(x, y, dirty, g);
            }

            if (reallyDrawn || row == lastRow)
                break;
        }

        paintBorders(x, y, g, getInnerWidth());
        if (g != null && isClipped) g.setClip(origClip);
    }

    public void paintPdfTable(int x, int y, Rectangle dirty, Graphics g) {
        PdfGraphics pdfg = (PdfGraphics)g;
        // A table with page-break-inside avoid asks beginRow to keep each row but the last with
        // the next one.
        boolean noBreak = "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false));

        // align falls back to text-align when it is absent.
        String align = getAttribute("align", (String)null, true);
        if (align == null) {
            align = getAttribute("text-align", (String)null, true);
        }

        int i;
        boolean first = true;
        BlockBox parent = (BlockBox)getParent();
        if (parent != null) {

            // Finds the table's index among its parent's children and then checks the nearest
            // earlier sibling.
            for (i = 0; i < parent.getChildCount()
                    && this != parent.getChild(i); i++)
                ;
            // the table is "first" unless preceded by non-blank text or a break
            for (i--; i >= 0; i--) {
                Element el = parent.getChild(i);
                // Whitespace-only text is skipped. Non-blank text or a break clears first, and any
                // other element ends the search with first unchanged.
                if (el instanceof DeferredNode) {
                    if ("".equals(((DeferredNode)el).getText().trim()))
                        continue;
                    first = false;
                    break;
                }
                if (el instanceof BreakBox)
                    first = false;
                break;
            }
        }

        // When the parent has block context, the padding-left and margin-left of every Box
        // ancestor are added to the left margin passed to beginTable.
        int dx = 0;
        if (getParent().getContext() == BaseBox.BLOCK_CONTEXT) {
            for (Element el = getParent(); el instanceof Box; el = el.getParent()) {
                dx += el.getIntAttribute("padding-left", 0, false) + el.getIntAttribute("margin-left", 0, false);
            }
        }

        int topMargin = getIntAttribute("margin-top", -1, false);
        int bottomMargin = getIntAttribute("margin-bottom", -1, false);

        pdfg.beginTable(
                getColorAttribute("background-color", (Color)null, true),
                first, getOuterHeight(),
                getIntAttribute("margin-left", -1, false) + dx,
                topMargin,
                getIntAttribute("margin-right", -1, false), bottomMargin);

        // With neither a positive table height nor a positive cell height, a cell's height is sent
        // as Short.MAX_VALUE.
        boolean forcedWidth = getIntAttribute("height", -1, false) > 0;
        Color defColor = new Color(0xece9d8);
        // A fixed colour is the default when bordercolor is absent, and each side's border colour
        // falls back to the result.
        Color borderDefColor = getColorAttribute("bordercolor", defColor, false);

        for (i = 0; i < cellGrid.length; i++) {
            // One CellInfo per slot, so a spanned cell is described in every slot it covers.
            CellInfo[] infos = new CellInfo[cellGrid[i].length];

            RowBox currentRow = getRow(i);
            boolean noRowBreak = "avoid".equalsIgnoreCase(currentRow.getAttribute("page-break-inside", "auto", false));

            for (int j = 0; j < cellGrid[i].length; j++) {
                int totalWidth = cellGrid[i][j].getOuterHeight() + cellGrid[i][j].getLeft() - getBorderRight() - getBorderLeft() - getMarginRight() - getMarginLeft();
                infos[j] = new CellInfo();

                infos[j].tableAlign = align;
                infos[j].width = totalWidth;

                if (!forcedWidth && cellGrid[i][j].getIntAttribute("height", -1, false) <= 0)
                    infos[j].height = Short.MAX_VALUE;
                else
                    infos[j].height = cellGrid[i][j].getOuterWidth();

                infos[j].padding.left = cellGrid[i][j].getPaddingLeft();
                infos[j].padding.right = cellGrid[i][j].getPaddingRight();
                infos[j].padding.top = cellGrid[i][j].getPaddingTop();
                infos[j].padding.bottom = cellGrid[i][j].getPaddingBottom();

                infos[j].border.left = cellGrid[i][j].getBorderLeft();
                infos[j].border.right = cellGrid[i][j].getBorderRight();
                infos[j].border.top = cellGrid[i][j].getBorderTop();
                infos[j].border.bottom = cellGrid[i][j].getBorderBottom();

                // For RTF output, a cell side with no border of its own takes the table's border
                // on that side when the position check shown holds and the table border is
                // positive.
                boolean isRtfGen = getLayoutContext().isRtfGeneration();
                if (infos[j].border.left <= 0) {
                    if (isRtfGen && cellGrid[i][j].isFirstCell()) {
                        if (getBorderLeft() > 0) infos[j].border.left = getBorderLeft(); //border for whole table
                    }
                }
                if (infos[j].border.right <= 0) {
                    if (isRtfGen && cellGrid[i][j].isLastCell()) {
                        if (getBorderRight() > 0) infos[j].border.right = getBorderRight(); //border for whole table
                    }
                }
                if (infos[j].border.top <= 0) {
                    if (isRtfGen && cellGrid[i][j].isLastRow()) {
                        if (getBorderTop() > 0) infos[j].border.top = getBorderTop(); //border for whole table
                    }
                }
                if (infos[j].border.bottom <= 0) {
                    if (isRtfGen && cellGrid[i][j].isFirstRow()) {
                        if (getBorderBottom() > 0) infos[j].border.bottom = getBorderBottom(); //border for whole table
                    }
                }

                infos[j].borderColors = new CellInfo.BorderColors();

                Color color = cellGrid[i][j].getColorAttribute("border-top-color", borderDefColor, false);
                if (color != null)
                    infos[j].borderColors.top = color;

                color = cellGrid[i][j].getColorAttribute("border-left-color", borderDefColor, false);
                if (color != null)
                    infos[j].borderColors.left = color;

                color = cellGrid[i][j].getColorAttribute("border-bottom-color", borderDefColor, false);
                if (color != null)
                    infos[j].borderColors.bottom = color;

                color = cellGrid[i][j].getColorAttribute("border-right-color", borderDefColor, false);
                if (color != null)
                    infos[j].borderColors.right = color;

                // Text and vertical alignment fall back to the row's attribute when the cell has
                // none.
                infos[j].textAlign = cellGrid[i][j].getAttribute("text-align",
                        currentRow.getAttribute("text-align", (String)null, false),
                        false);
                infos[j].verticalAlign = cellGrid[i][j].getAttribute("vertical-align",
                        currentRow.getAttribute("vertical-align", (String)null, false),
                        false);
                infos[j].background = cellGrid[i][j].getColorAttribute("background-color", (Color)null, false);

                // A slot equal to the one on its left is a horizontal continuation. A slot equal
                // to the one above is continued from above; otherwise a slot equal to the one
                // below starts a downward span.
                if (j > 0 && cellGrid[i][j] == cellGrid[i][j - 1])
                    infos[j].spannedHorizontally = true;

                if (i > 0 && cellGrid[i][j] == cellGrid[i - 1][j])
                    infos[j].spannedFromAbove = true;
                else if (i < cellGrid.length - 1 && cellGrid[i][j] == cellGrid[i + 1][j])
                    infos[j].spansDown = true;

                pdfg.registerColor(infos[j].background);

            }

            // Only the first row can open a header section, and only when table breaks are enabled
            // and that row is a header.
            boolean section = false;
            if (i == 0 && getLayoutContext().isEnableTableBreaks()) {
                RowBox firstRow = getRow(0);
                section = (firstRow != null && firstRow.isHeader());
            }

            pdfg.beginRow(infos,
                    currentRow.getColorAttribute("background-color", (Color)null, false),
                    (noBreak && i < cellGrid.length - 1), noRowBreak, section
            );


            // A slot continued from above, but not a horizontal continuation, is closed with
            // continueCell and finishCell. A cell's first slot is painted, and horizontal
            // continuations are skipped; endRow must follow each row and endTable must follow the
            // last.
            for (int j = 0; j < cellGrid[i].length; j++) {

                if (i > 0 && cellGrid[i][j] == cellGrid[i - 1][j]) {
                    if (!infos[j].spannedHorizontally) {
                        pdfg.continueCell(true, cellGrid[i][j].getTextElement());
                        pdfg.finishCell(true);
                    }
                } else if (!infos[j].spannedHorizontally) {
                    cellGrid[i][j].paint(x, y, dirty, g);
                }
            }

            pdfg.endRow();
        }
        pdfg.endTable();
    }

    /**
     * Repaints the leading header rows on a later page when pageBreakState is nonzero and differs
     * from firstRow. It returns 0 as soon as a header row or cell lies outside the dirty band,
     * using 2 units of slack. Otherwise each header row adds the smaller of its inner height and
     * the smallest cell value plus spacing.
     */
    public int paintHeaderRows(int x, int y, Rectangle dirty, Graphics g, int pageBreakState) {
        int height = 0;
        if ((pageBreakState != 0)
                && (getFirstRow() != pageBreakState)) {

            // Rows are painted first, then every header cell and its content again in the second
            // loop.
            for (Iterator iterator = rowIterator(); iterator.hasNext();) {
                RowBox row = (RowBox)iterator.next();
                if (!row.isHeader())
                    break;
                if (y + row.getY() + row.getOuterWidth() + 2 < dirty.getY())
                    return 0;
                else if (y + row.getY() - 2 > dirty.getY() + dirty.getHeight())
                    return 0;
                else
                    row.paint(x, y, dirty, g);
            }

            height = 0;

            for (Iterator iterator = rowIterator(); iterator.hasNext();) {
                RowBox row = (RowBox)iterator.next();

                if (!row.isHeader())
                    break;

                int maxHeight = row.getInnerHeight();

                for (Iterator iter = row.rowIterator(); iter.hasNext();) {
                    TableCellElement cell = (TableCellElement)iter.next();

                    if (g == null) {
                        System.out.println(cell.toString());
                        continue;
                    }

                    if (y + cell.getY() + cell.getOuterWidth() + 2 < dirty.getY())
                        return 0;
                    else if (y + cell.getY() - 2 > dirty.getY() + dirty.getHeight())
                        return 0;

                    cell.paint(x, y, dirty, g);
                    cell.paintContent(x, y, dirty, g);

                    // Only cells with positive inner height can lower the row's contribution below
                    // its inner height.
                    if (cell.getInnerHeight() > 0)
                        maxHeight = Math.min(maxHeight, cell.getOuterWidth() + getCellSpacing());
                }
                height += maxHeight;
            }
        }
        return height;
    }

    /**
     * Matches by identity across the first column of every row.
     */
    boolean isInFirstColumn(TableCellElement cell) {
        for (int i = 0; i < cellGrid.length; i++)
            if (cellGrid[i][0] == cell)
                return true;
        return false;
    }

    boolean isInLastColumn(TableCellElement cell) {
        for (int i = 0; i < cellGrid.length; i++)
            if (cellGrid[i][cellGrid[i].length - 1] == cell)
                return true;
        return false;
    }

    /**
     * Requires a non-empty grid, since it reads the last row directly.
     */
    boolean isInLastRow(TableCellElement cell) {
        for (int i = 0; i < cellGrid[cellGrid.length - 1].length; i++)
            if (cellGrid[cellGrid.length - 1][i] == cell)
                return true;
        return false;
    }

    /**
     * Requires a non-empty grid, since it reads row 0 directly.
     */
    boolean isInFirstRow(TableCellElement cell) {
        for (int i = 0; i < cellGrid[0].length; i++)
            if (cellGrid[0][i] == cell)
                return true;
        return false;
    }

    public int getBreakRow() {
        return breakLimit;
    }

    /**
     * -1 removes the limit; a positive value stops the cell pass after that many rows.
     */
    public void setBreakRow(int breakLimit) {
        this.breakLimit = breakLimit;
    }

    public int getCellSpacing() {
        return spacing;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(int firstRow) {
        this.firstRow = firstRow;
    }

    /**
     * Resolved once and cached: "show" or a collapsed table gives true, and anything else gives
     * false, so later attribute changes are ignored.
     */
    public boolean showEmptyCells() {
        if (emptyCellsState < 0) {
            String emptyCellsAtt = getAttribute("empty-cells", "inherit", false);
            if ("show".equalsIgnoreCase(emptyCellsAtt)) {
                emptyCellsState = 1;
            } else if (collapsed) {
                emptyCellsState = 1;
            } else {
                emptyCellsState = 0;
            }

        }
        return emptyCellsState > 0;
    }

    public boolean isCollapsed() {
        return collapsed;
    }
}
