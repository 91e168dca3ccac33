/*
 * Creates shared ElementType instances for HTML tags, for pd4ml extension tags and for internal
 * roles. The static initializer then indexes the tag instances in tagsByName under their
 * toString() keys, plus a set of "pd4ml:" aliases written with a colon and dots, and finally
 * copies the keys into TAG_NAMES. Element code compares types by reference, as Row does with TH
 * and LeaderElement with INLINE_BOX_TYPE. The instance a name resolves to must therefore be the
 * one held in these fields. Static initializers run in declaration order, so every constant exists
 * before the static block reads it.
 */
package org.wellarel.html.doc;

import java.util.HashMap;
import org.wellarel.html.doc.css.CssConstants;

/**
 * Things to do with element types and tag names.
 *
 */
public class TagRegistry extends CssConstants {

    /**
     * Each type is built from a name and six flags of 0 or 1. html shares its flags with
     * structural containers such as body, head, TABLE and tr. title differs from that pattern in
     * the fourth and sixth values.
     */
    public final static ElementType htmlTag = new ElementType("html", 1, 0, 0, 0, 0, 0);
    public final static ElementType titleTag = new ElementType("title", 1, 0, 0, 1, 0, 1);
    /**
     * isindex, meta, link and base all take the pattern 0,0,1,1,0,0. script and style below differ
     * from them only in the third value.
     */
    public final static ElementType isindexTag = new ElementType("isindex", 0, 0, 1, 1, 0, 0);
    public final static ElementType metaTag = new ElementType("meta", 0, 0, 1, 1, 0, 0);
    public final static ElementType linkTag = new ElementType("link", 0, 0, 1, 1, 0, 0);
    public final static ElementType baseTag = new ElementType("base", 0, 0, 1, 1, 0, 0);
    public final static ElementType scriptTag = new ElementType("script", 0, 0, 0, 1, 0, 0);
    public final static ElementType styleTag = new ElementType("style", 0, 0, 0, 1, 0, 0);
    /**
     * The six headings are identical apart from their names, so code that must tell h1 from h6 has
     * to compare instances, not flags.
     */
    public final static ElementType heading1Tag = new ElementType("h1", 1, 0, 0, 0, 0, 0);
    public final static ElementType heading2Tag = new ElementType("h2", 1, 0, 0, 0, 0, 0);
    public final static ElementType heading3Tag = new ElementType("h3", 1, 0, 0, 0, 0, 0);
    public final static ElementType heading4Tag = new ElementType("h4", 1, 0, 0, 0, 0, 0);
    public final static ElementType heading5Tag = new ElementType("h5", 1, 0, 0, 0, 0, 0);
    public final static ElementType heading6Tag = new ElementType("h6", 1, 0, 0, 0, 0, 0);
    /**
     * The list types and their items carry the same flags as html and TABLE. Nothing in the flags
     * alone separates a list item from a table or from the document root; only the instance does.
     */
    public final static ElementType UL = new ElementType("ul", 1, 0, 0, 0, 0, 0);
    public final static ElementType OL = new ElementType("ol", 1, 0, 0, 0, 0, 0);
    public final static ElementType DIR = new ElementType("dir", 1, 0, 0, 0, 0, 0);
    public final static ElementType MENU = new ElementType("menu", 1, 0, 0, 0, 0, 0);
    public final static ElementType LI = new ElementType("li", 1, 0, 0, 0, 0, 0);
    public final static ElementType DL = new ElementType("dl", 1, 0, 0, 0, 0, 0);
    public final static ElementType DT = new ElementType("dt", 1, 0, 0, 0, 0, 0);
    public final static ElementType DD = new ElementType("dd", 1, 0, 0, 0, 0, 0);
    /**
     * p, pre, xmp, blockquote and the sectioning types set the fifth value, which the plain
     * containers above leave at 0. BLOCK_TYPE, MIN_HEIGHT_BLOCK, emptyBlockTag and CLOSING_PAIR_B
     * use exactly this pattern too.
     */
    public final static ElementType pTag = new ElementType("p", 1, 0, 0, 0, 1, 0);
    public final static ElementType preTag = new ElementType("pre", 1, 0, 0, 0, 1, 0);
    public final static ElementType xmpTag = new ElementType("xmp", 1, 0, 0, 0, 1, 0);
    public final static ElementType blockquoteTag = new ElementType("blockquote", 1, 0, 0, 0, 1, 0);
    /**
     * address moves the leading 1 from the first to the second place while keeping the fifth.
     * figure, figcaption, mark, progress, meter, time, ruby, command and details use the same
     * pattern. outputTag has its 1 in the third place instead of the second.
     */
    public final static ElementType addressTag = new ElementType("address", 0, 1, 0, 0, 1, 0);
    /**
     * The field absoluteBlockTag is constructed with the name "div", and further down absoluteTag
     * is constructed with "span". Searches by tag name should use those constructor names, not the
     * field names.
     */
    public final static ElementType absoluteBlockTag = new ElementType("div", 1, 0, 0, 0, 1, 0);
    public final static ElementType sectionTag = new ElementType("section", 1, 0, 0, 0, 1, 0);
    public final static ElementType articleTag = new ElementType("article", 1, 0, 0, 0, 1, 0);
    public final static ElementType asideTag = new ElementType("aside", 1, 0, 0, 0, 1, 0);
    public final static ElementType hgroupTag = new ElementType("hgroup", 1, 0, 0, 0, 1, 0);
    public final static ElementType headerTag = new ElementType("header", 1, 0, 0, 0, 1, 0);
    public final static ElementType footerTag = new ElementType("footer", 1, 0, 0, 0, 1, 0);
    public final static ElementType navTag = new ElementType("nav", 1, 0, 0, 0, 1, 0);
    public final static ElementType figureTag = new ElementType("figure", 0, 1, 0, 0, 1, 0);
    public final static ElementType figcaptionTag = new ElementType("figcaption", 0, 1, 0, 0, 1, 0);
    /**
     * video and audio take 0,0,1,0,0,0. IMG, br, wbr, INPUT, col, area, spacer, SVG, FRAME,
     * dotsTag and the page-break and TOC types use the same pattern.
     */
    public final static ElementType videoTag = new ElementType("video", 0, 0, 1, 0, 0, 0);
    public final static ElementType audioTag = new ElementType("audio", 0, 0, 1, 0, 0, 0);
    public final static ElementType markTag = new ElementType("mark", 0, 1, 0, 0, 1, 0);
    public final static ElementType progressTag = new ElementType("progress", 0, 1, 0, 0, 1, 0);
    public final static ElementType meterTag = new ElementType("meter", 0, 1, 0, 0, 1, 0);
    public final static ElementType timeTag = new ElementType("time", 0, 1, 0, 0, 1, 0);
    public final static ElementType outputTag = new ElementType("output", 0, 0, 1, 0, 1, 0);
    public final static ElementType rubyTag = new ElementType("ruby", 0, 1, 0, 0, 1, 0);
    public final static ElementType wbrTag = new ElementType("wbr", 0, 0, 1, 0, 0, 0);
    public final static ElementType CANVAS = new ElementType("canvas", 1, 0, 0, 0, 0, 0);
    public final static ElementType commandTag = new ElementType("command", 0, 1, 0, 0, 1, 0);
    public final static ElementType detailsTag = new ElementType("details", 0, 1, 0, 0, 1, 0);
    public final static ElementType centerTag = new ElementType("center", 1, 0, 0, 0, 1, 0);
    /**
     * The phrasing types from em to label share 0,1,0,0,0,0. tbody, thead, tfoot, colgroup, form,
     * abbr, acronym, noscript and the footnote reference share it as well. basefont adds the third
     * value to this pattern.
     */
    public final static ElementType emTag = new ElementType("em", 0, 1, 0, 0, 0, 0);
    public final static ElementType strongTag = new ElementType("strong", 0, 1, 0, 0, 0, 0);
    public final static ElementType dfnTag = new ElementType("dfn", 0, 1, 0, 0, 0, 0);
    public final static ElementType codeTag = new ElementType("code", 0, 1, 0, 0, 0, 0);
    public final static ElementType sampTag = new ElementType("samp", 0, 1, 0, 0, 0, 0);
    public final static ElementType kbdTag = new ElementType("kbd", 0, 1, 0, 0, 0, 0);
    public final static ElementType varTag = new ElementType("var", 0, 1, 0, 0, 0, 0);
    public final static ElementType citeTag = new ElementType("cite", 0, 1, 0, 0, 0, 0);
    public final static ElementType ttTag = new ElementType("tt", 0, 1, 0, 0, 0, 0);
    public final static ElementType iTag = new ElementType("i", 0, 1, 0, 0, 0, 0);
    public final static ElementType bTag = new ElementType("b", 0, 1, 0, 0, 0, 0);
    public final static ElementType uTag = new ElementType("u", 0, 1, 0, 0, 0, 0);
    public final static ElementType insTag = new ElementType("ins", 0, 1, 0, 0, 0, 0);
    public final static ElementType strikeTag = new ElementType("strike", 0, 1, 0, 0, 0, 0);
    public final static ElementType sTag = new ElementType("s", 0, 1, 0, 0, 0, 0);
    public final static ElementType delTag = new ElementType("del", 0, 1, 0, 0, 0, 0);
    public final static ElementType bigTag = new ElementType("big", 0, 1, 0, 0, 0, 0);
    public final static ElementType smallTag = new ElementType("small", 0, 1, 0, 0, 0, 0);
    public final static ElementType subTag = new ElementType("sub", 0, 1, 0, 0, 0, 0);
    public final static ElementType supTag = new ElementType("sup", 0, 1, 0, 0, 0, 0);
    public final static ElementType nobrTag = new ElementType("nobr", 0, 1, 0, 0, 0, 0);
    public final static ElementType FONT = new ElementType("font", 0, 1, 0, 0, 0, 0);
    public final static ElementType hyperlinkTag = new ElementType("a", 0, 1, 0, 0, 0, 0);
    public final static ElementType labelTag = new ElementType("label", 0, 1, 0, 0, 0, 0);
    public final static ElementType basefontTag = new ElementType("basefont", 0, 1, 1, 0, 0, 0);
    public final static ElementType IMG = new ElementType("img", 0, 0, 1, 0, 0, 0);
    public final static ElementType APPLET = new ElementType("applet", 1, 0, 0, 0, 0, 0);
    /**
     * param sets both the first and the third value, the same pattern as HR and HR_PLACEHOLDER.
     * APPLET and object keep the plain container flags.
     */
    public final static ElementType paramTag = new ElementType("param", 1, 0, 1, 0, 0, 0);
    public final static ElementType objectTag = new ElementType("object", 1, 0, 0, 0, 0, 0);
    /**
     * No put in the static block registers EMBED. A lookup in tagsByName by name therefore does
     * not reach this instance; only code that refers to this field directly does.
     */
    public final static ElementType EMBED = new ElementType("embed", 1, 0, 0, 0, 0, 0);
    public final static ElementType SVG = new ElementType("svg", 0, 0, 1, 0, 0, 0);
    public final static ElementType HR = new ElementType("hr", 1, 0, 1, 0, 0, 0);
    public final static ElementType brTag = new ElementType("br", 0, 0, 1, 0, 0, 0);
    public final static ElementType mapTag = new ElementType("map", 1, 0, 0, 0, 0, 0);
    public final static ElementType areaTag = new ElementType("area", 0, 0, 1, 0, 0, 0);
    public final static ElementType formTag = new ElementType("form", 0, 1, 0, 0, 0, 0);
    public final static ElementType fieldsetTag = new ElementType("fieldset", 1, 0, 0, 0, 1, 0);
    public final static ElementType legendTag = new ElementType("legend", 1, 0, 0, 0, 1, 0);
    public final static ElementType INPUT = new ElementType("input", 0, 0, 1, 0, 0, 0);
    public final static ElementType selectTag = new ElementType("select", 1, 0, 0, 0, 0, 0);
    /**
     * optionTag and TEXTAREA share the last flag value 1 with titleTag and subtitleTag. No
     * other constant here sets it.
     */
    public final static ElementType optionTag = new ElementType("option", 1, 0, 0, 0, 0, 1);
    public final static ElementType TEXTAREA = new ElementType("textarea", 1, 0, 0, 0, 0, 1);
    public final static ElementType buttonTag = new ElementType("button", 1, 0, 0, 0, 1, 0);
    public final static ElementType TABLE = new ElementType("table", 1, 0, 0, 0, 0, 0);
    public final static ElementType captionTag = new ElementType("caption", 1, 0, 0, 0, 0, 0);
    /**
     * Row builds itself with rowTag. Row.isHeader compares each child's type with TH by reference,
     * skipping DummyCellElement children, so a cell counts as a header only when its type is this
     * exact instance. td (cellTag) and tr share the flags of TABLE and caption.
     */
    public final static ElementType rowTag = new ElementType("tr", 1, 0, 0, 0, 0, 0);
    public final static ElementType TH = new ElementType("th", 1, 0, 0, 0, 0, 0);
    public final static ElementType cellTag = new ElementType("td", 1, 0, 0, 0, 0, 0);
    public final static ElementType colTag = new ElementType("col", 0, 0, 1, 0, 0, 0);
    /**
     * Unlike the '#' pseudo types, this one is put into tagsByName, so its name can be looked up
     * like any tag. All its flags are 0, as with contentTag and the "#text" type.
     */
    public final static ElementType impliedParagraphTag = new ElementType("p-implied", 0, 0, 0, 0, 0, 0);
    public final static ElementType absoluteTag = new ElementType("span", 0, 1, 0, 0, 0, 0);
    public final static ElementType bodyTag = new ElementType("body", 1, 0, 0, 0, 0, 0);
    public final static ElementType headTag = new ElementType("head", 1, 0, 0, 0, 0, 0);
    /**
     * ROW_START is constructed with the name "tbody". It and thead share the phrasing pattern
     * rather than the container pattern given to TABLE and tr.
     */
    public final static ElementType ROW_START = new ElementType("tbody", 0, 1, 0, 0, 0, 0);
    public final static ElementType theadTag = new ElementType("thead", 0, 1, 0, 0, 0, 0);
    public final static ElementType abbrTag = new ElementType("abbr", 0, 1, 0, 0, 0, 0);
    public final static ElementType acronymTag = new ElementType("acronym", 0, 1, 0, 0, 0, 0);
    public final static ElementType noscriptTag = new ElementType("noscript", 0, 1, 0, 0, 0, 0);
    public final static ElementType noframesTag = new ElementType("noframes", 1, 0, 0, 0, 0, 0);
    public final static ElementType spacerTag = new ElementType("spacer", 0, 0, 1, 0, 0, 0);
    public final static ElementType contentTag = new ElementType("pd4content", 0, 0, 0, 0, 0, 0);
    public final static ElementType BREAK_TYPE = new ElementType("pd4ml-page-break", 0, 0, 1, 0, 0, 0);
    public final static ElementType tocTag = new ElementType("pd4ml-toc", 0, 0, 1, 0, 0, 0);
    public final static ElementType attachmentTag = new ElementType("pd4ml-attachment", 1, 0, 0, 0, 0, 0);
    /**
     * LeaderElement passes this type to its superclass constructor. Every leader element therefore
     * reports this instance from getType().
     */
    public final static ElementType dotsTag = new ElementType("pd4ml-dots", 0, 0, 1, 0, 0, 0);
    public final static ElementType PAGE_HEADER = new ElementType("pd4ml-page-header", 1, 0, 0, 0, 0, 0);
    public final static ElementType pageFooterTag = new ElementType("pd4ml-page-footer", 1, 0, 0, 0, 0, 0);
    /**
     * subtitleTag is built with the same six flag values as titleTag (1, 0, 0, 1, 0, 1); only
     * the name differs. It is registered both under its constructor name and as "pd4ml:title".
     */
    public final static ElementType subtitleTag = new ElementType("pd4ml-title", 1, 0, 0, 1, 0, 1);
    /**
     * FOOTNOTE and FOOTNOTE_CAPTION use the container flags, while the footnote reference between
     * them uses the phrasing pattern. All three are registered under a "pd4ml:" alias as well.
     */
    public final static ElementType FOOTNOTE = new ElementType("pd4ml-footnote", 1, 0, 0, 0, 0, 0);
    public final static ElementType footnoteRefTag = new ElementType("pd4ml-footnote-ref", 0, 1, 0, 0, 0, 0);
    public final static ElementType FOOTNOTE_CAPTION = new ElementType("pd4ml-footnote-caption", 1, 0, 0, 0, 0, 0);
    public final static ElementType layoutBoxTag = new ElementType("pd4ml-layoutbox", 1, 0, 0, 0, 1, 0);
    public final static ElementType bookmarksTag = new ElementType("pd4ml-bookmark", 1, 0, 0, 0, 0, 0);
    public final static ElementType includeTag = new ElementType("pd4ml-include", 1, 0, 0, 0, 1, 0);
    /**
     * emptyBlockTag is never put into tagsByName, so a lookup by name cannot return it. Only code
     * holding this field reaches it.
     */
    public final static ElementType emptyBlockTag = new ElementType("emptyblock", 1, 0, 0, 0, 1, 0);
    public final static ElementType COLGROUP = new ElementType("colgroup", 0, 1, 0, 0, 0, 0);
    public final static ElementType TFOOT = new ElementType("tfoot", 0, 1, 0, 0, 0, 0);
    public final static ElementType IFRAME = new ElementType("iframe", 1, 0, 0, 0, 0, 0);
    public final static ElementType FRAME = new ElementType("frame", 0, 0, 1, 0, 0, 0);
    public final static ElementType TEMPLATE = new ElementType("template", 1, 0, 0, 0, 0, 0);
    public final static ElementType WATERMARK = new ElementType("pd4ml-watermark", 1, 0, 0, 0, 0, 0);
    /**
     * Empty link with a name or id, turned into a named anchor by HtmlTreeFixer; its attributes
     * pd4ml-anchor-name and pd4ml-anchor-title reach the styles like those of an A. An empty
     * element: DomNode makes it an InputElement, which adds its link target and bookmark.
     */
    public final static ElementType PD4ML_ANCHOR = new ElementType("pd4ml-anchor", 0, 0, 1, 0, 0, 0);

