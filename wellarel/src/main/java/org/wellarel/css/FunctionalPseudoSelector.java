/*
 * Matches an element against a list of selectors, either negated (:not) or not, and writes itself
 * back as :name(list). The list's matchers are built lazily by matches(), while evaluate() and
 * print() walk the terms directly.
 */
package org.wellarel.css;

import java.io.PrintWriter;

/**
 * :not(list) holds when no selector of the list matches the element, :matches(list) when one
 * does. Its specificity is that of the most specific selector in the list.
 */
public class FunctionalPseudoSelector extends CssTerm
{
    private String name;
    private CssTerm[] selectors;
    private CssResult[] resolved;

    public FunctionalPseudoSelector(String name, CssTerm[] selectors) {
        this.name = name;
        this.selectors = selectors;
    }

    @Override
    boolean matches(StyleNode node) {
        // The list is resolved into matchers on the first test and kept, so later elements reuse
        // them.
        if (resolved == null) {
            CssResult[] r = new CssResult[selectors.length];
            for (int i = 0; i < selectors.length; i++)
                r[i] = selectors[i].resolve();
            resolved = r;
        }
        boolean any = false;
        // The loop stops at the first match; :not inverts the result, so an empty list makes :not
        // match every element and :matches none.
        for (int i = 0; i < resolved.length && !any; i++)
            any = resolved[i].matches(node);
        return "not".equals(name) ? !any : any;
    }

    @Override
    public CssResult resolve() {
        return new SelectorResult(this);
    }

    @Override
    public int evaluate() {
        // With max starting at 0, an empty list has specificity 0; :not(#a, p) counts 10000, not
        // 10001.
        int max = 0;
        for (int i = 0; i < selectors.length; i++)
            max = Math.max(max, selectors[i].evaluate());
        return max;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print(':');
        pw.print(name);
        pw.print('(');
        for (int i = 0; i < selectors.length; i++) {
            if (i > 0)
                pw.print(", ");
            selectors[i].print(pw);
        }
        pw.print(')');
    }
}
