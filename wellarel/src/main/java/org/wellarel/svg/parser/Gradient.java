package org.wellarel.svg.parser;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * A linearGradient or radialGradient with its stops. Coordinates marked relative were given in
 * percent.
 */
public class Gradient {

    public String id;
    public String href;
    public boolean linear;

    public Float x1, x2, y1, y2;
    public boolean x1Relative, x2Relative, y1Relative, y2Relative;

    public Float cx, cy, fx, fy, r;
    public boolean cxRelative, cyRelative, fxRelative, fyRelative, rRelative;

    public AffineTransform transform;

    /** stop offsets (Float) */
    public List offsets = new ArrayList();

    /** stop colours (java.awt.Color) */
    public List colors = new ArrayList();

    /**
     * Completes a gradient that references this one (href): it takes over the stops and the
     * transform of this gradient where it has none of its own. Returns the completed gradient.
     */
    public Gradient mergeInto(Gradient g) {
        // Stops are taken all or nothing: offsets are replaced together with colours so both lists
        // stay the same length, index for index.
        if (g.colors.isEmpty()) {
            g.colors.addAll(colors);
            g.offsets.clear();
            g.offsets.addAll(offsets);
        }
        // Coordinates and radii are never copied; only stops and transform come from the
        // referenced gradient.
        if (g.transform == null) {
            g.transform = transform;
        }
        // Only g changes; this gradient's own lists are left as they were.
        return g;
    }
}
