package org.wellarel.cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads any resource java.net.URL can open (file:, http:, ...). A name starting with "/" is a
 * path inside the web application when a servlet context is set.
 */
public class DefaultResourceProvider extends ResourceProvider {

  public byte[] getResourceAsBytes(String url, boolean debug) throws IOException {
    // Without a servlet context, a name starting with "/" goes to new URL. That call needs a
    // scheme, so ResourceCache adds "file:" first.
    if(url.startsWith("/") && servletContext!=null) {
      InputStream is=servletContext.getResourceAsStream(url);
      if(is==null)
        throw new FileNotFoundException(url);
      // The stream is closed even when reading fails.
      try {
        return readStream(is);
      }
      finally {
        is.close();
      }
    }
    return readUrl(new URL(url), debug);
  }
}
