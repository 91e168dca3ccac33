package org.wellarel.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.wellarel.cache.ResourceCache;

/**
 * Registry for finding font files.
 *
 */

public class FontRegistry {
    /**
     * Resolved as a directory-relative name: a directory path gets this appended to find its
     * config file.
     */
    private static String CONFIG_FILE_NAME = "pd4fonts.properties";
    public static String CONFIG_FILE_PATH = "/" + CONFIG_FILE_NAME;

    /**
     * Keyed by font directory after alias resolution; each entry is a FontLocation holding that
     * directory's loaded fonts and rejected names.
     */
    private static Map configs = Collections.synchronizedMap(new HashMap());
    private static Map aliases = Collections.synchronizedMap(new HashMap());
    public static boolean debug = false;

    /**
     * Maps "TT" plus the lowercased Java font name to a SoftReference on the TrueType, so the
     * collector may drop entries under memory pressure.
     */
    private static Map fontCache = Collections.synchronizedMap(new HashMap());

    private static ResourceCache resourceCache;

    /**
     * Configure the registry for a new filesystem layout.
     *
     * @param fontDir resource cache path to font directory
     * @param cache resource cache
     * @param debug trace messages
     * @param loadDefaults also load the java:/defaultfonts config
     * @return false when the configuration for fontDir could not be read
     * @throws FileNotFoundException when the configuration file can not be read
     */
    public static boolean registerFontDirectory(String fontDir, ResourceCache cache, boolean debug, boolean loadDefaults) throws FileNotFoundException {

        resourceCache = cache;
        FontRegistry.debug = debug;

        boolean haveConfigFile = true;
        if (fontDir != null && fontDir.trim().length() > 0) {
            // check if we have an alias for this fontDir
            String realName = (String) aliases.get(fontDir);
            if (realName != null) {
                fontDir = realName;
            }

            // Load the config file for 'fontDir' unless it is already known.
            // If it can not be read we return false to flag the caller that
            // the configuration was not read.
            FontLocation config = (FontLocation) configs.get(fontDir);
            if (config == null) {
                // Only a first-time load can report failure; an already known fontDir leaves
                // haveConfigFile true.
                haveConfigFile = loadConfig(fontDir);
            }
        }
        if (loadDefaults) {
            FontLocation defaultConfig = (FontLocation) configs.get("java:/defaultfonts");
            if (defaultConfig == null) {
                // The outcome of loading the default config is ignored and never changes the
                // return value.
                loadConfig("java:/defaultfonts");
            }
        }
        return haveConfigFile;
    }


    /**
     * Load font keys from configuration file.
     *
     * @param fontDir configuration path or file
     * @return true when configuration file could be read
     * @throws FileNotFoundException when the configuration file can not be read
     */
    private static boolean loadConfig(String fontDir) throws FileNotFoundException {

        FontLocation fontLocation = new FontLocation();

        Properties keys = new Properties();
        String filePath;

        // check if the fontDir parameter is a file
        File f = new File(fontDir);

        // Anything that is not an existing regular file, including a resource-cache path such as
        // "java:/defaultfonts", is treated as a directory.
        if (!f.exists() || !f.isFile()) {

            // consider it to be a directory

            // a path naming the config file itself must exist
            if (fontDir.endsWith(CONFIG_FILE_PATH)) {
                // File does not exist, so we can not read it.
                System.out.println("TTF configuration file " +
                        f.getAbsolutePath() +
                        " does not exist");
                return false;
            }

            filePath = fontDir + CONFIG_FILE_PATH;

        } else {
            // the fontDir points to an existing file. Use it
            // as configuration.
            filePath = fontDir;
        }
        byte[] data = resourceCache.getObject(filePath, true /* report */);
        // A missing or empty config is reported as false rather than thrown.
        if (data == null || data.length <= 0) {
            return false;
        }
        try {
            keys.load(new ByteArrayInputStream(data));

        } catch (IOException ioe) {
            // The message always appends the config file name, even when fontDir itself named the
            // file.
            throw new FileNotFoundException(fontDir + CONFIG_FILE_PATH + " not found or not readable");

        } catch (NullPointerException npe) {
            throw new FileNotFoundException(fontDir + CONFIG_FILE_PATH + " not found or not readable");
        }

        String newFontDir = keys.getProperty("font.dir.location");
        if (newFontDir != null) {
            // Removed so the directory override is not later treated as a font key.
            keys.remove("font.dir.location");
            fontLocation.fontDir = newFontDir;
        }

        for (Enumeration e = keys.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String filename = (String) keys.get(key);
            // Keys are lowercased to match the lowercased names used by loadFont; filenames keep
            // their case. Keys differing only by case collapse into one entry.
            fontLocation.fontFiles.put(key.toLowerCase(), filename);
        }

        FontLocation existingLocation = (FontLocation) configs.get(fontDir);
        // Keeps the first stored location if another thread stored one for the same fontDir in the
        // meantime.
        if (existingLocation == null) {
            configs.put(fontDir, fontLocation);
        }
        return true;
    }


