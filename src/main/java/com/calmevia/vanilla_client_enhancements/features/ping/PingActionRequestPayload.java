/*
 * Wraps a PingRequestPayload under its own packet type, so the same position data can travel as a
 * separate kind of request.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record PingActionRequestPayload(PingRequestPayload request) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PingActionRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.parse("mvce:ping_action"));
    /**
     * Delegates both directions to PingRequestPayload.CODEC, so the bytes are identical to that
     * payload's (a version int, then three doubles), and only the type id tells them apart.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PingActionRequestPayload> CODEC =
            StreamCodec.of(
                    (buffer, value) -> PingRequestPayload.CODEC.encode(buffer, value.request),
                    buffer -> new PingActionRequestPayload(PingRequestPayload.CODEC.decode(buffer))
            );

    public PingActionRequestPayload(Vec3 position) {
        this(new PingRequestPayload(position));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
