package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import org.wellarel.html.doc.css.CssUnits;
import org.wellarel.html.util.RenderContext;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;

/**
 * One table cell. Plays an important role in height
 * and width computations of the table.
 */

public class TableCellElement extends BlockElement implements RootBlock {

  /**
   * Spans are stored as short, so larger values are truncated by the cast.
   */
  private short colspan = 1;
  private short rowspan = 1;

  // these are cached values, computed in getMinWidth and getMaxWidth
  private long minWidth = -1;
  private long cachedMaxWidth = -1;
  /**
   * -1 means not yet read. getWidthValue then caches 0 when no width is given.
   */
  private float specifiedWidth = -1;

  public TableCellElement(
          DomNode node,
          HashMap attributes,
          int colspan, int rowspan,
          Document doc,
          StyleBox parentStyle) {

    super(node, attributes, cellTag, doc, parentStyle);
    this.colspan = (short)colspan;
    this.rowspan = (short)rowspan;
  }

  public TableCellElement(
          DomNode node,
          HashMap attributes,
          ElementType tagType,
          Document doc,
          StyleBox parentStyle) {
    super(node, attributes, tagType, doc, parentStyle);
    Integer i = null;

    // Only Integer attribute values are taken as spans.
    try { // colspan
      i = (Integer) attributes.get("colspan");
    } catch(ClassCastException e) {}

    if(i != null) {
      colspan = i.shortValue();
    }

    try { // rowspan
      i = (Integer) attributes.get("rowspan");
    } catch(ClassCastException e) {}

    if(i != null) {
      rowspan = i.shortValue();
    }
  }

  public void paint(int offsetX, int offsetY, Rectangle clip, Graphics g) {

    if (isHidden()) {
      return;
    }

    // Zero-sized cells, and empty cells in tables that hide them, are not painted. The PDF table
    // graphics is taken out of cell mode for them.
    if (getHeight() <= 0 || getWidth() <= 0 || (isEmpty() && !getRow() .getTable() .showsEmptyCells()))
    {
      // will not paint empty cells in PDF
      if (g instanceof PdfTableGraphics) {
        ((PdfTableGraphics)g).setCellMode(false);
        ((PdfTableGraphics)g).setCellTextMode(false);
      }
    } else {
      super.paint(offsetX, offsetY, clip, g);
    }
    // Hidden empty cells still paint their background. A null lastBox marks the cell as finished.
    if (isEmpty() && !getRow().getTable().showsEmptyCells()) {
      lastBox = paintBackground(
                        offsetX + getX(),
                        offsetY + getY() ,
                        g, contentWidth, lastBox, finished);
      if(lastBox == null) {
        finished = true;
      }
    }
  }

  public void paintOverlay(
    int offsetX, int offsetY, java.awt.Rectangle clip, Graphics g) {

    if (isHidden()) {
      return;
    }
    // PDF table graphics draw cells through paint, not here.
    if (g instanceof PdfTableGraphics) return;
    if (getHeight() <= 0 || getWidth() <= 0 || (isEmpty() && !getRow().getTable() .showsEmptyCells()))
      return;

    paintPageBreaks(offsetY, clip, g, 0);

    int X = offsetX + getX();
    int Y = offsetY + getY() + topOffset;

    Y -= topOffset;
    int viewWidth = contentWidth;

    int fromPixel = 0;
    int maxPixels = getHeight() / 2;
    paintBorders(X, Y, g, viewWidth, fromPixel, maxPixels);
  }

  public void computeMinWidth(int statusFlags) {
    // The cached value is reused only when positive, so a 0 result is computed again on each call.
    if (minWidth > 0) return;
    // A width attribute larger than the content's maximum width becomes the minimum directly.
    // Otherwise the minimum comes from a layout pass.
    if (getIntAttribute("width", -1) > getMaxWidth()) {
        minWidth = getWidthAttribute();
    } else {
        RenderContext rc = new RenderContext(
                               0, 0, 32767, Integer.MAX_VALUE);
        layout(rc, statusFlags);
        minWidth = getTotalWidth();
    }
  }

  public void computeMaxWidth() {
    // Same caching rule as the minimum width: only a positive value is reused.
    if(cachedMaxWidth > 0) return;

    RenderContext rc = new RenderContext(
                           0, 0, 0, Integer.MAX_VALUE);
    layout(rc, 0);
    cachedMaxWidth = getTotalWidth();
  }

  public void layout(RenderContext rc, int statusFlags) {
    // Before the first layout, the table's cellpadding (default 1) is applied to all four cell
    // paddings; a padding style of the cell still wins when the box model is resolved.
    if (!isLaidOut()) { // for tables with HTML content
          int padding = getRow().getTable().getIntAttribute("cellpadding", 1, false);
          setPaddingLeft(padding);
          setPaddingRight(padding);
          setPaddingTop(padding);
          setPaddingBottom(padding);
    }
    // Flag 2 passes through. Any other value becomes 1 only when the cell has no positive width
    // and the caller passed a nonzero flag, and 0 otherwise.
    if (statusFlags != 2) {
        if (getIntAttribute("width", -1, false) <= 0 && statusFlags != 0) {
            statusFlags = 1;
        } else {
            statusFlags = 0;
        }
    }
    super.layout(rc, statusFlags);
  }

