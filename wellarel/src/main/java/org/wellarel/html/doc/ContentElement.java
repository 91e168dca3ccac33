/*
 * Holds one run of styled text in the layout tree and breaks it into measured line pieces that are
 * later drawn on a PDF table graphics context. The constructor sets the white-space flags first,
 * then normalizes the text and applies text-transform; later text queued by appendText and
 * appendSpace is merged lazily by flushPending, which getText, breakLine, hasVisibleContent and
 * the split methods call before reading text. Before layout, a run can be cut at br tags, into
 * small-caps case runs or by Unicode block, and each piece becomes a new ContentElement that
 * reuses a FontFace through initWithMetrics. breakLine converts right-to-left text to visual order
 * once, then measures characters against an available width and returns an inner LineSegment whose
 * indexes point into this element's text. The flags field packs the bidi-done, preformatted,
 * nowrap and break-word bits together with a wrap depth.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.wellarel.font.CharClasses;
import org.wellarel.font.FontFace;
import org.wellarel.html.doc.bidi.BidiConverter;
import org.wellarel.html.util.Base64Util;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfBaseWriter;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;

public final class ContentElement extends Element {
    /**
     * Text as it stood after the last construction, flush or replace; setVariables substitutes
     * tokens into this copy, so text itself is never used as the template.
     */
    private String previousText = null;
    private String text = null;
    private String textTransform;
    /**
     * Set by breakLine when the text is converted to visual order; LineSegment.getText and
     * consumeHyphen then read its visual string instead of text.
     */
    private BidiConverter bidi;
    /**
     * Wrap depth passed to the last setVariables call; -1 means none yet, so the first call always
     * substitutes.
     */
    private short wrapLevel =  -1;
    /**
     * Queued appended strings; either null or non-empty, because it is only created right before
     * an add and is set back to null after being cleared.
     */
    private List pendingParts =  null;
    // bit 0: bidi done, bit 1: preformatted, bit 2: nowrap, bit 3: break-word, bits 4-11: wrap depth
    private short flags =  0;
    /**
     * text-indent in the unit getIntAttribute returns; copied onto split-off pieces so they indent
     * like the original run.
     */
    private int textIndent;

    public String toString() {
        return "ContentElement(" + getType() + ") [" + text + "] " + attributes;
    }

    /**
     * Pieces made by the split methods pass a null parent, which skips the background check and
     * the font creation below and makes startsAfterBreak return false.
     */
    public ContentElement(final DomNode parent, HashMap styles, ElementType et, String txt, Document docRoot, StyleBox styleBox) {
        super(parent, styles, et, docRoot, styleBox);

        // When the parent paints a plain background colour, a background-color on this run that
        // only repeats it is removed from a cloned attribute map. The styles map is checked first;
        // the style box is consulted only when the map holds no Color.
        if((parent != null) && (parent.getType() != NO_TYPE)) {
            Color parentColor = parent.getColorAttribute("background-color", (Color)null, false);
            if((parentColor != null) &&
               (parent.getAttribute("background-image", (String)null, false) == null)) {
                Color oldColor = null;
                Object ooo = styles.get("background-color");
                if(ooo instanceof Color) {
                    oldColor = (Color) ooo;
                }

                Color newColor = null;
                if(styleBox != null) {
                    newColor = styleBox.getColorAttribute("background-color", (Color)null);
                }
                if(((oldColor == null) && (newColor != null) && newColor.equals(parentColor)) ||
                   ((oldColor != null) && oldColor.equals(parentColor))) {
                    // Cloning keeps the shared styles map untouched while this element's
                    // attributes lose the duplicate entry.
                    this.attributes = (HashMap)(styles.clone());
                    this.attributes.remove("background-color");
                }
            }
        }

        // The flags must be set before normalizeWhitespace runs, because preformatted text is kept
        // as it is apart from tabs.
        String whiteSpace = getWhiteSpace();

        if("pre".equalsIgnoreCase(whiteSpace)) {
            setPreformatted(true);
        }

        if("pre-wrap".equalsIgnoreCase(whiteSpace)) {
            setPreformatted(true);
        }

        if("nowrap".equalsIgnoreCase(whiteSpace)) {
            setNoWrap(true);
        }

        if("break-word".equalsIgnoreCase(getAttribute("word-wrap", (String)null, true))) {
            setBreakWord(true);
        }

        // break-word takes precedence over nowrap, so the nowrap bit is cleared whenever word-wrap
        // is break-word.
        if(isBreakWord()) {
            setNoWrap(false);
        }

        setWrapDepth(0);
        // Whitespace is collapsed before the case transform; leading whitespace is dropped when
        // the previous sibling already ends a line or a space.
        text = normalizeWhitespace(txt, isPreformatted(), startsAfterBreak());
        textTransform = getAttribute("text-transform",  null);
        textIndent = getIntAttribute("text-indent",  0, true);
        text = applyTextTransform(text, textTransform);

        // A placeholder string is measured so metrics exists for runs that already have a parent;
        // setParent covers the other case.
        if(parent != null) {
            createFont(" ");
        }
        previousText = text;
    }

    /**
     * Elements built with a null parent get their font here, from the real text, once they are
     * attached.
     */
    public void setParent(final DomNode parent) {
        super.setParent(parent);
        if(metrics == null) {
            createFont(text);
        }
    }
    
    /**
     * Attaches a split-off piece and reuses a font already chosen instead of calling createFont.
     * The break-word check is repeated because the constructor ran without a parent and may not
     * have seen an inherited word-wrap value.
     */
    private void initWithMetrics(final DomNode parent, FontFace someMetrics) {
        super.setParent(parent);
        metrics = someMetrics;        
        if("break-word".equalsIgnoreCase(getAttribute("word-wrap", (String)null, true))) {
            setBreakWord(true);
        }

        if(isBreakWord()) {
            setNoWrap(false);
        }        
    }    

    /**
     * Returns null unless the text contains a br tag, in either case. Otherwise it returns
     * alternating content pieces and LineBreakElements, always ending with a content piece, e.g.
     * "a<br>b<br/>c" gives [a, break, b, break, c].
     */
    public ArrayList splitLines() {
        if(pendingParts != null && !pendingParts.isEmpty()) {
            flushPending();
        }
        // The cheap indexOf for a plain angle bracket avoids lowercasing text that has no tag at
        // all.
        if(text.length() == 0 || 
            text.indexOf("<") < 0 ||
            text.toLowerCase().indexOf("<br") < 0) {
            return null;
        }
       
        ArrayList elems = new ArrayList();
        String rest = text;
        int posBreak;
        
        // The remaining text is lowercased again on each pass, so the search matches "<BR" as well
        // as "<br".
        while((posBreak = rest.toLowerCase().indexOf("<br")) >= 0) {
            String chunk = rest.substring(0, posBreak);
            ContentElement ce = new ContentElement(null,
                    attributes, getType(), chunk, getDocument(), styleBox);
            ce.initWithMetrics(getParent(), metrics);
            ce.textIndent = this.textIndent;
            elems.add(ce);
            LineBreakElement brElem = new LineBreakElement(null, PD4MLHtmlParser.emptyMap,
                        getDocument());
            brElem.setParent(getParent());
            elems.add(brElem);
            // "<br/" skips five characters and "<br>" skips four; any other form, such as "<br
            // />", is skipped up to the next '>' or, if there is none, just past "<br".
            if(rest.charAt(posBreak+3) == '/') rest = rest.substring(posBreak+5);
            else 
            if(rest.charAt(posBreak+3) == '>') rest = rest.substring(posBreak+4);
            else {
                // skip the rest of the tag, e.g. "<br />"
                int close = rest.indexOf('>', posBreak);
                rest = rest.substring(close >= 0 ? close + 1 : posBreak + 3);
            }
        }
        // The text after the last tag, possibly empty, becomes the final piece.
        ContentElement ce = new ContentElement(null,
                attributes, getType(), rest, getDocument(), styleBox);
        ce.initWithMetrics(getParent(), metrics);
        ce.textIndent = this.textIndent;
        elems.add(ce);
        return elems;
    }
    
    
    /**
     * For font-variant small-caps, cuts the text into alternating runs of originally uppercase and
     * other characters, all converted to uppercase. Originally uppercase runs keep the normal
     * size; the rest use a font three quarters as large. Example: "Hello" gives "H" at full size
     * and "ELLO" small. Returns null when the text is empty or the variant does not apply.
     */
    public ArrayList splitSmallCaps() {
        if(pendingParts != null && !pendingParts.isEmpty()) {
            flushPending();
        }
        if(text.length() == 0) {
            return null;
        }         
        
        if(false == "small-caps".equals(getAttribute("font-variant", null))) return null;
        
        ArrayList elems = new ArrayList();
        // The size is rounded to the nearest integer, e.g. 16 gives 12 and 10 gives 8 (7.5 + 0.5
        // truncated).
        int fontSizeSmall = (int)(metrics.getSize() * 0.75 + 0.5);
        FontFace metricsSmall = getDocument().getDataCache().getFontMetrics(new String[]{metrics.getFamilyName()}, 
                metrics.getStyle(), fontSizeSmall, getDocument().isPdfGeneration(), text);
        
        char c = text.charAt(0);
        // currSmall is true for a run of uppercase source characters, which is the run that keeps
        // the full-size attributes and metrics.
        boolean currSmall = (Character.isUpperCase(c));
        String substr = "";
        HashMap sm = new HashMap(attributes); sm.put("font-size", new Integer(fontSizeSmall));
        for(int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            boolean nextSmall = Character.isUpperCase(c);
            // The run switches here, so the finished run is emitted before the current character
            // starts the next one; because currSmall starts from the first character, no empty
            // leading piece is produced.
            if(currSmall != nextSmall) {
                ContentElement ce = new ContentElement(null,
                        currSmall ? attributes : sm, getType(), substr, getDocument(), styleBox);
                ce.initWithMetrics(getParent(), currSmall ? metrics : metricsSmall);
                ce.textIndent = this.textIndent;
                elems.add(ce);
                substr = "";
                currSmall = !currSmall;                
            } 
            // String concatenation per character is quadratic in the text length.
            substr += Character.toUpperCase(c);
        }
        ContentElement ce = new ContentElement(null,
                currSmall ? attributes : sm, getType(), substr, getDocument(), styleBox);
        ce.initWithMetrics(getParent(), currSmall ? metrics : metricsSmall);
        ce.textIndent = this.textIndent;
        elems.add(ce);
        return elems;
    }
    
    /**
     * Returns null when the current font, or a fallback from createFont when fallback is enabled,
     * can draw the whole text. Otherwise it cuts the text wherever the Unicode block changes and
     * gives each piece a font that can draw that block. Example: "abc Привет" with a font lacking
     * Cyrillic gives "abc " and "Привет", because the space is skipped and stays with the earlier
     * run.
     */
    public ArrayList splitByUnicodeBlock() {
        if(pendingParts != null && !pendingParts.isEmpty()) {
            flushPending();
        }
        
        if(text.length() == 0) {
            return null;
        }

        if(metrics.canDisplay(text)) {
            return null;
        }

        if(false == getDocument().fontFallbackDisabled) {
            metrics = createFont(text);
            if(metrics.canDisplay(text)) {
                return null;
            }
        }

        ArrayList elems = null;
        char c = text.charAt(0);
        Character.UnicodeBlock currentUnicodeBlock = Character.UnicodeBlock.of(c);
        int currentBlockStart = 0;

        // Index 0 only sets the starting block, so the scan begins at 1.
        for (int i = 1; i < text.length(); i++) {
            c = text.charAt(i);
            
            // Soft hyphens and spaces never start a new block; they stay attached to the run
            // before them.
            if(c == '\u00AD' ||
               c == ' ') {
                continue; 
            }             
            
            // The scan stops at the first right-to-left character, so it and everything after it
            // go into the final piece for bidi handling in breakLine.
            if(false == PD4Device.isVersionOlder14()) {
            byte bidiDirection = Character.getDirectionality(c);
            if(bidiDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
               bidiDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
               bidiDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
               bidiDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                break;
            }
            }
            Character.UnicodeBlock cub = Character.UnicodeBlock.of(c);
            if (cub != currentUnicodeBlock) {
                if (elems == null) {
                    elems = new ArrayList();
                }

                // substChar gathers every character of the whole text that lies in the finished
                // block, not only the piece's own characters, so a single font is chosen per
                // block.
                String substChar = "";
                for(int ii = 0; ii < text.length(); ii++) {
                    char cc = text.charAt(ii);
                    if(currentUnicodeBlock == (Character.UnicodeBlock.of(cc))) {
                        substChar += cc;
                    }
                }

                ContentElement ce = new ContentElement(null,
                        attributes, getType(), 
                        text.substring(currentBlockStart, i), getDocument(), styleBox);
                // The current font is kept when it can draw the block; createFont is used only
                // when it cannot.
                FontFace substMetrics = metrics;
                if(!substMetrics.canDisplay(substChar)) {
                    substMetrics = createFont(substChar);
                }
                ce.initWithMetrics(getParent(), substMetrics);
                ce.textIndent = this.textIndent;
                elems.add(ce);
                currentBlockStart = i;
                currentUnicodeBlock = cub;
            }
        }

        // The last piece also inherits the rtl state. If no block change was found, no list is
        // returned and the font is refreshed only when the text is still not displayable.
        if (elems != null) {
            String substChar = "";
            for(int ii = 0; ii < text.length(); ii++) {
                char cc = text.charAt(ii);
                if(currentUnicodeBlock == (Character.UnicodeBlock.of(cc))) {
                    substChar += cc;
                }
            }            
            ContentElement ce = new ContentElement(null,
                    attributes, getType(),
                    text.substring(currentBlockStart), getDocument(), styleBox);
            ce.rtl = rtl;
            FontFace substMetrics = metrics;
            if(!substMetrics.canDisplay(substChar)) {
                substMetrics = createFont(substChar);
            }
            ce.initWithMetrics(getParent(), substMetrics);
            elems.add(ce);
        } else {
            if (!metrics.canDisplay(text)) {
                createFont(text);
            }
        }

        return elems;
    }

    /**
     * Queued unchanged; the space is merged into text by flushPending.
     */
    public void appendSpace() {
        if(pendingParts ==  null) {
            pendingParts = new ArrayList();
        }
        pendingParts.add(" ");
    }
    
    /**
     * Replaces all content at once: queued parts and any earlier visual-order conversion are
     * dropped, and clearing the bidi-done bit makes breakLine run the conversion again.
     */
    public void replaceText(String content) {
        pendingParts = null;
        bidi = null;
        text = normalizeWhitespace(applyTextTransform(content, textTransform), isPreformatted(), startsAfterBreak());
        previousText = text;
        setBidiDone(false);
    }

    /**
     * The transform is applied to each appended part on arrival; whitespace is normalized only at
     * flush time, over the whole merged string.
     */
    public void appendText(String content) {
        String t = applyTextTransform(content, textTransform);
        if(pendingParts == null) {
            pendingParts = new ArrayList();
        }
        pendingParts.add(t);
    }

    /**
     * Concatenates text with the queued parts and then normalizes the result, so whitespace
     * collapsing works across part boundaries, e.g. "a " + " b" becomes "a b".
     */
    private void flushPending() {
        if(pendingParts == null || pendingParts.isEmpty()) {
            return;
        }
        int len = 0;
        for(Iterator iter = pendingParts.iterator(); iter.hasNext(); ) {
            String pendingPart = (String)iter.next();
            len += pendingPart.length();
        }

        // The capacity is the combined length plus a little slack, so the buffer need not grow
        // while appending.
        StringBuffer sb = new StringBuffer(len + (text ==  null ? 0 : text.length()) + 16);
        sb.append(text);
        for(Iterator iter = pendingParts.iterator(); iter.hasNext(); ) {
            String pendingPart = (String)iter.next();
            sb.append(pendingPart);
        }
        pendingParts.clear();
        pendingParts =  null;


        // With text-transform base64, the merged text is decoded as a whole; applyTextTransform
        // leaves such parts untouched.
        if("base64".equalsIgnoreCase(textTransform)) {
            sb = new StringBuffer(Base64Util.decodeBase64(sb.toString()));
            // A decoded string between 26 and 39 characters long is treated as a date candidate
            // when a date-format attribute is set; any other length is kept as decoded.
            if(sb.length() > 25 && sb.length() < 40) {
                String df = getAttribute("date-format", null);
                if(df != null) {
                    String dateText = sb.toString();
                    // The input is parsed with English day and month names in the pattern "EEE, d
                    // MMM yyyy HH:mm:ss Z"; on a ParseException the decoded text is kept and the
                    // error is logged.
                    Format inputFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", new Locale("en"));
                    Format outputFormat = new SimpleDateFormat(df);
                    try {
                        String formattedText = outputFormat.format(inputFormat.parseObject(dateText));
                        sb.setLength(0);
                        sb.append(formattedText);
                    } catch(ParseException e) {
                        log("Error by date format conversion: [" + dateText + "] " + e.getMessage());
                    }
                }
            }
        }
        // Both text and previousText take the merged result, so later setVariables calls start
        // from it.
        text =  normalizeWhitespace(sb.toString(), isPreformatted(), startsAfterBreak());
        previousText = text;
    }

    /**
     * Preformatted runs always count as visible, even when blank, and are not flushed here.
     */
    public boolean hasVisibleContent() {
        if(isPreformatted()) {
            return true;
        }
        flushPending();
        for(int i = 0; i < text.length(); i++) {
            if(!Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public Font getFont() {        
        return metrics.getFont();
    }

    public Color getColor() {
        return getColorAttribute("color", Color.black, true);
    }

    public Color getBackgroundColor() {
        return getColorAttribute("background-color", (Color)null, false);
    }

    /**
     * Gives the baseline offset within a line. When lineHeight exceeds spaceHeight, it returns
     * spaceHeight + 1. Otherwise the font's ascent and descent are centred in spaceHeight and the
     * result is shifted by half the difference between the two heights. Example: lineHeight 12,
     * spaceHeight 14, max ascent 10, descent 3 gives base 11, drop 0 and 11 + 0 - 1 + 1 = 11.
     */
    public static int computeBaseline(FontFace metrics, int lineHeight, int spaceHeight) {
        if(lineHeight > spaceHeight) {
            return spaceHeight + 1;
        }

        // base is 0 only when the max ascent is -1; then lineHeight plus a third of spaceHeight is
        // used.
        int base = 1 + metrics.getMaxAscent();
        if(base ==  0) {
            base = lineHeight + spaceHeight / 3;
        }
	
        int desc = metrics.getDescent();
        if(desc ==  0) {
            desc = spaceHeight /3;
        }
	
        // Half of the vertical room left over after ascent and descent, so the glyph box is
        // centred.
        int drop = (spaceHeight - base - desc) / 2;


        return (base + drop - 1 + (spaceHeight - lineHeight)/2);
    }

    /**
     * Measures text from index into at most space width and returns the segment that fits. Its
     * breakIndex is where the next line starts, or -1 when all text is used. force makes an
     * overflowing first piece acceptable; failOnEmpty instead returns a start of -1
     * (isLineBreakPending) with breakIndex = index, so the caller retries on a new line.
     * skipDashes ignores soft hyphens, spaces and canBreakBetween points; skipSpaces makes spaces
     * breakable through the punctuation branch.
     */
    public LineSegment breakLine(int index, final int space, final boolean force, final boolean failOnEmpty, final boolean skipDashes, final boolean skipSpaces) {
        flushPending();

        // The inherited rtl flag is dropped when the text holds no Hebrew or Arabic range
        // characters, unless the document forces right-to-left.
        if(rtl && !containsRtl(text) && !getDocument().isForceRTL()) {
            rtl = false;
        }

        if(metrics == null) {
            createFont(text);
        }

        // Only the last-character check below adds this depth to the measured width.
        int wrapDepth0 = Math.max(0,  getWrapDepth());
	
        // The conversion runs once per text content; the bidi-done bit is cleared again by
        // replaceText and setVariables.
        if(!isBidiDone() && !getDocument().disableArabicConversion()) {
            if((!rtl) && !PD4Device.isVersionOlder14()) {
                for(int i = 1; i < text.length(); i++) {
                    byte bidiDirection = Character.getDirectionality(text.charAt(i));
                    if(bidiDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                            bidiDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                            bidiDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                            bidiDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                        rtl = true;
                        break;
                    }
                }
            }
            if(text != null && text.length() > 0 && (
                    isRtl() ||
                    getDocument().isForceRTL() ||
                    containsRtl(text)
            )) {
                // text is replaced by its visual-order string, so every index in the segments
                // refers to visual order.
                bidi = new BidiConverter(text, isRtl());
                text = bidi.getVisualString();
            }
            setBidiDone(true);
        }

        // break-word clears preformatted before measuring, so the leading-space rule below applies
        // to such runs.
        if(isBreakWord()) {
            setPreformatted(false);
        }
        int lineHeight = getLineHeight();
        int spaceHeight = getAscent();
        int baselineY = computeBaseline(metrics, lineHeight, spaceHeight);
        int verticalShift = 0;
        // With no room and failOnEmpty set, a pending break is returned that keeps the same index
        // for the next line.
        if(space == 0 && failOnEmpty) {
            return new LineSegment(this,  -1,  -1, 0, spaceHeight, baselineY, verticalShift, index);
        }

        if(text.length() ==  0) {
            return new LineSegment(this,  -1,  -1, 0, spaceHeight, baselineY, verticalShift,  -1);
        }

        // sub moves the text down by a third of the line height and enlarges spaceHeight by half
        // of any overflow below it; super moves it up by two fifths, e.g. lineHeight 15 gives +5
        // for sub and -6 for super.
        String va = getAttribute("vertical-align", "baseline");
        if(va !=  null) {
            if(va.equalsIgnoreCase("sub")) {
                verticalShift = lineHeight / 3;
                int bottom = baselineY + metrics.getDescent() + verticalShift;
                if(bottom > spaceHeight) {
                    spaceHeight += (bottom - spaceHeight) / 2;
                }
            } else if(va.equalsIgnoreCase("super")) {
                verticalShift =  - lineHeight * 2/5;
            }
        }

        if(index >= text.length()) {
            log("index: "+ index + ", content='"+text +"'");
        }

        // A run that is a single punctuation mark is returned whole even if it overflows, so it
        // stays on the current line with the word before it.
        if(!force && index == 0 && text.length() ==  1) {
            char c = text.charAt(index);
            if(c == ','||c == '.'||c == ';'||c == ':'||c == '!'||c == '?') {
                String sub = ""+text.charAt(index);
                int w = metrics.stringWidth(sub);
                return new LineSegment(this, 0, 1, w, spaceHeight, baselineY, verticalShift,  -1);
            }
        }

        // A forced line does not start with a space unless the text is preformatted and not blank;
        // a run made of just one space is returned as a one-character segment.
        if(force && text.charAt(index) == ' ') {
            if(!isPreformatted() || text.trim().length() ==  0) {
                if(text.length() ==  1) {
                    int w = metrics.stringWidth(" ");
                    return new LineSegment(this, 0, 1, w, spaceHeight, baselineY, verticalShift,  -1);
                }
                index++;
            }
        }

        // breakEnd is the end of the last accepted break, optimisticWidth is its width, and
        // skipSpace is 1 when the break sits before a space that the next line must skip. Example
        // with 10-unit glyphs and space 35: "ab cd" ends at 2 with width 20 and the next line
        // starts at 3.
        int breakEnd = index;
        int optimisticWidth = 0;

        int skipSpace = 0;

        StringBuffer preBuffer = new StringBuffer();

        int position = index;

        for(; position < text.length(); position++) {
            char ch = text.charAt(position);

            char next =  (position == text.length() - 1) ? (char) 0 : text.charAt(position+1);

            // At a soft hyphen, the prefix is measured with a dash added. If that fits, the
            // segment ends before the soft hyphen and keeps the dashed width as hyphenWidth, which
            // consumeHyphen can later apply.
            if(!skipDashes && ch == 0x00AD) {
                String p = preBuffer.toString();
                int incSize = metrics.stringWidth(p+'-');
                int insSize = metrics.stringWidth(p);
                if(incSize<space) {
                    return new LineSegment(this, index, position, insSize, spaceHeight, baselineY, verticalShift, (position+1+skipSpace>=text.length() ? -1 : position+1+skipSpace), (short)incSize);
                }
                if(position ==  0) {
                    return new LineSegment(this, 0, 1, incSize, spaceHeight, baselineY, verticalShift,  1);
                }
                if(breakEnd == index && failOnEmpty) {
                    return new LineSegment(this,  -1,  -1, 0, spaceHeight, baselineY, verticalShift, index);
                }
                if(force && breakEnd == index) {
                    optimisticWidth = incSize;
                    skipSpace = 0;
                    breakEnd = position + 1;
                }
                break;
            }

            // Every character except the last is handled in this block; the final character falls
            // through to the end-of-text check after it.
            if(position != text.length() - 1) {
                // A break after punctuation, or after a space when skipSpaces is set, includes the
                // character itself in the measured prefix.
                if((!skipDashes && canBreakBetween(ch, next)) || (skipSpaces && (ch == ' ' || ch == 0x3000))) {
                    preBuffer.append(ch);
                    int incSize = metrics.stringWidth(preBuffer.toString());
                    // On overflow: at position 0 one character is taken anyway; with nothing
                    // accepted yet, failOnEmpty gives a pending break and force accepts the
                    // overflowing prefix; otherwise the last accepted break stands.
                    if(incSize >space) {
                        if(position ==  0) {
                            return new LineSegment(this, 0, 1, incSize, spaceHeight, baselineY, verticalShift, 1);
                        }
                        if(breakEnd == index && failOnEmpty) {
                            return new LineSegment(this,   -1,   -1, 0, spaceHeight, baselineY, verticalShift, index);
                        }
                        if(force && breakEnd == index) {
                            skipSpace = 0;
                            breakEnd = position + 1;
                            optimisticWidth = incSize;
                        }
                        break;
                    }

                    skipSpace = 0;
                    breakEnd = position + 1;
                    optimisticWidth = incSize;
                } else if(!skipDashes && (ch == ' ' || ch == 0x3000)) {
                    int incSize = metrics.stringWidth(preBuffer.toString());
                    if(incSize >space) {
                        if(breakEnd == index && failOnEmpty) {
                            return new LineSegment(this,  -1,  -1, 0, spaceHeight, baselineY, verticalShift, index);
                        }
                        if(force && breakEnd == index) {
                            skipSpace = 0;
                            breakEnd = position;
                            optimisticWidth = incSize;
                        }
                        break;
                    }
                    breakEnd = position;
                    preBuffer.append(ch);
                    optimisticWidth = incSize;
                    skipSpace = 1;
                } else {
                    preBuffer.append(ch);
                    // In break-word mode, with no break found yet, the word is cut before the
                    // first character that overflows, but at least one character is kept.
                    if(isBreakWord() && breakEnd ==  index) {
                        String str = preBuffer.toString();
                        int w = metrics.stringWidth(str);
                        if(w > space && position != index) {
                            breakEnd = position;
                            skipSpace = 0;
                            optimisticWidth = metrics.stringWidth(str.substring(0, str.length() - 1));
                            break;
                        }
                    }
                }
                continue;
            }

            // last character of the text
            if(ch == ' ') {
                // A trailing space is left out when the text before it fits but would not fit with
                // a space added.
                int w = metrics.stringWidth(preBuffer.toString());
                if(w != 0 && w <= space && w + getSpaceWidth() > space) {
                    breakEnd = position;
                    optimisticWidth = w;
                    skipSpace = 0;
                    break;
                }
            }

            preBuffer.append(ch);
            int incSize = metrics.stringWidth(preBuffer.toString());
            // Only here is the wrap depth added to the width, for the final character.
            if(incSize + wrapDepth0 > space) {
                if(position ==  0) {
                    return new LineSegment(this, 0, 1, incSize, spaceHeight, baselineY, verticalShift,  -1);
                }
                if(breakEnd == index && failOnEmpty) {
                    return new LineSegment(this,  -1,  -1, 0, spaceHeight, baselineY, verticalShift, index);
                }
                if(force && breakEnd == index) {
                    optimisticWidth = incSize;
                    skipSpace = 0;
                    breakEnd = position + 1;
                }
            } else {
                breakEnd = position + 1;
                optimisticWidth = incSize;
                skipSpace = 0;
            }
            break;
        }

        // Adding skipSpace makes the next line start after the space at the break; a value at or
        // past the end becomes -1.
        int nextIndex = breakEnd + skipSpace;
        if(nextIndex >= text.length()) {
            nextIndex =  -1;
        }
        return new LineSegment(this, index, breakEnd, optimisticWidth, spaceHeight, baselineY, verticalShift,
          nextIndex);
    }

    /**
     * Tells whether a line may break after a when b follows; b is 0 or the placeholder 'W' at the
     * end of text. Plain letter pairs return false, because breakLine handles spaces on its own.
     * Examples: ('-', 'a') is true, ('-', '5') is false and ('a', ')') is false.
     */
    public static boolean canBreakBetween(char a, char b) {

        // Keeps number punctuation together, as in "1,000", "3.14" or "10:30".
        if((a == ','  || a == '.'  || a == '-'  || a == ':' ) &&
           Character.isDigit(b)) {
            return false;
        }

        if(a == ','  || a == ';'  || a == '-') {
            return true;
        }

        // No break after an opening quote or bracket, or before closing punctuation or a bracket.
        if(a == '"'  || a == '('  || a == '<'  || a == '\''  || a == '{' || a == '[' ||
           b == '.'  || b == ','  || b == ';'  || b == '-'
           || b == ')'  || b == ']' || b=='}' || b == '>') {
            return false;
        }
        

        // From U+3000 up to U+FB00, breaks are allowed between most characters, ideographs, kana
        // and Hangul included. A CJK opening or closing mark never breaks after itself, and there
        // is no break before a CJK closing mark or stop. b is 0 at the end of text.
        if((a >= '　' && a < 0xFB00) || (b >= '　' && b < 0xFB00)) {

            if((CharClasses.isCjkOpening(a) || CharClasses.isCjkClosing(a))) {
                return false;
            }
            if(b !=  (char) 0) {
                if(CharClasses.isCjkClosing(b)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Preformatted text only has tabs turned into single spaces. Otherwise each whitespace run
     * becomes one space, while U+3000 counts as content. Example: "  a \n b " gives " a b " or,
     * with stripleading, "a b ". Text without whitespace is returned as it is, all-whitespace text
     * becomes "" or " ", and txt must not be null.
     */
    public static String normalizeWhitespace(String txt, boolean preformatted, boolean stripleading) {

        if(txt.length() <1) {
    	   return txt;
	    }

        if(preformatted) {
            if(txt.indexOf('\t') >=0) {
                StringBuffer sb = new StringBuffer();
                for(int i=0; i<txt.length(); i++) {
                    char c = txt.charAt(i);
                    if(c == '\t')
                        sb.append(' ');
                    else
			            sb.append(c);
                }
                return sb.toString();
	        }
	        return txt;
    	}

        StringBuffer sb = new StringBuffer(txt.length());
        int start = -1;
	    boolean spaces = false;
    	boolean nonwhite = false;
        for(int i = 0; i < txt.length(); i++) {
            char ch = txt.charAt(i);
            // When a whitespace run ends a word, the word is copied with one space; later
            // whitespace in the same run adds nothing because nonwhite is false.
            if(ch == '　' || !Character.isWhitespace(ch)) {
                if(!nonwhite) {
                    start = i;
                    nonwhite = true;
                }
	        } else if(false == (ch == '　' || !Character.isWhitespace(ch))   ) {
                spaces = true;

                // Only whitespace at index 0 can add a leading space, and only when stripleading
                // is false.
                if(i == 0) {
                    if(!stripleading) {
                        sb.append(' ');
		    }
                } else if(nonwhite) {
        	    nonwhite = false;
                    sb.append(txt.substring(start, i)).append(' ');
	        }
            }
        }

    	// start stays -1 only when no content character was seen.
    	if(start < 0) {
    	    return stripleading ?  "" : " ";
    	}
        // With no whitespace at all the input string is returned unchanged.
        if(!spaces) {
            return txt;
    	}
        if(nonwhite) {
    	    sb.append(txt.substring(start));
        }
        return sb.toString();
    }

    /**
     * True when the previous sibling is a line break or a content run ending in whitespace, so
     * this run's leading whitespace is dropped.
     */
    private boolean startsAfterBreak() {
        Element2 parentNode = (Element2) this.getParent();
        if(parentNode == null) {
    	    return false;
        }
        DomNode pre = parentNode.getPreviousSibling(this);
        if(pre ==  null) {
    	    return false;
        }
        if(pre instanceof LineBreakElement) {
            return true;
        }

        if(pre instanceof ContentElement) {
            return ((ContentElement) pre).endsWithSpace();
        }
        return false;
    }


    public int getSpaceWidth() {
        return metrics.charWidth(' ');
    }

    public int getStringWidth(String s) {
        return metrics.stringWidth(s);
    }

    public FontFace getFontMetrics2() {
        return metrics;
    }

    /**
     * Flushes first, so queued parts become part of the returned text.
     */
    public String getText() {
        flushPending();
        return text;
    }

    /**
     * Takes the new metrics only when they were derived from the exact FontFace instance this
     * element currently uses.
     */
    public void adoptFontMetrics(FontFace mt) {
        if(mt.getSourceMetrics() == this.metrics) {
            this.metrics = mt;
        }
    }


    /**
     * Substitutes each "$[key]" token in previousText with its value, e.g. "Page $[page]" with
     * page=3 becomes "Page 3". This only happens when wrapDepth0 differs from the level of the
     * last call. Clearing the bidi-done bit makes breakLine convert the new text again.
     */
    public void setVariables(Map varValues, int wrapDepth0) {
        if(wrapDepth0 !=  wrapLevel) {
            String txt = previousText;
            for( Iterator iter = varValues.keySet().iterator(); iter.hasNext(); ) {
                String key = (String) iter.next();
                String value =  (String)varValues.get(key);
                // The key is transformed the same way the stored text was, so an uppercase
                // transform still finds its tokens.
                key = applyTextTransform(key, textTransform);
                txt =  PdfBaseWriter.replaceToken(txt, "$["+key+"]", value);
            }
            text = applyTextTransform(txt, textTransform);
		

            // splitLines flushes any queued parts into text before the call returns.
            splitLines();

            wrapLevel = (short) wrapDepth0;
            setBidiDone(false);
        }
    }

    /**
     * Handles uppercase, lowercase and capitalize; any other value, base64 included, leaves the
     * string unchanged. capitalize upper-cases each letter at the start or after a non-letter,
     * e.g. "o'neil x" gives "O'Neil X".
     */
    private static String applyTextTransform(String value, String transform) {
        if(transform !=  null) {
            if(value != null && value.length() > 0) {
                if ("uppercase".equalsIgnoreCase(transform)) {
                    value = value.toUpperCase();
                }

                if ("lowercase".equalsIgnoreCase(transform)) {
                    value = value.toLowerCase();
                }

                if ("capitalize".equalsIgnoreCase(transform)) {
                    StringBuffer sb = new StringBuffer();
                    for(int i = 0; i < value.length(); i++) {
                        char ch = value.charAt(i);
                        if(i != 0 && Character.isLetter(value.charAt(i-1)) || !Character.isLetter(ch)) {
                            sb.append(ch);
                        } else {
                            sb.append(Character.toUpperCase(ch));
                        }
                    }
                    value = sb.toString();
                }
	        }
    	}
        return value;
    }

    /**
     * Checks the Hebrew-to-Thaana range U+0590 to U+07BF and the two Arabic presentation-form
     * ranges.
     */
    public boolean containsRtl(String value) {
        for(int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if((ch >= '\u0590' && ch <= '\u07bf') ||
	           (ch >= '\ufb50' && ch <= '\ufdff') ||
	           (ch >= '\ufe70' && ch <= '\ufeff')) {
                return true;
	        }
        }
        return false;
    }

    public boolean isBidiDone() {
        return 0 < (flags & 0x1);
    }
    public void setBidiDone(boolean o) {
        if(o) flags |= 0x1;
        else  flags &= 0xfe;
    }
    public boolean isPreformatted() {
        return 0 < (flags & 0x2);
    }
    public void setPreformatted(boolean o) {
        if(o) flags |= 0x2;
        else  flags &= 0xfd;
    }
    public void setNoWrap(boolean o) {
        if(o) flags |= 0x4;
        else  flags &= 0xfb;
    }
    public boolean isBreakWord() {
        return 0 < (flags & 0x8);
    }
    public void setBreakWord(boolean o) {
        if(o) flags |= 0x8;
        else  flags &= 0xf7;
    }
    /**
     * Reads bits 4 to 11, a value from 0 to 255.
     */
    public short getWrapDepth() {
        long tmp = 0xff & ((flags & 0xff0) >> 4);
        return (short) tmp;
    }
    /**
     * Values above 255 are capped at 255; bits 0 to 3 are kept while the depth bits are replaced.
     */
    public void setWrapDepth(int s) {
        long tmp = (long) Math.min(0xff, s);
        long tmp2 = (tmp << 4) & 0xff0L;
        flags &= 0xf;
        flags |= tmp2;
    }

    /**
     * Draws only on PdfTableGraphics; other Graphics are ignored. Relative links are resolved only
     * against an http or https document base; a malformed URL keeps the raw href.
     */
    public void paint(int x, int dy, Rectangle rect, Graphics g) {
        if(!(g instanceof PdfTableGraphics)) {
    	    return;
        }
        String href = null;
        // A document base with an http or https scheme resolves a relative href against it; other
        // bases leave the href as getHref returned it.
        if(! getDocument().isDisableHyperlinks()) {
            href = getHref();
            URL docBase = getDocument().getBase();
            String base = docBase.toString().toLowerCase();
            if (base.startsWith("http:") || base.startsWith("https:"))
                try {
                    href = new URL(docBase, href).toString();
                } catch(MalformedURLException e) {
                }
        }
        String destName = getAnchorName();
        String val = getText();

        // The named destination is opened before drawing and closed after the link, so it wraps
        // the drawn text.
        if(destName!=null) ((PdfTableGraphics)g).setDestination(destName);

        Object oldValue = null;
        // The old background is saved so it can be restored after drawing.
        Color oldBg = ((PdfTableGraphics)g).getBackground();

        // Blank text gets no link and no colour change, but it is still drawn below.
        if(!"".equals(val.trim())) {
            if(href !=  null) {
                ((PdfTableGraphics)g).setLink(href, true);
            }
	        g.setColor(getColor());
	    }
        Color bgColor = getColorAttribute("background-color", (Color)null, true);
	    ((PdfTableGraphics)g).setBackground(bgColor);
        ((PdfTableGraphics)g).applyFont(getFontMetrics2());
        // A throwaway segment is built only to read this element's decoration bits.
        int decoration = new LineSegment(this, 0, 0, 0, 0, 0, 0, -1).getDecorationFlags();
        ((PdfTableGraphics)g).applyStyle(decoration);
        g.drawString(val, x, dy);
        ((PdfTableGraphics)g).closeStyle(decoration);

        if(!"".equals(val.trim())) {
            if(href != null) {
                ((PdfTableGraphics)g).endLink(true);
            }
        }
        if(destName != null) {
            ((PdfTableGraphics)g).endDestination(destName);
        }
        // The background is restored only when this run set a non-null one.
        if(bgColor != null) {
            ((PdfTableGraphics)g).setBackground(oldBg);
        }
    }

    /**
     * Gives the width of the text up to the first break opportunity, which helps decide whether a
     * line can join the previous content. Leading whitespace gives 0, a breakable character is
     * counted in the width, and a word that reaches the end of the text returns a negative width.
     * Examples: "abc def" gives width("abc"), "ab-cd" gives width("ab-") and "abc" gives
     * -width("abc").
     */
    public int getFirstWordWidth() {
        int i = 0;
        if(text.length() == 0) return 0;
        char ch = text.charAt(i);
        // 'W' stands in for the character after the end; as a letter it triggers none of
        // canBreakBetween's rules about the following character.
        char next = text.length()>1 ? text.charAt(i+1) : 'W';
        if(ch != '　' && Character.isWhitespace(ch)) {
            return 0;
        }
        if(ch != '　' && canBreakBetween(ch, next)) {
            return metrics.stringWidth(""+ ch);
        }

        for(i=1; i<text.length(); i++) {
            ch = text.charAt(i);
            next = text.length()-1>i ? text.charAt(i+1) : 'W';
            if(ch != '　' && Character.isWhitespace(ch)) {
                break;
            }
            if(ch != '　' && canBreakBetween(ch, next)) {
                i ++;
                String chunk = text.substring(0, i);
                return metrics.stringWidth(chunk);
            }
        }

        String chunk = text.substring(0, i);
        int result = metrics.stringWidth(chunk);
        // negative width marks a word that reaches the end of the text
        if(i == text.length()) {
            result *= -1;
        }
        return result;
    }

    /**
     * True when the last character is whitespace other than U+3000, or is one canBreakBetween
     * accepts before a letter.
     */
    public boolean endsWithBreakable() {
        if(text == null || text.length()==0) return false;
        char ch = text.charAt(text.length()-1);
        return (ch != '　' && (Character.isWhitespace(ch) || 
          canBreakBetween(ch, 'W')));
    }

    /**
     * Looks at the last queued part when there is one, without flushing, so the check is correct
     * while text is still being appended.
     */
    public boolean endsWithSpace() {
        String val = null;
        if(pendingParts !=null) {
            val = (String)pendingParts.get(pendingParts.size()-1);
        } else {
            val = text;
        }
        if(val == null || val.length()==0) return false;
        char ch = val.charAt(val.length()-1);
        return (ch != '　' && 
          (Character.isWhitespace(ch) ));
    }

    public int getTextIndent() {
        return textIndent;
    }


    /**
     * One line's slice of the owning text. The indexes point into the visual-order text after bidi
     * conversion, and the width has already been measured.
     */
    public final class LineSegment { 
        /**
         * startIndex -1 marks a pending line break; equal start and end mark an empty segment.
         */
        private int startIndex = 0;
        private int endIndex = 0;
        private int width = 0;


        private short baseline = 0;
        private short ascent = 0;
        /**
         * Where the next line starts in the owner's text, or -1 when no text remains.
         */
        private int breakIndex = -1;
        private short verticalShift = 0;
        /**
         * -1 unless breakLine stopped at a soft hyphen; then it holds the width including the
         * drawn dash.
         */
        private short hyphenWidth = -1;  
        private ContentElement owner = null;

        /**
         * In breakLine the fifth argument is getAscent() and the sixth is the computeBaseline
         * result, so getBaseline and getAscent return them in that order.
         */
        public LineSegment(ContentElement owner, int startIndex, int endIndex, int width,
            int baseline, int ascent, int verticalShift, int breakIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.width = width;
            this.baseline = (short) baseline;
            this.breakIndex = breakIndex;
            this.owner = owner;
            this.ascent = (short) ascent;
            this.verticalShift = (short) verticalShift;
        }

        public LineSegment(ContentElement owner, int startIndex, int endIndex, int width,
            int baseline, int ascent, int verticalShift, int breakIndex,
            short hyphenWidth) {
            this(owner, startIndex, endIndex, width, baseline, ascent, verticalShift, breakIndex);
            this.hyphenWidth = hyphenWidth;
        }

        public String toString() { return "'"+getText()+"'"; }

        public int getBaseline() { return baseline; }
        public int getWidth() { return width; }

        /**
         * Pending breaks (-1, -1) also count as empty.
         */
        public boolean isEmpty() { return startIndex == endIndex; }
        public boolean isLineBreakPending() { return startIndex < 0; }

        /**
         * An index error is printed and turns into an empty string.
         */
        public String getText() {
            try {
            if(isEmpty()) {
                return "";
    	    }
            if(ContentElement.this.bidi != null) {
                return ContentElement.this.bidi.getVisualString().substring(startIndex, endIndex);
	        }

	        return ContentElement.this.text.substring(startIndex, endIndex);
    	    } catch(StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                return "";
            }
        }

        public int getBreakIndex() {
            return breakIndex;
        }

        public Color getColor() {
            return owner.getColor();
        }

        public Color getBackgroundColor() {
            Color clr =  owner.getBackgroundColor();
            return clr;
        }

        public int getAscent() {
            return ascent;
        }

        /**
         * Line height of the owning text run.
         */
        public int getHeight() {
            return owner.getLineHeight();
        }

        /**
         * Font of the owning text run.
         */
        public FontFace getFontMetrics3() {
            return owner.metrics;
        }

        public boolean isPreformatted() {
            return ContentElement.this.isPreformatted();
        }

        public boolean isRtlAllowed() {
            return ContentElement.this.rtl;
        }

        /**
         * Drops one trailing plain space from the segment and returns the space width, so the
         * caller can reduce the line width; right-to-left runs are never trimmed.
         */
        public int trimTrailingSpace() {
            if(isEmpty()) {
                return 0;
            }
            String txt = ContentElement.this.text.substring(startIndex, endIndex);
            if((txt.length()-1 < 0) || ContentElement.this.rtl) {
            	return 0;
    	    }
            if(txt.charAt(txt.length()-1) == ' ') {
                endIndex --;
                return owner.getSpaceWidth();
            }
            return 0;
        }

        public Font getFont() {
            return owner.getFont();
        }

        public int getVerticalShift() {
            return verticalShift;
        }
        
        public int getSpaceWidth() {
            return owner.getSpaceWidth();
        }

        public int getStringWidth(String s) {
            return owner.getStringWidth(s);
        }

        /**
         * Counts only U+0020 characters in the segment, not other whitespace.
         */
        public int countSpaces() {
            int cnt = 0;

            for(int i = startIndex; i < endIndex; i++) {
                if(ContentElement.this.text.charAt(i) == ' ') {
                    cnt ++;
                }
            }
            return cnt;
        }

        public Document getDocument() {
            return owner.getDocument();
        }

        public FontFace getFontMetrics2() {
            return owner.getFontMetrics2();
        }
        public ContentElement getOwner() {
            return owner;
        }

        /**
         * Bit values are 1 for underline, 2 for line-through and 4 for overline, taken from
         * text-decoration or the matching -u, -s or -o attribute. Example: underline plus overline
         * gives 5.
         */
        public int getDecorationFlags() {
        
            int result = 0;
            String st = owner.getAttribute("text-decoration", (String)null, false);
            String fst = owner.getAttribute("text-decoration-u", (String)null, false);
            if("underline".equalsIgnoreCase(fst) || "underline".equalsIgnoreCase(st)) {
                result ++;
            }
	        fst = owner.getAttribute("text-decoration-s", (String)null, false);
    	    if("line-through".equalsIgnoreCase(fst) || "line-through".equalsIgnoreCase(st)) {
                result += 2;
    	    }
            fst = owner.getAttribute("text-decoration-o", (String)null, false);
	        if("overline".equalsIgnoreCase(fst) || "overline".equalsIgnoreCase(st)) {
                result += 4;
	        }
            return result;
        }
        
        /**
         * True only for segments that breakLine ended before a soft hyphen that has a measured
         * dash.
         */
        public boolean hasHyphen() {
            return hyphenWidth > 0;
        }
        
        /**
         * If the character at endIndex is a soft hyphen, the segment grows over it and takes
         * hyphenWidth as its width, and the added width is returned. Example: width 40 and
         * hyphenWidth 46 returns 6. Any exception, such as endIndex at the end of the text, is
         * printed and returns 0.
         */
        public int consumeHyphen() {
            try {
                char ch;
                if(ContentElement.this.bidi != null) {
                    ch = ContentElement.this.bidi.getVisualString().substring(endIndex, endIndex+1).charAt(0);
                } else {
                    ch = ContentElement.this.text.charAt(endIndex);
    	        }
                if((ch) != 0xAD) {
                    return 0;
                } else {
                    int widthDiff = hyphenWidth - width;
                    width = hyphenWidth;
                    endIndex++;
                    return widthDiff;
    	        }
            } catch(Exception e) {
               e.printStackTrace();
               return 0;
            }
        }
        
        /**
         * Preformatted segments never count as whitespace-only, and U+3000 counts as content.
         */
        public boolean isWhitespaceOnly() {
            if(ContentElement.this.isPreformatted()) return false;
            for(int i = startIndex; i < endIndex; i++) {
                char ch = ContentElement.this.text.charAt(i);
                if(ch == '　' || !Character.isWhitespace(ch)) {
                    return false;
                }
            }
            return true;
        }
    }

}
