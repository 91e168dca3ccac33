/*
 * Static text helpers for PDF work. They include a table of named character entities that is
 * filled once when the class loads, and a decoder that turns named, decimal and hex references
 * into chars. There is also a replacer for whole PDF name tokens, an escaper that writes
 * non-printable chars in the PDF name "#hh" form, a short number formatter and a reader that
 * drains an InputStream. The entity table is one shared map keyed by both String names and Integer
 * codes. decodeEntities depends on maxEntityNameLength, which putEntity keeps in step with that
 * map. Both are public mutable statics, so an entity registered after class load is visible to
 * every later decode.
 */
package org.wellarel.pd4ml.npdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Entity decoding, string, number and stream helper methods.
 */
public class PdfStreams {
    /**
     * Holds two kinds of keys: an entity name (String) mapped to an Integer code point, and an
     * Integer simpleChar mapped to an Integer code point for remapped numeric references.
     */
    public static HashMap entityCodes = new HashMap();
    /**
     * The length of the longest registered name. decodeEntities rejects any longer candidate name
     * before looking it up, which limits how much text a distant ';' can pull into a bogus name.
     */
    public static int maxEntityNameLength = 0;
    
    static {
        // Most calls here pass the same value twice and so add only a name key. The calls whose
        // two values differ also add a numeric remap entry.
        putEntity("apos", '\'', '\''); // not an html entity, actually...
        
        putEntity("nbsp", '\240', '\240');
        putEntity("iexcl", '\241', '\241');
        putEntity("cent", '\242', '\242');
        putEntity("pound", '\243', '\243');
        putEntity("curren", '\244', '\244');
        putEntity("yen", '\245', '\245');
        putEntity("brvbar", '\246', '\246');
        putEntity("sect", '\247', '\247');
        putEntity("uml", '\250', '\250');
        putEntity("copy", '\251', '\251');
        putEntity("ordf", '\252', '\252');
        putEntity("laquo", '\253', '\253');
        putEntity("not", '\254', '\254');
        putEntity("shy", '\255', '\255');
        putEntity("reg", '\256', '\256');
        putEntity("macr", '\257', '\257');
        putEntity("deg", '\260', '\260');
        putEntity("plusmn", '\261', '\261');
        putEntity("sup2", '\262', '\262');
        putEntity("sup3", '\263', '\263');
        putEntity("acute", '\264', '\264');
        putEntity("micro", '\265', '\265');
        putEntity("para", '\266', '\266');
        putEntity("middot", '\267', '\267');
        putEntity("cedil", '\270', '\270');
        putEntity("sup1", '\271', '\271');
        putEntity("ordm", '\272', '\272');
        putEntity("raquo", '\273', '\273');
        putEntity("frac14", '\274', '\274');
        putEntity("frac12", '\275', '\275');
        putEntity("frac34", '\276', '\276');
        putEntity("iquest", '\277', '\277');
        putEntity("Agrave", '\300', '\300');
        putEntity("Aacute", '\301', '\301');
        putEntity("Acirc", '\302', '\302');
        putEntity("Atilde", '\303', '\303');
        putEntity("Auml", '\304', '\304');
        putEntity("Aring", '\305', '\305');
        putEntity("AElig", '\306', '\306');
        putEntity("Ccedil", '\307', '\307');
        putEntity("Egrave", '\310', '\310');
        putEntity("Eacute", '\311', '\311');
        putEntity("Ecirc", '\312', '\312');
        putEntity("Euml", '\313', '\313');
        putEntity("Igrave", '\314', '\314');
        putEntity("Iacute", '\315', '\315');
        putEntity("Icirc", '\316', '\316');
        putEntity("Iuml", '\317', '\317');
        putEntity("ETH", '\320', '\320');
        putEntity("Ntilde", '\321', '\321');
        putEntity("Ograve", '\322', '\322');
        putEntity("Oacute", '\323', '\323');
        putEntity("Ocirc", '\324', '\324');
        putEntity("Otilde", '\325', '\325');
        putEntity("Ouml", '\326', '\326');
        putEntity("times", '\327', '\327');
        putEntity("Oslash", '\330', '\330');
        putEntity("Ugrave", '\331', '\331');
        putEntity("Uacute", '\332', '\332');
        putEntity("Ucirc", '\333', '\333');
        putEntity("Uuml", '\334', '\334');
        putEntity("Yacute", '\335', '\335');
        putEntity("THORN", '\336', '\336');
        putEntity("szlig", '\337', '\337');
        putEntity("agrave", '\340', '\340');
        putEntity("aacute", '\341', '\341');
        putEntity("acirc", '\342', '\342');
        putEntity("atilde", '\343', '\343');
        putEntity("auml", '\344', '\344');
        putEntity("aring", '\345', '\345');
        putEntity("aelig", '\346', '\346');
        putEntity("ccedil", '\347', '\347');
        putEntity("egrave", '\350', '\350');
        putEntity("eacute", '\351', '\351');
        putEntity("ecirc", '\352', '\352');
        putEntity("euml", '\353', '\353');
        putEntity("igrave", '\354', '\354');
        putEntity("iacute", '\355', '\355');
        putEntity("icirc", '\356', '\356');
        putEntity("iuml", '\357', '\357');
        putEntity("eth", '\360', '\360');
        putEntity("ntilde", '\361', '\361');
        putEntity("ograve", '\362', '\362');
        putEntity("oacute", '\363', '\363');
        putEntity("ocirc", '\364', '\364');
        putEntity("otilde", '\365', '\365');
        putEntity("ouml", '\366', '\366');
        putEntity("divide", '\367', '\367');
        putEntity("oslash", '\370', '\370');
        putEntity("ugrave", '\371', '\371');
        putEntity("uacute", '\372', '\372');
        putEntity("ucirc", '\373', '\373');
        putEntity("uuml", '\374', '\374');
        putEntity("yacute", '\375', '\375');
        putEntity("thorn", '\376', '\376');
        putEntity("yuml", '\377', '\377');

        putEntity("fnof", '\203', '\u0192');

        // greek
        putEntity("Alpha", '\u0391', '\u0391');
        putEntity("Beta", '\u0392', '\u0392');
        putEntity("Gamma", '\u0393', '\u0393');
        putEntity("Delta", '\u0394', '\u0394');
        putEntity("Epsilon", '\u0395', '\u0395');
        putEntity("Zeta", '\u0396', '\u0396');
        putEntity("Eta", '\u0397', '\u0397');
        putEntity("Theta", '\u0398', '\u0398');
        putEntity("Iota", '\u0399', '\u0399');
        putEntity("Kappa", '\u039a', '\u039a');
        putEntity("Lambda", '\u039b', '\u039b');
        putEntity("Mu", '\u039c', '\u039c');
        putEntity("Nu", '\u039d', '\u039d');
        putEntity("Xi", '\u039e', '\u039e');
        putEntity("Omicron", '\u039f', '\u039f');
        putEntity("Pi", '\u03a0', '\u03a0');
        putEntity("Rho", '\u03a1', '\u03a1');
        putEntity("Sigma", '\u03a3', '\u03a3');
        putEntity("Tau", '\u03a4', '\u03a4');
        putEntity("Upsilon", '\u03a5', '\u03a5');
        putEntity("Phi", '\u03a6', '\u03a6');
        putEntity("Chi", '\u03a7', '\u03a7');
        putEntity("Psi", '\u03a8', '\u03a8');
        putEntity("Omega", '\u03a9', '\u03a9');
        putEntity("alpha", '\u03b1', '\u03b1');
        putEntity("beta", '\u03b2', '\u03b2');
        putEntity("gamma", '\u03b3', '\u03b3');
        putEntity("delta", '\u03b4', '\u03b4');
        putEntity("epsilon", '\u03b5', '\u03b5');
        putEntity("zeta", '\u03b6', '\u03b6');
        putEntity("eta", '\u03b7', '\u03b7');
        putEntity("theta", '\u03b8', '\u03b8');
        putEntity("iota", '\u03b9', '\u03b9');
        putEntity("kappa", '\u03ba', '\u03ba');
        putEntity("lambda", '\u03bb', '\u03bb');
        putEntity("mu", '\u03bc', '\u03bc');
        putEntity("nu", '\u03bd', '\u03bd');
        putEntity("xi", '\u03be', '\u03be');
        putEntity("omicron", '\u03bf', '\u03bf');
        putEntity("pi", '\u03c0', '\u03c0');
        putEntity("rho", '\u03c1', '\u03c1');
        putEntity("sigmaf", '\u03c2', '\u03c2');
        putEntity("sigma", '\u03c3', '\u03c3');
        putEntity("tau", '\u03c4', '\u03c4');
        putEntity("upsilon", '\u03c5', '\u03c5');
        putEntity("phi", '\u03c6', '\u03c6');
        putEntity("chi", '\u03c7', '\u03c7');
        putEntity("psi", '\u03c8', '\u03c8');
        putEntity("omega", '\u03c9', '\u03c9');
        putEntity("thetasym", '\u03d1', '\u03d1');
        putEntity("upsih", '\u03d2', '\u03d2');
        putEntity("piv", '\u03d6', '\u03d6');
        
        // bull, hellip and trade pass a low code as simpleChar and a higher code point as
        // unicodeChar. A numeric reference to the low code therefore decodes to the higher code
        // point instead.
        putEntity("bull", '\225', '\u2022');
        putEntity("hellip", '\205', '\u2026');
        putEntity("prime", '\u2032', '\u2032');
        putEntity("Prime", '\u2033', '\u2033');
        putEntity("oline", '\u203e', '\u203e');
        putEntity("frasl", '\u2044', '\u2044');

        putEntity("weierp", '\u2118', '\u2118');
        putEntity("image", '\u2111', '\u2111');
        putEntity("real", '\u211c', '\u211c');
        putEntity("trade", '\231', '\u2122');
        putEntity("alefsym", '\u2135', '\u2135');
        putEntity("larr", '\u2190', '\u2190');
        putEntity("uarr", '\u2191', '\u2191');
        putEntity("rarr", '\u2192', '\u2192');
        putEntity("darr", '\u2193', '\u2193');
        putEntity("harr", '\u2194', '\u2194');
        putEntity("crarr", '\u21b5', '\u21b5');
        putEntity("lArr", '\u21d0', '\u21d0');
        putEntity("uArr", '\u21d1', '\u21d1');
        putEntity("rArr", '\u21d2', '\u21d2');
        putEntity("dArr", '\u21d3', '\u21d3');
        putEntity("hArr", '\u21d4', '\u21d4');
        putEntity("forall", '\u2200', '\u2200');
        putEntity("part", '\u2202', '\u2202');
        putEntity("exist", '\u2203', '\u2203');
        putEntity("empty", '\u2205', '\u2205');
        putEntity("nabla", '\u2207', '\u2207');
        putEntity("isin", '\u2208', '\u2208');
        putEntity("notin", '\u2209', '\u2209');
        putEntity("ni", '\u220b', '\u220b');
        putEntity("prod", '\u220f', '\u220f');
        putEntity("sum", '\u2211', '\u2211');
        putEntity("minus", '\u2212', '\u2212');
        putEntity("lowast", '\u2217', '\u2217');
        putEntity("radic", '\u221a', '\u221a');
        putEntity("prop", '\u221d', '\u221d');
        putEntity("infin", '\u221e', '\u221e');
        putEntity("ang", '\u2220', '\u2220');
        putEntity("and", '\u2227', '\u2227');
        putEntity("or", '\u2228', '\u2228');
        putEntity("cap", '\u2229', '\u2229');
        putEntity("cup", '\u222a', '\u222a');
        putEntity("int", '\u222b', '\u222b');
        putEntity("there4", '\u2234', '\u2234');
        putEntity("sim", '\u223c', '\u223c');
        putEntity("cong", '\u2245', '\u2245');
        putEntity("asymp", '\u2248', '\u2248');
        putEntity("ne", '\u2260', '\u2260');
        putEntity("equiv", '\u2261', '\u2261');
        putEntity("le", '\u2264', '\u2264');
        putEntity("ge", '\u2265', '\u2265');
        putEntity("sub", '\u2282', '\u2282');
        putEntity("sup", '\u2283', '\u2283');
        putEntity("nsub", '\u2284', '\u2284');
        putEntity("sube", '\u2286', '\u2286');
        putEntity("supe", '\u2287', '\u2287');
        putEntity("oplus", '\u2295', '\u2295');
        putEntity("otimes", '\u2297', '\u2297');
        putEntity("perp", '\u22a5', '\u22a5');
        putEntity("sdot", '\u22c5', '\u22c5');
        putEntity("lceil", '\u2308', '\u2308');
        putEntity("rceil", '\u2309', '\u2309');
        putEntity("lfloor", '\u230a', '\u230a');
        putEntity("rfloor", '\u230b', '\u230b');
        putEntity("lang", '\u2329', '\u2329');
        putEntity("rang", '\u232a', '\u232a');
        putEntity("loz", '\u25ca', '\u25ca');
        putEntity("spades", '\u2660', '\u2660');
        putEntity("clubs", '\u2663', '\u2663');
        putEntity("hearts", '\u2665', '\u2665');
        putEntity("diams", '\u2666', '\u2666');

        // quot, amp, lt and gt map to themselves. Decoding "&amp;lt;" yields "&lt;" in a single
        // pass and is not decoded again, because scanning resumes after the ';' it consumed.
        putEntity("quot", '\042', '\042');
        putEntity("amp", '\046', '\046');
        putEntity("lt", '\074', '\074');
        putEntity("gt", '\076', '\076');
        // The block below mixes self-mapped names such as ensp with names whose simpleChar
        // differs, such as ndash. Only the second kind changes how numeric references decode.
        putEntity("OElig", '\214', '\u0152');
        putEntity("oelig", '\234', '\u0153');
        putEntity("Scaron", '\212', '\u0160');
        putEntity("scaron", '\232', '\u0161');
        putEntity("Yuml", '\237', '\u0178');
        putEntity("circ", '\210', '\u02c6');
        putEntity("tilde", '\230', '\u02dc');
        putEntity("ensp", '\u2002', '\u2002');
        putEntity("emsp", '\u2003', '\u2003');
        putEntity("thinsp", '\u2009', '\u2009');
        putEntity("zwnj", '\u200c', '\u200c');
        putEntity("zwj", '\u200d', '\u200d');
        putEntity("lrm", '\040', '\040');
        putEntity("rlm", '\040', '\040');
        putEntity("ndash", '\226', '\u2013');
        putEntity("mdash", '\227', '\u2014');
        putEntity("lsquo", '\221', '\u2018');
        putEntity("rsquo", '\222', '\u2019');
        putEntity("sbquo", '\202', '\u201a');
        putEntity("ldquo", '\223', '\u201c');
        putEntity("rdquo", '\224', '\u201d');
        putEntity("bdquo", '\204', '\u201e');
        putEntity("dagger", '\206', '\u2020');
        putEntity("Dagger", '\207', '\u2021');
        putEntity("permil", '\211', '\u2030');
        putEntity("lsaquo", '\213', '\u2039');
        putEntity("rsaquo", '\233', '\u203a');
        putEntity("euro", '\200', '\u20ac');


        // Latin Extended-A
        putEntity("Scedil", '\u015e', '\u015e');
        putEntity("scedil", '\u015f', '\u015f');
        putEntity("Tcedil", '\u0162', '\u0162');
        putEntity("tcedil", '\u0163', '\u0163');
    }

