package org.wellarel.font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A TrueType font (one face of a .ttf or .ttc file) read with a TrueTypeReader: character map,
 * glyph widths and vertical metrics for layout, and the objects the PDF writer embeds for it (a
 * Type0 font over a CIDFontType2 with Identity-H encoding, its font descriptor, the ToUnicode
 * CMap and a subset of the font file that keeps only the glyphs in use).
 * <p/>
 * Text is written as glyph ids (CID = glyph id of the original file), so the subset keeps the
 * glyph numbering and only empties the glyphs that are not used.
 *
 */

public class TrueType {

    /** tables copied into a subset, in this order; cmap, name, post and the layout tables go */
    private static final String[] SUBSET_TABLES = {"cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep"};

    private byte[] data;
    private String path;

    /** number of faces in the file: 1 for a .ttf, the ttcf count for a collection */
    private int faceCount = 1;

    /** table tag to int[]{offset, length}, offsets from the start of the file */
    private HashMap tables = new HashMap();

    private int unitsPerEm = 1000;
    private int xMin, yMin, xMax, yMax;
    private int macStyle;
    private int indexToLocFormat;
    private int ascender;
    private int descender;
    private int lineGap;
    private int numberOfHMetrics;
    private int[] advanceWidths;
    private int numGlyphs;
    private int capHeight;
    private int fsSelection;
    private int italicAngle;
    private boolean fixedPitch;

    private String familyName;
    private String postscriptName;

    /** Unicode code point to glyph id */
    private HashMap charToGlyph = new HashMap();
    /** glyph id to the first code point mapped to it */
    private HashMap glyphToChar = new HashMap();

    /** "ABCDEF+" name prefix of the last subset, "" when the font is not subset */
    private String subsetPrefix = "";

    /**
     * Reads one face of a font file.
     *
     * @param data the bytes of the whole .ttf/.otf/.ttc file
     * @param path the file location; a collection face is chosen with a "_N" suffix after
     *             ".ttc" (e.g. "fonts/cambria.ttc_1"), otherwise face 0 is read
     * @throws IOException when the data is no TrueType font with glyph outlines
     */
    public TrueType(byte[] data, String path) throws IOException {
        this.data = data;
        this.path = path;

        TrueTypeReader in = new TrueTypeReader(data);
        int faceOffset = 0;
        try {
            String tag = in.readString(4);
            if ("ttcf".equals(tag)) {
                in.skip(4); // version
                faceCount = in.readInt();
                int face = 0;
                // The face index is whatever follows ".ttc_". A non-number ends as an IOException
                // through NumberFormatException, and so does an index outside the ttcf count.
                int pos = path == null ? -1 : path.toLowerCase().indexOf(".ttc_");
                if (pos >= 0) {
                    face = Integer.parseInt(path.substring(pos + 5).trim());
                }
                if (face < 0 || face >= faceCount) {
                    throw new IOException("no face " + face + " in " + path);
                }
                // The ttcf header is 12 bytes (tag, version, count), followed by one 32-bit offset
                // per face.
                in.seek(12 + 4 * face);
                faceOffset = in.readInt();
            }
            readTableDirectory(in, faceOffset);
            // Only glyf/loca outlines are handled; faces without them are refused here.
            if (tables.get("glyf") == null || tables.get("loca") == null) {
                throw new IOException("no TrueType outlines in " + path);
            }
            // Order matters. head gives unitsPerEm and the loca format, hhea gives
            // numberOfHMetrics for hmtx and the ascender that OS/2 falls back to, and maxp gives
            // numGlyphs, which limits the cmap mappings.
            readHead(in);
            readHhea(in);
            readMaxp(in);
            readHmtx(in);
            readOs2(in);
            readPost(in);
            readNames(in);
            readCmap(in);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("truncated font data in " + path);
        } catch (NumberFormatException e) {
            throw new IOException("bad collection index in " + path);
        }
    }

    private void readTableDirectory(TrueTypeReader in, int offset) throws IOException {
        // Skips the sfnt version. searchRange, entrySelector and rangeShift (6 bytes) are not
        // needed to read the directory.
        in.seek(offset + 4);
        int numTables = in.readUnsignedShort();
        in.skip(6);
        for (int i = 0; i < numTables; i++) {
            String tag = in.readString(4);
            in.skip(4); // checksum
            int tableOffset = in.readInt();
            int length = in.readInt();
            tables.put(tag, new int[]{tableOffset, length});
        }
    }

