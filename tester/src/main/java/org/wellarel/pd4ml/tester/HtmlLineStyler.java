/*
 * Colours HTML in a StyledText. For each line asked for, a small state machine scans the text from
 * the document start through that line, so a token opened on an earlier line keeps its colour.
 * lineGetStyle fetches the text above, turns the tokens of lineTokens into StyleRanges at document
 * offsets, and add clips each token to the line. All instances share one static colour array,
 * indexed by the token-kind constants. Each line costs a scan of all the text above it.
 */
package org.wellarel.pd4ml.tester;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

/**
 * Colours the HTML source editor: tags, attribute names, attribute values, comments and
 * declarations (<!DOCTYPE ...>). A comment, a tag or a quoted value may span lines, so the text
 * above the line is scanned to know where the line starts.
 */
public class HtmlLineStyler implements LineStyleListener {

    // token kinds, the indexes of their colours
    static final int TAG_COLOR = 0;
    static final int ATTRIBUTE_COLOR = 1;
    static final int VALUE_COLOR = 2;
    static final int COMMENT_COLOR = 3;
    static final int DECLARATION_COLOR = 4;

    /**
     * Made on the first styled line: colours need the SWT library of the platform.
     */
    private static Color[] colors;

    // scanner states
    private static final int TEXT = 0;
    private static final int TAG_NAME = 1;
    private static final int TAG = 2;
    private static final int ATTRIBUTE = 3;
    private static final int VALUE = 4;
    /**
     * QUOTED_VALUE remembers its opening character in quote, so a ' inside a "..." value does not
     * end it.
     */
    private static final int QUOTED_VALUE = 5;
    private static final int COMMENT = 6;
    private static final int DECLARATION = 7;

    public HtmlLineStyler() {
    }

    public void lineGetStyle(LineStyleEvent event) {
        String before = "";
        if (event.widget instanceof StyledText) {
            // With no StyledText behind the event, the line is scanned alone, as if nothing came
            // before it.
            before = ((StyledText) event.widget).getTextRange(0, event.lineOffset);
        }
        if (colors == null) {
            // The order must match the colour indexes: tag, attribute, value, comment,
            // declaration.
            colors = new Color[] {new Color(63, 127, 127), new Color(127, 0, 127),
                new Color(42, 0, 255), new Color(63, 95, 191), new Color(128, 128, 128)};
        }
        List<int[]> tokens = lineTokens(before, event.lineText);
        StyleRange[] styles = new StyleRange[tokens.size()];
        for (int i = 0; i < styles.length; i++) {
            int[] token = tokens.get(i);
            // Token starts are relative to the line; adding lineOffset gives the document offset
            // that StyleRange takes.
            styles[i] = new StyleRange(event.lineOffset + token[0], token[1], colors[token[2]], null, SWT.NORMAL);
        }
        event.styles = styles;
    }

