/*
 * Writes a PDF file while a layout engine paints into it, page by page and column by column, and
 * at close writes the resources, cross-reference table and trailer. Layout code works in layout
 * units along one long scroll. adjustY turns a layout y into a page-relative y by adding
 * moveOffset and subtracting currentOffset. Drawing calls test that y against reservedSpace and
 * remainingHeight: they emit PDF operators into contentBuffer when the item is inside, or lower
 * keepBreak, tableBreak and lineBreak when it crosses the bottom. startNewBlock advances
 * currentOffset by nextBreak and opens the next column or page, and flushContentStream joins
 * pageBuffer, contentBuffer and trailingBuffer into the page's content stream. close must come
 * last: it flushes the open page, then writeFooter writes the catalog with images, attachments,
 * the page tree with per-page resources, outlines, names and form fields, then the info
 * dictionary, xref and trailer.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.color.ICC_Profile;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.wellarel.font.FontFace;
import org.wellarel.font.FontRegistry;
import org.wellarel.font.StandardFont;
import org.wellarel.font.TrueType;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PdfPageSource;

/**
 * Holds the paging state shared by the layout calls: the three break heights, remainingHeight and
 * reservedSpace (page-relative, in layout units), the offsets that map layout y to the page, and
 * the three content buffers of the open page. scaleFactor converts layout units to points. Drawing
 * output in the main stream runs after writeModifyCTM or writeShiftCTM have flipped y so that it
 * grows downward.
 */
public class PdfDocument extends PdfDocumentWriter {

    /**
     * Set from the pd4ml.cache.images.in.tmp.dir system property or document property. When true,
     * flushContentStream calls writeImages after each page, so image data is written and released
     * page by page instead of at catalog time.
     */
    private boolean cacheImagesInTmpDir = false;
    /**
     * Passed to the image writers as their JPEG mode; set through setJpegImages.
     */
    private boolean jpegImages = false;
    /**
     * Font used by the next drawTextLine. setFont replaces it, and setPageMarks saves and restores
     * it around the mark text.
     */
    private PdfFont currentFont;
    private int fontSize = 12;
    /**
     * Emulated styles for TrueType text: drawTextLine shears the text matrix for italic and
     * strokes the glyph outlines for bold. setFont(FontFace) takes them from the face;
     * setFont(Font) clears them in its TrueType branch.
     */
    private boolean italic = false;
    private boolean bold = false;

    protected int pageHeight = 842;     // page height in points
    protected int pageWidth = 595;      // page width in points
    /**
     * Viewport size in points. setPageSize sets it equal to the page size, and recalcScale derives
     * the content width and height from it minus contentMargins.
     */
    protected int viewportHeight = pageHeight;
    protected int viewportWidth = pageWidth;
    /**
     * Last height given to reserveSpace with touchUp. A later touchUp moves shapeCount by the
     * difference, and the first reservation on a page starts below it.
     */
    protected int lastYPosition = 0;
    /**
     * Header and footer heights in layout units, subtracted from pageBodyHeight to give
     * remainingHeight; startNewBlock sets both back to 0 for the next column or page.
     */
    protected int footerHeight = 0;
    protected int headerHeight = 0;

    /**
     * Insets are (top, left, bottom, right), so the defaults give a 50 point left margin.
     * contentMargins feed the scale in recalcScale; pageInsets go into each new Page and so into
     * the clip rectangle and the CTM.
     */
    protected Insets contentMargins = new Insets(25, 50, 25, 25);
    protected Insets pageInsets = new Insets(25, 50, 25, 25);

    /**
     * Page-relative layout y below which content belongs to the next page; drawing calls compare
     * the adjusted y with it. Several calls reset it together with the three break heights.
     */
    private int remainingHeight = 842;	// height remaining on current page
    private int pageBodyHeight = 842;    // height of area eligible for content
    /**
     * Layout width of one column; recalcScale divides the device column width by it to get
     * scaleFactor.
     */
    private int columnWidth = 595;     // content width, source scale
    /**
     * When false, drawImage and drawEncodedImage refuse an image that would cross the bottom of
     * the page and move keepBreak and lineBreak up to its top instead.
     */
    private boolean keepTogether = true;

    public String fontDirectory = null;

    /**
     * Break candidates in page-relative layout units. Drawing calls that find an item crossing the
     * bottom lower them to the item's top; nextBreak takes the smaller of lineBreak and keepBreak,
     * and startNewBlock scrolls by it.
     */
    protected int keepBreak = 842;
    protected int tableBreak = 842;
    /**
     * Page-relative layout height at the top of the current page or column that holds content
     * drawn before the break. startNewBlock sets it to tableBreak minus keepBreak, and drawing
     * calls skip items whose adjusted y lies inside it.
     */
    protected int reservedSpace = 0;
    private int lineBreak = 842;
    /**
     * Total scroll height of the laid-out content. needsScroll compares the offset after the next
     * break with it, and clipRectangle treats a rectangle of this height at the origin as no clip.
     */
    private int scrollLimit = 0;
    /**
     * adjustY subtracts it from every layout y. startNewBlock adds nextBreak to it, setProbing
     * moves it to the start of the current page, and scrollBack lowers it.
     */
    private int currentOffset = 0;						// accumulated offset from page starts
    /**
     * flushContentStream appends one Q per counted level so the stream ends balanced; beginPage
     * starts it at 2 for the two q operators it puts into pageBuffer.
     */
    private int saveDepth = 0;                   // count for graphic state pushes per page
    /**
     * Number of q levels opened by setCTM and concatCTM. setCTM pops them before pushing its own,
     * and setCTM(null) pops them all.
     */
    private int ctmDepth = 0;
    /**
     * True from startPage or beginPage until flushContentStream has written the page's stream;
     * prepareContent starts a page when it is false.
     */
    private boolean pageStarted = false;

    /**
     * flushContentStream writes these in the order q, pageBuffer, main content, Q, one Q per open
     * level, trailingBuffer, so trailing content such as watermarks is painted last and outside
     * the content's saved states.
     */
    private StringBuffer contentBuffer = new StringBuffer();    // drawing routine output goes here
    private StringBuffer trailingBuffer = new StringBuffer();
    private StringBuffer pageBuffer = new StringBuffer();       // page begin waits in this stream for a time

    // moveOffset is directed down
    private int moveOffset = 0;

    /**
     * Last colour set for drawing. It is written again after a Q, because restoring the graphics
     * state drops the colour.
     */
    private Color currentColor = Color.black;
    /**
     * Current stroke width in points; line and rectangle coordinates are shifted by half of it.
     */
    private float lineWidth = 1.0f;

    /**
     * Encryption dictionary object, created once by writeFooter when an encryptor is set and
     * compression is on.
     */
    private IndirectObject encryptObject = null;
    /**
     * Text written at the start of page 1 by startPage unless the pd4ml.disable.diag system
     * property is true. It must be set before that page starts, since startPage reads it with
     * toString.
     */
    private StringBuffer diagnostics;
    /**
     * Layout y values at which placeItem set a break. A new position within two units of one of
     * them counts as already placed.
     */
    private ArrayList placedPositions = new ArrayList<>();
    /**
     * Set by placeItem with scrollBack. The next startNewBlock then opens a new page even when
     * more columns are free, and clears the flag.
     */
    private boolean columnForced = false;
    /**
     * When true, the drawing calls that check it stop before writing operators, so layout can be
     * measured without output.
     */
    private boolean measureOnly;
    private boolean columnsDisabled;
    /**
     * Column layout: columnCount columns of pageColumnWidth points with columnGap points between
     * them, and currentColumn is the 0-based column being filled. pageColumnWidth is set by
     * recalcScale only when there are two or more columns.
     */
    private int columnCount;
    private int columnGap;
    private int currentColumn;
    private int pageColumnWidth;
    private boolean embedFonts = true;
    private String printOption;
    /**
     * Destination and outline title passed with the latest accepted placeItem; startNewBlock
     * clears both.
     */
    private String destinationName;
    private String outlineTitle;
    /**
     * Source of imported pages, names and outline entries; several of the parsed-object writers
     * return at once while it is null.
     */
    private PdfPageSource pageSource;
    /**
     * When true, imported pages, outline entries and names go after the document's own; when
     * false, before them.
     */
    private boolean namesFirst;
    private Vector parsedOutlines;
    /**
     * When true, adjustY returns y unchanged because a row's setCTM has already moved the origin,
     * and the shape calls skip their visibility tests. isRowVisible(false) clears it.
     */
    private boolean coordinatesAdjusted;
    /**
     * Set by isRowVisible(true) while a table row is drawn; the first setCTM inside the row
     * converts its translation once.
     */
    private boolean rowPending;
    /**
     * True while writeResources paints page marks, so prepareContent neither starts nor prepares a
     * page for that output.
     */
    private boolean inPageWrite;
    /**
     * Probe mode state. setProbing saves the offsets and break heights into the saved fields on
     * the outermost entry and restores them on the matching exit, with probeDepth counting nested
     * calls.
     */
    private boolean probing = false;
    private int probeDepth = 0;
    private int savedMoveOffset = -1;
    private int savedCurrentOffset = -1;
    private int savedKeepBreak = -1;
    private int savedLineBreak = -1;
    private int savedTableBreak = -1;
    private int savedRemaining = -1;
    /**
     * Page-relative bottom of the active clip rectangle plus one; -1000000 means no clip. drawText
     * skips text at or below it.
     */
    private int clipBottom = -1000000;
    /**
     * Alpha of the last colour set; together with alphaUsed it decides whether an opaque colour
     * must select the reset graphics state.
     */
    private int currentAlpha = 255;
    private boolean alphaUsed;
    /**
     * Counter for placeholder markers; the first id handed out is 1.
     */
    private int placeholderCount = 0;
    /**
     * Outer content buffers saved by pushBuffer and restored by popBuffer.
     */
    private Stack bufferStack = new Stack<>();
    private int unusedCounter = 0;

    public static final boolean isAvailable() {
        return true;
    }

    /**
     * Order matters: setPageSize runs recalcScale while columnCount and columnGap still hold 0, so
     * the scale from this call spans the full content width; a later setMargins or setColumnWidth
     * brings in the column split. The header is written right after the first Page is built, ahead
     * of any object.
     */
    public PdfDocument(OutputStream out,
            boolean measureOnly, Dimension pageSize, Insets viewportInsets, Insets pageInsets,
            Properties props, int columnCount, int columnGap, boolean subsetFonts) {
        super(out);
        setPageSize(pageSize);
        this.pageInsets = pageInsets;
        this.properties = props;
        // An exception while building the first Page is swallowed, and currentPage keeps its
        // previous value.
        try {
            currentPage = new Page(pageWidth, pageHeight, viewportHeight, pageInsets, viewportInsets, columnWidth, scaleFactor, false);
        } catch (Exception err) {
        }
        writeHeader();
        this.measureOnly = measureOnly;
        this.columnsDisabled = false;
        this.columnCount = columnCount;
        this.columnGap = columnGap;
        this.subsetFonts = subsetFonts;
        // Compression level 0 also keeps the encryption dictionary out, since writeFooter writes
        // it only when compressionLevel is above 0.
        if (props!=null && "false".equalsIgnoreCase(props.getProperty("pd4ml.compression"))) {
            compressionLevel = 0;
        }
		try {
	        // Reading a system property can throw under a security manager, so a failure is
	        // ignored and the document property below is checked as well.
	        if ("true".equalsIgnoreCase(System.getProperty("pd4ml.cache.images.in.tmp.dir"))) {
	            cacheImagesInTmpDir = true;
			}
		} catch(Throwable e) {
		}
        if (props!=null && "true".equalsIgnoreCase(props.getProperty("pd4ml.cache.images.in.tmp.dir"))) {
            cacheImagesInTmpDir = true;
		}
    }

    /**
     * Writes the version comment, then a second comment line of four bytes above 127, the form the
     * PDF format uses to mark a file as binary.
     */
    private final void writeHeader() {
        try {
            byte[] bytes = "%PDF-1.4\n%".getBytes("ISO8859_1"); //$NON-NLS-1$
            byte[] bytes2 = new byte[] {(byte)0xC7, (byte)0xE5, (byte)0xF4, (byte)0xE5, (byte)0xF0, (byte)'\n'};
            writeBytes(bytes, 0, bytes.length);
            writeBytes(bytes2, 0, bytes2.length);
        } catch (UnsupportedEncodingException err) {
        }
    }

    /**
     * Writes the image XObjects that are not yet released and releases them. An image with rawData
     * becomes one object, raw when it has colour-space data and JPEG otherwise. Any other image
     * first gets its alpha mask object, and the PixelGrabber result from that step is handed to
     * the image object written next. The loop runs over a copy of the map's values.
     */
    public void writeImages() {
        Collection ilist = images.values();
        for (ImageObject img : new ArrayList<ImageObject>(ilist)) {
            if (img.isReleased()) {
                continue;
            }
            if (img.rawData!=null) {
                IndirectObject objRef = newObject();
                img.objectId = objRef.number;
                write(objRef.number + " 0 obj\n");
                flush();
                if (img.colorSpaceData!=null) {
                    img.writeRawImageObject(objRef.number);
                } else {
                    img.writeJpegObject(objRef.number, jpegImages);
                }
                write("endobj\n");
            } else {
                // The pixels grabbed while the mask is written are reused for the image object, so
                // the mask has to come first.
                IndirectObject alphaRef = newObject();
                img.maskId = alphaRef.number;
                write(alphaRef.number + " 0 obj\n");
                PixelGrabber pgrab = img.writeImageData(alphaRef.number);
                write("endobj\n");
                IndirectObject objRef = newObject();
                img.objectId = objRef.number;
                write(objRef.number + " 0 obj\n");
                img.writeImageObject(objRef.number, pgrab, jpegImages);
                write("endobj\n");
            }
            img.release();
        }
    }

    /**
     * Drops trailing pages that are Page objects and not dirty, from the last one back, stopping
     * at the first dirty or imported page; index 0 is kept even when blank. Example: pages 1 to 5
     * with only 1 to 3 dirty removes 5, then 4, and lowers currentPageNumber by 2.
     */
    protected void removeBlankPages() {
        for (int i = pages.size()-1; i>0; i--) {
            Object obj = pages.get(i);
            // blank pages at the end only
            if (!(obj instanceof Page) || ((Page)obj).isDirty()) {
                break;
            }
            PD4ML.debug("removing blank page #" + (i+1));
            pages.remove(i);
            currentPageNumber--;
        }
    }

