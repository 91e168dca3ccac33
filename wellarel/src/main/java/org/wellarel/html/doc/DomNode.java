/*
 * Base node of the layout tree: create picks a node class from the element type, and the
 * constructor attaches the new node to its parent (or grandparent) and reads visibility, writing
 * mode, direction and position from the style map. Style lookups go through getAttribute and its
 * typed siblings, which fall back to the parent only as isInheritable allows. resolveBoxModel
 * turns style and HTML table attributes into margins, border widths and paddings through setters
 * that do nothing here, so geometry lives in subclasses. It runs from layout, from layoutFrom or
 * lazily from the box-size helpers, and the painters then draw borders, backgrounds and page-break
 * marks, with separate branches for the PDF device.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.RenderContext;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * Holds no geometry of its own: every box getter returns 0, every box setter does nothing and
 * isLaidOut is always true, so a plain DomNode behaves as a zero-size box; classes that store
 * geometry override these getter and setter pairs together.
 */
public abstract class DomNode extends TagRegistry {

    /**
     * Rewritten by the constructor when the given parent is non-rendered, and by setParent;
     * attribute inheritance, font size and the float-mode lookups all follow this link, not the
     * node that was passed in.
     */
    private DomNode parent;
    /**
     * Style values keyed by property name; a value may be a String, String[], Color, Integer,
     * Double or CssUnits.Length, and each getter accepts only some of these. May be null, in which
     * case every getter returns its default. setAttribute replaces it with a copy before writing,
     * while getLengthConverter writes into it directly.
     */
    protected HashMap attributes;
    /**
     * Compared by identity against the type constants in create, isInheritable and the border
     * code.
     */
    public ElementType type;
    private Document document;
    /**
     * Font size cache; -1 means not yet computed. getFontSize fills it once and nothing here
     * clears it, so a later font-size change on this node or an ancestor is not seen. Sizes above
     * 500 are replaced before caching, which keeps the value inside short range.
     */
    protected short cachedFontSize = -1;
    /**
     * Font from the last createFont call; null until then, and getAscent and getDescent report 0
     * while it is null.
     */
    protected FontFace metrics = null;

    /**
     * Supplies extra left and top offsets that getRelativeX and getRelativeY add; may be null.
     */
    protected StyleBox styleBox;
    /**
     * Set once in the constructor from the document direction or an inherited direction value, and
     * not updated later.
     */
    protected boolean rtl;

    /** Render context of a nested document (iframe, include). */
    public RenderContext context;
    /** 0 clean, 3 dirty (set on ancestors by Element2.markAncestorsDirty). */
    public int layoutState = 0;
    /**
     * Element id; getBookmarkName returns it, so a node without an id has no bookmark name.
     */
    protected String elementId;
    protected String nodeName;
    protected String className;
    private boolean skipped = false;
    protected ContentElement marker;

    // auxiliary flags, only the first three bits are used:
    // 0. 1 hidden
    // 1. 2 vertical
    // 2. 4 centered
    private short flags = 0;
    /**
     * Read by getRelativeX and getRelativeY (only mode 2 adds left and top), and by
     * paintPageBreaks and the float-mode helpers, where mode 1 marks an absolutely positioned box.
     */
    protected short positionType = 0;

    /**
     * Subclass constructors run this first. The overridable setters and getType calls here
     * therefore run before subclass fields are initialized. The geometry setters are no-ops in
     * this class.
     */
    public DomNode(DomNode parent, HashMap attributes,
                     ElementType type, org.wellarel.html.doc.Document document, StyleBox styleBox) {
        super();
        // The fields are set before the lookups below, because getAttribute reads attributes and
        // parent, and getDocument reads document.
        this.parent = parent;
        this.type = type;
        this.attributes = attributes;
        this.document = document;
        this.styleBox = styleBox;

        // The box registers with its parent here. A display:none box stays detached. Children of
        // non-rendered (style-only) parents attach to the grandparent, and parent is rewritten to
        // match, so inheritance skips that element; its own parent must not be null.
        String display = getAttribute("display", "undefined", true);
        // display is not inheritable (see isInheritable), so only this node's own value counts,
        // and the "undefined" default keeps the comparison null-safe. A node with display none is
        // added to no parent but still keeps its parent link for style lookups.
        if (parent != null && !display.equalsIgnoreCase("none")) {
            // One level is skipped: the grandparent both receives the child and becomes its
            // parent, and the grandparent's own type is not checked.
            if (parent.getType().isNonRendered()) {
                DomNode t = parent.getParent();
                t.addChild(this);
                this.parent = t;
            } else {
                parent.addChild(this);
            }
        }

        // visibility inherits, so a node under a hidden ancestor is hidden too unless it sets its
        // own value; the hidden flag makes paint skip the node and all its children.
        String visibility = this.getAttribute("visibility", "undefined", true);
        if (visibility.equalsIgnoreCase("hidden")) {
            setHidden(true);
        }

        // A null default is allowed here because each comparison calls equalsIgnoreCase on the
        // constant, not on the looked-up value.
        String writingMode = getAttribute("writing-mode", (String) null, true);
        if ("tb-rl".equalsIgnoreCase(writingMode) || "vertical-lr".equalsIgnoreCase(writingMode) ||
                "vertical-rl".equalsIgnoreCase(writingMode)) {
            setRotated(true);
        }

        // A right-to-left document makes every node rtl whatever its own direction says; otherwise
        // direction is looked up with inheritance, so a child of an rtl node is rtl too.
        if ((this.getDocument() != null && getDocument().isRtl()) ||
                "rtl".equalsIgnoreCase(getAttribute("direction", (String) null, true))) {
            rtl = true;
        }

        // position does not inherit. absolute gives 1, relative gives 2, anything else gives 0.
        // getPositionType returns this value.
        String position = getAttribute("position", (String) null, false);
        if (position != null) {
            if ("absolute".equalsIgnoreCase(position)) {
                positionType = 1;
            }
            if ("relative".equalsIgnoreCase(position)) {
                positionType = 2;
            }
        }
    }

    /**
     * The order of checks matters because several share display types. Returns null for
     * non-rendered types and for line breaks directly inside a table or row, so callers must handle
     * null. attributes must not be null for INPUT. The new node attaches itself to its parent.
     */
    public static DomNode create(
            DomNode parent, HashMap attributes, ElementType type,
            org.wellarel.html.doc.Document document, StyleBox styleBox,
            String bodyScript, Vector javaScripts) {

        // construct correct type of elements depending on its display type
        if (type == TABLE) {
            return new TableElement(parent, attributes, type, document, styleBox);
        }
        if (type == rowTag) {
            return new Row(parent, attributes, type, document, styleBox);
        }
        // TH shares the cell class, so header cells get the same border and background handling as
        // data cells.
        if (type == cellTag || type == TH) {
            return new TableCellElement(parent, attributes, type, document, styleBox);
        }
        if (type == IMG) {
            return new ImageElement(parent, attributes, document, styleBox);
        }
        if (type == SVG) {
            return new SvgElement(parent, attributes, document, styleBox);
        }
        if (type == CANVAS) {
            return new CanvasElement(parent, attributes, document, styleBox, bodyScript, javaScripts);
        }
        if (type == HR) {
            return new HrElement(parent, attributes, document, styleBox);
        }
        // Image inputs become an ImageElement. Other inputs are form controls.
        if (type == INPUT) {
            // attributes is dereferenced here, so an INPUT needs a map. The type comparison
            // ignores case, and a missing type value gives null, which matches nothing, so the
            // input falls through to InputElement.
            if ("image".equalsIgnoreCase((String) attributes.get("type"))) {
                return new ImageElement(parent, attributes, document, styleBox);
            }
        }
        // Select lists, text areas and the anchor element type share InputElement with ordinary
        // inputs.
        if (type == INPUT || type == selectTag || type == TEXTAREA || type == PD4ML_ANCHOR) {
            return new InputElement(parent, attributes, type, document, styleBox);
        }
        if (type == brTag) {
            // parent is dereferenced here, so a line break needs a non-null parent. A break
            // directly inside a table or row is dropped and the caller receives null.
            if (parent.getType() == TABLE || parent.getType() == rowTag) {
                return null;
            }
            // Line breaks, page breaks and headers or footers are built without the styleBox.
            return new LineBreakElement(parent, attributes, document);
        }
        if (type == BREAK_TYPE) {
            return new PageBreakElement(parent, attributes, document);
        }
        if (type == dotsTag) {
            return new LeaderElement(parent, attributes, document, styleBox);
        }
        // Headers and footers share one class; the type argument tells them apart.
        if (type == PAGE_HEADER || type == pageFooterTag) {
            return new PageHeaderElement(parent, attributes, type, document);
        }
        if (type == FOOTNOTE) {
            return new Footnote(parent, attributes, document, styleBox);
        }
        if (type == FOOTNOTE_CAPTION) {
            return new FootnoteCaption(parent, attributes, document, styleBox);
        }
        if (type == IFRAME) {
            return new IframeElement(parent, attributes, type, document, styleBox);
        }
        if (type == includeTag) {
            return new IncludeElement(parent, attributes, type, document, styleBox);
        }
        if (type == attachmentTag) {
            return new AttachmentElement(parent, attributes, document, styleBox);
        }
        // Checked only after all the specific types, so a type listed above is built even if it
        // also reports itself non-rendered.
        if (type.isNonRendered()) {
            return null;
        }
        // Every other tag, columns and row groups included, is a block that TableElement.addChild
        // files when it sits in a table.
        return new BlockElement(parent, attributes, type, document, styleBox);
    }

    /**
     * prepareLayout and resetLayout run before the box model is resolved, so margins and borders
     * come from the current attributes. Passing true as upper skips padding, so the padding used
     * below is whatever value the node already holds.
     */
    public void layout(int x, int y) {
        prepareLayout();

        resetLayout();

        resolveBoxModel(this, true);

        // Only x is clamped at 0; y may stay negative. Example: x = -5 with margin 10, border 1
        // and padding 4 gives content x 0 + 15 = 15, while y = -5 with the same top values gives
        // 10.
        int contentX = Math.max(0, x) +
                getMarginLeft() + getBorderLeftWidth() + getPaddingLeft();
        setX(contentX);

        int contentY = y +
                getMarginTop() + getBorderTopWidth() + getPaddingTop();
        setY(contentY);
    }

    public org.wellarel.html.doc.Document getDocument() {
        return document;
    }

    public DomNode getParent() {
        return parent;
    }

    public HashMap getAttributes() {
        return attributes;
    }

    /**
     * Cloning first means the put lands in a fresh map owned by this node; the map passed to the
     * constructor keeps its contents, so any other holder of it does not see the change. The clone
     * is shallow, so the values themselves are shared.
     */
    public void setAttribute(String key, Object o) {
        attributes = (HashMap) attributes.clone();
        attributes.put(key, o);
    }

    /**
     * A missing value is taken from the parent only when inheritedLike is set and isInheritable
     * allows the key; "inherit" always takes the parent's value. The parent must be a DomNode.
     */
    public String getAttribute(String key, String defaultValue, boolean inheritedLike) {
        // With no map at all nothing is inherited either, even when the parent has the key.
        if (attributes == null) {
            return defaultValue;
        }

        Object v = attributes.get(key);
        // A missing value is inherited only when asked for and when isInheritable allows this key
        // for the parent and child types; the parent == this test stops a lookup loop on a node
        // that is its own parent.
        if (v == null) {
            if (!inheritedLike) {
                return defaultValue;
            }

            String result = defaultValue;
            if (parent != null) {
                if (!isInheritable(key, parent.getType(), getType())) {
                    result = defaultValue;
                } else if (parent == this) {
                    result = defaultValue;
                } else {
                    result = parent.getAttribute(key, defaultValue, true);
                }
            }
            return result;
        } else if ("inherit".equalsIgnoreCase(v.toString())) {
            return parent != null && parent != this ? parent.getAttribute(key, defaultValue, true) : defaultValue;
        } else {
            // Any other stored object is returned through toString, so a Color or Length comes
            // back as text.
            return v.toString();
        }
    }

    /**
     * Inheriting form; the border-style, padding and anchor lookups use it and rely on
     * isInheritable to stop keys that must not pass down.
     */
    public String getAttribute(String key, String defaultValue) {
        return getAttribute(key, defaultValue, true);
    }

    /**
     * "transparent" gives a colour with alpha 0, which the border and background code treat as no
     * border or no fill. "inherit" gives the parent's colour. A stored non-Color
     * value gives defaultValue. Missing colours are asked of the parent for every key, with no
     * isInheritable check.
     */
    public Color getColorAttribute(String key, Color defaultValue, boolean inheritedLike) {
        if (attributes == null) {
            return defaultValue;
        }

        Color color = defaultValue;
        Object v = attributes.get(key);
        if (v == null) {
            if (!inheritedLike) {
                return defaultValue;
            }

            if (parent != null) {
                // No isInheritable check here: background-color, which isInheritable blocks, would
                // still come from the parent when asked with inheritedLike true; every call in
                // this class other than this recursion passes false.
                color = parent.getColorAttribute(key, defaultValue, true);
            }
        } else if ("transparent".equalsIgnoreCase(v.toString())) {
            // A new fully transparent colour on each call; resolveBoxModel checks for alpha 0 and
            // then treats the side as style none.
            color = new Color(0, 0, 0, 0);
        } else if ("inherit".equalsIgnoreCase(v.toString())) {
            color = parent != null ? parent.getColorAttribute(key, defaultValue, true) : defaultValue;
        } else {
            if (v instanceof Color) {
                color = (Color) v;
            }
        }
        return color;
    }

