package org.wellarel.pd4ml.npdf.parser.stream;

import org.wellarel.pd4ml.npdf.parser.CryptFilterPair;

/**
 * The decrypted bytes of an encrypted stream. They count as the stored bytes of the stream, so
 * the stream can be written again under its own filters.
 */
public class DecryptingInputStream extends ByteStream {

    public DecryptingInputStream(ByteStream in, CryptFilterPair pair) {
        // source stays null, so PdfStream.write stops here and writes these decrypted bytes.
        super(pair.decryptStream(in.readAll()));
        dictionary = in.dictionary;
    }
}
