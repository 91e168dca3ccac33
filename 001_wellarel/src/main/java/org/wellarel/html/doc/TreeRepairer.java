/*
 * Repairs a flat list of HTML tokens so that start and end tags nest properly, in one forward pass
 * over the list taken from a TokenSource2. normalizeTokens keeps a stack of open StartTagTokens
 * and a few flags for the document regions. For each token it keeps it, discards it, or inserts
 * implied start and end tags around it. The helper methods receive the current index, the stack
 * and the list, insert or move tokens in place, and return how many entries they added, so the
 * caller can shift its index and size by that count. After the pass, elements still open are
 * closed, empty OBJECT or APPLET pairs become MARKER pairs, and a list with no non-null token left
 * gets an empty HTML and DIV skeleton.
 */
package org.wellarel.html.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.wellarel.html.parser.TokenSource2;
import org.wellarel.html.parser.tokens.Attribute;
import org.wellarel.html.parser.tokens.AttributeList;
import org.wellarel.html.parser.tokens.CommentToken;
import org.wellarel.html.parser.tokens.EndTagToken;
import org.wellarel.html.parser.tokens.StartTagToken;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;

/**
 * Holds static helpers only; the element type constants used unqualified here (TABLE, DIV, TR and
 * so on) are inherited through TagNames.
 */
public class TreeRepairer extends TagNames {