    /**
     * Returns a one-element array for a String, the stored array itself for a String[], and null
     * for any other type or when nothing is found.
     */
    public String[] getAttributeValues(String key, boolean inheritedLike) {
        if (attributes == null) {
            return null;
        }

        Object v = attributes.get(key);
        // A missing value, "inherit", or an array whose first entry is empty counts as unset and
        // is looked up in the parent, but only when inheritedLike is true; otherwise "inherit"
        // comes back as a one-element array and an empty-first array as it is.
        if ((v == null || "inherit".equalsIgnoreCase(v.toString()) ||
                (v instanceof String[] && "".equalsIgnoreCase(((String[]) v)[0]))) && inheritedLike) {
            // Unlike getAttribute, a blocked key ends the search with null instead of a default.
            if (parent == null || !isInheritable(key, parent.getType(), getType())) {
                return null;
            }
            return parent.getAttributeValues(key, true);
        }

        if (v == null) {
            return null;
        } else if (v instanceof String) {
            return new String[]{(String) v};
        } else if (v instanceof String[]) {
            return (String[]) v;
        }
        return null;
    }

    /**
     * Integer and Double values are used directly, with Double truncated. A relative Length is
     * resolved against this box's font size. A relative font-size and any non-relative Length
     * return defaultValue; this keeps getFontSize from calling back into itself.
     */
    public int getIntAttribute(String key, int defaultValue, boolean inheritedLike) {
        if (attributes == null) {
            return defaultValue;
        }

        Object v = attributes.get(key);
        if (v == null) {
            if (!inheritedLike) {
                return defaultValue;
            }

            int result = defaultValue;
            if (parent != null) {
                if (!isInheritable(key, parent.getType(), getType())) {
                    result = defaultValue;
                } else {
                    // border widths inherited by cells from rows and by rows from tables are limited to 1
                    result = parent.getIntAttribute(key, defaultValue);
                    // The parent lookup uses the inheriting form, so the search keeps climbing.
                    // Example: a row with no border-left-width of its own in a table whose
                    // border-left-width is 3 reads 1, and a cell in that row then reads the row's
                    // 1 through the same rule.
                    if (result > 1 && key.endsWith("width") &&
                            (((parent.getType() == rowTag) &&
                                    (getType() == cellTag || getType() == TH)) ||
                                    ((parent.getType() == TABLE) &&
                                            (getType() == rowTag)))) {
                        result = 1;
                    }
                }
            }
            return result;
        } else {
            if (v instanceof Integer) {
                return (Integer) v;
            } else if (v instanceof Double) {
                // Truncated toward zero: 2.9 gives 2 and -2.9 gives -2.
                return (int) ((Double) v).doubleValue();
            } else if ((v instanceof org.wellarel.html.doc.css.CssUnits.Length) &&
                    ((org.wellarel.html.doc.css.CssUnits.Length) v).isRelative() &&
                    !"font-size".equals(key)) {
                // getFontSize reads font-size through this method and getIntAttributeClamped, so
                // the font-size exclusion above keeps this call from recursing.
                return ((org.wellarel.html.doc.css.CssUnits.Length) v).toPixels(getFontSize());
            }
            return defaultValue;
        }
    }

    public int getIntAttribute(String key, int defaultValue) {
        return getIntAttribute(key, defaultValue, true);
    }

    /**
     * Own value only: a missing key gives propertyDefaultValue and nothing is inherited.
     * inheritedValue is the base that Lengths convert against: for font-size both relative and
     * absolute Lengths use it, for other keys relative Lengths use this node's font size and
     * absolute ones use inheritedValue. Integers are taken as they are and Doubles truncated.
     */
    public int getIntAttributeClamped(String key, int inheritedValue, int propertyDefaultValue) {
        if (attributes == null) {
            return propertyDefaultValue;
        }

        Object v = attributes.get(key);
        if (v == null) {
            return propertyDefaultValue;
        } else {
            if (v instanceof Integer) {
                return (Integer) v;
            } else if (v instanceof Double) {
                return (int) ((Double) v).doubleValue();
            } else if (v instanceof org.wellarel.html.doc.css.CssUnits.Length) {
                // relative value
                if (((org.wellarel.html.doc.css.CssUnits.Length) v).isRelative()) {
                    if ("font-size".equals(key)) {
                        // A relative font-size resolves against the parent size that getFontSize
                        // passes in; this node's own size is not known yet at this point.
                        return ((org.wellarel.html.doc.css.CssUnits.Length) v).toPixels(inheritedValue);
                    } else {
                        return ((org.wellarel.html.doc.css.CssUnits.Length) v).toPixels(getFontSize());
                    }
                }
                // absolute value
                return ((org.wellarel.html.doc.css.CssUnits.Length) v).toPixels(inheritedValue);
            }
            // unknown value
            return propertyDefaultValue;
        }
    }

    /**
     * Starts from the font size, so a node without line-height gets a line as tall as its font.
     */
    public int getLineHeight() {
        int fontSize = getFontSize();
        int height = fontSize;
        org.wellarel.html.doc.css.CssUnits.Length converter = getLengthConverter("line-height");
        // A Length, or a Double that getLengthConverter turns into one, is scaled by the font
        // size; otherwise a positive integer is used, and 0, a negative or a missing value keeps
        // the font size. Both branches read only this node's own line-height.
        if (converter != null) {
            height = converter.toPixels(fontSize);
        } else {
            int lineHeight = getIntAttribute("line-height", -1, false);
            if (lineHeight > 0) {
                height = lineHeight;
            }
        }
        return height;
    }

    /**
     * An own Integer or Double is used first; a Length of either kind makes that lookup return -1,
     * so the size is then resolved against the parent's through getIntAttributeClamped. With no
     * parent the own lookup is all there is. The chosen value is cached.
     */
    public int getFontSize() {
        if (cachedFontSize > 0) {
            return cachedFontSize;
        }

        int defaultFontSize = getIntAttribute("font-size", -1, false);
        // Example: no own value and a parent of 16 gives 16; an own Length is converted with 16 as
        // its base; an own value that converts to 0 or less leaves 16.
        if (defaultFontSize < 0 && parent != null) {
            defaultFontSize = parent.getFontSize();
            int ownFontSize = getIntAttributeClamped("font-size", defaultFontSize, -1);
            if (ownFontSize > 0) {
                defaultFontSize = ownFontSize;
            }
        }
        // Example: an own value of 600 is replaced by the document's base size, and so is -1 from
        // a parentless node with no usable own value.
        if (defaultFontSize == -1 || defaultFontSize > 500) {
            defaultFontSize = getDocument().getBaseFontSize();
        }

        cachedFontSize = (short) defaultFontSize;

        return defaultFontSize;
    }

    /**
     * Own value only. A Double is swapped for a converter from the document's data cache and
     * written back into this node's current map under the same key, so later calls find a Length
     * directly; any other type gives null.
     */
    public org.wellarel.html.doc.css.CssUnits.Length getLengthConverter(String key) {
        if (attributes == null) {
            return null;
        }

        org.wellarel.html.doc.css.CssUnits.Length ret = null;
        Object val = attributes.get(key);
        if (val instanceof org.wellarel.html.doc.css.CssUnits.Length) {
            ret = (org.wellarel.html.doc.css.CssUnits.Length) val;
        } else if (val instanceof Double) {
            ret = getDocument().getDataCache().getSizeConverter((Double) val);
            attributes.put(key, ret);
        }
        return ret;
    }

    /**
     * Inherits whenever isInheritable allows, with no switch to turn that off. Only a stored
     * Double counts, so an Integer value gives defaultValue instead of being widened.
     */
    public double getDoubleAttribute(String key, double defaultValue) {
        if (attributes == null) {
            return defaultValue;
        }

        Object v = attributes.get(key);
        if (v == null) {
            if (parent != null) {
                if (isInheritable(key, parent.getType(), getType())) {
                    return parent.getDoubleAttribute(key, defaultValue);
                }
            }

            return defaultValue;
        } else {
            if (v instanceof Double) {
                return (Double) v;
            }
            return defaultValue;
        }
    }

    /**
     * Keeps box-level properties from passing to children: sizes, margins, paddings, display,
     * background colour and the four offsets. Border keys pass only for widths and only table to
     * row or row to cell (TH included), where getIntAttribute then limits them to 1. text-align
     * and vertical-align do not pass from a table to its child. Every other key, fonts, colour and
     * the anchor keys included, inherits.
     */
    private static boolean isInheritable(String key, ElementType parentContext, ElementType context) {
        if (key.equals("height")) return false;
        if (key.equals("width")) return false;
        if (key.equals("text-align") && (parentContext == TABLE)) return false;
        if (key.equals("vertical-align") && (parentContext == TABLE)) return false;
        if (key.startsWith("border")) {
            return key.endsWith("width") &&
                    (((parentContext == rowTag) &&
                            (context == cellTag || context == TH)) ||
                            ((parentContext == TABLE) &&
                                    (context == rowTag)));
        }
        if (key.startsWith("margin")) return false;
        if (key.startsWith("padding")) return false;
        if (key.equals("display")) return false;
        if (key.equals("background-color")) return false;
        if (key.equals("left") || key.equals("right") ||
                key.equals("top") || key.equals("bottom")) return false;
        return true;
    }

    public ElementType getType() {
        return type;
    }

    // ******** //

    public DomNode getChild(int index) {
        return null;
    }

    public int getChildCount() {
        return 0;
    }

