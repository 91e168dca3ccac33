/*
 * Renders HTML made of numbered "line N" texts through PD4ML, then reads each PDF page's text with
 * PDFBox and collects the numbers found per page. The tests check four things: each number appears
 * exactly once and in order across several pages; forced page breaks split beside a float and
 * around a table; a long table's first row sits at one place on each later page; and a table's
 * repeated header does not hide content after it.
 */
package org.wellarel.html.doc.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.wellarel.pd4ml.PD4ML;

/**
 * Pages are cut where the lines no longer fit: every page pass paints the boxes of its window
 * only, so each line lands on exactly one page.
 */
class PaginationTest {

    /** The numbered lines found on each page, in page order. */
    private static List<List<Integer>> linesPerPage(String html) throws Exception {
        // Passes a list whose tops are then dropped.
        return linesPerPage(html, new ArrayList<>());
    }

    /** Also gives the top of the first numbered line of each page. */
    private static List<List<Integer>> linesPerPage(String html, List<Float> tops) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader(html), out);
        List<List<Integer>> pages = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            // PDFTextStripper counts pages from 1, and start and end page set to p limit each
            // extraction to that single page.
            for (int p = 1; p <= pdf.getNumberOfPages(); p++) {
                // An effectively final copy of p, so the anonymous stripper can read it.
                int page = p;
                PDFTextStripper stripper = new PDFTextStripper() {
                    protected void writeString(String text, List<TextPosition> glyphs) throws IOException {
                        // tops gains one entry per page only while every page has a "line" run:
                        // once tops reaches the page number, later runs on that page are ignored.
                        // A page with no such run leaves tops short, and the next page then adds
                        // more than one entry.
                        if (tops.size() < page && text.startsWith("line ")) {
                            tops.add(glyphs.get(0).getYDirAdj());
                        }
                        // Passing the text on to the parent keeps it in getText's output, which
                        // the loop below splits.
                        super.writeString(text, glyphs);
                    }
                };
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                List<Integer> lines = new ArrayList<>();
                // \R matches any line break, so every extracted line is tested on its own.
                for (String s : stripper.getText(pdf).split("\\R")) {
                    if (s.startsWith("line ")) {
                        lines.add(Integer.valueOf(s.substring(5).trim()));
                    }
                }
                pages.add(lines);
            }
        }
        return pages;
    }

    /**
     * Concatenating the pages and comparing the result against 0 to count-1 catches a missing
     * line, a repeat and a wrong order. The size check then catches extra lines, and the first
     * assert requires at least two pages.
     */
    private static void assertAllInOrder(int count, List<List<Integer>> pages) {
        assertTrue(pages.size() > 1);
        List<Integer> all = new ArrayList<>();
        for (List<Integer> page : pages) {
            all.addAll(page);
        }
        for (int i = 0; i < count; i++) {
            assertEquals(i, all.get(i));
        }
        assertEquals(count, all.size());
    }

    @Test
    void everyLineLandsOnExactlyOnePageInOrder() throws Exception {
        StringBuilder blocks = new StringBuilder();
        StringBuilder lines = new StringBuilder("<div>");
        // Ninety iterations build both inputs: the first 60 numbers as separate paragraphs, and
        // all 90 as br-separated lines in one div.
        for (int i = 0; i < 90; i++) {
            if (i < 60) {
                blocks.append("<p>line ").append(i).append("</p>");
            }
            lines.append(i > 0 ? "<br>" : "").append("line ").append(i);
        }
        // page ends between blocks, and between the lines of one block
        assertAllInOrder(60, linesPerPage(blocks.toString()));
        assertAllInOrder(90, linesPerPage(lines.append("</div>").toString()));
    }

    @Test
    void forcedBreaksFallAtTheBoxBesideAFloatAndAtATable() throws Exception {
        String floated = "<div style=\"float:left;width:60px;height:40px\"></div><p>line 0</p>";
        String table = "<p>line 0</p><table border=1 style=\"page-break-%s:always\"><tr><td>line 1</td></tr></table>";
        List<List<Integer>> before = List.of(List.of(0), List.of(1, 2));
        List<List<Integer>> after = List.of(List.of(0, 1), List.of(2));
        assertEquals(before, linesPerPage(floated + "<p style=\"page-break-before:always\">line 1</p><p>line 2</p>"));
        assertEquals(after, linesPerPage(floated + "<p style=\"page-break-after:always\">line 1</p><p>line 2</p>"));
        // %s in the table template becomes "before" or "after", so the same table carries either
        // forced break.
        assertEquals(before, linesPerPage(String.format(table, "before") + "<p>line 2</p>"));
        assertEquals(after, linesPerPage(String.format(table, "after") + "<p>line 2</p>"));
    }

    @Test
    void aRowCrossingThePageEndStartsTheNextPageBelowTheRepeatedHeader() throws Exception {
        StringBuilder html = new StringBuilder("<table border=1><thead><tr><th>head</th></tr></thead>");
        for (int i = 0; i < 150; i++) {
            html.append("<tr><td>line ").append(i).append("</td></tr>");
        }
        List<Float> tops = new ArrayList<>();
        assertAllInOrder(150, linesPerPage(html.append("</table>").toString(), tops));
        // every page the table continues on shows its first row at the same place
        assertTrue(tops.size() > 2);
        // Each page from the third on must show its first row within half a point of where the
        // second page shows it.
        for (float top : tops.subList(2, tops.size())) {
            assertEquals(tops.get(1), top, 0.5f);
        }

        // the header's clip hides nothing that follows the table on the second page
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader(html.substring(0, html.indexOf("<tr><td>line 80")) + "</table><p>AFTER</p>"), out);
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            float[] middle = new float[1];
            PDFTextStripper stripper = new PDFTextStripper() {
                protected void writeString(String text, List<TextPosition> glyphs) {
                    if (text.equals("AFTER")) {
                        // The vertical middle of the first glyph of AFTER, taken as its y minus
                        // half its height.
                        middle[0] = glyphs.get(0).getYDirAdj() - glyphs.get(0).getHeightDir() / 2;
                    }
                }
            };
            stripper.setStartPage(pdf.getNumberOfPages());
            stripper.getText(pdf);
            // renderImage counts pages from 0 and renders at 72 dpi, so the y in points can serve
            // directly as a pixel row.
            BufferedImage page = new PDFRenderer(pdf).renderImage(pdf.getNumberOfPages() - 1);
            boolean inked = false;
            for (int x = 0; x < page.getWidth(); x++) {
                // A blue channel below 128 on that row counts as ink, so AFTER must be visibly
                // drawn there.
                inked |= (page.getRGB(x, (int) middle[0]) & 0xff) < 128;
            }
            assertTrue(middle[0] > 0 && inked);
        }
    }
}
