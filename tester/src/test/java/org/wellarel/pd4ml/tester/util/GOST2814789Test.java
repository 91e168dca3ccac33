package org.wellarel.pd4ml.tester.util;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GOST2814789Test {

    private final GOST2814789 decryptor = new GOST2814789("GOST 2814789 DECRYPTOR");

    @Test
    void malformedSerialsAreRejected() {
        assertNull(decryptor.decryptString("not a serial at all!"));
        // Fifteen hex digits fall short of a whole 16-digit block. The next string has sixteen,
        // but "g" is not a hex digit.
        assertNull(decryptor.decryptString("0123456789abcde"));
        assertNull(decryptor.decryptString("0123456789abcdeg"));
        // Empty input is rejected as well.
        assertNull(decryptor.decryptString(""));
    }

    @Test
    void wholeBlocksWithoutPaddingAreRejected() {
        // one block of zero bytes decrypts to a block that does not end in PKCS#7 padding
        assertNull(decryptor.decryptString("0000000000000000"));
    }
}
