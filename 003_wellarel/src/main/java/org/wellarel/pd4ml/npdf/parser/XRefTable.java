/*
 * Builds the map from PDF object numbers to file positions and loads objects through it. load
 * reads the cross-reference sections starting at offsets queued by addOffset, following Prev and
 * XRefStm links in readXrefChain, which hands classic tables to readXrefTable and cross-reference
 * streams to readXrefStream. If that fails, it falls back to scanObjects, which walks the raw
 * bytes for object headers. The resulting xrefEntries map and trailer then serve loadObject, which
 * parses objects at their offsets or out of object streams, decrypts them when the trailer names
 * an encryption dictionary, and caches the results in objectCache. addObject hands out new numbers
 * counting down from Integer.MAX_VALUE.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.wellarel.pd4ml.npdf.parser.obj.ObjectKey;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionaryBase;
import org.wellarel.pd4ml.npdf.parser.obj.PdfIndirectRef;
import org.wellarel.pd4ml.npdf.parser.obj.PdfKeyword;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.obj.PdfValue;
import org.wellarel.pd4ml.npdf.parser.stream.StreamReader;

/**
 * XRefTable is responsible for parsing XREF table.
 * Resolving references used in the document is responsibility of this class.
 * Attention: keep in mind that if PDF document is damaged or parser is unable to read properly XREF
 * then XREF is reconstructed.
 */
public class XRefTable {
    /**
     * Maps an Integer object number to its XRefEntry. The table and stream readers add an entry
     * only if the number is absent, so the section read first (the one reached from the start
     * offset) wins over older ones reached through Prev. The byte scan instead overwrites, so the
     * last header with a given number in the file wins.
     */
    private HashMap xrefEntries;
    /**
     * Progress through one cross-reference stream. readXrefStream sets it before reading entries
     * and clears it in its finally block, so readXrefStreamEntries must only run while it is set.
     */
    private XRefStreamState xrefStreamState;
    /**
     * Reader over the whole file; the chain reader and the scan both move its position, so callers
     * cannot count on it staying where they left it.
     */
    private StreamReader reader;

    /**
     * Saved progress through a classic xref table; it is created on the first readXrefTable call
     * and set back to null only after a trailer dictionary has been parsed.
     */
    private XRefParseState parseState;
    /**
     * Offsets of objects that the byte scan judged to be cross-reference streams; scanObjects
     * reads them one by one after the scan.
     */
    private Vector objectOffsets;
    /**
     * Offsets already queued, keyed by PdfNumber, so an XRefStm offset named by several trailers
     * is queued only once.
     */
    private HashMap seenOffsets;
    /**
     * Object keys by "number:generation".
     */
    public HashMap objects;
    /**
     * The trailer dictionary chosen by load; it stays null if no trailer could be read even after
     * rebuilding.
     */
    public PdfDictionaryBase trailer;
    /**
     * Recorded by load and passed unchanged to the recovery call.
     */
    public int startXref;
    /**
     * Object map cache
     */
    private HashMap objectCache;
    /**
     * New numbers are taken by pre-decrementing this, so the first one handed out is
     * Integer.MAX_VALUE - 1 and each later one is one lower.
     */
    public int nextFreeObjNum = Integer.MAX_VALUE;
    /**
     * Set by load when the trailer names an Encrypt dictionary and has an ID array. While it is
     * non-null, loadObject decrypts objects unless asked for recoverable mode.
     */
    public PdfEncryption.Decryptor decryptor;
    public PdfEncryption.Decryptor objectDecryptor;

    /**
     * First trailer read while following the XRef chain.
     */
    private PdfDictionaryBase firstTrailer;
    /**
     * Passed to the decryptor built in load.
     */
    private String password;
    /**
     * Queue of section offsets for readXrefChain. It is seeded by addOffset and grows while it is
     * being read, as Prev and XRefStm links are appended.
     */
    private Vector pendingOffsets;

    /**
     * Only sets up empty maps and queues; nothing is read until addOffset and load are called.
     */
    public XRefTable(StreamReader r, String password) {
        this.objects = new HashMap();
        this.reader = r;
        this.xrefEntries = new HashMap();
        this.seenOffsets = new HashMap();
        this.objectOffsets = new Vector();
        this.pendingOffsets = new Vector();
        this.objectCache = new HashMap();
        this.password = password;
    }

    /**
     * Returns one shared ObjectKey per number and generation, keyed by the string
     * "number:generation" (object 12, generation 0 gives "12:0"), so repeated lookups yield the
     * same instance.
     */
    public ObjectKey getReference(int number, int generation) {
        String key = number + ":" + generation;
        ObjectKey ref = (ObjectKey) objects.get(key);
        if (ref == null) {
            ref = new ObjectKey(number, generation, this);
            objects.put(key, ref);
        }
        return ref;
    }

