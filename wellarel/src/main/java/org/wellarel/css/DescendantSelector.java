package org.wellarel.css;

import java.io.PrintWriter;

/**
 * Two selectors joined as a descendant combinator (a b): right matches, left matches some ancestor.
 */
public class DescendantSelector extends CssTerm
{
    private CssTerm left;
    private CssTerm right;

    public DescendantSelector(CssTerm left, CssTerm right) {
        this.left = left;
        this.right = right;
    }

    @Override
    boolean relate(CssResult leftResult, StyleNode node) {
        for (StyleNode p = node.getParent(); p != null; p = p.getParent()) {
            if (leftResult.matches(p))
                return true;
        }
        return false;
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
        pw.print(" ");
        right.print(pw);
    }
}
