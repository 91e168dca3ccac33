/*
 * Tests PdfBaseWriter through a subclass that writes a complete one-page PDF by hand and reads it
 * back with pdfbox. The subclass keeps the cross-reference offsets itself: allocateObject records
 * bytesWritten and returns the next 1-based object number, so each object must be allocated
 * immediately before its header is written. The tests cover Flate and plain streams, escaping and
 * encoding of strings, 128-bit and 40-bit standard encryption with permissions, the handling of a
 * failing output stream, and the static token and name helpers.
 */
package org.wellarel.pd4ml.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.wellarel.font.StandardFont;

/**
 * The base writer's objects, streams, strings and encryption, written into a one-page document
 * the way PdfDocument lays it out and read back with pdfbox.
 */
class PdfBaseWriterTest {

    /** Print (bit 3) and copy (bit 5) allowed, modifying not. */
    private static final int PRINT_AND_COPY = 4 | 16;

    /**
     * Writes catalog, pages, one page with a Helvetica text line, an info dictionary and, when
     * encryption is on, the /Encrypt dictionary as PdfDocument.writeFooter does.
     */
    static class OnePageWriter extends PdfBaseWriter {
        /**
         * The same stream the superclass writes to, kept so the finished bytes can be returned.
         */
        final ByteArrayOutputStream bytes;
        /**
         * offsets.get(i) is the byte offset of object i + 1, in the order used for the xref table.
         */
        final List<Integer> offsets = new ArrayList<>();

        OnePageWriter(ByteArrayOutputStream bytes) {
            super(bytes);
            this.bytes = bytes;
        }

        /**
         * The object number is the list size after the add, so numbers run 1, 2, 3 in call order;
         * the recorded offset is only correct if the object header is written next.
         */
        protected int allocateObject() {
            offsets.add(bytesWritten);
            return offsets.size();
        }

        /**
         * Takes a number for an object written later; the 0 placeholder must be replaced through
         * offsets.set before that object's header is written.
         */
        private int reserve() {
            offsets.add(0);
            return offsets.size();
        }

        byte[] writeDocument(String text, String title, String subject, byte[] keywords) {
            write("%PDF-1.4\n");
            // Pages is numbered first so the page can name it as /Parent before the Pages
            // dictionary itself is written.
            int pagesNo = reserve();
            // the content stream's header is written first, as PdfDocument.startPage does
            int contents = allocateObject();
            // Only the header is written by hand; writeEncodedStream gets the object number with
            // the bytes and writes the rest, while escapeString keeps the parentheses and
            // backslash in the text from ending the literal early.
            write(contents + " 0 obj\n");
            writeEncodedStream(("BT /F1 12 Tf 72 700 Td (" + escapeString(text) + ") Tj ET").getBytes(StandardCharsets.ISO_8859_1), contents);
            int fontNo = allocateObject();
            write(startObjectText(fontNo) + "/Type /Font /Subtype /Type1 /BaseFont /" + StandardFont.getBaseFontName("Arial", Font.BOLD) + " /Encoding /WinAnsiEncoding" + "\n" + endObjectText());
            int pageNo = allocateObject();
            write(startObjectText(pageNo) + "/Type /Page /Parent " + pagesNo + " 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 " + fontNo + " 0 R >> >> /Contents " + contents + " 0 R" + "\n" + endObjectText());
            // Fills the reserved slot with the offset at which the Pages header is about to start.
            offsets.set(pagesNo - 1, bytesWritten);
            write(startObjectText(pagesNo) + "/Type /Pages /Count 1 /Kids [" + pageNo + " 0 R]" + "\n" + endObjectText());
            // With -1 the call picks the object number itself and returns it, as the /Extra
            // reference below shows; all 256 byte values test a binary round trip through
            // compression and encryption.
            int extra = writeEncodedStream(allByteValues(), -1);
            int catalogNo = allocateObject();
            write(startObjectText(catalogNo) + "/Type /Catalog /Pages " + pagesNo + " 0 R /Extra " + extra + " 0 R" + "\n" + endObjectText());
            int infoNo = allocateObject();
            write(startObjectText(infoNo).toString());
            // The title mixes Latin-1 letters, parentheses and CR LF, while the subject holds
            // Cyrillic and CJK; both must read back equal.
            write("/Title " + encodeString(title, infoNo, false) + "\n/Subject " + encodeString(subject, infoNo, true) + "\n/Keywords (");
            // The keywords are raw bytes placed between parentheses, so writeEncrypted must keep
            // bytes such as '(' and '\r' from breaking the literal.
            writeEncrypted(keywords, 0, keywords.length);
            write(")" + "\n" + endObjectText());
            int encryptNo = -1;
            // The encryptor is created by setPassword; without it the file gets no /Encrypt entry
            // and stays plain.
            if (encryptor != null) {
                encryptNo = allocateObject();
                // Standard security handler values: revision 3, version 2 and a 128-bit key for
                // strong encryption, revision 2 and version 1 for 40-bit.
                write(startObjectText(encryptNo) + "/Filter /Standard\n/P " + encryptor.getPermissions() + "\n"
                        + (encryptor.isStrong() ? "/R 3\n/V 2\n/Length 128\n" : "/R 2\n/V 1\n") + "/U (");
                writeEncrypted(encryptor.getUserKey(), 0, encryptor.getUserKey().length);
                write(")\n/O (");
                writeEncrypted(encryptor.getOwnerKey(), 0, encryptor.getOwnerKey().length);
                write(")" + "\n" + endObjectText());
            }
            // Remembered before the table is written, because startxref must point at the "xref"
            // keyword.
            int xref = bytesWritten;
            // The count is one more than the objects because entry 0 is the free-list head.
            write("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                String pos = Integer.toString(offset);
                // Left-pads to ten digits, for example offset 123 becomes "0000000" + "123"; an
                // offset longer than ten digits would make substring throw.
                write("0000000000".substring(pos.length()) + pos + " 00000 n \n");
            }
            // The same documentId goes into both /ID elements, and the standard security handler
            // mixes the first element into its key.
            String id = toHex(documentId);
            write("trailer\n<< /Size " + (offsets.size() + 1) + " /Root " + catalogNo + " 0 R /Info " + infoNo + " 0 R /ID [<" + id + "><" + id + ">]"
                    + (encryptNo > 0 ? " /Encrypt " + encryptNo + " 0 R" : "") + " >>\nstartxref\n" + xref + "\n%%EOF\n");
            // close flushes buffered output, so the returned bytes are complete only after it.
            close();
            return bytes.toByteArray();
        }
    }

