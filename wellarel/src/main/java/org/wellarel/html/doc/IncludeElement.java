/*
 * Builds an included block from one of three sources, tried in order: a string supplied through
 * setVariables under the dynblock key, the src resource from the document's data cache, or the
 * element's own text decoded as Base64. Fetched content goes through optional RFC 822 and
 * quoted-printable decoding. Src content, and inline data that starts with bytes 2 and 0, also
 * goes through MimeParser, where text parts are joined into HTML and image parts are registered as
 * inline resources by Content-ID. The HTML is trimmed to its html element and parsed by
 * PD4MLHtmlParser, and the root's first child is attached to this block. setVariables must run
 * before the first successful layout, because the loaded flag then limits later calls to the
 * inherited layout.
 */
package org.wellarel.html.doc;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.wellarel.html.doc.util.MimeParser;
import org.wellarel.html.util.Base64Util;
import org.wellarel.html.util.RenderContext;

/**
 * Inclusion block: the included content (optionally MIME encoded) is parsed
 * and attached as a child of this element.
 */
public class IncludeElement extends BlockElement {

    private String srcUrl;
    private String dynamicContent;
    private String encoding; // encoding from the attributes
    /**
     * Only ever assigned, never cleared, so a later part without a charset, and
     * decodeQuotedPrintableBytes, reuse the value from the last part that declared one.
     */
    private String partCharset = null; // encoding from Mime-Part header
    private boolean debugOn;
    private boolean quotedPrintable; // set by encoding "qp" or "qptxt"; used when a part
    // declares no transfer encoding
    private boolean mimeBody; // set by encoding "mimebody"; the content is decoded
    // as quoted-printable before the MIME parsing
    private boolean plainText = false;
    /**
     * When true, text parts are skipped in MIME parsing, and content whose part has no type is
     * passed through without a pre wrapper.
     */
    private boolean skipPlain;
    /**
     * While false, layout always flags the document as having a MIME body.
     */
    private boolean includePlain;

    /**
     * Stays empty until an inline image part with a Content-ID is found; getInlineImageData
     * returns this array itself.
     */
    private byte[] inlineImageData = new byte[0];

    public IncludeElement(DomNode nd, HashMap atts, ElementType et, Document doc,
                          StyleBox st) {
        super(nd, atts, et, doc, st);
        srcUrl = getAttribute("src", (String) null, false);
        // Each recognised keyword maps to ISO8859_1 and only sets flags; "bin" and any other value
        // are kept as the charset name and reach the String constructors in layout as they are.
        encoding = getAttribute("encoding", "ISO8859_1", false);
        if ("none".equalsIgnoreCase(encoding)) {
            encoding = "ISO8859_1";
        } else if ("qp".equalsIgnoreCase(encoding)) {
            encoding = "ISO8859_1";
            this.quotedPrintable = true;
        } else if ("qptxt".equalsIgnoreCase(encoding)) {
            encoding = "ISO8859_1";
            this.quotedPrintable = true;
            this.plainText = true;
        } else if ("mimebody".equalsIgnoreCase(encoding)) {
            encoding = "ISO8859_1";
            this.mimeBody = true;
        } else if ("bin".equalsIgnoreCase(encoding)) {
        }

        String charset = getAttribute("charset", (String) null, false);
        // An explicit charset replaces the name but keeps the flags, so encoding="qp" with
        // charset="UTF-8" still decodes quoted-printable and reads the bytes as UTF-8.
        if (charset != null) {
            encoding = charset;
        }
        debugOn = "true".equalsIgnoreCase(getAttribute("debug", "false", false));
        skipPlain = "true".equalsIgnoreCase(getAttribute("skipplain", "false", false));
        includePlain = "true".equalsIgnoreCase(getAttribute("includeplain", "false", false));
    }

    public byte[] getInlineImageData() {
        return inlineImageData;
    }

    public void setVariables(Map ssata, int pageNo) {
        // Only the first non-null value is kept; the map entry named by dynblock must be a String,
        // as the cast requires.
        if (dynamicContent == null && ssata != null) {
            String si = getAttribute("dynblock", (String) null, false);
            if (si != null) {
                dynamicContent = (String) ssata.get(si);
            }
        }
    }

