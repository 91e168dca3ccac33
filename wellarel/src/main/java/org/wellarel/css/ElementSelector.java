package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A type selector such as p or svg|rect. The name compares without case. A null namespace URI
 * matches any namespace, "" only elements without one.
 */
public class ElementSelector extends CssTerm
{
    private String prefix;
    private String namespaceUri;
    private String name;

    public ElementSelector(String prefix, String namespaceUri, String name) {
        this.prefix = prefix;
        this.namespaceUri = namespaceUri;
        this.name = name;
    }

    @Override
    boolean matches(StyleNode node) {
        // A selector without a name matches nothing, and P and p count as the same name.
        if (name == null || !name.equalsIgnoreCase(node.getName()))
            return false;
        if (namespaceUri == null)
            return true;
        // An element without a namespace compares as "", so only a "" selector namespace can match
        // it.
        String ns = node.getNamespace() == null ? "" : node.getNamespace();
        return namespaceUri.equals(ns);
    }

    @Override
    public CssResult resolve() {
        return new SelectorResult(this);
    }

    @Override
    public int evaluate() {
        return 1;
    }

    @Override
    public void print(PrintWriter pw) {
        // The prefix prints only when given, so svg|rect keeps its form and p stays bare.
        if (prefix != null) {
            pw.print(prefix);
            pw.print('|');
        }
        pw.print(name);
    }
}
