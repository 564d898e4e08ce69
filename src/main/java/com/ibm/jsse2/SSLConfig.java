package com.ibm.jsse2;

/** The configuration an SSL context and the contexts derived from it share. */
final class SSLConfig {
}