    /**
     * Find a TrueType font.
     *
     * @param baseDir location of the font directory
     * @param fontNames array of font names
     * @param style TT style (BOLD ITALIC BOLDITALIC or NORMAL)
     * @param size font size
     * @param embedded font embedding requested?
     * @param useFallbackFont retry with the java:/defaultfonts configuration?
     * @return handle to TT font or null if not found
     */
    public static Font getFont(String baseDir, String[] fontNames, int style, int size, boolean embedded, boolean useFallbackFont) {

        if (baseDir != null) {
            String realName = (String) aliases.get(baseDir);
            if (realName != null) {
                baseDir = realName;
            }
            // The lookup uses the caller's (alias-resolved) key, before any font.dir.location
            // override replaces baseDir.
            FontLocation fontLocation = (FontLocation) configs.get(baseDir);
            if (fontLocation != null) {
                if (fontLocation.fontDir != null) {
                    baseDir = fontLocation.fontDir;
                }

                // Absolute paths such as "/usr/fonts" or "C:/fonts" become "file:/usr/fonts" and
                // "file:C:/fonts" for the resource cache.
                if (baseDir.startsWith("/") || (baseDir.length() > 2 && baseDir.charAt(1) == ':')) {
                    // this is a file on the filesystem.
                    // use prefix 'file:' for this start (or drive letter).
                    baseDir = "file:" + baseDir;
                }

                // check for each of the font names if we can load it
                Font font = null;

                if (fontNames != null && fontNames.length > 0) {
                    for (int i = 0; i < fontNames.length; i++) {
                        // Add bold and/or italic extension if needed
                        String fontName = fontNames[i].trim().toLowerCase();
                        // Example: "Arial" with BOLD|ITALIC gives "arial bold italic", which must
                        // exist as a key in the config.
                        String namePart = applyStyle(style, fontName);
                        // check if this font name was already rejected
                        if (!fontLocation.rejectedNames.contains(namePart)) {
                            font = loadFont(baseDir, namePart, style, size, embedded, fontLocation);
                            if (font != null) {
                                // derive the requested size
                                font = font.deriveFont((float) size);
                                return font;
                            }
                            // this (extended) font name was not found. reject it
                            if (!useFallbackFont) {
                                // Rejection is recorded only on a pass without fallback, such as
                                // the recursive pass over the defaults, so the next lookup of that
                                // name skips the load attempt.
                                fontLocation.rejectedNames.add(namePart);
                                if (debug && !useFallbackFont) {
                                    System.out.println("reject TTF lookup for: '" + namePart + "'");
                                }
                            }
                        }
                    }
                }
            }
        }

        // try again with default fonts
        // hardwire that one especially for default fonts
        if (useFallbackFont && !"java:/defaultfonts".equals(baseDir)) {
            // Also reached when baseDir is null or has no loaded config.
            return getFont("java:/defaultfonts", fontNames, style, size, embedded, false);
        } else {
            return null;
        }
    }

    private static String applyStyle(int style, String namePart) {
        if ((style & Font.BOLD) > 0) {
            namePart += " bold";
        }
        if ((style & Font.ITALIC) > 0) {
            namePart += " italic";
        }
        return namePart;
    }


