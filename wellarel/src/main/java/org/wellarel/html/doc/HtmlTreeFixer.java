package org.wellarel.html.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.html.parser.ParseResult;
import org.wellarel.html.parser.tokens.MarkupToken;
import org.wellarel.html.parser.tokens.EndTag;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;

/**
 * Extends TagRegistry so the tag type constants can be used without qualification.
 */
public class HtmlTreeFixer extends TagRegistry {

    /**
     * Rearranges the token list so that the elements are nested in an
     * acceptable sequence. Missing HTML and BODY tags are inserted, misplaced
     * tags are moved, closed or removed, and all elements still open at the
     * end are closed.
     * 
     * @param source Provides the token list to check and fix.
     * @param allowImpiedTags Not evaluated.
     * @return The fixed tokens.
     */
    public static TokenList fixTokens(ParseResult source, boolean allowImpiedTags) {
        // True while inside HEAD. Only types whose isInHtmlTag flag is set are kept there.
        boolean headTagEmitted = false;
        boolean bodyTagEmitted = false;
        // True once BODY has been entered, whether it was written or implied.
        boolean inTagMode = false;
        // True when HTML or BODY was made up here, so a later real HTML or HEAD start can restart
        // the scan state.
        boolean bodyImplied = false;
        Stack tagStack = new Stack();
        TokenList tokens = source.getTokens();

        // prevToken holds the most recent end tag before the current token, used to drop repeated
        // end tags of rows, cells and tables.
        Token lastToken = null;
        Token prevToken = null;
        int i;
        int cnt = tokens.size();
        // Every insert before the current token raises both i and cnt, so i still points at the
        // token being handled.
        for (i = 0; i < cnt; ++i) {
            if (lastToken != null && lastToken instanceof EndTag) {
                prevToken = lastToken;
            }
            lastToken = (Token)tokens.get(i);
            // Empty slots are skipped.
            if (lastToken == null) {
                continue;
            }

            // Remove anything but start tags and text while no element is open.
            if (tagStack.size() == 0) {
                if (!(lastToken instanceof StartTag) && !(lastToken instanceof TextToken)) {
                    tokens.removeAt(i);
                    continue;
                }
            }

            // The innermost open element, or null when none is open.
            StartTag curTag = (tagStack.size() > 0 ? (StartTag)tagStack.lastElement() : null);

            if (lastToken instanceof MarkupToken) {
                // don't change anything
            } else if (lastToken instanceof StartTag) {
                StartTag newTag = (StartTag)lastToken;
                ElementType elType = newTag.type;
                // Page headers, page footers and watermarks met before the body is
                // entered are moved behind the following BODY start tag.
                if ((elType == PAGE_HEADER || elType == pageFooterTag || elType == WATERMARK)
                        && !inTagMode && !bodyImplied)
                {
                    // The element's tokens are placed later in the list, so the scan handles them
                    // again at their new position.
                    int offset = relocateElement(i, elType, tagStack, tokens);
                    if (offset > 0) {
                        cnt = cnt + offset;
                        continue;
                    }
                }

                // A real HTML start after an implied body: tokens before it are dropped and this
                // HTML becomes the root of a fresh stack.
                if (bodyImplied && elType == htmlTag) {
                    // reset the state
                    tagStack = new Stack();
                    for (int j = 0; j < i; ++j) {
                        tokens.removeAt(j); // remove these tokens
                    }
                    tagStack.push(newTag);
                    bodyImplied = false;
                    headTagEmitted = false;
                    bodyTagEmitted = false;
                    inTagMode = false;
                } else if (bodyImplied && elType == headTag) {
                    // reset the state
                    tagStack = new Stack();
                    for (int j = 0; j < i; ++j) {
                        tokens.removeAt(j); // remove these tokens
                    }

                    // A HEAD after an implied body gets an HTML start in front of it, and head
                    // mode starts.
                    StartTag htmlTag = new StartTag(TagRegistry.htmlTag, null);
                    tokens.insertAt(i, htmlTag);
                    tagStack.push(htmlTag);
                    ++cnt;
                    ++i;

                    tagStack.push(newTag);
                    bodyImplied = false;
                    headTagEmitted = true;
                    bodyTagEmitted = false;
                    inTagMode = false;
                } else if (!headTagEmitted && !inTagMode && tagStack.size() == 0
                        && elType == htmlTag)
                {
                    // An HTML start as the first element opens the document.
                    tagStack.push(newTag);
                } else if ((!headTagEmitted && !inTagMode) || elType != htmlTag) {
                    if (tagStack.size() == 0 && elType != htmlTag) {
                        // no HTML tag yet, imply one
                        StartTag htmlTag = new StartTag(TagRegistry.htmlTag, null);
                        tokens.insertAt(i, htmlTag);
                        tagStack.push(htmlTag);
                        ++cnt;
                        ++i;
                        bodyImplied = true;
                    }

                    curTag = (tagStack.size() > 0 ? (StartTag)tagStack.lastElement() : null);

                    if (elType == bodyTag) {
                        // A BODY after a HEAD closes the HEAD. A BODY nested
                        // in any other element than HTML is dropped.
                        if (headTagEmitted) {
                            // BODY after HEAD first closes HEAD and anything still open inside it.
                            int off = closeElements(i, headTag, tagStack, tokens);
                            i += off;
                            cnt += off;
                        } else if (curTag != null && curTag.type != htmlTag) {
                            tokens.removeAt(i);
                            continue;
                        }
                        bodyTagEmitted = true;
                        inTagMode = true;
                        headTagEmitted = false;
                        tagStack.push(newTag);
                    } else if (elType == headTag) {
                        // A HEAD nested in another element, or after BODY, is kept as an ordinary
                        // element without entering head mode.
                        if ((curTag != null && curTag.type != htmlTag) || bodyTagEmitted) {
                            tagStack.push(newTag);
                        } else {
                            inTagMode = false;
                            headTagEmitted = true;
                            tagStack.push(newTag);
                        }
                    } else if (headTagEmitted && !elType.isInHtmlTag()
                            && (curTag == null
                                    || curTag.type != objectTag
                                    || elType != paramTag
                               )
                              )
                    {
                        // filter the tag not allowed in HEAD
                        tokens.removeAt(i);
                    } else {
                        // Reached outside head mode, or for a type allowed in HEAD (the
                        // isInHtmlTag flag, or PARAM directly in OBJECT). The first such element
                        // under HTML gets an implied BODY.
                        if (!headTagEmitted && !inTagMode && curTag != null) {
                            // we need to add a body-start tag here
                            StartTag bodyTag = new StartTag(TagRegistry.bodyTag.toString(), null);
                            tokens.insertAt(i, bodyTag);
                            tagStack.push(bodyTag);
                            ++cnt;
                            ++i;

                            inTagMode = true;
                            bodyTagEmitted = true;
                        }

                        // A new paragraph closes the one still open.
                        curTag = (StartTag)tagStack.lastElement();
                        // P and CLOSING_PAIR_B both close a P that is still in scope.
                        if ((elType == pTag || elType == CLOSING_PAIR_B)
                                && isInScope(tagStack, pTag))
                        {
                            int off = closeElements(i, pTag, tagStack, tokens);
                            i += off;
                            cnt += off;
                        }

                        if (curTag != null) {
                            // special handling for a row in a row
                            if (curTag.type == rowTag && elType == rowTag) {
                                // remove this tag
                                tokens.removeAt(i);
                                continue;
                            }

                            // A cell directly inside a cell of the same type is dropped.
                            if ((curTag.type == cellTag && elType == cellTag)
                                    || (curTag.type == TH && elType == TH))
                            {
                                // remove this tag
                                tokens.removeAt(i);
                                continue;
                            }

                            // special handling for a table in a table
                            if (curTag.type == TABLE && elType == TABLE) {
                                // close this tag
                                int off = closeElements(i, TABLE, tagStack, tokens);
                                i += off;
                                cnt += off;
                                continue;
                            }
                        }

                        // special handling for a cell, unless it is under a row.
                        if (curTag != null && curTag.type != rowTag
                                && elType == cellTag)
                        {
                            if (curTag.type == cellTag && elType == cellTag) {
                                // inject and close this tag
                                tokens.insertAt(i, new EndTag(cellTag));
                                tagStack.pop();
                                curTag = (StartTag)tagStack.peek();
                                ++cnt;
                                ++i;
                            } else if (tagStack.size() > 2
                                    && ((StartTag)tagStack.get(tagStack.size() - 2)).type == rowTag)
                            {
                                // When the parent of the current element is a row, the cell closes
                                // everything up to an open cell in scope. If no cell is open, the
                                // cell is dropped.
                                if (!isInScope(tagStack, elType)) {
                                    tokens.removeAt(i);
                                    continue;
                                }
                                int off = closeElements(i, elType, tagStack, tokens);
                                i += off;
                                cnt += off;
                            } else {
                                // inject the row tag
                                StartTag rowStartTag = new StartTag(rowTag, null);
                                // Otherwise a row is inserted, so a TD directly under TABLE gets a
                                // TR around it.
                                tokens.insertAt(i, rowStartTag);
                                tagStack.push(rowStartTag);
                                curTag = rowStartTag;
                                ++cnt;
                                ++i;
                            }
                        }

                        // The current element may not hold this type, so the start tag either
                        // closes something or is dropped.
                        if (curTag != null && !canContainStrict(curTag.type, elType)) {
                            if (curTag.type == elType) {
                                // same types not allowed (P in P)
                                tokens.insertAt(i, new EndTag(elType));
                                ++cnt;
                                ++i;
                                tagStack.pop();
                                curTag = (StartTag)tagStack.lastElement();
                            } else if (!isInScope(tagStack, elType)) {
                                // A disallowed child with no open element of its own type in scope
                                // is dropped.
                                tokens.removeAt(i);
                                continue;
                            } else {
                                // close this tag; a DD or DT closes the open DT or DD
                                ElementType closeType = elType;
                                // DD and DT close the nearest open DD or DT, even one of the other
                                // type. Example: a DT while a DD is open closes the DD.
                                for (int k = tagStack.size() - 1; (elType == DD || elType == DT) && k >= 0; --k) {
                                    ElementType openType = ((StartTag)tagStack.get(k)).type;
                                    if (openType == DD || openType == DT) {
                                        closeType = openType;
                                        break;
                                    }
                                }
                                int off = closeElements(i, closeType, tagStack, tokens);
                                i += off;
                                cnt += off;
                            }
                        }
                        // Self-closing or empty elements are never pushed and get an end tag
                        // straight after them. Inside an element whose rejectsChildren flag is
                        // set, the start tag is dropped.
                        if (!newTag.selfClosing && !elType.isEmpty()) {
                            // No elements are opened inside an element that rejects child tags.
                            if (curTag != null && curTag.type.rejectsChildren()) {
                                tokens.removeAt(i);
                            } else {
                                tagStack.push(newTag);
                            }
                        } else {
                            // Inject the end tag for this empty element.
                            tokens.insertAt(i + 1, new EndTag(elType));
                            ++cnt;
                            ++i;
                        }
                    }
                } else {
                    tokens.removeAt(i);
                }
            } else if (lastToken instanceof EndTag) {
                EndTag endTag = (EndTag)lastToken;
                ElementType elType = endTag.type;
                // </html> closes up to HEAD if it is open, and every token after it is discarded.
                if (elType == htmlTag) {
                    // Close up to HEAD.
                    int off = closeElements(i, headTag, tagStack, tokens);
                    i += off;
                    cnt += off;
                    // remove all rest tokens
                    removeTokensFrom(i + 1, tokens);
                }

                // The end tag matches the innermost open element.
                if (curTag != null && curTag.type == elType) {
                    tagStack.pop();
                    if (elType == hyperlinkTag) {
                        // If the start tag directly precedes this end tag, the
                        // empty link is replaced with an anchor carrying the
                        // name (or id) and title attributes.
                        int idx = i - 1;
                        // Only the nearest earlier non-null token is checked. Example: <a
                        // name="#x"></a> becomes an anchor named x. A name of "#" alone counts as
                        // absent, and the id is used instead.
                        while (idx >= 0) {
                            Object tok = tokens.get(idx);
                            if (tok == null) {
                                --idx;
                                continue;
                            } else if (tok instanceof StartTag) {
                                StartTag t = (StartTag)tok;
                                if (t.type == hyperlinkTag && t.attributes != null) {
                                    String name = t.attributes.getValue("name");

                                    if (name != null) {
                                        if (name.startsWith("#")) {
                                            name = name.substring(1);
                                            if (name.equals("")) {
                                                name = null;
                                            }
                                        }
                                    }
                                    String title = t.attributes.getValue("title");
                                    String cls = t.attributes.getValue("id");

                                    if (cls != null && cls.startsWith("#")) {
                                        cls = cls.substring(1);
                                        if (cls.equals("")) {
                                            cls = null;
                                        }
                                    }

                                    if (name == null && cls != null) {
                                        name = cls;
                                    }

                                    // create a new tag
                                    AttributeMap attrs =
                                        new AttributeMap();
                                    // an absent attribute is left out: a null value reads as "undefined"
                                    if (name != null) {
                                        attrs.setAttribute("pd4ml-anchor-name", name);
                                    }
                                    if (title != null) {
                                        attrs.setAttribute("pd4ml-anchor-title", title);
                                    }

                                    StartTag at =
                                        new StartTag(PD4ML_ANCHOR, attrs);
                                    tokens.set(idx, at);
                                    tokens.set(i, new EndTag(PD4ML_ANCHOR));
                                }
                            }
                            break;
                        }
                    }
                    // else do nothing. it is closed now
                } else {
                    // An end tag repeating the one just before it, such as </tr></tr>, is dropped.
                    if (prevToken != null && prevToken instanceof EndTag) {
                        EndTag prevEndTag = (EndTag)prevToken;
                        ElementType prevElType = prevEndTag.type;
                        if (prevElType == rowTag && elType == rowTag) {
                            // remove this tag
                            tokens.removeAt(i);
                            continue;
                        }
                        if ((prevElType == cellTag && elType == cellTag)
                                || (prevElType == TH && elType == TH))
                        {
                            // remove this tag
                            tokens.removeAt(i);
                            continue;
                        }
                        if ((prevElType == cellTag && elType == cellTag)
                                || (prevElType == TH && elType == TH))
                        {
                            // remove this tag
                            tokens.removeAt(i);
                            continue;
                        }
                        if (prevElType == TABLE && elType == TABLE) {
                            // remove this tag
                            tokens.removeAt(i);
                            continue;
                        }
                    }

                    // These end tags close every element opened inside them. The original end tag
                    // is then removed because closeElements has already emitted one.
                    if (elType == cellTag
                            || elType == TH
                            || elType == rowTag
                            || elType == headTag
                            || elType == bodyTag
                            || elType == htmlTag
                            || elType == TABLE
                            || elType == selectTag
                            || elType == selectTag
                            || elType == EXCLUSIVE_CHILD
                            || elType == DL
                            || elType == OL
                            || elType == UL
                            || elType == DIR
                            || elType == LABEL
                            || elType == EM
                            || elType == STRIKE
                            || elType == BIG
                            || elType == U
                            || elType == FORMATTING_ELEMENT
                            || elType == MENU)
                    {
                        int off = closeElements(i, elType, tagStack, tokens);
                        i += off;
                        cnt += off;

                        // then remove the end tag itself
                        tokens.removeAt(i);
                        // A return of 0 means the element was not open, and the generic handling
                        // below applies.
                        if (off > 0) {
                            if (elType == headTag) {
                                // After </head>, content goes to the body.
                                headTagEmitted = false;
                                bodyTagEmitted = true;
                            } else if (elType == bodyTag) {
                                // </body> closes everything through HTML, drops the rest of the
                                // list and ends the scan.
                                off = closeElements(i + 1, htmlTag, tagStack, tokens);
                                i += off;
                                cnt += off;
                                removeTokensFrom(i + 1, tokens);
                                break;
                            }
                            continue;
                        }
                        // else fall through
                    }

                    // An end tag the current element may not hold is dropped. TABLE is allowed
                    // inside a row here.
                    if (curTag != null && !canContain(curTag.type, elType)) {
                        // a random end tag - trash it.
                        tokens.removeAt(i);
                        continue;
                    }

                    // A block end tag closes everything opened inside it.
                    if (elType.isBlock()) {
                        // Close the tags beneath it before the end tag.
                        int off = closeElements(i, elType, tagStack, tokens);
                        i += off;
                        cnt += off;

                        // then remove the end tag itself
                        tokens.removeAt(i);

                    } else if (!elType.isTable()) {
                        // Mis-nested inline end tag. Example: <b><i></b> gets </b> before <i> and
                        // a copy of <b> after it.
                        int off = reparentElements(i, elType, tagStack, tokens);
                        i += off;
                        cnt += off;
                        continue;
                    } else {
                        // Tags with the table flag close and reopen the elements above them. If
                        // the element is not found, or a cell lies in the way, the end tag is
                        // dropped.
                        int off = wrapOpenElements(i, elType, tagStack, tokens);
                        i += off;
                        cnt += off;
                        if (off == 0) {
                            tokens.removeAt(i);
                        }
                    }
                }

                // This also runs when the end tag matched the innermost element.
                if (elType == headTag) {
                    headTagEmitted = false;
                    bodyTagEmitted = true;
                } else if (elType == bodyTag) {
                    // The end of BODY closes everything up to HTML and ends
                    // the token list.
                    int off = closeElements(i + 1, htmlTag, tagStack, tokens);
                    i += off;
                    cnt += off;
                    // remove all rest tokens
                    removeTokensFrom(i + 1, tokens);
                    break;
                }
            } else if (lastToken instanceof TextToken) {
                // Text that is not only whitespace needs a BODY to contain it.
                if (!headTagEmitted && !inTagMode) {
                    // Whitespace-only text before the body does not imply a BODY.
                    boolean whitespaceOnly = true;
                    String tk = ((TextToken)lastToken).text;
                    for (int c = 0; c < tk.length(); ++c) {
                        if (!Character.isWhitespace(tk.charAt(c))) {
                            whitespaceOnly = false;
                        }
                    }

                    if (!whitespaceOnly) {
                        if (tagStack.size() == 0) {
                            StartTag htmlTag = new StartTag(TagRegistry.htmlTag, null);
                            tokens.insertAt(i, htmlTag);
                            tagStack.push(htmlTag);
                            ++cnt;
                            ++i;
                        }

                        StartTag bodyTag = new StartTag(TagRegistry.bodyTag.toString(), null);
                        tokens.insertAt(i, bodyTag);
                        tagStack.push(bodyTag);
                        ++cnt;
                        ++i;

                        inTagMode = true;
                        bodyImplied = true;
                        bodyTagEmitted = true;

                        // curTag is the tag just injected
                        curTag = bodyTag;
                    }
                }

                // Text is dropped inside empty elements, where PHRASING is not allowed, and in
                // head mode unless the current type has the isInHtmlTag flag.
                if (curTag != null && curTag.type.isEmpty()) {
                    tokens.removeAt(i);
                } else if (curTag != null && !canContainStrict(curTag.type, TagRegistry.PHRASING)) {
                    tokens.removeAt(i);
                } else if (headTagEmitted && curTag != null && !curTag.type.isInHtmlTag()) {
                    tokens.removeAt(i);
                }
            }
        } // end big for which scans all the tokens

        // Close off any open tags.
        closeElements(i, htmlTag, tagStack, tokens);

        // A paragraph with nothing but whitespace inside is replaced with
        // emptyBlockTag.
        boolean containsAcceptable = true;
        // Second pass: a P or CLOSING_PAIR_B holding only whitespace up to its own end tag becomes
        // an emptyBlockTag pair that keeps its attributes. tableReset records any start tag or
        // non-whitespace text seen since that start. Example: <p> </p> is replaced; <p>x</p> is
        // kept.
        lastToken = null;
        int tableIndex = -1;
        boolean tableReset = false;
        for (i = 0; i < tokens.size(); ++i) {
            prevToken = (Token)tokens.get(i);
            if (prevToken == null) {
                continue;
            }
            // Any non-null token means the list is not empty.
            containsAcceptable = false;
            if (prevToken instanceof StartTag) {
                if (pTag == ((StartTag)prevToken).type
                        || CLOSING_PAIR_B == ((StartTag)prevToken).type)
                {
                    lastToken = prevToken;
                    tableIndex = i;
                    tableReset = false;
                    continue;
                } else {
                    tableReset = true;
                }
            }
            if (lastToken != null) {
                if (prevToken instanceof EndTag
                    && (pTag == ((StartTag)lastToken).type
                        || CLOSING_PAIR_B == ((StartTag)lastToken).type)
                        && !tableReset
                        && ((StartTag)lastToken).type == ((EndTag)prevToken).type)
                {
                    tokens.set(tableIndex, new StartTag(
                            emptyBlockTag,
                            ((StartTag)lastToken).attributes));
                    prevToken = new EndTag(emptyBlockTag);
                    tokens.set(i, prevToken);
                    lastToken = null;
                }
                if (prevToken instanceof TextToken) {
                    String tk = ((TextToken)prevToken).text;
                    for (int c = 0; c < tk.length(); ++c) {
                        if (!Character.isWhitespace(tk.charAt(c))) {
                            tableReset = true;
                            break;
                        }
                    }
                }
            }
        }

        // With no tokens left, an empty HTML and BODY pair is produced, so the result always holds
        // one document.
        if (containsAcceptable) {
            // no tokens remain

            StartTag htmlTag = new StartTag(TagRegistry.htmlTag, null);
            tokens.insertAt(0, htmlTag);
            tagStack.push(htmlTag);
            StartTag bodyTag = new StartTag(TagRegistry.bodyTag.toString(), null);
            tokens.insertAt(1, bodyTag);
            tagStack.push(bodyTag);
            // And close them both
            closeElements(2, TagRegistry.htmlTag, tagStack, tokens);
        }
        return tokens;
    }

