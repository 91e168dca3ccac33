/*
 * Marks a line break in the HTML tree; it has no content and ignores styles. It does work only
 * when painted into PdfTableGraphics, where it looks at its siblings in the parent block to decide
 * whether to begin an empty paragraph and end the current text run.
 */
package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import org.wellarel.pd4ml.pdf.PdfTableGraphics;

/**
 * Line breaking element.
 */
public class LineBreakElement extends Element {

    public LineBreakElement(DomNode parent, HashMap attrs, Document doc) {
        super(parent, attrs, brTag, doc, null);
    }

    public String toString() {
        return "LineBreakElement(" + getType() + ") ";
    }

    public void applyStyle(Map newStyles, int skipMask) {
    }

    /**
     * When drawn to PDF table graphics, signals a break if this element is
     * the first child of its parent or is followed by a table with only
     * blank text in between.
     */
    public void paint(int xOffset, int yOffset, Rectangle r, Graphics g) {
        // Any other Graphics target draws nothing for a line break.
        if (g instanceof PdfTableGraphics) {
            boolean hasSiblingTable = false;
            boolean hasTextBefore = false;
            boolean hasTextAfter = false;
          // The parent must be a BlockElement; with no parent nothing is emitted.
          BlockElement bel = (BlockElement) getParent();
          if (bel != null) {
              for (int l = 0; l<bel.getChildCount(); l++) {
                  final DomNode pos = bel.getChild(l);
                  if (pos == this) {
                      // Being the first child counts like a neighbouring table, so the break is
                      // emitted without looking further.
                      if (l == 0) {
                          hasSiblingTable = true;
                          break;
                      }
                      int k = l+1;
                      // Forward scan: blank text is skipped, a table sets hasSiblingTable and
                      // scanning goes on, while non-blank text or any other node stops it.
                      // Example: [text, br, " ", table] emits the break; [text, br, "b", table]
                      // does not.
                      for ( ; k< bel.getChildCount(); k++) {
                          DomNode following = bel.getChild(k);
                          if (following instanceof ContentElement) {
                              if (! "".equals(((ContentElement) following).getText().trim())) {
                                  hasTextAfter = true;
                                  break;
                              }
                          } else if (following instanceof TableElement) {
                              hasSiblingTable = true;
                          } else {
                              break;
                          }
                      }
                      if (! hasSiblingTable) {
                          for (k = l-1; k>= 0; k--) {
                              DomNode following = bel.getChild(k);
                              if (following instanceof ContentElement) {
                                  if (! "".equals(((ContentElement) following).getText().trim())) {
                                      hasTextBefore = true;
                                      break;
                                  }
                              } else {
                                  break;
                              }
                          }
                          if (k < 0 && hasTextAfter) {
                              hasTextBefore = true;
                          }
                      }
                      // Only the first position of this node among the parent's children is
                      // examined.
                      break;
                  }
              }
          }
          // The outcome rests on hasSiblingTable alone: an empty paragraph is begun and the text
          // run is ended right away.
          if (hasSiblingTable) {
              ((PdfTableGraphics) g).beginParagraph(
                      true, 0, 0, 0, 0, null);
              ((PdfTableGraphics) g).endTextRun();
          }            
        }
    }

}
