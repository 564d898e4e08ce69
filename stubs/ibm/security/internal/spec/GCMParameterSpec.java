/*
 * Stand-in for the platform's GCM parameters, which carry the additional
 * authenticated data along with the tag length and the nonce.
 */
package ibm.security.internal.spec;

import java.util.Arrays;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tagBits, byte[] iv) {
        super(tagBits, iv);
    }

    public void setAAD(byte[] aad, int offset, int length) {
        this.aad = Arrays.copyOfRange(aad, offset, offset + length);
    }

    public byte[] getAAD() {
        return aad == null ? null : aad.clone();
    }
}
