package org.wellarel.css;

/**
 * One syntax problem found by the CSS parser, with the line it was found on (counted from 1).
 */
public class ParseError
{
    private int line;
    private String message;

    public ParseError(int line, String message) {
        this.line = line;
        this.message = message;
    }

    /**
     * Gives the line number and message. source is the text that was parsed, or a note on where
     * it came from; when it holds the reported line, that line is shown after the message.
     */
    public String describe(String source) {
        String text = "line " + line + ": " + message;
        if (source != null) {
            // Splits on any line ending; the -1 limit keeps trailing empty lines so line numbers
            // stay aligned.
            String[] lines = source.split("\r\n|\r|\n", -1);
            // A line of 0 or past the end of the text shows the message alone.
            if (line >= 1 && line <= lines.length) {
                text += " [" + lines[line - 1].trim() + "]";
            }
        }
        return text;
    }
}
