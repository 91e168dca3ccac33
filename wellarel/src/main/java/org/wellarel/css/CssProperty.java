/*
 * Defines a string-backed token type for CSS property names, HTML attribute names and keyword
 * values, plus a shared table that maps each trimmed string to one canonical instance. The public
 * constants are built through the constructor, and the static block then copies them into that
 * table so that intern returns the constant itself for those strings. A string not yet in the
 * table gets a new instance on its first intern call, which is stored and handed back on every
 * later call. Equality, hashing, ordering and printing all work on the single trimmed text held in
 * each instance.
 */
package org.wellarel.css;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends CssValue and overrides its print method; because Comparable is used in its raw form,
 * compareTo accepts any Object and compares anything that is not a CssProperty by its toString
 * text.
 */
public class CssProperty extends CssValue implements Comparable
{
    /**
     * Shared registry from trimmed text to canonical instance, filled first by the static block
     * and then by intern. It must stay declared before the static block: static initializers run
     * in textual order, and the block's put calls would otherwise hit a null map. The synchronized
     * wrapper guards each single get or put, and 200 is only the initial HashMap capacity, so the
     * map grows as intern adds entries. Nothing in this class removes entries, so each distinct
     * string interned stays reachable from here.
     */
    public static Map interned = Collections.synchronizedMap(new HashMap(200));
    /**
     * The trimmed token text and the only state equals, hashCode and compareTo look at, as well as
     * what print and toString write. It is null only when the constructor receives null, which
     * intern never passes.
     */
    private String value;

    //CssProperty instances
    // FONT SHORTCUT
    public static final CssProperty FONT_FAMILY = new CssProperty("font-family");
    /**
     * Longhand font properties; FONT is the CSS shorthand that sets these, together with
     * line-height, in one declaration.
     */
    public static final CssProperty FONT_STYLE = new CssProperty("font-style");
    public static final CssProperty FONT_VARIANT = new CssProperty("font-variant");
    public static final CssProperty FONT_WEIGHT = new CssProperty("font-weight");
    public static final CssProperty FONT_SIZE = new CssProperty("font-size");
    public static final CssProperty FONT = new CssProperty("font");

    // (USER AGENT -- FORMATTING ATTRIBUTES)
    public static final CssProperty RULES = new CssProperty("rules");
    /**
     * Together with RULES, these entries use HTML attribute names such as cellpadding and
     * marginwidth rather than CSS property names, so attribute names and style properties share
     * one token type and one intern table.
     */
    public static final CssProperty FRAME = new CssProperty("frame");
    public static final CssProperty COLOR = new CssProperty("color");
    public static final CssProperty TEXT = new CssProperty("text");
    public static final CssProperty CELL_PADDING = new CssProperty("cellpadding");
    public static final CssProperty CELL_SPACING = new CssProperty("cellspacing");
    public static final CssProperty MARGIN_WIDTH = new CssProperty("marginwidth");
    public static final CssProperty MARGIN_HEIGHT = new CssProperty("marginheight");

    // BACKGROUND SHORTCUTS
    public static final CssProperty BACKGROUND_COLOR = new CssProperty("background-color");
    /**
     * Background longhands; BACKGROUND is their shorthand, and the -x and -y entries are
     * registered as keys of their own, separate from background-position.
     */
    public static final CssProperty BACKGROUND_IMAGE = new CssProperty("background-image");
    public static final CssProperty BACKGROUND_REPEAT = new CssProperty("background-repeat");
    public static final CssProperty BACKGROUND_ATTACHMENT = new CssProperty("background-attachment");
    public static final CssProperty BACKGROUND_POSITION = new CssProperty("background-position");
    public static final CssProperty BACKGROUND_SIZE = new CssProperty("background-size");
    public static final CssProperty BACKGROUND = new CssProperty("background");
    public static final CssProperty BACKGROUND_POSITION_X = new CssProperty("background-position-x");
    public static final CssProperty BACKGROUND_POSITION_Y = new CssProperty("background-position-y");

    //TEXT
    public static final CssProperty WORD_SPACING = new CssProperty("word-spacing");
    public static final CssProperty LETTER_SPACING = new CssProperty("letter-spacing");
    public static final CssProperty TEXT_DECORATION = new CssProperty("text-decoration");
    /**
     * These three keys end in a single-letter suffix and are not CSS property names; since intern
     * matches the exact trimmed text, code must use these constants or these exact strings to
     * share the instances.
     */
    public static final CssProperty TEXT_DECORATION_UNDERLINE = new CssProperty("text-decoration-u");
    public static final CssProperty TEXT_DECORATION_LINE_THROUGH = new CssProperty("text-decoration-s");
    public static final CssProperty TEXT_DECORATION_OVERLINE = new CssProperty("text-decoration-o");
    public static final CssProperty VERTICAL_ALIGN = new CssProperty("vertical-align");
    public static final CssProperty TEXT_TRANSFORM = new CssProperty("text-transform");
    public static final CssProperty DATE_FORMAT = new CssProperty("date-format");
    public static final CssProperty TEXT_ALIGN = new CssProperty("text-align");
    public static final CssProperty TEXT_INDENT = new CssProperty("text-indent");
    public static final CssProperty LINE_HEIGHT = new CssProperty("line-height");

    /**
     * Each box side gets its own longhand, followed by the shorthand for all four sides (MARGIN,
     * then PADDING); the same side-then-shorthand layout repeats for border widths below.
     */
    public static final CssProperty MARGIN_TOP = new CssProperty("margin-top");
    public static final CssProperty MARGIN_RIGHT = new CssProperty("margin-right");
    public static final CssProperty MARGIN_BOTTOM = new CssProperty("margin-bottom");
    public static final CssProperty MARGIN_LEFT = new CssProperty("margin-left");
    public static final CssProperty MARGIN = new CssProperty("margin");
    public static final CssProperty PADDING_TOP = new CssProperty("padding-top");
    public static final CssProperty PADDING_RIGHT = new CssProperty("padding-right");
    public static final CssProperty PADDING_BOTTOM = new CssProperty("padding-bottom");
    public static final CssProperty PADDING_LEFT = new CssProperty("padding-left");
    public static final CssProperty PADDING = new CssProperty("padding");

