/*
 * Collects header or footer settings from string tag attributes into one PD4PageMark, converting
 * them to ints, a Color or a Font as it goes. The getters turn the stored values back into
 * strings. At the end tag, it walks up the enclosing tags to the nearest PD4MLTransformerTag and
 * hands the mark over. The mark is registered as a header if this object is a PD4HeaderTag and as
 * a footer if it is a PD4FooterTag. The container sets the attributes before the start tag, so the
 * mark is complete when it is passed on.
 */
package org.wellarel.pd4ml.taglib;

import java.awt.Color;
import java.awt.Font;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.wellarel.pd4ml.PD4PageMark;

/**
 *
 * Provides a PDF page header and footer.
 *
 */
public class PD4HeaderFooterTag extends TagSupport
{

    /**
     * The transformer receives this object by reference. It keeps it on the first registration; on
     * later registrations it copies the fields out of it.
     */
    private PD4PageMark pageMark = new PD4PageMark();

    public int doStartTag() throws JspException
    {
        // The body is never evaluated; all settings come from attributes.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException
    {
        try
        {
            Tag t = this.getParent();
            // Climbing past intermediate tags lets the header or footer sit anywhere inside the
            // transformer, not only as its direct child.
            while (t != null && !(t instanceof PD4MLTransformerTag))
                t = t.getParent();

            if (t != null && t instanceof PD4MLTransformerTag)
            {
                // If the object is neither subclass, nothing is registered and no error is raised.
                if (this instanceof PD4HeaderTag)
                    ((PD4MLTransformerTag) t).setHeader(pageMark);

                if (this instanceof PD4FooterTag)
                    ((PD4MLTransformerTag) t).setFooter(pageMark);

            }

        }
        catch (Exception ex)
        {
            // exception in set page header/footer
        }
        // Any failure while registering is swallowed above, so the page continues without this
        // header or footer.
        return SKIP_BODY;
    }

    public String getAreaHeight()
    {
        return "" + pageMark.getAreaHeight();
    }

    public String getColor()
    {
        // getRGB packs the alpha bits into the value, so an opaque colour comes back negative; for
        // example, opaque white gives "-1".
        return "" + pageMark.getColor().getRGB();
    }

    public String getInitialPageNumber()
    {
        return "" + pageMark.getInitialPageNumber();
    }

    public String getPageNumberAlignment()
    {

        // Codes 0, 1 and 2 mirror the mapping in setPageNumberAlignment; any other code yields
        // null.
        switch (pageMark.getPageNumberAlignment())
        {
            case 0:
                return "left";
            case 1:
                return "center";
            case 2:
                return "right";
            default:
                return null;
        }
    }

    public String getPageNumberTemplate()
    {
        return pageMark.getPageNumberTemplate();
    }

    public String getPagesToSkip()
    {
        return "" + pageMark.getPagesToSkip();
    }

    public String getTitleAlignment()
    {

        switch (pageMark.getTitleAlignment())
        {
            case 0:
                return "left";
            case 1:
                return "center";
            case 2:
                return "right";
            default:
                return null;
        }
    }

    public String getTitleTemplate()
    {
        return pageMark.getTitleTemplate();
    }

    /**
     * An integer specifying the height of the header/footer area
     *
     * @param value
     */
    public void setAreaHeight(String value)
    {
        // A non-integer string throws NumberFormatException out to the container.
        int areaHeight = Integer.parseInt(value);
        pageMark.setAreaHeight(areaHeight);
    }

    /**
     * The header/footer text is drawn in the specified color.
     *
     * @param value
     */
    public void setColor(String value)
    {
        // Color.decode accepts decimal, "0x", "#" and octal integer forms; for example, "#FF0000"
        // is red.
        Color color = Color.decode(value);
        pageMark.setColor(color);
    }

    /**
     * Initial value of the page number counter
     *
     * @param value
     */
    public void setInitialPageNumber(String value)
    {
        int initialPageNumber = Integer.parseInt(value);
        pageMark.setInitialPageNumber(initialPageNumber);
    }

    /**
     * An horizontal position of the page number in the header/footer area. Can
     * be one of: left, center or right
     *
     * @param value
     */
    public void setPageNumberAlignment(String value)
    {
        // An unrecognised word leaves the previous alignment in place; a null value throws
        // NullPointerException.
        String valueToLower = value.toLowerCase();
        if (valueToLower.equals("left"))
            pageMark.setPageNumberAlignment(0);
        else if (valueToLower.equals("center"))
            pageMark.setPageNumberAlignment(1);
        else if (valueToLower.equals("right"))
            pageMark.setPageNumberAlignment(2);
    }

    /**
     * Template of the page number string
     *
     * @param value
     */
    public void setPageNumberTemplate(String value)
    {
        pageMark.setPageNumberTemplate(value);
    }

    /**
     * The number of pages to skip from the page numbering
     *
     * @param value
     */
    public void setPagesToSkip(String value)
    {
        int pagesToSkip = Integer.parseInt(value);
        pageMark.setPagesToSkip(pagesToSkip);
    }

    /**
     * An horizontal position of the page title in the header/footer area. Can
     * be one of: left, center or right.
     *
     * @param value
     */
    public void setTitleAlignment(String value)
    {
        // Same mapping as the page number alignment: left is 0, center is 1, right is 2, and any
        // other word changes nothing.
        String valueToLower = value.toLowerCase();
        if (valueToLower.equals("left"))
            pageMark.setTitleAlignment(0);
        else if (valueToLower.equals("center"))
            pageMark.setTitleAlignment(1);
        else if (valueToLower.equals("right"))
            pageMark.setTitleAlignment(2);
    }

    /**
     * Template of the page title string
     *
     * @param value
     */
    public void setTitleTemplate(String value)
    {
        pageMark.setTitleTemplate(value);

    }

    public int getFontSize()
    {
        return pageMark.getFontSize();
    }

    /**
     * setFontFace and setFontStyle read this size when they rebuild the Font.
     */
    public void setFontSize(int pixels)
    {
        pageMark.setFontSize(pixels);
    }

    public String getFontFace()
    {
        return pageMark.getFont().getFontName();
    }

    public void setFontFace(String font)
    {
        // Keeps the current style and takes the size from the mark's font size rather than from
        // the old Font.
        Font newFont = new Font(font, pageMark.getFont().getStyle(), pageMark.getFontSize());
        pageMark.setFont(newFont);
    }

    public String getFontStyle()
    {

        // AWT style flags combine bitwise, so bold italic is BOLD | ITALIC, which is 3.
        switch (pageMark.getFont().getStyle())
        {
            case Font.PLAIN:
                return "plain";
            case Font.BOLD:
                return "bold";
            case Font.ITALIC:
                return "italic";
            case (Font.BOLD | Font.ITALIC):
                return "bolditalic";
            default:
                return "plain";
        }

    }

    public void setFontStyle(String style)
    {
        // Starts as PLAIN, so an unrecognised style name resets the font to plain.
        int styleConstant = Font.PLAIN;

        if (style.equalsIgnoreCase("plain"))
            styleConstant = Font.PLAIN;
        else if (style.equalsIgnoreCase("italic"))
            styleConstant = Font.ITALIC;
        else if (style.equalsIgnoreCase("bold"))
            styleConstant = Font.BOLD;
        else if (style.equalsIgnoreCase("bolditalic"))
            styleConstant = Font.BOLD | Font.ITALIC;

        // Keeps the current face and size; only the style changes.
        Font newFont = new Font(pageMark.getFont().getFontName(), styleConstant, pageMark.getFontSize());
        pageMark.setFont(newFont);

    }
}
