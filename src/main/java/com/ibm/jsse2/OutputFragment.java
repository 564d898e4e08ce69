/*
 * Tracks the caller's source buffers in the range from offset to offset + length and copies from
 * them into a destination buffer. length sums what is left, and reserve copies up to a given count
 * across the sources in order, advancing their positions. compact then skips the leading sources
 * that are drained, so later calls start past them.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * Application data on its way into records: the caller's source buffers, and
 * the destination buffer the records are written into.
 */
final class OutputFragment {

    final ByteBuffer buffer;
    private final ByteBuffer[] sources;
    private int first;
    private final int end;

    OutputFragment(ByteBuffer[] sources, int offset, int length, ByteBuffer buffer) {
        this.sources = sources;
        this.first = offset;
        this.end = offset + length;
        this.buffer = buffer;
    }

    /** The bytes not yet written. */
    int length() {
        int length = 0;
        for (int i = first; i < end; i++) {
            length += sources[i].remaining();
        }
        return length;
    }

    /** Moves the next bytes of the sources into the buffer. */
    void reserve(int length) {
        // With sources holding 3 and 5 bytes, reserve(4) takes 3 from the first and 1 from the
        // second, after which compact moves first to the second.
        for (int i = first; i < end && length > 0; i++) {
            ByteBuffer source = sources[i];
            int n = Math.min(length, source.remaining());
            // The slice with its limit copies exactly n bytes without moving the source, whose
            // position is advanced on the next line instead. The destination must have room, or
            // put throws BufferOverflowException.
            buffer.put(source.slice().limit(n));
            source.position(source.position() + n);
            length -= n;
        }
    }

    /** Drops the sources that are used up. */
    void compact() {
        while (first < end && !sources[first].hasRemaining()) {
            first++;
        }
    }
}
