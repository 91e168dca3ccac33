package org.wellarel.css;

/**
 * Two selectors joined as a child combinator (a > b): right matches, left matches the parent.
 */
public class ChildSelector extends Combinator
{
    public ChildSelector(CssTerm left, CssTerm right) {
        super(left, right, " > ");
    }

    @Override
    boolean relate(CssResult leftResult, StyleNode node) {
        // The root has no parent and never matches the right side of a child selector.
        return node.getParent() != null && leftResult.matches(node.getParent());
    }
}
