/*
 * Resolves an attachment from an inline data URI, a cached resource or a URL relative to the
 * document base, chooses an icon and box size from the icon name, and at paint time draws the icon
 * and, in PDF output, passes the bytes or the URL to the PD4Device for embedding. getBoxWidth,
 * getBoxHeight and paint call initLayout while the initialized flag is false, and initLayout runs
 * loadAttachment first, so the icon name and data exist before sizing or painting.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.wellarel.cache.ResourceCache;
import org.wellarel.html.doc.util.MimeParser;
import org.wellarel.html.doc.view.CachedImage;
import org.wellarel.html.util.Base64Util;
import org.wellarel.pd4ml.pdf.PdfDocumentWriter;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * Box for an attachment that is embedded into the PDF and shown as an icon.
 */
public class AttachmentElement extends BlockElement
{
    /**
     * Checked by getBoxWidth, getBoxHeight and paint before they call initLayout.
     */
    private boolean initialized = false;
    /**
     * Together with loadFailed this guards loadAttachment: once data is non-null or loading has
     * failed, later calls return at once.
     */
    private byte [] data = null;
    private boolean loadFailed = false;
    /**
     * width and height are used only by the "area" icon; they stay -1 until initLayout handles
     * that case.
     */
    int width = -1;
    int height = -1;
    
    private CachedImage icon;
    /**
     * Resolved absolute URL; stays null when the content came from a data URI or external
     * attachments are disabled, and paint retries loading while it is null and nothing has failed.
     */
    private URL url;
    private String description;
    private String iconName;
    /**
     * While true an external URL is not fetched: data becomes an empty array, so paint embeds by
     * URL instead of by bytes.
     */
    private boolean skipExternal = true;
    // type of data in "embedded" file stream, default = no compression
    private int compression = 0;

    public AttachmentElement(DomNode parent, HashMap attr, Document doc, StyleBox sb)
    {
        // Registers the element under attachmentTag with the given attributes and style box.
        super(parent, attr, attachmentTag, doc, sb);
    }

    private void loadAttachment()
    {
        ResourceCache res = getDocument().getDataCache();

        // Repeat calls from initLayout and paint must not reload or overwrite a finished result.
        if (data != null || loadFailed)
            return;

        // ex. <attachment description="Trademark info" icon="PushPin" src="trademark.txt"/>

        String url = null;

        String attachUrl = null;

        description = getAttribute("description", null, false);
        
        iconName = getAttribute("icon", null, false);
        // Cuts the icon name at its first non-letter, non-digit character, so "PushPin;x" becomes
        // "PushPin" and ";x" becomes empty.
        for (int i = 0; iconName != null && i < iconName.length(); i++)
        {
            if (!Character.isLetterOrDigit(iconName.charAt(i)))
            {
                iconName = iconName.substring(0, i); // cut off end
                break;
            }
        }
        
        // ex. <attachment ... compression="lz1"/>
        compression = "lz1".equalsIgnoreCase(
                getAttribute("compression", null, false)) ? 
                        1 : compression;
        
        // An empty name left by the cut above also gets the default.
        if (iconName == null || iconName.length() == 0)
        {
            iconName = "Tag"; // default icon
        }

        // ex. <attachment ... src="trademark.txt"/>
        url = getAttribute("src", null, false);

        if (url == null)
        {
            // Without src the element text is the source; empty text fails the load.
            if ((attachUrl = getText()) == null || attachUrl.length() <= 0)
            {
                loadFailed = true;
                return;
            }
            if (attachUrl.startsWith("data:"))
            {
                // Everything after the first comma is Base64-decoded as the payload; a data URI
                // with no comma fails.
                int start = attachUrl.indexOf(',');
                if (start < 0)
                {
                    loadFailed = true;
                    return;
                }
                data = Base64Util.decode(attachUrl.substring(start+1));
            }
            else
            {
                // Text that is not a data URI is treated as a URL and resolved below.
                url = attachUrl;
            }
            // A missing or blank description is derived from the source string by
            // attachmentFileName.
            if (description == null || description.trim().length() == 0)
                description = attachmentFileName(attachUrl);
        }

        if (url != null)
        {
            if (url.startsWith("data:"))
            {
                // A data URI in src is looked up in the resource cache with the whole string as
                // key.
                data = res.getObject(url);
                if (description == null || description.trim().length() == 0)
                    description = attachmentFileName(url);
            }
            else
            if (!"true".equalsIgnoreCase(
                    getDocument().getRuntimeProperty("pd4ml.disable.external.attachments")))
            {
                // Relative sources resolve against the document base, e.g. "trademark.txt" next to
                // the HTML file.
                URL base = getDocument().getBase();
                // Cleared first so a malformed URL leaves this.url null.
                this.url = null;

                try
                {
                    this.url = new URL(base, url);
                }
                catch(MalformedURLException me)
                {
                    log("invalid ATTACHMENT URL: " + url);
                    loadFailed = true;
                    return;
                }
                if (!skipExternal)
                    data = res.getObject(this.url.toString());
                else
                    data = new byte[0];
            }

            // Covers a cache miss and the case where external attachments are disabled, since data
            // then stays null.
            if (data == null)
            {
                log("can not load attachment: " + url);
                loadFailed = true;
            }
        }

        // call the compression code
        if (!loadFailed && data != null && data.length > 0 && compression == 1)
        {
            // Only non-empty data with compression="lz1" is converted; a null result marks the
            // load as failed.
            data = PdfDocumentWriter.convertAttachment(url, description, data, 
                    getDocument().isDebugOn());
            if (data == null)
            {
                loadFailed = true;
                return;
            }
        }
    }
    
