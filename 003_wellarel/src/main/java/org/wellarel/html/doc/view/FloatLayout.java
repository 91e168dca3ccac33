/*
 * Places floated items beside the lines of a block and answers the questions that line layout and
 * painting ask about the space they take. Callers queue items with addPendingFloat and then call
 * placeFloats for the finished line. placeFloats drops each item into a FloatBox row on its side,
 * either reusing the owner's row or opening a new row lower down when the item has to clear or
 * does not fit. The left and right row lists, the width field and the container's side spacing are
 * shared by all the queries. Rows are appended in placement order, so the last row in a list is
 * the newest.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.BoxSpacing;

public final class FloatLayout {

    /**
     * Supplies the left and right spacing at a given y; every available-width and x computation
     * goes through it.
     */
    private BoxSpacing container;
    /**
     * Layout width in the same units as the spacing; addPendingFloat widens it so that it is at
     * least as wide as any queued item.
     */
    public int width;

    /**
     * Rows of left floats, created lazily on first placement, so it stays null until then.
     */
    private List/* <FloatBox> */ leftFloats;

    private List/* <FloatBox> */ rightFloats;

    // items to be placed in the current line
    private List/* <FloatItem> */ pendingFloats;

    public FloatLayout(BoxSpacing container, int width) {
        this.width = width;
        this.container = container;
        this.pendingFloats = new ArrayList();
    }

    public boolean hasNoFloats() {
        return (leftFloats == null || leftFloats.isEmpty())
                && (rightFloats == null || rightFloats.isEmpty());
    }

    /**
     * Floats start at the bottom of the line, ly for the left side and ry for the right. Example:
     * a line at y 40 with height 20 starts both at 60.
     */
    public void placeFloats( LineBox line) {
        int ly = line.getOffsetY() + line.getHeight();
        int ry = ly;
        for (Iterator it = pendingFloats.iterator(); it.hasNext();) {
            FloatItem item = (FloatItem) it.next();
            LayoutNode owner = item.owner;
            FloatBox box = findFloat( owner, item.left );
            // A row created here may stay empty if the item is moved to a new row below. The items
            // != null checks elsewhere skip such rows, and an empty row spans no height.
            if( box == null ){
                box = new FloatBox( owner, (item.left ? ly : ry), item.left );
                if( item.left ) {
                    if( leftFloats == null ){ leftFloats = new ArrayList(); }
                    leftFloats.add( box );
                }else{
                    if( rightFloats == null ){ rightFloats = new ArrayList(); }
                    rightFloats.add( box);
                }
            }

            String clear = item.getClear();

            // A clear on the item's own side, or "both", forces the row below the existing floats
            // of that side without any width check.
            boolean newline = false;

            if( item.left ){
                newline = "left".equalsIgnoreCase( clear );
                newline = newline || ("both".equalsIgnoreCase( clear )  );
            }else{
                newline = "right".equalsIgnoreCase( clear );
                newline = newline || ("both".equalsIgnoreCase( clear )  );
            }

            int available = 0;
            if( !newline ){
                // Room left between the container's spacings at the candidate y. Example: width
                // 500 with left spacing 120 and right spacing 0 leaves 380.
                available = getAvailableWidth( (item.left ? ly : ry) );
            }

            if( newline || available  < item.getWidth() ){
                // An item at least as wide as the layout cannot share a row, so both sides are
                // pushed below the lower of the two float extents. Both sides then continue from
                // that common y.
                if( item.getWidth() >= width ){
                    // put the item below floats
                    ly = getLeftExtent( ly );
                    ry = getRightExtent( ry );
                    ly = ry = Math.max( ly, ry );
                    box = new FloatBox( owner, ly, item.left );
                }else{
                    if( newline ){
                        if( item.left ){
                            ly = getLeftExtent( ly );
                        }else{
                            ry = getRightExtent( ry );
                        }
                    }else{
                        if( item.left ){
                            // Searches the row bottoms for the first y where the item fits,
                            // falling back to below all left floats.
                            ly = findFloatPosition( ly, getLeftExtent( ly ), item );
                        }else{
                            ry = findFloatPosition( ry, getRightExtent( ry ), item );
                        }
                    }
                    box = new FloatBox( owner, (item.left ? ly : ry), item.left );
                }
                if( item.left ){
                    leftFloats.add( box );
                }else{
                    rightFloats.add( box );
                }
            }
            box.addItem( item );
        }
        // Queued items are consumed once, so the next line starts with an empty queue.
        pendingFloats.clear();
    }

    public void addPendingFloat( FloatItem item ){
        pendingFloats.add( item );
        // Growing width here keeps a float wider than the block from producing negative available
        // space.
        width = Math.max( width, item.getWidth() );
    }

    public boolean hasPendingFloats( LineBox line ){
        return !pendingFloats.isEmpty();
    }

    /**
     * Candidate ys come from rows on the item's own side, walked from the lowest row up until one
     * starts above offset, plus the lowest row of the other side. The result is the first sorted
     * candidate not above offset with enough room, or the largest if none fits, or min if there
     * are no candidates or the largest lies above offset.
     */
    private int findFloatPosition( int offset, int min, FloatItem item ){
        List/* <FloatBox> */ active = null;
        List/* <FloatBox> */ opposite = null;
        if( item.left ){
            active =  leftFloats;
            opposite = rightFloats;
        }else{
            active = rightFloats;
            opposite = leftFloats;
        }
        List breaks = null;
        FloatBox box = null;
        if( active != null && !active.isEmpty() ){

            // The copy is walked from the newest row back towards older ones. The walk stops at
            // the first row that starts above offset.
            Object[] a = active.toArray();
            int i = a.length-1;
            while( i>=0 ){
                box = (FloatBox)a[ i ];
                if( box.items != null ){
                    // stop at the first float that starts above the offset
                    if( box.offset  < offset )break;
                    if( breaks == null ){
                        // getBreakPositions returns a fresh ascending list, so the first list can
                        // be used as is. Only merging a second list needs a re-sort.
                        breaks = box.getBreakPositions();
                    }else{
                        breaks.addAll( box.getBreakPositions() );
                        Collections.sort( breaks );
                    }
                }
                i--;
            }
        }
        box = null;
        if( opposite != null && !opposite.isEmpty() ){
            // Only the newest opposite row is considered; its bottoms also mark points where
            // horizontal room can change.
            box = (FloatBox)opposite.get( opposite.size() - 1 );
            if( breaks == null ){
                breaks = box.getBreakPositions();
            }else{
                breaks.addAll( box.getBreakPositions() );
                Collections.sort( breaks );
            }
        }
        if( breaks == null ){ return min; }
        int result = 0;
        for( Iterator it = breaks.iterator(); it.hasNext(); ){
            result = ((Integer)it.next()).intValue();
            if( result >= offset && getAvailableWidth( result ) >= item.getWidth() ){
                return result;
            }
        }
        // When nothing fits, result is the largest break. Example: breaks [80, 120], offset 100,
        // neither wide enough gives 120; offset 150 gives min.
        return result < offset ? min : result;
    }

    /**
     * The width parameter is the room a line needs and shadows the field. getAvailableWidth still
     * measures against the field. Unlike findFloatPosition, all non-empty rows on both sides are
     * used, and a break must lie strictly below offset.
     */
    public int findLinePosition( int offset, int min, int width ){
        List breaks = new ArrayList();
        List/* <FloatBox> */ active = null;
        if( leftFloats != null && !leftFloats.isEmpty() ){
            for( Iterator it = leftFloats.iterator(); it.hasNext(); ){
                FloatBox box = (FloatBox)it.next();
                if( box.items != null ){ breaks.addAll( box.getBreakPositions() ); }
            }
        }
        if( rightFloats != null && !rightFloats.isEmpty() ){
            for( Iterator it = rightFloats.iterator(); it.hasNext(); ){
                FloatBox box = (FloatBox)it.next();
                if( box.items != null ){ breaks.addAll( box.getBreakPositions() ); }
            }
        }
        if( breaks.isEmpty() ){ return min; }
        Collections.sort( breaks );
        int result = 0;
        for( Iterator it = breaks.iterator(); it.hasNext(); ){
            result = ((Integer)it.next()).intValue();
            if( result > offset ){
                if( getAvailableWidth( result ) >= width ){
                    return result;
                }
            }
        }
        // With no fitting break, the largest break is returned rather than min.
        return result;
    }

    private int getAvailableWidth( int offset ){
        int left = container.getLeftSpacing( offset );
        int right = container.getRightSpacing( offset );
        return width - right - left;
    }

    /**
     * Among left rows whose vertical span [offset, offset + tallest item) contains the y, takes
     * the largest right edge of the item reaching that y. Returns 0 when none does.
     */
    public int getLeftClearance(int offset) {
        if( leftFloats ==  null ){ return 0; }
        int result = 0;
        for( Iterator it = leftFloats.iterator(); it.hasNext(); ){
            FloatBox box = (FloatBox)it.next();
            if( offset >= box.getOffset() &&  offset < (box.getOffset() + box.getMaxItemHeight()) ){
                int bottom = box.getItemBottomAt(offset);
                result = Math.max( result, bottom );
            }
        }
        return result;
    }

    public int getRightClearance(int offset) {
        if( rightFloats ==  null ){ return 0; }
        int result = 0;
        for (Iterator it = rightFloats.iterator(); it.hasNext();) {
            FloatBox box = (FloatBox) it.next();
            if( offset >= box.getOffset() &&  offset < (box.getOffset() + box.getMaxItemHeight()) ){
                int bottom = box.getItemBottomAt(offset);
                result = Math.max( result, bottom );
            }
        }
        return result;
    }

    /**
     * Returns the top y of the first left row spanning the given y, or the y itself when no row
     * spans it.
     */
    public int getLeftBoundary(int offset) {
        if( leftFloats ==  null ){ return offset; }
        for (Iterator it = leftFloats.iterator(); it.hasNext();) {
            FloatBox box = (FloatBox) it.next();
            if( offset >= box.getOffset() &&  offset < (box.getMaxItemHeight() + box.getOffset()) ){
                return box.getOffset();
            }
        }
        return offset;
    }

    public int getRightBoundary(int offset) {
        if( rightFloats ==  null ){ return offset; }
        for (Iterator it = rightFloats.iterator(); it.hasNext();) {
            FloatBox box = (FloatBox) it.next();
            if( offset >= box.getOffset() &&  offset < (box.getMaxItemHeight() + box.getOffset()) ){
                return box.getOffset();
            }
        }
        return offset;
    }

    /**
     * The loop does not stop at a match, so the last matching row, which is the newest one, wins.
     */
    private FloatBox findFloat( LayoutNode owner, boolean left ){
        List floats = (left ? leftFloats : rightFloats);
        FloatBox box = null;
        if( floats != null ){
            for (Iterator it = floats.iterator(); it.hasNext();) {
                FloatBox b = (FloatBox) it.next();
                if( b.isOwnedBy( owner ) ){ box = b; }
            }
        }
        return box;
    }

    /**
     * Lowest bottom of any left row, never less than offset. Example: rows at 0 with height 100
     * and at 150 with height 30 give 180 for offset 60.
     */
    public int getLeftExtent( int offset ){
        int result = 0;
        if( leftFloats != null ){
            for( Iterator it = leftFloats.iterator(); it.hasNext(); ){
                FloatBox box = (FloatBox)it.next();
                result = Math.max( result, (box.getOffset() + box.getMaxItemHeight()) );
            }
        }
        return Math.max( offset, result );
    }

    public int getRightExtent( int offset ){
        int result = 0;
        if( rightFloats != null ){
            for( Iterator it = rightFloats.iterator(); it.hasNext(); ){
                FloatBox box = (FloatBox)it.next();
                result = Math.max( result, (box.getOffset() + box.getMaxItemHeight()) );
            }
        }
        return Math.max( offset, result );
    }

    /**
     * Like getLeftExtent, but it uses row tops instead of row bottoms.
     */
    public int getLeftMaxOffset( int offset ){
        int result = 0;
        if( leftFloats != null ){
            for( Iterator it = leftFloats.iterator(); it.hasNext(); ){
                FloatBox box = (FloatBox)it.next();
                result = Math.max( result, (box.getOffset()) );
            }
        }
        return Math.max( offset, result );
    }

    public int getRightMaxOffset( int offset ){
        int result = 0;
        if( rightFloats != null ){
            for( Iterator it = rightFloats.iterator(); it.hasNext(); ){
                FloatBox box = (FloatBox)it.next();
                result = Math.max( result, (box.getOffset()) );
            }
        }
        return Math.max( offset, result );
    }

    public int getMaxExtent( int offset ){
        return Math.max( offset, Math.max( getLeftExtent( offset ), getRightExtent( offset ) ) );
    }

    /**
     * Compares horizontal extents, not y values. For left rows this is the bottom field from
     * addItem, and for right rows it is the first item's x plus its width.
     */
    public int getMaxBottom(){
        int result = 0;
        if( leftFloats != null ){
            for( Iterator it = leftFloats.iterator(); it.hasNext(); ){
                FloatBox box = (FloatBox)it.next();
                result = Math.max( result, box.getBottom() );
            }
        }
        if( rightFloats != null ){
            for( Iterator it = rightFloats.iterator(); it.hasNext(); ){
                FloatBox box = (FloatBox)it.next();
                result = Math.max( result, box.getFirstItemBottom() );
            }
        }
        return result;
    }

    /**
     * Narrows nextOffset to the nearest row edge strictly between the two offsets. The newest left
     * row is checked, and then every right row.
     */
    public int findNextFloatEdge( int offset, int nextOffset ){
        int result = nextOffset;
        if( leftFloats != null && !leftFloats.isEmpty() ){
            // last float in the list is the most bottom one
            FloatBox fb = (FloatBox)leftFloats.get( leftFloats.size()-1 );
            int edge = fb.findEdgeBetween( offset, result );
            result = edge;
        }
        if( rightFloats != null && !rightFloats.isEmpty() ){
            for( Iterator it = rightFloats.iterator(); it.hasNext(); ){
                FloatBox fb = (FloatBox)it.next();
                int edge = fb.findEdgeBetween( offset, result );
                result = Math.min( result, edge );
            }
        }
        return result;
    }

    public void paintFloats( int offset, int contentHeight, Rectangle clipRect, Graphics canvas ){
        if( leftFloats != null ){
            for( Iterator it = leftFloats.iterator(); it.hasNext(); ){
                FloatBox fb = (FloatBox)it.next();
                fb.paintItems( offset, contentHeight, clipRect, canvas );
            }
        }
        // Right floats are painted after left ones, so where they overlap the right ones are drawn
        // on top.
        if( rightFloats != null ){
            for( Iterator it = rightFloats.iterator(); it.hasNext(); ){
                FloatBox fb = (FloatBox)it.next();
                fb.paintItems( offset, contentHeight, clipRect, canvas );
            }
        }
    }

    /**
     * A row of floats on one side sharing a top y (offset). As an inner class it reads the
     * layout's container and width.
     */
    public class FloatBox {

        private LayoutNode owner;
        private List/* <FloatItem> */ items;
        private int minY;
        private int offset;
        private int maxItemHeight;
        /**
         * For left rows it holds the right edge of the last added item; for right rows it holds
         * the sum of the item widths.
         */
        private int bottom;
        private boolean isLeft;

        public FloatBox( LayoutNode owner, int offset, boolean left ) {
            this.minY = 0;
            this.offset = 0;
            this.maxItemHeight = 0;
            this.bottom = 0;

            this.owner = owner;
            this.isLeft = left;
            this.offset = offset;
        }

        /**
         * Collects offset plus height from the newest item backwards while heights keep growing,
         * and stops at the first one that is not taller. Example: heights [20, 50, 30] at offset 0
         * give [30, 50]. The result is ascending.
         */
        public List getBreakPositions(){
            List result = new ArrayList();
            if( items == null || items.isEmpty() ){
                return result;
            }
            int max = 0;
            Object[] a = items.toArray();
            int i = a.length-1;
            while( i >= 0 ){
                FloatItem fi = (FloatItem) a[ i ];
                int h = offset + fi.getHeight();
                if( h > max ){
                    max = h;
                    result.add( new Integer( h ) );
                }else{
                    break;
                }
                i--;
            }
            return result;
        }

        /**
         * Only called for rows whose span contains offset, which needs maxItemHeight above 0 and
         * so at least one item. Left items report their right edge; right items report their
         * distance from the layout's right side.
         */
        public int getItemBottomAt(int offset) {
            Object[] a = items.toArray();
            int i = a.length-1;
            while( i >= 0 ){
                FloatItem fi = (FloatItem) a[ i ];
                if( (this.offset + fi.getHeight()) > offset ){
                    if( fi.left ){
                        return (fi.getOffset() + fi.getWidth());
                    }else{
                        return (width - fi.getOffset());
                    }
                }
                i--;
            }
            return 0;
        }

        /**
         * Tries the newest item's bottom first and then the row's full bottom. Each is accepted
         * only if it lies strictly between offset and nextOffset.
         */
        public int findEdgeBetween(int offset, int nextOffset) {
            if( items == null || items.isEmpty() ){ return nextOffset; }
            // the most bottom item
            FloatItem fi = (FloatItem)items.get( items.size()-1 );
            int edge = (this.offset + fi.getHeight());
            if( edge > offset && edge < nextOffset ){ return edge; }
            edge = this.offset + maxItemHeight;
            if( edge > offset && edge < nextOffset ){ return edge; }
            return nextOffset;
        }

        public void addItem( FloatItem item ){
            if( items == null ){ items = new ArrayList(); }
            int x = 0;
            if( isLeft ){
                // Left items sit against the left spacing at the row's y. Right items are aligned
                // so that their right edge meets the right spacing.
                x = container.getLeftSpacing(offset);
                bottom = x + item.getWidth();
            }else{
                x = width - container.getRightSpacing(offset) - item.getWidth();
                bottom += item.getWidth();
            }
            // The item's y is the row top, so every item in a row shares that y.
            item.setPosition(x, offset);
            maxItemHeight = Math.max( maxItemHeight, item.getHeight() );
            minY = Math.min( minY, x );
            items.add( item );
        }

        public void paintItems( int offset, int contentHeight, Rectangle clipRect, Graphics canvas ){
            if( items == null )return;
            for (Iterator it = items.iterator(); it.hasNext();) {
                FloatItem fi = (FloatItem) it.next();
                fi.paint( offset, contentHeight, clipRect, canvas );
            }
        }

        /**
         * Reports the first item's x plus its width, and 0 for an empty row.
         */
        public int getFirstItemBottom() {
            if( items == null || items.isEmpty() ){ return 0; }
            FloatItem fi = (FloatItem)items.get( 0 );
            return (fi.getOffset() + fi.getWidth());
        }

        public int getMaxItemHeight(){ return maxItemHeight; }
        public int getBottom(){ return bottom; }
        public int getOffset(){ return offset; }

        public boolean isOwnedBy( LayoutNode node ){ return node == owner; }

    }

}
