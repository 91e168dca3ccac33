package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.BoxSpacing;
import org.wellarel.html.doc.LayoutBox;
import org.wellarel.html.util.PageArea;

/**
 * Represents a positioned layout node in the rendered document view,
 * delegating geometry and painting to an underlying LayoutBox.
 */
public class DelegatingView extends LayoutNode {

	/**
	 * Stays null until attachBox or setBox is called, and every other method dereferences it.
	 */
	public LayoutBox box = null;

	/**
	 * currentSpacing is not used here.
	 */
	public DelegatingView(BoxSpacing currentSpacing, LayoutNode parent) {
		this.parent = parent;
	}

	/**
	 * Gives the box to this view and sizes the box according to the given constraints.
	 */
	public void attachBox(LayoutBox box, PageArea constraints, int extraHeight) {
		this.box = box;
		this.box.layout(constraints, extraHeight);
	}

	public void setBox(LayoutBox box) {
		this.box = box;
	}

	public void paintBox(int offsetX, int offsetY, Rectangle clip, Graphics g) {
		box.paint(offsetX, offsetY, clip, g);
	}

	/**
	 * Paints the view into the given graphics context with the specified horizontal offset, or
	 * does nothing if the view is not currently visible.
	 */
	public void paintIfVisible(int horizontalOffset, Rectangle clipRect, Graphics g) {
		if (box.isHidden()) return;
		// The box's own horizontal shift is added to the caller's offset.
		box.paintAt(horizontalOffset + box.getHorizontalShift(), clipRect, g, 0);
	}

	/**
	 * @return The horizontal position of this view.
	 */
	public int getX() {
		return box.getX();
	}

	/**
	 * @return The vertical position of this view.
	 */
	public int getY() {
		return box.getY();
	}

	public void setY(int y) {
		box.setY(y);
	}

	/**
	 * Same as shiftBy, plus the box's x position.
	 */
	public int shiftByOffsets(int cellHeight) {
		return cellHeight + box.getInset() + box.getX();
	}

	public int shiftBy(int cellHeight) {
		return cellHeight + box.getInset();
	}

	/**
	 * Returns -1 when the box is not a BoxSpacing.
	 */
	public int getLineIndex() {
		if (box instanceof BoxSpacing) {
			return ((BoxSpacing) box).getLineIndex();
		}
		return -1;
	}

	public short getColSpan() {
		return box.getColSpan();
	}

	/**
	 * @return The z-index of this view.
	 */
	public short getZIndex() {
		// Defaults to 0 when unset. Narrowing to short wraps values outside -32768..32767.
		return (short) box.getIntStyle("z-index", 0, false);
	}
}
