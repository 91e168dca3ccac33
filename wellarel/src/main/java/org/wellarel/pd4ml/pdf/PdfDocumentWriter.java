/*
 * Writes the objects of a PDF document as text and bytes through the inherited output methods,
 * using inner classes for graphics states, destinations, ICC profiles, patterns, pages, images,
 * form fields, attachments, scripts, links and outline items. Several of these take an object
 * number from the shared objectCount counter when built, through newObject or newNamedObject, and
 * write their own object text later. Just before an object's text goes out, IndirectObject.reset
 * records the writer's bytesWritten count for it. Stream data is deflated and, with an encryptor
 * set, encrypted after setObjectNumber selects the object. Page draws header and footer marks
 * through the abstract setFont, setColor and drawText.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.ContentElement;
import org.wellarel.html.doc.InputElement;
import org.wellarel.html.doc.bidi.BidiConverter;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.pdf.parser.PdfPageSource;

/**
 * Subclasses supply the font, color and text drawing that buildMarkContent calls; everything else
 * builds and writes document objects on top of the base writer's output, encryptor and compression
 * settings.
 */
public abstract class PdfDocumentWriter extends PdfBaseWriter {
    /**
     * Every IndirectObject issued by newObject or newNamedObject, in issue order; getObject
     * searches it linearly by number.
     */
    protected List objects;
    /**
     * Pages registered by the first Page constructor, in creation order; every lookup by pageIndex
     * walks this list.
     */
    protected List pages;
    /**
     * Writer-wide font table filled by addFont(String, PdfFont); each Page keeps its own map as
     * well.
     */
    protected HashMap fontsByName;
    /**
     * Image objects keyed by name; findImage also searches the values by source.
     */
    protected HashMap images;
    protected HashMap reservedMap;
    protected List outlines;
    protected List attachments;
    /**
     * Map from destination name to NamedDestination; while it is null, getDestinationId returns -1
     * for every name.
     */
    protected HashMap namedDestinations;
    protected List annotations;
    protected List formFields;
    protected List reservedList;
    protected List headerFooterMarks;
    protected List gStates;
    /**
     * ICC color spaces keyed by image source; the first IccColorSpace creates the map, and several
     * sources can map to one shared instance.
     */
    protected HashMap colorProfiles;
    protected HashMap patterns;
    /**
     * Last object number handed out; IndirectObject increments it before use, so numbering starts
     * at 1.
     */
    protected int objectCount;
    /**
     * Number of registered pages; it is also the next pageIndex and the base of the total page
     * value in header and footer marks.
     */
    protected int pageCount;
    protected int outlineCount;
    protected float scale;
    /**
     * Set by buildMarkContent to the registered page whose marks are being drawn.
     */
    protected Page currentPage;
    /**
     * True only while buildMarkContent draws header or footer text, between its clip setup and the
     * closing Q.
     */
    protected boolean inHeaderFooter;
    protected ResourceCache resourceCache;
    /**
     * When true, links get the print flag and no /C color; when false, they get /C [0 0 1] and no
     * print flag.
     */
    protected boolean hideLinkBorders;
    protected String title;
    protected String author;
    protected String subject;
    protected String keywords;
    protected boolean compressed;
    /**
     * Created on first use by formatDate and then reused, so every date written for this document
     * carries the same time.
     */
    private GregorianCalendar calendar;
    /**
     * Static, so generated /GStateN names keep counting across all writer instances in the JVM
     * instead of restarting per document.
     */
    protected static int gStateCount = 0;

    /**
     * Selects the font for the following drawText calls; buildMarkContent calls it once per header
     * or footer mark.
     */
    public abstract void setFont(FontFace fontFace);

    /**
     * buildMarkContent passes each mark's color with the flag set to true.
     */
    public abstract void setColor(Color color, boolean z);

    /**
     * buildMarkContent passes x and y in its flipped header/footer space, where y grows downward
     * from the top of the header area, with the flag set to true.
     */
    public abstract void drawText(int i, int i2, String str, boolean z);

    /**
     * One extended graphics state carrying a single opacity; the object number is reserved on
     * construction and the object is written later by writeGraphicsState.
     */
    protected class GraphicsState {
        protected String name = null;
        protected int pageNumber = -1;
        protected int alpha = -1;
        protected IndirectObject objectRef = null;

        /**
         * A null name takes the next name from the shared static counter, /GState0 then /GState1
         * and so on; a given name is used unchanged.
         */
        public GraphicsState(String name, int pageNumber, int alpha) {
            this.objectRef = PdfDocumentWriter.this.newObject();
            if (name == null) {
                this.name = "/GState" + PdfDocumentWriter.gStateCount;
                PdfDocumentWriter.gStateCount++;
            }
            else {
                this.name = name;
            }
            this.pageNumber = pageNumber;
            this.alpha = alpha;
        }

        public String getName() {
            return this.name;
        }

        public int getObjectNumber() {
            return this.objectRef.number;
        }

        public int getAlpha() {
            return this.alpha;
        }

        public int getPageNumber() {
            return this.pageNumber;
        }

        /**
         * Writes a complete object; objectRef.reset comes first so the recorded offset points at
         * the "N 0 obj" header.
         */
        public void writeGraphicsState() {
            this.objectRef.reset();
            PdfDocumentWriter.this.write("" + this.objectRef.number + " 0 obj\n");
            StringBuffer buf = new StringBuffer();
            // alpha runs 0..255 and is written as both the stroking (CA) and filling (ca) opacity:
            // 128 gives 0.50196. pageNumber is not written.
            buf.append("<< /CA ").append(PdfDocumentWriter.this.formatNumber(this.alpha / 255.0f)).append("/ca ").append(PdfDocumentWriter.this.formatNumber(this.alpha / 255.0f)).append(">>");
            buf.append("\nendobj\n");
            PdfDocumentWriter.this.write(buf.toString());
        }
    }

    /**
     * Target for internal links and outline items, a page and a vertical position, written as its
     * own array object so others can refer to it by number.
     */
    protected class NamedDestination {
        protected String name = null;
        protected int pageNumber = -1;
        protected int yPosition = -1;
        protected IndirectObject objectRef = null;

        /**
         * pageNumber is 1-based, as getPageStreamId expects.
         */
        public NamedDestination(String name, int pageNumber, int yPosition) {
            this.objectRef = PdfDocumentWriter.this.newObject();
            this.name = name;
            this.pageNumber = pageNumber;
            this.yPosition = yPosition;
        }

        /**
         * Writes [pageRef 0 R /FitH y], which shows the page fitted to the window width with y at
         * the top; the page reference is the object id getPageStreamId finds for pageNumber.
         */
        public void writeDestination() {
            this.objectRef.reset();
            PdfDocumentWriter.this.write("" + this.objectRef.number + " 0 obj\n");
            StringBuffer buf = new StringBuffer();
            buf.append("[").append(PdfDocumentWriter.this.getPageStreamId(this.pageNumber)).append(" 0 R /FitH ");
            buf.append(this.yPosition).append("]");
            buf.append("\nendobj\n");
            PdfDocumentWriter.this.write(buf.toString());
        }

        /**
         * Writes one name/reference pair of a names array; objectNumber is the object holding the
         * array, and encodeString uses it when encrypting the name.
         */
        public void writeReference(int objectNumber) {
            PdfDocumentWriter.this.write("\n\t");
            PdfDocumentWriter.this.write(PdfDocumentWriter.this.encodeString(this.name, objectNumber, true));
            PdfDocumentWriter.this.write(" ");
            PdfDocumentWriter.this.write("" + this.objectRef.number);
            PdfDocumentWriter.this.write(" 0 R ");
        }
    }

    /**
     * ICC profile embedded as a stream object and referenced from the dictionaries of images whose
     * source maps to it in colorProfiles.
     */
    protected class IccColorSpace {
        public ICC_Profile profile;
        protected IndirectObject objectRef = null;

        /**
         * Registers the profile under source. If an equal profile is already present, source is
         * mapped to that existing instance and this one stays unregistered, holding neither
         * profile nor object number, so callers must read the result back from colorProfiles. The
         * first profile also creates the map.
         */
        public IccColorSpace(ICC_Profile profile, String source) {
            if (PdfDocumentWriter.this.colorProfiles != null) {
                boolean shared = false;
                for (IccColorSpace existing : (Collection<IccColorSpace>) PdfDocumentWriter.this.colorProfiles.values()) {
                    if (existing.profile.equals(profile)) {
                        PdfDocumentWriter.this.colorProfiles.put(source, existing);
                        shared = true;
                        break;
                    }
                }
                if (!shared) {
                    this.objectRef = PdfDocumentWriter.this.newObject();
                    this.profile = profile;
                    PdfDocumentWriter.this.colorProfiles.put(source, this);
                }
                return;
            }
            PdfDocumentWriter.this.colorProfiles = new HashMap();
            this.objectRef = PdfDocumentWriter.this.newObject();
            this.profile = profile;
            PdfDocumentWriter.this.colorProfiles.put(source, this);
        }

        /**
         * Writes the stream object: /Alternate names the device space for the component count (1
         * gray, 3 RGB, 4 CMYK, none for other counts), /N gives the count, and the profile bytes
         * follow deflated or as they are. startObjectText supplies the object header that these
         * dictionary entries follow.
         */
        public void writeProfile() {
            StringBuffer buf = new StringBuffer();
            buf.append(PdfDocumentWriter.this.startObjectText(this.objectRef.number).toString());
            this.objectRef.reset();
            int componentsNumber = this.profile.getNumComponents();
            switch (componentsNumber) {
                case 1:
                    buf.append("/Alternate /DeviceGray\n");
                    break;
                case 3:
                    buf.append("/Alternate /DeviceRGB\n");
                    break;
                case 4:
                    buf.append("/Alternate /DeviceCMYK\n");
                    break;
            }
            buf.append("/N " + componentsNumber + "\n");
            byte[] profileData = this.profile.getData();
            // With compression the stream gets /FlateDecode and /Length is the deflated size; the
            // header is flushed before the binary data goes out through writeBytes.
            if (PdfDocumentWriter.this.compressionLevel > 0) {
                Deflater de = new Deflater(PdfDocumentWriter.this.compressionLevel);
                byte[] deflated = new byte[profileData.length];
                de.setInput(profileData);
                de.finish();
                int deflatedLen = de.deflate(deflated);
                de.end();
                buf.append("/Filter /FlateDecode\n").append("/Length ").append(deflatedLen).append("\n").append(">>\n").append("stream\n");
                PdfDocumentWriter.this.write(buf.toString());
                PdfDocumentWriter.this.flush();
                // The whole deflated buffer is encrypted after setObjectNumber selects this
                // object; only deflatedLen bytes of it are written.
                if (PdfDocumentWriter.this.encryptor != null) {
                    PdfDocumentWriter.this.encryptor.setObjectNumber(this.objectRef.number);
                    PdfDocumentWriter.this.encryptor.encrypt(deflated, deflated);
                }
                PdfDocumentWriter.this.writeBytes(deflated, 0, deflatedLen);
                PdfDocumentWriter.this.write("\nendstream\nendobj\n");
            }
            else {
                PdfDocumentWriter.this.write(buf.toString());
                PdfDocumentWriter.this.write("/Length " + profileData.length + "\n>>\nstream\n");
                PdfDocumentWriter.this.flush();
                PdfDocumentWriter.this.writeBytes(profileData, 0, profileData.length);
                PdfDocumentWriter.this.write("\nendstream\nendobj\n");
            }
        }
    }

    /**
     * Tiling pattern that repeats one image XObject, with its mask when there is one, at the size
     * of the image placement.
     */
    protected class TilingPattern {
        protected String patternName;
        protected String imageName;
        public int x;
        public int y;
        public int width;
        public int height;
        protected String maskName;
        protected IndirectObject objectRef;

        /**
         * x, y, width and height are the image placement with y measured downward; maskName is
         * stored, while writePattern takes the mask by object number.
         */
        public TilingPattern(String patternName, String imageName, int x, int y, int width, int height, String maskName) {
            this.objectRef = null;
            this.patternName = patternName;
            this.imageName = imageName;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.maskName = maskName;
            this.objectRef = PdfDocumentWriter.this.newObject();
        }

        /**
         * Builds the cell content first, since its length goes into the dictionary. The cell draws
         * imageName scaled to width*scale by height*scale; /Matrix moves the pattern origin to
         * (x*scale + patternX, -(y + height)*scale + patternY), turning downward y into PDF's
         * upward y. For x=10, y=20, height=30, scale=1, patternX=0 and patternY=800 the origin is
         * (10, 750). /XStep and /YStep equal the scaled image size, so tiles touch without gaps.
         */
        public final void writePattern(int imageId, int maskId, int patternX, int patternY, double scale) {
            StringBuffer sbStream = new StringBuffer();
            sbStream.append("q\n").append(PdfDocumentWriter.this.formatNumber(this.width * scale)).append(" 0 0 ").append(PdfDocumentWriter.this.formatNumber(this.height * scale)).append(" ").append(0).append(" ").append(0).append(" ").append("cm\n").append(this.imageName).append(" Do\n").append("Q\n");
            StringBuffer sbHead = new StringBuffer();
            sbHead.append(PdfDocumentWriter.this.startObjectText(this.objectRef.number).toString());
            this.objectRef.reset();
            sbHead.append("/PatternType 1" + " ").append("/TilingType 1" + " ").append("/PaintType 1" + " ").append("/Matrix [1 0 0 1 ").append(PdfDocumentWriter.this.formatNumber((this.x * scale) + patternX)).append(" ").append(PdfDocumentWriter.this.formatNumber((-(this.y + this.height)) * scale + patternY)).append("] ").append("/Resources << ").append("/XObject <<").append(this.imageName).append(" ").append(imageId).append(" 0 R ");
            // The mask XObject is listed under the image name with "Mask" appended, the same
            // naming buildAppearance uses for image masks.
            if (maskId > 0) {
                sbHead.append(this.imageName).append("Mask ").append(maskId).append(" 0 R ");
            }
            sbHead.append(">>>> ").append("/BBox [0 0 ").append(this.width).append(" ").append(this.height).append("] ").append("/XStep ").append(PdfDocumentWriter.this.formatNumber(this.width * scale)).append(" ").append("/YStep ").append(PdfDocumentWriter.this.formatNumber(this.height * scale)).append(" ").append("/Length ").append(sbStream.length()).append("\n").append(">>\n").append("stream\n");
            // With encryption the header is written and flushed first, then the encrypted content
            // bytes, and sbHead is cleared so only the stream end follows. /Length is the
            // character count, which equals the byte count for this ASCII content.
            if (PdfDocumentWriter.this.encryptor != null) {
                PdfDocumentWriter.this.write(sbHead.toString());
                PdfDocumentWriter.this.flush();
                sbHead.setLength(0);
                byte[] data = sbStream.toString().getBytes();
                PdfDocumentWriter.this.encryptor.setObjectNumber(this.objectRef.number);
                PdfDocumentWriter.this.encryptor.encrypt(data, data);
                PdfDocumentWriter.this.writeBytes(data, 0, sbStream.length());
            }
            else {
                // Without encryption the content text joins the header buffer and everything is
                // written in one call.
                sbHead.append(sbStream.toString());
            }
            sbHead.append("\nendstream\n").append("endobj\n");
            PdfDocumentWriter.this.write(sbHead.toString());
        }
    }

