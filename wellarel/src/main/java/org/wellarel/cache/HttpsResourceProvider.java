package org.wellarel.cache;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

/**
 * Loads https: resources. A failed TLS handshake is reported as "older ssl version", which makes
 * the callers retry with LegacyHttpsResourceProvider.
 */
public class HttpsResourceProvider extends ResourceProvider {

  public byte[] getResourceAsBytes(String url, boolean debug) throws IOException {
    try {
      return readUrl(new URL(url), debug);
    }
    catch(SSLHandshakeException e) {
      if(debug)
        System.out.println("SSL handshake failed: " + e.getMessage());
      // The text must stay exactly "older ssl version", because ResourceCache.getObject compares
      // it to choose the legacy retry.
      throw new IOException("older ssl version");
    }
  }
}
