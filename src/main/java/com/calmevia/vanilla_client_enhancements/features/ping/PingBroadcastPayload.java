/*
 * Carries one ping with its sender, dimension, position, colour and duration, serialized field by
 * field behind the shared protocol version. write and read must list the fields in the same order.
 * read relies on Java evaluating constructor arguments left to right, which matches the write
 * order. The version constant lives in PingRequestPayload, so both formats change together.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;

public record PingBroadcastPayload(
    UUID senderId,
    String senderName,
    String dimension,
    double x,
    double y,
    double z,
    int colorRgb,
    int durationMillis
) implements CustomPacketPayload {
    /**
     * Limits passed to writeUtf and readUtf; a longer name or dimension makes encoding or decoding
     * fail instead of being cut.
     */
    private static final int MAX_PLAYER_NAME_LENGTH = 16;
    private static final int MAX_DIMENSION_LENGTH = 128;
    public static final CustomPacketPayload.Type<PingBroadcastPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("mvce", "ping"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PingBroadcastPayload> CODEC =
            StreamCodec.of((buffer, payload) -> payload.write(buffer), PingBroadcastPayload::read);

    public Vec3 position() {
        // Builds a new Vec3 from the stored doubles on each call.
        return new Vec3(x, y, z);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(PingRequestPayload.PROTOCOL_VERSION);
        buffer.writeUUID(senderId);
        buffer.writeUtf(senderName, MAX_PLAYER_NAME_LENGTH);
        buffer.writeUtf(dimension, MAX_DIMENSION_LENGTH);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeInt(colorRgb);
        buffer.writeInt(durationMillis);
    }

    private static PingBroadcastPayload read(RegistryFriendlyByteBuf buffer) {
        int version = buffer.readInt();
        // A mismatched version throws before any field is read.
        if (version != PingRequestPayload.PROTOCOL_VERSION) {
            throw new IllegalArgumentException("Unsupported ping protocol version: " + version);
        }
        return new PingBroadcastPayload(
                buffer.readUUID(), buffer.readUtf(MAX_PLAYER_NAME_LENGTH),
                buffer.readUtf(MAX_DIMENSION_LENGTH), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readInt(), buffer.readInt()
        );
    }

    @Override
    public CustomPacketPayload.@NonNull Type<PingBroadcastPayload> type() {
        return TYPE;
    }
}
