/*
 * Writes a pd4ml:page.break element into the JSP output in place of the tag and skips any body.
 * Each string attribute is copied into the element only when it is non-null, and multicolumn is
 * copied only when it is true.
 */
package org.wellarel.pd4ml.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Implements &lt;PD4ML:page.break htmlwidth=&quot;&quot; multicolumn=&quot;true&quot;/&gt; JSP tag.
 */

public class PD4MLPageBreakTag extends TagSupport {

    private String htmlwidth;
    private String ifSpaceBelowLessThan;
    private String pageFormat;
    private boolean multicolumn;

    /**
     * Standard doStartTag() JSP Tag API implementation.
     */
    public int doStartTag() throws JspException {
        try {
           // For example, htmlwidth "800" with multicolumn "true" prints <pd4ml:page.break
           // htmlwidth="800" multicolumn="true">, and attribute values are inserted as given.
           pageContext.getOut().print("<pd4ml:page.break" +
                 (htmlwidth == null ? "" : (" htmlwidth=\"" + htmlwidth + "\"")) +
                 (pageFormat == null ? "" : (" pageformat=\"" + pageFormat + "\"")) +
                 (multicolumn ? " multicolumn=\"true\"" : "") +
                 (ifSpaceBelowLessThan == null ? "" : (" ifspacebelowlessthan=\"" + ifSpaceBelowLessThan + "\"")) +
                 ">");
        } catch (Exception ex) {
            throw new JspException("IO problems");
        }
        return SKIP_BODY;
    }

    public String getHtmlwidth() {
        return htmlwidth;
    }

    public void setHtmlwidth(String htmlwidth) {
        this.htmlwidth = htmlwidth;
    }

    public String getIfSpaceBelowLessThan() {
        return ifSpaceBelowLessThan;
    }

    public void setIfSpaceBelowLessThan(String ifSpaceBelowLessThan) {
        this.ifSpaceBelowLessThan = ifSpaceBelowLessThan;
    }

    public String getPageFormat() {
        return pageFormat;
    }

    public void setPageFormat(String pageFormat) {
        this.pageFormat = pageFormat;
    }

    public String getMulticolumn() {
        return "" + multicolumn;
    }

    public void setMulticolumn(String multicolumn) {
        // Any value other than "true" in any case, null included, turns multicolumn off, and
        // getMulticolumn then returns "false".
        this.multicolumn = "true".equalsIgnoreCase(multicolumn);
    }

}
