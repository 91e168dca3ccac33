/*
 * Adapts one floated element for FloatManager: it wraps either an ImageElement set through add or
 * an Element2 set through layout. Each geometry, paint and attribute call forwards to the
 * ImageElement when present, otherwise to the Element2, so one of them must be set before any
 * other call. The parent box is what FloatManager uses to group floats into lanes.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.Element2;
import org.wellarel.html.doc.ImageElement;
import org.wellarel.html.doc.TableElement;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * View over either a page node or a content node, which also exposes the
 * node's "clear" style value.
 */
public class FloatBox extends LayoutBox {
	/**
	 * True for a left float; FloatManager chooses the lane list and the clearance side from it.
	 */
	public boolean left;
	public ImageElement pageNode;
	public Element2 node;

	public FloatBox(LayoutBox parent, boolean left) {
		super();
		this.parent = parent;
		this.left = left;
	}

	public void add(ImageElement ie) {
		pageNode = ie;
	}

	public void layout(Element2 node,
			org.wellarel.html.util.RenderContext rc, int sourceOffset) {
		// The node is stored first, so later geometry calls read the laid-out element.
		this.node = node;
		node.layout(rc, sourceOffset);
	}

	public int getX() {
		return (pageNode != null) ? pageNode.getLeftOffset() : node
				.getLeftOffset();
	}

	public int getWidth() {
		return (pageNode != null) ? pageNode.getBoxWidth() : node
				.getBoxWidth();

	}

	public int getHeight() {
		return (pageNode != null) ? pageNode.getBoxHeight() : node
				.getBoxHeight();

	}

	public void setLocation(int x, int y) {
		if (pageNode != null)
			pageNode.moveTo(x, y);
		else
			node.moveTo(x, y);

	}

	public void paint(int docOffsetX, int docOffsetY, Rectangle docClip,
			Graphics g) {
		if (pageNode != null)
			pageNode.paint(docOffsetX, docOffsetY, docClip, g);
		else {
			// The skip applies only when painting to a PD4Device, whose page height and current
			// offset it compares against.
			if (g instanceof PD4Device) {
				PD4Device pd4Device = (PD4Device) g;
				// skip a non-breakable table that fits a page and lies entirely above the current offset
				if (node instanceof TableElement
						&& !node.getDocument().isHeaderfooterGeneration()
						&& "avoid".equalsIgnoreCase(node.getAttribute(
								"page-break-inside", "auto", false))
						&& node.getBoxHeight() < pd4Device.getUserSpaceHeight()
						&& (docOffsetY + node.getHeight()
								- pd4Device.getCurrentOffset() < 0)) {
					return;
				}
			}
			node.paint(docOffsetX, docOffsetY, docClip, g);
		}

	}

	public void paintAt(int docOffsetY, Rectangle docClip, Graphics g) {
		if (pageNode != null) {
			// Skipped elements draw nothing; otherwise page breaks are painted from below the top
			// margin.
			if (pageNode.isSkipped())
				return;
			pageNode.paintPageBreaks(docOffsetY + pageNode.getMarginTop(), docClip, g,
					0);
		} else {
			if (node.isSkipped())
				return;
			node.paintPageBreaks(docOffsetY + node.getMarginTop(), docClip, g, 0);
		}

	}

	public int getBottomY(int difference) {
		// difference shifts the element's outer y, and the bottom adds the box height.
		return (pageNode != null) ? difference + pageNode.getOuterY()
				+ pageNode.getBoxHeight() : difference + node.getOuterY()
				+ node.getBoxHeight();

	}

	public int getTopY(int difference) {
		return (pageNode != null) ? difference + pageNode.getOuterY()
				: difference + node.getOuterY();

	}

	public int getBaseline() {
		return -1;
	}

	public String getClear() {
		// null when the element has no clear attribute; FloatManager compares it with left, right
		// and both ignoring case.
		return (pageNode != null) ? pageNode.getAttribute("clear",
				(String) null, false) : node.getAttribute("clear",
				(String) null, false);
	}
}
