/*
 * Runs the provider's SSLSocket and SSLServerSocket over loopback TCP. acceptOne serves one
 * connection at a time on a single background thread and returns how its handshake ended. First a
 * client socket of the provider, then a SunJSSE client layered over a plain socket, reach the
 * server's key exchange, where the handshake ends. The test checks the exceptions on both ends.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class SocketTest {

    /** Accepts one socket and runs its handshake; returns how it ended. */
    private static Future<Exception> acceptOne(ExecutorService executor, SSLServerSocket listener) {
        return executor.submit(() -> {
            try (SSLSocket accepted = (SSLSocket) listener.accept()) {
                // Reading one byte starts the server handshake. A failure comes back as the
                // future's value rather than being thrown, so the test can inspect it.
                accepted.getInputStream().read();
                return null;
            } catch (Exception e) {
                return e;
            }
        });
    }

    @Test
    public void socketsRunTheHandshakeOverTcp() throws Exception {
        SSLContext context = TestSupport.context(TestSupport.keyManagers(), TestSupport.trustManagers());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 takes a free port on the loopback address. The listener is closed by
        // try-with-resources before the finally block shuts the executor down.
        try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, loopback)) {
            // the accepted sockets take the listener's settings
            listener.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_256_CBC_SHA" });
            Future<Exception> server = acceptOne(executor, listener);
            Exception client = null;
            SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(loopback, listener.getLocalPort());
            try {
                // Writing the first byte runs the client handshake, which fails at the key
                // exchange; the socket is closed either way.
                socket.getOutputStream().write(1);
            } catch (Exception e) {
                client = e;
            } finally {
                socket.close();
            }
            // The session keeps the suite the listener allowed even after the failed handshake and
            // the close.
            assertEquals("TLS_RSA_WITH_AES_256_CBC_SHA", socket.getSession().getCipherSuite());
            assertTrue(client instanceof SSLHandshakeException);
            assertTrue(client.getCause() instanceof SSLKeyException);
            // server.get() waits for the accept task, so these assertions see the finished server
            // handshake.
            assertTrue(server.get() instanceof SSLHandshakeException);
            assertTrue(server.get().getMessage().contains("handshake_failure"));

            // a JDK client socket, layered over a plain one
            server = acceptOne(executor, listener);
            SSLContext jdk = SSLContext.getInstance("TLSv1.2", "SunJSSE");
            jdk.init(null, TestSupport.trustManagers(), null);
            try (Socket plain = new Socket(loopback, listener.getLocalPort());
                    SSLSocket jdkSocket = (SSLSocket) jdk.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true)) {
                jdkSocket.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_256_CBC_SHA" });
                jdkSocket.startHandshake();
            } catch (Exception e) {
                // the alert of the server ends the JDK client's handshake
            }
            // The server's cause is thrown from RSAClientKeyExchange, as with the JDK engine in
            // HandshakeTest. The future's value serves as the failure message if the check fails.
            assertTrue(String.valueOf(server.get()), server.get().getCause() instanceof SSLKeyException);
            assertEquals(RSAClientKeyExchange.class.getName(), server.get().getCause().getStackTrace()[0].getClassName());
        } finally {
            executor.shutdownNow();
        }
    }
}
