/*
 * Converts one or more HTML sources (a reader, an array of readers, a URL or an array of URLs)
 * into PDF, RTF, PNG or TIFF output, driven by settings collected through setter calls. Each
 * render() overload stores its inputs in fields and calls generatePdf, which hands off by
 * outputFormat to generateRtf or generateImages, or itself parses, lays out and paints every
 * document page by page into a PD4Device. After the body it adds page backgrounds, HTML and inline
 * headers/footers, footnotes and watermarks, and can merge pages of another PDF into the result.
 * resetState clears the per-call fields after each render, while page geometry, page marks, added
 * styles and permissions stay for the next call. callLog accumulates a text trace of the setter
 * calls and is handed to the device.
 */
package org.wellarel.pd4ml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellarel.cache.CookieManager;
import org.wellarel.cache.ResourceCache;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.PageHeaderElement;
import org.wellarel.html.doc.PD4MLHtmlParser;
import org.wellarel.html.doc.view.Footnote;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.RenderContext;
import org.wellarel.html.util.ProgressMeter;
import org.wellarel.pd4ml.npdf.PdfStreams;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.stream.ReaderInputStream;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PD4Utils;
import org.wellarel.pd4ml.pdf.PdfBaseWriter;
import org.wellarel.pd4ml.pdf.PdfWriter;
import org.wellarel.pd4ml.pdf.ImageRenderer;
import org.wellarel.pd4ml.pdf.TiffWriter;

/**
 * Main PD4ML class. Contains the public API.
 */
public class PD4ML extends PD4Constants {

	/**
	 * Charset name used as the fallback whenever the file.encoding system property is missing or
	 * cannot be read.
	 */
	public static final String ISO8859_1 = "ISO8859_1";
	public static final String FILE_ENCODING = "file.encoding";
	private static String version = "398fx1";
	/**
	 * Inputs of the current render call. generatePdf reads inputReader first, then inputReaders,
	 * then urls, and resetState nulls all of them after each call.
	 */
	private Reader inputReader;
	private Reader[] inputReaders;
	private OutputStream outputStream;
	private URL baseUrl;
	private URL[] urls;
	/**
	 * Static, so one handler is shared by every instance in the JVM; the constructor creates it at
	 * most once, and only when the pd4ml.config.file property is set.
	 */
	private static PD4ConfigHandler configHandler;
	// page size in points
	private Dimension pageSize = A4;
	// page insets in points
	private Insets pageInsets = new Insets(25, 50, 25, 25);
	// HTML layout width
	private int htmlWidth = 640;
	/**
	 * When set, generatePdf widens the layout width to the right edge of the laid-out content, but
	 * only for single-document renders.
	 */
	public boolean adjustHtmlWidthFlag = false;
	public boolean fitPageVertically = false;
	private boolean protectPhysicalUnits = false;
	// interpolate images flag
	private boolean interpolateImageFlag = false;
	private boolean imageSplit = true;
	private String authorName;
	private String documentTitle;
	private String renderedTitle,  renderedAuthor;
	// default headers/footers.
	private PD4PageMark headerMark = null,  footerMark = null;
	// owner password
	private String ownerPassword = null;
	// password strength flag
	private boolean strongEncryption = true;
	// permissions
	private int permissions = 0;
	// table breaks flag
	private boolean tableBreaks = false;
	//parameter to dynamic values
	private Map dynamicParams = null;
	private Map documentActionHandlers = null; //OpenAction, DC,WS,DS,WP,DP
	//TTF fonts
	private String fontPath;
	private boolean embedTtfs;
	private String defaultTtfRegular;
	private String defaultTtfBold;
	private String defaultTtfItalic;
	//PDF FORM field generation flag
	private boolean generateForms = false;
	private String formFont;
	//call log
	private StringBuffer callLog = new StringBuffer();
	public boolean debug = false;
	private boolean profileEnabled = false;
	private String encoding;
	private boolean bookmarksFromHeadings = false;
	private boolean bookmarksFromAnchors = false;
	public boolean disableHyperlinksFlag = false;
	private boolean ignoreCharset = false;
	/**
	 * Fixed 40 slots filled from index 0 with no gaps; addStyle throws when all are taken,
	 * resetAddedStyles clears up to the first null slot, and every parser created by this class
	 * receives the whole array. Not touched by resetState, so styles persist across renders.
	 */
	PD4MLHtmlParser.AdditionalStyle[] additionalStyles = new PD4MLHtmlParser.AdditionalStyle[40];
	private String sessionId;
	private CookieManager cookieManager;
	private ServletContext servletContext;
	private boolean calledFromTagLib = false;
	/**
	 * Column count (at least 1) and column gap in points, passed to PD4Device; resetState returns
	 * them to 1 and 0.
	 */
	private int multicolumnCount = 1;
	private int multicolumnWidth = 0;
	private boolean legacyRtlMode;
	private Properties parserProperties;
	/**
	 * Comma-separated page selection interpreted by isPageInRange; null or blank selects every
	 * page.
	 */
	private String pageRange;
	private int totalPages;
	private int documentHeight;
	private int rightEdge;
	private boolean printDialogPopup;
	/**
	 * Recreated at the start of each generatePdf run and returned as an array by
	 * getLastRenderInfo("pd4ml.pdfa.status").
	 */
	private Vector statusMessages;
	private boolean pdfaMode = false;
	private static boolean dmsLicensed = false;
	private String outputFormat = "pdf";
	private HashMap userMetaData;
	//resource pool
	private ResourceCache resourceCache = null;
	/**
	 * Maps a zero-based page index to the page number to print, filled only after a page_number
	 * override has been met during the page loop.
	 */
	private HashMap pageNumbers;
	private boolean permissionsSet;
	private boolean legacyAbsoluteAddressSpace = false;
	private HttpServletRequest httpRequest;
	private HttpServletResponse httpResponse;
	/**
	 * Number printed on the first page; set through setDynamicParams with the
	 * pd4ml.initial.page.number key and pushed into the page marks.
	 */
	private int initialPageNumber = 1;
	/**
	 * A value below zero means "derive it": parseDocument fills in the layout width and the
	 * predicted page height. outputFormat(format, w, h) sets both to at least 32.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;
	/**
	 * Merge request recorded by merge(); a Reader is turned into mergeStream when generatePdf
	 * starts.
	 */
	private InputStream mergeStream;
	private Reader mergeReader;
	private int mergeFirstPage;
	private int mergeLastPage;
	private boolean mergeOutlines;
	private PD4ProgressListener progressListener;
	private ProgressMeter progressMeter;
	/**
	 * When true, the header/footer height limit in generatePdf is the whole user space height
	 * instead of a third of it.
	 */
	private boolean ignoreHeaderHeightLimit = false;


	public static final boolean isDemoMode() {
		return PD4Utils.isDemo();
	}


	public static final boolean isPro() {
		return true;
	}


	/**
	 * isPro returns true, so " Pro" is always appended; the DMS and eval suffixes depend on the
	 * static license flag and PD4Utils.isDemo().
	 */
	public static String getVersion() {
		return version
						+ (isPro() ? " Pro" : "")
						+ (dmsLicensed ? " DMS" : "")
						+ (isDemoMode() ? " (eval)" : "");
	}


	/** default constructor
	 */
	public PD4ML() {
		// config handler failures are ignored
		try {
			// The config handler is created only when this property is set and no handler exists
			// yet; because the field is static, later instances reuse the first one and skip init.
			String property = System.getProperty("pd4ml.config.file");
			if (property != null && configHandler == null) {
				// Try to create it via class.forName: create new entity
				String objectClass = System.getProperty("pd4ml.config.handler.class");
				// The handler class is looked up with Class.forName, then the thread context class
				// loader, then the loader of ResourceCache. Any failure, including a failed cast
				// to PD4ConfigHandler, falls through to the outer catch and leaves construction to
				// continue.
				if (objectClass != null) {
					Object ooo = null;
					Class configClass = null;
					try {
						configClass = Class.forName(objectClass);
					} catch (ClassNotFoundException cnfe) {
						try {
							configClass = Thread.currentThread().getContextClassLoader().loadClass(objectClass);
						} catch (ClassNotFoundException cnfe1) {
							configClass = ResourceCache.class.getClassLoader().loadClass(objectClass);
						}
					}
					if (configClass != null) {
						ooo = configClass.newInstance();
						configHandler = (PD4ConfigHandler) ooo;
					}
				} else {
					configHandler = new PD4ConfigHandler();
				}
				if (configHandler != null) {
					configHandler.init(this, property);
				}
			}
			// A handler with applyOnRender false is applied here, once per instance; one with
			// applyOnRender true is applied instead at the start of every generatePdf run.
			if (configHandler != null) {
				if (!configHandler.applyOnRender) {
					callLog.append("% extra config begin\n");
					configHandler.apply(this);
					callLog.append("% extra config end\n");
				}
			}
		} catch (Throwable t) {
		}
		resourceCache = null;
		String x = null;
		try {
			x = System.getProperty("pd4ml.document.id");
		} catch (Throwable th) {
		}
		// Setting pd4ml.document.id suppresses the version and OS lines in callLog; the file
		// encoding line is written either way.
		if (x == null) {
			callLog.append("% PD4ML version: " + PD4ML.getVersion() + "\n");
			callLog.append("% JDK version: " + System.getProperty("java.version") + "\n");
			callLog.append("% OS version: " + System.getProperty("os.name") + " ");
			callLog.append(System.getProperty("os.version") + "\n");
		}
		try {
			callLog.append("% File encoding: " + System.getProperty("file.encoding") + "\n");
		} catch (Throwable t1) {
		}
		try {
			// Only the value "document" (any case) switches on the legacy absolute address space;
			// setDynamicParams can switch it on too, but nothing here switches it off.
			x = System.getProperty("pd4ml.absolute.address.space");
			if ("document".equalsIgnoreCase(x)) {
				// document-based address space
				this.legacyAbsoluteAddressSpace = true;
			}
		} catch (Throwable t1) {
		}
		try {
			x = System.getProperty("pd4ml.legacy.rtl.mode");
			if ("true".equalsIgnoreCase(x)) {
				this.legacyRtlMode = true;
			}
		} catch (Throwable t1) {
		}
		// Created before the body-margin style below, and kept for the life of the instance so
		// cookies added by setCookie reach every parser.
		cookieManager = new CookieManager();
		try {
			// if true, then BODY { margin: 0; padding: 8 } style will be added automatically
			x = System.getProperty("pd4ml.legacy.body.margin", "false");
			if ("true".equalsIgnoreCase(x)) {
				addStyle("BODY { margin: 0; padding: 8 }", false);
			}
		} catch (Throwable t1) {
		}
	}


	/**
	 * generatePdf renders into a memory buffer and then merges pages firstPage..lastPage of this
	 * stream into the result; a lastPage of zero or less keeps pages to the end, and firstPage 1
	 * keeps pages from the start.
	 */
	public void merge(InputStream mergeStream, int firstPage, int lastPage, boolean useOutlines) {
		if (debug) {
			if (!isPro()) {
				System.err.println("WARNING: merge() takes no effect in non-Pro PD4ML versions");
			}
		}
		this.mergeStream = mergeStream;
		this.mergeFirstPage = firstPage;
		this.mergeLastPage = lastPage;
		this.mergeOutlines = useOutlines;
	}


	/**
	 * The reader is wrapped into a ReaderInputStream when generatePdf starts, and mergeReader is
	 * cleared at that point.
	 */
	public void merge(Reader mergeReader, int firstPage, int lastPage, boolean useOutlines) {
		if (debug) {
			if (!isPro()) {
				System.err.println("WARNING: merge() takes no effect in non-Pro PD4ML versions");
			}
		}
		this.mergeReader = mergeReader;
		this.mergeFirstPage = firstPage;
		this.mergeLastPage = lastPage;
		this.mergeOutlines = useOutlines;
	}


	/**
	 * The reader's own encoding replaces any charset chosen earlier with overrideDocumentEncoding,
	 * but ignoreCharset is left as it was.
	 */
	public void render(InputStreamReader inputStream, OutputStream outputStream) throws InvalidParameterException, java.io.IOException {
		if (inputStream == null) {
			throw new InvalidParameterException("input stream reader is null");
		}
		if (outputStream == null) {
			throw new InvalidParameterException("output stream is null");
		}
		this.inputReader = inputStream;
		this.outputStream = outputStream;
		// take the encoding from the reader
		this.encoding = inputStream.getEncoding();
		// start generation
		generatePdf();
	}


	/**
	 * The encoding stays as set earlier (for example by overrideDocumentEncoding); if none was
	 * set, generatePdf falls back to the file.encoding property or ISO8859_1.
	 */
	public void render(StringReader inputStream, OutputStream outputStream) throws InvalidParameterException, java.io.IOException {
		if (inputStream == null) {
			throw new InvalidParameterException("input stream reader is null");
		}
		if (outputStream == null) {
			throw new InvalidParameterException("output stream is null");
		}
		this.inputReader = inputStream;
		this.outputStream = outputStream;
		// start generation
		generatePdf();
	}


	/**
	 * Stores the base URL used to resolve relative references, then delegates to the two-argument
	 * overload, which does the null checks.
	 */
	public void render(InputStreamReader inputStream, OutputStream outputStream, java.net.URL base) throws InvalidParameterException, java.io.IOException {
		// check attr parameters here
		if (base == null) {
			throw new InvalidParameterException("document base is null. use another render() method");
		}
		this.baseUrl = base;
		this.encoding = inputStream.getEncoding();
		render(inputStream, outputStream);
	}


	/**
	 * "default" (any case) picks the JVM file.encoding, with ISO8859_1 when that cannot be read.
	 * Any other value is used as given and also sets ignoreCharset, which generatePdf passes to
	 * the parser's setIgnoreCharset.
	 */
	public void render(StringReader inputStream, OutputStream outputStream, java.net.URL base, String encoding) throws InvalidParameterException, java.io.IOException {
		if ("default".equalsIgnoreCase(encoding)) {
			try {
				this.encoding = System.getProperty(PD4ML.FILE_ENCODING, PD4ML.ISO8859_1);
			} catch (Throwable t) {
				this.encoding = PD4ML.ISO8859_1;
			}
		} else {
			this.encoding = encoding;
			this.ignoreCharset = true;
		}
		render(inputStream, outputStream, base);
	}


	public void render(StringReader inputStream, OutputStream outputStream, java.net.URL base) throws InvalidParameterException, java.io.IOException {
		// check attr parameters here
		if (base == null) {
			throw new InvalidParameterException("document base is null. use another render() method");
		}
		this.baseUrl = base;
		render(inputStream, outputStream);
	}


	/**
	 * @param inputStreams array of Reader objects (one per document)
	 * @param outputStream destination stream
	 */
	public void render(StringReader[] inputStreams, OutputStream outputStream, java.net.URL base) throws InvalidParameterException, java.io.IOException {
		// check attr parameters here
		if (inputStreams == null) {
			throw new InvalidParameterException("input stream reader array is null");
		}
		if (inputStreams.length < 1) {
			throw new InvalidParameterException("input stream reader array is empty");
		}
		if (outputStream == null) {
			throw new InvalidParameterException("output stream is null");
		}
		this.baseUrl = base;
		this.inputReaders = inputStreams;
		this.outputStream = outputStream;
		// start generation
		generatePdf();
	}


	/**
	 * The string must be an absolute URL; new URL throws MalformedURLException otherwise.
	 */
	public void render(String urlstring, OutputStream os) throws java.net.MalformedURLException, InvalidParameterException, java.io.IOException {
		java.net.URL url = new java.net.URL(urlstring);
		render(url, os);
	}


