/*
 * Parses small HTML fragments with PD4MLHtmlParser, lays the document out at a given width and
 * checks the boxes the first body block collects in its layoutBoxes. The checks cover where text
 * lines start and how wide they are beside floats, where floats land, how absolute boxes and
 * footnotes are recorded, and whether a second layout recomputes the height. The layout helper
 * returns the root's first child's first child, so each test's outer div or p must be the first
 * element of the body. The textLines and child helpers then pick the text lines and the nth block
 * child out of that block.
 */
package org.wellarel.html.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.wellarel.html.doc.view.LayoutAbsolute;
import org.wellarel.html.doc.view.LayoutLine;

/**
 * The layout boxes a block fills: lines beside floats, float lanes, absolute boxes and footnote
 * views.
 */
class FlowLayoutTest {

    /**
     * Beside a 100 pixel float in a 300 pixel block, this text needs more lines than the float is
     * tall, so some lines fall below the float and take the full width.
     */
    private static final String TEXT = "text beside the float that wraps around it and goes on "
            + "below the float when it is long enough";
    /**
     * The three short lines make the float taller than one text line, so several text lines have
     * to sit beside it.
     */
    private static final String LEFT_FLOAT = "<div style=\"float:left;width:100px\">F<br>G<br>H</div>";

    /** Lays the document out and returns the first block in the body. */
    private static BlockElement layout(String html, int width) {
        Document doc = new PD4MLHtmlParser(html, null, null, null, null, null, false, null, null,
                false, null, null, -1, false, new Properties()).buildDocument();
        // The tests read positions and layoutBoxes only after this call, which lays the document
        // out at the given width.
        doc.layout(width);
        // The cast throws ClassCastException if the body's first element is not laid out as a
        // BlockElement.
        return (BlockElement) doc.getRoot().getChild(0).getChild(0);
    }

    private static List<LayoutLine> textLines(BlockElement block) {
        List<LayoutLine> lines = new ArrayList<>();
        for (Object box : block.layoutBoxes) {
            // Lines of zero height are left out, so indexes such as lines.get(3) count only lines
            // that have a height.
            if (box instanceof LayoutLine && ((LayoutLine) box).getHeight() > 0) {
                lines.add((LayoutLine) box);
            }
        }
        return lines;
    }

    private static BlockElement child(BlockElement block, int floatNo) {
        for (int i = 0; i < block.getChildCount(); i++) {
            // floatNo is decremented only on block children, so 0 picks the first block child and
            // 1 the second, and text children are not counted; with too few block children the
            // method returns null and the caller fails on it.
            if (block.getChild(i) instanceof BlockElement && floatNo-- == 0) {
                return (BlockElement) block.getChild(i);
            }
        }
        return null;
    }

    @Test
    void textWrapsBesideALeftFloatAndTakesTheFullWidthBelowIt() {
        BlockElement div = layout("<div>" + LEFT_FLOAT + TEXT + "</div>", 300);
        // The float starts at the top of the block, so its box height is also the y where it ends.
        int floatBottom = child(div, 0).getBoxHeight();
        List<LayoutLine> lines = textLines(div);
        assertTrue(lines.size() > 3);
        for (LayoutLine line : lines) {
            // A line whose top lies above the float's bottom must start after the float; any later
            // line must start at 0.
            if (line.getTopY(0) < floatBottom) {
                // the float's width plus the 3 pixel gap
                assertEquals(103, line.getOffsetX());
                // Even beside the float, the shortened line must end inside the 300 pixel block.
                assertTrue(line.getOffsetX() + line.getWidth() <= 300);
            } else {
                assertEquals(0, line.getOffsetX());
            }
        }
        // The float holds three lines (F, G, H), so the fourth text line, at index 3, must start
        // exactly at the float's bottom.
        assertEquals(floatBottom, lines.get(3).getTopY(0));
    }

    /** Ideographs and kana without spaces break between any two characters. */
    @Test
    void cjkTextWrapsBetweenIdeographs() {
        // The phrase is repeated six times with no spaces, so every line break has to fall between
        // two characters.
        BlockElement div = layout("<div>" + "漢字仮名交じり文は日本語の表記法である".repeat(6) + "</div>", 200);
        List<LayoutLine> lines = textLines(div);
        assertTrue(lines.size() > 3, "lines: " + lines.size());
        for (LayoutLine line : lines) {
            assertTrue(line.getOffsetX() + line.getWidth() <= 200, "width " + line.getWidth());
        }
    }

    @Test
    void rightFloatSitsFlushRightAndShortensTheLines() {
        BlockElement div = layout("<div><div style=\"float:right;width:80px\">R<br>S</div>" + TEXT
                + "</div>", 300);
        BlockElement right = child(div, 0);
        // A right float is placed at the block width minus its own width: 300 - 80 = 220.
        assertEquals(220, right.getX());
        LayoutLine first = textLines(div).get(0);
        assertEquals(0, first.getOffsetX());
        // Lines start at 0 because the float is on the right, and they are at most 300 - 80 - 3 =
        // 217 wide, which is the room left of the float minus the gap.
        assertTrue(first.getWidth() <= 300 - 80 - 3);
    }

    @Test
    void leftFloatsThatFitSitSideBySide() {
        BlockElement div = layout("<div>" + LEFT_FLOAT
                + "<div style=\"float:left;width:100px\">C</div>" + TEXT + "</div>", 300);
        // The second left float starts at the first float's right edge, x 100, and on the same top
        // row, y 0.
        assertEquals(100, child(div, 1).getX());
        assertEquals(0, child(div, 1).getY());
        // The text now starts after both floats and the gap: 100 + 100 + 3 = 203.
        assertEquals(203, textLines(div).get(0).getOffsetX());
    }