    /**
     * Queues an offset where a cross-reference section starts. readXrefChain only reads sections
     * queued here or linked from them, so this must be called before load.
     */
    public void addOffset(PdfNumber n) {
        pendingOffsets.add(n);
    }

    /**
     * Reads the cross-reference data and trailer, retrying once in rebuild mode when the normal
     * read throws or returns no trailer. A failure in rebuild mode is rethrown, while a missing
     * trailer there only logs and leaves trailer null. On a first load, decryptor is still null
     * when Encrypt is resolved, so the encryption dictionary itself is read without decryption.
     */
    public void load(int startXref, boolean rebuild) throws Exception {
        this.startXref = startXref;
        PdfDictionaryBase trailers = null;

        try {
            if (!rebuild) {
                trailers = readXrefChain(false);
            } else {
                Log.info("Re-indexing all PDF objects");
                trailers = scanObjects();
            }
        } catch (Exception e) {
            if (!rebuild) {
                // let's try to re-parse XREF in recovery mode
                Log.warn("Attempt to re-parse in recovery mode");
                load(startXref, true);
                return;
            }
            throw e;
        }

        if (trailers == null) {
            if (!rebuild) {
                // let's try to re-parse XREF in recovery mode
                Log.warn("Attempt to re-parse PDF in recovery mode");
                load(startXref, true);
                return;
            }

            // we have no trailer
            Log.warn("Cannot read document XREF");
            return;
        }

        trailers.setParser(this);
        trailer = trailers;

        PdfDictionaryBase encDict = null;
        // The cast requires Encrypt, when present, to be an indirect reference.
        PdfIndirectRef encryptRef = (PdfIndirectRef) trailer.get("Encrypt");

        if (encryptRef != null) {
            encDict = (PdfDictionaryBase) resolve(encryptRef);
        }

        if (encDict != null) {
            PdfValue o = trailers.get("ID");

            // 9: array
            if (o != null && o.getType() == 9) {
                PdfArray a = (PdfArray) o;
                // Only the first ID string feeds the decryptor; an empty ID array passes null.
                byte[] id = (a.size() > 0)
                        ? ((PdfString) a.get(0)).getBytes()
                        : null;

                decryptor = new PdfEncryption.Decryptor(encDict, id, password);
            }
        }
    }

    // parse 'xref' section of the PDF file into internal map
    public PdfDictionaryBase readXrefTable(ObjectParser parser) throws PdfParseException {
        PdfValue trailer;

        // The parse state is created only when none is pending. It captures the reader position
        // and the parser's current and next tokens right after the xref keyword, so
        // readXrefSubsections can restore them and resume from a saved point.
        if (parseState == null) {
            parseState = new XRefParseState(0, parser.lexer.reader.position,
                    parser.currentToken, parser.nextToken);
        }

        trailer = readXrefSubsections(parser);
        // Subsections end only at the trailer keyword; the test compares by reference against the
        // instance PdfKeyword.of returns.
        if (trailer != PdfKeyword.of("trailer")) {
            throw new PdfParseException("invalid XRef table: could not find trailer dictionary");
        }

        trailer = parser.parseObject();
        // The state is dropped only after the whole table is read, so the next table in the chain
        // starts fresh.
        parseState = null;

        // 10: dictionary
        if (trailer.getType() != 10) {
            throw new PdfParseException("invalid XRef table: could not parse trailer dictionary");
        }

        return (PdfDictionaryBase) trailer;
    }

