package org.wellarel.cache;

import java.io.IOException;
import java.net.URL;

/**
 * Loads the main HTML document (http: or file:); the charset of the response and its gzip flag
 * are reported to the parser.
 */
public class HttpResourceProvider extends ResourceProvider {

  public byte[] getResourceAsBytes(String url, boolean debug) throws IOException {
    // A name without a scheme fails in new URL. Errors from readUrl pass through unchanged.
    return readUrl(new URL(url), debug);
  }
}
