/*
 * Registers, under the provider name JSSE2, a class name for each SSLContext algorithm, so that
 * the security framework can create the contexts by reflection when they are requested.
 */
package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider: registers this package's SSL contexts with the JDK's security
 * framework, and holds the settings read once from system properties:
 * <ul>
 * <li>com.ibm.jsse2.enableLegacyAliases (true/false): protocol alias names add SSLv3 and TLSv1</li>
 * <li>com.ibm.jsse2.disableSSLv3 (true/false): SSLv3 is dropped from every protocol list</li>
 * <li>com.ibm.jsse2.disabledProtocols: protocols dropped from every protocol list</li>
 * </ul>
 */
public final class IBMJSSEProvider2 extends Provider {

    private static final long serialVersionUID = 1L;

    static final String NAME = "JSSE2";

    /**
     * These are read once, when the class is loaded; a property set after that does not change
     * them.
     */
    static boolean enableLegacyAliases = Boolean.getBoolean("com.ibm.jsse2.enableLegacyAliases");
    static boolean disableSSLv3 = Boolean.getBoolean("com.ibm.jsse2.disableSSLv3");
    static String disabledProtocols = System.getProperty("com.ibm.jsse2.disabledProtocols");

    public IBMJSSEProvider2() {
        super(NAME, "1.0", "SSL/TLS provider");
        // Each entry maps "SSLContext." plus an algorithm to a class name. TLS and SSL share
        // SSLContextImpl, and ProviderExample's loop lists these same entries.
        put("SSLContext.Default", DefaultSSLContext.class.getName());
        put("SSLContext.TLS", SSLContextImpl.class.getName());
        put("SSLContext.SSL", SSLContextImpl.class.getName());
        put("SSLContext.SSLv3", SSLv3Context.class.getName());
        put("SSLContext.TLSv1", TLSv1Context.class.getName());
        put("SSLContext.TLSv1.1", TLSv11Context.class.getName());
        put("SSLContext.TLSv1.2", TLSv12Context.class.getName());
    }
}
