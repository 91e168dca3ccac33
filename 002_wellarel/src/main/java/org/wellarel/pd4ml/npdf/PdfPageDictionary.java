/*
 * Wraps a parsed page dictionary so that a page taken from a source PDF can be read and then
 * written into another document. It joins the page's content streams into one text. It collects
 * references from the XObject, Pattern and Font resource sub-dictionaries. It maps this page's
 * resource object numbers onto equal objects that a destination document already holds. Before the
 * dictionary is serialized, write calls applyClipping, which puts a clip rectangle and a
 * scale/translate matrix in front of the first content stream when clipping is enabled. The
 * stream's modified flag keeps that prefix from being added twice.
 */
package org.wellarel.pd4ml.npdf;

import java.awt.Insets;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.wellarel.pd4ml.npdf.parser.CountingOutputStream;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfParseException;
import org.wellarel.pd4ml.npdf.parser.PdfParser;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfContentStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionaryBase;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfReference;
import org.wellarel.pd4ml.npdf.parser.obj.PdfSimpleObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStream;

/**
 * Wrapper for page object of PDF document.
 */
public class PdfPageDictionary extends PdfDictionary {
    /**
     * If enabled, the page content will be clipped according to other parameters.
     */
    private boolean clipEnabled;

    /**
     * Width of the imported page.
     */
    public int pageWidth;
    /**
     * Height of the imported page.
     */
    public int pageHeight;

    /**
     * Margins of the imported page.
     */
    private Insets margins;
    /**
     * Scale applied to the page content when clipping.
     */
    private double scale;
    /**
     * Vertical offset of the page content's base.
     */
    private double baseOffset;
    /**
     * Vertical shift of the clipping area's bottom edge.
     */
    private double clipOffset;
    /**
     * Width of the clipping area; if not positive, it is derived from page width and margins.
     */
    private double clipWidth;

    /**
     * Shares the source dictionary's entry map rather than copying it, so a change made through
     * either object is seen by both. The parser stays the source one, so references still resolve
     * against the original file.
     */
    public PdfPageDictionary(PdfDictionary dict) {
        super(dict.parser);
        entries = dict.entries;
    }

    /**
     * Resolves Contents, which is either a single reference or an array of them, and appends the
     * bytes of each resolved object read as ISO-8859-1. That charset maps each byte to exactly one
     * char, so the text turns back into the same bytes.
     */
    public String getContentText() throws PdfParseException {
        StringBuffer sb = new StringBuffer();
        PdfSimpleObject contentsRef = getValue("Contents");
        try {
            if (contentsRef instanceof PdfReference) {
                PdfObject contents = parser.resolve(contentsRef);
                // The type code picks the cast: 11 is read through PdfStream.data and 14 through
                // PdfContentStream.bytes. An object of any other type adds nothing to the result.
                if (contents.getType() == 11) {
                    sb.append(new String(((PdfStream) contents).data.getBytes(),
                            "ISO8859_1"));
                }
                if (contents.getType() == 14) {
                    sb.append(new String(((PdfContentStream) contents).bytes, "ISO8859_1"));
                }
            } else {
                // When Contents is absent, getValue gives null here and the method returns an
                // empty string.
                PdfArray contentsArray = (PdfArray) contentsRef;
                if (contentsArray == null)
                    return "";
                for (int i = 0; i < contentsArray.size(); i++) {
                    PdfObject contents = parser.resolve(contentsArray.get(i));
                    if (contents.getType() == 11) {
                        sb.append(new String(((PdfStream) contents).data.getBytes(), "ISO8859_1"));
                    }
                    if (contents.getType() == 14) {
                        sb.append(new String(((PdfContentStream) contents).bytes, "ISO8859_1"));
                    }

                }
            }
        } catch (UnsupportedEncodingException e) {
            // swallow
        }
        return sb.toString();
    }

