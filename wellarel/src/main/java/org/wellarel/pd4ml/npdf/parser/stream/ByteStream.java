package org.wellarel.pd4ml.npdf.parser.stream;

import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;

/**
 * A view of bytes with a read position: length bytes of the backing array starting at offset.
 * position and limit count from the start of the view. Sub-streams share the backing array.
 */
public class ByteStream {
    protected byte[] buffer;
    public int offset;
    public int length;
    public int position;
    public int limit;
    /**
     * The dictionary of the stream object these bytes belong to, if any.
     */
    public PdfDictionary dictionary;
    /**
     * For a decoding stream, the stream it decoded; null for bytes as they were stored.
     */
    public ByteStream source;

    public ByteStream(byte[] data) {
        this(data, 0, data.length);
    }

    protected ByteStream(byte[] data, int offset, int length) {
        this.buffer = data;
        this.offset = offset;
        this.length = length;
        this.limit = length;
    }

    /**
     * The next byte as 0..255, or -1 at the end of the view.
     */
    public int read() {
        // A negative position, which skip can produce, also reads as the end.
        if (position < 0 || position >= length) {
            return -1;
        }
        return buffer[offset + position++] & 0xff;
    }

    public void reset() {
        position = 0;
    }

    public void skip(int n) {
        // No bounds check here. read and readBytes treat positions outside the view as the end.
        position += n;
    }

    /**
     * Makes the current position the start of the view, so later positions count from here.
     */
    public void markStart() {
        offset += position;
        // For example, offset 10, length 50 and position 20 become offset 30 and length 30.
        length -= position;
        limit = length;
        position = 0;
    }

    /**
     * Returns the next n bytes without moving the position. Bytes past the end of the view read
     * as 0, so the array always has n bytes.
     */
    public byte[] readBytes(int n) {
        byte[] out = new byte[n];
        // For example, n = 8 with 3 bytes left copies 3 bytes and leaves 5 zeros.
        int avail = Math.max(0, Math.min(n, length - position));
        if (position >= 0 && avail > 0) {
            System.arraycopy(buffer, offset + position, out, 0, avail);
        }
        return out;
    }

    /**
     * A copy of all bytes of the view; the position is left as it is.
     */
    public byte[] readAll() {
        byte[] out = new byte[length];
        // Unlike readBytes, this ignores position and copies from the start of the view.
        System.arraycopy(buffer, offset, out, 0, length);
        return out;
    }

    /**
     * The whole backing array; the view starts at offset.
     */
    public byte[] getBytes() {
        return buffer;
    }

    /**
     * A view of len bytes from start (relative to this view) sharing the same array; a negative
     * len reaches to the end.
     */
    public ByteStream subStream(int start, int len, PdfDictionary dict) {
        // A len that reaches too far is cut to the end of the view. A start past the end gives an
        // empty view.
        if (len < 0 || start + len > length) {
            len = Math.max(0, length - start);
        }
        // The buffer is shared, so a change to the bytes shows in both views.
        ByteStream sub = new ByteStream(buffer, offset + start, len);
        sub.dictionary = dict;
        return sub;
    }
}
