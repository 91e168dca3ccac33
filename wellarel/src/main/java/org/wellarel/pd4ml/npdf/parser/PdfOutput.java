package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;

/**
 * Encryption side of the standard security handler, used when a document is written.
 */
public class PdfOutput {

    /**
     * Fills the given /Encrypt dictionary (/Filter /V /R /Length /P /O /U) and hands out the
     * cipher of each written object. The per-object RC4 filters are symmetric, so the decrypting
     * pair also encrypts.
     */
    public static class Encrypter {
        private StandardEncryption se;

        public Encrypter(PdfDictionary encrypt, byte[] docId, String ownerPassword, int permissions, int version, int keyLength) throws PdfException {
            // keyLength fills the parameter that StandardEncryption treats as the key length in
            // bits, so 0 or less means 40.
            se = new StandardEncryption(encrypt, docId, ownerPassword, permissions, version, keyLength);
        }

        public PdfEncryption.Decryptor forObject(int num, int gen) throws PdfException {
            // Each call builds fresh filters keyed by num and gen, so objects never share
            // keystream state.
            return se.filtersFor(num, gen);
        }
    }

    /**
     * State handed to the object writers; the writers take it where they take an object cipher.
     */
    public interface WriteState extends PdfEncryption.Decryptor {
    }
}
