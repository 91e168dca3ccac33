package org.wellarel.css;

/**
 * A matcher that matches nothing; source is the term it stands for (may be null).
 */
public class EmptyResult extends CssResult
{
    private Object source;

    public EmptyResult(Object source) {
        this.source = source;
    }

    @Override
    public boolean matches(StyleNode node) {
        // Gives false for any node, whatever its name, parent or attributes.
        return false;
    }
}
