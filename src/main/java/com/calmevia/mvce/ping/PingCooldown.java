/*
 * Holds an immutable cooldown snapshot and serializes it into a compact big-endian byte form: a
 * version int, three longs, a varint length, then the UTF-8 dimension bytes.
 */
package com.calmevia.mvce.ping;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public record PingCooldown(
        long revision,
        String dimension,
        long durationMillis,
        long remainingMillis
) {
    /**
     * Requires a positive revision, a dimension of 1 to 256 chars, and a remaining time within [0,
     * durationMillis].
     */
    public PingCooldown {
        if (revision <= 0L || dimension == null || dimension.isEmpty()
                || dimension.length() > 256
                || durationMillis < 0L || remainingMillis < 0L
                || remainingMillis > durationMillis) {
            throw new IllegalArgumentException("Invalid ping cooldown");
        }
    }

    public byte[] encode() {
        byte[] dimensionBytes = dimension.getBytes(StandardCharsets.UTF_8);
        // 33 covers the 28 bytes of the int and three longs plus up to five varint bytes, so the
        // buffer is usually larger than needed.
        ByteBuffer buffer = ByteBuffer.allocate(33 + dimensionBytes.length);
        buffer.putInt(1)
                .putLong(revision)
                .putLong(durationMillis)
                .putLong(remainingMillis);
        // Dimension length as a 7-bit varint.
        int remaining = dimensionBytes.length;
        // Length 300 writes 0xAC (low seven bits 44 with the continuation bit) and then 0x02.
        while ((remaining & ~0x7f) != 0) {
            buffer.put((byte) ((remaining & 0x7f) | 0x80));
            remaining >>>= 7;
        }
        buffer.put((byte) remaining).put(dimensionBytes);
        // Trims the unused tail of the worst-case buffer.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}