    /**
     * Registers a named entity. Names and numeric codes share one map, told apart by key type
     * (String or Integer). When simpleChar differs from unicodeChar, a numeric reference to
     * simpleChar is also remapped, so "&#131;" decodes to U+0192 through the "fnof" entry. Entries
     * must be added here rather than straight into entityCodes, or maxEntityNameLength will not
     * cover them.
     */
    public static void putEntity(String name, int simpleChar, int unicodeChar) {
        // Registering a name again replaces its earlier code, and a repeated simpleChar replaces
        // its earlier remap the same way.
        entityCodes.put(name, new Integer(unicodeChar));
        // A running maximum. Nothing ever removes names, so it never shrinks.
        maxEntityNameLength = Math.max(maxEntityNameLength, name.length());

        // Codes that map to themselves are not stored as Integer keys. A numeric lookup for them
        // misses, and the parsed number is used unchanged.
        if (simpleChar != unicodeChar) {
            entityCodes.put(new Integer(simpleChar), new Integer(unicodeChar));
        }
    }

    /**
     * Replaces the name token from (for example "/F1") by to wherever it stands as a whole name:
     * the next char is a PDF delimiter, whitespace or the end of the content. "/F10" is left alone
     * when "/F1" is renamed.
     */
    public static String replaceName(String content, String from, String to) {
        // Example: content "/F1 Tf /F10 Tf", from "/F1", to "/R7". The first match at 0 ends
        // before a space and is replaced. The match at 7 ends before '0' and is kept. The result
        // is "/R7 Tf /F10 Tf".
        StringBuffer result = new StringBuffer();
        int last = 0;
        int i = content.indexOf(from);
        while (i != -1) {
            int end = i + from.length();
            if (end == content.length() || " \t\r\n\f\0()<>[]{}/%".indexOf(content.charAt(end)) >= 0) {
                result.append(content.substring(last, i)).append(to);
                last = end;
            }
            // The search resumes at end, not at i + 1, so matches never overlap, whether or not
            // the previous one was replaced.
            i = content.indexOf(from, end);
        }
        result.append(content.substring(last));
        return result.toString();
    }

