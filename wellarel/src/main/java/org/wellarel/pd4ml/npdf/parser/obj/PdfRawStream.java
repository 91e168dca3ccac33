package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.HashMap;
import java.util.zip.Deflater;

import org.wellarel.pd4ml.npdf.parser.CountingOutputStream;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfObjectTable;
import org.wellarel.pd4ml.npdf.parser.stream.ByteStream;

/**
 * Implements a raw byte stream with some additional logic for handling
 * compression. When compression is enabled, the stream contents are flate
 * compressed as they are written.
 */
public class PdfRawStream extends PdfDictionary2 {
    /**
     * Starts empty rather than null, so write needs no null check.
     */
    public byte[] data = new byte[0];
    private boolean compress;
    public boolean written;
    /**
     * Set once the page clip prefix has been added to the data.
     */
    public boolean modified;

    public PdfRawStream(PdfObjectTable table, boolean compress) {
        super(table);

        this.compress = compress;
    }

    /**
     * 14, not the 11 of PdfStream, so the two stream kinds can be told apart by code.
     */
    public int getType() {
        return 14;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        // The content bytes are left out. Only the dictionary text and a fixed marker appear.
        return super.toString() + "\n... string buffer ...";
    }

    /**
     * Writes the dictionary followed by the stream contents, flate encoding
     * them first when compression is enabled.
     */
    public void write(CountingOutputStream writer, PdfDocument doc, HashMap offsetMap, PdfEncryption.Decryptor cipher) throws IOException {
        // Only an object with a positive object number gets the "obj" header, an entry in
        // offsetMap and its own cipher, keyed by that number with generation 0.
        if (entry != null && entry.number > 0) {
            Integer key = new Integer(entry.number);
            recordOffset(key, writer, offsetMap);
            writer.write((entry.toString() + " obj\n").getBytes());

            if (doc.objects.encrypter != null) {
                cipher = doc.objects.encrypter.forObject(key.intValue(), 0);
            }
        }

        byte[] origData = data;
        byte[] finalData = data;
        // Without compression the raw data length is used; compression replaces it with the number
        // of bytes deflate produced.
        int len = data.length;
        // Every write deflates the current data again and sets Filter again.
        if (compress) {
            // Deflate level 8.
            Deflater compresser = new Deflater(8);

            // room for data that does not shrink, which deflate stores with a few bytes of overhead
            byte[] output = new byte[origData.length + origData.length / 100 + 64];
            // For 10000 input bytes the buffer holds 10000 + 100 + 64 = 10164 bytes.
            compresser.setInput(origData);
            // finish comes before deflate, so one deflate call emits the whole stream including
            // its end marker.
            compresser.finish();
            len = compresser.deflate(output);
            // end frees the native zlib memory now instead of leaving it for garbage collection.
            compresser.end();
            finalData = output;
            // Mark the stream as flate encoded
            this.put("Filter", new PdfName("FlateDecode"));
        }

        // An existing Length number is updated in place, so anything sharing that PdfInteger sees
        // the new value.
        PdfInteger length = (PdfInteger) get("Length");
        if (length != null) {
            length.value = len;
        } else {
            put("Length", new PdfInteger(len));
        }

        // Copies exactly len bytes, dropping the unused tail of the deflate buffer.
        byte[] retArray = new byte[len];
        System.arraycopy(finalData, 0, retArray, 0, len);

        // Encryption runs after compression, and Length has already been set to the pre-encryption
        // size.
        if (cipher != null) {
            retArray = cipher.decrypt(new ByteStream(retArray)).readAll();
        }

        // entry is cleared so that the dictionary write below emits no second header, offset or
        // endobj; it is restored afterwards.
        XrefEntry temp = entry;
        entry = null;
        
        // The dictionary is written with the same per-object cipher as the stream bytes.
        super.write(writer, doc, offsetMap, cipher);

        // The line breaks around the data belong to the stream and endstream keywords. Length
        // counts only the bytes between them.
        writer.write("\nstream\n".getBytes());
        writer.write(retArray);
        writer.write("\nendstream".getBytes());

        // Restored before the endobj check, so that check sees the original entry.
        entry = temp;
        if (entry != null && entry.number > 0) {
            writer.write("\nendobj\n".getBytes());
        }
    }

}
