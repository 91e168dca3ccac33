/*
 * Turns HTML from a fetched URL, a Reader or a string into a Document tree whose elements carry
 * resolved CSS style maps. buildDocument calls parse to tokenize, which retries once when the
 * markup declares another charset. It then splices in parsed dynvalue fragments and normalizes the
 * tokens. A pre-pass feeds style sections, linked stylesheets, scripts and the base URL to the
 * shared CssProcessor, and a second pass builds the elements. That second pass keeps stacks of
 * open elements, inherited style maps and style-box scopes, pushed at start tags and popped at end
 * tags, and the CssProcessor's own element stack mirrors them. After the pass, addTocRow fills a
 * table of contents from the collected headings.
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
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;

import org.xml.sax.Attributes;
import org.wellarel.cache.CookieManager;
import org.wellarel.cache.HttpResourceProvider;
import org.wellarel.cache.HttpsResourceProvider;
import org.wellarel.cache.JavaResourceProvider;
import org.wellarel.cache.LegacyHttpsResourceProvider;
import org.wellarel.cache.ResourceCache;
import org.wellarel.cache.ResourceProvider;
import org.wellarel.css.ParseError;
import org.wellarel.css.util.AttributeList;
import org.wellarel.font.FontRegistry;
import org.wellarel.html.doc.css.CssProcessor;
import org.wellarel.html.doc.css.CssUnits;
import org.wellarel.html.parser.ParseException;
import org.wellarel.html.parser.HtmlTokenizer;
import org.wellarel.html.parser.ParseResult;
import org.wellarel.html.parser.tokens.EndTag;
import org.wellarel.html.parser.tokens.ScriptToken;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.StyleToken;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;
import org.wellarel.html.parser.tokens.BreakToken;
import org.wellarel.html.util.ProgressMeter;
import org.wellarel.pd4ml.npdf.PdfStreams;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * PD4ML specific parser.  
 * 
 */
public class PD4MLHtmlParser extends TagRegistry
{
  /**
   * empty style map.
   */
  public final static HashMap emptyMap = new HashMap(0);
  
  
  /**
   * URL of the document.
   */
  private URL sourceUrl = null;
  
  /** Reader from which document is read. */
  private Reader reader = null;
  
  /** Document base URL. */
  private URL documentBase = null;
  
  /** true if the &lt;base&gt; tag must not change the document base */
  private boolean baseLocked = false;
  
  /** Compatibility mode */
  private boolean compatibilityMode;
    
  // CSS processor
  private CssProcessor cssProcessor;  
  
  /**
   * Passed by buildDocument as the third argument of parse; when true, the tokenizer is told to
   * ignore the charset declared by the source and an HTTP header encoding is not adopted.
   */
  private boolean ignoreCharset = false;
  /**
   * Charset used to read the input; parse overwrites it with the encoding it actually used,
   * including one taken from the HTTP header or from an in-document charset change, and
   * buildDocument copies the final value into the document.
   */
  private String encoding = "ISO8859_1";
  
  /**
   * Enables the timing lines printed by profile, which measure from startTime.
   */
  private boolean profiling = false;
  private boolean debug = false;
  /**
   * Set as the last step of initialize, so profile times include tokenizing, normalizing and
   * building but not construction.
   */
  private long startTime = 0;
  
  /**
   * Either the cache handed to a constructor or one built in initialize; it is shared with the
   * CssProcessor, with nested dynvalue parsers and with the Document.
   */
  private ResourceCache resourceCache;
  private CookieManager cookieManager;
  
  /**
   * May be null; read for the media print mode, HTTP error handling, the canvas interpreter
   * switch, proxy and basic authentication settings.
   */
  Properties properties = null;
  /**
   * Extra CSS applied by applyMoreStyles; a null entry ends the list even if later entries are
   * set.
   */
  private AdditionalStyle[] moreStyles; 
  
  /** pd4ml.media.type.print is "add" or "override" */
  private boolean mediaPrintAdd = false;
  
  /** false if pd4ml.media.type.print is "override" */
  private boolean mediaPrintEnabled = true;
  
  /**
   * Copied into the document; when on, break tokens become empty text elements instead of single
   * spaces.
   */
  private boolean structuredGeneration = false;
  /**
   * Set from a system property; makes a table's own font-size length resolve against the document
   * base font size instead of the inherited size.
   */
  private boolean v370Compatibility = false;
  /**
   * Set from a system property or the properties; makes parse call enable404 on the resource
   * provider before fetching.
   */
  private boolean httpErrors = false;
  
  /**
   * Optional; buildDocument reports 10 after normalization and 30 when the tree is complete.
   */
  private ProgressMeter progressMeter;
  
  /**
   * Maps the key built in getElementStyle to a resolved style map for the parser's lifetime; the
   * same map object can be returned for many elements, which is why buildDocument clones a style
   * map before putting a value into it.
   */
  private HashMap styleCache = new HashMap();
  
  /**    
   * @param sourceUrl source URL
   * @param fontDir directory with additional TrueType fonts
   * @param defaultSerif default SERIF font family
   * @param defaultSansSerif default SANS SERIF font family
   * @param defaultMonospace default monospace font family
   * @param compatibilityMode compatibility mode flag
   * @param cacheDir core cache directory
   * @param cookieManager cookie manager
   * @param debug debug mode flag
   * @param cache resource cache
   * @param context current servlet context
   * @param scale scale factor
   * @param allowBaseChange true if <b>&lt;base...&gt;</b> tag is honored
   */
  public PD4MLHtmlParser(
        URL sourceUrl, 
        String fontDir, 
        String defaultSerif, 
        String defaultSansSerif, 
        String defaultMonospace,
        boolean compatibilityMode,
        String cacheDir, 
        CookieManager cookieManager,
        boolean debug,
        org.wellarel.cache.ResourceCache cache, 
        ServletContext context, 
        double scale,
        boolean allowBaseChange)
  {
    // The URL constructors start the document base at the source URL and leave baseLocked false,
    // so a <base> tag in the fetched page can move it.
    this.sourceUrl = sourceUrl;
    this.documentBase = sourceUrl;
    
    initialize(fontDir, compatibilityMode, cacheDir, cookieManager, debug, cache, context, 
        defaultSerif, defaultSansSerif, defaultMonospace, scale, allowBaseChange, null, false);
  }
  
  /**
   * @param sourceUrl source URL
   * @param fontDir directory with additional TrueType fonts
   * @param defaultSerif default SERIF font family
   * @param defaultSansSerif default SANS SERIF font family
   * @param defaultMonospace default monospace font family
   * @param compatibilityMode compatibility mode flag
   * @param cacheDir core cache directory
   * @param cookieManager cookie manager
   * @param debug debug mode flag
   * @param cache resource cache
   * @param context current servlet context
   * @param scale scale factor
   * @param allowBaseChange true if <b>&lt;base...&gt;</b> tag is honored
   * @param properties additional PD4ML properties
   */
  public PD4MLHtmlParser(
        URL sourceUrl, 
        String fontDir, 
        String defaultSerif, 
        String defaultSansSerif, 
        String defaultMonospace,
        boolean compatibilityMode,
        String cacheDir, 
        CookieManager cookieManager,
        boolean debug,
        org.wellarel.cache.ResourceCache cache, 
        ServletContext context, 
        double scale,
        boolean allowBaseChange,
        Properties properties)
  {
    // Like the first URL constructor, but the properties reach initialize, enabling media print
    // mode, HTTP error and proxy settings.
    this.sourceUrl = sourceUrl;
    this.documentBase = sourceUrl;
    
    initialize(fontDir, compatibilityMode, cacheDir, cookieManager, debug, cache, context, 
        defaultSerif, defaultSansSerif, defaultMonospace, scale, allowBaseChange, properties, false);
  }
  
  /**
   * @param sourceUrl source URL
   * @param fontDir directory with additional TrueType fonts
   * @param defaultSerif default SERIF font family
   * @param defaultSansSerif default SANS SERIF font family
   * @param defaultMonospace default monospace font family
   * @param compatibilityMode compatibility mode flag
   * @param cacheDir core cache directory
   * @param cookieManager cookie manager
   * @param debug debug mode flag
   * @param cache resource cache
   * @param context current servlet context
   * @param scale scale factor
   * @param allowBaseChange true if <b>&lt;base...&gt;</b> tag is honored
   * @param properties additional PD4ML properties
   * @param pdfa PDF/A mode
   */
  public PD4MLHtmlParser(
        URL sourceUrl, 
        String fontDir, 
        String defaultSerif, 
        String defaultSansSerif, 
        String defaultMonospace,
        boolean compatibilityMode,
        String cacheDir, 
        CookieManager cookieManager,
        boolean debug,
        org.wellarel.cache.ResourceCache cache, 
        ServletContext context, 
        double scale,
        boolean allowBaseChange,
        Properties properties, 
        boolean pdfa)
  {
    // The pdfa flag goes to initialize, which hands it to a newly built cache and to font
    // directory registration.
    this.sourceUrl = sourceUrl;
    this.documentBase = sourceUrl;
    
    initialize(fontDir, compatibilityMode, cacheDir, cookieManager, debug, cache, context, 
        defaultSerif, defaultSansSerif, defaultMonospace, scale, allowBaseChange, properties, pdfa);
  }
  
  /**
   * @param reader input
   * @param documentBase base URL
   * @param fontDir directory with additional TrueType fonts
   * @param defaultSerif default SERIF font family
   * @param defaultSansSerif default SANS SERIF font family
   * @param defaultMonospace default monospace font family
   * @param compatibilityMode compatibility mode flag
   * @param cacheDir core cache directory
   * @param cookieManager cookie manager
   * @param debug debug mode flag
   * @param cache resource cache
   * @param context current servlet context
   * @param scale scale factor
   * @param allowBaseChange true if <b>&lt;base...&gt;</b> tag is honored
   * @param properties additional PD4ML properties
   */
  public PD4MLHtmlParser(
        Reader reader, 
        URL documentBase,
        String fontDir, 
        String defaultSerif, 
        String defaultSansSerif, 
        String defaultMonospace,
        boolean compatibilityMode,
        String cacheDir, 
        CookieManager cookieManager,
        boolean debug,
        org.wellarel.cache.ResourceCache cache, 
        ServletContext context, 
        double scale,
        boolean allowBaseChange,
        Properties properties)
  {
    // A directly given reader is tokenized with the encoding field as is; if the markup declares
    // another charset, parse must call reset on it, so the reader has to support that.
    this.reader = reader;
    this.documentBase = documentBase;
    
    // A given base is locked against <base> tags only when base changes are not allowed; with a
    // null base the tag is always honored, and buildDocument falls back to file:. when nothing
    // sets one.
    if ((documentBase != null) && (allowBaseChange == false))
    {
      baseLocked = true;
    }
        
    initialize(fontDir, compatibilityMode, cacheDir, cookieManager, debug, cache, context, defaultSerif,
        defaultSansSerif, defaultMonospace, scale, allowBaseChange, properties, false);
  }

