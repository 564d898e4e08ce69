/*
 * Holds an ordered list of cipher suites and moves it between forms: names supplied by callers,
 * two-byte ids read from or written to a handshake, and cached lists built from every known suite.
 * Constructors fill the list, and the suite-name array and ECC flag are computed from it on first
 * request and then cached. The static default and full lists are built once under the class lock
 * and shared. reorder and the renegotiation helpers give the preferred order or a list with or
 * without the empty renegotiation marker suite.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.net.ssl.SSLException;

final class CipherSuiteList {

    /**
     * The list is stored as given, so a caller that keeps a reference sees the same contents;
     * reorder is the only method here that replaces it.
     */
    private ArrayList<CipherSuite> cipherSuites;

    /**
     * Cache filled by getSuiteNames and never rebuilt, so it reflects the list as it was at that
     * first call.
     */
    private String[] suiteNames;

    /**
     * Null until hasEccSuite first runs, then holds that answer so the scan happens at most once
     * per list in the usual case.
     */
    private volatile Boolean hasEccSuite;

    private static CipherSuiteList defaultSuites;

    private static CipherSuiteList fullSuites;

    /**
     * Keeps the caller's list itself rather than a copy; loadSuites and the renegotiation helpers
     * pass freshly built lists.
     */
    CipherSuiteList(ArrayList<CipherSuite> cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    CipherSuiteList(CipherSuite cipherSuite) {
        // A single suite that CipherSuite.isAllowed refuses is rejected at once instead of
        // producing a list.
        if (CipherSuite.isAllowed(cipherSuite)) {
            cipherSuites = new ArrayList<CipherSuite>(1);
            cipherSuites.add(cipherSuite);
        } else {
            throw new IllegalArgumentException(strings[0]
                    + cipherSuite.toString() + strings[1]);
        }
    }

    CipherSuiteList(String[] suiteNames) { // throws IllegalArgumentException
        if (suiteNames == null) {
            throw new IllegalArgumentException(strings[6]);
        }
        cipherSuites = new ArrayList<CipherSuite>(suiteNames.length);
        boolean loaded = false;
        // ensureLoaded is tried at most once, on the first unavailable name, and availability is
        // checked again afterwards; a name still unavailable aborts the whole list.
        for (int i = 0; i < suiteNames.length; i++) {
            String suite = suiteNames[i];
            CipherSuite suiteByName = CipherSuite.of(suite);
            if (!suiteByName.isAvailable() && !loaded) {
                ensureLoaded();
                loaded = true;
            }
            if (!suiteByName.isAvailable()) {
                String hint = "";
                // The extra hint is added only when the protocol policy is restricted or strict.
                if (ProtocolPolicy.isRestricted() || ProtocolPolicy.isStrict()) {
                    hint = strings[3];
                }
                throw new IllegalArgumentException(strings[4] + suite
                        + strings[5] + hint);
            }
            cipherSuites.add(suiteByName);
        }
    }

    CipherSuiteList(HandshakeInput input) throws IOException {
        byte[] suites = input.readVector();
        // Each suite takes two bytes, so an odd length cannot be split; for example 6 bytes give 3
        // suites, 5 bytes are rejected.
        if ((suites.length & 0x1) != 0) {
            throw new SSLException(strings[2]);
        }
        cipherSuites = new ArrayList<CipherSuite>(suites.length >> 1);
        for (int i = 0; i < suites.length; i += 2) {
            CipherSuite cipherSuite = CipherSuite.of(suites[i], suites[i + 1]);
            cipherSuites.add(cipherSuite);
        }
    }

    boolean containsSuite(CipherSuite suite) {
        return cipherSuites.contains(suite);
    }

    boolean hasEccSuite() {
        // Any one of the five elliptic-curve key exchanges is enough to cache true and stop
        // scanning; an empty list caches false.
        if (hasEccSuite == null) {
            for (CipherSuite cipherSuite : cipherSuites) {
                switch (cipherSuite.keyExchange) {
                case K_ECDH_ECDSA:
                case K_ECDH_RSA:
                case K_ECDHE_ECDSA:
                case K_ECDHE_RSA:
                case K_ECDH_ANON:
                    hasEccSuite = true;
                    return true;
                }
            }
            hasEccSuite = false;
        }
        return hasEccSuite;
    }

    Iterator<CipherSuite> iterator() {
        return cipherSuites.iterator();
    }

    Collection<CipherSuite> getCipherSuites() {
        return cipherSuites;
    }

    int size() {
        return cipherSuites.size();
    }

    synchronized String[] getSuiteNames() {
       if (suiteNames == null) {
            suiteNames = new String[cipherSuites.size()];
            int idx = 0;
            for (CipherSuite suite : cipherSuites) {
                suiteNames[idx++] = suite.name;
            }
        }
        // The clone keeps callers from changing the cached array.
        return suiteNames.clone();
    }

    @Override
    public String toString() {
        return cipherSuites.toString();
    }

    void writeTo(HandshakeOutStream s) throws IOException {
        byte[] suites = new byte[cipherSuites.size() * 2];
        int i = 0;
        for (CipherSuite suite : cipherSuites) {
            // Writes each id high byte first, so id 0xC02F becomes 0xC0 then 0x2F.
            suites[i] = (byte)(suite.id >> 8);
            suites[i + 1] = (byte)(suite.id);
            i += 2;
        }
        s.putBytes(suites);
    }

    void writeTo(OutputRecord r) throws IOException {
        byte[] suites = new byte[cipherSuites.size() * 2];
        int i = 0;
        for (CipherSuite suite : cipherSuites) {
            suites[i] = (byte)(suite.id >> 8);
            suites[i + 1] = (byte)(suite.id);
            i += 2;
        }
        r.putBytes(suites);
    }

    static synchronized void ensureLoaded() {
        // Intentionally empty.
    }

    /**
     * Keeps a suite only if it is enabled, has a minVersion at least versionConstraint, is
     * available and allowed, then sorts by CipherSuite's natural order.
     */
    private static CipherSuiteList loadSuites(int versionConstraint) {
        ArrayList<CipherSuite> supportedSuites = new ArrayList<CipherSuite>();
        for (CipherSuite suite : CipherSuite.allSuites()) {
            // Only include enabled and available suites
            if (!suite.enabled || (suite.minVersion < versionConstraint) || !suite.isAvailable()) {
                continue;
            }
            // Exclude any explicitly forbidden suites
            if (CipherSuite.isAllowed(suite)) {
                supportedSuites.add(suite);
            }
        }
        Collections.sort(supportedSuites);
        return new CipherSuiteList(supportedSuites);
    }

    static synchronized CipherSuiteList getDefaultSuites() {
        // Built on first call and shared afterwards, so a reorder on this instance changes what
        // every later caller gets.
        if (defaultSuites == null) {
            defaultSuites = loadSuites(1);
        }
        return defaultSuites;
    }

    static synchronized CipherSuiteList getFullSuites() {
        if (fullSuites == null) {
            fullSuites = loadSuites(300);
        }
        return fullSuites;
    }

    CipherSuiteList withEmptyRenegotiationInfo() {
        if (cipherSuites.contains(CipherSuite.EMPTY_RENEGO_INFO)) {
            return this;
        } else {
            // Copies before adding so a shared or cached list is left untouched; the marker goes
            // at the end.
            ArrayList<CipherSuite> c = new ArrayList<CipherSuite>(cipherSuites);
            c.add(CipherSuite.EMPTY_RENEGO_INFO);
            return new CipherSuiteList(c);
        }
    }

    CipherSuiteList withoutEmptyRenegotiationInfo() {
        if (cipherSuites.contains(CipherSuite.EMPTY_RENEGO_INFO)) {
            ArrayList<CipherSuite> c = new ArrayList<CipherSuite>(cipherSuites);
            // Works on a copy and drops the first occurrence of the marker.
            c.remove(CipherSuite.EMPTY_RENEGO_INFO);
            return new CipherSuiteList(c);
        } else {
            return this;
        }
    }

    /**
     * Keeps only the preferred suites for the current policy mode, in
     * preference order.
     */
    void reorder() {
        int preferred = -1, preferredEphemeral = -1, secondary = -1, secondaryEphemeral = -1;
        ArrayList<CipherSuite> localCipherSuites = new ArrayList<CipherSuite>(cipherSuites);
        ArrayList<CipherSuite> result = new ArrayList<CipherSuite>();
        CipherSuite suite = null;
        // With mode 0 the list is kept as it is.
        if (ProtocolPolicy.mode != 0) {
            for (int i = 0; i < localCipherSuites.size(); i++) {
                suite = localCipherSuites.get(i);
                if (suite.toString().equalsIgnoreCase(strings[8])) {
                    preferred = i;
                } else if (suite.toString().equalsIgnoreCase(strings[7])) {
                    secondary = i;
                } else if (suite.toString().equalsIgnoreCase(strings[9])) {
                    preferredEphemeral = i;
                } else if (suite.toString().equalsIgnoreCase(strings[10])) {
                    secondaryEphemeral = i;
                }
            }
            int slot = 0;
            // Mode 1 keeps the preferred ephemeral suite first and the preferred suite second,
            // each only if found. Mode 2 keeps only the preferred suite. Any other nonzero mode
            // leaves an empty list.
            if (ProtocolPolicy.mode == 1) {
                if (preferredEphemeral != -1) {
                    suite = localCipherSuites.get(preferredEphemeral);
                    result.add(slot++, suite);
                }
                if (preferred != -1) {
                    suite = localCipherSuites.get(preferred);
                    result.add(slot++, suite);
                }
            } else if ((ProtocolPolicy.mode == 2) && (preferred != -1)) {
                suite = localCipherSuites.get(preferred);
                result.add(slot++, suite);
            }
            cipherSuites = result;
        }
    }

    private static final String strings[] = {
        decode(""), // 0
        decode(""), // 1
        decode(""), // 2
        decode(""), // 3
        decode(""), // 4
        decode(""), // 5
        decode(""), // 6
        decode(""), // 7
        decode(""), // 8
        decode(""), // 9
        decode(""), // 10
    };

    /**
     * XORs each character with a key picked by its position modulo 5 and interns the result.
     */
    private static String decode(String str) {
        char[] c = str.toCharArray();
        final int n = c.length;
        for (int i = 0; n > (i); i++) {
            switch (i % 5) {
                default:
                    c[i] ^= 'o';
                break;
                case 0:
                    c[i] ^= '^';
                break;
                case 1:
                    c[i] ^= 'P';
                break;
                case 2:
                    c[i] ^= '\u0018';
                break;
                case 3:
                    c[i] ^= '\r';
                break;
            }
        }
        return new String(c).intern();
    }

}
