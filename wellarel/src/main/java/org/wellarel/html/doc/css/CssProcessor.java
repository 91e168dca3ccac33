/*
 * Turns stylesheets, inline style text and legacy HTML presentation attributes into style maps for
 * the document builder. The constructor parses the bundled default.css. Then parse and
 * parseFromUrl add more sheets, following @import rules through the ResourceCache, and register
 * each one in the StyleResolver held in styleContext. Callers walk the element tree with
 * pushElement and popElement and call resolveStyle for the element on top, which merges any style
 * attribute and returns the resolved properties. applyAttributes maps old attributes such as
 * bgcolor, border or font size onto CSS names, expandShorthand splits shorthand properties into
 * longhand CssValues, and value text is converted by toJavaValue and memoised in a static cache
 * that every instance shares.
 */
package org.wellarel.html.doc.css;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.wellarel.cache.ResourceCache;
import org.wellarel.css.CssProperty;
import org.wellarel.css.StyleResolver;
import org.wellarel.css.UrlValue;
import org.wellarel.css.LiteralValue;
import org.wellarel.css.DimensionValue;
import org.wellarel.css.ImportRule;
import org.wellarel.css.ValueList;
import org.wellarel.css.StyleSheetResult;
import org.wellarel.css.NumberValue;
import org.wellarel.css.ParseError;
import org.wellarel.css.StringValue;
import org.wellarel.css.CssParser;
import org.wellarel.css.StyleSheet;
import org.wellarel.css.CssValue;
import org.wellarel.css.ColorValue;
import org.wellarel.css.FunctionValue;
import org.wellarel.css.ImportantValue;
import org.wellarel.html.doc.ElementType;
import org.wellarel.html.doc.TagRegistry;
import org.wellarel.html.util.CacheMap;
import org.wellarel.pd4ml.npdf.PdfStreams;

/**
 * Resolves CSS for HTML elements: loads the bundled default.css, parses linked, imported and
 * inline sheets into one StyleResolver, and turns CSS values and legacy HTML attributes into Java
 * objects (Integer pixels, Color, CssUnits.Length, String, String[]).
 */
public class CssProcessor extends TagRegistry {

    /**
     * Shared by every instance and keyed by the raw value text alone, so whichever attribute first
     * converts a text such as "1" decides the result returned for that text from then on. The
     * synchronized wrapper makes each get and put atomic, but convertAndCache does them as two
     * separate calls, so two threads may convert the same text at once. CssCache.clearCache
     * empties it.
     */
    static Map valueCache = Collections.synchronizedMap(new CacheMap(10000));

    /**
     * Built in the constructor with the screen and print flags. It parses whole sheets, inline
     * style text and single values, and it holds the parse errors that getErrors returns.
     */
    private CssParser parser;

    /**
     * Each sheet is appended as soon as it parses, before its imports are followed. So here an
     * importing sheet comes before the sheets it imports, while in styleContext the order is the
     * reverse.
     */
    private Vector stylesheets;

    /**
     * Public resolver that collects the parsed sheets and inline styles and tracks the element
     * stack built by pushElement and popElement. resolveStyle reads its current node.
     */
    public StyleResolver styleContext;

    private boolean debug;

    /**
     * Supplies imported stylesheet bytes, the ignoreCSS check and the extra properties read by the
     * constructor. When it is null the import property is not read.
     */
    private ResourceCache resourceCache;

    /**
     * Stays -1 unless the constructor is given another value. Only a positive value changes the
     * point factor in toJavaValue.
     */
    private double dpi = -1.0;

    private HashSet includedUrls;

    private boolean importsDisabled;

    /**
     * An instance field that starts false, so each new processor reads and parses default.css in
     * its own constructor.
     */
    private boolean defaultLoaded;

    /**
     * Read only by the constructor. When it is true, default.css is not loaded.
     */
    private boolean skipDefault;

    /**
     * Passed to the CssParser and read by parseMediaTypes. When it is set, a screen entry in a
     * media list counts as always applying.
     */
    private boolean screenMedia;

    /**
     * Same role as screenMedia, for the print media name.
     */
    private boolean printMedia;

    private URL baseUrl;

    /**
     * Lower-case colour names mapped to packed RGB integers, which toJavaValue masks to 24 bits
     * and wraps in a Color. transparent is present with a null value, so colour lookups find
     * nothing for it while isNamedColor still accepts it.
     */
    public static HashMap colorNames = new HashMap();



    /**
     * Integer keys 1 to 7 mapped to Integer pixel sizes, filled in the static block below.
     */
    public static HashMap fontSizeTable = new HashMap();



    /**
     * Each value is either an Integer pixel size or a relative CssUnits.Length factor. The word
     * keys serve font-size keywords, and the signed keys serve the font size attribute.
     */
    public static HashMap sizeKeywords = new HashMap();

    /**
     * Snapshot of the colorNames keys, taken once the colour table is complete. isNamedColor scans
     * this array, so names added to colorNames later are not seen there.
     */
    private static String[] colorNameArray;



