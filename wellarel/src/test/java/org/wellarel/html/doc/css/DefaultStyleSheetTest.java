/*
 * Parses default.css from the classpath and registers it with a StyleResolver, then opens elements
 * one at a time and reads the declarations the default sheet gives each. Each startElement makes
 * that element the current node, and endElement closes it again before the next sibling of body is
 * opened. Values are compared in the parser's string form, such as the two-value margin shorthand.
 */
package org.wellarel.html.doc.css;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.wellarel.css.CssParser;
import org.wellarel.css.StyleResolver;
import org.wellarel.css.StyleSheet;
import org.wellarel.css.StyleSheetResult;
import org.wellarel.css.util.EmptyElementAttributes;

class DefaultStyleSheetTest {

    @Test
    void defaultSheetOnTheClasspathGivesTheHtmlDefaults() throws Exception {
        CssParser parser = new CssParser(true, false);
        StyleSheet sheet;
        // The sheet sits next to CssUnits in the org.wellarel.html.doc.css package and is read as
        // US-ASCII.
        try (Reader r = new InputStreamReader(CssUnits.class.getResourceAsStream("default.css"), StandardCharsets.US_ASCII)) {
            sheet = parser.parseReader(r);
        }
        // A null result from getErrors is what stands for a parse with no errors.
        assertNull(parser.getErrors(), "default.css parses without errors");
        StyleResolver resolver = new StyleResolver();
        resolver.addStyleSheet(sheet, null);

        resolver.startElement("", "body", new EmptyElementAttributes());
        resolver.startElement("", "h1", new EmptyElementAttributes());
        StyleSheetResult h1 = resolver.getCurrentNode().getStyle().getResult();
        assertEquals("block", h1.get("display").toString());
        assertEquals("2em", h1.get("font-size").toString());
        assertEquals("bold", h1.get("font-weight").toString());
        assertEquals("0.67em 0", h1.get("margin").toString());
        resolver.endElement();
        resolver.startElement("", "u", new EmptyElementAttributes());
        assertEquals("underline", resolver.getCurrentNode().getStyle().getResult().get("text-decoration").toString());
        resolver.endElement();
        resolver.startElement("", "span", new EmptyElementAttributes());
        // An empty key iterator means no declaration applies to span at all.
        assertFalse(resolver.getCurrentNode().getStyle().getResult().keys().hasNext(), "no defaults for span");
    }
}
