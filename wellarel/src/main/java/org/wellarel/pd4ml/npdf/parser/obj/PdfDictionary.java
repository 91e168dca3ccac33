package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.wellarel.pd4ml.npdf.parser.CountingOutputStream;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfException;
import org.wellarel.pd4ml.npdf.parser.PdfObjectTable;

/**
 * Represents a PDF Dictionary entry that may contain a set of
 * PdfName:PdfObject key/value pairs.
 *
 */
public class PdfDictionary extends PdfObject {
    /**
     * Keys are names without the leading slash; write and toString add it.
     */
    public Map entries = new HashMap();

    public PdfDictionary(PdfObjectTable table) {
        super();
        this.table = table;
    }

    public void put(String name, PdfItem object) {
        entries.put(name, object);
    }

    /**
     * Returns how many entries were copied. Values are shared, not copied. Without overwrite, only
     * keys that are absent or non-object here are filled. A null dictionary gives 0.
     */
    public int mergeResources(PdfDictionary dictionary, boolean overwrite) {
        int count = 0;
        if (dictionary != null) {
            for (Iterator it = dictionary.entries.keySet().iterator(); it.hasNext();) {

                Object key = it.next();
                Object object = dictionary.entries.get(key);
                if (overwrite || get(key.toString()) == null) {
                    put(key.toString(), (PdfItem) object);
                    count++;
                }
            }
        }
        return count;
    }

    public String toString() {
        String ret = "<<\n";
        for (Iterator it = entries.keySet().iterator(); it.hasNext();) {

            Object key = it.next();
            Object object = entries.get(key);

            ret += "/" + key.toString() + " " + object.toString() + "\n";
        }

        ret += ">>";
        return ret;
    }

    /**
     * Values that are not PdfObjects read as absent.
     */
    public PdfObject get(String key) {
        Object entry = entries.get(key);
        if (!(entry instanceof PdfObject)) return null;

        return (PdfObject) entry;
    }

    /**
     * Returns the value of the requested key, resolving references where
     * possible.
     */
    public PdfObject getRaw(String string) {
        PdfObject obj = get(string);

        try {
            if (obj != null && obj.getType() == 2) {
                obj = (PdfObject) table.resolve(obj);
            }
        } catch (PdfException e) {
            e.printStackTrace();
        }

        return obj;
    }

    public Collection getValues() {
        return entries.values();
    }

    /**
     * Attempts to convert object by the specified key to an integer (or 0 if not
     * possible).
     */
    public int getInt(String key) {
        PdfItem val = (PdfItem) get(key);
        if (val == null) {
            return 0;
        } else if (val.getType() != 7) {
            if (val.getType() == 2) {
                try {
                    val = table.resolveIndirect((PdfReference) val);
                    if (val.getType() != 7) return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            } else {
                return 0;
            }
        }

        return ((PdfInteger) val).value;
    }

    /**
     * key1 wins when both keys are present.
     */
    public PdfObject get(String key1, String key2) {
        PdfObject obj = get(key1);
        if (obj != null) {
            return obj;
        }

        obj = get(key2);
        if (obj != null) {
            return obj;
        }

        return null;
    }

    public void remove(String key) {
        entries.remove(key);
    }

    /**
     * A key mapped to null counts as absent.
     */
    public boolean containsKey(String key) {
        return entries.get(key) != null;
    }

    public void setObjectTable(PdfObjectTable objectTable) {
        table = objectTable;
    }

    /**
     * Only references remapped to a different table are replaced. put() on an existing key makes
     * no structural change to the HashMap, so iterating the key set stays valid.
     */
    public void assignNumbers(HashMap resnums) throws IOException {
        if (visited) {
            return;
        } else {
            visited = true;
        }

        Set keys = entries.keySet();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            String key = (String) it.next();

            PdfObject obj = get(key);
            if (obj instanceof PdfObject) {
                PdfObject field = obj;
                if (field.getType() == 2) {
                    XrefEntry ref = ((PdfReference) field).target;
                    PdfReference newRef = (PdfReference) resnums.get(new Integer(ref.objNum));
                    if (newRef == null || newRef.table == table) {
                        // not remapped to another table, so resolve recursively
                        field.assignNumbers(resnums);
                    } else {
                        // the Parent entry of a Pages node is left unchanged
                        if ("Parent".equals(key) && get("Type") != null && "Pages".equals(((PdfName) get("Type")).getName())) {
                            continue;
                        }

                        put(key, newRef);
                        // record which entry the original object was mapped to
                        table.entries.put(ref.objNum + ":" + ref.generation, newRef.target);
                    }
                } else {
                    field.assignNumbers(resnums);
                }
            }
        }
    }

