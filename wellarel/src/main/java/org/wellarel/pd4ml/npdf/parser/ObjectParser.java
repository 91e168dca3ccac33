/*
 * Parses PDF object syntax into object-model items, using a two-token lookahead window (current
 * and next) filled from a PdfLexer. parseObject dispatches on the current token and recurses for
 * the contents of arrays and dictionaries. A dictionary followed by a stream keyword, and an
 * inline image after BI, take raw bytes straight from the lexer's ByteStream by moving its
 * position directly; they optionally decrypt those bytes, then wrap them in decoding filters
 * through applyFilters. Dictionaries typed /Page come back as Page objects. Each parse step leaves
 * current on the first token after the object it returned.
 */
package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.Page;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary2;
import org.wellarel.pd4ml.npdf.parser.obj.PdfEofToken;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfInteger;
import org.wellarel.pd4ml.npdf.parser.obj.PdfItem;
import org.wellarel.pd4ml.npdf.parser.obj.PdfKeyword;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNull;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfReference;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.stream.Ascii85Stream;
import org.wellarel.pd4ml.npdf.parser.stream.ByteStream;
import org.wellarel.pd4ml.npdf.parser.stream.EmptyStream;
import org.wellarel.pd4ml.npdf.parser.stream.FlateStream;
import org.wellarel.pd4ml.npdf.parser.stream.PredictorStream;

/**
 * The <code>ObjectParser</code> parses PDF objects as defined by the object
 * syntax in the PDF specification, a subset of Postscript syntax. The parser is
 * typically used to parse the body of PDF objects inbetween the obj and endobj
 * tokens.
 * 
 */
public class ObjectParser {

    /**
     * The object table used to create arrays, dictionaries and references, and to resolve indirect
     * values.
     */
    private PdfObjectTable document;
    public PdfLexer lexer;
    /**
     * current is the token being parsed and next is one token of lookahead, which is needed to
     * recognise "n g R" references and a stream keyword after a dictionary.
     */
    public PdfItem current, next;
    /**
     * When false, a dictionary followed by stream is returned without reading its body.
     */
    public boolean decodeStreams;

    /**
     * Creates a new <code>ObjectParser</code> reading tokens from the given
     * lexer.
     */
    public ObjectParser(PdfLexer lexer, boolean decodeStreams, PdfObjectTable document) throws PdfException {
        this.lexer = lexer;
        this.decodeStreams = decodeStreams;
        this.document = document;
        // Fills both lookahead slots, so current is valid as soon as the constructor returns.
        readAhead();
    }

    void readAhead() throws PdfException {
        current = lexer.nextObject();
        next = lexer.nextObject();
    }

    void advance() throws PdfException {
        // Raw image bytes follow ID, so the lexer is not asked to tokenize them; next stays null
        // until parseInlineImage restores it.
        if (next == PdfKeyword.of("ID")) {
            current = next;
            next = null;
        } else {
            current = next;
            next = lexer.nextObject();
        }
    }

    /**
     * Parses and returns a PDF object without decryption.
     * 
     * @return the parsed object
     */
    public PdfItem parse() throws PdfException {
        return parseObject(null);
    }

    /**
     * Parses the next object, decrypting strings and streams when a decryptor
     * is given.
     */
    public PdfItem parseObject(PdfEncryption.Decryptor decryptor) throws PdfException {
        // Tokens are compared by identity with PdfKeyword.of results, so a match needs the lexer
        // to return those same instances.
        if (current == PdfKeyword.of("BI")) {
            advance();
            return parseInlineImage(decryptor);
        } else if (current == PdfKeyword.of("[")) {
            advance();
            PdfArray array = new PdfArray(document);
            while (current != PdfKeyword.of("]") && current != PdfEofToken.EOF) {
                array.add(parseObject(decryptor));
            }
            // An array that hits end of file before "]" is an error rather than a partial result.
            if (current == PdfEofToken.EOF) {
                throw new PdfException("end of file inside array");
            }
            advance();
            return array;
        } else if (current == PdfKeyword.of("<<")) {
            advance();
            PdfDictionary2 d = new PdfDictionary2(document);
            while (current != PdfKeyword.of(">>") && current != PdfEofToken.EOF) {
                // A key that is not a name is logged and dropped one token at a time, so parsing
                // goes on with the next token.
                if (current.getType() != 4) {
                    PdfLogger.warn("Malformed dictionary, key must be a name object");
                    advance();
                    continue;
                }
                String name = null;
                try {
                    name = ((PdfName) current).getName();
                    advance();
                    if (current == PdfEofToken.EOF) {
                        break;
                    }
                    d.put(name, parseObject(decryptor));
                } catch (Exception e) {
                    // A failing entry is logged and left out, and the loop continues with whatever
                    // token is current.
                    PdfLogger.error("Corrupted dictionary entry /" + name);
                }
            }
            if (current == PdfEofToken.EOF) {
                throw new PdfException("end of file inside dictionary");
            }
            // At this point current is ">>" and next is stream; when streams are not decoded, the
            // dictionary is returned with both tokens still in place.
            if (next == PdfKeyword.of("stream")) {
                if (decodeStreams) {
                    return parseStream(d, decryptor);
                }
                return d;
            }
            // Only a Type whose value is the name /Page triggers the wrap; other dictionaries stay
            // PdfDictionary2.
            PdfObject type = d.get("Type");
            if (type != null && type.getType() == 4 && type.toString().equals("/Page")) {
                d = new Page(d);
            }

            advance();
            // A following endobj keyword is also consumed, so the caller resumes after the object.
            if (current instanceof PdfKeyword && "endobj".equals(current.toString()))
                advance();
            return d;
        } else if (current.getType() == 7) {
            PdfInteger firstInteger = (PdfInteger) current;
            advance();
            // For "12 0 R" this builds a reference to table entry 12, generation 0, then steps
            // over the generation number and the R token.
            if (current.getType() == 7 && next == PdfKeyword.of("R")) {
                PdfReference r = new PdfReference(document.getEntry(firstInteger.value, ((PdfInteger) current).value), document);
                advance();
                advance();
                return r;
            } else {
                // A lone integer is returned with current already on the token after it; for "5
                // 6", 5 is returned and current is 6.
                return firstInteger;
            }
        } else {
            if (current.getType() == 3) {
                PdfString s = (PdfString) current;
                advance();
                // With a decryptor, a string's bytes are replaced by their decrypted form before
                // it is returned.
                if (decryptor != null) {
                    byte[] buf = decryptor.decrypt(s.getBytes());
                    s = new PdfString(buf, false);
                }
                return s;
            }
            PdfItem holder = current;
            advance();
            return holder;
        }
    }

