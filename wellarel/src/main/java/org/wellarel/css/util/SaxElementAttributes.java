package org.wellarel.css.util;

import org.xml.sax.Attributes;

/**
 * The attributes of an element given as SAX attributes (looked up by qualified name).
 */
public class SaxElementAttributes implements ElementAttributes
{
    private Attributes attributes;

    public SaxElementAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    @Override
    public String getAttribute(String name) {
        // Case and namespace handling are those of the wrapped Attributes, since the lookup is by
        // qualified name.
        return attributes.getValue(name);
    }
}
