/*
 * Fetches resource bytes, decoded images and font metrics for document rendering, and keeps them
 * in memory between calls. The constructor reads configuration from system properties first, then
 * from the supplied Properties. getImage turns a name into a cache key and checks the list of
 * known misses, then the shared cache and the per-instance cache, and fetches bytes only when none
 * of these hold the image. getObject does the fetching: it normalizes the name, checks the allowed
 * location, may append a session id, tries any extra loader classes, and otherwise picks a
 * ResourceProvider by URL scheme. setHttpRequest must be called before fetching for the servlet
 * provider to be used.
 */
package org.wellarel.cache;

import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellarel.font.FontRegistry;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.IncludeElement;
import org.wellarel.html.doc.css.CssUnits;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.parser.UrlNormalizer;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfBaseWriter;

public class ResourceCache {

  /**
   * Static, so every instance reads and writes the same entries; the map is synchronized. Values
   * are SoftReferences, so the garbage collector may clear entries under memory pressure and every
   * reader must handle a cleared reference. Image keys carry an "IMAGE+" prefix; raw byte keys are
   * the decorated resource name.
   */
  private static Map sharedCache = Collections.synchronizedMap(new HashMap());

  /**
   * Per-instance soft-reference cache for names that isCacheable marks as private, plus images
   * that only loaded after a retry without the session id.
   */
  private HashMap privateCache = new HashMap();

  /**
   * Font faces keyed by the string built in getFontMetrics; these are held directly, not through
   * soft references.
   */
  private Map fontMetricsCache = new HashMap();

  private HashMap sizeConverterCache = new HashMap();

  /**
   * Targets of "cid:" names, keyed by the part after "cid:". Created on the first
   * addInlineResource call and dropped by cleanInlineResources.
   */
  private HashMap inlineResources;

  /**
   * Comma-separated class names that getObjectAlternativeWay tries in order.
   */
  private String extraResourceLoaders;

  /**
   * Names and keys whose load failed. They are consulted only while cacheEnabled is true. Private
   * resources are never added, so they are fetched again on each call.
   */
  private ArrayList missingResources = new ArrayList();

  public boolean cacheEnabled;

  public boolean debug = false;

  /**
   * Lower-cased, trimmed entries from the comma-separated constructor argument; empty when the
   * argument is null.
   */
  private String[] ignoredTypes;

  private String[] allowedTypes;

  private String sessionId;

  /**
   * Inserted into URLs as ";name=id" when a session id is known.
   */
  private String sessionIdParam = "jsessionid";

  private boolean appendSessionId = true;

  private CookieManager cookieManager;

  private ServletContext servletContext;

  public String ttfDir;

  private String defaultSerif;

  private String defaultSansSerif;

  private String defaultMonospace;

  private Properties properties;

  private boolean pdfa;

  /**
   * When set, getObject rejects any name outside this prefix and any fullName that contains "..".
   */
  private String allowedLocation = null;

  /**
   * HTTP request. Means "this.httpDispatcherEnabled == true".
   */
  protected HttpServletRequest request;

  /**
   * HTTP response. Means "this.httpDispatcherEnabled == true".
   */
  protected HttpServletResponse response;

  /**
   * Whether resources may be loaded through the servlet request. The default is "true";
   * it is disabled when "pd4ml.http.request.dispatcher" is set to "disable".
   */
  protected boolean httpDispatcherEnabled = true;

  /**
   * When true, getObject skips its cache lookup but still stores what it fetches; getImage passes
   * the flag on to CachedImage.
   */
  public boolean cacheImagesInTmpDir = false;

  /**
   * Semicolon-separated directory list. The "$[current.dir]" token is replaced by the user.dir
   * system property.
   */
  private String imageRepository;

  /**
   * Substrings of stylesheet hrefs to skip; see ignoreCSS.
   */
  private ArrayList stylesheetsToOmit;

  private URL documentBase;

