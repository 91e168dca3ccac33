/*
 * Wraps one PDF given as bytes, a stream or a URL plus an optional password, and loads it lazily:
 * accessors call ensureLoaded, which on first use runs read and the subclass's readDocument(0). A
 * document can be combined with at most one other, either by append (merge) or by
 * overlay/underlay, never both. Unless already assigned, the other document is read with this
 * document's xref size as its index, and it is marked assignedElsewhere so it can no longer be
 * written on its own. write then emits the plain, merged or overlaid result and closes the stream,
 * and computeScope turns page-selection strings into per-page flags for the overlay path.
 */
package org.wellarel.pd4ml.npdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.StringTokenizer;

import org.wellarel.pd4ml.PD4InvalidPasswordException;
import org.wellarel.pd4ml.PD4InvokeException;
import org.wellarel.pd4ml.npdf.parser.PdfAbortException;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;
import org.wellarel.pd4ml.npdf.parser.PdfException;

public abstract class PD4DocumentBase {

    protected InputStream inputStream;
    protected URL url;
    protected byte[] bytes;
    protected String password;
    protected short revision;
    /**
     * Parsed document; null until loaded, which is how ensureLoaded and write detect that a read
     * is still needed.
     */
    public PdfDocument pdf;
    /**
     * At most one of mergedDocument and overlayDocument is ever non-null, since append and
     * addOverlay each reject the other.
     */
    protected PD4DocumentBase mergedDocument;
    protected PD4DocumentBase overlayDocument;
    protected boolean[] overlayScope;
    /**
     * mainScope flags which pages of this document receive the overlay; overlayScope holds the
     * selection applied to the overlay document's pages before it is stored.
     */
    protected boolean[] mainScope;
    protected int overlayOpacity;
    protected boolean underlay;
    protected boolean assigned;
    /**
     * Set on a document after it is handed to append or addOverlay; write then refuses it.
     */
    protected boolean assignedElsewhere;
    protected int cacheSize;


    /**
     * Anything shorter than 50 bytes is rejected before any parsing.
     */
    public PD4DocumentBase(byte[] bytes, String password) throws PD4InvokeException {
        if (bytes == null) {
            throw new PD4InvokeException("bytes is null");
        }
        if (bytes.length < 50) {
            throw new PD4InvokeException("bytes array size is too short to be a valid PDF");
        }
        this.bytes = bytes;
        this.password = password;
    }

    public PD4DocumentBase(InputStream inputStream,  String password) throws PD4InvokeException {
        if (inputStream == null) {
            throw new PD4InvokeException("stream is null");
        }
        this.inputStream = inputStream;
        this.password = password;
    }

    public PD4DocumentBase(URL url, String password) throws PD4InvokeException {
        if (url == null) {
            throw new PD4InvokeException("URL is null");
        }
        this.url = url;
        this.password = password;
    }

    public void write(OutputStream os) throws IOException, PD4InvokeException {
        write(os, null, -1);
    }

    /**
     * Loads this document first, and reads a merged or overlay document with read(), i.e. index 0,
     * if it has no parsed pdf yet. Exactly one of three write paths runs, and each closes os, so
     * the caller cannot write further to it. The one-argument form passes a null owner password
     * and permissions of -1.
     */
    public void write(OutputStream os, String ownerPassword, int permissions) throws IOException, PD4InvokeException, PD4InvalidPasswordException {

        if (assignedElsewhere) {
            throw new PD4InvokeException("Cannot write the document. The document objects are already assigned to another document.");

        }

        ensureLoaded();

        if (mergedDocument != null) {
            if (mergedDocument.pdf == null) {
                mergedDocument.read();
            }
            pdf.writeMerged(os, mergedDocument.pdf, true, ownerPassword, permissions);
            os.close();
            return;
        }

        if (overlayDocument != null) {
            if (overlayDocument.pdf == null) {
                overlayDocument.read();
            }
            pdf.writeOverlay(os, overlayDocument.pdf, mainScope, overlayOpacity, underlay, ownerPassword, permissions);
            os.close();
            return;
        }

        pdf.write(os, ownerPassword, permissions);
        os.close();
    }

    /**
     * Loads this document before its xref size is taken as the index for reading doc. Only one
     * merge is allowed, and none after an overlay; to merge a third PDF, write the result and read
     * it again.
     */
    public void append(PD4DocumentBase doc) throws IOException {
        ensureLoaded();

        if (overlayDocument != null) {
            throw new PD4InvokeException("An attempt to combine a merge and an overlay call");
        }

        if (mergedDocument != null) {
            throw new PD4InvokeException("An attempt to merge with more than one document. Write (i.e to byte array) and re-read the document to merge more");
        }
        if (!doc.isAssigned()) {
            doc.readDocument(getDocumentIndex());
        }

        doc.assignedElsewhere = true;

        // the document referenced will be lazy loaded while rewriting
        this.mergedDocument = doc;
    }

    public void overlay(PD4DocumentBase doc, int opacity) throws IOException {
        addOverlay(doc, null, null, opacity, false);
    }