    static { // color names

        // Static field initializers run in textual order, so the three maps are new and empty when
        // this block runs and each table is filled once per class load.
        if (colorNames.isEmpty()) {

            colorNames.put("aliceblue", new Integer(15792383));

            colorNames.put("antiquewhite", new Integer(16444375));

            colorNames.put("aqua", new Integer(65535));

            colorNames.put("aquamarine", new Integer(8388564));

            colorNames.put("azure", new Integer(15794175));

            colorNames.put("beige", new Integer(16119260));

            colorNames.put("bisque", new Integer(16770244));

            colorNames.put("black", new Integer(0));

            colorNames.put("blanchedalmond", new Integer(16772045));

            colorNames.put("blue", new Integer(255));

            colorNames.put("blueviolet", new Integer(9055202));

            colorNames.put("brown", new Integer(10824234));

            colorNames.put("burlywood", new Integer(14596231));

            colorNames.put("cadetblue", new Integer(6266528));

            colorNames.put("chartreuse", new Integer(8388352));

            colorNames.put("chocolate", new Integer(13789470));

            colorNames.put("coral", new Integer(16744272));

            colorNames.put("cornflowerblue", new Integer(6591981));

            colorNames.put("cornsilk", new Integer(16775388));

            colorNames.put("crimson", new Integer(14423100));

            // cyan and aqua share one value, as do magenta and fuchsia. Both the gray and grey
            // spellings are listed, so either lookup works.
            colorNames.put("cyan", new Integer(65535));

            colorNames.put("darkblue", new Integer(139));

            colorNames.put("darkcyan", new Integer(35723));

            colorNames.put("darkgoldenrod", new Integer(12092939));

            colorNames.put("darkgray", new Integer(11119017));

            colorNames.put("darkgrey", new Integer(11119017));

            colorNames.put("darkgreen", new Integer(25600));

            colorNames.put("darkkhaki", new Integer(12433259));

            colorNames.put("darkmagenta", new Integer(9109643));

            colorNames.put("darkolivegreen", new Integer(5597999));

            colorNames.put("darkorange", new Integer(16747520));

            colorNames.put("darkorchid", new Integer(10040012));

            colorNames.put("darkred", new Integer(9109504));

            colorNames.put("darksalmon", new Integer(15308410));

            colorNames.put("darkseagreen", new Integer(9419919));

            colorNames.put("darkslateblue", new Integer(4734347));

            colorNames.put("darkslategray", new Integer(3100495));

            colorNames.put("darkslategrey", new Integer(3100495));

            colorNames.put("darkturquoise", new Integer(52945));

            colorNames.put("darkviolet", new Integer(9699539));

            colorNames.put("deeppink", new Integer(16716947));

            colorNames.put("deepskyblue", new Integer(49151));

            colorNames.put("dimgray", new Integer(6908265));

            colorNames.put("dimgrey", new Integer(6908265));

            colorNames.put("dodgerblue", new Integer(2003199));

            colorNames.put("firebrick", new Integer(11674146));

            colorNames.put("floralwhite", new Integer(16775920));

            colorNames.put("forestgreen", new Integer(2263842));

            colorNames.put("fuchsia", new Integer(16711935));

            colorNames.put("gainsboro", new Integer(14474460));

            colorNames.put("ghostwhite", new Integer(16316671));

            colorNames.put("gold", new Integer(16766720));

            colorNames.put("goldenrod", new Integer(14329120));

            colorNames.put("gray", new Integer(8421504));

            colorNames.put("grey", new Integer(8421504));

            colorNames.put("green", new Integer(32768));

            colorNames.put("greenyellow", new Integer(11403055));

            colorNames.put("honeydew", new Integer(15794160));

            colorNames.put("hotpink", new Integer(16738740));

            colorNames.put("indianred", new Integer(13458524));

            colorNames.put("indigo", new Integer(4915330));

            colorNames.put("ivory", new Integer(16777200));

            colorNames.put("khaki", new Integer(15787660));

            colorNames.put("lavender", new Integer(15132410));

            colorNames.put("lavenderblush", new Integer(16773365));

            colorNames.put("lawngreen", new Integer(8190976));

            colorNames.put("lemonchiffon", new Integer(16775885));

            colorNames.put("lightblue", new Integer(11393254));

            colorNames.put("lightcoral", new Integer(15761536));

            colorNames.put("lightcyan", new Integer(14745599));

            colorNames.put("lightgoldenrodyellow", new Integer(16448210));

            colorNames.put("lightgray", new Integer(13882323));

            colorNames.put("lightgrey", new Integer(13882323));

            colorNames.put("lightgreen", new Integer(9498256));

            colorNames.put("lightpink", new Integer(16758465));

            colorNames.put("lightsalmon", new Integer(16752762));

            colorNames.put("lightseagreen", new Integer(2142890));

            colorNames.put("lightskyblue", new Integer(8900346));

            colorNames.put("lightslategray", new Integer(7833753));

            colorNames.put("lightslategrey", new Integer(7833753));

            colorNames.put("lightsteelblue", new Integer(11584734));

            colorNames.put("lightyellow", new Integer(16777184));

            colorNames.put("lime", new Integer(65280));

            colorNames.put("limegreen", new Integer(3329330));

            colorNames.put("linen", new Integer(16445670));

            colorNames.put("magenta", new Integer(16711935));

            colorNames.put("maroon", new Integer(8388608));

            colorNames.put("mediumaquamarine", new Integer(6737322));

            colorNames.put("mediumblue", new Integer(205));

            colorNames.put("mediumorchid", new Integer(12211667));

            colorNames.put("mediumpurple", new Integer(9662680));

            colorNames.put("mediumseagreen", new Integer(3978097));

            colorNames.put("mediumslateblue", new Integer(8087790));

            colorNames.put("mediumspringgreen", new Integer(64154));

            colorNames.put("mediumturquoise", new Integer(4772300));

            colorNames.put("mediumvioletred", new Integer(13047173));

            colorNames.put("midnightblue", new Integer(1644912));

            colorNames.put("mintcream", new Integer(16121850));

            colorNames.put("mistyrose", new Integer(16770273));

            colorNames.put("moccasin", new Integer(16770229));

            colorNames.put("navajowhite", new Integer(16768685));

            colorNames.put("navy", new Integer(128));

            colorNames.put("oldlace", new Integer(16643558));

            colorNames.put("olive", new Integer(8421376));

            colorNames.put("olivedrab", new Integer(7048739));

            colorNames.put("orange", new Integer(16753920));

            colorNames.put("orangered", new Integer(16729344));

            colorNames.put("orchid", new Integer(14315734));

            colorNames.put("palegoldenrod", new Integer(15657130));

            colorNames.put("palegreen", new Integer(10025880));

            colorNames.put("paleturquoise", new Integer(11529966));

            colorNames.put("palevioletred", new Integer(14184595));

            colorNames.put("papayawhip", new Integer(16773077));

            colorNames.put("peachpuff", new Integer(16767673));

            colorNames.put("peru", new Integer(13468991));

            colorNames.put("pink", new Integer(16761035));

            colorNames.put("plum", new Integer(14524637));

            colorNames.put("powderblue", new Integer(11591910));

            colorNames.put("purple", new Integer(8388736));

            colorNames.put("red", new Integer(16711680));

            colorNames.put("rosybrown", new Integer(12357519));

            colorNames.put("royalblue", new Integer(4286945));

            colorNames.put("saddlebrown", new Integer(9127187));

            colorNames.put("salmon", new Integer(16416882));

            colorNames.put("sandybrown", new Integer(16032864));

            colorNames.put("seagreen", new Integer(3050327));

            colorNames.put("seashell", new Integer(16774638));

            colorNames.put("sienna", new Integer(10506797));

            colorNames.put("silver", new Integer(12632256));

            colorNames.put("skyblue", new Integer(8900331));

            colorNames.put("slateblue", new Integer(6970061));

            colorNames.put("slategray", new Integer(7372944));

            colorNames.put("slategrey", new Integer(7372944));

            colorNames.put("snow", new Integer(16775930));

            colorNames.put("springgreen", new Integer(65407));

            colorNames.put("steelblue", new Integer(4620980));

            colorNames.put("tan", new Integer(13808780));

            colorNames.put("teal", new Integer(32896));

            colorNames.put("thistle", new Integer(14204888));

            colorNames.put("tomato", new Integer(16737095));

            colorNames.put("turquoise", new Integer(4251856));

            colorNames.put("violet", new Integer(15631086));

            colorNames.put("wheat", new Integer(16113331));

            colorNames.put("white", new Integer(16777215));

            // System colour names such as windowtext and window are ordinary entries, so they
            // resolve to fixed colours like any other name.
            colorNames.put("windowtext", new Integer(0));

            colorNames.put("window", new Integer(16777215));

            colorNames.put("whitesmoke", new Integer(16119285));

            colorNames.put("yellow", new Integer(16776960));

            colorNames.put("yellowgreen", new Integer(10145074));

            // A null value. colorNames.get returns null for it just as for an unknown name, so
            // toJavaValue returns the text "transparent" rather than a Color.
            colorNames.put("transparent", null);

            // Built after the last put, so its length counts every name, transparent included.
            colorNameArray = new String[colorNames.size()];

            int i = 0;

            for (Iterator names = colorNames.keySet().iterator(); names.hasNext(); ) {

                colorNameArray[i++] = (String) names.next();

            }

        }



        // <font size=''>

        if (fontSizeTable.isEmpty()) {

            // Maps legacy font size attribute values 1 to 7 to pixel sizes. applyAttributes
            // clamps values outside 1 to 7 to these two ends.
            fontSizeTable.put(new Integer(1), new Integer(10));

            fontSizeTable.put(new Integer(2), new Integer(13));

            fontSizeTable.put(new Integer(3), new Integer(16));

            fontSizeTable.put(new Integer(4), new Integer(18));

            fontSizeTable.put(new Integer(5), new Integer(24));

            fontSizeTable.put(new Integer(6), new Integer(32));

            fontSizeTable.put(new Integer(7), new Integer(48));

        }



        if (sizeKeywords.isEmpty()) {

            // The seven size keywords give the same pixel values as font sizes 1 to 7, so
            // font-size: small and a font size of 3 both give 16.
            sizeKeywords.put("xx-small", new Integer(10));

            sizeKeywords.put("x-small", new Integer(13));

            sizeKeywords.put("small", new Integer(16));

            sizeKeywords.put("medium", new Integer(18));

            sizeKeywords.put("large", new Integer(24));

            sizeKeywords.put("x-large", new Integer(32));

            sizeKeywords.put("xx-large", new Integer(48));

            // larger and smaller are relative factors, equal to +1 and -1. For them toJavaValue
            // returns a CssUnits.Length instead of pixels.
            sizeKeywords.put("larger", new CssUnits.Length(1.17d, true));

            sizeKeywords.put("smaller", new CssUnits.Length(0.83d, true));

            // The signed keys are matched as exact strings, so "+01" or "+ 1" finds nothing even
            // though it means the same step.
            sizeKeywords.put("-2", new CssUnits.Length(0.65d, true));



            sizeKeywords.put("-1", new CssUnits.Length(0.83d, true));

            sizeKeywords.put("+1", new CssUnits.Length(1.17d, true));

            sizeKeywords.put("+2", new CssUnits.Length(1.5d, true));

            sizeKeywords.put("+3", new CssUnits.Length(2.0d, true));

            sizeKeywords.put("+4", new CssUnits.Length(3.0d, true));

        }

    }



    /**
     * The screen and print flags decide which media-specific rules the parser keeps and which
     * media names parseMediaTypes treats as always applying.
     */
    public CssProcessor(ResourceCache res, boolean debug, double dpi, boolean screen, boolean print) {

        this.dpi = dpi;

        this.debug = debug;

        this.resourceCache = res;

        this.screenMedia = screen;

        this.printMedia = print;

        // The import directive is read only when a ResourceCache with extra properties is given.
        // Any value other than "disable" leaves imports on.
        if (res != null && res.getExtraProperties() != null) {

            String disableImports = res.getExtraProperties().getProperty("pd4ml.css.import.directive", "enable");

            if ("disable".equals(disableImports)) {

                importsDisabled = true;

            }

        }

        // parser, stylesheets and styleContext are assigned before default.css is read. A failure
        // while reading or parsing the default sheet therefore still leaves a processor with an
        // empty resolver; only the exception message is printed.
        try {

            parser = new CssParser(screen, print);

            parser.setValueFilter(new StyleValueFilter(this));



            stylesheets = new Vector();

            styleContext = new StyleResolver();



            if (!skipDefault && !defaultLoaded) {

                // getResourceAsStream looks for default.css in this class's package. If the file
                // is absent the stream is null, the read below throws, and control ends in the
                // catch.
                InputStream def = getClass().getResourceAsStream("default.css");

                ByteArrayOutputStream rcache = new ByteArrayOutputStream();

                byte[] dbb = new byte[1024];

                int len = 0;

                // Copies the stream in 1024-byte blocks. new String then decodes the bytes with
                // the platform default charset.
                while ((len = def.read(dbb)) != -1) {

                    rcache.write(dbb, 0, len);

                }

                def.close();

                // Passing ":0" as rcache keeps the default sheet out of includedUrls. It is
                // registered with a null media set, the same value parseMediaTypes gives for all.
                parse(new String(rcache.toByteArray()), new URL("file:."), null, ":0");

                defaultLoaded = true;

            }

        } catch (Exception ex) {

            System.err.println(ex.getMessage());

        }

    }



    public void setBase(URL baseUrl) {

        this.baseUrl = baseUrl;

    }



    /**
     * Calls parse with no media set and a null rcache, so the base URL goes through the loop
     * check. The first argument is the CSS text itself, and baseUrl locates it.
     */
    public boolean parseFromUrl(String url, URL baseUrl, String media) throws IOException {

        return parse(url, baseUrl, null, media);

    }



