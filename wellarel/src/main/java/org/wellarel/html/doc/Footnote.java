package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

public class Footnote extends BlockElement {

	public Footnote(DomNode rn, HashMap ah, Document doc, StyleBox display) {
		super(rn, ah, FOOTNOTE, doc, display);
	}

	public Footnote(DomNode rn, HashMap ah, ElementType id,
			Document doc, StyleBox display) {
		super(rn, ah, id, doc, display);
	}

	/**
	 * Returns a string version of this Footnote instance.
	 * Primarily of use when logging an instance to a file of
	 * debug printout.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Footnote(").append(getName()).append(") ");
		sb.append(attributes);
		return sb.toString();
	}

	public void paint(int ax, int ay, Rectangle clip, Graphics g) {
		int footnoteXPosition = getDocument().getLeftBodyMargin();
		
		if (isHidden()) {
			return;
		}
		
		/*
		 * Footnotes are painted only while footnotes are generated
		 */
		if (!getDocument().isFootnoteGeneration()) {
			// Drawn only during the footnote generation pass; otherwise nothing is painted.
			return;
		}
		
		// x is replaced by the document's left body margin, and the element's own y is taken off
		// ay before delegating.
		super.paint(footnoteXPosition, ay - getY(), clip, g);
	}

	public void setY(int y) {
		super.setY(y);
	}

	public int getSpacingBefore(int remainingWindowHeight) {
		return 0;
	}
	
}
