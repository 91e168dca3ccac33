package org.wellarel.pd4ml.npdf.parser;

/**
 * Raised when a document cannot be opened at all: the password is missing or wrong. It is the
 * only parse failure that PdfDocument.loadFrom passes on to its caller.
 */
public class PdfAbortException extends PdfException {

    /**
     * The message is passed on unchanged to PdfException.
     */
    public PdfAbortException(String message) {
        super(message);
    }
}