    public PdfStream parseInlineImage(PdfEncryption.Decryptor decryptor) throws PdfException {
        ByteStream data = lexer.stream;
        PdfDictionary2 dictionary = new PdfDictionary2(document);
        // Reads key and value pairs up to the ID keyword; unlike a normal dictionary, a non-name
        // key throws here.
        while (current != PdfKeyword.of("ID") && current != PdfEofToken.EOF) {
            if (current.getType() == 4) {
                String key = ((PdfName) current).getName();
                advance();
                if (current == PdfEofToken.EOF) {
                    break;
                }
                dictionary.put(key, parseObject(decryptor));
            } else {
                throw new PdfException("dictionary key must be a name object: " + current);
            }
        }
        int c = 0; // fsm state: 2 after 'E', 3 after "EI", 4 after "EI" and whitespace
        int x;
        int start = data.position;
        while (c != 4 && (x = data.read()) != -1) {
            switch (x) {
            case 'I':
                c = (c == 2) ? 3 : 0;
                break;
            case 'E':
                c = 2;
                break;
            case 0x0a:
            case 0x0d:
            case 0x20:
                // Whitespace can only end the image when the five bytes after it are all CR, LF or
                // 0x20 to 0x7f; any other byte resets the state.
                byte next[] = data.readBytes(5);
                for (int i = 0; i < next.length; i++) {
                    int y = (int) next[i] & 0xff;
                    if (y == 0x0a || y == 0x0d || (y >= 0x20 && y <= 0x7f)) {
                        continue;
                    } else {
                        c = 0;
                        break;
                    }
                }
                // Only whitespace seen in state 3, right after "EI", reaches state 4 and stops the
                // scan.
                c = (c == 3) ? 4 : 0;
                break;
            default:
                c = 0;
            }
        }
        int streamLength = (data.position - 4) - start;

        ByteStream body = data.subStream(start, streamLength, dictionary);

        if (decryptor != null)
            body = decryptor.decrypt(body);
        body = applyFilters(body, dictionary, streamLength);
        body.dictionary = dictionary;
        // Puts EI back into the lookahead so advance makes it current and reads the token after
        // the image.
        next = PdfKeyword.of("EI");
        advance();
        return new PdfStream(dictionary, body);
    }

