/*
 * Implements the PDF standard password security handler. One constructor fills an Encrypt
 * dictionary for writing; the other reads one and checks a password; both derive the file key
 * through computeFileKey. A password is first tried as the user password. If the computed U value
 * does not match, deriveUserPassword treats the input as the owner password, and the key is
 * computed again from its result. createFilters then uses the fileKey, version and crypt filter
 * names set by a constructor to build per-object CryptFilterPair instances through objectKey and
 * createCryptFilter. The md5 field is shared state that these methods reset, update and replace.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.wellarel.pd4ml.npdf.parser.obj.PdfBoolean;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;

public class StandardSecurityHandler {
	private int version;
	private int keyLength;
	private byte[] ownerEntry, userEntry;
	private int permissions;
	private int revision;
	private boolean encryptMetadata;
	/**
	 * File encryption key, 5 bytes at revision 2 and keyLength/8 bytes otherwise; set by either
	 * constructor and read by createFilters.
	 */
	private byte[] fileKey;
	private static final PdfName IDENTITY_NAME = new PdfName("Identity");
	private PdfDictionary cryptFilters;
	/**
	 * Used only when version is 4; names stay Identity unless the read dictionary supplies StmF,
	 * StrF or EFF.
	 */
	private PdfName streamFilterName = IDENTITY_NAME;
	private PdfName stringFilterName = IDENTITY_NAME;
	private PdfName embeddedFileFilterName = IDENTITY_NAME;

	/**
	 * Holds the O value that computeFileKey builds or copies; the builder constructor writes it as
	 * O.
	 */
	byte[] ownerValue = new byte[32]; // owner password string
	byte[] userValue = new byte[32];  // user password string
	public final static byte[] PASSWORD_PADDING = {
		(byte)0x28,(byte)0xBF,(byte)0x4E,(byte)0x5E,(byte)0x4E,(byte)0x75,
		(byte)0x8A,(byte)0x41,(byte)0x64,(byte)0x00,(byte)0x4E,(byte)0x56,
		(byte)0xFF,(byte)0xFA,(byte)0x01,(byte)0x08,(byte)0x2E,(byte)0x2E,
		(byte)0x00,(byte)0xB6,(byte)0xD0,(byte)0x68,(byte)0x3E,(byte)0x80,
		(byte)0x2F,(byte)0x0C,(byte)0xA9,(byte)0xFE,(byte)0x64,(byte)0x53,
		(byte)0x69,(byte)0x7A};

	private MessageDigest md5;
	/**
	 * Digests len bytes of b starting at off; every caller here passes off 0, so it hashes the
	 * first len bytes, e.g. the first 5 bytes of a 16-byte digest when len is 5.
	 */
	public byte[] md5Digest(byte[] b,int off, int len){
		byte[] s=new byte[len-off];
		System.arraycopy(b, off, s, 0, len);
		return md5.digest(s);
	}


    /**
     * Create an encryption builder for filling an Encrypt dictionary.
     **/

	public StandardSecurityHandler(PdfDictionary encryptDict, byte[] fileId, String password,
            int permissions, int encryptionAlgorithm, int keyLength) throws PdfException, PdfPasswordException {
        // Algorithm 1 selects revision 2 and V 1; algorithms 2 and 4 select revision 3 and V 2.
        if (encryptionAlgorithm != 1 && encryptionAlgorithm != 2 && encryptionAlgorithm != 4)
            throw new PdfException("unsupported encryption algorithm");
        // A non-positive length defaults to 40 bits; otherwise it must be a multiple of 8 from 40
        // to 128, so 48 passes and 44 is rejected.
        if (keyLength <= 0)
            keyLength = 40;
        if (keyLength < 40 || keyLength > 128 || (keyLength % 8) != 0)
            throw new PdfException("invalid key length");
        // bits 1 and 2 are reserved and always zero, so the first permission bit is 2^2.

        this.permissions = permissions | (encryptionAlgorithm > 1 ? 0xFFFFF0C0 : 0xFFFFFFC0);
        // High bits are forced on and the two lowest cleared: permissions 4 with algorithm 2 gives
        // 4 | 0xFFFFF0C0 = 0xFFFFF0C4, which this mask keeps unchanged.
        this.permissions &= ~3;
        this.revision = (encryptionAlgorithm > 1 ? 3 : 2);
        int v=(encryptionAlgorithm > 1 ? 2 : 1); // The V value
			try{
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException noAlg) {
			}
        if(encryptionAlgorithm > 1) {
            encryptDict.put("Length", new PdfNumber(keyLength)); // the length is key length in bits
        }
        encryptDict.put("P", new PdfNumber(this.permissions));
        encryptDict.put("R", new PdfNumber(revision));
        encryptDict.put("V", new PdfNumber(v));
        encryptDict.put("Filter", new PdfName("Standard")); // the standard filter
        if (encryptionAlgorithm == 4) {
        	encryptDict.put("EncryptMetadata", PdfBoolean.TRUE);
        }
	    // A null password stays null, which padPassword turns into the bare padding, i.e. an empty
	    // user password.
	    byte[] u_pwd=null;
		if (password != null) u_pwd = password.getBytes();
		// ownerEntry and userEntry are still unset here, so computeFileKey builds the O value
		// itself and skips the U comparison, returning a key.
		fileKey = computeFileKey(fileId, u_pwd, ownerEntry, userEntry, this.permissions,
				this.revision, keyLength, encryptMetadata);
		if (fileKey == null && password == null) {
            throw new PdfPasswordException("No password given");
		}
		if (fileKey == null && password != null) { // Treat the password as the owner password
	        byte[] o_pwd=deriveUserPassword(u_pwd, ownerEntry, this.revision, keyLength);
			fileKey = computeFileKey(fileId, o_pwd, ownerEntry, userEntry, this.permissions,
					this.revision, keyLength, encryptMetadata);
		}
		if (fileKey == null) {
            throw new PdfPasswordException("Invalid Password");
		}
		// ownerValue and userValue are filled by the computeFileKey call above, so they must be
		// written after it.
		encryptDict.put("O", new PdfString(ownerValue,true));
		encryptDict.put("U", new PdfString(userValue, true));
        // Crypt filter entries are written only for algorithm 4, using whatever the fields hold,
        // since this constructor assigns none of them.
        if (encryptionAlgorithm == 4) {
        	encryptDict.put("CF", cryptFilters);
        	encryptDict.put("StmF", streamFilterName);
        	encryptDict.put("StrF", stringFilterName);
        	encryptDict.put("EFF", embeddedFileFilterName);
        }
        return;
    }

	/**
     * Create an encryption engine for reading encrypted data from a pdf document which is
     * being loaded.
     **/
    public StandardSecurityHandler(PdfDictionary encryptDict, byte[] fileId, String pwd) throws PdfException, PdfPasswordException {
			try{
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException noAlg) {
			}
       // check the PdfName
            PdfObject fltName;
            // The type code is tested before the cast to PdfName, so a Filter that is not a name
            // gets the same exception as a different filter name.
            if ( (fltName = encryptDict.get("Filter") )==null || fltName.getType()!=4 || ! "Standard".equals(((PdfName)fltName).getName()))
                throw new PdfException("unknown encryption method");
            version = encryptDict.getInt("V");
            if (version != 1 && version != 2 && version != 4)
            throw new PdfException("unsupported encryption algorithm");
            // Same length rule as the builder: a non-positive Length becomes 40 bits.
            keyLength = encryptDict.getInt("Length");
            if (keyLength <= 0)
                keyLength = 40;
            // the length is key length in bits
            if (keyLength < 40 || keyLength > 128 || (keyLength % 8) != 0)
                throw new PdfException("invalid key length");
        PdfString p;
		// O and U are optional; a null userEntry makes computeFileKey skip the password check, and
		// a null ownerEntry makes it compute an O value.
		if ( (p=(PdfString)encryptDict.get("O"))!=null) ownerEntry=p.getBytes();
        if ( (p=(PdfString)encryptDict.get("U"))!=null)userEntry=p.getBytes();
		permissions= encryptDict.getInt("P");
		revision=encryptDict.getInt("R");
        // Compared by identity, so for version 4 metadata counts as encrypted unless the entry is
        // the PdfBoolean.FALSE instance; below version 4 this is always false.
        encryptMetadata = (version == 4 && encryptDict.get("EncryptMetadata") != PdfBoolean.FALSE);

	    byte[] u_pwd=null;
		if (pwd != null) u_pwd = pwd.getBytes();
		fileKey = computeFileKey(fileId, u_pwd, ownerEntry, userEntry, this.permissions,
				this.revision, keyLength, encryptMetadata);
		// With no password only the empty user password was tried, so a mismatch means a password
		// is required.
		if (fileKey == null && pwd == null) {
            throw new PdfPasswordException("No password given");
		}
		if (fileKey == null && pwd != null) { // Treat the password as the owner password
	        // The input decrypts the O entry, and the result is tried as a user password; an owner
	        // password is accepted only if this second pass matches U.
	        byte[] o_pwd=deriveUserPassword(u_pwd, ownerEntry, this.revision, keyLength);
			fileKey = computeFileKey(fileId, o_pwd, ownerEntry, userEntry, this.permissions,
					this.revision, keyLength, encryptMetadata);
		}
		if (fileKey == null) {
            throw new PdfPasswordException("Invalid Password");
		}
        // Only version 4 reads crypt filters; for versions 1 and 2 createFilters ignores these
        // fields.
        if(version==4){
            cryptFilters = (PdfDictionary) encryptDict.get("CF");
            if (encryptDict.get("StmF") != null) streamFilterName = (PdfName) encryptDict.get("StmF");
            if (encryptDict.get("StrF") != null) stringFilterName = (PdfName) encryptDict.get("StrF");
            if (encryptDict.get("EFF") != null) embeddedFileFilterName = (PdfName) encryptDict.get("EFF");
        }
    }

