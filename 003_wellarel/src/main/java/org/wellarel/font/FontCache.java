/*
 * Resolves font family names to java.awt.Font objects using font configuration property files,
 * which map lowercase font names (with " bold" and " italic" suffixes) to font file names.
 * configure loads a requested configuration, and optionally the built-in "java:/defaultfonts" one,
 * into a static map keyed by path; it also sets the ResourceCache that every later read goes
 * through. getFont tries each requested family through loadFont, then a generic-family substitute,
 * then the default configuration. loadFont records each parsed TrueType under "TT" plus the
 * lowercase font name in a soft-reference map, which getTrueType reads.
 */
package org.wellarel.font;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.wellarel.cache.ResourceCache;
import org.wellarel.cache.ResourceLocator;

public class FontCache {

    private static String configFileName = "pd4fonts.properties";

    /**
     * Appended to a directory path to form the key of that directory's configuration file.
     */
    public static String configPath = "/" + configFileName;

    /**
     * Maps a configuration path to its FontConfig. Entries are only added by loadConfigFile and
     * are removed only by clearCache.
     */
    private static Map configs = Collections.synchronizedMap(new HashMap());

    /**
     * When a path has an entry here, configure and getFont use the mapped value instead of the
     * path itself.
     */
    private static Map aliases = Collections.synchronizedMap(new HashMap());

    public static boolean debug;

    /**
     * Maps "TT" plus the lowercase font name to a SoftReference of the parsed TrueType, so the
     * garbage collector may drop entries; loadFont treats a cleared reference as a cache miss.
     */
    private static Map fontCache = Collections
            .synchronizedMap(new HashMap());

    private static ResourceCache resourceCache;

    public static boolean configure(String propF, ResourceCache resourceCache, boolean propDebug,
            boolean loadDefaultConfig) throws FileNotFoundException {
        FontCache.resourceCache = resourceCache;
        debug = propDebug;

        boolean result = true;
        // A null or blank path skips loading, and the result stays true.
        if (propF != null && propF.trim().length() > 0) {
            String alias = (String) aliases.get(propF);
            if (alias != null) {
                propF = alias;
            }
            FontConfig fc = (FontConfig) configs.get(propF);
            if (fc == null) {
                // The result reflects only the requested configuration; failure to load the
                // default configuration below is not reported.
                result = loadConfigFile(propF);
            }
        }
        if (loadDefaultConfig) {
            if (((FontConfig) configs.get("java:/defaultfonts")) == null) {
                loadConfigFile("java:/defaultfonts");
            }
        }

        return result;
    }


    /**
     * If path is an existing regular file, it is read directly; otherwise it is treated as a
     * directory, so "/opt/fonts" fetches "/opt/fonts/pd4fonts.properties" and "java:/defaultfonts"
     * fetches "java:/defaultfonts/pd4fonts.properties".
     */
    private static boolean loadConfigFile(String path) throws FileNotFoundException {
        FontConfig fc = new FontConfig();
        Properties p = new Properties();
        String key = path + FontCache.configPath;
        File propF = new File(path);
        if (propF.exists() && propF.isFile()) {
            key = path;
        } else if (path.endsWith(FontCache.configPath)) {
            System.out.println("TTF configuration file " + propF.getAbsolutePath()
                    + " does not exist");
            return false;
        }
        byte[] data = resourceCache.getObject(key, true);
        if (data != null && data.length > 0) {
            try {
                p.load(new ByteArrayInputStream(data));
            } catch (IOException ex) {
                throw new FileNotFoundException(path + FontCache.configPath
                        + " not found or not readable");
            } catch (NullPointerException ex) {
                throw new FileNotFoundException(path + FontCache.configPath
                        + " not found or not readable");
            }
            // Removed before the loop so it is not taken as a font name; it becomes the directory
            // fonts are loaded from.
            String fontDirLocation = p.getProperty("font.dir.location");
            if (fontDirLocation != null) {
                p.remove("font.dir.location");
                fc.fontDirLocation = fontDirLocation;
            }
            Enumeration enumer = p.keys();
            while (enumer.hasMoreElements()) {
                key = (String) enumer.nextElement();
                String val = (String) p.get(key);
                // Keys are lowercased because loadFont looks names up in lowercase.
                fc.fileNames.put(key.toLowerCase(), val);
            }
            // The first configuration stored for a path wins, so a concurrent load does not
            // replace it.
            if (configs.get(path) == null) {
                configs.put(path, fc);
            }
            return true;
        }
        // Missing or empty data stores nothing, so a later call tries to load again.
        return false;
    }

