/*
 * Builds the styled boxes of a document tree and works out their edges, borders, backgrounds and
 * page breaks. createBox picks a concrete subclass from a display type, and the constructor
 * attaches the new box to its parent and reads its visibility, writing mode, direction and
 * position. Style lookups read the styles map and, where isInheritable allows, climb the parent
 * chain. computeEdges turns margin, border and padding styles, plus table border, frame and rules
 * attributes, into edge values through setters that this class leaves empty; layout, sizing and
 * painting read them back through getters. paintBorderBox paints each side through its own
 * painter, using computeDashPositions for dotted and dashed sides, and paintBackgroundLayers fills
 * the colour and then tiles or scales an image onto a screen Graphics or a PD4Device.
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
import java.util.Map;
import java.util.Vector;

import org.wellarel.font.FontSpec;
import org.wellarel.html.doc.css.CssValues.SizeValue;
import org.wellarel.html.doc.view.ImageData;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.RtfSink;
import org.wellarel.pd4ml.pdf.RtfTarget;

/**
 * Base class for the styled nodes of a document tree.
 */
public abstract class CssBox extends RenderNode implements Element {

  /**
   * Display type of this nodebox.
   */
  public BoxType displayType;

  /**
   * Style map keyed by CSS property name; the lookups below accept String, String[], Integer,
   * Double, Color and SizeValue values. The constructor keeps the caller's map by reference:
   * setStyle clones it before writing, while getSizeStyle writes converted values back into it in
   * place.
   */
  protected HashMap styles;
  /**
   * Font metrics cached by ensureFont, which rebuilds them only when this is null or when a
   * non-empty name is passed.
   */
  protected FontSpec font = null;
  /**
   * Memo for getFontSize; only values above 0 are reused, so -1 (and a computed 0) mean the size
   * is worked out again on the next call.
   */
  protected short cachedFontSize = -1;

  /**
   * Can differ from the parent given to the constructor: when that parent is a table row or a row
   * or column group, the box is hung on the grandparent and this field points there.
   */
  private Element parent;

  private Document document;
  /**
   * Bit set of HIDDEN_FLAG, VERTICAL_WRITING_FLAG and FLOATED, read and written through the is/set
   * pairs near the end of the class.
   */
  private short flags = 0;
  public static final short HIDDEN_FLAG = 1;
  public static final short VERTICAL_WRITING_FLAG = 1 << 1;
  public static final short FLOATED = 1 << 2;

  /**
   * Set once in the constructor from the box's own "position" style; only "absolute" and
   * "relative" change it, and any other value leaves POSITION_STATIC.
   */
  protected short positionType = 0;
  public static final short POSITION_STATIC = 0; // static, default
  public static final short POSITION_ABS = 1; // absolute
  public static final short POSITION_REL = 2; // relative

  /**
   * Supplies extra left and top offsets that getOffsetX and getOffsetY add; when null they add 0.
   */
  protected Context inlineInfo;

  /**
   * Fixed in the constructor: true when the document is right-to-left or the inherited direction
   * style is "rtl"; a box-level "ltr" cannot clear a document-level rtl.
   */
  protected boolean rtl;

  /**
   * Creates a new CssBox
   */
  public CssBox(Element parent, HashMap styles, BoxType displayType, Document document, Context context) {
    // Fields are assigned before any style lookup because getStyle and getIntStyle below read
    // styles and walk parent.
    this.parent = parent;
    this.displayType = displayType;
    this.styles = styles;
    this.document = document;
    inlineInfo = context;

    // TextElement instances skip geometry setup. The size seeding uses only the box's own width
    // and height, since isInheritable refuses both keys; a height of 120 gives
    // setInnerHeight(120), while 0 or a missing value leaves the geometry untouched.
    if (!(this instanceof TextElement)) {
      setBounds(-1, -1, -1, -1);
      setClipBounds(0, 0, 0, 0);
      setInnerBounds(0, 0, 0, 0);
      if (!(this instanceof TableBox)) {
        setOuterBounds(0, 0, 0, 0);
      }
      if (styles != null) {
        int val = getIntStyleInherited("height", 0);
        if (val > 0) {
          setInnerHeight(val);
        }
        val = getIntStyleInherited("width", 0);
        if (val > 0) {
          setContentWidth(val);
        }
      }
    }

    // display is not inheritable, so this is the box's own value. A box whose style says "none"
    // while its display type is not NONE is left out of its parent's child list, though it still
    // keeps the parent reference.
    String displayName = getStyle("display", "undefined", true);
    if (parent != null) {
      if (displayName.equalsIgnoreCase("none") && getDisplayType() != NONE) {
        // do nothing
      } else {
        // Children of rows and row or column groups are attached to the grandparent instead, and
        // parent is repointed there; this needs such a parent to have a non-null parent of its
        // own.
        if (parent.getDisplayType() == TABLE_ROW
            || parent.getDisplayType() == TABLE_BODY_GROUP
            || parent.getDisplayType() == TABLE_COLUMN_GROUP) {
          Element elm = parent.getParent();
          elm.addChild(this);
          this.parent = elm;
        } else {
          parent.addChild(this);
        }
      }
    }

    // visibility is inheritable, so a hidden ancestor hides this box unless the box's own styles
    // carry another value.
    String s = getStyle("visibility", "undefined", true);
    if (s.equalsIgnoreCase("hidden")) {
      setHidden(true);
    }
    // Only "tb-rl" turns on vertical writing; any other writing-mode value leaves the flag clear.
    if ("tb-rl".equalsIgnoreCase(getStyle("writing-mode", null, true))) {
      setVerticalWriting(true);
    }
    // When getDocument() is null only the direction style is consulted.
    if ((getDocument() != null && getDocument().isRtl())
        || "rtl".equalsIgnoreCase(getStyle("direction", null, true))) {
      rtl = true;
    }

    // Read without inheritance; "absolute" and "relative" exclude each other, so at most one
    // branch sets the type.
    String posNames = getStyle("position", null, false);
    if (posNames != null) {
      if ("absolute".equalsIgnoreCase(posNames)) {
        positionType = POSITION_ABS;
      }
      if ("relative".equalsIgnoreCase(posNames)) {
        positionType = POSITION_REL;
      }
    }
  }

  /**
   * Factory that chooses the concrete box class from the display type. The chain is tested top to
   * bottom, so INLINE with a "type" of "image" becomes an ImageNode before the general INLINE
   * case, and CONTENT matches only when children is non-null. Each constructor also attaches the
   * new box to its parent, so a returned box is already in the tree. Types with no branch, and
   * captions under a TABLE or BLOCK parent, give null, which callers must handle.
   */
  public static CssBox createBox(Element parent, HashMap styles,
      BoxType displayType, Document document, Context context, String text,
      Vector children) {
    if (displayType == TABLE) {
      return new TableBox(parent, styles, displayType, document, context);

    } else if (displayType == BLOCK) {
      return new BlockBox(parent, styles, false, document, context);

    } else if (displayType == TABLE_CELL || displayType == TABLE_HEADER_CELL) {
      // td, th (html 4)
      return new TableCellBox(parent, styles, displayType, document, context);

    } else if (displayType == IMAGE) {
      return new ImageNode(parent, styles, document, context);
    } else if (displayType == FRAME) {
      return new FrameBox(parent, styles, document, context);
    } else if (displayType == IFRAME) {
      return new IframeBox(parent, styles, document, context);
    } else if (displayType == INLINE
        && "image".equalsIgnoreCase((String) styles.get("type"))) {
      // Reached only for INLINE boxes whose styles carry type "image"; the test dereferences
      // styles, so an INLINE box that gets this far needs a non-null map.
      return new ImageNode(parent, styles, document, context);
    } else if (displayType == FLOAT_LEFT || displayType == FLOAT_RIGHT) {
      return new CommentNode(parent, styles, displayType, document, context);
    } else if (displayType == MULTI_COLUMN) {
      return new MultiColumnBox(parent, styles, displayType, document, context);
    } else if (displayType == LIST_ITEM) {
      return new ListItemBox(parent, styles, displayType, document, context);
    }

    else if (displayType == CAPTION) {
      // Captions need a non-null parent; under a TABLE or BLOCK parent no box is made here.
      BoxType pp = parent.getDisplayType();
      if (pp == TABLE || pp == BLOCK) {
        return null;
      } else {
        return new BreakNode(parent, styles, document);
      }

    } else if (children != null && displayType == CONTENT) {
      return new ContentBox(parent, styles, document, context, text, children);

    } else if (displayType == INLINE) {
      return new IgnoredNode(parent, styles, displayType, document, context);

    } else if (displayType == TEXT) {
      return new TableNode(parent, styles, document, context);

    } else if (displayType == INLINE_BLOCK || displayType == INLINE_TABLE
        || displayType == INLINE_LIST || displayType == INLINE_OTHER) {
      return new IgnoredNode(parent, styles, displayType, document, context);

    } else if (displayType == BREAK) {
      return new ClearNode(parent, styles, document);

    } else if (displayType == TABLE_HEAD_GROUP
        || displayType == TABLE_FOOT_GROUP) {
      return new RowGroupBox(parent, styles, displayType, document);

    } else if (displayType == SELECT) {
      return new WhitespaceNode(parent, styles, document, context);

    } else if (displayType == BUTTON) {
      return new ButtonBox(parent, styles, document, context);

    } else if (displayType == INPUT) {
      return new FootnoteCaptionBox(parent, styles, document, context);

    } else if (displayType == OBJECT) {
      return new ObjectBox(parent, styles, document, context);

    } else if (displayType == FORM) {
      return new FormBox(parent, styles, displayType, document, context);

    } else if (displayType == BLOCK_FALLBACK) {
      // BLOCK_FALLBACK is built as a BlockElement carrying BLOCK_DEFAULT rather than its own type,
      // while other generic elements keep theirs.
      return new BlockElement(parent, styles, BLOCK_DEFAULT, document, context);

    } else if (displayType.isGenericElement()) {
      return new BlockElement(parent, styles, displayType, document, context);
    }

    return null;
  }

  /**
   * Calculates positions and sizes.
   */
  public void layout(int avWidth, int avHeight) {
    // Resets, then runs computeEdges with isLayout true, so padding styles are not read here. The
    // outer width adds the left edges to the available width, clamped at 0: avWidth 500 with
    // getPaddingLeft 10, left border 1 and getMarginLeft 5 gives 516, and getInnerWidth later
    // subtracts the same three to get 500 back. The height adds top margin, top border and
    // getMarginBottom to avHeight without clamping.
    resetWidth();
    resetLayout();
    computeEdges(this, true);
    setOuterWidth(Math.max(0, avWidth) + getPaddingLeft() + getBorderLeftWidth() + getMarginLeft());
    setContentHeight(avHeight + getMarginTop() + getBorderTopWidth()
        + getMarginBottom());
  }

  public Document getDocument() {
    return document;
  }

  public Element getParent() {
    return parent;
  }

  public HashMap getStyles() {
    return styles;
  }

  public void setStyle(String name, Object value) {
    // Cloning before the write leaves the map passed in at construction, which other boxes may
    // hold, unchanged; the clone is shallow, so the stored values stay shared. A null styles map
    // throws NullPointerException here.
    styles = (HashMap) styles.clone();
    styles.put(name, value);
  }

  /**
   * Returns the box's own value through toString, so a Color or number comes back as text. A
   * missing value climbs to the parent only when isInheriting is set and isInheritable allows the
   * key for this parent/child pair; each level repeats the test, so the climb stops at the first
   * step that is not inheritable. The parent is cast to CssBox.
   */
  public String getStyle(String key, String def, boolean isInheriting) {
    if (styles == null) {
      return def;
    }
    Object obj = styles.get(key);
    if (obj == null) {
      if (isInheriting && parent != null
          && isInheritable(key, parent.getDisplayType(), getDisplayType())) {
        if (parent == this) {
          return def; // avoids infinite recursion
        }
        return ((CssBox) parent).getStyle(key, def, true);
      } else {
        return def;
      }
    }
    return obj.toString();
  }

  public String getStyleInherited(String name, String defValue) {
    return getStyle(name, defValue, true);
  }

