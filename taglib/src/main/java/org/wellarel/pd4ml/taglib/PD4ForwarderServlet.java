package org.wellarel.pd4ml.taglib;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class represents a PD4ML forwarding servlet. It renders PDF from
 * the generation data cached in the session and sends it to the client.
 */

public class PD4ForwarderServlet extends HttpServlet {

    public static String servletPath = null;

    /**
     * Initializes servlet
     *
     * @param config the servlet config
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Renders the PDF for the cached request data referenced by the request.
     *
     * @param request the servlet request
     * @param response the servlet response
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response)
                 throws ServletException, IOException {

        // The session attribute name is taken from this parameter, so a blank value is rejected
        // before any session lookup.
        String pd4cached = request.getParameter("pd4cached");
        if (pd4cached == null || pd4cached.trim().length() == 0) {
            printMessage(response, "no data key info in the request");
            return;
        }
        // Only objects stored under the given key in this session are rendered; a missing or
        // expired key yields the HTML message instead of a PDF.
        PD4SavedRequest savedRequest = (PD4SavedRequest) request.getSession()
                .getAttribute(pd4cached);
        if (savedRequest == null) {
            printMessage(response, "no cached PDF generation data found in the session context");
            return;
        }

        String contentDisposition = request.getParameter("pd4disposition");
        if (contentDisposition == null || contentDisposition.trim().length() == 0) {
            printMessage(response, "no content disposition info in the request");
            return;
        }
        // Any value other than "inline" (case and surrounding spaces ignored) produces an
        // attachment disposition.
        boolean inline = "inline".equals(contentDisposition.trim().toLowerCase());
        String fileName = request.getParameter("pd4filename");
        if (fileName == null || fileName.trim().length() == 0) {
            printMessage(response, "no file name info in the request");
            return;
        }
        response.setContentType("application/pdf");
        // The file name comes from the request, so it is quoted and stripped of control characters
        // before going into the header.
        response.setHeader("Content-disposition", (inline ? "inline" : "attachment") + "; filename=" + quoteFileName(fileName));
        // Caching headers are sent only on non-secure requests; over HTTPS they are left off.
        if (!request.isSecure()) {
            // enable caching in https connections
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "-10000"); // prevents caching at the proxy level
        }
        byte[] bytes = null;
        try {
            // Rendering happens before any body byte is written, so a failure here still surfaces
            // as a ServletException with no partial PDF sent.
            bytes = PD4MLTransformerTag.render(savedRequest, getServletContext(), request, response);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        // The length is the exact rendered byte count, set before the stream is opened.
        response.setContentLength(bytes.length);
        ServletOutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
        out.close();
    }

    /**
     * Builds a quoted-string file name value for the Content-disposition header.
     *
     * @param name the file name
     * @return the quoted file name
     */
    private static String quoteFileName(String name) {
        // Capacity covers the two enclosing quotes; escapes may grow the buffer past it.
        StringBuffer sb = new StringBuffer(name.length() + 2);
        sb.append('"');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters below 0x20 and DEL are dropped so the header value cannot be
            // split across lines.
            if (c < 0x20 || c == 0x7f) {
                continue;
            }
            // A quote or backslash gets a backslash before it, e.g. a"b becomes "a\"b".
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Prints formatted message in the servlet response
     *
     * @param response the servlet response
     * @param message the message text
     */
    public static void printMessage(HttpServletResponse response,
                                    String message)
                             throws IOException {
        response.setContentType("text/html");
        ServletOutputStream out = response.getOutputStream();
        StringBuffer sb = new StringBuffer(1500);
        sb.append("<BODY><CENTER><BR>")
          .append("<TABLE BORDER=4 BGCOLOR =\"blue\">")
          .append("<TR><TD align =\"center\" valign=\"center\" >")
          .append("<FONT face=\"Arial,helvetica\" color=red size=5>")
          .append("<BLINK>&nbsp;Hello " + message + "&nbsp;</BLINK>")
          .append("</FONT></TABLE></BODY></HTML>");
        // The string length equals the byte count only while the message is single-byte text.
        response.setContentLength(sb.length());
        out.print(sb.toString());
    }

    /**
     * Returns description of this servlet.
     *
     * @return the description
     */
    public String getServletInfo() {
        return "PD4ML PDF forwarding servlet";
    }

    /**
     * Destroys the servlet.
     */
    public void destroy() {
        super.destroy();
    }
}
