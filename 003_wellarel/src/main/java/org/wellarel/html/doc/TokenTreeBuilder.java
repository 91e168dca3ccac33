/*
 * Rewrites a flat list of HTML tokens, in place, into a balanced list where every start tag has a
 * matching end tag inside an html, optional head and body skeleton. balanceTokens walks the list
 * once. It keeps a stack of open start tags and a few section flags, and for each token it keeps
 * it, empties its slot, inserts implied start or end tags, or moves a run of tokens.
 * popAndEmitEnd, closeElementsTo, rebuildFormatting, gatherColumnTokens and relocateElement do the
 * inserting and return how many slots they added, so the loop can shift its index and length.
 * canNest and canNestStrict give the parent–child rules for tables, lists, definition lists and
 * selects. A second pass turns content-free paragraph-like blocks into empty-block pairs, and a
 * list left with no tokens becomes a bare html/body document.
 */
package org.wellarel.html.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import org.wellarel.css.util.Attributes;
import org.wellarel.html.parser.TokenSource;
import org.wellarel.html.parser.tokens.CommentToken;
import org.wellarel.html.parser.tokens.EndTagToken;
import org.wellarel.html.parser.tokens.StartTagToken;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;

/**
 * Routines for physical and low cost correction of the html tag tree, so that it can be re-structured into html tree
 *
 * This means building a tree where tags are balanced into a hierarchy based on
 * where the open and close tags are matched up in the token queue.
 */
