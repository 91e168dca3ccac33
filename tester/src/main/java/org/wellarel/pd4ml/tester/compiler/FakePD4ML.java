package org.wellarel.pd4ml.tester.compiler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellarel.pd4ml.PD4Cache;
import org.wellarel.pd4ml.PD4Constants;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.PD4ProgressListener;

/**
 * Stand-in for PD4ML that does not convert anything: it collects the configured
 * settings as command line parameters and writes them to the output stream on render.
 */
public class FakePD4ML extends PD4Constants {
    public final static String ISO8859_1 = "ISO8859_1";
    public final static String FILE_ENCODING = "file.encoding";

    private Dimension pageSize = A4;
    /**
     * The Insets argument order is top, left, bottom, right, so the default margin is 50 pt on the
     * left and 25 pt elsewhere.
     */
    private Insets pageInsets = new Insets(25,50,25,25); // pt
    private int userSpaceWidth = 640; // pt
    private OutputStream out;
    private URL url;
    private String encoding;
    private PD4PageMark header = null;
    private PD4PageMark footer = null;
    private static String VERSION = "DUMMY";
    private boolean dotnet;

    private StringBuffer commonParameters;
    
	private Vector<String> arr;

    public static final boolean isDemoMode() { return false; }

    /**
     * Returns the version string of this stand-in.
     * @return the version string
     */
    public static String getVersion() {
        return VERSION;
    }
    
    /**
     * The dotnet flag affects only the font path handling in useTTF.
     */
    public FakePD4ML(boolean dotnet) {
		commonParameters = new StringBuffer();
		arr = new Vector<String>();
		this.dotnet = dotnet;
    } 
	    
	/**
	 * Builds two forms of the same arguments. The shell form in sb quotes values through escape().
	 * The list form in arr holds raw values from escape2(), one argument per element. The order is
	 * url, HTML width, page size, encoding, header, footer, then everything the setters collected
	 * in commonParameters.
	 */
	private void render() throws IOException {
		StringBuffer sb = new StringBuffer();
		if (url != null) {
			sb.append(url.toString());
			sb.append(" ");
		}
		sb.append(this.userSpaceWidth);
		sb.append(" ");
		sb.append(pageSize.width);
		sb.append("x");
		sb.append(pageSize.height);
		sb.append(" ");
		// Every render call appends width and size to arr again. Nothing in this class clears arr,
		// so a second render on one instance repeats these entries. The url is written to sb only,
		// never to arr.
		arr.add(this.userSpaceWidth+"");
		arr.add(pageSize.width+"x"+pageSize.height);
		if (this.encoding != null)
		{
			sb.append("-encoding ");
			sb.append(this.encoding);
			sb.append(" ");
			arr.add("-encoding");
			arr.add(this.encoding);
		}
		// The header is written before the footer. Both can emit -bgcolor and -bgimage, so these
		// options may appear twice.
		if (this.header != null)
		{
			String template = header.getHtmlTemplate();
			if (template != null) {
				sb.append("-header ");
				sb.append(escape(template));
				sb.append(" ");
				arr.add("-header");
				arr.add(escape2(template));
			}
			Color color = this.header.getPageBackgroundColor();
			if (color != null) {
				sb.append("-bgcolor ");
				sb.append(formatColor(color));
				sb.append(" ");
				arr.add("-bgcolor");
				arr.add(formatColor(color));
			}
			String image = this.header.getPageBackgroundImageUrl();
			if (image != null) {
				sb.append("-bgimage ");
				sb.append(escape(image));
				sb.append(" ");
				arr.add("-bgimage");
				arr.add(escape2(image));
			}
		}
		if (this.footer != null)
		{
			String template = footer.getHtmlTemplate();
			if (template != null) {
				sb.append("-footer ");
				sb.append(escape(template));
				sb.append(" ");
				arr.add("-footer");
				arr.add(escape2(template));
			}
			Color color = this.footer.getPageBackgroundColor();
			if (color != null) {
				sb.append("-bgcolor ");
				sb.append(formatColor(color));
				sb.append(" ");
				arr.add("-bgcolor");
				arr.add(formatColor(color));
			}
			String image = this.footer.getPageBackgroundImageUrl();
			if (image != null) {
				sb.append("-bgimage ");
				sb.append(escape(image));
				sb.append(" ");
				arr.add("-bgimage");
				arr.add(escape2(image));
			}
		}
		
		// Each collected entry already ends with a space, so the output ends with a trailing space
		// whenever any setter added something.
		sb.append(commonParameters);

		PrintWriter pw;

		// The PrintWriter uses the platform default charset. Closing it also closes the caller's
		// output stream.
		pw = new PrintWriter(out);
		pw.print(sb.toString());
		pw.close();
	}

