/*
 * Checks where layout places boxes and what painting draws. Some tests parse and lay out at 600
 * pixels, then read node coordinates and sizes. Others render a PDF and read it back through
 * PDFBox as glyph positions, page texts, content stream operators or a rasterized page. One test
 * paints the tree into an image directly. Every PDF opened here is closed by try with resources,
 * and each test builds its own document.
 */
package org.wellarel.html.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import org.junit.jupiter.api.Test;
import org.wellarel.pd4ml.PD4ML;

/**
 * Where the layout puts table rows and cells, images, blocks beside floats, list items, raised
 * and lowered text and footnote reference numbers, and what a table paints over and behind its
 * cells.
 */
class PlacementTest {

    /**
     * Uses the same parser options as the tree tests, then lays out at a width of 600 pixels, so
     * every coordinate below follows from that width.
     */
    private static Document layout(String html) {
        Document doc = new PD4MLHtmlParser(html, null, null, null, null, null, false, null, null,
                false, null, null, -1, false, new Properties()).buildDocument();
        doc.layout(600);
        return doc;
    }

    /** The first element of the body. */
    private static DomNode first(Document doc) {
        // Goes down two levels, from the root to body and from body to its first element.
        return doc.getRoot().getChild(0).getChild(0);
    }

    @Test
    void rowsStandBelowEachOtherSeparatedByTheCellSpacing() {
        // cellspacing=3 puts 3 pixels between rows; the first row sits at y 0 within the table.
        DomNode table = first(layout("<table cellspacing=3><tr><td>a</td><td>b</td></tr>"
                + "<tr><td>c</td><td>d</td></tr><tr><td>e</td><td>f</td></tr></table>"));
        DomNode previous = table.getChild(0);
        assertEquals(0, previous.getY());
        for (int i = 1; i < 3; i++) {
            DomNode row = table.getChild(i);
            DomNode cell = row.getChild(0);
            // Each row's y is the previous row's y plus the box height of that row's first cell
            // plus the spacing; if a cell box were 20 tall, row 1 would be at 23 and row 2 at 46.
            assertEquals(previous.getY() + previous.getChild(0).getBoxHeight() + 3, row.getY());
            // the cell's content starts below its own border and padding
            assertEquals(row.getY() + cell.getBorderTopWidth() + cell.getPaddingTop(), cell.getY());
            previous = row;
        }
        // Rows keep x 0 within the table.
        assertEquals(0, table.getChild(2).getX());
    }

    /**
     * With collapsed borders a shared edge keeps the padding of the cell above or to the left and
     * only what the other cell has beyond it, while the table's outer edges keep the cell padding.
     */
    @Test
    void collapsedTableKeepsCellPaddingAtItsEdges() {
        DomNode table = first(layout("<html><head><style>table { border-collapse: collapse } td { padding: 4px }</style></head>"
                + "<body><table><tr><td>a</td><td>b</td></tr><tr><td>c</td><td>d</td></tr></table></body></html>"));
        // topLeft touches the top and left outer edges, so it keeps 4 on both sides. bottomRight
        // shares its top and left edges with cells of the same 4 padding, so nothing is left
        // beyond them, while its right and bottom are outer edges.
        DomNode topLeft = table.getChild(0).getChild(0);
        DomNode bottomRight = table.getChild(1).getChild(1);
        assertEquals(4, topLeft.getPaddingTop());
        assertEquals(4, topLeft.getPaddingLeft());
        assertEquals(0, bottomRight.getPaddingTop());
        assertEquals(0, bottomRight.getPaddingLeft());
        assertEquals(4, bottomRight.getPaddingRight());
        assertEquals(4, bottomRight.getPaddingBottom());
    }