    /**
     * The first argument holds the CSS text, read through a StringReader. base gives the sheet's
     * location for the loop check and for resolving imports. Returns false when the base was
     * already seen or the parser gives no sheet, and true otherwise, even when an import fails.
     */
    public boolean parse(String url, URL base, Set mediaSet, String rcache) throws IOException {

        String baseUrl = base.toString();

        StyleSheet sheet;

        long started = System.currentTimeMillis();

        // Only a null rcache takes part in loop detection; the constructor passes ":0" for
        // default.css. The check compares string forms, so two spellings of one address count as
        // different sheets.
        if (rcache == null) {

            if (includedUrls == null) {

                includedUrls = new HashSet();

            }

            if (includedUrls.contains(baseUrl)) {

                debugLog("looping inclusions found: " + baseUrl.toString());

                return false;

            }

            includedUrls.add(baseUrl);

        }



        parser.setBaseUrl(baseUrl);

        sheet = parser.parseReader(new StringReader(url));

        // A null sheet returns false before anything is registered. By then the base is already in
        // includedUrls, so a retry with the same base is refused too.
        if (sheet == null) {

            return false;

        }



        stylesheets.add(sheet);

        // importsDisabled is part of the loop condition, so when it is set no rule is looked at at
        // all. Imports that are read, unreadable or have no sheet are removed from the sheet; the
        // others stay in it.
        for (Iterator rules = sheet.getRules(); !importsDisabled && rules.hasNext(); ) {

            Object o = rules.next();

            if (o instanceof ImportRule) {

                ImportRule im = (ImportRule) o;

                // An import whose sheet field is null is dropped without fetching anything.
                if (im.sheet == null) {

                    rules.remove();

                } else if (baseUrl.indexOf("java:") < 0

                        && !resourceCache.ignoreCSS(im.url, debug)) {

                    // Reached only when the importing base has no java: in it and ignoreCSS
                    // returns false for the import. Otherwise the rule stays in the sheet
                    // untouched.
                    debugLog("@import stylesheet from " + im.url);

                    try {

                        URL myUrl = new URL(baseUrl);

                        URL importedUrl = new URL(myUrl, im.url);

                        URL oldBaseUrl = this.baseUrl;

                        // The fallback base points at the imported sheet while it is read. After a
                        // successful parse it is restored, so later url() values of this sheet use
                        // its own base again.
                        setBase(importedUrl);

                        byte[] text = resourceCache.getObject(importedUrl.toString(), im.url, false, false, true);

                        if (text == null || text.length == 0) {

                            debugLog("can not read " + im.url);

                            // An empty or unreadable import is dropped and the base URL is not
                            // restored. The earlier setBase(importedUrl) stays in effect.
                            rules.remove();

                            continue;

                        }

                        // Recursion: the imported text is parsed with its own URL as base and a
                        // null media set, so its own imports are followed in turn and its URL
                        // joins includedUrls. It reaches styleContext before the current sheet,
                        // which is added only after this loop.
                        parseFromUrl(new String(text), importedUrl, null);

                        setBase(oldBaseUrl);

                        rules.remove();

                        continue;

                    } catch (Throwable t) {

                        // When anything in this import throws, the error is printed and the rule
                        // stays in the sheet. this.baseUrl is left at whatever setBase last set.
                        if (debug) {

                            System.out.println("stylesheet '" + im.url + "' parsing failed [" + (System.currentTimeMillis() - started) + "ms]");

                            t.printStackTrace();

                        }

                        System.err.println("processing " + im.url);

                        t.printStackTrace(System.err);

                    }

                }

            }

        }



        // Registered only after all imports, so imported sheets reach the resolver first. mediaSet
        // is passed as given, which is null for the default sheet and for imports.
        styleContext.addStyleSheet(sheet, mediaSet);



        if (debug && baseUrl.toString().indexOf("addStyle[") < 0) {

        }



        return true;

    }



    /**
     * The text goes through PdfStreams.prepareStyle before parsing and is handed to styleContext
     * as an inline style. The method always returns true, and parse errors are left in the parser
     * for getErrors.
     */
    public boolean parseInlineStyle(String css) {

        css = PdfStreams.prepareStyle(css);

        StyleSheetResult sheet = parser.parseStyleSheet(css);

        styleContext.addInlineStyle(sheet);

        return true;

    }



    /**
     * Null SAX attributes give an empty attribute set, and the element's toString is used as its
     * name with an empty namespace. Each call needs a matching popElement, since resolveStyle
     * reads whatever node is current.
     */
    public void pushElement(ElementType element, Attributes atts) {

        org.wellarel.css.util.ElementAttributes attr = null;

        if (atts == null) {

            attr = new org.wellarel.css.util.EmptyElementAttributes();

        } else {

            attr = new org.wellarel.css.util.SaxElementAttributes(atts);

        }

        styleContext.startElement("", element.toString(), attr);

    }



    public void popElement() {

        styleContext.endElement();

    }



    /**
     * Call between pushElement and popElement of the element being styled. A non-null style is
     * parsed first as an inline style; in debug mode its parse errors are printed with the style
     * text and then cleared, so they are not reported again.
     */
    public HashMap resolveStyle(String style) {

        if (style != null) {

            parseInlineStyle(style);

            if (debug) {

                Iterator errors = getErrors();

                if (errors != null && errors.hasNext()) {

                    while (errors.hasNext()) {

                        ParseError err = (ParseError) errors.next();

                        System.out.println("CSS: " + err.describe("attribute style=\"" + style + "\""));

                    }

                    parser.clearErrors();

                }

            }

        }

        // Only ImportantValue entries are converted to Java objects here. Every other entry keeps
        // the CssValue form the resolver stores.
        StyleSheetResult result = styleContext.getCurrentNode().getStyle().getResult();

        HashMap map = new HashMap();

        Iterator names = result.keys();

        while (names.hasNext()) {

            String name = (String) names.next();

            Object value = result.get(name);

            if (value instanceof ImportantValue) {

                value = toJavaValue(name, (ImportantValue) value);

            }

            // pd4ml-visibility and pd4ml-display win over the plain properties whatever order the
            // keys come in. The pd4ml form always writes the plain key, while the plain form
            // writes only when that key is still empty. If visibility comes first,
            // pd4ml-visibility overwrites it; if pd4ml-visibility comes first, visibility is
            // skipped.
            if (name.equals("pd4ml-visibility")) {

                map.put("visibility", value);

            } else if (!(name.equals("visibility") && map.get("visibility") != null)) {

                if (name.equals("pd4ml-display")) {

                    map.put("display", value);

                } else if (!(name.equals("display") && map.get("display") != null)) {

                    map.put(name, value);

                }

            }

        }

        return map;

    }



    /**
     * Returns null for a null line, or as soon as any entry is all or pdf, screen while
     * screenMedia is set, or print while printMedia is set. Otherwise it returns the other entry
     * names with their case kept, or null if none are left. With printMedia set, "handheld, print"
     * gives null even though handheld is listed.
     */
    public HashSet parseMediaTypes(String line) {

        if (line == null) {

            return null;

        }

        HashSet set = new HashSet();

        StringTokenizer parser = new StringTokenizer(line, ",");

        while (parser.hasMoreTokens()) {

            String media = parser.nextToken().trim();

            // trim removes only characters up to U+0020, so this loop also skips other leading
            // characters that Character.isWhitespace accepts.
            int i = 0;

            while (i < media.length() && Character.isWhitespace(media.charAt(i))) {

                i++;

            }

            if (i > 0) {

                media = media.substring(i);

            }

            if (media.equalsIgnoreCase("all") || media.equalsIgnoreCase("pdf")) {

                return null;

            }

            if (screenMedia && media.equalsIgnoreCase("screen")) {

                return null;

            }

            if (printMedia && media.equalsIgnoreCase("print")) {

                return null;

            }

            set.add(media);

        }

        if (set.isEmpty()) {

            set = null;

        }

        return set;

    }



