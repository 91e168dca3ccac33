package org.wellarel.pd4ml;

import java.io.IOException;

/**
 * Raised by the document tools (PD4Document) when a protected PDF is opened without the right
 * password.
 */
public class PD4InvalidPasswordException extends IOException {

    /**
     * The message is kept as given; in readDocument it is the parser's abort message.
     */
    public PD4InvalidPasswordException(String message) {
        super(message);
    }
}
