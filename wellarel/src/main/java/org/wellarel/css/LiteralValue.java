package org.wellarel.css;

import java.io.PrintWriter;

/**
 * Text taken over as it is, without CSS meaning; printed and converted as that text.
 */
public class LiteralValue extends CssValue
{
    private String text;

    public LiteralValue(String text) {
        this.text = text;
    }

    @Override
    public void print(PrintWriter pw) {
        // Printed unchanged, without quoting or escaping.
        pw.print(text);
    }
}
