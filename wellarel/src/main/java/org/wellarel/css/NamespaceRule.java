package org.wellarel.css;

/**
 * An @namespace rule. prefix is null for the default namespace.
 */
public class NamespaceRule
{
    public String prefix;
    public String uri;

    public NamespaceRule(String prefix, String uri) {
        this.prefix = prefix;
        // Both are stored as given; a null prefix stays null and is not turned into "".
        this.uri = uri;
    }
}
