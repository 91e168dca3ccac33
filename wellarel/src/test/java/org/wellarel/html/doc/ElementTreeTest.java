/*
 * Builds documents from small HTML strings and checks the element tree the parser makes, then lays
 * them out or renders them to PDF and reads the result back. Tree checks walk the nodes depth
 * first through nodes and first. Layout checks call layout with a width of 600 before reading any
 * measure. Rendering checks load the output bytes with PDFBox and compare page counts, extracted
 * text or glyph positions. Each test builds its own document, so no state is shared between tests.
 */
package org.wellarel.html.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.wellarel.pd4ml.PD4ML;

/**
 * The element tree as the parser builds it: the factory, attribute inheritance, the document
 * measures and the form controls.
 */
class ElementTreeTest {

    /**
     * Every option is null, false or -1 except an empty Properties, so each document comes from
     * the markup alone; buildDocument returns the tree without laying it out.
     */
    private static Document parse(String html) {
        return new PD4MLHtmlParser(html, null, null, null, null, null, false, null, null,
                false, null, null, -1, false, new Properties()).buildDocument();
    }

    /**
     * Adds node and then its subtree in preorder to all and returns that same list, so callers
     * pass a fresh list and iterate the result directly; recursion goes as deep as the nesting.
     */
    private static List<DomNode> nodes(DomNode node, List<DomNode> all) {
        all.add(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            nodes(node.getChild(i), all);
        }
        return all;
    }

    /**
     * Returns the first node of the type in preorder, or null when there is none; a null result
     * makes the instanceof checks below false, so the test fails.
     */
    private static DomNode first(Document doc, ElementType type) {
        for (DomNode n : nodes(doc.getRoot(), new ArrayList<>())) {
            if (n.getType() == type) {
                return n;
            }
        }
        return null;
    }

    @Test
    void factoryCreatesTheClassOfEachTag() {
        // One document holds one instance of each tag, so a single parse covers every factory
        // case; only the class chosen for img is checked, not its picture.
        Document doc = parse("<html><body><div>text<br>more</div>"
                + "<table><tr><th>h</th><td>c</td></tr></table>"
                + "<hr><img src=\"missing.png\"><input type=text name=a><select name=s><option>o</option></select>"
                + "<textarea name=t>x</textarea><div style=\"display:none\">gone</div></body></html>");
        assertTrue(first(doc, TagRegistry.TABLE) instanceof TableElement);
        assertTrue(first(doc, TagRegistry.rowTag) instanceof Row);
        assertTrue(first(doc, TagRegistry.TH) instanceof TableCellElement);
        assertTrue(first(doc, TagRegistry.cellTag) instanceof TableCellElement);
        assertTrue(first(doc, TagRegistry.HR) instanceof HrElement);
        assertTrue(first(doc, TagRegistry.IMG) instanceof ImageElement);
        assertTrue(first(doc, TagRegistry.brTag) instanceof LineBreakElement);
        assertTrue(first(doc, TagRegistry.INPUT) instanceof InputElement);
        // select and textarea get the same InputElement class as input.
        assertTrue(first(doc, TagRegistry.selectTag) instanceof InputElement);
        assertTrue(first(doc, TagRegistry.TEXTAREA) instanceof InputElement);
        // The first div is found under absoluteBlockTag; its child 0 is the text run before the
        // br.
        DomNode div = first(doc, TagRegistry.absoluteBlockTag);
        assertTrue(div instanceof BlockElement);
        assertTrue(div.getChild(0) instanceof ContentElement);
        // a display:none box is not attached to its parent
        for (DomNode n : nodes(doc.getRoot(), new ArrayList<>())) {
            // Every node of the whole tree is searched, so the hidden div's text must be absent
            // everywhere, not only directly under body.
            assertFalse(n instanceof ContentElement && ((ContentElement) n).getText().contains("gone"));
        }
    }

    @Test
    void onlyInheritablePropertiesComeFromTheParent() {
        Document doc = parse("<html><body><div style=\"color:#ff0000; padding-left:7px\">"
                + "<p>x</p></div></body></html>");
        // padding-left is not inherited, so with the inherit flag true the p still reports the
        // default -1 while its parent div returns 7 from its own style; color does reach the p as
        // pure red.
        DomNode p = first(doc, TagRegistry.pTag);
        assertEquals(new Color(255, 0, 0), p.getColorAttribute("color", null, true));
        assertEquals(-1, p.getIntAttribute("padding-left", -1, true));
        assertEquals(7, p.getParent().getIntAttribute("padding-left", -1, true));
    }

    @Test
    void rgbaAlphaAndPercentBackgroundPositionConvert() {
        DomNode div = first(parse("<html><body><div style=\"color: rgba(255,0,0,1); background-color: rgba(0,0,255,2);"
                + " background-position: 50% 10%\">x</div></body></html>"), TagRegistry.absoluteBlockTag);
        assertEquals(255, div.getColorAttribute("color", null, true).getAlpha(), "alpha 1 is opaque");
        // background-color is read with inherit false, so the value checked comes from the div's
        // own style.
        assertEquals(255, div.getColorAttribute("background-color", null, false).getAlpha(), "alpha above 1 is clamped");
        // Percent positions are read back as keywords: 50 percent horizontally as center, and a
        // vertical 10 percent as top.
        assertEquals("center", div.getAttribute("background-position-x", null));
        assertEquals("top", div.getAttribute("background-position-y", null));
    }

