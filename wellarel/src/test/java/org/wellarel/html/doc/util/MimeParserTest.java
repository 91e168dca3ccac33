/*
 * Feeds MimeParser an MHT-style multipart/related message and steps through its parts with
 * nextPart, reading each part's content type, transfer encoding, raw headers and body. readBody
 * hands back the body as it stands in the message, so the quoted-printable and base64 content are
 * checked still encoded. Static helpers for encoded header words and for mapping a MIME type to a
 * file extension are tested on their own.
 */
package org.wellarel.html.doc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class MimeParserTest {

    @Test
    void mhtPartsAreReadWithTheirHeadersAndBodies() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0 };
        // Each delimiter line is the boundary parameter with two hyphens in front, and the text
        // before the first delimiter is preamble that nextPart has to skip.
        String mht = "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/related; boundary=\"----=_NextPart_01\"\r\n"
            + "\r\n"
            + "This is a multi-part message.\r\n"
            + "\r\n"
            + "------=_NextPart_01\r\n"
            + "Content-Type: text/html; charset=\"us-ascii\"\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "<p>a=3Db</p><img src=3D\"cid:logo\">\r\n"
            + "------=_NextPart_01\r\n"
            + "Content-Type: image/png\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "Content-ID: <logo>\r\n"
            + "\r\n"
            + Base64.getEncoder().encodeToString(png) + "\r\n"
            + "------=_NextPart_01--\r\n";
        MimeParser mime = new MimeParser(new ByteArrayInputStream(mht.getBytes(StandardCharsets.US_ASCII)));

        // The first nextPart call moves past the top-level headers and preamble to the HTML part.
        assertTrue(mime.nextPart());
        assertTrue(mime.getContentType().startsWith("text/html"));
        assertEquals("quoted-printable", mime.getTransferEncoding());
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        mime.readBody(html);
        // The =3D escapes stay, and the CRLF before the next delimiter is not part of the body.
        assertEquals("<p>a=3Db</p><img src=3D\"cid:logo\">", html.toString("US-ASCII"));

        assertTrue(mime.nextPart());
        assertEquals("image/png", mime.getContentType());
        // getHeaders keeps header lines as written, so the Content-ID angle brackets remain.
        assertTrue(mime.getHeaders().indexOf("Content-ID: <logo>") >= 0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        mime.readBody(body);
        // The base64 text is decoded separately and must give back the original bytes.
        assertArrayEquals(png, org.wellarel.html.util.Base64Util.decode(body.toString("US-ASCII")));

        // The closing delimiter, which ends in two hyphens, ends the list of parts.
        assertFalse(mime.nextPart());
    }

    @Test
    void encodedHeaderWordsAreDecoded() throws Exception {
        // A B (base64) and a Q (quoted-printable) encoded word, each in its own charset, are
        // decoded and joined with the plain word between them.
        assertEquals("Grüße aus Köln", MimeParser.decodeRfc822("=?UTF-8?B?R3LDvMOfZQ==?= aus =?ISO-8859-1?Q?K=F6ln?=", false));
        assertEquals("plain text", MimeParser.decodeRfc822("plain text", false));
        // an escape cut short keeps the word as written
        assertEquals("=?UTF-8?Q?a=4?=", MimeParser.decodeRfc822("=?UTF-8?Q?a=4?=", false));
    }

    @Test
    void attachmentExtensionIsLookedUpByMimeType() {
        assertEquals("png", MimeParser.getExtension("image/png"));
        // Surrounding spaces and letter case are ignored in the lookup.
        assertEquals("jpg", MimeParser.getExtension(" IMAGE/JPEG "));
        assertEquals("unknown", MimeParser.getExtension("application/x-none"));
    }
}