    /**
     * Moves the tokens from beginIndex up to the matching end tag behind the
     * next BODY start tag, or else behind the next HEAD end tag or HTML start
     * tag.
     * 
     * @return The number of tokens moved.
     */
    private static int relocateElement(int beginIndex, ElementType elType, Stack tagStack,
            TokenList tokens)
    {
        int curIndex = -1;
        int bodyEndIndex = -1;
        int htmlEndIndex = -1;
        int headEndIndex = -1;

        // The first matching end tag at or after beginIndex ends the element. Without one, nothing
        // is moved.
        for (int i = beginIndex; i < tokens.size(); ++i) {
            Token token = (Token)tokens.get(i);
            if (token instanceof EndTag) {
                ElementType tagType = ((EndTag)token).type;
                if (curIndex < 0 && elType == tagType) {
                    curIndex = i;
                    break;
                }
            }
        }
        if (curIndex < 0) {
            return 0;
        }

        // The target is the first BODY start from there, or else the first HEAD end, or else the
        // first HTML start.
        for (int i = curIndex; i < tokens.size(); ++i) {
            Token token = (Token)tokens.get(i);
            if (token instanceof StartTag) {
                ElementType tagType = ((StartTag)token).type;
                if (bodyEndIndex < 0 && tagType == bodyTag) {
                    bodyEndIndex = i;
                }
                if (htmlEndIndex < 0 && tagType == htmlTag) {
                    htmlEndIndex = i;
                }
            } else if (token instanceof EndTag) {
                ElementType tagType = ((EndTag)token).type;
                if (headEndIndex < 0 && tagType == headTag) {
                    headEndIndex = i;
                }
            }
            if (bodyEndIndex > 0) {
                break;
            }
        }

        if (bodyEndIndex < 0 && headEndIndex > 0) {
            bodyEndIndex = headEndIndex;
        }
        if (bodyEndIndex < 0 && htmlEndIndex > 0) {
            bodyEndIndex = htmlEndIndex;
        }

        if (bodyEndIndex >= 0 && curIndex >= 0) {
            // The moved tokens keep their order. The return value is their count, and 0 means the
            // list is unchanged.
            List removed = new ArrayList(curIndex - beginIndex + 1);
            for (int i = beginIndex; i <= curIndex; ++i) {
                removed.add(tokens.get(i));
                tokens.removeAt(i);
            }
            tokens.addAll(bodyEndIndex + 1, removed);
            return removed.size();
        }
        return 0;
    }

