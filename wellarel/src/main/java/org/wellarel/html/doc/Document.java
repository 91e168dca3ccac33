/*
 * Holds the root block element of a parsed HTML document together with the document-wide state
 * that layout and output read: title, encoding, base URL, output-mode switches, meta values,
 * registered headers and footers, footnotes, TOC bookkeeping and runtime properties. Tree
 * operations such as layout, paint, font application, placeholder substitution and post-parse
 * processing are passed to the root, and each does nothing when no root is set. Headers and
 * footers are stored by their offset, and a page gets the one with the largest offset inside its
 * range, or else the largest offset before it, as long as the element's scope attribute allows
 * that page. Several flags are first set from system properties in the constructor and may then be
 * changed by setRuntimeProperties, so the order of calls decides their final values. A static
 * alias table maps encoding names to one spelling so that two charset names can be compared.
 */
package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.Footnote;
import org.wellarel.html.util.ProgressMeter;
import org.wellarel.html.util.RenderContext;

/**
 * A thin wrapper for the top block element of the document.
 */
public class Document {

    /**
     * Top block element in document.
     */
    private BlockElement rootElement;

    /**
     * Title from html.
     */
    private String title;

    /**
     * Encoding of html.
     */
    private String encoding;

    /**
     * Base url.
     */
    private URL base;

    /**
     * Cache for external resources.
     */
    private ResourceCache dataCache;

    /**
     * Flag indicating structured document generation.
     */
    private boolean structuredDocumentGeneration = false;

    /** 
     * Flag indicating the legacy RTL mode
     */
    private boolean legacyRtl;

    /** 
     * Flag forcing the RTL mode
     */
    private boolean forceRtl;

    /** 
     * A meter that may be used to display conversion progress
     */
    private ProgressMeter progressMeter;

    /** 
     * meta content keeper
     */
    private HashMap meta = null;

    /** 
     * header elements
     */
    private HashSet headers = null;

    /** 
     * footer elements
     */
    private HashSet footers = null;

    /**
     * footnotes list
     */
    private Vector footnotes = null;

    /** 
     * indicates generation of PDF
     */
    private boolean pdfGeneration;

    /** 
     * indicates generation of RTF
     */
    private boolean rtfGeneration;

    /** 
     * indicates generation of a graphics
     */
    private boolean imageGeneration;

    /** 
     * indicates that footnote processing constraints should be applied
     */
    private boolean footnoteGeneration = false;

    /** 
     * indicates that headers/footers processing constraints should be applied
     */
    private boolean headerFooterGeneration = false;

    /** 
     * indicates that BOOKMARKS may be generated from h-tags
     */
    private boolean generateBookmarksFromHeadings = false;

    /** 
     * indicates that BOOKMARKS may be generated from anchors
     */
    private boolean generateBookmarksFromAnchors = false;

    /**
     * indicates that hyperlinks should not be generated
     */
    private boolean disableHyperlinks = false;

    /**
     * indicates mobile optimized format should be generated
     */
    private boolean mobileOptimize = false;

    /**
     * indicates maximal mobile optimized format width
     */
    private int mobileWidthRestriction = -1;

    /**
     * Set from a system property in the constructor, defaulting to true when the property is
     * absent. setRuntimeProperties overwrites it only when mobile optimisation is switched on.
     * useIdsAsDestinations returns it.
     */
    private boolean idsAsDestinations;

    /**
     * cached document height, -1 until computed
     */
    private int height = -1;

    /**
     * These two public flags are set from system properties in the constructor.
     * setRuntimeProperties can only turn them on, because it reads the runtime property only while
     * a flag is still false.
     */
    public boolean fix20130116;
    public boolean fix20150816;

    /**
     * Written by setHasMimeBody and read by hasMimeBody; no other method in this class reads it.
     */
    private boolean mimeBody;


    /**
     * Encoding name aliases.
     */
    private static final HashMap encodingAliases = new HashMap();

