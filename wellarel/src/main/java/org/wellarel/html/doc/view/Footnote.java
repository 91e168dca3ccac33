/*
 * Reserves page space for a footnote or caption during PDF output, and paints its content only in
 * the footnote pass. layout stores the content element and lays it out. In the PDF pass (when not
 * generating footnotes), paint probes the device at the content's y position. If that position
 * applies, it asks the device to allocate space there and records the page the note ends up on.
 * reset clears the allocated and deferred flags so the note can be placed again on a new pass.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;

import org.wellarel.html.util.RenderContext;
import org.wellarel.pd4ml.pdf.PD4Device;

public class Footnote extends LayoutBox {
   /**
    * Null until layout runs; while null, the geometry getters return 0 and the number getters
    * return fallback strings.
    */
   public org.wellarel.html.doc.Footnote content = null;
   /**
    * Once true, paint no longer probes or allocates until reset.
    */
   private boolean spaceAllocated = false;
   private boolean deferred = false;
   /**
    * -1 means no page yet; setPageNumber fills it only while negative, but paint overwrites it on
    * every allocation attempt.
    */
   public int pageNumber = -1;

   public boolean isFloat() {
      return this.content instanceof org.wellarel.html.doc.FootnoteCaption;
   }

   public Footnote(LayoutBox parent) {
      this.parent = parent;
   }

   public String toString() {
      return (this.isFloat() ? "FootnoteCaption" : "Footnote") + " " + this.getNumber() + ", page: " + this.pageNumber;
   }

   public String getNumber() {
      return this.isFloat() ? "" : (this.content != null ? this.content.getAttribute("nr", "?", false) : "");
   }

   public String getIndex() {
      // Gives "-1" when there is no content, but "" for a caption.
      return this.isFloat() ? "" : (this.content != null ? this.content.getAttribute("index", "?", false) : "-1");
   }

   public void reset() {
      this.spaceAllocated = false;
      this.deferred = false;
   }

   public boolean isDeferred() {
      return this.deferred;
   }

   public void layout(org.wellarel.html.doc.Footnote content, RenderContext ctx, int imageClass) {
      this.content = content;
      content.layout(ctx, imageClass);
   }

   public void paintAt(int top, Rectangle clip, Graphics g) {
   }

   public void paint(int dx, int dy, Rectangle clip, Graphics g) {
      if (this.content != null) {
         // The graphics object is cast to PD4Device, so it must be one whenever PDF generation is
         // on; the probe runs only after the cheaper flag checks pass.
         if (this.content.getDocument().isPdfGeneration() && !this.content.getDocument().isFootnoteGeneration() && !this.spaceAllocated && ((PD4Device)g).probe(dy + this.content.getY(), this.getTop())) {
            PD4Device pdf = (PD4Device)g;
            if (!pdf.allocateFoonoteSpace(dy + this.content.getY(), this.getTop(), this.isFloat(), this.deferred)) {
               // A failed allocation keeps the note pending, so the next paint tries again with
               // deferred passed as true.
               this.deferred = true;
               this.pageNumber = pdf.getCurrentPageNumber();
            } else {
               // Example: the device reports page 5, so the note is recorded on page 4.
               this.pageNumber = pdf.getCurrentPageNumber() - 1;
               this.spaceAllocated = true;
               this.deferred = false;
            }
         }

         if (this.content.getDocument().isFootnoteGeneration()) {
            this.content.paint(dx, dy, clip, g);
         }
      }

   }

   /**
    * The top comes from the content height, the height it takes on the page.
    */
   public int getTop() {
      return this.content != null ? this.content.getContentHeight() : 0;
   }

   public int getHeight() {
      return this.content != null ? this.content.getContentHeight() : 0;
   }

   public int getWidth() {
      return this.content != null ? this.content.getContentWidth() : 0;
   }

   public int getBottomY(int parentTop) {
      // Example: parentTop 100, content y 20 and content height 30 give 150.
      return this.content != null ? parentTop + this.content.getY() + this.content.getContentHeight() : 0;
   }

   public int getTopY(int parentTop) {
      return this.content != null ? parentTop + this.content.getY() : 0;
   }

   public int getBaseline() {
      return -1;
   }

   /**
    * Kind 3 is painted on every page: the note lies below the line that refers to it but comes
    * before that line among the block's boxes, so culling it would skip the line too. paint
    * probes the page itself.
    */
   public short getKind() {
      return 3;
   }

   public int getPageNumber() {
      return this.pageNumber;
   }

   public void setPageNumber(int num) {
      // The first assigned page wins: after 3 is stored, a later call with 7 leaves 3.
      if (this.pageNumber < 0) {
         this.pageNumber = num;
      }

   }
}
