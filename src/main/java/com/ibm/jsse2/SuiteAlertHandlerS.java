package com.ibm.jsse2;

public final class SuiteAlertHandlerS extends SSLContextImpl
{
  public SuiteAlertHandlerS()
  {
    super( ProtocolVersion.VERSION_S );
  }
}
