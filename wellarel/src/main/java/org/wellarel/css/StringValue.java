package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A quoted string. toString() gives the bare text; print() writes it in double quotes.
 */
public class StringValue extends CssValue
{
    private String string;

    public StringValue(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print('"');
        // Inner double quotes are escaped, and a null string prints as "".
        pw.print(string == null ? "" : string.replace("\"", "\\\""));
        pw.print('"');
    }

    @Override
    public String toString() {
        // Gives the bare text, possibly null, and not the quoted form that print() writes.
        return string;
    }
}
