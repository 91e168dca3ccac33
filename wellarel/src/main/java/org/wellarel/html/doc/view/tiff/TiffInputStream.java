/*
 * Reads unsigned bytes, 16-bit and 32-bit values from an in-memory byte array at a movable
 * position. The byte order comes from the package-visible littleEndian flag. It starts big-endian,
 * and TiffDirectory sets it from the file header before reading anything that depends on it.
 */
package org.wellarel.html.doc.view.tiff;

import java.io.EOFException;
import java.io.IOException;

/**
 * Random-access reader over the bytes of a TIFF file. The byte order starts as big-endian ("MM")
 * and is switched by TiffDirectory after reading the header.
 */
public class TiffInputStream {

  private byte[] data;
  private int pos = 0;
  boolean littleEndian = false;

  public TiffInputStream(byte[] data) {
    this.data = data;
  }

  public long length() {
    return data.length;
  }

  /**
   * A position equal to the length is accepted, so seeking to the end succeeds and only the next
   * read throws EOFException.
   */
  public void seek(long pos) throws IOException {
    if (pos < 0 || pos > data.length)
      throw new EOFException("seek beyond end: " + pos);
    this.pos = (int) pos;
  }

  public void readFully(byte[] b) throws IOException {
    if (pos + b.length > data.length)
      throw new EOFException();
    System.arraycopy(data, pos, b, 0, b.length);
    pos += b.length;
  }

  public int readUnsignedByte() throws IOException {
    if (pos >= data.length)
      throw new EOFException();
    return data[pos++] & 0xFF;
  }

  public int readUnsignedShort() throws IOException {
    int firstByte = readUnsignedByte();
    int secondByte = readUnsignedByte();
    // Bytes 0x01 0x02 give 0x0102 when big-endian and 0x0201 when little-endian.
    return littleEndian ? (secondByte << 8) | firstByte : (firstByte << 8) | secondByte;
  }

  public long readUnsignedInt() throws IOException {
    long firstShort = readUnsignedShort();
    long secondShort = readUnsignedShort();
    // Built from two 16-bit reads, each already in the file's order, so the same flag chooses
    // which half is high.
    return littleEndian ? (secondShort << 16) | firstShort : (firstShort << 16) | secondShort;
  }
}