    // read subsections of 'xref' table
    // parse the format:
    // 8302 1
    // 0000006703 00001 n
    public PdfValue readXrefSubsections(ObjectParser parser) throws PdfParseException {
        // The byte position and the parser's current and next tokens are restored together, so
        // parsing continues exactly where the state was last saved.
        StreamReader r = parser.lexer.reader;

        r.position = parseState.position;
        parser.currentToken = parseState.base;
        parser.nextToken = parseState.limit;

        while (true) { // read subsections
            // A header is read only when none is saved, so a resumed call keeps the header of the
            // subsection it was in.
            if (parseState.subsectionStart == null || parseState.subsectionCount == null) {
                PdfValue o = parser.parseObject();
                // The trailer keyword ends the table; before returning, any entry recorded for
                // object 0 must be free.
                if (o == PdfKeyword.of("trailer")) {
                    // object 0, if present, has to be a free entry
                    XRefEntry firstEntry = (XRefEntry) xrefEntries.get(new Integer(0));
                    if (!(firstEntry == null || firstEntry.free == true)) {
                        throw new PdfParseException("invalid XRef table: unexpected first object");
                    }
                    return o;
                }

                // Anything other than the trailer keyword is taken as the first object number of a
                // subsection, followed by its entry count; both types are checked just below.
                parseState.subsectionStart = o;
                parseState.subsectionCount = parser.parseObject();
            }

            PdfValue start = parseState.subsectionStart;
            PdfValue count = parseState.subsectionCount;

            // 7: number
            if (start.getType() != 7 || count.getType() != 7) {
                throw new PdfParseException("invalid XRef table: wrong types in subsection header");
            }

            // Each entry is three tokens: offset, generation, and an f or n keyword. With header
            // 8302 1, the single entry 0000006703 00001 n becomes object 8302, generation 1,
            // offset 6703, in use.
            for (int n = parseState.index; n < ((PdfNumber) count).value; n++) {
                // The state is saved before each entry, so a resumed call re-reads the entry it
                // stopped in rather than the one after it.
                parseState.position = r.position;
                parseState.index = n;
                parseState.base = parser.currentToken;
                parseState.limit = parser.nextToken;

                PdfValue offset = parser.parseObject();
                PdfValue generation = parser.parseObject();
                PdfValue inUse = parser.parseObject();

                XRefEntry entry = new XRefEntry();

                if (inUse == PdfKeyword.of("f")) {
                    entry.free = true; // free list entry
                } else if (inUse == PdfKeyword.of("n")) {
                    entry.inUse = true; // in-use entry
                }

                // An entry is rejected unless offset and generation are numbers and the keyword
                // was f or n.
                if (offset.getType() != 7 || generation.getType() != 7 ||
                        !(entry.free || entry.inUse)
                        ) {
                    throw new PdfParseException("invalid entry in XRef subsection: " + start + ", " + count);
                }

                entry.offset = ((PdfNumber) offset).value;
                entry.generation = ((PdfNumber) generation).value;
                entry.objectNumber = n + ((PdfNumber) start).value;

                // skip free entries and entries without offset
                if (!entry.free && entry.offset != 0 && !xrefEntries.containsKey(new Integer(entry.objectNumber))) {
                    // Free entries and zero offsets are dropped, and an existing number is kept,
                    // which gives precedence to sections read earlier in the chain.
                    xrefEntries.put(new Integer(entry.objectNumber), entry);
                }
            }

            // After a subsection, the index resets and a new header is read next; the loop ends
            // only through the trailer return or an exception.
            parseState.index = 0;
            parseState.position = r.position;
            parseState.subsectionStart = null;
            parseState.subsectionCount = null;
            parseState.base = parser.currentToken;
            parseState.limit = parser.nextToken;
        }
    }

    // read xref stream
    public PdfDictionaryBase readXrefStream(StreamReader streamReader) throws PdfParseException {
        // The W widths and Index ranges are captured only when no stream state exists. Without
        // Index, the whole stream is one range starting at object 0 with Size entries; for
        // example, Size 12 gives ranges [0 12].
        if (xrefStreamState == null) {
            PdfDictionaryBase d = streamReader.dictionary;
            PdfArray w = (PdfArray) d.get("W");
            PdfArray index = (PdfArray) d.get("Index");

            if (index == null) { // use default
                index = new PdfArray(this);
                index.add(new PdfNumber(0)); // Index
                index.add((PdfNumber) d.get("Size")); // Size
            }

            // The Index array goes into ranges and the W array into index, which is where
            // readXrefStreamEntries reads them from.
            xrefStreamState = new XRefStreamState(index, w, 0, streamReader.position);
        }

        try {
            readXrefStreamEntries(streamReader);
        } finally {
            // The state is cleared even on failure, so the next stream starts over.
            xrefStreamState = null;
        }
        // The stream's own dictionary serves as the trailer for this section.
        return streamReader.dictionary;
    }

