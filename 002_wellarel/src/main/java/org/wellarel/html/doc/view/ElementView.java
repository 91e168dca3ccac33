/*
 * Adapts a layout Box to the ViewNode tree by forwarding every paint, size, offset, index, float
 * and z-index query to the wrapped box. For that reason, element must be set through attachElement
 * or setElement before any of these methods is called.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BlockBox;
import org.wellarel.html.doc.Box;
import org.wellarel.html.util.LayoutContext;

/**
 * 元素视图
 */
public class ElementView extends ViewNode {
  //the Box this ElementView wraps
  public Box element = null;

  public ElementView(BlockBox div, ViewNode parent) {
    this.parent = parent;
  }

  /**
   * Unlike setElement, this also lays the box out with the given context and index right after
   * storing it.
   */
  public void attachElement(Box l, LayoutContext c, int index) {
    element = l;
    l.layout(c, index);
  }

  public void setElement(Box box) {
    this.element = box;
  }

  public void paint(int offsetX, int offsetY, Rectangle clipBounds, Graphics g) {
    element.paint(offsetX, offsetY, clipBounds, g);
  }

  public void paintContent(int offsetX, Rectangle clipBounds, Graphics g) {
    if (element.isHidden()) return;
    element.paintContent(offsetX + element.getContentOffset(), clipBounds, g, 0);
  }

  public int getWidth() {
    return element.getWidth();
  }

  public int getHeight() {
    return element.getHeight();
  }

  public void setHeight(int h) {
    element.setHeight(h);
  }

  /**
   * The end offset is the start offset plus the box width; e.g. offsetX 10, left 5 and width 100
   * give 115.
   */
  public int getEndOffset(int offsetX) {
    return offsetX + element.getLeft() + element.getWidth();
  }

  public int getStartOffset(int offsetX) {
    return offsetX + element.getLeft();
  }

  /**
   * Only block boxes carry an index; any other kind of box reports -1.
   */
  public int getIndex() {
    if (element instanceof BlockBox)
      return ((BlockBox) element).getIndex();
    else
      return -1;
  }

  public short getFloat() {
    return element.getFloat();
  }

  public short getZIndex() {
    return (short) element.getIntProperty("z-index", 0, false);
  }
}
