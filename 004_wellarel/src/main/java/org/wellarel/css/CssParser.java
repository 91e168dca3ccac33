/*
 * A hand-written recursive-descent CSS reader. It pulls characters one at a time from a reader
 * that supports mark and reset, and it counts lines so each recorded error carries a position.
 * Every look-ahead is a markPosition, readChar, rewind sequence that restores the line counter
 * along with the reader. Public entry points reset the line and error state and then descend
 * through readRules, the selector readers (readSelectorList, readComplexSelector,
 * readCompoundSelector) and the declaration readers (readBlock, readDeclarations, readValueList,
 * readTerm). Errors are collected rather than thrown, and the reader resumes at the next
 * statement. Prefixes declared by @namespace live in parser state and are consulted by later
 * selectors, so rule order matters.
 */
package org.wellarel.css;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.wellarel.css.util.Evaluator;

/**
 * Parses CSS style sheets, selectors, declaration blocks and property values.
 */
public class CssParser {

    String sourceName;
    Reader reader;
    /**
     * One-based line counter; readChar increments it on each '\n' unless suppressLines is set, and
     * addError stamps it on every recorded error.
     */
    int line;
    /**
     * When true, readChar reads newlines without counting them; saved and restored with the reader
     * position.
     */
    boolean suppressLines;
    /**
     * Line counter snapshot taken by markPosition and restored by rewind; there is only one slot,
     * so a newer mark overwrites the older one, just as the reader keeps only one mark.
     */
    int savedLine;
    boolean savedSuppressLines;
    /**
     * Created lazily on the first error, so getErrors returns null until something has gone wrong.
     */
    Vector errors;
    String defaultNamespace;
    Hashtable namespaces = new Hashtable();
    /**
     * When set, every url(...) term is handed to it and its result replaces the plain UrlTerm.
     */
    UrlResolver resolver;
    /**
     * When set, each declaration value passes through it before being stored in a rule.
     */
    Evaluator evaluator;
    /**
     * Media filter flags read by readMediaTypes: with the defaults, "screen" passes and "print"
     * does not.
     */
    private boolean printMedia = false;
    private boolean screenMedia = true;


    private static byte[] UTF8_BOM = {
            (byte) 0xEF, (byte) 0xBB, (byte) 0xBF
    };

    private static byte[] UTF16_BE_BOM = {
            (byte) 0xFE, (byte) 0xFF
    };

    private static byte[] UTF16_LE_BOM = {
            (byte) 0xFF, (byte) 0xFE
    };

    private static byte[] ENCODED_BYTES = {
            (byte) '(', (byte) '?', (byte) 'D', (byte) '=',
            (byte) 'H', (byte) 'I', (byte) 'A', (byte) 'J',
            (byte) 0x14, (byte) 0x16
    };

    /**
     * Uses the field defaults, so screen media is accepted and print media is rejected.
     */
    public CssParser() {
    }


    public CssParser(boolean screenMedia, boolean printMedia) {
        this.screenMedia = screenMedia;
        this.printMedia = printMedia;
    }


    /**
     * Installing an evaluator makes readDeclarations store evaluated results instead of raw terms,
     * including expanding map results into several properties.
     */
    public void setEvaluator(Evaluator evaluator) {
        this.evaluator = evaluator;
    }


    /**
     * Records an error at the current line, which is the line of the last character consumed.
     */
    private void addError(String message) {
        addErrorAt(line, message);
    }

    /**
     * Used directly when the error belongs to an earlier line, such as the start of an
     * unterminated url( or at-rule.
     */
    private void addErrorAt(int atLine, String message) {
        if (errors == null) {
            errors = new Vector();
        }
        errors.add(new ParseError(atLine, message));
    }

    /**
     * Resets the line counter and errors for a fresh input stream.
     */
    private void setInput(Reader r) throws IOException {
        line = 1;
        if (errors != null) {
            errors.clear();
        }
        sourceName = null;
        // All look-ahead depends on mark and reset, so a reader without mark support is wrapped in
        // a BufferedReader.
        if (r.markSupported()) {
            this.reader = r;
        } else {
            this.reader = new BufferedReader(r);
        }
    }


    /**
     * The readAhead value is the mark limit: callers pass the exact number of characters they will
     * read before a possible rewind (1 for a peek, 2 or 3 for short sequences).
     */
    private void markPosition(int readAhead) throws IOException {
        this.reader.mark(readAhead);
        savedLine = line;
        savedSuppressLines = suppressLines;
    }

    /**
     * Returns -1 at end of input; every caller must test for a negative value before treating the
     * result as a character.
     */
    private int readChar() throws IOException {
        int c = this.reader.read();
        if (c == '\n' && !suppressLines) {
            line++;
        }
        return c;
    }

    /**
     * Only valid after a markPosition whose read-ahead limit was not exceeded; restores reader,
     * line and line suppression together.
     */
    private void rewind() throws IOException {
        this.reader.reset();
        line = savedLine;
        suppressLines = savedSuppressLines;
    }

    private void skipComment() throws IOException {
        while (true) {
            int ch = readChar();
            if (ch < 0) {
                break;
            }
            while (ch == '*') {
                ch = readChar();
                if (ch == '/' || ch < 0) {
                    return;
                }
            }
        }
    }


    /**
     * Returns the next significant character without consuming it, but permanently consumes any
     * whitespace and comments before it. At end of input it returns -1.
     */
    private int peekNonSpace() throws IOException {
        for (; ; ) {
            // The mark is renewed on each pass, so the final rewind lands exactly on the returned
            // character.
            markPosition(1);
            int ch = readChar();
            if (ch < 0) {
                return ch;
            }
            if (ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t' && ch != '\f') {
                switch (ch) {
                    case '/':
                        rewind();
                        markPosition(2);
                        readChar();
                        if (readChar() == '*') {
                            skipComment();
                            continue;
                        }
                        rewind();
                        return ch;
                    default:
                        rewind();
                        return ch;
                }
            }

        }
    }


