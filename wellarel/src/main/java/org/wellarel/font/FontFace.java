package org.wellarel.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;

/**
 * Metrics of the font a piece of text is laid out and written with. A face is either a TrueType
 * font from the font directory (found through the FontRegistry) or one of the standard PDF
 * fonts; for the standard fonts the widths of the PDF font (AFM) are used when the document is
 * written as PDF, and the metrics of the matching Java font otherwise.
 *
 */

public class FontFace extends FontMetrics {

    /** graphics context the Java metrics of the standard fonts are taken from */
    private static Graphics2D measureGraphics = null;

    private String name;
    private String familyName;
    private int style;
    private int size;

    /** the TrueType the face is read from, null for a standard font */
    private TrueType trueType = null;

    /** the standard PDF font, used when the face is measured for PDF output */
    private StandardFont standardFont = null;

    /** the Java metrics of a standard font outside PDF output */
    private FontMetrics screenMetrics = null;

    /** the face this one was made to replace (it lacked glyphs of the language) */
    private FontFace fallback = null;

    /**
     * A TrueType face from the font directory: the first of the families the FontRegistry
     * finds in the style, preferring one that has glyphs for the letters of lang.
     *
     * @param families CSS font family names, in order of preference
     * @param style    java.awt.Font style bits
     * @param size     font size
     * @param ttfDir   the registered font directory
     * @param embed    the font is embedded in the output
     * @param pdfa     PDF/A output (fonts are always embedded)
     * @param lang     sample of the text to show, or null
     * @throws FileNotFoundException when the directory has none of the families in the style
     */
    public FontFace(String[] families, int style, int size, String ttfDir, boolean embed, boolean pdfa, String lang) throws FileNotFoundException {
        // FontMetrics gets no font here. The font field is set once a face is chosen, before the
        // constructor returns normally.
        super(null);
        this.style = style;
        this.size = size;

        Font firstFont = null;
        TrueType firstTrueType = null;
        String firstFamily = null;
        // The first family whose font shows every letter of lang wins. If none does, the first
        // family that loaded at all is kept. Example: with {"A","B"} where only B has the letters,
        // B is taken; where neither has them, A is.
        for (int i = 0; families != null && i < families.length; i++) {
            if (families[i] == null) {
                continue;
            }
            // Each family is looked up on its own without the default-font fallback, so a family
            // the directory lacks is skipped rather than replaced.
            Font f = FontRegistry.getFont(ttfDir, new String[]{families[i]}, style, size, embed || pdfa, false);
            if (f == null) {
                continue;
            }
            // A font counts only while its TrueType is still in the registry cache.
            TrueType tt = FontRegistry.getCachedTrueType(f.getName().toLowerCase());
            if (tt == null) {
                continue;
            }
            if (lang == null || showsLetters(tt, lang)) {
                firstFont = f;
                firstTrueType = tt;
                firstFamily = families[i];
                break;
            }
            if (firstFont == null) {
                firstFont = f;
                firstTrueType = tt;
                firstFamily = families[i];
            }
        }
        if (firstFont == null) {
            throw new FileNotFoundException("no TrueType font for " + familyList(families) + " in " + ttfDir);
        }
        font = firstFont;
        trueType = firstTrueType;
        name = firstFont.getName();
        // familyName keeps the family as asked for, trimmed, not the font's own name.
        familyName = firstFamily.trim();
    }

