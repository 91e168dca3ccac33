package org.wellarel.html.doc.view;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds a 24-bit uncompressed BMP in memory from an AWT image, then wraps it as a Windows
 * metafile. The result is read through getBmpBytes.
 */
public class BmpEncoder extends Component {

	private byte[] fileType;
	private int fileSize;
	private int reserved1;
	private int reserved2;
	private int dataOffset;
	private int headerSize;
	private int width;
	private int height;
	private int planes;
	private int bitCount;
	private int compression;
	private int imageSize;
	private int xPixelsPerMeter;
	private int yPixelsPerMeter;
	private int colorsUsed;
	private int colorsImportant;
	private int pixels[];
	private ByteArrayOutputStream buffer;
	private byte[] bmpBytes;

	public BmpEncoder() {
		fileType = new byte[]{66, 77};
		fileSize = 0;
		reserved1 = 0;
		reserved2 = 0;
		dataOffset = 54;
		headerSize = 40;
		width = 0;
		height = 0;
		planes = 1;
		bitCount = 24;
		compression = 0;
		imageSize = 0x30000;
		xPixelsPerMeter = 0;
		yPixelsPerMeter = 0;
		colorsUsed = 0;
		colorsImportant = 0;
		buffer = new ByteArrayOutputStream();
	}

	/**
	 * Null until the first encode finishes. An interrupted grab or any exception leaves the
	 * previous result in place.
	 */
	public byte[] getBmpBytes() {
		return bmpBytes;
	}

