package org.wellarel.html.doc.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.wellarel.html.doc.CharsetNames;
import org.wellarel.html.util.Base64;

/**
 * Read MIME information
 *
 */
public class MimeReader {
  
  private InputStream input = null;
  private String boundary = "";
  private String boundaryLine = "";
  private String currentPart = "";
  private String headers = "";
  private byte[] preamble = new byte[0];
  private byte[] epilogue = new byte[0];
  private boolean done = false;
  
  private ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(1024);
  
  /**
   * Constructor. Read headers.
   */
  public MimeReader(InputStream ins) {
    input = new BufferedInputStream(ins, 4096);
    parseHeaders();
    
  }
  
  /**
   * Every part contains headers plus content
   * @return false at the closing boundary or when no further part is found
   */
  public boolean nextPart() {
    // After the closing boundary, the boundary is blanked so writePart reads everything to end of
    // stream as the epilogue, then restored. Later calls find end of stream and also return false.
    if (this.boundaryLine.equals(this.boundary + "--")) {
      String oldBoundary = this.boundary;
      this.boundary = "";
      done = false;
      this.epilogue = readRemainder();
      this.boundary = oldBoundary;
      this.boundaryLine = "";
      this.currentPart = "";
      return false;
    }
    // Unread content of the previous part is skipped so the stream stands at the next part's
    // headers.
    if (!done) writePart(null);
    // Without a boundary there is a single part. The first call returns the top-level headers and
    // the next finds end of stream.
    if (boundary.length() == 0 && currentPart.length() == 0) {
      currentPart = headers;
    } else {
      currentPart = readUntilBlankLine();
    }
    done = false;
    return (currentPart.length() > 0);
  }

  /**
   * @return current part data.
   */
  public String getCurrentPart() {
    return currentPart;
  }

  public byte[] readRemainder() {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    writePart(buf);
    return buf.toByteArray();
  }
  
  public long writePart(OutputStream outs) {
    long size = 0;
    // Content can be read only once per part; a repeat call returns 0 until nextPart.
    if (done) return 0;
    OutputStream buf = null;
    if (outs != null) buf = new BufferedOutputStream(outs, 1024);
    byte[] prev = new byte[0];
    // Each line is written only once the next one is read, so the line break before a boundary can
    // be left out.
    byte[] curr = readLine(input);
    while (curr.length > 0) {  // read until EOF
      String candidate = new String(curr);
      // A line starting with the boundary ends the part. The previous line is written without its
      // CRLF or LF, e.g. "abc\r\n" gives 3 bytes. A previous line of one byte is dropped.
      if (boundary.length() > 0 && candidate.startsWith(boundary)) {
        // found boundaryLine, let's skip \r\n
        if (prev.length > 1) size += writeBytes(buf, prev, (prev[prev.length - 2] == '\r') ? prev.length - 2 : prev.length - 1);
        this.boundaryLine = candidate.trim();
        break;
      } else {
        size += writeBytes(buf, prev, prev.length);
        prev = curr;
        curr = readLine(input);
      }
    }
    // At end of stream without a boundary, the last line is written with its line break.
    if (curr.length == 0 && prev.length > 0) {
      size += writeBytes(buf, prev, prev.length);
    }
    // Flush errors are ignored, so the returned size counts bytes handed to the buffer.
    if (buf != null) { try { buf.flush(); } catch (Exception ex) {} }
    done = true;
    return size;
  }
  
  private int writeBytes(OutputStream buf, byte[] bytes, int len) {
    // A null stream means the bytes are read and discarded. Write failures count 0 but reading
    // goes on.
    if (buf == null) return 0;
    try { 
      buf.write(bytes, 0, len);
      return len;
    } catch (Exception ex) { 
      return 0;
    }
  }


  /**
   * Get value of Content-Type header of the current part.
   */
  public String getContentType() {
    return getHeader(currentPart, "Content-Type");
  }
  