  public ResourceCache(String allowed, String ignored, String sessionId,
                       ServletContext servletContext, CookieManager cookieManager, String ttfDir,
                       String serif, String sansSerif, String monospace,
                       Properties properties, boolean cached, boolean debug) {
    // For each boolean flag, a system property is read first, and the Properties value can only
    // switch the flag further in the same direction. For example, if the system property enables
    // the tmp-dir image cache, the Properties file cannot disable it.
    this.properties=properties;
    if(properties!=null) {
      imageRepository=properties.getProperty("pd4ml.image.repository");
      if(imageRepository!=null) {
        try {
          imageRepository=PdfBaseWriter.replaceToken(imageRepository, "$[current.dir]", System.getProperty("user.dir"));
        }catch (Throwable th) {th.printStackTrace();}
      }
      String disabledCss=properties.getProperty("pd4ml.stylesheets.to.omit", null);
      if(disabledCss!=null) {
        // For example, "print.css;ads" gives the two patterns "print.css" and "ads". The list
        // stays null when the property is absent.
        for(StringTokenizer st=new StringTokenizer(disabledCss, ";"); st.hasMoreTokens();) {
          String nxt=st.nextToken();
          if(stylesheetsToOmit==null)
            stylesheetsToOmit=new ArrayList();
          stylesheetsToOmit.add(nxt);
        }
      }
    }
    // Reading system properties is wrapped because it can throw, for example under a security
    // manager. A failure only prints a warning and leaves the defaults in place.
    try {
      extraResourceLoaders=System.getProperty("pd4ml.extra.resource.loaders");
    }catch (Throwable th) {
      System.out.println("pd4ml warning: cannot read environment variables");
    }
    // The Properties value is used only when no system property named the loaders.
    if(extraResourceLoaders==null && properties!=null)
      extraResourceLoaders=properties.getProperty("pd4ml.extra.resource.loaders");
    try {
      if("disable".equalsIgnoreCase(System.getProperty("pd4ml.http.request.dispatcher")))
        this.httpDispatcherEnabled = false;
    }catch (Throwable th) {
      System.out.println("pd4ml warning: cannot read environment variables");
    }
    if(extraResourceLoaders==null && properties!=null && "disable".equalsIgnoreCase(properties.getProperty("pd4ml.http.request.dispatcher")))
      this.httpDispatcherEnabled = false;

    try {
      if("true".equalsIgnoreCase(System.getProperty("pd4ml.cache.images.in.tmp.dir")))
        this.cacheImagesInTmpDir = true;
    }catch (Throwable th) {
    }
    if(properties!=null && "true".equalsIgnoreCase(properties.getProperty("pd4ml.cache.images.in.tmp.dir")))
      this.cacheImagesInTmpDir = true;

    try {
      this.sessionIdParam=System.getProperty("pd4ml.sessionid.varname", "jsessionid" );
      if("false".equalsIgnoreCase(System.getProperty("pd4ml.sessionid.append", "true")))
        this.appendSessionId = false;
    }catch (Throwable th) {
    }
    if(properties!=null && "false".equalsIgnoreCase(properties.getProperty("pd4ml.sessionid.append", "true")))
      this.appendSessionId = false;

    // A value of "false" forces the cached argument to true, which the later inversion turns into
    // cacheEnabled == false.
    try {
      if("false".equalsIgnoreCase(System.getProperty("pd4ml.cache.enable", "true")))
        cached = true;
    }catch (Throwable th) {
    }
    if(properties!=null && "false".equalsIgnoreCase(properties.getProperty("pd4ml.cache.enable", "true")))
      cached = true;

    this.debug=debug;
    cacheEnabled=!cached;
    this.sessionId=sessionId;
    this.cookieManager=cookieManager;
    this.servletContext=servletContext;
    this.ttfDir=ttfDir;
    // Names are trimmed, and blank ones become null, so the font fallback in getFontMetrics treats
    // them as not configured.
    defaultMonospace=monospace==null? null : monospace.trim();
    defaultSansSerif=sansSerif==null? null : sansSerif.trim();
    defaultSerif=serif==null? null: serif.trim();
    if(defaultMonospace!=null && defaultMonospace.length()==0)
      defaultMonospace=null;
    if(defaultSansSerif!=null && defaultSansSerif.length()==0)
      defaultSansSerif=null;
    if(defaultSerif!=null && defaultSerif.length()==0)
      defaultSerif=null;
    // For example, " PNG, gif" becomes {"png", "gif"}. The array is sized from countTokens before
    // the loop, so every slot gets filled.
    if (allowed != null) {
      StringTokenizer st = new StringTokenizer(allowed, ",");
      allowedTypes = new String[st.countTokens()];
      int n=0;
      while (st.hasMoreTokens()) {
        String type = st.nextToken().trim().toLowerCase();
        allowedTypes[n++] = type;
      }
    }
    else
      allowedTypes = new String[0];
    if (ignored != null) {
      StringTokenizer st = new StringTokenizer(ignored, ",");
      ignoredTypes = new String[st.countTokens()];
      int n=0;
      while (st.hasMoreTokens()) {
        String type = st.nextToken().trim().toLowerCase();
        ignoredTypes[n++] = type;
      }
    }
    else
      ignoredTypes = new String[0];

    if(properties!=null)
      allowedLocation=properties.getProperty("pd4ml.allowed.resource.location");
  }


  /**
   * Returns a small transparent image, kept in the shared cache.
   */
  public Image getSpacerImage() {
    // Shares the "IMAGE+" key namespace used by getImage, so the spacer lives in the shared cache
    // across all instances.
    String key = "IMAGE+"+"SPACER";
    SoftReference softRef=(SoftReference) sharedCache.get(key);
    Image bufImg=null;
    if(softRef!=null) {
      bufImg=(Image) softRef.get();
      if(bufImg!=null)
        return bufImg;
    }

    // A freshly allocated ARGB buffer has every pixel zero, alpha included, so the 4x4 image is
    // fully transparent. It is rebuilt whenever the soft reference has been cleared.
    bufImg = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
    softRef=new SoftReference(bufImg);
    sharedCache.put(key, softRef);
    return bufImg;
  }

