/*
 * Checks PD4PageMark on its own and through a render. It covers the toString summary of the HTML
 * template, a watermark setter given no bounds, the font family of a text mark after a size
 * change, and the fallback to text marks on pages where an overridden getHtmlTemplate returns
 * null.
 */
package org.wellarel.pd4ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;

class PD4PageMarkTest {

    @Test
    void templateIsLoggedByLengthAndWatermarkWithoutBoundsIsIgnored() {
        PD4PageMark mark = new PD4PageMark();
        // The template is 31 characters long: "<b>" 3, "page " 5, "$[page]" 7, " of " 4,
        // "$[total]" 8, "</b>" 4.
        mark.setHtmlTemplate("<b>page $[page] of $[total]</b>");
        // With null bounds the call has no effect: the URL stays null and the opacity stays at 100
        // rather than 40.
        mark.setWatermark("file:wm.png", null, 40);

        assertTrue(mark.toString().contains("% ht lng: 31"));
        assertNull(mark.getWatermarkUrl());
        assertEquals(100, mark.getWatermarkOpacity());
    }

    @Test
    void fontSizeKeepsTheMarksFontFamily() throws Exception {
        PD4PageMark mark = new PD4PageMark();
        // Sets a plain text title mark, then changes only its size.
        mark.setTitleTemplate("MARK");
        mark.setFontSize(14);
        PD4ML pd4ml = new PD4ML();
        pd4ml.setPageHeader(mark);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<p>body</p>"), out);

        StringBuilder fonts = new StringBuilder();
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            // Records the font of the first glyph of each extracted run containing MARK. Expecting
            // exactly "Courier" also means exactly one such run.
            new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    if (text.contains("MARK")) {
                        fonts.append(positions.get(0).getFont().getName());
                    }
                }
            }.getText(doc);
        }
        assertEquals("Courier", fonts.toString());
    }

    @Test
    void aPageWithoutAnHtmlTemplateGetsTheTextMarks() throws Exception {
        // Page 1 gets the HTML template, while page 2 gets null and so must fall back to the
        // page-number text template.
        PD4PageMark mark = new PD4PageMark() {
            public String getHtmlTemplate(int page) {
                return page == 1 ? "<b>first head</b>" : null;
            }
        };
        mark.setPageNumberTemplate("number ${page}");
        mark.setAreaHeight(30);
        PD4ML pd4ml = new PD4ML();
        pd4ml.setPageHeader(mark);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<p>one</p><pd4ml:page.break/><p>two</p>"), out);
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Extraction starts at page 2, so "number 2" must come from the fallback mark rather
            // than page 1.
            stripper.setStartPage(2);
            assertTrue(stripper.getText(doc).contains("number 2"));
        }
    }
}
