/*
 * Turns an AWT image into an uncompressed 24-bit bitmap and then into a metafile that holds that
 * bitmap in one drawing record. encode grabs the packed pixels, then calls setPixels, the two
 * header writers and writePixelRows in that order. All of these append to the shared buffer field,
 * so setPixels must fill the size fields before any header is written. toMetafile drops the
 * 14-byte file header and frames the rest with fixed metafile records. Failures are printed to
 * standard error rather than thrown.
 */
package org.wellarel.html.doc.view;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes an AWT image as a 24-bit BMP and wraps it into a Windows metafile.
 */
public class BmpEncoder extends Component {
    // signature
    private byte[] bmpSignature = {0x42, 0x4d};

    // file header
    private int fileSize = 0;
    private int reserved1 = 0;
    private int reserved2 = 0;
    /**
     * Pixel data starts right after the 14-byte file header and the 40-byte info header.
     */
    private int dataOffset = 54;

    // image (info header)
    private int headerSize = 40;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int planes = 1;
    private int bitsPerPixel = 24;
    private int compression = 0;
    /**
     * Overwritten by setPixels before any header is written.
     */
    private int imageDataSize = 256 * 256 * 3; //default
    private int xPixelsPerMeter = 0;
    private int yPixelsPerMeter = 0;
    private int colorsUsed = 0;
    private int colorsImportant = 0;