  /**
   * @param html HTML code
   * @param documentBase base URL
   * @param fontDir directory with additional TrueType fonts
   * @param defaultSerif default SERIF font family
   * @param defaultSansSerif default SANS SERIF font family
   * @param defaultMonospace default monospace font family
   * @param compatibilityMode compatibility mode flag
   * @param cacheDir core cache directory
   * @param cookieManager cookie manager
   * @param debug debug mode flag
   * @param cache resource cache
   * @param context current servlet context
   * @param scale scale factor
   * @param allowBaseChange true if <b>&lt;base...&gt;</b> tag is honored
   * @param properties additional PD4ML properties
   */
  public PD4MLHtmlParser(
      String html, 
      URL documentBase,
      String fontDir, 
      String defaultSerif, 
      String defaultSansSerif, 
      String defaultMonospace,
      boolean compatibilityMode,
      String cacheDir, 
      CookieManager cookieManager,
      boolean debug,
      org.wellarel.cache.ResourceCache cache, 
      ServletContext context, 
      double scale,
      boolean allowBaseChange,
      Properties properties)
{
  // Wrapping the string in a StringReader gives a reader whose reset rewinds to the start, so a
  // charset-change retry in parse can re-read it.
  this.reader = new StringReader(html);
  this.documentBase = documentBase;
  
  if ((documentBase != null) && (allowBaseChange == false))
  {
    baseLocked = true;
  }
      
  initialize(fontDir, compatibilityMode, cacheDir, cookieManager, debug, cache, context, defaultSerif, 
      defaultSansSerif, defaultMonospace, scale, allowBaseChange, properties, false);
}
  
  
  /**
   * @param reader input
   * @param documentBase base URL
   * @param fontDir directory with additional TrueType fonts
   * @param defaultSerif default SERIF font family
   * @param defaultSansSerif default SANS SERIF font family
   * @param defaultMonospace default monospace font family
   * @param compatibilityMode compatibility mode flag
   * @param cacheDir core cache directory
   * @param cookieManager cookie manager
   * @param debug debug mode flag
   * @param cache resource cache
   * @param context current servlet context
   * @param scale scale factor
   * @param allowBaseChange true if <b>&lt;base...&gt;</b> tag is honored
   * @param properties additional PD4ML properties 
   * @param pdfa PDF/A mode
   */
  public PD4MLHtmlParser(
        Reader reader, 
        URL documentBase,
        String fontDir, 
        String defaultSerif, 
        String defaultSansSerif, 
        String defaultMonospace,
        boolean compatibilityMode,
        String cacheDir, 
        CookieManager cookieManager,
        boolean debug,
        org.wellarel.cache.ResourceCache cache, 
        ServletContext context, 
        double scale,
        boolean allowBaseChange,
        Properties properties, 
        boolean pdfa)
  {
    // Reader constructor with PDF/A mode; the base locking follows the same rule as the other
    // reader and string constructors.
    this.reader = reader;
    this.documentBase = documentBase;
    
    if ((documentBase != null) && (allowBaseChange == false))
    {
      baseLocked = true;
    }
        
    initialize(fontDir, compatibilityMode, cacheDir, cookieManager, debug, cache, context, defaultSerif,
        defaultSansSerif, defaultMonospace, scale, allowBaseChange, properties, pdfa);
  }

  /**
   * @param html HTML code
   * @param documentBase base URL
   * @param fontDir directory with additional TrueType fonts
   * @param defaultSerif default SERIF font family
   * @param defaultSansSerif default SANS SERIF font family
   * @param defaultMonospace default monospace font family
   * @param compatibilityMode compatibility mode flag
   * @param cacheDir core cache directory
   * @param cookieManager cookie manager
   * @param debug debug mode flag
   * @param cache resource cache
   * @param context current servlet context
   * @param scale scale factor
   * @param allowBaseChange true if <b>&lt;base...&gt;</b> tag is honored
   * @param properties additional PD4ML properties 
   * @param pdfa PDF/A mode
   */
  public PD4MLHtmlParser(
      String html, 
      URL documentBase,
      String fontDir, 
      String defaultSerif, 
      String defaultSansSerif, 
      String defaultMonospace,
      boolean compatibilityMode,
      String cacheDir, 
      CookieManager cookieManager,
      boolean debug,
      org.wellarel.cache.ResourceCache cache, 
      ServletContext context, 
      double scale,
      boolean allowBaseChange,
      Properties properties, boolean pdfa)
{
  // String constructor with PDF/A mode; the StringReader again lets an encoding retry rewind the
  // input.
  this.reader = new StringReader(html);
  this.documentBase = documentBase;
  
  if ((documentBase != null) && (allowBaseChange == false))
  {
    baseLocked = true;
  }
      
  initialize(fontDir, compatibilityMode, cacheDir, cookieManager, debug, cache, context, defaultSerif, 
      defaultSansSerif, defaultMonospace, scale, allowBaseChange, properties, pdfa);
}
  
  /**
   * Shared setup for all constructors; it must run before buildDocument because it creates the
   * cache, registers fonts, reads the switches and builds the CssProcessor.
   */
  private void initialize(String fontDir, boolean compatibilityMode, String cacheDir, 
      CookieManager cookieManager, boolean debug, org.wellarel.cache.ResourceCache cache, ServletContext context,
      String defaultSerif, String defaultSansSerif, String defaultMonospace, double scale, 
      boolean allowBaseChange, Properties properties, boolean pdfa)
  {
    this.compatibilityMode = compatibilityMode;
    this.debug = debug;
    this.properties = properties;

    // A missing cookie manager is replaced by a fresh one, so the cache and every resource
    // provider in parse always get a non-null manager.
    if (cookieManager == null)
    {
      cookieManager = new org.wellarel.cache.CookieManager();
    }
            
    this.cookieManager = cookieManager;
        
    // A supplied cache is used as it is and does not receive the pdfa flag; only a cache built
    // here gets setPdfa.
    if (cache != null)
    {
      this.resourceCache = cache;
    }
    else
    {
      this.resourceCache = new org.wellarel.cache.ResourceCache(
          null,  
          null, 
          cacheDir, 
          context, 
          this.cookieManager, 
          fontDir,
          defaultSerif, 
          defaultSansSerif, 
          defaultMonospace, 
          properties, false, this.debug);
      
      this.resourceCache.setPdfa(pdfa);
    }
        
    try 
    {
      // When registerFontDirectory returns false the cache resets its TrueType directory; a
      // missing directory only prints its message and setup continues.
      if ((null != fontDir) && !FontRegistry.registerFontDirectory(fontDir, 
          this.resourceCache, debug, pdfa)) 
      {
        this.resourceCache.resetTtfDir();
      }
    } 
    catch (FileNotFoundException e) 
    {
      System.err.println(e.getMessage());
    }
    
    try 
    {
      // System properties are read inside a catch of Throwable, so a SecurityException from a
      // restricted runtime leaves both flags false instead of failing construction.
      if ("true".equalsIgnoreCase(System.getProperty("pd4ml.v370.compatibility", 
          "false"))) 
      {
        this.v370Compatibility = true;
      }

      if ("true".equalsIgnoreCase(System.getProperty(
          "pd4ml.enable.http.errors", "false"))) 
      {
        this.httpErrors = true;
      }
    } 
    catch (Throwable e1) 
    {
      // ignore
    }
    
    // The pd4ml.media.type.print value defaults to disable, which keeps mediaPrintAdd false and
    // mediaPrintEnabled true; add sets only mediaPrintAdd, while override sets it and also clears
    // mediaPrintEnabled.
    if (this.properties != null)
    {
      String s = this.properties.getProperty("pd4ml.media.type.print", "disable");
      
      if ("add".equals(s))
      {
        this.mediaPrintAdd = true;
      }
      else if ("override".equals(s))
      {
        this.mediaPrintAdd = true;
        this.mediaPrintEnabled = false;
      }
      
      // The property can switch HTTP errors on but never off once the system property has set
      // them.
      if ("true".equalsIgnoreCase(this.properties.getProperty("pd4ml.enable.http.errors", "false")))
      {
        this.httpErrors = true;
      }
    }
    
    // The CssProcessor is built last because it needs the cache and the final media print flags;
    // the scale value goes only to it.
    this.cssProcessor = new CssProcessor(resourceCache, this.debug, 
        scale, mediaPrintEnabled, mediaPrintAdd);
    
    // Baseline for profile output.
    startTime = System.currentTimeMillis();
  }
  
