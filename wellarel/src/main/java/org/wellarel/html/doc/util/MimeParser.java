package org.wellarel.html.doc.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.wellarel.html.doc.Document;
import org.wellarel.html.util.Base64Util;

/**
 * Breaks a (mime encoded) input stream into the
 * parts (and headers) used to separate mime parts.
 */
public class MimeParser {

    private InputStream input = null;
    /**
     * Empty for single-part input. Otherwise parseHeaders stores it with the "--" prefix, so it
     * can be matched against delimiter lines directly.
     */
    private String boundary = "";
    /**
     * Holds the last boundary line seen, trimmed. nextPart compares it with the boundary plus "--"
     * to detect the closing delimiter.
     */
    private String currentLine = "";
    /**
     * Header text of the current block. It is "" before the first nextPart and after the closing
     * delimiter.
     */
    private String content = "";
    /**
     * Header block read by the constructor. nextPart returns it as the first block when there is no
     * boundary.
     */
    private String headers = "";
    /**
     * Bytes before the first delimiter. Stays empty for single-part input.
     */
    private byte[] preamble = new byte[0];
    /**
     * Bytes after the closing delimiter, filled when nextPart reaches it.
     */
    private byte[] epilogue = new byte[0];

    //  internal status
    private boolean finished = false;

    /**
     * Reused by every readLine call and reset each time. The returned arrays are copies, so they
     * stay valid after the next read.
     */
    private ByteArrayOutputStream lineBuffer =
        new ByteArrayOutputStream(1024);


    /**
     * Constructs a new MimeParser object.
     */
    public MimeParser(InputStream input) {
        // readLine reads single bytes, so the buffer saves one underlying read per byte. The
        // constructor already consumes the top headers and, for multipart input, the preamble up
        // to the first boundary.
        this.input = new BufferedInputStream(input, 4096);
        // All reading of the top headers happens here. readLine treats read errors as end of
        // stream, so an error at this point leaves the headers empty.
        parseHeaders();
    }


    /**
     * Advances to the next block within the MIME part.
     *
     * @return True if there's more content in the MIME part.
     */
    public boolean nextPart() {

        // check for end condition
        if (currentLine.equals(boundary + "--")) {
            // end boundary
            String tempBoundary = this.boundary;
            // With the boundary cleared no line can match, so readBody runs to the end of
            // the stream. Everything after the closing delimiter becomes the epilogue.
            this.boundary = "";
            finished = false;  //  force readBytesUntilBoundary
            epilogue = readBytesUntilBoundary();

            //  reset
            this.boundary = tempBoundary;
            // Clearing currentLine keeps the next call out of this branch. That call then reads an
            // empty header block from the exhausted stream and returns false.
            this.currentLine = "";
            // After this, getHeaders returns "" and the header lookups return null.
            this.content = "";
            return false;
        }

        // Skips the body of the current block if the caller did not read it. finished is already
        // true when the body was consumed.
        if (!finished) {
            // move to next boundary
            readBody(null);
        }

        // Without a boundary the input is a single part. The first call returns the top-level
        // headers; a later call reads the rest as body and then finds no header block.
        if ((this.boundary.length() == 0) && (this.content.length() == 0)) {
            // first block
            this.content = this.headers;
        } else {
            // readBody stopped right after a delimiter line, so this reads the header block of the
            // part that follows it.
            this.content = readHeaderBlock();
        }
        // Re-arms readBody so the body of the block just entered can be read.
        finished = false;
        // An empty header block ends iteration, and one is also returned at end of stream.
        return (this.content.length() > 0);
    }


    /**
     * This is either the content between two boundaries, or
     * a whole bunch of headers, including Content-type.
     *
     * @return Content or headers of the mime block.
     */
    public String getHeaders() {
        return content;
    }


    /**
     * Returns the MIME content from a MIME part's boundary
     * to the next boundary (or end-of-data).
     *
     * @return Block of data until the next boundary.
     */
    public byte[] readBytesUntilBoundary() {

        // get the byte contents
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        readBody(baos);
        // When the body has already been read, readBody copies nothing and this returns an empty
        // array.
        return baos.toByteArray();
    }


