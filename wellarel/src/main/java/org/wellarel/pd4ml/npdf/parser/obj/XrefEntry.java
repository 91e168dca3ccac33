package org.wellarel.pd4ml.npdf.parser.obj;

import org.wellarel.pd4ml.npdf.parser.PdfObjectTable;

/**
 * Identifies one indirect object of a table: its object and generation number in the source,
 * and the number it gets in the written file. PdfObjectTable.getEntry keeps one instance per
 * object, so entries can be compared by identity.
 */
public class XrefEntry {
    public int objNum;
    public int generation;
    /**
     * Number in the written file; 0 while none is assigned.
     */
    public int number;
    /**
     * The generation written with number. Only assignNumber sets it, and it is 0 until then.
     */
    private int outGeneration;
    /**
     * The object is written out.
     */
    public boolean inUse;
    /**
     * The object was added to the table, it does not come from the source file.
     */
    public boolean isNew;
    public PdfObjectTable table;

    public XrefEntry(int objNum, int gen, PdfObjectTable table) {
        this.objNum = objNum;
        this.generation = gen;
        this.table = table;
    }

    /**
     * Only the output side changes. objNum and generation keep the source values that
     * PdfReference.equals and hashCode use.
     */
    public void assignNumber(int number, int gen) {
        this.number = number;
        this.outGeneration = gen;
    }

    /**
     * The written object number and generation, as they precede "obj" and "R".
     */
    public String toString() {
        return number + " " + outGeneration;
    }
}
