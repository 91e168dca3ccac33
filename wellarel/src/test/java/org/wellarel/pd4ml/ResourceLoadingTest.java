/*
 * Renders HTML through PD4ML into an in-memory PDF and reads it back with PDFBox, to check that
 * images, SVG, MIME includes, attachments and pages fetched over HTTP reach the output. Test
 * images are made with ImageIO at distinct sizes and written into a JUnit temporary directory.
 * render passes that directory's URL as the base, so relative sources resolve there. images lists
 * the sizes of the image XObjects on the first page, and text extracts all page text; the
 * assertions compare against those two. The HTTP test runs a local JDK HttpServer that records
 * each request path together with its Cookie header.
 */
package org.wellarel.pd4ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.html.doc.IncludeElement;

import com.sun.net.httpserver.HttpServer;

/**
 * Resources of a page (images of each format, data:, java: and http: URLs, SVG, MIME includes)
 * rendered through PD4ML and read back from the PDF.
 */
class ResourceLoadingTest {

    /**
     * JUnit creates a fresh directory for each test; render uses it as the base URL for relative
     * sources.
     */
    @TempDir
    Path dir;

    private static byte[] encode(int w, int h, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format, which would leave an
        // empty array, so the test fails at once instead.
        assertTrue(ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out));
        return out.toByteArray();
    }

    private static byte[] ccittTiff(int w, int h) throws IOException {
        // next() throws NoSuchElementException if no TIFF writer is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // CCITT T.6 is a bilevel compression, which is why the image below is created as
        // TYPE_BYTE_BINARY.
        param.setCompressionType("CCITT T.6");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY), null, null), param);
        }
        return out.toByteArray();
    }

    // sizes of the images placed on the first page, sorted
    private static List<String> images(byte[] pdf) throws IOException {
        List<String> sizes = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDResources res = doc.getPage(0).getResources();
            // Only the page's own resources are scanned, so images inside nested form XObjects
            // would not be listed.
            for (COSName name : res.getXObjectNames()) {
                PDXObject x = res.getXObject(name);
                if (x instanceof PDImageXObject) {
                    sizes.add(((PDImageXObject) x).getWidth() + "x" + ((PDImageXObject) x).getHeight());
                }
            }
        }
        // Sorting makes the comparison independent of the order in which the resource names come
        // back.
        Collections.sort(sizes);
        return sizes;
    }

    private static String text(byte[] pdf) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private byte[] render(String html) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader(html), out, dir.toUri().toURL());
        return out.toByteArray();
    }

    @Test
    void imagesOfEachFormatAndSourceAreEmbedded() throws IOException {
        // Every image gets a different width and the same height of 8, so the sorted size list
        // shows which sources were embedded: 10 to 15 come from files and the data URL, and 16
        // comes from the class path.
        Files.write(dir.resolve("a.png"), encode(10, 8, "png"));
        Files.write(dir.resolve("a.jpg"), encode(11, 8, "jpeg"));
        Files.write(dir.resolve("a.gif"), encode(12, 8, "gif"));
        Files.write(dir.resolve("a.bmp"), encode(13, 8, "bmp"));
        Files.write(dir.resolve("a.tif"), ccittTiff(15, 8));
        Files.createDirectories(dir.resolve("cp/icons"));
        Files.write(dir.resolve("cp/icons/j.png"), encode(16, 8, "png"));
        String data = Base64.getEncoder().encodeToString(encode(14, 8, "png"));
        String html = "<html><body><p>images</p>"
            + "<img src='a.png'><img src='a.jpg'><img src='a.gif'><img src='a.bmp'><img src='a.tif'>"
            + "<img src='data:image/png;base64," + data + "'><img src='java:/icons/j.png'>"
            + "</body></html>";

        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        byte[] pdf;
        // The cp directory is put on a class loader that delegates to the saved one, and that
        // loader is made the thread's context loader for the render, so the java: URL can find
        // icons/j.png. The finally block restores the saved loader even when rendering throws.
        try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.resolve("cp").toUri().toURL() }, saved)) {
            thread.setContextClassLoader(cl);
            pdf = render(html);
        } finally {
            thread.setContextClassLoader(saved);
        }

        // Seven sizes for seven img tags: each source is embedded exactly once.
        assertEquals(List.of("10x8", "11x8", "12x8", "13x8", "14x8", "15x8", "16x8"), images(pdf));
    }

    @Test
    void svgAndMimeIncludesAreDrawn() throws IOException {
        Files.write(dir.resolve("pic.svg"), ("<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'>"
            + "<rect width='40' height='20' fill='red'/><text x='2' y='15'>svgfile</text></svg>")
            .getBytes(StandardCharsets.UTF_8));
        // The html part is quoted-printable, where =3D decodes to '=', so the style attribute only
        // comes out well formed if the part is decoded.
        String mht = "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/related; boundary=\"XX\"\r\n\r\n"
            + "--XX\r\nContent-Type: text/html; charset=\"us-ascii\"\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "<p style=3D\"color: red\">from mht</p>\r\n"
            + "--XX--\r\n";
        Files.write(dir.resolve("part.mht"), mht.getBytes(StandardCharsets.US_ASCII));
        String html = "<html><body>"
            + "<svg width='50' height='30'><circle cx='15' cy='15' r='10' fill='blue'/>"
            + "<text x='30' y='20'>inline</text></svg>"
            + "<img src='pic.svg'>"
            + "<pd4ml:include src='" + dir.resolve("part.mht").toUri() + "'>"
            + "</body></html>";

        String text = text(render(html));

        // All three texts must appear; the extracted text is passed as the failure message.
        assertTrue(text.contains("inline") && text.contains("svgfile") && text.contains("from mht"), text);
    }

    /**
     * An inline include in the byte-header form: a header of header_length bytes, a text region
     * (skipped by flag 1), a MIME html region and the image data of its cid: part.
     */
    @Test
    void byteHeaderIncludeShowsItsHtmlAndItsImage() throws IOException {
        byte[] text = "skipped text".getBytes(StandardCharsets.US_ASCII);
        // The html region ends with the headers of the image part, so the base64 image bytes
        // appended right after it become that part's body.
        byte[] html = ("MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"XX\"\r\n\r\n"
            + "--XX\r\nContent-Type: text/html\r\n\r\n<p>from the header form</p><img src=\"cid:pic1@example\">\r\n"
            + "--XX\r\nContent-Type: image/png\r\nContent-ID: <pic1@example>\r\nContent-Transfer-Encoding: base64\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII);
        byte[] image = Base64.getEncoder().encode(encode(17, 9, "png"));
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // The header holds the lengths of the text and html regions that follow it. The byte casts
        // keep only the low bytes, so the text must stay under 256 bytes and the html under 65536.
        blob.write(new byte[] {2, 0, 1, 0, 0, 0, 0, 0, 24, 0, (byte) text.length, 0,
            (byte) html.length, (byte) (html.length >> 8), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        blob.write(text);
        blob.write(html);
        blob.write(image);

        // The whole blob is passed base64-encoded as the body of the include element, with no src
        // attribute.
        byte[] pdf = render("<html><body><pd4ml:include>"
            + Base64.getEncoder().encodeToString(blob.toByteArray()) + "</pd4ml:include></body></html>");

        assertTrue(text(pdf).contains("from the header form"), text(pdf));
        // The cid: reference must resolve to the part with the matching Content-ID, so the 17x9
        // image is the only image on the page.
        assertEquals(List.of("17x9"), images(pdf));
    }

    @Test
    void quotedPrintableSoftBreaksAFinalEqualsSignAndASkippedPlainPart() throws IOException {
        // A '=' with nothing after it stays literal, while '=' followed by a newline is a soft
        // line break and is removed.
        assertEquals("a=", IncludeElement.decodeQuotedPrintable("a="));
        assertEquals("a", IncludeElement.decodeQuotedPrintable("a=\n"));
        // This message uses bare LF line endings, unlike the CRLF form above.
        String mht = "MIME-Version: 1.0\nContent-Type: multipart/related; boundary=\"XX\"\n\n"
            + "--XX\nContent-Type: text/plain\n\nplain part\n"
            + "--XX\nContent-Type: text/html\nContent-Transfer-Encoding: quoted-printable\n\n"
            + "<p>soft=\nbreak</p>\n--XX--\n";
        Files.write(dir.resolve("lf.mht"), mht.getBytes(StandardCharsets.US_ASCII));

        String text = text(render("<pd4ml:include src='" + dir.resolve("lf.mht").toUri() + "'>"));

        // the skipped plain-text part is not carried into the next part
        assertTrue(text.contains("softbreak") && !text.contains("plain part"), text);
    }

    @Test
    void attachmentFromADataUrlIsNamedByItsMimeType() throws IOException {
        String data = Base64.getEncoder().encodeToString(encode(2, 2, "png"));
        // A data URL carries no file name, so the attachment's name has to be built from the
        // image/png type.
        byte[] pdf = render("<html><body><p>file</p><pd4ml:attachment src=\"data:image/png;base64," + data
            + "\" width=\"20\" height=\"20\"></pd4ml:attachment></body></html>");

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDAnnotationFileAttachment attachment = (PDAnnotationFileAttachment) doc.getPage(0).getAnnotations().get(0);
            assertEquals("attachment.png", attachment.getFile().getFile());
        }
    }

    @Test
    void pageAndImagesFromAServerCarryTheCookieAndSession() throws IOException {
        // The handler runs on the server's thread while the test thread reads the list, so the
        // list is synchronized.
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        byte[] png = encode(9, 7, "png");
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            // startsWith is used because the image request's path carries the ;jsessionid=
            // parameter after the file name.
            byte[] body = exchange.getRequestURI().getPath().startsWith("/pic.png") ? png
                : "<html><body><p>served</p><img src='pic.png'></body></html>".getBytes(StandardCharsets.US_ASCII);
            // The exact body length is sent, so each response has a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            PD4ML pd4ml = new PD4ML();
            pd4ml.setCookie("user", "ann");
            pd4ml.setSessionID("S42");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pd4ml.render(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html"), out);

            assertEquals(List.of("9x7"), images(out.toByteArray()));
            assertTrue(text(out.toByteArray()).contains("served"));
        } finally {
            // The server is stopped in finally, so it is released even when an assertion fails.
            server.stop(0);
        }
        // Both requests carry the cookie, but only the image request carries the session ID,
        // appended to its path; the page request comes first because the image is found in its
        // HTML.
        assertEquals(List.of("/page.html user=ann", "/pic.png;jsessionid=S42 user=ann"), requests);
    }
}