    /**
     * Pseudo types. Their names start with '#', which no tag name in the HTML text can, and none
     * of them is put into tagsByName: they are reached only through these fields.
     */
    public final static ElementType textNodeTag = new ElementType("#text", 0, 0, 0, 0, 0, 0);
    public final static ElementType textKind = new ElementType("#content", 0, 0, 0, 0, 0, 0);
    public final static ElementType PHRASING = new ElementType("#phrasing", 0, 0, 0, 0, 0, 0);
    public final static ElementType NO_TYPE = new ElementType("#none", 0, 0, 0, 0, 0, 0);
    public final static ElementType anchorMarkerTag = new ElementType("#marker", 0, 0, 0, 0, 0, 0);
    /**
     * ROOT carries the same flags as html and body, yet it is a separate instance and is not
     * registered. A reference test against bodyTag or htmlTag never matches it.
     */
    public final static ElementType ROOT = new ElementType("#root", 1, 0, 0, 0, 0, 0);
    public final static ElementType BLOCK_TYPE = new ElementType("#block", 1, 0, 0, 0, 1, 0);
    /**
     * LeaderElement checks its parent's type against this instance by reference to decide whether
     * to drop background-color from its own copy of the attributes.
     */
    public final static ElementType INLINE_BOX_TYPE = new ElementType("#inline-box", 0, 0, 0, 0, 0, 0);
    public final static ElementType MIN_HEIGHT_BLOCK = new ElementType("#min-height-block", 1, 0, 0, 0, 1, 0);
    public final static ElementType CLEAR = new ElementType("#clear", 0, 0, 1, 0, 0, 0);
    /**
     * HR_PLACEHOLDER has the same flags as HR but is a separate instance. A test such as getType()
     * == HR is false for it, and the reverse also holds.
     */
    public final static ElementType HR_PLACEHOLDER = new ElementType("#hr", 1, 0, 1, 0, 0, 0);
    public final static ElementType TOC_ENTRY = new ElementType("#toc-entry", 1, 0, 0, 0, 0, 0);
    public final static ElementType SUPER_ELEMENT = new ElementType("#super", 0, 0, 0, 0, 0, 0);
    /**
     * Roles the document builder and the tree repair test for, whose tag is not known. As long as
     * no tag maps to them the branches that test them are not taken.
     */
    public final static ElementType backgroundTag = new ElementType("#background", 0, 1, 0, 0, 0, 0);
    /**
     * The four group types and styledEmptyTag share 0,0,1,0,0,0 with IMG and br. Only their
     * identity tells them apart.
     */
    public final static ElementType groupTagA = new ElementType("#group-a", 0, 0, 1, 0, 0, 0);
    public final static ElementType groupTagB = new ElementType("#group-b", 0, 0, 1, 0, 0, 0);
    public final static ElementType groupTagC = new ElementType("#group-c", 0, 0, 1, 0, 0, 0);
    public final static ElementType groupTagD = new ElementType("#group-d", 0, 0, 1, 0, 0, 0);
    public final static ElementType colorTagA = new ElementType("#color-a", 0, 0, 0, 0, 0, 0);
    public final static ElementType colorTagB = new ElementType("#color-b", 0, 0, 0, 0, 0, 0);
    public final static ElementType wrapperTag = new ElementType("#wrapper", 1, 0, 0, 0, 0, 0);
    public final static ElementType styledEmptyTag = new ElementType("#styled-empty", 0, 0, 1, 0, 0, 0);
    public final static ElementType EXCLUSIVE_PARENT = new ElementType("#exclusive-parent", 0, 0, 0, 0, 0, 0);
    public final static ElementType EXCLUSIVE_CHILD = new ElementType("#exclusive-child", 0, 0, 0, 0, 0, 0);
    public final static ElementType CLOSING_PAIR_B = new ElementType("#closing-pair-b", 1, 0, 0, 0, 1, 0);
    /**
     * LABEL, EM, STRIKE, BIG and U are distinct from labelTag, emTag, strikeTag, bigTag and uTag
     * above, and all their flags are 0. A reference test against one of a pair never matches the
     * other.
     */
    public final static ElementType LABEL = new ElementType("#label", 0, 0, 0, 0, 0, 0);
    public final static ElementType EM = new ElementType("#em", 0, 0, 0, 0, 0, 0);
    public final static ElementType STRIKE = new ElementType("#strike", 0, 0, 0, 0, 0, 0);
    public final static ElementType BIG = new ElementType("#big", 0, 0, 0, 0, 0, 0);
    public final static ElementType U = new ElementType("#u", 0, 0, 0, 0, 0, 0);
    public final static ElementType FORMATTING_ELEMENT = new ElementType("#formatting", 0, 0, 0, 0, 0, 0);

