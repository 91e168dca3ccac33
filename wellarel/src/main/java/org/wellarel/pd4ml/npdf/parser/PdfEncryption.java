package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.stream.ByteStream;

/**
 * Decryption side of the standard security handler: a document-wide Decrypter hands out one
 * Decryptor per indirect object.
 */
public class PdfEncryption {

    /**
     * Decrypts the strings and streams of one indirect object.
     */
    public interface Decryptor {
        byte[] decrypt(byte[] data);

        ByteStream decrypt(ByteStream data) throws PdfException;
    }

    /**
     * Built from the /Encrypt dictionary, the first file identifier and the password. A missing
     * or wrong password raises PdfAbortException.
     */
    public static class Decrypter {
        private StandardEncryption se;

        public Decrypter(PdfDictionary encrypt, byte[] id, String password) throws PdfException {
            se = new StandardEncryption(encrypt, id, password);
        }

        /**
         * Handed out per object because the standard security handler mixes the object and
         * generation numbers into the key, so the pair must match the object header.
         */
        public Decryptor forObject(int num, int gen) throws PdfException {
            return se.filtersFor(num, gen);
        }
    }
}
