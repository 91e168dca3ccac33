package org.wellarel.html.doc.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.wellarel.pd4ml.PD4ML;

/**
 * Pages are cut where the lines no longer fit: every page pass paints the boxes of its window
 * only, so each line lands on exactly one page.
 */
class PaginationTest {

    /** The numbered lines found on each page, in page order. */
    private static List<List<Integer>> linesPerPage(String html) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader(html), out);
        List<List<Integer>> pages = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            for (int p = 1; p <= pdf.getNumberOfPages(); p++) {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                List<Integer> lines = new ArrayList<>();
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
}