    /**
     * Returns the same TokenList the source handed out, edited in place. The code treats discard
     * as keeping positions: after discard(i) neither i nor size changes, and later reads skip null
     * entries. Every insert shifts the tail right, so each insert at or before i is paired with
     * size++ and i++ to keep i on the token being handled.
     */
    public static TokenList normalizeTokens(TokenSource2 in, boolean asFragment)
    {
        // Open elements, innermost on top; only StartTagToken objects are pushed, which the casts
        // on lastElement, peek and get rely on.
        Stack               stack = new Stack();
        TokenList           tokens;
        int i;
        int     size;
        Token       current,
                    previousEndTagToken = null;

        // headFound is set by a top-level BODY start tag and cleared by a DIV start tag or a BODY
        // end tag. bodyOpen and bodyFound are set once a DIV start tag is pushed or inserted.
        // structureImplied records that the HTML start tag, and possibly a DIV, were inserted
        // rather than read, so a later real HTML or BODY start tag may restart the tree.
        boolean     headFound = false,
                    bodyFound = false,
                    bodyOpen = false,
                    structureImplied = false;

        tokens = in.getTokens();
        // size is kept in step with the list by hand after every insert or move, so the loop also
        // reaches tokens that were added.
        size = tokens.size();

        for (current = null, i = 0; i < size; i++)
        {
            // Keeps the last end tag seen before the current token, even if start tags or text
            // came in between and even if that end tag was later discarded; the duplicate end tag
            // checks below compare with it.
            if(current != null && current instanceof EndTagToken)
                previousEndTagToken = current;

            current = (Token)tokens.get(i);
            if (current == null) continue;
            if (stack.size() == 0 && !(current instanceof StartTagToken) && !(current instanceof TextToken)) {
                tokens.discard(i);
                continue;// only start tags and text may precede the root element
            }
            // tc is the innermost open element before this token is handled, or null when nothing
            // is open; branches below re-read it after they change the stack.
            StartTagToken tc = stack.size() > 0? (StartTagToken)stack.lastElement() : null;
            // Once a root is open, comments are left in place and do not touch the stack.
            if (current instanceof CommentToken)
                continue;

            if (current instanceof StartTagToken)
            {
                // move misplaced element behind the DIV start tag
                StartTagToken sto = (StartTagToken)current;
                ElementType type = sto.elementType;
                // A table, caption or colgroup met before any DIV is open, and before any
                // structure was implied, is moved through its first matching end tag to just
                // behind the next DIV start tag. The vacated slots are skipped, and the moved
                // tokens are handled when the loop reaches them there. When moveElementAfter finds
                // nothing to move it returns 0, and the tag is handled here instead.
                if (( type == TABLE || type == CAPTION || type == COLGROUP) && !bodyOpen && !structureImplied)
                {
                    int n = moveElementAfter(i, type, stack, tokens);
                    if (n > 0)
                    {
                        size += n;
                        continue;
                    }
                }
                // A real HTML start tag after an implied one throws away everything handled so
                // far, including the inserted HTML start tag, and restarts the tree with this tag
                // as root and all flags cleared.
                if (structureImplied && type == HTML) {
                    stack = new Stack();
                    for (int q = 0; q < i; q++) {
                        tokens.discard(q);
                    }
                    stack.push(sto);
                    structureImplied = false;
                    headFound = bodyFound = bodyOpen = false;
                } else if (structureImplied && type == BODY) {
                    stack = new Stack();
                    for (int q = 0; q < i; q++) {
                        tokens.discard(q);
                    }
                    StartTagToken rootTag = new StartTagToken(HTML,null);
                    tokens.insert(i,rootTag);
                    stack.push(rootTag);
                    size++; i++;
                    stack.push(sto);
                    structureImplied = false;
                    headFound = true;
                    bodyFound = bodyOpen = false;
                } else if(!headFound && !bodyOpen && stack.size() == 0 && type == HTML) {
                    stack.push(sto);
                } else if(!headFound && !bodyOpen || type != HTML) {

                    // A first element with no root gets an inserted HTML start tag, and
                    // structureImplied lets a later real HTML or BODY start tag replace it.
                    if (stack.size() == 0 && type != HTML)
                    {
                        StartTagToken tag = new StartTagToken(HTML,null);
                        tokens.insert(i,tag);
                        stack.push(tag);
                        size++; i++;
                        structureImplied = true;
                    }
                    if (stack.size() > 0)
                        tc = (StartTagToken)stack.lastElement();

                    // A DIV start tag opens the body region. After a BODY start tag it first
                    // closes everything up to and including that BODY. While headFound is clear,
                    // it is dropped if the innermost open element is not HTML.
                    if (type == DIV)
                    {
                        if (headFound) {
                            // close all elements until BODY
                            int n = closeElementsUntil(i,BODY,stack,tokens);
                            // closeElementsUntil inserts its end tags at i, so i += n keeps i on
                            // the DIV tag.
                            size += n; i+=n;
                        } else if(tc != null && tc.elementType != HTML) {
                            tokens.discard(i);
                            continue;
                        }
                        bodyFound = true;
                        bodyOpen = true;
                        headFound = false;
                        stack.push(sto);
                    }
                    else if (type == BODY)
                    {
                        // Both branches push the BODY tag. Only a BODY directly under the root, or
                        // with nothing open, that comes before any DIV marks the head region with
                        // headFound.
                        if ((tc == null || tc.elementType == HTML)&& !bodyFound) {
                            bodyOpen = false;
                            headFound = true;
                            stack.push(sto);
                        } else {
                            stack.push(sto);
                        }
                    }
                    else
                        // skip elements which do not go into <head>
                    if (headFound && !type.isHeadContent() && !(tc != null
                            && tc.elementType == COLUMN && type == COLUMN_ITEM))
                    {
                        tokens.discard(i);
                        continue;
                    }
                    else
                    {
                        // open DIV implicitly
                        if (!headFound && !bodyOpen && tc != null)
                        {
                            StartTagToken tag = new StartTagToken(DIV.toString(),null);
                            tokens.insert(i,tag);
                            stack.push(tag);
                            size++; i++;
                            bodyOpen = true;
                            bodyFound = true;
                        }
                        // The stack is not empty here, since a root was inserted above whenever it
                        // was.
                        tc = (StartTagToken)stack.lastElement();
                        // close an open OBJECT first
                        if ((type == OBJECT || type == APPLET) && hasOpenInScope(stack,OBJECT))
                        {
                            int n = closeElementsUntil(i,OBJECT,stack,tokens);
                            size += n; i+=n;
                        }
                        if (tc != null) {
                            // A TR directly inside a TR is dropped, as are a TD in a TD, a TH in a
                            // TH and a ROW_CONTAINER in a ROW_CONTAINER.
                            if (tc.elementType == TR && type == TR) {
                                // discard this
                                tokens.discard(i);
                                continue;
                            } else if(tc.elementType==TD && type==TD || tc.elementType==TH  && type==TH || tc.elementType==ROW_CONTAINER && type==ROW_CONTAINER) {
                                // discard this
                                tokens.discard(i);
                                continue;
                            }
                        }
                        // A TD whose innermost element is not a TR is handled here. When the
                        // element below the innermost one is a TR, the TD closes an open TD in
                        // scope or is dropped. Otherwise an implied TR start tag is inserted
                        // before it and becomes tc. Example: a TD right inside a ROW_CONTAINER
                        // yields ROW_CONTAINER, TR, TD.
                        if (tc.elementType != TR && type == TD)
                        {
                            // test for second nested td
                             if (tc.elementType == TD && type == TD)
                             {
                                 tokens.insert(i,new EndTagToken(TD));
                                stack.pop();
                                tc = (StartTagToken)stack.peek();
                                size++; i++;
                             }
                             else
                             if (stack.size() > 2 && ((StartTagToken)stack.get(stack.size()-2)).elementType == TR)
                             {
                                 // close up to the open TD
                                 if (hasOpenInScope(stack,type))
                                 {
                                     int n = closeElementsUntil(i,type,stack,tokens);
                                     size += n; i+=n;
                                 }
                                 else {
                                     // discard this
                                     tokens.discard(i);
                                     continue;
                                 }
                             }
                             else
                             {
                                 /* missing <tr> insert new tag */
                                StartTagToken tag = new StartTagToken(TR,null);
                                tokens.insert(i,tag);
                                stack.push(tag);
                                tc = tag;
                                size++; i++;
                             }
                        }
                        // A child that isValidChild rejects under tc is handled in three ways. If
                        // it repeats tc's type, tc is closed with an inserted end tag. If an
                        // element of its type is open in scope, everything up to and including
                        // that element is closed. Otherwise the tag is dropped. Example: a
                        // FONT_ITEM under an open FONT_ITEM gets a FONT_ITEM end tag inserted
                        // before it.
                        if (!isValidChild(tc.elementType,type))
                        {
                            if (tc.elementType == type) {
                                // auto close before add again
                                tokens.insert(i, new EndTagToken(type));
                                size++; i++;
                                stack.pop();
                            }
                            else
                            if (hasOpenInScope(stack,type))
                            {
                                // close by intermediate closing tags
                                int n = closeElementsUntil(i,type,stack,tokens);
                                size += n; i+=n;
                            }
                            else
                            {
                                // pass by
                                tokens.discard(i);
                                continue;
                            }
                        }
                        // everything all right
                        if (sto.selfClosing || type.isVoid())
                        {
                            tokens.insert(i + 1, new EndTagToken(type));
                            size++; i++;
                        }
                        else
                        if (tc.elementType.rejectsChildElements()) tokens.discard(i);
                        else stack.push(sto);
                    }
                } else {
                    // skip
                    tokens.discard(i);
                }
            }
            else
            if (current instanceof EndTagToken)
            {
                ElementType type = ((EndTagToken)current).elementType;
                // end of HTML closes BODY and drops the rest
                if (type == HTML)
                {
                    // An HTML end tag closes everything up to and including the open BODY, if one
                    // is on the stack, which moves the end tag n places on. It then drops every
                    // token after it.
                    int n = closeElementsUntil(i,BODY,stack,tokens);
                    size += n; i+=n;
                    // remove all behind (shouldn't be there)
                    removeTokensFrom(i+1,tokens);

                }
                // The end tag matches the innermost open element, so it is kept and the element is
                // popped.
                if (tc != null && tc.elementType == type) {
                    stack.pop(); // everything OK
                    // For an A end tag, only the nearest non-null token before it is inspected. If
                    // that token is an A start tag with attributes, the anchor is empty, and both
                    // tags are replaced by an anchor element pair. Its name attribute takes name,
                    // or id when name is absent, each without a leading '#', and its title
                    // attribute copies title. Example: name="#top" becomes top, and a bare "#"
                    // counts as absent.
                    if(type == A) {
                            // an empty anchor becomes a PD4ML anchor
                            for(int h = i  -1; h >= 0; h--) {
                                Object g = tokens.get(h);
                                if(g != null) {
                                if(g instanceof StartTagToken) {
                                    StartTagToken stagToken = (StartTagToken)g;
                                    if(stagToken.elementType == A && stagToken.attributes != null) {
                                        String xname = stagToken.attributes.getValue("name");
                                        if(xname != null && xname.startsWith("#")) {
                                            xname = xname.substring(1);
                                            if(xname.equals("")) xname = null;
                                        }
                                        String xtitle = stagToken.attributes.getValue("title");
                                        String xid = stagToken.attributes.getValue("id");
                                        if(xid != null && xid.startsWith("#")) {
                                            xid = xid.substring(1);
                                            if(xid.equals("")) xid = null;
                                        }
                                        if(xname == null && xid != null) xname = xid;

                                        AttributeList attrs = new AttributeList();
                                        Attribute attr = new Attribute("pd4ml-anchor-name", xname);
                                        attrs.add(attr);
                                        attr =  new Attribute("pd4ml-anchor-title", xtitle);
                                        attrs.add(attr);

                                        // Replacing with set keeps positions, so i and size need
                                        // no change.
                                        tokens.set(h, new StartTagToken(PD4ML_ANCHOR,attrs));
                                        tokens.set(i, new EndTagToken(PD4ML_ANCHOR));
                                    }
                                }
                                break;
                                }
                            }
                    }
                }
                else {
                    // drop a repeated end tag of the same table element
                    if (previousEndTagToken != null
                            && previousEndTagToken instanceof EndTagToken)
                    {
                        ElementType prevType = ((EndTagToken)previousEndTagToken).elementType;
                        // Only the type of the last end tag is compared, so in a pair of TR end
                        // tags the second is dropped even with start tags or text between them, as
                        // long as it does not match the innermost element.
                        if (prevType == TR && type == TR)
                        {
                            // simply discard this one
                            tokens.discard(i);
                            continue;
                        }
                        else if (prevType == TD && type == TD ||
                                    prevType == TH && type == TH)
                        {
                            // simply discard this one
                            tokens.discard(i);
                            continue;
                        }
                        else if (prevType == TD && type == TD ||
                                prevType == TH && type == TH)
                        {
                            // simply discard this one
                            tokens.discard(i);
                            continue;
                        }
                        else if (prevType == ROW_CONTAINER && type == ROW_CONTAINER)
                        {
                            // simply discard this one
                            tokens.discard(i);
                            continue;
                        }
                    }
                    // these end tags close all elements opened inside them
                    if (type == TD || type == TH || type == TR ||
                            type == BODY || type == DIV ||
                            type == HTML || type == ROW_CONTAINER ||
                            type == THEAD || type == THEAD ||
                            type == LISTING || type == FONT || type == INFO ||
                            type == OL || type == UL || type == DL || type == OPTION ||
                            type == DD || type == DT || type == H1 || type == H2 ||
                            type == H3)
                    {
                        // closeElementsUntil inserts its own end tag for the matched element, so
                        // the original token, now at the new i, is discarded. When nothing of that
                        // type is open, n is 0, and the discarded token still passes through the
                        // checks below.
                        int n = closeElementsUntil(i,type,stack,tokens);
                        size += n; i+=n;
                        tokens.discard(i); // and discard this
                        if (n > 0)
                            continue;
                    }

                    // An end tag that isValidNesting rejects under tc is dropped; for example, a
                    // TD or TH end tag while a ROW_CONTAINER is innermost.
                    if (tc != null && !isValidNesting(tc.elementType,type))
                    {
                        // skip this one
                        tokens.discard(i);
                        continue;
                    }
                    // is simple closing tag ?
                    if (type.closesOpenElements()) {
                        // For types that close open elements, the end tag is replaced by the end
                        // tags closeElementsUntil inserts; if its type is not open at all, nothing
                        // is inserted and the tag is just dropped.
                        int n = closeElementsUntil(i,type,stack,tokens);
                        size += n; i+=n;
                        tokens.discard(i);
                    }
                    else
                    // end tag of an element that is reopened after it
                    if (!type.usesAdoptionAgency())
                    {
                        // reopenFormatting keeps this end tag and inserts its tokens before it, so
                        // after i += n the end tag is at i again; continue skips the BODY and DIV
                        // handling below.
                        int n = reopenFormatting(i,type,stack,tokens);
                        size += n; i+=n;
                        continue;
                    }
                    // all other closing tags
                    else
                    {
                        // Adoption Agency Algorithm
                        int n = adoptionAgency(i,type,stack,tokens);
                        size += n;
                        i += n;
                        if (n == 0)
                            tokens.discard(i);
                    }
                }

                // A BODY end tag that reaches this point ends the head region.
                if (type == BODY) {
                    headFound = false;
                    bodyFound = true;
                } else
                if (type == DIV) {
                    // A DIV end tag that reaches this point ends the document. The elements still
                    // open, up to and including HTML, are closed right after it, all later tokens
                    // are dropped and the loop stops.
                    int n = closeElementsUntil(i+1,HTML,stack,tokens);
                    size += n; i+=n;
                    removeTokensFrom(i+1,tokens);
                    break;// break because we found true end
                }
            }
            else
            if (current instanceof TextToken)
            {
                // Text that comes before any region exists opens the body region if it holds a
                // non-whitespace character, with an HTML start tag inserted first when nothing is
                // open; whitespace-only text opens nothing.
                if (!headFound && !bodyOpen) {
                    // text that is not all whitespace opens the document implicitly
                    String text;
                    boolean isAllWhites = true;
                    text =  ((TextToken)current).text;
                    for (int m=0; m < text.length(); m++)
                        if (!Character.isWhitespace( text.charAt(m)))
                            isAllWhites = false;
                    if (!isAllWhites)
                    {
                        // create tag <html>
                        if (stack.size() == 0)
                        {
                            StartTagToken rootTag = new StartTagToken(HTML,null);
                            tokens.insert(i,rootTag);
                            stack.push(rootTag);
                            size++; i++;
                        }
                        // create tag <div>
                        StartTagToken bodyTag = new StartTagToken(DIV.toString(),null);
                        tokens.insert(i,bodyTag);
                        stack.push(bodyTag);
                        size++; i++;

                        bodyOpen = structureImplied = bodyFound = true;
                        tc = bodyTag;
                    }
                }
                // Text is then dropped in three cases: when the innermost element is void; when a
                // SCRIPT would not be a valid child there, for example directly inside a TR or a
                // ROW_CONTAINER; or, in the head region, when the innermost element is not head
                // content.
                if (tc != null && tc.elementType.isVoid())
                    tokens.discard(i);
                else
                if (tc != null && !isValidChild(tc.elementType,SCRIPT))
                    tokens.discard(i);
                else
                if (headFound && tc != null && !tc.elementType.isHeadContent())
                    tokens.discard(i);
            }
        }

        // Closes whatever is still open down to the HTML root by inserting or appending end tags
        // at i; with no HTML on the stack, nothing is closed.
        closeElementsUntil(i,HTML,stack,tokens);

        // Stays true only when no non-null entry is left, including an empty list.
        boolean textOnly = true;

        // an OBJECT or APPLET without content is replaced by a marker element
        StartTagToken tdContainer = null;
        // docapletOpen is the index of the latest OBJECT or APPLET start tag, and tokenCount
        // counts the start tags and non-whitespace texts seen since it; a nested container start
        // resets both.
        int docapletOpen = -1;
        int tokenCount = 0;
        for(int j = 0; j < tokens.size(); j++) {


            Token t = (Token)tokens.get(j);
            if(t == null) continue;
            textOnly = false;
            if(t instanceof StartTagToken) {
                if(OBJECT == ((StartTagToken)t).elementType ||  APPLET == ((StartTagToken)t).elementType) {
                    tdContainer = (StartTagToken)t;
                    docapletOpen = j;
                    tokenCount = 0;
                    continue;
                }
                tokenCount++;
            }

            if(tdContainer != null) {
                // A container closed by its own type with nothing counted inside is replaced,
                // start and end, by a MARKER pair that keeps the start tag's attributes. Example:
                // an OBJECT start tag, whitespace text and an OBJECT end tag become MARKER tags.
                // With any start tag inside, tokenCount is 1 and the pair stays.
                if(t instanceof EndTagToken && (OBJECT == tdContainer.elementType || APPLET == tdContainer.elementType) && tokenCount == 0 && tdContainer.elementType == ((EndTagToken)t).elementType) {
                    tokens.set(docapletOpen, new StartTagToken(MARKER,tdContainer.attributes));
                    t = new EndTagToken(MARKER);
                    tokens.set(j, t);
                    tdContainer = null;
                }

                if(t instanceof TextToken) {
                    String text =  ((TextToken)t).text;
                    boolean isAllWhites = true;
                    for (int m=0; m < text.length(); m++)
                        if (!Character.isWhitespace( text.charAt(m)))
                            isAllWhites = false;
                    if(!isAllWhites) {
                        tokenCount++;
                    }
                }
            }
        }

        // No token remained, so an HTML and DIV start pair is placed at the front and closed right
        // after it, with DIV and then HTML end tags at indices 2 and 3.
        if(textOnly) {
            StartTagToken rootTag = new StartTagToken(HTML,null);
            tokens.insert(0,rootTag);
            stack.push(rootTag);
            StartTagToken bodyTag = new StartTagToken(DIV.toString(),null);
            tokens.insert(1,bodyTag);
            stack.push(bodyTag);
            closeElementsUntil(2,HTML,stack,tokens);
        }
        return tokens;
    }

