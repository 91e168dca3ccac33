/*
 * Computes column widths for a table grid of cell elements, one Cell per column. The constructor
 * wraps the input in a Grid, then computePreferred fills each Cell's numbered slots from
 * single-column elements, from integer size values and, through computeSpanSizes and
 * distributeSpan, from multi-column elements. It then derives the grid's minimum, preferred and
 * maximum totals. applyLayout later resets the assigned sizes, turns percentages into fixed sizes
 * through expandCells, and grants the available space in category passes; any leftover is spread
 * by distributeRemainder. getSpanSize, getSpanStart and getTotalGap read the slot-9 sizes that
 * applyLayout leaves, so they belong after it.
 */
package org.wellarel.html.doc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.wellarel.html.doc.TableCellElement;
import org.wellarel.html.doc.css.CssUnits;

public class LayoutSolver
{
   /**
    * Upper bound on the total. In autoSize mode it caps the maximum total, and getAvailableSize
    * returns it whenever it is bounded.
    */
   protected int maxSize;
   /**
    * Forced to 0 by the constructor in autoSize mode, so getAvailableSize falls back to maxSize
    * there.
    */
   protected int fixedSize = 0;
   /**
    * Added once for each column that anchors an element, plus one more once any gap is counted.
    */
   private int gap;
   /**
    * Subtracted from the size base in expandCells, together with gapTotal and margin, and added
    * back to its result.
    */
   private int borderStart;
   private int margin;
   private boolean autoSize;
   private boolean dirty = false;
   private boolean sized = false;
   private int limit;
   private Grid grid;
   /**
    * Recomputed by computePreferred and again by applyLayout. computeRequiredSize and expandCells
    * read whichever value is current, so the order of those calls matters.
    */
   private int gapTotal = 0;
   /**
    * When true, a width attribute smaller than another element's min width is dropped. When false,
    * each element's extra width is added to its percentage size.
    */
   private boolean flexible = true;
   /**
    * Number of columns. It sizes the Grid's Cell array and bounds nearly every loop, so it must be
    * set before the Grid is built.
    */
   private int cellCount;

   /**
    * Example for the maximum total: with autoSize, a preferred total of 500, maxSize 400 and a
    * minimum total of 450, max is first min(500, 400) = 400 and then max(400, 450) = 450. The
    * minimum total always wins.
    */
   public LayoutSolver(List[] rows, TableCellElement[][] rects, Object[] sizeValues, int columns, int fixedSize, int maxSize, int startBorder, int margin, int gap, boolean autoSize, int autoLimit)
   {
      this.maxSize = maxSize;
      this.fixedSize = autoSize ? 0 : fixedSize;
      this.autoSize = autoSize;
      this.limit = autoLimit;
      this.gap = gap;
      this.borderStart = startBorder;
      this.margin = margin;
      this.cellCount = columns;
      // Must follow the cellCount assignment, because the Grid constructor sizes its Cell array
      // from cellCount.
      this.grid = new Grid(rows, rects, sizeValues);
      int availableSize = this.grid.getAvailableSize();
      // Fills the cell slots and returns true when any single-column element or any column size
      // value carries a positive percentage. It must run before computeTotals, which sums those
      // slots.
      boolean autoMode = this.computePreferred(availableSize);
      this.grid.setAutoMode(autoMode);
      this.grid.computeTotals();
      int minSize = this.grid.getMinTotal();
      int preferred = this.grid.getPreferredTotal();
      // With percentages and autoSize, the preferred total is replaced by the size at which every
      // percentage column gets its needed width.
      if (autoMode && autoSize) preferred = this.computeRequiredSize(availableSize);

      int max = autoSize ? Math.min(preferred, this.maxSize) : preferred;
      max = Math.max(max, minSize);
      this.grid.setMaxTotal(max);
      this.grid.setPreferredTotal(preferred);
   }

   public String toString()
   {
      return "";
   }

   /**
    * Sums every column's slot-9 size plus one gap between each adjacent pair. Example: sizes 100
    * and 50 with gap 4 give 100+4+50+4-4 = 154.
    */
   public int getTotalGap()
   {
      return this.grid.sumGaps();
   }

   /**
    * Decides whether a cell, given its entry in cellTypes, may still be claimed by a pass of the
    * given kind. Kinds 1, 2 and 6 take only unclaimed cells (-1). Kind 5 also retakes cells that
    * pass 2 claimed. Every other kind takes none.
    */
   boolean isUnset(int kind, int value, Cell cell)
   {
      boolean result;
      
      switch (kind)
      {
         case 1:
         case 2:
         case 6:
            result = -1 == value;
            break;
            
         case 5:
            result = -1 == value || 2 == value;
            break;
            
         default:
            result = false;
      }
      
      return result;
   }

   /**
    * True when the element's width value is positive. expandCells multiplies that value by the
    * size base to get a percentage size.
    */
   boolean hasFlex(TableCellElement rc)
   {
      boolean result = false;

      if (rc.getWidthValue() > 0.F)
         result = true;

      return result;
   }

   /**
    * Clears slots 6 and 7, the percentage sizes written by expandCells, so that each applyLayout
    * rebuilds them from scratch.
    */
   void resetCellSizes(Grid grid, int limit)
   {
      for (int idx = 0; idx < limit; idx++)
      {
         Cell c = grid.getCell(idx);
         if (c != null)
         {
            c.setValue(6, -1);
            c.setValue(7, -1);
         }
      }
   }

