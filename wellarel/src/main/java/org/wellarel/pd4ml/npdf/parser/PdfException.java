package org.wellarel.pd4ml.npdf.parser;

import java.io.IOException;

/**
 * Raised when the PDF data cannot be parsed or processed. It is an IOException, so the write
 * methods that only declare IOException pass it on.
 */
public class PdfException extends IOException {

    /**
     * Carries only a message, with no cause attached.
     */
    public PdfException(String message) {
        super(message);
    }
}
