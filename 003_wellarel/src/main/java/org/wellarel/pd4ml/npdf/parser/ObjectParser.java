/*
 * Turns the lexer's tokens into PDF values: arrays, dictionaries, indirect references, strings,
 * inline images and streams. A two-token window (currentToken, nextToken) is shifted by advance()
 * and shared by the recursive parseValue, so each nested array or dictionary consumes exactly its
 * own tokens. Stream and inline-image bodies are not tokenized. They are sliced straight from the
 * lexer's input, then optionally decrypted and wrapped in filter decoders by applyFilters. The
 * constructor primes the window before any parse call, and the XRefTable both builds references
 * and resolves indirect Length, Filter and DecodeParms entries.
 */
package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.PdfPage;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionaryBase;
import org.wellarel.pd4ml.npdf.parser.obj.PdfEof;
import org.wellarel.pd4ml.npdf.parser.obj.PdfIndirectRef;
import org.wellarel.pd4ml.npdf.parser.obj.PdfKeyword;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNull;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.obj.PdfValue;
import org.wellarel.pd4ml.npdf.parser.stream.ASCII85InputStream;
import org.wellarel.pd4ml.npdf.parser.stream.EmptyInputStream;
import org.wellarel.pd4ml.npdf.parser.stream.FlateInputStream;
import org.wellarel.pd4ml.npdf.parser.stream.PdfInputStream;
import org.wellarel.pd4ml.npdf.parser.stream.PredictorInputStream;

/**
 * Turns the tokens delivered by the lexer into PDF objects.
 */
public class ObjectParser {

    /**
     * Also read directly: stream and inline-image bytes are taken from lexer.input, and the lexer
     * is resynced after jumping past them.
     */
    public Lexer lexer;
    private XRefTable resolver;
    /**
     * Lookahead is needed to recognise "num num R" and a "stream" keyword after ">>"; nextToken is
     * null while an inline image's data is pending.
     */
    public PdfValue currentToken, nextToken;
    /**
     * Whether stream bodies are parsed (true) or only their dictionary is returned (false).
     */
    public boolean readStreams;

    /**
     * Construct an object parser.
     *
     * @param lexer source of tokens
     * @param readStreams whether to parse streams or not
     * @param resolver provides indirect references
     * @throws PdfParseException
     */
    public ObjectParser(Lexer lexer, boolean readStreams, XRefTable resolver) throws PdfParseException {
        this.lexer = lexer;
        this.readStreams = readStreams;
        this.resolver = resolver;
        initTokens();
    }

    /**
     * Must run before parsing, since parseValue dereferences currentToken immediately.
     */
    void initTokens() throws PdfParseException {
        currentToken = lexer.nextToken();
        nextToken = lexer.nextToken();
    }

    void advance() throws PdfParseException {
        // don't read past ID, inline image data follows it
        if (nextToken == PdfKeyword.get("ID")) {
            currentToken = nextToken;
            // parseInlineImage later sets nextToken to EI and advances, which refills the window
            // after the image bytes.
            nextToken = null;
        } else {
            currentToken = nextToken;
            nextToken = lexer.nextToken();
        }
    }

    /**
     * Returns the next object from the lexer.
     *
     * @return PDF object
     * @throws PdfParseException
     */
    public PdfValue parseObject() throws PdfParseException {
        return parseValue(null);
    }