    /**
     * Entries come out in HashMap iteration order, not insertion order. A non-PdfObject entry is
     * skipped together with its key.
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

        Iterator it = entries.keySet().iterator();
        writer.write("<< ".getBytes());
        while (it.hasNext()) {
            String key = (String) it.next();
            Object entry = entries.get(key);
            if (entry instanceof PdfObject) {
                PdfObject obj = (PdfObject) entry;
                writer.write(("/" + key + " ").getBytes());
                obj.write(writer, doc, offsetMap, cipher);
            }
        }

        writer.write(">>".getBytes());
        if (entry != null && entry.number > 0) {
            writer.write("\nendobj\n".getBytes());
        }
    }

    /**
     * Collects leaf pages depth-first. Kids entries must be indirect references, and nodes whose
     * Type is neither Page nor Pages are dropped.
     */
    public List getPages() throws PdfException {
        List list = new ArrayList();
        PdfArray kids = (PdfArray) get("Kids");
        if (kids == null) {
            return list;

        } else {
            for (int i = 0; i < kids.size(); i++) {
                PdfReference pdfObject = (PdfReference) kids.get(i);
                PdfDictionary dictionary = (PdfDictionary) table.resolve(pdfObject);
                PdfObject type = dictionary.get("Type");
                if (type != null && "/Page".equals(type.toString())) {
                    // a leaf node
                    list.add(dictionary);
                }
                if (type != null && "/Pages".equals(type.toString())) {
                    // an intermediate node
                    list.addAll(dictionary.getPages());
                }
            }
            return list;
        }
    }

    /**
     * Only this dictionary's keys are checked; extra keys in o are not examined.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PdfDictionary)) return false;

        PdfDictionary t = (PdfDictionary) o;
        for (Iterator it = entries.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            PdfObject a = get(key);
            PdfObject b = t.get(key);
            if (b == null || a.getType() != b.getType()) {
                return false;
            }

            // make sure reference entries match as well
            if (a.getType() == 2) {
                try {
                    // Each side is resolved through its own table, since the two may come from
                    // different files.
                    PdfObject resolvedA = (PdfObject) table.resolve(a);
                    PdfObject resolvedB = (PdfObject) b.table.resolve(b);
                    if (!resolvedA.equals(resolvedB)) return false;
                } catch (PdfException e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (!a.equals(b)) return false;
        }

        return true;
    }

    /**
     * Returns the dictionary under key, resolved through the document's table when it is given
     * by reference, or null when the value is missing or no dictionary.
     */
    public PdfDictionary resolveDict(PdfDocument doc, String key) throws PdfException {
        PdfItem obj = doc.objects.resolve(get(key));
        if (obj instanceof PdfDictionary) {
            return (PdfDictionary) obj;
        }
        return null;
    }

    /**
     * Sets /Parent of firstNode and of each of its /Next siblings to parentRef. The siblings are
     * resolved in the table of the document they come from.
     */
    public void linkOutlines(PdfDictionary firstNode, PdfReference parentRef, PdfDocument nodeDoc) throws PdfException {
        PdfDictionary node = firstNode;
        while (node != null) {
            node.put("Parent", parentRef);
            node = (PdfDictionary) nodeDoc.objects.resolve(node.get("Next"));
        }
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int getType() {
        return 10;
    }
}