    /**
     * Moves the tokens from index <code>fromo</code> up to the first
     * end tag of <code>type</code> behind the next <code>DIV</code>
     * start tag. If there is none, the first <code>BODY</code> end tag
     * or else the first <code>HTML</code> start tag is used.
     *
     * @param fromo
     * @param type
     * @param stack
     * @param tokens
     * @return number of moved tokens.
     */
    private static int moveElementAfter(int fromo, ElementType type, Stack stack, TokenList tokens)
    {
        int     limit = -1, next = -1, insTo = -1, firstBodyEnd = -1;
        Token   t;
        ElementType tagType;
        // limit is the first end tag of type at or after fromo; any inner element of the same type
        // is not counted, so the span ends at the first such end tag.
        for(int i = fromo; i < tokens.size(); i++) {
            t = (Token)tokens.get(i);
            if (t instanceof EndTagToken) {
                tagType  = ((EndTagToken)t).elementType;
                if (limit < 0 && type == tagType)
                    limit = i;
                if (limit > 0)
                    break;
            }
        }
        if (limit < 0)
            return 0;
        // find insertion point
        for(int i = limit; i < tokens.size(); i++) {
            t = (Token)tokens.get(i);
            if (t instanceof StartTagToken) {
                tagType  = ((StartTagToken)t).elementType;
                if (insTo < 0 && tagType == DIV) insTo = i;
                if (next < 0 && tagType == HTML) next = i;
            } else if (t instanceof EndTagToken) {
                tagType  = ((EndTagToken)t).elementType;
                if (firstBodyEnd < 0 && tagType == BODY) firstBodyEnd = i;

            }
            if (insTo > 0)
                break;
        }
        if (insTo < 0 && firstBodyEnd > 0)
            insTo = firstBodyEnd;
        if (insTo < 0 && next > 0)
            insTo = next;
        if (insTo < 0 || limit < 0) {
            return 0; // no insertion point found
        }
        // The span fromo..limit is discarded slot by slot and re-added as one block after insTo,
        // so the list grows by the span length, which is returned. Example: with TABLE at 5, its
        // end tag at 12 and a DIV at 15, slots 5 to 12 are discarded and eight tokens are added at
        // 16.
        List    removed = new ArrayList(limit-fromo+1);
        for(int i = fromo; i <= limit; i++) {
            t = (Token)tokens.get(i);
            removed.add(t);
            tokens.discard(i);
        }
        tokens.addAll(insTo+1, removed);
        return removed.size();
    }