    static {
	// aliases of the supported encodings, mapped to Java encoding names
        encodingAliases.put("BIG5", "Big5");
        // Keys are upper case because getEncodingName upper-cases its argument before the lookup.
        // A key added in lower or mixed case would never be found.
        encodingAliases.put("CSBIG5", "Big5");
        encodingAliases.put("CP037", "CP037");
        encodingAliases.put("IBM037", "CP037");
        encodingAliases.put("CSIBM037", "CP037");
        encodingAliases.put("EBCDIC-CP-US", "CP037");
        encodingAliases.put("EBCDIC-CP-CA", "CP037");
        encodingAliases.put("EBCDIC-CP-NL", "CP037");
        encodingAliases.put("EBCDIC-CP-WT", "CP037");
        encodingAliases.put("IBM273", "CP273");
        encodingAliases.put("CP273", "CP273");
        encodingAliases.put("CSIBM273", "CP273");
        encodingAliases.put("IBM277", "CP277");
        encodingAliases.put("CP277", "CP277");
        encodingAliases.put("CSIBM277", "CP277");
        encodingAliases.put("EBCDIC-CP-DK", "CP277");
        encodingAliases.put("EBCDIC-CP-NO", "CP277");
        encodingAliases.put("IBM278", "CP278");
        encodingAliases.put("CP278", "CP278");
        encodingAliases.put("CSIBM278", "CP278");
        encodingAliases.put("EBCDIC-CP-FI", "CP278");
        encodingAliases.put("EBCDIC-CP-SE", "CP278");
        encodingAliases.put("IBM280", "CP280");
        encodingAliases.put("CP280", "CP280");
        encodingAliases.put("CSIBM280", "CP280");
        encodingAliases.put("EBCDIC-CP-IT", "CP280");
        encodingAliases.put("IBM284", "CP284");
        encodingAliases.put("CP284", "CP284");
        encodingAliases.put("CSIBM284", "CP284");
        encodingAliases.put("EBCDIC-CP-ES", "CP284");
        encodingAliases.put("EBCDIC-CP-GB", "CP285");
        encodingAliases.put("IBM285", "CP285");
        encodingAliases.put("CP285", "CP285");
        encodingAliases.put("CSIBM285", "CP285");
        encodingAliases.put("EBCDIC-JP-KANA", "CP290");
        encodingAliases.put("IBM290", "CP290");
        encodingAliases.put("CP290", "CP290");
        encodingAliases.put("CSIBM290", "CP290");
        encodingAliases.put("EBCDIC-CP-FR", "CP297");
        encodingAliases.put("IBM297", "CP297");
        encodingAliases.put("CP297", "CP297");
        encodingAliases.put("CSIBM297", "CP297");
        encodingAliases.put("EBCDIC-CP-AR1", "CP420");
        encodingAliases.put("IBM420", "CP420");
        encodingAliases.put("CP420", "CP420");
        encodingAliases.put("CSIBM420", "CP420");
        encodingAliases.put("EBCDIC-CP-HE", "CP424");
        encodingAliases.put("IBM424", "CP424");
        encodingAliases.put("CP424", "CP424");
        encodingAliases.put("CSIBM424", "CP424");
        encodingAliases.put("IBM437", "CP437");
        encodingAliases.put("437", "CP437");
        encodingAliases.put("CP437", "CP437");
        encodingAliases.put("CSPC8CODEPAGE437", "CP437");
        encodingAliases.put("EBCDIC-CP-CH", "CP500");
        encodingAliases.put("IBM500", "CP500");
        encodingAliases.put("CP500", "CP500");
        encodingAliases.put("CSIBM500", "CP500");
        encodingAliases.put("EBCDIC-CP-CH", "CP500");
        encodingAliases.put("EBCDIC-CP-BE", "CP500");
        encodingAliases.put("IBM775", "CP775");
        encodingAliases.put("CP775", "CP775");
        encodingAliases.put("CSPC775BALTIC", "CP775");
        encodingAliases.put("IBM850", "CP850");
        encodingAliases.put("850", "CP850");
        encodingAliases.put("CP850", "CP850");
        encodingAliases.put("CSPC850MULTILINGUAL", "CP850");
        encodingAliases.put("IBM852", "CP852");
        encodingAliases.put("852", "CP852");
        encodingAliases.put("CP852", "CP852");
        encodingAliases.put("CSPCP852", "CP852");
        encodingAliases.put("IBM855", "CP855");
        encodingAliases.put("855", "CP855");
        encodingAliases.put("CP855", "CP855");
        encodingAliases.put("CSIBM855", "CP855");
        encodingAliases.put("IBM857", "CP857");
        encodingAliases.put("857", "CP857");
        encodingAliases.put("CP857", "CP857");
        encodingAliases.put("CSIBM857", "CP857");
        encodingAliases.put("IBM00858", "CP858");
        encodingAliases.put("CP00858", "CP858");
        encodingAliases.put("CCSID00858", "CP858");
        encodingAliases.put("IBM860", "CP860");
        encodingAliases.put("860", "CP860");
        encodingAliases.put("CP860", "CP860");
        encodingAliases.put("CSIBM860", "CP860");
        encodingAliases.put("IBM861", "CP861");
        encodingAliases.put("861", "CP861");
        encodingAliases.put("CP861", "CP861");
        encodingAliases.put("CP-IS", "CP861");
        encodingAliases.put("CSIBM861", "CP861");
        encodingAliases.put("IBM862", "CP862");
        encodingAliases.put("862", "CP862");
        encodingAliases.put("CP862", "CP862");
        encodingAliases.put("CSPC862LATINHEBREW", "CP862");
        encodingAliases.put("IBM863", "CP863");
        encodingAliases.put("863", "CP863");
        encodingAliases.put("CP863", "CP863");
        encodingAliases.put("CSIBM863", "CP863");
        encodingAliases.put("IBM864", "CP864");
        encodingAliases.put("CP864", "CP864");
        encodingAliases.put("CSIBM864", "CP864");
        encodingAliases.put("IBM865", "CP865");
        encodingAliases.put("865", "CP865");
        encodingAliases.put("CP865", "CP865");
        encodingAliases.put("CSIBM865", "CP865");
        encodingAliases.put("IBM866", "CP866");
        encodingAliases.put("866", "CP866");
        encodingAliases.put("CP866", "CP866");
        encodingAliases.put("CSIBM866", "CP866");
        encodingAliases.put("IBM868", "CP868");
        encodingAliases.put("CP868", "CP868");
        encodingAliases.put("CSIBM868", "CP868");
        encodingAliases.put("CP-AR", "CP868");
        encodingAliases.put("IBM869", "CP869");
        encodingAliases.put("CP869", "CP869");
        encodingAliases.put("CSIBM869", "CP869");
        encodingAliases.put("CP-GR", "CP869");
        encodingAliases.put("IBM870", "CP870");
        encodingAliases.put("CP870", "CP870");
        encodingAliases.put("CSIBM870", "CP870");
        encodingAliases.put("EBCDIC-CP-ROECE", "CP870");
        encodingAliases.put("EBCDIC-CP-YU", "CP870");
        encodingAliases.put("IBM871", "CP871");
        encodingAliases.put("CP871", "CP871");
        encodingAliases.put("CSIBM871", "CP871");
        encodingAliases.put("EBCDIC-CP-IS", "CP871");
        encodingAliases.put("IBM918", "CP918");
        encodingAliases.put("CP918", "CP918");
        encodingAliases.put("CSIBM918", "CP918");
        encodingAliases.put("EBCDIC-CP-AR2", "CP918");
        encodingAliases.put("IBM00924", "CP924");
        encodingAliases.put("CP00924", "CP924");
        encodingAliases.put("CCSID00924", "CP924");
        encodingAliases.put("EBCDIC-LATIN9--EURO", "CP924");
        encodingAliases.put("IBM1026", "CP1026");
        encodingAliases.put("CP1026", "CP1026");
        encodingAliases.put("CSIBM1026", "CP1026");
        encodingAliases.put("IBM01140", "Cp1140");
        encodingAliases.put("CP01140", "Cp1140");
        encodingAliases.put("CCSID01140", "Cp1140");
        encodingAliases.put("IBM01141", "Cp1141");
        encodingAliases.put("CP01141", "Cp1141");
        encodingAliases.put("CCSID01141", "Cp1141");
        encodingAliases.put("IBM01142", "Cp1142");
        encodingAliases.put("CP01142", "Cp1142");
        encodingAliases.put("CCSID01142", "Cp1142");
        encodingAliases.put("IBM01143", "Cp1143");
        encodingAliases.put("CP01143", "Cp1143");
        encodingAliases.put("CCSID01143", "Cp1143");
        encodingAliases.put("IBM01144", "Cp1144");
        encodingAliases.put("CP01144", "Cp1144");
        encodingAliases.put("CCSID01144", "Cp1144");
        encodingAliases.put("IBM01145", "Cp1145");
        encodingAliases.put("CP01145", "Cp1145");
        encodingAliases.put("CCSID01145", "Cp1145");
        encodingAliases.put("IBM01146", "Cp1146");
        encodingAliases.put("CP01146", "Cp1146");
        encodingAliases.put("CCSID01146", "Cp1146");
        encodingAliases.put("IBM01147", "Cp1147");
        encodingAliases.put("CP01147", "Cp1147");
        encodingAliases.put("CCSID01147", "Cp1147");
        encodingAliases.put("IBM01148", "Cp1148");
        encodingAliases.put("CP01148", "Cp1148");
        encodingAliases.put("CCSID01148", "Cp1148");
        encodingAliases.put("IBM01149", "Cp1149");
        encodingAliases.put("CP01149", "Cp1149");
        encodingAliases.put("CCSID01149", "Cp1149");
        // The values are the names the table resolves to. A name that is not in the table is
        // returned unchanged by getEncodingName, so only names whose spelling differs from the
        // wanted result need an entry.
        encodingAliases.put("EUC-JP", "EUCJIS");
        encodingAliases.put("CSEUCPKDFMTJAPANESE", "EUCJIS");
        encodingAliases.put("EXTENDED_UNIX_CODE_PACKED_FORMAT_FOR_JAPANESE", "EUCJIS");
        encodingAliases.put("EUC-KR", "KSC5601");
        encodingAliases.put("CSEUCKR", "KSC5601");
        encodingAliases.put("KS_C_5601-1987", "KS_C_5601-1987");
        encodingAliases.put("ISO-IR-149", "KS_C_5601-1987");
        encodingAliases.put("KS_C_5601-1989", "KS_C_5601-1987");
        encodingAliases.put("KSC_5601", "KS_C_5601-1987");
        encodingAliases.put("KOREAN", "KS_C_5601-1987");
        encodingAliases.put("CSKSC56011987", "KS_C_5601-1987");
        encodingAliases.put("GB2312", "GB2312");
        encodingAliases.put("CSGB2312", "GB2312");
        encodingAliases.put("ISO-2022-JP", "JIS");
        encodingAliases.put("CSISO2022JP", "JIS");
        encodingAliases.put("ISO-2022-KR", "ISO2022KR");
        encodingAliases.put("CSISO2022KR", "ISO2022KR");
        encodingAliases.put("ISO-2022-CN", "ISO2022CN");
        encodingAliases.put("X0201", "JIS0201");
        encodingAliases.put("CSISO13JISC6220JP", "JIS0201");
        encodingAliases.put("X0208", "JIS0208");
        encodingAliases.put("ISO-IR-87", "JIS0208");
        encodingAliases.put("X0208dbiJIS_X0208-1983", "JIS0208");
        encodingAliases.put("CSISO87JISX0208", "JIS0208");
        encodingAliases.put("X0212", "JIS0212");
        encodingAliases.put("ISO-IR-159", "JIS0212");
        encodingAliases.put("CSISO159JISX02121990", "JIS0212");
        encodingAliases.put("GB18030", "GB18030");
        encodingAliases.put("GBK", "GBK");
        encodingAliases.put("CP936", "GBK");
        encodingAliases.put("MS936", "GBK");
        encodingAliases.put("WINDOWS-936", "GBK");
        encodingAliases.put("SHIFT_JIS", "SJIS");
        encodingAliases.put("CSSHIFTJIS", "SJIS");
        encodingAliases.put("MS_KANJI", "SJIS");
        encodingAliases.put("WINDOWS-31J", "MS932");
        encodingAliases.put("CSWINDOWS31J", "MS932");
        encodingAliases.put("WINDOWS-1250", "Cp1250");
        encodingAliases.put("WINDOWS-1251", "Cp1251");
        encodingAliases.put("WINDOWS-1252", "Cp1252");
        encodingAliases.put("WINDOWS-1253", "Cp1253");
        encodingAliases.put("WINDOWS-1254", "Cp1254");
        encodingAliases.put("WINDOWS-1255", "Cp1255");
        encodingAliases.put("WINDOWS-1256", "Cp1256");
        encodingAliases.put("WINDOWS-1257", "Cp1257");
        encodingAliases.put("WINDOWS-1258", "Cp1258");
        encodingAliases.put("TIS-620", "TIS620");
        encodingAliases.put("ISO-8859-1", "ISO8859_1");
        encodingAliases.put("ISO-IR-100", "ISO8859_1");
        encodingAliases.put("ISO_8859-1", "ISO8859_1");
        encodingAliases.put("LATIN1", "ISO8859_1");
        encodingAliases.put("CSISOLATIN1", "ISO8859_1");
        encodingAliases.put("L1", "ISO8859_1");
        encodingAliases.put("IBM819", "ISO8859_1");
        encodingAliases.put("CP819", "ISO8859_1");
        encodingAliases.put("ISO-8859-2", "ISO8859_2");
        encodingAliases.put("ISO-IR-101", "ISO8859_2");
        encodingAliases.put("ISO_8859-2", "ISO8859_2");
        encodingAliases.put("LATIN2", "ISO8859_2");
        encodingAliases.put("CSISOLATIN2", "ISO8859_2");
        encodingAliases.put("L2", "ISO8859_2");
        encodingAliases.put("ISO-8859-3", "ISO8859_3");
        encodingAliases.put("ISO-IR-109", "ISO8859_3");
        encodingAliases.put("ISO_8859-3", "ISO8859_3");
        encodingAliases.put("LATIN3", "ISO8859_3");
        encodingAliases.put("CSISOLATIN3", "ISO8859_3");
        encodingAliases.put("L3", "ISO8859_3");
        encodingAliases.put("ISO-8859-4", "ISO8859_4");
        encodingAliases.put("ISO-IR-110", "ISO8859_4");
        encodingAliases.put("ISO_8859-4", "ISO8859_4");
        encodingAliases.put("LATIN4", "ISO8859_4");
        encodingAliases.put("CSISOLATIN4", "ISO8859_4");
        encodingAliases.put("L4", "ISO8859_4");
        encodingAliases.put("ISO-8859-5", "ISO8859_5");
        encodingAliases.put("ISO-IR-144", "ISO8859_5");
        encodingAliases.put("ISO_8859-5", "ISO8859_5");
        encodingAliases.put("CYRILLIC", "ISO8859_5");
        encodingAliases.put("CSISOLATINCYRILLIC", "ISO8859_5");
        encodingAliases.put("ISO-8859-6", "ISO8859_6");
        encodingAliases.put("ISO-IR-127", "ISO8859_6");
        encodingAliases.put("ISO_8859-6", "ISO8859_6");
        encodingAliases.put("ECMA-114", "ISO8859_6");
        encodingAliases.put("ASMO-708", "ISO8859_6");
        encodingAliases.put("ARABIC", "ISO8859_6");
        encodingAliases.put("CSISOLATINARABIC", "ISO8859_6");
        encodingAliases.put("ISO-8859-7", "ISO8859_7");
        encodingAliases.put("ISO-IR-126", "ISO8859_7");
        encodingAliases.put("ISO_8859-7", "ISO8859_7");
        encodingAliases.put("ELOT_928", "ISO8859_7");
        encodingAliases.put("ECMA-118", "ISO8859_7");
        encodingAliases.put("GREEK", "ISO8859_7");
        encodingAliases.put("CSISOLATINGREEK", "ISO8859_7");
        encodingAliases.put("GREEK8", "ISO8859_7");
        encodingAliases.put("ISO-8859-8", "ISO8859_8");
        encodingAliases.put("ISO-8859-8-I", "ISO8859_8");
        encodingAliases.put("ISO-IR-138", "ISO8859_8");
        encodingAliases.put("ISO_8859-8", "ISO8859_8");
        encodingAliases.put("HEBREW", "ISO8859_8");
        encodingAliases.put("CSISOLATINHEBREW", "ISO8859_8");
        encodingAliases.put("ISO-8859-9", "ISO8859_9");
        encodingAliases.put("ISO-IR-148", "ISO8859_9");
        encodingAliases.put("ISO_8859-9", "ISO8859_9");
        encodingAliases.put("LATIN5", "ISO8859_9");
        encodingAliases.put("CSISOLATIN5", "ISO8859_9");
        encodingAliases.put("L5", "ISO8859_9");
        encodingAliases.put("ISO-8859-13", "ISO8859_13");
        encodingAliases.put("ISO-8859-15", "ISO8859_15_FDIS");
        encodingAliases.put("ISO_8859-15", "ISO8859_15_FDIS");
        encodingAliases.put("LATIN-9", "ISO8859_15_FDIS");
        encodingAliases.put("KOI8-R", "KOI8_R");
        encodingAliases.put("CSKOI8R", "KOI8_R");
        encodingAliases.put("US-ASCII", "ASCII");
        encodingAliases.put("ISO-IR-6", "ASCII");
        encodingAliases.put("ANSI_X3.4-1968", "ASCII");
        encodingAliases.put("ANSI_X3.4-1986", "ASCII");
        encodingAliases.put("ISO_646.IRV:1991", "ASCII");
        encodingAliases.put("ASCII", "ASCII");
        encodingAliases.put("CSASCII", "ASCII");
        encodingAliases.put("ISO646-US", "ASCII");
        encodingAliases.put("US", "ASCII");
        encodingAliases.put("IBM367", "ASCII");
        encodingAliases.put("CP367", "ASCII");
        encodingAliases.put("UTF-8", "UTF8");
        encodingAliases.put("UTF-16", "UTF-16");
        encodingAliases.put("UTF-16BE", "UnicodeBig");
        encodingAliases.put("UTF-16LE", "UnicodeLittle");

	// EBCDIC and other IBM code page aliases
        encodingAliases.put("IBM-1047", "Cp1047");
        encodingAliases.put("IBM1047", "Cp1047");
        encodingAliases.put("CP1047", "Cp1047");

        // The hyphenated IBM-nnn spellings resolve to the same targets as the unhyphenated entries
        // above. For example, IBM-850 and IBM850 both become CP850, so charsetsEqual reports them
        // equal.
        encodingAliases.put("IBM-37", "CP037");
        encodingAliases.put("IBM-273", "CP273");
        encodingAliases.put("IBM-277", "CP277");
        encodingAliases.put("IBM-278", "CP278");
        encodingAliases.put("IBM-280", "CP280");
        encodingAliases.put("IBM-284", "CP284");
        encodingAliases.put("IBM-285", "CP285");
        encodingAliases.put("IBM-290", "CP290");
        encodingAliases.put("IBM-297", "CP297");
        encodingAliases.put("IBM-420", "CP420");
        encodingAliases.put("IBM-424", "CP424");
        encodingAliases.put("IBM-437", "CP437");
        encodingAliases.put("IBM-500", "CP500");
        encodingAliases.put("IBM-775", "CP775");
        encodingAliases.put("IBM-850", "CP850");
        encodingAliases.put("IBM-852", "CP852");
        encodingAliases.put("IBM-855", "CP855");
        encodingAliases.put("IBM-857", "CP857");
        encodingAliases.put("IBM-858", "CP858");
        encodingAliases.put("IBM-860", "CP860");
        encodingAliases.put("IBM-861", "CP861");
        encodingAliases.put("IBM-862", "CP862");
        encodingAliases.put("IBM-863", "CP863");
        encodingAliases.put("IBM-864", "CP864");
        encodingAliases.put("IBM-865", "CP865");
        encodingAliases.put("IBM-866", "CP866");
        encodingAliases.put("IBM-868", "CP868");
        encodingAliases.put("IBM-869", "CP869");
        encodingAliases.put("IBM-870", "CP870");
        encodingAliases.put("IBM-871", "CP871");
        encodingAliases.put("IBM-918", "CP918");
        encodingAliases.put("IBM-924", "CP924");
        encodingAliases.put("IBM-1026", "CP1026");
        encodingAliases.put("IBM-1140", "Cp1140");
        encodingAliases.put("IBM-1141", "Cp1141");
        encodingAliases.put("IBM-1142", "Cp1142");
        encodingAliases.put("IBM-1143", "Cp1143");
        encodingAliases.put("IBM-1144", "Cp1144");
        encodingAliases.put("IBM-1145", "Cp1145");
        encodingAliases.put("IBM-1146", "Cp1146");
        encodingAliases.put("IBM-1147", "Cp1147");
        encodingAliases.put("IBM-1148", "Cp1148");
        encodingAliases.put("IBM-1149", "Cp1149");
        encodingAliases.put("IBM-819", "ISO8859_1");
        encodingAliases.put("IBM-367", "ASCII");
    }

