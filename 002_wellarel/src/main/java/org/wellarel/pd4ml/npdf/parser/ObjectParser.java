/*
 * Parses PDF objects from a token stream: arrays, dictionaries, numbers, indirect references,
 * strings, streams and inline images. When given a decryptor, it also decrypts strings and stream
 * bytes. The parser keeps a two-token window, current and lookahead, which prime fills and advance
 * moves forward as tokens are consumed. Stream and inline-image bodies are not tokenized; they are
 * cut out of the lexer's byte source by position. They then pass through applyFilters, which wraps
 * them in decoding sources for FlateDecode, predictors and ASCII85Decode.
 */
package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.PdfPageDictionary;
import org.wellarel.pd4ml.npdf.parser.PdfSecurity.PdfDecryptor;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionaryBase;
import org.wellarel.pd4ml.npdf.parser.obj.PdfEofMarker;
import org.wellarel.pd4ml.npdf.parser.obj.PdfKeyword;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNull;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfReference;
import org.wellarel.pd4ml.npdf.parser.obj.PdfSimpleObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.stream.Ascii85Stream;
import org.wellarel.pd4ml.npdf.parser.stream.EmptyStream;
import org.wellarel.pd4ml.npdf.parser.stream.FlateStream;
import org.wellarel.pd4ml.npdf.parser.stream.PredictorStream;
import org.wellarel.pd4ml.npdf.parser.stream.StreamSource;

public class ObjectParser {

    public PdfLexer lexer;
    /**
     * Token being parsed. Its companion, lookahead, is null only right after advance has moved the
     * ID keyword into current.
     */
    public PdfObject current;
    public PdfObject lookahead;
    /**
     * When false, a dictionary followed by the stream keyword is returned as a plain dictionary,
     * and its body is not read.
     */
    public boolean readStreams;
    private PdfDocument document;

    public ObjectParser(PdfLexer lexer, boolean readStreams, PdfDocument document) throws PdfParseException {
        this.lexer = lexer;
        this.readStreams = readStreams;
        this.document = document;
        // Both window slots must be filled before any parse call, because dispatch tests current
        // and reference detection tests lookahead.
        prime();
    }


    void prime() throws PdfParseException {
        this.current = this.lexer.nextToken();
        this.lookahead = this.lexer.nextToken();
    }

    void advance() throws PdfParseException {
        // After ID the lexer must not read ahead, because the next bytes are raw inline image data
        // that parseInlineImage scans by byte position.
        if (this.lookahead == PdfKeyword.of("ID")) {
            this.current = this.lookahead;
            this.lookahead = null;
            return;
        }

        this.current = this.lookahead;
        this.lookahead = this.lexer.nextToken();
    }

    public PdfObject parseObject() throws PdfParseException {
        return parseObjectDecrypting(null);
    }

    /**
     * Dispatches on current. BI, [ and << open compound objects, a number may start an indirect
     * reference, a string is decrypted, and any other token is returned as is. Nested values
     * recurse with the same decryptor, so strings inside arrays and dictionaries are decrypted
     * too.
     */
    public PdfObject parseObjectDecrypting(PdfDecryptor decryptor) throws PdfParseException {
        if (this.current == PdfKeyword.of("BI")) {
            advance();
            return parseInlineImage(decryptor);

        } else if (this.current == PdfKeyword.of("[")) {
            advance();

            PdfArray array = new PdfArray(document);
            // Elements are parsed until ]. Reaching end of file first throws instead of returning
            // a partial array.
            while (this.current != PdfKeyword.of("]") && this.current != PdfEofMarker.INSTANCE) {
                array.add(parseObjectDecrypting(decryptor));
            }
            if (this.current == PdfEofMarker.INSTANCE)
                throw new PdfParseException("end of file inside array");

            advance();
            return array;

        } else if (this.current == PdfKeyword.of("<<")) {

            advance();

            PdfDictionary dict = new PdfDictionary(document);

            while (this.current != PdfKeyword.of(">>") && this.current != PdfEofMarker.INSTANCE
            ) {
                // type 4: name
                if (this.current.getType() != 4) {
                    // A non-name token in key position is skipped with a warning, so parsing picks
                    // up again at the next name.
                    Log.warn("Malformed dictionary, key must be a name object");
                    advance();
                    continue;
                }

                String key = null;
                // An exception while reading one entry is logged, and the loop goes on with the
                // remaining entries.
                try {
                    key = ((PdfName) this.current).getName();
                    advance();
                    if (this.current == PdfEofMarker.INSTANCE) break;
                    dict.put(key, parseObjectDecrypting(decryptor));
                } catch (Exception ex) {
                    Log.error("Corrupted dictionary entry /" + key);
                }
            }
            if (this.current == PdfEofMarker.INSTANCE)
                throw new PdfParseException("end of file inside dictionary");

            // With current on >> and lookahead on the stream keyword, this dictionary is the
            // header of a stream body.
            if (this.lookahead == PdfKeyword.of("stream")) {
                return this.readStreams ? parseStream(dict, decryptor) : (PdfObject) dict;
            }

            PdfSimpleObject typeValue = dict.get("Type");
            // Only dictionaries that are not stream headers are wrapped as PdfPageDictionary when
            // /Type is /Page.
            if (typeValue != null && typeValue.getType() == 4 && "/Page".equals(typeValue.toString())) {
                dict = new PdfPageDictionary(dict);
            }

            // Steps past >>. A trailing endobj keyword is consumed as well, so the caller resumes
            // after the object.
            advance();

            if (this.current instanceof PdfKeyword && "endobj".equals(this.current.toString()))
                advance();

            return dict;

        } else if (this.current.getType() == 7) { // type 7: number
            PdfNumber num = (PdfNumber) this.current;
            advance();

            // "num gen R" is an indirect reference
            if (this.current.getType() == 7 &&
                    this.lookahead == PdfKeyword.of("R")) {
                // For the tokens 12 0 R, num holds 12, current holds 0 and lookahead holds R. The
                // two advances below step over 0 and R.
                PdfReference ref = new PdfReference(
                        document.findReference(num.value, ((PdfNumber) this.current).value),
                        document
                );
                advance();
                advance();
                return ref;
            }
            // A number not followed by another number and R is a plain number, and the token after
            // it stays in current.
            return num;

        } else if (this.current.getType() == 3) { // type 3: string
            PdfString str = (PdfString) this.current;
            advance();
            if(decryptor != null) {
                byte []bytes = decryptor.decrypt(str.getBytes());
                str = new PdfString(bytes, false);
            }
            return str;

        } else {
            PdfObject obj = this.current;
            advance();
            return obj;
        }
    }

