/*
 * Keeps one rule's selectors and collects its block's declarations, which the parser feeds through
 * handle() into the StyleSheetResult returned by getDeclarations().
 */
package org.wellarel.css;

/**
 * A rule: its selector list and the declarations of its block.
 */
public class RuleSet implements DeclarationHandler
{
    private CssTerm[] selectors;
    private StyleSheetResult declarations = new StyleSheetResult();

    public RuleSet(CssTerm[] selectors) {
        this.selectors = selectors;
    }

    @Override
    public void handle(String property, Object value) {
        declarations.handle(property, value);
    }

    public CssTerm[] getSelectors() {
        // Returns the array itself, not a copy.
        return selectors;
    }

    public StyleSheetResult getDeclarations() {
        return declarations;
    }
}