    /**
     * Public counter. In this class it changes only through resetDebugCounter and
     * incrementDebugCounter.
     */
    public int debugCounter = 0;

    /**
     * Construct a new empty document.
     */
    public Document(ResourceCache cache, boolean pdfGeneration) {
      // The cache is stored as passed in and returned unchanged by getDataCache.
      this.dataCache = cache;

      // Only PDF mode is fixed at construction; RTF and image modes are switched later through
      // their setters.
      this.pdfGeneration = pdfGeneration;

      // Each property read has its own try block, so an exception from System.getProperty (for
      // example a SecurityException) leaves only that field at its value from before the
      // constructor: false for the first four flags and true for backgroundAsPatterns. This first
      // read compares case-sensitively; the reads after it ignore case.
      try { idsAsDestinations = "true".equals(System.getProperty("pd4ml.ids.as.destinations", "true")); } catch (Exception ex) {}
      try { fix20130116 = "true".equalsIgnoreCase(System.getProperty("pd4ml.fix.20130116", "false")); } catch (Exception ex) {}
      try { fix20150816 = "true".equalsIgnoreCase(System.getProperty("pd4ml.fix.20150816", "false")); } catch (Exception ex) {}
      try { forceRtl = "true".equalsIgnoreCase(System.getProperty("pd4ml.force.rtl", "false")); } catch (Exception ex) {}
      // backgroundAsPatterns is declared lower down with the initialiser true. Field initialisers
      // run before this constructor body, so the property read here replaces that initial value.
      try { backgroundAsPatterns = "true".equalsIgnoreCase(System.getProperty("pd4ml.background.as.patterns", "true")); } catch (Exception ex) {}
    }