    /**
     * Copies content until reaching a boundary or reaching the
     * end of the input stream.
     *
     * @return Number of bytes copied.
     */
    public long readBody(OutputStream output) {

        // keep track of the bytes
        long totalBytes = 0;
        // Once a boundary or the end of the stream has been reached, calls copy nothing until
        // nextPart re-arms them.
        if (this.finished) {
            return 0;
        } else {
            BufferedOutputStream copyTo = null;
            if (output != null) {
                // The wrapper is flushed but never closed, so the caller's stream stays open. A
                // null output still consumes the input but discards it.
                copyTo = new BufferedOutputStream(output, 1024);
            }
            // Each line is written one step late. When the next line turns out to be a boundary,
            // the line break before it can be stripped, since that break belongs to the delimiter.
            byte[] previousBytes = new byte[0];
            byte[] line = readLine(this.input);
            while (line.length > 0) {
                // Only this text form is compared. The bytes written out are the original ones.
                String strLine = new String(line);
                // This is a prefix match, so the closing "--" form also stops the copy. With an
                // empty boundary nothing matches and copying runs to the end of the stream.
                if ((this.boundary.length() > 0) &&
                    strLine.startsWith(this.boundary)) {

                    // found boundary, end of content
                    if (previousBytes.length > 1) {
                        // remove CRLF
                        int newLength = previousBytes.length;                    
                        // "abc\r\n" (5 bytes) and "abc\n" (4 bytes) both write 3 bytes.
                        if (previousBytes[previousBytes.length - 2] == '\r') {
                            newLength = previousBytes.length - 2;
                        } else {
                            newLength = previousBytes.length - 1;
                        }
                        // A pending line of one byte, a bare "\n", is dropped entirely, since it
                        // is only the break before the delimiter. totalBytes counts the shortened
                        // length, not the bytes read.
                        totalBytes += writeBytes(copyTo, previousBytes,
                            newLength);
                    }
                    // Trimmed so the line break or trailing whitespace does not defeat the
                    // comparison in nextPart.
                    this.currentLine = strLine.trim();
                    // The delimiter line has been consumed and is not written. The next read,
                    // whether the headers of the next part or the epilogue, starts just after it.
                    break;
                    
                } else {
                    // mark the line
                    totalBytes += writeBytes(copyTo, previousBytes,
                        previousBytes.length);
                    previousBytes = line;                    
                    
                    // try to get another line
                    line = readLine(this.input);
                }
            }
            
            // At end of stream the last pending line is written whole, including any line break it
            // has.
            if ((line.length == 0) && (previousBytes.length > 0)) {
                // last line without newline
                totalBytes += writeBytes(copyTo, previousBytes,
                    previousBytes.length);
            }

            // Flush errors are ignored, just like write errors.
            if (copyTo != null) {
                try {
                    // The bytes sit in the 1024-byte wrapper until flushed. Without this, a short
                    // body would never reach output.
                    copyTo.flush();
                } catch (Exception e) {
                }
            }
            // Set whether a boundary or the end of the stream stopped the copy.
            this.finished = true;
        }
        return totalBytes;
    }
    

    /**
     * A null output discards the bytes. A failed write is swallowed and counts as 0 bytes, so
     * totals reflect only successful writes.
     */
    private int writeBytes(OutputStream output,
            byte[] bytes, int count) {
        if (output == null) {
            return 0;
        }
        try {
            output.write(bytes, 0, count);
            return count;
            
        } catch (Exception e) {
        }
        return 0;
    }


    /**
     * Returns the Content-Type header value of the current block,
     * or null if not found.
     *
     * @return Value of Content-Type header or null if not found.
     */
    public String getContentType() {
        // Before the first nextPart, content is "", so this returns null.
        return getHeaderValue(content, "Content-Type");
    }


    /**
     * Returns the Content-Transfer-Encoding header value of the
     * current block, or null if not found.
     *
     * @return Value of Content-Transfer-Encoding header or null
     *  if not found.
     */
    public String getTransferEncoding() {
        return getHeaderValue(content, "Content-Transfer-Encoding");
    }


