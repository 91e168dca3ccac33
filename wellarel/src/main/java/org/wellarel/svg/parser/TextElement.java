package org.wellarel.svg.parser;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The content of a text element as chunks: its own text and the text of its tspan children, in
 * document order. White space is collapsed; chunks of white space only are dropped.
 */
public class TextElement {

    public TextStyle style;
    public ArrayList chunks = new ArrayList();

    private Stack spans = new Stack();

    // the chunk that further characters of the same element are appended to
    private TextChunk openChunk;

    public TextElement(TextStyle style) {
        this.style = style;
    }

    /**
     * Ends the open chunk so the span's text starts a chunk of its own.
     */
    public void addSpan(TextStyle spanStyle) {
        spans.push(spanStyle);
        openChunk = null;
    }

    public void endSpan() {
        if (!spans.isEmpty()) {
            spans.pop();
        }
        openChunk = null;
    }

    public void appendText(String text) {
        // Line breaks and tabs become spaces so collapse merges them too.
        text = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        if (openChunk != null) {
            // Merges spaces across the joint: "a " + " b" gives "a b".
            openChunk.text = collapse(openChunk.text + text);
            return;
        }
        // With no open chunk, white space alone is dropped.
        if (text.trim().length() == 0) {
            return;
        }
        TextStyle current;
        if (!spans.isEmpty()) {
            current = (TextStyle) spans.peek();
            // the position of a span applies to its first chunk only
            if (containsStyle(current)) {
                current = new TextStyle(current);
            }
        } else {
            // text after the first chunk continues where the previous chunk ended
            current = chunks.isEmpty() ? style : new TextStyle(style);
        }
        // Only the first chunk loses leading space; later ones keep it as the word gap.
        openChunk = new TextChunk(current, collapse(chunks.isEmpty() ? text.stripLeading() : text));
        chunks.add(openChunk);
    }

    private boolean containsStyle(TextStyle s) {
        for (int i = 0; i < chunks.size(); i++) {
            // Compared by identity, not equality.
            if (((TextChunk) chunks.get(i)).style == s) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs of spaces become one, without trimming: "a   b " gives "a b ".
     */
    private static String collapse(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
