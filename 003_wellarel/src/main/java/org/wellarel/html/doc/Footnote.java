/*
 * A Box for footnote content that reports no indent and paints only when the configuration turns
 * footnote generation on; the shorter constructor sets the tag to FOOTNOTE.
 */
package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

public class Footnote extends Box {

  public Footnote(Style style, HashMap attr, Document doc, Context context) {
    super(style, attr, Tags.FOOTNOTE, doc, context);
  }

  public Footnote(Style style, HashMap attr, Tag tag, Document doc, Context context) {
    super(style, attr, tag, doc, context);
  }

  public String toString() {
    return "Footnote(" + getTag() + ") " + content;
  }

  public int getIndent(int width) {
    return 0;
  }

  public void paintRow(int  width, int y, Rectangle clip, Graphics g) {
    int indent = getConfig().getLeftBodyMargin();

    if (isHidden()) return;

    if (getConfig().isFootnoteGeneration()) {
      // Passes the left body margin in place of the given width and makes y relative by
      // subtracting the footnote's own Y.
      super.paintRow(indent, y - getY(), clip, g);
    }
  }

  public void setYOffset(int yOffset) {
    super.setYOffset(yOffset);
  }

}