  /**
   * Renders a canvas image with the PD4CanvasHandler class, if it can be loaded.
   * Returns null when the handler yields no image data.
   */
  public CachedImage getDynamicImage(String afterColon, int width, int height, String name, HashMap info, String debugSrc, Vector customParams) {
    try {
      Class handlerClass;
      try {
        // The handler class is looked up by name through Class.forName, then through the thread's
        // context class loader, then through this class's own loader.
        handlerClass= Class.forName("PD4CanvasHandler");
      }
      catch (ClassNotFoundException fnf) {
        try { // fall back to the context class loader, then to this class's loader
          handlerClass=Thread.currentThread().getContextClassLoader().loadClass("PD4CanvasHandler");
        }
        catch (ClassNotFoundException fnf1) {
          handlerClass=ResourceCache.class.getClassLoader().loadClass("PD4CanvasHandler");
        }
      }

      if(handlerClass==null)
        return null;
      // The loaded class must implement DynamicImageHandler. A failed cast is caught by the
      // generic Exception branch below, which logs it and returns null.
      DynamicImageHandler imh=(DynamicImageHandler) handlerClass.newInstance();

      byte bi[]=imh.getImage(afterColon, width, height, name, info, debugSrc, customParams);
      if(bi==null) {
        return null;
      }
      // The canvas bytes are decoded at the requested width and height and are never put in any
      // cache.
      CachedImage ci=new CachedImage(cacheImagesInTmpDir, debug);
      ci.load(bi, "<canvas>", false, debug, width, height);
      return ci;
    }
    catch (ClassNotFoundException e) {
      log ("External resource loader PD4CanvasHandler not found.");
    }
    catch (InstantiationException e) {
      log ("External resource loader PD4CanvasHandler instantiation exception");
    }
    catch (IllegalAccessException e) {
      log ("External resource loader PD4CanvasHandler illegal access exception");
    }
    catch (Exception e) {
      log ("External resource loader PD4CanvasHandler failed");
      e.printStackTrace();
    }
    return null;

  }

  /**
   * Uses the same string as both the short and the full name, with no canvas size.
   */
  public CachedImage getImage(String resourceName, boolean swingComponent) {
    return getImage(resourceName, resourceName, swingComponent, 0, 0);
  }


  /**
   * @param resourceName image resource
   * @param fullName full resource name (could be only path)
   * @param width used by tag &ltcanvas&gt
   * @param height used by tag &ltcanvas&gt
   */

