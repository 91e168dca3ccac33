/*
 * Reads a PNG byte array once, during construction, walking its chunks to collect the header
 * fields, the concatenated still-compressed IDAT data, an optional ICC profile and a PDF
 * colour-space entry. Images that cannot be embedded directly are flagged in needsConversion.
 * getPdfStream later builds the image dictionary text from those fields and caches it. The source
 * array is dropped after parsing, and the pixel data is exposed through getImageData until
 * clearImageData releases it.
 */
package org.wellarel.html.doc.view;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Parses a PNG file so it can be embedded as a PDF image XObject.
 */
public class PngImage {

	/**
	 * The eight-byte PNG signature that every input must begin with; parse compares it byte by
	 * byte.
	 */
	public static final byte signature[] =
		{
			(byte)(0xFF & 0x89),
			(byte)(0xFF & 0x50),
			(byte)(0xFF & 0x4E),
			(byte)(0xFF & 0x47),
			(byte)(0xFF & 0x0D),
			(byte)(0xFF & 0x0A),
			(byte)(0xFF & 0x1A),
			(byte)(0xFF & 0x0A)
		};

	public int width;
	public int height;

	int colorType;
	int bitDepth;
	public ICC_Profile iccProfile;
	public boolean needsConversion;

	/**
	 * Index within colorSpace where the hex palette digits begin; it stays -1 unless a PLTE chunk
	 * was read for a palette image, and getPdfStream shifts it by the header length.
	 */
	private int paletteStart = -1;
	private byte[] colorSpace;
	private byte[] pdfStream;
	
	private byte[] imageData;
	private byte[] data;
	private int dataLength;
	private boolean verbose;
	private String name;
	private int pos = 0;

	/**
	 * Parsing runs inside the constructor, so a malformed file makes construction itself throw.
	 */
	public PngImage( byte[] data, String name, boolean verbose) throws Exception
	{
		this.data = data;
		this.name = name;
		this.verbose = verbose;
		parse();
	}