    public void overlay(PD4DocumentBase doc, String scope, String initScope, int opacity) throws IOException {
        addOverlay(doc, scope, initScope, opacity, false);
    }


    public void underlay(PD4DocumentBase doc, int opacity) throws IOException {
        addOverlay(doc, null, null, opacity, true);
    }

    public void underlay(PD4DocumentBase doc, String scope, String initScope, int opacity) throws IOException {
        addOverlay(doc, scope, initScope, opacity, true);
    }

    /**
     * initScope selects pages of this document and scope selects pages of doc. Unselected pages
     * are deleted from doc itself, so the call changes doc. mainScope is computed from this
     * document's page count before doc is read.
     */
    private void addOverlay(PD4DocumentBase doc, String scope, String initScope, int opacity, boolean under) throws IOException {
        ensureLoaded();

        underlay = under;

        if (mergedDocument != null) {
            throw new PD4InvokeException("An attempt to combine a merge and an overlay call");
        }
        if (overlayDocument != null) {
            throw new PD4InvokeException("An attempt to overlay with more than one document. Write (i.e to byte array) and re-read the document to overlay more");
        }

        // each page initially has true, i.e. the page is selected
        mainScope = computeScope(initScope, this.getNumberOfPages());
        if (!doc.isAssigned()) {
            doc.readDocument(getDocumentIndex());
        }

        overlayScope = computeScope(scope, doc.getNumberOfPages());

        // Deleting from the last page backwards keeps the 1-based numbers of pages not yet visited
        // valid. For example, a 4-page doc with scope "odd" gives [true,false,true,false]; page 4
        // is deleted, then page 2, leaving the original pages 1 and 3.
        for (int i = overlayScope.length - 1; i >= 0; i--) {
            if (!overlayScope[i]) {
                doc.deletePage(i + 1);
            }
        }

        doc.assignedElsewhere = true;

        overlayDocument = doc;
        // Negative opacity means full 255; other values are capped at 255, so 300 becomes 255 and
        // 128 stays 128.
        overlayOpacity = opacity < 0 ? 0xff : Math.min(opacity, 0xff);
    }

    private boolean isAssigned() {
        return assigned;
    }

    /**
     * A PdfAbortException from reading is reported as a wrong password. If read returns without
     * setting pdf, the call fails here instead of leaving later code with a null pdf.
     */
    protected void ensureLoaded() throws IOException, PD4InvalidPasswordException {
        if (pdf == null) {
            try {
                read();
            } catch (PdfAbortException e) {
                throw new PD4InvalidPasswordException(e.getMessage());
            }
        }
        if (pdf == null) {
            throw new PD4InvokeException("cannot read PDF");
        }
    }

    /**
     * Merged pages are counted by asking the merged document, which loads it if needed; a 3-page
     * document with a 2-page merge reports 5.
     */
    public int getNumberOfPages() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();

