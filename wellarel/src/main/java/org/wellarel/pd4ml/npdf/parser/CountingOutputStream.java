/*
 * Forwards every write to a wrapped output stream and keeps a running total of the bytes passed
 * through, which getCount reports.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
    
    private final OutputStream out;
    private long byteCount = 0;
 
    public CountingOutputStream(OutputStream out) {
        this.out = out;
    }
 
    /**
     * @return Returns the byteCount.
     */
    public long getCount() {
        // The total turns negative if it ever passes Long.MAX_VALUE, and this check reports that
        // as an error.
        if(byteCount<0 || byteCount>Long.MAX_VALUE)
            throw new IllegalStateException("out bytes exceeds Long.MAX_VALUE: " + byteCount);
        return byteCount;
    }
 
    public void write(int b) throws IOException {
        // The count is raised before the write is forwarded, so a write that throws is still
        // counted.
        byteCount++;
        out.write(b);
    }
 
    public void write(byte[] b, int off, int len) throws IOException {
        byteCount += len;
        out.write(b, off, len);
    }
 
    public void write(byte[] b) throws IOException {
        byteCount += b.length;
        out.write(b);
    }
 
    public void close() throws IOException {
        out.close();
    }
 
    public void flush() throws IOException {
        out.flush();
    }
 
}
