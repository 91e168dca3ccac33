package org.wellarel.css;

import java.io.PrintWriter;

/**
 * The * selector: matches every element and adds nothing to the specificity.
 */
public class UniversalSelector extends CssTerm
{
    public UniversalSelector() {
    }

    @Override
    boolean matches(StyleNode node) {
        return true;
    }

    @Override
    public CssResult resolve() {
        return new SelectorResult(this);
    }

    @Override
    public int evaluate() {
        // Adds 0, so *.a weighs like .a alone, yet a match on * still counts, because 0 is above
        // the -1 the resolver starts from.
        return 0;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print('*');
    }
}
