/*
 * Decodes Windows bitmap bytes held in memory into an AWT Image, and separately checks whether a
 * file's bit depth is one the decoder handles. isSupportedBmp reads the little-endian header
 * fields straight out of a whole-file byte array. loadBitmap reads the same fields from a stream,
 * then consumes the colour table and pixel rows that follow. Each supported depth turns the file's
 * bottom-up rows into a top-down array of RGB ints. Sizes taken from the header pass through
 * checkedSize before any array is allocated, and every failure ends in a console message and a
 * null result.
 */
package org.wellarel.html.doc.view;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;

public class BmpImageReader {

	// Read the bitmap headers (size, width, height, depth, ...) from the bytes passed
	// and return whether the bit depth is supported.
	public static boolean isSupportedBmp(byte[] buf) {
		// debug is fixed at zero, so the prints below never run. buf must hold at least 54 bytes,
		// the 14-byte file header plus the 40-byte info header, or an index outside the array is
		// thrown.
		int debug = 0;

		// Read in bitmap file header
		int sizeoffile = (0xff & buf[5]) << 24 | (0xff & buf[4]) << 16 | (0xff & buf[3]) << 8
				| 0xff & buf[2];
		if (debug != 0)
			System.out.println("File type is :" + (char) buf[0] + (char) buf[1]);
		if (debug != 0)
			System.out.println("Size of file is :" + sizeoffile);

		// Read in bitmap information header
		int sizeofbitmapinfoheader = (0xff & buf[17]) << 24 | (0xff & buf[16]) << 16
				| (0xff & buf[15]) << 8 | 0xff & buf[14];
		if (debug != 0)
			System.out.println("Size of bitmapinfoheader is :" + sizeofbitmapinfoheader);
		int width = (0xff & buf[21]) << 24 | (0xff & buf[20]) << 16 | (0xff & buf[19]) << 8
				| 0xff & buf[18];
		if (debug != 0)
			System.out.println("Width is :" + width);
		int height = (0xff & buf[25]) << 24 | (0xff & buf[24]) << 16 | (0xff & buf[23]) << 8
				| 0xff & buf[22];
		if (debug != 0)
			System.out.println("Height is :" + height);
		int planes = (0xff & buf[27]) << 8 | 0xff & buf[26];
		if (debug != 0)
			System.out.println("Planes is :" + planes);
		int bitcount = (0xff & buf[29]) << 8 | 0xff & buf[28];
		if (debug != 0)
			System.out.println("BitCount is :" + bitcount);
		int compression = (buf[33] << 24) | (buf[32] << 16) | (buf[31] << 8) | buf[30];
		if (debug != 0)
			System.out.println("Compression is :" + compression);
		int sizeimage = (0xff & buf[37]) << 24 | (0xff & buf[36]) << 16 | (0xff & buf[35]) << 8
				| 0xff & buf[34];
		if (debug != 0)
			System.out.println("SizeImage is :" + sizeimage);
		int xpixelsperm = (0xff & buf[41]) << 24 | (0xff & buf[40]) << 16 | (0xff & buf[39]) << 8
				| 0xff & buf[38];
		if (debug != 0)
			System.out.println("X-Pixels per meter is :" + xpixelsperm);
		int ypixelsperm = (0xff & buf[45]) << 24 | (0xff & buf[44]) << 16 | (0xff & buf[43]) << 8
				| 0xff & buf[42];
		if (debug != 0)
			System.out.println("Y-Pixels per meter is :" + ypixelsperm);
		int colorsused = (0xff & buf[49]) << 24 | (0xff & buf[48]) << 16 | (0xff & buf[47]) << 8
				| 0xff & buf[46];
		if (debug != 0)
			System.out.println("Colors used are :" + colorsused);
		int colorsimp = (0xff & buf[53]) << 24 | (0xff & buf[52]) << 16 | (0xff & buf[51]) << 8
				| 0xff & buf[50];
		if (debug != 0)
			System.out.println("Colors important are :" + colorsimp);

		// 32-, 24-, 8- and 1-bit bitmaps are supported
		if (bitcount == 24 || bitcount == 32 || bitcount == 8 || bitcount == 1) {
			return true;
		}
		return false;
	}

