package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A selector or a part of one. resolve() builds the matcher that tests an element, evaluate()
 * gives the specificity: 10000 for each id, 100 for each class, attribute or pseudo-class, 1 for
 * each element name or pseudo-element, added up with combine().
 */
public abstract class CssTerm
{
    public abstract CssResult resolve();

    public abstract int evaluate();

    public abstract void print(PrintWriter pw);

    /**
     * Adds the specificities of two parts; for example p:first-child gives 1 + 100 = 101.
     */
    public int combine(int left, int right) {
        return left + right;
    }

    /**
     * Tests a simple selector against one element. Combinators never match on their own.
     */
    boolean matches(StyleNode node) {
        return false;
    }

    /**
     * Tests the relation a combinator stands for: right already matched node, left must match
     * the element the combinator names (the same one, an ancestor, the parent, a sibling).
     */
    boolean relate(CssResult left, StyleNode node) {
        // Default for simple selectors, which have no relation to test.
        return false;
    }

    @Override
    public String toString() {
        // Shows the same text as print(), so a selector reads in CSS syntax.
        java.io.StringWriter sw = new java.io.StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        print(pw);
        pw.flush();
        return sw.toString();
    }
}
