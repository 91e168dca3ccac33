/*
 * Builds the message for tokenizer failures: the three-argument constructor turns the last
 * consumed token, the expected kind sequences and the kind names into an "Encountered ... Was
 * expecting" text, while the other constructors pass their message through unchanged.
 */
package org.wellarel.html.parser;

/**
 * Thrown by HtmlTokenizer. The message "ENCODING_CHANGE: " followed by a charset name is not an
 * error: it asks the caller to read the input again in that charset.
 */
public class ParseException extends Exception {

    /**
     * currentTokenVal is the last token consumed, and the offending token is its next one, so that
     * link must be set.
     */
    public ParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal,
            String[] tokenImageVal) {
        super(initialise(currentTokenVal, expectedTokenSequencesVal, tokenImageVal));
    }

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    /**
     * Builds "Encountered ... at line l, column c." with the expected token names.
     */
    private static String initialise(Token currentToken, int[][] expectedTokenSequences,
            String[] tokenImage) {
        // Each expected sequence becomes one line of kind names, and maxSize, the length of the
        // longest sequence, limits how many input tokens are echoed; for example, sequences {11}
        // and {14, 20} give maxSize 2.
        StringBuffer expected = new StringBuffer();
        int maxSize = 0;
        for (int i = 0; i < expectedTokenSequences.length; i++) {
            if (maxSize < expectedTokenSequences[i].length) {
                maxSize = expectedTokenSequences[i].length;
            }
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
            }
            expected.append("\n    ");
        }
        String retval = "Encountered \"";
        Token tok = currentToken.next;
        for (int i = 0; i < maxSize && tok != null; i++) {
            if (i != 0) {
                retval += " ";
            }
            // Kind 0 is end of input, so its name from tokenImage[0] ends the echo.
            if (tok.kind == 0) {
                retval += tokenImage[0];
                break;
            }
            retval += LexerException.escape(tok.image);
            tok = tok.next;
        }
        // With no next token there is no position to report, and only the closing quote is added.
        if (currentToken.next != null) {
            retval += "\" at line " + currentToken.next.beginLine + ", column "
                    + currentToken.next.beginColumn;
        } else {
            retval += "\"";
        }
        retval += ".\n";
        if (expectedTokenSequences.length == 1) {
            retval += "Was expecting:\n    ";
        } else {
            retval += "Was expecting one of:\n    ";
        }
        retval += expected.toString();
        return retval;
    }
}