    /**
     * Converts a parsed CSS value to a Java object for attr. Lengths become Integer pixels,
     * relative lengths become CssUnits.Length, colours become java.awt.Color, font-family lists become
     * String[], and anything unmatched falls back to toString. A null value returns null.
     */
    public final Object toJavaValue(String attr, CssValue value) {

        if (value == null) {

            return null;

        }



        // Multiplier for absolute units. The default is 1.35; with a positive dpi it becomes
        // 1/dpi (dpi is the page scale, points per pixel), e.g. dpi 2 gives 0.5, so 12pt becomes 6
        // pixels.
        double pointFactor = 1.35d;

        if (dpi > 0) {

            // scale back

            pointFactor = 1d / dpi;

        }



        // Unwrapped before every other check, so a value marked !important converts the same way
        // as its plain form.
        if (value instanceof ImportantValue) {

            value = ((ImportantValue) value).getValue();

        }



        // Any attribute whose name starts with border, not only the widths, has thin, medium and
        // thick mapped to numbers first. border-top-width: medium thus becomes Integer 4 through
        // the NumberValue branch.
        if (attr.startsWith("border")) {

            value = normalizeBorderWidth(value);

        }



        // A ValueList is converted only for font-family and font. For any other attribute it falls
        // through to the toString at the end.
        if (value instanceof ValueList) {

            if ("font-family".equals(attr) || "font".equals(attr)) {

                return splitValues(value);

            }

        } else if (value instanceof FunctionValue) {

            FunctionValue fv = (FunctionValue) value;

            // rotate gives a Double in turns. Degrees, gradians and radians are reduced with the
            // remainder operator, which keeps the sign: 450deg gives 0.25 and -90deg gives -0.25.
            // A plain number counts as degrees, a turn value is kept unreduced so 1.5turn stays
            // 1.5, and other units give 0.
            if ("rotate".equals(fv.functionName) && fv.arguments.length == 1) {

                double angle = 0;

                if (fv.arguments[0] instanceof NumberValue) {

                    angle = ((NumberValue) fv.arguments[0]).getNumber().doubleValue();

                    angle = angle % 360;

                    angle = angle / 360; // convert to turn

                } else if (fv.arguments[0] instanceof DimensionValue) {

                    DimensionValue dv = (DimensionValue) fv.arguments[0];

                    String unit = dv.getUnit();

                    if ("deg".equals(unit)) {

                        angle = dv.getValue();

                        angle = angle % 360;

                        angle = angle / 360; // convert to turn

                    } else if ("rad".equals(unit)) {

                        angle = dv.getValue();

                        // 6.283185 is one turn in radians to six decimals, so 3.14159rad gives
                        // about 0.5.
                        angle = angle % 6.283185;

                        angle = angle / 6.283185; // convert to turn

                    } else if ("grad".equals(unit)) {

                        angle = dv.getValue();

                        angle = angle % 400;

                        angle = angle / 400; // convert to turn

                    } else if ("turn".equals(unit)) {

                        angle = dv.getValue();

                    }

                }

                return new Double(angle);

            } else if ("rgb".equals(fv.functionName) && fv.arguments.length == 3) {

                int[] rgb = new int[3];

                for (int i = 0; i < 3; i++) {

                    CssValue color = fv.arguments[i];

                    if (color instanceof NumberValue) {

                        int c = 0;

                        Number n = ((NumberValue) color).getNumber();

                        c = n.intValue();

                        c = Math.max(0, c);

                        c = Math.min(c, 255);

                        rgb[i] = c;

                    } else {

                        rgb[i] = 0;

                    }

                }

                return new Color(rgb[0], rgb[1], rgb[2]);

            } else if ("rgba".equals(fv.functionName) && fv.arguments.length == 4) {

                // The three colour channels follow the same rules as rgb above.
                int[] rgb = new int[3];

                for (int i = 0; i < 3; i++) {

                    CssValue color = fv.arguments[i];

                    if (color instanceof NumberValue) {

                        int c = 0;

                        Number n = ((NumberValue) color).getNumber();

                        c = n.intValue();

                        c = Math.max(0, c);

                        c = Math.min(c, 255);

                        rgb[i] = c;

                    } else {

                        rgb[i] = 0;

                    }

                }

                // Alpha defaults to 255, so an rgba whose fourth argument is exactly 1 or not a
                // number gives an opaque colour. 0.5 gives 128. Values are clamped to 0..255.
                int alpha = 255;

                CssValue color = fv.arguments[3];

                if (color instanceof NumberValue) {

                    double d = ((NumberValue) color).getNumber().doubleValue();

                    if (d != 1.0) {

                        alpha = Math.min(255, Math.max(0, (int) (d * 255.0d + 0.5d)));

                    }

                }

                return new Color(rgb[0], rgb[1], rgb[2], alpha);

            }

        } else if (value instanceof LiteralValue) {

            // A literal is returned as its text.
            return value.toString();

        } else if (value instanceof DimensionValue) {

            DimensionValue dim = (DimensionValue) value;

            String unit = dim.getUnit();

            // px is truncated, not rounded: 12.9px gives 12.
            if ("px".equals(unit)) {

                return new Integer((int) dim.getValue());

            } else if ("rem".equals(unit)) {

                return new CssUnits.Length(dim.getValue(), true);

            } else if ("em".equals(unit)) {

                return new CssUnits.Length(dim.getValue(), true);

            } else if ("ex".equals(unit)) {

                return new CssUnits.Length(dim.getValue() / 2, true);

            } else if ("%".equals(unit)) {

                // Percentages are the only non-relative CssUnits.Length: 50% gives 0.5 with relative
                // false.
                return new CssUnits.Length(dim.getValue() / 100d, false);

            } else {

                // Absolute units are turned into points, multiplied by pointFactor and rounded
                // half up. With the default factor, 1in gives 72 times 1.35 plus 0.5 = 97.7, so
                // 97, and 10mm gives 10 times 2.835 times 1.35 plus 0.5, about 38.77, so 38. Units
                // not listed, such as vw, fall through to toString.
                if ("cm".equals(unit)) {

                    return new Integer((int) (dim.getValue() * 10d * 2.835d * pointFactor + 0.5d));

                } else if ("mm".equals(unit)) {

                    return new Integer((int) (dim.getValue() * 2.835d * pointFactor + 0.5d));

                } else if ("in".equals(unit)) {

                    return new Integer((int) (dim.getValue() * 72d * pointFactor + 0.5d));

                } else if ("pt".equals(unit)) {

                    // 12pt gives 12 times 1.35 plus 0.5 = 16.7, so 16. A nonzero size that rounds
                    // to 0, such as 0.2pt, is raised to 1 pixel.
                    int n = (int) ((dim.getValue()) * pointFactor + 0.5d);

                    if (n == 0 && dim.getValue() != 0.0) {

                        n = 1;

                    }

                    return new Integer(n);

                } else if ("pa".equals(unit) || "pc".equals(unit)) {

                    // pa and pc both count as 12 points, so 1pc gives 16 with the default factor.
                    return new Integer((int) (dim.getValue() * 12d * pointFactor + 0.5d));

                }

            }

        } else if (value instanceof CssProperty) {

            // A colour name is checked first for every attribute, so even font-family: navy
            // becomes a Color. transparent maps to null and ends as plain text at the end of this
            // branch.
            CssProperty key = (CssProperty) value;

            Integer colorKey = (Integer) colorNames.get((key.toString() == null ? "" : key.toString().toLowerCase()));

            if (colorKey != null) {

                return new Color(colorKey.intValue() & 0xffffff);

            } else if (attr.equals("font-size")) {

                String sss = key.toString().toLowerCase();

                // Only the nine size keywords are looked up here. Other words such as inherit fall
                // through to the later checks and end as their text.
                if (sss.equals("xx-small") || sss.equals("x-small") || sss.equals("small") || sss.equals("medium") || sss.equals("large") || sss.equals("x-large") || sss.equals("xx-large") || sss.equals("larger") || sss.equals("smaller")) {

                    return sizeKeywords.get(sss);

                }

            }

            if (attr.equals("font-weight")) {

                String sss = key.toString().toLowerCase();

                // bolder becomes bold. lighter and every other word are returned lower-cased, so
                // lighter stays lighter rather than becoming a weight.
                if (sss.equalsIgnoreCase("bolder")) {

                    return "bold";

                } else {

                    return sss;

                }

            }

            if (attr.equals("font-style")) {

                String sss = key.toString().toLowerCase();

                return sss;

            }

            return key.toString();

        } else if (value instanceof NumberValue) {

            Number number = ((NumberValue) value).getNumber();

            // A unitless line-height is a relative factor: 1.5 gives CssUnits.Length(1.5, true).
            if ("line-height".equals(attr)) {

                return new CssUnits.Length(number.floatValue(), true);

            }

            // Numeric weights split at 500: 600 gives bold and 500 gives normal.
            if (attr.equals("font-weight")) {

                if (number.intValue() > 500) {

                    return "bold";

                } else {

                    return "normal";

                }

            }

            // Fractions are truncated to an Integer as well (1.5 gives 1): a Double in a width is
            // read as a percentage fraction by the table layout.
            if (number.intValue() == (int) number.doubleValue()) {

                return new Integer(number.intValue());

            } else {

                return new Double(number.doubleValue());

            }

        } else if (value instanceof StringValue) {

            // A string value that names a colour also becomes a Color. Otherwise the content from
            // getString is returned.
            StringValue key = (StringValue) value;

            Integer colorKey = (Integer) colorNames.get((key.getString() == null ? "" : key.getString().toLowerCase()));

            if (colorKey != null) {

                return new Color(colorKey.intValue() & 0xffffff);

            }

            return key.getString();

        } else if (value instanceof ColorValue) {

            // The rgb field goes to Color(int), which ignores any alpha bits, so the colour is
            // opaque.
            ColorValue color = (ColorValue) value;

            return new Color(color.rgb);

        } else if (value instanceof UrlValue) {

            try {

                UrlValue url = (UrlValue) value;

                // The value's own base wins over the processor's. With neither base only an
                // absolute path forms a URL, and a MalformedURLException returns the raw path.
                URL myBaseUrl = (url.getBaseUrl() != null ? url.getBaseUrl() : baseUrl);

                URL u = new URL(myBaseUrl, url.getPath());

                return u.toExternalForm();

            } catch (MalformedURLException mue) {

                return ((UrlValue) value).getPath();

            }

        } else {

            // This is debug output only; the value still falls through and is returned as its
            // text.
            debugLog("unexpected CSS value type: " + value.getClass().getName());

        }

        // Reached by every branch above that does not return itself: a ValueList outside fonts, an
        // unknown function or unit, and unmatched value types.
        return value.toString();

    }



    /**
     * Removes one pair of double quotes when only whitespace precedes the first one, so ' "Times
     * New Roman"' gives Times New Roman. Text before the quote, as in a"b", or a missing closing
     * quote returns the input unchanged, leading whitespace included. Single quotes are left
     * alone.
     */
    public static String stripQuotes(String face) {

        int openQuote = 0;

        if ((openQuote = face.indexOf("\"")) >= 0) {

            for (int i = 0; i < openQuote; i++) {

                if (!Character.isWhitespace(face.charAt(i))) {

                    return face;

                }

            }

            int closeQuote = 0;

            if ((closeQuote = face.indexOf("\"", openQuote + 1)) > 0) {

                face = face.substring(openQuote + 1, closeQuote);

            }

        }

        return face;

    }



    /**
     * Converts through the shared value cache, passing false as the third argument of
     * convertAndCache.
     */
    private final Object lookupValue(String attr, String value) {

        return convertAndCache(attr, value, false);

    }