    /**
     * A standard PDF font: Helvetica, Times, Courier, Symbol or ZapfDingbats, chosen by the first
     * family that maps to one of them (Helvetica when none does).
     *
     * @param families CSS font family names, in order of preference
     * @param style    java.awt.Font style bits
     * @param size     font size
     * @param embed    measured for PDF output
     */
    public FontFace(String[] families, int style, int size, boolean embed) {
        super(null);
        this.style = style;
        this.size = size;

        // The loop stops at the first family that maps, once name is no longer null. Null entries
        // and unknown names are passed over.
        for (int i = 0; families != null && i < families.length && name == null; i++) {
            if (families[i] == null) {
                continue;
            }
            String family = families[i].trim();
            String lower = family.toLowerCase();
            // These two are tested first because mapFamilyName only maps to Helvetica, Times New
            // Roman or Courier New.
            if (lower.equals("symbol")) {
                name = "Symbol";
            } else if (lower.equals("zapfdingbats") || lower.equals("zapf dingbats") || lower.equals("dingbats")) {
                name = "ZapfDingbats";
            } else {
                name = FontRegistry.mapFamilyName(family);
            }
            if (name != null) {
                familyName = family;
            }
        }
        if (name == null) {
            name = "Helvetica";
            familyName = name;
        }

        // ZapfDingbats is the only name left for Dialog.
        String javaName = "Dialog";
        if ("Helvetica".equals(name)) {
            javaName = "SansSerif";
        } else if ("Times New Roman".equals(name) || "Symbol".equals(name)) {
            javaName = "Serif";
        } else if ("Courier New".equals(name)) {
            javaName = "Monospaced";
        }
        font = new Font(javaName, style, size);
        // embed decides the source: with it the PDF widths are used and screenMetrics stays null;
        // without it the Java metrics are used.
        if (embed) {
            standardFont = StandardFont.getFont(StandardFont.getBaseFontName(name, style));
        } else {
            screenMetrics = getMeasureGraphics().getFontMetrics(font);
        }
    }

    /**
     * Synchronized so that concurrent first calls share one 1x1 image graphics, which is only used
     * to get FontMetrics.
     */
    private static synchronized Graphics2D getMeasureGraphics() {
        if (measureGraphics == null) {
            measureGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        }
        return measureGraphics;
    }

