package org.wellarel.html.parser.tokens;

/**
 * A comment or a declaration such as DOCTYPE. It is kept in the token list and ignored when
 * the document is built.
 */
public class MarkupToken extends Token {

    /**
     * The text between the delimiters.
     */
    public String text;

    public MarkupToken(String text) {
        this.text = text;
    }

    public String toString() {
        // Always rebuilt with "<!" and ">", whatever delimiters the source used.
        return "<!" + text + ">";
    }
}
