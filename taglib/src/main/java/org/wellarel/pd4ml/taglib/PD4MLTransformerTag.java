/*
 * Turns the buffered body HTML of a JSP body tag, or a page fetched from a configured URL, into a
 * PDF, RTF, PNG or TIFF document through PD4ML, then delivers it. Attribute setters store most
 * settings in the PD4SavedRequest held in req; doStartTag resets the response and sets the type
 * and disposition headers. doEndTag then fills in the body, session id and servlet path, and calls
 * the static render. It writes the bytes to a file, redirects or forwards to that file, streams
 * them to the response, or parks req in the session and redirects to a forward URL. render builds
 * a fresh PD4ML from req's settings in a fixed order and renders into memory.
 */
package org.wellarel.pd4ml.taglib;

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
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;

/**
 * Transforms the HTML/CSS content of this tag into a PDF file and sends it to the client.
 * @description A JSP tag for PD4ML
 */
public class PD4MLTransformerTag extends BodyTagSupport {

    private static final long serialVersionUID = -2959199397920243777L;
    /**
     * Query parameter name under which the forward redirect passes the session attribute key of
     * the parked request; the next two constants name the disposition and filename parameters of
     * the same redirect.
     */
    public static final String CACHED_RESPONSE_KEY = "pd4cached";
    public static final String DISPOSITION_PARAM = "pd4disposition";
    public static final String FILENAME_PARAM = "pd4filename";

    /**
     * Holds the render settings that most attribute setters write and that render reads; release
     * swaps in a fresh instance, and the forward path replaces it with a copy after parking the
     * original in the session.
     */
    private PD4SavedRequest req = new PD4SavedRequest();
    /**
     * Target of the forward path; setForward stores a blank value as null, and null selects direct
     * streaming in doEndTag.
     */
    private String forward = null;
    /**
     * When false, doStartTag includes the body unchanged and doEndTag returns EVAL_PAGE without
     * rendering anything.
     */
    private boolean enable = true;
    /**
     * The value 'noheader' (any case) makes doStartTag skip the content type, disposition and
     * cache headers.
     */
    public String http;

    /**
     * File chosen by setSaveFile; when non-null, doEndTag writes the rendered bytes there before
     * any redirect or streaming.
     */
    private File savePdfToFile;
    /**
     * URL built by setSaveFile; when set, doEndTag forwards or redirects to it instead of
     * streaming the bytes.
     */
    private String redirectToSavedFile;
    /**
     * The value 'forward' (any case) selects a request-dispatcher forward to redirectToSavedFile;
     * any other value, including null, selects sendRedirect.
     */
    private String redirectMethod;

    public boolean forceCaching = false;

    public PD4MLTransformerTag() {
    }

    /**
     * Releases allocated resources
     */
    public void release() {

    	// Clears the per-use targets and installs a fresh PD4SavedRequest so settings from one use
    	// of a pooled instance do not reach the next; http, enable and forceCaching keep their
    	// values.
    	super.release();
        this.savePdfToFile = null; 
        this.redirectMethod = null; 
        this.redirectToSavedFile = null; 
        this.forward = null;
        req = new PD4SavedRequest();

    }
    /**
     * Starts a PD4ML tag and captures the HTML/CSS content for body tag. The real transformation occures
     * in doEndTag, when the tag content is ready. 
     */
    public int doStartTag() throws JspException {

        // The save, redirect and forward targets are cleared at the start of each use, so values
        // from setSaveFile or setForward reach doEndTag only when they are set after this point.
        super.doStartTag();
        savePdfToFile= null; 
        this.redirectMethod = null; 
        this.redirectToSavedFile = null; 
        this.forward = null;
        if( this.enable ){

            ServletResponse response = pageContext.getResponse();
            // reset drops any headers and buffered page text written before the tag, so the binary
            // result is not preceded by markup; the servlet API throws IllegalStateException here
            // if the response is already committed.
            response.reset();

            // Set the content header type
            if( this.forward == null && !"noheader".equalsIgnoreCase( http ) ){
                // The content type follows outputFormat case-insensitively: rtf and rtfwmf give
                // RTF, png8 and png24 give PNG, tiff and tiffcomp give TIFF, and anything else,
                // null included, gives PDF.
                if( "rtf".equalsIgnoreCase( req.outputFormat ) || "rtfwmf".equalsIgnoreCase( req.outputFormat ) ){
                    response.setContentType("application/rtf");

                }else if( "png8".equalsIgnoreCase( req.outputFormat ) || "png24".equalsIgnoreCase( req.outputFormat ) ){
                    response.setContentType("image/png");

                }else if( "tiff".equalsIgnoreCase( req.outputFormat ) || "tiffcomp".equalsIgnoreCase( req.outputFormat ) ){
                    response.setContentType("image/tiff");

                }else{
                    response.setContentType("application/pdf");
                }

                if (response instanceof HttpServletResponse) {

                    // For example, inline false and fileName 'r.pdf' give 'attachment;
                    // filename=r.pdf'; the filename is not quoted, which is why setFileName
                    // replaces spaces.
                    String disp = new StringBuffer().append( req.inline ? "inline" : "attachment" ).append( "; filename=" ).append( req.fileName ).toString();
                    ( (HttpServletResponse)response ).setHeader("Content-disposition", disp );

                    ( (HttpServletResponse)response ).setHeader("Pragma","cache"); 
                    ( (HttpServletResponse)response ).setHeader("Expires", "0");
                    ( (HttpServletResponse)response ).setHeader("Cache-control", "private");
                }
            }
            // Stores this tag as the request-scope attribute 'pd4ml.transformer.tag', where code
            // running during the body can look it up.
            pageContext.setAttribute( "pd4ml.transformer.tag", this, PageContext.REQUEST_SCOPE);

            // Evaluate the tag to collect the body HTML/CSS content
            return EVAL_BODY_BUFFERED;

        }else{
            // When disabled the body is written through unchanged and the rest of the page is
            // evaluated.
            return EVAL_BODY_INCLUDE;
        }
    }

