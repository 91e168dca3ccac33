/*
 * Drives CssParser and StyleResolver end to end: CSS text is parsed into a StyleSheet, added to a
 * resolver, and elements are then opened and closed as SAX-style events so that each assertion
 * reads the computed style of the element on top of the resolver's stack. The helpers wrap a
 * string in a reader, filter a sheet's rules by class, collect the parser's errors as "line N:
 * message" strings, and open an element with attribute pairs. Tests build their own parser and
 * resolver. The order of startElement and endElement calls is what gives child, sibling and
 * :first-child selectors their context, so each open must be closed before the next sibling opens.
 */
package org.wellarel.css;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.wellarel.css.util.AttributeList;
import org.wellarel.css.util.SaxElementAttributes;
import org.wellarel.css.util.ValueFilter;

class CssParserTest {

    /**
     * Parses the string through the parser's reader entry point and returns the whole sheet.
     */
    private static StyleSheet parse(CssParser parser, String css) throws IOException {
        return parser.parseReader(new StringReader(css));
    }

    /**
     * Keeps only rules that are instances of type, in sheet order, so a test can index the first
     * rule set or the second import.
     */
    private static List rules(StyleSheet sheet, Class type) {
        List res = new ArrayList();
        for (Iterator it = sheet.getRules(); it.hasNext();) {
            Object o = it.next();
            if (type.isInstance(o))
                res.add(o);
        }
        return res;
    }

    private static List errors(CssParser parser) {
        List res = new ArrayList();
        Iterator it = parser.getErrors();
        while (it != null && it.hasNext())
            res.add(((ParseError) it.next()).describe(null));
        return res;
    }

    /** opens an element with attributes given as name, value pairs */
    private static void open(StyleResolver r, String name, String... attrs) {
        // attrs alternates name and value, so its length must be even; each pair goes through
        // setAttribute, which stores the value as given.
        AttributeList list = new AttributeList();
        for (int i = 0; i < attrs.length; i += 2)
            list.setAttribute(attrs[i], attrs[i + 1]);
        // The namespace URI is empty here; the pushed node stays current, and its style is what
        // color reads, until endElement pops it.
        r.startElement("", name, new SaxElementAttributes(list));
    }

    /**
     * Null means no rule set color on the current element, which the tests use to show that a
     * selector did not match.
     */
    private static String color(StyleResolver r) {
        Object v = r.getCurrentNode().getStyle().getResult().get("color");
        return v == null ? null : v.toString();
    }