    @Test
    void documentHeightIsTheVerticalExtentNotTheRightEdge() {
        Document plain = parse("<html><body style=\"margin:0\"><div>x</div></body></html>");
        Document padded = parse("<html><body style=\"margin:0\"><div style=\"padding-top:200px\">x</div></body></html>");
        // Both documents are laid out at the same 600 width, so any height difference comes from
        // the padding alone.
        plain.layout(600);
        padded.layout(600);
        // The right edge equals the layout width, which is why the height must not be 600: a
        // height taken from the right edge would pass this check and fail the last one.
        assertEquals(600, padded.getRoot().getRightEdge(0));
        // The padded div adds 200 pixels of top padding and nothing else, so its document is
        // exactly 200 taller.
        assertEquals(200, padded.getHeight() - plain.getHeight());
        assertNotEquals(600, plain.getHeight());
    }

    @Test
    void leftBodyMarginAddsMarginBorderAndPadding() {
        Document doc = parse("<html><body style=\"margin:10px; border-left:2px solid black; padding:3px\">"
                + "x</body></html>");
        doc.layout(600);
        // 10 margin plus 2 border plus 3 padding gives 15; padding:3px sets all four sides, but
        // only the left one counts here.
        assertEquals(15, doc.getLeftBodyMargin());
    }

    @Test
    void rowGridFillsTheSlotsNoCellTakesWithDummyCells() {
        // The first row fills three slots (colspan 2 plus one cell) and the second only one, so
        // the grid of every row is three wide.
        Document doc = parse("<html><body><table><tr><td colspan=2>a</td><td>c</td></tr>"
                + "<tr><td>b</td></tr></table></body></html>");
        TableElement table = (TableElement) first(doc, TagRegistry.TABLE);
        Row second = table.getRow(1);
        TableCellElement[] cells = second.getCells();
        assertEquals(3, cells.length);
        // Slot 0 holds the real b cell; slots 1 and 2 have no cell in the markup.
        assertFalse(cells[0] instanceof DummyCellElement);
        assertTrue(cells[1] instanceof DummyCellElement);
        // one filler cell covers the whole run of empty slots
        assertTrue(cells[1] == cells[2]);
    }