    /**
     * Consumes a value that ends either at the first ';' before any '(' or just after the ')' that
     * balances the first '('. For "progid:X.Y(opacity=50)" it stops right after the ')'. Quoted
     * text does not count parentheses, escapes are consumed whole, and comments are skipped.
     */
    private void skipUntilSemicolon() throws IOException {
        boolean open = false;
        int depth = 0;
        char quote = 0;
        // The loop runs until a parenthesis group has opened and closed again (depth back to
        // zero), or it returns early on ';' or end of input.
        while (open == false || depth > 0) {
            int ch = readChar();
            if (ch < 0) {
                return;
            }
            switch (ch) {
                // A raw line break ends any open quote, so an unclosed string cannot swallow the
                // rest of the sheet.
                case '\n':
                case '\r':
                    quote = 0;
                    break;
                case '(':
                    if (quote == 0) {
                        depth++;
                        open = true;
                    }
                    continue;
                case ')':
                    if (quote == 0) {
                        depth--;
                    }
                    continue;
                case '\\':
                    readEscape();
                    continue;
                case '"':
                case '\'':
                    if (quote == ch) {
                        quote = 0;
                    } else if (quote == 0) {
                        quote = (char) ch;
                    }
                    continue;
                case '/':
                    if (quote == 0) {
                        markPosition(1);
                        ch = readChar();
                        if (ch == '*') {
                            skipComment();
                        } else {
                            rewind();
                        }
                        continue;
                    }
                    quote = 0;
                    break;
                // Once a parenthesis has opened, a ';' is just content and falls through to
                // continue.
                case ';':
                    if (open == false) {
                        return;
                    }
                default:
                    continue;
            }
        }
    }

    private void skipStatement(boolean inside) throws IOException {
        int depth = inside ? 1 : 0;
        char quote = 0;
        // The depth test applies only once a block has been entered; before that, only a top-level
        // ';' or end of input ends the skip.
        while (!inside || depth > 0) {
            int ch = readChar();
            if (ch < 0) {
                return;
            }
            switch (ch) {
                case '\n':
                case '\r':
                    quote = 0;
                    break;
                // Braces inside quotes do not change depth.
                case '{':
                    if (quote == 0) {
                        depth++;
                        inside = true;
                    }
                    continue;
                case '}':
                    if (quote == 0) {
                        depth--;
                    }
                    continue;
                case '\\':
                    readEscape();
                    continue;
                case '"':
                case '\'':
                    if (quote == ch) {
                        quote = 0;
                    } else if (quote == 0) {
                        quote = (char) ch;
                    }
                    continue;
                case '/':
                    if (quote == 0) {
                        markPosition(1);
                        ch = readChar();
                        if (ch == '*') {
                            skipComment();
                        } else {
                            rewind();
                        }
                        continue;
                    }
                    break;
                // A ';' inside a block is part of the skipped content and falls through to
                // continue.
                case ';':
                    if (inside == false) {
                        return;
                    }
                default:
                    continue;
            }
        }
    }


