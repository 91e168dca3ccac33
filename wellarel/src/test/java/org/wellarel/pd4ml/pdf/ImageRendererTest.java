/*
 * Checks that PD4ML turns HTML into raster pages of a fixed pixel size: PNG and indexed PNG
 * streams with one whole file per page, a multi-page TIFF, and BufferedImage arrays from
 * renderAsImages. Each test writes its source images into the JUnit temp directory, which also
 * serves as the base URL, so relative src values resolve there. Results are checked by counting or
 * sampling exact pixel colours. render supplies the shared two-page case, where a 400-pixel-high
 * image cannot fit on a 300-pixel page and runs onto a second one.
 */
package org.wellarel.pd4ml.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.pd4ml.PD4ML;

/**
 * PNG and TIFF output through PD4ML.outputFormat(format, width, height) and renderAsImages: the
 * laid-out document cut into pages of the given pixel size.
 */
class ImageRendererTest {

    /**
     * Opaque pure blue as getRGB reports it. Pixels filled with Color.blue in a TYPE_INT_RGB image
     * read back as exactly this value, because getRGB always reports full alpha.
     */
    private static final int BLUE = 0xff0000ff;

    /**
     * A fresh directory for each test, so image files written by one test never reach another.
     */
    @TempDir
    Path dir;

