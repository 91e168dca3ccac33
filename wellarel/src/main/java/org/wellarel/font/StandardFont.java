package org.wellarel.font;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Metrics of one of the 14 standard PDF fonts, read from its AFM file. The text fonts are
 * written with /WinAnsiEncoding (text goes out in Windows-1252), so their widths are looked up
 * through the glyph names of that encoding; Symbol and ZapfDingbats use their own codes.
 *
 */

public class StandardFont {

    /** AFM files of the standard fonts, shipped as resources of the PDF library */
    private static final String AFM_LOCATION = "/org/apache/pdfbox/resources/afm/";

    /** glyph names of the Windows-1252 codes 32-255 (null: no glyph) */
    private static final String[] WIN_ANSI_NAMES = new String[256];

    static {
        String ascii = "space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft parenright "
                + "asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon "
                + "semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z "
                + "bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p "
                + "q r s t u v w x y z braceleft bar braceright asciitilde";
        String extra = "Euro - quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex perthousand "
                + "Scaron guilsinglleft OE - Zcaron - - quoteleft quoteright quotedblleft quotedblright bullet "
                + "endash emdash tilde trademark scaron guilsinglright oe - zcaron Ydieresis space exclamdown cent "
                + "sterling currency yen brokenbar section dieresis copyright ordfeminine guillemotleft logicalnot "
                + "hyphen registered macron degree plusminus twosuperior threesuperior acute mu paragraph "
                + "periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf threequarters "
                + "questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute "
                + "Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex "
                + "Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls "
                + "agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis "
                + "igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde odieresis divide "
                + "oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis";
        // Codes 0-31 and 127 get no name, so text fonts give them width 0.
        fillNames(ascii, 32);
        fillNames(extra, 128);
    }

