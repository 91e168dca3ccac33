/*
 * Runs a small page through HtmlTokenizer and TokenNormalizer.normalize, then sorts the resulting
 * tokens by class. It checks three things: entity decoding in text, style, script and attribute
 * content kept as written, and a row start tag added around a stray cell.
 */
package org.wellarel.html.doc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.wellarel.html.parser.HtmlTokenizer;
import org.wellarel.html.parser.ParseException;
import org.wellarel.html.parser.tokens.ScriptToken;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.StyleToken;
import org.wellarel.html.parser.tokens.TextToken;

class TokenNormalizerTest {

    @Test
    void textIsDecodedAndTheTreeRepaired() throws ParseException {
        // The markup mixes named, numeric and hex references, an unknown entity and a bare
        // ampersand, and puts a td straight inside the p with no tr or table around it.
        String html = "<html><head><title>Q&amp;A</title><style>p:before { content: '&amp;' }</style>"
                + "<script>if (a &lt; b) go();</script></head>"
                + "<body><p title=\"x &amp; y\">&lt;tag&gt; &#65;&#x42; caf&eacute; &unknown; a & b<td>cell</body></html>";
        // normalize takes the tokenizer's raw list; the returned list is untyped, so each element
        // is tested with instanceof below.
        List tokens = TokenNormalizer.normalize(
                new HtmlTokenizer(new StringReader(html), "UTF-8", true).parse(), false);

        StringBuffer text = new StringBuffer();
        StyleToken style = null;
        ScriptToken script = null;
        StartTag p = null;
        int cells = 0;
        for (Object t : tokens) {
            if (t instanceof TextToken) {
                // Each text token is followed by '|' so the assertion also checks where the text
                // was split into tokens.
                text.append(((TextToken) t).text).append('|');
            } else if (t instanceof StyleToken) {
                style = (StyleToken) t;
            } else if (t instanceof ScriptToken) {
                script = (ScriptToken) t;
            } else if (t instanceof StartTag && ((StartTag) t).type == TagRegistry.pTag) {
                p = (StartTag) t;
            } else if (t instanceof StartTag && ((StartTag) t).type == TagRegistry.rowTag) {
                cells++;
            }
        }
        // &#65;&#x42; becomes AB and &eacute; becomes é, while &unknown; and the lone & stay as
        // written.
        assertEquals("Q&A|<tag> AB caf\u00e9 &unknown; a & b|cell|", text.toString());
        // style and script bodies and attribute values are left as written
        assertEquals("p:before { content: '&amp;' }", style.content.toString().trim());
        assertEquals("if (a &lt; b) go();", script.content.toString().trim());
        assertEquals("x &amp; y", p.getAttribute("title"));
        // the cell got its row
        assertEquals(1, cells);
    }
}
