/*
 * Drives the PD4ML renderer end to end. Each test feeds HTML either as files in a per-test
 * temporary directory or through a StringReader, renders into memory, and reads the PDF back with
 * pdfbox to check page counts, text order, colours and fonts. The page helper turns HTML into a
 * file URL, and text extracts all page text in page order. Several tests call getLastRenderInfo
 * after rendering, so each query reflects the most recent render call on that instance. Other
 * tests reuse one instance for a second render to show that settings or state from the first
 * render do not leak into the next.
 */
package org.wellarel.pd4ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Public purposes of PD4ML that the command-line program does not reach: several URLs in one
 * render, the last-render info, dynamic parameters, a merge that keeps only some pages, and the
 * styling and text of a small page (with its debug output).
 */
class PD4MLTest {

    /**
     * JUnit injects a fresh directory before each test, so HTML files written by page never carry
     * over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Writes the HTML as UTF-8 under the given name and returns its file: URL. Writing the same
     * name twice in one test overwrites the earlier file.
     */
    private URL page(String name, String html) throws Exception {
        Path file = dir.resolve(name);
        Files.write(file, html.getBytes(StandardCharsets.UTF_8));
        return file.toUri().toURL();
    }

    /**
     * Loads the PDF bytes with pdfbox and returns the text of every page in order.
     * try-with-resources closes the document even when extraction throws.
     */
    private static String text(byte[] pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void rendersSeveralUrlsAndReportsTheLastRender() throws Exception {
        // The first URL is a bare fragment with no head, so it contributes no title or author.
        URL one = page("one.html", "<p>first document</p>");
        // The page.break tag splits the second document into two pages, so the expected total is 1
        // + 2 = 3 pages.
        URL two = page("two.html", "<html><head><title>Second</title><meta name='author' content='Ann'></head>"
                + "<body><p>second document</p><pd4ml:page.break/><p>its second page</p></body></html>");
        PD4ML pd4ml = new PD4ML();
        // The 800 px width set here is what the last render reports as pd4ml.right.edge.px below.
        pd4ml.setHtmlWidth(800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both URLs are rendered into one PDF in array order.
        pd4ml.render(new URL[] { one, two }, out);

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(3, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            // The first URL's text must come before the second URL's last page.
            assertTrue(text.indexOf("first document") < text.indexOf("its second page"), text);
        }
        // The page total is read back as a Long.
        assertEquals(3L, pd4ml.getLastRenderInfo("pd4ml.total.pages"));
        // The title and author come from the second URL, the only one that has a head.
        assertEquals("Second", pd4ml.getLastRenderInfo("pd4ml.info.title"));
        assertEquals("Ann", pd4ml.getLastRenderInfo("pd4ml.info.author"));
        assertEquals(800L, pd4ml.getLastRenderInfo("pd4ml.right.edge.px"));
    }

    @Test
    void dynamicParamsFillBodyAndHeaderPlaceholders() throws Exception {
        // The $[who] placeholder in the body is filled from the dynamic parameter map.
        URL url = page("p.html", "<p>Dear $[who],</p>");
        PD4ML pd4ml = new PD4ML();
        Map<String, String> params = new HashMap<>();
        params.put("who", "Alice");
        pd4ml.setDynamicParams(params);
        PD4PageMark header = new PD4PageMark();
        header.setAreaHeight(-1);
        // The header mixes a dynamic parameter with the ${page} number placeholder, and both must
        // be substituted on page 1.
        header.setHtmlTemplate("<div>for $[who], page ${page}</div>");
        pd4ml.setPageHeader(header);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(url.toString(), out);

        String text = text(out.toByteArray());
        assertTrue(text.contains("Dear Alice,") && text.contains("for Alice, page 1"), text);
    }

    @Test
    void tocPlaceholderAndTwoLineSubtitle() throws Exception {
        PD4ML pd4ml = new PD4ML();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The style hides every p that is a direct child of a div. The title holds a newline,
        // which the info title must turn into a single space.
        pd4ml.render(new StringReader("<html><head><style>div > p { display: none }</style></head><body>"
                + "<pd4ml:title>Annual\nReport</pd4ml:title><div><pd4ml:toc/><h1>Head</h1><p>hidden</p></div></body></html>"), out);
        // the paragraph after the table of contents is still a child of the div
        assertTrue(!text(out.toByteArray()).contains("hidden"));
        assertEquals("Annual Report", pd4ml.getLastRenderInfo("pd4ml.info.title"));
    }

    @Test
    void mergeFromTheThirdPageKeepsTheLastThreeSourcePages() throws Exception {
        // Builds five pages, "source 1" to "source 5", separated by page breaks.
        StringBuilder five = new StringBuilder("<p>source 1</p>");
        for (int i = 2; i <= 5; i++) {
            five.append("<pd4ml:page.break/><p>source ").append(i).append("</p>");
        }
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader(five.toString()), source);

        PD4ML pd4ml = new PD4ML();
        // Start 3 with end -1 keeps source pages 3 to 5, as the assertions below check. The true
        // flag places them after the rendered page, giving 1 + 3 = 4 pages.
        pd4ml.merge(new ByteArrayInputStream(source.toByteArray()), 3, -1, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<p>generated</p>"), out);

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(4, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("source 3") && text.contains("source 5"), text);
            assertTrue(!text.contains("source 1") && !text.contains("source 2"), text);
            // The generated page comes first and the merged pages follow it.
            assertTrue(text.indexOf("generated") < text.indexOf("source 3"), text);
        }
    }

    @Test
    void inheritDashMatchSelectorsUnencodableTextAndDebugStyleText() throws Exception {
        PD4ML pd4ml = new PD4ML();
        // With debug info on, the renderer prints style and script text to System.out, so stdout
        // is swapped for a buffer here.
        pd4ml.enableDebugInfo();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream debug = new ByteArrayOutputStream();
        // The original stream is restored in finally, so a failing render cannot leave later tests
        // writing into the buffer.
        PrintStream stdout = System.out;
        // Autoflush is on and the encoding is UTF-8 so the buffer can be decoded with the same
        // charset at once.
        System.setOut(new PrintStream(debug, true, "UTF-8"));
        try {
            pd4ml.render(new StringReader("<html><head><style>p[lang|=en]{color:#ff00ff}</style><script>go(1)</script></head>"
                    + "<body><div style='color:#0000ff'><p style='color:inherit'>P</p></div>"
                    + "<div style='font-weight:bold'><span style='font-weight:inherit'>W</span></div>"
                    + "<p lang='en-US'>L</p><p>A \u263a B</p>"), out);
        } finally {
            System.setOut(stdout);
        }
        String printed = debug.toString("UTF-8");
        // The debug output must carry both the raw style rule and the script body.
        assertTrue(printed.contains("p[lang|=en]{color:#ff00ff}") && printed.contains("go(1)"), printed);

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            PDPage page = doc.getPage(0);
            // ISO-8859-1 maps each content byte to one char, so the regexes below match the raw
            // PDF operators.
            String content = new String(page.getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
            // each text's colour is the last rg before it ([^gQ]: no other rg, same q...Q)
            assertTrue(Pattern.compile("0\\.0 0\\.0 1\\.0 rg[^gQ]*\\(P\\) Tj").matcher(content).find(), content);
            // lang 'en-US' matches [lang|=en] because it starts with "en-", so L gets #ff00ff,
            // which is 1.0 0.0 1.0 rg.
            assertTrue(Pattern.compile("1\\.0 0\\.0 1\\.0 rg[^gQ]*\\(L\\) Tj").matcher(content).find(), content);
            // Captures the font resource name selected just before W is shown.
            Matcher w = Pattern.compile("/(F\\d+) \\d+ Tf\\s+\\(W\\) Tj").matcher(content);
            assertTrue(w.find(), content);
            // The span inherits bold from its div, so its font must resolve to Helvetica-Bold.
            assertEquals("Helvetica-Bold", page.getResources().getFont(COSName.getPDFName(w.group(1))).getName());
            // the Windows-1252 stream carries what its encoder gives for a character it lacks
            assertTrue(new PDFTextStripper().getText(doc).contains("A ? B"));
        }
    }

    @Test
    void instanceReusedAfterReadersRendersTheNextUrl() throws Exception {
        URL two = page("two.html", "<p>second document</p>");
        PD4ML pd4ml = new PD4ML();
        // A first render from a reader array, with the URL as third argument, goes to a discarded
        // stream. The same instance then renders the URL on its own, and that output must hold the
        // URL's text.
        pd4ml.render(new StringReader[] { new StringReader("<p>first document</p>") }, new ByteArrayOutputStream(), two);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(two, out);

        assertTrue(text(out.toByteArray()).contains("second document"));
    }

    @Test
    void oddRangeCompressedTiffAndAHeaderOfTheFirstPageOnly() throws Exception {
        String three = "<p>page A</p><pd4ml:page.break/><p>page B</p><pd4ml:page.break/><p>page C</p>";
        PD4ML pd4ml = new PD4ML();
        // Of three pages, "odd" keeps pages 1 and 3 only.
        pd4ml.outputRange("odd");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader(three), out);
        String text = text(out.toByteArray());
        assertTrue(text.contains("page A") && text.contains("page C") && !text.contains("page B"), text);

        // The same instance switches to compressed TIFF output.
        pd4ml.outputFormat("tiffcomp");
        out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<p>image</p>"), out);
        // A TIFF file starts with its byte-order mark, and "MM" marks big-endian data.
        assertEquals("MM", new String(out.toByteArray(), 0, 2, StandardCharsets.ISO_8859_1));

        // This header returns a template for page 1 only and null for every other page.
        PD4PageMark header = new PD4PageMark() {
            public String getHtmlTemplate(int page) {
                return page == 1 ? "<b>first page head</b>" : null;
            }
        };
        // A fixed 30-unit area for the header, unlike the -1 used above.
        header.setAreaHeight(30);
        pd4ml = new PD4ML();
        pd4ml.setPageHeader(header);
        out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<p>one page</p>"), out);
        assertTrue(text(out.toByteArray()).contains("first page head"));
    }

    @Test
    void aReusedInstanceLaysOutAtItsOwnWidthAfterAdjustingIt() throws Exception {
        PD4ML pd4ml = new PD4ML();
        // The instance's own width is 600, and adjustHtmlWidth is turned on.
        pd4ml.setHtmlWidth(600);
        pd4ml.adjustHtmlWidth();
        // The first render holds a 1500 px wide div, so the layout width can widen for this
        // render.
        pd4ml.render(new StringReader("<div style='width:1500px'>wide</div>"), new ByteArrayOutputStream());
        pd4ml.render(new StringReader("<p>narrow</p>"), new ByteArrayOutputStream());
        // After the narrow second render the right edge is back at 600, so the widened width was
        // not kept on the instance.
        assertEquals(600L, pd4ml.getLastRenderInfo("pd4ml.right.edge.px"));
    }
}
