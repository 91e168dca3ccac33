package org.wellarel.svg.parser;

import java.awt.Color;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.wellarel.css.ImportantValue;
import org.wellarel.css.StyleSheetResult;
import org.wellarel.html.doc.css.CssProcessor;

/**
 * The style of one SVG element: CSS declarations (style sheets and the style attribute) first,
 * then the presentation attributes of the element. Lengths are returned in pixels.
 */
public class ElementStyle {

    private Attributes attributes;
    private StyleSheetResult declarations;

    public ElementStyle(Attributes attributes, StyleSheetResult declarations) {
        this.attributes = attributes;
        this.declarations = declarations;
    }

    /**
     * The CSS value of a property, or else the attribute of the same name; null when neither is
     * set.
     */
    public String getProperty(String name) {
        // CSS declarations win over the presentation attribute of the same name; an !important
        // wrapper is unwrapped to its plain value.
        Object value = declarations == null ? null : declarations.get(name);
        if (value instanceof ImportantValue) {
            value = ((ImportantValue) value).getValue();
        }
        if (value != null) {
            return value.toString().trim();
        }
        String attr = getAttribute(name);
        return attr == null ? null : attr.trim();
    }

    /**
     * An attribute of the element; "href" is also found as "xlink:href".
     */
    public String getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        String value = attributes.getValue(name);
        // xlink:href is read only when a plain href is absent, so href wins when both are set.
        if (value == null && "href".equals(name)) {
            value = attributes.getValue("xlink:href");
        }
        return value;
    }

    public String getAttributeOrDefault(String name, String def) {
        String value = getAttribute(name);
        return value == null ? def : value;
    }

    /**
     * The colour of a property: null for none, an unset property and references (url(...));
     * "inherit" takes the fill or stroke of the parent state.
     */
    public Color getColor(String name, StyleState state) {
        String value = getProperty(name);
        // A url(...) paint reference gives null here, so this method only ever yields a solid
        // colour.
        if (value == null || value.length() == 0 || "none".equalsIgnoreCase(value)
                || value.startsWith("url(")) {
            return null;
        }
        if ("inherit".equalsIgnoreCase(value)) {
            if (state == null) {
                return null;
            }
            // Any property other than "stroke" inherits the parent's fill colour.
            return "stroke".equals(name) ? state.strokeColor : state.fillColor;
        }
        if ("currentColor".equalsIgnoreCase(value)) {
            String color = getProperty("color");
            // currentColor falls back to black when color is unset or is itself currentColor.
            value = color == null || "currentColor".equalsIgnoreCase(color) ? "black" : color;
        }
        return parseColor(value);
    }

    static Color parseColor(String value) {
        // Lower-cased so hex digits, "rgb(" and colour names match in any case.
        value = value.trim().toLowerCase();
        if ("transparent".equals(value)) {
            return new Color(0, 0, 0, 0);
        }
        try {
            if (value.startsWith("#")) {
                String hex = value.substring(1);
                if (hex.length() == 3) {
                    // Short form doubles each digit: "#abc" becomes "aabbcc".
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                            + hex.charAt(2) + hex.charAt(2);
                }
                return new Color(Integer.parseInt(hex, 16));
            }
            if (value.startsWith("rgb(") && value.endsWith(")")) {
                StringTokenizer st = new StringTokenizer(value.substring(4, value.length() - 1), ", ");
                int[] c = new int[3];
                for (int i = 0; i < 3; i++) {
                    // Fewer than three components make nextToken throw, which returns null below.
                    String t = st.nextToken();
                    float f = Float.parseFloat(stripUnit(t));
                    if (t.endsWith("%")) {
                        // Percent components scale to 0..255: "50%" gives 127.5, rounded to 128;
                        // results are clamped to 0..255.
                        f = f * 255f / 100f;
                    }
                    c[i] = Math.max(0, Math.min(255, Math.round(f)));
                }
                return new Color(c[0], c[1], c[2]);
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Reached only for values that are neither hex nor rgb(); an unknown name gives null.
        Integer rgb = (Integer) CssProcessor.colorNames.get(value);
        return rgb == null ? null : new Color(rgb.intValue());
    }

    /**
     * A plain number; a percentage gives its fraction (50% = 0.5) and a length its pixels.
     */
    public Float getNumber(String name) {
        return toLength(getProperty(name), null);
    }

    /**
     * Same as getNumber: with no reference size a percentage is a fraction, not pixels.
     */
    public Float getLength(String name) {
        return toLength(getProperty(name), null);
    }

    public Float getLengthOrDefault(String name, Float def) {
        Float value = getLength(name);
        return value == null ? def : value;
    }

    /**
     * A width or height: percentages are taken of the given size, which is also the value when
     * the property is absent.
     */
    public Float getDimension(String name, Float size) {
        Float value = toLength(getProperty(name), size);
        // The size is also returned when the value has no leading number, as with keywords.
        return value == null ? size : value;
    }

    /**
     * A size such as font-size: em and percentages are taken of the given base size (16 when
     * null); keywords give null.
     */
    public Float getSizeAttribute(String name, Float base) {
        // With base null, "1.5em" gives 24 and "50%" gives 8.
        return toLength(getProperty(name), base == null ? new Float(16f) : base);
    }

    public NumberList getNumberList(String name) {
        String value = getProperty(name);
        return value == null ? null : new NumberList(value);
    }

    /**
     * Converts the first number of a value to pixels (90 per inch); a percentage is a fraction
     * when ref is null, otherwise a share of ref. Returns null when there is no number.
     */
    private static Float toLength(String value, Float ref) {
        if (value == null) {
            return null;
        }
        // Only the first token counts: "10 20" gives 10.
        StringTokenizer st = new StringTokenizer(value, " \t\r\n,");
        if (!st.hasMoreTokens()) {
            return null;
        }
        String token = st.nextToken().toLowerCase();
        float f;
        try {
            f = Float.parseFloat(stripUnit(token));
        } catch (NumberFormatException e) {
            return null;
        }
        if (token.endsWith("%")) {
            // "50%" gives 0.5 without ref and 100 with ref 200.
            f = ref == null ? f / 100f : f * ref.floatValue() / 100f;
        } else if (token.endsWith("pt")) {
            // At 90 per inch: pt is 90/72 = 1.25, pc is 12pt = 15, mm is 90/25.4, cm ten times
            // that. px and unknown units keep the number unchanged.
            f *= 1.25f;
        } else if (token.endsWith("pc")) {
            f *= 15f;
        } else if (token.endsWith("mm")) {
            f *= 3.543307f;
        } else if (token.endsWith("cm")) {
            f *= 35.43307f;
        } else if (token.endsWith("in")) {
            f *= 90f;
        } else if (token.endsWith("em")) {
            f *= ref == null ? 16f : ref.floatValue();
        }
        return new Float(f);
    }

    /**
     * The numeric part of a number with an optional unit ("12.5px" gives "12.5").
     */
    static String stripUnit(String token) {
        int end = token.length();
        // A token with no digits becomes empty, and Float.parseFloat then throws
        // NumberFormatException, which callers treat as no number.
        while (end > 0 && !Character.isDigit(token.charAt(end - 1)) && token.charAt(end - 1) != '.') {
            end--;
        }
        return token.substring(0, end);
    }
}
