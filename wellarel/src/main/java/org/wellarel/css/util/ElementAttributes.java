package org.wellarel.css.util;

/**
 * The attributes of an element as selector matching reads them (id, class and any other).
 */
public interface ElementAttributes
{
    /**
     * The value of the named attribute, null when the element has none.
     */
    String getAttribute(String name);
}