    /**
     * A page being laid out, or an overlay sharing resources with a registered page. It collects
     * content text and the resources used, and writes the header and footer mark stream for its
     * pageIndex.
     */
    protected class Page {
        protected StringBuffer content;
        protected HashMap fontsByName;
        protected HashSet imagesUsed;
        protected HashSet fieldsUsed;
        protected HashSet patternsUsedSet;
        protected HashSet attachmentsUsed;
        protected int pageWidth;
        protected int pageHeight;
        protected int linesPerPage;
        protected Insets pageMargins;
        protected float lineHeight;
        protected int resourceCount;
        protected Page templatePage;
        /**
         * Zero-based position among registered pages, taken from pageCount; marks print it as
         * pageIndex plus the mark's initial page number.
         */
        protected int pageIndex;
        protected int shapeCount;
        protected IndirectObject pageObject;
        /**
         * Object number of the page object, -1 until setObjectId; getPageStreamId returns it for
         * destinations.
         */
        protected int objectId;
        /**
         * Numbers, as strings, of extra content streams recorded by overlay pages; null on copies.
         */
        protected List contentIds;
        /**
         * Numbers, as strings, of overlay streams recorded as headers; created on first use.
         */
        protected List headerIds;
        /**
         * Object number of the mark stream from writeMarks; stays -1 when no mark was drawn.
         */
        protected int streamId;
        protected boolean copied;
        protected PD4PageMark headerMark;
        protected PD4PageMark footerMarkPd;
        protected int patternsUsed;
        protected boolean hidden;
        protected PdfFont font;
        protected Insets insets;
        protected int columnWidth;
        protected int headerHeight;
        protected int footerHeight;
        protected boolean measured;
        /**
         * When set, replaces the computed value of ${page} and $[page] in marks; the total page
         * value is unaffected.
         */
        protected Integer pageNumberOverride;
        /**
         * Set whenever an image, pattern, field or attachment is added.
         */
        private boolean dirty;

        public boolean isDirty() {
            return this.dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        /**
         * copy=false registers the page: it takes the next pageIndex, joins pages and gets a
         * contentIds list. copy=true builds a stand-alone page that is not counted and has no
         * contentIds.
         */
        public Page(int pageWidth, int pageHeight, int pageMarginsOrig, Insets insets, Insets margins, int pageColumns, float lineHeight, boolean copy) throws Exception {
            this.content = new StringBuffer();
            this.fontsByName = new HashMap();
            this.imagesUsed = new HashSet();
            this.fieldsUsed = null;
            this.patternsUsedSet = new HashSet();
            this.attachmentsUsed = new HashSet();
            this.linesPerPage = 0;
            this.resourceCount = 0;
            this.templatePage = null;
            this.shapeCount = 0;
            this.objectId = -1;
            this.streamId = -1;
            this.patternsUsed = 0;
            this.hidden = false;
            this.contentIds = null;
            this.headerIds = null;
            this.dirty = false;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.columnWidth = pageColumns;
            this.lineHeight = lineHeight;
            // Content is placed against the margins, which take in the header and footer areas;
            // the mark streams of this page are placed against the plain page margins.
            this.pageMargins = insets;
            this.insets = margins;
            // Lines that fit between the top and bottom margins: for height 842, margins 36 and 36
            // and lineHeight 14 this is 770 / 14 = 55. The usable height is kept at least 1.
            this.linesPerPage = (int) (Math.max(1, this.pageHeight - insets.top - insets.bottom) / this.lineHeight);
            if (!copy) {
                this.contentIds = new ArrayList();
                this.pageIndex = PdfDocumentWriter.this.pageCount++;
                PdfDocumentWriter.this.pages.add(this);
                // More than 500000 registered pages is treated as layout that never ends, and the
                // exception stops it.
                if (PdfDocumentWriter.this.pages.size() > 500000) {
                    throw new Exception("Too many pages. Infinite loop?");
                }
            }
        }

        /**
         * Overlay for extra content: finds the registered page with pageIndex rv that has a
         * contentIds list, records nid there (as a header stream when isHeader), and shares that
         * page's font map and image set by reference, so resources used through the overlay land
         * on the template page. If no page matches, the overlay keeps its own empty maps, zero
         * size and no template.
         */
        public Page(int rv, int nid, boolean isHeader) {
            this.content = new StringBuffer();
            this.fontsByName = new HashMap();
            this.imagesUsed = new HashSet();
            this.fieldsUsed = null;
            this.patternsUsedSet = new HashSet();
            this.attachmentsUsed = new HashSet();
            this.linesPerPage = 0;
            this.resourceCount = 0;
            this.templatePage = null;
            this.shapeCount = 0;
            this.objectId = -1;
            this.streamId = -1;
            this.patternsUsed = 0;
            this.hidden = false;
            this.contentIds = null;
            this.headerIds = null;
            this.dirty = false;
            Iterator i = PdfDocumentWriter.this.pages.iterator();
            while (true) {
                if (i.hasNext()) {
                    Object o = i.next();
                    if (o instanceof Page) {
                        Page p = (Page) o;
                        // Copies have no contentIds, so only registered pages can match.
                        if (p.pageIndex != rv || p.getExtraContentIds() == null) {
                        }
                        else {
                            p.recordId(nid, isHeader);
                            this.fontsByName = p.fontsByName;
                            this.imagesUsed = p.imagesUsed;
                            this.pageWidth = p.pageWidth;
                            this.pageHeight = p.pageHeight;
                            this.pageMargins = p.pageMargins;
                            // The overlay uses the template's plain page margins for both margin
                            // fields.
                            this.insets = p.pageMargins;
                            this.linesPerPage = p.linesPerPage;
                            this.templatePage = p;
                            break;
                        }
                    }
                }
                else {
                    break;
                }
            }
        }

        /**
         * Header ids go to a list made on demand; other ids go to contentIds, which exists on
         * every page the overlay constructor accepts.
         */
        private void recordId(int nid, boolean isHeader) {
            if (isHeader) {
                if (this.headerIds == null) {
                    this.headerIds = new ArrayList();
                }
                this.headerIds.add("" + nid);
            }
            else {
                this.contentIds.add("" + nid);
            }
        }

        public int getStreamId() {
            return this.streamId;
        }

        public List getExtraContentIds() {
            return this.contentIds;
        }

        public List getHeaderIds() {
            return this.headerIds;
        }

        /**
         * Builds the mark content and, when anything was drawn, writes it as an encoded stream
         * whose result becomes streamId; with empty content streamId stays -1.
         */
        public void writeMarks(int sectionWidth, int sectionHeight, Insets sectionMargins, String documentTitle) {
            StringBuffer sbContent = buildMarkContent(this.headerMark, this.footerMarkPd, sectionWidth, sectionHeight, sectionMargins, documentTitle);
            if (sbContent.length() == 0) {
                return;
            }
            byte[] stream = sbContent.toString().getBytes();
            this.streamId = PdfDocumentWriter.this.writeEncodedStream(stream, -1);
        }

        /**
         * Draws this page's header and footer text marks into a fresh content buffer and returns
         * it. The text is drawn inside a clip rectangle and a flipped coordinate system set up
         * here between q and Q. Page number and title templates are filled in, measured, aligned
         * and drawn through the subclass's setFont, setColor and drawText.
         */
        public final StringBuffer buildMarkContent(PD4PageMark headerMark, PD4PageMark footerMark, int sectionWidth, int sectionHeight, Insets sectionMargins, String documentTitle) {
            this.content = new StringBuffer();
            // Nothing is drawn when each mark is absent, given by an HTML template for this page,
            // or still within its skipped leading pages; the empty buffer tells writeMarks to
            // write no stream.
            if ((headerMark == null || headerMark.getHtmlTemplate(this.pageIndex + 1) != null || headerMark.getPagesToSkip() > this.pageIndex) && (footerMark == null || footerMark.getHtmlTemplate(this.pageIndex + 1) != null || footerMark.getPagesToSkip() > this.pageIndex)) {
                return this.content;
            }
            // The registered page with the same pageIndex becomes the writer's currentPage before
            // any drawing call; if none matches, currentPage stays as it was.
            Iterator i = PdfDocumentWriter.this.pages.iterator();
            while (true) {
                if (!i.hasNext()) {
                    break;
                }
                Object o = i.next();
                if (!(o instanceof Page)) {
                    continue;
                }
                Page p = (Page) o;
                if (p.pageIndex == this.pageIndex) {
                    PdfDocumentWriter.this.currentPage = p;
                    break;
                }
            }
            // A mark reserves its area height only on pages where it has a title or page-number
            // template.
            int headerHeight = 0;
            if (headerMark != null && (headerMark.getTitleTemplate(this.pageIndex + 1) != null || headerMark.getPageNumberTemplate(this.pageIndex + 1) != null)) {
                headerHeight = headerMark.getAreaHeight();
            }
            int footerHeight = 0;
            if (footerMark != null && (footerMark.getTitleTemplate(this.pageIndex + 1) != null || footerMark.getPageNumberTemplate(this.pageIndex + 1) != null)) {
                footerHeight = footerMark.getAreaHeight();
            }
            // Clip height covers the content area plus both mark areas. For section height 842,
            // margins 72 and 72 and both mark heights 20: 698 + 40 = 738, clipped from y = 72 - 20
            // = 52 up to 790.
            int cropHeight = ((sectionHeight - sectionMargins.top) - sectionMargins.bottom) + headerHeight + footerHeight;
            StringBuffer sbModifyCTM = new StringBuffer();
            sbModifyCTM.append("q\n").append(sectionMargins.left).append(" ").append(sectionMargins.bottom - footerHeight).append(" ").append(((sectionWidth - sectionMargins.left) - sectionMargins.right) + 0).append(" ").append(cropHeight).append(" ").append("re W n\n");
            // The matrix 1 0 0 -1 flips y and puts the origin at the left margin on the top of the
            // header area, (842 - 72) + 20 = 790 in that example, so mark text uses downward y
            // measured from there.
            sbModifyCTM.append("% modifyCTM for Header/Footer\n").append(1).append(" ").append(0).append(" ").append(0).append(" ").append(-1).append(" ").append(sectionMargins.left).append(" ").append((sectionHeight - sectionMargins.top) + headerHeight).append(" ").append("cm\n");
            this.content.append(sbModifyCTM.toString());
            PdfDocumentWriter.this.inHeaderFooter = true;
            // Width between the left and right margins, used to align every mark.
            int clientWidth = (sectionWidth - sectionMargins.right) - sectionMargins.left;
            if (headerMark != null && headerMark.getPagesToSkip() <= this.pageIndex) {
                Font markFont = headerMark.getFont(this.pageIndex + 1);
                // The characters to be drawn are passed with the font request, together with the
                // mark's font name, style and size.
                String refString = headerMark.getPageNumberTemplate(this.pageIndex + 1) + headerMark.getTitleTemplate(this.pageIndex + 1) + documentTitle;
                FontFace ff = PdfDocumentWriter.this.resourceCache.getFontMetrics(new String[]{markFont.getName()}, markFont.getStyle(), markFont.getSize(), true, refString);
                PdfDocumentWriter.this.setFont(ff);
                PdfDocumentWriter.this.setColor(headerMark.getColor(), true);
                // Header baseline in the flipped space: the font size minus 2, so a 10-point font
                // gives y = 8 below the top of the header area.
                int v_pos = markFont.getSize() - 2;
                // width of the page number text; the title is shortened to keep clear of it
                int numberWidth = 0;
                String pagenTemplate = headerMark.getPageNumberTemplate(this.pageIndex + 1);
                if (pagenTemplate != null) {
                    int hOffset = 1;
                    // The total value is the last page number, pageCount + initial - 1, so 10
                    // pages starting at 1 give 10. The page value is pageIndex + initial, so the
                    // first page with initial 1 shows 1.
                    String pagen = PdfBaseWriter.replaceToken(pagenTemplate, "${total}", "" + (PdfDocumentWriter.this.pageCount + headerMark.getInitialPageNumber() + 0 + -1));
                    if (this.pageNumberOverride == null) {
                        pagen = PdfBaseWriter.replaceToken(pagen, "${page}", "" + (this.pageIndex + headerMark.getInitialPageNumber() + 0));
                    }
                    else {
                        pagen = PdfBaseWriter.replaceToken(pagen, "${page}", this.pageNumberOverride.toString());
                    }
                    // The $[total] and $[page] forms get the same values as the ${...} forms, so a
                    // template may use either spelling.
                    String pageLabel = PdfBaseWriter.replaceToken(pagen, "$[total]", "" + (PdfDocumentWriter.this.pageCount + headerMark.getInitialPageNumber() + 0 + -1));
                    if (this.pageNumberOverride == null) {
                        pageLabel = PdfBaseWriter.replaceToken(pageLabel, "$[page]", "" + (this.pageIndex + headerMark.getInitialPageNumber() + 0));
                    }
                    else {
                        pageLabel = PdfBaseWriter.replaceToken(pageLabel, "$[page]", this.pageNumberOverride.toString());
                    }
                    // Only the longest line is measured, so a multi-line label is aligned by its
                    // widest line.
                    numberWidth = ff.stringWidth(longestLine(pageLabel));
                    // 0 places the text at x=1, 1 centers it, 2 right-aligns it with a 2 unit gap.
                    // For clientWidth 500 and width 40: centered x = 250 - 20 = 230, right x = 500
                    // - 40 - 2 = 458.
                    switch (headerMark.getPageNumberAlignment()) {
                        case 0:
                            hOffset = 1;
                            break;
                        case 1:
                            hOffset = (clientWidth / 2) - (numberWidth / 2);
                            break;
                        case 2:
                            hOffset = (clientWidth - numberWidth) - 2;
                            break;
                    }
                    // The label is reordered from logical to visual order for the writer's text
                    // direction before drawing.
                    if (pageLabel != null && pageLabel.length() > 0) {
                        pageLabel = new BidiConverter(pageLabel, PdfDocumentWriter.this.getTextDirection()).getVisualString();
                    }
                    PdfDocumentWriter.this.drawText(hOffset, v_pos, pageLabel, true);
                }
                String title_template = headerMark.getTitleTemplate(this.pageIndex + 1);
                if (title_template != null) {
                    int hOffset2 = 1;
                    PdfDocumentWriter.this.setColor(headerMark.getColor(), true);
                    // Title templates also take ${title} and $[title], filled with documentTitle.
                    String titleText = PdfBaseWriter.replaceToken(PdfBaseWriter.replaceToken(title_template, "${total}", "" + (PdfDocumentWriter.this.pageCount + headerMark.getInitialPageNumber() + 0 + -1)), "${title}", documentTitle);
                    if (this.pageNumberOverride == null) {
                        titleText = PdfBaseWriter.replaceToken(titleText, "${page}", "" + (this.pageIndex + headerMark.getInitialPageNumber() + 0));
                    }
                    else {
                        titleText = PdfBaseWriter.replaceToken(titleText, "${page}", this.pageNumberOverride.toString());
                    }
                    String titleLabel = PdfBaseWriter.replaceToken(PdfBaseWriter.replaceToken(titleText, "$[total]", "" + (PdfDocumentWriter.this.pageCount + headerMark.getInitialPageNumber() + 0 + -1)), "$[title]", documentTitle);
                    if (this.pageNumberOverride == null) {
                        titleLabel = PdfBaseWriter.replaceToken(titleLabel, "$[page]", "" + (this.pageIndex + headerMark.getInitialPageNumber() + 0));
                    }
                    else {
                        titleLabel = PdfBaseWriter.replaceToken(titleLabel, "$[page]", this.pageNumberOverride.toString());
                    }
                    int titleWidth = ff.stringWidth(titleLabel);
                    if (titleLabel.indexOf("\n") < 0) {
                        // Each round drops four characters and appends "...", a net loss of one:
                        // "Annual Report" becomes "Annual Re..." then "Annual R...". The room is
                        // clientWidth minus twice the page number width, so a centered title keeps
                        // clear of a number on either side. Multi-line titles are never shortened.
                        while (titleWidth > (clientWidth - (numberWidth * 2)) && titleLabel.length() >= 4) {
                            titleLabel = titleLabel.substring(0, titleLabel.length() - 4) + "...";
                            titleWidth = ff.stringWidth(titleLabel);
                        }
                    }
                    switch (headerMark.getTitleAlignment()) {
                        case 0:
                            hOffset2 = 1;
                            break;
                        case 1:
                            hOffset2 = (clientWidth / 2) - (titleWidth / 2);
                            break;
                        case 2:
                            hOffset2 = (clientWidth - titleWidth) - 2;
                            break;
                    }
                    if (titleLabel != null && titleLabel.length() > 0) {
                        titleLabel = new BidiConverter(titleLabel, PdfDocumentWriter.this.getTextDirection()).getVisualString();
                    }
                    PdfDocumentWriter.this.drawText(hOffset2, v_pos, titleLabel, true);
                }
            }
            if (footerMark != null && footerMark.getPagesToSkip() <= this.pageIndex) {
                Font markFont = footerMark.getFont(this.pageIndex + 1);
                String refString = footerMark.getPageNumberTemplate(this.pageIndex + 1) + footerMark.getTitleTemplate(this.pageIndex + 1) + documentTitle;
                FontFace ff = PdfDocumentWriter.this.resourceCache.getFontMetrics(new String[]{markFont.getName()}, markFont.getStyle(), markFont.getSize(), true, refString);
                PdfDocumentWriter.this.setFont(ff);
                PdfDocumentWriter.this.setColor(footerMark.getColor(), true);
                // Footer baseline: content height plus header height plus font size below the
                // flipped origin. With the numbers above and a 10-point font, 698 + 20 + 10 = 728
                // below 790, which is y = 62 on the page, inside the footer band from 52 to 72.
                int h_pos = (sectionHeight - sectionMargins.top) - sectionMargins.bottom;
                int v_pos = h_pos + headerHeight + markFont.getSize();
                int numberWidth = 0;
                String pagenTemplate = footerMark.getPageNumberTemplate(this.pageIndex + 1);
                if (pagenTemplate != null) {
                    int hOffset = 1;
                    String pagen = PdfBaseWriter.replaceToken(pagenTemplate, "${total}", "" + (PdfDocumentWriter.this.pageCount + footerMark.getInitialPageNumber() + 0 + -1));
                    if (this.pageNumberOverride == null) {
                        pagen = PdfBaseWriter.replaceToken(pagen, "${page}", "" + (this.pageIndex + footerMark.getInitialPageNumber() + 0));
                    }
                    else {
                        pagen = PdfBaseWriter.replaceToken(pagen, "${page}", this.pageNumberOverride.toString());
                    }
                    String pageLabel = PdfBaseWriter.replaceToken(pagen, "$[total]", "" + (PdfDocumentWriter.this.pageCount + footerMark.getInitialPageNumber() + 0 + -1));
                    if (this.pageNumberOverride == null) {
                        pageLabel = PdfBaseWriter.replaceToken(pageLabel, "$[page]", "" + (this.pageIndex + footerMark.getInitialPageNumber() + 0));
                    }
                    else {
                        pageLabel = PdfBaseWriter.replaceToken(pageLabel, "$[page]", this.pageNumberOverride.toString());
                    }
                    numberWidth = ff.stringWidth(longestLine(pageLabel));
                    switch (footerMark.getPageNumberAlignment()) {
                        case 0:
                            hOffset = 1;
                            break;
                        case 1:
                            hOffset = (clientWidth / 2) - (numberWidth / 2);
                            break;
                        case 2:
                            hOffset = (clientWidth - numberWidth) - 2;
                            break;
                    }
                    if (pageLabel != null && pageLabel.length() > 0) {
                        pageLabel = new BidiConverter(pageLabel, PdfDocumentWriter.this.getTextDirection()).getVisualString();
                    }
                    PdfDocumentWriter.this.drawText(hOffset, v_pos, pageLabel, true);
                }
                String title_template = footerMark.getTitleTemplate(this.pageIndex + 1);
                if (title_template != null) {
                    int hOffset2 = 1;
                    PdfDocumentWriter.this.setColor(footerMark.getColor(), true);
                    String titleText = PdfBaseWriter.replaceToken(PdfBaseWriter.replaceToken(title_template, "${total}", "" + (PdfDocumentWriter.this.pageCount + footerMark.getInitialPageNumber() + 0 + -1)), "${title}", documentTitle);
                    if (this.pageNumberOverride == null) {
                        titleText = PdfBaseWriter.replaceToken(titleText, "${page}", "" + (this.pageIndex + footerMark.getInitialPageNumber() + 0));
                    }
                    else {
                        titleText = PdfBaseWriter.replaceToken(titleText, "${page}", this.pageNumberOverride.toString());
                    }
                    String titleLabel = PdfBaseWriter.replaceToken(PdfBaseWriter.replaceToken(titleText, "$[total]", "" + (PdfDocumentWriter.this.pageCount + footerMark.getInitialPageNumber() + 0 + -1)), "$[title]", documentTitle);
                    if (this.pageNumberOverride == null) {
                        titleLabel = PdfBaseWriter.replaceToken(titleLabel, "$[page]", "" + (this.pageIndex + footerMark.getInitialPageNumber() + 0));
                    }
                    else {
                        titleLabel = PdfBaseWriter.replaceToken(titleLabel, "$[page]", this.pageNumberOverride.toString());
                    }
                    // The footer title is measured by its longest line.
                    int titleWidth = ff.stringWidth(longestLine(titleLabel));
                    if (titleLabel.indexOf("\n") < 0) {
                        while (titleWidth > (clientWidth - (numberWidth * 2)) && titleLabel.length() >= 4) {
                            titleLabel = titleLabel.substring(0, titleLabel.length() - 4) + "...";
                            titleWidth = ff.stringWidth(titleLabel);
                        }
                    }
                    switch (footerMark.getTitleAlignment()) {
                        case 0:
                            hOffset2 = 1;
                            break;
                        case 1:
                            hOffset2 = (clientWidth / 2) - (titleWidth / 2);
                            break;
                        case 2:
                            hOffset2 = (clientWidth - titleWidth) - 2;
                            break;
                    }
                    if (titleLabel != null && titleLabel.length() > 0) {
                        titleLabel = new BidiConverter(titleLabel, PdfDocumentWriter.this.getTextDirection()).getVisualString();
                    }
                    PdfDocumentWriter.this.drawText(hOffset2, v_pos, titleLabel, true);
                }
            }
            // Closes the q that opened the clip and flip, so later page content is drawn without
            // them.
            this.content.append("Q\n");
            PdfDocumentWriter.this.inHeaderFooter = false;
            return this.content;
        }

        /**
         * Returns the longest newline-separated line, the first one on ties, or an empty string
         * when the input holds no non-empty line.
         */
        private String longestLine(String input) {
            String result = new String();
            StringTokenizer sttok = new StringTokenizer(input, "\n");
            while (sttok.hasMoreTokens()) {
                String tokText = sttok.nextToken();
                if (tokText.length() > result.length()) {
                    result = tokText;
                }
            }
            return result;
        }

        public final void setObjectId(int id) {
            this.objectId = id;
        }

        public final void setPageObject(IndirectObject pageObject) {
            this.pageObject = pageObject;
        }

        /**
         * Records the font under fontKey for this page's resources and makes it the page's current
         * font.
         */
        protected final void addFont(String fontKey, PdfFont font) {
            this.fontsByName.put(fontKey, font);
            this.font = font;
        }

        /**
         * addImage, addPattern, addField and addAttachment record resources used on this page and
         * mark it dirty.
         */
        public final void addImage(ImageObject newImage) {
            this.imagesUsed.add(newImage);
            setDirty(true);
        }

        public final void addPattern(TilingPattern newPattern) {
            this.patternsUsedSet.add(newPattern);
            setDirty(true);
        }

        /**
         * The field set is created on first use; pages without fields keep it null.
         */
        public final void addField(FormField newField) {
            if (this.fieldsUsed == null) {
                this.fieldsUsed = new HashSet();
            }
            this.fieldsUsed.add(newField);
            setDirty(true);
        }

        public final void addAttachment(FileAttachment newAttachment) {
            this.attachmentsUsed.add(newAttachment);
            setDirty(true);
        }
    }

