/*
 * Joins two terms with the ~ general sibling combinator: resolve and evaluate combine the results
 * of both sides, relate walks back through earlier siblings, and print writes left~right. If
 * either side is null, resolve returns an empty result and evaluate returns 0.
 */
package org.wellarel.css;

import java.io.PrintWriter;

public class ValuePair extends CssTerm
{
    private CssTerm left;
    private CssTerm right;

    ValuePair(CssTerm l, CssTerm r) {

        left = l;
        right = r;
    }



    @Override
    public CssResult resolve() {
        if (left == null || right == null) {
            return new EmptyResult(null) ;
        }

        return new CssCombined(this, left.resolve(), right.resolve());
    }

    /**
     * The general sibling relation: left must match one of the element siblings before node.
     */
    @Override
    boolean relate(CssResult leftResult, StyleNode node) {
        // Starts at the nearest previous sibling, moves backward and stops at the first match, so
        // the cost grows with the number of preceding siblings.
        for (StyleNode p = node.getPrevious(); p != null; p = p.getPrevious()) {
            if (leftResult.matches(p))
                return true;
        }
        return false;
    }

    @Override
    public int evaluate() {
        if (left == null || right == null) {
            return 0 ;
        }
        return combine(left.evaluate(), right.evaluate()) ;
    }

    

    @Override
    public void print(PrintWriter pw)
    {
        if(left != null)
            left.print(pw);
        else
            pw.print("NULL");
        pw.print("~");
        if(right != null)
            right.print(pw);
        else
            pw.print("NULL");
    }
}
