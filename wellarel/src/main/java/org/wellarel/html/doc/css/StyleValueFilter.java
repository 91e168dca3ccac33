package org.wellarel.html.doc.css;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.wellarel.css.CssValue;
import org.wellarel.css.ImportantValue;
import org.wellarel.css.util.ValueFilter;

/**
 * Converts each value the CSS parser reads through its CssProcessor: shorthands are split into
 * their longhand properties, plain values become Java values (toJavaValue), !important values
 * stay CssValues wrapped as important so the cascade can rank them; they are converted when the
 * element's style is resolved.
 */
public class StyleValueFilter implements ValueFilter {

    private CssProcessor processor;

    public StyleValueFilter(CssProcessor processor) {
        this.processor = processor;
    }

    /**
     * Returns either the expanded HashMap of longhand names to values or a single converted value,
     * so callers must handle both.
     */
    public Object filter(String property, CssValue value) {
        Object expanded = processor.expandShorthand(property, value);
        if (expanded instanceof HashMap) {
            HashMap map = (HashMap) expanded;
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Entries are overwritten in place, so the map expandShorthand returned is the one
                // handed back, now holding Java values. Keys must be Strings and values CssValues
                // for the casts to succeed.
                e.setValue(processor.toJavaValue((String) e.getKey(), (CssValue) e.getValue()));
            }
            return map;
        }
        return processor.toJavaValue(property, (CssValue) expanded);
    }

    public Object filterImportant(String property, CssValue value) {
        Object expanded = processor.expandShorthand(property, value);
        if (expanded instanceof HashMap) {
            HashMap map = (HashMap) expanded;
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Each longhand gets its own ImportantValue, so its importance survives the split.
                e.setValue(new ImportantValue((CssValue) e.getValue()));
            }
            return map;
        }
        return value;
    }
}
