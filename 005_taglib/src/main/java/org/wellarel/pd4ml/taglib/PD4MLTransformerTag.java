/*
 * Turns a JSP page into a PDF response. doStartTag resets the response, sets the PDF headers and
 * buffers the tag body. While the body runs, nested header and footer tags register their page
 * marks through setHeader and setFooter. doEndTag then builds a PD4ML renderer from the stored
 * attributes and renders either the buffered HTML or a URL into memory. It writes the bytes to the
 * response and skips the rest of the page. Boolean attributes arrive as strings, are stored as
 * booleans, and are reported back as "true" or "false".
 */
package org.wellarel.pd4ml.taglib;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;

/**
 *
 * Converts the HTML content of the tag's body (or of a given URL) to a PDF
 * document and writes it to the response.
 *
 */
public class PD4MLTransformerTag extends BodyTagSupport
{

    /**
     * Names a static field of the constants class that is loaded reflectively in doEndTag.
     */
    private String pageFormat = "A4";
    /**
     * Holds four comma-separated integers in the order top, left, bottom, right, followed by a
     * units token.
     */
    private String pageInsets = "10,20,30,40,mm";
    private boolean landscape = false;
    private String screenWidth = "820";
    private boolean enableImageSplit = true;
    private boolean enableSwingPatch = true;
    private String encoding = "utf-8";
    private String authorName = null;
    private boolean interpolateImages = false;
    /**
     * Both marks stay null until a nested tag registers one.
     */
    private PD4PageMark header;
    private PD4PageMark footer;
    private String fileName = "file.pdf";
    private boolean inline = true;
    /**
     * When null, the buffered body is rendered; otherwise this URL is fetched.
     */
    private String url = null;

    /**
     * These three values are set only through setPermissions and are always passed to the
     * renderer.
     */
    private String password = null;
    private boolean strong = false;
    private int permissions = 0;
    private boolean useAFM = false;
    private boolean outlineNamedAnchors = false;
    private boolean outlineHeadings = false;
    private boolean generateHyperlinks = true;
    private boolean debug = false;

    /**
     * Shared by all instances and filled lazily by getPD4Class.
     */
    static Class pd4ConstantsClass;

    public String getOutline()
    {
        // Anchors win in this check, though setOutline never leaves both flags true.
        return outlineNamedAnchors ? "anchors" : outlineHeadings ? "headings" : "none";
    }

    public String getGenerateHyperlinks()
    {
        return generateHyperlinks ? "true" : "false";
    }

    public String getDebug()
    {
        return debug ? "true" : "false";
    }

    public String getUseAFM()
    {
        return useAFM ? "true" : "false";
    }

    public String getEnableImageSplit()
    {
        return enableImageSplit ? "true" : "false";
    }

    public String getEnableSwingPatch()
    {
        return enableSwingPatch ? "true" : "false";
    }

    public String getInterpolateImages()
    {
        return interpolateImages ? "true" : "false";
    }

    public String getEncoding()
    {
        return this.encoding;
    }

