/*
 * Lays out a block's children as one continuous flow of lines, tables, floats and footnotes, then
 * fits that flow into a box of fixed height by scaling it and, if needed, splitting it into
 * columns. layout drives the search. It calls layoutColumns to rebuild the view list at an
 * enlarged width and height, and measureColumns to find how tall the tallest column gets when that
 * list is cut into a given number of columns. The chosen scale, column count, column width, column
 * height and spacing are kept in fields. paint reads those fields to draw the same list column by
 * column under a 1/scale transform, so layout must run before paint. paint repeats the
 * column-cutting rule of measureColumns, so the drawn columns match the measured ones.
 */
package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.css.CssValues;
import org.wellarel.html.doc.view.BoxView;
import org.wellarel.html.doc.view.FloatBox;
import org.wellarel.html.doc.view.FloatManager;
import org.wellarel.html.doc.view.FootnoteView;
import org.wellarel.html.doc.view.LineBox;
import org.wellarel.html.doc.view.ViewItem;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.RtfSink;

/**
 * Special element that lays out children of a box as a multi-column text. It
 * scales the content down and splits it into columns when it does not fit
 * the box.
 */
public class MultiColumnBox extends BlockElement {

	/**
	 * Current scale for multi-column layout.
	 */
	private double scale = 1;

	/**
	 * Maximum count of columns.
	 */
	private int maxColumns;

	/**
	 * Inverse of the scale limit.
	 */
	private double inverseScaleLimit;

	/**
	 * Count of columns for auto-scaled container.
	 */
	private int columnCount = 1;

	/**
	 * Inter-column space.
	 */
	private int columnSpacing;

	/**
	 * Computed width of a column.
	 */
	private int columnWidth;

	/**
	 * Computed height of a column.
	 */
	private int columnHeight;

	/**
	 * Step used to increase the auto-scale parameter value.
	 */
	private double scaleStep;

	/**
	 * Create a multi-column box.
	 * 
	 * @param parent parent element
	 * @param styles CSS markup for the multi-column element
	 * @param elementName name of the element
	 * @param doc document to draw into
	 * @param applet applet context
	 */
	public MultiColumnBox(Element parent, HashMap styles, ElementType elementName, Document doc, Context applet) {
		super(parent, styles, elementName, doc, applet);
		// These are the style values for the column limit and the gap, which default to 4 columns
		// and 20 units when the styles are absent.
		maxColumns = getIntStyle("maxcols", 4, false);
		columnSpacing = getIntStyle("colspacing", 20, false);
		double scaleLimit;
		// The scale limit is the smallest allowed drawing factor. A missing, unparsable, zero or
		// negative value falls back to 0.75.
		String scaleS = getStyleInherited("scalelimit", "0.75");
		try {
			scaleLimit = Double.parseDouble(scaleS);
			if (scaleLimit <= 0) {
				scaleLimit = 0.75;
			}
		} catch (NumberFormatException nfe) {
			scaleLimit = 0.75;
		}
		// The limit is stored inverted because layout enlarges the layout area instead of
		// shrinking content. A limit of 0.75 becomes 1.333..., so factors from 1 up to below 1.333
		// are tried, and paint turns them back into a drawn size no smaller than 0.75.
		inverseScaleLimit = 1 / scaleLimit;
		double scaleStepV;
		// This is the amount by which layout raises the enlargement factor. With the defaults, the
		// one-column search tries 1, 1.02, and so on up to 1.32, which is 17 values.
		scaleS = getStyleInherited("scalestep", "0.02");
		try {
			scaleStepV = Double.parseDouble(scaleS);
			if (scaleStepV <= 0) {
				scaleStepV = 0.02;
			}
		} catch (NumberFormatException nfe) {
			scaleStepV = 0.02;
		}
		scaleStep = scaleStepV;
	}

