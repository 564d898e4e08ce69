/*
 * A key manager with nothing to offer: every lookup returns null, so callers find no alias, chain
 * or key. The engine choosers are inherited from X509ExtendedKeyManager, whose defaults also
 * return null.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

/** A key manager with no keys: it chooses no alias and holds no chain or key. */
final class NullKeyManager extends X509ExtendedKeyManager {

    /**
     * One stateless instance serves every caller; the private constructor allows no other.
     */
    static final NullKeyManager INSTANCE = new NullKeyManager();

    private NullKeyManager() {
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return null;
    }
}
