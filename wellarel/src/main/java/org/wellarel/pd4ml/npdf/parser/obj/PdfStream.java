/*
 * Pairs a dictionary with its content bytes and writes them out as one stream object. The
 * constructor shares the source dictionary's entry map, so changes to either are seen by both.
 * write recovers the stored bytes from the decoding chain, sets /Length from them, runs them
 * through the object's cipher and writes dictionary, content and object wrapper in that order.
 */
package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.wellarel.pd4ml.npdf.parser.CountingOutputStream;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfException;
import org.wellarel.pd4ml.npdf.parser.stream.ByteStream;

/**
 * A stream object: a dictionary whose entries are shared with the dictionary it
 * was created from, followed by the stream content.
 */
public final class PdfStream extends PdfDictionary2 {
    /**
     * The decoded content.
     */
    public ByteStream stream;

    public PdfStream(PdfDictionary2 data, ByteStream stream) {
        super(data.table);
        // The map itself is shared, not copied.
        this.entries = data.entries;
        // A null stream leaves the field null, which write treats as empty content.
        if (stream != null) {
            this.stream = stream;
        }
    }

    public boolean equals(Object test) {
        if (!(test instanceof PdfStream)) return false;

        PdfStream t = (PdfStream) test;
        PdfObject a = get("Length");
        PdfObject b = t.get("Length");
        PdfInteger lengthA;
        PdfInteger lengthB;
        try {
            // Each /Length is resolved through its own object's table, so streams from different
            // files compare correctly; an unresolvable length makes them unequal.
            lengthA = (PdfInteger) table.resolve(a);
            lengthB = (PdfInteger) t.table.resolve(b);
        } catch (PdfException e) {
            return false;
        }
        if (lengthA == null || lengthB == null || lengthA.value != lengthB.value) {
            return false;
        }
        if (!super.equals(t)) return false;

        // Content is compared byte for byte only after lengths and dictionaries match.
        if (!Arrays.equals(stream.readAll(), t.stream.readAll())) return false;

        return true;
    }

    public String toString() {
        return super.toString() + "\n... stream ...";
    }

    public void write(CountingOutputStream writer, PdfDocument doc, HashMap offsetMap, PdfEncryption.Decryptor cipher) throws IOException {
        if (entry != null && entry.number > 0) {
            Integer key = new Integer(entry.number);
            recordOffset(key, writer, offsetMap);
            writer.write((entry.toString() + " obj\n").getBytes());

            if (doc.objects.encrypter != null) {
                cipher = doc.objects.encrypter.forObject(key.intValue(), 0);
            }
        }

        // The content is written as it was stored, still under its /Filter: the decoding
        // wrappers are walked back to the bytes they were given (already decrypted).
        ByteStream raw = stream;
        while (raw != null && raw.source != null) {
            raw = raw.source;
        }
        byte[] data = raw == null ? new byte[0] : raw.readAll();

        if (stream != null) {
            PdfInteger length = null;
            PdfItem curr = get("Length");
            if (curr != null && curr.getType() == 7) {
                length = (PdfInteger) curr;
            }

            // A direct integer /Length is updated in place; a reference or any other kind is
            // replaced by a new direct integer, so the dictionary written next matches the content
            // size.
            if (length != null) {
                length.value = data.length;
            } else {
                this.put("Length", new PdfInteger(data.length));
            }
        }

        // /Length is fixed before this step, so it counts the bytes as they were before the cipher
        // ran.
        if (cipher != null) {
            data = cipher.decrypt(new ByteStream(data)).readAll();
        }

        XrefEntry temp = entry;
        // Clearing the entry stops the inherited write from wrapping the dictionary in its own
        // header; the header written above and the endobj below then enclose both dictionary and
        // content.
        entry = null;
        
        super.write(writer, doc, offsetMap, cipher);

        writer.write("\nstream\n".getBytes());
        writer.write(data);
        writer.write("\nendstream".getBytes());

        entry = temp;
        if (entry != null && entry.number > 0) {
            writer.write("\nendobj\n".getBytes());
        }
    }

    public int getType() {
        return 11;
    }

    
    /**
     * A stream has no page tree children, so it yields no pages.
     */
    public List getPages() throws PdfException {
        return new ArrayList();
    }
}
