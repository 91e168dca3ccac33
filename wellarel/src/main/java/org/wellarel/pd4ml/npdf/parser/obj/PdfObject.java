/*
 * Base for every parsed PDF value: it holds the cross-reference entry that makes it an indirect
 * object, the table that references resolve through, and a visited flag that subclass
 * assignNumbers walks set so shared or cyclic objects are handled once. write emits the value's
 * text, and equals compares values by type code and text.
 */
package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.HashMap;

import org.wellarel.pd4ml.npdf.parser.CountingOutputStream;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfObjectTable;

/**
 * The abstract base class for all object entries in the PDF file. Ensures that
 * each item has an *entry* and a *table* property by default.
 *
 */
public abstract class PdfObject implements PdfItem {
    public XrefEntry entry;
    public PdfObjectTable table;
    public boolean visited;

    public PdfObject() {}

    public abstract String toString();

    public void assignNumbers(HashMap resnums) throws IOException {}

    public void write(CountingOutputStream writer, PdfDocument doc, HashMap offsetMap, PdfEncryption.Decryptor cipher) throws IOException {
        // An entry numbered zero or less, or no entry at all, means the value is written inline as
        // a direct object with no header, offset or own cipher.
        if (entry != null && entry.number > 0) {
            Integer key = new Integer(entry.number);
            recordOffset(key, writer, offsetMap);
            writer.write((entry.toString() + " obj\n").getBytes());
            if (doc.objects.encrypter != null) {
                cipher = doc.objects.encrypter.forObject(key.intValue(), 0);
            }
        }

        writer.write((toString() + " ").getBytes());
        if (entry != null && entry.number > 0) {
            writer.write("\nendobj\n".getBytes());
        }
    }

    public void recordOffset(Integer objectKey, CountingOutputStream writer, HashMap offsetMap) {
        // The count is read before the header is written, so the stored offset points at the start
        // of the obj line.
        offsetMap.put(objectKey, new Long(writer.getCount()));
    }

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
