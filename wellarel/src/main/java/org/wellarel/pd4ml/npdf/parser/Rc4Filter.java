/*
 * RC4 keystream cipher: reset builds the 256-byte permutation from the key, and process then XORs
 * the data with the keystream. XOR undoes itself, so crypt ignores the decryption flag.
 */
package org.wellarel.pd4ml.npdf.parser;

/**RC4 stream cipher.*/

public class Rc4Filter extends CryptFilter {
	/**
	 * State and both indices persist between process calls, so consecutive calls continue one
	 * keystream until reset runs again.
	 */
	private byte[] key;
	private int keyLength;
	private byte[] state;
	private int streamIndex, keyIndex;

	/**
	 * Only the first keyLen bytes of key are used; keyLen must be positive and no larger than
	 * key.length.
	 */
	public Rc4Filter(byte[] key, int keyLen) {
		this.key = key;
		this.keyLength = keyLen;
	}
	public Rc4Filter(byte[] key) {
		this.key = key;
		this.keyLength = key.length;
	}

	/**
	 * Must run before process, which otherwise finds state null.
	 */
	public CryptFilter reset() {
		int i, k, j;
		int index1;
		streamIndex = keyIndex = 0;
		k = 0;
	
		state  = new byte[256];
		for (i = 0; i < 256; i++)
			state[i] = (byte)i;
		index1 = 0;
		for (i = 0; i < 256; i++) {
			// Signed bytes are summed and then masked, giving the same value 0..255 as unsigned
			// addition modulo 256.
			j=k+state[i]+key[index1];
			k = j & 0xff;
			byte tmp=state[i];
			state[i]=state[k];
			state[k]=tmp;
			index1 = (index1+1)%keyLength;
		}
		return this;
	}

	public byte[] crypt(byte[] data, boolean decryption) {
		return transform(data);
	}

	public byte[] transform(byte[] data) {
		return process(data, data.length);
	}

	public byte[] process(byte[] data, int length) {
		int streamPos = streamIndex;
		int keyPos = keyIndex;
		// Sized to data.length, but only the first length bytes are enciphered; the rest stay
		// zero.
		byte[] encrypted = new byte[data.length];

		for (int k=0; k<length; k++){ // Encrypt from data to output
			streamPos = (streamPos+1)&0xff;
			keyPos = (keyPos+state[streamPos])&0xff;
			byte tmp=state[keyPos];
			state[keyPos]=state[streamPos];
			state[streamPos]=tmp;
			int xorIndex = (state[streamPos]+state[keyPos])&0xff;
			byte rez=(byte) (data[k]^state[xorIndex]);
			encrypted[k]=rez;
		}
		streamIndex=streamPos;
		keyIndex=keyPos;
		return encrypted;
	}

}
