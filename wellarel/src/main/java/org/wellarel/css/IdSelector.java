/*
 * Matches an element whose id attribute equals the name. evaluate() gives 10000, the highest
 * weight of the simple selectors.
 */
package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A #name selector: the id attribute equals the name, compared without case.
 */
public class IdSelector extends CssTerm
{
    private String name;

    public IdSelector(String name) {
        this.name = name;
    }

    @Override
    boolean matches(StyleNode node) {
        String id = node.getAttributes().getAttribute("id");
        // Whitespace around the attribute value is trimmed but the name is taken as given, so id="
        // Top " matches #top.
        return id != null && id.trim().equalsIgnoreCase(name);
    }

    @Override
    public CssResult resolve() {
        return new SelectorResult(this);
    }

    @Override
    public int evaluate() {
        return 10000;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print('#');
        pw.print(name);
    }
}
