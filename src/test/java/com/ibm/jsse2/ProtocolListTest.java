/*
 * Checks ProtocolList, the set of enabled versions built from protocol names. Its names come out
 * in ascending order whatever the input order. Its lowest and highest members are exposed as
 * fields, and getLatestUpTo picks the highest member not above a given version.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolListTest {

    @Test
    public void listFromNames() {
        ProtocolList list = new ProtocolList(new String[] { "TLSv1.2", "SSLv3", "TLSv1" });
        assertArrayEquals(new String[] { "SSLv3", "TLSv1", "TLSv1.2" }, list.getNames());
        assertSame(ProtocolVersion.SSL30, list.lowestVersion);
        assertSame(ProtocolVersion.TLS12, list.highestVersion);
        assertTrue(list.supports(ProtocolVersion.TLS10));
        assertFalse(list.supports(ProtocolVersion.TLS11));
        // Membership is exact: TLS11 lies between listed versions but is not supported, and
        // neither is SSL20Hello, which is not listed.
        assertFalse(list.supports(ProtocolVersion.SSL20Hello));

        assertSame(ProtocolVersion.TLS10, list.getLatestUpTo(ProtocolVersion.TLS11));
        // A version built from raw bytes maps to TLS12, the highest listed one; when no member is
        // at or below the given version, the result is null.
        assertSame(ProtocolVersion.TLS12, list.getLatestUpTo(ProtocolVersion.of((byte) 3, (byte) 4)));
        assertNull(new ProtocolList(new String[] { "TLSv1.2" }).getLatestUpTo(ProtocolVersion.TLS11));
    }

    @Test
    public void badNamesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList((String[]) null));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1", "TLSv9" }));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "TLSv1", null }));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.valueOf("TLSv9"));
    }

    @Test
    public void disableSSLv3DropsIt() {
        // disableSSLv3 is a static flag shared by every test in the JVM, so the finally block
        // restores it. While the flag is set, SSLv3 is dropped from a mixed list and a list of
        // only SSLv3 is refused.
        IBMJSSEProvider2.disableSSLv3 = true;
        try {
            assertArrayEquals(new String[] { "TLSv1" }, new ProtocolList(new String[] { "SSLv3", "TLSv1" }).getNames());
            assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] { "SSLv3" }));
        } finally {
            IBMJSSEProvider2.disableSSLv3 = false;
        }
    }
}
