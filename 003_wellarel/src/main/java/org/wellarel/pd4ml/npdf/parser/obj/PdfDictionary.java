package org.wellarel.pd4ml.npdf.parser.obj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.wellarel.pd4ml.npdf.parser.PdfEncryption.Cipher;
import org.wellarel.pd4ml.npdf.parser.PdfMerger;
import org.wellarel.pd4ml.npdf.parser.PdfParseException;
import org.wellarel.pd4ml.npdf.parser.PdfWriter;
import org.wellarel.pd4ml.npdf.parser.XRefTable;

/**
 * Represents a PDF Dictionary entry that may contain a set of
 * PdfName:PdfObject key/value pairs.
 *
 */
public class PdfDictionary extends PdfNode {
    /**
     * Keys are names without the leading slash; write and toString add it.
     */
    public Map entries = new HashMap();

    public PdfDictionary(XRefTable parser) {
        super();
        this.parser = parser;
    }

    public void put(String name, PdfValue object) {
        entries.put(name, object);
    }

    /**
     * Returns how many entries were copied. Values are shared, not copied. Without overwrite, only
     * keys that are absent or non-object here are filled. A null dictionary gives 0.
     */
    public int merge(PdfDictionary dictionary, boolean overwrite) {
        int count = 0;
        if (dictionary != null) {
            for (Iterator it = dictionary.entries.keySet().iterator(); it.hasNext();) {

                Object key = it.next();
                Object object = dictionary.entries.get(key);
                if (overwrite || get(key.toString()) == null) {
                    put(key.toString(), (PdfValue) object);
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
    public PdfObject getResolved(String string) {
        PdfObject obj = get(string);

        try {
            if (obj != null && obj.getType() == 2) {
                obj = (PdfObject) parser.resolve((PdfValue) obj);
            }
        } catch (PdfParseException e) {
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
        PdfValue val = (PdfValue) get(key);
        if (val == null) {
            return 0;
        } else if (val.getType() != 7) {
            if (val.getType() == 2) {
                try {
                    val = (PdfValue) parser.resolveReference((PdfIndirectRef) val);
                    if (val.getType() != 7) return 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            } else {
                return 0;
            }
        }

        return ((PdfNumber) val).value;
    }

    /**
     * key1 wins when both keys are present.
     */
    public PdfObject getFirst(String key1, String key2) {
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

    public void set(String key, PdfValue object) {
        entries.put(key, object);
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

    public void setParser(XRefTable xrefParser) {
        parser = xrefParser;
    }

    /**
     * Only references remapped to a different parser are replaced. set() on an existing key makes
     * no structural change to the HashMap, so iterating the key set stays valid.
     */
    public void resolveRefs(HashMap refMap) throws IOException {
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
                PdfObject field = (PdfObject) obj;
                if (field.getType() == 2) {
                    ObjectKey ref = ((PdfIndirectRef) field).key;
                    PdfIndirectRef newRef = (PdfIndirectRef) refMap.get(ref);
                    if (newRef == null || newRef.parser == parser) {
                        // not remapped to another parser, so resolve recursively
                        field.resolveRefs(refMap);
                    } else {
                        // the Parent entry of a Pages node is left unchanged
                        if ("Parent".equals(key) && "Pages".equals(((PdfName) get("Type")).getName())) {
                            continue;
                        }

                        set(key, newRef);
                        // record which key the original object was mapped to
                        parser.objects.put(ref.id + ":" + ref.generation, newRef.key);
                    }
                } else {
                    field.resolveRefs(refMap);
                }
            }
        }
    }

    /**
     * Entries come out in HashMap iteration order, not insertion order. A non-PdfObject entry is
     * skipped together with its key.
     */
    public void write(PdfWriter writer, PdfMerger merger, HashMap offsetMap, Cipher cipher) throws IOException {
        if (ref != null && ref.objectNumber > 0) {
            Integer key = new Integer(ref.objectNumber);
            recordOffset(key, writer, offsetMap);
            writer.write((ref.toString() + " obj\n").getBytes());

            if (merger.xref.objectDecryptor != null) {
                cipher = merger.xref.objectDecryptor.getCipher(key.intValue(), 0);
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
                obj.write(writer, merger, offsetMap, cipher);
            }
        }

        writer.write(">>".getBytes());
        if (ref != null) {
            writer.write("\nendobj\n".getBytes());
        }
    }

    /**
     * Collects leaf pages depth-first. Kids entries must be indirect references, and nodes whose
     * Type is neither Page nor Pages are dropped.
     */
    public List getPages() throws PdfParseException {
        List list = new ArrayList();
        PdfArray kids = (PdfArray) get("Kids");
        if (kids == null) {
            return list;

        } else {
            for (int i = 0; i < kids.size(); i++) {
                PdfIndirectRef pdfObject = (PdfIndirectRef) kids.get(i);
                PdfNode dictionary = (PdfNode) parser.resolve((PdfValue) pdfObject);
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
                    // Each side is resolved through its own parser, since the two may come from
                    // different files.
                    PdfObject a2 = (PdfObject) parser.resolve((PdfValue) a);
                    PdfObject b2 = (PdfObject) b.parser.resolve((PdfValue) b);
                    if (!a2.equals(b2)) return false;
                } catch (PdfParseException e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (!a.equals(b)) return false;
        }

        return true;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int getType() {
        return 10;
    }
}
