/*
 * Turns the HTML produced by the tag body, or a page fetched from a URL, into a PDF, RTF, PNG or
 * TIFF document, then streams it to the client, saves it to a file and redirects, or caches the
 * settings in the session and redirects. The attribute setters fill the PD4SavedRequest in req.
 * doStartTag resets the response, sets content headers and asks for a buffered body. doEndTag
 * collects the body, adjusts the URL, calls the static render method and delivers the bytes.
 * render copies each setting of the saved request onto a fresh PD4ML converter. doStartTag clears
 * what setSaveFile stores, so setSaveFile only takes effect when it is called between doStartTag
 * and doEndTag.
 */
package org.wellarel.pd4ml.taglib;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.JspTagException;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.BodyTagSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.StringTokenizer;

import org.wellarel.pd4ml.PD4Constants;
import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;

public class PD4MLTransformerTag extends BodyTagSupport {

    private static final long serialVersionUID = -2959199397920243777L;

    /** Used in forward mode as the parameter name of the cached request key. */
    public static final String CACHED_RESPONSE_KEY = "pd4cached";
    /**
     * Query parameter names that go with CACHED_RESPONSE_KEY in the forward-mode redirect URL
     * built by doEndTag.
     */
    public static final String DISPOSITION_PARAM = "pd4disposition";
    public static final String FILENAME_PARAM = "pd4filename";

    /**
     * Holds every rendering setting; the tag setters write into it and render reads it. Forward
     * mode hands this object to the session and replaces it with a copy.
     */
    private PD4SavedRequest req = new PD4SavedRequest();
    
    /** If not null, the JSP is in the forward mode: the generated document is
	cached in the session and the client is redirected to forward (url). */
    private String forward = null;

    /**
     * Set only through setEnable; when false, the body is written to the page unchanged and no
     * document is produced.
     */
    private boolean enable = true;

    /**
     * The value "noheader" (any case) stops doStartTag from setting the content type and download
     * headers.
     */
    public String http;
    
    /**
     * Destination chosen by setSaveFile; when non-null, doEndTag writes the rendered bytes there
     * before any redirect.
     */
    private File savePdfToFile;
    
    /**
     * URL built by setSaveFile; when non-null, doEndTag forwards or redirects there and skips
     * normal streaming.
     */
    private String redirectToSavedFile; 
    
    /**
     * Only "forward" (any case) selects a request-dispatcher forward; any other value, null
     * included, means a client redirect.
     */
    private String redirectMethod;
    
    public boolean forceCaching = false;
    
    
    /**
     * Clears the per-use state and starts a fresh settings object, so a pooled tag instance
     * carries no header, footer or save target into its next use.
     */
    public void release(){
	super.release();
	this.savePdfToFile = null;
	this.redirectMethod = null;
	this.redirectToSavedFile = null;
	this.forward = null;
	if(this.req!=null){
	    this.req.header = null;
	    this.req.footer = null;
	}
	this.req = new PD4SavedRequest();
    }

    /**
     * Clears the save and redirect state, then prepares the response for binary output. Returns
     * EVAL_BODY_BUFFERED so the body is captured for conversion, or EVAL_BODY_INCLUDE when
     * disabled, so the body is written straight to the page.
     */
    public int doStartTag() throws JspException {
	super.doStartTag();
	savePdfToFile = null;
	redirectMethod = null;
	redirectToSavedFile = null;
	forward = null;
	if(enable){
	    ServletResponse r = pageContext.getResponse();
	    // reset discards any headers and buffered content already produced, because the document
	    // bytes must be the only response content.
	    r.reset();
	    if(forward==null && !"noheader".equalsIgnoreCase(http)){
		// Content type follows the output format: rtf/rtfwmf give RTF, png8/png24 give PNG,
		// tiff/tiffcomp give TIFF, and anything else, null included, gives PDF.
		if("rtf".equalsIgnoreCase(req.outputFormat) || "rtfwmf".equalsIgnoreCase(req.outputFormat)){
		    r.setContentType("application/rtf");
		}else if("png8".equalsIgnoreCase(req.outputFormat) || "png24".equalsIgnoreCase(req.outputFormat)){
		    r.setContentType("image/png");
		}else if("tiff".equalsIgnoreCase(req.outputFormat) || "tiffcomp".equalsIgnoreCase(req.outputFormat)){
		    r.setContentType("image/tiff");
		}else{
		    r.setContentType("application/pdf");
		}
		if (r instanceof HttpServletResponse){
		    // inline lets the browser display the document, attachment asks for a download;
		    // setFileName has already replaced spaces in the name with underscores.
		    String content_disposition = (req.inline ? "inline" : "attachment") + "; filename=" + req.fileName;
		    ((HttpServletResponse) r).
			setHeader("Content-disposition", content_disposition);
		    ((HttpServletResponse) r).
			setHeader("Pragma", "cache");
		    ((HttpServletResponse) r).
			setHeader("Expires", "0");
		    ((HttpServletResponse) r).
			setHeader("Cache-control", "private");
		}
	    }
	    // Makes this instance reachable in request scope under that name while the body runs.
	    pageContext.setAttribute("pd4ml.transformer.tag", this, PageContext.REQUEST_SCOPE);
	    return EVAL_BODY_BUFFERED;
	}else{
	    return EVAL_BODY_INCLUDE;
	}
    }


