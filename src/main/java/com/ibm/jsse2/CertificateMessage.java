/*
 * Encodes and parses the Certificate handshake message, type 11. The array constructor keeps the
 * chain and DER-encodes each certificate up front, so getMessageLength and send both work from the
 * same bytes. The parsing constructor reads the list and passes the resulting chain through that
 * same constructor.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** The Certificate message: the sender's chain, its own certificate first. */
final class CertificateMessage extends HandshakeMessage {

    final X509Certificate[] chain;
    private final byte[][] encoded;

    CertificateMessage(X509Certificate[] chain) throws CertificateException {
        this.chain = chain;
        this.encoded = new byte[chain.length][];
        for (int i = 0; i < chain.length; i++) {
            encoded[i] = chain[i].getEncoded();
        }
    }

    CertificateMessage(HandshakeInput input) throws IOException, CertificateException {
        this(parse(input));
    }

    private static X509Certificate[] parse(HandshakeInput input) throws IOException, CertificateException {
        // The outer 3-byte length bounds the list, so certificates are read only from within it.
        HandshakeInput list = new HandshakeInput(input.readBytes(input.readInt(3)));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<X509Certificate> chain = new ArrayList<>();
        // Each entry is a 3-byte length followed by that many DER bytes; a length that runs past
        // the list throws SSLProtocolException.
        while (list.available() > 0) {
            byte[] certificate = list.readBytes(list.readInt(3));
            chain.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate)));
        }
        return chain.toArray(new X509Certificate[0]);
    }

    @Override
    int getMessageType() {
        return 11;
    }

    @Override
    int getMessageLength() {
        // Three bytes for the list length plus three for each certificate and its bytes;
        // certificates of 1000 and 800 bytes give 3 + 1003 + 803 = 1809.
        int length = 3;
        for (byte[] certificate : encoded) {
            length += 3 + certificate.length;
        }
        return length;
    }

    @Override
    void send(HandshakeOutStream s) throws IOException {
        // The list length excludes its own three bytes: 1806 in the example above.
        s.putInt(getMessageLength() - 3, 3);
        for (byte[] certificate : encoded) {
            s.putInt(certificate.length, 3);
            s.write(certificate);
        }
    }

    @Override
    void print(PrintStream s) {
        s.println("*** Certificate chain, " + chain.length + " certificate(s)");
        for (X509Certificate certificate : chain) {
            s.println("    " + certificate.getSubjectX500Principal());
        }
    }
}
