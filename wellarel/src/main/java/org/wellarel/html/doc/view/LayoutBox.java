package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * 树形视图节点
 */
public abstract class LayoutBox {

  public LayoutBox parent = null;

  public abstract void paint(int offsetX, int offsetY, Rectangle clipBounds, Graphics g);

  public abstract int getWidth();

  public abstract int getHeight();

  public abstract int getBottomY(int offsetY);

  public abstract int getTopY(int offsetY);

  public abstract int getBaseline();

  /**
   * Boxes in the flow report -1; a positioned box returns its kind (1 absolute, 2 relative).
   */
  public short getKind() {
    return -1;
  }

  /**
   * Default stacking level is 0 unless a subclass overrides it.
   */
  public short getOrder() {
    return 0;
  }

  /**
   * forced page-break pass: paint only the page breaks of the content at the given vertical offset
   */
  public abstract void paintAt(int offsetY, Rectangle clipBounds, Graphics g);
}
