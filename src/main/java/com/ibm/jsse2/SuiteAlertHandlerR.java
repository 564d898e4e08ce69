package com.ibm.jsse2;

public final class SuiteAlertHandlerR extends SSLContextImpl
{
  public SuiteAlertHandlerR()
  {
    super( ProtocolVersion.VERSION_R );
  }
}