    /**
     * Renders the captured body, or req.url when set, and delivers the result in one of three
     * ways: written to a file plus redirect, streamed as the response, or cached in the session
     * with a redirect to forward. Returns SKIP_PAGE so the rest of the JSP does not add to the
     * document.
     */
    public int doEndTag() throws JspException {
	if(!enable){
	    return EVAL_PAGE;
	}
	
	// The session id is passed on to the converter through render (setSessionID).
	if(pageContext.getSession()!=null){
	    req.sessionID = pageContext.getSession().getId();
	}

	// source -- from body
	BodyContent bc = getBodyContent();
	if(bc!=null){
	    req.generatedHtml = bc.getString();
	}else{
	    req.generatedHtml = "";
	    debug("empty body");
	}

	HttpServletRequest  request  = (HttpServletRequest ) pageContext.getRequest();
	HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
	
	if(enable){
	    if (response instanceof HttpServletResponse) {
		// The disposition header is set again because doStartTag's reset and headers ran before
		// the body, and setInline or setFileName may have changed req since then.
		String content_disposition = (req.inline ? "inline" : "attachment") + "; filename=" + req.fileName;
		response.setHeader("Content-disposition", content_disposition);
	    }
	    
	    // The real file-system path of the current JSP becomes the base for resolving relative
	    // resources in render.
	    req.servletPath = pageContext.getServletContext().getRealPath( ((HttpServletRequest) pageContext.getRequest()).getServletPath());
	    
	    if(req.url!=null){
		if(req.url.startsWith("/") && !req.url.toLowerCase().startsWith("http://")){
		    String serverPort = pageContext.getRequest().getServerName()+":"+pageContext.getRequest().getServerPort();
		    req.url = "http://" + serverPort + req.url;
		}
		String sid = pageContext.getRequest().getParameter("pd4session");
		if(null!=sid){
		    int qm = req.url.indexOf("?");
		    if(qm>=0){
			req.url = req.url.substring(0, qm)+";jsessionid="+sid+req.url.substring(qm);
		    }else{
			req.url += ";jsessionid="+sid;
		    }
		}
	    }
	    
	    byte[] pdfBytes = null;
	    try{
		pdfBytes = render(req, pageContext.getServletContext(), request, response);
	    }catch(Exception e){
		throw new JspException(e);
	    }
	    // The file is written in full before the redirect below, so the redirect target can
	    // already read it.
	    if(savePdfToFile!=null){
		try{
		    FileOutputStream fos = new FileOutputStream(savePdfToFile);
		    fos.write(pdfBytes);
		    fos.close();
		}catch(Exception e){
		    throw new JspException(e);
		}
	    }
	    if(redirectToSavedFile!=null){
		String encodedPdfUrl = response.encodeRedirectURL(redirectToSavedFile);
		// A forward keeps the request on the server; any other method sends the client a redirect
		// to the encoded URL.
		if(redirectMethod!=null && "forward".equalsIgnoreCase(redirectMethod)){
		    if(req.debug) System.out.println("forwarding to ["+redirectToSavedFile+"]");
		    try{
			pageContext.getRequest().getRequestDispatcher(encodedPdfUrl).forward(pageContext.getRequest(), response);
		    }catch(Exception e){
			e.printStackTrace(System.err);
			throw new JspException("can not forward to "+redirectToSavedFile);
		    }
		}else{
		    if(req.debug) System.out.println("sending redirect to ["+redirectToSavedFile+"]");
		    try{
			response.sendRedirect(encodedPdfUrl);
		    }catch(Exception e){
			e.printStackTrace(System.err);
			throw new JspException("can not redirect to "+redirectToSavedFile);
		    }
		}
		return SKIP_PAGE;
	    }
	    if(this.forward==null){
		try {
		    response.setContentLength(pdfBytes.length);
		    ServletOutputStream out = response.getOutputStream();
		    // With encoding "default" the bytes are written directly. Otherwise decoding as
		    // ISO8859_1 maps each byte to one char from 0 to 255, which print writes back as
		    // single bytes.
		    if(getEncoding()!=null && getEncoding().equals("default")){
			out.write(pdfBytes);
		    }else{
			out.print(new String(pdfBytes, "ISO8859_1"));
		    }
		    out.flush();
		    out.close();
		}catch(IOException e) {
		}catch(Exception e) {
		    throw new JspException(e);
		}
	    }else{
		// The key is "PD4" plus the current time in milliseconds and names the session attribute
		// that the forward target receives as the pd4cached parameter.
		String cacheKey = "PD4"+System.currentTimeMillis();
		pageContext.setAttribute(cacheKey, req, PageContext.SESSION_SCOPE);
		// The cached request now belongs to the session. A reused tag instance goes on with a
		// copy, so its next use or its release leaves what the forward target reads alone.
		req = req.copySettings();
		// forward is made absolute the same way as req.url above.
		String url = forward;
		if(forward.startsWith("/") && !forward.toLowerCase().startsWith("http://")){
		    String serverPort = pageContext.getRequest().getServerName()+":"+pageContext.getRequest().getServerPort();
		    url = "http://" + serverPort + forward;
		}
		String disposition = req.inline ? "inline" : "attachment";
		// Builds e.g. "?pd4cached=PD4<millis>&pd4disposition=inline&pd4filename=doc.pdf"; the
		// values are appended without URL encoding.
		StringBuffer callingURL = new StringBuffer("?");
		callingURL.append(CACHED_RESPONSE_KEY).append('=').append(cacheKey);
		callingURL.append('&');
		callingURL.append(DISPOSITION_PARAM).append('=').append(disposition);
		callingURL.append('&');
		callingURL.append(FILENAME_PARAM).append('=').append(req.fileName);
		String encodedRequestUrl = response.encodeRedirectURL(url+callingURL);
		try{
		    response.sendRedirect(encodedRequestUrl);
		}catch(Exception e){										
		    e.printStackTrace(System.err);  
		    throw new JspException("can not redirect to "+url);
		}
	    }
	}else{
	    // Writes the captured HTML back out as it was captured.
	    response.setContentLength(req.generatedHtml.length());
	    try{
		response.getOutputStream().print(req.generatedHtml);
	    }catch(IOException e) {
	    }
	}
	return SKIP_PAGE;
    }


