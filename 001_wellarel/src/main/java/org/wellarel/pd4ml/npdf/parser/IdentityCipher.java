package org.wellarel.pd4ml.npdf.parser;

public class IdentityCipher extends CryptFilter {
	public IdentityCipher() {
	}
	public CryptFilter initialize() {
		return this;
	}

	public byte[] transform(byte[] data, boolean decryption) {
		// Returns the input array itself, not a copy.
		return data;
	}
 
}
