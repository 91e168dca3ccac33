package org.wellarel.pd4ml.pdf;

import org.wellarel.pd4ml.npdf.parser.PdfEncryption;
import org.wellarel.pd4ml.npdf.parser.PdfException;
import org.wellarel.pd4ml.npdf.parser.PdfOutput;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;

/**
 * Encryption of a written document with the standard security handler: revision 3 with a 128-bit
 * RC4 key when strong, revision 2 with a 40-bit key otherwise. The given password is the owner
 * password; the user password is empty, so the document opens without a password and the
 * permissions apply. The keys and the per-object ciphers come from the reader's
 * StandardEncryption (through PdfOutput.Encrypter).
 */
public class PdfEncryptor {
    /**
     * Every per-object cipher comes from this Encrypter, which holds the document key it derived
     * from the owner password and the document ID.
     */
    private PdfOutput.Encrypter encrypter;
    private PdfEncryption.Decryptor cipher;
    private boolean strong;
    private int permissions;
    private byte[] ownerKey;
    private byte[] userKey;

    public PdfEncryptor(String ownerPassword, int permissions, boolean strong, byte[] documentId) throws PdfException {
        this.strong = strong;
        PdfDictionary encrypt = new PdfDictionary(null);
        // The fifth argument is the algorithm variant: 2 with a 128-bit key when strong, otherwise
        // 1 with 40 bits. The Encrypter fills O, U and P into encrypt, and the lines below read
        // them back.
        encrypter = new PdfOutput.Encrypter(encrypt, documentId, ownerPassword, permissions, strong ? 2 : 1, strong ? 128 : 40);
        // P as written: reserved bits set and the two lowest bits cleared
        this.permissions = encrypt.getInt("P");
        // O and U must be strings in encrypt. If an entry is absent, the cast passes the null
        // through and getBytes throws a NullPointerException.
        ownerKey = ((PdfString) encrypt.get("O")).getBytes();
        userKey = ((PdfString) encrypt.get("U")).getBytes();
    }

    /**
     * Selects the key of the object whose strings and streams are encrypted next (generation 0).
     */
    public void setObjectNumber(int objectNumber) {
        try {
            // The generation is always 0, so the derived key only matches objects written with
            // generation 0.
            cipher = encrypter.forObject(objectNumber, 0);
        } catch (PdfException e) {
            // The checked PdfException becomes unchecked. Only its message is kept, not the
            // exception as a cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * RC4 of in with the current object key, written to out (which may be in itself). Every call
     * starts the key stream anew.
     */
    public void encrypt(byte[] in, byte[] out) {
        // RC4 is symmetric, so the decryptor's output is the ciphertext. out must be at least
        // data.length bytes long.
        byte[] data = cipher.decrypt(in);
        System.arraycopy(data, 0, out, 0, data.length);
    }

    public int getPermissions() {
        return permissions;
    }

    public boolean isStrong() {
        return strong;
    }

    /**
     * The /U entry.
     */
    public byte[] getUserKey() {
        return userKey;
    }

    /**
     * The /O entry.
     */
    public byte[] getOwnerKey() {
        return ownerKey;
    }
}
