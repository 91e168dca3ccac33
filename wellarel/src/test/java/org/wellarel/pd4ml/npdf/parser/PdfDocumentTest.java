/*
 * Tests the package's own PDF reader and writer, PdfDocument. Input bytes come either from
 * TestPdf, for hand-written and often deliberately damaged files, or from pdfbox, for object
 * streams and encryption. Each file is opened through open, and the tests check pages, info,
 * outlines and page content. Output goes through writeMerged or writeOverlay into memory and is
 * read again either by PdfDocument or by pdfbox, so both readers must accept it. Merges combine
 * two opened documents; one test loads the second with loadFrom, passing the first document's xref
 * size.
 */
package org.wellarel.pd4ml.npdf.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;

class PdfDocumentTest {

    /**
     * Builds the document with the given password (null for none) and loads it before returning.
     * Every test reads through this helper.
     */
    private static PdfDocument open(byte[] pdf, String password) throws IOException {
        PdfDocument doc = new PdfDocument(pdf, password, "test");
        doc.load(false);
        return doc;
    }

    /**
     * With other null the document is written alone. The after flag puts the other document's
     * pages after (true) or before (false) this one's.
     */
    private static byte[] write(PdfDocument doc, PdfDocument other, boolean after, String password, int permissions) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeMerged(out, other, after, password, permissions);
        return out.toByteArray();
    }

    /**
     * The text of each page's content streams, as pdfbox reads the written file.
     */
    private static List<String> pageTexts(byte[] pdf) throws IOException {
        // pdfbox returns all of a page's content streams as one input stream. ISO-8859-1 keeps one
        // char per byte, so operators such as "(x) Tj" can be searched.
        List<String> texts = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (PDPage page : doc.getPages()) {
                try (InputStream in = page.getContents()) {
                    texts.add(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
        }
        return texts;
    }

    /**
     * A pdfbox document of the given pages (one text line each); compressed selects pdfbox's
     * object streams and xref stream.
     */
    private static byte[] pdfboxDocument(StandardProtectionPolicy policy, boolean compressed, String... texts) throws IOException {
        // Every page shows its text in Helvetica 12 at (72, 700), and the info title is always
        // "Boxed title".
        try (PDDocument doc = new PDDocument()) {
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle("Boxed title");
            doc.setDocumentInformation(info);
            for (String text : texts) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            // Protection is applied before saving, so the saved bytes are encrypted.
            if (policy != null) {
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // pdfbox's default save writes object streams and an xref stream, which the /ObjStm
            // check below confirms. NO_COMPRESSION gives a classic xref table.
            if (compressed) {
                doc.save(out);
            } else {
                doc.save(out, org.apache.pdfbox.pdfwriter.compress.CompressParameters.NO_COMPRESSION);
            }
            return out.toByteArray();
        }
    }

    @Test
    void readsPagesAndInfoAndWritesThemBack() throws IOException {
        // Page indexes passed to getPageContent start at 0, so index 1 is the page "two".
        PdfDocument doc = open(TestPdf.pages("Report", "one", "two"), null);
        assertEquals(2, doc.getPageCount());
        assertEquals("Report", doc.getInfoValue("Title"));
        assertTrue(doc.getPageContent(1).contains("(two) Tj"));
        // An unencrypted file reports -1 permissions.
        assertEquals(-1, doc.getPermissions());

        // The added Author must be written alongside the Title already loaded.
        doc.setInfoValue("Author", "Someone");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out, null, -1);
        try (PDDocument again = Loader.loadPDF(out.toByteArray())) {
            assertEquals(2, again.getNumberOfPages());
            assertEquals("Someone", again.getDocumentInformation().getAuthor());
            assertEquals("Report", again.getDocumentInformation().getTitle());
        }
        assertTrue(pageTexts(out.toByteArray()).get(0).contains("(one) Tj"));
    }

    @Test
    void recoversFromWrongStartxrefAndStreamLength() throws IOException {
        // The xref table lists only object 0, startxref points past the end of the file, and
        // Length 99 exceeds the 13 bytes of "BT (hi) Tj ET". The reader must rebuild the objects
        // and find endstream itself.
        TestPdf pdf = new TestPdf();
        pdf.text("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        pdf.text("2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        pdf.text("3 0 obj\n<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>\nendobj\n");
        pdf.text("4 0 obj\n<< /Length 99 >>\nstream\nBT (hi) Tj ET\nendstream\nendobj\n");
        pdf.text("5 0 obj\n<< /Title (Recovered) >>\nendobj\n");
        pdf.text("xref\n0 1\n0000000000 65535 f \ntrailer\n<< /Size 6 /Root 1 0 R /Info 5 0 R >>\nstartxref\n9999\n%%EOF\n");

        PdfDocument doc = open(pdf.bytes(), null);
        assertEquals(1, doc.getPageCount());
        assertEquals("Recovered", doc.getInfoValue("Title"));
        assertEquals("BT (hi) Tj ET", doc.getPageContent(0));
        // After writing and reopening the content is unchanged, so the writer emits the stream's
        // real length.
        assertEquals("BT (hi) Tj ET", open(write(doc, null, false, null, -1), null).getPageContent(0));
    }

    @Test
    void recoversStreamsByEndstreamSearchAndBadPredictor() throws IOException {
        // 4: wrong Length, endstream straddles the first 2048-byte search window; 5: flate
        // without Length; 6: flate whose predictor parameters are invalid
        String plain = "BT (long) Tj ET " + "x".repeat(2018);
        byte[] flate = deflate("BT (flate) Tj ET");
        TestPdf pdf = new TestPdf();
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.object(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents [4 0 R 5 0 R 6 0 R] >>");
        pdf.object(4, "<< /Length 99 >>\nstream\n" + plain + "\nendstream");
        // Object 5 has no Length at all. Its compressed bytes go through ISO-8859-1 so each byte
        // becomes exactly one char.
        pdf.object(5, "<< /Filter /FlateDecode >>\nstream\n" + new String(flate, StandardCharsets.ISO_8859_1) + "\nendstream");
        // Predictor 12 with Columns 0 is invalid, and the content must still decode as plain
        // flate.
        pdf.object(6, "<< /Length " + flate.length + " /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 0 >> >>\nstream\n"
                + new String(flate, StandardCharsets.ISO_8859_1) + "\nendstream");
        PdfDocument doc = open(pdf.xref("/Size 7 /Root 1 0 R").bytes(), null);
        // The three streams join in the order of the Contents array, with nothing between them.
        String expected = plain + "BT (flate) Tj ET" + "BT (flate) Tj ET";
        assertEquals(expected, doc.getPageContent(0));
        assertEquals(expected, open(write(doc, null, false, null, -1), null).getPageContent(0));
    }

    /**
     * Makes one deflate call into a 256-byte buffer and trims the result to the byte count that
     * call returns.
     */
    private static byte[] deflate(String text) {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.ISO_8859_1));
        deflater.finish();
        byte[] buf = new byte[256];
        return java.util.Arrays.copyOf(buf, deflater.deflate(buf));
    }

    @Test
    void readsXrefStreamAndObjectStreams() throws IOException {
        byte[] pdf = pdfboxDocument(null, true, "first", "second", "third");
        // Confirms that pdfbox really produced an object stream, so the reader is tested on one.
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("/ObjStm"));
        PdfDocument doc = open(pdf, null);
        assertEquals(3, doc.getPageCount());
        assertEquals("Boxed title", doc.getInfoValue("Title"));
        assertTrue(doc.getPageContent(2).contains("(third) Tj"));

        byte[] written = write(doc, null, false, null, -1);
        assertEquals(3, pageTexts(written).size());
        assertTrue(pageTexts(written).get(1).contains("(second) Tj"));
    }

    @Test
    void recoversXrefStreamFileFromWrongStartxref() throws IOException {
        // pdfbox writes no classic trailer here; the pages sit in an object stream. startxref is
        // made to point at the first object, which is no xref stream.
        String pdf = new String(pdfboxDocument(null, true, "first", "second"), StandardCharsets.ISO_8859_1);
        // Offset of the start of the line holding the first object header.
        int first = pdf.lastIndexOf('\n', pdf.indexOf(" 0 obj")) + 1;
        // Keeps everything through "startxref\n" (10 chars), then replaces the offset with the
        // object's offset, which is not an xref stream.
        pdf = pdf.substring(0, pdf.lastIndexOf("startxref\n") + 10) + first + "\n%%EOF\n";
        PdfDocument doc = open(pdf.getBytes(StandardCharsets.ISO_8859_1), null);
        assertEquals(2, doc.getPageCount());
        assertTrue(doc.getPageContent(1).contains("(second) Tj"));
    }

    @Test
    void readsPredictedXrefStreamAndAscii85FlateContent() throws IOException {
        // object 4 is an xref stream whose rows use the PNG "Up" predictor; the page content is
        // ASCII85 over flate
        String text = "BT /F1 12 Tf 72 700 Td (encoded) Tj ET";
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.ISO_8859_1));
        deflater.finish();
        byte[] buf = new byte[256];
        int n = deflater.deflate(buf);
        // "~>" is the ASCII85 end-of-data marker.
        String a85 = ascii85(java.util.Arrays.copyOf(buf, n)) + "~>";

        TestPdf pdf = new TestPdf();
        // Indexed by object number. Each offset is the byte length written so far, taken just
        // before that object's text.
        int[] offsets = new int[5];
        offsets[1] = pdf.size();
        pdf.text("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets[2] = pdf.size();
        pdf.text("2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        offsets[3] = pdf.size();
        pdf.text("3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 5 0 R >>\nendobj\n");
        int contentAt = pdf.size();
        pdf.text("5 0 obj\n<< /Length " + a85.length() + " /Filter [/ASCII85Decode /FlateDecode] >>\nstream\n" + a85 + "\nendstream\nendobj\n");
        int xrefAt = pdf.size();
        // Each row is type, offset and generation, to fit /W [1 2 1]. Row 0 is the free entry with
        // generation 255, and object 4 is the xref stream itself, at xrefAt.
        int[][] rows = { { 0, 0, 255 }, { 1, offsets[1], 0 }, { 1, offsets[2], 0 }, { 1, offsets[3], 0 }, { 1, xrefAt, 0 }, { 1, contentAt, 0 } };
        byte[] prior = new byte[4];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int[] row : rows) {
            // Splits the offset into a high and a low byte, big-endian, so offsets must stay below
            // 65536.
            byte[] cur = { (byte) row[0], (byte) (row[1] >> 8), (byte) row[1], (byte) row[2] };
            // Every row begins with PNG filter type 2 (Up).
            raw.write(2); // PNG Up
            for (int i = 0; i < 4; i++) {
                // Each byte is written minus the byte above it, modulo 256; for example, 0x40
                // under 0x10 becomes 0x30. The first row's prior is all zeros.
                raw.write((cur[i] - prior[i]) & 0xff);
            }
            prior = cur;
        }
        deflater = new java.util.zip.Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        n = deflater.deflate(buf);
        // Columns 4 matches the 1 + 2 + 1 bytes per row, and Size 6 covers objects 0 to 5.
        pdf.text("4 0 obj\n<< /Type /XRef /Size 6 /W [1 2 1] /Root 1 0 R /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 4 >> /Length " + n + " >>\nstream\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(pdf.bytes(), 0, pdf.size());
        // The compressed rows are written as raw bytes after the dictionary text, so no charset
        // conversion touches them.
        all.write(buf, 0, n);
        all.write(("\nendstream\nendobj\nstartxref\n" + xrefAt + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));

        PdfDocument doc = open(all.toByteArray(), null);
        assertEquals(1, doc.getPageCount());
        assertEquals(text, doc.getPageContent(0));
        // The xref size is taken from the stream's /Size.
        assertEquals(6, doc.getXrefSize());
    }

    /**
     * Encodes each 4-byte group as five base-85 digits from '!', highest digit first. A final
     * group of len bytes is zero-padded and only len + 1 chars are kept, and no 'z' shortcut is
     * used.
     */
    private static String ascii85(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 4) {
            int len = Math.min(4, data.length - i);
            long v = 0;
            for (int k = 0; k < 4; k++) {
                v = (v << 8) | (k < len ? data[i + k] & 0xff : 0);
            }
            char[] c = new char[5];
            for (int k = 4; k >= 0; k--) {
                c[k] = (char) ('!' + v % 85);
                v /= 85;
            }
            sb.append(c, 0, len + 1);
        }
        return sb.toString();
    }

    /**
     * The cases are 40-bit and 128-bit keys without AES and a classic xref, and a 128-bit AES key
     * with object streams.
     */
    @ParameterizedTest
    @CsvSource({ "40,false,false", "128,false,false", "128,true,true" })
    void decryptsProtectedDocuments(int keyLength, boolean aes, boolean objectStreams) throws IOException {
        AccessPermission permissions = new AccessPermission();
        // Printing is denied, so permission bit 4 must be clear whichever password opens the file.
        permissions.setCanPrint(false);
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", permissions);
        policy.setEncryptionKeyLength(keyLength);
        policy.setPreferAES(aes);
        byte[] pdf = pdfboxDocument(policy, objectStreams, "secret page");

        // the owner key of 40-bit revision 3 files is hashed differently by writers; the owner
        // password is checked on the 128-bit files
        String[] passwords = keyLength == 40 ? new String[] { "user" } : new String[] { "user", "owner" };
        for (String password : passwords) {
            PdfDocument doc = open(pdf, password);
            assertEquals(1, doc.getPageCount());
            assertEquals("Boxed title", doc.getInfoValue("Title"));
            assertTrue(doc.getPageContent(0).contains("(secret page) Tj"), doc.getPageContent(0));
            assertEquals(0, doc.getPermissions() & 4); // no print bit
        }
        // A wrong or missing password makes loading fail with PdfAbortException.
        assertThrows(PdfAbortException.class, () -> open(pdf, "wrong"));
        assertThrows(PdfAbortException.class, () -> open(pdf, null));

        // written back without a password the content is plain again
        byte[] plain = write(open(pdf, "user"), null, false, null, -1);
        assertTrue(pageTexts(plain).get(0).contains("(secret page) Tj"));
    }

    @Test
    void readsVersion4EncryptionWithoutStringFilter() throws Exception {
        // StrF defaults to Identity; the content stream is sealed with the named RC4 filter
        PdfDictionary keys = new PdfDictionary(null);
        // The encrypter puts O and U entries into keys, and object 5 below copies them as hex
        // strings.
        PdfOutput.Encrypter encrypter = new PdfOutput.Encrypter(keys, new byte[16], "owner", -4, 2, 128);
        String content = "BT /F1 12 Tf 72 700 Td (plain) Tj ET";
        // With the V2 stream filter the key stream is applied the same way in both directions, so
        // decrypt here seals the plain content for object 4, generation 0.
        byte[] sealed = encrypter.forObject(4, 0).decrypt(content.getBytes(StandardCharsets.ISO_8859_1));
        TestPdf pdf = new TestPdf();
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.object(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>");
        pdf.object(4, "<< /Length " + sealed.length + " >>\nstream\n" + new String(sealed, StandardCharsets.ISO_8859_1) + "\nendstream");
        pdf.object(5, "<< /Filter /Standard /V 4 /R 4 /Length 128 /P -4 /CF << /StdCF << /CFM /V2 >> >> /StmF /StdCF /O <"
                + java.util.HexFormat.of().formatHex(((PdfString) keys.get("O")).getBytes()) + "> /U <"
                + java.util.HexFormat.of().formatHex(((PdfString) keys.get("U")).getBytes()) + "> >>");
        // The standard security handler derives the file key from the first /ID string, so the
        // trailer must carry one.
        String id = "<" + "0".repeat(32) + ">";
        PdfDocument doc = open(pdf.xref("/Size 6 /Root 1 0 R /Encrypt 5 0 R /ID [" + id + id + "]").bytes(), null);
        assertEquals(content, doc.getPageContent(0));
    }

    @Test
    void mergeAppendsOrPrependsTheOtherDocument() throws IOException {
        byte[] first = TestPdf.pages("First", "a1", "a2");
        byte[] second = TestPdf.pages("Second", "b1");

        PdfDocument doc = open(first, null);
        PdfDocument other = new PdfDocument(second, null, "test");
        // The second document is loaded with the first one's xref size before merging.
        other.loadFrom(doc.getXrefSize(), false);
        // true appends, so the pages run a1, a2, b1.
        byte[] after = write(doc, other, true, null, -1);
        List<String> texts = pageTexts(after);
        assertEquals(3, texts.size());
        assertTrue(texts.get(0).contains("(a1)") && texts.get(1).contains("(a2)") && texts.get(2).contains("(b1)"), texts.toString());

        doc = open(first, null);
        other = new PdfDocument(second, null, "test");
        other.loadFrom(doc.getXrefSize(), false);
        // false prepends, so b1 comes first and a2 last.
        texts = pageTexts(write(doc, other, false, null, -1));
        assertTrue(texts.get(0).contains("(b1)") && texts.get(2).contains("(a2)"), texts.toString());
    }

    @Test
    void mergesDocumentsWithIndirectFontDictionaries() throws IOException {
        // pdfbox gives the page resources /Font by reference
        PdfDocument doc = open(pdfboxDocument(null, true, "x1", "x2"), null);
        PdfDocument other = open(pdfboxDocument(null, true, "y1"), null);
        List<String> texts = pageTexts(write(doc, other, true, null, -1));
        assertEquals(3, texts.size());
        assertTrue(texts.get(1).contains("(x2) Tj") && texts.get(2).contains("(y1) Tj"), texts.toString());
    }

    @Test
    void writtenFileHoldsEachObjectOnce() throws IOException {
        // the loaded catalog and info dictionary are registered for writing, not added again
        String resaved = new String(write(open(TestPdf.pages("First", "a1"), null), null, false, null, -1), StandardCharsets.ISO_8859_1);
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the exact number of occurrences.
        assertEquals(1, resaved.split("/Type /Catalog", -1).length - 1, resaved);
        assertEquals(1, resaved.split("/Title \\(First\\)", -1).length - 1, resaved);

        PdfDocument doc = open(TestPdf.pages("First", "a1", "a2"), null);
        PdfDocument other = open(TestPdf.pages("Second", "b1"), null);
        byte[] pdf = write(doc, other, true, null, -1);

        // The object numbers of each object header in the written file.
        List<Integer> headers = TestPdf.objectHeaders(pdf);
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        // The greedy leading .* makes the capture take the last /Size in the file, and (?s) lets .
        // match newlines.
        int size = Integer.parseInt(text.replaceAll("(?s).*/Size (\\d+).*", "$1"));
        assertEquals(headers.size(), new HashSet<>(headers).size(), "an object written twice: " + headers);
        // Together with the duplicate check, objects 1 to size - 1 must each appear exactly once.
        for (int i = 1; i < size; i++) {
            assertTrue(headers.contains(i), "object " + i + " missing from " + headers);
        }
        assertEquals(size - 1, headers.size());
        // Takes the last xref table, where only entry 0 may be marked free.
        String xref = text.substring(text.lastIndexOf("\nxref\n"), text.lastIndexOf("trailer"));
        assertTrue(!xref.substring(xref.indexOf("65535 f")+ 7).contains(" f "), xref);
    }

    @Test
    void mergeJoinsOutlinesAndRemovalPrunesThem() throws IOException {
        // The true argument gives each page an outline item titled with its text, one per line in
        // getOutlineText.
        PdfDocument doc = open(TestPdf.pages("First", true, "a1", "a2"), null);
        PdfDocument other = open(TestPdf.pages("Second", true, "b1"), null);
        assertEquals("a1\na2\n", doc.getOutlineText());
        PdfDocument merged = open(write(doc, other, true, null, -1), null);
        assertEquals(3, merged.getPageCount());
        assertEquals("a1\na2\nb1\n", merged.getOutlineText());

        // Page numbers passed to removePage start at 1, so this removes b1's predecessor a2. The
        // outline item that points to it goes with it.
        merged.removePage(2);
        PdfDocument again = open(write(merged, null, false, null, -1), null);
        assertEquals("a1\nb1\n", again.getOutlineText());
        assertEquals(2, again.getPageCount());
    }

    /**
     * Two pages without content (3 0 R and 4 0 R) under an outline root holding one item per given
     * target entry, such as "/Dest [4 0 R /Fit]".
     */
    private static byte[] outlinedDocument(String... targets) {
        TestPdf pdf = new TestPdf();
        int n = targets.length;
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>");
        pdf.object(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>");
        pdf.object(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>");
        pdf.object(4, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>");
        // With no items the outline root has no First, Last or Count.
        pdf.object(5, "<< /Type /Outlines" + (n > 0 ? " /First 6 0 R /Last " + (5 + n) + " 0 R /Count " + n : "") + " >>");
        for (int i = 0; i < n; i++) {
            // For n = 2 the items are objects 6 and 7, linked by Prev and Next, with Last 7 0 R
            // and Size 8.
            pdf.object(6 + i, "<< /Title (t" + i + ") /Parent 5 0 R " + targets[i] + (i > 0 ? " /Prev " + (5 + i) + " 0 R" : "")
                    + (i < n - 1 ? " /Next " + (7 + i) + " 0 R" : "") + " >>");
        }
        return pdf.xref("/Size " + (6 + n) + " /Root 1 0 R").bytes();
    }

    @Test
    void outlinesWithActionsOrWithoutItemsSurviveRemovalAndMerge() throws IOException {
        // t0 reaches page 1 through a GoTo action and t1 reaches page 2 through Dest. Removing
        // page 2 drops t1 only.
        PdfDocument doc = open(outlinedDocument("/A << /S /GoTo /D [3 0 R /Fit] >>", "/Dest [4 0 R /Fit]"), null);
        doc.removePage(2);
        assertEquals("t0\n", open(write(doc, null, false, null, -1), null).getOutlineText());

        assertEquals("", open(outlinedDocument(), null).getOutlineText());
        byte[] withItems = TestPdf.pages("Second", true, "b1");
        // Merging an outline root without items with an outlined document keeps the other
        // document's items.
        assertEquals("b1\n", open(write(open(outlinedDocument(), null), open(withItems, null), true, null, -1), null).getOutlineText());
    }

    /**
     * One page with a link to the named destination name, held in a name tree with one kid.
     */
    private static byte[] namedDestinationDocument(String name) {
        TestPdf pdf = new TestPdf();
        String content = "BT /F1 12 Tf 72 700 Td (" + name + ") Tj ET";
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R /Names 8 0 R >>");
        pdf.object(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.object(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Annots [7 0 R] >>");
        pdf.object(4, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        pdf.object(5, "<< /Title (" + name + ") >>");
        pdf.object(6, "<< /D [3 0 R /Fit] >>");
        // The link names its destination by string, so it must be renamed together with the name
        // tree.
        pdf.object(7, "<< /Type /Annot /Subtype /Link /Rect [0 0 10 10] /A << /S /GoTo /D (" + name + ") >> >>");
        pdf.object(8, "<< /Dests 9 0 R >>");
        pdf.object(9, "<< /Kids [10 0 R] >>");
        // A single leaf under the Dests root pairs the name with destination object 6.
        pdf.object(10, "<< /Names [(" + name + ") 6 0 R] /Limits [(" + name + ") (" + name + ")] >>");
        return pdf.xref("/Size 11 /Root 1 0 R /Info 5 0 R").bytes();
    }

    @Test
    void mergeFlattensNamedDestinationsAndPrefixesTheOthers() throws IOException {
        PdfDocument doc = open(namedDestinationDocument("home"), null);
        PdfDocument other = open(namedDestinationDocument("away"), null);
        byte[] merged = write(doc, other, true, null, -1);

        try (PDDocument result = Loader.loadPDF(merged)) {
            // After the merge both names sit directly in the catalog's destination tree that
            // pdfbox reads.
            java.util.Map<String, ?> names = result.getDocumentCatalog().getNames().getDests().getNames();
            assertEquals(2, names.size(), names.toString());
            assertTrue(names.containsKey("home"), names.toString());
            String away = names.keySet().stream().filter(k -> !k.equals("home")).findFirst().get();
            // "home" keeps its name, while the other document's name gets a prefix and ends in
            // "-away".
            assertTrue(away.endsWith("-away"), away);
            org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink link =
                    (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink) result.getPage(1).getAnnotations().get(0);
            // The link on page 2, taken from the other document, now names the prefixed
            // destination.
            assertEquals(away, ((org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo) link.getAction()).getCOSObject().getString("D"));
        }
    }

    @Test
    void removedPageLeavesTheOthers() throws IOException {
        PdfDocument doc = open(TestPdf.pages("Three", "p1", "p2", "p3"), null);
        // removePage returns the page count left, here 3 - 1 = 2.
        assertEquals(2, doc.removePage(2));
        List<String> texts = pageTexts(write(doc, null, false, null, -1));
        assertEquals(2, texts.size());
        assertTrue(texts.get(0).contains("(p1)") && texts.get(1).contains("(p3)"), texts.toString());
        // the last page is never removed
        PdfDocument single = open(TestPdf.pages("One", "p1"), null);
        assertEquals(1, single.removePage(1));
    }

    @Test
    void incrementalUpdateWinsOverTheOriginal() throws IOException {
        TestPdf pdf = new TestPdf();
        String id = " /ID [<01020304050607080910111213141516><01020304050607080910111213141516>]";
        String old = "BT /F1 12 Tf 72 700 Td (old) Tj ET";
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        pdf.object(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        pdf.object(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>");
        pdf.object(4, "<< /Length " + old.length() + " >>\nstream\n" + old + "\nendstream");
        pdf.object(5, "<< /Title (Old) >>");
        // The first xref section describes the original five objects.
        pdf.xref("/Size 6 /Root 1 0 R /Info 5 0 R" + id);
        String updated = "BT /F1 12 Tf 72 700 Td (new) Tj ET";
        // The appended section redefines object 4 and adds object 6, and the reader must prefer
        // these later definitions.
        pdf.object(4, "<< /Length " + updated.length() + " >>\nstream\n" + updated + "\nendstream");
        pdf.object(6, "<< /Title (New) >>");
        pdf.xref("/Size 7 /Root 1 0 R /Info 6 0 R" + id);

        PdfDocument doc = open(pdf.bytes(), null);
        assertEquals("New", doc.getInfoValue("Title"));
        assertEquals(updated, doc.getPageContent(0));
        // The xref size is the /Size of the newest trailer.
        assertEquals(7, doc.getXrefSize());
    }

    @Test
    void overlayKeepsContentBytesAboveAscii() throws IOException {
        // Saved so the test can check that writing the overlay leaves the JVM's file.encoding
        // property unchanged.
        String previous = System.getProperty("file.encoding");
        byte[] base = TestPdf.pages("Base", "base");
        byte[] stamp = TestPdf.pages("Stamp", "caf\u00e9 \u00ff");
        PdfDocument doc = open(base, null);
        PdfDocument overlay = open(stamp, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One flag per base page; here the single page is stamped.
        doc.writeOverlay(out, overlay, new boolean[] { true }, 255, false, null, -1);

        List<String> texts = pageTexts(out.toByteArray());
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).contains("(base) Tj"), texts.get(0));
        // one byte per character: é and ÿ stay 0xE9 and 0xFF
        assertTrue(texts.get(0).contains("(caf\u00e9 \u00ff) Tj"), texts.get(0));
        assertEquals(previous, System.getProperty("file.encoding"));
    }

    @Test
    void overlayStampsPagesWithoutContentAndKeepsItsLinks() throws IOException {
        // The base pages have no content streams, and only the first page is stamped.
        PdfDocument doc = open(outlinedDocument(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeOverlay(out, open(namedDestinationDocument("stamp"), null), new boolean[] { true, false }, 255, false, null, -1);
        assertTrue(pageTexts(out.toByteArray()).get(0).contains("(stamp) Tj"));
        try (PDDocument stamped = Loader.loadPDF(out.toByteArray())) {
            // The stamp's link annotation is carried onto the stamped page.
            assertEquals("Link", stamped.getPage(0).getAnnotations().get(0).getSubtype());
        }
    }
}
