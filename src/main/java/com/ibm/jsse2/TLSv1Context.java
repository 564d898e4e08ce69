/*
 * Final SSLContextImpl subclass whose no-argument constructor only passes
 * ProtocolVersion.TLSV1_PROTOCOLS to the superclass constructor.
 */
package com.ibm.jsse2;

public final class TLSv1Context extends SSLContextImpl
{
  public TLSv1Context()
  {
    super( ProtocolVersion.TLSV1_PROTOCOLS );
  }
}
