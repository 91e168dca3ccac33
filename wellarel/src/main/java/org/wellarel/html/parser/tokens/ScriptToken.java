package org.wellarel.html.parser.tokens;

import org.wellarel.css.util.AttributeList;

/**
 * A whole script element: the attributes of its start tag and its body, whose toString() is the
 * script text.
 */
public class ScriptToken extends Token {

    public AttributeList attributes;

    public TokenList content;

    public ScriptToken(AttributeList attributes, TokenList content) {
        this.attributes = attributes;
        this.content = content;
    }

    public String toString() {
        // Only the body is printed; the start tag and its attributes are left out.
        return content.toString();
    }
}
