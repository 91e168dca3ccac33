/*
 * Describes an HTML tag by name plus six boolean traits, each set from an int constructor argument
 * where only the value 1 counts as true. forName looks the name up in the shared
 * TagRegistry.tagsByName map and, for an unseen name, creates and registers an entry.
 */
package org.wellarel.html.doc;

public class ElementType {
    private String tagName;
    private boolean empty;
    private boolean inline;
    private boolean block;
    private boolean preformatted;
    private boolean table;
    private boolean form;

    /**
     * @param empty 1 if element can not have content
     */
    public ElementType(String name, int block, int inline,
            int empty, int preformatted, int table, int form) {
        this.tagName    = name;
        this.block        = block == 1;
        this.inline        = inline == 1;
        this.empty        = empty == 1;
        this.preformatted= preformatted == 1;
        this.table        = table == 1;
        this.form        = form == 1;
    }

    public static ElementType forName(String name) {
        ElementType t = (ElementType) TagRegistry.tagsByName.get(name);
        if (t == null) {
            // Unknown names get only the empty flag set, and the put makes later lookups of the
            // same name return this same instance.
            t = new ElementType(name, 0, 0, 1, 0, 0, 0);
            TagRegistry.tagsByName.put(name, t);
        }
        return t;
    }

    public String toString() {
        return tagName;
    }

    public boolean isBlock() {
        return block;
    }
    public boolean isEmpty() {
        return empty;
    }
    public boolean isNonRendered() {
        return inline;
    }
    public boolean isInHtmlTag() {
        return preformatted;
    }
    public boolean isTable() {
        return table;
    }
    public boolean rejectsChildren() {
        return form;
    }
}
