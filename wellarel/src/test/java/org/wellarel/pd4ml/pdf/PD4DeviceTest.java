/*
 * Drives PD4Device both directly, as a Graphics-like device, and through the PD4ML front end, then
 * parses the written bytes with PDFBox. The checks cover text, metadata, links, form fields,
 * bookmarks, page marks, attachments, stroking and the cross-reference table. Direct tests build
 * the device with newDevice, draw on it, and call dispose() on it before the bytes are parsed. The
 * clone test shows that disposing a clone made by create() does not end the document. Rendered
 * output is checked as extracted text, as AcroForm fields and annotations, or as pixels from
 * PDFRenderer.
 */
package org.wellarel.pd4ml.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.wellarel.cache.CookieManager;
import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontFace;
import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;

/**
 * The PDF device writes what the layout paints into a document pdfbox reads back. Coordinates
 * are layout units from the top of the document.
 */
class PD4DeviceTest {

    private static PD4Device newDevice(ByteArrayOutputStream out) {
        // 595 by 842 is A4 in PDF points, with 20 unit insets on each side.
        PD4Device device = new PD4Device(out, new Dimension(595, 842), new Insets(20, 20, 20, 20), new Insets(0, 0, 0, 0), 600, 1, new Properties(), 0, false, false);
        // newDevice also sets a resource cache, call parameters and a default Helvetica font, so
        // tests can draw without further setup.
        device.setDataCache(new ResourceCache(null, null, null, null, new CookieManager(), null, null, null, null, new Properties(), false, false));
        device.setCallParameters(new StringBuffer());
        device.setFont(new FontFace(new String[] {"Helvetica"}, Font.PLAIN, 12, false));
        return device;
    }

