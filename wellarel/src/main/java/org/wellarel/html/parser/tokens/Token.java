package org.wellarel.html.parser.tokens;

/**
 * A piece of the HTML document as the tokenizer hands it on: a tag, a run of text, a line
 * break, a comment or declaration, or the whole of a style or script element.
 */
public abstract class Token {
}
