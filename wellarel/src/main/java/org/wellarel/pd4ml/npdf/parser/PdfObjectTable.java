/*
 * Builds the map from object numbers to file locations for a PDF and reads objects through it.
 * load reads cross-reference sections starting from the first pending offset, following Prev and
 * XRefStm links through the same growing pendingOffsets list. Each section is either a classic
 * xref table (readTrailer with readXRefEntries) or an xref stream (readXRefStream); both record
 * rows in xrefRows, where the first row seen for an object number is kept. If that reading fails,
 * findTrailer scans the raw bytes for object headers, xref streams and trailers instead. getObject
 * turns a row into an object, parsing either at a byte offset or inside an object stream,
 * decrypting when the trailer names an Encrypt dictionary, and caching results by object number.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.wellarel.pd4ml.npdf.parser.obj.XrefEntry;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary2;
import org.wellarel.pd4ml.npdf.parser.obj.PdfInteger;
import org.wellarel.pd4ml.npdf.parser.obj.PdfItem;
import org.wellarel.pd4ml.npdf.parser.obj.PdfKeyword;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfReference;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.stream.ByteStream;

/**
 * Cross-reference table of a parsed PDF document: reads xref tables and xref streams
 * and resolves indirect objects.
 */
public class PdfObjectTable {

    /**
     * Set by readXRefAt to the trailer returned by readAllXRefs or findTrailer; load reads its
     * Size entry.
     */
    public PdfDictionary trailer;
    /**
     * The first trailer read by this table, which is the one at the first offset processed,
     * because it is assigned only while still null; readAllXRefs returns it rather than merging
     * the trailers of older sections.
     */
    private PdfDictionary firstTrailer;
    private ByteStream stream;
    /**
     * Maps an Integer object number to its XrefRow; readXRefEntries and readXRefStreamEntries only
     * add rows that are not free and have a nonzero position.
     */
    private HashMap xrefRows;
    private String password;
    /**
     * XRefStm offsets already queued and xref stream offsets found by the recovery scan, used so
     * that an XRefStm offset is queued once.
     */
    private HashMap visitedOffsets;
    /**
     * Offsets of objects that the recovery scan judged to be xref streams, each read on its own by
     * findTrailer.
     */
    private Vector scannedOffsets;
    /**
     * Parsed or registered objects keyed by Integer object number only, so two generations of one
     * number share a slot.
     */
    private HashMap objectCache;
    /**
     * Resume point for an xref table being read; readTrailer creates it and clears it once the
     * trailer has been parsed.
     */
    private XRefTableState tableState;
    /**
     * Resume point for an xref stream being read; readXRefStream clears it in a finally block.
     */
    private XRefStreamState streamState;
    /**
     * Offsets of xref sections still to read. readAllXRefs walks it by index while appending to
     * it, so entries are never removed during a pass and the list also serves as the set of
     * sections already queued.
     */
    private Vector pendingOffsets;
    /**
     * Created by readXRefAt only when the trailer has both an Encrypt reference and an ID array;
     * while it is null, getObject parses without decryption.
     */
    public PdfEncryption.Decrypter decrypter;
    public PdfEncryption.Decrypter fallbackDecrypter;
    /**
     * Counts down: each object that addObject registers new first decrements it, so the first one
     * gets Integer.MAX_VALUE - 1.
     */
    public int nextObjectNumber = Integer.MAX_VALUE;
    public int startXRef;
    /**
     * XrefEntry instances keyed by a "number:generation" string, shared so that one pair always
     * yields the same entry.
     */
    public HashMap entries = new HashMap();
    public PdfOutput.Encrypter encrypter;
    /**
     * Taken from the trailer Size when that is an integer, otherwise one more than the highest
     * object number among the rows.
     */
    public int xrefSize;

    /**
     * Nothing is read here. If no offset is added with addPendingOffset before load, readAllXRefs
     * has nothing to walk, returns null, and readXRefAt goes straight to the recovery scan.
     */
    public PdfObjectTable(ByteStream source, String password) {
        stream = source;
        xrefRows = new HashMap();
        visitedOffsets = new HashMap();
        scannedOffsets = new Vector();
        pendingOffsets = new Vector();
        objectCache = new HashMap();
        this.password = password;
    }

    /**
     * Lazily creates the entry: getEntry(12, 0) builds key "12:0", and every later call with 12
     * and 0 returns that same instance.
     */
    public XrefEntry getEntry(int i, int vec) {
        String s = i + ":" + vec;
        XrefEntry reiEntry = (XrefEntry) entries.get(s);
        if (reiEntry == null) {
            reiEntry = new XrefEntry(i, vec, this);
            entries.put(s, reiEntry);
        }

        return reiEntry;
    }

    /**
     * The first offset added becomes the start of load; later additions are sections still to be
     * walked by readAllXRefs.
     */
    public void addPendingOffset(PdfInteger offset) {
        pendingOffsets.add(offset);
    }