   /**
    * Returns false only when the available size stays unbounded after capping it by maxSize;
    * otherwise it returns true, even when the space falls short and cells keep their base sizes.
    * The passes run in a fixed order: flex cells (6), width hints (2), span hints (5), then max
    * and virtual cells (1 and 8). In each pass, if growing every claimable cell to its full size
    * would overshoot, allocateSpace splits what is left and the method stops. Otherwise
    * distributeGrow grows the cells and the next pass runs.
    */
   public boolean applyLayout()
   {
      int margin = this.margin;
      int availSize = this.grid.getAvailableSize();

      // 1073741824 marks an unbounded size
      if (1073741824 == availSize)
      {
         availSize = Math.min(availSize, this.maxSize);
         if (1073741824 == availSize) return false;
      }

      // Must precede expandCells, which writes fresh values into slots 6 and 7.
      this.resetCellSizes(this.grid, this.cellCount);
      int min = 0;

      if (this.grid.isAutoMode())
      {
         // Converts percentages into slots 6 and 7 and returns the resulting total, including
         // border, gaps and margin.
         int expanded = this.expandCells(availSize, this.autoSize);

         if (expanded > 0) this.grid.setPreferredTotal(expanded);

         // Example: expanded 600, available 500 and margin 10 give min = 500 - 10 = 490. In
         // autoSize mode this later becomes the target.
         min = Math.max(Math.min(expanded, availSize) - margin, 0);
      }

      int extraSize = Math.max(0, availSize - margin);
      this.gapTotal = 0;

      int gap = this.gap;
      int nonVirtuals = 0;

      int nTotal = 0;
      // Starts each column at its base size, sums those sizes, and counts as non-virtual each
      // column that has any positive size slot.
      for (int idx = 0; idx < this.cellCount; idx++)
      {
         Cell c = this.grid.getCell(idx);
         if (c != null)
         {
            int sizeDeci = c.getBaseSize();
            this.grid.setCellSize(idx, sizeDeci);
            nTotal += sizeDeci;
            if (c.getBaseSize() > 0 || c.getMaxSize() > 0 || c.getMinSize() > 0 || c.getFlexSize() > 0 || c.getValue(8) > 0)
            {
               ++nonVirtuals;
            }

            if (this.grid.countSpanCells(idx) > 0) this.gapTotal += gap;
         }
      }

      // The closing extra gap matches computePreferred. Example: three anchored columns with gap 2
      // give 6 + 2 = 8.
      if (0 < this.gapTotal) this.gapTotal += gap;
      nTotal += this.gapTotal;

      // When the base sizes alone do not fit, the columns keep their base sizes. In autoSize mode
      // this happens only when there is no percentage minimum to aim for.
      if (!this.autoSize && extraSize < nTotal) return true;
      if (this.autoSize && extraSize < nTotal && 0 == min) return true;

      int[] sizes = new int[10];
      int[] counts = new int[10];
      int[] bases = new int[10];

      // Fills per-category count, full size and base size, and returns the number of kind-4 cells.
      int virtualNone = this.countTypes(counts, sizes, bases);

      // In autoSize mode with a percentage minimum, the passes grow toward that minimum rather
      // than toward the available size.
      if (this.autoSize && 0 < min)
      {
         extraSize = min;
      }

      // Running total: all base sizes plus gaps, raised by each pass.
      int nSizeSize = sizes[0] + this.gapTotal;
      // Records which pass claimed each column; -1 means unclaimed.
      int[] cellTypes = new int[this.cellCount];

      for (int idx = 0; idx < this.cellCount; idx++)
         cellTypes[idx] = -1;

      if (0 < counts[6])
      {
         // Example: running total 300, flex full sizes 250 over bases 100, target 400. Then 300 +
         // 250 - 100 = 450 > 400, so the remaining 100 is split starting from the full sizes
         // (isShrunk false) and the method stops.
         if (nSizeSize + sizes[6] - bases[6] > extraSize)
         {
            this.allocateSpace(extraSize - nSizeSize, 6, false, cellTypes);
            return true;
         }

         nSizeSize = this.distributeGrow(nSizeSize, cellTypes, 6);
      }

      if (nSizeSize < extraSize && 0 < counts[2])
      {
         if (nSizeSize + sizes[2] - bases[2] > extraSize)
         {
            // Later passes split the leftover by growing from the current sizes (isShrunk true)
            // instead of shrinking from the full sizes.
            this.allocateSpace(extraSize - nSizeSize, 2, true, cellTypes);
            return true;
         }

         nSizeSize = this.distributeGrow(nSizeSize, cellTypes, 2);
      }

      if (nSizeSize < extraSize && 0 < counts[5])
      {
         if (nSizeSize + sizes[5] - bases[5] > extraSize)
         {
            this.allocateSpace(extraSize - nSizeSize, 5, true, cellTypes);
            return true;
         }

         nSizeSize = this.distributeGrow(nSizeSize, cellTypes, 5);
      }

      if (nSizeSize < extraSize && 0 < counts[8] + counts[1])
      {
         // Max and virtual categories are tested together. Pass 1 handles both, because a cell
         // with a slot-8 value is claimed as 8.
         if (nSizeSize + sizes[8] - bases[8] + sizes[1] - bases[1] > extraSize)
         {
            this.allocateSpace(extraSize - nSizeSize, 1, true, cellTypes);
            return true;
         }

         nSizeSize = this.distributeGrow(nSizeSize, cellTypes, 1);
      }

      // With an unbounded target and no autoSize, there is nothing finite to spread.
      if (1073741824 == extraSize && !this.autoSize)
         return true;


      if (this.autoSize && 0 < min - nSizeSize || !this.autoSize && nSizeSize < extraSize)
      {
         // True unless every non-virtual column is a flex column. When true, flex columns receive
         // no remainder.
         boolean flexOnly = counts[6] != nonVirtuals;
         // True when some non-virtual column is in none of the flex, hint or span-hint categories.
         // Hint-claimed columns are then excluded.
         boolean restricted = counts[6] + counts[2] + counts[5] < nonVirtuals;
         // When any max-category column exists, columns claimed as virtual (8) are excluded.
         boolean percent = 0 < counts[1];
         // When the virtual count differs from the kind-4 count, kind-4 columns are excluded.
         boolean virtualOnly = counts[8] != virtualNone;

         if (this.autoSize)
            this.distributeRemainder(min - nSizeSize, cellTypes, flexOnly, restricted, percent, virtualOnly);
         else
            this.distributeRemainder(extraSize - nSizeSize, cellTypes, flexOnly, restricted, percent, virtualOnly);
      }

      return true;
   }

   /**
    * Maps a pass kind to the size a cell can grow to: kind 1 gives the larger of slots 1 and 4,
    * kind 6 the larger of slots 6 and 7, and kinds 2 and 5 their raw slot. Any other kind gives
    * -1, which distributeGrow treats as no value.
    */
   int getCellValue(Cell cell, int kind)
   {
      int val;

      switch (kind)
      {
         case 1:
            val = cell.getMaxSize();
            break;

         case 6:
            val = cell.getFlexSize();
            break;

         case 2:
         case 5:
            val = cell.getValue(kind);
            break;

         default:
            val = -1;
      }

      return val;
   }

   /**
    * Grows each claimable cell to its pass value and never shrinks it. The cell is claimed even
    * when it is not raised, so later passes skip it. Returns the updated running total. Example:
    * size 80 with value 120 becomes 120 and the total rises by 40.
    */
   int distributeGrow(int nSize, int[] cellTypes, int kind)
   {
      int nSizeSize = nSize;
      int cellCount = this.grid.getCellCount();

      for (int idx = 0; idx < cellCount; idx++)
      {
         Cell cell = this.grid.getCell(idx);
         if (cell != null && this.isUnset(kind, cellTypes[idx], cell))
         {
            int nValue = this.grid.getCellSize(idx);
            int newValue = this.getCellValue(cell, kind);
            boolean virtual = false;

            if (1 == kind)
            {
               // In the max pass, a non-negative slot-8 value overrides the max size and the cell
               // is recorded as virtual.
               int pctValue = cell.getValue(8);
               if (0 <= pctValue)
               {
                  newValue = pctValue;
                  virtual = true;
               }
            }

            if (-1 != newValue)
            {
               if (newValue > nValue)
               {
                  this.grid.setCellSize(idx, newValue);
                  nSizeSize += newValue - nValue;
               }

               cellTypes[idx] = virtual ? 8 : kind;
            }
         }
      }

      return nSizeSize;
   }

   /**
    * First marks excluded columns with 99 according to the four flags. It then shares the amount
    * among the remaining columns in proportion to their current sizes, rounding each share half
    * up. A share that would exceed what is left is replaced by exactly the rest, and the loop
    * stops. Example: amount 100 over sizes 60 and 40 gives 60 and 40, making 120 and 80.
    */
   void distributeRemainder(int amount, int[] cellTypes, boolean limitFlexOnly, boolean limitToMinimum, boolean skipPercentage, boolean fixedSizeOnly)
   {
      int cellCount = this.grid.getCellCount();

      // 99 marks cells excluded from receiving the remainder
      for (int idx = 0; idx < cellCount; idx++)
      {
         if (limitFlexOnly && 6 == cellTypes[idx]) cellTypes[idx] = 99;
         else if (limitToMinimum && (2 == cellTypes[idx] || 5 == cellTypes[idx])) cellTypes[idx] = 99;
         else if (8 == cellTypes[idx])
         {
            if (skipPercentage) cellTypes[idx] = 99;
            else if (fixedSizeOnly)
            {
               Cell cell = this.grid.getCell(idx);
               if (cell != null && cell.getKind() == 4) cellTypes[idx] = 99;
            }
         }
      }

      int usedValue = 0;
      int usedCount = 0;
      int distributed = 0;

      int idx;

      for (idx = 0; idx < cellCount; idx++)
      {
         Cell cell = this.grid.getCell(idx);
         if (cell != null)
         {
            boolean virtual = false;

            // In fixed-size-only mode, kind-4 columns are neither weighed nor grown.
            if (fixedSizeOnly) virtual = 4 == cell.getKind();
            if (99 != cellTypes[idx] && !virtual)
            {
               usedValue += this.grid.getCellSize(idx);
               ++usedCount;
            }
         }
      }

      // When no column was weighed, the equal share divides by the full column count.
      if (0 == usedCount) usedCount = cellCount;

      for (idx = 0; idx < cellCount; ++idx)
      {
         if (99 != cellTypes[idx])
         {
            if (fixedSizeOnly)
            {
               Cell cell = this.grid.getCell(idx);
               if (cell == null) continue;
               if (4 == cell.getKind()) continue;
            }

            int cellSize = this.grid.getCellSize(idx);
            // When all weighed sizes are zero, each column gets an equal fraction instead of a
            // proportional one.
            float ratio = usedValue == 0 ? 1.0F / usedCount : (float) cellSize / usedValue;
            int maxAmount = (int) (amount * ratio + 0.5F);
            if (maxAmount > amount - distributed)
            {
               this.grid.setCellSize(idx, cellSize + (amount - distributed));
               break;
            }

            this.grid.setCellSize(idx, cellSize + maxAmount);
            distributed += maxAmount;
         }
      }
   }

