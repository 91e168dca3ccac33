package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.parser.stream.ByteStream;
import org.wellarel.pd4ml.npdf.parser.stream.DecryptingInputStream;

/**
 * a light wrapper around encryption filters, pairing stream and string filters and making sure that the filter is properly reset before each use
 */
public class CryptFilterPair implements PdfEncryption.Decryptor {
  private CryptFilter streamFilter;
  private CryptFilter stringFilter;

  /**
   * For versions below 4 both arguments are the same filter instance, so each decrypt method
   * resets it before use.
   */
  public CryptFilterPair(CryptFilter stream, CryptFilter string) {
    streamFilter = stream;
    stringFilter = string;
  }

  public DecryptingInputStream decrypt(ByteStream i) throws PdfException {
    return new DecryptingInputStream(i, this);
  }


  public byte[] decryptStream(byte[] cipher) {
    // decrypt a copy so the caller's buffer is left untouched
    byte[] decrypted = new byte[cipher.length];
    System.arraycopy(cipher, 0, decrypted, 0, cipher.length);
    // Resetting restarts the filter's key state, so each stream decrypts from the beginning
    // regardless of what the filter processed before.
    streamFilter.reset();
    decrypted = streamFilter.crypt(decrypted, true);
    return decrypted;
  }

  public byte[] decrypt(byte[] cipher) {
    // decrypt a copy so the caller's buffer is left untouched
    byte[] decrypted = new byte[cipher.length];
    System.arraycopy(cipher, 0, decrypted, 0, cipher.length);
    stringFilter.reset();
    decrypted = stringFilter.crypt(decrypted, true);
    return decrypted;
  }
}