    private static void fillNames(String names, int code) {
        StringTokenizer st = new StringTokenizer(names, " ");
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            // "-" leaves the code without a glyph. The code goes up by one per token, so each list
            // must hold exactly one token per code it covers.
            WIN_ANSI_NAMES[code++] = "-".equals(name) ? null : name;
        }
    }

    /**
     * Fonts read so far, by base font name. Names that throw are not stored, so they are retried
     * on every call.
     */
    private static Map loaded = Collections.synchronizedMap(new HashMap());

    private boolean symbolic;
    /** widths in 1/1000 em by encoding code */
    private int[] widths = new int[256];
    private int ascender;
    private int descender;
    private int[] bbox = new int[4];

    /**
     * @param baseFont one of the 14 standard names, e.g. "Helvetica-BoldOblique"
     * @return the metrics of that font, read once
     * @throws IllegalArgumentException when baseFont is no standard font
     */
    public static StandardFont getFont(String baseFont) {
        StandardFont f = (StandardFont) loaded.get(baseFont);
        if (f == null) {
            f = new StandardFont(baseFont);
            loaded.put(baseFont, f);
        }
        return f;
    }

    /**
     * The name of the standard Type 1 font closest to a font family and an AWT style: the
     * Courier, Times, Symbol and ZapfDingbats families by name, every other family Helvetica.
     * The PDF writer names its fonts with it, so text is measured with the widths of the font
     * written.
     */
    public static String getBaseFontName(String family, int style) {
        String name = family == null ? "" : family.toLowerCase();
        boolean bold = (style & Font.BOLD) != 0;
        boolean italic = (style & Font.ITALIC) != 0;
        // Checks run in this order: "symbol" wins over everything, and "serif" means Times only
        // without "sans". So "SansSerif" becomes Helvetica, "Serif" Times-Roman and "Monospaced"
        // Courier; a null family ends as Helvetica.
        if (name.indexOf("symbol") >= 0) {
            return "Symbol";
        }
        if (name.indexOf("dingbats") >= 0 || name.indexOf("zapf") >= 0) {
            return "ZapfDingbats";
        }
        if (name.indexOf("courier") >= 0 || name.indexOf("mono") >= 0) {
            return "Courier" + (bold ? (italic ? "-BoldOblique" : "-Bold") : (italic ? "-Oblique" : ""));
        }
        if (name.indexOf("times") >= 0 || (name.indexOf("serif") >= 0 && name.indexOf("sans") < 0)) {
            return "Times-" + (bold ? (italic ? "BoldItalic" : "Bold") : (italic ? "Italic" : "Roman"));
        }
        return "Helvetica" + (bold ? (italic ? "-BoldOblique" : "-Bold") : (italic ? "-Oblique" : ""));
    }

    private StandardFont(String baseFont) {
        // Symbol and ZapfDingbats are measured by their own character codes, the other twelve by
        // Windows-1252 glyph names.
        symbolic = "Symbol".equals(baseFont) || "ZapfDingbats".equals(baseFont);
        InputStream in = StandardFont.class.getResourceAsStream(AFM_LOCATION + baseFont + ".afm");
        if (in == null) {
            throw new IllegalArgumentException("no standard font " + baseFont);
        }
        HashMap byName = new HashMap();
        boolean haveAscender = false;
        try {
            // ISO-8859-1 maps every byte to a char, so decoding never fails on the file's bytes.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("C ")) {
                    // C code ; WX width ; N name ; B ...
                    int code = -1;
                    int wx = 0;
                    String name = null;
                    StringTokenizer st = new StringTokenizer(line, ";");
                    while (st.hasMoreTokens()) {
                        StringTokenizer item = new StringTokenizer(st.nextToken());
                        if (!item.hasMoreTokens()) {
                            continue;
                        }
                        String key = item.nextToken();
                        if ("C".equals(key)) {
                            code = Integer.parseInt(item.nextToken());
                        } else if ("WX".equals(key)) {
                            wx = Integer.parseInt(item.nextToken());
                        } else if ("N".equals(key)) {
                            name = item.nextToken();
                        }
                    }
                    // Only symbolic fonts take widths by AFM code; text fonts look widths up by
                    // name below.
                    if (symbolic && code >= 0 && code < 256) {
                        widths[code] = wx;
                    }
                    // Glyphs listed with code -1 (outside the font's own encoding) are still
                    // recorded by name, which is how Windows-1252 codes reach them.
                    if (name != null) {
                        byName.put(name, Integer.valueOf(wx));
                    }
                } else if (line.startsWith("Ascender ")) {
                    // The value follows the 9-character "Ascender " key; Descender and FontBBox
                    // below are cut the same way. A malformed number throws NumberFormatException
                    // out of the constructor.
                    ascender = Integer.parseInt(line.substring(9).trim());
                    haveAscender = true;
                } else if (line.startsWith("Descender ")) {
                    descender = Integer.parseInt(line.substring(10).trim());
                } else if (line.startsWith("FontBBox ")) {
                    StringTokenizer st = new StringTokenizer(line.substring(9));
                    for (int i = 0; i < 4 && st.hasMoreTokens(); i++) {
                        bbox[i] = Integer.parseInt(st.nextToken());
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("can not read standard font " + baseFont + ": " + e.getMessage());
        }
        if (!haveAscender) {
            // Symbol and ZapfDingbats give only their bounding box
            ascender = bbox[3];
            descender = bbox[1];
        }
        if (!symbolic) {
            for (int code = 0; code < 256; code++) {
                // A code with no name, or a name the AFM lacks, gets width 0, which canEncode
                // reads as no glyph.
                Integer w = WIN_ANSI_NAMES[code] == null ? null : (Integer) byName.get(WIN_ANSI_NAMES[code]);
                widths[code] = w == null ? 0 : w.intValue();
            }
        }
    }

    /** @return the ascender in 1/1000 em */
    public int getAscender() {
        return ascender;
    }

    /** @return the descender in 1/1000 em, negative below the baseline */
    public int getDescender() {
        return descender;
    }

    /**
     * The code a character is written with, as the PDF writer writes standard-font text: en, em
     * and thin spaces and the direction marks as a space, zero-width (non-)joiners not at all,
     * U+0402 and U+2116 as the codes 136 and 185, anything else in Windows-1252 ('?' when it has
     * no code there). Symbol and ZapfDingbats take the low byte of the character.
     *
     * @return the code 0-255, or -1 when nothing is written
     */
    public int getCode(char c) {
        switch (c) {
            case '\u2002':
            case '\u2003':
            case '\u2009':
            case '\u200E':
            case '\u200F':
                return 32;
            case '\u200C':
            case '\u200D':
                return -1;
            case '\u0402':
                return 136;
            case '\u2116':
                return 185;
            default:
                break;
        }
        if (symbolic) {
            // Any character with the same low byte gets the same code, e.g. U+F041 and 'A' both
            // give 65.
            return c & 0xFF;
        }
        try {
            // Java writes '?' for a character Windows-1252 cannot encode, so such characters end
            // as code 63.
            byte[] b = String.valueOf(c).getBytes("WINDOWS-1252");
            return b.length == 0 ? -1 : b[0] & 0xFF;
        } catch (UnsupportedEncodingException e) {
            // Reached only when the runtime lacks Windows-1252: Latin-1 characters keep their
            // value, others become '?'.
            return c < 256 ? c : '?';
        }
    }

    /**
     * @return true when the character is written with its own glyph (not as '?')
     */
    public boolean canEncode(char c) {
        if (symbolic) {
            // A symbolic code has a glyph when the AFM gave it a width; characters from 256 on
            // never do.
            return c < 256 && widths[c] > 0;
        }
        int code = getCode(c);
        // Characters written as nothing, '?' itself and control characters count as encodable; any
        // other character that comes out as '?' does not.
        return code == -1 || c == '?' || (code != '?' && widths[code] > 0) || Character.isISOControl(c);
    }

    /**
     * @return the width of the character in 1/1000 em
     */
    public int getWidth(char c) {
        int code = getCode(c);
        // Characters written as nothing have width 0.
        return code < 0 ? 0 : widths[code];
    }

    /**
     * @return the width of the text in 1/1000 em
     */
    public int getWidth(String text) {
        int w = 0;
        // The sum is in 1/1000 em; at 12 pt a sum of 5000 is 5000 * 12 / 1000 = 60 pt.
        for (int i = 0; i < text.length(); i++) {
            w += getWidth(text.charAt(i));
        }
        return w;
    }
}
