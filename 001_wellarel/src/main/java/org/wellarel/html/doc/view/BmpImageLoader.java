/*
 * Checks and decodes uncompressed Windows BMP data held in a byte array. isValidBmpHeader reads
 * the fixed-position header fields and accepts the data only when the bit count is 24, 8 or 1.
 * loadBmp reads the header again from a stream and then unpacks the pixel rows into an ARGB int
 * array per bit depth. Rows are stored bottom-up, so each row is written mirrored vertically into
 * the result. Any exception during decoding yields a null image rather than propagating.
 */
package org.wellarel.html.doc.view;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;

public class BmpImageLoader {

  /**
   * Reads little-endian fields at absolute offsets from the start of the file: a 14-byte file
   * header, then the info header from offset 14. The array needs at least 54 bytes, or the
   * indexing throws. Only the bit count affects the result; the other fields are decoded only for
   * the debug output, which is disabled.
   */
  public static boolean isValidBmpHeader(byte[] bytes) {
    boolean debug = false;

    // Bytes 2..5 hold the total file size as a little-endian int, least significant byte first.
    int imageSizeInBytes = ((((((bytes[5] & 0xFF)<<24) | ((bytes[4] & 0xFF)<<16)) | ((bytes[3] & 0xFF)<<8)) | (bytes[2] & 0xFF)));
    if(debug) {
      System.out.println("File type is :" + (char)bytes[0] + (char)bytes[1]);
      System.out.println("Size of file is :"+imageSizeInBytes);
    }

    int headerSize = (((((bytes[17] & 0xFF)<<24) | ((bytes[16] & 0xFF)<<16)) | ((bytes[15] & 0xFF)<<8)) | (bytes[14] & 0xFF));

    if(debug) {
      System.out.println("Size of bitmapinfoheader is :" + headerSize);
    }

    int widthInPixels = ((((((bytes[21] & 0xFF)<<24) | ((bytes[20] & 0xFF)<<16)) | ((bytes[19] & 0xFF) <<8))| (bytes[18] & 0xFF)));

    if(debug) {
      System.out.println("Width is :"+widthInPixels);
    }

    int heightInPixels = ((((((bytes[25] & 0xFF)<<24) | ((bytes[24] & 0xFF)<<16)) | ((bytes[23] & 0xFF)<<8)) | (bytes[22] & 0xFF)));

    if(debug) {
      System.out.println("Height is :"+heightInPixels);
    }

    int numberOfColorPlanes = ((((bytes[27] & 0xFF) <<8) |(bytes[26]& 0xFF)));

    if(debug) {
      System.out.println("Planes is :"+numberOfColorPlanes);
    }

    // The bit count sits at offsets 28..29, which is offset 14 within the info header.
    int bitsperpixel = ((((bytes[29] & 0xFF) <<8) | (bytes[28]& 0xFF)));

    if(debug) {
      System.out.println("BitCount is :"+ bitsperpixel);
    }

    int compressionInfo = (((((bytes[33]<<24) | (bytes[32]<<16)) | (bytes[31]<<8)) |(bytes[30])));
    //compression == 1 //8-bit RLE encoding
    //compression == 2 //4-bit RLE encoding

    if(debug) {
      System.out.println("Compression is :"+compressionInfo);
    }

    int sizeOfBitmap = ((((((bytes[37] & 0xFF)<<24) | ((bytes[36] & 0xFF)<<16)) | ((bytes[35] & 0xFF) <<8))| (bytes[34] & 0xFF)));

    if(debug) {
      System.out.println("SizeImage is :"+ sizeOfBitmap);
    }

    int horizontalResolution = ((((((bytes[41] & 0xFF)<<24) | ((bytes[40] & 0xFF)<<16)) | ((bytes[39] & 0xFF)<<8)) | (bytes[38] & 0xFF)));
    if(debug) {
      System.out.println("X-Pixels per meter is :"+horizontalResolution);
    }
    int verticalResolution = ((((((bytes[45] & 0xFF)<<24) | ((bytes[44] & 0xFF)<<16)) | ((bytes[43] & 0xFF)<<8)) | (bytes[42] & 0xFF)));
    if(debug) {
      System.out.println("Y-Pixels per meter is :"+verticalResolution);
    }

    int colorsused = ((((((bytes[49] & 0xFF)<<24) | ((bytes[48] & 0xFF)<<16)) | ((bytes[47] & 0xFF)<<8)) | (bytes[46] & 0xFF)));
    if(debug) {
      System.out.println("Colors used are :"+colorsused);
    }

    int colorsimportant = ((((((bytes[53] & 0xFF)<<24) | ((bytes[52] & 0xFF)<<16)) | ((bytes[51] & 0xFF)<<8)) | (bytes[50] & 0xFF)));
    if(debug) {
      System.out.println("Colors important are :"+colorsimportant);
    }

    // Only these three depths have a decoding branch in loadBmp, so other depths are rejected
    // here.
    if(bitsperpixel == 24 || bitsperpixel == 8 || bitsperpixel == 1) {
      return true;
    }

    // not a 24-bit, 8-bit or 1-bit windows bitmap
    return false;
  }