/**
 * Returns exactly 32 bytes: the password cut to 32, with the padding table filling the rest, so
 * "abc" gives 3 password bytes plus the first 29 padding bytes; null counts as empty.
 */
private byte[] padPassword(byte[] p){
	byte [] result=null;
	if (p==null) p=new byte[0];
	result = new byte[32];
	System.arraycopy(p, 0, result, 0, p.length > result.length ? result.length : p.length);
   	if( p.length <result.length )
   	System.arraycopy(PASSWORD_PADDING, 0, result, p.length, result.length - p.length);
    return result;
}

// Computes the file encryption key together with the O and U values;
// returns null if the computed U value does not match the given user entry.

 public byte[] computeFileKey(byte[] fileId, byte[] password, byte[] ownerEntry,
			byte[] userEntry,int permissions, int revision, int keyLength, boolean encryptMetadata) {
   	byte [] k=padPassword(password);
   	byte[] owner=ownerEntry;
    	// Without an owner entry, the RC4 key comes from MD5 of the padding alone, and the padded
    	// password k is what gets encrypted into ownerValue.
    	if (owner == null){ // no owner entry: compute it
            byte[] owner_password = new byte[32];
            System.arraycopy(PASSWORD_PADDING, 0, owner_password, 0, 32);
            byte[] d = md5.digest(owner_password);
           	// Revision 3 rehashes the digest 50 times, then makes 20 RC4 passes over a copy of k,
           	// each keyed with the digest XORed with the pass index 0 to 19 and given keyLength/8
           	// as its length.
           	if (revision==3){
        		byte[] new_d=new byte[16];
                for(int i1 = 0; i1 < 50; i1++)
                	d = md5.digest(d);
            	System.arraycopy(k, 0, ownerValue, 0, 32); // the result should be also 32 symbols long
                for(int i2 = 0; i2 < 20; i2++){
                	for(int i3 = 0; i3 < 16; i3++)
                		new_d[i3] = (byte)((d[i3]) ^ i2);
                Rc4Cipher rc4=new Rc4Cipher(new_d,keyLength / 8);
                rc4.initialize();
                ownerValue = rc4.cryptBytes(ownerValue, 32);
                }
            }
            else { // revision 2 case
            	// Revision 2 uses a single RC4 pass with 5 as the key length.
            	Rc4Cipher rc4=new Rc4Cipher(d, 5);
            	rc4.initialize();
                ownerValue = rc4.cryptBytes(k, 32);
            }
            owner=ownerValue;
    	} else{
    		// An existing entry is reused unchanged and also becomes ownerValue.
    		ownerValue=owner;
    	}
 // compute document encryption key that will be used in Rc4 encryption:
        md5.reset();
        md5.update(k); // password
        md5.update(owner);
        // P is hashed as four bytes, low byte first: 0xFFFFF0C4 contributes C4, F0, FF, FF.
        md5.update((byte) ((permissions) & 0xff));
        md5.update((byte)((permissions >> 8) & 0xff));
        md5.update((byte)((permissions >> 16) & 0xff));
        md5.update((byte)((permissions >> 24)));
        if(fileId != null) md5.update(fileId);
        // Four 0xFF bytes are hashed only when metadata is unencrypted and revision is at least 4.
        if( !encryptMetadata && revision >= 4) {
            for(int i1 = 0; i1 < 4; i1++)
                md5.update((byte)-1);
        }
       	byte[] d = md5.digest();
	    // Revision 3 and above rehash the first keyLength/8 digest bytes 50 times.
	    if(revision >= 3) {
	        // Each round hashes only the first keyLength/8 bytes of the previous digest, e.g. 5
	        // bytes for a 40-bit key.
	        for(int i = 0; i < 50; i++)
	            d = md5Digest(d, 0, keyLength / 8);
        }
       	// Revision 2 always yields a 5-byte key whatever keyLength is; otherwise a 128-bit length
       	// gives 16 bytes.
       	byte[] fk = new byte[revision == 2 ? 5 : keyLength / 8];
       	System.arraycopy(d,0,fk,0,fk.length);
 /*
       	Compute user key
	    */
       	if (revision >=3){ // for improved security
       		// U starts as MD5 of the padding plus fileId in its first 16 bytes, with zeros after;
       		// a new MD5 instance replaces md5 so these updates start from an empty state.
       		userValue=new byte[32];
   			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException nsa) {
			}
            md5.update(PASSWORD_PADDING);
            md5.update(fileId);
            byte[] aa = md5.digest();
            System.arraycopy(aa, 0, userValue, 0, 16);
            for(int i4 = 16; i4 < 32; i4++)
                userValue[i4] = 0;
	        // performing 20 RC4-operations with"xored" rc4 key each time (i/0-19)
	        for(int i5 = 0; i5 < 20; i5++) {
	            // The 16-byte digest aa is reused as the key buffer: its first fk.length bytes
	            // become fk XORed with the pass index, so pass 3 XORs each key byte with 3.
	            for(int i6 = 0; i6 < fk.length; i6++) {
	            	aa[i6] = (byte)((0xff) & ((fk[i6])^i5));
	            }
                Rc4Cipher r = new Rc4Cipher(aa, fk.length);
                r.initialize();
                userValue = r.cryptBytes(userValue, 16);
        	}
            // The first 16 bytes are compared; a missing entry or one of another length is not checked
            // and the key is returned.
            if(userEntry != null && userEntry.length == userValue.length) {
                boolean different = false;
                for(int i11 = 0,len=16; i11 < len; i11++) {
                    if (userEntry[i11] != userValue[i11]) {different = true; break;}
                }
                if(different)
                    return null;
            }
       	}  else{ // make it simple for revision==2
    		 //   make simple RC4 operation with encryption key and PASSWORD_PADDING
 	   		Rc4Cipher r = new Rc4Cipher(fk);
    		r.initialize();
            userValue = r.cryptBytes(PASSWORD_PADDING, 32);
            // Revision 2 compares all 32 bytes; a mismatch returns null, which both constructors
            // treat as a wrong password.
            if(userEntry != null && userEntry.length == userValue.length) {
                boolean different = false;
                for(int i4 = 0,len=userValue.length; i4 < len; i4++) {
                    if (userEntry[i4] != userValue[i4]) {different = true;break;}
                }
                if(different)
                    return null;
                return fk;
       		}
       	}
		return fk;
	}

