package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * 树形视图节点
 */
public abstract class ViewNode {

  public ViewNode parent = null;

  public abstract void paint(int offsetX, int offsetY, Rectangle clipBounds, Graphics g);

  public abstract int getWidth();

  public abstract int getHeight();

  public abstract int getEndOffset(int offsetX);

  public abstract int getStartOffset(int offsetX);

  public abstract int getIndex();

  /**
   * Nodes that do not float report -1; ElementView returns its box's value instead.
   */
  public short getFloat() {
    return -1;
  }

  /**
   * Default stacking level is 0 unless a subclass overrides it.
   */
  public short getZIndex() {
    return 0;
  }

  /**
   * paint only the content at the given horizontal offset
   */
  public abstract void paintContent(int offsetX, Rectangle clipBounds, Graphics g);
}