    /**
     * Expects current on the first key after BI. Entries are read until the ID keyword, after
     * which the lexer has stopped tokenizing. Unlike the general dictionary loop, a non-name key
     * here throws.
     */
    public PdfStream parseInlineImage(PdfDecryptor decryptor) throws PdfParseException {
        StreamSource stream = this.lexer.source;
        PdfDictionary dict = new PdfDictionary(document);

        while (this.current != PdfKeyword.of("ID") &&
                this.current != PdfEofMarker.INSTANCE) {
            if (this.current.getType() != 4) {
                throw new PdfParseException("dictionary key must be a name object: " + this.current);
            }
            String key = ((PdfName) this.current).getName();
            advance();
            if (this.current == PdfEofMarker.INSTANCE) break;
            dict.put(key, parseObjectDecrypting(decryptor));
        }

        // scan for the "EI" marker that ends the inline image data
        int start = stream.position;
        int state = 0;
        int c;

        while (state != 4 && (c = stream.read()) != -1) {
            switch (c) {
                case '\n':
                case '\r':
                case ' ':
                    for (byte b : stream.readBytes(5))
                        if (b != '\n' && b != '\r' && (b < 32 || b > 127)) {
                            state = 0;
                            break;
                        }
                    state = (state == 3) ? 4 : 0;
                    break;

                case 'I':
                    state = (state == 2) ? 3 : 0;
                    break;

                case 'E':
                    state = 2;
                    break;

                default:
                    state = 0;
                    break;
            }
        }

        // Four bytes are taken off the scan's stop position, so the EI marker and its delimiters
        // stay out of the data.
        int length = (stream.position - 4) - start;

        StreamSource streamData = stream.subStream(start, length, dict);

        if(decryptor != null)
            streamData = decryptor.decrypt(streamData);

        StreamSource cooked = applyFilters(streamData, dict, length);

        cooked.dictionary = dict;

        // EI was never tokenized, so it is put into lookahead by hand. The advance below moves it
        // to current and reads the next real token.
        this.lookahead = PdfKeyword.of("EI");
        advance();

        return new PdfStream(dict, cooked);
    }

