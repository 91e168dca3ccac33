/*
 * Footnote content element that draws through its container only during the layout's
 * footnote-painting pass and adds no page-break height.
 */
package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

/*
 * Element holding the content of a footnote.
 */
public class FootnoteElement extends ContainerElement {

  public FootnoteElement(Document doc, HashMap attributes,
                         Style currentStyle, Layout currentLayout) {

    super(doc, attributes, TagNames.FOOTNOTE, currentStyle,
            currentLayout);
  }

  public FootnoteElement(Document doc, HashMap attributes,
                         ElementType type, Style style, Layout layout) {

    super( doc, attributes, type, style, layout );
  }

  public String toString() {
    return "Footnote(" + _id() + ") " + content;
  }

  public void paint(int paintX, int paintY, Rectangle clip, Graphics g) {

    int theTop = getLayout().getFootnoteOffset();
    if (isHidden()) {
      return;
    }
    // Outside the layout's footnote pass nothing is drawn.
    if( getLayout().isPaintingFootnotes() ) {
      // Passes the layout's footnote offset as the first coordinate instead of paintX, and shifts
      // paintY back by this element's own Y.
      super.paint(theTop, paintY - getY(), clip, g);
    }
  }

  public void setPosition( int height) {

    super.setPosition( height );
  }

  public int getPageBreakHeight(int toAddUp) {

    // Always zero, whatever toAddUp is.
    return 0;
  }
}
