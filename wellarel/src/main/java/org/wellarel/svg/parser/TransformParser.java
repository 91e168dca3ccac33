/*
 * Builds one matrix from a transform attribute: each pass reads the text up to the next '(' as the
 * entry name and the text up to the following ')' as its numbers, then right-multiplies that entry
 * onto the result, so earlier entries act on points after later ones, as SVG composes transform
 * lists.
 */
package org.wellarel.svg.parser;

import java.awt.geom.AffineTransform;

/**
 * Parses an SVG transform list ("translate(10,20) rotate(45) ...") into one AffineTransform; the
 * transforms apply in the order written. Unknown or malformed entries are skipped.
 */
public class TransformParser {

    public static AffineTransform parse(String text) {
        AffineTransform result = new AffineTransform();
        if (text == null) {
            return result;
        }
        int pos = 0;
        while (true) {
            int open = text.indexOf('(', pos);
            // An entry missing either bracket ends parsing, and the transform built so far is
            // returned.
            if (open < 0) {
                break;
            }
            int close = text.indexOf(')', open);
            if (close < 0) {
                break;
            }
            // Commas between entries end up before the next name, so in "translate(10,20),
            // rotate(45)" the second name is still "rotate".
            String name = text.substring(pos, open).replace(',', ' ').trim();
            float[] a = new NumberList(text.substring(open + 1, close)).floats;
            pos = close + 1;
            try {
                if ("matrix".equals(name) && a.length >= 6) {
                    result.concatenate(new AffineTransform(a[0], a[1], a[2], a[3], a[4], a[5]));
                } else if ("translate".equals(name) && a.length >= 1) {
                    result.translate(a[0], a.length > 1 ? a[1] : 0);
                } else if ("scale".equals(name) && a.length >= 1) {
                    result.scale(a[0], a.length > 1 ? a[1] : a[0]);
                } else if ("rotate".equals(name) && a.length >= 1) {
                    if (a.length >= 3) {
                        // Three numbers rotate about the point (a[1], a[2]) rather than the
                        // origin.
                        result.rotate(Math.toRadians(a[0]), a[1], a[2]);
                    } else {
                        result.rotate(Math.toRadians(a[0]));
                    }
                } else if ("skewX".equals(name) && a.length >= 1) {
                    // Angles are in degrees; skewX(45) shears by tan 45° = 1.
                    result.shear(Math.tan(Math.toRadians(a[0])), 0);
                } else if ("skewY".equals(name) && a.length >= 1) {
                    result.shear(0, Math.tan(Math.toRadians(a[0])));
                }
            } catch (RuntimeException e) {
                // skip a malformed entry
            }
        }
        return result;
    }
}
