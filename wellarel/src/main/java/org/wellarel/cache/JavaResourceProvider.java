/*
 * Returns the bytes of a classpath resource named by a java: URL, throwing FileNotFoundException
 * with the URL as given when neither class loader finds it.
 */
package org.wellarel.cache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads "java:/path" resources from the classpath: the context class loader first, then the
 * loader of this class.
 */
public class JavaResourceProvider extends ResourceProvider {

  public byte[] getResourceAsBytes(String url, boolean debug) throws IOException {
    String path=url;
    // The scheme is matched without regard to case, and a name without it is used as the path.
    if(path.toLowerCase().startsWith("java:"))
      path=path.substring(5);
    while(path.startsWith("/"))
      path=path.substring(1);
    InputStream is=null;
    ClassLoader cl=Thread.currentThread().getContextClassLoader();
    if(cl!=null)
      is=cl.getResourceAsStream(path);
    if(is==null)
      is=JavaResourceProvider.class.getClassLoader().getResourceAsStream(path);
    if(is==null) {
      if(debug)
        System.out.println("classpath resource not found: " + path);
      throw new FileNotFoundException(url);
    }
    try {
      return readStream(is);
    }
    finally {
      // The stream is closed even when reading it fails.
      is.close();
    }
  }
}
