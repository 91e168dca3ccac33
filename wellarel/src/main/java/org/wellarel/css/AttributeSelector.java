/*
 * Tests one attribute of an element against a written value and relation, comparing
 * case-sensitively with the text of value.toString(). resolve() wraps the selector in a
 * SelectorResult, which calls matches() for each element, and print() writes the selector back in
 * CSS syntax.
 */
package org.wellarel.css;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * An attribute selector [name], [name=value], [name~=value], [name|=value], [name^=value],
 * [name$=value], [name*=value] or [name!=value] (the attribute is missing or differs).
 */
public class AttributeSelector extends CssTerm
{
    private String prefix;
    private String namespaceUri;
    private String name;
    /** "" tests presence only */
    private String relation;
    private CssValue value;

    public AttributeSelector(String prefix, String namespaceUri, String name, String relation, CssValue value) {
        this.prefix = prefix;
        this.namespaceUri = namespaceUri;
        this.name = name;
        this.relation = relation;
        this.value = value;
    }

    @Override
    boolean matches(StyleNode node) {
        if (name == null)
            return false;
        // null when the element lacks the attribute; for a StringValue the comparison text is its
        // bare text without quotes.
        String actual = node.getAttributes().getAttribute(name);
        // != is checked before the null test because a missing attribute counts as a match:
        // [lang!=en] matches an element without lang as well as lang="fr".
        if ("!=".equals(relation))
            return actual == null || !actual.equals(value.toString());
        if (actual == null)
            return false;
        if (value == null || relation.length() == 0)
            return true;
        String expected = value.toString();
        if (relation.equals("="))
            return actual.equals(expected);
        if (relation.equals("~=")) {
            // ~= compares whole words split on whitespace, so [rel~=next] matches rel="prev next"
            // but not rel="nextpage".
            for (StringTokenizer st = new StringTokenizer(actual); st.hasMoreTokens();) {
                if (st.nextToken().equals(expected))
                    return true;
            }
            return false;
        }
        // |= matches the value itself or the value followed by a hyphen: "en" matches en and en-US
        // but not english.
        if (relation.equals("|="))
            return actual.equals(expected) || actual.startsWith(expected + "-");
        // Only the substring relations get here; without this check an empty value would make ^=,
        // $= and *= match every element that has the attribute.
        if (expected.length() == 0)
            return false;
        if (relation.equals("^="))
            return actual.startsWith(expected);
        if (relation.equals("$="))
            return actual.endsWith(expected);
        if (relation.equals("*="))
            return actual.indexOf(expected) >= 0;
        // An unknown relation never matches.
        return false;
    }

    @Override
    public CssResult resolve() {
        return new SelectorResult(this);
    }

    @Override
    public int evaluate() {
        return 100;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print('[');
        if (prefix != null) {
            pw.print(prefix);
            pw.print('|');
        }
        pw.print(name);
        // The relation is printed only together with a value, so a presence test prints as [name].
        if (value != null) {
            pw.print(relation);
            value.print(pw);
        }
        pw.print(']');
    }
}
