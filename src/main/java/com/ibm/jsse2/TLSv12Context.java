/*
 * Final SSLContextImpl subclass whose no-argument constructor only passes
 * ProtocolVersion.TLSV12_PROTOCOLS to the superclass constructor.
 */
package com.ibm.jsse2;

public final class TLSv12Context extends SSLContextImpl
{
  public TLSv12Context()
  {
    super( ProtocolVersion.TLSV12_PROTOCOLS );
  }
}
