/*
 * PD4Util.generateFontPropertiesFile scans a directory of TrueType files and writes
 * pd4fonts.properties. That file maps lower-case face names with style words, such as "dejavu sans
 * bold italic", to file names. The tests copy fonts from the system DejaVu directory into
 * temporary directories, so Files.copy throws if those fonts are not installed.
 */
package org.wellarel.pd4ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PD4UtilTest {

    /**
     * System location from which the test fonts are copied.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu";

    @TempDir
    Path fonts;

    @TempDir
    Path props;

    /**
     * Reads a written properties file with the standard Properties parser.
     */
    Properties load(Path file) throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    @Test
    void fontDirectoryScanGivesTheRegistryKeys() throws Exception {
        Files.copy(Path.of(DEJAVU, "DejaVuSans.ttf"), fonts.resolve("DejaVuSans.ttf"));
        Files.copy(Path.of(DEJAVU, "DejaVuSans-BoldOblique.ttf"), fonts.resolve("DejaVuSans-BoldOblique.ttf"));
        // The upper-case .TTF extension must still be scanned. The name sorts before the "z-"
        // copy, so it is the one kept for the serif face.
        Files.copy(Path.of(DEJAVU, "DejaVuSerif.ttf"), fonts.resolve("a-copy-of-serif.TTF"));
        Files.copy(Path.of(DEJAVU, "DejaVuSerif.ttf"), fonts.resolve("z-second-serif.ttf"));
        // A .ttf file that is not a font is skipped, and a .txt file is not scanned at all,
        // leaving 3 entries.
        Files.writeString(fonts.resolve("broken.ttf"), "no font");
        Files.writeString(fonts.resolve("readme.txt"), "not scanned");

        // A null target writes the properties into the font directory itself, which leaves out
        // font.dir.location.
        PD4Util.generateFontPropertiesFile(fonts.toString(), null);

        Properties p = load(fonts.resolve("pd4fonts.properties"));
        assertEquals("DejaVuSans.ttf", p.getProperty("dejavu sans"));
        assertEquals("DejaVuSans-BoldOblique.ttf", p.getProperty("dejavu sans bold italic"));
        // of two files of one face the first by name is kept
        assertEquals("a-copy-of-serif.TTF", p.getProperty("dejavu serif"));
        assertEquals(3, p.size());
        assertNull(p.getProperty("font.dir.location"));
    }

    @Test
    void propertiesElsewherePointBackToTheFontDirectory() throws Exception {
        Files.copy(Path.of(DEJAVU, "DejaVuSansMono.ttf"), fonts.resolve("DejaVuSansMono.ttf"));

        // With a separate target directory, the properties record the font directory and nothing
        // is written into it.
        PD4Util.generateFontPropertiesFile(fonts.toString(), props.toString());

        Properties p = load(props.resolve("pd4fonts.properties"));
        assertEquals("DejaVuSansMono.ttf", p.getProperty("dejavu sans mono"));
        assertEquals(fonts.toString(), p.getProperty("font.dir.location"));
        assertFalse(Files.exists(fonts.resolve("pd4fonts.properties")));
    }
}