    /**
     * Walks the stack from the innermost element outward and reports whether an element of type is
     * open before a boundary is hit. FONT_ITEM and FONT_ALT_ITEM match each other. A TD, TR or
     * ROW_CONTAINER is a boundary unless type is TR or ROW_CONTAINER, and an OBJECT_BOUNDARY is a
     * boundary when type is OBJECT. Example: looking for FONT with a TD open inside the FONT gives
     * false.
     */
    private static boolean hasOpenInScope(Stack stack, ElementType type)
    {
        StartTagToken   token;
        for(int i = stack.size()-1; i >= 0; i--) {
            token = (StartTagToken)stack.get(i);
            if (token.elementType == type ||
                    token.elementType == FONT_ITEM && type == FONT_ALT_ITEM ||
                    token.elementType == FONT_ALT_ITEM && type == FONT_ITEM)
                    return true;

            // By operator precedence this reads as (type is neither TR nor ROW_CONTAINER and the
            // token is a cell or row) or (type is OBJECT and the token is an OBJECT_BOUNDARY).
            if (type != TR && type != ROW_CONTAINER &&
                (token.elementType == TD ||
                    token.elementType == TR ||
                    token.elementType == ROW_CONTAINER ) ||
                type == OBJECT && token.elementType == OBJECT_BOUNDARY)
                    return false;
        }
        return false;
    }

