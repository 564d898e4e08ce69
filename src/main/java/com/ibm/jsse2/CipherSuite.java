/*
 * Builds a fixed table of cipher suites at class load, keyed by name in insertion order. Each
 * suite's priority is its position, so compareTo sorts by the order of the add calls below.
 * Lookups by name or by two-byte id return the table entry, or a fresh K_NULL suite for anything
 * unknown; isAllowed rejects such a suite and isAvailable never offers it. Whether a bulk cipher
 * is usable is probed once per Spec through JsseJCE.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cipher suites this provider knows, in order of preference. Suites with
 * RSA key exchange whose bulk cipher and MAC the record layer carries are
 * available; the elliptic curve suites are known by name and id only.
 */
final class CipherSuite implements Comparable<CipherSuite> {

    enum KeyExchange {
        K_NULL, K_SCSV, K_RSA, K_ECDH_ECDSA, K_ECDH_RSA, K_ECDHE_ECDSA, K_ECDHE_RSA, K_ECDH_ANON
    }

    /** A bulk cipher: its JCA transformation, IV length, and whether it is a block cipher. */
    static final class Spec {
        final String name;
        final int ivLength;
        final boolean explicitIv;
        final boolean usable;

        Spec(String name, int ivLength, boolean explicitIv) {
            this.name = name;
            this.ivLength = ivLength;
            this.explicitIv = explicitIv;
            // Probes the JCA once, when the Spec is created; NULL needs no cipher and is always
            // usable.
            this.usable = name.equals("NULL") || isSupported(name);
        }

        private static boolean isSupported(String transformation) {
            try {
                JsseJCE.getCipher(transformation);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final Spec NULL_SPEC = new Spec("NULL", 0, false);
    static final Spec AES_CBC = new Spec("AES/CBC/NoPadding", 16, true);
    static final Spec RC4 = new Spec("RC4", 0, false);

    /**
     * Must be declared before NULL and the static block, because add writes to it during class
     * initialisation.
     */
    private static final Map<String, CipherSuite> byName = new LinkedHashMap<>();

    static final CipherSuite NULL = add("SSL_NULL_WITH_NULL_NULL", 0x0000, KeyExchange.K_NULL, NULL_SPEC, 0, false);
    static final CipherSuite EMPTY_RENEGO_INFO = add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00ff, KeyExchange.K_SCSV, NULL_SPEC, 0, false);

    static {
        int tls12 = ProtocolVersion.TLS12.value, ssl30 = ProtocolVersion.SSL30.value;
        add("TLS_RSA_WITH_AES_128_CBC_SHA256", 0x003c, KeyExchange.K_RSA, AES_CBC, tls12, true);
        add("TLS_RSA_WITH_AES_256_CBC_SHA256", 0x003d, KeyExchange.K_RSA, AES_CBC, tls12, true);
        add("TLS_RSA_WITH_AES_128_CBC_SHA", 0x002f, KeyExchange.K_RSA, AES_CBC, ssl30, true);
        add("TLS_RSA_WITH_AES_256_CBC_SHA", 0x0035, KeyExchange.K_RSA, AES_CBC, ssl30, true);
        add("SSL_RSA_WITH_RC4_128_SHA", 0x0005, KeyExchange.K_RSA, RC4, ssl30, false);
        add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 0xc009, KeyExchange.K_ECDHE_ECDSA, AES_CBC, ssl30, false);
        add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 0xc013, KeyExchange.K_ECDHE_RSA, AES_CBC, ssl30, false);
        add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 0xc004, KeyExchange.K_ECDH_ECDSA, AES_CBC, ssl30, false);
        add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 0xc00e, KeyExchange.K_ECDH_RSA, AES_CBC, ssl30, false);
        add("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 0xc018, KeyExchange.K_ECDH_ANON, AES_CBC, ssl30, false);
    }

    final String name;
    final int id;
    final KeyExchange keyExchange;
    final Spec cipher;
    final int minVersion;
    final boolean enabled;
    private final int priority;

    private CipherSuite(String name, int id, KeyExchange keyExchange, Spec cipher,
            int minVersion, boolean enabled) {
        this.name = name;
        this.id = id;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.minVersion = minVersion;
        this.enabled = enabled;
        // This is the insertion index: NULL gets 0, the renegotiation SCSV gets 1 and the first
        // RSA suite gets 2. A suite that of() makes for an unknown name or id is never added, so
        // it gets the full table size, 12, and sorts after every known suite.
        this.priority = byName.size();
    }

    private static CipherSuite add(String name, int id, KeyExchange keyExchange, Spec cipher,
            int minVersion, boolean enabled) {
        CipherSuite suite = new CipherSuite(name, id, keyExchange, cipher, minVersion, enabled);
        byName.put(name, suite);
        return suite;
    }

    /** True where this provider can negotiate the suite under the protocol policy. */
    boolean isAvailable() {
        if (keyExchange == KeyExchange.K_SCSV) {
            return true;
        }
        if (keyExchange != KeyExchange.K_RSA || !cipher.usable) {
            return false;
        }
        // Under a restricted or strict ProtocolPolicy only suites with a TLS 1.2 minimum remain,
        // so the two SHA256 suites pass and the SHA and RC4 suites drop.
        return !(ProtocolPolicy.isRestricted() || ProtocolPolicy.isStrict())
                || minVersion >= ProtocolVersion.TLS12.value;
    }

    /** The null suite, like a suite not in the table, is never offered or accepted. */
    static boolean isAllowed(CipherSuite suite) {
        return suite.keyExchange != KeyExchange.K_NULL;
    }

    static CipherSuite of(String name) {
        CipherSuite suite = byName.get(name);
        return suite != null ? suite : new CipherSuite(name, -1, KeyExchange.K_NULL, NULL_SPEC, 0, false);
    }

    static CipherSuite of(byte high, byte low) {
        // Joins the two bytes unsigned; for example, 0x00 and 0x3c give 60, which is
        // TLS_RSA_WITH_AES_128_CBC_SHA256. The table is searched linearly.
        int id = ((high & 0xff) << 8) | (low & 0xff);
        for (CipherSuite suite : byName.values()) {
            if (suite.id == id) {
                return suite;
            }
        }
        return new CipherSuite(String.format("Unknown 0x%02X:0x%02X", high, low), id, KeyExchange.K_NULL, NULL_SPEC, 0, false);
    }

    static Collection<CipherSuite> allSuites() {
        // Copies the values in preference order, so callers get a fixed snapshot.
        return Collections.unmodifiableCollection(new ArrayList<>(byName.values()));
    }

    @Override
    public int compareTo(CipherSuite other) {
        return Integer.compare(priority, other.priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