    @Test
    void styleSheetRulesMatchElementsByEverySelectorKind() throws IOException {
        CssParser parser = new CssParser();
        StyleResolver r = new StyleResolver();
        // No media set is given; the @media test shows that a resolver with a null set applies the
        // screen block.
        r.addStyleSheet(parse(parser,
                "div p { color: descendant }\n"
                + "ul > li { color: child }\n"
                + "h1 + h2 { color: adjacent }\n"
                + "h1 ~ h3 { color: sibling }\n"
                + "a[href^=\"http\"] { color: prefix }\n"
                + "a[rel~=next] { color: word }\n"
                + "td:first-child { color: first }\n"
                + "tr:nth-child(2n+1) { color: odd }\n"
                + "span:not(.x) { color: notx }\n"
                + "em.a.b { color: ab }\n"
                + "* { margin: 0 }\n"
                + "a:hover { color: hover }\n"), null);
        assertEquals(List.of(), errors(parser));

        // body is opened and never closed, so every later element is its descendant; the bare p
        // opened after the div closes therefore has body but no div above it.
        open(r, "body");
        open(r, "div"); open(r, "section"); open(r, "p");
        assertEquals("descendant", color(r));
        // The universal rule applies to every element, so margin is present beside the descendant
        // colour.
        assertEquals("0", r.getCurrentNode().getStyle().getResult().get("margin").toString());
        r.endElement(); r.endElement(); r.endElement();
        open(r, "p");
        assertNull(color(r), "p outside div");
        r.endElement();

        open(r, "ul"); open(r, "li");
        assertEquals("child", color(r));
        r.endElement(); r.endElement();
        // This li sits in a div inside ol, so there is neither a ul parent for the child rule nor
        // any ul ancestor.
        open(r, "ol"); open(r, "div"); open(r, "li");
        assertNull(color(r), "li is no child of ul");
        r.endElement(); r.endElement(); r.endElement();

        // h1 is closed before h2 opens, making both children of body; the resolver has to keep
        // closed siblings for + and ~ to work.
        open(r, "h1"); r.endElement();
        open(r, "h2");
        assertEquals("adjacent", color(r));
        r.endElement();
        open(r, "h3");
        assertEquals("sibling", color(r), "h1 ~ h3 with h2 between");
        r.endElement();
        // This h2 now follows h1, h2 and h3, so + no longer applies, and ~ only ever targets h3.
        open(r, "h2");
        assertNull(color(r), "h2 not directly after h1");
        r.endElement();

        // Both attribute rules match with specificity 101 (one attribute, one element); rel~=next
        // stands later in the sheet, so its colour is kept.
        open(r, "a", "href", "https://x", "rel", "prev next");
        assertEquals("word", color(r), "later rule of equal specificity wins");
        r.endElement();
        open(r, "a", "href", "https://x");
        assertEquals("prefix", color(r));
        r.endElement();
        // /local fails the http prefix, and the :hover rule is the only other a rule.
        open(r, "a", "href", "/local");
        assertNull(color(r), "no hover in a rendered document");
        r.endElement();

        // Three rows under one table: 2n+1 matches rows 1 and 3 (n = 0 and 1), and in each row
        // only the first td is :first-child, so the second td gets no colour.
        open(r, "table");
        for (int i = 1; i <= 3; i++) {
            open(r, "tr");
            assertEquals(i % 2 == 1 ? "odd" : null, color(r), "row " + i);
            open(r, "td");
            assertEquals("first", color(r));
            r.endElement();
            open(r, "td");
            assertNull(color(r));
            r.endElement();
            r.endElement();
        }
        r.endElement();

        // Class y has no x, so :not(.x) matches; the next span shows that X is also taken as x.
        open(r, "span", "class", "y");
        assertEquals("notx", color(r));
        r.endElement();
        open(r, "span", "class", "y X");
        assertNull(color(r), "class compares without case");
        r.endElement();
        // The order of classes in the attribute does not matter, but both a and b must be present.
        open(r, "em", "class", "b a");
        assertEquals("ab", color(r));
        r.endElement();
        open(r, "em", "class", "a");
        assertNull(color(r));
        r.endElement();
    }

    @Test
    void specificityAndImportantDecideTheCascade() throws IOException {
        CssParser parser = new CssParser();
        StyleResolver r = new StyleResolver();
        // Specificities in this sheet: #main 10000, p.note 101, p 1, div p 2.
        r.addStyleSheet(parse(parser,
                "#main { color: id }\n"
                + "p.note { color: class; width: 1px !important }\n"
                + "p { color: type; width: 2px; height: 3px !important }\n"
                + "div p { width: 4px }\n"), null);
        // On source order alone this second sheet's height would win over the first sheet's p
        // rule, but that declaration is !important.
        r.addStyleSheet(parse(parser, "p { height: 5px }"), null);
        assertEquals(List.of(), errors(parser));

        open(r, "div");
        open(r, "p", "class", "note", "id", "main");
        // parseStyleSheet reads a bare declaration list, without selector or braces, into a
        // StyleSheetResult. The three checks below give the order: important inline, then
        // important rule, then inline, then the id selector.
        r.addInlineStyle(parser.parseStyleSheet("color: inline; width: 6px; height: 7px !important"));
        StyleSheetResult res = r.getCurrentNode().getStyle().getResult();
        assertEquals("inline", res.get("color").toString(), "style attribute beats #id");
        assertEquals("1px !important", res.get("width").toString(), "!important beats the style attribute");
        assertEquals("7px !important", res.get("height").toString(), "important style attribute beats important rule");
        r.endElement();

        // Without inline style the id rule (10000) beats p.note (101) and p (1).
        open(r, "p", "class", "note", "id", "main");
        assertEquals("id", color(r));
        r.endElement();
        open(r, "p", "class", "note");
        assertEquals("class", color(r));
        r.endElement();
        open(r, "p");
        res = r.getCurrentNode().getStyle().getResult();
        assertEquals("type", color(r));
        // The div opened above is still open, so these p elements are its children and div p (2)
        // beats p (1); this p has no class, so the important 1px of p.note does not reach it.
        assertEquals("4px", res.get("width").toString(), "div p is more specific than p");
        assertEquals("3px !important", res.get("height").toString(), "later sheet does not beat !important");

        // specificity values: id 10000, class/attribute/pseudo-class 100, element 1
        CssTerm[] sel = ((RuleSet) rules(parse(parser, "div#a.b[c]:first-child > p ~ q {}"), RuleSet.class).get(0))
                .getSelectors();
        // One id (#a), three class, attribute or pseudo-class parts (.b, [c], :first-child) and
        // three elements (div, p, q): 10000 + 300 + 3 = 10303, summed over the whole chain and not
        // just the last compound.
        assertEquals(10000 + 3 * 100 + 3, sel[0].evaluate());
    }