    public boolean isForceRTL() { return forceRtl; }

    /**
     * A value set here is lost if setRuntimeProperties is called afterwards with non-null
     * properties, because that method always reassigns forceRtl and defaults it to false.
     */
    public void setForceRTL(boolean forceRtl) { this.forceRtl = forceRtl; }

    public boolean isLegacyRtl() { return legacyRtl; }

    public void setLegacyRtl(boolean legacyRtl) { this.legacyRtl = legacyRtl; }



    /**
     * Return if structured document generation is enabled.
     *
     * @return {@link #structuredDocumentGeneration}
     */
    public boolean isStructuredDocumentGeneration() {
	return structuredDocumentGeneration;
    }


    /**
     * Enable or disable structured document generation.
     *
     * @param structuredDocumentGeneration
     */
    public void setStructuredDocumentGeneration(boolean structuredDocumentGeneration) {
	this.structuredDocumentGeneration = structuredDocumentGeneration;
    }


    /**
     * add a metainfo line; values of a repeated key are joined by commas
     */
    public void addMeta(String key, String value) {
      // The meta map is created on first use, so getMeta has to handle a map that is still null.
      if (null == meta) {
        meta = new HashMap();
      }
      // A repeated key is appended with a comma and no space: adding "a" and then "b" for the same
      // key stores "a,b". A key first stored with a null value counts as absent on the next call,
      // which then replaces it.
      String metaValue = (String) meta.get(key);
      if (null != metaValue) {
        metaValue = metaValue + "," + value;
        meta.put(key, metaValue); 
      }
      else {
        meta.put(key, value);
      }
    }

    /**
     * register a header
     */
    public void addHeader(PageHeaderElement header) {
      // The header set is created on first registration, so the lookup methods return null until
      // then.
      if (headers == null) {
        headers = new HashSet();
      }

      // Every header already registered at the same offset makes the new header call
      // hideDuplicate, while the older one is left as it is. The new header is still passed to
      // headers.add afterwards.
      Iterator iter = headers.iterator();
      while (iter.hasNext()) {
        PageHeaderElement currentHeader = (PageHeaderElement) iter.next();
        if (currentHeader.getHeaderOffset() == header.getHeaderOffset()) {
          header.hideDuplicate();
        }

      }
      headers.add(header);
    }

    /**
     * register a footer
     */
    public void addFooter(PageHeaderElement footer) {
      if (footers == null) {
        footers = new HashSet();
      }

      // Same duplicate check as addHeader, applied to the footer set and comparing getHeaderOffset
      // values.
      Iterator iter = footers.iterator();
      while (iter.hasNext()) {
        PageHeaderElement currentFooter = (PageHeaderElement) iter.next();
        if (currentFooter.getHeaderOffset() == footer.getHeaderOffset()) {
          footer.hideDuplicate();
        }

      }
      footers.add(footer);
    }

    /**
     * add a footnote to the manager
     */
    public void addFootnote(Footnote footnote) {
      if (footnotes == null) {
        footnotes = new Vector();
      }

      // contains relies on Footnote.equals. A footnote that is already present is ignored, and the
      // list is not sorted again.
      if (!footnotes.contains(footnote)) {
        footnotes.add(footnote);

        // After each new footnote the whole list is sorted by comparing getIndex() values with
        // compareTo, so the list stays in index order. getFootnotes relies on this order when it
        // chooses among floating footnotes.
        Collections.sort(footnotes, new Comparator() {
          public int compare(Object o1, Object o2) {
            return ((Footnote)o1).getIndex().compareTo(((Footnote)o2).getIndex());
          }
        } );

      }
    }

    /**
     * clear the manager
     */
    public void clearFootnotes() {
      // If no footnote was ever added, the method returns early and footnoteGeneration is not
      // changed.
      if (footnotes == null) {
        return;
      }

      footnotes.clear();

      // Clearing also switches footnote generation off. It stays off until
      // setFootnoteGeneration(true) is called again.
      footnoteGeneration = false;
    }

    /**
     * reset footnote accounting.
     */
    public void resetFootnoteAllocationFlags() {
      // Unlike clearFootnotes, this keeps the footnotes and only calls reset on each one. The same
      // early return leaves footnoteGeneration unchanged when the list was never created.
      if (footnotes == null) {
        return;
      }

      Iterator iter = footnotes.iterator();
      while (iter.hasNext()) {
        Footnote footnote = (Footnote) iter.next();
        footnote.reset();
      }

      footnoteGeneration = false;
    }

    /**
     * get an offset of the left border of BODY content
     */
    public int getLeftBodyMargin() {
      // Only direct children of the root are searched, and the first node whose type is the body
      // tag is used. Its left margin, border width and padding are added: margin 8, border 1 and
      // padding 4 give 13. Without a root or a body child the result is 0.
      int off = 0;
      if (rootElement != null) for (int i = 0; i < rootElement.getChildCount(); i++) {
        DomNode node = rootElement.getChild(i);
        if (node.getType() == TagRegistry.bodyTag) {
          off = ((BlockElement)node).getMarginLeft() + ((BlockElement)node).getBorderLeftWidth() + ((BlockElement)node).getPaddingLeft();
          break;
        }
      }
      return off;
    }

    /**
     * get horizontal margins width of BODY
     */
    public int getHorizontalBodyMargins() {
      // Same search as getLeftBodyMargin, but it returns the body's getHorizontalExtra value
      // instead of adding up left-side values. It returns 0 when there is no root or no body
      // child.
      int marginsWidth = 0;
      if (rootElement != null) for (int i = 0; i < rootElement.getChildCount(); i++) {
        DomNode node = rootElement.getChild(i);
        if (node.getType() == TagRegistry.bodyTag) {
          marginsWidth = ((BlockElement)node).getHorizontalExtra();
          break;
        }
      }
      return marginsWidth;
    }

