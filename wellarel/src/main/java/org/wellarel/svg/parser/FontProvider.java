package org.wellarel.svg.parser;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Selects the font of SVG text on the target graphics and returns its metrics.
 */
public interface FontProvider {

    /**
     * The returned metrics describe the font selected for this text on g2d.
     */
    FontMetrics applyFont(Graphics2D g2d, String family, Float size, String style, String weight,
            String text, boolean measureOnly);
}
