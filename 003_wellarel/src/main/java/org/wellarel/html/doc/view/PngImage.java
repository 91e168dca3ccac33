/*
 * Parses a PNG byte array and gathers what is needed to embed it as a PDF image XObject. The
 * constructor runs parse, which walks the chunk list once, joins the IDAT payloads, reads the
 * header, palette and ICC profile, and sets needsConversion when the image cannot be embedded as
 * is. getPdfStreamDict then joins a FlateDecode dictionary with the color space bytes built during
 * parsing and caches the result. The compressed pixel data is returned unchanged by getImageData
 * until releaseImageData drops it.
 */
package org.wellarel.html.doc.view;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Parses a PNG image stream into a PDF object.
 */

public class PngImage {

	/**
	 * Compared byte by byte with the start of the data in parse; any mismatch rejects the input.
	 */
	public static final byte PNG_SIGNATURE[] = {-119, 80, 78, 71, 13, 10, 26, 10};

	private byte[] data;
	private int readPos = 0;
	public int width;
	public int height;
	int colorType;
	int bitDepth;
	public ICC_Profile iccProfile;
	public boolean needsConversion;
	/**
	 * Index where the palette's hex digits start, first within colorSpaceBytes and, after
	 * getPdfStreamDict, within streamDict; it stays -1 when no palette was read.
	 */
	private int paletteOffset = -1;
	private byte[] colorSpaceBytes;
	private byte[] streamDict;
	private byte[] imageData;
	private int dataLength;
	private boolean verbose;
	private String sourceName;

	/**
	 * Creates the PNG image from the stream.
	 *
	 * @param sourceName debug string.
	 * @throws Exception
	 */
	public PngImage(byte[] data, String sourceName, boolean verbose) throws Exception {
		this.data = data;
		this.sourceName = sourceName;
		this.verbose = verbose;
		// Parsing happens here, so malformed input makes the constructor throw and the fields are
		// only meaningful once it returns.
		parse();
	}

