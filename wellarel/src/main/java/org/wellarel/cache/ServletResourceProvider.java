package org.wellarel.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/**
 * Loads resources of the own web application through RequestDispatcher.include, so protected
 * pages and images are read within the current request and session. Names of other schemes
 * (file:, ...) are read as plain URLs.
 */
public class ServletResourceProvider extends ResourceProvider {

  /**
   * Names are routed three ways: an http or https URL for another host is read through readUrl,
   * and so is any other name that does not start with '/'. An http or https URL for this server,
   * and any name starting with '/', are included through the container within the current request.
   */
  public byte[] getResourceAsBytes(String url, boolean debug) throws IOException {
    String path=url;
    String lc=url.toLowerCase();
    if(lc.startsWith("http:") || lc.startsWith("https:")) {
      URL absolute=new URL(url);
      // Only the host names are compared, so an absolute URL for this server on another port is
      // still served by an include.
      if(!absolute.getHost().equalsIgnoreCase(request.getServerName()))
        return readUrl(absolute, debug);
      // the path part of the URL, without scheme and host
      int ndx=url.indexOf('/', url.indexOf("//")+2);
      path=ndx<0? "/" : url.substring(ndx);
    }
    else if(!path.startsWith("/"))
      return readUrl(new URL(url), debug);
    String contextPath=request.getContextPath();
    // getRequestDispatcher takes paths relative to the context root, so "/ctx/a.png" with context
    // "/ctx" becomes "/a.png". The prefix is removed only when '/' follows it, so "/ctxa/b" is
    // left whole.
    if(contextPath!=null && contextPath.length()>0 && path.startsWith(contextPath+"/"))
      path=path.substring(contextPath.length());
    RequestDispatcher rd=request.getRequestDispatcher(path);
    if(rd==null)
      throw new IOException("no request dispatcher for " + path);
    // The wrapper collects the included output, so nothing reaches the client's response.
    BufferingResponse buffer=new BufferingResponse(response);
    try {
      rd.include(request, buffer);
    }
    catch(ServletException e) {
      // Only the message is kept, not the ServletException itself.
      throw new IOException(e.getMessage());
    }
    // The status is known only through the wrapper's setStatus and sendError, and any code of 400
    // or above counts as failure.
    if(buffer.status>=400)
      throw new IOException("HTTP error " + buffer.status + ": " + url);
    if(debug)
      System.out.println("included " + path + " within the servlet request");
    return buffer.getBytes();
  }

  /**
   * Session id of the request, or null when the request has no session.
   */
  public static String getSessionId(HttpServletRequest request) {
    // false keeps this call from creating a session that does not exist yet.
    HttpSession session=request.getSession(false);
    return session==null? null : session.getId();
  }

  /**
   * Response that keeps the included output in memory instead of sending it to the client.
   */
  private static class BufferingResponse extends HttpServletResponseWrapper {

    /**
     * The stream and the writer both write into this one buffer.
     */
    private ByteArrayOutputStream bytes=new ByteArrayOutputStream();

    private PrintWriter writer;

    private ServletOutputStream stream;

    int status=200;

    BufferingResponse(HttpServletResponse response) {
      super(response);
    }

    public ServletOutputStream getOutputStream() {
      // The stream is created once, so repeated calls return the same instance.
      if(stream==null) {
        stream=new ServletOutputStream() {
          public void write(int b) {
            bytes.write(b);
          }

          // Writes go to memory and never block, so the stream is always ready and the write
          // listener is ignored.
          public boolean isReady() {
            return true;
          }

          public void setWriteListener(WriteListener listener) {
          }
        };
      }
      return stream;
    }

    public PrintWriter getWriter() throws IOException {
      // Characters are encoded with the wrapped response's character encoding.
      if(writer==null)
        writer=new PrintWriter(new OutputStreamWriter(bytes, getCharacterEncoding()));
      return writer;
    }

    public void setStatus(int sc) {
      status=sc;
    }

    public void sendError(int sc) {
      status=sc;
    }

    public void sendError(int sc, String msg) {
      status=sc;
    }

    /**
     * The writer is flushed so that text written through getWriter is in the buffer before it is
     * copied.
     */
    byte[] getBytes() {
      if(writer!=null)
        writer.flush();
      return bytes.toByteArray();
    }
  }
}
