/*
 * Holds the settings for a page header or footer area: title and page-number templates with their
 * alignments, an HTML template, watermark, page background, first page number, pages to skip, area
 * height, font and color. Most setters store the value and also append one "% key: value" line to
 * a running directive log, which toString returns, so the log records the order of calls. setColor
 * and the page background setters store only. Once an HTML template is set, title and page-number
 * templates are ignored, so those must be set first.
 */
package org.wellarel.pd4ml;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.Serializable;
import java.security.InvalidParameterException;

public class PD4PageMark implements Serializable {

    /**
     * Alignment codes; the alignment setters accept only values from LEFT_ALIGN to RIGHT_ALIGN, 0
     * through 2, and throw on anything else.
     */
    public static final int LEFT_ALIGN = 0;
    public static final int CENTER_ALIGN = 1;
    public static final int RIGHT_ALIGN = 2;

    private int titleAlignment = CENTER_ALIGN;
    private String titleTemplate = null;

    private int pageNumberAlignment = RIGHT_ALIGN;
    private String pageNumberTemplate = null;

    private String htmlTemplate = null;
    private String watermarkUrl = null;
    private Rectangle watermarkBounds = null;
    private int watermarkOpacity = 100;
    private String pageBackgroundImageUrl = null;

    private Color pageBackgroundColor = null;

    private int initialPageNumber = 1;
    private int pagesToSkip = 0;
    private int areaHeight = 12;
    /**
     * Default font; setFont replaces it wholesale, while setFontSize rebuilds it with the same
     * name and style.
     */
    private Font font = new Font("Courier New", Font.PLAIN, 10);
    private Color color = Color.black;

    /**
     * Directive log returned by toString; it starts with a newline and every entry ends with one,
     * so an untouched instance yields just "\n".
     */
    private StringBuffer directives = new StringBuffer("\n");

    public PD4PageMark() {
    }

    /**
     * A null bounds makes the call a no-op, leaving the earlier watermark and log intact. With url
     * "wm.png", bounds (0,0,100,50) and opacity 50 the log gains "% wm: wm.png
     * java.awt.Rectangle[x=0,y=0,width=100,height=50] 50".
     */
    public void setWatermark(String url, Rectangle bounds, int opacity) {
        if (bounds == null) {
            return;
        }
        directives.append("% wm: " + url + " " + bounds.toString() + " " + opacity + "\n");
        watermarkUrl = url;
        watermarkBounds = bounds;
        watermarkOpacity = opacity;
    }

    public Rectangle getWatermarkBounds() {
        return watermarkBounds;
    }

    public int getWatermarkOpacity() {
        return watermarkOpacity;
    }

    public String getWatermarkUrl() {
        return watermarkUrl;
    }

    /**
     * The index argument is ignored here and in the other single-int getters, which return the
     * same field as their no-argument forms.
     */
    public String getWatermarkUrl(int i) {
        return getWatermarkUrl();
    }

    public int getInitialPageNumber() {
        return initialPageNumber;
    }

    public int getPageNumberAlignment() {
        return pageNumberAlignment;
    }

    public String getPageNumberTemplate() {
        return pageNumberTemplate;
    }

    public String getPageNumberTemplate(int i) {
        return getPageNumberTemplate();
    }

    public int getPagesToSkip() {
        return pagesToSkip;
    }

    public int getTitleAlignment() {
        return titleAlignment;
    }

    public String getTitleTemplate() {
        return titleTemplate;
    }

    public String getTitleTemplate(int i) {
        return getTitleTemplate();
    }

    public String getHtmlTemplate() {
        return htmlTemplate;
    }

    public String getHtmlTemplate(int i) {
        return getHtmlTemplate();
    }

    /**
     * Only the template's length is logged, and only when it differs from the current one, so
     * setting the same text twice logs once. Null clears the template without a log entry, after
     * which title and page-number templates are accepted again.
     */
    public void setHtmlTemplate(String template) {
        if ((template != null) && (!template.equals(htmlTemplate))) {
            directives.append("% ht lng: " + template.length() + "\n");
        }
        htmlTemplate = template;
    }

    public void setInitialPageNumber(int pageNumber) {
        directives.append("% init pn: " + pageNumber + "\n");
        initialPageNumber = pageNumber;
    }

