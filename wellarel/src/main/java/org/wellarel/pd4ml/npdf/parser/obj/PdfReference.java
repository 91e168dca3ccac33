package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.HashMap;

import org.wellarel.pd4ml.npdf.parser.CountingOutputStream;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfObjectTable;

/**
 * An indirect reference "n g R". Two references are equal when they point at the same object of
 * the same table.
 */
public class PdfReference extends PdfObject {
    public XrefEntry target;
    public int objectNumber;

    public PdfReference(XrefEntry target, PdfObjectTable table) {
        this.target = target;
        // The number is copied once. A later change to target.objNum does not reach objectNumber.
        this.objectNumber = target.objNum;
        this.table = table;
    }

    /**
     * The source numbers, as read.
     */
    public String toString() {
        return target.objNum + " " + target.generation + " R";
    }

    /**
     * Written with the number the target got for the output; a target without one is written
     * as null.
     */
    public void write(CountingOutputStream cos, PdfDocument doc, HashMap offsets, PdfEncryption.Decryptor cipher) throws IOException {
        if (target.number > 0) {
            // target.toString gives the output number and generation. For example, number 12 with
            // generation 0 writes "12 0 R ".
            cos.write((target.toString() + " R ").getBytes());
        } else {
            cos.write("null ".getBytes());
        }
    }

    /**
     * Walks on into the object the reference points at.
     */
    public void assignNumbers(HashMap resnums) throws IOException {
        // The walk stops at cycles and at references already followed. visited is not reset here,
        // so a second walk skips this reference.
        if (visited) {
            return;
        }
        visited = true;
        PdfItem obj = target.table.resolve(target, false);
        if (obj instanceof PdfObject) {
            ((PdfObject) obj).assignNumbers(resnums);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof PdfReference)) {
            return false;
        }
        XrefEntry t = ((PdfReference) o).target;
        // Identity comes first. Otherwise the references must have the same source numbers and the
        // same table.
        return t == target
                || (t.objNum == target.objNum && t.generation == target.generation && t.table == target.table);
    }

    /**
     * Equal references share objNum and generation, so this stays consistent with equals even
     * though it leaves out the table.
     */
    public int hashCode() {
        return target.objNum * 31 + target.generation;
    }

    public int getType() {
        return 2;
    }

    /**
     * Two references returned together, such as the first and last item of an outline level.
     */
    public static class Pair {
        public PdfReference first;
        public PdfReference second;

        public Pair(PdfReference first, PdfReference second) {
            this.first = first;
            this.second = second;
        }
    }
}