    /**
     * Returns the digit value 0 to 15 for an ASCII hex character in either case, and -1 for
     * anything else, including -1 at end of input.
     */
    private int hexValue(int c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        if ('a' <= c && c <= 'f') {
            return c - 'a' + 10;
        }
        if ('A' <= c && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }


    /**
     * Decodes the character after a backslash, which is already consumed. A line break returns 0,
     * which callers treat as "append nothing", so a hex escape that evaluates to zero is dropped
     * the same way. A non-hex character returns itself, and end of input returns -1. Hex escapes
     * take the first digit plus up to six more, and one following space or line break is consumed
     * as the terminator. For example, "\41 x" returns 65 and leaves "x" unread.
     */
    private int readEscape() throws IOException {
        int ch = readChar();
        if (ch == '\n') {
            return 0;
        }
        // CR LF after a backslash is one line break, so the LF is consumed too; a lone CR rewinds
        // the peeked character.
        if (ch == '\r') {
            markPosition(1);
            if (readChar() != '\n') {
                rewind();
            }
            return 0;
        }
        // A non-hex character such as a quote or ')' is returned as is, which lets strings and
        // names contain otherwise special characters.
        if (hexValue(ch) < 0) {
            return ch;
        }
        int result = hexValue(ch);
        for (int i = 0; i < 6; i++) {
            markPosition(1);
            ch = readChar();
            if (ch < 0) {
                return result;
            }
            // A space or LF terminator is consumed and not included in the result.
            if (ch == ' ' || ch == '\n') {
                break;
            }
            if (ch == '\r') {
                markPosition(1);
                if (readChar() != '\n') {
                    rewind();
                }
                break;
            }
            int h = hexValue(ch);
            if (h < 0) {
                rewind();
                break;
            }
            // Each further digit shifts in four bits: "\4 1" stops at the space and gives 4, while
            // "\41" gives 0x41.
            result = result << 4 | h;
        }
        return result;
    }

    private String readIdentifier() throws IOException {
        return readName(0);
    }


    /**
     * Reads a name made of ASCII letters, digits, '-', '_', any character at or above 0x80, and
     * escaped characters. With mode 1 (font-family values), spaces are accepted too, so "Times New
     * Roman" becomes one name, including any trailing space before a comma. The name ends at the
     * first other character, which is rewound and left unread. The method returns null with an
     * error when nothing was read.
     */
    private String readName(int mode) throws IOException {
        StringBuffer buff = new StringBuffer();
        for (; ; ) {
            markPosition(1);
            int ch = readChar();
            if (ch < 0) {
                if (buff.length() > 0) {
                    break;
                }
                addError("unexpected end of code");
                return null;
            }
            // Escapes are decoded into the name; a line continuation (result 0) contributes
            // nothing.
            if (ch == '\\') {

                ch = readEscape();
                if (ch == 0) {
                    continue;
                }
                if (ch < 0) {
                    addError("unexpected end of code");
                    return null;
                }
            } else if (('a' > ch || ch > 'z') &&
                    ('A' > ch || ch > 'Z') &&
                    ('0' > ch || ch > '9') &&
                    ch != '-' && ch != '_' && ch < 0x0080 &&
                    (mode != 1 || ch != ' ')) {
                // The terminating character is rewound so the caller sees it next.
                rewind();
                if (buff.length() == 0) {
                    addError("name expected");
                    return null;
                }
                break;
            }
            buff.append((char) ch);
        }
        return buff.toString();
    }

    /**
     * Expects to be positioned on the opening quote and reads up to the same quote character, so
     * the other quote kind is ordinary content. End of input returns what was read without an
     * error. A raw line break records an error and returns the partial text.
     */
    private String readString() throws IOException {
        int endChar = readChar();
        if (endChar != '\'' && endChar != '"') {
            addError("unterminated string");
            return null;
        }
        StringBuffer buff = new StringBuffer();
        for (; ; ) {
            int ch = readChar();
            // The closing quote is consumed and not included.
            if (ch < 0 || ch == endChar) {
                break;
            }
            if (ch == '\\') {
                ch = readEscape();
                if (ch == 0) {
                    continue;
                }
                if (ch < 0) {
                    return null;
                }
                buff.append((char) ch);
                continue;
            }
            // readChar has already counted the newline, so the error is placed on the previous
            // line, where the string started.
            if (ch == '\n' || ch == '\r') {
                addErrorAt(line - 1, "unterminated string");
                break;
            }
            buff.append((char) ch);
        }
        return buff.toString();
    }

    private Term readValue() throws IOException {
        return readTerm(0);
    }


    /**
     * Reads one term: a color, string, number or dimension, keyword, url() or function call. The
     * type selects context: 0 is a plain value, 1 is font-family (names keep spaces), 2 is the
     * font shorthand (commas do not split space lists), and 3 is function arguments ('='
     * separates).
     */
    private Term readTerm(int type) throws IOException {
        int ch = peekNonSpace();
        // In font and function contexts, a leading comma left by the enclosing list is consumed
        // here, so the term after it is read normally.
        if (type >= 2 && ch == ',') {
            readChar();
            ch = peekNonSpace();
        }
        switch (ch) {
            // A hex color takes up to six digits; only three or six are valid.
            case '#':
                readChar();
                int n = 0;
                int count = 0;
                while (count < 6) {
                    markPosition(1);
                    int h = hexValue(readChar());
                    if (h < 0) {
                        rewind();
                        break;
                    }
                    n = n << 4 | h;
                    count++;
                }
                if (count == 3) {

                    // Three digits expand by doubling each nibble: "#abc" gives n = 0xabc, r =
                    // 0xa, g = 0xb, b = 0xc, and n becomes 0xaabbcc.
                    int b = n & 15;
                    int g = n >> 4 & 15;
                    int r = n >> 8 & 15;
                    n = r << 20 | r << 16 | g << 12 | g << 8 | b << 4 | b;
                } else if (count != 6) {
                    addError("invalid color specification");
                    return null;
                }
                return new ColorTerm(n);
            case '\'':
            case '"':
                return new StringTerm(readString());
            // Two characters of look-ahead decide whether a '-' starts a number ("-5", "-.5") or a
            // name ("-foo").
            default:
                markPosition(2);
                readChar();
                int ch2 = readChar();
                rewind();
                if (('0' <= ch && ch <= '9') || ch == '.' ||
                        ch == '-' && (('0' <= ch2 && ch2 <= '9') || ch2 == '.')) {
                    StringBuffer buff = new StringBuffer();
                    buff.append((char) ch);
                    ch = readChar();
                    // The first character is consumed here; a leading '.' already counts as the
                    // one allowed decimal point.
                    boolean dot = ch == '.';
                    for (; ; ) {
                        markPosition(1);
                        ch = readChar();
                        if (ch == '.') {
                            if (dot) {
                                addError("invalid number syntax");
                                return null;
                            }
                            dot = true;
                        } else if ('0' > ch || ch > '9') {
                            // The numeral becomes a Double if it contains a dot and an Integer
                            // otherwise, so "2" and "2.0" yield different number types; "." alone
                            // fails to parse and is reported.
                            Number num;
                            try {
                                if (dot) {
                                    num = new Double(buff.toString());
                                } else {
                                    num = new Integer(buff.toString());
                                }
                            } catch (Exception e) {
                                addError("invalid number syntax");
                                return null;
                            }
                            // A '%' is consumed and produces a percentage: "50%" gives a
                            // DimensionTerm of 50.0 with unit "%".
                            if (ch == '%') {
                                return new DimensionTerm(num.doubleValue(), "%");
                            }
                            // A letter after the digits is rewound and read as a unit name. It is
                            // compared before lowercasing, and an unlisted unit still yields a
                            // DimensionTerm, with an error recorded. For example, "1.5em" gives
                            // 1.5 with unit "em".
                            if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')) {
                                rewind();
                                String unit = readIdentifier();
                                if ("px".equals(unit) || "pt".equals(unit) ||
                                        "em".equals(unit) || "ex".equals(unit) ||
                                        "cm".equals(unit) || "mm".equals(unit) ||
                                        "in".equals(unit) || "pa".equals(unit) ||
                                        "pc".equals(unit)) {
                                    return new DimensionTerm(num.doubleValue(), unit.toLowerCase());
                                }
                                addError("unknown unit: " + unit);
                                return new DimensionTerm(num.doubleValue(), unit.toLowerCase());
                            }
                            // Any other character ends the number and is left unread, so "10,"
                            // yields NumberTerm 10 with the comma pending.
                            rewind();
                            return new NumberTerm(num);
                        }
                        buff.append((char) ch);
                    }
                }
                // A character that can start neither a number nor a name is an error. For ';' an
                // empty StringTerm is returned so the declaration still ends normally; in all
                // other cases the method returns null.
                if (ch != '-' && ('a' > ch || ch > 'z') &&
                        ('A' > ch || ch > 'Z') &&
                        ch < 0x0080 && ch != '\\' && ch != '_') {
                    addError("unexpected character '" + ((char) ch) + "'");
                    if (ch == ';') {
                        return new StringTerm("");
                    }
                    return null;
                }
                // The type doubles as the name mode, so in font-family context (type 1) the
                // keyword may contain spaces.
                String name = readName(type);
                markPosition(1);
                ch = readChar();
                // A name immediately followed by '(' is a function call; anything else is a
                // keyword.
                if (ch != '(') {
                    rewind();
                    return KeywordTerm.of(name);
                }
                String func = name.toLowerCase();
                if (func.equals("url")) {
                    String uri;
                    // A quoted URL must be followed, after optional whitespace, by ')'.
                    ch = peekNonSpace();
                    if (ch == '\'' || ch == '"') {
                        uri = readString();
                        if (peekNonSpace() != ')') {
                            addError("invalid URL syntax");
                            return null;
                        }
                        readChar();
                    } else {
                        // An unquoted URL runs to the first ')'. Leading whitespace was consumed
                        // by peekNonSpace. The index last records the most recent character that
                        // was neither whitespace nor an escape result, and the buffer is cut just
                        // after it, so "url( a.png  )" gives "a.png".
                        StringBuffer buff = new StringBuffer();
                        int last = -1;
                        int savedLine = line;
                        for (; ; ) {
                            ch = readChar();
                            if (ch < 0) {
                                addErrorAt(savedLine, "invalid URL syntax");
                                break;
                            }
                            if (ch == ')') {
                                break;
                            }
                            if (ch == '\\') {
                                ch = readEscape();
                                if (ch == 0) {
                                    continue;
                                }
                                if (ch < 0) {
                                    return null;
                                }
                            } else if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r' && ch != '\f') {
                                last = buff.length();
                            }
                            buff.append((char) ch);
                        }
                        buff.setLength(last + 1);
                        uri = buff.toString();
                    }
                    if (resolver != null) {
                        return resolver.resolve(uri);
                    }
                    return new UrlTerm(uri);
                }
                // Functions outside this list are reported but still parsed and returned.
                if (!"rgba".equals(func) && !"rgb".equals(func) && !"alpha".equals(func) && !"rect".equals(func)) {
                    addError("unknown or misused CSS function: " + func);
                }
                // A null result from readFunctionArguments means the arguments were malformed or
                // input ran out before ')'.
                Term[] args = readFunctionArguments();
                if (args == null) {
                    addError("invalid function params");
                    return null;
                }
                return new FunctionTerm(func, args);
        }
    }

    /**
     * Called after '(' is consumed; returns the arguments and consumes the closing ')'. Each
     * argument is a space-separated list read with type 3, so ',' and '=' end it: "rgb(1, 2, 3)"
     * gives three number terms, and "alpha(opacity=50)" gives the keyword opacity and 50. A null
     * argument ends the loop and the arguments gathered so far are returned.
     */
    private Term[] readFunctionArguments() throws IOException {
        Vector args = new Vector();
        int savedLine = line;
        for (; ; ) {
            Term arg = readValueList(' ', 3);
            if (arg == null) {
                break;
            }
            args.add(arg);
            int ch = peekNonSpace();
            if (ch == ')') {
                readChar();
                break;
            }
            // Both ',' and '=' are plain argument separators here, so the '=' itself is not kept.
            if (ch == ',' || ch == '=') {
                readChar();
            } else if (ch < 0) {
                addErrorAt(savedLine, "invalid function syntax");
                return null;
            } else {
                addError("invalid function parameter syntax '" + ((char) ch) + "'");
                return null;
            }
        }
        Term[] result = new Term[args.size()];
        args.copyInto(result);
        return result;
    }

    /**
     * Parses the an+b argument of functional pseudo-classes after '(' and returns {a, b}, with
     * missing parts set to 0. Characters are collected up to ')' and split into tokens at '+' and
     * '-'; whitespace is dropped because each character is fetched after peekNonSpace. For
     * example, "2n + 1" becomes ["2n", "+", "1"], giving {2, 1}. An empty "()" returns null
     * without consuming the ')'.
     */
    private Integer[] readNthArguments() throws IOException {
        Vector parts = new Vector();
        int line2 = line;
        Integer a = null;
        Integer b = null;
        int ch = peekNonSpace();
        if (ch == ')') {
            return null;
        }
        String last = "";
        // Each pass consumes the character that peekNonSpace returned; the ')' is consumed and
        // ends the loop.
        for (; ; ) {
            ch = peekNonSpace();
            readChar();
            if (ch < 0) {
                return null;
            }
            if (ch != '+' && ch != '-') {
                if (ch == ')') {
                    if (last.length() > 0) {
                        parts.add(last);
                    }
                    break;
                }
                last += (char) ch;
            } else {
                if (last.length() > 0) {
                    parts.add(last);
                    last = "";
                }
                parts.add("" + (char) ch);
            }
        }
        // A single token is "even" (2n+0), "odd" (2n+1), "n" (a=1), "3n" (a=3) or a plain integer
        // such as "4" (b=4).
        if (parts.size() == 1) {
            last = (String) parts.get(0);
            if ("even".equalsIgnoreCase(last)) {
                a = new Integer(2);
                b = new Integer(0);
            } else if ("odd".equalsIgnoreCase(last)) {
                a = new Integer(2);
                b = new Integer(1);
            } else {
                try {
                    if (last.toLowerCase().endsWith("n")) {
                        if (last.length() == 1) {
                            a = new Integer(1);
                        } else {
                            a = new Integer(last.substring(0, last.length() - 1));
                        }
                    } else {
                        b = new Integer(last);
                    }
                } catch (NumberFormatException e) {
                    addErrorAt(line2, "(1): '" + last + "'");
                    return null;
                }
            }
        } else {
            // With several tokens, a sign applies to the next token and resets to positive after
            // an n-term. For "-n+3", the tokens ["-", "n", "+", "3"] give a = -1 and b = 3. For
            // "2n-1", they give a = 2 and b = -1. A second n-term or a second constant is an
            // error.
            boolean positive = true;
            for (int i = 0; i < parts.size(); i++) {
                last = (String) parts.get(i);
                if (last.equals("+")) {
                    positive = true;
                    continue;
                }
                if (last.equals("-")) {
                    positive = false;
                    continue;
                }
                try {
                    if (last.toLowerCase().endsWith("n")) {
                        if (a != null) {
                            addErrorAt(line2, "(2): '" + last + "'");
                            return null;
                        }
                        if (last.length() == 1) {
                            a = new Integer(positive ? 1 : -1);
                        } else {
                            a = new Integer((positive ? "" : "-") + last.substring(0, last.length() - 1));
                        }
                        positive = true;
                        continue;
                    }
                    if (b == null) {
                        b = new Integer((positive ? "" : "-") + last);
                        continue;
                    }
                    addErrorAt(line2, "(3): '" + last + "'");
                    return null;
                } catch (NumberFormatException e) {
                    addErrorAt(line2, "(4): '" + last + "'");
                    return null;
                }
            }
        }
        // Missing coefficients default to zero, so "5" yields {0, 5} and "n" yields {1, 0}.
        if (a == null) {
            a = new Integer(0);
        }
        if (b == null) {
            b = new Integer(0);
        }

        return new Integer[]{a, b};
    }


    /**
     * Top-level value reader. Commas bind loosest, then spaces, then slashes.
     */
    private Term readCommaList() throws IOException {
        return readValueList(',', 0);
    }

    /**
     * Implements the separator precedence: an item of a comma list is a space list, an item of a
     * space list is a slash list, and an item of a slash list is a single term.
     */
    private Term readSeparatedTerm(char separator, int type) throws IOException {
        switch (separator) {
            case ' ':
                return readValueList('/', type);
            case ',':
                return readValueList(' ', type);
        }
        return readTerm(type);
    }

    /**
     * Reads items joined by the given separator and returns the lone term unwrapped when no
     * separator follows, or a ListTerm otherwise. It stops without consuming at ';', '}', '!', ')'
     * or end of input. Any item that fails makes the whole list null.
     */
    private Term readValueList(char separator, int type) throws IOException {
        Term term = readSeparatedTerm(separator, type);
        if (term == null) {
            return null;
        }
        int ch = peekNonSpace();
        // These characters end the value at every nesting level, so "!important" and the closing
        // brace are left for readDeclarations.
        if (ch == ';' || ch < 0 || ch == '}' || ch == '!' || ch == ')') {
            return term;
        }
        // A space list has no explicit separator character: it continues whenever another term
        // follows. A ',' or '/' before the second item hands control back to the enclosing comma
        // or slash list.
        if (separator == ' ') {
            if (ch == ',' || ch == '/') {
                return term;
            }
            if (type == 3 && ch == '=') {
                return term;
            }
        } else {
            if (ch != separator) {
                // A value such as "progid:..." reaches here as the keyword progid followed by ':';
                // the rest of that value is skipped and the keyword alone is returned.
                if (ch == ':' && "progid".equals(term.toString())) {
                    skipUntilSemicolon();
                }
                return term;
            }
            readChar();
        }
        Vector list = new Vector();
        list.add(term);
        for (; ; ) {
            term = readSeparatedTerm(separator, type);
            if (term == null) {
                return null;
            }
            list.add(term);

            int i = peekNonSpace();
            if (i == ';' || i < 0 || i == '}' || i == '!' || i == ')') {
                break;
            }
            if (separator == ' ') {
                // Inside the loop, font context (type 2) lets a comma continue the space list,
                // which is why "12px Arial, serif" becomes one space list of three items; readTerm
                // consumes the comma.
                if ((i == ',' && type != 2) || i == '/' || (type == 3 && i == '=')) {
                    break;
                }
                continue;
            }
            if (i != separator) {
                break;
            }
            readChar();

        }
        Term[] result = new Term[list.size()];
        list.copyInto(result);
        return new ListTerm(separator, result);
    }

    /**
     * Non-Term values, and all values when no evaluator is set, are returned unchanged.
     * ImportantTerm values are routed to the evaluator's separate hook.
     */
    private Object evaluateProperty(String name, Object term) {
        if (!(term instanceof Term)) return term;
        if (this.evaluator == null) return term;
        if (term instanceof ImportantTerm) {
            return this.evaluator.evaluateImportant(name, (Term) term);
        } else {
            return evaluator.evaluate(name, (Term) term);
        }
    }


    /**
     * Reads "name: value" pairs into the rule until a character that cannot start a property name
     * appears, normally '}', which is left for readBlock. Property names are lowercased.
     * font-family values are read with type 1 so multi-word names stay whole, and font values with
     * type 2.
     */
    private void readDeclarations(Declarations rule) throws IOException {
        boolean readMore = true;
        while (readMore) {
            int ch = peekNonSpace();
            // Stops without consuming, so a caller can check for the closing brace itself.
            if (('a' > ch || ch > 'z') &&
                    ('A' > ch || ch > 'Z') &&
                    ch != '-' && ch != '_' && ch != '\\' && ch < 0x0080) {
                return;
            }
            String name = readIdentifier().toLowerCase();
            if (peekNonSpace() != ':') {
                addError("property declaration error. missing colon.");
                return;
            }
            readChar();
            Term term = null;
            if ("font-family".equals(name)) {
                term = readValueList(',', 1);
            } else if ("font".equals(name)) {
                term = readValueList(',', 2);
            } else {
                term = readCommaList();
            }
            if (term == null) {
                // an unreadable value drops the declaration; go on with the next one
                ch = peekNonSpace();
                // Skipping stops at the next ';' or '}'; the ';' is consumed so the loop resumes
                // at the next property, while '}' ends the block.
                while (ch >= 0 && ch != ';' && ch != '}') {
                    readChar();
                    ch = peekNonSpace();
                }
                if (ch == ';') {
                    readChar();
                }
            } else {
                ch = peekNonSpace();
                // After '!', only the word important, in any case, is accepted, and it wraps the
                // value in an ImportantTerm; anything else records an error and abandons the rest
                // of the block.
                if (ch == '!') {
                    readChar();
                    peekNonSpace();
                    String important = readIdentifier();
                    if (important == null) {
                        return;
                    }
                    if (important.toLowerCase().equals("important")) {
                        term = new ImportantTerm(term);
                    } else {
                        addError("'important' expected");
                        return;
                    }
                    ch = peekNonSpace();
                }
                // A ')' also ends a declaration, so values parsed from a parenthesized context
                // terminate cleanly.
                if (ch == ';' || ch == '}' || ch < 0 || ch == ')') {
                    if (ch < 0) {
                        if (name == null || term == null) {
                            addError("unexpected end of code");
                        }
                        readMore = false;
                    }

                    // The evaluator may return null, which drops the declaration, or a map, which
                    // supplies several property names and values in place of this one.
                    Object value = this.evaluateProperty(name, term);

                    if (value != null) {
                        if (value instanceof HashMap) {
                            for (String k : ((HashMap<String, Object>) value).keySet()) {
                                rule.put(k, ((HashMap<String, Object>) value).get(k));
                            }
                        } else {
                            rule.put(name, value);
                        }
                    }
                    // Only ';' is consumed; '}' stays for the caller, and end of input ends the
                    // loop through readMore.
                    if (ch == ';') {
                        readChar();
                        continue;
                    } else {
                        continue;
                    }
                } else {
                    // Anything else after a complete value stops the block; readBlock then reports
                    // the missing brace and skips to the matching '}'.
                    addError("semicolon expected");
                    readMore = false;
                }

            }
        }
    }

    /**
     * Reads simple selectors written without whitespace between them, such as "a.b#c:hover", and
     * chains them left-nested: CompoundSelector(CompoundSelector(a, .b), #c) and so on. It returns
     * null if the first character starts no selector. Only the first look-ahead skips whitespace;
     * after that the raw next character is examined, so a space ends the compound.
     */
    private Selector readCompoundSelector() throws IOException {
        int ch = peekNonSpace();
        Selector result = null;
        do {
            String id;
            Selector sel = null;
            switch (ch) {
                case '#':
                    readChar();
                    id = readIdentifier();
                    sel = new IdSelector(id);
                    break;
                case '*':
                    readChar();
                    sel = new UniversalSelector();
                    break;
                case '.':
                    readChar();
                    id = readIdentifier();
                    sel = new ClassSelector(id);
                    break;
                case ':':
                    readChar();
                    // A second ':' marks the double-colon form; whitespace around the colons is
                    // tolerated because peekNonSpace is used.
                    boolean pseudoElement = peekNonSpace() == ':';
                    if (pseudoElement) {
                        readChar();
                        peekNonSpace();
                    }
                    id = readIdentifier();
                    if (id == null) {
                        addError("invalid pseudo-element name");
                        return null;
                    }
                    // Without parentheses every pseudo name, ":hover" included, becomes a
                    // PseudoElementSelector with no arguments.
                    if (peekNonSpace() != '(') {
                        sel = new PseudoElementSelector(id, null);
                    } else {
                        readChar();
                        // ":matches(...)" and ":not(...)" take a nested selector list; the
                        // readChar after it consumes the closing ')'.
                        if ("matches".equals(id) || "not".equals(id)) {
                            Selector[] selectorList = readSelectorList();
                            if (selectorList == null || selectorList.length == 0) {
                                addError("invalid :" + id + " pseudo-element parameters");
                                return null;
                            }
                            readChar();
                            sel = new PseudoFunctionSelector(id, selectorList);
                        } else {
                            // Other functional pseudos take an an+b argument. The double-colon
                            // form and the listed names produce a PseudoClassSelector that keeps
                            // only the name; the remaining names keep the parsed {a, b}.
                            Integer[] parts = readNthArguments();
                            if (parts == null) {
                                addError("invalid :" + id + " pseudo-element parameters");
                                return null;
                            }
                            String lower = id.toLowerCase();
                            if (pseudoElement || lower.equals("first-line") || lower.equals("first-letter") || lower.equals("before") || lower.equals("after") || lower.equals("hover") || lower.equals("active") || lower.equals("focus") || lower.equals("link") || lower.equals("visited")) {
                                sel = new PseudoClassSelector(lower);

                            } else {
                                sel = new PseudoElementSelector(lower, parts);
                            }
                        }
                    }
                    break;
                // Attribute selectors: "[name]", "[prefix|name]", "[|name]" (empty namespace), and
                // the operators = ~= |= ^= $= *= followed by a value and ']'. A leading '|'
                // records an error but is still parsed as the empty namespace.
                case '[': {
                    readChar();
                    int next = peekNonSpace();
                    String name;
                    String prefix = null;
                    String ns = null;
                    if (next == '|') {
                        addError("invalid attribute selector");
                        name = null;
                    } else {
                        name = readIdentifier();
                        if (name == null) {
                            addError("invalid attribute selector");
                            return null;
                        }
                        next = peekNonSpace();
                    }

                    // Two characters of look-ahead distinguish "[a|=b]" (operator, so name is a
                    // and the prefix stays null) from "[ns|a]" (prefix ns, name a).
                    if (next == '|') {
                        // "|=" is an operator; '|' followed by anything else ends a namespace prefix
                        markPosition(2);
                        readChar();
                        int ch2 = readChar();
                        rewind();
                        if (ch2 != '=') {
                            readChar();
                            prefix = name;
                            name = readIdentifier();
                            if (prefix == null) {
                                ns = "";
                            } else {
                                ns = (String) namespaces.get(prefix);
                                if (ns == null) {
                                    addError("undeclared prefix '" + prefix + "'");
                                }
                            }
                            next = peekNonSpace();
                        }
                    }
                    // A bare "[name]" is a presence test with an empty condition and no value.
                    if (next == ']') {

                        readChar();
                        sel = new AttributeSelector(prefix, ns, name, "", null);
                        break;
                    }

                    String cond;

                    if (next == '=') {
                        readChar();
                        cond = "=";
                    } else if (next == '~' || next == '|' || next == '^' || next == '$' || next == '*') {
                        readChar();
                        markPosition(1);
                        if (readChar() != '=') {
                            rewind();
                            addError("invalid attribute selector");
                            return null;
                        }
                        cond = (char) next + "=";
                    } else {
                        addError("invalid attribute selector");
                        return null;
                    }
                    // The value is read as a single term, so both "[a=b]" (keyword) and "[a='b
                    // c']" (string) work.
                    Term term = readValue();
                    if (term == null) {
                        return null;
                    }
                    if (peekNonSpace() == ']') {
                        readChar();
                        sel = new AttributeSelector(prefix, ns, name, cond, term);
                    } else {
                        addError("invalid attribute selector");
                        return null;
                    }
                }
                break;
                default:
                    // Element selectors: "name" uses the default namespace, "prefix|name" looks
                    // the prefix up in namespaces, and "|name" means the empty namespace.
                    if (('a' <= ch && ch <= 'z') ||
                            ('A' <= ch && ch <= 'Z') ||
                            ch == '_' || ch == '-' ||
                            ch >= 0x0080 || ch == '\\' ||
                            ch == '|') {
                        String prefix = null;
                        String ns = null;
                        String name = null;
                        if (ch == '|') {
                            name = null;
                        } else {
                            name = readIdentifier();
                        }
                        markPosition(1);
                        ch = readChar();
                        // The character after the name is examined raw, so "svg |rect" with a
                        // space is not read as a prefixed name.
                        if (ch != '|') {
                            ns = this.defaultNamespace;
                            rewind();
                        } else {
                            prefix = name;
                            name = readIdentifier();
                            if (prefix == null) {
                                ns = "";
                            } else {
                                ns = (String) namespaces.get(prefix);
                                if (ns == null) {
                                    addError("undeclared prefix '" + prefix + "'");
                                }
                            }
                        }
                        sel = new ElementSelector(prefix, ns, name);
                    }
                    break;
            }
            // A character that starts no simple selector ends the compound; whatever was read so
            // far is returned, or null if nothing was.
            if (sel == null) {
                return result;
            }
            if (result == null) {
                result = sel;
            } else {
                result = new CompoundSelector(result, sel);
            }
            // The next raw character is only peeked; the loop condition decides whether another
            // simple selector follows.
            markPosition(1);
            ch = readChar();
            rewind();
        }
        while (ch >= 0 && ch != '{' && ch != '>' && ch != '+' &&
                ch != ',' && ch != ' ' && ch != '\t' &&
                ch != '\r' && ch != '\n' && ch != '\f');

        return result;
    }

    /**
     * Joins compound selectors with combinators, nesting to the left: "a b > c" becomes
     * ChildSelector(DescendantSelector(a, b), c). Whitespace is skipped by peekNonSpace, so a
     * descendant relation is assumed whenever the next significant character is not '~', '+', '>',
     * ',' or '{'. Stopping at ',' or '{' leaves that character unread.
     */
    private Selector readComplexSelector() throws IOException {
        Selector result = readCompoundSelector();
        for (; ; ) {
            switch (peekNonSpace()) {
                case '~':
                    readChar();
                    Selector tilde = readCompoundSelector();
                    if (tilde == null) {
                        return null;
                    }
                    result = new SiblingSelector(result, tilde);
                    break;
                case '+':
                    readChar();
                    Selector plus = readCompoundSelector();
                    if (plus == null) {
                        return null;
                    }
                    result = new AdjacentSelector(result, plus);
                    break;
                case '>':
                    readChar();
                    Selector child = readCompoundSelector();
                    if (child == null) {
                        return null;
                    }
                    result = new ChildSelector(result, child);
                    break;
                case ',':
                case '{':
                    return result;
                // If no further compound can be read (for example at ')' inside :not), the
                // selector so far is returned.
                default:
                    Selector desc = readCompoundSelector();
                    if (desc == null) {
                        return result;
                    }
                    result = new DescendantSelector(result, desc);
                    break;
            }
        }
    }


    /**
     * Reads comma-separated complex selectors and leaves the terminating character, usually '{' or
     * ')', unread. Any selector that fails, or end of input after a selector, makes the whole list
     * null.
     */
    private Selector[] readSelectorList() throws IOException {
        Vector list = new Vector();
        for (; ; ) {
            Selector sel = readComplexSelector();
            if (sel == null) {
                return null;
            }
            list.add(sel);
            int ch = peekNonSpace();
            if (ch < 0) {
                return null;
            }
            if (ch != ',') {
                if (list.size() == 0) {
                    return null;
                }
                Selector[] result = new Selector[list.size()];
                list.copyInto(result);
                return result;
            }
            readChar();
        }
    }

    /**
     * Reads comma-separated media type names, lowercased, into a sorted set, then filters them.
     * Two names without a comma between them end the list, so "screen and" stops before "and". The
     * result is null at end of input, or when no type passes.
     */
    private Set readMediaTypes() throws IOException {
        Set set = new TreeSet();
        // comma means a name may come next; it starts true so the first name is allowed.
        boolean comma = true;
        for (; ; ) {
            int ch = peekNonSpace();
            if (ch < 0) {
                return null;
            }
            if (('a' <= ch && ch <= 'z') ||
                    ('A' <= ch && ch <= 'Z') ||
                    ch == '_' || ch == '-' || ch == '\\' ||
                    ch >= 0x0080) {
                if (!comma) {
                    break;
                }
                comma = false;
                String type = readIdentifier();
                if (type == null) {
                    return null;
                }
                set.add(type.toLowerCase());
                continue;
            }
            if (ch == ',' && !comma) {
                comma = true;
                readChar();
                continue;
            }
            break;
        }
        if (set.size() == 0) {
            set.add("all"); // no media types given means all media
        }
        // Walking the sorted set, rejected types are removed until the first acceptable one, which
        // returns the set with every later type kept. With the defaults, "print, screen" sorts to
        // [print, screen]: print is removed and screen returns {screen}. "screen, tv" returns
        // {screen, tv} unchanged.
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String type = (String) it.next();
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("pdf")) {
                return set;
            }
            if (screenMedia && type.equalsIgnoreCase("screen")) {
                return set;
            }
            if (printMedia && type.equalsIgnoreCase("print")) {
                return set;
            }
            it.remove();
        }
        // Every listed type was rejected, so callers skip the rule.
        if (set.size() == 0) {
            return null;
        }
        return set;
    }


    /**
     * Reads a declaration block into a DeclarationBlock; nothing is added when no '{' follows,
     * because readBlock then skips the statement.
     */
    private void readFontFace(RuleCollector coll) throws IOException {
        DeclarationBlock decl = new DeclarationBlock();
        if (readBlock(decl)) {
            coll.addRule(decl);
        }
    }


    private void readNamespace(RuleCollector coll) throws IOException {
        Term ns;
        String prefix;
        String uri;
        ns = readValue();
        Term uriTerm;
        if (ns == null) {
            addError("namespace rule syntax error");
            skipStatement(false);
            return;
        }
        // A single value followed by ';' is the default namespace URI.
        if (peekNonSpace() == ';') {
            prefix = null;
            uriTerm = ns;
        } else {
            // Only a bare keyword can serve as a prefix; a string or URL in first position is a
            // syntax error.
            prefix = ((ns instanceof KeywordTerm) ? ns.toString() : null);
            uriTerm = readValue();
            if (uriTerm == null || prefix == null) {
                addError("namespace rule syntax error");
                skipStatement(false);
                return;
            }
            if (peekNonSpace() != ';') {
                addError("semicolon expected");
                skipStatement(false);
                return;
            }
        }
        readChar();
        // The ';' was consumed above, so a wrong URI type just records an error.
        if (uriTerm instanceof StringTerm) {
            uri = uriTerm.toString();
        } else if (uriTerm instanceof UrlTerm) {
            uri = ((UrlTerm) uriTerm).getUrl();
        } else {
            addError("namespace rule syntax error");
            return;
        }
        // A later declaration for the same prefix, or a later default, replaces the earlier URI.
        if (prefix == null) {
            defaultNamespace = uri;
        } else {
            namespaces.put(prefix, uri);
        }
        coll.addRule(new NamespaceRule(prefix, uri));
    }

    private void readImport(RuleCollector coll) throws IOException {
        Term term = readValue();
        String uri;
        if (term instanceof StringTerm) {
            uri = term.toString();
        } else if (term instanceof UrlTerm) {
            uri = ((UrlTerm) term).getUrl();
        } else {
            skipStatement(false);
            return;
        }
        // The media set is null when no listed type passes the filter; the ImportRule is still
        // added, carrying that null.
        Set media = readMediaTypes();
        int ch = peekNonSpace();
        if (ch == ';') {
            readChar();
        } else if (ch >= 0) {
            skipStatement(false);
        }
        // Anything other than ';' after the media list is skipped as the rest of the statement.
        coll.addRule(new ImportRule(uri, media));
    }


    /**
     * Reads the media list and then style rules until the closing '}', adding each rule directly
     * to the collector. The rules keep no link to the media types; the block is skipped as a
     * statement when no type passes the filter.
     */
    private void readMedia(RuleCollector coll) throws IOException {
        Set media = readMediaTypes();
        if (media == null) {
            skipStatement(false);
            return;
        }
        // A missing '{' is tolerated: parsing goes straight on to the style rules.
        if (peekNonSpace() == '{') {
            readChar();
        }
        // A rule whose selectors fail causes one character to be consumed and then a statement to
        // be skipped; end of input ends the loop.
        while (peekNonSpace() != '}') {
            Selector[] selectors = readSelectorList();
            if (selectors != null) {
                StyleRule style = new StyleRule(selectors);
                if (readBlock(style)) {
                    coll.addRule(style);
                }
            } else if (readChar() < 0) {
                break;
            } else {
                skipStatement(false);
            }
        }
        // Consumes the closing '}'.
        readChar();
    }


    private void readPage(RuleCollector coll) throws IOException {
        String pseudo = null;
        int ch = peekNonSpace();
        if (ch < 0) {
            return;
        }
        if (ch == ':') {
            readChar();
            markPosition(1);
            ch = readChar();
            rewind();
            if (ch < 0) {
                return;
            }
            if (('a' <= ch && ch <= 'z') ||
                    ('A' <= ch && ch <= 'Z') ||
                    ch == '_' || ch == '-' || ch == '\\' ||
                    ch >= 0x0080) {
                pseudo = readIdentifier();
                if (pseudo == null) {
                    return;
                }
                pseudo = pseudo.toLowerCase();
            }
        }
        // A ':' followed by something that cannot start a name leaves pseudo null.
        PageRule page = new PageRule(pseudo);
        if (readBlock(page)) {
            coll.addRule(page);
        }
    }

    /**
     * Reads "{ declarations }" into decl. It returns false, after skipping the statement, when no
     * '{' comes next. Otherwise it returns true even if errors occurred, so callers add partly
     * filled rules.
     */
    private boolean readBlock(Declarations decl) throws IOException {
        if (peekNonSpace() != '{') {
            skipStatement(false);
            return false;
        }
        readChar();
        readDeclarations(decl);
        // At end of input the missing '}' is accepted without an error.
        int ch = peekNonSpace();
        if (ch >= 0) {
            if (ch == '}') {
                readChar();
            } else {
                addError("closing brace expected");
                // skipStatement(true) starts at depth 1 and consumes through the brace that closes
                // this block.
                skipStatement(true);
            }
        }
        return true;
    }


    /*
     * Parses the given CSS text into a new stylesheet.
     */

    public Stylesheet parseStylesheet(String css){
        // Resets the line and errors but not namespace state, and reads from a StringReader, which
        // supports mark so no wrapping is needed. The Stylesheet is passed wherever a
        // RuleCollector is expected.
        Stylesheet ss = new Stylesheet();
        try {
            line = 1;
            if (errors != null) {
                errors.clear();
            }
            reader = new StringReader(css);
            // Text that begins with '{' is taken as one bare declaration block and stored like
            // @font-face content; otherwise it is read as a sequence of rules.
            if (peekNonSpace() == '{') {
                readFontFace(ss);
            } else {
                readRules(ss);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return ss;

    }

    /**
     * This method will take a CSS value and parse it into a term object
     */
    public Term parseValue(String value){
        // Parses one value with the same precedence as a declaration value (commas, spaces,
        // slashes); errors stay available through getErrors, and null means the value could not be
        // read.
        try {
            line = 1;
            if (errors != null) {
                errors.clear();
            }
            reader = new StringReader(value);
            // Reading stops at ';', '}', '!' or ')', so any text after such a character is
            // ignored.
            return readCommaList();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses CSS code from a character stream.
     */
    public RuleCollector parse(Reader r) throws IOException {
        // A fresh RuleCollector receives the rules; syntax problems go to getErrors and do not
        // cause exceptions.
        RuleCollector coll = new RuleCollector();
        parseInto(r, coll);
        return coll;
    }


    /**
     * setInput resets the line, errors and reader only, so namespace prefixes and the default
     * namespace from earlier inputs on the same parser stay in effect.
     */
    public void parseInto(Reader r, RuleCollector coll) throws IOException {
        setInput(r);
        readRules(coll);
    }

    /**
     * Top-level loop: dispatches at-rules by name, drops stray ',' and ';', ignores HTML comment
     * markers "<!--" and "-->", and otherwise reads a selector list with its block. It returns at
     * end of input.
     */
    private void readRules(RuleCollector coll) throws IOException {
        boolean canImport = true;
        for (; ; ) {
            int ch = peekNonSpace();
            // Recorded after the whitespace has been skipped, so at-rule errors point at the line
            // where the '@' appears.
            int savedLine = line;
            if (ch < 0) {
                return;
            }
            // The character after '@' is peeked; if it cannot start a name, the whole statement is
            // skipped.
            if (ch == '@') {
                readChar();
                markPosition(1);
                ch = readChar();
                rewind();
                if (ch < 0) {
                    return;
                }
                String name;
                if (('a' <= ch && ch <= 'z') ||
                        ('A' <= ch && ch <= 'Z') ||
                        ch == '_' || ch == '-' || ch == '\\' ||
                        ch >= 0x0080) {
                    name = readIdentifier();
                    if (name == null) {
                        return;
                    }
                    name = name.toLowerCase();
                    // @import is accepted only before any other rule except @charset; a later one
                    // is reported, and nothing further is read for it at this point.
                    if (name.equals("import")) {
                        if (canImport) {
                            readImport(coll);
                        } else {
                            addErrorAt(savedLine, "import not allowed here");
                        }
                    } else if (name.equals("media")) {
                        readMedia(coll);
                    } else if (name.equals("page")) {
                        readPage(coll);
                    } else if (name.equals("namespace")) {
                        readNamespace(coll);
                    } else if (name.equals("font-face")) {
                        readFontFace(coll);
                    } else if (name.equals("charset")) {
                        skipStatement(false);
                    } else {
                        addErrorAt(savedLine, "uncnown @ rule '" + name + "'");
                        skipStatement(false);
                    }
                    // The first at-rule other than @import or @charset closes the window for
                    // imports.
                    if (canImport && !name.equals("import") && !name.equals("charset")) {
                        canImport = false;
                    }
                    continue;
                }
                // An '@' not followed by a name is skipped as a statement.
                skipStatement(false);
                continue;
            }
            if (ch == ',' || ch == ';') {
                addError("unexpected character '" + ((char) ch) + "'");
                readChar();
                continue;
            }
            // The '<' is consumed before marking, so a failed "<!--" match rewinds to just after
            // it and the '<' itself is dropped.
            if (ch == '<') {
                readChar();
                markPosition(3);
                if (readChar() == '!' &&
                        readChar() == '-' &&
                        readChar() == '-') {
                    continue;
                }
                addError("unexpected character '<'");
                rewind();
                continue;
            }
            // A '-' is consumed only as part of "-->"; otherwise it is rewound so it can start a
            // selector such as "-foo".
            if (ch == '-') {
                markPosition(3);
                readChar();
                if (readChar() == '-' &&
                        readChar() == '>') {
                    continue;
                }
                rewind();
            }
            // A style rule also ends the import window.
            canImport = false;
            Selector[] selector = readSelectorList();
            if (selector == null) {
                // One character is consumed before skipping, so the loop always advances even when
                // the selector list failed at its first character.
                if (readChar() < 0) {
                    break;
                }
                skipStatement(false);
            } else {
                StyleRule style = new StyleRule(selector);
                if (readBlock(style)) {
                    coll.addRule(style);
                }
            }
        }
    }


    /**
     * Empties the error list if one exists; afterwards getErrors returns an iterator with no
     * elements rather than null.
     */
    public void clearErrors() {
        if (errors == null) {
            return;
        }
        errors.clear();
    }


    /**
     * Returns null when no error has been recorded since the parser was created; otherwise it
     * returns an iterator over ParseError entries in the order they were found.
     */
    public Iterator getErrors() {
        if (errors == null) {
            return null;
        }
        return errors.iterator();
    }

}