    /**
     * @param before the whole text above the line
     * @param line   the text of the line
     * @return the coloured tokens of the line as {start in the line, length, colour}, in order,
     *         not overlapping
     */
    List<int[]> lineTokens(String before, String line) {
        String text = before + line;
        int lineStart = before.length();
        List<int[]> styles = new ArrayList<int[]>();

        int state = TEXT;
        char quote = 0;
        int tokenStart = 0;
        int i = 0;
        // Cases that have already moved i use continue to skip the i++ at the bottom; all other
        // cases advance by one character.
        while (i < text.length()) {
            char c = text.charAt(i);
            switch (state) {
                case TEXT:
                    // A '<' that is last in the text, or is not followed by !, ?, / or a letter
                    // (as in a < b), stays plain text.
                    if (c == '<' && i + 1 < text.length()) {
                        char n = text.charAt(i + 1);
                        // This is checked before the '!' case so that <!-- starts a comment, not a
                        // declaration; the four opening characters are skipped.
                        if (text.startsWith("<!--", i)) {
                            state = COMMENT;
                            tokenStart = i;
                            i += 4;
                            continue;
                        } else if (n == '!' || n == '?') {
                            state = DECLARATION;
                            tokenStart = i;
                        } else if (n == '/' || Character.isLetter(n)) {
                            state = TAG_NAME;
                            tokenStart = i;
                            if (n == '/') {
                                // Stepping over the slash here, plus the i++ at the bottom, makes
                                // TAG_NAME start at the name: for </p>, the token starts at '<'
                                // and scanning resumes at 'p'.
                                i++;
                            }
                        }
                    }
                    break;
                case TAG_NAME:
                    // The character that ends the name is not consumed, so TAG handles it: for
                    // <br>, "<br" becomes one tag token of 3 and the '>' a second one of 1.
                    if (!Character.isLetterOrDigit(c) && c != ':' && c != '-' && c != '_') {
                        add(styles, tokenStart, i, TAG_COLOR, lineStart, text.length());
                        state = TAG;
                        continue;
                    }
                    break;
                case TAG:
                    if (c == '>' || (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '>')) {
                        // A '>' closes the tag with one character and a '/>' with two; both get
                        // the tag colour.
                        int end = c == '>' ? i + 1 : i + 2;
                        add(styles, i, end, TAG_COLOR, lineStart, text.length());
                        state = TEXT;
                        i = end;
                        continue;
                    } else if (c == '=') {
                        state = VALUE;
                    } else if (!Character.isWhitespace(c)) {
                        state = ATTRIBUTE;
                        tokenStart = i;
                    }
                    break;
                case ATTRIBUTE:
                    // The character that ends the name is scanned again in TAG, so an '=' or a '>'
                    // right after the name still takes effect.
                    if (Character.isWhitespace(c) || c == '=' || c == '>' || c == '/') {
                        add(styles, tokenStart, i, ATTRIBUTE_COLOR, lineStart, text.length());
                        state = TAG;
                        continue;
                    }
                    break;
                case VALUE:
                    if (c == '"' || c == '\'') {
                        state = QUOTED_VALUE;
                        quote = c;
                        tokenStart = i;
                    } else if (c == '>') {
                        // A '>' right after '=' leaves an empty value, and TAG then closes the
                        // tag.
                        state = TAG;
                        continue;
                    } else if (!Character.isWhitespace(c)) {
                        // an unquoted value runs to the next blank or the end of the tag
                        int end = i;
                        while (end < text.length() && !Character.isWhitespace(text.charAt(end))
                            && text.charAt(end) != '>') {
                            end++;
                        }
                        // For example, in width=100> only 100 is coloured, and i stops on the '>'
                        // so TAG can close the tag.
                        add(styles, i, end, VALUE_COLOR, lineStart, text.length());
                        state = TAG;
                        i = end;
                        continue;
                    }
                    break;
                case QUOTED_VALUE:
                    // The token includes both quotes; a newline inside does not end it, so a value
                    // can run over several lines.
                    if (c == quote) {
                        add(styles, tokenStart, i + 1, VALUE_COLOR, lineStart, text.length());
                        state = TAG;
                    }
                    break;
                case COMMENT:
                    // Only --> ends a comment; a lone '>' inside it does not.
                    if (text.startsWith("-->", i)) {
                        add(styles, tokenStart, i + 3, COMMENT_COLOR, lineStart, text.length());
                        state = TEXT;
                        i += 3;
                        continue;
                    }
                    break;
                case DECLARATION:
                    // A declaration ends at its first '>', so <!DOCTYPE html> is one token.
                    if (c == '>') {
                        add(styles, tokenStart, i + 1, DECLARATION_COLOR, lineStart, text.length());
                        state = TEXT;
                    }
                    break;
            }
            i++;
        }

        // a token left open at the end of the line is coloured up to the line end
        switch (state) {
            // TEXT, TAG and VALUE leave no token open and add nothing here.
            case TAG_NAME:
                add(styles, tokenStart, text.length(), TAG_COLOR, lineStart, text.length());
                break;
            case ATTRIBUTE:
                add(styles, tokenStart, text.length(), ATTRIBUTE_COLOR, lineStart, text.length());
                break;
            case QUOTED_VALUE:
                add(styles, tokenStart, text.length(), VALUE_COLOR, lineStart, text.length());
                break;
            case COMMENT:
                add(styles, tokenStart, text.length(), COMMENT_COLOR, lineStart, text.length());
                break;
            case DECLARATION:
                add(styles, tokenStart, text.length(), DECLARATION_COLOR, lineStart, text.length());
                break;
        }
        return styles;
    }

    /**
     * Adds the part of the token [start, end) that lies on the line [lineStart, lineEnd).
     */
    private static void add(List<int[]> styles, int start, int end, int color,
            int lineStart, int lineEnd) {
        // A token that starts above the line is cut at the line start, and a token wholly above
        // the line ends up with end <= start and is dropped. For example, with lineStart 10, the
        // token [4, 13) becomes {0, 3, colour}.
        start = Math.max(start, lineStart);
        end = Math.min(end, lineEnd);
        if (end <= start) {
            return;
        }
        styles.add(new int[] {start - lineStart, end - start, color});
    }
}
