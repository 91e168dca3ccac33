/*
 * Runs PD4Browser's main in a separate headless JVM with an HTML file URI and a PDF path. It
 * checks that the process exits with status 0, then reads the PDF with PDFBox to confirm the
 * heading text is in it.
 */
package org.wellarel.pd4ml.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's headless conversion: a source and a destination convert without a GUI and end
 * the program, so it runs in a JVM of its own.
 */
class PD4BrowserTest {

    @Test
    void sourceAndDestinationConvertWithoutAWindow(@TempDir Path dir) throws Exception {
        Path html = dir.resolve("page.html");
        Path pdf = dir.resolve("page.pdf");
        Files.write(html, "<html><body><h1>Converted headless</h1></body></html>".getBytes(StandardCharsets.UTF_8));

        // The child uses the same java binary and class path as the test JVM, so it sees the same
        // classes, and it runs in the temp directory.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                PD4Browser.class.getName(), html.toUri().toString(), pdf.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading the merged output until end of stream keeps the child from blocking on a full
        // pipe before waitFor is reached.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());

        // PDFTextStripper pulls all page text, so the check passes wherever the heading lands on
        // the page.
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Converted headless"));
        }
    }
}