    /**
     * Per-side border widths, then the grouped border properties; the per-side border colors and
     * styles are declared further down but are registered in the static block just the same.
     */
    public static final CssProperty BORDER_TOP_WIDTH = new CssProperty("border-top-width");
    public static final CssProperty BORDER_RIGHT_WIDTH = new CssProperty("border-right-width");
    public static final CssProperty BORDER_BOTTOM_WIDTH = new CssProperty("border-bottom-width");
    public static final CssProperty BORDER_LEFT_WIDTH = new CssProperty("border-left-width");
    public static final CssProperty BORDER_WIDTH = new CssProperty("border-width");
    public static final CssProperty BORDER_COLOR = new CssProperty("border-color");
    public static final CssProperty BORDER_SPACING = new CssProperty("border-spacing");
    public static final CssProperty BORDER_STYLE = new CssProperty("border-style");
    public static final CssProperty BORDER_TOP = new CssProperty("border-top");
    public static final CssProperty BORDER_RIGHT = new CssProperty("border-right");
    public static final CssProperty BORDER_BOTTOM = new CssProperty("border-bottom");
    public static final CssProperty BORDER_LEFT = new CssProperty("border-left");
    public static final CssProperty BORDER_COLLAPSE = new CssProperty("border-collapse");
    public static final CssProperty BORDER = new CssProperty("border");

    //DIMENSION
    public static final CssProperty WIDTH = new CssProperty("width");
    public static final CssProperty HEIGHT = new CssProperty("height");

    public static final CssProperty MAX_WIDTH = new CssProperty("max-width");
    public static final CssProperty MAX_HEIGHT = new CssProperty("max-height");

    //VISUAL
    public static final CssProperty FLOAT = new CssProperty("float");
    public static final CssProperty CLEAR = new CssProperty("clear");
    public static final CssProperty DISPLAY = new CssProperty("display");
    public static final CssProperty VISIBILITY = new CssProperty("visibility");

    public static final CssProperty WHITE_SPACE = new CssProperty("white-space");

    public static final CssProperty WORD_WRAP = new CssProperty("word-wrap");

    //LIST
    public static final CssProperty LIST_STYLE_TYPE = new CssProperty("list-style-type");
    public static final CssProperty LIST_STYLE_IMAGE = new CssProperty("list-style-image");
    public static final CssProperty LIST_STYLE_POSITION = new CssProperty("list-style-position");
    public static final CssProperty LIST_STYLE = new CssProperty("list-style");

    public static final CssProperty EMPTY_CELLS = new CssProperty("empty-cells");
    public static final CssProperty POSITION = new CssProperty("position");
    public static final CssProperty WRITING_MODE = new CssProperty("writing-mode");

    /**
     * These relative offsets and SELF_H_ALIGN are not standard CSS names; they are registered like
     * the rest, so intern of these exact strings returns these constants.
     */
    public static final CssProperty RELATIVE_OFFSET_Y = new CssProperty("relative-offset-y");
    public static final CssProperty RELATIVE_OFFSET_X = new CssProperty("relative-offset-x");

    /**
     * HTML attribute names kept as tokens next to the style properties, so they share the same
     * lookup table.
     */
    public static final CssProperty ID = new CssProperty("id");
    public static final CssProperty CLASS = new CssProperty("class");
    public static final CssProperty STYLE = new CssProperty("style");

    public static final CssProperty SELF_H_ALIGN = new CssProperty("self-h-align");

    public static final CssProperty BORDER_TOP_COLOR = new CssProperty("border-top-color");
    public static final CssProperty BORDER_RIGHT_COLOR = new CssProperty("border-right-color");
    public static final CssProperty BORDER_BOTTOM_COLOR = new CssProperty("border-bottom-color");
    public static final CssProperty BORDER_LEFT_COLOR = new CssProperty("border-left-color");

    public static final CssProperty BORDER_TOP_STYLE = new CssProperty("border-top-style");
    public static final CssProperty BORDER_RIGHT_STYLE = new CssProperty("border-right-style");
    public static final CssProperty BORDER_BOTTOM_STYLE = new CssProperty("border-bottom-style");
    public static final CssProperty BORDER_LEFT_STYLE = new CssProperty("border-left-style");

    // pd4ml internals
    public static final CssProperty PD4ML_PAGE_BREAK_BORDER_TOP = new CssProperty("pd4ml-page-break-border-top");
    /**
     * The prefixed internal keys in this group and TABLE_BORDER are registered like the standard
     * properties, so intern of the exact string returns the constant rather than a new instance.
     */
    public static final CssProperty PD4ML_PAGE_BREAK_BORDER_BOTTOM = new CssProperty("pd4ml-page-break-border-bottom");
    public static final CssProperty PD4ML_PAGE_BREAK_BORDER_TOP_COLOR = new CssProperty("pd4ml-page-break-border-top-color");
    public static final CssProperty PD4ML_PAGE_BREAK_BORDER_BOTTOM_COLOR = new CssProperty("pd4ml-page-break-border-bottom-color");
    public static final CssProperty PD4ML_PAGE_BREAK_BORDER_TOP_STYLE = new CssProperty("pd4ml-page-break-border-top-style");
    public static final CssProperty PD4ML_PAGE_BREAK_BORDER_BOTTOM_STYLE = new CssProperty("pd4ml-page-break-border-bottom-style");
    public static final CssProperty PD4ML_PAGE_BREAK_BORDER_TOP_WIDTH = new CssProperty("pd4ml-page-break-border-top-width");
    public static final CssProperty PD4ML_PAGE_BREAK_BORDER_BOTTOM_WIDTH = new CssProperty("pd4ml-page-break-border-bottom-width");
    public static final CssProperty TABLE_BORDER = new CssProperty("table-border");

    public static final CssProperty PD4ML_ANCHOR_HREF = new CssProperty("pd4ml-anchor-href");
    public static final CssProperty PD4ML_ANCHOR_NAME = new CssProperty("pd4ml-anchor-name");
    public static final CssProperty PD4ML_DESTINATION_NAME = new CssProperty("pd4ml-destination-name");

