/*
 * Final SSLContextImpl subclass whose no-argument constructor only passes
 * ProtocolVersion.TLSV11_PROTOCOLS to the superclass constructor.
 */
package com.ibm.jsse2;

public final class TLSv11Context extends SSLContextImpl
{
  public TLSv11Context()
  {
    super( ProtocolVersion.TLSV11_PROTOCOLS );
  }
}
