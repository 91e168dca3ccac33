/*
 * A view node for a footnote or a footnote caption, holding the laid-out AnchorBox it shows;
 * OptionBox content marks a caption. During PDF generation outside the footnote pass, paint asks
 * the PD4Device for footnote space and records the page and whether the note was deferred. The
 * content itself is painted only in the footnote pass. reset clears that state for another pass,
 * and size and offsets come from the content, 0 without it.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.doc.AnchorBox;
import org.wellarel.html.doc.OptionBox;
import org.wellarel.html.util.LayoutContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class Footnote extends ViewNode {

    public AnchorBox content = null;

    private boolean spaceAllocated = false;

    private boolean deferred = false;

    public int pageNumber = -1;

    /**
     * True if it is the FootnoteCaption, false if it is Footnote
     */
    public boolean isFootnoteCaption() {
        return (content instanceof OptionBox);
    }

    public Footnote(ViewNode parent) {
        this.parent = parent;
    }

    public String toString() {
        return (isFootnoteCaption() ? "FootnoteCaption " : "Footnote ") + getNumber() + ", page: " + pageNumber;
    }

    /**
     * Empty for captions or when there is no content; otherwise the nr attribute, defaulting to
     * "?".
     */
    public String getNumber() {
        String result = "";
        if (!isFootnoteCaption()) {
            if (content != null) {
                result = content.getAttribute("nr", "?", false);
            }
        }
        return result;
    }

    /**
     * Unlike getNumber, a non-caption without content gives "-1".
     */
    public String getIndex2() {
        String result = "";
        if (!isFootnoteCaption()) {
            if (content != null) {
                result = content.getAttribute("index", "?", false);
            } else {
                result = "-1";
            }
        }
        return result;
    }

    public void reset() {
        spaceAllocated = false;
        deferred = false;
    }

    public boolean isDeferred() {
        return deferred;
    }

    /**
     * Lays the content out at top right away, so content must not be null.
     */
    public void attach(AnchorBox content, LayoutContext context, int top) {
        this.content = content;
        content.layout(context, top);
    }

    public void paint(int rx, int ry, Rectangle clip, Graphics g) {
        if (content != null) {
            if (content.getContext().isPdfGeneration() &&
                    !content.getContext().isFootnoteGeneration()) {
                // g must be a PD4Device here. After a successful allocation spaceAllocated blocks
                // further tries until reset; after a failure the note is marked deferred, and a
                // later paint tries again.
                if (!spaceAllocated && ((PD4Device) g).probe(ry + content.getTopOffset(), getWidth())) {
                    PD4Device pd = (PD4Device) g;
                    if (!pd.allocateFoonoteSpace(ry + content.getTopOffset(), getWidth(),
                            isFootnoteCaption(), deferred)) {
                        deferred = true;
                        pageNumber = pd.getCurrentPageNumber();
                    } else {
                        pageNumber = pd.getCurrentPageNumber() - 1;
                        spaceAllocated = true;
                        deferred = false;
                    }
                }
            }
            if (content.getContext().isFootnoteGeneration()) {
                content.paint(rx, ry, clip, g);
            }
        }
    }

    public void paintContent(int rx, Rectangle clip, Graphics g) {
    }

    public int getWidth() {
        if (content != null) {
            return content.getWidth();
        } else return 0;
    }

    public int getHeight() {
        if (content != null) {
            return content.getHeight();
        } else return 0;
    }
    
    public int getEndOffset(int sx) {
        if (content != null) {
            return sx + content.getLeftOffset() + content.getWidth();
        } else return 0;
    }

    public int getStartOffset(int sx) {
        if (content != null) {
            return sx + content.getLeftOffset();
        } else return 0;
    }      

    public int getIndex() {
        return -1;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Ignored once pageNumber is 0 or more, including a page set by paint.
     */
    public void setPageNumber(int pageno) {
        if (pageNumber < 0) {
            pageNumber = pageno;
        }
    }

}
