/*
 * Tests RTF output from PD4ML by rendering a generated HTML page and inspecting the text with
 * regular expressions. render writes a 40x30 red image into the temp directory and writes a page
 * that uses it. It renders the page in the requested format and returns the bytes as a string. The
 * static helpers check that braces balance, pull each table row's cell edges and extract the first
 * picture group, and the tests combine their results with plain substring checks.
 */
package org.wellarel.pd4ml.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.pd4ml.PD4ML;

/**
 * RTF output through PD4ML.outputFormat("rtf"/"rtfwmf"): the two passes of the RTF writer over a
 * laid-out document with a heading, paragraphs, decorated text, a table and an image.
 */
class PdfWriterTest {

    /**
     * JUnit supplies a fresh directory for each test; the page and image both go here, so the
     * relative img source resolves next to page.html.
     */
    @TempDir
    Path dir;

    private String render(String format, String imageFile) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        // The last three characters of the file name choose the ImageIO writer format, so
        // "pic.png" gives "png" and "pic.jpg" gives "jpg"; a suffix of another length would pass
        // the wrong format name.
        ImageIO.write(image, imageFile.substring(imageFile.length() - 3), dir.resolve(imageFile).toFile());
        Path page = dir.resolve("page.html");
        Files.writeString(page, "<html><head><title>Report</title></head><body><h1>Main Heading</h1>"
                + "<p>First paragraph.</p><p><u>Under</u> <span style=\"text-decoration: underline line-through\">Both</span></p>"
                + "<table border=1><tr><td>A1</td><td>B1</td><td>C1</td></tr>"
                + "<tr><td>A2</td><td>B2</td><td>C2</td></tr></table>"
                + "<img src=\"" + imageFile + "\" width=40 height=30></body></html>");
        PD4ML pd4ml = new PD4ML();
        pd4ml.outputFormat(format);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Rendering from the file URL, not a reader, gives the page a base so the relative image
        // name is found in the same directory.
        pd4ml.render(page.toUri().toURL(), out);
        // ISO-8859-1 maps each byte to exactly one char, so any byte in the output survives and
        // can be searched as text.
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    /** Group depth after the text, skipping escaped characters; -1 if it ever drops below 0. */
    private static int groupDepth(String rtf) {
        int depth = 0;
        for (int i = 0; i < rtf.length(); i++) {
            char c = rtf.charAt(i);
            // A backslash skips the following character, so an escaped brace does not count; for
            // example "{\{}" ends at depth 0.
            if (c == '\\') {
                i++;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth < 0) {
                return -1;
            }
        }
        return depth;
    }

    private static List<int[]> rowEdges(String rtf) {
        List<int[]> rows = new ArrayList<>();
        // The lazy DOTALL match takes each row from \trowd to the nearest \row, and \b stops it
        // matching a longer control word that begins with "row".
        Matcher row = Pattern.compile("\\\\trowd(.*?)\\\\row\\b", Pattern.DOTALL).matcher(rtf);
        while (row.find()) {
            String body = row.group(1);
            List<Integer> edges = new ArrayList<>();
            Matcher cellx = Pattern.compile("\\\\cellx(\\d+)").matcher(body);
            while (cellx.find()) {
                edges.add(Integer.valueOf(cellx.group(1)));
            }
            int cells = 0;
            // The lookahead keeps \cellx, and any other word that starts with "cell", from being
            // counted as a cell mark.
            Matcher cell = Pattern.compile("\\\\cell(?![a-z])").matcher(body);
            while (cell.find()) {
                cells++;
            }
            // A mismatch fails the calling test here, before any edges are returned.
            assertEquals(edges.size(), cells, "one \\cell per \\cellx");
            rows.add(edges.stream().mapToInt(Integer::intValue).toArray());
        }
        return rows;
    }

    /** The control words and the decoded hex data of the first picture. */
    private static String[] picture(String rtf) {
        // The group is taken as control words up to the first newline, then lines of lowercase
        // hex, then the closing brace; uppercase hex or data on the same line would not match.
        Matcher m = Pattern.compile("\\{\\\\pict([^\\n]*)\\n([0-9a-f\\n]+)\\}").matcher(rtf);
        assertTrue(m.find(), "a \\pict group with hex data");
        // Line breaks are stripped so hex prefixes and runs can be compared even where they wrap
        // across lines.
        return new String[] {m.group(1), m.group(2).replace("\n", "")};
    }

