/*
 * Lays out and paints HTML form controls (a text area, a multi-row list or a drop-down list) as
 * one box, including as plain text or as PDF form fields. The document builder feeds text and
 * option entries in through addOption, each becoming a SelectOption. The size getters and paint
 * call computeLayout whenever initialized is false. computeLayout picks the control type from the
 * context and the size attribute, then sets width and height. paint draws the frame, the option
 * text and the arrow column, or registers an interactive field when PDF form generation is on.
 * substituteVariables rewrites $[key] placeholders in every option before painting.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.wellarel.font.FontInfo;
import org.wellarel.html.doc.bidi.BidiText;
import org.wellarel.html.doc.view.ImageLoader;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfGraphics;
import org.wellarel.pd4ml.pdf.PdfPageSink;
import org.wellarel.pd4ml.pdf.PdfStrings;

public class SelectElement extends Box {

    /**
     * Checked by every size getter and by paint; while it is false, each of those calls runs
     * computeLayout first.
     */
    private boolean initialized = false;
    // 7 = textarea, 8 = multi-row list, 9 = drop-down list
    private int controlType;
    /**
     * Holds SelectOption objects in insertion order. For a text area each entry is one piece of
     * text, and a lone "\n" entry marks a line break.
     */
    private List options = new ArrayList();
    /**
     * Instance initializers run after the Box constructor returns, so the attribute is already
     * readable here; it stays null when the tag has no name until setDefaultName fills it.
     */
    private String name = getAttribute("name", (String) null, false);
    /**
     * Loaded from the render context's data cache on first paint and then reused, so each image is
     * fetched at most once per element.
     */
    private ImageLoader arrowUpImage;
    private ImageLoader arrowDownImage;
    /**
     * Index 0 is the up arrow and index 1 the down arrow; paint prefixes each with "java:" before
     * asking the data cache for it.
     */
    public static final String[] ARROW_IMAGE_PATHS = new String[]{
        "/resources/icons/arrow-up.gif",
        "/resources/icons/arrow-dn.gif",};

    public SelectElement(Element node, HashMap attributes,
                         DisplayType display, Document doc,
                         BoxContext ctx) {
        super(node, attributes, display, doc, ctx);
    }

    public String toString() {
        return new StringBuffer("InputElement(").
                append(getContext()).
                append(") ").
                append(description).toString();
    }

    /**
     * Adds the four margins to the base height that computeLayout sets.
     */
    public int getHeight() {
        if (!initialized) {
            computeLayout();
        }
        return getBaseHeight() +
                getTopMargin() + getBottomMargin() +
                getLeftMargin() + getRightMargin();
    }

    /**
     * Adds the four paddings to the base width that computeLayout sets.
     */
    public int getWidth() {
        if (!initialized) {
            computeLayout();
        }
        return getBaseWidth() + getPaddingLeft() + getPaddingRight() +
                getPaddingTop() + getPaddingBottom();
    }

    /**
     * Places the baseline one font descent above the bottom of the base height, shifted by the top
     * and left margins.
     */
    public int getBaseline() {
        if (!initialized) {
            computeLayout();
        }
        return getTopMargin() + getLeftMargin() +
                getBaseHeight() - fontInfo.getDescent();
    }

    /**
     * Sets the control type, the title and the base size, then hands the box to finishLayout. An
     * explicit width or height attribute wins over the derived size.
     */
    private void computeLayout() {
        getCellHeight();

        // A select with a size below 1 matches neither branch, so controlType keeps its previous
        // value and no case of the size switches applies.
        if (getContext() == TEXTAREA_TYPE) {
            controlType = 7;
        } else if (getContext() == SELECT_TYPE) {
            int size = getIntAttribute("size", 1, false);
            if (size == 1) {
                controlType = 9;
            } else if (size > 1) {
                controlType = 8;
            }
        }
        // The title is all option texts joined with no separator, e.g. options "Red" and "Blue"
        // give "RedBlue".
        String title = "";
        for (Iterator it = options.iterator(); it.hasNext(); ) {
            SelectOption option = (SelectOption) it.next();
            title += option.getText();
        }
        setTitle(title);
        // Width is derived only when nothing has set it yet, such as an earlier
        // applyWidthAttribute call.
        if (getBaseWidth() <= 0) {
            int specWidth = getIntAttributeOrDefault("width", -1);
            if (specWidth >= 0) {
                setWidth(specWidth);
            } else {
                switch (controlType) {
                    case 7:
                        // Only a text area whose overflow is "hidden" drops the 17 pixels,
                        // matching paint, which skips the arrow column exactly when it clips a
                        // text area.
                        boolean overflowHidden = false;
                        if (getContext() == TEXTAREA_TYPE) {
                            String overflowAttr = "overflow";
                            String attribValue = getAttribute(overflowAttr, "visible", false);
                            overflowHidden = "hidden".equalsIgnoreCase(attribValue);
                        }
                        // Width is cols times the width of "A", plus 17 for the arrow column
                        // unless overflow is hidden, plus 5. With cols 20 and "A" 7 pixels wide:
                        // 140 + 17 + 5 = 162, or 145 when hidden.
                        int cols = getIntAttributeOrDefault("cols", 20);
                        setWidth((int) (fontInfo.charWidth("A") * cols) +
                                (overflowHidden ? 0 : 17) +
                                5);
                        break;
                    case 8:
                    case 9:
                        // Lists are as wide as their widest option (at least 10, see
                        // getMaxOptionWidth) plus the same 17 + 5. A widest option of 80 gives
                        // 102.
                        setWidth(getMaxOptionWidth() + 17 + 5);
                        break;
                    default:
                        break;
                }
            }
        }

        int specHeight = getIntAttributeOrDefault("height", -1);
        if (specHeight >= 0) {
            setHeight(specHeight);
        } else {
            int lineHeight = getLineHeight();
            switch (controlType) {
                case 7:
                    // Rows default to 2. With a line height of 16: 2 * 16 + 2 = 34, raised to the
                    // 38 minimum; 4 rows give 66.
                    int rows = getIntAttribute("rows", 2, false);
                    int minH = 38;
                    setHeight(Math.max(minH, lineHeight * rows + 2));
                    break;
                case 8:
                    // Same rule with the size attribute as the row count: size 3 at line height 16
                    // gives 50.
                    int size = getIntAttribute("size", 1, false);
                    int minHeight = 38;
                    setHeight(Math.max(minHeight, lineHeight * size + 2));
                    break;
                case 9:
                    // A drop-down is one fixed-height row, whatever the font.
                    setHeight(19);
                    break;
                default:
                    break;
            }
        }

        finishLayout(this, true);
    }

    /*
     * Paints the control as bracketed plain text; selected list options are marked with '*'.
     */
    public void paintText(int x, int y, Rectangle clip, Graphics g) {
        // A Courier New font is sized to the cell height, so the plain-text form renders in a
        // fixed-pitch face.
        Font font = new Font("Courier New", Font.PLAIN, getCellHeight());
        switch (controlType) {
            case 7:
                String txt0 = "[";
                // Text area entries are joined by a literal "\line" marker, "\n" entries are
                // dropped, and the trailing marker is cut, so "ab", "\n", "cd" becomes
                // "[ab\linecd] ".
                for (Iterator it = options.iterator(); it.hasNext(); ) {
                    SelectOption option = (SelectOption) it.next();
                    String text = DeferredNode.escapeText(option.getText(), false, false, false);
                    if ("\n".equals(option.getText())) {
                        continue;
                    }
                    txt0 += text + "\\line";
                }
                if (txt0.endsWith("\\line")) {
                    txt0 = txt0.substring(0, txt0.length() - "\\line".length());
                }
                txt0 += "] ";
                g.setFont(font);
                g.drawString(txt0, x, y);
                break;
            case 8:
            case 9:
                // A selected option is prefixed by '*'. Options "a" and "b" with "b" selected give
                // "[ a\line  *b ] "; if the first option is selected the opening "[ " turns into
                // "[*".
                String txt1 = "[ ";
                boolean first = true;
                for (Iterator it = options.iterator(); it.hasNext(); ) {
                    SelectOption option = (SelectOption) it.next();
                    String text = DeferredNode.escapeText(option.getText(), false, false, false);
                    if (option.isSelected()) {
                        if (first) {
                            txt1 = "[*";
                        } else {
                            txt1 += " *";
                        }
                    } else if (!first) {
                        txt1 += "  ";
                    }
                    txt1 += text + "\\line ";
                    first = false;
                }
                if (txt1.endsWith("\\line ")) {
                    txt1 = txt1.substring(0, txt1.length() - "\\line ".length());
                }
                txt1 += " ] ";

                g.setFont(font);
                g.drawString(txt1, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: layout, PDF text path, background, page-break check, frame, option text,
     * arrow column, then border. The clip and color are restored around the option text.
     */
    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (isHidden()) {
            return;
        }
        if (!initialized) {
            computeLayout();
        }
        // PdfGraphics output gets only the bracketed text from paintText and no frame or border.
        if (g instanceof PdfGraphics) {
            paintText(x, y, clip, g);
            return;
        }
        paintBackground(y, clip, g, 0);

        // With page-break-inside avoid, a control that does not fit the rest of the page forces a
        // break and paints nothing on this pass.
        if (g instanceof PdfPageSink) {
            if (getBaseHeight() > 0 &&
                    "avoid".equalsIgnoreCase(getAttribute("page-break-inside",
                            "auto", false))) {
                if (!((PdfPageSink) g).fitsTheCurrentPage(y + getOffsetY(), getBaseHeight())) {
                    ((PdfPageSink) g).pageBreak(y + getOffsetY());
                    return;
                }
            }
        }

        // The offsets are filled in only while the X offset is not positive, so the first paint
        // fixes them for later paints.
        if (getOffsetX() <= 0) {
            setOffsetY(getPaddingLeft() + getPaddingTop());
            setOffsetX(getTopMargin() + getLeftMargin());
        }
        x += getOffsetX();
        y += getOffsetY();

        x += getContentOffsetX();
        y += getContentOffsetY();

        // Direction 1 paints the control at mirrored coordinates.
        if (getDirection() == 1) {
            x = mirrorX(x);
            y = mirrorY(y);
        }

        // Saved so the clip set for a hidden-overflow text area can be put back just before the
        // border is drawn.
        Shape clippingArea = g.getClip();
        boolean resetClip = false;
        if (getContext() == TEXTAREA_TYPE) {
            String overflowAttr = "overflow";
            String attribValue = getAttribute(overflowAttr, "visible", false);
            if ("hidden".equalsIgnoreCase(attribValue)) {
                g.setClip(x, y, getBaseWidth(), getBaseHeight());
                resetClip = true;
            }
        }
        // resetClip also means "text area with hidden overflow" further down: wrapping then uses
        // the full width and no arrow column is painted.
        paintFrame(x, y, g, getBaseWidth(), null, true);
        int lineHeight = getLineHeight();
        // Vertical offset of the first text baseline inside the box, roughly centering the font in
        // a line. With line height 16 and font height 12: (16 - 12 + 1) / 2 + 12 - 2 = 12.
        int ym = (getLineHeight() - fontHeight + 1) / 2 + fontHeight - 2;

        String disabledAttr = getAttribute("disabled", (String) null, false);
        boolean disabled = false;
        // Any present value other than "false" or "off", including an empty one, counts as
        // disabled; readonly below follows the same rule.
        if (disabledAttr != null && !"false".equalsIgnoreCase(disabledAttr) && !"off".equalsIgnoreCase(disabledAttr)) {
            disabled = true;
        }
        String roAttr = getAttribute("readonly", (String) null, false);
        boolean readOnly = false;
        if (roAttr != null && !"false".equalsIgnoreCase(roAttr) && !"off".equalsIgnoreCase(roAttr)) {
            readOnly = true;
        }

        if (options != null) {
            Color originalColor = g.getColor();
            Shape originalClip = g.getClip();
            // Option text is clipped to the base box so long entries cannot spill over the frame.
            g.setClip(x, y, getBaseWidth(), getBaseHeight());
            if (disabled) {
                g.setColor(java.awt.Color.lightGray);
            } else {
                g.setColor(Color.black);
            }

            // PDF output takes the FontInfo directly; other Graphics get its AWT font derived with
            // the bold and italic flags.
            if (getRenderContext().isPdfGeneration()) {
                ((PD4Device) g).setFont(fontInfo);
            } else {
                Font font = fontInfo.getFont();
                int fontStyle = 0;

                if (fontInfo.isBold()) {
                    fontStyle |= Font.BOLD;

                }
                if (fontInfo.isItalic()) {
                    fontStyle |= Font.ITALIC;
                }

                g.setFont(font.deriveFont(fontStyle));
            }
            // Row index used only by the multi-row list to place the highlight bar of selected
            // options.
            int i = 0;
            switch (controlType) {
                case 7:
                    // Any wrap value outside the four accepted below, such as "off", turns
                    // wrapping off.
                    boolean wrapLines = true;
                    String wrap = getAttribute("wrap", "soft", false);
                    // only these wrap values enable soft wrapping
                    if (!"soft".equalsIgnoreCase(wrap) &&
                            !"hard".equalsIgnoreCase(wrap) &&
                            !"virtual".equalsIgnoreCase(wrap) &&
                            !"physical".equalsIgnoreCase(wrap)) {
                        wrapLines = false;
                    }
                    // A "\n" entry before any text only sets this flag, so a leading line break
                    // does not push the first line down; each later "\n" moves the baseline one
                    // line.
                    boolean startedNewLine = false;
                    for (Iterator it = options.iterator(); it.hasNext(); ) {
                        SelectOption option = (SelectOption) it.next();
                        String text = DeferredNode.escapeText(option.getText(), wrapLines, false, false);
                        if ("\n".equals(option.getText())) {
                            if (!startedNewLine) {
                                startedNewLine = true; //empty line
                            } else {
                                ym += lineHeight;
                            }
                            continue;
                        }
                        // Text lines themselves do not advance ym; the line break entries between
                        // them do.
                        startedNewLine = true;

                        String lineText = reorderBidi(text);
                        // Wrapping runs only when bidi reordering left the text unchanged;
                        // reordered text is drawn as one line.
                        if (wrapLines && lineText != null && lineText.equals(text)) {
                            do {
                                // Each pass draws the longest prefix that fits the base width
                                // minus 18 for the arrow column, or the full width when the area
                                // clips.
                                String fittedText = fontInfo.fitText(lineText,
                                        getBaseWidth() - (resetClip ? 0 : 18));
                                if (getRenderContext().isPdfGeneration()
                                        && FontInfo.needsEncoding(fittedText)) {
                                    fittedText = fontInfo.encode(fittedText);
                                }
                                g.drawString(fittedText, x + 2, y + ym);
                                // Skips the whitespace after the fitted piece so the next line
                                // does not start with a blank.
                                int k = fittedText.length();
                                while (k < lineText.length() && Character.isWhitespace(lineText.charAt(k))) {
                                    k++;
                                }
                                lineText = lineText.substring(k);
                                ym += lineHeight;
                            } while (lineText != null && lineText.length() > 0);
                            // Undoes the advance after the last wrapped piece, keeping the rule
                            // that only line break entries move to the next line.
                            ym -= lineHeight;
                            continue;
                        }
                        if (getRenderContext().isPdfGeneration()
                                && FontInfo.needsEncoding(lineText)) {
                            lineText = fontInfo.encode(lineText);
                        }
                        g.drawString(lineText, x + 2, y + ym);
                    }
                    // In PDF form mode an enabled text area also becomes a form field, with its
                    // value from the first entry only.
                    if (getRenderContext().isPdfGeneration() && getRenderContext().isGenerateForms() && !disabled) {
                        String val = "";
                        if (options != null && !options.isEmpty()) {
                            val = ((SelectOption) options.get(0)).getText();
                        }
                        ((PD4Device) g).addFormElement(7,
                                new Rectangle(x + 1, y + 1, getWidth() - 5, getHeight() - 5),
                                val,
                                name,
                                false,
                                options,
                                false,
                                readOnly,
                                1);
                    }
                    break;
                case 8:
                    // Each option takes one line. Selected rows get a filled bar at y + i *
                    // lineHeight with white text, then the disabled or normal text color is set
                    // back for the next rows.
                    for (Iterator it = options.iterator(); it.hasNext(); ) {
                        SelectOption option = (SelectOption) it.next();
                        if (!option.isSelected()) {
                            String text = DeferredNode.escapeText(option.getText(), false, false, false);
                            if (getRenderContext().isPdfGeneration() && FontInfo.needsEncoding(text)) {
                                text = fontInfo.encode(text);
                            }
                            g.drawString(reorderBidi(text), x + 2, y + ym);
                        } else {
                            if (disabled) {
                                g.setColor(new Color(191, 215, 237)); //background color grayed out
                            } else {
                                g.setColor(new Color(49, 106, 197)); //background color
                            }
                            // The bar starts one pixel in from each side so the frame edges stay
                            // visible.
                            g.fillRect(x + 1, y + i * lineHeight, getBaseWidth() - 2, lineHeight);
                            g.setColor(Color.white);
                            String text = DeferredNode.escapeText(option.getText(), false, false, false);
                            if (getRenderContext().isPdfGeneration() && FontInfo.needsEncoding(text)) {
                                text = fontInfo.encode(text);
                            }
                            g.drawString(reorderBidi(text), x + 2, y + ym);
                            if (disabled) {
                                g.setColor(java.awt.Color.lightGray);
                            } else {
                                g.setColor(Color.black);
                            }
                        }
                        i++;
                        ym += lineHeight;
                    }
                    // Here the size attribute defaults to 4, unlike layout's default of 1;
                    // multiple counts only when it equals "true", ignoring case.
                    if (getRenderContext().isPdfGeneration() && getRenderContext().isGenerateForms() && !disabled) {
                        int size = getIntAttribute("size", 4, false);
                        String multiple = getAttribute("multiple", "false", false);
                        ((PD4Device) g).addFormElement(8,
                                new Rectangle(x + 1, y + 1, getWidth() - 6, getHeight() - 6),
                                null,
                                name,
                                false,
                                options,
                                "true".equalsIgnoreCase(multiple),
                                readOnly,
                                size);
                    }
                    break;
                case 9:
                    // In PDF form mode an enabled drop-down becomes only a form field and no text
                    // is drawn under it.
                    if (getRenderContext().isPdfGeneration() && getRenderContext().isGenerateForms() && !disabled) {
                        ((PD4Device) g).addFormElement(9,
                                new Rectangle(x - 1, y - 1, getWidth() - 2, getHeight() - 2),
                                null,
                                name,
                                false,
                                options,
                                false,
                                readOnly,
                                1);
                    } else {
                        // Without form fields the drop-down shows the first selected option, or
                        // the first option when none is selected; nothing is drawn for an empty
                        // list.
                        boolean selected = false;
                        for (Iterator it = options.iterator(); it.hasNext(); ) {
                            SelectOption option = (SelectOption) it.next();
                            if (option.isSelected()) {
                                selected = true;
                                String text = DeferredNode.escapeText(option.getText(), false, false, false);
                                if (getRenderContext().isPdfGeneration() && FontInfo.needsEncoding(text)) {
                                    text = fontInfo.encode(text);
                                }
                                g.drawString(reorderBidi(text), x + 2, y + ym);
                                break;
                            }
                        }
                        if (!selected) {
                            for (Iterator it = options.iterator(); it.hasNext(); ) {
                                SelectOption option = (SelectOption) it.next();
                                String text = DeferredNode.escapeText(option.getText(), false, false, false);
                                if (getRenderContext().isPdfGeneration() && FontInfo.needsEncoding(text)) {
                                    text = fontInfo.encode(text);
                                }
                                g.drawString(reorderBidi(text), x + 2, y + ym);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            g.setClip(originalClip);
            g.setColor(originalColor);
        }
        // The arrow column is drawn unless the text area clips, or an enabled control has become a
        // PDF form field, which is then left to stand in for it.
        if (!resetClip && (!getRenderContext().isPdfGeneration() || !getRenderContext().isGenerateForms() || disabled)) {

            // Light fill for the 18 pixel column at the right edge of the base box.
            g.setColor(new Color(246, 245, 240));
            g.fillRect(x + getBaseWidth() - 18,
                    y, 18, getBaseHeight());

            // A disabled control keeps the empty column but shows no arrows.
            if (!disabled) {
                // Drop-downs show only the down arrow; text areas and multi-row lists also show
                // the up arrow at the top.
                if (controlType != 9) {
                    if (arrowUpImage == null) {
                        String file = ARROW_IMAGE_PATHS[0];
                        arrowUpImage = getRenderContext().getDataCache().getImage("java:" + file, false);
                    }
                    if (arrowUpImage != null && arrowUpImage.getImage2() != null) {
                        if (g instanceof PD4Device) {
                            ((PD4Device) g).drawImage(arrowUpImage,
                                    x + getBaseWidth() - 18, y,
                                    17, 17);
                        } else {
                            g.drawImage(arrowUpImage.getImage2(), x + getBaseWidth() - 18, y,
                                    17, 17, null);
                        }
                    }
                }
                // The down arrow is placed 18 pixels above the bottom edge so it sits in the lower
                // corner of any height.
                if (arrowDownImage == null) {
                    String file = ARROW_IMAGE_PATHS[1];
                    arrowDownImage = getRenderContext().getDataCache().getImage("java:" + file, false);
                }
                if (arrowDownImage != null && arrowDownImage.getImage2() != null) {
                    if (g instanceof PD4Device) {
                        ((PD4Device) g).drawImage(arrowDownImage,
                                x + getBaseWidth() - 18,
                                y + getBaseHeight() - 18,
                                17, 17);
                    } else {
                        g.drawImage(arrowDownImage.getImage2(), x + getBaseWidth() - 18,
                                y + getBaseHeight() - 18,
                                17, 17, null);
                    }
                }
            }
        }
        if (resetClip) {
            g.setClip(clippingArea);
        }
        // The border is drawn last, after the clip is restored, so it is not cut by the text-area
        // clip.
        paintBorder(x, y, g, getBaseWidth());
    }

    /**
     * Passes the map and binding key to every option; each option skips the work when the key
     * matches its last call.
     */
    public void substituteVariables(Map v, int bindingKey) {
        for (Iterator it = options.iterator(); it.hasNext(); ) {
            SelectOption option = (SelectOption) it.next();
            option.resolveVariables(v, bindingKey);
        }
    }

    /**
     * Starts at 10 so an empty list or one with only empty texts still has a width.
     */
    private int getMaxOptionWidth() {
        int maxWidth = 10;
        for (Iterator it = options.iterator(); it.hasNext(); ) {
            SelectOption option = (SelectOption) it.next();
            maxWidth = Math.max(maxWidth, fontInfo.stringWidth(option.getText()));
        }
        return maxWidth;
    }

    /**
     * Called once per piece of content. For a text area each piece is a new unselected entry with
     * no owner, so line break entries stay separate.
     */
    public void addOption(String optionText, String value, String selected,
                          Element ownerElement) {
        if (getContext() == TEXTAREA_TYPE) {
            SelectOption option = new SelectOption(optionText, value, false, null);
            options.add(option);
            return;
        } else {
            // Any non-null selected value, even an empty one, marks the option selected.
            boolean sel = false;
            if (selected != null) {
                sel = true;
            }
            // Finds the last option already created for the same owner element, so a second piece
            // from the same element extends it instead of adding a row.
            SelectOption existingOption = null;
            for (Iterator it = options.iterator(); it.hasNext(); ) {
                SelectOption option = (SelectOption) it.next();
                if (option.getOwner() == ownerElement) { //null for TEXTAREA
                    existingOption = option;
                }
            }
            // Only a new option takes the selected flag; text added to an existing one, joined by
            // a space, leaves its flag unchanged, and empty text adds nothing.
            if (existingOption == null) {
                SelectOption option = new SelectOption(optionText, value, sel, ownerElement);
                options.add(option);
            } else if (!"".equals(optionText)) {
                existingOption.appendText(optionText);
            }
        }
    }

    /**
     * A width attribute is resolved against the available layout width, and only a non-negative
     * result replaces the current width.
     */
    public void applyWidthAttribute(LayoutContext lc, int width0) {
        if (hasAttribute("width") != null) {
            int w = getIntAttributeClamped("width", lc.getAvailableWidth(),
                    -1);
            if (w >= 0) {
                setWidth(w);
            }
        }
    }

    /**
     * Always stores the default, but it becomes the field name only when no name attribute was
     * read at construction.
     */
    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
        if (this.name == null) {
            this.name = defaultName;
        }
    }

    /**
     * One entry of the control: display text, submitted value, selection flag, and the element it
     * came from.
     */
    public static class SelectOption {
        private String text;
        private String originalText;
        private String value;
        private Element owner;
        private boolean selected;
        /**
         * Binding key of the last substitution; -1 means none has run yet.
         */
        private int lastBindingKey = -1;
        /**
         * True when no value was given, so the value follows the text through appends and
         * substitutions.
         */
        private boolean valueFromText = false;

        /**
         * Null text becomes an empty string. Null value switches on valueFromText and takes the
         * text argument as given.
         */
        public SelectOption(String text, String value, boolean selected,
                            Element owner) {
            this.text = text;
            this.value = value;
            this.selected = selected;
            this.owner = owner;
            if (text == null) {
                this.text = "";
            }
            if (value == null) {
                this.valueFromText = true;
                this.value = text;
            }
        }

        /**
         * Pieces are joined with one space, e.g. "New" then "York" gives "New York".
         */
        public void appendText(String text) {
            if (this.text == null) {
                this.text = text;
            } else {
                this.text += " " + text;
            }
            if (this.valueFromText) {
                this.value = this.text;
            }
        }

        /**
         * Substitution always starts again from the text captured on the first call, so a new
         * binding key replaces earlier results rather than stacking on them. With originalText
         * "Qty $[n]" and {n: "5"} the text becomes "Qty 5".
         */
        public void resolveVariables(Map v, int bindingKey) {
            if (this.originalText == null) {
                this.originalText = text;
            }
            // A repeated key leaves the text as it is, skipping the pass over the map.
            if (bindingKey != this.lastBindingKey) {
                String result = this.originalText;
                for (Iterator it1 = v.keySet().iterator(); it1.hasNext(); ) {
                    String key = (String) it1.next();
                    String val = (String) v.get(key);
                    result = PdfStrings.replaceText(result, "$[" + key +
                            "]", val);
                }
                this.text = result;
                this.lastBindingKey = bindingKey;
            }
            if (this.valueFromText) {
                this.value = this.text;
            }
        }

        public Element getOwner() {
            return owner;
        }


        public String getText() {
            return text;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Null or empty text, or a context with Arabic conversion disabled, is returned as is;
     * otherwise the text comes back in visual order from BidiText.
     */
    private String reorderBidi(String val) {
        if (val != null && val.length() >= 1) {
            if (!getRenderContext().disableArabicConversion()) {
                BidiText bidiText = new BidiText(val, this.isVisible());
                return (bidiText.getReordered());
            }
        }

        return val;
    }
}
