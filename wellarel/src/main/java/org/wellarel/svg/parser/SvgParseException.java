package org.wellarel.svg.parser;

/**
 * Thrown when SVG data can not be read or drawn.
 */
public class SvgParseException extends RuntimeException {

    /**
     * Unchecked, so the SAX handler methods can throw it without declaring it.
     */
    public SvgParseException(Exception cause) {
        super(cause);
    }
}
