package org.wellarel.pd4ml.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class HtmlLineStylerTest {

    /**
     * Indexed by the token kind t[2], so this order must match the styler's kind numbers.
     */
    private static final String[] NAMES = {"tag", "attr", "value", "comment", "decl"};

    private final HtmlLineStyler styler = new HtmlLineStyler();

    /** "start:length:kind" of each token of the line, in order. */
    private String tokens(String before, String line) {
        StringBuilder sb = new StringBuilder();
        // The before text is everything above the line. It carries an open comment, tag or quoted
        // value into the line.
        List<int[]> tokens = styler.lineTokens(before, line);
        for (int[] t : tokens) {
            sb.append(t[0]).append(':').append(t[1]).append(':').append(NAMES[t[2]]).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void tagsAttributesValuesAndDeclarationsOfOneLine() {
        // Quoted values count their quotes: "x" starts at 9 with length 3. Closing tags include
        // the slash: "</p" has length 3.
        assertEquals("0:2:tag 3:5:attr 9:3:value 12:1:tag 15:3:tag 18:1:tag",
            tokens("", "<p class=\"x\">Hi</p>"));
        // unquoted value, empty element, declaration, and a '<' that opens no tag
        assertEquals("0:15:decl 16:4:tag 21:5:attr 27:1:value 29:2:tag",
            tokens("", "<!DOCTYPE html> <img width=5 /> a < b"));
    }

    @Test
    void commentsTagsAndQuotedValuesGoOnOverLineBreaks() {
        // the comment opened on the line above ends on this one
        assertEquals("0:5:comment 6:3:tag 9:2:tag", tokens("<!-- a\n", "b --> <br/>"));
        // a line inside the comment is all comment
        assertEquals("0:10:comment", tokens("<!-- a\n", "<b>bold</b"));
        // the quoted value opened above closes here, then the tag goes on
        assertEquals("0:4:value 5:5:attr 11:1:value 12:1:tag",
            tokens("<td style=\"color:\n", "red\" width=5>x"));
        // a tag whose attributes go on to the next line
        assertEquals("0:4:tag 5:5:attr", tokens("", "<img align"));
    }
}
