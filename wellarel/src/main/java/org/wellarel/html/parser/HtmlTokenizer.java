/*
 * Parses HTML into a TokenList of start tags with attributes, end tags, text, declarations,
 * breaks, and script, style and svg blocks whose bodies are read as text. Lexer tokens come from
 * an HtmlLexer over a CharSource and are linked after cursor through next, fetched lazily by
 * consume, peekKind, peekAhead and the lookahead scans. parse drives parseTokens, which calls
 * parseToken for each item; parseToken chooses a branch from the peeked kind or from lookahead
 * scans that match a fixed prefix of kinds. Malformed tags are turned into text, and a
 * ParseException whose message starts with "ENCODING_CHANGE: " reports a byte order mark or meta
 * charset that differs from the given encoding. choiceCounts, failedKind and the lookahead records
 * feed createParseException's list of expected kinds.
 */
package org.wellarel.html.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.CharsetNames;
import org.wellarel.html.doc.ElementType;
import org.wellarel.html.parser.tokens.TokenList;
import org.wellarel.html.parser.tokens.BreakToken;
import org.wellarel.html.parser.tokens.StyleToken;
import org.wellarel.html.parser.tokens.ScriptToken;

public class HtmlTokenizer implements TokenSource {
    /**
     * Compared with the charset implied by a byte order mark and with a meta charset; null unless
     * the three-argument constructor sets it.
     */
    private String encoding = null;
    /**
     * Only the meta charset check depends on this flag; byte order marks are checked regardless.
     */
    private boolean skipCharsetCheck = true;
    CharSource charSource;
    public HtmlLexer lexer;
    private int[] sequence;

    /**
     * Passed to every TextToken; it is true only between the start and end of an svg body.
     */
    private boolean cdataMode;

    /**
     * Set after a start tag fails; the next kind-16 text ending in ">" becomes empty text and
     * clears it.
     */
    private boolean recovering;

    /**
     * Kind asked for by the last failed consume, or -1; createParseException reads it and resets
     * it.
     */
    private int failedKind = -1;
    /**
     * For each of 11 choice points, the tokenCount at which it last fell to its default branch.
     * Only those equal to the current tokenCount add expected kinds to an error.
     */
    private final int[] choiceCounts = new int[11];
    private int tokenCount;
    /**
     * recent and recentCount hold the run of expected kinds that recordExpansion is building; its
     * 100 slots match the bound checked there.
     */
    private int[] recent = new int[100];
    private int recentCount;

    /**
     * The last consumed token. It starts as an empty token, and later tokens hang off its next
     * chain.
     */
    public Token cursor;
    public Token nextNode;
    /**
     * Kind of cursor.next cached by peekKind, or -1 after a consume, which forces the next switch
     * to peek again.
     */
    private int currentKind;
    /**
     * scanNode, scanEnd and scanDepth hold a lookahead's position, the furthest token it has
     * fetched, and how many more tokens it may fetch.
     */
    private Token scanNode;
    private Token scanEnd;
    private int scanDepth;

    /*
     * Expected token kinds per choice point: kinds 0-31 and kinds 32-63.
     */
    private static int[] LOW_MASKS;

    private static int[] HIGH_MASKS;

    /**
     * One chain of records per lookahead method; index 0 to 4 matches the state numbers passed to
     * recordLookahead and the switch in replayLookaheads.
     */
    private final LookaheadState[] lookaheadStates = new LookaheadState[5];
    private List expansions = new ArrayList();
    /**
     * One instance, thrown by matchKind whenever a lookahead matches all its tokens.
     */
    private final LookaheadFailure lookaheadFailure = new LookaheadFailure();
    /**
     * Consumes since the last sweep of expired lookahead records.
     */
    private int window = 0;
    /**
     * True only while replayLookaheads reruns scans, so matchKind records expansions only then.
     */
    private boolean recordingFailures = false;

    static {
        initLowMasks();
        initHighMasks();
    }

    private static void initHighMasks() {
        HIGH_MASKS = new int[] {0, 0, 0, 0, 0, 0, 224, 224, 3584, 3584, 256,};
    }

    /**
     * enc is what byte order marks and meta charsets are compared against; passing false for schk
     * enables the meta charset check.
     */
    public HtmlTokenizer(Reader r, String enc, boolean schk) {
        this(r);
        this.encoding = enc;
        this.skipCharsetCheck = schk;
    }