    /**
     * get the footnotes of the given page, or null if there are none
     * @param pageNumber
     */
    public Vector getFootnotes(int pageNumber) {
      // Returns null, not an empty Vector, both when no footnote was ever added and when the page
      // has none, so callers must check for null.
      if (footnotes == null) {
        return null;
      }

      // The first pass collects the non-floating footnotes whose page number equals pageNumber.
      Vector footnotesOnPage = new Vector();

      Iterator iter = footnotes.iterator();
      while (iter.hasNext()) {
        Footnote footnote = (Footnote) iter.next();
        if (footnote.getPageNumber() == pageNumber && !footnote.isFloat()) {
          footnotesOnPage.add(footnote);
        }
      }

      // A floating footnote is added only when the page already has at least one regular footnote.
      // A page that only has a floating candidate still gets null.
      if (!footnotesOnPage.isEmpty()) {
        Footnote floatingFootnote = null;

        // Among the floating footnotes on this page or an earlier one, the one with the highest
        // page number wins; on a tie the first one in index order is kept. With floats on pages 2
        // and 5, page 6 picks the page-5 one and page 4 picks the page-2 one.
        Iterator iter2 = footnotes.iterator();
        while (iter2.hasNext()) {
          Footnote currentFloatingFootnote = (Footnote) iter2.next();
          if (currentFloatingFootnote.isFloat()) {
            if (currentFloatingFootnote.getPageNumber() <= pageNumber) {
              if (floatingFootnote == null || floatingFootnote.getPageNumber() < currentFloatingFootnote.getPageNumber()) {
                floatingFootnote = currentFloatingFootnote;
              }
            }
          }

        }

        if (floatingFootnote != null) {
          // The floating footnote is put first, but the number sort below can move it.
          footnotesOnPage.add(0, floatingFootnote);
        }
      }

      if (footnotesOnPage.isEmpty()) {

        return null;
      }

      // Sorts by getNumber() parsed as an integer, so the numbers "3", "1" and "2" end up as 1, 2,
      // 3. If either number does not parse, compare returns 1, so such entries are not placed by
      // their number.
      Collections.sort(footnotesOnPage, new Comparator() {
        public int compare(Object o1, Object o2) {
          if (o1 instanceof Footnote && o2 instanceof Footnote) {
            try {
              return Integer.parseInt(((Footnote)o1).getNumber()) - Integer.parseInt(((Footnote)o2).getNumber());
            }
            catch (NumberFormatException nfe) {
              return 1;
            }
          }
          return 1;
        }
      } );

      Collections.sort(footnotesOnPage, new Comparator() {
        public int compare(Object o1, Object o2) {
          if (o1 instanceof Footnote && o2 instanceof Footnote) {
            try {
              return Integer.parseInt(((Footnote)o1).getNumber()) - Integer.parseInt(((Footnote)o2).getNumber());
            }
            catch (NumberFormatException nfe) {
              return 1;
            }
          }
          return 1;
        }
      } );

      return footnotesOnPage;
    }


    /**
     * get first defined header element
     */
    public PageHeaderElement getFirstHeader() {
      if (headers == null) {
        return null;
      }
      // Keeps the header with the lowest offset below 100000 and stops early at offset 0, because
      // no offset can be lower. Offsets 300, 50 and 120 give the 50 header. Headers at 100000 or
      // higher are never returned, and ties go to whichever one the HashSet iteration reaches
      // first.
      int foundOffset = 100000;
      PageHeaderElement header = null;
      Iterator iter = headers.iterator();
      while (iter.hasNext()) {
        PageHeaderElement currentHeader = (PageHeaderElement) iter.next();
        if (currentHeader.getHeaderOffset() < foundOffset) {
          header = currentHeader;
          foundOffset = header.getHeaderOffset();
          if (foundOffset == 0) {
            break;
          }
        }

      }
      return header;
    }

    /**
     * get first defined footer element
     */
    public PageHeaderElement getFirstFooter() {
      if (footers == null) {
        return null;
      }
      // Same lowest-offset selection as getFirstHeader, applied to the footer set with the same
      // limit of 100000.
      int foundOffset = 100000;
      PageHeaderElement footer = null;
      Iterator iter = footers.iterator();
      while (iter.hasNext()) {
        PageHeaderElement currentFooter = (PageHeaderElement) iter.next();
        if (currentFooter.getHeaderOffset() < foundOffset) {
          footer = currentFooter;
          foundOffset = footer.getHeaderOffset();
          if (foundOffset == 0) {
            break;
          }
        }

      }
      return footer;
    }

    /**
     * get the header for a page
     * @param pageStart lower bound of the header offset
     * @param pageEnd upper bound (exclusive) of the header offset
     * @param pageNumber page number checked against the header scope
     */
    public PageHeaderElement getHeader(int pageStart, int pageEnd, int pageNumber) {
      if (headers == null) {
        return null;
      }

      PageHeaderElement header = null;
      
      // get the maximal offset, which is lesser than pageEnd;
      // NB: we consider defined header scopes
      Iterator iter = headers.iterator();
      // First pass: among headers whose offset lies in [pageStart, pageEnd) and whose scope allows
      // pageNumber, keep the largest offset. For the range 1000 to 2000 and headers at 500, 1200
      // and 1800, the 1800 header is chosen.
      while (iter.hasNext()) {
        PageHeaderElement currentHeader = (PageHeaderElement) iter.next();
        // matchesScope returns true when the scope excludes the page, so the negation keeps only
        // the headers that apply. The strict greater-than keeps the first header met when offsets
        // are equal.
        if (currentHeader.getHeaderOffset() >= pageStart  &&  
            currentHeader.getHeaderOffset() < pageEnd && 
            (header == null || currentHeader.getHeaderOffset() > header.getHeaderOffset()) && 
            !matchesScope(pageNumber, currentHeader)) {
          header = currentHeader;
        }
      }

      // should no header match, pick up the one with the greatest offset below pageStart
      if (header == null) {
        // Fallback when no header starts on this page: the largest offset below pageStart that
        // still passes the scope check, so a header carries over to the following pages. For the
        // range 1000 to 2000 and headers at 500 and 2500, the 500 header is chosen.
        iter = headers.iterator();
        while (iter.hasNext()) {
          PageHeaderElement currentHeader = (PageHeaderElement) iter.next();
          if (currentHeader.getHeaderOffset() < pageStart &&  (header == null || currentHeader.getHeaderOffset() > header.getHeaderOffset() )
            && !matchesScope(pageNumber, currentHeader)) {
            header = currentHeader;
          }
        }
      }
      
      return header;
    }

    /**
     * get the footer for a page
     * @param pageStart lower bound of the footer offset
     * @param pageEnd upper bound (exclusive) of the footer offset
     * @param pageNumber page number checked against the footer scope
     */
    public PageHeaderElement getFooter(int pageStart, int pageEnd, int pageNumber) {
      if (footers == null) {
        return null;
      }

      PageHeaderElement footer = null;
      
      // get the maximal offset, which is lesser than pageEnd;
      // NB: we consider defined footer scopes
      Iterator iter = footers.iterator();
      // Same two-pass choice as getHeader over the footer set. Footers also use getHeaderOffset as
      // their position in the document.
      while (iter.hasNext()) {
        PageHeaderElement currentFooter = (PageHeaderElement) iter.next();
        if (currentFooter.getHeaderOffset() >= pageStart  &&  
            currentFooter.getHeaderOffset() < pageEnd && 
            (footer == null || currentFooter.getHeaderOffset() > footer.getHeaderOffset())
            && !matchesScope(pageNumber, currentFooter)
            ) {
          footer = currentFooter;
        }
      }

      // should no footer match, pick up the one with the greatest offset below pageStart
      if (footer == null) {
        // Carry-over pass for footers: the largest offset below pageStart that passes the scope
        // check, or null when there is none.
        iter = footers.iterator();
        while (iter.hasNext()) {
          PageHeaderElement currentFooter = (PageHeaderElement) iter.next();
          if (currentFooter.getHeaderOffset() < pageStart && (footer == null || currentFooter.getHeaderOffset() > footer.getHeaderOffset() )
              && !matchesScope(pageNumber, currentFooter)
              ) {
            footer = currentFooter;
          }
        }
      }
      
      return footer;
    }

