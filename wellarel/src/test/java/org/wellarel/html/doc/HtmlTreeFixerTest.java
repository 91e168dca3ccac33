/*
 * Tokenizes small broken HTML strings, runs the tree fixer over the tokens and checks the repaired
 * markup. Each test goes through fix and then balanced, which both asserts the nesting and
 * rebuilds the markup string. A misnested result therefore fails before its expected string is
 * compared. Style and script tokens are printed as placeholders, so their bodies stay out of the
 * comparison.
 */
package org.wellarel.html.doc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.Stack;

import org.junit.jupiter.api.Test;
import org.wellarel.html.parser.HtmlTokenizer;
import org.wellarel.html.parser.ParseException;
import org.wellarel.html.parser.tokens.BreakToken;
import org.wellarel.html.parser.tokens.EndTag;
import org.wellarel.html.parser.tokens.ScriptToken;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.StyleToken;
import org.wellarel.html.parser.tokens.TokenList;

class HtmlTreeFixerTest {

    private static TokenList fix(String html) throws ParseException {
        // The tokenizer reads the string as UTF-8 with its last flag true, and fixTokens also gets
        // true; every test uses these same flags.
        return HtmlTreeFixer.fixTokens(new HtmlTokenizer(new StringReader(html), "UTF-8", true).parse(), true);
    }

    /**
     * The repaired tokens as markup, after checking that every end tag closes the innermost open
     * start tag and nothing stays open.
     */
    private static String balanced(TokenList tokens) {
        // A raw Stack of tag types: start tags push and end tags pop, and each pop must match by
        // identity, since assertSame compares the type objects.
        Stack open = new Stack();
        StringBuffer b = new StringBuffer();
        for (Object t : tokens) {
            // Null entries and break tokens carry no nesting and are printed as nothing, so they
            // are skipped.
            if (t == null || t instanceof BreakToken) {
                continue;
            }
            if (t instanceof StartTag) {
                open.push(((StartTag) t).type);
            } else if (t instanceof EndTag) {
                assertFalse(open.isEmpty(), "end tag without start: " + t);
                assertSame(open.pop(), ((EndTag) t).type, "misnested " + t);
            }
            b.append(t instanceof StyleToken ? "[style]" : t instanceof ScriptToken ? "[script]" : t.toString());
        }
        assertTrue(open.isEmpty(), "left open: " + open);
        return b.toString();
    }

    @Test
    void unclosedTagsAreClosedAndHtmlBodyImplied() throws ParseException {
        // The second p closes the open first one, the ul stays inside the second p, and the second
        // li closes the first li.
        assertEquals("<html><body><p>one</p><p>two<ul><li>a</li><li>b</li></ul></p></body></html>",
                balanced(fix("<p>one<p>two<ul><li>a<li>b</ul>")));
    }

    @Test
    void tableWithoutRowGetsOne() throws ParseException {
        // A td placed directly in the table is wrapped in an implied tr.
        assertEquals("<html><body><table><tr><td>x</td></tr></table></body></html>",
                balanced(fix("<table><td>x</table>")));
        // a row directly in the table stays as it is; text between the rows is dropped
        assertEquals("<html><body><table><tr><th>h</th></tr><tr><td>1</td></tr></table></body></html>",
                balanced(fix("<table> <tr><th>h</th></tr> <tr><td>1</td></tr></table>")));
    }

    @Test
    void aCellInAHeaderCellAndADefinitionAfterATerm() throws ParseException {
        // dropped like a cell in a cell, not opening a row inside the header cell
        assertEquals("<html><body><table><tr><th>hd</th></tr></table></body></html>",
                balanced(fix("<table><tr><th>h<td>d</table>")));
        // A dd after an open dt closes the dt first.
        assertEquals("<html><body><dl><dt>t</dt><dd>d</dd></dl></body></html>",
                balanced(fix("<dl><dt>t<dd>d</dl>")));
    }

    @Test
    void headOrBodyEndClosesAnOpenChild() throws ParseException {
        // The head end closes the open title; in the second case the body end closes the div, and
        // the text after it is lost.
        assertEquals("<html><head><title>t</title></head><body><p>x</p></body></html>",
                balanced(fix("<html><head><title>t</head><p>x</p></html>")));
        assertEquals("<html><body><div>a</div></body></html>", balanced(fix("<div>a</body>b")));
    }

    @Test
    void headKeepsOnlyHeadContent() throws ParseException {
        // The p inside head is removed, while style and script stay in head in their order.
        String s = balanced(fix("<html><head><title>t</title><style>p{}</style><p>lost</p>"
                + "<script>x()</script></head><body>x</body></html>"));
        assertEquals("<html><head><title>t</title>[style][script]</head><body>x</body></html>", s);
        // a page header written before the body is moved into it
        assertEquals("<html><body><pd4ml-page-header>H</pd4ml-page-header>x</body></html>",
                balanced(fix("<pd4ml:page.header>H</pd4ml:page.header><html><body>x</body></html>")));
    }

    @Test
    void aNewOptionClosesTheOpenOne() throws ParseException {
        // A second option closes the first one.
        assertEquals("<html><body><select><option>a</option><option>b</option></select></body></html>",
                balanced(fix("<select><option>a<option>b</select>")));
    }

    @Test
    void misnestedInlineTagsAreReopened() throws ParseException {
        // Each run keeps its formatting: both stays bold and italic, and italic stays italic, with
        // the tags reordered so every end tag matches. In the second case closing mark also closes
        // the b and i inside it, and both are opened again for y.
        assertEquals("<html><body><b>bold</b><i><b>both</b>italic</i></body></html>",
                balanced(fix("<b>bold<i>both</b>italic</i>")));
        assertEquals("<html><body><mark><b><i>x</i></b></mark><b><i>y</i></b></body></html>",
                balanced(fix("<mark><b><i>x</mark>y</i></b>")));
    }

    @Test
    void emptyParagraphsAndLinksAreReplaced() throws ParseException {
        // An empty p becomes emptyblock, and an anchor with only a name becomes a pd4ml-anchor
        // whose name loses its leading #; a link with content is kept.
        TokenList t = fix("<p></p><p>text</p><a name=\"#top\"></a><a href=\"x\">l</a>");
        assertEquals("<html><body><emptyblock></emptyblock><p>text</p>"
                + "<pd4ml-anchor pd4ml-anchor-name=\"top\"></pd4ml-anchor>"
                + "<a href=\"x\">l</a></body></html>", balanced(t));
        // The emptyblock must be the registered tag object itself, not just a tag printed with the
        // same name.
        for (Object o : t) {
            if (o instanceof StartTag && ((StartTag) o).type.toString().startsWith("empty")) {
                assertSame(TagRegistry.emptyBlockTag, ((StartTag) o).type);
            }
        }
    }

    @Test
    void nothingLeftGivesAnEmptyDocument() throws ParseException {
        // A stray end tag and a comment leave no content, yet html and body are still produced.
        assertEquals("<html><body></body></html>", balanced(fix("</div><!-- only a comment -->")));
    }
}
