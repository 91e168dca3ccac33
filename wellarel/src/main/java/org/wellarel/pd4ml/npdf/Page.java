/*
 * Wraps a parsed page dictionary and adjusts how it is written. The constructor shares the source
 * dictionary's object table and entries map. getContents joins the page's content streams into one
 * string, and getResources collects the XObject, Pattern and Font values. mapResourceRefs matches
 * resources against equal ones from an earlier set. On write, prependClipPath may first insert a
 * clip rectangle and a scale-and-flip matrix at the front of the first content stream; this
 * happens only when applyCtm is true, and the stream's modified flag stops it from being added
 * twice.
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
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfException;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary2;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfItem;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfRawStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfReference;

/**
 * The <code>Page</code> class represents a page of a PDF document. A page
 * consists of a <code>Resources</code> dictionary describing any resources that
 * are used by the contents of the page, and a Content stream describing the
 * page content.
 * 
 */

public class Page extends PdfDictionary2 {

	/**
	 * Combined with margins in prependClipPath to size the clip rectangle and to place the matrix
	 * origin.
	 */
	public int pageWidth, pageHeight;

	/**
	 * prependClipPath returns at once while this is false, which is its default value.
	 */
	private boolean applyCtm;

	private Insets margins;
	private double scale;
	private double offsetY;
	private double extraBottom;
	/**
	 * When positive, this replaces the clip width that would otherwise be derived as pageWidth
	 * minus the left and right margins.
	 */
	private double clipWidth;

	/**
	 * Shares the same table and the same entries map object as d, so entries put through either
	 * object are seen by both; ObjectParser uses this to retype dictionaries whose Type is /Page.
	 */
	public Page(PdfDictionary2 d) {
		super(d.table);
		entries = d.entries;
	}

