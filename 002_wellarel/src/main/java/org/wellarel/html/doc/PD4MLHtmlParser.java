/*
 * Turns HTML, fetched from a URL or read from a Reader or string, into a Document tree of elements
 * with resolved CSS styles. Each constructor records the source and base URL and hands off to
 * initialize, which sets up the resource cache, cookie manager, runtime flags and the
 * CssStyleResolver. buildDocument calls parse to tokenize the input, splices in dynamic-value
 * fragments and normalizes the tokens. It then makes two passes: the first loads style sheets,
 * scripts and base, bookmark and TOC settings, and the second builds the tree from start, end,
 * text and newline tokens using parallel stacks of elements, styles and box builders. Headings
 * collected on the way become rows of a generated table of contents through addTocEntry.
 * getElementStyles supplies each element's own styles from a shared cache, and
 * computeStylesWithInheritance merges them over the parent's.
 */
package org.wellarel.html.doc;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.xml.sax.Attributes;
import org.wellarel.cache.CookieManager;
import org.wellarel.cache.HttpsResourceProvider;
import org.wellarel.cache.JavaResourceProvider;
import org.wellarel.cache.LegacyHttpsResourceProvider;
import org.wellarel.cache.ResourceCache;
import org.wellarel.cache.ResourceProvider;
import org.wellarel.cache.UrlResourceProvider;
import org.wellarel.css.ParseError;
import org.wellarel.css.util.AttributeList;
import org.wellarel.html.doc.css.CssStyleResolver;
import org.wellarel.html.parser.HtmlTokenizer;
import org.wellarel.html.parser.ParseException;
import org.wellarel.html.parser.ParsedDocument;
import org.wellarel.html.parser.tokens.EndTag;
import org.wellarel.html.parser.tokens.NewlineToken;
import org.wellarel.html.parser.tokens.ScriptToken;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.StyleToken;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;
import org.wellarel.html.util.ProgressMeter;
import org.wellarel.pd4ml.pdf.PD4Device;

public class PD4MLHtmlParser extends HtmlBase
{
	/**
	 * Shared empty map that computeStylesWithInheritance returns when there are no styles, and
	 * that newline line breaks receive as their style map. Every user gets the same instance, so
	 * anything put into it would show up everywhere.
	 */
	public static final HashMap EMPTY_MAP = new HashMap(0);

	/**
	 * URL of source html file
	 */
	private URL sourceUrl;

	/**
	 * Reader object to access source file contents
	 */
	private Reader htmlReader;

	/**
	 * Base URL of all relative URLs
	 */
	private URL documentBase;
	/**
	 * Set only by the Reader and String constructors when a non-null base is given outside build
	 * mode. Once set, a base element in the markup can no longer replace documentBase in the first
	 * pass.
	 */
	private boolean documentBaseFixed = false;

	/**
	 * Parse html in strict mode
	 */
	private boolean strictMode;

	/**
	 * CSS cascade style resolver
	 */
	private CssStyleResolver cssParser;

	/**
	 * Use this charset always
	 */
	private boolean ignoreCharset = false;

	/**
	 * Encoding of the source document
	 */
	private String encoding = "ISO8859_1";

	/**
	 * Log time used in parsing stages
	 */
	private boolean profileEnabled = false;

	/**
	 * Debug logging
	 */
	private boolean debug = false;

	/**
	 * Start time of parsing - anchor for profile
	 */
	private long startTime = 0L;

	/**
	 * Either the cache passed to a constructor or one created in initialize. It is handed to
	 * nested parsers for dynamic values so fetched resources are shared with them.
	 */
	private ResourceCache resourceCache;
	private CookieManager cookieManager;
	/**
	 * Runtime properties, possibly null, read for the print media mode, HTTP error handling, the
	 * canvas interpreter switch, proxy and basic authentication.
	 */
	Properties properties = null;

	/**
	 * Extra style sheets applied by applyAdditionalStyles. A null entry ends the list, so later
	 * entries after a null are never read.
	 */
	private AdditionalStyle[] moreStyles;

	/**
	 * Derived from the property pd4ml.media.type.print: "add" sets only this flag, "override" sets
	 * it and clears mediaPrintEnabled, and any other value keeps both defaults. Both are passed to
	 * the CssStyleResolver constructor and cannot change afterwards.
	 */
	private boolean mediaPrintAdded = false;
	private boolean mediaPrintEnabled = true;

	private boolean structuredGeneration = false;
	/**
	 * When set, a relative font-size on a table is converted against the document's base font size
	 * instead of the parent's font size.
	 */
	private boolean pd4v370Compatibility = false;
	
	/**
	 * Can be turned on by either the system property or the runtime property, and neither can turn
	 * it off again. When true, the resource provider is asked to report not-found responses.
	 */
	private boolean httpErrors = false;

	private ProgressMeter progressMeter;

	/**
	 * Maps a key made of tag, class, id, attributes and style text to a style map. Matching
	 * elements receive the same map instance, which is why the code clones a style map before
	 * changing it.
	 */
	private HashMap styleCache = new HashMap();

	/**
	 * Reads the document from url, which also serves as the first base for relative links. No
	 * runtime properties are used and PDF/A mode is off.
	 */
	public PD4MLHtmlParser(
		URL url
		, String ttfDir
		, String defaultSerif
		, String defaultSansSerif
		, String defaultMonospace
		, boolean strictParser
		, String encoding
		, CookieManager cookieManager
		, boolean debug
		, ResourceCache cache
		, ServletContext servletContext
		, double compressionFactor
		, boolean buildMode
	) {
		sourceUrl = url;
		documentBase = sourceUrl;
		initialize(ttfDir, strictParser, encoding, cookieManager, debug, cache, servletContext, defaultSerif, defaultSansSerif, defaultMonospace, compressionFactor, buildMode, null, false);
	}

	/**
	 * Same as the URL constructor above but with runtime properties.
	 */
	public PD4MLHtmlParser(
		URL url
		, String ttfDir
		, String defaultSerif
		, String defaultSansSerif
		, String defaultMonospace
		, boolean strictParser
		, String encoding
		, CookieManager cookieManager
		, boolean debug
		, ResourceCache cache
		, ServletContext servletContext
		, double compressionFactor
		, boolean buildMode
		, Properties properties
	) {
		sourceUrl = url;
		documentBase = sourceUrl;
		initialize(ttfDir, strictParser, encoding, cookieManager, debug, cache, servletContext, defaultSerif, defaultSansSerif, defaultMonospace, compressionFactor, buildMode, properties, false);
	}

	/**
	 * Same as the URL constructor with properties, and also passes the PDF/A flag, which reaches
	 * only a cache created here.
	 */
	public PD4MLHtmlParser(
		URL url
		, String ttfDir
		, String defaultSerif
		, String defaultSansSerif
		, String defaultMonospace
		, boolean strictParser
		, String encoding
		, CookieManager cookieManager
		, boolean debug
		, ResourceCache cache
		, ServletContext servletContext
		, double compressionFactor
		, boolean buildMode
		, Properties properties
		, boolean pdfaCompilant
	) {
		sourceUrl = url;
		documentBase = sourceUrl;
		initialize(ttfDir, strictParser, encoding, cookieManager, debug, cache, servletContext, defaultSerif, defaultSansSerif, defaultMonospace, compressionFactor, buildMode, properties, pdfaCompilant);
	}

	/**
	 * Reads the document from an already open Reader, so sourceUrl stays null and parse tokenizes
	 * htmlReader directly. If the markup asks for another encoding, the reader must support
	 * reset() or the re-parse fails with an IOException.
	 */
	public PD4MLHtmlParser(
		Reader reader
		, URL base
		, String ttfDir
		, String defaultSerif
		, String defaultSansSerif
		, String defaultMonospace
		, boolean strictParser
		, String encoding
		, CookieManager cookieManager
		, boolean debug
		, ResourceCache cache
		, ServletContext servletContext
		, double compressionFactor
		, boolean buildMode
		, Properties properties
	) {
		htmlReader = reader;
		documentBase = base;
		if( documentBase != null && !buildMode )
			documentBaseFixed = true;

		initialize(ttfDir, strictParser, encoding, cookieManager, debug, cache, servletContext, defaultSerif, defaultSansSerif, defaultMonospace, compressionFactor, buildMode, properties, false);
	}

	/**
	 * Wraps the markup in a StringReader. A StringReader can be reset to its start, so the
	 * encoding-change re-parse in parse can reread it.
	 */
	public PD4MLHtmlParser(
		String htmlContent
		, URL base
		, String ttfDir
		, String defaultSerif
		, String defaultSansSerif
		, String defaultMonospace
		, boolean strictParser
		, String encoding
		, CookieManager cookieManager
		, boolean debug
		, ResourceCache cache
		, ServletContext servletContext
		, double compressionFactor
		, boolean buildMode
		, Properties properties
	) {
		htmlReader = new StringReader(htmlContent);
		documentBase = base;
		if( documentBase != null && !buildMode )
			documentBaseFixed = true;

		initialize(ttfDir, strictParser, encoding, cookieManager, debug, cache, servletContext, defaultSerif, defaultSansSerif, defaultMonospace, compressionFactor, buildMode, properties, false);
	}

	public PD4MLHtmlParser(
		Reader reader
		, URL base
		, String ttfDir
		, String defaultSerif
		, String defaultSansSerif
		, String defaultMonospace
		, boolean strictParser
		, String encoding
		, CookieManager cookieManager
		, boolean debug
		, ResourceCache cache
		, ServletContext servletContext
		, double compressionFactor
		, boolean buildMode
		, Properties properties
		, boolean pdfaCompilant
	) {
		htmlReader = reader;
		documentBase = base;
		if( documentBase != null && !buildMode )
			documentBaseFixed = true;

		initialize(ttfDir, strictParser, encoding, cookieManager, debug, cache, servletContext, defaultSerif, defaultSansSerif, defaultMonospace, compressionFactor, buildMode, properties, pdfaCompilant);
	}

