/*
 * Checks AttributeList, which holds attributes read from tag text and answers SAX Attributes
 * queries over them. Names are lower-cased, one pair of matching quotes is taken off a value, and
 * lookups by name ignore case and return the first of duplicates. setAttribute stores values
 * verbatim, replacing an existing name or appending a new one, and SaxElementAttributes reads
 * through the same list.
 */
package org.wellarel.css.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AttributeListTest {

    @Test
    void tagAttributesReadAsSaxAttributes() {
        AttributeList list = new AttributeList();
        list.add(new Attribute("CLASS", "\"note big\""));
        list.add(new Attribute("title", "'it''s'"));
        list.add(new Attribute("alt", "\"half'"));
        list.add(new Attribute("checked"));
        list.add(new Attribute("class", "second"));

        assertEquals(5, list.getLength());
        assertEquals("class", list.getQName(0));
        assertEquals("note big", list.getValue("Class"), "one pair of quotes off, first of two wins");
        assertEquals("it''s", list.getValue("title"));
        assertEquals("\"half'", list.getValue("alt"), "unmatched quotes stay");
        assertEquals(3, list.getIndex("checked"));
        assertNull(list.getValue("checked"), "attribute without value");
        assertNull(list.getValue("missing"));
        assertEquals("CDATA", list.getType("title"));
        // Only the empty namespace URI matches, since attributes from tag text carry none.
        assertEquals(0, list.getIndex("", "class"));
        assertEquals(-1, list.getIndex("urn:x", "class"));

        list.setAttribute("title", "'kept'");
        list.setAttribute("href", "#top");
        assertEquals("'kept'", list.getValue(1), "setAttribute stores the value as given");
        assertEquals("#top", list.getValue("href"));
        // Setting title replaced its entry, and only href was appended, so five became six.
        assertEquals(6, list.getLength());
        assertEquals("#top", new SaxElementAttributes(list).getAttribute("href"));
        list.clear();
        assertEquals(0, list.getLength());
        assertNull(list.getQName(0));
    }
}
