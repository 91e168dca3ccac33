/*
 * Splits a URL into a scheme-and-authority prefix, a path and a query-or-fragment tail, rewrites
 * only the path by resolving dot segments against a stack of kept segments, then joins the three
 * parts and escapes spaces. A path that contains no "./" and does not end in "/." or "/.." passes
 * through unchanged.
 */
package org.wellarel.html.parser;

import java.util.ArrayList;

/**
 * Normalizes resource names before they are loaded and used as cache keys: "." and ".."
 * path segments are resolved and spaces are escaped as %20. Query and fragment stay as they are;
 * leading "." and ".." of a relative path are kept.
 */
public class UrlNormalizer {

  public static String normalize(String url) {
    if (url == null)
      return null;
    String tail = "";
    int end = url.length();
    int q = url.indexOf('?');
    if (q >= 0)
      end = q;
    int h = url.indexOf('#');
    // The tail starts at whichever of '?' and '#' comes first, so "a/b#x?y" gives the tail "#x?y".
    if (h >= 0 && h < end)
      end = h;
    tail = url.substring(end);
    String head = url.substring(0, end);

    // prefix = scheme and authority, path = the rest
    String prefix = "";
    int colon = head.indexOf(':');
    int slash = head.indexOf('/');
    // A colon counts as ending a scheme only when it comes before any slash, so "dir/a:b" keeps
    // its whole text as the path.
    if (colon > 0 && (slash < 0 || colon < slash)) {
      prefix = head.substring(0, colon + 1);
      head = head.substring(colon + 1);
      if (head.startsWith("//")) {
        int p = head.indexOf('/', 2);
        if (p < 0)
          p = head.length();
        prefix += head.substring(0, p);
        head = head.substring(p);
      }
    }
    String path = head;
    if (path.indexOf("./") >= 0 || path.endsWith("/.") || path.endsWith("/..")) {
      boolean absolute = path.startsWith("/");
      boolean dirEnd = path.endsWith("/") || path.endsWith("/.") || path.endsWith("/..");
      String[] segs = path.split("/");
      ArrayList out = new ArrayList();
      for (int i = 0; i < segs.length; i++) {
        String s = segs[i];
        // Empty segments after the first, produced by doubled or trailing slashes, are dropped.
        if (s.length() == 0 && (i > 0 || absolute))
          continue;
        // A "." is kept only as the first segment of a relative path, so "./a/./b" becomes
        // "./a/b".
        if (".".equals(s)) {
          if (!absolute && out.isEmpty() && i == 0)
            out.add(s);
          continue;
        }
        // A ".." removes the last kept name; when there is nothing to remove, or the top is "..",
        // a relative path keeps the ".." and an absolute path drops it. So "/a/../../b" gives "/b"
        // and "../a/../b" gives "../b".
        if ("..".equals(s)) {
          String last = out.isEmpty() ? null : (String) out.get(out.size() - 1);
          if (last != null && !"..".equals(last) && !".".equals(last))
            out.remove(out.size() - 1);
          else if (!absolute) {
            if (".".equals(last))
              out.remove(out.size() - 1);
            out.add(s);
          }
          continue;
        }
        out.add(s);
      }
      StringBuffer sb = new StringBuffer();
      if (absolute)
        sb.append('/');
      for (int i = 0; i < out.size(); i++) {
        if (i > 0)
          sb.append('/');
        sb.append(out.get(i));
      }
      if (dirEnd && out.size() > 0)
        sb.append('/');
      path = sb.toString();
    }
    // Spaces anywhere, including in the query, become %20.
    return (prefix + path + tail).replace(" ", "%20");
  }
}