    @Test
    void writesTextMetadataLinksAndFormFields() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out);
        device.setAuthorName("Ann Author");
        // Parentheses delimit PDF literal strings, so the title and the drawn text only read back
        // unchanged if they are escaped correctly when written.
        device.setDocumentTitle("A (small) title");
        device.setFont(new FontFace(new String[] {"Times New Roman"}, Font.BOLD, 14, false));
        device.drawString("Hello (PDF)", 10, 100);
        device.addHyperlink(new Rectangle(10, 80, 100, 20), "http://example.com/page", null, "tip");
        device.addFormElement(7, new Rectangle(10, 400, 200, 20), "start", "field1", false, null, false, false, 0);
        device.printHeaderAndFooter(null, null, null);
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(1, doc.getNumberOfPages());
            PDPage page = doc.getPage(0);
            // The media box width must match the 595 passed to the device.
            assertEquals(595, (int) page.getMediaBox().getWidth());
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Hello (PDF)"));
            // evaluation mode marks every page
            assertTrue(text.contains("pd4ml evaluation copy"));
            assertEquals("Ann Author", doc.getDocumentInformation().getAuthor());
            assertEquals("A (small) title", doc.getDocumentInformation().getTitle());
            List<PDAnnotation> annotations = page.getAnnotations();
            PDAnnotationLink link = (PDAnnotationLink) annotations.get(0);
            // The link annotation must carry a URI action with the given address.
            assertEquals("http://example.com/page", ((PDActionURI) link.getAction()).getURI());
            PDField field = doc.getDocumentCatalog().getAcroForm().getFields().get(0);
            assertEquals("field1", field.getFullyQualifiedName());
            // The form element written above becomes an AcroForm field with the given name and
            // value.
            assertEquals("start", field.getValueAsString());
        }
    }

    /**
     * A transform applies the new transform first, as Graphics2D specifies, and leaves the
     * caller's object alone; a cleared clip has no bounds.
     */
    @Test
    void transformsComposeInGraphicsOrderAndAClearedClipHasNoBounds() {
        PD4Device device = newDevice(new ByteArrayOutputStream());
        device.transform(AffineTransform.getTranslateInstance(10, 0));
        AffineTransform scale = AffineTransform.getScaleInstance(2, 2);
        device.transform(scale);
        // The scale added last applies to a point first: (1, 0) becomes (2, 0), and the earlier
        // translation then gives (12, 0). The reverse order would give (22, 0).
        assertEquals(new Point2D.Double(12, 0), device.getTransform().transform(new Point2D.Double(1, 0), null));
        // The device must not change the transform object it was given.
        assertEquals(AffineTransform.getScaleInstance(2, 2), scale);
        device.setClip(null);
        // Clearing the clip with null must make getClipBounds return null, not an empty or full
        // rectangle.
        assertNull(device.getClipBounds());
    }

    /** A clone made by create() is disposed as Graphics callers do; the original goes on. */
    @Test
    void disposingACloneLeavesTheDocumentToTheOriginal() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out);
        java.awt.Graphics clone = device.create();
        clone.drawString("from the clone", 10, 100);
        clone.dispose();
        device.drawString("after the clone", 10, 200);
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            String text = new PDFTextStripper().getText(doc);
            // Text drawn through the clone and text drawn after the clone is disposed must both
            // reach the document.
            assertTrue(text.contains("from the clone") && text.contains("after the clone"), text);
        }
    }

    /** An SVG line without a dash array after a dashed one is drawn without gaps. */
    @Test
    void aSolidStrokeAfterADashedOneIsDrawnSolid() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PD4ML().render(new StringReader("<html><body><svg width='300' height='60'>"
            + "<line x1='10' y1='10' x2='290' y2='10' stroke='black' stroke-width='4' stroke-dasharray='20,20'/>"
            + "<line x1='10' y1='40' x2='290' y2='40' stroke='red' stroke-width='4'/></svg></body></html>"), out);

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            // The page is rendered at one pixel per point.
            BufferedImage page = new PDFRenderer(doc).renderImage(0, 1f);
            int bestRow = -1, bestCount = 0;
            // Each row's pure red pixels are counted, and the row with the most is taken as the
            // red line; the black dashed line does not count.
            for (int y = 0; y < page.getHeight(); y++) {
                int count = 0;
                for (int x = 0; x < page.getWidth(); x++) {
                    count += (page.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
                }
                if (count > bestCount) {
                    bestRow = y;
                    bestCount = count;
                }
            }
            // first and last are the outermost red x positions on that row.
            int first = -1, last = -1;
            for (int x = 0; x < page.getWidth(); x++) {
                if ((page.getRGB(x, bestRow) & 0xffffff) == 0xff0000) {
                    last = x;
                    first = first < 0 ? x : first;
                }
            }
            // More than 150 red pixels apart makes sure a whole line was found and not one stray
            // dash.
            assertTrue(last - first > 150, "red line " + first + ".." + last);
            // If every pixel between first and last is red, the count equals the span; a dash
            // pattern left over from the black line would leave gaps and a smaller count.
            assertEquals(last - first + 1, bestCount, "gaps in the red line");
        }
    }

    /** The PDF of the body rendered by PD4ML with form fields, of the page range when not null. */
    private static byte[] renderForms(String pageRange, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4ML pd4ml = new PD4ML();
        pd4ml.generatePdfForms(true, "Arial");
        if (pageRange != null) {
            // With a range, only the listed pages are written; the page-range test uses "2".
            pd4ml.outputRange(pageRange);
        }
        pd4ml.render(new StringReader("<html><body>" + body + "</body></html>"), out);
        return out.toByteArray();
    }

    /**
     * A selected option without a value exports its label; a list with no selected option gets
     * an empty value.
     */
    @Test
    void selectListsBecomeChoiceFields() throws Exception {
        byte[] pdf = renderForms(null, "<form><select name='a'><option>one<option selected>two</select>"
                + "<select name='b'><option value='1'>x<option value='2'>y</select></form>");

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            List<PDField> fields = doc.getDocumentCatalog().getAcroForm().getFields();
            // getValue returns a list: the option without a value exports its label "two", and the
            // list with nothing selected exports an empty list.
            assertEquals("[two]", ((org.apache.pdfbox.pdmodel.interactive.form.PDComboBox) fields.get(0)).getValue().toString());
            assertEquals("[]", ((org.apache.pdfbox.pdmodel.interactive.form.PDComboBox) fields.get(1)).getValue().toString());
        }
    }

    /**
     * Form fields carry what the page shows: the checked radio draws its on picture, a submit
     * takes its form's action, a valueless checkbox is "On", checked="checked" and multiple
     * count, a select shows its selected text, a list box needs no selection and a textarea keeps
     * all its lines.
     */
    @Test
    void formFieldsKeepTheStatesAndValuesOfThePage() throws Exception {
        byte[] pdf = renderForms(null, "<p>form</p><form action='http://example.com/submit' method='post'>"
                + "<input type=radio name=r1 value=ra> <input type=radio name=r1 value=rb checked> <input type=radio name=r1 value=rc><br>"
                + "<input type=checkbox name=cb1 checked> <input type=checkbox name=cb2 value=v2 checked='checked'><br>"
                + "<select name=s1><option value=o1>One</option><option value=o2 selected>Two</option></select>"
                + "<select name=m1 multiple size=3><option>A</option><option>B</option></select><br>"
                + "<textarea name=notes>\nline one\nline two</textarea><br>"
                + "<input type=submit name=sub1 value=Send></form>");

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            // The page is rendered at 4 pixels per point so that the widgets' interiors can be
            // sampled.
            BufferedImage page = new PDFRenderer(doc).renderImage(0, 4);
            String dark = "";
            for (PDAnnotationWidget radio : form.getField("r1").getWidgets()) {
                PDRectangle r = radio.getRectangle();
                // This samples each widget's center. x is 4 * (llx + w / 2); y flips PDF's
                // bottom-up y against the page height of 842, giving 4 * (842 - lly - h / 2). A
                // blue channel below 128 counts as dark.
                int rgb = page.getRGB((int) (4 * r.getLowerLeftX() + 2 * r.getWidth()), (int) (4 * (842 - r.getLowerLeftY()) - 2 * r.getHeight()));
                dark += (rgb & 0xff) < 128 ? "x" : "o";
            }
            // The widgets come in page order ra, rb, rc, and only the checked middle one may be
            // drawn dark.
            assertEquals("oxo", dark);
            PDActionSubmitForm submit = (PDActionSubmitForm) form.getField("sub1").getWidgets().get(0).getAction();
            // The submit action's target is the action URL of its form.
            assertEquals("http://example.com/submit", submit.getFile().getFile());
            assertEquals("On", form.getField("cb1").getValueAsString());
            assertEquals("v2", form.getField("cb2").getValueAsString());
            assertTrue(((PDListBox) form.getField("m1")).isMultiSelect());
            assertTrue(new PDFTextStripper().getText(doc).contains("Two"));
            // The newline right after the textarea start tag is dropped, and the remaining lines
            // are kept.
            assertEquals("line one\nline two", form.getField("notes").getValueAsString());
        }
    }

    /** A get form's submit button submits by get; a document script keeps its backslashes. */
    @Test
    void getFormsSubmitByGetAndScriptsKeepTheirBackslashes() throws Exception {
        PD4ML pd4ml = new PD4ML();
        pd4ml.generatePdfForms(true, "Arial");
        pd4ml.addDocumentActionHandler("OpenAction", "app.alert('a\\nb');");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<html><body><p>form</p><form action='http://example.com/s' method='get'><input type=submit name=go value=Go></form></body></html>"), out);

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            PDActionSubmitForm submit = (PDActionSubmitForm) doc.getDocumentCatalog().getAcroForm().getField("go").getWidgets().get(0).getAction();
            // In PDF submit-form flags, 8 selects the GET method and 4 the HTML form export
            // format.
            assertEquals(4 | 8, submit.getFlags());
            // The Java literal holds a backslash followed by n, and the stored script must keep
            // that backslash, not turn it into a newline.
            assertEquals("app.alert('a\\nb');", ((PDActionJavaScript) doc.getDocumentCatalog().getOpenAction()).getAction());
        }
    }

    /** A checkbox and radio buttons on the document's first line become their fields. */
    @Test
    void checkboxAndRadioOnTheFirstLineBecomeFields() throws Exception {
        byte[] pdf = renderForms(null, "<form><input type=checkbox name=agree checked> Agree "
                + "<input type=radio name=r value=a checked> A <input type=radio name=r value=b> B</form>");

        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
            assertEquals("On", form.getField("agree").getValueAsString());
            // The two radios share the name r, so they are one field with two widgets.
            assertEquals(2, form.getField("r").getWidgets().size());
        }
    }

    /**
     * With a page range only the fields of the written pages are listed, and every object the
     * cross-reference table gives as in use is where it says. An attachment icon has a bounding
     * box of the annotation's size.
     */
    @Test
    void pageRangeKeepsTheFieldsOfItsPagesAndAttachmentIconsHaveABoundingBox(@TempDir Path dir) throws Exception {
        Path notes = Files.writeString(dir.resolve("notes.txt"), "notes");
        byte[] bytes = renderForms("2", "<form><input name=a value=one>"
                + "<div style='page-break-before:always'><input name=b value=two>"
                + "<pd4ml:attachment src='" + notes.toUri() + "' description=d></pd4ml:attachment></div></form>");

        // ISO_8859_1 maps each byte to one char, so string offsets equal the byte offsets in the
        // cross-reference table.
        String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
        // After the split, xref[1] is the subsection header with the object count, and xref[n + 2]
        // is the entry for object n. This reads a single subsection starting at object 0, with LF
        // line ends.
        String[] xref = pdf.substring(pdf.lastIndexOf("\nxref\n") + 1).split("\n");
        for (int n = 1; n < Integer.parseInt(xref[1].split(" ")[1]); n++) {
            // In-use entries end in " n "; their first ten characters are the byte offset where
            // that object's header must start.
            if (xref[n + 2].endsWith(" n ")) {
                assertTrue(pdf.startsWith(n + " 0 obj", Integer.parseInt(xref[n + 2].substring(0, 10))), "object " + n);
            }
        }
        // The Fields array must hold exactly one reference, since the first page and its field a
        // are not written.
        assertTrue(pdf.matches("(?s).*/Fields \\[\\d+ 0 R \\].*"));
        try (PDDocument doc = Loader.loadPDF(bytes)) {
            assertEquals("b", doc.getDocumentCatalog().getAcroForm().getFields().get(0).getPartialName());
            PDAnnotation icon = doc.getPage(0).getAnnotations().stream().filter(a -> a instanceof PDAnnotationFileAttachment).findFirst().get();
            // The icon's appearance stream must have a bounding box as wide as the annotation
            // rectangle.
            assertEquals(icon.getRectangle().getWidth(), icon.getNormalAppearanceStream().getBBox().getWidth());
        }
    }

    /**
     * Each heading bookmark goes to the page its heading is on (the page number of the writer
     * advances with every new page).
     */
    @Test
    void headingBookmarksShowTheHeadingsAndPointToTheirPages() throws Exception {
        PD4ML pd4ml = new PD4ML();
        pd4ml.generateOutlines(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<html><body><h1>Intro</h1><p>text</p><h1 style='page-break-before:always'>Next</h1></body></html>"), out);

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            PDOutlineItem item = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            assertEquals("Intro", item.getTitle());
            // retrievePageNumber counts from 0, so the second heading is on page 1.
            assertEquals(0, ((PDPageDestination) item.getDestination()).retrievePageNumber());
            assertEquals("Next", item.getNextSibling().getTitle());
            assertEquals(1, ((PDPageDestination) item.getNextSibling().getDestination()).retrievePageNumber());
        }
    }

    /**
     * The layout passes an anchor bookmark as (anchor name, title); the item must show the title
     * and go to the named destination of the anchor.
     */
    @Test
    void anchorBookmarkShowsItsTitleAndGoesToTheAnchor() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out);
        device.drawString("Intro", 10, 100);
        // The named destination at y 80 is what the bookmark below refers to by its anchor name.
        device.addDestination(80, "intro");
        device.addBookmark(80, "intro", "Intro text");
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            PDOutlineItem first = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            assertEquals("Intro text", first.getTitle());
            PDPageDestination dest = (PDPageDestination) first.getDestination();
            // The destination resolves to the first page, where the anchor was placed.
            assertEquals(0, dest.retrievePageNumber());
        }
    }

    /**
     * Page marks: a footer with page numbers and an HTML header template. The HTML header is
     * painted on an extra page object bound to each page, which needs that page's insets.
     */
    @Test
    void headersAndFootersCarryThePageNumbers() throws Exception {
        PD4ML pd4ml = new PD4ML();
        PD4PageMark footer = new PD4PageMark();
        // $[page] and $[total] are replaced on each page, for example "page 2 of 2" on the second
        // page.
        footer.setPageNumberTemplate("page $[page] of $[total]");
        footer.setAreaHeight(30);
        pd4ml.setPageFooter(footer);
        PD4PageMark header = new PD4PageMark();
        header.setHtmlTemplate("<b>Head $[page]</b>");
        header.setAreaHeight(-1);
        pd4ml.setPageHeader(header);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<html><body><p>One</p><p style='page-break-before:always'>Two</p></body></html>"), out);

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(2, doc.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // Text is extracted one page at a time, with PDFBox's 1-based page numbers, so each
            // page must carry its own header and footer.
            for (int page = 1; page <= 2; page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(doc);
                assertTrue(text.contains("Head " + page), text);
                assertTrue(text.contains("page " + page + " of 2"), text);
            }
        }
    }

    @Test
    void attachmentIsEmbeddedBehindItsAnnotation() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PD4Device device = newDevice(out);
        // A password is set before drawing; the checks below still open the result with
        // Loader.loadPDF and no password.
        device.setPassword("owner", 4, false);
        device.drawString("see attachment", 10, 100);
        // ISO_8859_1 is used both here and when reading back, so the bytes round-trip to the same
        // string.
        device.embedAttachment(new Rectangle(10, 120, 20, 20), "hello attachment".getBytes(StandardCharsets.ISO_8859_1), 0, "a.txt", "A note", "Paperclip");
        device.dispose();

        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            PDAnnotationFileAttachment annotation = (PDAnnotationFileAttachment) doc.getPage(0).getAnnotations().get(0);
            assertEquals("A note", annotation.getContents());
            PDComplexFileSpecification file = (PDComplexFileSpecification) annotation.getFile();
            assertEquals("a.txt", file.getFile());
            // The embedded file must hold exactly the bytes passed to embedAttachment.
            assertEquals("hello attachment", new String(file.getEmbeddedFile().toByteArray(), StandardCharsets.ISO_8859_1));
        }
    }
}