    /**
     * Retrieves the value for a header key.
     *
     * @param allHeaders    All headers to parse
     * @param key           Header name to look up (case-insensitive)
     */
    public static String getHeaderValue(String allHeaders, String key) {

        String value = null;
        boolean found = false;
        // Matching ignores case and requires the colon. "content-type" and "Content-Type:" both
        // work, and a line "Content-Type-X:" does not match "Content-Type".
        String matchKey = key.toLowerCase();
        if (!matchKey.endsWith(":")) {
            matchKey = matchKey + ":";
        }

        // Move back from the last character to the previous '\0'
        int index = allHeaders.length() - 1;
        while (index >= 0) {
            char ch = allHeaders.charAt(index);
            if (ch == '\0') {
                break;
            } else {
                index--;
            }
        }
        // A single '\0' at position 0 leaves the string unchanged.
        if (index>0) {
            // With no '\0' the loop ends at -1 and the whole text is searched. Otherwise only the
            // text after the last '\0' is searched.
            allHeaders = allHeaders.substring(index + 1);
        }

        // Splitting on CR and LF drops empty lines, so a blank line does not end the search; every
        // remaining line is examined.
        StringTokenizer lines = new StringTokenizer(allHeaders, "\r\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            // If the key appears more than once, the last occurrence wins.
            if (line.toLowerCase().startsWith(matchKey)) {
                // The value is trimmed, so "Content-Type:  text/html " gives "text/html".
                value = line.substring(matchKey.length()).trim();
                found = true;
            } else if (found) {
                if (line.length() > 0) {
                    char firstChar = line.charAt(0);
                    // Continuation lines are joined with a single space. "Content-Type: a;"
                    // followed by "\tb=c" gives "a; b=c".
                    if (Character.isWhitespace(firstChar)) {
                        // folded line in multi-line header
                        value = value + " " + line.trim();
                    } else {
                        // found a new key
                        found = false;
                    }
                }
            }
        }
        // Null when no line starts with the key. A key with nothing after the colon yields "".
        return value;
    }


    /**
     * Reads and returns all text within a header block.
     * Blocks are terminated in the MIME structure by a blank line.
     *
     * @return Content of the next header block (consumes the
     *  terminating blank line).
     */
    private String readHeaderBlock() {

        // Line breaks stay in the text, which getHeaderValue relies on to split lines.
        StringBuffer headers = new StringBuffer("");
        // At end of stream readLine returns an empty array, so the result is "", the value
        // nextPart treats as the end.
        byte[] line = readLine(this.input);
        while (line.length > 0) {
            // Bytes become text in the platform default charset.
            String strLine = new String(line);

            // check for empty line
            if (strLine.trim().length() == 0) {
                // end of headers found
                break;
            } else {
                headers.append(strLine);
            }
            line = readLine(this.input);
        }            
        return headers.toString();
    }


    /**
     * Reads the first header block.
     */
    private void parseHeaders() {

        // read in the headers
        int maxCount = 10;
        // Each leading blank line yields an empty block, so up to 10 are skipped before the top
        // headers. Input with more leading blank lines than that ends up with no headers.
        while ((this.headers.trim().length() == 0) && (maxCount-- > 0)) {
            // skip leading blank header blocks
            headers += readHeaderBlock();
        }

        // find the boundary in the Content-Type header
        String contentType = getHeaderValue(headers, "content-type");
        // Without a Content-Type header the input is treated as a single part.
        if (contentType != null) {
            // The search ignores case, but the cut below uses the original text, so the boundary
            // keeps its case.
            int boundaryIndex = contentType.toLowerCase().indexOf("boundary");
            // The value runs to the next ';' or the end of the header. The +9 assumes no spaces
            // around '='. For "multipart/mixed; boundary=\"xyz\"" the cut yields "\"xyz\"", and
            // the quotes are removed below.
            int boundaryEnd = contentType.indexOf(";", boundaryIndex);
            // For "multipart/mixed; boundary=xyz" no ';' follows the boundary, so the value runs
            // to the end and gives "xyz".
            if (boundaryEnd < 0) { //not followed with ; i.e. end of string
                boundaryEnd = contentType.length();
            }

            // A "boundary" that is missing (-1) or at index 0 is ignored, leaving the input
            // single-part.
            if ((boundaryIndex > 0) && (boundaryEnd > boundaryIndex)) {
                // boundary= is 9 characters long
                this.boundary = contentType.substring(
                    boundaryIndex + 9, boundaryEnd);
            }
        }

        // remove quotes from boundary string
        if (boundary.startsWith("\"")) {
            // Quotes are stripped independently, so a lone leading or trailing quote is removed
            // too.
            boundary = boundary.substring(1);
        }
        if (boundary.endsWith("\"")) {
            boundary = boundary.substring(0, boundary.length() - 1);
        }
        // Trimmed after the quotes are removed, so "\" xyz \"" gives "xyz".
        boundary = boundary.trim();
        
        // No boundary means a single part. finished is set so the first nextPart does not discard
        // the body.
        if (this.boundary.length() == 0) {
            finished = true;
        } else {
            // set the boundary with the standard prefix
            this.boundary = "--" + this.boundary;
            // Delimiter lines begin with "--" followed by the boundary. Everything before the
            // first one is kept as the preamble, and currentLine is set to that delimiter.
            this.preamble = readBytesUntilBoundary();
        }
    }


