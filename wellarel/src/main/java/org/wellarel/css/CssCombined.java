package org.wellarel.css;

/**
 * The matcher of two selectors joined by term: right must match the element and left the
 * element the combinator names.
 */
public class CssCombined extends CssResult
{
    private CssTerm term;
    private CssResult left;
    private CssResult right;

    public CssCombined(CssTerm term, CssResult left, CssResult right) {
        this.term = term;
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(StyleNode node) {
        // right is tested first, so relate, which moves to other nodes, runs only for elements the
        // right side already matches.
        return right.matches(node) && term.relate(left, node);
    }
}
