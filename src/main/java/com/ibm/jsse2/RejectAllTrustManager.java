package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that rejects every certificate chain and accepts no issuers.
 */
final class RejectAllTrustManager implements X509TrustManager {
    final static X509TrustManager INSTANCE = new RejectAllTrustManager();

    private RejectAllTrustManager() {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Fail on any call.
        throw new CertificateException(strings[0]);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Fail on any call.
        throw new CertificateException(strings[1]);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are trusted
        return new X509Certificate[0];
    }

    private static final String strings[] = {
        decode(""), // 0
        decode(""), // 1
    };

    private static String decode(String str) {
        char[] c = str.toCharArray();
        final int n = c.length;
        for (int i = 0; n > (i); i++) {
            switch (i % 5) {
                default:
                    c[i] ^= 'A';
                break;
                case 0:
                    c[i] ^= '\u000b';
                break;
                case 1:
                    c[i] ^= '\u001f';
                break;
                case 2:
                    c[i] ^= '\"';
                break;
                case 3:
                    c[i] ^= 'Z';
                break;
            }
        }
        return new String(c).intern();
    }

}