    /**
     * Helper to read a single line from the input stream.
     *
     * @param input Stream to read from.
     * @return Bytes read until reaching "\n" or end of stream.
     */
    private byte[] readLine(InputStream input) {

        // The returned line includes its '\n', so even a blank line yields at least one byte. An
        // empty array therefore means end of stream; read errors are treated the same way.
        this.lineBuffer.reset();
        try {
            int c = -1;
            while ((c = input.read()) != -1) {
                this.lineBuffer.write(c);
                // Lines end only at '\n'. A lone '\r' stays inside the line, and "\r\n" endings
                // keep the '\r' at the end of the returned bytes.
                if (c == '\n') {
                    break;
                }
            }
        } catch (Exception e) {
        }
        return this.lineBuffer.toByteArray();
    }


    /**
     * Decodes a base64 encoded binary header record and then any
     * "=?...?=" encoded words in the contained text. Returns the
     * input unchanged if the record is too short or doesn't carry
     * the expected signature.
     *
     * @param encoded   Base64 encoded header record.
     * @return Decoded string.
     */
    public static String decodeHeader(String encoded) {

        byte[] bytes = Base64Util.decode(encoded);
        // The fixed fields below occupy bytes 0 to 13. Shorter input is returned as given.
        if (bytes.length < 14) {
            return encoded;
        }

        // record signature
        short signature = (short) (((bytes[1] & 0xFF) << 8) +
                                    (bytes[0] & 0xFF));
        if (signature != 14) {
            return encoded; // unexpected signature
        }

        // Bit 0x10 of stringCount selects the list form below, and bit 8 is passed on as
        // isUncompressed.
        short stringCount = (short) (((bytes[5] & 0xFF) << 24) +
                                    ((bytes[4] & 0xFF) << 16) +
                                    ((bytes[3] & 0xFF) << 8) +
                                     (bytes[2] & 0xFF));
        short cchData = (short) (((bytes[7] & 0xFF) << 8) +
                                  (bytes[6] & 0xFF));
        short offStart = (short) (((bytes[9] & 0xFF) << 8) +
                                   (bytes[8] & 0xFF));
        short offEnd = (short) (((bytes[11] & 0xFF) << 8) +
                                 (bytes[10] & 0xFF));
        short cchStr = (short) (((bytes[13] & 0xFF) << 8) +
                                 (bytes[12] & 0xFF));

        short HDS_ROCHADES = 0x10;
        short HSF_16BIT = 8;
        boolean useRochades = ((stringCount & HDS_ROCHADES) > 0);
        String decoded = "";
        if(useRochades) {
            //  reads the string lengths, then the strings
            if (bytes.length < 16) {
                return encoded;
            }
            short strCount = (short) (((bytes[15] & 0xFF) << 8) +
                                       (bytes[14] & 0xFF));
            // In the list form, a count sits at bytes 14-15, followed by a two-byte length per
            // string and then the strings back to back. With strCount 2 the lengths are at bytes
            // 16 to 19 and the first string starts at byte 20.
            int index = 16 + strCount * 2;
            // A negative count, or a length table running past the end of the data, returns the
            // input unchanged. With strCount 3 the table ends at byte 22, so at least 22 bytes are
            // needed.
            if ((strCount < 0) || (index > bytes.length)) {
                return encoded;
            }
            for (int i=0; i < strCount; i++) {
                short strLength = (short) (((bytes[17 + i * 2] & 0xFF) << 8) +
                                            (bytes[16 + i * 2] & 0xFF));
                // Each string must fit in the bytes left after index. Otherwise the input is
                // returned unchanged rather than a partial list.
                if ((strLength < 0) || (strLength > bytes.length - index)) {
                    return encoded;
                }
                // Strings are decoded in the platform default charset.
                String str = new String(bytes, index, strLength);
                // Strings are joined with ", ", and the trailing separator is removed below.
                decoded += str + ", ";
                index += strLength;
            }
            if (strCount > 0) {
                // "a, b, " becomes "a, b". With strCount 0, decoded stays "".
                decoded = decoded.substring(0, decoded.length() - 2); // remove last ", "
            }
        } else {
            final int offset = 14;
            // The text starts after the 14 fixed bytes plus cchData, offStart and offEnd, and is
            // cchStr bytes long. For example, 14 + 2 + 3 + 1 puts it at byte 20.
            int index = offset + cchData + offStart + offEnd;

            short length = cchStr;
            byte[] data = new byte[length];
            System.arraycopy(bytes, index, data, 0, length);
            // The text is decoded in the platform default charset.
            decoded = new String(data);
        }
        try {
            // isUncompressed is bit 8 of stringCount. When it is set, encoded words inside larger
            // tokens and after a word's "?=" are left as they are.
            return decodeRfc822(decoded, (stringCount & HSF_16BIT) > 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On an unsupported charset, the whole decoded byte array is returned as text rather
            // than the input string.
            return new String(bytes);
        }
    }


    /**
     * <p>
     * Decodes a string of text, like an email header. The input
     * string may contain encoded sequences along with ordinary
     * text "as is". Decoding is done to the extent it's possible
     * (when the charset can be mapped to Java, and the encoding
     * is valid).
     * </p>
     *
     * @param text  An ordinary string possibly containing
     *   embedded "=?...?" encoded words.
     * @return Converted string, with "as is" parts copied unmodified.
     */
    public static String decodeRfc822(String text, boolean isUncompressed)
        throws UnsupportedEncodingException {

        String whitespaceChars = " \t" + (char) 0x0d + (char) 0x0a;
        // Text without "=?" cannot hold an encoded word and is returned as the same instance.
        if (text.indexOf("=?") == -1) {
            return text;
        }

        // Delimiters come back as one-character tokens, so whitespace is preserved and collected
        // in wsBuf.
        StringTokenizer st = new StringTokenizer(text, whitespaceChars, true);
        String bufferStr = null;
        StringBuffer decodedBuf = new StringBuffer();
        StringBuffer wsBuf = new StringBuffer();

        boolean encodedParts = false;
        while (st.hasMoreTokens()) {
            String mToken = st.nextToken();
            // StringTokenizer never returns empty tokens, so the first character always exists.
            char firstChar = mToken.charAt(0);
            if ((firstChar != ' ') &&
                 (firstChar != '\t') &&
                 (firstChar != (char) 0x0d) &&  //  CR = ASCII 13
                 (firstChar != (char) 0x0a)) {
                // decodeEncodedWord throws for any token that is not a whole encoded word, which
                // sends plain words to the catch branch.
                try {
                    // decode and store in temp buffer
                    bufferStr = decodeEncodedWord(mToken, isUncompressed);
                    // Whitespace between two adjacent encoded words is dropped, as RFC 2047
                    // requires. encodedParts records whether the previous token was an encoded
                    // word.
                    if (!encodedParts && (wsBuf.length() > 0)) {
                        decodedBuf.append(wsBuf);
                    }
                    encodedParts = true;

                } catch (UnsupportedEncodingException e) {
                    //  go through non-encoded words
                    //  and compound ones when necessary
                    bufferStr = mToken;
                    // A token that is not a whole encoded word may still contain some, as in
                    // "(=?...?=)". They are decoded only when isUncompressed is false.
                    if (!isUncompressed) {
                        String decoded = decodeEncodedWords(bufferStr,
                            isUncompressed);
                        // The reference comparison works because decodeEncodedWords returns the
                        // very same instance when it decoded nothing.
                        if (decoded != bufferStr) {
                            bufferStr = decoded;
                            // Whitespace before this token is kept unless the previous token ended
                            // in an encoded word and this one starts with one. "x =?..?=" keeps
                            // its space, while "=?..?= =?..?=" loses it.
                            if (!encodedParts ||
                                !mToken.startsWith("=?")) {
                                // write whitespace
                                if (wsBuf.length() > 0) {
                                    decodedBuf.append(wsBuf);
                                }
                            }
                            // A token ending in an encoded word suppresses the whitespace before a
                            // following encoded word.
                            encodedParts = mToken.endsWith("?=");
                        } else {
                            // Nothing was decoded, so the token is plain text and keeps the
                            // whitespace before it.
                            if (wsBuf.length() > 0) {
                                decodedBuf.append(wsBuf);
                            }
                            encodedParts = false;
                        }
                    } else {
                        if (wsBuf.length() > 0) {
                            decodedBuf.append(wsBuf);
                        }
                        encodedParts = false;
                    }
                }
                // The decoded or original token follows any whitespace kept for it, and the
                // whitespace buffer then starts over.
                decodedBuf.append(bufferStr);
                wsBuf.setLength(0);
            } else {
                // mark that we have some whitespace
                wsBuf.append(firstChar);
            }
        }
        // Trailing whitespace is kept.
        decodedBuf.append(wsBuf);
        return decodedBuf.toString();
    }


    /**
     * <p>
     * Decodes a mime-encoded string, like "=?iso-8859-1?Q?...?=".
     * Support for quoted-printable ("Q"), and
     * base64 ("B") mime encoding.
     * </p>
     *
     * @param encoded   Mime-encoded string.
     * @return Decoded string using the character set in the mime encoding.
     * @throws UnsupportedEncodingException If the encoding can't be decoded.
     */
    public static String decodeEncodedWord(String encoded, boolean isUncompressed)
        throws UnsupportedEncodingException {

        // The expected layout is "=?charset?encoding?text?=". Every missing part raises
        // UnsupportedEncodingException, which callers treat as "not an encoded word".
        if (!encoded.startsWith("=?")) {
            throw new UnsupportedEncodingException(
                "prefix '=?' missing: " + encoded);
        }

        //  "=?"
        int charsetIndex = 2;
        // The first '?' after "=?" ends the charset, so "=?abc" with no further '?' throws here.
        int separatorIndex = encoded.indexOf('?', charsetIndex);
        if (separatorIndex == -1) {
            throw new UnsupportedEncodingException(
                "charset missing: " + encoded);
        }

        //  "?"
        String charset = encoded.substring(charsetIndex, separatorIndex);
        // The charset label passes through Document.getEncodingName before being used with new
        // String.
        charset = Document.getEncodingName(charset);

        int encodingIndex = separatorIndex + 1;
        separatorIndex = encoded.indexOf('?', encodingIndex);
        if (separatorIndex == -1) {
            throw new UnsupportedEncodingException(
                "encoding missing: " + encoded);
        }

        //  "?"
        int textIndex = separatorIndex + 1;
        // For "=?iso-8859-1?Q?a_b?=" this gives charset "iso-8859-1", encoding "Q" and text "a_b".
        String encoding = encoded.substring(encodingIndex, textIndex - 1);
        // The text ends at the first "?=" after the encoding letter.
        separatorIndex = encoded.indexOf("?=", textIndex);

        if (separatorIndex == -1) {
            throw new UnsupportedEncodingException(
                "suffix '?=' missing: " + encoded);
        }
        String text = encoded.substring(textIndex, separatorIndex);
        // Bad charset names or malformed data surface as IllegalArgumentException and are
        // converted below, so callers handle a single exception type.
        try {
            String decoded= "";
            // Empty text decodes to "" without the encoding letter being checked.
            if (text.length() > 0) {
                if (encoding.equalsIgnoreCase("Q")) {
                    // quoted printable
                    byte[] qp = decodeQuotedPrintable(text.getBytes());
                    // The text is turned into bytes with the platform default charset before
                    // unescaping. Only the unescaped bytes are read in the word's charset.
                    decoded = new String(qp, charset);

                } else if (encoding.equalsIgnoreCase("B")) {
                    // base64, request as 8-bit string data in requested encoding
                    byte[] data = Base64Util.decode(text);
                    decoded = new String(data, charset);

                } else {
                    throw new UnsupportedEncodingException(
                        "unsupported encoding: " + encoding);
                }
            }
            // Anything after "?=" is appended. Encoded words inside it are decoded only when
            // isUncompressed is false, which recurses through decodeEncodedWords.
            if (separatorIndex+2 < encoded.length()) {
                String rest = encoded.substring(separatorIndex + 2);
                if (!isUncompressed) {
                    rest = decodeEncodedWords(rest, isUncompressed);
                }
                decoded += rest;
            }
            return decoded;
        } catch (UnsupportedEncodingException e) {
            // Rethrown as is, so this case keeps its own message instead of being replaced by the
            // charset name.
            throw e;
        } catch (IllegalArgumentException ie) {
            //  illegal charset name or malformed encoded data
            throw new UnsupportedEncodingException(charset);
        }
    }


    /**
     * Decodes a quoted printable text string.
     *
     * @param bytes Input byte array (encoded in quoted-printable).
     * @return Decoded bytes.
     */
    private static byte[] decodeQuotedPrintable(byte[] bytes) {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // In the "Q" form, '_' stands for a space.
            if (b == '_') {
                // special character used for space
                buffer.write(' ');

            } else if (b == '=') {
                // "=3D" yields the byte 0x3D. Non-hex digits raise NumberFormatException, an
                // IllegalArgumentException that decodeEncodedWord converts.
                if (i + 2 >= bytes.length) {
                    // Each '=' needs two more bytes. "=4" at the end of the text throws, while
                    // "=41" yields the byte 0x41.
                    throw new IllegalArgumentException("incomplete escape");
                }
                byte u = bytes[++i];
                byte l = bytes[++i];
                buffer.write(Integer.parseInt(
                    new String(new char[]{(char) u, (char) l}), 16));
            } else {
                buffer.write(b);
            }
        }
        return buffer.toByteArray();
    }