    /**
     * Returns the text of the tokens from {@code from} through {@code till},
     * including the special tokens attached to them.
     */
    private static String textBetween(Token from, Token till) {
        StringBuffer str = new StringBuffer();
        Token ad = null;
        Token t = from;
        // till must be reachable from from through next. Special tokens hang off a token in
        // reverse order, so the walk goes back to the oldest and then forward through next.
        while (t != till.next) {
            if (t.specialToken != null) {
                ad = t.specialToken;
                while (ad.specialToken != null) {
                    ad = ad.specialToken;
                }

                while (ad != null) {
                    str.append(ad.image);
                    ad = ad.next;
                }
            }
            str.append(t.image);
            t = t.next;
        }

        return str.toString();
    }

    public final ParseResult parse() throws ParseException {
        TokenList list = parseTokens();
        // After the list, the input must end with a kind-0 token, or consume throws.
        consume(0);
        return new ParseResult(list);
    }

    public final TokenList parseTokens() throws ParseException {
        final TokenList l = new TokenList(4000);
        label_1: while (true) {
            // Keeps parsing while the next kind can start a token; any other kind ends the list
            // and marks choice point 0.
            switch ((currentKind == -1) ? peekKind() : currentKind) {
            case 9:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16: {
                break;
            }
            default: {
                choiceCounts[0] = tokenCount;
                break label_1;
            }
            }

            l.add(parseToken());
        }

        return l;
    }

    public final org.wellarel.html.parser.tokens.Token parseToken() throws ParseException {
        // The start-tag lookahead is tried before the kind switch, so a tag opener matching that
        // prefix is taken as a start tag before any other branch.
        if (lookaheadStartTag(2)) {
            return parseStartTag();
        }

        switch ((currentKind == -1) ? peekKind() : currentKind) {
        case 12: {
            return parseText();
        }
        case 14: {
            return parseEndTag();
        }
        case 15: {
            return parseDeclaration();
        }
        default: {
            choiceCounts[1] = tokenCount;
            // A match on kinds 11 then 17 is parsed by parseMetaTag, which returns a ScriptToken.
            if (lookaheadScriptTag(2)) {
                return parseMetaTag();
            }
            if (lookaheadStyleTag(2)) {
                return parseStyleTag();
            }
            if (lookaheadSvgTag(2)) {
                return parseSvgTag();
            }
            // Kind 11 followed by kind 21 is not a tag; both are consumed and kept as text "<"
            // plus the name's image.
            if (lookaheadBareLt(2)) {
                consume(11);
                final Token name = consume(21);
                return new org.wellarel.html.parser.tokens.TextToken("<" + name.image, this.cdataMode);
            }

            switch ((currentKind == -1) ? peekKind() : currentKind) {
            case 9: {
                consume(9);
                return new BreakToken();
            }
            case 16: {
                final Token t = consume(16);
                /*
                 * Strip a byte order mark at the very start of the input
                 */
                if (t.beginColumn == 1 && t.beginLine == 1) {
                    byte[] bytes = t.image.getBytes();
                    if (bytes.length > 1 &&
                            ((255 & bytes[0]) == 0xff) &&
                            ((255 & bytes[1]) == 0xfe)) {
                        // A mark whose charset differs from encoding aborts parsing with a message
                        // that carries the charset's canonical name.
                        if (!CharsetNames.sameCharset("UTF-16LE", this.encoding)) {// UTF-16LE

                            throw new ParseException("ENCODING_CHANGE: " + CharsetNames.canonicalName("UTF-16LE"));
                        }
                        else {
                            // When the charset matches, the first two characters of the image are
                            // dropped and the rest, if any, stays as text.
                            if (t.image.length() > 2) {
                                // Strip out BOM
                                return new org.wellarel.html.parser.tokens.TextToken(t.image.substring(2), true);
                            }
                            else {
                                return new org.wellarel.html.parser.tokens.TextToken("", true);
                            }
                        }

                    }
                    else
                        if (bytes.length > 1 &&
                                ((255 & bytes[1]) == 0xff) &&
                                ((255 & bytes[0]) == 0xfe)) {
                            if (!CharsetNames.sameCharset("UTF-16BE", this.encoding)) {

                                throw new ParseException("ENCODING_CHANGE: " + CharsetNames.canonicalName("UTF-16BE"));
                            }
                            else {
                                if (t.image.length() > 2) {
                                    // Strip out BOM
                                    return new org.wellarel.html.parser.tokens.TextToken(t.image.substring(2), true);
                                }
                                else {
                                    return new org.wellarel.html.parser.tokens.TextToken("", true);
                                }
                            }
                        }
                        else
                            if (bytes.length > 2 &&
                                    ((255 & bytes[0]) == 0xef) &&
                                    ((255 & bytes[1]) == 0xbb)) {
                                if (t.image.length() > 3) {
                                    // Strip out BOM
                                    return new org.wellarel.html.parser.tokens.TextToken(t.image.substring(3), true);
                                }
                                else {
                                    return new org.wellarel.html.parser.tokens.TextToken("", true);
                                }
                            }
                }
                /*
                 * Normal handling
                 */
                if (this.recovering && t.image.endsWith(">")) {
                    this.recovering = false;
                    return new org.wellarel.html.parser.tokens.TextToken("", this.cdataMode);
                }
                return new org.wellarel.html.parser.tokens.TextToken(t.image, this.cdataMode);
            }
            default: {
                choiceCounts[2] = tokenCount;
                // consume(-1) throws the detailed exception from createParseException unless the
                // next token's kind is -1; the plain ParseException is reached only in that case.
                consume(-1);
                throw new ParseException();
            }
            }
        }
        }
    }

