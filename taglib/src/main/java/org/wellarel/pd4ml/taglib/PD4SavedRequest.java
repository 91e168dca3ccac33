package org.wellarel.pd4ml.taglib;

import java.io.Serializable;

import org.wellarel.pd4ml.PD4PageMark;

/**
 * This class keeps saved set of attributes for
 * the forwarded request. This object is stored
 * in the session context.
 */

public class PD4SavedRequest implements Serializable, Cloneable {

    /**
     * Instances live in the session and may be serialized, so this id must stay stable across
     * compatible changes.
     */
    private static final long serialVersionUID = -1310710910723275117L;

    public String servletPath = null;
    public String generatedHtml = null;
    public String pageFormat = "A4";
    /**
     * Four comma-separated inset values followed by the unit.
     */
    public String pageInsets = "10,20,30,40,mm";
    public boolean landscape = false;
    /**
     * Width in pixels of the virtual screen the HTML is laid out on.
     */
    public String screenWidth = "820";
    public boolean adjustHtmlWidth = false;
    public boolean enableImageSplit = true;
    public boolean enableSwingPatch = true;
    public boolean generatePdfForms = false;
    public String encoding = null;
    public String authorName = null;
    public boolean interpolateImages = false;
    /**
     * Page marks are held by reference, so they must be serializable for session persistence to
     * work.
     */
    public PD4PageMark header, footer;
    public String fileName = "file.pdf";
    public boolean inline = true;
    public String url = null;
    public String password = null;
    public boolean strong = false;
    public int permissions = 0;
    public boolean useAFM = true;
    public boolean outlineNamedAnchors = false;
    public boolean outlineHeadings = false;
    public boolean generateHyperlinks = true;
    public boolean debug = false;
    public String embedTtfFrom = null;
    public String defaultSerif;
    public String defaultSansSerif;
    public String defaultMonospace;
    public boolean embed = true;
    public boolean tableBreaks = false;
    public String sessionID;
    public boolean fitPageVertically = false;
    public boolean protectPhysicalUnitDimensions = false;
    public String multicolumn;
    public String outputFormat;
    public String outputRange;
    public boolean pdfa = false;
    /**
     * Kept in the session with the rest, so the map given must be serializable.
     */
    public java.util.Map dynamicParams;

    /**
     * A copy of these settings for the tag to go on with once this request is cached in the
     * session. The page marks stay with this request: the header and footer tags set them anew.
     */
    PD4SavedRequest copySettings() {
        try {
            PD4SavedRequest copy = (PD4SavedRequest) clone();
            copy.header = null;
            copy.footer = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
