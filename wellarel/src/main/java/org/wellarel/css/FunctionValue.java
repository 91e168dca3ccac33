package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A function call such as rgb(1, 2, 3): the lower-cased name and its arguments in order.
 */
public class FunctionValue extends CssValue
{
    public String functionName;
    public CssValue[] arguments;

    public FunctionValue(String functionName, CssValue[] arguments) {
        this.functionName = functionName;
        this.arguments = arguments;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print(functionName);
        pw.print('(');
        // Arguments are joined by ", ", so rgb with 1, 2, 3 prints rgb(1, 2, 3); no arguments
        // prints rgb().
        for (int i = 0; i < arguments.length; i++) {
            if (i > 0)
                pw.print(", ");
            arguments[i].print(pw);
        }
        pw.print(')');
    }
}
