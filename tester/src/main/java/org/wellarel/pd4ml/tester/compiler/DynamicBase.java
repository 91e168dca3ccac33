/*
 * Converts an HTML string into rendered bytes with a new PD4ML instance on each call. doConversion
 * creates the converter, page marks and output buffer and attaches the progress listener. It then
 * hands off to the overridable parametrizeAndRun, whose returned bytes become the result.
 */
package org.wellarel.pd4ml.tester.compiler;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URL;

import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.PD4ProgressListener;
import org.wellarel.pd4ml.tester.RenderBase;

/**
 * Base class for dynamically compiled converters; subclasses override parametrizeAndRun.
 */
public class DynamicBase {

    /**
     * Holds the rendered bytes; objects is set to null after a successful run.
     */
    public class RenderingResult {
        public byte[] bytes;
        public Object[] objects;
    }

    public RenderingResult doConversion(String html, URL base,
            String encoding, PD4ProgressListener progressMeter,
            RenderBase.ResultViewer resultViewer) throws Exception {
        
        RenderingResult res = new RenderingResult();
        PD4ML pd4ml = new PD4ML();
        PD4PageMark header = new PD4PageMark();
        PD4PageMark footer = new PD4PageMark();

        // The listener is attached before rendering so that it covers the whole run.
        pd4ml.monitorProgress(progressMeter);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        try {
            res.bytes = parametrizeAndRun(pd4ml, header, footer, html, base, encoding, outputStream);
            res.objects = null;
        } catch (Exception e) {
            // Exceptions are printed rather than rethrown, so the caller gets a result whose bytes
            // field stays null.
            e.printStackTrace();
        }

        return res;
    }

    /**
     * The default passes header and footer through unused; subclasses can configure them and pd4ml
     * before rendering.
     */
    protected byte[] parametrizeAndRun(PD4ML pd4ml, PD4PageMark header,
            PD4PageMark footer, String html, URL base, String encoding,
            ByteArrayOutputStream outputStream) throws Exception {
        
        // Renders into the supplied buffer, then returns its full contents.
        pd4ml.render(new StringReader(html), outputStream, base, encoding);
        return outputStream.toByteArray();
    }
    
}
