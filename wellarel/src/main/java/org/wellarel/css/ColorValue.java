package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A hexadecimal colour such as #abc or #aabbcc, kept as 0xRRGGBB.
 */
public class ColorValue extends CssValue
{
    public int rgb;

    public ColorValue(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public void print(PrintWriter pw) {
        // Bits above 24 are masked off, and short hex strings are padded, so 0x00ff00 prints as
        // "#00ff00".
        String hex = Integer.toHexString(rgb & 0xffffff);
        pw.print('#');
        for (int i = hex.length(); i < 6; i++)
            pw.print('0');
        pw.print(hex);
    }
}
