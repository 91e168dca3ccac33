package org.wellarel.css;

/**
 * An @page rule: the lower-cased page pseudo-class name (null for plain @page) and its
 * declarations.
 */
public class PageRule implements DeclarationHandler
{
    private String name;
    private StyleSheetResult declarations = new StyleSheetResult();

    public PageRule(String name) {
        this.name = name;
    }

    @Override
    public void handle(String property, Object value) {
        // Same replacement and !important rules as a rule body; the page name plays no part here.
        declarations.handle(property, value);
    }

    public String getName() {
        return name;
    }

    public StyleSheetResult getDeclarations() {
        return declarations;
    }
}
