/*
 * Sends a ping update together with an item id on the mvce:ping_target_update channel. The encoder
 * writes the VERSION int, the id's ASCII byte count as a short, the id bytes, then the nested
 * PingUpdatePayload. The decoder reads the same fields in the same order and rejects anything that
 * does not match.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.mvce.ping.PingTargetRequest;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PingTargetUpdatePayload(PingUpdatePayload update, String itemId)
        implements CustomPacketPayload {
    public static final Type<PingTargetUpdatePayload> TYPE = new Type<>(
            Identifier.parse("mvce:ping_target_update")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PingTargetUpdatePayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                // Validating before writing keeps an id that the decoder would refuse from ever
                // being sent.
                PingTargetRequest.validateItemId(payload.itemId);
                var item = payload.itemId.getBytes(StandardCharsets.US_ASCII);
                buffer.writeInt(PingTargetRequest.VERSION)
                        .writeShort(item.length)
                        .writeBytes(item);
                PingUpdatePayload.CODEC.encode(buffer, payload.update);
            }, buffer -> {
                if (buffer.readInt() != PingTargetRequest.VERSION) throw new IllegalArgumentException("Unsupported ping target update");
                var itemSize = buffer.readUnsignedShort();
                // The length is bounded by MAX_ITEM_ID_BYTES and by the bytes left, so a bad
                // prefix fails here rather than partway through a read.
                if (itemSize > PingTargetRequest.MAX_ITEM_ID_BYTES || itemSize > buffer.readableBytes()) {
                    throw new IllegalArgumentException("Invalid ping item size");
                }
                var itemId = buffer.readCharSequence(itemSize, StandardCharsets.US_ASCII)
                        .toString();
                // The length check does not cover the characters themselves, so the decoded id is
                // validated again.
                PingTargetRequest.validateItemId(itemId);
                var update = PingUpdatePayload.CODEC.decode(buffer);
                // Trailing bytes after the nested update mean a malformed packet, so they are
                // rejected.
                if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected ping target data");
                return new PingTargetUpdatePayload(update, itemId);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