    /**
     * Gathers the references of the XObject, Pattern and Font sub-dictionaries into one list, in
     * that order, without removing duplicates. Resources is followed only when its type code is 2;
     * any other value yields an empty list. A parse failure is printed, and the references
     * collected before it are returned.
     */
    public Collection getResourceObjects() {
        ArrayList res = new ArrayList();
        PdfSimpleObject resourceObj = getValue("Resources");
        if (resourceObj != null && resourceObj.getType() == 2) {
            try {
                PdfDictionary resourceDict = (PdfDictionary) parser.resolve(resourceObj);
                if (resourceDict != null) {
                    PdfDictionary xObjects = (PdfDictionary) parser.resolve(resourceDict.getValue("XObject"));
                    if (xObjects != null)
                        res.addAll(xObjects.getReferences());
                    PdfDictionary patterns = (PdfDictionary) parser.resolve(resourceDict.getValue("Pattern"));
                    if (patterns != null)
                        res.addAll(patterns.getReferences());
                    PdfDictionary fonts = (PdfDictionary) parser.resolve(resourceDict.getValue("Font"));
                    if (fonts != null)
                        res.addAll(fonts.getReferences());
                }
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * For each resource of this page that equals, after both are resolved, one of destResources,
     * adds an entry from the source object number to that destination reference. Each destination
     * reference resolves through its own parser, so the match works across documents. The first
     * equal destination wins. An object number already present in resourceMap is skipped, so
     * earlier mappings are never replaced.
     */
    public void mapResources(HashSet destResources, HashMap resourceMap) throws PdfParseException {
        final String[] RESOURCE_SUBDIC = {
                "XObject",
                "Pattern",
                "Font"
        };
        PdfSimpleObject resourceObj = getValue("Resources");
        // A Resources value with type code 2 is resolved first; any other value is used as the
        // dictionary directly. If resolving fails, the error is printed and the work goes on with
        // the unresolved value.
        if (resourceObj != null && resourceObj.getType() == 2) {
            try {
                resourceObj = (PdfSimpleObject) parser.resolve(resourceObj);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }
        PdfDictionary resourceDict = (PdfDictionary) resourceObj;
        if (resourceDict == null)
            return;

        for (int i = 0; i < RESOURCE_SUBDIC.length; i++) {
            PdfSimpleObject subDictObj = resourceDict.getValue(RESOURCE_SUBDIC[i]);
            PdfDictionary subDict = (PdfDictionary) parser.resolve(subDictObj);
            // A sub-dictionary that resolves to null is skipped, so a page may carry any subset of
            // the three.
            if (subDict == null)
                continue;
            Set resNames = subDict.entries.keySet();
            for (Iterator kIt = resNames.iterator(); kIt.hasNext();) {
                String resName = (String) kIt.next();
                PdfReference objRef = (PdfReference) subDict.getValue(resName);
                PdfReference alreadyRef = (PdfReference) resourceMap.get(objRef.objectNumber);
                if (alreadyRef != null)
                    continue; // resource already mapped
                // Here we resolve the object from source parser, not to
                // copy it.
                // We need to find the same resource in already matched
                // objects.
                PdfDictionaryBase resObject = (PdfDictionaryBase) parser.resolve(objRef);
                // Every destination resource is resolved again for every source resource, so the
                // cost grows with the product of the two counts.
                for (Iterator vIt = destResources.iterator(); vIt.hasNext();) {
                    PdfReference resRef = (PdfReference) vIt.next();
                    PdfDictionaryBase matchObject = (PdfDictionaryBase) resRef.parser.resolve(resRef);
                    if (!matchObject.equals(resObject))
                        continue;

                    // When no destination object matches, nothing is stored for this object
                    // number.
                    resourceMap.put(objRef.objectNumber, resRef);

                    break; // remap the next object
                }
            }
        }
    }

    /**
     * Apply clipping operator to the beginning of page content stream, if the flag is set.
     */
    public void applyClipping() {
        // clipEnabled is a boolean field that starts false, so clipping stays off unless the field
        // is set.
        if (!clipEnabled)
            return;
        // Only the first element of the Contents array receives the prefix. The clip and matrix
        // stay in force for the streams after it, because a page's content streams are run one
        // after another.
        PdfArray obj = (PdfArray) getValue("Contents");
        PdfReference objRef = (PdfReference) obj.get(0);
        if (objRef != null && objRef.getType() == 2) {
            try {
                PdfContentStream object = (PdfContentStream) parser.resolve(objRef);
                // A stream that already carries the prefix is left alone, so repeated writes do
                // not stack it.
                if (object.modified)
                    return;

                StringBuffer s = new StringBuffer();
                // Clip rectangle: x y width height re W n
                s.append(margins.left).append(" ");
                // Example: with margins left 20, bottom 30, right 20, top 40, a 600 by 800 page,
                // clipOffset 10, baseOffset 5 and clipWidth 0, this produces "20 40.0 560 715.0 re
                // W n".
                s.append(margins.bottom + clipOffset).append(" ");
                if (clipWidth > 0)
                    s.append(clipWidth).append(" ");
                else
                    s.append(pageWidth - margins.left - margins.right).append(" ");
                s.append(pageHeight - margins.top - margins.bottom - clipOffset - baseOffset).append(" re W n\n");

                s.append("% modifyCTM\n");
                // The matrix "scale 0 0 -scale tx ty cm" flips the y axis and moves the origin to
                // the top-left corner of the content area. With the numbers above and scale 1.0,
                // it reads "1.0 0 0 -1.0 20 755.0 cm".
                s.append(scale).append(" 0 0 ").append(-scale).append(" ").append(margins.left).append(" ").append(pageHeight - margins.top - baseOffset).append(" cm\n");

                byte[] newData = s.toString().getBytes();

                byte[] bytes = object.bytes;

                // The prefix comes first and the original bytes follow, so the clip and matrix are
                // set up before any of the page's own operators run.
                byte[] mergedBytes = new byte[newData.length + bytes.length];

                System.arraycopy(newData, 0, mergedBytes, 0, newData.length);
                System.arraycopy(bytes, 0, mergedBytes, newData.length, bytes.length);
                object.bytes = mergedBytes;
                object.modified = true;
            } catch (PdfParseException e) {
                // A parse failure leaves the stream unchanged. Other exceptions are printed.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls applyClipping on every write and relies on the modified flag to add the prefix only
     * once. It then hands serialization to PdfDictionary.write.
     */
    public void write(CountingOutputStream out, PdfParser ownerParser, HashMap mapping,
            PdfEncryption.PdfDecryptor enc) throws IOException {

        // Apply clipping, when the flag is set
        applyClipping();

        super.write(out, ownerParser, mapping, enc);
    }


}
