package org.wellarel.css;

import java.io.PrintWriter;

/**
 * Simple selectors written together (a.b#c): both must match the same element.
 */
public class CompoundSelector extends CssTerm
{
    private CssTerm left;
    private CssTerm right;

    public CompoundSelector(CssTerm left, CssTerm right) {
        this.left = left;
        this.right = right;
    }

    @Override
    boolean relate(CssResult leftResult, StyleNode node) {
        return leftResult.matches(node);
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
        pw.print("");
        right.print(pw);
    }
}
