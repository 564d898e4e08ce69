package com.ibm.jsse2;

public final class SuiteAlertHandlerQ extends SSLContextImpl
{
  public SuiteAlertHandlerQ()
  {
    super( ProtocolVersion.VERSION_Q );
  }
}