   /**
    * Gathers the multi-column elements anchored at column index, at most one per row, which is why
    * the reused array is sized by row count. They are sorted by ascending span, and the method
    * returns how many it found.
    */
   int collectSpans(Grid grid, int index, int rows, SpanEntry[] spans)
   {
      int spanCount = 0;

      for (int i = 0; i < rows; ++i)
      {
         TableCellElement rc = grid.getRect(i, index);
         if (rc != null)
         {
            int value = rc.getColspan();

            if (value > 1)
            {
               spans[spanCount] = new SpanEntry();
               spans[spanCount].range = rc;
               spans[spanCount].span = value;
               ++spanCount;
            }
         }
      }

      if (spanCount > 1) this.sortSpans(spans, spanCount);

      return spanCount;
   }

   /**
    * Clears span slots 3, 4 and 5, then walks columns from right to left. Each multi-column
    * element, narrower spans first, spreads three needs over its columns: kind 0 from its max
    * width into slot 3, kind 1 from its min width into slot 4, and kind 2 from its width attribute
    * (at least its max width) into slot 5. Returns autoMode, or-ed with any spanning element that
    * has a percentage.
    */
   boolean computeSpanSizes(boolean limitToMinimum, boolean autoMode)
   {
      int count = this.grid.getCellCount();
      int trackCount = this.grid.getTrackCount();

      for (int idx = count - 1; idx >= 0; --idx)
      {
         Cell cell = this.grid.getCell(idx);
         if (cell != null)
         {
            cell.setValue(3, -1);
            cell.setValue(5, -1);
            cell.setValue(4, -1);
         }
      }

      int rowCount = this.grid.getRowCount();
      SpanEntry[] spans = new SpanEntry[rowCount];
      if (spans == null) return autoMode;

      for (int idx = trackCount - 1; idx >= 0; --idx)
      {
         int spanCount = this.collectSpans(this.grid, idx, rowCount, spans);

         for (int entry = 0; entry < spanCount; ++entry)
         {
            SpanEntry span = spans[entry];

            TableCellElement rc = span.range;
            // Clamps the span to the columns that remain. Example: 5 columns, start 3, colspan 4
            // gives 2.
            int minSpan = Math.min(span.span, trackCount - idx);

            for (int kind = 0; kind < 3; ++kind)
            {
               int sizeValue = 0;
               if (0 == kind)
                  sizeValue = (int) rc.getMaxWidth();
               else if (1 == kind)
                  sizeValue = (int) rc.getMinWidth();
               else
               {
                  int widthValue = rc.getWidthAttribute();
                  if (widthValue > 0) sizeValue = Math.max(widthValue, (int) rc.getMaxWidth());
               }

               if (0 < sizeValue)
               {
                  // Kind 0 starts with flex columns when limitToMinimum is set, otherwise with
                  // min-only columns. Kinds 1 and 2 go straight to the even split (mode 3).
                  int mode = limitToMinimum ? 0 : 1;
                  if (0 != kind) mode = 3;

                  // try successive fallback modes until one settles the span
                  for (; mode <= 3; ++mode)
                  {
                     Result result = this.distributeSpan(kind, rc, sizeValue, idx, minSpan, mode);
                     // distributeSpan may skip empty categories and returns the mode it used, so
                     // the loop resumes after that mode. A capped mode returns not done, and the
                     // next call recomputes from the slots it just raised.
                     mode = result.mode;
                     if (result.done) break;
                  }
               }
            }

            if (!autoMode)
            {
               autoMode |= this.hasFlex(rc);
            }
         }
      }

      return autoMode;
   }

   /**
    * Sums the spanned columns into three categories: flex (positive flex size), min-only (no flex
    * but a positive min size) and no-flex (slots 6 and 2 adding to at most 0). It then derives the
    * space to add, picks a category by fallback, caps the space by that category's headroom, and
    * splits it by weight into slot kind+3. Returns the mode used and whether the cap did not bind.
    */
   Result distributeSpan(int kind, TableCellElement range, int spanSize, int offset, int spanSpan, int fallback)
   {
      boolean done = true;

      int gapTotal = 0;
      int baseTotal = 0;
      int noFlexBase = 0;
      int minOnlyBase = 0;
      int flexBase = 0;
      int flexMax = 0;
      int minOnlyMax = 0;
      int noFlexMax = 0;
      int limitFlex = 0;
      int limitMinOnly = 0;
      int limitNoFlex = 0;
      int noFlexTotal = 0;
      int virtualTotal = 0;
      int gapSize = this.gap;

      for (int pos = 0; pos < spanSpan; ++pos)
      {
         Cell cell = this.grid.getCell(offset + pos);
         if (cell != null)
         {
            int baseSize = Math.max(cell.getBaseSize(), 0);
            int flexSize = Math.max(cell.getFlexSize(), 0);
            int minSize = Math.max(cell.getMinSize(), 0);
            int maxSize = Math.max(cell.getMaxSize(), baseSize);
            // Counts columns that have neither a flex nor a min size.
            if (0 == flexSize && 0 == minSize) ++virtualTotal;

            baseTotal += baseSize;
            if (0 < flexSize)
            {
               flexMax += flexSize;
               flexBase += baseSize;
            }
            else if (0 < minSize)
            {
               minOnlyMax += minSize;
               minOnlyBase += baseSize;
            }

            if (cell.getValue(6) + cell.getValue(2) <= 0)
            {
               noFlexMax += maxSize;
               noFlexBase += baseSize;
               ++noFlexTotal;
            }

            // Gaps count only between spanned columns, so the first column's gap is not
            // subtracted.
            if (pos > 0 && this.grid.countSpanCells(offset + pos) > 0) gapTotal += gapSize;
         }
      }

      // Example for kind 0: a 300 span over three anchored columns with gap 4 loses 8 to gaps, and
      // base sizes 50, 60 and 70 leave 300 - 8 - 180 = 112.
      int remaining = spanSize - gapTotal;
      if (0 == kind)
      {
         remaining -= baseTotal;
         // Each limit is the category's headroom above its bases, but no more than the space left.
         limitFlex = flexMax - flexBase < remaining ? flexMax - flexBase : remaining;
         limitMinOnly = minOnlyMax - minOnlyBase < remaining ? minOnlyMax - minOnlyBase : remaining;
         limitNoFlex = noFlexMax - noFlexBase < remaining ? noFlexMax - noFlexBase : remaining;
      }
      else if (2 == kind)
      {
         // For a width attribute, the space the other categories already claim is taken off before
         // the split.
         if (noFlexMax > 0)
         {
            remaining -= flexMax + minOnlyMax;
         }
         else if (minOnlyMax > 0)
         {
            remaining -= flexMax;
         }
      }
      else if (1 == kind)
      {
         remaining -= flexMax + minOnlyMax;
      }

      // Skips empty categories in order. Example: with no flex columns, mode 0 becomes 1; if there
      // are also no min-only columns, it becomes 2.
      if (0 == fallback && 0 == flexMax) fallback = 1;
      if (1 == fallback && 0 == minOnlyMax) fallback = 2;
      if (2 == fallback && 0 == noFlexMax) fallback = 3;

      switch (fallback)
      {
         case 0:
            // When headroom caps the space, done turns false so the caller moves on to the next
            // mode.
            if (limitFlex < remaining)
            {
               remaining = limitFlex;
               done = false;
            }
            break;

         case 1:
            if (limitMinOnly < remaining)
            {
               remaining = limitMinOnly;
               done = false;
            }
            break;

         case 2:
            if (limitNoFlex < remaining)
            {
               remaining = limitNoFlex;
               done = false;
            }
            break;

         default:
            break;
      }

      // When a span adds nothing but there are virtual and min-only columns, the space becomes the
      // count of virtual columns.
      if (0 < virtualTotal && 0 == remaining && 0 < minOnlyMax) remaining = virtualTotal;

      int hint = 0;
      if (0 < remaining)
      {
         // Stops once the handed-out total reaches the space to add.
         for (int pos = 0; pos < spanSpan && hint < remaining; ++pos)
         {
            Cell cell = this.grid.getCell(offset + pos);
            if (cell != null)
            {
               int baseSize = cell.getBaseSize();
               int flexSize = Math.max(cell.getFlexSize(), 0);
               int minSize = Math.max(cell.getMinSize(), 0);
               int maxSize = Math.max(cell.getMaxSize(), baseSize);
               // The cell's current value for this kind: the larger of its slot kind and slot
               // kind+3, and never below the base.
               int sizeValue = Math.max(Math.max(cell.getValue(kind), cell.getValue(kind + 3)), baseSize);
               int flexValue = 0;
               int minValue = 0;
               int maxValue = 0;
               if (0 < flexSize) flexValue = flexSize;
               else if (0 < minSize) minValue = minSize;
               if (cell.getValue(6) + cell.getValue(2) <= 0) maxValue = maxSize;

               int weightTotal = 0;
               int weight = 0;

               if (0 == fallback)
               {
                  if (limitFlex > 0)
                  {
                     weightTotal = flexMax - flexBase;
                     weight = Math.max(flexValue - baseSize, 0);
                  }
               }
               else if (1 == fallback)
               {
                  if (limitMinOnly > 0)
                  {
                     weightTotal = minOnlyMax - minOnlyBase;
                     weight = Math.max(minValue - baseSize, 0);
                  }
               }
               else if (2 == fallback)
               {
                  if (limitNoFlex > 0)
                  {
                     if (noFlexMax > 0)
                     {
                        weightTotal = noFlexMax - noFlexBase;
                        weight = Math.max(maxValue - baseSize, 0);
                     }
                     else if (minOnlyMax > 0)
                     {
                        weightTotal = minOnlyMax - minOnlyBase;
                        weight = Math.max(minValue - baseSize, 0);
                     }
                     else
                     {
                        // A column with no weight is skipped, and it takes no part of the total.
                        if (flexMax <= 0) continue;
                        weightTotal = flexMax - flexBase;
                        weight = Math.max(flexValue - baseSize, 0);
                     }
                  }
               }
               else if (3 == fallback)
               {
                  // A kind-0 span over columns with no base at all is split evenly.
                  if (0 == kind && 0 == baseTotal)
                  {
                     weightTotal = spanSpan;
                     weight = 1;
                  }
                  else if (noFlexMax > 0)
                  {
                     weightTotal = noFlexMax;
                     weight = maxValue;
                  }
                  else if (minOnlyMax > 0)
                  {
                     weightTotal = minOnlyMax;
                     weight = minValue;
                  }
                  else
                  {
                     if (flexMax <= 0) continue;
                     weightTotal = flexMax;
                     weight = flexValue;
                  }
               }

               // Share is weight / weightTotal × remaining, or an even split when the total weight
               // is not positive, capped by what is left. The last column takes the exact rest.
               // Example: 100 over weights 1 and 2 gives 33 and then 67.
               int newSize = Math.min(0 >= weightTotal ? (int) ((float) remaining / spanSpan) : (int) ((float) weight / weightTotal * remaining), remaining - hint);
               if (pos == spanSpan - 1) newSize = remaining - hint;
               hint += newSize;

               // A kind-0 share sits on top of the current size, because the space was computed
               // net of the bases. Shares for kinds 1 and 2 are absolute.
               if (0 == kind) newSize += sizeValue;
               if (newSize > sizeValue)
               {
                  if (2 == kind)
                  {
                     // A width-attribute result is raised to at least the column's slot 1.
                     int newValue = cell.getValue(1);
                     if (newValue > newSize) newSize = newValue;
                  }

                  cell.setValue(kind + 3, newSize);
               }
               else if (newSize > 0 && 2 == kind)
               {
                  if (cell.getValue(2) < 0)
                  {
                     int newValue = cell.getValue(1);
                     if (newValue > newSize) newSize = newValue;
                  }

                  if (cell.getValue(5) < newSize) cell.setValue(5, Math.max(sizeValue, newSize));
               }
            }
         }
      }

      return new Result(fallback, done);
   }