    /**
     * Completes the PD4ML tag and sends PDF document to the client.
     */
    public int doEndTag() throws JspException {

        // A disabled tag had its body included directly by doStartTag, so the page just continues.
        if( !this.enable ){
            return EVAL_PAGE;
        }

        // The page may have no session
        if (pageContext.getSession() != null) {
            // The id is passed on to PD4ML in render through setSessionID.
            req.sessionID = pageContext.getSession().getId();
        }

        // Get the mark-up and the handler to manipulate the PDF output
        BodyContent body = getBodyContent();
        // A tag with no captured body renders an empty string rather than leaving generatedHtml
        // unset.
        if( body != null ){
            req.generatedHtml = body.getString();
        }else{
            req.generatedHtml = "";
            debug("empty body");
        }
        // These casts need an HTTP request and response; any other kind fails here with
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();

        if( this.enable ){
            if (response instanceof HttpServletResponse) {
                // The disposition is recomputed from req, so changes to inline or fileName made
                // while the body ran are reflected in the final header.
                response.setHeader(
                        "Content-disposition", 
                        new StringBuffer().append( req.inline ? "inline" : "attachment" ).append( "; filename=" ).append( req.fileName ).toString());
            }

            // getRealPath maps the servlet path to a file-system path, and render uses it to build
            // the base URL; the servlet API allows it to be null when the container cannot map the
            // path.
            req.servletPath = pageContext.getServletContext().getRealPath( ( (HttpServletRequest)pageContext.getRequest() ).getServletPath() );

            if( req.url != null ){
                if( req.url.startsWith( "/" ) && 
                        !req.url.toLowerCase().startsWith( "http://" )  ){
                    req.url = new StringBuffer().append( "http://")
                            .append(pageContext.getRequest().getServerName())
                            .append( ":" )
                            .append(pageContext.getRequest().getServerPort())
                            .append(req.url).toString();
                }
                String sessionId = pageContext.getRequest().getParameter( "pd4session" );
                if( null != sessionId ){
                    int ix = req.url.indexOf("?");
                    if( ix >= 0 ){
                        req.url = new StringBuffer().append( req.url.substring(0,ix) )
                                .append( ";jsessionid=" ).append( sessionId )
                                .append( req.url.substring(ix) ).toString();
                    }else{
                        req.url = new StringBuffer().append( req.url ).append( ";jsessionid=" ).append( sessionId ).toString();
                    }
                }
            }

            byte[] bytes = null;
            try{
                // render is static and works only from req and the objects passed in; any
                // Exception it throws is wrapped in a JspException.
                bytes = render( req, pageContext.getServletContext(), request, response );
            }catch( Exception exc ){
                throw new JspException( exc );
            }

            // save to file
            if( savePdfToFile != null ){
                try{
                    // The whole document is written to the file before the redirect below, so a
                    // redirect target can already serve it.
                    FileOutputStream fos = new FileOutputStream( savePdfToFile );
                    fos.write( bytes );
                    fos.close();
                }catch( Exception exc ){
                    throw new JspException( exc );
                }
            }

            if( this.redirectToSavedFile != null ){
                // encodeRedirectURL may add the session id to the URL when the container tracks
                // sessions without cookies.
                String redirection = response.encodeRedirectURL( this.redirectToSavedFile );

                // A forward dispatches within the same request and needs an uncommitted response;
                // SKIP_PAGE then stops the rest of the JSP.
                if( this.redirectMethod != null && "forward".equalsIgnoreCase( this.redirectMethod )  ){ 
                    if( req.debug ){
                        System.out.println( new StringBuffer().append( "forwarding to [" ).append( this.redirectToSavedFile ).append( "]" ).toString() );
                    }
                    try{
                        pageContext.getRequest().getRequestDispatcher(redirection).forward(pageContext.getRequest(), response);
                        return SKIP_PAGE;
                    }catch (Exception e) {
                        e.printStackTrace( System.err );
                        throw new JspException(new StringBuffer().append( "can not forward to " ).append( this.redirectToSavedFile ).toString());
                    }

                }else{
                    if( req.debug ){
                        System.out.println( new StringBuffer().append( "sending redirect to [" ).append( this.redirectToSavedFile ).append( "]" ).toString() );
                    }
                    try{
                        // The client gets only the redirect; none of the rendered bytes go into
                        // this response.
                        response.sendRedirect(redirection);
                        return SKIP_PAGE;
                    }catch (Exception e) {
                        e.printStackTrace( System.err );
                        throw new JspException(new StringBuffer().append( "can not redirect to " ).append( this.redirectToSavedFile ).toString());
                    }
                }
            }

            // If no forward URL is specified then write PDF out to the response
            if( this.forward == null ){

                try{
                    // The length is the byte count of the document, set before any byte is
                    // written.
                    response.setContentLength( bytes.length );
                    ServletOutputStream os = response.getOutputStream();

                    // Only an encoding of exactly 'default' writes the raw bytes; any other value,
                    // including the 'utf8' that render fills in for null, takes the String path
                    // below.
                    if( getEncoding()!=null && getEncoding().equals("default" ) ){
                        os.write( bytes );
                    }else{
                        // ISO8859_1 encoding means any byte is correctly translated to a char.
                        String serialized = new String( bytes, "ISO8859_1" );
                        os.print( serialized );
                    }
                    os.flush();
                    os.close();

                }catch (IOException e) {
                    // ignored: the output stream may already be closed
                } catch (Exception e) {
                    throw new JspException(e);
                }

            // If a forward URL is specified then store the saved request in the
            // session scope so another servlet can use it, and
            // instruct client web browser to redirect to that servlet.
            } else {
                // The session key is 'PD4' followed by the current millisecond count, for example
                // 'PD4123456'.
                String attribute = new StringBuffer().append( "PD4" ).append( System.currentTimeMillis() ).toString();
                // The parked object is the same req that was just rendered, carrying its markup,
                // session id, servlet path and the encoding render filled in.
                pageContext.setAttribute( attribute, req, PageContext.SESSION_SCOPE );
                // The cached request now belongs to the session. A reused tag instance goes on
                // with a copy, so its next use leaves what the forward target reads alone.
                req = req.copySettings();
                String forwardUrl = this.forward;
                if((forwardUrl.startsWith("/") && !forwardUrl.toLowerCase().startsWith("http://"))) {
                    forwardUrl = new StringBuffer().append( "http://")
                            .append(pageContext.getRequest().getServerName())
                            .append( ":" )
                            .append(pageContext.getRequest().getServerPort())
                            .append(forwardUrl).toString();
                }
                String disposition = req.inline ? "inline" : "attachment";
                String url = new StringBuffer().append( forwardUrl )
                                .append( '?' )
                                .append( CACHED_RESPONSE_KEY ).append( '=' ).append( attribute )
                                .append( '&' )
                                .append( DISPOSITION_PARAM ).append( '=' ).append( disposition )
                                .append( '&' )
                                .append( FILENAME_PARAM ).append( '=' ).append( req.fileName )
                                .toString();

                url = response.encodeRedirectURL( url );
                try{
                    response.sendRedirect(url);
                }catch (Exception e) {
                    e.printStackTrace( System.err );
                    throw new JspException(new StringBuffer().append( "can not redirect to " ).append( forwardUrl ).toString());
                }

            }
        }else{
            response.setContentLength( req.generatedHtml.length() );
            try{
                response.getOutputStream().print( req.generatedHtml );
            }catch( IOException exc ){
                //nothing;
            }
        }

        // SKIP_PAGE stops the JSP after this tag, so no later page text is appended to the binary
        // response.
        return SKIP_PAGE;
    }

