package org.wellarel.css;

/**
 * The matcher a selector resolves to.
 */
public abstract class CssResult
{
    /**
     * True when node meets the whole selector this matcher was resolved from.
     */
    public abstract boolean matches(StyleNode node);
}
