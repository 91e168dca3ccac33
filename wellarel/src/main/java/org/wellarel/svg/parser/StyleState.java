package org.wellarel.svg.parser;

import java.awt.Color;

/**
 * The inherited style of an SVG element: what its children take over when they do not set the
 * property themselves.
 */
public class StyleState {

    public Color strokeColor;
    public Color fillColor;
    public Float strokeWidth;
    public Float fontSize;
    public Float fillOpacity;
    public Float strokeOpacity;
    /**
     * Holds BasicStroke cap codes: 0 butt, 1 round, 2 square. lineJoin holds 0 miter, 1 round, 2
     * bevel.
     */
    public int lineCap;
    public int lineJoin;
    public String fontFamily;
    public String fontWeight;
    public String fontStyle;
    public String textAnchor;
    public Gradient fillGradient;
    public NumberList dashArray;
}