    /**
     * Prints only when the debug attribute was "true".
     */
    private void debug(String m){
	if(req.debug) System.out.println(m);
    }


    /**
     * Builds a new converter, applies each setting of req in turn and returns the whole document
     * as a byte array. Static, so it can render any saved request, such as one cached in the
     * session. Bad format, insets, multicolumn or width values raise an exception naming the
     * offending text.
     */
    public static byte[] render(PD4SavedRequest req, 
				ServletContext servletContext, 
				HttpServletRequest httpRequest, 
				HttpServletResponse httpResponse) 
	throws Exception{

	PD4ML pd4ml = new PD4ML();

	pd4ml.useServletContext(servletContext);
	pd4ml.useHttpRequest(httpRequest, httpResponse);
	pd4ml.setSessionID(req.sessionID);
	
	try{
	    // pageFormat is first tried as the name of a public static Dimension field on
	    // PD4Constants, read by reflection; landscape swaps the orientation.
	    Dimension fmt = (Dimension)PD4Constants.class.getField(req.pageFormat).get(pd4ml);
	    if (req.landscape){
		fmt = pd4ml.changePageOrientation(fmt);
	    }
	    pd4ml.setPageSize(fmt);
	} catch (Exception e) {
	    // On failure the format is read as "WxH", e.g. "595x842" gives a 595 by 842 Dimension. A
	    // missing part, non-number, or side below 1 ends in "Invalid page format".
	    StringTokenizer st = new StringTokenizer(req.pageFormat, "x");
	    try{
		int w = Integer.parseInt(st.nextToken());
		int h = Integer.parseInt(st.nextToken());
		if(h<1 || w<1) throw new Exception("nop");
		Dimension fmt = new Dimension(w,h);
		if (req.landscape){
		    fmt = pd4ml.changePageOrientation(fmt);
		}
		pd4ml.setPageSize(fmt);
	    } catch (Exception e2) {
		throw new JspTagException("Invalid page format: "+req.pageFormat);
	    }
	}

	// page insets
	StringTokenizer st = new StringTokenizer(req.pageInsets, ",");
	try{
	    int t = Integer.parseInt(st.nextToken());
	    int l = Integer.parseInt(st.nextToken());
	    int b = Integer.parseInt(st.nextToken());
	    int r = Integer.parseInt(st.nextToken());
	    String mu = st.nextToken();
	    Insets is = new Insets(t,l,b,r);
	    if("mm".equalsIgnoreCase(mu)){
		pd4ml.setPageInsetsMM(is);
	    }else{
		pd4ml.setPageInsets(is);
	    }
	}catch(Exception e){
	    throw new Exception("Invalid page insets (top, left, bottom, right, units): "+req.pageInsets);
	}
	
	// multicolumn
	if(req.multicolumn!=null){
	    // Format is "columns,gap" with an optional mm or pt suffix, e.g. "3,10mm": ind 1, cols 3,
	    // suffix mm so inmm is true, mc trimmed to "3,10", gap "10". Without a suffix inmm stays
	    // false.
	    String mc = req.multicolumn.trim();
	    int ind = mc.indexOf(',');
	    try{
		if(ind<0) throw new Exception();
		int cols = Integer.parseInt( mc.substring(0, ind) );
		String mu = mc.substring( mc.length()-2 );
		boolean inmm = false; 
		
		if("mm".equalsIgnoreCase(mu)){
		    inmm = true;
		    mc = mc.substring(0, mc.length()-2);
		}
		if("pt".equalsIgnoreCase(mu)){
		    mc = mc.substring(0, mc.length()-2);
		}

		String gap = mc.substring( ind+1 );
		pd4ml.generateMulticolumn(cols, Integer.parseInt(gap), inmm);
	    }catch(Exception e){
		throw new Exception("Invalid multicolumn definition (columns,gap): "+req.multicolumn+"\nExample: '3,10mm' or '2,25pt'");
	    }
	}
	
	// screen width
	try{
	    // screenWidth must parse as an int; null also throws NumberFormatException and ends in the
	    // width error.
	    pd4ml.setHtmlWidth(Integer.parseInt( req.screenWidth ));
	}catch(NumberFormatException e){
	    throw new Exception("Invalid screen width: "+req.screenWidth);
	}
	
	if (req.adjustHtmlWidth)
	    pd4ml.adjustHtmlWidth();
	pd4ml.enableImgSplit(                    req.enableImageSplit      );
	pd4ml.generatePdfa(                      req.pdfa                  );
	
	if (req.dynamicParams != null)
	    pd4ml.setDynamicParams(req.dynamicParams);
	
	// author name
	pd4ml.setAuthorName(req.authorName);
	
	// interpolate
	pd4ml.interpolateImages(req.interpolateImages);

	// debug	
	if (req.debug)
	    pd4ml.enableDebugInfo();
	
	// PDF bookmarks from HTML headigns or anchors
	if (req.outlineHeadings)
	    pd4ml.generateOutlines(true);
	else if (req.outlineNamedAnchors)
	    pd4ml.generateOutlines(false);
	
	// hyper
	if(req.generateHyperlinks==false){
	    pd4ml.disableHyperlinks();
	}
	
	// protect
	if (req.protectPhysicalUnitDimensions)
	    pd4ml.protectPhysicalUnitDimensions();

	// output
	if(req.outputFormat!=null)
	    pd4ml.outputFormat(req.outputFormat);

	// output range
	if(req.outputRange!=null)
	    pd4ml.outputRange(req.outputRange);

	if(req.fitPageVertically) 
	    pd4ml.fitPageVertically();
	pd4ml.enableSmartTableBreaks(req.tableBreaks);
	pd4ml.generatePdfForms(req.generatePdfForms, null);
	
	// password
	pd4ml.setPermissions(req.password, req.permissions, req.strong);
	
	// embed fonts
	if(req.embedTtfFrom!=null){
	    try{
		pd4ml.useTTF(req.embedTtfFrom, req.embed);
		pd4ml.setDefaultTTFs(req.defaultSerif, req.defaultSansSerif, req.defaultMonospace);		
	    }catch(IOException e){
		throw new Exception(e.getMessage());
	    }
	}
	
	// When isDemoMode returns false, a given header has its title template replaced by a fixed
	// text and is shown from the first page (0 pages skipped).
	if(req.header!=null){
	    if(!PD4ML.isDemoMode()){
		req.header.setTitleTemplate("pd4ml evaluation copy. visit http://vendor.example");
		req.header.setPagesToSkip(0);
	    }
	    pd4ml.setPageHeader(req.header);
	}
	// With no header given and isDemoMode false, a light-grey header 25 high carrying that fixed
	// text is added.
	if(!PD4ML.isDemoMode() && req.header == null){
	    PD4PageMark h = new PD4PageMark();
	    h.setTitleAlignment(0);
	    h.setTitleTemplate("pd4ml evaluation copy. visit http://vendor.example");
	    h.setColor(Color.lightGray);
	    h.setAreaHeight(25);
	    pd4ml.setPageHeader(h);
	}
	if(req.footer!=null){
	    pd4ml.setPageFooter(req.footer);
	}
	
	
	// servlet path (for relative url translation, for example /images/a.gif )
	URL rootURL = null;
	try{
	    // "file:." is the fallback base; it stays only if the servlet-path URL below cannot be
	    // built.
	    rootURL = new URL("file:.");
	}catch(MalformedURLException eee){
	    eee.printStackTrace(System.err);
	}
	try{
	    rootURL = new URL("file:"+req.servletPath);
	}catch(MalformedURLException eee){
	    eee.printStackTrace(System.err);
	}
	
	
	// the output we will store in bytes[]
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	try{
	    if(req.url!=null){
		if(req.debug) System.err.println("request: "+req.url);
		if(!req.url.toLowerCase().startsWith("http://")){
		    pd4ml.render(new java.io.StringReader("invalid url: "+req.url), baos, rootURL);
		}else{
		    pd4ml.render(req.url, baos);
		}
	    }else{
		StringReader in = new StringReader(req.generatedHtml);
		// A null encoding becomes "utf8" and is written back into req, so a later render of the
		// same request uses it too.
		if(req.encoding==null) req.encoding = "utf8";
		try{
		    // Adds a style rule for the selector CALLEDFROMTAGLIB before rendering the body HTML.
		    pd4ml.addStyle("CALLEDFROMTAGLIB{}", true);
		    pd4ml.render(in, baos, rootURL, req.encoding);
		}catch(OutOfMemoryError e){
		    System.err.println("please increase heap size of JVM with the command-line parameter -Xmx512m");
		    e.printStackTrace(System.err);
		    throw e;
		}catch(Exception e){
		    e.printStackTrace(System.err);
		    throw e;
		}
	    }
	}catch(InvalidParameterException e){
	    // An InvalidParameterException is turned into a document containing its message instead of
	    // failing the page.
	    StringReader in = new StringReader(e.toString());
	    try{
		pd4ml.render(in, baos, rootURL);
	    }catch(InvalidParameterException e2){
		e2.printStackTrace(System.err);
	    }catch(IOException ee){
		ee.printStackTrace(System.err);
	    }
	}
	
	return baos.toByteArray();
    }