    /**
     * A cache hit returns before any parsing. Null results are stored too, but get cannot tell
     * them from a miss, so a text that converts to null is parsed again on each call. In debug
     * mode parse errors are printed with the attribute name, and with the converted value when
     * there is one; they are not cleared here.
     */
    private Object convertAndCache(String attr, String value, boolean add_em) {

        Object cachedValue = valueCache.get(value);

        if (cachedValue != null) {

            return cachedValue;

        }

        Object newValue = toJavaValue(attr, parser.parseValue(value));



        if (debug) {

            Iterator errors = getErrors();

            if (errors != null && errors.hasNext()) {

                while (errors.hasNext()) {

                    ParseError err = (ParseError) errors.next();

                    if (newValue == null) {

                        System.out.println("CSS: " + err.describe("attribute " + attr));

                    } else {

                        System.out.println("CSS: " + err.describe("attribute " + attr + "=\"" + newValue + "\""));

                    }

                }

            }

        }

        valueCache.put(value, newValue);

        return newValue;

    }



    /**
     * Branches run in order and most end with continue, so the first one that matches decides
     * where a key goes. Converted values come from lookupValue, while text, links and script
     * attributes are kept raw. A null or empty map is returned as it is, except for th, which gets
     * a new map.
     */
    public final HashMap applyAttributes(ElementType tag, HashMap attributes) {

        if (attributes == null || attributes.isEmpty()) {

            if (tag == TH) {

                HashMap m = new HashMap(1);

                m.put("text-align", "center");

                return m;

            }

            return attributes;

        }

        HashMap result = new HashMap(attributes.size());

        for (Iterator it = attributes.keySet().iterator(); it.hasNext(); ) {

            String key = (String) it.next();

            String value = (String) attributes.get(key);

            // Empty values are copied before any tag rule runs, so an empty attribute keeps its
            // own name and is never renamed, converted or dropped.
            if (value.length() == 0) {

                result.put(key, value);

                continue;

            }

            // link elements keep only name and href. Every other attribute on them is dropped.
            if (tag == linkTag) {

                if (key.equals("name")) {

                    result.put("name", value);

                }

                if (key.equals("href")) {

                    result.put("href", value);

                }

                continue;

            }

            // Hyperlinks and pd4ml anchor elements keep all attributes. href, name and title are also
            // copied under pd4ml-anchor keys, and href is trimmed.
            if (tag == hyperlinkTag || tag == PD4ML_ANCHOR) {

                if (key.equals("href")) {

                    result.put("pd4ml-anchor-href", value.trim());

                }

                if (key.equals("name")) {

                    result.put("pd4ml-anchor-name", value);

                }

                if (key.equals("title")) {

                    result.put("pd4ml-anchor-title", value);

                }

                // color is the one anchor attribute that is converted, giving a Color for a colour
                // name or # value.
                if (key.equals("color")) {

                    result.put("color", lookupValue(key, value));

                    continue;

                }

                result.put(key, value);

                continue;

            }

            // On every tag reaching this point title is kept raw here, so the later id, alt and
            // title branch never sees it.
            if (key.equals("title")) {

                result.put("title", value);

                continue;

            }

            // Because && binds tighter than ||, the LI check applies only to value. content,
            // onclick, action and onsubmit are copied raw for every tag.
            if (key.equals("value") && tag != LI || key.equals("content") || key.equals("onclick") || key.equals("action") || key.equals("onsubmit")) {

                result.put(key, value);

                continue;

            }

            // color is dropped on every tag except font. Hyperlinks and anchors were already
            // handled above.
            if (key.equals("color") && tag != FONT) {

                // allow <font color="">

                continue;

            }

            // valign becomes vertical-align only on td, th and tr, and is dropped elsewhere.
            // center is turned into middle, so valign=center gives middle.
            if (key.equals("valign")) {

                if (tag == cellTag || tag == TH || tag == rowTag) {

                    Object vaa = lookupValue(key, value);

                    if (vaa != null && "center".equalsIgnoreCase(vaa.toString())) {

                        vaa = "middle";

                    }

                    result.put("vertical-align", vaa);

                }

                continue;

            }

            // height is converted on any tag: "100" gives Integer 100 and "50%" gives
            // CssUnits.Length(0.5, false).
            if (key.equals("height")) {

                result.put("height", lookupValue(key, value));

                continue;

            }

            // bgcolor is renamed only on body, table, tr, td and th. On other tags it goes on to
            // the later branches under its own name.
            if (key.equals("bgcolor") && (tag == bodyTag || tag == TABLE || tag == rowTag || tag == cellTag || tag == TH)) {

                result.put("background-color", lookupValue("background-color", value));

                continue;

            }

            // The four body margin attributes accept only plain integers. "10" gives 10 pixels,
            // while "10px" throws NumberFormatException and the attribute is dropped.
            if (tag == bodyTag && key.equals("topmargin")) {

                try {

                    Integer pxValue = new Integer(value.trim());

                    result.put("margin-top", pxValue);

                } catch (NumberFormatException n_ex) {

                    // not a pixel number: ignored

                }

                continue;

            }

            if (tag == bodyTag && key.equals("rightmargin")) {

                try {

                    Integer pxValue = new Integer(value.trim());

                    result.put("margin-right", pxValue);

                } catch (NumberFormatException n_ex) {

                    // not a pixel number: ignored

                }

                continue;

            }

            if (tag == bodyTag && key.equals("bottommargin")) {

                try {

                    Integer pxValue = new Integer(value.trim());

                    result.put("margin-bottom", pxValue);

                } catch (NumberFormatException n_ex) {

                    // not a pixel number: ignored

                }

                continue;

            }

            if (tag == bodyTag && key.equals("leftmargin")) {

                try {

                    Integer pxValue = new Integer(value.trim());

                    result.put("margin-left", pxValue);

                } catch (NumberFormatException n_ex) {

                    // not a pixel number: ignored

                }

                continue;

            }

            // background becomes background-image as raw text on every tag. It is not resolved
            // against a base here.
            if (key.equals("background")) {

                result.put("background-image", value);

                continue;

            }

            // width is converted on any tag, in the same way as height above.
            if (key.equals("width")) {

                result.put("width", lookupValue(key, value));

                continue;

            }

            // dir is renamed to direction except on input, where it goes on to the generic
            // branches.
            if (key.equals("dir") && tag != INPUT) {

                result.put("direction", value);

                continue;

            }

            // vspace sets both vertical margins to one converted value on applet, img and svg, and
            // is dropped on other tags. hspace below does the same for the horizontal margins.
            if (key.equals("vspace")) {

                if (tag == APPLET || tag == IMG || tag == SVG) {

                    Object vspace = lookupValue("margin-bottom", value);

                    result.put("margin-bottom", vspace);

                    result.put("margin-top", vspace);

                }

                continue;

            }

            if (key.equals("hspace")) {

                if (tag == APPLET || tag == IMG || tag == SVG) {

                    Object hspace = lookupValue("margin-left", value);

                    result.put("margin-left", hspace);

                    result.put("margin-right", hspace);

                }

                continue;

            }

            // nowrap sets white-space only on td and th, whatever its non-empty value is. An empty
            // value was already copied as nowrap by the empty-value rule.
            if (key.equals("nowrap")) {

                if (tag == cellTag || tag == TH) {

                    result.put("white-space", "nowrap");

                }

                continue;

            }

            // There is no continue here. align=left on img or table sets float and then also
            // reaches the align branch below, so both float and align are stored.
            if (key.equals("align") && (tag == IMG || tag == TABLE) && (value.equalsIgnoreCase("left") || value.equalsIgnoreCase("right"))) {

                result.put("float", lookupValue(key, value));

            }

            if (tag == PD4ML_ANCHOR) {

                if (key.equals("pd4ml-anchor-name")) {

                    result.put("pd4ml-anchor-name", value);

                    continue;

                } else if (key.equals("pd4ml-anchor-title")) {

                    result.put("pd4ml-anchor-title", value);

                    continue;

                } else if (key.equals("pd4ml-anchor-title")) {

                    result.put("pd4ml-anchor-title", value);

                    continue;

                }

            }

            // On img, frame and embed an align other than left or right becomes vertical-align, so
            // align=middle gives a vertical-align value. table align=center is stored as the plain
            // string center. Other aligns on these tags are converted under align, and src is kept
            // raw.
            if (tag == IMG || tag == FRAME || tag == TABLE || tag == EMBED) {

                if (tag != TABLE && key.equals("align") && !value.equalsIgnoreCase("left") && !value.equalsIgnoreCase("right")) {

                    result.put("vertical-align", lookupValue(key, value));

                    continue;

                } else if (tag == TABLE && key.equals("align") && value.equalsIgnoreCase("center")) {

                    result.put("align", "center");

                    continue;

                } else if (key.equals("align")) {

                    result.put(key, lookupValue(key, value));

                    continue;

                } else if (key.equals("src")) {

                    result.put(key, value);

                    continue;

                }

            }



            // border on table stores only table-border. On img, frame and svg it sets all four
            // widths and the border key to the converted width and makes all four styles solid, so
            // border=0 gives width Integer 0 with solid styles.
            if ((tag == TABLE || tag == IMG || tag == FRAME || tag == SVG) && key.equals("border")) {

                // <frame border ["1"] >

                // <img border ["1"] >;

                // <table border ["1"] >; ;

                Object wd = lookupValue("border-left-width", value);

                if (tag == TABLE) {

                    result.put("table-border", wd);

                } else {

                    result.put("border-left-width", wd);

                    result.put("border-right-width", wd);

                    result.put("border-top-width", wd);

                    result.put("border-bottom-width", wd);

                    result.put(key, wd);

                    result.put("border-left-style", "solid");

                    result.put("border-top-style", "solid");

                    result.put("border-right-style", "solid");

                    result.put("border-bottom-style", "solid");

                }

                continue;

            }

            // bordercolor keeps its own key with the converted colour and also sets all four table
            // border styles to solid.
            if (tag == TABLE && key.equals("bordercolor")) {

                //<table bordercolor = "RGB|colorname]">

                Object clr = lookupValue("border-color", value);

                result.put("border-left-style", "solid");

                result.put("border-top-style", "solid");

                result.put("border-right-style", "solid");

                result.put("border-bottom-style", "solid");

                result.put(key, clr);

                continue;

            }

            // On iframe, frameborder sets the four widths and solid styles as img border does.
            // marginheight and marginwidth fill both margins of their own axis.
            if (tag == IFRAME) {

                if (key.equals("frameborder")) {

                    Object wd = lookupValue("border-left-width", value);

                    result.put("border-left-width", wd);

                    result.put("border-right-width", wd);

                    result.put("border-top-width", wd);

                    result.put("border-bottom-width", wd);

                    result.put(key, wd);

                    result.put("border-left-style", "solid");

                    result.put("border-top-style", "solid");

                    result.put("border-right-style", "solid");

                    result.put("border-bottom-style", "solid");

                    continue;

                } else if (key.equals("marginheight")) {

                    Object vspace = lookupValue("margin-top", value);

                    result.put("margin-top", vspace);

                    result.put("margin-bottom", vspace);

                    continue;

                } else if (key.equals("marginwidth")) {

                    Object hspace = lookupValue("margin-left", value);

                    result.put("margin-left", hspace);

                    result.put("margin-right", hspace);

                    continue;

                }

            }

            // From here each attribute takes exactly one branch. On script every remaining
            // attribute is kept raw.
            if (tag == scriptTag) {

                result.put(key, value);

            } else if (key.equals("newmargins") || key.equals("newinsets")) {

                result.put(key, value);

            } else if (tag == FONT) {

                // The face list is split on commas, and each name loses one pair of double quotes
                // and then its leading spaces: Arial, "Times New Roman" gives Arial and Times New
                // Roman. Trailing spaces stay, and a name made only of spaces is left as it was.
                if (key.equals("face")) {

                    StringTokenizer st = new StringTokenizer(value, ",");

                    String[] faces = new String[st.countTokens()];

                    int i = 0;

                    while (i < faces.length && st.hasMoreTokens()) {

                        faces[i++] = stripQuotes(st.nextToken());

                        int j = 0;

                        while (faces[i - 1] != null && j < faces[i - 1].length()) {

                            if (faces[i - 1].charAt(j) == ' ') {

                                j++;

                                continue;

                            }

                            if (j != 0) {

                                faces[i - 1] = faces[i - 1].substring(j);

                            }

                            break;

                        }

                    }

                    result.put("font-family", faces);

                } else if (key.equals("size")) {

                    if (value.startsWith("+") || value.startsWith("-")) { // relative, +1

                        // A signed size looks up a relative CssUnits.Length such as +1 giving 1.17.
                        // Signs outside -2..+4 find nothing and store null.
                        result.put("font-size", sizeKeywords.get(value));

                    } else { // absolute

                        // Absolute sizes are converted through the cache and then looked up in
                        // fontSizeTable: size=3 gives 16 and size=9 gives 48. Units are accepted,
                        // so "12px" converts to Integer 12 and then ends as 48. A non-Integer
                        // result, such as a keyword string, is stored as converted.
                        Object fontSize = lookupValue(key, value);

                        if (fontSize instanceof Integer) {

                            Object newSize = fontSizeTable.get(fontSize);

                            if (newSize == null) { // size range [1..7]

                                int idx = ((Integer) fontSize).intValue();

                                if (idx < 1) {

                                    newSize = fontSizeTable.get(new Integer(1));

                                }

                                if (idx > 7) {

                                    newSize = fontSizeTable.get(new Integer(7));

                                }

                            }

                            fontSize = newSize;

                        }

                        if (fontSize != null) {

                            result.put("font-size", fontSize);

                        }

                    }

                } else if (key.equals("color")) {

                    Object fontColor = lookupValue(key, value);

                    result.put("color", fontColor);

                }

            } else if (tag == SUPER_ELEMENT) {

                // For this element only size is kept, converted as it is to font-size; its other
                // attributes reaching this point are not stored.
                if (key.equals("size")) {

                    result.put("font-size", lookupValue(key, value));

                }

            } else if (tag == LI || tag == UL || tag == OL) {

                if (key.equals("type")) {

                    result.put("list-style-type", lookupValue(key, value));

                }

                if (key.equals("start")) {

                    result.put(key, lookupValue(key, value));

                }

                if (key.equals("value")) {

                    result.put(key, lookupValue(key, value));

                }

            } else if (key.equals("align")) {

                Object align = lookupValue(key, value);

                if (align != null && "middle".equalsIgnoreCase(align.toString())) {

                    align = "center";

                }

                result.put("text-align", align);

            } else if (key.equals("scope") && (tag == COLGROUP || tag == colTag || tag.toString().equalsIgnoreCase("pd4ml-page-header") || tag.toString().equalsIgnoreCase("pd4ml-page-footer"))) {

                result.put("scope", value);

            } else if (key.equals("line-height")) {

                result.put(key, convertAndCache(key, value, true));

            } else if (tag == SVG && key.equals("style")) {

                result.put(key, value);

            } else if (tag == SVG && key.equals("_svgbody")) {

                result.put(key, value);

            } else if (key.equals("viewbox")) {

                result.put(key, value);

            } else if (key.equals("href") || key.equals("src") || value.startsWith("http://") || value.startsWith("https://") || value.startsWith("file:") || value.startsWith("java:") || value.startsWith("ftp://")) {

                result.put(key, value);

            } else if (key.equals("id") || key.equals("alt") || key.equals("title")) {

                result.put(key, value);

            } else {

                result.put(key, lookupValue(key, value));

            }

        }

        // th defaults to centred text unless an attribute has already set text-align.
        if (tag == TH && result.get("text-align") == null) {

            result.put("text-align", "center");

        }

        return result;

    }



