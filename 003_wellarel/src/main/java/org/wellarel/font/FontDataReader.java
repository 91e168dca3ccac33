package org.wellarel.font;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Sequential big-endian reader over a byte array. Reading past the end throws
 * ArrayIndexOutOfBoundsException, not IOException.
 */
public class FontDataReader {

    private byte[] data;

    private int pos = 0;

    public FontDataReader(byte[] paDataPad) {
        data = paDataPad;
    }

    /**
     * Returns null for a non-positive length without moving the cursor. Each byte becomes one
     * Cp1252 character.
     */
    public String readString(int length) {
        if (length <= 0) {
            return null;
        }

        byte[] dest = new byte[length];
        System.arraycopy(data, pos, dest, 0, length);
        pos += length;

        String s;
        try {
            s = new String(dest, "Cp1252");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            s = null;
        }

        return s;
    }

    protected String readUnicodeString(int length) throws IOException {
        StringBuffer sb = new StringBuffer();
        // length counts bytes at two per UTF-16 character. An odd length leaves the last byte
        // unread, so 7 yields 3 characters.
        int numberOfCharacters = length / 2;
        for (int i = 0; i < numberOfCharacters; i++) {
            sb.append(readChar());
        }
        return sb.toString();
    }

    public char readChar() throws IOException {
        int tmp = 0;

        int ch1 = ((int) data[pos++] & 0xFF);
        int ch2 = ((int) data[pos++] & 0xFF);
        if ((ch1 | ch2) < 0) {
            throw new IOException();
        }
        tmp = (ch1 << 8) + ch2;
        return (char) tmp;
    }

    public int readInt() throws IOException {
        int tmp = 0;

        int ch1 = ((int) data[pos++] & 0xFF);
        int ch2 = ((int) data[pos++] & 0xFF);
        int ch3 = ((int) data[pos++] & 0xFF);
        int ch4 = ((int) data[pos++] & 0xFF);

        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new IOException();
        }
        // A signed result, so the bytes FF FF FF FE give -2.
        tmp = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
        return tmp;
    }

    public int readUnsignedShort() throws IOException {
        int tmp = 0;

        int ch1 = ((int) data[pos++] & 0xFF);
        int ch2 = ((int) data[pos++] & 0xFF);

        if ((ch1 | ch2) < 0) {
            throw new IOException();
        }
        // Ranges from 0 to 65535.
        tmp = (ch1 << 8) + ch2;

        return tmp;
    }

    public long readUnsignedInt() throws IOException {
        long tmp = 0;

        int ch1 = ((int) data[pos++] & 0xFF);
        int ch2 = ((int) data[pos++] & 0xFF);
        int ch3 = ((int) data[pos++] & 0xFF);
        int ch4 = ((int) data[pos++] & 0xFF);

        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new IOException();
        }
        tmp = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8));
        tmp += ch4;

        return tmp;
    }

    public short readShort() throws IOException {
        int tmp = 0;

        int ch1 = ((int) data[pos++] & 0xFF);
        int ch2 = ((int) data[pos++] & 0xFF);

        if ((ch1 | ch2) < 0) {
            throw new IOException();
        }
        tmp = (ch1 << 8) + ch2;

        // The cast restores the sign, so the bytes FF FE give -2.
        return (short) tmp;
    }

    public int readUnsignedByte() throws IOException {
        int tmp = 0;

        tmp = ((int) data[pos++] & 0xFF);
        if (tmp < 0) {
            throw new IOException();
        }

        return tmp;
    }

    public void readFully(byte[] dest) throws IOException {
        int sz = dest.length;
        System.arraycopy(data, pos, dest, 0, sz);
        pos += sz;
    }

    /**
     * Copies sz bytes into dest starting at posDest.
     */
    public void readFullyAt(byte[] dest, int posDest, int sz) throws IOException {
        System.arraycopy(data, pos, dest, posDest, sz);
        pos += sz;
    }

    /**
     * Non-positive values are ignored. The cursor may move past the end, and the next read then
     * throws.
     */
    public void skip(int skip) {
        if (skip > 0) {
            pos += skip;
        }
    }

    /**
     * Absolute position. Negative values are ignored.
     */
    public void seek(int pos) {
        if (pos >= 0) {
            this.pos = pos;
        }
    }

    public void reset() {
        pos = 0;
    }

    public int getPosition() {
        return pos;
    }
}
