package org.wellarel.css;

import java.io.PrintWriter;

/**
 * Two selectors joined by a combinator: right matches the element, relate() tests how left's
 * element stands to it. Specificity is the sum of both sides.
 */
abstract class Combinator extends CssTerm
{
    private final CssTerm left;
    private final CssTerm right;
    private final String symbol;

    /**
     * symbol is used only for printing, and it is "" for a compound selector.
     */
    Combinator(CssTerm left, CssTerm right, String symbol) {
        this.left = left;
        this.right = right;
        this.symbol = symbol;
    }

    @Override
    public CssResult resolve() {
        return new CssCombined(this, left.resolve(), right.resolve());
    }

    @Override
    public int evaluate() {
        // Example: ".a > .b" gives 100 + 100 = 200.
        return combine(left.evaluate(), right.evaluate());
    }

    @Override
    public void print(PrintWriter pw) {
        left.print(pw);
        pw.print(symbol);
        right.print(pw);
    }
}
