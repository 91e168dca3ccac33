package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A pseudo-element (::name) or a dynamic pseudo-class (hover, focus, visited...). No element of
 * a rendered document is in such a state, so it never matches.
 */
public class SimplePseudoSelector extends CssTerm
{
    private String name;

    public SimplePseudoSelector(String name) {
        this.name = name;
    }

    /**
     * matches() is inherited and always false, so this matcher never selects anything.
     */
    @Override
    public CssResult resolve() {
        return new SelectorResult(this);
    }

    @Override
    public int evaluate() {
        // Weighs like an element name, even for a dynamic pseudo-class.
        return 1;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print("::");
        pw.print(name);
    }
}
