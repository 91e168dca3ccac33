package org.wellarel.css;

/**
 * Simple selectors written together (a.b#c): both must match the same element.
 */
public class CompoundSelector extends Combinator
{
    public CompoundSelector(CssTerm left, CssTerm right) {
        super(left, right, "");
    }

    @Override
    boolean relate(CssResult leftResult, StyleNode node) {
        // Both sides test the same node, with no move in the tree.
        return leftResult.matches(node);
    }
}
