/*
 * Represents a forced break as a box one unit high whose painting depends on the Graphics it
 * receives. A PD4Device gets a full page break at yTop + 1, configured from the element's
 * attributes; a PdfPageGraphics gets only the break position; any other Graphics gets a horizontal
 * line across the clip width. A skipped element paints nothing.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.wellarel.pd4ml.pdf.PD4Device;
import org.wellarel.pd4ml.pdf.PdfPageGraphics;

public class PageBreakElement extends BaseBreakElement {

    public PageBreakElement(DomNode nd, HashMap si, Document doc) {
        super(nd, si, BREAK_TYPE, doc, null);
        // Height and line height are fixed at 1 instead of coming from style.
        setHeight(1);
        setLineHeight(1);
    }

    public String toString() {
        return "PageBreak(" + getName() + ") " +
            attributes;
    }

    public int getWidthValue() {
        return getBoxWidth();
    }

    public int getHeightValue() {
        return getBoxHeight();
    }

    /**
     * The line box paints a page break like any other box.
     */
    public void paint(int x, int yTop, Rectangle clip, Graphics g) {
        paintPageBreak(x, yTop, clip, g);
    }

    public void paintPageBreak(int pageNo, int yTop, Rectangle clip, Graphics g) {
        if (isSkipped()) return;
        if (g instanceof PD4Device) {
            int limit;
            // Only a positive ifspacebelowlessthan takes effect; when the device reports that this
            // much space still fits below the break position, no break is made.
            if ((limit = getIntAttribute("ifspacebelowlessthan", -1, false)) > 0) {
                if (((PD4Device) g).fitsTheCurrentPage(yTop + 1, limit)) {
                    return;
                }
            }
            int width = getIntAttribute("htmlwidth", -1, false);
            // A non-numeric htmlwidth of reset restores the initial user space width; otherwise an
            // absent width stays -1.
            if (width < 0 && "reset".equalsIgnoreCase(getAttribute("htmlwidth", "none"))) {
                // reset to the initial user space width
                width = getDocument().getInitialUserSpaceWidth();
            }
            String pageSize = getAttribute("pageformat", (String) null, false);
            if ("reset".equalsIgnoreCase(pageSize)) {
                // reset to the initial page size
                pageSize = getDocument().getInitialPageSize();
            }

            String insets = getAttribute("newinsets", (String) null, false);
            String margins = getAttribute("newmargins", (String) null, false);
            // newmargins takes precedence, and newinsets is used only when it is absent.
            if (insets != null && margins == null) {
                margins = insets;
            }

            boolean multicolumn = false;
            if ("true".equalsIgnoreCase(getAttribute("multicolumn", "false", false))) {
                multicolumn = true;
            }
            // rotate swaps the two parts of the initial page size, so 595x842 becomes 842x595; a
            // size without an x is passed on unchanged, and an unspecified width becomes -2.
            if ("rotate".equalsIgnoreCase(pageSize)) {
                pageSize = getDocument().getInitialPageSize();
                if (pageSize != null) {
                    java.util.StringTokenizer pt = new java.util.StringTokenizer(pageSize, "x");
                    if (pt.hasMoreTokens()) {
                        String first = pt.nextToken();
                        if (pt.hasMoreTokens()) {
                            String second = pt.nextToken();
                            pageSize = second + "x" + first;
                        }// else ignore
                    }// else ignore
                }// else ignore
                if (width < 0) {
                    width = -2;
                }
            }

            if (margins != null) {
                // Margins must be four integers followed by a unit token: 10,20,10,20,mm passes,
                // while 10,20,10,20 fails at the fifth token and, like any parse failure, drops
                // the margins.
                java.util.StringTokenizer st = new java.util.StringTokenizer(margins, ",");
                try {
                    Integer.parseInt(st.nextToken());
                    Integer.parseInt(st.nextToken());
                    Integer.parseInt(st.nextToken());
                    Integer.parseInt(st.nextToken());
                    st.nextToken();
                } catch (Exception ex) {
                    if (getDocument().isDebugOn()) {
                        System.out.println("<pd4ml:page.break> defines invalid insets. Got \"" +
                            margins + "\", \"top,left,bottom,right,<pt|mm>\" expected.");
                    }
                    margins = null;
                }

            }

            ((PD4Device) g).
                pageBreak(yTop + 1, width, pageSize, margins,
                          multicolumn,
                          getAttribute("pagecounter", (String) null, false),
                          getAttribute("next", (String) null, false));
        } else if (g instanceof PdfPageGraphics) {
            ((PdfPageGraphics) g).pageBreak(yTop + 1);
        } else {
            // Other Graphics get a line in a fixed colour just below yTop, spanning the clip
            // width.
            g.setColor(new Color(0xECEBE6));
            g.drawLine(0, yTop + 1, (int) clip.getWidth(), yTop + 1);
        }
    }

    public void setVariables(Map ssata, int pageNo) {
    }

}