    // parse xref stream entries
    public void readXrefStreamEntries(StreamReader streamReader) throws PdfParseException {
        XRefStreamState state = this.xrefStreamState;

        streamReader.position = state.position;

        // state.index holds the W array; p1, p2 and p3 are the byte widths of the type, offset and
        // generation fields.
        PdfArray w = state.index;
        PdfNumber p1 = (PdfNumber) w.get(0);
        PdfNumber p2 = (PdfNumber) w.get(1);
        PdfNumber p3 = (PdfNumber) w.get(2);
        // ranges is consumed in place: each finished start/count pair is removed from the front,
        // so the loop ends once fewer than two numbers remain.
        PdfArray index = state.ranges;

        while (index.size() > 1) { // array should contain at least 2 elements
            PdfNumber start = (PdfNumber) index.get(0);
            PdfNumber count = (PdfNumber) index.get(1);

            if (start.getType() != 7 || count.getType() != 7) {
                throw new PdfParseException("invalid XRef range fields: " + start + ", " + count);
            }

            if (p1.getType() != 7 || p2.getType() != 7 ||
                    p3.getType() != 7
                    ) {
                throw new PdfParseException("invalid XRef entry fields length: " +
                        start + ", " + count);
            }

            // rangeIndex lets a resumed read continue inside the current range; position is saved
            // before each entry for the same reason.
            for (int n = state.rangeIndex; n < count.value; n++) {
                state.rangeIndex = n;
                state.position = streamReader.position;
                // Each field is read big-endian over its width in bytes. With W [1 2 1] and bytes
                // 01 00 10 00, type is 1, offset is 0x0010 = 16, and generation is 0.
                int type = 0, offset = 0, generation = 0;

                // read type
                for (int i = 0; i < p1.value; i++)
                    type = (type << 8) | streamReader.readByte();

                // A type field of width zero defaults to type 1, an in-use entry at a byte offset.
                if (p1.value == 0) { // default type
                    type = 1;
                }

                // read object offset
                for (int i = 0; i < p2.value; i++)
                    offset = (offset << 8) | streamReader.readByte();
                // read generation number
                for (int i = 0; i < p3.value; i++)
                    generation = (generation << 8) | streamReader.readByte();

                XRefEntry entry = new XRefEntry();

                entry.offset = offset;
                entry.generation = generation;

                // Type 0 is free and type 1 is in use at a byte offset. Type 2 sets neither flag;
                // for it, offset carries the object stream number and generation the index inside
                // that stream, as loadObject expects.
                switch (type) {
                    case 0:
                        entry.free = true;
                        break;
                    case 1:
                        entry.inUse = true;
                        break;
                    case 2:
                        break;
                    default:
                        throw new PdfParseException("invalid XRef entry type: " + type);
                }

                // Object numbers count from the range start: in range [10 3] the entries are
                // objects 10, 11 and 12.
                entry.objectNumber = n + start.value;

                // skip free entries and entries without offset
                if (!entry.free && entry.offset != 0 && !xrefEntries.containsKey(new Integer(entry.objectNumber))) {
                    // Same precedence rule as for tables: the first section to name an object
                    // keeps it.
                    xrefEntries.put(new Integer(entry.objectNumber), entry);
                }
            }

            // Reset so the next range starts at its first entry.
            state.rangeIndex = 0;
            state.position = streamReader.position;

            // Both removals take index 0 because the first removal shifts the count into that
            // slot.
            index.removeAt(0);
            index.removeAt(0);

        }
    }

    /**
     * Collects bytes from i as characters until a carriage return, line feed or percent byte is
     * met, or until the array index runs out.
     */
    private String readLine(byte[] bytes, int i) {
        String line = "";
        byte b = bytes[i];

        while (b != 13 && b != 10 && b != 37) {
            if (++i >= bytes.length) {
                break;
            }
            line += ((char) b);
            b = bytes[i];
        }

        return line;
    }


    // distance from pos to the first occurrence of stw (or to the end of bytes)
    private int indexOf(byte[] bytes, int pos, byte[] stw) {
        // Slides one byte at a time, comparing stw at each position, and idx counts the slides.
        // With stw found at pos+3, idx is 3; if it is never found, idx is len - pos. A partial
        // match cut off by the end of bytes does not count.
        int lenstw = stw.length;
        int len = bytes.length;
        int idx = 0;
        while (pos < len) {
            int j;
            for (j = 0; j < lenstw && pos + j < len && bytes[pos + j] == stw[j]; j++) {
            }
            if (j >= lenstw)
                break;
            pos += 1;
            idx += 1;
        }
        return idx;
    }