    /**
     * Returns the resolved PdfItem, or <code>null</code> if it cannot be
     * resolved.
     */
    public PdfItem resolve(PdfObject obj) {
        try {
            // Only type 2 items go through the table; any exception, including one caused by a
            // null argument, yields null.
            return (obj.getType() == 2) ? document.resolve(obj) : obj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the stream body following the given dictionary and applies its
     * filters.
     */
    public PdfStream parseStream(PdfDictionary2 d, PdfEncryption.Decryptor decryptor) throws PdfException {
        ByteStream data = lexer.stream;
        lexer.skipEol();
        int start = data.position - 1;
        PdfItem tmp = resolve(d.get("Length"));
        PdfInteger len;
        // A missing Length, one that cannot be resolved, or one that is not type 7 falls back to
        // 0, which usually leads to the endstream search below.
        if (tmp == null || tmp.getType() != 7) {
            PdfLogger.warn("Bad length=" + tmp + " attribute in stream");
            len = new PdfInteger(0);
        } else {
            len = (PdfInteger) tmp;
        }
        // A negative length, or one that runs past the end of the data, also falls back to 0.
        if (len.value < 0 || len.value > data.length - start) {
            PdfLogger.warn("Bad length=" + len.value + " attribute in stream");
            len = new PdfInteger(0);
        }
        // The position jumps over the declared body; the two advances then make stream current and
        // then the token found after the body, which must be endstream.
        int x = start + len.value;
        data.position = x;
        lexer.skipWhitespace();
        advance(); // stream
        advance(); // end of stream
        if (current != PdfKeyword.of("endstream")) {
            // the length is wrong: search the data for the endstream keyword
            data.position = start;
            int offset = 0;
            byte buf[];
            int endstream[] = { 101, 110, 100, 115, 116, 114, 101, 97, 109 }; // endstream="end"+"stream"
            boolean found = false;
            while (data.position < data.length) {
                buf = data.readBytes(2048);
                found = false;
                int i;
                int n = endstream.length;
                int b;
                // Matching runs to the buffer end, and each step advances by buf.length - n, so a
                // keyword split across two 2048-byte reads is still found in the next window.
                for (i = 0, b = 0; i < buf.length; i++) {
                    // On a mismatch, i steps back by the b bytes already matched, so the scan
                    // restarts one byte after the previous candidate start.
                    if (buf[i] == endstream[b]) {
                        b++;
                        if (b < n)
                            continue;
                        found = true;
                    } else {
                        i -= b;
                        b = 0;
                        continue;
                    }
                    break;
                }
                if (found) {
                    // i is the index of the last matched byte; a keyword starting at buffer index
                    // 10 ends at 18, which adds 18 - 9 = 9 to offset.
                    offset += i - n;
                    data.position += i - n;
                    break;
                } else {
                    offset += buf.length - n;
                    data.position += buf.length - n;
                }
            }
            // The whole data is scanned before giving up with an exception.
            if (!found)
                throw new PdfException("missing endstream");
            // The distance found by the search replaces the declared length for the rest of the
            // method.
            len = new PdfInteger(offset);
            lexer.skipWhitespace();
            advance();
            advance();
        }
        // Moves current past endstream.
        advance();
        ByteStream body = data.subStream(start, len.value, d);

        // Decryption comes before the filters, since the PDF standard encrypts the stream data as
        // stored, which is still encoded.
        if (decryptor != null)
            body = decryptor.decrypt(body);
        body = applyFilters(body, d, len.value);
        body.dictionary = d;
        return new PdfStream(d, body);
    }

    /**
     * Applies the filters specified in the given dictionary, starting at the
     * given stream position and with the given length.
     */
    public ByteStream applyFilters(ByteStream stream, PdfDictionary d, int len) throws PdfException {
        // Both the full key and its short form are looked up, and each value is resolved when it
        // is indirect.
        PdfItem fs = resolve(d.get("Filter", "F"));
        PdfItem ds = resolve(d.get("DecodeParms", "DP"));
        // A single filter name uses the whole DecodeParms value, which must then be a dictionary
        // or null.
        if (fs != null && fs.getType() == 4) {
            return applyFilter(stream, ((PdfName) fs).getName(), len, (PdfDictionary) ds);
        }
        if (fs != null && fs.getType() == 9) {
            PdfObject[] filters = ((PdfArray) fs).toArray();
            // Parameters are paired with filters by index; when the array is missing or shorter,
            // the remaining filters get no parameters.
            PdfArray filterParms = (ds != null && ds.getType() == 9) ? (PdfArray) ds : null;

            for (int i = 0, n = filters.length; i < n; i++) {
                PdfObject f = filters[i];
                if (f.getType() != 4)
                    throw new PdfException("bad filter name: " + f);
                PdfItem tmp = null;
                if (filterParms != null && filterParms.size() > i) {
                    tmp = filterParms.get(i);
                    // A null element in DecodeParms is treated the same as no parameters.
                    if (tmp instanceof PdfNull)
                        tmp = null;
                }
                // Filters are chained in array order, and each one wraps the output of the one
                // before it.
                stream = applyFilter(stream, ((PdfName) f).getName(), len, (PdfDictionary) tmp);
                // The length applies only to the first filter; later filters read the output of
                // the previous one, whose length is unknown (-1).
                len = -1;
            }
        }
        return stream;
    }

    public ByteStream applyFilter(ByteStream stream, String filterName, int len, PdfDictionary dict) {
        // A measured length of 0 yields an empty stream, without decoding.
        if (len == 0 || stream instanceof EmptyStream) {
            return new EmptyStream();
        }
        // With parameters, the inflated output is also passed through a predictor stream.
        if ("FlateDecode".equals(filterName) || "Fl".equals(filterName)) {
            if (dict != null) {
                try {
                    return new PredictorStream(new FlateStream(stream), dict);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Falls back to plain Flate decoding when the predictor setup fails.
                    return new FlateStream(stream);
                }
            } else {
                return new FlateStream(stream);
            }
        } else if ("ASCII85Decode".equals(filterName) || "A85".equals(filterName)) {
            return new Ascii85Stream(stream);
        }
        // Filter names not handled here leave the stream as it is, without decoding.
        return stream;
    }
}