    @Test
    void atRulesImportMediaPageAndNamespace() throws IOException {
        CssParser parser = new CssParser(true, false);
        StyleSheet sheet = parse(parser,
                "@charset \"utf-8\";\n"
                + "@import url(base.css);\n"
                + "@import \"print.css\" print;\n"
                + "@namespace svg url(http://www.w3.org/2000/svg);\n"
                + "@media print { p { color: print } }\n"
                + "@media screen, tv { p { color: screen } }\n"
                + "@page :first { margin: 1cm }\n"
                + "@font-face { font-family: X; src: url(x.ttf) }\n"
                + "svg|rect { color: svgrect }\n"
                + "@import \"late.css\";\n"
                + "@unknown foo;\n");
        List imports = rules(sheet, ImportRule.class);
        assertEquals(2, imports.size(), "late @import dropped");
        assertEquals("base.css", ((ImportRule) imports.get(0)).url);
        // base.css has no media list and is given a sheet, while print.css, limited to print, gets
        // none.
        assertNotNull(((ImportRule) imports.get(0)).sheet);
        assertEquals("print.css", ((ImportRule) imports.get(1)).url);
        assertNull(((ImportRule) imports.get(1)).sheet, "print medium not accepted");
        assertEquals(List.of("line 10: import not allowed here", "line 11: uncnown @ rule 'unknown'"), errors(parser));

        // The page name is kept without its colon, and its declarations are read as in a rule set.
        PageRule page = (PageRule) rules(sheet, PageRule.class).get(0);
        assertEquals("first", page.getName());
        assertEquals("1cm", page.getDeclarations().get("margin").toString());
        assertEquals(1, rules(sheet, FontFaceRule.class).size());

        // With a null media set the resolver applies the screen, tv block and passes over the
        // print block.
        StyleResolver r = new StyleResolver();
        r.addStyleSheet(sheet, null);
        r.startElement("", "p", new org.wellarel.css.util.EmptyElementAttributes());
        assertEquals("screen", color(r), "only the accepted @media block applies");
        r.endElement();
        // svg|rect matches only elements whose namespace URI is the one bound to svg; the same
        // local name with an empty URI stays unstyled.
        r.startElement("http://www.w3.org/2000/svg", "rect", new org.wellarel.css.util.EmptyElementAttributes());
        assertEquals("svgrect", color(r), "prefix declared by @namespace");
        r.endElement();
        r.startElement("", "rect", new org.wellarel.css.util.EmptyElementAttributes());
        assertNull(color(r));
        r.endElement();

        // Given only print, the resolver applies nothing from this sheet, not even its @media
        // print block, so color stays null.
        StyleResolver print = new StyleResolver();
        print.addStyleSheet(sheet, java.util.Set.of("print"));
        print.startElement("", "p", new org.wellarel.css.util.EmptyElementAttributes());
        assertNull(color(print), "sheet for another medium");
    }