	/**
	 * Parses the image stream
	 *
	 * @throws Exception
	 */
	private void parse() throws Exception {
		for (int i = 0; i < PNG_SIGNATURE.length; i++) {
			if (PNG_SIGNATURE[i] != readByte()) {
				throw new Exception("file error 1.");
			}
		}

		ByteArrayOutputStream imageStream = new ByteArrayOutputStream();

		// The signature loop has already advanced readPos to 8; this sets it there again.
		readPos = 8;
		boolean hasNextChunk = false;
		// Each pass reads a length, a four-letter type and the payload, then skips the 4-byte CRC;
		// the loop ends only after the IEND chunk.
		while (!hasNextChunk) {
			int chunkLength = readInt();
			String chunkType = readChunkType();
			// readInt turns lengths above 2^31-1 negative, so this rejects those as well as any
			// payload running past the end of the data.
			if (chunkLength < 0 || chunkLength > data.length - readPos) {
				throw new Exception("file error 2.");
			}
			if ("IHDR".equals(chunkType)) {
				width = readInt();
				height = readInt();
				bitDepth = readByte();
				colorType = readByte();
				readByte(); // compression method
				readByte(); // filter method
				byte interlace = readByte();
				if (bitDepth > 8) {
					if (verbose) System.err.println("Warning: Can not embed " + sourceName.substring(0, Math.min(sourceName.length(), 200))
							+ " \"as is\". PNG should not have more than 256 colors. Converting image to a compatible lossless image format" +
							" (usually causes image data to grow in size).");
					needsConversion = true;
				}
				// Later checks test !needsConversion, so at most one of these warnings is printed
				// per image.
				if (!needsConversion && colorType > 3) {
					if (verbose) System.err.println("Warning: Can not embed " + sourceName.substring(0, Math.min(sourceName.length(), 200))
							+ " \"as is\". Not embeddable color type. Converting image to a compatible lossless image format" +
							" (usually causes image data to grow in size).");
					needsConversion = true;
				}
				if (!needsConversion && interlace > 0) {
					if (verbose) System.err.println("Warning: Can not embed " + sourceName.substring(0, Math.min(sourceName.length(), 200))
							+ " \"as is\". Interlaced PNG are not embeddable. Converting image to a compatible lossless image format" +
							" (usually causes image data to grow in size).");
					needsConversion = true;
				}
			} else if ("IDAT".equals(chunkType)) {
				// The data may be split across several IDAT chunks, so the payloads are appended
				// in order to rebuild a single zlib stream.
				imageStream.write(data, readPos, chunkLength);
				readPos += chunkLength;
			} else if ("iCCP".equals(chunkType)) {
				// skip the null-terminated profile name
				do {
					// Each name byte, including the terminating zero, uses up one byte of the
					// chunk length; running out before the zero is an error.
					if (chunkLength <= 0) {
						throw new Exception("file error 2.");
					}
					chunkLength--;
				} while (data[readPos++] != 0);
				// skip the compression method byte
				if (chunkLength <= 0) {
					throw new Exception("file error 2.");
				}
				readPos++;
				chunkLength--;
				// What remains after the name and the method byte is the zlib-compressed profile.
				byte[] compressed = new byte[chunkLength];
				System.arraycopy(data, readPos, compressed, 0, chunkLength);
				byte[] profile = inflate(compressed, true);
				try {
					iccProfile = ICC_Profile.getInstance(profile);
				} catch (RuntimeException e) {
					// An unreadable profile is dropped, and parsing continues.
					iccProfile = null;
				}
				readPos += chunkLength;
			} else if ("PLTE".equals(chunkType)) {
				if (colorType == 3) {
					StringBuffer csBuffer = new StringBuffer();
					csBuffer.append("/ColorSpace [/Indexed ");
					csBuffer.append(getColorSpaceName());
					// The highest palette index: a 6-byte palette (two RGB entries) writes "1".
					csBuffer.append(chunkLength / 3 - 1 + "");
					csBuffer.append(" <");
					byte[] prefix = csBuffer.toString().getBytes();
					// Two hex digits per palette byte plus the closing '>', ']' and newline.
					colorSpaceBytes = new byte[prefix.length + chunkLength * 2 + 3];
					System.arraycopy(prefix, 0, colorSpaceBytes, 0, prefix.length);
					paletteOffset = prefix.length;

					for (int i = 0; i < chunkLength; i++) {
						// A byte 0x09 gives "9", which is padded to "09" below; 0xFF gives "ff".
						String hex = Integer.toHexString((data[readPos + i]) & 0xFF);
						// A single digit in the colour map results in only one
						// character (but we need two, e.g. "09"), so prefix with a '0'
						if (hex.length() == 1) {
							colorSpaceBytes[prefix.length + i * 2] = (byte) '0';
							colorSpaceBytes[prefix.length + i * 2 + 1] = (byte) hex.charAt(0);
						} else {
							colorSpaceBytes[prefix.length + i * 2] = (byte) hex.charAt(0);
							colorSpaceBytes[prefix.length + i * 2 + 1] = (byte) hex.charAt(1);
						}
					}
					colorSpaceBytes[prefix.length + chunkLength * 2] = (byte) '>';
					colorSpaceBytes[prefix.length + chunkLength * 2 + 1] = (byte) ']';
					colorSpaceBytes[prefix.length + chunkLength * 2 + 2] = (byte) '\n';
					readPos += chunkLength;
				} else {
					// Palettes in non-indexed images are only suggestions and are skipped.
					readPos += chunkLength;
				}
			} else if ("tRNS".equals(chunkType)) {
				if (verbose) System.err.println("can not embed " + sourceName + " \"as is\". PNG should not be transparent. Reformatting image...");
				readPos += chunkLength;
				needsConversion = true;
			} else if ("IEND".equals(chunkType)) {
				hasNextChunk = true;
			} else {
				readPos += chunkLength;
			}
			// Skips the CRC without checking it.
			readPos += 4;
		}
		// Gray and RGB images get a plain color space name; indexed images already have their
		// palette form from PLTE.
		if (!needsConversion && colorSpaceBytes == null) {
			colorSpaceBytes = new StringBuffer().append("/ColorSpace ").append(getColorSpaceName()).toString().getBytes();
		}
		imageData = imageStream.toByteArray();
		dataLength = imageData.length;
		// Frees the source bytes, because only imageData is needed after parsing.
		data = null;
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

	public byte[] getPdfStreamDict() throws Exception {

		// The cache also makes sure paletteOffset is shifted only once.
		if (streamDict != null) return streamDict;
		StringBuffer buffer = new StringBuffer();
		buffer.append("/Filter /FlateDecode\n");
		buffer.append("/Type /XObject\n");
		buffer.append("/Subtype /Image\n");
		buffer.append("/BitsPerComponent ").append(bitDepth).append("\n");
		buffer.append("/Length ").append(dataLength).append("\n");
		buffer.append("/Height ").append(height).append("\n");
		buffer.append("/Width ").append(width).append("\n");
		buffer.append("/DecodeParms <<\n");
		buffer.append("\t/BitsPerComponent ").append(bitDepth).append("\n");
		// Predictor 15 lets a PDF reader undo the per-row PNG filters, so the IDAT stream is
		// stored without re-encoding.
		buffer.append("\t/Predictor 15\n");
		buffer.append("\t/Columns ").append(width).append("\n");
		buffer.append("\t/Colors ").append(getComponentCount()).append("\n");
		buffer.append(">>\n");
		byte[] prefix = buffer.toString().getBytes();
		// colorSpaceBytes is set only when parse found no need for conversion or read an indexed
		// palette.
		streamDict = new byte[prefix.length + colorSpaceBytes.length];
		System.arraycopy(prefix, 0, streamDict, 0, prefix.length);
		// Moves the palette index past the dictionary prefix so that it points into streamDict.
		paletteOffset += prefix.length;
		System.arraycopy(colorSpaceBytes, 0, streamDict, prefix.length, colorSpaceBytes.length);
		return streamDict;
	}

	private final int readInt() {
		// Big-endian, as PNG requires: bytes 00 00 01 00 give 256.
		return (0 +
				((255 & readByte()) << 24)
				+ ((255 & readByte()) << 16)
				+ ((255 & readByte()) << 8)
				+ (255 & readByte()));
	}

	private final byte readByte() {
		return data[readPos++];
	}

	private final String readChunkType() throws Exception {
		char chunkType[] = new char[4];
		chunkType[0] = (char) readByte();
		chunkType[1] = (char) readByte();
		chunkType[2] = (char) readByte();
		chunkType[3] = (char) readByte();

		for (int i = 0; i < chunkType.length; i++) {
			// Each character must be an ASCII letter, A-Z (65-90) or a-z (97-122).
			if ((chunkType[i] < 97 || chunkType[i] > 122) && (chunkType[i] < 65 || chunkType[i] > 90)) {
				throw new Exception("file error 3.");
			}
		}
		return new String(chunkType);
	}

	private String getColorSpaceName() throws Exception {
		// Indexed images name RGB as the base space of the palette; other color types throw.
		switch (colorType) {
			case 0: //gray
				return ("/DeviceGray ");
			case 2: //rgb
			case 3: //indexed
				return ("/DeviceRGB ");
			default:
				throw new Exception("not supported 4");
		}
	}

	private int getComponentCount() throws Exception {
		switch (colorType) {
			case 0: //gray
			case 3: //indexed
				return 1;
			case 2: //rgb
				return 3;
			default:
				throw new Exception("not supported 5");
		}
	}

	/**
	 * @param strict return null instead of partial data when an error occurs.
	 * @return the byte[] data uncompressed
	 */
	public static byte[] inflate(byte[] data, boolean strict) {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		InflaterInputStream inflaterStream = new InflaterInputStream(inputStream);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// With a 1-byte buffer every byte decoded before an error is already in output, so the
		// lenient mode can return as much as possible.
		byte[] buffer = new byte[strict ? 4092 : 1];

		while (true) {
			try {
				int r = inflaterStream.read(buffer);
				if (r < 0) {
					break;
				}
				output.write(buffer, 0, r);
			} catch (Exception e) {
				if (strict) return null;
				else return output.toByteArray(); //return all we can get
			}
		}
		try {
			inflaterStream.close();
			output.close();
		} catch (Exception e) {
			// A failure while closing voids the result only in strict mode.
			if (strict) return null;
		}

		return output.toByteArray();
	}

	public void releaseImageData() {
		imageData = null;
	}
}
