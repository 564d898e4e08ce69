/*
 * Wraps a key manager that knows only the socket-based methods, so it can serve where an
 * X509ExtendedKeyManager is required. Every call passes straight through. The engine variants
 * reuse the socket choosers with a null socket, so the wrapped manager must accept a null socket.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Gives a plain X509KeyManager the extended form; the engine variants choose
 * as the socket ones do, without a socket.
 */
final class KeyManagerDelegate extends X509ExtendedKeyManager {

    private final X509KeyManager keyManager;

    KeyManagerDelegate(X509KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return keyManager.chooseClientAlias(keyTypes, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        // An engine has no socket, so the wrapped manager chooses without connection details, and
        // the engine itself is not passed on.
        return keyManager.chooseClientAlias(keyTypes, issuers, null);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        // As on the client side, the choice cannot depend on the engine's peer.
        return keyManager.chooseServerAlias(keyType, issuers, null);
    }
}
