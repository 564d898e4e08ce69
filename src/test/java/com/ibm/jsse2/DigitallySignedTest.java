/*
 * Checks the signed-data structure of handshake messages. A signature made with the JCA is
 * written, read back and verified. The table of two-byte algorithm codes behind
 * JsseJCE.getSignature is probed with mapped codes, unmapped codes and bytes the reader must
 * refuse. Writer and reader meet through HandshakeOutStream and HandshakeInput, so the test also
 * pins that encodedLength equals the number of bytes written.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

public class DigitallySignedTest {

    @Test
    public void signatureRoundTripsAndVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] params = "server key exchange parameters".getBytes(StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(params);
        byte[] signature = signer.sign();

        // Round trip: writeTo and the HandshakeInput constructor must agree on the layout, and
        // verify must pass only for the exact bytes that were signed.
        HandshakeOutStream out = new HandshakeOutStream();
        new DigitallySigned("0401", signature).writeTo(out);
        DigitallySigned read = new DigitallySigned(new HandshakeInput(out.toByteArray()));
        assertEquals("0401", read.getAlgorithm());
        assertArrayEquals(signature, read.getSignature());
        assertEquals(out.size(), read.encodedLength());
        assertTrue(read.verify(keys.getPublic(), params));
        assertFalse(read.verify(keys.getPublic(), "other parameters".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void algorithmCodesMapToTheJcaNames() throws Exception {
        assertEquals("SHA1withECDSA", JsseJCE.getSignature("0203").getAlgorithm());
        assertEquals("SHA512withDSA", JsseJCE.getSignature("0602").getAlgorithm());
        // Codes with no mapping give NoSuchAlgorithmException rather than a default signature.
        assertThrows(NoSuchAlgorithmException.class, () -> JsseJCE.getSignature("0701"));
        assertThrows(NoSuchAlgorithmException.class, () -> JsseJCE.getSignature("0400"));
        // Bytes the reader cannot parse as a whole structure must fail with SSLProtocolException,
        // not with a generic runtime exception.
        assertThrows(SSLProtocolException.class, () -> new DigitallySigned(new HandshakeInput(new byte[] { 4, 1, 0, 9, 1 })));
    }
}