    /**
     * Handles the end tag at <code>index</code>: the element of
     * <code>type</code> is closed before every element opened inside it
     * and reopened after that element's start tag.
     *
     * @param index
     * @param type
     * @param stack
     * @param tokens
     * @return number of inserted tokens.
     */
    public static int reopenFormatting(int index, ElementType type, Stack stack, TokenList tokens)
    {
        int     foundAt = -1, foundPos = -1,
                count   = 0;
        StartTagToken   token;
        // search the stack
        for(int i = stack.size() -1; i >= 0; i--) {
            token = (StartTagToken)stack.get(i);

            if (token.elementType == type)
            {
                foundAt = i;
                break;
            }
            if (token.elementType == TD || token.elementType == TH)
                break; // erroneous formatting
        }
        if (foundAt < 0)
        {
            tokens.discard(index); // skip whole junk
            return 0;
        }
        foundPos = foundAt;
        StartTagToken repeat = new StartTagToken((StartTagToken)stack.get(foundAt));
        EndTagToken close = new EndTagToken(type);
        int pos;
        for(foundAt += 1; foundAt < stack.size(); foundAt++) {
            pos = tokens.indexOf((StartTagToken)stack.get(foundAt));
            // A start tag whose position is below 1 is skipped and adds nothing to count.
            if (pos < 1) continue;
            tokens.insert(pos,close);
            tokens.insert(pos + 2,repeat);
            count += 2;
        }
        // Only the found element leaves the stack; the copies are not pushed, and the inner
        // elements stay open.
        stack.remove(foundPos);
        return count;
    }