    /** A w x h image filled with blue. */
    private static BufferedImage blue(int w, int h) {
        // TYPE_INT_RGB has no alpha channel, so every filled pixel compares equal to BLUE.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.blue);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    /** A heading, a table and a 40x400 blue image: taller than one 300 pixel page. */
    private byte[] render(String format) throws Exception {
        // The image is 400 pixels high, taller than the 300-pixel page before the heading and
        // table take their share, so it must be split across two pages.
        BufferedImage image = blue(40, 400);
        ImageIO.write(image, "png", dir.resolve("bar.png").toFile());
        Path page = dir.resolve("page.html");
        Files.writeString(page, "<html><body><h1>Heading</h1><table border=1><tr><td>A1</td><td>B1</td></tr></table>"
                + "<img src=\"bar.png\" width=40 height=400></body></html>");
        PD4ML pd4ml = new PD4ML();
        // Every page is cut to 400 by 300 pixels in the named format.
        pd4ml.outputFormat(format, 400, 300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(page.toUri().toURL(), out);
        return out.toByteArray();
    }

    /**
     * Only exact matches count, so blended or antialiased edge pixels are left out, and the
     * thresholds below are lower bounds rather than exact areas.
     */
    private static int count(BufferedImage image, int argb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) == argb) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void png24WritesOneImagePerPage() throws Exception {
        byte[] png = render("png24");
        // the pages follow one another in the stream, each a whole PNG file
        int pages = 0;
        // Each PNG file starts with byte 0x89 followed by "PNG", so counting that signature counts
        // the files written one after another; the i + 4 bound keeps png[i + 3] inside the array.
        for (int i = 0; i + 4 <= png.length; i++) {
            if ((png[i] & 0xff) == 0x89 && png[i + 1] == 'P' && png[i + 2] == 'N' && png[i + 3] == 'G') {
                pages++;
            }
        }
        assertEquals(2, pages);
        // ImageIO.read decodes only the first PNG in the stream, that is, page one.
        BufferedImage first = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(400, first.getWidth());
        assertEquals(300, first.getHeight());
        // 40 * 50 = 2000 pixels means at least 50 rows of the 40-pixel-wide image reached the
        // first page.
        assertTrue(count(first, BLUE) > 40 * 50);
    }

    @Test
    void png8KeepsTheColoursOfThePalette() throws Exception {
        BufferedImage first = ImageIO.read(new ByteArrayInputStream(render("png8")));
        // png8 must produce a palette image, and exact BLUE pixels show the palette kept pure blue
        // instead of a nearby colour.
        assertEquals(BufferedImage.TYPE_BYTE_INDEXED, first.getType());
        assertTrue(count(first, BLUE) > 40 * 50);
    }

    @Test
    void tiffHoldsEveryPageInOneFile() throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(render("tiff")));
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(in);
        // getNumImages(true) scans the whole stream, so this counts every page stored in the TIFF.
        assertEquals(2, reader.getNumImages(true));
        BufferedImage second = reader.read(1);
        assertEquals(400, second.getWidth());
        assertEquals(300, second.getHeight());
        // the image runs on from the first page into the second
        assertTrue(count(reader.read(0), BLUE) > 0);
        assertTrue(count(second, BLUE) > 40 * 50);
    }

    @Test
    void renderAsImagesReturnsThePages() throws Exception {
        BufferedImage[] pages = new PD4ML().renderAsImages(new StringReader(
                "<div style=\"background-color:#ff0000\">red box</div>"), dir.toUri().toURL(), 300, 200);
        assertEquals(1, pages.length);
        assertEquals(300, pages[0].getWidth());
        assertEquals(200, pages[0].getHeight());
        // 0xffff0000 is opaque pure red, the div's background; more than 100 such pixels show that
        // the box was painted.
        assertTrue(count(pages[0], 0xffff0000) > 100);
    }

    @Test
    void imagesTurnedForANarrowDeviceStayInTheirBox() throws Exception {
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("wide.png").toFile());
        PD4ML pd4ml = new PD4ML();
        // The two parameters make images wider than the 80-pixel device be turned: 200x100 becomes
        // 100x200 and is then scaled to 80 wide, giving 80x160.
        pd4ml.setDynamicParams(new HashMap<>(Map.of("pd4ml.mobile.device.optimize", "true", "pd4ml.mobile.device.width", "80")));
        // each is 200x100, turned into an 80x160 box
        BufferedImage page = pd4ml.renderAsImages(new StringReader("<body style=\"margin:0\"><img src=\"wide.png\"><br>"
                + "<svg width=\"200\" height=\"100\" style=\"background:#0000ff\"></svg></body>"),
                dir.toUri().toURL(), 300, 400)[0];
        // A new BufferedImage is all black, so (5, 80) falls inside the turned PNG, and x = 120
        // lies beyond its 80-pixel width on the white page.
        assertEquals(0xff000000, page.getRGB(5, 80));
        assertEquals(0xffffffff, page.getRGB(120, 80));
        // y = 250 lies below the first 160-pixel box, inside the turned blue SVG, and x = 120 is
        // again outside the 80-pixel width.
        assertEquals(BLUE, page.getRGB(5, 250));
        assertEquals(0xffffffff, page.getRGB(120, 250));
        // turned 400x100 into a 100x400 box, it runs 100 pixels into the second page, drawn there alone
        ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("long.png").toFile());
        // On a 400x300 page with a 300-pixel device, the 400x100 image is turned to 100x400, so
        // its last 100 rows spill onto page two, index 1.
        pd4ml.setDynamicParams(new HashMap<>(Map.of("pd4ml.mobile.device.optimize", "true", "pd4ml.mobile.device.width", "300")));
        page = pd4ml.renderAsImages(new StringReader("<body style=\"margin:0\"><img src=\"long.png\"></body>"),
                dir.toUri().toURL(), 400, 300)[1];
        // On the second page the image covers only rows 0 to 99, so y = 50 is black and y = 200 is
        // white.
        assertEquals(0xff000000, page.getRGB(5, 50));
        assertEquals(0xffffffff, page.getRGB(5, 200));
    }

    @Test
    void progressiveJpegAndSvgColourNamesArePainted() throws Exception {
        BufferedImage image = blue(60, 40);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT makes the JPEG writer emit a progressive scan sequence, which exercises the
        // decoder's progressive path.
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(dir.resolve("prog.jpg").toFile())) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        BufferedImage[] pages = new PD4ML().renderAsImages(new StringReader("<img src=\"prog.jpg\" width=60 height=40>"
                + "<svg width=\"60\" height=\"40\"><rect width=\"60\" height=\"40\" fill=\"darkred\"/></svg>"),
                dir.toUri().toURL(), 300, 200);
        // the decoded JPEG is near blue, the SVG rectangle beside it dark red
        Color jpeg = new Color(pages[0].getRGB(30, 20));
        // JPEG is lossy, so a tolerance is used instead of exact BLUE, and the message shows the
        // decoded colour on failure.
        assertTrue(jpeg.getBlue() > 240 && jpeg.getRed() + jpeg.getGreen() < 20, jpeg.toString());
        // 0xff8b0000 is the CSS and SVG named colour darkred at full alpha; x = 90 lies in the SVG
        // that follows the 60-pixel-wide image.
        assertEquals(0xff8b0000, pages[0].getRGB(90, 20));
    }

    @Test
    void backgroundScaledToTheWidthKeepsItsAspect() throws Exception {
        BufferedImage image = blue(20, 10);
        ImageIO.write(image, "png", dir.resolve("wide.png").toFile());
        // scale-x stretches the 20x10 image to the 200-pixel box width and scales its height by
        // the same factor of 10, giving 200x100; the fifteen breaks make the box taller than that.
        BufferedImage[] pages = new PD4ML().renderAsImages(new StringReader("<div style=\"width:200px;"
                + "background-image:url(wide.png);background-repeat:scale-x\">" + "<br>".repeat(15) + "</div>"),
                dir.toUri().toURL(), 300, 400);
        // 200 wide and 100 high, not stretched over the box of 15 lines
        assertEquals(200 * 100, count(pages[0], BLUE), 200 * 4);
    }
}