  public CachedImage getImage(String resourceName, String fullName, boolean swingComponent, int width, int height) {
    if(resourceName==null)
      return null;
    // "data:" images are decoded but never stored. "java:" names bypass the image repository.
    boolean onTheFly=resourceName.startsWith("data:");
    boolean java=resourceName.startsWith("java:");
    // Inline "cid:" images come only from inlineResources. They skip the caches and the missing
    // list, and a missing entry returns null.
    if(resourceName.startsWith("cid:")) {
      if(inlineResources==null)
        return null;
      IncludeElement ie=(IncludeElement) inlineResources.get(resourceName.substring(4));
      if(ie==null)
        return null;
      byte[] bin=ie.getInlineImageData();
      log("loading image: " + resourceName);
      CachedImage ci=new CachedImage(cacheImagesInTmpDir, debug);
      int res=ci.load(bin, resourceName, swingComponent, debug, width, height);
      if(res==-1) {
        log("unknown image type: " + resourceName);
        return null;
      }
      return ci;
    }
    else {
          // A rooted path with no servlet context, or a drive-letter path such as "C:\img.png",
          // gets a "file:" prefix, giving "file:C:\img.png".
          if (
              (resourceName.startsWith("/") && servletContext == null) ||
              (resourceName.length() > 2 && resourceName.charAt(1) == ':')
          )
      resourceName = "file:" + resourceName;
    }
    // The "IMAGE+" prefix keeps decoded images apart from the raw bytes that getObject stores
    // under the bare name in the same shared map.
    String key = "IMAGE+" + resourceName;

    if(cacheEnabled && missingResources.contains(key))
      return null;

    // A true result sends the decoded image to the per-instance cache and keeps misses out of
    // missingResources.
    boolean privateImg=isCacheable(resourceName, (appendSessionId && null!=sessionId));
    CachedImage ci;
    // For a shared name, the shared map is checked first, then the private map. Both lookups are
    // skipped when caching is off.
    if(cacheEnabled && !onTheFly) {
      if(!privateImg) {
        SoftReference softRef=(SoftReference) sharedCache.get(key);
        if(softRef!=null) {
          ci=(CachedImage) softRef.get();
          if(ci!=null)
            return ci;
        }
      }
      SoftReference softRef=(SoftReference) privateCache.get(key);
      if(softRef!=null) {
        ci=(CachedImage) softRef.get();
        if(ci!=null)
          return ci;
      }
      log("image not yet in cache: " + resourceName);
    }
    byte bytes[]=null;
    if(imageRepository!=null && !onTheFly && !java) {
      StringTokenizer st = new StringTokenizer(imageRepository, ";");
      while(st.hasMoreTokens()) {
        String imgRepository = st.nextToken();
        File dir = new File(imgRepository);
        int delimpos = -1;
        int delim = Math.max(resourceName.lastIndexOf("/"), resourceName.lastIndexOf("\\"));
        if(delim < 0)
          delim = resourceName.lastIndexOf(":");
        String fileName = resourceName.substring(delim + 1);
        File file = new File(dir, fileName);
        try {
          // The file URL still passes through getObject, so the allowed-location check and the
          // byte caches apply to it.
          bytes = getObject(file.toURL().toString(), fullName);
        }
        catch (MalformedURLException e) {
          bytes = null;
        }
        if(bytes != null)
          break;
      }
    }
    else
      bytes=getObject(resourceName, fullName);
    // Recording the key makes later calls return null straight away while caching is on.
    if(bytes==null) {
      if(!privateImg) {
        missingResources.add(key);
      }
      log ("image " + resourceName + " not found.");
      return null;
    }
    if(bytes.length==0) {
      log("image " + resourceName + " has zero length.");
      if(!privateImg) {
        missingResources.add(key);
      }
      return null;
    }
    ci=new CachedImage(cacheImagesInTmpDir, debug);
    int res=ci.load(bytes, resourceName, swingComponent, debug, width, height);
    // A load result of -1 means CachedImage did not recognize the data. When a session id was
    // appended, the bytes are fetched once more with noJSESSIONID set, so the URL carries no
    // session parameter.
    if(res==-1) {
      if(appendSessionId && sessionId!=null) {
        // retry without appending the session id
        byte bytes1[]=getObject(resourceName, fullName, true, false, false);
        if(bytes1==null) {
          if(!privateImg) {
            missingResources.add(key);
          }
          log ("image " + resourceName.substring(0, Math.min(resourceName.length(), 200)) + " not found.");
          return null;
        }
        else if(bytes1.length==0) {
          log ("image " + resourceName.substring(0, Math.min(resourceName.length(), 200)) + " has zero length.");
          if(!privateImg) {
            missingResources.add(key);
          }
          return null;
        }
        // An image that only loads without the session id is kept private, so it never enters the
        // shared map.
        privateImg=true;
        ci=new CachedImage(cacheImagesInTmpDir, debug);
        res=ci.load(bytes1, resourceName, swingComponent, debug, width, height);
      }
      if(res==-1) {
        if(!privateImg) {
          missingResources.add(key);
        }
        log ("image type of " + resourceName.substring(0, Math.min(resourceName.length(), 200)) + " is unknown/unsupported.");
        return null;
      }
    }

    // "data:" images are returned without being stored.
    if(!onTheFly) {
      if(privateImg) {
        SoftReference softRef=new SoftReference(ci);
        privateCache.put(key, softRef);
      }
      else {
        // If another caller stored the same key first, that copy is returned, so callers end up
        // sharing one CachedImage.
        SoftReference softRef=(SoftReference) sharedCache.get(key);
        if(softRef!=null) {
          CachedImage cached=(CachedImage) softRef.get();
          if(cached!=null)
            return cached;
        }
        softRef=new SoftReference(ci);
        sharedCache.put(key, softRef);
      }
    }
    return ci;
  }

  /**
   * Uses the same string as both names, with session-id appending and the location check enabled
   * and storage allowed.
   */
  public byte[] getObject(String resourceName) {
    return getObject(resourceName, resourceName, false, false, false);
  }

  public byte[] getObject(String resourceName, boolean noJSESSIONID) {
    return getObject(resourceName, resourceName, false, noJSESSIONID, false);
  }

  /**
   * works also for images or stylesheets
   *
   * @param resourceName least specified resource name
   * @param fullName full resource name (could be only path)
   */
  public byte[] getObject(String resourceName, String fullName) {
    return getObject(resourceName, fullName, false, false, false);
  }

