/*
 * Holds the parts of a multi-part CSS value and prints them back as CSS text.
 */
package org.wellarel.css;

import java.io.PrintWriter;

/**
 * Two or more values written one after another, separated by ' ', ',' or '/'.
 */
public class ValueList extends CssValue
{
    public char separator;
    public CssValue[] values;

    public ValueList(char separator, CssValue[] values) {
        this.separator = separator;
        this.values = values;
    }

    @Override
    public void print(PrintWriter pw) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                // A ',' list of a and b prints "a, b", while a ' ' list prints "a b" with the
                // space written once.
                if (separator != ' ')
                    pw.print(separator);
                pw.print(' ');
            }
            values[i].print(pw);
        }
    }
}
