/*
 * Computes the column widths of a table from its cell grid and column styles. The constructor
 * measures every column into CellSlot size slots, folds the widths of spanning cells into the
 * columns they cover, and derives the table's min, max and target widths. layout() then sizes the
 * column groups in priority order: percentage columns, then fixed-width columns, then span-derived
 * fixed widths, then auto and proportional columns. Any width left over is spread across the
 * columns that are still free to grow. Each CellSlot keeps ten numbered slots that all methods
 * share through the grid, together with the totalSpacing field. Slot 9 holds the assigned width,
 * which getPreferredWidth, getCellPosition and getSpanWidth read back.
 */
package org.wellarel.html.doc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.wellarel.html.doc.TableCellElement;
import org.wellarel.html.doc.css.CssValues;

/**
 * Assists a table with the layout of its columns.
 */
public class ColumnLayout {

	// The available space for this table.
	protected int availableSize;
	// The table's specified width.
	protected int specifiedSize = 0;

	/**
	 * Gap between adjacent columns. layout() charges it once per column that holds an originating
	 * cell, plus once more. getTotalWidth, getSpanSize and getSpanOffset place it only between
	 * column widths.
	 */
	private int cellSpacing;
	private int borderSize;
	/**
	 * In non-fixed layout it is added to the specified width. Before columns are sized it is
	 * subtracted from the available width in layout(), computeContentWidth and assignWidths.
	 */
	private int paddingSize;

	/**
	 * In fixed layout the constructor zeroes specifiedSize, so getAvailableWidth falls back to
	 * availableSize. layout() then spreads leftover width against the width returned by
	 * assignWidths.
	 */
	private boolean fixedLayout;
	private boolean dirty = false;
	private boolean collapsed = false;

	private int cellPadding;

	private CellGrid grid;

	/**
	 * Reset and recounted by computeColumnWidths (one spacing per column with a cell) and by
	 * layout() (that count plus one). computeContentWidth and assignWidths read whichever value
	 * was set last.
	 */
	private int totalSpacing = 0;
	/**
	 * Not changed anywhere in this class. While it is true, percentage widths omit getExtraWidth,
	 * and a specified width below another cell's min width is discarded.
	 */
	private boolean autoWidth = true;
	/**
	 * Number of CellSlot objects the grid creates; column indexes at or beyond it yield null from
	 * getCell.
	 */
	private int columnCount;

	// Column width definition from the column style.
	public static class CellLength {

		public int getType() {
			return type;
		}

		public int getIntValue() {
			return intValue;
		}

		public float getFloatValue() {
			return floatValue;
		}

		public int getPixels() {
			return intValue;
		}

		/**
		 * 0 when the source gives no usable width, 1 for a fraction held in floatValue, 2 for
		 * pixels held in intValue, as filled in by CellSlot.getLength.
		 */
		public int type = 0;
		public float floatValue;
		public int intValue = 0;
	}

	/**
	 * Couples the element grid with one CellSlot per column, and reads the enclosing layout's
	 * spacing, padding and size fields directly.
	 */
	public class CellGrid {

		// Content.
		List rowLists[];
		/**
		 * One slot per column, indexed by column; created in the constructor and never replaced.
		 */
		CellSlot cells[];
		/**
		 * Rows of elements. A cell spanning several slots is stored in each of them, which
		 * getCellAt, getSpanSize and getSpanOffset rely on to find its origin and its extent.
		 */
		TableCellElement[][] cellGrid;

		// Dimensions.
		private int minWidth = 0;
		private boolean sizesComputed = false;
		private boolean autoFlag = false;
		private int contentWidth = 0;
		private int targetWidth = 0;
		private int maxWidth = 0;

		/**
		 * Reads the enclosing columnCount, so the outer constructor must set it first. Column i
		 * gets style i when cellStyles is long enough; otherwise it gets a null source, whose
		 * getLength is type 0.
		 */
		public CellGrid(List[] rowLists, TableCellElement[][] cellGrid, Object[] cellStyles) {
			this.rowLists = rowLists;
			this.cellGrid = cellGrid;

			this.cells = new CellSlot[columnCount];
			for (int i = 0; i < columnCount; i++) {
				this.cells[i] = new CellSlot(cellStyles != null && cellStyles.length > i ? cellStyles[i] : null);
			}

		}


		/**
		 * Set from the result of computeColumnWidths; layout() calls assignWidths only while it is
		 * true.
		 */
		public void setComputed(boolean computed) {
			sizesComputed = computed;
		}


		public boolean isComputed() {
			return sizesComputed;

		}


		// Width available to the table.
		public int getAvailableWidth() {
			// Non-fixed layout: the specified width plus padding, left as is when it equals
			// 1073741824, so 300 with padding 10 gives 310. Fixed layout: specifiedSize is 0 from
			// the constructor, so the result is availableSize. Negative results become 0.
			int width = specifiedSize;

			int availableSizeLocal = availableSize;
			if (fixedLayout) {
				if (0 == width)
					width = availableSizeLocal;

				if (1073741824 != availableSizeLocal) {
					width = availableSizeLocal;
				}
			} else if (width != 1073741824)
				width += paddingSize;

			return Math.max(width, 0);
		}


		// Compute sizes based on column's maxcontent and mincontent values.
		public void computeSizes() {
			// Both sums are rebuilt from scratch on each call, from the slots filled by
			// computeColumnWidths and distributeSpans.
			contentWidth = 0;
			maxWidth = 0;

			// Same value as the outer columnCount field.
			int columnCount = getColumnCount();

			for (int column = 0; column < columnCount; column++) {
				CellSlot cell = getCell(column);
				if (null != cell) {
					contentWidth += cell.getMinContent();
					int maxSize = cell.getMaxSize();
					// A column without a positive fixed width in slot 2 or 5 contributes its max
					// content instead.
					if (maxSize <= 0) {
						maxSize = cell.getMaxContent();
					}

					maxWidth += maxSize;
					// Spacing is charged only for columns where some cell originates.
					if (countCellsInColumn(column) > 0) {
						contentWidth += cellSpacing;
						maxWidth += cellSpacing;
					}
				}
			}

			// Keeps the max width from falling below the min width, for example when min content
			// exceeds a column's fixed width.
			maxWidth = Math.max(contentWidth, maxWidth);
			if (fixedLayout) {
				// A fixed-layout table with no columns reports zero for both widths.
				if (0 == columnCount) {
					maxWidth = 0;
					contentWidth = 0;
				}
			} else {
				int width = specifiedSize;
				int border = 0;

				// border is 0 here, so the test depends only on the specified width. Example:
				// content 100, max 400, width 300, padding 10 gives val 310. Content becomes 310
				// and max becomes max(310, 310) = 310, so the larger earlier max is replaced.
				if ((width != 1073741824) && (0 != width)
						&& (border == 0)) {
					int val = width + paddingSize;
					contentWidth = Math.max(contentWidth, val);
					maxWidth = Math.max(contentWidth, val);
				}
			}
		}


		public void setTargetWidth(int target) {
			targetWidth = target;
		}


		public void setMaxWidth(int maximum) {
			maxWidth = maximum;
		}


		/**
		 * Returns null for negative or out-of-range columns, and callers skip null slots.
		 */
		public CellSlot getCell(int column) {
			if ((column < cells.length) && (column >= 0)) {
				return cells[column];
			} else {
				return null;
			}
		}


		public int getContentWidth() {
			return contentWidth;
		}


		public int getMaxWidth() {
			return maxWidth;
		}


		public int getColumnCount() {
			return columnCount;
		}


		/**
		 * Returns the same value as getColumnCount.
		 */
		public int getColumns() {
			return columnCount;
		}


		/**
		 * Slot 9 holds the column's current width. Setting it on a missing column is ignored, and
		 * getColumnSize then reads 0.
		 */
		public void setColumnSize(int col, int size) {
			CellSlot cell = getCell(col);
			if (null != cell) {
				cell.setSize(9, size);
			}
		}


		public int getColumnSize(int col) {
			CellSlot cell = getCell(col);
			if (null != cell) {
				return cell.getSize(9);
			}
			return 0;
		}


		/**
		 * Counted from rowLists, so cellGrid is expected to have at least that many rows.
		 */
		public int getRowCount() {
			return rowLists.length;
		}


		/**
		 * Counts only originating cells, because getCellAt hides spanned continuations; a column
		 * covered entirely by spans from its left counts 0.
		 */
		public int countCellsInColumn(int column) {
			int rows = rowLists.length;
			int count = 0;
			for (int row = 0; row < rows; row++) {
				TableCellElement cell = getCellAt(row, column);
				if (cell != null) {
					count++;
				}
			}

			return count;
		}


		/**
		 * Returns the element only at its top-left slot. If the same object also sits directly
		 * above or directly to the left, the slot is a continuation and null comes back. Rows past
		 * rowLists.length also give null.
		 */
		public TableCellElement getCellAt(int row, int col) {
			if (row >= rowLists.length) {
				return null;
			}

			TableCellElement cell = cellGrid[row][col];
			if (row > 0 && cellGrid[row - 1][col] == cell) {
				return null;
			} else if (col > 0) {
				if (cellGrid[row][col - 1] == cell) {
					return null;
				}
			}

			return cell;
		}


