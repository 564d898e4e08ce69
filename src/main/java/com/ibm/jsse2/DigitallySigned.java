/*
 * Holds one signature together with its hash-algorithm and signature-algorithm bytes, as built
 * locally or read from a handshake. writeTo puts the two bytes and then the signature in the same
 * order the reading constructor reads them. verify turns the two bytes into an algorithm name and
 * checks the signature with it.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

final class DigitallySigned {

    private byte sigAlg;

    private byte hashAlg;

    private byte[] signature;

    DigitallySigned(byte hashAlg, byte sigAlg, byte[] signature) {
        this.hashAlg = hashAlg;
        this.sigAlg = sigAlg;
        // Copies the signature so later changes to the caller's array do not alter this object.
        this.signature = new byte[signature.length];
        System.arraycopy(signature, 0, this.signature, 0, signature.length);
    }

    DigitallySigned(String sigAlg, byte[] signature) {
        // The first decoded byte is the hash algorithm and the second the signature algorithm, the
        // same layout getAlgorithm encodes.
        byte[] hashAndSig = HexCodec.decode(sigAlg);
        this.hashAlg = hashAndSig[0];
        this.sigAlg = hashAndSig[1];
        this.signature = new byte[signature.length];
        System.arraycopy(signature, 0, this.signature, 0, signature.length);
    }

    DigitallySigned(HandshakeInput input) throws IOException {
        hashAlg = (byte) input.readByte();
        sigAlg = (byte) input.readByte();
        byte[] signature = input.readVector();
        // When this debug option is on, prints the signature length and a hex dump.
        if (Debug.isOn(strings[0])) {
            System.out.println(strings[1] + signature.length);
            System.out.println(new HexDumpEncoder().encode(signature));
        }
        // Unlike the other constructors, keeps the array read from the input without copying.
        this.signature = signature;
    }

    void writeTo(HandshakeOutStream s) throws IOException {
        s.putInt8(hashAlg);
        s.putInt8(sigAlg);
        s.putBytes(signature);
    }

    void writeTo(OutputRecord r) throws IOException {
        r.putInt8(hashAlg);
        r.putInt8(sigAlg);
        r.putBytes(signature);
    }

    int encodedLength() {
        // Four bytes for the two algorithm bytes plus two for the signature length prefix, so a
        // 256-byte signature gives 260.
        return 4 + signature.length;
    }

    String getAlgorithm() {
        byte[] hashAndSig = new byte[] { hashAlg, sigAlg };
        return HexCodec.encode(hashAndSig);
    }
    
    byte[] getSignature() {
        // Returns the internal array itself, not a copy.
        return signature;
    }
    
    boolean verify(PublicKey publicKey, byte[] signedParams) throws GeneralSecurityException {
        // The algorithm name is the encoded two-byte pair.
        Signature sig = JsseJCE.getSignature(getAlgorithm());
        sig.initVerify(publicKey);
        sig.update(signedParams);
        return sig.verify(getSignature());
    }

    private static final String strings[] = {
        decode(""), // 0
        decode(""), // 1
    };

    private static String decode(String str) {
        char[] c = str.toCharArray();
        final int n = c.length;
        for (int i = 0; n > (i); i++) {
            switch (i % 5) {
                default:
                    c[i] ^= '9';
                break;
                case 0:
                    c[i] ^= 'I';
                break;
                case 1:
                    c[i] ^= 'g';
                break;
                case 2:
                    c[i] ^= '\"';
                break;
                case 3:
                    c[i] ^= 'e';
                break;
            }
        }
        return new String(c).intern();
    }

}
