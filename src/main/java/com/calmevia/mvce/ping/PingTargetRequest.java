/*
 * Carries a finite target position and an optional item id, validated in the constructor. It is
 * encoded big-endian as a version int, three doubles, an unsigned-short length and the ASCII id
 * bytes. decode checks the total size, the version and the exact length before building the
 * record, so the constructor validates decoded values again.
 */
package com.calmevia.mvce.ping;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public record PingTargetRequest(
        double x,
        double y,
        double z,
        String itemId
) {
    public static final int VERSION = 1;
    public static final int MAX_ITEM_ID_BYTES = 256;
    /**
     * 4 version bytes, 24 coordinate bytes and 2 length bytes, with an empty item id.
     */
    public static final int MIN_BYTES = 30;
    public static final int MAX_BYTES = MIN_BYTES + MAX_ITEM_ID_BYTES;
    /**
     * Lowercase namespace and path separated by one colon. Only the path may contain slashes.
     */
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public PingTargetRequest {
        // NaN and both infinities are rejected.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            throw new IllegalArgumentException("Invalid ping position");
        }
        validateItemId(itemId);
    }

    public byte[] encode() {
        // The pattern admits only ASCII characters, so each char becomes exactly one byte.
        byte[] itemBytes = itemId.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(MIN_BYTES + itemBytes.length)
                .putInt(VERSION)
                .putDouble(x)
                .putDouble(y)
                .putDouble(z)
                .putShort((short) itemBytes.length)
                .put(itemBytes)
                .array();
    }

    public static PingTargetRequest decode(byte[] bytes) {
        // The size bounds ensure the fixed header can be read without running out of bytes.
        if (bytes.length < MIN_BYTES || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid ping target size");
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        if (buffer.getInt() != VERSION) {
            throw new IllegalArgumentException("Unsupported ping target version");
        }
        double x = buffer.getDouble();
        double y = buffer.getDouble();
        double z = buffer.getDouble();
        // Read as unsigned, so a length field of 0xFFFF becomes 65535 rather than -1 and fails the
        // next check.
        int itemBytes = Short.toUnsignedInt(buffer.getShort());
        // Both trailing bytes and a short payload are rejected.
        if (itemBytes != buffer.remaining()) {
            throw new IllegalArgumentException("Invalid ping item size");
        }
        byte[] item = new byte[itemBytes];
        buffer.get(item);
        return new PingTargetRequest(
                x, y, z, new String(item, StandardCharsets.US_ASCII));
    }

    public static void validateItemId(String itemId) {
        // An empty id passes, because && binds tighter than ||, so the pattern is checked only for
        // non-empty ids.
        if (itemId == null || itemId.length() > MAX_ITEM_ID_BYTES
                || !itemId.isEmpty() && !ITEM_ID.matcher(itemId).matches()) {
            throw new IllegalArgumentException("Invalid ping item identifier");
        }
    }
}
