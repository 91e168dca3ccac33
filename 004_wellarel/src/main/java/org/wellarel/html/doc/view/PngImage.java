/*
 * Reads a PNG byte array chunk by chunk and collects what a PDF image XObject needs: the
 * still-compressed pixel data, an optional ICC profile and a palette rendered as indexed color
 * space text. The constructor runs parse once. Parse walks the chunks with a single cursor,
 * position, which readByte, readInt and readChunkType all advance. Parse sets needsReformat
 * whenever bit depth, color type, interlacing or transparency rule out passing the data through
 * unchanged. getImageObject then builds the dictionary text once and caches it, appending the
 * color space text prepared during parsing.
 */
package org.wellarel.html.doc.view;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Parses a PNG file so that its data can be embedded as a PDF image object.
 */

public class PngImage {
    /**
     * Bytes every input must start with; parse compares them one by one and fails on the first
     * mismatch.
     */
    public static final byte[] pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Every read advances this cursor, so each chunk handler must consume exactly its chunk's
     * bytes before the shared checksum skip.
     */
    private int position = 0;
    private byte[] pngData;
    public int width;
    public int height;
    int colorType;
    int bitDepth;
    public ICC_Profile iccProfile;
    public boolean needsReformat;
    /**
     * Start of the hex palette text inside colorSpaceData, or -1 when no palette was turned into a
     * color space.
     */
    private int paletteOffset = -1;
    /**
     * Color space entry as PDF text bytes: an indexed palette from PLTE, or a plain device space
     * filled in at the end of parse.
     */
    private byte[] colorSpaceData;
    /**
     * Cached result of getImageObject; null until its first call.
     */
    private byte[] pdfDictionary;
    private byte[] imageData;
    /**
     * Kept apart from imageData so the /Length value survives releaseImageData.
     */
    private int imageDataLength;
    private boolean verbose;
    private String name;

    /**
     * Parsing happens here, so a malformed file surfaces as an Exception from the constructor;
     * printMessage only controls the diagnostic lines on standard error.
     */
    public PngImage(byte[] imgdata, String name, boolean printMessage)
            throws Exception {
        pngData = imgdata;
        this.name = name;
        verbose = printMessage;
        parse();
    }