	/**
	 * Pads each channel to two lowercase hex digits and drops alpha. For example, Color(255, 8, 0)
	 * gives "#ff0800".
	 */
	private static String formatColor(Color color) {
		String result = "#";
		
		String hex = Integer.toHexString(color.getRed());
		if (hex.length() < 2) {
			hex = "0"+hex;
		}
		result += hex;

		hex = Integer.toHexString(color.getGreen());
		if (hex.length() < 2) {
			hex = "0"+hex;
		}
		result += hex;
		
		hex = Integer.toHexString(color.getBlue());
		if (hex.length() < 2) {
			hex = "0"+hex;
		}
		result += hex;
		
		return result;
	}

	/**
	 * List elements are passed as separate arguments, so the value is kept as given.
	 */
	private String escape2(String text) {
		return text;
	}
	
    /**
     * Quotes the text for the platform shell if it contains characters
     * the shell would interpret.
     */
    private String escape(String text) {
    	// The platform is taken from the path separator: ':' means a Unix-like system, anything
    	// else is treated as Windows.
    	boolean win = true;
    	if (File.pathSeparatorChar == ':') win = false;
    	boolean quote = false;
    	quote |= text.indexOf(' ') >= 0;
    	quote |= text.indexOf('<') >= 0;
    	quote |= text.indexOf('>') >= 0;
    	quote |= text.indexOf('%') >= 0;
    	quote |= text.indexOf(';') >= 0;
    	quote |= text.indexOf('&') >= 0;
    	quote |= text.indexOf('|') >= 0;
    	quote |= text.indexOf('^') >= 0;

    	// On Windows a value is wrapped in double quotes when it contains any of the shared
    	// characters or ( ) ,.
    	if (win) {
        	quote |= text.indexOf('(') >= 0;
    		quote |= text.indexOf(')') >= 0;
    		quote |= text.indexOf(',') >= 0;
    		
    		if (quote) return '"'+text+'"';
    	}
    	else {
        	quote |= text.indexOf('{') >= 0;
    		quote |= text.indexOf('}') >= 0;
    		quote |= text.indexOf('[') >= 0;
    		quote |= text.indexOf(']') >= 0;
    		quote |= text.indexOf('$') >= 0;
    		quote |= text.indexOf('#') >= 0;
    		quote |= text.indexOf('*') >= 0;
    		quote |= text.indexOf('?') >= 0;
    		quote |= text.indexOf('`') >= 0;

    		// On Unix-like systems the extra trigger characters are { } [ ] $ # * ? and the
    		// backtick, and the value is wrapped in single quotes.
    		if (quote) {
    			text = text.replaceAll("'", "'\\''");
    			return "'"+text+"'";
    		}
    	}

    	
    	return text;
    }
    
    /**
        Writes the collected parameters to the supplied OutputStream.
        @param reader the reader containing the HTML text
        @param output the destination output stream.
        @throws InvalidParameterException if one of the attributes is null
    */
    public void render(InputStreamReader reader, OutputStream output) throws InvalidParameterException,IOException {
        // The reader's content is never read; it is only checked for null. On success the output
        // holds the collected parameters only.
        if (reader == null) throw new InvalidParameterException("input stream reader is null");
        if (output == null) throw new InvalidParameterException("output stream is null");
        this.out = output;
        render();
    }

    /**
    Writes the collected parameters to the supplied OutputStream.
    @param reader the reader containing the HTML text
    @param output the destination output stream.
    @throws InvalidParameterException if one of the attributes is null
    */
    public void render(StringReader reader, OutputStream output) throws InvalidParameterException,IOException {
        if (reader == null) throw new InvalidParameterException("input stream reader is null");
        if (output == null) throw new InvalidParameterException("output stream is null");
        this.out = output;
        render();
    }

    /**
        Writes the collected parameters to the supplied OutputStream.
        @param reader the reader containing the HTML text
        @param output the destination output stream.
        @param base the document base, must not be null
        @throws InvalidParameterException if one of the attributes is null
    */
    public void render(InputStreamReader reader, OutputStream output, URL base) throws InvalidParameterException,IOException {
        // The base must be non-null but is not stored. The url field keeps whatever an earlier
        // render(URL...) call set.
        if (base == null) throw new InvalidParameterException("document base is null. use another render() method");
        render(reader, output);
    }