    /**
     * returns true when the element's "scope" attribute excludes the given page
     */
    private boolean matchesScope(int pageNumber, PageHeaderElement   header) {
      // A null element counts as excluded, so callers never pick it.
      if (header == null) return true;

      String scope = header.getAttribute("scope", null, false);
      // A missing or blank scope attribute excludes nothing, so the element applies to every page.
      if (scope == null || "".equals(scope.trim())) return false;

      boolean matchesScope = false;
      StringTokenizer sourceTokens = new StringTokenizer(scope, ",");
      // The page starts as excluded, and a numeric token that matches it clears this. Tokens are
      // split on commas only, so a token with a surrounding space such as " 3" fails to parse and
      // matches no page, although it still counts as a number.
      matchesScope = true;

      boolean numbersPresent = false;
      while (sourceTokens.hasMoreTokens()) {
        String currentToken = sourceTokens.nextToken();
        // The keywords odd, even and skiplast are skipped in this pass. odd and even are handled
        // by the second pass, and skiplast has no effect in this method.
        if ("odd".equalsIgnoreCase(currentToken) || "even".equalsIgnoreCase(currentToken) || "skiplast".equalsIgnoreCase(currentToken)) {
          continue;
        }
        // Any other token counts as a page number here, even one that later fails to parse.
        numbersPresent = true;
        String from = null;
        String to = null;
        int index = -1;
        // A hyphen after the first character marks an inclusive range: "2-5" clears the exclusion
        // for pages 2 to 5. A leading hyphen has index 0 and falls through, so "-3" is read as the
        // single page -3.
        if ((index = currentToken.indexOf('-')) > 0) { // range
          try {
            from = currentToken.substring(0, index);
            to = currentToken.substring(index + 1);
            int fromNumber = Integer.parseInt(from);
            int toNumber = Integer.parseInt(to);
            if (fromNumber <= pageNumber && toNumber >= pageNumber) {
              matchesScope = false;
              break;
            }
          }
          catch (Exception e) {
            // A range that fails to parse prints a stack trace; the other two branches ignore
            // parse failures silently.
            e.printStackTrace();
          }
        }
        else if (currentToken.endsWith("+")) { // from
          try {
            String fromV = currentToken.substring(0, currentToken.length() - 1);
            int fromNumber = Integer.parseInt(fromV);
            if (fromNumber <= pageNumber) {
              matchesScope = false;
              break;
            }
          }
          catch (Exception e) {
          }
        }
        else { // single page
          // A plain number clears the exclusion only for that exact page.
          try {
            String singlePage = currentToken;
            int pageToNumber = Integer.parseInt(singlePage);
            if (pageToNumber == pageNumber) {
              matchesScope = false;
              break;
            }
          }
          catch (Exception e) {
          }
        }
      }

      // Second pass, for parity. With no numeric tokens the page starts as included, so "odd"
      // alone excludes only even pages. Parity can exclude a page again after a number matched it:
      // "1-10,odd" excludes page 4 but not page 3, and "odd,even" excludes every page.
      sourceTokens = new StringTokenizer(scope, ",");
      if (!numbersPresent) {
        matchesScope = false;
      }
      while (sourceTokens.hasMoreTokens()) {
        String currentToken = sourceTokens.nextToken();
        // For an even page pageNumber % 2 is 0, so an odd scope excludes it; for an odd page the
        // remainder is 1, so an even scope excludes it.
        if ("odd".equalsIgnoreCase(currentToken) && pageNumber % 2 != 1) {
          matchesScope = true;
        } 

        if ("even".equalsIgnoreCase(currentToken) && pageNumber % 2 == 1) {
          matchesScope = true;
        } 
      }

      return matchesScope;
    }

    /**
     * Get height of document in pixels.
     *
     * @return document height
     */
    public int getHeight() {
      // Without a root the height is 0 and the cache is not touched. Otherwise the root's
      // getMaxExtent(0) is computed once and kept in height until layout resets it to -1.
      if (rootElement == null) return 0;
      if (height < 0) {
        height = getRoot().getMaxExtent(0);
      }
      return height;
    }

    /**
     * get a metainfo line
     */
    public String getMeta(String key) {
      // Returns the comma-joined value built by addMeta, or null when the key is unknown or no
      // meta was ever added.
      if (meta == null) {
        return null;
      }
      return (String) meta.get(key);
    }

    /**
     * Get base url.
     *
     * @return base url
     */
    public URL getBase() {
	return base;
    }

    /**
     * Set base url.
     *
     * @param base base url
     */
    public void setBase(URL base) {
	this.base = base;
    }

    /**
     * Get encoding in the html document.
     *
     * @return encoding
     */
    public String getEncoding() {
	return encoding;
    }

    /**
     * Set encoding for the html document.
     *
     * @param encoding encoding
     */
    public void setEncoding(String encoding) {
	this.encoding = encoding;
    }

    /**
     * Get root element of document.
     *
     * @return root block element
     */
    public BlockElement getRoot() {
	return rootElement;
    }

    /**
     * Set root element in document.
     *
     * @param root root block element
     */
    public void setRoot(BlockElement root) {
	this.rootElement = root;
    }

    /**
     * Get html title for document.
     *
     * @return title
     */
    public String getTitle() {
	return title;
    }

    /**
     * Set html title for document.
     *
     * @param title html title
     */
    public void setTitle(String title) {
	this.title = title;
    }

    public DomNode getElementByID(String id) {
      // The search is done by the root's findById. Without a root the result is null.
      if (rootElement != null) {
        return rootElement.findById(id);
      } else {
        return null;
      }
    }

    public int countBlocks() {
	// Without a root this reports 1, not 0.
	if (rootElement != null) {
	    return rootElement.countBlocks();
	} else {
	    return 1;
	}
    }

    public void layout(int width) {
      // The first layout call with a positive width records that width as the initial user-space
      // width, even when no root is set. Later calls keep it unless setInitialUserSpaceWidth
      // changes it.
      if (initialUserSpaceWidth <= 0) {
        initialUserSpaceWidth = width; 
      }
      if (rootElement != null) {
        // The height passed to layout is Integer.MAX_VALUE, so the only real limit given to the
        // root's layout is the width.
        RenderContext brc = new RenderContext(0, 0, width, Integer.MAX_VALUE);
        rootElement.layout(brc, 0);
        // The cached height is cleared first, so getHeight measures the new layout instead of
        // returning the old value; the result is stored as the user-space height.
        height = -1;
        setUserSpaceHeight(getHeight());
      }
    }

    /**
     * Paint document at specified position on graphics context.
     *
     * @param x horizontal offset
     * @param y vertical offset
     * @param areaUserSpace area to be repainted, in user space coordinates
     * @param g graphics context
     */
    public void paint(int x, int y, Rectangle areaUserSpace, Graphics g) {
      // Coordinates, clip rectangle and graphics context go to the root unchanged; without a root
      // nothing is painted.
      if (rootElement != null) {
        rootElement.paint(x, y, areaUserSpace, g);
      }
    }

    /**
     * Applies the given font metrics to the DOM tree
     * @param fontface font metrics
     */
    public void replaceFontMetrics(FontFace fontface) {
      if (rootElement != null) {
        rootElement.applyFont(fontface);
      }
    }

    /**
     * @see org.wellarel.html.doc.BlockElement#splitContentByScriptGroups()
     */
    public void splitContentElementsByScriptGroups() {
      if (rootElement != null) {
        rootElement.splitContentByScriptGroups();
      }
    }

    /**
     * substitute placeholders with the given values
     */
    public void substitutePlaceholders(Map variablesValues, int pageNumber) {
      // Values and the page number are passed to the root's setVariables, so substitution can be
      // repeated for each page with different values.
      if (rootElement != null) {
        rootElement.setVariables(variablesValues, pageNumber);
      }
    }

    /**
     * post-parse processing of the DOM tree
     * @param cycle
     */
    public void postParse(int cycle) {
      // cycle is passed unchanged to the root's postParse; nothing happens when no root is set.
      if (rootElement != null) {
        rootElement.postParse(cycle);
      }
    }