    /**
     * Set only after content has been parsed and attached; a collapse or a failed parse leaves it
     * false, so the next layout call tries again.
     */
    private boolean loaded = false;

    public void layout(RenderContext ctx, int pageNo) {
        boolean loaded_ok = false;
        if (!loaded) {
            byte[] bytes = null;
            String content = "";
            // Dynamic content skips fetching, RFC 822, quoted-printable and MIME handling
            // entirely.
            if (dynamicContent != null) {
                content = dynamicContent;
                loaded_ok = true;
            } else {
                if (srcUrl != null) {
                    // download resource
                    byte[] data = getDocument().getDataCache().getObject(srcUrl);
                    // With no cached data or an empty src, the content stays the empty string.
                    if (srcUrl != null && data != null && srcUrl.length() > 0) {
                        try {
                            content = new String(data, encoding);
                        } catch (UnsupportedEncodingException e) {
                            try {
                                if (debugOn)
                                    System.out.println("unknown encoding " + encoding +
                                        ", retry with " + "ISO8859_1");
                                // ISO8859_1 is supported by every Java platform, so this retry
                                // yields a string for any byte array.
                                content = new String(data, "ISO8859_1");
                            } catch (UnsupportedEncodingException e2) {
                            }
                        }
                    }
                } else {
                    content = getText();
                    // Inline element text is expected as Base64; if decoding yields null, the text
                    // is used as it is, and the empty byte array keeps the binary header check
                    // below from matching.
                    bytes = Base64Util.decode(content);
                    if (bytes != null) {
                        try {
                            content = new String(bytes, encoding);
                        } catch (UnsupportedEncodingException e) {
                            try {
                                if (debugOn)
                                    System.out.println("unknown encoding " +
                                        encoding + ", retry with " + "ISO8859_1");
                                content = new String(bytes, "ISO8859_1");
                            } catch (UnsupportedEncodingException e2) {
                            }
                        }
                    } else {
                        bytes = new byte[0];
                    }
                }
                // The rfc822 attribute defaults to decode; only the value ignore skips this step,
                // and an unsupported encoding leaves the content unchanged.
                if (!"ignore".equalsIgnoreCase(getAttribute("rfc822", "decode", false))) {
                    try {
                        content = MimeParser.decodeRfc822(content, false);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                if (debugOn) System.out.println("Content before:\n\n" + content);
                // The flag is set on the Document, not on this element, and the text/plain branch
                // of the part loop checks it through hasMimeBody. A multipart/related header at
                // position 0 does not match, since indexOf must be greater than 0.
                if (content.indexOf("Content-Type: multipart/related") > 0 || !includePlain) {
                    getDocument().setHasMimeBody(true);
                }

                // The whole string is decoded before MIME parsing, so part headers are seen
                // already decoded.
                if (mimeBody) {
                    content = decodeQuotedPrintable(content);
                }
                // need multi-part parsing?
                if (srcUrl != null || (bytes != null && bytes.length > 20 &&
                    bytes[0] == 2 && bytes[1] == 0)) {
                    int contentOffset = 0;
                    String results = "";
                    if (bytes != null) {
                        // Little-endian fields: four flag bytes from index 2 and 16-bit lengths at
                        // 8, 10 and 12. Bytes is set only for inline content, so src content is
                        // never cut here.
                        int flags = (0xff & bytes[2]) + ((0xff & bytes[3]) << 8) +
                            ((0xff & bytes[4]) << 16) + ((0xff & bytes[5]) << 24);
                        int header_length = (0xff & bytes[8]) + ((0xff & bytes[9]) << 8);
                        int text_length = (0xff & bytes[10]) + ((0xff & bytes[11]) << 8);
                        int html_length = (0xff & bytes[12]) + ((0xff & bytes[13]) << 8);
                        // The text region begins right after the header_length bytes of the
                        // header; any raw inline image data starts after the text and html regions.
                        int text_offset = header_length;
                        contentOffset = text_offset + text_length + html_length;
                        // With header_length 32, text_length 100 and html_length 200,
                        // contentOffset is 332; flag bit 8 empties the content, and flag bit 1
                        // starts it at character 132, otherwise at 32. These character offsets
                        // equal byte offsets when the charset maps one byte to one char, as
                        // ISO8859_1 does.
                        if ((flags & 8) > 0) {
                            content = "";
                        } else if ((flags & 1) > 0) {
                            content = content.substring(text_offset + text_length);
                        } else {
                            content = content.substring(text_offset);
                        }
                    }

                    try {
                        // getBytes uses the platform default charset, so non-ASCII content reaches
                        // MimeParser in that encoding.
                        java.io.ByteArrayInputStream str_in = new java.io.ByteArrayInputStream(content.getBytes());
                        MimeParser mime = new MimeParser(str_in);
                        java.io.ByteArrayOutputStream str_out = new java.io.ByteArrayOutputStream();
                        while (mime.nextPart()) {
                            String type = mime.getContentType();
                            // When a part has no content type, the whole content, not the part,
                            // becomes the result, replacing anything collected so far, and the
                            // loop ends; with mimebody and no br tag in either case, the result is
                            // empty.
                            if (type == null) {
                                if (mimeBody &&
                                    content.indexOf("<br") < 0 && content.indexOf("<BR") < 0) {
                                    results = "";
                                } else if (skipPlain) {
                                    results = content; // don't change anything
                                    loaded_ok = true;
                                } else {
                                    results = "<pre style=\"word-wrap: break-word;\">" + content + "</pre>";
                                    loaded_ok = true;
                                }
                                break;
                            } else if (!type.startsWith("text")) {
                                // other types are discarded, except images
                                String headers = mime.getHeaders();
                                boolean encoded = mime.getTransferEncoding() != null &&
                                    mime.getTransferEncoding().indexOf("base64") >= 0;
                                // Image data is taken from the raw inline bytes after
                                // contentOffset, not from the MIME body, and needs bytes, so only
                                // inline content registers images. For "Content-ID: <img1>", the
                                // text between the 13-character prefix and the next > gives img1.
                                if (headers.indexOf("Content-Type: image") >= 0) {
                                    int cid = headers.indexOf("Content-ID: <");
                                    if (cid >= 0) {
                                        int ind = headers.indexOf(">", cid);
                                        if (ind > 0 && bytes != null) {
                                            String cid_str = headers.substring(cid + 13, ind);
                                            inlineImageData = new byte[bytes.length - contentOffset];
                                            System.arraycopy(bytes, contentOffset, inlineImageData, 0,
                                                bytes.length - contentOffset);
                                            if (encoded) {
                                                inlineImageData = Base64Util.decode(
                                                    inlineImageData, 0, inlineImageData.length);
                                            }
                                            // Each later image part overwrites inlineImageData;
                                            // the cache receives the Content-ID together with this
                                            // element.
                                            getDocument().getDataCache().addInlineResource(cid_str, this);
                                        }
                                    }
                                }
                                continue;
                            }
                            // With skipPlain, every text part is dropped before its body is read.
                            if (skipPlain) continue;
                            // The part's own transfer encoding decides; only a part without one
                            // falls back to the qp flag.
                            boolean needsQuoted = mime.getTransferEncoding() != null ?
                                mime.getTransferEncoding().indexOf("quoted-printable") >= 0 : quotedPrintable;
                            boolean encoded = mime.getTransferEncoding() != null &&
                                mime.getTransferEncoding().indexOf("base64") >= 0;
                            String headers = mime.getHeaders();
                            if (headers.indexOf("Content-Type:") >= 0) {
                                String charset_id = "charset=";
                                // A charset= at position 0 does not match. The value runs to the
                                // first LF or to an earlier CR: in charset=utf-8\r\n the CR at 5
                                // comes before the LF at 6, giving utf-8. With no LF at all, the
                                // rest of the headers is taken.
                                int c_id = headers.indexOf(charset_id);
                                if (c_id > 0) {
                                    String charset = headers.substring(c_id + charset_id.length());
                                    int nl = charset.indexOf((char) 10);
                                    int ret = charset.indexOf((char) 13);
                                    if (ret > 0 && ret < nl) {
                                        nl = ret;
                                    }
                                    if (nl > 0) {
                                        partCharset = charset.substring(0, nl);
                                    } else {
                                        partCharset = charset;
                                    }
                                    partCharset = CharsetNames.canonicalName(partCharset);
                                }
                            }

                            String return_text = "";
                            mime.readBody(str_out);
                            // Quoted-printable parts are decoded with the part charset; plain
                            // parts with no qp flag use the platform charset; base64 parts are
                            // read with the part charset when one is known. A part naming another
                            // encoding while the qp flag is set is still decoded as
                            // quoted-printable.
                            if (needsQuoted && !encoded) {
                                return_text = decodeQuotedPrintableBytes(str_out.toByteArray(), true);
                            } else if (!quotedPrintable && !encoded) {
                                return_text = str_out.toString();
                            } else {
                                if (encoded) {
                                    byte[] body = Base64Util.decode(
                                        str_out.toByteArray(), 0, str_out.size());
                                    if (partCharset == null) {
                                        return_text = new String(body);
                                    } else {
                                        try {
                                            return_text = new String(body, partCharset);
                                        } catch (UnsupportedEncodingException e) {
                                            return_text = new String(body);
                                        }
                                    }
                                } else {
                                    return_text = decodeQuotedPrintableBytes(str_out.toByteArray(), false);
                                    if (return_text == null) {
                                        return_text = str_out.toString();
                                    }
                                }
                            }
                            // HTML and other non-plain text is appended as it is; plain text, or
                            // any text under qptxt, is wrapped in pre and kept only when the
                            // document has no MIME body flag, and a dropped part leaves loaded_ok
                            // unchanged.
                            if (!type.startsWith("text/plain") && !plainText) {
                                // process the parsed text
                                results = results + return_text;
                            } else {
                                return_text = "<pre>" + return_text + "</pre>";
                                if (getDocument().hasMimeBody()) {
                                    str_out.reset();
                                    continue;
                                } else {
                                    results = results + return_text;
                                }
                            }
                            loaded_ok = true;
                            // The buffer is reset after each text part, used or skipped, so
                            // readBody starts the next part with an empty buffer.
                            str_out.reset();
                        }
                    } catch (Exception e) {
                        // After a failure, the parts collected so far stay in results.
                        e.printStackTrace();
                    }
                    content = results;
                }
                // With qptxt, the whole result gets another pre wrapper. Otherwise text before the
                // first html tag and after the closing tag is cut, so junk<html>..</html>tail
                // keeps only the html element; 7 is the length of the closing tag.
                if (plainText) {
                    content = "<pre>" + content + "</pre>";
                } else {
                    // cut off the header, if necessary
                    int ind = content.indexOf("<html");
                    if (ind > 0) content = content.substring(ind);
                    ind = content.indexOf("<HTML");
                    if (ind > 0) content = content.substring(ind);
                    // cut off the tail, if necessary
                    int tail = content.indexOf("</html>");
                    if (tail > 0) content = content.substring(0, tail + 7);
                    tail = content.indexOf("</HTML>");
                    if (tail > 0) content = content.substring(0, tail + 7);
                }
                if (content != null) {
                    String trimmed = content.trim();
                    // A short remainder that starts with $MIME_PART_ counts as empty content.
                    if (trimmed.startsWith("$MIME_PART_") && trimmed.length() < 100) {
                        content = "";
                    }
                }
                if (debugOn) System.out.println("Content after:\n\n" + content);
            }
            Document doc = getDocument();
            // A collapse returns before the inherited layout runs and leaves loaded false.
            if (!loaded_ok || content == null || "".equals(content.trim())) {
                // content not loaded, let's continue unmodified
                setMargins(0, 0, 0, 0);
                setPaddings(0, 0, 0, 0);
                setBorderWidths(0, 0, 0, 0);
                setHeight(0);
                return;
            }
            try {
                // Without src, the parse base is file:.; a src that is not an absolute URL throws
                // here, nothing is attached, loaded stays false and the inherited layout still
                // runs.
                URL tmpbase = new URL("file:.");
                if (srcUrl != null) {
                    tmpbase = new URL(srcUrl);
                }
                PD4MLHtmlParser parser = new PD4MLHtmlParser(content, tmpbase,
                    doc.getDataCache().getTtfDir(),
                    doc.getDataCache().getDefaultSerif(),
                    doc.getDataCache().getDefaultSansSerif(),
                    doc.getDataCache().getDefaultMonospace(),
                    getDocument().isPdfGeneration(), null, null,
                    getDocument().isDebugOn(), doc.getDataCache(),
                    null, -1, false,
                    doc.runtimeProperties);
                parser.setEncoding("ISO8859_1");
                Document incdoc = parser.buildDocument(null);
                DomNode nd = null;
                nd = incdoc.getRoot();
                // Earlier children are cleared; the included root's first child is adopted, or the
                // root itself when it has none.
                if (children != null) children.clear();
                if (nd.getChildCount() > 0)
                    nd = nd.getChild(0);
                addChild(nd);
                nd.setParent(this);
                nd.context = context;
                loaded = true;
            } catch (MalformedURLException ex) {
                // ignore err
            }
        }
        // Runs on every call, so once loaded the attached content is only laid out again, not
        // parsed again.
        super.layout(ctx, pageNo);
    }

    /**
     * Decodes quoted-printable soft line breaks and =XX escapes of a string.
     */
    public static String decodeQuotedPrintable(String content) {
        // A final '=' is kept as is; a single character after a final '=' is copied without
        // the '='.
        if (content.indexOf('=') < 0) return content;
        // Soft line breaks =\n, =\n\r, =\r\n and a lone =\r are removed, =41 becomes A, and a
        // non-hex pair such as =ZZ gives ZZ without the =.
        StringBuffer ret = new StringBuffer();
        char ch;
        for (int i = 0; i < content.length(); i++) {
            if ((ch = content.charAt(i)) == '=' && i + 1 < content.length()) {
                if ((ch = content.charAt(++i)) == '\n') {
                    if (i + 1 < content.length() && content.charAt(i + 1) == '\r') {
                        i++;
                    }
                } else if (ch == '\r') {
                    if (i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                        i++;
                    }
                } else if (i + 1 >= content.length()) {
                    ret.append(ch);
                } else {
                    char ch2 = content.charAt(++i);
                    try {
                        ret.append((char) Integer.parseInt("" + ch + ch2, 16));
                    } catch (NumberFormatException ex) {
                        // if it is not hex code data, will append the input
                        ret.append(ch);
                        ret.append(ch2);
                    }
                }
            } else {
                ret.append(ch);
            }
        }
        return ret.toString();
    }

    private String decodeQuotedPrintableBytes(byte[] body, boolean checkBestEnc) {
        // decoded with the part charset, or the default encoding if none is known
        byte[] hex = new byte[2];
        java.io.ByteArrayOutputStream str_out = new java.io.ByteArrayOutputStream();

        for (int i = 0; i < body.length; i++) {
            byte ch2;
            // An = is decoded only when at least two bytes follow it; in either of the last two
            // positions it is copied literally.
            if ((ch2 = body[i]) == '=' && i < body.length - 2) {
                hex[0] = body[++i];
                hex[1] = body[++i];
                // =\r\n consumes all three bytes, while =\n and a lone =\r step back one, so the
                // byte after the line break is read again.
                if (hex[0] == '\r' || hex[0] == '\n' || hex[0] == '=') {
                    if (hex[0] == '\n' || (hex[0] == '\r' && hex[1] != '\n')) i--;
                    continue;
                }
                try {
                    // The bytes 4 and 1 after an = give the single byte 0x41.
                    str_out.write((byte) parseIntBytes(hex, 0, 2, 16));
                } catch (NumberFormatException ex) {
                    // A non-hex pair ends decoding: the whole body is returned undecoded in the
                    // platform default charset.
                    if (debugOn) System.out.println("Error in QENC stream " +
                        ex.getMessage() + " (" + new String(hex) + ")");
                    str_out.write('=');
                    i -= 2;
                    return new String(body);
                }

            } else {
                str_out.write(ch2);
            }
        }
        // The result uses partCharset when it is set and supported, otherwise the platform
        // default.
        if (partCharset == null) {
            return str_out.toString();
        }
        try {
            return str_out.toString(partCharset);
        } catch (UnsupportedEncodingException e) {
            return str_out.toString();
        }
    }

    /**
     * Height from the "height" attribute, or from the "height" style value
     * (a number, or a value resolved against the parent's declared height).
     *
     * @return the height, or -1 if unknown
     */
    protected int getDeclaredHeight() {
        // height definition may come as plain attribute
        int ret = getIntAttribute("height", -1, false);
        // or as html rules applied to the tag
        Object h = attributes.get("height");
        // A non-negative integer attribute wins over the style map.
        if (ret >= 0) {
            ; // normal element, define in pixels
        } else if (h == null) {
            ret = -1; // unknown
        } else if (h instanceof Double) {
            ret = (int) ((Double) h).doubleValue();
        } else if (h instanceof org.wellarel.html.doc.css.CssUnits.Length) {
            // Style lengths resolve against the parent's declared height, which requires a
            // BlockElement parent; any negative result becomes -1.
            ret = getIntAttributeClamped("height",
                ((BlockElement) getParent()).getDeclaredHeight(), -1);
            if (ret < 0) {
                ret = -1;
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    public String toString() {
        return "IncludeElement(" + getName() + ") " +
            (elementId == null ? "" : " #" + elementId + ", ") + attributes;
    }

    public static int parseIntBytes(byte[] b, int start, int end, int radix)
        throws NumberFormatException {
        if (b == null) {
            throw new NumberFormatException("null");
        }
        int result = 0;
        boolean negative = false;
        int i = start, len = end;
        int limit;
        int multmin;
        int digit;

        // An empty range, such as end equal to start, is rejected below.
        if (len > start) {
            if (b[i] == '-') {
                negative = true;
                limit = Integer.MIN_VALUE;
                i++;
            } else {
                limit = -Integer.MAX_VALUE;
            }
            multmin = limit / radix;
            if (i < len) {
                digit = Character.digit((char) b[i++], radix);
                if (digit < 0) {
                    throw new NumberFormatException("illegal number: " +
                        bytesToString(b, start, end));
                } else {
                    // Digits are accumulated as a negative number because Integer.MIN_VALUE has no
                    // positive counterpart, and the sign flips at the end: for 7F in radix 16, -7
                    // becomes -7*16-15 = -127, returned as 127.
                    result = -digit;
                }
            }
            for (; i < len; ) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit((char) b[i++], radix);
                if (digit < 0) {
                    throw new NumberFormatException("illegal number");
                }
                // Both bounds are checked before the multiply and the subtract, so overflow is
                // caught before it can happen.
                if (result < multmin) {
                    throw new NumberFormatException("illegal number");
                }
                result *= radix;
                if (result < limit + digit) {
                    throw new NumberFormatException("illegal number");
                }
                result -= digit;
            }
        } else {
            throw new NumberFormatException("illegal number");
        }
        if (negative) {
            // A lone minus sign leaves i at start + 1 and is rejected.
            if (i > start + 1) {
                return result;
            } else {
                /* Only got "-" */
                throw new NumberFormatException("illegal number");
            }
        } else {
            return -result;
        }
    }

    public static String bytesToString(byte[] b, int start, int end) {
        int n = end - start;
        char[] buf = new char[n];
        for (int i = 0, j = start; i < n;) {
            // Each byte is masked to 0-255 and used as the char code, which matches an ISO8859_1
            // reading of the range.
            buf[i++] = (char) (b[j++] & 0xff);
        }
        return new String(buf);
    }

}
