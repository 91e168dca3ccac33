/*
 * Turns a stream of layout calls (paragraphs, text runs, fonts, colours, lists, tables, pictures)
 * into an RTF document, using Graphics2D mainly as the call surface; most drawing primitives only
 * pass a message to logUnsupported. Work runs in two passes chosen by beginPass: in the clip pass
 * (mode 1) registerColor and beginOrderedList gather colour and list-template tables. In the
 * rendering pass (mode 2) beginPass prints the header and those tables, and the write methods then
 * fill a text buffer. Text outside tables goes to rtfBuffer; text inside tables goes to the
 * current RtfTable, whose finished root content is appended to rtfBuffer. flushBuffer prints
 * rtfBuffer, and dispose closes the document group and the stream.
 */
package org.wellarel.pd4ml.pdf;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.BmpEncoder;

/**
 * Creates an RTF file
 */
public class PdfWriter extends Graphics2D implements PdfTableGraphics, PdfPageGraphics {

    /**
     * Layout width in pixels; the constructor divides the text width in twips by it to get
     * twipsPerPixel, and create passes it on to the clone.
     */
    private int resolution;
    /**
     * Page size, multiplied by 20 (twips per point) for the page and paper size words written in
     * beginPass.
     */
    private Dimension pageSize;
    /**
     * Page margins; they feed the section margins in beginPass and the text width in the
     * constructor.
     */
    private Insets margins;

    /**
     * Page width minus left and right margins, in twips; it is the numerator of twipsPerPixel.
     */
    private int textWidth;
    private int lastMarker = -1;
    private int pendingMarkers = 0;

    // twips per pixel
    private double twipsPerPixel;

    /**
     * Body text outside tables, built up until flushBuffer prints it; beginParagraph, writeText
     * and the other write methods append here when currentTable is null.
     */
    private StringBuffer rtfBuffer = new StringBuffer();

    /**
     * Last opaque colour accepted by setColor; getColor returns it.
     */
    private Color foreground = null;
    /**
     * Background remembered by setBackground; setBackground uses it to decide whether a null
     * argument must reset the background to white.
     */
    private Color background = null;
    /**
     * Font last emitted by setFont or applyFont. Methods that close an RTF group set it to null so
     * that the next font call writes its control words again.
     */
    private Font currentFont = null;
    /**
     * Font, style and size control words of the last font change; list templates and list items
     * copy it so that their number or bullet uses the running font.
     */
    private String fontCommand = "\\f1";
    /**
     * Last \cf colour command from setColor, repeated in list items so their text keeps the
     * colour.
     */
    private String colorCommand = "";

    /**
     * Rectangle stored by the clip methods; no output depends on it.
     */
    private Rectangle clipBounds = null;

    /**
     * In the rendering pass, prints the document header, the tables gathered during the clip pass
     * and any buffered body. Other modes only reset the font.
     */
    public void beginPass(int mode) {
        // Every write method drops output unless mode is the rendering mode, so the clip pass only
        // collects tables.
        this.mode = mode;
        currentFont = null;
        // The header is written once, at the start of the rendering pass; colours and lists
        // registered after this point are not in the printed tables.
        if (mode == RENDERING_MODE) {
            // Opens the outer document group, which dispose closes with its final brace. Title and
            // author were escaped by their setters.
            String header = "{\\rtf1\n" + "{\\info"
                    + ((title != null) ? "\n{\\title " + title + "}" : "")
                    + ((author != null) ? "\n{\\author " + author + "}" : "")
                    + "\n}\n";

            // Fixed footer group with a notice and a hyperlink field, written before any section
            // formatting.
            header += "{\\footer\\pard\\plain\\f0\\fs12 document produced by an evaluation copy "
                    + "of pd4ml. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://pdf-tool.example/\"}}"
                    + "{\\fldrslt{\\ul http://pdf-tool.example}}}\\par}";

            // titlePage comes from the constructor's multipage flag: \titlepg enables distinct
            // first-page header and footer groups (see setHeaderMode), and \sbkpage makes sections
            // start on a new page.
            if (titlePage) {
                header += "\\titlepg\\sbkpage";
            }

            // Page and paper size in twips. For example, a width of 595 gives 11900 twips. The
            // header and footer distances use the top and bottom page margins.
            header += "\\pgwsxn"
                    + ((int) (pageSize.getWidth() * 20)) + "\\pghsxn"
                    + ((int) (pageSize.getHeight() * 20)) + "\\paperw"
                    + ((int) (pageSize.getWidth() * 20)) + "\\paperh"
                    + ((int) (pageSize.getHeight() * 20))
                    + "\\headery" + (margins.top * 20) + "\\footery"
                    + (margins.bottom * 20);

            // Each margin is the page margin in twips plus the extra pixel margin from setMargins,
            // rounded by adding 0.5 before truncating. With a left margin of 36, marginLeft 10 and
            // twipsPerPixel 13.075: 720 + 130.75 + 0.5 = 851.25, so \margl851. The same values are
            // repeated as section margins.
            header += "\\margl" + (int) ((margins.left * 20)
                    + (marginLeft * twipsPerPixel) + 0.5)
                    + "\\margr"
                    + (int) ((margins.right * 20)
                            + (marginRight * twipsPerPixel) + 0.5)
                    + "\\margt"
                    + (int) ((margins.top * 20)
                            + (marginTop * twipsPerPixel) + 0.5)
                    + "\\margb"
                    + (int) ((margins.bottom * 20)
                            + (marginBottom * twipsPerPixel) + 0.5)
                    + "\\marglsxn"
                    + (int) ((margins.left * 20)
                            + (marginLeft * twipsPerPixel) + 0.5)
                    + "\\margrsxn"
                    + (int) ((margins.right * 20)
                            + (marginRight * twipsPerPixel) + 0.5)
                    + "\\margtsxn"
                    + (int) ((margins.top * 20)
                            + (marginTop * twipsPerPixel) + 0.5)
                    + "\\margbsxn"
                    + (int) ((margins.bottom * 20)
                            + (marginBottom * twipsPerPixel) + 0.5);

            // Default character format: font 1, no italic or bold, size 16 half-points.
            header += "\\widowctrl\\f1\\i0\\b0\\fs16";
            out.print(header);

            // Tables are printed only when the clip pass added entries; an empty table is left out
            // of the document.
            if (!"".equals(fontTable)) {
                out.print("{\\fonttbl" + fontTable + "\n}\n");
            }
            // The leading semicolon leaves slot 0 of the colour table empty, which is why
            // colorIndex and registerColor number colours from 1.
            if (!"".equals(colorTable)) {
                out.print("{\\colortbl;" + colorTable + "\n}\n");
            }

            out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");
            // The override table is printed only together with the list table, because each list
            // template gets one entry in each (see beginOrderedList).
            if (!"".equals(listTable)) {
                out.print("{\\*\\listtable" + listTable + "}\n");
                out.print("{\\listoverridetable" + listOverrideTable + "}\n");
            }
            // Anything buffered before the header was printed follows it directly.
            flushBuffer();
        }
    }

    /**
     * Destination of all output; the constructor wraps the caller's stream.
     */
    private PrintStream out;

    /**
     * Once set, later setMargins calls are ignored, so the first caller's margins win.
     */
    private boolean marginsSet = false;
    private int marginLeft = 0;
    private int marginTop = 0;
    private int marginRight = 0;
    private int marginBottom = 0;

    /**
     * Records extra margins in pixels, which beginPass adds to the page margins. Only the first
     * call has any effect.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        if (marginsSet) {
            return;
        }
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        marginsSet = true;
    }

    /**
     * Opens a header group: \headerf for the first page, \header for the others. The content
     * follows through the normal write methods until endHeaderMode closes the group.
     */
    public void setHeaderMode(boolean firstPage) {
        if (firstPage) {
            writeRaw("\n{\\headerf\\pard");
        } else {
            writeRaw("\n{\\header\\pard");
        }
    }

    public void endHeaderMode() {
        writeRaw("}");
    }

    /**
     * Opens a footer group and starts it with the same fixed notice and link as the document
     * footer, followed by a line break. Later writes add to that footer until endFooterMode closes
     * it.
     */
    public void setFooterMode(boolean firstPage) {
        if (firstPage) {
            writeRaw("\n{\\footerf\\pard");
        } else {
            writeRaw("\n{\\footer\\pard");
        }

        writeRaw("\\plain\\f0\\fs12 document produced by an evaluation copy of pd4ml. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://pdf-tool.example/\"}}"
                + "{\\fldrslt{\\ul http://pdf-tool.example}}}\\line\n");
    }

    public void endFooterMode() {
        writeRaw("}");
    }

    /**
     * Prints everything collected in rtfBuffer and starts a new buffer. Table content reaches
     * rtfBuffer only when the root table ends, so open tables are not printed by this call.
     */
    public void flushBuffer() {
        out.print(rtfBuffer.toString());
        out.flush();
        rtfBuffer = new StringBuffer();
    }

    private boolean active = true;

    /**
     * True when the last thing written was a control word. writeText then puts a space before its
     * text, because RTF reads that space as the end of the control word instead of as part of the
     * text.
     */
    private boolean needsSpace = true; // default is true

    /**
     * True from the start of a paragraph or cell until the first visible text. Leading spaces and
     * whitespace-only text are dropped in this state.
     */
    private boolean atParagraphStart = true;
    /**
     * Set after a paragraph or table closes. It has the same effect on leading spaces as
     * atParagraphStart, and beginParagraph checks it to avoid closing a paragraph twice.
     */
    private boolean afterBreak = false;
    /**
     * Set by markParagraphPending: keeps leading spaces of the next text even at a paragraph
     * start. beginParagraph clears it.
     */
    private boolean paragraphPending = false;

