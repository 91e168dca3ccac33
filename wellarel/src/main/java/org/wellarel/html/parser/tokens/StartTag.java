package org.wellarel.html.parser.tokens;

import java.util.Locale;

import org.wellarel.css.util.AttributeList;
import org.wellarel.html.doc.ElementType;

public class StartTag extends Token {

    public ElementType type;

    /**
     * Null for tags the tree repair makes up.
     */
    public AttributeList attributes;

    /**
     * Written as {@code <tag/>}.
     */
    public boolean selfClosing;

    public StartTag(ElementType type, AttributeList attributes) {
        this.type = type;
        this.attributes = attributes;
    }

    /**
     * The name comes in the case of the source and is looked up in lower case.
     */
    public StartTag(String name, AttributeList attributes) {
        // Locale.ROOT keeps the lower-casing the same under every default locale.
        this(ElementType.forName(name.toLowerCase(Locale.ROOT)), attributes);
    }

    /**
     * A tag that opens the same element again; the attributes are shared with the original.
     */
    public StartTag(StartTag tag) {
        // The attribute list is shared, not copied: setAttribute on one tag changes the other too,
        // unless the list was null.
        this(tag.type, tag.attributes);
        this.selfClosing = tag.selfClosing;
    }

    public void setEmpty(boolean empty) {
        this.selfClosing = empty;
    }

    public String getAttribute(String name) {
        // A missing list and a missing attribute both give null.
        return (attributes == null) ? null : attributes.getValue(name);
    }

    public void setAttribute(String name, String value) {
        // The list is made on first use, so tags made up without attributes can still take some.
        if (attributes == null) {
            attributes = new AttributeList();
        }
        attributes.setAttribute(name, value);
    }

    public String toString() {
        StringBuffer b = new StringBuffer("<").append(type);
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                b.append(' ').append(attributes.getQName(i));
                // A null value prints the bare name, as in <input disabled>.
                if (attributes.getValue(i) != null) {
                    b.append("=\"").append(attributes.getValue(i)).append('"');
                }
            }
        }
        return b.append(selfClosing ? "/>" : ">").toString();
    }
}
