/*
 * Exercises the provider end to end. It installs the provider, creates each SSLContext the
 * provider registers, then uses the "Default" context twice. The first run drives a client
 * SSLEngine and a server SSLEngine by hand through in-memory buffers. The second lets a client
 * SSLSocket and a server SSLSocket shake hands over loopback on two threads. Handshake failures
 * are caught and printed rather than thrown, so both runs always complete.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import com.ibm.jsse2.IBMJSSEProvider2;

/**
 * Adds the provider, gets and inits each SSL context it registers, then runs
 * a handshake between two engines, and one between two sockets, of the
 * "Default" context. Run it against the built classes with the javax.net.ssl
 * key and trust store properties set; see the README.
 */
public class ProviderExample {

    public static void main(String[] args) throws Exception {
        // This must come before any provider class is used, because Debug reads the property only
        // once, when it is first loaded.
        System.setProperty("javax.net.debug", "handshake");
        Provider provider = new IBMJSSEProvider2();
        Security.addProvider(provider);
        for (Provider.Service service : provider.getServices()) {
            if (service.getType().equals("SSLContext")) {
                SSLContext context = SSLContext.getInstance(service.getAlgorithm(), provider);
                if (!service.getAlgorithm().equals("Default")) {
                    // Null key managers, trust managers and random let the context pick its
                    // defaults; the Default context is left as the provider creates it.
                    context.init(null, null, null);
                }
                System.out.println(service.getAlgorithm() + " -> " + service.getClassName());
            }
        }
        SSLContext context = SSLContext.getInstance("Default", provider);

        System.out.println("\nEngines:");
        SSLEngine client = context.createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        SSLEngine server = context.createSSLEngine();
        // Alternates the two directions, client to server and then back, and stops at the first
        // pass whose unwrap throws; the && skips the second pass once the first fails.
        while (pass(client, server, "server") && pass(server, client, "client")) {
        }
        // the alert of the side that failed ends the other side's handshake
        pass(client, server, "server");
        pass(server, client, "client");

        System.out.println("\nSockets:");
        // Port 0 picks a free port, and a backlog of one suffices for the single connection
        // accepted below.
        try (ServerSocket listener = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread accepting = new Thread(() -> {
                // Runs on its own thread because accept blocks until the client socket below
                // connects.
                try (SSLSocket accepted = (SSLSocket) listener.accept()) {
                    accepted.startHandshake();
                } catch (IOException e) {
                    System.out.println("The server socket's handshake ended: " + e + ", caused by " + e.getCause());
                }
            });
            accepting.start();
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(listener.getInetAddress(), listener.getLocalPort())) {
                socket.startHandshake();
            } catch (IOException e) {
                System.out.println("The client socket's handshake ended: " + e + ", caused by " + e.getCause());
            }
            // Waits for the server side to finish before the try block closes the listener.
            accepting.join();
        }
    }

    /** Wraps what one engine has to send and unwraps it in the other; false where that one fails. */
    private static boolean pass(SSLEngine from, SSLEngine to, String name) throws SSLException {
        // One packet buffer collects the whole flight; wrap keeps producing handshake records from
        // an empty source while the engine still needs to wrap.
        ByteBuffer records = ByteBuffer.allocate(from.getSession().getPacketBufferSize());
        do {
            from.wrap(ByteBuffer.allocate(0), records);
        } while (from.getHandshakeStatus() == HandshakeStatus.NEED_WRAP);
        // Switches the buffer from writing to reading, so unwrap sees exactly the bytes that were
        // wrapped.
        records.flip();
        ByteBuffer data = ByteBuffer.allocate(to.getSession().getApplicationBufferSize());
        try {
            // Feeds records to the peer until every wrapped byte has been unwrapped.
            while (records.hasRemaining()) {
                to.unwrap(records, data);
            }
            return true;
        } catch (SSLException e) {
            System.out.println("The " + name + " engine's handshake ended: " + e + ", caused by " + e.getCause());
            return false;
        }
    }
}
