/*
 * Renders a laid-out document as RTF by acting as a Graphics2D, turning text, fonts, colors,
 * lists, tables and images into RTF control words, while most shape, transform and compositing
 * calls only log and change nothing. Work is split into passes chosen by setOutputMode: in mode 1
 * defineList hands out list ids and collectColor registers colors, and entering mode 2 prints the
 * header with the font, color and list tables gathered so far. Only in mode 2 do writeText,
 * writeRaw and writeControl emit anything. Output goes either to the pending buffer, which
 * flushBuffer prints, or into the innermost RtfBlock, which builds table rows and nests through
 * blockStack; endBlock moves a finished root block into pending. Begin and end calls for
 * paragraphs, list items, cells and blocks must pair up, because each begin call opens RTF groups
 * that its end call closes, and dispose closes the group the header opened.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.wellarel.font.FontSpec;
import org.wellarel.html.doc.view.ImageEncoder;

/**
 * Graphics context that writes the rendered document as RTF. Can hold
 * various RTF settings like RTL/LTR.
 */
public class RtfGraphics extends Graphics2D implements PageSink, TextSink {

	/**
	 * Layout width, in the caller's units, that spans the content area; it is the divisor of
	 * unitScale.
	 */
	private int resolution;

	/**
	 * Page size; multiplied by 20 it gives the paper and section size in the header.
	 */
	private Dimension pageSize;

	/**
	 * Fixed page insets; multiplied by 20 they become the header and footer offsets and the base
	 * of each page margin.
	 */
	private Insets margins;

	/**
	 * Width between the left and right insets, already multiplied by 20.
	 */
	private int contentWidth;

	private int lastSeenLevel = -1;

	/**
	 * Factor from layout units to output units, applied to every size written after construction;
	 * the constructor shows a worked value.
	 */
	private double unitScale;

	private int blockDepth = 0;

	// output collected until the next flush
	private StringBuilder pending = new StringBuilder();

	/**
	 * Last opaque color accepted by setColor, returned by getColor.
	 */
	private Color color = null;

	/**
	 * Last background passed to setBackground; a null call after a non-null one clears it back to
	 * null.
	 */
	private Color background = null;

	/**
	 * Font whose controls were written last; null forces the next setFont or applyFontSpec to
	 * write them again, which the end-of-group methods rely on because closing an RTF group
	 * restores the formatting from before it.
	 */
	private Font currentFont = null;

	/**
	 * Font controls of the current font, replayed inside list definitions and list items so
	 * markers and item text use it; starts as font 1 with no style.
	 */
	private String fontCode = "\\f1";

	/**
	 * Last foreground control from setColor, replayed in list item markup; empty until a color is
	 * set.
	 */
	private String foregroundCode = "";

	/**
	 * Clip rectangle kept by the clip setters; it has no effect on the output.
	 */
	private Rectangle clipBounds;

	/**
	 * Document title, stored already escaped so braces cannot break the info group.
	 */
	private String title;

	private String author;

	/**
	 * Body of the RTF color table, one \redN\greenN\blueN; entry per registered color, in index
	 * order.
	 */
	private String colorTable = "";

	/**
	 * Maps Color.toString(), which holds red, green and blue but not alpha, to the color's table
	 * index, counting from 1.
	 */
	private HashMap colorIndexes = new HashMap();

	/**
	 * Body of the RTF font table, one {\fN name;} entry per family, in index order.
	 */
	private String fontTable = "";

	/**
	 * Maps a family name, after the serif and sansserif substitution, to its font table index,
	 * counting from 1.
	 */
	private HashMap fontIndexes = new HashMap();

	/**
	 * List definitions for the \listtable group, each with nine levels.
	 */
	private String listTable = "";

	/**
	 * One \listoverride per list definition, linking \lsN to \listidN.
	 */
	private String listOverrideTable = "";

	/**
	 * Left indents in twips for list levels 0 to 8: 720 twips is half an inch at 1440 twips per
	 * inch, and each level adds 360; writeListItem clamps the depth to this range.
	 */
	private final static int[] indentSteps = { 720, 1080, 1440, 1800, 2160, 2520, 2880, 3240, 3600 };

	/**
	 * Maps a list key, as a string, to the id defineList gave it in mode 1; created on first use.
	 */
	private HashMap listIds;

	/**
	 * Last list id handed out, so ids start at 1.
	 */
	private int listCounter = 0;

	/**
	 * Innermost open table block; while it is set, text goes into it instead of into pending.
	 */
	private RtfBlock currentBlock;

	/**
	 * Blocks enclosing currentBlock, restored one by one as endBlock closes nested blocks.
	 */
	private Stack blockStack = new Stack();

	/**
	 * When false, the writing methods return early.
	 */
	private boolean enabled = true;

	/**
	 * Set after control words so the next text gets a leading space; RTF readers take that space
	 * as the end of the control word and drop it instead of showing it.
	 */
	private boolean needSpace = true;

	/**
	 * True at the start of a paragraph, list item or cell before any text; writeText then strips
	 * leading spaces and drops blank text.
	 */
	private boolean inParagraph = true;

	/**
	 * True right after a paragraph or block ends; writeText treats it like inParagraph, and it
	 * stops beginParagraph from writing a separating empty paragraph.
	 */
	private boolean paragraphEnded = false;

	/**
	 * Set by markParagraphBreak and cleared by beginParagraph; while it is set, writeText keeps
	 * leading spaces.
	 */
	private boolean forceParagraph = false;

	/**
	 * Adds \titlepg to the header, giving the first page its own header and footer groups.
	 */
	private boolean titlePage;

	/**
	 * Makes setMargins take effect only on its first call.
	 */
	private boolean marginsSet = false;

	/**
	 * Margins from setMargins in layout units; the header scales them and adds them to the fixed
	 * insets.
	 */
	private int leftMargin = 0;

	private int topMargin = 0;

	private int rightMargin = 0;

	private int bottomMargin = 0;

	/**
	 * Indicator whether right-to-left text is being rendered
	 */
	public boolean rightToLeft;

	/**
	 * Stream that receives the header, each flushed buffer and the final closing brace.
	 */
	private PrintStream out;

	/**
	 * Set by setHorizontalAlign("justify") and cleared by endParagraph; it changes how
	 * writeLineBreak breaks lines.
	 */
	private boolean justified;

	/**
	 * Pass selector: 2 lets output through and prints the header when set; 1 lets defineList
	 * assign ids and collectColor register colors; it starts at 0, when nothing is written.
	 */
	private int outputMode;

	public RtfGraphics(OutputStream out, int resolution, Dimension pageFormat, Insets margins, boolean titlePage, boolean rightToLeft) {
		this.resolution = resolution;
		this.pageSize = pageFormat;
		this.margins = margins;
		this.titlePage = titlePage;
		this.rightToLeft = rightToLeft;
		// Multiplying by 20 converts points to twips, the RTF unit; for a page 595 wide with 36 on
		// each side this gives (595 - 72) * 20 = 10460.
		this.contentWidth = (pageFormat.width - margins.left - margins.right) * 20;
		// Twips per layout unit; at resolution 800 and contentWidth 10460 this is 13.075, and
		// Math.max keeps a resolution of 0 or below from giving an infinite or negative factor.
		this.unitScale = (double) contentWidth / Math.max(1, resolution);
		this.out = new PrintStream(out);
	}

	/**
	 * Switches passes; the header and tables are printed when mode 2 starts, so fonts, colors and
	 * lists registered after that get indexes but no entries in the printed tables.
	 */
	public void setOutputMode(int mode) {
		this.outputMode = mode;
		// Cleared so the first font call of the new pass writes its font controls again.
		this.currentFont = null;
		// mode 2 writes the document header with the collected tables
		if (mode == 2) {
			String header = "{\\rtf1\n";
			// Title and author were escaped by their setters; each is omitted when null.
			header += "{\\info" + (title != null ? "\n{\\title " + title + "}" : "") + (author != null ? "\n{\\author " + author + "}" : "") + "\n}\n";
			// Adds a default footer group with fixed text and a hyperlink field; with titlePage
			// set it also adds \titlepg and \sbkpage.
			header += "{\\footer\\pard\\plain\\f0\\fs12 document produced by an evaluation copy of pd4ml. " +
						"more info: {\\field{\\*\\fldinst{HYPERLINK \"http://vendor.example/\"}}{\\fldrslt{\\ul http://vendor.example}}}" +
						"\\par}" + (titlePage ? "\\titlepg\\sbkpage" : "");
			// Margins are the inset times 20 plus the setMargins value times unitScale, rounded by
			// adding 0.5; with a left inset of 36, leftMargin 10 and unitScale 13.075, 720 +
			// 130.75 + 0.5 truncates to 851. The section margins repeat the same values.
			header += "\\pgwsxn" + (int) (pageSize.getWidth() * 20) + "\\pghsxn" +
					(int) (pageSize.getHeight() * 20) + "\\paperw" + (int) (pageSize.getWidth() * 20) +
					"\\paperh" + (int) (pageSize.getHeight() * 20) + "\\headery" + margins.top * 20 + "\\footery" + margins.bottom * 20 +
					"\\margl" + (int) (margins.left * 20 + leftMargin * this.unitScale + 0.5) +
					"\\margr" + (int) (margins.right * 20 + rightMargin * this.unitScale + 0.5) +
					"\\margt" + (int) (margins.top * 20 + topMargin * this.unitScale + 0.5) +
					"\\margb" + (int) (margins.bottom * 20 + bottomMargin * this.unitScale + 0.5) +
					"\\marglsxn" + (int) (margins.left * 20 + leftMargin * this.unitScale + 0.5) +
					"\\margrsxn" + (int) (margins.right * 20 + rightMargin * this.unitScale + 0.5) +
					"\\margtsxn" + (int) (margins.top * 20 + topMargin * this.unitScale + 0.5) +
					"\\margbsxn" + (int) (margins.bottom * 20 + bottomMargin * this.unitScale + 0.5);
			// Default font size in half-points; at unitScale 13.075, 16 * 13.075 / 10 + 0.5 =
			// 21.42, giving \fs21.
			header += "\\widowctrl\\f1\\i0\\b0\\fs" + (int) (16 * this.unitScale / 10 + 0.5);
			out.print(header);
			if (!"".equals(fontTable))
				out.print("{\\fonttbl" + fontTable + "\n}\n");
			// The color table starts with ';', leaving entry 0 as the reader's default color,
			// which is why colorIndex counts from 1.
			if (!"".equals(colorTable))
				out.print("{\\colortbl;" + colorTable + "\n}\n");
			out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");
			// The override table is written only together with the list table, since each override
			// refers to a list id defined there.
			if (!"".equals(listTable)) {
				out.print("{\\*\\listtable" + listTable + "}\n");
				out.print("{\\listoverridetable" + listOverrideTable + "}\n");
			}
			// Prints whatever pending holds, so it follows the header.
			flushBuffer();
		}
	}