    /**
     * Prints only when the debug attribute was set to 'true'.
     */
    private void debug( String s ){
        if( req.debug ){
            System.out.println( s );
        }
    }

    /**
     * Builds a fresh PD4ML for each call and applies req's settings in order: page size, insets,
     * columns, width, flags, fonts, header and footer. It then renders either the remote url or
     * the captured HTML into memory and returns the bytes. A bad page format, insets, multicolumn
     * or screen width raises an exception before rendering, while an InvalidParameterException
     * raised during rendering instead yields a document that shows the error text.
     */
    public static byte[] render( PD4SavedRequest req, 
                                 ServletContext servletContext, 
                                 HttpServletRequest request, 
                                 HttpServletResponse response ) throws Exception{

        // Create a new instance of a handler
        PD4ML pd4ml = new PD4ML();
        // The servlet context, the HTTP request and response, and the session id from doEndTag are
        // handed to PD4ML before any setting is applied.
        pd4ml.useServletContext( servletContext );
        pd4ml.useHttpRequest( request, response );
        pd4ml.setSessionID( req.sessionID );

        try{
            // pageFormat is first read reflectively as a public static field of PD4Constants
            // holding a Dimension; a missing field, a field of another type or a null format lands
            // in the catch below. The Class object is cached in pd4ConstantsClass after the first
            // load.
            Dimension pagesize = (Dimension)
                ( pd4ConstantsClass == null ? 
                    pd4ConstantsClass = loadClass( "org.wellarel.pd4ml.PD4Constants" ) : 
                    pd4ConstantsClass ).getField( req.pageFormat ).get( pd4ml );
            // Landscape is applied through changePageOrientation on the looked-up size.
            if( req.landscape ){
                pagesize = pd4ml.changePageOrientation( pagesize );
            }
            pd4ml.setPageSize( pagesize );
        }catch( Exception exc ){
            // not a named format: try "<width>x<height>"
            StringTokenizer tizer = new StringTokenizer( req.pageFormat, "x" );
            try{
                int w = Integer.parseInt( tizer.nextToken() );
                int h = Integer.parseInt( tizer.nextToken() );
                if( h<1 || w<1 ){
                    throw new Exception("nop");
                }
                Dimension pagesize = new Dimension( w, h );
                if( req.landscape ){
                    pagesize = pd4ml.changePageOrientation( pagesize );
                }
                pd4ml.setPageSize( pagesize );
            }catch( Exception exc2 ){
                throw new JspTagException(
                    new StringBuffer().append( "Invalid page format: " ).append( req.pageFormat ).toString() );
            }
        }

        //------------------------------------
        StringTokenizer insetTizer = new StringTokenizer( req.pageInsets, "," );
        try{
            int top = Integer.parseInt( insetTizer.nextToken() );
            int left = Integer.parseInt( insetTizer.nextToken() );
            int bottom = Integer.parseInt( insetTizer.nextToken() );
            int right = Integer.parseInt( insetTizer.nextToken() );
            String units = insetTizer.nextToken();
            Insets pageInsets = new Insets( top, left, bottom, right );
            if( "mm".equalsIgnoreCase( units ) ){
                pd4ml.setPageInsetsMM( pageInsets );
            }else{
                pd4ml.setPageInsets( pageInsets );
            }
        }catch( Exception exc ){
            throw new Exception(
                new StringBuffer()
                    .append( "Invalid page insets (top, left, bottom, right, units): " )
                    .append( req.pageInsets )
                    .toString() 
            );
        }
        //------------------------------------
        if( req.multicolumn != null ) {
            String tmp = req.multicolumn.trim();
            int n = tmp.indexOf(',');
            try{	
                if( n < 0 ){
                    throw new Exception();
                }
                int columns = Integer.parseInt( tmp.substring( 0, n ) );
                String units = tmp.substring( tmp.length()-2 );
                boolean isMm = false;
                if( "mm".equalsIgnoreCase( units ) ){
                    isMm = true;
                    tmp = tmp.substring( 0, tmp.length()-2 );
                }
                if( "pt".equalsIgnoreCase( units ) ){
                    tmp = tmp.substring( 0, tmp.length()-2 );
                }
                int gap = Integer.parseInt( tmp.substring( n+1 ) );
                pd4ml.generateMulticolumn( columns, gap, isMm );
            }catch( Exception exc ){
                throw new Exception(
                    new StringBuffer()
                        .append( "Invalid multicolumn definition (columns,gap): " )
                        .append( req.multicolumn )
                        .append( "\nExample: '3,10mm' or '2,25pt'" ) 
                        .toString() 
                );
            }
        }

        try{
            // screenWidth stays a String until here; Integer.parseInt rejects null or non-numeric
            // text with NumberFormatException, which is turned into an Exception naming the value.
            pd4ml.setHtmlWidth( Integer.parseInt( req.screenWidth ) );
        }catch( NumberFormatException exc  ){
            throw new Exception(
                new StringBuffer().append( "Invalid screen width: " ).append( req.screenWidth ).toString() );
        }
        if( req.adjustHtmlWidth ){
            pd4ml.adjustHtmlWidth();
        }
        pd4ml.enableImgSplit( req.enableImageSplit );
        pd4ml.generatePdfa( req.pdfa );
        if( req.dynamicParams != null ){
            pd4ml.setDynamicParams( req.dynamicParams );
        }
        pd4ml.setAuthorName( req.authorName );
        pd4ml.interpolateImages( req.interpolateImages );
        if( req.debug ){
            pd4ml.enableDebugInfo();
        }
        // When both outline flags are true, headings wins here; setOutline sets one flag and
        // clears the other.
        if( req.outlineHeadings ){
            pd4ml.generateOutlines( true );
        }else if( req.outlineNamedAnchors ){
            pd4ml.generateOutlines( false );
        }
        // Hyperlinks are on unless the flag is false, in which case they are switched off
        // explicitly.
        if( !req.generateHyperlinks ){
            pd4ml.disableHyperlinks();
        }
        if( req.protectPhysicalUnitDimensions ){
            pd4ml.protectPhysicalUnitDimensions();
        }
        if( req.outputFormat != null ){
            pd4ml.outputFormat( req.outputFormat );
        }
        if( req.outputRange != null ){
            pd4ml.outputRange( req.outputRange );
        }
        if( req.fitPageVertically ){
            pd4ml.fitPageVertically();
        }
        pd4ml.enableSmartTableBreaks( req.tableBreaks );
        pd4ml.generatePdfForms( req.generatePdfForms, null );
        // Permissions are passed even when no password was set, so PD4ML receives whatever values
        // req holds.
        pd4ml.setPermissions( req.password, req.permissions, req.strong );

        // Fonts are configured only when a TTF source was given, and the default serif, sans-serif
        // and monospace names are applied only together with it; an IOException is rethrown
        // keeping only its message.
        if( req.embedTtfFrom != null ){
            try{
                pd4ml.useTTF( req.embedTtfFrom, req.embed );
                pd4ml.setDefaultTTFs( req.defaultSerif, req.defaultSansSerif, req.defaultMonospace );
            }catch( IOException exc ){
                throw new Exception( exc.getMessage() );
            }
        }


        // When PD4ML.isDemoMode() returns false, a supplied header has its title template replaced
        // by the evaluation notice and its pagesToSkip set to 0; this changes the req.header
        // object itself.
        if( req.header != null ){
            if( !PD4ML.isDemoMode() ){
                req.header.setTitleTemplate( "pd4ml evaluation copy. visit http://pd4ml.example" );
                req.header.setPagesToSkip( 0 );
            }				
            pd4ml.setPageHeader( req.header );
        }

        // Only enable "evaluation copy" page header if required
        if( !PD4ML.isDemoMode() && req.header == null ){
            PD4PageMark tailMark = new PD4PageMark();
            tailMark.setTitleAlignment( 0 );
            tailMark.setTitleTemplate( "pd4ml evaluation copy. visit http://pd4ml.example" );
            tailMark.setColor( Color.lightGray );
            tailMark.setAreaHeight( 25 );

            pd4ml.setPageHeader( tailMark );

        }

        if( req.footer != null ){
            pd4ml.setPageFooter( req.footer );
        }


        URL baseUrl = null;
        try{
            // 'file:.' is a fallback base that remains only if the servlet-path URL below fails to
            // parse.
            baseUrl = new URL( "file:.");
        }catch( MalformedURLException exc ){
            exc.printStackTrace( System.err );
        }

        // Resolve relative references against the servlet's real path
        try{
            // A servlet path such as '/srv/app/report.jsp' gives 'file:/srv/app/report.jsp'.
            baseUrl = new URL( new StringBuffer().append( "file:" ).append( req.servletPath ).toString());
        }catch( MalformedURLException exc ){
            exc.printStackTrace( System.err );
        }


        // The whole document is collected in memory and returned as a single byte array.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try{

            if( req.url != null ){
                if( req.debug ){
                    System.err.println( new StringBuffer().append( "request: " ).append( req.url ).toString() );
                }

                if( !req.url.toLowerCase().startsWith( "http://" ) ){
                    StringReader reader = new StringReader( new StringBuffer()
                        .append( "invalid url: " )
                        .append( req.url )
                        .toString() 
                    );
                    pd4ml.render( reader, os, baseUrl );
                }else{
                    pd4ml.render( req.url, os );
                }
            }else{

                StringReader reader = new StringReader( req.generatedHtml );
                // The default is written back into req, so doEndTag's getEncoding check afterwards
                // sees 'utf8' rather than null and takes the String output path.
                if( req.encoding == null ){
                    req.encoding = "utf8";
                }
                try{
                    // An empty style rule for the selector CALLEDFROMTAGLIB is added through
                    // addStyle, with true as its second argument, before the body markup is
                    // rendered.
                    String s = "CALLEDFROMTAGLIB{}";
                    pd4ml.addStyle( s, true );

                    pd4ml.render( reader, os, baseUrl, req.encoding );

                }catch (OutOfMemoryError e) {
                    System.err.println( "please increase heap size of JVM with the command-line parameter -Xmx512m" );
                    e.printStackTrace( System.err );
                    throw e;
                } catch( Exception exc ){
                    exc.printStackTrace( System.err );
                    throw exc;
                }
            }

        }catch( InvalidParameterException exc ){
            // The exception text is rendered as a document against the same baseUrl. If that
            // render fails as well, the error is only printed and whatever os already holds is
            // returned, possibly nothing.
            StringReader reader = new StringReader( exc.toString() );
            try{
                pd4ml.render( reader, os, baseUrl );
            }catch( InvalidParameterException exc2 ){
                exc2.printStackTrace( System.err );
            }catch( IOException exc2 ){
                exc2.printStackTrace( System.err );
            }	
        }

