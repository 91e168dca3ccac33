package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.wellarel.font.FontInfo;
import org.wellarel.html.doc.bidi.BidiConverter;
import org.wellarel.html.doc.view.ImageResource;
import org.wellarel.html.parser.ParserUtil;
import org.wellarel.html.util.PageArea;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PageSink;
import org.wellarel.pd4ml.pdf.PdfTextUtil;
import org.wellarel.pd4ml.pdf.TextSink;

/**
 * Represents HTML input form element.
 *
 */
public class InputElement extends HtmlElement {

    private boolean initialized = false;

    private int inputType;
    private String value;

    private String originalValue;
    private int substitutionState = -1;

    private String fieldName = getAttribute("name", (String)null, false);

    private ImageResource image;

    private String label;

    protected String elementId;

    public static final String[] iconPaths = {
        "/resources/icons/cb-on.gif",
        "/resources/icons/cb-off.gif",
        "/resources/icons/cb-on-g.gif",
        "/resources/icons/cb-off-g.gif",
        "/resources/icons/rb-on.gif",
        "/resources/icons/rb-off.gif",
        "/resources/icons/rb-on-g.gif",
        "/resources/icons/rb-off-g.gif",
        "/resources/icons/arrow-up.gif",
        "/resources/icons/arrow-dn.gif"
    };

    public InputElement(ElementTag tag,
                        HashMap attributes,
                        StyleSet style,
                        Document document,
                        ElementContext context) {
        super(tag, attributes, style, document, context);
    }


    public String toString() {
        return "InputElement(" + getTagType() + ") " + layoutInfo;
    }


    public int computeHeight() {
        if (!initialized) {
            initFromAttributes();
        }

        return getContentHeight() +
                getMarginTop() + getMarginBottom() + getBorderTop() +
                getBorderBottom();
    }

    public int computeWidth() {
        if (!initialized) {
            initFromAttributes();
        }

        return getContentWidth() +
                getMarginLeft() + getMarginRight() + getBorderLeft() + getBorderRight();
    }

    public int computeBaseline() {
        if (!initialized) {
            initFromAttributes();
        }
        if (isTextual()) {
            // Text sits between the ascent and the line box, which is 1.17 times the font size.
            // For example, an ascent of 10 and a fontSize of 12 gives (10+14)/2 = 12 below the
            // border.
            return getMarginTop() + getBorderTop() + (fontInfo.getAscent() + (int)(fontSize * 1.17)) / 2;
        }
        // Non-textual inputs use the full outer height as the baseline, which puts them on the
        // bottom edge.
        return getContentHeight() +
                getMarginTop() + getMarginBottom() + getBorderTop() +
                getBorderBottom();

    }


    /**
     * An explicit width attribute overrides the width from the base measurement. It is resolved
     * against the available width, so percentages work. A negative result is ignored.
     */
    public void measure(PageArea pageArea, int level) {
        super.measure(pageArea, level);
        if (getRawAttribute("width") != null) {
            int width = getLengthAttribute("width", pageArea.getAvailableWidth(), -1);
            if (width >= 0) {
            	setContentWidth(width);
            }
        }
    }