public class TokenTreeBuilder
        extends BaseTreeBuilder
{
    public TokenTreeBuilder() {
    }

    /**
     * Balances the source's token list in place and returns that same list. Throughout, len tracks
     * the list length and i the current token. After inserting n tokens before the current one,
     * both grow by n, so i still points at it. A "continue" that leaves i short of the current
     * token lets the loop's i++ land on it again, so it is re-examined against the changed stack.
     */
    public static TokenList balanceTokens( final TokenSource tokenSource, final boolean strict )
    {
        // Holds the open StartTagTokens, innermost last; every element pushed here gets its end
        // tag inserted later, either when the loop meets a reason to close it or by the closing
        // call after the loop.
        Stack stack = new Stack();

        //
        // As we traverse the token tree and re-build it
        // we keep track of the document sections
        //

        /** Inside <head></head> */
        boolean inHead = false;
        /** The head section is over (closed or skipped) */
        boolean headDone = false;
        /** Inside <body></body> */
        boolean inBody = false;
        /** <html> or <body> were inserted because they were omitted */
        boolean impliedBody = false;

        // Dropped tokens are emptied in place with clearAt and len is not reduced for them, so the
        // loop and the later passes step over such empty slots.
        final TokenList tokens = tokenSource.getTokens();
        int len = tokens.size();
        /** the last start tag seen */
        Token prevToken = null;

        Token token = null;
        int i;
        // i is declared outside the loop because its final value, one past the last processed
        // slot, is the insert position for the end tags emitted after the loop.
        for ( i = 0; i < len; i++ ) {
            token = (Token)tokens.get( i );

            if ( token == null ) {
                continue;
            }

            // A DYNAMIC start whose dynvalue is page or total, in any case, becomes a text token
            // such as "$[page]" that keeps the given spelling. The first DYNAMIC end tag after it
            // is emptied. Any other dynvalue falls through and is handled as an ordinary start
            // tag.
            if ( token instanceof StartTagToken && ((StartTagToken)token).type == DYNAMIC ) {
                String dynvalue = ((StartTagToken)token).getAttribute( "dynvalue" );
                if ( dynvalue !=null && ("page".equalsIgnoreCase(dynvalue) || "total".equalsIgnoreCase(dynvalue)) ) {
                    //first: replace token with "markup" text token
                    tokens.set( i, new TextToken( "$["+dynvalue+"]", false ));
                    //second: drop its closing tag
                    for (int j = i+1; j < len; j++ ) {
                        Token token3 = (Token)tokens.get( j );
                        if ( token3 instanceof EndTagToken &&
                             ((EndTagToken)token3).type == DYNAMIC
                        ) {
                            tokens.clearAt( j );
                            break;
                        }
                    }
                    // i-- cancels the loop's i++ so the new text token in this same slot is
                    // processed next, as text.
                    i--; //step back to process replaced token
                    continue;
                }
            }

            // Before anything is open, only start tags and text can begin the document; stray end
            // tags and comments there are emptied.
            if ( stack.size() == 0 && !(token instanceof StartTagToken) && !(token instanceof TextToken) ) {
                // nothing is open yet: skip the token
                tokens.clearAt( i );
                continue;
            }

            // Snapshot of the innermost open element; the branches below re-read it after each
            // push or pop.
            StartTagToken topTag = ( stack.size() > 0 ? (StartTagToken)stack.lastElement() : null );

            // Comments are kept where they are and never touch the stack.
            if (token instanceof CommentToken) {
                continue;
            }

            //
            // Add a begin tag token
            //
            if (token instanceof StartTagToken) {
                StartTagToken b = (StartTagToken)token;

                ElementType type = b.type;
                // Set before any filtering, so a start tag that ends up dropped still counts for
                // the </tr> check in the end-tag branch.
                prevToken = token;
                // A self-closing tr is treated as an open row, so cells can follow it.
                if ( b.selfClosing &&
                     type == TR
                     ) {
                    b.setSelfClosing( false );
                }

                // Page header, page footer and watermark elements met before any body section are
                // moved to just after the body start. When the move happens this slot is already
                // empty, and the loop meets the moved tokens again later, inside the body.
                if ( (type == PAGE_HEADER || type == PAGE_FOOTER ||
                      type == WATERMARK
                     ) &&
                     inBody == false &&
                     impliedBody == false
                ) {
                    //relocate the element into the body
                    int relocShift = relocateElement( i, type, stack, tokens );
                    if ( relocShift > 0 ) {
                        len += relocShift;
                        continue;
                    }
                } //endif

                // A real html start after content caused an implied html. Every earlier slot is
                // emptied, implied tags included, and the structure restarts from this tag with
                // all section flags reset.
                if ( impliedBody && type == HTML ) {
                    //clear stack (recover)
                    stack =  new Stack();
                    for ( int j = 0; j < i; j++ ) {
                        tokens.clearAt( j );
                    }
                    stack.push( b );
                    impliedBody = false;
                    inHead = false;
                    headDone = false;
                    inBody = false;
                } else if ( impliedBody && type == HEAD ) {
                    //re-build (recover)
                    stack =  new Stack();
                    for ( int j = 0; j < i; j++ ) {
                        tokens.clearAt( j );
                    }
                    StartTagToken htmlTag = new StartTagToken( HTML, null );
                    tokens.insert( i, htmlTag );
                    stack.push( htmlTag );
                    len ++;
                    i++;
                    stack.push( b );
                    impliedBody = false;
                    inHead = true;
                    headDone = false;
                    inBody = false;
                } else if ( !inHead && !inBody && stack.size() == 0 && type == HTML ) {
                    stack.push( b );
                } else if ( !inHead && !inBody || type != HTML ) {
                    // Content before any html tag gets an html start inserted in front of it.
                    // impliedBody is set, which lets a later real html or head tag trigger the
                    // recovery above.
                    if ( stack.size() == 0 && type != HTML ) {
                        StartTagToken htmlTag = new StartTagToken( HTML, null );
                        tokens.insert( i, htmlTag );
                        stack.push( htmlTag );
                        len ++;
                        i++;
                        impliedBody = true;
                    }
                    topTag = ( stack.size() > 0 ? (StartTagToken)stack.lastElement() : null );

                    // A body start ends an open head, with anything opened inside it, and i moves
                    // past the inserted end tags so it still points at the body token. A body
                    // start nested below anything other than html is dropped.
                    if ( type == BODY ) {
                        if ( inHead ) {
                            int off = popAndEmitEnd( i, HEAD, stack, tokens );
                            len += off;
                            i += off;
                        } else if ( topTag != null && topTag.type != HTML ) {
                            tokens.clearAt( i );
                            continue;
                        }
                        headDone = true;
                        inBody = true;
                        inHead = false;

                        stack.push( b );
                    }
                    else if ( type == HEAD ) {
                        // A head start is always pushed, but only one directly under html, before
                        // the head is done, switches the section flags to the head.
                        if ( topTag != null && topTag.type != HTML || headDone ) {
                            stack.push( b );
                        } else {
                            inBody = false;
                            inHead = true;
                            stack.push( b );
                        }
                    }
                    else if ( inHead && !type.allowedInHead() &&
                              ( topTag == null || topTag.type != OBJECT || type != PARAM ) ) {
                        //not allowed in the head section
                        tokens.clearAt( i );
                    }
                    else {
                        // This path runs once something is open but neither section has started;
                        // unlike text-induced bodies, it does not set impliedBody.
                        if ( !inHead && !inBody && topTag != null ) {
                            //any tag outside of the head belongs to the body
                            StartTagToken bodyTag = new StartTagToken( BODY.toString(), null );
                            tokens.insert( i, bodyTag );
                            stack.push( bodyTag );
                            len++;
                            i++;
                            inBody = true;
                            headDone = true;
                        }

                        //an empty anchor with a name or id becomes a named anchor
                        if ( type == ANCHOR &&
                             b.selfClosing &&
                             b.attributes.getValue( "href" ) == null &&
                             ( b.attributes.getValue( "name" ) != null ||
                               b.attributes.getValue( "id" ) != null
                             )
                           ) {
                            // name and id each lose one leading '#', and a value that was only '#'
                            // counts as absent; id stands in for a missing name. Example:
                            // name="#top" gives "top". With no name and id="#" there is no anchor
                            // name, so the tag goes on as an ordinary anchor.
                            String anchorName = b.attributes.getValue( "name" );
                            if (anchorName != null && anchorName.startsWith( "#")) {
                                anchorName = anchorName.substring( 1 );
                                if (anchorName.equals( "" )) {
                                    anchorName = null;
                                }
                            }
                            String anchorTitle = b.attributes.getValue( "title" );
                            String anchorId = b.attributes.getValue( "id" );
                            if (anchorId != null && anchorId.startsWith( "#")) {
                                anchorId = anchorId.substring( 1 );
                                if (anchorId.equals( "" )) {
                                    anchorId = null;
                                }
                            }
                            if ( anchorName == null && anchorId != null ) {
                                anchorName = anchorId;
                            }

                            // The self-closing anchor becomes a named-anchor start and end pair
                            // carrying the name and title. The pair is never pushed, and i++ plus
                            // the loop's i++ step past both tokens.
                            if ( anchorName != null ) {
                                Attributes attrs = new Attributes();
                                attrs.setValue( "pd4ml-anchor-name", anchorName );
                                attrs.setValue( "pd4ml-anchor-title", anchorTitle );
                                StartTagToken anchor = new StartTagToken( NAMED_ANCHOR, attrs );
                                tokens.set( i, new EndTagToken( NAMED_ANCHOR ) );
                                tokens.insert( i, anchor );
                                i++;
                                len++;
                                continue;
                            }
                        }

                        // topTag is re-read because an implied body may just have been pushed.
                        topTag = (StartTagToken)stack.lastElement();
                        if ( topTag != null ) {
                            // An open CLOSED_BY_ANY_TAG element is ended by any following start
                            // tag. Its end tag goes in before the current token, and since i is
                            // not advanced, the loop's i++ revisits the current token with the
                            // next element on top.
                            if ( topTag.type == CLOSED_BY_ANY_TAG ) {
                                tokens.insert( i, new EndTagToken( topTag.type ) );
                                stack.pop();
                                topTag = (StartTagToken)stack.peek();
                                len++;
                                continue;
                            }
                            // A paragraph or unnested block directly inside table structure,
                            // outside a cell, is dropped. If one of the same type is in scope, it
                            // is closed first with everything opened inside it, so these blocks
                            // never nest. Example: with html, body, p, b open, a new p gets
                            // </b></p> inserted before it, i advances by 2, and the new p ends up
                            // under body.
                            if ( type == PARAGRAPH || type == UNNESTED_BLOCK ) {
                                if ( topTag.type == THEAD || topTag.type == TBODY ||
                                     topTag.type == TFOOT || topTag.type == TABLE ||
                                     topTag.type == TR ) {
                                    tokens.clearAt( i );
                                    continue;
                                }
                                if ( isInScope( stack, type ) ) {
                                    //no nesting: close the open one first
                                    int off = popAndEmitEnd( i, type, stack, tokens );
                                    len += off;
                                    i += off;
                                    // The stack may have been emptied entirely, which leaves
                                    // topTag null and skips the checks that follow.
                                    if ( stack.size() > 0 ) {
                                        topTag = (StartTagToken)stack.peek();
                                    } else {
                                        topTag = null;
                                    }
                                }
                            }
                        }
                        if ( topTag != null ) {
                            // IGNORED_TAG start tags are dropped.
                            if ( type == IGNORED_TAG ) {
                                tokens.clearAt( i );
                                continue;
                            }
                            // A new ol or ul while an li is in scope ends that li first. i += off
                            // - 1 plus the loop's i++ lands on the list tag again, so it is
                            // re-examined. Example: off 2 moves the list tag from i to i+2, and
                            // the next pass reads i+2.
                            if ( (type == OL || type == UL) && isInScope( stack, LI ) ) {
                                int off = popAndEmitEnd( i, LI, stack, tokens );
                                len += off;
                                i += off - 1;
                                if ( stack.size() > 0 ) {
                                    topTag = (StartTagToken)stack.peek();
                                }
                                continue;
                            }
                            // Inside a row group, a cell gets an implied tr inserted before it and
                            // pushed. Anything other than a row, cell or form is dropped.
                            if ( topTag.type == THEAD || topTag.type == TBODY ||
                                 topTag.type == TFOOT ) {
                                if ( type != TD && type != TH ) {
                                    if ( type != TR && type != FORM ) {
                                        tokens.clearAt( i );
                                        continue;
                                    }
                                } else {
                                    //cell without a row
                                    topTag = new StartTagToken( TR, null );
                                    tokens.insert( i, topTag );
                                    stack.push( topTag );
                                    len++;
                                    i++;
                                }
                            }
                            // Directly inside a table, cells get an implied row. Only row, form,
                            // row-group, caption, col and nested table starts are kept.
                            if ( topTag.type == TABLE ) {
                                if ( type != TD && type != TH ) {
                                    if ( type != TR && type != FORM && type != THEAD &&
                                         type != TBODY && type != TFOOT &&
                                         type != CAPTION && type != COL &&
                                         type != TABLE ) {
                                        tokens.clearAt( i );
                                        continue;
                                    }
                                } else {
                                    topTag = new StartTagToken( TR, null );
                                    tokens.insert( i, topTag );
                                    stack.push( topTag );
                                    len++;
                                    i++;
                                }
                            }
                            // A tr outside a row group or table ends an open tr and is revisited,
                            // using the same i += off - 1 step as for lists. With no tr open, it
                            // is dropped.
                            if ( type == TR && topTag.type != THEAD && topTag.type != TBODY &&
                                 topTag.type != TFOOT && topTag.type != TABLE ) {
                                if ( isInScope( stack, type ) ) {
                                    int off = popAndEmitEnd( i, TR, stack, tokens );
                                    len += off;
                                    i += off - 1;
                                    if ( stack.size() > 0 ) {
                                        topTag = (StartTagToken)stack.peek();
                                    }
                                    continue;
                                }
                                tokens.clearAt( i );
                                continue;
                            }
                            // Only cells may open directly inside a row.
                            if ( topTag.type == TR && type != TH && type != TD ) {
                                tokens.clearAt( i );
                                continue;
                            }
                            if ( topTag.type == TD && (type == TD || type == TH) ||
                                 topTag.type == TH && (type == TH || type == TD) ) {
                                //a new cell closes the open one
                                tokens.insert( i, new EndTagToken( topTag.type ) );
                                stack.pop();
                                topTag = (StartTagToken)stack.peek();
                                len++;
                                continue;
                            }
                            if ( topTag.type == TABLE && (type == TD || type == TH) ) {
                                topTag = new StartTagToken( TR, null );
                                tokens.insert( i, topTag );
                                stack.push( topTag );
                                len++;
                                i++;
                            }
                            // A table opened directly inside a table ends the outer one first, so
                            // the two become siblings.
                            if ( topTag.type == TABLE && type == TABLE ) {
                                int off = popAndEmitEnd( i, TABLE, stack, tokens );
                                len += off;
                                i += off;
                                topTag = (StartTagToken)stack.lastElement();
                            }
                            // A td not directly inside a row is dropped, unless the top is itself
                            // a td, which is ended first.
                            if ( topTag.type != TR && type == TD ) {
                                if ( topTag.type != TD || type != TD ) {
                                    tokens.clearAt( i );
                                    continue;
                                }
                                tokens.insert( i, new EndTagToken( TD ) );
                                stack.pop();
                                topTag = (StartTagToken)stack.peek();
                                len++;
                                i++;
                            }
                            // canNest refused the pair. A tag of the same type as the top is
                            // treated as its sibling: li on li gets </li> inserted first.
                            // Otherwise the tag is dropped unless its type is in scope, in which
                            // case that element and everything inside it are closed. For dd and dt
                            // the nearest open dd or dt is closed instead, so an open dt is ended
                            // by a dd.
                            if ( !canNest( topTag.type, type ) ) {
                                if ( topTag.type == type ) {
                                    tokens.insert( i, new EndTagToken( type ) );
                                    len++;
                                    i++;
                                    stack.pop();
                                    topTag = (StartTagToken)stack.lastElement();
                                } else {
                                    if ( !isInScope( stack, type ) ) {
                                        tokens.clearAt( i );
                                        continue;
                                    }
                                    ElementType closeType = type;
                                    if ( type == DD || type == DT ) {
                                        for ( int k = stack.size() - 1; k >= 0; k-- ) {
                                            ElementType openType = ((StartTagToken)stack.get( k )).type;
                                            if ( openType == DD || openType == DT ) {
                                                closeType = openType;
                                                break;
                                            }
                                        }
                                    }
                                    int off = popAndEmitEnd( i, closeType, stack, tokens );
                                    len += off;
                                    i += off;
                                    topTag = (StartTagToken)stack.lastElement();
                                }
                            }
                            // Self-closing and empty elements get their end tag right after them
                            // and are never pushed; i++ and the loop's i++ step past that end tag.
                            if ( b.selfClosing || type.isEmptyElement() ) {
                                //close it right away
                                tokens.insert( i + 1, new EndTagToken( type ) );
                                len++;
                                i++;
                                topTag = (StartTagToken)stack.peek();
                                continue;
                            }
                            // Elements that reject child tags drop any start tag met inside them.
                            if ( topTag.type.rejectsChildTags() ) {
                                tokens.clearAt( i );
                                continue;
                            }
                        }
                        stack.push( b );
                    }
                } else {
                    // An html start met inside the head or body is dropped.
                    tokens.clearAt( i );
                }
            } // end StartTagToken

            else if (token instanceof EndTagToken) {
                ElementType type = ((EndTagToken)token).type;
                if (type == IGNORED_TAG) {
                    tokens.clearAt( i );
                    continue;
                }
                if (!stack.isEmpty()) {
                    topTag = (StartTagToken)stack.lastElement();
                }
                if (topTag != null) {
                    // invalid closing tags inside of table structures are dropped
                    if (topTag.type == THEAD && type != THEAD && type != TABLE ||
                        topTag.type == TFOOT && type != TFOOT && type != TABLE ||
                        topTag.type == TBODY && type != TBODY && type != TABLE
                    ) {
                        tokens.clearAt( i );
                        continue;
                    }
                    // Inside a row, only end tags for the row, a row group or the table are kept.
                    if (topTag.type == TR &&
                        type != TR && type != THEAD && type != TBODY &&
                        type != TFOOT && type != TABLE
                    ) {
                        tokens.clearAt( i );
                        continue;
                    }

                    // An open CLOSED_BY_ANY_TAG element is ended before any other end tag, and the
                    // end tag is then revisited.
                    if (topTag.type == CLOSED_BY_ANY_TAG && type != CLOSED_BY_ANY_TAG) {
                        tokens.insert( i, new EndTagToken( topTag.type ) );
                        stack.pop();
                        topTag = (StartTagToken)stack.peek();
                        len++;
                        continue;
                    }

                    // an inline closing tag can't close a block
                    if (type != topTag.type && !type.isBlock() && topTag.type.isBlock()) {
                        tokens.clearAt( i );
                        continue;
                    }
                }

                // </html> first ends an open head. Then every slot from here to the end is
                // emptied, the </html> included. The end tags just inserted survive because i
                // moved past them, and the call after the loop ends whatever is still open.
                if (type == HTML) {
                    int popped = popAndEmitEnd( i, HEAD, stack, tokens );
                    len += popped;
                    i += popped;
                    removeFrom( i, tokens );
                }
                else if (prevToken != null &&
                        ((StartTagToken)prevToken).type == TR &&
                        type == TR
                ) {
                    tokens.clearAt( i );
                }
                else {
                    if ( topTag != null ) {
                        // A matching end tag pops its element and is kept.
                        if ( topTag.type == type ) {
                            stack.pop();
                            // A caption closing directly inside a table is moved, with its
                            // content, in front of the table start. i shifts by the number of
                            // moved tokens, so it lands on the slot emptied for the </caption>.
                            if ( type == CAPTION &&
                                 ((StartTagToken)stack.lastElement()).type == TABLE
                            ) {
                                //move the caption in front of its table
                                int off = gatherColumnTokens( i, type, stack, tokens );
                                len += off;
                                i += off;
                                continue;
                            }
                            if ( type == ANCHOR ) {
                                //an empty anchor with a name or id becomes a named anchor
                                for (int j = i - 1; j >= 0; j-- ) {
                                    // Only the closest earlier non-empty token is examined. If it
                                    // is this anchor's own start, the anchor had no content, and
                                    // with a usable name or id (the same '#' handling as for
                                    // self-closing anchors) the pair becomes a named anchor. Any
                                    // other token ends the search at once.
                                    Object backToken = tokens.get( j );
                                    if ( backToken == null ) {
                                        continue;
                                    }
                                    if ( backToken instanceof StartTagToken ) {
                                        StartTagToken backTag = (StartTagToken)backToken;
                                        if ( backTag.type == ANCHOR && backTag.attributes != null ) {
                                            String anchorName = backTag.attributes.getValue( "name" );
                                            if (anchorName != null && anchorName.startsWith( "#")) {
                                                anchorName = anchorName.substring( 1 );
                                                if (anchorName.equals( "" )) {
                                                    anchorName = null;
                                                }
                                            }
                                            String anchorTitle = backTag.attributes.getValue( "title" );
                                            String anchorId = backTag.attributes.getValue( "id" );
                                            if (anchorId != null && anchorId.startsWith( "#")) {
                                                anchorId = anchorId.substring( 1 );
                                                if (anchorId.equals( "" )) {
                                                    anchorId = null;
                                                }
                                            }
                                            if ( anchorName == null && anchorId != null ) {
                                                anchorName = anchorId;
                                            }
                                            if ( anchorName != null ) {
                                                Attributes attrs = new Attributes();
                                                attrs.setValue( "pd4ml-anchor-name", anchorName );
                                                attrs.setValue( "pd4ml-anchor-title", anchorTitle );
                                                tokens.set( j, new StartTagToken( NAMED_ANCHOR, attrs ) );
                                                tokens.set( i, new EndTagToken( NAMED_ANCHOR ) );
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        else {
                            // Closing a block while an inline element is on top ends the inline
                            // element first and revisits the end tag, repeating until a block is
                            // on top.
                            if ( type.isBlock() && !topTag.type.isBlock() ) {
                                tokens.insert( i, new EndTagToken( topTag.type ) );
                                stack.pop();
                                topTag = (StartTagToken)stack.peek();
                                len++;
                                continue;
                            }
                            // A cell still open is ended before a row or row-group end tag, which
                            // is then revisited.
                            if ( (topTag.type == TD || topTag.type == TH)
                                && (type == TR || type == THEAD ||
                                    type == TFOOT || type == TBODY)) {
                                tokens.insert( i, new EndTagToken( topTag.type ) );
                                stack.pop();
                                topTag = (StartTagToken)stack.peek();
                                len++;
                                continue;
                            }
                            // The same is done for a table end tag, so every open cell is ended
                            // before the table closes.
                            if ( (topTag.type == TD || topTag.type == TH)
                                && type == TABLE ) {
                                tokens.insert( i, new EndTagToken( topTag.type ) );
                                stack.pop();
                                topTag = (StartTagToken)stack.peek();
                                len++;
                                continue;
                            }
                            // Other mismatched end tags inside a td are dropped.
                            if ( topTag.type == TD ) {
                                tokens.clearAt( i );
                                continue;
                            }

                            // a closing block tag closes everything opened inside of it
                            if ( type.isBlock() ) {
                                // popAndEmitEnd writes its own end tag for the block, so the
                                // incoming one, now at i after the shift, is emptied. If no such
                                // block is open, nothing is inserted and the tag is just dropped.
                                // Example: with body, div, b open, </div> gets </b></div>
                                // inserted, and the old </div> two slots later is emptied.
                                int off = popAndEmitEnd( i, type, stack, tokens );
                                len += off;
                                i += off;
                                tokens.clearAt( i );
                                if ( off > 0 ) {
                                    topTag = (stack.isEmpty() ? null : (StartTagToken)stack.lastElement());
                                }
                                continue;
                            }
                            // Inline end tags whose element could not sit under the current top,
                            // by canNestStrict, are dropped.
                            if ( !canNestStrict( topTag.type, type ) ) {
                                tokens.clearAt( i );
                                continue;
                            }

                            if (type.isBlock()) {
                                int off = popAndEmitEnd( i, type, stack, tokens );
                                len += off;
                                i += off;
                                tokens.clearAt( i );
                                topTag = (StartTagToken)stack.lastElement();
                            }
                            else {
                                // A non-formatting inline element is ended and reopened around
                                // every element opened after it, by closeElementsTo. The incoming
                                // end tag stays and ends the last reopened copy, and i moves past
                                // the inserted tokens.
                                if (!type.isFormatting()) {
                                    int off = closeElementsTo( i, type, stack, tokens );
                                    len += off;
                                    i += off;
                                    topTag = (StartTagToken)stack.lastElement();
                                    continue;
                                }
                                // Formatting end tags go through rebuildFormatting, and i moves
                                // past the end tags and reopened tags it adds. A zero result means
                                // no match was found before the nearest cell, and the tag is
                                // dropped.
                                int off = rebuildFormatting( i, type, stack, tokens );
                                len += off;
                                i += off;
                                if (off == 0) {
                                    tokens.clearAt( i );
                                }
                                topTag = (StartTagToken)stack.lastElement();
                            }
                        }
                    }
                    // Once a </head> has been handled, the head section counts as finished.
                    if ( type == HEAD ) {
                        inHead = false;
                        headDone = true;
                    } else if ( type == BODY ) {
                        //close the document and drop whatever follows
                        int off = popAndEmitEnd( i + 1, HTML, stack, tokens );
                        len += off;
                        i += off;
                        removeFrom( i + 1, tokens );
                        break;
                    }
                }
            } //endif

            else if (token instanceof TextToken) {
                // Non-blank text outside head and body opens an implied body, with an html start
                // first if nothing is open. It sets impliedBody, so a late html or head tag
                // restarts the structure. Whitespace-only text there is left in place.
                if ( !inHead &&
                    inBody == false
                ) {
                    String text = ((TextToken)token).text;
                    boolean isWhiteSpace = true;
                    for ( int j = 0; j < text.length(); j++) {
                        if ( !Character.isWhitespace( text.charAt( j ) ) ) {
                            isWhiteSpace = false;
                        }
                    }
                    if ( !isWhiteSpace ) {
                        //put the text content into the body (if not yet)
                        if ( stack.size() == 0 ) {
                            StartTagToken htmlTag = new StartTagToken( HTML, null );
                            tokens.insert( i, htmlTag );
                            stack.push( htmlTag );
                            len ++;
                            i++;
                        }

                        StartTagToken bodyTag = new StartTagToken( BODY.toString(), null );
                        tokens.insert( i, bodyTag );
                        stack.push( bodyTag );
                        len++;
                        i++;
                        inBody = true;
                        impliedBody = true;
                        headDone = true;
                        topTag = bodyTag;
                    }
                }
                // Text is dropped under an empty element, under a parent canNest refuses TEXT for
                // (such as a table, tr, dl or select), or in the head under an element not allowed
                // there.
                if ( topTag != null && topTag.type.isEmptyElement() ) {
                    tokens.clearAt( i );
                }
                else if ( topTag != null && !canNest( topTag.type, TEXT ) ) {
                    tokens.clearAt( i );
                }
                else if ( inHead && topTag != null && !topTag.type.allowedInHead() ) {
                    tokens.clearAt( i );
                }
            }
        } //endfor

        // Ends every element still open, innermost first, starting at the loop's final index;
        // popAndEmitEnd appends when that index is past the list end.
        popAndEmitEnd( i, HTML, stack, tokens );

        // blocks without any content are replaced
        boolean allEmpty = true;
        // Second pass. It tracks the latest paragraph or unnested block start, and openDoBTag
        // counts the start tags and non-blank text tokens seen since. Reaching that block's end
        // tag with a count of zero turns both tags into an EMPTY_BLOCK pair that keeps the start's
        // attributes. Example: <p>" "</p> is replaced, while <p><b>x</b></p> stays because <b>
        // raised the count.
        Token openDynTag = null;
        int openDynTagPos = -1;
        int openDoBTag = 0;
        for (int j = 0; j < tokens.size(); j++ ) {
            Token dynTag = (Token)tokens.get( j );
            if ( dynTag == null ) {
                continue;
            }
            // allEmpty stays true only when every slot is empty.
            allEmpty = false;
            if ( dynTag instanceof StartTagToken ) {
                if ( PARAGRAPH == ((StartTagToken)dynTag).type ||
                     UNNESTED_BLOCK == ((StartTagToken)dynTag).type
                ) {
                    openDynTag = dynTag;
                    openDynTagPos = j;
                    openDoBTag = 0;
                    continue;
                }
                openDoBTag++;
            }
            if ( openDynTag != null ) {
                if ( dynTag instanceof EndTagToken &&
                   ( PARAGRAPH == ((StartTagToken)openDynTag).type ||
                     UNNESTED_BLOCK == ((StartTagToken)openDynTag).type
                   ) &&
                     openDoBTag == 0 &&
                    ((StartTagToken)openDynTag).type == ((EndTagToken)dynTag).type
                ) {
                    tokens.set( openDynTagPos, new StartTagToken( EMPTY_BLOCK, ((StartTagToken)openDynTag).attributes ) );
                    dynTag = new EndTagToken( EMPTY_BLOCK );
                    tokens.set( j, dynTag );
                    openDynTag = null;
                }
                if ( dynTag instanceof TextToken ) {
                    String endPage = ((TextToken)dynTag).text;
                    for (int k = 0; k < endPage.length(); k++ ) {
                        if ( !Character.isWhitespace( endPage.charAt( k ) ) ) {
                            openDoBTag++;
                            break;
                        }
                    }
                }
            }
        } //endfor

        // With every token dropped, the result is <html><body></body></html>; the closing call
        // emits </body> and </html> at positions 2 and 3.
        if ( allEmpty ) {
            // nothing left: build an empty document
            StartTagToken startTag = new StartTagToken( HTML, null );
            tokens.insert( 0, startTag );
            stack.push( startTag );

            startTag = new StartTagToken( BODY.toString(), null );
            tokens.insert( 1, startTag );
            stack.push( startTag );

            popAndEmitEnd( 2, HTML, stack, tokens );
        }

        return tokens;
    }

    /**
     * Moves a caption ahead of its table. Walking back from the </caption> at i, it collects that
     * end tag and every token back to the caption start, emptying their slots. It then continues
     * to the table start without moving what lies between. The collected tokens go in before the
     * table start, the caption takes the table's width if it has one, and their count is returned.
     * Example: <table><caption>"T"</caption> at 0..3 with i 3 becomes
     * <caption>"T"</caption><table> plus three empty slots, returning 3.
     */
    private static int gatherColumnTokens(
        int i,
        ElementType etype,
        Stack stack,
        TokenList tokens
    ) {
        Vector v = new Vector();
        boolean tryAgain = true;
        int gatherFrom = -1;
        String width = null;
        for ( int j = i; j >= 0 ; j-- ) {
            Token token = (Token)tokens.get( j );
            if ( token == null ) {
                continue;
            }
            if ( token instanceof StartTagToken ) {
                StartTagToken startTag = (StartTagToken)token;
                ElementType type = startTag.type;
                if ( type == CAPTION
                ) {
                    v.add( 0, token );
                    tokens.clearAt( j );
                    tryAgain = false;
                }
                if ( type == TABLE
                ) {
                    if ( startTag.attributes != null ) {
                        width = startTag.attributes.getValue( "width" );
                    }
                    gatherFrom = j;
                    break; //stop gathering
                }
            }
            // tryAgain turns false once the caption start is taken, so tokens between the caption
            // and the table start stay where they are.
            if ( tryAgain ) {
                v.add( 0, token );
                tokens.clearAt( j );
            }
        }
        for ( int j =0; j < v.size(); j++ ) {
            Token token = (Token)v.get( j );
            if ( width != null &&
                 token instanceof StartTagToken &&
                 ((StartTagToken)token).type == CAPTION
            ) {
                ((StartTagToken)token).attributes.setValue( "width", width );
            }
            tokens.insert( gatherFrom+j, token );
        }
        return v.size();
    }

    /**
     * Finds the first etype end tag at or after i, then, from there, the first body start, falling
     * back to the first head end or html start. Tokens i through that end tag are emptied and
     * reinserted right after the target, and their count is returned. Zero means nothing moved.
     * Example: a PAGE_HEADER start, "x", its end and a body start at 0..3 with i 0 leave 0..2
     * empty and put the three tokens at 4..6, returning 3.
     */
    private static int relocateElement(
        int i,
        ElementType etype,
        Stack stack,
        TokenList tokens
    ) {
        int endPos = -1;
        int bodyPos = -1;
        int htmlPos = -1;
        int headEndPos = -1;
        int j = i;
        while ( j < tokens.size() ) {
            Object token = tokens.get( j );
            if ( token instanceof EndTagToken ) {
                ElementType type = ((EndTagToken)token).type;
                if ( endPos < 0 && etype == type ) {
                    endPos = j;
                    break;
                }
            }
            j++;
        }
        if ( endPos < 0 ) {
            return 0;
        }
        j = endPos;
        while ( j < tokens.size() ) {
            Object token = tokens.get( j );
            if ( token instanceof StartTagToken ) {
                ElementType type = ((StartTagToken)token).type;
                if ( bodyPos < 0 && type == BODY ) {
                    bodyPos = j;
                }
                if ( htmlPos < 0 && type == HTML ) {
                    htmlPos = j;
                }
            } else if ( token instanceof EndTagToken ) {
                ElementType type = ((EndTagToken)token).type;
                if ( headEndPos < 0 && type == HEAD ) {
                    headEndPos = j;
                }
            }
            // The body start search stops at the first body; the head end and html start positions
            // only serve as fallbacks when no body start follows.
            if ( bodyPos > 0 ) {
                break;
            }
            j++;
        }
        if ( bodyPos < 0 ) {
            if ( headEndPos > 0) {
                bodyPos = headEndPos;
            } else if ( htmlPos > 0) {
                bodyPos = htmlPos;
            }
        }
        if ( bodyPos < 0 || endPos < 0 ) {
            return 0;
        }
        List v = new ArrayList( endPos-i+1 );
        j = i;
        while ( j <= endPos ) {
            v.add( tokens.get( j ) );
            tokens.clearAt( j );
            j++;
        }
        tokens.addAll( bodyPos+1, v );
        return v.size();
    }

    /**
     * Searches the open elements from the innermost outward for one of the given type, with dt and
     * dd standing in for each other. The search gives up at a td, tr or table unless tr or table
     * is the type sought, and, for a paragraph, at a PARAGRAPH_BOUNDARY. Example: with p, table,
     * tr, td open, a paragraph is not in scope, so a p inside a cell does not close the outer one.
     */
    private static boolean isInScope(
            final Stack stack,
            final ElementType type
    ) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            StartTagToken tag = (StartTagToken)stack.get( i );
            if ( tag.type == type ||
                 tag.type == DT &&
                 type == DD ||
                 tag.type == DD &&
                 type == DT
            ) {
                //DT and DD match each other
                return true;
            }
            if ( type != TR && type != TABLE &&
                   ( tag.type == TD ||
                     tag.type == TR ||
                     tag.type == TABLE ) ||
                 type == PARAGRAPH && tag.type == PARAGRAPH_BOUNDARY
            ) {
                break;
            }
        }
        return false;
    }

    /**
     * Ends an inline element that is not on top without unbalancing what was opened inside it.
     * Each later-opened start tag found in the list gets an end tag of etype before it and a copy
     * of the element's start after it; a start not found, or at index 0, is skipped. Example:
     * <a><b>x</a> becomes <a></a><b><a>x</a>. Only the element's stack entry is removed, b stays
     * open, and the count of inserted tokens is returned. With no match before a tr, td or th, the
     * end tag is emptied and 0 returned.
     */
    public static int closeElementsTo(
            int i,
            ElementType etype,
            final Stack stack,
            TokenList tokens
    ) {
        int j = stack.size() - 1;
        while (j >= 0) {
            StartTagToken tag = (StartTagToken)stack.get( j );
            if (tag.type == etype) {
                break;
            }
            if (tag.type == TR || tag.type == TD || tag.type == TH) {
                j = -1;
                break;
            }
            j--;
        }
        if (j < 0) {
            tokens.clearAt( i );
            return 0;
        } else {
            int start = j;
            StartTagToken topToken = new StartTagToken( (StartTagToken)stack.get( j ) );
            EndTagToken eVersion = new EndTagToken( etype );
            int eVersionPos;
            int delaySize = 0;
            //close the element before each tag opened inside of it and reopen it after that tag
            for ( j++; j < stack.size(); j++ ) {
                eVersionPos = tokens.indexOf( (StartTagToken)stack.get( j ) );
                if ( eVersionPos < 1 ) {
                    continue;
                }
                tokens.insert( eVersionPos, eVersion );
                tokens.insert( eVersionPos+2, topToken );
                delaySize += 2;
            }
            stack.remove( start );
            return delaySize;
        }
    }

    /**
     * Pops every open element down to and including the nearest one of etype, inserting their end
     * tags innermost first at i, i+1 and so on, or appending them past the list end. Returns that
     * count, which callers add to i and len to keep i on their own token. Example: html, body,
     * div, b open, with DIV at 10, puts </b> at 10 and </div> at 11 and returns 2. With no such
     * element, nothing changes and 0 is returned.
     */
    public static int popAndEmitEnd(
            int i,
            ElementType etype,
            Stack stack,
            TokenList tokens
    ) {
        //search through whole stack, not only to top
        int j = stack.size() - 1;
        int delta = 0;
        while (j >= 0) {
            StartTagToken tag = (StartTagToken)stack.get( j );
            delta++;
            if (tag.type == etype) {
                break;
            }
            j--;
        }
        if (j < 0) {
            return 0;
        }
        for (int k = 0; k < delta; k++) {
            StartTagToken tt = (StartTagToken)stack.pop();
            EndTagToken tagEnd = new EndTagToken( tt.type );
            if (i+k >= tokens.size()) {
              tokens.add( tagEnd );
            } else {
              tokens.insert( i+k, tagEnd );
            }
        }
        return delta;
    }

    /**
     * Lets a formatting end tag close its element through elements opened inside it. With n
     * elements above the match, their end tags go in at i..i+n-1, the incoming end tag moves to
     * i+n and closes the match, and copies of the n are reopened at i+n+1..i+2n in their old
     * nesting order and pushed back. Returns 2n. Example: <b><i>x</b> becomes <b><i>x</i></b><i>.
     * A td or th above the match, or no match at all, returns 0 and changes nothing.
     */
    public static int rebuildFormatting(
            int i,
            ElementType etype,
            Stack stack,
            TokenList tokens
    ) {
        // search through whole stack, not only to top
        int j = stack.size() - 1;
        int delta = 0;
        while (j >= 0) {
            StartTagToken tag = (StartTagToken)stack.get( j );
            delta++;
            if (tag.type == etype) {
                break;
            }
            if (tag.type == TD || tag.type == TH) {
                return 0;
            }
            j--;
        }
        if (j < 0) {
            return 0;
        }

        // close the tags opened after the matching one
        List list = new ArrayList();
        for (int k = 0; k < delta-1; k++) {
            StartTagToken tt = (StartTagToken)stack.pop();
            list.add( new StartTagToken( tt ) );
            EndTagToken tagEnd = new EndTagToken( tt.type );
            if (i+k >= tokens.size()) {
                tokens.add( tagEnd );
            } else {
                tokens.insert( i+k, tagEnd );
            }
        }

        // the matching tag is closed by the current end tag
        stack.pop();

        // reopen the closed tags after it
        j = list.size() - 1;
        while (j >= 0) {
            StartTagToken tag = (StartTagToken)list.get( j );
            // Reopens in reverse pop order, so the element that sat just above the match goes in
            // first and the stack regains its old order.
            int pos = i + delta + (list.size() - 1 - j);
            if (pos >= tokens.size()) {
                tokens.add( tag );
            } else {
                tokens.insert( pos, tag );
            }
            stack.push( tag );
            j--;
        }
        return (delta-1)*2;
    }

    /**
     * Empties every slot from index i through the last one, working backward.
     */
    private static void removeFrom(int i, TokenList tokens) {
        for (int j = tokens.size() - 1; j >= i; j--) {
            tokens.clearAt( j );
        }
    }

    /**
     * Determine if child can be nested within parent.
     */
    private static final boolean canNest(ElementType parent, ElementType child) {
        // The rules are checked in this order, and the first one that names the parent or the
        // child decides. Example: canNest(UL, TR) is false by the row rule before the list rule is
        // reached, and canNest(TBODY, TD) is false because cells need a tr parent. Pairs that no
        // rule names are allowed.
        if (parent == EXCLUSIVE_PARENT) {
            if (child == EXCLUSIVE_CHILD) {
                return true;
            } else {
                return false;
            }
        }
        if (child == EXCLUSIVE_CHILD) {
            if (parent == EXCLUSIVE_PARENT) {
                return true;
            } else {
                return false;
            }
        }

        // A table accepts only rows, captions, row groups, forms and cols, so text directly in a
        // table is refused.
        if (parent == TABLE) {
            if (child == TR ||
                child == CAPTION ||
                child == TBODY ||
                child == TFOOT ||
                child == THEAD ||
                child == FORM ||
                child == COL
            ) {
                return true;
            } else {
                return false;
            }
        }
        else if (child == TR || child == CAPTION) {
            if (parent == TABLE ||
                parent == TBODY ||
                parent == TFOOT ||
                parent == THEAD
            ) {
                return true;
            } else {
                return false;
            }
        }

        else if (child == LI) {
            if (parent == UL ||
                parent == OL ||
                parent == DIR ||
                parent == MENU
            ) {
                return true;
            } else {
                return false;
            }
        }

        else if (parent == UL ||
                   parent == OL ||
                   parent == DIR ||
                   parent == MENU
        ) {
            // Lists take only items, text and nested ol or ul.
            if (child == LI ||
                child == TEXT ||
                child == UL ||
                child == OL
            ) {
                return true;
            } else {
                return false;
            }
        }

        else if (parent == DL) {
            if (child == DT || child == DD) {
                return true;
            } else {
                return false;
            }
        }

        else if (child == DT || child == DD) {
            if (parent == DL) {
                return true;
            } else {
                return false;
            }
        }

        else if (parent == TR) {
            if (child == TD || child == TH) {
                return true;
            }
            return false;
        }
        else if (child == TD || child == TH) {
            if (parent == TR) {
                return true;
            } else {
                return false;
            }
        }


        else if (parent == SELECT) {
            if (child == OPTION) {
                return true;
            } else {
                return false;
            }
        }

        else if (child == OPTION) {
            if (parent == SELECT) {
                return true;
            } else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * The rule set used for end tags. A table directly inside a tr is allowed, though canNest
     * would refuse it. Cells directly inside a table are refused, and a table parent otherwise
     * accepts only tr, thead, tbody, tfoot and caption, so form and col, which canNest allows, are
     * refused here. Every other pair defers to canNest.
     */
    private static final boolean canNestStrict(
            final ElementType parent,
            final ElementType child
    ) {
        if (child == TABLE &&
            parent == TR
            ) {
            return true;
        }

        if (parent == TABLE &&
            (child == TH || child == TD)
            ) {
            return false;
        }

        if (parent == TABLE &&
            child != TR &&
            child != THEAD &&
            child != TBODY &&
            child != TFOOT &&
            child != CAPTION
            ) {
            return false;
        }

        return canNest( parent, child );
    }

}