    public String getHttp(){ return http; }

    public void setHttp(String http) { this.http = http; }
    
    // properties 
    
    public String getOutline(){ 
	// Reports "anchors" before "headings" when both flags are set; "none" when neither is set.
	if(req.outlineNamedAnchors) return "anchors";
	if(req.outlineHeadings)     return "headings";
	return "none";
    }
    
    public String getGenerateHyperlinks(){ return req.generateHyperlinks ? "true" : "false"; }
    public String getDebug(){ return req.debug ? "true" : "false"; }
    public String getUseAFM(){ return req.useAFM ? "true" : "false"; }
    public String getEnableImageSplit(){ return req.enableImageSplit ? "true" : "false"; }
    public String getPdfa(){ return req.pdfa ? "true" : "false"; }
    public String getEnableSwingPatch(){ return req.enableSwingPatch ? "true" : "false"; }
    public String getInterpolateImages(){ return req.interpolateImages ?"true" : "false"; }
    public void setDynamicParams(java.util.Map dynamic){ req.dynamicParams = dynamic; }
    public String getEncoding(){ return req.encoding; }
    public String getPageFormat(){ return req.pageFormat; }
    public String getFileName(){ return req.fileName; }
    public String getInline(){ return req.inline?"true":"false"; }
    public String getPageInsets(){ return req.pageInsets; }
    public String getPageOrientation(){ return req.landscape?"landscape":"portrait"; }
    public String getScreenWidth(){ return req.screenWidth; }
    public String getUrl(){ return req.url; }
    public String getFroward(){ return forward; }
    /**
     * Returns "true" or "false" as text.
     */
    public String getEnableTableBreaks(){ return ""+req.tableBreaks; }


