/*
 * Parses CSS text from a Reader or String into a StyleSheet of rules, a set of declarations, or a
 * single value, recording ParseError entries instead of throwing on bad syntax. All input goes
 * through readChar, mark and resetToMark, which keep lineNumber in step with the reader's mark so
 * that lookahead of one to three characters never counts a line twice. parseInto hands at-rules to
 * their readers and builds rule sets from readSelectorList, readCombinedSelector and
 * readCompoundSelector, with declarations from readDeclarations, readSeparatedValue and readTerm.
 * Prefixes from @namespace live in shared fields that later selectors consult, so a declaration
 * must be read before the selectors using it. Errors stay until a parse entry point or clearErrors
 * clears them.
 */
package org.wellarel.css;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import org.wellarel.css.util.ValueFilter;

public class CssParser {
    String charset;
    Reader reader;
    /**
     * One-based line counter used for error positions; it advances only when readChar consumes a
     * '\n' while skipNewlines is false.
     */
    int lineNumber;
    /**
     * When true, readChar stops counting newlines; mark saves it and resetToMark restores it along
     * with the line count.
     */
    boolean skipNewlines;
    /**
     * Snapshot of lineNumber taken by mark, so that resetToMark can rewind the line count together
     * with the reader.
     */
    int markedLine;
    boolean markedSkipNewlines;
    /**
     * Created lazily at the first error, so getErrors returns null until something has been
     * reported.
     */
    Vector errors;

    /** Default namespace */
    String defaultNamespace;
    /** Map of namespaces indexed by prefix */
    Hashtable namespaces = new Hashtable();
    /** URL used for parsing relative URL expressions */
    private URL baseUrl;
    /** Used for resolving URL expressions */
    UrlResolver urlResolver;
    /** Used to filter values */
    ValueFilter valueFilter;

    /**
     * These flags decide which media types readMediaTypes accepts; by default screen is accepted
     * and print is not.
     */
    private boolean printMedia = false;
    private boolean screenMedia = true;

    public CssParser() {
    }

    public CssParser(boolean screenMedia, boolean printMedia) {
	this.screenMedia = screenMedia;    
	this.printMedia = printMedia;
    }

    public void setValueFilter(final ValueFilter filter) {
	this.valueFilter = filter;
    }

    /**
     * Records the error at the current line, which may already be past the construct at fault when
     * a newline was consumed.
     */
    private void reportError(final String string) {
	addError(lineNumber, string);
    }

    private void addError(final int lineNumber, final String string) {
	if (errors == null)
	    errors = new Vector();
	errors.add(new ParseError(lineNumber, string));
    }

    /**
     * Every lookahead in this class relies on mark and reset, so a reader without mark support is
     * wrapped in a BufferedReader.
     */
    private void startReading(final Reader reader) throws IOException {
	lineNumber = 1;
	if (errors != null)
	    errors.clear();
	charset = null;
	if (reader.markSupported())
	    this.reader = reader;
	else
	    this.reader = new BufferedReader(reader);
    }

    /**
     * readAheadLimit is the number of characters that may be read before resetToMark; callers here
     * use 1 to 3.
     */
    private void mark(final int readAheadLimit) throws IOException {
	reader.mark(readAheadLimit);
	markedLine = lineNumber;
	markedSkipNewlines = skipNewlines;
    }

    /**
     * Returns -1 at end of input; callers test for a negative value to detect it.
     */
    private int readChar() throws IOException {
	final int c = reader.read();
	if (c == '\n' && !skipNewlines)
	    lineNumber++;
	return c;
    }

    private void resetToMark() throws IOException {
	reader.reset();
	lineNumber = markedLine;
	skipNewlines = markedSkipNewlines;
    }

    private void skipComment() throws IOException {
	while (true) {
	    int c = readChar();
	    if (c < 0)
		break;
	    while (c == '*') {
		c = readChar();
		if (c == '/')
		    return;
		if (c < 0)
		    return;
	    }
	}
    }

    /** Skips spaces and comments. Next character is left in the stream */
    private int skipSpaceAndComments() throws IOException {
	while (true) {
	    // A one-character mark before every read lets the first significant character be pushed
	    // back, so callers peek at it without consuming it.
	    mark(1);
	    final int c = readChar();
	    if (c < 0)
		return c;
	    if (c == '/') {
		// A '/' is re-read under a two-character mark; if '*' does not follow, both characters are
		// pushed back and '/' is returned unread.
		resetToMark();
		mark(2);
		readChar();
		if (readChar() == '*')
		    skipComment();
		else {
		    resetToMark();
		    return '/';
		}
	    } else if (c != ' ' && c != '\n' && c != '\r' && c != '\t' && c != '\f') {
		resetToMark();
		return c;
	    }
	}
    }

    /**
     * Skips to the next ';', but once a '(' has been seen it instead stops when the parentheses
     * balance again. Example "progid:X(a=1;b=2)": '(' raises the level to 1, the inner ';' is
     * ignored, and ')' drops the level to 0, so the loop stops right after it.
     */
    private void skipToSemicolon() throws IOException {
	boolean inBlock = false;
	int blockLevel = 0;
	char quote = 0;

	while (true) {
	    if (inBlock && blockLevel <= 0)
		break;
	    final int c = readChar();
	    if (c < 0)
		break;
	    switch (c) {
	    // Quote tracking only keeps parentheses and comment openers inside strings from being
	    // counted; the ';' case does not check it.
	    case '"':
	    case '\'':
		if (quote == c)
		    quote = 0;
		else if (quote == 0)
		    quote = (char) c;
		break;
	    case ';':
		if (!inBlock)
		    return;
		break;
	    case '(':
		if (quote == 0) {
		    blockLevel++;
		    inBlock = true;
		}
		break;
	    case ')':
		if (quote == 0)
		    blockLevel--;
		break;
	    case '/':
		if (quote == 0) {
		    mark(1);
		    if (readChar() == '*')
			skipComment();
		    else
			resetToMark();
		}
		break;
	    // A raw line break clears the quote state, so an unterminated string cannot swallow the
	    // rest of the sheet.
	    case '\n':
	    case '\r':
		quote = 0;
		break;
	    case '\\':
		readEscape();
	    default:
		break;
	    }
	}
    }

