/*
 * Provides a process-wide default SSL context that initializes itself from default key and trust
 * managers and then refuses any later re-initialization. getInstance creates the first
 * DefaultSSLContext lazily, and the constructor records it in a volatile static. Every
 * construction after that passes the recorded instance to the superclass, so all of them share its
 * configuration and session contexts. The key and trust manager arrays are loaded once under
 * class-level locks and cached in static fields. A static initializer fills the string table and
 * the debug handle before any of this can run.
 */
package com.ibm.jsse2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class DefaultSSLContext extends SSLContextImpl {
   private static final String[] strings;
   private static String protocolName;
   private static String providerName;
   private static final Debug debug;
   /**
    * Set by the first constructor that completes initialization. It is volatile because the
    * constructor reads it outside the class lock.
    */
   private static volatile SSLContextImpl instance;
   /**
    * Cached default managers, filled on the first successful load and reused by every later
    * construction. A failed load leaves the field null, so the next call tries again.
    */
   private static TrustManager[] trustManagers;
   private static KeyManager[] keyManagers;

   public DefaultSSLContext() throws Exception {
      // While instance is still null, this builds a fresh SSLConfig and fresh session contexts
      // with protocols chosen by policy; once instance is set, it shares those of the first
      // instance instead.
      super(instance);

      try {
         // Calls the superclass method directly because this class's own engineInit override
         // always throws.
         super.engineInit(defaultKeyManagers(), defaultTrustManagers(), null);
      } catch (Exception e) {
         // The failure is printed only when debug exists and option strings[1] is on. It is then
         // rethrown unchanged, so instance is never set by a failed construction.
         if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(strings[2] + e);
         }

         throw e;
      }

      // Only the first successful construction is recorded; later ones stay separate objects that
      // merely share configuration and session caches with it.
      if (instance == null) {
         instance = this;
      }

   }

   /**
    * Always rejects initialization from callers, so the managers chosen at construction cannot be
    * replaced.
    */
   protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) throws KeyManagementException {
      throw new KeyManagementException(strings[3]);
   }

   /**
    * Holding the class lock means concurrent first calls build at most one context through this
    * path. The constructor stores itself in instance as a side effect, which is why the new object
    * is not kept here.
    */
   static synchronized SSLContextImpl getInstance() throws Exception {
      if (instance == null) {
         new DefaultSSLContext();
      }

      return instance;
   }

   /**
    * Loads the key store named by strings[0] and feeds it to a factory of the platform default
    * algorithm, then caches the resulting managers. Any exception from loading or init propagates
    * and nothing is cached.
    */
   private static synchronized TrustManager[] defaultTrustManagers() throws Exception {
      if (trustManagers != null) {
         return trustManagers;
      } else {
         KeyStore store = KeyStoreLoader.load(strings[0]);
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init(store);
         trustManagers = factory.getTrustManagers();
         return trustManagers;
      }
   }

   /**
    * The cache is tested by a null check, so a loader that returns null is asked again on every
    * call.
    */
   private static synchronized KeyManager[] defaultKeyManagers() throws Exception {
      if (keyManagers != null) {
         return keyManagers;
      } else {
         keyManagers = KeyManagerLoader.load();
         return keyManagers;
      }
   }

   static {
      // Decodes the XOR-obfuscated string constants one after another.
      String[] table = new String[4];
      // Fields are filled in the order protocolName, providerName, strings[0] to strings[3], then
      // debug. nextStep starts at 3, case 3 moves to 4, and case 4 sets -1, which lands in default
      // and writes slot 0. Cases 0, 1 and 2 then write slots 1, 2 and 3.
      String[] target = table;
      int slot = 0;
      String encoded = "";
      int nextStep = 3;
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

         // Each pass handles one character: it is XORed with a key chosen by its position modulo 5
         // (position 7 gives 7 % 5 = 2, so key 118). The loop repeats until position reaches the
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
                     key = 45;
                     break;
                  case 1:
                     key = 43;
                     break;
                  case 2:
                     key = 118;
                     break;
                  case 3:
                     key = 46;
                     break;
                  default:
                     key = 87;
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
                  {
                     target[slot] = decoded;
                     // The table is published to strings only after its last slot is written, just
                     // before the debug handle is created and the outer loop exits.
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
                                 key = 45;
                                 break;
                              case 1:
                                 key = 43;
                                 break;
                              case 2:
                                 key = 118;
                                 break;
                              case 3:
                                 key = 46;
                                 break;
                              default:
                                 key = 87;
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
               case 3:
                  protocolName = decoded;
                  encoded = "";
                  nextStep = 4;
                  continue decodeAll;
               case 4:
                  providerName = decoded;
                  encoded = "";
                  nextStep = -1;
                  continue decodeAll;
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
