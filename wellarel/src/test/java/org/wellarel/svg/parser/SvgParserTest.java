/*
 * Tests the SVG code. SvgParser is a SAX content handler that draws straight into a Graphics2D,
 * and the tests check its output at chosen pixels. Other tests cover SvgLoader's size measurement,
 * PathParser's path geometry and TransformParser's transform lists. render paints the image white
 * before parsing, so any pixel left untouched reads 0xffffff.
 */
package org.wellarel.svg.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class SvgParserTest {

    /**
     * The viewBox of 100x50 is shown at 200x100, so every user coordinate is doubled; the sampled
     * pixels below use the doubled positions.
     */
    private static final String SVG =
        "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='100' viewBox='0 0 100 50'>"
        + "<style>.blue { fill: #0000ff }</style>"
        + "<defs><linearGradient id='g1' x1='0%' x2='100%'>"
        + "<stop offset='0' stop-color='#00ff00'/><stop offset='1' stop-color='yellow'/>"
        + "</linearGradient></defs>"
        + "<rect x='0' y='0' width='20' height='20' fill='red'/>"
        + "<circle class='blue' cx='35' cy='10' r='8'/>"
        + "<rect x='60' y='0' width='20' height='20' fill='url(#g1)'/>"
        + "<path d='M0 30 h20 v10 h-20 z' style='fill: rgb(255,0,255)'/>"
        + "<text x='40' y='45' font-size='12' fill='black'>Hi<tspan dx='2'>there</tspan></text>"
        + "</svg>";

    private static BufferedImage render(String svg, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        XMLReader reader = factory.newSAXParser().getXMLReader();
        SvgParser parser = new SvgParser(0, 0, w, h, g, new SvgLoader());
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(svg)));
        g.dispose();
        return image;
    }

    private static int rgb(BufferedImage image, int x, int y) {
        // The mask drops the alpha byte that getRGB always sets, so values compare as plain
        // 0xRRGGBB.
        return image.getRGB(x, y) & 0xffffff;
    }

    @Test
    void shapesTextAndGradientAreDrawnScaledToTheViewport() throws Exception {
        BufferedImage image = render(SVG, 200, 100);

        assertEquals(0xff0000, rgb(image, 20, 20));   // rect, viewBox scaled by 2
        assertEquals(0x0000ff, rgb(image, 70, 20));   // circle styled by the <style> sheet
        assertEquals(0x00ff00, rgb(image, 140, 20));  // url(#g1): first stop colour
        assertEquals(0xff00ff, rgb(image, 20, 70));   // path with inline style
        // Nothing reaches the top-right corner, because the rightmost rect ends at user x 80,
        // which is pixel 160.
        assertEquals(0xffffff, rgb(image, 199, 0));
        boolean ink = false;
        // The text sits at user (40,45) with size 12, which becomes pixel (80,90) and size 24, so
        // the scan covers x 80 to 199 and y 60 to 91 above the baseline.
        for (int x = 80; x < 200 && !ink; x++) {
            for (int y = 60; y < 92 && !ink; y++) {
                ink = rgb(image, x, y) != 0xffffff;
            }
        }
        assertTrue(ink, "text drawn");
    }

    @Test
    void symbolsInDefsAreUsedAndNestedGroupsKeepTheClip() throws Exception {
        BufferedImage image = render("<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
            + "<defs><symbol id='s'><rect width='10' height='10' fill='blue'/></symbol><rect x='50' width='10' height='30'/>"
            + "<clipPath id='c'><rect width='50' height='50'/></clipPath></defs>"
            + "<use href='#s' x='60' y='60'/>"
            + "<g clip-path='url(#c)'><g><rect width='5' height='5'/></g><rect width='100' height='40' fill='red'/></g>"
            + "</svg>", 100, 100);

        // The use element places the 10x10 symbol at (60,60), so pixel (65,65) is blue.
        assertEquals(0x0000ff, rgb(image, 65, 65));
        // The clip is 50x50, so the red rect shows at x 45. At x 55 the pixel stays white. This
        // shows the clip still holds after the nested group closes, and that the unnamed rect in
        // defs, which would cover x 50 to 60, is not drawn.
        assertEquals(0xff0000, rgb(image, 45, 20));
        assertEquals(0xffffff, rgb(image, 55, 20));
    }

    @Test
    void loaderMeasuresTheViewportAndRejectsBrokenXml() {
        SvgLoader loader = new SvgLoader();
        // Explicit width and height attributes win over the 300 default, giving 200 by 100.
        loader.parse(new StringReader(SVG), 300, 300);
        assertEquals(200f, loader.width);
        assertEquals(100f, loader.height);

        // without a size, the default width and the viewBox aspect ratio apply
        loader.parse(new StringReader("<svg viewBox='0 0 40 10'><rect width='4' height='4'/></svg>"), 300, 300);
        // With no size, the width is the 300 default and the height follows the viewBox ratio: 300
        // * 10 / 40 = 75.
        assertEquals(300f, loader.width);
        assertEquals(75f, loader.height);

        // An unclosed rect is malformed XML, and the loader reports it as SvgParseException.
        assertThrows(SvgParseException.class, () -> new SvgLoader().parse(new StringReader("<svg><rect></svg>"), 10, 10));
    }

    @Test
    void pathDataWithRelativeCurvesAndArcs() {
        // Tracing: the path starts at (10,10), and l10-5 reaches (20,5), the lowest y. H40 and V30
        // follow, then the curves, and the arc ends at (90,30), the largest x. Finally z returns
        // the current point to (10,10).
        GeneralPath p = PathParser.parse("m10,10 l10-5 H40 V30 c0 5 5 5 5 0 s5-5 5 0 q5 5 10 0 t10 0 A10 10 0 0 1 90 30 z");
        Rectangle2D b = p.getBounds2D();
        assertEquals(10.0, b.getMinX(), 0.01);
        assertEquals(5.0, b.getMinY(), 0.01);
        assertEquals(90.0, b.getMaxX(), 0.01);
        Point2D end = p.getCurrentPoint();
        assertEquals(10.0, end.getX(), 0.01);
        assertEquals(10.0, end.getY(), 0.01);

        // half circle from (0,0) to (20,0): sweep 1 runs clockwise over the top, sweep 0 below
        Rectangle2D up = PathParser.parse("M0 0 A10 10 0 0 1 20 0").getBounds2D();
        assertEquals(-10.0, up.getMinY(), 0.1);
        assertEquals(0.0, up.getMaxY(), 0.1);
        Rectangle2D down = PathParser.parse("M0 0 a10 10 0 0 0 20 0").getBounds2D();
        assertEquals(10.0, down.getMaxY(), 0.1);
        assertEquals(0.0, down.getMinY(), 0.1);
    }

    @Test
    void transformListsApplyInWrittenOrder() {
        // Written order means the rightmost transform acts on the point first: (1,0) rotated 90
        // degrees is (0,1), scaled by 2 is (0,2), and translated is (10,22).
        AffineTransform t = TransformParser.parse("translate(10,20) scale(2) rotate(90)");
        Point2D p = t.transform(new Point2D.Float(1, 0), null);
        assertEquals(10.0, p.getX(), 1e-6);
        assertEquals(22.0, p.getY(), 1e-6);
        // SVG's matrix(a b c d e f) matches AffineTransform's constructor order (m00, m10, m01,
        // m11, m02, m12), so the six numbers pass straight through.
        assertEquals(new AffineTransform(1, 2, 3, 4, 5, 6), TransformParser.parse("matrix(1 2 3 4 5 6)"));
    }
}
