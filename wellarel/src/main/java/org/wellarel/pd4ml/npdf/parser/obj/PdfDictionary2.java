package org.wellarel.pd4ml.npdf.parser.obj;

import org.wellarel.pd4ml.npdf.parser.PdfObjectTable;

/**
 * The dictionary the object parser creates; pages, streams and the dictionaries built while
 * writing are of this kind.
 */
public class PdfDictionary2 extends PdfDictionary {

    /**
     * The table is passed to PdfDictionary unchanged; this class adds no state of its own.
     */
    public PdfDictionary2(PdfObjectTable table) {
        super(table);
    }
}
