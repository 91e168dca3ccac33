/*
 * Exercises FontFace through ResourceCache and FontRegistry: a list of family names with an AWT
 * style and size resolves either to a built-in PDF base font, measured with fixed width tables, or
 * to a TrueType file registered from a font directory. fontDirectory copies two system font files
 * into a temporary directory with a properties file mapping lower-case family names to files, then
 * registers that directory. FontRegistry keeps this in static state, so clearFonts after each test
 * keeps the tests apart. The last test shows the cache handing back a new face, linked to the
 * cached one, when the text needs letters the cached face lacks.
 */
package org.wellarel.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.cache.ResourceCache;

class FontFaceTest {

    /**
     * The tests need these font files on the machine running them.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu";

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        FontRegistry.clearFonts();
    }

    /** a font directory holding DejaVu Sans and its bold face, with its pd4fonts.properties */
    ResourceCache fontDirectory() throws Exception {
        Files.copy(Path.of(DEJAVU, "DejaVuSans.ttf"), dir.resolve("DejaVuSans.ttf"));
        Files.copy(Path.of(DEJAVU, "DejaVuSans-Bold.ttf"), dir.resolve("DejaVuSans-Bold.ttf"));
        // Properties syntax needs the escaped spaces in keys; one key per face, the bold face
        // named by its suffix.
        Files.writeString(dir.resolve("pd4fonts.properties"), "dejavu\\ sans=DejaVuSans.ttf\ndejavu\\ sans\\ bold=DejaVuSans-Bold.ttf\n");
        // Only the sixth argument, the temporary directory, is given.
        ResourceCache cache = new ResourceCache(null, null, null, null, null, dir.toString(), null, null, null, null, false, false);
        assertTrue(FontRegistry.registerFontDirectory(dir.toString(), cache, false, false));
        return cache;
    }

    @Test
    void standardFontIsMeasuredWithPdfWidths() {
        // With no font directory, Arial maps to the built-in Helvetica while the face keeps Arial
        // as its family name, and no TrueType is loaded.
        FontFace face = new ResourceCache(null, null, null, null, null, null, null, null, null, null, false, false)
                .getFontMetrics(new String[]{"Arial", "sans-serif"}, Font.PLAIN, 10, true, null);
        assertEquals("Helvetica", face.getName());
        assertEquals("Arial", face.getFamilyName());
        assertNull(face.getTrueType());
        assertNull(face.getFontSource());
        // Helvetica "Hello" is 2278/1000 em
        assertEquals(22.78f, face.measureWidth("Hello"), 0.001f);
        // stringWidth rounds the 22.78 to 23; ascent and descent are whole numbers as well.
        assertEquals(23, face.stringWidth("Hello"));
        assertEquals(7, face.getAscent());
        assertEquals(2, face.getDescent());
        // canDisplay follows what the base font's encoding holds: accented Latin and the euro
        // sign, but not Cyrillic.
        assertTrue(face.canDisplay("déjà €"));
        assertFalse(face.canDisplay("Жук"));
    }

    @Test
    void standardFamiliesAndStyles() {
        // Georgia is no base family and maps to Times New Roman; isBold and isItalic report the
        // requested style.
        FontFace times = new FontFace(new String[]{"Georgia"}, Font.BOLD | Font.ITALIC, 20, true);
        assertEquals("Times New Roman", times.getName());
        assertTrue(times.isBold());
        assertTrue(times.isItalic());
        // The null entry is passed over, and monospace maps to Courier New.
        assertEquals("Courier New", new FontFace(new String[]{null, "monospace"}, Font.PLAIN, 10, true).getName());
        assertEquals("Symbol", new FontFace(new String[]{"Symbol"}, Font.PLAIN, 10, true).getName());
        FontFace unknown = new FontFace(new String[]{"NoSuchFamily"}, Font.PLAIN, 10, true);
        assertEquals("Helvetica", unknown.getName());
        // Courier: every glyph is 600/1000 em
        assertEquals(30, new FontFace(new String[]{"Courier New"}, Font.PLAIN, 10, true).stringWidth("abcde"));
    }

    @Test
    void trueTypeFaceFromTheFontDirectory() throws Exception {
        ResourceCache cache = fontDirectory();
        // Missing is not registered, so the second family is used; Жук is passed as the text the
        // face has to show.
        FontFace face = cache.getFontMetrics(new String[]{"Missing", "DejaVu Sans"}, Font.PLAIN, 20, true, "Жук");
        TrueType tt = face.getTrueType();
        assertEquals("DejaVu Sans", tt.getFamilyName());
        assertSame(tt, face.getFontSource());
        assertEquals("DejaVu Sans", face.getFamilyName());
        // The loaded TrueType is cached under the lower-cased face name.
        assertSame(tt, FontRegistry.getCachedTrueType(face.getName().toLowerCase()));
        float units = tt.getCharWidth('Ж') + tt.getCharWidth('у') + tt.getCharWidth('к');
        // Widths come from the font's own units scaled by size over units per em: sum × 20 / 2048.
        assertEquals(units * 20 / 2048, face.measureWidth("Жук"), 0.001f);
        assertTrue(face.canDisplay("Жук ΩЖ"));
        // Here canDisplay checks the font's glyphs: Greek and Cyrillic are present, the CJK
        // ideograph is not.
        assertFalse(face.canDisplay("中"));
        assertEquals(Math.round(tt.getAscender() * 20f / 2048), face.getAscent());
    }

    @Test
    void boldFaceNeedsNoEmulatedBold() throws Exception {
        fontDirectory();
        // The registry has a bold file, so the TrueType itself is bold and isBold is false, while
        // getStyle still reports the requested BOLD.
        FontFace bold = new FontFace(new String[]{"DejaVu Sans"}, Font.BOLD, 12, dir.toString(), true, false, null);
        assertTrue(bold.getTrueType().isBold());
        assertFalse(bold.isBold());
        assertEquals(Font.BOLD, bold.getStyle());
        // no italic face: the registry has none, and the face is not found
        assertThrows(FileNotFoundException.class,
                () -> new FontFace(new String[]{"DejaVu Sans"}, Font.ITALIC, 12, dir.toString(), true, false, null));
    }

    @Test
    void missingLanguageGetsAnotherFaceThatKeepsTheOldOne() throws Exception {
        ResourceCache cache = fontDirectory();
        // The face chosen for abc also covers Cyrillic, digits and punctuation, but not Chinese.
        FontFace latin = cache.getFontMetrics(new String[]{"DejaVu Sans"}, Font.PLAIN, 12, true, "abc");
        assertTrue(latin.supportsLanguage("Жук, 123!"));
        assertFalse(latin.supportsLanguage("中文"));
        // same cache key (the first letters share a block), but the cached face lacks the letters
        FontFace cjk = cache.getFontMetrics(new String[]{"DejaVu Sans"}, Font.PLAIN, 12, true, "a中");
        // A new face is made for the missing letters, and it keeps the cached face as its source
        // metrics.
        assertNotSame(latin, cjk);
        assertSame(latin, cjk.getSourceMetrics());
    }
}