    /**
     * Lazily sets inputType, content size and value from the attributes. It runs once, on the
     * first of computeHeight, computeWidth, computeBaseline or paint. Every exit path sets
     * initialized. Hidden inputs still continue so that value is read.
     */
    private void initFromAttributes() {

        // Anchor placeholders collapse to a 1x1 box by default and use inputType 6. They never
        // reach the value, text or registration steps below.
        if (getTagType() == TAG_ANCHOR) {
        	setContentWidth(getIntAttribute("width", 1, false));
        	setContentHeight(getIntAttribute("height", 1, false));
            inputType = 6;
            setCollapsed(true);
            initialized = true;
            return;
        }
        // An absent or unrecognised type leaves inputType at 0, which is drawn as a text field.
        String type = getAttributeOrDefault("type", null);

        if (type != null) {
            if ("submit".equalsIgnoreCase(type)) {
                inputType = 1;
            } else if ("button".equals(type)) {
                inputType = 1;
            } else if ("reset".equalsIgnoreCase(type)) {
                inputType = 12;
            } else if ("hidden".equalsIgnoreCase(type)) {
                inputType = 2;
            } else if ("password".equalsIgnoreCase(type)) {
                inputType = 5;
            } else if ("radio".equalsIgnoreCase(type)) {
                inputType = 3;
            } else if ("checkbox".equalsIgnoreCase(type)) {
                inputType = 4;
            } else if ("signature".equalsIgnoreCase(type)) {
                inputType = 14;
            }
        }



        // Hidden fields get a zero-size box with no margins, borders or paddings. There is no
        // return here, so value is still read and normalized further down.
        if (inputType == 2) {
        	setContentHeight(0);
        	setContentWidth(0);
            resetMargins();
            resetBorders();
            resetPaddings();
            initialized = true;
        }
        // Radio buttons and checkboxes default to a 17x17 box and return before value is read.
        // Their form value is fetched again from the attribute in paint.
        if (inputType == 3 || inputType == 4) {
        	setContentWidth(getIntAttribute("width", 17, false));
        	setContentHeight(getIntAttribute("height", 17, false));
            resetMargins();
            resetBorders();
            resetPaddings();
            initialized = true;
            return;
        }


        value = getAttribute("value","", false);

        value = ParserUtil.normalizeValue(value);
        if (value != null && value.length() > 0 ) {
        	// Passwords are masked unless they become real PDF form fields. In that case the true
        	// value is kept for the field. The on-page text is still masked in paint.
        	if (inputType == 5 &&
                (!getSettings().isPdfGeneration() ||
                 !getSettings().isGenerateForms())) {
                // hide password value
        		value = maskedValue();
        	} else if (!getSettings().disableArabicConversion()) {
                BidiConverter converter = new BidiConverter(value, getDirection());
            	value = converter.convert();
            }
        }

        // Hidden fields stop here with value set. They are not given text, a size or a
        // registration.
        if (inputType == 2) {
            return;
        }

        setText(value);


		int n = getIntAttributeOrDefault("width", -1);
        if (n >= 0) {
        	setContentWidth(n);
        } else {
            switch (inputType) {

                case 0: // Default
                case 14: // signature
                case 5: // password
                    int size = getIntAttributeOrDefault("size", 20);
                    // Width is half the 'W' width per character, plus 3 characters of slack and 6
                    // px. For example, with size 20 and a 'W' of 10 px: 10/2*(20+3)+6 = 121 px.
                    // The integer division truncates an odd 'W' width first.
                    int pix = fontInfo.charWidth('W');
                    // A size of 0 or less is clamped to 1, so the box never collapses below about
                    // 4 characters.
                    size = Math.max(1, size);
                	setContentWidth(pix / 2 * (size + 3) + 6);
                	break;

                case 1: // button
                case 12: // reset
                    // The four trailing spaces add padding around the caption. Note that value may
                    // be null here, and the concatenation would then measure "null    ".
                    n = fontInfo.stringWidth(value + "    ");
                    if (n >= 0) {
                    	setContentWidth(n);
                    }
                    break;

                default:
                    break;
            }
        }
        n = getIntAttributeOrDefault("height", -1);
        if (n >= 0) {
        	setContentHeight(n);
        } else {
            // The height is one line plus 2 px, and is applied only when the line height is known
            // (non-negative).
            int h = getLineHeight();
            if (h >= 0) {
            	setContentHeight(2 + h);
            }
        }

        registerElement(this, true);
        initialized = true;
    }


    /**
     * Returns one bullet per character of value. value must be non-null.
     */
    private String maskedValue() {
        String s = "";
        for (int i = 0; i < value.length(); i++) {
            s += "\u2022";
        }
        return s;
    }

