package org.wellarel.css;

/**
 * The matcher of a simple selector: the element itself must match it.
 */
public class SelectorResult extends CssResult
{
    private CssTerm term;

    public SelectorResult(CssTerm term) {
        this.term = term;
    }

    @Override
    public boolean matches(StyleNode node) {
        // Tests only the element itself, never its ancestors or siblings.
        return term.matches(node);
    }
}
