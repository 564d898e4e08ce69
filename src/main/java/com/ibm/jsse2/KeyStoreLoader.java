/*
 * Opens a key store file named by a system property, taking its type and password from the same
 * property name with Type and Password appended. KeyManagerLoader uses it for the key store, and
 * load uses it for the trust store.
 */
package com.ibm.jsse2;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/** Loads the key stores that the javax.net.ssl properties name. */
final class KeyStoreLoader {

    private KeyStoreLoader() {
    }

    /**
     * The store for the default trust: javax.net.ssl.trustStore, with its
     * Type and Password; null where none is named, for the JDK's own trust.
     */
    static KeyStore load(String name) throws Exception {
        return loadStore("javax.net.ssl.trustStore");
    }

    /** The store the property names, of the type and with the password of the properties beside it; else null. */
    static KeyStore loadStore(String property) throws Exception {
        String file = System.getProperty(property);
        // An empty value counts as unset, so no file open is attempted.
        if (file == null || file.isEmpty()) {
            return null;
        }
        // For javax.net.ssl.keyStore this reads javax.net.ssl.keyStoreType, falling back to the
        // JDK's default store type.
        KeyStore store = KeyStore.getInstance(System.getProperty(property + "Type", KeyStore.getDefaultType()));
        // The stream is closed even when load throws, for example on a wrong password or a corrupt
        // file.
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password(property));
        }
        return store;
    }

    static char[] password(String property) {
        String password = System.getProperty(property + "Password");
        return password == null ? null : password.toCharArray();
    }
}