    /**
     * Reads the cross-reference data from the first pending offset (the startxref value) on,
     * falling back to recovery, and creates an entry in use for every object the rows list.
     * Object streams and xref streams are not written unless collectObjStreams is set; their
     * objects are written one by one. The base number is not used: writing renumbers.
     */
    public void load(int objectNumberBase, boolean collectObjStreams) throws Exception {
        // With no pending offset, 0 is only recorded as startXRef; readAllXRefs reads from
        // pendingOffsets, not from this value.
        int start = pendingOffsets.isEmpty() ? 0 : ((PdfInteger) pendingOffsets.get(0)).value;
        readXRefAt(start, false);
        int max = -1;
        HashMap objStreams = new HashMap();
        // Rows that are neither in use nor free are compressed objects, and their position holds
        // the number of their object stream, so this collects the object stream numbers.
        for (Iterator it = xrefRows.values().iterator(); it.hasNext();) {
            XrefRow row = (XrefRow) it.next();
            max = Math.max(max, row.objectNumber);
            if (!row.inUse) {
                objStreams.put(new Integer(row.position), Boolean.TRUE);
            }
        }
        for (Iterator it = xrefRows.values().iterator(); it.hasNext();) {
            XrefRow row = (XrefRow) it.next();
            // A compressed row stores its index inside the object stream in generation, so its
            // entry uses generation 0 instead.
            XrefEntry entry = getEntry(row.objectNumber, row.inUse ? row.generation : 0);
            // Unless collectObjStreams is set, an uncompressed object is marked unused when it is
            // itself an object stream or when its byte position equals a queued xref offset, which
            // means it is an xref stream; every other row gets an entry in use.
            entry.inUse = collectObjStreams
                    || !(row.inUse && (objStreams.containsKey(new Integer(row.objectNumber)) || isPendingOffset(row.position)));
        }
        PdfItem size = trailer != null ? trailer.get("Size") : null;
        // Type 7 is the integer type, as the cast to PdfInteger shows. For example, rows 1 to 40
        // and no Size give xrefSize 41.
        xrefSize = (size != null && size.getType() == 7) ? ((PdfInteger) size).value : max + 1;
    }

    /**
     * The flag selects recovery mode. A normal read that throws or returns no trailer calls this
     * method again with the flag set, which scans the whole file through findTrailer; an exception
     * in recovery mode is rethrown, while a null trailer is only logged.
     */
    public void readXRefAt(int i, boolean flag) throws Exception {
        startXRef = i;

        PdfDictionary pdfdictionary = null;
        try {
            if (!flag) {
                pdfdictionary = readAllXRefs(false);
            } else {
                PdfLogger.info("Re-indexing all PDF objects");
                pdfdictionary = findTrailer();
            }
        } catch (Exception exception) {
            // The recursive call sets trailer and decrypter itself, so this call returns right
            // after it.
            if (!flag) {
                PdfLogger.warn("Attempt to re-parse in recovery mode");
                readXRefAt(i, true);
            } else {
                throw exception;
            }

            return;
        }
        if (pdfdictionary == null) {
            if (!flag) {
                PdfLogger.warn("Attempt to re-parse PDF in recovery mode");
                readXRefAt(i, true);
            } else {
                PdfLogger.warn("Cannot read document XREF");
            }

            return;
        }
        // The trailer must be set before Encrypt is resolved, and decrypter is still null at that
        // point, so the encryption dictionary is parsed without decryption.
        pdfdictionary.setObjectTable(this);
        trailer = pdfdictionary;
        PdfDictionary pdfdictionary1 = null;
        PdfReference pdfreference = (PdfReference) trailer.get("Encrypt");
        if (pdfreference != null) {
            pdfdictionary1 = (PdfDictionary) resolve(pdfreference);
        }
        if (pdfdictionary1 != null) {
            PdfItem pdfobject = pdfdictionary.get("ID");
            if (pdfobject != null && pdfobject.getType() == 9) {
                PdfArray pdfarray = (PdfArray) pdfobject;
                // Only the first ID string is passed to the decrypter; an empty ID array passes
                // null.
                byte abyte0[] = pdfarray.size() > 0 ? ((PdfString) pdfarray.get(0)).getBytes() : null;
                decrypter = new PdfEncryption.Decrypter(pdfdictionary1, abyte0, password);
            }
        }
    }

    /**
     * Called right after the "xref" keyword has been parsed. The table state starts at the
     * parser's current stream position and lookahead items, so reading can resume from a saved
     * point.
     */
    public PdfDictionary readTrailer(ObjectParser objectparser) throws PdfException {
        if (tableState == null) {
            tableState = new XRefTableState(0, objectparser.lexer.stream.position,
                    objectparser.current, objectparser.next);
        }
        if (readXRefEntries(objectparser) != PdfKeyword.of("trailer")) {
            throw new PdfException("invalid XRef table: could not find trailer dictionary");
        }
        PdfItem pdfobject = objectparser.parse();
        // Clearing the state here makes the next table read start fresh from the parser's
        // position.
        tableState = null;
        if (pdfobject.getType() != 10) {
            throw new PdfException("invalid XRef table: could not parse trailer dictionary");
        }
        return (PdfDictionary) pdfobject;
    }

