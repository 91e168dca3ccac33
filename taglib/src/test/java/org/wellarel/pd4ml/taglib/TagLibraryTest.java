/*
 * Starts the example web application once for all tests and checks three of its pages over HTTP.
 * doc.jsp must come back as a two-page PDF attachment with header, footer and page background.
 * plain.jsp must show its body as HTML when the transform is off. forward.jsp must redirect to the
 * servlet that serves the saved request. start sets the static fields that get and pageCount read,
 * so it must run before any test.
 */
package org.wellarel.pd4ml.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.wellarel.pd4ml.PD4Document;

/**
 * Runs the tag library in an embedded JSP container on the loopback address.
 */
class TagLibraryTest {

    private static Tomcat tomcat;
    private static int port;
    private static Path workDir;

    @BeforeAll
    static void start() throws Exception {
        workDir = Files.createTempDirectory("taglib-test");
        // Port 0 lets the connector bind any free port, and the real port is read back once the
        // server runs.
        tomcat = ExampleServer.start(0, workDir);
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static HttpURLConnection get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so the forward test can see the 302 and its Location itself.
        con.setInstanceFollowRedirects(false);
        return con;
    }

    private static int pageCount(byte[] pdf) throws Exception {
        // PD4Document reads from a URL, so the bytes are first written to a file in the work
        // folder; nanoTime keeps the names of successive calls apart.
        Path file = workDir.resolve("out" + System.nanoTime() + ".pdf");
        Files.write(file, pdf);
        return new PD4Document(file.toUri().toURL(), null).getNumberOfPages();
    }

    @Test
    void transformRendersTheBodyAsAnAttachedPdf() throws Exception {
        HttpURLConnection con = get("/doc.jsp");
        assertEquals(200, con.getResponseCode());
        assertEquals("application/pdf", con.getContentType());
        assertEquals("attachment; filename=my_doc.pdf", con.getHeaderField("Content-disposition"));
        byte[] body;
        try (InputStream in = con.getInputStream()) {
            body = in.readAllBytes();
        }
        // Every PDF file starts with the five header bytes %PDF-.
        assertTrue(new String(body, 0, 5, "ISO-8859-1").equals("%PDF-"));
        assertEquals(2, pageCount(body));
        try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(body)) {
            String text = new org.apache.pdfbox.text.PDFTextStripper().getText(doc);
            // the header tag's body is the page header, the footer tag's the footer
            assertTrue(text.contains("Page 2") && text.contains("footer"), text);
            // the header's page background, with no watermark set
            java.awt.image.BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(doc).renderImage(0, 0.25f);
            // Page 0 is rendered at a quarter of its size; the pixel near the top-left corner,
            // with alpha masked off, must be the header's background colour 0xFFFFCC.
            assertEquals(0xFFFFCC, page.getRGB(2, 2) & 0xFFFFFF);
        }
    }

    @Test
    void disabledTransformShowsTheBodyAndTheRestOfThePage() throws Exception {
        try (InputStream in = get("/plain.jsp").getInputStream()) {
            String page = new String(in.readAllBytes(), "ISO-8859-1");
            assertTrue(page.contains("Shown as HTML") && page.contains("After the tag"), page);
        }
    }

    @Test
    void forwardModeRedirectsToTheServletThatRendersTheSavedRequest() throws Exception {
        HttpURLConnection con = get("/forward.jsp");
        // forward.jsp answers with a redirect rather than the PDF itself.
        assertEquals(302, con.getResponseCode());
        String location = con.getHeaderField("Location");
        assertTrue(location.contains("/pd4forward"), location);

        // the session travels in the rewritten URL
        HttpURLConnection served = get(location.substring(location.indexOf("/pd4forward")));
        assertEquals(200, served.getResponseCode());
        assertEquals("application/pdf", served.getContentType());
        // Here the file name comes quoted, unlike the unquoted name of the direct transform.
        assertTrue(served.getHeaderField("Content-disposition").contains("\"saved.pdf\""));
        try (InputStream in = served.getInputStream()) {
            byte[] body = in.readAllBytes();
            // The saved request renders as a single page.
            assertEquals(1, pageCount(body));
            try (org.apache.pdfbox.pdmodel.PDDocument doc = org.apache.pdfbox.Loader.loadPDF(body)) {
                String text = new org.apache.pdfbox.text.PDFTextStripper().getText(doc);
                // the saved request keeps the header and footer the page set
                assertTrue(text.contains("HDR 1/1") && text.contains("FOOT 1"), text);
            }
        }
    }
}
