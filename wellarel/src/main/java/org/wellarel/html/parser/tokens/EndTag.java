package org.wellarel.html.parser.tokens;

import java.util.Locale;

import org.wellarel.html.doc.ElementType;

public class EndTag extends Token {

    public ElementType type;

    public EndTag(ElementType type) {
        this.type = type;
    }

    /**
     * The name comes in the case of the source and is looked up in lower case.
     */
    public EndTag(String name) {
        // Locale.ROOT keeps the lower-casing the same under every default locale, such as Turkish.
        this(ElementType.forName(name.toLowerCase(Locale.ROOT)));
    }

    public String toString() {
        return "</" + type + ">";
    }
}
