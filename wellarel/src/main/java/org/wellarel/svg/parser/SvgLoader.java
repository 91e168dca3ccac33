package org.wellarel.svg.parser;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Reader;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Measures an SVG document (its viewport size) and collects its definitions, without drawing;
 * also the default font provider of SvgParser (AWT fonts).
 */
public class SvgLoader implements FontProvider {

    public float width;
    public float height;
    public SvgParser.Definitions definitions;

    /**
     * Reads the document with SvgParser in measure mode. defaultWidth and defaultHeight are the
     * size used when the document gives none.
     */
    public void parse(Reader reader, int defaultWidth, int defaultHeight) throws SvgParseException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With these features off, the parser reads only the given reader and loads no
            // external DTD or entity.
            factory.setFeature("http://xml.org/sax/features/validation", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            // With no graphics given, SvgParser takes its own-image branch for the outer svg, and
            // in measure mode it creates no image.
            SvgParser parser = new SvgParser(0, 0, defaultWidth, defaultHeight, null, this);
            parser.setMeasureOnly(true);
            xmlReader.setContentHandler(parser);
            xmlReader.parse(new InputSource(reader));
            width = parser.viewportWidth;
            height = parser.viewportHeight;
            definitions = parser.definitions;
        } catch (SvgParseException e) {
            // Rethrown as is, so it is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new SvgParseException(e);
        }
    }

    /**
     * Sets the AWT font for the given family (the first of a list), size (16 when null), style
     * and weight on the graphics and returns its metrics.
     */
    public FontMetrics applyFont(Graphics2D g2d, String family, Float size, String style,
            String weight, String text, boolean measureOnly) {
        int fontStyle = Font.PLAIN;
        if (weight != null && (weight.equals("bold") || weight.equals("bolder"))) {
            fontStyle |= Font.BOLD;
        }
        if (style != null && style.equals("italic")) {
            fontStyle |= Font.ITALIC;
        }
        String name = null;
        if (family != null) {
            StringTokenizer st = new StringTokenizer(family, ",");
            if (st.hasMoreTokens()) {
                // Only the first family in a comma list is used, with quotes blanked and trimmed:
                // '"My Font", serif' gives My Font.
                name = st.nextToken().replace('"', ' ').replace('\'', ' ').trim();
            }
        }
        if (name == null || name.length() == 0) {
            name = "Times New Roman";
        }
        // Made at size 1 and then derived, because the Font constructor takes only an int size.
        Font font = new Font(name, fontStyle, 1).deriveFont(size == null ? 16f : size.floatValue());
        if (g2d == null) {
            // With no graphics given, a 1x1 image supplies one, so metrics can still be returned.
            g2d = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        }
        g2d.setFont(font);
        return g2d.getFontMetrics(font);
    }
}
