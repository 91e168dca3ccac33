/*
 * Checks the resource providers by scheme: HTTP against a local server started fresh for each
 * test, data URLs and classpath java: URLs. The page handler records the Cookie and Authorization
 * headers it receives, so tests can compare them with what the provider was told to send.
 */
package org.wellarel.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ResourceProviderTest {

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them.
     */
    private volatile String cookieHeader;
    private volatile String authHeader;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.html", exchange -> {
            cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
            authHeader = exchange.getRequestHeaders().getFirst("Authorization");
            // The body is ISO-8859-1 bytes and the header names that charset, which the provider
            // must report through getEncoding.
            byte[] body = "<p>\u00e9t\u00e9</p>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        // Answers 404 with a body, so tests can tell whether the error page is returned as
        // content.
        server.createContext("/missing.png", exchange -> {
            byte[] body = "not here".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void httpLoadSendsCookiesAndAuthenticationAndReportsCharset() throws IOException {
        CookieManager cookies = new CookieManager();
        cookies.addCookie("JSESSIONID", "abc123");
        cookies.addCookie("lang", "fr");
        ResourceProvider rp = new HttpResourceProvider();
        rp.setCookies(cookies);
        rp.setBasicAuthentication("user:secret");

        byte[] bytes = rp.getResourceAsBytes(base + "/page.html", false);

        assertEquals("<p>\u00e9t\u00e9</p>", new String(bytes, StandardCharsets.ISO_8859_1));
        // Cookies are joined with "; " in the order they were added.
        assertEquals("JSESSIONID=abc123; lang=fr", cookieHeader);
        // Basic authentication sends the user:password string base64-encoded.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes()), authHeader);
        assertEquals("ISO-8859-1", rp.getEncoding());
        assertFalse(rp.isGzipped());
    }

    @Test
    void httpErrorPageIsContentUnless404ModeIsOn() throws IOException {
        // The default provider hands back the 404 body as if it were the resource.
        ResourceProvider rp = new DefaultResourceProvider();
        assertEquals("not here", new String(rp.getResourceAsBytes(base + "/missing.png", false), StandardCharsets.US_ASCII));

        ResourceProvider strict = new HttpResourceProvider();
        // With enable404 the same status becomes an IOException.
        strict.enable404();
        assertThrows(IOException.class, () -> strict.getResourceAsBytes(base + "/missing.png", false));
    }

    @Test
    void dataUrlsAreDecodedFromBase64AndPercentEncoding() throws IOException {
        ResourceProvider rp = new DataResourceProvider();
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };
        String b64 = Base64.getEncoder().encodeToString(png);

        assertArrayEquals(png, rp.getResourceAsBytes("data:image/png;base64," + b64, false));
        // Without ;base64 the data is percent-decoded: %20 becomes a space, the second comma stays
        // part of the data and a trailing % with no hex digits is kept as is.
        assertArrayEquals("a b,c%".getBytes(StandardCharsets.US_ASCII),
                rp.getResourceAsBytes("data:text/plain;charset=US-ASCII,a%20b,c%", false));
        // The charset parameter of the last data URL is reported as its encoding.
        assertEquals("US-ASCII", rp.getEncoding());
        // A data URL with no comma has no data part and is rejected.
        assertThrows(IOException.class, () -> rp.getResourceAsBytes("data:image/png;base64", false));
    }

    @Test
    void javaUrlsAreReadFromTheClasspath() throws IOException {
        ResourceProvider rp = new JavaResourceProvider();
        // java: URLs are resolved on the classpath; the MIME map holds lines of type and extension
        // separated by a tab.
        String map = new String(rp.getResourceAsBytes("java:/org/wellarel/html/doc/util/mimemap.txt", false),
                StandardCharsets.US_ASCII);
        assertTrue(map.contains("image/png\tpng"));
        // A missing classpath resource surfaces as FileNotFoundException, a narrower IOException.
        assertThrows(FileNotFoundException.class, () -> rp.getResourceAsBytes("java:/no/such/file.css", false));
    }
}
