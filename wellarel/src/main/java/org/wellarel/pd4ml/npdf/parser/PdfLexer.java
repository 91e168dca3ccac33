/*
 * Tokens are read straight from the shared ByteStream position, with no buffer of its own.
 * nextObject skips whitespace and comments, then picks a reader by the first byte: delimiters
 * become keywords, '<' and '(' start strings, and '/' starts a name. Any other run of regular
 * bytes is tried as a number, then as true, false or null, and otherwise becomes a keyword.
 * Backing up is done by decrementing stream.position, so each unread undoes exactly one read that
 * returned a byte.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.io.ByteArrayOutputStream;

import org.wellarel.pd4ml.npdf.parser.obj.PdfBoolean;
import org.wellarel.pd4ml.npdf.parser.obj.PdfEofToken;
import org.wellarel.pd4ml.npdf.parser.obj.PdfFloat;
import org.wellarel.pd4ml.npdf.parser.obj.PdfInteger;
import org.wellarel.pd4ml.npdf.parser.obj.PdfItem;
import org.wellarel.pd4ml.npdf.parser.obj.PdfKeyword;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNull;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.stream.ByteStream;

/**
 * Splits PDF bytes into tokens: numbers, names, strings, booleans, null and keywords (the
 * brackets, obj, R, stream, xref and the like). The lexer keeps no lookahead of its own: each
 * token is read from the current position of the stream, so the caller may move the position
 * between tokens.
 */
public class PdfLexer {
    /**
     * Public so the parser can move the position between tokens, for example to jump over stream
     * data.
     */
    public ByteStream stream;

    public PdfLexer(ByteStream stream) {
        this.stream = stream;
    }

    /**
     * The six PDF whitespace bytes: NUL, tab, LF, FF, CR and space.
     */
    public static boolean isWhitespace(int c) {
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    private static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']'
                || c == '{' || c == '}' || c == '/' || c == '%';
    }

    /**
     * Excluding negative values makes -1 (end of data) non-regular, so every word and name loop
     * stops at the end of input.
     */
    private static boolean isRegular(int c) {
        return c >= 0 && !isWhitespace(c) && !isDelimiter(c);
    }

    /**
     * Skips the end of line after the stream keyword and reads one byte more: afterwards the
     * byte before the position is the first byte of the stream data.
     */
    public void skipEol() {
        // With CRLF three bytes are consumed, with a lone CR or LF two, and with no line end one,
        // so the position always ends one past the first data byte.
        int c = stream.read();
        if (c == '\r') {
            c = stream.read();
        }
        if (c == '\n') {
            c = stream.read();
        }
    }

    /**
     * Skips whitespace and comments from the current position of the stream.
     */
    public void skipWhitespace() {
        int c;
        while ((c = stream.read()) != -1) {
            // A comment runs to the line end; the CR or LF that ends it is consumed here and the
            // loop goes on skipping.
            if (c == '%') {
                while ((c = stream.read()) != -1 && c != '\r' && c != '\n') {
                }
                continue;
            }
            if (!isWhitespace(c)) {
                // Step back so the next read returns this non-whitespace byte.
                stream.position--;
                return;
            }
        }
    }

    private void unread(int c) {
        // Nothing is stepped back for -1.
        if (c != -1) {
            stream.position--;
        }
    }

    public PdfItem nextObject() throws PdfException {
        skipWhitespace();
        int c = stream.read();
        switch (c) {
        case -1:
            // Every call at the end of data returns this same token again.
            return PdfEofToken.EOF;
        case '[':
            return PdfKeyword.of("[");
        case ']':
            return PdfKeyword.of("]");
        case '{':
            return PdfKeyword.of("{");
        case '}':
            return PdfKeyword.of("}");
        case '<': {
            int d = stream.read();
            if (d == '<') {
                return PdfKeyword.of("<<");
            }
            // A single '<' never becomes a keyword; the peeked byte is pushed back and read as the
            // first hex digit.
            unread(d);
            return readHexString();
        }
        case '>': {
            int d = stream.read();
            if (d == '>') {
                return PdfKeyword.of(">>");
            }
            unread(d);
            // Unlike '<', a lone '>' is returned as a keyword.
            return PdfKeyword.of(">");
        }
        case '(':
            return readLiteralString();
        case ')':
            return PdfKeyword.of(")");
        case '/':
            return readName();
        default:
            break;
        }
        // c cannot be -1 or a delimiter here, so the word holds at least one regular byte; each
        // byte maps to a char 0..255.
        StringBuffer sb = new StringBuffer();
        sb.append((char) c);
        while (isRegular(c = stream.read())) {
            sb.append((char) c);
        }
        unread(c);
        String word = sb.toString();
        char first = word.charAt(0);
        // A failed parse falls through to the keyword checks, so "1.2.3" or "-" becomes a keyword.
        if ((first >= '0' && first <= '9') || first == '+' || first == '-' || first == '.') {
            PdfItem number = parseNumber(word);
            if (number != null) {
                return number;
            }
        }
        if ("true".equals(word)) {
            return PdfBoolean.TRUE;
        }
        if ("false".equals(word)) {
            return PdfBoolean.FALSE;
        }
        if ("null".equals(word)) {
            return PdfNull.NULL;
        }
        return PdfKeyword.of(word);
    }

