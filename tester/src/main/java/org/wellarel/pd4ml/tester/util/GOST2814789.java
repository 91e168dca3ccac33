package org.wellarel.pd4ml.tester.util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * GOST 28147-89 decryption of licence serials. The 256-bit key is the GOST R 34.11-94 digest of
 * the key phrase; a serial is the hex text of the cipher blocks (ECB, default S-box) of the
 * PKCS#7-padded plain text.
 */
public class GOST2814789 {

	private final byte[] key;

	public GOST2814789(String keyPhrase) {
		byte[] phrase = keyPhrase.getBytes(StandardCharsets.UTF_8);
		GOST3411Digest digest = new GOST3411Digest();
		digest.update(phrase, 0, phrase.length);
		key = new byte[digest.getDigestSize()];
		digest.doFinal(key, 0);
	}

	/**
	 * @return the plain text, or null when the serial is not hex, not whole cipher blocks, or
	 *         not padded
	 */
	public String decryptString(String serial) {
		// A GOST block is 8 bytes, so 16 hex digits. This also keeps the length even for the digit
		// pairs, and keeps plain non-empty for the pad byte read below.
		if (serial == null || serial.length() == 0 || serial.length() % 16 != 0) {
			return null;
		}
		byte[] data = new byte[serial.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Character.digit gives -1 for a character that is not a hex digit. Upper and lower
			// case are both accepted.
			int hi = Character.digit(serial.charAt(2 * i), 16);
			int lo = Character.digit(serial.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			data[i] = (byte) ((hi << 4) | lo);
		}
		GOST28147Engine engine = new GOST28147Engine();
		engine.init(false, new KeyParameter(key));
		byte[] plain = new byte[data.length];
		// In ECB mode each 8-byte block is decrypted on its own, at the same offset in both
		// arrays.
		for (int off = 0; off < data.length; off += engine.getBlockSize()) {
			engine.processBlock(data, off, plain, off);
		}
		// PKCS#7 padding: the last byte holds the pad count, 1 to 8. For example, "ABC" is
		// followed by five bytes of 0x05.
		int pad = plain[plain.length - 1] & 0xff;
		if (pad < 1 || pad > engine.getBlockSize()) {
			return null;
		}
		for (int i = plain.length - pad; i < plain.length; i++) {
			if ((plain[i] & 0xff) != pad) {
				return null;
			}
		}
		// ISO-8859-1 maps each byte to exactly one char.
		return new String(plain, 0, plain.length - pad, StandardCharsets.ISO_8859_1);
	}
}
