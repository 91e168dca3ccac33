package org.wellarel.pd4ml.pdf;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.Deflater;

import org.wellarel.pd4ml.npdf.parser.obj.PdfString;

/**
 * Lowest layer of the PDF writer: byte output with the running offset the cross-reference table
 * needs, object text, Flate-compressed streams, string encoding and the encryption of strings and
 * streams once a password or permissions are set. The document structure is written by the
 * subclasses.
 */
public abstract class PdfBaseWriter {

    /**
     * Buffered by the constructor; bytes reach the caller's stream only on flush, finishContent or
     * close.
     */
    private OutputStream out;

    /**
     * Device points per layout unit.
     */
    protected float scaleFactor = 1.0f;
    /**
     * 1-based number of the page being written.
     */
    protected int currentPageNumber = 1;
    /**
     * Flate level of the streams; 0 writes them uncompressed and also switches encryption off.
     */
    protected int compressionLevel = Deflater.BEST_COMPRESSION;
    /**
     * PDF/A output: TrueType fonts subset, no soft masks, no encryption.
     */
    protected boolean subsetFonts = false;
    protected Properties properties = null;
    protected HashMap infoEntries = null;
    protected List javaScripts = null;
    protected List linkAnnotations = new ArrayList();
    protected int resourceCounter = 0;
    protected boolean titleSet = false;
    protected boolean contentPrepared = false;
    /**
     * Bytes written so far: the offset of the next object.
     */
    protected int bytesWritten = 0;
    /**
     * The MD5 of a time and identity seed, so it differs for every writer; it is handed to the
     * encryptor.
     */
    protected byte[] documentId;
    protected String checkboxOnImage = null;
    protected String checkboxOffImage = null;
    protected String radioOnImage = null;
    protected String radioOffImage = null;
    protected PdfEncryptor encryptor = null;

    private boolean rtl = false;

    public PdfBaseWriter(OutputStream output) {
        this.out = new BufferedOutputStream(output);
        this.documentId = createDocumentId();
    }

    /**
     * Allocates a new object starting at the current output position and returns its number.
     */
    protected abstract int allocateObject();