    /**
     * Scans the stack from the top to see if we find the element requested.
     * DD and DT match each other. Returns true if it was found and there were
     * no blocking elements along the way.
     */
    private static boolean isInScope(Stack tagStack, ElementType findEl) {
        boolean found = false;

        // Scans from the innermost element outward. Rows and tables are searched through the whole
        // stack. Other types stop at a cell, row or table, and P also stops at TEMPLATE. Example:
        // looking for a P from inside a TD, when the P is outside the table, gives false.
        for (int i = tagStack.size() - 1; i >= 0; --i) {
            StartTag tag = (StartTag)tagStack.get(i);

            if (tag.type == findEl
                    || (tag.type == DD && findEl == DT)
                        || (tag.type == DT && findEl == DD))
            {
                found = true;
                break;
            } else if (findEl == rowTag || findEl == TABLE) {
                // rows and tables are searched across all elements
            } else if (tag.type == cellTag || tag.type == rowTag
                    || tag.type == TABLE)
            {
                // Other elements are not searched beyond a cell, row or table.
                break;
            } else if (findEl == pTag && tag.type == TEMPLATE) {
                break;
            }
        }
        return found;
    }

    /**
     * Closes the element before each element opened inside it and reopens a
     * copy of it after each of them; the element is then removed from the
     * stack. If the element is not found before a table cell, the current
     * token is removed.
     * 
     * @return The number of tokens that have been inserted into the token list.
     */
    public static int reparentElements(int idx, ElementType elType, Stack tagStack, TokenList tokens) {
        int i = -1;

        // Searching stops at a cell or TH, so an element is never reparented across a cell.
        for (i = tagStack.size() - 1; i >= 0; --i) {
            StartTag tag = (StartTag)tagStack.get(i);
            if (tag.type == elType) {
                break;
            } else if (tag.type == cellTag || tag.type == TH) {
                i = -1;
                break;
            }
        }

        if (i < 0) {
            tokens.removeAt(idx);
            return 0;
        }

        int depth = i;
        StartTag newTag = new StartTag((StartTag)tagStack.get(i));
        EndTag et = new EndTag(elType);
        int off = 0;
        for (++i; i < tagStack.size(); ++i) {
            StartTag oldStart = (StartTag)tagStack.get(i);
            int j = tokens.indexOf(oldStart);
            // For each element opened above it, an end tag goes just before that element's start
            // tag and the copy just after, so each found element adds 2 tokens.
            if (j >= 1) {
                tokens.insertAt(j, et);
                tokens.insertAt(j + 2, newTag);
                off += 2;
            }
        }
        // Only the stack changes here. The end tag at idx stays in the list for the caller.
        tagStack.remove(depth);
        return off;
    }

