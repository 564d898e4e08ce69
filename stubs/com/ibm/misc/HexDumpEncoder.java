/*
 * Stand-in for the platform's hex dump encoder, which this provider uses for
 * its debug output. Writes the usual dump: offset, sixteen bytes in hex, and
 * the printable characters.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public String encode(byte[] bytes) {
        return dump(bytes);
    }

    public void encodeBuffer(byte[] bytes, OutputStream out) throws IOException {
        out.write(dump(bytes).getBytes(StandardCharsets.US_ASCII));
    }

    /** Dumps the remaining bytes of the buffer, consuming them. */
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        encodeBuffer(bytes, out);
    }

    private static String dump(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16) {
            StringBuilder chars = new StringBuilder();
            text.append(String.format("%04X: ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    int c = bytes[i] & 0xff;
                    text.append(String.format("%02X ", c));
                    chars.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
                } else {
                    text.append("   ");
                }
            }
            text.append(' ').append(chars).append('\n');
        }
        return text.toString();
    }
}