		public void setAutoFlag(boolean flag) {
			autoFlag = flag;
		}


		/**
		 * Sums slot 9 plus spacing over the consecutive columns holding the cell in this row,
		 * stops after that run, then drops the trailing spacing. Columns of 50 and 70 with spacing
		 * 4 give 54 + 74 - 4 = 124. A cell absent from the row gives 0.
		 */
		public int getSpanSize(TableCellElement cell, int row) {
			int size = 0;
			for (int col = 0; col < cellGrid[row].length; col++) {
				if (cellGrid[row][col] == cell) {
					size += getCell(col).getSize(9) + cellSpacing;
				} else if (size > 0) {
					break;
				}
			}

			if (size > 0) {
				size -= cellSpacing;
			}
			return size;
		}


		/**
		 * Adds width plus spacing for every column left of the cell's first slot. With widths 50
		 * and 70 and spacing 4, a cell starting in column 2 sits at 128. If the cell is not in the
		 * row, every column is summed.
		 */
		public int getSpanOffset(TableCellElement cell, int row) {
			int size = 0;
			for (int col = 0; col < cellGrid[row].length; col++) {
				if (cellGrid[row][col] == cell) {
					break;
				}
				size += getCell(col).getSize(9) + cellSpacing;
			}
			return size;
		}


		/**
		 * Column widths joined by one spacing between neighbours, with no outer spacing; three 100
		 * px columns with spacing 2 give 304.
		 */
		public int getTotalWidth() {
			int size = 0;

			for (int col = 0; col < getColumnCount(); col++) {
				size += getCell(col).getSize(9) + cellSpacing;
			}

			if (size > 0) {
				size -= cellSpacing;
			}
			return size;
		}
	}


	/**
	 * Sizing record for one column: ten integer slots, flag bits and the column's style source.
	 */
	public static class CellSlot {
		/**
		 * Slot use by index: 0 and 1 are written from single-cell content widths, and 2 holds a
		 * specified or style pixel width. 3 to 5 come from spanning cells, 6 is the percentage
		 * width, 7 the width from spanning percentage cells, 8 the proportional size and 9 the
		 * assigned width. The getters pair 0/3, 1/4, 2/5 and 6/7 with max.
		 */
		int[] sizes = new int[10];
		/**
		 * Only bits 24 to 26 are used, holding the display type.
		 */
		int flags = 0;
		/**
		 * Column style value, such as a CssValues.ScaleValue, a Double or an Integer; any other
		 * type gives a type 0 length.
		 */
		Object source;

		public CellSlot(Object source) {
			// -1 marks a slot as unset. Because the getters take the max of two slots, an unset
			// slot never outweighs a set one.
			resetSizes();
			this.source = source;
		}


		/**
		 * Returns a fresh CellLength on every call, so changing it does not touch the slot.
		 */
		public CellLength getLength() {
			CellLength length = new CellLength();
			if (source == null) {
				return length;
			}

			if (source instanceof CssValues.ScaleValue) {
				CssValues.ScaleValue v = (CssValues.ScaleValue) source;
				// A relative scale value yields type 0, that is, no width.
				if (!v.isRelative()) {
					length.floatValue = (float) v.getFactor();
					length.type = 1;
				}
			} else if (source instanceof Double) {
				length.floatValue = ((Double) source).floatValue();
				length.type = 1;
			} else if (source instanceof Integer) {
				length.intValue = ((Integer) source).intValue();
				length.type = 2;
			}

			return length;
		}


		public void setSize(int sizeType, int size) {
			sizes[sizeType] = size;
		}


		public int getSize(int sizeType) {
			return sizes[sizeType];
		}


		public int getMaxContent() {
			return Math.max(sizes[1], sizes[4]);
		}


		public int getMaxSize() {
			return Math.max(sizes[2], sizes[5]);
		}


		public int getMinContent() {
			return Math.max(sizes[0], sizes[3]);
		}


		public int getFixedMax() {
			return Math.max(sizes[6], sizes[7]);
		}


		public void resetSizes() {
			for (int size = 0; size < 10; size++) {
				sizes[size] = -1;
			}
		}


		// The display type is kept in bits 24..26 of the flags.
		public int getDisplayType() {
			return ((flags & 0x7000000) >> 24);
		}


		public void setDisplayType(int type) {
			// ORs the bits in without clearing earlier ones, so calling with 3 and then 4 leaves
			// display type 7.
			flags |= type << 24;
		}

	}

	// Support: Span.
	public class SpanCell {
		/**
		 * Spanning cell with its colspan, gathered per column by collectSpanCells or per start
		 * column by assignWidths, then ordered by sortBySpan.
		 */
		TableCellElement cell;
		int span;
	}

	// Support: list of spanning cells, in column order.
	public class SpanNode {
		/**
		 * Doubly linked node. assignWidths appends nodes while walking columns from the last to
		 * the first, so head holds the highest start column.
		 */
		SpanNode previous;
		SpanNode next;
		int startColumn;
		int span;
		TableCellElement cell;
	}

	// Support: Layout targets.
	public static class ColumnTarget {
		public CellSlot cell;
		public int column;
		public int minSize;
		public int currentSize;
		public int maxSize;
		public float ratio;

		public ColumnTarget(CellSlot cell, int column, int minSize,
							int currentSize, int maxSize) {
			this.cell = cell;
			this.column = column;
			this.minSize = minSize;
			this.currentSize = currentSize;
			this.maxSize = maxSize;
			ratio = 0;
		}
	}


	/**
	 * Runs the whole measuring pass: fields first, then the grid, computeColumnWidths,
	 * computeSizes and, for fixed layout with explicit widths, computeContentWidth. layout() must
	 * still be called to spread the width.
	 */
	public ColumnLayout(List[] rowLists, TableCellElement[][] cellGrid,
						Object[] cellStyles, int columnCount, int tableWidth,
						int available, int borderWidth, int paddingWidth, int spacing,
						boolean fixedWidth, int cellPadding) {
		availableSize = available;
		// In fixed layout the specified table width is ignored.
		if (fixedWidth) {
			specifiedSize = 0;
		} else {
			specifiedSize = tableWidth;
		}

		fixedLayout = fixedWidth;
		this.cellPadding = cellPadding;
		cellSpacing = spacing;
		borderSize = borderWidth;
		paddingSize = paddingWidth;
		// Must be set before the grid is built, since CellGrid sizes its slot array from it.
		this.columnCount = columnCount;

		grid = new CellGrid(rowLists, cellGrid, cellStyles);

		int availableWidth = grid.getAvailableWidth();

		// Also sets slot 9 of every column to its min content, and recomputes totalSpacing.
		boolean computed = computeColumnWidths(availableWidth);
		grid.setComputed(computed);

		grid.computeSizes();

		int minSize = grid.getContentWidth();

		int maxSize = grid.getMaxWidth();
		// With explicit widths in fixed layout, the max width comes from the percentage-based
		// estimate instead of the column sums.
		if (computed && fixedWidth) {
			maxSize = computeContentWidth(availableWidth);
		}

		// Fixed layout caps the target at the available size, but never below the min width: max
		// 500, available 400 and min 450 give 450.
		int targetSize = fixedWidth ? Math.min(maxSize, availableSize) : maxSize;
		targetSize = Math.max(targetSize, minSize);

		grid.setTargetWidth(targetSize);
		grid.setMaxWidth(maxSize);
	}


	public String toString() {
		return "";
	}


	/**
	 * Sum of the current column widths with inner spacing; it reflects min content until layout()
	 * has distributed width.
	 */
	public int getPreferredWidth() {
		return grid.getTotalWidth();
	}


	/**
	 * Groups 1, 2 and 6 accept a column only while it is still unassigned (-1). Group 5 also takes
	 * columns already assigned to group 2. Other groups never stretch.
	 */
	boolean isStretchable(int type, int auto, CellSlot cell) {

		switch (type) {
			case 1:
			case 2:
			case 6: {
				return (-1 == auto);
			}

			case 5: {
				return (-1 == auto) || (2 == auto);
			}
		}

		return false;
	}


	/**
	 * True when the cell's width value, which other methods treat as a fraction of the table
	 * width, is positive.
	 */
	boolean hasWidth(TableCellElement cell) {
		if (cell.getWidthValue() > 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Clears the percentage slots 6 and 7, so each layout pass rebuilds them through assignWidths.
	 */
	void resetDistribution(CellGrid grid, int columnCount) {
		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);
			if (null != cell) {
				cell.setSize(6, -1);
				cell.setSize(7, -1);
			}
		}
	}


