/*
 * Parses one image file directory of a TIFF file, held in a TiffInputStream, into a map from tag
 * number to TiffEntry. The constructor checks the byte-order mark and the value 42, and sets the
 * stream's byte order from the mark. It then follows the chain of next-directory offsets to the
 * requested directory and decodes each 12-byte entry with readValues. Every step seeks to an
 * absolute position, so the stream's position before the call does not matter. getLong and
 * readLongArray read values back through TiffEntry.getValueAt.
 */
package org.wellarel.html.doc.view.tiff;

import java.io.IOException;
import java.util.HashMap;

/**
 * One image file directory (IFD) of a TIFF file: its fields by tag, read as TiffEntry objects.
 * Both byte orders ("II" and "MM") are read.
 */
public class TiffDirectory {

  // bytes per value of the TIFF field types 1..12
  private static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

  /**
   * Keys are Integer tag numbers; a tag that appears twice in one directory keeps only its last
   * entry, because put replaces the earlier one.
   */
  private HashMap entries = new HashMap();

  /**
   * Reads the directory number ifd (0 = first) of the file.
   */
  public TiffDirectory(TiffInputStream stream, int ifd) throws IOException {
    // The header sits at offset 0, and its first two bytes decide the byte order used by every
    // later multi-byte read.
    stream.seek(0);
    int firstByte = stream.readUnsignedByte();
    int secondByte = stream.readUnsignedByte();
    if (firstByte == 'I' && secondByte == 'I')
      stream.littleEndian = true;
    else if (firstByte == 'M' && secondByte == 'M')
      stream.littleEndian = false;
    else
      throw new IOException("not a TIFF file");
    if (stream.readUnsignedShort() != 42)
      throw new IOException("not a TIFF file");
    // Offset of the first directory; each directory starts with a 2-byte entry count.
    long offset = stream.readUnsignedInt();
    // Skips ifd directories. The next-directory offset follows the entries, so with 10 entries at
    // offset 8 it is read at 8 + 2 + 120 = 130. An offset of 0 ends the chain, which throws if the
    // requested index lies beyond it.
    for (int i = 0; i < ifd; i++) {
      stream.seek(offset);
      int count = stream.readUnsignedShort();
      stream.seek(offset + 2 + 12L * count);
      offset = stream.readUnsignedInt();
      if (offset == 0)
        throw new IOException("no directory " + ifd);
    }
    stream.seek(offset);
    int count = stream.readUnsignedShort();
    for (int i = 0; i < count; i++) {
      // Each entry is 12 bytes: tag, type, count, then a 4-byte value or offset. The position is
      // recomputed for each entry because readValues leaves the stream after the values, which may
      // lie elsewhere in the file.
      long entryPos = offset + 2 + 12L * i;
      stream.seek(entryPos);
      int tag = stream.readUnsignedShort();
      int type = stream.readUnsignedShort();
      // The count is unsigned 32-bit; the int cast turns counts above Integer.MAX_VALUE negative,
      // and those are skipped along with unknown types.
      int n = (int) stream.readUnsignedInt();
      if (type < 1 || type >= TYPE_SIZES.length || n < 0)
        continue;
      // Field width times count decides where the values are. Type 3 with count 2 gives 4 bytes,
      // which are read in place; count 3 gives 6 bytes, so the 4-byte field is read as an offset
      // and the stream seeks there.
      long size = (long) TYPE_SIZES[type] * n;
      // Entries that claim more bytes than the whole file are skipped rather than read.
      if (size > stream.length())
        continue;
      if (size > 4)
        stream.seek(stream.readUnsignedInt());
      entries.put(new Integer(tag), new TiffEntry(tag, type, n, readValues(stream, type, n)));
    }
  }

  /**
   * Reads n values of the given field type at the current position into a primitive array whose
   * element type fits the field. Unsigned 16-bit values go into char, and unsigned 32-bit values
   * go into long.
   */
  private static Object readValues(TiffInputStream stream, int type, int n) throws IOException {
    switch (type) {
      case 1:
      case 2:
      case 6:
      case 7: {
        byte[] v = new byte[n];
        stream.readFully(v);
        return v;
      }
      case 3: {
        char[] v = new char[n];
        for (int i = 0; i < n; i++)
          v[i] = (char) stream.readUnsignedShort();
        return v;
      }
      case 4: {
        long[] v = new long[n];
        for (int i = 0; i < n; i++)
          v[i] = stream.readUnsignedInt();
        return v;
      }
      case 5: {
        // numerator, denominator pairs
        long[] v = new long[2 * n];
        for (int i = 0; i < v.length; i++)
          v[i] = stream.readUnsignedInt();
        return v;
      }
      case 8: {
        short[] v = new short[n];
        for (int i = 0; i < n; i++)
          v[i] = (short) stream.readUnsignedShort();
        return v;
      }
      case 9:
      case 10: {
        // Type 10 takes two ints per value, like the pairs of type 5, but the int cast keeps the
        // sign.
        int[] v = new int[type == 10 ? 2 * n : n];
        for (int i = 0; i < v.length; i++)
          v[i] = (int) stream.readUnsignedInt();
        return v;
      }
      case 11: {
        float[] v = new float[n];
        for (int i = 0; i < n; i++)
          v[i] = Float.intBitsToFloat((int) stream.readUnsignedInt());
        return v;
      }
      // Type 12 reads two 32-bit words in stream order. In little-endian files the first word is
      // the low half, so the variable hi then holds the low bits and (lo << 32) | hi puts the
      // halves in place.
      default: {
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
          long hi = stream.readUnsignedInt();
          long lo = stream.readUnsignedInt();
          v[i] = Double.longBitsToDouble(stream.littleEndian ? (lo << 32) | hi : (hi << 32) | lo);
        }
        return v;
      }
    }
  }

  public boolean hasTag(int tag) {
    return entries.containsKey(new Integer(tag));
  }

  private TiffEntry getEntry(int tag) {
    return (TiffEntry) entries.get(new Integer(tag));
  }

  /**
   * First value of an integer field; a missing tag throws IllegalArgumentException.
   */
  public long getLong(int tag) {
    TiffEntry entry = getEntry(tag);
    if (entry == null)
      throw new IllegalArgumentException("missing TIFF tag " + tag);
    // Only the first value is returned, even when the field holds several.
    return entry.getValueAt(0);
  }

  /**
   * All values of an integer field, or null when the tag is absent.
   */
  public static long[] readLongArray(TiffDirectory dir, int tag) {
    TiffEntry entry = dir.getEntry(tag);
    if (entry == null)
      return null;
    long[] values = new long[entry.count];
    for (int i = 0; i < values.length; i++)
      values[i] = entry.getValueAt(i);
    return values;
  }
}
