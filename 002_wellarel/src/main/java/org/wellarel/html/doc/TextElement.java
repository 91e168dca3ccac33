/*
 * Holds one run of inline text in the layout tree and turns it into line fragments. The
 * constructor normalizes white space, applies text-transform and resolves a font, while appendText
 * and appendSpace queue more text in pendingText, which flushPending merges and re-normalizes
 * before the split methods, findBreak and getText read it. The split methods return new
 * TextElement pieces that share this element's style map and get their font through initFont, or
 * null when they leave the text whole. findBreak reorders right-to-left text once and measures
 * with the FontInfo to cut one Fragment per line, and paint draws the text with links, anchors and
 * decorations on a PdfGraphics.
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

import org.wellarel.font.FontInfo;
import org.wellarel.font.LineBreakChars;
import org.wellarel.html.doc.bidi.BidiText;
import org.wellarel.html.doc.util.MimeMessagePart;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfGraphics;
import org.wellarel.pd4ml.pdf.PdfStrings;
import org.wellarel.pd4ml.pdf.RtfGraphics;

public final class TextElement extends Element {

  /**
   * Working content after space normalization and case transform; findBreak may replace it with
   * the visual order from BidiText, and Fragment start/end indexes point into it.
   */
  private String text;
  /**
   * Copy of the content taken by the constructor, setText and flushPending; applyStyles
   * substitutes placeholders from this copy, so text already rewritten by an earlier substitution
   * or by bidi reordering is not used as the template.
   */
  private String cachedText;
  private String textTransform;
  /**
   * Set by findBreak when it reorders right-to-left text; Fragment.getText and adjustForHyphen
   * read from it instead of text when it is not null.
   */
  private BidiText bidiText;

  // fingerprint of the last applied style variables
  private short appliedStyles = -1;
  /**
   * Pieces queued by appendText and appendSpace, in order; null or empty means text is current.
   */
  private List pendingText;

  // bit flags and nest level
  private short flags = 0;

  /**
   * Value of text-indent read in the constructor; the split methods copy it into most of the
   * pieces they create.
   */
  private int textIndent;

  /**
   * Order matters here: flags are set from white-space and word-wrap before normalizeSpace reads
   * isPreformatted, the font is resolved before mapCommaBelowLetters checks its name, and
   * cachedText is taken last.
   */
  public TextElement(
      Style style,
      HashMap attr,
      Context context,
      String text,
      Document document,
      StyleSource parentStyle) {

    super(style, attr, context, document, parentStyle);

    cachedText = null;
    text = null;
    pendingText = null;
    appliedStyles = -1;
    flags = 0;

    // For an element with its own style and no background-image, a background-color equal to the
    // inline value, or, with no inline value, equal to the parent's, is dropped from a cloned
    // style map. Example: parent blue, no inline color, element blue gives a styleMap without
    // background-color.
    if (style != null && style.getContext() != rootContext) {
      Color elemColor = style.getColorAttribute("background-color", null, false);
      if (elemColor != null
          && style.getAttribute("background-image", null, false) == null) {

        // if the inline background is the same
        Color inlineBackgroundColor = null;
        Object stylesBackgroundObj = attr.get("background-color");
        if (stylesBackgroundObj instanceof Color) {
          inlineBackgroundColor = (Color) stylesBackgroundObj;
        }
        Color parentBackgroundColor =
            parentStyle != null ? parentStyle.getColorValue("background-color", null) : null;
        if ((inlineBackgroundColor == null
                && parentBackgroundColor != null
                && parentBackgroundColor.equals(elemColor))
            || (inlineBackgroundColor != null && inlineBackgroundColor.equals(elemColor))) {

          styleMap = (HashMap) attr.clone();
          styleMap.remove("background-color");
        }
      }
    }

    // pre and pre-wrap both mark the text preformatted, which keeps every space in normalizeSpace;
    // nowrap sets the no-wrap bit.
    String whiteSpace = getWhiteSpace();
    if ("pre".equalsIgnoreCase(whiteSpace)) {
      setPreformatted(true);
    }
    if ("pre-wrap".equalsIgnoreCase(whiteSpace)) {
      setPreformatted(true);
    }
    if ("nowrap".equalsIgnoreCase(whiteSpace)) {
      setNoWrap(true);
    }
    if ("break-word".equalsIgnoreCase(getAttribute("word-wrap", null, true))) {
      setBreakWord(true);
    }
    // break-word wins over nowrap and clears the bit nowrap set.
    if (isBreakWord()) {
      setNoWrap(false);
    }

    setNestLevel(0);
    // pre-wrap and pre-line keep newline characters as line breaks during normalization, while
    // other white space still collapses unless the text is preformatted.
    boolean preserveNewlines = false;
    String whiteSpace2 = getWhiteSpace();
    if ("pre-wrap".equalsIgnoreCase(whiteSpace2)
        || "pre-line".equalsIgnoreCase(whiteSpace2)) {

      preserveNewlines = true;
    }

    // followsBreak lets a leading space collapse to nothing when the previous sibling is a break
    // or ends with white space.
    this.text = normalizeSpace(text, isPreformatted(), preserveNewlines, followsBreak());
    this.textTransform = getAttributeOrDefault("text-transform", null);
    textIndent = getIntAttribute("text-indent", 0, true);
    this.text = transformCase(this.text, textTransform);
    // A font is resolved from a single space so that getFontInfo is set before
    // mapCommaBelowLetters runs; without a style the font comes later from initialize or initFont.
    if (style != null) {
      resolveFont(" ");
    }

    this.text = mapCommaBelowLetters(this.text);
    cachedText = this.text;
  }

  // with Arial Unicode MS, S and T with comma below are replaced by their cedilla forms
  private String mapCommaBelowLetters(String text) {
    // The text is left as is unless the current font's lowercased name contains that font family
    // name; a null font also leaves it unchanged.
    if (getFontInfo() == null
        || getFontInfo().getFontName().toLowerCase().indexOf("arial unicode ms") < 0) {

      return text;
    }
    // A first scan returns the same string when none of U+0218 to U+021B occurs, so the common
    // case builds no new string.
    boolean hasSpecialCharacter = false;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '\u0218'
          || ch == '\u0219'
          || ch == '\u021A'
          || ch == '\u021B') {
        hasSpecialCharacter = true;
        break;
      }
    }
    if (!hasSpecialCharacter) {
      return text;
    }
    // Each of the four letters is swapped for its cedilla form, for example U+0219 becomes U+015F;
    // every other character is copied.
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '\u0218':
          r.append('\u015E');
          continue;
        case '\u0219':
          r.append('\u015F');
          continue;
        case '\u021A':
          r.append('\u0162');
          continue;
        case '\u021B':
          r.append('\u0163');
          continue;
      }
      r.append(ch);
    }
    text = r.toString();
    return text;
  }

  /*
   * In addition to the basic initialization, a font is resolved from the
   * text content if none has been set.
   */
  public void initialize(Style parentStyle) {
  
    super.initialize(parentStyle);
    if(fontInfo==null){
      resolveFont(text);
    }
  }

  // used when the font is substituted and text splitted into several fontinfos
  private void initFont(Style parentStyle, FontInfo fontInfo) {

    // Runs the base initialization instead of this class's initialize, so no font is resolved from
    // the text; the given font is set afterwards and word-wrap is read again, with break-word
    // clearing no-wrap.
    super.initialize(parentStyle);
    this.fontInfo = fontInfo;
    if ("break-word".equalsIgnoreCase(getAttribute("word-wrap", null, true))) {
      setBreakWord(true);
    }
    if (isBreakWord()) {
      setNoWrap(false);
    }
  }

  /**
   * Cuts text at each <br> tag, in any case, into alternating text and BreakElement pieces;
   * returns null when the text is empty, has no '<' or no '>', or when the character after '<br'
   * is not '/', '>' or white space.
   */
  public ArrayList splitAtBreaks() {

    if (pendingText != null && !pendingText.isEmpty()) {
      flushPending();
    }
    if (text.length() == 0 || text.indexOf("<") < 0) {
      return null;
    }
    if (text.indexOf(">") < 0) {
      return null;
    }

    ArrayList ret = new ArrayList();
    String buf = text;
    int brPos = -1, offs = 0;
    // offs counts the white space between '<br' and its '/' or '>', so each pass looks one
    // character further into the same tag.
    while ((brPos = buf.toLowerCase().indexOf("<br")) >= 0) {
      // A '<br' whose closing character would lie past the end stops the loop; the remaining buf,
      // tag included, becomes the last piece.
      if (brPos + offs + 3 >= buf.length()){
        break;
      }
      String cont = buf.substring(0, brPos);
      TextElement el_cont = new TextElement(
          (Style) null,
          styleMap,
          getContext(),
          cont,
          getDocument(),
          styleSource);

      el_cont.initFont(getParent(), fontInfo);
      el_cont.textIndent = textIndent;
      ret.add(el_cont);

      BreakElement el_br = new BreakElement(
          (Style) null,
          PD4MLHtmlParser.EMPTY_MAP,
          getDocument());

      el_br.initialize(getParent());
      ret.add(el_br);

      // '/' is taken as '<br/>' and skips five characters, '>' as '<br>' and skips four, each plus
      // offs. Example: buf '<br />x' with brPos 0: the space sets offs to 1, then the '/' at index
      // 4 cuts at 6, leaving 'x'.
      char ch = buf.charAt(brPos + offs + 3);
      if (ch == '/') {
        buf = buf.substring(Math.min(buf.length(), brPos + offs + 5));
      }
      else if (ch == '>') {
        buf = buf.substring(Math.min(buf.length(), brPos + offs + 4));
      }
      else if (Character.isWhitespace(ch)) {
        offs += 1;
        // The text and break pieces just added are removed because the loop finds the same '<br'
        // again and adds them once more.
        ret.remove(ret.size() - 1);
        ret.remove(ret.size() - 1);
      }
      else{
        // Any other character, as in '<bra', means this is not a break tag and the text stays
        // whole.
        return null;
      }
    }

    // Whatever follows the last tag, possibly an empty string, becomes the final text piece.
    TextElement el_cont = new TextElement(
        (Style) null, styleMap, getContext(), buf, getDocument(), styleSource);

    el_cont.initFont(getParent(), fontInfo);
    el_cont.textIndent = textIndent;
    ret.add(el_cont);
    
    return ret;
  }

  /**
   * For font-variant small-caps, splits text into runs of upper-case and other characters; every
   * run is upper-cased, and runs that were not upper case get a font three quarters the size.
   * Returns null for empty text or another variant.
   */
  public ArrayList splitSmallCaps() {

    if (pendingText != null && !pendingText.isEmpty()) {
      flushPending();
    }
    if (text.length() == 0) {
      return null;
    }

    String variant = getAttributeOrDefault("font-variant", null);
    if ("small-caps".equals(variant) == false) {
      return null;
    }

    ArrayList ret = new ArrayList();

    // Example: size 16 gives (int)(12 + 0.5) = 12; size 13 gives (int)(9.75 + 0.5) = 10.
    int origSize = (int) (0.75 * fontInfo.getSize() + 0.5);
    FontInfo origInfo =
        getDocument().getDataCache().getFontMetrics(
            new String[] { fontInfo.getFontName() },
            fontInfo.getStyle(),
            origSize,
            getDocument().isPdfGeneration(),
            text);

    // The first run's kind comes from the first character, so no empty run is emitted first;
    // digits and punctuation count as not upper case and join the smaller runs.
    char firstChar = text.charAt(0);
    boolean isUpperCase = Character.isUpperCase(firstChar);
    String txt = "";
    HashMap styleMap2 = new HashMap(styleMap);
    String key = "font-size";

    styleMap2.put(key, new Integer(origSize));

    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);

      // A change of case closes the current run with the style map and font matching its kind,
      // then flips the kind.
      if (isUpperCase != Character.isUpperCase(ch)) {

        TextElement el = new TextElement(
            (Style) null,
            isUpperCase ? styleMap : styleMap2,
            getContext(),
            txt,
            getDocument(),
            styleSource);

        el.initFont(getParent(), isUpperCase ? fontInfo : origInfo);
        el.textIndent = textIndent;
        ret.add(el);
        txt = "";
        isUpperCase = !isUpperCase;
      }
      txt += Character.toUpperCase(ch);
    }
    // The last run is emitted after the loop.
    TextElement el = new TextElement(
        (Style) null,
        isUpperCase ? styleMap : styleMap2,
        getContext(),
        txt,
        getDocument(),
        styleSource);

    el.initFont(getParent(), isUpperCase ? fontInfo : origInfo);
    el.textIndent = textIndent;
    ret.add(el);
    return ret;
  }

  /**
   * When neither the current font nor a substituted one can show the whole text, cuts it where the
   * Unicode block changes and gives each piece a font that can show the characters of its block;
   * returns null when no cut is made.
   */
  public ArrayList splitByBlock() {

    if (pendingText != null && !pendingText.isEmpty()) {
      flushPending();
    }
    if (text.length() == 0) {
      return null;
    }

    if (fontInfo.canDisplay(text)) {
      return null;
    }
    // With substitution enabled findFont replaces this element's font, so a null return can still
    // leave fontInfo changed.
    if (getDocument().fontSubstitutionDisabled == false) {
      fontInfo = findFont(text);
      if (fontInfo.canDisplay(text)) {
        return null;
      }
    }
    
    ArrayList ret = null;

    int prevBreakPos = 0;
    int offs = 0;
    int p = 0;

    // The first character fixes the starting block; when FontInfo.isLeadChar holds for it, the
    // scan starts one character later so the following char is not compared on its own.
    char ch = text.charAt(p++);
    if (text.length() > 1 && FontInfo.isLeadChar(ch)) {
      p++;
    }
    Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);

    int origPos = 0;
    for (; p < text.length(); p++) {

      origPos = p;
      ch = text.charAt(p);
      if (FontInfo.isLeadChar(ch) && p < text.length() - 1) {
        p += 1;
      }

      // Soft hyphens and spaces do not start a new piece; they stay in the current one.
      if (ch == '\u00AD' || ch==' ') {
        continue;
      }

      // The first right-to-left character ends the scan, so it and everything after it go into the
      // last piece.
      if(!PD4Device.isVersionOlder14()){
        // right-to-left, Arabic letter, right-to-left embedding and override
        byte directionality = Character.getDirectionality(ch);
        if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE ||
            directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
            directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
            directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING) {
          break;
        }
      }
      Character.UnicodeBlock br = Character.UnicodeBlock.of(ch);
      if (br == block) {
        continue;
      }

      if (ret == null) {
        ret = new ArrayList();
      }

      // collect the characters of the current block to pick a font for them
      StringBuilder pureBlockText = new StringBuilder();
      // Only characters of the piece's own block are collected to test the font, so spaces or soft
      // hyphens from other blocks do not force another font.
      for (int o = prevBreakPos; o < origPos; o++) {
        ch = text.charAt(o);
        if (block == Character.UnicodeBlock.of(ch)) {
          pureBlockText.append(ch);
          
          if (o < text.length() - 1 && FontInfo.isLeadChar(ch)) {
            pureBlockText.append(text.charAt(++o));
          }
        }
      }

      // The piece runs from the previous cut up to origPos, the index of the character that
      // changed block.
      TextElement el = new TextElement(
          (Style) null, styleMap, getContext(),
          text.substring(prevBreakPos, origPos),
          getDocument(),
          styleSource);

      FontInfo fi = fontInfo;
      String pureBlockStr = pureBlockText.toString();
      if (fi.canDisplay(pureBlockStr) == false) {
        fi = findFont(pureBlockStr);
      }

      el.initFont(getParent(), fi);
      el.textIndent = textIndent;
      ret.add(el);
      prevBreakPos = origPos;
      block = br;
    }

    // The rest of the text from the last cut forms the final piece, which also takes this
    // element's rtl value.
    if (ret != null) {

      StringBuilder pureBlockText = new StringBuilder();
      for (int o = prevBreakPos; o < text.length(); o++) {

        ch = text.charAt(o);
        if (block == Character.UnicodeBlock.of(ch)) {
          pureBlockText.append(ch);
          if (o < text.length() - 1 && FontInfo.isLeadChar(ch)) {
            pureBlockText.append(text.charAt(++o));
          }
        }
      }
      TextElement el = new TextElement(
          (Style) null,
          styleMap,
          getContext(),
          text.substring(prevBreakPos),
          getDocument(),
          styleSource);

      el.rtl = rtl;
      FontInfo fi = fontInfo;
      String pureBlockStr = pureBlockText.toString();
      if (fi.canDisplay(pureBlockStr) == false) {
        fi = findFont(pureBlockStr);
      }

      el.initFont(getParent(), fi);
      ret.add(el);
    }
    else {
      // Without a cut, a font is resolved from the whole text if the current one still cannot
      // display it.
      if (!fontInfo.canDisplay(text)) {
        resolveFont(text);
      }
    }
    return ret;
  }

  public String toString() {

    return "ContentElement(" + getContext() + ") [" + text + "] " + styleMap;
  }

  public void appendSpace() {

    if (pendingText == null) {
      pendingText = new ArrayList();
    }
    pendingText.add(" ");
  }

  /**
   * Replaces the content directly, dropping anything queued, and clears the bidi bit so findBreak
   * reorders the new text.
   */
  public void setText(String text) {

    pendingText = null;
    String text2 = transformCase(text, textTransform);
    boolean preserveNewlines = false;
    String whiteSpace = getWhiteSpace();
    if ("pre-wrap".equalsIgnoreCase(whiteSpace)
        || "pre-line".equalsIgnoreCase(whiteSpace)) {

      preserveNewlines = true;
    }
    this.text = normalizeSpace(text2, isPreformatted(), preserveNewlines, followsBreak());
    cachedText = this.text;
    setBidiProcessed(false);
  }

  /**
   * Queues text after case transform and comma-below mapping; space normalization waits for
   * flushPending, which normalizes the merged string as a whole.
   */
  public void appendText(String text) {

    text = transformCase(text, textTransform);
    if (pendingText == null) {
      pendingText = new ArrayList();
    }
    text = mapCommaBelowLetters(text);
    pendingText.add(text);
  }

  /**
   * Merges text and all queued pieces into one buffer sized from their total length, then
   * normalizes it and refreshes cachedText.
   */
  private void flushPending() {

    if (pendingText == null || pendingText.isEmpty()) {
      return;
    }
    int len = 0;
    Iterator it = pendingText.iterator();
    while (it.hasNext()) {
      String t = (String) it.next();
      len += t.length();
    }

    StringBuffer buf = new StringBuffer(
        len + (text == null ? 0 : text.length()) + 16);
    buf.append(text);
    it = pendingText.iterator();
    while (it.hasNext()) {
      String t = (String) it.next();
      buf.append(t);
    }

    // The queue is emptied before normalizing, so a later call returns at once.
    pendingText.clear();
    pendingText = null;

    // base64 content is decoded; a decoded date is reformatted by the date-format attribute
    if ("base64".equalsIgnoreCase(textTransform)) {
      // With text-transform base64 the merged text is decoded as a MIME header value.
      buf = new StringBuffer(
          MimeMessagePart.decodeHeader(buf.toString()));
      // Decoded text of 26 to 39 characters is tried as a date in the form weekday, day, month,
      // year, time and zone, and rewritten in the date-format pattern when that attribute is set.
      if (buf.length() > 25 && buf.length() < 40) {
        String dateFormat = getAttributeOrDefault("date-format", null);
        if (dateFormat != null) {
          String mimeBuf = buf.toString();
          Format parser =
              new SimpleDateFormat(
                  "EEE, d MMM yyyy HH:mm:ss Z", new Locale("en"));
          Format format = new SimpleDateFormat(dateFormat);
          try {
            Object date = parser.parseObject(mimeBuf);
            mimeBuf = format.format(date);
            buf.setLength(0);
            buf.append(mimeBuf);
          }
          catch (ParseException pe) {
            // On a parse failure the decoded text is kept as it is.
            reportError(
                "Error by date format conversion: [" + mimeBuf + "] " + pe.getMessage());
          }
        }
      }
    }

    boolean preserveNewlines = false;
    String whiteSpace = getWhiteSpace();
    if ("pre-wrap".equalsIgnoreCase(whiteSpace)
        || "pre-line".equalsIgnoreCase(whiteSpace)) {
      preserveNewlines = true;
    }
    // Normalization runs on the merged string, so spaces at the seams of queued pieces collapse
    // together.
    text = normalizeSpace(buf.toString(), isPreformatted(), preserveNewlines, followsBreak());
    cachedText = text;
  }

  /**
   * Preformatted text counts as visible even when it is only white space; otherwise a single
   * non-white-space character makes it visible, and U+3000 counts as white space here.
   */
  public boolean hasVisibleText() {

    if (isPreformatted()) {
      return true;
    }
    flushPending();
    for (int i = 0; i < text.length(); i++) {
      if (Character.isWhitespace(text.charAt(i)) == false) {
        return true;
      }
    }
    return false;
  }

  public Font getFont() {

    return fontInfo.getFont();
  }

  public Color getColor() {

    return getColorAttribute("color", Color.black, true);
  }

  public Color getBackgroundColor() {

    return getColorAttribute("background-color", null, false);
  }

  /**
   * Returns the y offset of the baseline in a line of maxHeight for a font of the given height,
   * centring the font's ascent plus descent in the line.
   */
  public static int baselineOffset(FontInfo fontInfo, int height, int maxHeight) {

    // A font taller than the line puts the baseline one unit below the line box.
    if (height > maxHeight) {
      return maxHeight + 1;
    }

    // The legacy formula adds one to the maximum ascent, falls back when values are zero, and also
    // shifts by half the difference between maxHeight and height.
    if (Document.isLegacyBaselineComputation()) {

      int ascent = fontInfo.getMaxAscent() + 1;
      if (ascent == 0) {
        ascent = height + maxHeight / 3;
      }
      int descent = fontInfo.getDescent();
      if (descent == 0) {
        descent = maxHeight / 3;
      }
      return ascent + ((maxHeight - ascent - descent) / 2 - 1) + (maxHeight - height) / 2;
    }

    // Zero ascent or descent fall back to two thirds and one third of height. Example: ascent 10,
    // descent 3, maxHeight 17 gives 10 + (17 - 13) / 2 = 12.
    int ascent = fontInfo.getAscent();
    if (ascent == 0) {
      ascent = height * 2 / 3;
    }
    int descent = fontInfo.getDescent();
    if (descent == 0) {
      descent = height / 3;
    }
    return ascent + (maxHeight - ascent - descent) / 2;
  }

  /**
   * Finds how much of text from pos fits in width and returns it as a Fragment: start and end
   * index the text, width is its measured size, and nextIndex is where the next line resumes, -1
   * when the text is used up. A Fragment with start -1 places nothing; a nextIndex of pos then
   * hands the same position back to the caller.
   */
  public Fragment findBreak(
      int pos, int width, boolean startOnLine, boolean avoidPageBreak, boolean ignoreWordBreaks, String wrapPolicy) {

    boolean preserveSpaces = "pre-wrap".equalsIgnoreCase(wrapPolicy);
    boolean preserveNewlines = "pre-line".equalsIgnoreCase(wrapPolicy);

    flushPending();

    // this is a replaced element content
    if (getParent() instanceof ReplacedElement) {
      // Text inside a replaced element is one unbreakable fragment with a fixed large width.
      return new Fragment(this, 0, text.length(), 32767, 1, 0, 0, -1);
    }

    // The rtl flag is dropped when the text has none of the ranges checked by containsRtl and
    // right-to-left is not forced.
    if (rtl && containsRtl(text) == false && getDocument().isForceRTL() == false) {
      rtl = false;
    }

    if (fontInfo == null) {
      resolveFont(text);
    }

    int nestLevel = Math.max(0, getNestLevel());
    // Bidi handling runs once per content: the directionality scan starts at index 1, and BidiText
    // then replaces text with its visual order, so from here on every index refers to the
    // reordered string. setText and applyStyles clear the bit so it runs again.
    if (!isBidiProcessed() && !getDocument().disableArabicConversion()) {

      if (!rtl && !PD4Device.isVersionOlder14()) {
        for (int i = 1; i < text.length(); i++) {
          byte directionality = Character.getDirectionality(text.charAt(i));
          if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE ||
              directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
              directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
              directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING) {
            rtl = true;
            break;
          }
        }
      }

      if (text != null
          && text.length() > 0
          && ( isRtl()
              || getDocument().isForceRTL()
              || containsRtl(text))) {

        bidiText = new BidiText(text, isRtl());
        text = bidiText.getVisualText();
      }
      setBidiProcessed(true); // do not process twice
    }

    // if we break words, then there are no preformatted elements
    if (isBreakWord()) {
      // break-word turns preformatting off for this element before measuring.
      setPreformatted(false);
    }

    int ascent = getFontHeight();
    int lineHeight = getLineHeight();
    int baseline = baselineOffset(fontInfo, ascent, lineHeight);

    int verticalShift = 0;
    // With no room and page breaks to avoid, nothing is placed and the same pos is handed back.
    if (width == 0 && avoidPageBreak) {
      return new Fragment(this, -1, -1, 0, lineHeight, baseline, verticalShift, pos);
    }
    
    if (text.length() == 0) {
      return new Fragment(this, -1, -1, 0, lineHeight, baseline, verticalShift, -1);
    }
    String verticalAlign = getAttributeOrDefault("vertical-align", "baseline");
    if (verticalAlign != null) {
      if (verticalAlign.equalsIgnoreCase("sub")) {
        // sub shifts down by a third of the font height and grows the line by half of any
        // overflow. Example: height 12, baseline 10, descent 3: shift 4, bottom 17; with
        // lineHeight 14 it becomes 15.
        verticalShift = ascent / 3;
        int newBottom = baseline + fontInfo.getDescent() + verticalShift;
        if (newBottom > lineHeight) {
          int add = (newBottom - lineHeight) / 2;
          lineHeight += add;
        }
      }
      else if (verticalAlign.equalsIgnoreCase("super")) {
        // super shifts up two fifths of the height; integer division gives -4 for height 12.
        verticalShift = (-1 * ascent * 2) / 5; // 2/5
      }
    }

    if (pos >= text.length()) {
      reportError(new StringBuffer().append("index: ").append(pos).append(", content='").append(text).append("'").toString());
    }

    // a single punctuation character is kept as one piece when not at the line start
    if (startOnLine == false && pos == 0 && text.length() == 1) {
      // The single character is returned whole, so it stays on the current line even when width is
      // small.
      char ch = text.charAt(pos);
      if (ch == ',' || ch == '.' || ch == ';' || ch == ':' || ch == '!' || ch == '?') {
        int w = fontInfo.stringWidth("" + text.charAt(pos));
        return new Fragment(this, 0, 1, w, lineHeight, baseline, verticalShift, -1);
      }
    }

    // At a line start a leading space is skipped unless the text is preformatted with visible
    // content; a text of one space comes back as a one-character fragment.
    if (startOnLine && text.charAt(pos) == ' ') {
      // let us skip whitespace if the text is not preformatted or
      // has only whitespace characters
      if (!isPreformatted() || text.trim().length() == 0) {
        if (text.length() == 1) {
          int w = fontInfo.stringWidth(" ");
          return new Fragment(this, 0, 1, w, lineHeight, baseline, verticalShift, -1);
        }
        pos += 1;
      }
    }

    // oldPos marks the end of the part accepted so far, strWidth its width, and offs is 1 when the
    // cut sits on a space that the next line skips.
    int strPos = 0, oldPos = pos;
    int strWidth = 0;
    int offs = 0;

    char ch = 0;
    char nextCh = 0;
    StringBuffer current = new StringBuffer();

    // scan the content, keeping track of the last position where the line may be broken
    loop:
      for (int i = pos; i < text.length(); i++) {

        ch = text.charAt(i);
        if (i == text.length() - 1) {
          nextCh = 0;
        }
        else {
          nextCh = text.charAt(i + 1);
        }

        if (!ignoreWordBreaks && ch == '\u00AD') {
          // soft hyphen: break here if the hyphenated part fits
          String currentStr = current.toString();
          // w measures the part with a hyphen drawn, x without it; the fragment keeps x as width
          // and w as hyphenWidth so adjustForHyphen can widen it later.
          int w = fontInfo.stringWidth(currentStr + '-');
          int x = fontInfo.stringWidth(currentStr);
          if (w < width) {
            // The next line resumes after the soft hyphen.
            strPos = i + 1;
            if (strPos >= text.length()) {
              strPos = -1;
            }
            return new Fragment(this, pos, i, x, lineHeight, baseline, verticalShift, strPos, (short) w);
          }

          // render the fragment or defer?
          if (i == 0) {
            return new Fragment(this, 0, 1, w, lineHeight, baseline, verticalShift, 1);
          }
          else if (oldPos == pos && avoidPageBreak) {
            // Nothing accepted yet and page breaks to avoid: the whole rest is deferred from pos.
            return new Fragment(this, -1, -1, 0, lineHeight, baseline, verticalShift, pos);
          }
          else if (startOnLine && oldPos == pos) {
            // this is an unbreakable chunk
            // => take it anyway
            oldPos = i + 1;
            strWidth = w;
            offs = 0;
          }

          // the rest goes to the next line
          break loop;
        }
        else if (i != text.length() - 1) {

          // After a break opportunity, or at any space when spaces or newlines are preserved, the
          // character is included and measured; if it fits, the line may end right after it.
          if (!ignoreWordBreaks && TextElement.canBreakBetween(ch, nextCh) ||

              (preserveNewlines || preserveSpaces)
                  && (ch == ' ' || ch == '\u3000')) {
            current.append(ch);
            int x = fontInfo.stringWidth(current.toString());
            if (x <= width) {
              oldPos = i + 1;
              strWidth = x;
              offs = 0;
            }
            else {
              // The first character of the text is placed even when it alone exceeds width.
              if (i == 0) {
                // need to reserve our first char
                return new Fragment(this, 0, 1, x, lineHeight, baseline, verticalShift, 1);
              }
              if (oldPos == pos && avoidPageBreak) {
                return new Fragment(this, -1, -1, 0, lineHeight, baseline, verticalShift, pos);
              }
              else if (startOnLine && oldPos == pos) {
                // this is an unbreakable chunk
                // => take it anyway
                oldPos = i + 1;
                strWidth = x;
                offs = 0;
              }

              // the rest goes to the next line
              break loop;
            }
          }
          else if (!ignoreWordBreaks && (ch == ' ' || ch == '\u3000')) {
            // break at a space
            String currentStr = current.toString();
            // At an ordinary space the text before it is measured; a fit moves the cut to the
            // space with offs 1, so the next line starts after it.
            int x = fontInfo.stringWidth(currentStr);
            if (x > width) {
              if (oldPos == pos && avoidPageBreak) {
                return new Fragment(this, -1, -1, 0, lineHeight, baseline, verticalShift, pos);
              }
              else if (startOnLine && oldPos == pos) {
                // this is an unbreakable chunk
                // => take it anyway
                oldPos = i;
                strWidth = x;
                offs = 0;
              }

              // the rest goes to the next line
              break loop;
            }
            oldPos = i;
            current.append(ch);
            strWidth = x;
            offs = 1;
          }
          else {

            // with break-word, a too long first word is broken at any character
            current.append(ch);
            // With break-word and no cut found yet, the character that makes the first word
            // overflow goes to the next line and the part before it is measured as the width.
            if (isBreakWord() && oldPos == pos) {
              String currentStr = current.toString();
              int x = fontInfo.stringWidth(currentStr);
              if (x > width && i != pos) {
                oldPos = i;
                strWidth = fontInfo.stringWidth(currentStr.substring(0, currentStr.length() - 1));
                offs = 0;
                break loop;
              }
            }
          }

        }
        else {
          // For the last character, a trailing space that fits only without its own width ends the
          // fragment just before it.
          if (ch == ' ') {
            int tmpWidth = fontInfo.stringWidth(current.toString());
            if (tmpWidth != 0 && tmpWidth <= width && tmpWidth + getSpaceWidth() > width) {
              oldPos = i;
              strWidth = tmpWidth;
              offs = 0;
              break loop;
            }
          }
          current.append(ch);
          String currentStr = current.toString();
          int w = fontInfo.stringWidth(currentStr);
          if (w + nestLevel <= width) {

            oldPos = i + 1;
            strWidth = w;
            offs = 0;
          }
          else if (i == 0) {
            // need to reserve our current char
            return new Fragment(this, 0, 1, w, lineHeight, baseline, verticalShift, -1);
          }
          else {
            if (oldPos == pos && avoidPageBreak) {
              return new Fragment(this, -1, -1, 0, lineHeight, baseline, verticalShift, pos);
            }
            else if (startOnLine && oldPos == pos) {
              // this is an unbreakable chunk
              // => take it anyway
              oldPos = i + 1;
              strWidth = w;
              offs = 0;
            }

            // the rest goes to the next line
          }
          break loop;
        }
      }

    // return a fragment
    strPos = oldPos + offs;
    // Example: text 'ab cd' with room for 'ab' but not 'ab cd': the space sets oldPos 2 and offs
    // 1, the last char overflows, giving start 0, end 2 and nextIndex 3. An index at or past the
    // end becomes -1.
    if (strPos >= text.length()) {
      strPos = -1;
    }
    return new Fragment(this, pos, oldPos, strWidth, lineHeight, baseline, verticalShift, strPos);
  }

  /**
   * Tells whether a line may be broken after {@code ch} when it is followed by {@code nextCh}.
   */
  public static boolean canBreakBetween(char ch, char nextCh) {

    // ,123 .123 -123 :123
    if ((ch == ',' || ch == '.' || ch == '-' || ch == ':') && Character.isDigit(nextCh))
      return false;
    
    // Comma, semicolon and hyphen allow a break after them, so 'a,b' may break after the comma,
    // but '1,000' may not because the digit check comes first.
    if (ch == ',' || ch == ';' || ch == '-') {
        return true;
    }
    else if (ch == '"' || ch == '(' || ch == '<' || ch == '\'' || ch == '{' || ch == '[') {
      // Opening quotes and brackets keep the next character with them, and a following closing
      // punctuation mark stays with the character before it.
      return false;
    }
    else if (nextCh == '.' ||
    nextCh == ',' || nextCh == ';' || nextCh == '-' || nextCh == ')' || nextCh == ']' || nextCh == '}' || nextCh == '>') {
      return false;
    }
    else if (ch >= '\u3000' && ch < '\uFB00' || nextCh >= '\u3000' && nextCh < '\uFB00') {
      // With either side in U+3000 to U+FAFF a break is allowed unless LineBreakChars forbids ch
      // at a line end or nextCh at a line start; a nextCh of 0 skips the line-start check.
      if (LineBreakChars.isLineEndForbidden(ch) || LineBreakChars.isLineEndForbiddenSymbol(ch))
        return false;
      if (nextCh != 0 && (LineBreakChars.isLineStartForbidden(nextCh) || LineBreakChars.isLineStartForbiddenSymbol(nextCh) || LineBreakChars.isLineStartForbiddenMark(nextCh)))
        return false;
      return true;
    }

    // Outside these cases, such as two Latin letters, no break is allowed.
    return false;
  }

  /**
   * Collapses each run of white space to one space, or to a newline when preserveBreaks is set and
   * the run's first character is a newline, drops zero-width spaces, and treats U+3000 as an
   * ordinary character. With preserveAll only tabs change, each to one space.
   */
  public static String normalizeSpace(String src, boolean preserveAll, boolean preserveBreaks, boolean skiptNormalizingFirstSpace) {

    if (src.length() < 1) {
      return src;
    }
    if (preserveAll) {
      if (src.indexOf('\t') >= 0) {
        StringBuffer acc = new StringBuffer();
        for (int i = 0; i < src.length(); i++) {
          char c = src.charAt(i);
          if (c == '\t') {
            acc.append(' ');
          }
          else {
            acc.append(c);
          }
        }
        src = acc.toString();
      }
      return src;
    }

    // pivot is the start of the current text stretch, inSpace tells whether that stretch is open,
    // and acted records whether anything changed, so an untouched input is returned as is.
    boolean acted = false;
    int pivot = -1;
    boolean inSpace = false;
    StringBuffer acc = new StringBuffer(src.length());
    for (int i = 0; i < src.length(); i++) {
      char ch = src.charAt(i);

      // zero-width spaces
      if (ch == '\u200B') {
        // A zero-width space writes out the open stretch and starts a new one after it, so the
        // character disappears: a, U+200B, b gives ab.
        if (inSpace) {
          acc.append(src.substring(pivot, i));
        }
        pivot = i + 1;
        inSpace = true;
        acted = true;
        continue;
      }

      if (ch == '\u3000' || Character.isWhitespace(ch) == false) {
        if (inSpace == false) {
          pivot = i;
          inSpace = true;
        }
        continue;
      }

      // we have whitespace
      if (ch != '\u3000' && Character.isWhitespace(ch)) {
        acted = true;

        // Leading white space becomes one space, a newline under preserveBreaks, or nothing when
        // skiptNormalizingFirstSpace is set.
        if (i == 0) {
          // leading space
          if (preserveBreaks && ch == '\n') {
            acc.append('\n');
          }
          else if (!skiptNormalizingFirstSpace) {
            acc.append(' ');
          }
        }
        else {
          // The first white space after text writes that text plus one separator; further white
          // space in the same run adds nothing. Example: 'a  b' becomes 'a b'.
          if (inSpace) {
            acc.append(src.substring(pivot, i));
            if (preserveBreaks && ch == '\n') {
              acc.append('\n');
            }
            else {
              acc.append(' ');
            }
          }
          inSpace = false;
        }
      }
    }

    // pivot stays -1 when the input holds only white space.
    if (pivot < 0) {
      // only whitespace: a single kept line break or one space
      if (preserveBreaks && "\n".equals(acc.toString())) {
        return "\n";
      }
      // whitespace
      return skiptNormalizingFirstSpace ? "" : " ";
    }
    else {
      // append starting at pivot point
      if (!acted) {
        // No white space or zero-width space was seen, so src is returned unchanged.
        return src;
      }
      // The last text stretch is still open and is written out here.
      if (inSpace) {
        acc.append(src.substring(pivot));
      }
      return acc.toString();
    }
  }

  /**
   * True when the previous sibling in the parent is a BreakElement or a TextElement ending in
   * white space, which makes normalizeSpace drop a leading space.
   */
  private boolean followsBreak() {

    Container par = (Container) getParent();
    if (par == null) {
      return false;
    }
    Style prev = par.getPreviousSibling(this);
    if (prev == null) {
      return false;
    }
    else if (prev instanceof BreakElement) {
      return true;
    }
    else if (prev instanceof TextElement) {
      TextElement content = (TextElement) prev;
      return content.endsWithWhitespace();
    }
    return false;
  }

  public int getSpaceWidth() {

    return fontInfo.charWidth(' ');
  }

  public int stringWidth(String str) {

    return fontInfo.stringWidth(str);
  }

  public int getDecorationFlags() {

    // Bits: 1 underline, 2 line-through, 4 overline, each set by the general text-decoration value
    // or its own property. Example: text-decoration underline with text-decoration-o overline
    // gives 5.
    int ret = 0;
    String gen = getAttribute("text-decoration", null, false);
    if ("underline".equalsIgnoreCase(getAttribute("text-decoration-u", null, false))
        || "underline".equalsIgnoreCase(gen)) {
      ret += 1;
    }
    if ("line-through".equalsIgnoreCase(getAttribute("text-decoration-s", null, false))
        || "line-through".equalsIgnoreCase(gen)) {
      ret += 2;
    }
    if ("overline".equalsIgnoreCase(getAttribute("text-decoration-o", null, false))
        || "overline".equalsIgnoreCase(gen)) {
      ret += 4;
    }

    return ret;
  }

  public FontInfo getFontInfo() {

    return fontInfo;
  }

  public String getText() {

    flushPending();
    return text;
  }

  public void updateFont(FontInfo newInfo) {

    // The new font is taken only when its base font is the very object this element uses now,
    // compared by identity.
    FontInfo baseInfo = newInfo.getBaseFont();
    if (baseInfo == this.fontInfo) {
      this.fontInfo = newInfo;
    }
  }

  /**
   * Replaces each $[key] placeholder in cachedText with its value from stylerContext, then
   * case-transforms the result; a repeated fingerprint skips the work. Keys get the same
   * text-transform as the text, so an upper-cased template still matches.
   */
  public void applyStyles(Map stylerContext, int fingerPrint) {

    if (fingerPrint != appliedStyles) {

      String t = cachedText;
      for (Iterator it = stylerContext.keySet().iterator(); it.hasNext();) {

        String key = (String) it.next();
        String value = (String) stylerContext.get(key);
        String key2 = transformCase(key, textTransform);
        t = PdfStrings.replace(t, "$[" + key2 + "]", value);
      }
      text = transformCase(t, textTransform);
      splitAtBreaks();
      appliedStyles = (short) fingerPrint;
      // Clearing the bidi bit makes findBreak reorder the new text.
      setBidiProcessed(false);
    }
  }

  /**
   * Applies uppercase, lowercase or capitalize; any other value, a null or an empty text returns
   * txt unchanged.
   */
  private static String transformCase(String txt, String textTransform) {

    if (textTransform != null && txt != null && txt.length() > 0) {
      if ("uppercase".equalsIgnoreCase(textTransform)) {
        txt = txt.toUpperCase();
      }
      if ("lowercase".equalsIgnoreCase(textTransform)) {
        txt = txt.toLowerCase();
      }
      if ("capitalize".equalsIgnoreCase(textTransform)) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < txt.length(); i++) {
          char ch = txt.charAt(i);
          // capitalize upper-cases a letter whose previous character is not a letter, so 'ab-cd
          // ef' becomes 'Ab-Cd Ef'.
          if (i == 0 || Character.isLetter(txt.charAt(i - 1)) == false) {
            if (Character.isLetter(ch)) {
              sb.append(Character.toUpperCase(ch));
            }
            else {
              sb.append(ch);
            }
          }
          else {
            sb.append(ch);
          }
        }
        txt = sb.toString();
      }
    }
    return txt;
  }

  /**
   * Checks for a character in U+0590 to U+07BF or in the two Arabic presentation-form ranges;
   * right-to-left characters outside these ranges are not counted.
   */
  public boolean containsRtl(String src) {

    for (int i = 0; i < src.length(); i++) {
      char ch = src.charAt(i);
      if ((ch >= '\u0590' && ch <= '\u07BF')
          || (ch >= '\uFB50' && ch <= '\uFDFF')
          || (ch >= '\uFE70' && ch <= '\uFEFF')
          ) {
        return true;
      }
    }
    return false;
  }

  /* ---------------------------------------------------------------------
   * bit flags
   * --------------------------------------------------------------------- */

  public boolean isBidiProcessed() {

    // Bit 0 of flags: text already reordered by findBreak.
    return (flags & 0x1) > 0;
  }

  public void setBidiProcessed(boolean bidiProcessed) {

    if (bidiProcessed) {
      flags |= 0x1;
    }
    else {
      flags &= 0xFE;
    }
  }

  public boolean isPreformatted() {

    // Bit 1: preformatted, which keeps spaces in normalizeSpace, makes hasVisibleText true and
    // Fragment.isBlank false.
    return (flags & 0x2) > 0;
  }

  public void setPreformatted(boolean bool) {

    if (bool) {
      flags |= 0x2;
    }
    else {
      flags &= 0xFD;
    }
  }

  public void setNoWrap(boolean bool) {

    if (bool) {
      flags |= 0x4;
    }
    else {
      flags &= 0xFB;
    }
  }

  public boolean isBreakWord() {

    // Bit 3: break-word, which lets findBreak split a word that is too long for the line.
    return (flags & 0x8) > 0;
  }

  public void setBreakWord(boolean bool) {

    if (bool) {
      flags |= 0x8;
    }
    else {
      flags &= 0xF7;
    }
  }

  public short getNestLevel() {

    // Bits 4 to 11 hold the nest level, 0 to 255.
    return (short) (((flags & 0xFF0) >> 4) & 0x00FF);
  }

  /**
   * Stores the nest level, capped at 255, in bits 4 to 11 of the flags.
   * findBreak(...) adds it to the width of the last character of the text.
   */
  public void setNestLevel(int level) {

    // Levels above 255 are cut to 255 before shifting; the low four flag bits are kept.
    level = Math.min(0xFF, level);
    int setter = (level << 4) & 0xFF0;
    flags &= 0x000F; // reset
    flags |= setter; // set
  }

  /* ---------------------------------------------------------------------
   * bit flags ^
   * --------------------------------------------------------------------- */

  public void paint(
      int defaultAlign, int availableWidth, Rectangle bounds, Graphics graphics) {

    // Draws only on a PdfGraphics; any other Graphics gets nothing.
    if (!(graphics instanceof PdfGraphics)) {
      return;
    }

    String txt = getText();
    String whiteSpace = getWhiteSpace();

    if (isPreformatted()) {
      ((PdfGraphics) graphics).enablePreformatted();
    }

    // With hyperlinks enabled, a relative href is resolved against the document base when that
    // base is an http or https URL; a malformed result keeps the href as given.
    String href = null;
    if (getDocument().isDisableHyperlinks() == false) {
      href = getHref();
      URL base = getDocument().getBase();
      String sbase = base.toString().toLowerCase();
      if (sbase.startsWith("http:") || sbase.startsWith("https:")) {
        try {
          href = new URL(base, href).toString();
        }
        catch (MalformedURLException mue) {
          // ignore this, invalid URL
        }
      }
    }

    String anchor = getAnchorName();
    if (anchor != null) {
      ((PdfGraphics) graphics).beginAnchor(anchor);
    }

    Object prevColor = null;
    Color prevBackgroundColor = ((PdfGraphics) graphics).getBackground();
    boolean startedLink = false;

    // A link is opened and the text color set only when the text has non-space characters.
    if (!"".equals(txt.trim())) {

      if (href != null) {
        ((PdfGraphics) graphics).startLink(href, true);
        startedLink = true;
      }
      graphics.setColor(getColor());
    }

    int decoration = getDecorationFlags();
    if (startedLink) {
      // With a link open the underline bit (1) is cleared, keeping line-through and overline.
      decoration &= 0x0E; // no underline decoration inside a link
    }

    if (decoration > 0) {
      ((PdfGraphics) graphics).startDecoration(decoration);
    }

    // The background color is set for this text, and the previous one is restored at the end when
    // a color was set.
    Color colorAttr = getColorAttribute("background-color", null, true );
    ((PdfGraphics) graphics).setBackground(colorAttr);
    ((PdfGraphics) graphics).setFontInfo(getFontInfo());

    // For pre-wrap and pre-line text with newlines, each line is drawn separately with a space
    // appended, and an RtfGraphics also gets a paragraph mark per newline; empty lines draw
    // nothing.
    if (("pre-wrap".equalsIgnoreCase(whiteSpace) || "pre-line".equalsIgnoreCase(whiteSpace))
        && txt.indexOf("\n") >= 0) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < txt.length(); i++) {
        char ch = txt.charAt(i);
        if (ch == '\n') {
          if (buf.length() > 0) {
            buf.append(" ");
            graphics.drawString(
                buf.toString(),
                defaultAlign,
                availableWidth);
          }
          if (graphics instanceof RtfGraphics) {
            ((RtfGraphics) graphics).writeRaw("\n{\\par}\n");
          }
          buf = new StringBuffer();
        }
        else {
          buf.append(ch);
        }
      }
      if (buf.length() > 0) {
        graphics.drawString(
            buf.toString(),
            defaultAlign,
            availableWidth);
      }
    }
    else {
      graphics.drawString(
          txt,
          defaultAlign,
          availableWidth);
    }
    if (decoration > 0) {
      ((PdfGraphics) graphics).endDecoration(decoration);
    }
    // Closes the link under the same test that opened it.
    if (!"".equals(txt.trim()) && href != null) {
      ((PdfGraphics) graphics).endLink(true);
    }
    if (anchor != null) {
      ((PdfGraphics) graphics).endAnchor(anchor);
    }

    // reset color
    if (colorAttr != null) {
      ((PdfGraphics) graphics).setBackground(prevBackgroundColor);
    }
  }

  /**
   * Returns the width up to and including the first break opportunity, 0 when the text starts with
   * white space, and a negative width when the whole text has no break opportunity.
   */
  public int getLeadingWidth() {

    if (text.length() == 0) {
      return 0;
    }

    char ch = text.charAt(0);
    char nextCh = 0;
    if (text.length() > 1) {
      nextCh = text.charAt(1);
    }
    else {
      // For the last character nextCh is 'W', so the break test depends on ch alone.
      nextCh = 'W';
    }
    if (ch != '\u3000' && Character.isWhitespace(ch)) {
      return 0;
    }
    else if (ch != '\u3000' && TextElement.canBreakBetween(ch, nextCh)) {
      return fontInfo.stringWidth("" + ch);
    }

    int i = 1;
    for (; i < text.length(); i++) {
      ch = text.charAt(i);
      if (text.length() - 1 > i) {
        nextCh = text.charAt(i + 1);
      }
      else {
        nextCh = 'W';
      }
      if (ch != '\u3000' && Character.isWhitespace(ch)) {
        break;
      }
      else if (ch != '\u3000' && TextElement.canBreakBetween(ch, nextCh)) {
        // Example: 'ab,cd' allows a break after the comma at i 2, so the width of 'ab,' is
        // returned.
        i += 1;
        String smallStr = text.substring(0, i);
        int smallWidth = fontInfo.stringWidth(smallStr);
        return smallWidth;
      }
    }
    // White space at i ends the prefix before it, while a loop that runs to the end covers the
    // whole text. Example: 'abc' returns minus the width of 'abc'.
    String smallStr = text.substring(0, i);
    int width = fontInfo.stringWidth(smallStr);
    // a negative value tells that the whole text has no break opportunity
    if (i == text.length()) {
      width = -1 * width;
    }
    return width;
  }

  /**
   * True when the last character is white space other than U+3000, or one that canBreakBetween
   * allows a break after, such as ',', ';' or '-'.
   */
  public boolean endsWithBreakable() {

    if (text == null || text.length() == 0) {
      return false;
    }

    char ch = text.charAt(text.length() - 1);
    return !(ch == '\u3000' || Character.isWhitespace(ch) == false && TextElement.canBreakBetween(ch, 'W') == false);
  }

  /**
   * Looks at the last queued piece when there is one, so it answers without flushing; U+3000 does
   * not count as white space here.
   */
  public boolean endsWithWhitespace() {

    String str = null;
    if (pendingText != null) {
      str = (String) pendingText.get(pendingText.size() - 1);
    }
    else {
      str = text;
    }

    if (str == null || str.length() == 0) {
      return false;
    }

    char ch = str.charAt(str.length() - 1);
    return !(ch == '\u3000' || Character.isWhitespace(ch) == false);
  }

  public int getTextIndent() {

    return textIndent;
  }

  /* ---------------------------------------------------------------------
   * fragment
   * --------------------------------------------------------------------- */

  public final class Fragment {

    /**
     * Index range [start, end) into the owner's text; start -1 means nothing was placed.
     */
    private int start, end;
    private int width;
    private short lineHeight;
    /**
     * Holds the baseline offset passed to the constructor.
     */
    private short ascent;
    /**
     * Where the next line resumes in the text, or -1 when the text is used up.
     */
    private int nextIndex;
    private short verticalShift;
    /**
     * Width including a hyphen for a soft-hyphen break; -1 when there is none.
     */
    private short hyphenWidth;
    private TextElement owner;

    public Fragment(TextElement element, int start, int end, int width, int height, int baseline, int verticalShift, int nextIndex, short hyphenWidth) {

      this(element, start, end, width, height, baseline, verticalShift, nextIndex);
      this.hyphenWidth = hyphenWidth;
    }

    public Fragment(TextElement element, int start, int end, int width, int height, int baseline, int verticalShift, int nextIndex) {

      // All fields are reset before the arguments are assigned; hyphenWidth stays -1 unless the
      // other constructor sets it.
      this.start = 0;
      this.end = 0;
      this.width = 0;
      lineHeight = 0;
      ascent = 0;
      this.nextIndex = -1;
      this.verticalShift = 0;
      hyphenWidth = -1;
      owner = null;

      this.start = start;
      this.end = end;
      this.width = width;
      lineHeight = (short) height;
      this.nextIndex = nextIndex;
      this.owner = element;
      this.ascent = (short) baseline;
      this.verticalShift = (short) verticalShift;
    }

    public String toString() {

      return "'" + getText() + "'";
    }

    public int getLineHeight() {

      return lineHeight;
    }

    public int getWidth() {

      return width;
    }

    public boolean isEmpty() {

      return start == end;
    }

    /**
     * A fragment with start and end -1 counts as both none and empty.
     */
    public boolean isNone() {

      return start < 0;
    }

    /**
     * A fragment is blank when each character in its range is white space other than U+3000;
     * preformatted text is not blank.
     */
    public boolean isBlank() {

      if (isPreformatted()) {
        return false;
      }
      boolean empty = true;
      for (int i = start; i < end; i++) {
        char ch = text.charAt(i);
        if (ch == '\u3000' || Character.isWhitespace(ch) == false) {
          empty = false;
          break;
        }
      }
      return empty;
    }

    public String getText() {

      try {
        if (isEmpty()) {
          return "";
        }
        // After bidi processing the range is read from the visual text in bidiText; an
        // out-of-range index prints the trace and yields an empty string.
        if (bidiText != null) {
          return bidiText.substring(start, end);
        }
        return text.substring(start, end);
      }
      catch (StringIndexOutOfBoundsException ex) {
        ex.printStackTrace();
        return "";
      }
    }

    public int getNextIndex() {

      return nextIndex;
    }

    public Color getColor() {

      return owner.getColor();
    }

    public Color getBackgroundColor() {

      return owner.getBackgroundColor();
    }

    public int getAscent() {

      return ascent;
    }

    public boolean isPreserveWhitespace() {

      return isPreformatted();
    }

    /**
     * Drops a trailing plain space from a left-to-right fragment by shortening end and returns the
     * space width, so the caller can take it off the line width; right-to-left fragments keep it
     * and return 0.
     */
    public int trimTrailingSpace() {

      if (isEmpty()) {
        return 0;
      }
      String txt = TextElement.this.text.substring(start, end);
      int index = txt.length() - 1;
      if (index < 0) {
        return 0;
      }
      if (!rtl && txt.charAt(index) == ' ') {
        end -= 1;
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

    public int stringWidth(String str) {

      return owner.stringWidth(str);
    }

    /**
     * Counts plain spaces in the range; U+3000 is not counted.
     */
    public int countSpaces() {

      int wordCount = 0;
      for (int i = start; i < end; i++) {
        if (TextElement.this.text.charAt(i) == ' ') {
          wordCount += 1;
        }
      }
      return wordCount;
    }

    public Document getDocument() {

      return owner.getDocument();
    }

    public FontInfo getFontInfo() {

      return owner.getFontInfo();
    }

    public TextElement getOwner() {

      return owner;
    }

    public int getDecorationFlags() {

      return owner.getDecorationFlags();
    }

    public boolean hasHyphen() {

      return hyphenWidth > 0;
    }

    /**
     * If the character right after the fragment is a soft hyphen, the fragment grows to include it
     * and its width becomes hyphenWidth, and the returned difference lets the caller adjust the
     * line width. Example: width 40, hyphenWidth 45 returns 5. Otherwise, or on any exception, it
     * returns 0.
     */
    public int adjustForHyphen() {

      try {
        char ch;
        if (bidiText != null) {
          ch = bidiText.substring(end, end + 1).charAt(0);
        }
        else {
          ch = TextElement.this.text.charAt(end);
        }
        if (ch != '\u00AD') {
          return 0;
        }
        int diff = hyphenWidth - width;
        width = hyphenWidth;
        end += 1;
        return diff;
      }
      catch (Exception ex) {
        ex.printStackTrace();
        return 0;
      }
    }

    public boolean isRtl() {

      return rtl;
    }
  }

  /* ---------------------------------------------------------------------
   * fragment ^
   * --------------------------------------------------------------------- */
}
