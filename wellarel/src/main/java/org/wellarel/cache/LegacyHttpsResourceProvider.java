package org.wellarel.cache;

import java.io.IOException;
import java.net.URL;

/**
 * https: loader for old Java runtimes and the retry after "older ssl version". On current
 * runtimes it opens the URL with the default SSL settings of the JVM and reports failures as they
 * are.
 */
public class LegacyHttpsResourceProvider extends ResourceProvider {

  public byte[] getResourceAsBytes(String url, boolean debug) throws IOException {
    // Failures here are never turned into "older ssl version", so the legacy retry in
    // ResourceCache happens only once.
    return readUrl(new URL(url), debug);
  }
}
