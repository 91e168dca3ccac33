package org.wellarel.css;

import org.wellarel.css.util.ElementAttributes;

/**
 * One open (or closed earlier) element as the StyleResolver sees it: name, namespace, attributes,
 * its parent, the element sibling just before it, its position among its siblings and the style
 * the rules give it.
 */
public class StyleNode
{
    private String namespace;
    private String name;
    private ElementAttributes attributes;
    private StyleNode parent;
    private StyleNode previous;
    /** position among the element siblings, counted from 1 */
    private int index;
    /**
     * Set by StyleResolver when a child opens, so the next child can link back to it as previous.
     */
    StyleNode lastChild;
    /**
     * Number of children opened so far; the next child gets childCount + 1 as its index.
     */
    int childCount;
    /**
     * Each node starts with an empty style that the resolver then fills.
     */
    private CascadedStyle style = new CascadedStyle();

    StyleNode(String namespace, String name, ElementAttributes attributes, StyleNode parent,
            StyleNode previous, int index) {
        this.namespace = namespace;
        this.name = name;
        this.attributes = attributes;
        this.parent = parent;
        this.previous = previous;
        this.index = index;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public ElementAttributes getAttributes() {
        return attributes;
    }

    /**
     * null for an element at the top of the document.
     */
    public StyleNode getParent() {
        return parent;
    }

    /**
     * The element sibling just before this one, null for the first child.
     */
    public StyleNode getPrevious() {
        return previous;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Position among the siblings of the same element name, counted from 1.
     */
    public int getTypeIndex() {
        int n = 1;
        // Counts earlier siblings with the same name, case ignored; a node without a name, or the
        // first of its name, gives 1.
        for (StyleNode p = previous; p != null; p = p.previous) {
            if (p.name != null && p.name.equalsIgnoreCase(name))
                n++;
        }
        return n;
    }

    public CascadedStyle getStyle() {
        return style;
    }
}