    public String getPageFormat()
    {
        return this.pageFormat;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public String getInline()
    {
        return this.inline ? "true" : "false";
    }

    public String getPageInsets()
    {
        return this.pageInsets;
    }

    public String getPageOrientation()
    {
        return this.landscape ? "landscape" : "portrait";
    }

    public String getScreenWidth()
    {
        return this.screenWidth;
    }

    public String getUrl()
    {
        return this.url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setEnableImageSplit(String value)
    {
        // Any value other than a case-insensitive "true", including null, turns the option off.
        if ((value != null) && (value.equalsIgnoreCase("true")))
            this.enableImageSplit = true;
        else
            this.enableImageSplit = false;

    }

    public void setDebug(String value)
    {
        if ((value != null) && (value.equalsIgnoreCase("true")))
            this.debug = true;
        else
            this.debug = false;
    }

    public void setUseAFM(String value)
    {
        if ((value != null) && (value.equalsIgnoreCase("true")))
            this.useAFM = true;
        else
            this.useAFM = false;
    }

    public void setGenerateHyperlinks(String value)
    {
        if ((value != null) && (value.equalsIgnoreCase("true")))
            this.generateHyperlinks = true;
        else
            this.generateHyperlinks = false;
    }

    public void setOutline(String value)
    {
        // A null or unrecognised value keeps the current setting, so no value ever switches
        // outlines back to "none".
        if (value == null)
            return;
        else if (value.equalsIgnoreCase("anchors"))
        {
            outlineNamedAnchors = true;
            outlineHeadings = false;
        }
        else if (value.equalsIgnoreCase("headings"))
        {
            outlineHeadings = true;
            outlineNamedAnchors = false;
        }
    }

    public void setEnableSwingPatch(String value)
    {
        if ((value != null) && (value.equalsIgnoreCase("true")))
            this.enableSwingPatch = true;
        else
            this.enableSwingPatch = false;

    }

    public void setInterpolateImages(String value)
    {
        if ((value != null) && (value.equalsIgnoreCase("true")))
            this.interpolateImages = true;
        else
            this.interpolateImages = false;

    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public void setPageFormat(String pageFormat)
    {
        this.pageFormat = pageFormat;
    }

    public void setPageInsets(String pageInsets)
    {
        this.pageInsets = pageInsets;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setInline(String value)
    {
        if ((value != null) && (value.equalsIgnoreCase("true")))
            this.inline = true;
        else
            this.inline = false;
    }

    public void setPageOrientation(String value)
    {
        if ((value != null) && (value.equalsIgnoreCase("landscape")))
            this.landscape = true;
        else
            this.landscape = false;
    }

    public void setScreenWidth(String screenWidth)
    {
        this.screenWidth = screenWidth;
    }

    private long tims = 0;
    
    public int doStartTag() throws JspTagException
    {

        // reset response and set up headers needed for streaming
        ServletResponse res = pageContext.getResponse();
        // Clears any buffered output and headers so the PDF is the only content; per the servlet
        // API, this throws IllegalStateException if the response is already committed.
        res.reset();
        res.setContentType("application/pdf");

        if (res instanceof HttpServletResponse)
        {
            // For example, inline false with fileName "report.pdf" gives "attachment;
            // filename=report.pdf".
            String disposition = (inline ? "inline" : "attachment") + "; filename=" + fileName;
            ((HttpServletResponse) res).setHeader("Content-disposition", disposition);

            // The no-cache headers are added only for requests that are not secure.
            if (!pageContext.getRequest().isSecure())
            {
                // for non-secure requests, disable caching
                ((HttpServletResponse) res).setHeader("Pragma", "no-cache");
                ((HttpServletResponse) res).setHeader("Expires", "-10000");
            }
        }

        // make this tag available to other tags of the request
        pageContext.setAttribute("pd4ml.transformer.tag", this, PageContext.REQUEST_SCOPE);
        
        tims = System.currentTimeMillis();
        
        // Buffering captures the body's HTML in BodyContent instead of sending it, so doEndTag can
        // read it.
        return EVAL_BODY_BUFFERED;

    }

    public int doEndTag() throws JspTagException
    {

        // body content holding the HTML document
        BodyContent bodyContent = getBodyContent();

        try
        {

            // create PD4ML object for rendering
            PD4ML pd4ml = new PD4ML();

            // pass preferences to pd4ml object, apply given document format,
            try
            {

                // setup page size from supplied constants (by reflection),
                // may raise exception if class missing or erroneous property name was
                // given
                Dimension pageSize = (Dimension) getPD4Class().getField(getPageFormat()).get(pd4ml);
                // apply orientation change on default portrait
                if (landscape)
                    pageSize = pd4ml.changePageOrientation(pageSize);
                // getField(...).get(pd4ml) reads a static Dimension, so the pd4ml argument has no
                // effect. An unknown name raises NoSuchFieldException, which the catch turns into
                // "Invalid page format".
                pd4ml.setPageSize(pageSize);
            }
            catch (Exception cnfe)
            {
                // if supplied name of page size constant is not recognized,
                // inform the developer
                throw new JspTagException("Invalid page format: " + getPageFormat());
            }

            // setup page size insets from supplied Integers (insets order: t,l,b,r)
            // followed by the units token
            StringTokenizer st = new StringTokenizer(getPageInsets(), ",");

            try
            {
                // For example, "10,20,30,40,mm" gives Insets(10,20,30,40) in millimetres. Fewer
                // than five tokens throws NoSuchElementException, which is reported as invalid
                // insets, and tokens beyond the fifth are ignored.
                int top = Integer.parseInt(st.nextToken());
                int left = Integer.parseInt(st.nextToken());
                int bottom = Integer.parseInt(st.nextToken());
                int right = Integer.parseInt(st.nextToken());
                String units = st.nextToken();

                Insets pageInsets = new Insets(top, left, bottom, right);
                // detect page insets units, do we have millimeters or not
                if ("mm".equalsIgnoreCase(units))
                    pd4ml.setPageInsetsMM(pageInsets);
                else
                    pd4ml.setPageInsets(pageInsets);

            }
            catch (Exception e)
            {
                throw new JspTagException("Invalid page insets (top, left, bottom, right, units): " + getPageInsets());
            }

            try
            {
                // The default "820" parses directly; any non-integer text is reported as an
                // invalid screen width.
                pd4ml.setHtmlWidth(Integer.parseInt(getScreenWidth()));

            }
            catch (NumberFormatException nfe)
            {
                throw new JspTagException("Invalid screen width: " + getScreenWidth());
            }

            pd4ml.enableImgSplit(enableImageSplit);
            pd4ml.enableRenderingPatch(enableSwingPatch);
            pd4ml.setAuthorName(this.authorName);
            pd4ml.interpolateImages(interpolateImages);

            if (debug)
                pd4ml.enableDebugInfo();

            // Headings pass true and anchors pass false; with neither flag set, generateOutlines
            // is not called.
            if (outlineHeadings)
                pd4ml.generateOutlines(true);
            else if (outlineNamedAnchors)
                pd4ml.generateOutlines(false);

            if (!generateHyperlinks)
                pd4ml.disableHyperlinks();

            // Called even with the defaults of a null password and zero permissions.
            pd4ml.setPermissions(password, permissions, strong);
            pd4ml.useAdobeFontMetrics(useAFM);

            // When isDemoMode() returns false, the registered header's title and pagesToSkip are
            // overwritten in place before it is used.
            if (this.header != null)
            {
                // evaluation copy: replace the header title with the evaluation notice
                if (!PD4ML.isDemoMode())
                {
                    header.setTitleTemplate("pd4ml evaluation copy. visit http://www.vendor.example");
                    header.setPagesToSkip(0);
                }
                pd4ml.setPageHeader(this.header);
            }

            // A title alignment of 0 means left, matching the mapping in the header tag.
            if (!PD4ML.isDemoMode() && this.header == null)
            {
                // evaluation copy without header: add a header with the evaluation notice
                PD4PageMark m = new PD4PageMark();
                m.setTitleAlignment(0);
                m.setTitleTemplate("pd4ml evaluation copy. visit http://www.vendor.example");
                m.setColor(Color.lightGray);
                m.setAreaHeight(25);
                pd4ml.setPageHeader(m);

            }

            if (this.footer != null)
            {

                pd4ml.setPageFooter(this.footer);

            }

            // base URL for relative references: real path of the current servlet
            String urlDel = ((HttpServletRequest) this.pageContext.getRequest()).getServletPath();
            // The base URL for relative references in the body is the file path of the current
            // servlet; for example, servlet path "/report.jsp" becomes "file:" plus its real disk
            // path.
            String pageBuf = pageContext.getServletContext().getRealPath(urlDel);
            // This "file:." value remains the base only if the URL built from the real path is
            // malformed.
            URL baseUrl = new URL("file:.");

            try
            {
                baseUrl = new URL("file:" + pageBuf);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }

            // rendering to stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try
            {
                // A URL attribute takes precedence, and the buffered body is then ignored.
                if (this.url != null)
                {
                    // in case there is a local path
                    if (this.url.startsWith("/") && !this.url.toLowerCase().startsWith("http://"))
                    {
                        // local page

                        String hostName = pageContext.getRequest().getServerName();
                        int port = pageContext.getRequest().getServerPort();
                        String ref = hostName + ":" + port;
                        this.url = "http://" + ref + this.url;
                    }

                    // tunneling support
                    String jsessionId = pageContext.getRequest().getParameter("pd4session");
                    if (null != jsessionId)
                    {
                        jsessionId = URLEncoder.encode(jsessionId, "UTF-8");
                        int ind = this.url.indexOf("?");
                        if (ind >= 0)
                        {
                            // parameters present
                            this.url = this.url.substring(0, ind) + ";jsessionid=" + jsessionId + this.url.substring(ind);
                        }
                        else
                        {
                            this.url += ";jsessionid=" + jsessionId;
                        }
                    }
                    if (!this.url.toLowerCase().startsWith("http://"))
                        pd4ml.render(new StringReader("invalid url: " + this.url), baos, baseUrl);
                    else
                        pd4ml.render(this.url, baos);
                }
                else
                    pd4ml.render(new StringReader(bodyContent.getString()), baos, baseUrl);
            }
            catch (InvalidParameterException e)
            {
                // The exception's text is rendered as the document content instead of failing the
                // request.
                pd4ml.render(new StringReader(e.toString()), baos, baseUrl);
            }
            catch (IOException e)
            {
                // Wrapping rendering IOExceptions keeps the outer IOException handler from
                // silently dropping them; the outer handler then converts them to JspTagException.
                throw new Exception("PDF Rendering error", e);
            }
            catch (Exception e)
            {
                // some error with pd4ml
                throw new Exception("PDF Rendering error", e);
            }
            // write the PDF to the response
            byte[] pdf = baos.toByteArray();
            HttpServletResponse res = (HttpServletResponse) this.pageContext.getResponse();
            // The whole PDF is held in memory, so its exact length is known before writing.
            res.setContentLength(pdf.length);

            ServletOutputStream out = res.getOutputStream();
            // ISO8859_1 maps each byte 0–255 to the char of the same value, so print writes the
            // PDF bytes back unchanged.
            out.print(new String(pdf, "ISO8859_1"));
            out.flush();
            out.close();

        }
        catch (IOException ioe)
        {
            // ignore the exception if any is really IO in nature
        }
        catch (Exception e)
        {
            // Only the message text survives; the cause chain is not attached.
            throw new JspTagException(e.toString());
        }

        // Skipping the page stops any later JSP output from being appended after the PDF.
        return SKIP_PAGE;

    }

    public String getAuthorName()
    {
        return this.authorName;
    }

    public void setAuthorName(String authorName)
    {
        this.authorName = authorName;
    }

    /**
     * The first call stores the given mark by reference. Later calls copy each field into that
     * stored mark, so the object stays the same and the latest footer's values win.
     */
    public void setFooter(PD4PageMark footer)
    {
        if (this.footer != null)
        {
            this.footer.setAreaHeight(footer.getAreaHeight());
            this.footer.setColor(footer.getColor());
            this.footer.setFont(footer.getFont());
            this.footer.setInitialPageNumber(footer.getInitialPageNumber());
            this.footer.setPageNumberAlignment(footer.getPageNumberAlignment());
            this.footer.setPageNumberTemplate(footer.getPageNumberTemplate());
            this.footer.setPagesToSkip(footer.getPagesToSkip());
            this.footer.setTitleAlignment(footer.getTitleAlignment());
            this.footer.setTitleTemplate(footer.getTitleTemplate());
        }
        else
            this.footer = footer;
    }

    /**
     * Same rule as setFooter: the first header is kept by reference, and later ones overwrite its
     * fields.
     */
    public void setHeader(PD4PageMark header)
    {
        if (this.header != null)
        {
            this.header.setAreaHeight(header.getAreaHeight());
            this.header.setColor(header.getColor());
            this.header.setFont(header.getFont());
            this.header.setInitialPageNumber(header.getInitialPageNumber());
            this.header.setPageNumberAlignment(header.getPageNumberAlignment());
            this.header.setPageNumberTemplate(header.getPageNumberTemplate());
            this.header.setPagesToSkip(header.getPagesToSkip());
            this.header.setTitleAlignment(header.getTitleAlignment());
            this.header.setTitleTemplate(header.getTitleTemplate());
        }
        else
            this.header = header;

    }

    /**
     * Takes typed arguments rather than attribute strings, so it is meant for programmatic calls,
     * for example from code that finds this tag through its request attribute.
     */
    public void setPermissions(String password, int permissions, boolean strongEncryption)
    {
        this.password = password;
        this.permissions = permissions;
        this.strong = strongEncryption;
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error that catch
     * (Exception) blocks do not intercept.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private Class getPD4Class()
    {

        // The class is loaded on the first call and reused by every later instance through the
        // static field.
        if (null == pd4ConstantsClass)
            pd4ConstantsClass = classForName("org.wellarel.pd4ml.PD4Constants");

        return pd4ConstantsClass;
    }
    
}
