package org.wellarel.css.util;

import java.util.Locale;

/**
 * One attribute of a start tag. The name is kept lower-cased; the value is null for an attribute
 * written without one.
 */
public class Attribute
{
    public String name;
    public String value;

    /**
     * rawValue is the value as the tokenizer read it: one pair of matching quotes around it is
     * taken off.
     */
    public Attribute(String name, String rawValue) {
        // A null name throws NullPointerException here.
        this.name = name.toLowerCase(Locale.ROOT);
        // Quotes come off only if the value has two or more characters. "\"a\"" becomes a and "''"
        // becomes empty, while a lone quote or a mixed pair such as "a' is kept as it is.
        if (rawValue != null && rawValue.length() >= 2) {
            char first = rawValue.charAt(0);
            if ((first == '"' || first == '\'') && rawValue.charAt(rawValue.length() - 1) == first) {
                rawValue = rawValue.substring(1, rawValue.length() - 1);
            }
        }
        this.value = rawValue;
    }

    public Attribute(String name) {
        this(name, null);
    }
}
