/*
 * Centralises the JCA lookups the provider makes: ciphers and key generators from the default
 * provider order or from SunJCE by name, a fresh SecureRandom on each call, and signatures named
 * by TLS's two-byte hash and signature codes. CipherSuite.Spec calls getCipher to probe whether a
 * transformation is usable.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * The JCA services the provider uses. The alternates come from the JDK's own
 * SunJCE provider, for where the first choice fails.
 */
final class JsseJCE {

    private static final String ALTERNATE_PROVIDER = "SunJCE";

    // TLS's HashAlgorithm and SignatureAlgorithm codes, as the JCA names them.
    private static final String[] HASHES = { null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };
    private static final String[] SIGNATURES = { null, "RSA", "DSA", "ECDSA" };

    private JsseJCE() {
    }

    static Cipher getCipher(String transformation) throws GeneralSecurityException {
        return Cipher.getInstance(transformation);
    }

    static Cipher getAlternateCipher(String transformation) throws GeneralSecurityException {
        // The provider is named by string, so a missing SunJCE shows up as
        // NoSuchProviderException, which is a GeneralSecurityException.
        return Cipher.getInstance(transformation, ALTERNATE_PROVIDER);
    }

    static KeyGenerator getKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        return KeyGenerator.getInstance(algorithm);
    }

    static KeyGenerator getAlternateKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        // Security.getProvider returns null when SunJCE is not installed, and getInstance then
        // throws IllegalArgumentException rather than NoSuchAlgorithmException.
        return KeyGenerator.getInstance(algorithm, Security.getProvider(ALTERNATE_PROVIDER));
    }

    static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    /** The signature for a DigitallySigned algorithm: the hex of its hash and signature codes, e.g. "0401". */
    static Signature getSignature(String algorithm) throws GeneralSecurityException {
        byte[] codes = HexCodec.decode(algorithm);
        // Accepts exactly two codes that both name a table entry: code 0, codes past the tables
        // and negative bytes all fail.
        if (codes.length != 2 || codes[0] < 1 || codes[0] >= HASHES.length || codes[1] < 1 || codes[1] >= SIGNATURES.length) {
            throw new NoSuchAlgorithmException("Unsupported signature algorithm: " + algorithm);
        }
        // The codes index the tables directly: "0401" decodes to 4 and 1, giving SHA256withRSA.
        return Signature.getInstance(HASHES[codes[0]] + "with" + SIGNATURES[codes[1]]);
    }
}