    /**
     * Prepares an inline style value for the CSS processor: its character entities are decoded.
     */
    public static String prepareStyle(String style) {
        return decodeEntities(style);
    }

    /**
     * Writes each char outside '!'..'~' as '#' followed by two lower-case hex digits of its low 8
     * bits, so a space becomes "#20". Printable chars are copied unchanged, and null is returned
     * as null.
     */
    public static String escapeNonPrintable(String str) {
        if (str == null)
            return str;
        
        StringBuffer result = new StringBuffer();
        
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < '!' || ch > '~') {
                String hex = Integer.toHexString((int) ch & 0xff);
                result.append('#');
                // toHexString drops leading zeros, so a tab (9) gives "9", which is padded to
                // "#09".
                if (hex.length() == 1)
                    result.append('0');
                result.append(hex);
            } else {
                result.append(ch);
            }
        }
        
        return result.toString();
    }

    /**
     * Decodes named, decimal ("&#150;") and hex ("&#x2013;") references. Anything unresolvable is
     * copied through literally, including its '&'. Input with no '&' is returned as the same
     * string.
     */
    public static String decodeEntities(String str) {
        if (str == null)
            return null;

        StringBuffer result = new StringBuffer();

        int entityStart = str.indexOf('&');
        if (entityStart < 0) {
            return str;
        }

        // pastLast is the index of the last char already consumed: the ';' of a decoded entity, or
        // an '&' copied as text. It starts at -1 for "none", so each pass copies from pastLast + 1
        // up to the next '&'.
        int pastLast = -1;
        do {
            result.append(str.substring(pastLast + 1, entityStart));
            // The first ';' after this '&' ends the candidate name, even when other '&'s lie
            // between them; the checks below handle that case.
            int entityEnd = str.indexOf(';', entityStart + 1);

            // With no ';' left, this '&' is copied as text and scanning moves to the next '&'.
            // Every later '&' also finds no ';' and is copied the same way.
            if (entityEnd < 0) {
                result.append('&');
                pastLast = entityStart;
            } else {

                String name = str.substring(entityStart + 1, entityEnd);

                try {
                    int entity;
                    // The ';' found may belong to a later entity. In "a&b&lt;c" the first
                    // candidate name is "b&lt", which is rejected, and scanning restarts just
                    // after that '&'. The result is "a&b<c".
                    if (name.indexOf('&') >= 0
                            || name.length() > maxEntityNameLength) {
                        // NumberFormatException serves as the single signal for "not an entity",
                        // so these rejections share the copy-as-text path in the catch below with
                        // failed number parses and unknown names.
                        throw new NumberFormatException();
                    }
                    
                    if (name.startsWith("#")) {
                        // Only a lower-case "x" selects hex. "&#X41;" fails the decimal parse and
                        // is kept literally.
                        if (name.startsWith("#x")) {
                            entity = Integer.parseInt(name.substring(2), 16);
                        } else {
                            // An empty number, as in "&#;" or "&#x;", makes parseInt throw, and
                            // the text is kept as written.
                            entity = Integer.parseInt(name.substring(1));
                        }
                        // Numeric codes registered with a distinct simpleChar are remapped, so
                        // "&#150;" becomes U+2013 rather than char 150.
                        Integer code = (Integer) entityCodes.get(new Integer(entity));
                        if (code != null)
                            entity = code.intValue();
                    } else {
                        Integer code = (Integer) entityCodes.get(name);
                        if (code == null)
                            throw new NumberFormatException();
                        entity = code.intValue();
                    }

                    // Code points beyond 16 bits become a surrogate pair through
                    // Character.toChars; for example, "&#x1F600;" appends two chars. Smaller
                    // values are appended as a single char.
                    if (entity > 0xFFFF && entity <= 0x10FFFF)
                        result.append(Character.toChars(entity));
                    else
                        result.append((char) entity);
                    // Moving pastLast to the ';' consumes the whole reference, so the next copy
                    // starts just after it.
                    pastLast = entityEnd;
                } catch (NumberFormatException ex) {
                    result.append('&');
                    // Only the '&' is consumed. The name text after it is copied by the next pass,
                    // and any '&' inside that text is picked up as a new start.
                    pastLast = entityStart;
                }
            }
            entityStart = str.indexOf('&', pastLast + 1);

        } while (entityStart != -1);

        // Copies the tail after the last consumed char. For "a&b", the '&' is copied as text and
        // this appends "b", giving "a&b".
        result.append(str.substring(pastLast + 1));

        return result.toString();
    }

    /**
     * The pattern "###.###" keeps at most three decimals and drops trailing zeros and a bare
     * decimal point: 2.5 gives "2.5", 3.0 gives "3" and 1.23456 gives "1.235". The pattern has no
     * grouping, so a comma can only be the locale's decimal separator, and it is turned into the
     * '.' that PDF numbers use.
     */
    public static String formatNumber(double n) {
        return new DecimalFormat("###.###").format(n).replace(',', '.');
    }


    /**
     * Reads until read returns -1, so it blocks until the stream ends and returns an empty array
     * for an empty stream. The stream is not closed here. The 16384-byte buffer only sets the
     * chunk size of each read.
     */
    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            baos.write(buf, 0, n);
        }
        baos.flush();
        return baos.toByteArray();
    }

}