    /**
     * Debug mode flag
     */
    private boolean debugOn = true;

    /**
     * Switch debug mode
     */
    public void setDebugOn(boolean on) {
      // Debug mode starts switched on, because its field is initialised to true.
      debugOn = on;
    }

    /**
     * Let know whether debug mode is on
     */
    public boolean isDebugOn() {
      return debugOn;
    }

    /**
     * Get cache for external resources.
     *
     * @return resource cache
     */
    public ResourceCache getDataCache() {
	return dataCache;
    }

    /**
     * Let know if the document generation drives for PDF
     * @return true when PDF generation is requested
     */
    public boolean isPdfGeneration() {
      return pdfGeneration;
    }

    /**
     * Let know if the document generation drives for RTF
     * @return true when RTF generation is requested
     */
    public boolean isRtfGeneration() {
      return rtfGeneration;
    }

    /**
     * Let know if the document generation drives for a Graphics
     * @return true when image generation is requested
     */
    public boolean isImageGeneration() {
      return imageGeneration;
    }

    /**
     * Mark the document as an image generation source
     */
    public void setImageGeneration(boolean imageGeneration) {
      this.imageGeneration = imageGeneration;
    }

    /**
     * Mark the document as an RTF generation source
     */
    public void setRtfGeneration(boolean rtfGeneration) {
      this.rtfGeneration = rtfGeneration;
    }

    /**
     * Let know if hyperlinks should be disabled 
     */
    public boolean isDisableHyperlinks() {
      return disableHyperlinks;
    }

    /**
     * Allow or disable hyperlinks
     */
    public void setDisableHyperlinks(boolean disableHyperlinks) {
      this.disableHyperlinks = disableHyperlinks;
    }

    /**
     * Let know if anchors should be used to derive BOOKMARKS
     */
    public boolean isGenerateBookmarksFromAnchors() {
      return generateBookmarksFromAnchors;
    }

    /**
     * Set up anchors same as bookmarks behavior
     */
    public void setGenerateBookmarksFromAnchors(boolean generateBookmarksFromAnchors) {
      this.generateBookmarksFromAnchors = generateBookmarksFromAnchors;
    }

    /**
     * Let know if h-tags should be used to derive BOOKMARKS
     */
    public boolean isGenerateBookmarksFromHeadings() {
      return generateBookmarksFromHeadings;
    }

    /**
     * Set up h-heading same as bookmarks behavior
     */
    public void setGenerateBookmarksFromHeadings(boolean generateBookmarksFromHeadings) {
      this.generateBookmarksFromHeadings = generateBookmarksFromHeadings;
    }

    /**
     * Let know if header and footer processing is required.
     */
    public boolean isHeaderfooterGeneration() {
      return headerFooterGeneration;
    }

    /**
     * Switch header/footer processing
     */
    public void setHeaderFooterGeneration(boolean headerFooterGeneration) {
      this.headerFooterGeneration = headerFooterGeneration;
    }


    private boolean rtl = false;

    /**
     * Check global RTL flag for the document
     */
    public boolean isRtl() {
      return rtl;
    }

    /**
     * Define global RTL flag for the document
     */
    public void setRtl(boolean rtl) {
      this.rtl = rtl;
    }

    /**
     * check if 2 encoding names are referring to the same stuff
     * 
     * @param s encoding name one
     * @param s2 encoding name two
     */
    public static boolean charsetsEqual(String s, String s2) {
      // Two nulls are equal, and a null first name with a non-null second is not. If only the
      // second name is null, getEncodingName returns null for it and equalsIgnoreCase(null) gives
      // false.
      if (s == null) {
	if (s2 == null) return true;
	else return false;
      }

      // Both names go through the alias table: "latin1" and "ISO-8859-1" both become ISO8859_1 and
      // compare equal. Names with no alias are compared as given, ignoring case.
      return getEncodingName(s).equalsIgnoreCase(getEncodingName(s2));
    }

    public static String getEncodingName(String s) {
      if (s == null) return null;

      // The lookup uses the upper-cased name, so "utf-8" returns UTF8. A name with no alias, such
      // as "x-custom", is returned unchanged, keeping its original case.
      String name = (String) encodingAliases.get(s.toUpperCase());
      if (name == null) name = s;
      return name;
    }
    
    /**
     * TOC page entries by key
     */
    private HashMap tocPageEntries = new HashMap();

    /**
     * keeps track of the TOC page entries
     */
    public void addTocPageEntry(String tocEntry, ContentElement node) {
      // A repeated key replaces the earlier node. The map is created with the object, so no null
      // check is needed here.
      tocPageEntries.put(tocEntry, node);
    }

    /**
     * retrieves TOC page entries if defined
     */
    public ContentElement getTocPageEntry(String tocEntry) {
      // Returns null for a key that was never added.
      return (ContentElement) tocPageEntries.get(tocEntry);
    }

    /**
     * indicates that a TOC is defined
     */
    private boolean tocDefined = false;

    public boolean isTocDefined() {
      return tocDefined;
    }

    public void setTocDefined(boolean tocDefined) {
      this.tocDefined = tocDefined;
    }

    /**
     * TOC table
     */
    private TableElement tocTable;

    public TableElement getTocTable() {
      return tocTable;
    }

    public void setTocTable(TableElement tocTable) {
      this.tocTable = tocTable;
    }

    /**
     * correction applied to page numbers in TOC
     */
    private int tocPageNumberCorrection = 0;

    public int getTocPageNumberCorrection() {
      return tocPageNumberCorrection;
    }

    public void setTocPageNumberCorrection(
        int tocPageNumberCorrection) {
      // Stored as given; no code in this class applies the correction to a page number.
      this.tocPageNumberCorrection = tocPageNumberCorrection;
    }

    /**
     * Stays 0 until the first layout call with a positive width, or until it is set directly.
     */
    private int initialUserSpaceWidth;

    public int getInitialUserSpaceWidth() { return initialUserSpaceWidth; }

    public void setInitialUserSpaceWidth(int initialUserSpaceWidth) { this.initialUserSpaceWidth = initialUserSpaceWidth; }

    /**
     * layout writes the measured document height here after each layout with a root.
     */
    private int userSpaceHeight;

    public int getUserSpaceHeight() { return userSpaceHeight; }

    public void setUserSpaceHeight(int useSpaceHeight) { this.userSpaceHeight = useSpaceHeight; }


    /**
     * Null until setInitialPageSize is called.
     */
    private String initialPageSize;
    public String getInitialPageSize() { return initialPageSize; }

    /**
     * Stored as text, so a width of 595 and a height of 842 give "595x842".
     */
    public void setInitialPageSize(int w, int h) { this.initialPageSize = "" + w + "x" + h;  }

    /**
     * Stays -1 until setActualScaleToProtectPhysicalDimensions is called, so -1 means no scale has
     * been reported yet.
     */
    private double actualScaleToProtectPhysicalDimensions = -1;

    public double getActualScaleToProtectPhysicalDimensions() { return actualScaleToProtectPhysicalDimensions; }

    /**
     * Calculated value reporting document conversion scale used.
     * @param scale
     */
    public void setActualScaleToProtectPhysicalDimensions(double scale) {
      actualScaleToProtectPhysicalDimensions = scale; 
    }


    /**
     * table splitting is turned off by default
     */
    private boolean enableTableBreaks = false;


    public boolean isEnableTableBreaks() {
      return enableTableBreaks;
    }

    public void setEnableTableBreaks(boolean enableTableBreaks) {
      this.enableTableBreaks =enableTableBreaks; 
    }

    /**
     * Fixed value: always 16, with no setter.
     */
    public int getBaseFontSize() {
      return 16;
    }

    /**
     * Fixed value: always "Serif", with no setter.
     */
    public String getBaseFontFace() {
      return "Serif"; 
    }

    private String formFont;
    public String getFormFont() {
      return formFont;
    }

    public void setFormFont(String defaultFont) {
      formFont = defaultFont; 
    }

    /**
     * indicates that forms should be generated
     */
    private boolean generateForms = false;
    public boolean isGenerateForms() {
      return generateForms;
    }