	/**
	 * Draws the element content.
	 * 
	 * @param left x-position where the element was started
	 * @param top y-position where the element was started
	 * @param clipRect limiting visible rectangle
	 * @param g graphics to draw with
	 */
	public void paint(int left, int top, Rectangle clipRect, Graphics g) {
		// Nothing is drawn without a graphics context or when the element is hidden.
		if ((g == null) || isHidden()) {
			return;
		}
		paintPageBreaks(top, clipRect, g, 0);
		left += getOuterContentWidth();
		top += getOuterHeight();
		int originX = left + getOffsetX();
		int originY = top + getOffsetY();
		// An RtfSink target is handed to renderToPdf with the unscaled origin, so none of the
		// column or scale logic below applies to it.
		if (g instanceof RtfSink) {
			renderToPdf(originX, originY, clipRect, g);
			return;
		}
		// The caller's clip is saved so it can be restored both at the end and on the early return
		// after a failed updateCTM.
		Shape clip = g.getClip();
		// relative positioning
		if (getPositionType() == 1) {
			// For position type 1 the origin is shifted by adjustX and adjustY. A clip style
			// narrows the clip when computeClip yields a rectangle.
			originX = adjustX(originX);
			originY = adjustY(originY);
			String clipStr = getStyle("clip", null, false);
			if (clipStr != null) {
				Rectangle r = computeClip(originX - getBorderLeftWidth() - getMarginLeft() - getPaddingLeft(), originY - getBorderTopWidth()
						- getMarginBottom() - getMarginTop(), clipStr);
				if (r != null) {
					g.setClip(r);
				}
			}
		}
		// paintState carries background progress between calls. A null result marks the background
		// as fully painted.
		paintState = paintBackground(originX, originY, g, maxWidth, paintState, paintFinished);
		if (paintState == null) {
			paintFinished = true;
		}
		int bottom = originY + clipOffset;
		// This clip is set before the transform, in unscaled coordinates, so it bounds the drawn
		// content area starting clipOffset below the origin.
		g.setClip(originX, bottom, getContentWidth(), getContentHeight());
		// u and t are the origin the views are painted from. They stay in page coordinates for
		// screen drawing and switch to the device's own offset in PDF generation.
		int u = originX;
		int t = bottom;
		AffineTransform transform = null;
		if (!getDocument().isPdfGeneration()) {
			if (!PD4Device.isVersionOlder14()) {
				Graphics2D g2 = (Graphics2D) g;
				transform = g2.getTransform();
				// The content is scaled by 1/scale around (originX, bottom): translate there,
				// scale, then translate back, so the top-left corner stays fixed. With scale 1.25,
				// content laid out 1.25 times larger is drawn at 0.8 of that size, which is the
				// box size again.
				AffineTransform at = new AffineTransform();
				at.setToTranslation(originX, bottom);
				double sX = 1 / scale;
				double sY = 1 / scale;
				at.scale(sX, sY);
				at.translate(-originX, -bottom);
				g2.transform(at);
			}
		} else {
			PD4Device pd4Device = (PD4Device) g;
			double sX = 1 / scale;
			double sY = 1 / scale;
			// In PDF generation the device takes the same 1/scale matrix. If updateCTM reports
			// failure, the clip is restored and neither content nor border is drawn.
			if (!pd4Device.updateCTM(sX, 0, 0, sY, originX, bottom, -getContentWidth())) {
				g.setClip(clip);
				return;
			}
			// After updateCTM the views are positioned relative to the new coordinate system, so x
			// restarts at 0 and y comes from getCurrentOffset.
			u = 0;
			t = pd4Device.getCurrentOffset();
		}
		if (lines != null) {
			// The list is one continuous flow, and each column is a vertical window onto it.
			// firstInColumn is the flow height used before the current column and is subtracted
			// from y, so each column's first item lands at the column top.
			int firstInColumn = 0;
			ViewItem prev = null;
			boolean skip = false;
			int consumed = 0;
			int advance = 0;
			for (int k = 0; k < columnCount; k++) {
				// The start offset is captured before the inner loop changes firstInColumn, so
				// floats for column k use the shift that column began with.
				int columnTop = firstInColumn;
				for (ViewItem area : (List<ViewItem>) lines) {
					// A new column rescans the list from the start and skips every item up to and
					// including prev, the last item drawn, so drawing resumes with the item that
					// did not fit.
					if (skip && (prev == area)) {
						skip = false;
						continue;
					}
					if (skip) {
						continue;
					}
					// views of kind 3 are painted regardless of the clip
					boolean visible = true;
					// Any other view is left unpainted when its top lies more than 2 units above
					// the clip or its bottom more than 2 units below it. It still takes column
					// space.
					if (area.getKind() != 3) {
						int areaTop = area.getTopY(t - firstInColumn);
						if (areaTop + 2 < clipRect.getY()) {
							visible = false;
						}
						if (area.getBottomY(t - firstInColumn) - 2 > clipRect.getY() + clipRect.getHeight()) {
							visible = false;
						}
					}
					int skipExtra = 0;
					// A LineBox takes its getLength of column space, and any other view takes its
					// getHeight.
					if (area instanceof LineBox) {
						int len = ((LineBox) area).getLength();
						skipExtra = len;
					} else {
						int height = area.getHeight();
						skipExtra = height;
					}
					// The last column accepts every remaining item, so nothing is dropped even if
					// it overflows. Elsewhere an item fits when advance + size - 1 <=
					// columnHeight. With columnHeight 500 and advance 480, an item of 21 fits
					// (500), while one of 22 starts the next column.
					if ((k == columnCount - 1) || (advance + skipExtra - 1 <= columnHeight)) {
						// Columns sit left to right at a pitch of columnWidth + columnSpacing.
						// With width 186 and spacing 20, column 2 starts at u + 412.
						int areaX = u + k * (columnWidth + columnSpacing);
						int areaY = t - firstInColumn;
						if (visible) {
							area.paint(areaX, areaY, clipRect, g);
						}
						advance += skipExtra;
						consumed += skipExtra;
						prev = area;
					} else {
						// When a column closes, the running height restarts and firstInColumn
						// records the flow height used so far as the next column's shift. skip
						// makes the next pass resume after prev.
						advance = 0;
						firstInColumn = consumed;
						skip = true;
						break;
					}
				}
				if (floatManager != null) {
					// Floats are kept by floatManager outside the line list, so they are painted
					// for each column at that column's x and starting shift.
					floatManager.paintFloats(u + k * (columnWidth + columnSpacing), t - columnTop, clipRect, g);
				}
			}
		}
		// The transform is undone the way it was applied. Either the saved Graphics2D transform is
		// put back, or the device context is restored and u and t return to page coordinates.
		if (!getDocument().isPdfGeneration()) {
			if (!PD4Device.isVersionOlder14()) {
				((Graphics2D) g).setTransform(transform);
			}
		} else {
			((PD4Device) g).restoreContext();
			u = originX;
			t = bottom;
		}
		g.setClip(clip);
		// The border is painted last, after the clip is restored and at the unscaled origin, so it
		// frames the whole box rather than a column.
		paintBorderBox(u, t - clipOffset, g, getContentWidth(), 0, 0);
	}

