package org.wellarel.html.doc;

import java.util.HashMap;

import org.wellarel.html.util.RenderContext;

/**
 * Element that never has children: every child accessor reports an empty element and appendChild
 * discards its argument. It keeps its own box geometry in the fields below.
 */
public class BaseBreakElement extends BoxElement {
	
	private boolean placeholder = false;
	
	protected int orderIndex;

	/**
	 * Construct an element that never has children.
	 *
	 * @param node the node to associate with this element
	 * @param child the attribute map of this element
	 * @param elementid the element type
	 * @param doch the owning document
	 * @param display the style box of this element
	 */
	public BaseBreakElement(DomNode node, HashMap child, ElementType elementid, Document doch, StyleBox display) {
		super(node,child, elementid, doch, display);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("EmptyBlockElement(").append(getName()).append(") ");
		sb.append(attributes);
		return sb.toString();
	}
	/**
	 * @return always -1: no children allowed
	 */
	public int indexOf(DomNode child) {
		return -1;
	}
	/**
	 * @return always null: no children allowed
	 */
	public DomNode getChild(int position) {
		return null;
	}
	/**
	 * @return always 0: no children allowed
	 */
	public int getChildCount() {
		return 0;
	}
	/**
	 * Does nothing.  There are no children.
	 */
	public void appendChild(DomNode child) {
	}

	/**
	 * @return always true: no children allowed
	 */
	public boolean isEmpty() {
		return true;
	}


	/**
	 * x, width, margins, borders and paddings are stored as short, and every setter casts, so
	 * values outside -32768..32767 wrap (40000 becomes -25536). y and height keep the full int
	 * range.
	 */
	private short x = 0;
	private int y = 0;
	private short width = 0;
	private int height = 0;

	private short marginLeft = 0;
	private short marginRight = 0;
	private short marginTop = 0;
	private short marginBottom = 0;

	private short borderLeft = 0;
	private short borderRight = 0;
	private short borderTop = 0;
	private short borderBottom = 0;

	private short paddingLeft = 0;
	private short paddingRight = 0;
	private short paddingBottom = 0;
	private short paddingTop = 0;

	/** 
	 * Does nothing: this element has no children.
	 */
	public void layout(RenderContext c, int currentOrderIndex) {
	}

	/**
	 * Compute the left offset for positioned elements which is either
	 * computed from "left" or "right" css properties. For relative positions
	 * we relate to parent positioned element, for absolute positions we
	 * relate to the initial document window / view port.
	 * 
	 * @param currentOffset
	 * @return the left corrected currentOffset
	 */
	protected int computeLeftOffset(int currentOffset) {
		// Any non-zero positioning value counts as relative. When "left" is set, "right" is never
		// looked at.
		boolean relative = getPositionType() != 0;
		Element2 parent = (Element2) getParent();
		int lVal = 0;
		String val = getAttribute("left", (String)null, false);
		if (val != null) {
			lVal = getIntAttribute("left", 0, false);
			if (relative) {
				// Relative: the value is shifted by left + 1 minus the parent's left border. With
				// offset 100, border 2 and left 10 this gives 109. The shift is then reduced by
				// each ancestor's x and x-offset.
				currentOffset = (currentOffset - parent.getBorderLeftWidth() + (lVal + 1));
				Element2 a = (Element2) getParent();
				// Stops at the first ancestor with display 1 or 2, which is not subtracted, or at
				// the root. Each parent is cast to Element2, so any other parent type throws
				// ClassCastException.
				while (true) {
					if (a instanceof Element2 && (a.getPositionType() == 1 || a.getPositionType() == 2)) {
						break;
					}
					currentOffset = currentOffset - a.getX() - a.getOffsetX();
					a = (Element2) a.getParent();
					if (a == null) {
						break;
					}
				}
				
			} else {
				// Absolute: the incoming offset is discarded. With left 20, margin 5, border 1 and
				// padding 4 the result is 30.
				currentOffset = lVal + getMarginLeft() + getBorderLeftWidth() + getPaddingLeft();
			}
			
		} else {
			String rVal = getAttribute("right", (String)null, false);
			if (rVal != null) {
				int rightVal = getIntAttribute("right", 0, false);
				
				if (relative) {
					// delta for the left side
					BoxElement ancestor = this;
					// Looks for the nearest ancestor with display 1 or 2. If there is none, parent
					// stays the direct parent.
					while ((ancestor = (BoxElement) ancestor.getParent()) != null) {
						if (ancestor.getPositionType() == 1 ||
							ancestor.getPositionType() == 2) {
							
							parent = (Element2) ancestor;
							break;
						}
					}
					currentOffset = currentOffset + (parent.getContentWidth() + parent.getBorderRightWidth() + 1);
					
				} else {
					// Absolute: measured from the initial user space width.
					currentOffset = getDocument().getInitialUserSpaceWidth();
				}

				// Places the element's outer right edge "right" units inside the reference edge.
				// Width 600, right 10 and outer width 100 give 490.
				currentOffset = currentOffset - (rightVal + getBoxWidth());
			}
		}
		return currentOffset;
	}