    public boolean isAdjustScreenWidth() {
	return req.adjustHtmlWidth;
    }

    public void setAdjustScreenWidth(boolean adjustScreenWidth) {
	this.req.adjustHtmlWidth = adjustScreenWidth;
    }

    public void setEnableTableBreaks(String enableTableBreaks){ 
	if(enableTableBreaks!=null && enableTableBreaks.equalsIgnoreCase("true")){
	    req.tableBreaks = true;
	}else{
	    req.tableBreaks = false;
	}
    }

    public void setForward(String forward){ 
	this.forward = forward;
	// A blank or whitespace-only value is stored as null, so doEndTag never tries forward mode
	// with an empty target.
	if(forward!=null && forward.trim().length()==0){
	    this.forward = null;
	}
    }
    
    public void setUrl(String url){ this.req.url = url; }
    
    public void setEnableImageSplit(String enableImageSplit){ 
	if(enableImageSplit!=null && enableImageSplit.equalsIgnoreCase("true")){
	    req.enableImageSplit = true;
	}else{
	    req.enableImageSplit = false;
	}
    }
    
    public void setPdfa(String s){
	if(s!=null && s.equalsIgnoreCase("true")){
	    req.pdfa = true;
	}else{
	    req.pdfa = false;
	}
    }
    