    private void skipToBlockEnd(boolean inBlock) throws IOException {
	int blockLevel = inBlock ? 1 : 0;
	char quote = 0;

	// The level is tested before the next read, so the closing brace is the last character
	// consumed.
	while (true) {
	    if (inBlock && blockLevel <= 0)
		break;
	    final int c = readChar();
	    if (c < 0)
		break;
	    switch (c) {
	    case '"':
	    case '\'':
		if (quote == c)
		    quote = 0;
		else if (quote == 0)
		    quote = (char) c;
		break;
	    case ';':
		if (!inBlock)
		    return;
		break;
	    case '{':
		if (quote == 0) {
		    blockLevel++;
		    inBlock = true;
		}
		break;
	    case '}':
		if (quote == 0)
		    blockLevel--;
		break;
	    case '/':
		if (quote == 0) {
		    mark(1);
		    if (readChar() == '*')
			skipComment();
		    else
			resetToMark();
		}
		break;
	    case '\n':
	    case '\r':
		quote = 0;
		break;
	    case '\\':
		readEscape();
	    default:
		break;
	    }
	}
    }

    /** Skips the rest of a declaration up to its ';', stopping before a '}' that ends the block. */
    private void skipDeclaration() throws IOException {
	while (true) {
	    // Quoted strings are read whole so that a ';' or '}' inside them does not end the skip; a
	    // '}' is left unread for the caller to close the block.
	    final int c = skipSpaceAndComments();
	    if (c < 0 || c == '}')
		return;
	    if (c == '\'' || c == '"') {
		readQuoted();
		continue;
	    }
	    readChar();
	    if (c == ';')
		return;
	    if (c == '\\')
		readEscape();
	}
    }

    /**
     * Maps a hex digit character to 0 to 15, and anything else, including -1 at end of input, to
     * -1.
     */
    private int hexDigit(final int c) {
	if ('0' <= c && c <= '9')
	    return c - '0';
	if ('a' <= c && c <= 'f')
	    return c - 'a' + 10;
	if ('A' <= c && c <= 'F')
	    return c - 'A' + 10;
	return -1;
    }

    /**
     * Reads the escape following a backslash that was already read. Returns 0
     * for an escaped line break.
     */
    private int readEscape() throws IOException {
	int c = readChar();
	if (c == '\n')
	    return 0;
	if (c == '\r') {
	    // A CR LF pair is consumed as one escaped line break; a lone CR leaves the following
	    // character unread.
	    mark(1);
	    if (readChar() != '\n')
		resetToMark();
	    return 0;
	}
	// Hex escapes accumulate digits into one code point. A space or newline after the digits is
	// consumed as their terminator, and any other non-hex character is pushed back. Example "\41
	// B": res becomes 0x41, the space is consumed, and 65 ('A') is returned with "B" still unread.
	if (hexDigit(c) >= 0) {
	    int res = hexDigit(c);
	    int digits = 0;
	    while (digits < 6) {
		mark(1);
		c = readChar();
		if (c < 0 || c == ' ' || c == '\n')
		    return res;
		if (c == '\r') {
		    mark(1);
		    if (readChar() != '\n')
			resetToMark();
		    break;
		}
		digits++;
		final int dig = hexDigit(c);
		if (dig < 0) {
		    resetToMark();
		    break;
		}
		res = (res << 4) | dig;
	    }
	    return res;
	}
	// A non-hex character is returned as itself, and -1 when the backslash was the last character.
	return c;
    }

    private String readName() throws IOException {
	return readWord(0);
    }

    /* Read a name or a simple clear separated value*/
    private String readWord(final int type) throws IOException {
	final StringBuffer string = new StringBuffer();
	while (true) {
	    int c;
	    mark(1);
	    c = readChar();
	    if (c >= 0) {
		if (c == '\\') {
		    c = readEscape();
		    if (c == 0)
			continue;
		    if (c < 0) {
			reportError("unexpected end of code");
			return null;
		    }
		} else if (!('a' <= c && c <= 'z') && !('A' <= c && c <= 'Z')
			&& !('0' <= c && c <= '9') && c != '-' && c != '_' && c < 0x80
			&& !(type == 1 && c == ' ')) {
		    resetToMark();
		    if (string.length() == 0) {
			reportError("name expected");
			return null;
		    }
		    return string.toString();
		}
	    } else {
		if (string.length() > 0)
		    return string.toString();
		reportError("unexpected end of code");
		return null;
	    }
	    string.append((char) c);
	}
    }

    /**
     * Same rules as readWord, but '.' and ':' are also accepted, so dotted or colon-separated
     * identifiers are read as a single name.
     */
    private String readQualifiedName(final int type) throws IOException {
	final StringBuffer string = new StringBuffer();
	while (true) {
	    int c;
	    mark(1);
	    c = readChar();
	    if (c >= 0) {
		if (c == '\\') {
		    c = readEscape();
		    if (c == 0)
			continue;
		    if (c < 0) {
			reportError("unexpected end of code");
			return null;
		    }
		} else if (!('a' <= c && c <= 'z') && !('A' <= c && c <= 'Z')
			&& !('0' <= c && c <= '9') && c != '-' && c != '_' && c != '.'
			&& c != ':' && c < 0x80 && !(type == 1 && c == ' ')) {
		    resetToMark();
		    if (string.length() == 0) {
			reportError("name expected");
			return null;
		    }
		    return string.toString();
		}
	    } else {
		if (string.length() > 0)
		    return string.toString();
		reportError("unexpected end of code");
		return null;
	    }
	    string.append((char) c);
	}
    }

    /**
     * The next character must be the opening quote. Reading stops at the matching quote, at end of
     * input (returned with no error), or at a raw line break; escaped line breaks are dropped. A
     * backslash at end of input gives null.
     */
    private String readQuoted() throws IOException {
	int c = readChar();
	if (c != '\'' && c != '"') {
	    reportError("unterminated string");
	    return null;
	}
	final int quoteChar = c;
	final StringBuffer string = new StringBuffer();
	while (true) {
	    c = readChar();
	    if (c < 0)
		break;
	    if (c == quoteChar)
		break;
	    if (c == '\\') {
		c = readEscape();
		if (c == 0)
		    continue;
		if (c < 0)
		    return null;
		string.append((char) c);
		continue;
	    }
	    if (c == '\n' || c == '\r') {
		// The newline just read has already advanced lineNumber, so the error is placed on the
		// line where the string began.
		addError(lineNumber - 1, "unterminated string");
		break;
	    }
	    string.append((char) c);
	}
	return string.toString();
    }

    private CssValue readValue() throws IOException {
	return readTerm(0);
    }

