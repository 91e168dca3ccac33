package org.wellarel.pd4ml;

import java.io.IOException;

/**
 * Raised by the document tools (PD4Document) when a call cannot be carried out: missing input,
 * an unreadable PDF, or calls that cannot be combined.
 */
public class PD4InvokeException extends IOException {

    /**
     * An IOException subtype, so it passes through any method declared to throw IOException.
     */
    public PD4InvokeException(String message) {
        super(message);
    }
}
