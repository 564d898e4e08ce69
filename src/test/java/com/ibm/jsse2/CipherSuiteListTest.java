/*
 * Checks CipherSuiteList in five areas: building a list from names, the shared default and full
 * lists, writing and reading the hello form, adding and removing the empty renegotiation-info
 * value, and finding ECC suites in a peer's list. DEFAULTS fixes the expected preference order of
 * both shared lists.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.net.ssl.SSLException;

import org.junit.Test;

public class CipherSuiteListTest {

    private static final String[] DEFAULTS = { "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA" };

    @Test
    public void listFromNames() {
        // Names keep the order they are given in. Unknown names, ECC suite names, a null array and
        // CipherSuite.NULL are all rejected with IllegalArgumentException.
        CipherSuiteList list = new CipherSuiteList(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA" });
        assertArrayEquals(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA" }, list.getSuiteNames());
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(new String[] { "TLS_NO_SUCH_SUITE" }));
        assertThrows(IllegalArgumentException.class,
                () -> new CipherSuiteList(new String[] { "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA" }));
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList((String[]) null));
        assertThrows(IllegalArgumentException.class, () -> new CipherSuiteList(CipherSuite.NULL));
    }

    @Test
    public void defaultAndFullListsHoldTheEnabledSuitesInPreferenceOrder() {
        assertArrayEquals(DEFAULTS, CipherSuiteList.getDefaultSuites().getSuiteNames());
        // The full list equals the default list, so no supported suite is disabled by default.
        assertArrayEquals(DEFAULTS, CipherSuiteList.getFullSuites().getSuiteNames());
    }

    @Test
    public void helloFormRoundTrips() throws Exception {
        CipherSuiteList list = CipherSuiteList.getDefaultSuites().withEmptyRenegotiationInfo();
        HandshakeOutStream out = new HandshakeOutStream();
        list.writeTo(out);
        CipherSuiteList read = new CipherSuiteList(new HandshakeInput(out.toByteArray()));
        // Comparing toString output checks both the names and their order after the round trip.
        assertEquals(list.toString(), read.toString());
        assertTrue(read.containsSuite(CipherSuite.EMPTY_RENEGO_INFO));

        // Both malformed inputs must fail with SSLException rather than parse to a shorter list.
        assertThrows(SSLException.class, () -> new CipherSuiteList(new HandshakeInput(new byte[] { 0, 3, 0, 0x2f, 0 })));
        assertThrows(SSLException.class, () -> new CipherSuiteList(new HandshakeInput(new byte[] { 0, 4, 0, 0x2f })));
    }

    @Test
    public void renegotiationInfoScsvIsAddedAndRemoved() {
        CipherSuiteList list = CipherSuiteList.getDefaultSuites();
        CipherSuiteList with = list.withEmptyRenegotiationInfo();
        assertEquals(list.size() + 1, with.size());
        // Adding is idempotent, and removing from a list that lacks the value returns the same
        // object, so neither call copies when nothing changes.
        assertSame(with, with.withEmptyRenegotiationInfo());
        assertArrayEquals(DEFAULTS, with.withoutEmptyRenegotiationInfo().getSuiteNames());
        assertSame(list, list.withoutEmptyRenegotiationInfo());
    }

    @Test
    public void eccSuitesAreFoundInAPeersList() throws Exception {
        assertFalse(CipherSuiteList.getDefaultSuites().hasEccSuite());
        // a peer offers TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, an unknown suite and AES_128_CBC_SHA
        byte[] offered = { 0, 6, (byte) 0xc0, 0x13, 0x13, 0x01, 0, 0x2f };
        CipherSuiteList peer = new CipherSuiteList(new HandshakeInput(offered));
        // Unlike the name constructor, the parsed form keeps suites it cannot use: the ECC suite
        // and the unknown one both count toward the size of 3.
        assertTrue(peer.hasEccSuite());
        assertEquals(3, peer.size());
        assertTrue(peer.containsSuite(CipherSuite.of("TLS_RSA_WITH_AES_128_CBC_SHA")));
    }
}