    /**
     * Reads subsections until the "trailer" keyword and returns that keyword; readTrailer rejects
     * any other result. The method resumes from tableState, including a half-read subsection,
     * using the saved index and header.
     */
    public PdfItem readXRefEntries(ObjectParser objectparser) throws PdfException {
        PdfItem pdfobject = null;
        ByteStream src = objectparser.lexer.stream;
        // Restores the stream position and the parser's current and next items together, since the
        // parser reads ahead and a position alone would desynchronize it.
        src.position = tableState.position;
        objectparser.current = tableState.generation;
        objectparser.next = tableState.source;
        do {
            if (tableState.key == null || tableState.value == null) {
                if ((pdfobject = objectparser.parse()) == PdfKeyword.of("trailer")) {
                    // Only rows that are not free are stored, so any stored row for object 0 makes
                    // the table invalid.
                    XrefRow xrefentry = (XrefRow) xrefRows.get(new Integer(0));
                    if (xrefentry != null && !xrefentry.free) {
                        throw new PdfException("invalid XRef table: unexpected first object");
                    }
                    break;
                }
                tableState.key = pdfobject;
                tableState.value = objectparser.parse();
            }
            PdfItem firstNumber = tableState.key;
            PdfItem entryCount = tableState.value;
            if (firstNumber.getType() != 7 || entryCount.getType() != 7) {
                throw new PdfException("invalid XRef table: wrong types in subsection header");
            }
            int k;
            int end;
            for (k = tableState.index, end = ((PdfInteger) entryCount).value; k < end; ++k) {
                // The state is saved before each entry is parsed, so a resumed read starts again
                // at this entry rather than after it.
                tableState.position = src.position;
                tableState.index = k;
                tableState.generation = objectparser.current;
                tableState.source = objectparser.next;
                PdfItem offsetItem = objectparser.parse();
                PdfItem generationItem = objectparser.parse();
                PdfItem typeKeyword = objectparser.parse();
                XrefRow row = new XrefRow();
                if (typeKeyword == PdfKeyword.of("f")) {
                    row.free = true;
                } else if (typeKeyword == PdfKeyword.of("n")) {
                    row.inUse = true;
                }

                if (offsetItem.getType() != 7
                        || generationItem.getType() != 7
                        || !row.free && !row.inUse) {
                    throw new PdfException("invalid entry in XRef subsection: "
                            + firstNumber + ", " + entryCount);
                }
                row.position = ((PdfInteger) offsetItem).value;
                row.generation = ((PdfInteger) generationItem).value;
                // A header "10 3" gives the entries objects 10, 11 and 12, with k running from 0
                // to 2.
                row.objectNumber = k + ((PdfInteger) firstNumber).value;
                // The first row stored for a number is kept. Sections are read starting from the
                // newest one and older ones are queued through Prev, so the newest row takes
                // precedence.
                if (!row.free && row.position != 0 && !xrefRows.containsKey(new Integer(row.objectNumber))) {
                    xrefRows.put(new Integer(row.objectNumber), row);
                }
            }

            // After a full subsection, the index and header are cleared so the next loop parses a
            // new header at the saved position.
            tableState.index = 0;
            tableState.position = src.position;
            tableState.generation = objectparser.current;
            tableState.source = objectparser.next;
            tableState.key = null;
            tableState.value = null;
        }
        while (true);
        return pdfobject;
    }

    /**
     * Without an Index array the stream covers objects 0 to Size - 1 in one subsection. The stream
     * data must already be available through source; the dictionary is returned as the trailer for
     * this section.
     */
    public PdfDictionary readXRefStream(ByteStream source) throws PdfException {
        if (streamState == null) {
            PdfDictionary pdfdictionary = source.dictionary;
            PdfArray widths = (PdfArray) pdfdictionary.get("W");
            PdfArray sections = (PdfArray) pdfdictionary.get("Index");
            if (sections == null) {
                sections = new PdfArray(this);
                sections.add(new PdfInteger(0));
                sections.add((PdfInteger) pdfdictionary.get("Size"));
            }
            streamState = new XRefStreamState(sections, widths, 0, source.position);
        }
        try {
            readXRefStreamEntries(source);
        } finally {
            // Clearing the state even on failure makes each call on a new stream build its state
            // again.
            streamState = null;
        }
        return source.dictionary;
    }

