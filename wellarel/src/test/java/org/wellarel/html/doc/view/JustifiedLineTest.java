/*
 * Renders nineteen short words in a 300px-wide div with PD4ML and reads the PDF back with PDFBox.
 * Text pieces are grouped by their baseline into lines, and each line keeps its rightmost glyph
 * end and its piece count. Justified lines must end at one right edge and be drawn in several
 * pieces, except the last line. Left-aligned lines must end at different places.
 */
package org.wellarel.html.doc.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.wellarel.pd4ml.PD4ML;

class JustifiedLineTest {

    private static final String WORDS = "alpha beta gamma delta epsilon zeta eta theta iota kappa "
            + "lambda mu nu xi omicron pi rho sigma tau";

    /** Per text line (by baseline): the right end of the line and the number of text pieces. */
    private static TreeMap<Float, float[]> lines(String align) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader("<div style=\"text-align:" + align
                + ";width:300px\">" + WORDS + "</div>"), out);
        TreeMap<Float, float[]> lines = new TreeMap<>();
        try (PDDocument pdf = Loader.loadPDF(out.toByteArray())) {
            // writeString is called once per run of text PDFBox finds, so a justified line with
            // widened gaps between its words arrives as several runs.
            new PDFTextStripper() {
                protected void writeString(String text, List<TextPosition> pos) {
                    if (!WORDS.contains(text.trim())) {
                        return; // the evaluation mark
                    }
                    TextPosition last = pos.get(pos.size() - 1);
                    // Lines are keyed by the y of their first glyph, and the TreeMap keeps them
                    // sorted by it, so values() runs from the top line down.
                    float[] line = lines.computeIfAbsent(pos.get(0).getYDirAdj(), y -> new float[2]);
                    // Slot 0 keeps the rightmost glyph end seen on the line, and slot 1 counts the
                    // runs.
                    line[0] = Math.max(line[0], last.getXDirAdj() + last.getWidthDirAdj());
                    line[1]++;
                }
            }.getText(pdf);
        }
        return lines;
    }

    @Test
    void justifiedLinesReachTheRightEdgeExceptTheLast() throws IOException {
        List<float[]> justified = new ArrayList<>(lines("justify").values());
        // At 300px the nineteen words break into exactly three lines.
        assertEquals(3, justified.size());
        // The first two lines' right ends may differ by at most one point.
        assertEquals(justified.get(0)[0], justified.get(1)[0], 1f);
        assertTrue(justified.get(0)[1] > 1);
        // the last line keeps its natural spacing and is drawn in one piece
        assertEquals(1f, justified.get(2)[1]);
        // The unjustified last line must stop more than 10 points short of the justified edge.
        assertTrue(justified.get(2)[0] < justified.get(0)[0] - 10);

        List<float[]> left = new ArrayList<>(lines("left").values());
        // Left alignment leaves ragged ends, so the first two lines must differ by more than one
        // point.
        assertTrue(Math.abs(left.get(0)[0] - left.get(1)[0]) > 1f);
    }
}
