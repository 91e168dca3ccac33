/*
 * Adapts the java.awt Graphics2D drawing API to one PdfDocument writer, which the constructor
 * builds over the given output stream. Supported drawing calls pass their coordinates straight to
 * the writer, and the rest only log. The device keeps its own copies of the color, font, clip
 * rectangle, origin, stroke and transform so the getters can answer without asking the writer.
 * Layout, page-break, bookmark, form, metadata and placeholder methods delegate to the writer with
 * little or no logic of their own. Devices made by create() share the writer and the stream, and
 * only the device built by a public constructor closes them in dispose, which must come after all
 * other calls.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PdfPageSource;

public class PD4Device extends Graphics2D implements PdfPageGraphics {
	
	/**
	 * Receives the trace messages that most methods build; its body is empty, so these messages
	 * produce no output, though their string arguments are still concatenated.
	 */
	protected static void log(String s) {
	}

	/**
	 * Stream the writer emits to; closed by dispose on the non-shared device and copied by
	 * reference into clones.
	 */
	private OutputStream output = null;
	private Component component = null;

	/**
	 * The single writer that receives every forwarded call; clones hold the same instance, so
	 * state changes made through a clone (stroke, origin, clip) reach the same writer as the
	 * original.
	 */
	private org.wellarel.pd4ml.pdf.PdfDocument pdfWriter = null;

	/**
	 * Last non-null color passed to setColor; it starts as white and is never set back to null.
	 */
	private Color color = Color.white;
	private Font font = null;

	/**
	 * Device-side view of the clip; the copy constructor shares this object by reference, so the
	 * in-place height change in setActualDocumentHeight is seen by every device holding it.
	 */
	private Rectangle clipBounds = null;
	/**
	 * Accumulated integer translation; each clone gets its own Point copy, so translating a clone
	 * does not move the original's Point.
	 */
	private Point origin = null;

	private int userSpaceWidth = 0;

	/**
	 * The stroke fields mirror the last BasicStroke accepted by setStroke; getStroke rebuilds its
	 * result from width, cap and join only.
	 */
	private float lineWidth = 1;
	private int endCap = BasicStroke.CAP_SQUARE;
	private int lineJoin = BasicStroke.JOIN_BEVEL;

	private float[] dashArray = null;
	private float dashPhase = 0;

	/**
	 * Width from the most recent clipRect call, or -1 if none; drawImage(Image, int, int,
	 * ImageObserver) uses it as the target width when background scaling is on.
	 */
	private int clipWidth = -1;
	/**
	 * Tri-state cache of the background scaling system property: -1 not yet read, 0 off, 1 on; it
	 * is read at most once per device.
	 */
	private int backgroundImageScaling = -1;

	/**
	 * True, when device works in idle mode.
	 */
	private boolean idle = false;

	/**
	 * True for a device made by create(). It shares the writer and the output stream, which only
	 * the original device closes.
	 */
	private boolean shared = false;

	/**
	 * Current transform, or null if none was set.
	 */
	public AffineTransform transform = null;
	
	/**
	 * Delegates with hasTransform set to false.
	 */
	public PD4Device(OutputStream os, Dimension pageSize, Insets margins,
					 Insets pageInsets, int userSpaceWidth, int resolution, 
					 Properties encryption, int compress, 
					 boolean idle) {
		this(os, pageSize, margins, pageInsets, userSpaceWidth, resolution, encryption,
		  compress, idle, false);
	}

	public PD4Device(OutputStream os, Dimension pageSize, Insets margins, 
					 Insets pageInsets, int userSpaceWidth, int resolution,
					 Properties encryption, int compress,
					 boolean idle, boolean hasTransform) {
		// A default font so getFont and toString have a value before any setFont call.
		font = new Font("Helvetica", Font.PLAIN, 12);
		PD4Device.log("new graphics device");
		output = os;
		// fall back to System.err when no stream is given
		if (os == null) {
			output = System.err;
		}
		// The writer receives the resolved stream, so it is never given null.
		pdfWriter = new PdfDocument(output, idle, pageSize, margins, pageInsets, encryption, resolution, compress, hasTransform);
		
		origin = new Point(0, 0);
		// Column width, insets, margins and default stroke are pushed to the writer before any
		// drawing so the first page uses them.
		pdfWriter.setColumnWidth(userSpaceWidth);
		pdfWriter.setPageInsets(pageInsets);
		pdfWriter.setMargins(margins);
		pdfWriter.setLineCap(BasicStroke.CAP_SQUARE);
		pdfWriter.setLineWidth( -1);

		this.idle = idle;
		this.userSpaceWidth = userSpaceWidth;
		// The initial clip spans the full user-space width and the writer's page height, starting
		// at y 0.
		clipBounds = new Rectangle(0, 0, userSpaceWidth, pdfWriter.getPageHeight());
	}

	/**
	 * Builds a clone for create(): font, color, component, writer and stream are shared, the
	 * origin is copied, and the shared flag stops dispose from closing the writer. Stroke fields,
	 * clipWidth, the background scaling flag and the transform are not copied, so they start at
	 * their field defaults.
	 */
	protected PD4Device(PD4Device original) {
		this.font = original.getFont();
		this.color = original.getColor();
		this.origin = new Point(original.origin);
		this.output = original.output;
		this.component = original.component;
		this.pdfWriter = original.pdfWriter;
		this.idle = original.isIdle();
		this.shared = true;
		PD4Device.log("graphics device cloned");
		userSpaceWidth = original.userSpaceWidth;
		// Same Rectangle instance as the original, not a copy.
		clipBounds = original.clipBounds;
		
		// and finaly, set the default stroke
		pdfWriter.setLineCap(BasicStroke.CAP_SQUARE);
		// Because the writer is shared, this resets the line cap and width for the original device
		// as well.
		pdfWriter.setLineWidth( -1);
	}
	
	public boolean isIdle() {
		return idle;
	}

	public double getScaleFactor() {
		return pdfWriter.getScaledWidth();
	}

	public double getScaleFactor(int page) {
		return pdfWriter.getPageScale(page);
	}

	/**
	 * Replaces any clip with one covering the new width and the writer's page height, starting at
	 * y 0.
	 */
	public void setUserSpaceWidth(int userSpaceWidth) {
		pdfWriter.setColumnWidth(userSpaceWidth);
		this.userSpaceWidth = userSpaceWidth;
		clipBounds = new Rectangle(0, 0, userSpaceWidth,
				pdfWriter.getPageHeight());
	}

	public void setPageInsets(Insets pageInsets) {
		// The insets go to the writer's margins, as in updateInsets; the page insets given to the
		// constructor are not changed here.
		pdfWriter.setMargins(pageInsets);
	}

	/**
	 * Lines per page from the writer; getClipBounds and getClip use it as the clip height.
	 */
	public int getUserSpaceHeight() {
		return pdfWriter.getLinesPerPage();
	}
	
	public int getCurrentUserSpaceHeight() {
		return pdfWriter.getRemainingHeight();
	}

	public int getUserSpaceWidth() {
		return pdfWriter.getColumnWidthValue();
	}

	public int getUserSpaceWidth(int height) {
		return pdfWriter.getColumnWidthFor(height);
	}

	/**
	 * Compute column width for the given column height.
	 * @param height column height in pixels
	 * @return column width in pixels
	 */
	public int computeWidthByHeight(int height) {
		return pdfWriter.scaledColumnWidth(height);
	}

	/**
	 * The clone shares the writer, so draw calls through it land in the same PDF; disposing the
	 * clone leaves the writer open.
	 */
	public Graphics create() {
		PD4Device.log("create graphics clone");
		PD4Device threadSafeClone = new PD4Device(this);
		return threadSafeClone;
	}

	public Graphics create(int x, int y, int width, int height) {
		PD4Device.log("create graphics clone (clipped) " + x + " " + y);
		Graphics threadSafeClone = create();
		// The clip is set before the translate, so it uses the caller's coordinates; the translate
		// then moves the shared writer's origin by x and y.
		threadSafeClone.clipRect(x, y, width, height);
		threadSafeClone.translate(x, y);
		return threadSafeClone;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * A null color keeps the previous value in the color field, yet null is still passed to the
	 * writer.
	 */
	public void setColor(Color c) {
		PD4Device.log("color changed to: " + (c != null ? c.toString() : "null"));
		if (c != null) {
			color = c;
		}
		pdfWriter.setColor(c, false);
	}

	/**
	 * Enables or disables image interpolation.
	 * @param b true/false
	 */
	public final void interpolateImages(boolean b){ 
		pdfWriter.setJpegImages(b); 
	}
	
	/**
	 * Inserts the author name into PDF document.
	 * @param authorName name of the document's author.
	 */
	public final void setAuthorName(String authorName) {
		pdfWriter.setAuthor(authorName);
	}

	/** 
	 * Inserts the document title into PDF document.
	 * @param documentTitle Document title.
	 */
	public final void setDocumentTitle(String documentTitle) {
		pdfWriter.setTitle(documentTitle);
	}

	public void setPaintMode() {
		PD4Device.log("NOT IMPLEMENTED: set default paint mode");
	}

	public void setXORMode(Color color) {
		PD4Device.log("NOT IMPLEMENTED: attempt to set XOR mode");
	}

	public Font getFont() {
		PD4Device.log("font request");
		return font;
	}

	/**
	 * A null font is ignored entirely, so the previous font stays both here and in the writer.
	 */
	public void setFont(Font font) {
		if (font != null) {
			this.font = font;
			PD4Device.log("set font to: " + font.toString());
			pdfWriter.setFont(font);
		}
	}

	/**
	 * Sets the font face used for text output.
	 */
	public void setFont(FontFace fontFace) {
		if (fontFace != null) {
			PD4Device.log("set font face to: " + fontFace.getName());
			pdfWriter.setFont(fontFace);
		}
	}

	/**
	 * Metrics come from the default AWT toolkit, not from the writer's font data, so they reflect
	 * the platform's rendering of f.
	 */
	public FontMetrics getFontMetrics(Font f) {
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	/**
	 * Returns the stored rectangle itself, not a copy. When its height exceeds the user-space
	 * width, it is first replaced by a rectangle at the writer's current offset with the
	 * user-space width and lines-per-page height. For example, after unsetClipRect the height is
	 * Integer.MAX_VALUE, so the next call swaps in a page-sized rectangle.
	 */
	public Rectangle getClipBounds() {
		PD4Device.log("clip bounds request 2");
		if (clipBounds == null) {
			PD4Device.log("clip rectangle is null");
			return null;
		}
		if (clipBounds.height > userSpaceWidth) {
			clipBounds = new Rectangle(0, pdfWriter.getCurrentOffset(), userSpaceWidth, getUserSpaceHeight());
		}
		PD4Device.log("return " + clipBounds.toString());
		return clipBounds;
	}

	public void setClip(int x, int y, int width, int height) {
		PD4Device.log("set clip " + x + " " + y + " " + width + " " + height);
		// The y is converted by the writer; a clip whose adjusted y lies at or past the
		// lines-per-page limit becomes a zero-size rectangle at x, y. With 800 lines per page, an
		// adjusted y of 820 gives Rectangle(x, y, 0, 0), while 400 keeps the requested size.
		if (pdfWriter.toAdjustedY(y) < pdfWriter.getLinesPerPage()) {
			clipBounds = new Rectangle(x, y, width, height);
		} else {
			clipBounds = new Rectangle(x, y, 0, 0);
		}
		pdfWriter.clipRectangle(clipBounds);
	}

	/**
	 * Sets the clip area from a rectangle shape.
	 * @param shape
	 */
	public void setClipArea(Shape shape) {
		clipBounds = shape.getBounds();
		pdfWriter.clipRectangle((Rectangle)shape);
	}
	
	/**
	 * A null shape clears clipBounds, so getClipBounds then returns null, and null is also passed
	 * to the writer's clipShape.
	 */
	public void setClip(Shape shape) {
		if (shape == null) {
			clipBounds = null;
		} else {
			clipBounds = shape.getBounds();
		}
		pdfWriter.clipShape(shape);
	}

	/**
	 * Ignores clipBounds and always returns a fresh rectangle at 0,0 with the user-space width and
	 * the larger of the lines-per-page height and the page height.
	 */
	public Shape getClip() {
		PD4Device.log("get clip shape");
		return new Rectangle(0, 0, getUserSpaceWidth(),
			getUserSpaceHeight()>pdfWriter.getPageHeight() ? getUserSpaceHeight()
			: pdfWriter.getPageHeight());
	}

	/**
	 * Changes only the device's rectangle; the writer's clip is left as it was.
	 */
	public void setClipRect(Rectangle r) {
		PD4Device.log("set clip rectangle 2");
		clipBounds = r;
	}

	public void unsetClipRect() {
		PD4Device.log("unset clip rectangle");
		// The Integer.MAX_VALUE height makes the clip open-ended below the current offset;
		// setClip(Shape) then passes a bounds copy of it to the writer.
		clipBounds = new Rectangle(0, pdfWriter.getCurrentOffset(), userSpaceWidth, Integer.MAX_VALUE);
		setClip(clipBounds);
	}

	public void clipRect(int x, int y, int width, int height) {
		PD4Device.log("set clip rectangle 1");
		// Recorded before the clip is applied so later background image draws can scale to this
		// width.
		clipWidth = width;
		setClip(x, y, width, height);
	}

	public void drawPolyline(int x[], int y[], int nPoints) {
		PD4Device.log("NOT IMPLEMENTED: draw polyline");
	}

	public boolean probe(int depth, int width) {
		return pdfWriter.isVisible(depth, width);
	}

	/**
	 * Only the first destination corner reaches the writer; the width and height go as -1, as in
	 * the other natural-size calls, and the image hash code serves as its id. The image must be
	 * non-null because hashCode is called on it.
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		PD4Device.log("draw image");
		pdfWriter.drawImage(img, dx1, dy1, -1, -1, null, observer, "" + img.hashCode());
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		PD4Device.log("draw image with bgcolor");
		pdfWriter.drawImage(img, dx1, dy1, -1, -1, bgcolor, observer, "" + img.hashCode());
		return true;
	}

	/**
	 * Save current graphics context state.
	 */
	public void saveContext() {
		pdfWriter.saveState();
	}

	/**
	 * Restore the previously saved graphics context state.
	 */
	public void restoreContext() {
		pdfWriter.restoreGraphicsState();
	}
	
	public void translate(int x, int y) {
		PD4Device.log("translate params to origin " + x + " " + y);
		// Both the device's Point and the writer's origin move by the same amount, keeping
		// getOriginPosition in step with the output.
		origin.translate(x, y);
		pdfWriter.moveOrigin(x, y);
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		PD4Device.log("NOT IMPLEMENTED: copy area");
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		PD4Device.log("draw line " + x1 + " " + y1 + " " + x2 + " " + y2);
		// The integer form passes false as the last argument; draw(Shape) passes true for a
		// Line2D.
		pdfWriter.drawLine(x1, y1, x2, y2, false);
	}

	public void fillRect(int x, int y, int width, int height) {
		PD4Device.log("fill rect");
		pdfWriter.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		PD4Device.log("draw rect at " + x + " " + y);
		pdfWriter.drawRect(x, y, width, height);
	}

	public void clearRect(int x, int y, int width, int height) {
		PD4Device.log("NOT IMPLEMENTED: clear rect");
	}

	public void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		PD4Device.log("draw round rect at " + x + " " + y);
		pdfWriter.drawRoundRect(x, y, width, height, arcWidth, arcHeight, false);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight) {
		PD4Device.log("fill round rect at " + x + " " + y);
		pdfWriter.drawRoundRect(x, y, width, height, arcWidth, arcHeight, true);
	}

	public void draw3DRect(int x, int y, int width, int height, boolean raised) {
		PD4Device.log("NOT IMPLEMENTED: draw 3D rect");
	}

	public void fill3DRect(int x, int y, int width, int height, boolean raised) {
		PD4Device.log("NOT IMPLEMENTED: fill 3D rect");
	}

	public void drawOval(int x, int y, int width, int height) {
		PD4Device.log("draw oval");
		pdfWriter.drawOval(x, y, width, height, false);
	}

	public void fillOval(int x, int y, int width, int height) {
		PD4Device.log("fill oval");
		pdfWriter.drawOval(x, y, width, height, true);
	}

	public void drawArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		PD4Device.log("NOT IMPLEMENTED: draw arc");
	}

	public void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		PD4Device.log("NOT IMPLEMENTED: fill arc");
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		PD4Device.log("NOT IMPLEMENTED: draw poly");
	}

	public void drawPolygon(Polygon p) {
		PD4Device.log("NOT IMPLEMENTED: draw poly");
	}

	/**
	 * The point arrays go to the writer unchanged; nPoints tells it how many entries to use.
	 */
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		pdfWriter.drawPolygon(xPoints, yPoints, nPoints);
	}

	public void fillPolygon(Polygon p) {
		PD4Device.log("NOT IMPLEMENTED: fill poly");
	}

	/**
	 * The float form goes to the writer's drawTextLine, while the int form and drawChars use
	 * drawText.
	 */
	public void drawString(String s, float x, float y) {
		PD4Device.log("draw string [" + s + "] (float coords)" + y);
		pdfWriter.drawTextLine(x, y, s, false);
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		PD4Device.log("NOT IMPLEMENTED: draw string");
	}

	public void drawChars(char[] data, int offset, int length, int x, int y) {
		String msg = new String(data, offset, length);
		// Only the slice from offset with the given length is drawn; an out-of-range slice throws
		// from the String constructor before anything reaches the writer.
		pdfWriter.drawText(x, y, new String(data, offset, length), false);
		PD4Device.log("draw chars [" + msg + "] " + y);
	}

	/**
	 * The three bookmark overloads differ only in parameter order and types, and each maps to a
	 * different writer method: outline item, outline node or outline section.
	 */
	public void addBookmark(int level, String title, String xpath) {
		pdfWriter.addOutlineItem(level, title, xpath);
	}
	public void addBookmark(String name, int level, String href) {
		pdfWriter.addOutlineNode(name, level, href);
	}
	public void addDestination(int level, String name) {
		pdfWriter.addNamedDestination(level, name);
	}

	public void addBookmark(int level, int page, String title, int posY) {
		pdfWriter.addOutlineSection(level, page, title, posY);
	}

	public void addHyperlink(Rectangle area, String hyperlink, URL url,
			String target) {
		pdfWriter.addLinkAnnotation(area, hyperlink, url, target);
	}

	public void addAnnotation(Rectangle area, String popup) {
		pdfWriter.addAnchor(area, popup);
	}

	public void drawBytes(byte[] data, int offset, int length, int x, int y) {
		PD4Device.log("NOT IMPLEMENTED: draw bytes");
	}

	/**
	 * Draws at natural size unless scaling is enabled and clipRect has recorded a positive width.
	 * In that case the image is drawn clipWidth wide with the height left at -1. For example,
	 * after clipRect(0, 0, 300, 50) with the property set, the width passed is 300.
	 */
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		PD4Device.log("draw image #1");
		if (backgroundImageScaling < 0) {
			String prop = null;
			try {
	    	// Any Throwable from reading the property, such as a security refusal, is swallowed
	    	// and leaves prop null, which disables scaling.
	    	prop = System.getProperty("pd4ml.scale.background.images");
			} catch (Throwable t) {
			}
			// Any non-empty value, whatever its text, turns scaling on; only a missing or empty
			// property turns it off.
			if (prop == null || prop.length() == 0) {
				backgroundImageScaling = 0;
			} else {
				backgroundImageScaling = 1;
			}
		}
		if (clipWidth > 0 && backgroundImageScaling > 0) {
			pdfWriter.drawImage(img, x, y, clipWidth, -1, null, observer, "" + img.hashCode());
		} else {
			pdfWriter.drawImage(img, x, y, -1, -1, null, observer, "" + img
				.hashCode());
		}
		return true;
	}

	public void registerImage(Image img, int x, int y, 
			boolean canSplit, boolean keepImage, String id) {
		PD4Device.log("register image");
		pdfWriter.setImageUrls(img, x, y, canSplit, keepImage, id);
	}

	/**
	 * Returns true without checking the writer's result; the other embed and draw image methods do
	 * the same.
	 */
	public boolean embedImage(byte[] img, byte[] smask, String mimeType, int x, int y, int width, int height,
											  int vspaceLeft, int vspaceRight,
											  String id, boolean generateImage
											 ) {
		PD4Device.log("embed PNG/JPG image " + width + " " + height);
		pdfWriter.drawEncodedImage(img, smask, x, y, width, height, vspaceLeft, vspaceRight, mimeType, id, generateImage);
		return true;
	}

	public boolean embedBackgroundPattern(byte[] img, byte[] smask, String mimeType,
									int originx, int originy, int width, int height,
											  int width2, int height2,
											  int vspaceLeft, int vspaceRight,
											  String id, boolean generateImage
											 ) {
		PD4Device.log("embed background PNG/JPG image " + width2 + " " + height2);
		pdfWriter.fillEncodedPattern(img, smask, originx, originy, width, height, width2, height2,
				vspaceLeft, vspaceRight, mimeType, id, generateImage);
		return true;
	}

	public boolean drawBackgroundPattern(Image img,
										 int x, int y, int width, int height,
										 int width2, int height2,
										 int vspaceLeft, int vspaceRight,
										 String id) {
		PD4Device.log("draw background image " + width2 + " " + height2);
		pdfWriter.fillImagePattern(img, x, y, width, height, width2, height2,
				vspaceLeft, vspaceRight, id);
		return true;
	}

	public boolean embedPageBackgroundImage(byte[] img, byte[] smask, String mimeType, int x, int y, int width,
											int height, int vspaceLeft,
											int vspaceRight, String id,
											boolean generateImage) {
		PD4Device.log("embed background PNG/JPG image " + width + " " + height);
		pdfWriter.drawEncodedImageFixed(img, smask, x, y, width, height, vspaceLeft, vspaceRight, mimeType, id, generateImage);
		return true;
	}

	public boolean drawPageBackgroundImage(Image img, int x, int y, int width,
										   int height, String id, ImageObserver observer) {
		PD4Device.log("draw page background image " + width + " " + height);
		pdfWriter.drawImageFixed(img, x, y, width, height, null, observer, id);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer) {
		PD4Device.log("draw image #2 " + width + " " + height);
		// The image hash code, as a string, becomes the id, so repeated draws of one Image object
		// carry the same id.
		drawImage(img, x, y, width, height, "" + img.hashCode(), observer);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			String id) {
		PD4Device.log("draw image #2a " + width + " " + height);
		// This variant has no observer, so null is passed on.
		drawImage(img, x, y, width, height, id, null);
		return true;
	}

	public boolean drawImage(CachedImage cachedIng, int x, int y, int width,
			int height) {
		PD4Device.log("draw image #2b " + width + " " + height);
		pdfWriter.drawCachedImage(cachedIng, x, y, width, height);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			String id, ImageObserver observer) {
		PD4Device.log("draw image #2.1 " + width + " " + height);
		pdfWriter.drawImage(img, x, y, width, height, null, observer, id);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor,
			ImageObserver observer) {
		PD4Device.log("draw image #3");
		pdfWriter.drawImage(img, x, y, -1, -1, bgcolor, observer, "" + img.hashCode());
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color bgcolor, ImageObserver observer) {
		PD4Device.log("draw image #4");
		pdfWriter.drawImage(img, x, y, width, height, bgcolor, observer, "" + img.hashCode());
		return true;
	}

	/**
	 * Starts a new page and resets the clip bounds to it.
	 */
	public void startNewPage() throws Exception{
		pdfWriter.startNewBlock();
		clipBounds = new Rectangle(0, pdfWriter.getCurrentOffset(), getUserSpaceWidth(), pdfWriter.getPageHeight());
		PD4Device.log("+++ start new page " + clipBounds);
	}

	public int getNeededScrollDistance() {
		return pdfWriter.nextBreak();
	}

	/**
	 * closes PDF document
	 */
	public void dispose() {
		// Returns before any close on a clone. On the original it closes the writer and then the
		// stream, and nulls each, so a second call does nothing. Any drawing call after this
		// throws NullPointerException because pdfWriter is null.
		PD4Device.log("dispose");
		PD4Device.log("+++++++++++++++++++++++++++++++++++++++++++++++");
		// A clone leaves the shared writer and stream open for the original device.
		if (shared) {
			return;
		}
		if (pdfWriter != null) {
			pdfWriter.close();
			pdfWriter = null;
		}

		if (output != null) {
			try {
				// If close throws, output keeps its reference, so a later dispose tries to close
				// it again.
				this.output.close();
				output = null;
			} catch (IOException e) {
				// ignore
			}
		}
	}

	public void finalize() {
	}

	/**
	 * For debug purpose.<br>
	 * Gives short info about current class and state.
	 */
	public String toString() {
		// Goes through getFont and getColor, so the text shows the same values the getters return.
		return getClass().getName() + "[font=" + getFont() + ",color=" + getColor() + "]";
	}

	/**
	 * Sets the actual document height.
	 * @param documentHeight
	 */
	public void setActualDocumentHeight(int documentHeight) {
		// Changes the height in place on the shared Rectangle; a null clip leaves only the
		// writer's scroll limit updated.
		if (clipBounds != null) {
			clipBounds.height = documentHeight;
		}
		pdfWriter.setScrollLimit(documentHeight);
	}

	public void updateInsets(Insets insets) {
		pdfWriter.setMargins(insets);
	}

	public boolean isNewPageNeeded() {
		return pdfWriter.needsScroll();
	}

	public void drawGlyphVector(GlyphVector gv, float x, float y) {
		PD4Device.log("draw glyph vector");
		pdfWriter.drawGlyphs(gv, (int) x, (int) y);
	}

	public void embedFontsFrom(String dirName) {
		pdfWriter.setFontDirectory(dirName);
	}

	public String ttfLocation() {
		return pdfWriter.getFontDirectory();
	}

	public boolean shouldEmbedTTFs() {
		return pdfWriter.hasCustomFonts();
	}

	public void enableImgSplit(boolean b) {
		pdfWriter.setKeepTogether(b);
	}
	
	public Point getOriginPosition() {
		return origin;
	}

	public void pageBreak(int y, int newPageWidth, String pageFormat, String insetsText, 
	 boolean multicolumn, String stamp, String style) {
		// A non-positive width keeps the current userSpaceWidth, but the value is still passed to
		// the writer unchanged.
		if (newPageWidth > 0) { 
			userSpaceWidth = newPageWidth; 
		}
		pdfWriter.placeItem(y, newPageWidth, pageFormat, insetsText, multicolumn, stamp, style);
	}
	
	public void pageBreak(int y) {
		// The one-argument form passes -1 and nulls, so the writer gets no width, format, insets,
		// stamp or style.
		pdfWriter.placeItem(y, -1, null, null, false, null, null);
	}
	
	public static final boolean isVersionOlder14() {
		return isVersionOlder(4);
	}
	
	public static final boolean isVersionOlder15() {
		return isVersionOlder(5);
	}
 	
 	/**
 	 * Returns true when the running Java is 1.x with a minor number below minSubversion. For
 	 * example, with minSubversion 5, "1.4.2" gives 4, which is below 5, so the result is true;
 	 * "1.8.0_292" gives 8, so false; "11.0.2" has a major number above 1, so false. A null
 	 * property, a missing second token or a non-numeric token all leave the result true.
 	 */
 	public static final boolean isVersionOlder(int minSubversion) { 
		String version = System.getProperty("java.version");
		if (version == null) 
		 return true;
		boolean isOlder = true;
		StringTokenizer tok = new StringTokenizer(version, ".");
		if (tok.hasMoreTokens()) { 
	 		String major = tok.nextToken();
			try {
					// versions from 9 on start with the major number instead of "1."
					if (Integer.parseInt(major) > 1) {
							return false;
					}
					if (tok.hasMoreTokens() && Integer.parseInt(tok.nextToken())>=minSubversion) {
							isOlder = false;
					}
			}	catch (NumberFormatException nfe) {
			}
	 	}
	 	return isOlder;
	}
	
	public void setRenderingHint(RenderingHints.Key key, Object value) {
		PD4Device.log("NOT IMPLEMENTED: setRenderingHint");
	}
	
	public void printHeaderAndFooter(PD4PageMark header, PD4PageMark footer, Integer maxPages) {
		pdfWriter.setPageMarks(header, footer, maxPages);
	}
	
	/**
	 * Draws the watermarks defined by the header and the footer.
	 * @param header 
	 * @param footer 
	 * @param source source url of the document 
	 * @param repeatingPage
	 */
	public void printWatermarks(PD4PageMark header, PD4PageMark footer, URL source, boolean repeatingPage) {
		// The header watermark is drawn first, then the footer's, and each only when its URL is
		// non-null with non-empty text, so a page can receive two watermarks.
		if (header != null && header.getWatermarkUrl() != null 
		 && header.getWatermarkUrl().toString().length()>0) { 
				pdfWriter.drawWatermark(source, header.getWatermarkUrl(), 
				 header.getWatermarkBounds(), header.getWatermarkOpacity(), repeatingPage); 
		}
		if (footer != null && footer.getWatermarkUrl() != null 
		 && footer.getWatermarkUrl().toString().length()>0) { 
				pdfWriter.drawWatermark(source, footer.getWatermarkUrl(), 
				 footer.getWatermarkBounds(), footer.getWatermarkOpacity(), repeatingPage); 
		}
	}
	
	public void startExtraPageObject(int verticalInset, boolean isEmpty) {
		pdfWriter.beginPage(verticalInset, isEmpty);
	}
	
	public void resetOrigin() {
		pdfWriter.resetPositions();
	}
	
	public void shiftOriginToBottom(double pageScale, int yShift) {
		pdfWriter.setCursor(pageScale, yShift);
	}
	
	public void shiftOrigin(int shiftDistance) {
		pdfWriter.scrollBack(shiftDistance);
	}
	
	public int getCurrentOffset() {
		return pdfWriter.getCurrentOffset();
	}
	
	public void disablePageOutput() {
		pdfWriter.resetLimits();
	}

	public void setPassword(String upass, int permission, boolean rc4) {
		pdfWriter.setPassword(upass, permission, rc4);
	}

	public void rotate(double theta) {
		PD4Device.log("NOT IMPLEMENTED: rotate");
	}

	public void rotate(double theta, double x, double y) {
		PD4Device.log("NOT IMPLEMENTED: rotate");
	}

	public void scale(double sx, double sy) {
		PD4Device.log("NOT IMPLEMENTED: scale");
	}

	public void shear(double shx, double shy) {
		PD4Device.log("NOT IMPLEMENTED: shear");
	}

	/**
	 * Only logs; neither the origin nor the writer moves, unlike translate(int, int).
	 */
	public void translate(double tx, double ty) {
		PD4Device.log("translate double params to origin " + tx + " " + ty);
	}
	
	public void transform(AffineTransform transform) {
		PD4Device.log("transform()");
		// A null transform sends a null matrix to the writer and leaves the stored transform as it
		// was.
		if (transform == null) {
			pdfWriter.concatCTM((double[])null);
		} else {
			// getMatrix fills the six values in the order scaleX, shearY, shearX, scaleY,
			// translateX, translateY.
			double[] m = new double[6];
			transform.getMatrix(m);
			pdfWriter.concatCTM(m);
			if (this.transform == null) {
				// The first transform is stored by reference. Later ones concatenate into a fresh
				// copy, so the object a caller passed earlier is not modified.
				this.transform = transform;
			} else {
				this.transform = new AffineTransform(this.transform);
				this.transform.concatenate(transform);
			}
		}
	}

	public void setTransform(AffineTransform transform) {
		PD4Device.log("setTransform()");
		// Stored by reference, not copied, so later changes the caller makes to the object change
		// getTransform's result but not the matrix already sent to the writer.
		this.transform = transform;
		if (transform == null) {
			pdfWriter.setCTM((double[])null);
		} else {
			double[] m = new double[6];
			transform.getMatrix(m);
			pdfWriter.setCTM(m);
		}
	}

	public AffineTransform getTransform() {
		PD4Device.log("getTransform()");
		// Returns the stored object itself when there is one, and a new identity transform
		// otherwise.
		return this.transform != null ? this.transform : new AffineTransform();
	}
	
	/**
	 * Enters nested (table generation) mode.
	 * @param row row number
	 * @param col column number
	 * @return true if operation was accepted
	 */
	public boolean beginNested(int row, int col) {
		// Both nested calls go to the same writer method; true with the row and column enters the
		// mode, and false with -1, -1 leaves it.
		return pdfWriter.isRowVisible(true, row, col);
	}

	/**
	 * Leaves the mode entered by beginNested(int, int).
	 */
	public void endNested() {
		pdfWriter.isRowVisible(false, -1, -1);
	}
	
	public Paint getPaint() {
		PD4Device.log("NOT IMPLEMENTED: getPaint");
		return null;
	}
	
	public void setPaint(Paint paint) {
		pdfWriter.setPaint(paint);
	}
	
	/**
	 * Draws a string at int coordinates.
	 * @param str
	 * @param x
	 * @param y
	 */
	public void drawString(String str, int x, int y) {
		PD4Device.log("draw string [" + str + "] " + y + "(int)");
		pdfWriter.drawText(x, y, str, false);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		PD4Device.log("NOT IMPLEMENTED: drawString");
	}

	public RenderingHints getRenderingHints() {
		PD4Device.log("NOT IMPLEMENTED: getRenderingHints");
		return null;
	}

	public void clip(Shape s) {
		PD4Device.log("NOT IMPLEMENTED: clip");
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		PD4Device.log("NOT IMPLEMENTED: hit");
		return false;
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		PD4Device.log("NOT IMPLEMENTED: drawRenderedImage");
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		PD4Device.log("NOT IMPLEMENTED: drawRenderableImage");
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		PD4Device.log("NOT IMPLEMENTED: drawImage");
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		PD4Device.log("NOT IMPLEMENTED: drawImage");
		return false;
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		PD4Device.log("NOT IMPLEMENTED: getRenderingHint");
		return null;
	}

	public Color getBackground() {
		PD4Device.log("NOT IMPLEMENTED: getBackground");
		return null;
	}

	public void setBackground(Color color) {
		PD4Device.log("NOT IMPLEMENTED: setBackground");
	}

	public Composite getComposite() {
		PD4Device.log("NOT IMPLEMENTED: getComposite");
		return null;
	}

	public void setComposite(Composite comp) {
		PD4Device.log("NOT IMPLEMENTED: setComposite");
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		PD4Device.log("NOT IMPLEMENTED: getDeviceConfiguration");
		return null;
	}

	
	/**
	 * The checks test specific shape types first and send the rest to the writer's generic path.
	 * RoundRectangle2D and Rectangle2D are separate subclasses of RectangularShape, so the order
	 * does not hide the round case. Coordinates are narrowed from double to float.
	 */
	public void draw(Shape s) {
		if (s instanceof Ellipse2D) {
			pdfWriter.drawOval((float)((Ellipse2D)s).getX(), (float)((Ellipse2D)s).getY(), (float)((Ellipse2D)s).getWidth(), (float)((Ellipse2D)s).getHeight(), false);
		} else if (s instanceof Line2D) {
			pdfWriter.drawLine((float)((Line2D)s).getX1(), (float)((Line2D)s).getY1(), (float)((Line2D)s).getX2(), (float)((Line2D)s).getY2(), true);
		} else if (s instanceof Rectangle2D) {
			pdfWriter.drawRect((float)((Rectangle2D)s).getX(), (float)((Rectangle2D)s).getY(), (float)((Rectangle2D)s).getWidth(), (float)((Rectangle2D)s).getHeight());
		} else if (s instanceof RoundRectangle2D) {
			pdfWriter.drawRoundRect((float)((RoundRectangle2D)s).getX(), (float)((RoundRectangle2D)s).getY(), (float)((RoundRectangle2D)s).getWidth(), (float)((RoundRectangle2D)s).getHeight(), (float)((RoundRectangle2D)s).getArcWidth(), (float)((RoundRectangle2D)s).getArcHeight(), false);
		} else {
			pdfWriter.drawShape(s, false, false);
		}
	}

	
	/**
	 * Unlike draw, there is no Line2D branch, so a line goes to the generic path with the fill
	 * flag true.
	 */
	public void fill(Shape s) {
		if (s instanceof Ellipse2D) {
			pdfWriter.drawOval((float)((Ellipse2D)s).getX(), (float)((Ellipse2D)s).getY(), (float)((Ellipse2D)s).getWidth(), (float)((Ellipse2D)s).getHeight(), true);
		} else if (s instanceof Rectangle2D) {
			pdfWriter.fillRect((float)((Rectangle2D)s).getX(), (float)((Rectangle2D)s).getY(), (float)((Rectangle2D)s).getWidth(), (float)((Rectangle2D)s).getHeight());
		} else if (s instanceof RoundRectangle2D) {
			pdfWriter.drawRoundRect((float)((RoundRectangle2D)s).getX(), (float)((RoundRectangle2D)s).getY(), (float)((RoundRectangle2D)s).getWidth(), (float)((RoundRectangle2D)s).getHeight(), (float)((RoundRectangle2D)s).getArcWidth(), (float)((RoundRectangle2D)s).getArcHeight(), true);
		} else {
			pdfWriter.drawShape(s, true, false);
		}
	}

	/**
	 * A new BasicStroke each call, with no dash array or phase, even after a dashed stroke was
	 * set.
	 */
	public Stroke getStroke() {
		return new BasicStroke(lineWidth, endCap, lineJoin);
	}

	public void setStroke(Stroke stroke) {
		// Strokes that are not BasicStroke are ignored. Cap, width and join are always sent. An
		// undashed stroke sends the empty dash pattern, so a solid stroke after a dashed one draws
		// solid again.
		if (stroke != null && stroke instanceof BasicStroke) {
			endCap = (((BasicStroke)stroke).getEndCap());
			lineWidth = ((BasicStroke)stroke).getLineWidth();
			lineJoin = ((BasicStroke)stroke).getLineJoin();
			dashArray = ((BasicStroke)stroke).getDashArray();
			dashPhase = ((BasicStroke)stroke).getDashPhase();
			pdfWriter.setLineCap(endCap);
			pdfWriter.setLineWidth(lineWidth);
			pdfWriter.setLineJoin(lineJoin);
			if (dashArray != null && dashArray.length > 0) {
				pdfWriter.setDashPattern(dashArray, dashPhase);
			} else {
				pdfWriter.setDashPattern(null, 0);
			}
		}
	}

	public FontRenderContext getFontRenderContext() {
		// A null transform gives an identity context, with antialiasing and fractional metrics
		// both off.
		return new FontRenderContext(null, false, false);
	}
	
	public void addRenderingHints(Map hints) {
		PD4Device.log("NOT IMPLEMENTED: addRenderingHints");
	}

	public void setRenderingHints(Map hints) {
		PD4Device.log("NOT IMPLEMENTED: setRenderingHints");
	}
	
	/**
	 * Passes the call parameters to the document writer.
	 * @param sb
	 */
	public void setCallParameters(StringBuffer sb) {
		pdfWriter.setDiagnostics(sb);
	}
	
	/**
	 * Sets the user defined metadata.
	 * @param userMetaData to set
	 */
	public void setUserMetaData(HashMap userMetaData) {
		pdfWriter.setInfoEntries(userMetaData);
	}

	/**
	 * Access the data cache, if any.
	 * @return the data cache
	 */
	public ResourceCache getDataCache() {
		// Reads the writer's resourceCache field directly, so the result is whatever setDataCache
		// last gave the writer, or the writer's own value.
		return pdfWriter.resourceCache;
	}
	
	/**
	 * Sets the data cache.
	 * @param cache to set
	 */
	public void setDataCache(ResourceCache cache) {
		pdfWriter.setResourceCache(cache);
	}
	
	/**
	 * Check the direction of text. 
	 * @return true when document's main direction is RTL
	 */
	public boolean isRtl() {
		return pdfWriter.getTextDirection();
	}
	
	/**
	 * Set a mode for the document as containing RTL text. 
	 * @param b
	 */
	public void setRtl(boolean b) {
		pdfWriter.setRtl(b);
	}

	public boolean fitsTheCurrentPage(int htmlLength, int pointerPosition) {
		return pdfWriter.fitsOnPage(htmlLength, pointerPosition);
	}
	
	public boolean fitsTheCurrentPage2(int htmlLength, int pointerPosition) {
		return pdfWriter.hasRoom(htmlLength, pointerPosition);
	}
	
	/**
	 * @return the current page number
	 */
	public int getCurrentPageNumber() {
		return pdfWriter.getCurrentPageNumber();
	}

	/**
	 * Embeds an attached file into the document.
	 * @param area in which the pin should be displayed
	 * @param buf file content as buffer
	 * @param fileType
	 * @param fileName
	 * @param mimeType
	 * @param description
	 */
	public void embedAttachment(Rectangle area, byte[] buf, 
			int fileType, String fileName, String mimeType, String description) {
		// The byte-buffer form passes a null URL, and the URL form below passes a null buffer, so
		// the writer gets exactly one content source.
		pdfWriter.addImageAt(area, buf, fileType, null, fileName, mimeType, description);
	}

	/**
	 * Embeds an attached file into the document.
	 * @param area in which the pin should be displayed
	 * @param src URL of the attached file
	 * @param fileType
	 * @param fileName
	 * @param mimeType
	 * @param description
	 */
	public void embedAttachment(Rectangle area, URL src, 
			int fileType, String fileName, String mimeType, String description) {
		pdfWriter.addImageAt(area, null, fileType, src, fileName, mimeType, description);
	}

	public void addFormElement(int type, Rectangle bounds, String id, 
				 String value, boolean radio, List options, 
				 boolean mandatory, boolean rich, int maxLength) {
		pdfWriter.addFormField(type, bounds, id, value, radio, options, 
		 mandatory, rich, maxLength);
	}

	public void setDescription(String desc) {
		pdfWriter.setSubject(desc);
	}
	
	public void setKeywords(String kw) {
		pdfWriter.setKeywords(kw);
	}

	public void paintBackground(Color bgcolor) {
		pdfWriter.fillBackground(bgcolor);
	}

	public int getPageBreaksNr() {
		return pdfWriter.getPlacedPositionCount();
	}

	public boolean isImgSplitEnabled() {
		return pdfWriter.isKeepTogether();
	}

	public void allocateHeaderSpace(int headerHeight, boolean requestBreakIfNeeded) {
		pdfWriter.setHeaderHeight(headerHeight, requestBreakIfNeeded);
	}

	public void allocateFooterSpace(int footerHeight, boolean requestBreakIfNotEnoughSpace) {
		pdfWriter.setFooterHeight(footerHeight, requestBreakIfNotEnoughSpace);
	}
	
	/**
	 * The boolean from the writer's reserveSpace is returned unchanged to the caller.
	 */
	public boolean allocateFoonoteSpace(int reservation, int visibleYOriginPosition, boolean requestBreakIfNeeded, boolean noTopSpace) {
		return pdfWriter.reserveSpace(reservation, visibleYOriginPosition, requestBreakIfNeeded, noTopSpace);
	}

	public void contentGenerationDone() {
		pdfWriter.disableColumns();
	}

	public void selectPage(int pageNumber) {
		pdfWriter.setPageColumnWidth(pageNumber);
	}

	public void processNewDocument() {
		pdfWriter.clearPlacedPositions();
	}

	/**
	 * Passes the transformation matrix to the PDF document.
	 * @param scaleX
	 * @param shearX
	 * @param shearY
	 * @param scaleY
	 * @param translateX
	 * @param translateY
	 * @param rotation
	 */
	public boolean updateCTM(double scaleX, double shearX, double shearY,
		 double scaleY, double translateX, double translateY, double rotation) {
		return pdfWriter.updateCTM(scaleX, shearX, shearY, scaleY, translateX, translateY, rotation);
	}

	public int getFootnoteHeight(int footnoteOffset) {
		return pdfWriter.getPageRowOffset(footnoteOffset);
	}

	public void dropLastPage() {
		pdfWriter.discardPage();
	}

	/**
	 * Set the flag to embed any TrueType font being accessed.
	 * @param embedTTFs true for activating embedding
	 */
	public void setEmbedTTFs(boolean embedTTFs) {
		pdfWriter.setEmbedFonts(embedTTFs);
	}
	
	/**
	 * Set the document open action.
	 * @param s
	 */
	public void setOpenAction(String s) {
		pdfWriter.setPrintOption(s);
	}

	public void addJavaScriptAction(String eventPattern, String script) {
		pdfWriter.addJavaScript(eventPattern, script);
	}

	public String getPageBreakRepeatCondition() {
		return pdfWriter.getDestinationName();
	}

	public String getOverridenPageNumber() {
		return pdfWriter.getOutlineTitle();
	}
	
	/**
	 * Enable/disable absolute positioned space.
	 * @param isAbsolute
	 */
	public void absoluteAddressSpace(boolean isAbsolute) {
		pdfWriter.setProbing(isAbsolute);
	}
	
	/**
	 * Modifies the printable area.
	 * @param safeAreaWidth
	 */
	public void modifyPrintableArea(int safeAreaWidth) {
		pdfWriter.extendRemaining(safeAreaWidth);
	}
	
	public void suppressBlankTrailingPages() {
		pdfWriter.removeBlankPages();
	}

	/**
	 * Gets the page width of the current page.
	 * @return page width
	 */
	public int getCurrentPageWidth() {
		return pdfWriter.getPageWidth();
	}

	public void addPages(PdfPageSource pdfSource, int insertMode, int scaleMode, boolean overlap) {
		pdfWriter.setPageSource(pdfSource, insertMode, scaleMode, overlap);
	}
	
	/**
	 * Returns the writer's id for the new placeholder; startPlaceholderWrite and
	 * endPlaceholderWrite take that id to push and pop the writer's buffer for it.
	 */
	public int addPlaceholder() {
		return pdfWriter.addPlaceholder();
	}
	
	public void startPlaceholderWrite(int placeholderId) {
		pdfWriter.pushBuffer(placeholderId);
	}
	
	public void endPlaceholderWrite(int placeholderId) {
		pdfWriter.popBuffer(placeholderId);
	}
}
