/*
 * A first-in, first-out queue of finished records: write and writeRecord both append at the tail,
 * and wrap polls from the head.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/** The engine's finished records, waiting for wrap to deliver them in order. */
final class RecordSink extends ArrayDeque<ByteBuffer> {

    private static final long serialVersionUID = 1L;

    void write(ByteBuffer record) {
        add(record);
    }

    void writeRecord(ByteBuffer record) {
        write(record);
    }
}
