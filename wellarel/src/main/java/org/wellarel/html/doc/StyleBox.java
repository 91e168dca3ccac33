/*
 * Holds a map of cascaded style attributes and a link to a parent box, and reads typed values from
 * that map, falling back to caller defaults. The constructor reads the position attribute once to
 * fix the coordinate type, and the offset methods sum relative left and top values up the parent
 * chain.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.util.HashMap;

public class StyleBox {
    /**
     * an object with cascaded attributes
     */
    protected HashMap attributes;
    protected StyleBox parent;

    /**
     * the type of coordinates: 0 static, 1 absolute, 2 relative
     */
    protected short positionType = 0;

    protected short zOrder=-1;

    public StyleBox(HashMap attributes, StyleBox parent) {
        this.attributes = attributes;
        this.parent = parent;
        String posStr = getAttribute("position", (String)null);
        if (posStr!=null) {
            if ("absolute".equalsIgnoreCase(posStr)) positionType = 1;
            // Matching ignores case; any other value, or none, leaves the type at 0.
            if ("relative".equalsIgnoreCase(posStr)) positionType = 2;
        }
    }

    
    public int getLeftOffset() {
        // Recursion to the root sums the left value of every relative box on the chain, e.g. a
        // relative box with left 5 under a relative parent with left 10 yields 15; other boxes add
        // 0.
        int rootOffset = parent == null? 0 : parent.getLeftOffset();
        int leftOffsetValue = 0;
        if (positionType == 2) { // RELATIVE
            leftOffsetValue = getIntAttribute("left", 0);
        }
        return leftOffsetValue + rootOffset;
    }
    
    public int getTopOffset() {
        int rootOffset = parent == null? 0 : parent.getTopOffset();
        int topOffsetValue = 0;
        if (positionType == 2) { // RELATIVE        
            topOffsetValue = getIntAttribute("top", 0);
        }
        return topOffsetValue + rootOffset;
    }

    public String getAttribute(String name, String defaultValue) {
        if (attributes == null)
            return defaultValue;
        Object value = attributes.get(name);
        if (value == null)
            return defaultValue;
        return value.toString();
    }

    /**
     * gets an attribute assigned as a Color value.
     * 
     * @param name
     * @param defaultColor
     *            used also if the attribute is not present or not a Color.
     * @return null in case of transparent or inherit.
     */
    public Color getColorAttribute(String name, Color defaultColor) {
        if (attributes == null)
            return defaultColor;
        Object color = attributes.get(name);
        if (color == null)
            return defaultColor;
        // The keywords are tested on the string form before the type check, so they give null even
        // when a default is passed.
        if ("transparent".equalsIgnoreCase(color.toString())
               || "inherit".equalsIgnoreCase(color.toString()))
            return null;
        if (color instanceof Color) return (Color) color; 
        return defaultColor;
    }

    public int getIntAttribute(String name, int defaultValue) {
        if (attributes == null)
            return defaultValue;
        Object value = attributes.get(name);
        if (value == null)
            return defaultValue;
        // integer processing
        if (value instanceof Integer)
            return ((Integer) value).intValue();

        // Doubles are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2; strings fall back
        // to the default.
        if (value instanceof Double)
            return (int)((Double) value).doubleValue();
        
        return defaultValue;
    }
    
    
}
