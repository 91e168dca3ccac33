/*
 * Builds small PDFs with PDFBox, each with a title, filled rectangles and an optional user
 * password, and opens them as PD4Document. The tests check page count, title and permissions;
 * rewriting with an owner password and a permission mask; the errors for a wrong password and for
 * bytes that are not a PDF; appending one document to another; and stamping one document's page
 * over another's pages. Results are checked by loading the written bytes back with PDFBox.
 */
package org.wellarel.pd4ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;

class PD4DocumentTest {

    /**
     * Each page gets a rectangle 100 + i wide, so the pages' content differs. A null userPassword
     * leaves the file unencrypted.
     */
    private static byte[] pdf(int pages, String title, String userPassword) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDDocumentInformation info = new PDDocumentInformation();
            info.setTitle(title);
            doc.setDocumentInformation(info);
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.addRect(10, 10, 100 + i, 50);
                    cs.fill();
                }
            }
            if (userPassword != null) {
                // An owner password of "owner", the given user password and default permissions,
                // encrypted with a 128-bit key.
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    void editsInfoAndResavesWithOwnerPassword() throws IOException {
        PD4Document doc = new PD4Document(pdf(2, "Tools", null), null);
        assertEquals(2, doc.getNumberOfPages());
        assertEquals("Tools", doc.getTitle());
        // An unencrypted file reports -1 as its permissions.
        assertEquals(-1, doc.getPermissions());
        doc.setAuthor("Editor");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Saves with owner password "x" and the mask ~4, which clears bit value 4 while keeping
        // all other bits.
        doc.write(out, "x", ~4);

        PD4Document again = new PD4Document(out.toByteArray(), null);
        assertEquals("Editor", again.getAuthor());
        assertEquals(0, again.getPermissions() & 4);
        // Without a password the reader gets user access only, while "x" opens the file as owner.
        try (PDDocument user = Loader.loadPDF(out.toByteArray())) {
            assertFalse(user.getCurrentAccessPermission().isOwnerPermission());
        }
        try (PDDocument owner = Loader.loadPDF(out.toByteArray(), "x")) {
            assertTrue(owner.getCurrentAccessPermission().isOwnerPermission());
        }
    }

    @Test
    void readsProtectedDocumentOnlyWithItsPassword() throws IOException {
        byte[] locked = pdf(1, "Locked", "pw");
        assertEquals("Locked", new PD4Document(locked, "pw").getTitle());
        assertThrows(PD4InvalidPasswordException.class, () -> new PD4Document(locked, "nope").getNumberOfPages());
        byte[] garbage = new byte[64];
        // 64 zero bytes are not a PDF, and the failure surfaces as PD4InvokeException.
        assertThrows(PD4InvokeException.class, () -> new PD4Document(garbage, null).getNumberOfPages());
    }

    @Test
    void appendMergesAndRefusesPageDeletion() throws IOException {
        PD4Document doc = new PD4Document(pdf(2, "Main", null), null);
        doc.append(new PD4Document(pdf(1, "Tail", null), null));
        assertEquals(3, doc.getNumberOfPages());
        // After an append, deletePage is refused with PD4InvokeException.
        assertThrows(PD4InvokeException.class, () -> doc.deletePage(1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        try (PDDocument merged = Loader.loadPDF(out.toByteArray())) {
            assertEquals(3, merged.getNumberOfPages());
        }
    }

    @Test
    void overlayStampsTheOtherDocument() throws IOException {
        PD4Document doc = new PD4Document(pdf(2, "Main", null), null);
        doc.overlay(new PD4Document(pdf(1, "Stamp", null), null), 128);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        try (PDDocument stamped = Loader.loadPDF(out.toByteArray())) {
            assertEquals(2, stamped.getNumberOfPages());
            for (int i = 0; i < 2; i++) {
                // ISO-8859-1 maps every byte to one char, so the content stream can be searched as
                // text. Both the Overlay-Set and Overlay-Reset graphics states must appear on each
                // of the two pages.
                String content = new String(stamped.getPage(i).getContents().readAllBytes(), "ISO-8859-1");
                assertTrue(content.contains("Overlay-Set gs") && content.contains("Overlay-Reset gs"), content);
            }
        }
    }
}