    @Test
    void writesTextTableRowsAndPictureAsRtfGroups() throws Exception {
        String rtf = render("rtf", "pic.png");
        assertTrue(rtf.startsWith("{\\rtf1"));
        // Zero means every opening brace is closed and no closing brace ever comes first; a stray
        // one returns -1.
        assertEquals(0, groupDepth(rtf));
        assertTrue(rtf.contains("{\\title Report}"));
        assertTrue(rtf.contains("{\\fonttbl{\\f1 "));
        // the logical sans-serif font is named as a font word processors know
        assertTrue(rtf.contains("{\\fonttbl{\\f1 Arial;}"), rtf.substring(0, 200));
        assertTrue(rtf.contains("{\\colortbl;"));
        assertTrue(rtf.contains(" Main Heading"));
        assertTrue(rtf.contains(" First paragraph."));
        assertTrue(rtf.contains(" B2"));
        List<int[]> rows = rowEdges(rtf);
        assertEquals(2, rows.size());
        // cell edges grow along the row and match from row to row
        int[] first = rows.get(0);
        assertEquals(3, first.length);
        // The \cellx values are the cells' right edges, so three columns need three positive,
        // strictly increasing values.
        assertTrue(first[0] > 0 && first[0] < first[1] && first[1] < first[2], Arrays.toString(first));
        assertTrue(Arrays.equals(first, rows.get(1)));
        String[] pict = picture(rtf);
        assertTrue(pict[0].contains("\\picwgoal"));
        // the evaluation footer stays
        assertTrue(rtf.contains("document produced by an evaluation copy"));
    }

    @Test
    void pngIsEmbeddedAsMetafileAndJpegAsItsOwnFile() throws Exception {
        // A loaded PNG keeps only its compressed pixel data (IDAT), which no reader takes as
        // \pngblip; it goes through the decoded image into a metafile.
        String[] png = picture(render("rtf", "pic.png"));
        assertTrue(png[0].startsWith("\\wmetafile8"), png[0]);
        assertTrue(png[1].startsWith("01000900"));
        assertTrue(png[1].contains("0000ff0000ff"), "red pixels as BGR");
        String[] jpeg = picture(render("rtf", "pic.jpg"));
        assertTrue(jpeg[0].startsWith("\\jpegblip"), jpeg[0]);
        assertTrue(jpeg[1].startsWith("ffd8"));
    }

    @Test
    void rtfwmfSendsEveryImageThroughTheMetafile() throws Exception {
        String rtf = render("rtfwmf", "pic.jpg");
        // The JPEG may not be embedded directly at its 40-pixel width; the metafile check below
        // shows where it goes instead.
        assertFalse(rtf.contains("\\jpegblip\\picw40"));
        assertTrue(picture(rtf)[0].startsWith("\\wmetafile8"));
    }

    @Test
    void gifGoesThroughTheMetafileAndTextKeepsItsDecoration() throws Exception {
        String rtf = render("rtf", "pic.gif");
        assertTrue(picture(rtf)[0].startsWith("\\wmetafile8"), "no GIF data tagged as PNG");
        assertTrue(rtf.contains("{\\ul1 Under\\plain\\ulnone}"));
        assertTrue(rtf.contains("{\\ul1\\strike Both\\plain\\ulnone}"));
    }

    @Test
    void theLastParagraphOfACellIsEndedByTheCellMark() throws Exception {
        PD4ML pd4ml = new PD4ML();
        pd4ml.outputFormat("rtf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading from a StringReader gives a page with no base URL and no image; only the table
        // structure is checked.
        pd4ml.render(new StringReader("<table><tr><td>Lead<p>Middle</p><p>Last</p></td></tr></table>"), out);
        String rtf = out.toString(StandardCharsets.ISO_8859_1);
        assertEquals(0, groupDepth(rtf));
        // The middle paragraph ends its own group with \par. The last one closes without \par and
        // is followed by \pard\intbl\cell, so the cell mark ends it.
        assertTrue(rtf.contains(" Middle\n\\par}"), rtf);
        assertTrue(rtf.contains(" Last}\\pard\\intbl\\cell"), rtf);
    }
}
