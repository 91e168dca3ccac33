/*
 * Matches an element whose class attribute lists the name among its words. resolve() wraps it in a
 * SelectorResult, and evaluate() gives 100, the specificity of a class.
 */
package org.wellarel.css;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A .name selector: one of the whitespace-separated words of the class attribute equals the name,
 * compared without case.
 */
public class ClassSelector extends CssTerm
{
    private String name;

    public ClassSelector(String name) {
        this.name = name;
    }

    @Override
    boolean matches(StyleNode node) {
        String classes = node.getAttributes().getAttribute("class");
        if (classes == null || name == null)
            return false;
        // StringTokenizer splits on spaces, tabs and line breaks, so class="Note  warn" matches
        // .note; a class attribute holding only whitespace yields no words and so no match.
        for (StringTokenizer st = new StringTokenizer(classes); st.hasMoreTokens();) {
            if (st.nextToken().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    @Override
    public CssResult resolve() {
        return new SelectorResult(this);
    }

    @Override
    public int evaluate() {
        return 100;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print('.');
        pw.print(name);
    }
}