    public final org.wellarel.css.util.Attribute parseAttribute() throws ParseException {
        Token a;

        Token b = null;
        a = consume(23);

        switch ((currentKind == -1) ? peekKind() : currentKind) {
        case 26: {
            consume(26);
            b = consume(31);
            break;
        }
        default:
            choiceCounts[3] = tokenCount;
        }

        if (b != null) {
            // A quoted value that swallowed the closing '>': put a '>' token back after it
            if (b.image.endsWith(">") && (b.image.startsWith("'") || b.image.startsWith("\""))) {
                // A new kind-24 token with image ">" is linked right after cursor, so
                // parseStartTag's closing step consumes it as the end of the tag.
                Token t = new Token();
                t.image = ">";
                t.kind = 24;
                final Token nextToken = cursor.next;
                t.next = nextToken;
                cursor.next = t;
                t.beginLine = cursor.beginLine;
                t.beginColumn = cursor.endColumn - 1;
                t.endLine = cursor.endLine;
                t.endColumn = cursor.endColumn;
                // The lexer is switched to state 8, as every recovery path does, so the characters
                // after the tag are read in that state.
                this.lexer.switchTo(8);
            }
            return new org.wellarel.css.util.Attribute(a.image, b.image);
        }
        else
        // Key with no value
        {
            return new org.wellarel.css.util.Attribute(a.image);
        }
    }

    /**
     * Collects attributes while the next kind is 23; no attributes give an empty list.
     */
    public final org.wellarel.css.util.AttributeList parseAttributes() throws ParseException {
        final org.wellarel.css.util.AttributeList f = new org.wellarel.css.util.AttributeList();
        label_2: while (true) {
            switch ((currentKind == -1) ? peekKind() : currentKind) {
            case 23: {
                break;
            }
            default: {
                choiceCounts[4] = tokenCount;
                break label_2;
            }
            }

            f.add(parseAttribute());
        }

        return f;
    }

