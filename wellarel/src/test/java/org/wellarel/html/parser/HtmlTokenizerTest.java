/*
 * Runs HtmlTokenizer over small HTML strings and checks the tokens it returns, with null entries
 * dropped so that indexes count real tokens only. The tests cover which token kind and tag type
 * comes out for markup, text, style, script, svg and line breaks; tag lookups in TagRegistry;
 * upper-case names under a Turkish default locale; the exception a differing meta charset raises;
 * and how malformed tags are handled.
 */
package org.wellarel.html.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.wellarel.html.doc.ElementType;
import org.wellarel.html.doc.TagRegistry;
import org.wellarel.html.parser.tokens.BreakToken;
import org.wellarel.html.parser.tokens.EndTag;
import org.wellarel.html.parser.tokens.MarkupToken;
import org.wellarel.html.parser.tokens.ScriptToken;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.StyleToken;
import org.wellarel.html.parser.tokens.TextToken;

class HtmlTokenizerTest {

    /**
     * Uses raw List types, so each caller casts tokens to their expected kind.
     */
    private static List tokens(String html, String encoding, boolean skipCharsetCheck) throws ParseException {
        List list = new ArrayList();
        for (Object t : new HtmlTokenizer(new StringReader(html), encoding, skipCharsetCheck).parse().getTokens()) {
            if (t != null) {
                list.add(t);
            }
        }
        return list;
    }

    @Test
    void smallPageGivesTagsTextBodiesAndBreaks() throws ParseException {
        // The indexes below follow the input: 0 is the doctype, 1 the newline, 2 html, 3 head, 4
        // style, 5 script, 6 the head end tag, 7 the newline, 8 body, 9 p and 10 the text.
        List t = tokens("<!DOCTYPE html>\n<HTML><head><style media='print'>p { color: red }</style>"
                + "<script type=\"text/javascript\">if (a<b) go();</script></head>\n"
                + "<body class=Main><p>Fish &amp; chips<br/><svg width=\"10\"><rect/></svg>"
                + "<!-- note --></p></body></HTML>", "UTF-8", true);

        assertTrue(t.get(0) instanceof MarkupToken);
        assertEquals("DOCTYPE html", ((MarkupToken) t.get(0)).text);
        assertTrue(t.get(1) instanceof BreakToken);

        StartTag html = (StartTag) t.get(2);
        assertSame(TagRegistry.htmlTag, html.type);

        StyleToken style = (StyleToken) t.get(4);
        assertEquals("print", style.attributes.getValue("media"));
        assertEquals("p { color: red }", style.content.toString().trim());

        ScriptToken script = (ScriptToken) t.get(5);
        assertEquals("text/javascript", script.attributes.getValue("type"));
        assertEquals("if (a<b) go();", script.content.toString().trim());

        assertSame(TagRegistry.headTag, ((EndTag) t.get(6)).type);
        assertTrue(t.get(7) instanceof BreakToken);

        StartTag body = (StartTag) t.get(8);
        // Attribute lookup ignores case, so "CLASS" finds class, and a missing attribute gives
        // null.
        assertEquals("Main", body.getAttribute("CLASS"));
        assertNull(body.getAttribute("id"));

        // entities stay encoded until TokenNormalizer
        assertEquals("Fish &amp; chips", ((TextToken) t.get(10)).text);

        StartTag br = (StartTag) t.get(11);
        assertSame(TagRegistry.brTag, br.type);
        assertTrue(br.selfClosing);

        // The svg's inner markup is kept as the _svgbody attribute, and the tag itself is marked
        // self-closing, so no separate rect token follows.
        StartTag svg = (StartTag) t.get(12);
        assertSame(TagRegistry.SVG, svg.type);
        assertTrue(svg.selfClosing);
        assertEquals("<rect/>", svg.getAttribute("_svgbody").trim());

        // A comment's text keeps its surrounding spaces.
        assertEquals(" note ", ((MarkupToken) t.get(13)).text);
        assertSame(TagRegistry.pTag, ((EndTag) t.get(14)).type);
        assertSame(TagRegistry.htmlTag, ((EndTag) t.get(t.size() - 1)).type);
    }

    @Test
    void tagNamesFindTheRegistryConstants() {
        assertSame(TagRegistry.cellTag, ElementType.forName("td"));
        // Building a StartTag resolves its type without regard to case, like forName.
        assertSame(TagRegistry.TEXTAREA, new StartTag("TEXTAREA", null).type);
        assertSame(TagRegistry.bookmarksTag, ElementType.forName("pd4ml:bookmark"));
        // an unknown name is registered once, as an empty type
        ElementType made = ElementType.forName("x-unknown");
        assertSame(made, new EndTag("X-UNKNOWN").type);
        assertTrue(made.isEmpty());
    }

    @Test
    void upperCaseNamesUnderATurkishLocale() throws ParseException {
        Locale old = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            List t = tokens("<DIV ID=x>a</DIV>", "UTF-8", true);
            // DIV resolves to absoluteBlockTag, and the attribute name ID is stored as "id".
            assertSame(TagRegistry.absoluteBlockTag, ((StartTag) t.get(0)).type);
            assertEquals("id", ((StartTag) t.get(0)).attributes.getQName(0));
            assertSame(TagRegistry.absoluteBlockTag, ((EndTag) t.get(2)).type);
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    void metaCharsetAsksForANewParse() throws ParseException {
        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=cp1251\">"
                + "</head><body>x</body></html>";
        // cp1251 differs from the ISO8859_1 read encoding, so tokenizing stops, and the message
        // carries the canonical name windows-1251.
        ParseException e = assertThrows(ParseException.class, () -> tokens(html, "ISO8859_1", false));
        assertEquals("ENCODING_CHANGE: windows-1251", e.getMessage());

        // the same charset under another name, or the check switched off: no new parse
        assertEquals(8, tokens(html, "windows-1251", false).size());
        assertEquals(8, tokens(html, "ISO8859_1", true).size());
        String utf = html.replace("cp1251", "utf8");
        // utf8 is an alias of UTF-8, so no new parse is asked for.
        assertEquals(8, tokens(utf, "UTF-8", false).size());
    }

    @Test
    void endTagRightAfterTheAttributesKeepsTheRest() throws ParseException {
        // "</" inside an open tag ends the tag; the end tag and the text after it stay
        List t = tokens("<p><b class=\"x\" </b>after</p>", "UTF-8", true);
        // Five tokens: p, b, the b end tag, the text "after" and the p end tag.
        assertEquals(5, t.size());
        assertEquals("x", ((StartTag) t.get(1)).getAttribute("class"));
        assertSame(TagRegistry.bTag, ((EndTag) t.get(2)).type);
        assertEquals("after", ((TextToken) t.get(3)).text);
    }

    @Test
    void brokenStartTagBecomesText() throws ParseException {
        // A "<" followed by a space does not open a tag. Its text may come in several TextTokens,
        // so they are joined before comparing.
        List t = tokens("<p>a < b</p>", "UTF-8", true);
        StringBuffer text = new StringBuffer();
        for (Object o : t) {
            if (o instanceof TextToken) {
                text.append(((TextToken) o).text);
            }
        }
        assertEquals("a < b", text.toString());
        assertTrue(t.get(t.size() - 1) instanceof EndTag);
    }
}