    /**
     * Returns a HashMap of longhand names to the CssValues the shorthand holds, without converting
     * them to Java objects; !important is dropped first. An unknown property name returns the
     * unwrapped value itself, so callers get either a HashMap or a CssValue.
     */
    public final Object expandShorthand(String propertyName, CssValue value) {

        if (value instanceof ImportantValue) {

            value = ((ImportantValue) value).getValue();

        }

        if (propertyName.equals("margin")) {

            return expandBox(new String[]{"margin-top", "margin-right", "margin-bottom", "margin-left"}, value);

        } else if (propertyName.equals("list-style")) {

            return expandListStyle(new String[]{"list-style-type", "list-style-position", "list-style-image"}, value);

        } else if (propertyName.equals("padding")) {

            return expandBox(new String[]{"padding-top", "padding-right", "padding-bottom", "padding-left"}, value);

        } else if (propertyName.equals("border-width")) {

            return expandBox(new String[]{"border-top-width", "border-right-width", "border-bottom-width", "border-left-width"}, value);

        } else if (propertyName.equals("border-color")) {

            return expandBox(new String[]{"border-top-color", "border-right-color", "border-bottom-color", "border-left-color"}, value);

        } else if (propertyName.equals("border-style")) {

            return expandBox(new String[]{"border-top-style", "border-right-style", "border-bottom-style", "border-left-style"}, value);

        } else if (propertyName.equals("border-top")) {

            return expandBorder(new String[]{"border-top-width", "border-top-style", "border-top-color"}, value);

        } else if (propertyName.equals("border-right")) {

            return expandBorder(new String[]{"border-right-width", "border-right-style", "border-right-color"}, value);

        } else if (propertyName.equals("border-bottom")) {

            return expandBorder(new String[]{"border-bottom-width", "border-bottom-style", "border-bottom-color"}, value);

        } else if (propertyName.equals("border-left")) {

            return expandBorder(new String[]{"border-left-width", "border-left-style", "border-left-color"}, value);

        } else if (propertyName.equals("border")) {

            // border applies the same value to all four sides. Each side's map has its own keys,
            // so putAll merges them without overlap.
            HashMap m = new HashMap();

            m.putAll(expandBorder(new String[]{"border-top-width", "border-top-style", "border-top-color"}, value));

            m.putAll(expandBorder(new String[]{"border-right-width", "border-right-style", "border-right-color"}, value));

            m.putAll(expandBorder(new String[]{"border-bottom-width", "border-bottom-style", "border-bottom-color"}, value));

            m.putAll(expandBorder(new String[]{"border-left-width", "border-left-style", "border-left-color"}, value));

            return m;

        } else if (propertyName.equals("pd4ml-page-break-border-top")) {

            return expandBorder(new String[]{
                "pd4ml-page-break-border-top-width", "pd4ml-page-break-border-top-style", "pd4ml-page-break-border-top-color"
            }, value);

        } else if (propertyName.equals("pd4ml-page-break-border-bottom")) {

            return expandBorder(new String[]{
                "pd4ml-page-break-border-bottom-width", "pd4ml-page-break-border-bottom-style", "pd4ml-page-break-border-bottom-color"
            }, value);

        } else if (propertyName.equals("font")) {

            // Words are classified in order. The first plain number or length is held as a weight
            // until what follows shows whether it is really the size. Family names are collected
            // only once a size is known, so font: Arial on its own yields an empty map.
            HashMap m = new HashMap();



            CssValue style = null;

            CssValue variant = null;

            CssValue weight = null;

            CssValue size = null;

            CssValue lheight = null;

            Vector families = new Vector();



            boolean lh = false;

            boolean sz = false;

            boolean wt = false;



            CssValue[] values = null;



            if (value instanceof ValueList) {

                values = ((ValueList) value).values;

            } else {

                values = new CssValue[]{value};

            }



            if (values.length == 0) {

                return m;

            }

            // The parser gives "12px/1.5" as one '/' list: it is spread into size, "/" and line
            // height, the tokens the loop below reads.
            Vector flat = new Vector();
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof ValueList && ((ValueList) values[i]).separator == '/') {
                    CssValue[] parts = ((ValueList) values[i]).values;
                    for (int j = 0; j < parts.length; j++) {
                        if (j > 0) {
                            flat.add(CssProperty.intern("/"));
                        }
                        flat.add(parts[j]);
                    }
                } else {
                    flat.add(values[i]);
                }
            }
            values = (CssValue[]) flat.toArray(new CssValue[flat.size()]);



