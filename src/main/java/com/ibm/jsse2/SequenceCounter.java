/*
 * Holds a count that next raises by one and current renders as eight bytes, highest first: a value
 * of 258 gives 0,0,0,0,0,0,1,2.
 */
package com.ibm.jsse2;

/** A record sequence number: eight bytes, big-endian, counting from zero. */
final class SequenceCounter {

    private long value;

    byte[] current() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >>> (56 - 8 * i));
        }
        return bytes;
    }

    void next() {
        value++;
    }
}
