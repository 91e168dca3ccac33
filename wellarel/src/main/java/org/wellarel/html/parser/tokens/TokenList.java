package org.wellarel.html.parser.tokens;

import java.util.ArrayList;

/**
 * The tokens of a document in order. Removing a token leaves an empty (null) slot, so the
 * indexes of the tokens after it stay valid while the list is being repaired; readers skip
 * null slots.
 */
public class TokenList extends ArrayList {

    public TokenList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Empties the slot; nothing moves.
     */
    public void removeAt(int index) {
        set(index, null);
    }

    /**
     * Inserts before the token at index; the tokens from index on move one place up.
     */
    public void insertAt(int index, Token token) {
        // Indexes held for tokens at or after index must move up by one.
        add(index, token);
    }

    public void insertTokens(int index, TokenList tokens) {
        // The tokens go in in order before index; later tokens move up by tokens.size().
        addAll(index, tokens);
    }

    /**
     * The text of the tokens one after another; a line break stands for each BreakToken.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < size(); i++) {
            Object t = get(i);
            // Null slots left by removeAt are skipped.
            if (t != null) {
                // Each token adds its own toString(); a BreakToken adds "\n".
                b.append(t);
            }
        }
        return b.toString();
    }
}
