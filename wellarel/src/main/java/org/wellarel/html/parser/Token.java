package org.wellarel.html.parser;

/**
 * One token of the lexer, linked to the following token through next. Tokens the lexer keeps
 * aside (whitespace inside a tag) hang on the next real token through specialToken.
 */
public class Token {

    /**
     * Index into TokenSource.TOKEN_IMAGES; 0 is end of input.
     */
    public int kind;

    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    public String image;

    public Token next;

    public Token specialToken;

    /**
     * Only kind and image are set; positions stay 0 and links null.
     */
    public static final Token newToken(int ofKind, String image) {
        Token t = new Token();
        t.kind = ofKind;
        t.image = image;
        return t;
    }

    public String toString() {
        return image;
    }
}
