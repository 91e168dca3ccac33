package org.wellarel.css;

/**
 * Turns the text of a url(...) expression into the value the parser returns for it.
 */
public interface UrlResolver
{
    /**
     * The returned value takes the place of the url(...) expression in the parsed result.
     */
    CssValue resolve(String url);
}
