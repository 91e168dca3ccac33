/*
 * Gathers the declarations of an @font-face block into its own StyleSheetResult as the parser
 * passes them to handle().
 */
package org.wellarel.css;

/**
 * An @font-face rule and its declarations.
 */
public class FontFaceRule implements DeclarationHandler
{
    private StyleSheetResult declarations = new StyleSheetResult();

    public FontFaceRule() {
    }

    @Override
    public void handle(String property, Object value) {
        declarations.handle(property, value);
    }
}
