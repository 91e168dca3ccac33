/*
 * Sniffs raw image bytes to classify the format and find its pixel size, then keeps what a later
 * PDF or screen writer needs: the decoded AWT image, the original or extracted bytes, a PngImage
 * stream parser, or the CCITT strip of a single-strip TIFF. load must run first; it sets imageType
 * (1 GIF, 2 JPEG, 3 PNG ready for embedding, 4 PNG needing conversion, 5 CCITT TIFF, 6 BMP, 7 SVG,
 * 8 raster, -1 unrecognized) along with width and height, which the getters then read. With disk
 * caching on, load moves the bytes to a temp file and drops the in-memory copies, and getBytes2
 * and getImage read that file back on demand.
 */
package org.wellarel.html.doc.view;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.swing.ImageIcon;

import org.wellarel.html.doc.SvgElement;
import org.wellarel.html.doc.view.tiff.TiffDirectory;
import org.wellarel.html.doc.view.tiff.TiffInputStream;
import org.wellarel.svg.parser.SvgParseException;
import org.wellarel.svg.parser.SvgLoader;

/**
 * Parser for image data.<blockquote>
 * <ul>
 * <li>imageType: => image type
 * <li>streamParser: PngImage object if image is PNG
 * <li>width: image width field
 * <li>height: image height field
 * </ul>
 * </blockquote>
 */
public class CachedImage {
	/**
	 * Pixel size set by load; both are -1 until a header parser or decoder supplies them.
	 */
	public int width, height;
	/**
	 * Cursor used only by readByte; it starts at 0, so load reads bytes 0 and 1 through it on a
	 * new object.
	 */
	private int readOffset = 0;
	/**
	 * Stays -1 when every check fails; isEncoded, getEncodedBytes and getImage all branch on it.
	 */
	private int imageType = -1;
	private Image image;
	private String sourceName;
	/**
	 * Bytes kept for output: the whole file for most formats, the pixel data from PngImage for
	 * type 3, or the single compressed strip for type 5. It becomes null after a successful disk
	 * cache.
	 */
	private byte[] imageData;
	/**
	 * Byte count of the TIFF strip, written into the /Length entry by buildCcittXObject; only
	 * readTiffHeader sets it.
	 */
	public int dataLength;
	/**
	 * K value for the CCITT decode parameters, computed in readTiffHeader from the compression and
	 * T4Options.
	 */
	private int ccittK = -1;
	/**
	 * Set by parsePdf for data starting with 0x89 'P'; getEncodedBytes and getIccProfile delegate
	 * to it when it is non-null.
	 */
	public PngImage streamParser = null;
	public int secondaryType = 0;
	private boolean cacheToDisk = false;
	/**
	 * Temp file holding the image bytes once load has cached them; deleted in finalize or at JVM
	 * exit.
	 */
	private File cacheFile;
	private boolean verbose = false;

	/**
	 * 
	 * @param cacheToDisk
	 *            - when true, images data is not kept in memory but cached on
	 *            disk
	 * @param verbose
	 */
	public CachedImage(boolean cacheToDisk, boolean verbose) {
		this.verbose = verbose;
		this.cacheToDisk = cacheToDisk;
	}

	/**
	 * Check whether image is PNG, baseline JPEG or CCITT compressed TIFF,
	 * thereby allowing embedding into PDF.
	 * 
	 * @return true when image has been recognized
	 */
	public boolean isEncoded() {
		// Type 4 PNGs, which need conversion, are not counted here.
		return ((imageType == 2) || (imageType == 3) || (imageType == 5));
	}

	public boolean isUncompressed() {
		return ((imageType == 5) || (secondaryType == 8));
	}

	/**
	 * Return XObject data for the image.
	 * 
	 * @return Image data as byte array, or null when not available
	 */
	public byte[] getEncodedBytes() {
		// A PngImage takes precedence over the TIFF path, and any exception from it yields null
		// rather than propagating.
		if (streamParser != null) {
			try {
				return streamParser.getPdfStream();
			} catch (Exception e) {
				return null;
			}
		} else if (imageType == 5) {
			return buildCcittXObject();
		} else
			return null;
	}

	/**
	 * Emits only the dictionary entries of a PDF image XObject as text in the platform default
	 * encoding, not the strip bytes themselves. Length comes from dataLength, so readTiffHeader
	 * must have run; for a T.6 image the K line reads /K -1.
	 */
	public byte[] buildCcittXObject() {
		StringBuffer sb = new StringBuffer();
		sb.append("/Filter /CCITTFaxDecode\n");
		sb.append("/Type /XObject\n");
		sb.append("/Subtype /Image\n");
		sb.append("/BitsPerComponent 1\n");
		sb.append("/Length ").append(dataLength).append("\n");
		sb.append("/Height ").append(height).append("\n");
		sb.append("/Width ").append(width).append("\n");
		sb.append("/ColorSpace /DeviceGray\n");
		sb.append("/DecodeParms <<\n");
		sb.append("\t/Rows ").append(height).append("\n");
		sb.append("\t/Columns ").append(width).append("\n");
		sb.append("\t/K ").append(ccittK).append("\n");
		sb.append(">>\n");
		return sb.toString().getBytes();
	}

