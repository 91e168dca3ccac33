/*
 * Renders SVG markup into a Java2D Graphics2D while a SAX parser streams it, drawing each shape as
 * soon as its start tag arrives instead of building a tree. The root svg element sets up the
 * drawing surface: either a fresh white BufferedImage, or a caller-supplied Graphics2D with an
 * offset and a viewBox scale. Inherited state travels on parallel stacks (StyleState, transform
 * flags, per-element translation, clip shapes) that start and end tags push and pop in matching
 * order. Markup inside defs and symbol is written back out as XML text keyed by id, and a use
 * element replays it through a nested SAX parse with this same handler. In measure-only mode
 * nothing is drawn and a translated bounding box of the content is accumulated instead.
 */
package org.wellarel.svg.parser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.wellarel.css.CssParser;
import org.wellarel.css.StyleSheetResult;
import org.wellarel.css.StyleResolver;
import org.wellarel.css.StyleSheet;
import org.wellarel.css.util.ElementAttributes;
import org.wellarel.css.util.EmptyElementAttributes;
import org.wellarel.css.util.SaxElementAttributes;

/**
 * One instance keeps the whole parse state in fields (stacks, id map, definitions, bounding box),
 * and startDocument resets none of it, so a second document parsed with the same instance starts
 * from whatever the first left behind.
 */
public class SvgParser extends DefaultHandler {

    /**
     * Pixel size of the drawing area once the root svg element has started: the created image's
     * size, or the constructor's width and height when drawing into a target; either is raised to
     * 1 when it comes out as 0.
     */
    public float viewportHeight;
    public float viewportWidth;
    /**
     * Caller-supplied surface; when null the root svg element creates its own image instead, and
     * endElement disposes only that self-created graphics.
     */
    private Graphics2D targetGraphics;
    /**
     * User zoom applied to the self-created image size and its viewBox scale, but only when the
     * svg element gives both width and height.
     */
    private float scale;
    /**
     * For a target surface this is the rectangle drawn into; for a self-created image, width is
     * the fallback when the svg element has no width attribute.
     */
    private int height;
    private int width;
    /**
     * Pixel offset of the drawing rectangle inside the target graphics, applied as a translation
     * ahead of the viewBox scale; it has no effect when the image is self-created.
     */
    private int offsetY;
    private int offsetX;
    /**
     * Third and fourth viewBox numbers of the root svg, or -1 when it has none or fewer than four
     * numbers; rect elements and rect clip shapes without width or height fall back to these
     * values.
     */
    private float viewBoxWidth;
    private float viewBoxHeight;
    /**
     * applyFont sets a font on a graphics and returns its FontMetrics, which text layout uses to
     * measure string widths.
     */
    FontProvider textMeasurer;

    // Image rendered into when no target graphics is given
    BufferedImage image;
    /**
     * Surface that all drawing goes to; it stays null until the root svg element starts outside
     * measure mode, and then refers either to the image's graphics or to targetGraphics.
     */
    Graphics2D graphics;