	public PD4MLHtmlParser(
		String htmlContent
		, URL base
		, String ttfDir
		, String defaultSerif
		, String defaultSansSerif
		, String defaultMonospace
		, boolean strictParser
		, String encoding
		, CookieManager cookieManager
		, boolean debug
		, ResourceCache cache
		, ServletContext servletContext
		, double compressionFactor
		, boolean buildMode
		, Properties properties
		, boolean pdfaCompilant
	) {
		htmlReader = new StringReader(htmlContent);
		documentBase = base;
		if( documentBase != null && !buildMode )
			documentBaseFixed = true;

		initialize(ttfDir, strictParser, encoding, cookieManager, debug, cache, servletContext, defaultSerif, defaultSansSerif, defaultMonospace, compressionFactor, buildMode, properties, pdfaCompilant);
	}

	/**
	 * Setup common to all constructors. It must run after sourceUrl or htmlReader and documentBase
	 * are assigned, because the cache and the resolver it creates are used by everything that
	 * follows.
	 */
	private void initialize(
		String ttfDir
		, boolean strictParser
		, String encoding
		, CookieManager cookieManager
		, boolean debug
		, ResourceCache cache
		, ServletContext servletContext
		, String defaultSerif
		, String defaultSansSerif
		, String defaultMonospace
		, double compressionFactor
		, boolean buildMode
		, Properties properties
		, boolean pdfaCompilant
	) {
		strictMode = strictParser;
		this.debug = debug;
		this.properties = properties;

		// A null cookie manager is replaced by a new one, so the cache and the resource providers
		// in parse always receive one.
		if( cookieManager == null )
			cookieManager = new CookieManager();
		this.cookieManager = cookieManager;
		// A cache passed in is used as it is. setPdfa is called only on a cache created here.
		if( cache != null )
			resourceCache = cache;
		else {
			resourceCache = new ResourceCache(
				null, null
				, encoding
				, servletContext
				, cookieManager
				, ttfDir
				, defaultSerif
				, defaultSansSerif
				, defaultMonospace
				, properties
				, false
				, this.debug
			);
			resourceCache.setPdfa(pdfaCompilant);
		}

		// System.getProperty may throw a SecurityException under a security manager. Catching
		// Throwable leaves both flags false in that case and lets construction go on.
		try{
			if( "true".equalsIgnoreCase( System.getProperty("pd4ml.v370.compatibility", "false")) )
				pd4v370Compatibility = true;

			if( "true".equalsIgnoreCase( System.getProperty("pd4ml.enable.http.errors", "false")) )
				httpErrors = true;
		}catch(Throwable ignored){}
		
		if( this.properties != null ) {
			String temp = this.properties.getProperty("pd4ml.media.type.print","disable");
			if("add".equals(temp))
				mediaPrintAdded = true;
			else if("override".equals(temp)) {
				mediaPrintAdded = true;
				mediaPrintEnabled = false;
			}
			
			if( "true".equalsIgnoreCase(properties.getProperty("pd4ml.enable.http.errors", "false")) )
				httpErrors = true;
		}

		// The resolver is built only after the media flags are known, because they are constructor
		// arguments.
		cssParser = new CssStyleResolver(
			resourceCache
			, this.debug
			, compressionFactor
			, mediaPrintEnabled
			, mediaPrintAdded
		);

		// Anchor for the elapsed milliseconds printed by profile.
		startTime = System.currentTimeMillis();
	}

	/**
	 * Logs messages to the console
	 *
	 * @param isDebug Debug state
	 */
	public void setDebug(boolean isDebug)
	{
		debug = isDebug;
	}

	/**
	 * Enables or disables profiling log
	 *
	 * @param isProfile if true, time used by stages of parsing will be logged
	 */
	public void setProfile( boolean isProfile )
	{
		profileEnabled = isProfile;
	}

	/**
	 * Creates document object and parses this <code>PD4MLHtmlParser</code> object
	 * input into the given document.
	 *
	 * @return Document containing the actual layout tree and can be used for further manipulation
	 * @throws IOException I/O or parse error
	 */
	public Document buildDocument() throws IOException
	{
		// Builds the document with no dynamic values, so the splicing step is skipped.
		return buildDocument( null );
	}


