package org.wellarel.pd4ml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.wellarel.cache.CookieManager;
import org.wellarel.cache.ResourceCache;
import org.wellarel.pd4ml.npdf.PD4DocumentBase;
import org.wellarel.pd4ml.npdf.PdfStreams;
import org.wellarel.pd4ml.npdf.parser.PdfAbortException;
import org.wellarel.pd4ml.npdf.parser.PdfDocument;

public class PD4Document extends PD4DocumentBase
{
    public PD4Document(byte[] pdf, String ownerPassword) throws PD4InvokeException
    {
        super(pdf, ownerPassword);
    }
    public PD4Document(InputStream is, String ownerPassword) throws PD4InvokeException
    {
        super(is, ownerPassword);
    }
    public PD4Document(URL url, String ownerPassword) throws PD4InvokeException
    {
        super(url, ownerPassword);
    }

    /**
     * Appends the pages of the second PDF after those of the first. The second document is loaded
     * after the first's object numbers so both share one page tree. Both inputs are read fully into
     * memory, and the output stream is closed.
     */
    public static void mergePDFs(InputStream is1, InputStream is2, OutputStream output) throws IOException
    {
        byte[] firstBytes = PdfStreams.readStreamBytes(is1);
        byte[] secondBytes = PdfStreams.readStreamBytes(is2);
        PdfDocument first = new PdfDocument(firstBytes, null, org.wellarel.pd4ml.PD4ML.getVersion());
        first.load(false);
        PdfDocument second = new PdfDocument(secondBytes, null, org.wellarel.pd4ml.PD4ML.getVersion());
        second.loadFrom(first.getXrefSize(), false);
        first.writeMerged(output, second, true, null, -1);
        output.close();
    }

    /**
     * The PDF is taken from the stream, else from the URL, else from bytes already held. Stream
     * and URL are cleared after reading, so a later reload uses the cached bytes.
     */
    protected void readDocument(int passwordIndex) throws IOException, PD4InvalidPasswordException
    {
        if (inputStream != null)
        {
            bytes = PdfStreams.readStreamBytes(inputStream);
            inputStream.close();
            inputStream = null;
        }
        else
        if (url != null)
        {
            // Caching is enabled only when cacheSize is positive ("cached" means caching off).
            ResourceCache rc = new ResourceCache(null, null, null, null, new CookieManager(), null, null, null, null, null, !(cacheSize > 0), false);
            bytes = rc.getObject(url.toString(), url.toString(), true, false, true);
            url = null;
        }
        if (bytes == null)
            throw new PD4InvokeException("invalid state: no PDF data given");
        pdf = new PdfDocument(bytes, password, org.wellarel.pd4ml.PD4ML.getVersion());
        try
        {
            // A wrong password surfaces as PD4InvalidPasswordException, not as the parser's own
            // exception.
            pdf.loadFrom(passwordIndex, false);
        }
        catch(PdfAbortException ex)
        {
            throw new PD4InvalidPasswordException(ex.getMessage());
        }
        // Other read errors leave the document without a catalog; ensureLoaded then reports it.
        if (pdf.catalog == null)
            pdf = null;
    }
}
