package org.wellarel.css;

/**
 * Two selectors joined as an adjacent sibling combinator (a + b): right matches, left matches the element just before it.
 */
public class AdjacentSelector extends Combinator
{
    public AdjacentSelector(CssTerm left, CssTerm right) {
        super(left, right, " + ");
    }

    @Override
    boolean relate(CssResult leftResult, StyleNode node) {
        // Only the immediately preceding sibling is tested, so an element with no previous sibling
        // never matches.
        return node.getPrevious() != null && leftResult.matches(node.getPrevious());
    }
}
