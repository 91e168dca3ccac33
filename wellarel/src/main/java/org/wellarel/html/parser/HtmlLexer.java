package org.wellarel.html.parser;

import java.io.IOException;
import java.io.PrintStream;

public class HtmlLexer implements TokenSource {

	public PrintStream debugStream = System.out;

	/**
	 * Every scan reads through this source: beginToken yields a token's first character and
	 * readChar the rest. nextToken calls backup with the count of characters read beyond the
	 * match.
	 */
	protected CharSource inputStream;   // the current input

	/**
	 * Index into lexicalStateNames; 8 is DEFAULT. Only switchTo and nextToken (through
	 * nextLexicalState) change it, and nextLexicalState never holds 1, 2 or 3, so the Script, Svg
	 * and Style states are reached only through switchTo.
	 */
	int lexicalState = 8;
	int previousState = 8;

	/**
	 * Last character read. A literal matcher and the DFA it falls back to share it, so the
	 * character a matcher read but could not use is the first one the DFA tests.
	 */
	protected char currentChar;	// the current character
	/**
	 * Best token kind found so far for the token being scanned. 0x7fffffff means nothing has
	 * matched, which nextToken treats as a lexical error unless the state's fallback kind replaces
	 * it.
	 */
	int matchedKind;
	/**
	 * Zero-based index of the last character of the best match, so the token holds matchedLength +
	 * 1 characters; 0 means a one-character match.
	 */
	int matchedLength;
	/**
	 * Stamp compared with stateMarks so that addState pushes a state at most once per character
	 * step; every DFA step increments it, and resetMarks restarts it before it overflows.
	 */
	int generation;
	/**
	 * Next free slot in the half of stateStack that receives the states for the next character;
	 * each run…Dfa sets it to its own state count before its first step.
	 */
	int stackTop;
	private int tokenStart;
	/**
	 * Character count set by adjustTagToken: the whole match for kinds 10 and 13, the literal's
	 * length for kinds 27 and 28.
	 */
	private int imageLength;
	/**
	 * One mark per DFA state; 39 is the state count of the largest automaton,
	 * runAttributeValueDfa, so every automaton indexes within it.
	 */
	private final int[] stateMarks = new int[39];
	/**
	 * Two sets of 39 slots: each DFA step pops the current states from one half while pushing the
	 * next states into the other.
	 */
	private final int[] stateStack = new int[78];

	/**
	 * Indexed by hiWord, with bit hiByte & 63; inUnicodeSet consults it for characters above 0xFF.
	 */
	static final long[] unicodeLetterBits = {-2L, -1L, -1L, -1L};
	/**
	 * Indexed by loWord, with bit (low byte) & 63; inUnicodeSet consults it for characters 0x80 to
	 * 0xFF.
	 */
	static final long[] unicodeNameBits = {0L, 0L, -1L, -1L};

	/**
	 * nextToken points buffer back at this instance and empties it before each token, so text that
	 * adjustTagToken appends never carries over to the next token.
	 */
	private final StringBuffer emptyBuffer = new StringBuffer();
	private StringBuffer buffer = emptyBuffer;

	/**
	 * Flat pool of DFA state numbers. addStatesFrom and addStateRange push the inclusive slice
	 * nextStates[i..to]; for example addStatesFrom(29, 31) pushes states 24, 25 and 27, and
	 * addStatesFrom(53, 55) pushes 0, 2 and 3.
	 */
	static final int[] nextStates = {
			24, 25, 27, 28, 29, 31,  32, 33,
			7,  8,  10, 11, 12, 15,  16, 17,
			7,  8,   10, 11, 12, 15, 17, 20,
			21,  16, 17, 22, 20, 24, 25, 27,
			28, 29, 31, 33, 36, 37, 32, 33,
			38, 36, 18, 19, 34, 35,
			5,  8,  9, 11,12,13,14,
			0,2,3,6,7
	};

	/**
	 * Fixed image per token kind, used by createToken; null means the image is read from the
	 * input. Entry 0, the empty string, is the image of the end-of-input token.
	 */
	public static final String[] tokenImages = {
			"",
			null, null, null, null, null,
			null, null, null, null, null,
			"<", "<!--",
			null, null, null, null, null, null,
			null, null, null, null, null, null,
			"/>", "=", "</", "<",
			null, null, null, null, null,
			">",
			null, null, null,
			"<",
			null, null,
			"-",
			null, null, null,
	};

	/** Lexer state names. */
	public static final String[] lexicalStateNames = {
			"Comment", "Script", "Svg", "Style",
			"Declaration", "AttributeValue", "ProcessTag", "StartTag",
			"DEFAULT"
	};

	/** Lex State array. */
	public static final int[] nextLexicalState = {
			-1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1,
			7, 7, 0, 7, 7,
			4, -1, 6, 6, 6,
			6, 8, -1, -1, 8,
			8, 5, 7, 7, -1,
			-1, 6, -1, -1, 8,
			8, 8, -1, -1, -1,
			8, -1, -1, -1, 8
	};
	/**
	 * Bit k set means nextToken returns a token of kind k. Word 0 covers kinds 0 to 63, which
	 * spans every kind here. The bits for kinds 22 and 30 are clear, so those fall through to the
	 * chainKinds test.
	 */
	static final long[] returnKinds = {
			35183294152193L
	};
	static final long[] listKinds = {
			0x40400000L
	};
	/**
	 * Bits 22 and 30 (0x40400000 = 2^30 + 2^22): the whitespace run in the tag-attribute state and
	 * the single whitespace character in the attribute-value state. nextToken links these as
	 * special tokens instead of returning them.
	 */
	static final long[] chainKinds = {
			0x40400000L
	};

	/**
	 * Only stores the source; nothing is read until the first nextToken call, and scanning starts
	 * in state 8.
	 */
	public HtmlLexer(CharSource is) {
		inputStream = is;
	}

	/**
	 * Called when generation reaches Integer.MAX_VALUE. Setting generation to MIN_VALUE + 1 and
	 * every mark to MIN_VALUE means no old mark can equal a new stamp, so addState cannot skip a
	 * state after the wrap.
	 */
	private void resetMarks() {
		generation = -2147483647;
		int i = 39;
		while (i-- > 0)
			stateMarks[i] = Integer.MIN_VALUE;
	}

	/**
	 * Valid states are 0 to 8, matching lexicalStateNames; anything else throws LexerException
	 * with code 2 and lexicalState keeps its value.
	 */
	public void switchTo(int newState) {
		if (newState >= 9 || newState < 0)
			throw new LexerException("Error: Ignoring invalid lexical state : " + newState + ". State unchanged.", 2);
		else
			lexicalState = newState;
	}

	/**
	 * nextToken calls this only after backing up, so the image read from the input and the begin
	 * and end positions cover exactly the matched characters. A non-null tokenImages entry
	 * replaces the input text, so fixed strings such as "/>" always have the same image.
	 */
	protected Token createToken() {
		String im = tokenImages[matchedKind];
		im = (im == null) ? inputStream.getImage() : im;
		int bLine = inputStream.getBeginLine();
		int bCol = inputStream.getBeginColumn();
		int eLine = inputStream.getEndLine();
		int eCol = inputStream.getEndColumn();
		Token t = Token.newToken(matchedKind, im);
		t.beginLine = bLine;
		t.endLine = eLine;
		t.beginColumn = bCol;
		t.endColumn = eCol;
		return t;
	}

