/*
 * Implements the password-based Standard security handler for PDF encryption, in two directions.
 * One constructor fills a new encryption dictionary from an owner password, permission flags and a
 * key length. The other reads an existing dictionary and checks a user password, or an owner
 * password when the user check fails. Both derive the file key through computeKey, which also
 * leaves the 32-byte owner and user entries in fields as a side effect. filtersFor then turns that
 * file key into per-object RC4, AES or identity filters, combining the object and generation
 * numbers through objectKey.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.wellarel.pd4ml.npdf.parser.obj.PdfBoolean;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfInteger;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;

public class StandardEncryption {

    /**
     * The V entry; 4 switches on the crypt filter dictionary and named stream and string filters.
     */
    private int version;
    /**
     * Key length in bits, 40 to 128 in steps of 8; divided by 8 it gives the key size in bytes.
     */
    private int keyLength;
    private byte[] ownerValue;
    private byte[] userValue;
    private int permissions;
    private int revision;
    private boolean encryptMetadata;
    /**
     * Key derived by computeKey for the accepted password; filtersFor derives every per-object key
     * from it.
     */
    private byte[] fileKey;
    /**
     * Read by computeKey only when no owner entry is passed in, to build that entry from the owner
     * password.
     */
    private byte[] ownerPassword;

    private static final PdfName IDENTITY_NAME = new PdfName("Identity");

    private PdfDictionary cryptFilters;
    private PdfName streamFilterName = IDENTITY_NAME;
    private PdfName stringFilterName = IDENTITY_NAME;
    private PdfName embeddedFilterName = IDENTITY_NAME;

    /**
     * Outputs of computeKey: overwritten on each call, then written to O and U by the writing
     * constructor.
     */
    byte[] ownerEntry = new byte[32];
    byte[] userEntry = new byte[32];


    public static final byte[] PAD_BYTES = {   // password padding string
        0x28, (byte) 0xBF, 0x4E, 0x5E,
        0x4E, 0x75, (byte) 0x8A, 0x41,
        0x64, 0x00, 0x4E, 0x56,
        (byte) 0xFF, (byte) 0xFA, 0x01, 0x08,
        0x2E, 0x2E, 0x00, (byte) 0xB6,
        (byte) 0xD0, 0x68, 0x3E, (byte) 0x80,
        0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE,
        0x64, 0x53, 0x69, 0x7A
    };


    private MessageDigest md5;
    /**
     * Hashes the first length bytes of in when offset is 0, which is how every call here uses it;
     * computeOwnerKey and objectKey rely on the shared md5 field being set.
     */
    public byte[] md5Range(final byte in[], final int offset, final int length) {
        byte out[] = new byte[length - offset];
        System.arraycopy(in, offset, out, 0,  length);
        return md5.digest(out);
    }

    /**
     * The revision parameter serves as the key length in bits, and the R value written out is
     * derived from version instead.
     */
    public StandardEncryption(
            PdfDictionary encrypt, byte[] id, String ownerPass,
            int P, int version, int revision) throws PdfException, PdfAbortException {
        if (version != 1 && version != 2 && version != 4) {
            throw new PdfException("unsupported encryption algorithm");
        }

        if (revision <= 0) {
          // A missing or non-positive key length defaults to 40 bits, the only size version 1
          // allows.
          revision = 40;
        }
        
        if (revision < 40 || revision > 128 || revision % 8 != 0) {
            throw new PdfException("invalid key length");
        }

        // Forces the reserved permission bits on: bits 7 and 8 always, and bits 13 to 32 only when
        // version is above 1. For example, P = 4 with version 2 gives 0xFFFFF0C4, and the next
        // line then clears the two lowest bits.
        int modP = (version > 1 ? 0xFFFFF0C0 : 0xFFFFFFC0) | P;

        this.permissions = modP & 0xFFFFFFFC;
        // Version 1 pairs with revision 2 and every other version with revision 3; this picks the
        // owner and user entry algorithms in computeKey.
        this.revision = version > 1 ? 3 : 2;

        int V = version > 1 ? 2 : 1;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException ignored) {
            // ignored
        }

        if (version > 1) {
            encrypt.put("Length", new PdfInteger(revision));
        }

        encrypt.put("P", new PdfInteger(this.permissions));
        encrypt.put("R", new PdfInteger(this.revision));
        encrypt.put("V", new PdfInteger(V));
        encrypt.put("Filter", new PdfName("Standard"));

        if (version == 4) {
            encrypt.put("EncryptMetadata", PdfBoolean.TRUE);
        }

        byte[] pass = null;

        // The password given is the owner password; the user password stays empty, so the file
        // opens without a password and with the permissions of P.
        if (ownerPass != null) {
            ownerPassword = ownerPass.getBytes();
        }

        // ownerValue and userValue are never set on this path, so computeKey builds the owner
        // entry from ownerPassword and skips the user entry comparison. The O and U entries
        // written below are the ones it leaves in ownerEntry and userEntry.
        fileKey = computeKey(id, pass, ownerValue, userValue, this.permissions, this.revision, revision, encryptMetadata);
        if (fileKey == null && ownerPass == null) {
            throw new PdfAbortException("No password given");
        }

        if (fileKey == null && ownerPass != null) {
            byte[] newPass = computeOwnerKey(pass, ownerValue, this.revision, revision);

            fileKey = computeKey(id, newPass, ownerValue, userValue, this.permissions, this.revision, revision, encryptMetadata);
        }

        if (fileKey == null) {
            throw new PdfAbortException("Invalid Password");
        }

        encrypt.put("O", new PdfString(ownerEntry, true));
        encrypt.put("U", new PdfString(userEntry, true));


        if (version == 4) {
            encrypt.put("CF", cryptFilters);
            encrypt.put("StmF", streamFilterName);
            encrypt.put("StrF", stringFilterName);
            encrypt.put("EFF", embeddedFilterName);
        }
    }

    public StandardEncryption(final PdfDictionary encrypt, final byte[] id, final String userPass) throws PdfException, PdfAbortException {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            // ignored
        }


        // The object must be a name equal to Standard; any other handler is rejected before any
        // key work is done.
        final PdfObject filter = encrypt.get("Filter");
        // type 4: name object
        if (filter == null || filter.getType() != 4 || !("Standard".equals(((PdfName) filter).getName()))) {
            throw new PdfException("unknown encryption method");
        }

        version = encrypt.getInt("V");

        if (version != 1 && version != 2 && version != 4) {
            throw new PdfException("unsupported encryption algorithm");
        }

        keyLength = encrypt.getInt("Length");
        if (keyLength <= 0) {
          keyLength = 40;
        }
        
        if (keyLength < 40 || keyLength > 128 || keyLength % 8 != 0) {
            throw new PdfException("invalid key length");
        }

        final PdfString ov = (PdfString) encrypt.get("O");
        if (ov != null) {
          ownerValue = ov.getBytes();
        }
        final PdfString uv = (PdfString) encrypt.get("U");
        if (uv != null) {
          userValue = uv.getBytes();
        }
        permissions = encrypt.getInt("P");
        revision = encrypt.getInt("R");

        // Metadata counts as encrypted unless a version 4 dictionary explicitly holds the false
        // boolean, since the test compares against the shared constant. For versions 1 and 2 the
        // flag is always false, but computeKey only consults it for revision 4 and above.
        encryptMetadata = version == 4 && encrypt.get("EncryptMetadata") != PdfBoolean.FALSE;

        byte[] pass = null;

        if (userPass != null) {
          pass = userPass.getBytes();
        }

        // First attempt treats the given password as the user password; a null password pads to
        // the bare padding string, which opens files with an empty user password.
        fileKey = computeKey(id, pass, ownerValue, userValue, permissions, revision, keyLength, encryptMetadata);
        if (fileKey == null && userPass == null) {
            throw new PdfAbortException("No password given");
        }

        if (fileKey == null && userPass != null) {
            // Second attempt treats the password as the owner password: decrypting O recovers the
            // padded user password, which is then checked like a user password.
            final byte[] newPass = computeOwnerKey(pass, ownerValue, revision, keyLength);

            fileKey = computeKey(id, newPass, ownerValue, userValue, permissions, revision, keyLength, encryptMetadata);
        }

        if (fileKey == null) {
            throw new PdfAbortException("Invalid Password");
        }

        // Only version 4 dictionaries carry named crypt filters; for older versions filtersFor
        // ignores these fields and uses RC4.
        if (version == 4) {
            cryptFilters = (PdfDictionary) encrypt.get("CF");
            // Absent StmF or StrF fall back to Identity, which createFilter turns into an
            // IdentityFilter when CF has no entry by that name.
            streamFilterName = encrypt.get("StmF") != null ? (PdfName) encrypt.get("StmF") : IDENTITY_NAME;
            stringFilterName = encrypt.get("StrF") != null ? (PdfName) encrypt.get("StrF") : IDENTITY_NAME;
            embeddedFilterName = (PdfName) encrypt.get("EFF");
        }

    }

    /**
     * Pad or truncate the password to 32 bytes
     */
    private byte[] padPassword(byte[] pass) {
        // A null password becomes empty, so the result is just the 32 padding bytes. A 5-byte
        // password keeps its 5 bytes followed by the first 27 padding bytes, and anything longer
        // than 32 bytes is cut to 32.
        final byte[] padded = new byte[32];
        if (pass == null) {
          pass = new byte[0];
        }
            
        System.arraycopy(pass, 0, padded, 0, pass.length > padded.length ? padded.length : pass.length);

        if (pass.length < padded.length) {
            System.arraycopy(PAD_BYTES, 0, padded, pass.length, padded.length - pass.length);
        }
        return padded;
    }

    /**
     * Compute the encryption key for a given password
     *
     * @return key or null if invalid password
     */
    public byte[] computeKey(
            byte[] id, byte[] password, byte[] owner, byte[] user, int p, int revision, int length, boolean encryptMetadata) {

        // Revision 3 and above rehash the key 50 times below; revision 2 uses the first digest as
        // is.
        final int iterations = revision >= 3 ? 50 : 0;

        final byte[] key = padPassword(password);

        if(owner == null) {

            // the padded owner password (empty when none was given) keys the owner entry
            final byte[] padded = padPassword(ownerPassword);

            byte[] hash = md5.digest(padded);

            // Only revision 3 takes the 50-round, 20-pass path. Every other revision builds the
            // owner entry with a 5-byte RC4 key over the padded user password.
            if (revision == 3) {
                byte[] passKey = new byte[length / 8];
                for (int i = 0; i < 50; i++) {
                    hash = md5.digest(hash);
                }

                // The owner entry starts as the padded user password and is encrypted 20 times,
                // each pass with a key whose bytes are XORed with the pass number 0 to 19.
                System.arraycopy(key, 0, ownerEntry, 0, 32);

                for (int i = 0; i < 20; i++) {
                    for (int j = 0; j < passKey.length; j++) {
                        passKey[j] = (byte) (hash[j] ^ i);
                    }

                    final Rc4Filter rc4 = new Rc4Filter(passKey, passKey.length);
                    rc4.reset();
                    ownerEntry = rc4.process(ownerEntry, 32);
                }
            } else {
                final Rc4Filter rc4 = new Rc4Filter(hash, 5);
                rc4.reset();
                ownerEntry = rc4.process(key, 32);
            }
        } else {
            ownerEntry = owner;
        }



        // File key input: the padded password, the 32-byte owner entry, P as four little-endian
        // bytes and the document ID. For example, P = 0xFFFFF0C0 feeds C0 F0 FF FF.
        md5.reset();
        md5.update(key);
        md5.update(ownerEntry);
        md5.update((byte) (p & 0xFF));
        md5.update((byte) (p >> 8 & 0xFF));
        md5.update((byte) (p >> 16 & 0xFF));
        md5.update((byte) (p >> 24));

        if (id != null) {
            md5.update(id);
        }


        if (revision >= 4 && !encryptMetadata) {
            for (int i = 0; i < 4; i++) {
                md5.update((byte) 0xFF);
            }
        }

        byte[] digest = md5.digest();

        // Each round hashes only the first key-length bytes of the previous digest.
        for (int i = 0; i < iterations; i++) {
            md5.update(digest, 0, length / 8);
            digest = md5.digest();
        }

        // Revision 2 keys are always 5 bytes; otherwise a 128-bit length gives 16 bytes and 40
        // bits gives 5.
        final byte filekey[] = new byte[revision == 2 ? 5 : length / 8];

        System.arraycopy(digest, 0, filekey, 0, filekey.length);



        if(revision >= 3) {
            userEntry = new byte[32];
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (final NoSuchAlgorithmException ignored) {
                // ignored
            }


            // For revision 3 and above, the user entry is MD5 of the padding plus the ID,
            // RC4-encrypted 20 times with the file key XORed by the pass number. The last 16 bytes
            // are zero.
            md5.update(PAD_BYTES);
            md5.update(id);
            byte[] hash = md5.digest();
            System.arraycopy(hash, 0, userEntry, 0, 16);
            for (int i = 16;i < 32;i++) {
              userEntry[i] = 0x00;
            }

            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < filekey.length; j++) {
                    // Reuses the 16-byte hash array as the per-pass key buffer; filekey is at most
                    // 16 bytes, so it fits.
                    hash[j] = (byte) (0xFF & (filekey[j] ^ i));
                }
                final Rc4Filter rc4 = new Rc4Filter(hash, filekey.length);
                rc4.reset();
                userEntry = rc4.process(userEntry, 16);
            }
            // If U is missing or has another length, the check is skipped and any password yields
            // a key. Only the first 16 bytes count, the rest of U is arbitrary padding. A mismatch
            // in any of them returns null, which the constructors treat as a wrong password.
            if (user != null && user.length == userEntry.length) {
              boolean isValid = true;
              final int len = 16;
              for (int i = 0;i < len;i++) {
                if (user[i] != userEntry[i]) {
                  isValid = false;
                }
              }
              if (!isValid) {
                return null;
              }
            }
        } else {
            // Revision 2 user entry is the padding string RC4-encrypted with the file key, and all
            // 32 bytes are compared.
            final Rc4Filter rc4 = new Rc4Filter(filekey);
            rc4.reset();
            userEntry = rc4.process(PAD_BYTES, 32);
            if (user != null && user.length == userEntry.length) {
              boolean isValid = true;
              final int len = userEntry.length;
              for (int i = 0;i < len;i++) {
                if (user[i] != userEntry[i]) {
                  isValid = false;
                }
              }
              if (!isValid) {
                return null;
              }
            }
        }

        return filekey;
    }

    /**
     * Compute the owner key by decrypting the owner entry with a key derived from the password
     *
     * @return key
     */
    public byte[] computeOwnerKey(final byte[] password, final byte[] owner, final int revision, final int length) {

      byte[] t = new byte[32];
      int i;
      // Builds the same 32-byte padded password as padPassword; password must not be null, which
      // the reading constructor ensures by calling this only with a given password.
      int n = Math.min(32, password.length);

      for (i = 0; i < n; ++i) {
        t[i] = password[i];
      }
      for (int k = 0; i < 32; ++i) {
        t[i] = (byte) (0xFF & PAD_BYTES[k++]);
      }
      t = md5Range(t, 0, i);
      // Key size in bytes, such as 16 for a 128-bit length.
      n = length >> 3;
      if (revision >= 3) {
        for (i = 0; i < 50; ++i) {
          t = md5Range(t, 0, t.length);
        }
      }
      byte[] owner1 = null;
      if (revision >= 3) {
          byte[] inp = owner;
          byte[] key = new byte[n];
          // Undoes the 20 owner entry encryption passes by running them in reverse, from XOR value
          // 19 down to 0. RC4 is symmetric, so each pass removes one layer, and the result is the
          // padded user password.
          for (int k = 19; k >= 0; --k) {
              for (int j = 0; j < n; ++j) {
                key[j] = (byte) (0xFF & (t[j] ^ k));
              }

              final Rc4Filter rc4 = new Rc4Filter(key, key.length);
              rc4.reset();

              inp = rc4.transform(inp);

          }
          owner1 = inp;
        }
        else {
          // Revision 2 uses a single RC4 pass keyed by the first n bytes of the hashed password.
          final byte[] key = new byte[n];
          System.arraycopy(t, 0, key, 0, n);

          final Rc4Filter rc4 = new Rc4Filter(key, key.length);
          rc4.reset();

          owner1 = rc4.transform(owner);

        }
      return owner1;
    }

    /**
     * Compute the key for a given object number and generation
     *
     * @param ref
     *            object number
     * @param gen
     *            object generation
     * @param aes
     *            whether the AES salt is appended
     */
    public byte[] objectKey(final int ref, final int gen, final byte[] key, final boolean aes) {
        int i = 0;
        // Sized for the key plus 3 object bytes, 2 generation bytes and the optional 4 salt bytes;
        // without AES only key.length + 5 bytes are filled and hashed.
        final byte[] mkey = new byte[key.length + 9];


        for (int k = 0, l = key.length;k < l;++k) {
          mkey[i++] = key[k];
        }

        // extract the low order bytes of the object and generation numbers
        mkey[i++] = (byte) (ref & 0xFF);
        mkey[i++] = (byte) (ref >> 8 & 0xFF);
        mkey[i++] = (byte) (ref >> 16 & 0xFF);
        mkey[i++] = (byte) (gen & 0xFF);
        mkey[i++] = (byte) (gen >> 8 & 0xFF);

        // for AES, extend the md5 input with the 4-byte salt 0x73416c54
        if (aes) {
          mkey[i++] = (byte) 0x73;
          mkey[i++] = (byte) 0x41;
          mkey[i++] = (byte) 0x6C;
          mkey[i++] = (byte) 0x54;
        }

        // compute 128-bit md5 key

        final byte[] thisKey = md5Range(mkey, 0, i);

        // truncate to min(n + 5, 16) bytes
        int imax = key.length + 5;
        // A 5-byte file key, object 12 and generation 0 hash 10 input bytes and keep 10 output
        // bytes. A 16-byte key would allow 21, so it is capped at the 16-byte MD5 length.
        if (imax > 16) {
          imax = 16;
        }
        final byte[] out = new byte[imax];
        System.arraycopy(thisKey, 0, out, 0, out.length);

        return out;
    }


    public CryptFilter createFilter(PdfDictionary encrypt, PdfName filterName, int ref, int gen, byte[] fileKey) throws PdfException {
        // Looks the filter name up in the CF dictionary passed as encrypt. A name with no
        // dictionary entry, such as Identity, or an entry without CFM, yields an identity filter.
        final PdfDictionary d = (PdfDictionary) encrypt.get(filterName.getName());
        PdfName cryptoMethod = null;

        // type 10: dictionary object
        if (d != null && d.getType() == 10) {
            cryptoMethod = (PdfName) d.get("CFM");
        }

        if (cryptoMethod == null || "None".equals(cryptoMethod.getName())) {
            return new IdentityFilter();
        } else if ("V2".equals(cryptoMethod.getName())) {
            return new Rc4Filter(objectKey(ref, gen, fileKey, false));
        } else if ("AESV2".equals(cryptoMethod.getName())) {
            return new AesFilter(objectKey(ref, gen, fileKey, true));
        } else {
            throw new PdfException("Unknown crypto method");
        }
    }

    /**
     * Get an initialized set of stream filters ready to process an object with
     * the given reference and generation
     *
     * @param ref
     *            object reference
     * @param gen
     *            object generation
     * @throws PdfException
     */
    public CryptFilterPair filtersFor(final int ref, final int gen) throws PdfException {
        if (version == 4) {
            // Version 4 builds separate stream and string filters, each keyed for this object; the
            // AES key includes the salt and the RC4 key does not.
            return new CryptFilterPair(createFilter(cryptFilters, streamFilterName, ref, gen, fileKey), createFilter(cryptFilters, stringFilterName, ref, gen, fileKey));
        } else {
            final Rc4Filter rc4 = new Rc4Filter(objectKey(ref, gen, fileKey, false));

            // One RC4 instance serves both roles; CryptFilterPair resets it before every stream or
            // string decryption, so sharing does not carry cipher state between uses.
            return new CryptFilterPair(rc4, rc4);
        }
    }

}