        // final pages
        int result = 0;
        // if we're merging then we have to count merged pages also
        if (mergedDocument != null) {
            // add pages of the document to be merged
            result = mergedDocument.getNumberOfPages();
        }
        // add pages of the main document
        return pdf.getPageCount() + result;
    }


    public int getPermissions() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getPermissions();
    }

    /**
     * Document info entries are read and written through pdf by key name after loading.
     */
    public String getTitle() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getInfoValue("Title");
    }

    public void setTitle(String title) throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        pdf.setInfoValue("Title", title);
    }

    public String getAuthor() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getInfoValue("Author");
    }

    public void setAuthor(String author) throws IOException {
        ensureLoaded();
        pdf.setInfoValue("Author", author);
    }

    public String getPdfFormatVersion() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getVersion();
    }

    public String getCreationDate() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getInfoValue("CreationDate");
    }

    public String dumpOutlines() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getOutlineText();
    }

    public String getKeywords() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getInfoValue("Keywords");
    }

    public void setKeywords(String keywords) throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        pdf.setInfoValue("Keywords", keywords);
    }

    public String getCreator() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getInfoValue("Creator");
    }

    public void setCreator(String author) throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        pdf.setInfoValue("Creator", author);
    }

    public String getProducer() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getInfoValue("Producer");
    }

    public String getSubject() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getInfoValue("Subject");
    }

    public void setSubject(String subject) throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        pdf.setInfoValue("Subject", subject);
    }

    public void setModDate() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        pdf.setModDate();
    }

    public String getModDate() throws IOException, PD4InvalidPasswordException {
        ensureLoaded();
        return pdf.getInfoValue("ModDate");
    }

    public void read() throws IOException, PD4InvokeException, PD4InvalidPasswordException {
        readDocument(0);
    }

    protected abstract void readDocument(int pdfIndex) throws IOException, PD4InvalidPasswordException;

    /**
     * Index handed to readDocument of an appended or overlaid document; requires pdf to be loaded.
     */
    protected int getDocumentIndex() {
        return pdf.getXrefSize();
    }

    /**
     * Load failures propagate, but a PdfException from extracting content is printed and turns
     * into a null result.
     */
    public String getPageContent(int pageNum) throws PD4InvalidPasswordException, IOException{
        try {
            ensureLoaded();
            return pdf.getPageContent(pageNum);
        } catch (PdfException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Page numbers are 1-based, as addOverlay's i + 1 shows. The call is refused while a merge is
     * pending.
     */
    public int deletePage(int page) throws PD4InvalidPasswordException, IOException {
        ensureLoaded();
        if (mergedDocument != null) {
            throw new PD4InvokeException("Cannot delete pages in a merged document. Write and re-read the document or delete the corresponging pages in the original PDFs before a merge");
        }
        return pdf.removePage(page);
    }

    /**
     * Returns one flag per page, index 0 for page 1. A null or blank scope selects every page.
     * Otherwise the comma-separated items are applied in two passes: page numbers and ranges
     * switch pages on, then the odd, even, last and skiplast keywords switch pages off.
     */
    public static boolean[] computeScope(String scope, int maxPageCount) {
        boolean[] result = new boolean[maxPageCount];

        if (scope == null || "".equals(scope.trim())) {
            for (int j = 0; j < maxPageCount; j++) {
                result[j] = true;
            }
            return result;
        }

        // True once any page item parses. If none does, all pages start selected, so keywords
        // alone, such as "even", filter the whole document.
        boolean matches = false;
        // first turn on all pages listed in the comma separated list
        {
            StringTokenizer tok = new StringTokenizer(scope, ",");
            while (tok.hasMoreTokens()) {
                String item = tok.nextToken().trim();
                if ("odd".equalsIgnoreCase(item) || "even".equalsIgnoreCase(item) || "skiplast".equalsIgnoreCase(item)
                        || "last".equalsIgnoreCase(item)) {
                    continue;
                }


                // A '-' after the first character makes a range. Both ends are 1-based and
                // inclusive, and the end is clamped to the page count, so "2-4" on 5 pages sets
                // indices 1 to 3.
                int pos = -1;
                if ((pos = item.indexOf('-')) > 0) {
                    try {
                        String fromS = item.substring(0, pos);
                        String toS = item.substring(pos + 1);
                        int from = Integer.parseInt(fromS) - 1;
                        int to = Integer.parseInt(toS);
                        for (int j = from; j < maxPageCount && j < to; j++) {
                            result[j] = true;
                        }
                        matches = true;
                    } catch (NumberFormatException e) {
                        System.out.println("ERROR: Invalid scope directive defined: " + item);
                    }
                    continue;
                }
                // "n+" selects page n through the last page, e.g. "3+" on 5 pages sets indices 2
                // to 4.
                if (item.endsWith("+")) {
                    try {
                        int from = Integer.parseInt(item.substring(0, item.length() - 1)) - 1;
                        for (int j = from; j < maxPageCount; j++) {
                            result[j] = true;
                        }
                        matches = true;
                    } catch (NumberFormatException e) {
                        System.out.println("ERROR: Invalid scope directive defined: " + item);
                    }
                    continue;
                }


                // Only NumberFormatException is caught, so a single page number must lie from 1 to
                // maxPageCount.
                try {
                    // comma separated number means turn on one page only
                    result[Integer.parseInt(item) - 1] = true;
                    matches = true;
                } catch (NumberFormatException e) {
                    System.out.println("ERROR: Invalid scope directive defined: " + item);
                    continue;
                }
            }
        }

        // if no page was listed, select all pages
        if (!matches) {
            for (int j = 0; j < maxPageCount; j++) {
                result[j] = true;
            }
        }

        // then apply the odd, even, last and skiplast modes
        {
            // Keywords only clear flags, and they apply in the order given. "2-5,even" on 6 pages
            // first sets indices 1 to 4, then even clears 0, 2 and 4, leaving pages 2 and 4;
            // "1,last" on 3 pages leaves no page selected.
            StringTokenizer tok = new StringTokenizer(scope, ",");
            while (tok.hasMoreTokens()) {

                String item = tok.nextToken().trim();
                if ("odd".equalsIgnoreCase(item)) {
                    // starts from item 0
                    for (int j = 0; j < maxPageCount; j++) {
                        // Clears indices 1, 3 and so on, keeping the 1-based odd pages 1, 3, 5.
                        if (j % 2 != 0) {
                            result[j] = false;
                        }
                    }
                }
                if ("even".equalsIgnoreCase(item)) {
                    // starts from item 0
                    for (int j = 0; j < maxPageCount; j++) {
                        // Clears indices 0, 2 and so on, keeping pages 2, 4, 6.
                        if (j % 2 == 0) {
                            result[j] = false;
                        }
                    }
                }

                if ("last".equalsIgnoreCase(item)) {
                    for (int j = 0; j < maxPageCount - 1; j++) {
                        result[j] = false;
                    }
                }

                // Clears only the final page; requires maxPageCount of at least 1.
                if ("skiplast".equalsIgnoreCase(item)) {
                    result[maxPageCount - 1] = false;
                }

            } // end while

        }
        return result;
    }
}
