package org.wellarel.html.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.wellarel.css.util.Attribute;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.ElementType;
import org.wellarel.html.parser.tokens.DeclarationToken;
import org.wellarel.html.parser.tokens.EndToken;
import org.wellarel.html.parser.tokens.HtmlToken;
import org.wellarel.html.parser.tokens.ScriptElementToken;
import org.wellarel.html.parser.tokens.StringToken;
import org.wellarel.html.parser.tokens.StyleElementToken;
import org.wellarel.html.parser.tokens.TagToken;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.TokenList;

public class HtmlParser implements ParserConstants {

	/**
	 * parseMeta compares a TagToken's elementType with this value using != (a reference
	 * comparison), so the charset check runs only when that comparison finds the same instance.
	 */
	public static final ElementType META_TAG = ElementType.fromName("meta");

	private String encoding = null;
	private boolean checkMetaCharset = true;	// meta charset declarations are checked only when this is false
	/**
	 * True only while an svg body is parsed; it is passed to each TextToken built meanwhile, and
	 * is reset on both the normal and the failure path of parseSvg.
	 */
	private boolean inSvg;				
	private boolean pendingBom;			// drop the rest of a malformed tag as text

	public Tokenizer tokenizer;

	// --- Character stream ---
	CharStream charStream;

	// --- Token stream state ---
	public Token currentToken;
	public Token nextToken;
	/**
	 * -1 means the next kind has not been peeked yet; consume and advance reset it, so every
	 * switch re-peeks after a token is taken.
	 */
	private int lookaheadKind;

	// --- Backtracking state ---
	private Token scanToken;
	/**
	 * scanToken walks the chain during a lookahead, and scanLimit marks the furthest token that
	 * lookahead has reached; scanDepth counts the extensions still allowed before a full match
	 * throws backtrackError.
	 */
	private Token scanLimit;
	private int scanDepth;
	/**
	 * Counts tokens taken by consume and advance; ruleFailures and memo entries are compared
	 * against it.
	 */
	private int tokenPosition;
	/**
	 * Entry i holds the tokenPosition at which rule i last took its default branch; -1 until then.
	 */
	private final int[] ruleFailures = new int[11];

	// --- Expected kind reporting ---
	private static int[] expectedLow = new int[11];
	/**
	 * Bit j of expectedLow[i] stands for kind j and bit j of expectedHigh[i] for kind 32+j,
	 * listing what rule i could have accepted.
	 */
	private static int[] expectedHigh = new int[11];
	static {
		initExpectedLow();
		initExpectedHigh();
	}

	// --- Lookahead memoization ---
	// One chain of entries per lookahead rule.
	private final MemoEntry[] memo = new MemoEntry[5];
	/**
	 * position is the token position the lookahead reached, token is the currentToken it started
	 * from, and depth is the lookahead length requested.
	 */
	static final class MemoEntry {
		int position;
		Token token;
		int depth;
		MemoEntry next;
	}
	/**
	 * Set only during replayMemo, so matchKind records the kinds it tries.
	 */
	private boolean replaying = false;
	/**
	 * Counts successful consumes; every time it passes 100, memo tokens behind tokenPosition are
	 * released.
	 */
	private int memoCounter = 0;
	/**
	 * A single preallocated instance is thrown by matchKind to report a full lookahead match; the
	 * predicates and replayMemo catch it.
	 */
	private final BacktrackError backtrackError =
		new BacktrackError();
	private static final class BacktrackError extends Error {
	}

	// --- Expected kind tracking ---
	private List expectedSequences = new ArrayList();
	/**
	 * currentPath holds the kinds of the lookahead path being recorded, with pathLength entries in
	 * use; pathCopy is a finished path added to expectedSequences.
	 */
	private int[] pathCopy;
	private int expectedKind = -1;
	private int[] currentPath = new int[100];
	private int pathLength;

	// --- Constructors ---

	public HtmlParser(Reader reader, String encoding, boolean checkMetaCharset) {
		this(reader);
		this.encoding = encoding;
		this.checkMetaCharset = checkMetaCharset;
	}
	
