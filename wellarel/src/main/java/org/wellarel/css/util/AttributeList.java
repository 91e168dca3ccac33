/*
 * Keeps the attributes in an ArrayList and answers each SAX query from it. Index getters check the
 * range and return null outside 0 to size-1. Name getters first find an index through
 * getIndex(String) and pass it on, so an unknown name yields null. add, setAttribute and clear
 * change the list in place, so an index read earlier can point elsewhere afterwards.
 */
package org.wellarel.css.util;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * The attributes of a start tag in source order, readable as SAX attributes (qualified name =
 * local name, no namespace URI, type CDATA). Names compare without case; where a name occurs
 * twice the first one counts.
 */
public class AttributeList implements Attributes
{
    private ArrayList list = new ArrayList();

    public AttributeList() {
    }

    public void add(Attribute attribute) {
        list.add(attribute);
    }

    /**
     * Replaces the value of the named attribute, or appends the attribute.
     */
    public void setAttribute(String name, String value) {
        // Because getIndex ignores case, setAttribute("ID", v) replaces the value of an existing
        // "id" instead of adding a second entry.
        int i = getIndex(name);
        if (i >= 0) {
            ((Attribute) list.get(i)).value = value;
        } else {
            // The one-argument constructor lower-cases the name and leaves the value null, so the
            // value is set here.
            Attribute a = new Attribute(name);
            a.value = value;
            list.add(a);
        }
    }

    public void clear() {
        list.clear();
    }

    @Override
    public int getLength() {
        return list.size();
    }

    @Override
    public String getURI(int index) {
        return index >= 0 && index < list.size() ? "" : null;
    }

    @Override
    public String getLocalName(int index) {
        return getQName(index);
    }

    @Override
    public String getQName(int index) {
        return index >= 0 && index < list.size() ? ((Attribute) list.get(index)).name : null;
    }

    @Override
    public String getType(int index) {
        return index >= 0 && index < list.size() ? "CDATA" : null;
    }

    @Override
    public String getValue(int index) {
        return index >= 0 && index < list.size() ? ((Attribute) list.get(index)).value : null;
    }

    @Override
    public int getIndex(String uri, String localName) {
        // A non-empty namespace URI never matches, since every attribute here reports the empty
        // URI.
        return uri == null || uri.length() == 0 ? getIndex(localName) : -1;
    }

    @Override
    public int getIndex(String qName) {
        // The scan returns the earliest match, and a null qName matches nothing because
        // equalsIgnoreCase(null) is false.
        for (int i = 0; i < list.size(); i++) {
            if (((Attribute) list.get(i)).name.equalsIgnoreCase(qName))
                return i;
        }
        return -1;
    }

    @Override
    public String getType(String uri, String localName) {
        return getType(getIndex(uri, localName));
    }

    @Override
    public String getType(String qName) {
        return getType(getIndex(qName));
    }

    @Override
    public String getValue(String uri, String localName) {
        return getValue(getIndex(uri, localName));
    }

    @Override
    public String getValue(String qName) {
        return getValue(getIndex(qName));
    }
}