  /*
  * works also for images or style_sheets
  * @param fullName full resource name (could be only path)
  * @param noStore set to true to prevent storing the resource in the cache.
  */
  public byte[] getObject(String resourceName, String fullName, boolean noJSESSIONID, boolean allow, boolean noStore) {
    // The flags work as follows. noJSESSIONID suppresses the session parameter, allow skips the
    // allowed-location check, and noStore fetches without writing to either cache.
    if(resourceName==null)
      return null;
    boolean onTheFly=resourceName.startsWith("data:");
    if(!onTheFly) {
      resourceName=UrlNormalizer.normalize(resourceName);
      if(!allow && allowedLocation!=null) {
        // Any ".." in the full name is rejected outright, before the prefix comparison.
        if(fullName.indexOf("..")>=0) {
          log("Loading of '"+fullName+"' is rejected. '..' in the resource path is prohibited when 'PD4ML_ALLOWED_RESOURCE_LOCATION != null'");
          return null;
        }
        // The rewrite is saved in the field itself. Later calls see the "file:" prefix, so the
        // rewrite runs only once.
        if (
            allowedLocation.startsWith("/") ||
            (allowedLocation.length() > 1 && allowedLocation.charAt(1) == ':')
        )
          allowedLocation = "file:" + allowedLocation;
        // "java:" resources are always exempt from the location check.
        if(!(resourceName.startsWith("java:") || isInAllowedLocation(resourceName, allowedLocation))) {
          log("Loading of '"+fullName+"' is rejected. '"+resourceName+"' is out of scope defined with 'PD4ML_ALLOWED_RESOURCE_LOCATION="+allowedLocation+"'");
          return null;
        }
      }
    }
    // Besides rooted and drive-letter paths, a name starting with "." also becomes a file URL
    // here, for example "./img.png" becomes "file:./img.png".
    if (
        (resourceName.startsWith("/") && servletContext == null) ||
        (resourceName.length() > 2 && resourceName.charAt(1) == ':') ||
        (resourceName.length() > 2 && resourceName.charAt(0) == '.')
    )
      resourceName = "file:" + resourceName;
    // Escaping '#' as "%23" keeps a literal '#' in a file name from being read as a URL fragment.
    if(resourceName.startsWith("file:")) // if filename contain # it might produce error
      resourceName=PdfBaseWriter.replaceToken(resourceName, "#", "%23");
    boolean paramIsAppended=false;
    String resourceNameNoParam=resourceName;
    if(!noJSESSIONID && appendSessionId && null!=sessionId && !resourceName.toLowerCase().startsWith("file:") && !resourceName.toLowerCase().startsWith("java:") && !resourceName.toLowerCase().startsWith("data:") && resourceName.indexOf(";"+sessionIdParam)<0) {
      int ndx=resourceName.indexOf("?");
      if(ndx>=0)
        resourceName="" + resourceName.substring(0, ndx)+ ";"+sessionIdParam+"="+sessionId + resourceName.substring(ndx);
      else
        resourceName+=";"+sessionIdParam+"="+sessionId;
      paramIsAppended=true;
    }
    // The missing list is keyed by the decorated name, so the same URL with and without a session
    // id is tracked separately.
    if(cacheEnabled && missingResources.contains(resourceName))
      return null;
    boolean privateResource=isCacheable(resourceName, !noJSESSIONID && appendSessionId && null!=sessionId);
    byte bytes[];
    // The private map is checked only for private names, then the shared map for all names. Both
    // lookups are skipped when images are cached in the tmp dir.
    if(cacheEnabled && !onTheFly && !cacheImagesInTmpDir) {
      if(privateResource) {
        SoftReference softRef=(SoftReference) privateCache.get(resourceName);
        if(softRef!=null) {
          bytes=(byte[]) softRef.get();
          if(bytes!=null)
            return bytes;
        }
      }
      SoftReference softRef=(SoftReference) sharedCache.get(resourceName);
      if(softRef!=null) {
        bytes=(byte[]) softRef.get();
        if(bytes!=null)
          return bytes;
      }
    }
    if(cacheEnabled) {
      if(!onTheFly)
        log("not yet in cache: "+resourceName);
    }
    else
      log("cache disabled. (re-)reading "+resourceName);
    bytes = null;
    // Extra loaders get the undecorated full name first, then the session-decorated name.
    if (extraResourceLoaders != null) {
      // try alternative way
      bytes = getObjectAlternativeWay(fullName, noJSESSIONID); // try with original name
      if(bytes==null)
        bytes = getObjectAlternativeWay(resourceName, noJSESSIONID); // try with jsession
    }
    if (bytes == null) { // alternative way failure
      // The provider is picked by scheme: java:, then https:, then data:. Next comes the servlet
      // provider when both request and response are set, and otherwise the default provider.
      ResourceProvider rp;
      if(resourceName.toLowerCase().startsWith("java:")) {
        rp=new JavaResourceProvider();
      }
      else if(resourceName.toLowerCase().startsWith("https:")) {
        if(PD4Device.isVersionOlder14())
          rp=new LegacyHttpsResourceProvider();
        else
          rp=new HttpsResourceProvider();
      }
      else if(onTheFly) {
        rp=new DataResourceProvider();
      }
      else if(request != null && response != null) {
        rp=new ServletResourceProvider();
        rp.setServletContext(servletContext);
        rp.setHttpRequest(request, response);
      }
      else {
        rp=new DefaultResourceProvider();
        // the servlet context is used only when no image repository is set
        if(imageRepository==null)
          rp.setServletContext(servletContext);
      }
      rp.setCookies(cookieManager);
      if(properties!=null) {
        rp.setProxy(properties.getProperty("pd4ml.http.proxy"));
        rp.setBasicAuthentication(properties.getProperty("pd4ml.basic.authentication"));
      }
      try {
        try {
          // With a servlet request, the first attempt uses the name without the session parameter.
          // Without one, the first attempt uses the decorated name.
          if(request!=null && response!=null && !resourceNameNoParam.equals(resourceName))
            bytes=rp.getResourceAsBytes(resourceNameNoParam, debug); // first try without session id
          else
            bytes=rp.getResourceAsBytes(resourceName, debug);
        }
        catch(IOException ioe) {
          try {
            // When no parameter was appended there is no alternative name, so the original failure
            // propagates.
            if(!paramIsAppended || resourceNameNoParam.equals(resourceName))
              throw ioe;
            // The second attempt switches to the other form of the name from the one the first
            // attempt used.
            if(request != null && response != null)
              bytes=rp.getResourceAsBytes(resourceName, debug); // try with jsession
            else
              bytes=rp.getResourceAsBytes(resourceNameNoParam, debug); // try without jsession
          }
          catch(IOException ioe1) {
            String msg=ioe1.getMessage();
            // Only this exact message triggers a third attempt, through the legacy HTTPS provider
            // with the decorated name. Any other failure propagates.
            if(!"older ssl version".equals(msg))
              throw ioe1;
            // fall back to the legacy HTTPS provider
            rp=new LegacyHttpsResourceProvider();
            rp.setCookies(cookieManager);
            if(properties!=null)
              rp.setProxy(properties.getProperty("pd4ml.http.proxy"));
            bytes=rp.getResourceAsBytes(resourceName, debug);
          }
        }
        // A null result is turned into an IOException so it goes down the same miss path as a real
        // failure.
        if(bytes==null)
          throw new IOException();
        if(cacheEnabled && !onTheFly && !noStore) {
          if(privateResource) {
            SoftReference softRef=new SoftReference(bytes);
            privateCache.put(resourceName, softRef);
            return bytes;
          }
          // As in getImage, an existing live shared entry wins, so concurrent fetchers return the
          // same array.
          SoftReference softRef=(SoftReference) sharedCache.get(resourceName);
          if(softRef!=null) {
            byte[] cached=(byte[]) softRef.get();
            if(cached!=null)
              return cached;
          }
          softRef=new SoftReference(bytes);
          sharedCache.put(resourceName, softRef);
        }
        return bytes;
      }
      catch(IOException ioe) {
        // Only shared names are remembered as missing. bytes is still null here, so the caller
        // receives null.
        if(!privateResource)
          missingResources.add(resourceName);
        log("resource "+resourceName+" not found.");
        return bytes;
      }
    }
    else
      return bytes;
  }

