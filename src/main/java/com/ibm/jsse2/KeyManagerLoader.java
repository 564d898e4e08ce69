/*
 * Builds the default key managers from the key store that the javax.net.ssl.keyStore properties
 * name, or returns an empty array when none is named.
 */
package com.ibm.jsse2;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/** Loads the default key managers from the javax.net.ssl.keyStore properties. */
final class KeyManagerLoader {

    private static final String KEY_STORE = "javax.net.ssl.keyStore";

    private KeyManagerLoader() {
    }

    /** The key managers of the named key store; none where no store is named. */
    static KeyManager[] load() throws Exception {
        KeyStore store = KeyStoreLoader.loadStore(KEY_STORE);
        if (store == null) {
            return new KeyManager[0];
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store's password, from javax.net.ssl.keyStorePassword, is also used here to unlock
        // its keys.
        factory.init(store, KeyStoreLoader.password(KEY_STORE));
        return factory.getKeyManagers();
    }
}
