package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.RenderContext;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;

/**
 * Element to handle the &lt;HR&gt; tag.
 * 
 */
public class HrElement extends Element2 {

	private boolean measured = false;

	private boolean shaded = true;

	/**
	 * @param node the node of this element
	 * @param style mapping of attribute/values
	 * @param doc the owning document
	 * @param display the style box of this element
	 */
    public HrElement(DomNode node,
			HashMap style, Document doc, StyleBox display) {
        super(node, style, HR, doc, display);
    }

	/**
	 * Returns a string version of this HrElement instance.
	 * Primarily of use when logging an instance to a file of
	 * debug printout.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("HrElement(").append(getName()).append(") ");
		sb.append(attributes);
		return sb.toString();
	}

	/**
	 * The rule's own height is excluded; only padding and margins count.
	 */
	public int getBoxHeight() {
		if (!measured)
			measure();
		return 0 + getPaddingTop() + getPaddingBottom() + getMarginTop() + getMarginBottom();
	}

	public int getBoxWidth() {
		if (!measured)
			measure();
		return getWidth() + getPaddingLeft() + getPaddingRight() + getMarginLeft() + getMarginRight();
	}

	private void measure() {
		resolveBoxModel(this, true);
		measured = true;
	}

	public void paint(int ax, int ay, Rectangle clip, Graphics g) {

		if (isHidden()) {
			return;
		}

		if (!measured) {
			measure();
		}

		paintPageBreaks(ay, clip, g, 0);

		// Table output only records the rule and skips all direct drawing.
		if (g instanceof PdfTableGraphics) {
			((PdfTableGraphics) g).addRule(getHeight(), getWidth(), getAttribute("text-align", (String)null, false));
			return;
		}
		
		int x = ax + getX();
		int y = ay + getY();

		Color lightGrey = new Color(0xECE9D8);
		Color darkGrey = new Color(0xACA899);
		
		if (shaded) {
		    // save color
		    Color oldColor = g.getColor();
		    // Rule thickness comes from the height. A thickness of 1 draws a single dark line;
		    // otherwise dark top and left edges and light bottom and right edges give the shaded
		    // look.
		    int width = getHeight();
			// create three-dimensional look
		    if (width == 1) {
		        // no border: draw one-pixel size line
		        g.setColor(darkGrey);
		        g.drawLine(x, y, x + getWidth(), y);
		    }
		    else {
		        g.setColor(darkGrey);
		        g.drawLine(x, y, x + getWidth() - 1, y);
		        g.drawLine(x, y, x, y + width - 1);
		        g.setColor(lightGrey);
		        g.drawLine(x, y + width - 1, x + getWidth() - 1, y + width - 1);
		        g.drawLine(x + getWidth() - 1, y, x + getWidth() - 1, y + width - 1);
		    }
			// restore color
	        g.setColor(oldColor);
		}
		else {
		    // save color
		    Color oldColor = g.getColor();
		    // set to grey
		    g.setColor(darkGrey);
		    g.fillRect(x, y, getWidth(), getHeight());
		    // restore color
	        g.setColor(oldColor);
		}

	    paintBackground(x, y, g, getWidth(), (CachedImage) null, true);
	    paintBorders(x, y, g, getWidth());
	}

	/** 
	 * Doesn't actually lay out any children as there are none.
	 * this method is only responsible for calculating width,
	 * and height of <HR> and <HR NOSHADE>.
	 */
	public void layout(RenderContext c, int currentOrderIndex) {
		// Reset to -1 before layoutBox recomputes them.
		setX(-1);
		setWidth(-1);
		
		int parentWidth = c.getWidth();
		int wBg = getIntAttributeClamped("width", parentWidth, -1);
		// A negative width means unset. A parent width above 31767 also falls back to the parent
		// width, and the available width is at least 1.
		if (wBg < 0 || parentWidth > 31767)
			wBg = parentWidth;
		c.setWidth(Math.max(1, wBg));
		String has = getAttribute("noshade", (String)null, false);
		// Any noshade value other than "false", in any case, turns shading off.
		if (has != null && !has.equalsIgnoreCase("false"))
		    this.shaded = false;

		layoutFrom(c);
		// Height comes from "height", then "size", then defaults to 2.
		setHeight(getIntAttribute("height", getIntAttribute("size", 2, false), false));
	}

	public void applyStyle(Map style, int existuntil) {

	}

}