    /**
     * Image XObject source: an AWT Image converted to pixels when written, or pre-encoded bytes
     * (JPEG data, or raw samples with their dictionary text). writeImageData writes the mask first
     * and returns the pixel grabber that writeImageObject can reuse.
     */
    protected class ImageObject {
        /**
         * Compression level for this image's own streams, fixed at 8 and separate from the
         * writer's compressionLevel.
         */
        private int compressionLevel = 8;
        protected String name;
        /**
         * Order in which the images are written: the resource name.
         */
        protected String sortKey;
        public Image image;
        public String source;
        /**
         * For byte-based images, true selects DeviceGray for JPEG data and leaves the color table
         * as it is in writeRawImageObject.
         */
        public boolean grayscale = false;
        private ImageObserver observer;
        /**
         * Object numbers of the image and its mask; maskId is set to -1 whenever no mask object is
         * written, which tells writeImageObject to add no /Mask or /SMask.
         */
        protected int objectId = -1;
        protected int maskId = -1;
        public int width;
        public int height;
        public byte[] rawData = null;
        public byte[] colorSpaceData = null;
        /**
         * Negative: the mask kind follows the image's alpha. Zero or more: a percentage applied to
         * alpha to build an 8-bit soft mask.
         */
        private int maskType = -1;
        private boolean released = false;

        public boolean isReleased() {
            return this.released;
        }

        /**
         * Drops pixel and byte data once they are no longer needed; isReleased reports it.
         */
        public void release() {
            this.released = true;
            this.image = null;
            this.rawData = null;
            this.colorSpaceData = null;
        }

        /**
         * Image-based form; width and height are read from the image when it is written.
         */
        public ImageObject(String imageName, Image img, String refToAlpha, String source, Color bgcolor, ImageObserver observer, int maskType) {
            this.source = source;
            this.name = imageName;
            this.sortKey = imageName;
            this.image = img;
            this.observer = observer;
            this.maskType = maskType;
        }

        /**
         * Byte-based form: img holds encoded or raw samples and imgColorSpace the dictionary
         * entries for writeRawImageObject; embededAlpha is kept as grayscale.
         */
        public ImageObject(String imageName, byte[] img, byte[] imgColorSpace, String refToAlpha, String source, int width, int height, boolean embededAlpha) {
            this.name = imageName;
            this.sortKey = imageName;
            this.width = width;
            this.height = height;
            this.rawData = img;
            this.colorSpaceData = imgColorSpace;
            this.source = source;
            this.grayscale = embededAlpha;
        }

        /**
         * Writes the image dictionary and stream but neither the "obj" header nor "endobj", which
         * are left to the caller. pg is the grabber writeImageData returned, or null to grab
         * pixels here; imageId selects the object for encryption.
         */
        public final void writeImageObject(int imageId, PixelGrabber pg, boolean interpolate) {
            int h = this.image.getHeight(this.observer);
            int w = this.image.getWidth(this.observer);
            // A negative height means the image is still loading; this polls every 10 ms until a
            // size is known.
            while (h < 0) {
                h = this.image.getHeight(this.observer);
                w = this.image.getWidth(this.observer);
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException e) {
                }
            }
            StringBuffer sbHead = new StringBuffer();
            sbHead.append("<<\n").append("/Width ").append(w).append("\n").append("/Height ").append(h).append("\n");
            // A 1-bit /Mask is used when maskType is negative and the alpha is all-or-nothing;
            // otherwise the mask is referenced as an /SMask.
            if (pg != null && this.maskId > 0) {
                if (this.maskType < 0 && PdfDocumentWriter.alphaMode(pg) != 3) {
                    sbHead.append("/Mask ").append(this.maskId).append(" 0 R\n");
                }
                else {
                    sbHead.append("/SMask ").append(this.maskId).append(" 0 R\n");
                }
            }
            IccColorSpace iccColorSpace = null;
            // An ICC profile registered for the same source takes the place of DeviceRGB.
            if (PdfDocumentWriter.this.colorProfiles != null) {
                iccColorSpace = (IccColorSpace) PdfDocumentWriter.this.colorProfiles.get(this.source);
            }
            if (iccColorSpace != null) {
                sbHead.append("/ColorSpace [/ICCBased " + iccColorSpace.objectRef.number + " 0 R]\n");
            }
            else {
                sbHead.append("/ColorSpace /DeviceRGB\n");
            }
            sbHead.append("/BitsPerComponent " + 8 + "\n").append("/Subtype /Image\n").append("/Type /XObject\n");
            if (interpolate) {
                sbHead.append("/Interpolate true\n");
            }
            try {
                byte[] data = null;
                if (pg == null) {
                    try {
                        pg = PdfDocumentWriter.grabPixels(this.image);
                        // The same mask choice as above, made here because the grabber exists only
                        // now.
                        if (this.maskId > 0) {
                            if (this.maskType < 0 && PdfDocumentWriter.alphaMode(pg) != 3) {
                                sbHead.append("/Mask ").append(this.maskId).append(" 0 R\n");
                            }
                            else {
                                sbHead.append("/SMask ").append(this.maskId).append(" 0 R\n");
                            }
                        }
                        data = PdfDocumentWriter.toRgbBytes(pg);
                    }
                    catch (IOException e2) {
                        // unreadable image: write a 5x5 placeholder instead
                        sbHead = new StringBuffer();
                        sbHead.append("<<\n").append("/Width 5\n").append("/Height 5\n").append("/ColorSpace /DeviceRGB\n").append("/BitsPerComponent " + 8 + "\n").append("/Subtype /Image\n").append("/Type /XObject\n");
                        // 5 x 5 pixels x 3 bytes gives 75 bytes, each set to the same value.
                        data = new byte[75];
                        for (int i = 0; i < 75; i++) {
                            data[i] = -7;
                        }
                    }
                }
                else {
                    data = PdfDocumentWriter.toRgbBytes(pg);
                }
                PdfDocumentWriter.this.write(sbHead.toString());
                PdfDocumentWriter.this.flush();
                sbHead = new StringBuffer();
                // Deflate is used for more than 20 bytes, so with the fixed level of 8 any image
                // of seven or more pixels takes this branch. The output buffer is 40 bytes larger
                // than the input so data that does not shrink still fits.
                if (this.compressionLevel > 0 && data.length > 20) {
                    Deflater dc = new Deflater(this.compressionLevel);
                    byte[] deflated = new byte[data.length + 40];
                    dc.setInput(data);
                    dc.finish();
                    int deflatedLen = dc.deflate(deflated);
                    dc.end();
                    sbHead.append("/Filter /FlateDecode\n").append("/Length ").append(deflatedLen).append("\n").append(">>\n").append("stream\n");
                    PdfDocumentWriter.this.write(sbHead.toString());
                    PdfDocumentWriter.this.flush();
                    if (PdfDocumentWriter.this.encryptor != null) {
                        PdfDocumentWriter.this.encryptor.setObjectNumber(imageId);
                        PdfDocumentWriter.this.encryptor.encrypt(deflated, deflated);
                    }
                    PdfDocumentWriter.this.writeBytes(deflated, 0, deflatedLen);
                    PdfDocumentWriter.this.write("\nendstream\n");
                }
                else {
                    // Images of six pixels or fewer are written as hex text, padded with a newline
                    // and spaces to at least 17 characters.
                    StringBuffer sbData = PdfDocumentWriter.toRgbHex(pg);
                    if (sbData.length() < 17) {
                        sbData.append("\n                ".substring(0, 17 - sbData.length()));
                    }
                    sbHead.append("/Filter /ASCIIHexDecode\n").append("/Length ").append(sbData.length()).append("\n").append(">>\n").append("stream\n");
                    PdfDocumentWriter.this.write(sbHead.toString());
                    PdfDocumentWriter.this.flush();
                    byte[] hexBytes = sbData.toString().getBytes();
                    if (PdfDocumentWriter.this.encryptor != null) {
                        PdfDocumentWriter.this.encryptor.setObjectNumber(imageId);
                        PdfDocumentWriter.this.encryptor.encrypt(hexBytes, hexBytes);
                    }
                    PdfDocumentWriter.this.writeBytes(hexBytes, 0, hexBytes.length);
                    PdfDocumentWriter.this.write("\nendstream\n");
                }
            }
            catch (IOException e3) {
                // On a read failure only the buffered dictionary is written and the error printed;
                // no stream follows.
                PdfDocumentWriter.this.write(sbHead.toString());
                PdfDocumentWriter.this.flush();
                StringBuffer sbTrail = new StringBuffer();
                e3.printStackTrace(System.err);
            }
        }