    public final org.wellarel.html.parser.tokens.Token parseStartTag() throws ParseException {
        org.wellarel.html.parser.tokens.StartTag b;
        Token t;
        Token ee;
        org.wellarel.css.util.AttributeList f;

        // The tag's first token, kept so a failure can report text from the start of the tag.
        final Token ahead = peekAhead(1);
        try {
            consume(11);
            t = consume(20);
            f = parseAttributes();
    
            switch ((currentKind == -1) ? peekKind() : currentKind) {
            case 24: {
                ee = consume(24);
                break;
            }
            case 25: {
                ee = consume(25);
                break;
            }
            default: {
                choiceCounts[5] = tokenCount;
                consume(-1);
                throw new ParseException();
            }
            }
    
            b = new org.wellarel.html.parser.tokens.StartTag(t.image, f);
    
            // A kind-25 close marks the tag as empty.
            if (ee.kind == 25) {
                b.setEmpty(true);
            }
    
            // Only meta tags with http-equiv "Content-Type" are checked. For content "text/html;
            // charset=ISO-8859-1" the text after "charset=" is trimmed to "ISO-8859-1" and
            // compared with encoding.
            if (!skipCharsetCheck) {
                if (b.type == HtmlTokenizer.META) {
                    String httpEquiv = f.getValue("http-equiv");
                    if (httpEquiv != null) {
                        if (httpEquiv.equalsIgnoreCase("Content-Type")) {
                            String content = f.getValue("content");
                            int charsetIndex = -1;
                            if (content != null &&
                                    (charsetIndex = content.indexOf("charset=")) > 0) {
                                String charset = content.substring(charsetIndex +
                                        "charset=".length())
                                        .trim();
                                if (charset != null && charset.length() > 0 && !CharsetNames.sameCharset(charset, this.encoding)) {
    
                                    throw new ParseException("ENCODING_CHANGE: " + CharsetNames.canonicalName(charset));
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (ParseException e) {
            String err = e.getMessage();
            // A charset mismatch is passed to the caller; every other failure is turned into text
            // below.
            if (err.startsWith("ENCODING_CHANGE: ")) {
                throw e;
            }
            else {
                // Consumes one token past the current one and returns empty text; recovering then
                // drops the rest of the tag up to its ">".
                this.lexer.switchTo(8);
                textBetween(ahead, consumeAny());
                this.recovering = true;
                return new org.wellarel.html.parser.tokens.TextToken("", this.cdataMode);
            }
        }

        return b;
    }

    public final org.wellarel.html.parser.tokens.Token parseSvgTag() throws ParseException {
        final Token ahead = peekAhead(1);
        try {
            consume(11);
            consume(19);
            final org.wellarel.css.util.AttributeList f = parseAttributes();
            consume(24);
            // The body is lexed in state 2 and its text tokens are built with cdataMode true,
            // which is reset once the closing kind 36 is consumed.
            this.lexer.switchTo(2);
            this.cdataMode = true;
    
            final TokenList b = parseSvgBody();
            consume(36);
            this.cdataMode = false;
    
            // The whole body is kept as its TokenList text in an "_svgbody" attribute, and the tag
            // is returned as an empty svg start tag with no separate end tag.
            f.add(new org.wellarel.css.util.Attribute("_svgbody", b.toString()));
            final org.wellarel.html.parser.tokens.StartTag svgTag = new org.wellarel.html.parser.tokens.StartTag("svg", f);
            svgTag.setEmpty(true);
    
            return svgTag;
        }
        catch (ParseException e) {
            // cdataMode is reset first so the fallback text token is built with it false.
            this.cdataMode = false;
            this.lexer.switchTo(8);
            String b = textBetween(ahead, consumeAny());
            return new org.wellarel.html.parser.tokens.TextToken(b, this.cdataMode);
        }
    }

    /**
     * Reads kinds 38 and 39 as text and kind 37 as a break. Kinds 38 "a", 37, 39 "b" give Text
     * "a", Break, Text "b", then the closing Break that every list gets. parseMetaTag and
     * parseStyleTag use it for their bodies too.
     */
    public final TokenList parseSvgBody() throws ParseException {
        StringBuffer b = new StringBuffer();
        final TokenList l = new TokenList(4000);
        Token t;
        label_3: while (true) {
            switch ((currentKind == -1) ? peekKind() : currentKind) {
            case 37:
            case 38:
            case 39: {
                break;
            }
            default: {
                choiceCounts[6] = tokenCount;
                break label_3;
            }
            }

            switch ((currentKind == -1) ? peekKind() : currentKind) {
            case 38: {
                t = consume(38);
                b.append(t.image);
                break;
            }
            case 39: {
                t = consume(39);
                b.append(t.image);
                break;
            }
            case 37: {
                consume(37);
                if (b.length() > 0) {
                    l.add(new org.wellarel.html.parser.tokens.TextToken(b.toString(), this.cdataMode));
                    b = new StringBuffer();
                }
                l.add(new BreakToken());
                break;
            }
            default: {
                choiceCounts[7] = tokenCount;
                consume(-1);
                throw new ParseException();
            }
            }
        }

        if (b.length() > 0) {
            l.add(new org.wellarel.html.parser.tokens.TextToken(b.toString(), this.cdataMode));
        }
        l.add(new BreakToken());
        return l;
    }

    public final org.wellarel.html.parser.tokens.Token parseMetaTag() throws ParseException {
        org.wellarel.html.parser.tokens.Token token;
        org.wellarel.css.util.AttributeList f;

        // Prefix kinds 11 and 17, lexer state 1 for the body, closer kind 44; the result is a
        // ScriptToken with the attributes and body.
        final Token ahead = peekAhead(1);
        try {
            consume(11);

            consume(17);
            f = parseAttributes();
            consume(24);
            this.lexer.switchTo(1);
            final TokenList b = parseSvgBody();
            consume(44);

            token = new ScriptToken(f, b);
        }
        catch (ParseException e) {
            this.lexer.switchTo(8);
            String b = textBetween(ahead, consumeAny());
            return new org.wellarel.html.parser.tokens.TextToken(b, this.cdataMode);
        }

        return token;
    }

    public final org.wellarel.html.parser.tokens.Token parseStyleTag() throws ParseException {
        org.wellarel.html.parser.tokens.Token token;
        org.wellarel.css.util.AttributeList f;

        // Prefix kinds 11 and 18, lexer state 3 for the body, closer kind 35; the result is a
        // StyleToken.
        final Token ahead = peekAhead(1);
        try {
            consume(11);

            consume(18);

            f = parseAttributes();

            consume(24);
            this.lexer.switchTo(3);
            final TokenList b = parseSvgBody();
            consume(35);

            token = new StyleToken(f, b);
        }
        catch (ParseException e) {
            this.lexer.switchTo(8);
            String b = textBetween(ahead, consumeAny());
            return new org.wellarel.html.parser.tokens.TextToken(b, this.cdataMode);
        }

        return token;
    }

    public final org.wellarel.html.parser.tokens.Token parseEndTag() throws ParseException {
        // Kinds 14, 20 and 24 make an EndTag; any failure returns the text from the tag's first
        // token through one more token.
        final Token ahead = peekAhead(1);
        try {
            consume(14);
            final Token t = consume(20);
            consume(24);
    
            return new org.wellarel.html.parser.tokens.EndTag(t.image);
        }
        catch (ParseException e) {
            this.lexer.switchTo(8);
            String b = textBetween(ahead, consumeAny());
            return new org.wellarel.html.parser.tokens.TextToken(b, this.cdataMode);
        }
    }

    public final org.wellarel.html.parser.tokens.MarkupToken parseDeclaration() throws ParseException {
        // There is no recovery here; a wrong kind in a declaration propagates as a ParseException.
        final Token body;
        consume(15);
        body = consume(33);
        consume(34);

        return new org.wellarel.html.parser.tokens.MarkupToken(body.image);
    }

    /**
     * Joins kinds 41 and 43 as they are and turns each kind 42 into ParseResult.LINE_BREAK. The
     * text must be closed by kind 0 or kind 40, otherwise it throws.
     */
    public final org.wellarel.html.parser.tokens.MarkupToken parseText() throws ParseException {
        final StringBuffer b = new StringBuffer();
        consume(12);
        label_4: while (true) {
            switch ((currentKind == -1) ? peekKind() : currentKind) {
            case 41:
            case 42:
            case 43: {
                break;
            }
            default: {
                // Choice points 8 to 10 record where text could have continued or ended.
                choiceCounts[8] = tokenCount;
                break label_4;
            }
            }

            switch ((currentKind == -1) ? peekKind() : currentKind) {
            case 41: {
                b.append(consume(41).image);
                break;
            }
            case 42: {

                consume(42);
                b.append(ParseResult.LINE_BREAK);
                break;
            }
            case 43: {
                b.append(consume(43).image);
                break;
            }
            default: {
                choiceCounts[9] = tokenCount;
                consume(-1);
                throw new ParseException();
            }
            }
        }

        switch ((currentKind == -1) ? peekKind() : currentKind) {
        case 0: {
            consume(0);
            break;
        }
        case 40: {
            consume(40);
            break;
        }
        default: {
            choiceCounts[10] = tokenCount;
            consume(-1);
            throw new ParseException();
        }
        }

        return new org.wellarel.html.parser.tokens.MarkupToken(b.toString());
    }

    private boolean lookaheadStartTag(int n) {
        // Lookahead pattern: scanDepth limits how many new tokens a scan may fetch. With n = 2,
        // matching kinds 11 then 20 uses both and matchKind throws lookaheadFailure, which counts
        // as success. A mismatch returns true from the scan and false here; the cursor never
        // moves.
        scanDepth = n;
        scanEnd = scanNode = cursor;
        try {
            return !scanStartTag();
        }
        catch (LookaheadFailure ls) {
            return true;
        }
        finally {
            // Runs on success and failure alike, so an error can later replay this lookahead.
            recordLookahead(0, n);
        }
    }

    private boolean lookaheadScriptTag(int n) {
        scanDepth = n;
        scanEnd = scanNode = cursor;
        try {
            return !scanScriptTag();
        }
        catch (LookaheadFailure ls) {
            return true;
        }
        finally {
            recordLookahead(1, n);
        }
    }

    private boolean lookaheadStyleTag(int n) {
        scanDepth = n;
        scanEnd = scanNode = cursor;
        try {
            return !scanStyleTag();
        }
        catch (LookaheadFailure ls) {
            return true;
        }
        finally {
            recordLookahead(2, n);
        }
    }

    private boolean lookaheadSvgTag(int n) {
        scanDepth = n;
        scanEnd = scanNode = cursor;
        try {
            return !scanSvgTag();
        }
        catch (LookaheadFailure ls) {
            return true;
        }
        finally {
            recordLookahead(3, n);
        }
    }

    private boolean lookaheadBareLt(int n) {
        scanDepth = n;
        scanEnd = scanNode = cursor;
        try {
            return !scanBareLt();
        }
        catch (LookaheadFailure ls) {
            return true;
        }
        finally {
            recordLookahead(4, n);
        }
    }

    /*
     * The scan methods return true when the expected tokens do not follow.
     */
    private boolean scanSvgTag() {
        if (scanSvgOpen()) {
            return true;
        }
        return false;
    }

    private boolean scanSvgOpen() {
        if (matchKind(11)) {
            return true;
        }
        if (matchKind(19)) {
            return true;
        }
        return false;
    }

    private boolean scanStyleTag() {
        if (scanStyleOpen()) {
            return true;
        }
        return false;
    }

    private boolean scanStyleOpen() {
        if (matchKind(11)) {
            return true;
        }
        if (matchKind(18)) {
            return true;
        }
        return false;
    }

    private boolean scanScriptOpen() {
        if (matchKind(11)) {
            return true;
        }
        if (matchKind(17)) {
            return true;
        }
        return false;
    }

    private boolean scanStartTag() {
        if (scanOpenTag()) {
            return true;
        }
        return false;
    }

    private boolean scanScriptTag() {
        if (scanScriptOpen()) {
            return true;
        }
        return false;
    }

    private boolean scanBareLt() {
        if (matchKind(11)) {
            return true;
        }
        if (matchKind(21)) {
            return true;
        }
        return false;
    }

    private boolean scanOpenTag() {
        if (matchKind(11)) {
            return true;
        }
        if (matchKind(20)) {
            return true;
        }
        return false;
    }

    /**
     * Bit j of LOW_MASKS[i] marks kind j as expected at choice point i, and HIGH_MASKS covers
     * kinds 32 and up.
     */
    private static void initLowMasks() {
        LOW_MASKS =
                new int[] {0x1da00, 0xd000, 0x10200, 0x4000000, 0x800000, 0x3000000, 0x0, 0x0,
                           0x0, 0x0, 0x1,};
    }

    public HtmlTokenizer(Reader r) {
        charSource = new CharSource(r, 1, 1);
        lexer = new HtmlLexer(charSource);

        // An empty token ahead of the input; the first real token becomes its next.
        cursor = new Token();
        this.currentKind = -1;

        this.tokenCount = 0;
        for (int i = 0; i < choiceCounts.length; i++) {
            choiceCounts[i] = -1;
        }
        for (int i = 0; i < lookaheadStates.length; i++) {
            lookaheadStates[i] = new LookaheadState();
        }
    }

    /**
     * Moves cursor to the next token, fetching from the lexer if none is linked. On a kind
     * mismatch the cursor is restored, the wanted kind is kept for the error report, and the
     * exception from createParseException is thrown.
     */
    private Token consume(final int kind) throws ParseException {
        final Token old = this.cursor;
        if (this.cursor.next != null) {
            this.cursor = this.cursor.next;
        }
        else {
            this.cursor = this.cursor.next = this.lexer.nextToken();
        }

        this.currentKind = -1;
        if (this.cursor.kind != kind) {
            this.cursor = old;
            this.failedKind = kind;

            throw createParseException();
        }

        this.tokenCount++;
        this.window++;

        // After more than 100 consumes, lookahead records that have expired drop their token, so
        // they no longer hold on to tokens already passed.
        if (this.window > 100) {
            this.window = 0;
            for (int i = 0; i < lookaheadStates.length; i++) {
                LookaheadState l = lookaheadStates[i];
                while (l != null) {
                    if (l.expiresAt < this.tokenCount) {
                        l.node = null;
                    }

                    l = l.next;
                }
            }
        }

        return this.cursor;
    }

    private boolean matchKind(int kind) {
        // Reaching scanEnd means the scan steps onto a token not yet seen by this lookahead, which
        // uses up one unit of scanDepth and may fetch from the lexer.
        if (this.scanNode == this.scanEnd) {
            this.scanDepth--;
            if (this.scanNode.next == null) {
                final Token node = this.scanNode;
                final Token n = this.lexer.nextToken();
                node.next = n;
                this.scanNode = n;
                this.scanEnd = n;
            }
            else {
                this.scanNode = this.scanNode.next;
                this.scanEnd = this.scanNode;
            }
        }
        else {
            this.scanNode = this.scanNode.next;
        }

        if (this.recordingFailures) {
            // During replay, counts tokens from cursor to the scan position and records the
            // expected kind at that distance; a scan position not reachable from cursor is
            // ignored.
            int matched = 0;
            Token t = this.cursor;
            while (t != null && t != this.scanNode) {
                matched++;
                t = t.next;
            }
            if (t != null) {
                recordExpansion(kind, matched);
            }
        }

        if (this.scanNode.kind != kind) {
            return true;
        }

        // The last allowed token matched, so the whole prefix matched.
        if (this.scanDepth == 0 && this.scanNode == this.scanEnd) {
            throw this.lookaheadFailure;
        }

        return false;
    }

    /**
     * Like consume but takes any kind and does not count toward the cleanup window; the recovery
     * paths use it.
     */
    public final Token consumeAny() {
        if (this.cursor.next != null) {
            this.cursor = this.cursor.next;
        }
        else {
            this.cursor = this.cursor.next = this.lexer.nextToken();
        }
        this.currentKind = -1;

        this.tokenCount++;
        return this.cursor;
    }

    /**
     * Returns the token ahead places past cursor without consuming, fetching and linking tokens
     * from the lexer as needed.
     */
    public final Token peekAhead(int ahead) {
        Token res = this.cursor;
        for (int i = 0; i < ahead; i++) {
            if (res.next != null) {
                res = res.next;
            }
            else {
                res = res.next = this.lexer.nextToken();
            }
        }
        return res;
    }

    private int peekKind() {
        // Caches the kind in currentKind so the switches that follow do not peek again until a
        // consume resets it.
        this.nextNode = this.cursor.next;
        if (this.nextNode == null) {
            return this.currentKind = (this.cursor.next = this.lexer.nextToken()).kind;
        }
        else {
            return this.currentKind = this.nextNode.kind;
        }
    }

    /**
     * A call whose matched is one past recentCount extends the run in recent. Other calls with a
     * run pending copy it into sequence, search expansions, then restart the run at position
     * matched. Runs of 100 or more are ignored.
     */
    private void recordExpansion(int expected, int matched) {
        if (matched >= 100) {
            return;
        }

        if (matched == this.recentCount + 1) {
            this.recent[this.recentCount++] = expected;
        }
        else
            if (this.recentCount != 0) {
                this.sequence = new int[this.recentCount];
                for (int i = 0; i < this.recentCount; i++) {
                    this.sequence[i] = this.recent[i];
                }

                final Iterator it = this.expansions.iterator();
                loop: while (it.hasNext()) {
                    int[] old = (int[])it.next();
                    if (old.length != this.sequence.length) {
                        continue;
                    }
                    else {
                        for (int i = 0; i < this.sequence.length; i++) {
                            if (old[i] != this.sequence[i]) {
                                continue loop;
                            }
                        }
                    }

                    this.expansions.add(this.sequence);
                    break;
                }

                if (matched != 0) {
                    this.recentCount = matched;
                    this.recent[matched - 1] = expected;
                }
            }
    }

    public ParseException createParseException() {
        this.expansions.clear();

        // One flag per token kind, filled from failedKind and from the masks of choice points
        // whose count equals tokenCount, that is, choices that fell through at the current token.
        final boolean[] exp = new boolean[45];
        if (this.failedKind >= 0) {
            exp[this.failedKind] = true;
            this.failedKind = -1;
        }
        for (int i = 0; i < 11; i++) {
            if (this.choiceCounts[i] == this.tokenCount) {
                for (int j = 0; j < 32; j++) {
                    if ((HtmlTokenizer.LOW_MASKS[i] & (1 << j)) != 0) {
                        exp[j] = true;
                    }
                    if ((HtmlTokenizer.HIGH_MASKS[i] & (1 << j)) != 0) {
                        exp[32 + j] = true;
                    }
                }
            }
        }

        // Each expected kind becomes a one-element sequence.
        for (int i = 0; i < exp.length; i++) {
            if (exp[i]) {
                this.sequence = new int[1];
                this.sequence[0] = i;

                this.expansions.add(this.sequence);
            }
        }

        // Replays live lookaheads to add longer sequences, and recordExpansion(0, 0) then flushes
        // any run still pending.
        this.recentCount = 0;
        replayLookaheads();
        recordExpansion(0, 0);

        final int[][] res = new int[this.expansions.size()][];
        for (int i = 0; i < this.expansions.size(); i++) {
            res[i] = (int[])this.expansions.get(i);
        }

        return new ParseException(this.cursor, res,
                org.wellarel.html.parser.TokenSource.TOKEN_IMAGES);
    }

    /**
     * Replay the currently active lookaheads, recording the token kinds they expected.
     */
    private void replayLookaheads() {
        // Reruns each recorded lookahead that has not expired, from its saved token and depth,
        // with recordingFailures on so matchKind records expected kinds. A LookaheadFailure ends
        // the rest of that chain only.
        this.recordingFailures = true;
        for (int i = 0; i < 5; i++) {
            try {
                LookaheadState l = this.lookaheadStates[i];
                do {
                    if (l.expiresAt > this.tokenCount) {
                        this.scanDepth = l.depth;
                        this.scanEnd = this.scanNode = l.node;
                        switch (i) {
                        case 0:
                            scanStartTag();
                            break;
                        case 1:
                            scanScriptTag();
                            break;
                        case 2:
                            scanStyleTag();
                            break;
                        case 3:
                            scanSvgTag();
                            break;
                        case 4:
                            scanBareLt();
                            break;
                        }
                    }

                    l = l.next;
                }
                while (l != null);
            }
            catch (LookaheadFailure ls) {
                // Stops replaying this chain.
            }
        }
        this.recordingFailures = false;
    }

    /**
     * Register one of the lookaheads as active after it was tried.
     */
    private void recordLookahead(int state, int ahead) {
        // Reuses the first record in the chain that has expired, or appends one when all are live.
        LookaheadState l = this.lookaheadStates[state];
        while (l.expiresAt > this.tokenCount) {
            if (l.next == null) {
                l = l.next = new LookaheadState();
                break;
            }
            else {
                l = l.next;
            }
        }
        // The record lives as long as the tokens the scan looked at. With tokenCount 5 and n 2, a
        // full match leaves scanDepth 0 and expires at 7; a mismatch on the first token leaves 1
        // and expires at 6.
        l.expiresAt = this.tokenCount + ahead - this.scanDepth;
        l.node = this.cursor;
        l.depth = ahead;
    }

    /**
     * Thrown only to unwind a lookahead scan; as an Error it needs no throws clause on the scan
     * methods.
     */
    private static final class LookaheadFailure extends Error {
    }

    /**
     * One record of a tried lookahead: the tokenCount after which it expires, the token it started
     * from, its depth, and the next record in its chain.
     */
    static final class LookaheadState {
        int expiresAt;
        Token node;
        int depth;
        LookaheadState next;
    }

    /**
     * Element type for "meta", compared with each start tag's type for the charset check.
     */
    public final static ElementType META = ElementType.forName("meta");
}