    /**
     * Example: families {"Arial"} with Font.BOLD gives generic family "Helvetica" and lookup key
     * "arial bold"; if that fails, the default sans-serif name from the resource cache is tried,
     * then the default configuration.
     */
    public static Font getFont(String fontConfigPath, String fontFamilies[], int style,
            int size, boolean propEmbed, boolean fallbackToDefaults) {

        String padFallback = null;

        if (fontConfigPath != null) {
            String alias = (String) aliases.get(fontConfigPath);
            if (alias != null) {
                fontConfigPath = alias;
            }
            FontConfig fc = (FontConfig) configs.get(fontConfigPath);
            if (fc != null) {
                if (fc.fontDirLocation != null) {
                    fontConfigPath = fc.fontDirLocation;
                }
                // Absolute paths become file URLs, so "/usr/fonts" becomes "file:/usr/fonts" and
                // "C:\fonts" becomes "file:C:\fonts". "java:" paths are left as they are.
                if (fontConfigPath.startsWith("/") || (fontConfigPath.length() > 2 && fontConfigPath.charAt(1) == ':')) {
                    fontConfigPath = "file:" + fontConfigPath;
                }

                Font font = null;
                if (fontFamilies != null && fontFamilies.length > 0) {
                    for (int i = 0; i < fontFamilies.length; i++) {
                        String fn = fontFamilies[i].trim().toLowerCase();
                        // The generic family comes from the first requested family that maps to
                        // one.
                        if (padFallback == null) {
                            padFallback = getGenericFamily(fn);
                        }
                        fn = applyStyle(style, fn);
                        // Names rejected in an earlier lookup made without fallback skip loadFont
                        // entirely.
                        if (fc.rejectedNames.contains(fn)) {
                            continue;
                        }
                        if (font == null) {
                            font = loadFont(fontConfigPath, fn, style, size, propEmbed, fc);
                            if (font != null) {
                                // A font made by Font.createFont has size 1, so the cached base
                                // font is copied at the requested size.
                                return font.deriveFont((float) size);
                            }
                        }
                        // Failed names are remembered only in lookups without fallback, such as
                        // the retry against the default configuration, so repeated misses there
                        // are not retried.
                        if (!fallbackToDefaults) {
                            fc.rejectedNames.add(fn);

                            if (debug) {
                                if (!fallbackToDefaults) {
                                    System.out.println("reject TTF lookup for: '" + fn + "'");
                                }
                            }
                        }
                    }
                }
                // With no recognizable family, the sans-serif default is used.
                if (padFallback == null) {
                    padFallback = "Helvetica";
                }
                String substitute = null;
                if ("Helvetica".equalsIgnoreCase(padFallback)) {
                    substitute = resourceCache.getDefaultSansSerif();
                } else if ("Times New Roman".equalsIgnoreCase(padFallback)) {
                    substitute = resourceCache.getDefaultSerif();
                } else if ("Courier New".equalsIgnoreCase(padFallback)) {
                    substitute = resourceCache.getDefaultMonospace();
                }
                // The substitute gets the same style suffix and is not checked against
                // rejectedNames.
                if (substitute != null) {
                    substitute = applyStyle(style, substitute);
                    font = loadFont(fontConfigPath, substitute, style, size, propEmbed, fc);
                    if (font != null) {
                        return font.deriveFont((float) size);
                    }
                }
            }
        }

        // Retries once with fallback off, which ends the recursion. The comparison uses
        // fontConfigPath after any replacement made above.
        if (fallbackToDefaults && !"java:/defaultfonts".equals(fontConfigPath)) {
            return getFont("java:/defaultfonts", fontFamilies, style, size, propEmbed,
                    false);
        }

        return null;
    }