    public void setGenerateForms(boolean generateForms) {
      this.generateForms = generateForms;
    }

    /**
     * checks if any page break is registered after the given page
     * @param pageNumber
     */
    public boolean arePageBreaksBelow(int pageNumber) {
      // Checks every registered page number and returns true at the first one greater than
      // pageNumber; equal numbers do not count. With breaks {2, 5}, page 5 gives false and page 4
      // gives true.
      Iterator iter = pageBreaks.iterator();
      while (iter.hasNext()) {
        Integer pageBreakPage = (Integer) iter.next();
        if (pageBreakPage.intValue() > pageNumber) return true;
      }
      return false;
    }

    /**
     * Public and filled by other code. arePageBreaksBelow casts each element to Integer, so only
     * Integer values may be added.
     */
    public HashSet pageBreaks = new HashSet();

    /** Number of warnings logged by the elements (DomNode.log); reported after rendering. */
    public int warningCount = 0;

    /** When set, text the font cannot display keeps its font instead of a fallback font. */
    public boolean fontFallbackDisabled = false;

    /**
     * Retrieve runtime property
     */
    public String getRuntimeProperty(String key) {
      // Returns null until setRuntimeProperties supplies a non-null Properties object, and for
      // keys that are absent.
      if (runtimeProperties == null) return null;
      return runtimeProperties.getProperty(key);
    }

    /**
     * Let know if footnote generation is enabled
     */
    public boolean isFootnoteGeneration() {
      return footnoteGeneration;
    }

    /**
     * Set the flag of the footnote generation mechanism
     * @param footnoteGeneration
     */
    public void setFootnoteGeneration(boolean footnoteGeneration) {
      // clearFootnotes and resetFootnoteAllocationFlags also set this flag to false, but only when
      // a footnote list exists.
      this.footnoteGeneration = footnoteGeneration;
    }

    /**
     * Package-private and set only through setRuntimeProperties, which also derives several flags
     * from it.
     */
    Properties runtimeProperties = null;
    public void setRuntimeProperties(Properties runtimeProperties) {
      this.runtimeProperties = runtimeProperties;

      // Mobile settings are read only when the optimisation property equals true, ignoring case.
      // Once mobileOptimize is set it is never switched back off by a later call.
      if (runtimeProperties != null && "true".equalsIgnoreCase(runtimeProperties.getProperty("pd4ml.mobile.device.optimize", "false"))) {
        mobileOptimize = true;
        // getRuntimeProperty reads the field assigned just above. A width that is not numeric is
        // ignored, and the restriction keeps its previous value, -1 by default.
        String runtimeWidthRestriction = getRuntimeProperty("pd4ml.mobile.device.width");
        if (runtimeWidthRestriction != null) {
          try {
            mobileWidthRestriction = Integer.parseInt(runtimeWidthRestriction);
          }
          catch (NumberFormatException nfe){}
        }
        // This override applies only inside the mobile branch and compares case-sensitively, so a
        // value of "TRUE" turns the setting off.
        String is = runtimeProperties.getProperty("pd4ml.ids.as.destinations", null);
        if (is != null) {
          idsAsDestinations = "true".equals(is);
        }
      }

      if (runtimeProperties != null) {
        // Reassigned on every call with non-null properties and defaults to false.
        // isGenerateTooltips also requires PDF generation.
        generateTooltips = "true".equals(runtimeProperties.getProperty("pd4ml.generate.tooltips", "false"));
        // These two public flags can only be switched on here. A flag that is already true, for
        // example from its system property, is not read again.
        if (!fix20130116) {
          fix20130116 = "true".equalsIgnoreCase(runtimeProperties.getProperty("pd4ml.fix.20130116", "false"));
        }
        if (!fix20150816) {
          fix20150816 = "true".equalsIgnoreCase(runtimeProperties.getProperty("pd4ml.fix.20150816", "false"));
        }
        // backgroundAsPatterns can only be switched off here. Once it is false, later calls leave
        // it false.
        if (backgroundAsPatterns) {
          backgroundAsPatterns = "true".equalsIgnoreCase(runtimeProperties.getProperty("pd4ml.background.as.patterns", "true"));
        }
        // forceRtl is overwritten every time, so a value from the system property or from
        // setForceRTL is lost unless the runtime property sets it again.
        forceRtl = "true".equalsIgnoreCase(runtimeProperties.getProperty("pd4ml.force.rtl", "false"));
      }
    }

    /**
     * retrieve optimization basic width restriction
     */
    public int getMobileWidthRestriction() {
      // Returns -1 unless mobile optimisation was switched on together with a numeric width
      // property.
      return mobileWidthRestriction;
    }

    /**
     * indicates an adaptation needed for mobile devices
     */
    public boolean isMobileOptimize() {
      return mobileOptimize;
    }

    public void resetDebugCounter() {
      debugCounter = 0;
    }

    public void incrementDebugCounter() {
      ++debugCounter;
    }

    /**
     * Arabic conversion disabling switch
     */
    private boolean disableArabicConversion = true;

    /**
     * use IDs as clickable destinations inside a document
     */
    public boolean useIdsAsDestinations() {
      // The value comes from the system property read in the constructor, possibly overwritten by
      // setRuntimeProperties in mobile mode.
      return idsAsDestinations;
    }


    /**
     * Indicate PDFA generation mode
     */
    private boolean pdfa = false;

    public void setPdfa(boolean pdfa) {
      this.pdfa = pdfa;
    }

    public boolean isPdfa() {
      return pdfa;
    }

    /**
     * Indicate mode activating tooltips
     */
    private boolean generateTooltips = false;
    public boolean isGenerateTooltips() {
      // Both the tooltip runtime property and PDF mode are needed; when pdfGeneration is false
      // this always returns false.
      return generateTooltips && isPdfGeneration();
    }

    /**
     * Legacy address space mode for absolute elements
     */
    private boolean legacyAbsoluteAddressSpace = false;
    public boolean isLegacyAbsoluteAddressSpace() {
      return legacyAbsoluteAddressSpace;
    }

    public void setLegacyAbsoluteAddressSpace(boolean legacyAbsoluteAddressSpace) {
      this.legacyAbsoluteAddressSpace = legacyAbsoluteAddressSpace; 
    }
    
    private boolean useNativeImageObjects = false;
    public boolean useNativeImageObjects() {
      return useNativeImageObjects;
    }
    
    public void setUseNativeImageObjects(boolean useNativeImageObjects) {
      this.useNativeImageObjects = useNativeImageObjects;
    }

    public void setProgressMeter(ProgressMeter progressMeter) {
      this.progressMeter = progressMeter;
    }

    public ProgressMeter getProgressMeter() {
      return progressMeter;
    }

    /**
     * Indicate Arabic glyphs disabling switch
     */
    public boolean disableArabicConversion() {
      // The field starts as true, so conversion stays disabled until
      // setDisableArabicConversion(false) is called.
      return disableArabicConversion;
    }

    public void setDisableArabicConversion(boolean disableArabicConversion) {
      this.disableArabicConversion = disableArabicConversion;
    }


    public boolean hasMimeBody() {
      return mimeBody;
    }

    public void setHasMimeBody(boolean mimeBody) {
      this.mimeBody = mimeBody;
    }

    /**
     * Sets up the placeholder for the TOC page number
     */
    private String tocNumPlaceholder = "###";
    /**
     * Replaces the default "###" placeholder used for TOC page numbers.
     */
    public void setTocNumPlaceholder(String tocNumPlaceholder) {
      this.tocNumPlaceholder = tocNumPlaceholder;
    }
    /**
     * Returns the placeholder for the TOC page number
     */
    public String getTocNumPlaceholder() {
      return tocNumPlaceholder;
    }
    
    /**
     * Public. Initialised to true, then rewritten by the constructor from a system property, and
     * possibly switched off by setRuntimeProperties.
     */
    public boolean backgroundAsPatterns = true;
    
    private boolean bookmarkStructure;

    public void setHasBookmarkStructure(boolean bookmarkStructure) {
      this.bookmarkStructure = bookmarkStructure;
    }
    
    public boolean hasBookmarkStructure() {
      return bookmarkStructure;
    }

}