  public String getContentTransferEncoding() {
    return getHeader(currentPart, "Content-Transfer-Encoding");
  }
  
  
  /**
   * Get the value of the specified header. 
   * This is a simple, quite unsophisticated algorithm which may not work in all cases, 
   * e.g. with certain line-folding. However it should work ok or quite ok for most of the
   * Mime parts.
   * 
   * <p>This method can be used to extract headers from a \0-terminated
   * string which may contain the mime binary data.
   * 
   * @param headers headers to parse, HTTP header or mime part
   * @param name header name, e.g. Content-Type, case-insensitive
   */
  public static String getHeader(String headers, String name) {
    String value = null;
    boolean found = false;
    String lName = name.toLowerCase();
    if (!lName.endsWith(":")) lName += ":";
    // remove the binary data if any
    int pos = headers.length() - 1;
    while (pos >= 0 && headers.charAt(pos) != (char) 0) pos--;
    if (pos > 0) headers = headers.substring(pos + 1);
    
    StringTokenizer st = new StringTokenizer(headers, "\r\n");
    while (st.hasMoreTokens()) {
      String s = st.nextToken();
      // The name plus colon is matched case-insensitively, and a later occurrence replaces an
      // earlier one.
      if (s.toLowerCase().startsWith(lName)) {
        value = s.substring(lName.length()).trim();
        found = true;
        continue;
      }
      // Lines starting with whitespace continue the header, joined by one space. Empty lines
      // vanish in the tokenizer, so a blank line does not end a header.
      if (found && s.length() > 0) {
        if (Character.isWhitespace(s.charAt(0))) {
          value += " " + s.trim();  // headers may be split across several lines
        } else { 
          found = false; 
        }
      }
    }
    return value;
  }
  