	public void encode(Image i, int w, int h) {

		int[] pixels = new int[w * h];
		try {
			PixelGrabber pg = new PixelGrabber(i, 0, 0, w, h, pixels, 0, w);
			try {
				pg.grabPixels();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return;
			}

			// Without the reset, a reused encoder would append the second image to the bytes of
			// the first.
			buffer.reset();
			// Must run before the headers, because they write the width, height and sizes set
			// here.
			setPixelData(pixels, w, h);
			writeFileHeader();
			writeInfoHeader();
			writePixelRows();

			bmpBytes = buffer.toByteArray();
			bmpBytes = wrapBitmapData(bmpBytes, w, h);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean setPixelData(int pixels[], int w, int h) {
		this.pixels = pixels;

		// Each row of 3-byte pixels is padded to a multiple of 4 bytes. For w=5 a row is 15 bytes
		// and 15 % 4 = 3, so there is 1 pad byte per row. For w=4 the formula gives 4, which means
		// no padding.
		int fill = h * (4 - (w * 3) % 4);
		if ((4 - (w * 3) % 4) == 4) fill = 0;

		// Example: w=5, h=2 gives 5*2*3 + 2*1 = 32 pixel bytes, and 32 + 54 = 86 bytes for the
		// file.
		imageSize = w * h * 3 + fill; //does not include header size
		fileSize = imageSize + 14 + 40; //+14 is for bitmap file header, +40 for bmp header info

		width = w;
		height = h;

		return true;
	}

	/**
	 * Starts from the last row of the pixel array, matching the positive height in the info
	 * header. Each row ends with its pad bytes.
	 */
	private void writePixelRows() {
		int pixel;

		byte[] pixelByte = new byte[3];
		int counter = 1;
		int offset = width * height - 1; //pixel array offset
		int fill = (4 - (width * 3) % 4);
		if (fill == 4) fill = 0;
		int fillAccumulator = 0;
		int rowOffset = offset - width + 1; //start drawing from the bottom of the image
		int rowStart = rowOffset;
		try {
			for (int p = 0; p < offset + 1; p++) {
				pixel = pixels[rowOffset];
				// Lowest byte first, so each pixel is written blue, green, red. The top (alpha)
				// byte of the grabbed value is dropped.
				pixelByte[0] = (byte) ((pixel >> 0) & 0xff);
				pixelByte[1] = (byte) ((pixel >> 8) & 0xff);
				pixelByte[2] = (byte) ((pixel >> 16) & 0xff);
				buffer.write(pixelByte);
				//write 0-3 zeroes to pad if the row length in bytes is not a multiple of 4.
				if (counter == width) {
					fillAccumulator += fill;
					for (int i = 1; i <= fill; i++) {
						buffer.write(0);
					}
					counter = 1;
					rowOffset = rowStart - width; //move up one row
					rowStart = rowOffset;
				} else {
					counter++;
				}
				rowOffset++;
			}
			fileSize += fillAccumulator - fill; //add in filler bytes to total
			imageSize += fillAccumulator - fill; //add filler bytes to total
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeFileHeader() {
		try {
			buffer.write(fileType);
			buffer.write(toLittleEndian32(fileSize));
			buffer.write(toLittleEndian16(reserved1));
			buffer.write(toLittleEndian16(reserved2));
			buffer.write(toLittleEndian32(dataOffset));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeInfoHeader() {
		try {
			buffer.write(toLittleEndian32(headerSize));
			buffer.write(toLittleEndian32(width));
			buffer.write(toLittleEndian32(height));
			buffer.write(toLittleEndian16(planes));
			buffer.write(toLittleEndian16(bitCount));
			buffer.write(toLittleEndian32(compression));
			buffer.write(toLittleEndian32(imageSize));
			buffer.write(toLittleEndian32(xPixelsPerMeter));
			buffer.write(toLittleEndian32(yPixelsPerMeter));
			buffer.write(toLittleEndian32(colorsUsed));
			buffer.write(toLittleEndian32(colorsImportant));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private byte[] toLittleEndian16(int i) {
		byte[] value = new byte[2];
		value[0] = (byte) ((i >> 0) & 0xff);
		value[1] = (byte) ((i >> 8) & 0xff);
		return value;
	}

	/**
	 * Example: 54 is written as 36 00 00 00 (hex), lowest byte first.
	 */
	private byte[] toLittleEndian32(int i) {
		byte[] value = new byte[4];
		value[0] = (byte) ((i >> 0) & 0xff);
		value[1] = (byte) ((i >> 8) & 0xff);
		value[2] = (byte) ((i >> 16) & 0xff);
		value[3] = (byte) ((i >> 24) & 0xff);
		return value;
	}

	/**
	 * Wraps bitmap data by skipping its 14-byte file header and placing the
	 * device independent bitmap (DIB) in a Windows metafile record.
	 *
	 * @param data the bitmap file bytes, including the 14-byte file header
	 * @return the wrapped bitmap data
	 */
	public static byte[] wrapBitmapData(byte data[], int width, int height) throws IOException {

		int bytesToSubtract = 14; //subtract 14 byte for header
		// Size of the DIB in 16-bit words, rounded up. An 86-byte file leaves 72 bytes, and (72 +
		// 1) >>> 1 = 36.
		int wrappedDataSize = data.length - bytesToSubtract + 1;
		wrappedDataSize = wrappedDataSize >>> 1; // divide by two

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		writeShort(baos, 0x0001);
		writeShort(baos, 0x0009);
		writeShort(baos, 0x0300);
		// Total length in 16-bit words: 23 words for the header and the first three records, 13
		// for the bitmap record's fixed fields plus the DIB, and 3 for the closing record.
		int recordSize = 23 + 13 + wrappedDataSize + 3;
		writeInt(baos, recordSize);
		writeShort(baos, 0x0001);
		writeInt(baos, 14 + wrappedDataSize);
		writeShort(baos, 0x0000);
		writeInt(baos, 0x00000004);
		writeShort(baos, 0x0103);
		writeShort(baos, 0x0008);

		// Each record starts with its own length in 16-bit words. This record and the next are 5
		// words each.
		writeInt(baos, 5);
		writeShort(baos, 0x020b);
		writeShort(baos, 0x0000);
		writeShort(baos, 0x0000);

		writeInt(baos, 5);
		writeShort(baos, 0x020c);
		// Values are cut to 16 bits, so a width or height above 65535 does not fit.
		writeShort(baos, height);
		writeShort(baos, width);

		// write bitmap data
		writeInt(baos, 13 + wrappedDataSize);
		writeShort(baos, 0x0b41);
		writeInt(baos, 0x00CC0020); // raster operation (SRCCOPY)
		writeShort(baos, height);
		writeShort(baos, width);
		writeShort(baos, 0x0000);
		writeShort(baos, 0x0000);
		writeShort(baos, height);
		writeShort(baos, width);
		writeShort(baos, 0x0000);
		writeShort(baos, 0x0000);

		baos.write(data, 14, data.length - 14); // write DIB bitmap data
		// The DIB is data.length - 14 bytes long, so an odd file length gives an odd DIB. One zero
		// byte keeps the record a whole number of words, matching the rounded-up size.
		if ((data.length & 0x01) == 0x01) { // uneven size?
			baos.write(0x00); // write extra 0x00 byte to ensure word-allignment
		}

		writeInt(baos, 0x00000003);
		writeShort(baos, 0x0000);

		baos.close();
		byte[] wrappedData = baos.toByteArray();
		return wrappedData;
	}

	/**
	 * Writes the given 16 bit value to the OutputStream as little endian.
	 * The given OutputStream must not be null.
	 *
	 * @param out the OutputStream where the value should be written to
	 * @param s   the value that should be written to the OutputStream
	 * @throws java.io.IOException
	 */
	public static void writeShort(OutputStream out, int s) throws IOException {
		// Low byte first. The shift and masks drop everything above bit 15.
		out.write(0x000000ff & s);
		out.write(0x000000ff & (s >>> 8));
	}

	/**
	 * Writes the given 32 bit value to the OutputStream as little endian (Intel).
	 * The given OutputStream must not be null.
	 *
	 * @param out the OutputStream where the value should be written to
	 * @param i   the value that should be written to the OutputStream
	 * @throws java.io.IOException
	 */
	public static void writeInt(OutputStream out, int i) throws IOException {
		// Low 16 bits first, then the high 16 bits.
		writeShort(out, 0x0000FFFF & i);
		writeShort(out, 0x0000FFFF & (i >>> 16));
	}
}
