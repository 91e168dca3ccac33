/*
 * Checks the command-line converter end to end: each test launches it through run with an HTML
 * file or URL, a width and options, then opens the written PDF or image with PDFBox to verify
 * pages, size, text, outline, annotations, fonts, rendered colours, metadata and encryption, or
 * compares what the program printed. Several tests use the -tools mode, which takes an existing
 * PDF and reports on it, cuts pages, merges files or re-encrypts it. Every written file goes into
 * one temporary directory shared by the class, so each test uses its own file names.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the command-line program as a user does, each run in its own JVM (its options live in
 * static fields), and reads its PDFs back.
 */
class Pd4CmdTest {

    /**
     * Static, so one directory serves every test and the page written once in page() stays
     * available to all of them.
     */
    @TempDir
    static Path dir;

    static Path html;

    @BeforeAll
    static void page() throws Exception {
        // The shared page has a title, a heading and one explicit page break, so it renders as two
        // pages, a count several tests rely on.
        html = dir.resolve("page.html");
        Files.write(html, ("<html><head><title>Report</title></head><body>"
                + "<h1>Quarterly report</h1><p>First page text.</p>"
                + "<pd4ml:page.break/><p>Second page text.</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String run(String... args) throws Exception {
        // Starts a fresh JVM from the running Java installation with the test classpath, headless
        // so no display is needed, and runs the class Pd4Cmd with the given arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "Pd4Cmd"));
        cmd.addAll(Arrays.asList(args));
        // Error output is merged into standard output so that usage and error messages can be
        // checked through the returned string.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so the child cannot stall on a full pipe; the
        // exit code is ignored and each test judges the run by its output and files.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private static String text(Path pdf, String password) throws Exception {
        try (PDDocument doc = password == null ? Loader.loadPDF(pdf.toFile()) : Loader.loadPDF(pdf.toFile(), password)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    void convertsHtmlToPdfOfTheGivenFormat() throws Exception {
        Path pdf = dir.resolve("a.pdf");
        // A4 is 595 x 842 points; LANDSCAPE swaps them, so the media box must be 842 wide and 595
        // high.
        run(html.toString(), "800", "A4", "-orientation", "LANDSCAPE", "-out", pdf.toString());
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            assertEquals(2, doc.getNumberOfPages());
            PDRectangle box = doc.getPage(0).getMediaBox();
            assertEquals(842, Math.round(box.getWidth()));
            assertEquals(595, Math.round(box.getHeight()));
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Quarterly report") && text.contains("Second page text."), text);
        }
    }

    @Test
    void headerAndFooterCarryPageNumbers() throws Exception {
        Path pdf = dir.resolve("marks.pdf");
        // $[page] and $[total] are filled per page, so the second page's header reads "head 2 of
        // 2" and the first footer "foot 1".
        run(html.toString(), "800", "-header", "<div>head $[page] of $[total]</div>",
                "-footer", "<div>foot $[page]</div>", "-out", pdf.toString());
        String text = text(pdf, null);
        assertTrue(text.contains("head 2 of 2") && text.contains("foot 1"), text);
    }

    @Test
    void toolsModeReportsAndResavesWithAPassword() throws Exception {
        Path pdf = dir.resolve("t.pdf");
        Path locked = dir.resolve("locked.pdf");
        run(html.toString(), "800", "-author", "Ann", "-out", pdf.toString());

        // -printpagenum prints only the page count, here 2 for the shared page.
        assertEquals("2", run("-tools", pdf.toString(), "-printpagenum").trim());
        // Re-saves page 2 alone, encrypted with the password secret and permission value 4; it is
        // opened below with that password.
        run("-tools", pdf.toString(), "-password", "secret", "-permissions", "4", "-pagerange", "2", "-out", locked.toString());
        try (PDDocument doc = Loader.loadPDF(locked.toFile(), "secret")) {
            assertTrue(doc.isEncrypted());
            assertEquals(1, doc.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(doc).contains("Second page text."));
        }
        Path even = dir.resolve("even.pdf");
        // "even" keeps only even pages; of the two pages only the second survives, so the heading
        // from page 1 must be gone.
        run("-tools", pdf.toString(), "-pagerange", "even", "-out", even.toString());
        String text = text(even, null);
        assertTrue(text.contains("Second page text.") && !text.contains("Quarterly report"), text);
    }

    @Test
    void rejectsBadGeometryOptions() throws Exception {
        // Each bad value must produce its message on the program's output, since run only sees
        // what the program prints.
        assertTrue(run(html.toString(), "800", "A44").contains("Invalid page format: A44"));
        assertTrue(run(html.toString(), "800", "-insets", "5,5,5").contains("Invalid page insets"));
        assertTrue(run(html.toString(), "800", "-multicolumn", "3").contains("Invalid multicolumn definition"));
        // -insets with no value prints usage text, which includes the example form of the option.
        assertTrue(run(html.toString(), "800", "-insets").contains("-insets 5,10,5,5,mm"));
    }

    /** Left edge and baseline (from the top) of the first text run starting with word, in points. */
    private static float[] origin(PDDocument doc, String word) throws IOException {
        // Stays {0, 0} when no run starts with the word; the at[0] == 0 test makes only the first
        // matching run count.
        float[] at = new float[2];
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String text, List<TextPosition> positions) {
                if (text.startsWith(word) && at[0] == 0) {
                    // The direction-adjusted coordinates measure y down from the top edge,
                    // matching the insets checked by the caller.
                    at[0] = positions.get(0).getXDirAdj();
                    at[1] = positions.get(0).getYDirAdj();
                }
            }
        };
        stripper.getText(doc);
        return at;
    }

    private static Path write(String name, String html) throws IOException {
        return Files.write(dir.resolve(name), html.getBytes(StandardCharsets.UTF_8));
    }

    private static Path fivePages(String name) throws IOException {
        // Five single-paragraph pages labelled source 1 to source 5, so page selection and merge
        // order can be read back from the text.
        StringBuilder sb = new StringBuilder("<p>source 1</p>");
        for (int i = 2; i <= 5; i++) {
            sb.append("<pd4ml:page.break/><p>source ").append(i).append("</p>");
        }
        return write(name, sb.toString());
    }

    @Test
    void insetsInMillimetresPlaceTheTextAndFitAPageKeepsOnePage() throws Exception {
        // 151 short paragraphs; with -fitapage the test expects all of them on a single page.
        StringBuilder sb = new StringBuilder("<p>Top line</p>");
        for (int i = 0; i < 150; i++) {
            sb.append("<p>line ").append(i).append("</p>");
        }
        Path pdf = dir.resolve("geometry.pdf");
        run(write("long.html", sb.toString()).toString(), "800", "A4", "-insets", "50,50,20,20,mm", "-fitapage",
                "-out", pdf.toString());
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            assertEquals(1, doc.getNumberOfPages());
            float[] at = origin(doc, "Top line");
            // 50 mm = 141.7 pt from the left and top page edges
            assertEquals(141.7, at[0], 1.0);
            // The baseline must fall within about 28 pt below the top inset, the room taken by the
            // first line.
            assertTrue(at[1] > 141.7 && at[1] < 170, "baseline " + at[1]);
        }
    }