	/*
	 * Distributes the available width over the columns. Returns false if the
	 * available width is unbounded.
	 */
	public boolean layout() {
		int padding = paddingSize;
		int availableWidth = grid.getAvailableWidth();

		// If the width equals 1073741824, the available size is tried instead. If that also equals
		// 1073741824, false is returned and slot 9 is left unchanged.
		if (1073741824 == availableWidth) {
			availableWidth = Math.min(availableWidth, availableSize);
			if (1073741824 == availableWidth) {
				return false;
			}
		}

		// Done before assignWidths, so percentage slots from an earlier pass do not carry into
		// this one.
		resetDistribution(grid, columnCount);

		int assignedWidth = 0;
		// Runs only when explicit widths were found. Its result feeds the max width. assignedWidth
		// is that result limited to the available width, minus padding, not below 0: 700 against
		// 600 with padding 20 gives 580.
		if (grid.isComputed()) {
			int width = assignWidths(availableWidth, fixedLayout);

			if (width > 0) {
				grid.setMaxWidth(width);
			}

			assignedWidth = Math.min(width, availableWidth);
			assignedWidth = Math.max(assignedWidth - padding, 0);
		}

		// Width left for columns and spacing after padding, never negative.
		int availableWidth2 = Math.max(0, availableWidth - padding);

		this.totalSpacing = 0;
		int spacing = cellSpacing;

		// Initial column widths.
		int sizedColumns = 0;
		int minWidth = 0;
		// Every column restarts at its min content. sizedColumns counts columns with any known
		// width, and spacing is counted only for columns holding an originating cell.
		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);

