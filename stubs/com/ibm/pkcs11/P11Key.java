/*
 * Stand-in for a key held on a PKCS#11 token. Hardware keys are not part of
 * this build: nothing here creates one, so only the type and its release
 * method are declared.
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

    /** Removes the key's object from the token. */
    public abstract void rm();
}