    /**
     * Load the font from the specified source. The font specified depends
     * on a single entry in the pd4fonts.properties file in the root of
     * the font folder.
     *
     * @param fontDir base location of the font directory
     * @param fontName name of the font to load
     * @param style font style (BOLD ITALIC BOLDITALIC or NORMAL)
     * @param size font size
     * @param embedded font embedding requested?
     * @param fontLocation font location
     * @return handle to Java TTF font or null when not found
     */
    public static Font loadFont(String fontDir, String fontName,
                                int style, int size, boolean embedded, FontLocation fontLocation) {

        String keyName = fontName.toLowerCase();
        // Cached per location under the lowercased config key.
        Font f = (Font) fontLocation.loadedFonts.get(keyName);
        if (f != null) {
            // verify it! It might have been swept by the garbage collection
            SoftReference fcRef = (SoftReference) fontCache.get("TT" + f.getName().toLowerCase());
            // A font is reused only while its TrueType is still softly reachable, so
            // getCachedTrueType keeps finding a TrueType for every font returned from here.
            if (fcRef == null || fcRef.get() == null) {
                f = null;
            }
        }
        if (f != null) {
            // we are done, we can use this font
            return f;
        }

        String embedName = (String) fontLocation.fontFiles.get(keyName);

        if (embedName == null) {
            if (debug) {
                System.out.println("'" + keyName + "' is not in pd4fonts.properties file");
            }
            return null;
        }

        // the file was not loaded yet. try to read it
        byte[] fontData = null;
        Font font = null;

        TrueType tt;

        // Path to embedded font is used for debug.
        String embeddedFontPath = fontDir + "/" + embedName;

        // Make sure we have the right file path. And trim if needed
        // for truetype collections.
        embedName = fontDir + "/" + trimToTtcFile(embedName);


        try {
            fontData = resourceCache.getObject(embedName, true /* report */);
            if (fontData == null || fontData.length <= 0) {
                if (debug) {
                    System.out.println("can not find '" + keyName + "' at " + embedName);
                }
                return null;
            }

            // create the TrueType font
            tt = new TrueType(fontData, embeddedFontPath);

            // read a Java font
            ByteArrayInputStream bais = new ByteArrayInputStream(fontData);
            font = Font.createFont(Font.TRUETYPE_FONT, bais);
            bais.close();

            // cache it
            String cacheKey = "TT" + font.getName().toLowerCase();
            SoftReference cacheRef = new SoftReference(tt);
            fontCache.put(cacheKey, cacheRef);

        } catch (IOException e) {
            System.err.println("can not read '" + keyName + "' from " + embedName +
                    ": " + e.getMessage());
            return null;

        } catch (FontFormatException e) {
            System.err.println("invalid font file '" + keyName + "' (" + embedName +
                    "): " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        if (debug) {
            System.out.println("read '" + keyName + "' from " + embedName);
        }

        // add it to the cache
        fontLocation.loadedFonts.put(keyName, font);
        return font;
    }


    /**
     * Get cache entry for TrueType font. When this method
     * returns null the font was not loaded. If the truetype
     * needs to be accessed, use
     * {@link #loadFont(String,String,int,int,boolean,FontLocation)}
     * to load the font from the FontRegistry.
     *
     * @param fontName name of the true type font
     * @return handle to font or null when font not in cache
     */
    public static TrueType getCachedTrueType(String fontName) {
        SoftReference ref = (SoftReference) fontCache.get("TT" + fontName.toLowerCase());
        if (ref == null) {
            return null;
        }
        return (TrueType) ref.get();
    }


    /**
     * Clear registry caches.
     */
    public static void clearFonts() {
        // Each location's loadedFonts and rejectedNames go with configs. resourceCache and debug
        // keep their values.
        configs.clear();
        aliases.clear();
        fontCache.clear();
    }


    /**
     * Helper for 'standard' font lookups.
     * <p/>
     * This method will attempt to look at the font name and map it to
     * one of the standard families Helvetica, Times New Roman or
     * Courier New.
     *
     * @param familyName the font family name to map
     * @return the standard family name or null when familyName is not
     *         recognized as a standard family
     */
    public static String mapFamilyName(String familyName) {

        // A null familyName throws NullPointerException here.
        String family = familyName.toLowerCase();

        // Sans checks run before serif because "sans-serif" also contains "serif". "> 0" requires
        // "serif" after the start, so a name beginning with "serif" is not taken as sans.
        if (family.startsWith("sansserif") || family.startsWith("helv")
                || (family.indexOf("sans") >= 0 && family.indexOf("serif") > 0)
                || family.indexOf("arial") >= 0
                || family.indexOf("verdana") >= 0
                || family.indexOf("trebuchet") >= 0
                || family.startsWith("tahoma")) {
            return "Helvetica";
        }

        // Example: "serif" and "Georgia Pro" map here; "sans-serif" was caught above.
        if (family.indexOf("serif") >= 0 || family.startsWith("times")
                || family.startsWith("tms") || family.startsWith("book")
                || family.startsWith("palatino") || family.startsWith("thames")
                || family.startsWith("georgia")
                || family.startsWith("lucida bright") || family.startsWith("garamond")) {
            return "Times New Roman";
        }

        if (family.indexOf("monospace") >= 0 || family.indexOf("courier") >= 0
                || family.indexOf("typewriter") >= 0 || family.startsWith("letter gothic")) {
            return "Courier New";
        }

        // not a standard family name
        return null;
    }


    /**
     * TrueType Collection .ttc files indicate the specific
     * file with '_i'. The file has to be loaded without the _i.
     *
     * @param fontName font name to trim
     * @return trimmed name
     */
    private static String trimToTtcFile(String fontName) {

        // Searched case-insensitively but cut from the original string. Example:
        // "fonts/cambria.TTC_1" gives "fonts/cambria.TTC"; pos + 4 keeps ".ttc".
        int pos = fontName.toLowerCase().indexOf(".ttc_");
        if (pos < 0) {
            return fontName;
        }

        return fontName.substring(0, pos + 4);
    }

    /**
     * Data class holding all objects related to a specific font (directory).
     */
    private static class FontLocation {
        /** optional replacement of font directory */
        protected String fontDir = null;

        /** loaded Java fonts */
        protected Map loadedFonts =
                Collections.synchronizedMap(new HashMap());

        /** this map will hold all names and files from the config */
        protected Map fontFiles =
                Collections.synchronizedMap(new HashMap());

        /** this set will hold all rejected fonts for specific style */
        protected Set rejectedNames =
                Collections.synchronizedSet(new HashSet());
    }

}
