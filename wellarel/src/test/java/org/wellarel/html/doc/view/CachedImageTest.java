/*
 * Loads encoded images of each supported format into CachedImage and checks the format code that
 * load returns and the size it reads. It also checks how the data is kept: as the bytes passed in,
 * as a PDF stream with filter entries, as a decoded Image, or as SVG text. Codes seen here run
 * from 1 for GIF to 7 for SVG, with -1 for data that cannot be read.
 */
package org.wellarel.html.doc.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class CachedImageTest {

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    /**
     * A new TYPE_BYTE_BINARY image is all black. MODE_EXPLICIT must be set first, or
     * setCompressionType throws.
     */
    private static byte[] ccittTiff(int w, int h, String compression) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(compression);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY), null, null), param);
        }
        return out.toByteArray();
    }

    private static CachedImage load(byte[] data, String name) {
        CachedImage ci = new CachedImage(false, false);
        // The same trailing arguments are used for every load in this class; the helper also
        // checks that the returned code matches getFormat.
        int format = ci.load(data, name, false, false, 0, 0);
        assertEquals(format, ci.getFormat());
        return ci;
    }

    @Test
    void eachImageFormatIsRecognizedWithItsSize() throws IOException {
        BufferedImage rgb = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);

        CachedImage gif = load(encode(rgb, "gif"), "a.gif");
        // GIF, code 1, is decoded to an Image.
        assertEquals(1, gif.getFormat());
        assertNotNull(gif.getImage());

        byte[] jpegBytes = encode(rgb, "jpeg");
        CachedImage jpeg = load(jpegBytes, "a.jpg");
        assertEquals(2, jpeg.getFormat());
        // JPEG, code 2, is kept encoded, and getBytes2 returns the input bytes unchanged.
        assertTrue(jpeg.isEncoded());
        assertArrayEquals(jpegBytes, jpeg.getBytes2());

        CachedImage png = load(encode(rgb, "png"), "a.png");
        assertEquals(3, png.getFormat());
        // An opaque PNG, code 3, becomes a Flate-compressed stream.
        assertTrue(new String(png.getEncodedBytes(), StandardCharsets.US_ASCII).contains("/FlateDecode"));

        CachedImage alpha = load(encode(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png"), "b.png");
        // With an alpha channel the PNG gets code 4 and is decoded to an Image instead of being
        // kept encoded.
        assertEquals(4, alpha.getFormat());
        assertFalse(alpha.isEncoded());
        assertNotNull(alpha.getImage());

        CachedImage tiff = load(ccittTiff(7, 5, "CCITT T.6"), "a.tif");
        assertEquals(5, tiff.getFormat());
        assertTrue(tiff.isUncompressed());
        // T.6 data maps to /K -1, the PDF value for Group 4 coding.
        assertTrue(new String(tiff.getEncodedBytes(), StandardCharsets.US_ASCII).contains("/CCITTFaxDecode"));
        assertTrue(new String(tiff.getEncodedBytes(), StandardCharsets.US_ASCII).contains("/K -1"));
        // T.4 data, written with two-dimensional coding (T4Options bit 0)
        CachedImage t4 = load(ccittTiff(7, 5, "CCITT T.4"), "b.tif");
        // A positive /K marks mixed one- and two-dimensional coding; the newline checks that the
        // value is exactly 1.
        assertTrue(new String(t4.getEncodedBytes(), StandardCharsets.US_ASCII).contains("/K 1\n"));

        CachedImage bmp = load(encode(rgb, "bmp"), "a.bmp");
        assertEquals(6, bmp.getFormat());
        assertEquals(7, bmp.getImage().getWidth(null));

        // Every format reports the 7×5 size through width and height.
        for (CachedImage ci : new CachedImage[] { gif, jpeg, png, alpha, tiff, bmp }) {
            assertEquals(7, ci.width);
            assertEquals(5, ci.height);
        }
    }

    @Test
    void svgIsMeasuredAndKeptAsText() {
        // The text opens with a byte order mark, which must not stop the SVG being recognised;
        // width and height come from the root attributes.
        String svg = "\uFEFF<svg xmlns='http://www.w3.org/2000/svg' width='30' height='20'><rect width='4' height='4'/></svg>";
        CachedImage ci = load(svg.getBytes(StandardCharsets.UTF_8), "a.svg");
        assertEquals(7, ci.getFormat());
        assertEquals(30, ci.width);
        assertEquals(20, ci.height);
        // getSvgText starts at the svg tag, so the byte order mark is dropped.
        assertTrue(ci.getSvgText().startsWith("<svg"));
    }

    @Test
    void truncatedOrUnknownDataIsUnknown() {
        // a "BM" signature shorter than the 54-byte bitmap header
        assertEquals(-1, load(new byte[] { 'B', 'M', 1, 2, 3, 4, 5, 6, 7, 8 }, "short.bmp").getFormat());
        // A single byte is too short for any signature.
        assertEquals(-1, load(new byte[] { 'x' }, "tiny").getFormat());
        // A little-endian TIFF header whose first directory, at offset 8, lists no entries, so
        // there is no image to read.
        assertEquals(-1, load(new byte[] { 'I', 'I', 42, 0, 8, 0, 0, 0, 0, 0 }, "empty.tif").getFormat());
    }

    @Test
    void imagesCachedInTheTempDirectoryAreReadBack() throws IOException {
        byte[] jpegBytes = encode(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "jpeg");
        // Unlike the load helper, this sets the first constructor flag; the bytes must come back
        // the same before and after getImage.
        CachedImage ci = new CachedImage(true, false);
        assertEquals(2, ci.load(jpegBytes, "c.jpg", false, false, 0, 0));
        assertArrayEquals(jpegBytes, ci.getBytes2());
        assertNotNull(ci.getImage());
        assertArrayEquals(jpegBytes, ci.getBytes2());

        // SVG text is no picture of its own: it is drawn from getSvgText()
        CachedImage svg = new CachedImage(true, false);
        assertEquals(7, svg.load("<svg width='3' height='2'/>".getBytes(StandardCharsets.UTF_8), "c.svg", false, false, 0, 0));
        assertNull(svg.getImage());
        assertEquals("<svg width='3' height='2'/>", svg.getSvgText());
    }
}
