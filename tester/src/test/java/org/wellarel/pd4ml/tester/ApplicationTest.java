/*
 * Checks Application.evaluate on serials that cannot be read: null gives an ACL with remains 0,
 * and a space-padded serial of non-hex letters and dashes gives remains 0 and no owner.
 */
package org.wellarel.pd4ml.tester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    @Test
    void noSerialOrMalformedSerialLeadsToTheLicenceDialog() {
        assertEquals(0, Application.evaluate(null).remains);

        Application.ACL acl = Application.evaluate("  XXXX-XXXX-XXXX  ");
        assertEquals(0, acl.remains);
        assertNull(acl.owner);
    }
}
