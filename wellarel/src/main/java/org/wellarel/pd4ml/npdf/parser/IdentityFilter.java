/*
 * A crypt filter that returns data unchanged in both directions.
 */
package org.wellarel.pd4ml.npdf.parser;

public class IdentityFilter extends CryptFilter {
	public IdentityFilter() {
	}
	public CryptFilter reset() {
		return this;
	}

	public byte[] crypt(byte[] data, boolean decryption) {
		return data;
	}
 
}
