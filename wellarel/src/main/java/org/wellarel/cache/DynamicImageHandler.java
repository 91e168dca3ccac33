package org.wellarel.cache;

import java.util.HashMap;
import java.util.Vector;

/**
 * Draws &lt;canvas&gt; images; implemented by a user class named PD4CanvasHandler (see
 * ResourceCache.getDynamicImage).
 */
public interface DynamicImageHandler {

  /**
   * @param afterColon the canvas source after its scheme
   * @param width canvas width
   * @param height canvas height
   * @param name canvas name
   * @param info canvas attributes
   * @param debugSrc source shown in debug output
   * @param params custom parameters
   * @return encoded image bytes (any format CachedImage reads), or null for no image
   */
  byte[] getImage(String afterColon, int width, int height, String name, HashMap info, String debugSrc, Vector params);
}