    /**
     * Decodes binary entries whose field widths come from W. Each subsection reads entryCount
     * entries and then removes its two numbers from the front of sections, which is the
     * dictionary's own Index array when there is one, so that array is consumed as it is read.
     */
    public void readXRefStreamEntries(ByteStream source) throws PdfException {
        XRefStreamState xrefstreamstate = streamState;
        source.position = xrefstreamstate.streamOffset;
        PdfArray widths = xrefstreamstate.widths;
        PdfInteger typeWidth = (PdfInteger) widths.get(0);
        PdfInteger offsetWidth = (PdfInteger) widths.get(1);
        PdfInteger generationWidth = (PdfInteger) widths.get(2);
        PdfArray sections = xrefstreamstate.sections;
        do {
            // The loop ends when fewer than two numbers remain, so a lone trailing number is
            // ignored.
            if (sections.size() <= 1) {
                break;
            }
            PdfInteger firstNumber = (PdfInteger) sections.get(0);
            PdfInteger entryCount = (PdfInteger) sections.get(1);
            if (firstNumber.getType() != 7 || entryCount.getType() != 7) {
                throw new PdfException("invalid XRef range fields: " + firstNumber + ", " + entryCount);
            }
            if (typeWidth.getType() != 7 || offsetWidth.getType() != 7 || generationWidth.getType() != 7) {
                throw new PdfException("invalid XRef entry fields length: " + firstNumber + ", " + entryCount);
            }
            for (int i = xrefstreamstate.entryIndex; i < entryCount.value; i++) {
                xrefstreamstate.entryIndex = i;
                xrefstreamstate.streamOffset = source.position;
                int j = 0;
                int k = 0;
                int l = 0;
                // Fields are big-endian across their width: with W [1 2 1], bytes 01 00 1F 00 give
                // type 1, offset 31 and generation 0. Fields wider than four bytes keep only their
                // low 32 bits.
                for (int i1 = 0; i1 < typeWidth.value; i1++) {
                    j = j << 8 | source.read();
                }

                // A zero-width type field means every entry defaults to type 1, an object in use.
                if (typeWidth.value == 0) {
                    j = 1;
                }
                for (int j1 = 0; j1 < offsetWidth.value; j1++) {
                    k = k << 8 | source.read();
                }

                for (int k1 = 0; k1 < generationWidth.value; k1++) {
                    l = l << 8 | source.read();
                }

                XrefRow xrefentry = new XrefRow();
                xrefentry.position = k;
                xrefentry.generation = l;
                // Type 0 is a free entry, type 1 an object at a byte offset, and type 2 a
                // compressed object whose position is its object stream number and whose
                // generation is its index in that stream; type 2 sets neither flag.
                switch (j) {
                    default:
                        throw new PdfException("invalid XRef entry type: " + j);

                    case 0: // '\0'
                        xrefentry.free = true;
                        break;

                    case 1: // '\001'
                        xrefentry.inUse = true;
                        break;

                    case 2: // '\002'
                        break;
                }
                xrefentry.objectNumber = i + firstNumber.value;
                // As in xref tables, an existing row is never replaced, so rows found by the
                // recovery scan or by newer sections are kept.
                if (!xrefentry.free && xrefentry.position != 0 && !xrefRows.containsKey(new Integer(xrefentry.objectNumber))) {
                    xrefRows.put(new Integer(xrefentry.objectNumber), xrefentry);
                }
            }

            xrefstreamstate.entryIndex = 0;
            xrefstreamstate.streamOffset = source.position;
            // Drops the finished subsection's first number and count, so sections.get(0) and
            // get(1) refer to the next subsection.
            sections.remove(0);
            sections.remove(0);
        } while (true);
    }

    /**
     * Collects characters from position i up to, but not including, a CR, LF or '%' or the end of
     * the data, so "12 0 obj % note" yields "12 0 obj " and a comment is cut off.
     */
    private String readLine(byte data[], int i) {
        String s = "";
        byte l = data[i];
        do {
            if (l == 13 || l == 10 || l == 37) {
                break;
            }
            if (++i >= data.length) {
                break;
            }
            s = s + (char) l;
            l = data[i];
        } while (true);
        return s;
    }

    /**
     * Returns the distance from i to the first match of pattern, not an absolute index; when there
     * is no match it returns data.length - i. Searching "abcxref" from 0 for "xref" gives 3, so
     * callers add the result to their start.
     */
    private int indexOfBytes(byte data[], int i, byte pattern[]) {
        int k = pattern.length;
        int l = data.length;
        int distance = 0;
        for (; i < l; i++) {
            int j = 0;
            do {
                if (j >= k || data[i + j] != pattern[j]) {
                    break;
                }
                j++;
            } while (true);
            if (j >= k) {
                break;
            }
            distance++;
        }

        // Because a missed search returns the rest of the data, callers that add it to their start
        // land at the end of the data.
        return distance;
    }

