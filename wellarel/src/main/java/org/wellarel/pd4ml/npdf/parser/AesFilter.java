package org.wellarel.pd4ml.npdf.parser;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AESV2 crypt filter: AES-128 in CBC mode with PKCS#5 padding. The first 16 bytes of the
 * encrypted data are the initialization vector.
 */
public class AesFilter extends CryptFilter {
    /**
     * The key bytes are read again on every crypt call, since a new key spec is built from them
     * each time.
     */
    private byte[] key;

    public AesFilter(byte[] key) {
        this.key = key;
    }

    /**
     * AES keeps no state between calls, so reset has nothing to restart.
     */
    public CryptFilter reset() {
        return this;
    }

    /**
     * Data too short to hold the vector, or data that fails to decrypt, gives an empty array.
     */
    public byte[] crypt(byte[] data, boolean decryption) {
        try {
            // A new Cipher is created per call, so no cipher state carries over from one call to
            // the next.
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            if (decryption) {
                if (data.length < 16) {
                    return new byte[0];
                }
                // Bytes 0 to 15 are the vector and the ciphertext starts at 16, so a 48-byte input
                // decrypts a 32-byte body.
                aes.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(data, 0, 16));
                return aes.doFinal(data, 16, data.length - 16);
            }
            // Encryption picks a fresh random vector and puts it in front of the body, the layout
            // decryption expects; 20 bytes pad to 32 and come out as 16 + 32 = 48.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            aes.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            byte[] body = aes.doFinal(data);
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        } catch (Exception e) {
            PdfLogger.warn("AES decryption failed: " + e);
            return new byte[0];
        }
    }
}
