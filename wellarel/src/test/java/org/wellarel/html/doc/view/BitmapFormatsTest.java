/*
 * Encodes a small 3×2 sample image with ImageIO and hands the bytes to BmpImageReader and
 * PngImage, then checks the decoded pixels or the PDF image dictionary. BMP bytes are also patched
 * by hand, once to a 124-byte info header and once to a zero image-size field, to show the reader
 * copes with both. PixelGrabber fills a row-major array, so index y*3+x holds the pixel at (x, y).
 */
package org.wellarel.html.doc.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class BitmapFormatsTest {

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    private static BufferedImage sample(int type) {
        // Pixels not set here keep the zero value of a new image, which is black.
        BufferedImage image = new BufferedImage(3, 2, type);
        image.setRGB(0, 0, 0xffffff);
        image.setRGB(1, 0, 0xff0000);
        image.setRGB(2, 1, 0x0000ff);
        return image;
    }

    @Test
    void bmpDecodesToItsSizeAndPixels() throws Exception {
        byte[] bmp = encode(sample(BufferedImage.TYPE_3BYTE_BGR), "bmp");
        assertTrue(BmpImageReader.isSupportedBmp(bmp));

        Image image = BmpImageReader.loadBitmap(new ByteArrayInputStream(bmp), "sample.bmp");
        int[] pixels = new int[6];
        // A scan size of 3 puts row 1 at indices 3 to 5.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, 3, 2, pixels, 0, 3);
        assertTrue(grabber.grabPixels());
        // Index 1 is (1,0), red; index 5 is (2,1), blue; index 3 is (0,1), left black. Each comes
        // back with alpha 0xff.
        assertEquals(0xffff0000, pixels[1]);
        assertEquals(0xff0000ff, pixels[5]);
        assertEquals(0xff000000, pixels[3]);
    }

    private static int[] decode(byte[] bmp) throws Exception {
        int[] pixels = new int[6];
        Image image = BmpImageReader.loadBitmap(new ByteArrayInputStream(bmp), "sample.bmp");
        assertTrue(new PixelGrabber(image, 0, 0, 3, 2, pixels, 0, 3).grabPixels());
        return pixels;
    }

    @Test
    void bmpWithAVersion5HeaderOrNoImageSizeDecodes() throws Exception {
        // In row-major order: white, red and black on the first row, then black, black and blue.
        int[] expected = { 0xffffffff, 0xffff0000, 0xff000000, 0xff000000, 0xff000000, 0xff0000ff };
        // a 124-byte info header as current tools write: 84 more bytes before the pixels
        byte[] bmp = encode(sample(BufferedImage.TYPE_3BYTE_BGR), "bmp");
        ByteBuffer v5 = ByteBuffer.allocate(bmp.length + 84).order(ByteOrder.LITTLE_ENDIAN);
        // The first 54 bytes are taken as the 14-byte file header plus a 40-byte info header;
        // zeros widen the info header and the pixels follow.
        v5.put(bmp, 0, 54).put(new byte[84]).put(bmp, 54, bmp.length - 54);
        // Offset 2 holds the file size, offset 10 the pixel data offset of 138, and offset 14 the
        // info header size.
        v5.putInt(2, bmp.length + 84).putInt(10, 54 + 84).putInt(14, 124);
        assertArrayEquals(expected, decode(v5.array()));

        // an 8-bit bitmap that leaves the image size at zero
        byte[] indexed = encode(sample(BufferedImage.TYPE_BYTE_INDEXED), "bmp");
        // Offset 28 is the bits-per-pixel field, so this checks that the encoder wrote a palette
        // bitmap.
        assertEquals(8, indexed[28]);
        // Offset 34 is the image-size field.
        ByteBuffer.wrap(indexed).order(ByteOrder.LITTLE_ENDIAN).putInt(34, 0);
        assertArrayEquals(expected, decode(indexed));
    }

    @Test
    void rgbPngIsEmbeddedAsIsWithPngPredictor() throws Exception {
        PngImage png = new PngImage(encode(sample(BufferedImage.TYPE_INT_RGB), "png"), "sample.png", false);

        assertFalse(png.needsConversion);
        String dictionary = new String(png.getPdfStream(), StandardCharsets.ISO_8859_1);
        assertTrue(dictionary.contains("/Width 3"), dictionary);
        // Predictor 15 tells a PDF reader that the rows carry PNG filter bytes, so the PNG data
        // can be used without re-encoding.
        assertTrue(dictionary.contains("/Predictor 15"), dictionary);
        assertTrue(dictionary.contains("/Colors 3"), dictionary);
        // each of the two rows: a filter byte and three RGB pixels
        assertEquals(2 * (1 + 3 * 3), PngImage.inflate(png.getImageData(), true).length);
    }
}
