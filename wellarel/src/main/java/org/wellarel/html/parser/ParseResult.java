package org.wellarel.html.parser;

import org.wellarel.html.parser.tokens.TokenList;

/**
 * The tokens of one document as HtmlTokenizer read them, before the tree repair.
 */
public class ParseResult {

    /**
     * Stands for each line break inside a comment.
     */
    public static String LINE_BREAK = "\n";

    private TokenList tokens;

    /**
     * The list is kept as given, so later changes to it show here.
     */
    public ParseResult(TokenList tokens) {
        this.tokens = tokens;
    }

    public TokenList getTokens() {
        return tokens;
    }
}
