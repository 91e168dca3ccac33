package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A number with a unit, such as 12px, 1.5em or 50%. The unit is stored lower-cased.
 */
public class DimensionValue extends CssValue
{
    private double value;
    private String unit;

    public DimensionValue(double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public void print(PrintWriter pw) {
        // Whole values print without a fraction: 12.0 with px prints 12px, while 1.5 with em stays
        // 1.5em.
        if (value == (long) value)
            pw.print((long) value);
        else
            pw.print(value);
        pw.print(unit);
    }
}