    /**
     * Bold always comes before italic, e.g. BOLD|ITALIC gives "arial bold italic", so
     * configuration keys must use that order.
     */
    private static String applyStyle(int style, String fn) {
        if ((style & Font.BOLD) > 0) {
            fn += " bold";
        }
        if ((style & Font.ITALIC) > 0) {
            fn += " italic";
        }
        return fn;
    }

    /**
     * A Font cached in fc.fonts is reused only while its TrueType soft reference still holds;
     * otherwise the file is read and parsed again.
     */
    public static Font loadFont(String fontConfigPath, String fontName, int style, int size,
            boolean propEmbed, FontConfig fc) {
        String key = fontName.toLowerCase();
        Font font = (Font) fc.fonts.get(key);
        if (font != null) {
            SoftReference sr = (SoftReference) fontCache.get("TT" + font.getName().toLowerCase());
            if (sr != null && sr.get() != null) {
                return font;
            }
        }
        String src = (String) fc.fileNames.get(key);
        // Names not listed in the configuration return null without any read.
        if (src == null) {
            if (debug) {
                System.out.println("'" + key + "' is not in pd4fonts.properties file");
            }
            return null;
        }
        TrueType ttf = null;
        font = null;
        // location keeps a ".ttc_<index>" suffix for TrueType, while ttfPath names the collection
        // file actually read, e.g. "msgothic.ttc_1" reads ".../msgothic.ttc".
        String location = fontConfigPath + "/" + src;
        String ttfPath = fontConfigPath + "/" + stripTtcSuffix(src);
        try {
            byte[] data = resourceCache.getObject(ttfPath, true);
            if (data == null || data.length <= 0) {
                if (debug) {
                    System.out.println("can not find '" + key + "' at " + ttfPath);
                }
                return null;
            }
            ttf = new TrueType(data, location, resourceCache);
            // When PlatformCheck.test(5) is false, a font file reachable on disk is passed to
            // createFont directly rather than as bytes.
            if (!org.wellarel.svg.parser.paintutil.PlatformCheck.test(5)) {
                // try to create the font straight from a readable file on disk
                File f = null;
                URL url = null;
                if (location.startsWith("file:")) {
                    f = new File(location.substring(5));
                }
                // A "java:" location is looked up as a classpath resource in the context loader,
                // then ResourceLocator's loader, then this class's loader. It becomes a File only
                // when the URL has a non-empty path.
                if (location.startsWith("java:")) {
                    String locationJava = ResourceLocator.toResourcePath(location);
                    ClassLoader loader = Thread.currentThread().getContextClassLoader();
                    url = loader.getResource(locationJava);
                    if (url == null) {
                        url = ResourceLocator.class.getClassLoader().getResource(locationJava);
                    }
                    if (url == null) {
                        ClassLoader cl = FontCache.class.getClassLoader();
                        if (cl != null) {
                            url = cl.getResource(locationJava);
                        }
                    }
                    if (url != null && url.getPath().length() > 0) {
                        String path = url.getPath();
                        if (path.indexOf('%') >= 0) {
                            // Decoded so that escaped characters such as "%20" match the real file
                            // name; URLDecoder also turns '+' into a space.
                            path = URLDecoder.decode(path);
                        }
                        f = new File(path);
                    }
                    if (debug) {
                        if (f != null && url != null && f.exists() && f.canRead()
                                && !f.isDirectory()) {
                            System.out.println(location + " -> " + url.toString() + " -> "
                                    + f.toString());
                        }
                    }
                }
                if (f != null && f.exists() && f.canRead() && !f.isDirectory()) {
                    font = Font.createFont(Font.TRUETYPE_FONT, f);
                    String ttFontName = "TT" + font.getName().toLowerCase();
                    SoftReference sr = new SoftReference(ttf);
                    fontCache.put(ttFontName, sr);
                }
            }
            // Bytes already read serve as the source when no readable file was found.
            if (font == null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                font = Font.createFont(Font.TRUETYPE_FONT, bais);
                bais.close();
            }
            // Registered under the font's own name, which is the name getTrueType is queried with.
            String ttFontName = "TT" + font.getName().toLowerCase();
            SoftReference sr = new SoftReference(ttf);
            fontCache.put(ttFontName, sr);
        } catch (IOException e) {
            System.err.println("can not read '" + key + "' from " + ttfPath + ": "
                    + e.getMessage());
            return null;
        } catch (java.awt.FontFormatException e) {
            System.err.println("invalid font file '" + key + "' (" + ttfPath + "): "
                    + e.getMessage());
            e.printStackTrace();
            return null;
        }
        if (debug) {
            System.out.println("read '" + key + "' from " + ttfPath);
        }
        // Cached under the requested lowercase key, not under the font's own name.
        fc.fonts.put(key, font);
        return font;
    }