// Recovers the user password from the owner password and the owner entry.
		public byte[] deriveUserPassword(byte []user_password,byte[] owner_entry,int revision, int keylen){
			// The password is padded to 32 bytes as in padPassword and hashed; revision 3 or later
			// then rehashes 50 times over the whole 16-byte digest.
			byte[] passw=new byte[32];
            int offset=0;
            int curLength=Math.min(32, user_password.length);
            offset=curLength;
            int k=0;
            for (int i = 0; i < curLength; i++){
            	passw[i] = (byte)(user_password[i]);
            }
            while (offset<32){ // pad to 32 bytes
            	passw[offset] = (byte) (0xff& (PASSWORD_PADDING[k]));
            	offset++;k++;
            }
            byte[] d0=md5Digest(passw,0,offset);
            // keylen is in bits; 40 gives a 5-byte RC4 key taken from the start of d0.
            int keylengthBytes=keylen>>3;
        	if(revision >= 3){
                for(int i = 0; i < 50; i++)
                    d0 = md5Digest(d0,0, d0.length);
            }
        	byte[] tmp=null; //return key
			byte[] b; // the final result
			if (revision>=3){
                b=owner_entry;
                byte[] key = new byte[keylengthBytes];
                // The 20 passes run with the index from 19 down to 0, the reverse of the 0 to 19
                // order computeFileKey uses when it builds the O value.
                int i = 19;
                while (i>=0){
    	            for(int i6 = 0; i6 < keylengthBytes; i6++) {key[i6] = (byte)((0xff) & ((d0[i6])^i));}
   		            Rc4Cipher r = new Rc4Cipher(key, key.length);
   		            r.initialize();
                    b = r.crypt(b);
                	i=i-1;
                }
                tmp=b;
            } else {
            	// Revision 2 makes one RC4 pass keyed with the first keylen/8 digest bytes.
            	byte[] key = new byte[keylengthBytes];
            	System.arraycopy(d0, 0, key, 0, keylengthBytes);
  		        Rc4Cipher r = new Rc4Cipher(key, key.length);
   		        r.initialize();
                b = r.crypt(owner_entry);
                tmp=b;
            }
            // The result is only a candidate user password; it is accepted only if computeFileKey
            // then matches it against U.
            return tmp;
			}

		public byte[] objectKey(int num, int gen, byte[] key, boolean aes) {
			// Hashes the file key, the 3 low bytes of num, the 2 low bytes of gen and, when aes is
			// set, four fixed bytes; a 5-byte key gives 10 hashed bytes, or 14 with aes.
			byte[] b = new byte[key.length + 9];
			int offset = 0;
			for (int i = 0, leng = key.length; i < leng; i++) {
				b[offset] = key[i];
				offset++;
			}
            b[offset] = (byte)(num & 0xff);
            offset++;
            b[offset] = (byte)((num >> 8) & 0xff);
            offset++;
            b[offset] = (byte)((num >> 16) & 0xff);
            offset++;

            b[offset] = (byte)(gen & 0xff);
            offset++;
            b[offset] = (byte)((gen >> 8) & 0xff);
            offset++;
            if (aes) {
                b[offset] = 0x73;
                offset++;
                b[offset] = 0x41;
                offset++;
                b[offset] = 0x6c;
                offset++;
                b[offset] = 0x54;
                offset++;
            }
            b = md5Digest(b, 0, offset);
            // Keeps min(key length + 5, 16) digest bytes: a 5-byte key yields a 10-byte object
            // key, and a 16-byte key is capped at 16.
            offset = Math.min(key.length + 5, 16);
            byte[] result = new byte[offset];
            System.arraycopy(b, 0, result, 0, offset);
            return result;
        }
	    /**
	     * Creates the decryption filter given the key, the name, the object number and the
	     * generation number.
	     *
	     * @param dic the crypt filter dictionary.
	     * @param filterName the name of the filter in the dictionary
	     * @param num the object number
	     * @param gen the object's generation number
	     * @param key the file key
	     * @return the decryption filter

	     */