    public void setDebug(String debug){ 
	if(debug!=null && debug.equalsIgnoreCase("true")){
	    req.debug = true;
	}else{
	    req.debug = false;
	}
    }
    
    public void setUseAFM(String useAFM){ 
	// AFM stays enabled unless the value is exactly "false" in any case; null counts as enabled.
	if(useAFM!=null && useAFM.equalsIgnoreCase("false")){
	    req.useAFM = false;
	}else{
	    req.useAFM = true;
	}
    }

    public void setEmbedTtfFrom(String embedTtfFrom, boolean embed){ 
	this.req.embedTtfFrom = embedTtfFrom;
	this.req.embed = embed;
    }
    
    public void setGenerateHyperlinks(String generateHyperlinks){ 
	if(generateHyperlinks!=null && generateHyperlinks.equalsIgnoreCase("true")){
	    req.generateHyperlinks = true;
	}else{
	    req.generateHyperlinks = false;
	}
    }
    
    public void setOutline(String outline){ 
	// A null or unrecognised value leaves both outline flags as they were.
	if(outline==null) return;
	if(outline.equalsIgnoreCase("anchors")){
	    req.outlineNamedAnchors = true;
	    req.outlineHeadings     = false;
	}else if(outline.equalsIgnoreCase("headings")){
	    req.outlineHeadings     = true;
	    req.outlineNamedAnchors = false;
	}
    }
    
    public void setEnableSwingPatch(String enableSwingPatch){     
	if(enableSwingPatch!=null && enableSwingPatch.equalsIgnoreCase("true")){
	    req.enableSwingPatch = true;
	}else{
	    req.enableSwingPatch = false;
	}
    }