    @Test
    void valuesColoursLengthsAndShorthands() {
        CssParser parser = new CssParser();
        // Three hex digits are widened by doubling each one, #abc giving 0xaabbcc; for six digits,
        // case does not matter.
        assertEquals(0xaabbcc, ((ColorValue) parser.parseValue("#abc")).rgb);
        assertEquals(0x12a0ff, ((ColorValue) parser.parseValue("#12A0FF")).rgb);
        assertNull(parser.parseValue("#12"));
        assertEquals(List.of("line 1: invalid color specification"), errors(parser));

        // The function name is lower-cased, and arguments are split on commas with or without
        // following spaces.
        FunctionValue rgb = (FunctionValue) parser.parseValue("RGB(1, 2,3)");
        assertEquals("rgb", rgb.functionName);
        assertEquals(3, rgb.arguments.length);
        assertEquals(2, ((NumberValue) rgb.arguments[1]).getNumber());

        // A leading minus and a bare decimal point are accepted, and the unit is lower-cased.
        DimensionValue d = (DimensionValue) parser.parseValue("-.5EM");
        assertEquals(-0.5, d.getValue());
        assertEquals("em", d.getUnit());
        d = (DimensionValue) parser.parseValue("50%");
        assertEquals(50.0, d.getValue());
        assertEquals("%", d.getUnit());
        // An unknown unit still yields a DimensionValue carrying it, plus an error; the earlier
        // colour error is no longer in the list.
        d = (DimensionValue) parser.parseValue("3zz");
        assertEquals("zz", d.getUnit());
        assertEquals(List.of("line 1: unknown unit: zz"), errors(parser));
        // Without a unit the number stays a NumberValue holding a Double.
        assertEquals(Double.valueOf(1.25), ((NumberValue) parser.parseValue("1.25")).getNumber());
        // A space between number and unit splits them into a two-item space list; identifiers are
        // interned, so px is the very instance CssProperty.intern returns.
        ValueList spaced = (ValueList) parser.parseValue("12 px");
        assertTrue(spaced.values[0] instanceof NumberValue);
        assertSame(CssProperty.intern("px"), spaced.values[1]);

        // Spaces just inside url( ) are trimmed, while the inner space stays.
        UrlValue url = (UrlValue) parser.parseValue("url( img/a b.png )");
        assertEquals("img/a b.png", url.getPath());

        // font shorthand: space list of style, weight, size/line-height, then the family list
        StyleSheetResult decl = parser.parseStyleSheet(
                "font: italic bold 12px/1.5 \"Times New Roman\", serif; margin: 1px 2px !important; *zoom: 1");
        // The value splits into five space-separated items: italic, bold, the slash pair 12px/1.5,
        // the quoted family and serif; the comma does not turn the whole value into a comma list.
        ValueList font = (ValueList) decl.get("font");
        assertEquals(' ', font.separator, "the family list stays in the space list of font");
        assertEquals(5, font.values.length);
        assertEquals("italic", font.values[0].toString());
        ValueList sizeLine = (ValueList) font.values[2];
        assertEquals('/', sizeLine.separator);
        assertEquals(1.5, ((NumberValue) sizeLine.values[1]).getNumber());
        assertEquals("Times New Roman", ((StringValue) font.values[3]).getString());
        assertEquals("serif", font.values[4].toString());
        // For font-family alone the comma is the top separator, and the unquoted words Arial Black
        // stay one family.
        ValueList families = (ValueList) parser.parseStyleSheet("font-family: Arial Black, 'Gill Sans', serif").get("font-family");
        assertEquals(',', families.separator);
        assertEquals("Arial Black", families.values[0].toString());
        assertEquals("Gill Sans", families.values[1].toString());
        // !important wraps the value in an ImportantValue, whose inner value is the two-item space
        // list 1px 2px.
        ImportantValue margin = (ImportantValue) decl.get("margin");
        assertEquals(2, ((ValueList) margin.getValue()).values.length);
        // The leading star is passed over and the declaration stored under zoom.
        assertEquals("1", decl.get("zoom").toString(), "star hack reads the property");

        // a value filter may expand a shorthand into several properties or drop a declaration
        parser.setValueFilter(new ValueFilter() {
            public Object filter(String property, CssValue value) {
                if (property.equals("padding")) {
                    HashMap m = new HashMap();
                    m.put("padding-top", value);
                    m.put("padding-left", value);
                    return m;
                }
                return property.equals("drop") ? null : value;
            }

            public Object filterImportant(String property, CssValue value) {
                return "important:" + value;
            }
        });
        // padding becomes two keys, drop is removed and color goes through filterImportant, whose
        // value prints with its !important suffix; three keys remain.
        decl = parser.parseStyleSheet("padding: 3px; drop: 1; color: red !important");
        List keys = new ArrayList();
        decl.keys().forEachRemaining(keys::add);
        assertTrue(keys.containsAll(List.of("padding-top", "padding-left", "color")));
        assertEquals(3, keys.size());
        assertEquals("important:red !important", decl.get("color"));
    }

