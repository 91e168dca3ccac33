package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;

import org.wellarel.html.doc.view.PageBreakPainter;
import org.wellarel.html.util.Border;
import org.wellarel.pd4ml.pdf.PdfGraphics;

/**
 * Defines the table row within a {@link org.wellarel.html.doc.TableElement}.
 */
public class TableRowElement extends BlockElement {

  /** Holds the height of the row element if computed */
  private int rowHeight = -1;
  /**
   * Cells indexed by table column, sized to rowHeight; a cell that spans several columns or rows
   * takes every slot it covers.
   */
  private TableCellElement[] cells;
  /** Holds a cached index of the current row. */
  private int rowIndex = -1;
  private PageBreakPainter breakPainter;
  private boolean needsPageBreak;

  /**
   * When row cannot be fully drawn on current page, we remember that fact,
   * so we can leave it to next page.
   */
  private boolean pageBreakPending;

  private boolean breakBeforeForced;

  private boolean spanningRow;

  /** indicates that row will be not painted
   * but we want to preserve its existence ( and layout information )
   */
  private boolean collapsed;
  /** set when a cell of this row spans more than one row */
  private boolean hasRowspan;

  /* is set up during pagination */
  public boolean breakAfter;

  private boolean layoutDone;

  public TableRowElement(Document doc, HashMap attributes, boolean isSpanningRow, Style style, Layout layout) {
    super(doc, attributes, TagNames.TABLE_ROW, style, layout);
    setSpanningRow(isSpanningRow);
  }

  public String toString() {
    return "TableRowElement(" + _id() +") ";
  }

  public TableElement getTable() {
    return (TableElement) getParentElement();
  }

