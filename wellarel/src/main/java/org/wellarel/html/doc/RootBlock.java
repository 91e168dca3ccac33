package org.wellarel.html.doc;

/**
 * Block whose width is fixed by its table (rows and cells); its height is the larger of its
 * content and its height attribute. Structure output opens a root for it.
 */
public interface RootBlock {

    /**
     * Row always answers true, since its width is set by the table.
     */
    boolean isFixedWidth();
}