    public boolean isRadioOrCheckbox() {
        return (inputType == 3 || inputType == 4);
    }

    public boolean isTextual() {
        return
            inputType == 5 || inputType == 0 || inputType == 1 || inputType == 12;
    }

    /**
     * Text-only output for PageSink. It emits ASCII-art widgets with inline style codes such as
     * \bullet and \b1/\b0 instead of images. Anchors only register their name and target.
     */
    public void drawPlaceholder(int n, int n2, Rectangle rectangle, Graphics graphics) {
        if (getTagType() == TAG_ANCHOR) {
            String id = getAnchorName();
            if (id != null) {
                ((PageSink)graphics).addAnchorName(id);
                ((PageSink)graphics).addAnchorTarget(id);
            }
            return;
        }
        Font font = new Font("Courier New", 0, getFontPointSize());
        if (isRadioOrCheckbox()) {
            String checked = getAttribute("checked", (String)null, false);
            String out = "";
            if (inputType == 3) { // radio
                out = "(";
                out += (checked != null ? "\\bullet" : " ");
                out += ") ";
            } else if (inputType == 4) { // checkbox
                out = "[";
                out += (checked != null ? "x" : " ");
                out += "] ";
            }
            graphics.setFont(font);
            graphics.drawString(out, n, n2);
            return;
        }

        if (inputType == 1 || inputType == 12) { // submit and reset
            String out = " \\b1[ " + value;
            out += " ]\\b0 ";
            graphics.setFont(font);
            graphics.drawString(out, n, n2);
            return;
        }

        // rest - text fields
        String out = value;
        int size = getIntAttributeOrDefault("size", -1);
        // An empty field is drawn as a blank, and its padding is capped at 20 columns so that
        // large size values do not produce very wide brackets.
        if (out == null || out.length() == 0) {
            out = " ";
            if (size > 20) {
                size = 20;
            }
        }

        if (inputType == 5) {
            String dot = "\\bullet";
            String s = "";
            int i;
            for (i = 0; i < out.length(); i++) {
                s += dot;
            }
            if (size > 0 ) {
                if (size > i) {
                    // The password padding runs to size+1, one column more than the plain-text
                    // branch. This keeps the two widths comparable with the dots.
                    for (; i < size+1; i++) {
                        s += " ";
                    }
                }
            }
            out = s;
        } else {
            if (size > 0 ) {
                int i = out.length();
                if (size > i) {
                    for (; i < size; i++) {
                        out += " ";
                    }
                }
            }
        }
        out = "[" + out + "] ";
        graphics.setFont(font);
        graphics.drawString(out, n, n2);
    }

