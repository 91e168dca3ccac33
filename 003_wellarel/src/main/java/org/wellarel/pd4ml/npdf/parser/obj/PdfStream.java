package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.wellarel.pd4ml.npdf.parser.PdfEncryption.Cipher;
import org.wellarel.pd4ml.npdf.parser.PdfMerger;
import org.wellarel.pd4ml.npdf.parser.PdfParseException;
import org.wellarel.pd4ml.npdf.parser.PdfWriter;
import org.wellarel.pd4ml.npdf.parser.stream.StreamContent;

/**
 * A stream object: a dictionary whose entries are shared with the dictionary it
 * was created from, followed by the stream content.
 */
public final class PdfStream extends PdfDictionary {
    public StreamContent stream;

    public PdfStream(PdfDictionary data, StreamContent stream) {
        super(data.parser);
        // The entries map is shared, not copied, so changes through either dictionary are visible
        // in both.
        this.entries = data.entries;
        if (stream != null) {
            this.stream = stream;
            // Links the content back to the stream that owns it.
            stream.owner = this;
        }
    }

    /**
     * Cheap check first: the resolved Length values must match. If either one fails to resolve,
     * the streams are unequal. The entries and then the content are compared only after that.
     */
    public boolean equals(Object test) {
        if (!(test instanceof PdfStream)) return false;

        PdfStream t = (PdfStream) test;
        PdfObject a = get("Length");
        PdfObject b = t.get("Length");
        PdfNumber lengthA;
        PdfNumber lengthB;
        try {
            lengthA = (PdfNumber) parser.resolve((PdfValue) a);
            lengthB = (PdfNumber) t.parser.resolve((PdfValue) b);
        } catch (PdfParseException e) {
            return false;
        }
        if (lengthA == null || lengthB == null || lengthA.value != lengthB.value) {
            return false;
        }
        if (!super.equals(t)) return false;

        if (!stream.equals(t.stream)) return false;

        return true;
    }

    public String toString() {
        return super.toString() + "\n... stream ...";
    }

    public void write(PdfWriter writer, PdfMerger merger, HashMap offsetMap, Cipher cipher) throws IOException {
        if (ref != null && ref.objectNumber > 0) {
            Integer key = new Integer(ref.objectNumber);
            recordOffset(key, writer, offsetMap);
            writer.write((ref.toString() + " obj\n").getBytes());

            if (merger.xref.objectDecryptor != null) {
                cipher = merger.xref.objectDecryptor.getCipher(key.intValue(), 0);
            }
        }

        if (stream != null) {
            PdfNumber length = null;
            PdfValue curr = get("Length");
            // Only a direct number (type 7) is updated in place. Any other Length value, such as a
            // reference, is replaced by a direct number.
            if (curr.getType() == 7) {
                length = (PdfNumber) curr;
            }

            if (length != null) {
                length.value = stream.length;
            } else {
                this.set("Length", new PdfNumber(stream.length));
            }
        }

        // Length holds the unencrypted content length, because encryption happens after it is set.
        byte[] data = stream.getBytes();

        if (cipher != null) {
            data = cipher.encrypt(data);
        }

        // Cleared so that the dictionary write adds no second header or endobj; restored after the
        // stream is written.
        ObjectKey temp = ref;
        ref = null;
        
        super.write(writer, merger, offsetMap, cipher);

        writer.write("\nstream\n".getBytes());
        writer.write(data);
        writer.write("\nendstream".getBytes());

        ref = temp;
        if (ref != null) {            
            writer.write("\nendobj\n".getBytes());
        }
    }

    public int getType() {
        return 11;
    }

    
    /**
     * A stream has no page kids, so this always returns an empty list instead of walking Kids.
     */
    public List getPages() throws PdfParseException {
        List list = new ArrayList();
        return list;
    }
}
