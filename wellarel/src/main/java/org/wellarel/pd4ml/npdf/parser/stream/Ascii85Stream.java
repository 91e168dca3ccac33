/*
 * Decoding runs once, in the constructor, so reads come from a finished byte array. The source
 * stream and its dictionary are kept so the decoded bytes stay tied to their stream object.
 */
package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.ByteArrayOutputStream;

/**
 * ASCII85Decode: groups of five characters '!'..'u' give four bytes, 'z' gives four zero bytes,
 * whitespace is skipped and "~>" ends the data. A last short group of n characters gives n - 1
 * bytes.
 */
public class Ascii85Stream extends ByteStream {

    public Ascii85Stream(ByteStream in) {
        super(decode(in.readAll()));
        source = in;
        dictionary = in.dictionary;
    }

    private static byte[] decode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        int[] group = new int[5];
        int n = 0;
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xff;
            if (c == '~') {
                break;
            }
            // 'z' counts only at a group boundary. Inside a group it fails the range check below
            // and is skipped, since it lies past 'u'.
            if (c == 'z' && n == 0) {
                for (int k = 0; k < 4; k++) {
                    out.write(0);
                }
                continue;
            }
            if (c < '!' || c > 'u') {
                continue;
            }
            group[n++] = c - '!';
            if (n == 5) {
                writeGroup(out, group, 4);
                n = 0;
            }
        }
        // A short group is padded with 'u' (84) so its value rounds up, and n characters give n -
        // 1 bytes; for example, two characters give one byte. A lone leftover character gives
        // nothing.
        if (n > 1) {
            for (int k = n; k < 5; k++) {
                group[k] = 'u' - '!';
            }
            writeGroup(out, group, n - 1);
        }
        return out.toByteArray();
    }

    private static void writeGroup(ByteArrayOutputStream out, int[] group, int count) {
        long value = 0;
        for (int k = 0; k < 5; k++) {
            value = value * 85 + group[k];
        }
        for (int k = 0; k < count; k++) {
            out.write((int) (value >> (24 - 8 * k)) & 0xff);
        }
    }
}