    /**
        Writes the collected parameters, including the encoding, to the supplied OutputStream.
        @param reader the reader containing the HTML text
        @param output the destination output stream.
        @param base the document base
        @param encoding the input data encoding; "default" means the platform file encoding
        @throws InvalidParameterException if one of the attributes is null
    */
    public void render(StringReader reader, OutputStream output, URL base, String encoding) throws InvalidParameterException,IOException {
        // "default" is matched case-insensitively and maps to the file.encoding property.
        // ISO8859_1 is used if the property is absent or reading it throws. The encoding field is
        // set before the base is checked, so it stays set even if that check throws.
        if ("default".equalsIgnoreCase(encoding)) {
            try {
                this.encoding = System.getProperty(FILE_ENCODING, ISO8859_1);
            } catch (Throwable t) {
                this.encoding = ISO8859_1;
            }
        } else {
            this.encoding = encoding;
        }
        render(reader, output, base);
    }

    /**
    Writes the collected parameters to the supplied OutputStream.
    @param reader the reader containing the HTML text
    @param output the destination output stream.
    @param base the document base, must not be null
    @throws InvalidParameterException if one of the attributes is null
    */
    public void render(StringReader reader, OutputStream output, URL base) throws InvalidParameterException,IOException {
        if (base == null) throw new InvalidParameterException("document base is null. use another render() method");
        render(reader, output);
    }

    /**
    Writes the collected parameters to the supplied OutputStream.
    @param readers the array of readers containing the HTML text
    @param output the destination output stream.
    @param base the document base
    @throws InvalidParameterException if the array is null or empty or the output is null
    */
    public void render(StringReader[] readers, OutputStream output, URL base) throws InvalidParameterException, IOException {
        // Only the array itself is checked. Null elements are accepted because the readers are
        // never read.
        if (readers == null) throw new InvalidParameterException("input stream reader array is null");
        if (readers.length < 1) throw new InvalidParameterException("input stream reader array is empty");
        if (output == null) throw new InvalidParameterException("output stream is null");
        this.out = output;
        render();
    }

    /**
    Parses textUrl and renders it like render(URL, OutputStream).
    @param textUrl the text representation of a URL
    @param output the destination output stream.
    @throws MalformedURLException If the text (string) representation of URL is incorrect.
    @throws InvalidParameterException if one of the attributes is null
    */
    public void render(String textUrl, OutputStream output) throws MalformedURLException, InvalidParameterException,IOException {
        // new URL throws MalformedURLException for a null or unparsable textUrl, before any null
        // check on output.
        render(new URL(textUrl), output);
    }

    /**
    Writes the url and the collected parameters to the supplied OutputStream.
    @param url the source url
    @param output the destination output stream.
    @throws InvalidParameterException if one of the attributes is null
    */
    public void render(URL url, OutputStream output) throws InvalidParameterException,IOException {
        if (url == null) throw new InvalidParameterException("URL is null");
        if (output == null) throw new InvalidParameterException("output stream is null");
        // The url persists for later render calls on this instance, since no method resets it.
        this.url = url;
        this.out = output;
        render();
    }

    /**
    Works like render(URL, OutputStream output), but only the first URL in the array is used.
    @param urls the array of source urls
    @param output the destination output stream.
    @throws InvalidParameterException if the array is null, empty or contains null, or the output is null
    */
    public void render(URL[] urls, OutputStream output) throws InvalidParameterException,IOException {
        // Every element is checked for null even though only urls[0] is written.
        if (urls == null || urls.length == 0) throw new InvalidParameterException("array of URLs is null or empty");
        if (output == null) throw new InvalidParameterException("output stream is null");
        for (int i = 0; i< urls.length; i++) {
            if (urls[i] == null) {
                throw new InvalidParameterException("array of URLs contains a null value (index=" + i + ")");
            }
        }
        this.url = urls[0];
        this.out = output;
        render();
    }

    /** No-op. */
    public void merge(InputStream inputStream, int fromPageIdx, int toPageIdx, boolean appendOrPrepend) {
    }

    /** No-op. */
    public void merge(Reader inputReader, int fromPageIdx, int toPageIdx, boolean appendOrPrepend) {
    }

    /** No-op. */
    public void monitorProgress(PD4ProgressListener l) {
    }

    /**
        Adds the -debug parameter.
    **/
    public void enableDebugInfo() {
		commonParameters.append("-debug ");
		arr.add("-debug");
    }