	/**
	 * Only the first call is kept; the values are read when mode 2 writes the header, so a call
	 * after that changes nothing in the output.
	 */
	public void setMargins(int left, int top, int right, int bottom) {
		if (!marginsSet) {
			this.leftMargin = left;
			this.topMargin = top;
			this.rightMargin = right;
			this.bottomMargin = bottom;
			this.marginsSet = true;
		}
	}

	/**
	 * Opens a header group left open for the caller's content until endHeader; \headerf is the
	 * first-page variant that readers use when \titlepg is set.
	 */
	public void beginHeader(boolean firstPage) {
		if (firstPage) {
			writeRaw("\n" + "{\\headerf\\pard");
		} else {
			writeRaw("\n" + "{\\header\\pard");
		}
	}

	public void endHeader() {
		writeRaw("}");
	}

	/**
	 * Opens a footer group and adds fixed text with a hyperlink field and a line break before the
	 * caller's content; endFooter closes the group.
	 */
	public void beginFooter(boolean firstPage) {
		if (firstPage) {
			writeRaw("\n" + "{\\footerf\\pard");
		} else {
			writeRaw("\n" + "{\\footer\\pard");
		}
		writeRaw("\\plain\\f0\\fs12 document produced by an evaluation copy of pd4ml. " +
				"more info: {\\field{\\*\\fldinst{HYPERLINK \"http://vendor.example/\"}}{\\fldrslt{\\ul http://vendor.example}}}" +
				"\\line\n");
	}

	public void endFooter() {
		writeRaw("}");
	}

	/**
	 * Prints and empties pending only; text held by an open RtfBlock stays in the block until
	 * endBlock moves it into pending.
	 */
	public void flushBuffer() {
		out.print(pending.toString());
		out.flush();
		pending = new StringBuilder();
	}

	/**
	 * Text is dropped outside mode 2, when disabled, and when null or empty.
	 */
	public void writeText(String piece) {
		if (outputMode != 2 || !enabled || piece == null || piece.equals(""))
			return;
		piece = escapeRtf(piece);
		// Blank is judged after escaping, so a non-breaking space, which escapeRtf turns into a
		// plain space, also counts as blank.
		boolean blank = piece.trim().equals("");
		// At a paragraph start, leading spaces are cut unless markParagraphBreak asked to keep
		// them; "   Hi" becomes "Hi". A blank piece skips this and is dropped below.
		if (!blank && !forceParagraph && (inParagraph || paragraphEnded) && piece.startsWith(" ")) {
			for (int i = 0; i < piece.length(); i++) {
				if (piece.charAt(i) != ' ') {
					piece = piece.substring(i);
					break;
				}
			}
		}
		// After a control word, " " separates it from the text: "\b" followed by "Hi" yields "\b
		// Hi", and the reader drops the space.
		if (needSpace)
			piece = " " + piece;
		// Whitespace-only text at a paragraph start is not written and leaves all flags unchanged.
		if ((inParagraph || paragraphEnded) && blank) {
			// whitespace-only text at a paragraph start is dropped
		} else {
			if (currentBlock != null)
				currentBlock.appendText(piece);
			else
				pending.append(piece);
			// Once text is written, later spaces are kept and no separating space is owed.
			inParagraph = false;
			paragraphEnded = false;
			needSpace = false;
		}
	}