    private byte[] createDocumentId() {
        String seed = System.currentTimeMillis() + "/" + System.nanoTime() + "/" + System.identityHashCode(this);
        try {
            return MessageDigest.getInstance("MD5").digest(seed.getBytes("ISO8859_1"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return seed.getBytes();
        }
    }

    // ---- object text

    /**
     * Object header with the opening of its dictionary: "7 0 obj\n<<\n".
     */
    public StringBuffer startObjectText(int objectNumber) {
        return new StringBuffer().append(objectNumber).append(" 0 obj\n<<\n");
    }

    /**
     * Closes the dictionary opened by startObjectText and the object.
     */
    public String endObjectText() {
        return ">>\nendobj\n";
    }

    // ---- output

    /**
     * Writes text one byte per character (ISO-8859-1).
     */
    public void write(String text) {
        try {
            // Characters above 255 cannot be mapped to ISO-8859-1 and are written as '?'.
            byte[] bytes = text.getBytes("ISO8859_1");
            writeBytes(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(System.err);
        }
    }

    public void writeBytes(byte[] data, int offset, int length) {
        try {
            out.write(data, offset, length);
            // Counted only after a successful write. Every byte must go through here, or the
            // offsets kept for the cross-reference table go wrong.
            bytesWritten += length;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes binary data (key entries, encrypted text) inside a literal string: the delimiters,
     * the backslash and line ends are escaped, so the reader gets the bytes back unchanged.
     */
    public void writeEncrypted(byte[] data, int offset, int length) {
        // Each byte becomes at most two, so twice the length always suffices.
        byte[] escaped = new byte[length * 2];
        int n = 0;
        for (int i = offset; i < offset + length; i++) {
            byte b = data[i];
            if (b == '(' || b == ')' || b == '\\') {
                escaped[n++] = '\\';
                escaped[n++] = b;
            } else if (b == '\r') {
                // A raw line end inside a literal string would be read back as a plain newline, so
                // CR and LF are escaped to keep the bytes exact.
                escaped[n++] = '\\';
                escaped[n++] = 'r';
            } else if (b == '\n') {
                escaped[n++] = '\\';
                escaped[n++] = 'n';
            } else {
                escaped[n++] = b;
            }
        }
        writeBytes(escaped, 0, n);
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes what is left of the document body and flushes the output.
     */
    public void finishContent(String text) {
        write(text);
        flush();
    }

    /**
     * Flushes the output; the stream itself is closed by its owner.
     */
    public void close() {
        flush();
    }

    /**
     * Writes data as a stream object: Flate-compressed when compressionLevel is above 0, then
     * encrypted with the object's key. objectNumber -1 allocates a new object; a given number is
     * an object whose header ("n 0 obj") is already written. Returns the number of the object.
     */
    public int writeEncodedStream(byte[] data, int objectNumber) {
        int number = objectNumber;
        StringBuffer head;
        if (number < 0) {
            number = allocateObject();
            head = startObjectText(number);
        } else {
            // The caller has already written "n 0 obj", so only the dictionary is opened here.
            head = new StringBuffer("<<\n");
        }
        byte[] body = data;
        // Encryption happens only inside this branch, so compressionLevel 0 writes the stream
        // neither compressed nor encrypted.
        if (compressionLevel > 0) {
            Deflater deflater = new Deflater(compressionLevel);
            deflater.setInput(data);
            deflater.finish();
            // The buffer is the input size plus 1% plus 64 bytes, and at least 64: 10000 bytes
            // give 10164. The loop still copies longer output in several rounds.
            byte[] buffer = new byte[Math.max(64, data.length + data.length / 100 + 64)];
            java.io.ByteArrayOutputStream deflated = new java.io.ByteArrayOutputStream();
            while (!deflater.finished()) {
                int len = deflater.deflate(buffer);
                deflated.write(buffer, 0, len);
            }
            deflater.end();
            body = deflated.toByteArray();
            if (encryptor != null) {
                encryptor.setObjectNumber(number);
                // Encrypted in place, and /Length below is taken from the body after encryption.
                encryptor.encrypt(body, body);
            }
        }
        // The length must equal the bytes between "stream\n" and "\nendstream".
        head.append("/Length ").append(body.length).append("\n");
        if (compressionLevel > 0) {
            head.append("/Filter /FlateDecode\n");
        }
        head.append(">>\nstream\n");
        write(head.toString());
        writeBytes(body, 0, body.length);
        write("\nendstream\nendobj\n");
        return number;
    }

    // ---- strings and names

    /**
     * Replaces every occurrence of what in src by with (null deletes). The text put in is not
     * searched again: replaceToken("aa", "a", "ba") gives "baba". A null src or what returns src.
     */
    public static String replaceToken(String src, String what, String with) {
        if (src == null)
            return src;
        if (what == null)
            return src;
        if (with == null)
            with = "";
        int i = src.indexOf(what);
        while (i != -1) {
            src = new StringBuffer().append(src.substring(0, i))
                .append(with)
                .append(src.substring(i + what.length()))
                .toString();
            i = src.indexOf(what, i + with.length());
        }

        return src;
    }

    /**
     * Two lowercase hex digits: 10 gives "0a".
     */
    public static String toHex(byte b) {
        // Masking gives the unsigned value, so -1 becomes "ff" and not "ffffffff".
        String hex = Integer.toHexString(0xFF & b);
        return hex.length() == 1 ? "0" + hex : hex;
    }

    public static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append(toHex(data[i]));
        }
        return sb.toString();
    }

    /**
     * Escapes the backslash and the parentheses for use inside a literal string.
     */
    public static String escapeString(String text) {
        StringBuffer sb = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A PDF name without the leading slash: characters outside '!'..'~', delimiters and '#' are
     * written as #xx, so "My Key" gives "My#20Key".
     */
    public String escapeName(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < '!' || c > '~' || "()<>[]{}/%#".indexOf(c) >= 0) {
                // The cast keeps only the low byte of a character: 'é' (0xE9) gives "#e9".
                sb.append('#').append(toHex((byte) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A text string of the object objectNumber. Text that fits Latin-1 is written one byte per
     * character, other text as UTF-16BE with a byte order mark. With encryption the bytes are
     * encrypted with the object's key and written as hex, as they are with hex set; otherwise a
     * literal string.
     */
    public String encodeString(String text, int objectNumber, boolean hex) {
        byte[] data = PdfString.textBytes(text);
        // Encrypted bytes are binary and are always written as hex, whatever hex says.
        if (compressionLevel > 0 && encryptor != null) {
            encryptor.setObjectNumber(objectNumber);
            // The bytes are encrypted in place with the key of objectNumber.
            encryptor.encrypt(data, data);
            return "<" + toHex(data) + ">";
        }
        if (hex) {
            return "<" + toHex(data) + ">";
        }
        StringBuffer sb = new StringBuffer(data.length + 8);
        sb.append('(');
        for (int i = 0; i < data.length; i++) {
            // The mask reads each byte as 0..255, so a byte above 127 is not sign-extended.
            char c = (char) (0xFF & data[i]);
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\n') {
                sb.append("\\n");
            } else {
                sb.append(c);
            }
        }
        sb.append(')');
        return sb.toString();
    }

    // ---- document settings

    public boolean getTextDirection() {
        return rtl;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    /**
     * Encrypts the document with the owner password and the permissions. Nothing happens for a
     * null password with permissions 0, which is what every conversion passes when no permissions
     * were set. The password "empty" means no owner password.
     */
    public void setPassword(String ownerPassword, int permissions, boolean strong) {
        // The encryptor from an earlier call, if any, is kept.
        if (ownerPassword == null && permissions == 0) {
            return;
        }
        try {
            encryptor = new PdfEncryptor("empty".equals(ownerPassword) ? null : ownerPassword, permissions, strong, documentId);
        } catch (Exception e) {
            // On failure no encryptor remains, and the cause is thrown on unchecked.
            encryptor = null;
            throw new IllegalStateException(e);
        }
    }
}
