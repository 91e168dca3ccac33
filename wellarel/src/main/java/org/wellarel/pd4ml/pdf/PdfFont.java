package org.wellarel.pd4ml.pdf;

/**
 * A font resource of the written document: one of the standard Type 1 fonts, text in
 * WinAnsiEncoding (Windows-1252, as drawTextLine writes it). The font registers itself with the
 * document under name + ":" + style.
 */
public class PdfFont {
    protected String name;
    protected int style;
    protected PdfDocument document;
    protected String resourceName;
    /**
     * -1 means writeFontObject has not run yet, so no object number is known.
     */
    protected int objectId = -1;

    public PdfFont(String name, int style, PdfDocument document) {
        // Standard fonts use name + ":" + style as their key. PdfTrueTypeFont prefixes "TT", so a
        // TrueType font with the same name and style gets a separate entry.
        this(name, style, document, name + ":" + style);
    }

    protected PdfFont(String name, int style, PdfDocument document, String key) {
        this.name = name;
        this.style = style;
        this.document = document;
        // The count is taken before addFont registers this font, so the first font becomes F1, the
        // second F2, and so on.
        this.resourceName = "F" + (document.fontsByName.size() + 1);
        document.addFont(key, this);
    }

    public String getFontName() {
        return name;
    }

    /**
     * Name of the font in the page resources, without the slash: F1, F2, ...
     */
    public String getResourceName() {
        return resourceName;
    }

    /**
     * The AWT style, appended to the font name in the page font keys.
     */
    public String getStyleSuffix() {
        return String.valueOf(style);
    }

    /**
     * The object the page resources refer to; -1 until writeFontObject.
     */
    public int getObjectId() {
        return objectId;
    }

    public void writeFontObject(int objectId) {
        this.objectId = objectId;
    }

    /**
     * Writes a Type 1 font dictionary for baseFont (null: this font's name) and returns its
     * number. Symbol and ZapfDingbats keep their built-in encodings.
     */
    public int getFontObjectId(String baseFont) {
        String fontName = baseFont == null ? name : baseFont;
        // Each call allocates and writes a new object. Calling twice for the same font writes two
        // dictionaries with different numbers.
        int number = document.allocateObject();
        StringBuffer buf = document.startObjectText(number);
        buf.append("/Type /Font\n/Subtype /Type1\n/BaseFont /").append(fontName).append("\n");
        // Only these two names skip /Encoding. Every other base font gets WinAnsiEncoding.
        if (!"Symbol".equals(fontName) && !"ZapfDingbats".equals(fontName)) {
            buf.append("/Encoding /WinAnsiEncoding\n");
        }
        buf.append(document.endObjectText());
        document.write(buf.toString());
        return number;
    }
}
