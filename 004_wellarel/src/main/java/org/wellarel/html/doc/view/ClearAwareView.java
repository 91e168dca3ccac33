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
public class ClearAwareView extends View {
	public boolean clearAware;
	public ImageElement pageNode;
	public Element2 node;

	public ClearAwareView(View parent, boolean clearAware) {
		super();
		this.parent = parent;
		this.clearAware = clearAware;
	}

	public void setPageNode(ImageElement ie) {
		pageNode = ie;
	}

	public void attachNode(Element2 node,
			org.wellarel.html.util.RenderContext rc, int sourceOffset) {
		this.node = node;
		node.layout(rc, sourceOffset);
	}

	public int getLeft() {
		return (pageNode != null) ? pageNode.getLeftOffset() : node
				.getLeftOffset();
	}

	public int getWidth() {
		return (pageNode != null) ? pageNode.getOuterWidth() : node
				.getOuterWidth();

	}

	public int getHeight() {
		return (pageNode != null) ? pageNode.getOuterHeight() : node
				.getOuterHeight();

	}

	public void moveTo(int x, int y) {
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
			if (g instanceof PD4Device) {
				PD4Device pd4Device = (PD4Device) g;
				// skip a non-breakable table that fits a page and lies entirely above the current offset
				if (node instanceof TableElement
						&& !node.getConfiguration().isHeaderfooterGeneration()
						&& "avoid".equalsIgnoreCase(node.getStyleValue(
								"page-break-inside", "auto", false))
						&& node.getOuterWidth() < pd4Device.getUserSpaceHeight()
						&& (docOffsetY + node.getHeight()
								- pd4Device.getCurrentOffset() < 0)) {
					return;
				}
			}
			node.paint(docOffsetX, docOffsetY, docClip, g);
		}

	}

	public void paintChildren(int docOffsetY, Rectangle docClip, Graphics g) {
		if (pageNode != null) {
			if (pageNode.isSkipped())
				return;
			pageNode.paintBox(docOffsetY + pageNode.getInsetTop(), docClip, g,
					0);
		} else {
			if (node.isSkipped())
				return;
			node.paintBox(docOffsetY + node.getInsetTop(), docClip, g, 0);
		}

	}

	public int getEndOffset(int difference) {
		return (pageNode != null) ? difference + pageNode.getInsetLeft()
				+ pageNode.getOuterWidth() : difference + node.getInsetLeft()
				+ node.getOuterWidth();

	}

	public int getStartOffset(int difference) {
		return (pageNode != null) ? difference + pageNode.getInsetLeft()
				: difference + node.getInsetLeft();

	}

	public int getPageIndex() {
		return -1;
	}

	public String getClear() {
		return (pageNode != null) ? pageNode.getStyleValue("clear",
				(String) null, false) : node.getStyleValue("clear",
				(String) null, false);
	}
}
