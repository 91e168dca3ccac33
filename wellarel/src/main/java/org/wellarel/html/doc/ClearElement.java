package org.wellarel.html.doc;

/**
 * Node of type CLEAR that asks the block layout for a free width.
 */
public interface ClearElement {

    /**
     * The width this node asks the block layout to keep free.
     */
    int getClearWidth();
}
