/*
 * Parses command-line arguments into static fields, then drives the PD4ML library in one of two
 * modes. main walks the arguments once, storing flags, option values and up to three positional
 * values (source URL, HTML width, page format), checks that the required ones are present, and
 * calls run on a new instance. In tools mode, run opens an existing PDF as a PD4Document,
 * optionally merges it, overrides its metadata, prunes pages through isPageInRange, prints the
 * requested data and writes the result. Otherwise it configures a PD4ML converter option by option
 * and renders the HTML URL to a file or to standard output. All state is static and never reset,
 * so main must finish parsing before run is called, and a second run in the same JVM would see the
 * values left by the first.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4Document;
import org.wellarel.pd4ml.PD4PageMark;

/** Command-line tool for configurable HTML to PDF conversion. 
 * A convenient command line version with multiple parameters.
 */public class Pd4Cmd {
    /** URL to convert HTML from (local or remote, http://...).*/
    private static String inputUrl;
    /** HTML page width, pixels (-1 if not given) */
    private static int htmlWidth = -1;
    /** page format: name of a predefined format (e.g. "A4") or "WxH"
     */
    private static String pageFormat = "A4";
    /** PDF permissions value, -1 if not given
     */
    private static int permissions = -1;
    /** bookmarks type: null, "HEADINGS" or "ANCHORS"
     */
    private static String bookmarks;
    /** page orientation: PORTRAIT or LANDSCAPE
     */
    private static String orientation;
    /** page insets: top, left, bottom, right, units, e.g. "5,10,5,5,mm"
     */
    private static String insets;
    /** directory path containing TTF (TrueType Font) files
     */
    private static String ttfDirectory;
    /** TTF usage flag, cleared by -ttfrefsonly
     */
    private static boolean ttfRefsOnly = true;
    /** export format (write pdf if null or empty)
     */
    private static String outFormat;
    /** "merge after" conversion flag
     */
    private static boolean mergeAfter;
    /** smart table split flag
     */
    private static boolean smartTableSplit;
    /** export PDF forms flag
     */
    private static boolean pdfForms;
    /** protect PUD flag
     */
    private static boolean protectPud;
    /** adjust width flag
     */
    private static boolean adjustWidth;
    /** fit a page flag
     */
    private static boolean fitAPage;
    /** create hyperlinks in PDF flag
     */
    private static boolean noHyperlinks = true;
    /** split images flag
     */
    private static boolean imageSplit = true;
    /** PDF/A compatibility flag
     */
    private static boolean pdfa;
    /** write debug output flag
     */
    private static boolean debug;
    /** PDF author override string
     */
    private static String author;
    /** PDF title override string
     */
    private static String title;
    /** PDF encryption (permissions) password  string
     */
    private static String password;
    /** watermark definition string: url,x,y,width,height,opacity
     */
    private static String watermark;
    /** PDF open password for merged file string
     */
    private static String mergePassword;
    /** output page range definition e.g. 2-5, 11, 12+, odd, even
     */
    private static String pageRange;
    /** resulting PDF file path
     */
    private static String outputFile;
    /** PDF open password string
     */
    private static String readPassword;
    /** header HTML code
     */
    private static String header;
    /** footer HTML code
     */
    private static String footer;
    /** multicolumn definition: column_count,gap_width with optional pt or mm suffix
     */
    private static String multicolumn;
    /** HTML encoding name
     */
    private static String encoding;
    /** page background image URL (file - local or http...)
     */
    private static String bgImage;
    /** background color in HTML format - #ffffee or hexadecimal 0xffffee
     */
    private static String bgColor;
    /** "merge" PDF file path
     */
    private static String mergeFile;
    /** style definitions
     */
    private static ArrayList styles;
    /** HTTP cookies: name to value
     */
    private static HashMap cookies;
    /** PD4ML configuration parameters
     */
    private static HashMap params;
    /** output data: page count
     */
    private static boolean printPageNum;
    /** output data: title
     */
    private static boolean printTitle;
    /** output data: author
     */
    private static boolean printAuthor;
    /** output data: permissions
     */
    private static boolean printPermissions;
    /** tools mode use
     */
    private static boolean toolsMode;


    /**
     * Reads only the static fields filled by main, so it must be called after argument parsing.
     * Each path either prints a message and returns early, throws an Exception whose text names
     * the bad option, or writes a document. Exceptions from loading, merging or rendering are not
     * caught here and leave run unchanged.
     */
    private void run() throws Exception {
        // Tools mode edits an existing PDF rather than converting HTML. It reads the input, merge,
        // password, permissions, author, title, page range, print and output options, and none of
        // the converter options such as insets, page format, header or footer.
        if (toolsMode) {
            // Becomes 1 only when a permissions value exists, whether given with -permissions or
            // inherited from the input by the merge step. Together with outputFile, it decides
            // whether anything is written at the end.
            int p = 0;
            //--- loading----------

            if (inputUrl == null) {
                System.out.println("Tools mode: no input file; nothing to do.");
                return;
            } else if (inputUrl != null && inputUrl.length() < 2) {
                // A path of zero or one character is refused here, before any URL is built from
                // it.
                System.out.println("Tools mode: input file path too short");
                return;
            }
            // The read password is null when -readpassword was not given. A value that is neither
            // a URL nor an absolute path makes new URL throw MalformedURLException, which leaves
            // run.
            PD4Document pdf = new PD4Document(new URL(inputUrl), readPassword);
            //--- merge---------------

            if (mergeFile != null) {
                if (mergeFile.length() < 2) {
                    System.out.println("Tools mode: merge file path too short");
                    return;
                }
                // The merge file is opened with its own -mergepassword, independent of the read
                // password used for the input.
                PD4Document mergeDoc = new PD4Document(new URL(mergeFile), mergePassword);
                // Both branches take the input document's permissions when none were given, so the
                // merged output keeps the input's protection rather than the merge file's. In this
                // branch the input stays first and the merge file is appended after it.
                if (mergeAfter) {
                    if (permissions == -1) {
                        permissions = pdf.getPermissions();
                    }
                    pdf.append(mergeDoc);
                } else {
                    // Here the merge file comes first and the input is appended to it. The
                    // combined result then lives in mergeDoc, so pdf is repointed to it below.
                    mergeDoc.append(pdf);
                    if (permissions == -1) {
                        permissions = pdf.getPermissions();
                    }
                    pdf = mergeDoc;
                }
            }
            //--- process -----------

            if (author != null) {
                // Metadata overrides are applied after merging, so they set the author and title
                // of the combined document, not just the loaded input.
                pdf.setAuthor(author);
            }
            if (title != null) {
                pdf.setTitle(title);
            }
            // --- remove pages outside the page range
            if (pageRange != null) {
                // The page count is taken once, and the loop walks from the last page down to page
                // 1, so any renumbering caused by a deletion only affects pages already checked.
                // Example: with 5 pages and range "2-3", pages 5, 4 and 1 are deleted and the old
                // pages 2 and 3 remain.
                int pagesOrig = pdf.getNumberOfPages();
                for (int i = pagesOrig; i > 0; i--) {
                    if (!isPageInRange(pageRange, i)) {
                        pdf.deletePage(i);
                    }
                }
            }

            // --- data output from the input/result PDF -----------------
            if (printPageNum) {
                // These prints come after merging, metadata overrides and page deletion, so they
                // describe the resulting document, not the file as loaded.
                System.out.println(pdf.getNumberOfPages());
            }
            if (printPermissions) {
                // The permissions are printed as unsigned hexadecimal, so a value of -4 prints as
                // 0xfffffffc.
                System.out.println("0x" + Integer.toHexString(pdf.getPermissions() & 0xffffffff));
            }
            if (printAuthor) {
                System.out.println(pdf.getAuthor());
            }
            if (printTitle) {
                System.out.println(pdf.getTitle());
            }
            // --- saving --------------------

            if (permissions != -1) {
                // A write happens only if permissions are set or -out is given. Printing alone,
                // for example -printpagenum with neither -out nor -permissions, writes nothing.
                // The merge step may have copied the input's permissions into this field, and that
                // also triggers a write unless the copied value is -1.
                p = 1;
            }
            if (p != 0 || outputFile != null) {
                if (outputFile != null) {
                    FileOutputStream out = new FileOutputStream(outputFile);
                    // password and permissions are passed on as they stand. password is null when
                    // -password was not used.
                    pdf.write(out, password, permissions);
                    out.close();
                } else {
                    // With no -out, the PDF bytes go to standard output after any lines already
                    // printed above, on the same stream.
                    pdf.write(System.out, password, permissions);
                }
            }
        } else {
            // Conversion mode builds a fresh PD4ML converter. Every option below is applied to it
            // before the single render call near the end.
            PD4ML pd4ml = new PD4ML();
            if (insets != null) {
                //--- insets parameter
                StringTokenizer st = new StringTokenizer(insets, ",");
                // Tokens are read as top, left, bottom, right, then unit. For example,
                // "5,10,5,5,mm" gives Insets(5,10,5,5) in millimetres, while any other unit,
                // including pt, goes to setPageInsets. A missing token or a non-integer makes
                // nextToken or parseInt throw, and the catch turns that into one error that quotes
                // the whole string.
                try {
                    int t = Integer.parseInt(st.nextToken());
                    int l = Integer.parseInt(st.nextToken());
                    int b = Integer.parseInt(st.nextToken());
                    int r = Integer.parseInt(st.nextToken());
                    String unit = st.nextToken();
                    Insets pi = new Insets(t, l, b, r);
                    if ("mm".equalsIgnoreCase(unit)) {
                        pd4ml.setPageInsetsMM(pi);
                    } else {
                        pd4ml.setPageInsets(pi);
                    }
                } catch (Exception ee) {
                    throw new Exception("Invalid page insets (top, left, bottom, right, units): " + insets);
                }
            }
            // ---- page size ------------
            pd4ml.setHtmlWidth(htmlWidth);
            // The page format is first looked up as the name of a public field on the constants
            // class, read by reflection and cast to Dimension. Passing pd4ml to get has no effect
            // for a static field. A missing field or a wrong type lands in the catch, which
            // retries the text as WxH.
            try {
                // The constants class is loaded on first use and cached in pd4mlEClass. If
                // loadClass throws NoClassDefFoundError, that is an Error, not an Exception, so
                // the catch below does not handle it and no WxH fallback is tried.
                Dimension format = (Dimension) (pd4mlEClass != null ? pd4mlEClass : (pd4mlEClass = loadClass("org.wellarel.pd4ml.PD4Constants"))).getField(pageFormat).get(pd4ml);
                // Only LANDSCAPE, in any case, swaps the orientation. PORTRAIT or any other value
                // keeps the format as defined.
                if (orientation != null && "LANDSCAPE".equalsIgnoreCase(orientation)) {
                    format = pd4ml.changePageOrientation(format);
                }
                pd4ml.setPageSize(format);
            } catch (Exception ee) {
                //--- check format constructed based on WxH
                StringTokenizer st = new StringTokenizer(pageFormat, "x");
                // Example: "600x800" gives width 600 and height 800. "600" alone fails on the
                // second nextToken, and "0x800" or a negative side is refused by the check below.
                // Every failure here, including the deliberate throw, is reported as a single
                // Invalid page format message.
                try {
                    int width = Integer.parseInt(st.nextToken());
                    int height = Integer.parseInt(st.nextToken());
                    if (height < 1 || width < 1) {
                        throw new Exception("nop");
                    }
                    Dimension format = new Dimension(width, height);
                    if (orientation != null && "LANDSCAPE".equalsIgnoreCase(orientation)) {
                        format = pd4ml.changePageOrientation(format);
                    }
                    pd4ml.setPageSize(format);
                } catch (Exception eee) {
                    throw new Exception("Invalid page format: " + pageFormat);
                }
            }

            //-----------------------
            pd4ml.enableSmartTableBreaks(smartTableSplit);
            //--- permissions
            if (permissions != -1) {
                if (password != null) {
                    pd4ml.setPermissions(password, permissions, true);
                } else {
                    // With -permissions but no -password, the literal string "empty" is passed as
                    // the password together with the requested permissions.
                    pd4ml.setPermissions("empty", permissions, true);
                }
            } else if (password != null) {
                // With only a password, -4 is used as the permissions value. This is the same
                // value the print step further down reports as 0xfffffffc.
                pd4ml.setPermissions(password, -4, true);
            }
            //--- bookmarks
            if (bookmarks != null) {
                // Bookmark types are compared case-insensitively. Any value other than ANCHORS or
                // HEADINGS leaves outline generation untouched.
                if ("ANCHORS".equalsIgnoreCase(bookmarks)) {
                    pd4ml.generateOutlines(false);
                } else if ("HEADINGS".equalsIgnoreCase(bookmarks)) {
                    pd4ml.generateOutlines(true);
                }
            }
            //--- ttf fonts

            if (ttfDirectory != null && ttfDirectory.length() > 0) {
                // ttfRefsOnly starts true, -ttfrefsonly sets it false, and the value is passed on
                // as it stands. An empty directory string is skipped just like a missing one.
                pd4ml.useTTF(ttfDirectory, ttfRefsOnly);
            }
            //-----------------------
            if (pdfForms) {
                pd4ml.generatePdfForms(true, "Arial");
            }
            if (protectPud) {
                pd4ml.protectPhysicalUnitDimensions();
            }

            if (adjustWidth) {
                pd4ml.adjustHtmlWidth();
            }

            if (fitAPage) {
                pd4ml.fitPageVertically();
            }

            // noHyperlinks starts true and -nohyperlinks sets it false, so links are disabled only
            // when that flag was given.
            if (!noHyperlinks) {
                pd4ml.disableHyperlinks(); // do not build PDF links for HTML links
            }

            // imageSplit is true by default and only -noimagesplit clears it.
            if (!imageSplit) {
                pd4ml.enableImgSplit(false); // do not split images at page/slice boundaries
            }

            if (author != null) {
                pd4ml.setAuthorName(author);
            }

            if (title != null) {
                pd4ml.setDocumentTitle(title);
            }
            // The range string goes to the converter as written. isPageInRange is used only in
            // tools mode.
            if (pageRange != null) {
                pd4ml.outputRange(pageRange);
            }

            // params holds every -param name/value pair. A repeated name keeps its last value,
            // because HashMap.put replaces the earlier one.
            if (params != null) {
                pd4ml.setDynamicParams(params);
            }

            if (encoding != null) {
                pd4ml.overrideDocumentEncoding(encoding);
            }
            //--- additional style definitions
            if (styles != null) {
                // Styles are added in command-line order, since main keeps them in an ArrayList.
                for (String styleCode : (ArrayList<String>) styles) {
                    pd4ml.addStyle(styleCode, true);
                }
            }
            //--- cookies

            if (cookies != null) {
                // A cookie name given twice keeps only its last value, since main stores the
                // cookies in a HashMap. They are set in the map's iteration order, not in
                // command-line order.
                for (String name : (Set<String>) cookies.keySet()) {
                    String value = (String) cookies.get(name);
                    pd4ml.setCookie(name, value);
                }
            }
            //--- multicolumn parameter

            if (multicolumn != null) {
                String mrs = multicolumn;
                // Example "3,10mm": comma is 1 and columns is 3. The unit "mm" is stripped,
                // leaving "3,10", so the gap is 10 with mm true. "2,25pt" strips pt and keeps
                // points. With "2,25" the last two characters are "25", which match neither unit,
                // and the gap is still 25 points. A missing comma or a non-number ends in the
                // catch with one error message.
                int comma = mrs.indexOf(',');
                try {
                    if (comma < 0) {
                        throw new Exception();
                    }
                    int columns = Integer.parseInt(mrs.substring(0, comma));
                    String unit = mrs.substring(mrs.length() - 2);
                    boolean mm = false;
                    // points unless mm is given
                    if ("mm".equalsIgnoreCase(unit)) {
                        mm = true;
                        mrs = mrs.substring(0, mrs.length() - 2);
                    }
                    if ("pt".equalsIgnoreCase(unit)) {
                        mrs = mrs.substring(0, mrs.length() - 2);
                    }
                    int gap = Integer.parseInt(mrs.substring(comma + 1));
                    pd4ml.generateMulticolumn(columns, gap, mm);
                } catch (Exception ee) {
                    throw new Exception("Invalid multicolumn definition (columns,gap): " + multicolumn + "\nExample: '3,10mm' or '2,25pt'");
                }
            }
            //--- PDF/A marker ---------

            if (pdfa) {
                pd4ml.generatePdfa(true);
            }
            //--- merge this with the main output file

            if (mergeFile != null) {
                // The merge PDF is attached before conversion, with mergeAfter choosing its side.
                // An absolute path got a "file:" prefix in main; the file stream needs the bare path.
                pd4ml.merge(new FileInputStream(mergeFile.startsWith("file:") ? mergeFile.substring(5) : mergeFile), 1, -1, mergeAfter);
            }
            //--- non-PDF export formats: RTF, RTF-WMF, PNG8, PNG24, TIFF

            if (outFormat != null) {
                // Formats are matched case-insensitively. An unrecognised value, including "pdf",
                // skips outputFormat, so no export format is set.
                if ("rtf".equalsIgnoreCase(outFormat) || "rtfwmf".equalsIgnoreCase(outFormat) || "png8".equalsIgnoreCase(outFormat) || "png24".equalsIgnoreCase(outFormat) || "tiff".equalsIgnoreCase(outFormat)) {
                    pd4ml.outputFormat(outFormat);
                }
            }
            //---footer and background image

            if ((footer != null && footer.trim().length() > 0) || // static footer
                    (bgImage != null && bgImage.trim().length() > 0) || // background image
                    (bgColor != null && bgColor.trim().length() > 0) || // background color
                    (watermark != null && watermark.trim().length() > 0)) { // watermark definition
                // One page mark carries the footer HTML, background image, watermark and
                // background color together and is installed as the page footer. It is built only
                // if at least one of these is non-blank.
                PD4PageMark pt = new PD4PageMark();
                pt.setAreaHeight(-1);
                // Any exception in this block is caught at the end and only printed. That includes
                // the watermark error thrown below and a bad color from Color.decode.
                // setPageFooter is then skipped, so none of the four settings apply, but
                // conversion continues.
                try {
                    // static footer
                    if (footer != null && footer.trim().length() > 0) {
                        pt.setHtmlTemplate(footer);
                    }
                    // background image
                    if (bgImage != null && bgImage.trim().length() > 0) {
                        pt.setPageBackgroundImageUrl(bgImage);
                    }
                    // watermark definition
                    if (watermark != null && watermark.trim().length() > 0) {
                        StringTokenizer st = new StringTokenizer(watermark, ",");
                        // try to parse watermark definition: URL,x,y,width,height,opacity
                        try {
                            // Example "wm.png,10,10,200,15,50" gives URL wm.png, a Rectangle at x
                            // 10 and y 10 that is 200 wide and 15 high, and opacity 50. Because
                            // the string is split on commas, the URL part cannot itself contain a
                            // comma.
                            String watermarkUrl = st.nextToken();
                            int dx = Integer.parseInt(st.nextToken());
                            int dy = Integer.parseInt(st.nextToken());
                            int width = Integer.parseInt(st.nextToken());
                            int height = Integer.parseInt(st.nextToken());
                            int opacity = Integer.parseInt(st.nextToken());
                            pt.setWatermark(watermarkUrl, new Rectangle(dx, dy, width, height), opacity);
                        } catch (Exception ee) {
                            throw new Exception("Invalid watermark params (url,x,y,width,height,opacity): " + watermark);
                        }
                    }
                    // background color
                    if (bgColor != null && bgColor.trim().length() > 0) {
                        // Color.decode accepts forms such as #ffffcc and 0xffffcc. Other text
                        // throws NumberFormatException, which the catch below handles.
                        pt.setPageBackgroundColor(Color.decode(bgColor));
                    }
                    // apply template
                    pd4ml.setPageFooter(pt);
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            //--- static header

            if (header != null && header.trim().length() > 0) {
                // The header gets its own page mark holding only its HTML template. Unlike the
                // footer block, errors here are not caught and leave run.
                PD4PageMark pt = new PD4PageMark();

                pt.setAreaHeight(-1);
                pt.setHtmlTemplate(header);
                pd4ml.setPageHeader(pt);
            }
            //--- debug flag

            if (debug) {
                pd4ml.enableDebugInfo();
            }
            //--- conversion

            if (outputFile != null) {
                // With -out, the document goes to the named file, which FileOutputStream creates
                // or truncates. Otherwise it goes to standard output, ahead of any values printed
                // below.
                FileOutputStream out = new FileOutputStream(outputFile);
                pd4ml.render(new URL(inputUrl), out);
                out.close();
            } else {
                pd4ml.render(new URL(inputUrl), System.out);
            }
            // --- data output from the rendered pages -----------------

            if (printPageNum) {
                // The page count comes from the converter's last-render info, cast to Long. If the
                // key is absent, the cast of null succeeds and the line prints "null".
                System.out.println("" + (Long) pd4ml.getLastRenderInfo("pd4ml.total.pages"));
            }
            if (printPermissions) {
                if (permissions != -1) {
                    // Unlike tools mode, this prints the requested value rather than reading it
                    // back from the document. Without -permissions it prints 0xfffffffc, the hex
                    // form of the -4 used when only a password is set.
                    System.out.println("0x" + Integer.toHexString(permissions & 0xffffffff));
                } else {
                    System.out.println("0xfffffffc");
                }
            }
            if (printAuthor) {
                System.out.println(pd4ml.getLastRenderInfo("pd4ml.info.author"));
            }
            if (printTitle) {
                System.out.println(pd4ml.getLastRenderInfo("pd4ml.info.title"));
            }
        }
    }

    /** Converts HTML from parameterized source to PDF stream.
     * <br>see usage in the code</br>
     */
    public static void main(String arg[]) throws Exception {
        // optional parameters
        boolean formatReady = false;
        // A quote character used only to wrap example values in the usage and error texts.
        int filemarker = (File.pathSeparatorChar == '\\') ? '"' : '\'';
        // This text is printed after every argument error. It documents three forms: HTML
        // conversion, PDF editing in tools mode, and printing PDF data in tools mode.
        String usage =
                "Usage 1: java -Xmx512m [-Djava.awt.headless=true] Pd4Cmd " + (char) filemarker + "<HTML url>" + (char) filemarker +
                        " <htmlWidth> [pageFormatName|WxH] [-pdfa] [-smarttablesplit] [-permissions <NUMBER>] [-bookmarks <HEADINGS|ANCHORS>] " +
                        "[-orientation <PORTRAIT|LANDSCAPE>] [-insets <T,L,B,R,><mm|pt>] [-bgcolor <#RGB>] [-bgimage " + (char) filemarker + "<url>" + (char) filemarker +
                        "] [-ttf <ttf_fonts_dir>] [-ttfrefsonly]" +
                        "[-addstyle <CSS code>] [-pdfforms] [-multicolumn <nr,gap>] [-protectpud] [-adjustwidth] [-fitapage] [-nohyperlinks] [-noimagesplit] " +
                        "[-author <author name>] [-title <title override>] [-cookie <name> <value>] [-param <name> <value>] [-header " + (char) filemarker + "<header HTML code>" + (char) filemarker + "] " +
                        "[-footer " + (char) filemarker + "<footer HTML code>" + (char) filemarker + "] " +
                        "[-pagerange <page>] [-encoding <HTML encoding>] [-outformat <pdf|" + "rtf" + "|" + "rtfwmf" + "|" + "png8" + "|" + "png24" + "|" + "tiff" + "]" +
                        " [-out <output_file_path>] [-password <password>] [-merge <path> <after|before>] [-debug] [-watermark imageurl,x,y,width,height,opacity]\n\n" +
                        "Usage 2: java -Xmx512m [-Djava.awt.headless=true] Pd4Cmd -tools " + (char) filemarker + "<PDF url>" + (char) filemarker + " " +
                        "[-readpassword <password>] [-permissions <NUMBER>] [-author <author name>] [-title <title override>] " +
                        "[-out <output_file_path>] " +
                        "[-password <password>] [-merge <path> <after|before>] [-mergepassword <password>]\n\n" +
                        "Usage 3: java -Xmx512m [-Djava.awt.headless=true] Pd4Cmd -tools " + (char) filemarker + "<PDF url>" + (char) filemarker + " " +
                        "[-readpassword <password>] [-printpermissions] [-printauthor] [-printtitle] [-printpagenum]";

        // Arguments are read left to right in one pass, and an option that takes a value advances
        // c past it. Flag options are matched case-insensitively, while value-taking options use
        // equals, so a variant such as -OUT falls through to the unknown-option branch.
        for (int c = 0; c < arg.length; c++) {
            // -tools may appear anywhere, but each positional value is classified by toolsMode as
            // it stands when that value is read. In "a.pdf 600 -tools" the 600 is taken as HTML
            // width, while in "-tools a.pdf 600" it is rejected as unexpected.
            if ("-tools".equalsIgnoreCase(arg[c])) {
                //-------------- pdf file tools mode
                toolsMode = true;
            } else if ("-printpermissions".equalsIgnoreCase(arg[c])) {
                printPermissions = true;
            } else if ("-printauthor".equalsIgnoreCase(arg[c])) {
                printAuthor = true;
            } else if ("-printtitle".equalsIgnoreCase(arg[c])) {
                printTitle = true;
            } else if ("-printpagenum".equalsIgnoreCase(arg[c])) {
                printPageNum = true;
            } else if ("-pdfforms".equalsIgnoreCase(arg[c])) {
                //-------------- pdf forms
                pdfForms = true;
            } else if ("-protectpud".equalsIgnoreCase(arg[c])) {
                //-------------- protect pud
                protectPud = true;
            } else if ("-adjustwidth".equalsIgnoreCase(arg[c])) {
                //-------------- adjustWidth 
                adjustWidth = true;
            } else if ("-fitapage".equalsIgnoreCase(arg[c])) {
                //-------------- fitAPage
                fitAPage = true;
            } else if ("-nohyperlinks".equalsIgnoreCase(arg[c])) {
                // no PDF links
                noHyperlinks = false;
            } else if ("-pdfa".equalsIgnoreCase(arg[c])) {
                // PDF/A
                pdfa = true;
            } else if ("-noimagesplit".equalsIgnoreCase(arg[c])) {
                imageSplit = false;
            } else if ("-debug".equalsIgnoreCase(arg[c])) {
                // debug flag
                debug = true;
            } else if ("-smarttablesplit".equalsIgnoreCase(arg[c])) {
                // smart table split flag
                smartTableSplit = true;
            } else if ("-bgcolor".equals(arg[c])) {
                // background color OVERRIDE
                if (++c == arg.length) {
                    // The pre-increment both moves c to the value and detects that the option was
                    // the last argument. Every single-value option below uses the same pattern and
                    // stops with the usage text.
                    System.out.println("invalid parameter: color is missing (Example: -bgcolor " + (char) filemarker + "#ffffcc" + (char) filemarker + " or  -bgcolor 0xffffcc)");
                    System.out.println(usage);
                    return;
                }
                // A later -bgcolor replaces an earlier one. The same holds for every single-value
                // option except -addstyle, which accumulates.
                bgColor = arg[c];
            } else if ("-bgimage".equals(arg[c])) {
                // background image URL OVERRIDE
                if (++c == arg.length) {
                    System.out.println("invalid parameter: background image URL is missing (Example: -bgimage " + (char) filemarker + "http://images.example/i/blank.jpg" + (char) filemarker + " or -bgimage " + (char) filemarker + "file:/resources/images/blank.jpg" + (char) filemarker + ")");
                    System.out.println(usage);
                    return;
                }
                bgImage = arg[c];
            } else if ("-watermark".equals(arg[c])) {
                // watermark URL OVERRIDE
                if (++c == arg.length) {
                    System.out.println("invalid parameter: watermark definition is missing (Example: -watermark " + (char) filemarker + "http://images.example/i/watermark.png,10,10,200,15,50" + (char) filemarker + " or -bgimage " + (char) filemarker + "file:/resources/images/watermark.png,10,10,200,15,50" + (char) filemarker + ")");
                    System.out.println(usage);
                    return;
                }
                watermark = arg[c];
            } else if ("-author".equals(arg[c])) {
                // author name OVERRIDE
                if (++c == arg.length) {
                    System.out.println("invalid parameter: author name is missing");
                    System.out.println(usage);
                    return;
                }
                author = arg[c];
            } else if ("-title".equals(arg[c])) {
                // title name OVERRIDE
                if (++c == arg.length) {
                    System.out.println("invalid parameter: title override string is missing");
                    System.out.println(usage);
                    return;
                }
                title = arg[c];
            } else if ("-password".equals(arg[c])) {
                // password
                if (++c == arg.length) {
                    System.out.println("invalid parameter: password string is missing");
                    System.out.println(usage);
                    return;
                }
                password = arg[c];
            } else if ("-readpassword".equals(arg[c])) {
                // read password
                if (++c == arg.length) {
                    System.out.println("invalid parameter: -readpassword string is missing");
                    System.out.println(usage);
                    return;
                }
                readPassword = arg[c];
            } else if ("-mergepassword".equals(arg[c])) {
                // merge file open password
                if (++c == arg.length) {
                    System.out.println("invalid parameter: -mergepassword string is missing");
                    System.out.println(usage);
                    return;
                }
                mergePassword = arg[c];
            } else if ("-multicolumn".equals(arg[c])) {
                // multicolumn format
                if (++c == arg.length) {
                    System.out.println("invalid parameter: multicolumn definition is missing");
                    System.out.println(usage);
                    return;
                }
                multicolumn = arg[c];
            } else if ("-pagerange".equals(arg[c])) {
                // page range definition
                if (++c == arg.length) {
                    System.out.println("invalid parameter: no output page range definition string (Example: -pagerange " + (char) filemarker + "2-3,7+" + (char) filemarker + ")");
                    System.out.println(usage);
                    return;
                }
                pageRange = arg[c];
            } else if ("-header".equals(arg[c])) {
                // header HTML code
                if (++c == arg.length) {
                    System.out.println("invalid parameter: PDF header definition HTML code is missing (Example: -header " + (char) filemarker + "<div width=100% align=right>$[page] of $[total]</div>" + (char) filemarker + ")");
                    System.out.println(usage);
                    return;
                }
                header = arg[c];
            } else if ("-footer".equals(arg[c])) {
                // footer HTML code
                if (++c == arg.length) {
                    System.out.println("invalid parameter: PDF footer definition HTML code is missing (Example: -footer " + (char) filemarker + "<div width=100% align=right>$[page] of $[total]</div>" + (char) filemarker + ")");
                    System.out.println(usage);
                    return;
                }
                footer = arg[c];
            } else if ("-addstyle".equals(arg[c])) {
                // style independent from the main source passed
                // HTML code
                if (++c == arg.length) {
                    System.out.println("invalid parameter: style definition is missing  (Example: -addstyle " + (char) filemarker + "IMG, TR {page-break-inside: avoid}" + (char) filemarker + ")");
                    System.out.println(usage);
                    return;
                }
                // Each -addstyle appends to the list, so styles accumulate in argument order
                // instead of replacing one another.
                if (styles == null) {
                    styles = new ArrayList();
                }
                String s = arg[c];
                styles.add(s);
            } else if ("-cookie".equals(arg[c])) {
                // HTTP cookie -- pair: name, value
                if (c + 1 >= arg.length - 1) {
                    // The check c + 1 >= arg.length - 1 requires two more arguments. With 5
                    // arguments and -cookie at index 2, indices 3 and 4 hold the name and value;
                    // with -cookie at index 3 only one argument follows and the option is
                    // rejected.
                    System.out.println("invalid parameter: incomplete cookie data  (Example: -cookie JSESSIONID " + (char) filemarker + "9034657927465;path=/" + (char) filemarker + ")");
                    System.out.println(usage);
                    return;
                }
                if (cookies == null) {
                    cookies = new HashMap();
                }
                String name = arg[++c];
                String value = arg[++c];
                cookies.put(name, value);
            } else if ("-merge".equals(arg[c])) {
                // merge with another PDF: path, after|before
                if (c + 1 >= arg.length - 1) {
                    System.out.println("invalid parameter: incomplete merge specification  (Example: -merge /path/to/frontpage.pdf before)");
                    System.out.println(usage);
                    return;
                }
                mergeFile = arg[++c];
                // A path starting with / or a drive-letter path such as C:/a.pdf becomes a file:
                // URL. Tools mode opens it through new URL, while conversion mode strips the
                // prefix again before opening a file stream.
                if (mergeFile.startsWith("/") || (mergeFile.length() > 1 && mergeFile.charAt(1) == ':')) {
                    mergeFile = "file:" + mergeFile;
                }
                // Any word other than after, in any case, means before, including a misspelt one.
                mergeAfter = "after".equalsIgnoreCase(arg[++c]);
            } else if ("-param".equals(arg[c])) {
                // general configuration parameter
                if (c + 1 >= arg.length - 1) {
                    System.out.println("invalid parameter: incomplete cookie data  (Example: -param pd4ml.basic.authentication " + (char) filemarker + "user:password" + (char) filemarker + ")");
                    System.out.println(usage);
                    return;
                }
                if (params == null) {
                    params = new HashMap();
                }
                String name = arg[++c];
                String value = arg[++c];
                params.put(name, value);
            } else if ("-permissions".equals(arg[c])) {
                // permissions specification
                if (++c == arg.length) {
                    System.out.println("invalid parameter: missing permissions number (a sum of single permission codes)");
                    System.out.println(usage);
                    return;
                }
                // A non-numeric value makes parseInt throw NumberFormatException out of main
                // instead of printing the usage text. A negative number is accepted here, because
                // it is consumed as this option's value and never reaches the positional branches.
                permissions = Integer.parseInt(arg[c]);
            } else if ("-bookmarks".equals(arg[c])) {
                // bookmarks type
                if (++c == arg.length) {
                    System.out.println("invalid parameter: missing bookmark type (HEADINGS or ANCHORS)");
                    System.out.println(usage);
                    return;
                }
                bookmarks = arg[c];
            } else if ("-orientation".equals(arg[c])) {
                // orientation type
                if (++c == arg.length) {
                    System.out.println("invalid parameter: missing orientation type (PORTRAIT or LANDSCAPE)");
                    System.out.println(usage);
                    return;
                }
                orientation = arg[c];
            } else if ("-outformat".equals(arg[c])) {
                // export format type
                if (++c == arg.length) {
                    System.out.println("invalid parameter: missing format type (pdf OR rtf OR rtfwmf)");
                    System.out.println(usage);
                    return;
                }
                outFormat = arg[c];
            } else if ("-insets".equals(arg[c])) {
                // page insets and units
                if (++c == arg.length) {
                    System.out.println("invalid parameter: missing insets (for example: -insets 5,10,5,5,mm)");
                    System.out.println(usage);
                    return;
                }
                insets = arg[c];
            } else if ("-ttf".equals(arg[c])) {
                // ttf directory
                if (++c == arg.length) {
                    System.out.println("invalid parameter: missing TTF fonts directory");
                    System.out.println(usage);
                    return;
                }
                ttfDirectory = arg[c];
            } else if ("-ttfrefsonly".equalsIgnoreCase(arg[c])) {
                // ttf references only flag
                ttfRefsOnly = false;
            } else if ("-encoding".equals(arg[c])) {
                // HTML encoding
                if (++c == arg.length) {
                    System.out.println("invalid parameter: missing encoding name");
                    System.out.println(usage);
                    return;
                }
                encoding = arg[c];
            } else if ("-out".equals(arg[c])) {
                // output file path
                if (++c == arg.length) {
                    System.out.println("invalid parameter: missing output file name");
                    System.out.println(usage);
                    return;
                }
                outputFile = arg[c];
            } else if (arg[c].startsWith("-")) {
                // unknown option
                System.out.println("unknown parameter: " + arg[c]);
                // Any other argument starting with - is rejected. As a result, a negative number
                // cannot be given as a positional value such as the HTML width.
                System.out.println(usage);
                return;
            } else if (inputUrl == null) {
                // input URL
                inputUrl = arg[c];
                // Only values starting with / or having : as their second character get the file:
                // prefix, so /tmp/in.html becomes file:/tmp/in.html. A relative path is kept as is
                // and must already be a valid URL when run calls new URL.
                if (inputUrl.startsWith("/") || (inputUrl.length() > 1 && inputUrl.charAt(1) == ':')) {
                    inputUrl = "file:" + inputUrl;
                }
            } else if (!toolsMode && htmlWidth == -1) {
                // HTML width parameter
                htmlWidth = Integer.parseInt(arg[c]);
            } else if (!toolsMode && !formatReady) {
                // page format parameter
                formatReady = true;
                // The third positional value is taken as the page format only once. formatReady
                // records that it was used, because pageFormat starts as A4 and so cannot show by
                // itself whether it was set.
                pageFormat = arg[c];
            } else {
                // Reached by a fourth positional value in conversion mode, or by any second
                // positional value in tools mode.
                System.out.println("unexpected parameter: " + arg[c]);
                System.out.println(usage);
                return;
            }
        }

        // source URL provided?
        if (inputUrl == null) {
            System.out.println("source URL is missing");
            System.out.println(usage);
            return;
        }

        // -1 is the sentinel for a width that was never given. Tools mode does not need a width.
        if (!toolsMode && htmlWidth == -1) {
            System.out.println("HTML width parameter is missing");
            System.out.println(usage);
            return;
        }

        if (outputFile == null) {
            debug = false; // disable debugging if document data is sent through "standard output"
        }


        // run is an instance method but reads only static fields, so this instance holds no state
        // of its own.
        Pd4Cmd cmd = new Pd4Cmd();
        cmd.run();
    }

    /** Parses page range definition string: 2,3,5-7,9+,odd,even
     */
    private static boolean isPageInRange(String path, int page) {
        // A null or blank range selects every page. Tokens are read left to right, and odd, even
        // and exact page numbers decide at once, so order matters. For page 3, "3,even" returns
        // true at the first token, but "even,3" returns false.
        if (path == null || "".equals(path.trim())) {
            return true;
        }
        boolean state = false;
        boolean ranged = false;
        StringTokenizer st = new StringTokenizer(path, ",");
        while (st.hasMoreTokens()) {
            String s = st.nextToken().trim();
            if (s != null && !"".equals(s)) {
                // odd even
                if (s.indexOf("odd") >= 0 && page % 2 != 1) {
                    return false;
                }
                if (s.indexOf("even") >= 0 && page % 2 == 1) {
                    return false;
                }
                //---
                ranged |= s.indexOf("odd") < 0 && s.indexOf("even") < 0;
                int dash = -1;
                // dash > 0 excludes a leading dash, so "-5" is not treated as a range. It falls
                // through to the exact-number branch, where -5 matches no page numbered from 1 up.
                if ((dash = s.indexOf('-')) > 0) {
                    try {
                        // Both ends are inclusive, so "2-5" selects pages 2 to 5 and a reversed
                        // "5-2" selects nothing. A non-numeric end prints a stack trace and the
                        // token is skipped, though it still counts as ranged.
                        String firstText = s.substring(0, dash).trim();
                        String lastText = s.substring(dash + 1).trim();
                        int first = Integer.parseInt(firstText);
                        int last = Integer.parseInt(lastText);
                        if (first <= page && last >= page) {
                            state = true;
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                } else if (s.endsWith("+")) {
                    try {
                        // "12+" selects page 12 and every later page. A non-numeric prefix is
                        // ignored silently.
                        if (Integer.parseInt(s.substring(0, s.length() - 1)) <= page) {
                            state = true;
                        }
                    } catch (Exception ee) {
                    }
                } else {
                    // Unlike ranges, an exact match returns at once without reading later tokens.
                    // A non-number such as "abc" is ignored but still sets ranged, so "abc" alone
                    // selects no page.
                    try {
                        if (Integer.parseInt(s) == page) {
                            return true;
                        }
                    } catch (Exception ee) {
                    }
                }
            }
        }
        // Only the ranges and "+" tokens set state. With "2-5,12+", page 3 and page 14 pass, and
        // page 8 fails. A range of only odd or even tokens selects every page that passed them.
        return state || !ranged;
    }

    /** Loads a class by name; a missing class is rethrown as NoClassDefFoundError.
     * @return Class
     */
    static Class loadClass(String name) {
        // The single-argument Class.forName also initializes the class. The checked
        // ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError, so callers need
        // no throws clause for it.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /** cached class holding the named page formats */
    static Class pd4mlEClass;
}