    /**
     * Positions the reader at the table and returns its length, or returns -1 without moving when
     * the face has no such table.
     */
    private int seekTable(TrueTypeReader in, String tag) {
        int[] t = (int[]) tables.get(tag);
        if (t == null) {
            return -1;
        }
        in.seek(t[0]);
        return t[1];
    }

    private void readHead(TrueTypeReader in) throws IOException {
        if (seekTable(in, "head") < 0) {
            throw new IOException("no head table in " + path);
        }
        // unitsPerEm sits at byte 18 of head, the bounding box at 36, macStyle at 44 and
        // indexToLocFormat at 50.
        in.skip(18);
        unitsPerEm = in.readUnsignedShort();
        in.skip(16);
        xMin = in.readShort();
        yMin = in.readShort();
        xMax = in.readShort();
        yMax = in.readShort();
        macStyle = in.readUnsignedShort();
        in.skip(4);
        indexToLocFormat = in.readShort();
    }

    private void readHhea(TrueTypeReader in) throws IOException {
        if (seekTable(in, "hhea") < 0) {
            throw new IOException("no hhea table in " + path);
        }
        // ascender, descender and lineGap start at byte 4 of hhea; numberOfHMetrics is at byte 34.
        in.skip(4);
        ascender = in.readShort();
        descender = in.readShort();
        lineGap = in.readShort();
        in.skip(24);
        numberOfHMetrics = in.readUnsignedShort();
    }

    private void readMaxp(TrueTypeReader in) throws IOException {
        if (seekTable(in, "maxp") < 0) {
            throw new IOException("no maxp table in " + path);
        }
        in.skip(4);
        numGlyphs = in.readUnsignedShort();
    }

    private void readHmtx(TrueTypeReader in) throws IOException {
        if (seekTable(in, "hmtx") < 0) {
            throw new IOException("no hmtx table in " + path);
        }
        // At least one entry, so getGlyphWidth has a last width to fall back on; with
        // numberOfHMetrics 0 that width is 0.
        advanceWidths = new int[Math.max(1, numberOfHMetrics)];
        for (int i = 0; i < numberOfHMetrics; i++) {
            advanceWidths[i] = in.readUnsignedShort();
            in.skip(2); // left side bearing
        }
    }

    private void readOs2(TrueTypeReader in) throws IOException {
        // Without OS/2 version 2 or later there is no sCapHeight, so capHeight keeps the hhea
        // ascender.
        capHeight = ascender;
        if (seekTable(in, "OS/2") < 0) {
            fsSelection = 0;
            return;
        }
        int version = in.readUnsignedShort();
        // fsSelection is at byte 62; sCapHeight, at byte 88, exists from version 2 on.
        in.skip(60);
        fsSelection = in.readUnsignedShort();
        if (version >= 2) {
            in.skip(24);
            capHeight = in.readShort();
        }
    }

    private void readPost(TrueTypeReader in) throws IOException {
        if (seekTable(in, "post") < 0) {
            return;
        }
        in.skip(4);
        italicAngle = in.readShort(); // integer part of the Fixed value
        // Skips the fraction of italicAngle and underlinePosition/Thickness to reach isFixedPitch
        // at byte 12.
        in.skip(6);
        fixedPitch = in.readInt() != 0;
    }

