/*
 * Places floated boxes into lanes for one block and answers layout queries about them. Floats
 * queue through addFloat, which widens requiredWidth to the widest float, until layoutFloats
 * assigns each to a FloatLane on its side, starting below the given line and opening new lanes
 * when a float is cleared or does not fit the free width. Lanes keep a start offset and their
 * floats, and the side lists stay null until the first lane is made. The getters read lane
 * offsets, heights and float positions to report edges, next break points and widths, and paint
 * draws every float lane by lane.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.BlockElement;

public final class FloatManager {
   /**
    * Source of the left and right clearances at a y, used for free space and for placing floats
    * inside a lane.
    */
   private BlockElement doc;
   /**
    * Grows in addFloat to the largest float width seen, and getFreeSpace and right-float
    * placement both measure against it. Changing it after lanes are placed shifts every later
    * free-space result.
    */
   public int requiredWidth;
   /**
    * Lanes in creation order, so the last entry is the newest; findFloatSlot and findNextY depend
    * on this. Null until the first lane on that side.
    */
   private List leftFloats;
   private List rightFloats;
   /**
    * Floats added since the last layoutFloats; emptied at its end.
    */
   private List pending;

   public FloatManager(BlockElement doc, int requiredWidth) {
      this.requiredWidth = requiredWidth;
      this.doc = doc;
      this.pending = new ArrayList();
   }

   public boolean isEmpty() {
      // A list holding only lanes without floats still counts as non-empty.
      return (this.leftFloats == null || this.leftFloats.isEmpty()) && (this.rightFloats == null || this.rightFloats.isEmpty());
   }

   public void layoutFloats(LayoutLine bx) {
      // Both sides start just below the line. The two tops advance independently within this call,
      // so later pending floats start from where earlier ones moved them.
      int leftTop = bx.getOffsetY() + bx.getLineHeight();
      int rightTop = leftTop;

      for (Iterator it = this.pending.iterator(); it.hasNext(); ) {
         FloatBox f = (FloatBox)it.next();
         LayoutBox fc = f.parent;
         // findLane returns the newest lane owned by the float's parent box on that side.
         FloatLane targetFloat = this.findLane(fc, f.left);
         if (targetFloat == null) {
            // This fresh lane is added even if the checks below replace it; it then stays with no
            // floats and maxHeight 0.
            targetFloat = this.new FloatLane(fc, f.left ? leftTop : rightTop, f.left);
            if (f.left) {
               if (this.leftFloats == null) {
                  this.leftFloats = new ArrayList();
               }

               this.leftFloats.add(targetFloat);
            } else {
               if (this.rightFloats == null) {
                  this.rightFloats = new ArrayList();
               }

               this.rightFloats.add(targetFloat);
            }
         }

         String clear = f.getClear();
         // canWrapWith is true when clear names the float's own side or both; such a float always
         // starts a new lane.
         boolean canWrapWith;
         if (f.left) {
            canWrapWith = "left".equalsIgnoreCase(clear);
            if (!canWrapWith && "both".equalsIgnoreCase(clear)) {
               canWrapWith = true;
            }
         } else {
            canWrapWith = "right".equalsIgnoreCase(clear);
            if (!canWrapWith && "both".equalsIgnoreCase(clear)) {
               canWrapWith = true;
            }
         }

         int bufLen = 0;
         // Free space is measured only for uncleared floats; cleared ones keep bufLen 0.
         if (!canWrapWith) {
            bufLen = this.getFreeSpace(f.left ? leftTop : rightTop);
         }

         // a new lane is started when the float is cleared or does not fit beside the existing ones
         if (canWrapWith || bufLen < f.getWidth()) {
            // A float at least as wide as the manager's width cannot sit beside anything, so it
            // starts below both the left and right edges. For example, edges at 40 and 70 put it
            // at 70.
            if (f.getWidth() >= this.requiredWidth) {
               leftTop = this.getLeftEdge(leftTop);
               rightTop = this.getRightEdge(rightTop);
               leftTop = rightTop = Math.max(leftTop, rightTop);
               targetFloat = this.new FloatLane(fc, leftTop, f.left);
            } else {
               // A cleared float drops below every lane on its side; an uncleared one takes the
               // first recorded float end where it fits, via findFloatSlot.
               if (canWrapWith) {
                  if (f.left) {
                     leftTop = this.getLeftEdge(leftTop);
                  } else {
                     rightTop = this.getRightEdge(rightTop);
                  }
               } else if (f.left) {
                  leftTop = this.findFloatSlot(leftTop, this.getLeftEdge(leftTop), f);
               } else {
                  rightTop = this.findFloatSlot(rightTop, this.getRightEdge(rightTop), f);
               }

               targetFloat = this.new FloatLane(fc, f.left ? leftTop : rightTop, f.left);
            }

            // The new lane joins the float's own side list, in the full-width case as well.
            if (f.left) {
               this.leftFloats.add(targetFloat);
            } else {
               this.rightFloats.add(targetFloat);
            }
         }

         // addFloat sets the float's location, so its end positions exist only after this.
         targetFloat.addFloat(f);
      }

      this.pending.clear();
   }

   public void addFloat(FloatBox fl) {
      this.pending.add(fl);
      // Example: requiredWidth 400 and a 450-wide float raise it to 450, so that float counts as
      // full width in layoutFloats.
      this.requiredWidth = Math.max(this.requiredWidth, fl.getWidth());
   }

   public boolean hasPending(LayoutLine bx) {
      // The line argument plays no part in the result.
      return !this.pending.isEmpty();
   }

   /**
    * Returns the first candidate y where the float fits. Candidates are the float ends of recent
    * lanes on the float's side that start at or after curY, plus the newest lane on the other
    * side. Candidates above curY are passed over. If there are no candidates, resultY is returned;
    * if none fits, the last candidate, or resultY when that lies above curY.
    */
   private int findFloatSlot(int curY, int resultY, FloatBox f) {
      List targetFloats;
      List otherFloats;
      if (f.left) {
         targetFloats = this.leftFloats;
         otherFloats = this.rightFloats;
      } else {
         targetFloats = this.rightFloats;
         otherFloats = this.leftFloats;
      }

      List positions = null;
      if (targetFloats != null && !targetFloats.isEmpty()) {
         Object[] floats = targetFloats.toArray();

         // Newest lanes first; a lane without floats is passed over without ending the walk, and
         // the first lane starting above curY ends it.
         for(int i = floats.length - 1; i >= 0; --i) {
            FloatLane lane = (FloatLane)floats[i];
            if (lane.floats != null) {
               if (lane.offset < curY) {
                  break;
               }

               // getPositions returns a fresh ascending list, so a single lane needs no sort and
               // merged lists are resorted.
               if (positions == null) {
                  positions = lane.getPositions();
               } else {
                  positions.addAll(lane.getPositions());
                  Collections.sort(positions);
               }
            }
         }
      }

      if (otherFloats != null && !otherFloats.isEmpty()) {
         FloatLane lane = (FloatLane)otherFloats.get(otherFloats.size() - 1);
         if (positions == null) {
            positions = lane.getPositions();
         } else {
            positions.addAll(lane.getPositions());
            Collections.sort(positions);
         }
      }

      if (positions == null) {
         return resultY;
      }

      // first candidate position not above curY with enough free space, else the last one
      int pos = 0;
      for (Iterator it = positions.iterator(); it.hasNext(); ) {
         pos = (Integer)it.next();
         // Example: curY 100, ends 120 and 150, a 90-wide float, free space 80 at 120 and 200 at
         // 150: the result is 150.
         if (pos >= curY && this.getFreeSpace(pos) >= f.getWidth()) {
            return pos;
         }
      }

      return pos < curY ? resultY : pos;
   }

   public int findFloatY(int curY, int nextY, int height) {
      // Unlike findFloatSlot, this takes every lane with floats on both sides and needs an end
      // strictly below curY. If no end has getFreeSpace at least the height argument, the last
      // sorted end is returned, even one above curY; nextY only when no lane has floats.
      List positions = new ArrayList();
      Iterator it;
      FloatLane lane;
      if (this.leftFloats != null && !this.leftFloats.isEmpty()) {
         it = this.leftFloats.iterator();

         while(it.hasNext()) {
            lane = (FloatLane)it.next();
            if (lane.floats != null) {
               positions.addAll(lane.getPositions());
            }
         }
      }

      if (this.rightFloats != null && !this.rightFloats.isEmpty()) {
         it = this.rightFloats.iterator();

         while(it.hasNext()) {
            lane = (FloatLane)it.next();
            if (lane.floats != null) {
               positions.addAll(lane.getPositions());
            }
         }
      }

      if (positions.isEmpty()) {
         return nextY;
      }

      Collections.sort(positions);
      int space = 0;
      it = positions.iterator();

      while(it.hasNext()) {
         space = (Integer)it.next();
         if (space > curY && this.getFreeSpace(space) >= height) {
            break;
         }
      }

      return space;
   }

   /**
    * Space left between the document's left and right clearances at posY, measured against the
    * required width.
    * It can be negative.
    */
   private int getFreeSpace(int posY) {
      // Example: requiredWidth 500 with clearances 120 and 80 leaves 300.
      int left = this.doc.getLeftClearance(posY);
      int right = this.doc.getRightClearance(posY);
      return this.requiredWidth - right - left;
   }

   public int getLeftFloatEdge(int posY) {
      if (this.leftFloats == null) {
         return 0;
      } else {
         // 0 when no left lane spans posY, otherwise the largest edge among the lanes that do.
         int max = 0;
         Iterator it = this.leftFloats.iterator();

         while(it.hasNext()) {
            FloatLane lane = (FloatLane)it.next();
            // A lane without floats has maxHeight 0, so this range excludes it before getEdgeAt
            // reads its floats.
            if (posY >= lane.getOffset() && posY < lane.getOffset() + lane.getMaxHeight()) {
               max = Math.max(max, lane.getEdgeAt(posY));
            }
         }

         return max;
      }
   }

   public int getRightFloatEdge(int posY) {
      if (this.rightFloats == null) {
         return 0;
      } else {
         int max = 0;
         Iterator it = this.rightFloats.iterator();

         while(it.hasNext()) {
            FloatLane lane = (FloatLane)it.next();
            if (posY >= lane.getOffset() && posY < lane.getOffset() + lane.getMaxHeight()) {
               max = Math.max(max, lane.getEdgeAt(posY));
            }
         }

         return max;
      }
   }

   public int getLeftFloatY(int posY) {
      if (this.leftFloats == null) {
         return posY;
      } else {
         // Returns the start of the first lane in list order whose extent covers posY, or posY
         // itself when none does.
         Iterator it = this.leftFloats.iterator();

         FloatLane lane;
         do {
            if (!it.hasNext()) {
               return posY;
            }

            lane = (FloatLane)it.next();
         } while(posY < lane.getOffset() || posY >= lane.getMaxHeight() + lane.getOffset());

         return lane.getOffset();
      }
   }

   public int getRightFloatY(int posY) {
      if (this.rightFloats == null) {
         return posY;
      } else {
         Iterator it = this.rightFloats.iterator();

         FloatLane lane;
         do {
            if (!it.hasNext()) {
               return posY;
            }

            lane = (FloatLane)it.next();
         } while(posY < lane.getOffset() || posY >= lane.getMaxHeight() + lane.getOffset());

         return lane.getOffset();
      }
   }

   private FloatLane findLane(LayoutBox owner, boolean fromTop) {
      // fromTop selects the left list when true; with several lanes for the same owner the last
      // one wins.
      List floats = fromTop ? this.leftFloats : this.rightFloats;
      FloatLane result = null;
      if (floats != null) {
         Iterator it = floats.iterator();

         while(it.hasNext()) {
            FloatLane ln = (FloatLane)it.next();
            if (ln.owns(owner)) {
               result = ln;
            }
         }
      }

      return result;
   }

   public int getLeftEdge(int posY) {
      // Bottom of the lowest left lane, never less than posY: lanes ending at 90 and 140 with posY
      // 100 give 140.
      int pos = 0;
      if (this.leftFloats != null) {
         Iterator it = this.leftFloats.iterator();

         while(it.hasNext()) {
            FloatLane item = (FloatLane)it.next();
            pos = Math.max(pos, item.getOffset() + item.getMaxHeight());
         }
      }

      return Math.max(posY, pos);
   }

   public int getRightEdge(int posY) {
      int pos = 0;
      if (this.rightFloats != null) {
         Iterator it = this.rightFloats.iterator();

         while(it.hasNext()) {
            FloatLane item = (FloatLane)it.next();
            pos = Math.max(pos, item.getOffset() + item.getMaxHeight());
         }
      }

      return Math.max(posY, pos);
   }

   public int getLeftFloatBottom(int posY) {
      // Uses lane start offsets, not their ends, and never returns less than posY.
      int pos = 0;
      if (this.leftFloats != null) {
         Iterator it = this.leftFloats.iterator();

         while(it.hasNext()) {
            FloatLane item = (FloatLane)it.next();
            pos = Math.max(pos, item.getOffset());
         }
      }

      return Math.max(posY, pos);
   }

   public int getRightFloatBottom(int posY) {
      int pos = 0;
      if (this.rightFloats != null) {
         Iterator it = this.rightFloats.iterator();

         while(it.hasNext()) {
            FloatLane item = (FloatLane)it.next();
            pos = Math.max(pos, item.getOffset());
         }
      }

      return Math.max(posY, pos);
   }

   public int getMaxEdge(int posY) {
      return Math.max(posY, Math.max(this.getLeftEdge(posY), this.getRightEdge(posY)));
   }

   public int getFloatsWidth() {
      // The largest of the left lanes' totalHeight and the right lanes' first-float right edge;
      // the local maxHeight holds these horizontal extents.
      int maxHeight = 0;
      Iterator it;
      if (this.leftFloats != null) {
         FloatLane lane;
         for(it = this.leftFloats.iterator(); it.hasNext(); maxHeight = Math.max(maxHeight, lane.getTotalHeight())) {
            lane = (FloatLane)it.next();
         }
      }

      if (this.rightFloats != null) {
         FloatLane lane;
         for(it = this.rightFloats.iterator(); it.hasNext(); maxHeight = Math.max(maxHeight, lane.getFirstEnd())) {
            lane = (FloatLane)it.next();
         }
      }

      return maxHeight;
   }

   public int findNextY(int posY, int nextY) {
      // Only the newest left lane is consulted, while every right lane can lower the result, which
      // is nextY or a lane end strictly between posY and nextY.
      int next = nextY;
      if (this.leftFloats != null && !this.leftFloats.isEmpty()) {
         FloatLane last = (FloatLane)this.leftFloats.get(this.leftFloats.size() - 1);
         next = last.getNextEdge(posY, nextY);
      }

      if (this.rightFloats != null && !this.rightFloats.isEmpty()) {
         Iterator it = this.rightFloats.iterator();

         while(it.hasNext()) {
            FloatLane flane = (FloatLane)it.next();
            next = Math.min(next, flane.getNextEdge(posY, nextY));
         }
      }

      return next;
   }

   public void paint(int dx, int dy, Rectangle clip, Graphics g) {
      Iterator it;
      FloatLane item;
      // Left lanes paint before right ones, and each lane paints its floats in insertion order.
      if (this.leftFloats != null) {
         for(it = this.leftFloats.iterator(); it.hasNext(); item.paint(dx, dy, clip, g)) {
            item = (FloatLane)it.next();
         }
      }

      if (this.rightFloats != null) {
         for(it = this.rightFloats.iterator(); it.hasNext(); item.paint(dx, dy, clip, g)) {
            item = (FloatLane)it.next();
         }
      }

   }

   /**
    * A run of floats on one side that share an owner and a starting offset. maxHeight is the
    * largest height of its floats and is used as the lane's extent.
    */
   public class FloatLane {
      private LayoutBox owner;
      private List floats;
      private int minTop = 0;
      private int offset = 0;
      private int maxHeight = 0;
      /**
       * Horizontal extent despite its name: for a left lane the clearance plus the newest float's
       * width, for a right lane the sum of all float widths.
       */
      private int totalHeight = 0;
      /**
       * True for left lanes; selects the placement rule in addFloat.
       */
      private boolean fromTop;

      public FloatLane(LayoutBox owner, int offset, boolean fromTop) {
         this.owner = owner;
         this.fromTop = fromTop;
         this.offset = offset;
      }

      /**
       * Collects the end positions (offset plus height) of floats, newest first, and stops once an
       * end does not exceed the one before it. The list is newly allocated for every call.
       */
      public List getPositions() {
         // Floats of heights 30, 80 and 50, added in that order at offset 10, give 60 and then 90
         // and stop at 40, so the list always rises.
         List result = new ArrayList();
         if (this.floats != null && !this.floats.isEmpty()) {
            int prevEnd = 0;
            Object[] all = this.floats.toArray();

            for(int i = all.length - 1; i >= 0; --i) {
               FloatBox f = (FloatBox)all[i];
               int end = this.offset + f.getHeight();
               if (end <= prevEnd) {
                  break;
               }

               prevEnd = end;
               result.add(new Integer(end));
            }

            return result;
         } else {
            return result;
         }
      }

      public int getEdgeAt(int posY) {
         // Newest float first, the first whose end lies below posY decides: a left float gives its
         // right edge, a right float gives requiredWidth minus its x, so 500 minus 380 is 120. 0
         // if none reaches past posY.
         Object[] all = this.floats.toArray();

         for(int i = all.length - 1; i >= 0; --i) {
            FloatBox f = (FloatBox)all[i];
            if (this.offset + f.getHeight() > posY) {
               return f.left ? f.getX() + f.getWidth() : FloatManager.this.requiredWidth - f.getX();
            }
         }

         return 0;
      }

      public int getNextEdge(int posY, int nextY) {
         // Example: offset 50, newest float 30 tall, maxHeight 80, nextY 200: posY 60 gives 80,
         // posY 90 gives 130, posY 140 gives 200.
         if (this.floats != null && !this.floats.isEmpty()) {
            FloatBox last = (FloatBox)this.floats.get(this.floats.size() - 1);
            int end = this.offset + last.getHeight();
            if (end > posY && end < nextY) {
               return end;
            } else {
               end = this.offset + this.maxHeight;
               return end > posY && end < nextY ? end : nextY;
            }
         } else {
            return nextY;
         }
      }

      public void addFloat(FloatBox fl) {
         if (this.floats == null) {
            this.floats = new ArrayList();
         }

         int cdn;
         // Left floats sit at the left clearance at this offset, and the total is overwritten
         // rather than summed. Right floats are placed flush against the right clearance. For
         // example, with width 500, clearance 20 and float width 100, x is 380.
         if (this.fromTop) {
            cdn = FloatManager.this.doc.getLeftClearance(this.offset);
            this.totalHeight = cdn + fl.getWidth();
         } else {
            cdn = FloatManager.this.requiredWidth - FloatManager.this.doc.getRightClearance(this.offset) - fl.getWidth();
            this.totalHeight += fl.getWidth();
         }

         fl.setLocation(cdn, this.offset);
         // Every float in a lane takes the lane's offset as its y, so maxHeight is the lane's
         // vertical extent.
         this.maxHeight = Math.max(this.maxHeight, fl.getHeight());
         this.minTop = Math.min(this.minTop, cdn);
         this.floats.add(fl);
      }

      public void paint(int dx, int dy, Rectangle clip, Graphics g) {
         if (this.floats != null) {
            Iterator it = this.floats.iterator();

            while(it.hasNext()) {
               FloatBox item = (FloatBox)it.next();
               item.paint(dx, dy, clip, g);
            }

         }
      }

      public int getFirstEnd() {
         // Right edge of the oldest float, which getFloatsWidth uses for right lanes; 0 for a lane
         // without floats.
         if (this.floats != null && !this.floats.isEmpty()) {
            FloatBox fl = (FloatBox)this.floats.get(0);
            return fl.getX() + fl.getWidth();
         } else {
            return 0;
         }
      }

      public int getMaxHeight() {
         return this.maxHeight;
      }

      public int getTotalHeight() {
         return this.totalHeight;
      }

      public int getOffset() {
         return this.offset;
      }

      public boolean owns(LayoutBox refOwner) {
         // Compares by identity, not equals.
         return refOwner == this.owner;
      }
   }
}