    public static final CssProperty PD4ML_ANCHOR_TITLE = new CssProperty("pd4ml-anchor-title");
    public static final CssProperty PD4ML_VISIBILITY = new CssProperty("pd4ml-visibility");
    public static final CssProperty PD4ML_DISPLAY = new CssProperty("pd4ml-display");
    public static final CssProperty PD4ML_BOOKMARK_VISIBILITY = new CssProperty("pd4ml-bookmark-visibility");
    public static final CssProperty PD4ML_TOC_VISIBILITY = new CssProperty("pd4ml-toc-visibility");

    public static final CssProperty PAGE_BREAK_INSIDE = new CssProperty("page-break-inside");
    public static final CssProperty PAGE_BREAK_BEFORE = new CssProperty("page-break-before");
    public static final CssProperty PAGE_BREAK_AFTER = new CssProperty("page-break-after");
    public static final CssProperty OVERFLOW = new CssProperty("overflow");

    // CSS RESERVED VALUES
    public static final CssProperty AUTO = new CssProperty("auto");
    /**
     * From here on the constants are keyword values rather than property names. One class serves
     * both roles, and the table is keyed by text alone, so a property name and a keyword with
     * identical text would map to one and the same instance.
     */
    public static final CssProperty INHERIT = new CssProperty("inherit");
    public static final CssProperty HIDDEN = new CssProperty("hidden");

    public static final CssProperty NONE = new CssProperty("none");
    public static final CssProperty AVOID = new CssProperty("avoid");
    public static final CssProperty STATIC = new CssProperty("static");

    public static final CssProperty BOTH = new CssProperty("both");
    public static final CssProperty MIDDLE = new CssProperty("middle");
    public static final CssProperty LEFT = new CssProperty("left");
    public static final CssProperty RIGHT = new CssProperty("right");
    public static final CssProperty BOTTOM = new CssProperty("bottom");
    public static final CssProperty TOP = new CssProperty("top");

    public static final CssProperty CENTER = new CssProperty("center");

    public static final CssProperty NORMAL = new CssProperty("normal");
    public static final CssProperty PLAINTEXT = new CssProperty("plaintext"); // used for unicode-bidi

    public static final CssProperty ITALIC = new CssProperty("italic");

    public static final CssProperty THIN = new CssProperty("thin");

    public static final CssProperty BOLD = new CssProperty("bold");
    public static final CssProperty BOLDER = new CssProperty("bolder");

    public static final CssProperty MEDIUM = new CssProperty("medium");
    public static final CssProperty LARGER = new CssProperty("larger");
    public static final CssProperty SMALLER = new CssProperty("smaller");
    /**
     * Keywords for white-space (pre, nowrap), vertical-align (sub, super) and text-decoration
     * (line-through, underline); each of them has a put in the static block.
     */
    public static final CssProperty PRE = new CssProperty("pre");
    public static final CssProperty NOWRAP = new CssProperty("nowrap");
    public static final CssProperty SUB = new CssProperty("sub");
    public static final CssProperty SUPER = new CssProperty("super");
    public static final CssProperty LINE_THROUGH = new CssProperty("line-through");
    public static final CssProperty UNDERLINE = new CssProperty("underline");

    /**
     * solid, outset, inset and dotted are CSS border-style keywords, while blink is a
     * text-decoration value; all of them are registered for intern.
     */
    public static final CssProperty SOLID = new CssProperty("solid");
    public static final CssProperty OUTSET = new CssProperty("outset");
    public static final CssProperty INSET = new CssProperty("inset");
    public static final CssProperty BLINK = new CssProperty("blink");
    public static final CssProperty DOTTED = new CssProperty("dotted");
    public static final CssProperty IMAGE = new CssProperty("image");
    public static final CssProperty CHECKBOX = new CssProperty("checkbox");
    public static final CssProperty RADIO = new CssProperty("radio");

    public static final CssProperty EMBED = new CssProperty("embed"); // used for unicode-bidi

    /**
     * rtl and ltr are direction values; isolate and bidi-override join EMBED and PLAINTEXT as
     * unicode-bidi values.
     */
    public static final CssProperty RTL = new CssProperty("rtl");
    public static final CssProperty LTR = new CssProperty("ltr");
    public static final CssProperty ISOLATE = new CssProperty("isolate");
    public static final CssProperty BIDI_OVERRIDE = new CssProperty("bidi-override");

    public static final CssProperty CITE = new CssProperty("cite");

    /**
     * separate and collapse are the two CSS border-collapse values; both are registered in the
     * static block alongside START.
     */
    public static final CssProperty SEPARATE = new CssProperty("separate");
    public static final CssProperty START = new CssProperty("start");
    public static final CssProperty COLLAPSE = new CssProperty("collapse");

    public static final CssProperty BORDER_BOX = new CssProperty("border-box"); // box-sizing

    public static final CssProperty OPEN_QUOTE = new CssProperty("open-quote");
    public static final CssProperty CLOSE_QUOTE = new CssProperty("close-quote");

    /**
     * List marker keywords for list-style-type; every one from DISC through UPPER_ALPHA is
     * registered, so intern of any of these exact lowercase names returns the constant.
     */
    public static final CssProperty DISC = new CssProperty("disc");
    public static final CssProperty CIRCLE = new CssProperty("circle");
    public static final CssProperty SQUARE = new CssProperty("square");
    public static final CssProperty DECIMAL = new CssProperty("decimal");
    public static final CssProperty DECIMAL_LEADING_ZERO = new CssProperty("decimal-leading-zero");
    public static final CssProperty LOWER_ROMAN = new CssProperty("lower-roman");
    public static final CssProperty UPPER_ROMAN = new CssProperty("upper-roman");
    public static final CssProperty LOWER_GREEK = new CssProperty("lower-greek");
    public static final CssProperty LOWER_LATIN = new CssProperty("lower-latin");
    public static final CssProperty UPPER_LATIN = new CssProperty("upper-latin");
    public static final CssProperty LOWER_ALPHA = new CssProperty("lower-alpha");
    public static final CssProperty UPPER_ALPHA = new CssProperty("upper-alpha");