    /**
     * Writes visible text after escaping it, handling paragraph-start whitespace and control-word
     * separation. Nothing is written outside the rendering pass, or for null or empty input.
     */
    public void writeText(String text) {
        if (mode != RENDERING_MODE || !active || text == null || text.equals("")) {
            return;
        }
        // Escaping comes first, so the space handling below works on the final RTF characters.
        text = escapeRtf(text);

        // ignore leading spaces after break
        boolean emptyString = text.trim().equals("");
        // At a paragraph start or after a break, a non-blank text loses its leading spaces: "  Hi"
        // becomes "Hi". paragraphPending turns this off.
        if (!emptyString && !paragraphPending && (atParagraphStart || afterBreak) && text.startsWith(" ")) {
            // remove leading spaces
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != ' ') {
                    text = text.substring(i);
                    break;
                }
            }
        }

        // The separating space is added before the blank check below, so a blank text at paragraph
        // start is still dropped as a whole.
        if (needsSpace) {
            text = " " + text;
        }
        // Whitespace-only text at a paragraph start or after a break writes nothing and leaves all
        // flags unchanged.
        if ((atParagraphStart || afterBreak) && emptyString) {
            return;
        }

        // Inside a table, text goes to the current cell and marks the cell as holding text.
        if (currentTable != null) {
            currentTable.appendText(text);
        } else {
            rtfBuffer.append(text);
        }
        // Any visible text ends the paragraph-start state, and the next text needs no separator.
        atParagraphStart = false;
        afterBreak = false;
        needsSpace = false;
    }

    private String escapeRtf(String s) {

        if (s == null || s.length() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();

        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);

            if (c == '{' || c == '}' || c == '\\') {
                sb.append('\\').append(c);
            } else {
                if (c > 31 && c < 128 || c == '\n') {
                    sb.append(c);
                } else {
                    sb.append("\\u").append((short) c).append("?");
                }
            }
        }

        // After escaping, the tokens "$[/]", "$[<]" and "$[>]" are replaced with a raw backslash
        // and raw braces, so callers can pass control words through text. The replacement runs
        // only when "$[/]" occurs in the input.
        if (s.indexOf("$[/]") >= 0) {
            return PdfBaseWriter.replaceToken(PdfBaseWriter.replaceToken(
                    PdfBaseWriter.replaceToken(sb.toString(), "$[/]", "\\"), "$[<]", "{"),
                    "$[>]", "}");
        } else {
            return sb.toString();
        }
    }

    /**
     * Appends RTF exactly as given. Inside a table it counts as cell text and releases any
     * buffered cell prefix; afterwards the next text gets a separating space.
     */
    public void writeRaw(String text) {
        if (mode != RENDERING_MODE || !active) {
            return;
        }
        if (currentTable != null) {
            currentTable.appendText(text);
        } else {
            rtfBuffer.append(text);
        }
        needsSpace = true;
    }

    /**
     * Like writeRaw, but inside a table the words are added with appendBuffered: they go into the
     * cell and into its prefix without marking the cell as holding text.
     */
    public void writeControl(String text) {
        if (mode != RENDERING_MODE || !active) {
            return;
        }
        if (currentTable != null) {
            currentTable.appendBuffered(text);
        } else {
            rtfBuffer.append(text);
        }
        needsSpace = true;
    }

    private boolean isAtParagraphStart() {
        return atParagraphStart;
    }

    /**
     * Reports whether the current table cell has no text yet. Outside a table it answers false.
     */
    public boolean isCellEmpty() {
        if (currentTable != null) {
            return !currentTable.hasText();
        }
        return false;
    }

    /**
     * Removes the last occurrence of text from the active buffer (current cell or body), together
     * with everything after it, but only when everything after it is whitespace. It returns
     * whether it removed anything. Example: "...x\n\\par}  \n" with text "\n\\par}" is cut back to
     * "...x".
     */
    public boolean removeTrailing(String text) {
        if (text == null || text.equals("")) {
            return false;
        }
        StringBuffer b = (currentTable != null) ? currentTable.content : rtfBuffer;

        if (b.length() == 0) {
            return false;
        }
        int i = b.lastIndexOf(text);
        if (i < 0) {
            return false;
        }
        // Any non-whitespace after the match means the text is not trailing, so nothing is
        // removed.
        for (int j = i + text.length(); j < b.length(); j++) {
            if (!Character.isWhitespace(b.charAt(j))) {
                return false;
            }
        }
        if (currentTable != null) {
            currentTable.content.setLength(i);
        } else {
            rtfBuffer.setLength(i);
        }
        return true;
    }

    // writes a fixed 1x1 picture scaled to the given size
    public void addRule(int width, int height, String align) {

        // Pixel sizes become twips, rounded to the nearest whole number.
        int tWidth = (int) ((width * twipsPerPixel) + 0.5);
        int tHeight = (int) ((height * twipsPerPixel) + 0.5);
        // An alignment other than left, right or center adds no paragraph alignment word to the
        // picture group.
        String tAl = "";
        if ("left".equals(align)) {
            tAl = "\\ql";
        } else if ("right".equals(align)) {
            tAl = "\\qr";
        } else if ("center".equals(align)) {
            tAl = "\\qc";
        }
        // After the closing \pard, the table position words mark the following paragraphs as
        // in-table again.
        String tbl = "";
        if (currentTable != null) {
            tbl = "\\intbl\\itap" + currentTable.getNestLevel();
        }

        // The picture group carries a fixed embedded image in two forms (a shppict version and a
        // nonshppict fallback). Only the goal size words vary with the arguments, followed by a
        // paragraph end and \pard.
        String data = "{{\\line" + tAl + "{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" + tHeight
                + "\\pichgoal" + tWidth
                + "\\jpegblip\n"
                + "ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n"
                + "01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n"
                + "01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n"
                + "11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n"
                + "00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}{\\nonshppict\n{\\pict\\picw26\\pich26\\picwgoal"
                + tHeight + "\\pichgoal" + tWidth + "\\wmetafile8\\blipupi-96\n"
                + "0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n"
                + "00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n"
                + "00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n"
                + "0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n"
                + "01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n"
                + "0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\n"
                + "c000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n"
                + "03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n"
                + "0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n"
                + "000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n"
                + "010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n"
                + "803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n"
                + "00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n"
                + "0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\n"
                + "ff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n"
                + "0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n"
                + "0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n"
                + "0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n"
                + "010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n"
                + "00002701ffff030000000000}}\\par\\pard}}\\pard" + tbl + "";

        // The alignment goes out as a control word before the picture; inside a table it also
        // becomes part of the cell prefix.
        setAlignment(align);
        writeRaw(data);
    }

    /**
     * Stores the page geometry and derives twipsPerPixel. The pixel-margin and title-page settings
     * are used later by beginPass.
     */
    public PdfWriter(
            OutputStream out,
            int resolution,
            Dimension pageSize,
            Insets margins,
            boolean multipage,
            boolean rightToLeftLanguage) {

        this.resolution = resolution;
        this.pageSize = pageSize;
        this.margins = margins;
        this.titlePage = multipage;
        this.rtl = rightToLeftLanguage;

        // Example: width 595 with margins of 36 on each side gives (595 - 72) * 20 = 10460 twips
        // of text width.
        textWidth = (pageSize.width - margins.left - margins.right) * 20;
        // resolution is clamped to at least 1 to avoid dividing by zero. A resolution of 800 with
        // the numbers above gives 13.075 twips per pixel; every pixel value in this class is
        // scaled by this factor.
        twipsPerPixel = (double) (textWidth) / (Math.max(1, resolution));
        this.out = new PrintStream(out);
    }

    /**
     * Mode in which output is written; beginPass prints the header on entering it.
     */
    private static final int RENDERING_MODE = 2;
    /**
     * Collecting mode: registerColor and the list template numbering work only here, and all
     * writes are dropped.
     */
    private static final int CLIP_MODE = 1;
    /**
     * Starts at 0, which is neither mode, so a new writer (for example one from create) drops
     * output until beginPass runs.
     */
    private int mode;

    /**
     * Prints the remaining body, the brace that closes the document group opened in beginPass, and
     * closes the stream; no writes may follow.
     */
    public void dispose() {
        flushBuffer();
        out.print("}\n");
        out.flush();
        out.close();
    }

    private String title;
    private String author;

    /**
     * Escaped at once, because beginPass inserts the value into the info group as it is.
     */
    public void setTitle(String title) {
        this.title = escapeRtf(title);
    }

    public void setAuthor(String author) {
        this.author = escapeRtf(author);
    }
    private boolean titlePage;

    /**
     * Starts a bookmark with the escaped name; endDestination must close it with the same name.
     */
    public void setDestination(String name) {
        writeRaw("{\\*\\bkmkstart " + escapeRtf(name) + "}");
    }

    public void endDestination(String name) {
        writeRaw("{\\*\\bkmkend " + escapeRtf(name) + "}");
    }
    /**
     * Bit flags for applyStyle and closeStyle, which may be combined: 3 means underline and
     * strikethrough.
     */
    private static final int STYLE_UNDERLINE = 1;
    private static final int STYLE_STRIKETHROUGH = 2;

    public void applyStyle(int style) {
        if (style > 0) {
            writeRaw("{");
        }
        if ((style & STYLE_UNDERLINE) > 0) {
            writeRaw("\\ul1");
        }
        if ((style & STYLE_STRIKETHROUGH) > 0) {
            writeRaw("\\strike");
        }
    }

    public void closeStyle(int style) {
        if (style > 0) {
            writeRaw("\\plain\\ulnone}");
        }
    }

    /**
     * Opens a hyperlink field whose result group stays open for the link text; endLink closes it
     * with the same appendToLast value. appendToLast also underlines that text.
     */
    public void setLink(String url, boolean appendToLast) {

        if (appendToLast) {
            writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(url) + "\"}}{\\fldrslt{\\ul\n");
        } else {
            writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(url) + "\"}}{\\fldrslt{\n");
        }

    }

    /**
     * Closes the three groups opened by setLink (result, field result, field) and adds a space.
     * The underline is turned off first when it was on.
     */
    public void endLink(boolean appendToLast) {
        if (appendToLast) {
            writeRaw("\\ul0}}} ");
        } else {
            writeRaw("}}} ");
        }
        // Formatting inside the field group is lost when the group closes, so the next font call
        // must write the font again.
        currentFont = null;

    }
    /**
     * Colour table entries as \redR\greenG\blueB; triples, printed by beginPass. An entry's
     * position matches the index held in colorIndexes.
     */
    private String colorTable = "";
    /**
     * Maps Color.toString() to the 1-based colour table index.
     */
    private HashMap colorIndexes = new HashMap();
    /**
     * Font table entries written by applyFont and setFont, keyed by family name in fontIndexes.
     */
    private String fontTable = "";
    private HashMap fontIndexes = new HashMap();
    /**
     * List templates and overrides collected by beginOrderedList and printed by beginPass.
     */
    private String listTable = "";
    private String listOverrideTable = "";
    /**
     * Left indents in twips for list levels 0 to 8: 720 plus 360 per level. beginListItem clamps
     * levels so that an index is always in range.
     */
    private static final int[] LIST_INDENTS = {720, 1080, 1440, 1800, 2160,
        2520, 2880, 3240, 3600};
    /**
     * Maps the caller's list id, as a string, to the template number assigned in the clip pass;
     * beginListItem reads it to pick \ls.
     */
    private HashMap listIds;
    private int listCounter = 0;

    /**
     * Adds a nine-level list template and a matching override to the list tables. Bullet lists
     * always use \levelnfc23 and cycle three bullet glyphs across the levels. Numbered lists use
     * the format chosen by listType, with "N." text per level.
     */
    public void beginOrderedList(boolean numbered, int listType, int listId) {
        if (!active) {
            return;
        }
        String s = "\\levelnfc";
        String code = null;
        // Maps the caller's list type to a \levelnfc number-format word. Any other type leaves
        // code null, and a numbered list then falls back to \levelnfc0 below.
        switch (listType) {
            case 0:
                code = s + "255";
                break;
            case 1:
                code = s + "4";
                break;
            case 2:
                code = s + "3";
                break;
            case 3:
                code = s + "2";
                break;
            case 4:
                code = s + "1";
                break;
            case 5:
                code = s + "23";
                break;
            case 6:
                code = s + "18";
                break;
            default:
                break;
        }

        int listTemplateId = 0;
        // New template ids are assigned only in the clip pass: listCounter gives 1, 2, 3 and so
        // on. In the other pass listTemplateId stays 0.
        if (mode == CLIP_MODE) {
            listCounter++;
            listTemplateId = listCounter;
            if (listIds == null) {
                listIds = new HashMap();
            }
            // Records the template number under the caller's id so that beginListItem can refer to
            // it with \ls.
            listIds.put("" + listId, new Integer(listTemplateId));
        }

        if (!numbered) {

            // A bullet list overrides whatever format listType chose.
            code = "\\levelnfc23";
            listTable = listTable + "{\\list\\listtemplateid" + (listTemplateId) + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[0] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[1] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[2] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[3] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[4] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[5] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[6] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[7] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCommand + "\\dbch\\fi-360\\li" + LIST_INDENTS[8] + "}\\listid" + (listTemplateId) + "}\n";
            // Each template gets an override with the same number, which is what \ls in list items
            // refers to.
            listOverrideTable = listOverrideTable + "{\\listoverride\\listid" + (listTemplateId) + "\\listoverridecount0"
                    + "\\ls" + (listTemplateId) + "}\n";
        } // if bullet list

        if (numbered) {
            // define all 9 levels
            if (code == null) {
                code = "\\levelnfc0";
            }

            // Each level's \leveltext "\'02\'0N." is two characters long: a placeholder for the
            // number of level N followed by a period. \levelnumbers marks position 1 as that
            // placeholder.
            listTable = listTable + "{\\list\\listtemplateid" + (listTemplateId) + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[0] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[1] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[2] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[3] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[4] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[5] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[6] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[7] + "}\n"
                    + "{\\listlevel" + code + "\\leveljc0\\levelstartat1\\levelfollow0"
                    + "{" + fontCommand + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + fontCommand + "\\fi-360\\li" + LIST_INDENTS[8] + "}\\listid" + (listTemplateId) + "}\n";
            listOverrideTable = listOverrideTable + "{\\listoverride\\listid" + (listTemplateId) + "\\listoverridecount0"
                    + "\\ls" + listTemplateId + "}\n";
        } // if numbered
    }

    /**
     * Starts a list paragraph showing either the caller's number text or a bullet. It leaves three
     * groups open, which endListItem closes. Call endListItem once per item.
     */
    public void beginListItem(int listLevel, boolean numbered, String text, int listId) {
        if (!active) {
            return;
        }
        // Levels are clamped to 0..8 because LIST_INDENTS has nine entries; a level of 12 is
        // written as level 8.
        if (listLevel < 0) {
            listLevel = 0;
        }
        if (listLevel > 8) {
            listLevel = 8;
        }
        // Falls back to list override 1 when no template was recorded for this list id.
        int listN = 1;
        if (listIds != null) {
            Integer oListId = (Integer) listIds.get("" + listId);
            if (oListId != null) {
                listN = oListId.intValue();
            }
        }

        // Inside a table, the paragraph and its list-text group are marked in-table at the current
        // nesting level.
        String tbl = "";
        if (currentTable != null) {
            tbl = "\\intbl\\itap" + currentTable.getNestLevel();
        }

        if (numbered) {

            // Opens the item paragraph group with the running font and colour. The \listtext group
            // shows the escaped caller text. It then opens two more groups, "{\rtlch" and
            // "{\pard", for the item body.
            writeRaw("{\\pard\n"
                    + tbl
                    + "\\plain "
                    + fontCommand
                    + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}"
                    + colorCommand
                    + "\\kerning1\\hich\\dbch\\loch{\\listtext"
                    + "\\pard" + tbl + fontCommand + "\\plain " + " "
                    + escapeRtf(text)
                     + "  }\\ilvl" + listLevel + "\\ls" + listN
                     + " \\li" + LIST_INDENTS[listLevel] + "\\ri0"
                     + "\\lin" + LIST_INDENTS[listLevel] + "\\rin0"
                     + "\\fi-360"
                     + "{\\rtlch \\ltrch\\loch" + fontCommand + " "
                     + "{\\pard");


        } else {

            writeRaw("{\\pard\n"
                    + tbl
                    + "\\plain "
                    + fontCommand
                    + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}"
                    + colorCommand
                    + "\\kerning1\\hich\\dbch"
                    + fontCommand
                    + "\\loch{\\listtext\\pard" + tbl + fontCommand + "\\plain \\hich\\dbch\\loch {\\u8226  }"
                    + " }\\ilvl" + listLevel + "\\ls" + listN
                     + " \\li" + LIST_INDENTS[listLevel] + "\\ri0"
                     + "\\lin" + LIST_INDENTS[listLevel] + "\\rin0"
                     + "\\fi-360"
                     + "{\\rtlch \\ltrch\\loch" + fontCommand + " "
                     + "{\\pard");

        } // if bullet list

        // The item body starts like a new paragraph, so leading spaces and blank text are dropped.
        atParagraphStart = true;
    }

    /**
     * Closes the groups opened by beginListItem, adds the requested paragraph alignment, and ends
     * the paragraph. In a table it only closes the outer group, without \par.
     */
    public void endListItem(String paragraphAlignmentId, boolean isInTable) {
        if (!active) {
            return;
        }

        // there is an empty paragraph => remove it
        if (removeTrailing("\n\\par}")) {
            // The brace of the removed paragraph is written back without its \par, so the group
            // count stays balanced and no empty paragraph is left in the item.
            writeRaw("\n}");
        }

        // Closes the "{\rtlch" and "{\pard" groups opened by beginListItem.
        writeRaw("}}");
        if ("left".equals(paragraphAlignmentId)) {
            writeRaw("\\ql");
        } else if ("right".equals(paragraphAlignmentId)) {
            writeRaw("\\qr");
        } else if ("center".equals(paragraphAlignmentId)) {
            writeRaw("\\qc");
        } else if ("justify".equals(paragraphAlignmentId)) {
            writeRaw("\\qj");
        }

        // Closes the item's outer "{\pard" group; outside a table \par ends the paragraph first.
        if (isInTable) {
            writeRaw("}");
        } else {
            writeRaw("\\par}");
        }
    }

    /**
     * Table receiving content; null outside tables. When a nested table opens, the enclosing table
     * waits in tableStack.
     */
    private RtfTable currentTable;
    private Stack tableStack = new Stack();

    /**
     * Starts a table with its sizes converted to twips, either as the root or nested inside the
     * current table. It then opens the table's first cell group.
     */
    public void beginTable(Color background, boolean isNestedTable, int usedWidth, int cellPadding, int border, int indent) {
        if (!active) {
            return;
        }

        if (currentTable == null) {
            currentTable = new RtfTable(null, this,
                    (int) (usedWidth * twipsPerPixel + 0.5),
                    (int) (cellPadding * twipsPerPixel + 0.5),
                    (int) (border * twipsPerPixel + 0.5),
                    (int) (indent * twipsPerPixel + 0.5));
        } else {
            // The enclosing table is pushed so that endTable() can return to it when the nested
            // one closes.
            tableStack.push(currentTable);
            currentTable = currentTable.openNestedTable(isNestedTable,
                    (int) (usedWidth * twipsPerPixel + 0.5),
                    (int) (cellPadding * twipsPerPixel + 0.5),
                    (int) (border * twipsPerPixel + 0.5),
                    (int) (indent * twipsPerPixel + 0.5));
        }
        currentTable.openCell(background, isNestedTable);
        // Whatever follows the cell opening is separated from it by a space.
        needsSpace = true;
    }

    /**
     * Converts the row's cell geometry from pixels to twips and passes the row definition to the
     * current table. Outside a table nothing happens.
     */
    public void drawRow(
            PdfCellStyle[] cells,
            Color background,
            boolean keepWithNext,
            boolean keepTogether,
            boolean headerRow) {
        if (!active) {
            return;
        }

        if (currentTable != null) {
            needsSpace = true;
            for (int i = 0; i < cells.length; i++) {
                // Values are overwritten in place in the caller's cell objects, so a cells array
                // must pass through here only once. y becomes each cell's right edge for \cellx.
                cells[i].y = (int) (twipsPerPixel * cells[i].y + 0.5);
                cells[i].height = (int) (twipsPerPixel * cells[i].height + 0.5);

                cells[i].padding.left = (int) (twipsPerPixel * cells[i].padding.left + 0.5);
                cells[i].padding.right = (int) (twipsPerPixel * cells[i].padding.right + 0.5);
                cells[i].padding.top = (int) (twipsPerPixel * cells[i].padding.top + 0.5);
                cells[i].padding.bottom = (int) (twipsPerPixel * cells[i].padding.bottom + 0.5);

                // The margin values become the border widths written by writeRowDefinition.
                cells[i].margin.left = (int) (twipsPerPixel * cells[i].margin.left + 0.5);
                cells[i].margin.right = (int) (twipsPerPixel * cells[i].margin.right + 0.5);
                cells[i].margin.top = (int) (twipsPerPixel * cells[i].margin.top + 0.5);
                cells[i].margin.bottom = (int) (twipsPerPixel * cells[i].margin.bottom + 0.5);
            }

            currentTable.writeRowDefinition(cells, background, keepWithNext, keepTogether, headerRow);
        }
    }

    /**
     * Passes the cell boundary to the current table. Afterwards the next text is treated as a
     * paragraph start, so its leading spaces are dropped.
     */
    public void endCell(boolean nextCellIsInTable) {
        if (!active) {
            return;
        }

        if (currentTable != null) {
            currentTable.endCell(nextCellIsInTable);
            atParagraphStart = true;
        }
    }

    /**
     * A root block (a table cell) starts: its paragraphs go to the current cell.
     */
    public void beginRoot(boolean nextCellIsInTable) {
        endCell(nextCellIsInTable);
    }

    /**
     * The root block (a table cell) ends with the cell mark.
     */
    public void endRoot(boolean nextCellIsInTable) {
        endCell(!nextCellIsInTable);
    }

    /**
     * A slot that continues a row span from above starts an empty merged cell.
     */
    public void setSpanning(boolean spanning) {
        if (spanning) {
            endCell(false);
        }
    }

    /**
     * Ends the empty cell of a row-span continuation.
     */
    public void setSkipping(boolean skipping) {
        if (skipping) {
            endCell(true);
        }
    }

    /**
     * A cell that is not painted still needs its place in the row: false starts it empty.
     */
    public void setCellMode(boolean painted) {
        if (!painted) {
            endCell(false);
        }
    }

    /**
     * false ends the empty cell started by setCellMode(false).
     */
    public void setCellTextMode(boolean painted) {
        if (!painted) {
            endCell(true);
        }
    }

    /**
     * Buffers the RTF of one table. A root table (depth 0) uses \trowd rows directly in its
     * content. A nested table buffers its row properties and copies its whole content into its
     * parent when it closes.
     */
    public static class RtfTable {

        /**
         * All RTF for this table; the writer's rtfBuffer receives it when the root table ends.
         */
        private StringBuffer content = new StringBuffer();
        private RtfTable parent;
        /**
         * Nesting depth: 0 for a root table, and one more for each enclosing table. \itap takes
         * getNestLevel(), which is depth + 1.
         */
        private int depth = 0;
        private PdfWriter owner;
        /**
         * Row definition for the current row. A nested table keeps it until endRow writes it after
         * the cells; closeTable appends the parent's pending value.
         */
        private String pendingRowProps = "";
        /**
         * Set on the parent by openNestedTable. The first appendText afterwards writes the
         * buffered prefix again, and finishCell then writes a separate cell end.
         */
        private boolean cellStarted = false;

        /**
         * Whether text reached the current cell since the last endCell(false); the writer's
         * isCellEmpty reads it.
         */
        private boolean textWritten = false;
        /**
         * Control words written by appendBuffered since the last finishCell, kept so that
         * appendText can write them again.
         */
        private String cellPrefix;

        /**
         * Background of the table's opening cell, used in writeRowDefinition as the last choice
         * for cell shading.
         */
        private Color cellBackground;
        private int indent = 0;
        private int cellWidth = 0;
        private int rowHeight = 0;

        public String getPendingProps() {
            return pendingRowProps;
        }

        public boolean hasText() {
            return textWritten;
        }

        public int getNestLevel() {
            return depth + 1;
        }

        /**
         * Fields are filled from the arguments in the order shown: indent from cellSpacing,
         * cellWidth from cellPadding, rowHeight from indent. The border argument is not stored.
         */
        public RtfTable(RtfTable parent, PdfWriter owner, int cellSpacing,
                int cellPadding, int border, int indent) {

            this.parent = parent;
            this.indent = cellSpacing;
            this.cellWidth = cellPadding;
            this.rowHeight = indent;

            this.owner = owner;
            // Depth is found by walking the parent chain. A table inside a table inside a root
            // ends up at depth 2 and writes \itap3.
            if (parent != null) {
                depth++;
                RtfTable t = parent;
                while ((t = t.getParent()) != null) {
                    depth++;
                }
            }
        }

        /**
         * Writes the opening of the table's cell group and registers its background colour; the
         * colour is added to the table only during the clip pass.
         */
        public void openCell(Color background, boolean nestedTable) {
            cellBackground = background;
            owner.registerColor(background);
            // A root table opens two groups, which closeTable and the writer's endTable close. A
            // nested table opens one. The \par is left out only for a nested table whose cellWidth
            // is not positive.
            if (depth == 0) {
                if (nestedTable && cellWidth <= 0) {
                    content.append("{{\n");
                } else {
                    if (cellWidth > 0) {
                        content.append("\\line");
                    }
                    content.append("{{\n\\par\n");
                }
            } else {
                if (nestedTable && cellWidth <= 0) {
                    content.append("{\n");
                } else {
                    content.append("{\n\\par\n");
                }
            }
        }

        /**
         * Ends the table. A nested table closes its group, adds the parent's pending row
         * definition, and copies its whole content into the parent as text, which marks the parent
         * cell as holding text.
         */
        public void closeTable() {
            if (depth == 0) {
                content.append("\\pard}\n");
            } else {
                content.append("}").append(parent.getPendingProps());
                parent.appendText(toString());
            }
            if (rowHeight > 0) {
                content.append("\\line");
            }
        }

        /**
         * Builds the row definition from already converted cells. The row height is the smallest
         * cell height, and the row alignment comes from the first cell's align. A null or empty
         * array changes nothing.
         */
        public void writeRowDefinition(
                PdfCellStyle[] cells,
                Color background,
                boolean keepWithNext,
                boolean keepTogether,
                boolean headerRow) {

            if (cells == null || cells.length == 0) {
                return;
            }
            // The keep flags are stored for endCell, which writes them into each following cell
            // paragraph.
            this.keepNext = keepWithNext;
            this.keepTogether = keepTogether;
            // Heights are in twips here because drawRow converted them before calling.
            int height = cells[0].height;  // dims converted already 
            for (int i = 1; i < cells.length; i++) {
                height = Math.min(height, cells[i].height);
            }
            // Registers the row background so that, in the clip pass, it gets a colour table index
            // the lookups below can find.
            owner.registerColor(background); // background of table

            pendingRowProps = "";

            String ral = "";
            if ("left".equals(cells[0].align)) {
                ral = "\\trql";
            } else if ("right".equals(cells[0].align)) {
                ral = "\\trqr";
            } else if ("center".equals(cells[0].align)) {
                ral = "\\trqc";
            }

            // A root table writes its row definition into content straight away, before the cell
            // text; a nested table keeps it for endRow.
            if (depth == 0) {
                pendingRowProps += "\\trowd" + ral + (headerRow ? "\\trhdr" : "");
                if (owner.rtl) {
                    pendingRowProps += "\\rtlrow";
                }
                // No \trrh is written when the height reaches the twips value of 32767 pixels, for
                // example 428428 twips at 13.075 twips per pixel.
                if (height < (int) (32767 * owner.twipsPerPixel)) {
                    pendingRowProps += "\\trrh" + height;
                }
                if (indent > 0) {
                    pendingRowProps += "\\tblindtype3" + "\\tblind" + indent;
                }

                pendingRowProps += "\n";

                for (int i = 0; i < cells.length; i++) {
                    // Cells marked sameAsLeft get no definition of their own, so the row has fewer
                    // \cellx boundaries than cells.
                    if (cells[i].sameAsLeft) {
                        continue;
                    }
                    // Vertical alignment defaults to centre; only "top" and "bottom" change it.
                    String alignV = "\\clvertalc";
                    if (cells[i].verticalAlign != null) {
                        if (cells[i].verticalAlign.equals("top")) {
                            alignV = "\\clvertalt";
                        } else if (cells[i].verticalAlign.equals("bottom")) {
                            alignV = "\\clvertalb";
                        }
                    }
                    // sameAsBelow starts a vertical merge (\clvmgf) and sameAsAbove continues it
                    // (\clvmrg); sameAsBelow wins if both are set.
                    String m = "";
                    if (cells[i].sameAsBelow) {
                        m = "\\clvmgf";
                    } else if (cells[i].sameAsAbove) {
                        m = "\\clvmrg";
                    }

                    // Shading is chosen in order: the cell's colour, then the row background, then
                    // the table's opening-cell background. Each must be fully opaque, and the
                    // first opaque one is used even if it has no colour table entry. -1 means no
                    // index.
                    int bgci = -1;
                    if (cells[i].backgroundColor != null && cells[i].backgroundColor.getAlpha() == 255) {
                        Integer tbgci = (Integer) owner.colorIndexes.get(cells[i].backgroundColor.toString());
                        if (tbgci != null) {
                            bgci = tbgci.intValue();
                        }
                    } // if cell background
                    else if (background != null && background.getAlpha() == 255) {
                        Integer tbgci = (Integer) owner.colorIndexes.get(background.toString());
                        if (tbgci != null) {
                            bgci = tbgci.intValue();
                        }
                    } else if (cellBackground != null && cellBackground.getAlpha() == 255) {
                        Integer tbgci = (Integer) owner.colorIndexes.get(cellBackground.toString());
                        if (tbgci != null) {
                            bgci = tbgci.intValue();
                        }
                    }

                    // Each border side uses the converted margin as its width, or \brdrnil when
                    // that is 0; a border colour adds \brdrcf. The cell's right edge is capped at
                    // 31500 twips.
                    pendingRowProps += alignV + m
                            + "\\clbrdrt" + ((cells[i].margin.top == 0)
                                    ? "\\brdrnil" : "\\brdrs\\brdrw" + cells[i].margin.top)
                            + (cells[i].borders != null && cells[i].borders.top != null
                                    ? "\\brdrcf" + owner.colorIndex(cells[i].borders.top) : "")
                            + "\\clbrdrb" + ((cells[i].margin.bottom == 0)
                                    ? "\\brdrnil" : "\\brdrs\\brdrw" + cells[i].margin.bottom)
                            + (cells[i].borders != null && cells[i].borders.bottom != null
                                    ? "\\brdrcf" + owner.colorIndex(cells[i].borders.bottom) : "")
                            + "\\clbrdrl" + ((cells[i].margin.left == 0)
                                    ? "\\brdrnil" : "\\brdrs\\brdrw" + cells[i].margin.left)
                            + (cells[i].borders != null && cells[i].borders.left != null
                                    ? "\\brdrcf" + owner.colorIndex(cells[i].borders.left) : "")
                            + "\\clbrdrr" + ((cells[i].margin.right == 0)
                                    ? "\\brdrnil" : "\\brdrs\\brdrw" + cells[i].margin.right)
                            + (cells[i].borders != null && cells[i].borders.right != null
                                    ? "\\brdrcf" + owner.colorIndex(cells[i].borders.right) : "")
                            + "\\clpadl" + cells[i].padding.left
                            + "\\clpadr" + cells[i].padding.right
                            + "\\clpadt" + cells[i].padding.top
                            + "\\clpadb" + cells[i].padding.bottom
                            + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3"
                            + (bgci < 0 ? "\\clshdrawnil" : "\\clcbpat" + bgci + "\\clcbpatraw" + bgci)
                            + "\\cellx" + (Math.min(cells[i].y, 31500)) + "\n";
                }
                content.append(pendingRowProps);
                pendingRowProps = "";
            } else {
                // For a nested row, only the paragraph nesting level and the row alignment go into
                // content now; the rest stays in pendingRowProps for endRow.
                content.append("\\pard\\itap").append("" + (depth + 1) + ral);

                if (height < (int) (32767 * owner.twipsPerPixel)) {
                    pendingRowProps += "\\trrh" + height;
                }
                if (indent > 0) {
                    pendingRowProps += "\\tblindtype3" + "\\tblind" + indent;
                }

                pendingRowProps += "\n";

                for (int i = 0; i < cells.length; i++) {
                    if (cells[i].sameAsLeft) {
                        continue;
                    }
                    String alignV = "\\clvertalc";
                    if (cells[i].verticalAlign != null) {
                        if (cells[i].verticalAlign.equals("top")) {
                            alignV = "\\clvertalt";
                        } else if (cells[i].verticalAlign.equals("bottom")) {
                            alignV = "\\clvertalb";
                        }
                    }

                    // In nested tables the shading choice has the same order as at the root but no
                    // opacity check, so a translucent colour that got an index is used.
                    int bgci = -1;
                    if (cells[i].backgroundColor != null) {
                        Integer tbgci = (Integer) owner.colorIndexes.get(cells[i].backgroundColor.toString());
                        if (tbgci != null) {
                            bgci = tbgci.intValue();
                        }
                    } // if cell background
                    else if (background != null) {
                        Integer tbgci = (Integer) owner.colorIndexes.get(background.toString());
                        if (tbgci != null) {
                            bgci = tbgci.intValue();
                        }
                    } else if (cellBackground != null) {
                        Integer tbgci = (Integer) owner.colorIndexes.get(cellBackground.toString());
                        if (tbgci != null) {
                            bgci = tbgci.intValue();
                        }
                    }

                    String m = "";
                    if (cells[i].sameAsBelow) {
                        m = "\\clvmgf";
                    } else if (cells[i].sameAsAbove) {
                        m = "\\clvmrg";
                    }

                    pendingRowProps += alignV + m
                            + "\\clbrdrt" + ((cells[i].margin.top == 0)
                                    ? "\\brdrnil" : "\\brdrs\\brdrw" + cells[i].margin.top)
                            + (cells[i].borders != null && cells[i].borders.top != null
                                    ? "\\brdrcf" + owner.colorIndex(cells[i].borders.top) : "")
                            + "\\clbrdrb" + ((cells[i].margin.bottom == 0)
                                    ? "\\brdrnil" : "\\brdrs\\brdrw" + cells[i].margin.bottom)
                            + (cells[i].borders != null && cells[i].borders.bottom != null
                                    ? "\\brdrcf" + owner.colorIndex(cells[i].borders.bottom) : "")
                            + "\\clbrdrl" + ((cells[i].margin.left == 0)
                                    ? "\\brdrnil" : "\\brdrs\\brdrw" + cells[i].margin.left)
                            + (cells[i].borders != null && cells[i].borders.left != null
                                    ? "\\brdrcf" + owner.colorIndex(cells[i].borders.left) : "")
                            + "\\clbrdrr" + ((cells[i].margin.right == 0)
                                    ? "\\brdrnil" : "\\brdrs\\brdrw" + cells[i].margin.right)
                            + (cells[i].borders != null && cells[i].borders.right != null
                                    ? "\\brdrcf" + owner.colorIndex(cells[i].borders.right) : "")
                            + "\\clpadl" + cells[i].padding.left
                            + "\\clpadr" + cells[i].padding.right
                            + "\\clpadt" + cells[i].padding.top
                            + "\\clpadb" + cells[i].padding.bottom
                            + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3"
                            + (bgci < 0 ? "\\clshdrawnil" : "\\clcbpat" + bgci + "\\clcbpatraw" + bgci)
                            + "\\cellx" + (Math.min(cells[i].y, 31500)) + "\n";
                }
            }
        }

        private boolean keepNext, keepTogether;

        /**
         * Ends the current row. A nested table writes the buffered row definition inside
         * \nesttableprops after its cells, followed by a \nonesttables paragraph, and clears the
         * buffer for the next row.
         */
        public void endRow() {
            if (depth == 0) {
                content.append("\\pard\\intbl\\row\n");
            } else {
                content.append("{{\\*\\nesttableprops"
                        + "\\trowd ");
                if (owner.rtl) {
                    content.append("\\rtlrow");
                } else {
                    content.append("\\ltrrow");
                }

                content.append(pendingRowProps + "\\nestrow"
                        + "}{\\nonesttables\\par}");

                if (owner.rtl) {
                    content.append("\\rtlrow}\n");
                } else {
                    content.append("\\ltrrow}\n");
                }
                pendingRowProps = "";
            }
        } // end row

        /**
         * Handles a cell boundary. With nextCellIsInTable it writes the cell end (\cell, or
         * \nestcell when nested) and returns. Otherwise it starts a new cell paragraph carrying
         * the current keep flags and right-to-left words.
         */
        public void endCell(boolean nextCellIsInTable) {
            if (nextCellIsInTable) {
                if (depth == 0) {
                    content.append("\\pard\\intbl\\cell\n");
                } else {
                    // nested table
                    content.append("{}"); // blank paragraph
                    content.append("\\nestcell{\\nonesttables\\par}\n");
                }
                return;
            }
            // Only the start of a new cell paragraph resets the text flag; ending a cell leaves it
            // unchanged.
            textWritten = false;

            if (depth == 0) {
                content.append("\\pard\\intbl"
                        + (keepNext ? "\\keepn" : "") + (keepTogether ? "\\keep" : ""));
            } else {
                content.append("" + (keepNext ? "\\keepn" : "") + (keepTogether ? "\\keep" : ""));
            }

            if (owner.rtl) {
                content.append("\\rtlpar\\rtlch");
            }

        } // end cell

        /**
         * Closes the cell that holds a nested table. If the nested table's text never triggered
         * appendText, the cell is ended in its own group. It also discards the buffered prefix.
         */
        public void finishCell() {
            if (depth == 0) {
                if (cellStarted) {
                    content.append("\\pard\\intbl{\\cell}");
                    cellStarted = false;
                } else {
                    content.append("\\plain\\cell");
                }
            } else {
                content.append("\\nestcell{\\nonesttables\\par}");
            }

            content.append("\n");
            cellPrefix = null;
        }

        /**
         * Appends text to the cell and records that the cell holds text. The first text after a
         * nested table opened also consumes the cellStarted flag.
         */
        public void appendText(String text) {
            textWritten = true;
            if (cellStarted) {
                // repeat the buffered control words before the first text of the cell
                if (cellPrefix != null) {
                    content.append(cellPrefix);
                }
                cellStarted = false;
            }
            content.append(text);
        }

        /**
         * Adds control words both to the content and to cellPrefix, which collects them until
         * finishCell resets it.
         */
        public void appendBuffered(String text) {
            if (cellPrefix == null) {
                cellPrefix = text;
            } else {
                cellPrefix += text;
            }
            content.append(text);
        }

        /**
         * Creates a child table one level deeper and marks this table's cell as started. onNewLine
         * does not affect the result.
         */
        public RtfTable openNestedTable(boolean onNewLine,
                int cellSpacing,
                int cellPadding,
                int border,
                int indent) {
            cellStarted = true;
            return new RtfTable(this, owner, cellSpacing, cellPadding, border, indent);
        }

        public String toString() {
            return content.toString();
        }

        public RtfTable getParent() {
            return parent;
        }
    }

    /**
     * Writes a paragraph mark without changing the paragraph-start flags.
     */
    public void lineBreak() {
        writeRaw("\\par");
    }
    // --- paragraph ---

    public void markParagraphPending() {
        // Only writeText reads this flag; it is cleared by the next beginParagraph.
        paragraphPending = true;
    }

    /**
     * Opens a paragraph group with spacing and indents in twips, optional shading, and in-table
     * and right-to-left words. endTextRun closes the group with "\n\par}". Negative margins are
     * left out.
     */
    public void beginParagraph(
            boolean isInTable,
            int marginLeftSpace,
            int marginTop,
            int marginRight,
            int marginBottom,
            Color backgroundColor) {
        if (!active) {
            return;
        }
        // A pending mark applies only until the paragraph it was meant for begins.
        paragraphPending = false;

        boolean cellIsEmpty = this.isCellEmpty();
        // In a table, in an empty cell, or right at a paragraph start, there is nothing to close,
        // so the spacing words come first.
        if (isInTable || cellIsEmpty || isAtParagraphStart()) {

            // extra (inter-paragraph) vertical margin        
            if (marginBottom >= 0) {
                // Example: a bottom margin of 5 pixels at 13.075 twips per pixel gives 65.375 +
                // 0.5, truncated to \sa65.
                writeRaw("\\sa" + (int) (marginBottom * twipsPerPixel + 0.5));
            }
            // extra (inter-paragraph) vertical margin
            if (marginTop >= 0) {
                writeRaw("\\sb" + (int) (marginTop * twipsPerPixel + 0.5));
            }

            // extra (inter-paragraph) horizontal margins
            if (marginLeftSpace >= 0) {
                writeRaw("\\li" + (int) (marginLeftSpace * twipsPerPixel + 0.5));
            }
            if (marginRight >= 0) {
                writeRaw("\\ri" + (int) (marginRight * twipsPerPixel + 0.5));
            }

            writeRaw("{");
        } else {
            // Text was written since the last paragraph start or break, so that paragraph is ended
            // with its own small group before the new one starts.
            if (!atParagraphStart && !afterBreak) {
                writeRaw("{\\par}");
            }

            if (marginBottom >= 0) {
                writeRaw("\\sa" + (int) (marginBottom * twipsPerPixel + 0.5));
            }
            if (marginTop >= 0) {
                writeRaw("\\sb" + (int) (marginTop * twipsPerPixel + 0.5));
            }
            if (marginLeftSpace >= 0) {
                writeRaw("\\li" + (int) (marginLeftSpace * twipsPerPixel + 0.5));
            }
            if (marginRight >= 0) {
                writeRaw("\\ri" + (int) (marginRight * twipsPerPixel + 0.5));
            }
            writeRaw("{");
        }

        // Shading is written with writeControl, so in a cell it joins the buffered prefix instead
        // of counting as text.
        if (backgroundColor != null) {
            int ibc = colorIndex(backgroundColor);
            writeControl("\\cbpat" + ibc);
            needsSpace = true;
        }

        writeRaw("\\widctlpar\\dbch");

        // Marks the paragraph as table content at the current nesting level.
        if (currentTable != null) {
            writeRaw("\\intbl\\itap" + currentTable.getNestLevel());
        }
        if (rtl) {
            writeRaw("\\rtlpar\\rtlch");
        }

        // The new paragraph starts in the paragraph-start state, so its leading spaces and blank
        // text are dropped.
        atParagraphStart = true;
        afterBreak = false;
    }

    /**
     * Returns the 1-based colour table index for a colour, adding a new entry on first use in any
     * mode. Colours are keyed by Color.toString(), so the alpha value plays no part. The first
     * colour seen gets 1, because slot 0 is the empty entry written by beginPass.
     */
    private int colorIndex(Color color) {
        Integer ibc = (Integer) colorIndexes.get(color.toString());
        if (ibc == null) {
            ibc = colorIndexes.size() + 1;
            colorIndexes.put(color.toString(), ibc);
            colorTable += "\\red" + color.getRed() 
                    + "\\green" + color.getGreen() 
                    + "\\blue" + color.getBlue() + ";";
        }
        return ibc.intValue();
    }
    /**
     * Set by setAlignment for justified text and cleared by endTextRun.
     */
    private boolean justified;

    /**
     * Closes the current text paragraph; a directly preceding empty paragraph
     * is dropped first.
     */
    public void endTextRun() {
        // Inactive writers skip all state changes as well as output.
        if (!active) {
            return;
        }

        justified = false;

        // there is an empty paragraph => remove it
        if (removeTrailing("\n\\par}")) {
            // The removed text's brace is put back without \par, so only the empty paragraph mark
            // goes and the groups stay balanced.
            writeRaw("\n}");
        }

        // Closes the group opened by beginParagraph. The flags then block leading spaces of the
        // next text and mark a break for beginParagraph.
        writeRaw("\n\\par}");
        needsSpace = true;
        atParagraphStart = false;
        afterBreak = true;
        // Formatting is lost with the group, so the next font call must write its words again.
        currentFont = null;
    }

    /**
     * Closes one group and forces the font to be written again afterwards.
     */
    public void endRootBlock() {
        if (!active) {
            return;
        }
        writeRaw("}");
        needsSpace = true;
        currentFont = null;
    }

    /**
     * Separates a list from the text before it: a plain \par in a table, otherwise an empty
     * paragraph group, marked in-table when inside one.
     */
    public void beginList(boolean isInTable) {
        if (!active) {
            return;
        }
        if (isInTable) {
            writeRaw("\\par");
        } else {
            writeRaw("\n{\\pard" + (currentTable != null
                    ? "\\intbl\\itap" + currentTable.getNestLevel() : "") + "\\par}\n");
        }
        needsSpace = true;
        currentFont = null;
    }

    /**
     * Closes the cell holding a nested table, after tidying trailing paragraph and line marks.
     * Nested calls (isNested true) do nothing.
     */
    public void endTable(boolean isNested) {
        if (!active || isNested) {
            return;
        }
        // Cutting back to the last trailing "\par}" and writing it again drops only the whitespace
        // after it.
        if (removeTrailing("\\par}")) {
            writeRaw("\\par}");
        }
        // Two line breaks directly before the last closing brace are dropped and the brace is
        // kept.
        if (removeTrailing("\\line\\line\n}")) {
            writeRaw("}");
        }

        if (currentTable != null) {
            currentTable.finishCell();
        }
        needsSpace = true;
        currentFont = null;
    }

    /**
     * Ends the current table row, if any, and makes the next text separate itself from the row
     * words.
     */
    public void endRow() {
        if (!active) {
            return;
        }
        needsSpace = true;
        if (currentTable != null) {
            currentTable.endRow();
        }
    }

    /**
     * Closes the current table. A nested table returns control to the table taken from tableStack.
     * A root table's content goes to rtfBuffer in the rendering pass, with a final brace that
     * closes the second group opened by openCell.
     */
    public void endTable() {
        if (!active) {
            return;
        }
        needsSpace = true;
        if (currentTable != null) {
            currentTable.closeTable();
            if (tableStack.size() > 0) {
                currentTable = (RtfTable) tableStack.pop();
            } else {
                if (mode == RENDERING_MODE) {
                    rtfBuffer.append(currentTable.toString() + "}\n");
                }
                currentTable = null;
            }
        }
        // After a table, the next paragraph counts as following a break, so beginParagraph does
        // not write an extra paragraph end.
        atParagraphStart = false;
        afterBreak = true;
        currentFont = null;
    }

    /**
     * Writes a paragraph alignment word as control text, so inside a cell it becomes part of the
     * prefix. Ids other than the four known ones are ignored.
     */
    public void setAlignment(String alignmentId) {
        if (!active || alignmentId == null) {
            return;
        }

        if (alignmentId.equals("left")) {
            writeControl("\\ql");
        } else if (alignmentId.equals("right")) {
            writeControl("\\qr");
        } else if (alignmentId.equals("center")) {
            writeControl("\\qc");
        } else if (alignmentId.equals("justify")) {
            writeControl("\\qj");
            justified = true;
        }
    }

    /**
     * Writes a vertical alignment word; "center" and "middle" give the same result, and unknown
     * ids are ignored.
     */
    public void setVerticalAlign(String alignmentId) {
        if (!active || alignmentId == null) {
            return;
        }
        if (alignmentId.equals("center") || alignmentId.equals("middle")) {
            writeControl("\\tsvertalc");
        } else if (alignmentId.equals("top")) {
            writeControl("\\tsvertalt");
        } else if (alignmentId.equals("bottom")) {
            writeControl("\\tsvertalb");
        }
    }

    /**
     * Ends the RTF section; with \sbkpage from the header, the next section starts on a new page.
     * boxHeight plays no part.
     */
    public void pageBreak(int boxHeight) {
        if (!active) {
            return;
        }

        needsSpace = false;
        writeRaw("\\sect\n");
    }

    /**
     * Right-to-left flag from the constructor; RtfTable reads it to write right-to-left row and
     * paragraph words.
     */
    public boolean rtl;

    /**
     * Has an empty body, so every message passed to it is discarded.
     */
    protected static void logUnsupported(String message) {
    }

    /**
     * Returns a new writer on the same output with the same geometry, but with empty buffers and
     * tables and mode 0, so it writes nothing until its own beginPass.
     */
    public Graphics create() {
        logUnsupported("create graphics clone");
        return new PdfWriter(this.out, this.resolution, this.pageSize, this.margins, this.titlePage, this.rtl);
    }

    /**
     * The clone gets the given rectangle as its clip; the translate call has no effect here.
     */
    public Graphics create(int x, int y, int width, int height) {
        logUnsupported("create graphics clone (clipped) " + x + " " + y);

        Graphics res = create();
        res.clipRect(x, y, width, height);
        res.translate(x, y);
        return res;
    }

    public Color getColor() {
        return foreground;
    }

    /**
     * Text highlight with a colour table index; a null colour does nothing.
     */
    public void setHighlight(Color color) {
        if (!active || color == null) {
            return;
        }

        int ibc = colorIndex(color);
        writeControl("\\cb" + ibc);
        needsSpace = true;
    }

    /**
     * Only fully opaque colours are written. The \cf word is also kept in colorCommand, so list
     * items repeat it.
     */
    public void setColor(Color color) {
        if (!active || color == null) {
            return;
        }
        if (color.getAlpha() != 255) {
            return;
        }
        int ibc = colorIndex(color);
        writeControl("\\cf" + ibc);
        colorCommand = "\\cf" + ibc;
        needsSpace = true;
        foreground = color;
    }

    /**
     * Writes character shading for an opaque colour. A null colour after an earlier background
     * writes white and clears the remembered background; a translucent colour writes nothing and
     * is remembered as white.
     */
    public void setBackground(Color color) {
        if (!active) {
            return;
        }

        // Marks that white is written only to reset an earlier background, so the background is
        // then remembered as null rather than white.
        boolean putWhite = false;
        if (color == null && background != null) {
            color = Color.white;
            putWhite = true;
        }
        if (color == null) {
            return;
        }

        if (color.getAlpha() == 255) {
            int ibc = colorIndex(color);
            writeControl("\\chcbpat" + ibc);
            needsSpace = true;
        } else {
            color = Color.white;
        }

        if (putWhite) {
            background = null;
        } else {
            background = color;
        }
    }

    /**
     * Adds an opaque colour to the colour table during the clip pass only, so that its index
     * exists when beginPass prints the table. Numbering is the same as in colorIndex.
     */
    public void registerColor(Color color) {
        if (mode != CLIP_MODE || !active || color == null) {
            return;
        }
        if (color.getAlpha() != 255) {
            return;
        }

        Integer oi = (Integer) colorIndexes.get(color.toString());
        int ibc = 0;
        if (oi == null) {
            ibc = colorIndexes.size() + 1;
            colorIndexes.put(color.toString(), ibc);
            colorTable += "\\red" + color.getRed() 
                    + "\\green" + color.getGreen() 
                    + "\\blue" + color.getBlue() + ";";
        }
    }

    public void setPaintMode() {
        logUnsupported("NOT IMPLEMENTED: set default paint mode");
    }

    public void setXORMode(Color color) {
        logUnsupported("NOT IMPLEMENTED: attempt to set XOR mode");
    }

    /**
     * Returns the font last written by setFont or applyFont, or null after a group closed.
     */
    public Font getFont() {
        logUnsupported("font request");
        return currentFont;
    }

    /**
     * Writes a font change from a FontFace: registers the family in the font table and writes
     * font, style and size words only when the font differs from currentFont. Each change is also
     * kept in fontCommand.
     */
    public void applyFont(FontFace fontI) {
        if (!active) {
            return;
        }
        
        // The generic serif and sansserif families are written under fixed concrete family names;
        // other names are used as given.
        String name = fontI.getFont().getFamily(Locale.ENGLISH);
        if (name.equalsIgnoreCase("serif")) {
            name = "Times New Roman";
        } else if (name.equalsIgnoreCase("sansserif")) {
            name = "Arial";
        }
        
        if (fontI.getFont() != null) {
            int fontIndex = 0;
            // Families get 1-based font table indexes in order of first use; one family always
            // maps to the same index.
            Integer iobj = (Integer) fontIndexes.get(name);
            if (iobj == null) {
                fontIndex = fontIndexes.size() + 1;
                fontIndexes.put(name, fontIndex);
                fontTable += "{\\f" + fontIndex + " " + name + ";}";
            } else {
                fontIndex = iobj.intValue();
            }

            if (currentFont == null || !currentFont.equals(fontI.getFont())) {
                writeControl("\\f" + fontIndex);
                fontCommand = "\\f" + fontIndex;

                // Style values 0 to 3 give plain, bold, italic and bold italic; any other value
                // writes no style words.
                switch (fontI.getStyle()) {
                    case 0:
                        writeControl("\\i0\\b0");
                        fontCommand += "\\i0\\b0";
                        break;
                    case 1:
                        writeControl("\\b\\i0");
                        fontCommand += "\\i0\\b";
                        break;
                    case 2:
                        writeControl("\\i\\b0");
                        fontCommand += "\\i\\b0";
                        break;
                    case 3:
                        writeControl("\\b\\i");
                        fontCommand += "\\i\\b";
                        break;
                }
                // \fs is in half-points. Example: size 12 at 13.075 twips per pixel gives 156.9
                // twips, which is 7.845 points, truncated to 7 and written as \fs14.
                writeControl("\\fs" 
                        + (2 * ((int) ((fontI.getSize() * twipsPerPixel) / 20))));
                fontCommand += "\\fs" 
                        + (2 * ((int) ((fontI.getSize() * twipsPerPixel) / 20)));
            }
            currentFont = fontI.getFont();
            needsSpace = true;
        }
    }

    /**
     * Same as applyFont but for an AWT Font, using its style constants; the font table, the index
     * rules and the size rounding are the same.
     */
    public void setFont(Font cur) {

        if (!active) {
            return;
        }

        String name = cur.getFamily(Locale.ENGLISH);
        if (name.equalsIgnoreCase("serif")) {
            name = "Times New Roman";
        } else if (name.equalsIgnoreCase("sansserif")) {
            name = "Arial";
        }

        if (cur != null) {
            int fontIndex = 0;
            Integer iobj = (Integer) fontIndexes.get(name);
            if (iobj == null) {
                fontIndex = fontIndexes.size() + 1;
                fontIndexes.put(name, fontIndex);
                fontTable += "{\\f" + fontIndex + " " + name + ";}";
            } else {
                fontIndex = iobj.intValue();
            }

            if (currentFont == null || !currentFont.equals(cur)) {
                writeControl("\\f" + fontIndex);
                fontCommand = "\\f" + fontIndex;

                // Font.BOLD + Font.ITALIC is 3, the combined style value.
                switch (cur.getStyle()) {
                    case Font.PLAIN:
                        writeControl("\\i0\\b0");
                        fontCommand += "\\i0\\b0";
                        break;
                    case Font.BOLD:
                        writeControl("\\b\\i0");
                        fontCommand += "\\b\\i0";
                        break;
                    case Font.ITALIC:
                        writeControl("\\i\\b0");
                        fontCommand += "\\i\\b0";
                        break;
                    case Font.BOLD + Font.ITALIC:
                        writeControl("\\b\\i");
                        fontCommand += "\\b\\i";
                        break;
                }
                writeControl("\\fs" 
                        + (2 * ((int) ((cur.getSize() * twipsPerPixel) / 20))));
                fontCommand += "\\fs" 
                        + (2 * ((int) ((cur.getSize() * twipsPerPixel) / 20)));
            }
            currentFont = cur;
            needsSpace = true;
        }
    }

    /**
     * Metrics come from the default toolkit, not from this writer.
     */
    public FontMetrics getFontMetrics(Font font) {
        return Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    public Rectangle getClipBounds() {

        logUnsupported("clip bounds request 2");
        if (clipBounds == null) {
            logUnsupported("clip rectangle is null");
        } else {
            logUnsupported("return " + clipBounds.toString());
        }
        return clipBounds;
    }

    /**
     * Stores the clip rectangle only; output does not depend on it.
     */
    public void setClip(int x, int y, int width, int height) {

        if (!active) {
            return;
        }

        logUnsupported("set clip " + x + " " + y + " " + width + " " + height);
        clipBounds = new Rectangle(x, y, width, height);
    }

    public void setClip(Shape clip) {
        if (!active) {
            return;
        }
        if (clip == null) {
            clipBounds = null;
        } else {
            clipBounds = clip.getBounds();
        }
    }

    public Shape getClip() {
        logUnsupported("get clip shape");
        return clipBounds;
    }

    /**
     * Replaces the stored rectangle with the given one.
     */
    public void clipRect(int x, int y, int width, int height) {
        if (!active) {
            return;
        }
        clipBounds = new Rectangle(x, y, width, height);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {

        logUnsupported("NOT IMPLEMENTED: draw polyline");
    }

    /**
     * Embeds encoded image bytes as a \shppict picture with its pixel size and goal size in twips,
     * then flushes the body to the stream. Only the rendering pass writes anything.
     */
    public boolean drawEncodedImage(byte[] blob, byte[] mask, String type, int x,
                                    int y, int imgWidth, int imgHeight, int bgcolor,
                                    int page, int codec) {

        logUnsupported("embed PNG/JPG image " + imgWidth + " " + imgHeight);
        if (mode != RENDERING_MODE || !active) {
            return false;
        }

        // codec selects the blip type: 1, 3 and 4 give png, 2 gives jpeg, and anything else gives
        // gif.
        String format = "gif";
        switch (codec) {
            case 1:
                format = "png";
                break;

            case 2:
                format = "jpeg";
                break;

            case 3:
            case 4:
                format = "png";
                break;

        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < blob.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so only the last two digits are
            // kept and single digits are padded: byte -1 gives "ff", byte 10 gives "0a".
            String s = Integer.toHexString(blob[i]);
            if (s.length() == 1) {
                s = "0" + s;
            }
            if (s.length() > 2) {
                s = s.substring(s.length() - 2);
            }
            sb.append(s);
            // A newline after every 64 bytes (128 hex digits) keeps the lines short; RTF readers
            // ignore it inside the picture data.
            if (i % 64 == 63) {
                sb.append('\n');
            }
        }
        String data = "\n" + "{\\*\\shppict{\\pict\\" + format + "blip\\picw"
                + imgWidth + "\\picwgoal"
                + (int) ((imgWidth * twipsPerPixel) + 0.5)
                + "\\pich" + imgHeight
                + "\\pichgoal"
                + (int) ((imgHeight * twipsPerPixel) + 0.5) + "\n";
        writeRaw(data);
        writeRaw(sb.toString());
        writeRaw("}}\n");

        // The picture goes to the stream at once. Inside a table, though, the data went to the
        // cell and is printed only when the table ends.
        flushBuffer();
        needsSpace = false;
        return true;
    }

    /**
     * Accepts the image but writes nothing.
     */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        if (!active) {
            return false;
        }
        return true;
    }

    /**
     * Encodes the image with BmpEncoder and writes its bytes as hex in a \wmetafile8 picture. The
     * source size comes from the image; the shown size comes from width and height in twips.
     */
    public boolean drawImage(
            Image img,
            int x,
            int y,
            int width,
            int height,
            ImageObserver observer) {

        logUnsupported("draw image #2 " + width + " " + height);

        if (mode != RENDERING_MODE || !active) {
            return false;
        }

        // The size reported for the observer sets both the encoding size and \picw and \pich.
        int imgWidth = img.getWidth(observer);
        int imgHeight = img.getHeight(observer);
        BmpEncoder wmf = new BmpEncoder();
        wmf.encode(img, imgWidth, imgHeight);

        byte[] out = wmf.getBmpData();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < out.length; i++) {
            String s = Integer.toHexString(out[i]);
            if (s.length() == 1) {
                s = "0" + s;
            }
            if (s.length() > 2) {
                s = s.substring(s.length() - 2);
            }
            sb.append(s);
            if (i % 64 == 63) {
                sb.append('\n');
            }
        }
        String data = "\n" + "{{\\pict\\wmetafile8\\picw" 
                + imgWidth + "\\picwgoal"
                + (int) ((width * twipsPerPixel) + 0.5)
                + "\\pich" + imgHeight
                + "\\pichgoal"
                + (int) ((height * twipsPerPixel) + 0.5) + "\n";
        writeRaw(data);
        writeRaw(sb.toString());
        writeRaw("}}\n");

        // Flushes like drawEncodedImage, so the picture is printed right away.
        flushBuffer();
        needsSpace = false;
        return true;
    }

    /**
     * The remaining image overloads write nothing; they return true while active.
     */
    public boolean drawImage(
            Image img,
            int x,
            int y,
            Color bgcolor,
            ImageObserver observer) {

        if (!active) {
            return false;
        }
        logUnsupported("draw image #3");

        return true;
    }

    public boolean drawImage(
            Image img,
            int x,
            int y,
            int width,
            int height,
            Color bgcolor,
            ImageObserver observer) {

        if (!active) {
            return false;
        }
        logUnsupported("draw image #4");
        return true;
    }

    public boolean drawImage(
            Image img,
            int dx1,
            int dy1,
            int dx2,
            int dy2,
            int sx1,
            int sy1,
            int sx2,
            int sy2,
            ImageObserver observer) {

        if (!active) {
            return false;
        }
        logUnsupported("draw image");
        return true;
    }

    public boolean drawImage(
            Image img,
            int dx1,
            int dy1,
            int dx2,
            int dy2,
            int sx1,
            int sy1,
            int sx2,
            int sy2,
            Color bgcolor,
            ImageObserver observer) {

        if (!active) {
            return false;
        }
        logUnsupported("draw image with bgcolor");
        return true;
    }

    /**
     * Translation is ignored; positions play no part in the RTF output.
     */
    public void translate(int x, int y) {
    }

    public void copyArea(
            int x,
            int y,
            int width,
            int height,
            int dx,
            int dy) {

        logUnsupported("NOT IMPLEMENTED: copy area");
    }

    /**
     * The shape and area operations below only pass a message to logUnsupported and produce no
     * output.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {

        logUnsupported("NOT IMPLEMENTED: draw line " + x1 + " " + y1 + " " + x2 + " " + y2);
    }

    public void fillRect(int x, int y, int width, int height) {

        logUnsupported("NOT IMPLEMENTED: fill rect at " + x + " " + y);
    }

    public void drawRect(int x, int y, int width, int height) {

        logUnsupported("NOT IMPLEMENTED: draw rect at " + x + " " + y);
    }

    public void clearRect(int x, int y, int width, int height) {

        logUnsupported("NOT IMPLEMENTED: clear rect");
    }

    public void drawRoundRect(
            int x,
            int y,
            int width,
            int height,
            int arcWidth,
            int arcHeight) {

        logUnsupported("NOT IMPLEMENTED: draw round rect at " + x + " " + y);
    }

    public void fillRoundRect(
            int x,
            int y,
            int width,
            int height,
            int arcWidth,
            int arcHeight) {

        logUnsupported("NOT IMPLEMENTED: fill round rect at " + x + " " + y);
    }

    public void draw3DRect(
            int x,
            int y,
            int width,
            int height,
            boolean raised) {

        logUnsupported("NOT IMPLEMENTED: draw 3D rect");
    }

    public void fill3DRect(
            int x,
            int y,
            int width,
            int height,
            boolean raised) {

        logUnsupported("NOT IMPLEMENTED: fill 3D rect");
    }

    public void drawOval(int x, int y, int width, int height) {
        logUnsupported("NOT IMPLEMENTED: draw oval");
    }

    public void fillOval(int x, int y, int width, int height) {
        logUnsupported("NOT IMPLEMENTED: fill oval");
    }

    public void drawArc(
            int x,
            int y,
            int width,
            int height,
            int startAngle,
            int arcAngle) {

        logUnsupported("NOT IMPLEMENTED: draw arc");
    }

    public void fillArc(
            int x,
            int y,
            int width,
            int height,
            int startAngle,
            int arcAngle) {

        logUnsupported("NOT IMPLEMENTED: fill arc");
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        logUnsupported("NOT IMPLEMENTED: draw poly");
    }

    public void drawPolygon(Polygon p) {
        logUnsupported("NOT IMPLEMENTED: draw poly");
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        logUnsupported("NOT IMPLEMENTED: fill poly []");
    }

    public void fillPolygon(Polygon p) {
        logUnsupported("NOT IMPLEMENTED: fill poly");
    }

    /**
     * Writes the text as flowing text; the coordinates are ignored. A text ending in a newline
     * also gets \line, because the escaped newline itself has no visible effect in RTF.
     */
    public void drawString(String str, int x, int y) {
        if (!active || str == null || "".equals(str)) {
            return;
        }
        logUnsupported("draw string [" + str + "] " + y);

        writeText(str);
        if (str.charAt(str.length() - 1) == '\n') {
            writeRaw("\\line");
        }
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        logUnsupported("NOT IMPLEMENTED: draw string");
    }

    /**
     * Writes the selected characters as text; the String constructor throws if offset and length
     * fall outside data.
     */
    public void drawChars(
            char[] data,
            int offset,
            int length,
            int x,
            int y) {

        if (!active) {
            return;
        }
        writeText(new String(data, offset, length));
    }

    public void drawBytes(
            byte[] data,
            int offset,
            int length,
            int x,
            int y) {

        logUnsupported("NOT IMPLEMENTED: draw bytes");
    }

    /**
     * Empty override of the finaliser; the writer itself never flushes the buffer or closes the
     * stream, dispose has to.
     */
    public void finalize() {
    }

    public void rotate(double theta) {

        logUnsupported("NOT IMPLEMENTED: rotate");
    }

    public void scale(double sx, double sy) {
        logUnsupported("NOT IMPLEMENTED: scale");
    }

    public void shear(double shx, double shy) {
        logUnsupported("NOT IMPLEMENTED: shear");
    }

    public void rotate(double theta, double x, double y) {
        logUnsupported("NOT IMPLEMENTED: rotate");
    }

    /**
     * Returns the background remembered by setBackground, which is null after a reset.
     */
    public Color getBackground() {
        return background;
    }

    public Composite getComposite() {
        logUnsupported("NOT IMPLEMENTED: getComposite");
        return null;
    }

    public void setComposite(Composite comp) {
        logUnsupported("NOT IMPLEMENTED: setComposite");
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        logUnsupported("NOT IMPLEMENTED: getDeviceConfiguration");
        return null;
    }

    public Paint getPaint() {
        logUnsupported("NOT IMPLEMENTED: getPaint");
        return null;
    }

    public void setPaint(Paint paint) {
        logUnsupported("NOT IMPLEMENTED: setPaint");
    }

    public RenderingHints getRenderingHints() {
        logUnsupported("NOT IMPLEMENTED: getRenderingHints");
        return null;
    }

    public void clip(Shape s) {
        logUnsupported("NOT IMPLEMENTED: clip");
    }

    public void draw(Shape s) {
        logUnsupported("NOT IMPLEMENTED: draw");
    }

    public void fill(Shape s) {
        logUnsupported("NOT IMPLEMENTED: fill");
    }

    public Stroke getStroke() {
        logUnsupported("NOT IMPLEMENTED: getStroke");
        return null;
    }

    public void setStroke(Stroke s) {
        logUnsupported("NOT IMPLEMENTED: setStroke");
    }

    /**
     * A null transform means identity, used together with no antialiasing and no fractional
     * metrics.
     */
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext(null, false, false);
    }

    public AffineTransform getTransform() {
        logUnsupported("NOT IMPLEMENTED: drawGlyphVector");
        return null;
    }

    public void setTransform(AffineTransform Tx) {
        logUnsupported("NOT IMPLEMENTED: setTransform");
    }

    public void transform(AffineTransform Tx) {
        logUnsupported("NOT IMPLEMENTED: transform");
    }

    public void drawString(String str, float x, float y) {
        logUnsupported("NOT IMPLEMENTED: drawString");
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        logUnsupported("NOT IMPLEMENTED: drawString");
    }

    public void addRenderingHints(Map hints) {
        logUnsupported("NOT IMPLEMENTED: addRenderingHints");
    }

    public void setRenderingHints(Map hints) {
        logUnsupported("NOT IMPLEMENTED: setRenderingHints");
    }

    public boolean hit(
            Rectangle rect,
            Shape s,
            boolean onStroke) {

        logUnsupported("NOT IMPLEMENTED: hit");
        return false;
    }

    public void drawRenderedImage(
            RenderedImage img,
            AffineTransform xform) {

        logUnsupported("NOT IMPLEMENTED: drawRenderedImage");
    }

    public void drawRenderableImage(
            RenderableImage img,
            AffineTransform xform) {

        logUnsupported("NOT IMPLEMENTED: drawRenderableImage");
    }

    public void drawImage(
            BufferedImage img,
            BufferedImageOp op,
            int x,
            int y) {

        logUnsupported("NOT IMPLEMENTED: drawImage");
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        logUnsupported("NOT IMPLEMENTED: getRenderingHint");
        return null;
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        logUnsupported("NOT IMPLEMENTED: setRenderingHint");
    }

    public boolean drawImage(
            Image img,
            AffineTransform xform,
            ImageObserver obs) {

        logUnsupported("NOT IMPLEMENTED: drawImage");
        return false;
    }

    public void translate(double tx, double ty) {
        logUnsupported("translate double params to origin " + tx + " " + ty);
    }

    //--- additional methods of Graphics 2D
    public void drawGlyphVector(GlyphVector vector, float x, float y) {
        logUnsupported("draw glyph vector");
    }

    /**
     * Always reports that content fits: this writer keeps no vertical position, as
     * getUserSpaceHeight returning 0 and shiftOrigin ignoring its argument also show.
     */
    public boolean fitsTheCurrentPage(int additionalHeight, int available) {
        return true;
    }

    public int getUserSpaceHeight() {
        return 0;
    }

    public void shiftOrigin(int deltaY) {
    }
}