			if (null != cell) {
				int value2 = cell.getMinContent();
				grid.setColumnSize(col, value2);

				minWidth += value2;
				if (cell.getMinContent() > 0 || cell.getMaxContent() > 0
						|| cell.getMaxSize() > 0 || cell.getFixedMax() > 0
						|| cell.getSize(8) > 0) {
					sizedColumns++;
				}

				if (grid.countCellsInColumn(col) > 0) {
					this.totalSpacing += spacing;
				}
			}
		}

		// One extra spacing for the outer edge: three counted columns with spacing 2 give 8.
		if (this.totalSpacing > 0) {
			this.totalSpacing += spacing;
		}
		minWidth += totalSpacing;

		// When even min content plus spacing does not fit, the columns stay at min content. Fixed
		// layout still continues if assignWidths produced a width.
		if (!fixedLayout && (availableWidth2 < minWidth)) {
			return true;
		}

		if (fixedLayout && ((availableWidth2 < minWidth) && 0 == assignedWidth)) {
			return true;
		}

		int[] cellWidths = new int[10];
		int[] cellCounts = new int[10];
		int[] cellMinWidths = new int[10];
		// Fills per-group counts and sums (0 all, 1 auto, 2 fixed, 5 span fixed, 6 percentage, 8
		// proportional), and returns how many columns have display type 4.
		int proportionalCount = resetColumnStats(cellCounts, cellWidths, cellMinWidths);

		// Fixed layout sizes against the width from assignWidths instead.
		if ((fixedLayout) && (assignedWidth > 0)) {
			availableWidth2 = assignedWidth;
		}

		// Width already consumed: all min content plus spacing.
		int used = cellWidths[0] + totalSpacing;
		// The group each column ends up in: -1 until a step claims it, later 99 in
		// distributeRemainder for columns that keep their width.
		int columnType[] = new int[columnCount];
		for (int i = 0; i < columnCount; ++i) {
			columnType[i] = -1;
		}

		// 1. Percentage columns.
		if (cellCounts[6] > 0) {
			// If raising every percentage column to its width would overflow, the space beyond
			// used is shared among them by shrinking from their limits, and layout ends; otherwise
			// each takes its full width. Example: used 100, wanted 300 over a min of 100,
			// available 250. Since 100 + 300 - 100 > 250, 150 is shared.
			if (used + cellWidths[6] - cellMinWidths[6] > availableWidth2) {
				distributeOverColumns(availableWidth2 - used, 6, false, columnType);
				return true;
			}

			used = distributeExtra(used, columnType, 6);
		}

		// 2. Fixed-width columns.
		if ((used < availableWidth2) && (cellCounts[2] > 0)) {
			// Same fit test for fixed widths. Columns already claimed by the percentage step are
			// skipped, and on overflow the columns grow from their current width.
			if (used + cellWidths[2] - cellMinWidths[2] > availableWidth2) {
				distributeOverColumns(availableWidth2 - used, 2, true, columnType);
				return true;
			}

			used = distributeExtra(used, columnType, 2);
		}

		// 3. Fixed widths coming from spanning cells.
		if ((used < availableWidth2) && (cellCounts[5] > 0)) {
			// Group 5 may also widen columns already set in the fixed step, as isStretchable
			// allows.
			if (used + cellWidths[5] - cellMinWidths[5] > availableWidth2) {
				distributeOverColumns(availableWidth2 - used, 5, true, columnType);
				return true;
			}

			used = distributeExtra(used, columnType, 5);
		}

		// 4. Proportional and auto columns.
		if ((used < availableWidth2)
				&& ((cellCounts[8] + cellCounts[1]) > 0)) {
			// Auto and proportional columns are tested together. distributeOverColumns with group
			// 1 uses slot 8 for the columns that have one and marks them 8.
			if (used + cellWidths[8] - cellMinWidths[8]
					+ cellWidths[1] - cellMinWidths[1] > availableWidth2) {
				distributeOverColumns(availableWidth2 - used, 1,
						true, columnType);
				return true;
			}

			used = distributeExtra(used, columnType, 1);
		}

		// With width 1073741824 in non-fixed layout, no remainder is spread.
		if ((availableWidth2 == 1073741824) && (!fixedLayout)) {
			return true;
		}

		// Distribution of the remaining width.
		if (((fixedLayout && (assignedWidth - used > 0))
				|| (!fixedLayout && used < availableWidth2))) {
			// Percentage columns keep their width unless they are the only sized columns.
			boolean usersFlag = cellCounts[6] != sizedColumns;
			// Fixed and span-fixed columns keep theirs when some sized column belongs to none of
			// the percentage, fixed or span-fixed groups.
			boolean _conditionalFlag = cellCounts[6]
					+ cellCounts[2]
					+ cellCounts[5] < sizedColumns;
			// Proportional columns keep theirs while auto columns exist.
			boolean autoFlag = cellCounts[1] > 0;
			// When some group-8 columns lack display type 4, the columns with display type 4 are
			// held back from the remainder.
			boolean hiddenFlag = cellCounts[8] != proportionalCount;

			// Fixed layout spreads what remains of assignedWidth; other tables spread what remains
			// of the available width.
			if (fixedLayout) {
				distributeRemainder(assignedWidth - used, columnType, usersFlag,
						_conditionalFlag, autoFlag, hiddenFlag);
			} else {
				distributeRemainder(availableWidth2 - used, columnType, usersFlag,
						_conditionalFlag, autoFlag, hiddenFlag);
			}

		}
		return true;
	}


	/**
	 * Wanted width for a group: max content for auto, raw slot 2 or 5 for fixed, combined slots
	 * 6/7 for percentage, and -1 for any other group.
	 */
	int getCellSize(CellSlot cell, int sizeType) {
		switch (sizeType) {
			case 1: {
				return cell.getMaxContent();
			}

			case 2:
			case 5: {
				return cell.getSize(sizeType);
			}

			case 6: {
				return cell.getFixedMax();
			}
		}

		return -1;
	}


	/**
	 * Raises each still-claimable column of the group to its wanted width, never lowering it, and
	 * adds the growth to used. Auto columns with a proportional size in slot 8 take that size
	 * instead and are marked group 8. Columns with a known width are marked even when they do not
	 * grow.
	 */
	int distributeExtra(int used, int[] columnType, int sizeType) {
		int columnCount = grid.getColumnCount();

		int size;
		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);
			if ((null != cell) && isStretchable(sizeType, columnType[col], cell)) {
				int columnSize = grid.getColumnSize(col);
				size = getCellSize(cell, sizeType);

				boolean flag = false;
				if (1 == sizeType) {
					int displaySize = cell.getSize(8);
					if (displaySize >= 0) {
						flag = true;
						size = displaySize;
					}
				}

				if (-1 != size) {
					if (size > columnSize) {
						grid.setColumnSize(col, size);
						used += (size - columnSize);
					}

					columnType[col] = (flag) ? 8 : sizeType;
				}
			}
		}

		return used;
	}

	// Distribute the remainder of the available or specified width to the whole grid.
	void distributeRemainder(int overallWidth, int columnTypes[], boolean userCondition,
							 boolean proportionalCondition, boolean simpleDisplayCondition, boolean considerRowCondition) {
		int columnCount = grid.getColumnCount();
		CellSlot cell = null;

		// Exclude columns that must keep their width (marked 99).
		for (int col = 0; col < columnCount; ++col) {
			// Each rule freezes only columns of its own group. A group-8 column needs
			// simpleDisplayCondition, or considerRowCondition together with display type 4.
			if (userCondition && 6 == columnTypes[col]) {
				columnTypes[col] = 99;
			} else if (proportionalCondition && (2 == columnTypes[col] || 5 == columnTypes[col])) {
				columnTypes[col] = 99;
			} else if (8 == columnTypes[col]) {
				if (simpleDisplayCondition)
					columnTypes[col] = 99;
				else if (considerRowCondition) {
					cell = grid.getCell(col);
					if (cell != null && (cell.getDisplayType() == 4)) {
						columnTypes[col] = 99;
					}
				}
			}
		}

		// Sum the widths of the remaining columns.
		int columnsWidth = 0;
		int columns = 0;
		for (int col = 0; col < columnCount; col++) {
			cell = grid.getCell(col);
			if (null == cell)
				continue;

			// Display-type-4 columns are left out of the sum when considerRowCondition is set,
			// matching the skip in the next loop.
			boolean rowCondition = considerRowCondition && (4 == cell.getDisplayType());
			if (99 != columnTypes[col] && !rowCondition) {
				columnsWidth += grid.getColumnSize(col);
				columns++;
			}
		}

		// Avoids dividing by zero when every column is frozen; the loop below still touches only
		// unfrozen columns.
		if (columns == 0) {
			columns = columnCount;
		}

		// Proportional to the current widths.
		int used = 0;
		for (int col = 0; col < columnCount; col++) {
			if (99 != columnTypes[col]) {
				if (considerRowCondition) {
					cell = grid.getCell(col);
					if (null == cell || 4 == cell.getDisplayType()) {
						continue;
					}
				}
				int columnWidth = grid.getColumnSize(col);
				// The share is the column's part of the summed width, or an equal part when that
				// sum is 0.
				float percent = columnsWidth == 0 ? 1.0F / columns : (float) columnWidth / columnsWidth;
				// Rounded to the nearest pixel: widths 1, 1 and 1 over 10 give 3 each, leaving 1
				// unspread.
				int extra = (int) (overallWidth * percent + 0.5F);

				// Caps the running total. Widths 1 and 1 over 5 give 3 to the first; the second's
				// 3 exceeds the 2 left, so it gets 2 and the method returns.
				if (extra > overallWidth - used) {
					grid.setColumnSize(col, columnWidth + (overallWidth - used));
					return;
				}

				grid.setColumnSize(col, columnWidth + extra);
				used += extra;
			}
		}
	}

	// Collects the cells of a column that span several columns, sorted by span.
	int collectSpanCells(CellGrid grid, int col, int rowCount, SpanCell cells[]) {
		int cellCount = 0;
		for (int row = 0; row < rowCount; row++) {
			TableCellElement cell = grid.getCellAt(row, col);

			if (null != cell) {
				// Only cells originating in this column with a colspan above 1 are taken. The
				// array needs room for one cell per row.
				int span = cell.getColspan();
				if (span > 1) {
					cells[cellCount] = new SpanCell();
					cells[cellCount].cell = cell;
					cells[cellCount].span = span;
					cellCount++;
				}
			}
		}

		// Sorted by ascending span, so narrower spans are applied first.
		if (cellCount > 1)
			sortBySpan(cells, cellCount);
		return cellCount;
	}

	// Distributes the widths of spanning cells over the columns they span.
	boolean distributeSpans(boolean preferred, boolean simpleColumns) {
		// Both reads give columnCount.
		int cellSize = grid.getColumnCount();
		int columnCount = grid.getColumns();

		// Clears every span-derived slot first, so a repeat call, as made from assignWidths,
		// rebuilds them from scratch.
		for (int col = cellSize - 1; col >= 0; col--) {
			CellSlot cell = grid.getCell(col);
			if (null != cell) {
				// Reset the values contributed by spanning cells.
				cell.setSize(3, -1);
				cell.setSize(5, -1);
				cell.setSize(4, -1);
			}
		}

		int rows = grid.getRowCount();
		SpanCell[] cells = new SpanCell[rows];
		if (null == cells)
			return simpleColumns;

		// Start columns run from last to first.
		for (int col = columnCount - 1; col >= 0; col--) {
			int cellCount = collectSpanCells(grid, col, rows, cells);

			for (int column = 0; column < cellCount; column++) {
				SpanCell span = cells[column];

				TableCellElement cell = span.cell;
				// A span running past the last column is clipped to the columns that exist.
				int spanWidth = Math.min(span.span, columnCount - col);

				// Three passes per cell. Type 0 uses the cell's getMaxWidth and fills slot 3; type
				// 1 uses its getMinWidth and fills slot 4; type 2 uses its specified width, raised
				// to getMaxWidth, and fills slot 5.
				for (int type = 0; type < 3; type++) {
					int size = 0;
					if (0 == type) {
						size = (int) cell.getMaxWidth();
					} else if (1 == type) {
						size = (int) cell.getMinWidth();
					} else {
						int width = cell.getSpecifiedWidth();
						if (width > 0) {
							size = Math.max(width, (int) cell.getMaxWidth());
						}
					}

					if (0 < size) {
						// Type 0 starts at step 0 only in the preferred pass, and at step 1
						// otherwise. Types 1 and 2 go straight to the final step, 3.
						int step = preferred ? 0 : 1;
						if (0 != type)
							step = 3;

						for (; step <= 3; step++) {
							StepResult result = growSpanColumns(type, cell, size, col, spanWidth, step);
							// growSpanColumns may skip steps whose column kind is absent, so the
							// loop continues from the step it reports. It stops once a step has
							// placed the whole size.
							step = result.state;

							if (result.done) {
								break;
							}
						}
					}
				}

				// Turns true once any spanning cell has a positive width value.
				if (!simpleColumns)
					simpleColumns |= hasWidth(cell);
			}
		}
		return simpleColumns;
	}


	/**
	 * Spreads one size of a spanning cell over its columns for one step. Step 0 favours percentage
	 * columns, 1 fixed ones, 2 auto ones and 3 all of them. The first loop sums min content,
	 * percentage, fixed and auto widths and the spacing inside the span. remaining is the size
	 * minus that spacing, and for type 0 also minus min content. Results go to slot type + 3. The
	 * StepResult carries the step actually used and whether remaining fit without capping.
	 */
	private StepResult growSpanColumns(int type, TableCellElement cell,
									   int size, int col, int spanWidth, int step) {
		boolean flag = true;

		int barriers = 0;

		int minimum = 0;
		int minimum2 = 0;
		int minimum3 = 0;
		int minimum4 = 0;
		int minimum5 = 0;
		int maximum = 0;
		int maximum2 = 0;
		int maximum3 = 0;
		int fixedMinimum = 0;
		int autoMaximum = 0;
		int outOfFlow = 0;
		int occupied = 0;

		int spacing = cellSpacing;
		for (int col2 = 0; col2 < spanWidth; col2++) {
			CellSlot cell2 = grid.getCell(col + col2);
			if (null == cell2)
				continue;
			// Unset slots (-1) count as 0, and max content is never below min content.
			int minContent = Math.max(cell2.getMinContent(), 0);
			int percentWidth = Math.max(cell2.getFixedMax(), 0);
			int fixedWidth = Math.max(cell2.getMaxSize(), 0);
			int maxContent = Math.max(cell2.getMaxContent(), minContent);

			// Columns with neither a percentage nor a fixed width; counted for the fallback below.
			if ((0 == percentWidth) && (0 == fixedWidth)) {
				++occupied;
			}

			minimum += minContent;

			if (percentWidth > 0) {
				maximum += percentWidth;
				maximum2 += minContent;
			} else if (fixedWidth > 0) {
				maximum3 += fixedWidth;
				fixedMinimum += minContent;
			}

			// Both slots hold -1 or a positive width, so a sum of at most 0 means the column has
			// neither and counts as auto.
			if ((cell2.getSize(6) + cell2.getSize(2)) <= 0) {
				autoMaximum += maxContent;
				minimum2 += minContent;
				++outOfFlow;
			}

			// Spacing inside the span: one per spanned column after the first that holds an
			// originating cell.
			if ((col2 > 0) && (grid.countCellsInColumn(col + col2) > 0)) {
				barriers += spacing;
			}
		}

		int remaining = size - barriers;

		// For type 0, minimum3 to minimum5 are the room left in percentage, fixed or auto columns
		// above their min content, limited by remaining.
		if (0 == type) {
			remaining -= minimum;

			minimum3 = ((maximum - maximum2) < remaining) ? (maximum - maximum2) : remaining;
			minimum4 = ((maximum3 - fixedMinimum) < remaining) ? (maximum3 - fixedMinimum) : remaining;
			minimum5 = ((autoMaximum - minimum2) < remaining) ? (autoMaximum - minimum2) : remaining;
		} else if (2 == type) {
			// Type 2 takes away percentage and fixed widths when auto columns exist, or only
			// percentage widths when fixed columns exist. Type 1 always takes away both.
			if (autoMaximum > 0) {
				remaining -= maximum + maximum3;
			} else if (maximum3 > 0) {
				remaining -= maximum;
			}
		} else if (1 == type) {
			remaining -= maximum + maximum3;
		}

		// A step whose column kind is absent falls through to the next one, so a span over auto
		// columns alone moves from step 0 to step 2.
		if ((0 == step) && (0 == maximum)) {
			step = 1;
		}

		if ((1 == step) && (0 == maximum3)) {
			step = 2;
		}

		if ((2 == step) && (0 == autoMaximum)) {
			step = 3;
		}

		// Steps 0 to 2 cap remaining at that kind's room. A cap clears flag, so the caller runs
		// the next step against the columns already grown.
		switch (step) {
			case 0: {
				if (minimum3 < remaining) {
					remaining = minimum3;
					flag = false;
				}
			}
			break;
			case 1: {
				if (minimum4 < remaining) {
					remaining = minimum4;
					flag = false;
				}
			}
			break;
			case 2: {
				if (minimum5 < remaining) {
					remaining = minimum5;
					flag = false;
				}
			}
			break;
			default:
				break;
		}

		// With nothing left but fixed columns present, remaining becomes the count of columns
		// lacking both percentage and fixed widths.
		if ((occupied > 0) && (0 == remaining) && (maximum3 > 0)) {
			remaining = occupied;
		}

		if (remaining > 0) {
			int distributed = 0;
			// Stops once the whole amount is handed out; missing slots are skipped without
			// counting.
			for (int col2 = 0; (col2 < spanWidth) && (distributed < remaining); col2++) {
				CellSlot cell2 = grid.getCell(col + col2);
				if (null == cell2)
					continue;
				int minContent = cell2.getMinContent();
				int percentWidth = Math.max(cell2.getFixedMax(), 0);
				int fixedWidth = Math.max(cell2.getMaxSize(), 0);
				int maxContent = Math.max(cell2.getMaxContent(), minContent);
				// Current value of the target slots: the larger of slots type and type + 3, at
				// least min content.
				int current = Math.max(Math.max(cell2.getSize(type), cell2.getSize(type + 3)), minContent);
				int percentShare = 0;
				int fixedShare = 0;
				int autoShare = 0;
				if (percentWidth > 0) {
					percentShare = percentWidth;
				} else if (fixedWidth > 0) {
					fixedShare = fixedWidth;
				}

				if ((cell2.getSize(6) + cell2.getSize(2)) <= 0) {
					autoShare = maxContent;
				}

				int total = 0;
				int weight = 0;

				// Steps 0 to 2 weight each column by its room above min content within its kind.
				// Step 3 weights by the full percentage, fixed or auto width, or evenly for a
				// type-0 cell whose columns have no min content.
				if (0 == step) {
					if (minimum3 > 0) {
						total = maximum - maximum2;
						weight = Math.max(percentShare - minContent, 0);
					}
				} else if (1 == step) {
					if (minimum4 > 0) {
						total = maximum3 - fixedMinimum;
						weight = Math.max(fixedShare - minContent, 0);
					}
				} else if (2 == step) {
					if (minimum5 > 0) {
						if (autoMaximum > 0) {
							total = autoMaximum - minimum2;
							weight = Math.max(autoShare - minContent, 0);
						} else if (maximum3 > 0) {
							total = maximum3 - fixedMinimum;
							weight = Math.max(fixedShare - minContent, 0);
						} else {
							if (maximum <= 0) {
								continue;
							}
							total = maximum - maximum2;
							weight = Math.max(percentShare - minContent, 0);
						}
					}
				} else if (3 == step) {
					if ((0 == type) && (0 == minimum)) {
						total = spanWidth;
						weight = 1;
					} else if (autoMaximum > 0) {
						total = autoMaximum;
						weight = autoShare;
					} else if (maximum3 > 0) {
						total = maximum3;
						weight = fixedShare;
					} else {
						if (maximum <= 0) {
							continue;
						}
						total = maximum;
						weight = percentShare;
					}
				}

				// The share is weight / total of remaining, or an equal part when total is 0 or
				// less, capped by what is still undistributed. With remaining 60, total 60 and
				// weights 30 and 30, each of two columns gets 30.
				int share = Math.min(0 >= total ? (int) ((float) remaining / spanWidth)
						: (int) ((float) weight / total * remaining), remaining - distributed);

				// The last spanned column takes whatever is left, so the shares add up to
				// remaining.
				if ((col2 == (spanWidth - 1))) {
					share = remaining - distributed;
				}

				distributed += share;

				// Type 0 adds the share on top of the current width; the other types compare the
				// share itself.
				if (0 == type) {
					share += current;
				}

				// Only growth is written. For type 2 the new fixed width is raised to slot 1 when
				// that is larger.
				if (share > current) {
					if (2 == type) {
						int maxSize = cell2.getSize(1);
						if (maxSize > share) {
							share = maxSize;
						}
					}

					cell2.setSize(type + 3, share);
				} else if ((share > 0) && (2 == type)) {
					// A type-2 share not above the current width can still raise slot 5 to at
					// least the current width. Slot 1 sets a floor when no fixed width exists.
					if (cell2.getSize(2) < 0) {
						int maxSize = cell2.getSize(1);
						if (maxSize > share) {
							share = maxSize;
						}
					}

					if (cell2.getSize(5) < share) {
						cell2.setSize(5, Math.max(current, share));
					}
				}
			}
		}

		return new StepResult(step, flag);
	}

	// Collects the column metrics from the cells and the column styles.
	boolean computeColumnWidths(int availableWidth) {
		int rows = grid.getRowCount();
		// Recounted here: one spacing per column with an originating cell.
		this.totalSpacing = 0;

		// Turns true when any single-column cell has a positive width value, or a column style
		// gives a positive fraction. The value is returned, and the constructor stores it as the
		// computed flag.
		boolean evidence = false;
		// Running total of proportional sizes in slot 8; stays -1 when no column has one.
		int cumulativeAmount = -1;
		int firstAutoColumnSize = 0;

		for (int col = 0; col < columnCount; col++) {
			int maxContent = 0;
			int minContent = 0;
			int overrideWidth = -1;
			CellSlot cell = grid.getCell(col);

			if (null != cell) {
				// All ten slots restart at -1, discarding span and percentage data from any
				// earlier pass.
				cell.resetSizes();

				if (grid.countCellsInColumn(col) > 0) {
					this.totalSpacing += cellSpacing;
				}

				TableCellElement widestCell = null;
				TableCellElement narrowCell = null;
				for (int row = 0; row < rows; row++) {
					TableCellElement currentCell = grid.getCellAt(row, col);

					// Spanning cells are left to distributeSpans; only single-column originating
					// cells feed these maxima.
					if ((null != currentCell) && (currentCell.getColspan() == 1)) {
						maxContent = Math.max(maxContent, (int) currentCell.getMaxWidth());

						int minWidth = (int) currentCell.getMinWidth();
						if (minWidth > minContent) {
							narrowCell = currentCell;
							minContent = minWidth;
						}

						// The largest specified width wins; on a tie the cell with the largest min width.
						int specifiedWidth = currentCell.getSpecifiedWidth();
						if ((specifiedWidth > 0)
								&& ((specifiedWidth > overrideWidth) || ((specifiedWidth == overrideWidth) && (narrowCell == currentCell)))) {
							overrideWidth = specifiedWidth;
							widestCell = currentCell;
						}

						if (!evidence && hasWidth(currentCell)) {
							evidence = true;
						}
					}
				}

				// A specified width smaller than another cell's content is dropped.
				if (overrideWidth > 0 && autoWidth && (minContent > overrideWidth)) {
					// The specified width survives only when the same cell also has the largest
					// min width.
					if (widestCell != narrowCell) {
						overrideWidth = -1;
						widestCell = null;
					}
				}

				int max = Math.max(minContent, maxContent);

				// Slot 0 receives the largest getMaxWidth, and slot 1 the larger of both maxima.
				// getMinContent and getMaxContent read them through their slot pairs.
				cell.setSize(0, maxContent);
				cell.setSize(1, max);

				if (overrideWidth > 0) {
					cell.setSize(2, overrideWidth);
				}

				CellLength length = cell.getLength();
				// Without a specified cell width, a type 3 style length can supply a proportional
				// size.
				if (!(overrideWidth > 0)) {
					int display = -1;

					if (3 == length.getType()) {
						display = length.getPixels();
					} else if (col < firstAutoColumnSize) {
						display = 1;

						if (1 == length.getType()) {
							float floatValue = length.getFloatValue();
							if (floatValue > 0) {
								display = -1;
							}
						}
					}

					// A proportional size goes to slot 8. A size of 0 gets display type 4 and any
					// other size gets 3, and cumulativeAmount adds the size starting from 0 rather
					// than -1.
					if (display >= 0) {
						int base = Math.max(cumulativeAmount, 0);
						cell.setSize(8, display);

						int type = (0 == display) ? 4 : 3;
						cumulativeAmount = base + display;

						cell.setDisplayType(type);
					}
				}

				if (!evidence) {
					if ((1 == length.getType())
							&& length.getFloatValue() > 0) {
						evidence = true;
					}
				}
			}
		}

		// Apply fixed widths from the column styles.
		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);
			// A style pixel width applies only when no cell specified one.
			if ((null != cell) && (cell.getSize(2) <= 0)) {
				CellLength length = cell.getLength();

				if (2 == length.getType()) {
					int pixel = length.getIntValue();
					if (pixel > 0) {
						cell.setSize(2, pixel);
					}
				}
			}
		}

		// Fills slots 3 to 5 from spanning cells before the proportional step and the min widths
		// below read them.
		distributeSpans(false, evidence);

		int columnCount = grid.getColumns();

		// Proportional column widths.
		if (cumulativeAmount > 0) {
			int denominator = 0;

			for (int col = 0; col < columnCount; col++) {
				CellSlot cell = grid.getCell(col);
				int size = cell.getSize(8);

				if (size > 0) {
					// denominator is the largest width at which every column's max content fits
					// its share. Columns of size 1 and 2 (sum 3) with max content 30 and 40 give
					// 90 and 60, so 90; slot 8 then becomes 30 and 60.
					denominator = Math.max(denominator, (int) ((float) cell.getMaxContent() * cumulativeAmount / size));
				}
			}

			for (int col = 0; col < columnCount; col++) {
				CellSlot cell = grid.getCell(col);
				if (null != cell) {
					int displaySize = cell.getSize(8);

					// Size 0 falls back to min content, and scaled sizes never drop below min
					// content.
					if (0 == displaySize) {
						cell.setSize(8, cell.getMinContent());
					} else if (displaySize > 0) {
						if (cumulativeAmount > 0) {
							cell.setSize(8, Math.max(
									(int) ((float) denominator * displaySize / cumulativeAmount), cell.getMinContent()));
						}
					}
				}
			}
		}

		// Initial min widths.
		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);

			if (null != cell) {
				int minContent = cell.getMinContent();
				// Each column starts at its min content, which layout() also uses.
				grid.setColumnSize(col, minContent);
			}
		}

		return evidence;
	}

	// Hook for adjusting the assigned width; returns it unchanged.
	int adjustWidth(CellGrid grid, int assignedWidth) {
		return assignedWidth;
	}


	/**
	 * Takes amount away from percentage widths, starting at the last column: from slot 6 if set,
	 * else from slot 7. A fully consumed slot becomes -1, but the min-content floor may keep it
	 * higher, and amount is still charged the full diff. Example: amount 50 against slot 6 of 120
	 * with min 20 leaves 70. Amount 200 leaves 20 there and carries 80 to the previous column.
	 */
	void reduceWidths(int amount) {
		int columns = grid.getColumnCount();

		for (int col = columns - 1; col >= 0 && amount > 0; col--) {
			CellSlot cell = grid.getCell(col);
			if (null != cell) {
				int fixedMax = cell.getSize(6);
				int diff = 0;
				if (fixedMax > 0) {
					if (amount > fixedMax) {
						diff = fixedMax;
					} else {
						diff = amount;
					}

					cell.setSize(6, Math.max((diff == fixedMax) ? -1 : (fixedMax - diff), cell.getMinContent()));
				} else {
					int maxSize = cell.getSize(7);

					if (maxSize > 0) {
						if (amount > maxSize) {
							diff = maxSize;
						} else {
							diff = amount;
						}

						cell.setSize(7, Math.max((diff == maxSize) ? -1 : (maxSize - diff), cell.getMinContent()));
					}
				}
				amount -= diff;
			}
		}
	}


	/**
	 * Estimates the table width at which every percentage width holds, treating width values as
	 * fractions of the table width. Padding and totalSpacing are taken off availableWidth unless
	 * it equals 1073741824. They are added back unless no percentage column exists or the width
	 * equals 1073741824.
	 */
	int computeContentWidth(int availableWidth) {
		int rowCount = grid.getRowCount();
		int columnCount = grid.getColumnCount();

		int maxWidth = 0;

		float[] percentagePortionSum = new float[columnCount];
		for (int col = 0; col < columnCount; col++) {
			percentagePortionSum[col] = 0;
		}

		int minimumWidth = availableWidth;
		if (1073741824 != minimumWidth) {
			minimumWidth -= (paddingSize + totalSpacing);
		}

		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);

			if (null != cell) {
				int maxWidthForCol = -1;
				for (int row = 0; row < rowCount; row++) {
					TableCellElement tableCell = grid.getCellAt(row, col);
					if (null != tableCell) {
						int spanWidth = tableCell.getColspan();
						float percent = tableCell.getWidthValue();

						// A spanning cell spreads its fraction evenly over its columns, and each
						// column keeps the largest fraction seen.
						if (percent > 0) {
							int currentUsedIndefiniteWidth = 0;
							float newIndefiniteWidthPercentage = percent / spanWidth;
							for (int colUpdater = 0; colUpdater < spanWidth; colUpdater++) {
								CellSlot slot2 = grid.getCell(col + colUpdater);

								if (null != slot2) {
									currentUsedIndefiniteWidth += slot2.getSize(1);
									percentagePortionSum[col + colUpdater] = Math.max(percentagePortionSum[col + colUpdater], newIndefiniteWidthPercentage);
								}
							}

							// Table width needed for the fraction to cover the spanned columns'
							// slot 1 widths or the cell's min width: 50 px at 0.25 needs 200.
							int currentIndefiniteWidth = (int) (Math.max(currentUsedIndefiniteWidth, (int) tableCell.getMinWidth()) / percent);
							maxWidthForCol = Math.max(maxWidthForCol, currentIndefiniteWidth);
						}
					}
				}

				// Without a percentage cell, a column style fraction gives slot 1 divided by the
				// fraction.
				if (maxWidthForCol == -1) {
					CellLength length = cell.getLength();
					if (1 == length.getType()) {
						float percentage = length.getFloatValue();
						maxWidthForCol = 0;
						if (percentage > 0) {
							percentagePortionSum[col] = Math.max(percentagePortionSum[col], percentage);
							maxWidthForCol = (int) (cell.getSize(1) / percentage);
						}
					}
				}

				maxWidth = Math.max(maxWidth, maxWidthForCol);

			}
		}

		float percentageSum = 0;
		int percentColAmount = 0;
		int maxColAmount = 0;
		int columnExtra = 0;

		// Sum the column widths, the percentages limited to 100%.
		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);
			if (null != cell) {
				int maxSize = cell.getMaxSize();
				int currentExtra = (maxSize > 0) ? maxSize : cell.getMaxContent();

				maxColAmount += currentExtra;

				// Fractions are clipped so their running sum never passes 1: 0.7 then 0.5 keeps
				// 0.7 and 0.3.
				if ((percentagePortionSum[col] + percentageSum) > 1) {
					percentagePortionSum[col] = Math.max(1 - percentageSum, 0);
				}

				if (percentagePortionSum[col] > 0) {
					percentColAmount++;
					percentageSum += percentagePortionSum[col];
				} else {
					columnExtra += currentExtra;
				}
			}
		}

		// Without percentage columns, the largest need is returned as is, with no padding or
		// spacing added.
		if ((0 == percentColAmount) || (0 == percentageSum)) {
			return maxWidth;
		}

		// A lone percentage column adds padding and spacing directly, skipping the cap.
		if ((1 == columnCount) && (columnCount == percentColAmount)) {
			return maxWidth + paddingSize + totalSpacing;
		}

		// Non-percentage columns must fit in the remaining fraction: 100 px beside a total of 0.5
		// needs 200.
		if ((percentageSum > 0) && (percentageSum < 1)) {
			maxWidth = Math.max(maxWidth, (int) (columnExtra / (1 - percentageSum)));
		} else if ((columnExtra > 0) && (1073741824 != minimumWidth)) {
			// When the fractions reach 1 and other columns still need width, the width left after
			// padding and spacing is used.
			maxWidth = minimumWidth;
		}

		// Never below the columns' own widths, and never above the width left after padding and
		// spacing.
		int returnSize = Math.max(maxWidth, maxColAmount);
		returnSize = Math.min(returnSize, minimumWidth);

		if (1073741824 != minimumWidth) {
			returnSize += paddingSize + totalSpacing;
		}

		return returnSize;
	}


	/**
	 * Turns percentage widths into pixels in slots 6 and 7, against preferredWidth (or
	 * computeContentWidth when computed is set) minus border, spacing and padding. Overflow past
	 * 100% is taken back with reduceWidths. A span over a percentage column triggers a preferred
	 * distributeSpans, and spanning percentage cells spread their width into slot 7. The inner
	 * width plus border, spacing and padding is returned through adjustWidth.
	 */
	int assignWidths(int preferredWidth, boolean computed) {
		grid.setAutoFlag(false);
		int rows = grid.getRowCount();
		int cells = grid.getColumnCount();
		int columns = grid.getColumns();

		int spacing = cellSpacing;
		// A base of 600 with border 2, spacing 8 and padding 10 leaves 580 for percentages.
		int currentAvailableWidth = (computed ? computeContentWidth(preferredWidth) : preferredWidth)
				- (borderSize + totalSpacing + paddingSize);

		int cellSize = 0;
		SpanNode tail = null;
		SpanNode head = null;
		// Columns run from last to first, which sets the order of the span list.
		for (int col = cells - 1; col >= 0; col--) {
			CellSlot cell = grid.getCell(col);
			if (null == cell) {
				continue;
			}

			int percentColAmount = -1;
			float percentage = 0;
			for (int row = 0; row < rows; row++) {
				TableCellElement tableCell = grid.getCellAt(row, col);

				if (null == tableCell) {
					continue;
				}

				int spanWidth = tableCell.getColspan();

				// Spanning cells are queued for later. Single cells give the column's largest
				// fraction, rounded to pixels.
				if (spanWidth > 1) {
					SpanNode node = new SpanNode();

					if (null != node) {
						node.startColumn = col;
						node.span = spanWidth;
						node.cell = tableCell;

						node.previous = tail;
						node.next = null;

						if (null != tail) {
							tail.next = node;
						} else {
							head = node;
						}

						tail = node;
					}
				} else {
					float percent = tableCell.getWidthValue();
					if (percent > percentage) {
						percentage = percent;
						percentColAmount = (int) ((currentAvailableWidth * percentage) + 0.5f);
						if (!(autoWidth)) {
							percentColAmount += tableCell.getExtraWidth();
						}
					}
				}
			}

			// Without a percentage cell, the column style fraction is used, truncated instead of
			// rounded.
			if (-1 == percentColAmount) {
				CellLength length = cell.getLength();
				if (1 == length.getType()) {
					percentage = length.getFloatValue();
					percentColAmount = (int) (currentAvailableWidth * percentage);
				}
			}

			if (percentColAmount > 0) {
				// Slot 6 never drops below slot 0, and cellSize sums the whole percents across
				// columns.
				cell.setSize(6, Math.max(percentColAmount, cell.getSize(0)));
				cellSize += (int) (100 * percentage);
			}
		}

		// Percentages above 100 are scaled back: 60 and 50 percent over 200 px remove 20 px,
		// starting with the last column.
		if (cellSize > 100) {
			reduceWidths((int) ((cellSize - 100) * 0.01f * currentAvailableWidth));
			cellSize = 100;
		}

		// Spanning cells over percentage columns need a new distribution of the spans.
		boolean done = false;
		// One span over a column with a percentage width is enough to rerun distributeSpans in
		// preferred mode, once.
		SpanNode currentNode = tail;

		while ((!done) && (null != currentNode)) {
			int startCol = currentNode.startColumn;
			int span = currentNode.span;

			for (int col = 0; col < span; col++) {
				CellSlot cell = grid.getCell(startCol + col);

				if (null != cell && cell.getSize(6) > 0) {
					grid.setAutoFlag(true);
					distributeSpans(true, false);
					done = true;
					break;
				}
			}
			currentNode = currentNode.previous;
		}

		// Process span cells.
		SpanCell[] spanCells = new SpanCell[rows];

		// These entries are reused for every start-column group, so their fields are overwritten
		// each time.
		if (null != head) {
			for (int row = 0; row < rows; row++) {
				spanCells[row] = new SpanCell();
			}
		}

		currentNode = head;
		while ((null != currentNode) && (null != spanCells)) {
			int cellCount = 0;
			int startCol = currentNode.startColumn;

			// Nodes for one start column are adjacent in the list, so this gathers one group and
			// leaves currentNode at the next.
			do {
				spanCells[cellCount].cell = currentNode.cell;
				spanCells[cellCount].span = currentNode.span;
				cellCount++;
			} while ((currentNode = currentNode.next) != null && (currentNode.startColumn == startCol));

			if (cellCount > 1) {
				sortBySpan(spanCells, cellCount);
			}

			for (int current = 0; current < cellCount; current++) {
				SpanCell spanCell = spanCells[current];
				TableCellElement cell = spanCell.cell;
				// Spans are clipped at the last column; a span covering all columns uses the full
				// fraction 1.
				int spans = Math.min(spanCell.span, columns - startCol);

				int amount = -1;

				float maximum = cell.getWidthValue();
				if (maximum > 0) {
					if (spans == columns)
						maximum = 1;

					amount = (int) (currentAvailableWidth * maximum);
					if (!(autoWidth)) {
						amount += cell.getExtraWidth();
					}
				}

				if (amount > 0) {
					int offset = 0;
					int autoWidthSum = 0;
					int unlimitedWidthSum = 0;
					int percentWidthSum = 0;
					int limitSum = 0;
					boolean hasUnlimited = false;

					// Percentage columns add to percentWidthSum and limitSum. Other columns add
					// their widest width, their slot 7 to limitSum and inner spacing to offset.
					// Any such column without slot 7 sets hasUnlimited.
					for (int col = 0; col < spans; col++) {
						CellSlot cell2 = grid.getCell(startCol + col);

						if (null == cell2)
							continue;

						int percentWidth = cell2.getSize(6);
						if (percentWidth > 0) {
							percentWidthSum += percentWidth;
							limitSum += Math.max(cell2.getSize(7), percentWidth);
						} else {
							limitSum += Math.max(cell2.getSize(7), 0);
							int widest = Math.max(Math.max(cell2.getMinContent(), cell2.getMaxSize()), cell2.getMaxContent());
							autoWidthSum += widest;
							if (cell2.getSize(7) <= 0) {
								hasUnlimited = true;
								unlimitedWidthSum += widest;
							}

							if (col > 0 && grid.countCellsInColumn(startCol + col) > 0) {
								offset += spacing;
							}
						}
					}

					// The spacing between non-percentage columns counts as part of the cell's
					// width.
					int available1 = amount + offset;

					if (available1 > 0) {
						// When unlimited columns exist, only they receive width, weighted against
						// each other and measured against all existing limits.
						int base = hasUnlimited ? unlimitedWidthSum : autoWidthSum;
						int fixed = hasUnlimited ? limitSum : percentWidthSum;

						// Proceeds only when the cell's width exceeds what its columns already
						// hold.
						if (Math.max(fixed, limitSum) + offset < available1) {
							int total = spans;
							// Columns are visited from last to first. Ineligible ones reduce
							// total, the count used for even sharing.
							for (int col = spans - 1; col >= 0; col--) {
								CellSlot cell2 = grid.getCell(startCol + col);
								if (null == cell2)
									continue;

								if ((cell2.getSize(6) <= 0)
										&& (!hasUnlimited || (cell2.getSize(7) <= 0))) {
									if (total == 0) {
										total = 1;
									}

									int minContent = cell2.getMinContent();
									int widest = Math.max(Math.max(minContent, cell2.getMaxSize()), cell2.getMaxContent());
									// ratio times currentAvailableWidth is the column's pixel
									// share. Extra 100 over widest widths 30 and 70 (base 100)
									// gives 30 and 70; with base 0 each column gets extra / total.
									float extra = Math.max(available1 - fixed, 0);
									float ratio = 0 == base ? extra / total / currentAvailableWidth
											: extra / currentAvailableWidth * ((float) widest / base);

									if (ratio > 0) {
										int previous = cell2.getSize(7);
										int width = (int) (ratio * currentAvailableWidth);

										// A larger share updates slot 7 (at least min content, and
										// only when above slot 6) and adds its percent to
										// cellSize. A smaller one counts as already satisfied.
										if (width > previous) {
											int newWidth = Math.max(width, minContent);
											if (newWidth > cell2.getSize(6)) {
												cell2.setSize(7, newWidth);
												if (0 != currentAvailableWidth) {
													cellSize += (int) (100 * (newWidth - previous) / (float) currentAvailableWidth);
												}
											}
										} else {
											total--;
											fixed += previous;
										}
									}

								} else {
									total--;
								}
							}
						}
					}
				}
			}
		}

		// Span widths may push the percent total past 100 again.
		if (cellSize > 100) {
			reduceWidths((int) ((cellSize - 100) * 0.01f * currentAvailableWidth));
		}

		int assignedWidth = currentAvailableWidth + (borderSize + totalSpacing + paddingSize);
		return adjustWidth(grid, assignedWidth);
	}

	// utilities

	private void sortBySpan(SpanCell[] cells, int len) {
		// Ascending by colspan. Collections.sort is stable, so equal spans keep their order.
		if (len == 1)
			return;
		List list = new ArrayList();
		for (int i = 0; i < len; i++)
			list.add(cells[i]);
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((SpanCell) o1).span - ((SpanCell) o2).span;
			}
		});
		for (int i = 0; i < len; i++) {
			cells[i] = (SpanCell) list.get(i);
		}
	}


	/**
	 * Classifies each column: percentage first (slots 6/7). With slots 2 and 5 unset, the column
	 * is auto, or proportional with display type 3 or 4. Otherwise it is fixed, span-fixed or
	 * both. Index 0 of each array covers all columns. Sums hold the group width, at least min
	 * content, while cellMinWidths holds what the column already has.
	 */
	private int resetColumnStats(int cellCounts[], int cellWidths[], int cellMinWidths[]) {
		for (int type = 0; type < 10; type++) {
			cellCounts[type] = 0;
			cellWidths[type] = 0;
			cellMinWidths[type] = 0;
		}

		int considerRow = 0;
		int columns = grid.getColumns();

		for (int col = 0; col < columns; col++) {
			CellSlot cell = grid.getCell(col);
			if (null == cell)
				continue;

			int minContent = cell.getMinContent();

			cellCounts[0]++;
			cellWidths[0] += minContent;

			if (4 == cell.getDisplayType())
				considerRow++;

			int fixed = cell.getFixedMax();
			int direct = cell.getSize(2);
			int one = cell.getSize(5);
			if (fixed > 0) {
				cellCounts[6]++;
				cellWidths[6] += Math.max(fixed, minContent);
				cellMinWidths[6] += minContent;
			} else if ((direct <= 0) && (one <= 0)) {
				if ((3 != cell.getDisplayType())
						&& (4 != cell.getDisplayType())) {
					cellCounts[1]++;
					cellWidths[1] += Math.max(cell.getMaxContent(), minContent);
					cellMinWidths[1] += minContent;
				} else {
					cellCounts[8]++;
					cellWidths[8] += Math.max(cell.getSize(8), minContent);
					cellMinWidths[8] += minContent;
				}
			} else {
				if (direct > 0) {
					cellCounts[2]++;
					cellWidths[2] += Math.max(direct, minContent);
					cellMinWidths[2] += minContent;
				}
				if ((one > 0) && (one > direct)) {
					cellCounts[5]++;
					cellWidths[5] += Math.max(one, minContent);
					if (direct > 0) {
						// When both apply, the fixed width already counts as the column's starting
						// width.
						cellMinWidths[5] += direct;
					} else {
						cellMinWidths[5] += minContent;
					}
				}
			}
		}

		// Number of display-type-4 columns.
		return considerRow;
	}

	/**
	 * Writes each target's current size to slot 9; nothing is written when ignoreMinLimit is true.
	 */
	void applyTargets(CellGrid grid, int targetCount, ColumnTarget[] targets, boolean ignoreMinLimit) {
		if (null != targets) {
			for (int i = 0; i < targetCount; i++) {
				if ((null != targets[i])) {
					if (!ignoreMinLimit) {
						grid.setColumnSize(targets[i].column, targets[i].currentSize);
					}
				}
			}
		}
	}


	/**
	 * Hands out availableGrowth in order. Each target takes its room (max minus min) over the room
	 * still left in max, so later shares are renormalized, and the last target is offered all that
	 * is left. Each grant is capped at max minus current, and whatever no target can take is
	 * returned. Rooms 30 and 10, max 40, growth 20: the first gets 15, the second the remaining 5.
	 */
	int growTargets(int targetCount, ColumnTarget[] targets, int max, int availableGrowth) {
		int ratio = 0;

		for (int type = 0; (type < targetCount) && (availableGrowth > 0) && (max > 0); type++) {
			ratio = (int) ((float) (targets[type].maxSize - targets[type].minSize) / max * availableGrowth);
			max -= (targets[type].maxSize - targets[type].minSize);

			if ((type == (targetCount - 1))
					&& (ratio < availableGrowth)) {
				ratio = availableGrowth;
			}

			ratio = Math.min(Math.min(ratio, availableGrowth), targets[type].maxSize
					- targets[type].currentSize);
			targets[type].currentSize += ratio;
			availableGrowth -= ratio;
		}

		return availableGrowth;
	}


	/**
	 * Like growTargets, but weights by maxSize over max and stops each target at its minSize;
	 * returns what could not be removed.
	 */
	int shrinkTargets(int targetCount, ColumnTarget[] targets, int max, int availableShrinkage) {
		int ratio = 0;

		for (int type = 0; (type < targetCount) && (availableShrinkage > 0) && (max > 0); type++) {
			ratio = (int) ((float) targets[type].maxSize / max * availableShrinkage);
			max -= targets[type].maxSize;

			if ((type == (targetCount - 1))
					&& (ratio < availableShrinkage)) {
				ratio = availableShrinkage;
			}

			ratio = Math.min(Math.min(ratio, availableShrinkage), targets[type].currentSize
					- targets[type].minSize);
			targets[type].currentSize -= ratio;
			availableShrinkage -= ratio;
		}

		return availableShrinkage;
	}


	/**
	 * Bubble sort by descending ratio, so targets with the least room relative to their size are
	 * handled first.
	 */
	void sortTargets(ColumnTarget[] targets, int targetCount) {
		for (int type = targetCount - 1; type > 0; type--) {
			for (int column = 0; column < type; column++) {
				if (targets[column].ratio < targets[column + 1].ratio) {
					ColumnTarget target = targets[column];

					targets[column] = targets[column + 1];
					targets[column + 1] = target;
				}
			}
		}
	}


	/** Distribute a difference of widths over the single columns.
	 *
	 * @param difference	Amount of difference.
	 * @param sizeGroup		Group of sizes to distribute.
	 * @param grow			If true the columns start at their current size and grow, else they start
	 * 						at their limit and shrink.
	 * @param groupFilter	Group already assigned to each column; updated.
	 */
	void distributeOverColumns(int difference, int sizeGroup, boolean grow, int[] groupFilter) {
		// Nothing to distribute.
		if (0 == difference)
			return;

		if ((sizeGroup < 0) || (sizeGroup >= 10)) {
			return;
		}

		int columnCount = grid.getColumnCount();
		ColumnTarget[] targets = null;

		int limit = 0;
		int currentWidths = 0;
		int newWidths = 0;
		int excess = 0;

		// Start by counting the columns that apply to the "sizeGroup" requested.
		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);
			if (null != cell && isStretchable(sizeGroup, groupFilter[col], cell)) {
				limit++;
			}
		}

		targets = new ColumnTarget[limit];

		// Collect groups of columns.
		int column = 0;
		for (int col = 0; col < columnCount; col++) {
			CellSlot cell = grid.getCell(col);
			if ((null == cell) || (!isStretchable(sizeGroup, groupFilter[col], cell))) {
				continue;
			}

			// Columns start from their current width and are limited by the group's wanted width.
			// For group 1 that limit is at least slot 3, and it is replaced by slot 8 when set,
			// which marks the column 8.
			int minSizeLocal = grid.getColumnSize(col);
			int maxSizeLocal = getCellSize(cell, sizeGroup);

			boolean flag = false;
			if (1 == sizeGroup) {
				maxSizeLocal = Math.max(maxSizeLocal, cell.getSize(3));
				int displaySize = cell.getSize(8);
				if (displaySize >= 0) {
					flag = true;
					maxSizeLocal = displaySize;
				}
			}

			// Columns without a positive wanted width are left unclaimed.
			if (maxSizeLocal > 0) {
				currentWidths += maxSizeLocal;
				newWidths += minSizeLocal;

				int limitLocal = Math.max(maxSizeLocal, minSizeLocal);

				excess += (limitLocal - minSizeLocal);
				// Growing starts each target at its current width; shrinking starts it at its
				// limit.
				int sizeGoal = grow ? minSizeLocal : limitLocal;

				targets[column] = new ColumnTarget(cell, col, minSizeLocal, sizeGoal, limitLocal);

				groupFilter[col] = flag ? 8 : sizeGroup;

				column++;
			}
		}

		if ((column < limit)) {
			limit = column;
		}

		if (grow) {
			int remainder = difference;

			for (int col = 0; col < limit; col++) {
				int room = (targets[col].maxSize - targets[col].currentSize);
				// ratio is size over room, or 1000000 without room, so after sorting the full
				// columns go first and their unused share rolls on to the rest.
				targets[col].ratio = (room <= 0) ? 1000000 : (float) (targets[col].maxSize) / room;
			}
			sortTargets(targets, limit);
			growTargets(limit, targets, currentWidths - newWidths, remainder);
		} else {
			// Shrinking removes what the total room exceeds difference by: a room of 200 against a
			// difference of 150 shrinks by 50. If the room is smaller than difference, the targets
			// are written at their limits.
			int remainder = excess - difference;

			if (remainder < 0) {
				applyTargets(grid, limit, targets, false);
				return;
			}
			for (int col = 0; col < limit; col++) {
				int room = (targets[col].currentSize - targets[col].minSize);
				targets[col].ratio = (room <= 0) ? 1000000 : (float) (targets[col].currentSize) / room;
			}

			sortTargets(targets, limit);
			shrinkTargets(limit, targets, currentWidths, remainder);
		}

		// Results reach slot 9 only here.
		applyTargets(grid, limit, targets, false);
	}


	/**
	 * Offset of the cell's first column within the row, from the widths in slot 9.
	 */
	public int getCellPosition(TableCellElement cell, int row) {
		return grid.getSpanOffset(cell, row);
	}


	/**
	 * Width across the cell's columns in this row, from the widths in slot 9.
	 */
	public int getSpanWidth(TableCellElement cell, int row) {
		return grid.getSpanSize(cell, row);
	}

	/**
	 * Carries the step growSpanColumns ended on, and whether that step placed the whole size.
	 */
	private class StepResult {
		public int state;
		public boolean done;

		public StepResult(int state, boolean done) {
			this.state = state;
			this.done = done;
		}
	}
}
