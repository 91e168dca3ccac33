package org.wellarel.html.doc.view;

/**
 * Scans the JPEG markers for the first frame header (SOFn) and reads the image size from it.
 * width and height stay -1 when no frame header is found.
 */
public class JpegHeaderParser {

	public int width = -1, height = -1;

	/** true for a progressive frame (SOF2, SOF6, SOF10, SOF14) */
	public boolean progressive;

	private int readPos = 2; // after the SOI marker

	public JpegHeaderParser(byte[] data) {
		byte[] jpegData = new byte[6];
		while (readBytes(data, jpegData, 4) == 4) {
			int marker = readUShortBE(jpegData, 0);
			int length = readUShortBE(jpegData, 2);
			// Anything other than an FFxx marker ends the scan, leaving both sizes at -1.
			if ((marker & 0xFF00) != 0xFF00) {
				return;
			}
			// SOF0..SOF15 except DHT (C4), JPG (C8) and DAC (CC)
			if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8
					&& marker != 0xFFCC) {
				if (readBytes(data, jpegData, 6) != 6) {
					return;
				}
				// Byte 0 of the frame header is the sample precision, and the height comes before
				// the width.
				height = readUShortBE(jpegData, 1);
				width = readUShortBE(jpegData, 3);
				progressive = (marker & 0x3) == 2;
				return;
			}
			// The segment length counts its own two bytes, which were already read with the
			// marker, so only length - 2 are skipped.
			readPos += length - 2;
		}
	}

	private int readBytes(byte[] input, byte[] output, int size) {
		if (readPos < 0 || readPos + size >= input.length) {
			return -1;
		}
		System.arraycopy(input, readPos, output, 0, size);
		readPos += size;
		return size;
	}

	private static int readUShortBE(byte[] input, int position) {
		return (input[position] & 0xFF) << 8 | (input[position + 1] & 0xFF);
	}
}