    /**
     * Return the value of the next token from the lexer. This method is
     * basically a parser that returns fully built objects and is usable
     * in arrays, dictionaries etc., everywhere tokens occur.
     *
     * @param decryptor decrypts strings and streams, may be null
     * @return PDF value
     * @throws PdfParseException
     */
    public PdfValue parseValue(SecurityHandler.Decryptor decryptor) throws PdfParseException {
        // Inline image: parseInlineImage collects entries up to ID and then scans the raw data.
        if (currentToken == PdfKeyword.get("BI")) {
            advance(); // skip "BI"
            return parseInlineImage(decryptor);
        } else if (currentToken == PdfKeyword.get("[")) {
            // read array
            advance();
            PdfArray array = new PdfArray(resolver);
            // Each element is parsed recursively; stopping on EOF keeps a truncated array from
            // looping forever.
            while (currentToken != PdfKeyword.get("]") && currentToken != PdfEof.INSTANCE) {
                array.add(parseValue(decryptor));
            }
            if (currentToken == PdfEof.INSTANCE) {
                throw new PdfParseException("end of file inside array");
            }
            advance();
            return array;
        } else if (currentToken == PdfKeyword.get("<<")) {
            // read dictionary / streams
            advance();
            PdfDictionary dict = new PdfDictionary(resolver);
            while (currentToken != PdfKeyword.get(">>") && currentToken != PdfEof.INSTANCE) {

                // Type code 4 is what the PdfName cast below relies on; any other token is skipped
                // with a warning so one stray token does not abort the whole dictionary.
                if (currentToken.getType() != 4) {
                    Log.warn("Malformed dictionary, key must be a name object");
                    advance();
                    continue;
                }

                String key = null;
                try {
                    PdfName name = (PdfName) currentToken;
                    key = name.getName();
                    advance();
                    if (currentToken == PdfEof.INSTANCE) {
                        break;
                    }
                    dict.set(key, parseValue(decryptor));
                } catch (Exception ex) {
                    Log.error("Corrupted dictionary entry /" + key);
                    continue;
                }

            }

            if (currentToken == PdfEof.INSTANCE) {
                throw new PdfParseException("end of file inside dictionary");
            }

            // read stream body
            if (nextToken == PdfKeyword.get("stream")) {
                if (readStreams) {
                    return parseStreamBody(dict, decryptor);
                } else {
                    return dict;
                }
            } else {

                // page dictionaries get wrapped into a page object
                PdfObject objType = dict.get("Type");
                // The name's toString carries the leading slash, so this matches a /Type /Page
                // entry and wraps the dictionary as a PdfPage.
                if (objType != null && objType.getType() == 4 && "/Page".equals(
                        objType.toString())) {
                    dict = new PdfPage(dict);
                }

                // Steps past ">>".
                advance();

                // skip endobj
                if (currentToken instanceof PdfKeyword && "endobj".equals(currentToken.toString())) {
                    advance();
                }
                return dict;
            }
        } else if (currentToken.getType() == 7) {
            PdfNumber num = (PdfNumber) currentToken;
            advance();

            // read indirect reference
            // ([0-9]+)[ ]([0-9]+)[ ]R
            if (currentToken.getType() == 7 && nextToken == PdfKeyword.get("R")) {
                PdfIndirectRef ref = new PdfIndirectRef(resolver.getReference(num.intValue, ((PdfNumber) currentToken).intValue), resolver);
                advance();
                advance();

                return ref;
            } else {
                // A lone number; the advance above has already moved to the token after it.
                return num;
            }
        } else if (currentToken.getType() == 3) {
            PdfString str = (PdfString) currentToken;
            advance();
            // Encrypted strings are rebuilt from the decrypted bytes.
            if (decryptor != null) {
                byte clear[] = decryptor.decryptBytes(str.getBytes());
                str = new PdfString(clear, false);
            }
            return str;
        }
        // Any other token is returned as it is.
        PdfValue val = currentToken;
        advance();
        return val;
    }

