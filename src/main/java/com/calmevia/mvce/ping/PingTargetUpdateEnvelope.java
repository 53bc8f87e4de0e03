/*
 * Prefixes a ping update envelope with its target item id: a version int, an unsigned-short id
 * length, the ASCII id, then the bytes from PingUpdateEnvelope.encode.
 */
package com.calmevia.mvce.ping;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class PingTargetUpdateEnvelope {
    private PingTargetUpdateEnvelope() {}

    public static byte[] encode(long revision, boolean cancelled,
                                String itemId, byte[] legacyPing) {
        PingTargetRequest.validateItemId(itemId);
        byte[] item = itemId.getBytes(StandardCharsets.US_ASCII);
        byte[] update = PingUpdateEnvelope.encode(revision, cancelled, legacyPing);
        // 6 is the 4-byte version plus the 2-byte length. The id is at most 256 bytes, so it fits
        // in the short.
        return ByteBuffer.allocate(6 + item.length + update.length)
                .putInt(PingTargetRequest.VERSION)
                .putShort((short) item.length)
                .put(item)
                .put(update)
                .array();
    }
}
