package org.wellarel.html.doc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Defines the table row within a {@link org.wellarel.html.doc.TableElement}.
 */
public class Row extends BlockElement implements RootBlock {

  /** Holds the height of the row element if computed */
  private int rowHeight = -1;
  /**
   * Cells indexed by table column, sized to rowHeight; a cell that spans several columns or rows
   * takes every slot it covers.
   */
  private TableCellElement[] cells;
  private boolean breakBeforeForced;

  private boolean spanningRow;

  /** set when a cell of this row spans more than one row */
  private boolean hasRowspan;

  /* is set up during pagination */
  public boolean breakAfter;

  /** set when a row group (tbody) starts before this row */
  private boolean rowEnd;

  /** set when the row's height is taken out of the table (no cell with content or height) */
  private boolean gapApplied;

  /** offset of the row's spans from the table top, as set by the table layout */
  private int rowContentHeight;

  public Row(DomNode parent, HashMap attributes, ElementType type, Document doc, StyleBox sb) {
    // The type argument is not used; every Row is created as rowTag.
    super(parent, attributes, rowTag, doc, sb);
  }

  public String toString() {
    return "Row(" + getType() +") ";
  }

  public TableElement getTable() {
    // The parent must be a TableElement, or the cast throws.
    return (TableElement) getParent();
  }

  /**
   * Computing row height is part of table layout, - not row itself.
   * <code>ruleHeight[]</code> is provided for the whole table to be set
   * according to cells computed rowspan values.
   * @param ruleHeight rule <code>height[i]</code> represent a row (i)
   * @return the computed value, also cached in the row
   */
  public int collectHeights( int[] ruleHeight ) {
    // Despite the name, the result is a column count: the sum of colspans in this row plus columns
    // taken by rowspans from earlier rows.
    int result = 0;
    // The row has to be in its table; indexOfRow locates the ruleHeight slot for this row.
    int idx = getTable().indexOfRow( this );
    // Children that are not cells are skipped here, unlike in countCells.
    for (int i = 0; i < getChildCount(); i++) {
      if (getChild(i) instanceof TableCellElement) {
        final TableCellElement cell = (TableCellElement) getChild(i);
        result += cell.getColspan();
        if (cell.getRowspan() > 1) {
          // Pushes this cell's colspan into each later row it covers, stopping at the end of the
          // array. With rowspan 3 and colspan 2 at row 1, ruleHeight[2] and ruleHeight[3] each
          // gain 2.
          for( int s=1; s < cell.getRowspan() &&
                            idx+s < ruleHeight.length; s++ ) {
            ruleHeight[idx+s] += cell.getColspan();
          }
        }
      }
    }
    // ruleHeight[idx] must already hold the contributions from rows above, so rows have to be
    // computed top to bottom.
    result += ruleHeight[idx];
    // Cached as rowHeight, which later sizes the cells array.
    rowHeight = result;
    return result;
  }

  public int countCells() {
    // Fallback when collectHeights or setRowHeight has not run: counts colspans only and ignores
    // rowspans from above. Every child must be a TableCellElement, or the cast fails.
    if (rowHeight < 0) {
      int result = 0;
      for (int i = 0; i < getChildCount(); i++) {
        final TableCellElement cell = (TableCellElement) getChild(i);
        result += cell.getColspan();
      }
      rowHeight = result;
      return result;
    } else {
      return rowHeight;
    }
  }

  protected int getIndex() {
    // Not cached: the table drops rows that only continue rowspans after finishRow has run.
    return getTable().indexOfRow( this );
  }

  /**
   * Returns whatever the table gives for the index; finishRow treats null as past the last row.
   */
  private Row getRow(int index) {
    return getTable().getRow( index );
  }

  public void setCell(TableCellElement cell, int columnIndex) {
    // memorize cell at table column position
    if( cells == null ) {
      // The array takes its length from rowHeight, so rowHeight must be set before the first cell
      // is stored; if it is still -1, creating the array throws.
      cells = new TableCellElement[rowHeight];
    }
    // Positions past the column count are dropped without notice.
    if( columnIndex < rowHeight ) {
      // The first writer keeps the slot, so a cell spanning down from an earlier row is not
      // overwritten by this row's own cells.
      if( cells[columnIndex] == null ) {
        cells[columnIndex] = cell;
      } else {
        // cell is allready set in this or one of preceding rows
        // do nothing
      }
    }
  }