    /**
     * Builds a default name from a data URI's MIME type when the ';' sits at index 11 to 39:
     * "data:text/plain;base64,..." has ';' at 15, so substring(5, 15) is "text/plain" and
     * MimeParser supplies the extension.
     */
    private String attachmentFileName(String attachUrl)
    {
        int idx = attachUrl.indexOf(";");
        if (idx > 10 && idx < 40)
        {
            String type = attachUrl.substring(5, idx);
            type = MimeParser.getExtension(type);
            return "attachment." + type;
        }
        else
        {
            // Other strings, including plain URLs, get this fixed name.
            return "attachment.dat";
        }
    }

    public String toString()
    {
        return "AttachmentElement(" + getType() + ") " + new Rectangle(getX(), getY(), getWidth(), getHeight());
    }

    public int getBoxWidth()
    {
        if (!initialized)
            initLayout();
        // The outer width adds left and right margins and padding to the content width, forcing
        // layout first.
        return getWidth() +
               getMarginLeft() + getPaddingLeft() + getPaddingRight() + getMarginRight();
    }

    public int getBoxHeight()
    {
        if (!initialized)
            initLayout();
        // Same rule vertically: content height plus top and bottom margins and padding.
        return getHeight() +
               getMarginTop() + getPaddingTop() + getPaddingBottom() + getMarginBottom();
    }
    
    private void initLayout()
    {
        loadAttachment();
        
        // mini-insets around the icon
        setMargins(4, 4, 4, 4);

        String icon_url = null;

        if (iconName.equalsIgnoreCase("tag"))
        {
            setBoxWidth(40);
            setBoxHeight(40);
            icon_url = "/resources/icons/tag.gif";
        }
        else
        if (iconName.equalsIgnoreCase("graph"))
        {
            setBoxWidth(40);
            setBoxHeight(40);
            icon_url = "/resources/icons/graph.gif";
        }
        else
        if (iconName.equalsIgnoreCase("paperclip"))
        {
            setBoxWidth(20);
            setBoxHeight(44);
            // PDF output uses the larger paperclip picture in the same 20x44 box.
            if (getDocument().isPdfGeneration())
                icon_url = "/resources/icons/paperclip-big.gif";
            else
                icon_url = "/resources/icons/paperclip.gif";
        }
        else
        if (iconName.equalsIgnoreCase("pushpin"))
        {
            setBoxWidth(30);
            setBoxHeight(40);
            icon_url = "/resources/icons/pushpin.gif";
        }
        else
        if (iconName.equalsIgnoreCase("area"))
        {
            // A missing or negative width attribute falls back to getHeight(), and a missing
            // height to getWidth().
            int _width  = getIntAttribute("width", -1, false);
            if (_width >= 0)
                width = _width;
            else
                width = getHeight();
            
            int _height = getIntAttribute("height", -1, false);
            if (_height >= 0)
                height = _height;
            else
                height = getWidth();
            
            // An area takes no layout space; its clickable region comes from width and height in
            // paint.
            setBoxWidth(0);
            setBoxHeight(0);
            setMargins(0, 0, 0, 0);
        }

        // Loaded once per element; "area" and unknown names leave icon_url null and so have no
        // icon.
        if (icon == null && icon_url != null)
        {
            // pre-configured icon pictures are always showed
            icon = getDocument().getDataCache().getImage("java:"+icon_url, false);
        }
    }

