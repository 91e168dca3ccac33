package org.wellarel.css;

import java.io.PrintWriter;

/**
 * Two selectors joined as an adjacent sibling combinator (a + b): right matches, left matches the element just before it.
 */
public class AdjacentSelector extends CssTerm
{
    private CssTerm left;
    private CssTerm right;

    public AdjacentSelector(CssTerm left, CssTerm right) {
        this.left = left;
        this.right = right;
    }

    @Override
    boolean relate(CssResult leftResult, StyleNode node) {
        return node.getPrevious() != null && leftResult.matches(node.getPrevious());
    }

    @Override
    public CssResult resolve() {
        return new CssCombined(this, left.resolve(), right.resolve());
    }

    @Override
    public int evaluate() {
        return combine(left.evaluate(), right.evaluate());
    }

    @Override
    public void print(PrintWriter pw) {
        left.print(pw);
        pw.print(" + ");
        right.print(pw);
    }
}