  public byte[] getObjectAlternativeWay(String resourceName, boolean noJSESSIONID) {
    if(resourceName==null)
      return null; // = missing resource
    if (extraResourceLoaders == null) // when return null, it will try own way
      return null;
    // A new instance of each class is created on every call. A class that cannot be found or
    // built, or that throws IOException, is logged and the next one is tried. A null result also
    // moves on to the next class.
    for (StringTokenizer st = new StringTokenizer(extraResourceLoaders, ","); st.hasMoreElements();) {
      String className = st.nextToken();
      try {
        Class resourceLoaderClass;
        try {
          resourceLoaderClass = Class.forName(className);
        }
        catch (ClassNotFoundException fnf) {
          try { // fall back to the context class loader, then to this class's loader
            resourceLoaderClass = Thread.currentThread().getContextClassLoader().loadClass(className);
          }
          catch (ClassNotFoundException fnf1) {
            resourceLoaderClass = ResourceCache.class.getClassLoader().loadClass(className);
          }
        }
        ResourceProvider rp = (ResourceProvider) resourceLoaderClass.newInstance();
        rp.setCookies(cookieManager);
        if(properties!=null)
          rp.setProxy(properties.getProperty("pd4ml.http.proxy"));
        rp.setServletContext(servletContext);
        rp.setHttpRequest(request, response);
        rp.setSessionID(sessionId);
        byte[] bytes = rp.getResourceAsBytes(resourceName, debug);
        if(bytes==null)
          continue;
        return bytes;
      }
      catch (IOException ex) {
        log ("External resource loader: " + className + " cannot load " + resourceName + "");
      }
      catch (ClassNotFoundException e) {
        log ("External resource loader: " + className + " not found. Make sure \""+"pd4ml.extra.resource.loaders"+"\" value is correct ");
      }
      catch (InstantiationException e1) {
        log ("External resource loader: " + className + " instantiation exception");
      }
      catch (IllegalAccessException e) {
        log ("External resource loader: " + className + " illegal access exception");
      }
    }
    return null;
  }


  private static boolean isInAllowedLocation(String resourceName, String location) {
    String rn=resourceName.toLowerCase();
    String loc=location.toLowerCase();
    if(!rn.startsWith(loc))
      return false;
    if(rn.length()==loc.length() || loc.endsWith("/") || loc.endsWith("\\") || loc.endsWith(":"))
      return true;
    char next=rn.charAt(loc.length());
    return next=='/' || next=='\\' || next=='?' || next=='#' || next==';';
  }