        /**
         * Writes the mask object for this image and returns the pixel grabber for
         * writeImageObject, or null when pixels could not be grabbed. Like writeImageObject it
         * writes no "obj" header or "endobj".
         */
        public final PixelGrabber writeImageData(int objectId) {
            int h = this.image.getHeight(this.observer);
            int w = this.image.getWidth(this.observer);
            while (h < 0) {
                h = this.image.getHeight(this.observer);
                w = this.image.getWidth(this.observer);
                // A data: image that still has no size is replaced by a 1 x 1 fully transparent
                // image (type 2 is TYPE_INT_ARGB) instead of waiting.
                if (this.source != null && this.source.length() > 4 && this.source.substring(0, 5).toLowerCase().equals("data:")) {
                    h = 1;
                    w = 1;
                    this.image = new BufferedImage(1, 1, 2);
                }
                else {
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            PixelGrabber pg = null;
            try {
                pg = PdfDocumentWriter.grabPixels(this.image);
            }
            catch (IOException e2) {
                // The placeholder string becomes the object body, and maskId -1 keeps
                // writeImageObject from referencing a mask.
                PdfDocumentWriter.this.write("(image reading aborted or errored)\n");
                PdfDocumentWriter.this.flush();
                this.maskId = -1;
                e2.printStackTrace(System.err);
                return null;
            }
            int alpha = PdfDocumentWriter.alphaMode(pg);
            StringBuffer sbHead = new StringBuffer();
            // With a negative maskType, images with partial transparency
            // (alpha mode 3) get an 8-bit gray soft mask. All other images on this branch get a
            // 1-bit image mask, whose /Decode [1 0] inverts the bits. A non-negative maskType
            // always gives an 8-bit gray mask.
            if (this.maskType < 0) {
                if (alpha == 3) {
                    sbHead.append("<<\n").append("/BitsPerComponent " + 8 + "\n").append("/ColorSpace /DeviceGray\n").append("/Subtype /Image\n").append("/Type /XObject\n");
                }
                else {
                    sbHead.append("<<\n").append("/BitsPerComponent " + 1 + "\n").append("/ImageMask true\n").append("/Decode [1 0]\n").append("/Subtype /Image\n").append("/Type /XObject\n");
                }
            }
            else {
                sbHead.append("<<\n").append("/BitsPerComponent " + 8 + "\n").append("/ImageMask false\n").append("/ColorSpace /DeviceGray\n").append("/Decode [0 1]\n").append("/Subtype /Image\n").append("/Type /XObject\n");
            }
            boolean filterFlate = true;
            byte[] deflated = null;
            try {
                // toAlphaHex returns null for a fully opaque image.
                StringBuffer sbData = PdfDocumentWriter.toAlphaHex(pg, alpha, this.maskType);
                if (sbData == null) {
                    // A null result with maskType set means a uniform mask: one 1x1 pixel whose
                    // gray byte is the maskType percentage of 255, e.g. 50 gives hex "7f".
                    if (this.maskType < 0) {
                        // No mask is needed: the placeholder string is the object body and maskId
                        // -1 tells writeImageObject to leave out the mask entry.
                        PdfDocumentWriter.this.write("(opaque)\n");
                        PdfDocumentWriter.this.flush();
                        this.maskId = -1;
                        return pg;
                    }
                    sbData = new StringBuffer(PdfBaseWriter.toHex((byte) (255 * this.maskType / 100)));
                    sbHead.append("/Width 1\n").append("/Height 1\n");
                }
                else {
                    sbHead.append("/Width ").append(w).append("\n").append("/Height ").append(h).append("\n");
                }
                if (sbData.length() < 17) {
                    sbData.append("\n                ".substring(0, 17 - sbData.length()));
                }
                // Hex text over 56 characters is deflated as text, so a reader applies FlateDecode
                // and then ASCIIHexDecode, the order of the filter array.
                if (sbData.length() > 56 && this.compressionLevel > 0 && filterFlate) {
                    sbHead.append("/Filter [ /FlateDecode /ASCIIHexDecode ]\n");
                    byte[] hexBytes = sbData.toString().getBytes();
                    Deflater dc = new Deflater(this.compressionLevel);
                    deflated = new byte[hexBytes.length];
                    dc.setInput(hexBytes);
                    dc.finish();
                    int deflatedLen = dc.deflate(deflated);
                    dc.end();
                    sbHead.append("/Length ").append(deflatedLen).append("\n").append(">>\n").append("stream\n");
                    PdfDocumentWriter.this.write(sbHead.toString());
                    PdfDocumentWriter.this.flush();
                    if (PdfDocumentWriter.this.encryptor != null) {
                        PdfDocumentWriter.this.encryptor.setObjectNumber(objectId);
                        PdfDocumentWriter.this.encryptor.encrypt(deflated, deflated);
                    }
                    PdfDocumentWriter.this.writeBytes(deflated, 0, deflatedLen);
                    PdfDocumentWriter.this.write("\nendstream\n");
                }
                else {
                    // Short hex text is written with ASCIIHexDecode only; /Length is the padded
                    // text length.
                    sbHead.append("/Filter /ASCIIHexDecode\n").append("/Length ").append(sbData.length()).append("\n").append(">>\n").append("stream\n");
                    PdfDocumentWriter.this.write(sbHead.toString());
                    PdfDocumentWriter.this.flush();
                    byte[] hexBytes = sbData.toString().getBytes();
                    if (PdfDocumentWriter.this.encryptor != null) {
                        PdfDocumentWriter.this.encryptor.setObjectNumber(objectId);
                        PdfDocumentWriter.this.encryptor.encrypt(hexBytes, hexBytes);
                    }
                    PdfDocumentWriter.this.writeBytes(hexBytes, 0, hexBytes.length);
                    PdfDocumentWriter.this.write("\nendstream\n");
                }
            }
            catch (IOException e3) {
                PdfDocumentWriter.this.write("(image reading aborted or errored)\n");
                PdfDocumentWriter.this.flush();
                this.maskId = -1;
                e3.printStackTrace(System.err);
            }
            return pg;
        }

        /**
         * JPEG bytes go out unchanged under DCTDecode, with /Length equal to their count, and the
         * "obj" header and "endobj" left to the caller.
         */
        public final void writeJpegObject(int imageId, boolean interpolate) {
            StringBuffer sbHead = new StringBuffer();
            sbHead.append("<<\n").append("/Width ").append(this.width).append("\n").append("/Height ").append(this.height).append("\n").append("/BitsPerComponent " + 8 + "\n").append("/Subtype /Image\n").append("/Filter /DCTDecode\n").append("/Type /XObject\n");
            if (this.grayscale) {
                sbHead.append("/ColorSpace /DeviceGray\n");
            }
            else {
                sbHead.append("/ColorSpace /DeviceRGB\n");
            }
            if (interpolate) {
                sbHead.append("/Interpolate true\n");
            }
            sbHead.append("/Length ").append(this.rawData.length).append("\n").append(">>\n").append("stream\n");
            PdfDocumentWriter.this.write(sbHead.toString());
            PdfDocumentWriter.this.flush();
            // The image's own compressionLevel is fixed at 8, so here only the presence of an
            // encryptor decides; the encrypted copy goes to a separate array and rawData stays as
            // given.
            if (PdfDocumentWriter.this.encryptor == null || this.compressionLevel <= 0) {
                PdfDocumentWriter.this.writeBytes(this.rawData, 0, this.rawData.length);
            }
            else {
                byte[] d = new byte[this.rawData.length];
                PdfDocumentWriter.this.encryptor.setObjectNumber(imageId);
                PdfDocumentWriter.this.encryptor.encrypt(this.rawData, d);
                PdfDocumentWriter.this.writeBytes(d, 0, this.rawData.length);
            }
            PdfDocumentWriter.this.write("\nendstream\n");
        }

        /**
         * Writes a raw image as "<<", the stored dictionary text from colorSpaceData, ">>" and the
         * raw sample stream. With encryption, the hex color table inside that text is a string of
         * the object and is encrypted as well.
         */
        public final void writeRawImageObject(int imageId) {
            PdfDocumentWriter.this.write("<<\n");
            PdfDocumentWriter.this.flush();
            if (PdfDocumentWriter.this.encryptor != null && this.compressionLevel > 0 && !this.grayscale) {
                // the hex color table inside the image dictionary is encrypted in place
                String colorSpaceString = new String(this.colorSpaceData);
                // The table is the text between the first "<" after /ColorSpace and the next ">";
                // when either is missing nothing is changed.
                int pos = colorSpaceString.indexOf("/ColorSpace ");
                if (pos >= 0) {
                    int pos1 = colorSpaceString.indexOf("<", pos) + 1;
                    int pos2 = colorSpaceString.indexOf(">", pos1);
                    if (pos1 > 0 && pos2 > 0) {
                        int cstLen = pos2 - pos1;
                        byte[] colorSpaceTable = new byte[cstLen];
                        System.arraycopy(this.colorSpaceData, pos1, colorSpaceTable, 0, cstLen);
                        byte[] tableBytes = new byte[cstLen];
                        // Each pair of hex digits becomes one byte in the first half of tableBytes;
                        // for example "ff08" gives 0xFF and 0x08.
                        for (int i = 0; i < cstLen / 2; i++) {
                            byte highDigit = colorSpaceTable[i * 2];
                            byte lowDigit = colorSpaceTable[(i * 2) + 1];
                            byte[] hexPair = {highDigit, lowDigit};
                            tableBytes[i] = (byte) Integer.parseInt(new String(hexPair), 16);
                        }
                        PdfDocumentWriter.this.encryptor.setObjectNumber(imageId);
                        PdfDocumentWriter.this.encryptor.encrypt(tableBytes, tableBytes);
                        // Each encrypted byte is written back as two lowercase hex digits, with 48
                        // ("0") padding single digits, so 0x0a becomes "0a"; the table keeps its
                        // length and position, so the rest of the dictionary is untouched. An odd
                        // trailing digit is left as it was.
                        for (int i2 = 0; i2 < cstLen / 2; i2++) {
                            String hexByte = Integer.toHexString(255 & tableBytes[i2]);
                            if (hexByte.length() == 1) {
                                this.colorSpaceData[pos1 + i2 * 2] = 48;
                                this.colorSpaceData[pos1 + (i2 * 2) + 1] = (byte) hexByte.charAt(0);
                            }
                            else {
                                this.colorSpaceData[pos1 + i2 * 2] = (byte) hexByte.charAt(0);
                                this.colorSpaceData[pos1 + (i2 * 2) + 1] = (byte) hexByte.charAt(1);
                            }
                        }
                    }
                }
            }
            PdfDocumentWriter.this.writeBytes(this.colorSpaceData, 0, this.colorSpaceData.length);
            PdfDocumentWriter.this.write(">>\nstream\n");
            PdfDocumentWriter.this.flush();
            if (PdfDocumentWriter.this.encryptor == null || this.compressionLevel <= 0) {
                PdfDocumentWriter.this.writeBytes(this.rawData, 0, this.rawData.length);
            }
            else {
                byte[] d = new byte[this.rawData.length];
                PdfDocumentWriter.this.encryptor.setObjectNumber(imageId);
                PdfDocumentWriter.this.encryptor.encrypt(this.rawData, d);
                PdfDocumentWriter.this.writeBytes(d, 0, this.rawData.length);
            }
            PdfDocumentWriter.this.write("\nendstream\n");
        }
    }

    /**
     * Interactive form field or widget. fieldType selects what writeWidget writes: 3 radio group,
     * 10 radio button in a group, 4 check box, 1 submit button, 12 reset button, 0, 5 and 7 text
     * fields, 14 signature, 9 combo box, 8 list box.
     */
    protected class FormField {
        protected String fieldName;
        protected int pageIndex;
        protected int fieldType;
        protected Rectangle bounds;
        protected String value;
        protected IndirectObject objectRef;
        protected List options;
        protected boolean multiSelect;
        protected int topIndex;
        protected boolean checked;
        protected boolean readOnly;
        protected List kids;
        protected FormField parent;

        /**
         * The object number is reserved now. A radio group (type 3) stores no value here; addKid
         * sets it from the first checked button. A null name becomes the hash code as text.
         */
        public FormField(String name, int pageIndex, int type, String value, Rectangle bounds, boolean checked, List options, boolean multiSelect, boolean readOnly, int topIndex) {
            this.pageIndex = -1;
            this.fieldType = 0;
            this.objectRef = null;
            // numbered now, positioned when writeWidget writes it
            this.objectRef = PdfDocumentWriter.this.newNamedObject("field");
            this.fieldName = name;
            this.pageIndex = pageIndex;
            this.bounds = bounds;
            this.fieldType = type;
            this.options = options;
            this.multiSelect = multiSelect;
            this.topIndex = topIndex;
            this.checked = checked;
            this.readOnly = readOnly;
            if (type != 3) {
                this.value = value;
            }
            if (this.fieldName == null) {
                this.fieldName = "" + hashCode();
            }
        }

        /**
         * Adds a radio button to this group. Its export value is value with spaces and slashes
         * turned into underscores so it can be a PDF name, e.g. "Yes please" becomes "Yes_please".
         * The first checked button sets the group's value; the button takes type 10 and the
         * group's page, options and flags.
         */
        public FormField addKid(String name, String value, Rectangle bounds, boolean checked) {
            if (this.kids == null) {
                this.kids = new ArrayList();
            }
            String kidName = value.replace(' ', '_').replace('/', '_');
            if (checked && this.value == null && kidName != null) {
                this.value = kidName;
            }
            FormField ff = new FormField(name, this.pageIndex, 10, kidName, bounds, checked, this.options, this.multiSelect, this.readOnly, this.topIndex);
            this.kids.add(ff);
            ff.parent = this;
            return ff;
        }

        /**
         * Writes this field as one object; pageObjectId is the page object it sits on, and field
         * flag 1 marks it read-only.
         */
        public void writeWidget(IndirectObject apNormal, IndirectObject apRollover, IndirectObject apDown, int pageObjectId) {
            int fieldFlags = 0 + (this.readOnly ? 1 : 0);
            String encodedName = PdfDocumentWriter.this.encodeHexString(this.fieldName, this.objectRef.number);
            // A radio group has no widget of its own: /Ff 49152 is Radio (32768) plus
            // NoToggleToOff (16384), /V and /DV name the checked button when there is one, and
            // /Kids lists the buttons, which are written as their own objects.
            if (this.fieldType == 3) {
                int fieldFlags2 = fieldFlags + 49152;
                String pdfField = "" + PdfDocumentWriter.this.startObjectText(this.objectRef.number).toString();
                this.objectRef.reset();
                String pdfField2 = pdfField + "/FT /Btn\n";
                String pdfField3 = ((((pdfField2 + "/F 4\n") + "/P " + pageObjectId + " 0 R\n") + "/Ff " + fieldFlags2 + "\n") + "/T " + encodedName + "\n") + (this.value != null ? ("/V /" + this.value + "\n") + "/DV /" + this.value + "\n" : "");
                String pdfField4 = pdfField3 + "/Kids [";
                for (FormField kid : (List<FormField>) this.kids) {
                    pdfField4 = pdfField4 + kid.objectRef.number + " 0 R ";
                }
                PdfDocumentWriter.this.write((pdfField4 + "]\n") + PdfDocumentWriter.this.endObjectText());
                return;
            }
            String pdfField5 = "" + PdfDocumentWriter.this.startObjectText(this.objectRef.number).toString();
            this.objectRef.reset();
            // Widgets print (/F 4). The /Rect corners come from bounds with y as the top edge in
            // PDF space: x 50, y 700, width 100, height 20 gives [150 700 50 680].
            String pdfField6 = ((((pdfField5 + "/Type /Annot\n") + "/Subtype /Widget\n") + "/P " + pageObjectId + " 0 R\n") + "/F 4\n") + "/Rect [" + ((int) (this.bounds.getX() + this.bounds.getWidth())) + " " + ((int) this.bounds.getY()) + " " + ((int) this.bounds.getX()) + " " + ((int) (this.bounds.getY() - this.bounds.getHeight())) + "]\n";
            String pdfField7;
            if (this.fieldType != 10) {
                pdfField7 = pdfField6 + "/T " + encodedName + "\n";
                // Check boxes build their own /AP below; other fields list whichever appearance
                // objects were passed.
                if (this.fieldType != 4) {
                    pdfField7 = pdfField7 + "/AP <<" + (apNormal != null ? "/D " + apNormal.number + " 0 R " : "") + (apRollover != null ? "/R " + apRollover.number + " 0 R " : "") + (apDown != null ? "/N " + apDown.number + " 0 R " : "") + ">>\n";
                }
            }
            else {
                // A radio kid's on state is named by its export value. apNormal draws the on
                // state and apRollover draws Off, and /AS picks the state shown.
                pdfField7 = (pdfField6 + "/Parent " + this.parent.objectRef.number + " 0 R\n") + "/AP<</N<</Off " + apRollover.number + " 0 R /" + this.value + " " + apNormal.number + " 0 R>>>>\n";
                if (this.checked) {
                    pdfField7 = pdfField7 + "/AS /" + this.value + "\n";
                }
                else {
                    pdfField7 = pdfField7 + "/AS /Off\n";
                }
            }
            if (this.fieldType == 4) {
                fieldFlags += 0;
                // Checkbox states use the export value, or "On" when it is absent or empty.
                // apNormal is the on appearance and apRollover the Off one.
                String btnValue = this.value != null && this.value.length() > 0 ? this.value.replace(' ', '_').replace('/', '_') : "On";
                String pdfField8 = ((pdfField7 + "/DR <<>>\n/FT /Btn\n") + "/AP <</N <<") + (apNormal != null ? "/" + btnValue + " " + apNormal.number + " 0 R " : "") + (apRollover != null ? "/Off " + apRollover.number + " 0 R " : "") + ">> >>\n";
                if (this.checked) {
                    pdfField8 = (pdfField8 + "/AS /" + btnValue + "\n") + "/V /" + btnValue + "\n" + "/DV /" + btnValue + "\n";
                }
                else {
                    pdfField8 = (pdfField8 + "/AS /Off\n") + "/V /Off\n" + "/DV /Off\n";
                }
                pdfField7 = (pdfField8 + "/F 4\n") + "/Ff " + fieldFlags + "\n";
            }
            else if (this.fieldType == 1) {
                int fieldFlags3 = fieldFlags + 65536;
                String submitAction = "http://forms.example/fdf.htm";
                String submitType = "post";
                // options, when present, holds the action URL at index 0 and the submit method at
                // index 1; a null URL becomes an empty string.
                if (this.options != null && !this.options.isEmpty()) {
                    submitAction = (String) this.options.get(0);
                    if (submitAction == null) {
                        submitAction = "";
                    }
                    submitType = (String) this.options.get(1);
                }
                // SubmitForm flags: 4 exports HTML form data (for get and post), 8 selects the get
                // method, 32 exports XFDF and 0 exports FDF. An unknown method also gives 0.
                int submitFlags = 0;
                if ("get".equalsIgnoreCase(submitType)) {
                    submitFlags = 4 | 8;
                }
                else if ("post".equalsIgnoreCase(submitType)) {
                    submitFlags = 4;
                }
                else if ("fdf".equalsIgnoreCase(submitType)) {
                    submitFlags = 0;
                }
                else if ("xfdf".equalsIgnoreCase(submitType)) {
                    submitFlags = 32;
                }
                String actionString = PdfDocumentWriter.this.encodeHexString(submitAction, this.objectRef.number);
                // /H /P shows a pushed look when clicked; the action target is written as a URL
                // file specification, hex-encoded and encrypted like other strings.
                pdfField7 = (pdfField7 + "/H /P\n") + "/DR <<>>\n" + "/FT /Btn\n" + "/Ff 65536" + "/A << /Type /Action\n" + "/S /SubmitForm\n" + "/F << /FS /URL /F " + actionString + ">>\n" + "/Flags " + submitFlags + "\n" + ">>\n";
            }
            else if (this.fieldType == 12) {
                // Reset button: the same push button entries with a ResetForm action.
                pdfField7 = (pdfField7 + "/H /P\n") + "/DR <<>>\n" + "/FT /Btn\n" + "/Ff 65536" + "/A << /Type /Action\n" + "/S /ResetForm\n" + ">>\n";
            }
            else if (this.fieldType == 5 || this.fieldType == 0 || this.fieldType == 7) {
                // Field flag 8192 (Password) is added for type 5 and 4096 (Multiline) for type 7;
                // type 0 keeps the plain flags.
                if (this.fieldType == 5) {
                    fieldFlags += 8192;
                }
                else if (this.fieldType == 0) {
                    fieldFlags += 0;
                }
                else {
                    fieldFlags += 4096;
                }
                String pdfField9 = pdfField7 + "/FT /Tx\n" + "/Ff " + fieldFlags + "\n" + "/F 4\n" + "/MK <<\n" + "/BG [1 1 1]\n" + ">>\n" + "/Subtype /Widget\n" + "/DR <<>>\n";
                // A value becomes both /V and /DV, hex-encoded; without one the text field starts
                // empty.
                if (this.value != null) {
                    String hexValue = PdfDocumentWriter.this.encodeHexString(this.value, this.objectRef.number);
                    pdfField9 = (pdfField9 + "/V " + hexValue + "\n") + "/DV " + hexValue + "\n";
                }
                pdfField7 = pdfField9 + "";
            }
            else if (this.fieldType == 14) {
                pdfField7 = pdfField7 + "/FT /Sig\n" + "/MK <<\n" + "/BG [1 1 1]\n" + ">>\n" + "/Subtype /Widget\n" + "/DR <<>>\n";
            }
            else if (this.fieldType == 9) {
                String cbOptions = "";
                String selectedValue = null;
                // Each /Opt entry is [export label] with the label's whitespace normalized; an
                // option without a value exports its label. The first selected option gives the
                // field value.
                for (InputElement.SelectOption option : (List<InputElement.SelectOption>) this.options) {
                    String label = ContentElement.normalizeWhitespace(option.getText(), false, false);
                    String hexLabel = PdfDocumentWriter.this.encodeHexString(label, this.objectRef.number);
                    String value = option.getValue();
                    String hexOptionValue = value == null ? hexLabel : PdfDocumentWriter.this.encodeHexString(value, this.objectRef.number);
                    cbOptions = cbOptions + "[" + hexOptionValue + " " + hexLabel + "]";
                    if (option.isSelected() && selectedValue == null) {
                        selectedValue = value == null ? label : value;
                    }
                }
                // 131072 is the combo box flag. With no option selected /V is empty.
                int comboFlags = fieldFlags + 131072;
                String hexSelectedValue = PdfDocumentWriter.this.encodeHexString(selectedValue == null ? "" : selectedValue, this.objectRef.number);
                String pdfField10 = pdfField7 + "/MK <<\n/BG [1 1 1]\n/BC [0.496 0.613 0.723]\n>>\n/FT /Ch\n/Ff " + comboFlags + "\n" + "/Opt [" + cbOptions + "]\n" + "/V " + hexSelectedValue + "\n" + "/DV " + hexSelectedValue + "\n";
                pdfField7 = pdfField10 + "";
            }
            else if (this.fieldType == 8) {
                // List box: the same /Opt pairs, and selected indices are collected as a
                // space-separated list, e.g. options 1 and 3 selected give " 1 3". The first
                // selected option's value becomes /V and its index feeds /TI.
                String cbOptions = "";
                String selectedLHVal = "";
                String selectedValue = null;
                int selectedIndex = 0;
                int tiVal = 0;
                for (InputElement.SelectOption option : (List<InputElement.SelectOption>) this.options) {
                    String label = ContentElement.normalizeWhitespace(option.getText(), false, false);
                    String hexLabel = PdfDocumentWriter.this.encodeHexString(label, this.objectRef.number);
                    String value = option.getValue();
                    String hexOptionValue = value == null ? hexLabel : PdfDocumentWriter.this.encodeHexString(value, this.objectRef.number);
                    cbOptions = cbOptions + "[" + hexOptionValue + " " + hexLabel + "]";
                    if (option.isSelected()) {
                        if (selectedValue == null) {
                            selectedValue = option.getValue();
                            tiVal = selectedIndex;
                        }
                        selectedLHVal = selectedLHVal + " " + selectedIndex;
                    }
                    selectedIndex++;
                }
                // 2097152 is the MultiSelect flag; only with it is /I written with all selected
                // indices.
                int listFlags = fieldFlags + (this.multiSelect ? 2097152 : 0);
                String hexSelectedValue = PdfDocumentWriter.this.encodeHexString(selectedValue == null ? "" : selectedValue, this.objectRef.number);
                // /TI is written only when the first selected index is above 0 and at least
                // topIndex.
                String pdfField11 = (((pdfField7 + "/MK <<\n/BG [1 1 1]\n>>\n/FT /Ch\n/Ff " + listFlags + "\n") + (tiVal > 0 && tiVal >= this.topIndex ? "/TI " + tiVal + "\n" : "")) + "/Opt [" + cbOptions + "]\n") + "/V " + hexSelectedValue + "\n" + "/DV " + hexSelectedValue + "\n" + (this.multiSelect ? "/I [" + selectedLHVal + "]" + "\n" : "");
                pdfField7 = pdfField11 + "";
            }
            PdfDocumentWriter.this.write(pdfField7 + PdfDocumentWriter.this.endObjectText());
        }

        /**
         * Writes an appearance stream object for this field and returns it, or null when the field
         * kind and appearanceType have none. Buttons of type 1 or 12 get one only for
         * appearanceType 1: a rectangle over the whole field in a fixed color. Radio buttons and
         * check boxes get one for every type but 3: type 1 draws the on image, others the off
         * image.
         */
        public IndirectObject buildAppearance(int fieldWidth, int fieldHeight, int appearanceType) {
            if (this.fieldType != 3 && this.fieldType != 4) {
                if ((this.fieldType != 1 && this.fieldType != 12) || appearanceType != 1) {
                    return null;
                }
                IndirectObject indirectObject = PdfDocumentWriter.this.newObject();
                String context = new String("0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0 0 " + fieldWidth + " " + fieldHeight + " re\n" + "f\n");
                String header = PdfDocumentWriter.this.startObjectText(indirectObject.number).toString();
                indirectObject.reset();
                String pdfFile = (((((header + "/Matrix [1 0 0 1 0 0]\n") + "/Subtype /Form\n") + "/FormType " + 1 + "\n") + "/BBox [0 0 " + fieldWidth + " " + fieldHeight + "]\n") + "/Type /XObject\n") + "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] >>\n" + "/Length " + context.length() + "\n>>\n" + "stream\n";
                PdfDocumentWriter.this.write(pdfFile);
                PdfDocumentWriter.this.flush();
                // Encryption applies only when an encryptor is set and the writer's
                // compressionLevel is above 0, the same condition used for strings in this writer.
                if (PdfDocumentWriter.this.encryptor == null || PdfDocumentWriter.this.compressionLevel <= 0) {
                    PdfDocumentWriter.this.writeBytes(context.getBytes(), 0, context.length());
                }
                else {
                    byte[] contextBytes = context.getBytes();
                    PdfDocumentWriter.this.encryptor.setObjectNumber(indirectObject.number);
                    PdfDocumentWriter.this.encryptor.encrypt(contextBytes, contextBytes);
                    PdfDocumentWriter.this.writeBytes(contextBytes, 0, contextBytes.length);
                }
                PdfDocumentWriter.this.write("endstream\nendobj\n");
                return indirectObject;
            }
            if (appearanceType == 3) {
                return null;
            }
            IndirectObject appNormal = PdfDocumentWriter.this.newObject();
            ImageObject imageObject;
            if (this.fieldType == 3) {
                if (appearanceType == 1) {
                    // The on and off images are looked up by source among the registered images
                    // and used without a null check, so they must be registered before this runs.
                    imageObject = PdfDocumentWriter.this.findImage(null, PdfDocumentWriter.this.radioOnImage, null);
                }
                else {
                    imageObject = PdfDocumentWriter.this.findImage(null, PdfDocumentWriter.this.radioOffImage, null);
                }
            }
            else if (appearanceType == 1) {
                imageObject = PdfDocumentWriter.this.findImage(null, PdfDocumentWriter.this.checkboxOnImage, null);
            }
            else {
                imageObject = PdfDocumentWriter.this.findImage(null, PdfDocumentWriter.this.checkboxOffImage, null);
            }
            String refAP = imageObject.name;
            // The form scales the unit image to the field size, and /Matrix shifts it by 10 in x
            // and y.
            String matrix = "/Matrix [" + fieldWidth + " 0 0 " + fieldHeight + " " + 10 + " " + 10 + "]\n";
            String content = ("" + "q\n" + fieldWidth + " " + 0 + " " + 0 + " " + fieldHeight + " " + 0 + " " + 0 + " cm\n" + refAP + " Do\n") + "Q\n";
            String refBuf = "";
            // The image's mask, when it has one, is listed as the image name with "Mask" appended.
            if (imageObject.maskId > 0) {
                refBuf = imageObject.name + "Mask" + " " + imageObject.maskId + " 0 R ";
            }
            String ap = PdfDocumentWriter.this.startObjectText(appNormal.number).toString();
            appNormal.reset();
            String pdfFile2 = ((((((((((((ap + matrix) + "/Subtype /Form\n") + "/FormType " + 1 + "\n") + "/BBox [0 0 " + fieldWidth + " " + fieldHeight + "]\n") + "/Type /XObject\n") + "/Resources <</ProcSet [/PDF /Text /ImageB /ImageC /ImageI] ") + "/XObject << ") + imageObject.name + " ") + imageObject.objectId + " 0 R ") + refBuf) + ">>") + ">>\n") + "/Length " + content.length() + "\n" + ">>\n" + "stream\n";
            PdfDocumentWriter.this.write(pdfFile2);
            PdfDocumentWriter.this.flush();
            if (PdfDocumentWriter.this.encryptor == null || PdfDocumentWriter.this.compressionLevel <= 0) {
                PdfDocumentWriter.this.writeBytes(content.getBytes(), 0, content.length());
            }
            else {
                byte[] contentBytes = content.getBytes();
                PdfDocumentWriter.this.encryptor.setObjectNumber(appNormal.number);
                PdfDocumentWriter.this.encryptor.encrypt(contentBytes, contentBytes);
                PdfDocumentWriter.this.writeBytes(contentBytes, 0, contentBytes.length);
            }
            PdfDocumentWriter.this.write("endstream\nendobj\n");
            return appNormal;
        }
    }

    /**
     * File attachment annotation with its file specification, embedded file stream and parameter
     * objects; the data comes from given bytes or is loaded by URL in writeParams.
     */
    protected class FileAttachment {
        protected String name;
        protected int fileId = -1;
        protected Rectangle bounds;
        protected String fileName;
        protected String contents;
        protected String mimeType;
        protected byte[] data;
        protected URL url;
        protected IndirectObject objectRef = null;
        protected int loadMode;
        private boolean noData = false;

        public boolean isNoData() {
            return this.noData;
        }

        /**
         * The annotation number is reserved now; noData is set when there are neither bytes nor a
         * URL.
         */
        public FileAttachment(String name, int fileId, Rectangle bounds, String fileName, String contents, byte[] data, int loadMode, URL baseUrl, String mimeType) {
            this.objectRef = PdfDocumentWriter.this.newObject();
            this.name = name;
            this.fileId = fileId;
            this.bounds = bounds;
            this.fileName = fileName;
            this.data = data;
            this.mimeType = mimeType;
            this.url = baseUrl;
            this.loadMode = loadMode;
            if (data == null && baseUrl == null) {
                this.noData = true;
            }
            if (contents != null && contents.length() != 0) {
                // only the first line is kept
                int i = 0;
                while (i < contents.length() && contents.charAt(i) != '\n') {
                    i++;
                }
                this.contents = contents.substring(0, i);
            }
        }

        /**
         * Writes the annotation and then drops data, so writeParams and writeEmbeddedFile, which
         * read data, must run before it. Without data it is a hidden Square (/F 288 = NoView 32 +
         * ToggleNoView 256) carrying only the description; with data it is a FileAttachment
         * pointing at fileId, with appearances ap_D and ap_N.
         */
        public void writeAnnotation(int fileId, int ap_D, int ap_N) {
            try {
                String pdf = "" + PdfDocumentWriter.this.startObjectText(this.objectRef.number).toString();
                this.objectRef.reset();
                if (this.data == null || this.data.length <= 0) {
                    if (this.contents != null && this.contents.length() != 0) {
                        // Java's "UNICODE" charset encodes UTF-16 with a leading byte order mark,
                        // which PDF reads as a Unicode text string; the bytes are hex-written, and
                        // encrypted first when compression and an encryptor are both on.
                        byte[] contentsBytes = this.contents.getBytes("UNICODE");
                        if (PdfDocumentWriter.this.compressionLevel <= 0 || PdfDocumentWriter.this.encryptor == null) {
                            pdf = pdf + "/Contents <" + PdfBaseWriter.toHex(contentsBytes) + ">\n";
                        }
                        else {
                            PdfDocumentWriter.this.encryptor.setObjectNumber(this.objectRef.number);
                            PdfDocumentWriter.this.encryptor.encrypt(contentsBytes, contentsBytes);
                            pdf = pdf + "/Contents <" + PdfBaseWriter.toHex(contentsBytes) + ">\n";
                        }
                    }
                    pdf = pdf + "/Subtype /Square " + "/F 288\n";
                    // Square rectangle order: left x, bottom, right x, top.
                    pdf = pdf + "/Rect[" + ((int) this.bounds.getX()) + " " + ((int) (this.bounds.getY() - this.bounds.getHeight())) + " " + ((int) (this.bounds.getX() + this.bounds.getWidth())) + " " + ((int) this.bounds.getY()) + " ]\n";
                }
                else {
                    if (this.contents != null && this.contents.length() != 0) {
                        byte[] contentsBytes2 = this.contents.getBytes("UNICODE");
                        if (PdfDocumentWriter.this.compressionLevel <= 0 || PdfDocumentWriter.this.encryptor == null) {
                            pdf = pdf + "/Contents <" + PdfBaseWriter.toHex(contentsBytes2) + ">\n";
                        }
                        else {
                            PdfDocumentWriter.this.encryptor.setObjectNumber(this.objectRef.number);
                            PdfDocumentWriter.this.encryptor.encrypt(contentsBytes2, contentsBytes2);
                            pdf = pdf + "/Contents <" + PdfBaseWriter.toHex(contentsBytes2) + ">\n";
                        }
                        // A /T title of "Attachment" is added only along with a description,
                        // encrypted under the same condition as other strings.
                        if (PdfDocumentWriter.this.compressionLevel > 0 && PdfDocumentWriter.this.encryptor != null) {
                            byte[] tBytes = "Attachment".getBytes();
                            PdfDocumentWriter.this.encryptor.setObjectNumber(this.objectRef.number);
                            PdfDocumentWriter.this.encryptor.encrypt(tBytes, tBytes);
                            pdf = pdf + "/T <" + PdfBaseWriter.toHex(tBytes) + ">\n";
                        }
                        else {
                            pdf = pdf + "/T (" + "Attachment" + ")\n";
                        }
                    }
                    pdf = pdf + "/FS " + fileId + " 0 R\n" + "/Subtype /FileAttachment\n" + "";
                    pdf = pdf + "/Rect[" + ((int) (this.bounds.getX() + this.bounds.getWidth())) + " " + ((int) (this.bounds.getY() - this.bounds.getHeight())) + " " + ((int) this.bounds.getX()) + " " + ((int) this.bounds.getY()) + "]\n" + "";
                    pdf = pdf + "/AP <</D " + ap_D + " 0 R /N " + ap_N + " 0 R>>\n";
                }
                PdfDocumentWriter.this.write(pdf + PdfDocumentWriter.this.endObjectText());
            }
            catch (UnsupportedEncodingException e) {
            }
            this.data = null;
        }

        /**
         * Writes the file specification: /F with the file name, /UF with a UTF-16BE name when
         * needed, and /EF pointing at the embedded file object embeddedRef.
         */
        public void writeFileSpec(IndirectObject fileSpecRef, int embeddedRef) {
            String pdf = "" + PdfDocumentWriter.this.startObjectText(fileSpecRef.number).toString();
            fileSpecRef.reset();
            PdfDocumentWriter.this.write((pdf + "/Type /Filespec\n") + "/F ");
            PdfDocumentWriter.this.write(PdfDocumentWriter.this.encodeString(this.fileName, fileSpecRef.number, false));
            try {
                String name7bit = new String(this.fileName.getBytes("ASCII"));
                // non-ASCII characters became '?': add a Unicode file name
                if (name7bit.indexOf(63) >= 0) {
                    PdfDocumentWriter.this.write("\n/UF ");
                    // /UF carries the FE FF byte order mark; when encrypting, the mark (bytes -2
                    // and -1) is put before the name ahead of encryption so both are encrypted
                    // together. A name with a literal "?" also gets /UF.
                    byte[] fileNameUf = this.fileName.getBytes("UTF-16BE");
                    if (PdfDocumentWriter.this.compressionLevel > 0 && PdfDocumentWriter.this.encryptor != null) {
                        int cPrefLen = 2;
                        byte[] newBf = new byte[fileNameUf.length + cPrefLen];
                        System.arraycopy(fileNameUf, 0, newBf, cPrefLen, fileNameUf.length);
                        newBf[0] = -2;
                        newBf[1] = -1;
                        byte[] fileNameUf2 = newBf;
                        PdfDocumentWriter.this.encryptor.setObjectNumber(fileSpecRef.number);
                        PdfDocumentWriter.this.encryptor.encrypt(fileNameUf2, fileNameUf2);
                        PdfDocumentWriter.this.write("<" + PdfBaseWriter.toHex(fileNameUf2) + ">");
                    }
                    else {
                        PdfDocumentWriter.this.write("<" + "FEFF" + PdfBaseWriter.toHex(fileNameUf) + ">");
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
            }
            PdfDocumentWriter.this.write("\n/EF <</F " + embeddedRef + " 0 R>>\n");
            PdfDocumentWriter.this.write(PdfDocumentWriter.this.endObjectText());
        }

        /**
         * Writes the bytes as an unfiltered stream with /Length equal to the data size and /Params
         * pointing at paramsRef; data must already be loaded.
         */
        public void writeEmbeddedFile(IndirectObject fileRef, int paramsRef) {
            String pdf = "" + PdfDocumentWriter.this.startObjectText(fileRef.number).toString();
            fileRef.reset();
            String pdf2 = ((pdf + "\t/Type /EmbeddedFile\n") + "/Length " + this.data.length + "\n" + "/Params " + paramsRef + " 0 R\n" + ">>\n") + "stream\n";
            PdfDocumentWriter.this.write(pdf2);
            PdfDocumentWriter.this.flush();
            if (PdfDocumentWriter.this.encryptor == null || PdfDocumentWriter.this.compressionLevel <= 0) {
                PdfDocumentWriter.this.writeBytes(this.data, 0, this.data.length);
            }
            else {
                byte[] dd = new byte[this.data.length];
                PdfDocumentWriter.this.encryptor.setObjectNumber(fileRef.number);
                PdfDocumentWriter.this.encryptor.encrypt(this.data, dd);
                PdfDocumentWriter.this.writeBytes(dd, 0, this.data.length);
            }
            PdfDocumentWriter.this.write("endstream\nendobj\n");
        }

        /**
         * Writes an empty form XObject of the given size, usable as an appearance that draws
         * nothing.
         */
        public void writeEmptyStream(IndirectObject app, int width, int height) {
            String pdfEmpty = "";
            String pdf = "" + PdfDocumentWriter.this.startObjectText(app.number).toString();
            app.reset();
            String pdf2 = ((((pdf + "\n/Subtype /Form\n") + "/FormType " + 1 + "\n") + "/BBox [0 0 " + width + " " + height + "]\n" + "/Type /XObject\n") + "/Resources <</ProcSet [/PDF] >>\n") + "/Length " + pdfEmpty.length() + "\n" + ">>\n" + "stream\n";
            PdfDocumentWriter.this.write(pdf2);
            PdfDocumentWriter.this.flush();
            if (PdfDocumentWriter.this.encryptor == null || PdfDocumentWriter.this.compressionLevel <= 0) {
                PdfDocumentWriter.this.writeBytes(pdfEmpty.getBytes(), 0, pdfEmpty.length());
            }
            else {
                byte[] dd = pdfEmpty.getBytes();
                PdfDocumentWriter.this.encryptor.setObjectNumber(app.number);
                PdfDocumentWriter.this.encryptor.encrypt(dd, dd);
                PdfDocumentWriter.this.writeBytes(dd, 0, dd.length);
            }
            PdfDocumentWriter.this.write("endstream\nendobj\n");
        }

        /**
         * Loads data by URL from the resource cache when no bytes were given; loadMode 1 then zips
         * it through convertAttachment, with the description as entry comment. /Size is the
         * resulting byte count.
         */
        public void writeParams(IndirectObject paramsRef) {
            if (this.data == null && this.url != null) {
                this.data = PdfDocumentWriter.this.resourceCache.getObject(this.url.toString());
                if (this.loadMode == 1) {
                    this.data = PdfDocumentWriter.convertAttachment(this.url.toString(), this.contents, this.data, PdfDocumentWriter.this.resourceCache.debug);
                }
            }
            String pdf = "" + PdfDocumentWriter.this.startObjectText(paramsRef.number).toString();
            paramsRef.reset();
            String pdf2 = (pdf + "/Size " + this.data.length + "\n") + "";
            PdfDocumentWriter.this.write(pdf2 + PdfDocumentWriter.this.endObjectText());
        }
    }

    public class JavaScriptAction {
        private String name;
        private String script;

        public JavaScriptAction(String name, String script) {
            this.name = name;
            this.script = script;
        }

        /**
         * Names are uppercased, so "open" gives "/OPEN <<...>>" from toPdfEntry.
         */
        public String getName() {
            return this.name.toUpperCase();
        }

        public String getScript() {
            return this.script;
        }

        /**
         * The script goes through toPdfString, so objectNumber selects the object for its
         * encryption.
         */
        public String toPdfJavaScript(int objectNumber) {
            return "<</JS" + PdfDocumentWriter.this.toPdfString(this.script, objectNumber) + "\n" + "/S/JavaScript" + ">>";
        }

        public String toPdfEntry(int objectNumber) {
            return "/" + getName() + " " + toPdfJavaScript(objectNumber) + "\n";
        }
    }

    /**
     * Link annotation leading to a named destination or a URI.
     */
    protected class LinkAnnotation {
        protected String name = null;
        protected String target = null;
        protected URL baseUrl = null;
        protected int pageIndex = -1;
        protected Rectangle bounds = null;
        protected IndirectObject objectRef = null;

        public LinkAnnotation(String name, String target, URL baseUrl, int pageIndex, Rectangle bounds) {
            this.objectRef = PdfDocumentWriter.this.newObject();
            this.name = name;
            this.pageIndex = pageIndex;
            this.bounds = bounds;
            this.target = target;
            this.baseUrl = baseUrl;
        }

        /**
         * Writes the link object: no border, then the print flag or a blue border color depending
         * on hideLinkBorders, then the action and the rectangle.
         */
        public void writeAnnotation() {
            StringBuffer sbLinkObject = new StringBuffer();
            sbLinkObject.append(PdfDocumentWriter.this.startObjectText(this.objectRef.number).toString());
            this.objectRef.reset();
            sbLinkObject.append("/Border [0 0 0]\n");
            sbLinkObject.append("/Subtype /Link\n");
            if (PdfDocumentWriter.this.hideLinkBorders) {
                sbLinkObject.append("/F 4\n");
            }
            if (!PdfDocumentWriter.this.hideLinkBorders) {
                sbLinkObject.append("/C [0 0 1]\n");
            }
            boolean skipDefault = false;
            // A "#name" target becomes a GoTo action to the NamedDestination object when one
            // resolves; getDestinationId also tries the name with "#". Otherwise the target is
            // treated as a URI.
            if (this.target.startsWith("#") && this.target.length() > 1 && PdfDocumentWriter.this.namedDestinations != null) {
                String namedDestination = this.target.substring(1);
                int prootId = PdfDocumentWriter.this.getDestinationId(namedDestination);
                if (prootId > 0) {
                    sbLinkObject.append("/A <<\n");
                    sbLinkObject.append("\t/D ");
                    sbLinkObject.append("" + prootId);
                    sbLinkObject.append(" 0 R\n\t/S /GoTo\n>>\n");
                    skipDefault = true;
                }
            }
            if (!skipDefault) {
                byte[] data = null;
                String targetFull = this.target;
                // Relative targets are resolved against an http or https base URL; other bases and
                // malformed results keep the target as given.
                if (this.baseUrl != null) {
                    String checkUrl = this.baseUrl.toString().toLowerCase();
                    if (checkUrl.startsWith("http:") || checkUrl.startsWith("https:")) {
                        try {
                            targetFull = new URL(this.baseUrl, this.target).toString();
                        }
                        catch (MalformedURLException e) {
                            targetFull = this.target;
                        }
                    }
                }
                boolean needsEncoding = false;
                try {
                    // Non-Latin-1 text is detected by encoding with the default charset and
                    // decoding as ISO-8859-1; any difference means the URI is written as hex.
                    if (targetFull != null && !new String(targetFull.getBytes(), "ISO8859_1").equals(targetFull)) {
                        needsEncoding = true;
                    }
                }
                catch (UnsupportedEncodingException e2) {
                }
                // Encrypted targets are always written as hex, because the encrypted bytes are not
                // text.
                if (PdfDocumentWriter.this.encryptor != null) {
                    data = targetFull.getBytes();
                    PdfDocumentWriter.this.encryptor.setObjectNumber(this.objectRef.number);
                    PdfDocumentWriter.this.encryptor.encrypt(data, data);
                }
                else if (needsEncoding) {
                    data = targetFull.getBytes();
                }
                sbLinkObject.append("/A <<\n\t/S /URI\n");
                if (data != null) {
                    sbLinkObject.append("\t/URI <");
                    sbLinkObject.append(PdfBaseWriter.toHex(data));
                    sbLinkObject.append(">\n");
                }
                else {
                    // Plain targets are written as a literal string: the buffered text is flushed
                    // so the escaped target goes straight to the output, and the buffer restarts
                    // with the closing parenthesis.
                    sbLinkObject.append("\t/URI (");
                    PdfDocumentWriter.this.write(sbLinkObject.toString());
                    PdfDocumentWriter.this.flush();
                    PdfDocumentWriter.this.write(PdfBaseWriter.escapeString(targetFull));
                    sbLinkObject = new StringBuffer();
                    sbLinkObject.append(")\n");
                }
                sbLinkObject.append(">>\n");
            }
            // Rectangle as [x, y, x + width, y - height], with y the top edge in PDF space.
            sbLinkObject.append("/Rect [ " + this.bounds.getX() + " " + this.bounds.getY() + " " + (this.bounds.getX() + this.bounds.getWidth()) + " " + (this.bounds.getY() - this.bounds.getHeight()) + " ]\n");
            sbLinkObject.append(PdfDocumentWriter.this.endObjectText());
            PdfDocumentWriter.this.write(sbLinkObject.toString());
        }
    }

    /**
     * Bookmark in the document outline: a regular item pointing at a named destination or page
     * position, a generated filler for a missing level, or an item imported from a parsed PDF.
     * Siblings are linked by object number and children kept in a list.
     */
    protected class OutlineItem {
        protected String title = null;
        protected String destinationName = null;
        protected int pageIndex = -1;
        protected int destPageIndex = -1;
        protected int destTop = -1;
        protected IndirectObject objectRef = null;
        protected boolean generated = false;
        protected int prevSibling = -1;
        protected int nextSibling = -1;
        protected int level = -1;
        /**
         * Identity of the element the item was made for; -1 for generated and imported items.
         */
        protected int hash = -1;
        protected OutlineItem parent = null;
        protected List children = null;
        protected PdfPageSource.ParsedOutline imported;

        /**
         * Regular item; when destinationName is set, writeOutline uses it in place of page and
         * top.
         */
        public OutlineItem(String destinationName, String title, int pageIndex, int destPageIndex, int destTop, int level) {
            this.objectRef = PdfDocumentWriter.this.newObject();
            this.title = title;
            this.pageIndex = pageIndex;
            this.destPageIndex = destPageIndex;
            this.destTop = destTop;
            this.level = level;
            this.destinationName = destinationName;
        }

        /**
         * Generated filler item with an empty title, made by ensureLevel.
         */
        public OutlineItem(int destPageIndex, int destTop, int level) {
            this.objectRef = PdfDocumentWriter.this.newNamedObject("");
            this.destPageIndex = destPageIndex;
            this.destTop = destTop;
            this.level = level;
            this.title = "";
            this.generated = true;
        }

        /**
         * Imported item; the parsed entry is given this object number so references to it can be
         * written.
         */
        public OutlineItem(PdfPageSource.ParsedOutline imported) {
            this.objectRef = PdfDocumentWriter.this.newNamedObject("");
            this.imported = imported;
            imported.objectNumber = this.objectRef.number;
        }

        public String toString() {
            String res = "\noutline #" + this.objectRef.number + (this.imported == null ? "(generated)" : "(imported)") + "\n";
            if (this.nextSibling > 0) {
                res = res + "next: " + this.nextSibling + "\n";
            }
            if (this.prevSibling > 0) {
                res = res + "prev: " + this.prevSibling + "\n";
            }
            if (this.title != null) {
                res = res + this.title + "\n";
            }
            return res;
        }

        /**
         * Returns the parent for an entry at actualLevel, building the chain for levels 1 to
         * actualLevel-1. At each level the last item with that level in the current list (outlines
         * at level 1, the parent's children below) is reused; otherwise a filler pointing at this
         * item's destination is made, appended to outlines and, below level 1, added as a child.
         * Returns null for actualLevel 1 or less.
         */
        public OutlineItem ensureLevel(int actualLevel) {
            OutlineItem ooi_parent = null;
            for (int i = 1; i < actualLevel; i++) {
                Iterator it = null;
                OutlineItem ooi_new = null;
                if (ooi_parent == null) {
                    it = PdfDocumentWriter.this.outlines.iterator();
                }
                else if (ooi_parent.children != null) {
                    it = ooi_parent.children.iterator();
                }
                while (it != null) {
                    if (!it.hasNext()) {
                        break;
                    }
                    OutlineItem ooiNext = (OutlineItem) it.next();
                    if (ooiNext.level == i) {
                        ooi_new = ooiNext;
                    }
                }
                if (ooi_new == null) {
                    ooi_new = new OutlineItem(this.destPageIndex, this.destTop, i);
                    PdfDocumentWriter.this.outlines.add(ooi_new);
                    if (ooi_parent != null) {
                        ooi_parent.addChild(ooi_new);
                    }
                }
                ooi_parent = ooi_new;
            }
            return ooi_parent;
        }

        /**
         * Appends sub and links it with the previous last child through prevSibling and
         * nextSibling object numbers.
         */
        public void addChild(OutlineItem sub) {
            if (this.children == null) {
                this.children = new ArrayList();
            }
            else {
                OutlineItem last = (OutlineItem) this.children.get(this.children.size() - 1);
                last.nextSibling = sub.objectRef.number;
                sub.prevSibling = last.objectRef.number;
            }
            sub.parent = this;
            this.children.add(sub);
        }

        /**
         * Writes this item's children and then the item. parentId is the parent object used when
         * this item has no parent; children_ref[i] tells whether level i occurs in the document.
         */
        public void writeOutline(int parentId, boolean[] children_ref) {
            StringBuffer sbOutline = new StringBuffer();
            if (this.imported != null) {
                // An imported item is written only once, even when reached more than one time.
                if (this.imported.written) {
                    return;
                }
                this.imported.objectNumber = this.objectRef.number;
                sbOutline.append("" + this.objectRef.number + " 0 obj\n");
                this.objectRef.reset();
                String buf = "<<\n";
                // Copies the parsed entries, pointing /Parent at the local parent and dropping
                // /Prev and /Next when local siblings exist, which are added after the loop.
                // Parsed values are re-encoded as strings for this object.
                for (Object o : this.imported.entries.keySet()) {
                    if ("/Parent".equals(o)) {
                        if (this.parent != null) {
                            buf = buf + o.toString() + " " + this.parent.objectRef.number + " 0 R\n";
                        }
                        else {
                            buf = buf + o.toString() + " " + parentId + " 0 R\n";
                        }
                    }
                    else if (!"/Prev".equals(o) || this.prevSibling <= 0) {
                        if (!"/Next".equals(o) || this.nextSibling <= 0) {
                            Object value = this.imported.entries.get(o);
                            if (value instanceof PdfPageSource.ParsedValue) {
                                buf = buf + o.toString() + " " + PdfDocumentWriter.this.encodeString(((PdfPageSource.ParsedValue) value).getText(), this.objectRef.number, true) + "\n";
                            }
                            else {
                                buf = buf + o.toString() + " " + value.toString() + "\n";
                            }
                        }
                    }
                }
                if (this.prevSibling > 0) {
                    buf = buf + "/Prev " + this.prevSibling + " 0 R\n";
                }
                if (this.nextSibling > 0) {
                    buf = buf + "/Next " + this.nextSibling + " 0 R\n";
                }
                sbOutline.append(buf + ">>");
                sbOutline.append("\nendobj\n");
                PdfDocumentWriter.this.write(sbOutline.toString());
                this.imported.written = true;
                return;
            }
            sbOutline.append(PdfDocumentWriter.this.startObjectText(this.objectRef.number).toString());
            // skip levels that are not present in the document
            OutlineItem child = this;
            for (int i = this.level + 1; i < 6 && !children_ref[i] && child.children != null; i++) {
                child = (OutlineItem) child.children.get(0);
            }
            // Children found past the missing levels are adopted and get this item as parent.
            if (child != this) {
                this.children = child.children;
                if (this.children != null) {
                    for (OutlineItem oiChild : (List<OutlineItem>) this.children) {
                        oiChild.parent = this;
                    }
                }
            }
            // Children are written before this item; /Count is negative, so the item shows closed
            // over that many children, and /First and /Last name the first and last child.
            if (this.children != null) {
                int childFirst = -1;
                int childLast = -1;
                for (OutlineItem item : (List<OutlineItem>) this.children) {
                    child = item;
                    child.writeOutline(this.objectRef.number, children_ref);
                    if (childFirst < 0) {
                        childFirst = child.objectRef.number;
                    }
                    childLast = child.objectRef.number;
                }
                sbOutline.append("/Count " + (-this.children.size()) + "\n");
                sbOutline.append("/First " + childFirst + " 0 R\n");
                sbOutline.append("/Last " + childLast + " 0 R\n");
            }
            // Reset comes after the children are written, so the recorded offset points at this
            // item's own header, still held in the buffer.
            this.objectRef.reset();
            if (this.prevSibling > 0) {
                sbOutline.append("/Prev " + this.prevSibling + " 0 R\n");
            }
            // A named destination is used only when it resolves, otherwise the item has no /Dest;
            // without a name the destination is the page object with /FitH at destTop.
            if (this.destinationName != null) {
                int destId = PdfDocumentWriter.this.getDestinationId(this.destinationName);
                if (destId > 0) {
                    sbOutline.append("/Dest " + ("" + destId) + " 0 R\n");
                }
            }
            else {
                sbOutline.append("/Dest [" + PdfDocumentWriter.this.getPageStreamId(this.destPageIndex) + " 0 R /FitH ");
                sbOutline.append(this.destTop + "]\n");
            }
            sbOutline.append("/Parent " + parentId + " 0 R\n");
            sbOutline.append("/Title ");
            PdfDocumentWriter.this.write(sbOutline.toString());
            PdfDocumentWriter.this.write(PdfDocumentWriter.this.encodeString(this.title, this.objectRef.number, true));
            PdfDocumentWriter.this.write("\n");
            sbOutline = new StringBuffer();
            if (this.nextSibling > 0) {
                sbOutline.append("/Next " + this.nextSibling + " 0 R\n");
            }
            sbOutline.append(PdfDocumentWriter.this.endObjectText());
            PdfDocumentWriter.this.write(sbOutline.toString());
        }
    }

    /**
     * An object number plus the writer's bytesWritten count at its last reset.
     */
    public class IndirectObject {
        protected int savedState = 0;
        public int number = 0;

        /**
         * Numbers are consecutive from objectCount + 1, so the first object is 1.
         */
        public IndirectObject() {
            this.savedState = PdfDocumentWriter.this.bytesWritten;
            PdfDocumentWriter pdfDocumentWriter = PdfDocumentWriter.this;
            int i = pdfDocumentWriter.objectCount + 1;
            pdfDocumentWriter.objectCount = i;
            this.number = i;
        }

        /**
         * Same numbering, but the recorded count stays 0 until reset; the name is not stored.
         */
        public IndirectObject(String name) {
            this.savedState = 0;
            PdfDocumentWriter pdfDocumentWriter = PdfDocumentWriter.this;
            int i = pdfDocumentWriter.objectCount + 1;
            pdfDocumentWriter.objectCount = i;
            this.number = i;
        }

        public final void reset() {
            this.savedState = PdfDocumentWriter.this.bytesWritten;
        }
    }

    /**
     * Lists for objects, pages and attachments and maps for fonts and images start empty;
     * outlines, named destinations, annotations, form fields, graphics states, color profiles and
     * patterns stay null until used.
     */
    public PdfDocumentWriter(OutputStream output) {
        super(output);
        this.objects = new ArrayList();
        this.pages = new ArrayList();
        this.fontsByName = new HashMap();
        this.images = new HashMap();
        this.reservedMap = new HashMap();
        this.outlines = null;
        this.attachments = new ArrayList();
        this.namedDestinations = null;
        this.annotations = null;
        this.formFields = null;
        this.reservedList = null;
        this.headerFooterMarks = null;
        this.gStates = null;
        this.colorProfiles = null;
        this.patterns = null;
        this.objectCount = 0;
        this.pageCount = 0;
        this.outlineCount = 0;
        this.scale = 1.0f;
        this.inHeaderFooter = false;
        this.title = null;
        this.author = null;
        this.subject = null;
        this.keywords = null;
        this.compressed = false;
        this.calendar = null;
        this.calendar = null;
    }

    /**
     * Looks up by name key first, then by source across all images; returns null when neither
     * matches, and a null name or source skips that step.
     */
    public final ImageObject findImage(String name, String source, Image image) {
        if (name != null) {
            ImageObject byName = (ImageObject) this.images.get(name);
            if (byName != null) {
                return byName;
            }
        }
        if (source != null) {
            Iterator it = this.images.keySet().iterator();
            while (it.hasNext()) {
                ImageObject bySource = (ImageObject) this.images.get(it.next());
                if (bySource.source != null && bySource.source.equals(source)) {
                    return bySource;
                }
            }
        }
        return null;
    }

    /**
     * Reserves the next object number, records the writer's current byte count and keeps the
     * object in objects.
     */
    public final IndirectObject newObject() {
        IndirectObject obj = new IndirectObject();
        this.objects.add(obj);
        return obj;
    }

    /**
     * Like newObject, but the recorded byte count stays 0 until reset.
     */
    public final IndirectObject newNamedObject(String name) {
        IndirectObject obj = new IndirectObject(name);
        this.objects.add(obj);
        return obj;
    }

    /**
     * Linear search over issued objects; null for a number never issued.
     */
    public final IndirectObject getObject(int objectNumber) {
        for (IndirectObject e : (List<IndirectObject>) this.objects) {
            if (e.number == objectNumber) {
                return e;
            }
        }
        return null;
    }

    protected int allocateObject() {
        return newObject().number;
    }

    /**
     * Packs an attachment into a ZIP archive with one entry named after the last segment of its
     * URL and the description as entry comment. Returns null when packing fails.
     */
    public static byte[] convertAttachment(String url, String description, byte[] data, boolean debug) {
        // The entry name is the text after the URL's last "/", e.g. "report.txt" for a URL ending
        // in /files/report.txt; null or data: URLs and URLs ending in "/" use "attachment".
        String name = url == null || url.startsWith("data:") ? "attachment" : url.substring(url.lastIndexOf('/') + 1);
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(zipped);
            ZipEntry entry = new ZipEntry(name.length() == 0 ? "attachment" : name);
            if (description != null) {
                entry.setComment(description);
            }
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
            zip.close();
            return zipped.toByteArray();
        }
        catch (IOException e) {
            if (debug) {
                e.printStackTrace(System.err);
            }
            return null;
        }
    }

    /**
     * Writer-wide font table; Page.addFont keeps a separate per-page table.
     */
    public void addFont(String fontName, PdfFont font) {
        this.fontsByName.put(fontName, font);
    }

    /**
     * pageIndex is 1-based: 3 matches the page whose pageIndex is 2. Returns that page's
     * objectId, which is -1 until assigned, or -1 when no page matches.
     */
    private int getPageStreamId(int pageIndex) {
        Iterator i$ = this.pages.iterator();
        while (i$.hasNext()) {
            Object o = i$.next();
            if (o instanceof Page) {
                Page p = (Page) o;
                if (p.pageIndex == pageIndex - 1) {
                    return p.objectId;
                }
            }
        }
        return -1;
    }

    /**
     * Tries the name as given, then with a leading "#", so "intro" matches a destination stored as
     * "intro" or as "#intro".
     */
    protected int getDestinationId(String name) {
        int destinationId;
        if (this.namedDestinations == null || name == null) {
            return -1;
        }
        NamedDestination dnd = (NamedDestination) this.namedDestinations.get(name);
        if (dnd != null) {
            destinationId = dnd.objectRef.number;
        }
        else {
            dnd = (NamedDestination) this.namedDestinations.get("#" + name);
            if (dnd != null) {
                destinationId = dnd.objectRef.number;
            }
            else {
                destinationId = -1;
            }
        }
        return destinationId;
    }

    /**
     * Encodes text as a hex string of its ISO-8859-1 bytes, with characters outside that set
     * becoming "?". The bytes are encrypted first, for objectNumber, when compression is on and an
     * encryptor is set.
     */
    private String encodeHexString(String utf8, int objectNumber) {
        try {
            byte[] data = utf8.getBytes("ISO8859_1");
            if (this.compressionLevel > 0 && this.encryptor != null) {
                this.encryptor.setObjectNumber(objectNumber);
                this.encryptor.encrypt(data, data);
            }
            String hexString = toHex(data);
            return "<" + hexString + ">";
        }
        catch (UnsupportedEncodingException e) {
            return "()";
        }
    }

    /**
     * Encrypted strings are written as hex, because the encrypted bytes are not plain text.
     * Otherwise parentheses and backslashes are escaped.
     */
    protected String toPdfString(String orig, int objectNumber) {
        String strOut = "(";
        if (this.compressionLevel > 0 && this.encryptor != null) {
            // Encryption uses the text's bytes in the default charset.
            byte[] data = orig.getBytes();
            this.encryptor.setObjectNumber(objectNumber);
            this.encryptor.encrypt(data, data);
            String hexString = toHex(data);
            strOut = "<" + hexString + ">";
        }
        else {
            // Without encryption a(b) becomes (a\(b\)).
            StringBuffer sbOut2 = new StringBuffer();
            sbOut2.append('(');
            for (int i = 0; i < orig.length(); i++) {
                char c = orig.charAt(i);
                if (c == '(' || c == ')' || c == '\\') {
                    sbOut2.append('\\');
                }
                sbOut2.append(c);
            }
            sbOut2.append(')');
            strOut = sbOut2.toString();
        }
        return strOut;
    }

    /**
     * Builds the /ID array with documentId written twice; each byte becomes two lowercase hex
     * digits with a leading zero where needed, so 10 gives "0a" and -1 gives "ff".
     */
    protected String buildTrailerId() {
        StringBuffer sbId = new StringBuffer();
        for (int i = 0; i < documentId.length; i++) {
            String hex = Integer.toHexString(255 & documentId[i]);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sbId.append(hex);
        }
        return "[<" + sbId.toString() + ">" + "<" + sbId.toString() + ">]";
    }

    /**
     * Grabs the whole image as default-model ARGB ints; an interruption becomes an IOException.
     */
    public static final PixelGrabber grabPixels(Image img) throws IOException {
        PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
        try {
            pg.grabPixels();
            return pg;
        }
        catch (InterruptedException e) {
            throw new IOException("can not extract pixels!");
        }
    }

    /**
     * Writes the R, G and B bytes of each pixel as hex with alpha dropped, a newline after every
     * 17 pixels, and a closing ">" as the ASCIIHex end marker.
     */
    public static final StringBuffer toRgbHex(PixelGrabber pg) throws IOException {
        StringBuffer sbData = new StringBuffer();
        int imageSize = pg.getHeight() * pg.getWidth();
        int[] rgbData = (int[]) pg.getPixels();
        for (int i = 0; i < imageSize; i++) {
            sbData.append(toHex((byte) ((rgbData[i] >> 16) & 255)));
            sbData.append(toHex((byte) ((rgbData[i] >> 8) & 255)));
            sbData.append(toHex((byte) (rgbData[i] & 255)));
            if (i % 17 == 16) {
                sbData.append("\n");
            }
        }
        sbData.append(">");
        return sbData;
    }

    /**
     * Three bytes per pixel in R, G, B order: 0xFF336699 gives 0x33, 0x66, 0x99.
     */
    public static final byte[] toRgbBytes(PixelGrabber pg) throws IOException {
        int imageSize = pg.getHeight() * pg.getWidth();
        byte[] data = new byte[imageSize * 3];
        int[] rgbData = (int[]) pg.getPixels();
        for (int i = 0; i < imageSize; i++) {
            data[i * 3] = (byte) ((rgbData[i] >> 16) & 255);
            data[(i * 3) + 1] = (byte) ((rgbData[i] >> 8) & 255);
            data[(i * 3) + 2] = (byte) (rgbData[i] & 255);
        }
        return data;
    }

    /**
     * Packs a 1-bit mask, most significant bit first: bit 1 for a pixel with non-zero alpha, bit 0
     * for a fully transparent one. Each row starts a new byte, so width 10 uses two bytes per row,
     * the second holding two bits.
     */
    public static final StringBuffer toImageMaskHex(PixelGrabber pg) throws IOException {
        StringBuffer sbData = new StringBuffer();
        int imageSize = pg.getHeight() * pg.getWidth();
        int[] rgbData = (int[]) pg.getPixels();
        boolean opaque = true;
        byte data = 0;
        int scanLine = pg.getWidth();
        int i = 0;
        int line_counter = 0;
        while (i < imageSize) {
            if (line_counter % scanLine == 0) {
                line_counter = 0;
            }
            // The arithmetic shift gives 0 only for alpha 0, so every other alpha counts as
            // opaque.
            int bit_value = rgbData[i] >> 24 == 0 ? 1 : 0;
            int tc = 1;
            if (bit_value != 0) {
                opaque = false;
                tc = 0;
            }
            int bit_index = 7 - (line_counter % 8);
            data |= (byte) ((tc << bit_index) & 255);
            // A byte is emitted when full or at the end of a row; a newline follows every 256
            // pixels.
            if (bit_index == 0 || line_counter % scanLine == scanLine - 1) {
                sbData.append(toHex(data));
                data = 0;
            }
            if (i % 256 == 255) {
                sbData.append("\n");
            }
            i++;
            line_counter++;
        }
        // no transparent pixel: no mask needed
        if (opaque) {
            return null;
        }
        sbData.append(">");
        return sbData;
    }

    /**
     * Returns mask text: null for alpha mode 1, the 1-bit mask from toImageMaskHex when fixedValue
     * is negative and the mode is not 3, otherwise one gray byte per pixel with a newline after
     * each row.
     */
    public static final StringBuffer toAlphaHex(PixelGrabber pg, int alphaMode, int fixedValue) throws IOException {
        if (alphaMode == 1) {
            return null;
        }
        if (fixedValue < 0 && alphaMode != 3) {
            return toImageMaskHex(pg);
        }
        StringBuffer sbData = new StringBuffer();
        int imageSize = pg.getHeight() * pg.getWidth();
        int[] rgbData = (int[]) pg.getPixels();
        int line_counter = 0;
        int scanLine = pg.getWidth();
        if (alphaMode == 3) {
            for (int i = 0; i < imageSize; i++) {
                byte b = (byte) ((rgbData[i] >> 24) & 255);
                if (fixedValue >= 0) {
                    // A fixed value scales the alpha as a percentage: alpha 200 at 50 gives 100.
                    b = (byte) (255 & ((255 & b) * fixedValue) / 100);
                }
                sbData.append(toHex(b));
                if (i % scanLine == scanLine - 1) {
                    sbData.append("\n");
                }
            }
        }
        else {
            for (int i2 = 0; i2 < imageSize; i2++) {
                // Mode 2 with a fixed value: each alpha, 0 or 255, is scaled by fixedValue
                // percent, so 255 at 50 gives 127 and 0 stays 0.
                sbData.append(toHex((byte) (255 & (((255 & ((byte) ((rgbData[i2] >> 24) & 255))) * fixedValue) / 100))));
                if (i2 % scanLine == scanLine - 1) {
                    sbData.append("\n");
                }
            }
        }
        sbData.append(">");
        return sbData;
    }

    public void setResourceCache(ResourceCache cache) {
        this.resourceCache = cache;
    }

    /**
     * Returns 1 for a fully opaque image, 2 when pixels are either fully
     * transparent or fully opaque, 3 when partially transparent pixels occur.
     */
    public static final int alphaMode(PixelGrabber pg) {
        // For example, alphas 255 and 0 give 2; adding one pixel of alpha 128 gives 3.
        int imageSize = pg.getHeight() * pg.getWidth();
        int[] rgbData = (int[]) pg.getPixels();
        int transparentCount = 0;
        int translucentCount = 0;
        for (int i = 0; i < imageSize; i++) {
            short cRGB = (short) (255 & (rgbData[i] >> 24));
            if (cRGB == 0) {
                transparentCount++;
            }
            else if (cRGB != 255) {
                translucentCount++;
            }
        }
        if (transparentCount + translucentCount == 0) {
            return 1;
        }
        if (translucentCount == 0) {
            return 2;
        }
        return 3;
    }

    protected String getProducer() {
        return "PD4ML. HTML to PDF Converter for Java (398fx1)";
    }

    /**
     * Returns a date override from a system property when set, else from props under the same key,
     * else the time held by the cached calendar. xmpFormat gives YYYY-MM-DDTHH:mm:ss with a zone
     * as +HH:mm; otherwise the PDF form D:YYYYMMDDHHmmss with +HH'mm'.
     */
    protected String formatDate(Properties props, boolean xmpFormat) {
        if (this.calendar == null) {
            this.calendar = new GregorianCalendar();
        }
        GregorianCalendar cal = this.calendar;
        try {
            // Any failure reading the system property is ignored and the next source tried.
            String def = System.getProperty("pd4ml.document.date");
            if (def != null) {
                return def;
            }
        }
        catch (Throwable th) {
        }
        String propsDate = null;
        if (props != null) {
            propsDate = props.getProperty("pd4ml.document.date");
        }
        if (propsDate != null) {
            return propsDate;
        }
        // Calendar fields read: 15 zone offset in milliseconds, 2 month counted from 0 (hence +
        // 1), 5 day of month, 11 hour of day, 12 minute, 13 second, and 1 year.
        int zoneOffset = cal.get(15);
        int month = cal.get(2) + 1;
        int day = cal.get(5);
        int hours = cal.get(11);
        int minute = cal.get(12);
        int second = cal.get(13);
        if (xmpFormat) {
            String xmpDate = cal.get(1) + "-" + (month < 10 ? "0" + month : "" + month) + "-" + (day < 10 ? "0" + day : "" + day) + "T" + (hours < 10 ? "0" + hours : "" + hours) + ":" + (minute < 10 ? "0" + minute : "" + minute) + ":" + (second < 10 ? "0" + second : "" + second);
            // The offset in milliseconds becomes hours and minutes: 19800000 gives 5 and 30,
            // written +05:30, or +05'30' in the PDF form; a zero offset writes Z followed by 00:00
            // or 00'00'.
            int zoneHours = Math.abs(zoneOffset / 3600000);
            int zoneMinutes = Math.abs((zoneOffset / 60000) % 60);
            return xmpDate + (zoneOffset < 0 ? "-" : zoneOffset > 0 ? "+" : "Z") + (zoneHours < 10 ? "0" + zoneHours : "" + zoneHours) + ":" + (zoneMinutes < 10 ? "0" + zoneMinutes : "" + zoneMinutes);
        }
        String pdfDate = "D:" + cal.get(1) + (month < 10 ? "0" + month : "" + month) + (day < 10 ? "0" + day : "" + day) + (hours < 10 ? "0" + hours : "" + hours) + (minute < 10 ? "0" + minute : "" + minute) + (second < 10 ? "0" + second : "" + second);
        int zoneHours = Math.abs(zoneOffset / 3600000);
        int zoneMinutes = Math.abs((zoneOffset / 60000) % 60);
        return pdfDate + (zoneOffset < 0 ? "-" : zoneOffset > 0 ? "+" : "Z") + (zoneHours < 10 ? "0" + zoneHours : "" + zoneHours) + "'" + (zoneMinutes < 10 ? "0" + zoneMinutes : "" + zoneMinutes) + "'";
    }

    /**
     * Up to five decimals with trailing zeros dropped, and a comma swapped for a dot in locales
     * that use one: 128/255 gives 0.50196 and 2.0 gives 2.
     */
    protected String formatNumber(double number) {
        DecimalFormat df = new DecimalFormat("###.#####");
        return df.format(number).replace(',', '.');
    }
}
