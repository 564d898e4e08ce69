/*
 * Exercises the provider's SSL contexts in five areas: the services it registers, how engineInit
 * reduces the given managers to one key manager and one trust manager, the guard against an
 * uninitialised context, the Default context's stores, and the session contexts. setStores points
 * the key and trust store properties at the test store before any test runs, and clearStores
 * removes them afterwards, so other test classes do not inherit them.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider's contexts. "Default" keeps the stores of its first creation,
 * so the javax.net.ssl properties are set for this whole class.
 */
public class ContextTest {

    /**
     * Each name also gets Password and Type variants, which are set and cleared together.
     */
    private static final String[] PROPERTIES = { "javax.net.ssl.keyStore", "javax.net.ssl.trustStore" };

    @BeforeClass
    public static void setStores() throws Exception {
        for (String property : PROPERTIES) {
            System.setProperty(property, TestSupport.storePath());
            System.setProperty(property + "Password", "changeit");
            System.setProperty(property + "Type", "PKCS12");
        }
    }

    @AfterClass
    public static void clearStores() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
            System.clearProperty(property + "Password");
            System.clearProperty(property + "Type");
        }
    }

    @Test
    public void providerServesEachRegisteredContext() throws Exception {
        Provider provider = new IBMJSSEProvider2();
        // The provider is installed only for the lookup by name at the end, and finally removes
        // it, so a failed assertion does not leave it registered.
        Security.addProvider(provider);
        try {
            Map<String, String> classes = new TreeMap<>();
            for (Provider.Service service : provider.getServices()) {
                // Every service the provider lists must be an SSLContext, and newInstance must
                // build exactly the class the service names.
                assertEquals("SSLContext", service.getType());
                assertNotNull(SSLContext.getInstance(service.getAlgorithm(), provider));
                Object spi = service.newInstance(null);
                assertEquals(service.getClassName(), spi.getClass().getName());
                classes.put(service.getAlgorithm(), spi.getClass().getSimpleName());
            }
            // TreeMap sorts by algorithm, so the expected string does not depend on registration
            // order. SSL and TLS share SSLContextImpl.
            assertEquals("{Default=DefaultSSLContext, SSL=SSLContextImpl, SSLv3=SSLv3Context, TLS=SSLContextImpl,"
                    + " TLSv1=TLSv1Context, TLSv1.1=TLSv11Context, TLSv1.2=TLSv12Context}", classes.toString());
            assertNotNull(SSLContext.getInstance("TLS", IBMJSSEProvider2.NAME));
        } finally {
            Security.removeProvider(provider.getName());
        }
        // Outside the provider, each context class is checked against the protocol list its
        // constructor passes on.
        assertArrayEquals(ProtocolVersion.DEFAULT_PROTOCOLS, new SSLContextImpl().enabledProtocols);
        assertArrayEquals(ProtocolVersion.SSLV3_PROTOCOLS, new SSLv3Context().enabledProtocols);
        assertArrayEquals(ProtocolVersion.TLSV1_PROTOCOLS, new TLSv1Context().enabledProtocols);
        assertArrayEquals(ProtocolVersion.TLSV11_PROTOCOLS, new TLSv11Context().enabledProtocols);
        assertArrayEquals(ProtocolVersion.TLSV12_PROTOCOLS, new TLSv12Context().enabledProtocols);
    }

    @Test
    public void initSelectsKeyAndTrustManagers() throws Exception {
        KeyManager[] keyManagers = TestSupport.keyManagers();
        TrustManager[] trustManagers = TestSupport.trustManagers();
        SSLContextImpl context = new SSLContextImpl();
        context.engineInit(keyManagers, trustManagers, null);
        // With extended managers, the context keeps the first element of each array as given.
        assertSame(keyManagers[0], context.getKeyManager());
        assertSame(trustManagers[0], context.getTrustManager());

        X509KeyManager plain = (X509KeyManager) keyManagers[0];
        // The proxy implements only X509KeyManager, so the context cannot use it directly and must
        // wrap it in KeyManagerDelegate, which forwards calls to the real manager.
        X509KeyManager onlyPlain = (X509KeyManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { X509KeyManager.class }, (proxy, method, arguments) -> method.invoke(plain, arguments));
        // An empty trust manager array yields the reject-all trust manager; the later calls show
        // that it fails every chain and accepts no issuers.
        context.engineInit(new KeyManager[] { onlyPlain }, new TrustManager[0], null);
        X509ExtendedKeyManager delegate = context.getKeyManager();
        assertTrue(delegate instanceof KeyManagerDelegate);
        String alias = delegate.chooseEngineServerAlias("RSA", null, null);
        // The delegate must find the store's server alias using only the plain manager's methods.
        assertEquals("server", alias);
        assertEquals(plain.getPrivateKey(alias), delegate.getPrivateKey(alias));

        X509TrustManager rejectAll = context.getTrustManager();
        assertSame(RejectAllTrustManager.INSTANCE, rejectAll);
        X509Certificate[] chain = plain.getCertificateChain(alias);
        assertThrows(CertificateException.class, () -> rejectAll.checkServerTrusted(chain, "RSA"));
        assertThrows(CertificateException.class, () -> rejectAll.checkClientTrusted(chain, "RSA"));
        assertEquals(0, rejectAll.getAcceptedIssuers().length);

        // Null arrays yield the no-key manager, which chooses no alias, and a trust manager other
        // than reject-all.
        context.engineInit(null, null, null);
        assertSame(NullKeyManager.INSTANCE, context.getKeyManager());
        assertNull(context.getKeyManager().chooseEngineServerAlias("RSA", null, null));
        assertFalse(context.getTrustManager() instanceof RejectAllTrustManager);
    }

    @Test
    public void uninitializedContextMakesNoEnginesOrFactories() {
        SSLContextImpl context = new SSLContextImpl();
        // Each creation call must throw IllegalStateException before engineInit has run.
        assertThrows(IllegalStateException.class, () -> context.engineCreateSSLEngine());
        assertThrows(IllegalStateException.class, () -> context.engineCreateSSLEngine("localhost", 443));
        assertThrows(IllegalStateException.class, () -> context.engineGetSocketFactory());
        assertThrows(IllegalStateException.class, () -> context.engineGetServerSocketFactory());
    }

    @Test
    public void defaultContextUsesTheStoresOfTheProperties() throws Exception {
        SSLContextImpl context = DefaultSSLContext.getInstance();
        X509ExtendedKeyManager keyManager = context.getKeyManager();
        // The chosen alias must have a private key, and a chain that the default trust manager
        // accepts, which shows both stores came from the properties.
        String alias = keyManager.chooseEngineServerAlias("RSA", null, null);
        assertNotNull(keyManager.getPrivateKey(alias));
        context.getTrustManager().checkServerTrusted(keyManager.getCertificateChain(alias), "RSA");
        // The Default context is already initialised and refuses a second engineInit.
        assertThrows(KeyManagementException.class, () -> context.engineInit(null, null, null));
    }

    @Test
    public void sessionContextsKeepTheirSettings() {
        SSLContextImpl context = new SSLContextImpl();
        // The client and server contexts are checked alike: set values are read back, negative
        // values are refused, and no session ids are listed.
        for (SSLSessionContext sessions : Arrays.asList(context.engineGetClientSessionContext(), context.engineGetServerSessionContext())) {
            sessions.setSessionTimeout(600);
            sessions.setSessionCacheSize(10);
            assertEquals(600, sessions.getSessionTimeout());
            assertEquals(10, sessions.getSessionCacheSize());
            assertThrows(IllegalArgumentException.class, () -> sessions.setSessionTimeout(-1));
            assertThrows(IllegalArgumentException.class, () -> sessions.setSessionCacheSize(-1));
            assertFalse(sessions.getIds().hasMoreElements());
        }
    }
}
