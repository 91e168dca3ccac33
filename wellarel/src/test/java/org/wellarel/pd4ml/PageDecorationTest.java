/*
 * Renders long HTML at 800 px and collects each text run pdfbox extracts, with its page and
 * vertical position, then checks the geometry. Body paragraphs must sit between the header and
 * footer marks on every page, a footnote must land near a page bottom, and a block with
 * page-break-inside:avoid must move whole. Positions use pdfbox's direction-adjusted Y, measured
 * downward from the page top, so a larger value means lower on the page.
 */
package org.wellarel.pd4ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

/**
 * Page decoration of a render read back from the PDF: header and footer marks keep their space on
 * every page, footnotes land at the page bottom, and a block kept whole keeps all its lines.
 */
class PageDecorationTest {

    /** One text run: page (1-based), text, glyph top and baseline from the page top, in points. */
    private record Run(int page, String text, float top, float baseline) {
    }

    /**
     * Sets width 800 on the given instance before rendering, so every test lays out at the same
     * width.
     */
    private static byte[] render(PD4ML pd4ml, String html) throws Exception {
        pd4ml.setHtmlWidth(800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader(html), out);
        return out.toByteArray();
    }

    /**
     * pdfbox calls writeString once per text run. The run's baseline is the first glyph's Y, and
     * its top is that minus the glyph height; for example, baseline 100 with height 9 gives top
     * 91.
     */
    private static List<Run> runs(byte[] pdf) throws IOException {
        List<Run> runs = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    float base = positions.get(0).getYDirAdj();
                    runs.add(new Run(getCurrentPageNo(), text, base - positions.get(0).getHeightDir(), base));
                }
            }.getText(doc);
        }
        return runs;
    }

    /**
     * paragraphs(2) gives "<p>Paragraph 0 text.</p><p>Paragraph 1 text.</p>".
     */
    private static String paragraphs(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("<p>Paragraph ").append(i).append(" text.</p>");
        }
        return sb.toString();
    }

    /** Every "Paragraph" run lies below the lowest header run and above the footer run of its page. */
    private static void assertBodyBetweenMarks(List<Run> runs, String headerLast, String footer, int pages) {
        // Checks each page from 1 to pages. If a mark appears more than once on a page, the last
        // matching run in extraction order sets the value.
        for (int page = 1; page <= pages; page++) {
            float headerBottom = 0, footerTop = 0;
            for (Run r : runs) {
                // For a multi-line header, headerLast names its lowest line, so its baseline is
                // the bottom of the header.
                if (r.page() == page && r.text().startsWith(headerLast)) headerBottom = r.baseline();
                if (r.page() == page && r.text().startsWith(footer)) footerTop = r.top();
            }
            // Zero means the mark was not found, so both marks must appear on every checked page.
            assertTrue(headerBottom > 0 && footerTop > 0, "marks on page " + page + ": " + runs);
            for (Run r : runs) {
                if (r.page() == page && r.text().startsWith("Paragraph")) {
                    // A paragraph's top must be below the header's baseline, and its baseline
                    // above the footer's top.
                    assertTrue(r.top() > headerBottom && r.baseline() < footerTop,
                            r + " between " + headerBottom + " and " + footerTop);
                }
            }
        }
    }

    @Test
    void htmlTemplateMarksOfMeasuredHeightKeepTheirSpaceOnEveryPage() throws Exception {
        PD4ML pd4ml = new PD4ML();
        PD4PageMark header = new PD4PageMark();
        header.setAreaHeight(-1);
        header.setHtmlTemplate("<div>HEADER $[page] of $[total]</div>");
        pd4ml.setPageHeader(header);
        PD4PageMark footer = new PD4PageMark();
        footer.setAreaHeight(-1);
        footer.setHtmlTemplate("<div align=center>FOOTER $[page]</div>");
        pd4ml.setPageFooter(footer);

        // Sixty paragraphs fill the three pages checked below, and the count shows none was
        // dropped at a page break.
        List<Run> runs = runs(render(pd4ml, paragraphs(60)));
        assertEquals(60, runs.stream().filter(r -> r.text().startsWith("Paragraph")).count());
        assertBodyBetweenMarks(runs, "HEADER", "FOOTER", 3);
    }

    @Test
    void inlinePageHeaderAndFooterKeepTheirSpaceOnEveryPage() throws Exception {
        // The inline header has four lines, so the body must clear "last head line" rather than
        // just the first line.
        String html = "<pd4ml:page.header><div>HEAD $[page]<br>second<br>third<br>last head line</div></pd4ml:page.header>"
                + "<pd4ml:page.footer><div>FOOT $[page]</div></pd4ml:page.footer>" + paragraphs(60);

        List<Run> runs = runs(render(new PD4ML(), html));
        assertEquals(60, runs.stream().filter(r -> r.text().startsWith("Paragraph")).count());
        assertBodyBetweenMarks(runs, "last head line", "FOOT", 3);
    }

    @Test
    void footnoteBelowTheLastLineOfAPageKeepsThatLineAndGoesToAPageBottom() throws Exception {
        // The referring line is the last one of page 2; its note box starts below the page end.
        String html = paragraphs(50) + "<p>Referring text<pd4ml:footnote>the note</pd4ml:footnote> more.</p>";

        List<Run> runs = runs(render(new PD4ML(), html));
        List<Run> refs = runs.stream().filter(r -> r.text().startsWith("Referring")).toList();
        Run note = runs.stream().filter(r -> r.text().startsWith("the note")).findFirst().orElseThrow();
        assertEquals(1, refs.size(), runs.toString());
        // "text1 more." shows the note marker 1 right after "text", with the rest of the line kept
        // in the same run.
        assertTrue(refs.get(0).text().contains("text1 more."), refs.get(0).text());
        // Larger than 780 points from the top puts the note near the bottom of a page, on the
        // referring page or a later one.
        assertTrue(note.page() >= refs.get(0).page() && note.top() > 780, note + " for " + refs.get(0));
    }

    @Test
    void blockKeptWholeKeepsItsFirstLineOnTheNextPage() throws Exception {
        // Twenty-four paragraphs fill most of page 1, and the six 16px lines do not fit below
        // them.
        String html = paragraphs(24) + "<div style='page-break-inside:avoid;font-size:16px'>"
                + "First kept line<br>second<br>third<br>fourth<br>fifth<br>sixth</div>";

        List<Run> runs = runs(render(new PD4ML(), html));
        Run first = runs.stream().filter(r -> r.text().startsWith("First kept line")).findFirst().orElseThrow();
        Run sixth = runs.stream().filter(r -> r.text().startsWith("sixth")).findFirst().orElseThrow();
        // Both the first and last kept lines are on page 2, so the block moved whole instead of
        // splitting.
        assertEquals(2, first.page());
        assertEquals(2, sixth.page());
    }
}
