/*
 * Covers two PdfStreams text helpers: whole-name replacement in content streams and HTML entity
 * decoding in inline styles.
 */
package org.wellarel.pd4ml.npdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PdfStreamsTest {

    @Test
    void replaceNameRenamesOnlyTheWholeName() {
        // /F10 must stay, because its name continues past "/F1". Names followed by a space, "]" or
        // "/" are renamed.
        String content = "/F1 12 Tf /F10 9 Tf [/F1]/F1/F1";
        assertEquals("/P-F1 12 Tf /F10 9 Tf [/P-F1]/P-F1/P-F1", PdfStreams.replaceName(content, "/F1", "/P-F1"));
    }

    @Test
    void decodesEntitiesOfInlineStyles() {
        // &#150; becomes the en dash U+2013, named entities are decoded, and the unknown &bogus;
        // is left as it is.
        assertEquals("font-family: \"A&B\" \u2013 \u00e9 &bogus; x",
                PdfStreams.prepareStyle("font-family: &quot;A&amp;B&quot; &#150; &#xe9; &bogus; x"));
        // A code point above U+FFFF decodes to its two-char surrogate pair.
        assertEquals("\uD83D\uDE00", PdfStreams.decodeEntities("&#x1F600;"));
    }
}
