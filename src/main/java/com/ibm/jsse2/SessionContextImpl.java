/*
 * Stores the timeout and cache size that callers set, rejecting only negative values. Lookups
 * always report no sessions: getSession returns null and getIds is empty.
 */
package com.ibm.jsse2;

import java.util.Collections;
import java.util.Enumeration;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The session context of an SSL context. No handshake of this provider runs to
 * a resumable session, so the cache stays empty.
 */
final class SessionContextImpl implements SSLSessionContext {

    /**
     * 86400 seconds is one day.
     */
    private int timeout = 86400;
    private int cacheSize = 20480;

    @Override
    public SSLSession getSession(byte[] sessionId) {
        return null;
    }

    @Override
    public Enumeration<byte[]> getIds() {
        return Collections.emptyEnumeration();
    }

    @Override
    public void setSessionTimeout(int seconds) {
        // Zero is accepted. A negative value is rejected before the field changes, so the old
        // value stays.
        if (seconds < 0) {
            throw new IllegalArgumentException("Session timeout must not be negative: " + seconds);
        }
        timeout = seconds;
    }

    @Override
    public int getSessionTimeout() {
        return timeout;
    }

    @Override
    public void setSessionCacheSize(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Session cache size must not be negative: " + size);
        }
        cacheSize = size;
    }

    @Override
    public int getSessionCacheSize() {
        return cacheSize;
    }
}