    /**
     * These and the table, list-item, inline-block, inline-table and run-in constants below are
     * CSS display keywords, and every one of them is registered in the static block.
     */
    public static final CssProperty INLINE = new CssProperty("inline");
    public static final CssProperty BLOCK = new CssProperty("block");
    public static final CssProperty  TABLE = new CssProperty("table");
    public static final CssProperty  TABLE_ROW = new CssProperty("table-row");


    public static final CssProperty TABLE_CAPTION = new CssProperty("table-caption");
    public static final CssProperty TABLE_COLUMN = new CssProperty("table-column");
    public static final CssProperty TABLE_COLUMN_GROUP = new CssProperty("table-column-group");
    public static final CssProperty TABLE_ROW_GROUP = new CssProperty("table-row-group");
    public static final CssProperty TABLE_HEADER_GROUP = new CssProperty("table-header-group");
    public static final CssProperty TABLE_FOOTER_GROUP = new CssProperty("table-footer-group");
    public static final CssProperty TABLE_CELL = new CssProperty("table-cell");

    public static final CssProperty LIST_ITEM = new CssProperty("list-item");
    public static final CssProperty INLINE_BLOCK = new CssProperty("inline-block");
    public static final CssProperty INLINE_TABLE = new CssProperty("inline-table");
    public static final CssProperty RUN_IN = new CssProperty("run-in");

