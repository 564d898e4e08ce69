/*
 * Stand-in for the platform's parameters of a TLS RSA premaster secret key
 * generator: the client's protocol version and, where the secret was received,
 * its encoded bytes.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Holds a protocol version and an optional encoded secret, cloning the secret array both when
 * storing and when returning it.
 */
public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;
    private final byte[] encodedSecret;

    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion) {
        this(majorVersion, minorVersion, null);
    }

    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getEncodedSecret() {
        return encodedSecret == null ? null : encodedSecret.clone();
    }
}
