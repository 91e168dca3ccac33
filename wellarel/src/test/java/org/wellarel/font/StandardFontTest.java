/*
 * Checks StandardFont, which maps a family name and AWT style to one of the PDF base fonts and
 * measures text in thousandths of an em from that font's width table. Each character is measured
 * after the encoding the writer applies, so a character the encoding lacks costs the width of what
 * is written in its place. getFont accepts only base font names, while getBaseFontName also maps
 * other families.
 */
package org.wellarel.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;

import org.junit.jupiter.api.Test;

class StandardFontTest {

    @Test
    void familyAndStyleChooseTheBaseFont() {
        // Helvetica and Courier name their slanted faces Oblique, and Times uses Italic and Roman;
        // Symbol has one face whatever the style.
        assertEquals("Helvetica", StandardFont.getBaseFontName("Helvetica", Font.PLAIN));
        assertEquals("Helvetica-BoldOblique", StandardFont.getBaseFontName("Helvetica", Font.BOLD | Font.ITALIC));
        assertEquals("Times-Roman", StandardFont.getBaseFontName("Times New Roman", Font.PLAIN));
        assertEquals("Times-Italic", StandardFont.getBaseFontName("Times New Roman", Font.ITALIC));
        assertEquals("Courier-Bold", StandardFont.getBaseFontName("Courier New", Font.BOLD));
        assertEquals("Symbol", StandardFont.getBaseFontName("Symbol", Font.BOLD));
        // other families by name: sans-serif ones are Helvetica, serif ones Times
        assertEquals("Helvetica", StandardFont.getBaseFontName("Arial", Font.PLAIN));
        assertEquals("Helvetica-BoldOblique", StandardFont.getBaseFontName("sans-serif", Font.BOLD | Font.ITALIC));
        assertEquals("Times-Roman", StandardFont.getBaseFontName("serif", Font.PLAIN));
        // bold Times is wider than regular Times
        assertTrue(StandardFont.getFont("Times-Bold").getWidth("Text") > StandardFont.getFont("Times-Roman").getWidth("Text"));
        // Every Courier glyph is 600 units, so four characters give 2400 in any style.
        assertEquals(4 * 600, StandardFont.getFont("Courier-BoldOblique").getWidth("iW.m"));
    }

    @Test
    void charactersAreMeasuredAsTheWriterEncodesThem() {
        StandardFont helvetica = StandardFont.getFont("Helvetica");
        // Windows-1252 codes above 127: euro 556, em dash 1000, e acute 556
        assertEquals(556 + 1000 + 556, helvetica.getWidth("€—é"));
        // en, em and thin spaces go out as a space; the joiners are dropped
        assertEquals(3 * 278, helvetica.getWidth("\u2002\u2003\u2009"));
        assertEquals(0, helvetica.getWidth("\u200C\u200D"));
        // text the encoding lacks is written as '?'
        assertEquals(helvetica.getWidth("?"), helvetica.getWidth("Ж"));
        assertFalse(helvetica.canEncode('Ж'));
        assertTrue(helvetica.canEncode('?'));
        assertTrue(helvetica.canEncode('€'));
    }

    @Test
    void symbolFontsUseTheirOwnCodes() {
        StandardFont symbol = StandardFont.getFont("Symbol");
        // code 97 is alpha (631), code 32 space (250)
        assertEquals(631 + 250, symbol.getWidth("a "));
        // Symbol still has an ascender above the baseline and a descender below it.
        assertTrue(symbol.getAscender() > 0);
        assertTrue(symbol.getDescender() < 0);
        assertEquals(692, StandardFont.getFont("ZapfDingbats").getWidth("A"));
    }

    @Test
    void unknownBaseFontIsRejected() {
        // Arial is a family name, not a base font name, so getFont throws.
        assertThrows(IllegalArgumentException.class, () -> StandardFont.getFont("Arial"));
    }
}