  /**
   * Rows must be finished top to bottom. This writes spanned cells into the rows below, and each
   * row keeps slots that are already filled.
   */
  public void finishRow() {

    // fill up .cells
    if( cells == null ) cells = new TableCellElement[rowHeight];

    // The row is taken as spanning until a cell other than the spanned placeholder turns up.
    setSpanningRow( true );

    // xpos is the next column to fill. It only grows, so cells are placed strictly left to right.
    int xpos = 0;
    // Children go into the next free column slots left to right; slots already filled by rowspans
    // from above are skipped.
    for( int i=0; i < getChildCount() && xpos < rowHeight; i++ ) {

      // skip to empty cell if there are some previous cells with 'rowspan'
      while( xpos < rowHeight && cells[xpos] != null )  xpos++;

      // Every column is already occupied from above, so this row adds no cells of its own.
      if( xpos == rowHeight ) {
        setSpanningRow( false ); // all cells allready spanning rows
        break;
      }

      if(getChild( i ) instanceof TableCellElement) {
        final TableCellElement cell = (TableCellElement) getChild(i);
        if(!(cell instanceof DummyCellElement)) {
          // A row holding only DummyCellElements stays marked as spanning.
          setSpanningRow( false );
        }

        // Once set, hasRowspan stays true on later calls.
        hasRowspan |= ( cell.getRowspan() > 1 );

        // A cell with colspan 2 at xpos 3 takes slots 3 and 4; with rowspan 3 the next two rows
        // also get it at 3 and 4. Those rows must already have their cells arrays, or the call
        // fails.
        for( int rw, col=0; col < cell.getColspan() && xpos < rowHeight;
             xpos++,col++ ) {

          setCell( cell, xpos );
          for( rw=1; rw < cell.getRowspan(); rw++ ) {
            final Row r = getRow( getIndex() + rw );
            // The rowspan is cut short where the table has no more rows.
            if( r == null ) break;
            r.setCell( cell, xpos );
          }
        }
      }
    }

    // Second pass: every slot still empty after placement gets a filler.
    for( int i=0; i < rowHeight; i++ ) {

      // Each run of free slots gets one shared DummyCellElement whose colspan equals the run length,
      // so the same object sits in several slots. Slots 2..4 empty give one cell with colspan 3.
      if( cells[i] == null ) { // fill the run of empty positions with one empty cell
        int j = i+1;
        while( j < rowHeight && cells[j] == null ) j++;

        Arrays.fill( cells, i, j, new DummyCellElement( this, null, j - i, 1, getDocument() ) );
        // Moving i to j skips the run; the loop's own i++ then also passes over slot j, which is
        // already known to be filled or past the end.
        i = j;
      }
    }
  }

  public void setRowHeight(int rowHeight) {
    // Set this before setCell or finishRow when collectHeights has not run. Changing it after the
    // cells array exists does not resize the array.
    this.rowHeight = rowHeight;
  }

  public TableCellElement[] getCells() {
    // Null until setCell, finishRow or setCells runs. A spanning cell appears in every slot it
    // covers, and one DummyCellElement may fill several slots.
    return cells;
  }

  /**
   * Replaces the cells and sets rowHeight to the array length, so the array has to cover every
   * column with spans already expanded.
   */
  public void setCells(TableCellElement[] cells) {
    /**
     * You must setup ALL cells in the row with respect to their span values !
     */
    rowHeight = cells.length;
    // The array is kept as given, not copied.
    this.cells = cells;
  }

  public void setBreakBefore(boolean breakBeforeForced) {
    this.breakBeforeForced = breakBeforeForced;
  }

  public void setSpanningRow(boolean spanningRow) {
    this.spanningRow = spanningRow;
  }

  public void setBreakAfter(boolean breakAfter) {
    this.breakAfter = breakAfter;
  }

  public void setRowEnd(boolean rowEnd) {
    this.rowEnd = rowEnd;
  }

  public void setGapApplied(boolean gapApplied) {
    this.gapApplied = gapApplied;
  }

  /**
   * A row whose height the table layout took out (gap applied) is checked for a gap when painted.
   */
  public boolean needsGapCheck() {
    return gapApplied;
  }

  public void setRowContentHeight(int rowContentHeight) {
    this.rowContentHeight = rowContentHeight;
  }

  /**
   * A row that only reserves place for row spans from above has nothing of its own to paint.
   */
  public boolean isSkippedOnPdf() {
    // After finishRow this is true for a row with no children or with only DummyCellElements
    // placed. It is false when the row has children but every column was already taken from above.
    return spanningRow;
  }

  /**
   * A header row (all cells are TH) is repeated at the top of each page the table continues on.
   */
  public boolean isHeader() {
    boolean header = false;
    for (int i = 0; i < getChildCount(); i++) {
      if (getChild(i) instanceof DummyCellElement) {
        continue;
      }
      // Any child other than TH, cell or not, makes the row a non-header. A row with no children
      // or only DummyCellElements is not a header either.
      if (getChild(i).getType() != TH) {
        return false;
      }
      header = true;
    }
    return header;
  }

  /**
   * The cells of this row (its children).
   */
  public Vector getCellVector() {
    // Every child is added, not only TableCellElements.
    Vector v = new Vector();
    for (Iterator it = childIterator(); it.hasNext();) {
      v.add(it.next());
    }
    return v;
  }

  /**
   * The table fixes the row's width.
   */
  public boolean isFixedWidth() {
    return true;
  }
}