  /**
   * This code loads a bitmap from a stream. For speed, it's loaded
   * into an int array. After that, it's converted into an Image.
   */
  public static Image loadBmp(ByteArrayInputStream readStream, String source) {
    // Stays null unless one of the three supported depths decodes successfully.
    Image bitmapImage = null;

    try {
      // read the file header
      int FILE_HEADER_LEN = 14;
      byte[] fileHeader = new byte[FILE_HEADER_LEN];
      // The stream position matters from here on: each read continues where the last one stopped,
      // so the palette and pixel reads below depend on these header reads coming first.
      readStream.read(fileHeader, 0, FILE_HEADER_LEN);
      // read the windows bitmap header
      int BITMAPINFOHEADER_LEN = 40;
      byte[] bitmapInfoHeader = new byte[BITMAPINFOHEADER_LEN];
      readStream.read(bitmapInfoHeader, 0, BITMAPINFOHEADER_LEN);

      int imageSizeInBytes = ((((((fileHeader[5] & 0xFF)<<24) | ((fileHeader[4] & 0xFF)<<16)) | ((fileHeader[3] & 0xFF)<<8)) | (fileHeader[2] & 0xFF)));

      int headerSize = ((((((bitmapInfoHeader[3] & 0xFF)<<24) | ((bitmapInfoHeader[2] & 0xFF)<<16)) | ((bitmapInfoHeader[1] & 0xFF)<<8)) | (bitmapInfoHeader[0] & 0xFF)));
      // Skips any info header longer than the 40 bytes already read, so the palette or pixels are
      // read next; a 108-byte header skips 68 bytes.
      readStream.skip(headerSize - BITMAPINFOHEADER_LEN);

      int widthInPixels = ((((((bitmapInfoHeader[7] & 0xFF)<<24) | ((bitmapInfoHeader[6] & 0xFF)<<16)) | ((bitmapInfoHeader[5] & 0xFF)<<8)) | (bitmapInfoHeader[4] & 0xFF)));

      int heightInPixels = ((((((bitmapInfoHeader[11] & 0xFF)<<24) | ((bitmapInfoHeader[10] & 0xFF)<<16)) | ((bitmapInfoHeader[9] & 0xFF)<<8)) | (bitmapInfoHeader[8] & 0xFF)));

      int numberOfColorPlanes = ((((bitmapInfoHeader[13] & 0xFF)<<8) | (bitmapInfoHeader[12]& 0xFF)));

      int bitsperpixel = ((((bitmapInfoHeader[15] & 0xFF)<<8) | (bitmapInfoHeader[14]& 0xFF)));

      int compressionInfo = (((((bitmapInfoHeader[19]<<24) | (bitmapInfoHeader[18]<<16)) | (bitmapInfoHeader[17]<<8)) |(bitmapInfoHeader[16])));
      //compression == 1 //8-bit RLE encoding
      //compression == 2 //4-bit RLE encoding


      int sizeOfBitmap = ((((((bitmapInfoHeader[23] & 0xFF)<<24) | ((bitmapInfoHeader[22] & 0xFF)<<16)) | ((bitmapInfoHeader[21] & 0xFF)<<8)) | (bitmapInfoHeader[20] & 0xFF)));

      int horizontalResolution = ((((((bitmapInfoHeader[27] & 0xFF)<<24) | ((bitmapInfoHeader[26] & 0xFF)<<16))| ((bitmapInfoHeader[25] & 0xFF)<<8)) | (bitmapInfoHeader[24] & 0xFF)));

      int verticalResolution = ((((((bitmapInfoHeader[31] & 0xFF)<<24) | ((bitmapInfoHeader[30] & 0xFF)<<16)) | ((bitmapInfoHeader[29] & 0xFF)<<8)) | (bitmapInfoHeader[28] & 0xFF)));

      int colorsused = ((((((bitmapInfoHeader[35] & 0xFF)<<24) | ((bitmapInfoHeader[34] & 0xFF)<<16)) | ((bitmapInfoHeader[33] & 0xFF)<<8)) | (bitmapInfoHeader[32] & 0xFF)));

      int colorsimportant = ((((((bitmapInfoHeader[39] & 0xFF)<<24) | ((bitmapInfoHeader[38] & 0xFF)<<16)) |((bitmapInfoHeader[37] & 0xFF)<<8)) | (bitmapInfoHeader[36] & 0xFF)));

      // scanLinesz and then correct for dword boundary
      // (the length of each row of pixel data must be
      // in multiples of 4 bytes) if not continue until
      // 4-byte boundary for the next scan line
      if(sizeOfBitmap == 0) {
        // With no stored image size, it is derived as file size minus the pixel-data offset (bytes
        // 10..13), e.g. 134 - 54 = 80 bytes.
        if(compressionInfo == 0) {
          sizeOfBitmap = imageSizeInBytes - ((((fileHeader[13] & 0xFF)<<24) | ((fileHeader[12] & 0xFF)<<16)) | ((fileHeader[11] & 0xFF)<<8) | (fileHeader[10] & 0xFF));
        }
        else {
          throw new Exception("Invalid BMP header data (imagesize==0 && compression!=0)");
        }
      }

      if(bitsperpixel == 24) {
        // Per-row padding in bytes: total size per row minus 3 bytes per pixel. For a width of 10
        // and height of 2 with 64 data bytes, 32 - 30 = 2. A height of zero throws here and ends
        // in a null result.
        int scanLineSize = ((sizeOfBitmap/heightInPixels) - (widthInPixels * 3));

        // A computed padding of exactly 4 is treated as no padding.
        if (scanLineSize == 4) {
          scanLineSize = 0;
        }

        int [] imagePixels = new int[widthInPixels * heightInPixels];

        int end = ((widthInPixels + scanLineSize) * 3) * heightInPixels;
        byte[] scanLines = new byte[end];
        readStream.read(scanLines, 0, ((widthInPixels + scanLineSize) * 3) * heightInPixels);

        int bytePointer = 0;
        for (int i = 0; i < heightInPixels; i++) {
          for (int j = 0; j < widthInPixels; j++) {
            // Pixels are stored blue, green, red, so offset 2 is red; alpha is forced to 255. Row
            // i of the file goes to row height-i-1 of the image, because BMP rows run bottom-up.
            imagePixels[ (widthInPixels * (heightInPixels - i - 1)) + j] = 255 << 24 |
                    (scanLines[bytePointer + 2] & 255) << 16 |
                    (scanLines[bytePointer + 1] & 255) << 8 |
                    (scanLines[bytePointer] & 255);
            bytePointer += 3;
          }
          // Skips the padding that pads each stored row to a 4-byte boundary.
          bytePointer += scanLineSize;
        }

        // create an Image from the pixel data
        bitmapImage = Toolkit.getDefaultToolkit().createImage(
        new MemoryImageSource(widthInPixels, heightInPixels, imagePixels, 0, widthInPixels)
        );
      }

      else if(bitsperpixel == 8) {
        int palsize = 0;
        if (colorsused > 0) {
          palsize = colorsused;
        }
        else {
          // Without an explicit color count the palette has 1 << 8 = 256 entries.
          palsize = 1 << bitsperpixel;
        }

        // compute the size if it isn't specified
        if (sizeOfBitmap == 0){
          // Row length rounded up to 32 bits, in bytes: width 10 gives (80 + 31) & ~31 = 96 bits,
          // i.e. 12 bytes per row.
          sizeOfBitmap = ( (widthInPixels * bitsperpixel + 31) & ~31) >> 3;
          sizeOfBitmap *= heightInPixels;
        }

        int [] palette = new int[palsize];

        int pal = 0;

        byte[] colors = new byte[palsize * 4];
        readStream.read(colors, 0, palsize * 4);
        int count = 0;

        for(int zx = 0; zx < palsize; zx++) {
          // Each palette entry takes 4 bytes in blue, green, red, reserved order; the reserved
          // byte is skipped and alpha set to 255.
          palette[pal++] = 255 << 24 |
                  (colors[count + 2] & 255) << 16 |
                  (colors[count + 1] & 255) << 8 |
                  (colors[count] & 255);
          count += 4;
        }

        // Padding bytes per row, since each pixel is one byte indexing the palette.
        int scanLineSize = ((sizeOfBitmap/heightInPixels) - widthInPixels);

        int [] imagePixels = new int[widthInPixels * heightInPixels];
        byte[] scanLines = new byte[(widthInPixels + scanLineSize) * heightInPixels];
        readStream.read(scanLines, 0, (widthInPixels + scanLineSize) * heightInPixels);

        int bytePointer = 0;

        for (int i = 0; i < heightInPixels; i++) {
          for (int j = 0; j < widthInPixels; j++) {
            // The byte is masked to 0..255 so values above 127 index the palette correctly instead
            // of going negative.
            imagePixels[ (widthInPixels * (heightInPixels - i - 1)) + j] = palette[ (int) scanLines[bytePointer] & 255];
            bytePointer++;
          }
          bytePointer += scanLineSize;
        }

        // create an Image from the pixel data
        bitmapImage = Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(widthInPixels, heightInPixels, imagePixels, 0, widthInPixels)
        );
      } else if(bitsperpixel == 1) {

        int i,position,mask,row;

        // Row length in bytes minus whole bytes of pixels; the stride actually used to advance
        // rows is sizeOfBitmap / height, not this value.
        int scanLineSize = ((sizeOfBitmap/heightInPixels) - (widthInPixels / 8));

        byte[] scanLines = new byte[(widthInPixels + scanLineSize) * heightInPixels];

        // reading color info
        readStream.read(scanLines, 0, 8);

        // This read comes after the 8 bytes of the two-color table, which are consumed but not
        // used: set bits become white and clear bits black.
        readStream.read(scanLines, 0, (widthInPixels + scanLineSize) * heightInPixels);

        int rowStart = 0;

        int [] imagePixels = new int[widthInPixels * heightInPixels];

        for(i = 0; i < heightInPixels; i++) {
          int count = rowStart;
          // Walks the bytes of one row; width/8 + 1 iterations cover a trailing partial byte, e.g.
          // width 10 uses bytes 0 and 1.
          for(row = 0; row <= widthInPixels/8; row++) {
            mask = 128;
            position = 0;

            // When the width is a multiple of 8 the extra iteration lies past the row and writes
            // nothing, but count still advances.
            if((row*8) < widthInPixels) {
              // Mask 128 is the most significant bit, which is the leftmost pixel; halving moves
              // one pixel right.
              while(mask > 0) {
                // note: counting of data in scanlines[] starts on left
                imagePixels[(widthInPixels*(heightInPixels-i-1))+row*8+position] = (mask & scanLines[count]) > 0 ? 0x00FFFFFF : 0x00000000;
                position++;
                // Stops within a byte at the row end: for width 10, byte 1 yields pixels 8 and 9,
                // then the mask is cleared.
                if((row*8 + position) >= widthInPixels) {
                  mask = 0;
                } else {
                  mask = mask / 2;
                }
              }
            }
            // Advances one byte per group of 8 pixels.
            count++;
          }

          // move on to the start of the next scan line
          rowStart += (sizeOfBitmap/heightInPixels);
        }

        // TYPE_INT_RGB ignores the alpha byte, so the 0x00 alpha in the pixel values does not make
        // them transparent.
        bitmapImage = new BufferedImage(widthInPixels, heightInPixels, BufferedImage.TYPE_INT_RGB);
        try {
          ((BufferedImage)bitmapImage).setRGB(0, 0, widthInPixels, heightInPixels, imagePixels, 0, widthInPixels);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      else {
        // Bit counts other than 24, 8 and 1 return null.
        bitmapImage = null;
        System.out.println("Not a 24-bit or 8-bit or 1-bit Windows Bitmap, "
                + "aborting... ("+source+")");
      }
      // The stream is closed only on the success path; the catch below leaves it open.
      readStream.close();
    }
    catch(Exception e) {
      // Any failure, such as the missing-size-with-compression case or a division by a zero
      // height, is reported with the source name and becomes a null return, which ImageData treats
      // as an unknown image type.
      System.out.println("Caught exception in loadbitmap: "+e.getMessage()+" ("+source+")");
      bitmapImage = null;
    }

    return bitmapImage;
  }

}
