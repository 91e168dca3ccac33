/*
 * Checks three image readers against data made by ImageIO or written by hand. JpegHeaderParser
 * must report size and the progressive flag from JPEG bytes. TiffDirectory must read tags from a
 * CCITT-compressed TIFF and from a little-endian file built byte by byte. RasterImageReader must
 * accept and decode a GIF and turn junk away. A small helper encodes images with a chosen writer,
 * parameters and byte order.
 */
package org.wellarel.html.doc.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.wellarel.html.doc.view.tiff.TiffDirectory;
import org.wellarel.html.doc.view.tiff.TiffInputStream;

class ImageHeaderReadersTest {

    /**
     * Encodes the image with the given writer into a byte array; the format argument is not read.
     * A null order keeps the stream's default byte order, and a null param uses the writer's
     * defaults.
     */
    private static byte[] write(BufferedImage image, String format, ImageWriteParam param, ByteOrder order,
            ImageWriter writer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ImageOutputStream flushes what it buffered into the byte stream, so the
        // bytes are taken only after this block ends.
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            if (order != null) {
                ios.setByteOrder(order);
            }
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return out.toByteArray();
    }

    @Test
    void jpegSizeAndProgressiveFlagComeFromTheFrameHeader() throws IOException {
        BufferedImage image = new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();

        JpegHeaderParser baseline = new JpegHeaderParser(write(image, "jpeg", null, null, writer));
        assertEquals(37, baseline.width);
        assertEquals(21, baseline.height);
        assertFalse(baseline.progressive);

        ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT in setProgressiveMode makes the JPEG writer produce a progressive file,
        // which the parser must flag.
        param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
        assertTrue(new JpegHeaderParser(write(image, "jpeg", param, null, writer)).progressive);

        // markers without a frame header leave the size unknown
        JpegHeaderParser truncated = new JpegHeaderParser(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16 });
        // Without a frame header the parser has no size, so width keeps its -1 default.
        assertEquals(-1, truncated.width);
    }

    @Test
    void ccittTiffDirectoryIsReadInBothByteOrders() throws IOException {
        // The CCITT T.6 compression chosen below works only on bilevel images, hence
        // TYPE_BYTE_BINARY.
        BufferedImage image = new BufferedImage(40, 12, BufferedImage.TYPE_BYTE_BINARY);
        image.setRGB(3, 3, 0xffffff);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType("CCITT T.6");
        byte[] tiff = write(image, "tiff", param, null, writer);

        TiffInputStream in = new TiffInputStream(tiff);
        TiffDirectory dir = new TiffDirectory(in, 0);
        assertEquals(40, dir.getLong(256));
        assertEquals(12, dir.getLong(257));
        // 259 holds the compression tag, and the TIFF standard's value for CCITT T.6 is 4.
        assertEquals(4, dir.getLong(259));
        assertFalse(dir.hasTag(322));
        long[] offsets = TiffDirectory.readLongArray(dir, 273);
        long[] counts = TiffDirectory.readLongArray(dir, 279);
        assertEquals(1, offsets.length);
        // A single strip whose offset plus byte count stays within the file shows that both arrays
        // were read in the right order.
        assertTrue(offsets[0] + counts[0] <= in.length());
        // A tag the file lacks gives null from readLongArray, while getLong throws
        // IllegalArgumentException for it.
        assertNull(TiffDirectory.readLongArray(dir, 322));
        assertThrows(IllegalArgumentException.class, () -> dir.getLong(322));

        // little-endian file: SHORT and LONG fields, two strip offsets stored outside the entry
        ByteBuffer b = ByteBuffer.allocate(8 + 2 + 4 * 12 + 4 + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        b.putShort((short) 4);
        // Each entry is tag, type (3 for SHORT, 4 for LONG), count and a 4-byte value field; a
        // SHORT value sits in the first two bytes of that field, padded with 0.
        b.putShort((short) 256).putShort((short) 3).putInt(1).putShort((short) 7).putShort((short) 0);
        b.putShort((short) 257).putShort((short) 4).putInt(1).putInt(300);
        b.putShort((short) 259).putShort((short) 3).putInt(1).putShort((short) 3).putShort((short) 0);
        // Two LONG values do not fit in the 4-byte value field, so it holds their offset: 8 + 2 +
        // 48 + 4 = 62, the spot where 100 and 200 are written below.
        b.putShort((short) 273).putShort((short) 4).putInt(2).putInt(8 + 2 + 48 + 4);
        // A next-directory link of 0 ends the chain after this single directory.
        b.putInt(0);
        b.putInt(100).putInt(200);
        TiffDirectory le = new TiffDirectory(new TiffInputStream(b.array()), 0);
        assertEquals(7, le.getLong(256));
        assertEquals(300, le.getLong(257));
        assertEquals(3, le.getLong(259));
        assertArrayEquals(new long[] { 100, 200 }, TiffDirectory.readLongArray(le, 273));

        // With 1 instead of 0 as the second argument the constructor throws IOException, since the
        // file's only directory links to 0.
        assertThrows(IOException.class, () -> new TiffDirectory(new TiffInputStream(b.array()), 1));
        assertThrows(IOException.class, () -> new TiffDirectory(new TiffInputStream("GIF89a..".getBytes()), 0));
    }

    @Test
    void gifIsDecodedThroughImageIo() throws IOException {
        BufferedImage image = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(image, "gif", out));
        byte[] gif = out.toByteArray();

        // The format check works on the raw bytes alone. Bytes it refuses make loadRaster return
        // null rather than throw.
        assertTrue(RasterImageReader.isSupportedRaster(gif));
        Image decoded = RasterImageReader.loadRaster(new ByteArrayInputStream(gif), "x.gif");
        assertEquals(5, decoded.getWidth(null));
        assertEquals(4, decoded.getHeight(null));

        byte[] junk = new byte[16];
        Arrays.fill(junk, (byte) 7);
        assertFalse(RasterImageReader.isSupportedRaster(junk));
        assertNull(RasterImageReader.loadRaster(new ByteArrayInputStream(junk), "junk"));
    }
}