	/**
	 * Given a resolved URI/URL address and image data, runs through image and
	 * sets the type of image (GIF, PNG, JPEG, ..) and image size.
	 * 
	 * @param imageData
	 *            - raw image data for image
	 * @param resolvedUri
	 *            - address of image
	 * @param fast
	 * @param workAround
	 * @param boundwidth
	 * @param boundheight
	 */
	public int load(final byte[] imageData, final String resolvedUri, boolean fast,
			boolean workAround, int boundwidth, int boundheight) {
		// Resetting to -1 lets callers see that no header supplied a size when detection fails.
		width = -1;
		height = -1;
		sourceName = resolvedUri;
		this.imageData = imageData;
		if (workAround)
			System.out.println("image size: " + imageData.length);
		// Fewer than two bytes cannot carry a signature, so -1 is returned before detection.
		if (imageData.length < 2) {
			return -1;
		}
		try {
			// detect the format from the first two bytes
			int firstByte, secondByte;
			// readByte advances the shared readOffset, so these two calls consume bytes 0 and 1.
			firstByte = readByte(imageData) & 0xff;
			secondByte = readByte(imageData) & 0xff;
			if (firstByte == 'G' && secondByte == 'I') {
				if (readGifHeader(imageData)) {
					imageType = 1;
				}
			} else if (firstByte == 0x89 && secondByte == 'P') {
				// The workAround flag is handed to PngImage as its fast argument; parsePdf returns
				// 3, 4 or -1.
				imageType = parsePdf(imageData, resolvedUri, workAround);
			} else if (firstByte == 'I' && secondByte == 'I' || firstByte == 'M' && secondByte == 'M') {
				imageType = -1;
				if (readTiffHeader(imageData)) {
					imageType = 5;
				}
			} else if (firstByte == 'B' && secondByte == 'M') { // BMP
				// BmpImageReader is consulted only for data of at least 54 bytes.
				if (imageData.length >= 54 && BmpImageReader.isSupportedBmp(imageData)) {
					imageType = 6;
				}
			} else if (firstByte == 0x95 && secondByte == 0x00) {
				if (RasterImageReader.isSupportedRaster(imageData)) {
					imageType = 8;
				}
			} else if (firstByte == 0xFF && secondByte == 0xD8) {
				if (readJpegHeader(imageData)) {
					imageType = 2;
				}
			} else if (Character.isWhitespace((char) firstByte) || '<' == firstByte || 0xEF == firstByte) {
				int start = 0;
				// BOM
				if ((0xff & imageData[0]) == 0xEF && (0xff & imageData[1]) == 0xBB
						&& (0xff & imageData[2]) == 0xBF) {
					start = 3;
				}
				int pos = start;
				// Leading whitespace is skipped and the first other byte decides: '<' triggers an
				// SVG parse of all text after the BOM, anything else leaves the type at -1.
				while (pos < imageData.length) {
					if (Character.isWhitespace((char) imageData[pos])) {
						pos++;
						continue;
					} else if (imageData[pos] == '<') {
						// This is possibly SVG data
						SvgLoader parser = SvgElement.createLoader();
						try {
							parser.parse(new StringReader(new String(imageData, start, imageData.length
									- start)), boundwidth, boundheight);
							// Adding 0.5 rounds the parsed size, so a width of 99.6 becomes 100.
							width = (int) (parser.width + 0.5f);
							height = (int) (parser.height + 0.5f);
							imageType = 7;
						} catch (SvgParseException e) {
							// A malformed SVG returns at once, skipping the AWT decode and the
							// cache step below.
							return -1;
						}
					}
					break;
				}
			}
		} catch (IOException x) {
		}
		// Raster and BMP data are decoded now by their own readers, whose image size replaces any
		// header size; a null image marks the data unrecognised.
		if (imageType == 8) {
			image = RasterImageReader.loadRaster(new ByteArrayInputStream(imageData), resolvedUri);
			if (image == null) {
				imageType = -1;
			} else {
				height = image.getHeight(null);
				width = image.getWidth(null);
			}
		} else if (imageType == 6) {
			image = BmpImageReader.loadBitmap(new ByteArrayInputStream(imageData), resolvedUri);
			if (image == null) {
				imageType = -1;
			} else {
				height = image.getHeight(null);
				width = image.getWidth(null);
			}
		} else if (fast || (imageType != -1 // no defined image
				&& imageType != 5 // tiff does not use awt.
				&& imageType != 7 // svg does not use awt.
		)) {
			// Other recognised formats are checked by decoding through ImageIcon, and when fast is
			// set so is every format, including -1, 5 and 7. A negative size or an
			// IllegalArgumentException drops the type to -1.
			try {
				if ((image = new ImageIcon(imageData).getImage()) == null
						|| image.getHeight(null) < 0 || image.getWidth(null) < 0) {
					imageType = -1;
					image = null;
				}
			} catch (IllegalArgumentException x1) {
				imageType = -1;
			}
		}
		//
		// write image data to cache file
		if (cacheToDisk) {
			// Only recognised data is cached. On success both the image and the bytes are
			// released, so getImage and getBytes2 must reload from the file; on failure caching is
			// switched off and everything stays in memory.
			if (imageType != -1) {
				try {
					cacheFile = writeCacheFile(this.imageData);
					// release image store
					image = null;
					this.imageData = null;
				} catch (IOException e) {
					System.out.println("Cannot localy cache " + resolvedUri + ", " + e.getMessage());
					cacheToDisk = false;
				}
			}
		}
		return imageType;
	}