    private int[] pixels;
    /**
     * Shared output of every write method; encode resets it so each call starts empty.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private byte[] bmpData;

    public BmpEncoder() {
        super();
    }

    public byte[] getBmpData() {
        return bmpData;
    }

    /**
     * width and height must describe the image; PixelGrabber copies that rectangle into a
     * width-stride array holding one packed ARGB value per pixel.
     */
    public void encode(Image img, int width, int height) {
        int[] pixels = new int[width * height];

        try {
            PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height,
                    pixels, 0, width);

            try {
                // An interrupt abandons encoding after printing the trace and leaves bmpData
                // unchanged.
                pg.grabPixels();
            } catch (InterruptedException ie) {
                ie.printStackTrace();

                return;
            }

            //write the file header and image file header + data
            buffer.reset();
            // setPixels fills the size fields that the two header writers emit, so it must run
            // first.
            setPixels(pixels, width, height);
            writeFileHeader();
            writeInfoHeader();
            writePixelRows();
            bmpData = buffer.toByteArray();
            bmpData = toMetafile(bmpData, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // setPixels stores the pixels and computes the image data and file sizes
    private boolean setPixels(int[] pixels, int width, int height) {
        this.pixels = pixels;

        //calculate the size of the image data including the padding bytes
        int multi = 4 - ((width * 3) % 4);
        // Each row of 3-byte pixels is padded to a multiple of 4 bytes; width 5 gives a 15-byte
        // row, so multi is 1 and the data is 5 * h * 3 + h bytes.
        imageDataSize = width * height * 3;

        // When the row length is already a multiple of 4, e.g. width 4 with 12 bytes, the formula
        // gives 4 and this resets it to no padding.
        if ((4 - ((width * 3) % 4)) == 4) {
            multi = 0;
        }

        // The file size that follows adds the 14-byte and 40-byte headers to this padded data
        // size.
        imageDataSize = imageDataSize + (multi * height);

        // calculate file size, width and height
        fileSize = imageDataSize + 14 + 40;
        imageWidth = width;
        imageHeight = height;

        return true;
    }

    // writePixelRows transfers pixel color info from the matrix to an array of bytes
    private void writePixelRows() {
        byte[] rgb = new byte[3];
        // Rows are emitted bottom row first, matching the positive height in the info header. With
        // width 2 and height 2, pixels 2 and 3 are written first, then 0 and 1, and currentLine
        // jumps back two rows after each row end.
        int endPixel = (imageWidth * imageHeight) - 1;
        int multi = 4 - ((imageWidth * 3) % 4);

        if ((4 - ((imageWidth * 3) % 4)) == 4) {
            multi = 0;
        }

        //track of position/row
        int i = 1;
        int extraBytes = 0;
        int currentLine = endPixel - imageWidth;
        int nextLine = currentLine;

        try {
            for (int j = 0; j < (endPixel + 1); j++) {
                // split color into bytes
                int color;

                if (j < imageWidth) {
                    color = pixels[currentLine + 1];
                } else {
                    color = pixels[currentLine];
                }

                // Bitmaps store blue, green, red; blue is the low byte of the packed value, and
                // the alpha byte is dropped.
                rgb[0] = (byte) (color & 0xff);
                rgb[1] = (byte) ((color >> 8) & 0xff);
                rgb[2] = (byte) ((color >> 16) & 0xff);

                // write colors
                buffer.write(rgb);

                // add 1-3 padding bytes as necessary
                if (i == imageWidth) {
                    extraBytes = extraBytes + multi;

                    for (int k = 1; k <= multi; k++) {
                        buffer.write(0);
                    }

                    i = 1;
                    currentLine = nextLine - imageWidth;
                    nextLine = currentLine;
                } else {
                    i = i + 1;
                }

                currentLine = currentLine + 1;
            }

            // update file/image size
            fileSize = fileSize + (extraBytes - multi);
            imageDataSize = imageDataSize + (extraBytes - multi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // writeFileHeader writes the two file header parts
    private void writeFileHeader() {
        // Writes the 14-byte header in little-endian order: two signature bytes, the 4-byte file
        // size, two reserved shorts and the 4-byte pixel offset.
        try {
            buffer.write(bmpSignature);
            buffer.write(intToBytes(fileSize));
            buffer.write(shortToBytes(reserved1));
            buffer.write(shortToBytes(reserved2));
            buffer.write(intToBytes(dataOffset));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // WriteInfoHeader writes the bitmap image info header
    private void writeInfoHeader() {
        // Nine ints and two shorts make up the 40 bytes that headerSize declares.
        try {
            buffer.write(intToBytes(headerSize));
            buffer.write(intToBytes(imageWidth));
            buffer.write(intToBytes(imageHeight));
            buffer.write(shortToBytes(planes));
            buffer.write(shortToBytes(bitsPerPixel));
            buffer.write(intToBytes(compression));
            buffer.write(intToBytes(imageDataSize));
            buffer.write(intToBytes(xPixelsPerMeter));
            buffer.write(intToBytes(yPixelsPerMeter));
            buffer.write(intToBytes(colorsUsed));
            buffer.write(intToBytes(colorsImportant));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Little-endian low 16 bits; higher bits are dropped.
     */
    private byte[] shortToBytes(int value) {
        byte[] buffer = new byte[2];
        buffer[0] = (byte) (value & 0xff);
        buffer[1] = (byte) ((value >> 8) & 0xff);

        return (buffer);
    }

    /**
     * Little-endian: 54 becomes 36 00 00 00.
     */
    private byte[] intToBytes(int value) {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) (value & 0xff);
        buffer[1] = (byte) ((value >> 8) & 0xff);
        buffer[2] = (byte) ((value >> 16) & 0xff);
        buffer[3] = (byte) ((value >> 24) & 0xff);

        return (buffer);
    }

    // Wraps the BMP data, without its 14-byte file header, into a Windows metafile
    public static byte[] toMetafile(byte embeddedImage[], int w, int h)
        throws IOException {
        // Without the file header, the info header and pixels remain; their length is counted in
        // 16-bit words rounded up, so 55 bytes give 28 words.
        int imageByteCount = embeddedImage.length - 14;
        int imageWordCount = (imageByteCount + 1) >>> 1;
        ByteArrayOutputStream baosImg = new ByteArrayOutputStream();

        // The drawing record has 13 fixed words before the bitmap: 2 for its size, 1 for its
        // function value, 2 for the raster op and 8 for the two rectangles.
        int drawBitmapRecordWordCount = (13 + imageWordCount);
        // header (9 words) and the three leading records (4 + 5 + 5 words), plus the end record
        int fileWordCount = (23 + drawBitmapRecordWordCount) + 3;
        // fileWordCount must match every word written below, so changing any record means changing
        // these constants; with 28 image words it is 23 + 41 + 3 = 67.
        writeShort(baosImg, 1);
        writeShort(baosImg, 9);
        writeShort(baosImg, 0x0300);
        writeInt(baosImg, fileWordCount);
        writeShort(baosImg, 1);
        writeInt(baosImg, 14 + imageWordCount);
        writeShort(baosImg, 0);
        // Each record starts with its size in words as an int, then a one-word function value; the
        // sizes 4, 5 and 5 match the words each of these three records writes.
        writeInt(baosImg, 4);
        writeShort(baosImg, 0x0103);
        writeShort(baosImg, 8);
        writeInt(baosImg, 5);
        writeShort(baosImg, 0x020b);
        writeShort(baosImg, 0);
        writeShort(baosImg, 0);
        writeInt(baosImg, 5);
        writeShort(baosImg, 0x020c);
        writeShort(baosImg, h);
        writeShort(baosImg, w);
        writeInt(baosImg, drawBitmapRecordWordCount);
        writeShort(baosImg, 0x0b41);
        writeInt(baosImg, 0x00CC0020); //SRCCOPY RasterOp
        // Each rectangle is written as height, width, then a zero origin.
        writeShort(baosImg, h); //dest rect, logical coords
        writeShort(baosImg, w);
        writeShort(baosImg, 0);
        writeShort(baosImg, 0);
        writeShort(baosImg, h); //source rect, logical coords
        writeShort(baosImg, w);
        writeShort(baosImg, 0);
        writeShort(baosImg, 0);
        baosImg.write(embeddedImage, 14, embeddedImage.length - 14);

        // The word count was rounded up, so an odd byte count needs one zero byte to make the
        // record length true.
        if ((imageByteCount & 1) == 1) {
            baosImg.write(0); // pad
        }

        // Three-word closing record with function value 0.
        writeInt(baosImg, 3);
        writeShort(baosImg, 0);
        baosImg.close();

        byte[] image = baosImg.toByteArray();

        return image;
    }

    /**
     * Only the low 16 bits of value are written, low byte first.
     */
    public static void writeShort(OutputStream os, int value)
        throws IOException {
        os.write(value & 0x0ff);
        os.write((value >>> 8) & 0x0ff);
    }

    /**
     * Low word first, so 67 is written as 43 00 00 00.
     */
    public static void writeInt(OutputStream os, int value)
        throws IOException {
        writeShort(os, value & 0x0ffff);
        writeShort(os, (value >>> 16) & 0x0ffff);
    }
}
