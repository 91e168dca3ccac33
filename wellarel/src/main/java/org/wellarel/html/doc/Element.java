package org.wellarel.html.doc;

import java.util.HashMap;

/**
 * Inline leaf of the element tree (text runs and line breaks). It has no children and no box of
 * its own: the line box it is laid out into measures and places it.
 */
public abstract class Element extends DomNode {

    /**
     * Passes every argument on unchanged; this class adds no state of its own.
     */
    public Element(DomNode parent, HashMap attrs, ElementType type, Document doc, StyleBox sb) {
        super(parent, attrs, type, doc, sb);
    }
}