    /**
     * scale starts at 1; the drawing surface itself is chosen later, when the root svg element
     * starts.
     */
    public SvgParser(int offsetX, int offsetY, int width, int height, Graphics2D graphics, FontProvider textMeasurer) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.targetGraphics = graphics;
        scale = 1.0f;
        this.textMeasurer = textMeasurer;
    }

    // Utility for calculating element bounds
    Bounds elementBounds = new Bounds();

    // Rectangle taken from a group with the id "bounds"
    Bounds boundsRect = null;

    /**
     * When set, shapes are not drawn, no image is created and gradients are not parsed; shape
     * start tags only grow boundingBox, and text is sized at a fixed 10 units per character.
     */
    boolean measureOnly = false;

    /**
     * Takes effect for elements started afterwards; the root svg element reads it to decide
     * whether to create an image at all.
     */
    public void setMeasureOnly(boolean measureOnly) {
        this.measureOnly = measureOnly;
    }

    /**
     * Left empty, so the nested parse that a use element runs on this handler does not disturb the
     * outer parse state.
     */
    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    /**
     * Decides whether a shape gets filled and, when drawing, sets the graphics color; callers fill
     * only on true. In measure mode it returns true without touching graphics, so callers check
     * measureOnly before filling.
     */
    private boolean applyFill(ElementStyle style, StyleState state, HashMap grads, float x, float y, float width, float height) {
        if ("none".equals(style.getProperty("display"))) {
            return false;
        }

        if (measureOnly) {
            return true;
        }

        // First check for gradient
        String fillRef = style.getProperty("fill");
        int hashIndex;
        // A url(...) fill needs a # after url(; the id is what follows the #, minus the closing
        // parenthesis. Example: url(#g1) has hashIndex 4, leaving g1) and then g1 after one
        // character is dropped.
        if (fillRef != null && fillRef.startsWith("url(") && (hashIndex = fillRef.indexOf("#")) > 0) {
            String id = fillRef.substring(hashIndex + 1);
            // A # further in means a space or quote came before it, as in url('#g1'): the rest,
            // g1'), is trimmed and loses two characters, giving g1.
            if (hashIndex > 4) {
                id = id.trim();
                id = id.substring(0, id.length() - 2);
            } else {
                id = id.substring(0, id.length() - 1);
            }
            // A reference to an unknown gradient suppresses the fill entirely rather than falling
            // back to a color.
            Gradient grad = (Gradient) grads.get(id);
            if (grad == null) {
                return false;
            }
            try {
                // A gradient is approximated by a flat fill in its first stop color; a gradient
                // with no stops keeps the previous color yet still returns true.
                if (grad.colors != null && grad.colors.size() > 0) {
                    graphics.setColor((Color) grad.colors.get(0));
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return true;
        }
        graphics.setPaint(null);

        // Resolved color of the fill property; a fully transparent result means there is nothing
        // to fill.
        Color fillColor = style.getColor("fill", currentStyle());
        if (fillColor != null) {
            if (fillColor.getAlpha() == 0) {
                return false;
            }
            graphics.setColor(fillColor);
            return true;
        } else
        if (style.getProperty("fill") != null || style.getProperty("stroke") != null) {
            return false;
        } else {
            graphics.setColor(Color.BLACK);
        }

        return true;
    }

    /**
     * Builds the StyleState a container (svg, g or use) pushes for its children, taking each
     * property from the element's own style and otherwise from the parent state. Stroke width and
     * stroke color default each other: a color with no width gives width 2, and a positive width
     * with no color gives black.
     */
    private StyleState computeStyle(ElementStyle style, StyleState state, HashMap grads) {
        Color strokeColor = style.getColor("stroke", state);
        if (strokeColor == null && state != null) {
            strokeColor = state.strokeColor;
        }
        Float strokeWidth = style.getNumber("stroke-width");
        if (strokeWidth == null && state != null) {
            strokeWidth = state.strokeWidth;
        }
        float width = 0f;
        int linecap = 0;
        int linejoin = 0;
        if (strokeColor == null && strokeWidth != null && strokeWidth > 0) {
            strokeColor = Color.BLACK;
        }
        // Worked case: stroke red with no stroke-width anywhere gives width 2; no stroke and no
        // width leaves width 0 and strokeColor null.
        if (strokeWidth != null) {
            width = strokeWidth.floatValue();
        } else if (strokeColor != null) {
            width = 2.0f;
        }
        // Cap and join codes match BasicStroke's constants (CAP_BUTT 0, CAP_ROUND 1, CAP_SQUARE 2;
        // JOIN_MITER 0, JOIN_ROUND 1, JOIN_BEVEL 2). Only a missing value inherits; an unknown
        // keyword leaves 0.
        String linecapStr = style.getProperty("stroke-linecap");
        if (linecapStr == null && state != null) {
            linecap = state.lineCap;
        } else if ("round".equals(linecapStr)) {
            linecap = 1;
        } else if ("square".equals(linecapStr)) {
            linecap = 2;
        } else if ("butt".equals(linecapStr)) {
            linecap = 0;
        }
        String linejoinStr = style.getProperty("stroke-linejoin");
        if (linejoinStr == null && state != null) {
            linejoin = state.lineJoin;
        } else if ("miter".equals(linejoinStr)) {
            linejoin = 0;
        } else if ("round".equals(linejoinStr)) {
            linejoin = 1;
        } else if ("bevel".equals(linejoinStr)) {
            linejoin = 2;
        }

        StyleState newState = new StyleState();
        newState.fontFamily = style.getProperty("font-family");
        if (newState.fontFamily == null && state != null) {
            newState.fontFamily = state.fontFamily;
        }

        newState.fontSize = style.getSizeAttribute("font-size", null);
        if (newState.fontSize == null && state != null) {
            newState.fontSize = state.fontSize;
        }

        newState.fontWeight = style.getProperty("font-weight");
        if (newState.fontWeight == null && state != null) {
            newState.fontWeight = state.fontWeight;
        }

        newState.fontStyle = style.getProperty("font-style");
        if (newState.fontStyle == null && state != null) {
            newState.fontStyle = state.fontStyle;
        }

        newState.textAnchor = style.getProperty("text-anchor");
        if (newState.textAnchor == null && state != null) {
            newState.textAnchor = state.textAnchor;
        }

        // strokeWidth stays null when there is neither a width nor a color, so children inherit no
        // stroke width; an explicit 0 is kept as 0.
        if (strokeWidth != null || width > 0) {
            newState.strokeWidth = new Float(width);
        }

        newState.lineCap = linecap;
        newState.lineJoin = linejoin;
        newState.strokeColor = strokeColor;

        // Fill is not inherited here: the state gets a gradient for url(#id), otherwise the
        // element's own color, which may be null. The id is the text between url(# and the last
        // character, so url(#g1) yields g1.
        String fillRef = style.getProperty("fill");
        if (fillRef != null && fillRef.startsWith("url(#")) {
            String id = fillRef.substring("url(#".length(), fillRef.length() - 1);
            newState.fillGradient = (Gradient) grads.get(id);
        } else {
            newState.fillColor = style.getColor("fill", currentStyle());
        }

        // Each opacity is the element's own specific value, else the parent's, else the element's
        // general opacity; a parent's opacity reaches children only through the specific fill- or
        // stroke-opacity.
        Float opacity = style.getNumber("opacity");
        newState.fillOpacity = style.getNumber("fill-opacity");
        if (newState.fillOpacity == null && state != null) {
            newState.fillOpacity = state.fillOpacity;
        }
        if (newState.fillOpacity == null) {
            newState.fillOpacity = opacity;
        }

        newState.strokeOpacity = style.getNumber("stroke-opacity");
        if (newState.strokeOpacity == null && state != null) {
            newState.strokeOpacity = state.strokeOpacity;
        }
        if (newState.strokeOpacity == null) {
            newState.strokeOpacity = opacity;
        }

        // Dash style
        NumberList dasharray = style.getNumberList("stroke-dasharray");
        if (dasharray != null && dasharray.items.size() > 0) {
            newState.dashArray = dasharray;
        } else if (state != null) {
            newState.dashArray = state.dashArray;
        }

        return newState;
    }

    /**
     * Half the stroke width, used to inset a rect's fill so it sits under the outline. It is 0 in
     * measure mode, for hidden elements, when no width is known, and when none of stroke-opacity,
     * the inherited stroke opacity or opacity is set. Example: stroke-width 4 with opacity 1 gives
     * 2.
     */
    private float strokeHalfWidth(ElementStyle style, StyleState state) {
        if (measureOnly) {
            return 0;
        }
        if ("none".equals(style.getProperty("display"))) {
            return 0;
        }
        Float opacity = style.getNumber("stroke-opacity");
        if (opacity == null) {
            if (state != null && state.strokeOpacity != null) {
                opacity = state.strokeOpacity;
            } else {
                opacity = style.getNumber("opacity");
            }
        }
        if (opacity == null) {
            return 0;
        }
        Color strokeColor = style.getColor("stroke", currentStyle());
        if (strokeColor == null && state != null) {
            strokeColor = state.strokeColor;
        }
        Float strokeWidth = style.getNumber("stroke-width");
        if (strokeWidth == null && state != null) {
            strokeWidth = state.strokeWidth;
        }
        if (strokeWidth == null) {
            return 0;
        }
        return strokeWidth.floatValue() / 2f;
    }

    /**
     * Sets the graphics color and a BasicStroke for outlining and returns the stroke, or null when
     * nothing should be drawn; callers draw only on non-null and put the previous paint back
     * afterwards because the color is overwritten here.
     */
    private BasicStroke applyStroke(ElementStyle style, StyleState state) {
        if (measureOnly) {
            return null;
        }
        if ("none".equals(style.getProperty("display"))) {
            return null;
        }

        Color strokeColor = style.getColor("stroke", currentStyle());
        if (strokeColor == null && state != null) {
            strokeColor = state.strokeColor;
        }
        Float strokeWidth = style.getNumber("stroke-width");
        if (strokeWidth == null && state != null) {
            strokeWidth = state.strokeWidth;
        }
        // Widths below 0.001, including an explicit 0, turn the outline off.
        if (strokeWidth != null && strokeWidth < 0.001f) {
            return null;
        }
        float width = 0f;
        int linecap = 0;
        int linejoin = 0;
        if (strokeColor == null && strokeWidth != null && strokeWidth > 0) {
            strokeColor = Color.BLACK;
        }
        if (strokeWidth != null) {
            width = strokeWidth.floatValue();
        } else if (strokeColor != null) {
            width = 2.0f;
        }

        // The same width and color defaults as in computeStyle apply, so a shape with neither
        // stroke nor stroke-width, own or inherited, gets no outline.
        if (strokeColor == null && !(width > 0)) {
            return null;
        }
        if (strokeColor == null) {
            strokeColor = Color.BLACK;
        }

        String linecapStr = style.getProperty("stroke-linecap");
        if (linecapStr == null && state != null) {
            linecap = state.lineCap;
        } else if ("round".equals(linecapStr)) {
            linecap = 1;
        } else if ("square".equals(linecapStr)) {
            linecap = 2;
        } else if ("butt".equals(linecapStr)) {
            linecap = 0;
        }
        String linejoinStr = style.getProperty("stroke-linejoin");
        if (linejoinStr == null && state != null) {
            linejoin = state.lineJoin;
        } else if ("miter".equals(linejoinStr)) {
            linejoin = 0;
        } else if ("round".equals(linejoinStr)) {
            linejoin = 1;
        } else if ("bevel".equals(linejoinStr)) {
            linejoin = 2;
        }

        BasicStroke stroke = null;

        // An empty own dash list falls back to the inherited one unless stroke-dasharray is
        // literally none, which forces a solid line.
        NumberList dasharray = style.getNumberList("stroke-dasharray");
        if ((dasharray == null || dasharray.items.size() == 0)
                && state != null && !"none".equalsIgnoreCase(style.getProperty("stroke-dasharray"))) {
            dasharray = state.dashArray;
        }
        if (dasharray != null && dasharray.items.size() != 0) {
            int len = dasharray.items.size();
            float[] darray = new float[len];
            boolean isZero = true;
            for (int i = 0; i < len; i++) {
                darray[i] = dasharray.floatAt(i);
                if (darray[i] > 0) {
                    isZero = false;
                }
            }
            // BasicStroke rejects a dash array whose entries are all zero, so such a list is drawn
            // solid; dashed strokes use miter limit 1 and dash phase 0.
            if (!isZero) {
                stroke = new BasicStroke(width, linecap, linejoin,
                                         1, darray, 0);
            } else {
                stroke = new BasicStroke(width, linecap, linejoin);
            }
        } else {
            stroke = new BasicStroke(width, linecap, linejoin);
        }

        if (strokeColor != null) {
            graphics.setColor(strokeColor);
        }
        graphics.setStroke(stroke);
        return stroke;
    }

    /**
     * Reads a linearGradient or radialGradient start tag into a Gradient; stops are added later
     * from stop elements and the gradient is registered at its end tag. Returns null in measure
     * mode, which makes stop handling skip.
     */
    private Gradient parseGradient(boolean isLinear, ElementStyle style) {
        if (measureOnly) {
            return null;
        }
        Gradient g = new Gradient();
        g.id = style.getAttribute("id");
        g.linear = isLinear;
        if (isLinear) {
            g.x1 = style.getLengthOrDefault("x1", new Float(0f));
            g.x2 = style.getLengthOrDefault("x2", new Float(0f));
            g.y1 = style.getLengthOrDefault("y1", new Float(0f));
            g.y2 = style.getLengthOrDefault("y2", new Float(0f));
            // A coordinate counts as relative only if its raw attribute ends in %; a missing
            // attribute concatenates to the string null, which never does.
            g.x1Relative = ("" + style.getAttribute("x1")).endsWith("%");
            g.x2Relative = ("" + style.getAttribute("x2")).endsWith("%");
            g.y1Relative = ("" + style.getAttribute("y1")).endsWith("%");
            g.y2Relative = ("" + style.getAttribute("y2")).endsWith("%");
        } else {
            g.cx = style.getLengthOrDefault("cx", new Float(0f));
            g.cy = style.getLengthOrDefault("cy", new Float(0f));
            // An absent focal point defaults to 0.5 and is flagged relative through the 50%
            // default, i.e. the centre of the box.
            g.fx = style.getLengthOrDefault("fx", new Float(0.5f));
            g.fy = style.getLengthOrDefault("fy", new Float(0.5f));
            g.r = style.getLengthOrDefault("r", new Float(0f));
            g.cxRelative = ("" + style.getAttribute("cx")).endsWith("%");
            g.cyRelative = ("" + style.getAttribute("cy")).endsWith("%");
            g.fxRelative = ("" + style.getAttributeOrDefault("fx", "50%")).endsWith("%");
            g.fyRelative = ("" + style.getAttributeOrDefault("fy", "50%")).endsWith("%");
            g.rRelative = ("" + style.getAttribute("r")).endsWith("%");
        }
        String transformStr = style.getAttribute("gradientTransform");
        if (transformStr != null) {
            g.transform = TransformParser.parse(transformStr);
        }
        // href is stored without a leading #, so it can be looked up directly in gradientIndex at
        // the end tag.
        String href = style.getAttribute("href");
        if (href != null) {
            if (href.startsWith("#")) {
                href = href.substring(1);
            }
            g.href = href;
        }
        return g;
    }

    // Utility for calculating whole document bounds
    Bounds boundingBox = new Bounds(
        Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
        Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

    /**
     * Grows boundingBox by one point shifted by the current element's integer translation; because
     * the box starts at positive and negative infinity, the first point sets both min and max.
     * Scale, rotation and the viewBox do not enter the box.
     */
    private void includePoint(float x, float y) {
        if (x + translateX < boundingBox.minX) {
            boundingBox.minX = x + translateX;
        }
        if (x + translateX > boundingBox.maxX) {
            boundingBox.maxX = x + translateX;
        }
        if (y + translateY < boundingBox.minY) {
            boundingBox.minY = y + translateY;
        }
        if (y + translateY > boundingBox.maxY) {
            boundingBox.maxY = y + translateY;
        }
    }

    /**
     * Copies the rectangle into the shared elementBounds and adds its two opposite corners, which
     * is enough for an axis-aligned box. Example: rect (5, 5, 10, 20) under translation (100, 0)
     * adds (105, 5) and (115, 25).
     */
    private void includeRect(Rectangle2D bounds) {
        elementBounds.minX = (float) bounds.getX();
        elementBounds.maxX = (float) (bounds.getX() + bounds.getWidth());
        elementBounds.minY = (float) bounds.getY();
        elementBounds.maxY = (float) (bounds.getY() + bounds.getHeight());
        includePoint(elementBounds.minX, elementBounds.minY);
        includePoint(elementBounds.maxX, elementBounds.maxY);
    }

    /**
     * Serialised XML per id, replayed by use elements: a plain element gets just its own tag pair,
     * while an id'd g in defs or a symbol gets a buffer that keeps collecting every later tag
     * until defs or the symbol closes or another such buffer starts.
     */
    HashMap idMap = new HashMap();
    /**
     * Buffer currently receiving definitions markup; it is swapped for a new one whenever an id'd
     * g in defs or a symbol starts, and when defs or symbol ends.
     */
    StringBuffer defsBuffer = new StringBuffer();
    /**
     * Count of open svg elements; only depth 1 sets up the drawing surface and only the return to
     * 0 disposes a self-created graphics.
     */
    int svgDepth = 0;
    /**
     * True while a use element's referenced markup is being replayed; it blocks re-registering
     * ids, re-buffering and nested use expansion.
     */
    boolean inUseReference = false;
    /**
     * hiddenDepth counts g elements open since the first hidden one, so the flag clears only when
     * that outermost hidden group closes.
     */
    private boolean inHiddenGroup = false;
    private int hiddenDepth = 0;
    /**
     * Set inside a g whose id is bounds: its rect children define boundsRect and nothing else in
     * it is handled.
     */
    private boolean boundsMode;
    private boolean inPattern;
    private boolean inMetadata;
    private boolean inDefinitions;
    /**
     * Whether the current symbol opened inside defs, so its end tag restores the right
     * inDefinitions value.
     */
    private boolean symbolInDefs;

    /**
     * Applies the element's transform attribute to graphics and returns TRUE only if a transform
     * was saved and must later be restored; callers push the result onto transformFlags and pop it
     * at the element's end. A missing attribute returns FALSE without touching any stack.
     */
    private Boolean applyTransform(ElementStyle style) {
        String transformStr = style.getAttribute("transform");
        if (transformStr == null) {
            return Boolean.FALSE;
        }
        AffineTransform transform = TransformParser.parse(transformStr);
        // The translation, truncated to int, replaces the inherited translateX/Y for bounds
        // tracking and is stored on this element's translateStack entry so its children start from
        // it. Example: translate(12.7, 0) records 12 and leaves translateY as inherited.
        if (transform.getTranslateX() != 0) {
            translateX = (int) transform.getTranslateX();
        }
        if (transform.getTranslateY() != 0) {
            translateY = (int) transform.getTranslateY();
        }
        translateStack.set(translateStack.size() - 1, new int[] {translateX, translateY});
        // Measure mode still records translation for bounds but leaves graphics alone, so nothing
        // needs restoring.
        if (measureOnly) {
            return Boolean.FALSE;
        }
        transformStack.push(graphics.getTransform());
        graphics.transform(transform);
        return Boolean.TRUE;
    }

    /**
     * Restores the transform saved by the matching applyTransform; calls must pair one to one,
     * since transformStack holds one entry per TRUE flag.
     */
    private void popTransform() {
        if (measureOnly) {
            return;
        }
        AffineTransform oldtf = (AffineTransform) transformStack.pop();
        if (ignoreTransforms) {
            graphics.transform(null);
        } else {
            graphics.setTransform(oldtf);
        }
    }

    /**
     * transformFlags holds one Boolean per element that called applyTransform, keeping pops
     * aligned even when an element saved no transform.
     */
    private Stack transformStack = new Stack();
    /**
     * StyleState per open svg, g and use element; currentStyle reads its top.
     */
    private Stack styleStack = new Stack();
    private Stack transformFlags = new Stack();

    /**
     * Set between style tags; characters appends their text to styleText, which is parsed as a
     * stylesheet at the end tag.
     */
    private boolean inStyleElement = false;
    private String styleText = "";

    /**
     * Text element being collected; tspan starts and ends spans on it, characters appends to it,
     * and the text end tag lays it out.
     */
    private TextElement currentText;
    public Definitions definitions = new Definitions();

    /**
     * Gradient whose stop children are being collected; null in measure mode.
     */
    Gradient currentGradient = null;
    /**
     * stylesheets collects every parsed style block; cssEngine resolves CSS per element as start
     * and end tags are fed to it.
     */
    private Vector stylesheets = new Vector();
    private StyleResolver cssEngine = new StyleResolver();
    private CssParser cssParser = new CssParser();

    /**
     * Non-null between clipPath start and end tags, while child elements define the clip shape
     * instead of being drawn. activeClip and clipStack track clips set on graphics so the owning
     * element's end tag can remove them.
     */
    private ClipShape currentClipPath;
  private ClipShape activeClip;
  private Stack clipStack = new Stack();
    /**
     * One clip shape, filled from the children of a clipPath; each child calls setShape, so with
     * several children the last one decides shapeType and only the fields of that type are read.
     */
    public class ClipShape {
    // The shape items
    public String shapeType;

    public GeneralPath path;
    public Float rectX;
    public Float rectY;
    public Float rectWidth;
    public Float rectHeight;
    public Float cornerRadiusX;
    public Float cornerRadiusY;
    public Float circleCx;
    public Float circleCy;
    public Float circleR;

    public Float ellipseRx;
    public Float ellipseRy;


        public String toString() {
            return "clipped " + shapeType;
        }

        /**
         * Copies the geometry of a rect, circle, ellipse, polygon or path child; any other element
         * name sets shapeType but no geometry, and applyClipShape then applies nothing.
         */
        public void setShape(String shapeType, ElementStyle style) {
            this.shapeType = shapeType;
            // rect x and y default to 0 and width and height to the viewBox size, so a bare rect
            // clips to the whole viewBox.
            if (shapeType.equals("rect")) {
                this.rectX = style.getLength("x");
                if (rectX == null) {
                    rectX = new Float(0f);
                }
                this.rectY = style.getLength("y");
                if (rectY == null) {
                    rectY = new Float(0f);
                }
                this.rectWidth = style.getDimension("width",
                        new Float(viewBoxWidth));
                this.rectHeight = style.getDimension("height",
                        new Float(viewBoxHeight));
                this.cornerRadiusX = style.getLength("rx");
                this.cornerRadiusY = style.getLength("ry");
            } else
            if (shapeType.equals("circle")) {
                this.circleCx = style.getLength("cx");
                this.circleCy = style.getLength("cy");
                this.circleR = style.getLength("r");
            } else
            if (shapeType.equals("ellipse")) {
                this.circleCx = style.getLength("cx");
                this.circleCy = style.getLength("cy");
                this.ellipseRx = style.getLength("rx");
                this.ellipseRy = style.getLength("ry");
            } else
            if (shapeType.equals("polygon")) {
                NumberList pointslist = style.getNumberList("points");
                // Coordinates come as x,y pairs and at least one pair is needed; clip-rule evenodd
                // selects even-odd winding, anything else non-zero.
                if (pointslist != null && pointslist.floats.length > 1) {
                    float[] points = pointslist.floats;
                    String fillRule = style.getProperty("clip-rule");
                    boolean wind = true;
                    if ("evenodd".equalsIgnoreCase(fillRule)) {
                        wind = false;
                    }
                    path = new GeneralPath(wind ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD);
                    path.moveTo(points[0], points[1]);
                    for (int i = 2; i < points.length; i += 2) {
                        float x = points[i];
                        float y = points[i + 1];
                        path.lineTo(x, y);
                    }
                    path.closePath();
                }
            } else
            if (shapeType.equals("path")) {
                String pathStr = style.getAttribute("d");
                path = PathParser.parse(pathStr);
            }
        }

        private String clipId;

        /**
         * The id is element name plus depth, set by applyClipPath and compared by endElement to
         * find when the clipped element ends.
         */
        public void setClipId(String clipId) {
            this.clipId = clipId;
        }

        public String getClipId() {
            return clipId;
        }
    }

    /**
     * Replaces the graphics clip with the shape in the current user space, rather than
     * intersecting it with an existing clip. Does nothing while graphics is null, and incomplete
     * geometry leaves the clip unchanged.
     */
    private void applyClipShape(ClipShape shape) {
        if (graphics == null) {
            return;
        }
        String shapeType = shape.shapeType;
        if (shapeType.equals("rect")) {
            if (shape.rectX != null && shape.rectY != null &&
                shape.rectWidth != null && shape.rectHeight != null) {
                RectangularShape rs = null;
                // Java2D takes arc diameters, hence rx and ry are doubled; both must be present
                // for rounded corners. Example: rx 5 gives arc width 10.
                if (shape.cornerRadiusX != null && shape.cornerRadiusY != null) {
                    rs = new RoundRectangle2D.Float(shape.rectX.floatValue(),
                            shape.rectY.floatValue(),
                            shape.rectWidth.floatValue(),
                            shape.rectHeight.floatValue(),
                            shape.cornerRadiusX.floatValue() * 2f,
                            shape.cornerRadiusY.floatValue() * 2f);
                } else {
                    rs = new Rectangle2D.Float(shape.rectX.floatValue(),
                            shape.rectY.floatValue(),
                            shape.rectWidth.floatValue(),
                            shape.rectHeight.floatValue());
                }
                graphics.setClip(rs);
            }
        } else if (shapeType.equals("circle")) {
            if (shape.circleCx != null && shape.circleCy != null &&
                    shape.circleR != null) {
                // Circle to bounding box: corner (cx - r, cy - r), size 2r. Example: cx 50, cy 50,
                // r 10 gives (40, 40, 20, 20).
                Ellipse2D.Float ellipse = new Ellipse2D.Float(shape.circleCx.floatValue() - shape.circleR.floatValue(),
                        shape.circleCy.floatValue() - shape.circleR.floatValue(),
                        shape.circleR.floatValue() * 2f,
                        shape.circleR.floatValue() * 2f);
                graphics.setClip(ellipse);
            }
        } else if (shapeType.equals("ellipse")) {
            if (shape.circleCx != null && shape.circleCy != null &&
                    shape.ellipseRx != null && shape.ellipseRy != null) {
                Bounds b = new Bounds();
                b.set(shape.circleCx - shape.ellipseRx,
                                  shape.circleCy - shape.ellipseRy,
                                  shape.circleCx + shape.ellipseRx,
                                  shape.circleCy + shape.ellipseRy);
                Ellipse2D.Float e = new Ellipse2D.Float(b.minX,
                    b.minY, b.maxX - b.minX,
                    b.maxY - b.minY);
                graphics.setClip(e);
            }
        } else if (shapeType.equals("polygon") || shapeType.equals("path")) {
            // path is null when a polygon had too few points, and Graphics.setClip(null) then
            // clears the clip.
            graphics.setClip(shape.path);
        }
    }

    /**
     * Integer translation in effect for the current element, used only for bounding-box points.
     */
    private int translateX = 0;
    private int translateY = 0;
    // Translation of each open element; its size is the element depth
    private Stack translateStack = new Stack();

    /**
     * Handles each element as it opens: records translation, feeds the CSS resolver, buffers
     * definitions, then either draws the shape immediately or updates parser state according to
     * the element name. Drawn shapes restore their transform before returning, while containers
     * and text leave their state for endElement to unwind.
     */
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes attrs) throws SAXException {
        // Parsers that are not namespace aware report an empty local name, so the qualified name
        // is used.
        if (localName == null || localName.length() == 0) {
            localName = qName;
        }

        // Starts from the parent's translation; one entry is pushed per element and endElement
        // pops it, so the stack size equals the current depth.
        if (!translateStack.isEmpty()) {
            int[] parent = (int[]) translateStack.peek();
            translateX = parent[0];
            translateY = parent[1];
        }
        translateStack.push(new int[] {translateX, translateY});

        Object classNames = null;
        ElementAttributes cssAttrs = null;
        if (attrs == null) {
            cssAttrs = new EmptyElementAttributes();
        } else {
            cssAttrs = new SaxElementAttributes(attrs);
        }
        // Every start tag must reach the CSS resolver, matched by cssEngine.endElement for every
        // end tag, even for elements this method returns from early.
        cssEngine.startElement(svgNamespace(),
                localName, cssAttrs);
        // An inline style attribute is parsed as a stylesheet and added to the current node, so
        // the style fetched below already includes it.
        String cssStyleStr = attrs.getValue("style");
        if (cssStyleStr != null) {
            StyleSheetResult ds = cssParser.parseStyleSheet(cssStyleStr);
            cssEngine.addInlineStyle(ds);
        }
        StyleSheetResult sd = cssEngine.getCurrentNode().getStyle().getResult();

        // Elements inside a hidden group, pattern, metadata, defs or symbol are not drawn;
        // containers and definition elements are still processed.
        boolean suppress = inHiddenGroup | inPattern | inMetadata | inDefinitions;

        String id = attrs.getValue("id");
        // During use replay ids are not registered again, so replayed markup cannot overwrite the
        // buffers it came from.
        if (id != null && !inUseReference) {
            // An id'd g in defs opens a fresh buffer that the appendTag call below fills with the
            // g and everything after it in defs.
            if (localName.equals("g")) {
                if (inDefinitions) {
                    defsBuffer = new StringBuffer();
                    idMap.put(id, defsBuffer);
                }
            } else if (localName.equals("symbol")) {
                // A symbol is stored as a g wrapper; its own tag is never buffered, and the
                // closing g is appended at its end tag.
                defsBuffer = new StringBuffer();
                idMap.put(id, defsBuffer);
                defsBuffer.append("<g>\n");
            } else {
                // Any other id'd element is stored alone as an empty tag pair, without its
                // children. Example: a circle with id c and r 3 is stored as its start tag with
                // both attributes followed by a closing circle tag.
                StringBuffer defBuf = new StringBuffer();
                appendTag(defBuf, true, localName, attrs);
                appendTag(defBuf, false, localName, null);
                idMap.put(id, defBuf);
            }
        }

        // Every non-symbol start tag inside definitions is copied to the current buffer, including
        // tags of nested id'd elements.
        if (!inUseReference && inDefinitions && !localName.equals("symbol")) {
            appendTag(defsBuffer, true, localName, attrs);
        }

        ElementStyle style = new ElementStyle(attrs, sd);

        // Inside the bounds group only rect elements are read, each replacing boundsRect with its
        // corners; x, y, width and height default to 0. Example: x 10, y 20, width 30, height 40
        // gives (10, 20) to (40, 60).
        if (boundsMode) {
            if (localName.equals("rect")) {
                Float x = style.getLength("x");
                if (x == null) {
                    x = new Float(0f);
                }
                Float y = style.getLength("y");
                if (y == null) {
                    y = new Float(0f);
                }

                Float w = style.getLengthOrDefault("width", new Float(0f));
                Float h = style.getLengthOrDefault("height", new Float(0f));
                boundsRect = new Bounds(x.floatValue(), y.floatValue(),
                        x.floatValue() + w.floatValue(),
                        y.floatValue() + h.floatValue());
            }
            return;
        }

        // Children of a clipPath only describe its shape and are never drawn.
        if (currentClipPath != null) {
            // Add this element to the current clip path
            currentClipPath.setShape(localName, style);
            return;
        }
        // Every svg element pushes a StyleState, but only the outermost one sets up the surface;
        // nested svg elements add no viewport or scale.
        if (localName.equals("svg")) {
            svgDepth++;
            StyleState newState = computeStyle(style, currentStyle(),
                    definitions.gradients);
            styleStack.push(newState);
            if (svgDepth > 1) {
                // nested SVG
                return;
            }

            if (targetGraphics == null) {
                // No given target; render into an own image
                float w = width;
                float h = height;
                boolean isSizeAttrPresent;
                viewBoxWidth = -1;
                viewBoxHeight = -1;
                float viewBoxAspectRatio = 0;
                // viewBox is read as four numbers; a list shorter than four throws inside the try
                // and leaves both sizes at -1, meaning no viewBox scaling.
                NumberList viewBox = style.getNumberList("viewBox");
                if (viewBox != null) {
                    try {
                        viewBoxWidth = viewBox.floats[2];
                        viewBoxHeight = viewBox.floats[3];
                        if (viewBoxHeight > 0) {
                            viewBoxAspectRatio = viewBoxWidth / viewBoxHeight;
                        }
                    } catch (Exception e) {
                        viewBoxWidth = -1;
                        viewBoxHeight = -1;
                    }
                }
                viewportWidth = 0;
                viewportHeight = 0;
                // A width attribute sets the image width; otherwise the constructor width is used.
                // Worked case: width 400, no height, viewBox 0 0 200 100 gives ratio 2 and height
                // 400 / 2 = 200.
                if (style.getAttribute("width") != null) {
                    isSizeAttrPresent = true;
                    w = style.getDimension("width",
                            new Float(width)).floatValue();
                } else {
                    isSizeAttrPresent = false;
                    w = (float) width;
                }
                viewportWidth = w;
                if (style.getAttribute("height") != null) {
                    h = style.getDimension("height",
                            new Float(0f)).floatValue();
                    // A height attribute that resolves to 0 is recomputed from the constructor
                    // width and the viewBox ratio, or set equal to the width when there is no
                    // ratio.
                    if (h == 0.0f) {
                        if (viewBoxAspectRatio > 0.0f) {
                            h = style.getDimension("height",
                                new Float(width / viewBoxAspectRatio)).floatValue();
                        } else {
                            h = w;
                        }
                    }
                } else {
                    if (viewBoxAspectRatio > 0.0f) {
                        h = w / viewBoxAspectRatio;
                    } else {
                        h = w;
                    }
                    isSizeAttrPresent = false;
                }
                viewportHeight = h;
                // Map the viewBox onto the viewport; the user scale applies
                // only when both width and height are given
                AffineTransform vt = null;
                // One uniform factor taken from the widths scales both axes, so the viewBox height
                // does not influence scaling; in the example above 400 / 200 gives 2.
                if (viewportWidth > 0 && viewBoxWidth > 0) {
                    float scalex = viewportWidth / viewBoxWidth;
                    if (isSizeAttrPresent) {
                        scalex *= scale;
                    }
                    vt = new AffineTransform();
                    vt.setToScale(scalex, scalex);
                }

                if (isSizeAttrPresent && scale != 1.0f) {
                    h *= scale;
                    w *= scale;
                }
                // BufferedImage rejects a zero dimension, so a zero size is raised to 1.
                if (w == 0) {
                    w = 1;
                }
                if (h == 0) {
                    h = 1;
                }
                viewportWidth = w;
                viewportHeight = h;
                if (!measureOnly) {
                    // RGB without alpha, pre-filled white, with a default Times New Roman font of
                    // size 16 and antialiasing on.
                    image = new BufferedImage((int) w, (int) h,
                                              BufferedImage.TYPE_INT_RGB);
                    graphics = image.createGraphics();
                    graphics.setColor(Color.WHITE);
                    graphics.fillRect(0, 0, (int) w, (int) h);
                    graphics.setFont(new Font("Times New Roman", Font.PLAIN, 16));
                    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                              RenderingHints.VALUE_ANTIALIAS_ON);

                    if (vt != null) {
                        graphics.setTransform(vt);
                    }
                }
            } else {
                // Scale and offset to "fit" image within the rectangle
                viewBoxWidth = -1;
                viewBoxHeight = -1;
                float viewBoxAspectRatio = 0;
                NumberList viewBox = style.getNumberList("viewBox");
                if (viewBox != null) {
                    try {
                        viewBoxWidth = viewBox.floats[2];
                        viewBoxHeight = viewBox.floats[3];
                        if (viewBoxHeight > 0) {
                            viewBoxAspectRatio = viewBoxWidth / viewBoxHeight;
                        }
                    } catch (Exception e) {
                        viewBoxWidth = -1;
                        viewBoxHeight = -1;
                    }
                }
                viewportWidth = 0;
                viewportHeight = 0;
                // The target rectangle becomes the viewport regardless of any width or height
                // attributes on the svg element.
                viewportWidth = (float) width;
                viewportHeight = (float) height;

              AffineTransform vt = null;
              // The offset is the outer translation and the viewBox scale is concatenated after
              // it, so points are scaled first and then shifted. Example: offset (10, 20), width
              // 300, viewBox width 150 maps (5, 5) to (20, 30).
              if (offsetX != 0 || offsetY != 0) {
                  vt = new AffineTransform();
                  vt.setToTranslation(offsetX, offsetY);
              }

                if (viewportWidth > 0 && viewBoxWidth > 0) {
                    AffineTransform svt = new AffineTransform();
                    // This local scale shadows the user-zoom field, which plays no part in target
                    // rendering.
                    float scale = viewportWidth / viewBoxWidth;
                    svt = new AffineTransform();
                    svt.setToScale(scale, scale);
                    if (vt != null) {
                        vt.concatenate(svt);
                    } else {
                        vt = svt;
                    }
                }
                if (viewportWidth == 0) {
                    viewportWidth = 1;
                }
                if (viewportHeight == 0) {
                    viewportHeight = 1;
                }
                if (!measureOnly) {
                    graphics = targetGraphics;
                    textMeasurer.applyFont(graphics,
                        "Times New Roman", new Float(16.0f), null, null, "", measureOnly);
                    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                              RenderingHints.VALUE_ANTIALIAS_ON);
                    if (vt == null) {
                        vt = new AffineTransform();
                    }
                    // setTransform replaces whatever transform the target graphics carried before,
                    // leaving only the offset and viewBox scale.
                    graphics.setTransform(vt);
                }
            }
        } else if (!suppress && localName.equals("tspan")) {

            // A tspan only contributes a styled span to the enclosing text; it is drawn when the
            // text element ends.
            if (this.currentText != null) {
                this.currentText.addSpan(new TextStyle(style, currentStyle()));
            }
        } else if (!suppress && localName.equals("text")) {

            // The transform and clip are set up here but the transform is restored only after the
            // text end tag has laid out all chunks.
            transformFlags.push(applyTransform(style));
            applyClipPath(localName, suppress, style);

            TextElement t = new TextElement(
                    new TextStyle(style, currentStyle()));
            this.currentText = t;

        } else if (localName.equals("use")) {
            // xlink:href is tried first, then plain href.
            String href = attrs.getValue("xlink:href");
            if (href == null) {
                href = attrs.getValue("href");
            }
            href = href.trim();
            // Only a local #id reference is expanded, and not inside another replay, inside
            // definitions or in measure mode, so use adds nothing to measured bounds.
            if (href.startsWith("#") && !inUseReference && !inDefinitions && !measureOnly) {
                inUseReference = true;
                StringBuffer defs = (StringBuffer) idMap.get(href.substring(1));

                if (defs != null) {
                    // The use element's transform, clip and style wrap the replayed content, and
                    // its x and y become an extra whole-unit translation undone afterwards.
                    transformFlags.push(applyTransform(style));
                    applyClipPath(localName, suppress, style);

                    StyleState newState = computeStyle(style, currentStyle(),
                            definitions.gradients);
                    styleStack.push(newState);

                    Float x = style.getLength("x");
                    if (x == null) {
                        x = new Float(0f);
                    }
                    Float y = style.getLength("y");
                    if (y == null) {
                        y = new Float(0f);
                    }
                    graphics.translate(x.intValue(), y.intValue());

                    try {
                        // The buffered markup is parsed with this object as handler, so its
                        // elements pass through startElement and endElement with inUseReference
                        // set. DTD validation and loading of external DTDs are switched off, and a
                        // parse error is printed while the outer parse continues.
                        java.io.Reader defsReader = new StringReader(defs.toString());
                        javax.xml.parsers.SAXParserFactory fac = javax.xml.parsers.SAXParserFactory.newInstance();
                        fac.setFeature("http://xml.org/sax/features/validation", false);
                        fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                        javax.xml.parsers.SAXParser sax = fac.newSAXParser();
                        XMLReader parser = sax.getXMLReader();
                        parser.setContentHandler(this);
                        parser.parse(new InputSource(defsReader));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    graphics.translate(-x.intValue(), -y.intValue());

                    // Unwinds in reverse order of setup: translation, then style, then transform.
                    styleStack.pop();

                    if (((Boolean) transformFlags.pop()).booleanValue()) {
                        popTransform();
                    }
                }
                inUseReference = false;
            }
        } else if (localName.equals("symbol")) {
            // Remembers whether the symbol sits inside defs before marking everything up to its
            // end as definitions.
            symbolInDefs = inDefinitions;
            inDefinitions = true;
        } else if (localName.equals("clipPath")) {
            // The clip path is registered before its children arrive; they fill the same ClipShape
            // through currentClipPath. Without an id it is stored under undefined.
            String clipPathId = style.getProperty("id");
            if (clipPathId == null) {
                clipPathId = "undefined";
            }
            currentClipPath = new ClipShape();
            definitions.clipPaths.put(clipPathId, currentClipPath);
        } else if (localName.equals("defs")) {
            inDefinitions = true;
        } else if (localName.equals("linearGradient")) {
            currentGradient = parseGradient(true, style);
        } else if (localName.equals("radialGradient")) {
            currentGradient = parseGradient(false, style);
        } else if (localName.equals("stop")) {
            // Each stop appends a color (black if unresolvable) but an offset only when given, so
            // the two lists may differ in length.
            if (currentGradient != null && style != null) {
                Float offset = style.getNumber("offset");
                Color color = style.getColor("stop-color", currentStyle());
                if (color == null) {
                    color = Color.BLACK;
                }

                if (offset != null) {
                    currentGradient.offsets.add(offset);
                }

                currentGradient.colors.add(color);
            }
        } else if (localName.equals("g")) {
            // A group with id bounds, in any letter case, switches to reading bounds rectangles
            // from its children.
            if ("bounds".equalsIgnoreCase(id)) {
                this.boundsMode = true;
            }
            // A g nested in a hidden group deepens the count; the first hidden g starts it at 1.
            if (inHiddenGroup) {
                hiddenDepth++;
            }
            String display = style.getProperty("display");
            String visibility = style.getProperty("visibility");
            if (("none".equals(display) || "hidden".equals(visibility))
                && !inHiddenGroup) {
                inHiddenGroup = true;
                hiddenDepth = 1;
            }
            // Every g, hidden or not, pushes a transform flag and a style state, which its end tag
            // pops in the same order.
            transformFlags.push(applyTransform(style));
            applyClipPath(localName, suppress, style);
            StyleState newState = computeStyle(style, currentStyle(),
                    definitions.gradients);
            styleStack.push(newState);
        } else if (!suppress && localName.equals("rect")) {
            // Missing x and y default to 0 and missing width and height to the viewBox size.
            Float x = style.getLength("x");
            if (x == null) {
                x = new Float(0f);
            }
            Float y = style.getLength("y");
            if (y == null) {
                y = new Float(0f);
            }
            Float w = style.getDimension("width", new Float(viewBoxWidth));
            Float h = style.getDimension("height", new Float(viewBoxHeight));
            Float rx = style.getLength("rx");
            Float ry = style.getLength("ry");
            transformFlags.push(applyTransform(style));
            applyClipPath(localName, suppress, style);
            RectangularShape rs = null;
            // The fill shape is inset by half the stroke width at the top-left and shrunk by 1.8
            // times it, so the fill stays under the outline. Example: x 0, width 100, half-width 2
            // gives fill x 2 and width 96.4.
            float strokeHalfWidth = strokeHalfWidth(style, currentStyle());

            if (rx != null && ry != null) {
                rs = new RoundRectangle2D.Float(x.floatValue() + strokeHalfWidth,
                                                y.floatValue() + strokeHalfWidth,
                                                w.floatValue() - strokeHalfWidth * 1.8f,
                                                h.floatValue() - strokeHalfWidth * 1.8f,
                                                rx.floatValue() * 2f - strokeHalfWidth * 1.8f,
                                                ry.floatValue() * 2f - strokeHalfWidth * 1.8f);
            } else {
                rs = new Rectangle2D.Float(x.floatValue() + strokeHalfWidth,
                                           y.floatValue() + strokeHalfWidth,
                                           w.floatValue() - strokeHalfWidth * 1.8f,
                                           h.floatValue() - strokeHalfWidth * 1.8f);
            }
            // Bounds come from the inset fill shape, not from the outline.
            includeRect(rs.getBounds2D());
            if (x != null && y != null && w != null && h != null) {
                if (applyFill(style, currentStyle(), definitions.gradients, x, y,
                        w, h)) {
                    // Measure mode stops here or just below, with bounds already recorded.
                    if (measureOnly) {
                        return;
                    }
                    graphics.fill(rs);
                }
            }

            if (measureOnly) {
                return;
            }
            // The outline uses the full, un-inset geometry.
            if (rx != null && ry != null) {
                rs = new RoundRectangle2D.Float(x.floatValue(),
                        y.floatValue(), w.floatValue(), h.floatValue(),
                        rx.floatValue() * 2f,
                        ry.floatValue() * 2f);
            } else {
                rs = new Rectangle2D.Float(x.floatValue(),
                                           y.floatValue(), w.floatValue(), h.floatValue());
            }

            // applyStroke replaces the color, so the prior paint is put back for whatever is drawn
            // next.
            Paint oldPaint = graphics.getPaint();
            if (applyStroke(style, currentStyle()) != null) {
                graphics.draw(rs);
            }
            graphics.setPaint(oldPaint);

            if (((Boolean) transformFlags.pop()).booleanValue()) {
                popTransform();
            }
        } else if (!suppress && localName.equals("line")) {
            Float x1 = style.getLength("x1");
            Float x2 = style.getLength("x2");
            Float y1 = style.getLength("y1");
            Float y2 = style.getLength("y2");
            // graphics can be null here in measure mode, hence the guard.
            Paint oldPaint = graphics == null ? null : graphics.getPaint();
            // All four coordinates are needed; a line is only ever stroked, never filled.
            if (x1 != null && x2 != null && y1 != null && y2 != null) {
                Line2D line = new Line2D.Float(x1.floatValue(), y1.floatValue(),
                        x2.floatValue(), y2.floatValue());
                includeRect(line.getBounds2D());
                if (measureOnly) {
                    return;
                }
                // Transform and clip are applied only when there is a stroke to draw, and bounds
                // are taken before any transform.
                if (applyStroke(style, currentStyle()) != null) {
                    transformFlags.push(applyTransform(style));
                    applyClipPath(localName, suppress, style);
                    graphics.draw(line);
                    if (((Boolean) transformFlags.pop()).booleanValue()) {
                        popTransform();
                    }
                }
            }

            if (measureOnly) {
                return;
            }
            graphics.setPaint(oldPaint);
        } else if (!suppress && localName.equals("circle")) {
            Float cx = style.getLength("cx");
            Float cy = style.getLength("cy");
            Float r = style.getLength("r");
            // A circle lacking cx, cy or r draws nothing and pushes no transform flag.
            if (cx != null && cy != null && r != null) {
                transformFlags.push(applyTransform(style));
                applyClipPath(localName, suppress, style);
                Ellipse2D ellipse = new Ellipse2D.Float(cx.floatValue() - r.floatValue(),
                        cy.floatValue() - r.floatValue(),
                        r.floatValue() * 2f,
                        r.floatValue() * 2f);
                includeRect(ellipse.getBounds2D());
                if (applyFill(style, currentStyle(), definitions.gradients, cx
                        - r, cy - r, r * 2, r * 2)) {
                    if (measureOnly) {
                        return;
                    }
                    graphics.fill(ellipse);
                }

                if (measureOnly) {
                    return;
                }
                Paint oldPaint = graphics.getPaint();
                if (applyStroke(style, currentStyle()) != null) {
                    graphics.draw(ellipse);
                }
                graphics.setPaint(oldPaint);

                if (((Boolean) transformFlags.pop()).booleanValue()) {
                    popTransform();
                }
            }
        } else if (!suppress && localName.equals("ellipse")) {
            Float cx = style.getLength("cx");
            Float cy = style.getLength("cy");
            Float rx = style.getLength("rx");
            Float ry = style.getLength("ry");
            if (cx != null && cy != null && rx != null && ry != null) {
                transformFlags.push(applyTransform(style));
                applyClipPath(localName, suppress, style);
                // elementBounds serves as scratch for the ellipse box before includeRect
                // overwrites it with the same values. Example: cx 10, cy 10, rx 5, ry 2 gives (5,
                // 8) to (15, 12).
                elementBounds.set(cx - rx,
                                  cy - ry,
                                  cx + rx,
                                  cy + ry);

                Ellipse2D ellipse = new Ellipse2D.Float(elementBounds.minX,
                    elementBounds.minY, elementBounds.maxX - elementBounds.minX,
                    elementBounds.maxY - elementBounds.minY);
                includeRect(ellipse.getBounds2D());

                if (applyFill(style, currentStyle(), definitions.gradients,
                        cx - rx, cy - ry, rx * 2, ry * 2)) {
                    if (measureOnly) {
                        return;
                    }
                    graphics.fill(ellipse);
                }
                if (measureOnly) {
                    return;
                }
                Paint oldPaint = graphics.getPaint();
                if (applyStroke(style, currentStyle()) != null) {
                    graphics.draw(ellipse);
                }
                graphics.setPaint(oldPaint);

                if (((Boolean) transformFlags.pop()).booleanValue()) {
                    popTransform();
                }
            }
        } else if (!suppress
            && (localName.equals("polygon") || localName.equals("polyline"))) {
            NumberList pointslist = style.getNumberList("points");
            // points holds x,y pairs; the first pair starts the path and each later pair adds a
            // segment. fill-rule evenodd selects even-odd winding, anything else non-zero.
            if (pointslist != null && pointslist.floats.length > 1) {
                float[] points = pointslist.floats;
                String fillRule = style.getProperty("fill-rule");
                boolean wind = true;
                if ("evenodd".equalsIgnoreCase(fillRule)) {
                    wind = false;
                }
                GeneralPath path = new GeneralPath(wind ? GeneralPath.WIND_NON_ZERO : GeneralPath.WIND_EVEN_ODD);
                transformFlags.push(applyTransform(style));
                applyClipPath(localName, suppress, style);
                path.moveTo(points[0], points[1]);
                for (int i = 2; i < points.length; i += 2) {
                    float x = points[i];
                    float y = points[i + 1];
                    path.lineTo(x, y);
                }
                // Only polygon is closed; a polyline stays open but is still filled, because
                // Graphics2D.fill closes open subpaths implicitly.
                if (localName.equals("polygon")) {
                    path.closePath();
                }
                includeRect(path.getBounds2D());
                // applyFill receives the integer bounding box of the path.
                if (applyFill(style, currentStyle(),
                        definitions.gradients, path.getBounds().x, path
                        .getBounds().y, path.getBounds().width, path.getBounds().height)) {
                    if (measureOnly) {
                        return;
                    }
                    graphics.fill(path);
                }

                if (measureOnly) {
                    return;
                }
                Paint oldPaint = graphics.getPaint();
                if (applyStroke(style, currentStyle()) != null) {
                    graphics.draw(path);
                }
                graphics.setPaint(oldPaint);

                if (((Boolean) transformFlags.pop()).booleanValue()) {
                    popTransform();
                }
            }
        } else if (!suppress && localName.equals("path")) {

            // The d attribute is turned into a GeneralPath, whose bounds are recorded before the
            // element transform is applied.
            String pathStr = style.getAttribute("d");
            GeneralPath path = PathParser.parse(pathStr);
            includeRect(path.getBounds2D());

            transformFlags.push(applyTransform(style));
            applyClipPath(localName, suppress, style);
            if (applyFill(style, currentStyle(), definitions.gradients,
                    path.getBounds().x, path.getBounds().y,
                    path.getBounds().width, path.getBounds().height)) {
            if (measureOnly) {
                return;
            }
                graphics.fill(path);
            }
            if (measureOnly) {
                return;
            }
            Paint oldPaint = graphics.getPaint();
            if (applyStroke(style, currentStyle()) != null) {
                graphics.draw(path);
            }
            graphics.setPaint(oldPaint);

            if (((Boolean) transformFlags.pop()).booleanValue()) {
                popTransform();
            }
        } else if (localName.equals("title") || localName.equals("desc")
                || localName.equals("metadata")) {
            inMetadata = true;
        } else if (localName.equals("style")) {
            // The text collected until the end tag is parsed as CSS there.
            inStyleElement = true;
        } else if (!suppress && localName.equals("pattern")) {
            // A pattern's content is suppressed, so patterns are not rendered.
            inPattern = true;
        } else if (!suppress && localName != null && localName.length() > 0) {
            // Other elements are ignored
        }
    }

    /**
     * Sets the clip named by clip-path url(#id) on graphics and pushes it on clipStack, tagged
     * with element name plus depth (for example rect3) so endElement can clear it when this
     * element closes. Unknown ids and non-url values are ignored, and nothing happens while
     * suppressed or measuring.
     */
    private void applyClipPath(String localName, boolean suppress, ElementStyle style) {
        if (!suppress && !measureOnly) {
            String clipPathRef = style.getProperty("clip-path");
            if (clipPathRef != null && clipPathRef.startsWith("url(#")) {
                // The id is the text between url(# and the last character, so url(#c1) gives c1.
                String id = clipPathRef.substring("url(#".length(),
                                                   clipPathRef.length() - 1);
                this.activeClip = (ClipShape) definitions.clipPaths.get(id);
                if (activeClip != null) {
                    activeClip.setClipId(localName + translateStack.size());
                    applyClipShape(activeClip);
                    clipStack.push(activeClip);
                }
            }
        }
    }

    /**
     * Returns null before any svg, g or use element has pushed a state.
     */
    private StyleState currentStyle() {
        return styleStack.size() > 0 ? (StyleState) styleStack.peek() : null;
    }

    /**
     * SAX may deliver one text node in several calls, so each target appends. Inside definitions
     * the text is escaped before buffering, and in measure mode nothing is collected.
     */
    public void characters(char ch[], int start, int length) {
        if (measureOnly) {
            return;
        }

        String text = new String(ch, start, length);
        if (inDefinitions && !inUseReference) {
            defsBuffer.append(escapeXml(text));
        }
        if (this.currentText != null) {
            this.currentText.appendText(text);
        }
        if (inStyleElement) {
            styleText = styleText + text;
        }
    }
    /**
     * Read only by popTransform and set through setIgnoreTransforms.
     */
    private boolean ignoreTransforms;

    /**
     * Closes each element: releases its CSS node and translation entry, mirrors the end tag into
     * definitions, and undoes what the matching start tag set up (styles, transforms, hidden and
     * definition flags) or finishes text, gradients and stylesheets. Clips are cleared last.
     */
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName == null || localName.length() == 0) {
            localName = qName;
        }

        cssEngine.endElement();
        // depth is the size before popping, which equals the size applyClipPath saw for this
        // element, so the clip id matches.
        int depth = translateStack.size();
        translateStack.pop();

        boolean suppress = inHiddenGroup | inPattern | inMetadata | inDefinitions;

        if (!inUseReference) {
            // symbol closes the g wrapper opened at its start; defs itself was never buffered, so
            // its end tag is not written either.
            if (localName.equals("symbol")) {
                defsBuffer.append("</g>");
            } else if (inDefinitions && !localName.equals("defs")) {
                appendTag(defsBuffer, false, localName, null);
            }
        }

        if (localName.equals("svg")) {
            svgDepth--;
            styleStack.pop();
            if (measureOnly) {
                return;
            }
            // Only the root svg's end disposes, and only a graphics this object created; the image
            // itself stays readable, and a target graphics is left to the caller.
            if (svgDepth == 0) {
                if (targetGraphics == null) {
                    graphics.dispose();
                }
            }
        } else if (localName.equals("defs") || localName.equals("symbol")) {
            if (!inUseReference) {
                // After a symbol, inDefinitions returns to whether the symbol sat inside defs;
                // after defs it is false. A fresh buffer keeps later markup out of the last id'd
                // buffer.
                inDefinitions = localName.equals("symbol") && symbolInDefs;

                defsBuffer = new StringBuffer();
            }

        } else if (!suppress && localName.equals("tspan")) {
            if (this.currentText != null) {
                this.currentText.endSpan();
            }

        } else if (localName.equals("clipPath")) {
            this.currentClipPath = null;
        } else if (!suppress && localName.equals("text")) {

            // Lays out the collected chunks left to right, taking each property from the chunk,
            // then the text element, then the enclosing StyleState. An explicit x or y moves the
            // pen; otherwise a chunk starts where the previous one ended.
            if (this.currentText != null) {
                float xpos = 0;
                float ypos = 0;
                float yadjust = 0;

                // With no container state, a new empty StyleState supplies no inherited values.
                StyleState st = styleStack.size() > 0 ? (StyleState) styleStack.peek()
                        : new StyleState();

                for (TextChunk item : (ArrayList<TextChunk>) this.currentText.chunks) {

                    if (!measureOnly) {
                        Color color = null;
                        // Color falls back to black when none of the three levels gives one.
                        if (item.style.color != null) {
                            color = item.style.color;
                        } else if (this.currentText.style.color != null) {
                            color = this.currentText.style.color;
                        } else if (st.fillColor != null) {
                            color = st.fillColor;
                        }
                        if (color != null) {
                            graphics.setColor(color);
                        } else {
                            graphics.setColor(Color.BLACK);
                        }
                    }
                    if (item.style.x != null) {
                        xpos = item.style.x.floatValue();
                    }
                    if (item.style.y != null) {
                        ypos = item.style.y.floatValue();
                    }
                    String textAnchor = "start";
                    if (item.style.textAnchor != null) {
                        textAnchor = item.style.textAnchor;
                    } else if (this.currentText.style.textAnchor != null) {
                        textAnchor = this.currentText.style.textAnchor;
                    } else if (st.textAnchor != null) {
                        textAnchor = st.textAnchor;
                    }
                    String fontStyle = null;
                    if (item.style.fontStyle != null) {
                        fontStyle = item.style.fontStyle;
                    } else if (this.currentText.style.fontStyle != null) {
                        fontStyle = this.currentText.style.fontStyle;
                    } else if (st.fontStyle != null) {
                        fontStyle = st.fontStyle;
                    }
                    String fontWeight = null;
                    if (item.style.fontWeight != null) {
                        fontWeight = item.style.fontWeight;
                    } else if (this.currentText.style.fontWeight != null) {
                        fontWeight = this.currentText.style.fontWeight;
                    } else if (st.fontWeight != null) {
                        fontWeight = st.fontWeight;
                    }
                    String fontFamily = null;
                    if (item.style.fontFamily != null) {
                        fontFamily = item.style.fontFamily;
                    } else if (this.currentText.style.fontFamily != null) {
                        fontFamily = this.currentText.style.fontFamily;
                    } else if (st.fontFamily != null) {
                        fontFamily = st.fontFamily;
                    }
                    Float fontSize = null;
                    if (item.style.fontSize != null) {
                        fontSize = item.style.fontSize;
                    } else if (this.currentText.style.fontSize != null) {
                        fontSize = this.currentText.style.fontSize;
                    } else if (st.fontSize != null) {
                        fontSize = st.fontSize;
                    }

                    // Hard-coded positioning for quick measure
                    if (measureOnly) {
                        // Measure mode sizes each chunk at 10 units per character. Example: abc at
                        // x 5 records a box from x 5 with width 30 and moves the pen to 35.
                        int w = item.text == null ? 0 : item.text.length();
                        includeRect(new Rectangle2D.Float(xpos, ypos, w * 10, ypos));
                        xpos += w * 10;
                        continue;
                    }

                    // applyFont sets the chunk's resolved font on graphics and returns the metrics
                    // used to measure it.
                    FontMetrics metrics = textMeasurer.applyFont(graphics,
                        fontFamily, fontSize, fontStyle, fontWeight, item.text, measureOnly);

                    // If no text, continue to the next element in the TSpan
                    if (item.text == null) {
                        continue;
                    }

                    int w = metrics.stringWidth(item.text);
                    float xadjust = item.style.dx == null ? 0
                            : item.style.dx.floatValue();
                    int wadjust = 0;
                    // middle shifts left by half the width (integer division) and halves dx; end
                    // shifts by the full width and ignores dx. Example: width 60, dx 10, middle
                    // draws at xpos + 5 - 30.
                    if ("middle".equalsIgnoreCase(textAnchor)) {
                        wadjust = w / 2;
                        xadjust /= 2f;
                    } else if ("end".equalsIgnoreCase(textAnchor)) {
                        wadjust = w;
                        xadjust = 0f;
                    }
                    float drawX = xpos + xadjust - wadjust;
                    // dy accumulates across chunks and never resets within the element: two chunks
                    // each with dy 10 put the second 20 below ypos.
                    if (item.style.dy != null) {
                        yadjust += item.style.dy.floatValue();
                    }
                    graphics.drawString(item.text, drawX, ypos + yadjust);

                    // The pen advances by the measured width only; dx does not carry over to the
                    // next chunk.
                    xpos += w;
                }

                // Restores the transform the text start tag applied, balancing its transform flag.
                if (((Boolean) transformFlags.pop()).booleanValue()) {
                    popTransform();
                }
            }
        } else if (localName.equals("linearGradient")) {
            // In measure mode no gradient was created, so there is nothing to register.
            if (measureOnly) {
                return;
            }
            // Gradients without an id are dropped. An href is resolved through gradientIndex, so
            // only gradients that ended earlier can be referenced; the result of mergeInto
            // replaces the current gradient, and both maps then receive it.
            if (currentGradient.id != null) {
                if (currentGradient.href != null) {
                    Gradient ref = (Gradient) definitions.gradientIndex.get(currentGradient.href);
                    if (ref != null) {
                        currentGradient = ref.mergeInto(currentGradient);
                    }
                }
                definitions.gradients.put(currentGradient.id, currentGradient);
                definitions.gradientIndex.put(currentGradient.id, currentGradient);
            }
        } else if (localName.equals("radialGradient")) {
            if (measureOnly) {
                return;
            }
            if (currentGradient.id != null) {
                if (currentGradient.href != null) {
                    Gradient ref = (Gradient) definitions.gradientIndex.get(currentGradient.href);
                    if (ref != null) {
                        currentGradient = ref.mergeInto(currentGradient);
                    }
                }
                definitions.gradients.put(currentGradient.id, currentGradient);
                definitions.gradientIndex.put(currentGradient.id, currentGradient);
            }
        } else if (localName.equals("title") || localName.equals("desc")
            || localName.equals("metadata")) {
            inMetadata = false;
        } else if (localName.equals("style")) {
            // The stylesheet joins the resolver for elements started after this point; elements
            // already drawn keep their styles.
            inStyleElement = false;
            try {
                StyleSheet ss = cssParser.parseReader(
                        new StringReader(this.styleText));
                if (ss != null) {
                    stylesheets.add(ss);
                }
              cssEngine.addStyleSheet(ss, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localName.equals("pattern")) {
            inPattern = false;
        } else if (localName.equals("g")) {
            // Any g end leaves bounds mode, including a g nested inside the bounds group.
            if (this.boundsMode) {
                this.boundsMode = false;
            }
            // The hidden flag clears when the group that started hiding closes.
            if (inHiddenGroup) {
                hiddenDepth--;
                if (hiddenDepth == 0) {
                    inHiddenGroup = false;
                }
            }
            // Balances the style state and transform flag that every g start pushes.
            StyleState oldState = (StyleState) styleStack.pop();
            if (((Boolean) transformFlags.pop()).booleanValue()) {
                popTransform();
            }
            if (measureOnly) {
                return;
            }
        }
        // Only the most recent clip is checked; it is removed when this element's name and depth
        // equal the id set by applyClipPath, leaving graphics unclipped.
        if (!measureOnly) {
            if (graphics != null && !clipStack.isEmpty()) {
                // Clear out the current clip shape
                ClipShape clip = (ClipShape) clipStack.peek();
                if (clip != null && (localName + depth).equals(clip.getClipId())) {
                    graphics.setClip(null);
                    clipStack.pop();
                }
                activeClip = clip;
            }
        }
    }

    /**
     * Writes one start or end tag followed by a newline; attributes are written by local name with
     * escaped values. Example: a start tag for rect with x 1 becomes an opening rect tag carrying
     * x="1".
     */
    private void appendTag(StringBuffer buf, boolean opening, String localName,
            Attributes attrs) {
        buf.append("<");
        buf.append(opening ? "" : "/").append(localName);
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                String aname = attrs.getLocalName(i);
                String val = escapeXml(attrs.getValue(i));
                buf.append(" ").append(aname).append("=\"").append(val).append(
                        "\"");
            }
        }
        buf.append(">\n");
    }

    // Escapes markup characters so that buffered content parses back unchanged
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * SVG namespace URI handed to the CSS resolver for every element.
     */
    private static String svgNamespace() {
        return "http://www.w3.org/2000/svg";
    }

    /**
     * Per-document registries filled during parsing and readable by callers afterwards; clipPaths
     * maps an id to its ClipShape.
     */
    public static class Definitions {

        public HashMap clipPaths = new HashMap();

        /**
         * The gradients defined in the current SVG document.
         */
        public HashMap gradients = new HashMap();

        /**
         * Gradients by id, used to resolve references between gradients.
         */
        public HashMap gradientIndex = new HashMap();
    }

    /**
     * Only popTransform reads this flag.
     */
    public void setIgnoreTransforms(boolean ignoreTransforms) {
        this.ignoreTransforms = ignoreTransforms;
    }
}
