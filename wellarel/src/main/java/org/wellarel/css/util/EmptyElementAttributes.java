/*
 * Returns null for every name, so any attribute lookup finds it absent.
 */
package org.wellarel.css.util;

/**
 * An element without attributes.
 */
public class EmptyElementAttributes implements ElementAttributes
{
    public EmptyElementAttributes() {
    }

    @Override
    public String getAttribute(String name) {
        return null;
    }
}
