/*
 * Represents an empty table cell at a given row and column. Its row and column spans come from
 * private fields that start at 1 and are not changed anywhere here, so it reports a one-by-one
 * extent, and applyStyle does nothing.
 */
package org.wellarel.html.doc;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Placeholder table cell without content.
 */
public class DummyCellElement extends TableCellElement {

    private int rowSpan = 1, colSpan = 1;
    private Vector pendingCells = new Vector();

    private long createdTime = System.currentTimeMillis() + hashCode();

    public DummyCellElement(DomNode parent, HashMap attrs, int row, int column, Document doc) {
        super(parent, attrs, row, column, doc, null);
    }

    public String toString() {
        return "DummyCellElement(" + getType() + ") ";
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void applyStyle(Map newStyles, int skipMask) {
        // empty
    }
}
