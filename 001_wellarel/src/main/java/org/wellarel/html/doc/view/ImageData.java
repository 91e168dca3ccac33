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

import org.wellarel.html.doc.view.tiff.ByteArrayDataInput;
import org.wellarel.html.doc.view.tiff.IfdReader;
import org.wellarel.svg.parser.SvgParser;
import org.wellarel.svg.parser.SvgParserException;

/**
 * This class encapsulates the image data and the associated decoder. It can
 * manage an image cache file.
 */
public class ImageData {

  /*===============================================================================
    IMAGE TYPES
   ===============================================================================*/

  /**
   * Unknown image type.
   */
  protected static final int UNKNOWN_IMAGE_TYPE = -1;

  /**
   * GIF image type.
   */
  public static final int GIF_IMAGE_TYPE = 1;

  /**
   * Java core JPEG image type.
   */
  public static final int JPEG_IMAGE_TYPE = 2;

  /**
   * Image decoded by the image decoder.
   */
  public static final int PX_JPEG_IMAGE_TYPE = 3;

  /**
   * PNG image kept in the image decoder.
   */
  public static final int PNG_IMAGE_TYPE = 4;

  /**
   * TIFF image. Only basic support.
   */
  public static final int TIFF_IMAGE_TYPE = 5;

  /**
   * BMP image. Only basic support.
   */
  public static final int BMP_IMAGE_TYPE = 6;

  /**
   * SVG image. Only basic support.
   */
  public static final int SVG_IMAGE_TYPE = 7;

  /**
   * Image loaded by the JDK image loader.
   */
  public static final int IMAGEIO_JDK_IMAGE_TYPE = 8;

  /*===============================================================================
    PROPERTIES
   ===============================================================================*/

  /**
   * Image width.
   */
  public int width;

  /**
   * Image height.
   */
  public int height;

  /**
   * reader position in byte array
   */
  private int readPos = 0;

  /**
   * Image type. A value from <code>GIF_IMAGE_TYPE</code> to
   * <code>IMAGEIO_JDK_IMAGE_TYPE</code> or <code>UNKNOWN_IMAGE_TYPE</code>.
   */
  private int type = UNKNOWN_IMAGE_TYPE;

  /**
   * JDK image.
   */
  private Image image;

  /**
   * The URL that this image data is available from.
   */
  private String sourceName;

  /**
   * The image data.
   */
  private byte[] data;

  /**
   * The size of the raw TIFF strip data.
   */
  public int dataLength;

  /**
   * The CCITT K parameter of the raw TIFF strip data.
   */
  private int ccittK = -1;

  /**
   * The image decoder, set when PNG data is loaded.
   */
  public ImageDecoder decoder = null;

  /**
   * Sample precision times component count, read from the JPEG frame header.
   */
  public int colorCount = 0;

  /*===============================================================================
    MORE PROPERTIES
   ===============================================================================*/

  /** write image data to file? */
  private boolean cacheLocally = false;
  /** point to cached images */
  private File cacheFile;

  private boolean verbose = false;

  /**
   * With cache set, a successful load writes the data to a temporary file and drops the in-memory
   * image and data.
   */
  public ImageData(boolean cache, boolean verbose) {
    this.verbose = verbose;
    this.cacheLocally = cache;
  }

  public boolean isCompressedFormat() {
    return (type == JPEG_IMAGE_TYPE || type == PX_JPEG_IMAGE_TYPE || type == TIFF_IMAGE_TYPE);
  }

  /**
   * A JPEG whose sample precision times component count is 8, that is one 8-bit component, is also
   * treated like TIFF.
   */
  public boolean isTiffLike() {
    return (type == TIFF_IMAGE_TYPE || colorCount == 8);
  }

  /*===============================================================================
    PUBLIC METHODS
   ===============================================================================*/

  public byte[] getEncodedData() {
    // A decoder, when present, takes priority over the type. Any exception from it yields null.
    if (decoder != null) {
      try {
        return decoder.getEncodedBytes();
      }
      catch (Exception ex) {
        return null;
      }
    }
    if (type == TIFF_IMAGE_TYPE) {
      return getPdfDictionary();
    }

    return null;
  }