	/**
	 * Each pass scans one token in the current state and backs up the surplus. It then returns a
	 * token (returnKinds), or links a special token (chainKinds) and loops, or drops the match and
	 * loops; every path applies nextLexicalState for the matched kind. Special tokens gathered
	 * before a returned token, or before end of input, hang from that token's specialToken field.
	 */
	public Token nextToken() {
		// Declared outside the loop so the error report after it can use the character count of
		// the scan that failed.
		int curPos = 0;
		Token specialToken = null;
		while (true) {
			try {
				// A failing beginToken means end of input: kind 0 yields a token with the empty
				// image from tokenImages, carrying any special tokens collected since the last
				// returned token.
				currentChar = inputStream.beginToken();
			}
			catch(IOException e) {
				matchedKind = 0;
				Token t = createToken();
				t.specialToken = specialToken;
				return t;
			}

			// Reset per token so adjustTagToken's appends and getSuffix offsets start from zero.
			buffer = emptyBuffer;
			buffer.setLength(0);
			tokenStart = 0;

			// Every case first sets matchedKind to the no-match value and matchedLength to 0. The
			// scanners rely on these starting values; for example stopDefaultLiteral tests
			// matchedLength < 1, and a lone '<' keeps length 0.
			switch (lexicalState) {
			case 0: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanComment();
				break;

			case 1: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanScript();
				break;

			case 2: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanSvg();
				break;

			case 3: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanStyle();
				break;

			case 4: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanDeclaration();
				break;

			case 5: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanAttributeValue();
				// Fallback for the attribute-value state: when nothing matched, the first
				// character becomes a one-character kind 32 token. A lone '>' here matches no DFA
				// state, so it comes out as kind 32, and nextLexicalState[32] is -1, so scanning
				// stays in this state.
				if (matchedLength == 0 && matchedKind > 32) { matchedKind = 32; }
				break;

			case 6: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanProcessTag();
				// Same fallback with kind 29 for the tag-attribute state: a '/' not followed by
				// '>' reads two characters and matches nothing. It becomes a kind 29 "/", and the
				// second character is backed up.
				if (matchedLength == 0 && matchedKind > 29) { matchedKind = 29; }
				break;

			case 7: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanStartTag();
				// Kind 21 fallback for the tag-name state, which also returns to DEFAULT. For "<
				// b", DEFAULT returns "<" (kind 11) and moves here. The space fails state 0 of
				// runStartTagDfa and becomes a kind 21 token, and "b" is then read as DEFAULT
				// text.
				if (matchedLength == 0 && matchedKind > 21) { matchedKind = 21; }
				break;

			case 8: 
				matchedKind = 0x7fffffff;
				matchedLength = 0;
				curPos = scanDefault();
				break;

			default:
				break;
			}
			// No scanner recorded a kind and no fallback applied: leave the loop to build the
			// LexerException.
			if (matchedKind == 0x7fffffff)
				break;
			// Scanners read ahead while any DFA state is alive. Example in the Script state with
			// "</b>": the literal matcher reads '<', '/' and 'b' (curPos 3), but only '<' matched
			// (matchedLength 0). So 3 - 0 - 1 = 2 characters go back and are scanned again.
			if (matchedLength + 1 < curPos)
				inputStream.backup(curPos - matchedLength - 1);
			// matchedKind >> 6 selects the 64-bit word and matchedKind & 077 the bit within it;
			// the chainKinds test below works the same way.
			if ((returnKinds[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0L) {
				Token t = createToken();
				t.specialToken = specialToken;
				// Splitting happens before the state change, and the change is looked up with
				// matchedKind, not the possibly rewritten t.kind. A "</" inside a tag becomes
				// kinds 24 and 14 but still moves to state 7, as nextLexicalState[27] says.
				adjustTagToken(t);
				if (nextLexicalState[matchedKind] != -1)
					lexicalState = nextLexicalState[matchedKind];
				return t;
			}
			else if ((chainKinds[matchedKind >> 6] & (1L << (matchedKind & 077))) != 0L) {
				Token t = createToken();
				if (specialToken == null)
					specialToken = t;
				else {
					t.specialToken = specialToken;
					specialToken.next = t;
					specialToken = t;
				}
			}
			// Special and dropped matches can still change the lexical state.
			if (nextLexicalState[matchedKind] != -1)
				lexicalState = nextLexicalState[matchedKind];
		}

		// The error position defaults to the end of the characters consumed so far.
		int errorLine = inputStream.getEndLine();
		int errorColumn = inputStream.getEndColumn();
		String errorAfter = null;
		boolean EOFSeen = false;
		// Probes whether another character exists; failure means the error occurred at end of
		// input.
		try {inputStream.readChar(); inputStream.backup(1);}
		catch (IOException e1) {
			EOFSeen = true;
			errorAfter = curPos <= 1 ? "" : inputStream.getImage();
			// At end of input the reported position moves past the last character: to column 0 of
			// the next line if that character was LF or CR, otherwise one column to the right.
			if (currentChar == '\n' || currentChar == '\r') {
				errorLine++;
				errorColumn = 0;
			}
			else
				errorColumn++;
		}
		// Not at end of input: step back one more character before taking the image for the error
		// text.
		if (!EOFSeen) {
			inputStream.backup(1);
			// errorAfter is empty when the failed scan read at most one character, otherwise it is
			// the text read so far.
			errorAfter = curPos <= 1 ? "" : inputStream.getImage();
		}
		// Code 0 marks this lexical error, as distinct from the invalid-state error (code 2)
		// thrown by switchTo.
		throw new LexerException(EOFSeen, lexicalState, errorLine, errorColumn, errorAfter, currentChar, 0);
	}

	/**
	 * Splits a returned token in place: t keeps the first part, and a new token spliced in as
	 * t.next takes the second part, with t's end position. Only kinds 10, 13, 27 and 28 are
	 * affected.
	 */
	void adjustTagToken(Token t) {
		Token next;
		int i = 0;
		switch (matchedKind)
		{
	case 10 :
		// tokenStart is 0 after nextToken's reset, so getSuffix gets the full match length.
		// Example "<<<": matchedLength 2 gives imageLength 3 and lt becomes "<<". t turns into
		// text kind 16 "<<", and the new token is a kind 11 "<" starting two columns later.
		buffer.append(inputStream.getSuffix(tokenStart + (imageLength = matchedLength + 1)));
		next = new Token();
		String lt = "";
		for (i = 0; i < imageLength - 1; i++)
			lt += "<";
		next.image = "<";
		t.image = lt;
		// Inserting between t and its old successor keeps any chain that already follows t.
		next.next = t.next;
		t.next = next;
		next.kind = 11;
		t.kind = 16;
		next.beginLine = t.beginLine;
		next.beginColumn = t.beginColumn + lt.length();
		next.endLine = t.endLine;
		next.endColumn = t.endColumn;
		break;
	// A "</" met while still reading a tag's attributes: t becomes a kind 24 ">" closing the open
	// tag, followed by a kind 14 "</". Both share t's position, since the ">" has no characters of
	// its own.
	case 27 :
		buffer.append(tokenImages[27]);
		imageLength = tokenImages[27].length();
		next = new Token();
		next.image = "</";
		t.image = ">";
		next.kind = 14;
		t.kind = 24;
		next.next = t.next;
		t.next = next;
		next.beginLine = t.beginLine;
		next.beginColumn = t.beginColumn;
		next.endLine = t.endLine;
		next.endColumn = t.endColumn;
		break;
	// A '<' met while still inside a tag: it becomes a kind 24 ">" followed by a kind 11 "<", both
	// with the same position.
	case 28 :
		buffer.append(tokenImages[28]);
		imageLength = tokenImages[28].length();
		next = new Token();
		next.image = "<";
		t.image = ">";
		next.kind = 11;
		t.kind = 24;
		next.next = t.next;
		t.next = next;
		next.beginLine = t.beginLine;
		next.beginColumn = t.beginColumn;
		next.endLine = t.endLine;
		next.endColumn = t.endColumn;
		break;
	// Example "<<</": matchedLength 3 gives imageLength 4, so the leading text is imageLength - 2
	// = 2 characters, "<<" (kind 16). The new token is a kind 14 "</" starting two columns later.
	case 13 :
		buffer.append(inputStream.getSuffix(tokenStart + (imageLength = matchedLength + 1)));
		next = new Token();
		String ltSlash = "";
		for (i = 0; i < imageLength - 2; i++)
			ltSlash += "<";
		next.image = "</";
		t.image = ltSlash;
		next.next = t.next;
		t.next = next;
		next.kind = 14;
		t.kind = 16;
		next.beginLine = t.beginLine;
		next.beginColumn = t.beginColumn + ltSlash.length();
		next.endLine = t.endLine;
		next.endColumn = t.endColumn;
		break;
		default : 
			break;
		}
	}

	// hiByte 0 is tested on the low byte, every other plane on the high byte
	private static final boolean inUnicodeSet(int hiByte, int hiWord, int loWord, long hiBit, long loBit) {
		// Example: 0x00E9 has hiByte 0, loWord 3 and loBit 1L << 41, tested against
		// unicodeNameBits[3], which is -1, so it is in the set. 0x4E2D has hiByte 0x4E, hiWord 1
		// and hiBit 1L << 14, tested against unicodeLetterBits[1].
		switch (hiByte) {
		case 0:
			return 0 != (unicodeNameBits[loWord] & loBit);
		default:
			if (0 != (unicodeLetterBits[hiWord] & hiBit))
				return true;
			return false;
		}
	}

	/**
	 * Pushes s only if it has not yet been pushed during this character's step, so states added
	 * through this method appear once in the next-state set.
	 */
	private void addState(int s) {
		if (stateMarks[s] != generation) {
			stateStack[stackTop++] = s;
			stateMarks[s] = generation;
		}
	}

	/**
	 * Pushes nextStates[i..to] inclusive without the duplicate check. The do-while pushes
	 * nextStates[i] even when i equals to; for example addStateRange(56, 57) pushes states 6 and
	 * 7.
	 */
	private void addStateRange(int i, int to) {
		do {
			stateStack[stackTop++] = nextStates[i];
		} while (i++ != to);
	}

	private void addStatePair(int a, int b) {
		addState(a);
		addState(b);
	}

	/**
	 * Like addStateRange but goes through addState, so states already pushed for this character
	 * are skipped.
	 */
	private void addStatesFrom(int i, int to) {
		do {
			addState(nextStates[i]);
		} while (i++ != to);
	}

	/**
	 * Ends a fixed-string match without reading further: i is the index of its last character, so
	 * i + 1 is the count read. "/>" ends with acceptToken(1, 25), which returns 2.
	 */
	private int acceptToken(int i, int kind) {
		matchedKind = kind;
		matchedLength = i;
		return i+1;
	}

	/**
	 * Records a tag keyword (kind 17, 18 or 19), then keeps scanning in name state 1, so a longer
	 * name overrides it. For "scripts" the trailing 's' gives kind 20 at index 6. At end of input
	 * the keyword stands, and i + 1 characters were read.
	 */
	private int acceptStartTagWord(int i, int kind, int state) {
		matchedKind = kind;
		matchedLength = i;
		try {
			currentChar = inputStream.readChar();
		} catch(IOException e) {
			return i+1;
		}
		return runStartTagDfa(state, i+1); 
	}

	/**
	 * Decides how a failed keyword prefix continues. i is the index of the last character that fit
	 * the prefix, and matchSet holds the keywords still possible. A return of 1 resumes in name
	 * state 1, mostly after recording the prefix as a kind 20 name; -1 leaves no live DFA state.
	 */
	private final int stopStartTagLiteral(int i, long matchSet) {
		switch(i) {
		case 0:
				if ((matchSet & 0xe0000L) != 0L) {
					matchedKind = 20;
					return 1;
				}
				return -1;
		case 1:
				if ((matchSet & 0xe0000L) != 0L) {
					matchedKind = 20;
					matchedLength = 1;
					return 1;
				}
				return -1;
		case 2:
				if ((matchSet & 0x60000L) != 0L) {
					matchedKind = 20;
					matchedLength = 2;
					return 1;
				}
				else if ((matchSet & 0x80000L) != 0L)
					return 1;
				return -1;
		case 3:
				if ((matchSet & 0x60000L) != 0L) {
					matchedKind = 20;
					matchedLength = 3;
					return 1;
				}
				return -1;
		case 4:
				if ((matchSet & 0x20000L) != 0L) {
					matchedKind = 20;
					matchedLength = 4;
					return 1;
				}
				else if ((matchSet & 0x40000L) != 0L)
					return 1;
				return -1;
		default :
			return -1;
		}
	}

	/**
	 * The DFA starts at position i + 1 because currentChar, already read, is the character after
	 * the prefix.
	 */
	private final int startStartTagDfa(int i, long matchSet) {
		return runStartTagDfa(stopStartTagLiteral(i, matchSet), i+1);
	}

	/**
	 * An 's' or 'S' may begin script, style or svg: 917504 is 0xE0000, the bits for kinds 17, 18
	 * and 19. Any other first character goes straight to the name automaton.
	 */
	private int scanStartTag() {
		switch(currentChar) {
		case 0x53:
		case 0x73:
			return matchStartTagS(917504L);
		default :
			return runStartTagDfa(0, 0);
		}
	}

	/**
	 * Reads the second character and narrows the candidates: 't' keeps style (bit 18), 'v' svg
	 * (bit 19), 'c' script (bit 17). End of input after the 's' yields a one-character kind 20
	 * name.
	 */
	private int matchStartTagS(long state) {
		try {currentChar = inputStream.readChar();}
		catch(IOException e){stopStartTagLiteral(0, state); return 1;}
		switch(currentChar) {
		case 0x54:
		case 0x74:
			return matchStartTagC(state, 262144L);
		case 0x56:
		case 0x76:
			return matchStartTagC(state, 524288L);
		case 0x43:
		case 0x63:
			return matchStartTagC(state, 131072L);
		default :
			return startStartTagDfa(0, state);
		}
	}

	/**
	 * Each match step first intersects the incoming candidates with the keyword bit chosen by the
	 * previous character; an empty intersection means the prefix is now plain name text. This step
	 * reads the third character.
	 */
	private int matchStartTagC(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStartTagDfa(0, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e){stopStartTagLiteral(1, matchSet); return 2;}
		switch(currentChar) {
		case 0x47:
		case 0x67:
			// 'g' after "sv" completes svg, recorded as kind 19 at index 2.
			if ((matchSet & 0x80000L) != 0L)
				return acceptStartTagWord(2, 19, 1);
			break;
		case 0x52:
		case 0x72:
			// 'r' continues script and 'y' continues style; both go to the same next step, told
			// apart by the candidate bit.
			return matchStartTagR(matchSet, 131072L);
		case 0x59:
		case 0x79:
			return matchStartTagR(matchSet, 262144L);
		default :
			break;
		}
		return startStartTagDfa(1, matchSet);
	}

	private int matchStartTagR(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStartTagDfa(1, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e){stopStartTagLiteral(2, matchSet); return 3;}
		// Fourth character: 'l' continues style, 'i' continues script.
		switch(currentChar) {
		case 0x4c:
		case 0x6c:
			return matchStartTagI(matchSet, 262144L);
		case 0x49:
		case 0x69:
			return matchStartTagI(matchSet, 131072L);
		default :
			return startStartTagDfa(2, matchSet);
		}
	}

	/**
	 * Fifth character: 'p' continues script, and 'e' completes style (kind 18 at index 4) when
	 * style is still a candidate.
	 */
	private int matchStartTagI(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStartTagDfa(2, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e){stopStartTagLiteral(3, matchSet); return 4;}
		switch(currentChar) {
		case 0x50:
		case 0x70:
			return matchStartTagP(matchSet, 131072L);
		case 0x45:
		case 0x65:
			if ((matchSet & 0x40000L) != 0L)
				return acceptStartTagWord(4, 18, 1);
			break;
		default :
			break;
		}
		return startStartTagDfa(3, matchSet);
	}

	/**
	 * Sixth character 't' completes script as kind 17 at index 5; any other character hands
	 * "scrip" to stopStartTagLiteral.
	 */
	private int matchStartTagP(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStartTagDfa(3, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e){stopStartTagLiteral(4, matchSet); return 5;}
		switch(currentChar) {
		case 0x54:
		case 0x74:if ((matchSet & 0x20000L) != 0L)
			return acceptStartTagWord(5, 17, 1);
		default :
			return startStartTagDfa(4, matchSet);
		}
	}

	/**
	 * Pattern shared by every run…Dfa: starting from state i at position curPos, each step tests
	 * currentChar against every live state and collects successor states. The lowest kind reached
	 * at that position becomes the best match, and the scan stops when no state survives or input
	 * ends. Returns the number of characters read. Here state 0 accepts a first name character and
	 * state 1 the rest, both giving kind 20.
	 */
	private int runStartTagDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		// 2 is this automaton's state count: successors for the first character go to slots 2 and
		// up, while slot 0 holds the start state.
		stackTop = 2;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			// Characters are split three ways so one 64-bit mask per state can test membership:
			// below 64 the bit is the character itself, from 64 to 127 it is the character minus
			// 64, and higher characters go through inUnicodeSet.
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					// 0x7ff600000000000 has bits 45, 46 and 48 to 58 set: '-', '.', the digits and
					// ':' continue a name, but cannot start one because state 0 has no case here.
					case 1:if ((0x7ff600000000000L & l) == 0L)
						continue;
					kind = 20;
					stateStack[stackTop++] = 1;
					continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 0:
					// 0x7fffffe87fffffe, offset by 64, covers 'A' to 'Z' (bits 1 to 26), '_' (bit
					// 31) and 'a' to 'z' (bits 33 to 58).
					case 1:if ((0x7fffffe87fffffeL & l) == 0L)
						continue;
					if (kind > 20)
						kind = 20;
					addState(1);
					continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					// No state accepts characters above 127, so such a character ends any tag
					// name.
					switch(stateStack[--j]) {
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			// A kind reached at this character becomes the best match, being longer than any
			// earlier one; kind is reset for the next step.
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// Swaps halves: j becomes the end of the states just pushed, stackTop moves to the old
			// starting slot, and startsAt moves to the other half. With 2 states the halves
			// alternate between starting slots 0 and 2. If nothing was pushed, j equals startsAt
			// and scanning stops.
			if ((j = stackTop) == (startsAt = 2 - (stackTop = startsAt)))
				break;
			// End of input stops the scan with whatever match was recorded.
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}

	/**
	 * Always starts in state 0; the value's first character decides between whitespace, a quoted
	 * value and an unquoted value.
	 */
	private int scanAttributeValue() {
		return runAttributeValueDfa(0, 0);
	}

	/**
	 * Example "'ab'": the opening quote pushes states 24, 25, 27, 28, 29, 31, 32 and 33, plus
	 * state 2. 'a' and 'b' keep states 24, 25, 27 and others alive. The closing quote reaches
	 * state 27, which records kind 31 over all four characters.
	 */
	private int runAttributeValueDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		stackTop = 39;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					// Unquoted value: 0xbfffff7affffd9ff clears only tab, LF, CR, space, '"', '''
					// and '>', so any other character starts a kind 31 run that state 1 extends.
					case 0:if ((0xbfffff7affffd9ffL & l) != 0L) {
							if (kind > 31)
								kind = 31;
							addState(1);
						}
						else if ((0x100002600L & l) != 0L) {
							if (kind > 30)
								kind = 30;
						}
						else if (currentChar == 39)
							addStatesFrom(0, 7);
						else if (currentChar == 34)
							addStatesFrom(8, 15);
						// The pushed states 4 and 2 accept the matching closing quote at once, so
						// an empty "" or '' is a two-character kind 31 value.
						if (currentChar == 34)
							stateStack[stackTop++] = 4;
						else if (currentChar == 39)
							stateStack[stackTop++] = 2;
						continue;
					case 1:if ((0xbfffff7affffd9ffL & l) == 0L)
							continue;
						if (kind > 31)
							kind = 31;
						addState(1);
						continue;
					case 2:
					case 27:if (currentChar == 39 && kind > 31)
							kind = 31;
						continue;
					case 3:if (currentChar == 39)
							stateStack[stackTop++] = 2;
						continue;
					case 4:
					case 10:if (currentChar == 34 && kind > 31)
							kind = 31;
						continue;
					case 5:if (currentChar == 34)
							stateStack[stackTop++] = 4;
						continue;
					case 6:if (currentChar == 34)
							addStatesFrom(8, 15);
						continue;
					case 7:if ((0xbffffffbffffffffL & l) != 0L)
							addStatesFrom(16, 18);
						continue;
					case 8:if ((0xf7fffffbffffffffL & l) != 0L)
							stateStack[stackTop++] = 9;
						continue;
					case 9:if (currentChar == 62)
							addStatesFrom(16, 18);
						continue;
					case 11:if ((0xbffffffbffffffffL & l) != 0L)
							addStatesFrom(19, 21);
						continue;
					case 12:if ((0xf7fffffbffffffffL & l) != 0L)
							stateStack[stackTop++] = 13;
						continue;
					case 13:if (currentChar == 62)
							addStatesFrom(19, 21);
						continue;
					case 14:if (currentChar == 62 && kind > 31)
							kind = 31;
						continue;
					case 15:
					case 20:
					case 31:
					// Inside quoted text these states accept ';' into state 14, which ends a kind
					// 31 match on '>'.
					case 36:if (currentChar == 59)
							addState(14);
						continue;
					case 16:if ((0xbfffff7bffffffffL & l) != 0L)
							addStatePair(16, 17);
						continue;
					case 17:if (currentChar == 39)
							addStatePair(18, 19);
						continue;
					case 18:if ((~0x8000000000L & l) != 0L)
							addStatePair(18, 19);
						continue;
					case 19:if (currentChar == 39)
							addStatesFrom(22, 24);
						continue;
					case 21:if ((0xbfffff7bffffffffL & l) != 0L)
							addStatesFrom(25, 28);
						continue;
					case 22:if ((0xbfffff7bffffffffL & l) != 0L)
							addStatePair(22, 20);
						continue;
					case 23:if (currentChar == 39)
							addStatesFrom(0, 7);
						continue;
					case 24:if ((0xbfffff7fffffffffL & l) != 0L)
							addStatesFrom(29, 31);
						continue;
					case 25:if ((0xf7ffff7fffffffffL & l) != 0L)
							stateStack[stackTop++] = 26;
						continue;
					case 26:if (currentChar == 62)
							addStatesFrom(29, 31);
						continue;
					case 28:if ((0xbfffff7fffffffffL & l) != 0L)
							addStatesFrom(32, 34);
						continue;
					case 29:if ((0xf7ffff7fffffffffL & l) != 0L)
							stateStack[stackTop++] = 30;
						continue;
					case 30:if (currentChar == 62)
							addStatesFrom(32, 34);
						continue;
					case 32:if ((0xbfffff7bffffffffL & l) != 0L)
							addStatePair(32, 33);
						continue;
					case 33:if (currentChar == 34)
							addStatePair(34, 35);
						continue;
					case 34:if ((~0x400000000L & l) != 0L)
							addStatePair(34, 35);
						continue;
					case 35:if (currentChar == 34)
							addStatesFrom(35, 37);
						continue;
					case 37:if ((0xbfffff7bffffffffL & l) != 0L)
							addStatesFrom(38, 41);
						continue;
					case 38:if ((0xbfffff7bffffffffL & l) != 0L)
							addStatePair(38, 36);
						continue;
					default :
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				// From 64 to 127 no mask is tested: the text-accepting states take every such
				// character. Among characters below 128, only those below 64, such as quotes, ';'
				// and '>', steer the automaton.
				@SuppressWarnings("unused") long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 0:
					case 1:if (kind > 31)
							kind = 31;
						addState(1);
						continue;
					case 7:addStateRange(16, 18);
						continue;
					case 8:stateStack[stackTop++] = 9;
						continue;
					case 11:addStateRange(19, 21);
						continue;
					case 12:stateStack[stackTop++] = 13;
						continue;
					case 16:addStatePair(16, 17);
						continue;
					case 18:addStateRange(42, 43);
						continue;
					case 21:addStatesFrom(25, 28);
						continue;
					case 22:addStatePair(22, 20);
						continue;
					case 24:addStateRange(29, 31);
						continue;
					case 25:stateStack[stackTop++] = 26;
						continue;
					case 28:addStateRange(32, 34);
						continue;
					case 29:stateStack[stackTop++] = 30;
						continue;
					case 32:addStatePair(32, 33);
						continue;
					case 34:addStateRange(44, 45);
						continue;
					case 37:addStatesFrom(38, 41);
						continue;
					case 38:addStatePair(38, 36);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				// Above 127, the same text-accepting states advance only when inUnicodeSet accepts
				// the character.
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 0:
					case 1:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						if (kind > 31)
							kind = 31;
						addState(1);
						continue;
					case 7:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStateRange(16, 18);
						continue;
					case 8:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						stateStack[stackTop++] = 9;
						continue;
					case 11:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStateRange(19, 21);
						continue;
					case 12:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						stateStack[stackTop++] = 13;
						continue;
					case 16:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStatePair(16, 17);
						continue;
					case 18:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStateRange(42, 43);
						continue;
					case 21:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStatesFrom(25, 28);
						continue;
					case 22:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStatePair(22, 20);
						continue;
					case 24:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStateRange(29, 31);
						continue;
					case 25:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						stateStack[stackTop++] = 26;
						continue;
					case 28:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStateRange(32, 34);
						continue;
					case 29:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						stateStack[stackTop++] = 30;
						continue;
					case 32:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStatePair(32, 33);
						continue;
					case 34:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStateRange(44, 45);
						continue;
					case 37:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStatesFrom(38, 41);
						continue;
					case 38:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						addStatePair(38, 36);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// 39 states, so the halves alternate between starting slots 0 and 39.
			if ((j = stackTop) == (startsAt = 39 - (stackTop = startsAt)))
				break;
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}

	/**
	 * Every failed fixed-string prefix in this state yields -1, so the DFA that follows starts
	 * with no live state, and only a kind recorded earlier stands.
	 */
	private final int stopProcessTagLiteral(int i, long matchSet) {
		switch(i) {
		default :
			return -1;
		}
	}

	private final int startProcessTagDfa(int i, long matchSet) {
		return runProcessTagDfa(stopProcessTagLiteral(i, matchSet), i+1);
	}

	/**
	 * '/' may begin "/>" (bit 25) and '<' may begin "</" (bit 27). '=' is a one-character kind 26
	 * that moves to the attribute-value state. Other characters start in state 1.
	 */
	private int scanProcessTag() {
		switch(currentChar) {
		case 0x2f:
			return matchProcessTagEnd(33554432L);
		case 0x3c:
			// A lone '<' inside a tag is kind 28 unless "</" follows; adjustTagToken turns either
			// form into a ">" plus a new tag opener.
			matchedKind = 28;
			return matchProcessTagEnd(134217728L);
		case 0x3d:
			return acceptToken(0, 26);
		default :
			return runProcessTagDfa(1, 0);
		}
	}

	/**
	 * Second character: '/' after '<' gives kind 27 and '>' after '/' gives kind 25, each two
	 * characters long. Otherwise the earlier kind remains (28 for '<', none for '/'), and the DFA
	 * starts with no state.
	 */
	private int matchProcessTagEnd(long state) {
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopProcessTagLiteral(0, state); return 1;}
		switch(currentChar) {
		case 0x2f:
			if ((state & 0x8000000L) != 0L)
				return acceptToken(1, 27);
			break;
		case 0x3e:
			if ((state & 0x2000000L) != 0L)
				return acceptToken(1, 25);
			break;
		default :
			break;
		}
		return startProcessTagDfa(0, state);
	}