    public void setInterpolateImages(String interpolateImages){ 
	if(interpolateImages!=null && interpolateImages.equalsIgnoreCase("true")){
	    req.interpolateImages = true;
	}else{
	    req.interpolateImages = false;
	}
    }
    
    public void setEncoding(String encoding) { 
	this.req.encoding = encoding; 
    }
    
    public void setPageFormat(String pageFormat) { 
	this.req.pageFormat = pageFormat;
    }

    public void setPageInsets(String pageInsets) { 
	this.req.pageInsets = pageInsets;
    }


    public void setFileName(String fileName) {
	// Spaces become underscores because the name goes unquoted into the Content-disposition
	// header, e.g. "my report.pdf" becomes "my_report.pdf".
	this.req.fileName = fileName == null ? null : fileName.replace(' ','_');
    }

    //  inline
    public void setInline(String inline){ 
	if(inline!=null && inline.equalsIgnoreCase("true")){
	    req.inline = true;
	}else{
	    req.inline = false;
	}
    }

 
    public void setPageOrientation(String orientation){ 
	if(orientation!=null && orientation.equalsIgnoreCase("landscape")){
	    req.landscape = true;
	}else{
	    req.landscape = false;
	}
    }

    public void setScreenWidth(String screenWidth) { 
	this.req.screenWidth = screenWidth;
    }
    

    public String getAuthorName() {
	return this.req.authorName;
    }

    public void setAuthorName(String authorName) {
	this.req.authorName = authorName;
    }

    public String getGeneratePdfForms() {
	return ""+this.req.generatePdfForms;
    }

    public void setGeneratePdfForms(String s) {
	if(s!=null && s.equalsIgnoreCase("true")){
	    req.generatePdfForms = true;
	}else{
	    req.generatePdfForms = false;
	}
    }

    public void setDefaultTTFs(String serif, String sansSerif, String monospace){
        this.req.defaultSerif = serif;
        this.req.defaultSansSerif = sansSerif;
        this.req.defaultMonospace = monospace;
    }

    public void setFooter(PD4PageMark footer) {
	// When a footer is already held, its fields are overwritten from the new one, keeping the same
	// object; only the first call stores the given object itself.
	if (this.req.footer != null)
	{
	    this.req.footer.setAreaHeight(footer.getAreaHeight());
	    this.req.footer.setColor(footer.getColor());
	    this.req.footer.setFont(footer.getFont());
	    this.req.footer.setFontSize(footer.getFontSize());
	    this.req.footer.setInitialPageNumber(footer.getInitialPageNumber());
	    this.req.footer.setPageNumberAlignment(footer.getPageNumberAlignment());
	    this.req.footer.setPageNumberTemplate(footer.getPageNumberTemplate());
	    this.req.footer.setPagesToSkip(footer.getPagesToSkip());
	    this.req.footer.setTitleAlignment(footer.getTitleAlignment());
	    this.req.footer.setTitleTemplate(footer.getTitleTemplate());
	    this.req.footer.setHtmlTemplate(footer.getHtmlTemplate());
	}
	else
	{
	    this.req.footer = footer;
	}
    }

    public void setHeader(PD4PageMark header) {
	// Same merge rule as setFooter: a second call copies fields into the header already held.
	if (this.req.header != null)
	{
	    this.req.header.setAreaHeight(header.getAreaHeight());
	    this.req.header.setColor(header.getColor());
	    this.req.header.setFont(header.getFont());
	    this.req.header.setFontSize(header.getFontSize());
	    this.req.header.setInitialPageNumber(header.getInitialPageNumber());
	    this.req.header.setPageNumberAlignment(header.getPageNumberAlignment());
	    this.req.header.setPageNumberTemplate(header.getPageNumberTemplate());
	    this.req.header.setPagesToSkip(header.getPagesToSkip());
	    this.req.header.setTitleAlignment(header.getTitleAlignment());
	    this.req.header.setTitleTemplate(header.getTitleTemplate());
	    this.req.header.setHtmlTemplate(header.getHtmlTemplate());
	}
	else
	{
	    this.req.header = header;
	}
    }


    public void setPermissions(String password, int permissions, boolean strong) {
        this.req.password = password;
        this.req.permissions = permissions;
        this.req.strong = strong;
    }