	/**
	 * Compute the top offset for positioned elements which is either
	 * computed from "top" or "bottom" css properties. 
	 * For relative positions we relate to parent positioned element,
	 * for absolute positions we relate to the user space of the document.
	 * 
	 * @param currentOffset
	 * @return the corrected currentOffset
	 * @see #computeLeftOffset(int)
	 */
	protected int computeTopOffset(int currentOffset) {
		boolean relative = getPositionType() != 0;
		Element2 parent = (Element2) getParent();
		int lVal = 0;
		String val = getAttribute("top", (String)null, false);
		if (val != null) {
			lVal = getIntAttribute("top", 0, false);
			if (relative) {
				currentOffset = currentOffset - parent.getBorderTopWidth() + (lVal + 1);
				Element2 a = (Element2) getParent();
				while (true) {
					// Unlike the left variant, this walk only stops at a BlockElement with display
					// 1 or 2.
					if (a instanceof BlockElement && (a.getPositionType() == 1 || a.getPositionType() == 2)) {
						break;
					}
					currentOffset = currentOffset - a.getY() - a.getOffsetY();
					a = (Element2) a.getParent();
					if (a == null) {
						break;
					}
				}
				
			} else {
				currentOffset = lVal + getMarginTop() + getBorderTopWidth() + getPaddingTop();
			}
			
		} else {
			String rVal = getAttribute("bottom", (String)null, false);
			if (rVal != null) {
				int bottomVal = getIntAttribute("bottom", 0, false);
				
				if (relative) {
					// delta for the top
					BoxElement ancestor = this;
					while ((ancestor = (BoxElement) ancestor.getParent()) != null) {
						if (ancestor.getPositionType() == 1 ||
						    ancestor.getPositionType() == 2) {
							parent = (Element2) ancestor;
							break;
						}
					}
					
					currentOffset = currentOffset + (parent.getContentHeight() + parent.getBorderBottomWidth());
					
				} else {
					/* relative to the view */
					currentOffset = getDocument().getUserSpaceHeight();
				}

				// The +1 applies to both branches. Height 800, bottom 20 and outer height 50 give
				// 729.
				currentOffset = currentOffset - (bottomVal + getBoxHeight() + 1);
			}
		}
		return currentOffset;
	}

	/**
	 * x and width are narrowed to short; y and height are not.
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = y;
		this.width = (short) width;
		this.height = height;
	}

	public void setMargin(int top, int right, int bottom, int left) {
		marginTop = (short) top;
		marginRight = (short) right;
		marginBottom = (short) bottom;
		marginLeft = (short) left;
	}

	public void setBorder(int top, int right, int bottom, int left) {
		borderTop = (short) top;
		borderRight = (short) right;
		borderBottom = (short) bottom;
		borderLeft = (short) left;
	}

	public void setPadding(int top, int right, int bottom, int left) {
		paddingTop = (short) top;
		paddingRight = (short) right;
		paddingBottom = (short) bottom;
		paddingLeft = (short) left;
	}

	public int getMarginBottom() {
		return marginBottom;
	}
	
	public void setMarginBottom(int marginBottom) {
		this.marginBottom = (short) marginBottom;
	}
	
	public int getMarginLeft() {
		return marginLeft;
	}
	
	public void setMarginLeft(int marginLeft) {
		this.marginLeft = (short) marginLeft;
	}


	// -------------------------------------------
	
	public int getMarginRight() {
		return marginRight;
	}
	
	public void setMarginRight(int marginRight) {
		this.marginRight = (short) marginRight;
	}
	
	public int getMarginTop() {
		return marginTop;
	}
	
	public void setMarginTop(int marginTop) {
		this.marginTop = (short) marginTop;
	}

	public void clearMargin() {
		marginTop = 0;
		marginRight = 0;
		marginBottom = 0;
		marginLeft = 0;
	}

	// -------------------------------------------
	
	public int getPaddingBottom() {
		return paddingBottom;
	}
	
	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = (short) paddingBottom;
	}
	
	public int getPaddingLeft() {
		return paddingLeft;
	}
	
	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = (short) paddingLeft;
	}
	
	public int getPaddingRight() {
		return paddingRight;
	}
	
	public void setPaddingRight(int paddingRight) {
		this.paddingRight = (short) paddingRight;
	}
	
	public int getPaddingTop() {
		return paddingTop;
	}
	
	public void setPaddingTop(int paddingTop) {
		this.paddingTop = (short) paddingTop;
	}
	
	
	// -------------------------------------------
	
	public void clearPadding() {
		paddingTop = 0;
		paddingRight = 0;
		paddingBottom = 0;
		paddingLeft = 0;
	}

	public int getBorderBottomWidth() {
		return borderBottom;
	}
	
	public void setBorderBottomWidth(int borderBottom) {
		this.borderBottom = (short) borderBottom;
	}
	
	public int getBorderLeftWidth() {
		return borderLeft;
	}
	
	public void setBorderLeftWidth(int borderLeft) {
		this.borderLeft = (short) borderLeft;
	}
	
	public int getBorderRightWidth() {
		return borderRight;
	}
	
	public void setBorderRightWidth(int borderRight) {
		this.borderRight = (short)borderRight;
	}
	
	public int getBorderTopWidth() {
		return borderTop;
	}
	
	public void setBorderTopWidth(int borderTop) {
		this.borderTop = (short) borderTop;
	}

	public void clearBorder() {
		borderTop = 0;
		borderRight = 0;
		borderBottom = 0;
		borderLeft = 0;
	}

	// -------------------------------------------
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = (short) width;
	}
	
	public int getX() {
		return x;
	}
	
	public void setX(int x) {
		this.x = (short) x;
	}
	
	public int getY() {
		return y;
	}
	
	public void setY(int y) {
		this.y = y;
	}
	
	public boolean isPlaceholder() {
		return placeholder;
	}
	
	public void setPlaceholder(boolean placeholder) {
		this.placeholder = placeholder;
	}
	
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
}