    /**
     * Closes all elements manually until the element of given type is found.
     * @param index
     * @param type
     * @param stack
     * @param tokens
     * @return number of inserted end tags.
     */
    public static int closeElementsUntil(int index, ElementType type, Stack stack, TokenList tokens)
    {
        StartTagToken token;
        // depth counts the elements from the top down to and including the first of type; if none
        // is found, the stack and list are left unchanged and 0 is returned.
        int depth = 0, i;
        // count depth
        for(i = stack.size()-1; i >= 0; i--) {
            token = (StartTagToken)stack.get(i);
            depth++;
            if (token.elementType == type)
                break;
        }
        if (i < 0)
            return 0;
        // insert closing tags for all elements up to it
        for(i = 0; i < depth; i++)
        {
            token = (StartTagToken)stack.pop();
            EndTagToken clClose = new EndTagToken(token.elementType);
            if (index + i >= tokens.size())
                tokens.add(clClose);
            else
                tokens.insert(index + i, clClose);
        }
        return depth;
    }

    /**
     * Closes the element of given type together with the elements opened
     * inside it, then reopens those inner elements.
     *
     * @param index
     * @param type
     * @param stack
     * @param tokens
     * @return number of inserted tokens.
     */
    public static int adoptionAgency(int index, ElementType type, Stack stack, TokenList tokens) {
        // depth counts the elements from the top down to the element of type; reaching a TD or TH
        // first, or not finding it, returns 0 with nothing changed.
        int depth = 0, i;
        StartTagToken stagToken;
        EndTagToken etagToken;
        // count depth
        for(i = stack.size()-1; i >= 0; i--) {
            stagToken = (StartTagToken)stack.get(i);
            depth++;
            if (stagToken.elementType == type)
                break;
            if(stagToken.elementType == TD || stagToken.elementType == TH)
                return 0;
        }
        if (i < 0)
            return 0;
        List copy = new ArrayList();

        // insert closing tags for the inner elements
        for(i = 0; i < depth - 1; i++) {
            stagToken = (StartTagToken)stack.pop();
            copy.add(new StartTagToken(stagToken));
            etagToken = new EndTagToken(stagToken.elementType);
            if (index + i >= tokens.size())
                tokens.add(etagToken);
            else  {
                tokens.insert(index + i, etagToken);
            }
        }
        stack.pop();

        // reopen the inner elements

        for(i = copy.size()-1; i >= 0; i--) {
            stagToken = (StartTagToken)copy.get(i);
            int pos = index + depth + copy.size() - 1 - i;
            if (pos >= tokens.size())
                tokens.add(stagToken);
            else {
                tokens.insert(pos, stagToken);
            }
            stack.push(stagToken);
        }

        return (depth-1) * 2;
    }