	/**
	 * @param url URL of a page
	 * @param os destination stream
	 */
	public void render(java.net.URL url, OutputStream os) throws InvalidParameterException, java.io.IOException {
		// The page URL also becomes baseUrl, so relative resources resolve against it.
		if (url == null) {
			throw new InvalidParameterException("URL is null");
		}
		if (os == null) {
			throw new InvalidParameterException("output stream is null");
		}
		callLog.append("% call with URL\n");
		this.urls = new URL[1];
		this.urls[0] = url;
		this.baseUrl = url;
		this.outputStream = os;
		// start generation
		generatePdf();
	}


	/**
	 * @param urls URLs of the pages
	 * @param os destination stream
	 */
	public void render(java.net.URL[] urls, OutputStream os) throws InvalidParameterException, java.io.IOException {
		// check the array of URLs contains any kind of elements
		if (urls == null || urls.length == 0) {
			throw new InvalidParameterException("array of URLs is null or empty");
		}
		// check outpustream
		if (os == null) {
			throw new InvalidParameterException("output stream is null");
		}
		// check all elements are not null
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] == null) {
				throw new InvalidParameterException("array of URLs contains a null value (index=" + i + ")");
			}
		}
		callLog.append("% call with URL[]\n");
		this.urls = urls;
		this.outputStream = os;
		// start generation
		generatePdf();
	}


	/** Enable debug information flag (default is no info)
	 * */
	public void enableDebugInfo() {
		this.debug = true;
	}


	/**
	 * Enable TTF support
	 * @param path - directory, contatining the TTF files, used in the markup
	 */
	public void useTTF(String path, boolean embed) throws java.io.FileNotFoundException {
		if (debug) {
			if (!isPro()) {
				System.err.println("WARNING: useTTF() takes no effect in non-Pro PD4ML versions");
			}
		}
		callLog.append("% ttf: " + path + "\n");
		this.fontPath = path;
		this.embedTtfs = embed;
	}


	/**
	 * Generate PDF forms.
	 * @param makeForms if generate forms
	 * @param formFont form font name
	 */
	public void generatePdfForms(boolean makeForms, String formFont) {
		callLog.append("% pdfforms: " + makeForms + ", " + formFont + "\n");
		if (debug) {
			if (!isPro()) {
				System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro PD4ML versions");
			}
		}
		this.generateForms = makeForms;
		this.formFont = formFont;
	}


	/**
	 * Generate Multicolumn PageLayout
	 */
	public void generateMulticolumn(int columnCount, int columnGap, boolean inMillimeters) {
		// The gap is logged in the caller's unit. Example: columnGap 5 in millimetres becomes
		// translate(5) = (int)(14.175 + 0.5) = 14 points; a count of 0 or less is stored as 1.
		callLog.append("% multicolumn: " + columnCount + ", " + columnGap + (inMillimeters ? "mm" : "pt") + "\n");
		if (debug) {
			if (!isPro()) {
				System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro PD4ML versions");
			}
		}
		this.multicolumnCount = Math.max(1, columnCount);
		if (inMillimeters) {
			multicolumnWidth = translate(columnGap);
		} else {
			multicolumnWidth = columnGap;
		}
	}


	public void useServletContext(ServletContext servletContext) {
		callLog.append("% useServletContext\n");
		this.servletContext = servletContext;
	}


	/**
	 * Both objects are attached to every ResourceCache used during the next render and are nulled
	 * by resetState afterwards.
	 */
	public void useHttpRequest(HttpServletRequest httpRequest,
					HttpServletResponse httpResponse) {
		this.httpRequest = httpRequest;
		this.httpResponse = httpResponse;
	}


	public void setDefaultTTFs(String rName, String bName, String iName) {
		if (debug) {
			if (!isPro()) {
				System.err.println("WARNING: setDefaultTTFs() takes no effect in non-Pro PD4ML versions");
			}
		}
		callLog.append("% defTTF: " + rName + "/" + bName + "/" + iName + "\n");
		defaultTtfItalic = iName;
		defaultTtfBold = bName;
		defaultTtfRegular = rName;
	}


	/**
	 * Only logged; has no other effect.
	 * @param flag
	 */
	public void enableRenderingPatch(boolean flag) {
		callLog.append("% patch: " + flag + "\n");
	}


	/**
	 * Only logged; has no other effect.
	 * @param flag
	 */
	public void useAdobeFontMetrics(boolean flag) {
		callLog.append("% metrics: " + flag + "\n");
	}


	/**
	 * Weather to generate outlines or not
	 *
	 * @param flag
	 */
	public void generateOutlines(boolean flag) {
		// true turns on bookmarks from headings and false turns on bookmarks from anchors; neither
		// flag is ever cleared, so calling with both values enables both.
		callLog.append("% outlines: " + flag + "\n");
		if (flag) {
			bookmarksFromHeadings = true;
		} else {
			bookmarksFromAnchors = true;
		}
	}


	/**
	 * Set session ID for HTML cache
	 * @param sessionID
	 */
	public void setSessionID(String sessionID) {
		callLog.append("% sessionID: " + sessionID + "\n");
		this.sessionId = sessionID;
	}


	/**
	 * Overrides document charset
	 *
	 * @param charset
	 */
	public void overrideDocumentEncoding(String charset) {
		callLog.append("% override encoding: " + charset + "\n");
		this.encoding = charset;
		this.ignoreCharset = true;
	}


	/**
	 * Disable hyperlinks
	 *
	 */
	public void disableHyperlinks() {
		callLog.append("% disable hyperlinks\n");
		this.disableHyperlinksFlag = true;
	}


	/**
	 * @param flag
	 */
	public void enableImgSplit(boolean flag) {
		// Passed to the device for the content pass; after content generation the device is
		// switched back to splitting for the later mark passes.
		callLog.append("% image split: " + flag + "\n");
		imageSplit = flag;
	}


	/**
	 * @param flag
	 */
	public void enableTableBreaks(boolean flag) {
		callLog.append("% table breaks: " + flag + "\n");
		// Enabling also adds a page-break-inside rule for rows and tables through addStyle, which
		// throws when all 40 style slots are taken.
		tableBreaks = flag;
		if (flag) {
			addStyle("tr, table { page-break-inside: avoid }", false);
		}
	}


	/**
	 * @param flag
	 */
	public void enableSmartTableBreaks(boolean flag) {
		callLog.append("% sm table breaks: " + flag + "\n");
		tableBreaks = flag;
		// Adds the same rule as enableTableBreaks but never throws: when all 40 slots are taken,
		// slot 39 is replaced.
		if (flag) {
			// the last slot is overwritten if all are taken
			PD4MLHtmlParser.AdditionalStyle st = new PD4MLHtmlParser.AdditionalStyle("tr, table { page-break-inside: avoid }", false);
			for (int i = 0; i < 40; i++) {
				if (additionalStyles[i] == null) {
					additionalStyles[i] = st;
					return;
				}
				if (i == 39) {
					additionalStyles[i] = st;
					return;
				}
			}
		}
	}


	/**
	 * @param mark template to be used
	 */
	public void setPageHeader(PD4PageMark mark) throws InvalidParameterException {
		if (mark == null) {
			throw new InvalidParameterException("invalid header config (null)");
		}
		callLog.append("% header: " + mark.toString() + "\n");
		// The previous header is kept so it can be restored if the new one leaves no room for
		// content on the page.
		PD4PageMark savedMark = this.headerMark;
		this.headerMark = mark;
		try {
			validateMarkHeights();
		} catch (InvalidParameterException ipe) {
			this.headerMark = savedMark;
			throw ipe;
		}
	}


	/**
	 * @param mark template to be used
	 */
	public void setPageFooter(PD4PageMark mark) throws InvalidParameterException {
		if (mark == null) {
			throw new InvalidParameterException("invalid footer config (null)");
		}
		callLog.append("% footer: " + mark.toString() + "\n");
		PD4PageMark savedMark = this.footerMark;
		this.footerMark = mark;
		try {
			validateMarkHeights();
		} catch (InvalidParameterException ipe) {
			this.footerMark = savedMark;
			throw ipe;
		}
	}


	/**
	 * @param pageSize page size in millimeters (predefined sizes are taken as they are)
	 */
	public void setPageSizeMM(Dimension pageSize) throws InvalidParameterException {
		if (pageSize == null) {
			throw new InvalidParameterException("invalid page size (null)");
		}
		// These are reference comparisons, so only the predefined constant objects are passed
		// through unchanged. An equal Dimension built separately is treated as millimetres: 210 x
		// 297 becomes 595 x 842 points (297 * 2.835 = 841.995, plus 0.5 gives 842).
		if (pageSize == A10
						|| pageSize == A9
						|| pageSize == A8
						|| pageSize == A7
						|| pageSize == A6
						|| pageSize == A5
						|| pageSize == A4
						|| pageSize == A3
						|| pageSize == A2
						|| pageSize == A1
						|| pageSize == A0
						|| pageSize == ISOB5
						|| pageSize == ISOB4
						|| pageSize == ISOB3
						|| pageSize == ISOB2
						|| pageSize == ISOB1
						|| pageSize == ISOB0
						|| pageSize == HALFLETTER
						|| pageSize == LETTER
						|| pageSize == TABLOID
						|| pageSize == LEDGER
						|| pageSize == NOTE
						|| pageSize == LEGAL) {
			setPageSize(pageSize);
		} else {
			setPageSize(new Dimension(translate(pageSize.width), translate(pageSize.height)));
		}
	}


	/** Apply passord to the generated document
	 * @param ownerPassword owner password to set.
	 * @param permissions flags set. Can be combined by logical OR
	 * @param strongEncryption encryption strength flag
	 * */
	public void setPermissions(String ownerPassword, int permissions, boolean strongEncryption) {
		// A blank or all-space password is stored as null. permissionsSet records that this method
		// was called; it later decides whether the merge writer gets the password and whether a
		// PDF/A status message is logged.
		if (ownerPassword != null && ownerPassword.trim().length() == 0) {
			this.ownerPassword = null;
		} else {
			this.ownerPassword = ownerPassword;
		}
		callLog.append("% setPermissions: " + permissions + "\n");
		this.permissionsSet = true;
		this.permissions = permissions;
		this.strongEncryption = strongEncryption;
	}


	public void setCookie(String key, String value) {
		callLog.append("% setCookie: " + key + "\n");
		cookieManager.addCookie(key, value);
	}


	/**
	 * @param actionName
	 * @param script
	 */
	public void addDocumentActionHandler(String actionName, String script) {
		callLog.append("% setActionHandler: " + actionName + "\n");
		// Only these six action names are kept; any other name is logged and then dropped, and a
		// repeated name replaces the earlier script.
		if (actionName.equals("OpenAction")
						|| actionName.equals("DC")
						|| actionName.equals("WS")
						|| actionName.equals("DS")
						|| actionName.equals("WP")
						|| actionName.equals("DP")) {
			if (documentActionHandlers == null) {
				documentActionHandlers = new HashMap();
			}
			documentActionHandlers.put(actionName, script);
		}
	}


	/**
	 * @param pageSize page size in PS points
	 */
	public void setPageSize(Dimension pageSize) throws InvalidParameterException {
		if (pageSize == null) {
			throw new InvalidParameterException("invalid page size (null)");
		}
		// check w and h are greater than 0
		if (pageSize.width <= 0) {
			throw new InvalidParameterException("invalid page width");
		}
		if (pageSize.height <= 0) {
			throw new InvalidParameterException("invalid page height");
		}
		// Validated against the insets in force now, so when changing both size and insets the
		// order of the calls matters: a smaller page may need smaller insets set first.
		if (pageSize.width - pageInsets.left - pageInsets.right <= 0) {
			throw new InvalidParameterException("specified page width is smaller that current horizontal insets."
							+ "(left: " + pageInsets.left
							+ "points right: " + pageInsets.right
							+ "points)");
		}
		if (pageSize.height - pageInsets.top - pageInsets.bottom <= 0) {
			throw new InvalidParameterException("specified page height is smaller that current vertical insets."
							+ "(top: " + pageInsets.top
							+ "points bottom: " + pageInsets.bottom
							+ "points)");
		}
		callLog.append("% size: " + pageSize.toString() + "\n");
		// The old size is restored if the header and footer no longer fit, so a failed call leaves
		// the object unchanged.
		Dimension ps = this.pageSize;
		this.pageSize = pageSize;
		try {
			validateMarkHeights();
		} catch (InvalidParameterException ipe) {
			this.pageSize = ps;
			throw ipe;
		}
	}


	/**
	 * Only marks with a title or page-number template for page 1 count; HTML-only marks are
	 * ignored here because their height may still be unknown. Example: height 842, insets 25 + 25,
	 * header 30 and footer 30 leave 732, which passes.
	 */
	private void validateMarkHeights() throws InvalidParameterException {
		// check if (pageheight - headerheight - footerheight - vert.insets) is greater than 0
		int headerHeight = 0,  footerHeight = 0;
		if (headerMark != null) {
			if (headerMark.getTitleTemplate(1) != null
							|| headerMark.getPageNumberTemplate(1) != null) {
				headerHeight = headerMark.getAreaHeight();
			}
		}
		if (footerMark != null) {
			if (footerMark.getTitleTemplate(1) != null
							|| footerMark.getPageNumberTemplate(1) != null) {
				footerHeight = footerMark.getAreaHeight();
			}
		}
		if (pageSize.height - headerHeight - footerHeight - pageInsets.top - pageInsets.bottom <= 0) {
			throw new InvalidParameterException("specified current vertical insets, header and/or footer heights are greater than page height.");
		}
	}


	/** Set page insets in millimeters
	 * @param pageInsets page insets in millimeters
	 * @throws InvalidParameterException if the param is null
	 */
	public void setPageInsetsMM(Insets pageInsets) throws InvalidParameterException {
		if (pageInsets == null) {
			throw new InvalidParameterException("invalid insets (null)");
		}
		// AWT Insets take top, left, bottom, right, matching the order used here; 10 mm on every
		// side becomes (int)(28.35 + 0.5) = 28 points.
		this.setPageInsets(new Insets(
						translate(pageInsets.top),
						translate(pageInsets.left),
						translate(pageInsets.bottom),
						translate(pageInsets.right)));
	}


	/** Set page insets
	 * @param pageInsets page insets
	 * @throws InvalidParameterException if insets are null or any value is less than 0
	 */
	public void setPageInsets(Insets pageInsets) throws InvalidParameterException {
		// check valid values
		if (pageInsets == null) {
			throw new InvalidParameterException("invalid insets (null)");
		}
		// Validation happens before any change, and a failure in validateMarkHeights restores the
		// previous insets, so a thrown exception leaves the state as it was.
		if (pageInsets.top < 0
						|| pageInsets.bottom < 0
						|| pageInsets.right < 0
						|| pageInsets.left < 0) {
			throw new InvalidParameterException("invalid insets (some are less than 0)");
		}
		if (pageSize.width - pageInsets.left - pageInsets.right <= 0) {
			throw new InvalidParameterException("current page width is smaller that specified horizontal insets."
							+ "(width: " + pageSize.width
							+ "points)");
		}
		if (pageSize.height - pageInsets.top - pageInsets.bottom <= 0) {
			throw new InvalidParameterException("current page height is smaller that specified vertical insets."
							+ "(height: " + pageSize.height
							+ "points)");
		}
		callLog.append("% insets: " + pageInsets.toString() + "\n");
		Insets ins = this.pageInsets;
		this.pageInsets = pageInsets;
		try {
			// check all is ok until now
			validateMarkHeights();
		} catch (InvalidParameterException ipe) {
			// restore prev
			this.pageInsets = ins;
			throw ipe;
		}
	}


	/**
	 * @param userSpace HTML layout width
	 */
	public void setHtmlWidth(int userSpace) throws InvalidParameterException {
		// The width is the HTML layout width, not a page size; generatePdf may change it during a
		// render but restores this value at the end.
		if (userSpace <= 0) {
			throw new InvalidParameterException("invalid width (less or equal 0)");
		}
		callLog.append("% userspace: " + userSpace + "\n");
		htmlWidth = userSpace;
	}


	/**
	 * Adjusts the HTML width to the right edge of the document content.
	 */
	public void adjustHtmlWidth() {
		callLog.append("% adjustHtmlWidth\n");
		adjustHtmlWidthFlag = true;
	}


	public void fitPageVertically() {
		callLog.append("% fitPageVertically\n");
		fitPageVertically = true;
	}


	public final void generatePdfa(boolean flag) {
		if (debug) {
			if (!dmsLicensed) {
				System.err.println("WARNING: generatePdfa() takes effect only in "
								+ " PD4ML versions, licensed as DMS or Source Code");
			}
		}
	}


	public void protectPhysicalUnitDimensions() {
		callLog.append("% protectPhysicalUnitDimensions\n");
		protectPhysicalUnits = true;
	}


	/*
	 * Displayed images are interpolated 
	 * @param flag
	 */
	public final void interpolateImages(boolean flag) {
		callLog.append("% interpolate: " + flag + "\n");
		interpolateImageFlag = flag;
	}


	/** set Author name
	 * @param author: if set, this value is used for PDF Author
	 */
	public final void setAuthorName(String author) {
		if (author != null) {
			// Only the length of the author name goes into callLog, not the text itself.
			callLog.append("% author: " + author.length() + "\n");
		}
		authorName = author;
	}


	/** set Document Title
	 * @param title: if set, this value is used for PDF Title
	 */
	public final void setDocumentTitle(String title) {
		if (title != null) {
			// As with the author, only the title length is logged. An explicit title wins over the
			// document's own title and is cleared by resetState after each render.
			callLog.append("% title: " + title.length() + "\n");
		}
		documentTitle = title;
	}


	/** adds a URL with an external stylesheet for applying to the rendered HTML
	 * @param moreStyles URL of the style sheet to import
	 */
	public final void addStyle(URL moreStyles, boolean mergeLinkedFiles) throws InvalidParameterException {
		if (debug) {
			if (!isPro()) {
				System.err.println("WARNING: addStyle() takes no effect in non-Pro PD4ML versions");
			}
		}
		PD4MLHtmlParser.AdditionalStyle newStyle = new PD4MLHtmlParser.AdditionalStyle(moreStyles, mergeLinkedFiles);
		// Takes the first free slot; the loop ends at the first null, so slots stay contiguous for
		// resetAddedStyles.
		for (int i = 0; i < 40; i++) {
			if (additionalStyles[i] == null) {
				additionalStyles[i] = newStyle;
				return;
			}
		}
		throw new InvalidParameterException("Too many additional styles. Max=40");
	}


	/** adds CSS style to be applied on the rendered HTML
	 *
	 * @param cssString CSS style string to apply on the HTML
	 * @param mergeLinkedFiles passed to the added style
	 */
	public final void addStyle(String cssString, boolean mergeLinkedFiles) throws InvalidParameterException {
		// This exact string only marks the call as coming from the tag library and is not stored
		// as a style.
		if ("CALLEDFROMTAGLIB{}".equals(cssString)) {
			this.calledFromTagLib = true;
			return;
		}
		if (debug) {
			if (!isPro()) {
				System.err.println("WARNING: addStyle() takes no effect in non-Pro PD4ML versions");
			}
		}
		PD4MLHtmlParser.AdditionalStyle newStyle = new PD4MLHtmlParser.AdditionalStyle(cssString, mergeLinkedFiles);
		for (int i = 0; i < 40; i++) {
			if (additionalStyles[i] == null) {
				additionalStyles[i] = newStyle;
				return;
			}
		}
		throw new InvalidParameterException("Too many additional styles. Max=40");
	}


	/** clears the styles registered by addStyle() methods
	 */
	public final void resetAddedStyles() {
		// Stops at the first empty slot, which is correct only because addStyle and
		// enableSmartTableBreaks fill slots from index 0 without gaps.
		for (int i = 0; i < 40; i++) {
			if (additionalStyles[i] == null) {
				return;
			}
			additionalStyles[i] = null;
		}
	}


	/**
	 * HTML to PDF Conversion: parse, lay out and paint each document
	 * to PD4Device, then add page backgrounds, headers, footers and watermarks.
	 */
	private void generatePdf() throws IOException {
		// Handlers with applyOnRender set are applied at the start of every render, after all
		// setter calls, so their settings override the caller's.
		if (configHandler != null) {
			if (configHandler.applyOnRender) {
				callLog.append("% extra config begin\n");
				configHandler.apply(this);
				callLog.append("% extra config end\n");
			}
		}
		// Render statistics are reset first so getLastRenderInfo reports only this run.
		this.totalPages = 1;
		this.documentHeight = 0;
		this.rightEdge = 0;
		statusMessages = new Vector();
		// configure the progress monitor
		if (progressListener != null) {
			// The document count comes from inputReaders or urls when present, otherwise 1 for a
			// single reader; with no input at all no progress meter is created.
			int docCount = inputReader == null ? 0 : 1;
			if (urls != null && urls.length > 0) {
				docCount = urls.length;
			}
			if (inputReaders != null && inputReaders.length > 0) {
				docCount = inputReaders.length;
			}
			if (docCount > 0) {
				progressMeter = new ProgressMeter(progressListener, docCount);
				progressMeter.update(0, (progressMeter.getDocumentCount() > 1) ? (progressMeter.getDocumentCount() + " docs") : null);
			}
		}
		// RTF and image formats take their own paths and return here, so the page-mark, merge and
		// encryption logic below applies to PDF output only.
		if ("rtf".equalsIgnoreCase(outputFormat) || "rtfwmf".equalsIgnoreCase(outputFormat)) {
			generateRtf();
			return;
		}
		if ("png8".equalsIgnoreCase(outputFormat)
						|| "png24".equalsIgnoreCase(outputFormat)
						|| "tiff".equalsIgnoreCase(outputFormat)
						|| "tiffcomp".equalsIgnoreCase(outputFormat)) {
			if (PD4Device.isVersionOlder14()) {
				throw new IOException("PD4ML image output works only with JRE 1.4 or newer");
			}
			generateImages();
			return;
		}
		int extraObjectNo = 0;
		int warningCount = 0;
		long t = 0,  totalT = System.currentTimeMillis();
		pageNumbers = new HashMap();
		// htmlWidth can be widened by adjustHtmlWidth or fitPageVertically during the loop; this
		// copy is written back before returning so the next render starts from the configured
		// width.
		int initialHtmlWidth = htmlWidth;
		callLog.append("% pro version\n");
		if (debug) {
			String vers = getVersion();
			System.out.println("version: PD4ML " + vers);
		}
		if (this.encoding == null) {
			try {
				this.encoding = System.getProperty(PD4ML.FILE_ENCODING, PD4ML.ISO8859_1);
			} catch (Throwable t2) {
				this.encoding = PD4ML.ISO8859_1;
			}
		}
		boolean headerSetFromHtml = false;
		boolean footerSetFromHtml = false;
		// One ResourceCache is threaded through every parser: each parser returns its cache
		// through getCache, the next parser receives it, and the final one is stored in
		// this.resourceCache for later renders.
		ResourceCache resourceCache1 = resourceCache;
		// get copy
		Insets renderInsets = (Insets) pageInsets.clone();
		if (headerMark != null) {
			if (headerMark.getTitleTemplate(1) != null
							|| headerMark.getHtmlTemplate(1) != null
							|| headerMark.getPageNumberTemplate(1) != null) {
				// A negative area height means "measure it": the HTML template is laid out at
				// htmlWidth and its height scaled to points. Example: scale 0.8125 and layout
				// height 40 give (int)(32.5 + 0.5) = 33.
				if (headerMark.getAreaHeight() < 0) {
					if (headerMark.getHtmlTemplate(1) != null) {
						String hs = PdfBaseWriter.replaceToken(headerMark.getHtmlTemplate(1), "${title}", documentTitle);
						PD4MLHtmlParser docHeaderParser = new PD4MLHtmlParser(hs, baseUrl, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, false, sessionId, cookieManager, debug, resourceCache1, servletContext, -1, calledFromTagLib, parserProperties, pdfaMode);
						docHeaderParser.setMoreStyles(additionalStyles);
						resourceCache1 = docHeaderParser.getCache();
						resourceCache1.setHttpRequest(httpRequest, httpResponse);
						docHeaderParser.setEncoding(encoding);
						Document docHeader = docHeaderParser.buildDocument(null);
						docHeader.layout(htmlWidth);
						// assume proportion is scaled with ps points for real width
						float scale = predictScale(pageInsets, pageSize, htmlWidth);
						// now for real Y
						int activeHeight = docHeader.getHeight();
						int realHeight = (int) (scale * activeHeight + 0.5);
						headerMark.setAreaHeight(realHeight);
						headerSetFromHtml = true;
					} else {
						// A mark with only title or page-number text and no stored height gets a
						// zero-height area.
						headerMark.setAreaHeight(0);
					}
				}
				// The content area starts below the header area on every page.
				renderInsets.top += headerMark.getAreaHeight();
			}
		}
		if (footerMark != null) {
			if (footerMark.getTitleTemplate(1) != null
							|| footerMark.getHtmlTemplate(1) != null
							|| footerMark.getPageNumberTemplate(1) != null) {
				if (footerMark.getAreaHeight() < 0) {
					if (footerMark.getHtmlTemplate(1) != null) {
						String fs = PdfBaseWriter.replaceToken(footerMark.getHtmlTemplate(1), "${title}", documentTitle);
						PD4MLHtmlParser docFooterParser = new PD4MLHtmlParser(fs, baseUrl, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, true, sessionId, cookieManager, debug, resourceCache1, servletContext, -1, calledFromTagLib, parserProperties, pdfaMode);
						docFooterParser.setMoreStyles(additionalStyles);
						resourceCache1 = docFooterParser.getCache();
						resourceCache1.setHttpRequest(httpRequest, httpResponse);
						docFooterParser.setEncoding(encoding);
						Document docFooter = docFooterParser.buildDocument(null);
						docFooter.layout(htmlWidth);
						// assume proportion is scaled with ps points for real width
						float scale = predictScale(pageInsets, pageSize, htmlWidth);
						// now for real Y
						int activeHeight = docFooter.getHeight();
						int realHeight = (int) (scale * activeHeight + 0.5);
						footerMark.setAreaHeight(realHeight);
						footerSetFromHtml = true;
					} else {
						footerMark.setAreaHeight(0);
					}
				}
				renderInsets.bottom += footerMark.getAreaHeight();
			}
		}
		if (mergeReader != null) {
			mergeStream = new ReaderInputStream(mergeReader);
			mergeReader = null;
		}
		// check PDF merge is needed
		OutputStream actualOutputStream = null;
		// With a merge requested, the device writes to a memory buffer and the caller's stream is
		// kept aside until the merged file is written at the end.
		if (mergeStream != null) {
			actualOutputStream = outputStream;
			outputStream = new ByteArrayOutputStream();
		}
		PD4Device device = new PD4Device(outputStream, pageSize, renderInsets, pageInsets, htmlWidth, this.multicolumnCount, parserProperties, multicolumnWidth, false, pdfaMode);
		device.setCallParameters(callLog);
		device.setUserMetaData(this.userMetaData);
		// Encryption is set on the device only for non-PDF/A output without a merge; when merging,
		// the password is applied by writeMerged instead. In PDF/A mode a status message is
		// recorded if permissions were requested.
		if (!pdfaMode) {
			if (!(mergeStream != null)) {
				device.setPassword(ownerPassword, permissions, strongEncryption);
			}
		} else {
			if (permissionsSet) {
				statusMessages.add(StatusMessage.getMessage(0, ""));
			}
		}
		device.enableImgSplit(imageSplit);
		device.interpolateImages(interpolateImageFlag);
		device.embedFontsFrom(fontPath);
		if (printDialogPopup) {
			device.setOpenAction("printdialog");
		}
		if (authorName != null) {
			device.setAuthorName(authorName);
		}
		if (documentActionHandlers != null) {
			String key;
			for (Iterator i = documentActionHandlers.keySet().iterator();
							i.hasNext();) {
				key = (String) i.next();
				device.addJavaScriptAction(key, (String) documentActionHandlers.get(key));
			}
		}
		boolean blankPage = false;
		int maxY;
		int contentTopY = 0;
		int actualDocumentHeight;
		int generatedHeight, pageNo = 0, docOffset = 0;
		PD4MLHtmlParser docParser = null;
		String detectedEncoding = null;
		// base of the last processed document
		URL localDefaultBase = null;
		String markDocMetaDescription = null,
						markDocMetaTheme = null,
						markDocMetaKeywords = null;
		// key = page index: header mark | footer mark | title
		Map visualHeaderTable = new HashMap();
		Map visualFooterTable = new HashMap();
		Map visualTitleTable = new HashMap();
		// -1 tells the parser no scale was predicted; with protectPhysicalUnits the device's scale
		// is passed so physical units keep their size.
		double predictedScale = -1;
		if (protectPhysicalUnits) {
			predictedScale = device.getScaleFactor();
		}
		// restrict headerHeight by this value
		int headerHeightConstraint = device.getUserSpaceHeight() / (ignoreHeaderHeightLimit ? 1 : 3);
		Vector initialDocuments = new Vector();
		boolean avoidNewPageStart = false;
		// A single reader keeps the condition true, and the loop ends through the break after the
		// first document; arrays are walked by index.
		for (int gblDocCnt = 0; inputReader != null
						|| (urls != null && gblDocCnt < urls.length)
						|| (inputReaders != null && gblDocCnt < inputReaders.length); gblDocCnt++) {
			// pageNo carries over from the previous document, so without avoidNewPageStart the
			// page loop would start a second new page right after this one.
			if (gblDocCnt > 0) {
				if (debug) {
					System.out.println("document " + (gblDocCnt) + " done.");
				}
				avoidNewPageStart = true;
				try {
					device.startNewPage();
				} catch (Exception ex) {
					if (urls != null && urls.length > gblDocCnt) {
						System.out.println("URL: " + urls[gblDocCnt]);
					}
					if (debug && inputReaders != null && inputReaders.length > gblDocCnt) {
						System.out.println("Problem document:\n" + inputReaders[gblDocCnt].toString());
					}
					ex.printStackTrace();
				}
				// Each later document is painted with its coordinates shifted by the offset where
				// its first page begins.
				contentTopY = device.getCurrentOffset();
				// the vertical coordinate is shifted for every new document
				docOffset = contentTopY;
				System.gc();
				// update the progress meter
				if (progressMeter != null) {
					progressMeter.update(90, "" + (gblDocCnt + 1));
				}
			}
			device.processNewDocument();
			if (inputReader != null) {
				docParser = new PD4MLHtmlParser(inputReader, baseUrl, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, true, sessionId, cookieManager, debug, resourceCache1, servletContext, predictedScale, calledFromTagLib, parserProperties, pdfaMode);
			} else if (inputReaders != null) {
				docParser = new PD4MLHtmlParser(inputReaders[gblDocCnt], baseUrl, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, true, sessionId, cookieManager, debug, resourceCache1, servletContext, predictedScale, calledFromTagLib, parserProperties, pdfaMode);
			} else {
				docParser = new PD4MLHtmlParser(urls[gblDocCnt], fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, true, sessionId, cookieManager, debug, resourceCache1, servletContext, predictedScale, calledFromTagLib, parserProperties, pdfaMode);
			}
			resourceCache1 = docParser.getCache();
			resourceCache1.setHttpRequest(httpRequest, httpResponse);
			docParser.setMoreStyles(additionalStyles);
			docParser.setProgressMeter(progressMeter);
			// An initial page number above 1 is pushed into both page marks before every document.
			if (this.initialPageNumber > 1) {
				if (headerMark != null) {
					headerMark.setInitialPageNumber(initialPageNumber);
				}
				if (footerMark != null) {
					footerMark.setInitialPageNumber(initialPageNumber);
				}
			}
			docParser.setEncoding(encoding);
			docParser.setProfile(profileEnabled);
			docParser.setIgnoreCharset(ignoreCharset);
			Document doc = docParser.buildDocument(dynamicParams);
			doc.setDisableHyperlinks(disableHyperlinksFlag);
			doc.setGenerateBookmarksFromAnchors(bookmarksFromAnchors);
			doc.setGenerateBookmarksFromHeadings(bookmarksFromHeadings);
			doc.setInitialUserSpaceWidth(htmlWidth);
			doc.setInitialPageSize(pageSize.width, pageSize.height);
			doc.setEnableTableBreaks(tableBreaks);
			if (!pdfaMode) {
				doc.setGenerateForms(generateForms);
			}
			doc.setFormFont(formFont);
			doc.setLegacyAbsoluteAddressSpace(this.legacyAbsoluteAddressSpace);
			doc.setLegacyRtl(this.legacyRtlMode);
			doc.setDisableArabicConversion(false);
			// add this to the set of initial documents
			initialDocuments.add(doc);
			if (dynamicParams != null) {
				doc.substitutePlaceholders(dynamicParams, extraObjectNo);
			}
			if (fontPath != null) {
				doc.splitContentElementsByScriptGroups();
			}
			doc.postParse(extraObjectNo);
			if (progressMeter != null) {
				int elementCount = doc.countBlocks();
				progressMeter.advance(elementCount);
			}
			doc.layout(htmlWidth);
			if (progressMeter != null) {
				progressMeter.update(50, null);
			}
			renderedAuthor = null;
			// user didn't specify autor name. get from doc
			if (authorName == null) {
				renderedAuthor = doc.getMeta("author");
				if (renderedAuthor != null) {
					device.setAuthorName(renderedAuthor);
				}
			} else {
				renderedAuthor = authorName;
			}
			markDocMetaDescription = doc.getMeta("description");
			if (markDocMetaDescription != null) {
				device.setDescription(markDocMetaDescription);
			}
			// subject is written with setDescription after description, so when a document has
			// both, the subject text is the one kept.
			markDocMetaTheme = doc.getMeta("subject");
			if (markDocMetaTheme != null) {
				device.setDescription(markDocMetaTheme);
			}
			markDocMetaKeywords = doc.getMeta("keywords");
			if (markDocMetaKeywords != null) {
				device.setKeywords(markDocMetaKeywords);
			}
			// With more than one document the table of contents is switched off, because the dry
			// run below covers one document only.
			if ((urls != null && urls.length > 1) || (inputReaders != null && inputReaders.length > 1)) {
				// TOC is disabled for multiple documents
				doc.setTocDefined(false);
				doc.setTocTable(null);
			}
			docParser.profile("end page load");
			generatedHeight = doc.getHeight();
			// Height measured in the device's continuous coordinate space: the offset where this
			// document starts plus its own height.
			actualDocumentHeight = docOffset + generatedHeight;
			device.setDataCache(doc.getDataCache());
			if (documentTitle != null) {
				device.setDocumentTitle(documentTitle);
				renderedTitle = documentTitle;
			} else {
				renderedTitle = doc.getTitle();
				device.setDocumentTitle(renderedTitle);
			}
			device.setRtl(doc.isRtl());
			debug("document height: " + actualDocumentHeight);
			debug("user space: width " + htmlWidth + " height " + device.getUserSpaceHeight());
			debug("actual document height: " + actualDocumentHeight);
			int rEdge = doc.getRoot().getRightEdge(0);
			// Only for a single-document render. Example: htmlWidth 640 and right edge 800 give
			// widthDiff 0.8, so a 33-unit HTML-measured header becomes (int)(33 * 0.8) = 26 and
			// the top inset shrinks to match.
			if (adjustHtmlWidthFlag && (inputReader != null || (urls != null && (urls.length == 1)) || (inputReaders != null && inputReaders.length == 1))) {
				// The right edge is never less than the page's printable width or htmlWidth,
				// whichever is smaller.
				int pageUserWidth = Math.min(htmlWidth, pageSize.width - pageInsets.left - pageInsets.right);
				if (rEdge < pageUserWidth) {
					rEdge = pageUserWidth;
				}
				if (rEdge != 0) {
					double widthDiff = (double) htmlWidth / rEdge;
					if (headerSetFromHtml) {
						int headerDiff = renderInsets.top - pageInsets.top;
						if (headerDiff > 0) {
							renderInsets.top = (int) (renderInsets.top - headerDiff + headerDiff * widthDiff);
							headerMark.setAreaHeight((int) (headerDiff * widthDiff));
						}
					}
					if (footerSetFromHtml) {
						int footerDiff = renderInsets.bottom - pageInsets.bottom;
						if (footerDiff > 0) {
							renderInsets.bottom = (int) (renderInsets.bottom - footerDiff + footerDiff * widthDiff);
							footerMark.setAreaHeight((int) (footerDiff * widthDiff));
						}
					}
				}
				device.setUserSpaceWidth(rEdge);
				htmlWidth = rEdge;
			}
			// this.rightEdge indicates the document width which is NOT limited by the page width
			this.rightEdge = rEdge;
			// When the content is taller than one page, the first page's inline marks are measured
			// (each limited to a third of the document height) and the device derives a width at
			// which the document plus marks plus 10 units fits vertically.
			if (fitPageVertically && actualDocumentHeight > device.getUserSpaceHeight()) {
				int headH = 0,  footH = 0;
				PageHeaderElement mrk = doc.getHeader(contentTopY, 8, 1);
				if (mrk != null) {
					headH = measureMark(mrk, renderedTitle, pageNo, dynamicParams, actualDocumentHeight / 3, htmlWidth, ++extraObjectNo);
				}
				mrk = doc.getFooter(contentTopY, 8, 1);
				if (mrk != null) {
					footH = measureMark(mrk, renderedTitle, pageNo, dynamicParams, actualDocumentHeight / 3, htmlWidth, ++extraObjectNo);
				}
				htmlWidth = device.computeWidthByHeight(actualDocumentHeight + headH + footH + 10);
				device.setUserSpaceWidth(htmlWidth);
				debug("user space after fitSpaceWidth(): width " + htmlWidth + " height " + device.getUserSpaceHeight());
			}
			if (tableBreaks) {
			}
			device.setActualDocumentHeight(actualDocumentHeight);
			device.setEmbedTTFs(embedTtfs);
			maxY = device.getUserSpaceHeight();
			this.documentHeight = actualDocumentHeight;
			docParser.profile("start PDF generation");
			// TOC DISCOVERY BEGIN: a dry run to compute the page numbers of the TOC entries
			if (doc.isTocDefined()) {
				if (debug) {
					if (!isPro()) {
						System.err.println("WARNING: <pd4ml:toc> tag takes no effect in non-Pro PD4ML versions");
					}
				}
				ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
				PD4Device tocDevice = new PD4Device(tmpOut, pageSize, renderInsets, pageInsets, htmlWidth, this.multicolumnCount, parserProperties, multicolumnWidth, true, pdfaMode);
				tocDevice.setCallParameters(callLog);
				tocDevice.enableImgSplit(imageSplit);
				tocDevice.embedFontsFrom(fontPath);
				tocDevice.setDataCache(doc.getDataCache());
				tocDevice.setRtl(doc.isRtl());
				if (this.adjustHtmlWidthFlag) {
					int tocEdge = doc.getRoot().getRightEdge(0);
					int pageUserWidth = Math.min(htmlWidth, pageSize.width - pageInsets.left - pageInsets.right);
					if (tocEdge < pageUserWidth) {
						tocEdge = pageUserWidth;
					}
					tocDevice.setUserSpaceWidth(tocEdge);
				}
				tocDevice.setActualDocumentHeight(actualDocumentHeight);
				int currentDummyPageNo = 0;
				int dummypo = 0;
				// Mirrors the main page loop below: blank pages for a matching even/odd condition,
				// header and footer space, footnotes, then the body.
				do {
					boolean blankPageFlag = false;
					if (currentDummyPageNo > 0) {
						String scope = tocDevice.getPageBreakRepeatCondition();
						if (scope != null) {
							// check if scope does match this page
							if ((currentDummyPageNo % 2 == 0
											&& scope.equals("even"))
											|| (currentDummyPageNo % 2 == 1
											&& scope.equals("odd"))) {
								// a blank page scope
								blankPageFlag = true;
							}
						}
						try {
							tocDevice.startNewPage();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						dummypo = tocDevice.getCurrentOffset();
					}
					int tocUserWidth = tocDevice.getUserSpaceWidth();
					PageHeaderElement mark = doc.getHeader(dummypo, dummypo + 10, currentDummyPageNo + 1);
					if (mark != null) {
						int mh = measureMark(mark, renderedTitle, currentDummyPageNo, dynamicParams, headerHeightConstraint, tocUserWidth, ++extraObjectNo);
						tocDevice.allocateHeaderSpace(mh, blankPageFlag);
					}
					mark = doc.getFooter(dummypo, dummypo + 10, currentDummyPageNo + 1);
					if (mark != null) {
						int mh = measureMark(mark, renderedTitle, currentDummyPageNo, dynamicParams, headerHeightConstraint, tocUserWidth, ++extraObjectNo);
						tocDevice.allocateFooterSpace(mh, blankPageFlag);
					}
					Vector footnotes = doc.getFootnotes(currentDummyPageNo);
					if (footnotes != null) {
						for (Iterator i = footnotes.iterator(); i.hasNext();) {
							Footnote fn = (Footnote) i.next();
							fn.paint(0, docOffset + dummypo, new Rectangle(0, dummypo, htmlWidth, maxY), tocDevice);
						}
					}
					if (blankPageFlag) {
						tocDevice.disablePageOutput();
					} else {
						doc.paint(0, docOffset, new Rectangle(0, dummypo, htmlWidth, maxY), tocDevice);
					}
					currentDummyPageNo = tocDevice.getCurrentPageNumber();
				} while (tocDevice.isNewPageNeeded() || doc.getFootnotes(currentDummyPageNo) != null);
				tmpOut.close();
				// assign page numbers
				doc.getTocTable().relayout();
				doc.resetFootnoteAllocationFlags();
				docParser.profile("the analyze for TOC page numbers is done");
			}
			// TOC DISCOVERY END
			doc.setTocDefined(false);
			doc.clearFootnotes();
			int overrideShift = 0;
			boolean overrideSet = false;
			// cycle until document fully outputed
			do {
				blankPage = false;
				if (pageNo > 0) {
					String requestId = device.getPageBreakRepeatCondition();
					// pageNo counts finished pages. Example: with pageNo 3 and an "odd" condition
					// the page being started is blank, so its content output is disabled.
					if (requestId != null) {
						// check if scope does match this page
						if ((pageNo % 2 == 0 && requestId.equals("even"))
										|| (pageNo % 2 == 1 && requestId.equals("odd"))) {
							// a blank page scope
							blankPage = true;
						}
					}
					// page_number tag may override current printing page
					requestId = device.getOverridenPageNumber();
					// Example: a requested number 10 while pageNo is 3 gives a shift of 7, so
					// pageNumbers maps index 3 to 10, index 4 to 11, and so on for every later
					// page. A number that does not parse is ignored.
					if (requestId != null) {
						try {
							int requestedPageNo = Integer.parseInt(requestId);
							overrideShift = requestedPageNo - pageNo;
							overrideSet = true;
						} catch (NumberFormatException npe) {
						}
					}
					// A failure here ends the render: the device is disposed, the layout width
					// restored and the per-call state reset before the IOException is thrown.
					if (!avoidNewPageStart) {
						try {
							device.startNewPage();
						} catch (Exception ex) {
							if (urls != null && urls.length > gblDocCnt) {
								System.out.println("URL: " + urls[gblDocCnt]);
							}
							if (debug && inputReaders != null && inputReaders.length > gblDocCnt) {
								System.out.println("Problem document:\n" + inputReaders[gblDocCnt].toString());
							}
							ex.printStackTrace();
							// Page creation failure ends generation with an IOException after
							// device.dispose() and resetState().
							device.dispose();
							htmlWidth = initialHtmlWidth;
							resetState();
							throw new IOException("Page creation failed: " + ex.getMessage());
						}
						contentTopY = device.getCurrentOffset();
					}
				}
				avoidNewPageStart = false;
				if (overrideSet) {
					pageNumbers.put(new Integer(pageNo), new Integer(pageNo + overrideShift));
				}
				int pageUserWidth = device.getUserSpaceWidth();
				int pageUserHeight = device.getUserSpaceHeight();
				int headerHeight = 0;
				PageHeaderElement mark2Draw = null;
				// In multi-column layout the header already chosen for this physical page is
				// reused, so every column gets the same header.
				if (this.multicolumnCount > 1) {
					mark2Draw = (PageHeaderElement) visualHeaderTable.get("" + (device.getCurrentPageNumber() - 1));
				}
				if (mark2Draw == null) {
					// Headers are looked up in a 15-unit window below the current content top,
					// using the device's current page number.
					mark2Draw = doc.getHeader(contentTopY, contentTopY + 15, device.getCurrentPageNumber());
					if (mark2Draw != null) {
						if (initialPageNumber > 1) {
							mark2Draw.setInitialPageNumber(this.initialPageNumber);
						}
					}
				}
				if (mark2Draw != null) {
					headerHeight = measureMark(mark2Draw, renderedTitle, device.getCurrentPageNumber() - 1, dynamicParams, headerHeightConstraint, pageUserWidth, ++extraObjectNo);
				}
				int footerHeight = 0;
				PageHeaderElement mark2Draw2 = null;
				if (this.multicolumnCount > 1) {
					mark2Draw2 = (PageHeaderElement) visualFooterTable.get("" + (device.getCurrentPageNumber() - 1));
				}
				if (mark2Draw2 == null) {
					mark2Draw2 = doc.getFooter(contentTopY, contentTopY + 15, device.getCurrentPageNumber());
					if (mark2Draw2 != null) {
						if (initialPageNumber > 1) {
							mark2Draw2.setInitialPageNumber(this.initialPageNumber);
						}
					}
				}
				if (mark2Draw2 != null) {
					footerHeight = measureMark(mark2Draw2, renderedTitle, device.getCurrentPageNumber() - 1, dynamicParams, headerHeightConstraint, pageUserWidth, ++extraObjectNo);
				}
				// A blank page still reserves header and footer space, and its height is set to
				// exactly that sum, so the last-page test below does not see free room.
				if (blankPage) {
					device.disablePageOutput();
					pageUserHeight = footerHeight + headerHeight;
				}
				// the rest of the document fits this page: "skiplast" marks are not allocated
				boolean skipLastHeaderOps = false;
				// When the remaining content fits between header and footer and no page break
				// follows, this is the last page; marks whose scope contains "skiplast" then get
				// no space and are not recorded for the page.
				if ((actualDocumentHeight - contentTopY <= pageUserHeight - footerHeight - headerHeight) && !doc.arePageBreaksBelow(contentTopY + 1)) {
					skipLastHeaderOps = true;
				}
				if (skipLastHeaderOps) {
					if (mark2Draw != null) {
						if (mark2Draw.getAttribute("scope", "", false).indexOf("skiplast") < 0) {
							device.allocateHeaderSpace(headerHeight, blankPage);
							visualHeaderTable.put("" + (device.getCurrentPageNumber() - 1), mark2Draw);
						}
					}
					if (mark2Draw2 != null) {
						if (mark2Draw2.getAttribute("scope", "", false).indexOf("skiplast") < 0) {
							device.allocateFooterSpace(footerHeight, blankPage);
							visualFooterTable.put("" + (device.getCurrentPageNumber() - 1), mark2Draw2);
						}
					}
				} else {
					if (mark2Draw != null) {
						device.allocateHeaderSpace(headerHeight, blankPage);
						visualHeaderTable.put("" + (device.getCurrentPageNumber() - 1), mark2Draw);
					}
					if (mark2Draw2 != null) {
						device.allocateFooterSpace(footerHeight, blankPage);
						visualFooterTable.put("" + (device.getCurrentPageNumber() - 1), mark2Draw2);
					}
				}
				// Per-page title, read back later by the HTML and inline mark passes.
				visualTitleTable.put("" + pageNo, renderedTitle);
				device.printHeaderAndFooter(headerMark, footerMark, (Integer) pageNumbers.get(new Integer(pageNo)));
				// footnotes
				Vector footnotes = doc.getFootnotes(pageNo);
				if (footnotes != null) {
					boolean deferredOccured = false;
					for (Iterator i = footnotes.iterator(); i.hasNext();) {
						Footnote fn = (Footnote) i.next();
						if (deferredOccured) {
							// all the rest footnotes must FOLLOW on the other page
							fn.pageNumber += 1;
							continue;
						}
						fn.paint(0, docOffset + contentTopY, new Rectangle(0, contentTopY, htmlWidth, maxY), device);
						if (fn.isDeferred()) {
							deferredOccured = true;
						}
					}
				}
				if (!blankPage) {
					// refresh current page height as it may change meanwhile
					maxY = device.getUserSpaceHeight();
					doc.paint(0, docOffset, new Rectangle(0, contentTopY, htmlWidth, maxY), device);
				}
				// The page is still laid out, so pagination stays the same, but it is dropped from
				// the output when outside outputRange.
				if (!isPageInRange(pageNo + 1)) {
					device.dropLastPage();
				}
				pageNo = device.getCurrentPageNumber();
				this.totalPages = pageNo;
				// update the progress meter
				if (progressMeter != null) {
					progressMeter.update(80, "" + (pageNo));
				}
				docParser.profile("page " + pageNo + " is done");
			} while (device.isNewPageNeeded()
							|| doc.getFootnotes(pageNo) != null); //process all pages of current document
			device.suppressBlankTrailingPages();
			detectedEncoding = doc.getEncoding();
			renderedTitle = doc.getTitle();
			localDefaultBase = doc.getBase();
			if (inputReader != null) {
				break;
			}
			if (debug) {
				if (doc.warningCount > 0) {
					warningCount += doc.warningCount;
				}
			}
		}
		// Page count is fixed from here on; header and footer allocations are zeroed so the later
		// passes draw on full pages.
		device.contentGenerationDone();
		int numberOfPages = device.getCurrentPageNumber();
		device.enableImgSplit(true);
		// reset
		device.allocateHeaderSpace(0, false);
		device.allocateFooterSpace(0, false);

		if (debug && !isPro()) {
			for (int currentPrintPageNo = 0; currentPrintPageNo < numberOfPages; currentPrintPageNo++) {
				if ((headerMark != null
								&& headerMark.getHtmlTemplate(currentPrintPageNo + headerMark.getInitialPageNumber()) != null)
								|| (footerMark != null
								&& footerMark.getHtmlTemplate(currentPrintPageNo + footerMark.getInitialPageNumber()) != null)) {
					System.err.println("WARNING: PD4PageMark.setHtmlTemplate() takes no effect in non-Pro PD4ML versions");
					break;
				}
			}
		}
		// Only the mark settings for the last page index are checked to decide whether the
		// background pass runs at all.
		if ((headerMark != null
						&& (headerMark.getPageBackgroundColor(numberOfPages + headerMark.getInitialPageNumber() - 1) != null
						|| headerMark.getPageBackgroundImageUrl(numberOfPages + headerMark.getInitialPageNumber() - 1) != null))
						|| (footerMark != null
						&& (footerMark.getPageBackgroundColor(numberOfPages + footerMark.getInitialPageNumber() - 1) != null
						|| footerMark.getPageBackgroundImageUrl(numberOfPages + footerMark.getInitialPageNumber() - 1) != null))) {
			// The page insets without mark areas are used while painting backgrounds and are
			// swapped back afterwards.
			device.updateInsets(pageInsets);
			for (int currentPrintPageNo = 0; currentPrintPageNo < numberOfPages; currentPrintPageNo++) {
				if (isPageInRange(currentPrintPageNo + 1)) {
					paintPageBackgrounds(device, headerMark, footerMark, localDefaultBase,
									currentPrintPageNo, resourceCache1);
					if (docParser != null) {
						docParser.profile("page " + (currentPrintPageNo + 1) + " background is done");
					}
				}
			}
			device.updateInsets(renderInsets);
		}
		// HTML page marks
		if ((headerMark != null
						&& headerMark.getHtmlTemplate(numberOfPages + headerMark.getInitialPageNumber() - 1) != null)
						|| (footerMark != null
						&& footerMark.getHtmlTemplate(numberOfPages + footerMark.getInitialPageNumber() - 1) != null)) {
			device.updateInsets(pageInsets);
			for (int currentPrintPageNo = 0; currentPrintPageNo < numberOfPages; currentPrintPageNo++) {
				if (isPageInRange(currentPrintPageNo + 1)) {
					renderedTitle = (String) visualTitleTable.get("" + currentPrintPageNo);
					paintHtmlPageMarks(device, headerMark, footerMark, renderedTitle, localDefaultBase,
									device.getUserSpaceWidth(currentPrintPageNo), numberOfPages,
									currentPrintPageNo, detectedEncoding, resourceCache1,
									device.getScaleFactor(currentPrintPageNo));
					if (docParser != null) {
						docParser.profile("page " + (currentPrintPageNo + 1) + " HTML headers/footers are done");
					}
				}
			}
			device.updateInsets(renderInsets);
		}
		// inline headers/footers and footnotes
		device.updateInsets(pageInsets);
		// Inline headers and footers recorded during pagination, plus footnotes, are painted onto
		// each selected page after the body.
		for (int currentPrintPageNo = 0; currentPrintPageNo < numberOfPages; currentPrintPageNo++) {
			PageHeaderElement el = (PageHeaderElement) visualHeaderTable.get("" + (currentPrintPageNo));
			if (isPageInRange(currentPrintPageNo + 1)) {
				device.selectPage(currentPrintPageNo);
				int markWidth = device.getUserSpaceWidth() + 1;
				renderedTitle = (String) visualTitleTable.get("" + (currentPrintPageNo));
				if (el != null) {
					// is not last or drawn anyway
					if (currentPrintPageNo < numberOfPages - 1
									|| el.getAttribute("scope", "", false).indexOf("skiplast") < 0) {
						paintInlineMark(device, false, el, renderedTitle, numberOfPages, currentPrintPageNo, dynamicParams, headerHeightConstraint, markWidth, ++extraObjectNo, null);
					}
				}
				// When the device reserved footnote space for the page, the first document that
				// has footnotes for that page supplies them.
				int fnoteH = device.getFootnoteHeight(currentPrintPageNo);
				Vector footers = null;
				if (fnoteH > 0) {
					for (Iterator iter = initialDocuments.iterator(); iter.hasNext();) {
						Document fndoc = (Document) iter.next();
						fndoc.setFootnoteGeneration(true);
						footers = fndoc.getFootnotes(currentPrintPageNo);
						if (footers != null) {
							break;
						}
					}
				}
				PageHeaderElement element = (PageHeaderElement) visualFooterTable.get("" + (currentPrintPageNo));
				// && binds tighter than ||, so the footer is painted when the recorded footer
				// passes the "skiplast" rule, or whenever footnotes were found even without a
				// footer element.
				if (element != null
								&& (currentPrintPageNo < numberOfPages - 1
								|| element.getAttribute("scope", "", false).indexOf("skiplast") < 0)
								|| footers != null) {
					paintInlineMark(device, true, element, renderedTitle, numberOfPages, currentPrintPageNo, dynamicParams, headerHeightConstraint, markWidth, ++extraObjectNo, footers);
				}
				if (docParser != null) {
					docParser.profile("page " + (currentPrintPageNo + 1) + " HTML inline headers/footers are done");
				}
			}
		}
		device.updateInsets(renderInsets);
		// STAMPS
		if ((headerMark != null && headerMark.getWatermarkUrl() != null)
						|| (footerMark != null && footerMark.getWatermarkUrl() != null)) {
			for (int currentPrintPageNo = 0; currentPrintPageNo < numberOfPages; currentPrintPageNo++) {
				if (isPageInRange(currentPrintPageNo + 1)) {
					device.startExtraPageObject(currentPrintPageNo, false);
					device.resetOrigin();
					device.printWatermarks(headerMark, footerMark, (docParser == null ? null : docParser.getDocumentBase()), debug);
				}
			}
		}
		// The device is disposed before the merge so the buffered PDF is complete when it is read
		// back.
		device.dispose();
		if (mergeStream != null && actualOutputStream != null) {
			try {
				ByteArrayOutputStream generatedBAOS = (ByteArrayOutputStream) outputStream;
				generatedBAOS.close();
				byte[] generatedDocumentBytes = generatedBAOS.toByteArray();
				byte[] toMergeBytes = PdfStreams.readStreamBytes(mergeStream);
				byte[] srcStream1 = PdfStreams.readStreamBytes(new ByteArrayInputStream(generatedDocumentBytes));
				byte[] srcStream2 = PdfStreams.readStreamBytes(new ByteArrayInputStream(toMergeBytes));
				PdfDocument generatedStream = new PdfDocument(srcStream1, null, getVersion());
				generatedStream.load(false);
				PdfDocument toMergeStream = new PdfDocument(srcStream2, null, getVersion());
				// The second document is loaded with object numbers starting after the generated
				// document's cross-reference size, so the two object sets do not collide.
				toMergeStream.loadFrom(generatedStream.getXrefSize(), false);
				// Pages are removed from the end first, then from the front. Example: 6 pages with
				// firstPage 2 and lastPage 4 removes pages 6 and 5, then page 1 once, leaving the
				// original pages 2 to 4.
				if (this.mergeFirstPage != 1 || this.mergeLastPage > 0) {
					for (int i = toMergeStream.getPageCount(); this.mergeLastPage > 0 && i > this.mergeLastPage; i--) {
						toMergeStream.removePage(i);
					}
					for (int i = 1; i < this.mergeFirstPage; i++) {
						toMergeStream.removePage(1);
					}
				}
				// update document info
				if (authorName == null) {
					if (renderedAuthor != null) {
						generatedStream.setInfoValue("Author", renderedAuthor);
					}
				} else {
					generatedStream.setInfoValue("Author", authorName);
				}
				if (renderedTitle != null) {
					generatedStream.setInfoValue("Title", renderedTitle);
				}
				if (markDocMetaDescription != null) {
					generatedStream.setInfoValue("Subject", markDocMetaDescription);
				}
				if (markDocMetaTheme != null) {
					generatedStream.setInfoValue("Subject", markDocMetaTheme);
				}
				if (markDocMetaKeywords != null) {
					generatedStream.setInfoValue("Keywords", markDocMetaKeywords);
				}
				if (permissionsSet) {
					// The literal password "empty" is written as no password; without
					// setPermissions the merge gets null and -1 for permissions.
					generatedStream.writeMerged(actualOutputStream, toMergeStream, mergeOutlines, ("empty".equals(ownerPassword) ? null : ownerPassword), this.permissions);
				} else {
					generatedStream.writeMerged(actualOutputStream, toMergeStream, mergeOutlines, null, -1);
				}
				actualOutputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new IOException("PDF Merge: Parsing of PDF failed: " + ex.getMessage());
			}
		}
		if (debug) {
			t = System.currentTimeMillis() - totalT;
			System.out.println("done in " + t + "ms.");
		}
		if (docParser != null) {
			docParser.profile("end PDF generation");
		}
		// update the progress meter
		if (progressMeter != null) {
			progressMeter.update(100, null);
		}
		// The cache is kept for the next render, while the layout width and the per-call fields
		// are reset.
		this.resourceCache = resourceCache1;
		htmlWidth = initialHtmlWidth;
		resetState();
	}


	/**
	 * generates RTF into specified destination (two passes).
	 */
	private void generateRtf() throws IOException {
		// RTF output handles one document: the single reader, or only the first element of the
		// reader or URL array.
		ResourceCache resourceCache1 = resourceCache;
		PD4MLHtmlParser docParser;
		if (inputReader != null) {
			docParser = new PD4MLHtmlParser(inputReader, baseUrl, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, false, sessionId, cookieManager, debug, resourceCache1, servletContext, -1, calledFromTagLib, parserProperties, pdfaMode);
		} else if (inputReaders != null) {
			docParser = new PD4MLHtmlParser(inputReaders[0], baseUrl, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, false, sessionId, cookieManager, debug, resourceCache1, servletContext, -1, calledFromTagLib, parserProperties, pdfaMode);
		} else {
			docParser = new PD4MLHtmlParser(urls[0], fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, false, sessionId, cookieManager, debug, resourceCache1, servletContext, -1, calledFromTagLib, parserProperties, pdfaMode);
		}
		docParser.setProgressMeter(progressMeter);
		resourceCache1 = docParser.getCache();
		resourceCache1.setHttpRequest(httpRequest, httpResponse);
		docParser.setMoreStyles(additionalStyles);
		// Falls back to ISO8859_1 directly, not to file.encoding as the PDF path does.
		docParser.setEncoding(encoding == null ? PD4ML.ISO8859_1 : encoding);
		docParser.setProfile(profileEnabled);
		docParser.setIgnoreCharset(ignoreCharset);
		docParser.setStructuredDocumentGeneration(true);
		Document doc = docParser.buildDocument(dynamicParams);
		docParser.profile("start layout build");
		doc.setDisableArabicConversion(true); //RTL
		doc.setDisableHyperlinks(disableHyperlinksFlag);
		doc.setGenerateBookmarksFromAnchors(bookmarksFromAnchors);
		doc.setGenerateBookmarksFromHeadings(bookmarksFromHeadings);
		doc.setInitialUserSpaceWidth(htmlWidth);
		doc.setInitialPageSize(pageSize.width, pageSize.height);
		doc.setEnableTableBreaks(tableBreaks);
		doc.setGenerateForms(this.generateForms);
		doc.setFormFont(formFont);
		doc.setLegacyAbsoluteAddressSpace(this.legacyAbsoluteAddressSpace);
		if ("rtfwmf".equalsIgnoreCase(outputFormat)) {
			doc.setUseNativeImageObjects(true);
		}
		if (progressMeter != null) {
			int elementCount = doc.countBlocks();
			progressMeter.advance(elementCount);
		}
		doc.setRtfGeneration(true);
		if (dynamicParams != null) {
			doc.substitutePlaceholders(dynamicParams, 0);
		}
		doc.postParse(0);
		doc.layout(htmlWidth);
		int initialHtmlWidth = htmlWidth;
		if (progressMeter != null) {
			progressMeter.update(50, null);
		}
		if (progressMeter != null) {
			progressMeter.advance(3);
		}
		// start output
		docParser.profile("start RTF output");
		if (progressMeter != null) {
			progressMeter.update(80, null);
		}
		int height = doc.getHeight();
		int rEdge = doc.getRoot().getRightEdge(0);
		// As in the PDF path, the right edge is never below the printable width, so the layout
		// only widens.
		if (adjustHtmlWidthFlag) {
			int pageUserWidth = Math.min(htmlWidth, pageSize.width - pageInsets.left - pageInsets.right);
			if (rEdge < pageUserWidth) {
				rEdge = pageUserWidth;
			}
			htmlWidth = rEdge;
		}
		// this.rightEdge indicates the document width which is NOT limited by the page width
		this.rightEdge = rEdge;
		this.documentHeight = height;
		// True when either page mark declares a different first page; the writer then keeps
		// separate first-page header and footer blocks.
		boolean firstPageDiffers = (headerMark != null && headerMark.firstPageDiffers())
						|| (footerMark != null && footerMark.firstPageDiffers());
		PdfWriter pw = new PdfWriter(outputStream, htmlWidth, pageSize, pageInsets,
						firstPageDiffers, doc.isRtl());
		if (authorName != null) {
			renderedAuthor = authorName;
		} else {
			renderedAuthor = doc.getMeta("author");
		}
		pw.setAuthor(renderedAuthor);
		if (renderedAuthor == null) {
			renderedAuthor = "";
		}
		if (documentTitle != null) {
			renderedTitle = documentTitle;
		} else {
			renderedTitle = doc.getTitle();
		}
		pw.setTitle(renderedTitle);
		if (renderedTitle == null) {
			renderedTitle = "";
		}
		PageHeaderElement firstHeader = doc.getFirstHeader(),
						firstFooter = doc.getFirstFooter();

		// guess initial page number 
		if (1 == initialPageNumber) {
			if (headerMark != null && headerMark.getInitialPageNumber() > 1) {
				initialPageNumber = headerMark.getInitialPageNumber();
			}
			if (footerMark != null && footerMark.getInitialPageNumber() > 1) {
				initialPageNumber = footerMark.getInitialPageNumber();
			}
		}
		// Example: printable width 520 and htmlWidth 640 give a scale of 0.8125; the max(1, ...)
		// keeps the numerator positive.
		double scale = (double) Math.max(1, pageSize.width - pageInsets.left - pageInsets.right) / htmlWidth;
		// 1st PASS
		pw.beginPass(1);
		if (firstHeader != null) {
			paintFirstPageMark(pw, firstHeader, renderedTitle, dynamicParams, htmlWidth, 0);
		}
		if (firstFooter != null) {
			paintFirstPageMark(pw, firstFooter, renderedTitle, dynamicParams, htmlWidth, 1);
		}
		if (headerMark != null) {
			if (firstPageDiffers) {
				paintPageMark(pw, headerMark, renderedTitle, baseUrl, htmlWidth, encoding, resourceCache1, scale, true);
			}
			paintPageMark(pw, headerMark, renderedTitle, baseUrl, htmlWidth, encoding, resourceCache1, scale, false);
		}
		if (footerMark != null) {
			if (firstPageDiffers) {
				paintPageMark(pw, footerMark, renderedTitle, baseUrl, htmlWidth, encoding, resourceCache1, scale, true);
			}
			paintPageMark(pw, footerMark, renderedTitle, baseUrl, htmlWidth, encoding, resourceCache1, scale, false);
		}
		doc.paint(0, 0, new Rectangle(0, 0, htmlWidth, height), pw);
		docParser.profile("pass 1 completed");
		if (progressMeter != null) {
			progressMeter.update(80, null);
		}
		// 2nd PASS
		pw.beginPass(2);
		// With a differing first page, the first-page variants go into their own header block
		// before the regular header block.
		if (firstHeader != null || headerMark != null) {
			if (firstPageDiffers) {
				pw.setHeaderMode(true);
				paintPageMark(pw, headerMark, renderedTitle, baseUrl, htmlWidth, encoding, resourceCache1, scale, true);
				paintFirstPageMark(pw, firstHeader, renderedTitle, dynamicParams, htmlWidth, 0);
				pw.endHeaderMode();
			}
			pw.setHeaderMode(false);
			paintPageMark(pw, headerMark, renderedTitle, baseUrl, htmlWidth, encoding, resourceCache1, scale, false);
			paintFirstPageMark(pw, firstHeader, renderedTitle, dynamicParams, htmlWidth, 0);
			pw.endHeaderMode();
		}
		if (firstFooter != null || footerMark != null) {
			if (firstPageDiffers) {
				pw.setFooterMode(true);
				paintFirstPageMark(pw, firstFooter, renderedTitle, dynamicParams, htmlWidth, 1);
				paintPageMark(pw, footerMark, renderedTitle, baseUrl, htmlWidth, encoding, resourceCache1, scale, true);
				pw.endFooterMode();
			}
			pw.setFooterMode(false);
			paintFirstPageMark(pw, firstFooter, renderedTitle, dynamicParams, htmlWidth, 1);
			paintPageMark(pw, footerMark, renderedTitle, baseUrl, htmlWidth, encoding, resourceCache1, scale, false);
			pw.endFooterMode();
		}
		doc.paint(0, 0, new Rectangle(0, 0, htmlWidth, height), pw);
		docParser.profile("pass 2 completed");
		if (progressMeter != null) {
			progressMeter.update(80, null);
		}
		pw.dispose();
		this.resourceCache = resourceCache1;
		htmlWidth = initialHtmlWidth;
		if (progressMeter != null) {
			progressMeter.update(100, null);
		}
		resetState();
	}


	/**
	 * Paints an inline HTML mark into the RTF header (area 0) or footer (area 1)
	 */
	protected void paintFirstPageMark(PdfWriter device, PageHeaderElement mark, String title, Map dynamicParams, int htmlWidth, int area) {
		// area 0 stands for the header and 1 for the footer, matching the calls in generateRtf; a
		// null mark is skipped so callers need not check.
		if (mark != null) {
			mark.getDocument().setHeaderFooterGeneration(true);
			// now the mark can be manipulated
			mark.setActive(true);
			if (dynamicParams == null) {
				dynamicParams = new HashMap();
			}
			// page and total get the field strings built here rather than numbers; pgnOffset
			// includes initialPageNumber whenever it is zero or more.
			String pgnOffset = "PAGE";
			if (initialPageNumber >= 0) {
				pgnOffset = "$[<]$[/]pgnstart" + this.initialPageNumber + " PAGE$[>]";
			}
			dynamicParams.put("title", title);
			dynamicParams.put("page", "$[<]$[/]field $[<]$[/]*$[/]fldinst " + pgnOffset + " $[/]$[/]*MERGEFORMAT$[>]$[>]");
			dynamicParams.put("total", "$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
			// new rendering params container
			RenderContext ri = new RenderContext(0, 0, htmlWidth, 100000);
			mark.setVariables(dynamicParams, area);
			mark.layout(ri, 0);
			mark.paint(0, 0, new Rectangle(0, 0, htmlWidth, 400), device);
			mark.setActive(false);
			mark.getDocument().setHeaderFooterGeneration(false);
		}
	}


	/**
	 * Print page mark
	 */
	protected void paintPageMark(PdfWriter device, PD4PageMark pageHeader, String title, java.net.URL base, int htmlWidth, String encoding, ResourceCache resourceCache, double scale, boolean paintFirst) {
		if (pageHeader != null) {
			// A mark whose area height is zero produces nothing in RTF.
			if (pageHeader.getAreaHeight() == 0) {
				return;
			}
			// paintFirst selects the page-1 template; otherwise the mark's general template is
			// used. Without an HTML template a three-cell table is built from the title and
			// page-number text.
			String temp = paintFirst ? pageHeader.getHtmlTemplate(1) : pageHeader.getHtmlTemplate();
			if (temp == null) {
				String content = paintFirst ? pageHeader.getTitleTemplate(1) : pageHeader.getTitleTemplate();
				String altContent = paintFirst ? pageHeader.getPageNumberTemplate(1) : pageHeader.getPageNumberTemplate();
				int halign = pageHeader.getTitleAlignment();
				int haltalign = pageHeader.getPageNumberAlignment();
				Color color = pageHeader.getColor();
				Font font = paintFirst ? pageHeader.getFont(1) : pageHeader.getFont();
				int fontSize = pageHeader.getFontSize();
				String stringLeft = "", stringCenter = "", stringRight = "";
				if (content == null) {
					content = "";
				}
				if (altContent == null) {
					altContent = "";
				}
				// 0 - left, 1 - center, 2 - right
				switch (halign) {
					case PD4PageMark.LEFT_ALIGN:
						stringLeft += content;
						break;
					case PD4PageMark.CENTER_ALIGN:
						stringCenter += content;
						break;
					case PD4PageMark.RIGHT_ALIGN:
						stringRight += content;
						break;
				}
				switch (haltalign) {
					case PD4PageMark.LEFT_ALIGN:
						stringLeft += " " + altContent;
						break;
					case PD4PageMark.CENTER_ALIGN:
						stringCenter += " " + altContent;
						break;
					case PD4PageMark.RIGHT_ALIGN:
						stringRight += " " + altContent;
						break;
				}
				String fontTypeFamily = "";
				if (font != null) {
					fontTypeFamily += "font-family: " + font.getFamily() + "; ";
				}
				// font color, if set
				if (color != null) {
					// OR-ing in 0x1000000 forces seven hex digits, and substring(1) drops the
					// leading 1 so zeros survive. Example: pure blue 0x0000FF becomes "10000ff",
					// then "0000ff".
					String fcolor = java.lang.Integer.toHexString((0xFFFFFF & color.getRGB()) | (0x1000000));
					fontTypeFamily += "color: #" + fcolor.substring(1) + "; ";
				}
				fontTypeFamily = fontTypeFamily + "font-size: " + fontSize + "pt; ";
				temp = "<table width=100% border=0 style=\"" + fontTypeFamily + "\">"
								+ "<tr><td width=33%>" + stringLeft + "</td><td align=center width=33%>" + stringCenter + "</td><td width=34% align=right>" + stringRight + "</td></tr>"
								+ "</table>";
			}
			// Includes are expanded only when the template mentions both pd4ml:include and
			// dynvalue.
			if (temp.indexOf("pd4ml:include") > 0 && temp.indexOf("dynvalue") > 0) {
				temp = PD4Utils.expandIncludes(temp);
			}
			String pgnOffset = "PAGE";
			if (initialPageNumber >= 0) {
				pgnOffset = "$[<]$[/]pgnstart" + this.initialPageNumber + " PAGE$[>]";
			}
			// The $[total] and $[page] tokens are replaced with field strings instead of numbers,
			// and $[title] with the title text.
			String renderedCode = PdfBaseWriter.replaceToken(temp,
							"$[total]",
							"$[<]$[/]field $[<]$[/]*$[/]fldinst NUMPAGES $[/]$[/]*MERGEFORMAT$[>]$[>]");
			renderedCode = PdfBaseWriter.replaceToken(renderedCode,
							"$[page]",
							"$[<]$[/]field $[<]$[/]*$[/]fldinst " + pgnOffset + " $[/]$[/]*MERGEFORMAT$[>]$[>]");
			renderedCode = PdfBaseWriter.replaceToken(renderedCode, "$[title]", title);
			// The mark is parsed as its own small HTML document with the same fonts, cookies,
			// cache and styles as the body, then laid out at htmlWidth and painted into a
			// 4000-unit band.
			PD4MLHtmlParser docHeaderParser = new PD4MLHtmlParser(
							renderedCode, base, fontPath, defaultTtfRegular, defaultTtfBold,
							defaultTtfItalic, true, sessionId, cookieManager, debug, resourceCache, servletContext, scale, calledFromTagLib, parserProperties, pdfaMode);
			docHeaderParser.setMoreStyles(additionalStyles);
			docHeaderParser.setEncoding(encoding);
			Document doc = docHeaderParser.buildDocument(null);
			doc.setHeaderFooterGeneration(true);
			if (fontPath != null) {
				doc.splitContentElementsByScriptGroups();
			}
			doc.postParse(0);
			doc.layout(htmlWidth);
			doc.paint(0, 0, new Rectangle(0, 0, htmlWidth, 4000), device);
		}
	}


	/**
	 * Print page's header/footer
	 */
	protected void paintInlineMark(PD4Device device, boolean isFooter, PageHeaderElement content, String title, int numberOfPages, int currentPrintPageNo, Map dynamicParams, int maxY, int actualDocumentHeight, int extraObjectNo, Vector moreNodes) {
		// docHF is the document that owns the mark; header/footer generation is switched on for it
		// during painting and off again at the end.
		Document docHF = null;
		if (content != null) {
			docHF = content.getDocument();
		} else if (moreNodes != null && (Footnote) moreNodes.get(0) != null) {
		}
		if (docHF != null) {
			docHF.setHeaderFooterGeneration(true);
		}
		// Drawing is added to the already finished page, with the origin reset so marks are placed
		// relative to the page.
		device.startExtraPageObject(currentPrintPageNo, false);
		device.resetOrigin();
		// An overridden page number wins; otherwise the number is the zero-based index plus the
		// mark's first page number. Example: index 0 with firstPageNumber 1 gives "1", and 5 pages
		// give a total of 5.
		Integer pageNumberInt = (Integer) pageNumbers.get(new Integer(currentPrintPageNo));
		if (content != null) {
			// now the mark can be manipulated
			content.setActive(true);
			if (dynamicParams == null) {
				dynamicParams = new HashMap();
			}
			dynamicParams.put("title", title);
			if (pageNumberInt != null) {
				dynamicParams.put("page", pageNumberInt.toString());
			} else {
				dynamicParams.put("page", "" + (currentPrintPageNo + content.firstPageNumber));
			}
			dynamicParams.put("total", "" + (numberOfPages + content.firstPageNumber - 1));
			// new rendering params container
			RenderContext ri = new RenderContext(0, 0, actualDocumentHeight, 100000);
			content.setVariables(dynamicParams, extraObjectNo);
			content.layout(ri, 0);
			if (content.getHeaderHeight() > maxY) {
				content.limitHeight(maxY);
			}
		}
		if (isFooter) {
			// The footer is lifted above the page-mark footer area whenever the footer mark has
			// any template for this page; otherwise it sits at the bottom edge.
			int shiftValue = 0;
			if (footerMark != null) {
				shiftValue = Math.max(0, (footerMark.getHtmlTemplate(currentPrintPageNo + footerMark.getInitialPageNumber()) == null
								&& footerMark.getTitleTemplate(currentPrintPageNo + footerMark.getInitialPageNumber()) == null
								&& footerMark.getPageNumberTemplate(currentPrintPageNo + footerMark.getInitialPageNumber()) == null)
								? 0
								: footerMark.getAreaHeight());
			}
			int currentPosY = 0;
			if (content != null) {
				currentPosY = content.getHeaderHeight();
				device.shiftOriginToBottom(shiftValue, currentPosY - 2);
				content.paint(0, 0, new Rectangle(0, 0, actualDocumentHeight, currentPosY), device);
			}
			// Footnotes are stacked above the inline footer: the origin moves up by the footnote
			// height plus the footer height, and each footnote is drawn at the sum of the previous
			// ones' getTop values.
			int footnoteHeight = device.getFootnoteHeight(currentPrintPageNo);
			if (footnoteHeight > 0) {
				device.shiftOriginToBottom(shiftValue, footnoteHeight + currentPosY);
				if (moreNodes != null) {
					int offs = 0;
					for (Iterator iter = moreNodes.iterator(); iter.hasNext();) {
						Footnote fmark = (Footnote) iter.next();
						fmark.paint(0, offs, new Rectangle(0, 0, actualDocumentHeight, footnoteHeight), device);
						offs += fmark.getTop();
					}
				}
			}
		} else {
			// The header starts below the page-mark header area, converted to user units. Example:
			// area 33 points and scale 0.8125 give (int)(40.6 + 0.5) = 40, so drawing starts at
			// 41.
			int originValue = 0;
			if (headerMark != null) {
				originValue = Math.max(0, (headerMark.getHtmlTemplate(currentPrintPageNo + headerMark.getInitialPageNumber()) == null
								&& headerMark.getTitleTemplate(currentPrintPageNo + headerMark.getInitialPageNumber()) == null
								&& headerMark.getPageNumberTemplate(currentPrintPageNo + headerMark.getInitialPageNumber()) == null)
								? 0
								: (int) (headerMark.getAreaHeight() / device.getScaleFactor(currentPrintPageNo) + 0.5));
			}
			if (content != null) {
				content.paint(0, originValue + 1, new Rectangle(0, 0, actualDocumentHeight, content.getHeaderHeight() + originValue), device);
			}
		}
		if (docHF != null) {
			docHF.setHeaderFooterGeneration(false);
		}
	}


	/**
	 * Substitutes the known values (title, page number) and the user's
	 * values into the mark and returns its height, limited by maxY
	 */
	protected int measureMark(PageHeaderElement content, String title, int currentPrintPageNo, Map dynamicParams, int maxY, int actualDocumentHeight, int extraObjectNo) {
		// With a null map a new one is created locally; otherwise title, page and total are
		// written into the caller's map, which keeps these keys afterwards.
		if (dynamicParams == null) {
			dynamicParams = new HashMap();
		}
		Integer pageNumberInt = (Integer) pageNumbers.get(new Integer(currentPrintPageNo));
		dynamicParams.put("title", title);
		if (pageNumberInt != null) {
			dynamicParams.put("page", pageNumberInt.toString());
		} else {
			dynamicParams.put("page", "" + (currentPrintPageNo + content.firstPageNumber));
		}
		// The final page count is unknown while pages are laid out, so total gets fixed text here;
		// paintInlineMark sets the real count before painting.
		dynamicParams.put("total", "XXX");
		// new rendering params container
		RenderContext ri = new RenderContext(0, 0, actualDocumentHeight, 100000);
		content.setVariables(dynamicParams, extraObjectNo);
		content.layout(ri, 3);
		// Heights above maxY are cut down, so the returned height never exceeds the limit passed
		// in.
		if (content.getHeaderHeight() > maxY) {
			content.limitHeight(maxY);
		}
		return content.getHeaderHeight();
	}


	protected void paintPageBackgrounds(PD4Device device, PD4PageMark headerMark, PD4PageMark footerMark, URL base, int currentPrintPageNo, ResourceCache resourceCache1) {
		// The page object is opened with the flag set to true, unlike the mark and watermark
		// passes; header background settings are painted first, then the footer's.
		device.startExtraPageObject(currentPrintPageNo, true);
		if (headerMark != null) {
			paintBackgroundImage(device, base, resourceCache1,
							headerMark.getPageBackgroundImageUrl(currentPrintPageNo + headerMark.getInitialPageNumber()),
							headerMark.getPageBackgroundColor(currentPrintPageNo + headerMark.getInitialPageNumber()));
		}
		if (footerMark != null) {
			paintBackgroundImage(device, base, resourceCache1,
							footerMark.getPageBackgroundImageUrl(currentPrintPageNo + footerMark.getInitialPageNumber()),
							footerMark.getPageBackgroundColor(currentPrintPageNo + footerMark.getInitialPageNumber()));
		}
		device.resetOrigin();
	}


	/**
	 * Print page's HTML header/footer
	 */
	protected void paintHtmlPageMarks(PD4Device device, PD4PageMark headerMark, PD4PageMark footerMark, String title, java.net.URL base, int htmlWidth, int numberOfPages, int currentPrintPageNo, String encoding, ResourceCache resourceCache1, double scale) {
		// Renders the HTML templates of both page marks for one page, replacing ${...} and $[...]
		// tokens with the total, the page number and the title before parsing.
		device.startExtraPageObject(currentPrintPageNo, false);
		device.resetOrigin();
		String temp;
		Integer pageNumberInt = (Integer) pageNumbers.get(new Integer(currentPrintPageNo));
		if (headerMark != null) {
			temp = headerMark.getHtmlTemplate(currentPrintPageNo + headerMark.getInitialPageNumber());
			// Pages with an index below getPagesToSkip get no HTML header.
			if (temp != null && headerMark.getPagesToSkip() <= currentPrintPageNo) {
				if (temp.indexOf("pd4ml:include") > 0 && temp.indexOf("dynvalue") > 0) {
					temp = PD4Utils.expandIncludes(temp);
				}
				String renderedCode = PdfBaseWriter.replaceToken(temp,
								"${total}", "" + (numberOfPages + headerMark.getInitialPageNumber() - 1));
				if (pageNumberInt != null) {
					renderedCode = PdfBaseWriter.replaceToken(renderedCode,
									"${page}", "" + pageNumberInt.toString());
				} else {
					renderedCode = PdfBaseWriter.replaceToken(renderedCode,
									"${page}", "" + (currentPrintPageNo + headerMark.getInitialPageNumber()));
				}
				renderedCode = PdfBaseWriter.replaceToken(renderedCode, "${title}", title);
				renderedCode = PdfBaseWriter.replaceToken(renderedCode,
								"$[total]", "" + (numberOfPages + headerMark.getInitialPageNumber() - 1));
				if (pageNumberInt != null) {
					renderedCode = PdfBaseWriter.replaceToken(renderedCode,
									"$[page]", "" + pageNumberInt.toString());
				} else {
					renderedCode = PdfBaseWriter.replaceToken(renderedCode,
									"$[page]", "" + (currentPrintPageNo + headerMark.getInitialPageNumber()));
				}
				renderedCode = PdfBaseWriter.replaceToken(renderedCode, "$[title]", title);
				PD4MLHtmlParser docHeaderParser = new PD4MLHtmlParser(renderedCode, base, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, true, sessionId, cookieManager, debug, resourceCache1, servletContext, scale, calledFromTagLib, parserProperties, pdfaMode);
				docHeaderParser.setMoreStyles(additionalStyles);
				docHeaderParser.setEncoding(encoding);
				Document docHeader = docHeaderParser.buildDocument(null);
				docHeader.setHeaderFooterGeneration(true);
				if (fontPath != null) {
					docHeader.splitContentElementsByScriptGroups();
				}
				if (dynamicParams != null) {
					docHeader.substitutePlaceholders(dynamicParams, 0);
				}
				docHeader.postParse(0);
				// The htmlWidth argument is replaced by the printable width divided by the page
				// scale. Example: 520 / 0.8125 = 640.
				htmlWidth = (int) ((pageSize.width - pageInsets.left - pageInsets.right) / scale);
				docHeader.layout(htmlWidth);
				// clip to the header area
				device.saveContext();
				device.setClip(0, 0, htmlWidth, (int) (headerMark.getAreaHeight() / scale + 0.5));
				docHeader.paint(0, 0, new Rectangle(0, 0, htmlWidth, (int) (headerMark.getAreaHeight() / scale + 1.5)), device);
				device.restoreContext();
			}
		}
		if (footerMark != null) {
			temp = footerMark.getHtmlTemplate(currentPrintPageNo + footerMark.getInitialPageNumber());
			if (temp != null && footerMark.getPagesToSkip() <= currentPrintPageNo) {
				if (temp.indexOf("pd4ml:include") > 0 && temp.indexOf("dynvalue") > 0) {
					temp = PD4Utils.expandIncludes(temp);
				}
				String renderedCode = PdfBaseWriter.replaceToken(temp,
								"${total}", "" + (numberOfPages + footerMark.getInitialPageNumber() - 1));
				if (pageNumberInt != null) {
					renderedCode = PdfBaseWriter.replaceToken(renderedCode,
									"${page}", "" + pageNumberInt.toString());
				} else {
					renderedCode = PdfBaseWriter.replaceToken(renderedCode,
									"${page}", "" + (currentPrintPageNo + footerMark.getInitialPageNumber()));
				}
				renderedCode = PdfBaseWriter.replaceToken(renderedCode, "${title}", title);
				renderedCode = PdfBaseWriter.replaceToken(renderedCode, "$[total]", "" + (numberOfPages + footerMark.getInitialPageNumber() - 1));
				if (pageNumberInt != null) {
					renderedCode = PdfBaseWriter.replaceToken(renderedCode, "$[page]", "" + pageNumberInt.toString());
				} else {
					renderedCode = PdfBaseWriter.replaceToken(renderedCode, "$[page]", "" + (currentPrintPageNo + footerMark.getInitialPageNumber()));
				}
				renderedCode = PdfBaseWriter.replaceToken(renderedCode, "$[title]", title);
				PD4MLHtmlParser docHeaderParser = new PD4MLHtmlParser(renderedCode, base, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, true, sessionId, cookieManager, debug, resourceCache1, servletContext, scale, calledFromTagLib, parserProperties, pdfaMode);
				docHeaderParser.setMoreStyles(additionalStyles);
				docHeaderParser.setEncoding(encoding);
				Document docHeader = docHeaderParser.buildDocument(null);
				docHeader.setHeaderFooterGeneration(true);
				if (fontPath != null) {
					docHeader.splitContentElementsByScriptGroups();
				}
				if (dynamicParams != null) {
					docHeader.substitutePlaceholders(dynamicParams, 0);
				}
				docHeader.postParse(0);
				htmlWidth = (int) ((pageSize.width - pageInsets.left - pageInsets.right) / device.getScaleFactor(currentPrintPageNo));
				docHeader.layout(htmlWidth);
				// The footer origin moves to the bottom by the footer area height; unlike the
				// header, no clip is set.
				device.shiftOriginToBottom(footerMark.getAreaHeight(), 0);
				docHeader.paint(0, 0, new Rectangle(0, 0, htmlWidth, (int) (footerMark.getAreaHeight() / device.getScaleFactor(currentPrintPageNo))), device);
			}
		}
	}


	private void paintBackgroundImage(PD4Device dev, URL base, ResourceCache res, String backUrl, Color backColor) {
		// The color fill comes first so an image, if any, is drawn over it.
		if (backColor != null) {
			// fill in all background area with desired color
			dev.paintBackground(backColor);
		}
		CachedImage backgroundImage = null;
		if (backUrl != null) {
			// data:image URIs (any case) and java: references go to the cache as they are; other
			// URLs are resolved against the document base, and a malformed one leaves the page
			// without an image.
			if (backUrl.regionMatches(true, 0, "data:image", 0, 10) || backUrl.startsWith("java:")) {
				backgroundImage = res.getImage(backUrl, backUrl, false, 0, 0);
			} else {
				try {
					backgroundImage = res.getImage(new URL(base, backUrl).toString(), backUrl, false, 0, 0);
				} catch (MalformedURLException ex) {
					PD4ML.debug("invalid image URL: " + backUrl);
				}
			}
			if (backgroundImage != null) {
				// Encoded images are embedded from their raw bytes; otherwise the decoded image is
				// drawn. Either way it is stretched to the full page size.
				if (backgroundImage.isEncoded()) {
					dev.embedPageBackgroundImage(backgroundImage.getBytes2(), backgroundImage.getEncodedBytes(),
									backgroundImage.getSourceName(), 0, 0, pageSize.width, pageSize.height,
									backgroundImage.width, backgroundImage.height, backgroundImage.getSourceName(),
									backgroundImage.isUncompressed());
				} else if (backgroundImage.getImage() != null) {
					dev.drawPageBackgroundImage(backgroundImage.getImage(), 0, 0, pageSize.width, pageSize.height, backUrl, null);
				}
			}
		}
	}


	/**
	 * Parses and lays out only the first document for image output, records the right edge and
	 * height, and returns the Document without painting it.
	 */
	private Document parseDocument() throws IOException {
		ResourceCache resourceCache1 = resourceCache;
		PD4MLHtmlParser docParser;
		if (inputReader != null) {
			docParser = new PD4MLHtmlParser(inputReader, baseUrl, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, false, sessionId, cookieManager, debug, resourceCache1, servletContext, -1, calledFromTagLib, parserProperties, pdfaMode);
		} else if (inputReaders != null) {
			docParser = new PD4MLHtmlParser(inputReaders[0], baseUrl, fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, false, sessionId, cookieManager, debug, resourceCache1, servletContext, -1, calledFromTagLib, parserProperties, pdfaMode);
		} else {
			docParser = new PD4MLHtmlParser(urls[0], fontPath, defaultTtfRegular, defaultTtfBold, defaultTtfItalic, false, sessionId, cookieManager, debug, resourceCache1, servletContext, -1, calledFromTagLib, parserProperties, pdfaMode);
		}
		docParser.setProgressMeter(progressMeter);
		resourceCache1 = docParser.getCache();
		resourceCache1.setHttpRequest(httpRequest, httpResponse);
		docParser.setMoreStyles(additionalStyles);
		docParser.setEncoding(encoding);
		docParser.setProfile(profileEnabled);
		docParser.setIgnoreCharset(this.ignoreCharset);
		Document doc = docParser.buildDocument(dynamicParams);
		doc.setInitialUserSpaceWidth(htmlWidth);
		doc.setInitialPageSize(pageSize.width, pageSize.height);
		doc.setEnableTableBreaks(tableBreaks);
		doc.setFormFont(formFont);
		doc.setLegacyAbsoluteAddressSpace(this.legacyAbsoluteAddressSpace);
		if (progressMeter != null) {
			int elementCount = doc.countBlocks();
			progressMeter.advance(elementCount);
		}
		if (fontPath != null) {
			doc.splitContentElementsByScriptGroups();
		}
		if (dynamicParams != null) {
			doc.substitutePlaceholders(dynamicParams, 0);
		}
		doc.postParse(0);
		doc.layout(htmlWidth);
		int initialHtmlWidth = htmlWidth;
		int rEdge = doc.getRoot().getRightEdge(0);
		if (adjustHtmlWidthFlag) {
			int pageUserWidth = Math.min(htmlWidth, pageSize.width - pageInsets.left - pageInsets.right);
			if (rEdge < pageUserWidth) {
				rEdge = pageUserWidth;
			}
			htmlWidth = rEdge;
		}
		// this.rightEdge indicates the document width which is NOT limited by the page width
		this.rightEdge = rEdge;
		this.documentHeight = doc.getHeight();
		// Image size is derived only while still negative; resetState does not touch these fields,
		// so values derived once stay for later renders.
		if (imageWidth < 0) {
			imageWidth = htmlWidth;
		}
		if (imageHeight < 0) {
			imageHeight = predictPageHeight(pageInsets, pageSize, htmlWidth);
		}
		// Unlike the PDF path, the widened width is used only for the image size and is reset
		// right away.
		htmlWidth = initialHtmlWidth;
		if (progressMeter != null) {
			progressMeter.update(50, null);
		}
		this.resourceCache = resourceCache1;
		return doc;
	}


	private void generateImages() throws IOException {
		Document doc = parseDocument();
		doc.setDisableArabicConversion(true);
		if (progressMeter != null) {
			progressMeter.update(80, null);
		}

		// png8 and png24 go to ImageRenderer, while tiff and tiffcomp go to TiffWriter, differing
		// only in its last flag.
		if ("png8".equalsIgnoreCase(outputFormat)
						|| "png24".equalsIgnoreCase(outputFormat)) {
			ImageRenderer ir = new ImageRenderer();
			ir.writeImages(
							doc,
							outputFormat,
							imageWidth,
							imageHeight,
							outputStream);
		}
		if ("tiff".equalsIgnoreCase(outputFormat)) {
			TiffWriter ir = new TiffWriter();
			ir.writeTiff(doc,
							imageWidth,
							imageHeight,
							true,
							outputStream,
							false);
		}
		// "tiffcomp" writes a compressed TIFF.
		if ("tiffcomp".equalsIgnoreCase(outputFormat)) {
			TiffWriter ir = new TiffWriter();
			ir.writeTiff(doc,
							imageWidth,
							imageHeight,
							true,
							outputStream,
							true);
		}
		if (progressMeter != null) {
			progressMeter.update(100, null);
		}
		resetState();
	}


	/*
	 * Renders the document at the URL as a set of images.
	 */
	public BufferedImage[] renderAsImages(URL inputURL, int pageWIndex, int pageHIndex)
					throws IOException {
		// check attr parameters here
		if (inputURL == null) {
			// Runs parseDocument on the URL, which also becomes the base; an empty or null result
			// gives a zero-length array rather than null.
			throw new InvalidParameterException("URL is null");
		}
		this.urls = new URL[1];
		this.urls[0] = inputURL;
		this.baseUrl = inputURL;
		Document doc = parseDocument();
		// create image output handler
		ImageRenderer ir = new ImageRenderer();
		Vector v = ir.renderImages(doc,
						pageWIndex,
						pageHIndex,
						debug);
		resetState();
		if (v != null && v.size() > 0) {
			BufferedImage[] buffImages = new BufferedImage[v.size()];
			for (int i = 0; i < v.size(); i++) {
				buffImages[i] = (BufferedImage) v.elementAt(i);
			}
			return buffImages;
		} else {
			return new BufferedImage[0];
		}
	}


	/*
	 * Renders the document from the reader as a set of images.
	 */
	public BufferedImage[] renderAsImages(StringReader inputStream, URL baseURL, int pageWIndex, int pageHIndex)
					throws IOException {
		// check attr parameters here
		if (inputStream == null) {
			throw new InvalidParameterException("input stream reader is null");
		}
		// A null base is allowed here; the reader is used as the single input for parseDocument.
		this.inputReader = inputStream;
		this.baseUrl = baseURL;
		Document doc = parseDocument();
		// create image output handler
		ImageRenderer ir = new ImageRenderer();
		Vector v = ir.renderImages(doc,
						pageWIndex,
						pageHIndex,
						debug);
		resetState();
		if (v != null && v.size() > 0) {
			BufferedImage[] buffImages = new BufferedImage[v.size()];
			for (int i = 0; i < v.size(); i++) {
				buffImages[i] = (BufferedImage) v.elementAt(i);
			}
			return buffImages;
		} else {
			return new BufferedImage[0];
		}
	}


	/**
	 * zeroes and nulls all the call parameters from the previous call
	 */
	private void resetState() {
		// Clears only per-call inputs and options. Page size, insets, page marks, added styles,
		// permissions, fonts, outputFormat and the cache stay for the next render.
		this.inputReader = null;
		this.inputReaders = null;
		this.outputStream = null;
		this.baseUrl = null;
		this.urls = null;
		documentTitle = null;
		dynamicParams = null;
		documentActionHandlers = null;
		callLog.append("% .\n");
		encoding = null;
		calledFromTagLib = false;
		multicolumnCount = 1;
		multicolumnWidth = 0;
		parserProperties = null;
		pageRange = null;
		printDialogPopup = false;
		httpRequest = null;
		httpResponse = null;
		progressMeter = null;
		progressListener = null;
		mergeStream = null;
		// Inline resources are cleaned but the cache itself is kept for reuse.
		if (resourceCache != null) {
			resourceCache.cleanInlineResources();
		}
	}


	/**
	 * @param msg
	 */
	public static void debug(String msg) {
	}


	/**
	 * @param mm millimeters
	 * @return points
	 */
	public static final int translate(int mm) {
		// Millimetres to points, rounded half up. Example: 210 mm gives 595.35 + 0.5 = 595.85,
		// truncated to 595.
		return (int) (mm * 2.835 + 0.5);
	}


	public Dimension changePageOrientation(Dimension size) {
		// Swaps width and height into a new Dimension, leaving the argument unchanged.
		return new Dimension(size.height, size.width);
	}


	public static final float predictScale(Insets pageInsets, Dimension pageSize, int widthInPS) {
		// Points per HTML unit across the printable width, which is kept at least 1. Example:
		// width 595 with insets 50 and 25 leaves 520, and htmlWidth 640 gives 0.8125.
		int w = pageSize.width - pageInsets.left - pageInsets.right;
		if (w < 1) {
			w = 1;
		}
		float scale = (float) w / widthInPS;
		return scale;
	}


	/**
	 * @param pageInsets
	 * @param pageSize
	 * @param widthInPS
	 */
	public static final int predictPageHeight(Insets pageInsets, Dimension pageSize, int widthInPS) {
		// Page height in HTML units. Example: height 842 with insets 25 + 25 leaves 792, and at
		// scale 0.8125 that gives (int)974.77 = 974.
		int h = pageSize.height - pageInsets.top - pageInsets.bottom;
		if (h < 1) {
			h = 1;
		}
		// predict scale factor
		float sf = predictScale(pageInsets, pageSize, widthInPS);
		if (sf != 0) {
			h = (int) (h / sf);
		} else {
			h = 0;
		}
		return h;
	}


	public void setDynamicParams(Map dynamicParams) {
		// The first map is stored by reference and later calls putAll into it, so the caller's
		// first map receives later entries too; resetState drops the reference after each render.
		if (this.dynamicParams == null) {
			this.dynamicParams = dynamicParams;
		} else {
			this.dynamicParams.putAll(dynamicParams);
		}
		if (dynamicParams != null) {
			Iterator iter = dynamicParams.keySet().iterator();
			Properties parserParams = new Properties();
			while (iter.hasNext()) {
				Object key = iter.next();
				// Recognised pd4ml.* keys are copied as strings into parser properties; a few
				// instead set fields on this object directly.
				if ("pd4ml.sessionid.append".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.cache.enable".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.document.date".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.document.view.mode".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.extra.resource.loaders".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.mobile.device.optimize".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.mobile.device.width".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.ids.as.destinations".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.http.proxy".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.print.dialog.popup".equals(key)) {
					// The key's presence alone turns the print dialog on, whatever its value.
					printDialogPopup = true;
				} else if ("pd4ml.basic.authentication".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.disable.external.attachments".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.allowed.resource.location".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.compression".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.legacy.rtl.mode".equals(key) && "true".equals(dynamicParams.get(key))) {
					this.legacyRtlMode = true;
				} else if ("pd4ml.generate.tooltips".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.initial.page.number".equals(key)) {
					try {
						// A value that does not parse as an integer is ignored and the previous
						// page number stays.
						this.initialPageNumber = Integer.parseInt(dynamicParams.get(key).toString());
					} catch (Exception ex) {
					}
				} else if ("pd4ml.http.request.dispatcher".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.image.repository".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.cache.images.in.tmp.dir".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.media.type.print".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.fix.20130116".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.css.import.directive".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.force.rtl".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.background.as.patterns".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.stylesheets.to.omit".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.enable.http.errors".equals(key)) {
					parserParams.put(key, "" + dynamicParams.get(key));
				} else if ("pd4ml.absolute.address.space".equals(key)) {
					if ("document".equalsIgnoreCase((String) dynamicParams.get(key))) {
						this.legacyAbsoluteAddressSpace = true;
					}
				} else if ("pd4ml.header.height.limit".equals(key)) {
					if ("false".equalsIgnoreCase((String) dynamicParams.get(key))) {
						this.ignoreHeaderHeightLimit = true;
					}
				}
			}
			// Parser properties accumulate across calls until resetState clears them after a
			// render.
			if (parserParams.size() > 0) {
				if (this.parserProperties == null) {
					this.parserProperties = parserParams;
				} else {
					this.parserProperties.putAll(parserParams);
				}
			}
		}
	}


	/**
	 * Returns information about the last rendering for the given key.
	 * @param key
	 * @return the value or null for an unknown key
	 */
	public Object getLastRenderInfo(String key) {
		// Values reflect the most recent render; an unknown key returns null.
		if ("pd4ml.info.author".equals(key)) {
			return renderedAuthor;
		}
		if ("pd4ml.info.title".equals(key)) {
			return renderedTitle;
		}
		if ("pd4ml.total.pages".equals(key)) {
			return new Long(this.totalPages);
		}
		if ("pd4ml.right.edge.px".equals(key)) {
			return new Long(this.rightEdge);
		}
		if ("pd4ml.document.height.px".equals(key)) {
			return new Long(this.documentHeight);
		}
		// Copies the status messages collected during the last PDF render into an array.
		if ("pd4ml.pdfa.status".equals(key)) {
			StatusMessage[] mStates = new StatusMessage[this.statusMessages.size()];
			for (int i = 0; i < this.statusMessages.size(); i++) {
				mStates[i] = (StatusMessage) statusMessages.get(i);
			}
			return mStates;
		}
		return null;
	}


	/** enables or disable output for the page by page number
	 * @param pageNumber comma separated list of values like 1-4
	 */
	public void outputRange(String pageNumber) {
		// Stored as given and checked per page by isPageInRange; cleared by resetState after each
		// render.
		this.pageRange = pageNumber;
	}


	/**
	 * Set the output format for the output
	 * @param format
	 */
	public void outputFormat(String format) {
		// "pdfa" is not stored, so the previous format stays; any other value is stored as given
		// and matched case-insensitively in generatePdf, where an unknown value produces PDF.
		if (!"pdfa".equalsIgnoreCase(format)) {
			if (debug) {
				if (!isPro()) {
					System.err.println("WARNING: outputFormat() takes no effect in non-Pro PD4ML versions");
				}
			}
			this.outputFormat = format;
		}
		if ("pdfa".equalsIgnoreCase(format)) {
			if (debug) {
				if (!dmsLicensed) {
					System.err.println("WARNING: outputFormat(PDFA) takes effect only in "
									+ " PD4ML versions, licensed as DMS or Source Code");
				}
			}
		}
	}


	/**
	 * Set image format and its intrisic dimensions
	 * @param format
	 * @param width
	 * @param height
	 */
	public void outputFormat(String format, int width, int height) {
		// Both sizes are raised to at least 32 before the format is applied.
		imageWidth = Math.max(32, width);
		imageHeight = Math.max(32, height);
		outputFormat(format);
	}


	/**
	 * Has no effect in this version.
	 */
	public void addMetadata(String key, String data, boolean isXML) {
	}


	/**
	 * Clears the static resource, CSS and font caches
	 */
	public void clearCache() {
		// Clears the static resource, CSS and font caches shared by all instances, then drops this
		// instance's own cache reference.
		ResourceCache.clearCache();
		org.wellarel.html.doc.css.CssCache.clearCache();
		org.wellarel.font.FontRegistry.clearFonts();
		this.resourceCache = null;
	}


	public PD4Cache getCache() {
		// Wraps the current ResourceCache, so another instance can reuse it through setCache.
		PD4Cache returnedCache = new PD4Cache();
		returnedCache.setResourceCache(resourceCache);
		return returnedCache;
	}


	/**
	 * pulls the cache object into currently initialized PD4ML instance.
	 * @param pooledCache cache to use; null is ignored
	 */
	public void setCache(PD4Cache pooledCache) {
		if (pooledCache == null) {
			return;
		}
		this.resourceCache = pooledCache.getResourceCache();
	}


	/*
	 * Sets the listener for the progress of the next generation
	 */
	public void monitorProgress(PD4ProgressListener progressListener) {
		// Used only by the next render: generatePdf builds a ProgressMeter from it and resetState
		// clears it afterwards.
		this.progressListener = progressListener;
	}


	private boolean isPageInRange(int pageNo) {
		// Tokens are comma-separated. "odd" or "even" alone select by parity. "a-b" and "a+" set
		// the result and scanning continues, while a plain number returns true at once when it
		// matches. Example: "1-3,5" accepts page 5 through its second token and rejects page 4.
		if (pageRange == null || "".equals(pageRange.trim())) {
			return true;
		}
		boolean result = "odd".equals(pageRange.trim()) || "even".equals(pageRange.trim());
		StringTokenizer st = new StringTokenizer(pageRange, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if (token != null && !"".equals(token)) {
				// check "odd", "even"
				if (token.indexOf("odd") >= 0) {
					// Parity tokens only reject pages; a token such as "1-9 odd" therefore keeps
					// odd pages between 1 and 9.
					if (pageNo % 2 != 1) {
						return false;
					}
				}
				if (token.indexOf("even") >= 0) {
					if (pageNo % 2 == 1) {
						return false;
					}
				}
				int pos = -1;
				if ((pos = token.indexOf('-')) > 0) {
					try {
						String left = token.substring(0, pos).trim();
						String right = token.substring(pos + 1).trim();
						int leftValue = Integer.parseInt(left);
						int rightValue = Integer.parseInt(right);
						if (leftValue <= pageNo && rightValue >= pageNo) {
							result = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else if (token.endsWith("+")) {
					try {
						int pageValue = Integer.parseInt(token.substring(0, token.length() - 1));
						if (pageValue <= pageNo) {
							result = true;
						}
					} catch (Exception ex) {
					}
				} else {
					try {
						int pageValue = Integer.parseInt(token);
						if (pageValue == pageNo) {
							return true;
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		return result;
	}


	public static class StatusMessage {

		/**
		 * Indexed by message code: getMessage(n) clones entry n, so the order here must match the
		 * codes passed by callers.
		 */
		public static StatusMessage[] messages = {
			new StatusMessage(1, 0, "setPermissions() call ignored. PDF/A does not allow document encryption"),
			new StatusMessage(1, 1, "Soft mask (alpha channel) of a translucent image is ignored"),
			new StatusMessage(2, 2, "Some document fonts are not embedded")
		};

		/**
		 * Create a status message
		 * @param statusNo predefined summary number
		 * @param detailsString optional string with the detailed message
		 * @return predefined message with the detailed text, or null for an unknown number
		 */
		public static StatusMessage getMessage(int statusNo, String detailsString) {
			// Numbers at or above the table size return null, and the shared table entry is never
			// changed because a clone gets the details.
			if (statusNo >= messages.length) {
				return null;
			}
			StatusMessage newMessage = (StatusMessage) messages[statusNo].clone();
			// optional detailed message
			newMessage.setDetails(detailsString);
			return newMessage;
		}
		private int messageType;
		private int messageCode;
		private String messageText;
		private String details;


		/**
		 * @param type 1-warning, 2-error
		 * @param code message code
		 * @param messageText default message test
		 */
		public StatusMessage(int type, int code, String messageText) {
			this.messageType = type;
			this.messageCode = code;
			this.messageText = messageText;
		}


		/**
		 * The copy carries type, code and text but not details, so getMessage can set details
		 * without touching the shared entries.
		 */
		public Object clone() {
			return new StatusMessage(messageType, messageCode, messageText);
		}


		public String getDetails() {
			return details;
		}


		public void setDetails(String details) {
			this.details = details;
		}


		public boolean isError() {
			// Type 2 marks an error and type 1 a warning, as set in the message table.
			return messageType == 2;
		}


		public boolean isWarning() {
			return messageType == 1;
		}


		public String getMessage() {
			return messageText;
		}
	}
}