    /**
     * Renders html and returns the raw PDF bytes as ISO-8859-1 text, which maps each byte to one
     * char, so keys such as /AcroForm can be searched as strings; form generation is switched on
     * before render.
     */
    private static String render(String html, boolean forms) throws Exception {
        PD4ML pd4ml = new PD4ML();
        if (forms) {
            pd4ml.generatePdfForms(true, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader(html), out);
        return new String(out.toByteArray(), "ISO-8859-1");
    }

    /**
     * Writes each char as two hex digits inside angle brackets, the form of a PDF hex string, so
     * it matches only while every char is below 256; for example hex("Go") is <476f>.
     */
    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(String.format("%02x", (int) c));
        }
        return "<" + sb + ">";
    }

    @Test
    void inputsBecomeFormFieldsOnlyWhenFormsAreGenerated() throws Exception {
        String html = "<html><body><form><input type=text name=t value=hello>"
                + "<input type=password name=p value=secret><input type=hidden name=h value=kept>"
                + "<input type=submit value=Go></form></body></html>";
        String withForms = render(html, true);
        assertTrue(withForms.contains("/AcroForm"));
        // Field values are searched as hex strings after /V, the value key of a form field.
        assertTrue(withForms.contains("/V " + hex("hello")));
        // a form field keeps the real password; a hidden input still carries its value
        assertTrue(withForms.contains("/V " + hex("secret")));
        assertTrue(withForms.contains("/V " + hex("kept")));
        // The submit input becomes an action of type SubmitForm.
        assertTrue(withForms.contains("/S /SubmitForm"));

        String withoutForms = render(html, false);
        // Without forms no AcroForm dictionary is written, and the password does not appear
        // anywhere in the bytes in hex form.
        assertFalse(withoutForms.contains("/AcroForm"));
        assertFalse(withoutForms.contains(hex("secret")));
    }

    /** Page count and text of the PDF that PD4ML renders from html. */
    private static Object[] pdfText(String html) throws Exception {
        // Index 0 holds the page count as an Integer and index 1 the extracted text as a String,
        // so callers cast accordingly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader(html), out);
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            // The PDF is read inside try with resources, so it is closed before the values are
            // returned.
            return new Object[] {pdf.getNumberOfPages(), new PDFTextStripper().getText(pdf)};
        }
    }

    @Test
    void pageBreaksStartNewPages() throws Exception {
        // Two plain divs fit on one page; the CSS page-break-before property and the
        // pd4ml:page.break tag each force a second page.
        assertEquals(1, pdfText("<html><body><div>a</div><div>b</div></body></html>")[0]);
        assertEquals(2, pdfText("<html><body><div>a</div>"
                + "<div style=\"page-break-before:always\">b</div></body></html>")[0]);
        assertEquals(2, pdfText("<html><body><div>a</div><pd4ml:page.break><div>b</div></body></html>")[0]);
    }

    @Test
    void pageHeaderIsRepeatedWithItsPageNumber() throws Exception {
        // $[page] and $[total] are filled in per page, so the same header prints different numbers
        // on the two pages the break makes.
        Object[] pdf = pdfText("<html><body><pd4ml:page.header><div>Page $[page] of $[total]</div>"
                + "</pd4ml:page.header><div>a</div><pd4ml:page.break><div>b</div></body></html>");
        assertEquals(2, pdf[0]);
        assertTrue(((String) pdf[1]).contains("Page 1 of 2"));
        assertTrue(((String) pdf[1]).contains("Page 2 of 2"));
    }

    @Test
    void tableOfContentsGetsLeaderDotsAndPageNumbers() throws Exception {
        String text = (String) pdfText("<html><body><pd4ml:toc><h1>Head</h1><p>x</p>"
                + "<pd4ml:page.break><h2>Sub</h2></body></html>")[1];
        // Leaders are extracted as dot and space pairs; the pattern asks for the heading, one or
        // more dot pairs and then the page number, with (?s) letting .* cross lines. Head is on
        // page 1, and Sub follows the break, so it is on page 2.
        assertTrue(text.matches("(?s).*Head +(\\. )+ *1\\s.*"), text);
        assertTrue(text.matches("(?s).*Sub +(\\. )+ *2\\s.*"), text);
    }

    @Test
    void textRunsBreakAtBrAndApplyTextTransform() throws Exception {
        String text = (String) pdfText("<html><body><p>x<br>y</p>"
                + "<p style=\"text-transform:uppercase\">upper</p>"
                + "<p style=\"font-variant:small-caps\">Small Caps</p></body></html>")[1];
        // The stripper ends each extracted line with a newline, so a br shows as a newline between
        // x and y.
        assertTrue(text.contains("x\ny"), text);
        assertTrue(text.contains("UPPER"), text);
        // small-caps text is expected to come out as capitals.
        assertTrue(text.contains("SMALL CAPS"), text);
    }

    @Test
    void includeAndIframeBringInAnotherDocument() throws Exception {
        // The included file is a temporary file named by its file URI; the finally block deletes
        // it even when an assertion fails.
        Path inner = Files.createTempFile("inner", ".html");
        try {
            Files.writeString(inner, "<html><body><p>included text</p></body></html>");
            String included = (String) pdfText("<html><body><p>before</p><pd4ml:include src=\""
                    + inner.toUri() + "\"/><p>after</p></body></html>")[1];
            // The included body text appears in flow between before and after, so the include puts
            // the other document's content in place.
            assertTrue(included.contains("before\nincluded text\nafter"), included);
            String framed = (String) pdfText("<html><body><p>before</p><iframe src=\"" + inner.toUri()
                    + "\" width=300 height=100></iframe><p>after</p></body></html>")[1];
            // An iframe with the same source gives the same text order.
            assertTrue(framed.contains("before\nincluded text\nafter"), framed);
        } finally {
            Files.delete(inner);
        }
    }

    @Test
    void positionedBoxesMoveByLeftAndTop() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader("<html><body><p>flow</p>"
                + "<div style=\"position:absolute;left:300px;top:300px\">abs</div>"
                + "<div style=\"position:relative;left:100px\">rel</div></body></html>"), out);
        // Maps each extracted string to the position of its first glyph; writeString is called
        // once per text run here, so flow, abs and rel each become one key.
        Map<String, float[]> at = new HashMap<>();
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    at.put(text, new float[] {positions.get(0).getXDirAdj(), positions.get(0).getYDirAdj()});
                }
            }.getText(pdf);
        }
        // PDF units differ from CSS pixels, so the scale is measured from the 100 pixel relative
        // shift; if it were 0.75, abs would have to lie 225 units right of flow.
        float scale = (at.get("rel")[0] - at.get("flow")[0]) / 100;
        assertTrue(scale > 0.5f, "relative box not moved");
        assertEquals(300 * scale, at.get("abs")[0] - at.get("flow")[0], 1f);
        // YDirAdj grows downward, so abs, with top 300, must lie lower than rel by more than 200
        // scaled pixels.
        assertTrue(at.get("abs")[1] > at.get("rel")[1] + 200 * scale);
    }

    @Test
    void orderedListItemsGetNumberMarkers() throws Exception {
        String text = (String) pdfText("<html><body><ol><li>one</li><li>two</li></ol>"
                + "<ol start=5><li>five</li></ol></body></html>")[1];
        // start=5 makes the second list begin at 5, and the first list has two items, so no marker
        // 3. should appear.
        assertTrue(text.contains("1."), text);
        assertTrue(text.contains("2."), text);
        assertTrue(text.contains("5."), text);
        assertFalse(text.contains("3."), text);
    }
}