    // Recovery mode: scans the whole file for object headers, xref streams and trailers
    private PdfDictionary findTrailer() throws Exception {
        byte trailerBytes[] = {
                116, 114, 97, 105, 108, 101, 114
        };
        // "trailer"
        byte startxrefBytes[] = {
                115, 116, 97, 114, 116, 120, 114, 101, 102
        };
        // "startxref"
        byte endobjBytes[] = {
                101, 110, 100, 111, 98, 106
        };
        // "endobj"
        byte xrefTypeBytes[] = {
                47, 88, 82, 101, 102
        }; // "/XRef"

        // The whole file is scanned as one byte array starting at the stream's offset; the
        // position is reset so later parsing starts from a known point.
        stream.position = 0;
        byte fileBytes[] = stream.getBytes();
        int i = stream.offset;
        Vector vector = new Vector();
        // Bytes 32, 9, 13 and 10 are space, tab, CR and LF; j only moves forward, by one byte, a
        // line or a whole object.
        for (int j = i; j < fileBytes.length; ) {
            int k = fileBytes[j];
            if (k == 32 || k == 9 || k == 13 || k == 10) {
                j++;
                continue;
            }
            // Byte 37 is '%'; the loop skips to the end of that comment line.
            if (k == 37) {
                do {
                    if (++j >= fileBytes.length
                            || (k = fileBytes[j]) == 13 || k == 10) {
                        break;
                    }
                } while (true);
                continue;
            }
            String s = readLine(fileBytes, j);
            // For a classic table, the position of the following "trailer" keyword is recorded and
            // the scan jumps to the next "startxref", which skips the table rows themselves.
            if ("xref".equals(s)) {
                int l = j + indexOfBytes(fileBytes, j, trailerBytes);
                vector.add(new Integer(l));
                j = l + indexOfBytes(fileBytes, l, startxrefBytes);
                continue;
            }
            StringTokenizer stringtokenizer = new StringTokenizer(s, " ");
            // Lines without exactly three space-separated tokens are skipped, along with one
            // terminator byte.
            if (stringtokenizer.countTokens() != 3) {
                j += s.length() + 1;
                continue;
            }
            String numberText = stringtokenizer.nextToken();
            String generationText = stringtokenizer.nextToken();
            String keyword = stringtokenizer.nextToken();
            try {
                int number = Integer.parseInt(numberText);
                if ("obj".equals(keyword)) {
                    XrefRow xrefentry = new XrefRow();
                    xrefentry.position = j;
                    xrefentry.objectNumber = number;
                    xrefentry.generation = Integer.parseInt(generationText);
                    xrefentry.inUse = true;
                    // Unlike xref section rows, a recovered row replaces an earlier one, so the
                    // last definition of a number in the file wins.
                    xrefRows.put(new Integer(xrefentry.objectNumber), xrefentry);
                }
                // The object runs up to its "endobj" plus seven bytes, six for the keyword and one
                // more, capped at the rest of the file. Any three-token line whose first token is
                // an integer skips this far, even when the third token is not "obj".
                int objectLength = Math.min(indexOfBytes(fileBytes, j, endobjBytes) + 7, fileBytes.length - j);
                byte objectBytes[] = new byte[objectLength];
                System.arraycopy(fileBytes, j, objectBytes, 0, objectLength);
                int xrefTypeIndex = indexOfBytes(objectBytes, 0, xrefTypeBytes);
                // A byte below 64 after "/XRef" cannot be a letter, so "/XRef" followed by a
                // space, '/' or '>' counts while "/XRefStm" does not, since 'S' is 83.
                if (xrefTypeIndex < objectLength && objectBytes[xrefTypeIndex + 5] < 64) {
                    scannedOffsets.add(new PdfInteger(j));
                    visitedOffsets.put(new PdfInteger(j), Boolean.TRUE);
                }
                j += objectLength;
            } catch (NumberFormatException numberformatexception) {
                j += s.length() + 1;
            }
        }

        // Each xref stream found is read alone, adding its rows to those from the scan without
        // replacing them; a failed read returns null in recovery mode and is skipped.
        int offsetCount = scannedOffsets.size();
        PdfDictionary streamTrailer = null;
        for (int j2 = 0; j2 < offsetCount; j2++) {
            pendingOffsets.clear();
            pendingOffsets.add(scannedOffsets.get(j2));
            PdfDictionary xrefDictionary = readAllXRefs(true);
            if (xrefDictionary != null) {
                streamTrailer = xrefDictionary;
            }
        }

        PdfDictionary pdfdictionary = null;
        // Each recorded trailer position is parsed; the first trailer dictionary with an ID is
        // returned at once.
        for (int i3 = 0, count = vector.size(); i3 < count; i3++) {
            stream.position = ((Integer) vector.get(i3)).intValue();
            ObjectParser objectparser = new ObjectParser(new PdfLexer(stream), true, this);
            PdfItem pdfobject = objectparser.parse();
            if (pdfobject == PdfKeyword.of("trailer")) {
                pdfobject = objectparser.parse();
                if (pdfobject.getType() == 10) {
                    pdfdictionary = (PdfDictionary) pdfobject;
                    if (pdfdictionary.containsKey("ID")) {
                        // the first trailer that has an ID wins
                        return pdfdictionary;
                    }
                }
            }
        }

        // Without a trailer that has an ID, the last parsed trailer is used, then the result from
        // the xref streams; with neither the document is rejected.
        if (pdfdictionary != null) {
            return pdfdictionary;
        }
        if (streamTrailer != null) {
            return streamTrailer;
        }
        throw new PdfException("invalid PDF structure");
    }

