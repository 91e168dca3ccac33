package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.wellarel.pd4ml.npdf.parser.CountingOutputStream;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;

/**
 * A string object, held as its bytes. Text with a FE FF byte order mark is UTF-16BE, other text
 * is read one byte per character.
 */
public final class PdfString extends PdfObject {
    private byte[] bytes;
    /**
     * hex only selects the written form. equals and hashCode compare the bytes alone, so <41>
     * equals (A).
     */
    private boolean hex;

    /**
     * Text that fits Latin-1 is stored one byte per character, any other text as UTF-16BE with a
     * byte order mark.
     */
    public PdfString(String value) {
        bytes = textBytes(value);
    }

    /**
     * The bytes of a PDF text string: Latin-1 when every character fits, else UTF-16BE after a
     * FE FF byte order mark.
     */
    public static byte[] textBytes(String value) {
        boolean latin = true;
        for (int i = 0; i < value.length(); i++) {
            // One character above 0xFF switches the whole string to UTF-16BE. For example, "é"
            // stays the single byte E9, while "€" becomes FE FF 20 AC.
            if (value.charAt(i) > 0xff) {
                latin = false;
                break;
            }
        }
        try {
            if (latin) {
                return value.getBytes("ISO8859_1");
            }
            byte[] utf = value.getBytes("UTF-16BE");
            byte[] bytes = new byte[utf.length + 2];
            bytes[0] = (byte) 0xfe;
            bytes[1] = (byte) 0xff;
            System.arraycopy(utf, 0, bytes, 2, utf.length);
            return bytes;
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform charset. Every Java platform must support ISO-8859-1 and
            // UTF-16BE, so this is not reached.
            return value.getBytes();
        }
    }

    public PdfString(byte[] bytes, boolean hex) {
        this.bytes = bytes;
        this.hex = hex;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getValue() {
        try {
            // A leading FE FF marks UTF-16BE and is stripped. An empty or one-byte string is read
            // as Latin-1.
            if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
                return new String(bytes, 2, bytes.length - 2, "UTF-16BE");
            }
            return new String(bytes, "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    public String toString() {
        return format(bytes, hex);
    }

    /**
     * Hex form "<0A1B>", or literal form with backslash escapes for the backslash, the
     * parentheses and line ends; other bytes are kept as they are (one char per byte).
     */
    private static String format(byte[] data, boolean hex) {
        StringBuffer sb = new StringBuffer(data.length + 2);
        if (hex) {
            sb.append('<');
            for (int i = 0; i < data.length; i++) {
                // Two lowercase hex digits per byte. For example, the byte 0x0A gives 0a.
                String h = Integer.toHexString(data[i] & 0xff);
                if (h.length() == 1) {
                    sb.append('0');
                }
                sb.append(h);
            }
            return sb.append('>').toString();
        }
        sb.append('(');
        for (int i = 0; i < data.length; i++) {
            // Other control bytes and bytes above 0x7F pass through unescaped. write encodes the
            // text as ISO8859_1, so each char becomes its original byte again.
            char c = (char) (data[i] & 0xff);
            switch (c) {
            case '\\':
            case '(':
            case ')':
                sb.append('\\').append(c);
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\n':
                sb.append("\\n");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.append(')').toString();
    }

    /**
     * Inside an encrypted object the string bytes are encrypted with the object's cipher and
     * written in hex form.
     */
    public void write(CountingOutputStream cos, PdfDocument doc, HashMap offsets, PdfEncryption.Decryptor cipher) throws IOException {
        if (entry != null && entry.number > 0) {
            Integer key = new Integer(entry.number);
            recordOffset(key, cos, offsets);
            cos.write((entry.toString() + " obj\n").getBytes());
            if (doc.objects.encrypter != null) {
                cipher = doc.objects.encrypter.forObject(key.intValue(), 0);
            }
        }
        // Encrypted bytes may hold any value, so they are always written as hex and the hex flag
        // is ignored.
        String text = cipher != null ? format(cipher.decrypt(bytes), true) : toString();
        cos.write((text + " ").getBytes("ISO8859_1"));
        if (entry != null && entry.number > 0) {
            cos.write("\nendobj\n".getBytes());
        }
    }

    public boolean equals(Object o) {
        return (o instanceof PdfString) && Arrays.equals(((PdfString) o).bytes, bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    public int getType() {
        return 3;
    }
}