	private boolean readGifHeader(final byte[] imageData) throws IOException {
		// With "GI" already matched, bytes 2 to 5 must read F87a or F89a; width and height follow
		// as little-endian shorts at offsets 6 and 8.
		byte magick87[] = { 'F', '8', '7', 'a' };
		byte magick89[] = { 'F', '8', '9', 'a' };
		if (matchBytes(imageData, 2, magick89, 0, 4) || matchBytes(imageData, 2, magick87, 0,
				4)) {
			width = readShortLE(imageData, 6);
			height = readShortLE(imageData, 8);
		} else
			return false;
		return true;
	}

	private boolean readTiffHeader(final byte[] imageData) throws IOException {
		// Any exception, including the tile rejection below, becomes false, so load leaves the
		// type at -1.
		try {
			TiffInputStream tiffStream = new TiffInputStream(imageData);
			TiffDirectory directory = new TiffDirectory(tiffStream, 0);

			if (directory.hasTag(322)) {
				throw new IllegalArgumentException("Tiles are not supported.");
			}
			int comp = (int) directory.getLong(259);
			// K is -1 for T.6; for T.4 it is 0, or 1 with two-dimensional coding (T4Options bit 0)
			ccittK = comp != 3 ? -1 : directory.hasTag(292) && (directory.getLong(292) & 1) != 0 ? 1 : 0;
			// Only compression values 3 and 4 are accepted; case 3 falls through to share the
			// strip code with case 4.
			switch (comp) {
			case 3:
				// CCITT T.4
			case 4:
				// CCITT T.6
				height = (int) directory.getLong(257);
				width = (int) directory.getLong(256);
				// rows per strip; defaults to the full image height

				int rowsinstrip = height;
				if (directory.hasTag(278)) {
					rowsinstrip = (int) directory.getLong(278);
				}
				// A zero, negative or oversized rows-per-strip value is treated as one strip
				// covering the whole height.
				if (rowsinstrip <= 0 || rowsinstrip > height) {
					rowsinstrip = height;
				}
				// get strip offsets
				long[] stripOffsets = TiffDirectory.readLongArray(directory, 273);
				long[] stripByteCounts = TiffDirectory.readLongArray(directory, 279);

				// work around for broken stripByteCounts.
				if (((stripByteCounts == null)
						|| (stripByteCounts.length == 1
								&& (stripByteCounts[0] == 0 || stripByteCounts[0] + stripOffsets[0] > tiffStream
										.length())))
						&& height == rowsinstrip) {
					// For a single strip the count becomes the rest of the stream after its
					// offset: a 10000-byte stream with the strip at offset 8 gives 9992.
					stripByteCounts = new long[] { tiffStream.length() - (int) stripOffsets[0] };
				}
				// Multi-strip images are rejected; the one strip is copied out and replaces
				// imageData.
				if (stripByteCounts != null && rowsinstrip == height) {
					this.imageData = new byte[(int) stripByteCounts[0]];
					dataLength = this.imageData.length;
					tiffStream.seek(stripOffsets[0]);
					tiffStream.readFully(this.imageData);

				} else {
					return false;
				}
				break;
			default:
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean readJpegHeader(final byte[] imageData) throws IOException {
		// The JPEG header is always accepted here; JpegHeaderParser supplies the size.
		JpegHeaderParser parser = new JpegHeaderParser(imageData);
		width = parser.width;
		height = parser.height;
		return true;
	}

	/**
	 * Returns 4 when the PNG needs conversion, keeping the whole file bytes, otherwise 3; an
	 * exception while building the parser or reading its size gives -1.
	 */
	private int parsePdf(final byte[] imageData, final String resolvedUri, boolean fast)
			throws IOException {
		try {
			streamParser = new PngImage(imageData, resolvedUri, fast);
			height = streamParser.getHeight();
			width = streamParser.getWidth();
		} catch (Exception x) {
			return -1;
		}
		if (streamParser.needsConversion)
			return 4;
		else
			try {
				// The parser's extracted data replaces the file bytes and its own copy is cleared;
				// if that throws, the type is still 3 and imageData keeps the file bytes.
				this.imageData = streamParser.getImageData();
				streamParser.clearImageData();
			} catch (Exception x) {
				x.printStackTrace();
			}
		return 3;
	}

	private final byte readByte(byte[] imageData) {
		return imageData[readOffset++];
	}

	private static boolean matchBytes(final byte[] s, int p, final byte[] ma, int mp, int n) {
		while (n-- > 0)
			if (s[p++] != ma[mp++])
				return false;
		return true;
	}

	private static int readShortLE(final byte[] imageData, int offset) {
		// Little-endian order: bytes 0x40 and 0x01 give 320.
		return (imageData[offset] & 0xff) | ((imageData[offset + 1] & 0xff) << 8);
	}

	private File writeCacheFile(byte[] data) throws IOException {
		File tempFile = File.createTempFile("pxtempfile", ".dat");
		// deleteOnExit covers objects that are never collected; finalize deletes earlier when they
		// are.
		tempFile.deleteOnExit();
		if (verbose)
			System.out
					.println("write cache: " + sourceName + " -> " + tempFile.getAbsolutePath());
		FileOutputStream out = new FileOutputStream(tempFile);
		out.write(data);
		out.close();
		return tempFile;
	}

	/**
	 * Reads from the cacheFile field in 2048-byte chunks, not from the argument; a read error
	 * yields null.
	 */
	private byte[] readCacheFile(File tempFile) {
		if (cacheFile == null)
			return null;
		if (verbose)
			System.out.println("read: " + cacheFile.getAbsolutePath());
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[2048];
			FileInputStream fi = new FileInputStream(cacheFile);
			int read;
			do {
				read = fi.read(b, 0, b.length);
				if (read > 0)
					out.write(b, 0, read);
			} while (read > -1);
			out.close();
			fi.close();
			return out.toByteArray();
		} catch (IOException e) {
			System.out.println("Cannot read cached file: " + cacheFile.getAbsolutePath());
			return null;
		}
	}

	public byte[] getBytes2() {
		// The memory copy is returned when present; the file is read only after load released
		// imageData.
		if (imageData == null && cacheFile != null) {
			return readCacheFile(cacheFile);
		} else
			return imageData;
	}

	/**
	 * return data part of this image as a string.
	 * 
	 * @return
	 */
	public String getSvgText() {
		// A leading UTF-8 BOM is dropped, matching the offset load skipped when parsing, and the
		// rest is decoded as UTF-8.
		byte[] data = getBytes2();
		if ((0xff & data[0]) == 0xEF && (0xff & data[1]) == 0xBB && (0xff & data[2]) == 0xBF) {
			byte[] withoutBom = new byte[data.length - 3];
			System.arraycopy(data, 3, withoutBom, 0, data.length - 3);
			data = withoutBom;
		}
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	public Image getImage() {
		// A reloaded image is stored in the field, so later calls reuse it; types 5 and 7 have no
		// AWT image and return null.
		if (image == null && cacheFile != null) {
			if (imageType != -1) {
				try {
					byte[] data = readCacheFile(cacheFile);
					if (imageType == 6)
						image = BmpImageReader.loadBitmap(new ByteArrayInputStream(data), sourceName);
					else if (imageType == 8) {
						image = RasterImageReader.loadRaster(new ByteArrayInputStream(data), sourceName);
					} else if (imageType != 5 && imageType != 7) {
						image = new ImageIcon(data).getImage();
					}
				} catch (IllegalArgumentException x) {
					imageType = -1;
				}
			}
			return image;
		} else {
			return image;
		}
	}

	public String getSourceName() {
		return sourceName;
	}

	public int getFormat() {
		return imageType;
	}

	public ICC_Profile getIccProfile() {
		return streamParser != null ? streamParser.iccProfile : null;
	}

	/**
	 * When this object drops out of scope, make sure to remove the cache file
	 * from temp directory.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		// Runs when the object is collected, removing the temp file before JVM exit.
		if (cacheFile != null) {
			cacheFile.delete();
		}
	}
}
