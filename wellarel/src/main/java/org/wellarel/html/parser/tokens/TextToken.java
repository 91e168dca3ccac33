package org.wellarel.html.parser.tokens;

/**
 * A run of text between tags. Entities are still encoded as in the source; TokenNormalizer
 * decodes them.
 */
public class TextToken extends Token {

    public String text;

    /**
     * True for text read inside an svg, script or style body, where no tags are recognized.
     */
    public boolean cdata;

    public TextToken(String text, boolean cdata) {
        this.text = text;
        this.cdata = cdata;
    }

    /**
     * The text as read, entities still encoded.
     */
    public String toString() {
        return text;
    }
}