    /**
     * Decodes any "=?iso-..?...?=" encoded words in a string.
     */
    private static String decodeEncodedWords(String original,
            boolean isUncompressed)
        throws UnsupportedEncodingException {

        int start = 0;
        int lastIndex = 0;
        StringBuffer results = new StringBuffer();
        while ((start = original.indexOf("=?", lastIndex)) >= 0) {
            // Plain text before each encoded word is copied unchanged.
            results.append(original.substring(lastIndex, start));
            
            // A word needs the '?' after the charset, the '?' after the encoding and the closing
            // "?=". Scanning stops at the first word that lacks any of them.
            int separatorIndex = original.indexOf('?', start + 2);
            if (separatorIndex < 0) {
                break;
            }
            separatorIndex = original.indexOf('?', separatorIndex + 1);
            if (separatorIndex < 0) {
                break;
            }
            separatorIndex = original.indexOf("?=", separatorIndex + 1);
            if (separatorIndex < 0) {
                break;
            }
            
            // The word runs from "=?" through its closing "?=". Text after it is left for the next
            // iteration.
            String decodeStr = original.substring(start,
                separatorIndex + 2);
            try {
                // A word that cannot be decoded is kept in its encoded form.
                decodeStr = decodeEncodedWord(decodeStr, isUncompressed);
            } catch (UnsupportedEncodingException e) {
                // keep the encoded string instead
            }
            results.append(decodeStr);
            
            // move the index to the end of the encoded word
            lastIndex = separatorIndex + 2;
        }

        // Returning the same instance lets decodeRfc822 detect "nothing decoded" with !=.
        if (lastIndex == 0) {
            // no encoded words decoded
            return original;       
        } else if (lastIndex < original.length()) {
            results.append(original.substring(lastIndex));
        }
        return results.toString();
    }