    static {
        // Registers existing constants under their own text, so intern hands back the constant
        // instead of building a duplicate. The block must stay after every constant it names,
        // because a constant not yet assigned would still be null here and its toString call would
        // throw NullPointerException. A newly added constant is not found by intern until a
        // matching put is added here; the keys come from toString and are therefore already
        // trimmed.
        interned.put(CssProperty.NORMAL.toString(), CssProperty.NORMAL); // NORMAL
        interned.put(CssProperty.PRE.toString(), CssProperty.PRE); // PRE
        interned.put(CssProperty.SUB.toString(), CssProperty.SUB); // SUB
        interned.put(CssProperty.SUPER.toString(), CssProperty.SUPER); // SUPER
        interned.put(CssProperty.LINE_THROUGH.toString(), CssProperty.LINE_THROUGH); // LINE_THROUGH

        interned.put(CssProperty.DECIMAL.toString(), CssProperty.DECIMAL);
        interned.put(CssProperty.DECIMAL_LEADING_ZERO.toString(), CssProperty.DECIMAL_LEADING_ZERO);
        interned.put(CssProperty.LOWER_ROMAN.toString(), CssProperty.LOWER_ROMAN);
        interned.put(CssProperty.UPPER_ROMAN.toString(), CssProperty.UPPER_ROMAN);
        interned.put(CssProperty.LOWER_GREEK.toString(), CssProperty.LOWER_GREEK);
        interned.put(CssProperty.LOWER_LATIN.toString(), CssProperty.LOWER_LATIN);
        interned.put(CssProperty.UPPER_LATIN.toString(), CssProperty.UPPER_LATIN);
        interned.put(CssProperty.LOWER_ALPHA.toString(), CssProperty.LOWER_ALPHA);
        interned.put(CssProperty.UPPER_ALPHA.toString(), CssProperty.UPPER_ALPHA);

        interned.put(CssProperty.UNDERLINE.toString(), CssProperty.UNDERLINE); // UNDERLINE
        interned.put(CssProperty.CENTER.toString(), CssProperty.CENTER); // CENTER
        interned.put(CssProperty.NONE.toString(), CssProperty.NONE); // NONE
        interned.put(CssProperty.SOLID.toString(), CssProperty.SOLID); // SOLID
        interned.put(CssProperty.AVOID.toString(), CssProperty.AVOID); // AVOID

        interned.put(CssProperty.IMAGE.toString(), CssProperty.IMAGE); // IMAGE
        interned.put(CssProperty.CHECKBOX.toString(), CssProperty.CHECKBOX); // CHECKBOX
        interned.put(CssProperty.RADIO.toString(), CssProperty.RADIO); // RADIO

        interned.put(CssProperty.OUTSET.toString(), CssProperty.OUTSET); // OUTSET
        interned.put(CssProperty.HIDDEN.toString(), CssProperty.HIDDEN); // HIDDEN
        interned.put(CssProperty.RTL.toString(), CssProperty.RTL); // RTL
        interned.put(CssProperty.EMBED.toString(), CssProperty.EMBED); // EMBED
        interned.put(CssProperty.LTR.toString(), CssProperty.LTR); // LTR
        interned.put(CssProperty.ISOLATE.toString(), CssProperty.ISOLATE); // ISOLATE
        interned.put(CssProperty.BIDI_OVERRIDE.toString(), CssProperty.BIDI_OVERRIDE); // BIDI_OVERRIDE
        interned.put(CssProperty.PLAINTEXT.toString(), CssProperty.PLAINTEXT); // PLAINTEXT

        interned.put(CssProperty.BLOCK.toString(), CssProperty.BLOCK);  // BLOCK
        interned.put(CssProperty.ITALIC.toString(), CssProperty.ITALIC); // ITALIC
        interned.put(CssProperty.CITE.toString(), CssProperty.CITE); // CITE
        interned.put(CssProperty.THIN.toString(), CssProperty.THIN); // THIN
        interned.put(CssProperty.BOLD.toString(), CssProperty.BOLD); // BOLD

        interned.put(CssProperty.MEDIUM.toString(), CssProperty.MEDIUM); // MEDIUM
        interned.put(CssProperty.SEPARATE.toString(), CssProperty.SEPARATE); // SEPARATE
        interned.put(CssProperty.LEFT.toString(), CssProperty.LEFT); // LEFT
        interned.put(CssProperty.RIGHT.toString(), CssProperty.RIGHT); // RIGHT
        interned.put(CssProperty.START.toString(), CssProperty.START); // START
        interned.put(CssProperty.INSET.toString(), CssProperty.INSET); // INSET
        interned.put(CssProperty.COLLAPSE.toString(), CssProperty.COLLAPSE); // COLLAPSE
        interned.put(CssProperty.TABLE_CAPTION.toString(), CssProperty.TABLE_CAPTION); // TABLE_CAPTION
        interned.put(CssProperty.BORDER_BOX.toString(), CssProperty.BORDER_BOX); // BORDER_BOX

        interned.put(CssProperty.AUTO.toString(), CssProperty.AUTO); // AUTO
        interned.put(CssProperty.INLINE.toString(), CssProperty.INLINE); // INLINE
        interned.put(CssProperty.INLINE_TABLE.toString(), CssProperty.INLINE_TABLE); // INLINE_TABLE
        interned.put(CssProperty.INLINE_BLOCK.toString(), CssProperty.INLINE_BLOCK); // INLINE_BLOCK
        interned.put(CssProperty.RUN_IN.toString(), CssProperty.RUN_IN); // RUN_IN

        interned.put(CssProperty.TABLE.toString(), CssProperty.TABLE); // TABLE
        interned.put(CssProperty.TABLE_ROW.toString(), CssProperty.TABLE_ROW); // TABLE_ROW
        interned.put(CssProperty.INHERIT.toString(), CssProperty.INHERIT);  // INHERIT

        interned.put(CssProperty.TABLE_COLUMN.toString(), CssProperty.TABLE_COLUMN); // TABLE_COLUMN
        interned.put(CssProperty.TABLE_COLUMN_GROUP.toString(), CssProperty.TABLE_COLUMN_GROUP); // TABLE_COLUMN_GROUP
        interned.put(CssProperty.TABLE_ROW_GROUP.toString(), CssProperty.TABLE_ROW_GROUP); // TABLE_ROW_GROUP
        interned.put(CssProperty.MIDDLE.toString(), CssProperty.MIDDLE); // MIDDLE
        interned.put(CssProperty.TABLE_HEADER_GROUP.toString(), CssProperty.TABLE_HEADER_GROUP); // TABLE_HEADER_GROUP

        interned.put(CssProperty.TABLE_FOOTER_GROUP.toString(), CssProperty.TABLE_FOOTER_GROUP); // TABLE_FOOTER_GROUP
        interned.put(CssProperty.TABLE_CELL.toString(), CssProperty.TABLE_CELL); // TABLE_CELL
        interned.put(CssProperty.OPEN_QUOTE.toString(), CssProperty.OPEN_QUOTE); // OPEN_QUOTE
        interned.put(CssProperty.CLOSE_QUOTE.toString(), CssProperty.CLOSE_QUOTE); // CLOSE_QUOTE
        interned.put(CssProperty.BOLDER.toString(), CssProperty.BOLDER); // BOLDER
        interned.put(CssProperty.BLINK.toString(), CssProperty.BLINK); // BLINK

        interned.put(CssProperty.LARGER.toString(), CssProperty.LARGER); // LARGER
        interned.put(CssProperty.SMALLER.toString(), CssProperty.SMALLER); // SMALLER
        interned.put(CssProperty.NOWRAP.toString(), CssProperty.NOWRAP); // NOWRAP
        interned.put(CssProperty.DOTTED.toString(), CssProperty.DOTTED); // DOTTED
        interned.put(CssProperty.DISC.toString(), CssProperty.DISC); // DISC

        interned.put(CssProperty.LIST_ITEM.toString(), CssProperty.LIST_ITEM); // LIST_ITEM
        interned.put(CssProperty.CIRCLE.toString(), CssProperty.CIRCLE); // CIRCLE
        interned.put(CssProperty.SQUARE.toString(), CssProperty.SQUARE); // SQUARE
        interned.put(CssProperty.STATIC.toString(), CssProperty.STATIC); // STATIC
        interned.put(CssProperty.BOTTOM.toString(), CssProperty.BOTTOM); // BOTTOM

        interned.put(CssProperty.BOTH.toString(), CssProperty.BOTH); // BOTH
        // Property names are registered after the keywords; where a constant sits in this block
        // does not change which instance its key maps to, as long as no two constants share the
        // same text, since a later put of the same key would replace the earlier entry.
        interned.put(CssProperty.FONT_FAMILY.toString(), CssProperty.FONT_FAMILY); // FONT_FAMILY
        interned.put(CssProperty.FONT_STYLE.toString(), CssProperty.FONT_STYLE); // FONT_STYLE
        interned.put(CssProperty.FONT_VARIANT.toString(), CssProperty.FONT_VARIANT); // FONT_VARIANT
        interned.put(CssProperty.FONT_WEIGHT.toString(), CssProperty.FONT_WEIGHT); // FONT_WEIGHT
        interned.put(CssProperty.FONT_SIZE.toString(), CssProperty.FONT_SIZE); // FONT_SIZE

        interned.put(CssProperty.FONT.toString(), CssProperty.FONT); // FONT
        interned.put(CssProperty.RULES.toString(), CssProperty.RULES); // RULES
        interned.put(CssProperty.FRAME.toString(), CssProperty.FRAME); // FRAME
        interned.put(CssProperty.COLOR.toString(), CssProperty.COLOR); // COLOR
        interned.put(CssProperty.TEXT.toString(), CssProperty.TEXT); // TEXT
        interned.put(CssProperty.CELL_PADDING.toString(), CssProperty.CELL_PADDING); // CELL_PADDING
        interned.put(CssProperty.CELL_SPACING.toString(), CssProperty.CELL_SPACING); // CELL_SPACING
        interned.put(CssProperty.MARGIN_WIDTH.toString(), CssProperty.MARGIN_WIDTH); // MARGIN_WIDTH
        interned.put(CssProperty.MARGIN_HEIGHT.toString(), CssProperty.MARGIN_HEIGHT); // MARGIN_HEIGHT
        interned.put(CssProperty.BACKGROUND_COLOR.toString(), CssProperty.BACKGROUND_COLOR); // BACKGROUND_COLOR
        interned.put(CssProperty.BACKGROUND_IMAGE.toString(), CssProperty.BACKGROUND_IMAGE); // BACKGROUND_IMAGE
        interned.put(CssProperty.BACKGROUND_REPEAT.toString(), CssProperty.BACKGROUND_REPEAT); // BACKGROUND_REPEAT
        interned.put(CssProperty.BACKGROUND_ATTACHMENT.toString(), CssProperty.BACKGROUND_ATTACHMENT); // BACKGROUND_ATTACHMENT
        interned.put(CssProperty.BACKGROUND_POSITION.toString(), CssProperty.BACKGROUND_POSITION); // BACKGROUND_POSITION
        interned.put(CssProperty.BACKGROUND_SIZE.toString(), CssProperty.BACKGROUND_SIZE); // BACKGROUND_SIZE
        interned.put(CssProperty.BACKGROUND.toString(), CssProperty.BACKGROUND); // BACKGROUND
        interned.put(CssProperty.BACKGROUND_POSITION_X.toString(), CssProperty.BACKGROUND_POSITION_X); // BACKGROUND_POSITION_X
        interned.put(CssProperty.BACKGROUND_POSITION_Y.toString(), CssProperty.BACKGROUND_POSITION_Y); // BACKGROUND_POSITION_Y
        interned.put(CssProperty.WORD_SPACING.toString(), CssProperty.WORD_SPACING); // WORD_SPACING
        interned.put(CssProperty.LETTER_SPACING.toString(), CssProperty.LETTER_SPACING); // LETTER_SPACING
        interned.put(CssProperty.TEXT_DECORATION.toString(), CssProperty.TEXT_DECORATION); // TEXT_DECORATION
        interned.put(CssProperty.TEXT_DECORATION_UNDERLINE.toString(), CssProperty.TEXT_DECORATION_UNDERLINE); // TEXT_DECORATION_UNDERLINE
        interned.put(CssProperty.TEXT_DECORATION_LINE_THROUGH.toString(), CssProperty.TEXT_DECORATION_LINE_THROUGH); // TEXT_DECORATION_LINE_THROUGH
        interned.put(CssProperty.TEXT_DECORATION_OVERLINE.toString(), CssProperty.TEXT_DECORATION_OVERLINE); // TEXT_DECORATION_OVERLINE
        interned.put(CssProperty.VERTICAL_ALIGN.toString(), CssProperty.VERTICAL_ALIGN); // VERTICAL_ALIGN
        interned.put(CssProperty.TEXT_TRANSFORM.toString(), CssProperty.TEXT_TRANSFORM); // TEXT_TRANSFORM
        interned.put(CssProperty.DATE_FORMAT.toString(), CssProperty.DATE_FORMAT); // DATE_FORMAT
        interned.put(CssProperty.TEXT_ALIGN.toString(), CssProperty.TEXT_ALIGN); // TEXT_ALIGN
        interned.put(CssProperty.TEXT_INDENT.toString(), CssProperty.TEXT_INDENT); // TEXT_INDENT
        interned.put(CssProperty.LINE_HEIGHT.toString(), CssProperty.LINE_HEIGHT); // LINE_HEIGHT
        interned.put(CssProperty.MARGIN_TOP.toString(), CssProperty.MARGIN_TOP); // MARGIN_TOP
        interned.put(CssProperty.MARGIN_RIGHT.toString(), CssProperty.MARGIN_RIGHT); // MARGIN_RIGHT
        interned.put(CssProperty.MARGIN_BOTTOM.toString(), CssProperty.MARGIN_BOTTOM); // MARGIN_BOTTOM
        interned.put(CssProperty.MARGIN_LEFT.toString(), CssProperty.MARGIN_LEFT); // MARGIN_LEFT
        interned.put(CssProperty.MARGIN.toString(), CssProperty.MARGIN); // MARGIN
        interned.put(CssProperty.PADDING_TOP.toString(), CssProperty.PADDING_TOP); // PADDING_TOP
        interned.put(CssProperty.PADDING_RIGHT.toString(), CssProperty.PADDING_RIGHT); // PADDING_RIGHT
        interned.put(CssProperty.PADDING_BOTTOM.toString(), CssProperty.PADDING_BOTTOM); // PADDING_BOTTOM
        interned.put(CssProperty.PADDING_LEFT.toString(), CssProperty.PADDING_LEFT); // PADDING_LEFT
        interned.put(CssProperty.PADDING.toString(), CssProperty.PADDING); // PADDING
        interned.put(CssProperty.BORDER_TOP_WIDTH.toString(), CssProperty.BORDER_TOP_WIDTH); // BORDER_TOP_WIDTH
        interned.put(CssProperty.BORDER_RIGHT_WIDTH.toString(), CssProperty.BORDER_RIGHT_WIDTH); // BORDER_RIGHT_WIDTH
        interned.put(CssProperty.BORDER_BOTTOM_WIDTH.toString(), CssProperty.BORDER_BOTTOM_WIDTH); // BORDER_BOTTOM_WIDTH
        interned.put(CssProperty.BORDER_LEFT_WIDTH.toString(), CssProperty.BORDER_LEFT_WIDTH); // BORDER_LEFT_WIDTH
        interned.put(CssProperty.BORDER_WIDTH.toString(), CssProperty.BORDER_WIDTH); // BORDER_WIDTH
        interned.put(CssProperty.BORDER_COLOR.toString(), CssProperty.BORDER_COLOR); // BORDER_COLOR
        interned.put(CssProperty.BORDER_SPACING.toString(), CssProperty.BORDER_SPACING); // BORDER_SPACING
        interned.put(CssProperty.BORDER_STYLE.toString(), CssProperty.BORDER_STYLE); // BORDER_STYLE
        interned.put(CssProperty.BORDER_TOP.toString(), CssProperty.BORDER_TOP); // BORDER_TOP
        interned.put(CssProperty.BORDER_RIGHT.toString(), CssProperty.BORDER_RIGHT); // BORDER_RIGHT
        interned.put(CssProperty.BORDER_BOTTOM.toString(), CssProperty.BORDER_BOTTOM); // BORDER_BOTTOM
        interned.put(CssProperty.BORDER_LEFT.toString(), CssProperty.BORDER_LEFT); // BORDER_LEFT
        interned.put(CssProperty.BORDER_COLLAPSE.toString(), CssProperty.BORDER_COLLAPSE); // BORDER_COLLAPSE
        interned.put(CssProperty.BORDER.toString(), CssProperty.BORDER); // BORDER
        interned.put(CssProperty.WIDTH.toString(), CssProperty.WIDTH); // WIDTH
        interned.put(CssProperty.HEIGHT.toString(), CssProperty.HEIGHT); // HEIGHT
        interned.put(CssProperty.MAX_WIDTH.toString(), CssProperty.MAX_WIDTH); // MAX_WIDTH
        interned.put(CssProperty.MAX_HEIGHT.toString(), CssProperty.MAX_HEIGHT); // MAX_HEIGHT
        interned.put(CssProperty.FLOAT.toString(), CssProperty.FLOAT); // FLOAT
        interned.put(CssProperty.CLEAR.toString(), CssProperty.CLEAR); // CLEAR
        interned.put(CssProperty.DISPLAY.toString(), CssProperty.DISPLAY); // DISPLAY
        interned.put(CssProperty.VISIBILITY.toString(), CssProperty.VISIBILITY); // VISIBILITY
        interned.put(CssProperty.WHITE_SPACE.toString(), CssProperty.WHITE_SPACE); // WHITE_SPACE
        interned.put(CssProperty.WORD_WRAP.toString(), CssProperty.WORD_WRAP); // WORD_WRAP
        interned.put(CssProperty.LIST_STYLE_TYPE.toString(), CssProperty.LIST_STYLE_TYPE); // LIST_STYLE_TYPE
        interned.put(CssProperty.LIST_STYLE_IMAGE.toString(), CssProperty.LIST_STYLE_IMAGE); // LIST_STYLE_IMAGE
        interned.put(CssProperty.LIST_STYLE_POSITION.toString(), CssProperty.LIST_STYLE_POSITION); // LIST_STYLE_POSITION
        interned.put(CssProperty.LIST_STYLE.toString(), CssProperty.LIST_STYLE); // LIST_STYLE
        interned.put(CssProperty.EMPTY_CELLS.toString(), CssProperty.EMPTY_CELLS); // EMPTY_CELLS
        interned.put(CssProperty.POSITION.toString(), CssProperty.POSITION); // POSITION
        interned.put(CssProperty.WRITING_MODE.toString(), CssProperty.WRITING_MODE); // WRITING_MODE

        interned.put(CssProperty.RELATIVE_OFFSET_Y.toString(), CssProperty.RELATIVE_OFFSET_Y); // RELATIVE_OFFSET_Y
        interned.put(CssProperty.RELATIVE_OFFSET_X.toString(), CssProperty.RELATIVE_OFFSET_X); // RELATIVE_OFFSET_X

        interned.put(CssProperty.ID.toString(), CssProperty.ID); // ID
        interned.put(CssProperty.CLASS.toString(), CssProperty.CLASS); // CLASS
        interned.put(CssProperty.STYLE.toString(), CssProperty.STYLE); // STYLE

        interned.put(CssProperty.SELF_H_ALIGN.toString(), CssProperty.SELF_H_ALIGN); // SELF_H_ALIGN

        interned.put(CssProperty.BORDER_TOP_COLOR.toString(), CssProperty.BORDER_TOP_COLOR); // BORDER_TOP_COLOR
        interned.put(CssProperty.BORDER_RIGHT_COLOR.toString(), CssProperty.BORDER_RIGHT_COLOR); // BORDER_RIGHT_COLOR
        interned.put(CssProperty.BORDER_BOTTOM_COLOR.toString(), CssProperty.BORDER_BOTTOM_COLOR); // BORDER_BOTTOM_COLOR
        interned.put(CssProperty.BORDER_LEFT_COLOR.toString(), CssProperty.BORDER_LEFT_COLOR); // BORDER_LEFT_COLOR

        interned.put(CssProperty.BORDER_TOP_STYLE.toString(), CssProperty.BORDER_TOP_STYLE); // BORDER_TOP_STYLE
        interned.put(CssProperty.BORDER_RIGHT_STYLE.toString(), CssProperty.BORDER_RIGHT_STYLE); // BORDER_RIGHT_STYLE
        interned.put(CssProperty.BORDER_BOTTOM_STYLE.toString(), CssProperty.BORDER_BOTTOM_STYLE); // BORDER_BOTTOM_STYLE
        interned.put(CssProperty.BORDER_LEFT_STYLE.toString(), CssProperty.BORDER_LEFT_STYLE); // BORDER_LEFT_STYLE

        // The prefixed internal keys and TABLE_BORDER go into the table here, so code that obtains
        // them through intern gets these same constants.
        interned.put(CssProperty.PD4ML_PAGE_BREAK_BORDER_TOP.toString(), CssProperty.PD4ML_PAGE_BREAK_BORDER_TOP); // PD4ML_PAGE_BREAK_BORDER_TOP
        interned.put(CssProperty.PD4ML_PAGE_BREAK_BORDER_BOTTOM.toString(), CssProperty.PD4ML_PAGE_BREAK_BORDER_BOTTOM); // PD4ML_PAGE_BREAK_BORDER_BOTTOM
        interned.put(CssProperty.PD4ML_PAGE_BREAK_BORDER_TOP_COLOR.toString(), CssProperty.PD4ML_PAGE_BREAK_BORDER_TOP_COLOR); // PD4ML_PAGE_BREAK_BORDER_TOP_COLOR
        interned.put(CssProperty.PD4ML_PAGE_BREAK_BORDER_BOTTOM_COLOR.toString(), CssProperty.PD4ML_PAGE_BREAK_BORDER_BOTTOM_COLOR); // PD4ML_PAGE_BREAK_BORDER_BOTTOM_COLOR
        interned.put(CssProperty.PD4ML_PAGE_BREAK_BORDER_TOP_STYLE.toString(), CssProperty.PD4ML_PAGE_BREAK_BORDER_TOP_STYLE); // PD4ML_PAGE_BREAK_BORDER_TOP_STYLE
        interned.put(CssProperty.PD4ML_PAGE_BREAK_BORDER_BOTTOM_STYLE.toString(), CssProperty.PD4ML_PAGE_BREAK_BORDER_BOTTOM_STYLE); // PD4ML_PAGE_BREAK_BORDER_BOTTOM_STYLE
        interned.put(CssProperty.PD4ML_PAGE_BREAK_BORDER_TOP_WIDTH.toString(), CssProperty.PD4ML_PAGE_BREAK_BORDER_TOP_WIDTH); // PD4ML_PAGE_BREAK_BORDER_TOP_WIDTH
        interned.put(CssProperty.PD4ML_PAGE_BREAK_BORDER_BOTTOM_WIDTH.toString(), CssProperty.PD4ML_PAGE_BREAK_BORDER_BOTTOM_WIDTH); // PD4ML_PAGE_BREAK_BORDER_BOTTOM_WIDTH
        interned.put(CssProperty.TABLE_BORDER.toString(), CssProperty.TABLE_BORDER); // TABLE_BORDER


        interned.put(CssProperty.PD4ML_ANCHOR_HREF.toString(), CssProperty.PD4ML_ANCHOR_HREF); // PD4ML_ANCHOR_HREF
        interned.put(CssProperty.PD4ML_ANCHOR_NAME.toString(), CssProperty.PD4ML_ANCHOR_NAME); // PD4ML_ANCHOR_NAME
        interned.put(CssProperty.PD4ML_DESTINATION_NAME.toString(), CssProperty.PD4ML_DESTINATION_NAME); // PD4ML_DESTINATION_NAME

        interned.put(CssProperty.PD4ML_ANCHOR_TITLE.toString(), CssProperty.PD4ML_ANCHOR_TITLE); // PD4ML_ANCHOR_TITLE
        interned.put(CssProperty.PD4ML_VISIBILITY.toString(), CssProperty.PD4ML_VISIBILITY); // PD4ML_VISIBILITY
        interned.put(CssProperty.PD4ML_DISPLAY.toString(), CssProperty.PD4ML_DISPLAY); // PD4ML_DISPLAY
        interned.put(CssProperty.PD4ML_BOOKMARK_VISIBILITY.toString(), CssProperty.PD4ML_BOOKMARK_VISIBILITY); // PD4ML_BOOKMARK_VISIBILITY
        interned.put(CssProperty.PD4ML_TOC_VISIBILITY.toString(), CssProperty.PD4ML_TOC_VISIBILITY); // PD4ML_TOC_VISIBILITY

        interned.put(CssProperty.PAGE_BREAK_INSIDE.toString(), CssProperty.PAGE_BREAK_INSIDE); // PAGE_BREAK_INSIDE
        interned.put(CssProperty.PAGE_BREAK_BEFORE.toString(), CssProperty.PAGE_BREAK_BEFORE); // PAGE_BREAK_BEFORE
        interned.put(CssProperty.PAGE_BREAK_AFTER.toString(), CssProperty.PAGE_BREAK_AFTER); // PAGE_BREAK_AFTER
        interned.put(CssProperty.OVERFLOW.toString(), CssProperty.OVERFLOW); // OVERFLOW
    }