    /**
     * Every value from 0 to 255 appears once, so any byte that is lost, changed or wrongly escaped
     * shows up in an array comparison.
     */
    private static byte[] allByteValues() {
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    private static byte[] extraStream(PDDocument doc) throws Exception {
        // pdfbox decodes and, if needed, decrypts the stream before returning its bytes.
        try (InputStream in = doc.getDocumentCatalog().getCOSObject().getCOSStream(COSName.getPDFName("Extra")).createInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void writesADocumentPdfboxReads() throws Exception {
        OnePageWriter writer = new OnePageWriter(new ByteArrayOutputStream());
        byte[] pdf = writer.writeDocument("Hello (World) \\o/", "Caf\u00e9 (r\u00e9sum\u00e9)\r\n", "\u0420\u0443\u0441 \u65e5\u672c", allByteValues());

        // every cross-reference offset points at its object's header
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        for (int i = 0; i < writer.offsets.size(); i++) {
            // startsWith at the recorded offset checks that the header starts at exactly that
            // byte.
            assertTrue(text.startsWith((i + 1) + " 0 obj\n", writer.offsets.get(i)), "offset of object " + (i + 1));
        }
        assertTrue(text.contains("/Filter /FlateDecode"));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertFalse(doc.isEncrypted());
            // trim drops the line separators PDFTextStripper adds after the text.
            assertEquals("Hello (World) \\o/", new PDFTextStripper().getText(doc).trim());
            assertEquals("Caf\u00e9 (r\u00e9sum\u00e9)\r\n", doc.getDocumentInformation().getTitle());
            assertEquals("\u0420\u0443\u0441 \u65e5\u672c", doc.getDocumentInformation().getSubject());
            COSString keywords = (COSString) doc.getDocumentInformation().getCOSObject().getDictionaryObject(COSName.KEYWORDS);
            assertArrayEquals(allByteValues(), keywords.getBytes());
            assertArrayEquals(allByteValues(), extraStream(doc));
        }
    }

    @Test
    void uncompressedStreamsAreWrittenPlain() throws Exception {
        OnePageWriter writer = new OnePageWriter(new ByteArrayOutputStream());
        // Level 0 writes streams without a filter, so the content bytes appear in the file as they
        // are.
        writer.compressionLevel = 0;
        byte[] pdf = writer.writeDocument("plain", "t", "s", new byte[0]);
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertFalse(text.contains("/FlateDecode"));
        assertTrue(text.contains("(plain) Tj"));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals("plain", new PDFTextStripper().getText(doc).trim());
        }
    }

    @Test
    void strongEncryptionOpensWithoutPasswordAndGrantsOwnerRightsToTheOwnerPassword() throws Exception {
        OnePageWriter writer = new OnePageWriter(new ByteArrayOutputStream());
        // Owner password "s3cret" with print and copy rights; the document still opens without a
        // password under those user rights.
        writer.setPassword("s3cret", PRINT_AND_COPY, true);
        byte[] pdf = writer.writeDocument("Secret text", "A title", "A subject", allByteValues());
        // The content text must not appear anywhere in the raw file.
        assertFalse(new String(pdf, StandardCharsets.ISO_8859_1).contains("Secret text"));

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertTrue(doc.isEncrypted());
            assertEquals(128, doc.getEncryption().getLength());
            AccessPermission user = doc.getCurrentAccessPermission();
            // Loaded without a password, pdfbox tries the empty user password and grants only the
            // /P rights.
            assertFalse(user.isOwnerPermission());
            assertTrue(user.canPrint());
            assertTrue(user.canExtractContent());
            assertFalse(user.canModify());
            assertEquals("Secret text", new PDFTextStripper().getText(doc).trim());
            assertEquals("A title", doc.getDocumentInformation().getTitle());
            assertArrayEquals(allByteValues(), extraStream(doc));
        }
        try (PDDocument doc = Loader.loadPDF(pdf, "s3cret")) {
            assertTrue(doc.getCurrentAccessPermission().isOwnerPermission());
            assertEquals("A subject", doc.getDocumentInformation().getSubject());
        }
        // close is called inside the lambda so a document would still be released if the wrong
        // password were accepted.
        assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(pdf, "wrong").close());
    }

    @Test
    void weakEncryptionUses40BitKeys() throws Exception {
        OnePageWriter writer = new OnePageWriter(new ByteArrayOutputStream());
        writer.setPassword("owner", PRINT_AND_COPY, false);
        // '(' and '\r' are exactly the bytes that must be escaped to keep the keywords literal
        // readable.
        byte[] pdf = writer.writeDocument("Weak text", "Weak title", "s", new byte[] {'(', '\r'});
        try (PDDocument doc = Loader.loadPDF(pdf, "owner")) {
            assertEquals(40, doc.getEncryption().getLength());
            assertTrue(doc.getCurrentAccessPermission().isOwnerPermission());
            assertEquals("Weak text", new PDFTextStripper().getText(doc).trim());
            assertEquals("Weak title", doc.getDocumentInformation().getTitle());
        }
        // Without a password only the /P rights apply, and they leave out modifying.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertFalse(doc.getCurrentAccessPermission().canModify());
        }
    }

    @Test
    void noPasswordAndNoPermissionsLeaveTheDocumentUnencrypted() {
        OnePageWriter writer = new OnePageWriter(new ByteArrayOutputStream());
        // With no password and no permissions nothing is encrypted; with permissions alone an
        // encryptor is created so that they take effect.
        writer.setPassword(null, 0, true);
        assertNull(writer.encryptor);
        writer.setPassword(null, PRINT_AND_COPY, true);
        assertTrue(writer.encryptor != null);
    }

    /** A failing output fails the writing, whether a large write or the closing flush meets it. */
    @Test
    void aFailingOutputFailsTheWriting() {
        // Every write throws, so the assertions require the writer to turn the IOException into a
        // RuntimeException.
        PdfBaseWriter writer = new PdfBaseWriter(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        }) {
            // A fixed number is enough because this writer never builds an xref table.
            protected int allocateObject() {
                return 1;
            }
        };
        // 10000 bytes at once reach the stream immediately, while the short header below is
        // buffered and fails only when close flushes it.
        assertThrows(RuntimeException.class, () -> writer.writeBytes(new byte[10000], 0, 10000));
        writer.write("%PDF-1.4\n");
        assertThrows(RuntimeException.class, writer::close);
    }

    @Test
    void replaceTokenReplacesEveryOccurrenceWithoutRescanning() {
        // Replacement text is never searched again: each "a" in "aa" becomes "ba" once, giving
        // "baba" instead of looping.
        assertEquals("baba", PdfBaseWriter.replaceToken("aa", "a", "ba"));
        // The two placeholders expandIncludes produces are filled in one after the other.
        assertEquals("page 3 of 7", PdfBaseWriter.replaceToken(PdfBaseWriter.replaceToken("page $[page] of $[total]", "$[page]", "3"), "$[total]", "7"));
        // A null replacement deletes the token, and a null source comes back as null.
        assertEquals("ab", PdfBaseWriter.replaceToken("a$[x]b", "$[x]", null));
        assertNull(PdfBaseWriter.replaceToken(null, "a", "b"));
    }

    @Test
    void namesAreEscaped() {
        OnePageWriter writer = new OnePageWriter(new ByteArrayOutputStream());
        // Space, "(" and ")" become # followed by their two-digit hex codes, 20, 28 and 29, as PDF
        // name syntax requires.
        assertEquals("My#20Key#28x#29", writer.escapeName("My Key(x)"));
    }
}