    /**
        Adds the -ttf parameter with the font directory. For .NET a path starting
        with "java:" is replaced by the Windows fonts directory.

        @param pathToTTFFiles the font directory
        @param embed          ignored
        @throws FileNotFoundException
     */
    public void useTTF(String pathToTTFFiles, boolean embed) throws FileNotFoundException {
		// The "java:" prefix is matched case-insensitively, and only when dotnet is set. Of the
		// three assignments, the last decides the value: the SYSTEMROOT environment variable
		// followed by \Fonts.
		if (dotnet) {
			if (pathToTTFFiles.toLowerCase().startsWith("java:")) {
			pathToTTFFiles = System.getProperty("os.home") + "\\Fonts";
			pathToTTFFiles = "%SYSTEMROOT%\\Fonts";
			pathToTTFFiles = System.getenv("SYSTEMROOT") + "\\Fonts";
			}
		}
		// The escaped path goes into the shell form; the unmodified path goes into arr.
		commonParameters.append("-ttf ");
		commonParameters.append(escape(pathToTTFFiles));
		commonParameters.append(" ");
		arr.add("-ttf");
		arr.add(escape2(pathToTTFFiles));
    }

    /**
        Adds the -pdfforms parameter; the arguments are ignored.
     */
	public void generatePdfForms(boolean generate, String useTtfFont) {
		commonParameters.append("-pdfforms ");
		arr.add("-pdfforms");
	}

	/**
     * Adds the -multicolumn parameter.
        @param columnCount the number of columns, at least 1 is used
        @param columnGap the gap between columns
        @param inMillimeters true for millimeters, otherwise points
	*/
    public void generateMulticolumn(int columnCount, int columnGap, boolean inMillimeters) {
		commonParameters.append("-multicolumn ");
		// A column count below 1 becomes 1, while the gap is taken as is. For example, (0, 10,
		// true) yields "-multicolumn 1,10mm".
		commonParameters.append(Math.max(1, columnCount));
		commonParameters.append(",");
		commonParameters.append(columnGap);
		if (inMillimeters) {
			commonParameters.append("mm ");
		} else {
			commonParameters.append("pt ");
		}
		arr.add("-multicolumn");
		arr.add((Math.max(1, columnCount)+","+ columnGap+(inMillimeters?"mm" : "pt")));
    }


	/** No-op. */
	public void useServletContext(ServletContext application) {
    }
    
