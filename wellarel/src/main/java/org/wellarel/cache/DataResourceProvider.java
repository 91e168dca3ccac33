/*
 * Turns a data: URL into bytes: everything up to the first comma is the header, whose charset
 * parameter is kept in encoding, and the rest is Base64-decoded or %-decoded.
 */
package org.wellarel.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.wellarel.html.util.Base64Util;

/**
 * Decodes RFC 2397 "data:[mediatype][;base64],data" URLs; without ";base64" the data is
 * %-encoded.
 */
public class DataResourceProvider extends ResourceProvider {

  public byte[] getResourceAsBytes(String url, boolean debug) throws IOException {
    // Only the first comma ends the header, so any later commas stay part of the data.
    int comma=url.indexOf(',');
    if(!url.toLowerCase().startsWith("data:") || comma<0)
      throw new MalformedURLException("not a data: URL");
    // For "data:text/plain;charset=UTF-8,a%20b" the header is "text/plain;charset=UTF-8", encoding
    // becomes "UTF-8", and the data decodes to the bytes of "a b".
    String header=url.substring(5, comma);
    String data=url.substring(comma+1);
    encoding=getCharset(header);
    if(header.toLowerCase().endsWith(";base64")) {
      byte[] bytes=Base64Util.decode(data);
      if(bytes==null)
        throw new IOException("invalid base64 data");
      return bytes;
    }
    return percentDecode(data);
  }

  // %XX escapes become bytes; every other character is taken as one Latin-1 byte
  private static byte[] percentDecode(String data) throws IOException {
    ByteArrayOutputStream baos=new ByteArrayOutputStream(data.length());
    for(int i=0; i<data.length(); i++) {
      char c=data.charAt(i);
      // Two more characters must follow the %; a % near the end, or one followed by non-hex such
      // as "%zz", is written as a plain character.
      if(c=='%' && i+2<data.length()) {
        int hi=Character.digit(data.charAt(i+1), 16);
        int lo=Character.digit(data.charAt(i+2), 16);
        if(hi>=0 && lo>=0) {
          baos.write((hi<<4) | lo);
          i+=2;
          continue;
        }
      }
      baos.write(c);
    }
    return baos.toByteArray();
  }
}