    /**
     * Package-private, so outside code obtains instances through intern or the constants. Leading
     * and trailing whitespace is trimmed: new CssProperty("  bold ") holds "bold" and equals BOLD,
     * yet it is a separate object and is not added to the table. A null argument leaves value
     * null, after which toString returns null and hashCode throws NullPointerException.
     */
    CssProperty(String s) {
        if (s != null) {
            value = s.trim();
        } else {
            value = null ;
        }
    }

    
    

    /**
     * Writes the bare token with no quoting or separator, so printing BORDER_TOP_WIDTH outputs
     * border-top-width; if value is null, PrintWriter prints the text null.
     */
    @Override
    public void print(PrintWriter writer) {
        writer.print(value);
    }

    /**
     * Hashes the text alone, consistent with equals, so two equal instances built separately fall
     * into the same hash bucket; it throws NullPointerException when value is null.
     */
    @Override
    public int hashCode() {
        return this.value.hashCode() ;
    }

    /**
     * Returns the trimmed text itself; the static block relies on this to build its map keys,
     * which must match the trimmed strings intern looks up.
     */
    @Override public String toString() {
        return value;
    }

    /**
     * Equal only to an object of exactly this runtime class whose text matches character for
     * character, so the comparison is case-sensitive: intern("Bold") yields a new instance that is
     * not equal to BOLD. The exact class check also means a subclass instance never equals a
     * CssProperty, even with the same text.
     */
    @Override public boolean equals(Object obj) {
        return obj != null && (obj.getClass() == getClass()) &&
                (((CssProperty) obj).value.equals(this.value)) ;
    }

