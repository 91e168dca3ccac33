/*
 * Reads a Java properties file into one shared Properties table, turns selected keys into public
 * fields on this handler, and later pushes those fields onto a PD4ML converter. init stores the
 * file name for log prefixes and calls loadSettings. loadSettings reads the file, parses page,
 * security, bookmark and font keys, and builds header and footer PD4PageMark objects when their
 * triggering keys exist. apply is a separate step that forwards only values that were parsed or
 * flagged as set, so it has an effect only after init. Logging prints only while debugInfo is
 * true.
 */
package org.wellarel.pd4ml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class PD4ConfigHandler
{
    /**
     * Shared by readFile and loadSettings; Properties.load adds to this table, so a repeated read
     * replaces keys it repeats and keeps all others.
     */
    private Properties properties = new Properties();
    /**
     * Used only as the prefix of log lines.
     */
    private String fileName;

    /**
     * Read from override.api.calls; apply itself does not consult it, so callers decide what it
     * means.
     */
    public boolean applyOnRender;
    public Dimension pageSize;
    public Insets pageInsets;
    public String pageInsetsUnits;
    public String ttfFontsDir;
    public String imagesDir;
    /**
     * Each xxxSet flag records that the matching key was present, so apply can tell "not
     * configured" from "configured" and leave the converter's own default alone.
     */
    public boolean anchorBookmarksSet;
    public boolean headingBookmarksSet;
    public boolean hyperlinksEnabled;
    public boolean debugInfo;
    public boolean smartTableBreaks;
    public boolean pdfFormsEnabled;
    public boolean anchorBookmarks;
    public boolean headingBookmarks;
    public boolean hyperlinksSet;
    public boolean smartTableBreaksSet;
    public boolean pdfFormsSet;
    public String authorName;

    public boolean permissionsEncryptionStrong;
    /**
     * Forwarded only together with a non-null permissionsPassword.
     */
    public int permissionsMask = 0;
    public String permissionsPassword;

    public PD4PageMark headerMark;
    public PD4PageMark footerMark;
    /**
     * -1 means unset; apply forwards only positive values.
     */
    public int htmlWidth = -1;
    public boolean htmlWidthAdjustSet;
    public boolean htmlWidthAdjust;
    public String multicolumnDefinition;
    public String extraStyle;
    public boolean pdfaSet;
    public boolean pdfa;

    /**
     * After this call the public fields reflect the file; pd4ml is used here only to rotate page
     * sizes, and nothing is applied to it until apply.
     */
    public void init(PD4ML pd4ml, String fileName)
    {
        this.fileName = fileName;
        loadSettings(pd4ml, fileName);
        if (debugInfo)
            log("external configuration loaded.");
    }

    /**
     * Silent unless debugInfo is already true, so messages raised by readFile before
     * debug.info.enable is parsed show only if debugInfo was set by an earlier load.
     */
    private void log(String msg)
    {
        if (debugInfo)
            System.out.println("[" + fileName + "] " + msg);
    }

    private void loadSettings(PD4ML pd4ml, String fileName)
    {
        // Must run first because every lookup below reads the table it fills; if the file is
        // missing the table stays as it was and each key falls back to its default.
        readFile(fileName);

        // Current field values serve as defaults, so an absent key keeps the earlier setting,
        // while any present value other than a case-insensitive "true" yields false.
        applyOnRender = "true".equalsIgnoreCase(properties.getProperty("override.api.calls", "" + applyOnRender));
        debugInfo = "true".equalsIgnoreCase(properties.getProperty("debug.info.enable", "" + debugInfo));
        // Expected as five comma-separated tokens top, left, bottom, right, units, e.g.
        // "10,20,10,20,mm" gives Insets(10,20,10,20) with units "mm"; missing tokens or
        // non-numbers throw into the catch and leave pageInsets unchanged.
        String val = properties.getProperty("page.insets");	;
        if (val != null)
        {
            StringTokenizer tk = new StringTokenizer(val, ",");
            try
            {
                // Only the units token is trimmed, so numbers must not have spaces around them:
                // "10, 20" fails to parse.
                int top = Integer.parseInt(tk.nextToken());
                int left = Integer.parseInt(tk.nextToken());
                int bottom = Integer.parseInt(tk.nextToken());
                int right = Integer.parseInt(tk.nextToken());
                if (top < 0 && left < 0 || bottom < 0 || right < 0)
                    throw new InvalidParameterException();
                // apply treats "mm" as millimetres and any other units token as the converter's
                // default units.
                pageInsetsUnits = tk.nextToken().trim();

                pageInsets = new Insets(top, left, bottom, right);
            }
            catch(Exception ex)
            {
                log("invalid page insets (top, left, bottom, right, units): " + val);
            }
        }
        // Read before page.format so that both the named and the numeric form can be rotated.
        boolean rotatePage = "true".equalsIgnoreCase(properties.getProperty("page.rotate", "false"));
        val = properties.getProperty("page.format");
        if (val != null)
        {
            try
            {
                // Reflection lookup: the trimmed value must name a public static field of
                // PD4Constants holding a Dimension; an unknown name or a field of another type
                // throws and falls through to the WIDTHxHEIGHT parse.
                Dimension pageConstant = (Dimension)PD4Constants.class.getField(val.trim()).get(pd4ml);
                if (rotatePage)
                    pageConstant = pd4ml.changePageOrientation(pageConstant);
                pageSize = pageConstant;
            }
            catch(Exception ex)
            {
                // trying to parse as int x int value
                StringTokenizer tk = new StringTokenizer(val, "x");
                try
                {
                    // E.g. "595x842" gives width 595 and height 842; a lowercase x is the only
                    // separator, and a zero or negative side is turned into an exception so it is
                    // logged like a parse failure.
                    int width = Integer.parseInt(tk.nextToken());
                    int height = Integer.parseInt(tk.nextToken());
                    if (height < 1 || width < 1)
                        throw new Exception("nop");
                    Dimension newPageSize = new Dimension(width, height);
                    if (rotatePage)
                        newPageSize = pd4ml.changePageOrientation(newPageSize);
                    pageSize = newPageSize;
                }
                catch(Exception ex1)
                {
                    log("invalid page format: " + val);
                }
            }
        }
        // Parsed without a catch, so a non-numeric value propagates NumberFormatException out of
        // init; the -1 default keeps apply from calling setHtmlWidth.
        val = properties.getProperty("html.width", "-1");
        htmlWidth = Integer.parseInt(val);

        // A non-null password is what makes apply call setPermissions at all.
        permissionsPassword = properties.getProperty("permissions.password");
        if (permissionsPassword != null)
            permissionsPassword = permissionsPassword.trim();
        val = properties.getProperty("permissions.mask", "0");
        permissionsMask = Integer.parseInt(val);
        val = properties.getProperty("permissions.encryption.strong", "false");
        // Any value other than exactly lowercase "false" counts as strong, so "FALSE" or "no" also
        // enable it.
        permissionsEncryptionStrong = !"false".equals(val);

        // ttfFontsDir defaults to its current value, while imagesDir has no default and is cleared
        // by a load that lacks the key.
        ttfFontsDir = properties.getProperty("ttf.fonts.dir", ttfFontsDir);
        imagesDir = properties.getProperty("images.dir");

        multicolumnDefinition = properties.getProperty("pdf.multicolumn", multicolumnDefinition);

        // Only "anchors" or "headings" (case-insensitive) are recognized; neither flag is reset to
        // false here, so a choice from an earlier load persists.
        val = properties.getProperty("page.bookmarks");
        if (val != null && "anchors".equalsIgnoreCase(val))
        {
            anchorBookmarks = true;
            anchorBookmarksSet = true;
        }
        if (val != null && "headings".equalsIgnoreCase(val))
        {
            headingBookmarks = true;
            headingBookmarksSet = true;
        }
        val = properties.getProperty("page.hyperlinks");
        if (val != null)
        {
            hyperlinksSet = true;
            // Any value except "false" counts as enabled; apply acts only on the disabled case.
            hyperlinksEnabled = !"false".equalsIgnoreCase(val);
        }
        val = properties.getProperty("smart.table.breaks");
        if (val != null)
        {
            smartTableBreaksSet = true;
            smartTableBreaks = "true".equalsIgnoreCase(val);
        }
        val = properties.getProperty("pdf.forms.enable");
        if (val != null)
        {
            pdfFormsSet = true;
            pdfFormsEnabled = "true".equalsIgnoreCase(val);
        }
        // With the current field as default, val is never null for html.width.adjust, so
        // htmlWidthAdjustSet is always set by a load.
        val = properties.getProperty("pdf.pdfa");
        if (val != null)
        {
            pdfaSet = true;
            pdfa = "true".equalsIgnoreCase(val);
        }
        val = properties.getProperty("html.width.adjust", "" + htmlWidthAdjust);
        if (val != null)
        {
            htmlWidthAdjustSet = true;
            htmlWidthAdjust = "true".equalsIgnoreCase(val);
        }
        authorName = properties.getProperty("document.author", authorName);
        // The literal string "null" is treated as no extra style.
        extraStyle = properties.getProperty("style.add");
        if ("null".equals(extraStyle))
            extraStyle = null;
        {
            // A footer mark is created only when a height, background image, background color or
            // positive watermark opacity is configured; otherwise footerMark keeps its earlier
            // value, null on the first load.
            String bgcolorStr = properties.getProperty("page.background.color.from.footer", null);
            String bgUrlStr = properties.getProperty("page.background.image.from.footer", null);
            String wmOpacityStr = properties.getProperty("footer.watermark.opacity", "-1");
            // Parsed without a catch, so a non-numeric opacity propagates out of init; -1 keeps it
            // from triggering the footer.
            int wmOpacity = Integer.parseInt(wmOpacityStr);
            String areaHeightStr = properties.getProperty("footer.height", null);
            if (
                areaHeightStr != null
                || bgUrlStr != null
                || bgcolorStr != null
                || wmOpacity > 0
               )
            {
                footerMark = new PD4PageMark();
                try
                {
                    // A missing height gives parseInt(null), which throws NumberFormatException
                    // and stores -1; InvalidParameterException is caught as well, so if
                    // setAreaHeight throws it, -1 is stored instead.
                    footerMark.setAreaHeight(Integer.parseInt(areaHeightStr));
                }
                catch(InvalidParameterException ex)
                {
                    footerMark.setAreaHeight(-1);
                }
                catch(NumberFormatException ex)
                {
                    footerMark.setAreaHeight(-1);
                }
                if (bgUrlStr != null)
                    footerMark.setPageBackgroundImageUrl(bgUrlStr);
                if (bgcolorStr != null)
                {
                    // Color.decode accepts forms like "#FF0000" or "0xFF0000"; unlike footer.color
                    // below, a bad value here is not caught and ends init.
                    Color c = Color.decode(bgcolorStr.trim());
                    footerMark.setPageBackgroundColor(c);
                }
                // Each footer property uses the mark's current value as its default, so absent
                // keys keep PD4PageMark's own defaults.
                footerMark.setHtmlTemplate( properties.getProperty( "footer.html.template", footerMark.getHtmlTemplate()));
                // Size, style and face are each read with the current font as default and combined
                // into one new Font; style uses java.awt.Font ints, e.g. 1 for BOLD and 3 for
                // BOLD|ITALIC.
                String setting = properties.getProperty("footer.font.size", "" + footerMark.getFontSize());
                int fontSize = Integer.parseInt(setting);
                setting = properties.getProperty("footer.font.style", "" + footerMark.getFont().getStyle());
                int fontStyle = Integer.parseInt(setting);
                setting = properties.getProperty("footer.font.face", "" + footerMark.getFont().getName());
                footerMark.setFont(new Font(setting, fontStyle, fontSize));
                setting = properties.getProperty("footer.init.page.num", "" + footerMark.getInitialPageNumber());
                footerMark.setInitialPageNumber(Integer.parseInt(setting));
                setting = properties.getProperty("footer.pages.to.skip", "" + footerMark.getPagesToSkip());
                footerMark.setPagesToSkip(Integer.parseInt(setting));
                footerMark.setPageNumberTemplate(
                    properties.getProperty("footer.page.num.template", footerMark.getPageNumberTemplate()));
                footerMark.setTitleTemplate(properties.getProperty("footer.title.template", footerMark.getTitleTemplate()));
                // The literal "null" or an empty string stores null, which lets the file switch a
                // default template off.
                String str = footerMark.getPageNumberTemplate();
                if ("null".equals(str) || "".equals(str))
                    footerMark.setPageNumberTemplate(null);
                str = footerMark.getTitleTemplate();
                if ("null".equals(str) || "".equals(str))
                    footerMark.setTitleTemplate(null);
                setting = properties.getProperty("footer.color");
                try
                {
                    // Color.decode(null) throws, so an absent footer.color lands in the empty
                    // catch and keeps the mark's default color.
                    Color clr = Color.decode(setting);
                    footerMark.setColor(clr);
                }
                catch(Exception ex)
                {
                }
                // Maps left to 0, center to 1 and right to 2 after lowercasing and trimming; any
                // other word leaves the alignment unchanged.
                setting = properties.getProperty("footer.page.num.align");
                if (setting != null)
                {
                    String test = setting.toLowerCase().trim();
                    if (test.equals("left"))
                        footerMark.setPageNumberAlignment(0);
                    else
                    if (test.equals("center"))
                        footerMark.setPageNumberAlignment(1);
                    else
                    if (test.equals("right"))
                        footerMark.setPageNumberAlignment(2);
                }
                setting = properties.getProperty("footer.title.align");
                if (setting != null)
                {
                    String test = setting.toLowerCase().trim();
                    if (test.equals("left"))
                        footerMark.setTitleAlignment(0);
                    else
                    if (test.equals("center"))
                        footerMark.setTitleAlignment(1);
                    else
                    if (test.equals("right"))
                        footerMark.setTitleAlignment(2);
                }
                // adding watermark
                setting = properties.getProperty("footer.watermark.bounds");
                // Bounds are four comma-separated ints x,y,w,h, e.g. "0,0,200,100"; a missing key
                // makes the StringTokenizer constructor throw, so r stays null and no watermark is
                // set.
                Rectangle r = null;
                try
                {
                    StringTokenizer tk = new StringTokenizer(setting, ",");
                    int x = Integer.parseInt(tk.nextToken());
                    int y = Integer.parseInt(tk.nextToken());
                    int w = Integer.parseInt(tk.nextToken());
                    int h = Integer.parseInt(tk.nextToken());
                    r = new Rectangle(x, y, w, h);
                }
                catch(Exception ex)
                {
                }
                setting = properties.getProperty("footer.watermark.url");
                // A watermark needs both a URL and valid bounds; the opacity passed is -1 when
                // footer.watermark.opacity is unset.
                if (setting != null && r != null)
                    footerMark.setWatermark(setting, r, wmOpacity);
            }
        }
        {
            // Mirrors the footer block with header.* keys, except that the background image key is
            // page.background.from.header without "image".
            String bgcolorStr = properties.getProperty("page.background.color.from.header", null);
            String bgUrlStr = properties.getProperty("page.background.from.header", null);
            String wmOpacityStr = properties.getProperty("header.watermark.opacity", "-1");
            int wmOpacity = Integer.parseInt(wmOpacityStr);
            String areaHeightStr = properties.getProperty("header.height", null);
            if (
                areaHeightStr != null
                || bgUrlStr != null
                || bgcolorStr != null
                || wmOpacity > 0
               )
            {
                headerMark = new PD4PageMark();
                try
                {
                    // Same fallback as the footer: an absent or non-numeric header.height stores
                    // -1.
                    headerMark.setAreaHeight(Integer.parseInt(areaHeightStr));
                }
                catch(InvalidParameterException ex)
                {
                    headerMark.setAreaHeight(-1);
                }
                catch(NumberFormatException ex)
                {
                    headerMark.setAreaHeight(-1);
                }
                if (bgUrlStr != null)
                    headerMark.setPageBackgroundImageUrl(bgUrlStr);
                if (bgcolorStr != null)
                {
                    // Like the footer color, a malformed value here is not caught.
                    Color c = Color.decode(bgcolorStr.trim());
                    headerMark.setPageBackgroundColor(c);
                }
                headerMark.setHtmlTemplate( properties.getProperty( "header.html.template", headerMark.getHtmlTemplate()));
                String setting = properties.getProperty("header.font.size", "" + headerMark.getFontSize());
                int fontSize = Integer.parseInt(setting);
                setting = properties.getProperty("header.font.style", "" + headerMark.getFont().getStyle());
                int fontStyle = Integer.parseInt(setting);
                setting = properties.getProperty("header.font.face", "" + headerMark.getFont().getName());
                headerMark.setFont(new Font(setting, fontStyle, fontSize));
                setting = properties.getProperty("header.init.page.num", "" + headerMark.getInitialPageNumber());
                headerMark.setInitialPageNumber(Integer.parseInt(setting));
                setting = properties.getProperty("header.pages.to.skip", "" + headerMark.getPagesToSkip());
                headerMark.setPagesToSkip(Integer.parseInt(setting));
                headerMark.setPageNumberTemplate(
                    properties.getProperty("header.page.num.template", headerMark.getPageNumberTemplate()));
                headerMark.setTitleTemplate(properties.getProperty("header.title.template", headerMark.getTitleTemplate()));
                String str = headerMark.getPageNumberTemplate();
                if ("null".equals(str) || "".equals(str))
                    headerMark.setPageNumberTemplate(null);
                str = headerMark.getTitleTemplate();
                if ("null".equals(str) || "".equals(str))
                    headerMark.setTitleTemplate(null);
                // An absent or malformed header.color is swallowed by the empty catch below.
                setting = properties.getProperty("header.color");
                try
                {
                    Color clr = Color.decode(setting);
                    headerMark.setColor(clr);
                }
                catch(Exception ex)
                {
                }
                setting = properties.getProperty("header.page.num.align");
                if (setting != null)
                {
                    String test = setting.toLowerCase().trim();
                    if (test.equals("left"))
                        headerMark.setPageNumberAlignment(0);
                    else
                    if (test.equals("center"))
                        headerMark.setPageNumberAlignment(1);
                    else
                    if (test.equals("right"))
                        headerMark.setPageNumberAlignment(2);
                }
                setting = properties.getProperty("header.title.align");
                if (setting != null)
                {
                    String test = setting.toLowerCase().trim();
                    if (test.equals("left"))
                        headerMark.setTitleAlignment(0);
                    else
                    if (test.equals("center"))
                        headerMark.setTitleAlignment(1);
                    else
                    if (test.equals("right"))
                        headerMark.setTitleAlignment(2);
                }
                // adding watermark
                setting = properties.getProperty("header.watermark.bounds");
                Rectangle r = null;
                try
                {
                    StringTokenizer tk = new StringTokenizer(setting, ",");
                    int x = Integer.parseInt(tk.nextToken());
                    int y = Integer.parseInt(tk.nextToken());
                    int w = Integer.parseInt(tk.nextToken());
                    int h = Integer.parseInt(tk.nextToken());
                    r = new Rectangle(x, y, w, h);
                }
                catch(Exception ex)
                {
                }
                // As with the footer, the watermark is set only when the bounds parsed into r.
                String watermarkUrl = properties.getProperty("header.watermark.url");
                if (watermarkUrl != null && r != null)
                    headerMark.setWatermark(watermarkUrl, r, wmOpacity);
            }
        }
    }

    /**
     * Loads entries into the shared table; loadSettings calls it itself, so a later public call
     * changes the table but not the parsed fields until the next load.
     */
    public void readFile(String fileName)
    {
        try{
            // open configuration file
            BufferedInputStream bos = new BufferedInputStream(
                new FileInputStream(fileName)
                );
            properties.load(bos);
            bos.close();
        }catch(FileNotFoundException ex){
            // Logged only if debugInfo was true before this read.
            log("file not found. ");
        }catch(IOException ex){
            log("cannot be read. " + ex.getMessage());
        }
    }

    /**
     * Forwards only configured values: null fields, a non-positive htmlWidth and unset flags are
     * skipped, so the converter's defaults and earlier API settings stay in place.
     */
    public void apply(PD4ML pd4ml)
    {
        if (headerMark != null)
            pd4ml.setPageHeader(headerMark);
        if (footerMark != null)
            pd4ml.setPageFooter(footerMark);
        // "mm" selects the millimetre setter; any other units token, including null, uses
        // setPageInsets.
        if (pageInsets != null)
            if (!"mm".equals(pageInsetsUnits))
                pd4ml.setPageInsets(pageInsets);
            else
                pd4ml.setPageInsetsMM(pageInsets);
        if (htmlWidth > 0)
            pd4ml.setHtmlWidth(htmlWidth);
        if (imagesDir != null)
        {
            // The images directory travels as the dynamic parameter pd4ml.image.repository in a
            // fresh map.
            Map params = new HashMap();
            params.put("pd4ml.image.repository", imagesDir);
            pd4ml.setDynamicParams(params);
        }
        if (pageSize != null)
            pd4ml.setPageSize(pageSize);
        if (extraStyle != null)
            pd4ml.addStyle(extraStyle, true);
        if (pdfaSet)
            pd4ml.generatePdfa(pdfa);
        if (ttfFontsDir != null)
        {
            try
            {
                pd4ml.useTTF(ttfFontsDir, true);
            }
            catch(FileNotFoundException ex)
            {
                log("invalid or not readable TTF font directory [" + ttfFontsDir + "] "
                    + ex.getMessage());
            }
        }
        // When both bookmark kinds were set, generateOutlines runs twice and the headings call
        // runs last.
        if (anchorBookmarks && anchorBookmarksSet)
            pd4ml.generateOutlines(false);
        if (headingBookmarks && headingBookmarksSet)
            pd4ml.generateOutlines(true);
        if (hyperlinksSet && !hyperlinksEnabled)
            pd4ml.disableHyperlinks();
        if (debugInfo)
            pd4ml.enableDebugInfo();
        if (smartTableBreaksSet)
            pd4ml.enableSmartTableBreaks(smartTableBreaks);
        // Forms are generated with the fixed font name "Arial".
        if (pdfFormsSet)
            pd4ml.generatePdfForms(pdfFormsEnabled, "Arial");
        if (authorName != null)
            pd4ml.setAuthorName(authorName);
        if (permissionsPassword != null)
            pd4ml.setPermissions(permissionsPassword, permissionsMask, permissionsEncryptionStrong);
        // Only a case-insensitive "true" for html.width.adjust reaches this call.
        if (htmlWidthAdjustSet && htmlWidthAdjust)
            pd4ml.adjustHtmlWidth();
        if (multicolumnDefinition != null)
        {
            // 2,10pt or 3,10mm
            String multicolumnSpec = multicolumnDefinition.trim();
            // The comma splits the column count from the gap; i is kept as an index into the
            // trimmed string, which stays valid after a two-character unit is removed from its
            // end.
            int i = multicolumnSpec.indexOf(',');
            try
            {
                if (i < 0)
                    throw new Exception();
                // E.g. "3,10mm": i=1, cols=3, unit "mm", useMM true, spec becomes "3,10", gap 10;
                // with no suffix, as in "2,25", the last two characters "25" match neither unit,
                // nothing is stripped, and gap is 25 with useMM false.
                int cols = Integer.parseInt(multicolumnSpec.substring(0, i));
                String unit = multicolumnSpec.substring(multicolumnSpec.length() - 2);
                boolean useMM = false;
                if ("mm".equalsIgnoreCase(unit))
                {
                    useMM = true;
                    multicolumnSpec = multicolumnSpec.substring(0, multicolumnSpec.length() - 2);
                }
                if ("pt".equalsIgnoreCase(unit))
                    multicolumnSpec = multicolumnSpec.substring(0, multicolumnSpec.length() - 2);
                int gap = Integer.parseInt(multicolumnSpec.substring(i + 1));
                pd4ml.generateMulticolumn(cols, gap, useMM);
            }
            catch(Exception ex)
            {
                log(
                    "Invalid multicolumn definition: " + multicolumnDefinition
                    + "\nExample: '3,10mm' or '2,25pt'"
                    );
            }
        }
    }

    /**
     * Replaces every occurrence of target in s with replacement, with null replacement treated as
     * empty. Search resumes after the inserted text, so a replacement containing target is not
     * replaced again.
     */
    public static String replaceString(String s, String target, String replacement)
    {
        // A null s or null target returns s unchanged.
        if(s == null)
            return s;
        if(target == null)
            return s;
        if(replacement == null)
            replacement = "";
        // An empty target matches at every position, so each pass inserts replacement and moves
        // ahead by only replacement's length; with an empty replacement as well this never ends.
        for(int i = s.indexOf(target); i != -1; i = s.indexOf(target, i + replacement.length()))
            s = s.substring(0, i) + replacement + s.substring(i + target.length());

        // E.g. s="aXbX", target "X", replacement "XX": X at 1 gives "aXXbX", the search resumes at
        // 3 and finds X at 4, giving "aXXbXX", and the next search from 6 finds nothing.
        return s;
    }
}