	/**
	 * Measure the biggest height of the columns.
	 * 
	 * @param columns the number of columns
	 * @param columnHeight
	 *            the maximal height of columns
	 * 
	 * @return computed height occupied by the largest column
	 */
	public int measureColumns(int columns, int columnHeight) {
		// The same cut as in paint is run without drawing, keeping the largest running height of
		// any column. The caller compares this value with the column height to decide whether the
		// content fits.
		int maxOccupied = 0;
		if (lines != null) {
			ViewItem prev = null;
			boolean skip = false;
			int advance = 0;
			for (int k = 0; k < columns; k++) {
				for (ViewItem area : (List<ViewItem>) lines) {
					// Resuming after the last placed item works as in paint.
					if (skip && (prev == area)) {
						skip = false;
						continue;
					}
					if (skip) {
						continue;
					}
					int skipExtra = 0;
					if (area instanceof LineBox) {
						int len = ((LineBox) area).getLength();
						skipExtra = len;
					} else {
						int height = area.getHeight();
						skipExtra = height;
					}
					// This is the same fit test as in paint. The last column takes all remaining
					// items, so its height can exceed columnHeight, and the result then reports
					// that overflow.
					if ((k == columns - 1) || (advance + skipExtra - 1 <= columnHeight)) {
						advance += skipExtra;
						prev = area;
					} else {
						// A closed column's height is recorded before the counter restarts.
						maxOccupied = Math.max(maxOccupied, advance);
						advance = 0;
						skip = true;
						break;
					}
				}
			}
			// This covers the last column, which never reaches the break branch.
			maxOccupied = Math.max(maxOccupied, advance);
		} else {
			// With no views, the given column height is returned, which the caller counts as
			// fitting.
			maxOccupied = columnHeight;
		}
		return maxOccupied;
	}

	/**
	 * multi-column layout for text in page columns.
	 */
	public void layout(LayoutContext layoutContext, int pass) {
		// Spacing is re-read and scale and column count are reset, because a previous layout
		// leaves the scaled spacing and chosen values in these fields.
		columnSpacing = getIntStyle("colspacing", 20, false);
		scale = 1;
		columnCount = 1;
		if (!isLayoutComputed()) {
			computeEdges(this, false);
		}
		// A missing height style yields -1, which makes availableHeight negative. The shrink
		// search is then skipped and a single unscaled column is used.
		int specifiedHeight = getIntStyle("height", -1, false);
		int bottomHeight = getBorderTopWidth() + getBorderBottomWidth() + getMarginBottom() + getPaddingBottom();
		int availableHeight = specifiedHeight - bottomHeight;
		int specifiedWidth = getIntStyle("width", -1, false) - getBorderLeftWidth() - getBorderRightWidth() - getMarginLeft() - getMarginRight();
		setLayoutHeight(availableHeight);
		// The context width is raised to the specified width but never lowered.
		if (layoutContext.getWidth() < specifiedWidth) {
			layoutContext.setWidth(specifiedWidth);
		}
		// This first layout runs at natural size, and its bottom decides whether shrinking is
		// needed.
		int minHeight = layoutColumns(layoutContext, pass, specifiedWidth, availableHeight);
		// check if shrinking is needed
		int columns = 1;
		double minScaleHeight = (double) minHeight / availableHeight;
		// Three searches run in order, each returning at its first fit. First, one column with a
		// growing factor. Then 2 to maxColumns columns, each with a growing factor. Finally,
		// maxColumns columns with a factor that grows without limit.
		if (availableHeight > 0 && minHeight > availableHeight) {
			for (double testedScale = 1; testedScale < inverseScaleLimit; testedScale += scaleStep) {
				// One column fits when the bottom returned at the enlarged size is within the
				// enlarged height. For width 600, height 400 and factor 1.1, layout runs at 660 by
				// 440 and accepts a bottom of at most 440.
				if (layoutColumns(layoutContext, pass, (int) (specifiedWidth * testedScale), (int) (availableHeight * testedScale)) <= (int) (availableHeight * testedScale)) {
					scale = testedScale;
					columnWidth = (int) (specifiedWidth * scale);
					columnHeight = (int) (availableHeight * scale);
					// Spacing is multiplied by the scale, so after paint divides by the scale the
					// drawn gap is again about the style value.
					columnSpacing = (int) (columnSpacing * scale);
					setContentWidth(specifiedWidth);
					return;
				}
				if (testedScale < minScaleHeight) {
					minScaleHeight = testedScale;
				}
			}
			for (columns = 2; columns <= maxColumns; columns++) {
				// The specified width is shared after the gaps. 600 wide, 20 spacing and 3 columns
				// give (600 - 40) / 3 = 186 per column.
				int shrunkColumnWidth = (specifiedWidth - columnSpacing * (columns - 1)) / columns;
				for (double testedScale = 1; testedScale < inverseScaleLimit; testedScale += scaleStep) {
					// The flow is rebuilt at the enlarged column width, then measureColumns cuts
					// it into the tested number of columns at the enlarged height.
					layoutColumns(layoutContext, pass, (int) (shrunkColumnWidth * testedScale), (int) (availableHeight * testedScale));
					if (measureColumns(columns, (int) (availableHeight * testedScale)) <= (int) (availableHeight * testedScale)) {
						scale = testedScale;
						columnWidth = (int) (shrunkColumnWidth * scale);
						columnHeight = (int) (availableHeight * scale);
						columnSpacing = (int) (columnSpacing * scale);
						columnCount = columns;
						setContentWidth(specifiedWidth);
						return;
					}
					if (testedScale < minScaleHeight) {
						minScaleHeight = testedScale;
					}
				}
			}
			// As a last resort with maxColumns, the factor keeps growing by scaleStep past the
			// scale limit until the tallest measured column fits.
			double testedScale = 1;
			int shrunkColumnWidth = (specifiedWidth - columnSpacing * (maxColumns - 1)) / maxColumns;
			while (true) {
				layoutColumns(layoutContext, pass, (int) (shrunkColumnWidth * testedScale), (int) (availableHeight * testedScale));
				int trialContentHeight = measureColumns(maxColumns, (int) (availableHeight * testedScale));
				if (trialContentHeight <= (int) (availableHeight * testedScale)) {
					break;
				}
				testedScale += scaleStep;
			}
			scale = testedScale;
			columnWidth = (int) (shrunkColumnWidth * scale);
			columnHeight = (int) (availableHeight * scale);
			columnSpacing = (int) (columnSpacing * scale);
			columnCount = maxColumns;
		} else {
			// When the content already fits or no height is set, one unscaled column of the
			// specified size is used.
			scale = 1;
			columnWidth = specifiedWidth;
			columnHeight = availableHeight;
		}
		// Each path ends with the box reporting the specified width, whatever width the columns
		// were laid out at.
		setContentWidth(specifiedWidth);
	}