    /**
     * Words without '.' must parse as long: "12" gives PdfInteger 12 and "3000000000" is outside
     * int and gives PdfFloat 3.0E9. "1e5" makes Long.parseLong throw before the float branch is
     * reached, so null is returned.
     */
    private static PdfItem parseNumber(String word) {
        try {
            if (word.indexOf('.') < 0) {
                long v = Long.parseLong(word.startsWith("+") ? word.substring(1) : word);
                if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                    return new PdfInteger((int) v);
                }
            }
            return new PdfFloat(Float.parseFloat(word));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A name after '/': regular characters, #xx giving one byte.
     */
    private PdfItem readName() {
        StringBuffer sb = new StringBuffer();
        int c;
        while (isRegular(c = stream.read())) {
            if (c == '#') {
                // Both hex digits are read even when they are delimiters; Character.digit gives -1
                // for those.
                int hexHigh = Character.digit(stream.read(), 16);
                int hexLow = Character.digit(stream.read(), 16);
                if (hexHigh >= 0 && hexLow >= 0) {
                    sb.append((char) (hexHigh * 16 + hexLow));
                    continue;
                }
                // Invalid escape: step back over the two bytes so they are read again as plain
                // characters and '#' is kept. "/A#zz" gives "A#zz", while "/A#20B" gives "A B".
                stream.position -= 2;
            }
            sb.append((char) c);
        }
        unread(c);
        return new PdfName(sb.toString());
    }

    /**
     * A hex string after '<': whitespace is skipped, an odd last digit counts as followed by 0.
     */
    private PdfItem readHexString() throws PdfException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int hi = -1;
        int c;
        while ((c = stream.read()) != '>') {
            if (c == -1) {
                throw new PdfException("end of file inside hex string");
            }
            // Non-hex bytes, including whitespace, are skipped. "<4142 4>" gives the bytes 0x41
            // 0x42 0x40.
            int d = Character.digit(c, 16);
            if (d < 0) {
                continue;
            }
            if (hi < 0) {
                hi = d;
            } else {
                out.write(hi * 16 + d);
                hi = -1;
            }
        }
        if (hi >= 0) {
            out.write(hi * 16);
        }
        // The true flag records that the string came from the hex form.
        return new PdfString(out.toByteArray(), true);
    }

    /**
     * A literal string after '(': balanced parentheses, backslash escapes (\n \r \t \b \f, \ddd
     * octal, a backslash before a line end joins the lines). Other bytes are kept as they are.
     */
    private PdfItem readLiteralString() throws PdfException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Depth counts unescaped parentheses, so "(a(b)c)" yields a(b)c with the inner pair kept.
        int depth = 1;
        int c;
        while (true) {
            c = stream.read();
            if (c == -1) {
                throw new PdfException("end of file inside string");
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (--depth == 0) {
                    break;
                }
            } else if (c == '\\') {
                // An escaped '(' or ')' reaches the default case and is written without changing
                // depth, since depth was tested on the backslash.
                c = stream.read();
                switch (c) {
                case 'n':
                    c = '\n';
                    break;
                case 'r':
                    c = '\r';
                    break;
                case 't':
                    c = '\t';
                    break;
                case 'b':
                    c = '\b';
                    break;
                case 'f':
                    c = '\f';
                    break;
                // Backslash-CR-LF and backslash-CR are both dropped, joining the lines.
                case '\r':
                    c = stream.read();
                    if (c != '\n') {
                        unread(c);
                    }
                    continue;
                case '\n':
                    continue;
                case -1:
                    throw new PdfException("end of file inside string");
                // An unknown escape such as \q writes just the q; "\\" writes one backslash.
                default:
                    // Up to three octal digits: "\101" gives 0x41, and "\0a" gives 0 followed by
                    // 'a'.
                    if (c >= '0' && c <= '7') {
                        int v = c - '0';
                        for (int i = 0; i < 2; i++) {
                            c = stream.read();
                            if (c >= '0' && c <= '7') {
                                v = v * 8 + (c - '0');
                            } else {
                                unread(c);
                                break;
                            }
                        }
                        // Masking keeps one byte: "\777" is 511, stored as 0xFF.
                        c = v & 0xff;
                    }
                    break;
                }
            }
            out.write(c);
        }
        // The false flag marks the literal form.
        return new PdfString(out.toByteArray(), false);
    }
}