    /////////////////////////////////////////////////////////
    //  Static stuff to get mime types from file extensions
    /////////////////////////////////////////////////////////

    private static ArrayList mimeTypes = null;


    /** <p/>
     * Reads file extensions and the corresponding mime types
     * from a file. Currently the resource
     * org/wellarel/html/doc/util/mimemap.txt is used.
     */
    private static void loadMimeTypes() {

        // reserve memory for mime types
        mimeTypes = new ArrayList();

        // now get the mappings from file extension to mime types
        String mappingFile = "org/wellarel/html/doc/util/mimemap.txt";

        // use the thread's class loader
        InputStream input = Thread.currentThread().getContextClassLoader()
            .getResourceAsStream(mappingFile);

        // Loaders are tried in turn: the context loader, then those of ResourceCache and
        // FontRegistry. classForName throws NoClassDefFoundError if a class needed here is
        // absent. The list is assigned before loading, so a missing resource leaves it empty and
        // it is not loaded again.
        if (input == null) {
            // try to use a known class loader instead
            ClassLoader cl = (cacheClass==null ? 
                (cacheClass = classForName("org.wellarel.cache.ResourceCache")) : cacheClass)
                .getClassLoader();
            input = cl.getResourceAsStream(mappingFile);
        }

        if (input == null) {
            // try to use a known class loader instead
            ClassLoader cl = (fontClass==null ?
                (fontClass = classForName("org.wellarel.font.FontRegistry")) : fontClass)
                .getClassLoader();
            // A null loader is skipped here.
            if (cl != null) {
                input = cl.getResourceAsStream(mappingFile);
            }
        }

        if (input != null) {
            try {
                // The mapping file is read in the platform default charset.
                InputStreamReader reader = new InputStreamReader(input);
                BufferedReader mappingReader = new BufferedReader(reader);
                String line = mappingReader.readLine();
                while (line != null) {
                    int tabIndex = line.indexOf('\t');
                    // Each line is "mimeType<TAB>extension", and lines without a tab or starting
                    // with one are ignored. Mime types are not lowercased here while getExtension
                    // lowercases its argument, so only lowercase entries can match.
                    if (tabIndex > 0) {
                        // "text/html<TAB>html" gives mime type "text/html" and extension "html".
                        // Surrounding spaces are trimmed.
                        String mimeTag = line.substring(0, tabIndex).trim();
                        String extension = line.substring(tabIndex + 1).trim();
                        mimeTypes.add(new MimeEntry(mimeTag, extension));
                    }
                    line = mappingReader.readLine();
                }
                // The reader is closed only when reading succeeds.
                mappingReader.close();
            } catch (IOException e) {
                // Entries read before an IOException stay in the list, and loading is not tried
                // again.
                e.printStackTrace();
            }
        }
    }