    @Test
    void cellPaddingMakesTheRowTallerNotTheTextLower() {
        // The string starts with > to close the table tag that each call opens, so the same rows
        // follow both cellpadding values.
        String rows = "><tr><td>a</td><td rowspan=2>r</td></tr><tr><td>b</td></tr></table>";
        DomNode plain = first(layout("<table cellspacing=0 cellpadding=0" + rows));
        DomNode padded = first(layout("<table cellspacing=0 cellpadding=6" + rows));
        DomNode plainCell = plain.getChild(0).getChild(0);
        DomNode paddedCell = padded.getChild(0).getChild(0);
        // getHeight is the content height and getBoxHeight adds the padding: 6 above and 6 below
        // make 12; with cellspacing 0 the second row starts where the first cell's box ends.
        assertEquals(plainCell.getHeight(), paddedCell.getHeight());
        assertEquals(plainCell.getHeight() + 12, paddedCell.getBoxHeight());
        assertEquals(paddedCell.getBoxHeight(), padded.getChild(1).getY());
        // the spanning cell is as tall as both rows
        assertEquals(2 * paddedCell.getBoxHeight(), padded.getChild(0).getChild(1).getBoxHeight());
    }

    @Test
    void cellBordersArePaintedOverTheCells() {
        // The 4 pixel spacing and padding keep the red cell border apart from the table frame, so
        // each shows as its own red pixels on the scan line.
        Document doc = layout("<table border=1 cellspacing=4 cellpadding=4 bordercolor=#ff0000>"
                + "<tr><td>a</td></tr></table>");
        DomNode table = first(doc);
        DomNode cell = table.getChild(0).getChild(0);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        // Paints the laid out document at offset 0,0 onto the white image, clipped to the whole
        // 200 by 100 area.
        doc.paint(0, 0, new Rectangle(0, 0, 200, 100), g);
        g.dispose();
        // find the cell's left border: the first red pixel left of the cell text on its middle line
        int y = table.getY() + cell.getY() + cell.getHeight() / 2;
        int red = 0;
        for (int x = 0; x < 60; x++) {
            // Only pure red counts; getRGB on a TYPE_INT_RGB image returns alpha ff, so the full
            // value is compared.
            if (image.getRGB(x, y) == 0xffff0000) {
                red++;
            }
        }
        // the table's own frame is drawn by the table; a cell adds its left and right border
        assertTrue(red >= 2, "red pixels on the cell's middle line: " + red);
    }