    /**
     * Inline images don't store their length but need to be parsed in order to
     * find EI followed by whitespace(!).
     *
     * @param decryptor decrypts strings and the image data, may be null
     * @return parsed inline image
     * @throws PdfParseException
     */
    public PdfStream parseInlineImage(SecurityHandler.Decryptor decryptor) throws PdfParseException {

        // Image bytes are read directly from the lexer's input, which sits just after ID because
        // advance stopped refilling there.
        PdfInputStream concat = lexer.input;
        PdfDictionary dict = new PdfDictionary(resolver);
        while (currentToken != PdfKeyword.get("ID") && currentToken != PdfEof.INSTANCE) {
            // Unlike regular dictionaries, a non-name key here is fatal.
            if (currentToken.getType() != 4) {
                throw new PdfParseException("dictionary key must be a name object: "
                        + currentToken);
            }

            String key = ((PdfName) currentToken).getName();
            advance();
            if (currentToken == PdfEof.INSTANCE) {
                break;
            }
            dict.set(key, parseValue(decryptor));
        }
        int i = concat.pos,
                j = 0,
                start = i;
        while (j != 4 && (i = concat.read()) != -1) {
            switch (i) {
                case 32: // whitespace is allowed behind EI
                case 10:
                case 13:
                    // check if 5 bytes ahead are *not* e.g. binary
                    for (byte b : concat.peek(5)) {
                        if (b != 10 && b != 13 && (b < 32 || b > 127)) {
                            j = 0;
                            break;
                        }
                    }
                    j = j == 3 ? 4 : 0;
                    break;
                case 73:
                    j = j == 2 ? 3 : 0;
                    break;
                // 'E' always restarts the match, so "EEI " still matches.
                case 69:
                    j = 2;
                    break;
                default:
                    j = 0;
            }
        }

        // Stepping back 4 from the position after the whitespace drops E, I, the whitespace and
        // the byte before E.
        int len = (concat.pos - 4 - start);
        PdfInputStream fin = concat.subStream(start, len, dict);
        if (decryptor != null) {
            fin = decryptor.decryptStream(fin);
        }
        fin = applyFilters(fin, dict, len);
        fin.dictionary = dict;
        // Planting EI and advancing makes EI current and lets the lexer resume after the image
        // data.
        nextToken = PdfKeyword.get("EI");
        advance();
        return new PdfStream(dict, fin);
    }