  private boolean isCacheable(String resourceName, boolean privatImg) {
    String rn=resourceName.toLowerCase();
    // java is forbidden. Even when it is privatImg
    if(rn.startsWith("java:") || rn.startsWith("file:"))
      return false;
    if(rn.endsWith(".ttf") || rn.endsWith(".otf") || rn.indexOf(".ttc_")>0)
      return false;
    if(privatImg)
      return true;
    if(rn.endsWith(".css"))
      return false;
    return true;
  }

  public FontFace getFontMetrics(String[] families, int style, int size, boolean isEmbedding, String lang) {
    if(lang!=null && lang.length()==0)
      lang=null;
    // For example, families {"Arial","serif"}, style 1, size 12, embedding on, ttfDir "/f" and
    // lang "ru" give "Arial:serif::1:12:true:/f:BASIC_LATIN". The language only adds the Unicode
    // block of its first character, so "ru" and "en" share one key.
    String key="";
    for(int i=0; (families!=null && i<families.length); i++)
      key+=families[i]+":";
    Character.UnicodeBlock ub = lang == null ? null : Character.UnicodeBlock.of(lang.charAt(0));
    key+=":" + style + ":" + size + ":" + isEmbedding + ":" + ttfDir + (lang==null? "" : (":"+ub));
    FontFace fm = (FontFace) fontMetricsCache.get(key);

    FontFace cachedNotUnicode=null;
    // A cached embedded face that lacks the requested language is replaced by a new one. The old
    // face is kept as the new face's fallback.
    if(isEmbedding && lang!=null && fm!=null) { // check if cached one has support of current language
      if(!fm.supportsLanguage(lang)) {
        cachedNotUnicode=fm;
        fm=null;
      }
    }
    if(fm==null) {
      // File-based faces need a non-blank ttfDir or PDF/A mode. Otherwise a plain Java face is
      // built and cached.
      if((ttfDir!=null && ttfDir.trim().length()!=0) || pdfa) {
        try {
          try {
            fm=new FontFace(families, style, size, ttfDir, isEmbedding, pdfa, lang);
            fm.setFallback(cachedNotUnicode);
            fontMetricsCache.put(key, fm);
          }
          catch(FileNotFoundException fnf) {
            // In PDF/A mode, fonts missing from ttfDir are loaded from the bundled
            // "java:/defaultfonts" resources. Otherwise the outer handler builds substitutes.
            if(!pdfa)
              throw fnf; // will be catched by next catch block
            fm=new FontFace(families, style, size, "java:/defaultfonts", isEmbedding, pdfa, lang);
            fm.setFallback(cachedNotUnicode);
            fontMetricsCache.put(key, fm);
          }
        }
        catch(FileNotFoundException fnf) {
          String additionalDefaults=null;
          HashSet hs=new HashSet();
          for(int i=0; (families!=null && i<families.length); i++) {
            if(families[i]==null)
              continue;
            // Generic names point the substitute at a configured default. This works by prefix, so
            // "serif-bold" matches "serif", and when several families match, the last one wins.
            if(defaultSerif!=null && families[i].length()>4 && "serif".equalsIgnoreCase(families[i].substring(0, 5)))
              additionalDefaults=defaultSerif;
            if(defaultSansSerif!=null && families[i].length()>8 && ("sansserif".equalsIgnoreCase(families[i].substring(0, 9)) || families[i].length()>9 && "sans-serif".equalsIgnoreCase(families[i].substring(0, 10))))
              additionalDefaults=defaultSansSerif;
            if(defaultMonospace!=null && families[i].length()>8 && "monospace".equalsIgnoreCase(families[i].substring(0, 9)))
              additionalDefaults=defaultMonospace;
            // Each family is mapped through FontRegistry. The standard Times New Roman, Helvetica
            // and Courier New results are swapped for the configured defaults. The HashSet removes
            // duplicates, but its iteration order is unspecified.
            String nn=FontRegistry.mapFamilyName(families[i]);
            if(nn!=null) {
              if(defaultSerif!=null && "Times New Roman".equalsIgnoreCase(nn))
                nn=defaultSerif;
              if(defaultSansSerif!=null && "Helvetica".equalsIgnoreCase(nn))
                nn=defaultSansSerif;
              if(defaultMonospace!=null && "Courier New".equalsIgnoreCase(nn))
                nn=defaultMonospace;
              hs.add(nn);
            }
          }
          String[] substitutes=new String[(additionalDefaults!=null? 1 : 0) + hs.size()];
          if(substitutes.length>0) {
            int n=0;
            if(additionalDefaults!=null)
              substitutes[n++]=additionalDefaults;
            for(Iterator iter=hs.iterator(); iter.hasNext();)
              substitutes[n++]=(String) iter.next();
          }
          else if(defaultSerif!=null) {
            substitutes=new String[1];
            substitutes[0]=defaultSerif;
          }
          if(substitutes.length>0) {
            try {
              fm=new FontFace(substitutes, style, size, ttfDir, isEmbedding, pdfa, lang);
              fontMetricsCache.put(key, fm);
              return fm;
            }
            catch(FileNotFoundException fnf1) {
              // When the substitutes also fail, they are appended to the family list and passed to
              // the Java face built below.
              if(families==null)
                families=new String[0];
              String[] allFamilies=new String[families.length + substitutes.length];
              System.arraycopy(families, 0, allFamilies, 0, families.length);
              System.arraycopy(substitutes, 0, allFamilies, families.length, substitutes.length);
              families=allFamilies;
            }
          }
          // A Java face is built first as a fallback. Styled requests then try a lighter
          // file-based face: plain for bold or italic, and bold then italic for bold-italic. The
          // Java face is kept if those fail. The result is cached under the originally requested
          // style.
          fm=new FontFace(families, style, size, isEmbedding);
          FontFace fmTmp=fm;
          switch (style) {
            case Font.BOLD:
            case Font.ITALIC:
              try {
                fm=new FontFace(families, Font.PLAIN, size, ttfDir, isEmbedding, pdfa, lang);
              }
              catch(FileNotFoundException fnf1) {
                fm=fmTmp;
              }
              break;
            case Font.BOLD+Font.ITALIC:
              try {
                fm=new FontFace(families, Font.BOLD, size, ttfDir, isEmbedding, pdfa, lang);
              }
              catch(FileNotFoundException fnf1) {
                try {
                  fm=new FontFace(families, Font.ITALIC, size, ttfDir, isEmbedding, pdfa, lang);
                }
                catch(FileNotFoundException fnf2) {
                  // fm stays 'plain'
                }
              }
              break;
            case Font.PLAIN:
              break;
          }
          fontMetricsCache.put(key, fm);
        }
      }
      else {
        fm=new FontFace(families, style, size, isEmbedding);
        fontMetricsCache.put(key, fm);
      }
    }
    return fm;
  }

