package org.wellarel.html.doc.view;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图像编码转化工具类
 */
public class BmpEncoder extends Component
{
	private byte bmpSignature[]   = { 0x42, 0x4D };        // "BM" magic number

	private int fileSize;                                  // size of file
	private int reserved1 = 0;                             // Not Used
	private int reserved2 = 0;                             // Not Used
	/**
	 * 54 is the 14-byte file header plus the 40-byte info header, so the pixel rows follow both
	 * directly.
	 */
	private int dataOffset = 54;                           // offset in the file of the data.

	private int headerSize = 40;                           // info header size
	private int width  = 0;                             	// image width
	private int height = 0;                             	// image height
	private int planes = 1;                               	// number of plains
	private int bitCount = 24;                             // number of bits / pixel
	private int compression = 0;                           // type of compression (none)
	private int imageSize = 196608;                        // size of image.
	private int xPixelsPerMeter = 0;                       // unused
	private int yPixelsPerMeter = 0;                       // unused
	private int colorsUsed = 0;                            // colors used (none)
	private int colorsImportant = 0;                       // important colors  (all)

	private int pixels[];                                   // pixel array

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private byte[] bmpData = null;                      //compiled bmp file as array


	public byte[] getBmpData()
	{
		return bmpData;
	}

	/**
	 * 编码 awt Image 为 bmp，并包装为 metafile 输出 byte[]
	 */
	public void encode(Image image, int int_width, int int_height)
	{
 		int[] myPixels = new int[(int_height*int_width)];
		try
		{
			PixelGrabber grabber =
				new PixelGrabber(image, 0, 0, int_width, int_height, myPixels, 0, int_width );
			try
			{
				grabber.grabPixels();
			} catch( InterruptedException e )     { e.printStackTrace(); return; }


			setPixels( myPixels, int_width, int_height );

			buffer.reset();
			writeFileHeader();
			writeInfoHeader();
			writePixels();
			bmpData = buffer.toByteArray();

			//wrap the bitmap in a metafile
			bmpData = wrapWithHeader(bmpData, int_width, int_height);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	//sets up the imagesizes attributes.
	private boolean setPixels(int[] pixels, int width, int height)
	{
		this.pixels             = pixels;

		// in the bmp file, the actual image data must be a multiple of 4 so
		// we add padding to fill this in.
		int padding = ((4 - (width * 3) % 4) * height );
		//already a multiple of four.
		if (4  - (width * 3) % 4 == 4)
		{
			padding = 0;
		}

		this.imageSize = ((width * height)*3) + padding;
		// 14 and 40 are the file and info header sizes.
		this.fileSize = this.imageSize + 14 + 40;
		this.width  = width;
		this.height = height;

		return true;
	}


	//writes the pixel array, bottom row first.
	private void writePixels()
	{
		byte b[] = new byte[3];
		// A positive height means rows are stored bottom-up, so output starts with the last row.
		int i = (width * height) - 1;
		int k = 1;
		int padding = 4 - ((width * 3) % 4);
		int totalPadding = 0;
		//already a multiple of four.
		if ( padding == 4)
		{
			padding = 0;
		}
		int pos = i;
		pos = pos - width;
		int rowStart = pos;

		try
		{
			for ( int j = 0; j < (i + 1) ; j++)
			{
				//pos starts one pixel before the last row.
				int tempRGB = j < width ? pixels[pos + 1] : pixels[pos];
				// Pixels are ARGB ints. Taking the low byte first gives blue, green, red, and
				// alpha is dropped.
				b[0] =( (byte) (tempRGB & 0x000000FF));
				b[1] =( (byte) ((tempRGB >> 8) & 0x000000FF ));
				b[2] =( (byte) ((tempRGB >> 16) & 0x000000FF ));

				buffer.write(b);
				if ( k == width)
				{
					totalPadding += padding;
					//pad the row to a multiple of four bytes.
					for (int u = 1; u <= padding; ++u)
					{
						buffer.write(0);
					}
					k = 1;
					// Moves to one pixel before the previous row; the pos++ below lands on its
					// first pixel. Width 2 and height 2 read indices 2, 3, 0, 1.
					pos = rowStart - width;
					rowStart = pos;
				}
				else
				{
					k++;
				}
				pos++;//next pixel.
			}
			//after we get out we have to rewritre the fileSize.
			fileSize = fileSize + (totalPadding - padding);
			imageSize = imageSize + (totalPadding - padding);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void writeFileHeader()
	{
		try
		{
			buffer.write(bmpSignature);
			buffer.write(intToBytes(fileSize));
			buffer.write(shortToBytes(reserved1));
			buffer.write(shortToBytes(reserved2));
			buffer.write(intToBytes(dataOffset ));
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private void writeInfoHeader()
	{
		try
		{
			buffer.write(intToBytes( headerSize ));
			buffer.write(intToBytes(width));
			buffer.write(intToBytes(height));
			buffer.write(shortToBytes(planes));
			buffer.write(shortToBytes(bitCount));
			buffer.write(intToBytes(compression));
			buffer.write(intToBytes(imageSize));
			buffer.write(intToBytes(xPixelsPerMeter));
			buffer.write(intToBytes(yPixelsPerMeter));
			buffer.write(intToBytes(colorsUsed));
			buffer.write(intToBytes(colorsImportant));
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Little-endian, as the BMP header fields require.
	 */
	private byte[] shortToBytes(int number)
	{
		byte bytes[] = new byte[2];
		bytes[0] = (byte) (number & 0xFF);
		bytes[1] = (byte) ((number >> 8) & 0xFF);
		return bytes;
	}

	private byte[] intToBytes( int number )
	{
		byte[] b = new byte[4];
		b[0] = (byte) (number & 0x000000FF);
		b[1] = (byte) ((number >> 8) & 0x000000FF );
		b[2] = (byte) ((number >> 16) & 0x000000FF );
		b[3] = (byte) ((number >> 24) & 0x000000FF);
		return b;
	}
	
	public static byte[] wrapWithHeader(byte[] bitmap, int w, int h) throws IOException {
		// s is the DIB size in 16-bit words, without the 14-byte file header, rounded up. An
		// 87-byte bitmap gives (73+1)>>>1 = 37.
		int s = ( ( bitmap.length - 14 + 1 ) >>> 1 );
	    ByteArrayOutputStream b = new ByteArrayOutputStream();
	    writeShort( b, 0x0001 ); // type
	    writeShort( b, 0x0009 ); // header size in words
	    writeShort( b, 0x0300 ); // version
	    // 9 header words plus SetMapMode 4, SetWindowOrg 5 and SetWindowExt 5 make 23, followed by
	    // the 13+s blit record and the 3-word end record.
	    writeInt( b, 23 + ( 13 + s ) + 3 ); //size in words
	    writeShort( b, 0x0001 ); // number of objects
	    writeInt( b, 14 + s ); // largest record size in words
	    writeShort( b, 0x0000 ); // reserved
	    writeInt( b, 4 ); // size in words
	    writeShort( b, 0x0103 ); // SetMapMode
	    writeShort( b, 0x0008 ); // MM_ANISOTROPIC
	    writeInt( b, 5 ); // size in words
	    writeShort( b, 0x020B ); // SetWindowOrg
	    writeShort( b, 0x0000 ); // y
	    writeShort( b, 0x0000 ); // x
	    writeInt( b, 5 ); // size in words
	    writeShort( b, 0x020C ); // SetWindowExt
	    // Width and height are written as 16-bit values, so larger sizes are truncated.
	    writeShort( b, h ); // height
	    writeShort( b, w ); // width
	    // 13 words cover size 2, function 1, raster op 2 and eight coordinates; the s words of DIB
	    // follow.
	    writeInt( b, 13 + s ); // size in words
	    writeShort( b, 0x0B41 ); // DibStretchBlt
	    writeInt( b, 0x00CC0020 ); // Rop3 SRCCOPY
	    writeShort( b, h ); // height of src and dst
	    writeShort( b, w ); // width of src and dst
	    writeShort( b, 0 ); // src y position
	    writeShort( b, 0 ); // src x position
	    writeShort( b, h ); // height of src and dst
	    writeShort( b, w ); // width of src and dst
	    writeShort( b, 0 ); // dst y position
	    writeShort( b, 0 ); // dst x position
	    // The record takes the DIB from the info header on, so the 14-byte file header is left
	    // out.
	    b.write( bitmap, 14, bitmap.length - 14 );
	    // An odd remainder gets one zero byte so the data fills the s words counted above.
	    if ( ( bitmap.length & 1 ) == 1 ) {
	    	b.write( 0 );
	    }
	    writeInt( b, 0x0003 ); // size in words
	    writeShort( b, 0x0000 ); // end of file
	    b.close();
	    return b.toByteArray();
	}
	
	/**
	 * Little-endian; only the low 16 bits of value are written.
	 */
	public static void writeShort( OutputStream out, int value ) throws IOException {
	    out.write( ( value & 0xFF ) );
	    out.write( ( ( value >>> 8 ) & 0xFF ) );
	}

	public static void writeInt( OutputStream out, int value ) throws IOException {
	    writeShort( out, ( value & 0xFFFF ) );
	    writeShort( out, ( ( value >>> 16 ) & 0xFFFF ) );
	}
}
