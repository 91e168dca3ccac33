package org.wellarel.pd4ml.pdf.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Pages, outlines and named destinations of an existing PDF, as the writer copies them into the
 * document it writes (PdfDocument.setPageSource). Objects are kept by their number in the source
 * file; dictionary keys are stored with their leading slash.
 */
public class PdfPageSource {

    /**
     * Objects are keyed by Integer source object number, which is the key getObject looks up.
     */
    protected Vector pages = new Vector();
    protected Vector outlines = new Vector();
    protected HashMap nameTree = new HashMap();
    protected HashMap objects = new HashMap();

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Page dictionaries (ParsedOutline) in page order.
     */
    public Vector getPages() {
        return pages;
    }

    /**
     * Outline item dictionaries (ParsedOutline).
     */
    public Vector getOutlines() {
        return outlines;
    }

    /**
     * Named destinations: name (ParsedValue) to destination (ParsedReference).
     */
    public HashMap getNameTree() {
        return nameTree;
    }

    /**
     * The object with the given number in the source file, or null.
     */
    public ParsedObject getObject(int refId) {
        return (ParsedObject) objects.get(Integer.valueOf(refId));
    }

    public static abstract class ParsedObject {
    }

    /**
     * A dictionary. Values are ParsedReference, ParsedValue (strings), ParsedArray, ParsedOutline
     * (direct dictionaries) or the token text of names, numbers and booleans.
     */
    public static class ParsedOutline extends ParsedObject {
        /**
         * Number in the written document; 0 until one is given.
         */
        public int objectNumber = 0;
        /**
         * The map keeps keys in insertion order, so serialize writes entries in the order they
         * were added.
         */
        public Map entries = new LinkedHashMap();
        public boolean written = false;
        public boolean suppressed = false;

        /**
         * The value of a key given with or without its slash.
         */
        public Object get(String key) {
            return entries.get(key.startsWith("/") ? key : "/" + key);
        }

        /**
         * The dictionary text; a positive parentRef replaces the /Parent entry.
         */
        public String serialize(int parentRef) {
            StringBuffer sb = new StringBuffer("<<");
            for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
                Object key = it.next();
                sb.append(key).append(' ');
                // This only replaces an existing /Parent entry. A dictionary without one gets no
                // /Parent added.
                if (parentRef > 0 && "/Parent".equals(key)) {
                    sb.append(parentRef).append(" 0 R");
                } else {
                    // Values are written with toString, so a reference prints its resolved number,
                    // for example "12 0 R". One still unresolved prints as "-1 0 R".
                    sb.append(entries.get(key));
                }
                sb.append('\n');
            }
            return sb.append(">>").toString();
        }

        public String toString() {
            // A parentRef of -1 writes /Parent exactly as stored.
            return serialize(-1);
        }
    }

    public static class ParsedArray extends ParsedObject {
        /**
         * Number in the written document when the array is an indirect object.
         */
        public int number = 0;
        public List items = new ArrayList();
        public boolean written = false;

        public String toString() {
            StringBuffer sb = new StringBuffer("[");
            // Items are separated by a single space, for example "[3 0 R /XYZ 0 792 0]". An empty
            // list gives "[]".
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(items.get(i));
            }
            return sb.append(']').toString();
        }
    }

    public static class ParsedStream extends ParsedObject {
        public ParsedOutline dictionary = new ParsedOutline();
        /**
         * A stream with no data holds an empty array, never null.
         */
        public byte[] data = new byte[0];
    }

    /**
     * An indirect object holding a single value (number, name, boolean).
     */
    public static class ParsedPrimitive extends ParsedObject {
        public int number = 0;
        public String text;
        public boolean written = false;
    }

    public static class ParsedReference extends ParsedObject {
        /**
         * Number in the source file.
         */
        public int refId;
        /**
         * Number in the written document; below 0 until resolved.
         */
        public int resolved = -1;

        public String toString() {
            // The generation number is always written as 0.
            return resolved + " 0 R";
        }
    }

    /**
     * A string; data holds its bytes, encrypted in place once written to an encrypted document.
     */
    public static class ParsedValue extends ParsedObject {
        public byte[] data;
        public boolean encrypted = false;

        /**
         * The string as text, one character per byte.
         */
        public String getText() {
            StringBuffer sb = new StringBuffer(data.length);
            for (int i = 0; i < data.length; i++) {
                // The 0xFF mask keeps bytes above 127 from sign-extending, so byte -1 becomes char
                // 0xFF.
                sb.append((char) (0xFF & data[i]));
            }
            return sb.toString();
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("<");
            for (int i = 0; i < data.length; i++) {
                String hex = Integer.toHexString(0xFF & data[i]);
                // Each byte becomes exactly two lower-case hex digits, for example bytes 5 and 200
                // give "<05c8>". Empty data gives "<>".
                sb.append(hex.length() == 1 ? "0" + hex : hex);
            }
            return sb.append('>').toString();
        }
    }
}
