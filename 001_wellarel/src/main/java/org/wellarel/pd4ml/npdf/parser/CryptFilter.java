package org.wellarel.pd4ml.npdf.parser;

/**
 * initialize must run before transform and returns the filter so calls can be chained.
 */
public abstract class CryptFilter {
	public abstract CryptFilter initialize();
	public abstract byte[] transform(byte[] data, boolean decryption);
}
