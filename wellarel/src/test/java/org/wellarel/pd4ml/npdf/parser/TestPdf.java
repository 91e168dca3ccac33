package org.wellarel.pd4ml.npdf.parser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds small PDF files byte by byte for the reader tests: object i + 1 is the i-th body
 * given, followed by a classic xref table and a trailer.
 */
final class TestPdf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Pairs of {object number, byte offset} for the objects written since the last xref. Each
     * offset is taken before the object's header is written.
     */
    private final List<int[]> section = new ArrayList<>();
    /**
     * -1 until the first xref is written. The first section then gets the free entry 0 and no
     * /Prev, and every later one links back to this offset.
     */
    private int lastXref = -1;

    TestPdf() {
        // The second line is a comment of bytes above 127, the usual PDF mark that the file holds
        // binary data.
        text("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
    }

    TestPdf text(String s) {
        // ISO-8859-1 writes each char as one byte, so out.size() stays a true byte offset. Chars
        // above 255 come out as '?'.
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
        return this;
    }

    TestPdf object(int num, String body) {
        // The offset is recorded before the header so that the xref entry points at "n 0 obj"
        // itself.
        section.add(new int[] { num, out.size() });
        return text(num + " 0 obj\n" + body + "\nendobj\n");
    }

    /**
     * Writes an xref section for the objects given since the last one, and its trailer.
     */
    TestPdf xref(String trailerEntries) {
        // startxref must point at the "xref" keyword, which starts at the current end of the file.
        int at = out.size();
        StringBuilder sb = new StringBuilder("xref\n");
        if (lastXref < 0) {
            // Only the first section carries the head of the free list, object 0 with generation
            // 65535.
            sb.append("0 1\n0000000000 65535 f \n");
        }
        for (int[] o : section) {
            // Each object gets its own one-entry subsection, so numbers need not be contiguous.
            // Each entry line is 20 bytes, as the format requires: 10 offset digits, 5 generation
            // digits, "n" and " \n".
            sb.append(o[0]).append(" 1\n").append(String.format("%010d 00000 n \n", o[1]));
        }
        sb.append("trailer\n<< ").append(trailerEntries);
        if (lastXref >= 0) {
            // A later section chains to the previous one as an incremental update.
            sb.append(" /Prev ").append(lastXref);
        }
        sb.append(" >>\nstartxref\n").append(at).append("\n%%EOF\n");
        // Cleared so the next xref lists only objects written after this one.
        section.clear();
        lastXref = at;
        return text(sb.toString());
    }

    int size() {
        return out.size();
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    /**
     * A document with one page per content text, each page drawing its text with font /F1.
     */
    static byte[] pages(String title, String... contents) {
        return pages(title, false, contents);
    }

    /**
     * With outlines, each page also gets an outline item titled with its text that points at it.
     */
    static byte[] pages(String title, boolean outlines, String... contents) {
        TestPdf pdf = new TestPdf();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < contents.length; i++) {
            // Pages take the odd numbers 5, 7, 9... and their contents the following even numbers.
            // For two pages the kids are "5 0 R 7 0 R" and root is 9.
            kids.append(5 + 2 * i).append(" 0 R ");
        }
        // The first number after the last content stream. It is the outline root when outlines are
        // asked for.
        int root = 5 + 2 * contents.length;
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R" + (outlines ? " /Outlines " + root + " 0 R" : "") + " >>");
        pdf.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + contents.length + " >>");
        // The title and the page texts go into literal strings unescaped, so they must hold no
        // backslash and only balanced parentheses.
        pdf.object(3, "<< /Title (" + title + ") /Author (Tester) >>");
        pdf.object(4, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < contents.length; i++) {
            String content = "BT /F1 12 Tf 72 700 Td (" + contents[i] + ") Tj ET";
            pdf.object(5 + 2 * i, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents "
                    + (6 + 2 * i) + " 0 R >>");
            // /Length is the char count, which equals the byte count under ISO-8859-1. The newline
            // before endstream is not counted.
            pdf.object(6 + 2 * i, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        // /Size is the highest object number plus one. Without outlines that is 4 + 2n + 1 = root.
        int size = root;
        if (outlines) {
            int n = contents.length;
            pdf.object(root, "<< /Type /Outlines /First " + (root + 1) + " 0 R /Last " + (root + n) + " 0 R /Count " + n + " >>");
            for (int i = 0; i < n; i++) {
                // Each item goes to its page with /Fit. The first item has no /Prev and the last
                // has no /Next.
                pdf.object(root + 1 + i, "<< /Title (" + contents[i] + ") /Parent " + root + " 0 R /Dest [" + (5 + 2 * i) + " 0 R /Fit]"
                        + (i > 0 ? " /Prev " + (root + i) + " 0 R" : "") + (i < n - 1 ? " /Next " + (root + 2 + i) + " 0 R" : "") + " >>");
            }
            size = root + 1 + n;
        }
        return pdf.xref("/Size " + size + " /Root 1 0 R /Info 3 0 R /ID [<0102030405060708090A0B0C0D0E0F10><0102030405060708090A0B0C0D0E0F10>]").bytes();
    }

    /**
     * The object numbers of all "n 0 obj" headers in a written file.
     */
    static List<Integer> objectHeaders(byte[] pdf) {
        List<Integer> nums = new ArrayList<>();
        // (?m) lets ^ match at every line start, so "0 obj" text inside a line is not counted.
        // ISO-8859-1 keeps one char per byte.
        Matcher m = Pattern.compile("(?m)^(\\d+) 0 obj").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            nums.add(Integer.parseInt(m.group(1)));
        }
        return nums;
    }
}
