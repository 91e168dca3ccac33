package org.wellarel.css;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.wellarel.css.util.ElementAttributes;

/**
 * The cascade: holds the rules of the added style sheets and the stack of open elements. Each
 * started element is matched against every rule; its style then gives the winning value of each
 * property by !important, specificity and document order, with its style attribute last.
 */
public class StyleResolver
{
    private ArrayList rules = new ArrayList();
    /**
     * The count runs across all added sheets, so the rules of a later sheet rank after those of an
     * earlier one.
     */
    private int ruleCount;
    private StyleNode current;
    /**
     * Top-level elements chain like siblings, so first-child and nth-child also work at the top.
     */
    private StyleNode lastTopLevel;
    private int topLevelCount;

    private static class Rule
    {
        CssResult[] selectors;
        int[] specificity;
        int order;
        StyleSheetResult declarations;
    }

    public StyleResolver() {
    }

    /**
     * Adds the rule sets of sheet after the rules added before. A media set that names neither
     * "all" nor "pdf" leaves the sheet out; null applies it.
     */
    public void addStyleSheet(StyleSheet sheet, Set media) {
        if (sheet == null)
            return;
        // Only media naming all or pdf apply; an empty set leaves the sheet out.
        if (media != null && !media.contains("all") && !media.contains("pdf"))
            return;
        for (Iterator it = sheet.getRules(); it.hasNext();) {
            Object o = it.next();
            // Import, page, font-face and namespace rules take no part in matching.
            if (!(o instanceof RuleSet))
                continue;
            RuleSet ruleSet = (RuleSet) o;
            CssTerm[] selectors = ruleSet.getSelectors();
            Rule rule = new Rule();
            rule.selectors = new CssResult[selectors.length];
            rule.specificity = new int[selectors.length];
            for (int i = 0; i < selectors.length; i++) {
                // Resolved once here rather than once for each element.
                rule.selectors[i] = selectors[i].resolve();
                rule.specificity[i] = selectors[i].evaluate();
            }
            rule.order = ruleCount++;
            rule.declarations = ruleSet.getDeclarations();
            rules.add(rule);
        }
    }

    /**
     * Opens an element as the last child of the current one and collects the rules matching it.
     * Where several selectors of one rule match, the most specific one counts.
     */
    public void startElement(String namespace, String name, ElementAttributes attributes) {
        StyleNode node;
        if (current == null) {
            // With no open element, the node starts or continues the top-level sibling chain.
            node = new StyleNode(namespace, name, attributes, null, lastTopLevel, ++topLevelCount);
            lastTopLevel = node;
        } else {
            node = new StyleNode(namespace, name, attributes, current, current.lastChild, ++current.childCount);
            current.lastChild = node;
        }
        for (Iterator it = rules.iterator(); it.hasNext();) {
            Rule rule = (Rule) it.next();
            // -1 means no match yet, because 0 is a real specificity, as for *.
            int specificity = -1;
            for (int i = 0; i < rule.selectors.length; i++) {
                // Less specific selectors are skipped without testing, since they could not raise
                // the result.
                if (rule.specificity[i] > specificity && rule.selectors[i].matches(node))
                    specificity = rule.specificity[i];
            }
            // A rule with no selectors never gets here.
            if (specificity >= 0)
                node.getStyle().addMatch(rule.declarations, specificity, rule.order);
        }
        current = node;
    }

    /**
     * Adds the declarations of a style attribute to the current element.
     */
    public void addInlineStyle(StyleSheetResult declarations) {
        // Applies to the element started last and not yet ended.
        current.getStyle().addInline(declarations);
    }

    public void endElement() {
        current = current.getParent();
    }

    public StyleNode getCurrentNode() {
        return current;
    }
}
