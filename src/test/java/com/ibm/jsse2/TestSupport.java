/*
 * Loads the test PKCS12 store from the classpath and turns it into key and trust managers. It
 * builds the provider's SSLContext and engines, and moves records between two engines in memory.
 * handshake alternates pass calls, client to server first, until each side has an exception or ten
 * turns are done. pass wraps one engine's whole flight into a buffer and unwraps it into the
 * other, running delegated tasks between steps.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** The test key store (an RSA key for CN=localhost) and a driver for engine handshakes. */
final class TestSupport {

    /**
     * The same password opens the store and its key entry.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    private TestSupport() {
    }

    static String storePath() throws Exception {
        // Only a resource on the file system gives a path; a resource inside a jar has a URI that
        // File rejects.
        return new File(TestSupport.class.getResource("/server.p12").toURI()).getPath();
    }

    static KeyStore keyStore() throws Exception {
        // A new KeyStore is loaded on every call, so callers never share one.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestSupport.class.getResourceAsStream("/server.p12")) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static KeyManager[] keyManagers() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keyStore(), PASSWORD);
        return factory.getKeyManagers();
    }

    static TrustManager[] trustManagers() throws Exception {
        // Trust is built from the same store that holds the server key.
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(keyStore());
        return factory.getTrustManagers();
    }

    /** A "TLS" context of the provider. */
    static SSLContext context(KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception {
        // The provider instance is passed directly, so it need not be registered; a null
        // SecureRandom leaves the choice to the context.
        SSLContext context = SSLContext.getInstance("TLS", new IBMJSSEProvider2());
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    static SSLEngine engine(SSLContext context, boolean client) {
        SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(client);
        return engine;
    }

    /**
     * Runs the handshake until both sides have failed, or for ten turns;
     * returns the exceptions of the client and of the server.
     */
    static SSLException[] handshake(SSLEngine client, SSLEngine server) {
        // Index 0 holds what pass(server, client) returns and index 1 what pass(client, server)
        // returns. A direction stops being passed once its slot is filled, and the ten-turn limit
        // ends runs where an engine never fails.
        SSLException[] failures = new SSLException[2];
        for (int turn = 0; turn < 10 && (failures[0] == null || failures[1] == null); turn++) {
            if (failures[1] == null) {
                failures[1] = pass(client, server);
            }
            if (failures[0] == null) {
                failures[0] = pass(server, client);
            }
        }
        return failures;
    }

    /** Wraps all that one engine has to send and unwraps it in the other; returns the other's exception. */
    static SSLException pass(SSLEngine from, SSLEngine to) {
        // Four packet buffers leave room for a flight of several records from repeated wraps.
        ByteBuffer records = ByteBuffer.allocate(4 * from.getSession().getPacketBufferSize());
        ByteBuffer data = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
        try {
            // The do-while wraps at least once: a fresh client reports NOT_HANDSHAKING, and this
            // first wrap is what produces its ClientHello.
            do {
                runTasks(from);
                from.wrap(ByteBuffer.allocate(0), records);
                // Running tasks after the wrap lets the status checked below move past NEED_TASK.
                runTasks(from);
            } while (from.getHandshakeStatus() == HandshakeStatus.NEED_WRAP);
            records.flip();
            // Each unwrap takes records from the flight until none remain. An SSLException from
            // either engine's call ends the pass and is returned.
            while (records.hasRemaining()) {
                to.unwrap(records, data);
                runTasks(to);
            }
            return null;
        } catch (SSLException e) {
            return e;
        }
    }

    private static void runTasks(SSLEngine engine) {
        // Tasks run on the calling thread until getDelegatedTask gives null.
        for (Runnable task; (task = engine.getDelegatedTask()) != null;) {
            task.run();
        }
    }
}