    /**
     * Returns direct objects unchanged and follows type-2 indirect references; any exception,
     * including a null argument, yields null.
     */
    public PdfValue resolveReference(PdfObject obj) {

        try {
            if (obj.getType() == 2) {
                return resolver.resolveReference((PdfIndirectRef) obj);
            } else {
                // direct object
                return obj;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public PdfStream parseStreamBody(PdfDictionary dict, SecurityHandler.Decryptor decryptor) throws PdfParseException {

        PdfInputStream concat = lexer.input;
        // start is the stream position minus one once the stream keyword has been skipped.
        lexer.skipStreamKeyword();
        int start = concat.pos - 1;

        // read Length
        PdfObject pl = dict.get("Length");
        PdfValue pv = resolveReference(pl);

        // A missing or non-numeric Length becomes 0, which in practice leads to the endstream
        // search below.
        if (pv == null || pv.getType() != 7) {
            Log.warn("Bad length=" + pv + " attribute in stream");
            pv = new PdfNumber(0);
        }

        PdfNumber length = (PdfNumber) pv;

        // jump length bytes ahead and check that "endstream" follows
        boolean lengthInRange = length.intValue >= 0 && length.intValue <= concat.limit - start;
        if (lengthInRange) {
            concat.pos = start + length.intValue;
            // The lexer must resync after pos is moved by hand; the two advances refill both token
            // slots from the new position.
            lexer.resync();
            advance();
            advance();
            // currentToken should now be endstream
        }

        if (!lengthInRange || currentToken != PdfKeyword.get("endstream")) {

            // the length was wrong: search for the endstream keyword instead
            concat.pos = start;
            byte buf[];
            byte needle[] = new byte[]{(byte) 'e', (byte) 'n', (byte) 'd',
                        (byte) 's', (byte) 't', (byte) 'r', (byte) 'e',
                        (byte) 'a', (byte) 'm'};
            boolean found = false;
            int offset = 0;

            // Scans in windows of up to 2048 bytes.
            while (concat.pos < concat.limit) {
                buf = concat.peek(2048);
                int end = buf.length - needle.length;
                int l = 0;

                int i;
                for (i = 0; i < buf.length; i++) {

                    if (buf[i] == needle[l]) {
                        l++;
                        if (l >= needle.length) {
                            found = true;
                            break;
                        }
                    } else { // char mismatch inside of 'endstream'
                        // On a mismatch, i is rewound to just after the partial match began, so
                        // overlapping prefixes are not missed.
                        i -= l;
                        l = 0;
                    }
                }

                if (found) {
                    // i is the index of the final 'm', so i - needle.length stops one byte before
                    // the 'e'; that distance from start becomes the stream length.
                    offset += i - needle.length;
                    concat.pos += i - needle.length;
                    break;
                }
                // A window no longer than the needle is the final one, so the search gives up.
                if (end <= 0) {
                    break;
                }
                // Advancing by buf.length - needle.length overlaps windows by the needle's length,
                // so a keyword split across two windows is still found.
                offset += end;
                concat.pos += end;
            }
            if (!found) {
                throw new PdfParseException("missing endstream");
            }
            length = new PdfNumber(offset);

            lexer.resync();
            advance();
            advance();
        }

        // Moves past endstream, leaving the following token (typically endobj) current.
        advance();

        PdfInputStream fin = concat.subStream(start, length.intValue, dict);
        // Decryption comes before the filters because the filters decode the decrypted bytes.
        if (decryptor != null) {
            fin = decryptor.decryptStream(fin);
        }
        fin = applyFilters(fin, dict, length.intValue);
        fin.dictionary = dict;
        return new PdfStream(dict, fin);
    }

    /** Decode the data in the stream according to its filters. */
    public PdfInputStream applyFilters(PdfInputStream fin, PdfDictionaryBase dict, int len) throws PdfParseException {

        // Each entry is looked up by its full key or its abbreviated inline-image key.
        PdfObject filterEntry = dict.get("Filter", "F");
        PdfObject decodeParmsEntry = dict.get("DecodeParms", "DP");

        PdfValue filter = resolveReference(filterEntry);
        PdfValue decodeParms = resolveReference(decodeParmsEntry);

        // A single filter name (type 4) or an array of names (type 9) is accepted; anything else
        // leaves the data undecoded.
        if (filter != null && filter.getType() == 4) {
            return applyFilter(fin, ((PdfName) filter).getName(), len, (PdfDictionaryBase) decodeParms);
        } else if (filter != null && filter.getType() == 9) {
            PdfObject[] filters = ((PdfArray) filter).toArray();
            PdfArray decodeParams = null;
            if (decodeParms != null && decodeParms.getType()
                    == 9) {
                decodeParams = (PdfArray) decodeParms;
            }
            int l = filters.length;
            for (int i = 0; i < l; i++) {
                filter = filters[i];
                if (filter.getType() != 4) {
                    throw new PdfParseException("bad filter name: " + filter);
                }
                decodeParms = null;
                // The i-th DecodeParms entry goes with the i-th filter; an explicit null or a
                // shorter array means that filter has no parameters.
                if (decodeParams != null && decodeParams.size() > i) {
                    decodeParms = decodeParams.get(i);
                    if (decodeParms instanceof PdfNull) {
                        decodeParms = null;

                    }
                }
                fin = applyFilter(fin, ((PdfName) filter).getName(), len, (PdfDictionaryBase) decodeParms);
                // Only the first filter gets the measured length, since that length counts raw
                // stream bytes, not decoded output; -1 marks it as unknown.
                len = -1;
            }
        }
        return fin;
    }

    /** Applies a single filter. */
    public PdfInputStream applyFilter(PdfInputStream fin, String filterName,
            int len, PdfDictionaryBase decodeParms) {
        // A measured length of 0 gives an empty stream whatever the filter.
        if (len == 0 || fin instanceof EmptyInputStream) {
            return new EmptyInputStream();
        }

        // With decode parameters, flate output goes through the predictor; if that setup throws,
        // plain flate output is used instead.
        if ("FlateDecode".equals(filterName) || "Fl".equals(filterName)) {
            if (decodeParms != null) {
                try {
                    return new PredictorInputStream(new FlateInputStream(fin), decodeParms);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new FlateInputStream(fin);
                }
            }
            return new FlateInputStream(fin);
        } else if ("ASCII85Decode".equals(filterName) || "A85".equals(filterName)) {
            return new ASCII85InputStream(fin);
        }

        // Unrecognised filter names pass the data through undecoded.
        return fin;
    }
}