            // Trace of bold 12px/1.5 Arial: bold sets the weight, 12px becomes the size because a
            // weight is already set, / arms lh, 1.5 becomes the line height, and Arial is added as
            // a family. For 12px Arial, 12px is first held as the weight and then moved to size
            // when Arial arrives.
            for (int i = 0; i < values.length; i++) {

                String nextValue = values[i].toString().toLowerCase();

                // The value right after a / is taken as the line height, whatever it is.
                if (lh) {

                    lh = false;

                    lheight = values[i];

                    continue;

                }

                // Size keywords are accepted only while no size is set.
                if (!sz && (nextValue.equals("xx-small") || nextValue.equals("x-small") || nextValue.equals("small") || nextValue.equals("medium") || nextValue.equals("large") || nextValue.equals("x-large") || nextValue.equals("xx-large") || nextValue.equals("larger") || nextValue.equals("smaller"))) {

                    size = values[i];

                    sz = true;

                    continue;

                }

                // A / that follows a held weight, with no size yet, turns that weight into the
                // size first, so 12px/1.5 reads 12px as the size.
                if (nextValue.equals("/")) { // line_height

                    if (wt && !sz) {

                        size = weight;

                        weight = null;

                        wt = false;

                        sz = true;

                    }

                    lh = true;

                } else if (values[i] instanceof DimensionValue || values[i] instanceof NumberValue) {

                    if (!wt && !sz) {

                        weight = values[i];

                        wt = true;

                    } else if (!sz) {

                        size = values[i];

                        sz = true;

                    }

                } else if (nextValue.equals("small-caps")) {

                    variant = values[i];

                } else if (nextValue.equals("italic") || nextValue.equals("oblique")) {

                    style = values[i];

                } else if (nextValue.equals("bold") || nextValue.equals("bolder") || nextValue.equals("lighter")) {

                    weight = values[i];

                    wt = true;

                } else if (nextValue.equals("normal")) {

                    // normal fills style first, then variant, then weight, taking the first slot
                    // still empty.
                    if (style == null) {

                        style = values[i];

                    } else if (variant == null) {

                        variant = values[i];

                    } else if (weight == null) {

                        weight = values[i];

                        wt = true;

                    }

                } else {

                    // The first word that is neither a number nor a keyword turns a held weight
                    // into the size, and only then is it added as a family.
                    if (wt && !sz && !(values[i] instanceof DimensionValue) && !(values[i] instanceof NumberValue)) {

                        size = weight;

                        weight = null;

                        sz = true;

                        wt = false;

                    }

                    if (sz) {

                        families.add(values[i]);

                    }

                }

            }



            if (size != null) {

                m.put("font-size", size);

            }

            if (style != null) {

                m.put("font-style", style);

            }

            if (variant != null) {

                m.put("font-variant", variant);

            }

            if (weight != null) {

                m.put("font-weight", weight);

            }

            if (lheight != null) {

                m.put("line-height", lheight);

            }

            if (families.size() > 0) {

                CssValue[] f = new CssValue[families.size()];

                families.toArray(f);

                CssValue faces = new ValueList(' ', f);

                m.put("font-family", faces);

            }