    /** No-op. */
    public void useHttpRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
    }

    /** No-op. */
    public void setDefaultTTFs(String serif, String sansserif, String monospace) {
    }

    /** No-op. */
    public void enableRenderingPatch(boolean enableJ2DXWPatch) {
    }

    /** No-op. */
    public void useAdobeFontMetrics(boolean hasAdobeFontMetrics) {
    }

    /**
    Adds the -bookmarks parameter.
    @param fromHeadings HEADINGS if true, otherwise ANCHORS
     */
    public void generateOutlines(boolean fromHeadings) {
		// "-bookmarks" is added to arr before the mode, matching the order in commonParameters.
		arr.add("-bookmarks");
		if (fromHeadings)
		{
			commonParameters.append("-bookmarks HEADINGS ");
			arr.add("HEADINGS");
		} else
		{
			commonParameters.append("-bookmarks ANCHORS ");
			arr.add("ANCHORS");
		}
    }

    /** No-op. */
    public void setSessionID(String sessionId) {
    }

    /**
    Adds the -nohyperlinks parameter.
     */
    public void disableHyperlinks() {
	    commonParameters.append("-nohyperlinks ");
	    arr.add("-nohyperlinks");
    }

    /**
    Adds the -noimagesplit parameter if image splitting is disabled.
    @param enable false to disable image splitting
    */
    public void enableImgSplit(boolean enable) {
		if (!enable)
		{
			commonParameters.append("-noimagesplit ");
			arr.add("-noimagesplit");
		}
    }

    /**
        Same as enableSmartTableBreaks()
     */
    public void enableTableBreaks(boolean enable) {
	enableSmartTableBreaks(enable);
    }

    /**
        Adds the -smarttablesplit parameter if enabled.
     */
    public void enableSmartTableBreaks(boolean enable) {
		if (enable) {
			commonParameters.append("-smarttablesplit ");
			arr.add("-smarttablesplit");
		}
    }

    /**
        Sets the page header. The header config must not be null and
        the header must fit into the page together with the insets and footer.

        @param header the header configuration
        @exception InvalidParameterException if the header config is null or does not fit
     */
    public void setPageHeader(PD4PageMark header) throws InvalidParameterException {
        // The new header is installed first, because checkPageElementSizes() reads the fields. On
        // failure the previous header is restored, so a rejected call changes nothing. The header
        // is emitted only at render time.
        if (header == null) throw new InvalidParameterException("invalid header config (null)");
        PD4PageMark tmp = this.header;
        this.header = header;
        try {
            checkPageElementSizes();
        } catch (InvalidParameterException ipe) {
            this.header=tmp;
            throw ipe;
        }
    }

    /**
        Sets the page footer. The footer config must not be null and
        the footer must fit into the page together with the insets and header.

        @param footer the footer configuration
        @exception InvalidParameterException if the footer config is null or does not fit
     */
    public void setPageFooter(PD4PageMark footer) throws InvalidParameterException {
        // Same rollback as setPageHeader: a rejected footer leaves the previous one in place.
        if (footer == null) throw new InvalidParameterException("invalid footer config (null)");
        PD4PageMark tmp = this.footer;
        this.footer = footer;
        try {
            checkPageElementSizes();
        } catch (InvalidParameterException ipe) {
            this.footer = tmp;
            throw ipe;
        }
    }

    /**
        Sets the page size in millimeters. The predefined sizes are used unchanged.

        @param pageSize the page size in millimeters.
        @exception InvalidParameterException if pageSize is null or
                   its properties width and height are smaller or equal 0
                   or if specified pageSize is less than current page insets
     */
    public void setPageSizeMM(Dimension pageSize) throws InvalidParameterException {
        if (pageSize == null) throw new InvalidParameterException("invalid page size (null)");
        // The == comparison tests object identity. Only the predefined constants, already in
        // points, skip conversion; an equal-valued new Dimension is converted from millimeters.
        // For example, 210x297 mm becomes 595x842 pt.
        if ( pageSize==A10 || pageSize==A9 || pageSize==A8 || pageSize==A7 || pageSize==A6 ||
             pageSize==A5 || pageSize==A4 || pageSize==A3 || pageSize==A2 || pageSize==A1 ||
             pageSize==A0 ||

             pageSize==ISOB5 || pageSize==ISOB4 || pageSize==ISOB3 || pageSize==ISOB2 || pageSize==ISOB1 ||
             pageSize==ISOB0 ||

             pageSize==HALFLETTER || pageSize==LETTER || pageSize==TABLOID || pageSize==LEDGER ||

             pageSize==NOTE || pageSize==LEGAL          ) {
                 setPageSize(pageSize);
        } else {
            Dimension ps = new Dimension(translate(pageSize.width), translate(pageSize.height));
            setPageSize(ps);
        }
    }

/**
	Adds the -password parameter if a password is given and the -permissions parameter.
*/
public void setPermissions(String password, int permissions, boolean isStrong) {
    // A null, empty or whitespace-only password adds nothing. -permissions is added on every call,
    // and isStrong is not used.
    if (password != null && password.trim().length() > 0) {
                commonParameters.append("-password ");
        commonParameters.append(escape(password));
        commonParameters.append(" ");
        arr.add("-password");
        arr.add(escape2(password));
    }

    commonParameters.append("-permissions ");
    commonParameters.append(permissions);
    commonParameters.append(" ");
    arr.add("-permissions");
    arr.add(permissions+"");
}

/**
	Adds the -cookie parameter.

    @param name  cookie name
    @param value cookie value
*/
    public void setCookie(String name, String value) {
        // Name and value must not be null, since escape() calls indexOf on them. Each call adds
        // another -cookie entry.
        commonParameters.append("-cookie ");
        commonParameters.append(escape(name));
        commonParameters.append(" ");
        commonParameters.append(escape(value));
        commonParameters.append(" ");
    	arr.add("-cookie");
    	arr.add(escape2(name));
    	arr.add(escape2(value));
    }

