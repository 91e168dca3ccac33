package org.wellarel.css;

/**
 * Receives the declarations of one block in source order. value is a CssValue, or whatever the
 * parser's value filter made of it.
 */
public interface DeclarationHandler
{
    /**
     * Called once per declaration, and a property may arrive more than once in one block.
     */
    void handle(String property, Object value);
}