    private static String familyList(String[] families) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; families != null && i < families.length; i++) {
            buf.append(i > 0 ? ", " : "").append(families[i]);
        }
        return buf.toString();
    }

    /**
     * @return true when the TrueType has a glyph for every letter of the text
     */
    private static boolean showsLetters(TrueType tt, String text) {
        // Walks code points, so a surrogate pair is checked as one character. Only letters count,
        // and empty text gives true.
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isLetter(c) && !tt.hasGlyph(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the name the PDF writer knows the face by: the font name of a TrueType face, the
     *         standard family ("Helvetica", "Times New Roman", "Courier New", "Symbol",
     *         "ZapfDingbats") otherwise
     */
    public String getName() {
        return name;
    }

    /**
     * @return the family name the face was found under
     */
    public String getFamilyName() {
        return familyName;
    }

    public int getStyle() {
        return style;
    }

    public float getSize() {
        return size;
    }

    public TrueType getTrueType() {
        return trueType;
    }

    /**
     * @return the font file the face comes from, null for a standard font
     */
    public Object getFontSource() {
        return trueType;
    }

    /**
     * @return true when bold is asked for and the face is not bold itself, so bold has to be
     *         made by the output
     */
    public boolean isBold() {
        // Example: BOLD asked of a TrueType that is bold itself gives false; BOLD on a standard
        // font gives true.
        return (style & Font.BOLD) != 0 && (trueType == null || !trueType.isBold());
    }

    /**
     * @return true when italic is asked for and the face is not italic itself, so it has to be
     *         slanted by the output
     */
    public boolean isItalic() {
        return (style & Font.ITALIC) != 0 && (trueType == null || !trueType.isItalic());
    }

    /**
     * @return the width of the text in layout units, unrounded
     */
    public float measureWidth(String text) {
        if (trueType != null) {
            int w = 0;
            for (int i = 0; i < text.length(); ) {
                int c = text.codePointAt(i);
                i += Character.charCount(c);
                w += trueType.getCharWidth(c);
            }
            // Example: 1000 units at size 12 and 2048 units per em gives 12000/2048, about 5.86.
            return w * (float) size / trueType.getUnitsPerEm();
        }
        if (standardFont != null) {
            // Standard font widths are in thousandths of the size: 556 at size 10 gives 5.56.
            return standardFont.getWidth(text) * (float) size / 1000f;
        }
        return screenMetrics.stringWidth(text);
    }

    public int stringWidth(String str) {
        // Rounded on every call, so the stringWidth values of the pieces may not add up to that of
        // the whole text.
        return Math.round(measureWidth(str));
    }

    public int charWidth(char ch) {
        return Math.round(measureWidth(String.valueOf(ch)));
    }

    /**
     * @return the longest start of the text that fits into width, cut before a white space where
     *         one fits; at least one character of a non-empty text, so a caller that draws the
     *         rows one by one always moves on
     */
    public String wrapLine(String text, int width) {
        // Text that fits, the empty text included, is returned whole.
        if (measureWidth(text) <= width) {
            return text;
        }
        // end starts at 1, so the first character is kept even when it alone is wider than width.
        int end = Math.min(1, text.length());
        int lastBreak = -1;
        // Grows the prefix one character at a time while it fits. Index 0 is never recorded as a
        // break, so a cut never gives an empty line. Example: if "ab c" fits, "ab cd" gives "ab".
        for (int i = 1; i < text.length() && measureWidth(text.substring(0, i + 1)) <= width; i++) {
            end = i + 1;
            if (Character.isWhitespace(text.charAt(i))) {
                lastBreak = i;
            }
        }
        return text.substring(0, lastBreak > 0 ? lastBreak : end);
    }

    public int getAscent() {
        if (trueType != null) {
            // Example: ascender 1854 at size 12 and 2048 units per em gives 10.86, rounded to 11.
            return Math.round(trueType.getAscender() * (float) size / trueType.getUnitsPerEm());
        }
        if (standardFont != null) {
            return Math.round(standardFont.getAscender() * (float) size / 1000f);
        }
        return screenMetrics.getAscent();
    }

    public int getDescent() {
        if (trueType != null) {
            // The descender is negative in font units; it is negated to give a downward distance.
            return Math.round(-trueType.getDescender() * (float) size / trueType.getUnitsPerEm());
        }
        if (standardFont != null) {
            return Math.round(-standardFont.getDescender() * (float) size / 1000f);
        }
        return screenMetrics.getDescent();
    }

    public int getLeading() {
        if (trueType != null) {
            return Math.round(trueType.getLineGap() * (float) size / trueType.getUnitsPerEm());
        }
        if (standardFont != null) {
            // Standard fonts have no line gap here.
            return 0;
        }
        return screenMetrics.getLeading();
    }

    /**
     * @return true when every character of the text is shown with a glyph of this face
     */
    public boolean canDisplay(String text) {
        if (trueType != null) {
            for (int i = 0; i < text.length(); ) {
                int c = text.codePointAt(i);
                i += Character.charCount(c);
                // Control characters such as tab or newline need no glyph in a TrueType face. The
                // standard-font branch checks every char, controls included.
                if (!Character.isISOControl(c) && !trueType.hasGlyph(c)) {
                    return false;
                }
            }
            return true;
        }
        if (standardFont != null) {
            for (int i = 0; i < text.length(); i++) {
                if (!standardFont.canEncode(text.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        // canDisplayUpTo returns -1 when every character can be shown.
        return font.canDisplayUpTo(text) < 0;
    }

    /**
     * @param lang sample text of the language
     * @return true when the face has glyphs for its letters (digits, blanks and punctuation are
     *         not asked for)
     */
    public boolean supportsLanguage(String lang) {
        if (trueType != null) {
            return showsLetters(trueType, lang);
        }
        // Checks single chars. A surrogate half is not a letter, so letters outside the BMP are
        // not asked for in this branch.
        for (int i = 0; i < lang.length(); i++) {
            char c = lang.charAt(i);
            if (Character.isLetter(c) && !canDisplay(String.valueOf(c))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param fallback the face this one replaces
     */
    public void setFallback(FontFace fallback) {
        this.fallback = fallback;
    }

    /**
     * @return the face this one replaces, null when it replaces none
     */
    public FontFace getSourceMetrics() {
        return fallback;
    }
}