    @Test
    void theTableBackgroundCoversItsRowsInThePdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader("<html><body><table bgcolor=#ffff00 cellpadding=20>"
                + "<tr><td>a</td></tr><tr><td>b</td></tr></table></body></html>"), out);
        BufferedImage page;
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            // renderImage(0) rasterizes the first page at the default resolution.
            page = new PDFRenderer(pdf).renderImage(0);
        }
        int yellow = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // Only the RGB bits are compared, so anti-aliased edge pixels that are not pure
                // yellow are not counted.
                if ((page.getRGB(x, y) & 0xffffff) == 0xffff00) {
                    yellow++;
                }
            }
        }
        // two rows of 20 pixel padding around a letter: far more than a line of pixels
        assertTrue(yellow > 2000, "yellow pixels: " + yellow);
    }

    /** The text of each page of the PDF that PD4ML renders from html. */
    private static String[] pageTexts(String html) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader(html), out);
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            String[] pages = new String[pdf.getNumberOfPages()];
            PDFTextStripper stripper = new PDFTextStripper();
            for (int i = 0; i < pages.length; i++) {
                // Setting the start and end page to i + 1 extracts one page at a time, since
                // PDFTextStripper counts pages from 1.
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                pages[i] = stripper.getText(pdf);
            }
            return pages;
        }
    }

    /**
     * Returns the loaded document still open; callers close it with try with resources.
     */
    private static PDDocument pdf(String html) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader(html), out);
        return Loader.loadPDF(out.toByteArray());
    }

    /** The glyphs drawn on the first page, without the evaluation line at its foot. */
    private static List<TextPosition> glyphs(PDDocument pdf) throws Exception {
        List<TextPosition> glyphs = new ArrayList<>();
        new PDFTextStripper() {
            protected void processTextPosition(TextPosition glyph) {
                // processTextPosition is called once per glyph; glyphs at y 800 or below, counted
                // from the top, are left out.
                if (glyph.getYDirAdj() < 800) {
                    glyphs.add(glyph);
                }
            }
        }.getText(pdf);
        return glyphs;
    }

    private static TextPosition glyph(List<TextPosition> glyphs, String c) {
        // Returns the first glyph whose text equals c and throws NoSuchElementException when none
        // does, so a missing glyph fails the test.
        return glyphs.stream().filter(g -> g.getUnicode().equals(c)).findFirst().get();
    }

    private static float y(List<TextPosition> glyphs, String c) {
        return glyph(glyphs, c).getYDirAdj();
    }

    /** The path operators of the first page that match regex, in the order they are drawn. */
    private static String paths(PDDocument pdf, String regex) throws Exception {
        // Reads the raw content stream of the first page as ISO-8859-1, so each byte is one char
        // and operators can be matched by regex; matches are trimmed and joined with single
        // spaces.
        String content = new String(pdf.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
        return Pattern.compile(regex).matcher(content).results().map(r -> r.group().trim())
                .collect(Collectors.joining(" "));
    }

    @Test
    void cellContentIsAlignedByValignAlsoInCellsOfDeclaredHeight() throws Exception {
        // The first cell sets a height of 80 and keeps the default middle alignment, so M marks
        // the middle; the other cells align to the bottom and top of the same row height.
        try (PDDocument pdf = pdf("<table border=1><tr><td style=\"height:80px\">M</td>"
                + "<td valign=\"bottom\">B</td><td valign=\"top\">T</td></tr></table>")) {
            List<TextPosition> glyphs = glyphs(pdf);
            assertTrue(y(glyphs, "T") + 20 < y(glyphs, "M"), "top above middle");
            assertTrue(y(glyphs, "M") + 20 < y(glyphs, "B"), "middle above bottom");
            // The gap from T to M must equal the gap from M to B within 2 units, which puts M
            // halfway.
            assertEquals(y(glyphs, "M") - y(glyphs, "T"), y(glyphs, "B") - y(glyphs, "M"), 2f);
        }
    }

    @Test
    void nestedListsMarkTheirItemsWithDiscCircleAndSquare() throws Exception {
        // The regex keeps only lines holding nothing but one of these fill or stroke operators, so
        // the result lists them in drawing order, and the expected string allows no others on the
        // page.
        try (PDDocument pdf = pdf("<ul><li>a<ul><li>b<ul><li>c</li></ul></li></ul></li></ul>")) {
            // a disc is a filled oval (b*), a circle a stroked one (s), a square a filled rectangle
            assertEquals("b* s f", paths(pdf, "(?m)^(b\\*|s|f)$"));
        }
    }

    @Test
    void hyphenatedLinesKeepTheirBaselinesAndSubAndSuperTextShift() throws Exception {
        // Soft hyphens let the long word break only at those points within the 120 pixel width;
        // the box's text is expected to fall on three baselines.
        try (PDDocument pdf = pdf("<div style=\"width:120px\">Alpha Super&shy;cali&shy;fragi&shy;listic"
                + "&shy;expiali&shy;docious word</div><p>N<span style=\"vertical-align:super\">P</span>"
                + "<span style=\"vertical-align:sub\">Q</span></p>")) {
            List<TextPosition> glyphs = glyphs(pdf);
            // N, P and Q belong to the paragraph, so they are filtered out before the baselines of
            // the box are collected.
            List<Float> lines = glyphs.stream().filter(g -> !"NPQ".contains(g.getUnicode()))
                    .map(g -> g.getYDirAdj()).distinct().sorted().collect(Collectors.toList());
            assertEquals(3, lines.size(), "baselines of the box " + lines);
            // Equal spacing within half a unit shows that breaking at a soft hyphen does not move
            // a line's baseline.
            assertEquals(lines.get(1) - lines.get(0), lines.get(2) - lines.get(1), 0.5f);
            // With y counted from the top, super text P lies more than 2 units above N, and sub
            // text Q more than 2 units below it.
            assertTrue(y(glyphs, "P") + 2 < y(glyphs, "N") && y(glyphs, "N") + 2 < y(glyphs, "Q"));
        }
    }

    @Test
    void aCenteredCellIsLaidOutAgainInItsOwnColumnWidth() throws Exception {
        // th is centered by the default style sheet
        String html = "<table border=1 cellpadding=6><tr><th>Hello world</th></tr><tr><td>a</td></tr></table>";
        DomNode table = first(layout(html));
        // The header cell and the data cell of the same column start at the same x.
        assertEquals(table.getChild(1).getChild(0).getX(), table.getChild(0).getChild(0).getX());
        String text = pageTexts(html)[0];
        assertTrue(text.contains("Hello world"), text);
    }

    @Test
    void rowsInsideTheadArePainted() throws Exception {
        String text = pageTexts("<table border=1><thead><tr><th>H1</th><th>H2</th></tr></thead>"
                + "<tbody><tr><td>a</td><td>b</td></tr></tbody></table>")[0];
        assertTrue(text.contains("H1") && text.contains("H2") && text.contains("a"), text);
    }

    @Test
    void aHeaderRowIsRepeatedOnThePageTheTableContinuesOn() throws Exception {
        // 80 rows are expected to overflow one page; the second page must begin with the repeated
        // Head followed by a row.
        StringBuilder html = new StringBuilder("<table border=1><tr><th>Head</th></tr>");
        for (int i = 0; i < 80; i++) {
            html.append("<tr><td>row").append(i).append("</td></tr>");
        }
        String[] pages = pageTexts(html.append("</table>").toString());
        assertTrue(pages.length > 1);
        assertTrue(pages[1].matches("(?s).*Head\\s+row\\d+\\s.*"), pages[1]);
        // no row is painted twice, and none is lost under the repeated header
        assertEquals(80, String.join("", pages).split("row", -1).length - 1);
    }

    @Test
    void anImageInACellKeepsItsSizeThroughTheCellsLayoutPasses() {
        DomNode table = first(layout("<table cellspacing=0 cellpadding=0><tr><td>"
                + "<img src=\"missing.png\" width=100 height=50></td><td>x</td></tr></table>"));
        DomNode cell = table.getChild(0).getChild(0);
        // The image keeps its 100 pixel width, and the cell, with no padding or spacing, is just
        // as wide.
        assertEquals(100, cell.getChild(0).getWidth());
        assertEquals(100, cell.getWidth());
        // a percent width still follows the line it stands in
        DomNode p = first(layout("<p><img src=\"missing.png\" width=\"50%\"></p>"));
        // 50 percent of the 600 pixel layout width is 300.
        assertEquals(300, p.getChild(0).getWidth());
    }

    @Test
    void aCellIsAsWideAsTheTableItHolds() {
        String table = "<table cellspacing=0 cellpadding=0><tr><td>inner cell text</td></tr></table>";
        DomNode outer = first(layout("<table cellspacing=0 cellpadding=0><tr><td>" + table + "</td>"
                + "<td>side</td></tr></table>"));
        DomNode cell = outer.getChild(0).getChild(0);
        DomNode inner = cell.getChild(0);
        // The cell's content width equals the nested table's box width.
        assertEquals(inner.getBoxWidth(), cell.getWidth());
        // the nested table keeps the width it has on its own, not its narrowest one
        assertEquals(first(layout(table)).getWidth(), inner.getWidth());
        // Staying under 200 shows the outer table shrinks to its content instead of filling the
        // 600 width.
        assertTrue(outer.getWidth() < 200, "outer table width " + outer.getWidth());
    }

    @Test
    void aBlockBelowTextStartsBesideAFloatPlacedAfterThatText() {
        Document doc = layout("<div>word<div style=\"float:left;width:100px\">F<br>G<br>H</div>"
                + "<p>a paragraph beside the float</p></div>");
        // Child 2 of the outer div is the p, after the word text at 0 and the float at 1.
        BlockElement p = (BlockElement) first(doc).getChild(2);
        // layoutBoxes holds the lines built for the p; the first one carries the x offset it
        // starts at.
        org.wellarel.html.doc.view.LayoutLine line =
                (org.wellarel.html.doc.view.LayoutLine) p.layoutBoxes.get(0);
        // the float's width plus the 3 pixel gap
        assertEquals(103, line.getOffsetX());
    }

    @Test
    void theDefaultStyleSheetCentersCenterIndentsDdAndSpacesHr() {
        // first returns the center element, and its parent is body.
        DomNode body = first(layout("<center>mid</center><hr><dl><dd>def</dd></dl>")).getParent();
        BlockElement center = (BlockElement) body.getChild(0);
        assertEquals("center", center.getAttribute("text-align", null, false));
        DomNode hr = body.getChild(1);
        assertTrue(hr.getBoxHeight() > 0);
        // The dl starts right after the center and hr boxes, with no gap beyond their box heights.
        assertEquals(center.getBoxHeight() + hr.getBoxHeight(), body.getChild(2).getY());
        // The dd is indented to x 40 within the dl.
        assertEquals(40, body.getChild(2).getChild(0).getX());
    }

    @Test
    void theDefaultStyleSheetStylesThePhraseTags() throws Exception {
        try (PDDocument pdf = pdf("<p>n<strong>S</strong><em>E</em><cite>c</cite><var>v</var><dfn>d</dfn>"
                + "<code>C</code><kbd>K</kbd><samp>M</samp> <s>X</s> <strike>Y</strike> <del>Z</del> <ins>I</ins>"
                + " <small>L</small><big>G</big>x<sub>2</sub>y<sup>3</sup></p>")) {
            List<TextPosition> glyphs = glyphs(pdf);
            // Splitting on an empty pattern yields each letter of SEcvdCKM in turn, and each
            // letter's font name is read from its glyph.
            assertEquals("Helvetica-Bold Helvetica-Oblique Helvetica-Oblique Helvetica-Oblique "
                    + "Helvetica-Oblique Courier Courier Courier", Pattern.compile("").splitAsStream("SEcvdCKM")
                    .map(c -> glyph(glyphs, c).getFont().getName()).collect(Collectors.joining(" ")));
            // line-through on s, strike and del, underline on ins
            assertEquals("l l l l", paths(pdf, "(?m) l$"));
            // Sizes are compared with the plain n: small is smaller and big larger, while sub and
            // sup are both smaller.
            float size = glyph(glyphs, "n").getFontSizeInPt();
            assertTrue(glyph(glyphs, "L").getFontSizeInPt() < size && glyph(glyphs, "G").getFontSizeInPt() > size);
            assertTrue(glyph(glyphs, "2").getFontSizeInPt() < size && glyph(glyphs, "3").getFontSizeInPt() < size);
            // With y counted from the top, the sub 2 sits below x and the sup 3 above y.
            assertTrue(y(glyphs, "2") > y(glyphs, "x") && y(glyphs, "3") < y(glyphs, "y"));
        }
    }

    @Test
    void onlyFootnotesGetAReferenceNumberInTheText() {
        // List items get their markers without extra nodes, so the ul keeps exactly its two li
        // children.
        DomNode list = first(layout("<ul><li>one</li><li>two</li></ul>"));
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(BlockElement.LI, list.getChild(i).getType());
        }
        DomNode p = first(layout("<p>text<pd4ml:footnote>note</pd4ml:footnote></p>"));
        // The footnote adds a text node holding 1 after the text and keeps the note itself as a
        // FOOTNOTE block after that node.
        ContentElement mark = (ContentElement) p.getChild(1);
        assertEquals("1", mark.getText());
        assertNotEquals(BlockElement.FOOTNOTE, mark.getType());
        assertEquals(BlockElement.FOOTNOTE, p.getChild(2).getType());
    }

    @Test
    void aRelativeOffsetMovesOnlyItsOwnTextNotTheTextAfterAFormField() throws Exception {
        // The span moves 30 right and 20 down, yet Q after the input keeps the baseline of X
        // within half a unit and still lies right of R.
        try (PDDocument pdf = pdf("<p>X<span style=\"position:relative;left:30px;top:20px\">R</span>"
                + "<input type=text value=i size=3>Q</p>")) {
            List<TextPosition> glyphs = glyphs(pdf);
            assertEquals(y(glyphs, "X"), y(glyphs, "Q"), 0.5f);
            assertTrue(glyph(glyphs, "Q").getXDirAdj() > glyph(glyphs, "R").getXDirAdj() + 5);
        }
    }
}