    /**
     * Scans from the end, so a child present twice gives the later index; with no children, as in
     * this class, the result is -1.
     */
    public int indexOf(DomNode child) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChild(i) == child) {
                return i;
            }
        }
        return -1;
    }

    public void layout(RenderContext ctx, int availableWidth) {
    }

    /**
     * Children are painted in index order with the same x and y, and each places itself. A hidden
     * node skips its whole subtree, including children that set visibility to visible.
     */
    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (isHidden()) return;

        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).paint(x, y, clip, g);
        }
    }


    // ******* //

    protected int getBorderStyleCode(String properyName) {
        // Looked up through the inheriting getAttribute, but isInheritable blocks border style
        // keys, so only the node's own style counts. The painters treat codes above 0 as broken
        // lines and 0 or -1 as continuous ones.
        String style = this.getAttribute(properyName, null);
        if (style != null) {
            if ("dotted".equalsIgnoreCase(style)) {
                return 1;
            } else if ("dashed".equalsIgnoreCase(style)) {
                return 2;
            } else if ("double".equalsIgnoreCase(style)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns the start offsets of the dots or dashes along an edge of edgeLen pixels, each mark
     * width long, with the first at 0 and the last ending at the far end; an empty array means the
     * edge is too short. offset 0 with a width above 7 is treated as 1, which shortens the dot
     * step from three widths to two.
     */
    public static int[] computeDashPositions(int style, int width, int edgeLen, int offset) {
        // Makes the length inclusive, so a span of x1 - x0 = 20 covers 21 pixels.
        edgeLen++;
        if (offset == 0 && width > 7) {
            offset = 1;
        }
        // distance between the starts of two neighbouring dots or dashes
        int step = style == 1 ? width * (3 - offset) : (int) (width * 1.5);

        // compute number of dashes
        int count = (edgeLen + step - width) / step;
        // Example: dashes of width 8 on edgeLen 14 (15 after the increment): offset becomes 1,
        // step 12, count (15 + 12 - 8) / 12 = 1; the step is cut to 7 for two dashes, but 8 * 2 +
        // 4 + 1 = 21 > 15, so nothing is drawn.
        if (count == 1) {
            // not enough space for more then one dash
            if (width + step > edgeLen) {
                step = edgeLen - width;
                count = 2;
            }
            if (width * 2 + width / 2 + 1 > edgeLen) {
                return new int[0];
            }
        }
        // Example, dotted, width 2, edgeLen 20 (21), offset 0: step 6, count (21 + 6 - 2) / 6 = 4,
        // and the starts become 0, 6, 12 and 18.
        int[] ret = new int[count];

        // set start points
        int tail = 0;
        // The last iteration always sets tail, so tail ends as the room between the end of the
        // last mark and the end of the edge: 21 - 18 - 2 = 1 in the dotted example.
        for (int i = 0; i < count; i++) {
            ret[i] = i * step;
            if (i == count - 1 || ret[i] + width < edgeLen) {
                tail = edgeLen - ret[i] - width;
            }
        }

        // equalize gaps
        if (tail > 0) {
            // Spreads the leftover pixels one at a time: each pass moves every mark from index i
            // on by 1, starting at the last and wrapping back to the last after index 1, and never
            // moves the first mark. The dotted example becomes 0, 6, 12, 19, ending exactly at 21;
            // dashes of width 6 on 31 pixels start 0, 9, 18 with tail 7 and end as 0, 12, 25.
            for (int i = count - 1; i > 0; i--) {
                shiftPositions(ret, i);
                tail--;
                if (tail == 0) {
                    break;
                }
                if (i == 1 && tail > 0) {
                    i = count; // restart from the last position
                }
            }
        }
        return ret;
    }

    /**
     * Adds 1 to every entry from index after to the end, so only the gap just before index after
     * grows by one.
     */
    private static void shiftPositions(int[] array, int after) {
        for (int i = after; i < array.length; i++) {
            array[i] += 1;
        }
    }

    /**
     * Same as the full form with clipWidth 0, which paints all four sides without changing the
     * clip.
     */
    public void paintBorders(int startX, int startY, Graphics g, int edgePadding) {
        paintBorders(startX, startY, g, edgePadding, 0, 0);
    }

    /**
     * startX and startY are the content origin; each side painter works outward from it through
     * the padding and border widths. The edgePadding argument is not passed on: the side painters
     * receive snip instead. The clip and colour in force on entry are restored at the end.
     */
    public void paintBorders(int startX, int startY, Graphics g, int edgePadding, int clipWidth, int clipOffset) {
        // The RTF structure writer gets no borders at all.
        if (g instanceof org.wellarel.pd4ml.pdf.PdfTableGraphics) {
            return;
        }

        // Fixed colours: pickBorderColor chooses between the light and shadow shades for inset and
        // outset styles; images use black as their plain colour and everything else uses the light
        // shade.
        Color lightColor = new Color(0xECE9D8);
        Color shadowColor = new Color(0xACA899);
        Color baseColor = this instanceof ImageElement ? Color.black : new Color(0xECE9D8);
        Color leftColor = baseColor;
        Color topColor = baseColor;
        Color rightColor = baseColor;
        Color bottomColor = baseColor;

        Shape origClip = null;
        boolean clipSet = false;
        // With a positive clipWidth, the clip becomes the margin box minus a notch in the top.
        // Example: x0 0, margin-left 0, border-left 2, clipOffset 10, clipWidth 30: the notch runs
        // from x 12 to x 42 and from the box top down to contentTop; the eight points trace the
        // top edge to the notch, down, across, up, on to the right edge, down and back along the
        // bottom.
        if (clipWidth > 0) {
            // x0 and y0 are the outer margin edge, reached by stepping back from the content
            // origin through padding, border and margin.
            int x0 = startX - getPaddingLeft() - getBorderLeftWidth() - getMarginLeft();
            int y0 = startY - getPaddingTop() - getBorderTopWidth() - getMarginTop();
            int x1 = x0 + getBoxWidth();
            int y1 = y0 + getBoxHeight();
            int contentTop = y0 + getMarginTop() + getBorderTopWidth() + getPaddingTop();
            int gapStart = clipOffset + (getMarginLeft() + getBorderLeftWidth());
            int[] xArr = new int[]{x0, x0 + gapStart, x0 + gapStart, x0 + gapStart + clipWidth,
                    x0 + gapStart + clipWidth, x1, x1, x0};
            int[] yArr = new int[]{y0, y0, contentTop, contentTop, y0, y0, y1, y1};
            Shape s = new Polygon(xArr, yArr, 8);
            origClip = g.getClip();
            clipSet = true;
            g.setClip(s);
        }

        // snip reaches the side painters as edgePadding: 1 on screen, 0 on the PDF device. It
        // widens 1 px dots and dashes by one pixel, starts them one pixel in from the far end, is
        // the offset given to computeDashPositions, and chooses square small dots for width 2.
        int snip = 1;
        if (g instanceof org.wellarel.pd4ml.pdf.PD4Device) {
            snip = 0;
            // Tables on the PDF device paint from currentY rather than from the given y.
            if (getType() == TABLE) {
                startY = ((TableElement) this).currentY;
            }
        }

        boolean fatSpaceBorder = false;
        if (this instanceof TableCellElement) {
            fatSpaceBorder = true;
        }

        Color originalColor = g.getColor();

        // solid borders are painted first, styled ones over them
        int borderLeftCode = getBorderStyleCode("border-left-style");
        int borderTopCode = getBorderStyleCode("border-top-style");
        int borderRightCode = getBorderStyleCode("border-right-style");
        int borderBottomCode = getBorderStyleCode("border-bottom-style");
        // Codes 0 and -1 (solid and double) come first, then dotted and dashed sides in the order
        // left, right, top, bottom, so their marks lie over any solid corner they share.
        if (borderLeftCode <= 0) {
            paintLeftBorder(startX, startY, g, lightColor, shadowColor, leftColor, snip, fatSpaceBorder);
        }
        if (borderTopCode <= 0) {
            paintTopBorder(startX, startY, g, lightColor, shadowColor, topColor, snip, fatSpaceBorder);
        }
        if (borderRightCode <= 0) {
            paintRightBorder(startX, startY, g, lightColor, shadowColor, rightColor, snip, fatSpaceBorder);
        }
        if (borderBottomCode <= 0) {
            paintBottomBorder(startX, startY, g, lightColor, shadowColor, bottomColor, snip, fatSpaceBorder);
        }
        if (borderLeftCode > 0) {
            paintLeftBorder(startX, startY, g, lightColor, shadowColor, leftColor, snip, fatSpaceBorder);
        }
        if (borderRightCode > 0) {
            paintRightBorder(startX, startY, g, lightColor, shadowColor, rightColor, snip, fatSpaceBorder);
        }
        if (borderTopCode > 0) {
            paintTopBorder(startX, startY, g, lightColor, shadowColor, topColor, snip, fatSpaceBorder);
        }
        if (borderBottomCode > 0) {
            paintBottomBorder(startX, startY, g, lightColor, shadowColor, bottomColor, snip, fatSpaceBorder);
        }

        if (clipSet) {
            g.setClip(origClip);
        }
        // The colour is put back whatever the side painters left set.
        g.setColor(originalColor);
    }

    /**
     * Bottom side: an outset style takes the shadow shade and an inset style the light one, the
     * reverse of top and left. The colour comes from border-bottom-color, else for a cell from the
     * table's bordercolor (the cell's grandparent, so a cell must sit in a row inside a table),
     * for a table from its own bordercolor, else from the picked shade. Nothing is drawn when the
     * width is 0 or no colour results.
     */
    private void paintBottomBorder(int startX, int startY, Graphics g, Color lightColor, Color shadowColor,
                                   Color baseColor, int edgePadding, boolean fatSpaceBorder) {
        if (getBorderBottomWidth() > 0) {
            Color bottomColor = pickBorderColor(shadowColor, lightColor, baseColor, "border-bottom-style");
            Color bc = getColorAttribute("border-bottom-color", (Color) null, false);
            if (bc == null) {
                if (this instanceof TableCellElement) {
                    bc = getParent().getParent().getColorAttribute("bordercolor", bottomColor, false);
                } else if (this instanceof TableElement) {
                    bc = getColorAttribute("bordercolor", bottomColor, false);
                } else {
                    bc = bottomColor;
                }
            }

            // The content height places the edge: y = startY + height + padding-bottom is the
            // first row below the padding.
            int b_height = getContentHeight();
            // On the PDF device, a table's bottom border uses blockHeight and shifts the
            // printable area by the offset plus the border width. The matching shift back at the
            // end runs even when no colour was found, and the two must stay paired.
            if (g instanceof org.wellarel.pd4ml.pdf.PD4Device && this instanceof TableElement) {
                b_height = ((TableElement) this).blockHeight;
                ((org.wellarel.pd4ml.pdf.PD4Device) g).modifyPrintableArea(
                        getMarginBottom() + getBorderBottomWidth());
            }
            int borderStyle = getBorderStyleCode("border-bottom-style");
            if (bc != null) {
                g.setColor(bc);
                if (getBorderBottomWidth() == 1) {
                    int x0 = startX - getPaddingLeft() - getBorderLeftWidth();
                    int x1 = startX + getContentWidth() + getPaddingRight() + getBorderRightWidth() - 1;
                    int y = startY + b_height + getPaddingBottom();
                    if (borderStyle > 0) {
                        // border dots
                        int dotBoxSize = 4;
                        int width = (x1 - x0 + 1) + dotBoxSize - getBorderBottomWidth() - edgePadding;
                        int margin = width % dotBoxSize;
                        // Walks leftward from the right end in steps of 4, plus 1 on the first
                        // margin steps, so the marks spread over the whole span. Example: x0 0, x1
                        // 19, edgePadding 1: width 22, margin 2, marks at 18, 13, 8, 4 and 0, each
                        // 2 px wide and 1 px high.
                        for (int x = x1 - edgePadding; x >= x0; x -= dotBoxSize + ((margin--) < 1 ? 0 : 1)) {
                            // Style 2 fills rectangles and style 1 fills ovals in the same boxes.
                            if (borderStyle == 2) {
                                g.fillRect(x, y, getBorderBottomWidth() + edgePadding, getBorderBottomWidth());
                            } else {
                                g.fillOval(x, y, getBorderBottomWidth() + edgePadding, getBorderBottomWidth());
                            }
                        }
                    } else {
                        g.drawLine(x0, y, x1, y);
                    }
                } else {
                    // width > 1
                    if (borderStyle > 0) {
                        int x0 = startX - getPaddingLeft() - getBorderLeftWidth();
                        int x1 = startX + getContentWidth() + getPaddingRight() + getBorderRightWidth() - 1;
                        int y = startY + b_height + getPaddingBottom();
                        int width = getBorderBottomWidth();
                        // Dashes are passed twice the border width as their length and dots the
                        // width itself; the positions are offsets from x0 along the x1 - x0 span.
                        int[] positions = computeDashPositions(borderStyle, ((borderStyle == 1) ? width : width * 2),
                                x1 - x0, edgePadding);
                        for (int i = 0; i < positions.length; i++) {
                            if (borderStyle == 1) {
                                // dots
                                if (edgePadding == 1 && width == 2) {
                                    // small dot
                                    g.fillRect(x0 + positions[i], y, width, width);
                                } else {
                                    // large dot
                                    g.fillOval(x0 + positions[i], y, width, width);
                                }
                            } else {
                                // dashed case
                                g.fillRect(x0 + positions[i], y, width * 2, width);
                            }
                        }
                    } else {
                        // Solid wide border as a trapezoid: the outer edge runs the full
                        // border-box width and the inner edge is shortened by the left and right
                        // widths, so the corners meet the side borders on a diagonal. Example:
                        // startX 100, content width 200, paddings 0, left 2, right 4: outer x 98
                        // to 304, inner x 300 back to 100.
                        int[] xPoints = new int[4];
                        int[] yPoints = new int[4];
                        xPoints[0] = startX - getPaddingLeft() - getBorderLeftWidth();
                        xPoints[1] = startX + getContentWidth() + getPaddingRight() + getBorderRightWidth();
                        xPoints[2] = xPoints[1] - getBorderRightWidth();
                        xPoints[3] = xPoints[0] + getBorderLeftWidth();
                        yPoints[0] = startY + b_height + getPaddingBottom() + getBorderBottomWidth();
                        yPoints[1] = yPoints[0];
                        yPoints[2] = yPoints[0] - getBorderBottomWidth();
                        yPoints[3] = yPoints[2];
                        // Code -1 (double) draws only the outer and inner edge lines, leaving the
                        // band between them unpainted.
                        if (borderStyle == 0) {
                            g.fillPolygon(xPoints, yPoints, 4);
                        } else {
                            g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
                            g.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
                        }
                    }
                }
            }

            if (this instanceof TableElement && g instanceof org.wellarel.pd4ml.pdf.PD4Device) {
                int nip = ((TableElement) this).blockHeight;
                ((org.wellarel.pd4ml.pdf.PD4Device) g).modifyPrintableArea(
                        -getBorderBottomWidth() - getMarginBottom());
            }
        }
    }

    /**
     * Right side, the mirror of bottom: the same colour lookup with outset taking the shadow
     * shade. On the PDF device a table uses blockHeight instead of its content height, here
     * without changing the printable area.
     */
    private void paintRightBorder(int startX, int startY, Graphics g, Color lightColor, Color shadowColor,
                                  Color baseColor, int edgePadding, boolean fatSpaceBorder) {
        if (getBorderRightWidth() > 0) {
            Color rightColor = pickBorderColor(shadowColor, lightColor, baseColor, "border-right-style");
            Color bc = getColorAttribute("border-right-color", (Color) null, false);
            int b_height = getContentHeight();
            if (g instanceof org.wellarel.pd4ml.pdf.PD4Device && this instanceof TableElement) {
                b_height = ((TableElement) this).blockHeight;
            }

            if (bc == null) {
                if (this instanceof TableCellElement) {
                    bc = getParent().getParent().getColorAttribute("bordercolor", rightColor, false);
                } else if (this instanceof TableElement) {
                    bc = getColorAttribute("bordercolor", rightColor, false);
                } else {
                    bc = rightColor;
                }
            }

            int borderStyle = getBorderStyleCode("border-right-style");
            if (bc != null) {
                g.setColor(bc);
                if (getBorderRightWidth() == 1) {
                    // x is the first column right of the right padding; y0 and y1 cover the full
                    // border-box height, so this side draws the corners it shares with top and
                    // bottom.
                    int x = startX + getContentWidth() + getPaddingRight();
                    int y0 = startY - getPaddingTop() - getBorderTopWidth();
                    int y1 = startY + b_height + getPaddingBottom() + getBorderBottomWidth() - 1;
                    if (borderStyle > 0) {
                        // border dots
                        int dotBoxSize = 4;
                        int width = (y1 - y0 + 1) + dotBoxSize - getBorderRightWidth() - edgePadding;
                        int margin = width % dotBoxSize;
                        // Same stepping as the bottom border, walking upward from the lower end.
                        for (int y = y1 - edgePadding; y >= y0; y -= dotBoxSize + ((margin--) < 1 ? 0 : 1)) {
                            if (borderStyle == 2) {
                                g.fillRect(x, y, getBorderRightWidth(), getBorderRightWidth() + edgePadding);
                            } else {
                                g.fillOval(x, y, getBorderRightWidth(), getBorderRightWidth() + edgePadding);
                            }
                        }
                    } else {
                        g.drawLine(x, y0, x, y1);
                    }
                } else {
                    // width > 1
                    if (borderStyle > 0) {
                        int x = startX + getContentWidth() + getPaddingRight();
                        int y0 = startY - getPaddingTop() - getBorderTopWidth();
                        int y1 = startY + b_height + getPaddingBottom() + getBorderBottomWidth() - 1;
                        int width = getBorderRightWidth();
                        int[] positions = computeDashPositions(borderStyle, (borderStyle == 1) ? width : width * 2,
                                y1 - y0, edgePadding);
                        for (int i = 0; i < positions.length; i++) {
                            if (borderStyle == 1) {
                                // dots
                                if (edgePadding == 1 && width == 2) {
                                    // small dot
                                    g.fillRect(x, y0 + positions[i], width, width);
                                } else {
                                    // large dot
                                    g.fillOval(x, y0 + positions[i], width, width);
                                }
                            } else {
                                // dashed case
                                g.fillRect(x, y0 + positions[i], width, width * 2);
                            }
                        }
                    } else {
                        // Trapezoid whose outer vertical edge spans the full border-box height and
                        // whose inner edge is shortened by the top and bottom widths.
                        int[] xPoints = new int[4];
                        int[] yPoints = new int[4];
                        xPoints[0] = startX + getContentWidth() + getPaddingRight() + getBorderRightWidth();
                        xPoints[1] = xPoints[0];
                        xPoints[2] = xPoints[1] - getBorderRightWidth();
                        xPoints[3] = xPoints[2];
                        yPoints[0] = startY - getPaddingTop() - getBorderTopWidth();
                        yPoints[1] = startY + b_height + getPaddingBottom() + getBorderBottomWidth();
                        yPoints[2] = yPoints[1] - getBorderBottomWidth();
                        yPoints[3] = yPoints[0] + getBorderTopWidth();
                        if (borderStyle == 0) {
                            g.fillPolygon(xPoints, yPoints, 4);
                        } else {
                            g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
                            g.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Top side: an outset style takes the light shade. Its position needs no content height, so
     * there is no blockHeight branch for PDF tables here; y is the outer top edge of the border.
     */
    private void paintTopBorder(int startX, int startY, Graphics g, Color lightColor, Color shadowColor,
                                Color baseColor, int edgePadding, boolean fatSpaceBorder) {
        if (getBorderTopWidth() > 0) {
            Color topColor = pickBorderColor(lightColor, shadowColor, baseColor, "border-top-style");
            Color bc = getColorAttribute("border-top-color", (Color) null, false);
            if (bc == null) {
                if (this instanceof TableCellElement) {
                    bc = getParent().getParent().getColorAttribute("bordercolor", topColor, false);
                } else if (this instanceof TableElement) {
                    bc = getColorAttribute("bordercolor", topColor, false);
                } else {
                    bc = topColor;
                }
            }

            int borderStyle = getBorderStyleCode("border-top-style");
            if (bc != null) {
                g.setColor(bc);
                if (getBorderTopWidth() == 1) {
                    int x0 = startX - getPaddingLeft() - getBorderLeftWidth();
                    int x1 = startX + getContentWidth() + getPaddingRight() + getBorderRightWidth() - 1;
                    int y = startY - getPaddingTop() - getBorderTopWidth();
                    if (borderStyle > 0) {
                        // border dots
                        int dotBoxSize = 4;
                        int width = (x1 - x0 + 1) + dotBoxSize - getBorderTopWidth() - edgePadding;
                        int margin = width % dotBoxSize;
                        // Marks step leftward from x1 less edgePadding, as on the bottom side.
                        for (int x = x1 - edgePadding; x >= x0; x -= dotBoxSize + ((margin--) < 1 ? 0 : 1)) {
                            if (borderStyle == 2) {
                                g.fillRect(x, y, getBorderTopWidth() + edgePadding, getBorderTopWidth());
                            } else {
                                g.fillOval(x, y, getBorderTopWidth() + edgePadding, getBorderTopWidth());
                            }
                        }
                    } else {
                        g.drawLine(x0, y, x1, y);
                    }
                } else {
                    // width > 1
                    if (borderStyle > 0) {
                        int x0 = startX - getPaddingLeft() - getBorderLeftWidth();
                        int x1 = startX + getContentWidth() + getPaddingRight() + getBorderRightWidth() - 1;
                        int y = startY - getPaddingTop() - getBorderTopWidth();
                        int width = getBorderTopWidth();
                        int[] positions = computeDashPositions(borderStyle, (borderStyle == 1) ? width : width * 2,
                                x1 - x0, edgePadding);
                        for (int i = 0; i < positions.length; i++) {
                            if (borderStyle == 1) {
                                // dots
                                if (edgePadding == 1 && width == 2) {
                                    // small dot
                                    g.fillRect(x0 + positions[i], y, width, width);
                                } else {
                                    // large dot
                                    g.fillOval(x0 + positions[i], y, width, width);
                                }
                            } else {
                                // dashed case
                                g.fillRect(x0 + positions[i], y, width * 2, width);
                            }
                        }
                    } else {
                        // Outer edge on top at full width, inner edge below it shortened by the
                        // left and right widths.
                        int[] xPoints = new int[4];
                        int[] yPoints = new int[4];
                        xPoints[0] = startX - getPaddingLeft() - getBorderLeftWidth();
                        xPoints[1] = startX + getContentWidth() + getPaddingRight() + getBorderRightWidth();
                        xPoints[2] = xPoints[1] - getBorderRightWidth();
                        xPoints[3] = xPoints[0] + getBorderLeftWidth();
                        yPoints[0] = startY - getPaddingTop() - getBorderTopWidth();
                        yPoints[1] = yPoints[0];
                        yPoints[2] = yPoints[0] + getBorderTopWidth();
                        yPoints[3] = yPoints[2];
                        if (borderStyle == 0) {
                            g.fillPolygon(xPoints, yPoints, 4);
                        } else {
                            g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
                            g.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Left side: an outset style takes the light shade, and a table on the PDF device again uses
     * blockHeight as its height.
     */
    private void paintLeftBorder(int startX, int startY, Graphics g, Color lightColor, Color shadowColor,
                                 Color baseColor, int edgePadding, boolean fatSpaceBorder) {
        if (getBorderLeftWidth() > 0) {
            Color leftColor = pickBorderColor(lightColor, shadowColor, baseColor, "border-left-style");
            Color bc = getColorAttribute("border-left-color", (Color) null, false);
            int b_height = getContentHeight();
            if (g instanceof org.wellarel.pd4ml.pdf.PD4Device && this instanceof TableElement) {
                b_height = ((TableElement) this).blockHeight;
            }

            if (bc == null) {
                if (this instanceof TableCellElement) {
                    bc = getParent().getParent().getColorAttribute("bordercolor", leftColor, false);
                } else if (this instanceof TableElement) {
                    bc = getColorAttribute("bordercolor", leftColor, false);
                } else {
                    bc = leftColor;
                }
            }

            int borderStyle = getBorderStyleCode("border-left-style");
            if (bc != null) {
                g.setColor(bc);
                if (getBorderLeftWidth() == 1) {
                    int x = startX - getPaddingLeft() - getBorderLeftWidth();
                    int y0 = startY - getPaddingTop() - getBorderTopWidth();
                    // The continuous 1 px line stops above the bottom border, while the dotted
                    // path below adds the bottom width so its marks reach the outer corner.
                    int y1 = startY + b_height + getPaddingBottom() - 1;
                    if (borderStyle > 0) {
                        // border dots
                        y1 = y1 + getBorderBottomWidth();
                        int dotBoxSize = 4;
                        int width = (y1 - y0 + 1) + dotBoxSize - getBorderLeftWidth() - edgePadding;
                        int margin = width % dotBoxSize;
                        for (int y = y1 - edgePadding; y >= y0; y -= dotBoxSize + ((margin--) < 1 ? 0 : 1)) {
                            if (borderStyle == 2) {
                                g.fillRect(x, y, getBorderLeftWidth(), getBorderLeftWidth() + edgePadding);
                            } else {
                                g.fillOval(x, y, getBorderLeftWidth(), getBorderLeftWidth() + edgePadding);
                            }
                        }
                    } else {
                        g.drawLine(x, y0, x, y1);
                    }
                } else {
                    // width > 1
                    if (borderStyle > 0) {
                        int x = startX - getPaddingLeft() - getBorderLeftWidth();
                        int y0 = startY - getPaddingTop() - getBorderTopWidth();
                        int y1 = startY + b_height + getPaddingBottom() - 1 + getBorderBottomWidth();
                        int width = getBorderLeftWidth();
                        int[] positions = computeDashPositions(borderStyle, (borderStyle == 1) ? width : width * 2,
                                y1 - y0, edgePadding);
                        for (int i = 0; i < positions.length; i++) {
                            if (borderStyle == 1) {
                                // dots
                                if (edgePadding == 1 && width == 2) {
                                    // small dot
                                    g.fillRect(x, y0 + positions[i], width, width);
                                } else {
                                    // large dot
                                    g.fillOval(x, y0 + positions[i], width, width);
                                }
                            } else {
                                // dashed case
                                g.fillRect(x, y0 + positions[i], width, width * 2);
                            }
                        }
                    } else {
                        int[] xPoints = new int[4];
                        int[] yPoints = new int[4];
                        // Outer edge at startX - padding-left - border width, inner edge at startX
                        // - padding-left. The inner edge runs from startY - padding-top down to
                        // the bottom of the padding; the last point gets there by taking the
                        // content height and both paddings off yPoints[2].
                        xPoints[0] = startX - getPaddingLeft() - getBorderLeftWidth();
                        xPoints[1] = xPoints[0];
                        xPoints[2] = startX - getPaddingLeft();
                        xPoints[3] = xPoints[2];
                        yPoints[0] = startY - getPaddingTop() - getBorderTopWidth();
                        yPoints[1] = yPoints[0] + getPaddingTop() + getBorderTopWidth() + b_height + getPaddingBottom() + getBorderBottomWidth();
                        yPoints[2] = yPoints[1] - getBorderBottomWidth();
                        yPoints[3] = yPoints[2] - b_height - getPaddingTop() - getPaddingBottom();
                        if (borderStyle == 0) {
                            g.fillPolygon(xPoints, yPoints, 4);
                        } else {
                            g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
                            g.drawLine(xPoints[2], yPoints[2], xPoints[3], yPoints[3]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the node's own style counts, since border styles are not inheritable. Without one,
     * cells default to inset and tables to outset, and other nodes return defaultColor at once;
     * groove, solid or any other value also gives defaultColor. The callers pass the light and
     * shadow shades in opposite order for top and left than for bottom and right.
     */
    private Color pickBorderColor(Color outsetColor, Color insetColor, Color defaultColor, String borderStyleName) {
        Color borderColor;
        String borderStyle = this.getAttribute(borderStyleName, null);
        if (borderStyle == null) {
            if (this instanceof TableCellElement) {
                borderStyle = "inset";
            } else if (this instanceof TableElement) {
                borderStyle = "outset";
            } else {
                return defaultColor;
            }
        }
        if (borderStyle.equalsIgnoreCase("inset")) {
            borderColor = insetColor;
        } else {
            if (borderStyle.equalsIgnoreCase("outset")) {
                borderColor = outsetColor;
            } else {
                borderColor = defaultColor;
            }
        }
        return borderColor;
    }

    /**
     * The four edge tests answer false in this class; resolveBoxModel adds 8, 4, 2 and 1 to
     * borderCont for top, bottom, left and right when they answer true.
     */
    boolean isTopEdge() {
        return false;
    }

    boolean isLeftEdge() {
        return false;
    }

    boolean isBottomEdge() {
        return false;
    }

    boolean isRightEdge() {
        return false;
    }

    /**
     * Turns style into margins, border widths and paddings through the setters. Cells and rows get
     * no margins; cells and tables derive border widths from the HTML table attributes
     * (table-border, frame, rules) as well as CSS, and all other nodes use CSS only. Padding is
     * resolved only when upper is false.
     */
    public void resolveBoxModel(DomNode ancestor, boolean upper) {
        // The font size is the base that absolute Lengths convert against for top and bottom
        // margins, and for left and right margins outside blocks.
        int percentageBase = getFontSize();
        boolean rightPaddingFound = false;

        if (!(this instanceof TableCellElement || this instanceof Row)) {

            // Both horizontal margins must be auto to centre; a String such as auto converts to 0
            // in the margin lookups below.
            if ("auto".equalsIgnoreCase(getAttribute("margin-left", null)) &&
                    "auto".equalsIgnoreCase(getAttribute("margin-right", null))) {
                setCentered(true);
            }

            // For a block with a parent, left and right margins convert against the parent's width
            // instead; a parent without a positive width falls back to the font size.
            int defCm = percentageBase;
            if (this instanceof BlockElement) {
                if (((BlockElement) this).getParent() != null) {
                    defCm = ((BlockElement) this).getParent().getWidth();
                    if (defCm <= 0) defCm = percentageBase;
                }
            }
            setMarginLeft(getIntAttributeClamped("margin-left", defCm, 0));
            setMarginTop(getIntAttributeClamped("margin-top", percentageBase, 0));
            setMarginRight(getIntAttributeClamped("margin-right", defCm, 0));
            setMarginBottom(getIntAttributeClamped("margin-bottom", percentageBase, 0));

            // List-like containers take their indent as a margin: in RTL, padding-right (own
            // value, default 40) or plain 40 becomes margin-right; in LTR, padding-left becomes
            // margin-left only when given, otherwise the margin from above stays.
            // rightPaddingFound then keeps that padding from being applied again below.
            if (type == UL ||
                    type == OL ||
                    type == DIR ||
                    type == MENU ||
                    type == DD) {
                if (isRtl()) {
                    if (getAttribute("padding-right", null) != null) {
                        setMarginRight(getIntAttribute("padding-right", 40, false));
                        rightPaddingFound = true;
                    } else {
                        setMarginRight(40);
                    }
                } else {
                    if (getAttribute("padding-left", null) != null) {
                        setMarginLeft(getIntAttribute("padding-left", 40, false));
                        rightPaddingFound = true;
                    }
                }
            }

        }

        // Cells read the table attributes from their grandparent, so a cell's parent must be a row
        // whose parent is the table. A missing table-border reads -1, meaning unset, while an
        // explicit 0 skips the whole frame and rules step.
        if (this instanceof TableCellElement) {
            int borderW = getParent().getParent().getIntAttribute("table-border", -1, false);
            String rules = getParent().getParent().getAttribute("rules", (String) null, false);

            if (borderW != 0) {
                String frame = getParent().getParent().getAttribute("frame", (String) null, false);
                // A positive table-border alone implies rules all and frame box.
                if (rules == null && borderW > 0) {
                    rules = "all";
                }
                if (frame == null && borderW > 0) {
                    frame = "box";
                }

                int borderCont = 0;
                int borderDisp = 0;
                if (isTopEdge()) {
                    borderCont = borderCont + 8;
                }
                if (isBottomEdge()) {
                    borderCont = borderCont + 4;
                }
                if (isLeftEdge()) {
                    borderCont = borderCont + 2;
                }
                if (isRightEdge()) {
                    borderCont = borderCont + 1;
                }
                // An unrecognised frame leaves borderDisp at 0; box or border also imply rules all
                // when none was given.
                if (frame != null) {
                    if ("above".equalsIgnoreCase(frame)) {
                        borderDisp = 4;
                    } else if ("below".equalsIgnoreCase(frame)) {
                        borderDisp = 1;
                    } else if ("hsides".equalsIgnoreCase(frame)) {
                        borderDisp = 5;
                    } else if ("vsides".equalsIgnoreCase(frame)) {
                        borderDisp = 10;
                    } else if ("lhs".equalsIgnoreCase(frame)) {
                        borderDisp = 8;
                    } else if ("rhs".equalsIgnoreCase(frame)) {
                        borderDisp = 2;
                    } else if ("void".equalsIgnoreCase(frame)) {
                        borderDisp = 0;
                    } else if ("box".equalsIgnoreCase(frame) || "border".equalsIgnoreCase(frame)) {
                        borderDisp = 15;
                        if (rules == null) {
                            rules = "all";
                        }
                    }
                    // A frame that shows any side turns an unset border width into 1.
                    if (borderW < 0 && borderDisp > 0) {
                        borderW = 1;
                    }
                }
                // Example: a table with rules all and no table-border: borderW goes from -1 to 1,
                // so the sides below are not forced to 0 even when their style is none.
                if (borderW < 0 && rules != null && "all".equalsIgnoreCase(rules)) {
                    borderW = 1;
                }

                // (borderCont & 5) ^ 5 sets the bits of 5 that borderCont lacks, and borderCont ^
                // 15 every bit it lacks. Example with all four edge tests false (borderCont 0):
                // rows gives 5, so top and bottom get at least 1 px and left and right 0; cols
                // gives 10; all gives 15; none gives 0.
                if (rules != null) {
                    if ("none".equalsIgnoreCase(rules)) {
                        applyRules(borderCont & borderDisp);
                    } else if ("rows".equalsIgnoreCase(rules)) {
                        applyRules((borderCont & borderDisp) |
                                (borderCont & 5) ^ 5);
                    } else if ("cols".equalsIgnoreCase(rules)) {
                        applyRules((borderCont & borderDisp) |
                                (borderCont & 10) ^ 10);
                    } else if ("all".equalsIgnoreCase(rules)) {
                        // With rules all and no frame, every side is shown unless frame is
                        // explicitly void.
                        if (borderDisp == 0 && !"void".equalsIgnoreCase(frame)) {
                            borderDisp = 15;
                        }
                        applyRules((borderCont & borderDisp) | (borderCont ^ 15));
                    } else if ("groups".equalsIgnoreCase(rules)) {
                    }
                } else if (borderDisp > 0) {
                    applyRules((borderCont & borderDisp));
                }
            }

            // Per side: a transparent colour counts as style none. The side is zeroed only when
            // the table has no positive border width and the style is none or hidden; otherwise
            // the cell's own width attribute wins with the applyRules result as fallback, and a
            // side left at 0 with no width attribute of its own becomes 4 unless rules is none.
            Color c = getColorAttribute("border-left-color", (Color) null, false);
            String st = getAttribute("border-left-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if (borderW <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                setBorderLeftWidth(0);
            } else {
                int width = getIntAttribute("border-left-width", getBorderLeftWidth(), false);
                // Example: a side that applyRules set to 1 stays 1; a side that ended at 0 with no
                // border-left-width of its own becomes 4.
                if (width == 0 && getAttributes() != null && getAttributes().get("border-left-width") == null &&
                        !"none".equalsIgnoreCase(rules)) {
                    width = 4;
                }
                setBorderLeftWidth(width);
            }

            c = getColorAttribute("border-top-color", (Color) null, false);
            st = getAttribute("border-top-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if (borderW <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                setBorderTopWidth(0);
            } else {
                int width = getIntAttribute("border-top-width", getBorderTopWidth(), false);
                if (width == 0 && getAttributes() != null && getAttributes().get("border-top-width") == null &&
                        !"none".equalsIgnoreCase(rules)) {
                    width = 4;
                }
                setBorderTopWidth(width);
            }

            c = getColorAttribute("border-right-color", (Color) null, false);
            st = getAttribute("border-right-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if (borderW <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                setBorderRightWidth(0);
            } else {
                int width = getIntAttribute("border-right-width", getBorderRightWidth(), false);
                if (width == 0 && getAttributes() != null && getAttributes().get("border-right-width") == null &&
                        !"none".equalsIgnoreCase(rules)) {
                    width = 4;
                }
                setBorderRightWidth(width);
            }

            c = getColorAttribute("border-bottom-color", (Color) null, false);
            st = getAttribute("border-bottom-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if (borderW <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                setBorderBottomWidth(0);
            } else {
                int width = getIntAttribute("border-bottom-width", getBorderBottomWidth(), false);
                if (width == 0 && getAttributes() != null && getAttributes().get("border-bottom-width") == null &&
                        !"none".equalsIgnoreCase(rules)) {
                    width = 4;
                }
                setBorderBottomWidth(width);
            }
        } else if (this instanceof TableElement) {
            // The same attribute is read twice with different defaults: borderW is -1 when
            // table-border is missing and tableBorder is 0, so borderW can tell a missing value
            // from an explicit 0.
            int borderW = getIntAttribute("table-border", -1, false);
            int tableBorder = getIntAttribute("table-border", 0, false);
            String frame = getAttribute("frame", (String) null, false);
            String rules = getAttribute("rules", (String) null, false);

            // With no frame, a positive border or rules all imply box.
            if (frame == null) {
                if (borderW > 0 || "all".equalsIgnoreCase(rules)) {
                    frame = "box";
                }
            }

            // First pass: a positive table-border is the default width of each side, overridden by
            // the table's own border width; without one, a side whose style is none or hidden, or
            // whose colour is transparent, is zeroed.
            Color c = getColorAttribute("border-left-color", (Color) null, false);
            String st = getAttribute("border-left-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if (tableBorder <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                setBorderLeftWidth(0);
            } else {
                setBorderLeftWidth(getIntAttribute("border-left-width", tableBorder > 0 ? tableBorder : getBorderLeftWidth(), false));
            }

            c = getColorAttribute("border-top-color", (Color) null, false);
            st = getAttribute("border-top-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if (tableBorder <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                setBorderTopWidth(0);
            } else {
                setBorderTopWidth(getIntAttribute("border-top-width", tableBorder > 0 ? tableBorder : getBorderTopWidth(), false));
            }

            c = getColorAttribute("border-right-color", (Color) null, false);
            st = getAttribute("border-right-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if (tableBorder <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                setBorderRightWidth(0);
            } else {
                setBorderRightWidth(getIntAttribute("border-right-width", tableBorder > 0 ? tableBorder : getBorderRightWidth(), false));
            }

            c = getColorAttribute("border-bottom-color", (Color) null, false);
            st = getAttribute("border-bottom-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if (tableBorder <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                setBorderBottomWidth(0);
            } else {
                setBorderBottomWidth(getIntAttribute("border-bottom-width", tableBorder > 0 ? tableBorder : getBorderBottomWidth(), false));
            }

            // Second pass, only when table-border is not 0 and a frame is known: applyRules keeps
            // the framed sides at 1 px or more and zeroes the rest, then each side rereads its own
            // width with the applyRules result as default. Example: table-border 2, frame above:
            // the first pass sets every side to 2; applyRules(4) keeps the top at 2 and zeroes the
            // others, which stay 0 unless they carry their own width.
            if (borderW != 0 && frame != null) {
                if ("void".equalsIgnoreCase(frame)) {
                    applyRules(0);
                } else if ("above".equalsIgnoreCase(frame)) {
                    applyRules(4);
                } else if ("below".equalsIgnoreCase(frame)) {
                    applyRules(1);
                } else if ("hsides".equalsIgnoreCase(frame)) {
                    applyRules(5);
                } else if ("vsides".equalsIgnoreCase(frame)) {
                    applyRules(10);
                } else if ("lhs".equalsIgnoreCase(frame)) {
                    applyRules(8);
                } else if ("rhs".equalsIgnoreCase(frame)) {
                    applyRules(2);
                } else if ("box".equalsIgnoreCase(frame) || "border".equalsIgnoreCase(frame)) {
                    applyRules(15);
                    // Box or border turn a missing table-border into 1, so the reread below does
                    // not zero the sides because of their style.
                    if (borderW < 0) {
                        borderW = 1;
                    }
                }

                c = getColorAttribute("border-left-color", (Color) null, false);
                st = getAttribute("border-left-style", "none", false);
                if (c != null && c.getAlpha() == 0) {
                    st = "none";
                }
                if (borderW <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                    setBorderLeftWidth(0);
                } else {
                    setBorderLeftWidth(getIntAttribute("border-left-width", getBorderLeftWidth(), false));
                }

                c = getColorAttribute("border-top-color", (Color) null, false);
                st = getAttribute("border-top-style", "none", false);
                if (c != null && c.getAlpha() == 0) {
                    st = "none";
                }
                if (borderW <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                    setBorderTopWidth(0);
                } else {
                    setBorderTopWidth(getIntAttribute("border-top-width", getBorderTopWidth(), false));
                }

                c = getColorAttribute("border-right-color", (Color) null, false);
                st = getAttribute("border-right-style", "none", false);
                if (c != null && c.getAlpha() == 0) {
                    st = "none";
                }
                if (borderW <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                    setBorderRightWidth(0);
                } else {
                    setBorderRightWidth(getIntAttribute("border-right-width", getBorderRightWidth(), false));
                }

                c = getColorAttribute("border-bottom-color", (Color) null, false);
                st = getAttribute("border-bottom-style", "none", false);
                if (c != null && c.getAlpha() == 0) {
                    st = "none";
                }
                if (borderW <= 0 && ("none".equals(st) || "hidden".equals(st))) {
                    setBorderBottomWidth(0);
                } else {
                    setBorderBottomWidth(getIntAttribute("border-bottom-width", getBorderBottomWidth(), false));
                }
            }
        } else {
            // Ordinary nodes: a side has width only with an own style other than none or hidden
            // and a colour that is not transparent; a width with no style gives 0, and the width
            // itself is not inherited.
            Color c = getColorAttribute("border-left-color", (Color) null, false);
            String st = getAttribute("border-left-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if ("none".equals(st) || "hidden".equals(st)) {
                setBorderLeftWidth(0);
            } else {
                setBorderLeftWidth(getIntAttribute("border-left-width", 0, false));
            }

            c = getColorAttribute("border-top-color", (Color) null, false);
            st = getAttribute("border-top-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if ("none".equals(st) || "hidden".equals(st)) {
                setBorderTopWidth(0);
            } else {
                setBorderTopWidth(getIntAttribute("border-top-width", 0, false));
            }

            c = getColorAttribute("border-right-color", (Color) null, false);
            st = getAttribute("border-right-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if ("none".equals(st) || "hidden".equals(st)) {
                setBorderRightWidth(0);
            } else {
                setBorderRightWidth(getIntAttribute("border-right-width", 0, false));
            }

            c = getColorAttribute("border-bottom-color", (Color) null, false);
            st = getAttribute("border-bottom-style", "none", false);
            if (c != null && c.getAlpha() == 0) {
                st = "none";
            }
            if ("none".equals(st) || "hidden".equals(st)) {
                setBorderBottomWidth(0);
            } else {
                setBorderBottomWidth(getIntAttribute("border-bottom-width", 0, false));
            }
        }

        // Padding is left alone for upper calls (layout and tables); otherwise each side reads its
        // value with the current padding as default. For list containers the side already turned
        // into a margin is skipped.
        if (!upper) {
            if (!(rightPaddingFound && isRtl())) {
                setPaddingRight(getIntAttribute("padding-right", getPaddingRight()));
            }
            if (!(rightPaddingFound && !isRtl())) {
                setPaddingLeft(getIntAttribute("padding-left", getPaddingLeft()));
            }
            setPaddingTop(getIntAttribute("padding-top", getPaddingTop()));
            setPaddingBottom(getIntAttribute("padding-bottom", getPaddingBottom()));
        }

        // Records that the box model is resolved, so the lazy isLaidOut checks in getBoxHeight,
        // getHorizontalExtra and the others do not run this again; in this class setLaidOut does
        // nothing and isLaidOut is always true.
        setLaidOut(true);
    }

    // bit 1: bottom, 2: right, 4: top, 8: left
    private void applyRules(int rulesFlags) {
        // A set bit raises a width below 1 to 1 and keeps a larger one; a clear bit zeroes the
        // side. Example: rulesFlags 5 with all widths 3 keeps bottom and top at 3 and sets right
        // and left to 0; with all widths 0 it sets bottom and top to 1.
        if ((rulesFlags & 1) > 0 && getBorderBottomWidth() < 1) {
            setBorderBottomWidth(1);
        } else if ((rulesFlags & 1) == 0) {
            setBorderBottomWidth(0);
        }
        if ((rulesFlags & 2) > 0 && getBorderRightWidth() < 1) {
            setBorderRightWidth(1);
        } else if ((rulesFlags & 2) == 0) {
            setBorderRightWidth(0);
        }
        if ((rulesFlags & 4) > 0 && getBorderTopWidth() < 1) {
            setBorderTopWidth(1);
        } else if ((rulesFlags & 4) == 0) {
            setBorderTopWidth(0);
        }
        if ((rulesFlags & 8) > 0 && getBorderLeftWidth() < 1) {
            setBorderLeftWidth(1);
        } else if ((rulesFlags & 8) == 0) {
            setBorderLeftWidth(0);
        }
    }

    /**
     * Passes the content height; the padding is added inside the seven-argument form.
     */
    public CachedImage paintBackground(int x0, int y0, Graphics g, int width, CachedImage image, boolean skipLoadImage) {
        return paintBackground(x0, y0, g, width, getContentHeight(), image, skipLoadImage);
    }

    /**
     * x0 and y0 are the content origin; the painted area starts padding-left and padding-top
     * before them. Returns the image used (loaded here when none is passed and skipLoadImage is
     * false) so a caller can keep it for the next paint; returns null when the background image is
     * unusable, and the image argument unchanged when there is no background image.
     */
    public CachedImage paintBackground(int x0, int y0, Graphics g, int width, int height, CachedImage image, boolean skipLoadImage) {
        // The width passed in is only a minimum. Example: content 200, paddings 10 and 10, width
        // 150 gives 220.
        width = Math.max(getContentWidth() + getPaddingLeft() + getPaddingRight(), width);
        int boxHeight = height + getPaddingTop() + getPaddingBottom();

        // An empty cell given height 0 takes its height from the row's box height less its own top
        // and bottom borders, so it fills the row.
        if (height == 0 && this instanceof TableCellElement && ((TableCellElement) this).getChildCount() == 0) {
            boxHeight = ((TableCellElement) this).getParent().getBoxHeight() - getBorderTopWidth() - getBorderBottomWidth();
        }

        // empty table cells get no background
        if (!(this instanceof TableCellElement) || ((TableCellElement) this).getParent().getBoxHeight() > 0
                || ((TableCellElement) this).getChildCount() > 0) {
            // paint background color if available
            Color originalColor = g.getColor();
            // Only a colour with alpha above 0 is painted, so transparent counts as no background.
            Color backColor = getColorAttribute("background-color", (Color) null, false);
            if (backColor != null && backColor.getAlpha() > 0) {
                g.setColor(backColor);
                // The body fills from x0 without its padding, at its full box width, and far
                // taller than its content.
                if (getType() == bodyTag) {
                    int row_height = getBoxHeight();
                    if (getDocument().isPdfGeneration()) {
                        org.wellarel.pd4ml.pdf.PD4Device pdf_g = (org.wellarel.pd4ml.pdf.PD4Device) g;
                        int ps = pdf_g.getUserSpaceHeight();
                        if (ps > 0) {
                            // The PDF case rounds up to whole pages and adds one page per page
                            // break. Example: box height 1500, page height 1000, 2 page breaks:
                            // (1500 / 1000 + 1 + 2) * 1000 = 4000.
                            row_height = (row_height / ps + 1 + pdf_g.getPageBreaksNr()) * ps;
                        }
                    } else {
                        // extra room below the content
                        row_height = row_height + 8000;
                    }
                    g.fillRect(x0, y0 - getPaddingTop(), getBoxWidth(), row_height);
                } else {
                    g.fillRect(x0 - getPaddingLeft(), y0 - getPaddingTop(), width, boxHeight);
                }
                g.setColor(originalColor);
            }
        }

        // paint background image if available
        String backImage = getAttribute("background-image", (String) null, false);
        if (backImage != null && !backImage.equalsIgnoreCase("none")
                && (!(this instanceof TableCellElement) || ((TableCellElement) this).getParent().getBoxHeight() > 0
                || ((TableCellElement) this).getChildCount() > 0)) {

            // load image
            if (image == null && !skipLoadImage) {
                image = loadBackgroundImage(backImage);
            }
            // Returns null rather than the image passed in, so an unusable image is not handed
            // back to the caller for reuse.
            if (image == null || image.height <= 0 || image.width <= 0) {
                return null;
            }

            // image_width and image_height start as the intrinsic size and become the drawn tile
            // size below; k keeps the proportions when one side is changed.
            int image_width = image.width;
            int image_height = image.height;
            // width to height ratio of the image
            double k = (double) image_width / (double) image_height;

            // get repeat mode
            String repeat = getAttribute("background-repeat", "repeat", false);
            boolean repeatX = false;
            boolean repeatY = false;
            boolean scaleX = false;
            boolean scaleY = false;
            // The default value is repeat; scale-x, scale-y and scale-xy stretch one image over
            // the box; any other value, no-repeat included, paints one tile at its natural size.
            if (repeat.equalsIgnoreCase("repeat")) {
                repeatX = true;
                repeatY = true;
            } else if (repeat.equalsIgnoreCase("repeat-x")) {
                repeatX = true;
            } else if (repeat.equalsIgnoreCase("repeat-y")) {
                repeatY = true;
            } else if (repeat.equalsIgnoreCase("scale-x")) {
                scaleX = true;
            } else if (repeat.equalsIgnoreCase("scale-y")) {
                scaleY = true;
            } else if (repeat.equalsIgnoreCase("scale-xy")) {
                scaleX = true;
                scaleY = true;
            }

            // get image size
            String size_x = getAttribute("background-size-x", (String) null, false);
            String size_y = getAttribute("background-size-y", (String) null, false);
            // contain fits the whole image inside width by boxHeight, while cover fills it and may
            // overflow. Example: image 200 by 100 (k 2) in a 300 by 200 area: boxHeight * k = 400
            // exceeds 300, so contain gives 300 by 150 and cover gives 400 by 200.
            if ("contain".equalsIgnoreCase(size_x) || "contain".equalsIgnoreCase(size_y)) {
                double image_height_k = (double) boxHeight * k;
                double image_width_k = (double) width / k;
                if (image_height_k <= width) {
                    image_width = (int) image_height_k;
                    image_height = boxHeight;
                } else {
                    image_width = width;
                    image_height = (int) image_width_k;
                }
            } else if ("cover".equalsIgnoreCase(size_x) || "cover".equalsIgnoreCase(size_y)) {
                double image_height_k = (double) boxHeight * k;
                double image_width_k = (double) width / k;
                if (image_height_k > width) {
                    image_width = (int) image_height_k;
                    image_height = boxHeight;
                } else {
                    image_width = width;
                    image_height = (int) image_width_k;
                }
            } else {
                if (size_x != null && !size_x.equalsIgnoreCase("auto")) {
                    image_height = (int) ((double) image_width / k);
                }
                if (size_y != null && !size_y.equalsIgnoreCase("auto")) {
                    image_width = (int) ((double) image_height * k);
                }
            }

            // get start position
            int xShift = 0;
            int yShift = 0;
            // -10000 marks that no pixel position was found: getIntAttribute returns it for a
            // missing value or a non-relative Length, and the Length and keyword checks below fill
            // it in.
            int xStart = getIntAttribute("background-position-x", -10000);
            int yStart = getIntAttribute("background-position-y", -10000);
            org.wellarel.html.doc.css.CssUnits.Length xRState = null;
            org.wellarel.html.doc.css.CssUnits.Length yRState = null;
            // A Length that getIntAttribute could not turn into pixels is kept and used later as a
            // factor of the free space.
            if (xStart == -10000) {
                // check for relative value
                Object o = attributes.get("background-position-x");
                if (o != null) {
                    if (o instanceof org.wellarel.html.doc.css.CssUnits.Length) {
                        xRState = (org.wellarel.html.doc.css.CssUnits.Length) o;
                    }
                }
            }
            if (yStart == -10000) {
                // check for relative value
                Object o = attributes.get("background-position-y");
                if (o != null) {
                    if (o instanceof org.wellarel.html.doc.css.CssUnits.Length) {
                        yRState = (org.wellarel.html.doc.css.CssUnits.Length) o;
                    }
                }
            }
            // Keywords: left and top give 0, center (and middle for y) centres the tile, right and
            // bottom put it against the far edge. Example: width 300, tile 100: center gives 100
            // and right gives 200.
            if (xStart == -10000) {
                String xBackPos = getAttribute("background-position-x", (String) null, false);
                if (xBackPos != null) {
                    if ("left".equalsIgnoreCase(xBackPos)) {
                        xStart = 0;
                    }
                    if ("center".equalsIgnoreCase(xBackPos)) {
                        xStart = width / 2 - image_width / 2;
                    }
                    if ("right".equalsIgnoreCase(xBackPos)) {
                        xStart = width - image_width;
                    }
                }
            }
            if (yStart == -10000) {
                String yBackPos = getAttribute("background-position-y", (String) null, false);
                if (yBackPos != null) {
                    if ("top".equalsIgnoreCase(yBackPos)) {
                        yStart = 0;
                    }
                    if ("center".equalsIgnoreCase(yBackPos) || "middle".equalsIgnoreCase(yBackPos)) {
                        yStart = boxHeight / 2 - image_height / 2;
                    }
                    if ("bottom".equalsIgnoreCase(yBackPos)) {
                        yStart = boxHeight - image_height;
                    }
                }
            }
            // When only one axis has a position the other is centred with factor 0.5; with
            // neither, both stay at 0.
            if (xStart == -10000 && xRState == null && (yStart != -10000 || yRState != null)) {
                xRState = new org.wellarel.html.doc.css.CssUnits.Length(0.5, false);
            }
            if (yStart == -10000 && yRState == null && (xStart != -10000 || xRState != null)) {
                yRState = new org.wellarel.html.doc.css.CssUnits.Length(0.5, false);
            }

            // The factor scales the free space, (content width - tile width) * factor, and y uses
            // the height argument in the same way. With repeat, the start is moved back by whole
            // tiles until it is at or before the edge. Example: content 300, tile 100, factor 0.5
            // gives 100, then 0 after one step.
            if (xStart == -10000 && xRState != null) {
                xStart = (int) ((getContentWidth() - image_width) * xRState.getFactor());
                if (repeatX) {
                    while (xStart > 0) {
                        xStart -= image_width;
                    }
                }
            }

            if (yStart == -10000 && yRState != null) {
                yStart = (int) ((height - image_height) * yRState.getFactor());
                if (repeatY) {
                    while (yStart > 0) {
                        yStart -= image_height;
                    }
                }
            }

            if (xStart == -10000) {
                xStart = 0;
            }
            if (yStart == -10000) {
                yStart = 0;
            }
            xShift = xShift + xStart;
            yShift = yShift + yStart;

            // now paint image background
            if (image != null && image_width > 0 && image_height > 0) {
                // The device's image-split setting is saved, forced on for the background and
                // restored after the try, so it is put back even when drawing throws
                // IllegalArgumentException.
                boolean imgSplitState = true;
                if (getDocument().isPdfGeneration()) {
                    org.wellarel.pd4ml.pdf.PD4Device pdfContext = (org.wellarel.pd4ml.pdf.PD4Device) g;
                    imgSplitState = pdfContext.isImgSplitEnabled();
                    pdfContext.enableImgSplit(true);
                }
                try {
                    if (!scaleX && !scaleY) {

                        Shape origClip = g.getClip();
                        // Tiled backgrounds in PDF with backgroundAsPatterns set go to the device
                        // as one pattern, clipped to the strip the repeat covers: the whole area
                        // when both directions repeat, one tile high for repeat-x, one tile wide
                        // for repeat-y.
                        if (getDocument().isPdfGeneration() && getDocument().backgroundAsPatterns && (repeatX || repeatY)) {
                            if (repeatX && repeatY) {
                                g.setClip(x0 - getPaddingLeft(), y0 - getPaddingTop(), width, boxHeight);
                            } else if (repeatX) {
                                g.setClip(x0 - getPaddingLeft(), y0 - getPaddingTop() + yShift, width, image_height);
                            } else if (repeatY) {
                                g.setClip(x0 - getPaddingLeft() + xShift, y0 - getPaddingTop(), image_width, boxHeight);
                            } else {
                                g.setClip(x0 - getPaddingLeft() + xShift, y0 - getPaddingTop() + yShift, image_width, image_height);
                            }

                            org.wellarel.pd4ml.pdf.PD4Device pdfContext = (org.wellarel.pd4ml.pdf.PD4Device) g;
                            if (getDocument().isPdfGeneration()) {
                                // Encoded images pass their bytes for embedding; otherwise a
                                // decoded image is drawn, and an image with neither is skipped.
                                if (image.isEncoded()) {
                                    pdfContext.embedBackgroundPattern(image.getBytes2(), image.getEncodedBytes(), image.getSourceName(),
                                            x0 - getPaddingLeft(), y0 - getPaddingTop(), xShift, yShift, width, boxHeight,
                                            image.width, image.height, image.getSourceName(), image.isUncompressed());
                                } else if (image.getImage() != null) {
                                    pdfContext.drawBackgroundPattern(image.getImage(), x0 - getPaddingLeft(), y0 - getPaddingTop(),
                                            xShift, yShift, width, boxHeight, image.width, image.height, image.getSourceName());
                                }
                            } else if (image.getImage() != null) {
                                pdfContext.drawBackgroundPattern(image.getImage(), x0 - getPaddingLeft(), y0 - getPaddingTop(),
                                        xShift, yShift, width, boxHeight, image.width, image.height, image.getSourceName());
                            }

                        } else {
                            g.setClip(x0 - getPaddingLeft(), y0 - getPaddingTop(), width, boxHeight);

                            // Two extra tiles in each repeated direction cover the partial tiles
                            // at both ends after a negative start. Example: width 250, tile 100
                            // gives 4 columns; without repeat, 1.
                            int xCount = repeatX ? width / image_width + 2 : 1;
                            int yCount = repeatY ? boxHeight / image_height + 2 : 1;
                            boolean backSpacer = false;
                            // Above 10000 tiles nothing is drawn and a warning is counted through
                            // log.
                            boolean tooLarge = xCount * yCount > 10000;
                            if (tooLarge) {
                                log("Background rendering requires too many image tiles (>10000). Skip.");
                            }
                            for (int i = 0; i < xCount && !tooLarge; i++) {
                                if (i > 0) {
                                    backSpacer = true;
                                }
                                for (int j = 0; j < yCount; j++) {
                                    if (j > 0) {
                                        backSpacer = true;
                                    }
                                    if (getDocument().isPdfGeneration()) {
                                        org.wellarel.pd4ml.pdf.PD4Device device = (org.wellarel.pd4ml.pdf.PD4Device) g;
                                        if (image.isEncoded()) {
                                            device.embedImage(image.getBytes2(), image.getEncodedBytes(), image.getSourceName(),
                                                    x0 - getPaddingLeft() + image_width * i + xShift, y0 - getPaddingTop() + image_height * j + yShift,
                                                    image_width, image_height, image.width, image.height, image.getSourceName(), image.isUncompressed());
                                        } else if (image.getImage() != null) {
                                            device.drawImage(image, x0 - getPaddingLeft() + image_width * i + xShift, y0 - getPaddingTop() + image_height * j + yShift,
                                                    image_width, image_height);
                                        }
                                    } else if (image.getImage() != null) {
                                        g.drawImage(image.getImage(), x0 - getPaddingLeft() + image_width * i + xShift,
                                                y0 - getPaddingTop() + image_height * j + yShift,
                                                image_width, image_height, null);
                                    }
                                }
                            }
                            // backSpacer becomes true once more than one tile was painted; the
                            // spacer image, from the data cache or else the cache's own spacer, is
                            // then stretched over the whole area.
                            if (backSpacer) {
                                // cover the painted area with the spacer image
                                CachedImage bgInside = getDocument().getDataCache().getImage(
                                        "java:/resources/icons/spacer.gif", getDocument().useNativeImageObjects());
                                if (bgInside != null && bgInside.getImage() != null) {
                                    g.drawImage(bgInside.getImage(),
                                            x0 - getPaddingLeft(), y0 - getPaddingTop(), width, boxHeight, null);
                                } else {
                                    g.drawImage(getDocument().getDataCache().getSpacerImage(),
                                            x0 - getPaddingLeft(), y0 - getPaddingTop(), width, boxHeight, null);
                                }
                            }

                        }
                        // The clip in force before this branch is put back.
                        g.setClip(origClip);

                    } else {
                        // scaleX or scaleY is enabled, paint single image only

                        int imgW = width;
                        int imgHeight = boxHeight;
                        // scale-xy stretches to the area without keeping the ratio; scale-x fills
                        // the width and scale-y the height, each keeping k. Example: image 200 by
                        // 100 in a 300 by 400 area: scale-x draws 300 by 150, scale-y 800 by 400,
                        // cut by the clip.
                        if (scaleX && scaleY) {
                            imgW = width;
                            imgHeight = boxHeight;
                        } else if (scaleX) {
                            imgW = width;
                            imgHeight = (int) ((double) width / k);
                        } else if (scaleY) {
                            imgHeight = boxHeight;
                            imgW = (int) ((double) boxHeight * k);
                        }

                        Shape origClip = g.getClip();
                        g.setClip(x0 - getPaddingLeft(), y0 - getPaddingTop(), width + 1, boxHeight + 1);
                        if (getDocument().isPdfGeneration()) {
                            org.wellarel.pd4ml.pdf.PD4Device device = (org.wellarel.pd4ml.pdf.PD4Device) g;
                            if (image.isEncoded()) {
                                device.embedImage(image.getBytes2(), image.getEncodedBytes(), image.getSourceName(),
                                        x0 - getPaddingLeft() + xShift, y0 - getPaddingTop() + yShift, imgW, imgHeight,
                                        image.width, image.height, image.getSourceName(), image.isUncompressed());
                            } else if (image.getImage() != null) {
                                device.drawImage(image, x0 - getPaddingLeft() + xShift, y0 - getPaddingTop() + yShift,
                                        imgW, imgHeight);
                            }

                        } else if (image.getImage() != null) {
                            g.drawImage(image.getImage(), x0 - getPaddingLeft() + xShift, y0 - getPaddingTop() + yShift,
                                    imgW, imgHeight, null);
                        }
                        g.setClip(origClip);

                    }
                } catch (IllegalArgumentException ie) {
                }
                if (getDocument().isPdfGeneration()) {
                    ((org.wellarel.pd4ml.pdf.PD4Device) g).enableImgSplit(imgSplitState);
                }
            }
        }
        return image;
    }


    /**
     * Borders and margins are resolved once; tables pass upper=true and so skip padding. Placement
     * happens only while x is negative: callers reset x and width to -1 before each layout pass.
     * After that the box keeps its position and size.
     */
    public void layoutFrom(RenderContext ctx) {
        if (!isLaidOut()) {
            boolean row = false;
            if (this instanceof TableElement) {
                row = true;
            }
            resolveBoxModel(this, row); // resolve border and padding
        }

        // A known content width is reported to the context as a required width before any
        // placement.
        if (getContentWidth() > 0) {
            ctx.requireWidth(getContentWidth());
        }

        if (getX() < 0) {
            setX(ctx.getX() + getMarginLeft() +
                    getBorderLeftWidth() + getPaddingLeft());
            setY(ctx.getY() + getMarginTop() +
                    getBorderTopWidth() + getPaddingTop());
            // A negative margin-left does not widen the box, while margin-right is subtracted as
            // it is. Example: context width 500, margin-left -20, margin-right 10, borders 1,
            // paddings 5: 500 - 10 - 1 - 5 - 0 - 1 - 5 = 478; the result never drops below 0.
            setWidth(Math.max(0, ctx.getWidth() - getMarginRight() -
                    getBorderRightWidth() - getPaddingRight() - Math.max(0, getMarginLeft()) -
                    getBorderLeftWidth() - getPaddingLeft()));
            // Both vertical margins are subtracted as they are, negative ones included, and the
            // height never drops below 0.
            setHeight(Math.max(0, ctx.getHeight() -
                    getMarginTop() - getBorderTopWidth() - getPaddingTop() -
                    getMarginBottom() - getBorderBottomWidth() - getPaddingBottom()));
        }
    }

    /**
     * Acts only on this node's own page-break-before or page-break-after value of always; the
     * "inherit" default never matches, and before wins when both are set. A break before lands at
     * cur_y + y - top border width, one after at cur_y + y + content height + bottom border width
     * + 1.
     */
    public void paintPageBreaks(int cur_y, Rectangle viewport, Graphics g, int padding) {
        // Nothing is marked while headers and footers are generated.
        if (getDocument().isHeaderfooterGeneration()) {
            return;
        }
        if (getDocument().isPdfGeneration()) {
            if ("always".equalsIgnoreCase(getAttribute("page-break-before", "inherit", false))) {
                // In PDF output, the break is dropped when this box or any ancestor is absolutely
                // positioned (float mode 1), unless the document uses the legacy absolute address
                // space. Every ancestor must be a DomNode.
                boolean isFloated = getPositionType() == 1;
                DomNode ancestor = getParent();
                int tableContext = -1;
                // Climbs until an absolutely positioned ancestor is found or the root is passed.
                if (!isFloated && ancestor != null) {
                    do {
                        if (ancestor.getPositionType() == 1) {
                            isFloated = true;
                        }

                        if (tableContext < 0) {
                            if (ancestor.getType() == TABLE) {
                                tableContext = 0;
                            }
                        }
                    }
                    while (!isFloated && (ancestor = ancestor.getParent()) != null);
                }
                if (!isFloated || getDocument().isLegacyAbsoluteAddressSpace()) {
                    if (tableContext != 1) {
                        int d = getY() - getBorderTopWidth();
                        ((org.wellarel.pd4ml.pdf.PdfPageGraphics) g).pageBreak(cur_y + d);
                    }
                }
            } else if ("always".equalsIgnoreCase(getAttribute("page-break-after", "inherit", false))) {
                boolean isFloated = getPositionType() == 1;
                DomNode ancestor = getParent();
                int tableContext = -1;
                if (!isFloated && ancestor != null) {
                    do {
                        if (ancestor.getPositionType() == 1) {
                            isFloated = true;
                        }

                        if (tableContext < 0) {
                            if (ancestor.getType() == TABLE) {
                                tableContext = 0;
                            }
                        }
                    }
                    while (!isFloated && (ancestor = ancestor.getParent()) != null);
                }
                if (!isFloated || getDocument().isLegacyAbsoluteAddressSpace()) {
                    if (tableContext != 1) {
                        int d = getY() + getContentHeight() + getBorderBottomWidth() + 1;
                        ((org.wellarel.pd4ml.pdf.PdfPageGraphics) g).pageBreak(cur_y + d);
                    }
                }
            }
            return;
        }

        // non-pdf writes to screen or PS
        if (g instanceof org.wellarel.pd4ml.pdf.PdfPageGraphics) {
            if ("always".equalsIgnoreCase(getAttribute("page-break-before", "inherit", false))) {
                int d = getY() - getBorderTopWidth();
                ((org.wellarel.pd4ml.pdf.PdfPageGraphics) g).pageBreak(cur_y + d);
            } else if ("always".equalsIgnoreCase(getAttribute("page-break-after", "inherit", false))) {
                int d = getY() + getContentHeight() + getBorderBottomWidth() + 1;
                ((org.wellarel.pd4ml.pdf.PdfPageGraphics) g).pageBreak(cur_y + d);
            }
        } else {
            if ("always".equalsIgnoreCase(getAttribute("page-break-before", "inherit", false))) {
                // On screen a break is only marked by a line across the viewport width, at the
                // same y the PDF break would use.
                g.setColor(new Color(0xfcdbd6));
                g.drawLine(0, cur_y + getY() - getBorderTopWidth(), (int) viewport.getWidth(),
                        cur_y + getY() - getBorderTopWidth());
            } else if ("always".equalsIgnoreCase(getAttribute("page-break-after", "inherit", false))) {
                g.setColor(new Color(0xfcdbd6));
                g.drawLine(0, cur_y + getY() + getContentHeight() + getBorderBottomWidth() + 1,
                        (int) viewport.getWidth(),
                        cur_y + getY() + getContentHeight() + getBorderBottomWidth() + 1);
            }
        }
    }

    /**
     * Left edge of the margin box. Example: x 120, margin 10, border 2, padding 8 gives 100; a
     * negative margin moves it right of the border edge.
     */
    public int getLeftOffset() {
        return getX() - getMarginLeft() - getBorderLeftWidth() - getPaddingLeft();
    }

    /**
     * Negative margins count as they are here, so the total can be less than the border and
     * padding sum; the lazy resolve uses upper false, so padding is resolved too.
     */
    public int getHorizontalExtra() {
        if (!isLaidOut())
            resolveBoxModel(this, false);
        int cm = getMarginLeft() + getMarginRight() +
                getBorderLeftWidth() + getBorderRightWidth() + getPaddingLeft() + getPaddingRight();
        return cm;
    }

    /**
     * Vertical counterpart of getHorizontalExtra; negative margins reduce the sum, and
     * adjustHeight clamps it at 0.
     */
    public int getVerticalSpacing() {
        if (!isLaidOut())
            resolveBoxModel(this, false);
        return getMarginTop() + getMarginBottom() +
                getBorderTopWidth() + getBorderBottomWidth() + getPaddingTop() + getPaddingBottom();
    }

    /**
     * Example: height 200, vertical spacing 30, min 50 gives 170. height is not inheritable, so
     * without an own value the default min gives 50 - 30 = 20, and the result is min.
     */
    protected void adjustHeight(int min) {
        setHeight(Math.max(min, getIntAttribute("height", min) - Math.max(0, getVerticalSpacing())));
    }

    /**
     * A negative bottom margin is dropped but a negative top margin is kept. Example: content 100,
     * margin-top -10, margin-bottom -5, borders 2 and 2, paddings 3 and 3: 100 - 10 + 0 + 4 + 6 =
     * 100.
     */
    public int getBoxHeight() {
        if (!isLaidOut())
            resolveBoxModel(this, false);
        int height = getContentHeight() + getMarginTop() +
                (getMarginBottom() > 0 ? getMarginBottom() : 0) +
                (getBorderTopWidth() + getBorderBottomWidth()) +
                getPaddingTop() + getPaddingBottom();
        return height;
    }

    /**
     * getHorizontalExtra resolves the box model first when needed, so this is safe to call before
     * layout.
     */
    public int getBoxWidth() {
        return getContentWidth() + getHorizontalExtra();
    }

    /**
     * Negative margins are ignored here, unlike in setBoxHeight. The content width never goes
     * below 0.
     */
    public void setBoxWidth(int outerWidth) {
        // Example: outer 300, margins -10 and 20, borders 1 and 1, paddings 5 and 5: 300 - (0 + 20
        // + 2 + 10) = 268.
        if (!isLaidOut())
            resolveBoxModel(this, false);
        int width = outerWidth - ((getMarginLeft() > 0 ? getMarginLeft() : 0) + (getMarginRight() > 0 ? getMarginRight() : 0) +
                (getBorderLeftWidth() + getBorderRightWidth()) + (getPaddingLeft() + getPaddingRight()));
        width = Math.max(0, width);
        setWidth(width);
    }

    /**
     * Negative margins are subtracted as they are, so they enlarge the content height. Example:
     * outer 100, margin-top -10, margin-bottom 0, borders 2 in all, paddings 6 in all: 100 + 10 -
     * 2 - 6 = 102.
     */
    public void setBoxHeight(int outerHeight) {
        if (!isLaidOut())
            resolveBoxModel(this, false);
        int height = (
                outerHeight -
                        getMarginTop() - getMarginBottom() -
                        (getBorderTopWidth() + getBorderBottomWidth()) -
                        (getPaddingTop() + getPaddingBottom())
        );
        height = Math.max(0, height);
        setHeight(height);
    }

    /**
     * Turns the y of the border box top into the content y by adding the top border and padding;
     * margins play no part, and the result is clamped at 0. Example: 50 with border 2 and padding
     * 8 gives 60.
     */
    public void setBorderBoxY(int borderBoxY) {
        if (!isLaidOut())
            resolveBoxModel(this, false);
        borderBoxY =
                borderBoxY +
                        getBorderTopWidth() +
                        getPaddingTop();
        borderBoxY = Math.max(0, borderBoxY);
        setY(borderBoxY);
    }

    /**
     * Top of the margin box; a negative top margin places it below the border top.
     */
    public int getOuterY() {
        return getY() -
                getBorderTopWidth() -
                getMarginTop() -
                getPaddingTop();
    }

    /**
     * Zero size here; getContentHeight and getContentWidth return these, so the box sums and
     * painters see an empty content box.
     */
    public int getHeight() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    /**
     * data:image and java: references go to the data cache as written; anything else is first
     * resolved against the document base URL. A malformed URL, a cache IllegalArgumentException or
     * a null result each give null; only the last two are counted through log.
     */
    private final CachedImage loadBackgroundImage(String backImage) {
        if ("none".equalsIgnoreCase(backImage) || "inherit".equalsIgnoreCase(backImage)) {
            return null;
        }

        URL documentBase = getDocument().getBase();
        CachedImage image = null;
        // The data:image prefix is matched in any case, java: only in lower case.
        if (backImage.toLowerCase().startsWith("data:image") || backImage.startsWith("java:")) {
            image = getDocument().getDataCache().getImage(backImage, getDocument().useNativeImageObjects());
        } else {
            URL url;
            try {
                url = new URL(documentBase, backImage);
            } catch (MalformedURLException e) {
                if (getDocument().isDebugOn()) {
                    System.out.println("invalid image URL: " + backImage); // debug
                }
                return null;
            }
            try {
                image = getDocument().getDataCache().getImage(url.toString(), backImage, getDocument().useNativeImageObjects(), 0, 0);
            } catch (IllegalArgumentException ie) {
            }
        }

        if (image != null) {
            return image;
        }
        // Long references are cut to 200 characters in the message, and an empty one is shown as
        // <blank>.
        String msg = backImage.length() == 0 ? "<blank>" : backImage.substring(0, Math.min(backImage.length(), 200));
        log("can not load image: " + msg);

        return null;
    }

    /**
     * Sets and returns the font of this node. Style bits are 1 bold and 2 italic. Only bold or bolder set bit 1, so numeric weights don't
     * count; only italic sets bit 2, so oblique doesn't count.
     */
    public FontFace createFont(String text) {
        int fontSize = getFontSize();
        int fontStyle = 0;
        // font-weight and font-style are inherited through getAttribute, and the comparison is
        // case-sensitive, so BOLD does not count as bold.
        String boldAttrib = getAttribute("font-weight", "normal");
        if (boldAttrib.equals("bold") || boldAttrib.equals("bolder")) {
            fontStyle |= 1;
        }
        String italicAttrib = getAttribute("font-style", "normal");
        if (italicAttrib.equals("italic")) {
            fontStyle |= 2;
        }
        // With no family anywhere up the chain, the document's default sans-serif is used.
        String[] fontFamilyAttrib = getAttributeValues("font-family", true);
        if (fontFamilyAttrib == null) {
            fontFamilyAttrib = new String[1];
            fontFamilyAttrib[0] = getDocument().getDataCache().getDefaultSansSerif();
        } else {
            // replace font family names that cannot be encoded in Cp1252
            for (int i = 0; i < fontFamilyAttrib.length; i++) {
                try {
                    // getBytes replaces each character Cp1252 cannot hold with '?', so such a
                    // name, and also any name holding a literal '?', is replaced by the default
                    // sans-serif. Example: a family name written in Greek letters becomes the
                    // default.
                    byte[] b = fontFamilyAttrib[i].getBytes("Cp1252");
                    for (int j = 0; j < b.length; j++) {
                        if (b[j] == '?') {
                            fontFamilyAttrib[i] = getDocument().getDataCache().getDefaultSansSerif();
                            break;
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        // The font is kept in metrics as well as returned; getAscent and getDescent read it from
        // there.
        return metrics = getDocument().getDataCache().getFontMetrics(fontFamilyAttrib, fontStyle, fontSize, getDocument().isPdfGeneration(), text);
    }

    /**
     * Keeps the current font for null or empty text and builds a new one for any non-empty text,
     * since createFont passes the text on to the font lookup.
     */
    protected void updateFont(String text) {
        if (metrics == null || (text != null && text.length() > 0)) {
            metrics = createFont(text);
        }
    }

    /**
     * left is read only for relative positioning (mode 2) and without inheritance; the style box
     * offset is added in every mode. Example: relative, left 12, style box offset 3 gives 15;
     * absolute gives only 3.
     */
    public int getRelativeX() {
        int l = 0;
        if (positionType == 2) {
            l = getIntAttribute("left", 0, false);
        }
        l = l + (styleBox == null ? 0 : styleBox.getLeftOffset());
        return l;
    }

    /**
     * Vertical counterpart of getRelativeX, reading top.
     */
    public int getRelativeY() {
        int t = 0;
        if (positionType == 2) {
            t = getIntAttribute("top", 0, false);
        }
        t = t + (styleBox == null ? 0 : styleBox.getTopOffset());
        return t;
    }

    /**
     * The anchor keys inherit, so every descendant of a link reports its title, href, anchor name
     * and destination unless it sets its own.
     */
    public String getLinkTitle() {
        return getAttribute("pd4ml-anchor-title", (String) null, true);
    }

    public String getHref() {
        return getAttribute("pd4ml-anchor-href", (String) null, true);
    }

    public String getAnchorName() {
        return getAttribute("pd4ml-anchor-name", (String) null, true);
    }

    public String getDestinationName() {
        return getAttribute("pd4ml-destination-name", (String) null, true);
    }

    /**
     * Prints the message in debug mode and counts it as a warning of the document.
     */
    public void log(String message) {
        // The warning count grows whether or not debug output is on.
        getDocument().warningCount++;
        if (getDocument().isDebugOn()) {
            System.out.println(message);
        }
    }

    /**
     * Set by resolveBoxModel when both horizontal margins are auto; nothing in this class clears
     * it.
     */
    public boolean isCentered() {
        return (flags & 4) > 0;
    }

    public void setCentered(boolean centered) {
        if (centered) {
            flags |= 4;
        } else {
            // 251 has every low-byte bit except 4, so only the centred flag among the used bits is
            // cleared.
            flags &= 251;
        }
    }

    public boolean isHidden() {
        return (flags & 1) > 0;
    }

    public void setHidden(boolean hidden) {
        if (hidden) {
            flags |= 1;
        } else {
            // 254 clears only the hidden bit among the used bits.
            flags &= 254;
        }
    }

    /**
     * Set by the constructor for the vertical writing modes.
     */
    public boolean isRotated() {
        return (flags & 2) > 0;
    }

    public void setRotated(boolean vertical) {
        if (vertical) {
            flags |= 2;
        } else {
            // 253 clears only the vertical bit among the used bits.
            flags &= 253;
        }
    }

    /**
     * Inherited; null when no node up the chain sets white-space.
     */
    public String getWhiteSpace() {
        return getAttribute("white-space", (String) null, true);
    }

    /**
     * Substitutes the ${...} placeholders of the subtree. Here only the children are walked; text
     * and form elements do the substitution.
     */
    public void setVariables(Map map, int headDepth) {
        // headDepth is passed down unchanged to every child.
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).setVariables(map, headDepth);
        }
    }

    // ******************** box geometry, stored by derived classes ****************

    public void setLocation(int left, int top, int width, int height) {
    }

    public void setBounds(int left, int top, int width, int height) {
    }

    public void setClipBounds(int left, int top, int width, int height) {
    }

    public void setOffsets(int left, int top, int width, int height) {
    }

    public int getBorderBottomWidth() {
        return 0;
    }

    public void setBorderBottomWidth(int bottom) {
    }

    public int getBorderLeftWidth() {
        return 0;
    }

    public void setBorderLeftWidth(int left) {
    }

    public int getBorderRightWidth() {
        return 0;
    }

    public void setBorderRightWidth(int right) {
    }

    public int getBorderTopWidth() {
        return 0;
    }

    public void setBorderTopWidth(int top) {
    }

    public void resetLayout() {
    }

    public int getMarginBottom() {
        return 0;
    }

    public void setMarginBottom(int bottom) {
    }

    public int getMarginLeft() {
        return 0;
    }

    public void setMarginLeft(int left) {
    }

    public int getMarginRight() {
        return 0;
    }

    public void setMarginRight(int right) {
    }

    public int getMarginTop() {
        return 0;
    }

    public void setMarginTop(int top) {
    }

    public void prepareLayout() {
    }

    public int getPaddingBottom() {
        return 0;
    }

    public void setPaddingBottom(int bottom) {
    }

    public int getPaddingLeft() {
        return 0;
    }

    public void setPaddingLeft(int left) {
    }

    public int getPaddingRight() {
        return 0;
    }

    public void setPaddingRight(int right) {
    }

    public int getPaddingTop() {
        return 0;
    }

    public void setPaddingTop(int top) {
    }

    /**
     * The painters and box sums read the content size only through getContentHeight and
     * getContentWidth.
     */
    public int getContentHeight() {
        return getHeight();
    }

    public void setContentHeight(int height) {
        setHeight(height);
    }

    public void setHeight(int height) {
    }

    public int getContentWidth() {
        return getWidth();
    }

    public void setWidth(int width) {
    }

    public int getX() {
        return 0;
    }

    public void setX(int x) {
    }

    public int getY() {
        return 0;
    }

    public void setY(int y) {
    }

    /**
     * Always true here, so the lazy resolveBoxModel calls in getBoxHeight and the other box
     * helpers do not run for a node that keeps this answer.
     */
    public boolean isLaidOut() {
        return true;
    }

    public void setLaidOut(boolean b) {
    }

    // ***** AUX *****
    public int getPositionType() {
        return positionType;
    }

    /**
     * True when this node or any ancestor is absolutely positioned; relative positioning does not
     * count.
     */
    protected boolean isFloatedInAncestors() {
        if (getPositionType() == 1) {
            return true;
        }

        DomNode elem = this;
        while ((elem = elem.getParent()) != null) {
            if (elem.getPositionType() == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * This box's own mode if absolute or relative, else the nearest such ancestor's, else 0. Every
     * ancestor must be a DomNode.
     */
    protected int getFloatModeInt() {
        if (getPositionType() == 1 || getPositionType() == 2) {
            return getPositionType();
        }

        return getInheritedFloatMode();
    }

    /**
     * The nearest absolute or relative ancestor decides. Example: a static box inside a relative
     * box inside an absolute one reports 2.
     */
    protected int getInheritedFloatMode() {
        DomNode elem = this;
        while ((elem = elem.getParent()) != null) {
            if (elem.getPositionType() == 1 || elem.getPositionType() == 2) {
                return elem.getPositionType();
            }
        }

        return 0;
    }

    public void countDebugEvent() {
        getDocument().incrementDebugCounter();
    }

    /**
     * Only the link used for inheritance and lookups changes; no child list is touched here.
     */
    public void setParent(DomNode parent) {
        this.parent = parent;
    }

    public boolean isRtl() {
        return rtl;
    }

    // ***** tree and identity *****

    public Iterator childIterator() {
        // A new empty list on each call, so iterating a node without children yields nothing.
        return new ArrayList().iterator();
    }

    /**
     * Leaves hold no children; Element2 and TableElement file them.
     */
    public void addChild(DomNode child) {
    }

    public DomNode getPreviousSibling(DomNode child) {
        return null;
    }

    public boolean isFirstChild(DomNode child) {
        return false;
    }

    /**
     * Returns true in this class.
     */
    public boolean isInline() {
        return true;
    }

    /**
     * Text handling of the parser: only blocks hold text runs, so leaves report no trailing text,
     * ignore no whitespace and have content.
     */
    public boolean hasTrailingText() {
        return false;
    }

    public boolean ignoresWhitespace() {
        return false;
    }

    public boolean hasNoContent() {
        return false;
    }

    /**
     * The stored object as it is: no inheritance, no "inherit" handling and no conversion; null
     * when there is no map.
     */
    public Object getRawStyle(String key) {
        return attributes == null ? null : attributes.get(key);
    }

    public String getElementId() {
        return elementId;
    }

    public void setId(String id) {
        elementId = id;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * Reference number marker created for this node; the marker text itself stays in the flow
     * where the parser placed it.
     */
    public void addMarker(ContentElement marker) {
        this.marker = marker;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    /**
     * Named destination that a bookmark of this node points to: its id.
     */
    public String getBookmarkName() {
        return getElementId();
    }

    /**
     * No-op hook for styles applied after parsing.
     */
    public void applyStyle(Map style, int skipMask) {
    }

    // ***** geometry helpers *****

    public void moveTo(int x, int y) {
        // Moves the content origin through setX and setY, which store nothing in this class.
        setX(x);
        setY(y);
    }

    public void setLineHeight(int lineHeight) {
    }

    /**
     * 0 until createFont or updateFont has set metrics.
     */
    public int getAscent() {
        return metrics == null ? 0 : metrics.getAscent();
    }

    public int getDescent() {
        return metrics == null ? 0 : metrics.getDescent();
    }

    /**
     * Always 0 here; BoxElement keeps real offsets in fields of its own.
     */
    public int getOffsetX() {
        return 0;
    }

    public void setOffsetX(int offsetX) {
    }

    public int getOffsetY() {
        return 0;
    }

    public void setOffsetY(int offsetY) {
    }

}
