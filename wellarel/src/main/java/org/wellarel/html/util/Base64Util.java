package org.wellarel.html.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding for MIME parts, data: URLs and base64 text. Line breaks and other characters
 * outside the Base64 alphabet are skipped; malformed data gives null.
 */
public class Base64Util {

  public static byte[] decode(String data) {
    if (data == null)
      return null;
    try {
      // The MIME decoder skips line breaks and other characters outside the alphabet; bad padding
      // still throws and gives null.
      return Base64.getMimeDecoder().decode(data);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public static byte[] decode(byte[] data, int offset, int length) {
    if (data == null)
      return null;
    // ISO-8859-1 maps each byte to one char of the same value, so no byte changes before decoding.
    return decode(new String(data, offset, length, StandardCharsets.ISO_8859_1));
  }

  /**
   * Decodes Base64 text whose content is UTF-8 text; malformed data gives an empty string.
   */
  public static String decodeBase64(String data) {
    byte[] bytes = decode(data);
    // Null input also gives "".
    if (bytes == null)
      return "";
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
