package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.HashMap;

import org.wellarel.pd4ml.npdf.parser.PdfEncryption.Cipher;
import org.wellarel.pd4ml.npdf.parser.PdfMerger;
import org.wellarel.pd4ml.npdf.parser.PdfWriter;
import org.wellarel.pd4ml.npdf.parser.XRefTable;

/**
 * The abstract base class for all object entries in the PDF file. Ensures that
 * each item has a *reference* and a *parser* property by default.
 *
 */
public abstract class PdfObject implements PdfValue {
    /**
     * When set with a positive object number, write wraps the value as an indirect object.
     */
    public ObjectKey ref;
    public XRefTable parser;
    public boolean visited;

    public PdfObject() {}

    public abstract String toString();

    /**
     * Leaf values hold no references, so there is nothing to resolve.
     */
    public void resolveRefs(HashMap refMap) throws IOException {}

    public void write(PdfWriter writer, PdfMerger merger, HashMap offsetMap, Cipher cipher) throws IOException {
        if (ref != null && ref.objectNumber > 0) {
            Integer key = new Integer(ref.objectNumber);
            recordOffset(key, writer, offsetMap);
            writer.write((ref.toString() + " obj\n").getBytes());
            if (merger.xref.objectDecryptor != null) {
                cipher = merger.xref.objectDecryptor.getCipher(key.intValue(), 0);
            }
        }

        // The trailing space separates this value from the next token.
        writer.write((toString() + " ").getBytes());
        if (ref != null) {
            writer.write("\nendobj\n".getBytes());
        }
    }

    /**
     * Called before the "obj" header is written, so the offset points at the object's first byte.
     */
    public void recordOffset(Integer objectKey, PdfWriter writer, HashMap offsetMap) {
        offsetMap.put(objectKey, new Long(writer.getOffset()));
    }

    /**
     * Equal means the same type code and the same text form.
     */
    public boolean equals(Object o) {
        if (o instanceof PdfObject) {
            PdfObject t = (PdfObject) o;
            if (getType() != t.getType()) return false;
            if (!this.toString().equals(t.toString())) return false;
        } else {
            return false;
        }

        return true;
    }
}
