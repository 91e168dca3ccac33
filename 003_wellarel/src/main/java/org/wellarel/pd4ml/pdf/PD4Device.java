/*
 * Adapts java.awt Graphics2D drawing calls to one writer object that produces the page output, and
 * keeps local copies of color, font, clip, origin, stroke and transform for the getters. The
 * constructor builds the writer over the given stream, or over System.err when that is null, and
 * then sets width, insets and initial stroke on it. create() returns clones that share the writer
 * and stream, so state pushed to the writer through any clone affects every device built on it.
 * Page, bookmark, image, form and metadata methods forward directly, while clip, stroke and
 * transform methods update local fields as well. dispose() on the source device closes the writer
 * and then the stream; on a clone it returns at once.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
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
import org.wellarel.html.doc.view.ImageResource;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PageParser;

/**
 * API for the XHTML Graphics 2D.
 */
public class PD4Device
    extends Graphics2D
    implements TextSink
{

    /**
     * Stream the PDF document is written to.
     */
    private OutputStream output = null;

    private Component component = null;

    /**
     * Receives every drawing and page call and is shared with all clones. dispose() and dispose2()
     * set it to null, and the forwarding methods need it non-null.
     */
    private TemplateUtil writer = null;
    /**
     * Local copy returned by getColor(). The constructor does not pass this initial value to the
     * writer; only setColor() does.
     */
    private Color color = Color.white;
    /**
     * Returned by getFont(). Only setFont(Font) replaces it; setFont(FontFace) changes only the
     * writer's font.
     */
    private Font font = new Font( "Helvetica", Font.PLAIN, 12 );
    /**
     * Bounding rectangle of the last clip, in user space. It is null after setClip(null), and
     * getClipBounds(), startNewPage() and setUserSpaceWidth() may replace it.
     */
    private Rectangle clip;
    /**
     * Sum of all integer translate() offsets. A clone gets its own Point, so translating a clone
     * leaves the source's point unchanged even though the writer translation is shared.
     */
    private Point originPosition = new Point( 0, 0 );
    /**
     * Width used for every clip rectangle built in this class. setUserSpaceWidth() updates it, and
     * pageBreak() updates it when given a positive width.
     */
    private int userSpaceWidth = 0;
    /**
     * The stroke fields mirror the last BasicStroke given to setStroke(). getStroke() rebuilds a
     * stroke from width, cap and join only.
     */
    private float strokeWidth = 1;
    private int strokeEndCap = BasicStroke.CAP_SQUARE;
    private int strokeLineJoin = BasicStroke.JOIN_BEVEL;
    private float[] dashArray;
    private float dashPhase;

    /**
     * Stays -1 until clipRect() records a width. drawImage(Image, int, int, ImageObserver) uses it
     * as the image width when background-image scaling is on.
     */
    private int clipWidth = -1;
    /**
     * Idle flag given at construction and passed on to the writer.
     */
    private boolean idle;

    /**
     * True for a device made by create(). It shares the writer and the output stream, which only
     * the source device closes.
     */
    private boolean shared;

    // -1: not yet read from the system property, 0: off, 1: on
    private int scaleBackgroundImages = -1;

    /**
     * Null means identity for getTransform(). setTransform() stores the caller's object itself,
     * and transform() may store or replace it.
     */
    public AffineTransform transform;

    /**
     * Initializes a device.
     *
     * @param out       stream
     * @param size      of page
     */
    public PD4Device(OutputStream out, java.awt.Dimension size,
                     java.awt.Insets bounds, java.awt.Insets insets,
                     int userSpaceWidth, int userSpaceHeight,
                     Properties metaInfo, int newScaling, boolean idle)
            throws IOException
    {
        // Same as the full constructor with isRtl false.
        this(out, size, bounds, insets, userSpaceWidth, userSpaceHeight,
             metaInfo, newScaling, idle, false);
    }

    public PD4Device(OutputStream out, java.awt.Dimension size,
        java.awt.Insets bounds, java.awt.Insets insets,
        int userSpaceWidth, int userSpaceHeight,
        Properties metaInfo, int newScaling, boolean idle,
        boolean isRtl)
    throws IOException
    {
        log( "new graphics device" );
        output = out;

        // A null stream falls back to System.err, so the writer and dispose() always have a stream
        // to work with.
        if ( out == null )
        {
            output = System.err;
        }

        // The insets go to the writer's constructor and are set again below through the content
        // and page inset setters, with bounds as the page insets.
        writer = new TemplateUtil( output, idle, size, bounds, insets, metaInfo, userSpaceHeight, newScaling, isRtl );
        writer.setUserSpaceWidth( userSpaceWidth );
        writer.setContentInsets( insets );
        writer.setPageInsets( bounds );

        // The writer starts with a square cap, which matches strokeEndCap, and a width of -1
        // rather than the local strokeWidth of 1.
        writer.setStrokeCap( BasicStroke.CAP_SQUARE );

        writer.setStrokeWidth( -1 );

        this.idle = idle;
        this.userSpaceWidth = userSpaceWidth;
        // The first clip spans the full user space width and one page height, starting at y 0.
        clip = new Rectangle( 0, 0, userSpaceWidth, writer.getPageHeight() );
    }


    /**
     * Device cloning constructor.
     *
     * @param device
     */
    protected PD4Device( PD4Device device )
    {
        // Font and color are copied by reference, and the origin is copied as a new Point. Stroke
        // fields, transform, clipWidth and the background-scaling flag start from their defaults
        // in the clone.
        font = device.getFont();
        color = device.getColor();
        originPosition = new Point( device.originPosition );

        output = device.output;
        component = device.component;
        // The writer and the output stream are shared. Drawing, stroke and translate calls on a
        // clone reach the same writer as the source device; only disposing the source device
        // closes the writer.
        writer = device.writer;
        idle = device.isIdle();
        shared = true;

        log( "graphics device cloned" );

        userSpaceWidth = device.userSpaceWidth;
        // The clip Rectangle object is shared until either device replaces it.
        // setActualDocumentHeight() changes its height in place, so that change shows in both
        // devices.
        clip = device.clip;

        // These calls go to the shared writer, so creating a clone also resets the source device's
        // writer stroke to a square cap and width -1, while the source's local stroke fields keep
        // their old values.
        writer.setStrokeCap( BasicStroke.CAP_SQUARE );

        writer.setStrokeWidth( -1 );
    }

    /**
     * Returns the idle flag given at construction.
     *
     * @return boolean
     */
    public boolean isIdle()
    {
        return idle;
    }

    public double getScaleFactor()
    {
        return writer.getScaleFactor();
    }

    public double getScaleFactor( int inputMeasureUnits )
    {
        return writer.getScaleFactor( inputMeasureUnits );
    }

    /**
     * User space (default) width is the width used by XHTML as page width.
     *
     * @param uswidth
     */
    public void setUserSpaceWidth( int uswidth )
    {
        // The writer gets the width first, then the local copy is updated and the clip is rebuilt
        // at y 0 with the writer's page height.
        writer.setUserSpaceWidth( uswidth );
        userSpaceWidth = uswidth;
        clip = new Rectangle( 0, 0, userSpaceWidth, writer.getPageHeight() );
    }

    public void setPageInsets( Insets pageInsets )
    {
        writer.setPageInsets( pageInsets );
    }

    /**
     * Gets the user space height in the page units.
     *
     * @return user space height in page units.
     */
    public int getUserSpaceHeight()
    {
        return writer.getUserSpaceHeight();
    }

    public int getCurrentUserSpaceHeight()
    {
        return writer.getCurrentUserSpaceHeight();
    }

    /**
     * Gets the user space width in the page units.

     * @return user space width unit
     */
    public int getUserSpaceWidth()
    {
        return writer.getUserSpaceWidth();
    }

    public int getUserSpaceWidth( int unit )
    {
        return writer.getUserSpaceWidth( unit );
    }

    /**
     * Computes the page width for the given height.
     *
     * @param height of page in page units
     * @return width of the page for the given height in page units.
     */
    public int computeWidthByHeight( int height )
    {
        return writer.computeWidthByHeight( height );
    }

    /**
     * Creates a new graphics object.
     *
     * @return Graphics
     */
    public Graphics create()
    {
        log( "create graphics clone" );
        return new PD4Device( this );
    }

    /**
     * The clip is applied in the clone's current coordinates and only then is the origin moved.
     * For example, create(10, 20, 100, 50) clips to (10, 20, 100, 50) and shifts the origin by
     * (10, 20). Because the writer is shared, the source device's writer translation moves too.
     */
    public Graphics create( int x, int y, int width, int height )
    {
        log( "create graphics clone (clipped) " + x + " " + y );
        Graphics result = create();

        result.clipRect( x, y, width, height );
        result.translate( x, y );

        return result;
    }

    public Color getColor()
    {
        return color;
    }

    /**
     * A null color is stored and forwarded unchanged. The false flag goes to the writer as given.
     */
    public void setColor( Color c )
    {
        log( "color changed to: " + ( c != null ? c.toString() : "null" ) );
        color = c;
        writer.setColor( c, false );
    }


    public final void interpolateImages( boolean interpolate )
    {
        writer.interpolateImages( interpolate );
    }

    public final void setAuthorName( String author )
    {
        writer.setAuthorName( author );
    }

    public final void setDocumentTitle( String title )
    {
        writer.setDocumentTitle( title );
    }

    public void setPaintMode()
    {
        log( "NOT IMPLEMENTED: set default paint mode" );
    }

    public void setXORMode( Color c1 )
    {
        log( "NOT IMPLEMENTED: attempt to set XOR mode" );
    }

    public Font getFont()
    {
        log( "font request" );

        return font;
    }

    /**
     * A null font is ignored, so both the local font and the writer's font stay as they were.
     */
    public void setFont( Font f1 )
    {
        if ( f1 != null )
        {
            font = f1;
            log( "set font to: " + f1.toString() );
            writer.setFont( f1 );
        }
    }

    /**
     * Only the writer learns of a FontFace, so getFont() keeps returning the last Font set through
     * setFont(Font).
     */
    public void setFont( FontFace ff )
    {
        if ( ff != null )
        {
            log( "set font face to: " + ff.getKey() );
            writer.setFont( ff );
        }
    }

    /**
     * Metrics come from the default toolkit for the given font and do not depend on the writer's
     * font.
     */
    public FontMetrics getFontMetrics( Font f )
    {
        return Toolkit.getDefaultToolkit().getFontMetrics( f );
    }

    /**
     * Returns the stored Rectangle itself, so changes a caller makes to it change this device's
     * clip.
     */
    public Rectangle getClipBounds()
    {
        log( "clip bounds request 2" );

        if ( clip == null )
        {
            log( "clip rectangle is null" );
            return null;
        }

        //if we need to return big rectangle - return it...
        if ( clip.height > userSpaceWidth )
        {
            clip = new Rectangle( 0, writer.getCurrentOffset(), userSpaceWidth,
                                  getUserSpaceHeight() );
        }

        log( "return " + clip.toString() );

        return clip;
    }

    public void setClip( int x, int y, int width, int height )
    {
        log( "set clip " + x + " " + y + " " + width + " " + height );

        // The clip is kept only if y, converted by the writer, lies above the user space height.
        // Otherwise a zero-size rectangle at (x, y) is stored, and the writer receives that
        // rectangle as well.
        if ( writer.convertY( y ) < writer.getUserSpaceHeight() )
        {
            clip = new Rectangle( x, y, width, height );
        }
        else
        {
            clip = new Rectangle( x, y, 0, 0 );
        }

        writer.setClip( clip );
    }

    /**
     * The shape is cast to Rectangle for the writer, so any other Shape type throws
     * ClassCastException. The local clip is set first.
     */
    public void setClipArea( Shape shape )
    {
        clip = shape.getBounds();
        writer.setClip( (Rectangle) shape );
    }

    /**
     * A null shape clears the local clip and is passed to the writer as null.
     */
    public void setClip( Shape clip )
    {
        if ( clip == null )
        {
            this.clip = null;
        }
        else
        {
            this.clip = clip.getBounds();
        }

        writer.setClip( clip );
    }

    /**
     * Ignores the stored clip. The result starts at the origin, is getUserSpaceWidth() wide, and
     * takes the larger of the user space height and the page height, for example 842 when those
     * are 800 and 842.
     */
    public Shape getClip()
    {
        log( "get clip shape" );

        return new java.awt.Rectangle( 0, 0, getUserSpaceWidth(),
                                       getUserSpaceHeight() > writer.getPageHeight() ? getUserSpaceHeight() : writer.getPageHeight() );
    }

    /**
     * Only the local clip changes; the writer's clip stays as it was. The caller's Rectangle is
     * stored, not copied.
     */
    public void setClipRect( Rectangle clip )
    {
        log( "set clip rectangle 2" );
        this.clip = clip;
    }

    public void unsetClipRect()
    {
        log( "unset clip rectangle" );
        // Starts at the writer's current offset with a fixed height of 327670, and the call below
        // forwards it to the writer through setClip(Shape).
        clip = new Rectangle( 0, writer.getCurrentOffset(), userSpaceWidth,
                              327670 );

        setClip( clip );
    }

    /**
     * Replaces the clip rather than intersecting it with the old one. The width is recorded so
     * that later background images can be scaled to it.
     */
    public void clipRect( int x, int y, int width, int height )
    {
        log( "set clip rectangle 1" );
        clipWidth = width;
        setClip( x, y, width, height );
    }

    public void drawPolyline( int xPoints[], int yPoints[], int nPoints )
    {
        log( "NOT IMPLEMENTED: draw polyline" );
    }

    public boolean probe( int x, int y )
    {
        return writer.probe( x, y );
    }

    /**
     * Only the first destination corner is used. The source rectangle and the second corner are
     * ignored, width and height go to the writer as -1, and the image's hash code serves as its
     * key.
     */
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                              int sx2, int sy2, ImageObserver observer )
    {
        log( "draw image" );
        // here we don't use the two common corners of visible area.
        // only the top one (below).
        writer.drawImage( img, dx1, dy1, -1, -1, null, observer, "" + img.hashCode() );
        return true;
    }

    /**
     * Same as the overload above, but bgcolor is passed on to the writer.
     */
    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1,
                              int sx2, int sy2, Color bgcolor, ImageObserver observer )
    {
        log( "draw image with bgcolor" );
        // here we don't use the two common corners of visible area.
        // only the top one (below).
        writer.drawImage( img, dx1, dy1, -1, -1, bgcolor, observer, "" + img.hashCode() );
        return true;
    }

    /**
     * Only the writer's context is saved. Local color, font, clip and stroke fields are not part
     * of it, so restoreContext() leaves them as they are.
     */
    public void saveContext()
    {
        writer.saveContext();
    }

    public void restoreContext()
    {
        writer.restoreContext();
    }

    /**
     * Keeps the local origin and the writer's translation in step; both are cumulative.
     */
    public void translate( int x, int y )
    {
        log( "translate params to origin " + x + " " + y );
        originPosition.translate( x, y );
        writer.translate( x, y );
    }

    public void copyArea( int x, int y, int width, int height, int dx, int dy )
    {
        log( "NOT IMPLEMENTED: copy area" );
    }

    public void drawLine( int x1, int y1, int x2, int y2 )
    {
        log( "draw line " + x1 + " " + y1 + " " + x2 + " " + y2 );
        writer.drawLine( x1, y1, x2, y2, false );
    }

    public void fillRect( int x, int y, int width, int height )
    {
        log( "fill rect" );
        writer.fillRect( x, y, width, height );
    }

    public void drawRect( int x, int y, int width, int height )
    {
        log( "draw rect at " + x + " " + y );
        writer.drawRect( x, y, width, height );
    }

    public void clearRect( int x, int y, int width, int height )
    {
        log( "NOT IMPLEMENTED: clear rect" );
    }

    public void drawRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        log( "draw round rect at " + x + " " + y );
        writer.drawRoundRect( x, y, width, height, arcWidth, arcHeight, false );
    }

    /**
     * Uses the same writer call as drawRoundRect() with the last flag true; drawOval() and
     * fillOval() pair the same way.
     */
    public void fillRoundRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        log( "fill round rect at " + x + " " + y );
        writer.drawRoundRect( x, y, width, height, arcWidth, arcHeight, true );
    }

    public void draw3DRect( int x, int y, int width, int height, boolean raised )
    {
        log( "NOT IMPLEMENTED: draw 3D rect" );
    }

    public void fill3DRect( int x, int y, int width, int height, boolean raised )
    {
        log( "NOT IMPLEMENTED: fill 3D rect" );
    }

    public void drawOval( int x, int y, int width, int height )
    {
        log( "draw oval" );
        writer.drawOval( x, y, width, height, false );
    }

    public void fillOval( int x, int y, int width, int height )
    {
        log( "fill oval" );
        writer.drawOval( x, y, width, height, true );
    }

    public void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        log( "NOT IMPLEMENTED: draw arc" );
    }

    public void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle )
    {
        log( "NOT IMPLEMENTED: fill arc" );
    }

    public void drawPolygon( int xPoints[], int yPoints[], int nPoints )
    {
        log( "NOT IMPLEMENTED: draw poly" );
    }

    public void drawPolygon( Polygon p )
    {
        log( "NOT IMPLEMENTED: draw poly" );
    }

    /**
     * The point arrays and count are forwarded as given.
     */
    public void fillPolygon( int xPoints[], int yPoints[], int nPoints )
    {
        writer.fillPolygon( xPoints, yPoints, nPoints );
    }

    public void fillPolygon( Polygon p )
    {
        log( "NOT IMPLEMENTED: fill poly" );
    }

    /**
     * An IOException from the writer is caught and dropped, so the caller is never told the text
     * failed.
     */
    public void drawString( String str, float x, float y )
    {
        log( "draw string [" + str + "] (float coords)" + y );

        try
        {
            writer.drawString( x, y, str, false );
        }
        catch ( IOException ioe )
        {
        }
    }

    public void drawString( AttributedCharacterIterator ci, int x, int y )
    {
        log( "NOT IMPLEMENTED: draw string" );
    }

    /**
     * Copies length chars starting at offset. The String constructor throws
     * IndexOutOfBoundsException if that range runs past the array.
     */
    public void drawChars( char[] ch, int offset, int length, int x, int y )
    {
        String s = new String( ch, offset, length );
        writer.drawString( x, y, new String( ch, offset, length ), false );
        log( "draw chars [" + s + "] " + y );
    }

    public void addBookmark( int level, String title, String color )
    {
        writer.addBookmark( level, title, color );
    }

    /**
     * The argument order differs from the overload above, and each order reaches its own writer
     * overload.
     */
    public void addBookmark( String title, int level, String color )
    {
        writer.addBookmark( title, level, color );
    }

    public void addDestination( int level, String title )
    {
        writer.addDestination( level, title );
    }

    /**
     * This overload takes a style and a page number instead of a title.
     */
    public void addBookmark( int level, int style, String color, int pageNumber )
    {
        writer.addBookmark( level, style, color, pageNumber );
    }

    public void addHyperlink( Rectangle rect, String destination,
                              URL base, String target )
    {
        writer.addHyperlink( rect, destination, base, target );
    }

    public void addAnnotation( Rectangle rect, String text )
    {
        writer.addAnnotation( rect, text );
    }

    /**
     * Unsupported API.
     *
     * @param b      string of bytes
     * @param offset offset
     * @param length length
     * @param x1
     * @param y1
     */
    public void drawBytes( byte[] b, int offset, int length, int x1, int y1 )
    {
        log( "NOT IMPLEMENTED: draw bytes" );
    }

    /**
     * Each device reads the system property once, on its first call here, and caches the result.
     * Any non-empty value turns scaling on, a missing or empty one turns it off, and any Throwable
     * during the read counts as unset.
     */
    public boolean drawImage( Image img, int dx1, int dy1, ImageObserver observer )
    {
        log( "draw image #1" );

        if ( scaleBackgroundImages < 0 )
        {
            String s = null;
            try
            {
                s = System.getProperty("pd4ml.scale.background.images");
            } catch (Throwable ignored) { }
            if ( s != null && s.length() != 0 )
                scaleBackgroundImages = 1;
            else
                scaleBackgroundImages = 0;
        }

        // With scaling on and a recorded clip width, the image is drawn that wide with height -1.
        // For example, after clipRect(0, 0, 300, 100) the width is 300. Otherwise both sizes are
        // -1.
        if ( clipWidth > 0 && scaleBackgroundImages > 0 )
        {
            // for background images...
            writer.drawImage( img, dx1, dy1, clipWidth, -1, null, observer, "" + img.hashCode() );
        }
        else
        {
            writer.drawImage( img, dx1, dy1, -1, -1, null, observer, "" + img.hashCode() );
        }
        return true;
    }

    public void registerImage( Image image, int x, int y,
                               boolean scale, boolean proportionally, String wishedImageSize )
    {
        log( "register image" );
        writer.registerImage( image, x, y, scale, proportionally, wishedImageSize );
    }

    /**
     * The color space argument moves from third place to after raster_y when forwarded. The method
     * always returns true.
     */
    public boolean embedImage( byte[] image, byte[] mask, String cs, int bpc,
                               int elem_x, int itemWidth, int itemHeight, int raster_x, int raster_y,
                               String fileName, boolean proportional )
    {
        log( "embed PNG/JPG image " + itemWidth + " " + itemHeight );

        writer.embedImage( image, mask, bpc, elem_x, itemWidth, itemHeight, raster_x, raster_y, cs, fileName, proportional );
        return true;
    }

    /**
     * The color space again moves after raster_y, and the repeat flags and p_x are forwarded in
     * order.
     */
    public boolean embedBackgroundPattern( byte[] image, byte[] mask, String cs, int bpc,
                               int x_rep, int y_rep, int p_x,
                               int itemWidth, int itemHeight, int raster_x, int raster_y,
                               String fileName, boolean proportional )
    {
        log( "embed background PNG/JPG image " + itemWidth + " " + itemHeight );

        writer.embedBackgroundPattern( image, mask, bpc,
                                       x_rep, y_rep,
                                       p_x,
                                       itemWidth, itemHeight,
                                       raster_x, raster_y,
                                       cs, fileName, proportional );
        return true;
    }

    public boolean drawBackgroundPattern( Image img, int x_repeat, int y_repeat,
                                          int p_x, int page_y,
                                          int raster_x, int raster_y,
                                          int clip_x, int clip_width, String fileName )
    {
        log( "draw background image " + raster_x + " " + raster_y );

        writer.drawBackgroundPattern( img, x_repeat, y_repeat, p_x, page_y,
                                      raster_x, raster_y, clip_x, clip_width, fileName );
        return true;
    }

    public boolean embedPageBackgroundImage( byte[] image, byte[] mask, String cs, int bpc,
                                             int elem_x, int itemWidth, int itemHeight, int raster_x, int raster_y,
                                             String fileName, boolean proportional )
    {
        log( "embed background PNG/JPG image " + itemWidth + " " + itemHeight );

        writer.embedPageBackgroundImage( image, mask, bpc, elem_x, itemWidth, itemHeight, raster_x, raster_y, cs, fileName, proportional );
        return true;
    }

    /**
     * bgcolor is always null here, and fileName is used as the key instead of a hash code.
     */
    public boolean drawPageBackgroundImage( Image img, int dx1, int dy1,
                                            int raster_x, int raster_y, String fileName, ImageObserver observer )
    {
        log( "draw page background image " + raster_x + " " + raster_y );
        writer.drawPageBackgroundImage( img, dx1, dy1, raster_x, raster_y, null, observer, fileName );
        return true;
    }

    /**
     * Uses the image's hash code as its key and keeps the observer. The String-key overload below
     * passes a null observer instead.
     */
    public boolean drawImage( Image img, int dx1, int dy1,
                              int dx2, int dy2, ImageObserver observer )
    {
        log( "draw image #2 " + dx2 + " " + dy2 );
        drawImage( img, dx1, dy1, dx2, dy2, "" + img.hashCode(), observer );
        return true;
    }

    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, String fileName )
    {
        log( "draw image #2a " + dx2 + " " + dy2 );
        drawImage( img, dx1, dy1, dx2, dy2, fileName, null );
        return true;
    }

    /**
     * An ImageResource goes straight to the writer, with no key or observer.
     */
    public boolean drawImage( ImageResource imageRes, int dx1, int dy1, int dx2, int dy2 )
    {
        log( "draw image #2b " + dx2 + " " + dy2 );

        writer.drawImage( imageRes, dx1, dy1, dx2, dy2 );
        return true;
    }

    public boolean drawImage( Image img, int dx1, int dy1, int dx2, int dy2, String fileName, ImageObserver observer )
    {
        log( "draw image #2.1 " + dx2 + " " + dy2 );
        writer.drawImage( img, dx1, dy1, dx2, dy2, null, observer, fileName );
        return true;
    }

    public boolean drawImage( Image img, int dx1, int dy1,
                              Color bgcolor, ImageObserver observer )
    {
        log( "draw image #3" );
        writer.drawImage( img, dx1, dy1, -1, -1, bgcolor, observer, "" + img.hashCode() );
        return true;
    }


    public boolean drawImage( Image img, int dx1, int dy1,
                              int dx2, int dy2,
                              Color bgcolor, ImageObserver observer )
    {
        log( "draw image #4" );
        writer.drawImage( img, dx1, dy1, dx2, dy2, bgcolor, observer, "" + img.hashCode() );
        return true;
    }

    /**
     * The writer advances first, so getCurrentOffset() already reflects the new page when the clip
     * is rebuilt there, one page high. Any exception from the writer propagates.
     */
    public void startNewPage() throws Exception
    {
        writer.startNewPage();
        clip = new Rectangle( 0, writer.getCurrentOffset(), getUserSpaceWidth(), writer.getPageHeight() );

        log( "+++ start new page " + clip );
    }

    public int getNeededScrollDistance()
    {
        return writer.getNeededScrollDistance();
    }

    /**
     * Closes the writer and the output stream.
     */
    public void dispose()
    {
        log( "dispose" );
        log( "+++++++++++++++++++++++++++++++++++++++++++++++" );

        // A clone leaves the shared writer and stream open for the source device.
        if ( shared )
        {
            return;
        }
        if ( writer != null )
        {
            // The writer is closed before the stream it writes to.
            writer.close();
            writer = null;
        }
        if ( output != null )
        {
            try
            {
                output.close();
                output = null;
            }
            catch ( IOException ex )
            {
            }
        }
    }

    /**
     * Frees the resources occupied by this device.
     * @throws IOException
     */
    public void dispose2() throws IOException
    {
        // Unlike dispose(), this calls release() on the writer, does not check the shared flag,
        // and lets an IOException from closing the stream reach the caller.
        log( "dispose2" );
        log( "+++++++++++++++++++++++++++++++++++++++++++++++" );

        if ( writer != null )
        {
            writer.release();
            writer = null;
        }
        if ( output != null )
        {
            output.close();
            output = null;
        }
    }

    /**
     * For DEBUG only !
     */
    protected static void log( String message )
    {
    }

    public void finalize()
    {
    }

    public String toString()
    {
        // Uses getFont() and getColor(), so the result shows the local copies, not the writer's
        // state.
        return getClass().getName() + "[font=" + getFont() + ",color=" + getColor() + "]";
    }

    /**
     * Sets the height on the existing clip object, which a clone may share, and then tells the
     * writer.
     */
    public void setActualDocumentHeight( int height )
    {
        if ( clip != null )
        {
            clip.height = height;
        }
        writer.setActualDocumentHeight( height );
    }

    public void updateInsets( Insets insets )
    {
        writer.setPageInsets( insets );
    }

    public boolean isNewPageNeeded()
    { return writer.isNewPageNeeded(); }

    public void drawGlyphVector( GlyphVector gv, float x, float y )
    {
        log ( "draw glyph vector" );
        writer.drawGlyphVector( gv, (int) x, (int) y );
    }

    public void embedFontsFrom( String userDir )
    { writer.embedFontsFrom( userDir ); }

    public String ttfLocation()
    { return writer.ttfLocation(); }

    public boolean shouldEmbedTTFs()
    { return writer.shouldEmbedTTFs(); }

    public void enableImgSplit( boolean status )
    { writer.enableImgSplit( status ); }

    public Point getOriginPosition()
    {
        return originPosition;
    }

    /**
     * The local width changes only when newUserSpaceWidth is positive, but the writer receives the
     * value either way. The clip is not rebuilt here.
     */
    public void pageBreak( int useOldTransform, int newUserSpaceWidth, String bgImageName, String navBarContent, boolean keepHeight, String imgBgRgb, String exportProperty )
    {
        if ( newUserSpaceWidth > 0 )
            userSpaceWidth = newUserSpaceWidth;
        writer.pageBreak( useOldTransform, newUserSpaceWidth, bgImageName, navBarContent, keepHeight, imgBgRgb, exportProperty );
    }

    public void pageBreak( int useOldTransform )
    {
        // The short form passes -1 for the width, so userSpaceWidth is left alone, and null or
        // false for everything else.
        writer.pageBreak( useOldTransform, -1, null, null, false, null, null );
    }


    /* checks if running on Java 1.3 or older */
    public static final boolean isVersionOlder14()
    { return isVersionOlder( 4 ); }


    /**
     * True when running below Java 1.5, by the same rule as isVersionOlder14().
     */
    public static final boolean isVersionOlder15()
    { return isVersionOlder( 5 ); }


    /**
     * Returns true for a null or empty java.version, or when the second dot-separated number is
     * below versionMinor. For example, "1.8.0_292" gives 8 ≥ 5, so false for 5, and "11.0.2" gives
     * false at once because 11 ≥ 10. The first parse is outside the try, so a non-numeric first
     * token throws NumberFormatException to the caller.
     */
    public static final boolean isVersionOlder( int versionMinor )
     {
        String version = System.getProperty("java.version");
        if (version == null) return true;
        StringTokenizer st = new StringTokenizer(version, ".");
        if ( !st.hasMoreTokens() ) return true;
        // a major version of 10 or more has no leading "1."
        if ( Integer.parseInt( st.nextToken() ) >= 10) return false;
        try
        {
          if ( !st.hasMoreTokens() ) return true;
          int second = Integer.parseInt(st.nextToken());
          if ( second >= versionMinor ) return false;
          return true;
        } catch (NumberFormatException nfe) {
          return true;
        }
    }

    public void printHeaderAndFooter( PD4PageMark header, PD4PageMark footer, Integer nestedHeaderLevel ) {
        writer.printHeaderAndFooter( header, footer, nestedHeaderLevel );
    }

    /**
     * The header and the footer each draw a watermark only when their URL for this level is
     * non-null and non-empty. Both calls pass the same headerPresent flag.
     */
    public void printWatermarks( PD4PageMark header, PD4PageMark footer, URL base, int level, boolean headerPresent  ) {
        if ( header != null && header.getWatermarkUrl( level ) != null && header.getWatermarkUrl( level ).toString().length() > 0 ) {
            writer.drawWatermark( base, header.getWatermarkUrl( level ), header.getWatermarkBounds(), header.getWatermarkOpacity(), headerPresent );
        }

        if ( footer != null && footer.getWatermarkUrl( level ) != null && footer.getWatermarkUrl( level ).toString().length() > 0 ) {
            writer.drawWatermark( base, footer.getWatermarkUrl( level ), footer.getWatermarkBounds(), footer.getWatermarkOpacity(), headerPresent  );
        }

    }

    public void startExtraPageObject( int objectId, boolean isMaster )
    throws IOException
    {
        writer.startExtraPageObject( objectId, isMaster );
    }

    public void resetOrigin()
    {
        writer.resetOrigin();
    }

    public void shiftOriginToBottom( double scale, int topHeight )
    {
        writer.shiftOriginToBottom( scale, topHeight );
    }

    public void shiftOrigin( int dy )
    {
        writer.shiftOrigin( dy );
    }

    public int getCurrentOffset()
    {
        return writer.getCurrentOffset();
    }

    public void disablePageOutput()
    {
        writer.disablePageOutput();
    }


    public void setPassword( String password, int userKeyLen, boolean forceRC4 )
    {
        writer.setPassword( password, userKeyLen, forceRC4 );
    }

    /**
     * Unsupported API.
     *
     * @param theta double
     */
    public void rotate( double theta )
    {
        log( "NOT IMPLEMENTED: rotate" );

    }

    /**
     * Unsupported API.
     *
     * @param sx double
     * @param sy double
     */
    public void scale( double sx, double sy )
    {
        log( "NOT IMPLEMENTED: scale" );
    }

    /**
     * Unsupported API.
     *
     * @param shx double
     * @param shy double
     */
    public void shear( double shx, double shy )
    {
        log( "NOT IMPLEMENTED: shear" );
    }

    public void translate( double tx, double ty )
    {
        log( "translate double params to origin " + tx + " " + ty );
    }

    public void rotate( double theta, double x, double y )
    {
        log( "NOT IMPLEMENTED: rotate" );
    }

    public Color getBackground()
    {
        log( "NOT IMPLEMENTED: getBackground" );
        return null;
    }

    public void setBackground( Color color )
    {
        log( "NOT IMPLEMENTED: setBackground" );
    }

    public Composite getComposite()
    {
        log( "NOT IMPLEMENTED: getComposite" );
        return null;
    }

    public void setComposite( Composite comp )
    {
        log( "NOT IMPLEMENTED: setComposite" );
    }

    public GraphicsConfiguration getDeviceConfiguration()
    {
        log( "NOT IMPLEMENTED: getDeviceConfiguration" );
        return null;
    }

    public Paint getPaint()
    {
        log( "NOT IMPLEMENTED: getPaint" );
        return null;
    }

    /**
     * The paint goes only to the writer; no local copy is kept.
     */
    public void setPaint( Paint paint )
    {
        writer.setPaint( paint );
    }

    public RenderingHints getRenderingHints()
    {
        log( "NOT IMPLEMENTED: getRenderingHints" );
        return null;
    }

    public void clip( Shape s )
    {
        log( "NOT IMPLEMENTED: clip" );
    }

    /**
     * Dispatches by type in the order Ellipse2D, Line2D, Rectangle2D, RoundRectangle2D.
     * RoundRectangle2D does not extend Rectangle2D, so the order cannot hide it. Coordinates are
     * narrowed to float, and any other shape goes to drawShape() as an outline.
     */
    public void draw( Shape s )
    {
        if ( s instanceof Ellipse2D)
        {
            writer.drawEllipse(
                (float) ( ( Ellipse2D )s ).getX()
                ,( float ) ( ( Ellipse2D )s ).getY()
                ,( float ) ( ( Ellipse2D ) s ).getWidth()
                ,( float ) ( ( Ellipse2D ) s ).getHeight()
                ,false
            );
        } else if ( s instanceof Line2D ) {
            // This path passes true as the last flag, where drawLine(int, int, int, int) passes
            // false.
            writer.drawLine(
                (float) ( ( Line2D )s ).getX1()
                ,( float ) ( ( Line2D )s ).getY1()
                ,( float ) ( ( Line2D )s ).getX2()
                ,( float ) ( ( Line2D )s ).getY2()
                ,true
            );
        } else if ( s instanceof Rectangle2D)
        {
            writer.drawRect(
                (float) ( ( Rectangle2D )s ).getX()
                ,( float ) ( ( Rectangle2D )s ).getY()
                ,( float ) ( ( Rectangle2D ) s ).getWidth()
                ,( float ) ( ( Rectangle2D ) s ).getHeight()
            );
        } else if ( s instanceof RoundRectangle2D)
        {
            writer.drawRoundRect(
                (float) ( ( RoundRectangle2D )s ).getX()
                ,( float ) ( ( RoundRectangle2D )s ).getY()
                ,( float ) ( ( RoundRectangle2D ) s ).getWidth()
                ,( float ) ( ( RoundRectangle2D ) s ).getHeight()
                ,( float ) ( ( RoundRectangle2D ) s ).getArcWidth()
                ,( float ) ( ( RoundRectangle2D ) s ).getArcHeight()
                ,false
           );
        } else {
            writer.drawShape( s, false, false );
        }
    }

    /**
     * Line2D has no special case here, so a line falls through to drawShape() with the fill flag
     * true.
     */
    public void fill( Shape s )
    {
        if ( s instanceof Ellipse2D)
        {
            writer.drawEllipse(
                (float) ( ( Ellipse2D )s ).getX()
                ,( float ) ( ( Ellipse2D )s ).getY()
                ,( float ) ( ( Ellipse2D ) s ).getWidth()
                ,( float ) ( ( Ellipse2D ) s ).getHeight()
                ,true
            );
        } else if ( s instanceof Rectangle2D)
        {
            writer.fillRect(
                (float) ( ( Rectangle2D )s ).getX()
                ,( float ) ( ( Rectangle2D )s ).getY()
                ,( float ) ( ( Rectangle2D ) s ).getWidth()
                ,( float ) ( ( Rectangle2D ) s ).getHeight()
            );
        } else if ( s instanceof RoundRectangle2D)
        {
            writer.drawRoundRect(
                (float) ( ( RoundRectangle2D )s ).getX()
                ,( float ) ( ( RoundRectangle2D )s ).getY()
                ,( float ) ( ( RoundRectangle2D ) s ).getWidth()
                ,( float ) ( ( RoundRectangle2D ) s ).getHeight()
                ,( float ) ( ( RoundRectangle2D ) s ).getArcWidth()
                ,( float ) ( ( RoundRectangle2D ) s ).getArcHeight()
                ,true
           );
        } else {
            writer.drawShape( s, true, false );
        }
    }

    public Stroke getStroke()
    {
        // A new stroke is built on each call, without the stored dash array or phase.
        return new BasicStroke( strokeWidth, strokeEndCap, strokeLineJoin );
    }

    public void setStroke( Stroke s )
    {
        // A null stroke, or any Stroke that is not a BasicStroke, is ignored. The local fields are
        // all updated before the writer receives cap, width and join.
        if ( s != null && s instanceof BasicStroke )
        {
            strokeEndCap = ( ( BasicStroke )s ).getEndCap();
            strokeWidth = ( ( BasicStroke )s ).getLineWidth();
            strokeLineJoin = ( ( BasicStroke )s ).getLineJoin();
            dashArray = ( ( BasicStroke )s ).getDashArray();
            dashPhase = ( ( BasicStroke )s ).getDashPhase();
            writer.setStrokeCap( strokeEndCap );
            writer.setStrokeWidth( strokeWidth );
            writer.setStrokeLineJoin( strokeLineJoin );
            // An undashed stroke forwards the empty dash pattern, so it draws solid after a
            // dashed one.
            if ( dashArray != null && dashArray.length > 0 )
                writer.setDashPattern( dashArray, dashPhase );
            else
                writer.setDashPattern( null, 0 );
        }
    }

    /**
     * A null transform means identity. Antialiasing and fractional metrics are both off.
     */
    public FontRenderContext getFontRenderContext()
    {
        return new FontRenderContext( null, false, false );
    }

    public AffineTransform getTransform()
    {
        log( "getTransform()" );
        // Returns the stored object itself, so a caller that changes it changes this device's
        // transform. With none set, a fresh identity is returned.
        if ( transform != null )
        {
            return transform;
        }
        return new AffineTransform();
    }

    public void setTransform( AffineTransform tx )
    {
        log( "setTransform()" );
        // The matrix reaches the writer as six values in AffineTransform.getMatrix order: m00,
        // m10, m01, m11, m02, m12. A null transform clears the local copy and sends null.
        transform = tx;
        if ( tx == null )
            writer.setTransform((double[]) null);
        else
        {
            double[] m = new double[6];
            tx.getMatrix( m );
            writer.setTransform(m);
        }
    }

    public void transform( AffineTransform tx )
    {
        log( "transform()" );

        // A null transform is forwarded to the writer, and the local transform stays as it was.
        if ( tx == null )
            writer.transform((double[]) null);
        else
        {
            double[] m = new double[6];
            tx.getMatrix( m );
            writer.transform(m);
            if ( transform == null ) {
                // With no earlier transform, the caller's object is stored itself, not a copy.
                transform = tx;
            }
            else {
                // A copy of the previous transform is concatenated with tx and then stored.
                // The kept transform is therefore previous × tx, so tx is applied to a point
                // first. Example: previous translate(10,0) and tx scale(2) take point (1,0) to
                // (2,0) and then to (12,0). Only the incoming matrix goes to the writer at 1206.
                transform = new AffineTransform( transform );
                transform.concatenate( tx );
            }
        }
    }

    /**
     * Returns the writer's answer, and the coordinates go to the writer as given. endNested()
     * turns nesting off with -1, -1.
     */
    public boolean beginNested( int x, int y )
    {
        return writer.toggleNested( true, x, y );
    }

    public void endNested()
    {
        writer.toggleNested( false, -1, -1 );
    }

    public void drawString( String s, int x, int y )
    {
        log( "draw string [" + s + "] " + y + "(int)" );
        // Unlike the float overload, nothing here catches an exception.
        writer.drawString( x, y, s, false );
    }

    public void drawString( AttributedCharacterIterator iterator, float x, float y )
    {
        log( "NOT IMPLEMENTED: drawString" );
    }

    public void addRenderingHints( Map hints )
    {
        log( "NOT IMPLEMENTED: addRenderingHints" );
    }

    public void setRenderingHints( Map hints )
    {
        log( "NOT IMPLEMENTED: setRenderingHints" );
    }

    public boolean hit( Rectangle rect, Shape s, boolean onStroke )
    {
        log( "NOT IMPLEMENTED: hit" );
        return false;
    }

    public void drawRenderedImage( RenderedImage img, AffineTransform xform )
    {
        log( "NOT IMPLEMENTED: drawRenderedImage" );
    }

    public void drawRenderableImage( RenderableImage img, AffineTransform xform )
    {
        log( "NOT IMPLEMENTED: drawRenderableImage" );
    }

    public void drawImage( BufferedImage img, BufferedImageOp op, int x, int y )
    {
        log( "NOT IMPLEMENTED: drawImage" );
    }

    public Object getRenderingHint( RenderingHints.Key key )
    {
        log( "NOT IMPLEMENTED: getRenderingHint" );
        return null;
    }

    public void setRenderingHint( RenderingHints.Key key, Object value )
    {
        log( "NOT IMPLEMENTED: setRenderingHint" );
    }

    public boolean drawImage( Image img, AffineTransform xform, ImageObserver obs )
    {
        log( "NOT IMPLEMENTED: drawImage" );
        return false;
    }

    public void setCallParameters( StringBuffer parameters )
    {
        writer.setCallParameters( parameters );
    }

    public void setUserMetaData( HashMap userData )
    {
        writer.setUserMetaData( userData );
    }

    /**
     * Reads the writer's dataCache field directly, while setDataCache() goes through a writer
     * method.
     */
    public ResourceCache getDataCache()
    {
        return writer.dataCache;
    }

    public void setDataCache( ResourceCache dataCache )
    {
        writer.setDataCache( dataCache );
    }

    public boolean isRtl()
    {
        return writer.isRtl();
    }

    public void setRtl( boolean rtl )
    {
        writer.setRtl( rtl );
    }


    public boolean fitsTheCurrentPage( int margin, int height )
    {
        return writer.fitsTheCurrentPage( margin, height );
    }

    public boolean fitsTheCurrentPage2( int margin, int height )
    {
        return writer.fitsTheCurrentPage2( margin, height );
    }

    public int getCurrentPageNumber()
    {
        return writer.getCurrentPageNumber();
    }

    /**
     * Byte content is sent with a null URL; the overload below sends a URL with null content.
     */
    public void embedAttachment( Rectangle rc, byte[] content, int src, String linkText, String type, String fileName )
    {
        writer.embedAttachment( rc, content, src, null, linkText, type, fileName );
    }

    public void embedAttachment( Rectangle rc, URL url, int src, String linkText, String type, String fileName )
    {
        writer.embedAttachment( rc, null, src, url, linkText, type, fileName );
    }

    public void addFormElement( int type, Rectangle corner, String name, String value, boolean readonly, List options, boolean isMulti, boolean isChecked, int maxLength )
    {
        writer.addFormElement( type, corner, name, value, readonly, options, isMulti, isChecked, maxLength );
    }

    public void setDescription( String description )
    {
        writer.setDescription( description );
    }

    public void setKeywords( String keywords )
    {
        writer.setKeywords( keywords );
    }

    public void paintBackground( Color color )
    {
        writer.paintBackground( color );
    }

    public int getPageBreaksNr() {
        return writer.getPageBreaksNr();
   }

    public boolean isImgSplitEnabled() {
        return writer.isImgSplitEnabled();
    }

    public void allocateHeaderSpace( int initialHeight, boolean repeated ) {
        writer.allocateHeaderSpace( initialHeight, repeated );
    }

    public void allocateFooterSpace( int initialHeight, boolean repeated ) {
        writer.allocateFooterSpace( initialHeight, repeated );
    }

    public boolean allocateFoonoteSpace( int initialHeight, int footnote, boolean repeated, boolean rightColumn ) {
        return writer.allocateFoonoteSpace( initialHeight, footnote, repeated, rightColumn );
    }

    public void contentGenerationDone() {
        writer.contentGenerationDone();
    }

    public void selectPage( int pageNr ) {
        writer.selectPage( pageNr );
    }

    public void processNewDocument() {
        writer.processNewDocument();
    }

    /**
     * Returns the writer's answer for the given scale, shift and position values.
     */
    public boolean updateCTM( double scaleX, double scaleY,
                              double shiftX, double shiftY,
                              double x, double y, double h ) {
        return writer.updateCTM( scaleX, scaleY, shiftX, shiftY, x, y, h );
    }

    public int getFootnoteHeight( int footnotes ) {
        return writer.getFootnoteHeight( footnotes );
    }

    public void dropLastPage() {
        writer.dropLastPage();
    }

    public void setEmbedTTFs( boolean embed ) {
        writer.setEmbedTTFs( embed );
    }

    public void setOpenAction( String js ) {
        writer.setOpenAction( js );
    }

    public void addJavaScriptAction( String js, String handler ) {
        writer.addJavaScriptAction( js, handler );
    }



    public String getPageBreakRepeatCondition() {
        return writer.getPageBreakRepeatCondition();
    }

    public String getOverridenPageNumber() {
        return writer.getOverridenPageNumber();
    }

    public void absoluteAddressSpace( boolean absolute ) {
        writer.absoluteAddressSpace( absolute );
    }

    public void modifyPrintableArea( int newPrintableAreaHeight ) {
        writer.modifyPrintableArea( newPrintableAreaHeight );
    }

    public void suppressBlankTrailingPages() {
        writer.suppressBlankTrailingPages();
    }

    public int getCurrentPageWidth() {
        return writer.getCurrentPageWidth();
    }

    /**
     * The reference parser, page range and virtual flag are forwarded unchanged.
     */
    public void addPages( PageParser referenceParser, int firstPageIndex, int pageCount, boolean virtual ) {
        writer.addPages( referenceParser, firstPageIndex, pageCount, virtual );
    }

    /**
     * Returns the writer's int result as is.
     */
    public int addPlaceholder() {
        return writer.addPlaceholder();
    }

    public void startPlaceholderWrite( int offset ) {
        writer.startPlaceholderWrite( offset );
    }

    public void endPlaceholderWrite( int offset ) {
        writer.endPlaceholderWrite( offset );
    }

}
