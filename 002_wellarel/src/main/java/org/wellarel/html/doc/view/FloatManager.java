/*
 * Places floated containers beside the lines of a block, keeping separate lists of left and right
 * bands, where each band is a row of floats that share one top y and one owner. Floats are queued
 * by addFloat and positioned only when placeFloats is called with a line, starting just below that
 * line. A float that does not fit in the width left between the block's margins is moved down to a
 * band bottom or below the floats. Query methods then report band bottoms, tops, edges and float
 * widths at a given y, and paint draws every band's items. The width field and the BlockBox
 * margins read at each y feed all of the placement arithmetic.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.BlockBox;

public final class FloatManager {

    /**
     * Supplies the left and right margins at a given y; availableWidth and FloatBand.addItem read
     * them.
     */
    private BlockBox metrics;

    /**
     * addFloat only ever raises this, to the widest float queued so far.
     */
    public int width;

    /**
     * Left bands in creation order; null until the first left float is placed, so every reader
     * checks for null first.
     */
    private List leftFloats;

    private List rightFloats;

    /**
     * Floats queued by addFloat and not yet positioned; placeFloats empties it.
     */
    private List pendingFloats;

    public FloatManager(BlockBox metrics, int width) {
        this.width = width;
        this.metrics = metrics;
        pendingFloats = new ArrayList();
    }

    /**
     * Queued floats do not count, so a manager holding only pending floats still reports empty.
     */
    public boolean isEmpty() {
        return (leftFloats == null || leftFloats.isEmpty())
                && (rightFloats == null || rightFloats.isEmpty());
    }

    public void placeFloats(Line line) {
        // Both sides start at the line's bottom, e.g. a line with top 40 and height 12 places
        // floats from y 52.
        int leftY = line.getTop() + line.getHeight();
        int rightY = leftY;
        for (Iterator it = pendingFloats.iterator(); it.hasNext(); ) {
            Container container = (Container) it.next();
            ViewNode owner = container.view;
            // Reuses the newest band of this side owned by the same node, so floats from one owner
            // pack into one row.
            FloatBand band = findBand(owner, container.left);
            if (band == null) {
                band = new FloatBand(owner, container.left ? leftY : rightY, container.left);
                if (container.left) {
                    if (leftFloats == null) leftFloats = new ArrayList();
                    leftFloats.add(band);
                } else {
                    if (rightFloats == null) rightFloats = new ArrayList();
                    rightFloats.add(band);
                }
            }
            // A float clears only against its own side or both; clear right on a left float is
            // ignored here.
            boolean clear = false;
            String cl = container.getClear();
            if (container.left) {
                clear = "left".equalsIgnoreCase(cl);
                if (!clear) clear = "both".equalsIgnoreCase(cl);
            } else {
                clear = "right".equalsIgnoreCase(cl);
                if (!clear) clear = "both".equalsIgnoreCase(cl);
            }
            int available = 0;
            if (!clear) {
                available = availableWidth(container.left ? leftY : rightY);
            }
            // A float that is not cleared and fits joins the chosen band; otherwise it goes into a
            // new band lower down.
            if (clear || available < container.getWidth()) {
                // A float at least as wide as the block moves each side's y to that side's float
                // bottom, and the new band starts at the lower of the two.
                if (container.getWidth() >= width) {
                    leftY = getLeftBottom(leftY);
                    rightY = getRightBottom(rightY);
                    band = new FloatBand(owner, Math.max(leftY, rightY), container.left);
                } else {
                    if (clear) {
                        if (container.left) leftY = getLeftBottom(leftY);
                        else rightY = getRightBottom(rightY);
                    } else {
                        // Otherwise the float moves to the first band bottom where it fits, or to
                        // its side's float bottom when the bands offer no positions.
                        if (container.left)
                            leftY = findFloatPosition(leftY, getLeftBottom(leftY), container);
                        else
                            rightY = findFloatPosition(rightY, getRightBottom(rightY), container);
                    }
                    band = new FloatBand(owner, container.left ? leftY : rightY, container.left);
                }
                // The band from findBand is left in its list even if nothing is added to it; the
                // position searches skip bands without items.
                if (container.left) leftFloats.add(band);
                else rightFloats.add(band);
            }
            band.addItem(container);
        }
        // Emptying the queue makes a second call without new floats do nothing.
        pendingFloats.clear();
    }

    public void addFloat(Container view) {
        pendingFloats.add(view);
        width = Math.max(width, view.getWidth());
    }

    /**
     * The line argument is not read; the answer depends only on the queue.
     */
    public boolean hasPending(Line line) {
        return !pendingFloats.isEmpty();
    }

    /**
     * Collects item bottoms from this side's newest bands, stopping at the first band starting
     * above base, plus the other side's last band, in ascending order, and returns the first where
     * the margins leave room for the container; y when there are no candidates, else the largest
     * candidate.
     */
    private int findFloatPosition(int base, int y, Container container) {
        List own, other;
        if (container.left) {
            own = leftFloats;
            other = rightFloats;
        } else {
            own = rightFloats;
            other = leftFloats;
        }
        List positions = null;
        FloatBand band;
        if (own != null && !own.isEmpty()) {
            Object[] toCheck = own.toArray();
            for (int i = toCheck.length - 1; i >= 0; i--) {
                band = (FloatBand) toCheck[i];
                if (band.items == null) continue;
                if (band.start < base) break;
                if (positions == null) {
                    positions = band.getPositions();
                } else {
                    positions.addAll(band.getPositions());
                    Collections.sort(positions);
                }
            }
        }
        if (other != null && !other.isEmpty()) {
            band = (FloatBand) other.get(other.size() - 1);
            if (positions == null) {
                positions = band.getPositions();
            } else {
                positions.addAll(band.getPositions());
                Collections.sort(positions);
            }
        }
        if (positions == null) return y;
        int result = 0;
        for (Iterator it = positions.iterator(); it.hasNext(); ) {
            result = ((Integer) it.next()).intValue();
            if (availableWidth(result) >= container.getWidth()) {
                return result;
            }
        }
        return result;
    }

    /**
     * Returns the first band bottom strictly below y where at least wanted width is free, e.g.
     * bottoms 30, 50, 80 with y 40 and room only at 80 give 80. It returns max when there are no
     * bottoms, and the largest bottom when none qualifies.
     */
    public int nextFreePosition(int y, int max, int wanted) {
        List positions = new ArrayList();
        FloatBand band;
        if (leftFloats != null && !leftFloats.isEmpty()) {
            for (Iterator it = leftFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                if (band.items == null) continue;
                positions.addAll(band.getPositions());
            }
        }
        if (rightFloats != null && !rightFloats.isEmpty()) {
            for (Iterator it = rightFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                if (band.items == null) continue;
                positions.addAll(band.getPositions());
            }
        }
        if (positions.isEmpty()) return max;
        Collections.sort(positions);
        int result = 0;
        for (Iterator it = positions.iterator(); it.hasNext(); ) {
            result = ((Integer) it.next()).intValue();
            if (result > y && availableWidth(result) >= wanted)
                break;
        }
        return result;
    }

    /**
     * E.g. width 600 with margins 150 and 100 gives 350; the result is negative when the margins
     * exceed the width.
     */
    private int availableWidth(int y) {
        int size1 = metrics.getLeftMargin(y);
        int size2 = metrics.getRightMargin(y);
        return width - size2 - size1;
    }

    /**
     * A band covers y from its start up to start plus its tallest item; the result is the largest
     * end among covering bands, or 0.
     */
    public int getLeftFloatWidth(int y) {
        if (leftFloats == null) return 0;
        int result = 0;
        FloatBand band;
        for (Iterator it = leftFloats.iterator(); it.hasNext(); ) {
            band = (FloatBand) it.next();
            if (y >= band.getStart() && y < band.getStart() + band.getMaxExtent()) {
                result = Math.max(result, band.getEndAt(y));
            }
        }
        return result;
    }

    public int getRightFloatWidth(int y) {
        if (rightFloats == null) return 0;
        int result = 0;
        FloatBand band;
        for (Iterator it = rightFloats.iterator(); it.hasNext(); ) {
            band = (FloatBand) it.next();
            if (y >= band.getStart() && y < band.getStart() + band.getMaxExtent()) {
                result = Math.max(result, band.getEndAt(y));
            }
        }
        return result;
    }

    /**
     * Scans in creation order and returns the start of the first band covering y, or y itself when
     * no band covers it.
     */
    public int getLeftEdge(int y) {
        if (leftFloats == null) return y;
        FloatBand band;
        for (Iterator it = leftFloats.iterator(); it.hasNext(); ) {
            band = (FloatBand) it.next();
            if (y >= band.getStart() && y < band.getMaxExtent() + band.getStart()) {
                return band.getStart();
            }
        }
        return y;
    }

    public int getRightEdge(int y) {
        if (rightFloats == null) return y;
        FloatBand band;
        for (Iterator it = rightFloats.iterator(); it.hasNext(); ) {
            band = (FloatBand) it.next();
            if (y >= band.getStart() && y < band.getMaxExtent() + band.getStart()) {
                return band.getStart();
            }
        }
        return y;
    }

    /**
     * Keeps the last match, so a float joins its owner's newest row.
     */
    private FloatBand findBand(ViewNode owner, boolean left) {
        List floats;
        if (left) floats = leftFloats;
        else floats = rightFloats;
        FloatBand result = null;
        if (floats != null) {
            FloatBand band;
            for (Iterator it = floats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                if (band.belongsTo(owner)) result = band;
            }
        }
        return result;
    }

    /**
     * Items are kept in insertion order and all share the band's top, start.
     */
    public class FloatBand {

        private ViewNode owner;

        private List items;

        /**
         * Smallest x position of the items, never above 0.
         */
        private int minY = 0;

        /**
         * Top y coordinate of the band.
         */
        private int start = 0;

        /**
         * Height of the tallest item.
         */
        private int maxExtent = 0;

        /**
         * Right edge for left floats; summed item widths for right floats.
         */
        private int totalSize = 0;

        private boolean left;

        public FloatBand(ViewNode owner, int start, boolean left) {
            this.owner = owner;
            this.left = left;
            this.start = start;
        }

        /**
         * Example: start 100 with item heights 20, 50, 30 gives 130, then 150, and stops at 120
         * because it is not above 150.
         */
        public List getPositions() {
            List result = new ArrayList();
            int last = 0;
            // collects strictly increasing bottom positions, walking from the last item back
            if (items == null || items.isEmpty()) return result;
            Object[] toCheck = items.toArray();
            for (int i = toCheck.length - 1; i >= 0; i--) {
                Container it = (Container) toCheck[i];
                int next = start + it.getHeight();
                if (next <= last) break;
                last = next;
                result.add(new Integer(next));
            }
            return result;
        }

        /**
         * Returns the end of the newest item still below y, or 0. Callers reach it only for bands
         * with nonzero maxExtent, which means at least one item, so items is not null there.
         */
        public int getEndAt(int y) {
            int x = 0;
            Object[] toCheck = items.toArray();
            for (int i = toCheck.length - 1; i >= 0; i--) {
                Container it = (Container) toCheck[i];
                if (start + it.getHeight() > y) {
                    if (it.left) x = it.getTop() + it.getWidth();
                    else x = width - it.getTop();
                    break;
                }
            }
            return x;
        }

        /**
         * Tries the newest item's bottom, then the band's full bottom. E.g. start 100, newest
         * height 20, tallest 60, min 110, max 150 returns 120.
         */
        public int findGap(int min, int max) {
            if (items == null || items.isEmpty()) return max;
            Container c = (Container) items.get(items.size() - 1);
            int result;
            result = start + c.getHeight();
            if (result > min && result < max) {
                return result;
            }
            result = start + maxExtent;
            if (result > min && result < max) {
                return result;
            }
            return max;
        }

        /**
         * Left items sit at the left margin read at the band's top, and totalSize becomes that x
         * plus the width. Right items end at the right margin, and their widths add up.
         */
        public void addItem(Container item) {
            if (items == null) items = new ArrayList();
            int x;
            if (left) {
                x = metrics.getLeftMargin(start);
                totalSize = x + item.getWidth();
            } else {
                x = width - metrics.getRightMargin(start) - item.getWidth();
                totalSize += item.getWidth();
            }
            item.setPosition(x, start);
            maxExtent = Math.max(maxExtent, item.getHeight());
            minY = Math.min(minY, x);
            items.add(item);
        }

        /**
         * Each item is placed by addItem, so all get the same offset and clip.
         */
        public void paint(int x, int y, Rectangle clip, Graphics g) {
            if (items == null) return;
            Container item;
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                item = (Container) it.next();
                item.paint(x, y, clip, g);
            }
        }

        public int getFirstBottom() {
            if (items == null || items.isEmpty()) return 0;
            Container item = (Container) items.get(0);
            return item.getTop() + item.getWidth();
        }


        public int getMaxExtent() {
            return maxExtent;
        }

        public int getTotalSize() {
            return totalSize;
        }

        public int getStart() {
            return start;
        }

        /**
         * Compares by identity.
         */
        public boolean belongsTo(ViewNode owner) {
            return owner == this.owner;
        }

    } // end FloatBand

    /**
     * For determining bottom of left/right floats
     *
     * @param start starting y
     * @return maximum of bottom of left floats and start
     */
    public int getLeftBottom(int start) {
        int result = 0;
        FloatBand band;
        if (leftFloats != null) {
            for (Iterator it = leftFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                result = Math.max(result, band.getStart() + band.getMaxExtent());
            }
        }
        return Math.max(start, result);
    }

    /**
     * E.g. bands ending at 80 and 120 with start 100 give 120.
     */
    public int getRightBottom(int start) {
        int result = 0;
        FloatBand band;
        if (rightFloats != null) {
            for (Iterator it = rightFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                result = Math.max(result, band.getStart() + band.getMaxExtent());
            }
        }
        return Math.max(start, result);
    }

    /**
     * Returns the lowest band top (largest y), never above start; bands without items count too.
     */
    public int getLeftTop(int start) {
        int result = 0;
        FloatBand band;
        if (leftFloats != null) {
            for (Iterator it = leftFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                result = Math.max(result, band.getStart());
            }
        }
        return Math.max(start, result);
    }

    public int getRightTop(int start) {
        int result = 0;
        FloatBand band;
        if (rightFloats != null) {
            for (Iterator it = rightFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                result = Math.max(result, band.getStart());
            }
        }
        return Math.max(start, result);
    }

    public int getBottom(int start) {
        return Math.max(start, Math.max(getLeftBottom(start), getRightBottom(start)));
    }

    /**
     * Takes the largest of the left bands' totalSize and the right bands' getFirstBottom; 0 with
     * no bands.
     */
    public int getHeight() {
        int result = 0;
        if (leftFloats != null) {
            FloatBand band;
            for (Iterator it = leftFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                result = Math.max(result, band.getTotalSize());
            }
        }
        if (rightFloats != null) {
            FloatBand band;
            for (Iterator it = rightFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                result = Math.max(result, band.getFirstBottom());
            }
        }
        return result;
    }

    /**
     * Only the newest left band is asked, but every right band is, and the smallest answer wins; a
     * band with no bottom strictly between min and max answers max.
     */
    public int findNextY(int min, int max) {
        int result = max;
        if (leftFloats != null && !leftFloats.isEmpty()) {
            FloatBand left = (FloatBand) leftFloats.get(leftFloats.size() - 1);
            result = left.findGap(min, max);
        }
        if (rightFloats != null && !rightFloats.isEmpty()) {
            FloatBand band;
            for (Iterator it = rightFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                result = Math.min(result, band.findGap(min, max));
            }
        }
        return result;
    }

    /**
     * Left bands paint first, so right floats draw over them where they overlap.
     */
    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (leftFloats != null) {
            FloatBand band;
            for (Iterator it = leftFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                band.paint(x, y, clip, g);
            }
        }
        if (rightFloats != null) {
            FloatBand band;
            for (Iterator it = rightFloats.iterator(); it.hasNext(); ) {
                band = (FloatBand) it.next();
                band.paint(x, y, clip, g);
            }
        }
    }

}
