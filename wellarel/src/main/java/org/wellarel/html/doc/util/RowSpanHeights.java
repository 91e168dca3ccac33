package org.wellarel.html.doc.util;

import java.util.HashMap;
import java.util.Iterator;

import org.wellarel.html.doc.TableCellElement;

/**
 * Automatic column widths or row heights in tables must be computed
 * given the cell sizes and positions. The algorithm that keeps track of
 * the preferred minimum and maximum sizes of all the cells is implemented
 * in this class.
 */
public class RowSpanHeights {

    /**
     * nodes[i] is grid line i, so columns tracks need columns + 1 nodes. A cell from column c to e
     * constrains nodes[e] relative to nodes[c].
     */
    private Node[] nodes;
    private int offset;
    private int limit;
    /**
     * current stays 0 until distribute runs, so getTotalHeight returns minus the offset before
     * then.
     */
    private long current = 0;


    /**
     * Constructs a new layout graph with a particular size and
     * minimum height available.
     */
    public RowSpanHeights(int columns, int minLimit, int maxLimit) {
        // add the starting node at 0
        nodes = new Node[columns + 1];
        // Node 0 is the only node created up front. With no constraints it gets height 0, so every
        // position is measured from it.
        nodes[0] = new Node(0);
        // Positions carry the offset: each constraint value adds it, and limit includes it.
        // RowSpanHeights(3, 10, 100) gives 4 nodes, offset 10 and limit 110.
        offset = minLimit;
        limit = maxLimit + offset;
    }


    /**
     * Adds a minimum bound for cell at column, end that is
     * at width.
     */
    public void addHeight(int column, int end, long width) {

        // make sure the nodes exist
        if (nodes[end] == null) {
            // end must be at most the column count passed to the constructor, or the array index
            // fails.
            nodes[end] = new Node(end);
        }
        // column is expected to be below end, since getMinHeight recurses into nodes[column].
        nodes[end].addConstraint(0, column, width);
    }


    /**
     * Adds a maximum bound for cell at column, end that is
     * at width.
     *
     * @param column Index from where a column begins.
     * @param end    Index where the column ends.
     */
    public void addFixedHeight(int column, int end, long width) {

        // make sure the nodes exist
        if (nodes[end] == null) {
            // end must be at most the column count passed to the constructor, or the array index
            // fails.
            nodes[end] = new Node(end);
        }
        nodes[end].addConstraint(1, column, width);
    }