    public void paint(int n, int n2, Rectangle rectangle, Graphics graphics) {
        if (isInvisible()) {
            return;
        }
        if (!initialized) {
            initFromAttributes();
        }

        // Hidden inputs draw nothing. In form PDFs they become a 1x1 form field that carries value
        // under fieldName.
        if (inputType == 2) { // hidden
        	n += getOffsetX();
        	n2 += getOffsetY();
            if (getSettings().isPdfGeneration()
                    && getSettings().isGenerateForms()) {
                ((PD4Device)graphics).addFormElement(
                    0,
                    new Rectangle(n, n2, 1, 1),
                    value,
                    fieldName,
                    false,
                    null,
                    false, true, 0);
            }
            return;
        }

        // Text sinks get the placeholder rendering and skip every graphic step below.
        if (graphics instanceof PageSink) {
            drawPlaceholder(n, n2, rectangle, graphics);
            return;
        }

        preparePaint(n2, rectangle, graphics, 0);
        
        // With page-break-inside:avoid, an input that does not fit is pushed to the next page.
        // Nothing is drawn on this pass.
        if (graphics instanceof TextSink
                && getContentHeight() > 0
                && "avoid".equalsIgnoreCase(getAttribute("page-break-inside", "auto", false))) {
            if (!((TextSink)graphics).fitsTheCurrentPage(n2 + getOffsetY(), getContentHeight())) {
                ((TextSink)graphics).pageBreak(n2 + getOffsetY());
                return;
            }
        }

        // The offset is set from margin plus border only when no positive offset was already
        // stored, so a preset X offset is kept.
        if (getOffsetX() <= 0) {
            setOffsetX(getMarginLeft() + getBorderLeft());
            setOffsetY(getMarginTop() + getBorderTop());
        }

        n += getOffsetX();
        n2 += getOffsetY();

        int boxX = n + getPaddingLeft();
        int boxY = n2 + getPaddingTop();
        // Position mode 1 maps the box through translateX/translateY before any drawing or field
        // placement.
        if (getPositionMode() == 1) {
            boxX = translateX(boxX);
            boxY = translateY(boxY);
        }

        if (getTagType() == TAG_ANCHOR) {
            if (getSettings().isPdfGeneration()) {
                String id = getAnchorName();
                if (id != null) {
                    ((PD4Device)graphics).addDestination(boxY - getLineHeight(), id);
                    if (getSettings().isGenerateBookmarksFromAnchors()) {
                        String title = getAttribute("pd4ml-anchor-title", (String)null, false);
                        if (title == null) {
                            title = id;
                        }
                        ((PD4Device)graphics).addBookmark(boxY - getLineHeight(), id, title);
                    }
                }
            }
            return;
        }

        String disabl =  getAttribute("disabled", (String)null, false);

        // Any value other than "false" or "off", including an empty string, counts as disabled.
        // The same rule applies to readonly.
        final boolean disabled = disabl != null && ! "false".equalsIgnoreCase(disabl) && ! "off".equalsIgnoreCase(disabl);
        final String checked = getAttribute("checked", (String)null, false);

        boolean readOnly = false;
        String readonly =  getAttribute("readonly", (String)null, false);
        readOnly = readonly != null && ! "false".equalsIgnoreCase(readonly) && ! "off".equalsIgnoreCase(readonly);

        if (isRadioOrCheckbox()) {
            String file = "";
            if (inputType == 3) { // radio
                file += "rb-";
            } else if (inputType == 4) { // checkbox
                file += "cb-";
            }

            // For an enabled form field, both the on and off appearance images are registered. The
            // PDF field switches between them, so no static image is drawn here. The image field
            // ends up holding the "off" image.
            if (getSettings().isPdfGeneration()
                    &&
                getSettings().isGenerateForms()
                    && ! disabled) {

                if (inputType == 3 || inputType == 4) {
                    String fn  = "/resources/icons/" + file + "on-big.gif";
                    image = getSettings().getDataCache().getImage("java:" + fn, false);
                    if (image != null && image.getImage() != null) {
                        ((PD4Device) graphics).registerImage(image.getImage(), getBoxWidth(), getBoxHeight(), inputType == 3, true,  fn);
                    }

                    fn  = "/resources/icons/" + file + "off-big.gif";
                    image =  getSettings().getDataCache().getImage("java:" + fn, false);
                    if (image != null && image.getImage() != null) {
                        ((PD4Device) graphics).registerImage(image.getImage(), getBoxWidth(), getBoxHeight(), inputType == 3, false,  fn);
                    }
                }

            } else {

                // The icon name is built as rb|cb, then on|off, then optionally -big for PDF and
                // -g when disabled. For example, a disabled checked checkbox in a PDF gives
                // cb-on-big-g.gif.
                if (checked != null) {
                    file += "on";
                } else {
                    file += "off";
                }
                if (getSettings().isPdfGeneration()) {
                    file += "-big";
                }
                if (disabl != null && ! "false".equalsIgnoreCase(disabl) && ! "off".equalsIgnoreCase(disabl)) {
                    file += "-g";
                }
                file = "/resources/icons/" +  file + ".gif";

                // The image is cached on the element after the first lookup, so later paints reuse
                // it even if checked or disabled has changed since.
                if (image == null) {
                    image = getSettings().getDataCache().getImage("java:" + file, false);
                }
                if (image != null && image.getImage() != null) {
                    if (graphics instanceof PD4Device) {
                        ((PD4Device) graphics).drawImage(image, boxX, boxY + (inputType == 3 ? 3 : 2), getBoxWidth(), getBoxHeight());
                    } else {
                        graphics.drawImage(image.getImage(), boxX, boxY + (inputType == 3 ? 3 : 2), getBoxWidth(), getBoxHeight(), null);
                    }
                }
                return;
            }
        }

        if (inputType == 1 || inputType == 12) { // submit and reset button

            // Draws a flat button: a light fill, a white top highlight, three bottom shade lines
            // and a dark rounded outline.
            graphics.setColor(new Color(0xf8f8f8));
            graphics.fillRoundRect(boxX, boxY, getContentWidth(), getContentHeight(), 5, 5);
            graphics.setColor(Color.white);
            graphics.fillRoundRect(boxX + 1, boxY + 1, getContentWidth() - 1, 5, 5, 5);

            graphics.setColor(new Color(0xD6D0C5));
            graphics.drawLine(boxX + 1, boxY + getContentHeight() - 1, boxX + getContentWidth() - 1, boxY + getContentHeight() - 1);

            graphics.setColor(new Color(0xE2DFD6));
            graphics.drawLine(boxX + 1, boxY + getContentHeight() - 2, boxX + getContentWidth() - 1, boxY + getContentHeight() - 2);

            graphics.setColor(new Color(0xECEBE6));
            graphics.drawLine(boxX , boxY + getContentHeight() - 3, boxX + getContentWidth(), boxY + getContentHeight() - 3);

            graphics.setColor(new Color(0x003C74));
            graphics.drawRoundRect(boxX, boxY, getContentWidth(), getContentHeight(), 5, 5);

            java.util.ArrayList list = null;
            // Only submit (type 1) carries an action. The list holds the target and then the
            // method, defaulting to GET, and it stays empty when there is no action attribute.
            // Reset passes null.
            if (inputType == 1) {
                list = new ArrayList();
                String target = getAttribute("action", (String)null, false);
                if (target != null) {
                    String strMethod = getAttribute("method", "GET", false);

                    // here goes button action handling
                    list.add(target);
                    list.add(strMethod);

                }
            }

            if (getSettings().isPdfGeneration()
                    && getSettings().isGenerateForms()
                    && ! disabled) {
                ((PD4Device)graphics).addFormElement(
                    inputType,
                    new Rectangle(boxX - 1, boxY - 1, computeWidth(), computeHeight()),
                    value,
                    fieldName,
                    false,
                    list,
                    false, readOnly, 0);
            }

        } else { // textfield
            paintBackground(boxX, boxY, graphics, getContentWidth(), null, true);
            paintBorder(boxX, boxY, graphics, getContentWidth());

            if (getSettings().isPdfGeneration()
                    && getSettings().isGenerateForms()
                    && ! disabled) {
                String val = value;

                if (inputType == 3 || inputType == 4) { // checkbox and radio button
                    val = getAttribute("value", "", false);
                }


                // Text and password fields are inset 1 px and shrunk by 6x5 px, so the widget sits
                // inside the painted border. Other types use the full outer box shifted by 1 px.
                if (inputType == 0 || inputType == 5) {
                    ((PD4Device)graphics).addFormElement(
                        inputType,
                        new Rectangle(boxX + 1, boxY + 1, computeWidth() - 6, computeHeight() - 5),
                        val,
                        fieldName,
                        "true".equalsIgnoreCase(checked) || "on".equalsIgnoreCase(checked) || "undefined".equalsIgnoreCase(checked),
                        null,
                        false, readOnly, 0);
                } else {
                    ((PD4Device)graphics).addFormElement(
                        inputType,
                        new Rectangle(boxX - 1, boxY - 1, computeWidth(), computeHeight()),
                        val,
                        fieldName,
                        "true".equalsIgnoreCase(checked) || "on".equalsIgnoreCase(checked) || "undefined".equalsIgnoreCase(checked),
                        null,
                        false, readOnly, 0);
                }
            }

        }
        // Text is drawn only for buttons and text or password fields. The clip to the content box
        // keeps long values inside it, and the clip and color are restored afterwards.
        if (value != null &&
            (inputType == 1 || inputType == 12 || inputType == 0 || inputType == 5)) {
            Color color = graphics.getColor();
            Shape oldClip = graphics.getClip();
            graphics.setClip(boxX, boxY, getContentWidth(), getContentHeight());

            if (disabled) {
                graphics.setColor(Color.lightGray);
            } else {
                graphics.setColor(Color.black);
            }

            if (getSettings().isPdfGeneration()) {
                ((PD4Device)graphics).setFont(fontInfo);
            } else {
                Font font = fontInfo.getFont();
                int fontStyle = 0;
                if (fontInfo.isBold()) {
                    fontStyle |= Font.BOLD;
                }
                if (fontInfo.isItalic()) {
                    fontStyle |= Font.ITALIC;
                }
                graphics.setFont(font.deriveFont(fontStyle));
            }

            String txt = value;
            if (inputType == 5) {
                // Passwords are always masked when painted, even if value was kept unmasked for
                // the form field.
                txt = maskedValue();
            }
            // Button captions get two leading spaces, which matches the extra width reserved in
            // initFromAttributes.
            txt = (inputType == 1 || inputType == 12 ?"  ":"") + txt;

            int textY = boxY + (fontInfo.getAscent() + (int)(fontSize * 1.17)) / 2;
            int textX;
            if (inputType == 1 || inputType == 12) {
            	textX = boxX;
            } else {
                textX = boxX + 2;
            }

          	String align = getAttribute("text-align", (String)null, false);
          	// Right and center alignment use the measured string width. A string wider than the
          	// box yields an x left of boxX and is clipped.
          	if ("right".equalsIgnoreCase(align)) {
              	int strWidth = fontInfo.stringWidth(txt);
              	textX = boxX + getContentWidth() - strWidth;
            } else if ("center".equalsIgnoreCase(align)) {
                int strWidth = fontInfo.stringWidth(txt);
                textX = boxX + (getContentWidth() - strWidth)/2;
            }

            if (getSettings().isPdfGeneration()) {
                // Whether to encode is decided from value, but the text that gets encoded is txt,
                // which may be masked or space-prefixed.
                if (FontInfo.needsEncoding(value)) {
                    txt = fontInfo.encodeText(txt);
                }
            }
            graphics.drawString(txt, textX, textY);

            graphics.setClip(oldClip);
            graphics.setColor(color);
        }
    }

    /**
     * Applies text substitution for the input elements <code>value</code> attribute.
     *
     * @param substitutions application provided substitutions
     * @param state state captured during rendering
     */
    public void applySubstitutions(Map substitutions, int state) {

        if (originalValue == null) {
            originalValue = value;
        }
        if (state != substitutionState) {
            String text = originalValue;
            for (String key : (Set<String>) substitutions.keySet()) {
                String val = (String)substitutions.get(key);
                text = PdfTextUtil.replace(text, "$[" + key + "]", val);
            }

            value = text;
            substitutionState = state;
        }
    }

	public String getElementId() {
		return elementId;
	}

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * An id also serves as the form field name when there is no name attribute. An existing name
     * is never overwritten.
     */
    public void setElementId(String elementId) {
        this.elementId = elementId;
        if (fieldName == null) {
            fieldName = elementId;
        }
    }
}