public CryptFilter createCryptFilter(PdfDictionary dic, PdfName filterName, int num, int gen, byte[] key) throws PdfException {
		// When the named entry is missing or not a type-10 dictionary, obj stays null and an
		// identity filter is returned, just as for CFM None.
		PdfDictionary filterDic = (PdfDictionary) dic.get(filterName.getName());
		PdfName obj = null;
		if (filterDic != null && filterDic.getType() == 10) {
			obj = (PdfName) filterDic.get("CFM");
		}
		if (obj == null || "None".equals(obj.getName())) {
			return new IdentityCipher();
		} else if ("V2".equals(obj.getName())) {
			byte[] k = objectKey(num, gen, key, false);
			CryptFilter cof = new Rc4Cipher(k);
			return cof;
		} else if ("AESV2".equals(obj.getName())) {
 			byte[]k = objectKey(num, gen, key, true);
			return new AesCipher(k) ;
		} else {
			throw new PdfException("Unknown crypto method");
		}
	}


	public CryptFilterPair createFilters(int num, int gen) throws PdfException{
		// Version 4 builds separate stream and string filters from the named crypt filters;
		// versions 1 and 2 use one RC4 filter keyed by objectKey for both.
		if (version == 4) {
			CryptFilter stream = createCryptFilter(cryptFilters, streamFilterName, num, gen, fileKey);
			CryptFilter string = createCryptFilter(cryptFilters, stringFilterName, num, gen, fileKey);
			return new CryptFilterPair(stream, string);
		} else {
			byte[] k = objectKey(num, gen, fileKey, false );
			CryptFilter stream=new Rc4Cipher(k);
			// The same instance serves both roles; CryptFilterPair calls initialize on it before
			// every transform.
			return new CryptFilterPair(stream, stream);
		}
	}
}