    /**
     * Walks pendingOffsets from the first entry. An offset already queued is never queued again,
     * so a Prev chain that loops still ends. Any exception stops the walk and is logged; then the
     * flag decides between returning null and throwing.
     */
    public PdfDictionary readAllXRefs(boolean flag) throws Exception {
        try {
            // offsets found on the way (Prev, XRefStm) are appended and processed in the same loop
            for (int i1 = 0; i1 < pendingOffsets.size(); i1++) {
                PdfInteger offset = (PdfInteger) pendingOffsets.get(i1);

                // The stream is shared with other readers, so its position is set before each
                // parse.
                stream.position = offset.value;

                ObjectParser objectparser = new ObjectParser(new PdfLexer(stream), true, this);

                PdfItem pdfobject = objectparser.parse();
                PdfDictionary pdfdictionary = null;
                // A classic table starts with the "xref" keyword; anything other than "xref" or an
                // integer leaves no dictionary, so no Prev is followed.
                if (pdfobject == PdfKeyword.of("xref")) {
                    pdfdictionary = readTrailer(objectparser);
                    if (firstTrailer == null) {
                        firstTrailer = pdfdictionary;
                    }
                    // A hybrid file's XRefStm points to an xref stream holding the compressed
                    // objects; it is queued once, tracked through visitedOffsets.
                    pdfobject = pdfdictionary.get("XRefStm");
                    if (pdfobject != null && pdfobject.getType() == 7) {
                        PdfInteger xrefStreamOffset = (PdfInteger) pdfobject;
                        if (!visitedOffsets.containsKey(xrefStreamOffset)) {
                            visitedOffsets.put(xrefStreamOffset, Boolean.TRUE);
                            pendingOffsets.add(xrefStreamOffset);
                        }
                    }
                } else if (pdfobject.getType() == 7) {
                    // An xref stream must start with "number generation obj" followed by a stream
                    // object, type 11; otherwise the walk fails.
                    PdfItem streamObject = objectparser.parse();
                    if (streamObject.getType() != 7
                            || objectparser.parse() != PdfKeyword.of("obj")
                            || (streamObject = objectparser.parse()).getType() != 11) {
                        throw new PdfException("corrupted XRef stream");
                    }
                    // Rows from an xref stream go into the same xrefRows map as those from tables,
                    // under the same first-row-wins rule.
                    pdfdictionary = readXRefStream(((PdfStream) streamObject).stream);
                    if (firstTrailer == null) {
                        firstTrailer = pdfdictionary;
                    }
                    if (pdfdictionary == null) {
                        throw new PdfException("failed to read XRef stream");
                    }
                }
                // The Prev offset of the section just read is queued so that older sections are
                // read after it.
                if (pdfdictionary != null) {
                    PdfItem prev = pdfdictionary.get("Prev");
                    if (prev != null && prev.getType() == 7) {
                        if (!isPendingOffset(((PdfInteger) prev).value)) {
                            pendingOffsets.add(prev);
                        }
                    } else if (prev != null && prev.getType() == 2) {
                        // When Prev was parsed as a reference, its object number is used as the
                        // byte offset.
                        int prevOffset = ((PdfReference) prev).target.objNum;
                        if (!isPendingOffset(prevOffset)) {
                            pendingOffsets.add(new PdfInteger(prevOffset));
                        }
                    }
                }
            }

            // The returned dictionary is the trailer of the first section read, not of the last
            // one.
            return firstTrailer;
        } catch (Exception exception) {
            PdfLogger.warn("(error while reading XRef): " + exception);
        }
        // Recovery mode needs a null here, since findTrailer tries several offsets and keeps going
        // after a failure.
        if (flag) {
            return null;
        }
        throw new Exception("xref parsing failed");
    }

