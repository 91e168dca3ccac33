package org.wellarel.css;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of every parsed CSS value. Each kind prints itself in CSS syntax; toString() gives that
 * printed form unless a subclass returns its bare text instead.
 */
public abstract class CssValue
{
    public abstract void print(PrintWriter pw);

    @Override
    public String toString() {
        // Printing into a string keeps toString() and print() giving the same text; the flush must
        // come before reading.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        print(pw);
        pw.flush();
        return sw.toString();
    }
}