  /**
   * Read part of the input stream until a blank line is found.
   */
  private String readUntilBlankLine() {
    StringBuffer output = new StringBuffer("");
    byte[] curr = readLine(input); 
    while (curr.length > 0) {
      String s = new String(curr);
      // A whitespace-only line ends the block, and kept lines retain their line breaks. End of
      // stream returns what was read.
      if (s.trim().length() == 0) break;  // we've found an empty line
      output.append(s);
      curr = readLine(input);  
    }
    return output.toString();
  }
  
  
  /**
   * Parse headers up to the first blank line.
   */
  private void parseHeaders() {
    int count = 10;
    // Up to 10 reads are tried, to skip blank lines before the headers.
    while (headers.trim().length() == 0 && count-- > 0) {
      headers += readUntilBlankLine();
    }
    String type = getHeader(headers, "content-type");
    
    if (type != null) {
      int bpos = type.toLowerCase().indexOf("boundary");
      int epos = type.indexOf(";", bpos); // end of the boundary part
      if (epos < 0) epos = type.length();
      if (bpos > 0 && epos > bpos) {
        // Takes the text after "boundary" plus one character, up to ';' or the end, and bpos must
        // be above 0. Example: multipart/mixed; boundary="ab" gives "ab" once the quotes are
        // stripped, then "--ab".
        boundary = type.substring(bpos + "boundary".length() + 1, epos);
      }
    }
    // some implementations add quotes surrounding the string.  
    if (boundary.startsWith("\"")) boundary = boundary.substring(1);
    if (boundary.endsWith("\"")) boundary = boundary.substring(0, boundary.length() - 1);
    boundary = boundary.trim();
    if (boundary.length() == 0) {
      done = true;
    } else {
      boundary = "--" + boundary;
      preamble = readRemainder();
    }
  }
  
  
  private byte[] readLine(InputStream input) {
    lineBuffer.reset();
    try {
      int c;
      // The line includes its '\n'. An empty array means end of stream and ends every read loop,
      // and a read error ends the line early.
      while ((c = input.read()) != -1) {
        lineBuffer.write(c);
        if (c == '\n') break;
      }
    } catch (Exception e) {
      // return was read so far.
    } 
    return lineBuffer.toByteArray();
  }
  
  
  /**
   * Decode a binary string which starts with a 14-byte header.
   * Returns the given string if the header is missing or not recognized.
   * @param s String with binary content and header.
   * @return decoded string
   */
  public static String decodeBinaryString(String s) {
    byte[] buf = Base64.decode(s);
    // Fewer than 14 decoded bytes, or a first field other than 14, returns the input unchanged.
    if (buf.length < 14) return s;  // too short for the header
    short id = (short)(((buf[1] & 0xFF) << 4) + (buf[0] & 0xFF));
    if (id != 14) return s;
    short control = (short)(
        ((buf[ 5] & 0xFF) << 12) + 
        ((buf[ 4] & 0xFF) <<  8) + 
        ((buf[ 3] & 0xFF) <<  4) + 
         (buf[ 2] & 0xFF)
    );
    short length20 = (short)(((buf[ 7] & 0xFF) << 4) + (buf[ 6] & 0xFF));
    short length40 = (short)(((buf[ 9] & 0xFF) << 4) + (buf[ 8] & 0xFF));
    short length60 = (short)(((buf[11] & 0xFF) << 4) + (buf[10] & 0xFF));
    short totalLength = (short)(((buf[13] & 0xFF) << 4) + (buf[12] & 0xFF));

    boolean wordsToChars = false;
    // Control bit 0x10 selects the word-list layout, and bit 0x08 makes decodeText strict.
    if ((control & 0x10) > 0) wordsToChars = true;

    byte[] decoded;

    String dString = "";
    if (wordsToChars) {
      if (buf.length < 16) return s;
      short wcount = (short)(((buf[15] & 0xFF) << 4) + (buf[14] & 0xFF));
      // Words start after the 2-byte count and one 2-byte length per word. Any count or length
      // reaching past the buffer returns the input unchanged.
      int wpos = 14 + 2 + 2 * wcount;
      if (wcount < 0 || wpos > buf.length) return s;
      short wlength = 0;
      for (int i = 0; i < wcount; i++) {
        wlength = (short)(((buf[17 + i * 2] & 0xFF) << 4) + (buf[16 + i * 2] & 0xFF));
        if (wlength < 0 || wpos > buf.length - wlength) return s;
        String word = new String(buf, wpos, wlength);
        wpos += wlength;
        dString = dString + word + ", ";
      }
      // Words are joined by ", " and the trailing separator is removed.
      if (wcount > 0) dString = dString.substring(0, dString.length() - 2);
    } else {
      // Data starts after the header and three sections of length20, length40 and length60 bytes,
      // and totalLength bytes are copied.
      int len = 14 + length20 + length40 + length60;
      if (length20 < 0 || length40 < 0 || length60 < 0 || totalLength < 0
          || len > buf.length - totalLength) return s;
      decoded = new byte[totalLength];
      System.arraycopy(buf, len, decoded, 0, totalLength);
      dString = new String(decoded);
    }
    
    try {
      s = decodeText(dString, (control & 0x08) > 0);
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      // On an unknown charset the decoded bytes are returned as a string.
      return new String(buf);  // as is
    } 
    return s;
    
  }

  
  /**
   * Decode text which may or may not have been encoded in some charset.
   *
   * @param text probably has encoded words
   * @param strict if true, words that fail to decode are kept as they are
   * @return decoded text
   */
  public static String decodeText(String text, boolean strict) 
    throws UnsupportedEncodingException {
    
    String wspaces = " \t\n\r";
    
    if (text.indexOf("=?") == -1) return text;
    // Delimiters come back as tokens, one whitespace character each, so spacing can be kept or
    // dropped per word.
    StringTokenizer st = new StringTokenizer(text, wspaces, true);
    StringBuffer result = new StringBuffer();
    StringBuffer spaces = new StringBuffer();
    boolean decoded = false;

    while (st.hasMoreTokens()) {
      String word = st.nextToken();
      char c;
      if((c = word.charAt(0)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
        spaces.append(c);
      } else {
        // Turn on flag to indicate that a value has been decoded
        // This is used to enable the joining of two encoded text
        // values that are separated by whitespace.
        try {
          word = decodeEncodedWord(word, strict);
          // only ignore spaces if previous encoded step success
          if (!decoded && spaces.length() > 0) result.append(spaces);
          decoded = true;
        } catch (UnsupportedEncodingException ex) {
          if (!strict) {
            String step = decodeEncodedWords(word, strict);
            // Reference comparison: decodeEncodedWords returns the same instance when it found
            // nothing to decode.
            if (step != word) {
              if ((!decoded || !word.startsWith("=?")) && spaces.length() > 0) result.append(spaces);
              decoded = word.endsWith("?=");
              word = step;
            } else {
              if (spaces.length() > 0) result.append(spaces);
              decoded = false;
            }
        } else {
            // In case of strict = true and exception we want spaces 
            // to be appended to keep the original string.
            if (spaces.length() > 0) result.append(spaces);
          decoded = false;
          }
        }
        result.append(word);
        spaces.setLength(0);
      }
    }
    result.append(spaces);  // to keep the end of stream
    return result.toString();
  }



  /**
   * Decode following RFC2047 Section 2.
   *
   * @param word a possibly encoded word as per RFC2047.
   * @param strict if false, encoded words in the text after this one are decoded too
   * @return decoded word string.
   * @exception UnsupportedEncodingException decoding error
   */
  public static String decodeEncodedWord(String word, boolean strict) 
    throws UnsupportedEncodingException {
  
    int start, pos = 0;
    char delimiter = '?';
    byte[] decoded;
  
    if (!word.startsWith("=?")) {
      throw new UnsupportedEncodingException("prefix '=?' missing: " + word);
    }
  
    // Get charset
    start = 2;
    if((pos = word.indexOf(delimiter, start)) == -1) {
      throw new UnsupportedEncodingException("charset missing: " + word);
    }
    
    // The charset name is mapped through CharsetNames before use.
    String charset = CharsetNames.canonicalCharset(word.substring(start, pos));
    
    // Get encoding
    start = pos + 1;
    if((pos = word.indexOf(delimiter, start)) == -1) {
      throw new  UnsupportedEncodingException("encoding missing: " + word);
    }
    String encoding = word.substring(start, pos);
  
    // Get and decode encoded data upto next delimiter
    start = pos + 1;
    // Data ends at the first "?=" after the encoding. Anything after it is appended, and decoded
    // as well when not strict.
    if((pos = word.indexOf("?=", start)) == -1) {
      throw new  UnsupportedEncodingException("suffix '?=' missing: " + word);
    }
    String encodedWord = word.substring(start, pos);
    
    try {
      String s;
      if (encodedWord.length() > 0) {
        if (encoding.equalsIgnoreCase("Q")) {
          decoded = decodeQuoted(encodedWord.getBytes());
          s = new String(decoded, charset);
        } else if (encoding.equalsIgnoreCase("B")) {
          decoded = Base64.decode(encodedWord);
          s = new String(decoded, charset);
        } else {
          throw new UnsupportedEncodingException("unsupported encoding: " + encoding);
          }
      } else {
        s = "";
      }
      String ss; // if there is still more, decode the rest
      if (pos+2 < word.length()) {
        ss = word.substring(pos + 2);
        if (!strict) ss = decodeEncodedWords(ss, strict);
        s += ss;
      }
      return s; 
    } catch (UnsupportedEncodingException ex) {
      throw ex;
    } catch (IllegalArgumentException ex) {
      // Decoder errors such as a bad hex escape surface as UnsupportedEncodingException, the type
      // callers catch.
      throw new UnsupportedEncodingException(charset);
    } 
  }
  
  /**
   * Decode quoted printable.
   *
   * @param array encoded string
   * @return array of text bytes
   */
  private static byte[] decodeQuoted(byte[] array) {
    
    byte b;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    
    for (int i = 0; i < array.length; i++) {
      b = array[i];
      // '_' stands for a space and "=XX" for one hex byte, e.g. "a_b=3D" decodes to "a b=".
      if (b == '_') {
        bos.write(' ');
      } else if (b == '=') {
        if (i + 2 >= array.length) throw new IllegalArgumentException("incomplete escape");
        byte b1 = array[++i];
        byte b2 = array[++i];
        String hex = "" + (char) b1;
        hex += (char) b2;
        int value = Integer.parseInt(hex, 16);  // hex
        bos.write(value);
      } else {
        bos.write(b);
      }
    }
    return bos.toByteArray();
  }
  
  /**
   * Decode the encoded words found inside the text.
   * 
   * <p>Words that cannot be decoded are kept as they are.
   * @param text text which may contain encoded words
   * @return decoded text, or the same string if no encoded word was found
   * @throws UnsupportedEncodingException
   */
  private static String decodeEncodedWords(String text, boolean strict) 
    throws UnsupportedEncodingException {
    
    int cpos = 0;
    int pos = 0; 
    int cpos1;
    int cpos2;
    int cpos3;
    String prefix = "=?";
    String suffix = "?=";
    StringBuffer result = new StringBuffer();
    char delim = '?';
    while (true) {
      cpos = text.indexOf(prefix, pos);
      if (cpos < 0) break;
      result.append(text.substring(pos, cpos));
      cpos1 = text.indexOf(delim, cpos + prefix.length()); 
      if (cpos1 < 0) break;  // while
      cpos2 = text.indexOf(delim, cpos1 + 1);
      if (cpos2 < 0) break;  // while
      cpos3 = text.indexOf(suffix, cpos2 + 1);
      if (cpos3 < 0) break;  // while
      String word = text.substring(cpos, cpos3 + suffix.length());
      try {
        word = decodeEncodedWord(word, strict);  
      } catch (UnsupportedEncodingException ex) {
        // keep encoded string
      }
      result.append(word);
      pos = cpos3 + suffix.length();
    }
    // pos stays 0 only when no complete encoded word was found, and then the same instance is
    // returned.
    if (pos == 0) {
      return text;
    } else {
      if (pos < text.length()) result.append(text.substring(pos));
    }
    return result.toString();
  }
  
  
}