	private void parse() throws Exception
	{
		for (int i = 0; i < signature.length; i++)
		{
			if (signature[i] != readByte())
			{
				throw new Exception("file error 1.");
			}
		}
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		pos = 8;
		boolean fininshed = false;
		while (!fininshed)
		{
			// Each chunk needs at least 8 bytes for its length and type, and the declared length
			// must then fit in the bytes that remain.
			if (data.length - pos < 8) throw new Exception("file error 2.");
			int chunkLen = readInt();
			String chunkType = readChunkType();
			if (chunkLen < 0 || chunkLen > data.length - pos) throw new Exception("file error 2.");

			if ("IHDR".equals(chunkType))
			{
				// IHDR holds width, height, bit depth, colour type, two skipped bytes (compression
				// and filter methods) and the interlace flag, 13 bytes in all.
				if (chunkLen < 13) throw new Exception("file error 2.");
				width = readInt();
				height = readInt();
				bitDepth = readByte();
				colorType = readByte();
				readByte();
				readByte();
				byte interlace = readByte();
				// Only the first reason found is logged, because each later test requires
				// needsConversion to still be false; e.g. a 16-bit interlaced image logs only the
				// bit-depth warning.
				if (bitDepth > 8)
				{
					if (verbose)
					{
						System.err.println("Warning: Can not embed " + name.substring(0, Math.min(name.length(), 200)) + " \"as is\". PNG should not have more than 256 colors. " + "Converting image to a compatible lossless image format (usually causes image data to grow in size).");
					}
					needsConversion = true;
				}
				if (!needsConversion && colorType > 3)
				{
					if (verbose)
					{
						System.err.println("Warning: Can not embed " + name.substring(0, Math.min(name.length(), 200)) + " \"as is\". Not embeddable color type. " + "Converting image to a compatible lossless image format (usually causes image data to grow in size).");
					}
					needsConversion = true;
				}
				if (!needsConversion && interlace > 0)
				{
					if (verbose)
					{
						System.err.println("Warning: Can not embed " + name.substring(0, Math.min(name.length(), 200)) + " \"as is\". Interlaced PNG are not embeddable. " + "Converting image to a compatible lossless image format (usually causes image data to grow in size).");
					}
					needsConversion = true;
				}
			}
			else if ("IDAT".equals(chunkType))
			{
				// IDAT payloads are appended without inflating them, so several IDAT chunks join
				// into one continuous zlib stream.
				ms.write(data, pos, chunkLen);
				pos += chunkLen;
			}
			else if ("iCCP".equals(chunkType))
			{
				// Skips the null-terminated profile name, counting each byte against the chunk
				// length; one more byte, the compression method, is then skipped, and the rest is
				// the compressed profile.
				do
				{
					if (chunkLen <= 0) throw new Exception("file error 2.");
					chunkLen--;
				}
				while (data[pos++] != 0);

				if (chunkLen < 1) throw new Exception("file error 2.");
				pos++;
				chunkLen--;
				
				byte iccp[] = new byte[chunkLen];
				System.arraycopy(data, pos, iccp, 0, chunkLen);
				// Strict inflation yields null on a broken stream, and any RuntimeException from
				// getInstance is caught, so a bad or missing profile just leaves iccProfile null.
				byte[] icccpData = inflate(iccp, true);
				ICC_Profile tempIcc = null; 
				try {
					tempIcc = ICC_Profile.getInstance(icccpData);
				}
				catch (RuntimeException ex) {
					tempIcc = null;
				}
				iccProfile = tempIcc;
				pos += chunkLen;
			}
			else if ("PLTE".equals(chunkType))
			{
				// Only palette images (colour type 3) turn PLTE into an Indexed colour space; for
				// other types the chunk is skipped.
				if (colorType == 3)
				{
					StringBuffer tempBuff = new StringBuffer();
					tempBuff.append("/ColorSpace [/Indexed ");
					tempBuff.append(getColorSpaceName());
					// The highest palette index is the entry count minus one, at three bytes per
					// RGB entry; e.g. a 48-byte PLTE gives 16 entries and 15 here.
					tempBuff.append(chunkLen / 3 - 1).append(" <");
					byte tempBytes[] = tempBuff.toString().getBytes(); 
					// Sized for the prefix, two hex digits per palette byte, and the three closing
					// characters '>', ']' and newline.
					colorSpace = new byte[tempBytes.length + (chunkLen * 2) + 3];
					System.arraycopy(tempBytes, 0, colorSpace, 0, tempBytes.length);
					paletteStart = tempBytes.length;
					for (int palIndex = 0; palIndex < chunkLen; palIndex++)
					{
						String tempPosition = Integer.toHexString(0xFF & data[pos + palIndex]);
						// toHexString gives a single digit for values below 16, so a leading zero
						// keeps every byte at exactly two characters; e.g. 0x0A becomes "0a".
						if (tempPosition.length() == 1)
						{
							colorSpace[tempBytes.length + (palIndex * 2)] = (byte) '0';
							colorSpace[tempBytes.length + (palIndex * 2) + 1] = (byte) tempPosition.charAt(0);
						}
						else
						{
							colorSpace[tempBytes.length + (palIndex * 2)] = (byte) tempPosition.charAt(0);
							colorSpace[tempBytes.length + (palIndex * 2) + 1] = (byte) tempPosition.charAt(1);
						}
					}
					colorSpace[tempBytes.length + (chunkLen * 2)] = (byte) '>';
					colorSpace[tempBytes.length + (chunkLen * 2) + 1] = (byte) ']';
					colorSpace[tempBytes.length + (chunkLen * 2) + 2] = '\n';
					pos += chunkLen;
				}
				else
				{
					pos += chunkLen;
				}
			}
			else if ("tRNS".equals(chunkType))
			{
				if (verbose)
				{
					// Any transparency chunk forces conversion, whatever the colour type.
					System.err.println("can not embed " + name + " \"as is\". " + "PNG should not be transparent. Reformatting image...");
				}
				pos += chunkLen;
				needsConversion = true;
			}
			else if ("IEND".equals(chunkType))
			{
				fininshed = true;
			}
			else
			{
				pos += chunkLen;
			}
			// Every chunk, IEND included, is followed by a 4-byte CRC, which is skipped without
			// checking.
			pos += 4; //skip CRC
		}
		// Without a PLTE entry, and when conversion is not needed, a plain device colour space is
		// derived from the colour type.
		if (!needsConversion && colorSpace == null)
		{
			colorSpace = new StringBuffer().append("/ColorSpace ").append(getColorSpaceName()).toString().getBytes();
		}
		imageData = ms.toByteArray();
		dataLength = imageData.length;
		// The raw file is released once parsed, so readByte cannot be used afterwards.
		data = null;
	}

