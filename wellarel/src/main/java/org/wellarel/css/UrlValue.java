package org.wellarel.css;

import java.io.PrintWriter;
import java.net.URL;

/**
 * A url(...) value: the path as written and the base URL of the sheet it came from (null when the
 * sheet had none). Resolving the path is left to the reader of the value.
 */
public class UrlValue extends CssValue
{
    private String path;
    private URL baseUrl;

    public UrlValue(String path, URL baseUrl) {
        this.path = path;
        this.baseUrl = baseUrl;
    }

    public String getPath() {
        return path;
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void print(PrintWriter pw) {
        pw.print("url(\"");
        // The path prints as written inside double quotes, without escaping; baseUrl is not
        // printed.
        pw.print(path);
        pw.print("\")");
    }
}
