package org.wellarel.html.doc;

import java.util.HashMap;

public class FootnoteCaption extends Footnote {

	/** Construct a footnote caption */
	public FootnoteCaption(DomNode node,
			HashMap child,  Document docForCaption, StyleBox display) {
		super(node, child, FOOTNOTE_CAPTION, docForCaption, display);
	}

	/**
	 * Returns a string version of this FootnoteCaption instance.
	 * Primarily of use when logging an instance to a file of
	 * debug printout.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("FootnoteCaption(").append(getName()).append(") ");
		sb.append(attributes);
		return sb.toString();
	}

	/**
	 * A caption gets no spacing before it, whatever height remains.
	 */
	public int getSpacingBefore(int remainingWindowHeight) {
		return 0;
	}
	
}
