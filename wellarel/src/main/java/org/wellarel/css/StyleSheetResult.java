package org.wellarel.css;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The declarations of one block (a rule body or a style attribute), by property name. A later
 * declaration of a property replaces an earlier one, except that a value that is not !important
 * never replaces an !important one.
 */
public class StyleSheetResult implements DeclarationHandler
{
    private LinkedHashMap values = new LinkedHashMap();

    public StyleSheetResult() {
    }

    @Override
    public void handle(String property, Object value) {
        // An !important value gives way only to another !important one; color: red !important
        // followed by color: blue keeps red.
        if (values.get(property) instanceof ImportantValue && !(value instanceof ImportantValue))
            return;
        // Putting an existing key again keeps its first place in keys().
        values.put(property, value);
    }

    /**
     * Property names in the order they were first declared.
     */
    public Iterator keys() {
        return values.keySet().iterator();
    }

    public Object get(String property) {
        return values.get(property);
    }
}