    /**
     * Compares offsets by value, because the list holds PdfInteger instances rather than ints.
     */
    private boolean isPendingOffset(int offset) {
        for (int i = 0; i < pendingOffsets.size(); i++) {
            if (((PdfInteger) pendingOffsets.get(i)).value == offset) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing rows, free rows and rows at position 0 are all treated as absent, so getObject
     * returns null for them.
     */
    private PdfObjectTable.XrefRow getUsedEntry(int i) {
        XrefRow xrefentry = (XrefRow) xrefRows.get(new Integer(i));
        if (xrefentry == null || xrefentry.free || xrefentry.position == 0) {
            return null;
        } else {
            return xrefentry;
        }
    }

    /**
     * Type 2 is a reference; any other item is already direct and is returned unchanged.
     */
    public PdfItem resolve(PdfItem pdfobject) throws PdfException {
        if (pdfobject == null) {
            return null;
        }
        if (pdfobject.getType() != 2) {
            return pdfobject;
        } else {
            return resolveIndirect((PdfReference) pdfobject);
        }
    }

    /**
     * An entry belonging to another table is read from that table, so an object keeps resolving
     * against the file it came from. The flag skips decryption.
     */
    public PdfItem resolve(XrefEntry objectId, boolean flag) throws PdfException {
        if (objectId.table != this) {
            return objectId.table.getObject(objectId.objNum, objectId.generation, flag);
        } else {
            return getObject(objectId.objNum, objectId.generation, flag);
        }
    }

    /**
     * References are always read with decryption enabled when a decrypter exists.
     */
    public PdfItem resolveIndirect(PdfReference pdfreference) throws PdfException {
        return getObject(pdfreference.target.objNum, pdfreference.target.generation, false);
    }

    /**
     * Returns the object with number i and generation j, or null when the row is absent. The flag
     * set means no decryption. The cache is checked by number only and a cached object is given
     * the entry for the requested generation, so generation j is checked against the row only on
     * an uncached read.
     */
    public PdfItem getObject(int i, int j, boolean flag) throws PdfException {
        Integer integer = new Integer(i);
        PdfItem pdfobject = (PdfItem) objectCache.get(integer);
        boolean isPDFObject = pdfobject instanceof PdfObject;
        if (isPDFObject) {
            PdfObject pdfObject = (PdfObject) pdfobject;
            if (pdfObject != null) {
                if (pdfObject instanceof PdfObject) {
                    pdfObject.entry = getEntry(i, j);
                }
                return pdfObject;
            }
        } else if (pdfobject instanceof PdfItem) {
            // A cached item that is not a PdfObject, such as a value returned from an object
            // stream, is returned as is.
            System.out.println("Object: " + pdfobject);
            return pdfobject;
        }

        // Removing the key leaves the cache with no stale value for an object that has no usable
        // row.
        XrefRow xreiEntry = getUsedEntry(i);
        if (xreiEntry == null) {
            objectCache.remove(integer);
            return null;
        }
        if (xreiEntry.inUse) {
            // For an uncompressed object the requested generation must equal the one in the row,
            // otherwise the read fails rather than returning another version.
            if (xreiEntry.generation != j) {
                throw new PdfException(
                        "inconsistent generation in XRef (" + i + " " + xreiEntry.generation + ")");
            }

            ObjectParser objectparser;
            // The sub-stream starts at the row's byte offset, where the header "i j obj" must be
            // found; keyword type 13 marks a keyword.
            ByteStream objectData = stream.subStream(xreiEntry.position, -1, null);
            objectparser = new ObjectParser(new PdfLexer(objectData), true, this);

            PdfItem numberItem = objectparser.parse();
            PdfItem generationItem = objectparser.parse();
            PdfItem keyword = objectparser.parse();
            if (numberItem.getType() != 7 || i != ((PdfInteger) numberItem).value
                    || generationItem.getType() != 7
                    || ((PdfInteger) generationItem).value != j
                    || keyword.getType() != 13) {
                throw new PdfException("corrupted XRef entry (" + i + " "
                        + xreiEntry.generation + ")");
            }
            // A keyword that starts with "obj" and is followed by digits, such as "obj12", yields
            // PdfInteger 12 and is not cached.
            if (keyword != PdfKeyword.of("obj")) {
                String s = ((PdfKeyword) keyword).name;
                if (s.indexOf("obj") == 0) {
                    try {
                        int inlineNumber = Integer.parseInt(s.substring(3), 10);
                        return new PdfInteger(inlineNumber);
                    } catch (NumberFormatException _ex) {
                    }
                }
                throw new PdfException("bad XRef entry (" + i + " " + xreiEntry.generation + ")");
            }
            PdfItem parsed;
            // If decryption fails, the object is read again through getObject with the flag set,
            // so it comes back and is cached without decryption.
            if (decrypter != null && !flag) {
                try {
                    parsed = objectparser.parseObject(decrypter.forObject(i, j));
                } catch (Exception exception4) {
                    exception4.printStackTrace();
                    parsed = getObject(i, j, true);
                }
            } else {
                parsed = objectparser.parse();
            }
            if (parsed instanceof PdfObject) {
                ((PdfObject) parsed).entry = getEntry(i, j);
                ((PdfObject) parsed).table = this;
            }
            // Only PdfObject results get their entry and table set above, but every result is
            // cached, so later calls skip the parse.
            objectCache.put(integer, parsed);
            return parsed;
        } else {
            // Compressed objects live in an object stream whose number is in the row's position;
            // that stream is fetched with generation 0. The local name stream hides the field of
            // the same name.
            int streamNumber = xreiEntry.position;
            PdfStream stream = (PdfStream) resolveIndirect(
                    new PdfReference(getEntry(streamNumber, 0), this));
            if (stream.getType() != 11) {
                throw new PdfException("bad ObjStm stream");
            }
            PdfObject first = stream.get("First");
            PdfObject op = stream.get("N");
            if (first.getType() != 7 || op.getType() != 7) {
                throw new PdfException("invalid first and n parameters for ObjStm stream");
            }
            int noOfObjects = ((PdfInteger) op).value;
            ObjectParser streamParser = new ObjectParser(new PdfLexer(stream.stream), false, this);
            streamParser.decodeStreams = true;
            Vector vector = new Vector();
            Vector objectList = new Vector();
            // The header holds N pairs of object number and offset. Both must be integers, but
            // only the numbers are kept, since the objects are then parsed in sequence.
            for (int i1 = 0; i1 < noOfObjects; i1++) {
                PdfItem exiEntry = streamParser.parse();
                if (exiEntry.getType() != 7) {
                    throw new PdfException("invalid object number in the ObjStm stream: "
                            + exiEntry);
                }
                vector.add((PdfInteger) exiEntry);
                PdfItem offsetItem = streamParser.parse();
                if (offsetItem.getType() != 7) {
                    throw new PdfException("invalid object offset in the ObjStm stream: " + offsetItem);
                }
            }

            // Parsing the whole stream also caches each object whose own row points to this stream
            // at this index, so its siblings need no second decode.
            for (int i2 = 0; i2 < noOfObjects; i2++) {
                objectList.add(streamParser.parse());
                PdfInteger field = (PdfInteger) vector.get(i2);
                XrefRow row = (XrefRow) xrefRows.get(new Integer(field.value));
                // The check keeps an object from the stream out of the cache when xrefRows maps
                // its number elsewhere, for example to a newer uncompressed version.
                if (row != null && row.position == streamNumber && row.generation == i2) {
                    objectCache.put(new Integer(field.value), objectList.get(i2));
                }
            }

            // The row's generation is the index of the object inside the stream; with N 5, only
            // indexes 0 to 4 are accepted.
            if (xreiEntry.generation < 0 || xreiEntry.generation >= objectList.size()) {
                throw new PdfException("bad XRef entry for compressed object");
            }
            PdfObject compressedObject = (PdfObject) objectList.get(xreiEntry.generation);
            if (compressedObject == null) {
                throw new PdfException("bad XRef entry for compressed object");
            }
            if (compressedObject instanceof PdfObject) {
                compressedObject.entry = getEntry(i, j);
                compressedObject.table = this;
            }
            return compressedObject;
        }
    }

    /**
     * Registers an object for writing. An object already read from this table keeps its entry,
     * which is only marked in use; any other object gets a new entry numbered from the top down.
     */
    public int addObject(PdfObject obj) {
        // Null yields -1 and registers nothing.
        if (obj == null)
            return -1;
        if (obj.entry != null && obj.entry.table == this) {
            obj.entry.inUse = true;
            return obj.entry.objNum;
        }
        // Cached under its new number, so getObject returns this same instance for that number.
        obj.entry = getEntry(--nextObjectNumber, 0);
        obj.entry.isNew = true;
        obj.entry.inUse = true;
        objectCache.put(new Integer(nextObjectNumber), obj);
        return obj.entry.objNum;
    }

    /**
     * Lists rows in ascending object number as "number generation position" followed by " n" for
     * an object in use or " c" for one in an object stream, and " f" when free, e.g. "5 0 1234 n".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("xref\n");
        TreeMap tm = new TreeMap(xrefRows);
        for (Iterator it = tm.entrySet().iterator(); it.hasNext();) {
            Map.Entry me = (Map.Entry) it.next();
            XrefRow xe = (XrefRow) me.getValue();
            sb.append(xe.objectNumber).append(' ').append(xe.generation).append(' ')
                    .append(xe.position).append(xe.inUse ? " n" : " c")
                    .append(xe.free ? " f" : "").append('\n');
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * One cross-reference row. With inUse set, position is a byte offset; with neither flag set,
     * the object is compressed, position is its object stream number and generation is its index
     * in that stream.
     */
    public class XrefRow {

        /**
         * Free rows are never stored in xrefRows by the table and stream readers.
         */
        public boolean free;
        public boolean inUse;
        /**
         * Recovered rows store the offset where the object's header line starts.
         */
        public int position;
        public int objectNumber;
        public int generation;
        public String toString() {
            return objectNumber + ":" + generation + " "
                    + (free ? "free, " : "")
                    + (inUse ? "uncomp, " : "")
                    + position;
        }

    }

    /**
     * Lets reading of an xref stream resume: the remaining Index pairs, the W widths, the entry
     * within the current subsection and the byte position of that entry.
     */
    public class XRefStreamState {

        public PdfArray sections;
        public PdfArray widths;
        public int entryIndex;
        public int streamOffset;

        public XRefStreamState(PdfArray pdfarray, PdfArray pdfarray1, int i, int j) {
            sections = pdfarray;
            widths = pdfarray1;
            entryIndex = i;
            streamOffset = j;
        }
    }

    /**
     * Lets reading of an xref table resume at an entry: index within the subsection, byte
     * position, the parser's two lookahead items, and the subsection header (key is the first
     * object number, value the count).
     */
    public class XRefTableState {

        public int index;
        public int position;
        /**
         * Despite their names, these hold the parser's current and next items, not a generation
         * number or a stream.
         */
        public PdfItem generation;
        public PdfItem source;
        public PdfItem key;
        public PdfItem value;

        public XRefTableState(int i, int j, PdfItem pdfobject, PdfItem pdfobject1) {
            index = i;
            position = j;
            generation = pdfobject;
            source = pdfobject1;
        }
    }
}
