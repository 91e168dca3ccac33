package org.wellarel.css.util;

/**
 * The attribute list of a start tag that the tree repair makes up itself.
 */
public class AttributeMap extends AttributeList
{
    /**
     * Behaves exactly as AttributeList; only the type differs.
     */
    public AttributeMap() {
    }
}