    /**
     * Writes the file tail in the order the xref needs: the encryption dictionary if any, the
     * catalog and everything it pulls in, the info dictionary, then the cross-reference table and
     * the trailer.
     */
    final protected void writeFooter() {

        // The user and owner keys go through writeEncrypted between the parentheses; flush is
        // called before each so the text written before them reaches the output first.
        if (encryptor!=null && compressionLevel>0 && encryptObject==null) {
            encryptObject = newObject();
            StringBuffer buf = new StringBuffer();
            buf.append(encryptObject.number)
                .append(" 0 obj\n") //$NON-NLS-1$
                .append("<<\n/Filter /Standard\n") //$NON-NLS-1$
                .append("/P ").append(encryptor.getPermissions()).append("\n");
            // Strong encryption is written as revision 3, version 2 with a 128-bit key; otherwise
            // revision 2, version 1.
            if (encryptor.isStrong()) {
                buf.append("/R 3\n") //$NON-NLS-1$
                    .append("/V 2\n") //$NON-NLS-1$
                    .append("/Length 128\n"); //$NON-NLS-1$
            } else {
                buf.append("/R 2\n") //$NON-NLS-1$
                    .append("/V 1\n"); //$NON-NLS-1$
            }
            // With custom info entries the document metadata is marked as not encrypted.
            if (infoEntries!=null) {
                buf.append("/EncryptMetadata false\n");
            }
            buf.append("/U ("); //$NON-NLS-1$
            write(buf.toString());
            flush();
            byte[] userHash = encryptor.getUserKey();
            writeEncrypted(userHash, 0, userHash.length);
            write(")\n/O ("); //$NON-NLS-1$
            flush();
            byte[] ownerHash = encryptor.getOwnerKey();
            writeEncrypted(ownerHash, 0, ownerHash.length);
            write(")\n>>\nendobj\n"); //$NON-NLS-1$
            flush();
        }

        int catalogId = writeCatalog();
        int infoId = writeInfoDict();
        // Byte offset of the xref keyword, which startxref must name.
        int xrefShift = bytesWritten;

        // The entry count is objectCount + 1 because object 0 is the head of the free list,
        // written as the first entry.
        write("xref\n0 " + (objectCount + 1) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        write("0000000000 65535 f \n"); //$NON-NLS-1$
        for (IndirectObject obj : (List<IndirectObject>) objects) {
            // An object without a recorded position (savedState 0) was never written, such as a
            // form field on a page left out by the page range: its entry is free.
            if (obj.savedState == 0) {
                write("0000000000 65535 f \n"); //$NON-NLS-1$
                continue;
            }
            // Offsets are left-padded to ten digits: savedState 1234 gives 0000001234 00000 n.
            String filePos = Integer.toString(obj.savedState);
            if (filePos.length() < 10) {
                write("0000000000".substring(filePos.length())); //$NON-NLS-1$
            }
            write(filePos + " 00000 n \n"); //$NON-NLS-1$
        }

        StringBuffer footer = new StringBuffer();
        footer.append("trailer\n"); //$NON-NLS-1$
        footer.append("<<\n"); //$NON-NLS-1$
        footer.append("/Info ").append(infoId).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
        footer.append("/Root ").append(catalogId).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
        footer.append("/Size ").append(objectCount + 1).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        footer.append("/ID ").append(buildTrailerId()).append("\n"); //$NON-NLS-1$
        // /Encrypt is added only when the dictionary object was created above.
        if (compressionLevel>0 && encryptor != null && encryptObject != null) {
            footer.append("/Encrypt ").append(encryptObject.number).append(" 0 R\n"); //$NON-NLS-1$
        }
        footer.append(">>\n"); //$NON-NLS-1$
        footer.append("startxref\n").append(xrefShift).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        footer.append("%%EOF\n"); //$NON-NLS-1$

        write(footer.toString());
    }

    /**
     * Finishes the document. The open page's content stream must be written before writeFooter
     * builds the page dictionaries that reference it, and the underlying stream is closed last.
     */
    final public void close() {
        finishContent("");
        flushContentStream();
        writeFooter();
        super.close();
    }

    public void setPageInsets(Insets insets) {
        pageInsets = insets;
    }

    /**
     * Derives scaleFactor and the page body height from the viewport, contentMargins and
     * columnWidth, and resets remainingHeight and all three breaks to that height. Example:
     * viewport 595 x 842, margins top 25, left 50, bottom 25, right 25 and columnWidth 595 give a
     * content box of 520 x 792, scaleFactor 0.874 and remainingHeight 906 less header and footer.
     * With 2 columns and gap 20 the width becomes (520 + 20) / 2 - 20 = 250.
     */
    private void recalcScale() {
        int jcw = Math.max(1, viewportWidth - contentMargins.left - contentMargins.right);
        int ch = Math.max(1, viewportHeight - contentMargins.top - contentMargins.bottom);
        if (columnCount>1) {
            jcw = Math.max(1, (jcw + columnGap)/columnCount - columnGap);
            pageColumnWidth = jcw;
        }
        scaleFactor = (float) jcw / columnWidth;
        if (scaleFactor!=0) {
            remainingHeight = (int) (ch / scaleFactor) - headerHeight - footerHeight;
            keepBreak = remainingHeight;
            tableBreak = remainingHeight;
            lineBreak = remainingHeight;
            pageBodyHeight = remainingHeight;
            // The current page takes the values too: linesPerPage is the height between pageInsets
            // in layout units, and lineHeight holds the scale factor, which getPageScale and
            // getLinesPerPage read back.
            if (currentPage!=null && !columnsDisabled) {
                int height = Math.max(1, pageHeight - pageInsets.top - pageInsets.bottom);
                currentPage.linesPerPage = (int) (height / scaleFactor);
                currentPage.columnWidth = columnWidth;
                currentPage.lineHeight = scaleFactor;
            }
        }
    }

    /**
     * Makes the viewport the same size as the page and recomputes the scale.
     */
    final public void setPageSize(Dimension pageSize) {
        pageWidth = pageSize.width;
        pageHeight = pageSize.height;
        viewportWidth = pageSize.width;
        viewportHeight = pageSize.height;
        recalcScale();
    }

    final public void setMargins(Insets margins) {
        contentMargins = margins;
        recalcScale();
    }

    /**
     * 0 is ignored, as recalcScale divides by the column width.
     */
    final public void setColumnWidth(int width) {
        if (width==0) return;
        columnWidth = width;
        recalcScale();
    }

    /**
     * Same width ratio as recalcScale, computed without changing any state.
     */
    public double getScaledWidth() {
        int jcw = Math.max(1, viewportWidth - contentMargins.left - contentMargins.right);
        if (columnCount>1) {
            jcw = Math.max(1, (jcw + columnGap)/columnCount - columnGap);
        }
        return (double) jcw / columnWidth;
    }

    /**
     * Returns the scale stored as lineHeight on the Page with the given pageIndex that has extra
     * content streams; other pages use the current content scale.
     */
    public double getPageScale(int pageNum) {
        double result = getScaledWidth();
        for (Object obj : pages) {
            if (!(obj instanceof Page)) continue;
            Page page = (Page) obj;
            if (page.pageIndex==pageNum && page.getExtraContentIds()!=null) {
                result = page.lineHeight;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the shapeCount that reserveSpace accumulated on the Page with the given pageIndex,
     * or 0 when no Page matches.
     */
    public int getPageRowOffset(int pageNum) {
        for (Object obj : pages) {
            if (!(obj instanceof Page)) continue;
            Page page = (Page) obj;
            if (page.pageIndex==pageNum) {
                return page.shapeCount;
            }
        }
        return 0;
    }

    public final void setJpegImages(boolean mode) {
        jpegImages = mode;
    }

    // page format is something like "595x842", insets like "25,50,25,25,mm"
    public final void setPageGeometry(int columnWidth, String pageFormat, String insetsText) {
        // Applies a page size, insets and column width coming from a placed item. The parsed
        // insets serve only to derive the new scale, pageBodyHeight and columnWidth here; they are
        // not stored.
        boolean pageChanged = false;
        // Both size tokens must parse as positive integers; otherwise the size stays as it was.
        // Example: 612x792 sets the page to 612 by 792 points.
        if (pageFormat!=null) {
            StringTokenizer sizeTokens = new StringTokenizer(pageFormat, "x"); //$NON-NLS-1$
            if (sizeTokens.hasMoreTokens()) {
                String width = sizeTokens.nextToken();
                if (sizeTokens.hasMoreTokens()) {
                    String height = sizeTokens.nextToken();
                    try {
                        int pageWidth = Integer.parseInt(width);
                        int pageHeight = Integer.parseInt(height);
                        if (pageWidth > 0 && pageHeight > 0) {
                            this.pageWidth = pageWidth;
                            this.pageHeight = pageHeight;
                            pageChanged = true;
                        }
                    } catch (Exception err) {}
                }
            }
        }
        // The defaults come from the current page, which must exist.
        int top = currentPage.insets.top;
        int left = currentPage.insets.left;
        int bottom = currentPage.insets.bottom;
        int right = currentPage.insets.right;
        if (insetsText!=null) {
            StringTokenizer tokens = new StringTokenizer(insetsText, ",");
            try {
                top = Integer.parseInt(tokens.nextToken());
                left = Integer.parseInt(tokens.nextToken());
                bottom = Integer.parseInt(tokens.nextToken());
                right = Integer.parseInt(tokens.nextToken());
                // The fifth token selects the unit: mm converts at 2.835 points per millimetre
                // with rounding, so 25 becomes 71. With only four tokens the fifth nextToken
                // throws, and the catch puts the page insets back.
                if ("mm".equalsIgnoreCase(tokens.nextToken())) {
                    top = (int)(top*2.835+0.5);
                    left = (int)(left*2.835+0.5);
                    bottom = (int)(bottom*2.835+0.5);
                    right = (int)(right*2.835+0.5);
                }
            } catch(Exception e) {
                top = currentPage.insets.top;
                left = currentPage.insets.left;
                bottom = currentPage.insets.bottom;
                right = currentPage.insets.right;
            }
        }
        // A positive column width rescales from the viewport width: viewport 595, insets left 50
        // and right 25, and width 800 give 520 / 800 = 0.65.
        if (columnWidth > 0) {
            this.columnWidth = columnWidth;
            scaleFactor = (float) Math.max(1, viewportWidth - left - right) / this.columnWidth;
            pageChanged = true;
        }
        if (pageChanged && scaleFactor!=0) {
            // Body height in layout units: a page of 842 with insets 25 and 25 at scale 0.65 gives
            // 792 / 0.65 = 1218.
            this.pageBodyHeight = (int) (Math.max(1, pageHeight - top - bottom) / scaleFactor);
            // columnWidth here is the argument, so this branch covers the case where only the size
            // or the insets changed; the wider of the viewport and page content widths is kept.
            if (columnWidth<1) {
                // if not set, then keep the wider one
                int viewportContent = viewportWidth - left - right;
                int pageContent = pageWidth - left - right;
                this.columnWidth = Math.max((int)(viewportContent/scaleFactor), (int)(pageContent/scaleFactor));
            } else {
                // A given width can widen to the page content width at the new scale, but never
                // drops below the argument.
                this.columnWidth = Math.max(columnWidth, (int)((pageWidth-left-right)/scaleFactor));
            }
        }
    }

    /**
     * Checks and claims vertical room on the current page for a block of the given height at a
     * layout y. It returns false when the block fits, and true when it does not fit or after room
     * was claimed. A page marked copied returns false at once, and touchUp only moves the page's
     * shapeCount by the change in height since the last call.
     */
    public boolean reserveSpace(int pageHeight, int height, boolean touchUp, boolean plainWriter) {
        if (currentPage.copied) {
            return false;
        }
        int yref = toAdjustedY(pageHeight);
        if (touchUp) {
            if (currentPage.shapeCount>0) {
                int delta = height - lastYPosition;
                currentPage.shapeCount += delta;
            }
            lastYPosition = height;
        } else {
            // A plain writer tests the block as if it sat at the top of the page.
            if (plainWriter) yref = 1;
            // The block fits when it starts at or below remainingHeight minus its height, less a
            // further lastYPosition + 8 on a page without a reservation, and lies within the page
            // body. Example: remainingHeight 900, height 100, lastYPosition 20 and shapeCount 0
            // give a threshold of 772.
            if (yref >= remainingHeight - height -
                (currentPage.shapeCount==0?(lastYPosition+8):0) && yref <= pageBodyHeight) {
                currentPage.copied = true;
                return false; // 'false' = have room on page
            }
            if (yref<=0 || yref > remainingHeight || yref <= reservedSpace) {
                return true;// 'true' = page's full
            }
            // Claims the room: the first claim on a page counts from lastYPosition plus 8, later
            // ones add the height. Example: lastYPosition 20 and height 100 give shapeCount 128,
            // so with pageBodyHeight 900 and no header or footer remainingHeight drops to 772.
            if (currentPage.shapeCount==0) {
                currentPage.shapeCount = lastYPosition + height + 8;
            } else {
                currentPage.shapeCount += height;
            }
            int mvr = pageBodyHeight - headerHeight - footerHeight - currentPage.shapeCount;
            if (mvr < remainingHeight) {
                remainingHeight = mvr;
                keepBreak = remainingHeight;
                tableBreak = remainingHeight;
                lineBreak = remainingHeight;
            }
            currentPage.setDirty(true);
        }
        return true;
    }

    /**
     * With back set, the page is closed to further content because remainingHeight and the breaks
     * become 0. Otherwise the footer height is stored in layout units, and in points on the
     * current page, scaled by the column width over the page's layout column width. Example: a 520
     * point column, a page columnWidth of 595 and height 50 give a 43 point footer.
     */
    public void setFooterHeight(int height, boolean back) {
        if (back) {
            remainingHeight = 0;
            keepBreak = remainingHeight;
            tableBreak = remainingHeight;
            lineBreak = remainingHeight;
            return;
        }
        footerHeight = height;
        remainingHeight = pageBodyHeight - headerHeight - footerHeight;
        keepBreak = remainingHeight;
        tableBreak = remainingHeight;
        lineBreak = remainingHeight;
        int colw = Math.max(1, currentPage.pageWidth - currentPage.insets.left - currentPage.insets.right);
        if (columnCount>1) {
            colw = Math.max(1, (colw + columnGap)/columnCount - columnGap);
        }
        int lh4crc = currentPage.columnWidth<=0?1:currentPage.columnWidth;
        currentPage.footerHeight = (int)((float)colw/lh4crc*height);
    }

    /**
     * Same as setFooterHeight for the header: back closes the page, otherwise the header height is
     * stored in layout units and in points on the current page.
     */
    public void setHeaderHeight(int height, boolean back) {
        if (back) {
            remainingHeight = 0;
            keepBreak = remainingHeight;
            tableBreak = remainingHeight;
            lineBreak = remainingHeight;
            return;
        }
        headerHeight = height;
        remainingHeight = pageBodyHeight - headerHeight - footerHeight;
        keepBreak = remainingHeight;
        tableBreak = remainingHeight;
        lineBreak = remainingHeight;
        int colw = Math.max(1, currentPage.pageWidth - currentPage.insets.left - currentPage.insets.right);
        if (columnCount>1) {
            colw = Math.max(1, (colw + columnGap)/columnCount - columnGap);
        }
        int lh4crc = currentPage.columnWidth<=0?1:currentPage.columnWidth;
        currentPage.headerHeight = (int)((float)colw/lh4crc*height);
    }

    /**
     * Returns the layout width that gives the content box the same aspect as the given layout
     * height, or columnWidth when the height is 0. Example: a device box of 520 x 792 and height
     * 1000 give a scale of 0.792 and a width of 656.
     */
    public int scaledColumnWidth(int height) {
        if (height==0) {
            return columnWidth;
        }
        int devicew = Math.max(1, viewportWidth - contentMargins.left - contentMargins.right);
        int deviceh = Math.max(1, viewportHeight - contentMargins.top - contentMargins.bottom);
        if (columnCount>1) {
            devicew = Math.max(1, (devicew + columnGap)/columnCount - columnGap);
        }
        float devscalef = (float) deviceh / height;
        if (devscalef!=0) {
            return (int) (devicew / devscalef);
        }
        return columnWidth;
    }

    final public int getRemainingHeight() {
        return remainingHeight;
    }

    /**
     * Height of the area eligible for content, in layout units.
     */
    final public int getPageHeight() {
        return pageBodyHeight;
    }

    /**
     * lineHeight stores the page's scale factor, so this is the height between the current page's
     * insets in layout units.
     */
    final public int getLinesPerPage() {
        int top = currentPage.insets.top;
        int bottom = currentPage.insets.bottom;
        return (int) (Math.max(1, currentPage.pageHeight - top - bottom) / currentPage.lineHeight);
    }

    public int getColumnWidthValue() {
        return columnWidth;
    }

    /**
     * Layout column width of the Page with the given pageIndex that has extra content streams, or
     * the current one otherwise.
     */
    public int getColumnWidthFor(int pageNum) {
        int result = columnWidth;
        for (Object obj : pages) {
            if (!(obj instanceof Page)) continue;
            Page page = (Page) obj;
            if (page.pageIndex==pageNum && page.getExtraContentIds()!=null) {
                result = page.columnWidth;
                break;
            }
        }
        return result;
    }

    /**
     * Sets columnWidth so the given page's content width maps at its stored scale; the 0.0001
     * floor keeps a zero scale from dividing by zero.
     */
    public void setPageColumnWidth(int pageNum) {
        for (Object obj : pages) {
            if (!(obj instanceof Page)) continue;
            Page page = (Page) obj;
            if (page.pageIndex==pageNum && page.getExtraContentIds()!=null) {
                columnWidth = (int)((float)Math.max(1, page.pageWidth - page.insets.left - page.insets.right)/Math.max(0.0001, page.lineHeight));
                break;
            }
        }
    }

    /**
     * The three update methods lower one break to a page-relative height when it is above
     * remainingHeight and the current break and lies more than 10000 units below clipBottom. With
     * no clip (-1000000) the last test holds for any height above -990000.
     */
    private void updateTableBreak(int height) {
        if (height<remainingHeight && tableBreak>height && (height - 10000)> clipBottom) {
            tableBreak = height;
        }
    }

    final private void updateKeepBreak(int height) {
        if (height<remainingHeight && keepBreak>height && (height - 10000)> clipBottom) {
            keepBreak = height;
        }
    }

    /**
     * lineBreak also ignores heights of 0 or less.
     */
    final private void updateLineBreak(int height) {
        if (height>0 && height<remainingHeight && lineBreak>height && (height - 10000)> clipBottom) {
            lineBreak = height;
        }
    }

    /**
     * startNewBlock scrolls by this amount; tableBreak is not part of it.
     */
    final public int nextBreak() {
        return (lineBreak < keepBreak) ? lineBreak : keepBreak;
    }

    final public int getCurrentOffset() {
        return currentOffset;
    }

    public final int getPlacedPositionCount() {
        return placedPositions.size();
    }

    public void clearPlacedPositions() {
        placedPositions.clear();
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getOutlineTitle() {
        return outlineTitle;
    }

    /**
     * Records a break at a layout y and is ignored while probing. When y is within two units of an
     * earlier placed position, only the geometry is applied. Otherwise, for a position on this
     * page below reservedSpace, remainingHeight and the breaks drop to it so later content moves
     * on, placed positions below it are forgotten, and the destination and title are kept.
     */
    final public void placeItem(int y, int newColumnWidth,
            String pageFormat, String insetsText, boolean scrollBack,
            String title, String destinationName) {
        if (probing) {
            return;
        }
        int yref = toAdjustedY(y);
        // new Integer compares by equals, so y, y ± 1 and y ± 2 all count as the same place.
        if (!placedPositions.contains(new Integer(y))
                && !placedPositions.contains(new Integer(y+1))
                && !placedPositions.contains(new Integer(y+2))
                && !placedPositions.contains(new Integer(y-1))
                && !placedPositions.contains(new Integer(y-2))) {
            // Positions at yref 1 or less, beyond remainingHeight or inside reservedSpace leave
            // the state unchanged.
            if (yref>1 && yref <= remainingHeight && yref > reservedSpace) {
                if (scrollBack) {
                    this.columnForced = true;
                }
                if (yref>0 && yref<remainingHeight && lineBreak>yref) {
                    lineBreak=yref;
                }
                if (yref<remainingHeight && tableBreak>yref) {
                    tableBreak = yref;
                }
                if (yref<remainingHeight && keepBreak>yref) {
                    keepBreak = yref;
                }
                // Geometry is applied before remainingHeight is lowered; setPageGeometry can
                // change pageBodyHeight and scaleFactor for later pages.
                if (newColumnWidth>0 || pageFormat!=null || insetsText!=null) {
                    setPageGeometry(newColumnWidth, pageFormat, insetsText);
                }
                if (remainingHeight>yref) {
                    remainingHeight = yref;
                }
                // prune all placed positions below the new one
                for (Iterator<Integer> iter = placedPositions.iterator(); iter.hasNext();) {
                    Integer pos = iter.next();
                    if (pos.intValue()>y) {
                        iter.remove();
                    }
                }
                if (destinationName!=null) {
                    this.destinationName = destinationName;
                }
                if (title!=null) {
                    this.outlineTitle = title;
                }
                placedPositions.add(new Integer(y));
            }
            return;
        }
        if (newColumnWidth>0 || pageFormat!=null || insetsText!=null) {
            setPageGeometry(newColumnWidth, pageFormat, insetsText);
        }
    }

    /**
     * Moves to the next column, or to a new page when there are no more columns or a column was
     * forced. Both paths scroll currentOffset by nextBreak (at least 1), set reservedSpace to
     * tableBreak minus keepBreak from the old position, zero the header and footer, and reset
     * remainingHeight and the breaks to the full body height. Example: tableBreak 700 and
     * keepBreak 650 give reservedSpace 50.
     */
    final public void startNewBlock() throws Exception {
    	destinationName = null;
    	outlineTitle = null;
    	probing = false;
    	clipBottom = -1000000;
        // A column switch keeps the page and its buffers; writeShiftCTM closes the previous
        // column's states and sets the clip and origin of the next one.
        if (!columnForced && columnCount>1 && currentColumn < columnCount - 1) {
            currentColumn++;
            int cbreak = nextBreak();
            if (cbreak<=0) cbreak=1;
            currentOffset += cbreak;
            moveOffset = 0;
            headerHeight = 0;
            footerHeight = 0;
            // reservedSpace must be computed before the breaks are reset a few lines below.
            reservedSpace = tableBreak - keepBreak;
            remainingHeight = pageBodyHeight - headerHeight - footerHeight;
            keepBreak = remainingHeight;
            tableBreak = remainingHeight;
            lineBreak = remainingHeight;
            writeShiftCTM();
        } else {
            // The old page's stream is written before the new Page replaces currentPage, because
            // flushContentStream reads currentPage.
            flushContentStream();
            currentPage = new Page(pageWidth, pageHeight, viewportHeight, pageInsets, contentMargins, columnWidth, scaleFactor, false);
            currentPageNumber = currentPage.pageIndex + 1;
            int cbreak = nextBreak();
            columnForced = false;
            if (cbreak<=0) cbreak=1;
            currentOffset += cbreak;
            moveOffset = 0;
            headerHeight = 0;
            footerHeight = 0;
            reservedSpace = tableBreak - keepBreak;
            remainingHeight = pageBodyHeight - headerHeight - footerHeight;
            keepBreak = remainingHeight;
            tableBreak = remainingHeight;
            lineBreak = remainingHeight;
            pageBuffer = new StringBuffer();
            currentColumn = 0;
            startPage();
        }
    }

    /**
     * Removes the current Page from the list the page tree is built from.
     */
    public void discardPage() {
        pages.remove(currentPage);
    }

    /**
     * Starts a page for the given 0-based index without the layout geometry of startNewBlock. It
     * writes the object header for the page's stream, opens two q levels in pageBuffer (saveDepth
     * 2) and writes the initial line width, colour and cap into contentBuffer. A Page with a
     * template page takes its height, width and scale from that template.
     */
    public void beginPage(int page, boolean measured) {
        if (pageStarted) {
            flushContentStream();
        }
        currentPageNumber = page+1;
        currentOffset = 0;
        pageBuffer = new StringBuffer();
        IndirectObject objRef = newObject();
        // The object number written here is the one flushContentStream passes to
        // writeEncodedStream.
        write(objRef.number + " 0 obj\n%he/foo\n"); //$NON-NLS-1$
        pageBuffer = new StringBuffer("q\n");
        saveDepth = 1;
        Page newPage = new Page(page, objRef.number, measured);
        currentPage = newPage;
        currentPage.setPageObject(objRef);
        setLineWidth(-1.0F);
        setColor(currentColor, false);
        setRoundCap();
        pageStarted = true;
        pageBuffer.append("q\n");
        saveDepth++;
        if (newPage.templatePage!=null) {
            remainingHeight = newPage.templatePage.linesPerPage;
            pageBodyHeight = newPage.templatePage.linesPerPage;
            scaleFactor = newPage.templatePage.lineHeight;
            pageHeight = newPage.templatePage.pageHeight;
            pageWidth = newPage.templatePage.pageWidth;
        }
    }

    /**
     * Stores the header and footer marks and the page number override on the current page. On a
     * page not yet measured it first appends a grey text mark at (5, 5) to pageBuffer and then
     * marks the page measured, so the mark is added once. The font and size are saved at the start
     * and put back at the end, because setFont changes them for the mark.
     */
    final public void setPageMarks(PD4PageMark header, PD4PageMark footer, Integer pageIndexOverride) {
        PdfFont currf = currentFont;
        int currs = fontSize;
        currentPage.headerMark = header;
        currentPage.footerMarkPd = footer;
        currentPage.pageNumberOverride = pageIndexOverride;
        if (!currentPage.measured) {
            // evaluation mark
            String txt = "(pd4ml evaluation copy. visit http://vendor.example)"; //$NON-NLS-1$
            // Courier New at 12 from the resource cache. With custom fonts and a TrueType page
            // font the text is written as hex glyph codes and recorded for subsetting.
            setFont(resourceCache.getFontMetrics(new String[]{"Courier New"}, Font.PLAIN, 12, true, null)); //$NON-NLS-1$
            if (hasCustomFonts() && currentPage.font instanceof PdfTrueTypeFont) {
                PdfTrueTypeFont ttFont = (PdfTrueTypeFont)currentPage.font;
                ttFont.setUsedText("pd4ml evaluation copy. visit http://vendor.example");
                String hexString = ttFont.getTrueType().convertToHex("pd4ml evaluation copy. visit http://vendor.example");
                txt = "<" + hexString + ">"; //$NON-NLS-1$
            }
            StringBuffer appendBuf = new StringBuffer();
            appendBuf.append("q\n\t")
                    .append("0.7 0.7 0.7 RG\n") //$NON-NLS-1$
                    .append("0.7 0.7 0.7 rg\n") //$NON-NLS-1$
                    .append("1 0 0 1 0 ")
                    .append(5)
                    .append(" cm\n\t") //$NON-NLS-1$
                    .append("BT\n\t")
                    .append(5)
                    .append(" ")
                    .append(0)
                    .append(" Td\n\t") //$NON-NLS-1$
                    .append("/").append(currentFont.getResourceName()) //$NON-NLS-1$
                    .append(" ").append(fontSize).append(" Tf\n\t") //$NON-NLS-1$
                    .append(txt).append("Tj\n\t") //$NON-NLS-1$
                    .append("ET\n") //$NON-NLS-1$
                    .append("Q\n"); //$NON-NLS-1$
            pageBuffer.append(appendBuf.toString());
            currentPage.measured = true;
        }
        currentFont = currf;
        fontSize = currs;
    }

    /**
     * Selects a font for later text and registers it on the current page. With custom fonts and a
     * cached TrueType of that name the TrueType font is used and the emulated italic and bold are
     * cleared; otherwise the standard base font for the name and style is used. Resource keys
     * combine the name and the style number.
     */
    final public void setFont(Font font) {
        String fontname = font.getName();
        if (hasCustomFonts()) {
            fontname = "TT"+font.getName().toLowerCase();
            TrueType trueType = FontRegistry.getCachedTrueType(font.getName().toLowerCase());
            if (trueType!=null) {
                PdfFont pdfFont = findTrueTypeFont(font, trueType);
                currentPage.addFont(fontname + font.getStyle(), pdfFont);
                currentFont = pdfFont;
                fontSize = font.getSize();
                italic = false;
                bold = false;
                return;
            }
        }
        PD4ML.debug("set font: " + fontname);
        String fontName = StandardFont.getBaseFontName(font.getName(), font.getStyle());
        PdfFont pdfFont = findFont(fontName, font.getStyle());
        currentPage.addFont(fontName + font.getStyle(), pdfFont);
        currentFont = pdfFont;
        fontSize = font.getSize();
    }

    /**
     * Like setFont(Font) but from a FontFace: a null face is ignored, a TrueType face brings its
     * italic and bold flags for emulation, and a standard font is keyed with its style suffix. In
     * the standard path italic and bold keep their earlier values, and drawTextLine reads them
     * only for TrueType text.
     */
    public void setFont(FontFace font) {
        if (font==null) return;
        if (hasCustomFonts() && font.getTrueType()!=null) {
            PdfFont pdfFont = findTrueTypeFont(font.getName(), font.getStyle(), font.getTrueType());
            currentPage.addFont(font.getName() + font.getStyle(), pdfFont);
            currentFont = pdfFont;
            fontSize = (int) font.getSize();
            italic = font.isItalic();
            bold = font.isBold();
            return;
        }
        PD4ML.debug("set font: " + font.getName()); //$NON-NLS-1$
        String fontName = StandardFont.getBaseFontName(font.getName(), font.getStyle());
        PdfFont pdfFont = findFont(fontName, font.getStyle());
        currentPage.addFont(fontName + pdfFont.getStyleSuffix(), pdfFont);
        currentFont = pdfFont;
        fontSize = (int) font.getSize();
    }

    /**
     * Fonts are cached under name:style; a miss builds a new PdfFont for this document.
     */
    final private PdfFont findFont(String name, int style) {
        PdfFont f = (PdfFont) fontsByName.get(name + ":" + style); //$NON-NLS-1$
        if (f == null) f = new PdfFont(name, style, this);
        return f;
    }

    /**
     * TrueType fonts are looked up under TT plus the name, so they do not collide with a standard
     * font of the same name.
     */
    final private PdfFont findTrueTypeFont(Font font, TrueType trueType) {
        PdfFont f = (PdfFont) fontsByName.get("TT"+font.getName() + ":" + font.getStyle()); //$NON-NLS-1$
        if (f == null) f = new PdfTrueTypeFont(font.getName(), font.getStyle(), trueType, this, embedFonts);
        return f;
    }

    final private PdfFont findTrueTypeFont(String name, int style, TrueType trueType) {
        PdfFont f = (PdfFont) fontsByName.get("TT"+name + ":" + style); //$NON-NLS-1$
        if (f == null) f = new PdfTrueTypeFont(name, style, trueType, this, embedFonts);
        return f;
    }

    final public int getCurrentPageNumber() {
        return currentPageNumber;
    }

    /**
     * Makes the page ready for drawing: starts it when needed and, once per content stream, writes
     * the clip rectangle and the flipped, scaled CTM into pageBuffer. flushContentStream clears
     * contentPrepared. During page-mark output it does nothing.
     */
    final private void prepareContent() {
        if (inPageWrite) {
            return;
        }
        if (!pageStarted) {
            startPage();
        }
        if (!contentPrepared) {
            writeClipRect();
            writeModifyCTM();
            contentPrepared = true;
        }
    }

    /**
     * Writes what the page dictionaries need, then the dictionaries themselves: page objects for
     * pages that have none, page marks, font objects, tiling patterns, one dictionary per Page,
     * and finally the form field widgets, which need the page object ids set here. pagesId is the
     * reserved number of the page tree node, written as /Parent.
     */
    final private void writeResources(int pagesId) {

        for (Object obj : pages) {
            if (!(obj instanceof Page)) {
                continue;
            }
            Page page = (Page)obj;
            // buildPageObject writes an empty stream and returns its object, which becomes this
            // page's page object; it also replaces currentPage with a new empty Page.
            if (page.pageObject==null) {
                try {
                    page.setPageObject(buildPageObject());
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        for (Object obj : pages) {
            if (!(obj instanceof Page)) {
                continue;
            }
            Page page = (Page)obj;
            // inPageWrite keeps prepareContent from starting a page while the marks are drawn.
            inPageWrite = true;
            page.writeMarks(page.pageWidth, page.pageHeight, page.insets, title);
            inPageWrite = false;
        }

        for (PdfFont font : (Collection<PdfFont>) fontsByName.values()) {
            if (hasCustomFonts() && font instanceof PdfTrueTypeFont) {
                String usedText = ((PdfTrueTypeFont) font).getUsedText();
                TrueType trueType = ((PdfTrueTypeFont)font).getTrueType();
                // Under subsetting, a TrueType font with no recorded text still gets one glyph,
                // the period; a font whose used set comes out empty is written as a Helvetica
                // reference instead.
                if (subsetFonts && (usedText==null || "".equals(usedText))) {
                    usedText = ".";
                }
                HashMap usedChars = trueType.setUsedChars(usedText);
                if (usedChars.size()==0) {
                    font.writeFontObject(font.getFontObjectId("Helvetica")); //$NON-NLS-1$
                    continue;
                }
                // Objects follow the composite font layout: the embedded font file when embedding,
                // the font descriptor, a CIDFontType2 with Identity ordering, the ToUnicode map,
                // and the Type0 base font that the page resources point to.
                try {
                    int encodedIndex = -1;
                    if (embedFonts) {
                        encodedIndex = writeEncodedStream(trueType.getOptimizedFontBytes(usedChars), -1);
                    }
                    IndirectObject fontDescriptorRef = newObject();
                    StringBuffer buf = startObjectText(fontDescriptorRef.number);
                    buf.append(trueType.getFontDescriptor(encodedIndex, embedFonts));
                    buf.append(endObjectText());
                    write(buf.toString());

                    IndirectObject cidFontRef = newObject();
                    buf = startObjectText(cidFontRef.number);
                    String ordering = "Identity";
                    String registry = "Adobe";
                    String encodingRef;
                    String registryRef;
                    // In an encrypted file, strings are encrypted with the key of the object that
                    // holds them, so the ordering and registry strings are encrypted under the
                    // CIDFont's number and written as hex.
                    if (compressionLevel>0 && encryptor!=null) {
                        byte[] orderingBytes = ordering.getBytes();
                        encryptor.setObjectNumber(cidFontRef.number);
                        encryptor.encrypt(orderingBytes, orderingBytes);
                        encodingRef = "<" + toHex(orderingBytes) + ">";
                        byte[] registryBytes = registry.getBytes();
                        encryptor.setObjectNumber(cidFontRef.number);
                        encryptor.encrypt(registryBytes, registryBytes);
                        registryRef = "<" + toHex(registryBytes) + ">";
                    } else {
                        encodingRef = "(Identity)";
                        registryRef = "(Adobe)";
                    }
                    buf.append(trueType.getCIDFontType2(fontDescriptorRef.number, usedChars, encodingRef, registryRef, embedFonts));
                    buf.append(endObjectText());
                    write(buf.toString());

                    int toUnicodeIndex = writeEncodedStream(trueType.getToUnicode(usedChars).getBytes("8859_1"), -1);
                    IndirectObject fontBaseRef = newObject();
                    buf = startObjectText(fontBaseRef.number);
                    buf.append(trueType.getFontBaseType(cidFontRef.number, toUnicodeIndex, embedFonts));
                    buf.append(endObjectText());
                    write(buf.toString());
                    font.writeFontObject(fontBaseRef.number);
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                }
                continue;
            }
            font.writeFontObject(font.getFontObjectId(null));
        }

        for (Object obj : pages) {
            if (!(obj instanceof Page)) {
                continue;
            }
            Page page = (Page)obj;
            // ---- write all required patterns
            for (Iterator iter = page.patternsUsedSet.iterator();
                    page.patternsUsedSet!=null && iter.hasNext();) {
                // Patterns are written before the page dictionary so their object numbers can be
                // listed under /Pattern.
                TilingPattern pattern = (TilingPattern) iter.next();
                int imgObjId = -1;
                int maskObjId = -1;
                // Finds the pattern's image object by name; when none matches, -1 is passed for
                // both the image and the mask.
                for (Iterator keys = images.keySet().iterator(); keys.hasNext();) {
                    ImageObject image = (ImageObject) images.get(keys.next());
                    if (image.name!=null && image.name.equals(pattern.imageName)) {
                        imgObjId = image.objectId;
                        maskObjId = image.maskId;
                    }
                }
                // The pattern space origin is the top left of the content area, in points.
                pattern.writePattern(imgObjId, maskObjId,
                        page.insets.left,
                        pageHeight - page.insets.top - page.headerHeight,
                        page.lineHeight);
            }

            // ---- write page dictionary
            IndirectObject ref = newObject();
            // The dictionary number is stored on the Page so the page tree and the form field
            // widgets can reference it.
            page.setObjectId(ref.number);
            StringBuffer buf = new StringBuffer();
            buf.append(startObjectText(ref.number).toString());

            buf.append("/Resources <<\n"); //$NON-NLS-1$
            if (page.patternsUsedSet!=null && page.patternsUsedSet.size()>0) {
                // PCSp is the pattern colour space that the fill code selects with /PCSp cs.
                buf.append("\t/ColorSpace <</PCSp [/Pattern /DeviceRGB]>>\n");
            }

            Iterator iterator = page.fontsByName.values().iterator();
            boolean fontsWritten = false;
            if (iterator.hasNext()) {
                buf.append("\t/Font <<\n");
                fontsWritten = true;
            }
            while (iterator.hasNext()) {
                PdfFont f = (PdfFont) iterator.next();
                buf.append("\t\t/").append(f.getResourceName()).append(" ").append(f.getObjectId()).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (fontsWritten) {
                buf.append("\t>>\n");
            }

            boolean statesWritten = false;
            if (gStates!=null) {
                iterator = gStates.iterator();
            }
            while (gStates!=null && iterator.hasNext()) {
                GraphicsState gs = (GraphicsState)iterator.next();
                // Graphics states are kept per page: gs.pageNumber is 1-based and pageIndex
                // 0-based.
                if (gs.pageNumber-1!=page.pageIndex) {
                    continue;
                }
                if (!statesWritten) {
                    buf.append("\t/ExtGState <<\n");
                    statesWritten = true;
                }
                buf.append("\t\t").append(gs.getName()).append(" ").append(gs.getObjectNumber()).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (statesWritten) {
                buf.append("\t>>\n");
            }

            boolean patternsWritten = false;
            if (page.patternsUsedSet!=null) {
                iterator = page.patternsUsedSet.iterator();
            }
            while (page.patternsUsedSet!=null && iterator.hasNext()) {
                TilingPattern pat = (TilingPattern)iterator.next();
                if (!patternsWritten) {
                    buf.append("\t/Pattern <<\n");
                    patternsWritten = true;
                }
                buf.append("\t\t").append(pat.patternName).append(" ").append(pat.objectRef.number).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (patternsWritten) {
                buf.append("\t>>\n");
            }

            HashSet imagesUsed = page.imagesUsed;
            List<ImageObject> rlist = new ArrayList<ImageObject>(imagesUsed);
            // Sorted by name for a stable order; names compare as strings, so /img10 comes before
            // /img2.
            Collections.sort(rlist, new Comparator() {
                public int compare(Object a, Object b) {
                    return(((ImageObject)a).name.compareTo(((ImageObject)b).name));
                }
            });
            Iterator imageIterator = rlist.iterator();
            boolean imagesWritten = false;
            if (imageIterator.hasNext()) {
                buf.append("\t/XObject <<\n");
                imagesWritten = true;
            }
            while (imageIterator.hasNext()) {
                ImageObject image = (ImageObject) imageIterator.next();
                // Images without a written object (objectId below 0) are left out.
                if(image.objectId<0) {
                    continue;
                }
                buf.append("\t\t").append(image.name).append(" ").append(image.objectId).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
                // A separate mask is listed under the image name plus Mask.
                if (image.maskId>0) {
                    buf.append("\t\t").append(image.name + "Mask").append(" ").append(image.maskId).append(" 0 R\n");
                }
            }
            if (imagesWritten) {
                buf.append("\t>>\n");
            }
            buf.append("\t/ProcSet [/PDF /Text /ImageB /ImageC /ImageI]\n"); //$NON-NLS-1$
            buf.append(">>\n"); //$NON-NLS-1$

            // A transparency group is declared when fonts are not subset or when the page uses
            // extended graphics states.
            if (!subsetFonts || statesWritten) {
                buf.append("\t/Group <</Type /Group /S /Transparency /I false /CS /DeviceRGB /K false>>\n");
            }

            buf.append("/Type /Page\n"); //$NON-NLS-1$
            buf.append("/Parent ").append(pagesId).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
            int streamId = page.getStreamId();
            List appIds = page.getExtraContentIds();
            List headerIds = page.getHeaderIds();
            // A page with only its own stream gets a single reference. Otherwise an array is
            // written in the order header streams, own stream, extra content streams, then
            // streamId.
            if (streamId <= 0 && (appIds==null || appIds.isEmpty()) && headerIds==null) {
                buf.append("/Contents ").append(page.pageObject.number).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                buf.append("/Contents [\n");
                if (headerIds!=null && !headerIds.isEmpty()) {
                    for (String headerId : (List<String>) headerIds) {
                        buf.append(headerId).append(" 0 R\n");
                    }
                }
                buf.append(page.pageObject.number).append(" 0 R\n"); //$NON-NLS-1$
                if (appIds!=null && !appIds.isEmpty()) {
                    for (String appId : (List<String>) appIds) {
                        buf.append(appId).append(" 0 R\n"); //$NON-NLS-1$
                    }
                }
                if (streamId > 0) {
                    buf.append(streamId).append(" 0 R\n"); //$NON-NLS-1$
                }
                buf.append("\n]\n"); //$NON-NLS-1$
            }
            buf.append("/MediaBox [0 0 ").append(page.pageWidth).append(" ").append(page.pageHeight).append("]\n");

            StringBuffer anBuf = null;
            for (LinkAnnotation link : (List<LinkAnnotation>) linkAnnotations) {
                // Link annotations store a 1-based page number.
                if (link.pageIndex == page.pageIndex + 1) {
                    if (anBuf==null) {
                        anBuf = new StringBuffer("/Annots [ ");
                    }
                    anBuf.append(link.objectRef.number).append(" 0 R ");
                }
            }

            // File attachments and form field widgets on the page go into the same /Annots array
            // as the links.
            if (page.attachmentsUsed!=null) {
                if (anBuf==null) {
                    anBuf = new StringBuffer("/Annots [ ");
                }
                for (FileAttachment att : (HashSet<FileAttachment>) page.attachmentsUsed) {
                    anBuf.append(att.objectRef.number);
                    anBuf.append(" 0 R ");
                }
            }

            if (page.fieldsUsed!=null) {
                if (anBuf==null) {
                    anBuf = new StringBuffer("/Annots [ ");
                }
                for (FormField field : (HashSet<FormField>) page.fieldsUsed) {
                    anBuf.append(field.objectRef.number);
                    anBuf.append(" 0 R ");
                }
            }

            if (anBuf!=null) {
                anBuf.append("]\n");
                buf.append(anBuf.toString());
            }

            buf.append(endObjectText());
            write(buf.toString());
        }

        // Widgets are written after the page dictionaries because they need page.objectId.
        if (formFields!=null) {
            for (Object obj : pages) {
                if (!(obj instanceof Page)) {
                    continue;
                }
                Page page = (Page)obj;
                for (FormField field : (List<FormField>) formFields) {
                    if (field.pageIndex!=page.pageIndex+1) {
                        continue;
                    }
                    // radio button group
                    if (field.fieldType==3) {
                        // A radio group builds its on and off appearances once and shares them
                        // with its kids; the group itself is written without appearances.
                        IndirectObject onState = field.buildAppearance(field.bounds.width, field.bounds.height, 1);
                        IndirectObject offState = field.buildAppearance(field.bounds.width, field.bounds.height, 2);
                        for (FormField kid : (List<FormField>) field.kids) {
                            kid.writeWidget(onState, offState, null, page.objectId);
                        }
                        field.writeWidget(null, null, null, page.objectId);
                        continue;
                    }
                    // Other fields get the appearances for states 1, 2 and 3, in that order.
                    field.writeWidget(
                                field.buildAppearance(field.bounds.width, field.bounds.height, 1),
                                field.buildAppearance(field.bounds.width, field.bounds.height, 2),
                                field.buildAppearance(field.bounds.width, field.bounds.height, 3),
                                page.objectId);
                }
            }
        }
    }

    public void setEmbedFonts(boolean embed) {
        embedFonts = embed;
    }

    /**
     * Reserves the page tree node number first so writeResources can put it into every page
     * dictionary, then writes the node with /Count and /Kids in page-list order, imported pages
     * included. Imported pages are written after the node, with it as their parent, followed by
     * the link annotations.
     */
    final private int writePagesTree() {
        IndirectObject pagesRef = newObject();
        writeResources(pagesRef.number);
        pagesRef.reset();

        StringBuffer buf = new StringBuffer();
        buf.append(startObjectText(pagesRef.number).toString());
        buf.append("/Type /Pages\n"); //$NON-NLS-1$
        // The page list holds both Page objects and imported pages, so both are counted.
        buf.append("/Count ").append(pages.size()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append("/Kids [\n"); //$NON-NLS-1$

        boolean parsedPages = false;
        for (Object obj : pages) {
            if (obj instanceof Page) {
                buf.append(((Page) obj).objectId).append(" 0 R\n"); //$NON-NLS-1$
                continue;
            }
            if (obj instanceof PdfPageSource.ParsedOutline) {
                buf.append(((PdfPageSource.ParsedOutline) obj).objectNumber).append(" 0 R\n"); //$NON-NLS-1$
                parsedPages = true;
            }
        }

        buf.append("]\n"); //$NON-NLS-1$
        buf.append(endObjectText());
        write(buf.toString());

        if (parsedPages) {
            for (Object obj : pages) {
                if (obj instanceof PdfPageSource.ParsedOutline) {
                    writeParsedObject((PdfPageSource.ParsedOutline)obj, true, pagesRef.number);
                }
            }
        }

        for (LinkAnnotation link : (List<LinkAnnotation>) linkAnnotations) {
            link.writeAnnotation();
        }

        return pagesRef.number;
    }

    /**
     * Writes each own named destination, then a names array object mixing own and imported
     * entries, and a dictionary whose /Dests points to that array; the catalog's /Names refers to
     * the dictionary. Returns -1 when there are no own named destinations, even when imported
     * names exist.
     */
    private int writeNamedDestinations() {
        if (namedDestinations!=null) {
            for (Iterator iter = namedDestinations.keySet().iterator(); iter.hasNext();) {
                ((NamedDestination)namedDestinations.get(iter.next())).writeDestination();
            }
            IndirectObject nameRef = newObject();
            StringBuffer buf = new StringBuffer();
            buf.append(startObjectText(nameRef.number).toString());
            buf.append("/Names [");
            write(buf.toString());
            flush();
            // With namesFirst the own names go before the imported ones, otherwise after them.
            if (namesFirst) {
                for (Iterator iter = namedDestinations.keySet().iterator(); iter.hasNext();) {
                    ((NamedDestination)namedDestinations.get(iter.next())).writeReference(nameRef.number);
                }
            }
            if (pageSource!=null) {
                HashMap extNames = pageSource.getNameTree();
                for (Object key : extNames.keySet()) {
                    if (key instanceof PdfPageSource.ParsedValue) {
                        PdfPageSource.ParsedValue name = (PdfPageSource.ParsedValue)key;
                        PdfPageSource.ParsedReference ref = (PdfPageSource.ParsedReference)extNames.get(key);
                        // writeParsedValue assigns the referenced object its new number in
                        // resolved before the reference is written.
                        writeParsedValue(ref);
                        write("\n\t");
                        // Name keys are encoded through encodeString with this object's number.
                        write(encodeString(name.getText(), nameRef.number, true));
                        write(" ");
                        write(ref.toString());
                    }
                }
            }
            if (!namesFirst) {
                for (Iterator iter = namedDestinations.keySet().iterator(); iter.hasNext();) {
                    ((NamedDestination)namedDestinations.get(iter.next())).writeReference(nameRef.number);
                }
            }
            write("\n]\n");
            write(endObjectText());
            flush();
            int nameId = nameRef.number;

            IndirectObject destsRef = newObject();
            String head = startObjectText(destsRef.number).toString();
            String body = head + "/Dests " + nameId + " 0 R\n";
            write(body + endObjectText());
            flush();
            return destsRef.number;
        }
        return -1;
    }

    /**
     * Writes the /Differences encoding that the AcroForm default resources name PDFDocEncoding;
     * only when there are form fields.
     */
    private int writeEncodingDict() {
        if (formFields!=null) {
            IndirectObject objRef = newObject();
            StringBuffer buf = new StringBuffer();
            buf.append(startObjectText(objRef.number).toString());
            buf.append("/Type /Encoding /Differences [24 /breve /caron /circumflex /dotaccent /hungarumlaut /ogonek /ring /tilde 39 /quotesingle 96 /grave 128 /bullet /dagger /daggerdbl /ellipsis /emdash /endash /florin /fraction /guilsinglleft /guilsinglright /minus /perthousand /quotedblbase /quotedblleft /quotedblright /quoteleft /quoteright /quotesinglbase /trademark /fi /fl /Lslash /OE /Scaron /Ydieresis /Zcaron /dotlessi /lslash /oe /scaron /zcaron 160 /Euro 164 /currency 166 /brokenbar 168 /dieresis /copyright /ordfeminine 172 /logicalnot /.notdef /registered /macron /degree /plusminus /twosuperior /threesuperior /acute /mu 183 /periodcentered /cedilla /onesuperior /ordmasculine 188 /onequarter /onehalf /threequarters 192 /Agrave /Aacute /Acircumflex /Atilde /Adieresis /Aring /AE /Ccedilla /Egrave /Eacute /Ecircumflex /Edieresis /Igrave /Iacute /Icircumflex /Idieresis /Eth /Ntilde /Ograve /Oacute /Ocircumflex /Otilde /Odieresis /multiply /Oslash /Ugrave /Uacute /Ucircumflex /Udieresis /Yacute /Thorn /germandbls /agrave /aacute /acircumflex /atilde /adieresis /aring /ae /ccedilla /egrave /eacute /ecircumflex /edieresis /igrave /iacute /icircumflex /idieresis /eth /ntilde /ograve /oacute /ocircumflex /otilde /odieresis /divide /oslash /ugrave /uacute /ucircumflex /udieresis /yacute /thorn /ydieresis ]");
            write(buf.toString());
            flush();
            write(endObjectText());
            return objRef.number;
        }
        return -1;
    }

    /**
     * Helvetica Type1 font named FormHelv with that encoding, used as the fields' default font.
     */
    private int writeFormHelvFont(int encodingRef) {
        if (formFields!=null) {
            IndirectObject objRef = newObject();
            StringBuffer buf = new StringBuffer();
            buf.append(startObjectText(objRef.number).toString());
            buf.append("/Name /FormHelv /Subtype /Type1 /Encoding ");
            buf.append(encodingRef);
            buf.append(" 0 R /Type /Font /BaseFont /Helvetica");
            write(buf.toString());
            flush();
            write(endObjectText());
            return objRef.number;
        }
        return -1;
    }

    /**
     * AcroForm dictionary listing the written field objects, with default resources and a default
     * appearance of FormHelv at automatic size (0 Tf) in black.
     */
    private int writeAcroFormFields(int formHelvFontId, int encodingId) {
        if (formFields!=null) {
            IndirectObject objRef = newObject();
            StringBuffer buf = new StringBuffer();
            buf.append(startObjectText(objRef.number).toString());
            buf.append("/Fields [");
            write(buf.toString());
            flush();
            for (FormField field : (List<FormField>) formFields) {
                // only the fields written with their pages (writeResources, which runs first)
                if (field.objectRef.savedState != 0) {
                    write(field.objectRef.number + " 0 R ");
                }
            }
            write("]\n" +
                    "/DR <</Encoding <</PDFDocEncoding " + encodingId + " 0 R >>" +
                    "/Font <</FormHelv " + formHelvFontId + " 0 R >>" +
                    "/DA (/FormHelv 0 Tf 0 g ) " +
                    ">>\n");
            write(endObjectText());
            return objRef.number;
        }
        return -1;
    }

    /**
     * Builds the outline tree. Imported outline entries become level-1 items, their Prev and Next
     * references are mapped to new object numbers, and the own and imported top-level chains are
     * joined. Then either a lone own root with hash -1 is collapsed so its children form the top
     * level with the imported items under it, or level-1 items and imported subtrees are written
     * as they are. Returns the root number, or -1 when there are no items.
     */
    final private int writeOutlines() {
        OutlineItem outlineFirst = null;
        OutlineItem outlineLast = null;
        int count = 0;
        if (parsedOutlines!=null) {
            // first create items for all imported outline entries
            for (PdfPageSource.ParsedOutline outlineItem : (Vector<PdfPageSource.ParsedOutline>) parsedOutlines) {
                OutlineItem item = new OutlineItem(outlineItem);
                item.level = 1;
                // The imported entry without Prev starts its chain, and the one without Next ends
                // it.
                if ((PdfPageSource.ParsedReference) outlineItem.get("Prev") == null) {
                    outlineFirst = item;
                }
                if ((PdfPageSource.ParsedReference) outlineItem.get("Next") == null) {
                    outlineLast = item;
                }
                if (outlines==null) {
                    outlines = new ArrayList<>();
                }
                outlines.add(item);
                count++;
            }
            // then resolve sibling references
            for (PdfPageSource.ParsedOutline outlineItem : (Vector<PdfPageSource.ParsedOutline>) parsedOutlines) {
                PdfPageSource.ParsedReference prv = (PdfPageSource.ParsedReference) outlineItem.get("Prev");
                if (prv!=null) {
                    prv.resolved = ((PdfPageSource.ParsedOutline)pageSource.getObject(prv.refId)).objectNumber;
                }
                PdfPageSource.ParsedReference nxt = (PdfPageSource.ParsedReference) outlineItem.get("Next");
                if (nxt!=null) {
                    nxt.resolved = ((PdfPageSource.ParsedOutline)pageSource.getObject(nxt.refId)).objectNumber;
                }
            }
        }
        if(outlines!=null) {
            OutlineItem chainFirst = null;
            OutlineItem chainLast = null;
            int ownTopCount = 0;
            // thisOpen records which levels 1 to 6 occur among own items; it is passed on to
            // writeOutline.
            boolean[] thisOpen = new boolean[7];
            OutlineItem parsedRoot = null;
            // topLevel becomes the smallest level among own items, starting from 6 and stopping
            // early at 1.
            int topLevel = 6;
            for (Object obj : outlines) {
                if (!(obj instanceof OutlineItem)) {
                    continue;
                }
                OutlineItem item = (OutlineItem) obj;
                if (item.generated || item.imported!=null || item.level >= topLevel) {
                    continue;
                }
                topLevel = item.level;
                if (topLevel==1) break;
            }
            for (Object obj : outlines) {
                if (!(obj instanceof OutlineItem)) {
                    continue;
                }
                OutlineItem item = (OutlineItem) obj;
                if (item.generated || item.imported!=null) {
                    continue;
                }
                thisOpen[item.level] = true;
                // For own top-level items, the first one seen is the candidate root, and items
                // without a previous or next sibling end the own chain.
                if (item.level==topLevel) {
                    if (parsedRoot==null) {
                        parsedRoot=item;
                    }
                    if (item.prevSibling<0) {
                        chainFirst = item;
                    }
                    if (item.nextSibling<0) {
                        chainLast = item;
                    }
                    ownTopCount++;
                }
            }
            // Joins the chains: without namesFirst the imported chain goes in front of the own
            // one, with namesFirst behind it.
            if (outlineFirst!=null && outlineLast!=null) {
                if (!namesFirst) {
                    if (chainFirst!=null) {
                        chainFirst.prevSibling = outlineLast.objectRef.number;
                        outlineLast.nextSibling = chainFirst.objectRef.number;
                    }
                    chainFirst = outlineFirst;
                    if(chainLast==null) {
                        chainLast = outlineLast;
                    }
                } else {
                    if (chainLast!=null) {
                        chainLast.nextSibling = outlineFirst.objectRef.number;
                        outlineFirst.prevSibling = chainLast.objectRef.number;
                    }
                    chainLast = outlineLast;
                    if(chainFirst==null) {
                        chainFirst = outlineFirst;
                    }
                }
            }
            IndirectObject outlineRef = newObject();
            int total;
            // A single own top item with hash -1 serves as a container: the code descends through
            // single children with hash -1, attaches the imported items under the last one
            // reached, and writes its children as the top level.
            if (ownTopCount==1 && parsedRoot!=null && parsedRoot.hash==-1) {
                while (parsedRoot.children.size()==1 && ((OutlineItem)parsedRoot.children.get(0)).hash==-1) {
                    parsedRoot = (OutlineItem)parsedRoot.children.get(0);
                }
                for (Object obj : outlines) {
                    if (obj instanceof OutlineItem) {
                        OutlineItem item = (OutlineItem) obj;
                        if (item.imported!=null) {
                            parsedRoot.addChild(item);
                            writeParsedValue(item.imported);
                        }
                    }
                }
                // The total counts own top items plus imported entries.
                total = ownTopCount + count;
                chainFirst = null;
                for (Iterator iter = parsedRoot.children.iterator(); iter.hasNext();) {
                    OutlineItem child = (OutlineItem)iter.next();
                    if (child.imported!=null) {
                        PdfPageSource.ParsedReference parentRef = (PdfPageSource.ParsedReference) child.imported.get("/Parent");
                        // this is a level>1 branch head
                        if (parentRef!=null && parentRef.resolved < 0) {
                            // The parent is found among the outline items by its parsed object.
                            PdfPageSource.ParsedObject parent = pageSource.getObject(parentRef.refId);
                            for (Iterator iter1 = outlines.iterator(); iter1.hasNext();) {
                                Object parentOutl = iter1.next();
                                if (parentOutl instanceof OutlineItem && ((OutlineItem)parentOutl).imported==parent) {
                                    child.parent = (OutlineItem)parentOutl;
                                }
                            }
                        }
                    }
                    child.writeOutline(outlineRef.number, thisOpen);
                    if (chainFirst==null) {
                        chainFirst = child;
                    }
                    chainLast = child;
                }
            } else {
                for (OutlineItem item : (List<OutlineItem>) outlines) {
                    if (item.imported!=null) {
                        // nodes which had been read out of the source file
                        writeOutlineChildren(item, outlineRef.number);
                    }
                    if (item.level==1) {
                        item.writeOutline(outlineRef.number, thisOpen);
                    }
                }
                for (OutlineItem item : (List<OutlineItem>) outlines) {
                    if (item.imported!=null) {
                        writeParsedEntries(item.imported);
                    }
                }
                total = ownTopCount + count;
            }
            // The root is written last, after its items have their numbers; -1 is written for
            // /First and /Last when no chain exists.
            outlineRef.reset();
            StringBuffer buf = new StringBuffer();
            buf.append(startObjectText(outlineRef.number).toString());
            buf.append("/Count ").append(total).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("/Type /Outlines\n"); //$NON-NLS-1$
            buf.append("/First ").append((chainFirst != null) ? chainFirst.objectRef.number : -1).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("/Last ").append((chainLast != null) ? chainLast.objectRef.number : -1).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append(endObjectText());
            write(buf.toString());
            return outlineRef.number;
        }
        return -1;
    }

    /**
     * Writes the objects the catalog depends on, then the catalog: colour profiles, graphics
     * states, images sorted by sortKey, file attachments, the page tree with all page
     * dictionaries, outlines, named destinations and the AcroForm, in that order. Images go before
     * the page tree because the page resources need their object numbers.
     */
    final private int writeCatalog() {
        if (colorProfiles!=null) {
            for (IccColorSpace cprofile : (Collection<IccColorSpace>) colorProfiles.values()) {
                cprofile.writeProfile();
            }
        }

        if (gStates!=null) {
            for (GraphicsState gState : (List<GraphicsState>) gStates) {
                gState.writeGraphicsState();
            }
        }

        Collection ilist = images.values();
        List<ImageObject> rlist = new ArrayList<ImageObject>(ilist);
        Collections.sort(rlist, new Comparator() {
            public int compare(Object a, Object b) {
                return(((ImageObject)a).sortKey.compareTo(((ImageObject)b).sortKey));
            }
        });
        for (ImageObject img : rlist) {
            if (img.isReleased()) {
                continue;
            }
            if (img.rawData!=null) {
                IndirectObject objRef = newObject();
                img.objectId = objRef.number;
                write(objRef.number + " 0 obj\n"); //$NON-NLS-1$
                flush();
                if (img.colorSpaceData!=null) {
                    img.writeRawImageObject(objRef.number);
                } else {
                    img.writeJpegObject(objRef.number, jpegImages);
                }
                write("endobj\n"); //$NON-NLS-1$
                continue;
            }
            IndirectObject alphaRef = newObject();
            img.maskId = alphaRef.number;
            write(alphaRef.number + " 0 obj\n"); //$NON-NLS-1$
            PixelGrabber pgrab = img.writeImageData(alphaRef.number);
            write("endobj\n"); //$NON-NLS-1$
            // Under subsetting the mask object is still written, but maskId is cleared, so the
            // page resources written later do not list a Mask entry for it.
            if (subsetFonts) {
                img.maskId = -1;
            }
            IndirectObject objRef = newObject();
            img.objectId = objRef.number;
            write(objRef.number + " 0 obj\n"); //$NON-NLS-1$
            img.writeImageObject(objRef.number, pgrab, jpegImages);
            write("endobj\n"); //$NON-NLS-1$
        }

        if (annotations!=null) {
            for (FileAttachment attachment : (List<FileAttachment>) annotations) {
                // An attachment without data is written with -1 for its spec and both appearances.
                if (attachment.isNoData()) {
                    attachment.writeAnnotation(-1, -1, -1);
                    continue;
                }
                // writeParams loads the data; the annotation (its own object) is written before
                // the file spec, which drops the data.
                IndirectObject paramsRef = newObject();
                attachment.writeParams(paramsRef);
                IndirectObject fileRef = newObject();
                attachment.writeEmbeddedFile(fileRef, paramsRef.number);
                IndirectObject specRef = newObject();
                // Normal and rollover appearances are built at the same size.
                IndirectObject normalRef = newObject();
                attachment.writeEmptyStream(normalRef, attachment.bounds.width, attachment.bounds.height);
                IndirectObject rolloverRef = newObject();
                attachment.writeEmptyStream(rolloverRef, attachment.bounds.width, attachment.bounds.height);
                attachment.writeAnnotation(specRef.number, normalRef.number, rolloverRef.number);
                attachment.writeFileSpec(specRef, fileRef.number);
                flush();
            }
        }

        int pagesId = writePagesTree();
        int outlineId = writeOutlines();
        int namesId = writeNamedDestinations();
        int acroFormId = -1;

        if (formFields!=null) {
            int encodingId = writeEncodingDict();
            acroFormId = writeAcroFormFields(writeFormHelvFont(encodingId), encodingId);
        }

        int metadataId = -1;
        if (!subsetFonts && infoEntries!=null) {
        }

        IndirectObject ref = newObject();
        StringBuffer buf = new StringBuffer();
        buf.append(startObjectText(ref.number).toString());
        buf.append("/Pages ").append(pagesId).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append("/Type /Catalog\n"); //$NON-NLS-1$
        if (outlineId > 0) {
            buf.append("/Outlines ").append(outlineId).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append("/PageMode /UseOutlines\n"); //$NON-NLS-1$
        }
        if (metadataId > 0) {
            buf.append("/Metadata ").append(metadataId).append(" 0 R\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (title!=null) {
            buf.append("/ViewerPreferences <</DisplayDocTitle true>>\n");
        }
        if (namesId>0) {
            buf.append("/Names ").append(namesId).append(" 0 R\n");
        }
        if (acroFormId>0) {
            buf.append("/AcroForm ").append(acroFormId).append(" 0 R\n");
        }

        // Scripts named OpenAction are collected into the open action; other scripts go into the
        // additional-actions dictionary.
        String actionCode = ""; //$NON-NLS-1$
        if (javaScripts!=null && javaScripts.size()>0) {
            buf.append("/AA <<");
            for (JavaScriptAction anAction : (List<JavaScriptAction>) javaScripts) {
                if ("OpenAction".equalsIgnoreCase(anAction.getName())) {
                    actionCode = actionCode + anAction.getScript();
                    continue;
                }
                buf.append(anAction.toPdfEntry(ref.number));
            }
            buf.append(">>\n");
        }
        // printdialog adds a print call that shows the dialog, silentprint one without a user
        // interface; the first match wins.
        if (printOption!=null) {
            if (printOption.indexOf("printdialog")>=0) {
                actionCode = actionCode + "this.print(true);"; //$NON-NLS-1$
            } else if (printOption.indexOf("silentprint")>=0) {
                actionCode = actionCode + "this.print({bUI: false, bSilent: true});"; //$NON-NLS-1$
            }
        }
        if (actionCode.length()>0) {
            buf.append("/OpenAction <</JS " + toPdfString(actionCode, ref.number) + "\n");
            buf.append("/S /JavaScript>>\n");
        }

        // The page layout comes from pd4ml.document.view.mode, matched without case; unknown or
        // missing values give OneColumn.
        if (properties!=null) {
            String mode = properties.getProperty("pd4ml.document.view.mode");
            String name = null;
            if ("SinglePage".equalsIgnoreCase(mode)) {
                name = "SinglePage";
            } else if ("OneColumn".equalsIgnoreCase(mode)) {
                name = "OneColumn";
            } else if ("TwoColumnLeft".equalsIgnoreCase(mode)) {
                name = "TwoColumnLeft";
            } else if ("TwoColumnRight".equalsIgnoreCase(mode)) {
                name = "TwoColumnRight";
            } else if ("TwoPageLeft".equalsIgnoreCase(mode)) {
                name = "TwoPageLeft";
            } else if ("TwoPageRight".equalsIgnoreCase(mode)) {
                name = "TwoPageRight";
            }
            if (name!=null) {
                buf.append("/PageLayout /" + name + "\n");
            } else {
                buf.append("/PageLayout /OneColumn\n");
            }
        } else {
            buf.append("/PageLayout /OneColumn\n");
        }

        buf.append(endObjectText());
        write(buf.toString());

        return ref.number;
    }

    // Document Information Dictionary
    final private int writeInfoDict() {
        // Writes the document information dictionary and returns its number. Creator comes from
        // the pd4ml.creator.application system property, or else the producer string. Producer
        // comes from pd4ml.producer.application, or else reuses the encoded Creator when that was
        // already the producer. Custom info entries follow the creation date, with their keys
        // escaped.
        String date = formatDate(properties, false);

        IndirectObject metaRef = newObject();

        StringBuffer buf = new StringBuffer();
        buf.append(startObjectText(metaRef.number).toString());
        write(buf.toString());

        String producer = getProducer();
        boolean creatorModifiable = false;
        String creatorString = null;
        try {
            String property = System.getProperty("pd4ml.creator.application", (String)null);
            if (property!=null && property.length()>0) {
                creatorString = encodeString(property, metaRef.number, false);
            }
        } catch (Throwable e) {
        }
        if (creatorString==null) {
            creatorString = encodeString(producer, metaRef.number, false);
            creatorModifiable = true;
        }
        write("/Creator "); //$NON-NLS-1$
        write(creatorString);
        write("\n"); //$NON-NLS-1$
        // creatorString is kept only when it already holds the encoded producer, so the Producer
        // fallback can reuse it.
        if (!creatorModifiable) {
            creatorString = null;
        }
        try {
            String property = System.getProperty("pd4ml.producer.application", (String)null);
            if (property!=null && property.length()>0) {
                creatorString = encodeString(property, metaRef.number, false);
            }
        } catch (Throwable e) {
        }
        if (creatorString==null) {
            creatorString = encodeString(producer, metaRef.number, false);
        }
        write("/Producer "); //$NON-NLS-1$
        write(creatorString);
        write("\n"); //$NON-NLS-1$

        if (author!=null) {
            write("/Author "); //$NON-NLS-1$
            write(encodeString(author, metaRef.number, false));
            write("\n"); //$NON-NLS-1$
        }
        if (title!=null) {
            write("/Title "); //$NON-NLS-1$
            write(encodeString(title, metaRef.number, false));
            write("\n"); //$NON-NLS-1$
        }
        if (keywords!=null) {
            write("/Keywords "); //$NON-NLS-1$
            write(encodeString(keywords, metaRef.number, false));
            write("\n"); //$NON-NLS-1$
        }
        if (subject!=null) {
            write("/Subject "); //$NON-NLS-1$
            write(encodeString(subject, metaRef.number, false));
            write("\n"); //$NON-NLS-1$
        }

        write("/CreationDate ("); //$NON-NLS-1$

        // The date bytes are encrypted in place under this object's number and written raw between
        // the parentheses; flush first keeps the earlier text ahead of them.
        if (encryptor!=null) {
            flush();
            byte[] data = date.getBytes();
            encryptor.setObjectNumber(metaRef.number);
            encryptor.encrypt(data, data);
            writeEncrypted(data, 0, data.length);
        } else {
            write(date);
        }
        write(")\n"); //$NON-NLS-1$
        if (infoEntries!=null) {
            for (String key : (Set<String>) infoEntries.keySet()) {
                String value = (String) infoEntries.get(key);
                // Keys starting with %%% are not written.
                if (key.startsWith("%%%")) {
                    continue;
                }
                String name = escapeName(key);
                write("/" + name + " ");
                flush();
                write(encodeString(value, metaRef.number, false));
                write("\n");
            }
        }
        write(endObjectText());

        return metaRef.number;
    }

    /**
     * Opens the content stream object of the current Page. It flushes a started page first, writes
     * the object header, records the object on the Page and writes the initial width, colour and
     * cap. On page 1 the diagnostics text is added to pageBuffer unless the pd4ml.disable.diag
     * system property is true.
     */
    protected final IndirectObject startPage() {
        if (pageStarted) {
            flushContentStream();
        }
        IndirectObject objRef = newObject();
        write(objRef.number + " 0 obj\n");
        currentPage.setPageObject(objRef);
        setLineWidth(-1.0F);
        setColor(currentColor, false);
        setRoundCap();
        if (currentPageNumber==1) {
            String disableDiag = null;
            try {
                disableDiag = System.getProperty("pd4ml.disable.diag");
            } catch (Throwable e) {
            }
            if (disableDiag==null || !disableDiag.equalsIgnoreCase("true")) {
                pageBuffer.append(diagnostics.toString());
            }
        }
        pageStarted = true;
        return objRef;
    }

    /**
     * The clip is in device points. Its bottom is raised by footerHeight and its width is one
     * column, or the whole content width when there are no columns.
     */
    protected final void writeClipRect() {
        StringBuffer buf = new StringBuffer();
        // Example: insets left 50, bottom 25, right 25 and top 25 on a 595 x 842 page, with no
        // header, footer or columns, give 50 25 520 792 re W n.
        buf.append(currentPage.insets.left).append(" ");
        buf.append(currentPage.insets.bottom + currentPage.footerHeight).append(" ");
        if (pageColumnWidth>0 && !columnsDisabled) {
            buf.append(pageColumnWidth).append(" ");
        } else {
            buf.append(currentPage.pageWidth - currentPage.insets.left - currentPage.insets.right).append(" ");
        }
        buf.append(currentPage.pageHeight - currentPage.insets.top - currentPage.insets.bottom - currentPage.headerHeight - currentPage.footerHeight).append(" re W n\n");
        pageBuffer.append(buf.toString());
    }

    /**
     * Flips y and scales: layout (x, y) maps to (left + x * s, pageHeight - top - header - y * s).
     * Example: s 0.874, top 25, header 0, y 100 gives 842 - 25 - 87.4 = 729.6.
     */
    public final void writeModifyCTM() {
        StringBuffer buf = new StringBuffer();
        buf.append("% modifyCTM\n");
        buf.append(formatNumber((double) scaleFactor));
        buf.append(" 0 0 ");
        buf.append(formatNumber((double) -scaleFactor));
        buf.append(" ");
        buf.append(currentPage.insets.left);
        buf.append(" ");
        buf.append(pageHeight - currentPage.insets.top - currentPage.headerHeight);
        buf.append(" cm\n");
        pageBuffer.append(buf.toString());
    }

    /**
     * Switches to the next column: pops saveDepth + 1 levels, opens one q, clips to the column and
     * sets the flipped, scaled CTM at the column's left edge. Example: left 50, column width 250,
     * gap 20 and column 1 give x = 50 + 270 = 320. The output goes into contentBuffer, after the
     * previous column's drawing.
     */
    private final void writeShiftCTM() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i<=saveDepth; i++) {
            buf.append("Q\n");
        }
        saveDepth = 0;
        buf.append("q\n% shiftCTM\n");
        buf.append(currentPage.insets.left + (pageColumnWidth + columnGap)*currentColumn).append(" ");
        buf.append(currentPage.insets.bottom + currentPage.footerHeight).append(" ");
        buf.append(pageColumnWidth).append(" ");
        buf.append(currentPage.pageHeight - currentPage.insets.top - currentPage.insets.bottom - currentPage.headerHeight - currentPage.footerHeight).append(" re W n\n");
        // scaleFactor is written with the float's toString here, not through formatNumber.
        buf.append(scaleFactor);
        buf.append(" 0 0 ");
        buf.append(-scaleFactor);
        buf.append(" ");
        buf.append(currentPage.insets.left + (pageColumnWidth + columnGap)*currentColumn);
        buf.append(" ");
        buf.append(pageHeight - currentPage.insets.top - currentPage.headerHeight);
        buf.append(" cm\n");
        contentBuffer.append(buf.toString());
    }

    /**
     * Replaces the transform set by earlier setCTM calls: pops their levels and pushes one q with
     * the new matrix, while null just pops them. Inside a pending table row, the first call
     * converts the translation y from layout to page-relative units and then sets
     * coordinatesAdjusted, so later adjustY calls return their input.
     */
    public final void setCTM(double[] ctm) {

        StringBuffer buf = new StringBuffer();

        if (ctm==null) {
            for (int i = 0; i<ctmDepth; i++) {
                buf.append("Q\n");
            }
            ctmDepth = 0;
        } else {
            if (!coordinatesAdjusted && rowPending) {
                // The caller's array is changed in place.
                ctm[5] = adjustY((float) ctm[5]);
                coordinatesAdjusted = true;
            }
            for (int i = 0; i<ctmDepth; i++) {
                buf.append("Q\n");
            }
            ctmDepth = 1;
            buf.append("q\n% setCTM\n");
            buf.append(formatNumber(ctm[0]));
            buf.append(" ");
            buf.append(formatNumber(ctm[1]));
            buf.append(" ");
            buf.append(formatNumber(ctm[2]));
            buf.append(" ");
            buf.append(formatNumber(ctm[3]));
            buf.append(" ");
            buf.append(formatNumber(ctm[4]));
            buf.append(" ");
            buf.append(formatNumber(ctm[5]));
            buf.append(" ");
            buf.append(" cm\n");
        }
        contentBuffer.append(buf.toString());
    }

    /**
     * Nests a transform on top of the current ones, and null pops the last one. Calls must pair
     * up, since ctmDepth counts them for setCTM.
     */
    public final void concatCTM(double[] ctm) {

        StringBuffer buf = new StringBuffer();

        if (ctm==null) {
            ctmDepth--;
            buf.append("Q\n");
        } else {
            ctmDepth++;
            buf.append("q\n% concatCTM\n");
            buf.append(formatNumber(ctm[0]));
            buf.append(" ");
            buf.append(formatNumber(ctm[1]));
            buf.append(" ");
            buf.append(formatNumber(ctm[2]));
            buf.append(" ");
            buf.append(formatNumber(ctm[3]));
            buf.append(" ");
            buf.append(formatNumber(ctm[4]));
            buf.append(" ");
            buf.append(formatNumber(ctm[5]));
            buf.append(" ");
            buf.append(" cm\n");
        }
        contentBuffer.append(buf.toString());
    }

    /**
     * Writes the open page's content stream under the page object's number, encoded as
     * Windows-1252, and resets the buffers and flags for the next page. Characters that
     * Windows-1252 cannot encode become question marks in the stream. It does nothing when no page
     * is started.
     */
    private final void flushContentStream() {
        if (!pageStarted) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        // The main content sits in its own q/Q pair, then one Q follows for each level still
        // counted in saveDepth, then trailingBuffer outside those levels.
        buf.append("q\n").append(pageBuffer.toString()).append("% main stream\n").append(contentBuffer.toString()).append("Q\n");
        for (int i = 0; i<saveDepth; i++) {
            buf.append("Q\n");
        }
        buf.append(trailingBuffer.toString());
        trailingBuffer = new StringBuffer();
        saveDepth = 0;
        writeEncodedStream(buf.toString().getBytes(Charset.forName("WINDOWS-1252")), currentPage.pageObject.number);

        contentBuffer = new StringBuffer();
        pageStarted = false;
        contentPrepared = false;
        if (cacheImagesInTmpDir) {
            writeImages();
        }
    }

    /**
     * Creates an empty Page from the current geometry, starts it and writes its stream at once;
     * the returned object is the page object for a page that had none. currentPage is left
     * pointing to the new empty Page.
     */
    private final IndirectObject buildPageObject() throws Exception {
        currentPage = new Page(pageWidth, pageHeight, viewportHeight, pageInsets, contentMargins, columnWidth, scaleFactor, true);
        IndirectObject returnRef = startPage();
        flushContentStream();
        return returnRef;
    }

    /**
     * The x shift goes into the stream as a translation. The y shift is not written but added to
     * moveOffset, so later adjustY calls carry it. Zero for both does nothing.
     */
    public final void moveOrigin(int ox, int oy) {
        if (ox==0&&oy==0) return;
        StringBuffer buf = new StringBuffer();
        buf.append("1 0 0 1 ").append(ox).append(" ").append(0).append(" cm %move origin\n");
        contentBuffer.append(buf.toString());
        moveOffset += oy;
    }

    public void resetPositions() {
        moveOffset = 0;
        currentOffset = 0;
    }

    /**
     * Positions the vertical origin from a column position in points: moveOffset = pageBodyHeight
     * - columnOffset / scaleFactor - pageOffset + 1. Example: body 906, columnOffset 87.4, scale
     * 0.874 and pageOffset 0 give 807. The clip bottom is cleared.
     */
    public void setCursor(double columnOffset, int pageOffset) {
        moveOffset = pageBodyHeight - (int)(columnOffset / scaleFactor) - pageOffset + 1;
        clipBottom = -1000000;
    }

    public void scrollBack(int height) {
        currentOffset -= height;
    }

    /**
     * Enters or leaves probe mode, which lays content out as if on a fresh page without moving the
     * real position. The outermost entry saves moveOffset, currentOffset, the breaks and
     * remainingHeight, moves currentOffset to the start of the current page and gives the whole
     * body height; nested entries only count. Example: page 3 with body 900 gives currentOffset
     * 1800.
     */
    public void setProbing(boolean probing) {
        if (probing) {
            probeDepth++;
            if (this.probing) {
                return;
            }
            savedMoveOffset = moveOffset;
            savedCurrentOffset = currentOffset;
            savedKeepBreak = keepBreak;
            savedLineBreak = lineBreak;
            savedTableBreak = tableBreak;
            savedRemaining = remainingHeight;
            this.probing = true;
            moveOffset = 0;
            currentOffset = (currentPageNumber-1)*pageBodyHeight;
            keepBreak = pageBodyHeight;
            tableBreak = pageBodyHeight;
            lineBreak = pageBodyHeight;
            remainingHeight = pageBodyHeight;
        } else {
            // An exit while not probing, or one that leaves nested probes open, returns after
            // decrementing the counter; the matching outermost exit restores the saved values.
            if (--probeDepth>0 || !this.probing) {
                return;
            }
            probeDepth=0;
            moveOffset = savedMoveOffset;
            currentOffset = savedCurrentOffset;
            keepBreak = savedKeepBreak;
            lineBreak = savedLineBreak;
            tableBreak = savedTableBreak;
            remainingHeight = savedRemaining;
            this.probing = false;
        }
    }

    /**
     * Zeroes remainingHeight and the breaks, so drawing calls treat every position as beyond the
     * page until something resets them.
     */
    public void resetLimits() {
        keepBreak = 0;
        tableBreak = 0;
        lineBreak = 0;
        remainingHeight = 0;
    }

    // a negative extent selects plain scaling, otherwise the viewport is rotated
    public boolean updateCTM(double scaleX, double shearY, double shearX,
          double scaleY, double translateX, double translateY, double extent) {
        // Pushes a q and a transform into contentBuffer and counts it in saveDepth; the caller
        // pops it with restoreGraphicsState. In scale mode the translate y is converted to
        // page-relative units, and when it lies at or beyond remainingHeight nothing is written
        // and false is returned.
        StringBuffer buf = new StringBuffer();
        if (extent<0) {
            int weakDeviceY = toAdjustedY((int) translateY);
            if (weakDeviceY>=remainingHeight) {
                return false;
            }
            buf.append("q\n% updateCTM (scale)\n");
            adjustSaveDepth(1);
            buf.append(formatNumber(scaleX));
            buf.append(" ");
            buf.append(0);
            buf.append(" ");
            buf.append(0);
            buf.append(" ");
            buf.append(formatNumber(scaleY));
            buf.append(" ");
            buf.append(formatNumber(translateX));
            buf.append(" ");
            buf.append(formatNumber((double) weakDeviceY));
            buf.append(" cm\n");
            contentBuffer.append(buf.toString());
            return true;
        }
        int weakDeviceY = toAdjustedY((int) translateY);
        buf.append("q\n% updateCTM (as a rule, rotate viewport)\n");
        adjustSaveDepth(1);
        // In rotation mode the matrix is applied around the point: it is shifted by extent along
        // x, or along y with shearY negated when shearX is positive, and then translated back by
        // the point. Example: extent 200 and shearX 0 give an extra x shift of 200.
        double dx = extent;
        double dy = 0;
        if (shearX>0) {
            shearY = -shearY;
            dy = extent;
            dx = 0;
        }

        buf.append(formatNumber(scaleX));
        buf.append(" ");
        buf.append(formatNumber(shearY));
        buf.append(" ");
        buf.append(formatNumber(shearX));
        buf.append(" ");
        buf.append(formatNumber(scaleY));
        buf.append(" ");
        buf.append(formatNumber(translateX+dx));
        buf.append(" ");
        buf.append(formatNumber(weakDeviceY+dy));
        buf.append(" cm\n");

        buf.append(1);
        buf.append(" ");
        buf.append(0);
        buf.append(" ");
        buf.append(0);
        buf.append(" ");
        buf.append(1);
        buf.append(" ");
        buf.append(formatNumber(-translateX));
        buf.append(" ");
        buf.append(-weakDeviceY);
        buf.append(" cm\n");
        contentBuffer.append(buf.toString());
        return true;
    }

    /**
     * Pushes a graphics state and counts it; pair it with restoreGraphicsState.
     */
    public final void saveState() {
        StringBuffer buf = new StringBuffer("q\n");
        adjustSaveDepth(1);
        contentBuffer.append(buf.toString());
    }

    /**
     * Pops one graphics state, then writes the colour, cap 2 and current line width again.
     */
    public final void restoreGraphicsState() {
        StringBuffer buf = new StringBuffer("Q\n");
        adjustSaveDepth(-1);
        contentBuffer.append(buf.toString());
        // restore the state lost with the graphics state pop
        setColor(currentColor, false);
        setLineCap(2);
        setLineWidth(-1.0F);
    }

    /**
     * Starts a clip for the shape. null pops one level and clears clipBottom. A Rectangle2D.Float
     * clips at its integer bounds without y conversion and pushes one level; a GeneralPath is
     * written as a clip path by drawShape without a new level; other non-polygon shapes clip to
     * their bounds through clipRectangle.
     */
    public final void clipShape(Shape shape) {
        if (shape==null) {
            contentBuffer.append("Q\n");
            adjustSaveDepth(-1);
            clipBottom = -1000000;
            return;
        }
        if (shape instanceof Rectangle2D.Float) {
            StringBuffer buf = new StringBuffer();
            Rectangle r = ((Rectangle2D.Float)shape).getBounds();
            buf.append("q\n");
            buf.append(r.x).append(" ");
            buf.append(r.y).append(" ");
            buf.append(r.width).append(" ");
            buf.append(r.height).append(" re W n\n");
            adjustSaveDepth(1);
            contentBuffer.append(buf.toString());
            return;
        }
        if (shape instanceof GeneralPath) {
            drawShape(shape, false, true);
            return;
        }
        if (!(shape instanceof Polygon)) {
            clipRectangle(shape.getBounds());
            return;
        }
        Polygon polygon = (Polygon)shape;
        StringBuffer buf = new StringBuffer();
        boolean suspend = false;
        // With a level open and no moveOffset, the previous clip is popped first so the new clip
        // replaces it instead of intersecting it. That Q also drops colour, cap and width, which
        // are written again at the end.
        if (getSaveDepth()>0 && moveOffset==0) {
            adjustSaveDepth(-1);
            buf.append("Q\n");
            suspend = true;
        }
        buf.append("q\n");
        adjustSaveDepth(1);
        for (int i = 0; i < polygon.npoints; i++) {
            int px = polygon.xpoints[i];
            int py = toAdjustedY(polygon.ypoints[i]);
            buf.append(px).append(" ");
            buf.append(py).append(" ");
            if (i==0) {
                buf.append(" m\n");
            } else {
                buf.append(" l\n");
            }
        }
        // The path is closed by a line back to the first point, and W n sets the clip without
        // painting.
        if (polygon.npoints>0) {
            // close path
            buf.append(polygon.xpoints[0]).append(" ");
            buf.append(toAdjustedY(polygon.ypoints[0])).append(" ");
            buf.append(" l\n");
        }
        buf.append(" W n\n");
        contentBuffer.append(buf.toString());
        if (suspend) {
            setColor(currentColor, false);
            setLineCap(2);
            setLineWidth(-1.0F);
        }
    }

    /**
     * Clips to a layout rectangle converted to page-relative y, replacing an open clip level when
     * moveOffset is 0, as clipShape does. clipBottom becomes the rectangle's bottom plus one,
     * except for an empty rectangle or one at the origin as tall as the scroll limit, the page or
     * remainingHeight, which count as no clip. Example: y 100 and height 50 with no offset give
     * clipBottom 151.
     */
    public final void clipRectangle(Rectangle rect) {
        Rectangle rd = (Rectangle) rect.clone();
        rd.y = toAdjustedY(rect.y);
        StringBuffer buf = new StringBuffer();

        boolean suspend = false;
        if (getSaveDepth()>0 && moveOffset==0) {
            adjustSaveDepth(-1);
            buf.append("Q\n");
            suspend = true;
        }

        if (rect.height==0
            || (rect.x==0&&rect.y==0)
            &&(rect.height==scrollLimit
                    ||rect.height==currentPage.pageHeight
                    ||rect.height==remainingHeight)) {
            clipBottom = -1000000;
        } else {
            clipBottom = rd.y + rect.height + 1;
        }

        buf.append("q\n");
        buf.append(rd.x).append(" ");
        // A top lying above minus remainingHeight is written as 0.
        buf.append(rd.y < -remainingHeight ? 0 : rd.y).append(" ");
        buf.append(rd.width).append(" ");
        buf.append(rd.height).append(" re W n\n");
        adjustSaveDepth(1);
        contentBuffer.append(buf.toString());
        if (suspend) {
            setColor(currentColor, false);
            setLineCap(2);
            setLineWidth(-1.0F);
        }
    }

    /**
     * Draws a glyph vector as text. It selects the glyph vector's font from the resource cache and
     * registers it on the page; with custom fonts and a TrueType page font it turns the glyph
     * codes back into a string for drawText. Without those, nothing is drawn.
     */
    public void drawGlyphs(GlyphVector glyphvector, int i, int j)
    {
        Font fa = glyphvector.getFont();

        setFont(resourceCache.getFontMetrics(new String[]{fa.getName()}, fa.getStyle(), fa.getSize(), true, null));
        String fontName = currentFont.getFontName();
        if (currentFont instanceof PdfTrueTypeFont) {
            fontName = "TT"+fontName;
        }
        currentPage.addFont(fontName, currentFont);

        int [] c = glyphvector.getGlyphCodes(0, glyphvector.getNumGlyphs(), null);

        if (hasCustomFonts() && currentPage.font instanceof PdfTrueTypeFont) {
            String ustring = ((PdfTrueTypeFont)currentPage.font).getTrueType().convertToString(c, true);
            drawText(i, j, ustring, false);
        }
    }

    /**
     * Tells whether a block of the given height at a layout y ends by remainingHeight; hasRoom
     * below makes the same test without the exception for tall blocks.
     */
    public boolean fitsOnPage(int pageHeight, int height) {
        if (toAdjustedY(pageHeight) + height > remainingHeight) {
            // a block higher than the page is taken as it is
            if (height>remainingHeight) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean hasRoom(int pageHeight, int height) {
        if (toAdjustedY(pageHeight) + height > remainingHeight) {
            return false;
        }
        return true;
    }

    /**
     * Draws one text line at a layout position, or at page-relative coordinates when direct is
     * set. Non-direct text is skipped above the page, inside reservedSpace when the conversion
     * moved it, and at or below clipBottom. Text starting at or beyond remainingHeight lowers the
     * breaks to its top, the baseline minus the font size. Example: yref 910, size 12 and
     * remainingHeight 906 give breaks of 898.
     */
    final public void drawText(int devicex, int devicey, String text, boolean direct) {
        float yref;
        if (direct) {
            yref = devicey;
        } else {
            yref = toAdjustedY(devicey);
            float target = yref - fontSize;
            // A line was drawn on the previous page when its baseline lies at or above this page
            // start; its top may stick out above it when the page starts at a block.
            if (yref < 0 || yref<=reservedSpace && yref!=devicey) {
                return;
            }
            if (clipBottom>-1000000 && yref>=clipBottom) {
                return;
            }
            if (yref >= remainingHeight) {
                updateKeepBreak((int) target);
                updateTableBreak((int) target);
                updateLineBreak((int) target);
                return;
            }
        }
        drawTextLine(devicex, yref, text, direct);
    }

    /**
     * Writes a text object for the line. The 1 0 0 -1 matrix flips y back so glyphs stand upright
     * inside the y-down page transform, and Td places the start at devicex. TrueType text is
     * written as hex glyph codes and recorded for subsetting, other text as a Windows-1252 string.
     * Direct text goes to the page's own content, other text to contentBuffer.
     */
    final public void drawTextLine(float devicex, float devicey, String text, boolean direct) {

        // null, empty and whitespace-only text is ignored.
        if (text==null||text.trim().length()==0) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        // A page without a font gets the current one registered.
        if (currentPage.font==null) {
            currentPage.addFont(currentFont.getFontName() + currentFont.getStyleSuffix(), currentFont);
        }
        prepareContent();

        currentPage.setDirty(true);
        if (hasCustomFonts() && currentFont instanceof PdfTrueTypeFont) {
            ((PdfTrueTypeFont)currentFont).setUsedText(text);

            StringBuffer str = new StringBuffer();
            StringTokenizer st = new StringTokenizer(text, "\n");
            boolean first = true;
            while (st.hasMoreTokens()) {
                if (!first) {
                    str.append("> Tj\n\t0 -" + fontSize).append(" TD\n\t<");
                }
                String ustring = st.nextToken();
                if (ustring.length()<1) {
                    continue;
                }
                str.append(((PdfTrueTypeFont)currentPage.font).getTrueType().convertToHex(ustring));
                first = false;
            }
            buf.append("q\n\t")
                    .append("1 0 0 -1 0 ").append(devicey).append(" cm\n\t") //$NON-NLS-1$
					.append("BT\n\t").append(devicex).append(" ") //$NON-NLS-1$
					.append(0).append(" Td\n\t") //$NON-NLS-1$
					.append("/").append(currentFont.getResourceName()) //$NON-NLS-1$
					.append(" ").append(fontSize).append(" Tf\n\t"); //$NON-NLS-1$
            // Italic is emulated by shearing the text matrix.
            if (italic) {
                 buf.append("1 0 0.21256 1 " + devicex + " " + 0 + " Tm\n\t");
            }
            // Bold is emulated with render mode 2, fill and stroke, at a stroke width of fontSize
            // / 40, which is 0.3 points at size 12; mode and width are set back after the text.
            if (bold) {
                float bf = fontSize/40f;
                buf.append("2 Tr\n\t");
                buf.append(formatNumber((double) bf));
                buf.append(" w\n\t"); //$NON-NLS-1$
            }
            buf.append("<") //$NON-NLS-1$
                    .append(str.toString())
					.append("> Tj\n\t"); //$NON-NLS-1$
            if (bold) {
                buf.append("0 Tr\n\t1 w\n\t"); //$NON-NLS-1$
            }
            if (italic) {
                buf.append("1 0 0 1 0 0 Tm\n\t"); //$NON-NLS-1$
            }
            buf.append("ET\n") //$NON-NLS-1$
                    .append("Q\n"); //$NON-NLS-1$
        } else {
            try {
            String jstring = escapeString(text);
            StringBuffer str = new StringBuffer();
            char[] chars = jstring.toCharArray();
            for (int i = 0; i<chars.length; i++) {
                boolean skipStandard = false;
                int skipEncoding = 0;
                // A few characters are written as fixed bytes or dropped. skipEncoding is a signed
                // byte written as an octal escape, so -120 gives \210, 32 gives \40 and -71 gives
                // \271; the zero-width non-joiner and joiner give nothing.
                switch(chars[i]) {
                    case '\u0402':
                        skipEncoding = -120;
                        skipStandard = true;
                        break;
                    case '\u2002': // en space
                    case '\u2003': // em space
                    case '\u2009': // thin space
                    case '\u200E':  // left-to-right mark
                    case '\u200F':  // right-to-left mark
                        skipEncoding = 32;
                        // fall through
                    case '\u200c':
                    case '\u200d':
                        skipStandard = true;
                        break;
                    case '\u2116':
                        skipEncoding = -71;
                        skipStandard = true;
                        break;
                    default:
                        break;
                }
                if (skipStandard && skipEncoding!=0) {
                    str.append("\\" + Integer.toOctalString(0xFF&skipEncoding));
                }
                if (!skipStandard) {
                    // Other characters are encoded in Windows-1252. Bytes above 127 become octal
                    // escapes, e.g. the euro sign gives \200; a character it cannot encode stays and
                    // becomes "?" when the stream is written in Windows-1252.
                    byte[] bytes = new String("" + chars[i]).getBytes("WINDOWS-1252");
                    if (bytes.length>0 && bytes[0]<0) {
                        str.append("\\" + Integer.toOctalString(0xFF&bytes[0]));
                    } else if (bytes[0]=='\n') {
                        // A newline ends the current string and moves down by one font size.
                        str.append(") Tj\n\t0 -" + fontSize).append(" TD\n\t(");
                    } else {
                        str.append(chars[i]);
                    }
                }
            }
            buf.append("q\n\t") //$NON-NLS-1$
                    .append("1 0 0 -1 0 ").append(devicey).append(" cm\n\t") //$NON-NLS-1$
					.append("BT\n\t").append(devicex).append(" ") //$NON-NLS-1$
					.append(0).append(" Td\n\t") //$NON-NLS-1$
					.append("/").append(currentFont.getResourceName()) //$NON-NLS-1$
					.append(" ").append(fontSize).append(" Tf\n\t") //$NON-NLS-1$
					.append("(") //$NON-NLS-1$
                    .append(str.toString())
					.append(") Tj\n\t") //$NON-NLS-1$
					.append("ET\n") //$NON-NLS-1$
                    .append("Q\n"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace(System.err);
            }
        }

        if (direct) {
            currentPage.content.append(buf.toString());
        } else {
            contentBuffer.append(buf.toString());
        }

        currentPage.setDirty(true);
    }

    /**
     * Adds an outline entry for a destination at a layout y on the current page. Entries above the
     * page or in reservedSpace are dropped, and one whose line would reach remainingHeight lowers
     * the breaks and is left for the next page. A destination name already present, compared by
     * hash, is not added again; otherwise the item is chained after the last item in the list.
     */
    public void addOutlineItem(int pageHeight, String destinationName, String title) {
        if(destinationName==null && title==null) {
            return;
        }
        int yref = toAdjustedY(pageHeight);
        if (yref<0||yref<reservedSpace) {
            return;
        }
        if (yref + fontSize >= remainingHeight) {
            updateKeepBreak(yref);
            updateTableBreak(yref);
            updateLineBreak(yref);
            return;
        }
        OutlineItem lastItem = null;
        if (outlines==null) {
            outlines = new ArrayList<>();
        } else {
            // The last element of the list is taken whatever its level.
            lastItem = (OutlineItem)outlines.get(outlines.size() - 1);
        }
        // The title defaults to the destination name.
        if (title==null||title.length()==0) {
            title = destinationName;
        }
        // Device y in points, measured up from the page bottom through convertY.
        int devicey = convertY(yref);
        // Items are deduplicated by destination name hash; a null name hashes to 0.
        int hashCode = destinationName==null?0:destinationName.hashCode();
        for (OutlineItem item : (List<OutlineItem>) outlines) {
            if (item.hash==hashCode) {
                return;
            }
        }
        OutlineItem item = new OutlineItem(destinationName, title, currentPageNumber, currentPageNumber, devicey, 1);
        item.hash = hashCode;
        outlines.add(item);

        if (lastItem != null) {
            lastItem.nextSibling = item.objectRef.number;
            item.prevSibling = lastItem.objectRef.number;
        }
    }

    /**
     * Adds an outline node on the current page without a position check. A level-1 node is chained
     * after the last level-1 item, and a deeper node is hung under the item ensureLevel returns
     * for its level. The hash comes from the title.
     */
    public void addOutlineNode(String title, int level, String label) {
        if(label==null && title==null) {
            return;
        }
        OutlineItem lastItem = null;
        if (outlines==null) {
            outlines = new ArrayList<>();
        }
        int hashCode = title==null?0:title.hashCode();
        for (OutlineItem item : (List<OutlineItem>) outlines) {
            if (item.level==1) {
               lastItem = item;
            }
        }
        OutlineItem item = new OutlineItem(title, label, hashCode, currentPageNumber, 0, level);
        if(level==1) {
            outlines.add(item);
            if (lastItem != null) {
                lastItem.nextSibling = item.objectRef.number;
                item.prevSibling = lastItem.objectRef.number;
            }
        } else {
            OutlineItem leveledRoot = item.ensureLevel(level);
            outlines.add(item);
            leveledRoot.addChild(item);
        }
    }

    /**
     * Like addOutlineItem for a section with a caller-given hash and level: a hash already present
     * is dropped, level 1 is chained after the last level-1 item, and deeper levels go under their
     * level root.
     */
    public void addOutlineSection(int pageHeight, int level, String title, int hashCode) {
        if(title==null && level<0) {
            return;
        }
        int yref = toAdjustedY(pageHeight);
        if (yref<0||yref<reservedSpace) {
            return;
        }
        if (yref + fontSize >= remainingHeight) {
            updateKeepBreak(yref);
            updateTableBreak(yref);
            updateLineBreak(yref);
            return;
        }
        OutlineItem lastItem = null;
        if (outlines==null) {
            outlines = new ArrayList<>();
        }
        int devicey = convertY(yref);
        for (OutlineItem item : (List<OutlineItem>) outlines) {
            if (item.hash==hashCode) {
                return;
            }
            if (item.level==1) {
               lastItem = item;
            }
        }
        OutlineItem item = new OutlineItem(null, title, currentPageNumber, currentPageNumber, devicey, level);
        item.hash = hashCode;
        if(level==1) {
            outlines.add(item);
            if (lastItem != null) {
                lastItem.nextSibling = item.objectRef.number;
                item.prevSibling = lastItem.objectRef.number;
            }
        } else {
            OutlineItem leveledRoot = item.ensureLevel(level);
            outlines.add(item);
            leveledRoot.addChild(item);
        }
    }

    /**
     * Registers a named destination at a layout y on the current page. Positions at or beyond
     * remainingHeight lower the breaks and wait for the next page, and the first registration of a
     * name is kept.
     */
    public void addNamedDestination(int pageHeight, String name) {
        int yref = toAdjustedY(pageHeight);
        if (yref<0||yref<reservedSpace) {
            return;
        }
        if (yref >= remainingHeight) {
            updateKeepBreak(yref);
            updateTableBreak(yref);
            updateLineBreak(yref);
            return;
        }
        if (namedDestinations==null) {
            namedDestinations = new HashMap<>();
        }
        int devicey = convertY(yref);
        if (namedDestinations.get(name)!=null) {
            return;
        }
        NamedDestination dest = new NamedDestination(name, currentPageNumber, devicey);
        namedDestinations.put(name, dest);
    }

    /**
     * Adds a file attachment annotation at a layout rectangle on the current page, turned into
     * points: x from the left inset, y through convertY, width and height scaled. Example: x 100,
     * width 50 and height 20 at scale 0.874 with left inset 50 give x 137, width 43 and height 17.
     */
    public void addImageAt(Rectangle r, byte[] iconData, int iconType, URL linkable, String label, String alt, String mime) {
        int yref = toAdjustedY((int) r.getY());
        if (yref<0||yref<reservedSpace) {
            return;
        }
        if (yref + fontSize >= remainingHeight) {
            updateKeepBreak(yref);
            updateTableBreak(yref);
            updateLineBreak(yref);
            return;
        }
        int devicex = convertX((int) r.getX());
        int devicey = convertY(yref);
        int width = (int) (r.getWidth() * scaleFactor);
        int height = (int) (r.getHeight() * scaleFactor);
        Rectangle ra = new Rectangle(devicex, devicey, width, height);
        FileAttachment flink = new FileAttachment("", currentPageNumber, ra, label, alt, iconData, iconType, linkable, mime);
        if (annotations==null) {
            annotations = new ArrayList<>();
        }
        annotations.add(flink);
        currentPage.addAttachment(flink);
    }

    public void addJavaScript(String name, String scriptText) {
        if (javaScripts==null) {
            javaScripts = new ArrayList<>();
        }
        JavaScriptAction action = new JavaScriptAction(name, scriptText);
        javaScripts.add(action);
    }

    /**
     * Adds a form field at a layout rectangle with the same position checks as addImageAt. Radio
     * buttons (formKey 3) are grouped by name: the first field in the list with that name becomes
     * the group, each button is added as its kid, and the kid is the one placed on the page.
     */
    public void addFormField(int formKey, Rectangle fieldBounds, String value, String name, boolean readonly, List available, boolean multiple, boolean required, int modes) {
        int yref = toAdjustedY((int) fieldBounds.getY());
        if (yref<0||yref<reservedSpace) {
            return;
        }
        if (yref + fontSize >= remainingHeight) {
            updateKeepBreak(yref);
            updateTableBreak(yref);
            updateLineBreak(yref);
            return;
        }
        int devicex = convertX((int) fieldBounds.getX());
        int devicey = convertY(yref);
        int width = (int) (fieldBounds.getWidth() * scaleFactor);
        int height = (int) (fieldBounds.getHeight() * scaleFactor);
        Rectangle ra = new Rectangle(devicex, devicey, width, height);
        // radio buttons of one name share a group field
        if (formKey==3) {
            if (formFields==null) {
                formFields = new ArrayList<>();
            }
            FormField group = null;
            for (FormField field : (List<FormField>) formFields) {
                if (name!=null && name.equals(field.fieldName)) {
                    group = field;
                    break;
                }
            }
            if (group==null) {
                group = new FormField(name, currentPageNumber, formKey, value, ra, readonly, available, multiple, required, modes);
                formFields.add(group);
            }
            FormField kid = group.addKid(name, value, ra, readonly);
            currentPage.addField(kid);
            return;
        }
        FormField field = new FormField(name, currentPageNumber, formKey, value, ra, readonly, available, multiple, required, modes);
        if (formFields==null) {
            formFields = new ArrayList<>();
        }
        formFields.add(field);
        currentPage.addField(field);
    }

    /**
     * An anchor is an annotation without icon data, with the anchor as its alt text.
     */
    public void addAnchor(Rectangle r, String anchor) {
        addImageAt(r, null, 0, null, null, anchor, null);
    }

    /**
     * Adds a link annotation when a destination is given; without one, nothing is added.
     */
    public void addLinkAnnotation(Rectangle rcOnPage, String fileAttachmentRef, URL linkLocator, String destinationHash) {
        if (destinationHash!=null) {
            int yref = toAdjustedY((int) rcOnPage.getY());
            if (yref<0||yref<reservedSpace) {
                return;
            }
            if (yref + fontSize >= remainingHeight) {
                updateKeepBreak(yref);
                updateTableBreak(yref);
                updateLineBreak(yref);
                return;
            }
            int devicex = convertX((int) rcOnPage.getX());
            int devicey = convertY(yref);
            int width = (int) (rcOnPage.getWidth() * scaleFactor);
            int height = (int) (rcOnPage.getHeight() * scaleFactor);
            Rectangle ra = new Rectangle(devicex, devicey, width, height);
            LinkAnnotation link = new LinkAnnotation(destinationHash, fileAttachmentRef, linkLocator, currentPageNumber, ra);
            linkAnnotations.add(link);
        }
    }

    /**
     * Example: page 842, top 25, header 0, yref 100, scale 0.874 gives 730.
     */
    private int convertY(int yref) {
        return pageHeight - currentPage.insets.top - currentPage.headerHeight - (int)(yref * scaleFactor);
    }

    /**
     * Example: left inset 50, xref 100 and scale 0.874 give 137.
     */
    private int convertX(int xref) {
        return currentPage.insets.left + (int)(xref * scaleFactor);
    }

    /**
     * Draws an ellipse in the box at a layout position as four cubic Bezier quarters, starting at
     * the top centre. An 8 x 8 box is drawn as 4 x 4 at its centre. The visibility tests are
     * skipped when the row transform has already been applied; b* fills and strokes the closed
     * path, s only strokes it.
     */
    public void drawOval(float devicex, float devicey, float width, float height, boolean fill) {

        if (width==8 && height==8) {
            width = 4;
            height = 4;
            devicex += 2;
            devicey += 2;
        }
        float deviceY = adjustY(devicey);
        if (!coordinatesAdjusted) {
            if (deviceY-1 > tableBreak) {
                return;
            }
            if (!(new Rectangle((int) devicex, (int) deviceY-1, (int) width, (int)height+1)).intersects(new Rectangle(0, reservedSpace, columnWidth*(columnCount+1), remainingHeight-reservedSpace))) {
                return;
            }
        }

        float rx = width / 2.0f;
        float ry = height / 2.0f;
        float cx = devicex + rx;
        float cy = deviceY + ry;
        // Bezier control point distance for a quarter ellipse
        float kx = 0.5522422f * rx;
        float ky = 0.5522422f * ry;

        StringBuffer buf = new StringBuffer();
        buf.append(formatNumber((double) cx)).append(' ').append(formatNumber((double) (cy - ry))).append(" m\n")
            .append(formatNumber((double) (cx + kx))).append(' ').append(formatNumber((double) (cy - ry))).append(' ')
            .append(formatNumber((double) (cx + rx))).append(' ').append(formatNumber((double) (cy - ky))).append(' ')
            .append(formatNumber((double) (cx + rx))).append(' ').append(formatNumber((double) cy)).append(" c\n")
            .append(formatNumber((double) (cx + rx))).append(' ').append(formatNumber((double) (cy + ky))).append(' ')
            .append(formatNumber((double) (cx + kx))).append(' ').append(formatNumber((double) (cy + ry))).append(' ')
            .append(formatNumber((double) cx)).append(' ').append(formatNumber((double) (cy + ry))).append(" c\n")
            .append(formatNumber((double) (cx - kx))).append(' ').append(formatNumber((double) (cy + ry))).append(' ')
            .append(formatNumber((double) (cx - rx))).append(' ').append(formatNumber((double) (cy + ky))).append(' ')
            .append(formatNumber((double) (cx - rx))).append(' ').append(formatNumber((double) cy)).append(" c\n")
            .append(formatNumber((double) (cx - rx))).append(' ').append(formatNumber((double) (cy - ky))).append(' ')
            .append(formatNumber((double) (cx - kx))).append(' ').append(formatNumber((double) (cy - ry))).append(' ')
            .append(formatNumber((double) cx)).append(' ').append(formatNumber((double) (cy - ry))).append(" c\n");

        if (fill) {
            buf.append("b*\n");
        } else {
            buf.append("s\n");
        }
        prepareContent();
        contentBuffer.append(buf.toString());

        currentPage.setDirty(true);
    }

    /**
     * Strokes a rectangle offset by half the line width: with width 1, a box at 10, 20 starts at
     * 10.5, 20.5. Boxes below tableBreak or outside the band between reservedSpace and
     * remainingHeight, columnWidth times (columnCount + 1) wide, are skipped.
     */
    public final void drawRect(float devicex, float devicey, float width, float height) {
        float deviceY = adjustY(devicey);
        if (deviceY-1 > tableBreak) {
            return;
        }
        if (!(new Rectangle((int) devicex, (int) deviceY, (int) width, (int) height)).intersects(new Rectangle(0, reservedSpace, columnWidth*(columnCount+1), remainingHeight-reservedSpace))) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        buf.append(devicex + lineWidth/2).append(" ");
        buf.append(deviceY + lineWidth/2).append(" ");
        buf.append(width).append(" ");
        buf.append(height).append(" re\nS\n");
        prepareContent();
        contentBuffer.append(buf.toString());
        currentPage.setDirty(true);
    }

    /**
     * True when a strip of the given height at a layout y overlaps the band from reservedSpace to
     * remainingHeight.
     */
    public final boolean isVisible(int offsetY, int height) {
        int deviceY = toAdjustedY(offsetY);
        if (!(new Rectangle(0, deviceY, 10, height)).intersects(new Rectangle(0, reservedSpace, columnWidth*(columnCount+1), remainingHeight-reservedSpace))) {
            return false;
        }
        return true;
    }

    /**
     * Draws a rectangle with elliptic corners of radius arcWidth / 2 by arcHeight / 2, alternating
     * a straight edge and a Bezier corner clockwise from the end of the top-left corner. 8 x 8
     * boxes are shrunk as in drawOval.
     */
    public void drawRoundRect(float devicex, float devicey, float width, float height, float arcWidth, float arcHeight, boolean fill) {

        if (width==8 && height==8) {
            width = 4;
            height = 4;
            devicex += 2;
            devicey += 2;
        }
        float deviceY = adjustY(devicey);
        if (!coordinatesAdjusted) {
            if (deviceY-1 > tableBreak) {
                return;
            }
            if (!(new Rectangle((int) devicex, (int) deviceY-1, (int) width, (int) height+1)).intersects(new Rectangle(0, reservedSpace, columnWidth*(columnCount+1), remainingHeight-reservedSpace))) {
                return;
            }
        }

        float rx = arcWidth / 2.0f;
        float ry = arcHeight / 2.0f;
        float startX = devicex + rx;
        float startY = deviceY + ry;
        // Bezier control point distance for a quarter ellipse
        float kx = 0.5522422f * rx;
        float ky = 0.5522422f * ry;

        StringBuffer buf = new StringBuffer();
        buf.append(formatNumber((double) startX)).append(' ').append(formatNumber((double) (startY - ry))).append(" m\n");
        float rightX = startX + (width - rx * 2.0f);
        buf.append(formatNumber((double) rightX)).append(' ').append(formatNumber((double) (startY - ry))).append(" l\n");
        buf.append(formatNumber((double) (rightX + kx))).append(' ').append(formatNumber((double) (startY - ry))).append(' ')
            .append(formatNumber((double) (rightX + rx))).append(' ').append(formatNumber((double) (startY - ky))).append(' ')
            .append(formatNumber((double) (rightX + rx))).append(' ').append(formatNumber((double) startY)).append(" c\n");
        float bottomY = startY + (height - ry * 2.0f);
        buf.append(formatNumber((double) (rightX + rx))).append(' ').append(formatNumber((double) bottomY)).append(" l\n");
        buf.append(formatNumber((double) (rightX + rx))).append(' ').append(formatNumber((double) (bottomY + ky))).append(' ')
            .append(formatNumber((double) (rightX + kx))).append(' ').append(formatNumber((double) (bottomY + ry))).append(' ')
            .append(formatNumber((double) rightX)).append(' ').append(formatNumber((double) (bottomY + ry))).append(" c\n");
        float leftX = rightX - (width - rx * 2.0f);
        buf.append(formatNumber((double) leftX)).append(' ').append(formatNumber((double) (bottomY + ry))).append(" l\n");
        buf.append(formatNumber((double) (leftX - kx))).append(' ').append(formatNumber((double) (bottomY + ry))).append(' ')
            .append(formatNumber((double) (leftX - rx))).append(' ').append(formatNumber((double) (bottomY + ky))).append(' ')
            .append(formatNumber((double) (leftX - rx))).append(' ').append(formatNumber((double) bottomY)).append(" c\n");
        float topY = bottomY - (height - ry * 2.0f);
        buf.append(formatNumber((double) (leftX - rx))).append(' ').append(formatNumber((double) topY)).append(" l\n");
        buf.append(formatNumber((double) (leftX - rx))).append(' ').append(formatNumber((double) (topY - ky))).append(' ')
            .append(formatNumber((double) (leftX - kx))).append(' ').append(formatNumber((double) (topY - ry))).append(' ')
            .append(formatNumber((double) leftX)).append(' ').append(formatNumber((double) (topY - ry))).append(" c\n");
        if (fill) {
            buf.append("b*\n");
        } else {
            buf.append("s\n");
        }
        prepareContent();
        contentBuffer.append(buf.toString());

        currentPage.setDirty(true);
    }

    /**
     * Draws a closed, filled and stroked polygon after converting its y values. Fewer than two
     * points, or a polygon outside the visible band, draw nothing. 2 j sets bevel joins for this
     * path, and 0 j puts miter joins back.
     */
    public void drawPolygon(int[] xcoords, int[] ycoords, int length) {
        int copy[] = xcoords;
        int copyY[] = new int[ycoords.length];
        int npoints;
        for (npoints = 0; npoints<length && npoints<ycoords.length; npoints++) {
            copyY[npoints] = toAdjustedY(ycoords[npoints]);
        }
        if (npoints<2) {
            return;
        }
        Polygon polygon = new Polygon(copy, copyY, npoints);
        if (!polygon.getBounds().intersects(new Rectangle(0, reservedSpace, columnWidth*(columnCount+1), remainingHeight-reservedSpace))) {
            return;
        }
        if (measureOnly) {
            return;
        }
        StringBuffer buf = new StringBuffer("2 j ");
        buf.append(copy[0]).append(" ");
        buf.append(copyY[0]).append(" m\n");
        for (int i = 1; i < npoints; i++) {
            buf.append(copy[i]).append(" ");
            buf.append(copyY[i]).append(" l\n");
        }
        buf.append(" b 0 j\n");
        prepareContent();
        contentBuffer.append(buf.toString());
        currentPage.setDirty(true);
    }

    /**
     * Fills the whole page in the colour inside its own saved state; the coordinates are in
     * points.
     */
    public void fillBackground(Color color) {
        StringBuffer buf = new StringBuffer("q\n");
        buf.append((color.getRed() & 0xFF) / 255f).append(" ");
        buf.append((color.getGreen() & 0xFF) / 255f).append(" ");
        buf.append((color.getBlue() & 0xFF) / 255f).append(" RG\n");
        buf.append((color.getRed() & 0xFF) / 255f).append(" ");
        buf.append((color.getGreen() & 0xFF) / 255f).append(" ");
        buf.append((color.getBlue() & 0xFF) / 255f).append(" rg\n");

        buf.append(0).append(" ");
        buf.append(0).append(" ");
        buf.append(currentPage.pageWidth).append(" ");
        buf.append(currentPage.pageHeight).append(" re\nf\nQ\n");
        contentBuffer.append(buf.toString());
    }

    /**
     * Fills a rectangle at a layout position, with the same visibility tests as drawRect unless
     * the row transform has already been applied.
     */
    public final void fillRect(float devicex, float devicey, float width, float height) {
        float deviceY = adjustY(devicey);
        if (!coordinatesAdjusted) {
            if (deviceY-1 > tableBreak) {
                return;
            }
            if (!(new Rectangle((int) devicex, (int) deviceY, (int) width, (int) height)).intersects(new Rectangle(0, reservedSpace, columnWidth*(columnCount+1), remainingHeight-reservedSpace))) {
                return;
            }
        }
        if (measureOnly) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        buf.append(devicex).append(" ");
        buf.append(deviceY).append(" ");
        buf.append(width).append(" ");
        buf.append(height).append(" re\nf\n");
        prepareContent();
        contentBuffer.append(buf.toString());
        currentPage.setDirty(true);
    }

    /**
     * Writes a shape's path with y converted and ends it as a clip (W n), a fill (f) or a stroke
     * (S), adding * for even-odd GeneralPaths. No graphics state is pushed for a clip.
     */
    public final void drawShape(Shape shape, boolean fill, boolean clip) {
        Rectangle shapeBox = shape.getBounds();
        float devicey = (float)shapeBox.getY();
        shapeBox.setFrame(shapeBox.getX(), devicey, shapeBox.getWidth() + 1, shapeBox.getHeight() + 1);
        if (measureOnly) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        float lastX = 0;
        float lastY = 0;
        PathIterator iter = shape.getPathIterator(null);
        while (!iter.isDone()) {
            double[] d = new double[6];
            switch (iter.currentSegment(d)) {
                case PathIterator.SEG_MOVETO: {
                    float x = (float)d[0];
                    float y = adjustY((float)d[1]);
                    buf.append(formatNumber((double) x)).append(" ").append(formatNumber((double) y)).append(" m\n"); //$NON-NLS-1$
                    lastX = x;
                    lastY = y;
                    break;
                }
                case PathIterator.SEG_LINETO: {
                    float x = (float)d[0];
                    float y = adjustY((float)d[1]);
                    buf.append(formatNumber((double) x)).append(" ").append(formatNumber((double) y)).append(" l\n"); //$NON-NLS-1$
                    lastX = x;
                    lastY = y;
                    break;
                }
                case PathIterator.SEG_QUADTO: {
                    // quadratic segment converted to a cubic one
                    float x1 = (float)d[0];
                    float y1 = adjustY((float)d[1]);
                    float x2 = (float)d[2];
                    float y2 = adjustY((float)d[3]);
                    // Each control point lies two thirds of the way from an end point to the
                    // quadratic control point. Example: start (0,0), control (30,30) and end
                    // (60,0) give (20,20) and (40,20).
                    float xc2 = x2 + 0.6666667f * (x1 - x2);
                    float xc1 = lastX + 0.6666667f * (x1 - lastX);
                    float yc2 = y2 + 0.6666667f * (y1 - y2);
                    buf.append(formatNumber((double) xc1)).append(" ").append(formatNumber((double) (lastY + 0.6666667f * (y1 - lastY)))).append(" "); //$NON-NLS-1$
                    buf.append(formatNumber((double) xc2)).append(" ").append(formatNumber((double) yc2)).append(" "); //$NON-NLS-1$
                    buf.append(formatNumber((double) x2)).append(" ").append(formatNumber((double) y2)).append(" "); //$NON-NLS-1$
                    buf.append("c\n"); //$NON-NLS-1$
                    lastX = x2;
                    lastY = y2;
                    break;
                }
                case PathIterator.SEG_CUBICTO: {
                    float x1 = (float)d[0];
                    float y1 = adjustY((float)d[1]);
                    float x2 = (float)d[2];
                    float y2 = adjustY((float)d[3]);
                    float x3 = (float)d[4];
                    float y3 = adjustY((float)d[5]);
                    buf.append(formatNumber((double) x1)).append(" ").append(formatNumber((double) y1)).append(" "); //$NON-NLS-1$
                    buf.append(formatNumber((double) x2)).append(" ").append(formatNumber((double) y2)).append(" "); //$NON-NLS-1$
                    buf.append(formatNumber((double) x3)).append(" ").append(formatNumber((double) y3)).append(" "); //$NON-NLS-1$
                    buf.append("c\n"); //$NON-NLS-1$
                    lastX = x3;
                    lastY = y3;
                    break;
                }
                case PathIterator.SEG_CLOSE:
                	buf.append("h\n"); //$NON-NLS-1$
                	break;
                default:
                    break;
            }
            iter.next();
        }
        if (clip) {
            buf.append("W"); //$NON-NLS-1$
            if (shape instanceof GeneralPath && ((GeneralPath)shape).getWindingRule()==GeneralPath.WIND_EVEN_ODD) {
                buf.append("*"); //$NON-NLS-1$
            }
            buf.append(" n\n"); //$NON-NLS-1$
        } else if (fill) {
            buf.append("f");  //$NON-NLS-1$
            if (shape instanceof GeneralPath && ((GeneralPath)shape).getWindingRule()==GeneralPath.WIND_EVEN_ODD) {
                buf.append("*"); //$NON-NLS-1$
            }
            buf.append("\n"); //$NON-NLS-1$
        } else {
            buf.append("S\n");  //$NON-NLS-1$
        }
        prepareContent();
        contentBuffer.append(buf.toString());

        currentPage.setDirty(true);
    }

    /**
     * Strokes a line from layout coordinates. The test box is one unit wider and taller than the
     * span, so a horizontal or vertical line still has an area to intersect. move writes the
     * coordinates as they are; otherwise moveTo and lineTo shift them by half the line width.
     */
    public final void drawLine(float x1, float y1, float x2, float y2, boolean move) {
        float deviceY1 = adjustY(y1);
        float deviceY2 = adjustY(y2);
        if (!coordinatesAdjusted) {
            Rectangle lineBox = new Rectangle((int) x1, (int) deviceY1, (int) (x2 > x1 ? (x2 - x1 + 1) : (x1 - x2 + 1))+1, (int) (deviceY2 > deviceY1 ? (deviceY2 - deviceY1 + 1) : (deviceY1 - deviceY2 + 1))+1);
            if (!lineBox.intersects(new Rectangle(0, reservedSpace, columnWidth*(columnCount+1), remainingHeight-reservedSpace))) {
                return;
            }
        }
        if (measureOnly) {
            return;
        }

        moveTo(x1, deviceY1, move);
        lineTo(x2, deviceY2, move);
    }

    protected final void moveTo(final float x, final float y, boolean move) {
        if (measureOnly) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        if (move) {
            buf.append(x).append(" ");
            buf.append(y).append(" m\n");
        } else {
            // Shifted by half the line width and rounded up at the fourth decimal: width 1 and x
            // 10 give 10.5000.
            BigDecimal deviceX = new BigDecimal(((lineWidth / 2f) + x));
            BigDecimal deviceY = new BigDecimal(((lineWidth / 2f) + y));
            deviceX = deviceX.setScale(4, BigDecimal.ROUND_UP);
            deviceY = deviceY.setScale(4, BigDecimal.ROUND_UP);
    	    buf.append(deviceX.toString()).append(" "); //$NON-NLS-1$
	        buf.append(deviceY.toString()).append(" m\n"); //$NON-NLS-1$
        }
        prepareContent();
        contentBuffer.append(buf.toString());
        currentPage.setDirty(true);
    }

    protected final void lineTo(final float x, final float y, boolean move) {
        if (measureOnly) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        if (move) {
            buf.append(x).append(" ");
            buf.append(y).append(" l\nS\n");
        } else {
            BigDecimal deviceX = new BigDecimal(((lineWidth / 2f) + x));
            BigDecimal deviceY = new BigDecimal(((lineWidth / 2f) + y));
            deviceX = deviceX.setScale(4, BigDecimal.ROUND_UP);
            deviceY = deviceY.setScale(4, BigDecimal.ROUND_UP);
    	    buf.append(deviceX.toString()).append(" "); //$NON-NLS-1$
	        buf.append(deviceY.toString()).append(" l\nS\n"); //$NON-NLS-1$
        }
        prepareContent();
        contentBuffer.append(buf.toString());
        currentPage.setDirty(true);
    }

    /**
     * Returns the extended graphics state name for an alpha on the current page, making a new
     * state when none matches; opaque 255 uses the name /GStateReset.
     */
    private String getGStateName(int alpha) {
        if (gStates==null) {
            gStates = new ArrayList<>();
        }
        for (GraphicsState state : (List<GraphicsState>) gStates) {
            if (state.getPageNumber()==currentPageNumber && state.getAlpha()==alpha) {
                return state.getName();
            }
        }
        GraphicsState state;
        if (alpha == 255) {
            state = new GraphicsState("/GStateReset", currentPageNumber, 255);
        } else {
            state = new GraphicsState(null, currentPageNumber, alpha);
        }
        gStates.add(state);
        return state.getName();
    }

    /**
     * Writes the stroke and fill colour as RGB fractions, so 128 gives 0.5019608. A translucent
     * colour selects a graphics state with its alpha; once alpha has been used, opaque colours
     * select the reset state so the alpha does not carry over. inSitu writes to the page's own
     * content and leaves currentColor unchanged.
     */
    public final void setColor(Color color, boolean inSitu) {
        if (measureOnly || color==null) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        if (color.getAlpha()<255) {
            alphaUsed = true;
            currentAlpha = color.getAlpha();
            buf.append(getGStateName(currentAlpha)).append(" gs\n");
        } else if (alphaUsed || currentAlpha!=0xFF) {
            currentAlpha = 0xFF;
            buf.append(getGStateName(currentAlpha)).append(" gs\n");
        }
        buf.append((color.getRed() & 0xFF) / 255f).append(" ");
        buf.append((color.getGreen() & 0xFF) / 255f).append(" ");
        buf.append((color.getBlue() & 0xFF) / 255f).append(" RG\n");
        buf.append((color.getRed() & 0xFF) / 255f).append(" ");
        buf.append((color.getGreen() & 0xFF) / 255f).append(" ");
        buf.append((color.getBlue() & 0xFF) / 255f).append(" rg\n");
        if (inSitu) {
            currentPage.content.append(buf.toString());
        } else {
            currentColor = color;
            contentBuffer.append(buf.toString());
        }
    }

    /**
     * A negative value writes the stored width again, as done after a Q.
     */
    public final void setLineWidth(float value) {
        if (measureOnly) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        if (value>=0) {
            lineWidth = value;
        }
        buf.append(formatNumber((double) lineWidth)).append(" w\n"); //$NON-NLS-1$
        contentBuffer.append(buf.toString());
    }

    public final void setRoundCap() {
        if (measureOnly) {
            return;
        }
        setLineCap(2);
    }

    public final void setLineCap(int value) {
        if (measureOnly) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        buf.append(value).append(" J\n"); //$NON-NLS-1$
        contentBuffer.append(buf.toString());
    }

    public final void setLineJoin(int value) {
    	if (measureOnly) {
    		return;
    	}
        StringBuffer buf = new StringBuffer();
        buf.append(value).append(" j\n"); //$NON-NLS-1$
        contentBuffer.append(buf.toString());
    }

    /**
     * Writes a dash array with lengths truncated to integers; null gives [] 0 d, a solid line.
     */
    public final void setDashPattern(float[] dashArray, float start) {
        if (measureOnly) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        if (dashArray!=null) {
            for (int i = 0; i<dashArray.length; i++) {
                buf.append((int)dashArray[i]);
                if (i<dashArray.length-1) {
                    buf.append(" ");
                }
            }
        }
        buf.append("] ");
        buf.append((int)start).append(" d\n"); //$NON-NLS-1$
        contentBuffer.append(buf.toString());
    }

    /**
     * Paints an image over the page at device coordinates into trailingBuffer, so it lands after
     * the main content. An image not yet registered under src is loaded through the resource
     * cache, with caching turned off for that call and set back afterwards. Bounds outside the
     * page draw nothing.
     */
    public void drawWatermark(URL baseUrl, String src, Rectangle bounds, int alpha, boolean cached) {
        if (measureOnly) {
            return;
        }
        if (!bounds.intersects(new Rectangle(0, 0, currentPage.pageWidth, currentPage.pageHeight))) {
            return;
        }
        Image image = null;
        if (findImage(src, src, (Image)null)==null) {
            CachedImage cachedImage;
            // data:image sources go to the cache as they are; other sources are resolved against
            // baseUrl first.
            if (src.length() > 9 && src.substring(0, 10).equalsIgnoreCase("data:image")) {
                boolean cacheAlways = resourceCache.cacheEnabled;
                resourceCache.cacheEnabled = false;
                cachedImage = resourceCache.getImage(src, src, false, 0, 0);
                resourceCache.cacheEnabled = cacheAlways;
            } else {
                URL targetURL;
                try {
                    targetURL = new URL(baseUrl, src);
                } catch (MalformedURLException mfue) {
                    System.err.println("invalid watermark image URL: " + src);
                    return;
                }
                boolean cacheAlways = resourceCache.cacheEnabled;
                resourceCache.cacheEnabled = false;
                cachedImage = resourceCache.getImage(targetURL.toString(), src, false, 0, 0);
                resourceCache.cacheEnabled = cacheAlways;
            }
            if (cachedImage==null) {
               System.err.println("can not read watermark image: " + src);
               return;
            }
            image = cachedImage.getImage();
        }
        String imageId = registerImage(image, src, src, null, null, alpha);
        StringBuffer buf = new StringBuffer();
        // The bounds measure y from the top, and pageHeight - y - height gives the bottom: y 100,
        // height 200 and page 842 give 542.
        buf.append("q\n").append(bounds.width).append(" 0 0 ").append(bounds.height).append(" ").append(bounds.x).append(" ").append(pageHeight - bounds.y - bounds.height).append(" cm\n") //$NON-NLS-1$
                .append("\t").append(imageId).append(" Do\n") //$NON-NLS-1$
                .append("Q\n");
        trailingBuffer.append(buf.toString());
    }

    /**
     * Registers an image for form control appearances and stores its URL in the radio or checkbox
     * slot for on or off.
     */
    public void setImageUrls(Image image, int state, int mode, boolean useSrc, boolean useAlt, String url) {
        if (measureOnly) {
            return;
        }
        registerImage(image, url, url, null, null, -1);
        // useSrc: radio button (else checkbox); useAlt: the "on" image (InputElement.paint)
        if (useSrc) {
            if (useAlt) {
                radioOnImage = url;
            } else {
                radioOffImage = url;
            }
        } else if (useAlt) {
            checkboxOnImage = url;
        } else {
            checkboxOffImage = url;
        }
    }

    /**
     * Builds an IccColorSpace from an embedded profile, then draws the image with its source name
     * as the cache key.
     */
    final public boolean drawCachedImage(CachedImage img, int devicex, int devicey, int width, int height) {
        ICC_Profile iccProfile = img.getIccProfile();
        if (iccProfile!=null) {
            new IccColorSpace(iccProfile, img.getSourceName());
        }
        return drawImage(img.getImage(), devicex, devicey, width, height, null, null, img.getSourceName());
    }

    /**
     * Draws an image with its top at a layout y. With keepTogether off and the image no taller
     * than remainingHeight, an image above the page is refused, and one reaching the bottom lowers
     * keepBreak and lineBreak and is refused so it moves on. A negative width or height comes from
     * the image, the height scaled down when the target is narrower: 400 x 300 at width 200 gives
     * 150.
     */
    final public boolean drawImage(Image image, int devicex, int devicey, int width, int height, Color backgroundColor, ImageObserver observer, String cacheKey) {
        int yref = toAdjustedY(devicey);
        if (!keepTogether && height<=remainingHeight) {
            if (yref<0) {
                return false;
            }
            if (yref + height>=remainingHeight) {
                updateKeepBreak(yref);
                updateLineBreak(yref);
                return false;
            }
        }
        if (measureOnly) {
            return true;
        }
        prepareContent();
        if (height < 0) {
            height = image.getHeight(observer);
            if (width>0) {
                int iwidth = image.getWidth(observer);
                if (iwidth>width) { // scale it down
                    height = height*width/iwidth;
                }
            }
        }
        if (width < 0) {
            width = image.getWidth(observer);
        }
        if (width < 1 || height < 1) {
            return(false);
        }
        // The visible band starts at moveOffset here.
        if (!(new Rectangle(devicex, yref, width, height)).intersects(new Rectangle(0, moveOffset, columnWidth*(columnCount+1), remainingHeight))) {
            return false;
        }
        PD4ML.debug("dims " + width + " " + height);
        PD4ML.debug("hash " + cacheKey);
        String imageId = registerImage(image, cacheKey, cacheKey, backgroundColor, observer, -1);
        StringBuffer buf = new StringBuffer();
        // The image unit square is mapped with a negative height so the picture stands upright in
        // the y-down page transform, with its bottom edge at yref + height.
        buf.append("q\n") //$NON-NLS-1$
                .append(width).append(" 0 0 ").append(-height).append(" ").append(devicex).append(" ").append(yref+height).append(" cm\n") //$NON-NLS-1$
                .append("\t").append(imageId).append(" Do\n") //$NON-NLS-1$
                .append("Q\n");
        contentBuffer.append(buf.toString());
        currentPage.setDirty(true);
        return(true);
    }

    /**
     * Draws at the given coordinates as they are, with a positive height, without break checks and
     * without marking the page dirty.
     */
    public final boolean drawImageFixed(Image image, int devicex, int devicey, int width, int height, Color backgroundColor, ImageObserver observer, String cacheKey) {
        if (width < 1 || height < 1) {
            return(false);
        }
        PD4ML.debug("dims " + width + " " + height);
        PD4ML.debug("hash " + cacheKey);
        String imageId = registerImage(image, cacheKey, cacheKey, backgroundColor, observer, -1);
        StringBuffer buf = new StringBuffer();
        buf.append("q\n") //$NON-NLS-1$
                .append(width).append(" 0 0 ").append(height).append(" ").append(devicex).append(" ").append(devicey).append(" cm\n") //$NON-NLS-1$
                .append("\t").append(imageId).append(" Do\n") //$NON-NLS-1$
                .append("Q\n");
        contentBuffer.append(buf.toString());
        return(true);
    }

    /**
     * Same as drawImage for already encoded image data; the sizes fall back to the pixel size, and
     * the visible band starts at 0.
     */
    final public boolean drawEncodedImage(byte[] idata, byte[] adata, int devicex, int devicey, int width, int height, int iwidth, int iheight, String filter, String cacheKey, boolean rgba) {
        int yref = toAdjustedY(devicey);

        if (!keepTogether && height<=remainingHeight) {
            if (yref<0) {
                return false;
            }
            if (yref + height>=remainingHeight) {
                updateKeepBreak(yref);
                updateLineBreak(yref);
                return false;
            }
        }
        if (measureOnly) {
            return true;
        }

        prepareContent();

        if (height < 0) {
            height = iheight;
        }
        if (width < 0) {
            width = iwidth;
        }
        if (width < 1 || height < 1) {
            return(false);
        }
        if (!(new Rectangle(devicex, yref, width, height)).intersects(new Rectangle(0, 0, columnWidth*(columnCount+1), remainingHeight))) {
            return false;
        }
        PD4ML.debug("dims " + width + " " + height);
        PD4ML.debug("hash " + cacheKey);
        String imageId = registerEncodedImage(idata, adata, cacheKey, filter, iwidth, iheight, rgba);
        StringBuffer buf = new StringBuffer();
        buf.append("q\n") //$NON-NLS-1$
                .append(width).append(" 0 0 ").append(-height).append(" ").append(devicex).append(" ").append(yref+height).append(" cm\n") //$NON-NLS-1$
                .append("\t").append(imageId).append(" Do\n") //$NON-NLS-1$
                .append("Q\n");
        contentBuffer.append(buf.toString());
        currentPage.setDirty(true);
        return(true);
    }

    /**
     * Encoded form of drawImageFixed.
     */
    public final boolean drawEncodedImageFixed(byte[] idata, byte[] adata, int devicex, int devicey, int width, int height, int iwidth, int iheight, String filter, String cacheKey, boolean rgba) {
        if (width < 1 || height < 1) {
            return(false);
        }
        PD4ML.debug("hash " + cacheKey);
        String imageId = registerEncodedImage(idata, adata, cacheKey, filter, iwidth, iheight, rgba);
        StringBuffer buf = new StringBuffer();
        buf.append("q\n") //$NON-NLS-1$
                .append(width).append(" 0 0 ").append(height).append(" ").append(devicex).append(" ").append(devicey).append(" cm\n") //$NON-NLS-1$
                .append("\t").append(imageId).append(" Do\n") //$NON-NLS-1$
                .append("Q\n");
        contentBuffer.append(buf.toString());
        return(true);
    }

    // ---------- tiling pattern  ----------

    final public boolean fillImagePattern(Image image, int devicex, int devicey, int offsetX, int offsetY, int width, int height, int tileWidth, int tileHeight, String cacheKey) {
        // Fills a rectangle with an image tiled at the given tile size. It registers the image and
        // a new tiling pattern whose origin is the rectangle plus the offset, selects the pattern
        // in the /PCSp colour space and fills.
        if (tileWidth < 1 || tileHeight < 1) {
            return(false);
        }
        int yref = toAdjustedY(devicey);
        String patternId = registerPattern(registerImage(image, cacheKey, cacheKey, null, null, -1), devicex + offsetX, yref + offsetY, tileWidth, tileHeight, cacheKey);
        StringBuffer buf = new StringBuffer();
        buf.append("q\n/PCSp cs ").append(patternId).append(" scn\nq\n").append("\n");
        buf.append(devicex).append(" ").append(yref).append(" ").append(width).append(" ").append(height).append(" re f\nQ\nQ\n");
        contentBuffer.append(buf.toString());
        return(true);
    }

    /**
     * Encoded form of fillImagePattern; the tile size is the image's pixel size, and the filter is
     * passed where the pattern takes its source name.
     */
    final public boolean fillEncodedPattern(byte[] idata, byte[] adata, int devicex, int devicey, int offsetX, int offsetY, int width, int height, int iwidth, int iheight, String filter, String cacheKey, boolean rgba) {
        if (width < 1 || height < 1) {
            return(false);
        }
        int yref = toAdjustedY(devicey);
        String patternId = registerPattern(registerEncodedImage(idata, adata, cacheKey, filter, iwidth, iheight, rgba), devicex + offsetX, yref + offsetY, iwidth, iheight, filter);
        StringBuffer buf = new StringBuffer();
        buf.append("q\n/PCSp cs ").append(patternId).append(" scn\nq\n").append("\n");
        buf.append(devicex).append(" ").append(yref).append(" ").append(width).append(" ").append(height).append(" re f\nQ\nQ\n");
        contentBuffer.append(buf.toString());
        return(true);
    }

    /**
     * A null key falls back to the image name.
     */
    public final void putImage(String key, ImageObject img) {
        if (key==null) {
            key = img.name;
        }
        images.put(key, img); //$NON-NLS-1$
    }

    /**
     * Reuses an image already registered under the hash and source, or makes a new one named /img
     * plus the next resource counter value; either way the image is added to the current page's
     * resources.
     */
    private final String registerImage(Image image, String hash, String src, Color background, ImageObserver observer, int alpha) {
        ImageObject img = findImage(hash, src, image);
        if (img==null) {
            String imageId = "/img" + resourceCounter++; //$NON-NLS-1$
            img = new ImageObject(imageId, image, hash, src, background, observer, alpha);
            putImage(hash, img);
        }
        currentPage.addImage(img);
        return(img.name);
    }

    /**
     * Each call makes a new pattern named /pat plus the next resource counter value, the counter
     * shared with the image names.
     */
    private String registerPattern(String imageName, int devicealtx, int devicealty, int width, int height, String src) {
        String patternId = "/pat" + resourceCounter++; //$NON-NLS-1$
        TilingPattern pattern = new TilingPattern(patternId, imageName, devicealtx, devicealty, width, height, src);
        currentPage.addPattern(pattern);
        return(pattern.patternName);
    }

    private final String registerEncodedImage(byte[] idata, byte[] adata, String hash, String src, int width, int height, boolean rgba) {
        ImageObject img = findImage(hash, src, (Image)null);
        if (img==null) {
            String imageId = "/img" + resourceCounter++; //$NON-NLS-1$
            img = new ImageObject(imageId, idata, adata, hash, src, width, height, rgba);
            putImage(hash, img);
        }
        currentPage.addImage(img);
        return(img.name);
    }

    private final void adjustSaveDepth(int adjust) {
        saveDepth += adjust;
    }

    private final int getSaveDepth() {
        return saveDepth;
    }

    /**
     * With save set, tests whether a row at a layout y is visible and, if so, starts a pending row
     * so the first setCTM converts its origin. With save cleared, it ends the row and turns y
     * conversion back on.
     */
    public boolean isRowVisible(boolean save, int offsetY, int height) {
        if (save) {
            float deviceY = toAdjustedY(offsetY);
            if (deviceY-1 > tableBreak) {
                return false;
            }
            if (!(new Rectangle(0, (int) deviceY, 10, height)).intersects(new Rectangle(0, reservedSpace, columnWidth*(columnCount+1), remainingHeight-reservedSpace))) {
                return false;
            }
            rowPending = true;
        } else {
            rowPending = false;
            coordinatesAdjusted = false;
        }
        return true;
    }

    public final int toAdjustedY(int yref) {
        return (int) adjustY(yref);
    }

    /**
     * Maps layout y to page-relative y as y + moveOffset - currentOffset. Example: currentOffset
     * 906, moveOffset 0 and y 1006 give 100.
     */
    public final float adjustY(float yref) {
        if (!coordinatesAdjusted) {
            return yref + moveOffset - currentOffset;
        }
        return yref;
    }

    public final void setScrollLimit(int limit) {
        this.scrollLimit = limit;
    }

    public final int getScrollLimit() {
        return scrollLimit;
    }

    /**
     * False when the next break would reach or pass scrollLimit, so no further page is needed.
     * Example: currentOffset 1812, next break 906 and limit 2500 give false.
     */
    public final boolean needsScroll() {
        PD4ML.debug("# needed scroll: " + nextBreak());
        PD4ML.debug("# current offset: " + currentOffset);
        if (currentOffset + nextBreak() >= scrollLimit) {
            return false;
        }
        return true;
    }

    public final void setKeepTogether(boolean on) {
        this.keepTogether = on;
    }

    public final boolean isKeepTogether() {
        return keepTogether;
    }

    public final void setAuthor(String str) {
        author = str;
    }

    // only the first title is taken
    public final void setTitle(String str) {
        if (titleSet) {
            return;
        }
        title = str;
        titleSet = true;
    }

    public void setFontDirectory(String str) {
        fontDirectory = str;
    }

    /**
     * Custom fonts are on when subsetting, or when a non-blank font directory is set.
     */
    public boolean hasCustomFonts() {
        return subsetFonts || fontDirectory!=null && fontDirectory.trim().length()>0;
    }

    public String getFontDirectory() {
        return fontDirectory;
    }

    public void setDiagnostics(StringBuffer info) {
        this.diagnostics = info;
    }

    public void setInfoEntries(HashMap entries) {
        this.infoEntries = entries;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void disableColumns() {
        this.columnsDisabled = true;
    }

    public void setPrintOption(String printOption) {
        this.printOption = printOption;
    }

    /**
     * Grows remainingHeight without changing the breaks.
     */
    public void extendRemaining(int height) {
        this.remainingHeight += height;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * Imports pages from a parsed PDF. The range is clamped: a from below 1 becomes 1, a to of -1
     * or past the end becomes the page count, and an empty range imports nothing. Each page in
     * range gets an object number, as do the objects it refers to, and is inserted at its source
     * index, or that index plus currentPageNumber with namesFirst. Example: 5 pages, from 2 and to
     * -1 import pages 2 to 5.
     */
    public void setPageSource(PdfPageSource source, int from, int to, boolean namesFirst) {
        if (source==null) {
            return;
        }
        this.pageSource = source;
        this.namesFirst = namesFirst;
        int pageCount = source.getPageCount();
        int first = Math.max(from, 1);
        if (pageCount<first) {
            return;
        }
        if (to==-1) {
            to = pageCount;
        }
        if (to>pageCount) {
            to = pageCount;
        }
        if (to < first) {
            return;
        }
        int pn = 0;
        for (PdfPageSource.ParsedOutline page : (Vector<PdfPageSource.ParsedOutline>) source.getPages()) {
            if (pn+1 >= first && pn+1 <= to) {
                writeParsedObject(page, true, "page");
                pages.add(namesFirst?pn+currentPageNumber:pn, page);
            }
            pn++;
        }
        // Kept for writeOutlines.
        parsedOutlines = source.getOutlines();
    }

    /**
     * Numbering pass: gives a parsed dictionary an object number once, when ref is set, and walks
     * its entries to number the objects they refer to. Nothing is written here.
     */
    public void writeParsedObject(PdfPageSource.ParsedOutline objDic, boolean ref, String info) {
        if (objDic!=null && objDic.objectNumber<=0) {
            if (ref) {
                objDic.objectNumber = newNamedObject("parsed").number;
            }
            for (Object key : objDic.entries.keySet()) {
                writeParsedValue(objDic.entries.get(key));
            }
        }
    }

    /**
     * Numbering pass for an array; an array that already has a number is skipped.
     */
    public void writeParsedArray(PdfPageSource.ParsedArray array, boolean ref, String info) {
        if (array.number>0) {
            return;
        }
        if (ref) {
            array.number = newNamedObject("parsed").number;
        }
        for (Object arrayItem : array.items) {
            writeParsedValue(arrayItem);
        }
    }

    public int newParsedId() {
        return newNamedObject("parsed").number;
    }

    // reserve object numbers for imported outline entries and write them
    private void writeOutlineChildren(OutlineItem item, int parentId) {
        // Follows First, Last, Prev and Next of an imported outline entry and gives each target
        // not yet numbered a new OutlineItem. First and Last targets become children of the item,
        // Prev and Next targets siblings under the same parent. Each new item is processed the
        // same way and then written. Parent references are pointed to parentId, and other
        // references and nested values are numbered.
        if(item.imported!=null && !item.imported.written) {
            for (Object key : item.imported.entries.keySet()) {
                Object value = item.imported.entries.get(key);
                if (value instanceof PdfPageSource.ParsedReference
                        && ("/First".equals(key) || "/Last".equals(key)
                                || "/Prev".equals(key) || "/Next".equals(key))) {
                    PdfPageSource.ParsedReference itemRef = (PdfPageSource.ParsedReference)value;
                    PdfPageSource.ParsedObject parsedItem = pageSource.getObject(itemRef.refId);
                    if (parsedItem instanceof PdfPageSource.ParsedOutline) {
                        PdfPageSource.ParsedOutline parsedOutlineItem = (PdfPageSource.ParsedOutline)parsedItem;
                        if (parsedOutlineItem.objectNumber>0) {
                            itemRef.resolved = parsedOutlineItem.objectNumber;
                            continue;
                        }
                        OutlineItem outlineItem = new OutlineItem(parsedOutlineItem);
                        itemRef.resolved = outlineItem.objectRef.number;
                        parsedOutlineItem.objectNumber = itemRef.resolved;
                        if (!"/First".equals(key) && !"/Last".equals(key)) {
                            outlineItem.parent = item.parent;
                        } else {
                            outlineItem.parent = item;
                            if (item.children==null) {
                                item.children = new ArrayList<>();
                            }
                            item.children.add(outlineItem);
                        }
                        writeOutlineChildren(outlineItem, item.objectRef.number);
                        outlineItem.writeOutline(outlineItem.parent.objectRef.number, null);
                    }
                    continue;
                }
                if (value instanceof PdfPageSource.ParsedReference && "/Parent".equals(key)) {
                    ((PdfPageSource.ParsedReference)value).resolved = parentId;
                    continue;
                }
                if (value instanceof PdfPageSource.ParsedReference) {
                    PdfPageSource.ParsedReference itemDref = (PdfPageSource.ParsedReference)value;
                    PdfPageSource.ParsedObject parsedObj = pageSource.getObject(itemDref.refId);
                    if (parsedObj instanceof PdfPageSource.ParsedOutline) {
                        writeParsedObject((PdfPageSource.ParsedOutline)parsedObj, true, "dict " + itemDref.refId);
                        itemDref.resolved = ((PdfPageSource.ParsedOutline)parsedObj).objectNumber;
                    }
                    if (parsedObj instanceof PdfPageSource.ParsedStream) {
                        writeParsedObject(((PdfPageSource.ParsedStream)parsedObj).dictionary, true, "stream " + itemDref.refId);
                        itemDref.resolved = ((PdfPageSource.ParsedStream)parsedObj).dictionary.objectNumber;
                    }
                    if (parsedObj instanceof PdfPageSource.ParsedPrimitive) {
                        itemDref.resolved = newParsedId();
                        ((PdfPageSource.ParsedPrimitive)parsedObj).number = itemDref.resolved;
                    }
                    if (parsedObj instanceof PdfPageSource.ParsedArray) {
                        writeParsedArray((PdfPageSource.ParsedArray)parsedObj, true, "stream " + itemDref.refId);
                        itemDref.resolved = ((PdfPageSource.ParsedArray)parsedObj).number;
                    }
                    continue;
                }
                if (value instanceof PdfPageSource.ParsedOutline) {
                    writeParsedObject((PdfPageSource.ParsedOutline)value, false, null);
                    continue;
                }
                if (value instanceof PdfPageSource.ParsedArray) {
                    for (Object arrayItem : ((PdfPageSource.ParsedArray)value).items) {
                        writeParsedValue(arrayItem);
                    }
                }
            }
        }
    }

    /**
     * Numbering pass for one value: a reference gets its target numbered and its resolved number
     * set, a primitive target gets a fresh number, and dictionaries and arrays are walked.
     */
    private void writeParsedValue(Object value) {
        if (value==null) {
            return;
        }
        if (value instanceof PdfPageSource.ParsedReference) {
            PdfPageSource.ParsedReference itemRef = (PdfPageSource.ParsedReference)value;
            PdfPageSource.ParsedObject parsedItem = pageSource.getObject(itemRef.refId);
            if (parsedItem instanceof PdfPageSource.ParsedOutline) {
                writeParsedObject((PdfPageSource.ParsedOutline)parsedItem, true, "dict " + itemRef.refId);
                itemRef.resolved = ((PdfPageSource.ParsedOutline)parsedItem).objectNumber;
            }
            if (parsedItem instanceof PdfPageSource.ParsedStream) {
                writeParsedObject(((PdfPageSource.ParsedStream)parsedItem).dictionary, true, "stream " + itemRef.refId);
                itemRef.resolved = ((PdfPageSource.ParsedStream)parsedItem).dictionary.objectNumber;
            }
            if (parsedItem instanceof PdfPageSource.ParsedPrimitive) {
                itemRef.resolved = newParsedId();
                ((PdfPageSource.ParsedPrimitive)parsedItem).number = itemRef.resolved;
            }
            if (parsedItem instanceof PdfPageSource.ParsedArray) {
                writeParsedArray((PdfPageSource.ParsedArray)parsedItem, true, "stream " + itemRef.refId);
                itemRef.resolved = ((PdfPageSource.ParsedArray)parsedItem).number;
            }
        }
        if (value instanceof PdfPageSource.ParsedOutline) {
            writeParsedObject((PdfPageSource.ParsedOutline)value, false, null);
        }
        if (value instanceof PdfPageSource.ParsedArray) {
            for (Object arrayItem : ((PdfPageSource.ParsedArray)value).items) {
                writeParsedValue(arrayItem);
            }
        }
    }

    /**
     * Writing pass: writes a parsed dictionary as its own object, passing parentRef to serialize,
     * then writes the objects its entries refer to. With encryption, its strings are encrypted in
     * place under the object's number before serializing, and the written flag keeps that from
     * running twice.
     */
    private void writeParsedObject(PdfPageSource.ParsedOutline objDic, boolean ref, int parentRef) {
        if (pageSource==null) {
            return;
        }
        if (objDic.written && objDic.objectNumber>0) {
            return;
        }
        if (ref) {
            getObject(objDic.objectNumber).reset();
            if (compressionLevel>0 && encryptor!=null) {
                for (Object key : objDic.entries.keySet()) {
                    encryptParsedValue(objDic.entries.get(key), objDic.objectNumber);
                }
            }
            StringBuffer sz = new StringBuffer();
            sz.append(objDic.objectNumber);
            sz.append(" 0 obj\n");
            sz.append(objDic.serialize(parentRef));
            sz.append('\n');
            sz.append("endobj\n"); //$NON-NLS-1$
            write(sz.toString());
            objDic.written = true;
        }
        writeParsedEntries(objDic);
    }

    /**
     * Writes the objects a dictionary's entries refer to, without the dictionary itself.
     */
    private void writeParsedEntries(PdfPageSource.ParsedOutline objDic) {
        if (objDic==null) {
            return;
        }
        for (Object key : objDic.entries.keySet()) {
            writeParsedValueEntry(objDic.entries.get(key));
        }
    }

    /**
     * Encrypts string data in place through nested dictionaries and arrays, and marks each value
     * encrypted.
     */
    private void encryptParsedValue(Object value, int objectNumber) {
        if (value instanceof PdfPageSource.ParsedOutline) {
            PdfPageSource.ParsedOutline dict = (PdfPageSource.ParsedOutline)value;
            for (Object key : dict.entries.keySet()) {
                encryptParsedValue(dict.entries.get(key), objectNumber);
            }
        }
        if (value instanceof PdfPageSource.ParsedArray) {
            for (Object arrayItem : ((PdfPageSource.ParsedArray)value).items) {
                encryptParsedValue(arrayItem, objectNumber);
            }
        }
        if (value instanceof PdfPageSource.ParsedValue) {
            PdfPageSource.ParsedValue parsedValue = (PdfPageSource.ParsedValue)value;
            parsedValue.encrypted = true;
            encryptor.setObjectNumber(objectNumber);
            encryptor.encrypt(parsedValue.data, parsedValue.data);
        }
    }

    /**
     * Writes a parsed stream once: its dictionary, then its data between stream and endstream,
     * encrypted in place when compression and encryption are on. Empty data puts endstream
     * straight after stream. The objects it refers to follow.
     */
    private void writeParsedStream(PdfPageSource.ParsedStream stream) {
        if (pageSource==null) {
            return;
        }
        if (stream.dictionary.written && stream.dictionary.objectNumber>0) {
            return;
        }
        getObject(stream.dictionary.objectNumber).reset();
        StringBuffer sz = new StringBuffer();
        sz.append(stream.dictionary.objectNumber);
        sz.append(" 0 obj\n");
        sz.append(stream.dictionary.toString());
        sz.append('\n');
        sz.append("stream\n"); //$NON-NLS-1$

        write(sz.toString());

        if (stream.data.length>0) {
            flush();
            if (compressionLevel>0 && encryptor!=null) {
                encryptor.setObjectNumber(stream.dictionary.objectNumber);
                encryptor.encrypt(stream.data, stream.data);
                writeBytes(stream.data, 0, stream.data.length);
            } else {
                writeBytes(stream.data, 0, stream.data.length);
            }
            write("\nendstream\nendobj\n"); //$NON-NLS-1$
        } else {
            write("endstream\nendobj\n"); //$NON-NLS-1$
        }
        stream.dictionary.written = true;
        for (Object key : stream.dictionary.entries.keySet()) {
            writeParsedValueEntry(stream.dictionary.entries.get(key));
        }
    }

    /**
     * Writes a primitive target as its own object, under the number the numbering pass gave it.
     */
    private void writeParsedNumber(PdfPageSource.ParsedPrimitive value) {
        if (pageSource==null) {
            return;
        }
        getObject(value.number).reset();
        StringBuffer sz = new StringBuffer();
        sz.append(value.number);
        sz.append(" 0 obj\n");
        sz.append(value.text);
        sz.append("\nendobj\n"); //$NON-NLS-1$
        write(sz.toString());
        value.written = true;
    }

    /**
     * Writes an array as its own object, making a new object entry when none is registered for its
     * number, then writes what its items refer to.
     */
    private void writeParsedArrayObject(PdfPageSource.ParsedArray value) {
        if (pageSource==null) {
            return;
        }
        IndirectObject iobj = getObject(value.number);
        if (iobj==null) {
            iobj = newObject();
        }
        iobj.reset();
        StringBuffer sz = new StringBuffer();
        sz.append(value.number);
        sz.append(" 0 obj\n");
        sz.append(value.toString());
        sz.append("\nendobj\n"); //$NON-NLS-1$
        write(sz.toString());
        value.written = true;
        for (Object item : value.items) {
            writeParsedValueEntry(item);
        }
    }

    /**
     * Writing pass dispatcher: a reference writes its target by type, skipping suppressed
     * dictionaries, while inline dictionaries and arrays are walked.
     */
    private void writeParsedValueEntry(Object value) {
        if (value instanceof PdfPageSource.ParsedReference) {
            PdfPageSource.ParsedReference refValue = (PdfPageSource.ParsedReference)value;
            PdfPageSource.ParsedObject descriptor = pageSource.getObject(refValue.refId);
            if (descriptor instanceof PdfPageSource.ParsedOutline && !((PdfPageSource.ParsedOutline)descriptor).suppressed) {
                writeParsedObject((PdfPageSource.ParsedOutline)descriptor, true, -1);
            }
            if (descriptor instanceof PdfPageSource.ParsedStream) {
                writeParsedStream((PdfPageSource.ParsedStream)descriptor);
            }
            if (descriptor instanceof PdfPageSource.ParsedPrimitive) {
                writeParsedNumber((PdfPageSource.ParsedPrimitive)descriptor);
            }
            if (descriptor instanceof PdfPageSource.ParsedArray) {
                writeParsedArrayObject((PdfPageSource.ParsedArray)descriptor);
            }
        }
        if (value instanceof PdfPageSource.ParsedOutline) {
            writeParsedObject((PdfPageSource.ParsedOutline)value, false, -1);
        }
        if (value instanceof PdfPageSource.ParsedArray) {
            for (Object arrayItem : ((PdfPageSource.ParsedArray)value).items) {
                writeParsedValueEntry(arrayItem);
            }
        }
    }

    // marks a position in the content stream to be filled by popBuffer
    public int addPlaceholder() {
        // The marker is a PDF comment line holding the id, so id 3 gives %% $[placeholder3];
        // popBuffer later puts the content drawn in between at this spot.
        placeholderCount++;
        String f = "\n%% $[placeholder" + placeholderCount + "]\n";
        contentBuffer.append(f);
        return placeholderCount;
    }

    /**
     * Saves the current buffer and starts a new one, so drawing up to popBuffer is collected
     * separately.
     */
    public void pushBuffer(int placeholderId) {
        bufferStack.push(contentBuffer);
        contentBuffer = new StringBuffer();
    }

    /**
     * Restores the saved buffer and puts the collected content in place of the marker. When the
     * marker is at the end it is deleted and the content appended; otherwise it is replaced in
     * place. When the marker is not found, the collected content is dropped, and with no saved
     * buffer the search runs in the collected content itself.
     */
    public void popBuffer(int placeholderId) {
        String f = "\n%% $[placeholder" + placeholderId + "]\n";
        StringBuffer content = contentBuffer;
        if (bufferStack.size()>0) {
            contentBuffer = (StringBuffer) bufferStack.pop();
        }
        int pos;
        if (PD4Device.isVersionOlder14()) {
           pos = contentBuffer.toString().indexOf(f);
        } else {
        	pos = contentBuffer.indexOf(f);
        }
        if (pos>=0) {
            if (pos+f.length()==contentBuffer.length()) {
                contentBuffer.delete(pos, pos+f.length());
                if (PD4Device.isVersionOlder14()) {
                    contentBuffer.append(content.toString());
                } else {
                	contentBuffer.append(content);
                }
            } else {
                contentBuffer.replace(pos, pos+f.length(), content.toString());
            }
        }
    }

    public void setPaint(Paint paint) {
    }
}