    /**
     * Returns the one instance stored for the trimmed text, creating and storing it on the first
     * request. Example: intern(" bold ") trims to "bold" and returns the BOLD constant placed by
     * the static block, while intern("foo") builds a new instance that later calls with "foo" get
     * back as the same object. Null is treated as the empty string, and a missing entry is always
     * replaced by a new instance, so the result is never null.
     */
    public static CssProperty intern(String s) {
        if (s == null) {
            s = "" ;
        }
        // Trimming here as well as in the constructor keeps the map key identical to the stored
        // value, so "bold" and " bold" reach the same entry.
        s = s.trim() ;
        // The cast assumes the map holds only CssProperty values; because the map is public, an
        // entry of any other type stored under this key would make this line throw
        // ClassCastException.
        CssProperty ret = (CssProperty) interned.get(s) ;
        if (ret == null) {
            ret = new CssProperty(s) ;
            // Stored under the trimmed key, which equals the new instance's value, since trimming
            // an already trimmed string leaves it unchanged.
            interned.put(s, ret) ;
        }
        return ret ;
    }

    /**
     * Orders by the text in natural String order, which compares UTF-16 code units, so uppercase
     * sorts before lowercase: "Width" comes before "auto" because 'W' is 87 and 'a' is 97. An
     * object that is not a CssProperty is compared through its toString, and a null argument
     * throws NullPointerException at that call.
     */
    @Override
    public int compareTo(Object obj) {
        // The same object returns 0 without comparing any text.
        if (obj == this) {
            return 0;
        }
        if (obj instanceof CssProperty) {
            return value.compareTo(((CssProperty) obj).value) ;
        }
        return value.compareTo(obj.toString()) ;
    }

}
