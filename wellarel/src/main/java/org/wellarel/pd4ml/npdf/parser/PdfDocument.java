/*
 * Reads a PDF through a PdfObjectTable and writes it back, either alone, merged with a second
 * document, or with a second document's pages stamped onto its own. loadFrom reads the header
 * version and the startxref offset, loads the table, then resolves the catalog, info and
 * encryption dictionaries that later calls rely on. The page list is built lazily by getPageCount
 * and reused by page access, page removal and stamping. Both write paths number the objects of
 * both tables through one shared resnums map, then write the objects, the encryption dictionary,
 * the xref table and the trailer through a byte-counting stream whose offsets feed the xref.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.wellarel.pd4ml.npdf.Page;
import org.wellarel.pd4ml.npdf.PdfStreams;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfBoolean;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary2;
import org.wellarel.pd4ml.npdf.parser.obj.PdfFloat;
import org.wellarel.pd4ml.npdf.parser.obj.PdfInteger;
import org.wellarel.pd4ml.npdf.parser.obj.PdfItem;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfRawStream;
import org.wellarel.pd4ml.npdf.parser.obj.PdfReference;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.obj.XrefEntry;
import org.wellarel.pd4ml.npdf.parser.stream.ByteStream;

public class PdfDocument {
    /**
     * Replaced by the text after "%PDF-" when readHeader finds a header, and written into the
     * output header by both write methods.
     */
    public String version = "1.5";
    public PdfObjectTable objects;
    public PdfDictionary catalog;
    private PdfDictionary info;
    /**
     * Set by loadFrom, then returned as is by getEncryptDict and read for /P by getPermissions.
     */
    private PdfDictionary encrypt;

    /**
     * Page dictionaries in document order, zero-based; null until getPageCount first builds the
     * list, which is never rebuilt afterwards, so removePage edits it alongside the page tree.
     */
    private List pages;
    private ByteStream input;

    /**
     * When non-null, findStartXref takes the offset just after the first "endobj" instead of
     * searching for the startxref keyword.
     */
    private XrefStream xrefStream;

    private String productVersion;
    /**
     * If either flag is set, loadFrom returns at once; parsed is set only after a load in which
     * the object table raised nothing.
     */
    private boolean parsed;
    private boolean modified = false;

    private ArrayList pageCache = new ArrayList(200000);

    public PdfDocument(byte[] data, String password, String productVersion) throws IOException {
        this(new ByteStream(data), password, productVersion);
    }

    /**
     * Only stores the input and creates the object table with the password; nothing is parsed
     * until load or loadFrom.
     */
    public PdfDocument(ByteStream input, String password, String productVersion) throws IOException {
        if(input.length <= 0) {
            throw new IOException("stream must have data");
        }
        this.productVersion = productVersion;
        this.input = input;
        this.objects = new PdfObjectTable(input, password);
    }

    public void load(boolean collectObjStreams) throws IOException {
        loadFrom(0, collectObjStreams);
    }

    /**
     * offset is passed on to PdfObjectTable.load. A PdfAbortException is rethrown; any other
     * failure is swallowed, leaving parsed false and catalog, info and encrypt unset.
     */
    public void loadFrom(int offset, boolean collectObjStreams) throws IOException {
        if(parsed || modified) return;

        // readHeader runs first so that version is set; findStartXref then positions the input
        // itself.
        readHeader();

        int startXref = findStartXref();
        // The startxref offset is handed to the object table as the first xref offset to read.
        // This happens before the table itself is loaded.
        addIntegerObject(startXref); // startxref offset fed to the object table

        boolean noError = false;
        try {
            objects.load(offset, collectObjStreams);
            noError = true;
        } catch (PdfAbortException ae) {
            throw ae;
        } catch (Exception e) {
        }
        // info may be a new empty dictionary when the trailer has no /Info reference. Both
        // dictionaries are registered with the table, and the trailer's /Info and /Root are later
        // written from their entry fields.
        if(noError) {
            catalog = getRoot();
            info = getInfoDict();
            objects.addObject(catalog);
            objects.addObject(info);
            // Read after the root and info dictionaries while the field is still null, so
            // getEncryptDict resolves /Encrypt from the trailer.
            encrypt = getEncryptDict();
            parsed = true;
        }
    }

    /**
     * No second document; a null owner password together with permissions -1 writes the file
     * without encryption.
     */
    public void write(OutputStream target, String ownerPassword, int permissions) throws IOException {
        writeMerged(target, null, false, ownerPassword, permissions);
    }

    /**
     * Stamps overlay page content onto each page i of this document whose mask[i] is true, so mask
     * needs at least getPageCount() entries. Overlay pages are used in turn and repeat when masked
     * pages outnumber them. Each overlay page's resources are renamed with a time-based prefix and
     * merged into the target page, and only link annotations are carried over. An opacity below
     * 255 draws the stamp through a transparency graphics state, and underlay puts the stamp first
     * in Contents so it is drawn beneath the page.
     */
    public void writeOverlay(OutputStream target, PdfDocument overlay, boolean[] mask, int opacity, boolean underlay, String ownerPassword, int permissions) throws IOException {

        if(overlay == null) {
            throw new IOException("Runtime Error: a document to overlay is missing");
        }
        PdfOutput.WriteState state = null;
        // Either the trailer's first /ID string or a new MD5 digest; it feeds the encrypter and
        // both halves of the trailer /ID.
        byte[] docId = getDocumentId();
        PdfDictionary encrypt = null;

        boolean useHighGrade = true;
            // Encryption is set up when an owner password or permissions other than -1 (not set)
            // are given.
            if(ownerPassword != null || permissions != -1) {
                // With useHighGrade set, the encrypter gets version 2 and a 128-bit key; otherwise
                // it gets version 1 and 40 bits.
                int version = 2;
                int keyLength = 128;
                if(useHighGrade == false) {
                    version = 1;
                    keyLength = 40;
                }
                encrypt = new PdfDictionary2(objects);
                objects.addObject(encrypt);
                objects.encrypter = new PdfOutput.Encrypter(encrypt, docId, ownerPassword, permissions, version, keyLength);
            }

        // ModDate is refreshed on every write, CreationDate only when modified is set.
        setModDate();
        if(modified) {
            setCreationDate();
        }

        String prefix = "";
        // Prefix for the overlay's renamed resources and graphics state names: a clock reading of
        // 1000 gives "1500-", so font /F1 becomes /1500-F1 and cannot collide with the target
        // page's own /F1.
        String prefixPaged = (System.currentTimeMillis() + 500) + "-";
        boolean overlayUsesLinkObjects = true;
        // The producer entry is overwritten with the product name and the version passed to the
        // constructor.
        setInfoValue("Producer", "PD4ML " + this.productVersion);

        // Counts the bytes written, so each object's write can record its start in offsets, whose
        // sorted key order becomes the order of the xref lines.
        CountingOutputStream cos = new CountingOutputStream(target);
        HashMap offsets = new HashMap();

        try {
            // The header line carries the version from readHeader, or 1.5 by default, and is
            // followed by a comment line holding the bytes of binaryMark.
            byte[] versionHeader = ("%PDF-" + getVersion() + "\n%").getBytes("ISO8859_1");
            byte[] binaryMark = new byte[] {
                (byte)0xC7, (byte)0xE5, (byte)0xF4, (byte)0xE5, (byte)0xF0, '\n' };
            cos.write(versionHeader, 0, versionHeader.length);
            cos.write(binaryMark, 0, binaryMark.length);
        } catch (UnsupportedEncodingException ignore) {}

        // resnums collects the numbering done by collectReferences and by the assignNumbers calls
        // below, and is passed to both documents' assignObjectNumbers, so both tables are numbered
        // against one map. reserved holds every resource object of this document's pages; only
        // when it is non-empty does the overlay map its pages' resource references against it.
        HashMap resnums = new HashMap();
        HashSet reserved = getReferencedObjects();
        if(reserved.size() > 0) {
            overlay.collectReferences(reserved, resnums);
        }
        // If this catalog has no URI base but the overlay does, the overlay's is taken: the whole
        // /URI dictionary when this catalog has none, otherwise just its /Base. Failures here are
        // logged and do not stop the write.
        try {
            PdfDictionary catalogOwner = getRoot();
            PdfDictionary catalogOverlay = overlay.getRoot();
            PdfDictionary ownerURI = (PdfDictionary) catalogOwner.get("URI");
            PdfDictionary overlayURI = (PdfDictionary) catalogOverlay.get("URI");
            PdfString ownerBase = null;
            PdfString overlayBase = null;
            if(ownerURI != null) {
                ownerBase = (PdfString) ownerURI.get("Base");
            }
            if(overlayURI != null) {
                overlayBase = (PdfString) overlayURI.get("Base");
                if(ownerBase == null && overlayBase != null) {
                    if(ownerURI == null) {
                        catalogOwner.put("URI", overlayURI);
                    } else {
                        ownerURI.put("Base", overlayBase);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            PdfLogger.log("Cannot get number of pages of merged document");
        }
        try {
            // The per-page arrays below are indexed by overlay page number.
            int countInside = overlay.getPageCount();

            // index this document's pages
            if(this.pages == null) {
                this.getPageCount();
            }
            PdfDictionary2 resources[] = new PdfDictionary2[countInside];
            PdfDictionary2 fonts[] = new PdfDictionary2[countInside];
            PdfDictionary2 xobjects[] = new PdfDictionary2[countInside];
            PdfDictionary2 extgstates[] = new PdfDictionary2[countInside];
            PdfDictionary2 patterns[] = new PdfDictionary2[countInside];
            PdfDictionary2 colorspaces[] = new PdfDictionary2[countInside];
            PdfArray annotations[] = new PdfArray[countInside];
            String contentInside[] = new String[countInside];
            PdfRawStream contentStreamInside[] = new PdfRawStream[countInside];
            PdfReference contentReferenceInside[] = new PdfReference[countInside];

            // i) collecting new data
            for (int i = 0; i < countInside; i++) {
                // A missing overlay page ends the stamp with an IOException, after the header has
                // been written but before any object is.
                Page insidePage = overlay.getPage(i);
                if(insidePage == null) {
                    throw new IOException("Runtime Error: overlay data structure is inconsistent");
                }
                // An overlay page without Resources gets an empty dictionary, so the graphics
                // states and renamed entries below have somewhere to go.
                resources[i] = (PdfDictionary2) insidePage.getRaw("Resources");
                    if(resources[i] != null) {
                        fonts[i] = (PdfDictionary2) resources[i].getRaw("Font");
                        xobjects[i] = (PdfDictionary2) resources[i].getRaw("XObject");
                        extgstates[i] = (PdfDictionary2) resources[i].getRaw("ExtGState");
                        patterns[i] = (PdfDictionary2) resources[i].getRaw("Pattern");
                        colorspaces[i] = (PdfDictionary2) resources[i].getRaw("ColorSpace");
                    } else {
                        resources[i] = new PdfDictionary2(overlay.objects);
                        insidePage.put("Resources", resources[i]);
                    }
                annotations[i] = (PdfArray) insidePage.get("Annots");
                String content = insidePage.getContents();

                String innerName = "";
                String outerName = "";
                // Below full opacity the stamp is bracketed by two graphics states, one setting
                // stroke and fill alpha to opacity/255 (128 gives about 0.502) and one restoring
                // 1.0; the overlay page is also marked as a transparency group.
                if(opacity < 255) {
                    if(extgstates[i] == null) {
                        extgstates[i] = new PdfDictionary2(overlay.objects);
                        resources[i].put("ExtGState", extgstates[i]);
                    }
                    PdfDictionary2 groupEntry = (PdfDictionary2) insidePage.get("Group");
                    if(groupEntry == null) {
                        groupEntry = new PdfDictionary2(overlay.objects);
                        groupEntry.put("Type", new PdfName("Group"));
                        groupEntry.put("CS", new PdfName("DeviceRGB"));
                        insidePage.put("Group", groupEntry);
                    }
                    groupEntry.put("I", new PdfBoolean(false));
                    groupEntry.put("K", new PdfBoolean(false));
                    groupEntry.put("S", new PdfName("Transparency"));
                    PdfDictionary2 innerEntry = new PdfDictionary2(overlay.objects);
                    PdfFloat factor = new PdfFloat(opacity / 255f);
                    innerEntry.put("CA", factor);
                    innerEntry.put("ca", factor);
                    overlay.objects.addObject(innerEntry);
                    // Each new object is added to the overlay table and its reference passed
                    // through assignNumbers with resnums, so it is written among the overlay's
                    // objects.
                    PdfReference innerRef = new PdfReference(innerEntry.entry, overlay.objects);
                    innerRef.assignNumbers(resnums);
                    PdfDictionary2 outerEntry = new PdfDictionary2(overlay.objects);
                    factor = new PdfFloat(1.0f);
                    outerEntry.put("CA", factor);
                    outerEntry.put("ca", factor);
                    overlay.objects.addObject(outerEntry);
                    PdfReference outerRef = new PdfReference(outerEntry.entry, overlay.objects);
                    outerRef.assignNumbers(resnums);

                    innerName = "Overlay-Set";
                    outerName = "Overlay-Reset";
                    extgstates[i].put(innerName, innerRef);
                    extgstates[i].put(outerName, outerRef);
                    // The names written into the content already carry prefixPaged, matching the
                    // keys that rewriteResources gives the ExtGState entries below.
                    innerName = "/" + prefixPaged + innerName;
                    outerName = "/" + prefixPaged + outerName;
                    // The resulting content sets the stamp alpha, draws the original content, then
                    // restores full alpha.
                    content = innerName + " gs\n" + content + "\n" + outerName + " gs\n";
                }

                // A new stream replaces the page's Contents; its data is filled in at the end of
                // this iteration, once every resource name in content has been rewritten.
                PdfRawStream contentStream = new PdfRawStream(overlay.objects, true);
                overlay.objects.addObject(contentStream);
                PdfReference contentRef = new PdfReference(contentStream.entry, overlay.objects);
                contentRef.assignNumbers(resnums);
                // slot in the inner Contents
                insidePage.put("Contents", contentRef);
                contentStreamInside[i] = contentStream;
                contentReferenceInside[i] = contentRef;
                contentInside[i] = content;

                // Fonts, XObjects, graphics states and patterns are each copied into a new
                // dictionary under prefixed keys, and content is renamed to match; color spaces
                // keep their names.
                if(fonts[i] != null) {
                    PdfDictionary2 newFonts = new PdfDictionary2(overlay.objects);
                    content = rewriteResources(prefixPaged, resnums, fonts[i], content, newFonts);
                    resources[i].put("Font", newFonts);
                    fonts[i] = newFonts;
                }
                if(xobjects[i] != null) {
                    PdfDictionary2 newXobjects = new PdfDictionary2(overlay.objects);
                    content = rewriteResources(prefixPaged, resnums, xobjects[i], content, newXobjects);
                    resources[i].put("XObject", newXobjects);
                    xobjects[i] = newXobjects;
                }
                if(extgstates[i] != null) {
                    PdfDictionary2 newExgstates = new PdfDictionary2(overlay.objects);
                    content = rewriteResources(prefixPaged, resnums, extgstates[i], content, newExgstates);
                    resources[i].put("ExtGState", newExgstates);
                    extgstates[i] = newExgstates;
                }
                if(patterns[i] != null) {
                    PdfDictionary2 newPatterns = new PdfDictionary2(overlay.objects);
                    content = rewriteResources(prefixPaged, resnums, patterns[i], content, newPatterns);
                    resources[i].put("Pattern", newPatterns);
                    patterns[i] = newPatterns;
                }
                // Only entries that are references to dictionaries whose /Subtype prints as /Link
                // survive; direct annotation dictionaries and other subtypes are dropped.
                if(annotations[i] != null) {
                    // keep only the link annotations
                    PdfArray linkText = new PdfArray(overlay.objects);
                    ListIterator li = annotations[i].items.listIterator(0);
                    while(li.hasNext()) {
                        PdfItem item = (PdfItem) li.next();
                        int type = item.getType();
                        if(type == 2) { // REFERENCE
                            PdfReference ref = (PdfReference) item;
                            PdfObject refObject = (PdfObject) overlay.objects.resolve(ref);
                            int t = refObject.getType();
                            if(t == 10) { // DICTIONARY
                                PdfDictionary dict = (PdfDictionary2) refObject;
                                PdfObject subtype = dict.get("Subtype");
                                if(subtype != null && "/Link".equals(subtype.toString())) {
                                    linkText.add(item);
                                }
                            }
                        }
                    }
                    linkText.assignNumbers(resnums);
                    insidePage.put("Annots", linkText);
                    annotations[i] = linkText;
                }
                // ISO-8859-1 turns each char of the content text back into one byte.
                contentStream.data = content.getBytes("ISO8859_1");
            }
            // cj counts the masked pages so far and picks overlay page j = cj % countInside; with
            // 2 overlay pages, masked pages get overlay pages 0, 1, 0, 1.
            int cj = 0;
            for (int i = 0; i < getPageCount(); i++) {
                if(mask[i] == true) {
                    int j = cj % countInside;
                    Page page = getPage(i);
                    PdfDictionary2 thisResources = (PdfDictionary2) page.getRaw("Resources");
                    if(thisResources == null) {
                        thisResources = new PdfDictionary2(objects);
                        page.put("Resources", thisResources);
                    }
                    // Each non-empty renamed resource dictionary is merged into the target page's
                    // dictionary of the same kind, which is created if absent; color spaces are
                    // merged with the second argument false, the others with true.
                    if(fonts[j] != null && !fonts[j].isEmpty()) {
                        PdfDictionary2 embeddedFonts = (PdfDictionary2) thisResources.getRaw("Font");
                        if(embeddedFonts == null) {
                            embeddedFonts = new PdfDictionary2(objects);
                            thisResources.put("Font", embeddedFonts);
                        }
                        embeddedFonts.mergeResources(fonts[j], true);
                    }
                    if(xobjects[j] != null && !xobjects[j].isEmpty()) {
                        PdfDictionary2 embeddedXobjects = (PdfDictionary2) thisResources.getRaw("XObject");
                        if(embeddedXobjects == null) {
                            embeddedXobjects = new PdfDictionary2(objects);
                            thisResources.put("XObject", embeddedXobjects);
                        }
                        embeddedXobjects.mergeResources(xobjects[j], true);
                    }
                    if(extgstates[j] != null &&
                            !extgstates[j].isEmpty()) {
                        PdfDictionary2 embeddedExtgstates = (PdfDictionary2) thisResources.getRaw("ExtGState");
                        if(embeddedExtgstates == null) {
                            embeddedExtgstates = new PdfDictionary2(objects);
                            thisResources.put("ExtGState", embeddedExtgstates);
                        }
                        embeddedExtgstates.mergeResources(extgstates[j], true);
                    }
                    if(patterns[j] != null &&
                            !patterns[j].isEmpty()) {
                        PdfDictionary2 embeddedPatterns = (PdfDictionary2) thisResources.getRaw("Pattern");
                        if(embeddedPatterns == null) {
                            embeddedPatterns = new PdfDictionary2(objects);
                            thisResources.put("Pattern", embeddedPatterns);
                        }
                        embeddedPatterns.mergeResources(patterns[j], true);
                    }
                    if(colorspaces[j] != null && !colorspaces[j].isEmpty()) {
                        PdfDictionary2 embeddedColorspaces = (PdfDictionary2) thisResources.getRaw("ColorSpace");
                        if(embeddedColorspaces == null) {
                            embeddedColorspaces = new PdfDictionary2(objects);
                            thisResources.put("ColorSpace", embeddedColorspaces);
                        }
                        embeddedColorspaces.mergeResources(colorspaces[j], false);
                    }
                    if(annotations[j] != null && annotations[j].size() > 0) {
                        PdfArray embeddedAnnotations = (PdfArray) page.get("Annots");
                        if(embeddedAnnotations == null) {
                            embeddedAnnotations = new PdfArray(objects);
                            page.put("Annots", embeddedAnnotations);
                        }
                        // The overlay's link references are added one by one to the target page's
                        // Annots.
                        embeddedAnnotations.addAll(annotations[j]);
                    }
                    // The target page also becomes a transparency group, and a new group
                    // dictionary for it is created in the overlay's table.
                    if(opacity < 255) {
                        PdfDictionary2 groupEntry = (PdfDictionary2) page.get("Group");
                        if(groupEntry == null) {
                            groupEntry = new PdfDictionary2(overlay.objects);
                            groupEntry.put("Type", new PdfName("Group"));
                            groupEntry.put("CS", new PdfName("DeviceRGB"));
                            page.put("Group", groupEntry);
                        }
                        groupEntry.put("I", new PdfBoolean(false));
                        groupEntry.put("K", new PdfBoolean(false));
                        groupEntry.put("S", new PdfName("Transparency"));
                    }
                    // Contents may be absent, a direct array or a reference; in each case the
                    // stamp reference ends up added to an array.
                    PdfObject slot = page.get("Contents");
                    // A masked page without Contents gets a new empty array to hold the overlay
                    // content.
                    if(slot == null) {
                        PdfArray newSlot = new PdfArray(objects);
                        page.put("Contents", newSlot);
                        slot = newSlot;
                    }
                    switch(slot.getType()) {
                        case 2: // contents given by reference: a stream (11) is wrapped into an array, an array (9) is used directly
                            // getRaw gives the referenced object. A single stream is replaced on
                            // the page by a new array holding the old reference, so the stamp can
                            // be added beside it.
                            PdfObject stumb = page.getRaw("Contents");
                            if(stumb.getType() == 11) {
                                PdfArray newSlot = new PdfArray(stumb.table);
                                newSlot.add(slot);
                                page.put("Contents", newSlot);
                                slot = newSlot;
                            }
                            if(stumb.getType() == 9) {
                                slot = stumb;
                            }
                        break;
                        default:
                        break;
                    }
                    // The position in the Contents array sets drawing order: first means beneath
                    // the page's own content, last means on top of it.
                    if(underlay) {
                        ((PdfArray) slot).insert(0, contentReferenceInside[j]);
                    } else {
                        ((PdfArray) slot).add(contentReferenceInside[j]);
                    }
                    cj++;
                }
            }
        } catch (PdfException e) {
            // Any failure while stamping ends the method with an IOException, without writing
            // objects, xref or trailer.
            throw new IOException(e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage(), e);
        }
        // This document is numbered from 1, including its catalog and info. The overlay continues
        // from the next free number with merging false, which skips its catalog, info and any
        // /Catalog dictionary, matching the overlay catalog not being written.
        overlay.assignObjectNumbers(assignObjectNumbers(1, resnums, true), resnums, false);
        // Prepends a clip path to each page of this document before its objects are written.
        resetPages();
        // write this document's objects
        TreeMap sorted = new TreeMap(objects.entries);
        for(Iterator i = sorted.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            XrefEntry re = (XrefEntry) entry.getValue();
            if(!re.inUse) continue;
            PdfObject obj = (PdfObject) objects.resolve(re, false);
            // prefix is empty, so this document's destination names stay as they are.
            prefixLinkDests(prefix, obj, overlayUsesLinkObjects);
            obj.write(cos, this, offsets, state);
        }
        // write the overlay's objects
        overlay.objects.encrypter = objects.encrypter;
        overlay.catalog.entry.inUse = false; // the overlay catalog is not written
        sorted = new TreeMap(overlay.objects.entries);
        for(Iterator i = sorted.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            XrefEntry re = (XrefEntry) entry.getValue();
            if(!re.inUse) continue;
            PdfObject obj = (PdfObject) overlay.objects.resolve(re, false);
            obj.write(cos, overlay, offsets, state);
        }

        // The encryption dictionary is written last with the encrypter cleared, so its own strings
        // are not encrypted.
        if(encrypt != null) {
            objects.encrypter = null;
            encrypt.write(cos, this, offsets, null);
        }

        // The byte offset of the xref keyword, repeated after startxref in the trailer.
        long xrefOffset = cos.getCount();
        // One subsection from object 0 with offsets.size()+1 lines. The lines are written in key
        // order without object numbers, so the written objects must be numbered 1 to
        // offsets.size() without gaps.
        cos.write(("xref\n0 " + (offsets.size() + 1) + "\n").getBytes());
        cos.write("0000000000 65535 f \n".getBytes());

        sorted = new TreeMap(offsets);
        for(Iterator i = sorted.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            Long position = (Long) entry.getValue();
            // Offsets are zero-padded to ten digits: 1234 has length 4, so "000000" is written
            // before it, giving 0000001234.
            int len = position.toString().length();
            if(len < 10) {
                cos.write(("0000000000".substring(len)).getBytes());
            }
            String segment = position.toString() + " 00000 n \n";
            byte[] b = segment.getBytes();
            cos.write(b);
        }
        StringBuffer trailerString = new StringBuffer();
        // /Size counts object 0, the same figure as the xref subsection.
        trailerString.append("trailer\n")
            .append("<<\n")
            .append("/Info ").append(info.entry.toString()).append(" R\n")
            .append("/Root ").append(catalog.entry.toString()).append(" R\n")
            .append("/Size ").append(offsets.size() + 1).append("\n");
        if(encrypt != null) {
            trailerString.append("/Encrypt ").append(encrypt.entry.toString()).append(" R\n");
        }
        // Both /ID halves are the same docId bytes written in hex.
        trailerString.append("/ID [")
            .append('<').append(PdfLogger.toHex(docId)).append('>')
            .append('<').append(PdfLogger.toHex(docId)).append('>')
            .append("]\n");
        trailerString.append(">>\n")
            .append("startxref\n")
            .append(xrefOffset).append('\n')
            .append("%%EOF\n");

        cos.write(trailerString.toString().getBytes());
        cos.flush();
    }

    /**
     * Copies every entry of resorg into resnew under prefix plus key, and renames each /key in
     * content to /prefix-plus-key through PdfStreams.replaceName. With prefix "1500-", key F1
     * becomes 1500-F1 and "/F1 12 Tf" becomes "/1500-F1 12 Tf". resorg itself is left unchanged,
     * and the rewritten content is returned.
     */
    private String rewriteResources(String prefix, HashMap resnums, PdfDictionary2 resorg, String content, PdfDictionary2 resnew) throws IOException {
        Iterator it = resorg.entries.keySet().iterator();
        while(it.hasNext()) {
            Object key = it.next();
            Object value = resorg.entries.get(key);
            resnew.put(prefix + key.toString(), (PdfItem) value);
            content = PdfStreams.replaceName(content, "/" + key.toString(), "/" + prefix + key.toString());
        }
        // number the renamed resources
        resnew.assignNumbers(resnums);
        return content;
    }

    /**
     * Writes this document. When overlay is non-null, it writes the overlay's pages placed before
     * this document's pages, or appended after them when underlay is set, and merges the outlines,
     * named destinations and URI base. With a null overlay, it writes this document alone.
     */
    public void writeMerged(OutputStream target, PdfDocument overlay, boolean underlay, String ownerPassword, int permissions) throws IOException {

        PdfOutput.WriteState state = null;
        // Set up as in writeOverlay: the document id, plus an encrypter only when an owner
        // password is given or permissions is not -1.
        byte[] docId = getDocumentId();
        PdfDictionary encrypt = null;

        boolean useHighGrade = true;
            if(ownerPassword != null || permissions != -1) {
                int version = 2;
                int keyLength = 128;
                if(useHighGrade == false) {
                    version = 1;
                    keyLength = 40;
                }
                encrypt = new PdfDictionary2(objects);
                objects.addObject(encrypt);
                objects.encrypter = new PdfOutput.Encrypter(encrypt, docId, ownerPassword, permissions, version, keyLength);
            }

        setModDate();
        if(modified) {
            setCreationDate();
        }

        String prefix = "";
        String prefixPaged = (System.currentTimeMillis() + 500) + "-";
        boolean overlayUsesLinkObjects = true;
        setInfoValue("Producer", "PD4ML " + this.productVersion);

        CountingOutputStream cos = new CountingOutputStream(target);
        HashMap offsets = new HashMap();

        try {
            byte[] versionHeader = ("%PDF-" + getVersion() + "\n%").getBytes("ISO8859_1");
            byte[] binaryMark = new byte[] {
                (byte)0xC7, (byte)0xE5, (byte)0xF4, (byte)0xE5, (byte)0xF0, '\n' };
            cos.write(versionHeader, 0, versionHeader.length);
            cos.write(binaryMark, 0, binaryMark.length);
        } catch (UnsupportedEncodingException ignore) {}

        HashMap resnums = new HashMap();
        // Merging edits both documents' catalogs and page trees before numbering: the URI base,
        // the page Kids and Count, then outlines and named destinations.
        if(overlay != null) {
            HashSet reserved = getReferencedObjects();
            if(reserved.size() > 0) {
                overlay.collectReferences(reserved, resnums);
            }
            try {
                PdfDictionary catalogOwner = getRoot();
                PdfDictionary catalogOverlay = overlay.getRoot();

                PdfDictionary ownerURI = (PdfDictionary) catalogOwner.get("URI");
                PdfDictionary overlayURI = (PdfDictionary) catalogOverlay.get("URI");
                PdfString ownerBase = null;
                PdfString overlayBase = null;
                if(ownerURI != null) {
                    ownerBase = (PdfString) ownerURI.get("Base");
                }
                if(overlayURI != null) {
                    overlayBase = (PdfString) overlayURI.get("Base");
                    if(ownerBase == null && overlayBase != null) {
                        if(ownerURI == null) {
                            catalogOwner.put("URI", overlayURI);
                        } else {
                            ownerURI.put("Base", overlayBase);
                        }
                    }
                }
                PdfReference ownRoot = null;

                // mergeKids joins the overlay's page tree reference to this root's Kids, with
                // underlay choosing the side. Count becomes the sum of both page counts, both read
                // before the merge, so 3 and 2 give 5.
                PdfReference refOwner = (PdfReference) catalogOwner.get("Pages");
                if(refOwner != null) {
                    PdfDictionary pnodeOwner = (PdfDictionary) objects.resolve((PdfItem) refOwner);
                    if(pnodeOwner != null) {
                        PdfArray karr = (PdfArray) pnodeOwner.get("Kids");
                        PdfReference refOuter = (PdfReference) catalogOverlay.get("Pages");
                        if(refOuter != null) {
                            int countOwner = getPageCount();
                            int countOuter = overlay.getPageCount();
                            karr.mergeKids(refOuter, refOwner, overlay, underlay);
                            pnodeOwner.put("Count", new PdfInteger(countOwner + countOuter));
                        }
                    }
                }
                // The result tells prefixLinkDests whether destination strings need a prefix; it
                // turns false only when both documents had /Dests trees and the overlay's names
                // were copied over.
                overlayUsesLinkObjects = mergeCatalogs(overlay, underlay, prefix, prefixPaged, overlayUsesLinkObjects);
            } catch (Exception e) {
                e.printStackTrace();
                PdfLogger.log("Cannot get number of pages of merged document");
            }
        }

        // 0) assign object numbers
        int nextNumber = 1;
        // This document takes numbers from 1 and the overlay continues after them, so 40 new
        // entries here start the overlay at 41. Both calls pass merging true, so both catalogs and
        // info dictionaries are numbered.
        nextNumber = assignObjectNumbers(nextNumber, resnums, true);
        if(overlay != null) {
            overlay.assignObjectNumbers(nextNumber, resnums, true);
            overlay.resetPages();
        }

        // Without underlay the overlay's objects come before this document's in the file; with
        // underlay they come after.
        if(overlay != null && !underlay) {
            overlay.objects.encrypter = objects.encrypter; // share the encrypter
            TreeMap sorted = new TreeMap(overlay.objects.entries);
            for(Iterator i = sorted.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                XrefEntry re = (XrefEntry) entry.getValue();
                if(re.inUse && re.table == overlay.objects) { // only entries owned by the overlay's table
                    PdfObject obj = (PdfObject) overlay.objects.resolve(re, false);
                    // Overlay links get prefixPaged, the same prefix passed to collectNames for
                    // the overlay's destination names, so the two still match.
                    prefixLinkDests(prefixPaged, obj, overlayUsesLinkObjects);
                    obj.write(cos, overlay, offsets, state);
                }
            }
        }
        resetPages();
        // write this document's objects
        TreeMap sorted = new TreeMap(objects.entries);
        for(Iterator i = sorted.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            XrefEntry re = (XrefEntry) entry.getValue();
            if(!re.inUse) continue;
            PdfObject obj = (PdfObject) objects.resolve(re, false);
            if(obj == null) {
                // an entry without a loaded object is written as an empty dictionary
                obj = new PdfDictionary2(objects);
                obj.entry = re;
            }
            prefixLinkDests(prefix, obj, overlayUsesLinkObjects);
            obj.write(cos, this, offsets, state);
        }

        if(overlay != null && underlay) {
            overlay.objects.encrypter = objects.encrypter;
            sorted = new TreeMap(overlay.objects.entries);
            for(Iterator i = sorted.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                XrefEntry re = (XrefEntry) entry.getValue();
                if(re.inUse && re.table == overlay.objects) { // only entries owned by the overlay's table
                    PdfObject obj = (PdfObject) overlay.objects.resolve(re, false);
                    prefixLinkDests(prefixPaged, obj, overlayUsesLinkObjects);
                    obj.write(cos, overlay, offsets, state);
                }
            }
        }

        // The encryption dictionary, xref and trailer follow, laid out as in writeOverlay.
        if(encrypt != null) {
            objects.encrypter = null;
            encrypt.write(cos, this, offsets, null);
        }

        long xrefOffset = cos.getCount();
        cos.write(("xref\n0 " + (offsets.size() + 1) + "\n").getBytes());
        cos.write("0000000000 65535 f \n".getBytes());

        sorted = new TreeMap(offsets);
        for(Iterator i = sorted.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            Long position = (Long) entry.getValue();
            int len = position.toString().length();
            if(len < 10) {
                cos.write(("0000000000".substring(len)).getBytes());
            }
            String segment = position.toString() + " 00000 n \n";
            byte[] b = segment.getBytes();
            cos.write(b);
        }
        StringBuffer trailerString = new StringBuffer();
        trailerString.append("trailer\n")
            .append("<<\n")
            .append("/Info ").append(info.entry.toString()).append(" R\n")
            .append("/Root ").append(catalog.entry.toString()).append(" R\n")
            .append("/Size ").append(offsets.size() + 1).append("\n");
        if(encrypt != null) {
            trailerString.append("/Encrypt ").append(encrypt.entry.toString()).append(" R\n");
        }
        trailerString.append("/ID [")
            .append('<').append(PdfLogger.toHex(docId)).append('>')
            .append('<').append(PdfLogger.toHex(docId)).append('>')
            .append("]\n");
        trailerString.append(">>\n")
            .append("startxref\n")
            .append(xrefOffset).append('\n')
            .append("%%EOF\n");

        cos.write(trailerString.toString().getBytes());
        cos.flush();
    }

    /**
     * Walks one sibling chain through /Next, and each item's children through /First depth first,
     * adding each /Title on its own line indented two spaces per level; item A with child B and
     * sibling C gives "A\n  B\nC\n". Items without a title add no line, but their children are
     * still visited.
     */
    private String appendOutlines(String text, int level, PdfDictionary node) throws PdfException {
        String indent = "";
        for (int i = 0; i < level; i++) {
            indent += "  ";
        }
        do {
            PdfString title = (PdfString) node.get("Title");
            if(title != null) {
                text += indent + title.getValue() + "\n";
            }
            PdfDictionary child = (PdfDictionary) objects.resolve((PdfItem) node.get("First")); // can be null
            if(child != null) {
                text = appendOutlines(text, level + 1, child);
            }
            node = (PdfDictionary) objects.resolve((PdfItem) node.get("Next"));
        } while (node != null);
        return text;
    }

    /**
     * Returns an empty string when the catalog has no /Outlines or its /First does not resolve.
     */
    public String getOutlineText() throws PdfException {
        String outline = "";
        PdfDictionary catalog = getRoot();
        PdfDictionary outlines = catalog.resolveDict(this, "Outlines");
        if(outlines != null) {
            PdfReference ref = (PdfReference) outlines.get("First");
            PdfDictionary firstNode = (PdfDictionary) objects.resolve((PdfItem) ref);
            if(firstNode != null) {
                outline = appendOutlines(outline, 0, firstNode);
            }
        }
        return outline;
    }

    /**
     * Merges the overlay's outline items and named destinations into this catalog. With
     * outerLeafsFirst, which is underlay in writeMerged, the overlay items go after this
     * document's last item; otherwise they go before its first. The method returns false once
     * destination names have been merged, and otherwise returns overlayUsesLinkObjects unchanged.
     */
    private boolean mergeCatalogs(PdfDocument overlay, boolean outerLeafsFirst, String overlayPrefix, String prefixPaged, boolean overlayUsesLinkObjects) throws PdfException {

        PdfDictionary catalogOwner = getRoot();
        PdfDictionary catalogOverlay = overlay.getRoot();
        PdfDictionary overlayOutlines = null;
        overlayOutlines = catalogOverlay.resolveDict(overlay, "Outlines");
        if(overlayOutlines != null && overlayOutlines.get("First") != null) {
            PdfDictionary ownerOutlines = catalogOwner.resolveDict(this, "Outlines");
            PdfReference ownerRef = null;
            if(ownerOutlines != null && ownerOutlines.get("First") != null) {
                PdfReference ownerFirst;
                PdfReference ownerLast;
                PdfReference overlayFirst;
                PdfReference overlayLast;

                PdfDocument leftDoc = this;

                if(outerLeafsFirst) { // append overlay items after the owner's
                    ownerLast = (PdfReference) ownerOutlines.get("Last");
                    PdfDictionary ownerLastNode = (PdfDictionary) leftDoc.objects.resolve((PdfItem) ownerLast);
                    overlayFirst = (PdfReference) overlayOutlines.get("First");
                    PdfDictionary overlayFirstNode = (PdfDictionary) overlay.objects.resolve((PdfItem) overlayFirst);
                    // The chains are joined by setting Next on the owner's last item and Prev on
                    // the overlay's first; linkOutlines receives the overlay's first item and the
                    // owner's outline reference.
                    ownerLastNode.put("Next", overlayFirst);
                    overlayFirstNode.put("Prev", ownerLast);
                    overlayLast = (PdfReference) overlayOutlines.get("Last");
                    ownerRef = (PdfReference) catalogOwner.get("Outlines");
                    ownerOutlines.linkOutlines(overlayFirstNode, ownerRef, overlay);
                    ownerOutlines.put("Last", overlayLast);

                } else { // put overlay items before the owner's
                    overlayFirst = (PdfReference) overlayOutlines.get("First");
                    PdfDictionary overlayFirstNode = (PdfDictionary) overlay.objects.resolve((PdfItem) overlayFirst);
                    overlayLast = (PdfReference) overlayOutlines.get("Last");
                    PdfDictionary overlayLastNode = (PdfDictionary) overlay.objects.resolve((PdfItem) overlayLast);
                    ownerFirst = (PdfReference) ownerOutlines.get("First");
                    PdfDictionary ownerFirstNode = (PdfDictionary) leftDoc.objects.resolve((PdfItem) ownerFirst);
                    ownerRef = (PdfReference) catalogOwner.get("Outlines");
                    ownerOutlines.linkOutlines(overlayFirstNode, ownerRef, overlay);
                    overlayLastNode.put("Next", ownerFirst);
                    ownerFirstNode.put("Prev", overlayLast);
                    ownerOutlines.put("First", overlayFirst);
                }

                // The counts are added only when both are present, so 4 and 3 give 7; the overlay
                // catalog then drops /Outlines.
                PdfInteger ownerCount = (PdfInteger) ownerOutlines.get("Count");
                PdfInteger overlayCount = (PdfInteger) overlayOutlines.get("Count");
                if(ownerCount != null && overlayCount != null) {
                    ownerCount.value += overlayCount.value;
                }
                catalogOverlay.remove("Outlines");
            } else {
                // When the owner has no outline items, it takes over the overlay's reference.
                catalogOwner.put("Outlines", (PdfReference) catalogOverlay.get("Outlines"));
            }
        }

        PdfDictionary destOverlay = null;
        destOverlay = catalogOverlay.resolveDict(overlay, "Names");
        if(destOverlay != null) {
            PdfDictionary destOwner = catalogOwner.resolveDict(this, "Names");
            PdfArray kidOverlay;
            PdfArray kidOwner;
            PdfArray namesOverlay;
            PdfArray namesOwner;
            // Names are merged only when both documents have /Dests, and otherwise nothing
            // changes. Without a /Names dictionary of its own, this catalog takes the overlay's
            // reference.
            if(destOwner != null) {
                PdfDictionary ownerDests = destOwner.resolveDict(this, "Dests");
                PdfDictionary overlayDests = destOverlay.resolveDict(overlay, "Dests");
                if((ownerDests != null) &&
                   (overlayDests != null)) {
                    kidOwner = (PdfArray) ownerDests.get("Kids");
                    kidOverlay = (PdfArray) overlayDests.get("Kids");
                    namesOwner = (PdfArray) ownerDests.get("Names");
                    namesOverlay = (PdfArray) overlayDests.get("Names");
                    // A Kids tree is flattened into a Names array, which is created if missing and
                    // replaces /Kids; the overlay's names get prefixPaged and this document's get
                    // overlayPrefix.
                    if(kidOwner != null) {
                        if(namesOwner == null) {
                            namesOwner = new PdfArray(objects);
                            ownerDests.put("Names", namesOwner);
                            ownerDests.remove("Kids");
                        }
                        kidOwner.collectNames(this, namesOwner, overlayPrefix);
                        kidOwner = null;
                    }
                    if(kidOverlay != null) {
                        if(namesOverlay == null) {
                            namesOverlay = new PdfArray(objects);
                            overlayDests.put("Names", namesOverlay);
                            overlayDests.remove("Kids");
                        }
                        kidOverlay.collectNames(overlay, namesOverlay, prefixPaged);
                        kidOverlay = null;
                    }
                    overlayUsesLinkObjects = false;
                    // copy the overlay's name/destination pairs
                    for(int i = 0; i < namesOverlay.size(); i += 2) {
                        namesOwner.add(namesOverlay.get(i));
                        namesOwner.add((PdfReference) namesOverlay.get(i + 1));
                    }
                }
            } else { 
                catalogOwner.put("Names", (PdfReference) catalogOverlay.get("Names"));
            }
        }
        return overlayUsesLinkObjects;
    }

    /**
     * Gives each in-use entry without a number the next number with generation 0, and returns the
     * first unused number; nextNumber 1 with five such entries returns 6. With merging, catalog
     * and info first pass through assignNumbers with resnums; without it, catalog, info and any
     * dictionary of /Type /Catalog stay unnumbered.
     */
    private int assignObjectNumbers(int nextNumber, HashMap resnums, boolean merging) throws IOException {
        if(merging) {
            catalog.assignNumbers(resnums);
            info.assignNumbers(resnums);
        }
        for(Iterator entityi = objects.entries.values().iterator(); entityi.hasNext();) {
            PdfItem ref;
            PdfObject objtype;
            XrefEntry item = (XrefEntry) entityi.next();
            // Entries that already have a number keep it.
            if(!item.inUse || (item.number > 0)) {
                continue;
            }
            if(!merging) {
                if((item == catalog.entry) || (item == info.entry)) {
                    continue;
                }
                ref = objects.resolve(item, false);
                if(ref.getType() == 10) { // DICTIONARY
                    objtype = ((PdfDictionary2) ref).get("Type");
                    if((objtype != null) && "/Catalog".equals(objtype.toString())) {
                        continue;
                    }
                }
            }
            item.assignNumber(nextNumber++, 0);
        }
        return nextNumber;
    }

    /**
     * When link objects are not used, adds overlayPrefix in front of a string /Dest and, for a
     * /Link annotation, in front of a string /D in its /A action; "chap1" with prefix "1500-"
     * becomes "1500-chap1". Destinations given as arrays or names are left alone.
     */
    private void prefixLinkDests(String overlayPrefix, PdfObject obj, boolean overlayUsesLinkObjects) {
        if(overlayUsesLinkObjects == false && obj instanceof PdfDictionary) {
            PdfDictionary dict = (PdfDictionary) obj;
            PdfObject destEntry = dict.get("Dest");
            if(destEntry instanceof PdfString) {
                PdfString newDest = new PdfString(overlayPrefix + ((PdfString) destEntry).getValue());
                dict.put("Dest", newDest);
            }
            PdfName typeEntry = (PdfName) dict.get("Subtype");
            if((typeEntry != null) && "Link".equals(typeEntry.getName())) {
                PdfObject action = dict.get("A");
                if(action instanceof PdfDictionary) {
                    destEntry = ((PdfDictionary) action).get("D");
                    if(destEntry instanceof PdfString) {
                        PdfString newDest = new PdfString(overlayPrefix + ((PdfString) destEntry).getValue());
                        ((PdfDictionary) action).put("D", newDest);
                    }
                }
            }
        }
    }

    /**
     * Returns the /P value of the encryption dictionary, or -1 when there is no encryption
     * dictionary or no /P.
     */
    public int getPermissions() {
        if(encrypt != null) {
            PdfInteger permissions = (PdfInteger) encrypt.get("P");
            if(permissions != null) {
                return permissions.value;
            }
        }
        return -1;
    }

    /**
     * Returns null for a missing key; a value that is present must be a string object.
     */
    public String getInfoValue(String key) {
        if(!info.containsKey(key)) {
            return null;
        }
        return ((PdfString) info.get(key)).getValue();
    }

    public void setInfoValue(String key, String value) {
        info.put(key, new PdfString(value));
    }

    public String getVersion() {
        return version;
    }

    /**
     * Both dates use PdfLogger.formatDate(false) and replace any earlier value.
     */
    public void setModDate() {
        info.put("ModDate", new PdfString(PdfLogger.formatDate(false)));
    }

    public void setCreationDate() {
        info.put("CreationDate", new PdfString(PdfLogger.formatDate(false)));
    }

    /**
     * Reads up to bytes characters from the current position, clipped at limit, and searches them
     * for target (its last occurrence when last is set). On a match the position moves to it, so a
     * match at index 20 from position 100 leaves 120; without one the position is back where it
     * started.
     */
    private boolean scanFor(ByteStream input, String target, int bytes, boolean last) {
        int savePos = input.position;
        int limit = input.limit;
        String test = "";
        if(input.position + bytes > limit) {
            bytes = limit - input.position;
        }
        for(int i = 0; i < bytes; i++) {
            test += (char) input.read();
        }
        input.position = savePos;
        int pos = last ? test.lastIndexOf(target) : test.indexOf(target);
        if(pos == -1) {
            return false;
        }
        input.position += pos;
        return true;
    }

    /**
     * Returns the startxref offset, or 0 when the keyword is not found or its number does not
     * parse.
     */
    public int findStartXref() {
        // scan trailer for 'startxref' and then integer
        int startxref = 0;
        if(xrefStream != null) {
            // XREF STREAM
            input.reset();
            boolean found = scanFor(input, "endobj", 1024, false);
            // The result is the offset just past the first "endobj" in the first 1024 bytes, 6
            // being that keyword's length.
            if(found) {
                startxref = input.position + 6; // "endobj".length
            }
        }
        else {
            // TABLE
            int bytes = 1024;
            boolean found = false;
            int position = input.limit;
            // Windows of 1024 bytes are searched from the end backwards, each starting 1015 bytes
            // earlier, so neighbouring windows overlap by the keyword's 9 bytes and a keyword
            // split between them is still found. With limit 5000 the searches start at 3985, then
            // 2970, and the last occurrence in a window is taken.
            while(!found && (position > 0)) {
                position -= bytes - "startxref".length();
                if(position < 0) {
                    position = 0;
                }
                input.position = position;
                found = scanFor(input, "startxref", bytes, true);
            }
            if(found) {
                input.skip(9); // "startxref".length
                int c;
                do {
                    c = input.read();
                }while (PdfLexer.isWhitespace(c));
                String digits = "";
                // The offset is read up to the first character outside the range from space to
                // '9'; text that does not parse as a decimal integer gives 0.
                while ((c >= 32) && (c <= '9')) {
                    digits += (char) c;
                    c = input.read();
                }
                try {
                    startxref = Integer.parseInt(digits, 10);
                } catch (Exception e) {
                    // ignore
                    startxref = 0;
                }
            }
        }
        return startxref;
    }

    /**
     * Finds "%PDF-" within the first 1024 bytes and takes the characters after it, up to the first
     * one at or below space, as version, so "%PDF-1.7\n" gives "1.7". At most 12 characters are
     * read, so the version is at most 7 long. Without a header the version stays unchanged.
     */
    public void readHeader() {
        input.reset();
        boolean found = scanFor(input, "%PDF-", 1024, false);
        if(!found) return;

        input.markStart();

        int maxlen = 12;
        int c;
        String rev = "";
        while(((c = input.read()) > 32) && (rev.length() < maxlen)) {
            rev += (char) c;
        }
        version = rev.substring(5);

    }

    /**
     * Wraps the offset in a PdfInteger for the table's pending offsets.
     */
    public void addIntegerObject(int startXref) {
        PdfObject num = new PdfInteger(startXref); // startxref offset as the first pending offset
        objects.addPendingOffset((PdfInteger) num);
    }

    public int getXrefSize() {
        return objects.xrefSize;
    }

    /**
     * Resolves an /Info reference; a missing or direct /Info gives a new empty dictionary instead.
     * When the result is not a dictionary, the failure is logged and null is returned.
     */
    public PdfDictionary getInfoDict() {
        try {
            PdfItem infoRef = objects.trailer.get("Info");
            if(infoRef!=null && infoRef.getType()==2){ // REFERENCE
                try {
                    infoRef = objects.resolve(infoRef);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                infoRef = new PdfDictionary2(objects);
            }
            return (PdfDictionary) infoRef;
        } catch (Exception e) {
            e.printStackTrace();
            PdfLogger.log("The document information dictionary is invalid.");
        }
        return null;
    }

    /**
     * A missing /Root, or a result that is not a dictionary, is logged and gives null rather than
     * an exception.
     */
    public PdfDictionary getRoot() {
        try {
            PdfItem root = objects.trailer.get("Root");
            if(root == null) {
                throw new PdfException("Cannot read root object");
            }
            if(root.getType() == 2) { // REFERENCE
                try {
                    root = objects.resolve(root);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return (PdfDictionary) root;
        } catch (Exception e) {
            e.printStackTrace();
            PdfLogger.log("The document root is invalid.");
        }
        return null;
    }

    /**
     * Returns the dictionary loadFrom cached if there is one, otherwise resolves the trailer's
     * /Encrypt; gives null when there is none or on failure.
     */
    public PdfDictionary getEncryptDict() {
        if(encrypt != null) {
            return encrypt;
        }
        PdfReference ref;
        try {
            ref = (PdfReference) objects.trailer.get("Encrypt");
            return ref == null ? null : (PdfDictionary) objects.resolve((PdfItem) ref);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PdfLogger.log("Cannot get document encrypt");
        return null;
    }

    /**
     * An /ID array gives its first string's bytes, and a single string gives its own bytes.
     * Otherwise the id is the 16-byte MD5 digest of the pd4ml.document.id system property or, when
     * that is unset or empty, of the free heap, a fixed digit string and the current time. Returns
     * null if no MD5 digest is available.
     */
    public byte[] getDocumentId() {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }
        PdfObject in = objects.trailer.get("ID");
        byte[] documentId;
        if(in != null) {
            PdfString id;
            if(in.getType() == 9) { // ARRAY
                id = (PdfString)((PdfArray) in).get(0);
            } else {
                id = (PdfString)in;
            }
            documentId = id.getBytes();
        } else {
            String correlation = null;
            try {
                correlation = System.getProperty("pd4ml.document.id");
            } catch(Throwable t){}
            if(correlation == null || correlation.length() == 0) {
                long thisMoment = System.currentTimeMillis();
                long heap = Runtime.getRuntime().freeMemory();
                correlation = heap + "320202" + thisMoment;
            }
            documentId = md5.digest(correlation.getBytes());
        }
        return documentId; // in case of encryption, this id is used for key
    }

    /**
     * Zero-based, and null for a negative number; getPageCount is called first when the list is
     * not built yet.
     */
    public Page getPage(int number) {
        if(number < 0) {
            return null;
        }
        if(pages == null && number > getPageCount()) {
            return null;
        }
        return (Page) pages.get(number);
    }

    public String getPageContent(int number) throws PdfException {
        Page page = getPage(number);
        if(page == null) {
            return null;
        }
        return page.getContents();
    }

    /**
     * Builds the page list once from the Kids of the root /Pages node: /Page kids are added
     * directly, /Pages kids through getPages. On any failure the count is 0 and the list keeps
     * whatever was built, so later calls return that size without retrying.
     */
    public int getPageCount() {
        if(pages == null) {
            pages = new ArrayList();
            try {
                PdfDictionary catalog = getRoot();
                PdfReference ref = (PdfReference) catalog.get("Pages");
                if(ref == null) {
                    return 0;
                }
                PdfDictionary pagesNode = (PdfDictionary) objects.resolve((PdfItem) ref);
                if(pagesNode == null) {
                    return 0;
                }
                PdfArray kids = (PdfArray) pagesNode.get("Kids");
                if(kids == null) {
                    return 0;
                }
                for(int i = 0; i < kids.size(); i++) {
                    PdfReference kref = (PdfReference) kids.get(i);
                    PdfDictionary kid = (PdfDictionary) objects.resolve((PdfItem) kref);
                    PdfObject t = kid.get("Type");
                    if(t != null && "/Page".equals(t.toString())) {
                        pages.add(kid);
                    }
                    if(t != null && "/Pages".equals(t.toString())) {
                        pages.addAll(kid.getPages());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PdfLogger.log("Cannot index PDF document pages");
                return 0;
            }
        }
        return pages.size();
    }

    /**
     * Prepends a clip path to each page's content, building the page list first if needed.
     */
    public void resetPages() {
        if(pages == null) {
            this.getPageCount();
        }
        for (int i = 0; i < pages.size(); i++) {
            Page pg = (Page) pages.get(i);
            pg.prependClipPath();
        }
    }

    /**
     * Removes outline items whose /Dest is an array pointing at [refPage] or is among [dests],
     * descending into child items.
     * Returns references to the first and last remaining items of this level,
     * or null if the level becomes empty.
     */
    private PdfReference.Pair pruneOutlines(PdfDictionary node, List dests, PdfReference refPage) throws PdfException {
        PdfDictionary lastNode = null;
        PdfDictionary firstNode = node;
        do {
            PdfDictionary nextNode = (PdfDictionary) objects.resolve((PdfItem) node.get("Next"));
            PdfObject dest = node.get("Dest");
            // A matching item is unlinked from its siblings, and its children go with it.
            if(dest != null && ((dest.getType() == 9 && refPage.equals(((PdfArray) dest).get(0))) ||
                    (dests != null && dests.contains(dest)))) {
                PdfDictionary prevNode = (PdfDictionary) objects.resolve((PdfItem) node.get("Prev"));
                // The only item of the level is removed, so the level becomes empty.
                if(nextNode == null && prevNode == null) { // -Next -Prev
                    return null;
                } else if(nextNode != null && prevNode != null) { // +Next +Prev
                    nextNode.put("Prev", node.get("Prev"));
                    prevNode.put("Next", node.get("Next"));
                } else if(nextNode != null && prevNode == null) { // +Next -Prev
                    nextNode.remove("Prev");
                    firstNode = nextNode;
                } else if(nextNode == null && prevNode != null) { // -Next +Prev
                    // The removed item was the last one, so prevNode becomes the level's last item
                    // and the walk ends.
                    prevNode.remove("Next");
                    lastNode = prevNode;
                    break;
                }
            } else {
                // Items that are kept are searched recursively, and their First and Last are
                // updated, or removed when all their children go.
                PdfDictionary kidNode = (PdfDictionary) objects.resolve((PdfItem) node.get("First"));
                if(kidNode != null) {
                    PdfReference.Pair result = pruneOutlines(kidNode, dests, refPage);
                    if(result == null) {
                        node.remove("First");
                        node.remove("Last");
                    } else {
                        node.put("First", result.first);
                        node.put("Last", result.second);
                    }
                }
            }
            lastNode = node;
            node = nextNode;
        } while (node != null);

        // New references built from the entries of the first and last remaining items become the
        // level's First and Last.
        return new PdfReference.Pair(
                new PdfReference(objects.getEntry(firstNode.entry.objNum, firstNode.entry.generation), objects),
                new PdfReference(objects.getEntry(lastNode.entry.objNum, lastNode.entry.generation), objects));
    }

    // collects the named destinations that point at the given page
    private ArrayList findDestNames(PdfReference removedRef) throws PdfException {
        // Follows /Names, /Dests and /Kids in turn, resolving each one given by reference; if any
        // is missing, the list is empty.
        ArrayList dests = new ArrayList();

        PdfObject names = getRoot().get("Names");
        if (names == null) {
            return dests;
        }
        if (names.getType() == 2) { // REFERENCE
            names = (PdfObject) objects.resolve((PdfItem) names);
        }
        PdfObject ent = ((PdfDictionary) names).get("Dests");
        if (ent == null) {
            return dests;
        }
        if (ent.getType() == 2) { // REFERENCE
            ent = (PdfObject) objects.resolve((PdfItem) ent);
        }
        ent = ((PdfDictionary) ent).get("Kids");
        if (ent == null) {
            return dests;
        }
        if (ent.getType() == 2) { // REFERENCE
            ent = (PdfObject) objects.resolve((PdfItem) ent);
        }
        collectDestNames(removedRef, dests, (PdfArray) ent);
        return dests;
    }

    /**
     * Walks each kid node's Names array backwards in name and value pairs, resolving each value to
     * a dictionary whose /D array starts with a page reference. Pairs pointing at pg have their
     * name added to refList and are removed from the array; walking backwards keeps the indexes of
     * unvisited pairs valid. Child /Kids are searched recursively.
     */
    private void collectDestNames(PdfReference pg, ArrayList refList, PdfArray kids) throws PdfException {
        for (int i = 0; i < kids.size(); i++) {
            PdfReference pgRef = (PdfReference) kids.get(i);
            PdfDictionary pgDict = (PdfDictionary) objects.resolve((PdfItem) pgRef);
            PdfArray da = (PdfArray) pgDict.get("Names");
            if(da != null) {
                for (int j = da.size() - 1; j >= 0; j--) {
                    // j steps twice per pass: in a 4-item array, j=3 reads the value at 3 and the
                    // name at 2, then j=1 reads 1 and 0.
                    PdfReference refName = (PdfReference) da.get(j--);
                    PdfString name = (PdfString) da.get(j);
                    PdfDictionary dict = (PdfDictionary) objects.resolve((PdfItem) refName);
                    PdfArray array = (PdfArray) dict.get("D");
                    PdfReference dest = (PdfReference) array.get(0);
                    if(dest.equals(pg)) {
                        refList.add(name);
                        da.remove(j + 1);
                        da.remove(j);
                    }
                }
            }
            PdfArray kidsThen = (PdfArray) pgDict.get("Kids");
            if(kidsThen != null) {
                collectDestNames(pg, refList, kidsThen);
            }
        }
    }

    /**
     * Removes the page with the 1-based number and returns the new page count; a single-page
     * document, or a number outside 1..count, is left as is and its count returned. The page
     * leaves the list and its parent's Kids, Count drops by one at each ancestor that has one,
     * outline items and named destinations aimed at the page are pruned, and link annotations on
     * other pages that point at it are deleted.
     */
    public int removePage(int number) throws PdfException {
        int count = getPageCount();
        if((count == 1) || (number <= 0) || (number > count)) {
            return count;
        }
        PdfDictionary catalog = getRoot();
        PdfDictionary outlines = catalog.resolveDict(this, "Outlines");
        // The page list is edited first, so getPageCount returns the reduced size from here on.
        Page pg = (Page) pages.get(number - 1);
        pages.remove(number - 1);
        boolean success = false;
        PdfReference refPage = new PdfReference(objects.getEntry(pg.entry.objNum, pg.entry.generation), objects);
        PdfReference refParent = (PdfReference) pg.get("Parent");
        PdfDictionary dictParent = (PdfDictionary) objects.resolve((PdfItem) refParent);
        ArrayList destNames = null;
        PdfArray array = (PdfArray) dictParent.get("Kids");
        for(int k = 0; k < array.size(); k++) {
            PdfReference childRef = (PdfReference) array.get(k);
            if(childRef.equals(refPage)) {
                array.remove(k);
                pg.put("Deleted", new PdfString("Aga"));
                success = true;
                // Destination names are collected only when the document has outlines, so links
                // that use names are removed only then.
                if(outlines != null) {
                    destNames = findDestNames(refPage);

                    PdfReference firstRef = (PdfReference) outlines.get("First");
                    PdfDictionary firstNode = (PdfDictionary) objects.resolve((PdfItem) firstRef);
                    if(firstNode != null) {
                        PdfReference.Pair result = pruneOutlines(firstNode, destNames, refPage);
                        if(result == null) {
                            outlines.remove("First");
                            outlines.remove("Last");
                        } else {
                            outlines.put("First", result.first);
                            outlines.put("Last", result.second);
                        }
                    }
                }
                break;
            }
        }
        if(success) {
            // decrement /Count up the page tree
            while(true) {
                // Walks up through /Parent, lowering each /Count by one, until a node has no Count
                // or no resolvable parent.
                PdfInteger pcount = (PdfInteger) dictParent.get("Count");
                if(pcount == null) {
                    break;
                }
                pcount = new PdfInteger(pcount.value - 1);
                dictParent.put("Count", pcount);
                PdfReference grandRef = (PdfReference) dictParent.get("Parent");
                dictParent = (PdfDictionary) objects.resolve((PdfItem) grandRef);
                if(dictParent == null) {
                    break;
                }
            }
        }

        // remove links to the deleted page from the remaining pages
        Iterator pageit = pages.iterator();
        while(pageit.hasNext()) {
            Page otherPage = (Page) pageit.next();
            PdfArray annotations = (PdfArray) otherPage.get("Annots");
            if(annotations != null) {
                // Walks backwards, so removing an annotation does not shift those still to be
                // visited.
                for(int k = annotations.size() - 1; k >= 0; k-- ) {
                    PdfReference annotRef = (PdfReference) annotations.get(k);
                    PdfDictionary annot = (PdfDictionary) objects.resolve((PdfItem) annotRef);
                    if(annot == null) {
                        continue;
                    }
                    PdfName subtype = (PdfName) annot.get("Subtype");
                    if(subtype == null) {
                        continue;
                    }
                    if(!"/Link".equals(subtype.toString())) {
                        continue;
                    }
                    PdfDictionary action = (PdfDictionary) annot.get("A");
                    if(action == null) {
                        continue;
                    }
                    PdfObject dest = action.get("D");
                    if(dest == null) {
                        continue;
                    }
                    // A referenced destination array is matched by its first element, the page
                    // reference; a direct destination such as a name string is matched against the
                    // names collected above.
                    if(dest.getType() == 2) {
                        array = (PdfArray) objects.resolve((PdfItem) dest);
                        if(array!=null && refPage.equals(array.get(0))) {
                            annotations.remove(k);
                        }
                    } else {
                        if(destNames != null && destNames.contains(dest)) {
                            annotations.remove(k);
                        }
                    }
                }
            }
        }

        // The root /Pages node's Count is set to the page list size, which already leaves out the
        // removed page.
        PdfReference pages = (PdfReference) catalog.get("Pages");
        if(pages != null) {
            PdfDictionary pagesdict = (PdfDictionary) objects.resolve((PdfItem) pages);
            count = getPageCount();
            pagesdict.put("Count", new PdfInteger(count));
            return count;
        }
        return getPageCount();
    }

    /**
     * Has each page map its resource references against reserved, recording the results in
     * resnums; it is called on the overlay with this document's reserved set.
     */
    private void collectReferences(HashSet reserved, HashMap resnums) throws PdfException {
        int c = getPageCount();
        for (int i = 0; i < c; i++) {
            Page pg = getPage(i);
            pg.mapResourceRefs(reserved, resnums);
        }
    }

    /**
     * The union of every page's resource objects, with duplicates merged by the set.
     */
    private HashSet getReferencedObjects() {
        ArrayList resources = new ArrayList();
        int c = getPageCount();
        for(int i = 0; i < c; i++) {
            Page pg = getPage(i);
            resources.addAll(pg.getResources());
        }
        return new HashSet(resources);
    }

}
