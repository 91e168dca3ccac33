package org.wellarel.html.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.html.parser.TokenSource;
import org.wellarel.html.parser.tokens.CommentToken;
import org.wellarel.html.parser.tokens.EndTag;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;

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
    public static TokenList fixTokens(TokenSource source, boolean allowImpiedTags) {
        boolean headTagEmitted = false;
        boolean bodyTagEmitted = false;
        boolean inTagMode = false;
        boolean bodyImplied = false;
        Stack tagStack = new Stack();
        TokenList tokens = source.getTokens();

        Token lastToken = null;
        Token prevToken = null;
        int i;
        int cnt = tokens.size();
        for (i = 0; i < cnt; ++i) {
            if (lastToken != null && lastToken instanceof EndTag) {
                prevToken = lastToken;
            }
            lastToken = (Token)tokens.get(i);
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

            StartTag curTag = (tagStack.size() > 0 ? (StartTag)tagStack.lastElement() : null);

            if (lastToken instanceof CommentToken) {
                // don't change anything
            } else if (lastToken instanceof StartTag) {
                StartTag newTag = (StartTag)lastToken;
                ElementType elType = newTag.type;
                // TABLE_SECTION, CAPTION and COLGROUP met before the body is
                // entered are moved behind the following BODY start tag.
                if ((elType == TABLE_SECTION || elType == CAPTION || elType == COLGROUP)
                        && !inTagMode && !bodyImplied)
                {
                    int offset = relocateElement(i, elType, tagStack, tokens);
                    if (offset > 0) {
                        cnt = cnt + offset;
                        continue;
                    }
                }

                if (bodyImplied && elType == HTML) {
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
                } else if (bodyImplied && elType == HEAD) {
                    // reset the state
                    tagStack = new Stack();
                    for (int j = 0; j < i; ++j) {
                        tokens.removeAt(j); // remove these tokens
                    }

                    StartTag htmlTag = new StartTag(HTML, null);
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
                        && elType == HTML)
                {
                    tagStack.push(newTag);
                } else if ((!headTagEmitted && !inTagMode) || elType != HTML) {
                    if (tagStack.size() == 0 && elType != HTML) {
                        // no HTML tag yet, imply one
                        StartTag htmlTag = new StartTag(HTML, null);
                        tokens.insertAt(i, htmlTag);
                        tagStack.push(htmlTag);
                        ++cnt;
                        ++i;
                        bodyImplied = true;
                    }

                    curTag = (tagStack.size() > 0 ? (StartTag)tagStack.lastElement() : null);

                    if (elType == BODY) {
                        // A BODY after a HEAD closes the HEAD. A BODY nested
                        // in any other element than HTML is dropped.
                        if (headTagEmitted) {
                            int off = closeElements(i, HEAD, tagStack, tokens);
                            i += off;
                            cnt += off;
                        } else if (curTag != null && curTag.type != HTML) {
                            tokens.removeAt(i);
                            continue;
                        }
                        bodyTagEmitted = true;
                        inTagMode = true;
                        headTagEmitted = false;
                        tagStack.push(newTag);
                    } else if (elType == HEAD) {
                        if ((curTag != null && curTag.type != HTML) || bodyTagEmitted) {
                            tagStack.push(newTag);
                        } else {
                            inTagMode = false;
                            headTagEmitted = true;
                            tagStack.push(newTag);
                        }
                    } else if (headTagEmitted && !elType.isInHtmlTag()
                            && (curTag == null
                                    || curTag.type != PRE_FORM
                                    || elType != PREFORMATTED_DUMMY
                               )
                              )
                    {
                        // filter the tag not allowed in HEAD
                        tokens.removeAt(i);
                    } else {
                        if (!headTagEmitted && !inTagMode && curTag != null) {
                            // we need to add a body-start tag here
                            StartTag bodyTag = new StartTag(BODY.toString(), null);
                            tokens.insertAt(i, bodyTag);
                            tagStack.push(bodyTag);
                            ++cnt;
                            ++i;

                            inTagMode = true;
                            bodyTagEmitted = true;
                        }

                        // A new table cell closes the one still open.
                        curTag = (StartTag)tagStack.lastElement();
                        if ((elType == TD || elType == TH)
                                && isInScope(tagStack, TD))
                        {
                            int off = closeElements(i, TD, tagStack, tokens);
                            i += off;
                            cnt += off;
                        }

                        if (curTag != null) {
                            // special handling for nobr
                            if (curTag.type == NOBR && elType == NOBR) {
                                // remove this tag
                                tokens.removeAt(i);
                                continue;
                            }

                            if ((curTag.type == B && elType == B)
                                    || (curTag.type == I && elType == I))
                            {
                                // remove this tag
                                tokens.removeAt(i);
                                continue;
                            }

                            // special handling for font
                            if (curTag.type == FONT && elType == FONT) {
                                // close this tag
                                int off = closeElements(i, FONT, tagStack, tokens);
                                i += off;
                                cnt += off;
                                continue;
                            }
                        }

                        // special handling for B, unless it is under NOBR.
                        if (curTag != null && curTag.type != NOBR
                                && elType == B)
                        {
                            if (curTag.type == B && elType == B) {
                                // inject and close this tag
                                tokens.insertAt(i, new EndTag(B));
                                tagStack.pop();
                                curTag = (StartTag)tagStack.peek();
                                ++cnt;
                                ++i;
                            } else if (tagStack.size() > 2
                                    && tagStack.get(tagStack.size() - 2) == NOBR)
                            {
                                if (!isInScope(tagStack, elType)) {
                                    tokens.removeAt(i);
                                    continue;
                                }
                                int off = closeElements(i, elType, tagStack, tokens);
                                i += off;
                                cnt += off;
                            } else {
                                // inject the NOBR tag
                                StartTag nobrTag = new StartTag(NOBR, null);
                                tokens.insertAt(i, nobrTag);
                                tagStack.push(nobrTag);
                                curTag = nobrTag;
                                ++cnt;
                                ++i;
                            }
                        }

                        if (curTag != null && !canContainStrict(curTag.type, elType)) {
                            if (curTag.type == elType) {
                                // same types not allowed (P in P)
                                tokens.insertAt(i, new EndTag(elType));
                                ++cnt;
                                ++i;
                                tagStack.pop();
                            } else if (!isInScope(tagStack, elType)) {
                                tokens.removeAt(i);
                                continue;
                            } else {
                                // close this tag
                                int off = closeElements(i, elType, tagStack, tokens);
                                i += off;
                                cnt += off;
                            }
                        }
                        if (!newTag.selfClosing && !elType.isEmpty()) {
                            // No elements are opened inside a FORM element.
                            if (curTag != null && curTag.type.isForm()) {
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
                if (elType == HTML) {
                    // Close up to HEAD.
                    int off = closeElements(i, HEAD, tagStack, tokens);
                    i += off;
                    cnt += off;
                    // remove all rest tokens
                    removeTokensFrom(i, tokens);
                }

                if (curTag != null && curTag.type == elType) {
                    tagStack.pop();
                    if (elType == A) {
                        // If the start tag directly precedes this end tag, the
                        // empty link is replaced with an anchor carrying the
                        // name (or id) and title attributes.
                        int idx = i - 1;
                        while (idx >= 0) {
                            Object tok = tokens.get(idx);
                            if (tok == null) {
                                --idx;
                                continue;
                            } else if (tok instanceof StartTag) {
                                StartTag t = (StartTag)tok;
                                if (t.type == A && t.attributes != null) {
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
                                    attrs.put("pd4ml-anchor-name", name);
                                    attrs.put("pd4ml-anchor-title", title);

                                    StartTag at =
                                        new StartTag(ANCHOR, attrs);
                                    tokens.set(idx, at);
                                    tokens.set(i, new EndTag(ANCHOR));
                                }
                            }
                            break;
                        }
                    }
                    // else do nothing. it is closed now
                } else {
                    if (prevToken != null && prevToken instanceof EndTag) {
                        EndTag prevEndTag = (EndTag)prevToken;
                        ElementType prevElType = prevEndTag.type;
                        if (prevElType == NOBR && elType == NOBR) {
                            // remove this tag
                            tokens.removeAt(i);
                            continue;
                        }
                        if ((prevElType == B && elType == B)
                                || (prevElType == I && elType == I))
                        {
                            // remove this tag
                            tokens.removeAt(i);
                            continue;
                        }
                        if ((prevElType == B && elType == B)
                                || (prevElType == I && elType == I))
                        {
                            // remove this tag
                            tokens.removeAt(i);
                            continue;
                        }
                        if (prevElType == FONT && elType == FONT) {
                            // remove this tag
                            tokens.removeAt(i);
                            continue;
                        }
                    }

                    if (elType == B
                            || elType == I
                            || elType == NOBR
                            || elType == HEAD
                            || elType == BODY
                            || elType == HTML
                            || elType == FONT
                            || elType == OPTION
                            || elType == OPTION
                            || elType == TR
                            || elType == SELECT
                            || elType == BUTTON
                            || elType == INPUT
                            || elType == TEXTAREA
                            || elType == LABEL
                            || elType == EM
                            || elType == STRIKE
                            || elType == BIG
                            || elType == U
                            || elType == FORMATTING_ELEMENT
                            || elType == SMALL)
                    {
                        int off = closeElements(i, elType, tagStack, tokens);
                        i += off;
                        cnt += off;

                        // then remove the end tag itself
                        tokens.removeAt(i);
                        if (off > 0) {
                            continue;
                        }
                        // else fall through
                    }

                    if (curTag != null && !canContain(curTag.type, elType)) {
                        // a random end tag - trash it.
                        tokens.removeAt(i);
                        continue;
                    }

                    if (elType.isBlock()) {
                        // Close the tags beneath it before the end tag.
                        int off = closeElements(i, elType, tagStack, tokens);
                        i += off;
                        cnt += off;

                        // then remove the end tag itself
                        tokens.removeAt(i);

                    } else if (!elType.isTable()) {
                        int off = reparentElements(i, elType, tagStack, tokens);
                        i += off;
                        cnt += off;
                        continue;
                    } else {
                        int off = wrapOpenElements(i, elType, tagStack, tokens);
                        i += off;
                        cnt += off;
                        if (off == 0) {
                            tokens.removeAt(i);
                        }
                    }
                }

                if (elType == HEAD) {
                    headTagEmitted = false;
                    bodyTagEmitted = true;
                } else if (elType == BODY) {
                    // The end of BODY closes everything up to HTML and ends
                    // the token list.
                    int off = closeElements(i + 1, HTML, tagStack, tokens);
                    i += off;
                    cnt += off;
                    // remove all rest tokens
                    removeTokensFrom(i + 1, tokens);
                    break;
                }
            } else if (lastToken instanceof TextToken) {
                // Text that is not only whitespace needs a BODY to contain it.
                if (!headTagEmitted && !inTagMode) {
                    boolean whitespaceOnly = true;
                    String tk = ((TextToken)lastToken).text;
                    for (int c = 0; c < tk.length(); ++c) {
                        if (!Character.isWhitespace(tk.charAt(c))) {
                            whitespaceOnly = false;
                        }
                    }

                    if (!whitespaceOnly) {
                        if (tagStack.size() == 0) {
                            StartTag htmlTag = new StartTag(HTML, null);
                            tokens.insertAt(i, htmlTag);
                            tagStack.push(htmlTag);
                            ++cnt;
                            ++i;
                        }

                        StartTag bodyTag = new StartTag(BODY.toString(), null);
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
        closeElements(i, HTML, tagStack, tokens);

        // A TD or TH with nothing but whitespace inside is replaced with
        // CAPTION_DUMMY.
        boolean containsAcceptable = true;
        lastToken = null;
        int tableIndex = -1;
        boolean tableReset = false;
        for (i = 0; i < tokens.size(); ++i) {
            prevToken = (Token)tokens.get(i);
            if (prevToken == null) {
                continue;
            }
            containsAcceptable = false;
            if (prevToken instanceof StartTag) {
                if (TD == ((StartTag)prevToken).type
                        || TH == ((StartTag)prevToken).type)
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
                    && (TD == ((StartTag)lastToken).type
                        || TH == ((StartTag)lastToken).type)
                        && !tableReset
                        && ((StartTag)lastToken).type == ((EndTag)prevToken).type)
                {
                    tokens.set(tableIndex, new StartTag(
                            CAPTION_DUMMY,
                            ((StartTag)lastToken).attributes));
                    prevToken = new EndTag(CAPTION_DUMMY);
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

        if (containsAcceptable) {
            // no tokens remain

            StartTag htmlTag = new StartTag(HTML, null);
            tokens.insertAt(0, htmlTag);
            tagStack.push(htmlTag);
            StartTag bodyTag = new StartTag(BODY.toString(), null);
            tokens.insertAt(1, bodyTag);
            tagStack.push(bodyTag);
            // And close them both
            closeElements(2, HTML, tagStack, tokens);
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

        for (int i = curIndex; i < tokens.size(); ++i) {
            Token token = (Token)tokens.get(i);
            if (token instanceof StartTag) {
                ElementType tagType = ((StartTag)token).type;
                if (bodyEndIndex < 0 && tagType == BODY) {
                    bodyEndIndex = i;
                }
                if (htmlEndIndex < 0 && tagType == HTML) {
                    htmlEndIndex = i;
                }
            } else if (token instanceof EndTag) {
                ElementType tagType = ((EndTag)token).type;
                if (headEndIndex < 0 && tagType == HEAD) {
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

        for (int i = tagStack.size() - 1; i >= 0; --i) {
            StartTag tag = (StartTag)tagStack.get(i);

            if (tag.type == findEl
                    || (tag.type == DD && findEl == DT)
                        || (tag.type == DT && findEl == DD))
            {
                found = true;
                break;
            } else if (findEl == NOBR || findEl == FONT) {
                // NOBR and FONT are searched across all elements
            } else if (tag.type == B || tag.type == NOBR
                    || tag.type == FONT)
            {
                // Other elements are not searched beyond B/NOBR/FONT.
                break;
            } else if (findEl == TD && tag.type == TEMPLATE) {
                break;
            }
        }
        return found;
    }

    /**
     * Closes the element before each element opened inside it and reopens a
     * copy of it after each of them; the element is then removed from the
     * stack. If the element is not found before a B or I element, the current
     * token is removed.
     * 
     * @return The number of tokens that have been inserted into the token list.
     */
    public static int reparentElements(int idx, ElementType elType, Stack tagStack, TokenList tokens) {
        int i = -1;

        for (i = tagStack.size() - 1; i >= 0; --i) {
            StartTag tag = (StartTag)tagStack.get(i);
            if (tag.type == elType) {
                break;
            } else if (tag.type == B || tag.type == I) {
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
            if (j >= 1) {
                tokens.insertAt(j, et);
                tokens.insertAt(j + 2, newTag);
                off += 2;
            }
        }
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

        for (i = tagStack.size() - 1; i >= 0; --i) {
            StartTag tag = (StartTag)tagStack.get(i);
            ++cnt;
            if (tag.type == elType) {
                break;
            }
        }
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

        for (i = tagStack.size() - 1; i >= 0; --i) {
            StartTag tag = (StartTag)tagStack.get(i);
            ++cnt;
            if (tag.type == elType) {
                break;
            } else if (tag.type == B || tag.type == I) {
                // should never jump B or I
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
            if (idx + cnt >= tokens.size()) {
                tokens.add(st);
            } else {
                tokens.insertAt(idx + cnt, st);
            }
            tagStack.push(st);
        }

        return (cnt - 1) * 2;
    }

    private static void removeTokensFrom(int beginIndex, TokenList list) {
        for (int i = list.size() - 1; i >= beginIndex; --i) {
            list.removeAt(i);
        }
    }

    private static final boolean canContainStrict(ElementType parentType,
        ElementType childType)
    {
        if (parentType == TBODY) {
            if (childType == TR) {
                return true;
            } else {
                return false;
            }
        } else if (childType == TR) {
            if (parentType == TBODY) {
                return true;
            } else {
                return false;
            }
        } else if (parentType == FONT) {
            if (childType == NOBR
                || childType == HEADING
                || childType == OBJECT
                || childType == EMBED
                || childType == IFRAME
                || childType == FRAMESET)
            {
                return true;
            } else {
                return false;
            }
        } else if (childType == NOBR
                    || childType == HEADING)
        {
            if (parentType == FONT
                    || parentType == OBJECT
                    || parentType == EMBED)
            {
                return true;
            } else {
                return false;
            }
        } else if (childType == OPTGROUP) {
            if (parentType == INPUT
                    || parentType == BUTTON
                    || parentType == TEXTAREA
                    || parentType == SMALL)
            {
                return true;
            } else {
                return false;
            }
        } else if (parentType == INPUT
                || parentType == BUTTON
                || parentType == TEXTAREA
                || parentType == SMALL)
        {
            if (childType == OPTGROUP
                    || childType == PHRASING
                    || childType == INPUT
                    || childType == BUTTON)
            {
                return true;
            } else {
                return false;
            }
        } else if (parentType == SELECT) {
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
            if (parentType == SELECT) {
                return true;
            } else {
                return false;
            }
        } else if (parentType == NOBR) {
            if (childType == B || childType == I) {
                return true;
            } else {
                return false;
            }
        } else if (childType == B || childType == I) {
            if (parentType == NOBR) {
                return true;
            } else {
                return false;
            }
        } else if (parentType == OPTION) {
            if (childType == NOSCRIPT) {
                return true;
            } else {
                return false;
            }
        } else if (childType == NOSCRIPT) {
            if (parentType == OPTION) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private static final boolean canContain(ElementType parentType,
            ElementType childType)
    {
        if (childType == FONT && parentType == NOBR) {
            return true;
        } else if (parentType == FONT
                && (childType == I || childType == B))
        {
            return false;
        }
        return canContainStrict(parentType, childType);
    }
}