	/**
	 * Joins the images of the tokens from from through to inclusive, each preceded by its special
	 * tokens; to must be reachable from from through next.
	 */
	private static String collectText(Token from, Token to) {

		StringBuffer sb = new StringBuffer();
		// specialToken links point backward, so the chain is first walked to its head and then
		// printed forward through next.
		for (Token t = from; t != to.next; t = t.next) {
			if (t.specialToken != null) {
				Token tt = t.specialToken;
				while(tt.specialToken!=null)
				{
					tt=tt.specialToken; // head of special token chain
				}
				while (tt != null) {
					sb.append(tt.image);
					tt = tt.next;
				}
			}
			sb.append(t.image);
		}
		return sb.toString();
	}

	// --- Productions ---

	public final ParseResult parseDocument() throws ParseException {
		// Parses every node and then requires a kind-0 token after them.
		TokenList tr = parseNodes();
		consume(0);
		return new ParseResult(tr);
	}

	/**
	 * Loops while the next kind is one that parseNode can start with (9, 11, 12, 14, 15 or 16) and
	 * stops at any other kind without consuming it.
	 */
	public final TokenList parseNodes() throws ParseException {
		final TokenList list = new TokenList(4000);
		while (true) {
			switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
			case 9:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
				list.add(parseNode());
				continue;
			default:
				break;
			}
			// Records where this rule stopped, so buildParseException can offer its kinds if the
			// following consume fails at this same position.
			ruleFailures[0] = tokenPosition;
			return list;
		}
	}

	public final HtmlToken parseNode() throws ParseException {
		// regular tag, checked for a meta charset
		if (predictMeta(2)) {
			return parseMeta();
		} 

		switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
		case 12:
			return parseText();
		case 15:
			return parseComment();
		case 14:
			return parseDirective();
		default:
			// Reaching here records rule 1, then tries the two-token predicates for script, style,
			// svg and any other open tag in that order.
			ruleFailures[1] = tokenPosition;
			if (predictScript(2)) {
				return parseScript();
			} else if (predictStyle(2)) {
				return parseStyle();
			} else if (predictSvg(2)) {
				return parseSvg();
			} else if (predictTag(2)) {
				// emit the open tag as plain text
				consume(11);
				// Only the opening bracket and the kind-21 token become text; the tokens after
				// them are parsed as further nodes.
				Token tn = consume(21);
				return new TextToken("<"+tn.image, inSvg);
			}
			switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
			case 9:
				consume(9);
				return new EndToken();
			case 16:
				Token ttt = consume(16);
				if (ttt.beginColumn == 1 && ttt.beginLine == 1) {  // beginning 
					// handle byte-order marks
					byte[] b = ttt.image.getBytes();
					if (b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) { // fffe
						if (!Document.charsetsEqual("UTF-16LE", encoding))
							throw new ParseException("ENCODING_CHANGE: " + Document.getEncodingName("UTF-16LE"));
						// Example: an image of length 5 yields text from index 2, its last three
						// characters; an image of length 2 or less yields empty text.
						return (ttt.image.length() > 2) ? new TextToken(ttt.image.substring(2), true) : new TextToken("", true);
					}
					if (b.length > 1 && (b[1] & 0xff) == 0xff && (b[0] & 0xff) == 0xfe) { // feff
						if (!Document.charsetsEqual("UTF-16BE", encoding))
							throw new ParseException("ENCODING_CHANGE: " + Document.getEncodingName("UTF-16BE"));
						return (ttt.image.length() > 2) ? new TextToken(ttt.image.substring(2), true) : new TextToken("", true);
					}
					// This prefix is dropped as three characters without any encoding check.
					if (b.length > 2 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb) { // efbb
						return (ttt.image.length() > 3) ? new TextToken(ttt.image.substring(3), true) : new TextToken("", true);
					}
				}
				// The flag stays set across other nodes until a kind-16 token ending with ">"
				// arrives, and that token is turned into empty text.
				if (pendingBom && ttt.image.endsWith(">")) { // rest of a malformed tag
					pendingBom = false;
					return new TextToken("", inSvg);
				}
				return new TextToken(ttt.image, inSvg);
			default:
				// Records rule 2; consume(-1) then throws with the kinds expected here unless the
				// next token has kind -1.
				ruleFailures[2] = tokenPosition;
				consume(-1);
				throw new ParseException();
			}
		}
	}

	public final Attribute parseAttribute() throws ParseException {
		// Takes a kind-23 name, then an optional kind 26 followed by a kind-31 value; without a
		// value the Attribute has only a name.
		Token at = consume(23);
		Token av = null;
		switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
		case 26:
			consume(26);
			av = consume(31);
			break;
		default:
			ruleFailures[3] = tokenPosition;
		}
		if (av == null)
			return new Attribute(at.image);
		// A quoted value whose image ends with ">" also closed the tag, so a kind-24 ">" token is
		// spliced into the chain after the value token; the next consume(24) in the calling rule
		// then succeeds.
		if (av.image.endsWith(">") && (av.image.startsWith("'") || av.image.startsWith("\""))) {
			// split the trailing '>' off the value into its own tag-close token
			final Token t = new Token();
			t.image = ">";
			t.kind = 24;
			// Linking to the old next keeps any token already read ahead in the chain.
			t.next = currentToken.next;
			currentToken.next = t;
			t.beginLine = currentToken.beginLine;
			t.beginColumn = currentToken.endColumn - 1;
			t.endLine = currentToken.endLine;
			t.endColumn = currentToken.endColumn;
			// The tokenizer is moved to state 8, as in each recovery path, since the tag has
			// ended.
			tokenizer.setState(8);
		}		
		return new Attribute(at.image, av.image);
	}

	public final AttributeMap parseAttributes() throws ParseException {
		final AttributeMap atts = new AttributeMap();
		Attribute a;
		while (true) {
			switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
			case 23:
				a = parseAttribute();
				// id and class values are lowercased before unescaping; an id or class without a
				// value is not stored at all.
				if ("id".equals(a.name) || "class".equals(a.name)) {
					// normalize id and class
					if (a.value != null)
						atts.put(a.name, ParseResult.unescape(a.value.toLowerCase()));
				} else {
					atts.put(a.name, ParseResult.unescape(a.value));
				}
				continue;
			default:
				break;
			}
			ruleFailures[4] = tokenPosition;
			return atts;
		}
	}

	public final HtmlToken parseMeta() throws ParseException {
		// bt is the first token of the tag, kept so the recovery path can start from it.
		final Token bt = peekAhead(1);
		try {

			consume(11);
			Token ttn = consume(20);
			AttributeMap attrs = parseAttributes();
			final Token tce;
			switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
			case 24:
				tce = consume(24);
				break;
			case 25:
				tce = consume(25);
				break;
			default:
				ruleFailures[5] = tokenPosition;
				consume(-1);
				throw new ParseException();
			}

			// A closing kind of 25 marks the tag as self-closing; any tag, not only meta, is built
			// here, and the charset check below runs only for meta tags when checkMetaCharset is
			// false.
			TagToken tag = new TagToken(ttn.image, attrs);
			if (tce.kind == 25)
				tag.setSelfClosing(true);

			// check charset
			if (checkMetaCharset || tag.elementType != META_TAG)
				return tag;
			
			// Handle any charset switches.
			String hte = attrs.getValue("http-equiv");
			if (hte != null) {
				if (hte.equalsIgnoreCase("Content-Type")) {
					String cte = attrs.getValue("content");
					int k;
					// indexOf must be greater than 0, so "charset=" at the very start of content
					// is ignored; the match is case-sensitive.
					if (cte != null && (k = cte.indexOf("charset=")) > 0) {
						// Grab whatever the encoding is off the HTML meta tag and try it
						String enc = cte.substring(k + "charset=".length()).trim();
						if (enc != null && enc.length() > 0 && !Document.charsetsEqual(enc, encoding)) {
							throw new ParseException("ENCODING_CHANGE: " + Document.getEncodingName(enc));
						}
					}
				}
			}
			return tag;

		} catch (ParseException pe) {
			// Encoding changes must reach the caller; any other failure is absorbed and parsing
			// continues.
			if (pe.getMessage().startsWith("ENCODING_CHANGE: "))
				throw pe;
			// Drop the malformed tag and continue as text.
			tokenizer.setState(8);
			// The joined text is discarded; this call only advances one token past the current
			// one.
			collectText(bt, advance());
			// Marks the rest of the tag, which the tokenizer delivers later as a kind-16 token, to
			// be dropped.
			pendingBom = true;
			return new TextToken("", inSvg);
		}
		
	}
	
	public final HtmlToken parseSvg() throws ParseException {
		Token bt = peekAhead(1);
		try {
			consume(11);
			consume(19);
			AttributeMap attrs = parseAttributes();
			consume(24);
			// The tokenizer switches to state 2 for the body, which parseRawContent reads until
			// kind 36 closes it.
			tokenizer.setState(2);
			inSvg = true;
			TokenList contents = parseRawContent();
			consume(36);
			inSvg = false;
			// The whole svg body is kept as one string attribute, and the element is returned as a
			// self-closing tag.
			attrs.put("_svgbody", contents.toString());
			TagToken tag = new TagToken("svg", attrs);
			tag.setSelfClosing(true);
			return tag;
		} catch (ParseException pe) {
			tokenizer.setState(8);
			inSvg = false;
			// On failure, the tokens from the tag start through one token past the failure point
			// are returned as plain text.
			String text = collectText(bt, advance());
			return new TextToken(text, inSvg);
		}
	}
	
	/** 
	 * Collects raw element content up to its closing tag as a list of tokens.
	 */
	public final TokenList parseRawContent() throws ParseException {
		// Kind 37 flushes pending text and adds an EndToken; kinds 38 and 39 are joined into that
		// text. The closing token is left for the caller to consume.
		StringBuffer sb = new StringBuffer();
		TokenList list = new TokenList(4000);
		while (true) {
			switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
			case 37:
			case 38:
			case 39:
				switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
				case 37:
					consume(37);
					if (sb.length() > 0) {
						list.add(new TextToken(sb.toString(), inSvg));
						sb = new StringBuffer();
					}
					list.add(new EndToken());
					continue;
				case 38:
					sb.append(consume(38).image);
					continue;
				case 39:
					sb.append(consume(39).image);
					continue;
				}
				ruleFailures[7] = tokenPosition;
				consume(-1);
				throw new ParseException();
			}
			// Any other kind ends the content: the pending text is flushed and one final EndToken
			// is added.
			ruleFailures[6] = tokenPosition;
			if (sb.length() > 0)
				list.add(new TextToken(sb.toString(), inSvg));
			list.add(new EndToken());
			return list;
		}
	}
	
	public final HtmlToken parseScript() throws ParseException {
		Token bt = peekAhead(1);
		try {
			consume(11);
			consume(17);
			AttributeMap attrs = parseAttributes();
			consume(24);
			// Script bodies are read in tokenizer state 1 and must end with kind 44.
			tokenizer.setState(1);
			TokenList contents = parseRawContent();
			// Any failure between the tag start and this closing token turns the whole span into
			// text.
			consume(44);
			return new ScriptElementToken(attrs, contents);
		} catch (ParseException pe) {
			tokenizer.setState(8);
			String text = collectText(bt, advance());
			return new TextToken(text, inSvg);
		}
	}	
 
	public final HtmlToken parseStyle() throws ParseException {
		final Token bt = peekAhead(1);
		try {
			consume(11);
			consume(18);
			AttributeMap attrs = parseAttributes();
			consume(24);
			// Style bodies are read in tokenizer state 3 and must end with kind 35.
			tokenizer.setState(3);
			TokenList contents = parseRawContent();
			consume(35);
			return new StyleElementToken(attrs, contents);
		} catch (ParseException pe) {
			tokenizer.setState(8);
			String text = collectText(bt, advance());
			return new TextToken(text, inSvg);
		}
	}
	
	public final HtmlToken parseDirective() throws ParseException {
		Token bt = peekAhead(1);
		try {
			// A declaration is kind 14, a kind-20 word and a kind-24 close; only the word is kept.
			consume(14);
			Token d = consume(20);
			consume(24);
			return new DeclarationToken(d.image); 
		} catch (ParseException pe) {
			tokenizer.setState(8);
			String text = collectText(bt, advance());
			return new TextToken(text, inSvg);
		}
	}
	
	public final StringToken parseComment() throws ParseException {
		// Unlike the other tag rules, a failure here is not turned into text and propagates.
		consume(15);
		Token ct = consume(33);
		consume(34);
		return new StringToken(ct.image);
	}
	
	public final StringToken parseText() throws ParseException {
		final StringBuffer sb = new StringBuffer();
		// Kinds 41 and 43 are copied verbatim, and each kind 42 becomes the replacement character.
		consume(12);
		label_1:
			while (true) {
				switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
				case 41:
					sb.append(consume(41).image);
					continue;
				case 42:
					consume(42);
					sb.append(ParseResult.REPLACEMENT_CHAR);
					continue;
				case 43:
					sb.append(consume(43).image);
					continue;
				default:
					break label_1;
				}
			}
		ruleFailures[8] = tokenPosition;
		// Text must end with kind 0 or kind 40, and that ending token is consumed here.
		switch (lookaheadKind == -1 ? peekKind() : lookaheadKind) {
		case 0:
			consume(0);
			break;
		case 40:
			consume(40);
			break;
		default:
			ruleFailures[10] = tokenPosition;
			consume(-1);
			throw new ParseException();
		}
		return new StringToken(sb.toString());
	}
	
	// --- Lookahead predicates ---

	private boolean predictMeta(int tokenIndex) {
		// Trace with tokenIndex 2: the first matchKind extends the limit and leaves scanDepth at
		// 1; the second leaves it at 0 and, on a match, throws backtrackError, which turns into
		// true.
		scanDepth = tokenIndex;
		scanLimit = scanToken = currentToken;
		try {
			return !matchMetaStart();
		} catch (BacktrackError e) {
			return true;
		} finally {
			memoize(0, tokenIndex);
		}
	}

	private boolean predictScript(int tokenIndex) {
		scanDepth = tokenIndex;
		scanLimit = scanToken = currentToken;
		try {
			return !matchScriptStart();
		} catch (BacktrackError e) {
			return true;
		} finally {
			memoize(1, tokenIndex);
		}
	}

	private boolean predictStyle(int tokenIndex) {
		scanDepth = tokenIndex;
		scanLimit = scanToken = currentToken;
		try {
			return !matchStyleStart();
		} catch (BacktrackError e) {
			return true;
		} finally {
			memoize(2, tokenIndex);
		}
	}

	private boolean predictSvg(int tokenIndex) {
		scanDepth = tokenIndex;
		scanLimit = scanToken = currentToken;
		try {
			return !matchSvgStart();
		} catch (BacktrackError e) {
			return true;
		} finally {
			memoize(3, tokenIndex);
		}
	}

	private boolean predictTag(int tokenIndex) {
		scanDepth = tokenIndex;
		scanLimit = scanToken = currentToken;
		try {
			return !matchTagOpen();
		} catch (BacktrackError e) {
			return true;
		} finally {
			memoize(4, tokenIndex);
		}
	}

	// --- Lookahead match methods ---

	private boolean matchStyleOpen() {
		// Returns false only when both kinds match in order; the first mismatch returns true at
		// once.
		if (matchKind(11))
			return true;
		if (matchKind(18))
			return true;
		return false;
	}

	private boolean matchScriptOpen() {
		if (matchKind(11))
			return true;
		if (matchKind(17))
			return true;
		return false;
	}

	private boolean matchStyleStart() {
		if (matchStyleOpen())
			return true;
		return false;
	}

	private boolean matchMetaStart() {
		if (matchMetaOpen())
			return true;
		return false;
	}

	private boolean matchScriptStart() {
		if (matchScriptOpen())
			return true;
		return false;
	}

	private boolean matchMetaOpen() {
		if (matchKind(11))
			return true;
		if (matchKind(20))
			return true;
		return false;
	}

	private boolean matchTagOpen() {
		if (matchKind(11))
			return true;
		if (matchKind(21))
			return true;
		return false;
	}

	private boolean matchSvgOpen() {
		if (matchKind(11))
			return true;
		if (matchKind(19))
			return true;
		return false;
	}

	private boolean matchSvgStart() {
		if (matchSvgOpen())
			return true;
		return false;
	}

	// --- Static initialization methods ---

	private static void initExpectedLow() {
		// Example: 0x1da00 sets bits 9, 11, 12, 14, 15 and 16, the kinds that parseNodes loops on.
		expectedLow[0] = 0x1da00;
		expectedLow[1] = 0xd000;
		expectedLow[2] = 0x10200;
		expectedLow[3] = 0x4000000;
		expectedLow[4] = 0x800000;
		expectedLow[5] = 0x3000000;
		expectedLow[6] = 0x0;
		expectedLow[7] = 0x0;
		expectedLow[8] = 0x0;
		expectedLow[9] = 0x0;
		expectedLow[10] = 0x1;
	}

	private static void initExpectedHigh() {
		expectedHigh[0] = 0x0;
		expectedHigh[1] = 0x0;
		expectedHigh[2] = 0x0;
		expectedHigh[3] = 0x0;
		expectedHigh[4] = 0x0;
		expectedHigh[5] = 0x0;
		// 0xe0 sets bits 5 to 7 of the high word, that is kinds 37 to 39, the kinds
		// parseRawContent accepts.
		expectedHigh[6] = 0xe0;
		expectedHigh[7] = 0xe0;
		expectedHigh[8] = 0xe00;
		expectedHigh[9] = 0xe00;
		expectedHigh[10] = 0x100;
	}

	// --- Constructors ---

	public HtmlParser(Reader reader) {
		charStream = new CharStream(reader, 1, 1);
		tokenizer = new Tokenizer(charStream);
		// A blank Token heads the chain; real tokens are linked from its next.
		currentToken = new Token();
		lookaheadKind = -1;
		tokenPosition = 0;
		// -1 keeps every rule out of buildParseException until it actually records a position.
		for (int i = 0; i < 11; i++)
			ruleFailures[i] = -1;
		// Each chain starts with one entry, so memoize and replayMemo never see a null head.
		for (int i = 0; i < memo.length; i++)
			memo[i] = new MemoEntry();
	}

	// --- Token stream methods ---

	private Token consume(int kind) throws ParseException {
		final Token prev;
		// Tokens already read by a lookahead are reused from the chain before any new token is
		// read.
		if ((prev = currentToken).next != null)
			currentToken = currentToken.next;
		else
			currentToken = currentToken.next = tokenizer.readToken();
		lookaheadKind = -1;
		
		if (currentToken.kind == kind) {
			tokenPosition++;
			// Releasing these tokens keeps old memo entries from holding on to the chain behind
			// the parse.
			if (++memoCounter > 100) {
				memoCounter = 0;
				// Drop memoized tokens behind tokenPosition.
				for (int i = 0; i < memo.length; i++) {
					for (MemoEntry e = memo[i]; e != null; e = e.next) {
						if (e.position < tokenPosition)
							e.token = null;
					}
				}
			}
			return currentToken;
		}

		// Couldn't consume requested token
		currentToken = prev;
		// currentToken has already been restored, so a failed consume leaves the stream where it
		// was.
		expectedKind = kind;
		throw buildParseException();
	}

	private boolean matchKind(int kind) {
		// At the limit the scan moves the limit one token further, reading a new token if needed,
		// and uses up one unit of scanDepth; behind the limit it only follows the existing chain.
		if (scanToken == scanLimit) {
			scanDepth--;
			if (scanToken.next == null) {
				final Token oldToken = scanToken;
				final Token newToken = tokenizer.readToken();
				oldToken.next = newToken;
				scanLimit = scanToken = newToken;
			} else {
				scanLimit = scanToken = scanToken.next;
			}
		} else {
			scanToken = scanToken.next;
		}
		
		// idx counts links from currentToken to scanToken; for example, the first token after
		// currentToken gives idx 1.
		if (replaying) {
			// record how far the lookahead got
			int idx = 0;
			Token t = currentToken;
			while (t != null && t != scanToken) {
				idx++;
				t = t.next;
			}
			if (t != null)
				recordSequence(kind, idx);
		}

		// A mismatch returns true, so the match methods stop at the first wrong kind.
		if (scanToken.kind != kind)
			return true;
		// A match on the last allowed token ends the whole lookahead through an error rather than
		// a return.
		if (scanDepth == 0 && scanToken == scanLimit)
			throw backtrackError;
		return false;
	}

	/** Moves to the next token unconditionally. */
	public final Token advance() {
		// Unlike consume it never checks the kind, but it still counts the token in tokenPosition.
		if (currentToken.next != null)
			currentToken = currentToken.next;
		else
			currentToken = currentToken.next = tokenizer.readToken();
		lookaheadKind = -1;
		tokenPosition++;
		return currentToken;
	}

	/**
	 * Returns the token numberPeeks links ahead of currentToken, reading tokens as needed, without
	 * moving currentToken.
	 */
	public final Token peekAhead(int numberPeeks) {
		Token token = currentToken;
		for (int i = 0; i < numberPeeks; i++) {
			if (token.next != null)
				token = token.next;
			else
				token = token.next = tokenizer.readToken();
		}
		return token;
	}

	private int peekKind() {
		// The peeked kind is cached in lookaheadKind until the next consume or advance.
		if ((nextToken = currentToken.next) == null) {
			return lookaheadKind = (currentToken.next = tokenizer.readToken()).kind;
		} else {
			return lookaheadKind = nextToken.kind;
		}
	}

	/**
	 * Extends currentPath when backIdx is exactly one past its end; otherwise the current path is
	 * copied out and the path is cut back to backIdx.
	 */
	private void recordSequence(int kind, int backIdx) {
		// currentPath[] is 100 wide.
		if (backIdx >= 100)
			return;
		if (backIdx == pathLength + 1) {
			// Descending a level: append this token.
			currentPath[pathLength++] = kind;
		} else if (pathLength != 0) {
			// Fall back lower than the current path length.
			pathCopy = new int[pathLength];
			for (int i = 0; i < pathLength; i++)
				pathCopy[i] = currentPath[i];
			label1:
				for (Object entry : expectedSequences) {
					int[] path = (int[]) entry;
					if (path.length != pathCopy.length)
						continue;
					for (int i = 0; i < pathCopy.length; i++) {
						if (path[i] != pathCopy[i])
							continue label1;
					}
					expectedSequences.add(pathCopy);
					break;
				}
			// With backIdx 0 the path is left unchanged, which is how buildParseException flushes
			// it.
			if (backIdx != 0) {
				currentPath[backIdx - 1] = kind;
				pathLength = backIdx;
			}
		}
	}

	public ParseException buildParseException() {
		expectedSequences.clear();
		boolean[] possibleKinds = new boolean[45];
		// expectedKind is the kind a failed consume asked for; it is reset so the next exception
		// starts fresh.
		if (expectedKind >= 0) {
			possibleKinds[expectedKind] = true;
			expectedKind = -1;
		}
		// Collect kinds from all rules that reached the furthest position,
		// unpacking the 64-bit bitmasks into the boolean array.
		for (int i = 0; i < 11; i++) {
			if (ruleFailures[i] == tokenPosition) {
				for (int j = 0; j < 32; j++) {
					if ((expectedLow[i] & (1 << j)) != 0) possibleKinds[j] = true;
					if ((expectedHigh[i] & (1 << j)) != 0) possibleKinds[32 + j] = true;
				}
			}
		}
		// Each expected kind becomes a path of length 1.
		for (int i = 0; i < 45; i++) {
			if (possibleKinds[i]) {
				pathCopy = new int[1];
				pathCopy[0] = i;
				expectedSequences.add(pathCopy);
			}
		}
		// Replay memoized lookahead to record longer expected paths.
		pathLength = 0;
		// Memo entries beyond tokenPosition are re-run so that matchKind can record the kinds
		// tried further ahead.
		replayMemo();
		// Flush the path recorded last.
		recordSequence(0, 0);
		int[][] seq = new int[expectedSequences.size()][];
		for (int i = 0; i < expectedSequences.size(); i++)
			seq[i] = (int[]) expectedSequences.get(i);
		// The exception gets the restored currentToken, the expected paths and the kind names from
		// ParserConstants.
		return new ParseException(currentToken, seq, ParserConstants.TOKEN_NAMES);
	}

	// Re-runs each memoized lookahead that lies ahead of tokenPosition.
	private void replayMemo() {
		// Entries at or behind tokenPosition are skipped; a BacktrackError ends the replay of the
		// remaining entries in that rule's chain.
		replaying = true;
		for (int r = 0; r < 5; r++)
			try {
				MemoEntry p = memo[r];
				while (true) {
					if (p.position > tokenPosition) {
						scanDepth = p.depth;
						scanLimit = scanToken = p.token;
						switch (r) {
						case 0:
							matchMetaStart();
							break;
						case 1:
							matchScriptStart();
							break;
						case 2:
							matchStyleStart();
							break;
						case 3:
							matchSvgStart();
							break;
						case 4:
							matchTagOpen();
							break;
						default:
							break;
						}
					}
					if (null == (p = p.next))
						break;
				}
			} catch (BacktrackError _x) {
				// expected — swallowed
			}
		replaying = false;
	}

	/**
	 * Reuses the first entry in the rule's chain whose position is not ahead of tokenPosition, or
	 * appends a new entry when all of them are ahead.
	 */
	private void memoize(int rule, int depth) {
		MemoEntry p = memo[rule];
		while (p.position > tokenPosition) {
			if (p.next == null) {
				p = p.next = new MemoEntry();
				break;
			}
			p = p.next;
		}
		// depth minus scanDepth is the number of tokens the scan reached; for example, a two-token
		// match from position 7 stores 9, and a mismatch on the first token stores 8.
		p.position = tokenPosition + depth - scanDepth;
		p.token = currentToken;
		p.depth = depth;
	}

}
