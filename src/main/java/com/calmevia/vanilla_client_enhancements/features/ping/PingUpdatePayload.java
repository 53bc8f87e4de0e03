/*
 * Network payload for a ping update: a revision, a cancelled flag and the broadcast ping, preceded
 * by a protocol version int of 1. Decoding throws IllegalArgumentException on any other version,
 * or on a revision of zero or below, before reading the remaining fields.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PingUpdatePayload(long revision, boolean cancelled, PingBroadcastPayload ping)
        implements CustomPacketPayload {
    public static final Type<PingUpdatePayload> TYPE = new Type<>(
            Identifier.parse("mvce:ping_update")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PingUpdatePayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                // Encoder and decoder must agree on this version and on the field order that
                // follows it.
                buffer.writeInt(1);
                buffer.writeLong(payload.revision);
                buffer.writeBoolean(payload.cancelled);
                PingBroadcastPayload.CODEC.encode(buffer, payload.ping);
            }, buffer -> {
                if (buffer.readInt() != 1) {
                    throw new IllegalArgumentException("Unsupported ping update protocol");
                }
                var revision = buffer.readLong();
                // Only the decoder checks the revision; the encoder writes the value as given.
                if (revision <= 0) throw new IllegalArgumentException("Invalid ping revision");
                // Java evaluates arguments left to right, so the flag is read before the ping,
                // matching the write order.
                return new PingUpdatePayload(revision, buffer.readBoolean(),
                        PingBroadcastPayload.CODEC.decode(buffer));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