  /**
   * Builds the entries of a PDF image XObject for the raw CCITT strip: 1-bit gray, with Length set
   * to the strip size. K is -1 for T6, and 0 or 1 for T4, as set by parseTiff.
   */
  public byte[] getPdfDictionary() {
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
   * Loads the supplied image content that was retrieved from the specified URL.
   * @param in the content of the document
   * @param sourceName URL of the data
   * @param forceIcon if true the data is loaded as an icon image even if
   *                  its type is not recognised
   * @param verbose output verbose debug?
   *
   * @return image type or -1 if image type is not recognised
   */
  public int load(byte[] in, String sourceName, boolean forceIcon, boolean verbose,
          int width, int height) {

    // Sizes start at -1 and stay -1 for data no parser recognises.
    this.width = -1;
    this.height = -1;
    this.sourceName = sourceName;
    this.data = in;

    if (verbose) {
      System.out.println("image size: " + in.length);
    }

    if (in.length < 2) {
      return UNKNOWN_IMAGE_TYPE;
    }

    try {
      // These two reads advance readPos to 2. parseJpeg continues from there, while parseGif and
      // parseTiff use absolute offsets.
      int b = readByte(in) & 0xFF;
      int c = readByte(in) & 0xFF;

      if (b == 0x47 && c == 0x49) { // GIF
        if (parseGif(in)) {
          type = GIF_IMAGE_TYPE;
        }
      }
      else if (b == 0x89 && c == 0x50) { // PNG
        type = decodeWithDecoder(in, sourceName, verbose);
      }
      else if (b == 'I' && c == 'I' || // Intel
              b == 'M' && c == 'M') { // Motorola
        type = UNKNOWN_IMAGE_TYPE;
        if (parseTiff(in)) {
          type = TIFF_IMAGE_TYPE;
        }
      }
      else if (b == 'B' && c == 'M') { // BMP
        if (BmpImageLoader.isValidBmpHeader(in)) {
          type = BMP_IMAGE_TYPE;
        }
      }
      else if (b == 0x95 && c == 0) {
        if (ImageIOLoader.canDecode(in)) {
          type = IMAGEIO_JDK_IMAGE_TYPE;
        }
      }
      else if (b == 0xFF && c == 0xD8) { // JPEG
        if (parseJpeg(in)) {
          type = JPEG_IMAGE_TYPE;
        }
      }
      else if (Character.isWhitespace((char) b) ||
              b == '<' || b == 0xEF) {
        // Possible SVG: the data starts with whitespace, '<' or the first byte of a UTF-8 byte
        // order mark.
        int skip = 0;
        // skip UTF-8 BOM
        if ((0xFF & in[0]) == 0xEF &&
                (0xFF & in[1]) == 0xBB &&
                (0xFF & in[2]) == 0xBF) {
          skip = 3;
        }
        // Only the first non-whitespace byte decides. If it is '<' the data is parsed as SVG; any
        // other byte stops the scan and leaves the type unknown.
        for (int i = skip; i < in.length; i++) {
          if (Character.isWhitespace((char) in[i])) {
            continue;
          }
          if (in[i] == '<') {
            SvgParser parser = org.wellarel.html.doc.SvgParserFactory.createParser();
            try {
              // The text is decoded with the platform default charset. The caller's width and
              // height are handed to the parser.
              parser.parse(
                      new StringReader(new String(in, skip, in.length - skip)),
                      width, height);
              // Rounds to the nearest integer, so 10.5 becomes 11.
              this.width = (int) (parser.width + 0.5f);
              this.height = (int) (parser.height + 0.5f);
              type = SVG_IMAGE_TYPE;
            }
            catch (SvgParserException ex) {
              return UNKNOWN_IMAGE_TYPE;
            }
          }
          break;
        }
      }
    }
    catch (IOException ex) {
    }

    // BMP and ImageIO data are decoded now so that width and height are known. A failed decode
    // demotes the type to unknown.
    if (type == IMAGEIO_JDK_IMAGE_TYPE) {
      this.image = ImageIOLoader.loadImage(new ByteArrayInputStream(in), sourceName);
      if (image == null) {
        type = UNKNOWN_IMAGE_TYPE;
      }
      else {
        this.height = image.getHeight(null);
        this.width = image.getWidth(null);
      }
    }
    else if (type == BMP_IMAGE_TYPE) {  // decode bitmaps
      this.image = BmpImageLoader.loadBmp(new ByteArrayInputStream(in), sourceName);
      if (image == null) {
        this.type = UNKNOWN_IMAGE_TYPE;
      }
      else {
        this.height = image.getHeight(null);
        this.width = image.getWidth(null);
      }
    }
    else if (forceIcon || (type != UNKNOWN_IMAGE_TYPE
            && type != TIFF_IMAGE_TYPE && type != SVG_IMAGE_TYPE)) {
      // A negative width or height from the icon's image means it failed to load.
      try {
        this.image = new ImageIcon(in).getImage();
        if (this.image == null || image.getHeight(null) < 0
                || image.getWidth(null) < 0) {
          this.type = UNKNOWN_IMAGE_TYPE;
          this.image = null;
        }
      }
      catch (IllegalArgumentException e) {
        this.type = UNKNOWN_IMAGE_TYPE;
      }
    }

    // The cached bytes are whatever data holds now. For TIFF that is the raw strip, and for
    // PX_JPEG it is the decoded bytes. If writing fails, caching is turned off and everything
    // stays in memory.
    if (cacheLocally && type != UNKNOWN_IMAGE_TYPE) {
      try {
        this.cacheFile = writeCacheFile(data);
        this.image = null;
        this.data = null;
      }
      catch (IOException e) {
        System.out.println("Cannot localy cache " + sourceName + ", " + e.getMessage());
        cacheLocally = false;
      }
    }

    return type;
  }

  /*===============================================================================
    PRIVATE METHODS
   ===============================================================================*/

  /**
   * Scans a GIF header to determine if it is valid and how big it is.
   */
  private boolean parseGif(byte[] data) throws IOException {
    // Bytes 0 and 1 were already matched as 'G' and 'I'. Bytes 2..5 must read "F87a" or "F89a".
    int shift = 2;
    byte[] signature87a = new byte[4];
    signature87a[0] = 'F';
    signature87a[1] = '8';
    signature87a[2] = '7';
    signature87a[3] = 'a';

    byte[] signature89a = new byte[4];
    signature89a[0] = 'F';
    signature89a[1] = '8';
    signature89a[2] = '9';
    signature89a[3] = 'a';

    if (!matchBytes(data, shift, signature89a, 0, 4) &&
            !matchBytes(data, shift, signature87a, 0, 4)) {
      return false;
    }
    shift += 4;

    // The logical screen size is stored little-endian. For example, bytes 40 01 give 320.
    this.width = readUShortLE(data, shift);
    shift += 2;

    this.height = readUShortLE(data, shift);
    return true;
  }

  /**
   * Reads the size and the raw strip data of a single strip CCITT compressed TIFF.
   */
  private boolean parseTiff(byte[] data) throws IOException {
    try {
      ByteArrayDataInput dataInput = new ByteArrayDataInput(data);
      IfdReader ifd = new IfdReader(dataInput, 0);
      // A tiled image throws, and the catch below turns that into false.
      if (ifd.hasTag(322)) { // TileWidth
        throw new IllegalArgumentException("Tiles are not supported.");
      }

      switch ((int) ifd.getLong(259)) { // Compression
        case 3: // CCITT T4
          // Bit 0 of T4Options selects K = 1; otherwise K is 0.
          ccittK = ifd.hasTag(292) && (ifd.getLong(292) & 1) != 0 ? 1 : 0; // T4Options
          break;
        case 4: // CCITT T6
          ccittK = -1;
          break;
        default:
          return false; // no direct support
      }

      height = (int) ifd.getLong(257); // ImageLength
      width = (int) ifd.getLong(256); // ImageWidth

      // rows per strip. Default is to treat the image as a single strip of infinite height
      int yPerStrip = height;
      if (ifd.hasTag(278)) { // RowsPerStrip
        yPerStrip = (int) ifd.getLong(278);
      }

      // A missing, non-positive or oversized RowsPerStrip means a single strip.
      if (yPerStrip <= 0 || yPerStrip > height) {
        yPerStrip = height;
      }

      long[] stripOffsets = IfdReader.getLongArray(ifd, 273); // StripOffsets
      long[] stripByteCounts = IfdReader.getLongArray(ifd, 279); // StripByteCounts

      // If StripOffsets is absent, the resulting exception makes the method return false.
      if ((stripByteCounts == null ||
              (stripByteCounts.length == 1 && (stripByteCounts[0] == 0
              || stripByteCounts[0] + stripOffsets[0] > dataInput.available())))
              && height == yPerStrip) {
        // strip size missing or invalid with one strip only:
        // assume that all available data belongs to this strip
        stripByteCounts = new long[]{dataInput.available() - (int) stripOffsets[0]};
      }

      // Only single-strip images are taken.
      if (stripByteCounts == null || yPerStrip != height) {
        return false; // no direct support, more than one strip
      }
      if (stripOffsets[0] < 0 || stripByteCounts[0] < 0
              || stripOffsets[0] + stripByteCounts[0] > data.length) {
        return false; // strip lies outside the available data
      }
      // data is replaced by the raw strip bytes, so getData returns the compressed strip, not the
      // file.
      this.data = new byte[(int) stripByteCounts[0]];
      this.dataLength = this.data.length;

      // extract the raw one strip data
      dataInput.seek(stripOffsets[0]);
      dataInput.readFully(this.data);
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  /**
   * Scans the JPEG markers for a frame header to read the image size.
   */
  private boolean parseJpeg(byte[] data) throws IOException {
    // Scanning starts at readPos 2, just after the start-of-image marker consumed in load.
    byte[] jpegData = new byte[12];

    while (readBytes(data, jpegData, 0, 4) == 4) {
      int marker = readUShortBE(jpegData, 0);
      int length = readUShortBE(jpegData, 2);
      if ((marker & 0xFF00) != 0xFF00) {
        return false;
      }
      // Frame markers are 0xFFC0..0xFFCF except 0xFFC4 and 0xFFC8.
      if (marker >= 0xFFC0 && marker <= 0xFFCF &&
              marker != 0xFFC4 && marker != 0xFFC8) {
        if (readBytes(data, jpegData, 0, 6) != 6) {
          return false;
        }
        // The frame header is precision, height, width and component count. For example, 08 01 E0
        // 02 80 03 gives colorCount 24, height 480 and width 640.
        this.colorCount = (jpegData[0] & 0xFF) * (jpegData[5] & 0xFF);
        this.width = readUShortBE(jpegData, 3);
        this.height = readUShortBE(jpegData, 1);
        return true;
      }
      else {
        // The length includes its own two bytes, which were already read.
        skip(length - 2);
      }
    }
    return false;
  }

  /**
   * Opens the data with the image decoder and returns the resulting image type.
   */
  private int decodeWithDecoder(byte[] data, String sourceName, boolean verbose)
          throws IOException {

    try {
      this.decoder = new ImageDecoder(data, sourceName, verbose);
      this.height = decoder.getHeight();
      this.width = decoder.getWidth();
    }
    catch (Exception e) {
      return UNKNOWN_IMAGE_TYPE;
    }

    // When the decoder reports direct, the PNG stays in it. Otherwise the decoded bytes replace
    // data, the decoder is released, and the type becomes PX_JPEG.
    if (decoder.direct) {
      return PNG_IMAGE_TYPE;
    }
    try {
      this.data = this.decoder.getDecodedBytes();
      this.decoder.release();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return PX_JPEG_IMAGE_TYPE;
  }

  private int readBytes(byte[] input, byte[] output, int position, int size) {
    // Returns -1 rather than a short count, and callers compare the result against size.
    if (readPos + size >= input.length) {
      return -1;
    }
    System.arraycopy(input, readPos, output, position, size);
    readPos += size;
    return size;
  }

  /**
   * There is no bounds check, so reading past the end throws ArrayIndexOutOfBoundsException.
   */
  private final byte readByte(byte[] input) {
    return input[readPos++];
  }

  private static boolean matchBytes(byte data[], int dataOffset,
          byte sequence[], int sequenceOffset, int length) {

    while (length-- > 0) {
      if (data[dataOffset++] != sequence[sequenceOffset++]) {
        return false;
      }
    }
    return true;
  }

  private static int readUShortBE(byte[] input, int position) {
    return (input[position] & 0xFF) << 8 |
            (input[position + 1] & 0xFF);
  }

  private static int readUShortLE(byte[] input, int position) {
    return (input[position] & 0xFF) |
            (input[position + 1] & 0xFF) << 8;
  }

  private void skip(int skip) {
    readPos += skip;
  }

  private File writeCacheFile(byte[] data) throws IOException {
    // The file is removed at JVM exit, or earlier by finalize.
    File file = File.createTempFile("pxtempfile", ".dat");
    file.deleteOnExit();
    if (verbose) {
      System.out.println("write cache: " + sourceName + " -> " + file.getAbsolutePath());
    }
    FileOutputStream fOut = new FileOutputStream(file);
    fOut.write(data);
    fOut.close();
    return file;
  }

  private byte[] readCacheFile(File file) {
    if (cacheFile == null) {
      return null;
    }
    if (verbose) {
      System.out.println("read: " + cacheFile.getAbsolutePath());
    }
    try {
      ByteArrayOutputStream bin1 = new ByteArrayOutputStream();
      byte[] buf = new byte[2048];
      FileInputStream fin = new FileInputStream(cacheFile);
      // Reads until read returns -1. A zero-length read just loops again.
      do {
        int len = fin.read(buf, 0, buf.length);
        if (len > 0) {
          bin1.write(buf, 0, len);
        }
        if (len > -1) {
          continue;
        }
        break;
      } while (true);
      bin1.close();
      fin.close();
      return bin1.toByteArray();
    }
    catch (IOException e) {
      System.out.println("Cannot read cached file: " + cacheFile.getAbsolutePath());
      return null;
    }
  }

  /**
   * After caching, data is null and the cache file is re-read on every call.
   */
  public byte[] getData() {
    if (data == null && cacheFile != null) {
      return readCacheFile(cacheFile);
    }

    return data;
  }

  public String getText() {
    // The buffer must be non-null and hold at least 3 bytes for the byte order mark check.
    byte[] buffer = getData();

    // skip UTF-8 BOM (0xEF,0xBB,0xBF)
    if ((0xFF & buffer[0]) == 0xEF &&
            (0xFF & buffer[1]) == 0xBB &&
            (0xFF & buffer[2]) == 0xBF) {
      byte[] noBOM = new byte[buffer.length - 3];
      System.arraycopy(buffer, 3, noBOM, 0, buffer.length - 3);
      buffer = noBOM;
    }

    try {
      return new String(buffer, "UTF-8");
    }
    catch (UnsupportedEncodingException e1) {
      return new String(buffer);
    }
  }

  public Image getImage() {
    // The image is rebuilt lazily from the cache and kept afterwards. TIFF and SVG always stay
    // null here.
    if (image == null && cacheFile != null) {
      if (type != UNKNOWN_IMAGE_TYPE) {
        try {
          byte[] buf = readCacheFile(cacheFile);
          if (type == BMP_IMAGE_TYPE) {
            this.image = BmpImageLoader.loadBmp(new ByteArrayInputStream(buf), sourceName);
          }
          else if (type == IMAGEIO_JDK_IMAGE_TYPE) {
            this.image = ImageIOLoader.loadImage(new ByteArrayInputStream(buf), sourceName);
          }
          else if (type != TIFF_IMAGE_TYPE && type != SVG_IMAGE_TYPE) {
            this.image = new ImageIcon(buf).getImage();
          }
        }
        catch (IllegalArgumentException e) {
          this.type = UNKNOWN_IMAGE_TYPE;
        }
      }
      return image;
    }
    return this.image;
  }

  public String getSource() {
    return this.sourceName;
  }

  public int getType() {
    return type;
  }

  public ICC_Profile getIccProfile() {
    return (decoder != null ? decoder.iccProfile : null);
  }

  // clean up cached file
  protected void finalize() throws Throwable {
    // Deletes the temporary cache file when this object is collected.
    super.finalize();
    if (cacheFile != null) {
      cacheFile.delete();
    }
  }
}