    /**
     * Locates an element at any point in the stack and closes all elements
     * from the top of the stack down to it.
     * 
     * @param idx The current token list index. When we insert a token like a
     *            mid-stack closing or starting tag, we will be inserting it
     *            relative to the current token list index.
     * @param elType The tag that we are searching for in the stack.
     * @param tagStack The tag stack we are searching.
     * @param tokens The token list we are manipulating.
     * @return The number of tokens that have been inserted into the token list.
     */
    public static int closeElements(int idx, ElementType elType, Stack tagStack,
            TokenList tokens)
    {
        int i;
        int cnt = 0;

        // cnt counts the elements from the top down to and including the match. Example: stack
        // HTML, BODY, DIV, SPAN; closing DIV gives cnt 2 and inserts </span></div> at idx.
        for (i = tagStack.size() - 1; i >= 0; --i) {
            StartTag tag = (StartTag)tagStack.get(i);
            ++cnt;
            if (tag.type == elType) {
                break;
            }
        }
        // Not found: the stack and tokens are left as they are.
        if (i < 0) {
            return 0;
        }

        // Pop them off, one by one and throw them in behind the current token.
        for (i = 0; i < cnt; ++i) {
            StartTag st = (StartTag)tagStack.pop();
            EndTag newEt = new EndTag(st.type);

            // insert the tag in front of the current token.
            if (idx + i >= tokens.size()) {
                tokens.add(newEt);
            } else {
                tokens.insertAt(idx + i, newEt);
            }
        }
        return cnt;
    }