    /**
     * Paints the icon and, in PDF output, embeds the attachment.
     */
    public void paint(int x, int y, Rectangle clip, Graphics g)
    {
        if (isHidden())
            return;
        
        if (!initialized)
            initLayout();

        // Converts the parent-relative origin to absolute coordinates, including relative
        // positioning.
        x += getRelativeX() + getX();
        y += getRelativeY() + getY();
        
        // Retries loading when no URL was resolved and nothing has failed yet.
        if (url == null && !loadFailed)
            loadAttachment();

        // normal image painting
        paintBackground(x, y, g, getHeight(), null,
                       true);

        // additionally, if in pdf, declare the attachment
        if (getDocument().isPdfGeneration())
        {
            // A description ending in a slash or backslash marks a directory, and nothing is
            // embedded or drawn beyond the background.
            if (description != null && (description.endsWith("/") || description.endsWith("\\")))
            {
                // directory attachment: nothing is embedded
                return;
            }

            if (data != null)
            {
                // The icon is drawn 2 units inside the box at the full outer box size.
                if (icon != null && icon.getImage() != null)
                    ((PD4Device)g).drawImage(icon, x + 2,
                            y + 2, getBoxWidth(), getBoxHeight());
                
                // file name shown in the pdf reader
                String fileName = description;
                
                if (url != null)
                {
                    // URL.getFile keeps the path and query; the loop finds the last '/', '\\' or
                    // ':' so only the final segment stays, e.g. "/docs/a%20b.txt" gives
                    // "a%20b.txt".
                    String f = url.getFile();
                    
                    int i;
                    for (i = f.length() - 1; i >= 0; i--)
                    {
                        char c = f.charAt(i);
                        if (c == '/' || c == '\\' || c == ':')
                            break;
                    }
                    
                    f = f.substring(Math.max(0, i+1));
                    fileName = f;
                    
                    // decode URL-encoded characters of the file name
                    int perc = -1;
                    if ((perc = f.indexOf('%')) >= 0)
                    {
                        StringBuffer decoded = new StringBuffer(f.substring(0, perc));
                        for (int ii = perc; ii < f.length(); ii++)
                        {
                            char c = f.charAt(ii);
                            // A '%' is decoded only when two characters follow it and both are hex
                            // digits, so "a%20b.txt" becomes "a b.txt" while a trailing "%4" is
                            // copied unchanged.
                            if ((ii < f.length() - 2))
                            {
                                char hexHigh = f.charAt(ii+1);
                                char hexLow = f.charAt(ii+2);
                                if (c == '%' && Character.digit(hexHigh, 16) >= 0 && Character.digit(hexLow, 16) >= 0)
                                {
                                    // encoded in URL-format, decode
                                    int ci = Integer.parseInt("" + hexHigh + hexLow, 16);
                                    decoded.append((char) ci);
                                    ii += 2; // already done
                                }
                                else
                                {
                                    decoded.append(c);
                                }
                            }
                            else
                            {
                                decoded.append(c);
                            }
                        }
                        fileName = decoded.toString();
                    }
                    
                    // strip the "attachment" prefix of generated names
                    if (fileName.startsWith("attachment"))
                    {
                        // Only a '.' past index 10 strips the text before it; "attachment.txt" has
                        // its '.' at 10 and keeps its name.
                        int idx = fileName.indexOf('.');
                        if (idx > 10)
                        {
                            fileName = fileName.substring(idx+1);
                        }
                    }
                }
                
                PD4Device worker = ((PD4Device)g);
                
                Rectangle bubbleBounds = null;
                if (iconName.equalsIgnoreCase("area"))
                {
                    // An area's region rises from the baseline y by its height, shifted down 4
                    // units.
                    bubbleBounds = new Rectangle(x, y - height + 4, width, height);
                }
                else
                {
                    bubbleBounds = new Rectangle(x, y, getBoxWidth(),
                                                 getBoxHeight());
                }
                
                // PDF/A output embeds nothing.
                if (!getDocument().isPdfa())
                {
                    // Loaded bytes are embedded directly; the empty array left by skipExternal
                    // takes the else branch and embeds the URL.
                    if (data != null && data.length > 0)
                    {
                        // the third parameter is the compression type
                        worker.embedAttachment(bubbleBounds, data, compression, 
                                fileName, description, iconName);
                    }
                    else 
                    if (!loadFailed)
                    {
                        worker.embedAttachment(bubbleBounds, url, compression, 
                                fileName, description, iconName);
                    }
                }
            }
        }
        else 
        if (iconName.equalsIgnoreCase("area"))
        {
            // for debugging (not printed in PDF)
            Color before = g.getColor();
            // Outside PDF output the area is outlined in red and the previous color is restored.
            g.setColor(Color.red);
            g.drawRect(x, y - height + 4, width, height);
            g.setColor(before);
        }
        else
        {
            // On screen the icon appears only when data loaded.
            if (data != null && icon != null && icon.getImage() != null)
                g.drawImage(icon.getImage(), 
                        x + 2, y + 2, getBoxWidth(), getBoxHeight(), 
                        null);
        }
    }

    /**
     * Left empty, so style maps passed in have no effect on this element.
     */
    public void applyStyle(Map style, int skipMask)
    {
    }

}
