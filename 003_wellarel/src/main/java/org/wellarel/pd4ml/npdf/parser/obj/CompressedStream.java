package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.HashMap;
import java.util.zip.Deflater;

import org.wellarel.pd4ml.npdf.parser.PdfEncryption.Cipher;
import org.wellarel.pd4ml.npdf.parser.PdfMerger;
import org.wellarel.pd4ml.npdf.parser.PdfWriter;
import org.wellarel.pd4ml.npdf.parser.XRefTable;

/**
 * Implements a raw byte stream with some additional logic for handling
 * compression. When compression is enabled, the stream contents are flate
 * compressed as they are written.
 */
public class CompressedStream extends PdfDictionary {
    public byte[] data = new byte[0];
    private boolean compress;
    public boolean written;

    public CompressedStream(XRefTable parser, boolean compress) {
        super(parser);

        this.compress = compress;
    }

    public int getType() {
        return 14;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        return super.toString() + "\n... string buffer ...";
    }

    /**
     * Writes the dictionary followed by the stream contents, flate encoding
     * them first when compression is enabled.
     */
    public void write(PdfWriter writer, PdfMerger merger, HashMap offsetMap, Cipher cipher) throws IOException {
        // Only an object with a positive object number gets the "obj" header, an entry in
        // offsetMap and its own cipher, keyed by that number with generation 0.
        if (ref != null && ref.objectNumber > 0) {
            Integer key = new Integer(ref.objectNumber);
            recordOffset(key, writer, offsetMap);
            writer.write((ref.toString() + " obj\n").getBytes());

            if (merger.xref.objectDecryptor != null) {
                cipher = merger.xref.objectDecryptor.getCipher(key.intValue(), 0);
            }
        }

        byte[] origData = data;
        byte[] finalData = data;
        // Without compression the raw data length is used; compression replaces it with the number
        // of bytes deflate produced.
        int len = data.length;
        if (compress) {
            // Deflate level 8.
            Deflater compresser = new Deflater(8);

            byte[] output = new byte[origData.length];
            compresser.setInput(origData);
            compresser.finish();
            len = compresser.deflate(output);
            compresser.end();
            finalData = output;
            // Mark the stream as flate encoded
            this.set("Filter", new PdfName("FlateDecode"));
        }

        // An existing Length number is updated in place, so anything sharing that PdfNumber sees
        // the new value.
        PdfNumber length = (PdfNumber) get("Length");
        if (length != null) {
            length.value = len;
        } else {
            set("Length", new PdfNumber(len));
        }

        // Copies exactly len bytes, dropping the unused tail of the deflate buffer.
        byte[] retArray = new byte[len];
        System.arraycopy(finalData, 0, retArray, 0, len);

        // Encryption runs after compression, and Length has already been set to the pre-encryption
        // size.
        if (cipher != null) {
            retArray = cipher.encrypt(retArray);
        }

        // ref is cleared so that the dictionary write below emits no second header, offset or
        // endobj; it is restored afterwards.
        ObjectKey temp = ref;
        ref = null;
        
        // The dictionary is written with the same per-object cipher as the stream bytes.
        super.write(writer, merger, offsetMap, cipher);

        writer.write("\nstream\n".getBytes());
        writer.write(retArray);
        writer.write("\nendstream".getBytes());

        ref = temp;
        if (ref != null) {            
            writer.write("\nendobj\n".getBytes());
        }
    }

}
