package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A pseudo-class. Without arguments: first-child, first-of-type, root and link (an element with
 * an href) can hold for an element at the time its style is resolved; the others (hover,
 * visited, last-child...) and the single-colon pseudo-elements (before, after, first-line,
 * first-letter) never match. With arguments {a, b}: nth-child and nth-of-type hold when the
 * element's position is a*n+b for some n >= 0.
 */
public class PseudoSelector extends CssTerm
{
    private String name;
    private Integer[] nthArgs;

    public PseudoSelector(String name, Integer[] nthArgs) {
        this.name = name;
        this.nthArgs = nthArgs;
    }

    @Override
    boolean matches(StyleNode node) {
        // Names compare without case, so :First-Child matches like :first-child.
        String n = name.toLowerCase();
        if (nthArgs == null) {
            if (n.equals("first-child"))
                return node.getIndex() == 1;
            if (n.equals("first-of-type"))
                return node.getTypeIndex() == 1;
            if (n.equals("root"))
                return node.getParent() == null;
            if (n.equals("link"))
                return node.getAttributes().getAttribute("href") != null;
            return false;
        }
        // With arguments only the nth forms can match; any other name gives false.
        if (n.equals("nth-child"))
            return isNth(node.getIndex());
        if (n.equals("nth-of-type"))
            return isNth(node.getTypeIndex());
        return false;
    }

    private boolean isNth(int index) {
        int a = nthArgs[0].intValue();
        int b = nthArgs[1].intValue();
        // With a = 0 only position b matches, and there is no division by zero.
        if (a == 0)
            return index == b;
        // n = (index - b) / a must be whole and not negative. For 2n+1, positions 1, 3 and 5
        // match; for -n+3, positions 1 to 3.
        return (index - b) % a == 0 && (index - b) / a >= 0;
    }

    @Override
    public CssResult resolve() {
        return new SelectorResult(this);
    }

    @Override
    public int evaluate() {
        String n = name.toLowerCase();
        // Pseudo-elements weigh like an element name, every other pseudo-class like a class.
        if (n.equals("before") || n.equals("after") || n.equals("first-line") || n.equals("first-letter"))
            return 1;
        return 100;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print(':');
        pw.print(name);
        if (nthArgs != null) {
            pw.print('(');
            pw.print(nthArgs[0]);
            pw.print("n+");
            pw.print(nthArgs[1]);
            pw.print(')');
        }
    }
}