   /**
    * For each column: resets all slots. Among single-column elements it stores the largest max
    * width in slot 0, that or the largest min width (whichever is larger) in slot 1, and the
    * largest width attribute in slot 2. Integer size values then fill an empty slot 2, after which
    * computeSpanSizes runs. Finally each assigned size is set to the base. Returns whether any
    * percentage was seen.
    */
   boolean computePreferred(int availSize)
   {
      int rowCount = this.grid.getRowCount();
      this.gapTotal = 0;
      boolean autoMode = false;
      int nSizeSum = -1;
      int nSizeCount = 0;

      int idx;

      for (idx = 0; idx < this.cellCount; ++idx)
      {
         int minWidth = 0;
         int maxMin = 0;
         int hintLength = -1;
         Cell cell = this.grid.getCell(idx);
         if (cell != null)
         {
            cell.resetValues();
            // Gaps are counted here the same way as in applyLayout, for later use by
            // computeRequiredSize and expandCells.
            if (this.grid.countSpanCells(idx) > 0) this.gapTotal += this.gap;

            TableCellElement flexWidthRc = null;
            TableCellElement minWidthRc = null;
            for (int i = 0; i < rowCount; ++i)
            {
               TableCellElement rc = this.grid.getRect(i, idx);

               if (rc != null && rc.getColspan() == 1)
               {
                  int maxWidth = (int) rc.getMaxWidth();
                  minWidth = Math.max(minWidth, maxWidth);
                  maxWidth = (int) rc.getMinWidth();
                  if (maxWidth > maxMin)
                  {
                     minWidthRc = rc;
                     maxMin = maxWidth;
                  }

                  int widthAttr = rc.getWidthAttribute();
                  // On equal attributes, the one from the element with the largest min width wins.
                  if (widthAttr > 0 && (widthAttr > hintLength || widthAttr == hintLength && minWidthRc == rc))
                  {
                     hintLength = widthAttr;
                     flexWidthRc = rc;
                  }

                  if (!autoMode && this.hasFlex(rc))
                  {
                     autoMode = true;
                  }
               }
            }

            // A width hint is dropped when another element's min width is larger than the hint.
            if (hintLength > 0 && this.flexible && maxMin > hintLength && flexWidthRc != minWidthRc)
            {
               hintLength = -1;
               flexWidthRc = null;
            }

            int totalSize = Math.max(maxMin, minWidth);
            cell.setValue(0, minWidth);
            cell.setValue(1, totalSize);
            if (hintLength > 0) cell.setValue(2, hintLength);

            SizeValue sv = cell.getSizeValue();

            if (hintLength <= 0)
            {
               int virtualValue = -1;

               if (3 == sv.getType())
                  virtualValue = sv.getAsInt();
               else if (idx < nSizeCount)
               {
                  virtualValue = 1;

                  if (1 == sv.getType() && sv.getFloatValue() > 0.0F)
                     virtualValue = -1;
               }

               if (0 <= virtualValue)
               {
                  int previousSum = Math.max(nSizeSum, 0);
                  cell.setValue(8, virtualValue);
                  int kind = 0 == virtualValue ? 4 : 3;
                  nSizeSum = previousSum + virtualValue;
                  cell.setKind(kind);
               }
            }

            // A positive percentage size value on the column also switches on auto mode.
            if (!autoMode && 1 == sv.getType() && sv.getFloatValue() > 0.0F)
               autoMode = true;
         }
      }

      if (this.gapTotal > 0) this.gapTotal += this.gap;

      for (idx = 0; idx < this.cellCount; ++idx)
      {
         Cell cell = this.grid.getCell(idx);
         if (cell != null && cell.getValue(2) <= 0)
         {
            SizeValue sv = cell.getSizeValue();
            // An integer size value acts as a width hint only when no width attribute set one.
            if (2 == sv.getType())
            {
               int nValue = sv.getIntValue();

               if (0 < nValue)
                  cell.setValue(2, nValue);
            }
         }
      }

      // Spans are distributed after all single-column slots exist, because distributeSpan weighs
      // by those slots.
      autoMode = this.computeSpanSizes(false, autoMode);
      int trackCount = this.grid.getTrackCount();
      if (nSizeSum > 0)
      {
         int maxDeci = 0;

         int i;

         for (i = 0; i < trackCount; ++i)
         {
            Cell cell = this.grid.getCell(i);
            int nValue = cell.getValue(8);
            if (nValue > 0) maxDeci = Math.max(maxDeci, (int) ((float) cell.getMaxSize() * nSizeSum / nValue));
         }

         for (i = 0; i < trackCount; ++i)
         {
            Cell cell = this.grid.getCell(i);
            if (cell != null)
            {
               int nValue = cell.getValue(8);

               if (0 == nValue)
                  cell.setValue(8, cell.getBaseSize());
               else if (nValue > 0 && nSizeSum > 0)
               {
                  cell.setValue(8, Math.max((int) ((float) maxDeci * nValue / nSizeSum), cell.getBaseSize()));
               }
            }
         }
      }

      // Gives every column a slot-9 size equal to its base, so span queries answer before any
      // applyLayout.
      for (int i = 0; i < this.cellCount; ++i)
      {
         Cell cell = this.grid.getCell(i);
         if (cell != null)
         {
            int nBaseSize = cell.getBaseSize();
            this.grid.setCellSize(i, nBaseSize);
         }
      }

      return autoMode;
   }