    @Test
    void contentOptionsShapeAPageFetchedWithCookies() throws Exception {
        // Synchronized because the server handler runs on a server thread while the test thread
        // reads the list afterwards.
        List<String> cookies = Collections.synchronizedList(new ArrayList<>());
        // Port 0 asks the system for a free port, read back through getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            // The page is sent as ISO-8859-1 bytes with no charset header, so "Café" decodes
            // correctly only through the -encoding option.
            byte[] body = ("<html><body><h1>Caf\u00e9 menu</h1><p class='draft'>draft note</p><p class='aside'>aside note</p>"
                    + "<p>Dear $[who], see <a href='http://example.com/'>the site</a>.</p><h2>Prices</h2>"
                    + "<form><input type='text' name='dish' value='soup'></form></body></html>")
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        Path pdf = dir.resolve("content.pdf");
        try {
            // Both -addstyle rules hide their paragraphs, -param fills $[who], HEADINGS turns h1
            // and h2 into a nested outline, -nohyperlinks drops the link, -pdfforms turns the
            // input into a form field and -cookie sends user=ann.
            run("http://127.0.0.1:" + server.getAddress().getPort() + "/menu.html", "800", "-encoding", "ISO-8859-1",
                    "-addstyle", ".draft {display: none}", "-addstyle", ".aside {display: none}", "-param", "who", "Ann",
                    "-bookmarks", "HEADINGS", "-nohyperlinks", "-pdfforms", "-cookie", "user", "ann", "-out", pdf.toString());
        } finally {
            // Stopped in finally so a failed run does not leave the server listening.
            server.stop(0);
        }
        // Exactly one request was made, carrying only the given cookie.
        assertEquals(List.of("user=ann"), cookies);
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Caf\u00e9 menu") && text.contains("Dear Ann, see the site."), text);
            assertFalse(text.contains("draft note") || text.contains("aside note"), text);
            PDOutlineItem top = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            assertEquals("Caf\u00e9 menu", top.getTitle());
            assertEquals("Prices", top.getFirstChild().getTitle());
            assertEquals("dish", doc.getDocumentCatalog().getAcroForm().getFields().get(0).getPartialName());
            // the only annotation left is the form field's widget: no link
            assertEquals(1, doc.getPage(0).getAnnotations().size());
            assertEquals("Widget", doc.getPage(0).getAnnotations().get(0).getSubtype());
        }
    }

    @Test
    void emptyNamedAnchorsAreLinkTargetsAndBookmarksAndInputValuesTakeParams() throws Exception {
        Path pdf = dir.resolve("anchors.pdf");
        // The first anchor has a title and the second none; an empty <a name> still has to serve
        // as link target and bookmark.
        run(write("anchors.html", "<a name='top' title='Top'></a><p><a href='#e1'>L1</a> <input value='$[who]'></p>"
                + "<pd4ml:page.break/><p><a name='e1'></a>after</p>").toString(), "800",
                "-bookmarks", "ANCHORS", "-param", "who", "Alice", "-out", pdf.toString());
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            // The named destination e1 must point at the second page, where its anchor sits after
            // the page break.
            PDPageDestination e1 = (PDPageDestination) doc.getDocumentCatalog().getNames().getDests().getValue("e1");
            assertEquals(1, doc.getPages().indexOf(e1.getPage()));
            PDAnnotationLink link = (PDAnnotationLink) doc.getPage(0).getAnnotations().get(0);
            // The link on the first page must resolve to the very same destination object.
            assertEquals(e1.getCOSObject(), ((PDActionGoTo) link.getAction()).getDestination().getCOSObject());
            PDOutlineItem first = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            // ANCHORS bookmarks use the title attribute when there is one and otherwise the anchor
            // name.
            assertEquals("Top", first.getTitle());
            assertEquals("e1", first.getNextSibling().getTitle());
            String text = new PDFTextStripper().getText(doc);
            // $[who] in an input's value is replaced as in body text.
            assertTrue(text.contains("Alice") && !text.contains("$[who]"), text);
        }
    }

    private static boolean dejaVuEmbedded(Path pdf) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            // Names are matched by containment because an embedded subset's font name can carry a
            // prefix before the family name.
            for (COSName name : doc.getPage(0).getResources().getFontNames()) {
                PDFont font = doc.getPage(0).getResources().getFont(name);
                if (font.getName().contains("DejaVuSans")) {
                    // The Greek letters must also extract as text, whether the font is embedded or
                    // only referenced.
                    assertTrue(new PDFTextStripper().getText(doc).contains("Greek \u03b1\u03b2\u03b3"));
                    return font.isEmbedded();
                }
            }
        }
        throw new AssertionError("no DejaVu Sans font in " + pdf);
    }

    @Test
    void ttfFontsAreEmbeddedUnlessReferencesOnly() throws Exception {
        Path fonts = Path.of("/usr/share/fonts/truetype/dejavu");
        // Skipped, not failed, on systems without the Debian font directory.
        assumeTrue(Files.exists(fonts.resolve("DejaVuSans.ttf")), "Debian DejaVu fonts are not installed");
        Path conf = Files.createDirectories(dir.resolve("fontconf"));
        Files.write(conf.resolve("pd4fonts.properties"),
                ("font.dir.location=" + fonts + "\ndejavu\\ sans=DejaVuSans.ttf\n").getBytes(StandardCharsets.ISO_8859_1));
        Path page = write("greek.html", "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'></head>"
                + "<body><p style='font-family: DejaVu Sans'>Greek \u03b1\u03b2\u03b3</p></body></html>");
        Path embedded = dir.resolve("embedded.pdf");
        Path referenced = dir.resolve("referenced.pdf");
        run(page.toString(), "800", "-ttf", conf.toString(), "-out", embedded.toString());
        run(page.toString(), "800", "-ttf", conf.toString(), "-ttfrefsonly", "-out", referenced.toString());
        // The same page is converted twice; only -ttfrefsonly changes whether the font file goes
        // into the PDF.
        assertTrue(dejaVuEmbedded(embedded));
        assertFalse(dejaVuEmbedded(referenced));
    }

    private static int rgb(Path pdf, int x, int y) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            // Scale 1 renders at 72 dpi, so a pixel coordinate equals a point on the page; the
            // alpha byte is masked off.
            BufferedImage image = new PDFRenderer(doc).renderImage(0, 1f);
            return image.getRGB(x, y) & 0xffffff;
        }
    }

    @Test
    void backgroundColourImageAndWatermarkArePainted() throws Exception {
        Path red = dir.resolve("red.png");
        Path blue = dir.resolve("blue.png");
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            // Fills all 64 pixels of the 8 x 8 image row by row; the same image is refilled blue
            // below.
            image.setRGB(i % 8, i / 8, 0xff0000);
        }
        javax.imageio.ImageIO.write(image, "png", red.toFile());
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, 0x0000ff);
        }
        javax.imageio.ImageIO.write(image, "png", blue.toFile());
        Path coloured = dir.resolve("coloured.pdf");
        Path tiled = dir.resolve("tiled.pdf");
        // The colour run also places a watermark from the blue image; the tiled run uses the red
        // image as the page background.
        run(html.toString(), "800", "-bgcolor", "#ffeecc", "-watermark", "file:" + blue + ",100,100,200,150,50",
                "-out", coloured.toString());
        run(html.toString(), "800", "-bgimage", "file:" + red, "-out", tiled.toString());

        assertEquals(0xffeecc, rgb(coloured, 20, 400));
        int mark = rgb(coloured, 200, 175); // half-transparent blue over the background
        // Blended blue: the blue channel must exceed red by over 60 while red stays above 60,
        // which pure blue and the pale background alone both fail.
        assertTrue((mark & 0xff) > (mark >> 16) + 60 && (mark >> 16) > 60, Integer.toHexString(mark));
        assertEquals(0xff0000, rgb(tiled, 20, 400));
    }

    @Test
    void authorTitleAndPermissionsAreWrittenEncrypted() throws Exception {
        Path pdf = dir.resolve("meta.pdf");
        // Permission value 4 is the print bit of the PDF permission flags.
        run(html.toString(), "800", "-author", "Ann", "-title", "Plan", "-permissions", "4", "-password", "secret",
                "-out", pdf.toString());
        // Opened without a password, the file yields user access only: printing allowed, modifying
        // and owner rights denied.
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            assertTrue(doc.isEncrypted());
            AccessPermission access = doc.getCurrentAccessPermission();
            assertTrue(access.canPrint());
            assertFalse(access.canModify() || access.isOwnerPermission());
            PDDocumentInformation info = doc.getDocumentInformation();
            assertEquals("Ann", info.getAuthor());
            assertEquals("Plan", info.getTitle());
        }
        // The -password value is the owner password, which grants owner permission.
        try (PDDocument doc = Loader.loadPDF(pdf.toFile(), "secret")) {
            assertTrue(doc.getCurrentAccessPermission().isOwnerPermission());
        }
    }

    @Test
    void permissionsWithoutPasswordHaveNoOwnerPasswordAndToolsModeKeepsThem() throws Exception {
        Path locked = dir.resolve("p4.pdf");
        Path merged = dir.resolve("p4merged.pdf");
        // Permissions given without a password still encrypt the file; "empty" is refused as a
        // password, while the tools run below reads the file with none.
        run(html.toString(), "800", "-permissions", "-3900", "-out", locked.toString());
        assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(locked.toFile(), "empty").close());

        // Merging the file with itself doubles two pages to four, and the result keeps the
        // encryption and the exact permission value.
        run("-tools", locked.toString(), "-merge", locked.toString(), "after", "-out", merged.toString());
        try (PDDocument doc = Loader.loadPDF(merged.toFile())) {
            assertEquals(4, doc.getNumberOfPages());
            assertTrue(doc.isEncrypted());
            assertEquals(-3900, doc.getEncryption().getPermissions());
        }
    }

    @Test
    void reportPrintsPagesPermissionsAuthorAndTitle() throws Exception {
        String out = run(html.toString(), "800", "-author", "Ann", "-printpagenum", "-printpermissions", "-printauthor",
                "-printtitle", "-out", dir.resolve("report.pdf").toString());
        // Each requested value is printed on its own line, split on any line break so the platform
        // separator does not matter; the title comes from the page's <title>.
        assertEquals(List.of("2", "0xfffffffc", "Ann", "Report"), Arrays.asList(out.trim().split("\\R")));
    }

    @Test
    void pageRangeImageFormatAndMergeWithAnAbsolutePath() throws Exception {
        Path five = fivePages("five.html");
        Path fivePdf = dir.resolve("five.pdf");
        Path range = dir.resolve("range.pdf");
        Path merged = dir.resolve("merged.pdf");
        Path png = dir.resolve("page.png");
        run(five.toString(), "800", "-out", fivePdf.toString());
        // Ranges and single pages combine: 2-3,5 keeps sources 2, 3 and 5.
        run(five.toString(), "800", "-pagerange", "2-3,5", "-out", range.toString());
        // after appends the five pages behind the shared page's two, giving seven.
        run(html.toString(), "800", "-merge", fivePdf.toAbsolutePath().toString(), "after", "-out", merged.toString());
        // png24 writes an image instead of a PDF, 800 pixels wide like the width argument.
        run(html.toString(), "800", "-outformat", "png24", "-out", png.toString());

        String text = text(range, null);
        assertTrue(text.contains("source 2") && text.contains("source 3") && text.contains("source 5"), text);
        assertFalse(text.contains("source 1") || text.contains("source 4"), text);
        try (PDDocument doc = Loader.loadPDF(merged.toFile())) {
            assertEquals(7, doc.getNumberOfPages());
            text = new PDFTextStripper().getText(doc);
            assertTrue(text.indexOf("Second page text.") < text.indexOf("source 1"), text);
        }
        assertEquals(800, javax.imageio.ImageIO.read(png.toFile()).getWidth());
    }

    @Test
    void toolsModeMergesProtectedFilesAndEditsTheInfo() throws Exception {
        Path body = dir.resolve("body.pdf");
        Path cover = dir.resolve("cover.pdf");
        Path result = dir.resolve("joined.pdf");
        run(html.toString(), "800", "-password", "one", "-out", body.toString());
        run(write("cover.html", "<p>Cover sheet</p>").toString(), "800", "-password", "two", "-out", cover.toString());

        // Each input has its own password: -readpassword opens the main file and -mergepassword
        // the merged one; -printtitle prints the new title.
        String out = run("-tools", body.toString(), "-readpassword", "one", "-merge", cover.toString(), "before",
                "-mergepassword", "two", "-author", "Zed", "-title", "Joined", "-printtitle", "-out", result.toString());
        assertEquals("Joined", out.trim());
        try (PDDocument doc = Loader.loadPDF(result.toFile())) {
            // before puts the one-page cover ahead of the two body pages.
            assertEquals(3, doc.getNumberOfPages());
            assertEquals("Zed", doc.getDocumentInformation().getAuthor());
            assertEquals("Joined", doc.getDocumentInformation().getTitle());
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.indexOf("Cover sheet") < text.indexOf("Quarterly report"), text);
        }
    }
}
