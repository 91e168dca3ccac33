package org.wellarel.css;

/**
 * Two selectors joined as a descendant combinator (a b): right matches, left matches some ancestor.
 */
public class DescendantSelector extends Combinator
{
    public DescendantSelector(CssTerm left, CssTerm right) {
        super(left, right, " ");
    }

    @Override
    boolean relate(CssResult leftResult, StyleNode node) {
        // Starts at the parent, so an element is never its own ancestor; the walk stops at the top
        // element.
        for (StyleNode p = node.getParent(); p != null; p = p.getParent()) {
            if (leftResult.matches(p))
                return true;
        }
        return false;
    }
}