	// Decode a Windows bitmap from the stream; returns null when the format is
	// not supported or the data cannot be read.
	public static Image loadBitmap(ByteArrayInputStream stream, String filename) {
		try {
			Image image;
			int HEADERSIZE = 14;
			int INFOSIZE = 40;
			byte buf[] = new byte[HEADERSIZE];
			// ByteArrayInputStream.read copies fewer bytes when the stream is short, leaving the
			// rest of the array zero.
			stream.read(buf, 0, HEADERSIZE);

			byte buf2[] = new byte[INFOSIZE];
			stream.read(buf2, 0, INFOSIZE);

			// Read in bitmap file header
			int sizeoffile = (0xff & buf[5]) << 24 | (0xff & buf[4]) << 16 | (0xff & buf[3]) << 8
					| 0xff & buf[2];

			// Read in bitmap information header
			int sizeofbitmapinfoheader = (0xff & buf2[3]) << 24 | (0xff & buf2[2]) << 16
					| (0xff & buf2[1]) << 8 | 0xff & buf2[0];
			// Info headers longer than 40 bytes have their extra fields skipped, so the stream
			// sits at the colour table or pixel data.
			stream.skip(sizeofbitmapinfoheader - INFOSIZE);
			int width = (0xff & buf2[7]) << 24 | (0xff & buf2[6]) << 16 | (0xff & buf2[5]) << 8
					| 0xff & buf2[4];
			int height = (0xff & buf2[11]) << 24 | (0xff & buf2[10]) << 16 | (0xff & buf2[9]) << 8
					| 0xff & buf2[8];
			int planes = (0xff & buf2[13]) << 8 | 0xff & buf2[12];
			int bitcount = (0xff & buf2[15]) << 8 | 0xff & buf2[14];
			int compression = (buf2[19] << 24) | (buf2[18] << 16) | (buf2[17] << 8) | buf2[16];
			int sizeimage = (0xff & buf2[23]) << 24 | (0xff & buf2[22]) << 16
					| (0xff & buf2[21]) << 8 | 0xff & buf2[20];
			int xpixelsperm = (0xff & buf2[27]) << 24 | (0xff & buf2[26]) << 16
					| (0xff & buf2[25]) << 8 | 0xff & buf2[24];
			int ypixelsperm = (0xff & buf2[31]) << 24 | (0xff & buf2[30]) << 16
					| (0xff & buf2[29]) << 8 | 0xff & buf2[28];
			int colorsused = (0xff & buf2[35]) << 24 | (0xff & buf2[34]) << 16
					| (0xff & buf2[33]) << 8 | 0xff & buf2[32];
			int colorsimp = (0xff & buf2[39]) << 24 | (0xff & buf2[38]) << 16
					| (0xff & buf2[37]) << 8 | 0xff & buf2[36];
			if (sizeimage == 0) {
				if (compression != 0) {
					throw new Exception("Invalid BMP header data (imagesize==0 && compression!=0)");
				}
				// Rows are padded to a multiple of 32 bits: for width 10 at 24 bits, 240 + 31 =
				// 271, masked down to 256 bits, gives 32 bytes per row, times height.
				sizeimage = (int) (((((long) width * bitcount + 31) & ~31L) >> 3) * height);
			}

			// every pixel takes at least one bit of the remaining data
			int available = stream.available();
			if (width <= 0 || height <= 0) {
				throw new Exception("Invalid BMP header data (width=" + width + ", height=" + height + ")");
			}
			// A width times height above eight times the remaining bytes, or above
			// Integer.MAX_VALUE, throws before any pixel array is made.
			int pixelCount = checkedSize((long) width * height, 8L * available);

			if (bitcount == 32) {
				// 32-bits per pixel. advantage is that there is no padding of
				// rows

				int pixels[] = new int[pixelCount];
				byte[] pixelBytes = new byte[checkedSize(4L * pixelCount, Integer.MAX_VALUE)];
				stream.read(pixelBytes, 0, pixelBytes.length);
				int offset = 0;
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						// Row y of the file is stored at row height - y - 1, since the file lists
						// rows bottom to top; bytes are taken as blue, green, red, with the fourth
						// ignored and alpha forced to 255.
						pixels[width * (height - y - 1) + x] = ((255 & 0xff) << 24)
								| ((pixelBytes[offset + 2] & 0xff) << 16)
								| ((pixelBytes[offset + 1] & 0xff) << 8) | (pixelBytes[offset] & 0xff);
						offset += 4;
					}
				}
				image = Toolkit.getDefaultToolkit().createImage(
						new MemoryImageSource(width, height, pixels, 0, width));
			} else if (bitcount == 24) {
				// pixels are grouped by row left to right,
				// rows are grouped bottom to top.
				// each row is 4 byte multiples.

				int padding = sizeimage / height - width * 3;
				// A padding of exactly 4 is treated as none.
				if (padding == 4) {
					padding = 0;
				}
				int[] pixels = new int[pixelCount];
				byte[] pixelBytes = new byte[checkedSize(((long) width + padding) * 3 * height,
						3L * ((long) pixelCount + available))];
				stream.read(pixelBytes, 0, pixelBytes.length);
				int offset = 0;
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						// force opaque
						pixels[width * (height - y - 1) + x] = ((255 & 0xff) << 24)
								| ((pixelBytes[offset + 2] & 0xff) << 16)
								| ((pixelBytes[offset + 1] & 0xff) << 8) | (pixelBytes[offset] & 0xff);
						offset += 3;
					}
					// Skips the padding bytes at the end of each row before the next row's pixels.
					offset += padding;
				}
				image = Toolkit.getDefaultToolkit().createImage(
						new MemoryImageSource(width, height, pixels, 0, width));
			} else if (bitcount == 8) {
				// 8-bit colour table is read after the bitmap header
				int colorstouse;
				if (colorsused > 0) {
					colorstouse = colorsused;
				} else {
					// With colorsused zero, the table is taken to have 256 entries.
					colorstouse = 1 << bitcount;
				}
				int offset = 0;
				if (sizeimage == 0) {
					sizeimage = (((width * bitcount + 31) & ~31) >> 3) * height;
				}
				// Each table entry is four bytes (blue, green, red and one unused), and the whole
				// table must fit in the bytes left.
				byte[] colorBytes = new byte[checkedSize(4L * colorstouse, available)];
				int colortable[] = new int[colorstouse];
				stream.read(colorBytes, 0, colorBytes.length);
				for (int i = 0; i < colorstouse; i++) {
					colortable[i] = (255 & 0xff) << 24 | (colorBytes[offset + 2] & 0xff) << 16
							| (colorBytes[offset + 1] & 0xff) << 8 | colorBytes[offset] & 0xff;
					offset += 4;
				}

				// Read in the bitmap
				int pixels[] = new int[pixelCount];
				// For width 10 the computed row is ((80 + 31) & ~31) >> 3 = 12 bytes, so padding
				// is 2.
				int padding = (sizeimage / height) - width;
				byte[] indexBytes = new byte[checkedSize(((long) width + padding) * height,
						(long) pixelCount + available)];
				stream.read(indexBytes, 0, indexBytes.length);

				int tracker = 0;
				for (int y = 0; y < height; ++y) {
					for (int x = 0; x < width; ++x) {
						// An index beyond a table shorter than 256 entries throws, which the outer
						// catch turns into a null result.
						pixels[width * (height - y - 1) + x] = colortable[indexBytes[tracker] & 0xFF];
						tracker++;
					}
					tracker += padding;
				}
				image = Toolkit.getDefaultToolkit().createImage(
						new MemoryImageSource(width, height, pixels, 0, width));

			} else if (bitcount == 1) {
				// Padding is the row size in bytes less width / 8; for width 10 that is 4 - 1 = 3.
				int padding = (sizeimage / height) - (width / 8);
				byte[] data = new byte[checkedSize(((long) width + padding) * height,
						(long) pixelCount + available)];
				// skip the two-entry colour table
				stream.read(data, 0, 8);
				// The table bytes read just before are overwritten here, so set bits become white
				// 0xffffff and clear bits black whatever colours the table holds.
				stream.read(data, 0, data.length);
				int[] pixels = new int[pixelCount];
				int index = 0;
				for (int y = 0; y < height; ++y) {
					int tracker = index;
					// Each x is one byte holding eight pixels, read from the high bit down; for
					// width 10, x = 0 fills pixels 0 to 7 and x = 1 fills 8 and 9, then r is set
					// to 0 to end that byte.
					for (int x = 0; x <= width / 8; ++x) {
						int bit = 0;
						// When width is a multiple of 8, the last pass of x lies past the row and
						// is skipped.
						if (x * 8 < width) {
							for (int r = 128; r > 0; r /= 2) {
								pixels[width * (height - y - 1) + (x * 8) + bit] = ((r & data[tracker]) > 0) ? 0xffffff
										: 0;
								bit++;
								// stop at the end of the row
								if (x * 8 + bit >= width) {
									r = 0;
								}
							}
						}
						tracker++;
					}
					// index moves to the start of the next row by the full padded row size,
					// whatever tracker reached.
					index += sizeimage / height;
				}
				image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				// A setRGB failure is printed and the blank image is still returned.
				try {
					((BufferedImage) image).setRGB(0, 0, width, height, pixels, 0, width);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Other bit counts give a message and a null image rather than an exception.
				System.out
						.println("Not a 24-bit or 8-bit or 1-bit Windows Bitmap, aborting... ("
								+ filename + ")");
				image = null;
			}

			stream.close();
			return image;
		} catch (Exception e) {
			System.out.println("Caught exception in loadbitmap: " + e.getMessage() + " ("
					+ filename + ")");
			return null;
		}
	}

	// Return the size as an int when it is neither negative nor above the limit.
	private static int checkedSize(long size, long limit) throws Exception {
		// limit lets callers bound a size by what the stream still holds; the Integer.MAX_VALUE
		// check keeps the cast below from wrapping.
		if (size < 0 || size > limit || size > Integer.MAX_VALUE) {
			throw new Exception("Invalid BMP header data (size=" + size + ")");
		}
		return (int) size;
	}

}