    @Test
    void clearedOrTooWideFloatsOpenALowerLane() {
        BlockElement cleared = layout("<div>" + LEFT_FLOAT
                + "<div style=\"float:left;clear:left;width:50px\">C</div>" + TEXT + "</div>", 300);
        // clear:left moves the second float down to the bottom of the first one, and back to x 0.
        assertEquals(child(cleared, 0).getBoxHeight(), child(cleared, 1).getY());
        assertEquals(0, child(cleared, 1).getX());

        BlockElement wide = layout("<div>" + LEFT_FLOAT
                + "<div style=\"float:right;width:250px\">W</div>" + TEXT + "</div>", 300);
        assertEquals(child(wide, 0).getBoxHeight(), child(wide, 1).getY());
        // 100 + 250 is more than 300, so the right float cannot sit beside the left one and drops
        // below it; as a right float it then sits at x 300 - 250 = 50.
        assertEquals(50, child(wide, 1).getX());
    }

    @Test
    void aFloatIsNeverPlacedAboveAnEarlierFloat() {
        // a full-width float below a left float: the taller right float that follows goes below it
        BlockElement div = layout("<div><div style=\"float:left;width:100px\">F<br>G</div>"
                + "<div style=\"float:left;width:300px\">W</div>"
                + "<div style=\"float:right;width:100px\">R<br>S<br>T</div>" + TEXT + "</div>", 300);
        BlockElement wide = child(div, 1);
        // At 300 pixels, the wide float has no room beside the 100 pixel float, so it starts at
        // the first float's bottom.
        assertEquals(child(div, 0).getBoxHeight(), wide.getY());
        // The right float goes under the wide float. It does not move up beside the first float,
        // where there would be room.
        assertEquals(wide.getY() + wide.getBoxHeight(), child(div, 2).getY());

        // no room beside the tall left float on the third line: the new float goes below it, not
        // up to where the short right float ends
        div = layout("<div><div style=\"float:left;width:200px\">F<br>G<br>H<br>I<br>J</div>"
                + "<div style=\"float:right;width:50px\">R</div>a<br>b<br>c"
                + "<div style=\"float:left;width:150px\">N</div>" + TEXT + "</div>", 300);
        // The third block child is the 150 pixel float, and it must start at the tall float's
        // bottom.
        assertEquals(child(div, 0).getBoxHeight(), child(div, 2).getY());
    }

    @Test
    void absoluteBoxesAreSetAsideInZIndexOrder() {
        BlockElement div = layout("<div><p>flow</p>"
                + "<div style=\"position:absolute;top:400px;z-index:5\">five</div>"
                + "<div style=\"position:absolute;top:500px;z-index:2\">two</div><p>more</p></div>", 300);
        List<LayoutAbsolute> absolute = new ArrayList<>();
        for (Object box : div.layoutBoxes) {
            if (box instanceof LayoutAbsolute) {
                absolute.add((LayoutAbsolute) box);
            }
        }
        // Only the two positioned divs produce LayoutAbsolute boxes; the p elements do not.
        assertEquals(2, absolute.size());
        assertEquals(1, absolute.get(0).getKind());
        // the lower z-index was inserted before the higher one
        assertEquals(2, absolute.get(0).getOrder());
        // getOrder carries the z-index values, so 2 before 5 shows the list is kept sorted by
        // z-index and not by document order.
        assertEquals(5, absolute.get(1).getOrder());
    }

    @Test
    void footnoteViewsReportTheHeightOfTheirContent() {
        BlockElement p = layout("<p>a<pd4ml:footnote>one</pd4ml:footnote> b"
                + "<pd4ml:footnote>two<br>lines</pd4ml:footnote></p>", 600);
        List<org.wellarel.html.doc.view.Footnote> notes = new ArrayList<>();
        for (Object box : p.layoutBoxes) {
            if (box instanceof org.wellarel.html.doc.view.Footnote) {
                notes.add((org.wellarel.html.doc.view.Footnote) box);
            }
        }
        assertEquals(2, notes.size());
        int sum = 0;
        for (org.wellarel.html.doc.view.Footnote note : notes) {
            // Each footnote view is as tall as its content, and its bottom is its top plus that
            // height.
            assertEquals(note.content.getContentHeight(), note.getHeight());
            assertEquals(note.getTopY(0) + note.getHeight(), note.getBottomY(0));
            // registered for page 0 the way BlockElement.paint does
            note.setPageNumber(0);
            p.getDocument().addFootnote(note);
            sum += note.getHeight();
        }
        // The second note has two lines and the first has one, so the second is twice as tall.
        assertEquals(2 * notes.get(0).getHeight(), notes.get(1).getHeight());
        int reserved = 0;
        // After registration, getTop of the notes listed for page 0 must add up to the summed
        // heights, which is the space the page reserves for its footnotes.
        for (Object note : p.getDocument().getFootnotes(0)) {
            reserved += ((org.wellarel.html.doc.view.Footnote) note).getTop();
        }
        assertEquals(sum, reserved);
    }

    @Test
    void aSecondLayoutAtAnotherWidthReportsItsOwnHeight() {
        Document doc = new PD4MLHtmlParser("<p>" + TEXT + "</p>", null, null, null, null, null, false, null,
                null, false, null, null, -1, false, new Properties()).buildDocument();
        doc.layout(600);
        int wide = doc.getHeight();
        // At 100 pixels the same text wraps into more lines than at 600, so the height must be
        // recomputed and not kept from the first layout.
        doc.layout(100);
        assertTrue(doc.getHeight() > wide);
    }
}
