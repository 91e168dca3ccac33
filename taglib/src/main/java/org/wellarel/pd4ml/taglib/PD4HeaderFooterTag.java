/*
 * Collects header or footer settings from JSP tag attributes and the tag body into a PD4PageMark,
 * then hands that mark to the enclosing PD4MLTransformerTag when the tag ends. Font, color,
 * alignment, numbering and title setters write straight into the page mark, and the matching
 * getters format its values back as strings. Watermark and page background values are instead kept
 * as raw fields and applied only in doEndTag. The body is buffered so its trimmed text can become
 * the HTML template, and a new mark is created after each tag end so every header or footer passes
 * on its own object.
 */
package org.wellarel.pd4ml.taglib;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.wellarel.pd4ml.PD4PageMark;

/**
 * Base class for the header and footer tags.
 */

public class PD4HeaderFooterTag extends BodyTagSupport {

    /**
     * Receives the attribute setters' values from the start of the tag and is replaced once
     * doEndTag has handed it to the parent tag.
     */
    private PD4PageMark pageMark = new PD4PageMark();

    /**
     * Kept as the strings given and parsed only in doEndTag, and only when the watermark URL is
     * not blank.
     */
    private String watermarkBounds;
    private String watermarkUrl;
    private String watermarkOpacity;
    private String pageBackgroundImageUrl;
    private Color pageBackgroundColor;