    private void parse() throws Exception {
        // header
        for (int i = 0; i < pngSignature.length; i++) {
            if (pngSignature[i] != readByte()) {
                throw new Exception("file error 1.");
            }
        }

        // all png data is high/low, high...
        ByteArrayOutputStream ImageData = new ByteArrayOutputStream();
        position = 8;
        boolean endOfFile = false;

        while (!endOfFile) {
            int chunkLength = readInt();
            String chunkType = readChunkType();

            // The length and type are already consumed, so this rejects chunks that run past the
            // buffer, e.g. 100 bytes declared with 40 left; a length with the top bit set reads as
            // negative and is rejected too.
            if (chunkLength < 0 || chunkLength > pngData.length - position) {
                throw new Exception("file error 2.");
            }

            if ("IHDR".equals(chunkType)) {
                // The 13 header bytes are two 4-byte ints and five single bytes, which leaves
                // position exactly at the checksum.
                width = readInt();
                height = readInt();
                bitDepth = readByte();
                colorType = readByte();
                readByte();//' compressionMethod
                readByte();//' filterMethod
                byte interlaceMethod = readByte();

                if (bitDepth > 8) {
                    if(verbose) {
                        System.err.println("can not embed " +
                            name.substring(0,
                                Math.min(name.length(), 200)) + " \"as is\". PNG should not have more than 256 colors. Reformatting image...");
                    }
                    needsReformat = true;
                }

                // Types above 3 are the PNG gray and RGB variants with alpha, which
                // getColorSpaceName and getNumComponents cannot map.
                if (colorType > 3) {
                    if(verbose) {
                        System.err.println("can not embed " +
                            name.substring(0,
                                Math.min(name.length(), 200)) + " \"as is\". Not embeddable color type. Reformatting image..." );
                    }
                    needsReformat = true;
                }

                if (interlaceMethod > 0) {
                    if(verbose) {
                        System.err.println("can not embed " +
                            name.substring(0,
                                Math.min(name.length(), 200)) + " \"as is\". Interlaced PNG are not embeddable. Reformatting image...");
                    }
                    needsReformat = true;
                }
            } else if ("IDAT".equals(chunkType)) {
                // PNG may split one zlib stream across several IDAT chunks; appending them in file
                // order rebuilds that stream as the XObject data.
                ImageData.write(pngData, position, chunkLength);
                position += chunkLength;
            } else if ("iCCP".equals(chunkType)) {
                //' ignore profilename
                do {
                    // Skips the null-terminated profile name, counting down the remaining chunk
                    // length per byte; running out before the terminator is a format error.
                    if (chunkLength <= 0) {
                        throw new Exception("file error 2.");
                    }
                    chunkLength--;
                } while (pngData[position++] != 0);

                //' deflate algorithm begin with byte 120
                chunkLength--;
                // Steps over the single compression-method byte after the name, so the rest of the
                // chunk is the compressed profile.
                position++;

                if (chunkLength < 0) {
                    throw new Exception("file error 2.");
                }

                byte[] compressedIccProfile = new byte[chunkLength];
                System.arraycopy(pngData, position, compressedIccProfile,
                    0, chunkLength);

                // With flag true, inflate returns null when decompression fails.
                byte[] decompressedIccProfile =
                    PngImage.inflate(compressedIccProfile, true);
                iccProfile = null;

                try {
                    iccProfile = ICC_Profile.getInstance(decompressedIccProfile);
                } catch (RuntimeException e) {
                    // ignore ICC profiles which do not conform to ICC spec
                    iccProfile = null;
                }
                position += chunkLength;
            } else if ("PLTE".equals(chunkType)) {
                // Only color type 3 turns the palette into an indexed color space; other types
                // skip PLTE.
                if (colorType != 3) {
                    position += chunkLength;
                } else {
                    StringBuffer sb = new StringBuffer();
                    // Builds the base space, the highest index and then the palette as a hex
                    // string; a 12-byte PLTE holds 4 RGB entries, so the highest index written is
                    // 3.
                    sb.append("/ColorSpace [/Indexed ")
                        .append(getColorSpaceName()).append((chunkLength / 3) -
                            1).append(" <");

                    byte[] b = sb.toString().getBytes();
                    // Room for the prefix, two hex digits per palette byte and the closing '>',
                    // ']' and newline; with the 36-byte prefix for 4 entries this is 36 + 24 + 3 =
                    // 63 bytes.
                    colorSpaceData = new byte[b.length + chunkLength * 2 + 3];
                    System.arraycopy(b, 0, colorSpaceData, 0, b.length);
                    paletteOffset = b.length;

                    for (int i = 0; i < chunkLength; i++) {
                        String encoded = Integer.toHexString(0xFF
                                & pngData[position + i]);

                        // toHexString drops leading zeros, so a byte 0x0A yields "a" and is stored
                        // as "0a" to keep two digits per byte.
                        if (encoded.length() == 1) {
                            colorSpaceData[b.length + (i * 2)] = (byte) '0';
                            colorSpaceData[b.length + (i * 2 + 1)] = (byte) encoded.charAt(
                                    0);
                        } else {
                            colorSpaceData[b.length + (i * 2)] = (byte) encoded.charAt(
                                    0);
                            colorSpaceData[b.length + (i * 2 + 1)] = (byte) encoded.charAt(
                                    1);
                        }
                    }
                    colorSpaceData[b.length + (chunkLength * 2)] = (byte) '>';
                    colorSpaceData[b.length + (chunkLength * 2 + 1)] = (byte) ']';
                    colorSpaceData[b.length + (chunkLength * 2 + 2)] = 10;

                    position += chunkLength;
                }
            } else if ("tRNS".equals(chunkType)) {
                if(verbose) {
                    System.err.println("can not embed " + name +
                        " \"as is\". PNG should not be transparent. Reformatting image..." );
                }
                position += chunkLength;
                // Any tRNS chunk forces reformatting, whatever its contents.
                needsReformat = true;
            } else if ("IEND".equals(chunkType)) {
                // Ends the loop after this chunk; its checksum is still skipped below and any
                // trailing bytes are ignored.
                endOfFile = true;
            } else {
                if(verbose) {
                    System.err.println("PNG marker: " + chunkType);
                }
                position += chunkLength;
            }

            // Every chunk ends with a 4-byte CRC, skipped here without checking.
            position += 4; //' checksum
        }

        // Reached with a null colorSpaceData for gray, truecolor, or indexed without a PLTE chunk;
        // color types above 3 always set needsReformat, so they never get here.
        if (!needsReformat && (colorSpaceData == null)) {
            colorSpaceData = new StringBuffer().append("/ColorSpace ")
                .append(getColorSpaceName()).toString().getBytes();
        }

        imageData = ImageData.toByteArray();
        imageDataLength = imageData.length;
        ImageData = null;
        // The source bytes are dropped, so the read helpers cannot be used after parsing.
        pngData = null;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Predictor 15 declares that every row starts with a PNG filter-type byte, so the IDAT stream
     * can be handed over undecoded. Colors, BitsPerComponent and Columns describe the row layout;
     * for a 100-pixel-wide RGB image at depth 8 that is Columns 100 and Colors 3. The color space
     * text from parse follows the closing '>>'.
     */
    public byte[] getImageObject() throws Exception {
        if (pdfDictionary != null) {
            return pdfDictionary;
        }

        StringBuffer dictionary = new StringBuffer();
        dictionary.append("/Filter /FlateDecode\n");
        dictionary.append("/Type /XObject\n");
        dictionary.append("/Subtype /Image\n");
        dictionary.append("/BitsPerComponent ").append(bitDepth).append("\n");
        dictionary.append("/Length ").append(imageDataLength).append("\n");
        dictionary.append("/Height ").append(height).append("\n");
        dictionary.append("/Width ").append(width).append("\n");
        dictionary.append("/DecodeParms <<\n");
        dictionary.append("\t/BitsPerComponent ").append(bitDepth)
            .append("\n");
        dictionary.append("\t/Predictor 15\n");
        dictionary.append("\t/Columns ").append(width).append("\n");
        dictionary.append("\t/Colors ").append(getNumComponents())
            .append("\n");
        dictionary.append(">>\n");

        byte[] b2 = dictionary.toString().getBytes();
        pdfDictionary = new byte[b2.length + colorSpaceData.length];
        System.arraycopy(b2, 0, pdfDictionary, 0, b2.length);
        paletteOffset += b2.length;

        System.arraycopy(colorSpaceData, 0, pdfDictionary, b2.length,
            colorSpaceData.length);

        return pdfDictionary;
    }

    /**
     * Big-endian, as PNG stores integers: bytes 00 00 01 2C give 300. Masking each byte to 0-255
     * before shifting stops sign extension from corrupting the sum.
     */
    private final int readInt() {
        int b = 0;
        b = b + ((0xFF & readByte()) << 24);
        b = b + ((0xFF & readByte()) << 16);
        b = b + ((0xFF & readByte()) << 8);
        b = b + (0xFF & readByte());

        return b;
    }

    /**
     * Reading past the array throws ArrayIndexOutOfBoundsException, which is how a file truncated
     * before IEND ends parsing.
     */
    private final byte readByte() {
        return pngData[position++];
    }

    /**
     * Accepts only ASCII letters, so bytes read from a wrong offset fail with "file error 3"
     * unless they happen to be letters.
     */
    private final String readChunkType() throws Exception {
        char[] chunk = new char[] {
                (char) readByte(), (char) readByte(), (char) readByte(),
                (char) readByte()
            };

        for (int i = 0; i < chunk.length; i++) {
            if (((chunk[i] < 'a') || (chunk[i] > 'z')) &&
                    ((chunk[i] < 'A') || (chunk[i] > 'Z'))) {
                throw new Exception("file error 3.");
            }
        }

        return new String(chunk);
    }

    /**
     * Indexed images report DeviceRGB here because it is the base space of their palette; the
     * trailing space separates it from the next token.
     */
    private String getColorSpaceName() throws Exception {
        switch (colorType) {
            case 0: {
                return "/DeviceGray ";
            }
            case 2:
            case 3: {
                return "/DeviceRGB ";
            }
            default: {
                throw new Exception("not supported 4");
            }
        }
    }

    /**
     * Counts samples per stored pixel: an indexed pixel is one palette index, so type 3 counts as
     * one component like gray.
     */
    private int getNumComponents() throws Exception {
        switch (colorType) {
            case 0:
            case 3: {
                return 1;
            }
            case 2: {
                return 3;
            }
            default: {
                throw new Exception("not supported 5");
            }
        }
    }

    /**
     * With flag true, reads in 4092-byte blocks and returns null on any error. With flag false,
     * reads one byte at a time and returns whatever was decoded before the error.
     */
    public static byte[] inflate(byte[] in, boolean flag) {
        ByteArrayInputStream in1 = new ByteArrayInputStream(in);
        InflaterInputStream zIn = new InflaterInputStream(in1);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int b;
        byte[] buf;

        if (flag) {
            buf = new byte[4092];
        } else {
            buf = new byte[1];
        }

        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((b = zIn.read(buf)) >= 0) {
                baos.write(buf, 0, b);
            }

            zIn.close();
            baos.close();

            return baos.toByteArray();
        } catch (Exception e) {
            if (flag) {
                return null;
            } else {
                return baos.toByteArray();
            }
        }
    }

    /**
     * Afterwards getImageData returns null, while getImageObject still reports the original length
     * through imageDataLength.
     */
    public void releaseImageData() {
        imageData = null;
    }
}