    public static TrueType getTrueType(String publicName) {
        // The name is matched case-insensitively. The result is null if the font was never loaded
        // or its TrueType has been reclaimed.
        SoftReference sr = (SoftReference) fontCache.get("TT" + publicName.toLowerCase());
        if (sr == null) {
            return null;
        }
        return (TrueType) sr.get();
    }

    /**
     * After this call, no configuration exists until configure runs again; the resource cache is
     * kept.
     */
    public static void clearCache() {
        fontCache.clear();
        configs.clear();
        aliases.clear();
    }

    /**
     * The order of tests matters: "sans" is checked before "serif", so "microsoft sans serif"
     * gives Helvetica, while "liberation serif" gives Times New Roman. Unmatched names give null.
     */
    public static String getGenericFamily(String pdFontName) {
        String fn = pdFontName.toLowerCase();
        if (fn.startsWith("sansserif") || fn.startsWith("helv") || fn.indexOf("sans") >= 0
                || fn.indexOf("arial") >= 0 || fn.indexOf("verdana") >= 0
                || fn.indexOf("calibri") >= 0 || fn.indexOf("trebuchet") >= 0 || fn.startsWith("tahoma")) {
            return "Helvetica";
        } else if (fn.indexOf("serif") >= 0 || fn.startsWith("times") || fn.startsWith("tms")
                || fn.startsWith("book") || fn.startsWith("palatino") || fn.startsWith("thames")
                || fn.startsWith("georgia") || fn.startsWith("lucida bright")
                || fn.startsWith("garamond")) {
            return "Times New Roman";
        } else if (fn.indexOf("monospace") >= 0 || fn.indexOf("courier") >= 0
                || fn.indexOf("typewriter") >= 0 || fn.startsWith("letter gothic")) {
            return "Courier New";
        }

        return null;
    }

    // cuts a "<name>.ttc_<index>" key down to the ".ttc" collection file name
    private static String stripTtcSuffix(String padFontKey) {
        // The lowercase copy is used only for searching; the returned prefix keeps the original
        // case, and x + 4 keeps ".ttc".
        String fk = padFontKey.toLowerCase();
        int x = fk.indexOf(".ttc_");
        if (x < 0) {
            return padFontKey;
        }
        return padFontKey.substring(0, x + 4);
    }


    /**
     * Per-configuration state: fileNames maps lowercase font names to file names in the font
     * directory, fonts caches loaded base fonts, and rejectedNames holds names that failed without
     * fallback.
     */
    private static class FontConfig {
        protected String fontDirLocation = null;

        protected Map fileNames = Collections.synchronizedMap(new HashMap());

        protected Map fonts = Collections.synchronizedMap(new HashMap());

        protected Set rejectedNames = Collections.synchronizedSet(new HashSet());
    }
}