            return m;

        } else if (propertyName.equals("text-decoration")) {

            // Each keyword fills its own slot and none fills all three, so later words still
            // override earlier ones. none underline gives underline for u and none for o and s,
            // while underline none gives none for all three. The results go to the
            // text-decoration-u, -o and -s keys.
            HashMap m = new HashMap();

            CssValue uline = null; // underline

            CssValue sthru = null; // strikethru

            CssValue oline = null; // overline

            CssValue[] values = null;

            if (value instanceof ValueList) {

                values = ((ValueList) value).values;

            } else {

                values = new CssValue[]{value};

            }

            if (values.length == 0) {

                return m;

            }

            for (int i = 0; i < values.length; i++) {

                String next = values[i].toString().toLowerCase();

                if (next.equals("underline")) {

                    uline = values[i];

                } else if (next.equals("overline")) {

                    oline = values[i];

                } else if (next.equals("line-through")) {

                    sthru = values[i];

                } else if (next.equals("none")) {

                    // exclusive

                    uline = values[i];

                    oline = values[i];

                    sthru = values[i];

                }

            }

            if (uline != null) {

                m.put("text-decoration-u", uline);

            }

            if (oline != null) {

                m.put("text-decoration-o", oline);

            }

            if (sthru != null) {

                m.put("text-decoration-s", sthru);

            }

            return m;

        } else if (propertyName.equals("background")) {

            // none sets the image to none and the colour to transparent unless a colour came
            // earlier. Repeat and attachment keywords, transparent, colour names, # colours and
            // rgb or rgba calls fill their own slots, and url() gives the image. The first number
            // or length ends the scan, so url(a.png) no-repeat 0 0 sets no position. Other words
            // fill position x and then y, as in red url(b.png) left top.
            HashMap m = new HashMap();

            CssValue bgColor = null;

            CssValue bgImage = null;

            CssValue bgRepeat = null;

            CssValue bgAttachment = null;

            CssValue bgPosX = null;

            CssValue bgPosY = null;

            CssValue[] values = null;

            if (value instanceof ValueList) {

                values = ((ValueList) value).values;

            } else {

                values = new CssValue[]{value};

            }

            if (values.length == 0) {

                return m;

            }



            for (int i = 0; i < values.length; i++) {

                String val = values[i].toString().toLowerCase();

                if (val.equals("none")) {

                    bgImage = values[i];

                    if (bgColor == null) {

                        bgColor = CssProperty.intern("transparent");

                    }

                } else

                if (val.equals("repeat") || val.equals("repeat-x") || val.equals("repeat-y") || val.equals("no-repeat") || val.equals("scale")) {

                    bgRepeat = values[i];

                } else

                if (val.equals("scroll") || val.equals("fixed")) {

                    bgAttachment = values[i];

                } else

                if (val.equals("transparent")) {

                    bgColor = values[i];

                } else

                if (isNamedColor(val)) {

                    bgColor = values[i];

                } else if (values[i] instanceof ColorValue) {

                    bgColor = values[i];

                } else if (values[i] instanceof FunctionValue) {

                    // Functions whose names do not start with rgb are skipped.
                    if (((FunctionValue) values[i]).functionName.startsWith("rgb")) {

                        bgColor = values[i];

                    }

                } else if (val.equals("none") || values[i] instanceof UrlValue) {

                    bgImage = values[i];

                } else if (val.equals("inherit")) {

                    // nope, ignore

                } else if (values[i] instanceof NumberValue || values[i] instanceof DimensionValue) {

                    break;

                } else if (bgPosX != null) {

                    bgPosY = values[i];

                } else {

                    bgPosX = values[i];

                }

            }



            if (bgColor != null) {

                m.put("background-color", bgColor);

            }

            if (bgImage != null) {

                m.put("background-image", bgImage);

            }

            if (bgRepeat != null) {

                m.put("background-repeat", bgRepeat);

            }

            if (bgAttachment != null) {

                m.put("background-attachment", bgAttachment);

            }

            if (bgPosX != null) {

                m.put("background-position-x", bgPosX);

            }

            if (bgPosY != null) {

                m.put("background-position-y", bgPosY);

            }

            return m;

        } else if (propertyName.equals("background-position")) {

            HashMap m = new HashMap();

            CssValue bgPosX = null;

            CssValue bgPosY = null;

            CssValue[] values = null;

            if (value instanceof ValueList) {

                values = ((ValueList) value).values;

            } else {

                values = new CssValue[]{value};

            }

            if (values.length == 0) {

                return m;

            }



            // inherit ends the scan. Lengths and numbers that are not percentages fill x and then
            // y, and the scan stops after the second. top and bottom set y, left and right set x,
            // and any other word such as center fills x and then y. right 90% gives x right and y
            // bottom.
            for (int i = 0; i < values.length; i++) {

                String val = values[i].toString().toLowerCase();

                if (val.equals("inherit")) {

                    // nope, ignore

                    break;

                } else

                if (values[i] instanceof NumberValue || (values[i] instanceof DimensionValue && !"%".equals(((DimensionValue) values[i]).getUnit()))) {

                    if (bgPosX != null) {

                        if (bgPosY == null) {

                            bgPosY = values[i];

                        }

                        break;

                    }

                    bgPosX = values[i];

                } else

                if (values[i] instanceof DimensionValue && "%".equals(((DimensionValue) values[i]).getUnit())) {

                    double nextValue = ((DimensionValue) values[i]).getValue();

                    if (bgPosX != null) {

                        if (bgPosY != null) {

                            break;

                        }

                        // Percentages become keywords: below 20 gives top or left, above 80 gives
                        // bottom or right. A middle range in the y slot stops the scan, and in the
                        // x slot it gives center, so 50% 10% gives x center and y top.
                        if (nextValue < 20) {

                            bgPosY = CssProperty.intern("top");

                        } else if (nextValue > 80) {

                            bgPosY = CssProperty.intern("bottom");

                        } else {

                            break;

                        }

                    } else {

                        if (nextValue < 20) {

                            bgPosX = CssProperty.intern("left");

                        } else if (nextValue > 80) {

                            bgPosX = CssProperty.intern("right");

                        } else {

                            bgPosX = CssProperty.intern("center");

                        }

                    }

                } else if ("top".equals(val)) {

                    bgPosY = values[i];

                } else if ("bottom".equals(val)) {

                    bgPosY = values[i];

                } else if ("left".equals(val)) {

                    bgPosX = values[i];

                } else if ("right".equals(val)) {

                    bgPosX = values[i];

                } else {

                    if (bgPosX == null) {

                        bgPosX = values[i];

                    } else {

                        bgPosY = values[i];

                    }

                }

            }



            // A missing axis defaults to center, so 10px alone gives x 10px and y center, and top
            // alone gives x center.
            if (bgPosX != null) {

                m.put("background-position-x", bgPosX);

                if (bgPosY == null) {

                    m.put("background-position-y", CssProperty.intern("center"));

                }

            }

            if (bgPosY != null) {

                m.put("background-position-y", bgPosY);

                if (bgPosX == null) {

                    m.put("background-position-x", CssProperty.intern("center"));

                }

            }

            return m;

        } else if (propertyName.equals("background-size")) {

            HashMap m = new HashMap();

            CssValue bgSizeX = null;

            CssValue bgSizeY = null;

            CssValue[] values = null;

            if (value instanceof ValueList) {

                values = ((ValueList) value).values;

            } else {

                values = new CssValue[]{value};

            }

            if (values.length == 0) {

                return m;

            }



            // inherit ends the scan. Numbers and lengths fill x and then y and stop after the
            // second, auto counts only as the first or second word, and contain or cover sets both
            // axes and stops. 50% auto gives x 50% and y auto, while auto alone sets only x and no
            // default is added for y.
            for (int i = 0; i < values.length; i++) {

                String val = values[i].toString().toLowerCase();

                if (val.equals("inherit")) {

                    // nope, ignore

                    break;

                } else

                if (values[i] instanceof NumberValue || values[i] instanceof DimensionValue) {

                    if (bgSizeX != null) {

                        if (bgSizeY == null) {

                            bgSizeY = values[i];

                        }

                        break;

                    }

                    bgSizeX = values[i];

                } else

                if ("auto".equals(val)) {

                    if (i == 0) {

                        bgSizeX = values[i];

                    }

                    if (i == 1) {

                        bgSizeY = values[i];

                    }

                } else

                if ("contain".equals(val)) {

                    bgSizeX = values[i];

                    bgSizeY = values[i];

                    break;

                } else

                if ("cover".equals(val)) {

                    bgSizeX = values[i];

                    bgSizeY = values[i];

                    break;

                } else {

                    if (bgSizeX == null) {

                        bgSizeX = values[i];

                    } else {

                        bgSizeY = values[i];

                    }

                }

            }



            if (bgSizeX != null) {

                m.put("background-size-x", bgSizeX);

            }

            if (bgSizeY != null) {

                m.put("background-size-y", bgSizeY);

            }

            return m;

        }

        return value;

    }



    /**
     * Only the exact keywords thin, medium and thick, in any case, become NumberValue 2, 4 and 6.
     * Every other value, lengths included, is returned unchanged.
     */
    public static CssValue normalizeBorderWidth(CssValue w) {

        String wwString = w.toString();

        if ("thin".equalsIgnoreCase(wwString)) {

            w = new NumberValue(2);

        }

        if ("medium".equalsIgnoreCase(wwString)) {

            w = new NumberValue(4);

        }

        if ("thick".equalsIgnoreCase(wwString)) {

            w = new NumberValue(6);

        }

        return w;

    }



    /**
     * Each list item becomes its trimmed text, and a single value becomes a one-element array.
     * stripQuotes is not applied here.
     */
    public static String[] splitValues(CssValue value) {

        CssValue[] val = null;

        if (value instanceof ValueList) {

            val = ((ValueList) value).values;

        } else {

            val = new CssValue[]{value};

        }

        String[] result = new String[val.length];

        for (int k = 0; k < val.length; k++) {

            result[k] = val[k].toString().trim();

        }

        return result;

    }



    /**
     * none is taken as the type the first time and as the image the second time, so none none sets
     * both. inside and outside set the position, a url() sets the image, and any other word sets
     * the type, with the last one winning. square inside gives type square and position inside.
     */
    private static final HashMap expandListStyle(String[] propertyNames, CssValue value) {

        CssValue type = null;

        CssValue position = null;

        CssValue image = null;



        HashMap result = new HashMap();



        CssValue[] val = null;

        if (value instanceof ValueList) {

            val = ((ValueList) value).values;

        } else {

            val = new CssValue[]{value};

        }

        if (val.length == 0) {

            return result;

        }



        for (int i = 0; i < val.length; i++) {

            String nextVal = val[i].toString().toLowerCase();

            // first inside, outside

            if (nextVal.equals("inside") || nextVal.equals("outside")) {

                position = val[i];

            } else

            if (nextVal.equals("none")) {

                if (type == null) {

                    type = val[i];

                } else {

                    image = val[i];

                }

            } else if (val[i] instanceof UrlValue) {

                image = val[i];

            } else {

                type = val[i];

            }

        }



        if (type != null) {

            result.put(propertyNames[0], type);

        }

        if (position != null) {

            result.put(propertyNames[1], position);

        }

        if (image != null) {

            result.put(propertyNames[2], image);

        }



        return result;

    }



    /**
     * A ColorValue, a colour name or any function except rotate is taken as the colour. thin,
     * medium and thick set the width only if none is set yet, while any other word outside the
     * style list overwrites the width. none sets width 0 when no width came before and becomes the
     * style unless one is already set. 1px solid red gives width 1px, style solid and colour red,
     * and none alone gives width 0 and style none.
     */
    private static final HashMap expandBorder(String[] propertyNames, CssValue value) {

        CssValue width = null;

        CssValue style = null;

        CssValue color = null;



        HashMap result = new HashMap();



        CssValue[] val = null;

        if (value instanceof ValueList) {

            val = ((ValueList) value).values;

        } else {

            val = new CssValue[]{value};

        }

        if (val.length == 0) {

            return result;

        }



        for (int i = 0; i < val.length; i++) {

            String nextVal = val[i].toString().toLowerCase();

            // first color

            if ((val[i] instanceof ColorValue) || isNamedColor(nextVal) || ((val[i] instanceof FunctionValue) && !"rotate".equals(((FunctionValue) val[i]).functionName))) {

                color = val[i];

            } else

            if (nextVal.equals("thin") || nextVal.equals("medium") || nextVal.equals("thick")) {

                if (width == null) {

                    width = val[i];

                }

            } else {

                if (nextVal.equals("none") && width == null) {

                    width = new NumberValue(0);

                }

                if (nextVal.equals("none") || nextVal.equals("dotted") || nextVal.equals("dashed") || nextVal.equals("solid") || nextVal.equals("double") || nextVal.equals("groove") || nextVal.equals("ridge") || nextVal.equals("inset") || nextVal.equals("outset")) {

                    if (style == null) {

                        style = val[i];

                    }

                } else {

                    width = val[i];

                }

            }

        }



        if (width != null) {

            result.put(propertyNames[0], width);

        }

        if (style != null) {

            result.put(propertyNames[1], style);

        }

        if (color != null) {

            result.put(propertyNames[2], color);

        }



        return result;

    }



    /**
     * Applies the CSS one-to-four value rule over propertyNames in top, right, bottom, left order.
     * One value a fills all four sides. Two values a b give a for top and bottom and b for right
     * and left. Three values a b c give b for left, and values past the fourth are ignored.
     */
    private static final HashMap expandBox(String[] propertyNames, CssValue value) {

        HashMap result = new HashMap();

        CssValue[] val = null;

        if (value instanceof ValueList) {

            val = ((ValueList) value).values;

        } else {

            val = new CssValue[]{value};

        }

        if (val.length == 0) {

            return result;

        }



        for (int i = 0; i < propertyNames.length; i++) {

            if (i < val.length) {

                result.put(propertyNames[i], val[i]);

            } else {

                // At i equal to 1 there is only one value. At i equal to 2 or 3 the second value
                // is the horizontal one, and it is copied to left.
                if (i < 2) {

                    result.put(propertyNames[1], val[0]);

                    result.put(propertyNames[2], val[0]);

                    result.put(propertyNames[3], val[0]);

                } else {

                    if (i < 3) {

                        result.put(propertyNames[2], val[0]);

                    }

                    result.put(propertyNames[3], val[1]);

                }

                break;

            }

        }

        return result;

    }



    /**
     * Case-insensitive scan of colorNameArray, so transparent, window and windowtext count as
     * named colours. A null name returns false.
     */
    public static boolean isNamedColor(String color) {

        if (color == null) {

            return false;

        }

        color = color.toLowerCase();

        for (int i = 0; i < colorNameArray.length; i++) {

            if (colorNameArray[i].equals(color)) {

                return true;

            }

        }

        return false;

    }



    /**
     * Errors collected by the parser since they were last cleared. In this class only resolveStyle
     * clears them.
     */
    public Iterator getErrors() {

        return parser.getErrors();

    }



    /**
     * An exact, case-sensitive match against TagRegistry.TAG_NAMES.
     */
    public static boolean isKnownTag(String tag) {

        for (int i = 0; i < TagRegistry.TAG_NAMES.length; i++) {

            if (TagRegistry.TAG_NAMES[i].equals(tag)) {

                return true;

            }

        }

        return false;

    }



    /**
     * True for the properties an element takes over from its parent: the names listed in
     * CssConstants.PROPERTY_NAMES.
     */
    public static boolean isInheritable(String name) {

        for (int i = 0; i < PROPERTY_NAMES.length; i++) {

            // Names are compared exactly, so a property name written in another case is not
            // inheritable.
            if (PROPERTY_NAMES[i].equals(name)) {

                return true;

            }

        }

        return false;

    }



    public static void reset() {

    }



    /**
     * Prints to standard output only in debug mode.
     */
    private void debugLog(String s) {

        if (debug) {

            System.out.println(s);

        }

    }

}
