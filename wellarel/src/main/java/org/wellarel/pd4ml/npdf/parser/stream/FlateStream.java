package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.wellarel.pd4ml.npdf.parser.PdfLogger;

/**
 * FlateDecode: the whole input is inflated at once. Data that ends early or is damaged gives
 * what could be inflated up to that point.
 */
public class FlateStream extends ByteStream {

    public FlateStream(ByteStream in) {
        super(inflate(in.readAll()));
        source = in;
        dictionary = in.dictionary;
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // This is only a starting capacity. The output grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // No output while more input or a preset dictionary is needed means the data ended
                // early. Breaking here prevents an endless loop.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            // The bytes inflated before the error stay in out and are returned.
            PdfLogger.warn("Corrupted flate data: " + e.getMessage());
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