	private String escapeRtf(String text) {
		if (text == null || text.length() == 0)
			return "";
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char curr = text.charAt(i);
			if (curr == '{' || curr == '}' || curr == '\\')
				out.append('\\').append(curr);
			else if (curr == '\u00A0')
				out.append(" ");
			else if ((curr > 31 && curr < 128) || curr == '\n')
				out.append(curr);
			else
				out.append("\\u").append((short) curr).append('?');
		}
		// placeholders turn back into raw RTF control characters
		if (text.indexOf("$[/]") >= 0) {
			// Placeholders are turned back into raw backslash and braces only when the text
			// contains "$[/]"; escaping leaves '$', '[', ']', '<', '>' and '/' alone, so the
			// placeholders survive it.
			String result = out.toString();
			result = TemplateUtil.replace(result, "$[/]", "\\");
			result = TemplateUtil.replace(result, "$[<]", "{");
			result = TemplateUtil.replace(result, "$[>]", "}");
			return result;
		} else
			return out.toString();
	}

	/**
	 * Writes control text unescaped; inside a block it counts as cell content through appendText,
	 * which marks the block as having text.
	 */
	public void writeRaw(String text) {
		if (outputMode != 2 || !enabled)
			return;
		if (currentBlock != null)
			currentBlock.appendText(text);
		else
			pending.append(text);
		// Whatever comes next must be separated from a control word that may end this text.
		needSpace = true;
	}

	/**
	 * Like writeRaw, but inside a block the text goes through appendCellText, which records it as
	 * cell formatting and does not mark the block as having text, so isBlockOpen stays true.
	 */
	public void writeControl(String text) {
		if (outputMode != 2 || !enabled)
			return;
		if (currentBlock != null)
			currentBlock.appendCellText(text);
		else
			pending.append(text);
		needSpace = true;
	}

	private boolean isInParagraph() {
		return inParagraph;
	}

	/**
	 * True only inside a block before any writeRaw-style text since the block opened or since
	 * writeCellEnd last reset it; beginParagraph treats that as being at the start of a cell.
	 */
	public boolean isBlockOpen() {
		if (currentBlock != null)
			return !currentBlock.hasText();
		return false;
	}

	/**
	 * Removes text, plus any whitespace after it, from the end of the active buffer; if pending
	 * ends "a\n\par}\n " it is cut back to "a", but "\par} x" is left alone because non-whitespace
	 * follows.
	 */
	public boolean removeTrailing(String text) {
		if (text == null || text.equals(""))
			return false;
		// Inside a block only the unflushed body is searched, and flushTail keeps just its last
		// ten characters, so only markers that fit in the tail can be removed there.
		StringBuilder dest = currentBlock != null ? currentBlock.body : pending;
		if (dest.length() == 0)
			return false;
		int pos = dest.lastIndexOf(text);
		if (pos < 0)
			return false;
		for (int i = pos + text.length(); i < dest.length(); i++)
			if (!Character.isWhitespace(dest.charAt(i)))
				return false;
		if (currentBlock != null)
			currentBlock.body.setLength(pos);
		else
			pending.setLength(pos);
		return true;
	}

	/**
	 * Writes a fixed embedded picture sized to width by height layout units, as a shape picture
	 * followed by a \nonshppict metafile form for readers without shape support, then ends the
	 * paragraph and reopens one carrying the table markers when inside a block.
	 */
	public void drawPlaceholderImage(int width, int height, String align) {
		// Goal sizes in twips, rounded; 100 units at unitScale 13.075 gives 1308.
		int w = (int) (width * this.unitScale + 0.5);
		int h = (int) (height * this.unitScale + 0.5);
		String startAlign = "";
		if ("left".equals(align))
			startAlign = "\\ql";
		else if ("right".equals(align))
			startAlign = "\\qr";
		else if ("center".equals(align))
			startAlign = "\\qc";
		String preCell = "";
		// Inside a table the reopened paragraph needs \intbl and the nesting level, or the reader
		// would place following text outside the cell.
		if (currentBlock != null)
			preCell = "\\intbl\\itap" + currentBlock.getDepth();

		String img = "{{\\line" + startAlign + "{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" + h + "\\pichgoal" + w +
				"\\jpegblip\n" +
				"ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n" +
				"01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n" +
				"01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n" +
				"11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n" +
				"00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}" +
				"{\\nonshppict\n" +
				"{\\pict\\picw26\\pich26\\picwgoal" + h + "\\pichgoal" + w + "\\wmetafile8\\blipupi-96\n" +
				"0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n" +
				"00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n" +
				"00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n" +
				"0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n" +
				"01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n" +
				"0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\n" +
				"c000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n" +
				"03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n" +
				"0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n" +
				"000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n" +
				"010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n" +
				"803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n" +
				"00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n" +
				"0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\n" +
				"ff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n" +
				"0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n" +
				"0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n" +
				"0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n" +
				"010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n" +
				"00002701ffff030000000000" +
				"}}" +
				"\\par\\pard}}" +
				"\\pard" + preCell + "";
		// Written through writeControl before the picture, so inside a block it is recorded as
		// cell formatting.
		setHorizontalAlign(align);
		writeRaw(img);
	}

	/**
	 * Closes the top-level group opened by the header, then closes the stream; a graphics made by
	 * create shares the stream, so its dispose closes it for both.
	 */
	public void dispose() {
		flushBuffer();
		out.print("}\n");
		out.flush();
		out.close();
	}

	public void setTitle(String title) {
		// Stored escaped for the info group written with the header; setting it after mode 2
		// starts has no effect on the output.
		this.title = escapeRtf(title);
	}

	public void setAuthor(String author) {
		this.author = escapeRtf(author);
	}

	/**
	 * Bookmark names are escaped so braces or backslashes in them cannot break the group.
	 */
	public void beginBookmark(String name) {
		writeRaw("{\\*\\bkmkstart " + escapeRtf(name) + "}");
	}

	public void endBookmark(String name) {
		writeRaw("{\\*\\bkmkend " + escapeRtf(name) + "}");
	}

	public void beginTextStyle(int mode) {
		if ((mode & 1) > 0)
			writeRaw("{\\ul1");
		if ((mode & 2) > 0)
			writeRaw("{\\strike");
		if ((mode & 4) > 0)
			writeRaw("{");
	}

	public void endTextStyle(int mode) {
		if (mode > 0)
			writeRaw("\\plain\\ulnone}");
	}

	/**
	 * Opens a HYPERLINK field and leaves its result group and an inner group open for the link
	 * text; the target is escaped.
	 */
	public void beginHyperlink(String href, boolean underlined) {
		if (underlined)
			writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(href) + "\"}}{\\fldrslt{\\ul\n");
		else
			writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(href) + "\"}}{\\fldrslt{\n");
	}

	/**
	 * Closes the inner, result and field groups; clearing currentFont makes the next font call
	 * rewrite the font controls that the closed groups dropped.
	 */
	public void endHyperlink(boolean underlined) {
		if (underlined)
			writeRaw("\\ul0}}} ");
		else
			writeRaw("}}} ");
		this.currentFont = null;
	}

	/**
	 * Adds a nine-level list definition to listTable and a matching override; type 0 to 6 picks
	 * the \levelnfc numbering format, and any other type leaves a default of 23 for bullet lists
	 * or 0 for numbered ones.
	 */
	public void defineList(boolean numbered, int type, int listKey) {
		if (!enabled)
			return;
		String lvl = "\\levelnfc";
		String defaultSymbol = null;
		switch (type) {
			case 0:
				defaultSymbol = lvl + "255";
				break;
			case 1:
				defaultSymbol = lvl + "4";
				break;
			case 2:
				defaultSymbol = lvl + "3";
				break;
			case 3:
				defaultSymbol = lvl + "2";
				break;
			case 4:
				defaultSymbol = lvl + "1";
				break;
			case 5:
				defaultSymbol = lvl + "23";
				break;
			case 6:
				defaultSymbol = lvl + "18";
				break;
		}
		int groupId = 0;
		// Only mode 1 assigns a new id and records listKey under it; in any other mode the
		// definition is built with id 0 and nothing is recorded.
		if (outputMode == 1) {
			groupId = ++listCounter;
			if (listIds == null)
				listIds = new HashMap();
			listIds.put("" + listKey, new Integer(groupId));
		}
		String symbol = null;
		if (!numbered) {
			symbol = defaultSymbol;
			if (symbol == null)
				symbol = lvl + "23";
			// Bullet levels cycle through three glyphs given by code point and indent by
			// indentSteps; the last level closes the \list group with its \listid.
			listTable += "{\\list\\listtemplateid" + groupId + "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[0] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[1] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[2] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[3] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[4] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[5] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[6] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[7] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[8] + "}\\listid" + groupId +
					"}\n";
			listOverrideTable += "{\\listoverride\\listid" + groupId + "\\listoverridecount0\\ls" + groupId + "}\n";
		}
		if (numbered) {
			symbol = defaultSymbol;
			if (symbol == null)
				symbol = lvl + "0";
			// Numbered levels use leveltext \'02\'0N.: two characters, the number of level N
			// followed by a period, with \levelnumbers pointing at the first.
			listTable += "{\\list\\listtemplateid" + groupId + "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[0] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[1] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[2] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[3] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[4] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[5] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[6] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[7] + "}\n";
			listTable += "{\\listlevel" + symbol + "\\leveljc0\\levelstartat1\\levelfollow0{" +
					fontCode + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[8] + "}\\listid" + groupId +
					"}\n";
			listOverrideTable += "{\\listoverride\\listid" + groupId + "\\listoverridecount0\\ls" + groupId + "}\n";
		}
	}

	/**
	 * Opens a list item paragraph with its marker; it leaves three groups open, which
	 * closeParagraph closes.
	 */
	public void writeListItem(int depth, boolean orderedRequested, String symbol, int groupId) {
		if (!enabled)
			return;
		// Depth is clamped to 0..8 so it indexes indentSteps safely; 12 becomes 8.
		if (depth < 0)
			depth = 0;
		if (depth > 8)
			depth = 8;
		// A group id with no recorded list, or a call before any list was defined, falls back to
		// list 1.
		int listId = 1;
		if (listIds != null) {
			Integer id = (Integer) listIds.get("" + groupId);
			if (id != null)
				listId = id.intValue();
		}
		String preCell = "";
		if (currentBlock != null)
			preCell = "\\intbl\\itap" + currentBlock.getDepth();
		// Direction controls are repeated in the marker and text groups so both follow the same
		// reading order.
		String textDir = rightToLeft ? "\\rtlpar" : "\\ltrpar\\ltrch";
		// Ordered items show the caller's symbol, escaped, as the marker text; unordered items
		// always show the code-point 8226 bullet and ignore symbol.
		if (orderedRequested) {
			writeRaw("{\\pard\n" + preCell + "\\plain" + textDir + " " + fontCode + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" +
					foregroundCode + "\\kerning1\\hich\\dbch\\loch{\\listtext\\pard" +
					textDir + preCell + fontCode + "\\plain  " + escapeRtf(symbol) + "  }\\ilvl" + depth + "\\ls" + listId + " \\li" + indentSteps[depth] +
					"\\ri0\\lin" + indentSteps[depth] + "\\rin0\\fi-360{" + textDir + "\\loch" + fontCode + " {\\pard" + textDir);
		} else {
			writeRaw("{\\pard\n" + preCell + "\\plain" + textDir + " " + fontCode + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" +
					foregroundCode + "\\kerning1\\hich\\dbch" + fontCode + "\\loch{\\listtext\\pard" +
					textDir + preCell + fontCode + "\\plain \\hich\\dbch\\loch {\\u8226  } }\\ilvl" + depth + "\\ls" + listId + " \\li" +
					indentSteps[depth] + "\\ri0\\lin" + indentSteps[depth] + "\\rin0\\fi-360{" + textDir + "\\loch" + fontCode + " {\\pard" + textDir);
		}
		// Marks the item start so leading spaces and blank text are dropped from its first words.
		this.inParagraph = true;
	}

	/**
	 * Closes the three groups opened by writeListItem, writing the alignment control between them;
	 * in a cell the last group closes without \par so the cell end supplies the paragraph mark.
	 */
	public void closeParagraph(String align, boolean inCell) {
		if (!enabled)
			return;
		// If the item already ends with a paragraph close, it is turned into a plain group close
		// so the item does not end with two paragraph marks.
		if (removeTrailing("\n\\par}"))
			writeRaw("\n}");
		writeRaw("}}");
		if ("left".equals(align))
			writeRaw("\\ql");
		else if ("right".equals(align))
			writeRaw("\\qr");
		else if ("center".equals(align))
			writeRaw("\\qc");
		else if ("justify".equals(align))
			writeRaw("\\qj");
		if (inCell)
			writeRaw("}");
		else
			writeRaw("\\par}");
	}

	/**
	 * Opens a table block with offsets, width and padding scaled to twips; the first block becomes
	 * the root and each later one nests in the current block, which is pushed so endBlock can
	 * return to it.
	 */
	public void beginBlock(Color color, boolean atomic, int level, int dx, int dy, int w, int padding) {
		if (!enabled)
			return;
		if (currentBlock == null)
			currentBlock = new RtfBlock(null, this, (int) (dx * this.unitScale + 0.5), (int) (dy * this.unitScale + 0.5),
					(int) (w * this.unitScale + 0.5), (int) (padding * this.unitScale + 0.5));
		else {
			// nestBlock also marks the parent cell as open, so the parent replays its cell
			// formatting before the nested content is added to it.
			blockStack.push(currentBlock);
			currentBlock = currentBlock.nestBlock(atomic, (int) (dx * this.unitScale + 0.5), (int) (dy * this.unitScale + 0.5),
					(int) (w * this.unitScale + 0.5), (int) (padding * this.unitScale + 0.5));
		}
		currentBlock.openBlock(color, atomic);
		needSpace = true;
	}

	/**
	 * Scales each cell's right edge, height, padding and border widths in place from layout units
	 * to twips, then defines the row in the current block; the array is changed, so passing the
	 * same cells again would scale them twice. Outside a block the row is ignored.
	 */
	public void writeTableRow(RtfCell[] cell, Color color, boolean abs, boolean keep, boolean header) {
		if (!enabled)
			return;
		if (currentBlock != null) {
			needSpace = true;
			for (int i = 0; i < cell.length; i++) {
				// For example a right edge of 400 at unitScale 13.075 becomes (int)(5230 + 0.5) =
				// 5230.
				cell[i].rightEdge = (int) (this.unitScale * cell[i].rightEdge + 0.5);
				cell[i].height = (int) (this.unitScale * cell[i].height + 0.5);
				cell[i].padding.left = (int) (this.unitScale * cell[i].padding.left + 0.5);
				cell[i].padding.right = (int) (this.unitScale * cell[i].padding.right + 0.5);
				cell[i].padding.top = (int) (this.unitScale * cell[i].padding.top + 0.5);
				cell[i].padding.bottom = (int) (this.unitScale * cell[i].padding.bottom + 0.5);
				cell[i].border.left = (int) (this.unitScale * cell[i].border.left + 0.5);
				cell[i].border.right = (int) (this.unitScale * cell[i].border.right + 0.5);
				cell[i].border.top = (int) (this.unitScale * cell[i].border.top + 0.5);
				cell[i].border.bottom = (int) (this.unitScale * cell[i].border.bottom + 0.5);
			}
			currentBlock.defineRow(cell, color, abs, keep, header);
		}
	}

	/**
	 * Ends the current cell's paragraph settings in the block and marks a paragraph start, so the
	 * next cell's leading blanks are dropped.
	 */
	public void finishCell(boolean last, int lineSpace) {
		if (!enabled)
			return;
		if (currentBlock != null) {
			currentBlock.writeCellEnd(last, lineSpace);
			inParagraph = true;
		}
	}

	/**
	 * In justified text a break ends the paragraph instead of writing \line.
	 */
	public void writeLineBreak() {
		if (justified)
			writeRaw("\\par\\contextualspace");
		else
			writeRaw("\\line");
	}

	public void markParagraphBreak() {
		forceParagraph = true;
	}

	/**
	 * Opens a paragraph group whose left and right indents add up the padding of every paragraph
	 * still open, so nesting accumulates; outer padL 10 and inner padL 20 give 30 units, and 30 *
	 * 13.075 + 0.5 truncates to \li392.
	 */
	public void beginParagraph(boolean same, int padL, int padT, int padR, int padB, int spacing, Color bgColor) {
		if (!enabled)
			return;
		// Negative padding is treated as 0 before it is stacked and summed.
		if (padL < 0)
			padL = 0;
		if (padR < 0)
			padR = 0;
		if (padT < 0)
			padT = 0;
		if (padB < 0)
			padB = 0;
		Insets padding = new Insets(padT, padL, padB, padR);
		// Pushed here and popped by endParagraph; an endParagraph without a matching
		// beginParagraph throws EmptyStackException.
		indentStack.push(padding);
		int totalLeft = 0;
		int totalRight = 0;
		for (Iterator i = indentStack.iterator(); i.hasNext();) {
			Insets in = (Insets) i.next();
			totalLeft += in.left;
			totalRight += in.right;
		}
		forceParagraph = false;
		boolean inCell = isBlockOpen();
		// Outside cells, text written since the last paragraph end is first closed off with an
		// empty paragraph group so it does not share this paragraph's settings; same, a cell
		// start, or a paragraph start skip that.
		if (!same && !inCell && !isInParagraph()) {
			if (!inParagraph && !paragraphEnded)
				writeRaw("{\\par}");
			if (padB > 0)
				writeRaw("\\sa" + (int) (padB * this.unitScale + 0.5));
			if (padT > 0)
				writeRaw("\\sb" + (int) (padT * this.unitScale + 0.5));
			if (totalLeft >= 0)
				writeRaw("\\li" + (int) (totalLeft * this.unitScale + 0.5));
			if (totalRight >= 0)
				writeRaw("\\ri" + (int) (totalRight * this.unitScale + 0.5));
			// Line spacing in twips, truncated rather than rounded; \slmult0 makes it an
			// exact-or-at-least value, not a multiple of single spacing.
			writeRaw("\\sl" + (int) (spacing * this.unitScale) + "\\slmult0");
			writeRaw("{");
		} else {
			if (padB > 0)
				writeRaw("\\sa" + (int) (padB * this.unitScale + 0.5));
			if (padT > 0)
				writeRaw("\\sb" + (int) (padT * this.unitScale + 0.5));
			if (totalLeft >= 0)
				writeRaw("\\li" + (int) (totalLeft * this.unitScale + 0.5));
			if (totalRight >= 0)
				writeRaw("\\ri" + (int) (totalRight * this.unitScale + 0.5));
			writeRaw("\\sl" + (int) (spacing * this.unitScale) + "\\slmult0");
			writeRaw("{");
		}
		// Only an opaque background is written, as paragraph shading through writeControl so
		// inside a cell it counts as cell formatting.
		if (bgColor != null && bgColor.getAlpha() == 255) {
			int idx = colorIndex(bgColor);
			writeControl("\\cbpat" + idx);
			needSpace = true;
		}
		writeRaw("\\widctlpar\\dbch");
		// Inside a block the paragraph is tagged with the table nesting level so the reader keeps
		// it in the cell.
		if (currentBlock != null)
			writeRaw("\\intbl\\itap" + currentBlock.getDepth());
		if (rightToLeft)
			writeRaw("\\rtlpar\\rtlch");
		inParagraph = true;
		paragraphEnded = false;
	}

	/**
	 * Returns the table index for a color, adding an entry on first sight; the first color gives 1
	 * and appends \red255\green0\blue0; for pure red, and a repeat returns the same index. Entries
	 * added after the header is printed are missing from its table.
	 */
	private int colorIndex(Color color) {
		int idx = 0;
		Integer ii = (Integer) colorIndexes.get(color.toString());
		if (ii == null) {
			idx = colorIndexes.size() + 1;
			colorIndexes.put(color.toString(), new Integer(idx));
			colorTable += "\\red" + color.getRed() + "\\green" + color.getGreen() + "\\blue" + color.getBlue() + ";";
		} else
			idx = ii.intValue();
		return idx;
	}

	/**
	 * Padding of each open paragraph, summed by beginParagraph into its indents.
	 */
	private Stack indentStack = new Stack();

	/**
	 * Closes the paragraph group with \par, turning an earlier trailing paragraph close into a
	 * plain group close so only the new one ends the paragraph.
	 */
	public void endParagraph() {
		if (!enabled)
			return;
		indentStack.pop();
		justified = false;
		if (removeTrailing("\n\\par}"))
			writeRaw("\n}");
		writeRaw("\n\\par}");
		if (currentBlock != null)
			currentBlock.flushTail();
		needSpace = true;
		// The next beginParagraph sees a clean end and writes no extra empty paragraph.
		inParagraph = false;
		paragraphEnded = true;
		this.currentFont = null;
	}

	/**
	 * Closes one group opened by the caller; the font is cleared because the group close drops its
	 * font controls.
	 */
	public void endGroup() {
		if (!enabled)
			return;
		writeRaw("}");
		needSpace = true;
		this.currentFont = null;
	}

	/**
	 * Inside a cell only \par is written; elsewhere a separate empty paragraph group is written,
	 * tagged with the table level when a block is open.
	 */
	public void writeParagraphBreak(boolean inCell) {
		if (!enabled)
			return;
		if (inCell)
			writeRaw("\\par");
		else
			writeRaw("\n{\\pard" + (currentBlock != null ? "\\intbl\\itap" + currentBlock.getDepth() : "") + "\\par}\n");
		needSpace = true;
		this.currentFont = null;
	}

	/**
	 * An empty cell writes nothing here; otherwise the last paragraph close is turned into a plain
	 * group close so the cell end provides the final paragraph mark, then the block ends the cell.
	 */
	public void endCell(boolean empty) {
		if (!enabled || empty)
			return;
		if (removeTrailing("\\par}"))
			writeRaw("}");
		if (removeTrailing("\\line\\line\n}"))
			writeRaw("}");
		if (currentBlock != null)
			currentBlock.completeCell();
		needSpace = true;
		this.currentFont = null;
	}

	public void endRow() {
		if (!enabled)
			return;
		needSpace = true;
		if (currentBlock != null)
			currentBlock.endRow();
	}

	/**
	 * Closes the current block; a nested block has already copied its text into its parent, so the
	 * parent simply becomes current again.
	 */
	public void endBlock() {
		if (!enabled)
			return;
		needSpace = true;
		if (currentBlock != null) {
			currentBlock.closeBlock();
			if (blockStack.size() > 0)
				currentBlock = (RtfBlock) blockStack.pop();
			else {
				// A finished root block is moved into pending with the closing brace that balances
				// the two groups its openBlock opened, followed by an empty paragraph; outside
				// mode 2 its text is discarded.
				if (outputMode == 2) {
					pending.append(currentBlock.toString() + "}\n");
					pending.append("{\\par}\n");
				}
				currentBlock = null;
			}
		}
		// After a table the next text is at a paragraph start, and the next beginParagraph writes
		// no separating paragraph.
		this.inParagraph = false;
		this.paragraphEnded = true;
		this.currentFont = null;
	}

	/**
	 * Writes the paragraph alignment as cell formatting; only "justify" also sets justified, so
	 * later line breaks become paragraph breaks. Unknown values write nothing.
	 */
	public void setHorizontalAlign(String align) {
		if (!enabled || align == null)
			return;
		if (align.equals("left"))
			writeControl("\\ql");
		else if (align.equals("right"))
			writeControl("\\qr");
		else if (align.equals("center"))
			writeControl("\\qc");
		else if (align.equals("justify")) {
			writeControl("\\qj");
			justified = true;
		}
	}

	/**
	 * Maps center or middle, top and bottom to table-style vertical alignment; other values write
	 * nothing.
	 */
	public void setVerticalAlign(String align) {
		if (!enabled || align == null)
			return;
		if (align.equals("center") || align.equals("middle"))
			writeControl("\\tsvertalc");
		else if (align.equals("top"))
			writeControl("\\tsvertalt");
		else if (align.equals("bottom"))
			writeControl("\\tsvertalb");
	}

	/**
	 * Starts a new section; margin is not used.
	 */
	public void pageBreak(int margin) {
		if (!enabled)
			return;
		needSpace = false;
		writeRaw("\\sect\n");
	}

	/**
	 * Every diagnostic message in this class goes through here and is discarded.
	 */
	protected static void logDebug(final String arg) {
		// debug output is switched off
	}

	/**
	 * Clones graphics context
	 */
	public Graphics create() {
		logDebug("create graphics clone");
		// The copy writes through the same underlying stream but starts with fresh state,
		// including output mode 0, so it writes nothing until its own setOutputMode(2), which
		// would print a second header.
		return new RtfGraphics(out, resolution, pageSize, margins, titlePage, rightToLeft);
	}

	/**
	 * Sets clip boundaries on the cloned context
	 */
	public Graphics create(int x, int y, int width, int height) {
		logDebug("create graphics clone (clipped) " + x + " " + y);
		// The clip is only stored and translate does nothing, so the offsets do not change where
		// the copy's text appears.
		Graphics g = create();
		g.clipRect(x, y, width, height);
		g.translate(x, y);
		return g;
	}

	/**
	 * Returns the current color
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the character background color control
	 */
	public void writeCellBackground(Color c) {
		// Writes a character background control for opaque colors only, registering the color if
		// new.
		if (!enabled || c == null || c.getAlpha() != 255)
			return;
		int idx = colorIndex(c);
		writeControl("\\cb" + idx);
		needSpace = true;
	}

	/**
	 * Sets the foreground color control
	 */
	public void setColor(Color c) {
		// Translucent and null colors are ignored, leaving the previous foreground in effect.
		if (!enabled || c == null || c.getAlpha() != 255)
			return;
		int idx = colorIndex(c);
		writeControl("\\cf" + idx);
		// Remembered so list items, which reset formatting with \plain, can restore the color.
		foregroundCode = "\\cf" + idx;
		needSpace = true;
		this.color = c;
	}

	/**
	 * Sets the character shading color control
	 */
	public void setBackground(Color background) {
		// Writes character shading for an opaque background; a null background after a non-null
		// one writes white shading and clears the field, and a translucent one writes nothing but
		// is stored as white.
		if (!enabled)
			return;
		boolean doDispose = false;
		if (background == null && this.background != null) {
			background = Color.white;
			doDispose = true;
		}
		if (background == null)
			return;
		if (background.getAlpha() == 255) {
			int idx = colorIndex(background);
			writeControl("\\chcbpat" + idx);
			needSpace = true;
		} else
			background = Color.white;
		if (doDispose)
			this.background = null;
		else
			this.background = background;
	}

	/**
	 * Registers an opaque color in mode 1 only, with the same indexing as colorIndex, so the color
	 * table holds it when the header is printed; openBlock and defineRow call it.
	 */
	public void collectColor(Color color) {
		if (outputMode != 1 || !enabled || color == null || color.getAlpha() != 255)
			return;
		Integer ii = (Integer) colorIndexes.get(color.toString());
		int idx = 0;
		if (ii == null) {
			idx = colorIndexes.size() + 1;
			colorIndexes.put(color.toString(), new Integer(idx));
			colorTable += "\\red" + color.getRed() + "\\green" + color.getGreen() + "\\blue" + color.getBlue() + ";";
		}
	}

	/**
	 * Not implemented
	 */
	public void setPaintMode() {
		logDebug("NOT IMPLEMENTED: set default paint mode");
	}

	/**
	 * Not implemented
	 */
	public void setXORMode(Color c1) {
		logDebug("NOT IMPLEMENTED: attempt to set XOR mode");
	}

	/**
	 * Return the current font
	 */
	public Font getFont() {
		logDebug("font request");
		return this.currentFont;
	}

	/**
	 * Sets the font control
	 */
	public void applyFontSpec(FontSpec spec) {
		if (!enabled || spec.getFont() == null)
			return;
		// The logical families serif and sansserif are replaced by concrete family names that RTF
		// readers can match.
		String fontName = spec.getFont().getFamily(Locale.ENGLISH);
		if (fontName.equalsIgnoreCase("serif"))
			fontName = "Times New Roman";
		else if (fontName.equalsIgnoreCase("sansserif"))
			fontName = "Arial";
		if (spec.getFont() != null) {
			int idx = 0;
			Integer ii = (Integer) fontIndexes.get(fontName);
			// Each new family gets the next index and a font table entry; the entry reaches the
			// output only if the header is printed afterwards.
			if (ii == null) {
				idx = fontIndexes.size() + 1;
				fontIndexes.put(fontName, new Integer(idx));
				fontTable += "{\\f" + idx + " " + fontName + ";}";
			} else
				idx = ii.intValue();
			// Controls are written only when the font differs from the last one written, so
			// repeated calls for one font add nothing.
			if (this.currentFont == null || !this.currentFont.equals(spec.getFont())) {
				writeControl("\\f" + idx);
				fontCode = "\\f" + idx;
				switch (spec.getStyle()) {
					case Font.PLAIN:
						writeControl("\\i0\\b0");
						fontCode += "\\i0\\b0";
						break;
					case Font.BOLD:
						writeControl("\\b\\i0");
						fontCode += "\\i0\\b";
						break;
					case Font.ITALIC:
						writeControl("\\i\\b0");
						fontCode += "\\i\\b0";
						break;
					case Font.BOLD | Font.ITALIC:
						writeControl("\\b\\i");
						fontCode += "\\i\\b";
						break;
				}
				// Size in half-points truncated to a whole point: size 12 at unitScale 13.075
				// gives 156.9 twips, 7.845 points, truncated to 7, written as \fs14.
				writeControl("\\fs" + (((int) ((spec.getSize() * this.unitScale) / 20)) * 2));
				fontCode += "\\fs" + (((int) ((spec.getSize() * this.unitScale) / 20)) * 2);
			}
			this.currentFont = spec.getFont();
			needSpace = true;
		}
	}

	/**
	 * Sets the font control
	 */
	public void setFont(Font font) {
		// Writes font, style and size controls for a new font and remembers them in fontCode; a
		// null font is ignored.
		if (!enabled || font == null)
			return;
		String fontName = font.getFamily(Locale.ENGLISH);
		if (fontName.equalsIgnoreCase("serif"))
			fontName = "Times New Roman";
		else if (fontName.equalsIgnoreCase("sansserif"))
			fontName = "Arial";
		if (font != null) {
			int idx = 0;
			Integer ii = (Integer) fontIndexes.get(fontName);
			if (ii == null) {
				idx = fontIndexes.size() + 1;
				fontIndexes.put(fontName, new Integer(idx));
				fontTable += "{\\f" + idx + " " + fontName + ";}";
			} else
				idx = ii.intValue();
			if (this.currentFont == null || !this.currentFont.equals(font)) {
				writeControl("\\f" + idx);
				fontCode = "\\f" + idx;
				switch (font.getStyle()) {
					case Font.PLAIN:
						writeControl("\\i0\\b0");
						fontCode += "\\i0\\b0";
						break;
					case Font.BOLD:
						writeControl("\\b\\i0");
						fontCode += "\\b\\i0";
						break;
					case Font.ITALIC:
						writeControl("\\i\\b0");
						fontCode += "\\i\\b0";
						break;
					case Font.BOLD | Font.ITALIC:
						writeControl("\\b\\i");
						fontCode += "\\b\\i";
						break;
				}
				// Same half-point conversion as in applyFontSpec: font size times unitScale gives
				// twips, dividing by 20 gives whole points after truncation, and doubling gives
				// \fs.
				writeControl("\\fs" + (((int) ((font.getSize() * this.unitScale) / 20)) * 2));
				fontCode += "\\fs" + (((int) ((font.getSize() * this.unitScale) / 20)) * 2);
			}
			this.currentFont = font;
			needSpace = true;
		}
	}

	/**
	 * Returns font metrics
	 */
	public FontMetrics getFontMetrics(Font f) {
		// Metrics come from the default toolkit, unrelated to the RTF output.
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	/**
	 * Returns clipping bounds
	 */
	public Rectangle getClipBounds() {
		logDebug("clip bounds request 2");
		if (clipBounds == null)
			logDebug("clip rectangle is null");
		else
			logDebug("return " + clipBounds.toString());
		return clipBounds;
	}

	/**
	 * Sets clipping bounds
	 */
	public void setClip(int x, int y, int width, int height) {
		if (!enabled)
			return;
		logDebug("set clip " + x + " " + y + " " + width + " " + height);
		clipBounds = new Rectangle(x, y, width, height);
	}

	/**
	 * Sets clipping bounds
	 */
	public void setClip(Shape clip) {
		if (!enabled)
			return;
		// Only the bounding rectangle of a shape is kept.
		if (clip == null)
			clipBounds = null;
		else
			clipBounds = clip.getBounds();
	}

	/**
	 * Returns clipping bounds
	 */
	public Shape getClip() {
		logDebug("get clip shape");
		return clipBounds;
	}

	/**
	 * Sets clipping bounds
	 */
	public void clipRect(int x, int y, int width, int height) {
		if (!enabled)
			return;
		clipBounds = new Rectangle(x, y, width, height);
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		logDebug("NOT IMPLEMENTED: draw polyline");
	}

	/**
	 * Always reports that content fits, so callers never break pages by height here.
	 */
	public boolean fitsTheCurrentPage(int height, int baseline) {
		return true;
	}

	public int getUserSpaceHeight() {
		return 0;
	}

	/**
	 * Shifts the context origin
	 */
	public void shiftOrigin(int y) {
	}

	/**
	 * Embeds encoded image bytes as hex in a shape picture; imageType 1, 3 and 4 give png, 2 gives
	 * jpeg and anything else gif. Returns false and writes nothing outside mode 2 or when
	 * disabled.
	 */
	public boolean drawEncodedImage(byte[] encoded, byte[] alphaEncoded, String altString, int x, int y, int imgWidth, int imgHeight, int desiredWidth, int desiredHeight, int imageType) {
		logDebug("embed PNG/JPG image " + imgWidth + " " + imgHeight);
		if (outputMode != 2 || !enabled)
			return false;
		String type = "gif";
		switch (imageType) {
			case 1:
				type = "png";
				break;
			case 2:
				type = "jpeg";
				break;
			case 3:
			case 4:
				type = "png";
				break;
		}
		StringBuffer hexes = new StringBuffer();
		for (int i = 0; i < encoded.length; i++) {
			// toHexString of a negative byte yields eight digits, so only the last two are kept:
			// -1 gives "ffffffff", cut to "ff"; 5 gives "5", padded to "05".
			String hex = Integer.toHexString(encoded[i]);
			if (hex.length() == 1)
				hex = "0" + hex;
			if (hex.length() > 2)
				hex = hex.substring(hex.length() - 2);
			hexes.append(hex);
			// A newline after every 64 bytes keeps hex lines at 128 characters; RTF readers ignore
			// these newlines inside picture data.
			if (i % 64 == 63)
				hexes.append('\n');
		}
		// \picw and \pich carry the source pixel size, and the goal sizes carry the scaled layout
		// size in twips.
		writeRaw("\n{\\*\\shppict{\\pict\\" + type + "blip\\picw" + imgWidth + "\\picwgoal" + (int) (imgWidth * this.unitScale + 0.5) + "\\pich" +
				imgHeight + "\\pichgoal" + (int) (imgHeight * this.unitScale + 0.5) + "\n");
		writeRaw(hexes.toString());
		writeRaw("}}\n");
		// Prints pending right away; inside a block the picture text stays in the block and is not
		// printed yet.
		flushBuffer();
		// The picture ends with closed groups and a newline, so the next text needs no separating
		// space.
		needSpace = false;
		return true;
	}

	/**
	 * Not implemented
	 */
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		if (!enabled)
			return false;
		return true;
	}

	/**
	 * Encodes the image with ImageEncoder and writes the bytes as hex in a \wmetafile8 picture
	 * whose goal size is dw by dh scaled to twips.
	 */
	public boolean drawImage(Image img, int dx, int dy, int dw, int dh, ImageObserver observer) {
		logDebug("draw image #2 " + dw + " " + dh);
		if (outputMode != 2 || !enabled)
			return false;
		// getWidth and getHeight return -1 while the image is not yet loaded, which then goes into
		// \picw and \pich.
		int width = img.getWidth(observer);
		int height = img.getHeight(observer);
		ImageEncoder encoder = new ImageEncoder();
		encoder.encode(img, width, height);
		byte[] data = encoder.getBytes();
		StringBuffer hexes = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			String hex = Integer.toHexString(data[i]);
			if (hex.length() == 1)
				hex = "0" + hex;
			if (hex.length() > 2)
				hex = hex.substring(hex.length() - 2);
			hexes.append(hex);
			if (i % 64 == 63)
				hexes.append('\n');
		}
		String picture = "\n{{\\pict\\wmetafile8\\picw" + width + "\\picwgoal" + (int) (dw * this.unitScale + 0.5) + "\\pich" + height +
				"\\pichgoal" + (int) (dh * this.unitScale + 0.5) + "\n";
		picture += hexes.toString();
		picture += "}}\n";
		writeRaw(picture);
		flushBuffer();
		needSpace = false;
		return true;
	}

	public boolean drawImage(Image img, int x, int y, Color color, ImageObserver observer) {
		if (!enabled)
			return false;
		logDebug("draw image #3");
		return true;
	}

	public boolean drawImage(Image img, int dx, int dy, int dw, int dh, Color color, ImageObserver observer) {
		if (!enabled)
			return false;
		logDebug("draw image #4");
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		if (!enabled)
			return false;
		logDebug("draw image");
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color color, ImageObserver observer) {
		if (!enabled)
			return false;
		logDebug("draw image with bgcolor");
		return true;
	}

	/**
	 * Not implemented
	 */
	public void translate(int x, int y) {
	}

	/**
	 * Not implemented
	 */
	public void copyArea(int x, int y, int dx, int dy, int a, int b) {
		logDebug("NOT IMPLEMENTED: copy area");
	}

	/**
	 * Not implemented
	 */
	public void drawLine(int x, int y, int dx, int dy) {
		logDebug("NOT IMPLEMENTED: draw line " + x + " " + y + " " + dx + " " + dy);
	}

	/**
	 * Not implemented
	 */
	public void fillRect(int x, int y, int width, int height) {
		logDebug("NOT IMPLEMENTED: fill rect at " + x + " " + y);
	}

	/**
	 * Not implemented
	 */
	public void drawRect(int x, int y, int width, int height) {
		logDebug("NOT IMPLEMENTED: draw rect at " + x + " " + y);
	}

	/**
	 * Not implemented
	 */
	public void clearRect(int x, int y, int width, int height) {
		logDebug("NOT IMPLEMENTED: clear rect");
	}

	/**
	 * Not implemented
	 */
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		logDebug("NOT IMPLEMENTED: draw round rect at " + x + " " + y);
	}

	/**
	 * Not implemented
	 */
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		logDebug("NOT IMPLEMENTED: fill round rect at " + x + " " + y);
	}

	/**
	 * Not implemented
	 */
	public void draw3DRect(int x, int y, int width, int height, boolean raised) {
		logDebug("NOT IMPLEMENTED: draw 3D rect");
	}

	/**
	 * Not implemented
	 */
	public void fill3DRect(int x, int y, int width, int height, boolean raised) {
		logDebug("NOT IMPLEMENTED: fill 3D rect");
	}

	/**
	 * Not implemented
	 */
	public void drawOval(int x, int y, int width, int height) {
		logDebug("NOT IMPLEMENTED: draw oval");
	}

	/**
	 * Not implemented
	 */
	public void fillOval(int x, int y, int width, int height) {
		logDebug("NOT IMPLEMENTED: fill oval");
	}

	/**
	 * Not implemented
	 */
	public void drawArc(int x, int y, int width, int height, int startA, int arcA) {
		logDebug("NOT IMPLEMENTED: draw arc");
	}

	/**
	 * Not implemented
	 */
	public void fillArc(int x, int y, int width, int height, int startA, int arcA) {
		logDebug("NOT IMPLEMENTED: fill arc");
	}

	/**
	 * Not implemented
	 */
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		logDebug("NOT IMPLEMENTED: draw poly");
	}

	public void drawPolygon(Polygon p) {
		logDebug("NOT IMPLEMENTED: draw poly");
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		logDebug("NOT IMPLEMENTED: fill poly []");
	}

	public void fillPolygon(Polygon p) {
		logDebug("NOT IMPLEMENTED: fill poly");
	}

	/**
	 * Draws the given text
	 */
	public void drawString(String str, int x, int y) {
		// Null and empty strings are ignored; x and y are not used.
		if (!enabled || str == null || "".equals(str))
			return;
		logDebug("draw string [" + str + "] " + y);
		this.writeText(str);
		// A trailing newline becomes \line because the reader ignores the raw newline kept in the
		// text.
		if (str.charAt(str.length() - 1) == '\n')
			this.writeRaw("\\line");
	}

	/**
	 * Not implemented
	 */
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		logDebug("NOT IMPLEMENTED: draw string");
	}

	/**
	 * Draws the given char-based text
	 */
	public void drawChars(char[] data, int offset, int length, int x, int y) {
		if (!enabled)
			return;
		// Unlike drawString, a trailing newline here adds no \line.
		String str = new String(data, offset, length);
		this.writeText(str);
	}

	/**
	 * Not implemented
	 */
	public void drawBytes(byte[] data, int offset, int length, int x, int y) {
		logDebug("NOT IMPLEMENTED: draw bytes");
	}

	/**
	 * Graphics.finalize calls dispose; this empty override keeps garbage collection from writing
	 * the closing brace or closing the stream.
	 */
	public void finalize() {
	}

	/**
	 * Not implemented
	 */
	public void rotate(double theta) {
		logDebug("NOT IMPLEMENTED: rotate");
	}

	/**
	 * Not implemented
	 */
	public void scale(double sx, double sy) {
		logDebug("NOT IMPLEMENTED: scale");
	}

	/**
	 * Not implemented
	 */
	public void shear(double shx, double shy) {
		logDebug("NOT IMPLEMENTED: shear");
	}

	/**
	 * Not implemented
	 */
	public void rotate(double theta, double x, double y) {
		logDebug("NOT IMPLEMENTED: rotate");
	}

	/**
	 * Returns the background
	 */
	public Color getBackground() {
		return background;
	}

	/**
	 * Not implemented
	 */
	public Composite getComposite() {
		logDebug("NOT IMPLEMENTED: getComposite");
		return null;
	}

	/**
	 * Not implemented
	 */
	public void setComposite(Composite comp) {
		logDebug("NOT IMPLEMENTED: setComposite");
	}

	/**
	 * Not implemented
	 */
	public GraphicsConfiguration getDeviceConfiguration() {
		logDebug("NOT IMPLEMENTED: getDeviceConfiguration");
		return null;
	}

	/**
	 * Not implemented
	 */
	public Paint getPaint() {
		logDebug("NOT IMPLEMENTED: getPaint");
		return null;
	}

	/**
	 * Not implemented
	 */
	public void setPaint(Paint paint) {
		logDebug("NOT IMPLEMENTED: setPaint");
	}

	/**
	 * Not implemented
	 */
	public RenderingHints getRenderingHints() {
		logDebug("NOT IMPLEMENTED: getRenderingHints");
		return null;
	}

	/**
	 * Not implemented
	 */
	public void clip(Shape s) {
		logDebug("NOT IMPLEMENTED: clip");
	}

	/**
	 * Not implemented
	 */
	public void draw(Shape s) {
		logDebug("NOT IMPLEMENTED: draw");
	}

	/**
	 * Not implemented
	 */
	public void fill(Shape s) {
		logDebug("NOT IMPLEMENTED: fill");
	}

	/**
	 * Not implemented
	 */
	public Stroke getStroke() {
		logDebug("NOT IMPLEMENTED: getStroke");
		return null;
	}

	/**
	 * Not implemented
	 */
	public void setStroke(Stroke s) {
		logDebug("NOT IMPLEMENTED: setStroke");
	}

	/**
	 * Returns a default font render context
	 */
	public FontRenderContext getFontRenderContext() {
		// Null transform means identity, with antialiasing and fractional metrics off.
		return new FontRenderContext(null, false, false);
	}

	/**
	 * Not implemented
	 */
	public AffineTransform getTransform() {
		logDebug("NOT IMPLEMENTED: drawGlyphVector");
		return null;
	}

	/**
	 * Not implemented
	 */
	public void setTransform(AffineTransform transform) {
		logDebug("NOT IMPLEMENTED: setTransform");
	}

	/**
	 * Not implemented
	 */
	public void transform(AffineTransform transform) {
		logDebug("NOT IMPLEMENTED: transform");
	}

	/**
	 * Not implemented
	 */
	public void drawString(String atr, float x, float y) {
		logDebug("NOT IMPLEMENTED: drawString");
	}

	public void drawString(AttributedCharacterIterator atr, float x, float y) {
		logDebug("NOT IMPLEMENTED: drawString");
	}

	public void addRenderingHints(Map map) {
		logDebug("NOT IMPLEMENTED: addRenderingHints");
	}

	public void setRenderingHints(Map map) {
		logDebug("NOT IMPLEMENTED: setRenderingHints");
	}

	public boolean hit(Rectangle r, Shape s, boolean onstroke) {
		logDebug("NOT IMPLEMENTED: hit");
		return false;
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xForm) {
		logDebug("NOT IMPLEMENTED: drawRenderedImage");
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xForm) {
		logDebug("NOT IMPLEMENTED: drawRenderableImage");
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		logDebug("NOT IMPLEMENTED: drawImage");
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		logDebug("NOT IMPLEMENTED: getRenderingHint");
		return null;
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		logDebug("NOT IMPLEMENTED: setRenderingHint");
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		logDebug("NOT IMPLEMENTED: drawImage");
		return false;
	}

	public void translate(double tx, double ty) {
		logDebug("translate double params to origin " + tx + " " + ty);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		logDebug("draw glyph vector");
	}

	/**
	 * Collects the RTF of one table level: body is the working text, finished holds text moved out
	 * of it, and a nested block copies its text into its parent's cell when it closes.
	 */
	public static class RtfBlock {

		/**
		 * Working text of the block; flushTail keeps at most ten characters here so removeTrailing
		 * can still edit the end.
		 */
		private StringBuilder body = new StringBuilder();

		/**
		 * Text already moved out of body, in order; toString puts finished before body.
		 */
		private StringBuilder finished = new StringBuilder();

		private RtfBlock parent;

		/**
		 * Number of ancestors, so 0 marks the root table.
		 */
		private int depth = 0;

		private RtfGraphics owner;

		/**
		 * Row definition held for a nested table until endRow, since nested rows carry their
		 * properties after their cells; at the root it is written into body at once and cleared.
		 */
		private String rowDefinition = "";

		/**
		 * Set by nestBlock when a nested table starts in this cell and cleared by the next
		 * appendText, which then replays cellText.
		 */
		private boolean cellOpen = false;

		/**
		 * Whether writeRaw-style text was added since the last writeCellEnd; read by isBlockOpen.
		 */
		private boolean hasText = false;

		/**
		 * Control words written through writeControl in the current cell, replayed before the
		 * first text after a nested table starts.
		 */
		private String cellText;

		private Color cellColor;

		private boolean keepNext;

		private boolean keepTogether;

		private int tableIndent = 0;

		private int cellWidth = 0;

		private int breakCount = 0;

		public String getRowDefinition() {
			return rowDefinition;
		}

		public boolean hasText() {
			return hasText;
		}

		/**
		 * Value for \itap, where 1 means the outermost table: the root gives 1 and a block nested
		 * in it gives 2.
		 */
		public int getDepth() {
			return depth + 1;
		}

		/**
		 * Keeps dx as the table indent, dy in cellWidth and padding in breakCount, and counts the
		 * ancestors into depth by walking parent links.
		 */
		public RtfBlock(RtfBlock parent, RtfGraphics owner, int dx, int dy, int w, int padding) {
			this.parent = parent;
			this.tableIndent = dx;
			this.cellWidth = dy;
			this.breakCount = padding;
			this.owner = owner;
			if (parent != null) {
				depth += 1;
				while ((parent = parent.getParent()) != null)
					depth += 1;
			}
		}

		/**
		 * Opens the block's groups: two at the root and one when nested, preceded by a paragraph
		 * mark unless keepNext is set and cellWidth is not positive; a positive cellWidth at the
		 * root also adds \line before them. An opaque color becomes the default cell shading.
		 */
		public void openBlock(Color color, boolean keepNext) {
			if (color != null && color.getAlpha() == 255) {
				this.cellColor = color;
				owner.collectColor(color);
			}
			if (depth == 0) {
				if (keepNext && cellWidth <= 0)
					body.append("{{\n");
				else {
					if (cellWidth > 0)
						body.append("\\line");
					body.append("{{\n\\par\n");
				}
			} else {
				if (keepNext && cellWidth <= 0)
					body.append("{\n");
				else
					body.append("{\n\\par\n");
			}
		}

		/**
		 * At the root one group is closed here and the other by RtfGraphics.endBlock; a nested
		 * block closes its group, appends the parent's current row definition, and copies all its
		 * text into the parent.
		 */
		public void closeBlock() {
			if (depth == 0) {
				body.append("\\pard}\n");
				if (breakCount > 0)
					body.append("\\line");
			} else {
				body.append("}").append(parent.getRowDefinition());
				if (breakCount > 0)
					body.append("\\line");
				parent.appendText(this.toString());
			}
		}

		/**
		 * Defines a row from already scaled cells; the row height is the smallest cell height, and
		 * row alignment comes from the first cell.
		 */
		public void defineRow(RtfCell[] cell, Color fontShdColor, boolean keepNext, boolean keepTogether, boolean header) {
			if (cell == null || cell.length == 0)
				return;
			this.keepNext = keepNext;
			this.keepTogether = keepTogether;
			int rowHeight = cell[0].height;
			for (int i = 1; i < cell.length; i++)
				rowHeight = Math.min(rowHeight, cell[i].height);
			// Registering works only in mode 1, and the shading lookups below only find colors
			// registered before.
			if (fontShdColor != null && fontShdColor.getAlpha() == 255)
				owner.collectColor(fontShdColor);
			rowDefinition = "";
			String rowAlign = "";
			if ("left".equals(cell[0].align))
				rowAlign = "\\trql";
			else if ("right".equals(cell[0].align))
				rowAlign = "\\trqr";
			else if ("center".equals(cell[0].align))
				rowAlign = "\\trqc";
			if (depth == 0) {
				rowDefinition += "\\trowd" + rowAlign + (header ? "\\trhdr" : "");
				if (owner.rightToLeft)
					rowDefinition += "\\rtlrow";
				// Row height is written only below 32767 scaled by unitScale.
				if (rowHeight < (int) (32767 * this.owner.unitScale))
					rowDefinition += "\\trrh" + rowHeight;
				if (tableIndent > 0)
					rowDefinition += "\\tblindtype3\\tblind" + tableIndent;
				rowDefinition += "\n";
				// Hidden cells get no cell definition; each other cell gets vertical alignment
				// (center by default), vertical merge, borders, padding in twips, shading and its
				// right edge.
				for (int i = 0; i < cell.length; i++) {
					if (!cell[i].hidden) {
						String align = "\\clvertalc";
						if (cell[i].verticalAlign != null) {
							if (cell[i].verticalAlign.equals("top"))
								align = "\\clvertalt";
							else if (cell[i].verticalAlign.equals("bottom"))
								align = "\\clvertalb";
						}
						String span = "";
						if (cell[i].mergeStart)
							span = "\\clvmgf";
						else if (cell[i].merged)
							span = "\\clvmrg";
						// Shading comes from the cell background, then the row color, then the
						// block color; a color with no table index yet leaves the cell unshaded.
						int colorIdx = -1;
						if (cell[i].background != null && cell[i].background.getAlpha() == 255) {
							Integer ii = (Integer) owner.colorIndexes.get(cell[i].background.toString());
							if (ii != null)
								colorIdx = ii.intValue();
						} else if (fontShdColor != null && fontShdColor.getAlpha() == 255) {
							Integer ii = (Integer) owner.colorIndexes.get(fontShdColor.toString());
							if (ii != null)
								colorIdx = ii.intValue();
						} else if (cellColor != null && cellColor.getAlpha() == 255) {
							Integer ii = (Integer) owner.colorIndexes.get(cellColor.toString());
							if (ii != null)
								colorIdx = ii.intValue();
						}
						// A border width of 0 gives no border; border colors are registered
						// through colorIndex when missing. The right edge is capped at 31500
						// twips.
						rowDefinition += align + span + "\\clbrdrt" + (cell[i].border.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cell[i].border.top) +
								(cell[i].borderColors != null && cell[i].borderColors.top != null ? "\\brdrcf" + owner.colorIndex(cell[i].borderColors.top) : "") +
								"\\clbrdrb" + (cell[i].border.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cell[i].border.bottom) +
								(cell[i].borderColors != null && cell[i].borderColors.bottom != null ? "\\brdrcf" + owner.colorIndex(cell[i].borderColors.bottom) : "") +
								"\\clbrdrl" + (cell[i].border.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cell[i].border.left) +
								(cell[i].borderColors != null && cell[i].borderColors.left != null ? "\\brdrcf" + owner.colorIndex(cell[i].borderColors.left) : "") +
								"\\clbrdrr" + (cell[i].border.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cell[i].border.right) +
								(cell[i].borderColors != null && cell[i].borderColors.right != null ? "\\brdrcf" + owner.colorIndex(cell[i].borderColors.right) : "") +
								"\\clpadl" + cell[i].padding.left + "\\clpadr" + cell[i].padding.right + "\\clpadt" + cell[i].padding.top + "\\clpadb" +
								cell[i].padding.bottom + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" + (colorIdx < 0 ? "\\clshdrawnil" :
										"\\clcbpat" + colorIdx + "\\clcbpatraw" + colorIdx) +
								"\\cellx" + Math.min(cell[i].rightEdge, 31500) + "\n";
					}
				}
				body.append(rowDefinition);
				rowDefinition = "";
			} else {
				// A nested row starts its paragraph with its nesting level now, while its
				// properties wait in rowDefinition for endRow.
				body.append("\\pard\\itap" + (depth + 1) + rowAlign);
				if (rowHeight < (int) (32767 * this.owner.unitScale))
					rowDefinition += "\\trrh" + rowHeight;
				if (tableIndent > 0)
					rowDefinition += "\\tblindtype3\\tblind" + tableIndent;
				rowDefinition += "\n";
				for (int i = 0; i < cell.length; i++) {
					if (!cell[i].hidden) {
						String align = "\\clvertalc";
						if (cell[i].verticalAlign != null) {
							if (cell[i].verticalAlign.equals("top"))
								align = "\\clvertalt";
							else if (cell[i].verticalAlign.equals("bottom"))
								align = "\\clvertalb";
						}
						int colorIdx = -1;
						if (cell[i].background != null) {
							Integer ii = (Integer) owner.colorIndexes.get(cell[i].background.toString());
							if (ii != null)
								colorIdx = ii.intValue();
						} else if (fontShdColor != null) {
							Integer ii = (Integer) owner.colorIndexes.get(fontShdColor.toString());
							if (ii != null)
								colorIdx = ii.intValue();
						} else if (cellColor != null) {
							Integer ii = (Integer) owner.colorIndexes.get(cellColor.toString());
							if (ii != null)
								colorIdx = ii.intValue();
						}
						String span = "";
						if (cell[i].mergeStart)
							span = "\\clvmgf";
						else if (cell[i].merged)
							span = "\\clvmrg";
						// Nested cells end at the right edge minus right padding: an edge of 5000
						// with right padding 100 gives \cellx4900.
						rowDefinition += align + span + "\\clbrdrt" + (cell[i].border.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cell[i].border.top) +
								(cell[i].borderColors != null && cell[i].borderColors.top != null ? "\\brdrcf" + owner.colorIndex(cell[i].borderColors.top) : "") +
								"\\clbrdrb" + (cell[i].border.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cell[i].border.bottom) +
								(cell[i].borderColors != null && cell[i].borderColors.bottom != null ? "\\brdrcf" + owner.colorIndex(cell[i].borderColors.bottom) : "") +
								"\\clbrdrl" + (cell[i].border.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cell[i].border.left) +
								(cell[i].borderColors != null && cell[i].borderColors.left != null ? "\\brdrcf" + owner.colorIndex(cell[i].borderColors.left) : "") +
								"\\clbrdrr" + (cell[i].border.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + cell[i].border.right) +
								(cell[i].borderColors != null && cell[i].borderColors.right != null ? "\\brdrcf" + owner.colorIndex(cell[i].borderColors.right) : "") +
								"\\clpadl" + cell[i].padding.left + "\\clpadr" + cell[i].padding.right + "\\clpadt" + cell[i].padding.top + "\\clpadb" +
								cell[i].padding.bottom + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" + (colorIdx < 0 ? "\\clshdrawnil" :
										"\\clcbpat" + colorIdx + "\\clcbpatraw" + colorIdx) +
								"\\cellx" + Math.min(cell[i].rightEdge - cell[i].padding.right, 31500) + "\n";
					}
				}
			}
		}

		/**
		 * Ends a row; a nested row writes its stored properties in \nesttableprops before
		 * \nestrow, and the \nonesttables paragraph is read only by readers without nested table
		 * support.
		 */
		public void endRow() {
			if (depth == 0)
				body.append("\\pard\\intbl\\row\n");
			else {
				body.append("{{\\*\\nesttableprops\\trowd ");
				if (owner.rightToLeft)
					body.append("\\rtlrow");
				else
					body.append("\\ltrrow");
				body.append(rowDefinition).append("\\nestrow}{\\nonesttables\\par}");
				if (owner.rightToLeft)
					body.append("\\rtlrow}\n");
				else
					body.append("\\ltrrow}\n");
				rowDefinition = "";
			}
		}

		/**
		 * With last set the cell is ended at once; otherwise the cell's text flag is reset and
		 * line spacing, the table marker and the keep-with-next and keep-together flags from
		 * defineRow are written for the paragraph that follows.
		 */
		public void writeCellEnd(boolean last, int lineSpace) {
			if (last) {
				if (depth == 0)
					body.append("\\pard\\intbl\\cell\n");
				else {
					body.append("{}");
					body.append("\\nestcell{\\nonesttables\\par}\n");
				}
				return;
			}
			hasText = false;
			body.append("\\sl" + (int) (lineSpace * owner.unitScale) + "\\slmult0");
			if (depth == 0)
				body.append("\\pard\\intbl" + (keepNext ? "\\keepn" : "") + (keepTogether ? "\\keep" : ""));
			else
				body.append((keepNext ? "\\keepn" : "") + (keepTogether ? "\\keep" : ""));
			if (owner.rightToLeft)
				body.append("\\rtlpar\\rtlch");
		}

		/**
		 * Ends a cell; at the root, a cell where a nested table started and no text followed ends
		 * inside a paragraph of its own, and any other cell ends after a formatting reset.
		 * cellText is cleared so the next cell starts without replayed formatting.
		 */
		public void completeCell() {
			if (depth == 0) {
				if (cellOpen) {
					body.append("\\pard\\intbl{\\cell}");
					cellOpen = false;
				} else
					body.append("\\plain\\cell");
			} else
				body.append("\\nestcell{\\nonesttables\\par}");
			body.append("\n");
			cellText = null;
			flushTail();
		}

		/**
		 * If nestBlock left the cell open, the cell's recorded formatting is written once more
		 * before this text, so content after the nested table start keeps it.
		 */
		public void appendText(String text) {
			hasText = true;
			if (cellOpen) {
				if (cellText != null)
					body.append(cellText);
				cellOpen = false;
			}
			body.append(text);
		}

		/**
		 * Records formatting for replay and writes it now; unlike appendText it does not mark the
		 * block as having text.
		 */
		public void appendCellText(String text) {
			if (cellText == null)
				cellText = text;
			else
				cellText += text;
			body.append(text);
		}

		/**
		 * Marks this cell as holding a nested table and returns the child, whose depth is one more
		 * than this block's.
		 */
		public RtfBlock nestBlock(boolean keepNext, int dx, int dy, int w, int padding) {
			this.cellOpen = true;
			return new RtfBlock(this, owner, dx, dy, w, padding);
		}

		// moves all but the last 10 characters into the finished part
		public void flushTail() {
			// For a 15-character body "abcdefghijklmno", "abcde" moves to finished and
			// "fghijklmno" stays; a body of ten characters or fewer is left as it is.
			String b = body.toString();
			String tail = b.substring(Math.max(0, b.length() - 10));
			finished.append(b.substring(0, b.length() - tail.length()));
			body = new StringBuilder();
			body.append(tail);
		}

		/**
		 * Also moves text into finished as a side effect, so removeTrailing sees at most ten
		 * characters afterwards.
		 */
		public String toString() {
			flushTail();
			return finished.toString() + body.toString();
		}

		public RtfBlock getParent() {
			return this.parent;
		}
	}
}