   /**
    * Takes the amount from columns right to left, reducing slot 6 when it is positive and
    * otherwise slot 7, and never going below the base. Example: amount 30 against slot 6 = 100
    * with base 40 leaves 70. If slot 6 were 20, all of it is taken, the slot becomes max(-1,
    * base), and 10 moves on to the next column.
    */
   void reduceMaxSizes(int amount)
   {
      for (int idx = this.grid.getCellCount() - 1; idx >= 0 && amount > 0; --idx)
      {
         Cell cell = this.grid.getCell(idx);
         if (cell != null)
         {
            int count = 0;
            int fixValue = cell.getValue(6);

            if (fixValue > 0)
            {
               count = amount > fixValue ? fixValue : amount;
               fixValue = Math.max(count == fixValue ? -1 : fixValue - count, cell.getBaseSize());
               cell.setValue(6, fixValue);
            }
            else
            {
               int maxValue = cell.getValue(7);

               if (maxValue > 0)
               {
                  count = amount > maxValue ? maxValue : amount;
                  maxValue = Math.max(count == maxValue ? -1 : maxValue - count, cell.getBaseSize());
                  cell.setValue(7, maxValue);
               }
            }

            amount -= count;
         }
      }

   }

   /**
    * Returns the size unchanged.
    */
   int finalizeSize(Grid grid, int nSize)
   {
      return nSize;
   }

   /**
    * Finds the total at which each percentage column gets the width it needs. An element needs
    * max(sum of its columns' slot 1, its min width) / widthValue. Example: 120 at 0.25 needs 480.
    * The per-column shares then also fit the unshared columns. The margin and gaps are added back
    * only when the input is bounded.
    */
   int computeRequiredSize(int height)
   {
      int rowCount = this.grid.getRowCount();
      int rectLen = this.grid.getCellCount();
      int nSize = 0;
      float[] shares = new float[rectLen];

      for (int idx = 0; idx < rectLen; ++idx)
         shares[idx] = 0.0F;

      int availSize = height;
      // Margin and gaps are removed only from a bounded size; the unbounded marker passes through.
      if (1073741824 != availSize)
      {
         availSize -= this.margin + this.gapTotal;
      }

      for (int idx = 0; idx < rectLen; ++idx)
      {
         Cell cell = this.grid.getCell(idx);
         if (cell != null)
         {
            int cellRequired = -1;

            for (int i = 0; i < rowCount; ++i)
            {
               TableCellElement rc = this.grid.getRect(i, idx);
               if (rc != null)
               {
                  int span = rc.getColspan();
                  float widthValue = rc.getWidthValue();
                  if (widthValue > 0.0F)
                  {
                     int nValue = 0;
                     // A spanning element's percentage is split equally among its columns, and
                     // each column keeps the largest share.
                     float nSizeValue = widthValue / span;

                     for (int idx2 = 0; idx2 < span; ++idx2)
                     {
                        Cell spannedCell = this.grid.getCell(idx + idx2);
                        if (spannedCell != null)
                        {
                           nValue += spannedCell.getValue(1);
                           shares[idx + idx2] = Math.max(shares[idx + idx2], nSizeValue);
                        }
                     }

                     cellRequired = Math.max(cellRequired, (int) (Math.max(nValue, (int) rc.getMinWidth()) / widthValue));
                  }
               }
            }

            // Without an element percentage, the column's own percentage size value applies.
            if (-1 == cellRequired)
            {
               SizeValue sv = cell.getSizeValue();
               if (1 == sv.getType())
               {
                  float sizeValue = sv.getFloatValue();
                  cellRequired = 0;
                  if (sizeValue > 0.0F)
                  {
                     shares[idx] = Math.max(shares[idx], sizeValue);
                     cellRequired = (int) (cell.getValue(1) / sizeValue);
                  }
               }
            }

            nSize = Math.max(nSize, cellRequired);
         }
      }

      float shareSum = 0.0F;
      int shareCount = 0;
      int nVSum = 0;
      int unsharedSum = 0;

      for (int i = 0; i < rectLen; ++i)
      {
         Cell cell = this.grid.getCell(i);
         if (cell != null)
         {
            int minSize = cell.getMinSize();
            // A column's want is its hint when that is positive, otherwise its max size.
            int maxSize = minSize > 0 ? minSize : cell.getMaxSize();
            nVSum += maxSize;
            // Shares are clipped so that their running sum never passes 1.
            if (shares[i] + shareSum > 1.0F) shares[i] = Math.max(1.0F - shareSum, 0.0F);

            if (shares[i] > 0.0F)
            {
               ++shareCount;
               shareSum += shares[i];
            }
            else
               unsharedSum += maxSize;
         }
      }

      if (0 != shareCount && 0.0F != shareSum)
      {
         // A lone column with a share needs only its own requirement plus margin and gaps.
         if (1 == rectLen && rectLen == shareCount)
         {
            return nSize + this.margin + this.gapTotal;
         }

         // Unshared columns must fit into what the shares leave. Example: 300 unshared with shares
         // summing 0.5 need 300 / 0.5 = 600.
         if (shareSum > 0.0F && shareSum < 1.0F)
            nSize = Math.max(nSize, (int) (unsharedSum / (1.0F - shareSum)));
         else if (unsharedSum > 0 && 1073741824 != availSize)
            nSize = availSize;

         // The total is at least the sum of all column wants but no more than the available size.
         int nSizeTotal = Math.min(Math.max(nSize, nVSum), availSize);
         if (1073741824 != availSize) nSizeTotal += this.margin + this.gapTotal;

         return nSizeTotal;
      }

      // With no shares, the largest requirement is returned without margin or gaps.
      return nSize;
   }

