package org.wellarel.svg.parser;

import java.awt.Color;

/**
 * The style a text or tspan element sets itself: position, shifts, colour and font. Unset values
 * are null and are taken from the enclosing text or the inherited state when drawn.
 */
public class TextStyle {

    public Color color;
    public Float x, y, dx, dy, fontSize;
    public String textAnchor, fontStyle, fontWeight, fontFamily;

    public TextStyle(ElementStyle style, StyleState state) {
        color = style.getColor("fill", state);
        // Null, not zero, when unset, so an absent x differs from x="0".
        x = style.getLength("x");
        y = style.getLength("y");
        dx = style.getLength("dx");
        dy = style.getLength("dy");
        // With a null state no inherited font size is passed on.
        fontSize = style.getSizeAttribute("font-size", state == null ? null : state.fontSize);
        textAnchor = style.getProperty("text-anchor");
        fontStyle = style.getProperty("font-style");
        fontWeight = style.getProperty("font-weight");
        fontFamily = style.getProperty("font-family");
    }

    /**
     * The same style without position and shifts, for text that continues after a tspan.
     */
    TextStyle(TextStyle style) {
        // The colour is shared by reference; java.awt.Color cannot be changed.
        color = style.color;
        fontSize = style.fontSize;
        textAnchor = style.textAnchor;
        fontStyle = style.fontStyle;
        fontWeight = style.fontWeight;
        fontFamily = style.fontFamily;
    }
}