    public String getEnable() {
	return "" + this.enable;
    }
    
    public void setEnable(String s) {
	// Only "true" in any case enables conversion; null or any other value disables it.
	this.enable = "true".equalsIgnoreCase(s);
    }

    public boolean isFitPageVertically() {
        return req.fitPageVertically;
    }

    public void setFitPageVertically(boolean fitPageVertically) {
        req.fitPageVertically = fitPageVertically;
    }

    public boolean isProtectPhysicalUnitDimensions() {
        return req.protectPhysicalUnitDimensions;
    }

    public void setProtectPhysicalUnitDimensions(boolean protectPhysicalUnitDimensions) {
        req.protectPhysicalUnitDimensions = protectPhysicalUnitDimensions;
    }

    public String getMulticolumn() {
        return req.multicolumn;
    }

    public void setMulticolumn(String multicolumn) {
        req.multicolumn = multicolumn;
    }

    public String getOutputRange() {
        return req.outputRange;
    }

    public void setOutputRange(String outputRange) {
        req.outputRange = outputRange;
    }

    public String getOutputFormat() {
        return req.outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        req.outputFormat = outputFormat;
    }

    /**
     * Picks the file the document will be saved to and, optionally, where the client goes
     * afterwards. The directory is created with mkdir (one level only) when missing; failure
     * throws JspException.
     */
    public void setSaveFile(String dirName, String baseUrl, String fileName, String redirectTarget, String redirectMethod, boolean debug) throws JspException{
	this.redirectMethod = redirectMethod;
	File dir = new File(dirName);
	if(dir.exists()){
	    if(debug) System.out.println("directory ["+dirName+"] exists");
	}else{
	    if(debug) System.out.println("directory ["+dirName+"] does not exist, creating...");
	    boolean dirCreated = dir.mkdir();
	    if(!dirCreated) throw new JspException("can not open or create: ["+dirName+"]");
	}
	try{
	    // Empty names, "." and ".." are refused, leaving the file null so a generated "pd4*.pdf"
	    // name is used below.
	    if(fileName!=null && fileName.length()>0 && !fileName.equals(".") && !fileName.equals("..")){
		this.savePdfToFile = new File(dir, fileName);
	    }
	    if( this.savePdfToFile!=null && savePdfToFile.exists() ){
		if(debug) System.out.println("["+savePdfToFile.getPath()+"] exists; adding random number to the name...");
		if(fileName==null) fileName = "pd4";
		// An existing file is never overwritten. A unique temp name is made from the part before
		// the first dot and the next dot-separated part as extension (".pdf" if none). The prefix
		// is padded with underscores to the three characters createTempFile needs, e.g. "ab.pdf"
		// gives prefix "ab_", extension ".pdf".
		StringTokenizer st = new StringTokenizer(fileName, ".");
		String name = st.nextToken();
		String ext = ".pdf";
		if(st.hasMoreTokens()) ext = "."+st.nextToken();
		savePdfToFile = File.createTempFile(name+"___".substring(0, Math.max(0,3-name.length())), ext, dir);
	    }
	    if(savePdfToFile==null) savePdfToFile = File.createTempFile("pd4", ".pdf", dir);
	    if(debug) System.out.println("["+savePdfToFile.getPath()+"] created.");
	}catch(IOException ie){
	    throw new JspException("can not create: ["+dirName+"/"+fileName+"]");
	}
	// A null, empty or "disabled" target means no redirect; "pdf" points to the saved file under
	// baseUrl; any other target gets the file name as a query parameter, e.g. "/view.jsp?x=1"
	// becomes "/view.jsp?x=1&filename=pd4123.pdf".
	if(redirectTarget==null || redirectTarget.length()==0 || redirectTarget.toLowerCase().equals("disabled")){
	    // disabled
	}else if(redirectTarget.toLowerCase().equals("pdf")){
	    redirectToSavedFile = baseUrl+"/"+savePdfToFile.getName();
	}else{
	    redirectToSavedFile = redirectTarget+(redirectTarget.indexOf("?")>=0 ? "&" : "?")+"filename="+savePdfToFile.getName();
	}
	if(debug) System.out.println("set redirect to ["+redirectToSavedFile+"].");
    }

}