    // scan document body and find all objects
    private PdfDictionaryBase scanObjects() throws Exception {
        // Byte patterns searched for below. indexOf returns a distance, so adding its result to i
        // moves i onto the first byte of the match.
        byte[] trailerStream = new byte[]{0x74, 0x72, 0x61, 0x69, 0x6c, 0x65, 0x72};
        byte[] startXRefStream = new byte[]{0x73, 0x74, 0x61, 0x72, 0x74, 0x78, 0x72, 0x65, 0x66};
        byte[] endObjStream = new byte[]{0x65, 0x6E, 0x64, 0x6F, 0x62, 0x6A};
        byte[] xrefStream = new byte[]{0x2F, 0x58, 0x52, 0x65, 0x66};  // /XRef
        // The scan starts at the reader's offset within the byte array and walks it line by line.
        reader.position = 0;
        byte[] bytes = reader.getBytes();
        int i = reader.offset;
        int len = bytes.length;
        Vector xrfstm = new Vector();

        // Whitespace bytes are skipped one at a time and comments up to the line end; every other
        // position is examined as the start of a line.
        while (i < len) {
            byte b = bytes[i];

            switch (b) {
                case 0x20:
                case 0x9:
                case 0xd:
                case 0xa:
                    i = i + 1;
                    continue;
                case 0x25: {
                    // skip comment up to the end of line
                    while (true) {
                        i = i + 1;
                        if (i >= len) {
                            break;
                        }
                        b = bytes[i];
                        if (b == 0xd || b == 0xa) {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    String ss = readLine(bytes, i);
                    // A line reading xref starts a classic table. i jumps to the trailerStream
                    // match, that position is recorded so the trailer can be parsed later, and i
                    // then jumps on to the startXRefStream match.
                    if ("xref".equals(ss)) {
                        i += indexOf(bytes, i, trailerStream);
                        xrfstm.add(new Integer(i));
                        i += indexOf(bytes, i, startXRefStream);
                        continue;
                    }
                    StringTokenizer str = new StringTokenizer(ss, " ");
                    // A line of exactly three space-separated tokens is treated as an object
                    // header when the first and second are integers and the third is obj. Its
                    // start position becomes the entry offset, marked in use, overwriting any
                    // earlier entry with that number.
                    if (str.countTokens() == 3) {
                        String ro = str.nextToken();
                        String rg = str.nextToken();
                        String rn = str.nextToken();
                        try {
                            int refObjNo = Integer.parseInt(ro);
                            if ("obj".equals(rn)) {
                                XRefEntry entry = new XRefEntry();
                                entry.offset = i;
                                entry.objectNumber = refObjNo;
                                int generation = Integer.parseInt(rg);
                                entry.generation = generation;
                                entry.inUse = true;
                                xrefEntries.put(new Integer(refObjNo), entry);
                            }
                            // The object's extent runs up to the endObjStream match plus 7 bytes,
                            // covering that six-byte pattern and one byte more, clamped to the
                            // bytes left.
                            int objRdrLen = indexOf(bytes, i, endObjStream) + 7;
                            if (objRdrLen > len - i) {
                                objRdrLen = len - i;
                            }
                            int pos = i;
                            byte[] objReader = new byte[objRdrLen];
                            System.arraycopy(bytes, i, objReader, 0, objRdrLen);
                            // The xrefStream pattern is sought within that extent. The byte right
                            // after its five bytes must be below '@', so a following letter
                            // rejects the match, and only then is the object start recorded as a
                            // cross-reference stream offset.
                            int refEndPos = indexOf(objReader, 0, xrefStream);
                            // ok this is xref stream metadata
                            if (refEndPos + 5 < objRdrLen) {
                                byte nch = objReader[refEndPos + 5];
                                if (nch < '@') {
                                    objectOffsets.add(new PdfNumber(pos));
                                    seenOffsets.put(new PdfNumber(pos), Boolean.TRUE);
                                }
                            }
                            // The extent is skipped even when the third token was not obj, as long
                            // as the first token parsed as an integer.
                            i += objRdrLen;
                            continue;
                        } catch (NumberFormatException nfe) {
                            // not an object header, skip the line
                        }
                    }
                    // Lines that are not headers are passed over along with one terminator byte;
                    // the line length works as a byte count because readLine maps each byte to one
                    // character.
                    i += ss.length() + 1;
                }
            }
        }


        // read XREF streams
        int objsiz = objectOffsets.size();
        // Each stream found is read on its own with errors ignored, so one damaged stream does not
        // stop the rest. Because scanned entries are already in xrefEntries, stream entries only
        // add object numbers the scan did not find.
        for (int n = 0; n < objsiz; n++) {
            pendingOffsets.clear();
            pendingOffsets.add(objectOffsets.get(n));
            readXrefChain(true);
        }

        PdfDictionaryBase htrailer = null;
        int xsiz = xrfstm.size();
        // Each recorded table position is parsed for a trailer keyword and dictionary; the first
        // dictionary with an ID key is taken, otherwise the last dictionary parsed.
        for (int n = 0; n < xsiz; n++) {
            reader.position = ((Integer) xrfstm.get(n)).intValue();
            Lexer lexer = new Lexer(reader);
            ObjectParser op = new ObjectParser(lexer, true, this);
            PdfValue entry = op.parseObject();
            if (entry == PdfKeyword.of("trailer")) {
                entry = op.parseObject();
                if (entry.getType() == 10) {
                    htrailer = (PdfDictionaryBase) entry;
                    if (htrailer.containsKey("ID")) {
                        break;
                    }
                }
            }
        }
        if( htrailer != null ) {
            return htrailer;
        }
        // Failing a table trailer, the first trailer this table ever recorded is used; it may come
        // from the failed normal read or from the streams read above.
        if( firstTrailer != null ) {
            return firstTrailer;
        }
        throw new PdfParseException("invalid PDF structure");
    }

    /**
     * Reads XREF sections at all pending offsets, following Prev and XRefStm links.
     */
    public PdfDictionaryBase readXrefChain(boolean ignoreErrors) throws Exception {
        try {
            // visited skips an offset already read in this call, so a Prev chain that points back
            // on itself ends. The loop re-reads size() on each pass, so offsets appended during
            // the loop are processed in the same call, in the order they are found.
            HashMap visited = new HashMap();
            for (int n = 0; n < pendingOffsets.size(); n++) {
                PdfNumber offset = (PdfNumber) pendingOffsets.get(n);
                if (visited.put(new Integer(offset.value), Boolean.TRUE) != null) {
                    continue;
                }
                reader.position = offset.value;

                Lexer lexer = new Lexer(reader);
                ObjectParser op = new ObjectParser(lexer, true, this);
                PdfValue entry = op.parseObject();
                PdfDictionaryBase trailer = null;

                if (entry == PdfKeyword.of("xref")) {
                    // parse 'xref' table before trailer
                    trailer = readXrefTable(op);
                    // firstTrailer keeps the first trailer ever read by this table; later sections
                    // never replace it, and it is what the method returns.
                    if (firstTrailer == null) {
                        firstTrailer = trailer;
                    }

                    // hybrid file: also read the XRef stream referenced by XRefStm
                    PdfValue xrefStm = trailer.get("XRefStm");
                    // For a hybrid file, the XRefStm stream is queued after this table. Since its
                    // entries are added only for absent numbers, the table's own entries take
                    // precedence.
                    if (xrefStm != null && xrefStm.getType() == 7) {
                        PdfNumber stmOffset = (PdfNumber) xrefStm;
                        if (!seenOffsets.containsKey(stmOffset)) {
                            seenOffsets.put(stmOffset, Boolean.TRUE);
                            pendingOffsets.add(stmOffset);
                        }
                    }
                } else if (entry.getType() == 7) { // xref stream
                    // A stream section starts with a number, a second number and the obj keyword,
                    // followed by a stream object; each part is checked before the stream's
                    // entries are read.
                    PdfValue objectNum = op.parseObject();
                    if (objectNum.getType() != 7) {
                        throw new PdfParseException("corrupted XRef stream");
                    }

                    PdfValue keyword = op.parseObject();

                    if (keyword != PdfKeyword.of("obj")) {
                        throw new PdfParseException("corrupted XRef stream");
                    }

                    PdfValue stream = op.parseObject();
                    // 11: stream
                    if (stream.getType() != 11) {
                        throw new PdfParseException("corrupted XRef stream");
                    }
                    // read and merge XREF stream entries into xrefEntries table
                    trailer = readXrefStream(((PdfStream) stream).stream);
                    if (firstTrailer == null) {
                        firstTrailer = trailer;
                    }

                    if (trailer == null) {
                        throw new PdfParseException("failed to read XRef stream");
                    }
                }

                if (trailer != null) {
                    // Prev is appended to the queue, so older sections are read after newer ones,
                    // which the first-wins rule in xrefEntries relies on.
                    PdfValue prev = trailer.get("Prev");
                    if (prev != null && prev.getType() == 7) {
                        pendingOffsets.add(prev);
                    } else if (prev != null && prev.getType() == 2) { // 2: reference
                        pendingOffsets.add(new PdfNumber(((PdfIndirectRef) prev).ref.objectNumber));
                    }
                }
            }
            return firstTrailer;
        } catch (Exception e) {
            // Any failure ends the whole chain read. With ignoreErrors it yields null; otherwise
            // it throws a generic exception, which load answers by rebuilding.
            Log.warn("(error while reading XRef): " + e);
            if (ignoreErrors) {
                return null;
            } else {
                throw new Exception("xref parsing failed");
            }
        }
    }

    /**
     * Returns the entry only if it is recorded, not free, and has a nonzero offset; for a
     * compressed entry the offset is the object stream number.
     */
    private XRefEntry getInUseEntry(int objectNumber) {
        XRefEntry entry = (XRefEntry) xrefEntries.get(new Integer(objectNumber));
        if (entry == null)
            return null;
        if (entry.free || entry.offset == 0)
            return null;

        return entry;
    }

    /**
     * Direct values are returned unchanged and null passes through; only references are looked up.
     */
    public PdfValue resolve(PdfValue o) throws PdfParseException {
        if (o == null) {
            return null;
        }

        if (o.getType() != 2) {
            return o;
        }

        return resolveReference((PdfIndirectRef) o);
    }

    /**
     * Each key carries the table that created it; a key from another table is loaded through that
     * table's own entries and cache.
     */
    public PdfValue getObject(ObjectKey objKey, boolean recoverable) throws PdfParseException {
        if (objKey.owner != this) {
            return objKey.owner.loadObject(objKey.objectNumber, objKey.generation, recoverable);
        } else {
            return loadObject(objKey.objectNumber, objKey.generation, recoverable);
        }
    }

    /**
     * Loads with recoverable false, so encrypted objects are decrypted.
     */
    public PdfValue resolveReference(PdfIndirectRef ref) throws PdfParseException {
        return loadObject(ref.key.objectNumber, ref.key.generation, false);
    }


    /**
     * The cache is looked up by object number only; the generation serves to check the file and to
     * build the returned object's key. A cached PdfObject gets its ref reset to the requested
     * number and generation before it is returned.
     */
    public PdfValue loadObject(int objectNumber, int generation, boolean recoverable) throws PdfParseException {
        Integer k = new Integer(objectNumber);
        PdfValue oc = (PdfValue) objectCache.get(k);
        if (oc instanceof PdfObject) {
            PdfObject poc = (PdfObject) oc;
            if (poc != null) {
                if (poc instanceof PdfObject) {
                    poc.ref = getReference(objectNumber, generation);
                }
                return poc;
            }
        } else if (oc instanceof PdfValue) {
            // cached value is not a PDF object: report it and return it
            System.out.println("Object: " + oc);
            return oc;
        }

        XRefEntry entry = getInUseEntry(objectNumber);
        // An unknown, free or zero-offset object yields null.
        if (entry == null) {
            objectCache.remove(k);
            return null; // entry is not found
        }

        if (entry.inUse) {
            // The requested generation must match the xref entry, and the header found at the
            // offset must repeat the same number and generation.
            if (entry.generation != generation) {
                throw new PdfParseException("inconsistent generation in XRef (" + objectNumber + " " +
                        entry.generation + ")");
            }

            // Parsing uses a reader opened at the entry offset rather than the shared reader's
            // current position.
            StreamReader objReader = reader.openStream(entry.offset, -1, null);

            Lexer lexer = new Lexer(objReader);
            ObjectParser op = new ObjectParser(lexer, true, this);

            PdfValue objectNum = op.parseObject();
            PdfValue gen = op.parseObject();
            PdfValue keyword = op.parseObject();

            // 13: keyword
            if (objectNum.getType() != 7 ||
                    objectNumber != ((PdfNumber) objectNum).value ||
                    gen.getType() != 7 ||
                    ((PdfNumber) gen).value != generation ||
                    keyword.getType() != 13
                    ) {
                throw new PdfParseException("corrupted XRef entry (" + objectNumber + " " +
                        entry.generation + ")");
            }

            // A keyword that begins with obj and continues with decimal digits returns those
            // digits as a number, so obj42 gives PdfNumber 42. Anything else fails the load.
            if (keyword != PdfKeyword.of("obj")) {
                if (((PdfKeyword) keyword).text.indexOf("obj") == 0) {
                    try {
                        return new PdfNumber(Integer.parseInt(((PdfKeyword) keyword).text.substring(3), 10));
                    } catch (NumberFormatException nfe) {
                        // fall through to the error below
                    }
                }
                throw new PdfParseException("bad XRef entry (" + objectNumber + " " +
                        entry.generation + ")");
            }

            PdfValue object = null;

            // encrypted objects are decrypted unless loading in recoverable mode
            if (decryptor != null && !recoverable) {
                // The decrypted stream for this number and generation is parsed as the value. If
                // that throws, the object is loaded again in recoverable mode, which parses the
                // bytes as they are; that inner call caches its result before this call caches the
                // same value again.
                try {
                    object = op.parseValue(decryptor.getStream(objectNumber, generation));
                } catch (Exception e) {
                    e.printStackTrace();
                    object = loadObject(objectNumber, generation, true);
                }
            } else {
                object = op.parseObject();
            }

            // Objects are stamped with their key and this table before caching.
            if (object instanceof PdfObject) {
                ((PdfObject) object).ref = getReference(objectNumber, generation);
                ((PdfObject) object).parser = this;
            }

            // Values that are not PdfObject, such as numbers, are cached too and later come back
            // through the second branch of the cache check above.
            objectCache.put(k, object);
            return object;
        } else {
            // retrieve object from the object stream
            int streamNumber = entry.offset; // entry.offset is the object stream number

            // The object stream is always looked up as generation 0 and goes through the same
            // cache and load path, so it is parsed only once.
            PdfStream objstm = (PdfStream) resolveReference(
                    new PdfIndirectRef(getReference(streamNumber, 0), this)
            );

            if (objstm.getType() != 11) {
                throw new PdfParseException("bad ObjStm stream");
            }

            // read stream objects into array, cache all of them and return requested
            // entry.

            PdfObject first = objstm.get("First");
            // First is only checked to be a number: objects are read straight after the N header
            // pairs, and the offsets in those pairs are parsed but not used.
            PdfObject n = objstm.get("N");

            if (first.getType() == 7 && n.getType() == 7) {
                int nVal = ((PdfNumber) n).value;
                Lexer lexer = new Lexer(objstm.stream);
                ObjectParser op = new ObjectParser(lexer, false, this);
                op.readStreams = true; // this stream could be encoded

                Vector objects = new Vector();
                Vector objectIndexes = new Vector();

                // loop through the object stream and read n objects and numbers

                for (int i = 0; i < nVal; i++) {
                    PdfValue curObjectNum = op.parseObject();
                    if (curObjectNum.getType() != 7) {
                        throw new PdfParseException("invalid object number in the ObjStm stream: " +
                                curObjectNum);
                    }

                    objectIndexes.add((PdfNumber) curObjectNum);

                    // read and ignore object offset
                    PdfValue curObjectOffset = op.parseObject();
                    if (curObjectOffset.getType() != 7) {
                        throw new PdfParseException(
                                "invalid object offset in the ObjStm stream: " + curObjectOffset);
                    }
                }

                // loop through the objects we've just read and cache them

                for (int i = 0; i < nVal; i++) {
                    // Objects are parsed in sequence, the i-th taken to belong to the i-th number
                    // from the header. One is cached only if its xref entry points to this stream
                    // at index i, so numbers claimed by a newer section are not overwritten.
                    objects.add(op.parseObject());

                    PdfNumber objectIndex = (PdfNumber) objectIndexes.get(i);

                    XRefEntry ee = (XRefEntry) xrefEntries.get(new Integer(objectIndex.value));
                    if (ee != null && ee.offset == streamNumber && ee.generation == i) {
                        objectCache.put(new Integer(objectIndex.value), objects.get(i));
                    }
                }

                // for compressed entries the generation field holds
                // the object index in the stream

                if (entry.generation < 0 || entry.generation >= objects.size()) {
                    throw new PdfParseException("bad XRef entry for compressed object");
                }
                PdfObject o = (PdfObject) objects.get(entry.generation);
                if (o == null) {
                    throw new PdfParseException("bad XRef entry for compressed object");
                }

                if (o instanceof PdfObject) {
                    // The ref uses the requested generation, not the stream index.
                    o.ref = getReference(objectNumber, generation);
                    o.parser = this;
                }
                return o;
            } else {
                throw new PdfParseException("invalid first and n parameters for ObjStm stream");
            }
        }
    }

    // adds new pdf object into xref table and allocate object number
    public int addObject(PdfObject o) {
        // Returns -1 for null. Otherwise the object gets the next number below the previous one,
        // with generation 0, is flagged new, and goes straight into the cache, so loadObject
        // returns it without any xref entry.
        if (o == null) return -1;
        o.ref = getReference(--nextFreeObjNum, 0);
        o.ref.isNew = true;
        objectCache.put(new Integer(nextFreeObjNum), o);
        return o.ref.objectNumber;
    }

    public String toString() {
        // Lists entries in ascending object number, since the TreeMap sorts the Integer keys. Each
        // line is number, generation and offset, then n for in-use or c otherwise, and f when
        // free; for c entries the offset is the object stream number.
        StringBuffer b = new StringBuffer();
        b.append("xref\n");
        Map entries = new TreeMap(xrefEntries);

        Set es = entries.entrySet();
        Iterator iterator = es.iterator();
        while (iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            XRefEntry entry = ((XRefEntry) mentry.getValue());
            b.append(entry.objectNumber).append(' ')
                    .append(entry.generation).append(' ')
                    .append(entry.offset)
                    .append(entry.inUse ? " n" : " c")
                    .append(entry.free ? " f" : "")
                    .append('\n');
        }

        b.append("\n");
        return b.toString();
    }

    /**
     * Resume point inside a classic table. It holds the index of the next entry in the current
     * subsection, the byte position, the parser's current token in base and next token in limit,
     * and the pending subsection header.
     */
    public class XRefParseState {
        public int index;
        public int position;

        public PdfValue limit;
        public PdfValue base;
        public PdfValue subsectionStart;
        public PdfValue subsectionCount;

        public XRefParseState(int index, int position, PdfValue base, PdfValue limit) {
            this.index = index;
            this.position = position;
            this.base = base;
            this.limit = limit;
        }
    }

    /**
     * Resume point inside a cross-reference stream. ranges holds the remaining Index pairs, index
     * the W widths, rangeIndex the next entry within the first pair, and position the byte offset
     * of that entry.
     */
    public class XRefStreamState {
        public PdfArray ranges;
        public PdfArray index;
        public int rangeIndex;
        public int position;

        public XRefStreamState(PdfArray ranges, PdfArray index, int rangeIndex, int position) {
            this.ranges = ranges;
            this.index = index;
            this.rangeIndex = rangeIndex;
            this.position = position;
        }
    }

    /**
     * One cross-reference record. free and inUse are both false for an entry in an object stream,
     * whose offset is the stream number and whose generation is the index within it.
     */
    public class XRefEntry {
        public int offset;
        public int objectNumber;
        public int generation;
        public boolean free;
        public boolean inUse;

        /**
         * Prints uncomp for in-use entries; a compressed entry shows neither label, only its
         * offset.
         */
        public String toString() {
            return objectNumber + ":" + generation + " " +
                    (free ? "free, " : "") +
                    (inUse ? "uncomp, " : "") +
                    offset;
        }
    }

}
