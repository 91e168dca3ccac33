package org.wellarel.html.doc;

/**
 * Node that takes the width of the line it is laid out in.
 */
public interface LineWidthElement {

    void setLineWidth(int width);
}
