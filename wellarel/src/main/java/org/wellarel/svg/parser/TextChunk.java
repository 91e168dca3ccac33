package org.wellarel.svg.parser;

/**
 * A run of text drawn with one style.
 */
public class TextChunk {

    public TextStyle style;
    /**
     * Not final: TextElement appends to it while the chunk is still open.
     */
    public String text;

    public TextChunk(TextStyle style, String text) {
        this.style = style;
        this.text = text;
    }
}
