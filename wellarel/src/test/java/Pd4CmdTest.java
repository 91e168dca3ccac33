import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command-line program as a user does, each run in its own JVM (its options live in
 * static fields), and reads its PDFs back.
 */
class Pd4CmdTest {

    @TempDir
    static Path dir;

    static Path html;

    @BeforeAll
    static void page() throws Exception {
        html = dir.resolve("page.html");
        Files.write(html, ("<html><head><title>Report</title></head><body>"
                + "<h1>Quarterly report</h1><p>First page text.</p>"
                + "<pd4ml:page.break/><p>Second page text.</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "Pd4Cmd"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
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

        assertEquals("2", run("-tools", pdf.toString(), "-printpagenum").trim());
        run("-tools", pdf.toString(), "-password", "secret", "-permissions", "4", "-pagerange", "2", "-out", locked.toString());
        try (PDDocument doc = Loader.loadPDF(locked.toFile(), "secret")) {
            assertTrue(doc.isEncrypted());
            assertEquals(1, doc.getNumberOfPages());
            assertTrue(new PDFTextStripper().getText(doc).contains("Second page text."));
        }
    }

    @Test
    void rejectsBadGeometryOptions() throws Exception {
        assertTrue(run(html.toString(), "800", "A44").contains("Invalid page format: A44"));
        assertTrue(run(html.toString(), "800", "-insets", "5,5,5").contains("Invalid page insets"));
        assertTrue(run(html.toString(), "800", "-multicolumn", "3").contains("Invalid multicolumn definition"));
    }
}
