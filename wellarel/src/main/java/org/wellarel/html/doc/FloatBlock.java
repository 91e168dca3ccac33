package org.wellarel.html.doc;

/**
 * Block that is moved below the floats when it does not fit beside them, and centred by default.
 */
public interface FloatBlock {
}
