/*
 * Models one table row: it maps its cells onto a column grid and paints them, adding page breaks
 * when it renders to a paged TextSink. computeHeight, layoutCells and putCell work with the Table
 * to fill one slot array per row. Cells that span rows claim the same columns in the rows below,
 * so rows must be processed from the top down. The field named height holds that column count, not
 * a pixel height. paintRow draws break markers on other graphics, emits real breaks on a TextSink,
 * and uses breakPending and the Table's break row to restart an overflowing row on a new page.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;

import org.wellarel.html.doc.view.ImageResource;
import org.wellarel.html.util.PageArea;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.TextSink;

public class TableRowElement extends Element {

  /**
   * Number of grid columns this row covers, counting colspans and the columns that row spans from
   * above reserve. It stays -1 until computeHeight, getHeight, setHeight or setCells sets it, and
   * it sizes the cells array.
   */
  private int height = -1;
  /**
   * One slot per grid column; a cell spanning several columns or rows fills each of its slots, and
   * each run of gaps shares one EmptyCell.
   */
  private TableCell[] cells;
  /**
   * Cached index within the table, -1 until getRowIndex looks it up.
   */
  private int rowIndex = -1;
  private ImageResource cachedView;
  private boolean needsRedraw;
  private boolean breakPending;
  private boolean ignoreBreaks;
  private boolean columnsFit;
  private boolean collapsed;
  private boolean hasRowSpan;
  /**
   * paintRow sets this on the previous row when the next row is pushed onto a new page.
   */
  public  boolean breakAfter;
  private boolean uniformCells;

  public TableRowElement(Style style, HashMap attr, boolean columnsFit,
    Document doc, Context context) {
    super(style, attr, Tags.TR, doc, context);
    setColumnsFit(columnsFit);
  }

  public String toString() {
    return "TableRowElement(" + getTag() + ") ";
  }

  public Table getTable() {
    return (Table) getParent();
  }

  /**
   * Adds up the colspans of this row's cells, plus the columns that rows above reserved in
   * rowMaxHeight through their row spans. It also records each of its own row-spanning cells in
   * the entries of the rows below, stopping at the array end. Rows must be computed in order.
   * Example: row 0 with cells of colspan 2 (rowspan 2) and colspan 1 gives 3 and adds 2 to
   * rowMaxHeight[1]; row 1 with one colspan-1 cell then gives 1 + 2 = 3.
   */
  public int computeHeight(int[] rowMaxHeight) {

    Table table = getTable();

    int width = 0;
    int rowIdx = table.indexOf(this);

    for (int col = 0; col < getChildCount(); col++) {
      if (getChild(col) instanceof TableCell) {
        TableCell cell = (TableCell) getChild(col);
        width += cell.getColSpan();
        if (cell.getRowSpan() > 1) {
          for (int i = 1 ; i < cell.getRowSpan() &&
            rowIdx + i < rowMaxHeight.length; i++) {
            rowMaxHeight[rowIdx + i] += cell.getColSpan();
          }
        }
      }
    }

    width += rowMaxHeight[rowIdx];

    height = width;
    return width;
  }

  /**
   * Falls back to the plain sum of the children's colspans, ignoring spans from rows above, and
   * caches it; every child is cast to TableCell here.
   */
  public int getHeight() {
    if (height < 0) {
      int h = 0;
      for (int col = 0; col < getChildCount(); col++) {
        TableCell td = (TableCell) getChild(col);
        h += td.getColSpan();
      }
      height = h;
      return h;
    } else {
      return height;
    }
  }
  
  protected int getRowIndex() {
  	if (rowIndex == -1) {
  		rowIndex = getTable().indexOf(this);  		
  	}
  	return rowIndex;
  }
  
  private TableRowElement getRowAt(int rowIdx) {
    return getTable().getRow(rowIdx);
  }

  /**
   * Allocates the slot array on first use, so height must already be non-negative. A column out of
   * range or already taken is ignored, so the first cell placed in a slot keeps it.
   */
  public void putCell(TableCell cell, int column) {
    if (cells == null) {
      cells = new TableCell[height];
    }
    if (column < height && cells[column] == null) {
      cells[column] = cell;
    }
  }

  public void layoutCells() {

    if (cells == null) {
      cells = new TableCell[height];
    }

    // Assumes the cells fit until a non-CELL tag, or a child left with no free slot, shows
    // otherwise.
    setColumnsFit(true);

    int column = 0;
    for (int i = 0; i < getChildCount() && column < height; i++) {

      // Skips slots already claimed by row spans from the rows above, so those rows must be laid
      // out first.
      while (column < height && cells[column] != null) {
        column++;
      }

      // Every remaining slot is reserved while children are still left, so those children get no
      // column.
      if (column == height) {
        setColumnsFit(false);
        break;
      }

      if (getChild(i) instanceof TableCell) {
        TableCell cell = (TableCell) getChild(i);
        if (cell.getTag() != Tags.CELL) {
          setColumnsFit(false);
        }

        hasRowSpan |= cell.getRowSpan() > 1;

        int j = 0;
        // Fills colspan slots in this row and the same columns in the next rowspan-1 rows. A slot
        // already taken keeps its cell but still uses up a column.
        while (j < cell.getColSpan() && column < height) {
          putCell(cell, column);
          for (int k = 1; k < cell.getRowSpan(); k++) {
            TableRowElement r = getRowAt(getRowIndex() + k);
            // The table has fewer rows than the span asks for.
            if (r == null) {
              break;
            }
            r.putCell(cell, column);
          }
          j++;
          column++;
        }
      }
    }

    // fill the remaining gaps with empty cells
    for (int j = 0; j < height; j++) {
      if (cells[j] != null) {
        continue;
      }
      // Example: with height 4 and slots [A, null, null, B], k stops at 3 and one EmptyCell of
      // span 2 fills slots 1 and 2. Setting j to k then lets j++ step past B.
      int k = j + 1;
      while (k < height && cells[k] == null) {
        k++;
      }
      Arrays.fill(cells, j, k, new EmptyCell(this, null, k - j, 1, getConfig()));
      j = k;
    }
  }

  private TableCell getCell(int column) {
    return cells[column];
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void applyStyle(PageArea pArea, int pWidth) {
  }

  public TableCell[] getCells() {
    return cells;
  }

  public void setCells(TableCell[] cells) {
    // Keeps height equal to the array length so that putCell and layoutCells stay within bounds.
    this.height = cells.length;
    this.cells = cells;
  }


  public void paintRow(int  width, int y, Rectangle clip, Graphics g) {

    if (isHidden()) {
      return;
    }

    // Only rows whose direct parent is a TABLE element paint.
    if (!(getParent().getTag() == Tags.TABLE)) {
      return;
    }

    // deltaY is the distance from the row's Y to where a page-break-after lands: below the
    // content, plus one pixel under collapsed borders or the bottom margin otherwise. A collapsed
    // row uses a point just above its top margin.
    int deltaY = 0;

    if (!isCollapsed()) {
      if (getTable().isBorderCollapse()) {
        deltaY = getContentHeight() + 1;
      } else {
        deltaY = getContentHeight() + getMarginBottom();
      }
    } else {
      deltaY = -getMarginTop() + 1;
    }

    // On graphics that are not a TextSink, or while headers and footers are generated, forced
    // breaks show as a pale marker line; otherwise they become real page breaks on the sink.
    // ignoreBreaks counts as a forced break before the row.
    if (!(g instanceof TextSink) || getConfig().isHeaderfooterGeneration()) {
      if (isIgnoreBreaks() || "always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
        g.setColor(new Color(252, 219, 214));
        g.drawLine(0, y + getY() - getMarginTop() + 1, (int) clip.getWidth(), y + getY() - getMarginTop() + 1);
      } else if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
        g.setColor(new Color(252, 219, 214));
        g.drawLine(0, y + getY() + deltaY, (int) clip.getWidth(), y + getY() + deltaY);
      }
    } else {
      if (isIgnoreBreaks() || "always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
        if (getTable().isBorderCollapse()) {
          ((TextSink) g).pageBreak (y + getY() - getMarginBottom());
        } else {
          ((TextSink) g).pageBreak (y + getY() - getMarginTop() - getTable().getCellSpacing());
        }
      } else if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
        ((TextSink) g).pageBreak (y + getY() + deltaY);
      }
    }

    // A collapsed row still emits the forced breaks above but paints no content.
    if (isCollapsed()) {
      return;
    }

    Table table = getTable();
    boolean breakTable = false;
    int     rowAdjust = 0;
    boolean adjusted = false;

    // Keeps the row from splitting across pages when paging into a TextSink with page-break-inside
    // set to avoid.
    if (g instanceof TextSink && !getConfig().isHeaderfooterGeneration() && !getConfig().isRtfGeneration()
        && getContentHeight() > 0 && "avoid".equalsIgnoreCase(getStyle("page-break-inside", "auto", false))) {
      TableRowElement r = null;
      int lastRowToBreak = 0;
      int toBreak = 0;
      // sum up the leading rows whose cells fit their columns
      for (; lastRowToBreak < 82; lastRowToBreak++) {
        r = getRowAt(lastRowToBreak);
        if (r == null || !r.isColumnsFit()) {
          break;
        }
        // toBreak totals the estimated height plus cell spacing of up to 82 leading rows from row
        // 0, stopping at the first missing row or the first row whose cells do not fit. r is left
        // on the row that stopped the scan.
        toBreak += r.getTopOffset() + table.getCellSpacing();
      }

      // A pending break means an earlier call pushed this row onto a new page, so this call starts
      // it at the top of that page.
      breakTable = isBreakPending();

      if (breakTable) {
        int tableMarginTop = table.getMarginTop();

        // Shifts the origin by the table's top margin. Under collapsed borders without a usable
        // block of leading rows, the first cell's bottom margin is subtracted, and any excess of
        // that margin is kept in rowAdjust.
        if (getTable().isBorderCollapse() && !(r != null && getConfig().isEnableTableBreaks() && lastRowToBreak > 0 && toBreak > 0)) {
          TableCell cell = getCell(0);
          int shift = cell.getMarginBottom();
          if (cell != null && tableMarginTop > shift) {
            ((TextSink) g).shiftOrigin(tableMarginTop - shift);
          } else {
            rowAdjust = shift - tableMarginTop;
          }
        } else {
          ((TextSink) g).shiftOrigin(tableMarginTop);
        }

        // Clears the break state so that the next overflowing row can claim it.
        setBreakPending(false);
        table.setBreakRow(-1);

        // When table breaks are on and the leading rows fit on one page, the table's splitRow is
        // called. A positive result shifts the origin, records this row as the last break and
        // stops the top break border from being drawn.
        if (r != null && getConfig().isEnableTableBreaks() && lastRowToBreak > 0 && toBreak > 0
            && toBreak + getContentTop() < ((TextSink) g).getUserSpaceHeight()) {
          int splitRow = table.splitRow(width, y + getY(), clip, g, getRowIndex());
          if (splitRow > 0) {
            rowAdjust = splitRow;
            ((TextSink) g).shiftOrigin(rowAdjust);
            table.setLastBreak(getRowIndex());
            if (g instanceof PD4Device) {
              ((PD4Device) g).unsetClipRect();
            }
          }
          breakTable = false;
        }
        // Tells the drawing step below to reset the table's pageTop.
        adjusted = true;
      }

      // If the row does not fit on the current page, it marks the previous row with breakAfter,
      // draws the bottom break border one pixel above the row, breaks the page and returns without
      // drawing content.
      if (!((TextSink) g).fitsTheCurrentPage(y + getY(), getContentTop() + getTable().getMarginBottom() + getTable().getCellSpacing())) {
        int w = getIntStyle("pd4ml-page-break-border-bottom-width", 0, false);

        int type = getIntStyle("pd4ml-page-break-border-bottom-style");
        Color color = getColorStyle("pd4ml-page-break-border-bottom-color", Color.lightGray, false);

        int yy = -1;

        int thisRow = getRowIndex();
        if (thisRow > 0) {
          TableRowElement thisRowElement = getTable().getRow(thisRow - 1);
          if (thisRowElement != null) {
            thisRowElement.breakAfter = true;
          }
        }
        drawBorder(width, y, g, yy, w, type, color);
        ((TextSink) g).pageBreak (y + getY() - getTable().getCellSpacing());
        // Only the first overflowing row becomes the table's break row and gets breakPending,
        // which sends the next call on it through the branch above.
        if (table.getBreakRow() < 0) {
          setBreakPending(true);
          table.setBreakRow(getRowIndex());
        }
        return;
      }
    }

    if (getContentHeight() > 0 && getWidth() > 0) {
      if (adjusted) {
        getTable().pageTop = y + getY() - rowAdjust;
      }
      // A null view from drawContent forces a redraw on the next call.
      cachedView = drawContent(width + getX(), y + getY(), g, getWidth(), cachedView, isNeedsRedraw());
      if (cachedView == null) {
        setNeedsRedraw(true);
      }
      // yy is the row's bottom edge relative to y; under collapsed borders it comes from the first
      // cell instead. Example: cell Y 10, content 20 and bottom border 1 give 31; a cell bottom
      // margin of 3 against a table margin of 1 adds 2 and then one more, giving 34.
      int yy = getY() + getContentHeight();
      if (table.isBorderCollapse()) {
        TableCell desc;
        desc = getCell(0);
        if (desc != null) {
          yy = desc.getY() + desc.getContentHeight() + desc.getBorderBottom();
          if (desc.getMarginBottom() > getTable().getMarginBottom()) {
            yy += desc.getMarginBottom() - getTable().getMarginBottom();
            if (getTable().getMarginBottom() == 1) {
              yy++;
            }
          }
        }
      }

      // rowBottom is measured from the table's pageTop.
      getTable().rowBottom = y + yy - getTable().pageTop;
    }

    // A pending break that splitRow did not handle gets the top break border, drawn w pixels above
    // the row.
    if (breakTable) {
      int w = getIntStyle("pd4ml-page-break-border-top-width", 0, false);
      int type = getIntStyle("pd4ml-page-break-border-top-style");
      Color color = getColorStyle("pd4ml-page-break-border-top-color", Color.lightGray, false);
      drawBorder(width, y, g, -w, w, type, color);
    }
  }

  /**
   * Draws a horizontal break border of thickness w across the row plus its left and right margins,
   * with yy as the offset from the row's Y. Widths below 1 draw nothing.
   */
  private void drawBorder(int width, int y, Graphics g, int yy, int w, int type, Color color) {
    int x1;
    int x2;
    int y1;
    if (w < 1) {
      return;
    }

    g.setColor(color);

    // For w above 1, a positive type draws the pattern from computeDashes: type 1 draws squares
    // when w is 2 and circles otherwise, and other types draw bars 2w wide. Type 0 fills a band w
    // tall, and a negative type draws only its top and bottom edges.
    if (w != 1) {
      if (type > 0) {
        x1 = width - getLeftMargin();
        x2 = width + getWidth() + getRightMargin() - 1;
        y1 = yy + y + getY();
        int plotDashWidth = type == 1 ? w : 2 * w;
        int[] pts = computeDashes(type, plotDashWidth, x2 - x1, 0);
        for (int i = 0; i < pts.length; i++) {
          if (type == 1) {
            if (w == 2) {
              g.fillRect(pts[i] + x1, y1, w, w);
            } else {
              g.fillOval(pts[i] + x1, y1, w, w);
            }
          } else {
            g.fillRect(pts[i] + x1, y1, w * 2, w);
          }
        }
      } else {
        x1 = width;

        int[] points = new int[4];
        int[] pointsY = new int[4];
        points[0] = x1 - getLeftMargin();
        points[1] = x1 + getWidth() + getRightMargin();
        points[2] = points[1];
        points[3] = points[0];
        pointsY[0] = y + yy + getY();
        pointsY[1] = pointsY[0];
        pointsY[2] = pointsY[0] + w;
        pointsY[3] = pointsY[2];

        if (type == 0) {
          g.fillPolygon(points, pointsY, 4);
        } else {
          g.drawLine(points[0], pointsY[0], points[1], pointsY[1]);
          g.drawLine(points[2], pointsY[2], points[3], pointsY[3]);
        }
      }
    } else {
      x1 = width - getLeftMargin();
      x2 = width + getWidth() + getRightMargin() - 1;
      y1 = y + yy + getY();
      if (type > 0) {
        // One-pixel borders place dots every 4 pixels from the right end, taking one extra pixel
        // per step while dotRemainder lasts. Example: x1 0 and x2 9 give (10 + 4 - 1) % 4 = 1, so
        // dots fall at 9, 4 and 0.
        int dotRemainder = ((x2 - x1 + 1) + 4 - w) % 4;
        for (int i = x2; i >= x1; i -= 4 + ((dotRemainder-- >= 1 ? 1 : 0))) {
          if (type == 2) {
            g.fillRect(i, y1, w, w);
          } else {
            g.fillOval(i, y1, w, w);
          }
        }
      } else {
        g.drawLine(x1, y1, x2, y1);
      }
    }
  }

  /**
   * Estimates the row height as the smallest content top among its children, plus the row's own
   * top and bottom padding, border and margin, laying the row out first if needed. With no
   * children the minimum stays -1. paintRow adds up this value for the leading rows.
   */
  public int getTopOffset() {
    if (!isLaidOut()) {
      layout(this, false);
    }

    int min = -1;
    for (int i = getChildCount() - 1; i >= 0; i--) {
      if (min < 0) {
        min = getChild(i).getContentTop();
      } else {
        min = Math.min(min, getChild(i).getContentTop());
      }
    }
    return min +
      getPaddingTop() + getBorderTop() + getMarginTop() +
      getMarginBottom() + getPaddingBottom() + getBorderBottom();
  }

  public void setUniformCells(boolean isOnePiece) {
    this.uniformCells = isOnePiece;
  }

  public boolean isUniformCells() {
    return uniformCells;
  }

  public boolean isBreakPending() {
    return breakPending;
  }

  public void setBreakPending(boolean breakPending) {
    this.breakPending = breakPending;
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  /**
   * @return the needsRedraw
   */
  public boolean isNeedsRedraw() {
    return needsRedraw;
  }

  /**
   * @param needsRedraw the needsRedraw to set
   */
  public void setNeedsRedraw(boolean needsRedraw) {
    this.needsRedraw = needsRedraw;
  }

  public boolean isIgnoreBreaks() {
    return ignoreBreaks;
  }

  /**
   * @param ignoreBreaks the ignoreBreaks to set
   */
  public void setIgnoreBreaks(boolean ignoreBreaks) {
    this.ignoreBreaks = ignoreBreaks;
  }

  /**
   * @return the columnsFit
   */
  public boolean isColumnsFit() {
    return columnsFit;
  }

  /**
   * @param columnsFit the columnsFit to set
   */
  public void setColumnsFit(boolean columnsFit) {
    this.columnsFit = columnsFit;
  }

  public void setVerticalOffset(int top) {
    if (!isLaidOut()) {
      layout(this, true);
    }
    // Lays the row out first if needed, then clamps the offset at zero. Example: top -5 with top
    // margin 2 and bottom padding 1 gives max(0, -2) = 0.
    setYOffset(Math.max(0, top + getMarginTop() + getPaddingBottom()));
  }

}