   /**
    * Turns percentages into absolute sizes over a base of the limit (or the required size in auto
    * mode) minus border, gaps and margin. Single-column percentages go into slot 6 and
    * multi-column ones into slot 7 of the columns they cover. A total above 100% is trimmed right
    * to left by reduceMaxSizes. Returns the base plus border, gaps and margin.
    */
   int expandCells(int limit, boolean autoMode)
   {
      this.grid.setForced(false);
      int rowCount = this.grid.getRowCount();
      int rectLen = this.grid.getCellCount();
      int trackCount = this.grid.getTrackCount();
      int gapSize = this.gap;
      int nSize = (autoMode ? this.computeRequiredSize(limit) : limit) - (this.borderStart + this.gapTotal + this.margin);
      int percentSum = 0;
      SpanNode lastNode = null;
      SpanNode firstNode = null;

      // Walks columns right to left. Spanning elements are appended to a list, so all nodes for
      // one start column stay adjacent.
      for (int idx = rectLen - 1; idx >= 0; --idx)
      {
         Cell cell = this.grid.getCell(idx);
         if (cell != null)
         {
            int fixSize = -1;
            float widthValue = 0.0F;

            for (int i = 0; i < rowCount; ++i)
            {
               TableCellElement rc = this.grid.getRect(i, idx);
               if (rc != null)
               {
                  int colSpan = rc.getColspan();
                  if (colSpan > 1)
                  {
                     SpanNode next = new SpanNode();
                     if (next != null)
                     {
                        next.startIndex = idx;
                        next.count = colSpan;
                        next.rect = rc;
                        next.prev = lastNode;
                        next.next = null;
                        if (lastNode != null) lastNode.next = next;
                        else
                           firstNode = next;

                        lastNode = next;
                     }
                  }
                  else
                  {
                     float nFixSize = rc.getWidthValue();
                     if (nFixSize > widthValue)
                     {
                        widthValue = nFixSize;
                        // Rounded half up. Example: base 800 at 0.25 gives 200.
                        fixSize = (int) (nSize * widthValue + 0.5F);
                        if (!this.flexible)
                           fixSize += rc.getExtraWidth();
                     }
                  }
               }
            }

            if (-1 == fixSize)
            {
               SizeValue sv = cell.getSizeValue();

               if (1 == sv.getType())
               {
                  widthValue = sv.getFloatValue();
                  // A column size value is truncated, not rounded.
                  fixSize = (int) (nSize * widthValue);
               }
            }

            if (fixSize > 0)
            {
               // A percentage never sets a column below its slot 0.
               cell.setValue(6, Math.max(fixSize, cell.getValue(0)));
               percentSum += (int) (100.0F * widthValue);
            }
         }
      }

      if (percentSum > 100)
      {
         // Example: 120% over a base of 1000 removes 200.
         this.reduceMaxSizes((int) ((percentSum - 100) * 0.01F * nSize));
         percentSum = 100;
      }

      // a spanned column with a fixed size requires the spans to be recomputed once
      boolean respanned = false;
      for (SpanNode node = lastNode; !respanned && node != null; node = node.prev)
      {
         int start = node.startIndex;
         int count = node.count;

         for (int i = 0; i < count; ++i)
         {
            Cell cell = this.grid.getCell(start + i);
            if (cell != null && cell.getValue(6) > 0)
            {
               this.grid.setForced(true);
               this.computeSpanSizes(true, false);
               respanned = true;
               break;
            }
         }
      }

      // One entry per row is enough, because each row anchors at most one element per column.
      SpanEntry[] entries = new SpanEntry[rowCount];
      if (firstNode != null)
         for (int i = 0; i < rowCount; ++i)
            entries[i] = new SpanEntry();

      SpanNode node = firstNode;
      while (node != null && entries != null)
      {
         int qspan = 0;
         int start = node.startIndex;

         // Collects the adjacent nodes sharing a start column into one group, sorted by ascending
         // span.
         do
         {
            entries[qspan].range = node.rect;
            entries[qspan].span = node.count;
            ++qspan;
         }
         while ((node = node.next) != null && node.startIndex == start);

         if (qspan > 1) this.sortSpans(entries, qspan);

         for (int e = 0; e < qspan; ++e)
         {
            SpanEntry entry = entries[e];
            TableCellElement range = entry.range;
            int span = Math.min(entry.span, trackCount - start);
            int fixSize = -1;
            float widthValue = range.getWidthValue();

            if (widthValue > 0.0F)
            {
               // A span covering every column is treated as 100%.
               if (span == trackCount) widthValue = 1.0F;

               fixSize = (int) (nSize * widthValue);
               if (!this.flexible) fixSize += range.getExtraWidth();
            }

            if (fixSize > 0)
            {
               int gapSum = 0;
               int sizeSum = 0;
               int autoSum = 0;
               int fixSum = 0;
               int limitSum = 0;
               boolean hasAuto = false;

               // Sums over the spanned columns: fixed sizes, the larger of the span reservation
               // and the fixed size, content sizes of non-fixed columns, and the content of
               // columns with no reservation yet. Gaps are counted only next to non-fixed columns.
               for (int i = 0; i < span; ++i)
               {
                  Cell cell = this.grid.getCell(start + i);

                  if (cell != null)
                  {
                     int fixValue = cell.getValue(6);
                     if (0 < fixValue)
                     {
                        fixSum += fixValue;
                        limitSum += Math.max(cell.getValue(7), fixValue);
                     }
                     else
                     {
                        limitSum += Math.max(cell.getValue(7), 0);
                        int sizeValue = Math.max(Math.max(cell.getBaseSize(), cell.getMinSize()), cell.getMaxSize());
                        sizeSum += sizeValue;
                        if (cell.getValue(7) <= 0)
                        {
                           hasAuto = true;
                           autoSum += sizeValue;
                        }

                        if (i > 0 && this.grid.countSpanCells(start + i) > 0) gapSum += gapSize;
                     }
                  }
               }

               int target = fixSize + gapSum;
               if (target > 0)
               {
                  // When some column has no reservation, only those columns share, weighted by
                  // content and measured against the reservations. Otherwise all non-fixed columns
                  // share against the fixed sizes.
                  int weightTotal = hasAuto ? autoSum : sizeSum;
                  int usedTotal = hasAuto ? limitSum : fixSum;

                  // Space is handed out only when the existing sizes fall short of the target.
                  if (Math.max(usedTotal, limitSum) + gapSum < target)
                  {
                     int remainingCells = span;

                     for (int i = span - 1; i >= 0; --i)
                     {
                        Cell cell = this.grid.getCell(start + i);

                        if (cell != null)
                        {
                           if (cell.getValue(6) <= 0 && (!hasAuto || cell.getValue(7) <= 0))
                           {
                              if (remainingCells == 0) remainingCells = 1;

                              int baseSize = cell.getBaseSize();
                              int nValue = Math.max(Math.max(baseSize, cell.getMinSize()), cell.getMaxSize());
                              float free = Math.max(target - usedTotal, 0);
                              // The share is kept as a fraction of the base. Example: 200 free,
                              // base 1000, content 50 of 100 gives 0.1, that is a 100 reservation.
                              float share = 0 == weightTotal ? free / remainingCells / nSize : free / nSize * ((float) nValue / weightTotal);
                              if (share > 0.0F)
                              {
                                 int currentMax = cell.getValue(7);
                                 int nHint = (int) (share * nSize);
                                 if (nHint > currentMax)
                                 {
                                    int newMax = Math.max(nHint, baseSize);
                                    if (newMax > cell.getValue(6))
                                    {
                                       cell.setValue(7, newMax);
                                       if (0 != nSize)
                                       {
                                          // The added reservation is counted into the percentage
                                          // sum, so the final check can trim an overshoot.
                                          percentSum += (int) (100.0F * (newMax - currentMax) / nSize);
                                       }
                                    }
                                 }
                                 else
                                 {
                                    // A column already above its share counts as used and leaves
                                    // the even-split divisor.
                                    --remainingCells;
                                    usedTotal += currentMax;
                                 }
                              }
                           }
                           else
                           {
                              --remainingCells;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if (percentSum > 100)
         this.reduceMaxSizes((int) ((percentSum - 100) * 0.01F * nSize));

      int result = nSize + (this.borderStart + this.gapTotal + this.margin);
      return this.finalizeSize(this.grid, result);
   }

   /**
    * Sorts the first count entries by ascending span. Collections.sort is stable, so equal spans
    * keep their row order.
    */
   private void sortSpans(SpanEntry[] spans, int count)
   {
      if (1 == count) return;

      ArrayList sizes = new ArrayList();

      for (int idx = 0; idx < count; ++idx)
         sizes.add(spans[idx]);

      Collections.sort(sizes, new Comparator()
      {
         public int compare(Object left, Object right)
         {
            return ((SpanEntry) left).span - ((SpanEntry) right).span;
         }
      });

      for (int idx = 0; idx < count; ++idx)
         spans[idx] = (SpanEntry) sizes.get(idx);

   }

   /**
    * Sorts tracks into categories: 0 all, 6 flex, 1 max for kinds other than 3 and 4, 8 virtual
    * for kinds 3 and 4, 2 hint, and 5 span hint above the hint. A column can fall in both 2 and 5.
    * For 5, the hint serves as base, since pass 2 will already have grown the column to it.
    * Returns the kind-4 count.
    */
   private int countTypes(int[] counts, int[] sizes, int[] bases)
   {
      int i;

      for (i = 0; i < 10; ++i)
      {
         counts[i] = 0;
         sizes[i] = 0;
         bases[i] = 0;
      }

      i = 0;
      int trackCount = this.grid.getTrackCount();

      for (int idx = 0; idx < trackCount; ++idx)
      {
         Cell cell = this.grid.getCell(idx);

         if (cell != null)
         {
            int baseSize = cell.getBaseSize();
            ++counts[0];
            sizes[0] += baseSize;
            if (4 == cell.getKind()) ++i;

            int flexValue = cell.getFlexSize();
            int minValue = cell.getValue(2);
            int maxValue = cell.getValue(5);
            if (flexValue > 0)
            {
               ++counts[6];
               sizes[6] += Math.max(flexValue, baseSize);
               bases[6] += baseSize;
            }
            else if (minValue <= 0 && maxValue <= 0)
            {
               if (3 != cell.getKind() && 4 != cell.getKind())
               {
                  ++counts[1];
                  sizes[1] += Math.max(cell.getMaxSize(), baseSize);
                  bases[1] += baseSize;
               }
               else
               {
                  ++counts[8];
                  sizes[8] += Math.max(cell.getValue(8), baseSize);
                  bases[8] += baseSize;
               }
            }
            else
            {
               if (minValue > 0)
               {
                  ++counts[2];
                  sizes[2] += Math.max(minValue, baseSize);
                  bases[2] += baseSize;
               }

               if (maxValue > 0 && maxValue > minValue)
               {
                  ++counts[5];
                  sizes[5] += Math.max(maxValue, baseSize);
                  if (minValue > 0)
                     bases[5] += minValue;
                  else
                     bases[5] += baseSize;
               }
            }
         }
      }

      return i;
   }

   /**
    * Writes each allocation's current size into slot 9. forceResign makes it write nothing.
    */
   void applyAllocations(Grid grid, int limit, Allocation[] allocations, boolean forceResign)
   {
      if (allocations != null)
         for (int i = 0; i < limit; ++i)
            if (allocations[i] != null && !forceResign)
               grid.setCellSize(allocations[i].index, allocations[i].current);
   }

   /**
    * Hands out nSize in proportion to each allocation's headroom over the headroom still
    * unvisited. The last allocation takes the rest, and every grant is capped at reaching the
    * limit. Returns what could not be placed. Example: 60 over headrooms 100 and 50 gives 40 and
    * then 20.
    */
   int growAllocations(int limit, Allocation[] allocations, int nTotal, int nSize)
   {
      int idx;
      int i;

      for (idx = 0; idx < limit && nSize > 0 && nTotal > 0; ++idx)
      {
         float nGrowth = ((float) allocations[idx].limit - allocations[idx].base) / nTotal;
         nTotal -= allocations[idx].limit - allocations[idx].base;
         i = (int) (nSize * nGrowth);
         if (idx == limit - 1 && i < nSize) i = nSize;

         i = Math.min(i, nSize);
         i = Math.min(i, allocations[idx].limit - allocations[idx].current);
         allocations[idx].current += i;
         nSize -= i;
      }

      return nSize;
   }

   /**
    * Removes nSize in proportion to each limit over the unvisited limits, never below the base.
    * Returns what could not be removed.
    */
   int shrinkAllocations(int limit, Allocation[] allocations, int nTotal, int nSize)
   {
      int idx;
      int i;

      for (idx = 0; idx < limit && nSize > 0 && nTotal > 0; ++idx)
      {
         float nGrowth = (float) allocations[idx].limit / nTotal;
         nTotal -= allocations[idx].limit;
         i = (int) (nSize * nGrowth);
         if (idx == limit - 1 && i < nSize) i = nSize;

         i = Math.min(i, nSize);
         i = Math.min(i, allocations[idx].current - allocations[idx].base);
         allocations[idx].current -= i;
         nSize -= i;
      }

      return nSize;
   }

   /**
    * Bubble sort by descending ratio, so allocations with little headroom relative to their limit
    * come first.
    */
   void sortAllocations(Allocation[] allocations, int limit)
   {
      int i = limit - 1;

      while (i > 0)
      {
         for (int idx = 0; idx < i; ++idx)
         {
            if (allocations[idx].ratio < allocations[idx + 1].ratio)
            {
               Allocation tmp = allocations[idx];
               allocations[idx] = allocations[idx + 1];
               allocations[idx + 1] = tmp;
            }
         }

         --i;
      }

   }

   /**
    * Builds one allocation for each claimable column with a positive value: base is the current
    * size and limit is the larger of value and size. It claims those columns in cellTypes. When
    * isShrunk is set, it grows from the current sizes by paramSize; otherwise it starts at the
    * limits and shrinks by the excess of the total growth over paramSize.
    */
   void allocateSpace(int paramSize, int paramType, boolean isShrunk, int[] cellTypes)
   {
      if (0 != paramSize && paramType >= 0 && paramType < 10)
      {
         int nSizeValue = this.grid.getCellCount();
         int limit = 0;
         int nTotal = 0;
         int nSize = 0;

         int idx;
         int i;

         for (i = 0; i < nSizeValue; ++i)
         {
            Cell cell = this.grid.getCell(i);
            if (null != cell && this.isUnset(paramType, cellTypes[i], cell))
               ++limit;
         }

         Allocation[] allocations = new Allocation[limit];
         int reduced = 0;
         idx = 0;

         for (i = 0; i < nSizeValue; ++i)
         {
            Cell cell = this.grid.getCell(i);
            if (null != cell && this.isUnset(paramType, cellTypes[i], cell))
            {
               int nGridSize = this.grid.getCellSize(i);
               int nVal = this.getCellValue(cell, paramType);
               boolean bDeci = false;

               if (1 == paramType)
               {
                  // The max pass uses the larger of the max size and span slot 3, unless a slot-8
                  // value overrides it.
                  nVal = Math.max(nVal, cell.getValue(3));
                  int nDeci = cell.getValue(8);

                  if (0 <= nDeci)
                  {
                     nVal = nDeci;
                     bDeci = true;
                  }
               }

               if (nVal > 0)
               {
                  nTotal += nVal;
                  nSize += nGridSize;
                  int target = Math.max(nVal, nGridSize);
                  reduced += target - nGridSize;
                  int current = isShrunk ? nGridSize : target;
                  allocations[idx] = new Allocation(cell, i, nGridSize, current, target);
                  cellTypes[i] = bDeci ? 8 : paramType;
                  ++idx;
               }
            }
         }

         // Columns with no positive value leave no allocation, so the count shrinks to the filled
         // entries.
         if (idx < limit) limit = idx;


         if (isShrunk)
         {
            int nDisposable = paramSize;

            for (i = 0; i < limit; ++i)
            {
               idx = allocations[i].limit - allocations[i].current;
               // Allocations with no headroom get a huge ratio and sort first.
               allocations[i].ratio = idx <= 0 ? 1000000.0F : (float) allocations[i].limit / idx;
            }

            this.sortAllocations(allocations, limit);
            this.growAllocations(limit, allocations, nTotal - nSize, nDisposable);
         }
         else
         {
            // When every column's full growth fits, the limits are applied as they are.
            idx = reduced - paramSize;
            if (idx < 0)
            {
               this.applyAllocations(this.grid, limit, allocations, false);
               return;
            }

            int excess = idx;

            for (i = 0; i < limit; ++i)
            {
               idx = allocations[i].current - allocations[i].base;
               allocations[i].ratio = idx <= 0 ? 1000000.0F : (float) allocations[i].current / idx;
            }

            this.sortAllocations(allocations, limit);
            this.shrinkAllocations(limit, allocations, nTotal, excess);
         }


         this.applyAllocations(this.grid, limit, allocations, false);
      }
   }

   /**
    * Width of the element in the given row: the sizes of the consecutive columns it occupies plus
    * the gaps between them.
    */
   public int getSpanSize(TableCellElement range, int rowOffset)
   {
      return this.grid.getSpanWidth(range, rowOffset);
   }

   /**
    * Sum of sizes plus gaps of the columns before the element's first column in the given row.
    */
   public int getSpanStart(TableCellElement range, int rowOffset)
   {
      return this.grid.getOffsetOf(range, rowOffset);
   }

   /**
    * Result of reading a column's size source: a type tag and an int or float payload. getAsInt
    * returns the same int as getIntValue.
    */
   public static class SizeValue
   {
      public int type = 0;
      public float floatValue;
      public int intValue = 0;

      public int getType()
      {
         return this.type;
      }

      public int getIntValue()
      {
         return this.intValue;
      }

      public float getFloatValue()
      {
         return this.floatValue;
      }

      public int getAsInt()
      {
         return this.intValue;
      }

   }

   /**
    * Pairs a spanning element with its colspan so the pair can be sorted.
    */
   public class SpanEntry
   {
      TableCellElement range;
      int span;

   }

   /**
    * Doubly linked node for a spanning element, with its start column and span count.
    */
   public class SpanNode
   {
      SpanNode prev;
      SpanNode next;
      int startIndex;
      int count;
      TableCellElement rect;

   }

   /**
    * Holds the rows, the element matrix indexed [row][column] and one Cell per column. A spanning
    * element fills every slot it covers, which getRect relies on.
    */
   public class Grid
   {
      private int spare = 0;
      private boolean autoMode = false;
      private boolean forced = false;
      private int minTotal = 0;
      private int maxTotal = 0;
      private int preferredTotal = 0;
      List[] rows;
      Cell[] cells;
      TableCellElement[][] rects;

      public Grid(List[] rows, TableCellElement[][] rects, Object[] values)
      {
         this.rows = rows;
         this.rects = rects;
         // A column's size source is values[idx] when present and null otherwise.
         this.cells = new Cell[LayoutSolver.this.cellCount];

         for (int idx = 0; idx < LayoutSolver.this.cellCount; ++idx)
            this.cells[idx] = new Cell(values != null && values.length > idx ? values[idx] : null);

      }

      public void setAutoMode(boolean autoMode)
      {
         this.autoMode = autoMode;
      }

      public boolean isAutoMode()
      {
         return this.autoMode;
      }

      /**
       * In autoSize mode the result is maxSize, because the constructor zeroes fixedSize there.
       * Otherwise it is fixedSize plus margin when bounded. Negative values clamp to 0.
       */
      public int getAvailableSize()
      {
         int availSize = LayoutSolver.this.fixedSize;

         if (LayoutSolver.this.autoSize)
         {
            if (0 == availSize)
               availSize = LayoutSolver.this.maxSize;

            if (1073741824 != LayoutSolver.this.maxSize)
               availSize = LayoutSolver.this.maxSize;
         }
         else if (availSize != 1073741824)
            availSize += LayoutSolver.this.margin;

         return Math.max(availSize, 0);
      }

      /**
       * The minimum total sums base sizes, and the preferred total sums hints (or max sizes when
       * no hint is set), each plus one gap per anchored column. The preferred total is never below
       * the minimum. Without autoSize, a bounded non-zero fixed size plus margin floors both
       * totals.
       */
      public void computeTotals()
      {
         this.minTotal = 0;
         this.preferredTotal = 0;
         int count = this.getCellCount();

         for (int i = 0; i < count; i++)
         {
            Cell cell = this.getCell(i);
            if (cell != null)
            {
               this.minTotal += cell.getBaseSize();
               int preferredWidth = cell.getMinSize();
               if (preferredWidth <= 0)
               {
                  preferredWidth = cell.getMaxSize();
               }

               this.preferredTotal += preferredWidth;
               if (0 < this.countSpanCells(i))
               {
                  this.minTotal += LayoutSolver.this.gap;
                  this.preferredTotal += LayoutSolver.this.gap;
               }
            }
         }

         this.preferredTotal = Math.max(this.minTotal, this.preferredTotal);
         boolean isAuto = false;
         if (LayoutSolver.this.autoSize)
         {
            if (0 == count)
            {
               this.preferredTotal = this.minTotal = 0;
            }
         }
         else
         {
            int availableSize = LayoutSolver.this.fixedSize;
            if (1073741824 != availableSize && 0 != availableSize && !isAuto)
            {
               availableSize += LayoutSolver.this.margin;
               this.minTotal = Math.max(this.minTotal, availableSize);
               this.preferredTotal = Math.max(this.minTotal, availableSize);
            }
         }
      }

      public void setMaxTotal(int maxTotal)
      {
         this.maxTotal = maxTotal;
      }

      public void setPreferredTotal(int preferredTotal)
      {
         this.preferredTotal = preferredTotal;
      }

      /**
       * Out-of-range indexes give null, which guards callers that step past the last column, as in
       * computeRequiredSize.
       */
      public Cell getCell(int i)
      {
         if (i < this.cells.length && i >= 0)
         {
            return this.cells[i];
         }

         return null;
      }

      public int getMinTotal()
      {
         return this.minTotal;
      }

      public int getPreferredTotal()
      {
         return this.preferredTotal;
      }

      public int getCellCount()
      {
         return LayoutSolver.this.cellCount;
      }

      public int getTrackCount()
      {
         return LayoutSolver.this.cellCount;
      }

      // slot 9 of a cell holds its assigned size
      public void setCellSize(int i, int size)
      {
         Cell cell = this.getCell(i);
         if (cell != null)
         {
            cell.setValue(9, size);
         }

      }

      public int getCellSize(int i)
      {
         Cell cell = this.getCell(i);
         if (cell != null)
         {
            return cell.getValue(9);
         }

         return 0;
      }

      public int getRowCount()
      {
         return this.rows.length;
      }

      /**
       * Counts the rows where an element is anchored at this column.
       */
      public int countSpanCells(int index)
      {
         int rowCount = this.rows.length;
         int rectCount = 0;

         for (int i = 0; i < rowCount; i++)
         {
            if (this.getRect(i, index) != null)
            {
               rectCount++;
            }
         }

         return rectCount;
      }

      // returns the element only at its top-left grid position
      public TableCellElement getRect(int list, int index)
      {
         if (list >= this.rows.length)
         {
            return null;
         }

         TableCellElement rc = this.rects[list][index];
         if (list > 0 && this.rects[list - 1][index] == rc)
         {
            return null;
         }

         if (index > 0 && this.rects[list][index - 1] == rc)
         {
            return null;
         }

         return rc;
      }

      public void setForced(boolean forced)
      {
         this.forced = forced;
      }

      /**
       * Example: columns of 100 and 50 with gap 4 give 104 + 54 - 4 = 154.
       */
      public int getSpanWidth(TableCellElement range, int rowOffset)
      {
         int width = 0;

         for (int idx = 0; idx < this.rects[rowOffset].length; ++idx)
         {
            if (this.rects[rowOffset][idx] == range)
            {
               width += this.getCell(idx).getValue(9) + LayoutSolver.this.gap;
            }
            else if (width > 0)
            {
               break;
            }
         }

         if (width > 0)
         {
            width -= LayoutSolver.this.gap;
         }

         return width;
      }

      public int getOffsetOf(TableCellElement range, int rowOffset)
      {
         int offset = 0;

         for (int idx = 0; idx < this.rects[rowOffset].length && this.rects[rowOffset][idx] != range; ++idx)
         {
            offset += this.getCell(idx).getValue(9) + LayoutSolver.this.gap;
         }

         return offset;
      }

      public int sumGaps()
      {
         int nGap = 0;

         for (int idx = 0; idx < this.getCellCount(); ++idx)
         {
            nGap += this.getCell(idx).getValue(9) + LayoutSolver.this.gap;
         }

         if (nGap > 0)
         {
            nGap -= LayoutSolver.this.gap;
         }

         return nGap;
      }

   }

   /**
    * Ten int slots, all reset to -1, plus kind flags and the column's size source. Slots 0–2 hold
    * single-column values, 3–5 their span counterparts, 6–7 percentage sizes, 8 a virtual value
    * and 9 the assigned size.
    */
   public static class Cell
   {
      int[] values = new int[10];
      int flags = 0;
      Object source;

      public Cell(Object source)
      {
         this.resetValues();
         this.source = source;
      }

      /**
       * Type 1 with a float value for a percentage Length or a Double, type 2 for an
       * Integer, and type 0 otherwise, including null.
       */
      public SizeValue getSizeValue()
      {
         SizeValue sizeValue = new SizeValue();
         if (source == null)
         {
            return sizeValue;
         }

         if (source instanceof CssUnits.Length && !((CssUnits.Length) source).isRelative())
         {
            sizeValue.floatValue = (float) ((CssUnits.Length) source).getFactor();
            sizeValue.type = 1;
         }
         else if (source instanceof Double)
         {
            sizeValue.floatValue = ((Double) source).floatValue();
            sizeValue.type = 1;
         }
         else if (source instanceof Integer)
         {
            sizeValue.intValue = ((Integer) source).intValue();
            sizeValue.type = 2;
         }

         return sizeValue;
      }

      public void setValue(int index, int value)
      {
         this.values[index] = value;
      }

      public int getValue(int index)
      {
         return this.values[index];
      }

      /**
       * Each getter pairs a slot with its span or percentage counterpart and returns the larger of
       * the two.
       */
      public int getMaxSize()
      {
         return Math.max(this.values[1], this.values[4]);
      }

      public int getMinSize()
      {
         return Math.max(this.values[2], this.values[5]);
      }

      public int getBaseSize()
      {
         return Math.max(this.values[0], this.values[3]);
      }

      public int getFlexSize()
      {
         return Math.max(this.values[6], this.values[7]);
      }

      public void resetValues()
      {
         for (int i = 0; i < 10; ++i)
         {
            this.values[i] = -1;
         }

      }

      /**
       * Reads back the kind that setKind stored shifted left by 24.
       */
      public int getKind()
      {
         return (this.flags & 117440512) >> 24;
      }

      public void setKind(int kind)
      {
         this.flags |= kind - 0 << 24;
      }
   }

   /**
    * base is the size before allocation, limit the size it may reach, and current moves between
    * them. ratio orders the allocations.
    */
   public static class Allocation
   {
      public Cell cell;
      public int index;
      public int base;
      public int current;
      public int limit;
      public float ratio;

      public Allocation(Cell cell, int index, int base, int current, int limit)
      {
         this.cell = cell;
         this.index = index;
         this.base = base;
         this.current = current;
         this.limit = limit;
         this.ratio = 0.0F;
      }

   }

   /**
    * Returns the mode distributeSpan used and whether its headroom cap did not bind.
    */
   private class Result
   {
      public int mode;
      public boolean done;

      public Result(int mode, boolean done)
      {
         this.mode = mode;
         this.done = done;
      }
   }

}
