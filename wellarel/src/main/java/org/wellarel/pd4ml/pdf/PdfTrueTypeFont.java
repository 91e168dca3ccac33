package org.wellarel.pd4ml.pdf;

import org.wellarel.font.TrueType;

/**
 * A TrueType font resource, registered as "TT" + name + ":" + style. The text drawn with it is
 * collected, so only the glyphs in use are written when the document is closed.
 */
public class PdfTrueTypeFont extends PdfFont {
    private TrueType trueType;
    private boolean embed;
    /**
     * Each distinct char is stored once, in the order it was first drawn.
     */
    private StringBuffer usedText = new StringBuffer();

    public PdfTrueTypeFont(String name, int style, TrueType trueType, PdfDocument document, boolean embed) {
        super(name, style, document, "TT" + name + ":" + style);
        this.trueType = trueType;
        this.embed = embed;
    }

    public TrueType getTrueType() {
        return trueType;
    }

    /**
     * Every character drawn with this font so far, each once.
     */
    public String getUsedText() {
        return usedText.toString();
    }

    /**
     * Adds the characters of text not collected yet.
     */
    public void setUsedText(String text) {
        // null adds nothing. An empty string leaves the collection as it is.
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // This is a linear search over the collected chars. A surrogate pair is collected as
            // two separate chars.
            if (usedText.indexOf(String.valueOf(c)) < 0) {
                usedText.append(c);
            }
        }
    }
}
