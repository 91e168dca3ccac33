/*
 * Builds the error raised when lexing fails, carrying a numeric reason code and a one-line
 * message. The detailed constructor formats the line, column, offending character or end of input,
 * and the preceding text through lexicalError, which runs both through escape. Because it extends
 * Error, it is unchecked and is not caught by catch (Exception).
 */
package org.wellarel.html.parser;

/**
 * Thrown by HtmlLexer when no token matches the input or when it is asked for a lexical state
 * that does not exist.
 */
public class LexerException extends Error {

    /**
     * Reason codes: 0 no token matches, 1 loop detected, 2 invalid lexical state.
     */
    int errorCode;

    /**
     * Message and reason are stored as given, with no check that the reason falls in the
     * documented range.
     */
    public LexerException(String message, int reason) {
        super(message);
        errorCode = reason;
    }

    public LexerException(boolean eofSeen, int lexState, int errorLine, int errorColumn,
            String errorAfter, char curChar, int reason) {
        // lexicalError must be static, because it runs inside the this(...) call, before the
        // instance exists.
        this(lexicalError(eofSeen, lexState, errorLine, errorColumn, errorAfter, curChar), reason);
    }

    /**
     * Non-printable characters are written as Java escapes, so the message stays on one line.
     */
    protected static final String escape(String str) {
        StringBuffer retval = new StringBuffer();
        char ch;
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
            // NUL characters are dropped and produce no output.
            case 0:
                continue;
            case '\b':
                retval.append("\\b");
                continue;
            case '\t':
                retval.append("\\t");
                continue;
            case '\n':
                retval.append("\\n");
                continue;
            case '\f':
                retval.append("\\f");
                continue;
            case '\r':
                retval.append("\\r");
                continue;
            case '\"':
                retval.append("\\\"");
                continue;
            case '\'':
                retval.append("\\\'");
                continue;
            case '\\':
                retval.append("\\\\");
                continue;
            default:
                if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                    String s = "0000" + Integer.toString(ch, 16);
                    retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                } else {
                    retval.append(ch);
                }
                continue;
            }
        }
        return retval.toString();
    }

    protected static String lexicalError(boolean eofSeen, int lexState, int errorLine,
            int errorColumn, String errorAfter, char curChar) {
        // When eofSeen is true, curChar is ignored and <EOF> is shown instead of the quoted
        // character and its code.
        return ("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : ("\"" + escape(String.valueOf(curChar)) + "\"") + " (" + (int) curChar + "), ")
                + "after : \"" + escape(errorAfter) + "\"");
    }
}
