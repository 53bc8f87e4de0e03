/*
 * Carries a pinged world position as three doubles, prefixed by a protocol version that
 * PingBroadcastPayload and PingActionRequestPayload also depend on.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.NonNull;

public record PingRequestPayload(double x, double y, double z) implements CustomPacketPayload {
    /**
     * Written first, both here and by PingBroadcastPayload; any other value makes decoding of
     * either payload throw.
     */
    public static final int PROTOCOL_VERSION = 2;
    public static final CustomPacketPayload.Type<PingRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("mvce", "ping"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PingRequestPayload> CODEC =
            StreamCodec.of((buffer, payload) -> payload.write(buffer), PingRequestPayload::read);

    public PingRequestPayload(Vec3 position) {
        this(position.x, position.y, position.z);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(PROTOCOL_VERSION);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
    }

    private static PingRequestPayload read(RegistryFriendlyByteBuf buffer) {
        int version = buffer.readInt();
        // Checking the version before the doubles means a mismatched layout fails with an
        // exception instead of being read as coordinates.
        if (version != PROTOCOL_VERSION) {
            throw new IllegalArgumentException("Unsupported ping protocol version: " + version);
        }
        return new PingRequestPayload(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Override
    public CustomPacketPayload.@NonNull Type<PingRequestPayload> type() {
        return TYPE;
    }
}
