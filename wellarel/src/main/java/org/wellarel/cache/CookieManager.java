package org.wellarel.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cookies sent with every http(s) request of a render (PD4ML.setCookie, Pd4Cmd -cookie).
 */
public class CookieManager {

  // name -> value; a repeated name keeps the last value
  private Map cookies = new LinkedHashMap();

  public CookieManager() {
  }

  public void addCookie(String name, String value) {
    cookies.put(name, value);
  }

  /**
   * Returns the value of a "Cookie:" request header ("n1=v1; n2=v2"), or null when no cookie is
   * set.
   */
  public String getCookieHeader() {
    if(cookies.isEmpty())
      return null;
    StringBuffer sb=new StringBuffer();
    // Entries come out in first-insertion order; a LinkedHashMap keeps a re-added name at its
    // original position.
    for(Iterator iter=cookies.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry=(Map.Entry) iter.next();
      if(sb.length()>0)
        sb.append("; ");
      // Names and values are written as given, with no quoting or escaping. For example, {a=1,
      // b=2} gives "a=1; b=2".
      sb.append(entry.getKey()).append('=').append(entry.getValue());
    }
    return sb.toString();
  }
}