  /**
   * Computing row height is part of table layout, - not row itself.
   * <code>ruleHeight[]</code> is provided for the whole table to be set
   * according to cells computed rowspan values.
   * @param ruleHeight rule <code>height[i]</code> represent a row (i)
   * @return the computed value, also cached in the row
   */
  public int computeHeight( int[] ruleHeight ) {
    // Despite the name, the result is a column count: the sum of colspans in this row plus columns
    // taken by rowspans from earlier rows.
    int result = 0;
    // The row has to be in its table; indexOfRow locates the ruleHeight slot for this row.
    int idx = getTable().indexOfRow( this );
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i) instanceof TableCellElement) {
        final TableCellElement cell = (TableCellElement) getChildAt(i);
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
    rowHeight = result;
    return result;
  }

  public int getHeight() {
    // Fallback when computeHeight or setRowHeight has not run: counts colspans only and ignores
    // rowspans from above. Every child must be a TableCellElement, or the cast fails.
    if (rowHeight < 0) {
      int result = 0;
      for (int i = 0; i < getChildCount(); i++) {
        final TableCellElement cell = (TableCellElement) getChildAt(i);
        result += cell.getColspan();
      }
      rowHeight = result;
      return result;
    } else {
      return rowHeight;
    }
  }

  protected int getRowIndex() {
    if (rowIndex == -1) {
      rowIndex = getTable().indexOfRow( this );
    }
    return rowIndex;
  }

  private TableRowElement getRow(int index) {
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

  public void layoutCells() {

    // fill up .cells
    if( cells == null ) cells = new TableCellElement[rowHeight];

    // The row is taken as spanning until a cell other than the spanned placeholder turns up.
    setSpanningRow( true );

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

      if(getChildAt( i ) instanceof TableCellElement) {
        final TableCellElement cell = (TableCellElement) getChildAt(i);
        if(cell._id() != spannedCellId ) {
          setSpanningRow( false );
        }

        hasRowspan |= ( cell.getRowspan() > 1 );

        // A cell with colspan 2 at xpos 3 takes slots 3 and 4; with rowspan 3 the next two rows
        // also get it at 3 and 4. Those rows must already have their cells arrays, or the call
        // fails.
        for( int rw, col=0; col < cell.getColspan() && xpos < rowHeight;
             xpos++,col++ ) {

          setCell( cell, xpos );
          for( rw=1; rw < cell.getRowspan(); rw++ ) {
            final TableRowElement r = getRow( getRowIndex() + rw );
            // The rowspan is cut short where the table has no more rows.
            if( r == null ) break;
            r.setCell( cell, xpos );
          }
        }
      }
    }

    for( int i=0; i < rowHeight; i++ ) {

      // Each run of free slots gets one shared EmptyTableCell whose colspan equals the run length,
      // so the same object sits in several slots. Slots 2..4 empty give one cell with colspan 3.
      if( cells[i] == null ) { // fill the run of empty positions with one empty cell
        int j = i+1;
        while( j < rowHeight && cells[j] == null ) j++;

        Arrays.fill( cells, i, j, new EmptyTableCell( this, null, j - i, 1, getLayout() ) );
        // Moving i to j skips the run; the loop's own i++ then also passes over slot j, which is
        // already known to be filled or past the end.
        i = j;
      }
    }
  }

  private TableCellElement getCell(int index) {
     return cells[ index ];
  }

  public void setRowHeight(int rowHeight) {
    this.rowHeight = rowHeight;
  }

  public void setTableBorder(Border rules, int width) {
  }

  public TableCellElement[] getCells() {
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
    this.cells = cells;
  }
  // -------------------------------- paint ------------------------

  public void paint(int paintX, int paintY, Rectangle clip, Graphics g) {

    if (isHidden()) {
      return;
    }

    if(getParentElement()._id()!= tableId) {
      return;
    }

    // just a visualisation of where is row-break-after
    int border_y = 0;
    // border_y places the marker or break just below the row. A collapsed row uses 1 - marginTop
    // instead, since it has no box of its own.
    if( !isCollapsed() ) {
      if(getTable().isBorderCollapse()){
        final int first_y = getBoxHeight();
        border_y = first_y + 1;

      } else {
        final int first_y = getBoxHeight();
        border_y = first_y + getBorderTop();
      }
    } else {
      border_y = 1-getMarginTop();
    }

    // On screen, or in screen preview, forced breaks are only shown as tinted lines. Real PDF
    // output breaks the page there instead.
    if( !(g instanceof PdfGraphics ) || getLayout().isScreenPreview() ) {

      // show future page break

      if( isBreakBeforeForced()
         || "always".equalsIgnoreCase( getStyleValue(
                                        "page-break-before", "inherit", false) ) ) {

        g.setColor( new Color( 0xfc, 0xdb, 0xd6 ) );
        g.drawLine( 0, paintY + getY() - getMarginTop() + 1,
                    (int) clip.getWidth(), paintY + getY() - getMarginTop() + 1 );
      } else

      if( "always".equalsIgnoreCase( getStyleValue(
                       "page-break-after", "inherit", false) ) ) {

        ((Graphics) g ).setColor( new Color( 0xfc, 0xdb, 0xd6 ) );
        g.drawLine( 0, paintY + getY() + border_y,
                    (int) clip.getWidth(), paintY + getY() + border_y );
      }
    } else {

      // show forced page break on cell top so each page print has place on top

      if( isBreakBeforeForced() ||
          "always".equalsIgnoreCase( getStyleValue(
                                       "page-break-before", "inherit", false) ) ) {

        if(getTable().isBorderCollapse()){
          ((PdfGraphics) g ).breakPage( paintY + getY() -
                                             getBorderTop() );
        } else {
          ((PdfGraphics) g ).breakPage( paintY + getY() -
                                             getMarginTop() - getTable().getCellSpacing() );
        }

      } else

      if( "always".equalsIgnoreCase( getStyleValue(
                                       "page-break-after", "inherit", false) ) ) {

        ((PdfGraphics) g ).breakPage( paintY + getY() + border_y );
      }
    }
    if( isCollapsed() ) {
      return;
    }

    final TableElement tab = getTable();
    int yOffset = 0;

    boolean resumedAfterBreak = false;
    boolean pageBreakApproached = false;

    /** right at the begining we have to care about page break
    and adjust painting position or
    decide to break at given row */
    if( g instanceof PdfGraphics && !getLayout().isScreenPreview()
        && !getLayout().isIgnoringPageBreaks() && getBoxHeight() > 0
        && "avoid".equalsIgnoreCase( getStyleValue(
           "page-break-inside", "auto", false) ) ) {

      int ii = 0;
      TableRowElement r = null;
      int keepRowHeight = 0;

      // Adds up the heights of the leading spanning rows, from row 0 onward, stopping at the first
      // row that does not span or at the fixed cap.
      for( ; ii < 82; ii++ ) {
        r = getRow( ii );
        if( r == null || !r.isSpanningRow() ) {
          break;
        }
        keepRowHeight += r.getTop() + tab.getCellSpacing();
      }

      // A break recorded on an earlier pass means this row now opens a new page, so the table's
      // top offset has to be placed again.
      pageBreakApproached = isPageBreakPending();
      if( pageBreakApproached ) {
        // draw top area above page break
        final int table_y = tab.getMarginTop(); // top distance above visible bounds
        if( getTable().isBorderCollapse() &&
            ( r == null || !getLayout().isKeepRowspans() ||
            ii <= 0 || keepRowHeight <= 0 ) ) {

          // The first cell's top border is read before the null check that follows, so a missing
          // first cell throws here.
          TableCellElement firstCell = getCell( 0 );
          final int first_y = firstCell.getBorderTop();

          if( firstCell == null || table_y <= first_y ) {
            yOffset = first_y - table_y;
          } else {
            PdfGraphics gg = (PdfGraphics) g;
            gg.addOffset( table_y - first_y );
          }

        } else {
          PdfGraphics gg = (PdfGraphics) g;
          gg.addOffset( table_y );
        }
        setPageBreakPending( false );

        tab.setPendingBreakRow(  -1  );
        // If the kept rowspan rows plus this row fit on one page, they are painted again above
        // this row, and the offset moves past them.
        if( r != null &&
              getLayout().isKeepRowspans() && ii > 0 && keepRowHeight > 0 &&
              keepRowHeight + getContentHeight() < ((PdfGraphics) g).getPageHeight() ) {

          int off;
          if( ( off = tab.paintKeptRows(
                  paintX, paintY + getY(), clip, g, getRowIndex() ) ) > 0 ) {
            yOffset = off;
            ((PdfGraphics) g ).addOffset( yOffset );

            tab.setKeptRow( getRowIndex() );
          }
          pageBreakApproached = false;
        }
        resumedAfterBreak = true;
      }


      /** either printing topmost partial row content
      * or preparing area to decorate bottom border for broken table
      */
      if( !((PdfGraphics) g).fitsOnPage(
              paintY + getY(), getContentHeight() +
                                        getTable().getBorderTop() + getTable().getCellSpacing() ) ) {

        int boder_w = getStyleInt( "pd4ml-page-break-border-bottom-width", 0, false);
        int boder_s = getBorderStyle( "pd4ml-page-break-border-bottom-style" );
        Color boder_c = getStyleColor( "pd4ml-page-break-border-bottom-color",
                                   Color.lightGray, false );
        final int idx = getRowIndex();
        if( idx > 0 ) {

          TableRowElement r2 = getTable().getRow( idx -1 );

          if( r2 != null ) {
            r2.breakAfter = true;
          }
        }
        drawBorder( paintX, paintY, g,
                     - 1,
                    boder_w,
                    boder_s,
                    boder_c );
        ( (PdfGraphics) g ).breakPage(
          paintY + getY() - getTable().getCellSpacing() );

        if(tab.getPendingBreakRow() < 0) { // no pending break yet
          setPageBreakPending( true );
          tab.setPendingBreakRow( getRowIndex() );
        }
        // Returning here skips painting content on this page; the row is painted again on the next
        // one.
        return;
      }
    }

    // paint what is defined for this row

    if(getBoxHeight() > 0 && getRowspanHeight() > 0 ) {

      if( resumedAfterBreak ) {
        getTable().breakTop = paintY + getY() - yOffset;
      }
      breakPainter = paintContent( paintX + getOffsetX(),
                               paintY + getY(), g, getRowspanHeight(), breakPainter,
                               isNeedsPageBreak() );

      // A null painter means the content did not finish, so the next pass is told that a break is
      // needed.
      if(breakPainter == null) {
        setNeedsPageBreak( true );
      }
      // outlook row extension over cell height
      int rowBottom = getY() + getBoxHeight();

      // With collapsed borders, the row's bottom follows its first cell, plus any amount by which
      // that cell's top border is thicker than the table's.
      if(getTable().isBorderCollapse()){
        TableCellElement firstCell = getCell( 0 );
        // end of row must be end of underlying cell
        // row bottom := cell bottom
        if( firstCell != null ) {
          rowBottom = firstCell.getY() +  firstCell.getBoxHeight() +
                      firstCell.getPosition();
          if( firstCell.getBorderTop() > getTable().getBorderTop() ) {
            rowBottom += firstCell.getBorderTop() - getTable().getBorderTop();
            if( getTable().getBorderTop() == 1 ) {
              rowBottom += 1;
            }
          }
        }
      }
        getTable().breakHeight = paintY + rowBottom - getTable().breakTop;

    }

    if( pageBreakApproached ) {
      int boder_w = getStyleInt( "pd4ml-page-break-border-top-width", 0, false);
      drawBorder( paintX, paintY, g,
                  - boder_w, // offset
                  boder_w, // row border top
                  getBorderStyle( "pd4ml-page-break-border-top-style" ),
                  getStyleColor( "pd4ml-page-break-border-top-color",
                                   Color.lightGray, false ) );
    }
  }

  private void drawBorder( int paintX, int paintY, Graphics g,
                           int yOffset, int w, int s, Color c ) {

    if( w < 1 ) {
      return;
    }

    g.setColor( c );

    // For a 1px rule the dots are placed from the right end back, every 4px. For the first len % 4
    // steps the gap is 5px, which spreads out the leftover pixels.
    if( w == 1 ) {

      int start = paintX - getInsetLeft();
      final int end = paintX + getRowspanHeight() + getInsetRight() - 1;
      final int y = paintY + yOffset + getY();
      if( s > 0 ) {
        final int len = end -start + 1 + 4 - w;
        int mod = len % 4;
        for(int nx=end; nx >= start; nx-=4 + (( mod-- < 1 ) ? 0:1 )) {
          if( s == 2 ) {
            g.fillRect(nx, y, w, w);
          } else {
            g.fillOval(nx, y, w, w);
          }
        }
      } else {
        g.drawLine( start, y, end, y );
      }

    } else {

      if( s > 0 ) {

        int start = paintX - getInsetLeft();
        final int end = paintX + getRowspanHeight() + getInsetRight() - 1;
        final int y = paintY + yOffset + getY();

        // Style 1 draws square dots the size of the width; other dashed styles draw dashes twice
        // as long as they are thick.
        int i, w2 = w, w4 = ( s == 1 ) ? w2: w2 * 2;

        int[] p = getDashPositions( s, w4, end-start, 0 );
        for( i=0; i < p.length; i++ ) {

          if( s == 1 ) {
            if( w2 == 2 ) {
              g.fillRect( p[i] + start, y, w2, w2 );
            } else {
              g.fillOval( p[i] + start, y, w2, w2 );
            }
          } else {
            g.fillRect( p[i] + start, y, w2 * 2, w2);
          }
        }

      } else {

        int[] p = new int[ 4 ];
        int[] y = new int[ 4 ];

        p[0] = paintX - getInsetLeft();
        p[1] = paintX + getRowspanHeight() + getInsetRight();
        p[2] = p[1];
        p[3] = p[0];
        y[0] = paintY + yOffset + getY();
        y[1] = y[0];
        y[2] = y[0] + w;
        y[3] = y[2];

        // Style 0 gives a solid band w pixels high; any other style gives two lines w apart, for a
        // double border.
        if( s == 0 ) {

          g.fillPolygon( p, y, 4 );
        } else {

          g.drawLine( p[0], y[0], p[1], y[1] );
          g.drawLine( p[2], y[2], p[3], y[3] );
        }
      }
    }
  }
  // --------------------layout helpers -----------------------

  /** Smallest value over the cells plus the row's own vertical insets;
    * the layout is recomputed first if it is not valid.
   */
  public int getTop() {

    // The min over children is only meaningful with an up-to-date layout, so the layout is
    // recomputed first. With no children the result begins at -1.
    if( !isLayoutValid()) {
      recomputeLayout(this, false );
    }
    int first_y = -1;
    for(int i = getChildCount()-1; i >= 0; i--) {
      if(first_y < 0) {
        first_y = getChildAt(i).getContentHeight();
      } else {
        first_y = Math.min( first_y, getChildAt(i).getContentHeight());
      }
    }
    return first_y + getPaddingTop() + getPaddingBottom() +
                                      getMarginTop() +
                                      getBorderTop() + getBorderBottom()+ getPosition();
  }

  public void setLayoutDone(boolean layoutDone) {
    this.layoutDone = layoutDone;
  }

  public boolean isLayoutDone() {
    return layoutDone;
  }

  public boolean isPageBreakPending() {
    return pageBreakPending;
  }

  public void setPageBreakPending(boolean pageBreakPending) {
    this.pageBreakPending = pageBreakPending;
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  public boolean isNeedsPageBreak() {
    return needsPageBreak;
  }

  public void setNeedsPageBreak(boolean needsPageBreak) {
    this.needsPageBreak = needsPageBreak;
  }

  public boolean isBreakBeforeForced() {
    return breakBeforeForced;
  }

  public void setBreakBeforeForced(boolean breakBeforeForced) {
    this.breakBeforeForced = breakBeforeForced;
  }

  /**
   * Check if this row is there just to reserv place for row spans
   */
  public boolean isSpanningRow() {
    return spanningRow;
  }

  public void setSpanningRow(boolean spanningRow) {
    this.spanningRow = spanningRow;
  }

  /**
   * Sets the row's position from the given gap, never below zero.
   * @param vgap
   */
  public void setBottomOffset(int vgap) {
    // Like getTop, the layout is recomputed before reading the margin and border.
    if( !isLayoutValid()) {
      recomputeLayout( this, true );
    }
    setPosition( Math.max(0, vgap + getMarginTop() + getBorderBottom()) );
  }
}
