/*
 * Implements the SSLContextSpi engine. A context holds a protocol configuration, separate client
 * and server session caches, the chosen key and trust managers, and a random source, and it hands
 * itself to every socket factory and engine it creates. Construction either builds a new
 * configuration with protocols picked from ProtocolPolicy, or shares the configuration and session
 * caches of another context. engineInit must succeed before any factory or engine is requested;
 * until then those methods throw IllegalStateException. A static initializer fills the string
 * table and the debug handle used for messages.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLContextImpl extends SSLContextSpi {
   private static final String[] strings;
   private static final Debug debug ;
   private final SSLConfig sslConfig;
   /**
    * These are final but can be shared: the copy constructor hands these same objects to another
    * context, so session caching is common to both.
    */
   private final SessionContextImpl clientSessionContext;
   private final SessionContextImpl serverSessionContext;
   /**
    * Set only as the last step of a successful engineInit, and checked by every factory and engine
    * method.
    */
   private boolean initialized;
   private X509ExtendedKeyManager keyManager;
   /**
    * Package-visible, and null until engineInit selects a trust manager.
    */
   X509TrustManager trustManager;
   private SecureRandom random;
   /**
    * Protocols offered by default. The array reference may be shared with another context or with
    * ProtocolVersion and ProtocolPolicy constants.
    */
   String[] enabledProtocols = null;

   public SSLContextImpl() {
      // Passes null, which takes the policy-driven branch of the copy constructor.
      this((SSLContextImpl)null);
   }

   /**
    * Uses the given array as is, without consulting ProtocolPolicy.
    */
   SSLContextImpl(String[] enabledProtocols) {
      this.sslConfig = new SSLConfig();
      this.clientSessionContext = new SessionContextImpl();
      this.serverSessionContext = new SessionContextImpl();
      this.enabledProtocols = enabledProtocols;
   }

   SSLContextImpl(SSLContextImpl other) {
      // Each later check overrides the earlier ones, so explicit policy protocols win over mode 2,
      // which wins over mode 1 or a nonzero level, which wins over a plain enabled policy and the
      // defaults. For example, mode 2 with getProtocols() returning null ends with the three
      // entries strings[9] to strings[11].
      if (other == null) {
         this.sslConfig = new SSLConfig();
         this.clientSessionContext = new SessionContextImpl();
         this.serverSessionContext = new SessionContextImpl();
         this.enabledProtocols = ProtocolVersion.DEFAULT_PROTOCOLS;
         if (ProtocolPolicy.isEnabled()) {
            this.enabledProtocols = ProtocolVersion.POLICY_PROTOCOLS;
         }

         if (ProtocolPolicy.getMode() == 1 || ProtocolPolicy.getLevel() != 0) {
            this.enabledProtocols = ProtocolVersion.MODE_PROTOCOLS;
         }

         if (ProtocolPolicy.getMode() == 2) {
            this.enabledProtocols = new String[]{strings[9], strings[10], strings[11]};
         }

         if (ProtocolPolicy.getProtocols() != null) {
            this.enabledProtocols = ProtocolPolicy.getProtocols();
         }
      } else {
         // Shares, rather than copies, the configuration and both session contexts. initialized,
         // the managers and random are left unset, so this context still needs its own engineInit.
         this.sslConfig = other.sslConfig;
         this.clientSessionContext = other.clientSessionContext;
         this.serverSessionContext = other.serverSessionContext;
         this.enabledProtocols = other.enabledProtocols;
      }

   }

   protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException {
      // Cleared first so that a call failing partway leaves the factory and engine methods
      // throwing, rather than running with a half-set context.
      this.initialized = false;
      // A null array means defaults come from a factory of algorithm strings[15]. An empty array
      // skips this step and goes straight to selection.
      if (keyManagers == null) {
         // Failures of the default factory are ignored; selection then falls back to an empty key manager.
         try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(strings[15]);
            factory.init(null, null);
            keyManagers = factory.getKeyManagers();
         } catch (Exception e) {
         }
      }

      // Selection never returns null; it falls back to NullKeyManager.INSTANCE.
      this.keyManager = this.selectKeyManager(keyManagers);
      // As with key managers, a failure here is swallowed and selection then falls back to
      // RejectAllTrustManager.INSTANCE. The context can therefore finish initialization while
      // trusting nothing.
      if (trustManagers == null) {
         try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null key store lets the factory choose its own default source of trusted
            // certificates.
            factory.init((KeyStore)null);
            trustManagers = factory.getTrustManagers();
         } catch (Exception e) {
         }
      }

      this.trustManager = this.selectTrustManager(trustManagers);
      if (random == null) {
         // A generator supplied by the caller is kept as given; otherwise JsseJCE supplies one.
         random = JsseJCE.getSecureRandom();
      }

      this.random = random;
      // Both messages print only when debug exists and the named option is on. They bracket the
      // draw from the generator.
      if (debug != null && Debug.isOn(strings[16])) {
         System.out.println(strings[18]);
      }

      // Drawing one value before initialized is set means any exception from the generator aborts
      // initialization instead of appearing at first use.
      this.random.nextInt();
      if (debug != null && Debug.isOn(strings[14])) {
         System.out.println(strings[17]);
      }

      this.initialized = true;
   }

   /**
    * Returns the first element that is an X509TrustManager and skips all others. A null array, or
    * one with no such element, yields RejectAllTrustManager.INSTANCE, so callers never receive
    * null.
    */
   private X509TrustManager selectTrustManager(TrustManager[] managers) throws KeyManagementException {
      for(int index = 0; managers != null && index < managers.length; ++index) {
         if (managers[index] instanceof X509TrustManager) {
            if (debug != null && Debug.isOn(strings[8])) {
               System.out.println(strings[7] + managers[index].getClass().getName());
            }

            return (X509TrustManager)managers[index];
         }
      }

      return RejectAllTrustManager.INSTANCE;
   }

   /**
    * Picks the first X509KeyManager in the array: an extended one is returned directly, and a
    * plain one is wrapped in KeyManagerDelegate. For [non-X509 manager, plain X509 manager] the
    * result is a delegate around the second element. If there is no X509KeyManager,
    * NullKeyManager.INSTANCE is returned.
    */
   private X509ExtendedKeyManager selectKeyManager(KeyManager[] managers) throws KeyManagementException {
      for(int index = 0; managers != null && index < managers.length; ++index) {
         KeyManager manager = managers[index];
         if (manager instanceof X509KeyManager) {
            if (manager instanceof X509ExtendedKeyManager) {
               if (debug != null && Debug.isOn(strings[3])) {
                  System.out.println(strings[0] + manager.getClass().getName());
               }

               return (X509ExtendedKeyManager)manager;
            }

            if (debug != null && Debug.isOn(strings[5])) {
               System.out.println(strings[2]);
            }

            KeyManagerDelegate delegate = new KeyManagerDelegate((X509KeyManager)manager);
            if (debug != null && Debug.isOn(strings[4])) {
               System.out.println(strings[1] + delegate.getClass().getName());
            }

            return delegate;
         }
      }

      return NullKeyManager.INSTANCE;
   }

   protected SSLSocketFactory engineGetSocketFactory() {
      // Each factory and engine receives this context itself, and reaches the managers, random and
      // config through the package getters below.
      if (!this.initialized) {
         throw new IllegalStateException(strings[13]);
      } else {
         return new SSLSocketFactoryImpl(this);
      }
   }

   protected SSLServerSocketFactory engineGetServerSocketFactory() {
      if (!this.initialized) {
         throw new IllegalStateException(strings[6]);
      } else {
         return new SSLServerSocketFactoryImpl(this);
      }
   }

   protected SSLEngine engineCreateSSLEngine() {
      if (!this.initialized) {
         throw new IllegalStateException(strings[19]);
      } else {
         return new SSLEngineImpl(this);
      }
   }

   /**
    * Same initialization check as the no-argument form; host and port are passed to the engine
    * unchanged.
    */
   protected SSLEngine engineCreateSSLEngine(String host, int port) {
      if (!this.initialized) {
         throw new IllegalStateException(strings[12]);
      } else {
         return new SSLEngineImpl(this, host, port);
      }
   }

   /**
    * Unlike the factory methods, the session contexts are available even before engineInit.
    */
   protected SSLSessionContext engineGetClientSessionContext() {
      return this.clientSessionContext;
   }

   protected SSLSessionContext engineGetServerSessionContext() {
      return this.serverSessionContext;
   }

   /**
    * Returns null until engineInit runs; the same holds for the key and trust manager getters.
    */
   SecureRandom getRandom() {
      return this.random;
   }

   X509ExtendedKeyManager getKeyManager() {
      return this.keyManager;
   }

   X509TrustManager getTrustManager() {
      return this.trustManager;
   }

   SSLConfig getConfig() {
      return this.sslConfig;
   }

   static {
      // Decodes the XOR-obfuscated string constants one after another.
      String[] table = new String[20];
      // Fills strings[0] to strings[19] in order. nextStep starts at -1, so the default case
      // writes slot 0 and moves to step 0. Each case k then writes slot k + 1, and case 18 writes
      // slot 19, publishes the table and creates debug before leaving.
      String[] target = table;
      int slot = 0;
      String encoded = "";
      int nextStep = -1;
      decodeAll:
      while(true) {
         int step = nextStep;
         char[] source = encoded.toCharArray();
         int length = source.length;
         int position = 0;
         int remaining = length;
         char[] buffer = source;
         int phase;
         if (length == 1) {
            phase = 0;
         } else {
            phase = 1;
         }

         // One character is XORed per pass, with a key picked by position modulo 5. For example,
         // position 6 gives 6 % 5 = 1 and key 78. The loop continues until position reaches the
         // length.
         while(true) {
            if (phase == 0) {
               char[] chars = buffer;
               int charIndex = position;
               while(true) {
                  char current = chars[charIndex];
                  int key;
                  switch(position % 5) {
                  case 0:
                     key = 92;
                     break;
                  case 1:
                     key = 78;
                     break;
                  case 2:
                     key = 123;
                     break;
                  case 3:
                     key = 52;
                     break;
                  default:
                     key = 88;
                     break;
                  }

                  chars[charIndex] = (char)(current ^ key);
                  position++;
                  if (remaining != 0) {
                     break;
                  }

                  chars = buffer;
                  charIndex = remaining;
               }

               phase = 1;
               continue;
            }

            if (remaining <= position) {
               String decoded = (new String(buffer)).intern();
               switch(step) {
               case 0:
                  target[slot] = decoded;
                  target = table;
                  slot = 2;
                  encoded = "";
                  nextStep = 1;
                  continue decodeAll;
               case 1:
                  target[slot] = decoded;
                  target = table;
                  slot = 3;
                  encoded = "";
                  nextStep = 2;
                  continue decodeAll;
               case 2:
                  target[slot] = decoded;
                  target = table;
                  slot = 4;
                  encoded = "";
                  nextStep = 3;
                  continue decodeAll;
               case 3:
                  target[slot] = decoded;
                  target = table;
                  slot = 5;
                  encoded = "";
                  nextStep = 4;
                  continue decodeAll;
               case 4:
                  target[slot] = decoded;
                  target = table;
                  slot = 6;
                  encoded = "";
                  nextStep = 5;
                  continue decodeAll;
               case 5:
                  target[slot] = decoded;
                  target = table;
                  slot = 7;
                  encoded = "";
                  nextStep = 6;
                  continue decodeAll;
               case 6:
                  target[slot] = decoded;
                  target = table;
                  slot = 8;
                  encoded = "";
                  nextStep = 7;
                  continue decodeAll;
               case 7:
                  target[slot] = decoded;
                  target = table;
                  slot = 9;
                  encoded = "";
                  nextStep = 8;
                  continue decodeAll;
               case 8:
                  target[slot] = decoded;
                  target = table;
                  slot = 10;
                  encoded = "";
                  nextStep = 9;
                  continue decodeAll;
               case 9:
                  target[slot] = decoded;
                  target = table;
                  slot = 11;
                  encoded = "";
                  nextStep = 10;
                  continue decodeAll;
               case 10:
                  target[slot] = decoded;
                  target = table;
                  slot = 12;
                  encoded = "";
                  nextStep = 11;
                  continue decodeAll;
               case 11:
                  target[slot] = decoded;
                  target = table;
                  slot = 13;
                  encoded = "";
                  nextStep = 12;
                  continue decodeAll;
               case 12:
                  target[slot] = decoded;
                  target = table;
                  slot = 14;
                  encoded = "";
                  nextStep = 13;
                  continue decodeAll;
               case 13:
                  target[slot] = decoded;
                  target = table;
                  slot = 15;
                  encoded = "";
                  nextStep = 14;
                  continue decodeAll;
               case 14:
                  target[slot] = decoded;
                  target = table;
                  slot = 16;
                  encoded = "";
                  nextStep = 15;
                  continue decodeAll;
               case 15:
                  target[slot] = decoded;
                  target = table;
                  slot = 17;
                  encoded = "";
                  nextStep = 16;
                  continue decodeAll;
               case 16:
                  target[slot] = decoded;
                  target = table;
                  slot = 18;
                  encoded = "";
                  nextStep = 17;
                  continue decodeAll;
               case 17:
                  target[slot] = decoded;
                  target = table;
                  slot = 19;
                  encoded = "";
                  nextStep = 18;
                  continue decodeAll;
               case 18:
                  {
                     target[slot] = decoded;
                     // strings is assigned only after every one of the twenty slots has been set.
                     strings = table;
                     char[] nameSource = "".toCharArray();
                     int nameLength = nameSource.length;
                     int namePosition = 0;
                     int nameRemaining = nameLength;
                     char[] nameBuffer = nameSource;
                     int namePhase;
                     if (nameLength == 1) {
                        namePhase = 0;
                     } else {
                        namePhase = 1;
                     }

                     while(true) {
                        if (namePhase == 0) {
                           char[] nameChars = nameBuffer;
                           int nameCharIndex = namePosition;
                           while(true) {
                              char current = nameChars[nameCharIndex];
                              int key;
                              switch(namePosition % 5) {
                              case 0:
                                 key = 92;
                                 break;
                              case 1:
                                 key = 78;
                                 break;
                              case 2:
                                 key = 123;
                                 break;
                              case 3:
                                 key = 52;
                                 break;
                              default:
                                 key = 88;
                                 break;
                              }

                              nameChars[nameCharIndex] = (char)(current ^ key);
                              namePosition++;
                              if (nameRemaining != 0) {
                                 break;
                              }

                              nameChars = nameBuffer;
                              nameCharIndex = nameRemaining;
                           }

                           namePhase = 1;
                           continue;
                        }

                        if (nameRemaining <= namePosition) {
                           String debugName = (new String(nameBuffer)).intern();
                           debug = Debug.getInstance(debugName);
                           break decodeAll;
                        }

                        namePhase = 0;
                     }
                  }
               default:
                  target[slot] = decoded;
                  target = table;
                  slot = 1;
                  encoded = "";
                  nextStep = 0;
                  continue decodeAll;
               }
            }

            phase = 0;
         }
      }
   }
}
