/*
 * Pairs the filters that decrypt one object's streams and strings. decryptStream and decryptString
 * each copy the input, call initialize on their filter and then transform the copy. wrapStream
 * hands this pair to CryptInputStream.
 */
package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.parser.stream.CryptInputStream;
import org.wellarel.pd4ml.npdf.parser.stream.PdfInputStream;

public class CryptFilterPair {
	private CryptFilter streamFilter, stringFilter;

	public CryptFilterPair(CryptFilter streamFilter, CryptFilter stringFilter) {
		this.streamFilter = streamFilter;
		this.stringFilter = stringFilter;
	}

	public PdfInputStream wrapStream(PdfInputStream is) throws PdfException {
		return new CryptInputStream(is,this);
	}

	public byte[] decryptStream(byte[] b) {
		byte[] s = new byte[b.length];
		System.arraycopy(b, 0, s, 0, b.length);
		streamFilter.initialize();
		s = streamFilter.transform(s, true);
		return s;
	}

	public byte[] decryptString(byte[] b) {
		byte[] s = new byte[b.length];
		System.arraycopy(b, 0, s, 0, b.length);
		stringFilter.initialize();
		s = stringFilter.transform(s, true);
		return s;
	}
}