    /**
     * Returns a non-reference value unchanged and dereferences an indirect reference through the
     * document. A null value or any failure gives null, which callers treat as absent.
     */
    public PdfObject resolveReference(PdfSimpleObject value) {
        try {
            // type 2: indirect reference
            return (value.getType() == 2) ?
                    document.dereference((PdfReference) value) : value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called with current on >> and lookahead on stream. The declared /Length is tried first; if
     * endstream does not follow it, the bytes are searched for the endstream marker to measure the
     * length.
     */
    public PdfStream parseStream(PdfDictionary dict, PdfDecryptor decryptor) throws PdfParseException {

        StreamSource stream = this.lexer.source;

        this.lexer.skipEol();
        int start = stream.position - 1;

        PdfObject lenObject = resolveReference(dict.get("Length"));

        // A missing, unresolvable or non-numeric /Length falls back to 0. The endstream check
        // below then fails unless the body is empty, which forces the search.
        if (lenObject == null || lenObject.getType() != 7) {
            Log.warn("Bad length=" + lenObject + " attribute in stream");
            lenObject = new PdfNumber(0);
        }
        PdfNumber len = (PdfNumber) lenObject;
        if (len.value < 0 || len.value > stream.length - start) {
            Log.warn("Bad length=" + len.value + " attribute in stream");
            len = new PdfNumber(0);
        }
        stream.position = start + len.value;

        lexer.skipWhitespace();
        // The first advance moves stream into current and reads the token at the jumped-to
        // position. The second brings that token into current.
        advance();
        advance();

        // For example, a /Length of 100 on 120 bytes of data leaves the position inside the data,
        // so current is not endstream and the search runs from start.
        if (this.current != PdfKeyword.of("endstream")) {
            stream.position = start;

            // the number of bytes per step ("endstream".length == 9)
            int STEP = 2048;
            int streamMarkerLen = 9;

            int[] streamMarker = new int[]{
                    'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm'};

            int matchCounter = 0;
            int length = 0;
            boolean streamFound = false;

            int bufLen = 0;
            int i;

            while (stream.position < stream.length) {

                byte[] buf = stream.readBytes(STEP);

                // The position moves nine bytes less than the chunk, so a marker split across two
                // chunks is scanned whole next time. A chunk of nine bytes or fewer ends the
                // search.
                bufLen = buf.length - streamMarkerLen;
                if (bufLen <= 0) break;

                matchCounter = 0;

                for (i = 0; i < buf.length; i++) {

                    if (buf[i] != streamMarker[matchCounter]) {
                        // Stepping i back by the matched count makes the loop restart one byte
                        // after the partial match began. In "eendstream", the second e fails
                        // against n and is then rechecked as the marker's start.
                        i -= matchCounter;
                        matchCounter = 0;
                        continue;
                    }
                    matchCounter++;
                    if (matchCounter < streamMarkerLen) continue;
                    streamFound = true;

                    break;
                } // for

                if (streamFound) {

                    // Here i indexes the marker's last byte, so i minus nine is the byte just
                    // before it. A marker starting at chunk offset 100 gives i of 108, so 99 bytes
                    // are added.
                    length += i - streamMarkerLen;
                    stream.position += i - streamMarkerLen;

                    break;
                }
                length += bufLen;
                stream.position += bufLen;
            } // while


            if (!streamFound) {
                throw new PdfParseException("missing endstream");
            }


            len = new PdfNumber(length);
            // Skipping whitespace and advancing twice from just before the marker leaves current
            // on endstream, as in the declared-length path.
            lexer.skipWhitespace();

            advance();
            advance();
        }

        // Steps past endstream so the caller continues with the token after it.
        advance();
        StreamSource streamData = stream.subStream(start, len.value, dict);

        if(decryptor != null)
            streamData = decryptor.decrypt(streamData);


        StreamSource cooked = applyFilters(streamData, dict, len.value);

        cooked.dictionary = dict;

        return new PdfStream(dict, cooked);
    }

    public StreamSource applyFilters(StreamSource stream, PdfDictionaryBase dict, int fullLen) throws PdfParseException {
        // Both the full keys and their short forms are looked up, and either may be an indirect
        // reference.
        PdfObject filter = resolveReference(dict.getFirst("Filter", "F"));
        PdfObject parms = resolveReference(dict.getFirst("DecodeParms", "DP"));

        if (filter != null && filter.getType() == 4) {
            return applyFilter(stream, ((PdfName) filter).getName(), fullLen, (PdfDictionaryBase) parms);
        }

        // type 9: array
        if (filter != null && filter.getType() == 9) {


            PdfSimpleObject fs[] = ((PdfArray) filter).toArray();
            // With a filter array, the parameters must also be an array and are matched to filters
            // by index. A missing entry or PdfNull means that filter gets no parameters.
            PdfArray ps = (parms != null && parms.getType() == 9) ?
                    (PdfArray) parms : null;

            int fsl = fs.length;
            for (int i = 0; i < fsl; i++) {
                PdfSimpleObject fo = fs[i];

                // A non-name entry in the filter array throws and stops the whole decode.
                if (fo.getType() != 4)
                    throw new PdfParseException("bad filter name: " + fo);

                PdfObject p = null;
                if (ps != null && ps.size() > i) {
                    p = ps.get(i);
                    if (p instanceof PdfNull)
                        p = null;
                }
                stream = applyFilter(stream, ((PdfName) fo).getName(), fullLen, (PdfDictionaryBase) p);
                // The full length applies only to the first filter. Later filters receive -1
                // because they decode a length that is not known yet.
                fullLen = -1;
            }
        }

        return stream;
    }

    public StreamSource applyFilter(StreamSource stream, String name, int fullLen, PdfDictionaryBase parms) {
        // A measured length of 0 gives an empty stream without decoding, whatever the filter is.
        if (fullLen == 0 || stream instanceof EmptyStream)
            return new EmptyStream();

        // Decode parameters are used only for FlateDecode, where they add a predictor stage over
        // the inflated data.
        if ("FlateDecode".equals(name) || "Fl".equals(name)) {
            if (parms != null) {
                try {
                    return new PredictorStream(new FlateStream(stream), parms);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // If creating the predictor fails, the data is inflated without the predictor, so
                // the caller still receives a source.
                return new FlateStream(stream);
            } else {
                return new FlateStream(stream);
            }
        }

        if ("ASCII85Decode".equals(name) || "A85".equals(name)) {
            return new Ascii85Stream(stream);
        }

        // An unrecognized filter name returns the source undecoded, so its bytes reach the caller
        // still encoded.
        return stream;
    }


}