	/**
	 * Creates document object and parses this <code>PD4MLHtmlParser</code> object
	 * input into the given document while replacing dynamic values.
	 *
	 * @param dynamicValues Map of dynamic values (used in dynamic reports)
	 * @return Document containing the actual layout tree and can be used for further manipulation
	 * @throws IOException I/O or parse error
	 */
	public Document buildDocument(Map dynamicValues) throws IOException
	{
		// Without a base, relative URLs would have no context. "file:." gives the new
		// URL(documentBase, ...) calls below a context. If even that fails, the base stays null.
		if(documentBase == null)
		{
			try
			{
				documentBase = new URL("file:.");
			}
			catch(MalformedURLException mue)
			{
			}
		}

		Document doc = new Document(resourceCache, strictMode);
		doc.setDebugOn(debug);
		doc.setBase(documentBase);
		doc.setStructuredDocumentGeneration(structuredGeneration);
		doc.setProgressMeter(progressMeter);
		doc.setRuntimeProperties(properties);

		String bodyOnLoad = null;
		// The script list exists only when the canvas interpreter is enabled. It and the body
		// onload value are passed to ContainerElement.create for every element.
		boolean canvasEnabled = isCanvasInterpreterEnabled();
		Vector jsFiles = null;
		if( canvasEnabled )
			jsFiles = new Vector();
		
		ParsedDocument document;
		try
		{
			// First parse attempt with the current encoding. A ParseException is wrapped so
			// callers of buildDocument only deal with IOException.
			document = parse(1, getEncoding(), isIgnoreCharset());
			profile("parsed");
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (ParseException e)
		{
			throw new IOException(e);
		}

		doc.setEncoding(getEncoding());

		// For each TAG_DYNVALUE start tag whose dynvalue attribute names a key of the map, the tag
		// is removed and the mapped HTML is parsed by a nested parser that shares the base, cache,
		// strict mode and properties. Its tokens are inserted at the same index, and the index
		// skips past them, so the inserted tokens are not scanned for further dynamic values.
		if(dynamicValues != null && !dynamicValues.isEmpty())
		{
			TokenList dr = document.getTokens();
			int ml = dr.size();
			StartTag vo = null;
			for(int i=0; i<ml; i++)
			{
				Token t = (Token)dr.get(i);
				if(t == null)
					continue;

				if((t instanceof StartTag) && ((StartTag)t).tag == TAG_DYNVALUE)
				{
					vo = (StartTag)t;
					String dv = vo.getAttribute("dynvalue");
					if(dv != null)
					{
						String ghtml = (String)dynamicValues.get(dv);
						if(ghtml != null)
						{
							dr.removeAt(i);
							
							// The nested parser gets null encoding and cookie manager, so
							// initialize gives it a fresh cookie manager, and it parses a
							// StringReader with this parser's current encoding.
							PD4MLHtmlParser ghtmlParser = new PD4MLHtmlParser(ghtml
								, documentBase
								, resourceCache.getTtfDir()
								, resourceCache.getDefaultSerif()
								, resourceCache.getDefaultSansSerif()
								, resourceCache.getDefaultMonospace()
								, strictMode
								, null
								, null
								, debug
								, resourceCache
								, null
								, -1
								, false
								, properties
							);

							ParsedDocument ghtmlIn = null;
							try
							{
								ghtmlIn = ghtmlParser.parse(1, getEncoding(), isIgnoreCharset());
								profile("included dynvalue parsed");
								TokenList gdr = ghtmlIn.getTokens();
								int gml = gdr.size();
								dr.insertAt(i, gdr);
								i += gml;
								ml += gml;
							}
							catch (FileNotFoundException e)
							{
								e.printStackTrace();
								return null;
							}
							catch (IOException e)
							{
								e.printStackTrace();
								return null;
							}
							catch (ParseException e)
							{
								e.printStackTrace();
								return null;
							}
						}
					}
				}
			}
		}
		
		// Normalized token list that both passes below walk. The second pass also clears its slots
		// as it goes.
		List tokens = TokenNormalizer.normalize(document, debug);
		profile("normalized");

		if( progressMeter != null )
			progressMeter.setProgress(10, null);

		// With true, applies only the additional styles whose printMedia is false. Those with
		// printMedia true wait for the first body start tag.
		applyAdditionalStyles(true);

		int tokenCount;
		int number;
		boolean inHead;
		boolean inBody;
		boolean bodyStylesApplied = false;

		// list item index
		int order;

		Element element;
		Element parent;
		Token token;
		StartTag startTag;
		TextToken textToken;

		// The element stack, the styles stack and the builder stack grow by one entry per start
		// tag and shrink by one per end tag, so they stay in step for well-formed, normalized
		// input.
		Stack stack = new Stack();
		Stack stylesStack = new Stack();
		Stack builderStack = new Stack();
		BoxBuilder currentBuilder = null;

		// Bottom entry so that text seen before any start tag still finds a style map to peek.
		stylesStack.push(new HashMap(0)); // top fake empty style

		TableElement toc = null;
		HashMap tocStyles = null;
		boolean bmFound = false;
		boolean bookmarkAvailable = false;
		int tocCount = 0;
		ArrayList bmList = new ArrayList();
		HashMap styles;
		HashMap effectiveStyles;
		int titleMark = 0;
		boolean debugProperty = false;
		boolean wsDestroyed = false;
		// Default number of characters in the TOC page number placeholder. A numlen property on
		// the TOC element replaces it.
		int tdcNumSize = 3 ;
		
		inHead = false;
		inBody = false;
		tokenCount = 0;
		order = 0;

		int anchorIndex = 0;
		number = 0;
		resourceCache.setDocumentBase(documentBase);
		// First pass: all inline and linked CSS is parsed before any element is built, so rules
		// found late in the document still apply to earlier elements. Base, bookmark, TOC and body
		// onload settings are also collected here.
		for(Iterator itk = tokens.iterator(); itk.hasNext();)
		{
			token = (Token)itk.next();
			if( token instanceof StyleToken )
			{
				// A linked style sheet leaves the resolver's base pointing at the sheet's URL, so
				// each inline style section resets it to the document base.
				cssParser.setBaseUrl(documentBase);
				StyleToken tt = (StyleToken)token;
				String css = tt.content.toString();
				// Counts style sections. The number names the sheet as ":1", ":2" and so on, and
				// appears in debug messages.
				number ++;
				// Sheets over 64000 characters that contain this marker text are skipped
				// completely.
				if(css != null && css.length() > 64000 && css.indexOf("inserted by AdBlock") > 0)
				{
					if(debug)
						System.out.println("AdBlock styles ignored");
					continue;
				}
				String media = tt.openingTag.getAttribute("media");
				// The media attribute is parsed into a set that the resolver uses to decide
				// whether the sheet's rules apply.
				HashSet mediaAttr = cssParser.parseMediaList(media);
				try
				{
					cssParser.parseStyleSheet(css, documentBase.toString(), mediaAttr, ":" + number);
					if(debug)
					{
						Iterator errIt = cssParser.getParseErrors();
						if(errIt != null && errIt.hasNext())
						{
							System.out.println("CSS: inline parsing errors (<style> section #" + number + ")");
							while(errIt.hasNext())
							{
								ParseError err = (ParseError)errIt.next();
								System.out.println("CSS: " + err.describe(css));
							}
						}
					}
				}
				catch(IOException ex)
				{
					if( debug )
					{
						System.err.println("processing " + documentBase + " (<style> section #" + number + ")");
						ex.printStackTrace();
					}
				}
			}
			else if( canvasEnabled && jsFiles != null && (token instanceof ScriptToken) )
			{
				ScriptToken jtoken = (ScriptToken)token;
				String charset = jtoken.openingTag.getAttribute("type");
				if(charset != null && !charset.equalsIgnoreCase("text/javascript"))
					continue;

				String runat = jtoken.openingTag.getAttribute("runat");
				if(runat != null && runat.equalsIgnoreCase("server"))
					continue;

				String src = jtoken.openingTag.getAttribute("src");
				if(src != null)
				{
					URL srcURL;
					try
					{
						srcURL = new URL(documentBase, src);
						logMessage("loading JavaScript file " + srcURL.toString());
						try
						{
							byte[] jsData = resourceCache.getObject(srcURL.toString());
							if(jsData == null)
							{
								logMessage("can not read " + srcURL.toString());
								continue;
							}
							// new String(byte[]) decodes with the platform default charset, not
							// the document encoding.
							jsFiles.add(new String(jsData));
						}
						catch(Throwable ignore)
						{
							System.err.println("processing " + srcURL.toString());
							ignore.printStackTrace(System.err);
						}
					}catch(MalformedURLException mue)
					{
						mue.printStackTrace();
					}
				}

				String jss = jtoken.content.toString();
				if( !"".equals(jss.trim()) )
					jsFiles.add(jss);
			}
			else
			{
				if(!(token instanceof StartTag))
					continue;

				startTag = (StartTag)token;
				Tag tag = startTag.tag;

				// Read in the first pass so the onload value is already known when elements are
				// created in the second pass.
				if(canvasEnabled && tag == TAG_BODY)
					bodyOnLoad = startTag.getAttribute("onload");

				// The TOC debug flag comes from a debug attribute or a debug style. beginElement
				// and finish around the lookup keep the resolver's element nesting balanced.
				// addTocEntry uses the flag only when debug output is also on.
				if(tag == TAG_TOC)
				{
					bookmarkAvailable = true;
					if(startTag.attributes != null && "true".equalsIgnoreCase(startTag.attributes.getValue("debug")))
						debugProperty = true;
					else
					{
						cssParser.beginElement(startTag.tag, startTag.attributes);
						HashMap styleMap = getElementStyles(tag, startTag.attributes);
						if(styleMap != null && "true".equalsIgnoreCase((String)styleMap.get("debug")))
							debugProperty = true;
						cssParser.finish();

					}
				}

				// Only the first bookmarks tag is reported. Later ones change nothing.
				if( tag == TAG_BOOKMARKS && !bmFound )
				{
					if( debug )
						System.out.println("bookmarks structure found");
					bmFound = true;
					doc.setHasBookmarkStructure(true);
				}

				// new URL(basehref) has no context, so a relative href throws
				// MalformedURLException and is ignored. Each later absolute base tag replaces the
				// previous one unless the base is fixed.
				if( tag == TAG_BASE )
				{
					String basehref = startTag.getAttribute("href");
					if( basehref != null && !documentBaseFixed )
					{
						try {
							documentBase = new URL(basehref);
							doc.setBase(documentBase);
						}catch(MalformedURLException ex){}
					}
				}

				// Loads linked style sheets whose rel is stylesheet and whose type is missing or
				// text/css. An href containing "java:" is passed to the cache unchanged; any other
				// href is resolved against the document base, and the resolver's base is moved to
				// the sheet so relative URLs inside it resolve from there.
				if( tag == TAG_LINK )
				{
					String rel = startTag.getAttribute("rel");
					if( rel != null && rel.equalsIgnoreCase("stylesheet") )
					{
						String type = startTag.getAttribute("type");
						if( type != null && !type.equalsIgnoreCase("text/css") )
							continue; // css only
						
						String media = startTag.getAttribute("media");
						HashSet mediaAttr = cssParser.parseMediaList(media);

						String href = startTag.getAttribute("href");
						if(href != null)
						{
							URL hURL = null;
							String moreStyleUrl;
							if( href.indexOf("java:")<0 )
							{
								try {
									hURL = new URL(documentBase, href);
									moreStyleUrl = hURL.toString();
									cssParser.setBaseUrl(hURL);
								}
								catch(MalformedURLException mue) 
								{ 
									if(debug)
										System.out.println(mue.getMessage() + " " + href);
									continue;
								}
							}
							else{
								moreStyleUrl = href;
							}
							// The cache can veto a style sheet URL. Vetoed sheets are not fetched.
							if( !resourceCache.ignoreCSS(moreStyleUrl, debug) )
							{
								logMessage("loading CSS file for " + moreStyleUrl);
								try
								{
									// A null or empty result skips the sheet. Any Throwable while
									// fetching or parsing is caught, so one broken sheet does not
									// stop the build.
									byte[] moreData = resourceCache.getObject(moreStyleUrl, moreStyleUrl, false, false, true);
									if(moreData == null || moreData.length == 0)
									{
										logMessage("can not read " + moreStyleUrl);
										continue;
									}
									String css = new String(moreData);
									cssParser.parseStyleSheet(css, moreStyleUrl, mediaAttr, null);
									if(debug)
									{
										Iterator errIt = cssParser.getParseErrors();
										if(errIt != null && errIt.hasNext())
										{
											System.out.println("CSS: parsing errors (" + moreStyleUrl + ")");
											while(errIt.hasNext())
											{
												ParseError err = (ParseError)errIt.next();
												System.out.println("CSS: " + err.describe(css));
											}
										}
									}
								}
								catch(Throwable ignore)
								{
									if( debug )
									{
										System.err.println("processing " + moreStyleUrl);
										ignore.printStackTrace(System.err);		
									}
								}
							}
						}
					}
				}
				
				if( 
					startTag != null && canvasEnabled && jsFiles != null 
					&& tag == TAG_SCRIPT
				) {
					String charset = startTag.getAttribute("type");
					if(charset != null && !charset.equalsIgnoreCase("text/javascript"))
						continue;

					String runat = startTag.getAttribute("runat");
					if(runat != null && runat.equalsIgnoreCase("server"))
						continue;
				}
			}
		}

		// Second pass: builds the element tree. tokenCount follows the iterator position, and each
		// slot is set to null once read, so the list stops holding tokens already handled.
		for(Iterator it = tokens.iterator(); it.hasNext();)
		{
			token = (Token)it.next();
			tokens.set(tokenCount ++, null);
			if(token == null)
				continue;

			if(stack.size() == 0 && !(token instanceof StartTag))
			{
			}

			// The parent is the nearest real element on the stack, skipping INLINE and NONE
			// placeholders. For a stack of body, div and a span placeholder, the parent is div.
			// With only placeholders or an empty stack it is null.
			parent = null;
			for(int idx=stack.size()-1; idx >= 0; idx--)
			{
				if(stack.get(idx) != Placeholder.INLINE && stack.get(idx) != Placeholder.NONE)
				{
					parent = (Element)stack.get(idx);
					break;
				}
			}

			if((token instanceof StyleToken) || (token instanceof ScriptToken))
			{
				// style and script tokens are handled in the first pass
			}			
			else if(token instanceof StartTag)
			{
				startTag = (StartTag)token;
				Tag tag = startTag.tag;
				Tag possiblyfloatableTagCloser = tag;
				wsDestroyed = false;

				// The print-media additional styles are applied once, at the first body start tag
				// and before body's own styles are looked up. A document with no body tag never
				// gets them.
				if( tag == TAG_BODY )
				{
					inHead = false;
					inBody = true;
					if( !bodyStylesApplied )
					{
						applyAdditionalStyles(false);
						bodyStylesApplied = true;
					}
				}

				// Meta tags count only inside head. Names are lowercased before they are stored.
				if( inHead && tag == TAG_META && startTag != null )
				{
					String metaName = startTag.getAttribute("name");
					String metaContent = startTag.getAttribute("content");
					if( metaName != null && metaContent != null )
						doc.addMeta(metaName.toLowerCase(), metaContent);
				}

				// A line break inside title adds a newline to the title. The titleMark check stops
				// this once a document-title element has supplied the title.
				if( inHead && tag == TAG_BR && parent != null && parent.getTag() == HtmlBase.TAG_TITLE && titleMark <= 1 )
				{
					String title = doc.getTitle();
					doc.setTitle(title == null ? "" : (title + "\n"));
					titleMark = 1;
				}

				// When a TOC tag was seen in the first pass, every heading without its own
				// destination name gets "ptoc-0", "ptoc-1" and so on in document order.
				// addTocEntry links to these names and skips headings without one.
				if(
					bookmarkAvailable
					&& (
						tag == TAG_H1
						|| tag == TAG_H2
						|| tag == TAG_H3
						|| tag == TAG_H4
						|| tag == TAG_H5
						|| tag == TAG_H6
					)
					&& startTag.getAttribute("pd4ml-destination-name") == null
				) {
					startTag.setAttribute("pd4ml-destination-name", "ptoc-" + tocCount ++);
				}

				// The link color and underline are added as attributes before the style lookup, so
				// getElementStyles copies them into the element's own style map like any other
				// attribute.
				if( tag == TAG_A && startTag != null )
				{
					String anchor = startTag.getAttribute("href");
					if( anchor != null )
					{
						startTag.setAttribute("color", "#0000ff");
						startTag.setAttribute("text-decoration-u", "underline");
					}
				}

				// Opens this element in the resolver. The matching finish happens at the end tag,
				// so CSS matching sees the current nesting.
				cssParser.beginElement(startTag.tag, startTag.attributes);

				styles = getElementStyles(tag, startTag.attributes);
				
				// drop a huge relative top margin of a block element
				// that follows another block element
				if( tag.isBlock() && parent != null )
				{
					// Only a relative margin with a factor above 100000 is replaced, and only when
					// the parent's last child so far is a block. The map is cloned first because
					// it may be a cached instance shared with other elements.
					Object marginTop = styles.get("margin-top");
					if( marginTop instanceof CssStyleResolver.ScaleValue 
						&& ((CssStyleResolver.ScaleValue)marginTop).isRelative() 
						&& ((CssStyleResolver.ScaleValue)marginTop).getFactor()> 100000f 
					) {
						if(
							parent.getChildCount() > 0 &&
							((ContainerElement)parent).childAt(parent.getChildCount() - 1) instanceof BlockElement
						) {
							styles = (HashMap)styles.clone();
							styles.put("margin-top", new Integer(0));
						}
					}
				}

				Tag parentTagCloser = null;
				if(parent != null)
					parentTagCloser = parent.getTag();

				// Effective styles are the parent's effective styles with this element's
				// inheritable own styles merged in. Children inherit from them through the styles
				// stack.
				HashMap lastStyle = stylesStack.isEmpty() ? null : (HashMap)stylesStack.peek();
				effectiveStyles = computeStylesWithInheritance(doc, tag, parentTagCloser, lastStyle, styles, false, false);

				// display and float come from the element's own styles, while position and
				// white-space come from the merged effective styles. All four are read before the
				// positional keys are removed on the next lines.
				Object display = styles.get("display");
				Object cssfloat = styles.get("float");
				Object position = effectiveStyles.get("position");
				Object whiteSpace = effectiveStyles.get("white-space");

				// Offsets and position stay in the element's own map but are taken out of the
				// inherited map, so children do not inherit them.
				effectiveStyles.remove("position");
				effectiveStyles.remove("left");
				effectiveStyles.remove("right");
				effectiveStyles.remove("top");
				effectiveStyles.remove("bottom");
				boolean explicitFloat = false;
				currentBuilder = null;
				// An inline tag that is absolutely positioned, floated left or right, shown as
				// block or none, or set to pre-wrap or pre-line white-space is rebuilt as a DIV
				// start tag with the same attributes. For example, a span floated left becomes a
				// DIV element whose BoxBuilder keeps the effective styles and the original tag.
				if(
					tag.isInline()
					&& (
						(
							position != null
							&& "absolute".equalsIgnoreCase(position.toString())
						)
						|| (
							display != null
							&& "block".equalsIgnoreCase(display.toString())
						)
						|| (
							cssfloat != null
							&& "left".equalsIgnoreCase(cssfloat.toString())
						)
						|| (
							cssfloat != null
							&& "right".equalsIgnoreCase(cssfloat.toString())
						)
						|| (
							whiteSpace != null
							&& "pre-wrap".equalsIgnoreCase(whiteSpace.toString())
						)
						|| (
							whiteSpace != null
							&& "pre-line".equalsIgnoreCase(whiteSpace.toString())
						)
						|| (
							display != null
							&& "none".equalsIgnoreCase(display.toString())
						)
					)
				) {
					// currentBuilder was just set to null, so the new builder has no parent
					// builder.
					possiblyfloatableTagCloser = tag;
					startTag = new StartTag(TAG_DIV, startTag.attributes);
					tag = TAG_DIV;
					currentBuilder = new BoxBuilder(effectiveStyles, currentBuilder, possiblyfloatableTagCloser);
					builderStack.push(currentBuilder);
					explicitFloat = true;
				}
				// Pushed for every start tag, inline or not, so the matching end tag can always
				// pop one entry.
				stylesStack.push(effectiveStyles);

				if(!tag.isInline())
				{
					// head switches to head mode only before body was entered. Elements opened in
					// head get a null parent below.
					if(tag == TAG_HEAD && !inBody)
						inHead = true;

					String className = startTag == null ? null : startTag.getAttribute("class");
					String anchorName = startTag == null ? null : startTag.getAttribute("id");

					if( tag == TAG_BODY )
					{
						inHead = false;
						inBody = true;
						if( startTag != null )
						{
							String dir = startTag.getAttribute("dir");
							if( dir != null && dir.equalsIgnoreCase("rtl") )
								doc.setRtl(true);
						}
					}

					TextElement oli = null;
					// List items get an index from a counter that runs across the whole document,
					// and a number used as marker text. A given Integer nr resets anchorIndex to
					// it, otherwise the next number is used. After nr 10, the following items
					// without nr get 11, 12 and so on. A noref style suppresses the marker.
					if(tag == TAG_LI)
					{
						styles = (HashMap)styles.clone();
						styles.put("index", new Integer(order ++));
						if( (String)styles.get("noref") == null )
						{
							Object nr = styles.get("nr");
							if ( nr != null && (nr instanceof Integer))
							{
								if( nr instanceof Integer )
									anchorIndex = (Integer)nr;
							}
							else {
								nr = new Integer(++anchorIndex);
								styles.put("nr", nr);
							}

							// The marker text is styled as a TAG_LI_MARKER pseudo element
							// inheriting from the current effective styles. It is attached to the
							// list item only after that element is created.
							cssParser.beginElement(TAG_LI_MARKER, new AttributeList());
							HashMap bur = cssParser.getElementStyles((String)null);
							bur = computeStylesWithInheritance(doc, TAG_LI_MARKER, parentTagCloser, stylesStack.isEmpty() ? null : (HashMap)stylesStack.peek(), bur, false, false);
							BoxBuilder br = new BoxBuilder(bur, currentBuilder, TAG_LI_MARKER);
							oli = new TextElement(parent, bur, HtmlBase.TEXT_TYPE, "" + nr, doc, br);
							cssParser.finish();
						}
					}

					// Only the first TOC tag becomes the table. It gets cellspacing 0 and class
					// ptoc-table before its styles are looked up, so CSS for ptoc-table applies to
					// it.
					if(
						tag == TAG_TOC
						&& toc == null
						&& startTag != null
					) {
						startTag.attributes.addAttribute("cellspacing", "0");
						startTag.attributes.addAttribute("class", "ptoc-table");
						cssParser.beginElement(TAG_TOC, startTag.attributes);
						HashMap tableStyles = cssParser.getElementStyles((String)null);
						String pnCorrStr = startTag.attributes.getValue("pncorr");
						if(pnCorrStr != null)
						{
							try{
								// A pncorr value that is not an integer is ignored, and no page
								// number correction is set.
								tableStyles.put("pncorr", new Integer(pnCorrStr));
							}catch(NumberFormatException ignored){}
						}

						element = ContainerElement.create(parent, tableStyles, TAG_TABLE, doc, currentBuilder, bodyOnLoad, jsFiles);
						if( element != null )
						{
							// The placeholder is one '#' per numlen. With numlen 3 it is "###",
							// and addTocEntry uses it as the page number text of each row.
							tdcNumSize = element.getIntProperty("numlen", tdcNumSize, false);
							String zeros = "";
							for( int zci=0; zci<tdcNumSize; zci++ )
								zeros += "#";
							doc.setTocNumPlaceholder(zeros);

							element.setId(anchorName);
							element.setClassName("ptoc-table");
							toc = (TableElement)element;
							tocStyles = effectiveStyles;

							Object pnCorr = tableStyles.get("pncorr");
							if( pnCorr instanceof Integer )
								doc.setTocPageNumberCorrection((Integer)pnCorr);
						}
						// Skips element and builder pushes for the TOC. Its rows are added after
						// the second pass once all headings are known.
						continue;
					}

					if( !tag.isEmpty() )
					{
						if(inHead)
							parent = null;

						// A table row keeps the inherited text-align in its own style map. Each
						// change clones the map first because it may be a cached instance.
						if(tag == TAG_TR)
						{
							Object displayObj = styles.get("display");
							if( "none".equalsIgnoreCase((String)displayObj) )
							{
								styles = (HashMap)styles.clone();
								styles.put("display", "none");
							}
							String alignObj = (String)effectiveStyles.get("text-align");
							if( alignObj != null )
							{
								styles = (HashMap)styles.clone();
								styles.put("text-align", alignObj);
							}
						}
						
						// For these tags, an inherited color is copied into the element's own
						// styles unless the element sets its own color.
						if(tag == TAG_WITH_OWN_COLOR || tag == TAG_WITH_OWN_COLOR_2)
						{
							Object colorObj = effectiveStyles.get("color");
							if( colorObj != null && styles.get("color") == null )
							{
								styles = (HashMap)styles.clone();
								styles.put("color", colorObj);
							}
						}

						// If creation fails, Placeholder.NONE is pushed in its place so the end
						// tag still pops one entry. The first element created on an empty stack
						// becomes the document root.
						element = ContainerElement.create(parent, styles, tag, doc, currentBuilder, bodyOnLoad, jsFiles);
						if(element != null)
						{
							element.setId(anchorName);
							element.setClassName(className);

							if(stack.size() == 0)
								doc.setRoot((BlockElement)element);

							if(
								tag == TAG_H1
								|| tag == TAG_H2
								|| tag == TAG_H3
								|| tag == TAG_H4
								|| tag == TAG_H5
								|| tag == TAG_H6
							) {
								// Headings are kept in document order. They become the TOC rows
								// after the second pass.
								bmList.add(element);
							}

							if(tag == TAG_LI && oli != null)
								element.setMarker(oli);
						}
						else
							element = Placeholder.NONE;
					}
					else
					{
						// For these empty tags the effective styles are laid over a copy of the
						// own styles, so inherited values win where both define a key.
						if( tag == TAG_MERGED_STYLE || tag == TAG_DOTS || tag == TAG_MERGED_STYLE_2 || tag == TAG_RAW_STYLE )
						{
							HashMap pseudoStyles = (HashMap)styles.clone();
							pseudoStyles.putAll(effectiveStyles);
							styles = pseudoStyles;
						}
						
						element = ContainerElement.create(parent, styles, tag, doc, currentBuilder, bodyOnLoad, jsFiles);
						if(element != null)
						{
							element.setId(anchorName);
							element.setClassName(className);
						}

						if(element == null)
							element = Placeholder.NONE;
					}
				}else{
					// inline elements only carry styles
					element = Placeholder.INLINE;
				}

				// Every branch above assigns an element or a placeholder, so a start tag that
				// reaches here always pushes, and the element stack depth follows the open tags.
				if(element != null)
					stack.push(element);

				// A tag that was not rebuilt as a DIV still pushes a builder that carries only its
				// tag, so the builder stack gains one entry per start tag either way.
				if( !explicitFloat )
				{
					currentBuilder = new BoxBuilder(null, null, possiblyfloatableTagCloser);
					builderStack.push(currentBuilder);
				}
			}
			else if(token instanceof EndTag)
			{
				EndTag endt = (EndTag)token;
				// Closes the element opened with beginElement at the start tag, matching the
				// resolver's nesting.
				cssParser.finish();

				// The TOC start tag pushed no element and no builder, so its end tag pops neither.
				if( endt.tag == TAG_TOC )
					continue;

				wsDestroyed = false;

				// Closing head switches to body mode even without a body tag, so following text is
				// no longer routed to the title or dropped as head content.
				if(endt.tag == TAG_HEAD)
				{
					inHead = false;
					inBody = true;
				}

				if( !stylesStack.isEmpty() )
					stylesStack.pop();

				if( !builderStack.isEmpty() )
					builderStack.pop();

				// The popped node is the element or placeholder pushed by the matching start tag.
				Node node = stack.isEmpty() ? null : (Node)stack.pop();

				// Runs for non-empty block end tags and for inline tags rebuilt as DIV, as long as
				// an enclosing entry remains on the stack.
				if(!endt.tag.isEmpty() && (!endt.tag.isInline() || node != null && node.getTag() == TAG_DIV) && (stack.empty() == false))
				{
					// When an option closes, its value and selected properties are handed to its
					// parent, which must be a FormElement.
					if( !inHead && node != null && endt.tag == TAG_OPTION )
					{
						String value = node.getProperty("value", (String)null, false);
						String optSelected = node.getProperty("selected", (String)null, false);
						((FormElement)node.getParent()).addOption("", value, optSelected, node);
					}

					// Only the last child of a block that is not a DIV can have a relative bottom
					// margin above factor 100000 set to zero. The loop checks every child but
					// changes at most that one.
					if( node != null && node.getTag() != null && node.getTag().isBlock() && parent != null )
					{
						// drop a huge relative bottom margin of the last block child
						for( int ii=0; ii<node.getChildCount(); ii++ ){
							Node child = node.getChild(ii);
							if( child instanceof BlockElement )
							{
								HashMap childStyles = child.getProperties();
								Object marginBottom = childStyles.get("margin-bottom");
								if( marginBottom instanceof CssStyleResolver.ScaleValue 
									&& ((CssStyleResolver.ScaleValue)marginBottom).isRelative() 
									&& ((CssStyleResolver.ScaleValue)marginBottom).getFactor()> 100000f
									&& node.getTag() != TAG_DIV
									&& ii == node.getChildCount() - 1
								) {
									child.setProperty("margin-bottom", new Integer(0));
								}
							}
						}
					}
					
					// Tables are completed once their end tag is reached and all rows and cells
					// have been added.
					if( node != null && node.getTag() == TAG_TABLE )
						((TableElement)node).finishTable();
				}
			}
			else if(token instanceof TextToken)
			{
				textToken = (TextToken)token;

				// Text inside title is appended with single spaces and sets titleMark to 1. With
				// titleMark 2, meaning a document-title element already supplied the title, title
				// text is ignored.
				if(inHead && parent != null && parent.getTag() == HtmlBase.TAG_TITLE)
				{
					if( titleMark > 1 )
						continue;
					String title = doc.getTitle();
					doc.setTitle(title == null ? textToken.text : (title + " " + textToken.text));
					titleMark = 1;
					continue;
				}

				// Document-title text replaces any title taken from the title element, then
				// appends further parts. For example, a title of "A" followed by document-title
				// parts "B" and "C" gives "B C".
				if(parent != null && parent.getTag() == HtmlBase.TAG_DOCUMENT_TITLE)
				{
					if( titleMark == 1 )
						doc.setTitle(null);
					doc.setTitle(doc.getTitle() == null ? textToken.text : (doc.getTitle() + " " + textToken.text));
					titleMark = 2;
					continue;
				}

				// Non-blank text opens and closes a TAG_TEXT element in the resolver right away,
				// so the resolver sees the text among its siblings.
				if( textToken.text != null && textToken.text.trim().length() > 0 )
				{
					cssParser.beginElement(TAG_TEXT, (Attributes)null);
					cssParser.finish();
				}
				
				// Text whose current effective display is none is dropped.
				HashMap lastStyle = (HashMap)stylesStack.peek();
				Object displayObj = lastStyle.get("display");
				if( lastStyle != null && displayObj != null && "none".equalsIgnoreCase(displayObj.toString()) )
					continue;

				// text area content
				if( 
					parent != null 
					&& !inHead 
					&& parent.getTag() == TAG_TEXTAREA 
				){
					
					((FormElement)parent).addOption(textToken.text, "" + parent.hashCode(), null, null);
					// Text inside a textarea becomes an option on the textarea, with the parent's
					// hash code as its value.
					continue;
				}

				// option text
				if(
					parent != null && !inHead
					&& parent.getTag() == TAG_OPTION
					&& parent.getParent().getTag() == TAG_SELECT
				) {
					// Text inside an option whose parent is a select becomes an option of that
					// select, carrying the option's value and selected properties.
					String value = parent.getProperty("value", (String)null, false);
					String optSelected = parent.getProperty("selected", (String)null, false);
					((FormElement)parent.getParent()).addOption(textToken.text, value, optSelected, parent);
					continue;
				}

				if(stack.size() > 1) // note: bypass html text
				{
					boolean formated = true;
					// formated is false for pre, pre-wrap and pre-line, where whitespace keeps its
					// meaning. With no parent, normal is assumed.
					String whiteSpace = (parent != null ? parent.getWhiteSpace() : "normal");
					if("pre".equalsIgnoreCase(whiteSpace) || "pre-wrap".equalsIgnoreCase(whiteSpace) || "pre-line".equalsIgnoreCase(whiteSpace))
						formated = false;

					// Text is split at character 173, which the code treats as an optional hyphen.
					// Blank parts are dropped, and a part ending in a letter or digit that has
					// more parts after it gets character 173 back. For "abc", 173, "def" this
					// gives "abc"+173 and "def" as two text elements.
					if(textToken.text != null && textToken.text.indexOf((char)173) >= 0)
					{
						wsDestroyed = true;
						StringTokenizer htk = new StringTokenizer(textToken.text, ""+ (char)173);
						while(htk.hasMoreTokens())
						{
							String part = (String)htk.nextToken();
							if(part.trim().length() == 0)
								continue;
							if(htk.hasMoreTokens() && Character.isLetterOrDigit(part.charAt(part.length() - 1)) )
							{
								part +=  "" + (char)173; // add optional hyphen
							}
							new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, part, doc, currentBuilder);
						}
						continue;
					}

					// Once whitespace has been emitted in normal mode, new text is merged into the
					// block's last text if mergeText accepts it, otherwise it becomes a new
					// element.
					if(formated && wsDestroyed && parent instanceof BlockElement && !((BlockElement)parent).isWhitespaceSuppressed() )
					{
						if( !((BlockElement)parent).mergeText(textToken.text) )
							new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, textToken.text, doc, currentBuilder);
						continue;
					}

					boolean isPlainSpace = true;

					// Blocks that skip blank text drop whitespace-only tokens in normal mode. Text
					// with any non-whitespace character is kept.
					if( formated && parent instanceof BlockElement && ((BlockElement)parent).skipsBlankText() )
					{
						isPlainSpace = false;
						for(int i=0; i<textToken.text.length(); i++)
							if( !Character.isWhitespace(textToken.text.charAt(i)) )
								isPlainSpace = true;
					}

					if( isPlainSpace && textToken.text != null && textToken.text.length() > 0 )
					{
						wsDestroyed = true;

						// Leading punctuation is split off together with the whitespace after it.
						// For ", and" the loop stops at index 2, giving ", " and "and" as separate
						// elements.
						if(textToken.text.length() > 1) // separate leading punctuation
						{
							char ch = textToken.text.charAt(0);
  							if(ch == ',' || ch=='.' || ch==';' || ch==':' || ch=='!' || ch=='?' )
  							{
  								int pc = 1;
  								for(; pc<textToken.text.length(); pc++)
  								{
  									if(!Character.isWhitespace(textToken.text.charAt(pc)))
  										break;
  								}
  								new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, textToken.text.substring(0, pc), doc, currentBuilder);
  								new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, textToken.text.substring(pc, textToken.text.length()), doc, currentBuilder);
  								continue;
  							}
						}

						new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, textToken.text, doc, currentBuilder);
					}
				}
			}
			else if(token instanceof NewlineToken)
			{
				// In structured mode a newline in a pre-like block becomes a "\n" text element. In
				// normal mode it becomes one empty text element unless the block already ends with
				// space or is a no-whitespace or head element.
				if(doc.isStructuredDocumentGeneration())
				{
					if( parent instanceof BlockElement )
					{
						boolean formated = true;
						String displayStyle = (parent != null ? parent.getWhiteSpace() : "normal");
						if("pre".equalsIgnoreCase(displayStyle) || "pre-wrap".equalsIgnoreCase(displayStyle) || "pre-line".equalsIgnoreCase(displayStyle))
							formated = false;
						
						if( !formated )
						{
							wsDestroyed = true;
							new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, "\n", doc, currentBuilder);
						}
						else
						{
							if(wsDestroyed)
							{
								if( !((BlockElement)parent).endsWithSpace() && parent.getTag() != TAG_NO_WHITESPACE && parent.getTag() != TAG_HEAD )
									new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, "", doc, currentBuilder);
							}
							else
							{
								wsDestroyed = true;
								new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, "", doc, currentBuilder);
							}
						}
					}
					continue;
				}
				
				// text area content
				if( 
					parent != null 
					&& !inHead 
					&& parent.getTag() == TAG_TEXTAREA 
				){
					((FormElement)parent).addOption("\n", "" + parent.hashCode(), null, null);
					// Newlines inside a textarea are added as "\n" options, so the textarea's text
					// keeps its lines.
					continue;
				}

				// Newlines in head or outside the outer element are ignored.
				if( !inHead && (stack.size() > 1) )
				{
					boolean formated = true;
					String whiteSpace = (parent != null ? parent.getWhiteSpace() : "normal");
					if("pre".equalsIgnoreCase(whiteSpace) || "pre-wrap".equalsIgnoreCase(whiteSpace) || "pre-line".equalsIgnoreCase(whiteSpace))
						formated = false;

					if( !formated )
					{
						// In pre-like blocks a newline becomes a line break, except directly
						// inside a table or row.
						if(parent != null && parent.getTag() != TAG_TABLE && parent.getTag() != TAG_TR)
							new LineBreakElement(parent, EMPTY_MAP, doc);
					}
					else 
						if(parent instanceof BlockElement && !((BlockElement)parent).isWhitespaceSuppressed())
						{
							// In normal mode a newline becomes at most one space: none is added if
							// the block already ends with space or is a no-whitespace or head
							// element.
							if( wsDestroyed )
							{
								if( !((BlockElement)parent).endsWithSpace() && parent instanceof BlockElement && parent.getTag() != TAG_NO_WHITESPACE && parent.getTag() != TAG_HEAD )
									new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, " ", doc, currentBuilder);
							}
							else
							{
								wsDestroyed = true;
								new TextElement(parent, (HashMap)stylesStack.peek(), HtmlBase.TEXT_TYPE, " ", doc, currentBuilder);
							}
						}
				}
			}
		}

		// TOC rows are added only when a TOC table exists and at least one heading was found, in
		// document order. The table is then finished and handed to the document.
		if( toc != null && !bmList.isEmpty() )
		{
			doc.setTocDefined(true);
			String spaces = doc.getTocNumPlaceholder();
			for( Iterator brit = bmList.iterator(); brit.hasNext(); )
			{
				BlockElement bm = (BlockElement)brit.next();
				addTocEntry( toc, bm, tocStyles, spaces, debugProperty);
			}
			toc.finishTable();
			doc.setTocTable( toc );
		}

		profile("structured");

		// Progress moves from 10 after normalization to 30 once the tree is built.
		if( progressMeter != null )
			progressMeter.setProgress(30, null);

		return doc;
	}

	/**
	 * The runtime property is checked first, and the system property is read only if that is not
	 * "true". Even when enabled, the PD4CanvasHandler class must load through Class.forName, the
	 * context class loader or ResourceCache's loader, and any exception gives false.
	 */
	private boolean isCanvasInterpreterEnabled(){
		String enabled = null;
		if(properties != null)
			enabled = properties.getProperty("pd4ml.enable.canvas.interpreter");
			
		if( !"true".equalsIgnoreCase(enabled) )
		{
			try{
				enabled = System.getProperty("pd4ml.enable.canvas.interpreter");
			}catch(Throwable err){
				if(debug)
					System.out.println("pd4ml warning: cannot read environment variables");
			}
		}
		
		if( !"true".equalsIgnoreCase(enabled) )
			return false;
		
		// check that the canvas handler class is available
		Class testClass = null;
		try{
			
			try {
				testClass = Class.forName("PD4CanvasHandler");
			}
			catch (ClassNotFoundException e2) {
				try {
					testClass = Thread.currentThread().getContextClassLoader().loadClass("PD4CanvasHandler");
				}
				catch (ClassNotFoundException e) {
					ClassLoader cl = ResourceCache.class.getClassLoader();
					testClass = cl.loadClass("PD4CanvasHandler");
				}
			}
	
			if( testClass != null ){
				return true;
			}
		}catch(Exception jsExt){
			return false;
		}
		return false;
	}

	
	/**
	 * Applies the additional style sheets of one phase: with beforeBody true those whose
	 * printMedia is false, otherwise those whose printMedia is true. Sheets are processed in array
	 * order until the first null entry.
	 */
	private void applyAdditionalStyles(boolean beforeBody)
	{
		if( moreStyles == null )
			return;
		
		for(int i=0; i<moreStyles.length; i++)
		{
			AdditionalStyle more = moreStyles[i];
			if( more == null )
				break;
			
			if( more.printMedia == beforeBody )
				continue;
			
			URL moreStylesURL = documentBase;
			try {
				moreStylesURL = new URL(documentBase, "addStyle[" + i + "]");
			}
			catch(MalformedURLException ignored) {}
			
			byte[] moreData;
			String css;
			boolean unnamed = false;
			if( more.isFile() )
			{
				// File sheets use their own URL and pass a null name to the resolver. A sheet that
				// cannot be read is skipped.
				moreStylesURL = more.fileUrl;
				unnamed = true;
				logMessage("loading additional CSS file " + moreStylesURL.toString());
				moreData = resourceCache.getObject(moreStylesURL.toString());
				if(moreData == null)
				{
					logMessage("can not read " + moreStylesURL.toString());
					continue;
				}
				css = new String(moreData);
			}
			else
				css = more.cssText;

			// Any Throwable while parsing is printed and the next sheet is still applied.
			try
			{
				cssParser.parseStyleSheet(css, moreStylesURL.toString(), null, unnamed ? null : (":" + i));
			}
			catch(Throwable ignore)
			{
				System.err.println("processing " + moreStylesURL.toString());
				ignore.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * Adds one TOC row for a heading: a left cell holding a div with the caption and a dots
	 * element, and a right cell holding a div whose placeholder text is registered with the
	 * document under the heading's destination name. The link tags exist only as styles on
	 * styleStack, so the divs inherit link styling. Non-headings and headings without a
	 * destination name add nothing.
	 */
	private void addTocEntry( TableElement toc, BlockElement bm, HashMap tocStyles, String spaces, boolean debugTocs)
	{
		// Debug output for the TOC needs both the TOC debug setting and the parser's debug flag.
		debugTocs = debugTocs & debug;
		int tocLevel = 0;
		if( bm.getTag() == TAG_H1 )
			tocLevel = 1;
		else if( bm.getTag() == TAG_H2 )
			tocLevel = 2;
		else if( bm.getTag() == TAG_H3 )
			tocLevel = 3;
		else if( bm.getTag() == TAG_H4 )
			tocLevel = 4;
		else if( bm.getTag() == TAG_H5 )
			tocLevel = 5;
		else if( bm.getTag() == TAG_H6 )
			tocLevel = 6;
		else
			return;

		String bmCaption = bm.getTextContent();
		String bmName = bm.getProperty("pd4ml-destination-name", (String)null, false);

		if( bmName == null )
			return;

		// Starts from the TOC table's effective styles. Each level pushes the styles computed over
		// the one below, so nested parts inherit from the row, the cell and the link.
		Stack styleStack = new Stack();
		styleStack.push(tocStyles);

		AttributeList tocMark;
		Element row;
		Element mark;
		HashMap styles;
		tocMark = new AttributeList();
		tocMark.addAttribute("class", "ptoc" + tocLevel + "-row");
		cssParser.beginElement(TAG_TR, tocMark);
		styles = getElementStyles(TAG_TR, tocMark);
		styleStack.push(computeStyles(bm.getDocument(), null, TAG_TABLE, (HashMap)styleStack.peek(), styles, true));
		row = ContainerElement.create(toc, styles, TAG_TR, toc.getDocument(), null, null, null);
		row.setClassName("ptoc" + tocLevel + "-row");

		tocMark.clear();
		if( debugTocs )
			System.out.println("<tr class=ptoc" + tocLevel + "-row>");

		
		boolean justCaption = false;
		// A pd4toc property containing "nopagenum" selects the justcaption classes, empties the
		// page number placeholder and skips the dots element.
		String mask = bm.getPropertyOrDefault("pd4toc", "");
		if( mask.indexOf("nopagenum")>=0 )
			justCaption = true;

		if( justCaption )
		{
			tocMark.addAttribute("class", "ptoc-left-col-justcaption");
			spaces = "";
		}
		else
			tocMark.addAttribute("class", "ptoc-left-col");

		cssParser.beginElement(TAG_TD, tocMark);
		styles = getElementStyles(TAG_TD, tocMark);
		styleStack.push(computeStyles(bm.getDocument(), null, TAG_TR, (HashMap)styleStack.peek(), styles, true));
		mark = ContainerElement.create(row, styles, TAG_TD, toc.getDocument(), null, null, null);
		if( mark != null )
		{
			if( justCaption )
				mark.setClassName("ptoc-left-col-justcaption");
			else 
				mark.setClassName("ptoc-left-col");
		}

		if( debugTocs )
		{
			if( justCaption )
				System.out.print("    <td class=ptoc-left-col-justcaption>");
			else
				System.out.print("    <td class=ptoc-left-col>");
		}

		tocMark.clear();
		tocMark.addAttribute("href", "#" + bmName);
		tocMark.addAttribute("pd4ml-anchor-href", "#" + bmName);
		tocMark.addAttribute("class", "ptoc-link");
		cssParser.beginElement(TAG_A, tocMark);
		styles = getElementStyles(TAG_A, tocMark);
		styleStack.push(computeStyles(bm.getDocument(), null, TAG_TD, (HashMap)styleStack.peek(), styles, true));
		if( debugTocs )
			System.out.print("<a class=ptoc-link href=\"#" + bmName + "\">");

		tocMark.clear();
		tocMark.addAttribute("class", "ptoc" + tocLevel + "-style-left");
		cssParser.beginElement(TAG_DIV, tocMark);
		styles = getElementStyles(TAG_DIV, tocMark);
		styleStack.push(computeStyles(bm.getDocument(), null, TAG_TD, (HashMap)styleStack.peek(), styles, true));
		Element tocNumber = ContainerElement.create(mark, styles, TAG_DIV, toc.getDocument(), null, null, null);
		if( tocNumber != null )
			tocNumber.setClassName("ptoc" + tocLevel + "-style-left");

		new TextElement(
			tocNumber
			, (HashMap)styleStack.peek()
			, HtmlBase.TEXT_TYPE
			, bmCaption
			, toc.getDocument()
			, null
		);
		
		tocMark.clear();
		if( justCaption )
		{
			tocMark.addAttribute("nopagenum", "true");
			if( debugTocs )
				System.out.print("<div class=ptoc" + tocLevel + "-style-left nopagenum=true>" + bmCaption);
		}
		else
		{
			cssParser.beginElement(TAG_DOTS, tocMark);
			styles = getElementStyles(TAG_DOTS, tocMark);
			computeStyles(bm.getDocument(), null, TAG_DIV, (HashMap)styleStack.peek(), styles, true);
			ContainerElement.create(tocNumber, styles, TAG_DOTS, toc.getDocument(), null, null, null);
			if( debugTocs )
				System.out.print("<div class=ptoc" + tocLevel + "-style-left>" + bmCaption + "<pd4ml-dots>");
			cssParser.finish();
		}

		// The pops drop the div, link and cell styles, leaving the table and row styles for the
		// right cell.
		styleStack.pop();
		styleStack.pop();
		styleStack.pop();

		// Together with the finish after the dots element, these close the left div, link and cell
		// in the resolver, leaving the row open for the right cell.
		cssParser.finish();
		cssParser.finish();
		cssParser.finish();

		if( debugTocs )
			System.out.println("</div></a></td>");

		tocMark.clear();
		
		if( justCaption  )
		{
			tocMark.addAttribute("class", "ptoc-right-col-justcaption");
			if( debugTocs )
				System.out.print("    <td class=ptoc-right-col-justcaption>");
		}
		else
		{
			tocMark.addAttribute("class", "ptoc-right-col");
			if( debugTocs )
				System.out.print("    <td class=ptoc-right-col>");
		}
		
		
		cssParser.beginElement(TAG_TD, tocMark);
		styles = getElementStyles(TAG_TD, tocMark);

		styleStack.push(computeStyles(bm.getDocument(), null, TAG_TR, (HashMap)styleStack.peek(), styles, true));
		mark = ContainerElement.create(row, styles, TAG_TD, toc.getDocument(), null, null, null);
		if( mark != null )
		{
			if( justCaption )
				mark.setClassName("ptoc-right-col-justcaption");
			else
				mark.setClassName("ptoc-right-col");
		}

		tocMark.clear();
		tocMark.addAttribute("href", "#" + bmName);
		tocMark.addAttribute("pd4ml-anchor-href", "#" + bmName);
		tocMark.addAttribute("class", "ptoc-link");
		cssParser.beginElement(TAG_A, tocMark);
		styles = getElementStyles(TAG_A, tocMark);
		styleStack.push(computeStyles(bm.getDocument(), null, TAG_TD, (HashMap)styleStack.peek(), styles, true));
		if( debugTocs )
			System.out.print("<a class=ptoc-link href=\"#" + bmName + "\">");
		
		tocMark.clear();
		tocMark.addAttribute("class", "ptoc" + tocLevel + "-style-right");
		cssParser.beginElement(TAG_DIV, tocMark);
		styles = getElementStyles(TAG_DIV, tocMark);
		styleStack.push(computeStyles(bm.getDocument(), null, TAG_TD, (HashMap)styleStack.peek(), styles, true));
		Element tocPageNum = ContainerElement.create(mark, styles, TAG_DIV, toc.getDocument(), null, null, null);
		if( tocPageNum != null )
			tocPageNum.setClassName("ptoc" + tocLevel + "-style-right");

		if( debugTocs )
			System.out.println("<div class=ptoc" + tocLevel + "-style-right>XXX</div></a></td>\n</tr>");

		TextElement tocPageNumber = 
			new TextElement(
				tocPageNum
				, (HashMap)styleStack.peek()
				, HtmlBase.TEXT_TYPE
				, spaces
				, toc.getDocument()
				, null
			);
		// The placeholder text element is registered under the heading's destination name so the
		// document can later replace it with the page number.
		toc.getDocument().addTocPageEntry(bmName, tocPageNumber);

		// These four calls close the right div, link, cell and the row opened at the start,
		// leaving the resolver's nesting as it was.
		cssParser.finish();
		cssParser.finish();
		cssParser.finish();
		cssParser.finish();
	}

	/**
	 * Applies style spec resolves. Sets attribute values
	 * does inheritance.
	 *
	 * @param doc Document
	 * @param closer Closer
	 * @param parentCloser closer of parent element
	 * @param parentStyles Parent styles if any
	 * @param ownStyles Styles defined in attributes or inline
	 * @return Effective (resolved) styles
	 */
	private HashMap computeStyles(
		Document doc
		, Tag closer
		, Tag parentCloser
		, HashMap parentStyles
		, HashMap ownStyles
		, boolean ignoreInpitance
	) {
		// Same as computeStylesWithInheritance with isGeneratedConstructor true, so a block
		// parent's background-color is removed. It is used for the generated TOC parts.
		return computeStylesWithInheritance(doc, closer, parentCloser, parentStyles, ownStyles, ignoreInpitance, true);
	}

	/**
	 * Applies style spec resolves. Sets attribute values
	 * does inheritance.
	 *
	 * @param doc Document
	 * @param closer Closer
	 * @param parentCloser closer of parent element
	 * @param parentStyles Parent styles if any
	 * @param ownStyles Styles defined in attributes or inline
	 * @return Effective (resolved) styles
	 */
	private HashMap computeStylesWithInheritance(
		Document doc
		, Tag closer
		, Tag parentCloser
		, HashMap parentStyles
		, HashMap ownStyles
		, boolean ignoreInpitance
		, boolean isGeneratedConstructor
	) {
		// Starts from a clone of the parent styles so the parent's map, which may be cached or
		// shared, is never changed.
		HashMap result = null;
		
		if( parentStyles != null )
			result = (HashMap)parentStyles.clone();

		if( result != null )
		{
			if( isGeneratedConstructor && parentCloser != null && parentCloser.isBlock() )
				result.remove("background-color");

			// A table does not inherit white-space or text-align. Font size and family are
			// inherited only when the inherited white-space is exactly "pre".
			if( closer != null && closer == TAG_TABLE )
			{
				Object whiteSpace = result.get("white-space");
				if(whiteSpace != null)
				{
					result.remove("white-space");
					if( !"pre".equals(whiteSpace) )
					{
						result.remove("font-size");
						result.remove("font-family");
					}
				}
				else
				{
					result.remove("font-size");
					result.remove("font-family");
				}
				
				if( result.get("text-align") != null )
					result.remove("text-align");
			}
		}

		for(Iterator oit = ownStyles.keySet().iterator(); oit.hasNext();)
		{
			String ownStyleName = (String)oit.next();

			if( result == null )
				result = new HashMap(ownStyles.size());

			if("font-size".equals(ownStyleName))
			{
				Object value = ownStyles.get(ownStyleName);
				if(value instanceof CssStyleResolver.ScaleValue)
				{
					// In v370 compatibility mode a table's relative font size is converted against
					// the document's base font size.
					if( closer != null && closer == TAG_TABLE && pd4v370Compatibility )
					{
						int absValue = ((CssStyleResolver.ScaleValue)value).toPixels(doc.getBaseFontSize());
						result.put(ownStyleName, new Integer(absValue));
						continue;
					}
					// Otherwise a relative font size is converted against the parent's Integer
					// font-size, or the base font size if the parent has none. When the parent
					// value is not an Integer, or there are no parent styles, the scale value
					// itself is stored below.
					if(parentStyles != null)
					{
						Object parentFontSize = parentStyles.get("font-size");
						if(parentFontSize == null)
							parentFontSize = new Integer(doc.getBaseFontSize());

						if(parentFontSize instanceof Integer)
						{
							int absValue = ((CssStyleResolver.ScaleValue)value).toPixels((Integer)parentFontSize);
							result.put(ownStyleName, new Integer(absValue));
							continue;
						}
					}
				}
				
				if( value instanceof String )
				{
					// "inherit" needs no work because the cloned parent value is already in the
					// result.
					if( "inherit".equals(value) )
						continue; // inherited value is already set (cloned parent styles)
				}
			}

			// Once display none is inherited, a child's own display value cannot replace it.
			if( ("display".equals(ownStyleName) && "none".equals(result.get(ownStyleName))) )
				continue;

			// Only inheritable properties enter the effective map. The exception is
			// background-color on inline background tags and anchors, which is kept so nested text
			// can show it.
			if( 
				!CssStyleResolver.isInherited(ownStyleName) // property isn't inherited
				&& !( // exclude
					(closer == TAG_INLINE_BACKGROUND || closer == TAG_INLINE_BACKGROUND_2 || closer == TAG_A) // background-color is kept for these tags
					&& "background-color".equals(ownStyleName)
					)
				)
				continue;
			result.put(ownStyleName, ownStyles.get(ownStyleName));
		}

		// With the flag set, positional properties are removed even when inherited.
		if( ignoreInpitance && result != null )
		{
			result.remove("position");
			result.remove("left");
			result.remove("right");
			result.remove("top");
			result.remove("bottom");
		}

		// With no parent styles and no own styles, the shared empty map is returned.
		if(result == null)
			result = EMPTY_MAP;

		return result;
	}

	/**
	 * Parse attributes if any and combine with css.
	 *
	 * @param closer Closer
	 * @param attributes Tag attributes of styles
	 * @return Element styles (cascade)
	 */
	private HashMap getElementStyles(Tag closer, AttributeList attributes)
	{
		// Builds the element's own styles: each attribute becomes an entry with its normalized
		// value, or "undefined" when the value is null, and the resolver then adds matching CSS
		// rules. The style attribute is collected separately and applied last so its declarations
		// win.
		HashMap ownStyles = null;
		String classValue = null;
		String id_value = null;
		String style = null;
		ownStyles = new HashMap(attributes == null ? 0 : attributes.getLength());

		if(attributes != null)
		{
			for(int i = 0; i < attributes.getLength(); i++)
			{
				String name = attributes.getQName(i);
				String value = attributes.getValue(i);
				String normalized = value != null ? ParsedDocument.normalizeValue(value) : "undefined";
				if(value != null)
				{
					if(name.equals("id"))
					{
						id_value = normalized;
					}
					else if(name.equals("class"))
					{
						// id and class are kept apart for the cache key. The class value is
						// trimmed.
						classValue = normalized.trim();
					}
					else if(name.equals("style"))
					{
						// several style attributes are concatenated
						if( style != null )
						{
							if( !style.endsWith(";") )
								style += ";";
							style += normalized.trim();
						}
						else
							style = normalized.trim();
							
						// Style attributes are left out of the map except for TAG_RAW_STYLE, which
						// also keeps the raw text under the attribute name.
						if( closer == TAG_RAW_STYLE )
							ownStyles.put(attributes.getQName(i), normalized);
						continue;
					}
				}
				ownStyles.put(attributes.getQName(i), normalized);
			}
			
			ownStyles = cssParser.getElementStyles(closer, ownStyles);
		}
		else
		{
			// Without attributes, only TAG_NO_ATTRIBUTES_STYLED gets CSS rule matching. Other tags
			// start from an empty map.
			if( closer == TAG_NO_ATTRIBUTES_STYLED )
				ownStyles = cssParser.getElementStyles(closer, (HashMap)null);
		}
		
		// styles cache
		String cacheKey = 
			closer + "&&&"       // element tag
			+ classValue + "&&&" // css class attribute
			+ id_value + "&&&"   // CSS id attribute
			+ ownStyles.toString() + "&&&" // attributes and matched styles
			+ style              // style specs from style attribute
		;
		
		// The key is taken before the style attribute's declarations are added, so two elements
		// with the same key but different resolved declarations are told apart by comparing every
		// entry below.
		HashMap cached = (HashMap)styleCache.get(cacheKey);
		ownStyles.putAll( cssParser.getElementStyles(style) );

		// A cached map is reused only if it has the same size and every key maps to an equal
		// value. Otherwise the new map replaces it under the key, so callers must clone before
		// changing a returned map.
		if(
			cached != null 
			&& cached.size() == ownStyles.size()
		) {
			boolean cached_and_fresh = true;
			for( Iterator cit=ownStyles.keySet().iterator(); cit.hasNext(); )
			{
				Object key = cit.next();
				Object own = ownStyles.get(key);
				Object pre = cached.get(key);
				if(
					pre == null 
					|| !pre.equals(own) 
				)
				{
					cached_and_fresh = false;
					break;
				}
			}
			if( cached_and_fresh )
				return cached;
		}
		styleCache.put(cacheKey, ownStyles);
		
		return ownStyles;
	}


	/**
	 * Interprets raw html into DOM like objects
	 *
	 * @param attempt parsing attempt number
	 * @param encoding Document character encoding
	 * @return parsed document
	 * @throws UnsupportedEncodingException if encoding is not supported
	 * @throws IOException I/O errors like reader or stream
	 * @throws ParseException Parse error
	 */
	public ParsedDocument parse(int attempt, String encoding, boolean isEncodeForced) throws UnsupportedEncodingException, IOException, ParseException
	{
		// The first call passes attempt 1, and a re-parse after an encoding change passes 2. A
		// third call throws, so the input is tokenized at most twice.
		if(attempt++ > 2)
			throw new UnsupportedEncodingException("can not parse '" + encoding + "' encoded document");

		HtmlTokenizer parser;

		byte[] content = null;
		if(sourceUrl != null)
		{
			String sourceUrlString = sourceUrl.toString();

			ResourceProvider provider;
			// The provider is chosen by scheme: java: URLs, https: URLs, with a legacy provider on
			// older platforms, and everything else.
			if(sourceUrlString.toLowerCase().startsWith("java:"))
				provider = new JavaResourceProvider();
			else if(sourceUrlString.toLowerCase().startsWith("https:"))
				if( PD4Device.isVersionOlder14() )
					provider = new LegacyHttpsResourceProvider();
				else
					provider = new HttpsResourceProvider();
			else
				provider = new UrlResourceProvider();

			if( httpErrors )
				provider.enable404();
			provider.setCookies(cookieManager);
			if( properties != null )
			{
				provider.setProxy(properties.getProperty("pd4ml.http.proxy"));
				provider.setBasicAuthentication(properties.getProperty("pd4ml.basic.authentication"));
			}

			String savedEncoding = null;
			try
			{
				try{
					content = provider.getResourceAsBytes(sourceUrlString, debug);
				}catch(IOException ex){
					// A provider failure with the message "older ssl version" is retried once with
					// the legacy provider using the same cookies and proxy. Any other IOException
					// is logged and rethrown.
					if("older ssl version".equals(ex.getMessage()))
					{
						provider = new LegacyHttpsResourceProvider();
						provider.setCookies(cookieManager);
						if( properties != null )
							provider.setProxy(properties.getProperty("pd4ml.http.proxy"));
						content = provider.getResourceAsBytes(sourceUrlString, debug);
					}
					else
						throw ex;
				}
				if(content == null)
					throw new IOException("empty content: " + sourceUrlString);
				savedEncoding = provider.getEncoding();
			}catch(IOException nse){
				logMessage(sourceUrlString + " not found.");
				throw nse;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(content);

			// The encoding from the HTTP response is used only on the first attempt and only when
			// the caller did not force one.
			if( !isEncodeForced && savedEncoding != null && attempt == 2 )
			{
				encoding = savedEncoding;
				setEncoding(encoding);
				logMessage("using content encoding from HTTP header: " + encoding);
			}

			// A null encoding falls back to the platform default reader, and that reader's
			// encoding name is recorded.
			if( encoding == null )
			{
				// default encoding (default InputStreamReader encoding)
				InputStreamReader defaultReader = new InputStreamReader(bais);
				htmlReader = defaultReader;
				encoding = defaultReader.getEncoding();
			}
			else
			{
				if( provider.isGzipped() && !PD4Device.isVersionOlder14() )
				{
					logMessage("content gzipped");
					htmlReader = new InputStreamReader(bais, encoding);
				}
				else
				{
					try
					{
						// An unknown encoding name falls back to the platform default reader
						// instead of failing.
						htmlReader = new InputStreamReader(bais, encoding);
					}catch(UnsupportedEncodingException ignored)
					{
						logMessage("unsupported encoding: " + encoding);
						InputStreamReader defaultReader = new InputStreamReader(bais);
						htmlReader = defaultReader;
						encoding = defaultReader.getEncoding();
					}
				}
			}
		}

		parser = new HtmlTokenizer(htmlReader, encoding, isEncodeForced);

		try
		{
			ParsedDocument document = parser.parse();
			htmlReader.close();
			// Records the encoding actually used, so getEncoding and the Document get it after
			// buildDocument.
			setEncoding(encoding);
			return document;
		}
		catch(ParseException e)
		{
			String msg = e.getMessage();
			// The tokenizer reports a charset declared in the markup as a ParseException whose
			// message starts with "ENCODING_CHANGE: ". For "ENCODING_CHANGE: UTF-8" the input is
			// reread as UTF-8 with the encoding forced, after rewinding a Reader source or
			// fetching a URL source again.
			if(msg != null && msg.startsWith("ENCODING_CHANGE: "))
			{
				String enc = msg.substring("ENCODING_CHANGE: ".length());
				if(sourceUrl == null)
				{
					try
					{
						htmlReader.reset();
					}
					catch(IOException ex)
					{
						throw new IOException("can not change default encoding " + encoding + " to " + enc
							+ " as specified in the source HTML: the given input stream reader does not support reset()");
					}
				}
				else
					htmlReader.close();
					
				logMessage("new parse attempt with: " + enc);
				setEncoding(enc);
				return parse(attempt, enc, true);
			}
			else
				throw e;
		}
	}

	private void logMessage(String message)
	{
		if(debug)
			System.out.println(message);
	}

	/**
	 * Prints milliseconds elapsed since initialize, but only when profiling was enabled with
	 * setProfile.
	 */
	public void profile(String msg)
	{
		if(profileEnabled)
			System.out.println(System.currentTimeMillis() - startTime + ": " + msg);
	}

	public boolean isIgnoreCharset()
	{
		return ignoreCharset;
	}

	public void setIgnoreCharset(boolean b)
	{
		ignoreCharset = b;
	}

	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * Also called by parse, so the value changes to the encoding actually used for parsing.
	 */
	public void setEncoding(String string)
	{
		encoding = string;
	}

	public ResourceCache getCache()
	{
		return resourceCache;
	}

	public URL getDocumentBase()
	{
		return documentBase;
	}

	public AdditionalStyle[] getMoreStyles()
	{
		return moreStyles;
	}

	public void setMoreStyles(AdditionalStyle[] additionalStyles)
	{
		this.moreStyles = additionalStyles;
	}

	public boolean isStructuredDocumentGeneration()
	{
		return structuredGeneration;
	}

	public void setStructuredDocumentGeneration(boolean structuredGeneration)
	{
		this.structuredGeneration = structuredGeneration;
	}

	public void setProgressMeter( ProgressMeter meter )
	{
		progressMeter = meter;
	}

	
	/**
	 * One extra style sheet, given either as a file URL or as CSS text. A non-null fileUrl takes
	 * precedence over cssText. printMedia false applies the sheet before the tree is built, and
	 * true applies it at the first body start tag.
	 */
	public static class AdditionalStyle {
		public AdditionalStyle(URL fileUrl, boolean printMedia) {
			this.fileUrl = fileUrl;
			this.printMedia = printMedia;
		}
		public AdditionalStyle(String cssText, boolean printMedia) {
			this.cssText = cssText;
			this.printMedia = printMedia;
		}
		boolean isFile() {
			return null != fileUrl;
		}
		public boolean printMedia = false;
		public String cssText;
		public URL fileUrl;
	}


}
