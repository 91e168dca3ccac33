/*
 * Holds one TIFF directory entry (tag, field type, count and a value array) and exposes the array
 * either raw or one widened element at a time, with entries ordered by tag.
 */
package org.wellarel.html.doc.view.tiff;

import java.io.Serializable;

public class TiffEntry implements Comparable, Serializable {

  int tag, type, count;
  Object value;
  
  public TiffEntry(int tag, int type, int count, Object value) {
    this.tag = tag;
    this.type = type;
    this.count = count;
    this.value = value;
  }

  public int getTag() {
    return tag;
  }
  
  public int getType() {
    return type;
  }
  
  public char[] getChars() {
    return (char[])value;
  }
  
  public long[] getLongs() {
    return (long[])value;
  }
  
  // Reads one element of the value array, interpreted by the TIFF field type
  public long getValueAt(int index) {
    long val = 0;
    switch (type) {
      case 1 :
      case 7 :
        // Types 1 and 7 are masked to 0 to 255, so a stored byte 0xFF yields 255, while type 6
        // below keeps the sign and yields -1.
        val = ((byte[])value)[index] & 0xFF;
        break;          
      case 3 :
        val = ((char[])value)[index] & 0xFFFF;
        break;          
      case 4 :
        val = ((long[])value)[index];
        break;          
      case 6 :
        val = ((byte[])value)[index];
				break;          
      case 8 :
    		val = ((short[])value)[index];
        break;          
      case 9 :
				val = ((int[])value)[index];
        break;          
      default :
        // Any type not listed above throws.
        throw new ClassCastException();
    }
    return val;
  }

	public int compareTo(Object obj) {
    if ((obj == null)) 
      throw new IllegalArgumentException();
    
    TiffEntry other = (TiffEntry) obj;

    // Only tags are compared, so entries with equal tags but different values return 0.
    if (tag < other.getTag())
			return (-1);
		if (tag > other.getTag())
			return (1);
		return (0);
	}
  
}