	/**
	 * Layout container to fit box constraints of a certain size. The layout
	 * functionality adds content from the child nodes to the internal list of
	 * views.
	 * 
	 * @param layoutContext context with the actual layout data
	 * @param pass current layout pass number
	 * @param width current width to fit in
	 * @param height available height
	 * @return bottom of the laid out content
	 */
	public int layoutColumns(LayoutContext layoutContext, int pass, int width, int height) {
		// Up to roughly 256 characters of text content are collected here, for the report printed
		// when layout fails.
		String debugContent = "";
		int maxy = 0;
		try {
			// The view list is emptied and rebuilt on every call, since layout calls this method
			// repeatedly at different sizes.
			if (getChildCount() > 0) {
				if (lines == null) {
					lines = new ArrayList<ViewItem>();
				} else {
					lines.clear();
				}
			}
			maxWidth = 0;
			setContentHeight(getMarginTop() + getBorderTopWidth() + getMarginBottom());
			setLayoutComputed(false);
			setPaddingTop(layoutContext.getX() + getPaddingLeft() + getBorderLeftWidth() + getMarginLeft());
			setContentHeight(layoutContext.getY() + getMarginTop() + getBorderTopWidth() + getMarginBottom());
			String whiteSpace = getWhiteSpace();
			boolean preventWrapping = "nowrap".equalsIgnoreCase(whiteSpace) || "pre".equalsIgnoreCase(whiteSpace);
			if ("break-word".equalsIgnoreCase(getStyle("word-wrap", null, true))) {
				preventWrapping = false;
			}
			floating = true;
			// This local holds the requested width. It seeds maxWidth and becomes the context
			// width and content width.
			int scaleStep = width;
			maxWidth = scaleStep;
			int aY = layoutContext.getY();
			int indentLeft = getLeftFloatOffset(aY);
			int indentRight = getRightFloatOffset(aY);
			layoutContext.setWidth(scaleStep);
			String floating = getStyle("float", null, false);
			if (floating != null && ("left".equalsIgnoreCase(floating) || "right".equalsIgnoreCase(floating))) {
				this.floating = true;
			}
			setContentWidth(scaleStep);
			LayoutContext grx = new LayoutContext(0, 0, 0, 0);
			int contentBottom = 0;
			if (getChildCount() > 0) {
				int ay = 0;
				if (this.floating) {
					indentLeft = 0;
				}
				if (this.floating) {
					indentRight = 0;
				}
				// A fresh FloatManager sized to the content width is created on each call, so
				// floats from an earlier trial layout do not carry over.
				floatManager = new FloatManager(this, getContentWidth());
				// Lines beside a float start 3 units away from it, and fitm marks a line narrowed
				// by a float.
				int ix = indentLeft + (indentLeft > 0 ? 3 : 0);
				int iy = indentRight + (indentRight > 0 ? 3 : 0);
				boolean fitm = ix > 3 || iy > 3;
				LineBox line = new LineBox(this, null, ix, ay, Math.max(0, getContentWidth() - iy - ix), fitm);
				line.setFlowing(true);
				for (int i = 0; i < getChildCount(); i++) {
					Element node = getChild(i);
					// For text, addText fills the line from textLimit. It returns a negative value
					// once the element is used up, or otherwise the offset to continue from on a
					// fresh line.
					if (node instanceof TextElement) {
						int textLimit = 0;
						if (debugContent.length() < 256) {
							debugContent += ((TextElement) node).toString() + "\n";
						}
						// Before text goes onto an empty flowing line that has pending floats, new
						// lines are started at the float manager's break points. This repeats
						// until a line gets items or the content width is not positive.
						if (line.isFlowing() && floatManager.hasPendingItems(line) && line.hasNoContent()) {
							int y = finishLine(ay, line);
							do {
								line = startNewLine(y, line);
								ay = y;
								y = floatManager.findBreakPoint(y, y + getHeight());
							} while (getContentWidth() > 0 && line.getItemCount() == 0);
							line.setFlowing(true);
						}
						do {
							textLimit = line.addText(textLimit, (TextElement) node, preventWrapping, whiteSpace);
							if (textLimit < 0) {
								break;
							}
							ay = finishLine(ay, line);
							line = startNewLine(ay, line);
						} while (true);
					} else if (node instanceof ImageNode) {
						// An image aligned or floated left or right becomes a FloatBox in the
						// float manager. The content width grows if the floats need more room.
						String alignTag = node.getStyle("align", "bottom", false);
						String floatTag = node.getStyle("float", null, false);
						if ("left".equalsIgnoreCase(alignTag) || "left".equalsIgnoreCase(floatTag)) {
							FloatBox flBox = new FloatBox(line, true);
							flBox.addImage((ImageNode) node);
							floatManager.addItem(flBox);
							if (floatManager.containerWidth > getContentWidth()) {
								setContentWidth(floatManager.containerWidth);
							}
						} else if ("right".equalsIgnoreCase(alignTag) || "right".equalsIgnoreCase(floatTag)) {
							FloatBox flBox = new FloatBox(line, false);
							flBox.addImage((ImageNode) node);
							floatManager.addItem(flBox);
							if (floatManager.containerWidth > getContentWidth()) {
								setContentWidth(floatManager.containerWidth);
							}
						} else {
							// An inline image is placed after pending floats, given the width
							// between them. If it does not fit, y moves below the line and past
							// blocking floats, and the image goes onto a new line.
							if (floatManager.hasPendingItems(line) && line.hasNoContent()) {
								boolean flow = line.isFlowing();
								floatManager.layoutFloats(line);
								ay = Math.max(ay, floatManager.findClearY(ay, ay + node.getHeight(), node.getWidth()));
								line = startNewLine(ay, line);
								if (flow) {
									line.setFlowing(true);
								}
							}
							int lIndent = getLeftFloatOffset(ay);
							int rIndent = getRightFloatOffset(ay);
							((BlockNode) node).setAvailableWidth(getContentWidth() - lIndent - rIndent);
							boolean fits = line.addImage((ImageNode) node, preventWrapping, 0);
							if (!fits) {
								floatManager.layoutFloats(line);
								int h = line.getHeight();
								if (h == 0) {
									h = node.getHeight();
								}
								// An empty line adds no height. Otherwise y advances by the line
								// height, or by the image height when the line reports 0.
								ay += line.hasNoContent() ? 0 : h;
								ay = Math.max(ay, floatManager.findClearY(ay - h, ay, node.getWidth()));
								line = startNewLine(ay, line);
								fits = line.addImage((ImageNode) node, preventWrapping, 0);
							}
						}
					} else if (node instanceof IgnoredNode || node instanceof CommentNode || node instanceof WhitespaceNode) {
						// added to the current line as inline content
						if (floatManager.hasPendingItems(line) && line.hasNoContent()) {
							boolean flow = line.isFlowing();
							floatManager.layoutFloats(line);
							ay = Math.max(ay, floatManager.findClearY(ay, ay + node.getHeight(), node.getWidth()));
							line = startNewLine(ay, line);
							if (flow) {
								line.setFlowing(true);
							}
						}
						// The retry matches the one for inline images: if addElement refuses the
						// node, y moves down and the node is added to a fresh line.
						if (!line.addElement(node, preventWrapping)) {
							floatManager.layoutFloats(line);
							int h = line.getHeight();
							if (h == 0) {
								h = node.getHeight();
							}
							ay += line.hasNoContent() ? 0 : h;
							ay = Math.max(ay, floatManager.findClearY(ay - h, ay, node.getWidth()));
							line = startNewLine(ay, line);
							line.addElement(node, preventWrapping);
						}
					} else if (node instanceof ClearNode || node instanceof BreakNode
							&& ("always".equalsIgnoreCase(node.getStyle("page-break-before", "inherit", false)) || "always"
									.equalsIgnoreCase(node.getStyle("page-break-after", "inherit", false)))) {
						if (node instanceof BreakNode) {
							node = new ClearNode(node.getParent(), node.getLineNumber(), getDocument());
						}
						floatManager.layoutFloats(line);
						// y moves below both float sides or below the current line, whichever is
						// lower.
						ay = Math.max(floatManager.clearBothX(ay), ay + (line.hasNoContent() ? 0 : line.getHeight()));
						line = startNewLine(ay, line);
						line.addElement(node, preventWrapping);
						if (!getDocument().isPdfGeneration()) {
							ay = finishLine(ay, line);
							line = startNewLine(ay, line);
						} else {
							// In PDF generation the break position is made absolute by adding, for
							// each ancestor, its outer height, top margin, top border and bottom
							// margin.
							int yOffset = getMarginTop() + getBorderTopWidth() + getMarginBottom();
							ContainerElement parent = (ContainerElement) getParent();
							do {
								yOffset += parent.getOuterHeight() + parent.getMarginTop() + parent.getBorderTopWidth() + parent.getMarginBottom();
							} while ((parent = (ContainerElement) parent.getParent()) != null);
							getDocument().pageBreaks.add(new Integer(ay + yOffset + 1));
							ay = finishLine(ay, line);
							line = startNewLine(ay, line);
						}
					} else if (node instanceof BreakNode) {
						// A plain line break closes a non-empty line. On an empty line it instead
						// moves y to a float break point at least the break's height plus 3 lower.
						if (!line.hasNoContent()) {
							ay = finishLine(ay, line);
							line.setClosed(true);
							line = startNewLine(ay, line);
						} else {
							boolean flow = line.isFlowing();
							floatManager.layoutFloats(line);
							ay = floatManager.findBreakPoint(ay, ay + node.getHeight() + 3);
							line = startNewLine(ay, line);
							if (flow) {
								line.setFlowing(true);
							}
						}
					} else if (node instanceof TableNode) {
						// A table becomes a BoxView block. The current line is finished and kept,
						// y honours the table's clear style, and the table is first laid out
						// between the floats.
						int y = finishLine(ay, line);
						floatManager.layoutFloats(line);
						int lfs = floatManager.leftFloatStartMax(y);
						int rfs = floatManager.rightFloatStartMax(y);
						int fs = Math.max(lfs, rfs);
						if (!line.hasNoContent()) {
							lines.add(line);
						}
						y = applyClear(fs, node);
						int indentLeft2 = getLeftEdge(y);
						int indentRight2 = getRightEdge(y);
						BoxView script = new BoxView(this, line);
						grx.setBounds(indentLeft2, y, getContentWidth() - indentLeft2 - indentRight2, getContentHeight() - y);
						node.layout(grx, pass);
						boolean table = false;
						// A table wider than the space between floats is moved below all floats
						// and laid out again across the full content width.
						if (node.getWidth() > getContentWidth() - indentLeft2 - indentRight2) {
							y = floatManager.clearBothX(y);
							indentLeft2 = getLeftEdge(y);
							indentRight2 = getRightEdge(y);
							table = indentLeft2 > 3 || indentRight2 > 3;
							grx.setBounds(0, y, getContentWidth(), getContentHeight() - y);
							script.layoutContainer((ContainerElement) node, grx, pass);
						} else {
							script.setContainer((ContainerElement) node);
						}
						lines.add(script);
						int requiredWidth = getContentWidth() - indentLeft2 - indentRight2;
						// Spare width becomes indent according to the table's inherited
						// text-align, which defaults to center here. Right alignment takes all of
						// it and center takes half, so 100 spare units give an indent of 50.
						if (requiredWidth > script.getWidth()) {
							int move = requiredWidth - script.getWidth();
							String align = "left";
							if ("right".equalsIgnoreCase(node.getStyleInherited("text-align", "center"))) {
								script.setIndent(move);
							}
							if ("center".equalsIgnoreCase(node.getStyleInherited("text-align", "center"))) {
								script.setIndent(move / 2);
							}
						}
						ay = y + script.getHeight();
						indentLeft2 = getLeftEdge(ay);
						indentRight2 = getRightEdge(ay);
						fitm = indentLeft2 > 3 || indentRight2 > 3;
						line = new LineBox(this, script, indentLeft2, ay, Math.max(0, getContentWidth() - indentRight2 - indentLeft2), fitm);
					} else if (node instanceof Element2) {
						// footnotes
						int yOffset = ay + line.getLength();
						// A footnote view is placed after the current line's length, against the
						// page width less horizontal body margins and a height of 8000. It does
						// not move y.
						LayoutContext nrc = new LayoutContext(0, yOffset, getDocument().getInitialUserSpaceWidth() - getDocument().getHorizontalBodyMargins(),
								8000);
						FootnoteView fnote = new FootnoteView(line);
						fnote.attach((Element2) node, nrc, pass);
						lines.add(fnote);
					} else if (node instanceof ContainerElement) {
						String floatAttr = node.getStyle("float", null, false);
						// A floated container is cleared first if its clear style names its own
						// side or both. It is then laid out as a FloatBox, and continue skips the
						// block handling below.
						if (floatAttr != null) {
							String clearAttr = node.getStyle("clear", null, false);
							if ("left".equalsIgnoreCase(floatAttr)) {
								boolean clear = "left".equalsIgnoreCase(clearAttr);
								if (!clear && "both".equalsIgnoreCase(clearAttr)) {
									clear = true;
								}
								if (clear) {
									int y = finishLine(ay, line);
									ay = floatManager.leftClearX(y);
								}
							} else if ("right".equalsIgnoreCase(floatAttr)) {
								boolean clear = "right".equalsIgnoreCase(clearAttr);
								if (!clear && "both".equalsIgnoreCase(clearAttr)) {
									clear = true;
								}
								if (clear) {
									int y = finishLine(ay, line);
									ay = floatManager.rightClearX(y);
								}
							}
							int indentLeft2 = getLeftFloatOffset(ay);
							int indentRight2 = getRightFloatOffset(ay);
							grx.setBounds(indentLeft2, ay, getContentWidth() - indentLeft2 - indentRight2, getContentHeight() - ay);
							if ("left".equalsIgnoreCase(floatAttr)) {
								FloatBox flBox = new FloatBox(line, true);
								flBox.layoutContainer((ContainerElement) node, grx, pass);
								if (node instanceof MultiColumnBox) {
									((MultiColumnBox) node).fitWidthToContent();
								}
								floatManager.addItem(flBox);
								if (floatManager.containerWidth > getContentWidth()) {
									setContentWidth(floatManager.containerWidth);
								}
								continue;
							} else if ("right".equalsIgnoreCase(floatAttr)) {
								FloatBox flBox = new FloatBox(line, false);
								flBox.layoutContainer((ContainerElement) node, grx, pass);
								if (node instanceof MultiColumnBox) {
									((MultiColumnBox) node).fitWidthToContent();
								}
								floatManager.addItem(flBox);
								if (floatManager.containerWidth > getContentWidth()) {
									setContentWidth(floatManager.containerWidth);
								}
								continue;
							}
						}
						int y;
						// For a non-floating container, a line with content is finished and kept,
						// while an empty line only has its pending floats laid out. y then honours
						// the container's clear style.
						if (!line.hasNoContent()) {
							y = finishLine(ay, line);
							y = applyClear(y, node);
							lines.add(line);
						} else {
							floatManager.layoutFloats(line);
							y = applyClear(ay, node);
						}
						int indentLeft2 = getLeftEdge(y);
						int indentRight2 = getRightEdge(y);
						boolean multipleItems =
								indentLeft2 > 3 || indentRight2 > 3;
						BoxView script = new BoxView(this, line);
						if (node.getDisplayType() == BLOCK) {
							grx.setBounds(indentLeft2, y, getContentWidth() - indentLeft2 - indentRight2, getContentHeight() - y);
						} else {
							grx.setBounds(0, y, getContentWidth(), getContentHeight() - y);
						}
						// By precedence, the BoxView lays the node out directly when the node is
						// inline and not self-positioned, or when no float narrows the line.
						// Otherwise the node is moved below all floats and re-laid at full width
						// only if it would not fit beside them.
						if (node.getDisplayType() != BLOCK && !((ContainerElement) node).isSelfPositioned() || !multipleItems) {
							script.layoutContainer((ContainerElement) node, grx, pass);
						} else {
							node.layout(grx, pass);
							int strict_lfs = floatManager.leftFloatExtent(y);
							int strict_rfs = floatManager.rightFloatExtent(y);
							int lft = strict_lfs + (strict_lfs > 0 ? 3 : 0);
							int rgt = strict_rfs + (strict_rfs > 0 ? 3 : 0);
							if (lft + rgt + node.getWidth() > getContentWidth()) {
								y = finishLine(y, line);
								y = floatManager.clearBothX(y);
								indentLeft2 = getLeftEdge(y);
								indentRight2 = getRightEdge(y);
								multipleItems = indentLeft2 > 3 || indentRight2 > 3;
								grx.setBounds(0, y, getContentWidth(), getContentHeight() - y);
								script.layoutContainer((ContainerElement) node, grx, pass);
							} else {
								script.setContainer((ContainerElement) node);
							}
						}
						boolean added = false;
						CssBox tag = (CssBox) node;
						// fixed positioning: insert by z-index
						if (tag.getPositionType() == 2) {
							// For position type 2, the view is inserted before the first view with
							// a higher z-index, or appended when there is none.
							int p = -1;
							short priority = script.getZIndex();
							Iterator ite = lines.iterator();
							ViewItem curr = null;
							while (ite.hasNext()) {
								curr = (ViewItem) ite.next();
								p++;
								if (priority < curr.getZIndex()) {
									lines.add(p, script);
									added = true;
									break;
								}
							}
							((ContainerElement) node).finishPending();
						}
						if (!added) {
							lines.add(script);
						}
						// Only the right float indent is removed for inline containers, while
						// blocks lose both before alignment is applied.
						int w = getContentWidth() - indentRight2 - (node.getDisplayType() == BLOCK ? indentLeft2 : 0);
						if (w > script.getWidth()) {
							int move = w - script.getWidth();
							String align = "left";
							// The default alignment is right for right-to-left text and left
							// otherwise. A block's own align of center takes precedence over the
							// inherited text-align.
							if (isRtl2()) {
								align = "right";
							}
							if (node.getDisplayType() == BLOCK) {
								if ("center".equalsIgnoreCase(node.getStyle("align", align, false))) {
									script.setIndent(move / 2);
								} else {
									if ("right".equalsIgnoreCase(getStyleInherited("text-align", align))) {
										script.setIndent(move);
									}
									if ("center".equalsIgnoreCase(getStyleInherited("text-align", align))) {
										script.setIndent(move / 2);
									}
								}
							} else {
								if ("right".equalsIgnoreCase(getStyleInherited("text-align", align))) {
									script.setIndent(move);
								}
								if ("center".equalsIgnoreCase(getStyleInherited("text-align", align))) {
									script.setIndent(move / 2);
								}
							}
						}
						ay = y + script.getHeight();
						indentLeft2 = getLeftEdge(ay);
						indentRight2 = getRightEdge(ay);
						fitm = indentLeft2 > 3 || indentRight2 > 3;
						line = new LineBox(this, script, indentLeft2, ay, Math.max(0, getContentWidth() - indentRight2 - indentLeft2), fitm);
						line.setFlowing(true);
					}
				}
				// The final line is kept only if it has content. Otherwise its pending floats are
				// still laid out.
				if (!line.hasNoContent()) {
					lines.add(line);
					ay = finishLine(ay, line);
				} else {
					floatManager.layoutFloats(line);
				}
				// trim the trailing space of the last non-empty line
				Object[] vi = lines.toArray();
				// The loop walks back over empty LineBoxes and trims the last non-empty one. A
				// non-line view ends the search with nothing trimmed.
				for (int i = vi.length - 1; i >= 0; i--) {
					if (vi[i] instanceof LineBox) {
						LineBox lineBox = (LineBox) vi[i];
						if (!lineBox.hasNoContent()) {
							lineBox.trimTrailingSpace();
							break;
						}
						continue;
					} else {
						break;
					}
				}
				ViewItem v = null;
				LineBox prev = null;
				Iterator it = lines.iterator();
				while (it.hasNext()) {
					ViewItem view = (ViewItem) it.next();
					int width2 = view.getWidth();
					// Widths are capped at 31767 and taken as absolute values before updating
					// maxWidth.
					if (width2 > 31767) {
						width2 = 31767;
					}
					maxWidth = Math.max(maxWidth, Math.abs(width2));
					// This value is overwritten for each view, so what remains is the last view's
					// getBottomY(0) plus its height.
					contentBottom = view.getBottomY(0) + view.getHeight();
					// Each run of consecutive LineBoxes is closed at its last line, before a
					// non-line view or at the end of the list.
					if (view instanceof LineBox) {
						prev = (LineBox) view;
					} else if (prev != null) {
						prev.setClosed(true);
						prev = null;
					}
				}
				if (prev != null) {
					prev.setClosed(true);
					prev = null;
				}
				// The bottom is pushed below any float that extends past it, and the widest float
				// can raise maxWidth.
				contentBottom = floatManager.clearBothX(contentBottom);
				maxWidth = Math.max(maxWidth, floatManager.maxFloatExtent());
			}
			// a non-empty box keeps a height of at least 1
			if (contentBottom < 1 && !isEmpty()) {
				contentBottom = 1;
			}
			maxy = contentBottom;
			// In PDF generation a page-break-before records this box's top and a page-break-after
			// records its content bottom; after wins if both are set. The value is summed over the
			// ancestors' outer heights and stored one unit lower.
			if (getDocument().isPdfGeneration()) {
				int y = -1;
				if ("always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
					y = getOuterHeight() + getMarginTop();
				}
				if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
					y = getOuterHeight() + contentBottom;
				}
				if (y >= 0) {
					ContainerElement parent = (ContainerElement) getParent();
					do {
						y += parent.getOuterHeight();
					} while ((parent = (ContainerElement) parent.getParent()) != null);
					getDocument().pageBreaks.add(new Integer(y + 1));
				}
			}
		} catch (Throwable t) {
			System.err.println("" + toString() + "\n" + debugContent);
			t.printStackTrace(System.err);
		}
		// A manager holding no floats is dropped, so paint skips float painting.
		if (floatManager != null && floatManager.hasNoFloats()) {
			floatManager = null;
		}
		return maxy;
	}

	/**
	 * Computes the height of the box if some internal and style parameters
	 * include relative values. If the height cannot be computed, returns -1.
	 * 
	 * @return calculated height, or -1 if the height was invalid
	 */
	protected int computeSpecifiedHeight() {
		// A non-negative integer height style is returned at once. Otherwise the raw style value
		// decides.
		int result = getIntStyle("height", -1, false);
		if (result >= 0) {
			return result;
		}
		Object oHeight = styles.get("height");
		if (oHeight == null) {
			return -1;
		}
		if (oHeight instanceof Double) {
			// A Double height is truncated toward zero, so 120.7 gives 120.
			int heightPx = (int) ((Double) oHeight).doubleValue();
			return heightPx;
		}
		if (oHeight instanceof CssValues.SizeValue) {
			// For a size value, the result comes from getIntStyleOr with the parent block's own
			// computed height as its fallback argument. A negative result ends as -1.
			int parentHeight = getIntStyleOr("height", ((BlockElement) getParent()).computeSpecifiedHeight(), -1);
			if (parentHeight >= 0) {
				return parentHeight;
			}
		}
		return -1;
	}

	/**
	 * Used to debug the object. Returns basic content and position attributes
	 * for this object.
	 * 
	 * @return string value of content and attributes
	 */
	public String toString() {
		// The string gives the display type, the id when present and the raw style map, and it
		// opens the layout failure report.
		return "LayoutBoxElement(" + getDisplayType() + ") " + (id == null ? "" : " #" + id + ", ") + styles;
	}

}
