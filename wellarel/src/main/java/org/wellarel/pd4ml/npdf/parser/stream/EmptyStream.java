package org.wellarel.pd4ml.npdf.parser.stream;

/**
 * A stream without bytes, for streams declared with length 0.
 */
public class EmptyStream extends ByteStream {

    public EmptyStream() {
        // Length is zero, so read returns -1 at once and readAll returns an empty array.
        super(new byte[0]);
    }
}
