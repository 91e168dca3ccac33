package org.wellarel.pd4ml.npdf.parser.obj;

/**
 * A name object. The name is held without the leading slash; toString adds it and writes
 * characters outside '!'..'~' and delimiters as #xx.
 */
public final class PdfName extends PdfObject {
    private final String name;

    public PdfName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("/");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // '#' and the PDF delimiters are escaped as well, so the name reads back unchanged.
            // For example, "A B" becomes /A#20B.
            if (c < '!' || c > '~' || "#/()<>[]{}%".indexOf(c) >= 0) {
                // Only the low byte is kept, so a character above 0xFF loses its high byte.
                String hex = Integer.toHexString(c & 0xff);
                sb.append('#');
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        return (o instanceof PdfName) && ((PdfName) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public int getType() {
        return 4;
    }
}
