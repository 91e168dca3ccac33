package org.wellarel.svg.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A list of numbers separated by white space and/or commas (points, viewBox, stroke-dasharray).
 * Tokens that are not numbers are skipped.
 */
public class NumberList {

    /** the numbers as Float objects */
    public List items = new ArrayList();

    public float[] floats;

    public NumberList(String text) {
        if (text != null) {
            StringTokenizer st = new StringTokenizer(text, " \t\r\n,");
            while (st.hasMoreTokens()) {
                try {
                    // Units are dropped, so "10px" counts as 10; tokens without digits throw and
                    // are skipped.
                    items.add(new Float(ElementStyle.stripUnit(st.nextToken())));
                } catch (NumberFormatException e) {
                    // not a number
                }
            }
        }
        // floats is filled once here; later changes to items do not reach it.
        floats = new float[items.size()];
        for (int i = 0; i < floats.length; i++) {
            floats[i] = ((Float) items.get(i)).floatValue();
        }
    }

    public float floatAt(int index) {
        // An index at or past the count throws ArrayIndexOutOfBoundsException.
        return floats[index];
    }
}
