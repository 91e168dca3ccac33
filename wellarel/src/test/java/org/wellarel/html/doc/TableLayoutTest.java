package org.wellarel.html.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Where the layout puts table rows and cells, list items and footnote reference numbers, and what
 * the table paints over its cells.
 */
class TableLayoutTest {

    private static Document layout(String html) {
        Document doc = new PD4MLHtmlParser(html, null, null, null, null, null, false, null, null,
                false, null, null, -1, false, new Properties()).buildDocument();
        doc.layout(600);
        return doc;
    }

    /** The first element of the body. */
    private static DomNode first(Document doc) {
        return doc.getRoot().getChild(0).getChild(0);
    }

    @Test
    void rowsStandBelowEachOtherSeparatedByTheCellSpacing() {
        DomNode table = first(layout("<table cellspacing=3><tr><td>a</td><td>b</td></tr>"
                + "<tr><td>c</td><td>d</td></tr><tr><td>e</td><td>f</td></tr></table>"));
        DomNode previous = table.getChild(0);
        assertEquals(0, previous.getY());
        for (int i = 1; i < 3; i++) {
            DomNode row = table.getChild(i);
            DomNode cell = row.getChild(0);
            assertEquals(previous.getY() + previous.getChild(0).getBoxHeight() + 3, row.getY());
            // the cell's content starts below its own border and padding
            assertEquals(row.getY() + cell.getBorderTopWidth() + cell.getPaddingTop(), cell.getY());
            previous = row;
        }
        assertEquals(0, table.getChild(2).getX());
    }

    @Test
    void cellPaddingMakesTheRowTallerNotTheTextLower() {
        String rows = "><tr><td>a</td><td rowspan=2>r</td></tr><tr><td>b</td></tr></table>";
        DomNode plain = first(layout("<table cellspacing=0 cellpadding=0" + rows));
        DomNode padded = first(layout("<table cellspacing=0 cellpadding=6" + rows));
        DomNode plainCell = plain.getChild(0).getChild(0);
        DomNode paddedCell = padded.getChild(0).getChild(0);
        assertEquals(plainCell.getHeight(), paddedCell.getHeight());
        assertEquals(plainCell.getHeight() + 12, paddedCell.getBoxHeight());
        assertEquals(paddedCell.getBoxHeight(), padded.getChild(1).getY());
        // the spanning cell is as tall as both rows
        assertEquals(2 * paddedCell.getBoxHeight(), padded.getChild(0).getChild(1).getBoxHeight());
    }

    @Test
    void cellBordersArePaintedOverTheCells() {
        Document doc = layout("<table border=1 cellspacing=4 cellpadding=4 bordercolor=#ff0000>"
                + "<tr><td>a</td></tr></table>");
        DomNode table = first(doc);
        DomNode cell = table.getChild(0).getChild(0);
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        doc.paint(0, 0, new Rectangle(0, 0, 200, 100), g);
        g.dispose();
        // find the cell's left border: the first red pixel left of the cell text on its middle line
        int y = table.getY() + cell.getY() + cell.getHeight() / 2;
        int red = 0;
        for (int x = 0; x < 60; x++) {
            if (image.getRGB(x, y) == 0xffff0000) {
                red++;
            }
        }
        // the table's own frame is drawn by the table; a cell adds its left and right border
        assertTrue(red >= 2, "red pixels on the cell's middle line: " + red);
    }

    @Test
    void onlyFootnotesGetAReferenceNumberInTheText() {
        DomNode list = first(layout("<ul><li>one</li><li>two</li></ul>"));
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(BlockElement.LI, list.getChild(i).getType());
        }
        DomNode p = first(layout("<p>text<pd4ml:footnote>note</pd4ml:footnote></p>"));
        ContentElement mark = (ContentElement) p.getChild(1);
        assertEquals("1", mark.getText());
        assertNotEquals(BlockElement.FOOTNOTE, mark.getType());
        assertEquals(BlockElement.FOOTNOTE, p.getChild(2).getType());
    }
}
