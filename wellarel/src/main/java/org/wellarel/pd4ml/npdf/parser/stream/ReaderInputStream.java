package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads the characters of a Reader as bytes, one byte per character (the low eight bits), so
 * PDF data held in a Reader keeps its bytes.
 */
public class ReaderInputStream extends InputStream {
    private Reader reader;

    public ReaderInputStream(Reader reader) {
        this.reader = reader;
    }

    public int read() throws IOException {
        int c = reader.read();
        // Characters above 0xFF keep only their low byte, for example U+0141 gives 0x41. -1 marks
        // the end.
        return c < 0 ? -1 : c & 0xff;
    }

    public void close() throws IOException {
        reader.close();
    }
}
