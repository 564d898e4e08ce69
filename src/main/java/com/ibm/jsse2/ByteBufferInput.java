/*
 * Lets stream-based parsing read straight from a ByteBuffer, advancing the buffer's position as
 * bytes are read so that the owner sees only what is left.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;

/** An input stream that consumes a buffer. */
final class ByteBufferInput extends InputStream {

    private final ByteBuffer buffer;

    ByteBufferInput(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public int read() {
        // Masks to 0..255, so a byte such as 0xff is not mistaken for the -1 end marker.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) {
        // A zero-length request returns 0 even at the end, as InputStream requires.
        if (length == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        int n = Math.min(length, buffer.remaining());
        buffer.get(bytes, offset, n);
        return n;
    }
}
