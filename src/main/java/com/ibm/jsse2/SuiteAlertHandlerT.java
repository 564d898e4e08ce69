package com.ibm.jsse2;

public final class SuiteAlertHandlerT extends SSLContextImpl
{
  public SuiteAlertHandlerT()
  {
    super( ProtocolVersion.VERSION_T );
  }
}
