/*
 * Models each protocol version as a fixed instance and maps names and wire bytes onto those
 * instances, so other code compares versions by their numeric value. The known versions are shared
 * constants, while of builds a new instance for any other byte pair. No equals is defined, so
 * equality between versions is identity, and only value comparisons hold across instances. The
 * string arrays list, by name, the versions each kind of context enables.
 */
package com.ibm.jsse2;

/**
 * An SSL/TLS protocol version: its name, its two wire bytes and the number
 * (major << 8) | minor by which versions are compared.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {

    /**
     * Neither NONE nor UNKNOWN is listed in KNOWN, so valueOf and of never return them.
     */
    static final ProtocolVersion NONE = new ProtocolVersion("NONE", -1, -1);
    static final ProtocolVersion UNKNOWN = new ProtocolVersion("UNKNOWN", 0, 0);
    static final ProtocolVersion SSL20Hello = new ProtocolVersion("SSLv2Hello", 0, 2);
    static final ProtocolVersion SSL30 = new ProtocolVersion("SSLv3", 3, 0);
    static final ProtocolVersion TLS10 = new ProtocolVersion("TLSv1", 3, 1);
    static final ProtocolVersion TLS11 = new ProtocolVersion("TLSv1.1", 3, 2);
    static final ProtocolVersion TLS12 = new ProtocolVersion("TLSv1.2", 3, 3);

    private static final ProtocolVersion[] KNOWN = { SSL20Hello, SSL30, TLS10, TLS11, TLS12 };

    // The protocols enabled by the contexts: the default one, under a protocol
    // policy, under a policy mode or level, and the four versioned contexts.
    static final String[] DEFAULT_PROTOCOLS = { SSL30.name, TLS10.name, TLS11.name, TLS12.name };
    static final String[] POLICY_PROTOCOLS = { TLS10.name, TLS11.name, TLS12.name };
    static final String[] MODE_PROTOCOLS = { TLS12.name };
    static final String[] SSLV3_PROTOCOLS = { SSL30.name };
    static final String[] TLSV1_PROTOCOLS = { SSL30.name, TLS10.name };
    static final String[] TLSV11_PROTOCOLS = { SSL30.name, TLS10.name, TLS11.name };
    /**
     * The same array object as DEFAULT_PROTOCOLS, not a copy, so a change to either shows in both.
     */
    static final String[] TLSV12_PROTOCOLS = DEFAULT_PROTOCOLS;

    final String name;
    final byte major;
    final byte minor;
    final int value;

    private ProtocolVersion(String name, int major, int minor) {
        this.name = name;
        this.major = (byte) major;
        this.minor = (byte) minor;
        // Example: TLSv1.2 (3, 3) gives 0x0303 = 771 and SSLv3 (3, 0) gives 768. Masking stops a
        // negative minor from setting the major bits, so NONE's (-1, -1) gives -256 | 255 = -1,
        // below every real version.
        this.value = (major << 8) | (minor & 0xff);
    }

    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion version : KNOWN) {
            if (version.name.equals(name)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unknown protocol: " + name);
    }

    static ProtocolVersion of(byte major, byte minor) {
        for (ProtocolVersion version : KNOWN) {
            if (version.major == major && version.minor == minor) {
                return version;
            }
        }
        // Bytes are read unsigned: (0x03, 0x04) gives a new version named Unknown-3.4 with value
        // 772, which compares above TLSv1.2.
        return new ProtocolVersion("Unknown-" + (major & 0xff) + "." + (minor & 0xff), major & 0xff, minor & 0xff);
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public String toString() {
        return name;
    }
}
