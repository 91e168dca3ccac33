package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A value declared with !important. The cascade lets it win over every value that is not.
 */
public class ImportantValue extends CssValue
{
    private CssValue value;

    public ImportantValue(CssValue value) {
        this.value = value;
    }

    public CssValue getValue() {
        return value;
    }

    @Override
    public void print(PrintWriter pw) {
        // The wrapped value prints first, so 12px becomes "12px !important".
        value.print(pw);
        pw.print(" !important");
    }
}
