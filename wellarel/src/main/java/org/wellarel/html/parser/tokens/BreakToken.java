package org.wellarel.html.parser.tokens;

/**
 * A line break in the source between two tags, or inside a style, script or svg body.
 */
public class BreakToken extends Token {

    public BreakToken() {
    }

    /**
     * Always a bare newline, so TokenList.toString() gives one line break per token.
     */
    public String toString() {
        return "\n";
    }
}
