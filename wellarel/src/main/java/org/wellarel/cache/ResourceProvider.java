package org.wellarel.cache;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the bytes of one resource URL. Subclasses are chosen by ResourceCache and PD4MLHtmlParser
 * by URL scheme; user classes named in "pd4ml.extra.resource.loaders" extend this class and are
 * created through the public no-argument constructor.
 */
public abstract class ResourceProvider {

  protected CookieManager cookieManager;

  /**
   * "host:port" of an HTTP proxy ("pd4ml.http.proxy"); null means a direct connection.
   */
  protected String proxy;

  /**
   * "user:password" sent as HTTP basic authentication ("pd4ml.basic.authentication").
   */
  protected String basicAuthentication;

  protected ServletContext servletContext;

  protected HttpServletRequest request;

  protected HttpServletResponse response;

  protected String sessionId;

  /**
   * With "pd4ml.enable.http.errors" an HTTP status of 400 or more fails the load; otherwise the
   * error page the server sends is returned as the content.
   */
  protected boolean fail404 = false;

  // charset of the Content-Type of the last load, or null
  protected String encoding;

  // Content-Encoding of the last load was gzip
  protected boolean gzipped;

  public ResourceProvider() {
  }

  public abstract byte[] getResourceAsBytes(String url, boolean debug) throws IOException;

  public void setCookies(CookieManager cookieManager) {
    this.cookieManager=cookieManager;
  }

  public void setProxy(String proxy) {
    // A blank proxy setting means a direct connection, the same as null.
    if(proxy!=null && proxy.trim().length()==0)
      proxy=null;
    this.proxy=proxy;
  }

  public void setBasicAuthentication(String userPassword) {
    this.basicAuthentication=userPassword;
  }

  public void setServletContext(ServletContext servletContext) {
    this.servletContext=servletContext;
  }

  public void setHttpRequest(HttpServletRequest request, HttpServletResponse response) {
    this.request=request;
    this.response=response;
  }

  public void setSessionID(String sessionId) {
    this.sessionId=sessionId;
  }

  public void enable404() {
    fail404=true;
  }

  public String getEncoding() {
    return encoding;
  }

  public boolean isGzipped() {
    return gzipped;
  }

  /**
   * Reads a URL through a URLConnection: proxy, cookies and basic authentication are applied to
   * http(s) connections; the charset and gzip flag of the response are kept.
   */
  protected byte[] readUrl(URL url, boolean debug) throws IOException {
    URLConnection conn;
    // file: URLs never go through the proxy; all other schemes, including non-HTTP ones, do.
    if(proxy!=null && !"file".equalsIgnoreCase(url.getProtocol())) {
      // The last colon splits host from port, e.g. "gate:3128" gives host "gate", port 3128; with
      // no colon the port is 80. A non-numeric port throws NumberFormatException.
      int colon=proxy.lastIndexOf(':');
      String host=colon<0? proxy : proxy.substring(0, colon).trim();
      int port=colon<0? 80 : Integer.parseInt(proxy.substring(colon+1).trim());
      conn=url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
    }
    else
      conn=url.openConnection();
    InputStream is;
    if(conn instanceof HttpURLConnection) {
      HttpURLConnection http=(HttpURLConnection) conn;
      String cookies=cookieManager==null? null : cookieManager.getCookieHeader();
      if(cookies!=null)
        http.setRequestProperty("Cookie", cookies);
      if(basicAuthentication!=null)
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basicAuthentication.getBytes("ISO-8859-1")));
      // getResponseCode sends the request, so the Cookie and Authorization headers must be set
      // before this call.
      int status=http.getResponseCode();
      if(debug)
        System.out.println("HTTP " + status + ": " + url);
      if(status>=400) {
        if(fail404)
          throw new IOException("HTTP error " + status + ": " + url);
        // Without fail404 the server's error page is returned; if there is no error body the load
        // fails as not found.
        is=http.getErrorStream();
        if(is==null)
          throw new FileNotFoundException(url.toString());
      }
      else
        is=http.getInputStream();
    }
    else
      is=conn.getInputStream();
    // These fields are only updated once a stream was obtained, so a failed load leaves the
    // previous load's values.
    encoding=getCharset(conn.getContentType());
    gzipped="gzip".equalsIgnoreCase(conn.getContentEncoding());
    try {
      return readStream(is);
    }
    finally {
      is.close();
    }
  }

  /**
   * Returns the charset parameter of a Content-Type value, or null.
   */
  protected static String getCharset(String contentType) {
    if(contentType==null)
      return null;
    int ndx=contentType.toLowerCase().indexOf("charset=");
    if(ndx<0)
      return null;
    // 8 is the length of "charset=", e.g. 'text/html; charset="UTF-8"; x=y' gives UTF-8.
    String cs=contentType.substring(ndx+8);
    int end=cs.indexOf(';');
    if(end>=0)
      cs=cs.substring(0, end);
    cs=cs.trim();
    // The length check keeps a lone quote from being stripped, which would make substring throw.
    if(cs.length()>1 && cs.startsWith("\"") && cs.endsWith("\""))
      cs=cs.substring(1, cs.length()-1);
    return cs.length()==0? null : cs;
  }

  protected static byte[] readStream(InputStream is) throws IOException {
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    byte[] buf=new byte[8192];
    int len;
    while((len=is.read(buf))>=0)
      baos.write(buf, 0, len);
    return baos.toByteArray();
  }
}