    /**
     * Much like closeElements, we are searching for an element in the stack.
     * The elements above it are closed at this point and re-opened after it.
     * 
     * @param idx The current token list index. When we insert a token like a
     *            mid-stack closing or starting tag, we will be inserting it
     *            relative to the current token list index.
     * @param elType The tag that we are searching for in the stack.
     * @param tagStack the tag stack we are searching.
     * @param tokens The token list we are manipulating.
     * @return The number of tokens that have been inserted into the token list.
     */
    public static int wrapOpenElements(int idx, ElementType elType, Stack tagStack,
            TokenList tokens)
    {
        int i;
        int cnt = 0;

        // A cell or TH in the way returns 0 before anything is popped, so the stack stays as it
        // was.
        for (i = tagStack.size() - 1; i >= 0; --i) {
            StartTag tag = (StartTag)tagStack.get(i);
            ++cnt;
            if (tag.type == elType) {
                break;
            } else if (tag.type == cellTag || tag.type == TH) {
                // should never jump a table cell
                return 0;
            }
        }
        if (i < 0) {
            return 0;
        }

        List saved = new ArrayList();

        // Pop them off, one by one and throw them in behind the current token.
        // The one matching the elType is procesed differently, so stop one
        // short.
        for (i = 0; i < cnt - 1; ++i) {
            StartTag st = (StartTag)tagStack.pop();
            saved.add(new StartTag(st));
            EndTag newEt = new EndTag(st.type);

            // insert the tag in front of the current token.
            if (idx + i >= tokens.size()) {
                tokens.add(newEt);
            } else {
                tokens.insertAt(idx + i, newEt);
            }
        }

        // now, pop the element and discard it, it has been closed.
        tagStack.pop();

        // Now, scan the saved list and re-insert the elements where they were
        // originally, (after the current token)
        for (i = saved.size() - 1; i >= 0; --i) {
            StartTag st = (StartTag)saved.get(i);
            int pos = idx + cnt + saved.size() - 1 - i;
            if (pos >= tokens.size()) {
                tokens.add(st);
            } else {
                tokens.insertAt(pos, st);
            }
            tagStack.push(st);
        }

        return (cnt - 1) * 2;
    }