        return os.toByteArray();
    }
    /**
     * Returns HTTP parameter of this tag.
     */
    public String getHttp() {
        return http;
    }

    /**
     * Sets HTTP parameter of this tag, which could be 'noheader'.
     * @param http HTTP parameter.
     */
    public void setHttp(String http) {
        this.http = http;
    }

    /**
     * Returns the outline
     */
    public String getOutline() {
        // Named anchors are checked first; setOutline leaves at most one of the two flags true.
        if( req.outlineNamedAnchors ){
            return "anchors";
        }else if( req.outlineHeadings ){
            return "headings";
        }else{
            return "none";
        }
    }

    /**
     * Returns the generateHyperlinks
     */
    public String getGenerateHyperlinks() {
        // This getter and the flag getters that follow report booleans as the strings 'true' or
        // 'false', the same form their setters accept.
        return req.generateHyperlinks ? "true" : "false";
    }

    /**
     * Returns the debug
     */
    public String getDebug() {
        return req.debug ? "true" : "false";
    }

    /**
     * Returns the useAFM
     */
    public String getUseAFM() {
        return req.useAFM ? "true" : "false";
    }

    /**
     * Returns the enableImageSplit
     */
    public String getEnableImageSplit() {
        return req.enableImageSplit ? "true" : "false";
    }

    /**
     * Returns the enablePDFA
     */
    public String getPdfa() {
        return req.pdfa ? "true" : "false";
    }

    /**
     * Returns the enableSwingPatch
     */
    public String getEnableSwingPatch() {
        return req.enableSwingPatch ? "true" : "false";
    }

    /**
     * Returns the interpolateImages
     */
    public String getInterpolateImages() {
        return req.interpolateImages ? "true" : "false";
    }

    public void setDynamicParams( Map dynamicParams ){
        // The map is stored as given; render passes it to setDynamicParams only when it is
        // non-null.
        req.dynamicParams = dynamicParams;
    }

    /**
     * Returns the encoding to read the HTML mark-up.
     */
    public String getEncoding() {
        // An encoding of 'default' makes doEndTag write the raw bytes, and render turns a null
        // encoding into 'utf8' before reading the markup.
        return req.encoding;
    }

    /**
     * Returns the generated PDF's page format
     */
    public String getPageFormat() {
        return req.pageFormat;
    }

    public String getFileName() {
        return req.fileName;
    }

    /**
     * Returns "true" if the content disposition is inline.
     */
    public String getInline() {
        return req.inline ? "true" : "false";
    }

    /**
     * Returns the generated PDF's page insets
     */
    public String getPageInsets() {
        return req.pageInsets;
    }

    /**
     * Returns the generated PDF's page orientation
     */
    public String getPageOrientation() {
        return req.landscape ? "landscape" : "portrait";
    }

    /**
     * Returns the generated PDF's screen width
     */
    public String getScreenWidth() {
        return req.screenWidth;
    }

    /**
     * Returns the URL of the HTML page to convert
     */
    public String getUrl() {
        return req.url;
    }

    /**
     * Returns the URL to forward the response to.
     */
    public String getFroward() {
        return forward;
    }

    public String getEnableTableBreaks() {
        // Concatenating with an empty string yields 'true' or 'false'.
        return "" + req.tableBreaks;
    }
    public boolean isAdjustScreenWidth() {
        return req.adjustHtmlWidth;
    }
    public void setAdjustScreenWidth( boolean bul ) {
        req.adjustHtmlWidth = bul;
    }

    public void setEnableTableBreaks( String val ) {
        // As with the other String-valued flag setters here, only 'true' in any case turns the
        // flag on; null or any other text turns it off.
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.tableBreaks = true;
        } else {
            req.tableBreaks = false;
        }
    }
    // Setter methods **********************************************************
    /**
     * Sets resource this tag will be forwarded to.  If no URL is specified then the PDF content
     * will be sent to the client.
     * @param forward URL of forwarded resource.
     */
    public void setForward(String forward) {
        // Empty or whitespace-only values become null, which makes doEndTag stream the bytes
        // rather than redirect; doStartTag also clears this field.
        this.forward = forward;
        if( forward!=null && forward.trim().length()==0 ){
            this.forward = null;
        }
    }

    /**
     * Sets URL to take HTML mark-up from.
     * @param url URL to take HTML mark-up from.
     */
    public void setUrl(String url) {
        // A non-null url makes render fetch that address instead of using the body, and doEndTag
        // first makes a '/'-relative value absolute.
        this.req.url = url;
    }

    /**
     * Sets if images should be split
     * @param val boolean value wheter images should be split.
     */
    public void setEnableImageSplit(String val) {
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.enableImageSplit = true;
        } else {
            req.enableImageSplit = false;
        }
    }
    /**
     * set pdf/a
     * @param val boolean value wheter pdf/a is enabled
     */
    public void setPdfa(String val) {
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.pdfa = true;
        } else {
            req.pdfa = false;
        }
    }

    /**
     * Sets if debug should be used
     * @param val boolean value wheter debug should be used
     */
    public void setDebug(String val) {
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.debug = true;
        } else {
            req.debug = false;
        }
    }


    /**
     * Sets the useAFM flag; only "false" turns it off.
     * @param val boolean value wheter AFM is used
     */
    public void setUseAFM(String val) {
        if (val!=null && val.equalsIgnoreCase("false")) {
            req.useAFM = false;
        } else {
            req.useAFM = true;
        }
    }

    /**
     * try to load TTF fonts instead of AFM from this directory or jar.
     * embed the necessary fonts as TTF to the PDF
     * @param embedTtfFrom string representing directory of TTF fonts. 
     * @param embed whether the fonts are embedded.
     */
    public void setEmbedTtfFrom(String embedTtfFrom, boolean embed) {
        // A non-null embedTtfFrom is what makes render call useTTF and setDefaultTTFs.
        req.embedTtfFrom = embedTtfFrom;
        req.embed = embed;
    }

    /**
     * Generate hyperlinks for anchors
     * @param val boolean value wheter hyperlinks should be generated
     */
    public void setGenerateHyperlinks(String val) {
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.generateHyperlinks = true;
        } else {
            req.generateHyperlinks = false;
        }
    }

    /**
     * Generate the outlines. 
     * @param val outline style to be used: "anchors" for named anchors (&lt;a name=&quot;x&quot;/&gt;), "headings" for &lt;hN /&gt; tags.
     */
    public void setOutline(String val) {
        // null or unrecognized values leave both outline flags as they were.
        if (val==null) {
        	
        } else if (val.equalsIgnoreCase("anchors")) {
            req.outlineNamedAnchors = true;
            req.outlineHeadings = false;
        } else if (val.equalsIgnoreCase("headings")) {
            req.outlineHeadings = true;
            req.outlineNamedAnchors = false;
        }
    }

    /**
     * enable Swing patch
     * @param val boolean value wheter Swing patch is enabled
     */
    public void setEnableSwingPatch(String val) {
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.enableSwingPatch = true;
        } else {
            req.enableSwingPatch = false;
        }
    }	

    /**
     * Sets if images should be interpolated
     * @param val boolean value wheter images should be interpolated.
     */
    public void setInterpolateImages(String val) {
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.interpolateImages = true;
        } else {
            req.interpolateImages = false;
        }
    }

    // Setter methods **********************************************************
    /**
     * Sets encoding to use to read HTML mark-up.
     * @param encoding Encoding to use to read HTML mark-up.
     */
    public void setEncoding(String encoding) {
        this.req.encoding = encoding;
    }

    /**
     * Sets page format for generated PDF document.
     * @param pageFormat Page format for generated PDF document.
     */
    public void setPageFormat(String pageFormat) {
        this.req.pageFormat = pageFormat;
    }

    /**
     * Sets page insets for generated PDF document.
     * @param pageInsets Page insets for generated PDF document.
     */
    public void setPageInsets(String pageInsets) {
        this.req.pageInsets = pageInsets;
    }


    // Setter methods **********************************************************

    public void setFileName(String fileName) {
        // Spaces become underscores because the filename is written unquoted into
        // Content-disposition and the forward URL: 'my report.pdf' becomes 'my_report.pdf'.
        this.req.fileName = (fileName == null) ? null : fileName.replace( ' ','_');
    }

    /**
     * If true, the content disposition is inline.
     */
    public void setInline(String val) {
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.inline = true;
        } else {
            req.inline = false;
        }
    }

    public void setPageOrientation(String val) {
        // Only 'landscape' in any case selects landscape; anything else, null included, means
        // portrait.
        if (val!=null && val.equalsIgnoreCase("landscape")) {
            req.landscape = true;
        } else {
            req.landscape = false;
        }
    }

    /**
     * Sets screen width.
     * @param screenWidth Screen width.
     */
    public void setScreenWidth(String screenWidth) {
        // Kept as text and parsed as an int only in render, so a bad value surfaces there.
        this.req.screenWidth = screenWidth;
    }

    /**
     * get the author name attribute
     */
    public String getAuthorName() {
        return req.authorName;
    }

    /**
     * set the author name attribute
     * @param authorName
     */
    public void setAuthorName(String authorName) {
        req.authorName = authorName;
    }
    public String getGeneratePdfForms() {
        return "" + req.generatePdfForms;
    }
    public void setGeneratePdfForms(String val) {
        if (val!=null && val.equalsIgnoreCase("true")) {
            req.generatePdfForms = true;
        } else {
            req.generatePdfForms = false;
        }
    }
    public void setDefaultTTFs( String defaultSerif, String defaultSansSerif, String defaultMonospace ){
        req.defaultSerif = defaultSerif;
        req.defaultSansSerif = defaultSansSerif;
        req.defaultMonospace = defaultMonospace;
    }
    /**
     * With a footer already present, the eleven properties of mark are copied into that existing
     * object rather than replacing it; the first call stores mark itself, so later calls write
     * into that caller's object.
     */
    public void setFooter( PD4PageMark mark ){
        if( req.footer != null ){
            req.footer.setAreaHeight(mark.getAreaHeight());
            req.footer.setColor(mark.getColor());
            req.footer.setFont(mark.getFont());
            req.footer.setFontSize(mark.getFontSize());
            req.footer.setInitialPageNumber(mark.getInitialPageNumber());
            req.footer.setPageNumberAlignment(mark.getPageNumberAlignment());
            req.footer.setPageNumberTemplate(mark.getPageNumberTemplate());
            req.footer.setPagesToSkip(mark.getPagesToSkip());
            req.footer.setTitleAlignment(mark.getTitleAlignment());
            req.footer.setTitleTemplate(mark.getTitleTemplate());
            req.footer.setHtmlTemplate(mark.getHtmlTemplate());
        }else{
            req.footer = mark;
        }
    }
    public void setHeader( PD4PageMark mark ){
        // Same copy-or-store rule as setFooter; render may afterwards overwrite the header's title
        // template and pagesToSkip.
        if( req.header != null ){
            req.header.setAreaHeight(mark.getAreaHeight());
            req.header.setColor(mark.getColor());
            req.header.setFont(mark.getFont());
            req.header.setFontSize(mark.getFontSize());
            req.header.setInitialPageNumber(mark.getInitialPageNumber());
            req.header.setPageNumberAlignment(mark.getPageNumberAlignment());
            req.header.setPageNumberTemplate(mark.getPageNumberTemplate());
            req.header.setPagesToSkip(mark.getPagesToSkip());
            req.header.setTitleAlignment(mark.getTitleAlignment());
            req.header.setTitleTemplate(mark.getTitleTemplate());
            req.header.setHtmlTemplate(mark.getHtmlTemplate());
        }else{
            req.header = mark;
        }
    }

    public void setPermissions( String password, int permissions, boolean strong ){
        req.password = password;
        req.permissions = permissions;
        req.strong = strong;
    }
    public String getEnable() {
        return "" + this.enable;
    }
    public void setEnable(String val ) {
        // Only 'true' in any case enables the tag; null or any other text disables it.
        this.enable = "true".equalsIgnoreCase(val);
    }

    // --------------------------------------------------------------------------------
    public boolean isFitPageVertically() {
        return req.fitPageVertically;
    }
    public void setFitPageVertically(boolean fitPageVertically) {
        req.fitPageVertically = fitPageVertically;
    }
    public boolean isProtectPhysicalUnitDimensions() {
        return req.protectPhysicalUnitDimensions;
    }
    public void setProtectPhysicalUnitDimensions(boolean protectPhysicalUnitDimension) {
        req.protectPhysicalUnitDimensions = protectPhysicalUnitDimension;
    }

    // "columns,gap", e.g. "3,10mm" or "2,25pt"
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
        // The same value picks the HTTP content type in doStartTag and is passed to PD4ML's
        // outputFormat in render when non-null.
        req.outputFormat = outputFormat;
    }
    /**
     * Chooses the file that doEndTag will write and, optionally, the URL to send the client to
     * afterwards; debug controls only console messages here.
     */
    public void setSaveFile(
            String dirName, String dirUrl, String fileName, String redirectTo, String redirectMethod, boolean debug ) throws JspException {

        this.redirectMethod = redirectMethod;

        // Only the last path element is created, with mkdir; a missing parent makes mkdir return
        // false and leads to a JspException.
        File dir = new File( dirName );
        if( dir.exists() ){
            if( debug ){
                System.out.println( new StringBuffer().append( "directory [" ).append( dirName ).append( "] exists" ).toString() );
            }
        }else{	// create dir
            if( debug ){
                System.out.println(new StringBuffer().append( "directory [" ).append( dirName ).append( "] does not exist, creating..." ).toString());
            }
            if( ! dir.mkdir() ){
                throw new JspException(new StringBuffer().append( "can not open or create: [" ).append( dirName ).append( "]" ).toString());
            }
        }
        try{
            // A name that is empty, '.' or '..' is not used, and a generated temp name follows
            // instead.
            if( (fileName != null) && (fileName.length() > 0) && !fileName.equals(".") && !fileName.equals("..") ){
                this.savePdfToFile = new File( dir, fileName );
            }
            // When the name is taken, a temp file is created from it instead: the text before the
            // first dot is the prefix, padded with underscores to the three characters
            // createTempFile needs, and the next dot-separated part is the extension. An existing
            // 'r.pdf' yields a new name starting with 'r__' and ending in '.pdf', and 'a.b.pdf'
            // ends in '.b'.
            if( this.savePdfToFile != null && this.savePdfToFile.exists() ){
                if( debug ){
                    System.out.println( new StringBuffer()
                        .append( "[" ).append( this.savePdfToFile.getPath() )
                        .append( "] exists; adding random number to the name..." )
                        .toString()
                    );
                }
                if( fileName == null ){
                    fileName = "pd4";
                }
                StringTokenizer st = new StringTokenizer( fileName, "." );
                String nm = st.nextToken();
                String ext = ".pdf";
                if( st.hasMoreTokens() ){
                    ext = new StringBuffer().append( "." ).append( st.nextToken() ).toString();
                }
                // createTempFile needs a prefix of at least 3 characters
                this.savePdfToFile = File.createTempFile( 
                    new StringBuffer().append( nm ).append( "___".substring( 0, Math.max( 0, 3 - nm.length() ) ) ).toString(), 
                    ext, 
                    dir);
            }

            // With no usable name, createTempFile makes an empty file named 'pd4', then generated
            // characters, then '.pdf' in dir.
            if( this.savePdfToFile == null ){
                this.savePdfToFile = File.createTempFile( "pd4", ".pdf", dir );
            }
            if( debug ){
                System.out.println(new StringBuffer().append( "[" ).append( this.savePdfToFile.getPath() ).append( "] created." ).toString());
            }
        }catch( IOException exc ){
            throw new JspException(new StringBuffer()
                    .append( "can not create: [" ).append( dirName ).append( "/" ).append( fileName ).append( "]" ).toString());
        }
        // 'pdf' (any case) sends the redirect to dirUrl plus the saved file name, so '/out' and
        // 'r.pdf' give '/out/r.pdf'. Any other non-empty value except 'disabled' gets a filename
        // parameter joined with '?' or '&' as needed: 'view.jsp?a=1' becomes
        // 'view.jsp?a=1&filename=r.pdf'.
        if( redirectTo != null && redirectTo.length() > 0 && !redirectTo.toLowerCase().equals("disabled") ){
            if( redirectTo.toLowerCase().equals( "pdf" ) ){
                this.redirectToSavedFile = new StringBuffer().append( dirUrl ).append( "/" ).append( this.savePdfToFile.getName() ).toString();
            }else{
                this.redirectToSavedFile = new StringBuffer()
                    .append( redirectTo ).append( redirectTo.indexOf( "?" ) >= 0 ? "&" : "?" ).append( "filename=" ).append( this.savePdfToFile.getName() ).toString();
            }
        }
        if( debug ){
            System.out.println(new StringBuffer().append( "set redirect to [" ).append( this.redirectToSavedFile ).append( "]." ).toString());
        }
    }
    /**
     * PD4Constants class, loaded on first use in render and reused afterwards.
     */
    static Class pd4ConstantsClass;
    /**
     * A missing class becomes NoClassDefFoundError, an Error that the catch blocks for Exception
     * in render and doEndTag do not intercept, so it surfaces rather than being read as an invalid
     * page format.
     */
    static Class loadClass( String className ) {
        try {
            return Class.forName( className );
        } catch( java.lang.ClassNotFoundException e ) {
            throw new java.lang.NoClassDefFoundError( e.getMessage() );
        }
    }
}