    /**
     * type selects context rules: 0 for plain values, 1 for font-family, 2 for font, 3 for
     * function arguments. Only types 2 and 3 skip a leading comma, so an empty list element is
     * allowed there.
     */
    private CssValue readTerm(final int type) throws IOException {
	int c = skipSpaceAndComments();
	if (type >= 2 && c == ',') {
	    /* Allow empty elements in value lists */
	    readChar();
	    c = skipSpaceAndComments();
	}

	switch (c) {
	case '\'':
	case '"':
	    return new StringValue(readQuoted());
	case '#':
	    /* Read hexadecimal color */
	    int rgb, digits;

	    readChar();
	    rgb = 0;
	    for (digits = 0; digits < 6; digits++) {
		mark(1);
		final int dig = hexDigit(readChar());
		if (dig < 0) {
		    resetToMark();
		    break;
		}
		rgb = (rgb << 4) | dig;
	    }
	    // Three digits are doubled per channel: "#abc" gives r=0xa, g=0xb, b=0xc and thus
	    // 0xaabbcc. Any count other than 3 or 6, such as "#abcd", is rejected.
	    if (digits == 3) {
		/* If just 3 digits, multiply by 17 */
		final int b = rgb & 0xF;
		final int g = (rgb >> 4) & 0xF;
		final int r = (rgb >> 8) & 0xF;
		rgb = (r << 20) | (r << 16) | (g << 12) | (g << 8) | (b << 4) | b;
	    } else if (digits != 6) {
		reportError("invalid color specification");
		return null;
	    }
	    return new ColorValue(rgb);
	}

	/* Read number */
	int d = c;
	// Two characters of lookahead tell "-5" or "-.5", which are numbers, apart from a name such as
	// "-moz-box", which starts with '-' followed by a letter.
	mark(2);
	c = readChar();
	d = readChar();
	resetToMark();

	if (('0' <= c && c <= '9') || c == '.'
		|| (c == '-' && (('0' <= d && d <= '9') || d == '.'))) {
	    final StringBuffer numString = new StringBuffer();
	    numString.append((char) c);
	    readChar();
	    boolean hasDot = c == '.';
	    while (true) {
		mark(1);
		c = readChar();
		if (c == '.') {
		    if (hasDot) {
			reportError("invalid number syntax");
			return null;
		    }
		    hasDot = true;
		} else if (c < '0' || c > '9')
		    break;
		numString.append((char) c);
	    }
	    Number numObj;
	    // Numbers with a dot become Double and others Integer; an unparsable string such as a lone
	    // "." or an integer too large for int raises an exception and is reported.
	    try {
		if (hasDot)
		    numObj = new Double(numString.toString());
		else
		    numObj = new Integer(numString.toString());
	    } catch (final Exception e) {
		reportError("invalid number syntax");
		return null;
	    }
	    // The '%' was consumed by the digit loop, so "50%" yields DimensionValue(50.0, "%").
	    if (c == '%')
		return new DimensionValue(numObj.doubleValue(), "%");
	    // The letter is pushed back and read as a unit name: "1.5em" gives Double 1.5 and unit
	    // "em". An unlisted unit is reported but the dimension is still returned.
	    if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
		resetToMark();
		String unit = readName();
		if (unit != null)
		    unit = unit.trim();
		if (!"px".equals(unit) 
			&& !"pt".equals(unit) 
			&& !"em".equals(unit) 
			&& !"rem".equals(unit) 
			&& !"ex".equals(unit) 
			&& !"ms".equals(unit) 
			&& !"s".equals(unit) 
			&& !"cm".equals(unit) 
			&& !"mm".equals(unit) 
			&& !"in".equals(unit) 
			&& !"pa".equals(unit) 
			&& !"pc".equals(unit) 
			&& !"deg".equals(unit) 
			&& !"rem".equals(unit) 
			&& !"vh".equals(unit) 
			&& !"vw".equals(unit))
		    reportError("unknown unit: " + unit);
		return new DimensionValue(numObj.doubleValue(), unit.toLowerCase());
	    }
	    // The character after the digits was consumed by the loop and is pushed back here, so the
	    // bare number ends exactly after its digits.
	    resetToMark();
	    return new NumberValue(numObj);
	} else if (c == ',') {
	    // A lone comma is consumed and stands for an empty element.
	    readChar();
	    return new StringValue("");
	} else if (c == '-' || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c >= 0x80
		|| c == '\\' || c == '_') {
	    /* Read name */
	    if (c == '+') {
		readChar();
		skipSpaceAndComments();
	    }
	    final String name = readQualifiedName(type);
	    // A name only becomes a function call when '(' follows it directly; otherwise the name is
	    // returned as an interned CssProperty.
	    mark(1);
	    c = readChar();
	    if (c != '(') {
		resetToMark();
		return CssProperty.intern(name);
	    }
	    final String functionName = name.toLowerCase();
	    if (functionName.equals("url")) {
		String url;
		c = skipSpaceAndComments();
		if (c == '\'' || c == '"') {
		    url = readQuoted();
		    c = skipSpaceAndComments();
		    if (c != ')') {
			reportError("invalid URL syntax");
			return null;
		    }
		    readChar();
		} else {
		    /* Unquoted URL, read up to the closing parenthesis */
		    StringBuffer buf = new StringBuffer();
		    // lastNonWhite trims trailing blanks: "url( a.png )" has its leading space skipped,
		    // buf "a.png " has lastNonWhite 4, and setLength(5) leaves "a.png".
		    int lastNonWhite = -1;
		    int startLineNumber = lineNumber;
		    while (true) {
			c = readChar();
			if (c >= 0 && c != ')') {
			    if (c == '\\') {
				c = readEscape();
				if (c == 0)
				    continue;
				if (c < 0)
				    return null;
			    } else if (c != ' ' && c != '\t' && 
				    c != '\n' && c != '\r' && c != '\f') {
				lastNonWhite = buf.length();
			    }	    
			    buf.append((char) c);
			} else {
			    if (c < 0) {
				// At end of input the error is placed on the line where the URL began, and the
				// text read so far is still used.
				addError(startLineNumber, "invalid URL syntax");
			    }
			    break;
			}
		    }
		    // Cut trailing whitespaces
		    buf.setLength(lastNonWhite + 1);
		    url = buf.toString();
		}
		// A configured resolver replaces the default UrlValue built against baseUrl.
		if (urlResolver != null) {
		    return urlResolver.resolve(url);
		}
		return new UrlValue(url, baseUrl);
	    } else if (!("rgba".equals(functionName) 
		    || "rgb".equals(functionName) 
		    || "alpha".equals(functionName)
		    || "rect".equals(functionName) 
		    || "color-stop".equals(functionName)
		    || "chroma".equals(functionName) 
		    || functionName.startsWith("-")
		    || "format".equals(functionName) 
		    || "linear-gradient".equals(functionName)
		    || "translate".equals(functionName)
		    || "from".equals(functionName)
		    || "to".equals(functionName)
		    || "steps".equals(functionName)
		    || "rotate".equals(functionName)
		    || "scale".equals(functionName)
		    || "compact".equals(functionName)
		    || "translate".equals(functionName)
		    || "translatex".equals(functionName)
		    || "translatey".equals(functionName)
		    || "calc".equals(functionName)
		    )) {
		// An unlisted function name is only reported; its arguments are still parsed and a
		// FunctionValue is returned.
		reportError("unknown or misused CSS function: " + functionName);
	    }
	    final CssValue[] args = readArguments();
	    if (args == null) {
		reportError("invalid function params");
		return null;
	    }
	    return new FunctionValue(functionName, args);
	} else {
	    // The offending character is not consumed; a ';' gives an empty string so the declaration
	    // can still end at that semicolon.
	    reportError("unexpected character '" + (char) c + "'");
	    /* A stray semicolon gives an empty value */
	    if (c == ';')
		return new StringValue("");
	    return null;
	}
    }

    /**
     * Arguments are separated by ',' or '=', as in alpha(opacity=50), and each one is read as a
     * space-separated list of type 3. The closing ')' is consumed. A null argument ends the loop
     * with the arguments read so far, while a bad separator or end of input returns null.
     */
    private CssValue[] readArguments() throws IOException {
	final Vector arguments = new Vector();
	final int startLineNumber = lineNumber;
	/* Read function args */
	while (true) {
	    final CssValue param = readSeparatedValue(' ', 3);
	    if (param == null)
		break;
	    arguments.add(param);
	    int c = skipSpaceAndComments();
	    if (c == ')') {
		readChar();
		break;
	    }
	    if (c != ',' && c != '=') {
		if (c < 0)
		    addError(startLineNumber, "invalid function syntax");
		else
		    reportError("invalid function parameter syntax '" + (char) c + "'");
		return null;
	    }
	    readChar();
	}
	final CssValue[] res = new CssValue[arguments.size()];
	arguments.copyInto(res);
	return res;
    }

    /**
     * Parses the an+b argument of a functional pseudo-class into {a, b}, with missing parts set to
     * 0. Characters up to ')' are gathered with whitespace and comments dropped and split at '+'
     * or '-'. Examples: "odd" gives {2,1}; "2n+1" splits into "2n","+","1" and gives {2,1}; "-n+3"
     * gives {-1,3}; "5" gives {0,5}. Null means empty parentheses, end of input, or a bad term.
     */
    private Integer[] readNthArguments() throws IOException {
	final Vector<String> arguments = new Vector<String>();
	final int startLineNumber = lineNumber;
	Integer a = null;
	Integer b = null;
	if (skipSpaceAndComments() == ')') {
	    return null;
	}
	String term = "";
	while (true) {
	    int c = skipSpaceAndComments();
	    if (c < 0) {
		return null;
	    }
	    // Each character is consumed before it is classified, so the closing ')' is consumed when
	    // the loop breaks on it.
	    readChar();
	    if (c == '-' || c == '+') {
		if (term.length() > 0) {
		    arguments.add(term);
		    term = "";
		}
		arguments.add("" + (char) c);
	    } else if (c == ')') {
		break;
	    } else {
		term = term + (char) c;
	    }
	}
	if (term.length() > 0) {
	    arguments.add(term);
	}

	if (arguments.size() == 1) {
	    String t = arguments.get(0);
	    if ("even".equalsIgnoreCase(t)) {
		a = new Integer(2);
		b = new Integer(0);
	    } else if ("odd".equalsIgnoreCase(t)) {
		a = new Integer(2);
		b = new Integer(1);
	    } else {
		try {
		    if (t.toLowerCase().endsWith("n")) {
			if (t.length() == 1) {
			    a = new Integer(1);
			} else {
			    a = new Integer(t.substring(0, t.length() - 1));
			}
		    } else {
			b = new Integer(t);
		    }
		} catch (NumberFormatException e) {
		    // The numbers in these messages identify which check rejected the term.
		    addError(startLineNumber, "(1): '" + t + "'");
		    return null;
		}
	    }
	} else {
	    boolean plus = true;
	    for (int i = 0; i < arguments.size(); i++) {
		String t = arguments.get(i);
		if (t.equals("+")) {
		    plus = true;
		} else if (t.equals("-")) {
		    plus = false;
		} else {
		    try {
			if (t.toLowerCase().endsWith("n")) {
			    if (a != null) {
				addError(startLineNumber, "(2): '" + t + "'");
				return null;
			    }
			    if (t.length() == 1) {
				a = new Integer(plus ? 1 : -1);
			    } else {
				// A preceding '-' is folded into the coefficient; plus is then reset, so the sign
				// applies only to the next term.
				a = new Integer((plus ? "" : "-") + t.substring(0, t.length() - 1));
			    }
			    plus = true;
			} else {
			    if (b != null) {
				addError(startLineNumber, "(3): '" + t + "'");
				return null;
			    }
			    b = new Integer((plus ? "" : "-") + t);
			}
		    } catch (NumberFormatException e) {
			addError(startLineNumber, "(4): '" + t + "'");
			return null;
		    }
		}
	    }
	}
	if (a == null) {
	    a = new Integer(0);
	}
	if (b == null) {
	    b = new Integer(0);
	}
	final Integer res[] = {a, b};
	return res;
    }

    /**
     * Reads a full property value: a comma list of space lists of slash lists of terms.
     */
    private CssValue readListValue() throws IOException {
	return readSeparatedValue(',', 0);
    }

    /**
     * Sets the nesting of separators: ',' contains ' ', which contains '/', which contains single
     * terms. Example "a b/c, d" becomes a ',' list of [a ' ' list of [a, b '/' c], d] in that
     * shape: [[a, [b, c]], d].
     */
    private CssValue readSeparatedTerm(char typeChar, int type) throws IOException {
	switch (typeChar) {
	case ' ':
	    return readSeparatedValue('/', type);
	case ',':
	    return readSeparatedValue(' ', type);
	default:
	    return readTerm(type);
	}
    }

    /**
     * Returns a single value when no separator follows, otherwise a ValueList. Every level ends at
     * ';', '}', '!', ')' or end of input. Any null element discards the whole list.
     */
    private CssValue readSeparatedValue(char typeChar, int type) throws IOException {
	CssValue firstValue = readSeparatedTerm(typeChar, type);
	if (firstValue == null)
	    return null;
	int c = skipSpaceAndComments();
	if (c == ';' || c < 0 || c == '}' || c == '!' || c == ')')
	    return firstValue;
	// Space lists have no separator character, so any following term continues them; ',' and '/'
	// end them because the enclosing or nested levels handle those.
	if (typeChar == ' ') {
	    if (c == ',' || c == '/')
		return firstValue;
	    if (type == 3 && c == '=')
		return firstValue;
	} else if (c != typeChar) {
	    if (c == ':' && "progid".equals(firstValue.toString())) {
		/* Squash proprietary MS/IE progid:... declarations */
		skipToSemicolon();
	    }
	    return firstValue;
	} else {
	    readChar();
	}
	final Vector valuesVector = new Vector();
	valuesVector.add(firstValue);
	while (true) {
	    final CssValue value = readSeparatedTerm(typeChar, type);
	    if (value == null)
		return null;
	    valuesVector.add(value);
	    c = skipSpaceAndComments();
	    if (c == ';' || c < 0 || c == '}' || c == '!' || c == ')')
		break;
	    if (typeChar == ' ') {
		// For font (type 2), a comma after the second item does not end the space list: in "12px
		// Arial, serif" the comma is skipped by readTerm and serif joins 12px and Arial in one
		// list.
		if ((c == ',' && type != 2) || c == '/' || (type == 3 && c == '='))
		    break;
		continue;
	    }
	    if (c != typeChar)
		break;
	    readChar();
	}
	final CssValue[] values = new CssValue[valuesVector.size()];
	valuesVector.copyInto(values);
	return new ValueList(typeChar, values);
    }

    /**
     * Non-CssValue values pass through unchanged. A filter may return null to drop the
     * declaration, or a HashMap of property to value, which readDeclarations expands into several
     * declarations.
     */
    private Object resolveValue(final String property, final Object value) {
	if (!(value instanceof CssValue))
	    return value;
	if (valueFilter != null) {
	    if (value instanceof ImportantValue)
		return valueFilter.filterImportant(property, (CssValue) value);
	    return valueFilter.filter(property, (CssValue) value);
	}
	return value;
    }

    private void readDeclarations(final DeclarationHandler handler) throws IOException {
	while (true) {
	    int c = skipSpaceAndComments();
	    // For a '*' prefix, the star is consumed and the declaration is read as if it were absent.
	    if (c == '*') {
		// skip the '*' property hack
		readChar();
		mark(1);
		c = readChar();
		resetToMark();
	    }
	    // The first character that cannot start a property name, typically '}', ends the list
	    // unread so the caller can check for the closing brace.
	    if (!(('a' <= c && c <= 'z') ||
		  ('A' <= c && c <= 'Z') ||
		  c == '-' ||
		  c == '_' ||
		  c == '\\' ||
		  c >= 0x80)) {
		return;
	    }
	    final String property = readName().toLowerCase();
	    c = skipSpaceAndComments();
	    if (c != ':') {
		reportError("property declaration error. missing colon.");
		return;
	    }
	    readChar();
	    CssValue value;
	    // font-family and font get special term types so that unquoted multi-word family names and
	    // commas inside the font shorthand are accepted.
	    if ("font-family".equals(property)) {
		value = readSeparatedValue(',', 1);
	    } else if ("font".equals(property)) {
		value = readSeparatedValue(',', 2);
	    } else {
		value = readListValue();
	    }
	    // An unreadable value skips only that declaration. Parsing continues after its
	    // semicolon.
	    if (value == null) {
		skipDeclaration();
		continue;
	    }
	    c = skipSpaceAndComments();
	    if (c == '!') {
		readChar();
		skipSpaceAndComments();
		final String name = readName();
		if (name == null)
		    return;
		if (!name.toLowerCase().equals("important")) {
		    reportError("'important' expected");
		    return;
		}
		value = new ImportantValue(value);
		c = skipSpaceAndComments();
	    }
	    // ')' is accepted as a terminator alongside ';', '}' and end of input; only ';' lets the
	    // loop continue to the next declaration.
	    if (!(c == ';' || c == '}' || c < 0 || c == ')')) {
		reportError("semicolon expected");
	    } else {
		if (c < 0 && (property == null || value == null))
		    reportError("unexpected end of code");
		final Object resolved = resolveValue(property, value);
		if (resolved != null) {
		    if (resolved instanceof HashMap) {
			for (final String prop : ((HashMap<String, Object>) resolved).keySet()) {
			    handler.handle(prop, ((HashMap<String, Object>) resolved).get(prop));
			}
		    } else {
			handler.handle(property, resolved);
		    }
		}
	    }
	    if (c != ';')
		break;
	    readChar();
	}
    }

    /**
     * Reads simple selectors written without whitespace between them and folds them from the left,
     * so "a.b#c" becomes Compound(Compound(a, .b), #c). Reading stops before whitespace, a
     * combinator, '{', ',' or end of input, none of which is consumed. Returns null when the first
     * character cannot start a selector.
     */
    private CssTerm readCompoundSelector() throws IOException {
	CssTerm res = null;
	int c = skipSpaceAndComments();
	while (true) {
	    CssTerm sel = null;
	    switch (c) {
	    case '.':
		readChar();
		sel = new ClassSelector(readName());
		break;
	    case '#':
		readChar();
		sel = new IdSelector(readName());
		break;
	    // Handles [name], [name=value] and the operator forms such as [name^=value]; the value
	    // goes through readValue, so it may be a quoted string or an identifier.
	    case '[': {
		/* Attribute selector */
		readChar();
		String namespaceUri = null;
		String prefix = null;
		String name;
		int saught;
		saught = skipSpaceAndComments();
		if (saught == '|') {
		    reportError("invalid attribute selector");
		    name = null;
		} else {
		    name = readName();
		    if (name == null) {
			reportError("invalid attribute selector");
			return null;
		    }
		    saught = skipSpaceAndComments();
		}
		String relation = null;
		if (saught == '|') {
		    // "|" is a namespace separator unless "=" follows, which makes it the "|=" operator.
		    // That case is left unread for the operator check below.
		    mark(2);
		    readChar();
		    final int next = readChar();
		    resetToMark();
		    if (next != '=') {
			readChar();
			prefix = name;
			name = readName();
			if (prefix == null)
			    namespaceUri = "";
			else {
			    namespaceUri = (String) namespaces.get(prefix);
			    if (namespaceUri == null)
				reportError("undeclared prefix '" + prefix + "'");
			}
			saught = skipSpaceAndComments();
		    }
		}
		if (saught == ']') {
		    readChar();
		    sel = new AttributeSelector(prefix, namespaceUri, name, "", null);
		    break;
		}
		if (saught == '=') {
		    readChar();
		    relation = "=";
		} else if (saught == '~' ||
			saught == '|' ||
			saught == '^' ||
			saught == '$' ||
			saught == '!' ||
			saught == '*') {
		    readChar();
		    mark(1);
		    final int next = readChar();
		    if (next != '=') {
			resetToMark();
			reportError("invalid attribute selector");
			return null;
		    }
		    // The operator character and '=' become the relation string, e.g. '^' gives "^=".
		    relation = (char) saught + "=";
		} else {
		    reportError("invalid attribute selector");
		    return null;
		}
		final CssValue value = readValue();
		if (value == null) {
		    return null;
		}
		saught = skipSpaceAndComments();
		if (saught != ']') {
		    reportError("invalid attribute selector");
		    return null;
		}
		readChar();
		sel = new AttributeSelector(prefix, namespaceUri, name, relation, value);
		break;
	    }
	    // One or two colons are accepted; whitespace and comments between them and around the name
	    // are skipped.
	    case ':': {
		/* Pseudo-element */
		readChar();
		/* Optional second colon */
		final boolean doubleColon = skipSpaceAndComments() == ':';
		if (doubleColon) {
		    readChar();
		    skipSpaceAndComments();
		}
		final String pseudoName = readName();
		if (pseudoName == null) {
		    reportError("invalid pseudo-element name");
		    return null;
		}
		if (skipSpaceAndComments() == '(') {
		    readChar();
		    if ("matches".equals(pseudoName) || "not".equals(pseudoName)) {
			CssTerm[] selectorList = readSelectorList();
			if (selectorList == null || selectorList.length == 0) {
			    reportError("invalid :" + pseudoName + " pseudo-element parameters");
			    return null;
			}
			// Consumes the character that stopped readSelectorList, expected to be the closing
			// ')'.
			readChar();
			sel = new FunctionalPseudoSelector(pseudoName, selectorList);
			break;
		    }
		    final Integer[] args = readNthArguments();
		    if (args == null) {
			reportError("invalid :" + pseudoName + " pseudo-element parameters");
			return null;
		    }
		    final String tmp = pseudoName.toLowerCase();
		    // With arguments, the listed names and any double-colon form become a
		    // SimplePseudoSelector and drop the arguments; other names keep them, so
		    // ":nth-child(2n+1)" gives PseudoSelector("nth-child", {2,1}).
		    if (!doubleColon &&
			    !tmp.equals("first-line") &&
			    !tmp.equals("first-letter") && 
			    !tmp.equals("before") &&	    
			    !tmp.equals("after") &&
			    !tmp.equals("hover") &&
			    !tmp.equals("active") &&
			    !tmp.equals("focus") &&
			    !tmp.equals("link") &&
			    !tmp.equals("visited")) {
			sel = new PseudoSelector(tmp, args);
			break;
		    }
		    sel = new SimplePseudoSelector(tmp);
		    break;
		}
		// Without parentheses the name is kept as written, not lowercased.
		sel = new PseudoSelector(pseudoName, null);
		break;
	    }
	    case '*':
		readChar();
		sel = new UniversalSelector();
		break;
	    default:
		if ('a' <= c && c <= 'z' ||
		      'A' <= c && c <= 'Z' ||
		      c == '_' ||
		      c == '-' ||
		      c >= 0x80 ||
		      c == '\\' ||
		      c == '|') {
		    /* Element name, optionally with a namespace prefix */
		    String prefix;
		    // "svg|rect" takes its URI from the declared prefixes, "|rect" means no namespace
		    // (""), and a plain "rect" takes defaultNamespace.
		    if (c == '|')
			prefix = null;
		    else
			prefix = readName();
		    mark(1);
		    final int next = readChar();
		    String name;
		    String namespaceUri = null;
		    if (next == '|') {
			name = readName();
			if (prefix == null)
			    namespaceUri = "";
			else {
			    namespaceUri = (String) namespaces.get(prefix);
			    if (namespaceUri == null)
				reportError("undeclared prefix '" + prefix + "'");
			    }
		    } else {
			name = prefix;
			prefix = null;
			namespaceUri = defaultNamespace;
			resetToMark();
		    }
		    sel = new ElementSelector(prefix, namespaceUri, name);
		}
		break;
	    }
	    if (sel == null)
		break;
	    if (res == null)
		res = sel;
	    else
		res = new CompoundSelector(res, sel);
	    // Peeks without consuming, so the stopping character stays for readCombinedSelector.
	    mark(1);
	    c = readChar();
	    resetToMark();
	    if (c < 0 ||
		  c == '{' ||
		  c == '>' ||
		  c == '+' ||
		  c == ',' ||
		  c == ' ' ||
		  c == '\t' ||
		  c == '\r' ||
		  c == '\n' ||
		  c == '\f')
		return res;
	}
	return res;
    }

    /**
     * Folds combinators from the left, so "ul > li a" becomes Descendant(Child(ul, li), a);
     * whitespace alone means descendant, and '~' builds a ValuePair. Stops before '{' or ','.
     * After an explicit combinator a missing right-hand selector returns null.
     */
    private CssTerm readCombinedSelector() throws IOException {
	CssTerm res = readCompoundSelector();
	SEL_LOOP:
	    while (true) {
		CssTerm right;
		CssTerm newSel;
		int c = skipSpaceAndComments();
		switch (c) {
		case '{':
		case ',':
		    break SEL_LOOP;
		case '>':
		    readChar();
		    right = readCompoundSelector();
		    if (right == null) {
			return null;
		    } else {
			newSel = new ChildSelector(res, right);
		    }
		    break;
		case '+':
		    readChar();
		    right = readCompoundSelector();
		    if (right == null) {
			return null;
		    } else {
			newSel = new AdjacentSelector(res, right);
		    }
		    break;
		case '~':
		    readChar();
		    right = readCompoundSelector();
		    if (right == null) {
			return null;
		    } else {
			newSel = new ValuePair(res, right);
		    }
		    break;
		default:
		    right = readCompoundSelector();
		    if (right == null)
			  break SEL_LOOP;
		    newSel = new DescendantSelector(res, right);
		}
		res = newSel;
	    }

	return res;
    }

    /**
     * Reads comma-separated selectors and leaves the character after the last one, normally '{',
     * unread. Null results from any failing selector or from end of input before the block.
     */
    private CssTerm[] readSelectorList() throws IOException {
	final Vector selectors = new Vector();
	while (true) {
	    final CssTerm sel = readCombinedSelector();
	    if (sel == null)
		return null;
	    selectors.add(sel);
	    final int c = skipSpaceAndComments();
	    if (c < 0)
		return null;
	    if (c != ',') {
		if (selectors.size() == 0)
		    return null;
		final CssTerm[] res = new CssTerm[selectors.size()];
		selectors.copyInto(res);
		return res;
	    }
	    readChar();
	}
    }

    /**
     * Collects lowercased media type names in a sorted set, defaulting to "all" when none are
     * given. Each entry is then checked in sorted order: "all", "pdf", and "screen" or "print"
     * when enabled are accepted. Entries before the first accepted one are removed, and it and all
     * later ones are kept. Example {"handheld","screen"} gives {"screen"}. Null means none was
     * accepted or input ended.
     */
    private Set readMediaTypes() throws IOException {
	final TreeSet res = new TreeSet();

	boolean noName = true;
	while (true) {
	    final int c = skipSpaceAndComments();
	    if (c < 0) {
		return null;
	    }

	    if (noName && (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c == '_'
		    || c == '-' || c == '\\' || c >= 0x80)) {
		/* Media type */
		noName = false;
		final String mediaType = readName();
		if (mediaType == null)
		    return null;
		res.add(mediaType.toLowerCase());
	    } else if (c == ',' && !noName) {
		noName = true;
		readChar();
	    } else {
		break;
	    }
	}
	if (res.size() == 0) {
	    res.add("all");
	}
	for (final Iterator it = res.iterator(); it.hasNext();) {
	    final String mediaType = (String) it.next();
	    if (mediaType.equalsIgnoreCase("all")
		    || mediaType.equalsIgnoreCase("pdf")) {
		return res;
	    } 
	    if (screenMedia && mediaType.equalsIgnoreCase("screen")) {
		return res;
	    }
	    if (printMedia && mediaType.equalsIgnoreCase("print")) {
		return res;
	    }
	    it.remove();
	}
	if (res.size() == 0) {
	    return null;
	}
	return res;
    }

    private void readFontFace(final StyleSheet styleSheet)
	    throws IOException {
	final FontFaceRule fontFaceRule = new FontFaceRule();
	final boolean block = readBlock(fontFaceRule);
	if (block) {
	    styleSheet.add(fontFaceRule);
	}
    }

    private void readNamespace(final StyleSheet styleSheet)
	    throws IOException {
	CssValue urlValue;
	CssValue prefixValue = readValue();
	if (prefixValue == null) {
	    reportError("namespace rule syntax error");
	    skipToBlockEnd(false);
	    return;
	}
	if (skipSpaceAndComments() == ';') {
	    urlValue = prefixValue;
	    prefixValue = null;
	} else {
	    urlValue = readValue();
	    if (urlValue == null || !(prefixValue instanceof CssProperty)) {
		reportError("namespace rule syntax error");
		skipToBlockEnd(false);
		return;
	    }
	}
	int c = skipSpaceAndComments();
	if (c != ';') {
	    reportError("semicolon expected");
	    skipToBlockEnd(false);
	    return;
	}
	readChar();
	String url;
	if (urlValue instanceof StringValue) {
	    url = urlValue.toString();
	} else if (urlValue instanceof UrlValue) {
	    url = ((UrlValue) urlValue).getPath();
	} else {
	    reportError("namespace rule syntax error");
	    return;
	}
	String prefix;
	if (prefixValue == null) {
	    prefix = null;
	    defaultNamespace = url;
	} else {
	    prefix = prefixValue.toString();
	    namespaces.put(prefix, url);
	}
	final NamespaceRule namespaceRule = new NamespaceRule(prefix, url);
	styleSheet.add(namespaceRule);
    }

    /**
     * An unusable URL value skips the statement without an error. The media set may be null when
     * no listed type is accepted, and the ImportRule is built with it anyway.
     */
    private void readImport(final StyleSheet styleSheet) throws IOException {
	int c;

	final CssValue urlValue = readValue();
	String url;
	if (urlValue instanceof StringValue) {
	    url = urlValue.toString();
	} else if (urlValue instanceof UrlValue) {
	    url = ((UrlValue) urlValue).getPath();
	} else {
	    skipToBlockEnd(false);
	    return;
	}
	final Set mediaTypes = readMediaTypes();
	c = skipSpaceAndComments();
	if (c == ';') {
	    readChar();
	} else if (c >= 0) {
	    skipToBlockEnd(false);
	}
	final ImportRule importRule = new ImportRule(url, mediaTypes);
	styleSheet.add(importRule);
    }

    /**
     * Nested rule sets are added directly to the style sheet; the media set only decides whether
     * the block is read or skipped.
     */
    private void readMedia(final StyleSheet styleSheet) throws IOException {
	final Set mediaTypes = readMediaTypes();
	if (mediaTypes == null) {
	    skipToBlockEnd(false);
	    return;
	}
	if (skipSpaceAndComments() == '{') {
	    readChar();
	}
	while (true) {
	    if (skipSpaceAndComments() == '}') {
		readChar();
		break;
	    }
	    final CssTerm[] selectors = readSelectorList();
	    if (selectors != null) {
		final RuleSet subRule = new RuleSet(selectors);
		if (readBlock(subRule)) {
		    styleSheet.add(subRule);			
		}
	    } else {
		// One character is consumed before skipping, so a selector error always makes progress
		// instead of looping on the same character.
		int c = readChar();
		if (c < 0)
		    break;
		skipToBlockEnd(false);
	    }
	}
    }

    private void readPage(final StyleSheet styleSheet) throws IOException {
	String name = null;
	int c = skipSpaceAndComments();
	if (c < 0) {
	    return;
	}
	if (c == ':') {
	    readChar();
	    mark(1);
	    c = readChar();
	    resetToMark();
	    if (c < 0) {
		return;
	    }
	    if (('a' <= c && c <= 'z') ||
			          ('A' <= c && c <= 'Z') ||
			          c == '_' ||
			          c == '-' ||
			          c == '\\' ||
		          c >= 0x80) {
		name = readName();
		if (name == null) {
		    return;
		}
		name = name.toLowerCase();
	    }
	}
	final PageRule pageRule = new PageRule(name);
	if (readBlock(pageRule)) {
	    styleSheet.add(pageRule);
	}
    }
    
    /**
     * Returns false when no '{' follows, having skipped the statement; otherwise true even if
     * declarations had errors. If declarations stop before '}', the rest of the block is skipped
     * to its matching brace, since the opening brace was already consumed.
     */
    private boolean readBlock(final DeclarationHandler handler) throws IOException {
	if (skipSpaceAndComments() == '{') {
	    readChar();
	} else {
	    skipToBlockEnd(false);
	    return false;
	}
	readDeclarations(handler);
	final int c = skipSpaceAndComments();
	if (c >= 0) {
	    if (c == '}') {
		readChar();
	    } else {
		reportError("closing brace expected");
		skipToBlockEnd(true);
	    }
	}
	return true;
    }

    /**
     * Parses a list of declarations, as found in a style attribute.
     */
    public StyleSheetResult parseStyleSheet(final String string) {
	// Reads bare declarations such as "color: red; margin: 0" with no braces. This bypasses
	// startReading, so charset is left as it was. On IOException the trace is printed and the
	// partial result is returned.
	final StyleSheetResult result = new StyleSheetResult();
	try {
	    lineNumber = 1;
	    if (errors != null)
		errors.clear();
	    reader = new StringReader(string);
	    readDeclarations(result);
	} catch (final IOException e) {
	    e.printStackTrace();
	}
	return result;
    }

    public CssValue parseValue(final String string) {
	try {
	    lineNumber = 1;
	    if (errors != null)
		errors.clear();
	    reader = new StringReader(string);
	    return readListValue();
	} catch (final IOException e) {
	    e.printStackTrace();
	    return null;
	}
    }


    public StyleSheet parseReader(final Reader reader) throws IOException {
	final StyleSheet styleSheet = new StyleSheet();
	parseReader(reader, styleSheet);
	return styleSheet;
    }

    /**
     * Namespace prefixes and the default namespace are not reset between calls, so they carry over
     * from earlier parses with this instance.
     */
    public void parseReader(final Reader reader, final StyleSheet styleSheet) throws IOException {
	startReading(reader);
	parseInto(styleSheet);
    }

    private void parseInto(final StyleSheet styleSheet) throws IOException {
	// Stays true only while @import and @charset rules have been seen, which is where @import is
	// allowed.
	boolean first = true;
	int c;

	while (true) {
	    c = skipSpaceAndComments();
	    // Captured before the statement is read, so errors about it point at its first line.
	    final int oldLineNumber = lineNumber;
	    if (c < 0)
		break;
	    if (c == '@') {
		readChar();
		mark(1);
		final int next = readChar();
		resetToMark();
		if (next < 0)
		    break;
		if (!(('a' <= next && next <= 'z') || ('A' <= next && next <= 'Z')
			|| next == '_' || next == '-' || next == '\\' || next >= 0x80)) {
		    /* Syntax error */
		    skipToBlockEnd(false);
		    continue;
		}
		final String name = readName();
		if (name == null)
		    break;
		final String nameLower = name.toLowerCase();
		if (nameLower.equals("import")) {
		    if (first) {
			readImport(styleSheet);
		    } else {
			addError(oldLineNumber, "import not allowed here");
		    }
		} else if (nameLower.equals("media")) {
		    readMedia(styleSheet);
		} else if (nameLower.equals("page")) {
		    readPage(styleSheet);
		} else if (nameLower.equals("namespace")) {
		    readNamespace(styleSheet);
		} else if (nameLower.equals("font-face")) {
		    readFontFace(styleSheet);
		} else if (nameLower.equals("charset")) {
		    // The @charset statement is skipped without being read; charset stays null.
		    skipToBlockEnd(false);
		} else {
		    addError(oldLineNumber, "uncnown @ rule '" + nameLower + "'");
		    skipToBlockEnd(false);
		}
		if (first && !nameLower.equals("import")
			&& !nameLower.equals("charset"))
		    first = false;
		continue;
	    }
	    if (c == ',' || c == ';') {
		reportError("unexpected character '" + (char) c + "'");
		readChar();
		continue;
	    }
	    // HTML comment markers "<!--" and "-->" are skipped. A '<' not followed by "!--" is
	    // reported, and only the characters after it are pushed back.
	    if (c == '<') {
		readChar();
		mark(3);
		if (readChar() != '!'
			|| readChar() != '-' || readChar() != '-') {
		    reportError("unexpected character '<'");
		    resetToMark();
		    continue;
		}
		continue;
	    } else if (c == '-') {
		mark(3);
		readChar();
		if (readChar() != '-' || readChar() != '>') {
		    resetToMark();
		} else {
		    continue;
		}
	    }
	    first = false;
	    final CssTerm[] selectors = readSelectorList();
	    if (selectors != null) {
		final RuleSet subRule = new RuleSet(selectors);
		if (readBlock(subRule)) {
		    styleSheet.add(subRule);			
		}
	    } else {
		// Consumes one character so that a failing selector cannot stall the loop, then skips the
		// rest of the statement or block.
		int next = readChar();
		if (next < 0)
		    break;
		skipToBlockEnd(false);
	    }
	}
    }

    public void clearErrors() {
	if (errors == null)
	    return;
	errors.clear();
    }


    /**
     * Null when no error has ever been recorded; otherwise iterates over ParseError objects.
     */
    public Iterator getErrors() {
	if (errors == null)
	    return null;
	return errors.iterator();
    }

    /**
     * A malformed string leaves any earlier baseUrl in place, since the assignment never happens.
     */
    public void setBaseUrl(final String baseUrl) {
	try {
	    this.baseUrl = new URL(baseUrl);
	} catch (final MalformedURLException e) {
	    // We just won't use URL resolving
	}
    }

    private static byte[] utf8Bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
    private static byte[] utf16beBom = {(byte) 0xFE, (byte) 0xFF};
    private static byte[] utf16leBom = {(byte) 0xFF, (byte) 0xFE};
    private static byte[] encodedData = {40, 63, 68, 61, 72, 73, 65, 74, 20, 22};
                
}