  /**
   * Unlike getStyle, inheritance here does not consult isInheritable, so any missing colour key
   * climbs the whole parent chain when isInheriting is set. "transparent" gives a colour with
   * alpha 0, which the border and background code treat as no border or no fill; "inherit" gives
   * null; any other value that is not a Color gives defValue.
   */
  public Color getColorStyle(String key, Color defValue, boolean isInheriting) {
    if (styles == null) {
      return defValue;
    }
    Object obj = styles.get(key);
    if (obj == null) {
      if (isInheriting && parent != null) {
        return parent.getColorStyle(key, defValue, true);
      } else {
        return defValue;
      }
    }
    if ("transparent".equalsIgnoreCase(obj.toString())) {
      return new Color(0, 0, 0, 0);
    }
    if ("inherit".equalsIgnoreCase(obj.toString())) {
      return null;
    }
    if (obj instanceof Color) {
      return (Color) obj;
    }
    return defValue;
  }

  /**
   * A String[] whose first element is "" counts as missing and, with isInheriting and an
   * inheritable key, is replaced by the parent's array. A single String is wrapped in a new
   * one-element array, but a stored String[] is returned as the map's own instance, so writing
   * into it changes the style.
   */
  public String[] getStyleArray(String key, boolean isInheriting) {
    if (styles == null) {
      return null;
    }
    Object obj = styles.get(key);
    if ((obj == null || obj instanceof String[] && "".equalsIgnoreCase(((String[]) obj)[0]))
        && isInheriting) {
      if (parent != null
          && isInheritable(key, parent.getDisplayType(), getDisplayType())) {
        return parent.getStyleArray(key, true);
      } else {
        return null;
      }
    }
    if (obj != null) {
      if (obj instanceof String) {
        return new String[] { (String) obj };
      } else if (obj instanceof String[]) {
        return (String[]) obj;
      } else {
        return null;
      }
    }
    return null;
  }

  /**
   * Integer values are returned as they are and Double values truncated, so 2.9 gives 2. A
   * SizeValue is resolved only when it is a percentage and the key is not font-size, against this
   * box's getFontSize; absolute SizeValue objects and other types give def.
   */
  public int getIntStyle(String key, int def, boolean isInheriting) {
    if (styles == null) {
      return def;
    }
    Object obj = styles.get(key);
    if (obj == null) {
      if (isInheriting) {
        if (parent != null) {
          if (isInheritable(key, parent.getDisplayType(), getDisplayType())) {
            int inheritedValue = parent.getIntStyleInherited(key, def);
            // Border widths inherited from a BLOCK into a table cell, or from a TABLE into a
            // BLOCK, are cut to 1: a parent border-left-width of 3 arrives in the cell as 1. Plain
            // width never gets here, since isInheritable rejects it.
            if (inheritedValue > 1 && key.endsWith("width")) {
              if (parent.getDisplayType() == BLOCK
                  && (getDisplayType() == TABLE_CELL || getDisplayType() == TABLE_HEADER_CELL)
                  || parent.getDisplayType() == TABLE
                  && getDisplayType() == BLOCK) {
                inheritedValue = 1;
              }
            }
            return inheritedValue;
          }
        }
      }
      return def;
    }
    if (obj instanceof Integer) {
      return ((Integer) obj).intValue();
    } else if (obj instanceof Double) {
      return (int) ((Double) obj).doubleValue();
    } else if (obj instanceof SizeValue) {
      if (((SizeValue) obj).isPercent() && !"font-size".equals(key)) {
        return ((SizeValue) obj).resolve(getFontSize());
      }
    }
    return def;
  }

  public int getIntStyleInherited(String name, int defValue) {
    return getIntStyle(name, defValue, true);
  }

  /**
   * No inheritance. A missing key or an unknown value type gives defaultValueIfNone, while def is
   * the base for SizeValue: a percentage font-size resolves against def (getFontSize passes the
   * parent's size), other percentages against this box's font size, and non-percent SizeValue
   * objects against def. computeEdges passes the font size as def for margins.
   */
  public int getIntStyleOr(String key, int def, int defaultValueIfNone) {
    if (styles == null) {
      return defaultValueIfNone;
    }
    Object obj = styles.get(key);
    if (obj == null) {
      return defaultValueIfNone;
    }
    if (obj instanceof Integer) {
      return ((Integer) obj).intValue();
    } else if (obj instanceof Double) {
      return (int) ((Double) obj).doubleValue();
    } else if (obj instanceof SizeValue) {
      if (((SizeValue) obj).isPercent()) {
        if ("font-size".equals(key)) {
          return ((SizeValue) obj).resolve(def);
        }
        return ((SizeValue) obj).resolve(getFontSize());
      }
      return ((SizeValue) obj).resolve(def);
    }
    return defaultValueIfNone;
  }

  /**
   * A SizeValue line-height is resolved against the font size; otherwise the box's own numeric
   * value is used when above 0, and the font size when not. Nothing is inherited.
   */
  public int getLineHeight() {
    int fontSize = getFontSize();
    int lineHeight = fontSize;
    SizeValue lineHeightValue = getSizeStyle("line-height");
    if (lineHeightValue != null) {
      lineHeight = lineHeightValue.resolve(fontSize);
    } else {
      int lh = getIntStyle("line-height", -1, false);
      lineHeight = lh > 0 ? lh : fontSize;
    }
    return lineHeight;
  }

  /**
   * An own numeric font-size comes first; getIntStyle skips percentage font sizes, so those reach
   * the second step, which takes the parent's size and lets getIntStyleOr resolve the own value
   * against it. A result of -1 or above 500 is replaced by the document base size, which needs
   * getDocument() to be non-null. The result is cached, but only positive values are reused.
   */
  public int getFontSize() {
    if (cachedFontSize > 0) {
      return cachedFontSize;
    }
    int fontSize = getIntStyle("font-size", -1, false);
    if (fontSize < 0 && parent != null) {
      fontSize = parent.getFontSize();
      int fszNew = getIntStyleOr("font-size", fontSize, -1);
      if (fszNew > 0) {
        fontSize = fszNew;
      }
    }
    if (fontSize == -1 || fontSize > 500) {
      fontSize = getDocument().getBaseFontSize();
    }
    cachedFontSize = (short) fontSize;
    return fontSize;
  }

  /**
   * A Double is converted through the document's data cache into a SizeValue and written back into
   * the map in place, without the clone setStyle makes, so later calls take the first branch. Any
   * other value type gives null.
   */
  public SizeValue getSizeStyle(String key) {
    Object obj, obj2;
    if (styles == null) {
      return null;
    }
    obj = styles.get(key);
    SizeValue sv2 = null;
    if (obj instanceof SizeValue) {
      return (SizeValue) obj;
    } else if (obj instanceof Double) {
      obj2 = sv2 = getDocument().getDataCache().getSizeConverter((Double) obj);
      styles.put(key, obj2);
      return (SizeValue) sv2;
    } else {
      return null;
    }
  }

  /**
   * Decides, per key and per parent and child display type, whether a missing value may come from
   * the parent. Width, height, margins, paddings, the four position offsets, display and
   * background-color never pass; text-align and vertical-align stop at a TABLE parent; border keys
   * pass only for width keys in the BLOCK-to-cell and TABLE-to-BLOCK cases, which getIntStyle then
   * clamps. Every other key inherits.
   */
  private static boolean isInheritable(String key, BoxType parentDisplayType,
      BoxType childDisplayType) {
    if (key.equals("height")) {
      return false;
    }
    if (key.equals("width")) {
      return false;
    }
    if (key.equals("text-align") && parentDisplayType == TABLE) {
      return false;
    }
    if (key.equals("vertical-align") && parentDisplayType == TABLE) {
      return false;
    }
    if (key.startsWith("border")) {
      if (key.endsWith("width")
          && (parentDisplayType == BLOCK && (childDisplayType == TABLE_CELL || childDisplayType == TABLE_HEADER_CELL)
              || parentDisplayType == TABLE && childDisplayType == BLOCK)) {
        return true;
      }
      return false;
    }
    if (key.startsWith("margin")) {
      return false;
    }
    if (key.startsWith("padding")) {
      return false;
    }
    if (key.equals("display")) {
      return false;
    }
    if (key.equals("background-color")) {
      return false;
    }
    if (key.equals("left") || key.equals("right") || key.equals("top")
        || key.equals("bottom")) {
      return false;
    }

    return true;
  }

  public BoxType getDisplayType() {
    return displayType;
  }

  public abstract Element getChild(int index);

  public abstract int getChildCount();

  public abstract boolean isInlineLevel();

