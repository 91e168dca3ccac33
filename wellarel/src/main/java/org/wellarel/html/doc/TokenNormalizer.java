package org.wellarel.html.doc;

import java.util.List;

import org.wellarel.html.parser.ParseResult;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.TokenList;
import org.wellarel.pd4ml.npdf.PdfStreams;

/**
 * Turns the tokens of HtmlTokenizer into the list the document is built from: balanced by
 * HtmlTreeFixer, with the entities of the text decoded.
 */
public class TokenNormalizer {

    /**
     * The returned list may hold null slots, which the reader skips.
     */
    public static List normalize(ParseResult parsingResult, boolean debug) {
        // Balancing runs before decoding, so entities are decoded only in the text tokens that
        // remain in the fixed list.
        TokenList tokens = HtmlTreeFixer.fixTokens(parsingResult, true);

        for (int i = 0; i < tokens.size(); i++) {
            Object token = tokens.get(i);
            if (token instanceof TextToken) {
                TextToken text = (TextToken) token;
                text.text = PdfStreams.decodeEntities(text.text);
            }
            // instanceof is false for null, so null slots are already skipped by the decode step.
            // This check keeps them out of the debug output too.
            if (debug && token != null) {
                System.out.println(token);
            }
        }
        return tokens;
    }
}