    /**
     * Standard doStartTag() JSP Tag API implementation.
     */
    public int doStartTag() throws JspException {
        // Buffering captures the body into a BodyContent, which doEndTag reads as the page mark's
        // HTML template.
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Standard doEndTag() JSP Tag API implementation.
     */
    public int doEndTag() throws JspException {
		// Watermark bounds and opacity are applied only when a non-blank watermark URL is set.
		if (watermarkUrl != null && watermarkUrl.trim().length() > 0) {
			// Clamped to 0..100, so "150" becomes 100 and "-5" becomes 0; a missing or non-numeric
			// value throws NumberFormatException here, before the try below.
			int opacity = Math.min(100, Math.max(0, Integer.parseInt(watermarkOpacity)));
			Rectangle rect = null;
			try {
				// Expects "x,y,width,height", e.g. "10,20,100,50" gives Rectangle(10, 20, 100,
				// 50); tokens past the fourth are ignored, while too few tokens, null bounds or
				// spaces such as "10, 20" fail parsing and become the JspTagException.
				StringTokenizer st = new StringTokenizer(watermarkBounds, ",");
				int x = Integer.parseInt(st.nextToken());
				int y = Integer.parseInt(st.nextToken());
				int w = Integer.parseInt(st.nextToken());
				int h = Integer.parseInt(st.nextToken());
				rect = new Rectangle(x, y, w, h);
			} catch (Exception e) {
				throw new JspTagException("Invalid watermark image bounds (x, y, width, height): " + watermarkBounds);
			}
			pageMark.setWatermark(watermarkUrl, rect, opacity);
		}
        	// The background color and image are applied whether or not a watermark is set.
        	if (pageBackgroundColor != null) {
        		pageMark.setPageBackgroundColor(pageBackgroundColor);
        	}
        	if (pageBackgroundImageUrl != null) {
        		pageMark.setPageBackgroundImageUrl(pageBackgroundImageUrl);
        	}

        // A body that is empty or only whitespace leaves the page mark's template untouched.
        BodyContent body = getBodyContent();
        if (body != null) {
            String content = body.getString();
            if (content != null) {
                content = content.trim();
                if (content.length() != 0) {
                    pageMark.setHtmlTemplate(content);
                }
            }
        }
        // Walks up to the nearest PD4MLTransformerTag ancestor; if none exists, or any exception
        // occurs here, the mark is not attached and the tag still ends normally.
        try {
            Tag p = getParent();
            while (p != null && !(p instanceof PD4MLTransformerTag)) {
                p = p.getParent();
            }
            if (p != null && p instanceof PD4MLTransformerTag) {
                if (this instanceof PD4HeaderTag) {
                    ((PD4MLTransformerTag) p).setHeader(pageMark);
                }
                if (this instanceof PD4FooterTag) {
                    ((PD4MLTransformerTag) p).setFooter(pageMark);
                }
            }
        } catch (Exception e) {}

        // A new mark means later setter calls on a reused handler cannot change the mark already
        // passed to the parent.
        pageMark = new PD4PageMark();
        return SKIP_BODY;
    }

    // property getters - delegate to the page mark
    public String getAreaHeight() { return "" + pageMark.getAreaHeight(); }
    /**
     * Color.getRGB includes the alpha byte, so opaque white gives "-1"; setColor's
     * Color.decode("-1") keeps only the low 24 bits, giving white again.
     */
    public String getColor() { return "" + pageMark.getColor().getRGB(); }
    public String getInitialPageNumber() {
        return "" + pageMark.getInitialPageNumber();
    }

    /**
     * Codes 0, 1 and 2 map to left, center and right; any other code yields null.
     */
    public String getPageNumberAlignment() {
        switch (pageMark.getPageNumberAlignment()) {
            case 0: return "left";
            case 1: return "center";
            case 2: return "right";
        }
        return null;
    }

    public String getPageNumberTemplate() {
        return pageMark.getPageNumberTemplate();
    }

    public String getPagesToSkip() { return "" + pageMark.getPagesToSkip(); }

    public String getTitleAlignment() {
        switch (pageMark.getTitleAlignment()) {
            case 0: return "left";
            case 1: return "center";
            case 2: return "right";
        }
        return null;
    }

    public String getTitleTemplate() {
        return pageMark.getTitleTemplate();
    }

    // property setters - delegate to the page mark
    public void setAreaHeight(String n) {
        // A non-numeric value throws NumberFormatException.
        int k = Integer.parseInt(n);
        pageMark.setAreaHeight(k);
    }

    public void setColor(String color) {
        Color c = Color.decode(color);
        pageMark.setColor(c);
    }

    public void setInitialPageNumber(String n) {
        int k = Integer.parseInt(n);
        pageMark.setInitialPageNumber(k);
    }

    /**
     * Matching ignores case; an unrecognized value leaves the current alignment unchanged.
     */
    public void setPageNumberAlignment(String align) {
        align = align.toLowerCase();
        if (align.equals("left")) {
            pageMark.setPageNumberAlignment(0);
        } else if (align.equals("center")) {
            pageMark.setPageNumberAlignment(1);
        } else if (align.equals("right")) {
            pageMark.setPageNumberAlignment(2);
        }
    }

    public void setPageNumberTemplate(String pattern) {
        pageMark.setPageNumberTemplate(pattern);
    }

    public void setPagesToSkip(String n) {
        pageMark.setPagesToSkip(Integer.parseInt(n));
    }

    public void setTitleAlignment(String align) {
        align = align.toLowerCase();
        if (align.equals("left")) {
            pageMark.setTitleAlignment(0);
        } else if (align.equals("center")) {
            pageMark.setTitleAlignment(1);
        } else if (align.equals("right")) {
            pageMark.setTitleAlignment(2);
        }
    }

    public void setTitleTemplate(String pattern) {
        pageMark.setTitleTemplate(pattern);
    }

    public int getFontSize() { return pageMark.getFontSize(); }
    public void setFontSize(int fontSize) { pageMark.setFontSize(fontSize); }
    /**
     * Font.getFontName returns the face name, which can differ from the family name that
     * setFontStyle reuses through getName.
     */
    public String getFontFace() { return pageMark.getFont().getFontName(); }
    /**
     * Keeps the current style and takes the size from the page mark's font size rather than from
     * the current Font.
     */
    public void setFontFace(String fontFamily) {
        Font font = new Font(fontFamily,
                             pageMark.getFont().getStyle(),
                             pageMark.getFontSize());
        pageMark.setFont(font);
    }
    public String getFontStyle() {
        switch (pageMark.getFont().getStyle()) {
            case Font.PLAIN:  return "plain";
            case Font.ITALIC: return "italic";
            case Font.BOLD:   return "bold";
            // Font.BOLD + Font.ITALIC equals 3; any style not listed reports "plain".
            case Font.BOLD + Font.ITALIC: return "bolditalic";
        }
        return "plain";
    }
    /**
     * Unlike the alignment setters, an unrecognized value resets the style to plain instead of
     * keeping the old one.
     */
    public void setFontStyle(String fontStyle) {
        int style = Font.PLAIN;
        if (fontStyle.equalsIgnoreCase("plain")) {
            style = Font.PLAIN;
        } else if (fontStyle.equalsIgnoreCase("italic")) {
            style = Font.ITALIC;
        } else if (fontStyle.equalsIgnoreCase("bold")) {
            style = Font.BOLD;
        } else if (fontStyle.equalsIgnoreCase("bolditalic")) {
            style = Font.BOLD + Font.ITALIC;
        }
        Font font = new Font(pageMark.getFont().getName(),
                             style,
                             pageMark.getFontSize());
        pageMark.setFont(font);
    }
    public String getWatermarkBounds() {
        return watermarkBounds;
    }

    public String getWatermarkOpacity() {
        return watermarkOpacity;
    }

    public String getWatermarkUrl() {
        return watermarkUrl;
    }

	/**
	 * The watermark setters only store the text; the bounds and opacity are validated in doEndTag.
	 */
	public void setWatermarkBounds(String watermarkBounds) {
		this.watermarkBounds = watermarkBounds;
	}

	public void setWatermarkOpacity(String watermarkOpacity) {
		this.watermarkOpacity = watermarkOpacity;
	}

	public void setWatermarkUrl(String watermarkUrl) {
		this.watermarkUrl = watermarkUrl;
	}

    public String getPageBackgroundColor() {
        return "" + pageBackgroundColor.getRGB();
    }

	/**
	 * Color.decode accepts forms such as "#FF0000", "0xFF0000" or "16711680"; the color reaches
	 * the page mark only in doEndTag.
	 */
	public void setPageBackgroundColor(String color) {
        pageBackgroundColor = Color.decode(color);
	}

	public String getPageBackgroundImageUrl() {
		return pageBackgroundImageUrl;
	}

	public void setPageBackgroundImageUrl(String pageBackgroundImageUrl) {
		this.pageBackgroundImageUrl = pageBackgroundImageUrl;
	}

}
