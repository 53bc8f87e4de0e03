/*
 * Wraps a ping payload with version 1, a positive revision and a cancel flag byte.
 */
package com.calmevia.mvce.ping;

import java.nio.ByteBuffer;

public final class PingUpdateEnvelope {
    private PingUpdateEnvelope() {}

    public static byte[] encode(long revision, boolean cancelled, byte[] legacyPing) {
        if (revision <= 0) throw new IllegalArgumentException("Invalid ping revision");
        // 13 header bytes (4 version, 8 revision, 1 flag), followed by the payload copied as
        // given.
        return ByteBuffer.allocate(13 + legacyPing.length)
                .putInt(1)
                .putLong(revision)
                .put((byte) (cancelled ? 1 : 0))
                .put(legacyPing)
                .array();
    }
}