  /**
   * Changing debug after construction affects buildDocument and logMessage, but not the cache or
   * CssProcessor, which received the earlier value.
   */
  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }
  
  /**
   * Turns on the elapsed-time lines printed by profile.
   */
  public void setProfile(boolean profiling)
  {
    this.profiling = profiling;    
  }
  
  /**
   * Same as buildDocument(null): include tags are left unexpanded.
   */
  public Document buildDocument()
  {
    return buildDocument(null);
  }
  
  /**
   * @param dynvalues content to insert, by "dynvalue" attribute value
   * @return document structure, or null if parsing failed
   */
  public org.wellarel.html.doc.Document buildDocument(final Map dynvalues)
  {
    // Without a base, relative URLs resolve against file:. meaning the current directory; if that
    // URL cannot be built the base stays null.
    if (this.documentBase == null)
    {
      try
      {
        this.documentBase = new URL("file:.");
      }
      catch (MalformedURLException e)
      {
      }
    }
    
    // The document shares the parser's cache and receives the flags and base before any element is
    // created.
    org.wellarel.html.doc.Document document = 
        new org.wellarel.html.doc.Document(this.resourceCache, 
            this.compatibilityMode);
    
    document.setDebugOn(this.debug);
    document.setBase(this.documentBase);
    document.setStructuredDocumentGeneration(this.structuredGeneration);
    document.setProgressMeter(progressMeter);
    document.setRuntimeProperties(this.properties);
    
    // JavaScript is collected only if the canvas interpreter is enabled 
    boolean canvasInterpreterEnabled = canvasInterpreterEnabled();
    String bodyScript = null;
    Vector javaScripts = null;
    if (canvasInterpreterEnabled)
    {
      javaScripts = new Vector();
    }
    
    ParseResult parsingResult = null;
    try
    {
      // The attempt counter starts at 1 so parse allows exactly one charset-change retry; any
      // fetch, read or tokenizing failure prints a stack trace and makes buildDocument return
      // null.
      parsingResult = parse(1, this.getEncoding(), this.isIgnoreCharset());
      profile("parsed");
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
    
    // Read after parse, so the document gets the encoding really used, including one adopted from
    // the HTTP header or the markup.
    document.setEncoding(this.getEncoding());
    
    // Include start tags whose dynvalue attribute names a key in the map are replaced by that
    // content, parsed by a nested parser that shares the cache and base; tags without a matching
    // key stay in the token list.
    if ((null != dynvalues) && !dynvalues.isEmpty())
    {
      TokenList dynamicContent = parsingResult.getTokens();
      int dynTokenIndex = 0;
      int size = dynamicContent.size();
      Token token = null;
      while (dynTokenIndex < size)
      {
        // Walks by index because tokens are removed and inserted in place while scanning.
        token = (Token) dynamicContent.get(dynTokenIndex);
        
        if ((null != token) && (token instanceof StartTag))
        {
          StartTag tag = (StartTag) token;
          if (tag.type == includeTag)
          {
            // dynamic area detected
            String dynattr = tag.getAttribute("dynvalue");
                      
            if (null != dynattr)
            {
              String content = (String) dynvalues.get(dynattr);
              
              if (null != content)
              {
                // Removing the include tag first lets the fragment's tokens take its position at
                // the same index.
                dynamicContent.removeAt(dynTokenIndex); // remove dynamic part tag itself from content
                
                // parse dynamic part
                PD4MLHtmlParser parser = new PD4MLHtmlParser(
                    content, 
                    this.documentBase, 
                    this.resourceCache.getTtfDir(),
                    this.resourceCache.getDefaultSerif(), 
                    this.resourceCache.getDefaultSansSerif(), 
                    this.resourceCache.getDefaultMonospace(),
                    this.compatibilityMode, 
                    null, 
                    null, 
                    debug, 
                    resourceCache, 
                    null, -1, false, properties);
                       
                ParseResult dynpi = null;
                try
                {
                  // Parsed with the outer parser's current encoding and charset setting; a failure
                  // here aborts the whole build with null.
                  dynpi = parser.parse(1, this.getEncoding(), this.isIgnoreCharset());
                  profile("included dynvalue parsed");
                  TokenList dynpic = 
                    dynpi.getTokens();
                  int dynamicPartSize = dynpic.size();
                  dynamicContent.insertTokens(dynTokenIndex, dynpic);
                  // The index jumps past the inserted tokens, so an include tag inside a fragment
                  // is not expanded again.
                  dynTokenIndex += dynamicPartSize;
                  size += dynamicPartSize;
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
        
        dynTokenIndex++;
      }    
      
    }
    

    // The normalized list is used by both the style pre-pass and the element pass.
    List tokens = TokenNormalizer.normalize(parsingResult, this.debug);
    profile("normalized");
    
    if (null != this.progressMeter)
    {
      this.progressMeter.update(10, null);
    }

    // With true, applyMoreStyles parses the entries whose deferred flag is false, before any of
    // the document's own style sections; deferred entries wait until the body start tag in the
    // second pass.
    applyMoreStyles(true);
    boolean applyMoreStylesDone = false;        
        
    int styleSectionNo = 0; // <style> tag counter
    
    // Open elements; the first element created while it is empty becomes the document root.
    Stack elementStack = new Stack();
    // Inherited style maps, one per open start tag, popped at each end tag.
    Stack styleStack = new Stack();
    // Style-box scopes: each block start opens an empty scope, and a non-absolute absoluteTag
    // pushes one holding its computed style.
    Stack styleBoxStack = new Stack();
    StyleBox styleBox = null; 

    // initial styles
    {
      // A base empty map, so the first start tag inherits nothing but styleStack.peek never sees
      // an empty stack in the normal flow.
      styleStack.push(new HashMap(0)); 
    }
    
    boolean inHead = false;
    boolean inBody = false;    
    boolean textWritten = false;
    StartTag formToken = null; // the open form, which makes no element
    
    // Set in the pre-pass, so headings before the TOC placeholder also get destination names in
    // the second pass.
    boolean tocFound = false;
    boolean tocDebugOn = false;
    boolean bookmarksFound = false;
    
    ArrayList tocHeadings = new ArrayList();
    
    /**
     * styles of the TOC table
     */
    HashMap tocHeadingStyles = null;
    
    // tocDestSeq numbers heading destinations as ptoc-0, ptoc-1 and so on; anchorSeq gives every
    // footnote an index, and anchorRefno is the last footnote number shown.
    int tocDestSeq = 0;
    int anchorRefno = 0;
    int anchorSeq = 0;
    
    // Title states: while JUST_TITLE, title text and <br> build the title; once subtitle text has
    // arrived the state is JUST_SUBTITLE and later title text and <br> are ignored.
    final int NO_OVERWRITE = 0;
    final int JUST_TITLE = 1;
    final int JUST_SUBTITLE = 2;
    int overwriteTitle = NO_OVERWRITE;

    // Length of the page number placeholder; the default 3 gives "###" unless the TOC table sets
    // numlen.
    final int DEFAULT_TOC_NUMLEN = 3;
    int tocNumLen = DEFAULT_TOC_NUMLEN;
    
    TableElement tocTable = null;
    ListIterator tokenIterator; 
    
    // The cache receives the base known before the pre-pass runs.
    this.resourceCache.setDocumentBase(this.documentBase);

    
    tokenIterator = tokens.listIterator();
    Token token; 
    
    /*
     *  pre-pass to process styles first
     */
    while (tokenIterator.hasNext())
    {
      token = (Token) tokenIterator.next();
      
      if (token instanceof StyleToken)
      // <style>
      {
        // The processor base is reset for each inline section because a preceding link tag moves
        // it to that stylesheet's URL.
        this.cssProcessor.setBase(this.documentBase);
        StyleToken styleToken = (StyleToken) token;
        String css = styleToken.content.toString();
        // The section number becomes the source label ":n" passed to the CSS parser and appears in
        // debug messages.
        styleSectionNo++;
        
        // ignore big chunk added by AdBlock
        if ((null != css) 
            && (css.length() > 64000)
            && (css.indexOf("inserted by AdBlock") > 0))
        {
          if (this.debug)
          {
            System.out.println("AdBlock styles ignored");
          }
          continue;
        }

        // The media attribute, possibly null, is turned into the set of media types the section
        // applies to.
        String mediaTypes = styleToken.attributes.getValue("media");
        HashSet mediaTypesSet = this.cssProcessor.parseMediaTypes(mediaTypes);
        
        // process style information
        try
        {
          // Parse errors are only printed in debug mode; an IOException is also reported only in
          // debug mode and does not stop the build.
          this.cssProcessor.parse(css, this.documentBase, mediaTypesSet, ":" + styleSectionNo);
          
          if (this.debug)
          {
            // debug CSS parser errors
            Iterator i = this.cssProcessor.getErrors();
            if ((null != i) && i.hasNext())
            {
              System.out.println("inline CSS parsing errors (<style> section #" + styleSectionNo + ")");
              while (i.hasNext())
              {
                ParseError ee = (ParseError) i.next();
                System.out.println(ee.describe(css));
              }
            }
          }
        }
        catch (IOException e)
        {
          if (this.debug)
          {
            System.err.println("processing " + 
                this.documentBase + " (<style> section #" + styleSectionNo + ")");
            e.printStackTrace();
          }
        }
      }
      else if (canvasInterpreterEnabled && (null != javaScripts) && (token instanceof ScriptToken))
      // <script>
      {
        ScriptToken scriptToken = (ScriptToken) token;
      
        String type = scriptToken.attributes.getValue("type");
        if ((null != type) && !type.equalsIgnoreCase("text/javascript"))
        {
          // skip non JavaScript types
          continue;
        }

        String runAt = scriptToken.attributes.getValue("runat");
        if ((null != runAt) && runAt.equalsIgnoreCase("server"))
        {
          // skip server side scripts
          continue;
        }

        String src = scriptToken.attributes.getValue("src");

        if (null != src)
        {
          try
          {
            // src is resolved against the current base, which includes any <base> tag met earlier
            // in the pre-pass.
            URL scriptURL = new URL(documentBase, src);
            logMessage("loading JavaScript file "+scriptURL.toString());
            
            try
            {
              // use cache
              byte[] ba = this.resourceCache.getObject(scriptURL.toString());
              // A failed fetch skips the whole token, so its inline body is not collected either.
              if (null == ba)
              {
                logMessage("can not read "+scriptURL.toString());
                continue;
              }
              javaScripts.add(new String(ba));
            }
            catch (Throwable e)
            {
              System.err.println("processing "+scriptURL.toString());
              e.printStackTrace(System.err);
            }
            
          }
          catch (MalformedURLException e)
          {
            e.printStackTrace();
          }
          
        }
        
        // Inline code is added after any external file of the same tag, and blank bodies are
        // dropped.
        String js = scriptToken.content.toString();
        if (!"".equals(js.trim()))
        {
          javaScripts.add(js);
        }
        
      }
      
      else if (token instanceof StartTag)
      {
        StartTag startToken = (StartTag) token;
        ElementType elementType = startToken.type;
        
        // The body onload code becomes bodyScript, which every later Element2.create call
        // receives.
        if (canvasInterpreterEnabled && (elementType == bodyTag))
        {
          // get JavaScript from onload
          bodyScript = startToken.getAttribute("onload");
        }
        else if (elementType == tocTag)
        {
          tocFound = true;
          
          if ((startToken.attributes != null) && 
              "true".equalsIgnoreCase(startToken.attributes.getValue("debug"))) 
          {
            tocDebugOn = true;
          } 
          else 
          {
            this.cssProcessor.pushElement(startToken.type, startToken.attributes);
            
            HashMap styles = 
                getElementStyle(elementType, startToken.attributes, new Stack());
            if ((styles != null) && 
                "true".equalsIgnoreCase((String)styles.get("debug")))
            {
              tocDebugOn = true;
            }
            
            this.cssProcessor.popElement();
          }
        }
        
        // Only the first bookmarks tag is reported; later ones fall through to the remaining
        // checks.
        if ((elementType == bookmarksTag) && !bookmarksFound)
        {
          if (this.debug)
          {
            System.out.println("bookmarks structure found");
          }
          
          bookmarksFound = true;
          document.setHasBookmarkStructure(true);
        }
        else if (elementType == baseTag)
        {
          String href = startToken.getAttribute("href");
          if ((href != null) && !baseLocked)
          {
            try
            {
              this.documentBase = new URL(href);
              document.setBase(this.documentBase);
            }
            catch (MalformedURLException e)
            {
              // ignore
            }
          }            
        }
        else if (elementType == linkTag)
        {
          String rel = startToken.getAttribute("rel");
          if ((rel != null) && rel.equalsIgnoreCase("stylesheet"))
          {
            String type = startToken.getAttribute("type");
            if (type != null)
            {
              // skip non CSS types
              if (!type.equalsIgnoreCase("text/css"))
              {
                continue;
              }
            }
            
            String mediaTypes = startToken.getAttribute("media");
            HashSet mediaTypesSet = this.cssProcessor.parseMediaTypes(mediaTypes);
  
            String href = startToken.getAttribute("href");
            
            if (href != null) 
            {
              try 
              {
                // The processor base is set to the stylesheet's own URL so relative URLs inside
                // that file resolve against it.
                URL url = new URL(this.documentBase, href);
                this.cssProcessor.setBase(url);
  
                // The cache may veto a stylesheet URL, in which case the link is skipped without
                // fetching.
                if (!this.resourceCache.ignoreCSS(
                    url.toString(), this.debug))
                {
                  logMessage("loading CSS file for "+url.toString());
                  try
                  {
                    byte[] ba = 
                      this.resourceCache.getObject(
                          url.toString(), url.toString(), false, false, true);
  
                    // An unreadable or empty stylesheet is skipped with a debug log line.
                    if ((ba == null) || (ba.length == 0))
                    {
                      logMessage("can not read "+url.toString());
                      continue;
                    }
  
                    String cssCode = new String(ba);                
                    // External sheets get a null source label, unlike inline sections; any
                    // Throwable from fetch or parse is reported only in debug mode.
                    this.cssProcessor.parse(cssCode, url, mediaTypesSet, null);
                    
                    if (this.debug)
                    {
                      // debug CSS parser errors
                      Iterator i = this.cssProcessor.getErrors();
                      if ((null != i) && i.hasNext())
                      {
                        System.out.println("CSS parsing errors ("+url+")");
                        while (i.hasNext())
                        {
                          ParseError ee = (ParseError) i.next();
                          System.out.println(ee.describe(cssCode));
                        }
                      }
                    }                
                    
                  }
                  catch (Throwable e)
                  {
                    if (this.debug)
                    {
                      System.err.println("processing "+url.toString());
                      e.printStackTrace(System.err);
                    }
                  }
  
                }
              }
              catch (MalformedURLException e) 
              {
                e.printStackTrace();
              }
            }
          }            
        } 
        else if ((null != startToken) && canvasInterpreterEnabled
            && (null != javaScripts) && (elementType == scriptTag))
        {
          // <script> start tag
          String type = startToken.getAttribute("type");
          if ((null != type) && !type.equalsIgnoreCase("text/javascript"))
          {
            // skip non JavaScript types
            continue;
          }
          
          String runAt = startToken.getAttribute("runat");
          if ((null != runAt) && runAt.equalsIgnoreCase("server"))
          {
            // skip server side scripts
            continue;
          }

        }
        
        
      }
      
    }
    
    // Second pass over the same list; tokens replaced in look-ahead for absolute spans are seen
    // here in their new form.
    tokenIterator = tokens.listIterator();
    while (tokenIterator.hasNext())
    {
      token = (Token) tokenIterator.next();
      
      // Entries are cleared after reading, which is why the absolute-span look-ahead has to skip
      // null entries.
      tokenIterator.set(null); // help JVM GC
      
      if (null == token)
      {
        continue;
      }
      
      if ((elementStack.size() == 0) && (!(token instanceof StartTag)))
      {
      }
      
      // The parent for anything created from this token is read before the token is handled;
      // inside the head it is set to null below.
      Element2 currentElement = !elementStack.isEmpty() ? (Element2) elementStack.peek() : null;
      
      // Style and script tokens were fully handled in the pre-pass.
      if (token instanceof StyleToken)
      // skip, already processed
      {
        continue;
      }
      else if (token instanceof ScriptToken)
      // <script> processed separately
      {
        continue;
      }
      else if (token instanceof StartTag)
      // opening tag
      {
        StartTag startToken = (StartTag) token;
        ElementType elementType = startToken.type;
        
        // Each tag resets textWritten, so the first whitespace after a tag in a block can become a
        // space element.
        textWritten = false;
        
        // Deferred additional styles are parsed once, at the first body start tag and before its
        // style is resolved, so they follow all document style sources in the cascade.
        if (elementType == bodyTag)
        {
          inHead = false;
          inBody = true;

          if (!applyMoreStylesDone)
          {
            applyMoreStyles(false);
            applyMoreStylesDone = true;
          }
        }
          
        // meta section
        if (inHead && (elementType == metaTag) && (startToken != null))
        {
          String name = startToken.getAttribute("name");
          String content = startToken.getAttribute("content");
          
          if ((name != null) && (content != null))
          {
            document.addMeta(name.toLowerCase(), content);
          }
        }
        
        // A <br> inside <title> appends a newline to the collected title; before any title text it
        // sets an empty title. The tag itself creates no element.
        if (inHead && (elementType == brTag) && 
            (currentElement != null) && (currentElement.getType() == titleTag))
        {
          if(overwriteTitle > JUST_TITLE)
          {
            continue;
          }
          
          String title = document.getTitle();
          document.setTitle((title == null) ? "" : title+"\n");
          overwriteTitle = JUST_TITLE;
          continue;
        }
        else if (tocFound 
               && (elementType == heading1Tag
               ||  elementType == heading2Tag
               ||  elementType == heading3Tag
               ||  elementType == heading4Tag
               ||  elementType == heading5Tag
               ||  elementType == heading6Tag))
        {
          if (null == startToken.getAttribute("pd4ml-destination-name"))
          {
            startToken.setAttribute("pd4ml-destination-name", "ptoc-"+(tocDestSeq++));
          }
        }
        else if ((elementType == hyperlinkTag) && (startToken != null))
        {
          if (startToken.getAttribute("href") != null)
          {
            startToken.setAttribute("color", "#0000ff");
            startToken.setAttribute("text-decoration-u", "underline");
          }
        }
        else if (elementType == formTag)
        {
          formToken = startToken;
        }
        else if ((elementType == INPUT) && (formToken != null) && (formToken.getAttribute("action") != null)
            && (startToken.getAttribute("action") == null))
        {
          // a submit button takes the action and method of its form
          startToken.setAttribute("action", formToken.getAttribute("action"));
          startToken.setAttribute("method", formToken.getAttribute("method") == null ? "GET" : formToken.getAttribute("method"));
        }
        
        // Every start tag, even those that end up making no element, is pushed on the CssProcessor
        // element stack and popped by its end tag, so selectors see the full ancestry.
        this.cssProcessor.pushElement(startToken.type, startToken.attributes);
        HashMap elementStyle = getElementStyle(elementType, startToken.attributes, elementStack);
        
        // A relative margin-top with a factor above 100000 on a block whose preceding sibling is a
        // block is replaced by 0; the map is cloned first because it may be the shared cached map.
        if (elementType.isBlock())
        {
          // block following a block: drop a huge margin-top
          if ((null != currentElement) && elementStyle.get("margin-top") instanceof CssUnits.Length) {
            CssUnits.Length mt = (CssUnits.Length) elementStyle.get("margin-top");
            if ((null != mt) && mt.isRelative() && (mt.getFactor() > 100000) 
                && (currentElement.getChildCount() > 0)) {
              if (currentElement.getChild(currentElement.getChildCount()-1) 
                  instanceof BlockElement) {
                elementStyle = (HashMap) elementStyle.clone();
                elementStyle.put("margin-top", new Integer(0));
              }
            }
          }
        }
  
        
        // special case: absolute style may get promoted to block element
        ElementType parentElementType = null;
        // The parent type decides whether the background color is inherited in computeStyle.
        if (currentElement != null)
        {
          parentElementType = currentElement.getType();
        }
        
        // An absoluteTag's style is first computed without stripping positioning so its position
        // value can be read; position: absolute turns the element into absoluteBlockTag.
        if (elementType == absoluteTag)
        {
          HashMap s = 
              computeStyle(document, elementType, parentElementType, 
                  (styleStack.isEmpty() ? null : (HashMap) styleStack.peek()), elementStyle, false, false);

          if ("absolute".equalsIgnoreCase((String) s.get("position")))
          {
            // position: absolute will become block tag
            elementType = absoluteBlockTag;
            
            // find the matching end tag and turn it into a block end tag
            Stack absTags = new Stack();
            // The look-ahead counts nested start tags so that only the end tag at depth zero is
            // replaced: for <span><b>x</b></span> the <b> is pushed, </b> pops it, and </span>
            // with an empty stack becomes the absoluteBlockTag end tag.
            for (int ix = tokenIterator.nextIndex(); 
                   ix < tokens.size(); 
                   ix++)
            {
              Token t = 
                  (Token) tokens.get(ix);
              
              if (t == null)
              {
                continue;
              }
              
              if (t instanceof EndTag)
              {
                if (absTags.isEmpty() 
                    && (((EndTag) t).type == absoluteTag))
                {
                  tokens.set(ix, 
                      new EndTag(absoluteBlockTag)); // close the /span tag
                  break;
                }
                
                // pair up tags in order to find the right ending element
                String tagName = (String) absTags.pop();
                if (debug && (tagName != null) 
                    && !tagName.equals(((EndTag) t).type.toString()))
                {
                  System.out.println("warning: opening and closing tag mismatch: "+
                      tagName+" != "+((EndTag) t).type.toString());
                }
                
              }
              else if (t instanceof StartTag) 
              {
                absTags.push(((StartTag) t).type.toString());
              }
            }
          }
          else
          {
            // remember box styles
            styleBox = new StyleBox(s, styleBox);
            styleBoxStack.push(styleBox);
          }
        }
        
        // The style children inherit: positioning offsets are stripped, and the inherited
        // background is dropped under a block parent unless the innermost style box has its own
        // background-color.
        HashMap s = 
            computeStyle(document, elementType, parentElementType, 
                (styleStack.isEmpty() ? null : (HashMap) styleStack.peek()), elementStyle, true,
                styleBoxStack.isEmpty() 
                    || ((StyleBox) styleBoxStack.peek()).getAttribute("background-color", 
                    (String) null) == null);
        // One map is pushed per start tag, matched by one pop at every end tag, including tags
        // that create no element.
        styleStack.push(s);
        
        // Non-rendered tags keep their style stack entry but create no element.
        if (!elementType.isNonRendered())
        {
          // A head start tag sets inHead only while the body has not begun.
          if ((elementType == headTag) && !inBody)
          {
            inHead = true;
          }
        
          String classId = ((startToken == null) ? null : startToken.getAttribute("class"));
          String elementId = ((startToken == null) ? null : startToken.getAttribute("id"));
            
          if (elementType == bodyTag)
          {
            inHead = false;
            inBody = true;
            if (startToken != null)
            {
              // support for <body dir="rtl">
              String dir = startToken.getAttribute("dir");
              if (dir != null && dir.equalsIgnoreCase("rtl"))
              {
                document.setRtl(true);
              }
            }
          }

          ContentElement aMark = null;
          
          // Each footnote gets the next index; with no noref style, an Integer nr style sets the
          // counter, so nr 5 makes the next unnumbered footnote 6, otherwise the counter is
          // incremented and stored as nr.
          if (elementType == FOOTNOTE)
          {
            // add anchor index
            elementStyle = (HashMap) (elementStyle.clone());
            elementStyle.put("index", new Integer(anchorSeq++));

            if (((String) elementStyle.get("noref")) == null)
            {
              Object _ref_o = elementStyle.get("nr");
              if ( (_ref_o != null) && (_ref_o instanceof Integer)) {
                if (_ref_o instanceof Integer) {
                  anchorRefno = ((Integer) _ref_o).intValue();
                }
              }
              else
              {
                _ref_o = new Integer(++anchorRefno);
                elementStyle.put("nr", _ref_o);
              }
              
              // style of the marker
              cssProcessor.pushElement(anchorMarkerTag, new AttributeList());
              HashMap as = cssProcessor.resolveStyle(null);
              HashMap ms = 
                computeStyle(document, anchorMarkerTag, parentElementType, 
                    (styleStack.isEmpty() ? null : (HashMap) styleStack.peek()), as, false,
                    styleBoxStack.isEmpty() 
                        || ((StyleBox) styleBoxStack.peek()).getAttribute("background-color", 
                        (String) null) == null);
              
              StyleBox as_styleBox = new StyleBox(ms, styleBox);
              
              aMark = new ContentElement(currentElement, ms, textKind, 
                  ""+_ref_o, document, as_styleBox);
              cssProcessor.popElement(); // anchorMarkerTag
            }
          }
            
          // Only the first TOC placeholder becomes the TOC table: cellspacing 0 and class
          // ptoc-table are forced so CSS for .ptoc-table applies, and the table is not pushed on
          // the element stack.
          if ((elementType == tocTag) && (tocTable == null) 
              && (startToken != null)) 
          {          
            // the TOC placeholder becomes the TOC table
            startToken.attributes.setAttribute("cellspacing", "0");
            startToken.attributes.setAttribute("class", "ptoc-table");
            cssProcessor.pushElement(tocTag, startToken.attributes);
            HashMap ts = cssProcessor.resolveStyle(null);
            cssProcessor.popElement(); // tocTag
            DomNode tocTableElement = 
              Element2.create(currentElement, ts, TABLE, 
                  document, styleBox, bodyScript, javaScripts);
            
            if (tocTableElement != null)
            {
              // The numlen attribute sets the placeholder length, so numlen 5 gives "#####" for
              // every page number cell.
              tocNumLen = tocTableElement.getIntAttribute("numlen", 
                  tocNumLen, false);
              String numPlaceholder = "";
              int ix = 0;
              while (ix < tocNumLen)
              {
                numPlaceholder += "#";
                ix++;
              }
              
              document.setTocNumPlaceholder(numPlaceholder);
              
              tocTableElement.setId(elementId);
              tocTableElement.setClassName("ptoc-table");
              tocTable = (TableElement) tocTableElement;
              // The inherited style at the placeholder becomes the base of every TOC row style.
              tocHeadingStyles = s;
              // An Integer pncorr style is handed to the document as a page number correction.
              Object pncorr = ts.get("pncorr");
              if (pncorr instanceof Integer)
              {
                document.setTocPageNumberCorrection((Integer) pncorr);
              }
            }
            
            continue;
          }
          
          // Empty elements are created under the current element but never pushed, and their end
          // tags skip the element pop below.
          if (elementType.isEmpty())
          // elements that are not pushed to the element stack
          {
            // For these tags the inherited style is merged over the element's own, so inherited
            // values win on shared keys.
            if ((elementType == groupTagA) || (elementType == dotsTag) || (elementType == groupTagB)
              || (elementType == groupTagC) || (elementType == groupTagD))
            {
              HashMap merged = (HashMap) elementStyle.clone();
              merged.putAll(s);
              elementStyle = merged;
            }
            
            DomNode e = 
              Element2.create(currentElement, elementStyle, elementType, 
                      document, styleBox, bodyScript, javaScripts);
            if (e != null)
            {
              e.setId(elementId);
              e.setClassName(classId);
            }
            
          } 
          else
          {
            
            // Head elements are created without a parent element.
            if (inHead)
            { 
              currentElement = null;
            }
            
            // A row takes display: none and text-align from the inherited style into its own map,
            // which cloning keeps out of the shared cache.
            if (elementType == rowTag)
            {
              if ("none".equalsIgnoreCase((String) s.get("display")))
              {
                elementStyle = (HashMap) (elementStyle.clone());
                elementStyle.put("display", "none");
              }
              
              String align = (String) s.get("text-align");
              if (align != null)
              {
                elementStyle = (HashMap) (elementStyle.clone());
                elementStyle.put("text-align", align);
              }
            }
            else if ((elementType == colorTagA) || (elementType == colorTagB))
            {
              Object color = s.get("color");
              if ((color != null) && elementStyle.get("color") == null)
              {
                elementStyle = (HashMap) (elementStyle.clone());
                elementStyle.put("color", color);
              }
            }
              
            DomNode e = 
              Element2.create(currentElement, elementStyle, elementType, 
                      document, styleBox, bodyScript, javaScripts);
            if (e != null)
            {
              e.setId(elementId);
              e.setClassName(classId);
             
              if (elementStack.size() == 0)
              {
                document.setRoot((BlockElement) e);
              }
              
              elementStack.push(e);
              
              // Headings are collected even without a TOC; they are only used when a TOC table
              // exists.
              if (elementType == heading1Tag 
                  || elementType == heading2Tag 
                  || elementType == heading3Tag 
                  || elementType == heading4Tag
                  || elementType == heading5Tag
                  || elementType == heading6Tag)
              {
                tocHeadings.add(e);
              }
              else if ((elementType == FOOTNOTE) && (aMark != null))
              {
                e.addMarker(aMark);
              }
              
            }
          }
        }
 
        // Each block start opens an empty style-box scope, so boxes from spans outside the block
        // do not reach its content; the block's end tag closes it.
        if (elementType.isBlock())
        {
          // new box style scope
          styleBox = new StyleBox(null, null);
          styleBoxStack.push(styleBox);
        }
        
      } 
      else if (token instanceof EndTag)
      // closing tag
      {
        EndTag endToken = (EndTag) token;
        
        // The style box scope is closed at absoluteTag and block end tags, and styleBox becomes
        // the enclosing box or null.
        if (!styleBoxStack.isEmpty() && ((endToken.type == absoluteTag) 
            || endToken.type.isBlock()))
        {
          styleBoxStack.pop();
          styleBox = styleBoxStack.isEmpty() ? null : (StyleBox) styleBoxStack.peek();
        }
        
        textWritten = false;
        // Mirrors the pushElement done at the matching start tag.
        cssProcessor.popElement();
        
        // Closing the head also marks the body as started, so a later head start tag does not set
        // inHead again.
        if (endToken.type == headTag)
        {
          inHead = false;
          inBody = true;
        }
        else if (endToken.type == formTag)
        {
          formToken = null;
        }
        
        if (!styleStack.isEmpty())
        {
          styleStack.pop();
        }
        
        // These end tags have no element on the stack because their start tags pushed none.
        if ((inHead && (endToken.type == linkTag)) ||
            ((endToken.type.isEmpty()) 
                || (endToken.type.isNonRendered()))
        ) 
        {
          continue;
        }

        if (elementStack.isEmpty())
        {
        }
        
        DomNode e = (DomNode) elementStack.pop();

        if (endToken.type != e.getType())
        {
        }
  
        if (!inHead)
        {
          // Closing an option registers it with its parent input, carrying value and selected and
          // empty text.
          if (endToken.type == optionTag)
          {
            String value = e.getAttribute("value", (String) null, false);
            String selected = e.getAttribute("selected", (String) null, false);
            ((InputElement) e.getParent()).addOption("", value, selected, e);
          }
        }
        
        // When a block closes, its last child block loses a relative margin-bottom with a factor
        // above 100000, except inside an absoluteBlockTag.
        if ((endToken.type == e.getType()) 
                && e.getType().isBlock() && (currentElement != null)
            ) 
          // block tag: drop a huge margin-bottom of its last block child
          {
            for (int ix = 0; ix < e.getChildCount(); ix++) {
              DomNode node = e.getChild(ix);
              if ( node instanceof BlockElement) {
                Object mt = node.getAttributes().get("margin-bottom");
                if ( (mt != null) && (mt instanceof CssUnits.Length) 
                    && ((CssUnits.Length) mt).isRelative() 
                    && (((CssUnits.Length) mt).getFactor() > 100000) 
                    && (e.getType() != absoluteBlockTag)
                    && (ix == e.getChildCount()-1)
                    ) {
                  node.setAttribute("margin-bottom", new Integer(0));
                }
              }
            }
          }
        
        // Tables are completed as soon as their end tag arrives.
        if (e.getType() == TABLE)
        {
          ((TableElement) e).complete();
        }
        
      } 
      else if (token instanceof TextToken)
      // text
      {
        TextToken textToken = (TextToken) token;
        
        // Title text pieces are joined with a space, so "A" then "B" gives "A B"; no element is
        // created.
        if (inHead && (currentElement != null) 
            && (currentElement.getType() == titleTag))
        {
          if(overwriteTitle > JUST_TITLE)
          {
            continue;
          }
          
          String title = document.getTitle();
          document.setTitle(
              (title == null) ? 
                  textToken.text : 
          title + " " + textToken.text);
          overwriteTitle = JUST_TITLE;
          continue;
        } 
        else if ((currentElement != null) 
            && (currentElement.getType() == subtitleTag))
        {
          if(overwriteTitle == JUST_TITLE)
          {
            document.setTitle(null);
          }
          
          document.setTitle(
              (document.getTitle() == null) ? 
                textToken.text : 
                (document.getTitle() + " " + textToken.text));
          overwriteTitle = JUST_SUBTITLE;
          continue;
        } 
        
        // Non-blank text is pushed and popped as a text node on the CssProcessor stack without
        // being styled.
        if (!(textToken.text == null) 
            && !(textToken.text.trim().length() == 0))
        {
          cssProcessor.pushElement(textNodeTag, (Attributes) null);
          cssProcessor.popElement();
        }
        
        // Text is dropped when the inherited display is none.
        HashMap s = (HashMap) styleStack.peek();
        if (s != null)
        {
          if ("none".equalsIgnoreCase(
              (String) s.get("display")))
          {
            continue;
          }
        }
        
        // Textarea text is stored as an option whose value is the element's hash code.
        if ((currentElement != null) && !inHead && 
              (currentElement.getType() == TEXTAREA)) 
        {
          ((InputElement) currentElement).addOption(textToken.text, 
              "" + currentElement.hashCode(), null, null);
        }
        else if ((currentElement != null) && 
              !inHead && (currentElement.getType() == optionTag)
              && (currentElement.getParent().getType() == selectTag)) 
          {
            String value = currentElement.getAttribute("value", (String) null, false);
            String selected = 
                    currentElement.getAttribute("selected", (String) null, false);
            ((InputElement) currentElement.getParent()).addOption(textToken.text, value, 
                    selected, currentElement);
          }
          else
          {
            // Text is only placed when at least two elements are open, so text directly under the
            // root is dropped.
            if (elementStack.size() > 1)
            {
              // preserveWhitespace is false under pre or pre-wrap, which turns off the merging and
              // whitespace skipping below.
              boolean preserveWhitespace = true;
              String elementStyleName =
                (currentElement != null) ? currentElement.getWhiteSpace() : "normal";
              if ("pre".equalsIgnoreCase(elementStyleName) ||
                    "pre-wrap".equalsIgnoreCase(elementStyleName))
              {
                preserveWhitespace = false;
              }
              
              if ((textToken.text != null) && (textToken.text.indexOf(173) >= 0))
              {
                textWritten = true;

                // split the text at soft hyphens
                StringTokenizer st = new StringTokenizer(textToken.text, "\u00AD");
                String part;
                while (st.hasMoreTokens())
                {
                  part = st.nextToken();
                  if (part.trim().length() == 0) { continue; } // skip empty tokens
                  if (st.hasMoreTokens())
                  {
                    // add discretional hyphen, if followed by text
                    char lc = (part != null) ? part.charAt(part.length()-1) : 0;
                    if (Character.isLetterOrDigit(lc))
                    {
                      part = part + '\u00AD';
                    }
                  }
                  new ContentElement(currentElement, 
                      (HashMap) styleStack.peek(), 
                      textKind, part, document, styleBox);
                }
                continue;
              }
              
              // After text was already written in this block, the text is merged into the last
              // text when possible, otherwise added as a new element.
              if (preserveWhitespace && 
                  textWritten && (currentElement instanceof BlockElement)
                    && !currentElement.ignoresWhitespace()) 
              {
                if (!((BlockElement) currentElement).mergeText(textToken.text))
                {
                  new ContentElement(currentElement, 
                      (HashMap) styleStack.peek(), 
                      textKind, textToken.text, document, styleBox);
                }
                continue;
              }
              
              // skip whitespace-only text
              boolean textToBeAdded = true;
              if (preserveWhitespace && (currentElement instanceof BlockElement)
                  && currentElement.hasNoContent())
              {
                textToBeAdded = false;
                for (int ix = 0; ix < textToken.text.length(); ix++)
                {
                  if (!Character.isWhitespace(textToken.text.charAt(ix)))
                  {
                    textToBeAdded = true;
                  }
                }
              }
              
              if (textToBeAdded 
                    && (textToken.text != null) 
                    && (textToken.text.length() > 0))
              {
                textWritten = true;
                
                // separate leading punctuation from the rest of the text
                char firstChar = textToken.text.charAt(0);
                // Leading punctuation and the whitespace after it form their own element: ", and
                // more" becomes ", " and "and more", while a single "." stays whole.
                if ((textToken.text.length() > 1) && (
                    (firstChar == ',') || 
                    (firstChar == '.') || 
                    (firstChar == ';') || 
                    (firstChar == ':') || 
                    (firstChar == '!') ||
                    (firstChar == '?')
                ))
                {
                  int iw = 1;
                  while ((iw < textToken.text.length()) && 
                      Character.isWhitespace(textToken.text.charAt(iw)))
                  {
                    iw++;
                  }
                                    
                  new ContentElement(currentElement, 
                      (HashMap) styleStack.peek(), 
                      textKind, textToken.text.substring(0, iw), 
                      document, styleBox);
                  
                  new ContentElement(currentElement, 
                      (HashMap) styleStack.peek(), 
                      textKind, textToken.text.substring(iw, textToken.text.length()), 
                      document, styleBox);
                  
                }
                else
                {
                  new ContentElement(currentElement, 
                      (HashMap) styleStack.peek(), 
                      textKind, textToken.text, document, styleBox);
                }
              }
            }
          }            
      } 
      else if (token instanceof BreakToken)
      // whitespace
      {
        // In structured mode a break in a block adds an empty text element: once if nothing was
        // written yet, or after written text unless the block already ends with text or is a
        // wrapper or head.
        if (document.isStructuredDocumentGeneration())
        {
          if (currentElement instanceof BlockElement) {
            if (textWritten) {
              
              if (!currentElement.hasTrailingText() 
                      && (currentElement.getType() != wrapperTag)
                      && (currentElement.getType() != headTag)
                  )
              {
                String bring = "";
                
                new ContentElement(currentElement, 
                    (HashMap) styleStack.peek(), 
                    textKind, bring, document, styleBox);
              }
            }
            else
            {
              textWritten = true;
              
              new ContentElement(currentElement, 
                  (HashMap) styleStack.peek(), 
                  textKind, "", document, styleBox);
            }
          }
          
          continue;
        }
        else if (inHead)
        {
          
        } 
        else if ((currentElement != null) && (currentElement.getType() == TEXTAREA)) {
          ((InputElement) currentElement).addOption("\n", 
              "" + currentElement.hashCode(), null, null);
        } 
        else if (!inHead && (elementStack.size() > 1)) 
        {
          boolean preserveWhitespace = true;
          String elementStyleName =
            (currentElement != null) ? currentElement.getWhiteSpace() : "normal";
          if ("pre".equalsIgnoreCase(elementStyleName) ||
                "pre-wrap".equalsIgnoreCase(elementStyleName))
          {
            preserveWhitespace = false;
          }
          // Under pre or pre-wrap a break becomes a line break element, except directly in a table
          // or row, where it is dropped.
          if (!preserveWhitespace) {
            if ((currentElement!=null)
                && (currentElement.getType()!=TABLE) 
                && (currentElement.getType()!=rowTag)) 
            {
              new LineBreakElement(currentElement, emptyMap, document);
            }
            continue;
          } 
          else if (currentElement instanceof BlockElement && 
                    !currentElement.ignoresWhitespace()) 
          {
            if (textWritten) {
              if (!currentElement.hasTrailingText() 
                  && (currentElement instanceof BlockElement) 
                      && (currentElement.getType() != wrapperTag)
                      && (currentElement.getType() != headTag)
                  )
              {
                new ContentElement(currentElement, 
                    (HashMap) styleStack.peek(), 
                    textKind, " ", document, styleBox);
              }
              
              continue;
            }
            
            // not yet used in this parent block
            textWritten = true;
            new ContentElement(currentElement, 
              (HashMap) styleStack.peek(), 
                textKind, " ", document, styleBox);
            
            continue;
          } 
        }
        
      }
      
    } // tokens loop
    
    // Rows are only built when a TOC table exists and headings were found; each heading goes
    // through addTocRow in document order before the table is completed and handed to the
    // document.
    if (tocTable != null && !tocHeadings.isEmpty())
    {
      document.setTocDefined(true); // got a ToC table (to be filled)
      
      String numPlaceHolder = document.getTocNumPlaceholder();
      BlockElement tocRow;
      for (final Iterator i = tocHeadings.iterator(); i.hasNext();)
      {
        tocRow = (BlockElement) i.next();
        addTocRow(tocTable, tocRow, tocHeadingStyles, numPlaceHolder, tocDebugOn);
      }
      
      tocTable.complete();
      document.setTocTable(tocTable);
    }
        
    // Timing line for the finished tree.
    profile("structured");
    
    if (null != this.progressMeter)
    {
      this.progressMeter.update(30, null);
    }
    
    return document;
    
  } // build document

  /**
   * Is any runtime support of Java Canvas requested?
   * 
   * @return true, if enabled and class found
   */
  private boolean canvasInterpreterEnabled()
  {
    // The properties entry is checked first; the system property is consulted only when that entry
    // is not "true".
    String canvasEnabled = null;
    if ((null != this.properties))
    {
      canvasEnabled = 
        this.properties.getProperty("pd4ml.enable.canvas.interpreter");
    }
    
    if (!"true".equalsIgnoreCase(canvasEnabled)  )
    {
      try
      {
        // Reading the system property can throw a SecurityException, which leaves the interpreter
        // disabled.
        canvasEnabled = System.getProperty("pd4ml.enable.canvas.interpreter");
      }
      catch (Throwable t)
      {
        if (this.debug)
        {
          System.out.println("pd4ml warning: cannot read environment variables");
        }
      }
    }
    
    if (!"true".equalsIgnoreCase(canvasEnabled))
    {
      return false;
    }
    
    // get PD4CanvasHandler class
    Class canvasHandlerClass = null;
    try
    {
      try
      {
        // The handler class is looked up in the default package, first by Class.forName, then by
        // the thread context class loader, then by the class loader of ResourceCache; any
        // Exception from the lookup disables the interpreter.
        canvasHandlerClass = Class.forName ("PD4CanvasHandler");
      }
      catch (ClassNotFoundException cnfe)
      {
        try
        {
          canvasHandlerClass = Thread.currentThread().getContextClassLoader().
            loadClass ("PD4CanvasHandler");
        }
        catch (ClassNotFoundException e)
        {
          // try the class loader of the resource cache class
          ClassLoader cl = ResourceCache.class.getClassLoader();
          canvasHandlerClass = cl.loadClass("PD4CanvasHandler");
        }
      }
    }
    catch (Exception e)
    {
      return false;
    }
    
    if (null == canvasHandlerClass)
    {
      return false;
    }
    
    return true;
  }
  
  /**
   * With paint true it parses the entries whose deferred flag is false, with paint false the
   * deferred ones, so each entry is parsed exactly once across the two calls.
   */
  private void applyMoreStyles(boolean paint)
  {
    if (this.moreStyles == null) return;
    URL base = null;
    for (int n=0; n<this.moreStyles.length; n++) {
      AdditionalStyle as = this.moreStyles[n];
      if (as == null) {
        break;
      }
      
      if (as.deferred != paint) {
        base = this.documentBase;
        try {
          base = new URL(this.documentBase, "addStyle["+n+"]");
        } catch (MalformedURLException e1) {
        }

        String cssCode = null;
        boolean urlStyle = false;
        // A URL entry uses its own URL as base and a null source label; an unreadable URL skips
        // only that entry.
        if (as.hasUrl()) {
          base = as.url;
          urlStyle = true;
          logMessage("loading additional CSS file "+base.toString());

          byte[] ba = 
          this.resourceCache.getObject(base.toString());

          if (ba == null) {
            logMessage("can not read "+base.toString());
            continue;
          }
          
          cssCode = new String(ba);
        } else {
          cssCode = as.css;
        }

        try {
          // Inline entries are labelled ":n"; no media set is passed, and parse errors are printed
          // even without debug.
          this.cssProcessor.parse(
              cssCode, base, null, (urlStyle)?null:":"+n);
        }
        catch (Throwable e) {
          System.err.println("processing "+base.toString());
          e.printStackTrace(System.err);
        }
      }
    }
  }
  
  /**
   * @param tocTableHolder TOC table
   * @param heading heading to add a row for
   * @param tocHeadingStyles styles of the TOC table
   * @param pageNumberMark page number placeholder
   * @param isDebug TOC debug output requested
   */
  private void addTocRow(
        TableElement tocTableHolder, 
        BlockElement heading, 
        HashMap tocHeadingStyles,
        String pageNumberMark,
        final boolean isDebug)
  {
    // Debug output needs both the TOC debug request and parser debug; non-heading elements are
    // skipped.
    final boolean debugOn = isDebug & debug;
    int headingLevel = 0;
    if (heading.getType() == heading1Tag) { headingLevel = 1;}
    else if (heading.getType() == heading2Tag) { headingLevel = 2;}
    else if (heading.getType() == heading3Tag) { headingLevel = 3;}
    else if (heading.getType() == heading4Tag) { headingLevel = 4;}
    else if (heading.getType() == heading5Tag) { headingLevel = 5;}
    else if (heading.getType() == heading6Tag) { headingLevel = 6;}
    else
    {
      return;
    }
    
    // A heading without a destination name gets no row; the caption is the heading text.
    final String tocHeadingCaption = heading.getText();
    final String tocHeadingDestination = heading.getAttribute("pd4ml-destination-name", (String) null, false);
    
    if (tocHeadingDestination == null)
    {
      return;
    }
    
    // row 
    Stack elementStack = new Stack();
    elementStack.push(tocTableHolder);
    Stack styleStack = new Stack();
    styleStack.push(tocHeadingStyles);
    
    // row style

    AttributeList templateTableRowStyle = new AttributeList();
    // Class names follow the heading level, so an h2 row is styled by ptoc2-row.
    templateTableRowStyle.setAttribute("class", "ptoc"+headingLevel+"-row");
    
    cssProcessor.pushElement(rowTag, templateTableRowStyle);
    HashMap rowStyle = 
      getElementStyle(rowTag, templateTableRowStyle, elementStack);
    // A null element type skips the table-specific resets in computeStyle.
    styleStack.push(computeStyle(heading.getDocument(), null, TABLE, 
        (HashMap) styleStack.peek(), rowStyle, true));
    DomNode tocRow = 
      Element2.create(tocTableHolder, rowStyle, rowTag, 
              tocTableHolder.getDocument(), null, null, null);
    tocRow.setClassName("ptoc"+headingLevel+"-row");
    elementStack.push(tocRow);

    // One AttributeList is reused for every synthesized tag and cleared between them.
    templateTableRowStyle.clear();
    
    if (debugOn) System.out.println("<tr class=ptoc"+headingLevel+"-row>");
    
    // A pd4toc attribute containing nopagenum makes a caption-only row: empty page number,
    // -justcaption class names and no dot leader.
    String pdfa = heading.getAttribute("pd4toc", "");
    boolean justCaption = (pdfa.indexOf("nopagenum") >= 0);
    
    if (justCaption) 
    {
      templateTableRowStyle.setAttribute("class", "ptoc-left-col-justcaption");
      pageNumberMark = ""; 
    } 
    else
    {
      templateTableRowStyle.setAttribute("class", "ptoc-left-col");
    }
    
    // left cell style
    cssProcessor.pushElement(cellTag, templateTableRowStyle);
    HashMap leftCellStyle = getElementStyle(cellTag, templateTableRowStyle, elementStack);
    styleStack.push(computeStyle(heading.getDocument(), null, rowTag, 
        (HashMap) styleStack.peek(), leftCellStyle, true));
    DomNode leftCellTocRow = 
      Element2.create(tocRow, leftCellStyle, cellTag, 
              tocTableHolder.getDocument(), null, null, null);
    if (leftCellTocRow != null)
    {
      if (justCaption)
      {
        leftCellTocRow.setClassName("ptoc-left-col-justcaption");
      }
      else
      {
        leftCellTocRow.setClassName("ptoc-left-col");
      }
    }
    elementStack.push(leftCellTocRow);
    
    if (debugOn) 
    {
      if (justCaption) 
      {
        System.out.print("    <td class=ptoc-left-col-justcaption>");
      } 
      else
      {
        System.out.print("    <td class=ptoc-left-col>");
      }
    }
    
    // left cell (hyperlink and style for flow wrapper) 
    templateTableRowStyle.clear();
    // The link exists only as a style layer on the style stack; no element is created, so its
    // style reaches the caption through inheritance.
    templateTableRowStyle.setAttribute("href", "#"+tocHeadingDestination);
    templateTableRowStyle.setAttribute("pd4ml-anchor-href", "#"+tocHeadingDestination);
    templateTableRowStyle.setAttribute("class", "ptoc-link");
    cssProcessor.pushElement(hyperlinkTag, templateTableRowStyle);
    HashMap leftCellHyperlinkStyle = 
      getElementStyle(hyperlinkTag, templateTableRowStyle, elementStack);
    styleStack.push(computeStyle(heading.getDocument(), null, cellTag, 
        (HashMap) styleStack.peek(), leftCellHyperlinkStyle, true));
    if (debugOn) System.out.print("<a class=ptoc-link href=\"#"+tocHeadingDestination+"\">");
    
    templateTableRowStyle.clear();
    templateTableRowStyle.setAttribute("class", "ptoc"+headingLevel+"-style-left");
    
    cssProcessor.pushElement(absoluteBlockTag, templateTableRowStyle);
    HashMap leftCellFlowStyle = 
      getElementStyle(absoluteBlockTag, templateTableRowStyle, elementStack);
    styleStack.push(computeStyle(heading.getDocument(), null, cellTag, 
        (HashMap) styleStack.peek(), leftCellFlowStyle, true));
    
    // The flow wrapper inside the left cell holds the caption and dot leader.
    DomNode leftCellHyperlinkFlow = 
      Element2.create(leftCellTocRow, leftCellFlowStyle, absoluteBlockTag, 
         tocTableHolder.getDocument(), null, null, null);
    
    if (null != leftCellHyperlinkFlow)
    {
      leftCellHyperlinkFlow.setClassName("ptoc"+headingLevel+"-style-left");
    }
    
    elementStack.push(leftCellHyperlinkFlow);
    
    // insert toc entry
    new ContentElement(leftCellHyperlinkFlow, (HashMap) styleStack.peek(), 
        textKind, tocHeadingCaption, tocTableHolder.getDocument(), null);
    
    // fill to full row with dots
    {
      templateTableRowStyle.clear();
      
      if (justCaption) 
      {
        templateTableRowStyle.setAttribute("nopagenum", "true");
        if (debugOn) System.out.print(
            "<div class=ptoc"+headingLevel+
            "-style-left nopagenum=true>" +
            tocHeadingCaption);
      } 
      else
      {
        
      // The dot leader follows the caption in the same flow wrapper, created with its own element
      // style dotStyle.
      cssProcessor.pushElement(dotsTag, templateTableRowStyle);
      HashMap dotStyle = 
        getElementStyle(dotsTag, templateTableRowStyle, elementStack);
      computeStyle(heading.getDocument(), null, absoluteBlockTag, 
          (HashMap) styleStack.peek(), dotStyle, true);
      Element2.create(leftCellHyperlinkFlow, dotStyle, dotsTag, 
          tocTableHolder.getDocument(), null, null, null);
      
      if (debugOn) System.out.print("<div class=ptoc"+headingLevel+
          "-style-left>"+tocHeadingCaption+"<pd4ml-dots>");
      
      cssProcessor.popElement(); // dotsTag
      }
    }
    
    // clean up
    styleStack.pop(); // absoluteBlockTag
    styleStack.pop(); // hyperlinkTag
    styleStack.pop(); // cellTag

    elementStack.pop(); // absoluteBlockTag
    elementStack.pop(); // cellTag
    
    cssProcessor.popElement(); // absoluteBlockTag
    cssProcessor.popElement(); // hyperlinkTag
    cssProcessor.popElement(); // cellTag
        
    if (debugOn) System.out.println("</div></a></td>");
    
    // second col for page number
    templateTableRowStyle.clear();
    // The right column mirrors the left one with -right class names and holds the page number.
    if (justCaption)
    {
      templateTableRowStyle.setAttribute("class", "ptoc-right-col-justcaption");
      if (debugOn) System.out.print("    <td class=ptoc-right-col-justcaption>");
    }
    else
    {
      templateTableRowStyle.setAttribute("class", "ptoc-right-col");
      if (debugOn) System.out.print("    <td class=ptoc-right-col>");
    }
    
    // right cell style
    cssProcessor.pushElement(cellTag, templateTableRowStyle);
    HashMap rightCellStyle = getElementStyle(cellTag, templateTableRowStyle, elementStack);
    styleStack.push(computeStyle(heading.getDocument(), null, rowTag, 
        (HashMap) styleStack.peek(), rightCellStyle, true));
    DomNode rightCellTocRow = 
      Element2.create(tocRow, rightCellStyle, cellTag, 
              tocTableHolder.getDocument(), null, null, null);
    if (rightCellTocRow != null)
    {
      if (justCaption)
      {
        rightCellTocRow.setClassName("ptoc-right-col-justcaption");
      }
      else
      {
        rightCellTocRow.setClassName("ptoc-right-col");
      }
    }
    
    
    elementStack.push(rightCellTocRow);

    // right cell (hyperlink and style for flow wrapper) 
    templateTableRowStyle.clear();
    templateTableRowStyle.setAttribute("href", "#"+tocHeadingDestination);
    templateTableRowStyle.setAttribute("pd4ml-anchor-href", "#"+tocHeadingDestination);
    templateTableRowStyle.setAttribute("class", "ptoc-link");
    cssProcessor.pushElement(hyperlinkTag, templateTableRowStyle);
    HashMap rightCellHyperlinkStyle = 
      getElementStyle(hyperlinkTag, templateTableRowStyle, elementStack);
    styleStack.push(computeStyle(heading.getDocument(), null, cellTag, 
        (HashMap) styleStack.peek(), rightCellHyperlinkStyle, true));
    if (debugOn) System.out.print("<a class=ptoc-link href=\"#"+tocHeadingDestination+"\">");

    templateTableRowStyle.clear();
    templateTableRowStyle.setAttribute("class", "ptoc"+headingLevel+"-style-right");
    
    cssProcessor.pushElement(absoluteBlockTag, templateTableRowStyle);
    HashMap rightCellFlowStyle = 
      getElementStyle(absoluteBlockTag, templateTableRowStyle, elementStack);
    styleStack.push(computeStyle(heading.getDocument(), null, cellTag, 
        (HashMap) styleStack.peek(), rightCellFlowStyle, true));
    DomNode rightCellHyperlinkFlow = 
      Element2.create(rightCellTocRow, rightCellFlowStyle, absoluteBlockTag,
          tocTableHolder.getDocument(), null, null, null);
    
    if (rightCellHyperlinkFlow != null)
    {
      rightCellHyperlinkFlow.setClassName(
          "ptoc"+headingLevel+"-style-right");
    }
    elementStack.push(rightCellHyperlinkFlow);
    
    if (debugOn) System.out.println("<div class=ptoc"+headingLevel+
        "-style-right>XXX</div></a></td>\n</tr>");
    
    // insert page number placeholder
    ContentElement tocPageNumMark = 
      new ContentElement(rightCellHyperlinkFlow, 
          (HashMap) styleStack.peek(), 
          textKind, pageNumberMark, tocTableHolder.getDocument(), null);
    
    // The placeholder element is registered with the document under the heading's destination
    // name.
    tocTableHolder.getDocument()
        .addTocPageEntry(tocHeadingDestination, tocPageNumMark);

    // Closes the right-side chain and finally the row pushed at the start.
    cssProcessor.popElement(); // absoluteBlockTag 
    cssProcessor.popElement(); // hyperlinkTag
    cssProcessor.popElement(); // cellTag
    cssProcessor.popElement(); // rowTag
    
  }
  
  /* computeStyle with inherited background handling enabled */
  private HashMap computeStyle(
            Document document, 
            ElementType elementType, 
            ElementType parentElementType, 
            HashMap inheritedStyle, 
            HashMap elementStyle, 
            boolean inheritPositioning)
  {
    // Convenience form that always applies the background-color rule for block parents.
    return computeStyle(document, elementType, parentElementType, inheritedStyle, elementStyle, inheritPositioning, true);
  }
  
  /**
   * Builds the style a child inherits: a copy of the inherited map, adjusted for background and
   * tables, overlaid with the element's inheritable properties.
   */
  private HashMap computeStyle(
            Document document, 
            ElementType elementType, 
            ElementType parentElementType, 
            HashMap inheritedStyle, 
            HashMap elementStyle, 
            boolean inheritPositioning,
            boolean inheritedBackground)
  {
    HashMap s = null;
    
    
    if (inheritedStyle != null)
    {
      s = (HashMap) inheritedStyle.clone();
    }
    
    if (s != null)
    {
      // A block parent's background color is not inherited.
      if (inheritedBackground)
      {
        if (parentElementType != null)
        {
          if (parentElementType.isBlock())
          {
            // background color is not inherited from a block parent
            s.remove("background-color");
          }
        }
      }
      
      if (elementType != null)
      {
        // A table drops inherited white-space and text-align, and drops font-size and font-family
        // unless the inherited white-space is pre; inherited {white-space: pre, font-size: 12}
        // keeps font-size 12.
        if (elementType == TABLE)
        {
          String parentWhiteSpace = (String) s.get("white-space");
          if (parentWhiteSpace != null)
          {
            s.remove("white-space");

            if (!"pre".equals(parentWhiteSpace))
            { 
              s.remove("font-size");
              s.remove("font-family");
            }
          }
          else
          {
            s.remove("font-size");
            s.remove("font-family");
          }
          
          if ((String) s.get("text-align") != null)
          {
            s.remove("text-align");
          }
        }
      }
    
    }
    
    // Only inheritable properties are copied from the element style, so the map returned here
    // describes what children inherit rather than the element itself.
    for (final Iterator si = elementStyle.keySet().iterator(); si.hasNext();)
    {
      String styleName = (String) si.next();

      if (s == null)
      {
        s = new HashMap(elementStyle.size()); // initial size
      }
      
      if ("font-size".equals(styleName))
      {
        Object obj = elementStyle.get(styleName);
        
        // A length font-size is converted with toPixels against the inherited size, or the
        // document base font size when none is inherited; with v370 compatibility a table converts
        // against the base size; without any inherited map the length is kept as is.
        if (obj instanceof CssUnits.Length)
        {
          if (elementType != null)
          {
            if ((elementType == TABLE) &&
                (this.v370Compatibility))
            {
              int value = 
                ((CssUnits.Length) obj).toPixels(document.getBaseFontSize());
              s.put(styleName, new Integer(value));
              continue;
            }
          }
          
          if (inheritedStyle != null)
          {
            Object inheritedObj = 
              (inheritedStyle != null) ? inheritedStyle.get("font-size") : null;
            if (inheritedObj == null)
            {
              inheritedObj = new Integer(document.getBaseFontSize());
            }
            if (inheritedObj instanceof Integer)
            {
              int inheritedSize = ((Integer) inheritedObj).intValue();
              CssUnits.Length fs = (CssUnits.Length) obj;
              int value = fs.toPixels(inheritedSize);
              s.put(styleName, new Integer(value));
              continue;  
            }
          }
        }
        
        if (obj instanceof String)
        {
          // An inherit value leaves the inherited entry unchanged.
          if ("inherit".equals(obj))
          {
            // do not put in current style map
            continue;
          }
        }
      }
      
      // An inherited display: none cannot be overridden by a descendant.
      if ("display".equals(styleName))
      {
        if ("none".equals(s.get(styleName)))
        // inherited 'none' is not overwritten
        {
          continue;
        }
      }
      
      // background-color is not inheritable in general, but absolute, background and hyperlink
      // tags still pass theirs on.
      if (!CssProcessor.isInheritable(styleName)) { 
        if (!(
            ((elementType == absoluteTag) 
            || (elementType == backgroundTag)
            || (elementType == hyperlinkTag))
            && "background-color".equals(styleName) 
        )) {
          continue;
        }
      }
      
      // apply flat style map
      s.put(styleName, elementStyle.get(styleName));
    }
    
    // Positioning offsets are not passed on when requested, so children are not positioned like
    // their parent.
    if (inheritPositioning && (s != null))
    {
      s.remove("position");
      s.remove("left");
      s.remove("right");
      s.remove("top");
      s.remove("bottom");
    }
    
    // Only when there was no inherited map and the element style was empty is the shared empty map
    // returned.
    if (s == null)
    {
      s = emptyMap;
    }
    
    return s;
  }
  
  /**
   * Returns the element's own style: attributes mapped by the CssProcessor, overlaid with CSS
   * rules resolved against the processor's current element stack, so the caller must have pushed
   * the element first.
   */
  private HashMap getElementStyle(ElementType tagName, AttributeList attributes, Stack elementStack)
  {
    String elementId = null;
    String elementClass = null;
    String elementStyleClass = null;
    
    HashMap elementStyle = new HashMap(attributes == null ? 0 : attributes.getLength());
    
    if (attributes != null)
    {
      for (int n = 0; n < attributes.getLength(); n++)
      {
        String attributeName = attributes.getQName(n);
        String attributeValue = attributes.getValue(n);

        if (attributeValue != null)
        {
          // Attribute values are entity-decoded; id and class are also kept in the map, and
          // attributes without a value are stored as undefined.
          attributeValue = PdfStreams.decodeEntities(attributeValue);
          
          if (attributeName.equals("id"))
          {
            elementId = attributeValue;
          }
          else if (attributeName.equals("class"))
          {
            elementClass = attributeValue.trim();
          }
          else if (attributeName.equals("style"))
          {
            // Several style attributes are concatenated with semicolons, so "a:1" then "b:2" gives
            // "a:1;b:2"; the inline style is kept out of the attribute map except for groupTagD.
            String styleCode = null;
            if (elementStyleClass != null)
            {
              styleCode = elementStyleClass;
              if (!styleCode.endsWith(";"))
              {
                styleCode += ";";
              }

              styleCode += attributeValue.trim();
            }
            else
            {
              styleCode = attributeValue.trim();
            }
            
            elementStyleClass = styleCode;
            
            if (tagName == TagRegistry.groupTagD)
            {
              elementStyle.put(attributes.getQName(n), attributeValue);
            }
            
            continue;
          }
        }
        else
        {
          attributeValue = "undefined";
        }
        
        elementStyle.put(attributes.getQName(n), attributeValue);
      }
      
      // applyAttributes runs only when attributes exist; an attribute-less styledEmptyTag still
      // gets its defaults from a null map.
      elementStyle = cssProcessor.applyAttributes(tagName, elementStyle);
    }
    else
    {
      if( tagName == styledEmptyTag )
      {
        elementStyle = cssProcessor.applyAttributes(tagName, (HashMap) null);
      }
    }
    
    // get styles from cache
    final String styleCacheKey =
    new StringBuffer().append(tagName).append("&&&")
      .append(elementClass).append("&&&")
      .append(elementId).append("&&&")
      .append(elementStyle.toString()).append("&&&")
      .append(elementStyleClass).toString();
    HashMap cachedStyle = (HashMap) styleCache.get(styleCacheKey);
        
    // Resolved rules overwrite attribute values with the same key.
    elementStyle.putAll(cssProcessor.resolveStyle(elementStyleClass));

    
    // A cached map is reused only when it has the same size and every key has an equal value;
    // otherwise the new map replaces the entry.
    if ((cachedStyle != null) && (cachedStyle.size() == elementStyle.size()))
    {
      boolean sameStyles = true;
      for (final Iterator ik = elementStyle.keySet().iterator(); ik.hasNext();)
      {
        final Object key = ik.next();
        final Object val = elementStyle.get(key);
        final Object cachedVal = cachedStyle.get(key);
        if ((cachedVal == null) || !(cachedVal.equals(val)))
        {
          sameStyles = false;
          break;
        }
      }
      if (sameStyles)
      {
        return cachedStyle;
      }
    }
    
    // store styles to cache
    styleCache.put(styleCacheKey,elementStyle);
    
    return elementStyle;
  }
  
  /**
   * Parse HTML input. 
   * 
   * @param pr parse attempt counter
   * @param encoding input charset
   * @param m true if the charset given by the source is ignored
   * @return parse result
   * @throws UnsupportedEncodingException
   * @throws IOException
   * @throws ParseException
   */
  public ParseResult parse(int pr, String encoding,
      boolean m) throws UnsupportedEncodingException, IOException,
      ParseException
  {
    // The counter allows two attempts: parse(1) runs with pr 2, a charset change recalls parse(2),
    // which runs with pr 3, and a further call would fail here.
    if (pr++ > 2) {
      throw new UnsupportedEncodingException(
          "can not parse '"+encoding+"' encoded document"
          );
    }
    
    String contentEncoding = null;
    // For a source URL the bytes are fetched on every attempt; java: and https: URLs get their own
    // providers, with the legacy HTTPS provider on older runtimes, and any other URL goes to the
    // HTTP provider.
    if (sourceUrl != null) {
      byte[] ba = null;
      String s = sourceUrl.toString();

      ResourceProvider rp;
      if (s.toLowerCase().startsWith("java:")) {
        rp = new JavaResourceProvider();
      } else {
        if (s.toLowerCase().startsWith("https:")) {
          if (PD4Device.isVersionOlder14()) {
            rp = new LegacyHttpsResourceProvider();              
          } else {
            rp = new HttpsResourceProvider();              
          }
        } else {
          rp = new HttpResourceProvider();
        }
      }
      if (httpErrors) {
        rp.enable404();
      }
      // Cookies, proxy and basic authentication settings come from the parser's manager and
      // properties.
      rp.setCookies(this.cookieManager);
      if (this.properties != null) {
        rp.setProxy(this.properties.getProperty("pd4ml.http.proxy"));
        rp.setBasicAuthentication(this.properties.getProperty("pd4ml.basic.authentication"));
      }
      
      try {
        try {
          ba = rp.getResourceAsBytes(s, this.debug);
        } catch (IOException ioeUC) {
          // An IOException with the message "older ssl version" triggers one more fetch through
          // the legacy HTTPS provider; other IOExceptions are logged and rethrown.
          if ("older ssl version".equals(ioeUC.getMessage())) {
            rp = new LegacyHttpsResourceProvider();
            rp.setCookies(this.cookieManager);
            if (this.properties != null) {
              rp.setProxy(this.properties.getProperty("pd4ml.http.proxy"));
            }
            ba = rp.getResourceAsBytes(s, this.debug);
          } else {
            throw ioeUC;
          }
        }
        // A null body is reported as an IOException, which buildDocument turns into a null
        // document.
        if (ba == null) {
          throw new IOException("empty content: "+s);
        }
        contentEncoding = rp.getEncoding();
      } catch (IOException e1) {
        logMessage(s+" not found.");
        throw e1;
      }
      
      ByteArrayInputStream bais = new ByteArrayInputStream(ba);
      // The HTTP header encoding is adopted only on the first attempt, where pr is 2, and only
      // when the source charset is not ignored.
      if (!m && (null != contentEncoding) && (pr == 2)) {
        encoding = contentEncoding;
        this.setEncoding(encoding);
        logMessage("using content encoding from HTTP header: " + encoding);
      }

      // Without an encoding the platform default charset is used and its name recorded.
      if (encoding == null) {
        InputStreamReader isr = new InputStreamReader(bais);
        this.reader = isr;
        encoding = isr.getEncoding();
      }
      else {
        
        // Gzipped content is unwrapped before decoding, except on older runtimes.
        if (rp.isGzipped() && !PD4Device.isVersionOlder14()) {
          // content GZIP-ped
          logMessage("content gzipped");
          GZIPInputStream gis = new GZIPInputStream(bais);
          this.reader = new InputStreamReader(gis, encoding);
        } else {
          // An unknown charset name falls back to the platform default instead of failing.
          try
          {
            InputStreamReader isr = new InputStreamReader(bais, encoding);
            this.reader = isr;
          }
          catch (UnsupportedEncodingException e)
          {
            logMessage("unsupported encoding: " + encoding);
            InputStreamReader isr = new InputStreamReader(bais);
            this.reader = isr;
            encoding = isr.getEncoding();
          }
        }
      }
    }
    
    // For direct input this reads the reader given to the constructor.
    HtmlTokenizer p = 
      new HtmlTokenizer(reader, encoding, m);
    
    try
    {
      ParseResult parsingResult = p.parse();
      
      // The reader is closed after a successful parse and the encoding used is stored for
      // buildDocument.
      this.reader.close();
      
      this.setEncoding(encoding);
      
      return parsingResult;
    }
    catch (ParseException e)
    {
      // A ParseException whose message starts with "ENCODING_CHANGE: " carries the charset
      // declared in the markup after that prefix; any other ParseException is rethrown.
      String errorMessage = e.getMessage();
      if ((errorMessage != null) 
         && (errorMessage.startsWith("ENCODING_CHANGE: ")))
      {
        String newEncoding = 
          errorMessage.substring(
              "ENCODING_CHANGE: ".length());
        
        // Direct input must be rewound with reset, which a StringReader supports; URL input is
        // closed because the next attempt fetches the bytes again.
        if (null == sourceUrl)
        {
          // the reader was given directly: try to reset it
          try
          {
            this.reader.reset();
          }
          catch (IOException ioe)
          {
            throw new IOException(
                "can not change default encoding "+encoding+" to "+newEncoding+
                " as specified in the source HTML: "+
                "the given input stream reader does not support reset()");
          }
        }
        else
        {
          this.reader.close();
        }
        
        logMessage("new parse attempt with: " + newEncoding);
                    
        this.setEncoding(newEncoding);
        // The retry passes true so the source charset is ignored, which keeps the tokenizer from
        // requesting another change.
        return parse(pr, newEncoding, true);
      }
      else
      {
        throw e;
      }
    }
  }

  /**
   * Prints only in debug mode.
   */
  private void logMessage(String msg)
  {
    if (this.debug)
    {
      System.out.println(msg);
    }
  }
  
  /**
   * Calculate time elapsed until this method 
   * called, then prints given message. 
   * 
   * @param s message
   */
  public void profile(String s)
  {
    // Prints milliseconds since initialize finished, followed by the message.
    if (profiling)
    {
      System.out.println((System.currentTimeMillis() - this.startTime)+": "+s);
    }
  }
  
  /**
   * Read by buildDocument when calling parse.
   */
  public boolean isIgnoreCharset()
  {
    return ignoreCharset;
  }

  /**
   * Ignore documents character set specified 
   * by &lt;meta http-equiv="content-type" 
   * content="text/html; charset=<set>"&gt; 
   * tag. 
   * 
   * @param ignoreCharset default is false (respect
   *    documents character set)
   */
  public void setIgnoreCharset(boolean ignoreCharset)
  {
    this.ignoreCharset = ignoreCharset;
  }

  /**
   * Holds the default before parsing and the encoding actually used afterwards.
   */
  public String getEncoding()
  {
    return encoding;
  }

  /**
   * Also called by parse itself, so a value set before buildDocument may be replaced.
   */
  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }
  
  /**
   * Get cache associated with this parser.
   * 
   * @return resource cache
   */
  public ResourceCache getCache()
  {
    // The cache is shared with the CssProcessor and with every document this parser builds.
    return resourceCache;
  }

  /**
   * @return document base URL 
   */
  public URL getDocumentBase()
  {
    // After buildDocument this may be a URL taken from a <base> tag or the file:. fallback.
    return this.documentBase;
  }

  /**
   * @return additional styles
   */
  public AdditionalStyle[] getMoreStyles()
  {
    return moreStyles;
  }

  /**
   * see {@link #getMoreStyles()}
   * 
   * @param moreStyles - store (array reference)
   */
  public void setMoreStyles(AdditionalStyle[] moreStyles)
  {
    // Must be set before buildDocument, which reads the array in its two applyMoreStyles calls.
    this.moreStyles = moreStyles;
  }

  public boolean isStructuredDocumentGeneration()
  {
    return structuredGeneration;
  }

  /**
   * @param structuredGeneration create structured document
   */
  public void setStructuredDocumentGeneration(boolean structuredGeneration)
  {
    // Must be set before buildDocument, which copies it into the new document.
    this.structuredGeneration = structuredGeneration;
  }

  /**
   * @param progressMeter progress meter
   */
  public void setProgressMeter(ProgressMeter progressMeter)
  {
    // Must be set before buildDocument to receive its progress updates.
    this.progressMeter = progressMeter;
  }
  
  /**
   * One extra stylesheet, given either as CSS text or as a URL; deferred entries are parsed at the
   * body start tag, after the document's own styles, and the others before them.
   */
  public static class AdditionalStyle {
    public boolean deferred = false;
    public String css;
    public URL url;
    public AdditionalStyle(URL url, boolean deferred) {
      this.url = url;
      this.deferred = deferred;
    }
    public AdditionalStyle(String css, boolean deferred) {
      this.css = css;
      this.deferred = deferred;
    }
    /**
     * A URL entry takes precedence; its css field is then not read.
     */
    boolean hasUrl() {
      return (null != this.url);
    }
  }
}