	/**
	 * State 1 starts a token. Whitespace leads to state 0 (kind 22 runs) and a name character to
	 * state 2 (kind 23 names). '>' gives kind 24, and ';' followed by '>' also reaches kind 24
	 * through state 4.
	 */
	private int runProcessTagDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		stackTop = 6;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					// State 0 loops over tab, LF, CR and space; kind 22 is a chain kind, so the
					// whole run becomes one special token.
					case 0:if ((0x100002600L & l) == 0L)
						continue;
					kind = 22;
					addState(0);
					continue;
					case 1:if ((0x100002600L & l) != 0L) {
						if (kind > 22)
							kind = 22;
						addState(0);
					}
					else if (currentChar == 59)
						stateStack[stackTop++] = 4;
					else if (currentChar == 62 && kind > 24)
						kind = 24;
					continue;
					// Attribute names continue with '-', '.', digits and ':' (the tag-name mask),
					// but start only with a letter or '_', since state 1 has no such case below
					// 64.
					case 2:if ((0x7ff600000000000L & l) == 0L)
						continue;
					kind = 23;
					stateStack[stackTop++] = 2;
					continue;
					case 3:
					case 4:if (currentChar == 62 && kind > 24)
						kind = 24;
					continue;
					case 5:if (currentChar == 59)
						stateStack[stackTop++] = 4;
					continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					// Letters and '_' start or continue a kind 23 attribute name.
					case 2:if ((0x7fffffe87fffffeL & l) == 0L)
						continue;
					if (kind > 23)
						kind = 23;
					addState(2);
					continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			if ((j = stackTop) == (startsAt = 6 - (stackTop = startsAt)))
				break;
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}

	/**
	 * '>' is a one-character kind 34 token that returns to DEFAULT; anything else is declaration
	 * text.
	 */
	private int scanDeclaration() {
		switch(currentChar) {
		case 0x3e:
			return acceptToken(0, 34);
		default :
			return runDeclarationDfa(0, 0);
		}
	}

	/**
	 * Single state 0 loops, giving one kind 33 token for the body up to the next '>'; characters
	 * above 127 continue it when inUnicodeSet accepts them.
	 */
	private int runDeclarationDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		stackTop = 1;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					// 0xbfffffffffffffff clears only bit 62, so '>' is the one character below 64
					// that ends the text.
					case 0:if ((0xbfffffffffffffffL & l) == 0L)
							continue;
						kind = 33;
						stateStack[stackTop++] = 0;
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				@SuppressWarnings("unused") long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					// Every character from 64 to 127 continues the declaration text.
					case 0:kind = 33;
						stateStack[stackTop++] = 0;
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 0:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						if (kind > 33)
							kind = 33;
						stateStack[stackTop++] = 0;
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// One state, so the halves alternate between starting slots 0 and 1.
			if ((j = stackTop) == (startsAt = 1 - (stackTop = startsAt)))
				break;
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}

	/**
	 * Returns -1 for every prefix, so a failed "</script>" leaves only the '<' that scanScript
	 * recorded as kind 38.
	 */
	private final int stopScriptLiteral(int i, long matchSet) {
		switch(i) {
		default :
			return -1;
		}
	}

	private final int startScriptDfa(int i, long matchSet) {
		return runScriptDfa(stopScriptLiteral(i, matchSet), i+1);
	}

	/**
	 * '<' is recorded at once as a one-character kind 38 and may grow into "</script>" (kind 44;
	 * 17592186044416 is 1L << 44). Other characters start text state 1.
	 */
	private int scanScript() {
		switch(currentChar) {
		case 0x3c:
			matchedKind = 38;
			return matchScriptLt(17592186044416L);
		default :
			return runScriptDfa(1, 0);
		}
	}

	/**
	 * The second character must be '/'; otherwise the scan ends with the '<' alone.
	 */
	private int matchScriptLt(long state) {
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopScriptLiteral(0, state); return 1;}
		switch(currentChar) {
		case 0x2f:
			return matchScriptS(state, 17592186044416L);
		default :
			return startScriptDfa(0, state);
		}
	}

	/**
	 * Each following step checks one letter of "script", in either case, with the same candidate
	 * bit. A mismatch calls startScriptDfa and leaves just the '<'; "</b>" fails here at 'b' after
	 * three characters are read.
	 */
	private int matchScriptS(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startScriptDfa(0, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopScriptLiteral(1, matchSet); return 2;}
		switch(currentChar) {
		case 0x73:
		case 0x53:
			return matchScriptC(matchSet, 17592186044416L);
		default :
			return startScriptDfa(1, matchSet);
		}
	}

	private int matchScriptC(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startScriptDfa(1, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopScriptLiteral(2, matchSet); return 3;}
		switch(currentChar) {
		case 0x63:
		case 0x43:
			return matchScriptR(matchSet, 17592186044416L);
		default :
			return startScriptDfa(2, matchSet);
		}
	}

	private int matchScriptR(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startScriptDfa(2, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopScriptLiteral(3, matchSet); return 4;}
		switch(currentChar) {
		case 0x72:
		case 0x52:
			return matchScriptI(matchSet, 17592186044416L);
		default :
			return startScriptDfa(3, matchSet);
		}
	}

	private int matchScriptI(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startScriptDfa(3, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopScriptLiteral(4, matchSet); return 5;}
		switch(currentChar) {
		case 0x69:
		case 0x49:
			return matchScriptP(matchSet, 17592186044416L);
		default :
			return startScriptDfa(4, matchSet);
		}
	}

	private int matchScriptP(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startScriptDfa(4, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopScriptLiteral(5, matchSet); return 6;}
		switch(currentChar) {
		case 0x70:
		case 0x50:
			return matchScriptT(matchSet, 17592186044416L);
		default :
			return startScriptDfa(5, matchSet);
		}
	}

	private int matchScriptT(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startScriptDfa(5, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopScriptLiteral(6, matchSet); return 7;}
		switch(currentChar) {
		case 0x74:
		case 0x54:
			return matchScriptEnd(matchSet, 17592186044416L);
		default :
			return startScriptDfa(6, matchSet);
		}
	}

	/**
	 * '>' completes the nine-character "</script>", accepted as kind 44, which moves scanning back
	 * to DEFAULT.
	 */
	private int matchScriptEnd(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startScriptDfa(6, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopScriptLiteral(7, matchSet); return 8;}
		switch(currentChar) {
		case 0x3e:if ((matchSet & 0x100000000000L) != 0L)
			return acceptToken(8, 44);
		default :
			return startScriptDfa(7, matchSet);
		}
	}

	/**
	 * State 1 starts body text: characters other than '<', LF and CR give kind 39 and loop in
	 * state 3. LF or CR gives kind 37, and a CR followed by LF reaches kind 37 again through state
	 * 0, so CRLF is one token.
	 */
	private int runScriptDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		stackTop = 4;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					case 0:if (currentChar == 10 && kind > 37)
							kind = 37;
						continue;
					case 1:if ((0xefffffffffffdbffL & l) != 0L) {
							if (kind > 39)
								kind = 39;
							addState(3);
						}
						else if ((0x2400L & l) != 0L && kind > 37)
							kind = 37;
						if (currentChar == 13)
							stateStack[stackTop++] = 0;
						continue;
					case 2:if ((0x2400L & l) != 0L && kind > 37)
							kind = 37;
						continue;
					case 3:if ((0xefffffffffffdbffL & l) == 0L)
							continue;
						kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				@SuppressWarnings("unused") long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					// Every character from 64 to 127 is body text.
					case 3:kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					case 3:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						if (kind > 39)
							kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// 4 states, so the halves alternate between starting slots 0 and 4.
			if ((j = stackTop) == (startsAt = 4 - (stackTop = startsAt)))
				break;
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}

	/**
	 * Returns -1 for every prefix, so a failed "</svg>" leaves only the '<' as kind 38.
	 */
	private final int stopSvgLiteral(int i, long matchSet) {
		switch(i) {
		default :
			return -1;
		}
	}

	private final int startSvgDfa(int i, long matchSet) {
		return runSvgDfa(stopSvgLiteral(i, matchSet), i+1);
	}

	/**
	 * Same shape as scanScript, with candidate bit 36 (68719476736) for the closing "</svg>".
	 */
	private int scanSvg() {
		switch(currentChar) {
		case 0x3c:
			matchedKind = 38;
			return matchSvgAfterLt(68719476736L);
		default :
			return runSvgDfa(1, 0);
		}
	}

	private int matchSvgAfterLt(long state) {
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopSvgLiteral(0, state); return 1;}
		switch(currentChar) {
		case 0x2f:
			return matchSvgS(state, 68719476736L);
		default :
			return startSvgDfa(0, state);
		}
	}

	private int matchSvgS(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startSvgDfa(0, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopSvgLiteral(1, matchSet); return 2;}
		switch(currentChar) {
		case 0x73:
		case 0x53:
			return matchSvgV(matchSet, 68719476736L);
		default :
			return startSvgDfa(1, matchSet);
		}
	}

	private int matchSvgV(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startSvgDfa(1, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopSvgLiteral(2, matchSet); return 3;}
		switch(currentChar) {
		case 0x76:
		case 0x56:
			return matchSvgG(matchSet, 68719476736L);
		default :
			return startSvgDfa(2, matchSet);
		}
	}

	private int matchSvgG(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startSvgDfa(2, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopSvgLiteral(3, matchSet); return 4;}
		switch(currentChar) {
		case 0x67:
		case 0x47:
			return matchSvgEnd(matchSet, 68719476736L);
		default :
			return startSvgDfa(3, matchSet);
		}
	}

	private int matchSvgEnd(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startSvgDfa(3, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopSvgLiteral(4, matchSet); return 5;}
		switch(currentChar) {
		// acceptToken(5, 36) covers the six characters of "</svg>" and moves to DEFAULT.
		case 0x3e:if ((matchSet & 0x1000000000L) != 0L)
			return acceptToken(5, 36);
		default :
			return startSvgDfa(4, matchSet);
		}
	}

	/**
	 * Same automaton as runScriptDfa: kind 39 text without '<', LF or CR, and kind 37 line breaks,
	 * with CRLF as one token.
	 */
	private int runSvgDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		stackTop = 4;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					case 0:if (currentChar == 10 && kind > 37)
							kind = 37;
						continue;
					case 1:if ((0xefffffffffffdbffL & l) != 0L) {
							if (kind > 39)
								kind = 39;
							addState(3);
						}
						else if ((0x2400L & l) != 0L && kind > 37)
							kind = 37;
						if (currentChar == 13)
							stateStack[stackTop++] = 0;
						continue;
					case 2:if ((0x2400L & l) != 0L && kind > 37)
							kind = 37;
						continue;
					case 3:if ((0xefffffffffffdbffL & l) == 0L)
							continue;
						kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				@SuppressWarnings("unused") long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					case 3:kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					case 3:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						if (kind > 39)
							kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// 4 states, so the halves alternate between starting slots 0 and 4.
			if ((j = stackTop) == (startsAt = 4 - (stackTop = startsAt)))
				break;
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}

	/**
	 * Returns -1 for every prefix, so a failed "</style>" leaves only the '<' as kind 38.
	 */
	private final int stopStyleLiteral(int i, long matchSet) {
		switch(i) {
		default :
			return -1;
		}
	}

	private final int startStyleDfa(int i, long matchSet) {
		return runStyleDfa(stopStyleLiteral(i, matchSet), i+1);
	}

	/**
	 * Candidate bit 35 (34359738368) tracks "</style>", with letters matched in either case.
	 */
	private int scanStyle() {
		switch(currentChar) {
		case 0x3c:
			matchedKind = 38;
			return matchStyleLt(34359738368L);
		default :
			return runStyleDfa(1, 0);
		}
	}

	private int matchStyleLt(long state) {
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopStyleLiteral(0, state); return 1;}
		switch(currentChar) {
		case 0x2f:
			return matchStyleS(state, 34359738368L);
		default :
			return startStyleDfa(0, state);
		}
	}

	private int matchStyleS(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStyleDfa(0, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopStyleLiteral(1, matchSet); return 2;}
		switch(currentChar) {
		case 0x73:
		case 0x53:
			return matchStyleT(matchSet, 34359738368L);
		default :
			return startStyleDfa(1, matchSet);
		}
	}

	private int matchStyleT(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStyleDfa(1, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopStyleLiteral(2, matchSet); return 3;}
		switch(currentChar) {
		case 0x74:
		case 0x54:
			return matchStyleY(matchSet, 34359738368L);
		default :
			return startStyleDfa(2, matchSet);
		}
	}

	private int matchStyleY(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStyleDfa(2, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopStyleLiteral(3, matchSet); return 4;}
		switch(currentChar) {
		case 0x79:
		case 0x59:
			return matchStyleL(matchSet, 34359738368L);
		default :
			return startStyleDfa(3, matchSet);
		}
	}

	private int matchStyleL(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStyleDfa(3, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopStyleLiteral(4, matchSet); return 5;}
		switch(currentChar) {
		case 0x6c:
		case 0x4c:
			return matchStyleE(matchSet, 34359738368L);
		default :
			return startStyleDfa(4, matchSet);
		}
	}

	private int matchStyleE(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStyleDfa(4, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopStyleLiteral(5, matchSet); return 6;}
		switch(currentChar) {
		case 0x65:
		case 0x45:
			return matchStyleEnd(matchSet, 34359738368L);
		default :
			return startStyleDfa(5, matchSet);
		}
	}

	private int matchStyleEnd(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startStyleDfa(5, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopStyleLiteral(6, matchSet); return 7;}
		switch(currentChar) {
		// acceptToken(7, 35) covers all eight characters of "</style>" and returns to DEFAULT.
		case 0x3e:if ((matchSet & 0x800000000L) != 0L)
			return acceptToken(7, 35);
		default :
			return startStyleDfa(6, matchSet);
		}
	}

	/**
	 * Same text and line-break automaton as runScriptDfa.
	 */
	private int runStyleDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		stackTop = 4;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					case 0:if (currentChar == 10 && kind > 37)
							kind = 37;
						continue;
					case 1:if ((0xefffffffffffdbffL & l) != 0L) {
							if (kind > 39)
								kind = 39;
							addState(3);
						}
						else if ((0x2400L & l) != 0L && kind > 37)
							kind = 37;
						if (currentChar == 13)
							stateStack[stackTop++] = 0;
						continue;
					case 2:if ((0x2400L & l) != 0L && kind > 37)
							kind = 37;
						continue;
					case 3:if ((0xefffffffffffdbffL & l) == 0L)
							continue;
						kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				@SuppressWarnings("unused") long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					case 3:kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					case 3:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						if (kind > 39)
							kind = 39;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			if ((j = stackTop) == (startsAt = 4 - (stackTop = startsAt)))
				break;
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}

	/**
	 * Resolves a failed "<!--" prefix. After '<' alone (i = 0), bits 11 or 12 (0x1800) lead to
	 * state 6, which examines the next character. After "<!" (i = 1, or i = 2 with no longer
	 * match), it records "<!" as a two-character kind 15 and returns -1.
	 */
	private final int stopDefaultLiteral(int i, long matchSet) {
		switch(i) {
		case 0:
			if ((matchSet & 0x1800L) != 0L)
				return 6;
			return -1;
		case 1:
			if ((matchSet & 0x1000L) != 0L) {
				matchedKind = 15;
				matchedLength = 1;
				return -1;
			}
			return -1;
		case 2:
			if ((matchSet & 0x1000L) != 0L) {
				if (matchedLength < 1) {
					matchedKind = 15;
					matchedLength = 1;
				}
				return -1;
			}
			return -1;
		default :
			return -1;
		}
	}

	private final int startDefaultDfa(int i, long matchSet) {
		return runDefaultDfa(stopDefaultLiteral(i, matchSet), i+1);
	}

	/**
	 * '<' is recorded as the one-character kind 11 and may grow into "<!--" (kind 12; 4096 is bit
	 * 12). Anything else starts state 5 for text and line breaks.
	 */
	private int scanDefault() {
		switch(currentChar) {
		case 0x3c:
			matchedKind = 11;
			return matchBangOpen(4096L);
		default :
			return runDefaultDfa(5, 0);
		}
	}

	/**
	 * End of input right after '<' leaves the kind 11 "<".
	 */
	private int matchBangOpen(long state) {
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopDefaultLiteral(0, state); return 1;}
		switch(currentChar) {
		case 0x21:
			return matchBangDash(state, 4096L);
		default :
			return startDefaultDfa(0, state);
		}
	}

	/**
	 * The third character must be '-'; "<!" followed by anything else becomes kind 15, which
	 * switches to the declaration state.
	 */
	private int matchBangDash(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startDefaultDfa(0, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopDefaultLiteral(1, matchSet); return 2;}
		switch(currentChar) {
		case 0x2d:
			return matchCommentOpen(matchSet, 4096L);
		default :
			return startDefaultDfa(1, matchSet);
		}
	}

	/**
	 * '-' completes "<!--" (kind 12, four characters), switching to the comment state. "<!-x"
	 * reads four characters, falls back to the two-character "<!", and "-x" is backed up.
	 */
	private int matchCommentOpen(long state, long matchSet) {
		if ((matchSet &= state) == 0L)
			return startDefaultDfa(1, state);
		try {currentChar = inputStream.readChar();}
		catch(IOException e) {stopDefaultLiteral(2, matchSet); return 3;}
		switch(currentChar) {
		case 0x2d:if ((matchSet & 0x1000L) != 0L)
			return acceptToken(3, 12);
		default :
			return startDefaultDfa(2, matchSet);
		}
	}

	/**
	 * Start state 5 serves a token not beginning with '<'; start state 6 serves the character
	 * after a lone '<'. Kinds: 16 text, 9 line break with any tabs or spaces before it, 10 a run
	 * of '<', 13 a '<' run ending in "</", 14 "</", 15 "<?".
	 */
	private int runDefaultDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		stackTop = 15;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					case 0:
						// 0x100000200L: tab or space
						if ((0x100000200L & l) != 0L)
							addStatesFrom(53, 55);
						continue;
					// State 1 completes a CR LF pair as one kind 9 match.
					case 1:if (currentChar == 10 && kind > 9)
							kind = 9;
						continue;
					case 2:if (currentChar == 13)
							stateStack[stackTop++] = 1;
						continue;
					case 3:if ((0x2400L & l) != 0L && kind > 9)
							kind = 9;
						continue;
					// State 4 continues text: 0xefffffffffffdbff clears LF, CR and '<', so text
					// stops at a line break or a '<'.
					case 4:if ((0xefffffffffffdbffL & l) != 0L) {
							if (kind > 16)
								kind = 16;
							addState(4);
						}
						continue;
					// Example "  \n": the spaces are text (kind 16) and also enter states 0, 2 and
					// 3 through the tab/space branch. The LF then reaches kind 9 through state 3
					// at index 2, so the spaces go with the line break. In "  x\n" the 'x' ends
					// those states, and "  x" stays text.
					case 5:if ((0xefffffffffffdbffL & l) != 0L) {
							if (kind > 16)
								kind = 16;
							addState(4);
						}
						else if ((0x2400L & l) != 0L) {
							if (kind > 9)
								kind = 9;
						}
						else if (currentChar == 60)
							addStatesFrom(48, 52);
						if ((0x100000200L & l) != 0L)
							addStatesFrom(53, 55);
						else if (currentChar == 60)
							addStateRange(56, 57);
						else if (currentChar == 13)
							stateStack[stackTop++] = 1;
						continue;
					// State 6 sees the character after '<': another '<' starts kind 10, '/' gives
					// "</" (kind 14) and '?' gives kind 15. A '<' also starts states 9 to 13,
					// which look for a later "</".
					case 6:if (currentChar == 60) {
							if (kind > 10)
								kind = 10;
							addState(14);
						}
						else if (currentChar == 33) {
							if (kind > 15)
								kind = 15;
						}
						else if (currentChar == 47) {
							if (kind > 14)
								kind = 14;
						}
						else if (currentChar == 63) {
							if (kind > 15)
								kind = 15;
						}
						if (currentChar == 60)
							addStatePair(12, 13);
						if (currentChar == 60)
							stateStack[stackTop++] = 10;
						if (currentChar == 60)
							addStatePair(9, 11);
						continue;
					case 7:if (currentChar == 33 && kind > 15)
							kind = 15;
						continue;
					case 8:if (currentChar == 60)
							addStatesFrom(48, 52);
						continue;
					case 9:if (currentChar == 60)
							addStatePair(9, 11);
						continue;
					// State 10 follows a '<' that comes after at least one other '<'. A '/' here
					// gives kind 13, which beats state 13's kind 14 by its lower number, so "<</"
					// is kind 13.
					case 10:if (currentChar == 47 && kind > 13)
							kind = 13;
						continue;
					case 11:if (currentChar == 60)
							stateStack[stackTop++] = 10;
						continue;
					case 12:if (currentChar == 60)
							addStatePair(12, 13);
						continue;
					case 13:if (currentChar == 47 && kind > 14)
							kind = 14;
						continue;
					// State 14 extends a run of '<' as kind 10, so "<<<" is one three-character
					// match until adjustTagToken splits off the last '<'.
					case 14:if (currentChar == 60) {
							if (kind > 10)
								kind = 10;
							addState(14);
						}
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				@SuppressWarnings("unused") long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 4:
					// Every character from 64 to 127 is text.
					case 5:kind = 16;
						addState(4);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 4:
					case 5:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						if (kind > 16)
							kind = 16;
						addState(4);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// 15 states, so the halves alternate between starting slots 0 and 15.
			if ((j = stackTop) == (startsAt = 15 - (stackTop = startsAt)))
				break;
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}

	/**
	 * '-' may begin the comment end; any other character starts comment text in state 1.
	 */
	private int scanComment() {
		switch(currentChar) {
		case 0x2d:
			return matchCommentDash(0, 41, 5);
		default :
			return runCommentDfa(1, 0);
		}
	}

	/**
	 * Records the '-' as a one-character kind 41, then continues the DFA from state 5 at index 1,
	 * where '-' and '>' can still complete an end marker.
	 */
	private int matchCommentDash(int i, int kind, int state) {
		matchedKind = kind;
		matchedLength = i;
		try {
			currentChar = inputStream.readChar();
		} catch(IOException e) {
			return i+1;
		}
		return runCommentDfa(state, i+1); 
	}

	/**
	 * State 1 gives kind 43 for text (continued in state 3) and kind 42 for line breaks, with CRLF
	 * as one token via state 0. After a leading '-', state 5 accepts '>' ("->"), or another '-'
	 * then optional spaces then '>' ("-->" or "-- >"). All of these are kind 40, which returns to
	 * DEFAULT.
	 */
	private int runCommentDfa(int i, int curPos) {
		int startsAt = 0;
		int j = 0;
		stackTop = 9;
		stateStack[j++] = i;
		int kind = 0x7fffffff;
		do {
			if (++generation == Integer.MAX_VALUE)
				resetMarks();
			if (currentChar < 64) {
				long l = 1L << currentChar;
				do {
					switch(stateStack[--j]) {
					case 0:if (currentChar == 10 && kind > 42)
							kind = 42;
						continue;
					// ~0x200000002400 clears bits 10, 13 and 45: LF, CR and '-'. Text therefore
					// stops before each '-', so a possible "-->" is scanned from its first dash.
					case 1:if ((~0x200000002400L & l) != 0L) {
							if (kind > 43)
								kind = 43;
							addState(3);
						}
						else if ((0x2400L & l) != 0L) {
							if (kind > 42)
								kind = 42;
						}
						else if (currentChar == 45)
							addStateRange(46, 47);
						if (currentChar == 13)
							stateStack[stackTop++] = 0;
						continue;
					case 2:if ((0x2400L & l) != 0L && kind > 42)
							kind = 42;
						continue;
					case 3:if ((~0x200000002400L & l) == 0L)
							continue;
						if (kind > 43)
							kind = 43;
						addState(3);
						continue;
					case 4:if (currentChar == 45)
							addStateRange(46, 47);
						continue;
					case 5:if (currentChar == 62) {
							if (kind > 40)
								kind = 40;
						}
						else if (currentChar == 45)
							addStatePair(6, 7);
						continue;
					// State 6 allows spaces between the second dash and '>'.
					case 6:if (currentChar == 32)
							addStatePair(6, 7);
						continue;
					case 7:if (currentChar == 62 && kind > 40)
							kind = 40;
						continue;
					case 8:if (currentChar == 62 && kind > 40)
							kind = 40;
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else if (currentChar < 128) {
				@SuppressWarnings("unused") long l = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					// Every character from 64 to 127 is comment text.
					case 3:kind = 43;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			else {
				int hiByte = currentChar >> 8;
				int hiWord = hiByte >> 6;
				long hiBit = 1L << (hiByte & 077);
				int loWord = (currentChar & 0xff) >> 6;
				long loBit = 1L << (currentChar & 077);
				do {
					switch(stateStack[--j]) {
					case 1:
					case 3:if (!inUnicodeSet(hiByte, hiWord, loWord, hiBit, loBit))
							continue;
						if (kind > 43)
							kind = 43;
						addState(3);
						continue;
					default : 
						continue;
					}
				} while(j != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedLength = curPos;
				kind = 0x7fffffff;
			}
			++curPos;
			// 9 states, so the halves alternate between starting slots 0 and 9.
			if ((j = stackTop) == (startsAt = 9 - (stackTop = startsAt)))
				break;
			try {currentChar = inputStream.readChar();}
			catch(IOException e) {break;}
		} while(true);
		return curPos;
	}
}
