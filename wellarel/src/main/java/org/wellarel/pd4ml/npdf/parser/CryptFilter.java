package org.wellarel.pd4ml.npdf.parser;

/**
 * reset must run before crypt and returns the filter so calls can be chained.
 */
public abstract class CryptFilter {
	public abstract CryptFilter reset();
	public abstract byte[] crypt(byte[] data, boolean decryption);
}