  private void log(String str) {
    if(debug) {
      System.out.println(str);
    }
  }

  public String getDefaultMonospace() {
    return defaultMonospace;
  }

  public String getDefaultSansSerif() {
    return defaultSansSerif;
  }

  public String getDefaultSerif() {
    return defaultSerif;
  }

  /**
   * One Length object per distinct Double value, created on first request and reused afterwards.
   */
  public CssUnits.Length getSizeConverter(Double doubleL) {
    CssUnits.Length sc=(CssUnits.Length) sizeConverterCache.get(doubleL);
    if(sc==null) {
      sc=new CssUnits.Length(doubleL, false);
      sizeConverterCache.put(doubleL, sc);
    }
    return sc;
  }

  public String getTtfDir() {
    String ttfDi=null;
    return ttfDir;
  }
  /**
   * After a reset, getFontMetrics builds Java faces unless PDF/A is on. Keys include ttfDir, so
   * faces cached under the old directory are not matched.
   */
  public void resetTtfDir() {
    ttfDir=null;
  }

  /**
   * The flag is not part of the font key, so faces cached before the change are still returned for
   * the same key.
   */
  public void setPdfa(boolean pdfaa) {
    pdfa=pdfaa;
  }

  /**
   * A disabled dispatcher, or a null request or response, clears both fields, so getObject will
   * not pick the servlet provider. A session id from the request is used only when the constructor
   * received none.
   */
  public void setHttpRequest(HttpServletRequest request, HttpServletResponse response) {
    if(httpDispatcherEnabled == false || request == null || response == null) {
      this.request = null;
      this.response = null;
      return;
    }
    this.request = request;
    this.response = response;
    if(sessionId == null)
      sessionId = ServletResourceProvider.getSessionId(request);
  }


  /**
   * Affects every instance. Private caches and the missing lists are left untouched.
   */
  public static void clearCache() {
    sharedCache.clear();
  }

  public Properties getExtraProperties() {
    return properties;
  }

  /**
   * The key is the part of a "cid:" name after the prefix, which is how getImage looks it up.
   */
  public void addInlineResource(String key, IncludeElement ie) {
    if(inlineResources==null)
      inlineResources=new HashMap();
    inlineResources.put(key, ie);
  }

  /**
   * Also discards the stylesheet omit patterns, so afterwards ignoreCSS omits only null or empty
   * hrefs.
   */
  public void cleanInlineResources() {
    inlineResources=null;
    if(stylesheetsToOmit!=null) {
      stylesheetsToOmit.clear();
      stylesheetsToOmit=null;
    }
  }

  public boolean ignoreCSS(String href, boolean debug) {
    if(href==null || href.length()==0)
      return true;
    if(stylesheetsToOmit==null)
      return false;
    for(Iterator iter=stylesheetsToOmit.iterator(); iter.hasNext();) {
      String omitPattern=(String) iter.next();
      if(href.indexOf(omitPattern)>=0) {
        if(debug) {
          System.out.println("Stylesheet '" + href + "' disabled by '" + omitPattern + "' CSS omit pattern.");
        }
        return true;
      }
    }
    return false;
  }

  public void setDocumentBase(URL documentBase) {
    this.documentBase=documentBase;
  }


  public URL getDocumentBase() {
    return documentBase;
  }

}
