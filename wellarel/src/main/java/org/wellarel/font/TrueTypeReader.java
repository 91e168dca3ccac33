package org.wellarel.font;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Reads values from the true type font data stored in the provided byte array.
 *
 */

public class TrueTypeReader {

    private byte[] data;
    /**
     * Byte offset of the next read. Reads past the end raise ArrayIndexOutOfBoundsException from
     * the array access.
     */
    private int position = 0;

    public TrueTypeReader(byte[] data) {

        this.data = data;
    }


    public String readString(int length) {

        // A non-positive length returns null without moving the position.
        if (length <= 0) {
            return null;
        }

        byte[] buf = new byte[length];
        System.arraycopy(data, position, buf, 0, length);
        position += length;

        try {
            // Cp1252 is single-byte, so length bytes give length characters. If decoding fails,
            // the position has still advanced.
            return new String(buf, "Cp1252");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the next Unicode string. A 16 bit character is read and than added to a
     * stringbuffer.
     *
     * @param nbytes the amount of bytes to read
     * @return String the next string with size nbytes.
     *
     * @throws IOException In cases of I/O Exeptions.
     */
    protected String readUnicodeString(int nbytes) throws IOException {

        StringBuffer sb = new StringBuffer();
        // An odd count leaves its last byte unread. Example: 7 reads 3 chars, 6 bytes.
        int nchars = nbytes / 2;

        for (int i = 0; i < nchars; i++) {
            sb.append(readChar());
        }

        return sb.toString();
    }

    /**
     * Reads a char.
     *
     * @throws IOException in cases of I/O Exceptions
     */
    public char readChar() throws IOException {

        int a = (0xff & data[position++]);
        int b = (0xff & data[position++]);
        if ((a | b) < 0) {
            throw new IOException();
        } else {
            // Big-endian. Example: 0x00 0x41 gives 'A'.
            return (char) ((a << 8) + b);
        }
    }

    /**
     * Read an Integer.
     *
     * @return a 32 bit integer
     *
     * @throws IOException In cases of I/O Exeptions
     */
    public int readInt() throws IOException {

        int a = (0xff & data[position++]);
        int b = (0xff & data[position++]);
        int c = (0xff & data[position++]);
        int d = (0xff & data[position++]);
        if ((a | b | c | d) < 0) {
            throw new IOException();
        } else {
            // Big-endian. Example: 00 01 00 00 gives 65536; a first byte of 0x80 or more gives a
            // negative int.
            return (a << 24) + (b << 16) + (c << 8) + d;
        }
    }


    /**
     * Reads a 16 bit unsigned integer.
     *
     * @return an unsigned 16 bit value.
     *
     * @throws IOException In cases of I/O Exeptions
     */
    public int readUnsignedShort() throws IOException {

        int a = (0xff & data[position++]);
        int b = (0xff & data[position++]);
        if ((a | b) < 0) {
            throw new IOException();
        } else {
            // Range 0 to 65535. Example: FF FF gives 65535, while readShort gives -1.
            return (a << 8) + b;
        }
    }

    /**
     * Reads a 16 bit signed short.
     *
     * @return a signed 16 bit short.
     *
     * @throws IOException In cases of I/O Exeptions
     */
    public short readShort() throws IOException {

        int a = (0xff & data[position++]);
        int b = (0xff & data[position++]);
        if ((a | b) < 0) {
            throw new IOException();
        } else {
            return (short) ((a << 8) + b);
        }
    }

    public int readUnsignedByte() throws IOException {

        int a = (0xff & data[position++]);
        if (a < 0) {
            throw new IOException();
        } else {
            return a;
        }
    }

    /**
     * Reads a number of bytes.
     */
    public void readBytes(byte[] b) throws IOException {
        int len = b.length;
        // arraycopy fails before the position moves, so a short read leaves the position
        // unchanged.
        System.arraycopy(data, position, b, 0, len);
        position += len;
    }

    public void readBytes(byte[] b, int off, int len) throws IOException {
        System.arraycopy(data, position, b, off, len);
        position += len;
    }

    /**
     * Skip the number of bytes given.
     *
     * @param nbytes the number of bytes to skip.
     */
    public void skip(int nbytes) {
        // Non-positive counts are ignored; the position is not checked against the data length.
        if (nbytes > 0) {
            position += nbytes;
        }
    }

    /**
     * Position the read index to the proper place.
     *
     * @param offset the new position in the file.
     */
    public void seek(int offset) {

        // Negative offsets are ignored; offsets past the end are kept and fail on the next read.
        if (offset >= 0) {
            position = offset;
        }
    }

    /**
     * Reset the reader to the start.
     */
    public void reset() {
        position = 0;
    }


    /**
     * Get the current value for the stream index.
     *
     * @return the current index in the stream.
     */
    public int getPosition() {
        return position;
    }

}