    /**
     * Family (name id 1) and PostScript name (6); Windows Unicode names are
     * preferred over Macintosh Roman ones.
     */
    private void readNames(TrueTypeReader in) throws IOException {
        int[] t = (int[]) tables.get("name");
        String[] win = new String[7];
        String[] mac = new String[7];
        boolean[] english = new boolean[7];
        if (t != null) {
            int tableStart = t[0];
            in.seek(tableStart + 2);
            int count = in.readUnsignedShort();
            int stringOffset = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                // Name records are 12 bytes each after the 6-byte header; each string lies at
                // stringOffset plus its own offset from the table start.
                in.seek(tableStart + 6 + 12 * i);
                int platform = in.readUnsignedShort();
                int encoding = in.readUnsignedShort();
                int language = in.readUnsignedShort();
                int nameId = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                int offset = in.readUnsignedShort();
                // Only name ids up to 6 are kept: family is id 1 and the PostScript name id 6.
                if (nameId >= win.length) {
                    continue;
                }
                in.seek(tableStart + stringOffset + offset);
                if (platform == 3 || platform == 0) {
                    // US English wins over the other languages
                    boolean en = platform == 0 || language == 0x409;
                    // Unicode-platform names count as English. A later English name replaces a
                    // non-English one; otherwise the first name read stays.
                    if (win[nameId] == null || (en && !english[nameId])) {
                        win[nameId] = in.readUnicodeString(length);
                        english[nameId] = en;
                    }
                } else if (platform == 1 && encoding == 0 && mac[nameId] == null) {
                    // Macintosh names are taken only in Roman encoding (encoding 0), and the first
                    // one wins.
                    mac[nameId] = in.readString(length);
                }
            }
        }
        familyName = win[1] != null ? win[1] : mac[1];
        postscriptName = win[6] != null ? win[6] : mac[6];
        if (familyName == null) {
            // Without a family name the file name after the last slash or backslash is used, e.g.
            // "fonts/cambria.ttc_1" gives "cambria.ttc_1".
            String file = path == null ? "font" : path.replace('\\', '/');
            familyName = file.substring(file.lastIndexOf('/') + 1);
        }
        if (postscriptName == null) {
            postscriptName = familyName;
        }
        StringBuffer ps = new StringBuffer();
        for (int i = 0; i < postscriptName.length(); i++) {
            char c = postscriptName.charAt(i);
            // names in PDF: no blanks, delimiters or '#'
            if (c > ' ' && c < 127 && "()<>[]{}/%#".indexOf(c) < 0) {
                ps.append(c);
            }
        }
        // E.g. "My Font (Bold)" becomes "MyFontBold".
        postscriptName = ps.toString();
    }

    /**
     * Reads the best Unicode subtable: (3,10) format 12, then (3,1)/(0,*) format 4 or 12,
     * then a (3,0) symbol subtable whose codes U+F0xx also answer for U+00xx.
     */
    private void readCmap(TrueTypeReader in) throws IOException {
        int[] t = (int[]) tables.get("cmap");
        if (t == null) {
            return;
        }
        int tableStart = t[0];
        in.seek(tableStart + 2);
        int count = in.readUnsignedShort();
        int best = -1;
        int bestRank = 0;
        boolean symbol = false;
        for (int i = 0; i < count; i++) {
            int platform = in.readUnsignedShort();
            int encoding = in.readUnsignedShort();
            int offset = in.readInt();
            // The record list is read in order, so the position is saved before peeking at the
            // subtable format and restored after.
            int pos = in.getPosition();
            in.seek(tableStart + offset);
            int format = in.readUnsignedShort();
            in.seek(pos);
            int rank = 0;
            if (platform == 3 && encoding == 10 && format == 12) {
                rank = 4;
            } else if ((platform == 0 || (platform == 3 && encoding == 1)) && format == 12) {
                rank = 3;
            } else if ((platform == 0 || (platform == 3 && encoding == 1)) && format == 4) {
                rank = 2;
            } else if (platform == 3 && encoding == 0 && format == 4) {
                rank = 1;
            }
            // The highest rank wins and ties keep the first subtable listed; only rank 1 turns on
            // the U+F0xx mirroring.
            if (rank > bestRank) {
                bestRank = rank;
                best = tableStart + offset;
                symbol = rank == 1;
            }
        }
        if (best < 0) {
            return;
        }
        in.seek(best);
        int format = in.readUnsignedShort();
        if (format == 4) {
            in.skip(4);
            // segCountX2 holds twice the segment count; searchRange, entrySelector and rangeShift
            // are skipped, and so is the reserved pad after the end codes.
            int segCount = in.readUnsignedShort() / 2;
            in.skip(6);
            int[] endCodes = new int[segCount];
            int[] startCodes = new int[segCount];
            int[] deltas = new int[segCount];
            int[] rangeOffsets = new int[segCount];
            for (int i = 0; i < segCount; i++) {
                endCodes[i] = in.readUnsignedShort();
            }
            in.skip(2);
            for (int i = 0; i < segCount; i++) {
                startCodes[i] = in.readUnsignedShort();
            }
            for (int i = 0; i < segCount; i++) {
                deltas[i] = in.readShort();
            }
            int rangeOffsetStart = in.getPosition();
            for (int i = 0; i < segCount; i++) {
                rangeOffsets[i] = in.readUnsignedShort();
            }
            for (int i = 0; i < segCount; i++) {
                // The code 0xFFFF ends the last segment and is never mapped; stopping there also
                // keeps c within the 16-bit range of the table.
                for (int c = startCodes[i]; c <= endCodes[i] && c != 0xFFFF; c++) {
                    int glyph;
                    if (rangeOffsets[i] == 0) {
                        glyph = (c + deltas[i]) & 0xFFFF;
                    } else {
                        // Format 4 addresses the glyph array from the idRangeOffset entry itself:
                        // its own position (rangeOffsetStart + 2 * i), plus its value, plus two
                        // bytes per code past the segment start.
                        in.seek(rangeOffsetStart + 2 * i + rangeOffsets[i] + 2 * (c - startCodes[i]));
                        glyph = in.readUnsignedShort();
                        // Glyph 0 from the array stays 0; only a found glyph gets the delta,
                        // modulo 65536.
                        if (glyph != 0) {
                            glyph = (glyph + deltas[i]) & 0xFFFF;
                        }
                    }
                    addMapping(c, glyph);
                    // In a (3,0) symbol subtable the characters sit at U+F000-U+F0FF. Each is also
                    // mapped at U+0000-U+00FF, e.g. U+F041 answers for 'A', unless an earlier
                    // mapping took that code.
                    if (symbol && c >= 0xF000 && c <= 0xF0FF) {
                        addMapping(c - 0xF000, glyph);
                    }
                }
            }
        } else if (format == 12) {
            // Skips the reserved word, length and language of format 12 to reach the group count.
            in.skip(10);
            int groups = in.readInt();
            for (int i = 0; i < groups; i++) {
                int start = in.readInt();
                int end = in.readInt();
                int glyph = in.readInt();
                for (int c = start; c <= end; c++) {
                    // Each group maps a run of code points to consecutive glyph ids from its start
                    // glyph.
                    addMapping(c, glyph + (c - start));
                }
            }
        }
    }

    private void addMapping(int c, int glyph) {
        // Glyph 0 (.notdef) and ids from maxp.numGlyphs on are never mapped, so getGlyphId gives 0
        // for them and hasGlyph is false.
        if (glyph <= 0 || glyph >= numGlyphs) {
            return;
        }
        Integer key = Integer.valueOf(c);
        // The first mapping of a code point and the first code point of a glyph win; later ones
        // are ignored.
        if (!charToGlyph.containsKey(key)) {
            charToGlyph.put(key, Integer.valueOf(glyph));
        }
        Integer g = Integer.valueOf(glyph);
        if (!glyphToChar.containsKey(g)) {
            glyphToChar.put(g, key);
        }
    }

    // ---- metrics used for layout

    /**
     * @return the number of faces of the file (collections hold several)
     */
    public int getFaceCount() {
        return faceCount;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getPostScriptName() {
        return postscriptName;
    }

    /**
     * @return true when the face itself is bold (head.macStyle bit 0 or OS/2 fsSelection bit 5)
     */
    public boolean isBold() {
        return (macStyle & 1) != 0 || (fsSelection & 0x20) != 0;
    }

    /**
     * @return true when the face itself is italic (head.macStyle bit 1 or OS/2 fsSelection bit 0)
     */
    public boolean isItalic() {
        return (macStyle & 2) != 0 || (fsSelection & 1) != 0;
    }

    public int getUnitsPerEm() {
        return unitsPerEm;
    }

    /** @return the ascender in font units (hhea) */
    public int getAscender() {
        return ascender;
    }

    /** @return the descender in font units, negative below the baseline (hhea) */
    public int getDescender() {
        return descender;
    }

    public int getLineGap() {
        return lineGap;
    }

    /**
     * @param c a Unicode code point
     * @return the glyph id, 0 (.notdef) when the font has no glyph for c
     */
    public int getGlyphId(int c) {
        Integer g = (Integer) charToGlyph.get(Integer.valueOf(c));
        return g == null ? 0 : g.intValue();
    }

    public boolean hasGlyph(int c) {
        return charToGlyph.containsKey(Integer.valueOf(c));
    }

    /**
     * @return the advance width of a glyph in font units
     */
    public int getGlyphWidth(int glyph) {
        if (glyph < numberOfHMetrics) {
            return advanceWidths[glyph];
        }
        // glyphs past the hmtx long metrics share the last advance width
        return advanceWidths[advanceWidths.length - 1];
    }

    /**
     * @return the advance width of a code point in font units (the .notdef width when unmapped)
     */
    public int getCharWidth(int c) {
        return getGlyphWidth(getGlyphId(c));
    }

    // ---- text to glyphs

    /**
     * Converts text to the hex string of its glyph ids (four digits each) for a Tj operator
     * under Identity-H. Characters without a glyph give glyph 0.
     */
    public String convertToHex(String text) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); ) {
            // A code point above U+FFFF takes two chars and gives one glyph id. Each id is four
            // hex digits, e.g. glyph 42 as "002A"; glyph ids are below 65536, so they always fit.
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            String hex = Integer.toHexString(getGlyphId(c)).toUpperCase();
            for (int n = hex.length(); n < 4; n++) {
                buf.append('0');
            }
            buf.append(hex);
        }
        return buf.toString();
    }

    /**
     * Turns a sequence of glyph codes back into text.
     *
     * @param glyphs glyph codes
     * @param glyphIds true: the codes are glyph ids of this font and are mapped back through the
     *                 character map (glyphs without a character are dropped); false: the codes
     *                 are code points already
     */
    public String convertToString(int[] glyphs, boolean glyphIds) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < glyphs.length; i++) {
            int c = glyphs[i];
            if (glyphIds) {
                // Only glyphs reached from the character map come back; a glyph shared by several
                // characters gives the first one mapped.
                Integer ch = (Integer) glyphToChar.get(Integer.valueOf(glyphs[i]));
                if (ch == null) {
                    continue;
                }
                c = ch.intValue();
            }
            buf.appendCodePoint(c);
        }
        return buf.toString();
    }

    // ---- PDF objects

    /**
     * Collects the glyphs the text uses.
     *
     * @param text all text written with this font
     * @return glyph id (Integer) to int[]{code point, advance width in 1/1000 em}, empty when no
     *         character of the text has a glyph
     */
    public HashMap setUsedChars(String text) {
        // Glyph 0 is left out, so characters the font lacks add no entry; a glyph reached from
        // several characters keeps the first.
        HashMap used = new HashMap();
        if (text == null) {
            return used;
        }
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            int glyph = getGlyphId(c);
            if (glyph == 0) {
                continue;
            }
            Integer key = Integer.valueOf(glyph);
            if (!used.containsKey(key)) {
                used.put(key, new int[]{c, scale(getGlyphWidth(glyph))});
            }
        }
        // A new glyph set clears the tag of the previous subset. getOptimizedFontBytes sets a new
        // one, so it has to run before the font dictionaries are written for the embedded names to
        // carry the tag.
        subsetPrefix = "";
        return used;
    }

    private int scale(int fontUnits) {
        // Font units to 1/1000 em, rounded; e.g. 1229 units at 2048 units per em give 600.
        return Math.round(fontUnits * 1000f / unitsPerEm);
    }

    /**
     * Builds a subset of the face: a stand-alone TrueType file whose glyf table keeps the used
     * glyphs (with the components of composite glyphs) and glyph 0, while all other glyphs are
     * emptied. Glyph ids stay as in the original font. The PDF names of the font get a subset tag
     * derived from the glyph set.
     *
     * @param usedChars the map returned by setUsedChars
     * @return the font file bytes for a /FontFile2 stream
     */
    public byte[] getOptimizedFontBytes(HashMap usedChars) throws IOException {
        int[] locaTable = (int[]) tables.get("loca");
        int[] glyfTable = (int[]) tables.get("glyf");
        TrueTypeReader in = new TrueTypeReader(data);

        // glyph offsets from the loca table
        int[] offsets = new int[numGlyphs + 1];
        in.seek(locaTable[0]);
        for (int i = 0; i <= numGlyphs; i++) {
            // The short loca format stores half the byte offset, hence the doubling. numGlyphs + 1
            // entries are read so the last glyph has an end.
            offsets[i] = indexToLocFormat == 0 ? in.readUnsignedShort() * 2 : in.readInt();
        }

        // used glyphs plus the components of composite glyphs
        boolean[] keep = new boolean[numGlyphs];
        ArrayList todo = new ArrayList(usedChars.keySet());
        // Glyph 0 is always kept, so .notdef keeps its outline in the subset.
        todo.add(Integer.valueOf(0));
        while (!todo.isEmpty()) {
            int glyph = ((Integer) todo.remove(todo.size() - 1)).intValue();
            // Ids are checked and marked here, so a glyph pushed twice, or a composite that refers
            // back to itself, is walked only once.
            if (glyph < 0 || glyph >= numGlyphs || keep[glyph]) {
                continue;
            }
            keep[glyph] = true;
            int start = offsets[glyph];
            // A glyph shorter than its 10-byte header (numberOfContours and bounding box) is empty
            // and has no components to follow.
            if (offsets[glyph + 1] - start < 10) {
                continue;
            }
            in.seek(glyfTable[0] + start);
            // A negative numberOfContours marks a composite glyph; its component records follow
            // the 8 bytes of bounding box.
            if (in.readShort() >= 0) {
                continue; // simple glyph
            }
            in.skip(8);
            int flags;
            // Component records repeat while MORE_COMPONENTS (0x20) is set in the flags of the one
            // just read.
            do {
                flags = in.readUnsignedShort();
                int component = in.readUnsignedShort();
                if (component < numGlyphs && !keep[component]) {
                    todo.add(Integer.valueOf(component));
                }
                // Skips the arguments: two words when ARG_1_AND_2_ARE_WORDS (bit 0) is set, else
                // two bytes. Then comes one scale (bit 3), an x and y scale (0x40) or a 2x2 matrix
                // (0x80).
                in.skip((flags & 1) != 0 ? 4 : 2);
                if ((flags & 8) != 0) {
                    in.skip(2);
                } else if ((flags & 0x40) != 0) {
                    in.skip(4);
                } else if ((flags & 0x80) != 0) {
                    in.skip(8);
                }
            } while ((flags & 0x20) != 0);
        }

        // new glyf and (long format) loca
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        byte[] loca = new byte[4 * (numGlyphs + 1)];
        for (int i = 0; i < numGlyphs; i++) {
            // Every glyph keeps its own loca entry. A glyph that is not kept gets the same offset
            // as the next one, so it is empty but its id is unchanged.
            putInt(loca, 4 * i, glyf.size());
            if (keep[i]) {
                int len = offsets[i + 1] - offsets[i];
                if (len > 0) {
                    glyf.write(data, glyfTable[0] + offsets[i], len);
                    // keep every glyph on a 4 byte boundary
                    while (glyf.size() % 4 != 0) {
                        glyf.write(0);
                    }
                }
            }
        }
        // The extra entry closes the last glyph.
        putInt(loca, 4 * numGlyphs, glyf.size());

        TreeMap out = new TreeMap();
        // glyf and loca are always the rebuilt ones; cvt, fpgm and prep go in only when the face
        // has them.
        for (int i = 0; i < SUBSET_TABLES.length; i++) {
            String tag = SUBSET_TABLES[i];
            int[] t = (int[]) tables.get(tag);
            if ("glyf".equals(tag)) {
                out.put(tag, glyf.toByteArray());
            } else if ("loca".equals(tag)) {
                out.put(tag, loca);
            } else if (t != null) {
                // Bytes are copied from the whole file, since table offsets count from its start,
                // even in a collection.
                byte[] b = new byte[t[1]];
                System.arraycopy(data, t[0], b, 0, t[1]);
                if ("head".equals(tag)) {
                    // The adjustment must be 0 while the table checksums and the file checksum are
                    // taken; it is filled in once the file is built.
                    putInt(b, 8, 0); // checkSumAdjustment, set below
                    // Bytes 50-51 of head hold indexToLocFormat. The rebuilt loca always uses
                    // 4-byte offsets, so the copied head must say 1 even when the source used the
                    // short format.
                    b[50] = 0;
                    b[51] = 1; // indexToLocFormat: long offsets
                }
                out.put(tag, b);
            }
        }

        byte[] font = writeFont(out);
        int[] head = findTable(font, "head");
        // The whole-file checksum is taken while checkSumAdjustment is still 0, and the adjustment
        // is 0xB1B0AFBA minus that sum, as TrueType requires, so the finished file sums to
        // 0xB1B0AFBA.
        putInt(font, head[0] + 8, (int) (0xB1B0AFBAL - checksum(font, 0, font.length)));

        // Set last, so names written after this call carry the tag of this subset.
        subsetPrefix = makeSubsetTag(keep) + "+";
        return font;
    }

    /**
     * Tables are written in tag order, each padded to 4 bytes, behind the table directory.
     */
    private static byte[] writeFont(TreeMap tableData) {
        int numTables = tableData.size();
        int searchRange = 1;
        // searchRange is the largest power of two not above the table count, times 16;
        // entrySelector is its log2 and rangeShift the rest. E.g. 9 tables give 128, 3 and 16.
        int entrySelector = 0;
        while (searchRange * 2 <= numTables) {
            searchRange *= 2;
            entrySelector++;
        }
        searchRange *= 16;
        // A 12-byte header and a 16-byte directory entry per table, then each table rounded up to
        // a multiple of 4 (e.g. 54 bytes take 56).
        int size = 12 + 16 * numTables;
        for (Iterator it = tableData.values().iterator(); it.hasNext(); ) {
            size += (((byte[]) it.next()).length + 3) & ~3;
        }
        byte[] font = new byte[size];
        putInt(font, 0, 0x00010000);
        putShort(font, 4, numTables);
        putShort(font, 6, searchRange);
        putShort(font, 8, entrySelector);
        putShort(font, 10, numTables * 16 - searchRange);
        int dir = 12;
        int offset = 12 + 16 * numTables;
        // TreeMap iteration gives the directory sorted by tag, as TrueType expects for its binary
        // search.
        for (Iterator it = tableData.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            String tag = (String) e.getKey();
            byte[] b = (byte[]) e.getValue();
            System.arraycopy(b, 0, font, offset, b.length);
            for (int i = 0; i < 4; i++) {
                font[dir + i] = (byte) tag.charAt(i);
            }
            // The table checksum runs over the padded length; the padding bytes are the zeros of
            // the new array.
            putInt(font, dir + 4, (int) checksum(font, offset, (b.length + 3) & ~3));
            putInt(font, dir + 8, offset);
            putInt(font, dir + 12, b.length);
            dir += 16;
            offset += (b.length + 3) & ~3;
        }
        return font;
    }

    private static int[] findTable(byte[] font, String tag) {
        int numTables = ((font[4] & 0xFF) << 8) | (font[5] & 0xFF);
        for (int i = 0; i < numTables; i++) {
            int dir = 12 + 16 * i;
            if (new String(font, dir, 4, StandardCharsets.ISO_8859_1).equals(tag)) {
                return new int[]{getInt(font, dir + 8), getInt(font, dir + 12)};
            }
        }
        return null;
    }

    private static long checksum(byte[] b, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 4) {
            long v = 0;
            for (int n = 0; n < 4; n++) {
                v = (v << 8) | (offset + i + n < b.length ? (b[offset + i + n] & 0xFF) : 0);
            }
            sum += v;
        }
        return sum & 0xFFFFFFFFL;
    }

    private static void putInt(byte[] b, int pos, int v) {
        b[pos] = (byte) (v >>> 24);
        b[pos + 1] = (byte) (v >>> 16);
        b[pos + 2] = (byte) (v >>> 8);
        b[pos + 3] = (byte) v;
    }

    private static void putShort(byte[] b, int pos, int v) {
        b[pos] = (byte) (v >>> 8);
        b[pos + 1] = (byte) v;
    }

    private static int getInt(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }

    /**
     * Six capital letters from the set of kept glyphs, so different subsets of one font get
     * different names.
     */
    private String makeSubsetTag(boolean[] keep) {
        long h = postscriptName.hashCode();
        for (int i = 0; i < keep.length; i++) {
            if (keep[i]) {
                h = h * 31 + i;
            }
        }
        // Clearing the sign bit keeps h % 26 in 0..25. The letters are the base-26 digits of h,
        // lowest first, and the same name and glyph set always give the same tag.
        h = h & 0x7FFFFFFFFFFFFFFFL;
        StringBuffer tag = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            tag.append((char) ('A' + (h % 26)));
            h /= 26;
        }
        return tag.toString();
    }

    private String getBaseFontName(boolean embed) {
        // The subset tag goes only with an embedded font file.
        return (embed ? subsetPrefix : "") + postscriptName;
    }

    /**
     * @param fontFileObj object number of the /FontFile2 stream, -1 when none was written
     * @param embed       true when the font file is embedded
     * @return the entries of the /FontDescriptor dictionary
     */
    public String getFontDescriptor(int fontFileObj, boolean embed) {
        // PDF font flags: 32 nonsymbolic, 1 fixed pitch, 64 italic.
        int flags = 32; // nonsymbolic
        if (fixedPitch) {
            flags |= 1;
        }
        if (isItalic()) {
            flags |= 64;
        }
        StringBuffer buf = new StringBuffer();
        buf.append("/Type /FontDescriptor\n");
        buf.append("/FontName /").append(getBaseFontName(embed)).append("\n");
        buf.append("/Flags ").append(flags).append("\n");
        buf.append("/FontBBox [").append(scale(xMin)).append(" ").append(scale(yMin)).append(" ")
                .append(scale(xMax)).append(" ").append(scale(yMax)).append("]\n");
        // Only the integer part of the post italicAngle is kept.
        buf.append("/ItalicAngle ").append(italicAngle).append("\n");
        buf.append("/Ascent ").append(scale(ascender)).append("\n");
        buf.append("/Descent ").append(scale(descender)).append("\n");
        buf.append("/CapHeight ").append(scale(capHeight)).append("\n");
        buf.append("/StemV ").append(isBold() ? 120 : 80).append("\n");
        if (embed && fontFileObj >= 0) {
            buf.append("/FontFile2 ").append(fontFileObj).append(" 0 R\n");
        }
        return buf.toString();
    }

    /**
     * @param descObj   object number of the font descriptor
     * @param usedChars the map returned by setUsedChars
     * @param ordering  the /Ordering string, already written as a PDF string
     * @param registry  the /Registry string, already written as a PDF string
     * @param embed     true when the font file is embedded
     * @return the entries of the /CIDFontType2 dictionary, with the widths of the used glyphs
     */
    public String getCIDFontType2(int descObj, HashMap usedChars, String ordering, String registry, boolean embed) {
        StringBuffer buf = new StringBuffer();
        buf.append("/Type /Font\n");
        buf.append("/Subtype /CIDFontType2\n");
        buf.append("/BaseFont /").append(getBaseFontName(embed)).append("\n");
        buf.append("/CIDSystemInfo << /Registry ").append(registry).append(" /Ordering ").append(ordering)
                .append(" /Supplement 0 >>\n");
        buf.append("/FontDescriptor ").append(descObj).append(" 0 R\n");
        // /DW is the .notdef width; glyphs left out of /W fall back to it.
        buf.append("/DW ").append(scale(getGlyphWidth(0))).append("\n");
        if (embed) {
            // CIDs are the glyph ids of the original face and the subset keeps that numbering, so
            // the map is the identity.
            buf.append("/CIDToGIDMap /Identity\n");
        }
        List glyphs = new ArrayList(usedChars.keySet());
        Collections.sort(glyphs);
        buf.append("/W [");
        int last = -2;
        for (Iterator it = glyphs.iterator(); it.hasNext(); ) {
            int glyph = ((Integer) it.next()).intValue();
            int width = ((int[]) usedChars.get(Integer.valueOf(glyph)))[1];
            // consecutive glyph ids share one width array
            if (glyph == last + 1) {
                buf.append(" ").append(width);
            } else {
                if (last >= 0) {
                    buf.append("]");
                }
                buf.append(" ").append(glyph).append(" [").append(width);
            }
            last = glyph;
        }
        if (last >= 0) {
            buf.append("]");
        }
        buf.append(" ]\n");
        return buf.toString();
    }

    /**
     * @param usedChars the map returned by setUsedChars
     * @return the ToUnicode CMap stream mapping the used glyph ids back to their characters
     */
    public String getToUnicode(HashMap usedChars) {
        List glyphs = new ArrayList(usedChars.keySet());
        Collections.sort(glyphs);
        StringBuffer buf = new StringBuffer();
        buf.append("/CIDInit /ProcSet findresource begin\n")
                .append("12 dict begin\n")
                .append("begincmap\n")
                .append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
                .append("/CMapName /Adobe-Identity-UCS def\n")
                .append("/CMapType 2 def\n")
                .append("1 begincodespacerange\n")
                .append("<0000> <FFFF>\n")
                .append("endcodespacerange\n");
        // at most 100 entries per bfchar block
        for (int start = 0; start < glyphs.size(); start += 100) {
            // E.g. 250 glyphs give blocks of 100, 100 and 50 entries.
            int end = Math.min(glyphs.size(), start + 100);
            buf.append(end - start).append(" beginbfchar\n");
            for (int i = start; i < end; i++) {
                Integer glyph = (Integer) glyphs.get(i);
                int c = ((int[]) usedChars.get(glyph))[0];
                buf.append("<").append(hex4(glyph.intValue())).append("> <");
                // Code points above U+FFFF go out as a UTF-16 surrogate pair, e.g. U+1F600 as
                // <D83DDE00>.
                char[] utf16 = Character.toChars(c);
                for (int n = 0; n < utf16.length; n++) {
                    buf.append(hex4(utf16[n]));
                }
                buf.append(">\n");
            }
            buf.append("endbfchar\n");
        }
        buf.append("endcmap\n")
                .append("CMapName currentdict /CMap defineresource pop\n")
                .append("end\n")
                .append("end\n");
        return buf.toString();
    }

    private static String hex4(int v) {
        String hex = Integer.toHexString(v).toUpperCase();
        return "0000".substring(hex.length()) + hex;
    }

    /**
     * @param cidObj       object number of the CIDFontType2 dictionary
     * @param toUnicodeObj object number of the ToUnicode stream
     * @param embed        true when the font file is embedded
     * @return the entries of the Type0 font dictionary the pages refer to
     */
    public String getFontBaseType(int cidObj, int toUnicodeObj, boolean embed) {
        StringBuffer buf = new StringBuffer();
        buf.append("/Type /Font\n");
        buf.append("/Subtype /Type0\n");
        buf.append("/BaseFont /").append(getBaseFontName(embed)).append("\n");
        buf.append("/Encoding /Identity-H\n");
        buf.append("/DescendantFonts [").append(cidObj).append(" 0 R]\n");
        buf.append("/ToUnicode ").append(toUnicodeObj).append(" 0 R\n");
        return buf.toString();
    }
}
