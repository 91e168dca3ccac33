package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.wellarel.pd4ml.npdf.parser.CountingOutputStream;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfException;
import org.wellarel.pd4ml.npdf.parser.PdfObjectTable;

/**
 * Represents a PDF Array object which can hold any number of 0 or more PdfItem
 * objects.
 *
 */
public final class PdfArray extends PdfObject {
    /**
     * Entries are PdfItems; write and toArray cast each one to PdfObject.
     */
    public final List items = new ArrayList();

    public PdfArray(PdfObjectTable table) {
        super();
        this.table = table;
    }

    public String toString() {
        String ret = "[ ";
        for (Iterator it = items.iterator(); it.hasNext();) {
            ret += it.next().toString() + " ";
        }

        // Drops the trailing space. For example, items 1 and 2 give "[ 1 2]", and no items give
        // "[]".
        ret = ret.trim();
        ret += "]";
        return ret;
    }

    public void add(PdfItem value) {
        items.add(value);
    }

    public void insert(int index, PdfItem value) {
        items.add(index, value);
    }

    public void addAll(PdfArray more) {
        for (int i = 0; i < more.size(); i++) {
            items.add(more.get(i));
        }
    }

    /**
     * Sets the page's Parent to the given node before inserting. If the page cannot be resolved,
     * the error is printed and the reference is still added. With append false the reference goes
     * to the front.
     */
    public void mergeKids(PdfReference ref, PdfReference parent, PdfDocument childDoc, boolean append) {
        try {
            // Resolved through the child document's table, which may differ from this array's.
            PdfDictionary page = (PdfDictionary) childDoc.objects.resolve(ref);
            page.put("Parent", parent);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (append) {
            items.add(ref);
        } else {
            items.add(0, ref);
        }
    }

    public PdfItem get(int index) {
        return (PdfItem) items.get(index);
    }

    public void set(int index, PdfItem value) {
        items.set(index, value);
    }

    public void remove(int index) {
        items.remove(index);
    }

    /**
     * Returns the entries as an array of PdfObjects in their original order.
     */
    public PdfObject[] toArray() {
        PdfObject[] arr = new PdfObject[size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (PdfObject) items.get(i);
        }

        return arr;
    }

    public int size() {
        return items.size();
    }

    /**
     * The visited flag stops cycles and repeat visits. It is never reset here, so a second call
     * does nothing.
     */
    public void assignNumbers(HashMap resnums) throws IOException {
        if (visited) {
            return;
        } else {
            visited = true;
        }

        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            if (obj instanceof PdfObject) {
                PdfObject field = (PdfObject) obj;
                // Type 2 entries are indirect references. One remapped to a ref from another
                // table is replaced in place; otherwise the walk descends into it.
                if (field.getType() == 2) {
                    PdfReference newRef = (PdfReference) resnums.get(new Integer(((PdfReference) field).objectNumber));
                    if (newRef == null || newRef.table == table) {
                        // not remapped to another table, so resolve recursively
                        field.assignNumbers(resnums);
                    } else {
                        set(i, newRef);

                    }
                } else {
                    field.assignNumbers(resnums);
                }
            }
        }
    }

    /**
     * Items are written with the enclosing object's cipher, or with this array's own cipher when
     * it has a positive object number.
     */
    public void write(CountingOutputStream writer, PdfDocument doc, HashMap offsetMap, PdfEncryption.Decryptor cipher) throws IOException {
        if (entry != null && entry.number > 0) {
            Integer key = new Integer(entry.number);
            recordOffset(key, writer, offsetMap);
            writer.write((entry.toString() + " obj\n").getBytes());
            if (doc.objects.encrypter != null) {
                cipher = doc.objects.encrypter.forObject(key.intValue(), 0);
            }
        }

        writer.write("[ ".getBytes());
        for (int i = 0; i < items.size(); i++) {
            PdfObject value = (PdfObject) items.get(i);
            value.write(writer, doc, offsetMap, cipher);
        }

        // The trailing space keeps the closing bracket apart from the next token.
        writer.write("] ".getBytes());
        if (entry != null && entry.number > 0) {
            writer.write("\nendobj\n".getBytes());
        }
    }

    public int getType() {
        return 9;
    }

    /**
     * Appends each entry of the given array, prefixing the value of PdfString
     * entries with the specified name.
     */
    public void addPrefixed(PdfArray list, String pageName) {
        for (int i = 0; i < list.items.size(); i++) {
            PdfItem name = (PdfItem) list.items.get(i);
            if (name instanceof PdfString) {
                this.add(new PdfString(pageName + ((PdfString) name).getValue()));
            } else {
                this.add(name);
            }
        }
    }

    /**
     * Walks Kids depth-first and gathers every Names array into namesArray. Items must be indirect
     * references, and null items are skipped. Resolution goes through doc.objects, not this
     * array's table.
     */
    public void collectNames(PdfDocument doc, PdfArray namesArray, String prefix) throws PdfException {
        for (int i = 0; i < items.size(); i++) {
            PdfReference ref = (PdfReference) items.get(i);
            if (ref != null) {
                PdfDictionary field = (PdfDictionary) doc.objects.resolve(ref);
                PdfArray names = (PdfArray) field.get("Names");
                if (names != null) {
                    namesArray.addPrefixed(names, prefix);
                }
                PdfArray subKids = (PdfArray) field.get("Kids");
                if (subKids != null) {
                    subKids.collectNames(doc, namesArray, prefix);
                }
            }
        }
    }

    /**
     * Compares items index by index. Any indirect reference (type 2) makes the arrays unequal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PdfArray)) return false;

        PdfArray t = (PdfArray) o;
        if (size() != t.size()) return false;

        for (int i = 0; i < size(); i++) {
            PdfObject a = (PdfObject) get(i);
            PdfObject b = (PdfObject) t.get(i);
            if (b == null || a.getType() != b.getType() || (a.getType() == 2)) {
                return false;
            }
            if (!a.equals(b)) return false;
        }

        return true;
    }
}
