package org.wellarel.html.parser;

/**
 * Constants shared by HtmlLexer and HtmlTokenizer.
 */
public interface TokenSource {

    /**
     * Printable name of each token kind, used in the messages of ParseException. Kinds 1 to 8
     * are never produced by the lexer.
     */
    String[] TOKEN_IMAGES = {
        "<EOF>",
        "<KIND_1>", "<KIND_2>", "<KIND_3>", "<KIND_4>",
        "<KIND_5>", "<KIND_6>", "<KIND_7>", "<KIND_8>",
        "<LINE_BREAK>",
        "<LT_RUN>",
        "\"<\"",
        "\"<!--\"",
        "<LT_RUN_END_TAG>",
        "\"</\"",
        "\"<!\"",
        "<TEXT>",
        "\"script\"",
        "\"style\"",
        "\"svg\"",
        "<TAG_NAME>",
        "<NOT_A_TAG>",
        "<TAG_SPACE>",
        "<ATTRIBUTE_NAME>",
        "\">\"",
        "\"/>\"",
        "\"=\"",
        "\"</\"",
        "\"<\"",
        "<TAG_CHARACTER>",
        "<VALUE_SPACE>",
        "<ATTRIBUTE_VALUE>",
        "<VALUE_CHARACTER>",
        "<DECLARATION>",
        "\">\"",
        "\"</style>\"",
        "\"</svg>\"",
        "<BODY_LINE_BREAK>",
        "\"<\"",
        "<BODY_TEXT>",
        "\"-->\"",
        "\"-\"",
        "<COMMENT_LINE_BREAK>",
        "<COMMENT_TEXT>",
        "\"</script>\"",
    };
}
