package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A plain number without unit: an Integer when written without a dot, a Double otherwise.
 */
public class NumberValue extends CssValue
{
    private Number number;

    public NumberValue(Number number) {
        this.number = number;
    }

    public Number getNumber() {
        return number;
    }

    @Override
    public void print(PrintWriter pw) {
        // Prints as the Number's own text: Integer 3 prints 3, but Double 3.0 prints 3.0.
        pw.print(number);
    }
}
