/*
 * expandIncludes turns pd4ml:include elements whose dynvalue is page or total into $[page] and
 * $[total] placeholders, whatever the case of tag and value, whether quoted in double, single or
 * no quotes, with or without content or other attributes, and leaves every other include and all
 * surrounding text untouched.
 */
package org.wellarel.pd4ml.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PD4UtilsTest {

    @Test
    void pageAndTotalIncludesBecomePlaceholders() {
        assertEquals("<td>Page $[page] of $[total]</td>",
                PD4Utils.expandIncludes("<td>Page <pd4ml:include dynvalue=\"page\">1</pd4ml:include> of <PD4ML:INCLUDE dynvalue='TOTAL'/></td>"));
    }

    @Test
    void otherIncludesAndTextStay() {
        String other = "<b>x</b><pd4ml:include dynvalue=\"date\">today</pd4ml:include> <pd4ml:include src=\"a.htm\"></pd4ml:include>";
        assertEquals(other, PD4Utils.expandIncludes(other));
        assertEquals("a $[page] b", PD4Utils.expandIncludes("a <pd4ml:include id=\"p\" dynvalue=page></pd4ml:include> b"));
    }
}