/**
	Sets the page size in points.

    @param pageSize the page size
    @exception InvalidParameterException if pageSize is null, not positive,
               smaller than the insets or too small for header and footer
*/
    public void setPageSize(Dimension pageSize) throws InvalidParameterException {
        if (pageSize == null) throw new InvalidParameterException("invalid page size (null)");
        if (pageSize.width <= 0) throw new InvalidParameterException("invalid page width");
        if (pageSize.height <= 0) throw new InvalidParameterException("invalid page height");
        // The insets are checked before the new size is installed. The header and footer check
        // then runs with rollback, so a rejected size leaves the old one. The size itself is
        // emitted only at render time.
        if (pageSize.width - pageInsets.left - pageInsets.right <= 0) {
            throw new InvalidParameterException("specified page width is smaller that current horizontal insets." +
                                     "(left: " + pageInsets.left + "points right: " + pageInsets.right + "points)");
        }
        if (pageSize.height - pageInsets.top - pageInsets.bottom <= 0) {
            throw new InvalidParameterException("specified page height is smaller that current vertical insets." +
                                     "(top: " + pageInsets.top + "points bottom: " + pageInsets.bottom + "points)");
        }
        Dimension tmp = this.pageSize;
        this.pageSize = pageSize;
        try {
            checkPageElementSizes();
        } catch (InvalidParameterException ipe) {
            this.pageSize = tmp;
            throw ipe;
        }
    }
    /**
        Sets the page insets in millimeters. The parameter must not be null.

        @param insets the page margins in millimeters
        @exception InvalidParameterException if insets is null or some insets :
              left, right, top, bottom are less 0.
     */
    public void setPageInsetsMM(Insets insets) throws InvalidParameterException {
        if (insets == null) throw new InvalidParameterException("invalid insets (null)");
        // The Insets constructor takes top, left, bottom, right in that order. Each side is
        // converted separately; for example, 10 mm becomes 28 pt.
        Insets is = new Insets(translate(insets.top), translate(insets.left),
                               translate(insets.bottom), translate(insets.right));
        setPageInsets(is);
    }

    /**
        Sets the page insets and adds the -insets parameter. The parameter must not be null.

        @param pageInsets the page margins in points
        @exception InvalidParameterException if pageInsets is null or some insets :
              left, right, top, bottom are less 0.
     */
    public void setPageInsets(Insets pageInsets) throws InvalidParameterException {
        if (pageInsets == null) throw new InvalidParameterException("invalid insets (null)");
        if (pageInsets.top < 0 || pageInsets.bottom < 0 ||
              pageInsets.right < 0 || pageInsets.left < 0) throw new InvalidParameterException("invalid insets (some are less than 0)");
        // The check uses the current page size. Margins that only fit a larger page must be set
        // after setPageSize, or this throws.
        if (pageSize.width - pageInsets.left - pageInsets.right <= 0) {
            throw new InvalidParameterException("current page width is smaller that specified horizontal insets." +
                                     "(width: " + pageSize.width + "points)");
        }
        if (pageSize.height - pageInsets.top - pageInsets.bottom <= 0) {
            throw new InvalidParameterException("current page height is smaller that specified vertical insets." +
                                     "(height: " + pageSize.height + "points)");
        }
        Insets tmp = this.pageInsets;
        this.pageInsets = pageInsets;
        try {
            checkPageElementSizes();
			// -insets is appended only after the size check passes. The output has a comma before
			// the unit, e.g. "-insets 25,50,25,25,pt". Each accepted call appends another entry.
			commonParameters.append("-insets ");
			commonParameters.append((pageInsets.top));
			commonParameters.append(",");
			commonParameters.append((pageInsets.left));
			commonParameters.append(",");
			commonParameters.append((pageInsets.bottom));
			commonParameters.append(",");
			commonParameters.append((pageInsets.right));
			commonParameters.append(",");
			commonParameters.append("pt ");
			arr.add("-insets");
			arr.add((pageInsets.top)+","+(pageInsets.left)+","+
				(pageInsets.bottom)+","+(pageInsets.right)+","
				+"pt");
        } catch (InvalidParameterException ipe) {
            this.pageInsets = tmp;
            throw ipe;
        }
    }

    /**
	    Sets the HTML render width (640 by default).
	    @param htmlWidth the width
	    @exception InvalidParameterException if htmlWidth is less or equal 0
    **/
    public void setHtmlWidth(int htmlWidth) throws InvalidParameterException {
      // The width is only stored; render() writes it as the first value after the url.
      if (htmlWidth <= 0) throw new InvalidParameterException("invalid width (less or equal 0)");
      userSpaceWidth = htmlWidth;
    }

    /**
        Adds the -adjustwidth parameter.
     */
    public void adjustHtmlWidth() {
      commonParameters.append("-adjustwidth ");
      arr.add("-adjustwidth");
    }

    /**
        Adds the -fitapage parameter.
    **/
    public void fitPageVertically() {
      commonParameters.append("-fitapage ");
      arr.add("-fitapage");
    }

    /**
        Adds the -pdfa parameter if enabled.
	@param v true to enable PDF/A output
	**/
    public final void generatePdfa(boolean v) {
        if (v) {
	          commonParameters.append("-pdfa ");
	          arr.add("-pdfa");
        }
    }

    /**
        Adds the -protectpud parameter.
    */
    public void protectPhysicalUnitDimensions() {
        commonParameters.append("-protectpud ");
        arr.add("-protectpud");
    }

	/** No-op. */
	public final void interpolateImages(boolean doInterpolation) {
	}

    /**
        Adds the -author parameter; null is ignored.
	@param v The name of the author.
    */
    public final void setAuthorName(String v) {
        if (v != null) {
	    commonParameters.append("-author ");
            commonParameters.append(escape(v));
            commonParameters.append(" ");
            arr.add("-author");
            arr.add(escape2(v));
        }
    }

    /**
	Adds the -title parameter; null is ignored.
	@param v The title of the document
    */
    public final void setDocumentTitle(String v) {
        if (v != null) {
			commonParameters.append("-title ");
	    	commonParameters.append(escape(v));
            commonParameters.append(" ");
	    	arr.add("-title");
	    	arr.add(escape2(v));
        }
    }

    /** No-op. */
    public final void addStyle(URL stylesheet, boolean useratum) throws InvalidParameterException {
    }
    /**
	Adds the -addstyle parameter.
	@param stylesheet the stylesheet
	@param useratum ignored
    */
    public final void addStyle(String stylesheet, boolean useratum) throws InvalidParameterException {
		// marker value is skipped
		if ("CALLEDFROMTAGLIB{}".equals(stylesheet)) { return; }
		commonParameters.append("-addstyle ");
    	commonParameters.append(escape(stylesheet));
    	commonParameters.append(" ");
		arr.add("-addstyle");
		arr.add(escape2(stylesheet));
    }

    /** No-op. */
    public final void resetAddedStyles() {
    }

    /**
     * Adds the -pagerange parameter.
        @param pages the page range description.
    */
    public void outputRange(String pages) {
        commonParameters.append("-pagerange ");
        commonParameters.append(escape(pages));
        commonParameters.append(" ");
        arr.add("-pagerange");
        arr.add(escape2(pages));
    }

    /**
     * Adds the -outformat parameter.
     * @param format one of the following values: pdf, pdfa, rtf, rtfwmf; other values are marked as unknown.
    */
    public void outputFormat(String format) {
        // Known formats are matched case-insensitively and written in lowercase, so "PDF" gives
        // "pdf". Anything else is kept verbatim after "unknown:", e.g. "unknown:xml", and null
        // gives "unknown:null".
        commonParameters.append("-outformat ");
				arr.add("-outformat");
        if ("pdfa".equalsIgnoreCase(format)) {
            commonParameters.append("pdfa");
            arr.add("pdfa");
        } else if ("pdf".equalsIgnoreCase(format)) {
            commonParameters.append("pdf");
            arr.add("pdf");
        } else if ("rtf".equalsIgnoreCase(format)) {
            commonParameters.append("rtf");
            arr.add("rtf");
        } else if ("rtfwmf".equalsIgnoreCase(format)) {
            commonParameters.append("rtfwmf");
            arr.add("rtfwmf");
        } else {
            commonParameters.append("unknown:" + format);
            arr.add("unknown:" + format);
        }
        commonParameters.append(" ");
    }

  /**
    * Adds a -param parameter for each entry with a non-null value.
    * The keys must be Strings.
    * @param dynamicParams
   */
	public void setDynamicParams(Map<?,?> dynamicParams) {
		if(dynamicParams!=null) {
			Iterator<?> iter = dynamicParams.keySet().iterator();
			while (iter.hasNext()) {
				// A non-String key throws ClassCastException. Entries with null values are
				// skipped, and the output order follows the map's key iteration.
				String key = (String)iter.next();
				Object rawValue = dynamicParams.get(key);
				String value = null;
				if (rawValue != null) {
					value = rawValue.toString();
					commonParameters.append("-param ");
					commonParameters.append(escape(key));
					commonParameters.append(" ");
					commonParameters.append(escape(value));
					commonParameters.append(" ");
					arr.add("-param");
					arr.add(escape2(key));
					arr.add(escape2(value));
				}
			} // while hasNext
		} // if
	}

    /** No-op. */
    public static void debug(String message) {
    }

    /**
     * The header or footer height counts only if its page-1 title or page-number template is set;
     * an HTML template alone adds no height. For example, height 842, insets 25 and 25, and a 30
     * pt header leave 762 pt, so the check passes.
     */
    private void checkPageElementSizes() throws InvalidParameterException {
        int header = 0, footer = 0;
        if (this.header != null) {
            if (this.header.getTitleTemplate(1) != null ||
                  this.header.getPageNumberTemplate(1) != null) {
                header = this.header.getAreaHeight();
            }
        }
        if (this.footer != null) {
            if (this.footer.getTitleTemplate(1) != null ||
                  this.footer.getPageNumberTemplate(1) != null) {
                footer = this.footer.getAreaHeight();
            }
        }
        if (pageSize.height - header - footer - pageInsets.top - pageInsets.bottom <=0) {
            throw new InvalidParameterException("specified current vertical insets, header and/or footer heights are greater than page height.");
        }
    }

  // millimeters to points, rounded
  public static final int translate(int mm) {
      // Converts millimeters to points at 2.835 pt per mm, rounding half up for non-negative
      // input. For example, 297 gives (int)(841.995 + 0.5) = 842.
      return (int)(mm * 2.835 + 0.5);
  }

  /**
	Returns a new dimension with width and height interchanged.
  */
  public Dimension changePageOrientation(Dimension pageSize)
  {
	  return new Dimension(pageSize.height, pageSize.width);
  }

      // ratio of the usable page width to the HTML width
      public static final float predictScale(Insets pageMargins,
      									    Dimension pageSize,
      									    int htmlWidth) {
              // The usable width is clamped to at least 1, so the result stays positive for a
              // positive htmlWidth. For example, 595 - 50 - 25 = 520, and 520 / 640 = 0.8125.
              int pw = pageSize.width - pageMargins.left - pageMargins.right;
              if (pw < 1) pw = 1;
              return (float) pw / htmlWidth;
      }
      public static final int predictPageHeight(Insets pageMargins,
                                         Dimension pageSize,
                                         int htmlWidth) {
              // The usable height is clamped to at least 1, then divided by the scale and
              // truncated. For example, (842 - 25 - 25) / 0.8125 = 974.7, which gives 974.
              int ph = pageSize.height - pageMargins.top - pageMargins.bottom;
              if (ph < 1) ph = 1;
              float scale=predictScale(pageMargins,pageSize,htmlWidth);
              if (scale != 0)
                  return (int)(ph / scale);
              else
                  return 0;
      }
    

    // returns all collected parameters regardless of the key
    public Object getLastRenderInfo(String arg) {
    	// The argument is ignored. The result is an array snapshot of arr at the time of the call,
    	// covering every setter call and every render so far.
    	Object [] arr2 = arr.toArray();
    	return arr2;
    }
    
    public void clearCache() {
    }
     
    public PD4Cache getCache() {
        return null;
    }
    
    public void setCache(PD4Cache cacheWrapper) {
    }

	public static class StatusMessage {
		private int type;
		private int id;
		private String message;
		private String details;

		// type 1 is a warning, type 2 an error
		public static StatusMessage[] messages = new StatusMessage[]{
				new StatusMessage(1, 0,
						"setPermissions() call ignored. PDF/A does not allow document encryption"),
				new StatusMessage(1, 1, 
					"Soft mask (alpha channel) of a translucent image is ignored"),
				new StatusMessage(2, 2,
					"Some document fonts are not embedded")
		};
		
		public static StatusMessage getMessage(int id, String details) {
			// An id at or beyond the table size returns null; a negative id throws
			// ArrayIndexOutOfBoundsException. The template is cloned so that setting details never
			// changes the shared entry.
			if (id >= messages.length) {
				return null;
			}
			StatusMessage m = (StatusMessage) messages[id].clone();
			m.setDetails(details);
			return m;
		}

		public StatusMessage(int type, int id, String message) {
			this.type = type;
			this.id = id;
			this.message = message;
		}
		
		@Override
		public Object clone() {
			// The clone copies type, id and message only; details starts as null.
			return new StatusMessage(type, id, message);
		}
		
		public String getDetails() {
			return details;
		}
		
		public void setDetails(String details) {
			this.details=details;
		}

		public boolean isError() {
			// Only type 2 is an error and only type 1 a warning; any other type is neither.
			if (type == 2) {
				return true;
			}
			return false;
		}
		
		public boolean isWarning() {
			if (type == 1) {
				return true;
			}
			return false;
		}
		
		public String getMessage() {
			return message;
		}
	}
}