    /**
     * The algorithm: first compute the node heights from their
     * constraints, then keep adding extra space to the nodes
     * until the limit has been reached (as long as possible).
     */
    public void distribute() {

        // Nodes are visited in index order because updateHeight reads the previous node's height.
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null) {
                // missed node, insert empty
                nodes[i] = new Node(i);
            }
            // The previous node was created and sized in the last iteration, so updateHeight can
            // read its height safely.
            nodes[i].updateHeight();
        }
        // current includes the offset here, like limit.
        current = nodes[nodes.length - 1].getHeight() + offset;

        // Extra space is split evenly over the nodes after the first, at least 1 per step. With
        // limit 110, current 40 and 4 nodes, that is 70 / 3 = 23.
        if (limit > current) {
            // now distribute the extra available space between the
            // nodes until the limit has been reached
            long extra = (nodes.length == 1 ? 1 :
                Math.max(1, (limit - current) / (nodes.length - 1)));

            // Early passes grow only nodes without a maximum constraint. After a pass that grows
            // nothing, fifty is set so every node grows; a fruitless pass with fifty set ends the
            // loop.
            boolean fifty = false;
            // Each growth raises the last node by exactly extra, and extra never exceeds the
            // remaining space split over the nodes, so current never passes limit. Example:
            // RowSpanHeights(3, 10, 100) with addHeight(0, 1, 20) gives heights 0, 30, 31, 32 and
            // current 42. Extra is 68 / 3 = 22, so the first pass reaches 108. Extra then becomes
            // 1, and the second pass stops at 110, a total height of 100.
            while (limit != this.current) {
                boolean changed = false;
                for (int j = 1; j < nodes.length; j++) {
                    long grown = nodes[j].grow(extra, fifty);
                    if (grown > 0) {
                        changed = true;
                        // Later nodes move by the same amount so the gaps already computed stay
                        // intact.
                        for (int k = j + 1; k < nodes.length; k++) {
                            // shift all rows after this one
                            nodes[k].shift(grown);
                        }
                        // A growth on node j has already been shifted into every later node, so
                        // the last node's height is the running total.
                        this.current = nodes[nodes.length - 1].getHeight() + offset;
                        if (this.current == limit) {
                            break;
                        }
                    }
                }
                // This check must come before fifty is set. Otherwise the first pass that grows
                // nothing would end the loop without ever trying to grow the nodes that have a
                // maximum.
                if (!changed && fifty) {
                    break;
                }
                if (!changed) {
                    fifty = true;
                }
                // Recomputed from the remaining space after each pass.
                extra = (nodes.length == 1 ? 1 :
                    Math.max(1, (limit - current) / (nodes.length - 1)));
            }
        }
        // This holds for both branches, including the one where no extra space was added.
        this.current = nodes[nodes.length - 1].getHeight() + offset;
    }


    /**
     * Gets the true row span for a cell, or -1 if the given row
     * is not the cell's first row.
     */
    public int getSpanCount(TableCellElement[][] matrix,
            int rowIndex, TableCellElement cell) {
        // Cells are matched by identity, and the first column in this row holding the cell is the
        // one scanned.
        for (int i = 0; i < matrix[rowIndex].length; i++) {
            TableCellElement el = matrix[rowIndex][i];
            if (el == cell) {
                int first = 0;
                // The scan starts from the top, so first is the topmost row of the cell in column
                // i.
                for (int x = 0; x <= rowIndex; x++) {
                    if (matrix[x][i] == el) {
                        first = x;
                        break;
                    }
                }
                if (first != rowIndex) {
                    // not first occurrence
                    return -1;
                }
                // Scanning up from the bottom finds the cell's last row, so rows 2 to 4 give a
                // span of 3. A cell not found in the row counts as 1.
                for (int x = matrix.length - 1; x >= rowIndex; x--) {
                    if (matrix[x][i] == el) {
                        return (x - first) + 1;
                    }
                }
                return 1;
            }
        }
        return 1;
    }


    /**
     * Determines the correct size (vertical colspan) for a
     * table cell given the cell's grid start position in the
     * table and number of columns spanned.
     *
     * @return The height given whatever constraint information
     *  has been collected earlier. This may change after more
     *  cell or constraint information is added.
     * @see #addHeight
     * @see #addFixedHeight
     */
    public int getSpanHeight(TableCellElement[][] matrix,
            int row, int colspan, TableCellElement cell) {

        long result = 0;
        // The loop does not break. Every match in the row sets the same result.
        for (int i = 0; i < matrix[row].length; i++) {
            if (matrix[row][i] == cell) {
                // The span is the distance between the grid lines at row and row + colspan, less
                // the offset each constraint carried. row + colspan must not exceed the count
                // given to the constructor. If the cell is not in the row, the result is minus the
                // offset.
                result = nodes[row + colspan].getHeight() -
                    nodes[row].getHeight();
            }
        }
        //  remove the offset
        return (int) (result - this.offset);
    }


    /**
     * Determines the correct top starting position attribute for a
     * table cell given the cell's grid start position in the
     * table and number of columns spanned.
     *
     * @return The height given whatever constraint information
     *  has been collected earlier. This may change after more
     *  cell or constraint information is added.
     * @see #addHeight
     * @see #addFixedHeight
     */
    public int getSpanOffset(TableCellElement[][] matrix,
            int row, int colspan, TableCellElement cell) {

        long result = 0;
        for (int i = 0; i < matrix[row].length; i++) {
            if (matrix[row][i] == cell) {
                // The start is the height of the node at row, with no offset removed; it is 0 if
                // the cell is not in the row.
                result = nodes[row].getHeight();
            }
        }
        // The cast to int drops any high bits of a long height.
        return (int)result;
    }


    /**
     * Some information about how widths have been computed thus far.
     *
     * @return Human readable string of height.
     */
    public String toString() {

        StringBuffer toString = new StringBuffer("heights: ");
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null) {
                toString.append(" null |");
            } else {
                toString.append(nodes[i].toString());
            }
        }
        toString.append("\n");
        return toString.toString();
    }


    /**
     * The sum of all the rows's heights computed so far (without the offset).
     *
     * @return Total size so far.
     */
    public int getTotalHeight() {
        // Meaningful only after distribute.
        return (int) (this.current - this.offset);
    }


    /**
     * A constraint between two nodes. It is either a minimum
     * limit (kind == 0), or a maximum limit (kind == 1).
     */
    public class Constraint {
        private long value;
        private int column;
        private int kind;

        /**
         * Constructs a new constraint, max if kind==1, otherwise min.
         */
        public Constraint(int kind, int col, long value) {
            // The offset is added to every constraint value, so each constrained span is at least
            // offset long.
            this.value = value + offset;
            this.column = col;
            this.kind = kind;
        }


        /**
         * The constraint kind, either min (0), or max (1);
         *
         * @return constraint kind.
         */
        public int getKind() {
            return kind;
        }


        /**
         * Describes the constraint value.
         */
        public String toString() {
            return "max: " + value;
        }
    }


    /**
     * One layout node that lies on the top or bottom boundary
     * of the grid of this table.
     */
    public class Node {

        // the incoming constraints
        private HashMap incoming = new HashMap();
        /**
         * updateHeight uses index to find the previous grid line.
         */
        int index;
        /**
         * -1 marks the minimum as not yet computed. The value is cached, so constraints added
         * after the first call are not reflected.
         */
        long minHeight = -1;
        /**
         * -1 means not yet placed. updateHeight inside distribute sets it, so heights read before
         * that are -1.
         */
        private long height = -1;

        /**
         * Constructs a new node starting at line i.
         */
        public Node(int i) {
            index = i;
        }


        /**
         * Returns the minimum height.
         * @return min
         */
        public long getMinHeight() {

            if (minHeight < 0) {
                Iterator it = incoming.keySet().iterator();
                while (it.hasNext()) {
                    // Keys are the kind!column strings built in addConstraint.
                    String key = (String) it.next();
                    Constraint constraint = (Constraint) incoming.get(key);
                    // Both kinds of constraint raise the minimum here, since the kind is not
                    // checked.
                    long minimum = constraint.value;
                    // This is the longest path back to node 0 through the constraints. It relies
                    // on nodes[constraint.column] already existing. distribute creates the nodes
                    // in index order, so lower columns are filled in first.
                    minHeight = Math.max(
                        nodes[constraint.column].getMinHeight() + minimum,
                        minHeight);
                }
                // A node without constraints gets a minimum of 0.
                minHeight = Math.max(0, minHeight);
            }
            return minHeight;
        }


        /**
         * Shifts the layout of this node for this amount.
         */
        public void shift(long width) {
            // Shifting ignores this node's constraints. It only keeps the gaps to earlier nodes
            // unchanged.
            height += width;
        }


        /**
         * Grows this node by the given amount unless it has a
         * maximum constraint; if fifty is true it grows regardless.
         *
         * @return The amount grown, or 0.
         */
        public long grow(long extra, boolean fifty) {
            // Every incoming constraint is scanned, so a single kind 1 entry is enough to hold the
            // node back while fifty is false.
            boolean hasMax = false;
            Iterator it = incoming.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                Constraint constraint = (Constraint) incoming.get(key);
                if (constraint.getKind() == 1) {   // maximum constraint
                    hasMax = true;
                }
            }
            // fifty overrides maximum constraints.
            if (fifty || !hasMax) {
                // Only the presence of a maximum constraint is checked here, not its value, so a
                // node can grow past it.
                height += extra;
                return extra;
            }
            return 0;
        }


        /**
         * Adds a constraint for this node, contraints taken from
         * parsing all the row / col spans of this layout.
         *
         * Kinds: 0-1.
         */
        public void addConstraint(int kind, int col, long predicted) {

            // The key is the kind plus the start column, as in "0!2". Each pair holds one
            // constraint, and a larger predicted value replaces it.
            String line = kind + "!" + col;
            Constraint isConstr = (Constraint) incoming.get(line);
            // The stored value already includes the offset, so the new value gets the offset added
            // before the comparison. A smaller value for the same kind and column is dropped.
            if ((null == isConstr) || (isConstr.value < predicted + offset)) {
                Constraint constraint = new Constraint(kind, col, predicted);
                incoming.put(line, constraint);
            }
        }


        /**
         * Sets the height of this row.
         */
        public void updateHeight() {

            long before = 0;
            if (index > 0) {
                // Each grid line lies at least 1 past the previous one, so heights strictly
                // increase.
                before = nodes[index - 1].getHeight() + 1;
            }
            // we can't be smaller than our minimum height
            height = Math.max(before, getMinHeight());
        }


        /**
         * Gets the current height of this row.
         */
        public long getHeight() {
            return height;
        }


        /**
         * Human readable description of the node, the pixels it height.
         */
        public String toString() {
            long width = getHeight();
            return " " + width + " |";
        }
    }

}
