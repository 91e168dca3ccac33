/*
 * Lays out an iframe-like block by reading the src resource from the document's data cache,
 * parsing it with PD4MLHtmlParser into a separate Document, and adopting that document's first
 * root child as this block's only child before the inherited block layout runs. Nothing is kept
 * between calls, so each layout looks up and parses the resource again. When the resource is
 * missing or empty, the block collapses to zero size instead. Height comes from an attribute or a
 * style value, and a style length is resolved against the parent's declared height.
 */
package org.wellarel.html.doc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.wellarel.cache.ResourceCache;
import org.wellarel.html.doc.css.CssUnits;
import org.wellarel.html.util.RenderContext;

/**
 * Inclusion block as &lt;iframe>, in fact only render content as is
 */
public class IframeElement extends BlockElement {

    /**
     * Null when the tag has no src, in which case layout does nothing at all, not even the
     * inherited block layout.
     */
    private String srcUrl = getAttribute("src", (String) null, false);
    private boolean debugOn = "true".equalsIgnoreCase(getAttribute("debug", "false", false));
    public int pageWidth;

    public IframeElement(DomNode nd, HashMap atts, ElementType et, Document doc,
                          StyleBox st) {
        super(nd, atts, et, doc, st);
    }

    public void setVariables(Map ssata, int pageNo) {
    }

    public void layout(RenderContext ctx, int pageNo) {
        if (srcUrl != null) {
            // download resource
            ResourceCache cache = getDocument().getDataCache();
            Document doc = getDocument();
            byte[] bytes = null;
            URL tmpurl = null;
            try {
                // Relative src values are resolved against the main document's base URL; a
                // malformed value leaves bytes null and takes the collapse path below.
                tmpurl = new URL(doc.getBase(), srcUrl);
                bytes = cache.getObject(tmpurl.toString());
            } catch (MalformedURLException ex) {
            }
            // The collapse zeroes margins, paddings, borders and height, and returns before any
            // child is attached or laid out.
            if (bytes == null || bytes.length == 0) {
                // content not loaded, let's continue unmodified
                setMargins(0, 0, 0, 0);
                setPaddings(0, 0, 0, 0);
                setBorderWidths(0, 0, 0, 0);
                setHeight(0);
                return;
            }
            BufferedReader re = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(bytes)));
            try {
                // Marks the stream start with a 1024-character read-ahead limit; the IOException
                // declared by mark is ignored.
                re.mark(1024);
            } catch (IOException ex) {
            }
            PD4MLHtmlParser parser = new PD4MLHtmlParser(re,
                tmpurl == null ? doc.getBase() : tmpurl,
                doc.getDataCache().getTtfDir(),
                doc.getDataCache().getDefaultSerif(),
                doc.getDataCache().getDefaultSansSerif(),
                doc.getDataCache().getDefaultMonospace(),
                getDocument().isPdfGeneration(), null, null,
                getDocument().isDebugOn(), doc.getDataCache(),
                null, -1, false,
                doc.runtimeProperties);
            Document incdoc = parser.buildDocument(null);
            // Without a width attribute, the included document is first laid out at the initial
            // user space width so that its root's right edge can be stored in pageWidth.
            if (getAttribute("width", (String)null, false) == null) {
                /* width has not been specified, will use page's width */
                incdoc.layout(doc.getInitialUserSpaceWidth());
                pageWidth = incdoc.getRoot().getRightEdge(0);
            }
            DomNode nd = null;
            nd = incdoc.getRoot();
            // Earlier children are dropped so repeated layouts do not stack copies; the root's
            // first child is adopted, or the root itself when it has no children.
            if (children != null) children.clear();
            if (nd.getChildCount() > 0)
                nd = nd.getChild(0);
            addChild(nd);
            nd.setParent(this);
            nd.context = context;
            super.layout(ctx, pageNo);
        }
    }

    /**
     * Height from the "height" attribute, or from the "height" style value
     * (a number, or a value resolved against the parent's declared height).
     *
     * @return the height, or -1 if unknown
     */
    protected int getDeclaredHeight() {
        // height definition may come as plain attribute
        int ret = getIntAttribute("height", -1, false);
        // or as html rules applied to the tag
        Object h = attributes.get("height");
        // A non-negative integer attribute wins, and the style map is not consulted.
        if (ret >= 0) {
            ; // normal element, define in pixels
        } else if (h == null) {
            ret = -1; // unknown
        } else if (h instanceof Double) {
            // A numeric style value is truncated, so 120.7 becomes 120.
            ret = (int) ((Double) h).doubleValue();
        } else if (h instanceof CssUnits.Length) {
            // The length is resolved against the parent's declared height, so the parent must be a
            // BlockElement for the cast to hold; any negative result becomes -1.
            ret = getIntAttributeClamped("height",
                ((BlockElement) getParent()).getDeclaredHeight(), -1);
            if (ret < 0) {
                ret = -1;
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    public String toString() {
        return "IframeElement(" + getName() + ") " +
            (elementId == null ? "" : " #" + elementId + ", ") + attributes;
    }

}