    /**
     * Discards from the end of the list back down to from; a from at or past the size does
     * nothing.
     */
    private static void removeTokensFrom(int from, TokenList tokens)
    {
        for(int i = tokens.size()-1; i >= from; i--) {
            tokens.discard(i);
        }
    }

    /**
     * Rules are tried in order, and the first whose parent or child type applies decides; pairs
     * that no rule covers are allowed. Each rule ties a parent type to the children it allows, or
     * a child type to the parents it allows. Example: a TD under a ROW_CONTAINER is rejected by
     * the ROW_CONTAINER rule before the TD rule is reached, and a LIST_ITEM under a DIV is
     * rejected by the LIST_ITEM rule.
     */
    private static final boolean isValidChild(ElementType parent, ElementType child)
    {
        if (parent == LISTING_PARENT)
        {
            if (child == LISTING)
                return true;
            return false;
        }
        else
         if (child == LISTING)
        {
            if (parent == LISTING_PARENT)
                return true;
            return false;
        }
        else
        if (parent == ROW_CONTAINER)
        {
            if (child == TR ||
                child == ROW_LIKE ||
                child == ROW_GROUP ||
                child == OTHER_ROW_GROUP ||
                child == ROW_CONTAINER_PART||
                child == ROW_CONTAINER_EXTRA)
                return true;
            return false;
        }
        else
        if (child == TR ||
                child == ROW_LIKE)
        {
            if (parent == ROW_CONTAINER || parent == ROW_GROUP || parent == OTHER_ROW_GROUP)
                return true;
            return false;
        }
        else
        if (child == LIST_ITEM)
        {
            if (parent == OL|| parent == INFO || parent == UL || parent == H3)
                return true;
            return false;
        }
        else
        if (parent == OL|| parent == INFO || parent == UL || parent == H3)
        {
            if (child == LIST_ITEM || child == SCRIPT || child == OL || child == INFO)
                return true;
            return false;
        }
        else
        if (parent == FONT)
        {
            if (child == FONT_ITEM || child == FONT_ALT_ITEM)
                return true;
            return false;
        }
        else
        if (child == FONT_ITEM || child == FONT_ALT_ITEM)
        {
            if (parent == FONT)
                return true;
            return false;
        }
        else
        if (parent == TR)
        {
            if (child == TD || child == TH)
                return true;
            return false;
        }
        else
        if (child == TD || child == TH)
        {
            if (parent == TR)
                return true;
            return false;
        }
        else
        if (parent == THEAD)
        {
            if (child == THEAD_ITEM)
                return true;
            return false;
        }
        else
        if (child == THEAD_ITEM)
        {
            if (parent == THEAD)
                return true;
            return false;
        }
        return true;
    }

    /**
     * Checks allowed nestings of elements.
     */
    private static final boolean isValidNesting(ElementType parent, ElementType child)
    {
        if (child == ROW_CONTAINER && parent == TR)
            return true;
        else
        if (parent == ROW_CONTAINER && (child == TH || child == TD))
            return false;
        return isValidChild(parent,child);
    }
}
