package org.wellarel.css;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The rules of one parsed style sheet in source order: RuleSet, ImportRule, PageRule,
 * FontFaceRule and NamespaceRule objects.
 */
public class StyleSheet
{
    private ArrayList rules = new ArrayList();

    public StyleSheet() {
    }

    public void add(Object rule) {
        // Kept in call order; nulls and duplicates are added as well.
        rules.add(rule);
    }

    /**
     * The iterator supports remove().
     */
    public Iterator getRules() {
        return rules.iterator();
    }
}