	public byte[] getImageData()
	{
		return imageData;
	}

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public byte[] getPdfStream() throws Exception
	{
		// The header is built once and cached, which also keeps paletteStart from being shifted
		// more than once.
		if (pdfStream != null){
			return pdfStream;
		}
		
		StringBuffer streamBuffer = new StringBuffer();
		streamBuffer.append("/Filter /FlateDecode\n");
		streamBuffer.append("/Type /XObject\n");
		streamBuffer.append("/Subtype /Image\n");
		streamBuffer.append("/BitsPerComponent ").append(bitDepth).append("\n");
		// Length is the byte count of the compressed IDAT data, which the FlateDecode filter
		// expects.
		streamBuffer.append("/Length ").append(dataLength).append("\n");
		streamBuffer.append("/Height ").append(height).append("\n");
		streamBuffer.append("/Width " ).append(width).append("\n");
		streamBuffer.append("/DecodeParms <<\n");
		streamBuffer.append("\t/BitsPerComponent ").append(bitDepth).append("\n");
		// Predictor 15 tells the PDF reader that each row carries a PNG filter byte, so the IDAT
		// data can be used unchanged.
		streamBuffer.append("\t/Predictor 15\n");
		streamBuffer.append("\t/Columns ").append(width).append("\n");
		streamBuffer.append("\t/Colors ").append(getComponentCount()).append("\n");
		streamBuffer.append(">>\n");

		byte[] header = streamBuffer.toString().getBytes();
		pdfStream = new byte[header.length + colorSpace.length];
		System.arraycopy(header, 0, pdfStream, 0, header.length);
		
		paletteStart += header.length;
		System.arraycopy(colorSpace, 0, pdfStream, header.length, colorSpace.length);
		return pdfStream;
	}

	/**
	 * PNG integers are big-endian, with the first byte most significant; e.g. bytes 00 00 01 00
	 * give 256.
	 */
	private final int readInt()
	{
		int i = 0;
		i += (0xFF & readByte()) << 24;
		i += (0xFF & readByte()) << 16;
		i += (0xFF & readByte()) << 8;
		i += (0xFF & readByte());
		return i;
	}

	private final byte readByte()
	{
		return data[pos++];
	}

	private final String readChunkType() throws Exception
	{
		char str[] = new char[] {
			(char)readByte(),
			(char)readByte(),
			(char)readByte(),
			(char)readByte()
		};
		for (int i = 0; i < 4; i++)
		{
			// Chunk types must be four ASCII letters; anything else means the walk is misaligned
			// or the data is corrupt.
			if ((!((str[i] >= 'a') && (str[i] <= 'z')) && !((str[i] >= 'A') && (str[i] <= 'Z'))))
			{
				throw new Exception("file error 3.");
			}
		}
		return new String(str);
	}

	private String getColorSpaceName() throws Exception
	{
		switch (colorType)
		{
			case 0:
				return "/DeviceGray ";
			case 3:
			case 2:
				return "/DeviceRGB ";
		}
		throw new Exception("not supported 4");
	}

	/**
	 * Colour count for the predictor: palette and grey images have one sample per pixel, RGB
	 * images three.
	 */
	private int getComponentCount() throws Exception
	{
		switch (colorType)
		{
			case 0:
			case 3:
				return 1;
			case 2:
				return 3;
		}
		throw new Exception("not supported 5");
	}

	public static byte[] inflate(byte[] b, boolean strict)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(b);
		InflaterInputStream zip = new InflaterInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Non-strict mode reads one byte per call, so after a failure the bytes inflated so far
		// are returned instead of null.
		byte[] buf = new byte[strict ? 4092 : 1];
		int len;
		try
		{
			while ((len = zip.read(buf)) >= 0)
			{
				out.write(buf, 0, len);
			}
			zip.close();
			out.close();
			return out.toByteArray();
		}
		catch (Exception ex)
		{
			if (strict) return null;
			return out.toByteArray();
		}
	}

	/**
	 * getImageData returns null afterwards; the header fields and the cached stream are kept.
	 */
	public void clearImageData()
	{
		imageData = null;
	}
}