    private static void removeTokensFrom(int beginIndex, TokenList list) {
        // Removes from the end backwards, so indices still to be removed stay valid.
        for (int i = list.size() - 1; i >= beginIndex; --i) {
            list.removeAt(i);
        }
    }

    /**
     * The first branch that matches decides. Example: parent TABLE with child LI is false from the
     * TABLE branch, before the LI rule is reached. Pairs with no rule are allowed.
     */
    private static final boolean canContainStrict(ElementType parentType,
        ElementType childType)
    {
        if (parentType == EXCLUSIVE_PARENT) {
            if (childType == EXCLUSIVE_CHILD) {
                return true;
            } else {
                return false;
            }
        } else if (childType == EXCLUSIVE_CHILD) {
            if (parentType == EXCLUSIVE_PARENT) {
                return true;
            } else {
                return false;
            }
        } else if (parentType == TABLE) {
            if (childType == rowTag
                || childType == captionTag
                || childType == ROW_START
                || childType == TFOOT
                || childType == theadTag
                || childType == formTag)
            {
                return true;
            } else {
                return false;
            }
        } else if (childType == rowTag
                    || childType == captionTag)
        {
            if (parentType == TABLE
                    || parentType == ROW_START
                    || parentType == TFOOT
                    || parentType == theadTag)
            {
                return true;
            } else {
                return false;
            }
        } else if (childType == LI) {
            if (parentType == UL
                    || parentType == OL
                    || parentType == DIR
                    || parentType == MENU)
            {
                return true;
            } else {
                return false;
            }
        } else if (parentType == UL
                || parentType == OL
                || parentType == DIR
                || parentType == MENU)
        {
            if (childType == LI
                    || childType == PHRASING
                    || childType == UL
                    || childType == OL)
            {
                return true;
            } else {
                return false;
            }
        } else if (parentType == DL) {
            if (childType == DD ||
                    childType == DT)
            {
                return true;
            } else {
                return false;
            }
        } else if (childType == DD
                || childType == DT)
        {
            if (parentType == DL) {
                return true;
            } else {
                return false;
            }
        } else if (parentType == rowTag) {
            if (childType == cellTag || childType == TH) {
                return true;
            } else {
                return false;
            }
        } else if (childType == cellTag || childType == TH) {
            if (parentType == rowTag) {
                return true;
            } else {
                return false;
            }
        } else if (parentType == selectTag) {
            if (childType == optionTag) {
                return true;
            } else {
                return false;
            }
        } else if (childType == optionTag) {
            if (parentType == selectTag) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Used for end tags. Unlike canContainStrict, it accepts TABLE inside a row.
     */
    private static final boolean canContain(ElementType parentType,
            ElementType childType)
    {
        if (childType == TABLE && parentType == rowTag) {
            return true;
        } else if (parentType == TABLE
                && (childType == TH || childType == cellTag))
        {
            return false;
        }
        return canContainStrict(parentType, childType);
    }
}
