/*
 * An SSL context whose enabled protocols are ProtocolVersion.SSLV3_PROTOCOLS.
 */
package com.ibm.jsse2;

public final class SSLv3Context extends SSLContextImpl
{
  public SSLv3Context()
  {
    super( ProtocolVersion.SSLV3_PROTOCOLS );
  }
}