    /**
     * Gets a file extension from a mime type (case-insensitive).
     *
     * @return The extension or "unknown" if the mime type
     *      is not in the cached dictionary from extensions
     *      to mime types.
     */
    public static String getExtension(String mimeType) {

        // read the entries only when needed
        if (mimeTypes == null) {
            // Loaded once on first use.
            loadMimeTypes();
        }

        // Linear scan; the first entry with a matching mime type wins.
        String type = mimeType.trim().toLowerCase();
        Iterator iter = mimeTypes.iterator();
        while(iter.hasNext()) {
            MimeEntry entry = (MimeEntry)iter.next();
            if (entry.mimeType.equals(type)) {
                return entry.extension;
            }
        }
        // Also returned when the mapping file was not found, since the list is then empty.
        return "unknown";
    }


    /**
     * Loads a class by name, reporting a missing class as an error.
     */
    static Class classForName(String name) {
        try {
            // Turns the checked exception into an Error, so callers need no try block.
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    /**
     * Filled by loadMimeTypes the first time it needs a fallback loader.
     */
    static Class cacheClass;
    /**
     * Filled once, like cacheClass, for FontRegistry's class loader.
     */
    static Class fontClass;


    /**
     * Helper class for pairs with mime type and associated
     * file extension.
     */
    public static class MimeEntry {
        public final String mimeType;
        public final String extension;

        /**
         * Constructs a new MimeEntry object.
         */
        public MimeEntry(String type, String ext) {
            // Both values are stored as given. loadMimeTypes trims them before construction.
            this.mimeType = type;
            this.extension = ext;
        }
    }

}
