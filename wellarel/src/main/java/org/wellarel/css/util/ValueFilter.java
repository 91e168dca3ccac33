package org.wellarel.css.util;

import org.wellarel.css.CssValue;

/**
 * Lets the user of the CSS parser convert each declared value as it is read. The result may be
 * null (the declaration is dropped) or a HashMap of property names to values (the declaration
 * stands for several properties).
 */
public interface ValueFilter
{
    /**
     * property is the declared name. The result takes the place of value, and null or a HashMap is
     * read as the class comment says.
     */
    Object filter(String property, CssValue value);

    /**
     * Same for a value declared !important (an ImportantValue).
     */
    Object filterImportant(String property, CssValue value);
}