  /**
   * Aligns as specified, but this is not alignment of box
   * content in the cell - it's the alignment of cell content
   * (all contents as a whole) in the row.
   */
  public void alignContent(int align, int totalWidth)   {

    // For totalWidth below 1 or an unknown align value, topOffset stays unchanged.
    if(totalWidth < 1) {
      return; // nothing to align
    }

    if(isHorizontal()) {

      switch(align) {
        case 1:
          // Case 1 centres and case 2 pushes to the far edge. Width 100 with content 60 gives 20
          // or 40, never below 0.
          topOffset = Math.max((getWidth()-totalWidth) / 2, 0);
          break;
        case 2:
          topOffset = Math.max(getWidth() - totalWidth, 0);
          break;
      }
    } else {

      switch(align)   {
        case 1:
          topOffset = Math.max((getHeight()-totalWidth) / 2, 0);
          break;
        case 2:
          topOffset = Math.max(getHeight() - totalWidth, 0);
          break;
        case 3:
          // Case 3 exists only for the vertical direction and offsets by the first box's Y.
          topOffset = Math.max(totalWidth - getFirstBoxY(), 0);
          break;
      }
    }
  }

  public String toString() {
    return new StringBuffer().append("TableCellElement(").append(getName()).append(") ").append(attributes).toString();
  }

  public int getColspan() {
    return (int) colspan;
  }

  public int getRowspan() {
    return (int) rowspan;
  }

  public void setRowspan(int rowspan) {
    this.rowspan = (short)rowspan;
  }

  public void setColspan(int colspan) {
    this.colspan = (short)colspan;
  }

  public int getWidthAttribute() {
    // A missing or negative width is reported as 0.
    int w = getIntAttribute("width", -1);
    if (w < 0) {
        return 0;
    }
    return w;
  }

  public int getHeightAttribute() {
    int h = getIntAttribute("height", -1);
    if (h < 0) {
        return 0;
    }
    return h;
  }

  /**
   * The row of this cell.
   */
  public Row getRow() {
    return (Row) getParent();
  }

  /**
   * A layout width below the cached minimum lowers the minimum.
   */
  public void setMinWidth(int minWidth) {
    this.minWidth = minWidth;
  }

  /**
   * Height of the cell content after layout, the base of vertical alignment.
   */
  public int getComputedHeight() {
    return getInnerHeight();
  }

  /**
   * Horizontal padding and border, added to the column width by the table solver.
   */
  public int getExtraWidth() {
    return getPaddingLeft() + getPaddingRight() + getBorderLeftWidth() + getBorderRightWidth();
  }

  /**
   * A cell whose text is not left aligned is laid out again at its final height.
   */
  public boolean needsAlignment() {
    return getChildCount() > 0;
  }

  /**
   * Cells with rotated content align along their width.
   */
  public boolean isHorizontal() {
    return isRotated();
  }

  public long getMinWidth() {
  if (minWidth < 0 ) computeMinWidth(0);
    return minWidth;
  }

  public long getMaxWidth() {
    if(cachedMaxWidth < 0) {
      computeMaxWidth();
    }
    return cachedMaxWidth;
  }

  boolean isInLeftColumn() {
    TableElement te = getRow().getTable();
    return te.isInLeftColumn(this);
  }

  boolean isFirstInRow() {
    TableElement te = getRow().getTable();
    return te.isInRightColumn(this);
  }

  boolean isInFirstColumn() {
    TableElement te = getRow().getTable();
    return te.isInBottomRow(this);
  }

  boolean isInTopRow() {
    TableElement te = getRow().getTable();
    return te.isInTopRow(this);
  }

  /**
   * 0.0 if unspecified
   */
  public float getWidthValue() {
    if(attributes == null) return 0.0f;
    // Read once and cached. A percentage gives its fraction (25% gives 0.25), which the table
    // solver spreads over the table width; pixel widths (Integer) count as 0 here and reach the
    // solver through getWidthAttribute.
    if(specifiedWidth < 0) {
      Object v = attributes.get("width");
      if(v instanceof CssUnits.Length && !((CssUnits.Length) v).isRelative()) {
        specifiedWidth = (float)((CssUnits.Length)v).getFactor();
      } else if (v instanceof Double) {
        specifiedWidth = ((Double)v).floatValue();
      } else {
        specifiedWidth = 0;
      }
    }
    return specifiedWidth;
  }

  /**
   * Asks the table about the BORDER-COLLAPSE setting.
   * @return true if TABLE has BORDER-COLLAPSE: collapse.
   */
  public boolean isBorderCollapse() {
    TableElement table= getRow().getTable();
    return table.isCollapsed();
  }

  /**
   * The table fixes the cell's width.
   */
  public boolean isFixedWidth() {
    return true;
  }
}