  /**
   * Compares by identity, scanning from the end, so a child present twice reports its last index;
   * -1 when absent.
   */
  public int indexOfChild(Element elm) {
    for (int i = getChildCount() - 1; i >= 0; i--) {
      if (getChild(i) == elm) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Layouts the contents
   */
  public abstract void doLayout(LayoutContext context, int avWidth);

  /**
   * A hidden box skips its whole subtree. Each child gets the same x and y and must be a CssBox.
   */
  public void paint(int x, int y, Rectangle clipping, Graphics g) {
    if (isHidden()) {
      return;
    }
    for (int i = 0; i < getChildCount(); i++) {
      ((CssBox) getChild(i)).paint(x, y, clipping, g);
    }
  }

  public String getText() {
    return null;
  }

  public void setText(String val) {
  }

  public void setValue(String val) {
    // do nothing
  }

  /**
   * Maps a side's style to the code the painters use: dotted 1, dashed 2, double -1, anything else
   * (solid, none, missing) 0. Positive codes select the mark path, 0 a filled edge and -1 two
   * outline lines. border-*-style keys are not inheritable, so only the box's own value counts.
   */
  protected int getBorderStyleCode(String key) {
    String s = getStyleInherited(key, null);
    int code = 0;
    if (s != null) {
      if ("dotted".equalsIgnoreCase(s)) {
        code = 1;
      } else if ("dashed".equalsIgnoreCase(s)) {
        code = 2;
      } else if ("double".equalsIgnoreCase(s)) {
        code = -1;
      }

    }
    return code;
  }

  /**
   * Returns the start offsets of marks of size height along a run of lenght+1 pixels. Dots are
   * spaced height*(3-phase) apart and dashes height*1.5; a phase of 0 becomes 1 once height
   * exceeds 7. Leftover pixels are spread by shifting marks right one pixel at a time, from the
   * last one backwards, so the first mark stays at 0 and the last ends flush. Dotted, lenght 20,
   * height 2, phase 1: spacing 4, marks 0,4,8,12,16, 3 pixels over, result 0,4,9,14,19, whose last
   * dot ends at 21.
   */
  public static int[] computeDashPositions(int dashStyle, int lenght, int height, int phase) {
    lenght += 1;
    if (phase == 0 && height > 7) {
      phase = 1;
    }
    int x1 = (dashStyle == 1 ? height * (3 - phase) : (int) (height * 1.5));
    // A run shorter than one mark gives cnt 0 and an empty array.
    int cnt = (lenght + x1 - height) / x1;
    // cnt is 1 only when lenght is below x1+height, so this branch always switches to two marks,
    // one at each end; runs shorter than two and a half marks plus one pixel return no marks.
    // Dotted, height 4, phase 1, lenght 10 (11 after the increment): x1 becomes 7 and the marks
    // sit at 0 and 7.
    if (cnt == 1) {
      if (height + x1 > lenght) {
        x1 = lenght - height;
        cnt = 2;
      }

      if (height * 2 + height / 2 + 1 > lenght) {
        return new int[0];
      }
    }
    int[] pos = new int[cnt];
    int over = 0;
    // over ends as the gap after the last mark, lenght - pos[cnt-1] - height, since the last index
    // always satisfies the condition and overwrites earlier values.
    for (int i = 0; i < cnt; i++) {
      pos[i] = i * x1;
      if (i == cnt - 1 || pos[i] + height < lenght) {
        over = lenght - pos[i] - height;
      }
    }
    if (over > 0) {
      for (int i = cnt - 1; i > 0; i--) {
        increaseFrom(pos, i);
        if (--over == 0) {
          break;
        }
        // When pixels remain after shifting down to index 1, i is reset so the next pass starts
        // again from the last mark; index 0 is never moved.
        if (i == 1 && over > 0) {
          i = cnt;
        }
      }
    }
    return pos;
  }

  /**
   * Moves every mark from ind to the end one pixel right, which widens only the gap just before
   * ind.
   */
  private static void increaseFrom(int[] pos, int ind) {
    for (int i = ind; i < pos.length; i++) {
      pos[i]++;
    }

  }

  /**
   * Paints all four sides with no gap cut out of the top edge.
   */
  protected void paintBorders(int x, int y, Graphics g, int phase) {
    paintBorderBox(x, y, g, phase, 0, 0);
  }

  /**
   * RtfSink targets get no borders. Sides with code 0 or -1 are painted first (left, top, right,
   * bottom) and dotted or dashed ones after (left, right, top, bottom), so each side is painted
   * once. The graphics colour, and the clip when borderTrunc is positive, are restored before
   * returning.
   */
  protected void paintBorderBox(int x, int y, Graphics g, int phase, int borderTrunc,
      int borderTruncFromBeginning) {
    if (g instanceof RtfSink) {
      return;
    }
    // light colors
    Color color0 = new Color(0xECE9D8);
    // shadow color
    Color color3 = new Color(0xACA899);

    // default color
    Color color1 = this instanceof ImageNode ? Color.black
        : new Color(0xECE9D8);
    // All four side colours start from color1, which is black for an ImageNode and otherwise the
    // same value as color0; pickBorderColor replaces them per side for inset and outset styles.
    Color color2 = color1;
    Color color4 = color1;
    Color color5 = color1;

    Shape clipArea = null;
    boolean doClip = false;

    // The clip becomes an eight-point polygon covering the box minus a notch in its top band: the
    // notch starts borderTruncFromBeginning + getPaddingLeft() + left border width after the left
    // edge, is borderTrunc wide and reaches down to y3, so no border is painted there. The
    // previous clip is saved so it can be restored.
    if (borderTrunc > 0) {
      int x1 = x - getMarginLeft() - getBorderLeftWidth() - getPaddingLeft();
      int y1 = y - getMarginBottom() - getBorderTopWidth() - getMarginTop();
      int x2 = x1 + getRightEdge();
      int y2 = y1 + getFullHeight();
      int y3 = y1 + getMarginTop()
          + getBorderTopWidth() + getMarginBottom();
      int xo0 = x1;
      int yo0 = y1;
      int xo1 = xo0 + borderTruncFromBeginning + getPaddingLeft() + getBorderLeftWidth();
      int yo1 = yo0;
      int xo2 = xo1;
      int yo2 = y3;
      int xo3 = xo2 + borderTrunc;
      int yo3 = y3;
      int xo4 = xo3;
      int yo4 = yo0;
      int xo5 = x2;
      int yo5 = yo4;
      int xo6 = xo5;
      int yo6 = y2;
      int xo7 = x1;
      int yo7 = yo6;
      Polygon poly = new Polygon(new int[] {
          xo0, xo1, xo2, xo3, xo4, xo5, xo6, xo7 }, new int[] {
          yo0, yo1, yo2, yo3, yo4, yo5, yo6, yo7 }, 8);
      clipArea = g.getClip();
      doClip = true;
      g.setClip(poly);
    }

    // pdfLeftShift is 1 on screen and 0 on a PD4Device; it widens one-pixel marks, offsets where
    // the mark loops start and serves as the phase for computeDashPositions. A TableBox painted on
    // a PD4Device takes its printOffsetY as y.
    int pdfLeftShift = 1;
    if (g instanceof PD4Device) {
      pdfLeftShift = 0;
      if (getDisplayType() == TABLE) {
        y = ((TableBox) this).printOffsetY;
      }
    }
    boolean isTC = false;
    if (this instanceof TableCellBox) {
      isTC = true;
    }
    Color oldColor = g.getColor();

    int lStyle = getBorderStyleCode("border-left-style");
    int tStyle = getBorderStyleCode("border-top-style");
    int rStyle = getBorderStyleCode("border-right-style");
    int bStyle = getBorderStyleCode("border-bottom-style");

    if (lStyle <= 0) {
      paintLeftBorder(x, y, g, color0, color3, color5, pdfLeftShift, isTC);
    }
    if (tStyle <= 0) {
      paintTopBorder(x, y, g, color0, color3, color1, pdfLeftShift, isTC);
    }
    if (rStyle <= 0) {
      paintRightBorder(x, y, g, color0, color3, color4, pdfLeftShift, isTC);
    }
    if (bStyle <= 0) {
      paintBottomBorder(x, y, g, color0, color3, color2, pdfLeftShift, isTC);
    }

    // dashed and dotted borders are painted after the solid ones
    if (lStyle > 0) {
      paintLeftBorder(x, y, g, color0, color3, color5, pdfLeftShift, isTC);
    }
    if (rStyle > 0) {
      paintRightBorder(x, y, g, color0, color3, color4, pdfLeftShift, isTC);
    }
    if (tStyle > 0) {
      paintTopBorder(x, y, g, color0, color3, color1, pdfLeftShift, isTC);
    }
    if (bStyle > 0) {
      paintBottomBorder(x, y, g, color0, color3, color2, pdfLeftShift, isTC);
    }

    if (doClip) {
      g.setClip(clipArea);
    }
    g.setColor(oldColor);
  }

  /**
   * Colour order: own border-bottom-color; else for a table cell the grandparent's bordercolor,
   * for a table its own bordercolor, each defaulting to the inset/outset choice; else that choice.
   * A null result, such as from a value of "inherit", paints nothing. The edge spans from x -
   * getMarginLeft() - left border width to the last pixel of the right border, at y + content
   * height + getPaddingBottom().
   */
  private void paintBottomBorder(int x, int y, Graphics g, Color color0,
      Color color3, Color color2, int pdfLeftShift, boolean isTC) {
    if (getBorderBottomWidth() > 0) {
      Color c = pickBorderColor(color3, color0, color2, "border-bottom-style");
      Color cc = getColorStyle("border-bottom-color", null, false);
      if (cc == null) {
        if (this instanceof TableCellBox) {
          cc = getParent().getParent().getColorStyle("bordercolor", c, false);
        } else if (this instanceof TableBox) {
          cc = getColorStyle("bordercolor", c, false);
        } else {
          cc = c;
        }
      }
      int y2 = getContentHeight();
      // For a TableBox on a PD4Device the height comes from printHeight and the printable area is
      // widened by the print offset plus the border width; the call after painting subtracts the
      // same amount, so the two calls must stay paired.
      if (g instanceof PD4Device && this instanceof TableBox) {
        y2 = ((TableBox) this).printHeight;
        ((PD4Device) g).modifyPrintableArea(((TableBox) this).getPrintOffset()
            + getBorderBottomWidth());
      }
      int boStyle = getBorderStyleCode("border-bottom-style");
      if (cc != null) {
        g.setColor(cc);
        // A one-pixel border is a single line, or for dotted and dashed a row of marks stepped 4
        // pixels leftwards from the right end. incCounter makes the first few steps 5 pixels to
        // absorb the remainder: a run of 51 pixels on screen gives (51+4-1-1)%4 = 1, so one step
        // of 5 and the rest of 4.
        if (getBorderBottomWidth() == 1) {
          int x1 = x - getMarginLeft() - getBorderLeftWidth();
          int x2 = x + getContentWidth()
              + getMarginRight()
              + getBorderRightWidth() - 1;
          int yy = y + y2
              + getPaddingBottom();
          if (boStyle > 0) {
            int incCounter = (x2 - x1 + 1 + 4 - getBorderBottomWidth() - pdfLeftShift) % 4;
            for (int xi = x2 - pdfLeftShift; xi >= x1; xi -= 4 + (incCounter-- < 1 ? 0 : 1)) {
              if (boStyle == 2) {
                g.fillRect(xi, yy, getBorderBottomWidth() + pdfLeftShift, getBorderBottomWidth());
              } else {
                g.fillOval(xi, yy, getBorderBottomWidth() + pdfLeftShift, getBorderBottomWidth());
              }
            }
          } else {
            g.drawLine(x1, yy, x2, yy);
          }
        } else if (boStyle > 0) {
          int x1 = x - getMarginLeft() - getBorderLeftWidth();
          int x2 = x + getContentWidth()
              + getMarginRight()
              + getBorderRightWidth() - 1;
          int yy = y + y2
              + getPaddingBottom();
          // Wider dotted borders use d-sized marks and dashed ones marks 2d long, placed by
          // computeDashPositions along x2 - x1 relative to x1; screen dots of width 2 are drawn as
          // squares.
          int d = getBorderBottomWidth();
          int[] pos = computeDashPositions(boStyle, x2 - x1, boStyle == 1 ? d : d * 2, pdfLeftShift);
          for (int i = 0; i < pos.length; i++) {
            if (boStyle == 1) {
              // dotted border style
              if (pdfLeftShift == 1 && d == 2) {
                g.fillRect(
                    x1 + pos[i],
                    yy,
                    d, d);
              } else {
                g.fillOval(
                    x1 + pos[i],
                    yy,
                    d, d);
              }
            } else {
              // dashed
              g.fillRect(
                  x1 + pos[i],
                  yy,
                  d * 2, d);

            }
          }

        } else {
          // A solid border is a trapezoid whose outer edge spans the full width and whose inner
          // edge is inset by the left and right border widths, so corners meet on a diagonal;
          // double (code -1) draws only the outer and inner edges as lines.
          int[] xa, ya;
          xa = new int[4];
          ya = new int[4];
          xa[0] = x - getMarginLeft() - getBorderLeftWidth();
          xa[1] = x + getContentWidth()
              + getMarginRight() + getBorderRightWidth();
          xa[2] = xa[1] - getBorderRightWidth();
          xa[3] = xa[0] + getBorderLeftWidth();
          ya[0] = y + y2 + getPaddingBottom()
              + getBorderBottomWidth();
          ya[1] = ya[0];
          ya[2] = ya[0] - getBorderBottomWidth();
          ya[3] = ya[2];
          if (boStyle == 0) {
            g.fillPolygon(xa, ya, 4);
          } else {
            g.drawLine(xa[0], ya[0], xa[1], ya[1]);
            g.drawLine(xa[2], ya[2], xa[3], ya[3]);
          }
        }
      }
      if (this instanceof TableBox && g instanceof PD4Device) {
        int printHeight = ((TableBox) this).printHeight;
        ((PD4Device) g).modifyPrintableArea(-getBorderBottomWidth()
            - ((TableBox) this).getPrintOffset());
      }
    }
  }

  /**
   * Same colour chain and three drawing paths as the bottom border, turned vertical: the edge sits
   * at x + content width + getMarginRight() and runs from y - getMarginBottom() - top border width
   * down to the bottom of the bottom border. It does not change a PD4Device's printable area.
   */
  private void paintRightBorder(int x, int y, Graphics g, Color color0,
      Color color3, Color color4, int pdfLeftShift, boolean isTC) {
    if (getBorderRightWidth() > 0) {
      Color c = pickBorderColor(color3, color0, color4, "border-right-style");
      Color cc = getColorStyle("border-right-color", null, false);
      int y2 = getContentHeight();

      if (g instanceof PD4Device && this instanceof TableBox) {
        y2 = ((TableBox) this).printHeight;
      }
      if (cc == null) {
        if (this instanceof TableCellBox) {
          cc = getParent().getParent().getColorStyle("bordercolor", c, false);
        } else if (this instanceof TableBox) {
          cc = getColorStyle("bordercolor", c, false);
        } else {
          cc = c;
        }
      }
      int breStyle = getBorderStyleCode("border-right-style");
      if (cc != null) {
        g.setColor(cc);
        if (getBorderRightWidth() == 1) {
          int xx = x + getContentWidth()
              + getMarginRight();
          int y1 = y - getMarginBottom()
              - getBorderTopWidth();
          int y2a = y + y2
              + getPaddingBottom()
              + getBorderBottomWidth() - 1;
          if (breStyle > 0) {
            // Same 4-pixel stepping as the bottom border, moving upwards from the lower end.
            int incCounter = (y2a - y1 + 1 + 4 - getBorderRightWidth() - pdfLeftShift) % 4;
            for (int yi = y2a - pdfLeftShift; yi >= y1; yi -= 4 + (incCounter-- < 1 ? 0 : 1)) {
              if (breStyle == 2) {
                g.fillRect(xx, yi, getBorderRightWidth(), getBorderRightWidth() + pdfLeftShift);
              } else {
                g.fillOval(xx, yi, getBorderRightWidth(), getBorderRightWidth() + pdfLeftShift);
              }
            }
          } else {
            g.drawLine(xx, y1, xx, y2a);
          }
        } else if (breStyle > 0) {
          int xx = x + getContentWidth()
              + getMarginRight();
          int y1 = y - getMarginBottom()
              - getBorderTopWidth();
          int y2a = y + y2
              + getPaddingBottom()
              + getBorderBottomWidth() - 1;
          int d = getBorderRightWidth();
          int[] pos = computeDashPositions(breStyle, y2a - y1, breStyle == 1 ? d : d * 2, pdfLeftShift);
          for (int i = 0; i < pos.length; i++) {
            if (breStyle == 1) {
              // dotted border style
              if (pdfLeftShift == 1 && d == 2) {
                g.fillRect(
                    xx,
                    y1 + pos[i],
                    d, d);
              } else {
                g.fillOval(
                    xx,
                    y1 + pos[i],
                    d, d);
              }
            } else {
              // dashed
              g.fillRect(
                  xx,
                  y1 + pos[i],
                  d, d * 2);

            }
          }
        } else {
          int[] xa, ya;
          xa = new int[4];
          ya = new int[4];
          // Trapezoid with the outer edge at full height and the inner edge shortened by the top
          // and bottom border widths.
          xa[0] = x + getContentWidth()
              + getMarginRight()
              + getBorderRightWidth();
          xa[1] = xa[0];
          xa[2] = xa[1] - getBorderRightWidth();
          xa[3] = xa[2];
          ya[0] = y - getMarginBottom()
              - getBorderTopWidth();
          ya[1] = y + y2 + getPaddingBottom()
              + getBorderBottomWidth();
          ya[2] = ya[1] - getBorderBottomWidth();
          ya[3] = ya[0] + getBorderTopWidth();
          if (breStyle == 0) {
            g.fillPolygon(xa, ya, 4);
          } else {
            g.drawLine(xa[0], ya[0], xa[1], ya[1]);
            g.drawLine(xa[2], ya[2], xa[3], ya[3]);
          }
        }
      }
    }
  }

  /**
   * Same colour chain and drawing paths as the bottom border, with the edge at y -
   * getMarginBottom() - top border width. pickBorderColor gets color0 and color3 in the opposite
   * order from bottom and right, so inset gives this side color0 while bottom and right get
   * color3, and outset swaps them.
   */
  private void paintTopBorder(int x, int y, Graphics g, Color color0,
      Color color3, Color color4, int pdfLeftShift, boolean isTC) {
    if (getBorderTopWidth() > 0) {
      Color c = pickBorderColor(color0, color3, color4, "border-top-style");
      Color cc = getColorStyle("border-top-color", null, false);
      if (cc == null) {
        if (this instanceof TableCellBox) {

          cc = getParent().getParent().getColorStyle("bordercolor", c, false);
        } else if (this instanceof TableBox) {
          cc = getColorStyle("bordercolor", c, false);
        } else {
          cc = c;
        }
      }
      int btStyle = getBorderStyleCode("border-top-style");
      if (cc != null) {
        g.setColor(cc);

        if (getBorderTopWidth() == 1) {
          int x1 = x - getMarginLeft() - getBorderLeftWidth();
          int x2 = x + getContentWidth()
              + getMarginRight()
              + getBorderRightWidth() - 1;
          int yy = y - getMarginBottom()
              - getBorderTopWidth();
          if (btStyle > 0) {
            int incCounter = (x2 - x1 + 1 + 4 - getBorderTopWidth() - pdfLeftShift) % 4;
            for (int xi = x2 - pdfLeftShift; xi >= x1; xi -= 4 + (incCounter-- < 1 ? 0 : 1)) {
              if (btStyle == 2) {
                g.fillRect(xi, yy, getBorderTopWidth() + pdfLeftShift, getBorderTopWidth());
              } else {
                g.fillOval(xi, yy, getBorderTopWidth() + pdfLeftShift, getBorderTopWidth());
              }
            }
          } else {
            g.drawLine(x1, yy, x2, yy);
          }
        } else if (btStyle > 0) {
          int x1 = x - getMarginLeft() - getBorderLeftWidth();
          int x2 = x + getContentWidth()
              + getMarginRight()
              + getBorderRightWidth() - 1;
          int yy = y - getMarginBottom() - getBorderTopWidth();
          int d = getBorderTopWidth();
          int[] pos = computeDashPositions(btStyle, x2 - x1, btStyle == 1 ? d : d * 2, pdfLeftShift);
          for (int i = 0; i < pos.length; i++) {
            if (btStyle == 1) {
              // dotted border style
              if (pdfLeftShift == 1 && d == 2) {
                g.fillRect(
                    x1 + pos[i],
                    yy,
                    d, d);
              } else {
                g.fillOval(
                    x1 + pos[i],
                    yy,
                    d, d);
              }
            } else {
              // dashed
              g.fillRect(
                  x1 + pos[i],
                  yy,
                  d * 2, d);

            }
          }
        } else {
          int[] xa, ya;
          xa = new int[4];
          ya = new int[4];
          xa[0] = x - getMarginLeft() - getBorderLeftWidth();
          xa[1] = x + getContentWidth()
              + getMarginRight() + getBorderRightWidth();
          xa[2] = xa[1] - getBorderRightWidth();
          xa[3] = xa[0] + getBorderLeftWidth();
          ya[0] = y - getMarginBottom()
              - getBorderTopWidth();
          ya[1] = ya[0];
          // The inner edge lies one border width below the outer edge and is inset by the side
          // border widths.
          ya[2] = ya[0] + getBorderTopWidth();
          ya[3] = ya[2];
          if (btStyle == 0) {
            g.fillPolygon(xa, ya, 4);
          } else {
            g.drawLine(xa[0], ya[0], xa[1], ya[1]);
            g.drawLine(xa[2], ya[2], xa[3], ya[3]);
          }
        }
      }
    }
  }

  /**
   * Same structure as the right border, at x - getMarginLeft() - left border width. The one-pixel
   * solid line stops above the bottom border, while the dotted and dashed paths include it. In the
   * trapezoid ya[3] works out to ya[0] plus the top border width, as on the right side.
   */
  private void paintLeftBorder(int x, int y, Graphics g, Color color0,
      Color color3, Color color4, int pdfLeftShift, boolean isTC) {
    if (getBorderLeftWidth() > 0) {
      Color color5 = pickBorderColor(color0, color3, color4, "border-left-style");
      Color color6 = getColorStyle("border-left-color", null, false);
      int y2 = getContentHeight();
      if (g instanceof PD4Device && this instanceof TableBox) {
        y2 = ((TableBox) this).printHeight;
      }
      if (color6 == null) {
        if (this instanceof TableCellBox) {
          color6 = getParent().getParent().getColorStyle("bordercolor",
              color5, false);
        } else if (this instanceof TableBox) {
          color6 = getColorStyle("bordercolor", color5, false);
        } else {
          color6 = color5;
        }
      }
      int blStyle = getBorderStyleCode("border-left-style");
      if (color6 != null) {
        g.setColor(color6);

        if (getBorderLeftWidth() == 1) {
          int xx = x - getMarginLeft() - getBorderLeftWidth();
          int y1 = y - getMarginBottom()
              - getBorderTopWidth();
          int y2a = y + y2
              + getPaddingBottom()
              - 1;
          if (blStyle > 0) {
            int incCounter = (y2a + getBorderBottomWidth() - y1 + 1 + 4 - getBorderLeftWidth() - pdfLeftShift) % 4;
            for (int yi = y2a + getBorderBottomWidth() - pdfLeftShift; yi >= y1; yi -= 4
                + (incCounter-- < 1 ? 0 : 1)) {
              if (blStyle == 2) {
                g.fillRect(xx, yi, getBorderLeftWidth(), getBorderLeftWidth() + pdfLeftShift);
              } else {
                g.fillOval(xx, yi, getBorderLeftWidth(), getBorderLeftWidth() + pdfLeftShift);
              }
            }
          } else {
            g.drawLine(xx, y1, xx, y2a);
          }
        } else if (blStyle > 0) {
          int xx = x - getMarginLeft() - getBorderLeftWidth();
          int y1 = y - getMarginBottom()
              - getBorderTopWidth();
          int y2a = y + y2
              + getPaddingBottom()
              - 1 + getBorderBottomWidth();
          int d = getBorderLeftWidth();
          int[] pos = computeDashPositions(blStyle, y2a - y1, blStyle == 1 ? d : d * 2, pdfLeftShift);
          for (int i = 0; i < pos.length; i++) {
            if (blStyle == 1) {
              // dotted border style
              if (pdfLeftShift == 1 && d == 2) {
                g.fillRect(
                    xx,
                    y1 + pos[i],
                    d, d);
              } else {
                g.fillOval(
                    xx,
                    y1 + pos[i],
                    d, d);
              }
            } else {
              // dashed
              g.fillRect(
                  xx,
                  y1 + pos[i],
                  d, d * 2);

            }
          }
        } else {
          int[] xa, ya;
          xa = new int[4];
          ya = new int[4];
          xa[0] = x - getMarginLeft() - getBorderLeftWidth();
          xa[1] = xa[0];
          xa[2] = x - getMarginLeft();
          xa[3] = xa[2];
          ya[0] = y - getMarginBottom()
              - getBorderTopWidth();
          ya[1] = ya[0] + getMarginBottom()
              + getBorderTopWidth() + y2
              + getPaddingBottom()
              + getBorderBottomWidth();
          ya[2] = ya[1] - getBorderBottomWidth();
          ya[3] = ya[2] - y2 - getMarginBottom()
              - getPaddingBottom();
          if (blStyle == 0) {
            g.fillPolygon(xa, ya, 4);
          } else {
            g.drawLine(xa[0], ya[0], xa[1], ya[1]);
            g.drawLine(xa[2], ya[2], xa[3], ya[3]);
          }
        }

      }
    }
  }

  /**
   * Chooses a side's colour: inset returns the first argument, outset the second, any other style
   * the third. With no own style, table cells act as inset and tables as outset, while other boxes
   * keep the third argument.
   */
  private Color pickBorderColor(Color color3, Color color0, Color color4, String key) {
    String sp = getStyleInherited(key, null);
    if (sp == null) {
      if (this instanceof TableCellBox) {
        sp = "inset";
      } else if (this instanceof TableBox) {
        sp = "outset";
      } else {
        return color4;
      }
    }
    if (sp.equalsIgnoreCase("inset")) {
      color4 = color3;
    } else if (sp.equalsIgnoreCase("outset")) {
      color4 = color0;
    }
    return color4;
  }

  /**
   * Position tests that computeEdges uses to build a cell's edge mask; each returns false in this
   * class, so the mask built here is 0.
   */
  boolean isFirstRow() {
    return false;
  }

  boolean isFirstColumn() {
    return false;
  }

  boolean isLastRow() {
    return false;
  }

  boolean isLastColumn() {
    return false;
  }

  /**
   * Turns margin, border and padding styles into the edge setters. Margins are resolved with the
   * font size as base. Borders follow three rules: table cells combine the table's border, frame
   * and rules, tables use their own attributes, and other boxes only their own border styles. With
   * isLayout false the paddings are read as well; the computed flag is set at the end so the lazy
   * callers below skip the work next time.
   */
  protected void computeEdges(CssBox rowBox, boolean isLayout) {
    int fontSize = getFontSize();

    // Set when the list default indent is applied, so the padding step at the end leaves that side
    // alone.
    boolean autoType = false;
    if (!(this instanceof TableCellBox) && !(this instanceof BlockBox)) {
      // Both horizontal margins "auto" mark the box floated. The margins are stored through
      // setPaddingLeft (margin-left), setMarginTop, setPaddingRight (margin-right) and
      // setMinHeight (margin-bottom), and the size sums read them back through the same getters.
      // "auto" is a String, so getIntStyleOr gives 0 for it.
      if ("auto".equalsIgnoreCase(getStyleInherited("margin-left", null))
          && "auto".equalsIgnoreCase(getStyleInherited("margin-right", null))) {
        setFloated(true);
      }
      setPaddingLeft(getIntStyleOr("margin-left", fontSize, 0));
      setMarginTop(getIntStyleOr("margin-top", fontSize, 0));
      setPaddingRight(getIntStyleOr("margin-right", fontSize, 0));
      setMinHeight(getIntStyleOr("margin-bottom", fontSize, 0));
      // these display types get a default indent of 40 on the start side
      if (displayType == UNORDERED_LIST || displayType == ORDERED_LIST || displayType == MENU_LIST
          || displayType == DIR_LIST || displayType == DEFINITION_LIST) {
        // The indent goes on the start side only when the value stored there is still 0, and takes
        // the own padding value when numeric: an ltr list with no margin-left and no padding-left
        // gets 40 on the left.
        if (isRtl()) {
          if (getPaddingRight() == 0) {
            setPaddingRight(getIntStyle("padding-right", 40, false));
            autoType = true;
          }
        } else if (getPaddingLeft() == 0) {
          setPaddingLeft(getIntStyle("padding-left", 40, false));
          autoType = true;
        }
      }
    }
    // Cells read table-border, rules and frame from getParent().getParent(). table-border -1 means
    // absent and 0 skips the frame and rules step; a positive border defaults rules to "all" and
    // frame to "box".
    if (this instanceof TableCellBox) {
      int val = getParent().getParent().getIntStyle("table-border",
          -1, false);
      if (val != 0) {
        String rules = getParent().getParent().getStyle("rules",
            null, false);
        String frame = getParent().getParent().getStyle("frame",
            null, false);
        if (rules == null && val > 0) {
          rules = "all";
        }
        if (frame == null && val > 0) {
          frame = "box";
        }
        // b collects the cell's position bits in the layout setBorderSides reads (1 bottom, 2
        // right, 4 top, 8 left): 8 for first row, 4 for last column, 2 for first column, 1 for
        // last row. fr is the frame's side set, e.g. hsides 5 for top and bottom, vsides 10 for
        // left and right.
        int b = 0;
        int fr = 0;
        if (isFirstRow()) {
          b += 8;
        }
        if (isLastColumn()) {
          b += 4;
        }
        if (isFirstColumn()) {
          b += 2;
        }
        if (isLastRow()) {
          b += 1;
        }
        if (frame != null) {
          if ("above".equalsIgnoreCase(frame)) {
            fr = 4;
          } else if ("below".equalsIgnoreCase(frame)) {
            fr = 1;
          } else if ("hsides".equalsIgnoreCase(frame)) {
            fr = 5;
          } else if ("vsides".equalsIgnoreCase(frame)) {
            fr = 10;
          } else if ("lhs".equalsIgnoreCase(frame)) {
            fr = 8;
          } else if ("rhs".equalsIgnoreCase(frame)) {
            fr = 2;
          } else if ("void".equalsIgnoreCase(frame)) {
            fr = 0;
          } else if ("box".equalsIgnoreCase(frame)
              || "border".equalsIgnoreCase(frame)) {
            fr = 15;
            if (rules == null) {
              rules = "all";
            }
          }
          // A frame that shows any side turns a missing border attribute into 1.
          if (val < 0 && fr > 0) {
            val = 1;
          }
        }
        if (val < 0 && rules != null && "all".equalsIgnoreCase(rules)) {
          val = 1;
        }
        // & binds tighter than ^, so b & 5 ^ 5 is the top and bottom bits missing from b. With b
        // 0, none gives no sides, rows 5, cols 10 and all 15. With b 8, frame above (4) and rules
        // all, (8 & 4) | (8 ^ 15) = 7: bottom, right and top. groups sets nothing.
        if (rules != null) {
          if ("none".equalsIgnoreCase(rules)) {
            int bo = b & fr;
            setBorderSides(bo);
          } else if ("rows".equalsIgnoreCase(rules)) {
            int bo = (b & fr) | (b & 5 ^ 5);
            setBorderSides(bo);
          } else if ("cols".equalsIgnoreCase(rules)) {
            int bo = (b & fr) | (b & 10 ^ 10);
            setBorderSides(bo);
          } else if ("all".equalsIgnoreCase(rules)) {
            // Under rules all a missing or unrecognised frame counts as the full box, except void.
            if (fr == 0 && !"void".equalsIgnoreCase(frame)) {
              fr = 15;
            }
            int bo = (b & fr) | (b ^ 15);
            setBorderSides(bo);
          } else if ("groups".equalsIgnoreCase(rules)) {
          }
        } else if (fr > 0) {
          int bo = b & fr;
          setBorderSides(bo);
        }
      }

      // Per side, an alpha-0 colour counts as style none. The width is 0 only when there is no
      // positive table border and the style is none or hidden; otherwise it is the own width
      // style, defaulting to the width already set. A result of 0 with no explicit width key
      // becomes 4.
      Color c = getColorStyle("border-left-color", null, false);
      String st = getStyle("border-left-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if (val <= 0 && ("none".equals(st) || "hidden".equals(st))) {
        setBorderLeftWidth(0);
      } else {
        int t = getIntStyle("border-left-width", getBorderLeftWidth(), false);
        if (t == 0 && getStyles() != null && getStyles().get("border-left-width") == null) {
          t = 4; // default value
        }
        setBorderLeftWidth(t);
      }

      c = getColorStyle("border-top-color", null, false);
      st = getStyle("border-top-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if (val <= 0 && ("none".equals(st) || "hidden".equals(st))) {
        setBorderTopWidth(0);
      } else {
        int t = getIntStyle("border-top-width", getBorderTopWidth(), false);
        if (t == 0 && getStyles() != null && getStyles().get("border-top-width") == null) {
          t = 4; // default value
        }
        setBorderTopWidth(t);
      }

      c = getColorStyle("border-right-color", null, false);
      st = getStyle("border-right-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if (val <= 0 && ("none".equals(st) || "hidden".equals(st))) {
        setBorderRightWidth(0);
      } else {
        int t = getIntStyle("border-right-width", getBorderRightWidth(), false);
        if (t == 0 && getStyles() != null && getStyles().get("border-right-width") == null) {
          t = 4; // default value
        }
        setBorderRightWidth(t);
      }

      c = getColorStyle("border-bottom-color", null, false);
      st = getStyle("border-bottom-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if (val <= 0 && ("none".equals(st) || "hidden".equals(st))) {
        setBorderBottomWidth(0);
      } else {
        int t = getIntStyle("border-bottom-width", getBorderBottomWidth(), false);
        if (t == 0 && getStyles() != null && getStyles().get("border-bottom-width") == null) {
          t = 4; // default value
        }
        setBorderBottomWidth(t);
      }

    } else if (this instanceof TableBox) {
      // val keeps -1 for a missing table-border so that absent and 0 differ, while val2 reads 0
      // and serves as the fallback width. A missing frame becomes box when table-border is
      // positive or rules is "all".
      int val = getIntStyle("table-border", -1, false);
      int val2 = getIntStyle("table-border", 0, false);
      String frame = getStyle("frame", null, false);
      String rules = getStyle("rules", null, false);
      if (frame == null
          && (val > 0 || "all".equalsIgnoreCase(rules))) {
        frame = "box";
      }

      // First pass: a side is zeroed when the table has no positive border and the side's style is
      // none or hidden (an alpha-0 colour counting as none); otherwise it takes its own width
      // style with the table border as fallback.
      Color c = getColorStyle("border-left-color", null, false);
      String st = getStyle("border-left-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if (val2 <= 0 && ("none".equals(st) || "hidden".equals(st))) {
        setBorderLeftWidth(0);
      } else {
        setBorderLeftWidth(getIntStyle("border-left-width",
            val2 > 0 ? val2 : getBorderLeftWidth(), false));
      }

      c = getColorStyle("border-top-color", null, false);
      st = getStyle("border-top-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if (val2 <= 0 && ("none".equals(st) || "hidden".equals(st))) {
        setBorderTopWidth(0);
      } else {
        setBorderTopWidth(getIntStyle("border-top-width", val2 > 0 ? val2
            : getBorderTopWidth(), false));
      }

      c = getColorStyle("border-right-color", null, false);
      st = getStyle("border-right-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if (val2 <= 0 && ("none".equals(st) || "hidden".equals(st))) {
        setBorderRightWidth(0);
      } else {
        setBorderRightWidth(getIntStyle("border-right-width",
            val2 > 0 ? val2 : getBorderRightWidth(), false));
      }

      c = getColorStyle("border-bottom-color", null, false);
      st = getStyle("border-bottom-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if (val2 <= 0 && ("none".equals(st) || "hidden".equals(st))) {
        setBorderBottomWidth(0);
      } else {
        setBorderBottomWidth(getIntStyle("border-bottom-width", val2 > 0 ? val2
            : getBorderBottomWidth(), false));
      }

      // Second pass, run when table-border is not 0 and a frame is known: setBorderSides applies
      // the frame's sides, a box frame turns a missing border into 1, and the four widths are
      // worked out again using val instead of val2, falling back to what setBorderSides left.
      if (val != 0) {
        if (frame != null) {
          // "void", "above", "below", "hsides", "lhs", "rhs", "vsides",
          // "box" or "border".
          if ("void".equalsIgnoreCase(frame)) {
            setBorderSides(0);
          } else if ("above".equalsIgnoreCase(frame)) {
            setBorderSides(4);
          } else if ("below".equalsIgnoreCase(frame)) {
            setBorderSides(1);
          } else if ("hsides".equalsIgnoreCase(frame)) {
            setBorderSides(5);
          } else if ("vsides".equalsIgnoreCase(frame)) {
            setBorderSides(10);
          } else if ("lhs".equalsIgnoreCase(frame)) {
            setBorderSides(8);
          } else if ("rhs".equalsIgnoreCase(frame)) {
            setBorderSides(2);
          } else if ("box".equalsIgnoreCase(frame)
              || "border".equalsIgnoreCase(frame)) {
            setBorderSides(15);
            if (val < 0) {
              val = 1;
            }
          }
          c = getColorStyle("border-left-color", null, false);
          st = getStyle("border-left-style", "none", false);
          if (c != null && c.getAlpha() == 0) {
            st = "none";
          }
          if (val <= 0 && ("none".equals(st) || "hidden".equals(st))) {
            setBorderLeftWidth(0);
          } else {
            setBorderLeftWidth(getIntStyle("border-left-width", getBorderLeftWidth(), false));
          }

          c = getColorStyle("border-top-color", null, false);
          st = getStyle("border-top-style", "none", false);
          if (c != null && c.getAlpha() == 0) {
            st = "none";
          }
          if (val <= 0 && ("none".equals(st) || "hidden".equals(st))) {
            setBorderTopWidth(0);
          } else {
            setBorderTopWidth(getIntStyle("border-top-width", getBorderTopWidth(), false));
          }

          c = getColorStyle("border-right-color", null, false);
          st = getStyle("border-right-style", "none", false);
          if (c != null && c.getAlpha() == 0) {
            st = "none";
          }
          if (val <= 0 && ("none".equals(st) || "hidden".equals(st))) {
            setBorderRightWidth(0);
          } else {
            setBorderRightWidth(getIntStyle("border-right-width", getBorderRightWidth(), false));
          }

          c = getColorStyle("border-bottom-color", null, false);
          st = getStyle("border-bottom-style", "none", false);
          if (c != null && c.getAlpha() == 0) {
            st = "none";
          }
          if (val <= 0 && ("none".equals(st) || "hidden".equals(st))) {
            setBorderBottomWidth(0);
          } else {
            setBorderBottomWidth(getIntStyle("border-bottom-width",
                getBorderBottomWidth(), false));
          }
        }
      }

    } else {
      // Other boxes get a side width only from their own style other than none or hidden with a
      // visible colour; the style defaults to none, so a width without a style gives 0.
      Color c = getColorStyle("border-left-color", null, false);
      String st = getStyle("border-left-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if ("none".equals(st) || "hidden".equals(st)) {
        setBorderLeftWidth(0);
      } else {
        setBorderLeftWidth(getIntStyle("border-left-width", 0, false));
      }

      c = getColorStyle("border-top-color", null, false);
      st = getStyle("border-top-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if ("none".equals(st) || "hidden".equals(st)) {
        setBorderTopWidth(0);
      } else {
        setBorderTopWidth(getIntStyle("border-top-width", 0, false));
      }

      c = getColorStyle("border-right-color", null, false);
      st = getStyle("border-right-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if ("none".equals(st) || "hidden".equals(st)) {
        setBorderRightWidth(0);
      } else {
        setBorderRightWidth(getIntStyle("border-right-width", 0, false));
      }

      c = getColorStyle("border-bottom-color", null, false);
      st = getStyle("border-bottom-style", "none", false);
      if (c != null && c.getAlpha() == 0) {
        st = "none";
      }
      if ("none".equals(st) || "hidden".equals(st)) {
        setBorderBottomWidth(0);
      } else {
        setBorderBottomWidth(getIntStyle("border-bottom-width", 0, false));
      }
    }
    // Paddings are read only outside layout: padding-right through setMarginRight, padding-left
    // through setMarginLeft, padding-top through setMarginBottomValue and padding-bottom through
    // setPaddingBottom, each defaulting to the stored value. Padding is not inheritable, so only
    // own values apply. With the list indent applied, padding-left is skipped in ltr and
    // padding-right in rtl.
    if (!isLayout) {
      if (!autoType || !isRtl()) {
        setMarginRight(getIntStyleInherited("padding-right", getMarginRight()));
      }
      if (!autoType || isRtl()) {
        setMarginLeft(getIntStyleInherited("padding-left", getMarginLeft()));
      }
      setMarginBottomValue(getIntStyleInherited("padding-top", getMarginBottom()));
      setPaddingBottom(getIntStyleInherited("padding-bottom", getPaddingBottom()));
    }
    setLayoutComputed(true);
  }

  /**
   * Bits are 1 bottom, 2 right, 4 top, 8 left. A set bit raises that side to at least 1 and keeps
   * a wider value; a clear bit zeroes it. bo 5 with a bottom width of 3 keeps 3 at the bottom,
   * makes top at least 1 and zeroes left and right.
   */
  private void setBorderSides(int bo) {
    if ((bo & 1) > 0 && getBorderBottomWidth() < 1) {
      setBorderBottomWidth(1);
    } else if ((bo & 1) == 0) {
      setBorderBottomWidth(0);
    }
    if ((bo & 2) > 0 && getBorderRightWidth() < 1) {
      setBorderRightWidth(1);
    } else if ((bo & 2) == 0) {
      setBorderRightWidth(0);
    }
    if ((bo & 4) > 0 && getBorderTopWidth() < 1) {
      setBorderTopWidth(1);
    } else if ((bo & 4) == 0) {
      setBorderTopWidth(0);
    }
    if ((bo & 8) > 0 && getBorderLeftWidth() < 1) {
      setBorderLeftWidth(1);
    } else if ((bo & 8) == 0) {
      setBorderLeftWidth(0);
    }
  }

  /**
   * Uses the content height as the base height.
   */
  public ImageData paintBackground(int x, int y, Graphics g, int baseWidth,
      ImageData imageData, boolean nameSpaceOnly) {
    return paintBackgroundLayers(x, y, g, baseWidth, getContentHeight(),
        imageData, nameSpaceOnly);
  }

  /**
   * Fills the background colour, then draws the background image into a w by h area starting at x
   * - getMarginLeft(), y - getMarginBottom(). An ImageData passed in is used instead of loading
   * one, and the image used is returned so a caller can pass it back; nameSpaceOnly suppresses
   * loading.
   */
  public ImageData paintBackgroundLayers(int x, int y, Graphics g, int baseWidth,
      int baseHeight, ImageData imageData, boolean nameSpaceOnly) {
    int w = Math.max(getContentWidth() + getMarginLeft()
        + getMarginRight(), baseWidth);
    int h = baseHeight + getMarginBottom() + getPaddingBottom();
    // A cell with base height 0 and getEffectivePositionBottom 0 takes its height from the row's
    // full height minus its top and bottom border widths.
    if (baseHeight == 0 && this instanceof TableCellBox
        && ((TableCellBox) this).getEffectivePositionBottom() == 0) {
      h = ((TableCellBox) this).getParent().getFullHeight() - getBorderTopWidth() - getBorderBottomWidth();
    }
    // Cells in a row of no height and with no bottom position paint neither colour nor image.
    if (this instanceof TableCellBox
        && ((TableCellBox) this).getParent().getFullHeight() <= 0
        && ((TableCellBox) this).getEffectivePositionBottom() <= 0) {
      // nothing to paint for an empty cell
    } else {
      Color oldColor = g.getColor();
      Color bp = getColorStyle("background-color", null, false);
      // Only the own background-color is painted, and fully transparent colours are skipped.
      if (bp != null && bp.getAlpha() > 0) {
        g.setColor(bp);
        // BODY fills to the page extent: in PDF output the height is rounded up to whole pages
        // plus the device's page-break count, so full height 2500 and page height 1000 with no
        // breaks give (2+1+0)*1000 = 3000; on screen 8000 is added. The body fill starts at x,
        // without the margin offset.
        if (getDisplayType() == BODY) {
          int fullHeight = getFullHeight();
          if (getDocument().isPdfGeneration()) {
            PD4Device dev = (PD4Device) g;
            int pageHeight = dev.getUserSpaceHeight();
            if (pageHeight > 0) {
              fullHeight = (fullHeight / pageHeight + 1 + dev.getPageBreaksNr())
                  * pageHeight;
            }
          } else {
            fullHeight += 8000;
          }
          g.fillRect(x, y - getMarginBottom(),
              getRightEdge(), fullHeight);
        } else {
          g.fillRect(x - getMarginLeft(), y
              - getMarginBottom(), w, h);
        }

        g.setColor(oldColor);

      }
    }
    String s = getStyle("background-image", null, false);
    if (s == null || s.equalsIgnoreCase("none")) {
      return imageData;
    }
    if (this instanceof TableCellBox
        && ((TableCellBox) this).getParent().getFullHeight() <= 0
        && ((TableCellBox) this).getEffectivePositionBottom() <= 0) {
      // nothing to paint for an empty cell
    } else {
      // An image is loaded only when none was passed in; a failed or empty image ends painting
      // with null.
      if (imageData == null && !nameSpaceOnly) {
        imageData = loadImage(s);
      }
      if (imageData == null || imageData.height <= 0 || imageData.width <= 0) {
        return null;
      }
      // repeat sets rx and ry, repeat-x rx, repeat-y ry; scale-x, scale-y and scale-xy set sx and
      // sy and select the scaling path. no-repeat and unknown values leave all four at 0.
      String repeat = getStyle("background-repeat", "repeat", false);
      int rx, ry, sx, sy;
      rx = ry = sx = sy = 0;
      if (repeat.equalsIgnoreCase("repeat")) {
        rx = 1;
        ry = 1;
      } else if (repeat.equalsIgnoreCase("repeat-x")) {
        rx = 1;
      } else if (repeat.equalsIgnoreCase("repeat-y")) {
        ry = 1;
      } else if (repeat.equalsIgnoreCase("scale-x")) {
        sx = 1;
      } else if (repeat.equalsIgnoreCase("scale-y")) {
        sy = 1;
      } else if (repeat.equalsIgnoreCase("scale-xy")) {
        sx = 1;
        sy = 1;
      }
      // -10000 marks a position not given as a number. These lookups inherit, so an ancestor's
      // position applies; a SizeValue that getIntStyle did not turn into a number is kept
      // separately, and the left, center, right, top, center/middle and bottom keywords become
      // pixel offsets from w and h.
      int px = getIntStyle("background-position-x", -10000, true);
      int py = getIntStyle("background-position-y", -10000, true);
      SizeValue pxs = null;
      SizeValue pys = null;
      if (px == -10000) {
        Object obj2;
        obj2 = styles.get("background-position-x");
        if (obj2 != null && obj2 instanceof SizeValue) {
          pxs = (SizeValue) obj2;
        }
      }
      if (py == -10000) {
        Object obj2 = styles.get("background-position-y");
        if (obj2 != null && obj2 instanceof SizeValue) {
          pys = (SizeValue) obj2;
        }
      }
      if (px == -10000) {
        String ps = getStyle("background-position-x", null, false);
        if (ps != null) {
          if ("left".equalsIgnoreCase(ps)) {
            px = 0;
          }
          if ("center".equalsIgnoreCase(ps)) {
            px = w / 2 - imageData.width / 2;
          }
          if ("right".equalsIgnoreCase(ps)) {
            px = w - imageData.width;
          }
        }
      }
      if (py == -10000) {
        String ps = getStyle("background-position-y", null, false);
        if (ps != null) {
          if ("top".equalsIgnoreCase(ps)) {
            py = 0;
          }
          if ("center".equalsIgnoreCase(ps) || "middle".equalsIgnoreCase(ps)) {
            py = h / 2 - imageData.height / 2;
          }
          if ("bottom".equalsIgnoreCase(ps)) {
            py = h - imageData.height;
          }
        }
      }

      // When only one axis is given, the other is centred through a SizeValue of 0.5.
      if (px == -10000 && pxs == null && (py != -10000 || pys != null)) {
        pxs = new SizeValue(.5, false);
      }
      if (py == -10000 && pys == null && (px != -10000 || pxs != null)) {
        pys = new SizeValue(.5, false);
      }
      // A fractional position is applied to the free space: content width 300, image width 40 and
      // a fraction of 0.5 give 130; with repeat on that axis it is moved back by whole tiles to
      // -30, so tiles also cover the start edge. The vertical case uses baseHeight, not h.
      if (px == -10000 && pxs != null) {
        px = (int) ((getContentWidth() - imageData.width) * pxs
            .resolveFraction());
        if (rx != 0) {
          while (px > 0) {
            px -= imageData.width;
          }
        }
      }

      if (py == -10000 && pys != null) {
        py = (int) ((baseHeight - imageData.height) * pys.resolveFraction());
        if (ry != 0) {
          while (py > 0) {
            py -= imageData.height;
          }
        }

      }
      // Positions still unset fall back to the top-left corner of the area.
      if (px == -10000) {
        px = 0;
      }
      if (py == -10000) {
        py = 0;
      }
      if (imageData == null || imageData.height <= 0 || imageData.width <= 0) {
        return null;
      }
      // On a PD4Device image splitting is switched on while painting and the previous setting is
      // restored afterwards.
      boolean oldSplit = true;
      if (getDocument().isPdfGeneration()) {
        PD4Device dev = (PD4Device) g;
        oldSplit = dev.isImgSplitEnabled();
        dev.enableImgSplit(true);
      }
      try {
        if (sx == 0 && sy == 0) {
          // case no scaling
          Shape shp = g.getClip();
          // PDF output with clipBackgrounds and any repeat draws the whole background as one
          // pattern call clipped to the repeating strip or area; every other case tiles by hand
          // below.
          if (getDocument().isPdfGeneration()
              && getDocument().clipBackgrounds && (rx != 0 || ry != 0)) {
            // background-repeat: no-repeat|repeat-x|repeat-y|repeat
            if (rx != 0 && ry != 0) {
              g.setClip(x - getMarginLeft(), y - getMarginBottom(), w, h);
            } else if (rx != 0) {
              g.setClip(x - getMarginLeft(), y - getMarginBottom() + py, w, imageData.height);
            } else if (ry != 0) {
              g.setClip(x - getMarginLeft() + px, y - getMarginBottom(), imageData.width, h);
            } else {
              g.setClip(x - getMarginLeft() + px, y - getMarginBottom() + py, imageData.width, imageData.height);
            }

            PD4Device dev = (PD4Device) g;
            if (getDocument().isPdfGeneration()) {
              if (imageData.isPattern()) {
                dev.embedBackgroundPattern(
                    imageData.getPatternId(),
                    imageData.getPatternRef(),
                    imageData.getFilter(),
                    x - getMarginLeft(),
                    y - getMarginBottom(),
                    px,
                    py,
                    w, h,
                    imageData.width,
                    imageData.height,
                    imageData.getFilter(),
                    imageData.getSoftMask()
                    );
              } else {
                if (imageData.getImage() != null) {
                  dev.drawBackgroundPattern(
                      imageData.getImage(),
                      x - getMarginLeft(),
                      y - getMarginBottom(),
                      px,
                      py,
                      w, h,
                      imageData.width,
                      imageData.height,
                      imageData.getFilter());
                }
              }
            } else {
              if (imageData.getImage() != null) {
                dev.drawBackgroundPattern(
                    imageData.getImage(),
                    x - getMarginLeft(),
                    y - getMarginBottom(),
                    px,
                    py,
                    w, h,
                    imageData.width,
                    imageData.height,
                    imageData.getFilter());
              }
            }
          } else {
            // Manual tiling: a repeating axis gets w / image width + 2 tiles (300 / 40 + 2 = 9), a
            // non-repeating one a single tile, starting at the computed offset. More than 10000
            // tiles in all are skipped with a debug message.
            g.setClip(x - getMarginLeft(), y - getMarginBottom(), w, h);
            int m = rx != 0 ? w / imageData.width + 2 : 1;
            int n = ry != 0 ? h / imageData.height + 2 : 1;
            int drawn = 0;
            boolean toomuch = m * n > 10000;
            if (toomuch) {
              logDebug("Background rendering requires too many image tiles (>10000). Skip.");
            }
            for (int i = 0; i < m && !toomuch; i++) {
              if (i > 0) {
                drawn = 1;
              }
              for (int j = 0; j < n; j++) {
                if (j > 0) {
                  drawn = 1;
                }
                if (getDocument().isPdfGeneration()) {
                  PD4Device dev = (PD4Device) g;
                  if (imageData.isPattern()) {
                    dev.embedImage(
                        imageData.getPatternId(),
                        imageData.getPatternRef(),
                        imageData.getFilter(),
                        x - getMarginLeft() + imageData.width * i + px,
                        y - getMarginBottom() + imageData.height * j + py,
                        imageData.width, imageData.height,
                        imageData.width, imageData.height,
                        imageData.getFilter(),
                        imageData.getSoftMask()
                        );
                  } else {
                    if (imageData.getImage() != null) {
                      dev.drawImage(imageData,
                          x - getMarginLeft() + imageData.width * i + px, y
                              - getMarginBottom() + imageData.height * j + py,
                          imageData.width, imageData.height);
                    }
                  }
                } else {
                  if (imageData.getImage() != null) {
                    g.drawImage(imageData.getImage(),
                        x - getMarginLeft() + imageData.width * i + px, y
                            - getMarginBottom() + imageData.height * j + py,
                        imageData.width, imageData.height, null);
                  }
                }
              }
            }
            // Once more than one tile has been drawn, a spacer image stretched over the whole w by
            // h area is drawn; the data cache's getSpacerImage is used when the spacer resource
            // cannot be loaded.
            if (drawn != 0) {
              ImageData spacer = getDocument().getDataCache().getImage("java:/resources/icons/spacer.gif",
                  getDocument().useNativeImageObjects());
              if (spacer != null && spacer.getImage() != null) {
                g.drawImage(spacer.getImage(),
                    x - getMarginLeft(),
                    y - getMarginBottom(), w, h, null);

              } else {
                g.drawImage(getDocument().getDataCache().getSpacerImage(),
                    x - getMarginLeft(),
                    y - getMarginBottom(), w, h, null);
              }
            }
          }
          g.setClip(shp);
        } else { // case scaling
          // Scaling keeps the aspect ratio on the free axis: a 200x100 image with scale-x and w
          // 300 is drawn 300x150, and with scale-y and h 80 it is 160x80; scale-xy stretches it to
          // w by h. The clip is one pixel larger than the area on each axis.
          double iratio = (double) imageData.width / (double) imageData.height;
          int nw, nh;
          nw = w;
          nh = h;
          if (sx != 0 && sy != 0) {
            // both
            nw = w;
            nh = h;
          } else if (sx != 0) {
            nw = w;
            nh = (int) (w / iratio);
          } else if (sy != 0) {
            nh = h;
            nw = (int) (h * (iratio));
          }
          Shape shp = g.getClip();
          g.setClip(x - getMarginLeft(), y - getMarginBottom(), w + 1, h + 1);
          if (getDocument().isPdfGeneration()) {
            PD4Device dev = (PD4Device) g;
            if (imageData.isPattern()) {
              dev.embedImage(
                  imageData.getPatternId(),
                  imageData.getPatternRef(),
                  imageData.getFilter(),
                  x - getMarginLeft() + px, y
                      - getMarginBottom() + py,
                  nw, nh,
                  imageData.width,
                  imageData.height,
                  imageData.getFilter(),
                  imageData.getSoftMask()
                  );
            } else {
              if (imageData.getImage() != null) {
                dev.drawImage(imageData, x - getMarginLeft() + px, y
                    - getMarginBottom() + py, nw, nh);
              }
            }
          } else {
            if (imageData.getImage() != null) {
              g.drawImage(imageData.getImage(), x - getMarginLeft() + px, y
                  - getMarginBottom() + py, nw, nh, null);
            }
          }
          g.setClip(shp);
        }
      } catch (IllegalArgumentException e) {
        // ignored
      }
      // An IllegalArgumentException from the drawing calls is dropped, and the split setting is
      // still restored here.
      if (getDocument().isPdfGeneration()) {
        PD4Device dev = (PD4Device) g;
        dev.enableImgSplit(oldSplit);
      }

    }
    return imageData;
  }

  /**
   * Edges are computed once; a TableBox passes true, so its paddings are not read here. A positive
   * content width is passed to context.setMinHeight. A negative outer content width means the box
   * is not sized yet, and it is then fitted to the context: max width 600 with 16 pixels of edges
   * on each side gives a content width of 568, clamped at 0.
   */
  protected void prepareLayout(LayoutContext context) {
    if (!isLayoutComputed()) {
      boolean autoEdges = false;
      if (this instanceof TableBox) {
        autoEdges = true;
      }
      computeEdges(this, autoEdges);
    }
    if (getContentWidth() > 0) {
      context.setMinHeight(getContentWidth());
    }
    if (getOuterContentWidth() < 0) {
      setOuterWidth(context.getAvailableWidth() + getPaddingLeft()
          + getBorderLeftWidth() + getMarginLeft());
      setContentHeight(context.getAvailableHeight() + getMarginTop()
          + getBorderTopWidth() + getMarginBottom());

      setContentWidth(Math.max(0, context.getMaxWidth() - getMarginRight()
          - getBorderRightWidth() - getPaddingRight()
          - getPaddingLeft() - getBorderLeftWidth() - getMarginLeft()));
      setInnerHeight(Math.max(0, context.getMaxHeight() - getMarginTop()
          - getBorderTopWidth() - getMarginBottom()
          - getMinHeight() - getBorderBottomWidth() - getPaddingBottom()));
    }
  }

  /**
   * Handles page-break-before and page-break-after "always" from the box's own styles; when both
   * are set only the before break is emitted. A before break falls at y + outer height - top
   * border width, an after break at y + outer height + content height + bottom border width + 1.
   * Header and footer passes emit nothing.
   */
  public void paintPageBreaks(int y, Rectangle r, Graphics g, int offset) {
    if (getDocument().isHeaderfooterGeneration()) {
      return;
    }
    if (getDocument().isPdfGeneration()) {
      // In PDF output the break is skipped when the box or an ancestor is absolutely positioned
      // (unless the document uses the legacy absolute address space), or when, walking outwards, a
      // BLOCK with page-break-inside avoid is met before any TABLE. The walk stops at the first
      // absolute ancestor; ancestors are cast to ContainerElement and the Graphics to RtfTarget.
      if ("always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
        boolean isForcedBreak = false;
        if (getPositionType() == POSITION_ABS) {
          isForcedBreak = true;
        }
        boolean allowed2 = false;
        ContainerElement an = (ContainerElement) getParent();
        int inBlock = -1;
        if (!isForcedBreak && an != null) {
          do {
            if (an.getPositionType() == POSITION_ABS) {
              isForcedBreak = true;
            }
            if (inBlock < 0 && an.getDisplayType() == BLOCK
                && "avoid".equalsIgnoreCase(an.getStyle("page-break-inside",
                    "auto", true))) {
              inBlock = 1;
            }
            if (inBlock < 0 && an.getDisplayType() == TABLE) {
              inBlock = 0;
            }
          } while (!isForcedBreak && (an = (ContainerElement) an.getParent()) != null);
        }
        allowed2 = !isForcedBreak || getDocument().isLegacyAbsoluteAddressSpace();
        if (allowed2 && inBlock != 1) {
          ((RtfTarget) g).pageBreak(y + getOuterHeight() - getBorderTopWidth());
        }
      } else if ("always".equalsIgnoreCase(getStyle("page-break-after",
          "inherit", false))) {
        boolean isForcedBreak = false;
        if (getPositionType() == POSITION_ABS) {
          isForcedBreak = true;
        }
        boolean allowed2 = false;
        ContainerElement an = (ContainerElement) getParent();
        int inBlock = -1;
        if (!isForcedBreak && an != null) {
          do {
            if (an.getPositionType() == POSITION_ABS) {
              isForcedBreak = true;
            }
            if (inBlock < 0 && an.getDisplayType() == BLOCK
                && "avoid".equalsIgnoreCase(an.getStyle("page-break-inside",
                    "auto", true))) {
              inBlock = 1;
            }
            if (inBlock < 0 && an.getDisplayType() == TABLE) {
              inBlock = 0;
            }
          } while (!isForcedBreak && (an = (ContainerElement) an.getParent()) != null);
        }
        allowed2 = !isForcedBreak || getDocument().isLegacyAbsoluteAddressSpace();

        if (allowed2 && inBlock != 1) {
          ((RtfTarget) g).pageBreak(y + getOuterHeight() + getContentHeight() + getBorderBottomWidth() + 1);
        }
      }

    } else {
      // Outside PDF output an RtfTarget gets the breaks directly, with no ancestor checks; any
      // other Graphics shows them as a horizontal line across the width of r at the same
      // positions.
      if (g instanceof RtfTarget) {
        if ("always".equalsIgnoreCase(getStyle("page-break-before", "inherit",
            false))) {
          ((RtfTarget) g).pageBreak(y + getOuterHeight() - getBorderTopWidth());
        }
        else if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
          ((RtfTarget) g).pageBreak(y + getOuterHeight() + getContentHeight() + getBorderBottomWidth() + 1);
        }
      } else if ("always".equalsIgnoreCase(getStyle("page-break-before",
          "inherit", false))) {
        g.setColor(new Color(0xFCDBD6));
        g.drawLine(0, y + getOuterHeight() - getBorderTopWidth(), (int) r.getWidth(),
            y + getOuterHeight() - getBorderTopWidth());
      } else if ("always".equalsIgnoreCase(getStyle("page-break-after",
          "inherit", false))) {
        g.setColor(new Color(0xFCDBD6));
        g.drawLine(0, y + getOuterHeight() + getContentHeight()
            + getBorderBottomWidth() + 1, (int) r.getWidth(), y
            + getOuterHeight() + getContentHeight() + getBorderBottomWidth()
            + 1);
      }
    }
  }

  /**
   * Inverse of the outer width set in layout and prepareLayout: 516 minus left padding 10, border
   * 1 and margin 5 gives 500.
   */
  public int getInnerWidth() {
    return getOuterContentWidth() - getPaddingLeft() - getBorderLeftWidth() - getMarginLeft();
  }

  /**
   * Sum of the horizontal edges, computed first if needed; getRightEdge adds it to the content
   * width for the border and background painters.
   */
  public int getOuterWidthOrLayout() {
    if (!isLayoutComputed()) {
      computeEdges(this, false);
    }
    return getPaddingLeft() + getPaddingRight()
        + getBorderLeftWidth() + getBorderRightWidth()
        + getMarginLeft() + getMarginRight();
  }

  /**
   * Sum of the vertical edges, made of the same terms as getFullHeight apart from the content
   * height.
   */
  public int getVerticalSpace() {
    if (!isLayoutComputed()) {
      computeEdges(this, false);
    }
    return getMarginTop() + getMinHeight() + getBorderTopWidth() + getBorderBottomWidth()
        + getMarginBottom() + getPaddingBottom();
  }

  /**
   * The own height style (not inheritable despite the call) minus the vertical space wins when
   * larger: height 200, vertical space 30 and measured 150 give 170.
   */
  protected void fitHeight(int height) {
    height = Math.max(height, getIntStyleInherited("height", height) - getVerticalSpace());
    setInnerHeight(height);
  }

  /**
   * Content height plus the vertical edges, with getMinHeight counted only when positive.
   */
  public int getFullHeight() {
    if (!isLayoutComputed()) {
      computeEdges(this, false);
    }
    return getContentHeight() + getMarginTop() + (getMinHeight() > 0 ? getMinHeight()
        : 0) + getBorderTopWidth() + getBorderBottomWidth()
        + getMarginBottom() + getPaddingBottom();
  }

  public int getRightEdge() {
    return getContentWidth() + getOuterWidthOrLayout();
  }

  /**
   * Inverse of getRightEdge with negative paddings counted as 0: a new width of 300 with 20 pixels
   * of edges gives a content width of 280, clamped at 0.
   */
  public void setFullWidth(int newWidth) {
    if (!isLayoutComputed()) {
      computeEdges(this, false);
    }
    setContentWidth(Math.max(0,
        newWidth - ((getPaddingLeft() > 0 ? getPaddingLeft() : 0) + (getPaddingRight() > 0 ? getPaddingRight() : 0)
            + getBorderLeftWidth() + getBorderRightWidth()
            + getMarginLeft() + getMarginRight())));
  }

  /**
   * Inverse of getFullHeight, clamped at 0 and stored through setInnerHeight.
   */
  public void setFullHeight(int newHeight) {
    if (!isLayoutComputed()) {
      computeEdges(this, false);
    }
    newHeight = Math.max(0, newHeight - getMarginTop()
        - getMinHeight()
        - getBorderBottomWidth() - getBorderTopWidth()
        - getMarginBottom() - getPaddingBottom());
    setInnerHeight(newHeight);
  }

  /**
   * Adds the top border width and getMarginBottom to the given height, clamped at 0, before
   * storing it as content height.
   */
  public void setOuterHeightValue(int newHeight) {
    if (!isLayoutComputed()) {
      computeEdges(this, false);
    }
    newHeight = Math.max(0, newHeight + getBorderTopWidth()
        + getMarginBottom());
    setContentHeight(newHeight);
  }

  public int getInnerHeightOrZero() {
    return getOuterHeight() - getBorderTopWidth() - getMarginTop() - getMarginBottom();
  }

  public int getTopSpaceValue() {
    return getContentHeight();
  }

  public int getLeftSpaceValue() {
    return getContentWidth();
  }

  /**
   * data:image URLs (in any case) and java: resources go to the data cache as given; other URLs
   * are resolved against the document base first. A malformed URL or an IllegalArgumentException
   * from the cache gives null, and each failure is logged with the URL cut to 200 characters, or
   * "<blank>" when empty.
   */
  private final ImageData loadImage(String url) {
    if ("none".equalsIgnoreCase(url) || "inherit".equalsIgnoreCase(url)) {
      return null;
    }
    URL base = getDocument().getBase();
    ImageData imageData = null;
    if (url.toLowerCase().startsWith("data:image")
        || url.startsWith("java:")) {
      imageData = getDocument().getDataCache().getImage(url, getDocument().useNativeImageObjects());
    } else {
      URL url1;
      try {
        url1 = new URL(base, url);
      } catch (MalformedURLException ex) {
        if (getDocument().isDebugOn()) {
          System.out.println("invalid image URL: " + url);
        }
        return null;
      }
      try {
        imageData = getDocument().getDataCache().getImage(url1.toString(), url, getDocument().useNativeImageObjects(), 0, 0);
      } catch (IllegalArgumentException ex) {
        // do nothing
      }
    }
    if (imageData == null) {
      logDebug("can not load image: "
          + (url.length() == 0 ? "<blank>" : url.substring(0, Math.min(url.length(), 200))));
    }
    return imageData;
  }

  /**
   * Style bits are 1 for a font-weight of exactly "bold" or "bolder" and 2 for font-style
   * "italic"; other weights, numeric ones included, set nothing. Families are inherited,
   * defaulting to Arial. Encoding to WINDOWS-1252 turns characters that charset lacks into '?', so
   * any name then holding a '?' byte, a literal one included, is replaced by Arial, written into
   * the array getStyleArray returned.
   */
  protected FontSpec createFont(String name) {
    int fSize = getFontSize();
    int style = 0;

    String val1 = getStyleInherited("font-weight", "normal");
    if (val1.equals("bold") || val1.equals("bolder")) {
      style |= 1;
    }

    val1 = getStyleInherited("font-style", "normal");
    if (val1.equals("italic")) {
      style |= 2;
    }

    String[] fNames = getStyleArray("font-family", true);
    if (fNames == null) {
      fNames = new String[] {
        "Arial"
      };
    } else {
      for (int nn = 0; nn < fNames.length; nn++) {
        try {
          byte[] bytes = fNames[nn].getBytes("WINDOWS-1252");
          for (int j = 0; j < bytes.length; j++) {
            if (bytes[j] == '?') {
              fNames[nn] = "Arial";
              break;
            }
          }
        } catch (UnsupportedEncodingException ex) {
          //
        }
      }
    }
    return getDocument().getDataCache().getFontMetrics(fNames, style, fSize, getDocument().isPdfGeneration(), name);
  }

  /**
   * Keeps the cached font unless there is none yet; a non-empty name rebuilds it on every call.
   */
  protected void ensureFont(String threadName) {
    if (font == null || threadName != null && threadName.length() > 0) {
      font = createFont(threadName);
    }
  }

  /**
   * Only relative boxes add their own left value, on top of the inline context offset: left 10
   * with an inline offset of 5 gives 15. getOffsetY does the same with top.
   */
  public int getOffsetX() {
    int off = 0;
    if (positionType == POSITION_REL) {
      off = getIntStyle("left", 0, false);
    }
    return off + (inlineInfo == null ? 0 : inlineInfo.getLeftOffset());
  }

  public int getOffsetY() {
    int off = 0;
    if (positionType == POSITION_REL) {
      off = getIntStyle("top", 0, false);
    }
    return off + (inlineInfo == null ? 0 : inlineInfo.getTopOffset());
  }

  /**
   * Anchor and destination values are looked up with inheritance, so descendants of a box that
   * sets one report the same value.
   */
  public String getAnchorTitle() {
    return getStyle("pd4ml-anchor-title", null, true);
  }

  public String getAnchorHref() {
    return getStyle("pd4ml-anchor-href", null, true);
  }

  public String getAnchorName() {
    return getStyle("pd4ml-anchor-name", null, true);
  }

  public String getDestinationName() {
    return getStyle("pd4ml-destination-name", null, true);
  }

  /**
   * Prints only when the document's debug mode is on.
   */
  protected void logDebug(String s) {
    if (getDocument().isDebugOn()) {
      System.out.println(s);
    }
  }

  /**
   * Flags are tested and set bitwise on the short field; the compound assignments narrow the int
   * results back to short.
   */
  public boolean isFloated() {
    return (flags & FLOATED) > 0;
  }

  public void setFloated(boolean floated) {
    if (floated) {
      flags |= FLOATED;
    } else {
      flags &= 0xFA;
    }
  }

  public boolean isHidden() {
    return (flags & HIDDEN_FLAG) > 0;
  }

  /**
   * Clearing masks out only HIDDEN_FLAG through 0xFFFF ^ HIDDEN_FLAG.
   */
  public void setHidden(boolean hidden) {
    if (hidden) {
      flags |= HIDDEN_FLAG;
    } else {
      flags &= 0xFFFF ^ HIDDEN_FLAG;
    }
  }

  public boolean isVerticalWriting() {
    return (flags & VERTICAL_WRITING_FLAG) > 0;
  }

  public void setVerticalWriting(boolean vertical) {
    if (vertical) {
      flags |= VERTICAL_WRITING_FLAG;
    } else {
      flags &= 0xFFFF ^ VERTICAL_WRITING_FLAG;
    }

  }

  /**
   * Looked up with inheritance, so an ancestor's white-space setting applies unless the box sets
   * its own.
   */
  public String getWhiteSpace() {
    return getStyle("white-space", null, true);
  }

  /**
   * Works bottom-up: children are flattened first, then in a ContainerElement each TextElement
   * with a tagged list is replaced in place by that list. n skips past the inserted items so they
   * are not examined again; an empty list moves n back one, so the element shifted into the freed
   * slot is still checked.
   */
  public void flattenTaggedChildren(Map tags, int flags) {
    for (int n = 0; n < getChildCount(); n++) {
      ((CssBox) getChild(n)).flattenTaggedChildren(tags, flags);
    }
    if (this instanceof ContainerElement) {
      for (int n = 0; n < getChildCount(); n++) {
        Element elm = getChild(n);
        if (elm instanceof TextElement) {
          ArrayList list = ((TextElement) elm).getTaggedChildren();
          if (list != null) {
            ((ContainerElement) this).children.remove(n);
            ((ContainerElement) this).children.addAll(n, list);
            n += list.size() - 1;
          }
        }
      }
    }
  }

  /**
   * Same splicing as flattenTaggedChildren, using each TextElement's getFlattenedChildren list.
   */
  public void flattenChildren(int flags) {
    for (int n = 0; n < getChildCount(); n++) {
      ((CssBox) getChild(n)).flattenChildren(flags);
    }
    if (this instanceof ContainerElement) {
      for (int n = 0; n < getChildCount(); n++) {
        Element elm = getChild(n);
        if (elm instanceof TextElement) {
          ArrayList list = ((TextElement) elm).getFlattenedChildren();
          if (list != null) {
            ((ContainerElement) this).children.remove(n);
            ((ContainerElement) this).children.addAll(n, list);
            n += list.size() - 1;
          }
        }
      }
    }

  }

  /**
   * Geometry is not stored in this class: these setters discard their arguments and the getters
   * return 0, so a box that keeps them has zero edges and sizes, and every sum above comes to 0.
   */
  public void setBounds(int x1, int x2, int x3, int x4) {
  }

  public void setInnerBounds(int x1, int x2, int x3, int x4) {
  }

  public void setOuterBounds(int x1, int x2, int x3, int x4) {
  }

  public void setClipBounds(int x1, int x2, int x3, int x4) {
  }

  public int getBorderBottomWidth() {
    return 0;
  }

  public void setBorderBottomWidth(int i) {
  }

  public int getBorderLeftWidth() {
    return 0;
  }

  public void setBorderLeftWidth(int i) {
  }

  public int getBorderRightWidth() {
    return 0;
  }

  public void setBorderRightWidth(int i) {
  }

  public int getBorderTopWidth() {
    return 0;
  }

  public void setBorderTopWidth(int i) {
  }

  public void resetLayout() {
  }

  public int getMinHeight() {
    return 0;
  }

  public void setMinHeight(int i) {
  }

  public int getPaddingLeft() {
    return 0;
  }

  public void setPaddingLeft(int i) {
  }

  public int getPaddingRight() {
    return 0;
  }

  public void setPaddingRight(int i) {
  }

  public int getMarginTop() {
    return 0;
  }

  public void setMarginTop(int i) {
  }

  public void resetWidth() {
  }

  public int getPaddingBottom() {
    return 0;
  }

  public void setPaddingBottom(int i) {
  }

  public int getMarginLeft() {
    return 0;
  }

  public void setMarginLeft(int i) {
  }

  public int getMarginRight() {
    return 0;
  }

  public void setMarginRight(int i) {
  }

  public int getMarginBottom() {
    return 0;
  }

  public void setMarginBottomValue(int i) {
  }

  public int getContentHeight() {
    return 0;
  }

  public void setInnerHeight(int i) {
  }

  public int getContentWidth() {
    return 0;
  }

  public void setContentWidth(int i) {
  }

  public int getOuterContentWidth() {
    return 0;
  }

  public void setOuterWidth(int i) {
  }

  public int getOuterHeight() {
    return 0;
  }

  public void setContentHeight(int i) {
  }

  /**
   * Returns true here, so the lazy computeEdges calls in the size helpers are skipped for a box
   * that keeps this method, and setLayoutComputed has no effect.
   */
  public boolean isLayoutComputed() {
    return true;
  }

  public void setLayoutComputed(boolean b) {
  }

  public short getPositionType() {
    return positionType;
  }

  /**
   * True when this box or any ancestor is absolutely positioned; ancestors are cast to CssBox.
   */
  protected boolean isInAbsolutePosition() {
    if (getPositionType() == POSITION_ABS) {
      return true;
    }
    CssBox pp = this;
    while ((pp = (CssBox) pp.getParent()) != null) {
      if (pp.getPositionType() == POSITION_ABS) {
        return true;
      }
    }
    return false;
  }

  /**
   * The box's own absolute or relative type, otherwise that of the nearest positioned ancestor,
   * otherwise POSITION_STATIC.
   */
  protected int getEffectivePosition() {
    if (getPositionType() == POSITION_ABS || getPositionType() == POSITION_REL) {
      return getPositionType();
    }
    return findPositionedAncestorType();
  }

  protected int findPositionedAncestorType() {
    CssBox pp = this;
    while ((pp = (CssBox) pp.getParent()) != null) {
      if (pp.getPositionType() == POSITION_ABS || pp.getPositionType() == POSITION_REL) {
        return pp.getPositionType();
      }
    }
    return POSITION_STATIC;
  }

  public void countDebugEvent() {
    getDocument().incrementDebugCounter();
  }

  /**
   * Changes only the reference; the box is neither removed from the old parent's children nor
   * added to the new one's.
   */
  public void setParent(Element parent) {
    this.parent = parent;
  }

  public boolean isRtl() {
    return rtl;
  }
}
