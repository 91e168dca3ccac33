package org.wellarel.css;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The declarations that apply to one element: those of the matching rules, each with its
 * selector's specificity and the rule's place in document order, and those of its style
 * attribute. getResult() gives the cascaded value of each property.
 */
public class CascadedStyle
{
    private ArrayList matched = new ArrayList();
    private ArrayList inline = new ArrayList();
    private StyleSheetResult result;

    private static class Match
    {
        StyleSheetResult declarations;
        int specificity;
        int order;

        Match(StyleSheetResult declarations, int specificity, int order) {
            this.declarations = declarations;
            this.specificity = specificity;
            this.order = order;
        }
    }

    /**
     * Orders by ascending specificity, then by document order. Collections.sort is stable, so
     * matches equal in both keep the order in which they were added.
     */
    private static final Comparator CASCADE_ORDER = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            Match m1 = (Match) o1;
            Match m2 = (Match) o2;
            if (m1.specificity != m2.specificity)
                return m1.specificity < m2.specificity ? -1 : 1;
            return m1.order < m2.order ? -1 : (m1.order == m2.order ? 0 : 1);
        }
    };

    void addMatch(StyleSheetResult declarations, int specificity, int order) {
        matched.add(new Match(declarations, specificity, order));
        // Any new match makes the cached result stale.
        result = null;
    }

    void addInline(StyleSheetResult declarations) {
        inline.add(declarations);
        result = null;
    }

    /**
     * Rule declarations are applied from the lowest specificity (then the earliest rule) to the
     * highest, the style attribute after them, so each later one wins; an !important value is
     * only replaced by a later !important one.
     */
    public StyleSheetResult getResult() {
        if (result == null) {
            // A copy is sorted so that matched keeps the order of insertion.
            ArrayList ordered = new ArrayList(matched);
            Collections.sort(ordered, CASCADE_ORDER);
            StyleSheetResult res = new StyleSheetResult();
            for (Iterator it = ordered.iterator(); it.hasNext();)
                copy(((Match) it.next()).declarations, res);
            for (Iterator it = inline.iterator(); it.hasNext();)
                copy((StyleSheetResult) it.next(), res);
            result = res;
        }
        return result;
    }

    private static void copy(StyleSheetResult from, StyleSheetResult to) {
        for (Iterator keys = from.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            // What handle does with a repeated key decides the result, so the order of the copy
            // calls is the cascade order.
            to.handle(key, from.get(key));
        }
    }
}
