package org.wellarel.svg.parser;

/**
 * A rectangle given by its minimum and maximum corners.
 */
public class Bounds {

    /**
     * No check keeps min at or below max; set stores the four values exactly as given.
     */
    public float minX, minY, maxX, maxY;

    public Bounds() {
    }

    public Bounds(float minX, float minY, float maxX, float maxY) {
        set(minX, minY, maxX, maxY);
    }

    public void set(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
