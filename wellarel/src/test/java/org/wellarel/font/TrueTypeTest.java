/*
 * Checks the TrueType reader against a system sans font and its bold face, with AWT's font engine
 * as an independent reference for glyph ids and advances. The tests cover names, metrics and cmap
 * lookup, conversion between text and glyph hex, subsetting with setUsedChars and
 * getOptimizedFontBytes, the PDF objects built for a subset, face selection in a collection, and
 * broken data. The static helpers read the table directory, loca and glyf straight from the bytes,
 * so the subset is inspected without going through the class under test.
 */
package org.wellarel.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrueTypeTest {

    /**
     * The trailing slash is needed because file names are appended directly.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    /**
     * Loaded once by readFonts and shared by all tests; collection clones before editing, so the
     * shared bytes stay as read.
     */
    static byte[] sans;
    static byte[] sansBold;
    static Font awtSans;

    @BeforeAll
    static void readFonts() throws Exception {
        sans = Files.readAllBytes(Paths.get(DEJAVU + "DejaVuSans.ttf"));
        sansBold = Files.readAllBytes(Paths.get(DEJAVU + "DejaVuSans-Bold.ttf"));
        // Built from the same bytes, so both readers see one file.
        awtSans = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(sans));
    }

    /** glyph ids and advances as Java's own font engine reads them from the same file */
    static int[] awtGlyphs(String text) {
        // At size 2048 one point is one font unit for this 2048-unit font, so AWT values compare
        // directly with the font's units; the context has no transform, no antialiasing and
        // fractional metrics, so nothing is rounded to pixels.
        GlyphVector gv = awtSans.deriveFont(2048f).createGlyphVector(new FontRenderContext(null, false, true), text);
        // For the texts used here each character gives one glyph, so codes line up with character
        // positions.
        return gv.getGlyphCodes(0, gv.getNumGlyphs(), null);
    }

    static float awtAdvance(String text) {
        return (float) awtSans.deriveFont(2048f).getStringBounds(text, new FontRenderContext(null, false, true)).getWidth();
    }

    @Test
    void readsNamesMetricsAndCmapOfDejaVuSans() throws IOException {
        TrueType tt = new TrueType(sans, DEJAVU + "DejaVuSans.ttf");
        assertEquals("DejaVu Sans", tt.getFamilyName());
        assertEquals("DejaVuSans", tt.getPostScriptName());
        assertFalse(tt.isBold());
        assertFalse(tt.isItalic());
        assertEquals(2048, tt.getUnitsPerEm());
        assertTrue(tt.getAscender() > 0 && tt.getDescender() < 0);

        // Latin, Cyrillic, Greek, the euro sign, a space and f, one glyph each.
        String text = "AЖΩ€ f";
        int[] glyphs = awtGlyphs(text);
        for (int i = 0; i < text.length(); i++) {
            assertEquals(glyphs[i], tt.getGlyphId(text.charAt(i)), "glyph of " + text.charAt(i));
        }
        int units = 0;
        for (int i = 0; i < text.length(); i++) {
            units += tt.getCharWidth(text.charAt(i));
        }
        // The summed advances must agree with AWT's width within half a unit.
        assertEquals(awtAdvance(text), units, 0.5f);

        // A private-use code point at the top of Unicode has no glyph, and getGlyphId then returns
        // 0.
        assertFalse(tt.hasGlyph(0x10FFFD));
        assertEquals(0, tt.getGlyphId(0x10FFFD));
    }

    @Test
    void textConvertsToGlyphHexAndBack() throws IOException {
        TrueType tt = new TrueType(sans, "DejaVuSans.ttf");
        int a = tt.getGlyphId('A');
        int zhe = tt.getGlyphId('Ж');
        // Each glyph id becomes four uppercase hex digits, so two characters give eight.
        assertEquals(String.format("%04X%04X", a, zhe), tt.convertToHex("AЖ"));
        // The flag tells whether the ints are glyph ids to map back to characters or are already
        // character codes.
        assertEquals("AЖ", tt.convertToString(new int[]{a, zhe}, true));
        assertEquals("AЖ", tt.convertToString(new int[]{'A', 'Ж'}, false));
    }

    @Test
    void subsetKeepsUsedGlyphsAndComponentsAndParsesBack() throws IOException {
        TrueType tt = new TrueType(sans, "DejaVuSans.ttf");
        int aAcute = tt.getGlyphId('Á');
        int a = tt.getGlyphId('A');
        int h = tt.getGlyphId('H');
        int zhe = tt.getGlyphId('Ж');
        int q = tt.getGlyphId('Q');
        // Á is a composite glyph built on A in this font
        assertTrue(glyphData(sans, aAcute).getShort(0) < 0);
        // A negative contour count at offset 0 marks a composite; after that count, the 8-byte
        // bounding box and the 2-byte component flags, offset 12 holds the first component's glyph
        // id.
        assertEquals(a, glyphData(sans, aAcute).getShort(12) & 0xFFFF);

        // HЖ Á has four distinct characters, the space included; the map is keyed by glyph id, and
        // the first int of each value is the character.
        HashMap used = tt.setUsedChars("HЖ Á");
        assertEquals(4, used.size());
        assertEquals('Ж', ((int[]) used.get(zhe))[0]);

        // Emptying the unused glyphs keeps the subset below a quarter of the source size.
        byte[] subset = tt.getOptimizedFontBytes(used);
        assertTrue(subset.length < sans.length / 4);

        // the subset is a valid font file with the original glyph numbering
        TrueType back = new TrueType(subset, "subset.ttf");
        assertEquals(2048, back.getUnitsPerEm());
        assertEquals(tt.getGlyphWidth(zhe), back.getGlyphWidth(zhe));
        // Glyph 0, the used glyphs and A, reached only as a component of Á, must be kept; kept
        // data may be longer, so only the original length is compared.
        for (int g : new int[]{0, h, zhe, aAcute, a}) {
            ByteBuffer original = glyphData(sans, g);
            ByteBuffer kept = glyphData(subset, g);
            assertTrue(kept.remaining() >= original.remaining() && original.remaining() > 0, "glyph " + g + " kept");
            assertEquals(original, kept.limit(original.remaining()));
        }
        // Q was not used, so its two loca entries enclose zero bytes.
        assertEquals(0, glyphData(subset, q).remaining(), "unused glyph emptied");
        // The sum of all big-endian 32-bit words of the file is compared with a fixed value.
        assertEquals(0xB1B0AFBAL, checksum(subset), "whole-file checksum");
        assertTrue(Arrays.asList(tableTags(subset)).containsAll(Arrays.asList("glyf", "head", "hhea", "hmtx", "loca", "maxp")));
        // The subset has no cmap table.
        assertFalse(Arrays.asList(tableTags(subset)).contains("cmap"));
    }

    @Test
    void pdfObjectsDescribeTheSubset() throws IOException {
        TrueType tt = new TrueType(sans, "DejaVuSans.ttf");
        // Two Ж use one glyph, so the width array and the ToUnicode map each get a single entry.
        HashMap used = tt.setUsedChars("ЖЖ");
        tt.getOptimizedFontBytes(used);
        int zhe = tt.getGlyphId('Ж');

        // An embedded font gets six capital letters and a plus before its name, and FontFile2
        // points at object 7.
        String descriptor = tt.getFontDescriptor(7, true);
        assertTrue(descriptor.matches("(?s).*/FontName /[A-Z]{6}\\+DejaVuSans\n.*"), descriptor);
        assertTrue(descriptor.contains("/FontFile2 7 0 R"));
        // Registry and ordering are passed as PDF strings and placed into CIDSystemInfo; widths
        // are scaled from 2048 units to 1000 per em.
        String cid = tt.getCIDFontType2(8, used, "(Identity)", "(Adobe)", true);
        assertTrue(cid.contains("/Subtype /CIDFontType2"));
        assertTrue(cid.contains("/FontDescriptor 8 0 R"));
        assertTrue(cid.contains("/CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>"));
        assertTrue(cid.contains("/W [ " + zhe + " [" + Math.round(tt.getGlyphWidth(zhe) * 1000f / 2048) + "] ]"), cid);
        // Maps the glyph id to U+0416, the code of Ж.
        assertTrue(tt.getToUnicode(used).contains(String.format("1 beginbfchar\n<%04X> <0416>\n", zhe)));
        String type0 = tt.getFontBaseType(9, 10, true);
        assertTrue(type0.contains("/Encoding /Identity-H"));
        assertTrue(type0.contains("/DescendantFonts [9 0 R]"));
        assertTrue(type0.contains("/ToUnicode 10 0 R"));
        // The Type0 BaseFont must equal the descriptor's FontName, tag included.
        assertEquals(descriptor.replaceAll("(?s).*/FontName (/\\S+).*", "$1"), type0.replaceAll("(?s).*/BaseFont (/\\S+).*", "$1"));

        // referenced only: the plain name and no font file
        String refDescriptor = tt.getFontDescriptor(-1, false);
        // Only referenced: the plain name, with no tag.
        assertTrue(refDescriptor.contains("/FontName /DejaVuSans\n"));
        assertFalse(refDescriptor.contains("/FontFile2"));
        assertTrue(tt.getFontBaseType(9, 10, false).contains("/BaseFont /DejaVuSans\n"));
    }

    @Test
    void collectionFaceIsChosenByItsIndex() throws IOException {
        // Both faces are packed into one collection; the path suffix picks the face, .ttc giving
        // face 0 and TTC_1 face 1 regardless of case, and an index past the face count throws.
        byte[] ttc = collection(sans, sansBold);
        TrueType first = new TrueType(ttc, "fonts/dejavu.ttc");
        TrueType second = new TrueType(ttc, "fonts/dejavu.TTC_1");
        assertEquals(2, first.getFaceCount());
        assertFalse(first.isBold());
        assertTrue(second.isBold());
        // The second face's widths equal those of the bold file read alone.
        assertEquals(new TrueType(sansBold, "b.ttf").getCharWidth('W'), second.getCharWidth('W'));
        assertThrows(IOException.class, () -> new TrueType(ttc, "fonts/dejavu.ttc_2"));
    }

    @Test
    void brokenDataIsAnIOException() {
        // A cut file and plain text both fail as IOException.
        assertThrows(IOException.class, () -> new TrueType(Arrays.copyOf(sans, 300), "cut.ttf"));
        assertThrows(IOException.class, () -> new TrueType("not a font at all, just text".getBytes(), "x.ttf"));
    }

    // ---- helpers reading font files

    static int tableOffset(byte[] font, String tag) {
        ByteBuffer b = ByteBuffer.wrap(font);
        int n = b.getShort(4) & 0xFFFF;
        for (int i = 0; i < n; i++) {
            if (new String(font, 12 + 16 * i, 4).equals(tag)) {
                return b.getInt(12 + 16 * i + 8);
            }
        }
        return -1;
    }

    /**
     * Tags in directory order.
     */
    static String[] tableTags(byte[] font) {
        int n = ByteBuffer.wrap(font).getShort(4) & 0xFFFF;
        String[] tags = new String[n];
        for (int i = 0; i < n; i++) {
            tags[i] = new String(font, 12 + 16 * i, 4);
        }
        return tags;
    }

    static ByteBuffer glyphData(byte[] font, int glyph) {
        ByteBuffer b = ByteBuffer.wrap(font);
        // indexToLocFormat is at byte 50 of head: 1 means 32-bit loca offsets, otherwise 16-bit
        // offsets stored halved, hence the doubling below.
        boolean longLoca = b.getShort(tableOffset(font, "head") + 50) == 1;
        int loca = tableOffset(font, "loca");
        // The entries for glyph and glyph + 1 bound the glyph's bytes within glyf.
        int start = longLoca ? b.getInt(loca + 4 * glyph) : (b.getShort(loca + 2 * glyph) & 0xFFFF) * 2;
        int end = longLoca ? b.getInt(loca + 4 * glyph + 4) : (b.getShort(loca + 2 * glyph + 2) & 0xFFFF) * 2;
        int glyf = tableOffset(font, "glyf");
        // slice makes position 0 the glyph's first byte, which getShort(0) and getShort(12) rely
        // on.
        return ByteBuffer.wrap(font, glyf + start, end - start).slice();
    }

    static long checksum(byte[] font) {
        long sum = 0;
        // The copy is padded with zeros to whole 4-byte words; each word is read unsigned, and the
        // sum is cut to 32 bits.
        ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(font, (font.length + 3) & ~3));
        while (b.hasRemaining()) {
            sum += b.getInt() & 0xFFFFFFFFL;
        }
        return sum & 0xFFFFFFFFL;
    }

    /** a TrueType collection of the two fonts: table offsets moved to the file position */
    static byte[] collection(byte[] a, byte[] b) {
        // Header: tag, version as 0x00010000 and face count take 12 bytes, then one 32-bit offset
        // per face, 8 for two.
        int header = 12 + 8;
        ByteBuffer out = ByteBuffer.allocate(header + a.length + b.length);
        out.put("ttcf".getBytes()).putInt(0x00010000).putInt(2).putInt(header).putInt(header + a.length);
        int base = header;
        for (byte[] font : new byte[][]{a, b}) {
            // Cloned so the shared static bytes stay unchanged.
            ByteBuffer f = ByteBuffer.wrap(font.clone());
            int n = f.getShort(4) & 0xFFFF;
            for (int i = 0; i < n; i++) {
                int pos = 12 + 16 * i + 8;
                // In a collection, table offsets count from the start of the whole file, so each
                // one grows by the position where its face starts.
                f.putInt(pos, f.getInt(pos) + base);
            }
            out.put(f.array());
            base += font.length;
        }
        return out.array();
    }
}