    // Element types by tag name, including the "pd4ml:" namespaced aliases
    public static HashMap tagsByName = new HashMap<>();

    // The names registered below, taken before any unknown name is added by ElementType.forName
    public static final String[] TAG_NAMES;

    static {
        // Each put uses the constant's own toString() as the key. A later put under an existing
        // key would replace the instance stored there. Code that compares types by reference would
        // then see two objects for one name, so keys in this block must stay distinct.
        tagsByName.put(htmlTag.toString(), htmlTag);
        tagsByName.put(titleTag.toString(), titleTag);
        tagsByName.put(isindexTag.toString(), isindexTag);
        tagsByName.put(metaTag.toString(), metaTag);
        tagsByName.put(linkTag.toString(), linkTag);
        tagsByName.put(baseTag.toString(), baseTag);
        tagsByName.put(scriptTag.toString(), scriptTag);
        tagsByName.put(styleTag.toString(), styleTag);
        tagsByName.put(heading1Tag.toString(), heading1Tag);
        tagsByName.put(heading2Tag.toString(), heading2Tag);
        tagsByName.put(heading3Tag.toString(), heading3Tag);
        tagsByName.put(heading4Tag.toString(), heading4Tag);
        tagsByName.put(heading5Tag.toString(), heading5Tag);
        tagsByName.put(heading6Tag.toString(), heading6Tag);
        tagsByName.put(UL.toString(), UL);
        tagsByName.put(OL.toString(), OL);
        tagsByName.put(DIR.toString(), DIR);
        tagsByName.put(MENU.toString(), MENU);
        tagsByName.put(LI.toString(), LI);
        tagsByName.put(DL.toString(), DL);
        tagsByName.put(DT.toString(), DT);
        tagsByName.put(DD.toString(), DD);
        tagsByName.put(pTag.toString(), pTag);
        tagsByName.put(preTag.toString(), preTag);
        tagsByName.put(blockquoteTag.toString(), blockquoteTag);
        tagsByName.put(addressTag.toString(), addressTag);
        tagsByName.put(absoluteBlockTag.toString(), absoluteBlockTag);
        tagsByName.put(centerTag.toString(), centerTag);
        tagsByName.put(emTag.toString(), emTag);
        tagsByName.put(strongTag.toString(), strongTag);
        tagsByName.put(dfnTag.toString(), dfnTag);
        tagsByName.put(codeTag.toString(), codeTag);
        tagsByName.put(sampTag.toString(), sampTag);
        tagsByName.put(kbdTag.toString(), kbdTag);
        tagsByName.put(varTag.toString(), varTag);
        tagsByName.put(citeTag.toString(), citeTag);
        tagsByName.put(xmpTag.toString(), xmpTag);
        tagsByName.put(ttTag.toString(), ttTag);
        tagsByName.put(iTag.toString(), iTag);
        tagsByName.put(bTag.toString(), bTag);
        tagsByName.put(uTag.toString(), uTag);
        tagsByName.put(insTag.toString(), insTag);
        tagsByName.put(strikeTag.toString(), strikeTag);
        tagsByName.put(sTag.toString(), sTag);
        tagsByName.put(delTag.toString(), delTag);
        tagsByName.put(bigTag.toString(), bigTag);
        tagsByName.put(smallTag.toString(), smallTag);
        tagsByName.put(subTag.toString(), subTag);
        tagsByName.put(supTag.toString(), supTag);
        tagsByName.put(FONT.toString(), FONT);
        tagsByName.put(hyperlinkTag.toString(), hyperlinkTag);
        tagsByName.put(basefontTag.toString(), basefontTag);
        tagsByName.put(IMG.toString(), IMG);
        tagsByName.put(APPLET.toString(), APPLET);
        tagsByName.put(paramTag.toString(), paramTag);
        tagsByName.put(objectTag.toString(), objectTag);
        tagsByName.put(HR.toString(), HR);
        tagsByName.put(brTag.toString(), brTag);
        tagsByName.put(mapTag.toString(), mapTag);
        tagsByName.put(areaTag.toString(), areaTag);
        tagsByName.put(formTag.toString(), formTag);
        tagsByName.put(fieldsetTag.toString(), fieldsetTag);
        tagsByName.put(legendTag.toString(), legendTag);
        tagsByName.put(INPUT.toString(), INPUT);
        tagsByName.put(selectTag.toString(), selectTag);
        tagsByName.put(optionTag.toString(), optionTag);
        tagsByName.put(TEXTAREA.toString(), TEXTAREA);
        tagsByName.put(buttonTag.toString(), buttonTag);
        tagsByName.put(TABLE.toString(), TABLE);
        tagsByName.put(captionTag.toString(), captionTag);
        tagsByName.put(rowTag.toString(), rowTag);
        tagsByName.put(TH.toString(), TH);
        tagsByName.put(cellTag.toString(), cellTag);
        tagsByName.put(colTag.toString(), colTag);
        tagsByName.put(impliedParagraphTag.toString(), impliedParagraphTag);
        tagsByName.put(absoluteTag.toString(), absoluteTag);
        tagsByName.put(ROW_START.toString(), ROW_START);
        tagsByName.put(theadTag.toString(), theadTag);
        tagsByName.put(bodyTag.toString(), bodyTag);
        tagsByName.put(headTag.toString(), headTag);
        tagsByName.put(noscriptTag.toString(), noscriptTag);
        tagsByName.put(noframesTag.toString(), noframesTag);
        tagsByName.put(spacerTag.toString(), spacerTag);
        tagsByName.put(contentTag.toString(), contentTag);
        tagsByName.put(BREAK_TYPE.toString(), BREAK_TYPE);
        // This is the first of the "pd4ml:" aliases. Each alias maps to the same object as the key
        // just before it, so an identity check matches either spelling. Every pd4ml- type gets one
        // except dotsTag and PD4ML_ANCHOR.
        tagsByName.put("pd4ml:page.break", BREAK_TYPE);
        tagsByName.put(PAGE_HEADER.toString(), PAGE_HEADER);
        tagsByName.put("pd4ml:page.header", PAGE_HEADER);
        tagsByName.put(pageFooterTag.toString(), pageFooterTag);
        tagsByName.put("pd4ml:page.footer", pageFooterTag);
        tagsByName.put(attachmentTag.toString(), attachmentTag);
        tagsByName.put("pd4ml:attachment", attachmentTag);
        tagsByName.put(FOOTNOTE.toString(), FOOTNOTE);
        tagsByName.put("pd4ml:footnote", FOOTNOTE);
        tagsByName.put(footnoteRefTag.toString(), footnoteRefTag);
        tagsByName.put("pd4ml:footnote.ref", footnoteRefTag);
        tagsByName.put(FOOTNOTE_CAPTION.toString(), FOOTNOTE_CAPTION);
        tagsByName.put("pd4ml:footnote.caption", FOOTNOTE_CAPTION);
        tagsByName.put(includeTag.toString(), includeTag);
        tagsByName.put("pd4ml:include", includeTag);
        tagsByName.put(layoutBoxTag.toString(), layoutBoxTag);
        tagsByName.put("pd4ml:layoutbox", layoutBoxTag);
        tagsByName.put(bookmarksTag.toString(), bookmarksTag);
        tagsByName.put("pd4ml:bookmark", bookmarksTag);
        tagsByName.put(nobrTag.toString(), nobrTag);
        tagsByName.put(labelTag.toString(), labelTag);
        tagsByName.put(abbrTag.toString(), abbrTag);
        tagsByName.put(acronymTag.toString(), acronymTag);
        tagsByName.put(tocTag.toString(), tocTag);
        tagsByName.put("pd4ml:toc", tocTag);
        tagsByName.put(subtitleTag.toString(), subtitleTag);
        tagsByName.put("pd4ml:title", subtitleTag);
        // dotsTag is registered only under its toString() key, with no "pd4ml:" alias.
        tagsByName.put(dotsTag.toString(), dotsTag);
        tagsByName.put(sectionTag.toString(), sectionTag);
        tagsByName.put(articleTag.toString(), articleTag);
        tagsByName.put(asideTag.toString(), asideTag);
        tagsByName.put(hgroupTag.toString(), hgroupTag);
        tagsByName.put(headerTag.toString(), headerTag);
        tagsByName.put(footerTag.toString(), footerTag);
        tagsByName.put(navTag.toString(), navTag);
        tagsByName.put(figureTag.toString(), figureTag);
        tagsByName.put(figcaptionTag.toString(), figcaptionTag);
        tagsByName.put(videoTag.toString(), videoTag);
        tagsByName.put(audioTag.toString(), audioTag);
        tagsByName.put(markTag.toString(), markTag);
        tagsByName.put(progressTag.toString(), progressTag);
        tagsByName.put(meterTag.toString(), meterTag);
        tagsByName.put(timeTag.toString(), timeTag);
        tagsByName.put(rubyTag.toString(), rubyTag);
        tagsByName.put(wbrTag.toString(), wbrTag);
        tagsByName.put(CANVAS.toString(), CANVAS);
        tagsByName.put(commandTag.toString(), commandTag);
        tagsByName.put(detailsTag.toString(), detailsTag);
        tagsByName.put(outputTag.toString(), outputTag);
        tagsByName.put(SVG.toString(), SVG);
        tagsByName.put(COLGROUP.toString(), COLGROUP);
        tagsByName.put(TFOOT.toString(), TFOOT);
        tagsByName.put(IFRAME.toString(), IFRAME);
        tagsByName.put(FRAME.toString(), FRAME);
        tagsByName.put(TEMPLATE.toString(), TEMPLATE);
        tagsByName.put(WATERMARK.toString(), WATERMARK);
        tagsByName.put("pd4ml:watermark", WATERMARK);
        // PD4ML_ANCHOR is the last put and has no alias. It is still in place when TAG_NAMES is
        // taken on the next line, so its name is included.
        tagsByName.put(PD4ML_ANCHOR.toString(), PD4ML_ANCHOR);
        // toArray copies the keys present at this point into a new array. HashMap key order is
        // unspecified, so the array does not follow the order of the puts above. It holds both the
        // hyphenated names and the "pd4ml:" aliases.
        TAG_NAMES = (String[]) tagsByName.keySet().toArray(new String[0]);
    }

}