    public void setPageNumberAlignment(int alignment) throws InvalidParameterException {
        if (alignment < LEFT_ALIGN || alignment > RIGHT_ALIGN) {
            throw new InvalidParameterException("invalid alignment");
        }
        directives.append("% pn alg: " + alignment + "\n");
        pageNumberAlignment = alignment;
    }

    /**
     * Silently ignored while an HTML template is set; a null template clears the value without a
     * log entry.
     */
    public void setPageNumberTemplate(String template) {
        if (htmlTemplate == null) {
            if (template != null) {
                directives.append("% pn tpl lng: " + template.length() + "\n");
            }
            pageNumberTemplate = template;
        }
    }

    public void setPagesToSkip(int skip) throws InvalidParameterException {
        if (skip < 0) {
            throw new InvalidParameterException("the value should be >= 0");
        }
        directives.append("% skp: " + skip + "\n");
        pagesToSkip = skip;
    }

    public void setTitleAlignment(int alignment) throws InvalidParameterException {
        if (alignment < LEFT_ALIGN || alignment > RIGHT_ALIGN) {
            throw new InvalidParameterException("invalid alignment");
        }
        directives.append("% tt alg: " + alignment + "\n");
        titleAlignment = alignment;
    }

    public void setTitleTemplate(String template) {
        if (htmlTemplate == null) {
            if (template != null) {
                directives.append("% tt tpl lng: " + template.length() + "\n");
            }
            titleTemplate = template;
        }
    }

    public int getAreaHeight() {
        return areaHeight;
    }

    /**
     * -1 is accepted, any smaller height throws.
     */
    public void setAreaHeight(int areaHeight) throws InvalidParameterException {
        if (areaHeight < -1) {
            throw new InvalidParameterException("invalid height");
        }
        directives.append("% hgh: " + areaHeight + "\n");
        this.areaHeight = areaHeight;
    }

    public Color getColor() {
        return color;
    }

    public Font getFont() {
        return font;
    }

    public Font getFont(int i) {
        return getFont();
    }

    public int getFontSize() {
        return font.getSize();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Size 0 is accepted; the font is rebuilt from the current name and style, so a later setFont
     * replaces it entirely.
     */
    public void setFontSize(int fontSize) throws InvalidParameterException {
        if (fontSize < 0) {
            throw new InvalidParameterException("invalid size");
        }
        directives.append("% fn sz: " + fontSize + "\n");
        this.font = new Font(this.font.getName(), this.font.getStyle(), fontSize);
    }

    public void setFont(Font font) throws InvalidParameterException {
        if (font == null) {
            throw new InvalidParameterException("invalid parameter");
        }
        directives.append("% fn: " + font.toString() + "\n");
        this.font = font;
    }

    public String toString() {
        return directives.toString();
    }

    public Color getPageBackgroundColor(int i) {
        return getPageBackgroundColor();
    }

    public String getPageBackgroundImageUrl(int i) {
        return getPageBackgroundImageUrl();
    }

    public Color getPageBackgroundColor() {
        return this.pageBackgroundColor;
    }

    public void setPageBackgroundColor(Color color) {
        this.pageBackgroundColor = color;
    }

    public String getPageBackgroundImageUrl() {
        return this.pageBackgroundImageUrl;
    }

    public void setPageBackgroundImageUrl(String url) {
        this.pageBackgroundImageUrl = url;
    }


    /**
     * Compares each no-argument getter with its index-1 form by reference (!=), not equals. As
     * defined in this class each pair reads the same field, so the result is false. It becomes
     * true only when a subclass overrides an indexed getter to return a different object.
     */
    public boolean firstPageDiffers() {
        if (getHtmlTemplate() != getHtmlTemplate(1)) {
            return true;
        }
        if (getPageBackgroundImageUrl() != getPageBackgroundImageUrl(1)) {
            return true;
        }
        if (getPageNumberTemplate() != getPageNumberTemplate(1)) {
            return true;
        }
        if (getTitleTemplate() != getTitleTemplate(1)) {
            return true;
        }
        if (getFont() != getFont(1)) {
            return true;
        }
        if (getPageBackgroundColor() != getPageBackgroundColor(1)) {
            return true;
        }
        return false;
    }

}
