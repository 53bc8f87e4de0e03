/*
 * Carries a PingTargetRequest on the mvce:ping_target_action channel as its own encoded bytes,
 * with no length prefix or version of its own; decoding hands those bytes back to
 * PingTargetRequest.decode.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.mvce.ping.PingTargetRequest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PingTargetRequestPayload(PingTargetRequest request) implements CustomPacketPayload {
    public static final Type<PingTargetRequestPayload> TYPE = new Type<>(
            Identifier.parse("mvce:ping_target_action")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PingTargetRequestPayload> CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeBytes(payload.request.encode()), buffer -> {
                // Every remaining readable byte is taken as the request, so it must be the
                // payload's only content; sizes outside MIN_BYTES to MAX_BYTES are refused before
                // any array is allocated.
                var readable = buffer.readableBytes();
                if (readable < PingTargetRequest.MIN_BYTES || readable > PingTargetRequest.MAX_BYTES) {
                    throw new IllegalArgumentException("Invalid ping target size");
                }
                var bytes = new byte[readable];
                buffer.readBytes(bytes);
                return new PingTargetRequestPayload(PingTargetRequest.decode(bytes));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