	/**
	 * Returns the content of this page as a string. The content is the
	 * concatenation of all content streams used by the page.
	 */
	public String getContents() throws PdfException {
		StringBuffer sb = new StringBuffer();

		// Contents is either a single reference or an array; when it is absent, the cast below
		// yields null and the method returns an empty string.
		PdfObject content = this.get("Contents");
		try {
			if (content instanceof PdfReference) {
				PdfItem obj = table.resolve((PdfItem) content);
				if (obj.getType() == 11) {
					// ISO-8859-1 maps each byte to exactly one char in the range 0 to 255, so
					// binary bytes in the content survive the conversion to a String.
					sb.append(new String(((PdfStream) obj).stream.readAll(), "ISO8859_1"));
				}
				if (obj.getType() == 14) {
					sb.append(new String(((PdfRawStream) obj).data, "ISO8859_1"));
				}
			} else {
				PdfArray array = (PdfArray) content;
				if (array == null)
					return "";
				// Each element is resolved on its own; elements whose type is neither 11 nor 14
				// add nothing to the result.
				for (int i = 0; i < array.size(); i++) {
					PdfItem obj = table.resolve(array.get(i));
					if (obj.getType() == 11) {
						sb.append(new String(((PdfStream) obj).stream.readAll(), "ISO8859_1"));
					}
					if (obj.getType() == 14) {
						sb.append(new String(((PdfRawStream) obj).data, "ISO8859_1"));
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			// unlikely to happen
		}
		return sb.toString();
	}

	/**
	 * Returns a list of all top-level resource objects (XObjects, patterns and
	 * fonts) of this Page's <code>Resource</code> entry.
	 * 
	 * @return a <code>Collection</code> of resources, empty if the Page object
	 *         has no resources dictionary
	 */
	public Collection getResources() {
		// Values are appended in the order XObject, Pattern, Font, without removing duplicates,
		// and may still be references.
		ArrayList res = new ArrayList();
		PdfObject resources = get("Resources");

		// A type 2 Resources entry is resolved through the table to reach the dictionary; if
		// resolving fails, the stack trace is printed.
		if (resources != null && resources.getType() == 2) {
			try {
				resources = (PdfObject) table.resolve((PdfItem) resources);
			} catch (PdfException e1) {
				e1.printStackTrace();
			}
		}
		PdfDictionary2 pageResources = (PdfDictionary2) resources;
		if (pageResources != null) {
			PdfDictionary2 d = (PdfDictionary2) pageResources.getRaw("XObject");
			if (d != null) {
				res.addAll(d.getValues());
			}
			d = (PdfDictionary2) pageResources.getRaw("Pattern");
			if (d != null) {
				res.addAll(d.getValues());
			}
			d = (PdfDictionary2) pageResources.getRaw("Font");
			if (d != null) {
				res.addAll(d.getValues());
			}
		}
		return res;
	}

	/**
	 * For each XObject, Pattern and Font entry that has no mapping yet, finds the first reference
	 * in oldRes whose resolved dictionary equals this resource, and records it in resourceMap
	 * under the entry's object number. Every value in those sub-dictionaries must be a
	 * PdfReference, or the cast fails.
	 */
	public void mapResourceRefs(HashSet oldRes, HashMap resourceMap) throws PdfException {
		String types[] = { "XObject", "Pattern", "Font" };
		PdfObject resources = get("Resources");

		if (resources != null && resources.getType() == 2) {
			try {
				resources = (PdfObject) table.resolve((PdfItem) resources);
			} catch (PdfException e1) {
				e1.printStackTrace();
			}
		}
		PdfDictionary2 pageResources = (PdfDictionary2) resources;
		if (pageResources != null) {
			for (int i = 0; i < types.length; i++) {
				PdfDictionary2 d = (PdfDictionary2) pageResources.getRaw(types[i]);
				if (d != null) {
					Set keys = d.entries.keySet();
					for (Iterator it = keys.iterator(); it.hasNext();) {
						String key = (String) it.next();
						PdfReference ref = (PdfReference) d.get(key);
						// Object numbers that are already mapped are skipped, so an earlier
						// mapping is never overwritten.
						if (((PdfReference) resourceMap.get(ref.objectNumber)) == null) {
							PdfDictionary res = (PdfDictionary) table.resolve((PdfItem) ref);
							Iterator oldResIt = oldRes.iterator();
							while (oldResIt.hasNext()) {
								PdfReference psr = (PdfReference) oldResIt.next();
								// Each old reference is resolved through the table it carries
								// rather than through this page's table.
								PdfDictionary prevRes = (PdfDictionary) psr.table.resolve((PdfItem) psr);
								if (prevRes.equals(res)) {
									resourceMap.put(ref.objectNumber, psr);
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Prepends a clip rectangle and a transformation matrix to the first
	 * content stream of this page, once.
	 */
	public void prependClipPath() {
		if (!applyCtm)
			return;
		// Contents must be an array here, and only its first stream receives the prefix.
		PdfArray array = (PdfArray) get("Contents");
		PdfReference reference = (PdfReference) array.get(0);
		if (reference == null)
			return;
		if (reference.getType() == 2) {
			try {
				PdfRawStream rawStream = (PdfRawStream) table.resolve((PdfItem) reference);
				// skip if the prefix was already added
				if (rawStream.modified)
					return;
				// With margins of 36 on all sides, a 612 by 792 page, scale 0.5 and all other
				// values 0, the prefix is "36 36.0 540 720.0 re W n" and then "0.5 0 0 -0.5 36
				// 756.0 cm".
				StringBuffer prefix = new StringBuffer();
				prefix.append(margins.left).append(" ");
				prefix.append(margins.bottom + extraBottom).append(" ");
				if (clipWidth > 0) {
					prefix.append(clipWidth).append(" ");
				} else {
					prefix.append(pageWidth - margins.left - margins.right).append(" ");
				}
				// The clip height also removes extraBottom and offsetY, so the rectangle shrinks
				// as those values grow.
				double h = pageHeight - margins.top - margins.bottom - extraBottom - offsetY;
				prefix.append(h).append(" re W n\n");
				prefix.append("% modifyCTM\n");
				// The negative vertical scale flips the y axis, and the translation puts the
				// origin at the top-left corner of the area inside the margins.
				prefix.append(scale).append(" 0");
				prefix.append(" 0 ").append(-scale).append(" ");
				prefix.append(margins.left).append(" ").append(pageHeight - margins.top - offsetY).append(" cm\n");

				// The prefix goes before the existing bytes, so the clip and the matrix apply to
				// everything the stream draws.
				byte[] prefixBytes = prefix.toString().getBytes();
				byte combined[] = new byte[prefixBytes.length + rawStream.data.length];
				System.arraycopy(prefixBytes, 0, combined, 0, prefixBytes.length);
				System.arraycopy(rawStream.data, 0, combined, prefixBytes.length, rawStream.data.length);
				rawStream.data = combined;
				// Marking the stream stops a second write of this page from prepending the prefix
				// again.
				rawStream.modified = true;
			} catch (PdfException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void write(CountingOutputStream cos, PdfDocument doc, HashMap objectMap, PdfEncryption.Decryptor decryptor)
			throws IOException {
		// The prefix is added before the dictionary is serialized, so the written output already
		// contains it.
		prependClipPath();
		super.write(cos, doc, objectMap, decryptor);
	}

}