    @Test
    void commaListsEscapesAndSkippedValuesKeepTheRest() throws IOException {
        CssParser parser = new CssParser();
        // #12 is no valid colour: only that declaration is dropped, and content and margin after
        // it are still read.
        StyleSheetResult decl = parser.parseStyleSheet(
                "box-shadow: 1px 1px red, 2px 2px blue; color: #12; content: \"a\\A b\"; margin: 0");
        // Top-level commas make a comma list whose two items are space lists.
        ValueList shadows = (ValueList) decl.get("box-shadow");
        assertEquals(',', shadows.separator);
        assertEquals(2, shadows.values.length);
        // The escape \A in the string becomes a newline, and the one space ending the escape is
        // consumed, giving a, newline, b.
        assertEquals("a\nb", ((StringValue) decl.get("content")).getString());
        assertEquals("0", decl.get("margin").toString(), "an unreadable colour drops only its own declaration");
        // The unknown at-rule is skipped with its whole block, quoted '/a' included, so the
        // following p rule still parses.
        assertEquals(1, rules(parse(parser, "@unknown { src: '/a' } p { color: red }"), RuleSet.class).size());
        decl = parser.parseStyleSheet("filter: progid :DX.Alpha(src='/a.png'); margin: 0");
        assertEquals("0", decl.get("margin").toString(), "a slash in a quoted progid argument ends no quote");
    }

    @Test
    void brokenInputIsReportedAndSkipped() throws IOException {
        CssParser parser = new CssParser();
        // The <!-- and --> markers around the first rule are passed over, so p is read as a normal
        // rule.
        StyleSheet sheet = parse(parser, "<!-- p { color: red } -->\n"
                + "h1 { color blue; margin: 0 }\n"
                + "h2 { color: green }\n"
                + "h3 { color: \"open\n }\n"
                + "h4 { width: 1px }");
        // Every rule set is kept even when its body holds errors; only declarations are lost.
        List rs = rules(sheet, RuleSet.class);
        assertEquals(List.of("p", "h1", "h2", "h3", "h4"),
                rs.stream().map(o -> ((RuleSet) o).getSelectors()[0].toString()).toList());
        // margin comes after the declaration that lacks its colon and is lost with it, while h2 on
        // the next line is read in full.
        assertNull(((RuleSet) rs.get(1)).getDeclarations().get("margin"), "declaration after a missing colon is lost");
        assertEquals("green", ((RuleSet) rs.get(2)).getDeclarations().get("color").toString());
        assertEquals("1px", ((RuleSet) rs.get(4)).getDeclarations().get("width").toString());
        List errs = errors(parser);
        assertEquals("line 2: property declaration error. missing colon.", errs.get(0));
        assertTrue(errs.contains("line 4: unterminated string"), errs.toString());
        // Given the source text, describe appends the line with that number in brackets, here the
        // second line of the text.
        assertEquals("line 2: missing colon [h1 { color blue; margin: 0 }]",
                new ParseError(2, "missing colon").describe("x\nh1 { color blue; margin: 0 }"));
    }
}
