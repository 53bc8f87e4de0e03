/*
 * Carries a PingCooldown: encoding writes the bytes that PingCooldown.encode returns, while
 * decoding parses them here field by field.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.mvce.ping.PingCooldown;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PingCooldownPayload(PingCooldown cooldown) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PingCooldownPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.parse("mvce:ping_cooldown"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PingCooldownPayload> CODEC =
            StreamCodec.of((buffer, value) -> buffer.writeBytes(value.cooldown.encode()), buffer -> {
                // The layout read is an int that must be 1, then revision, duration and remaining
                // as longs, then a string of at most 256 characters.
                if (buffer.readInt() != 1) {
                    throw new IllegalArgumentException("Unsupported ping cooldown protocol");
                }
                // The locals fix the read order, since the PingCooldown constructor takes the
                // string before duration and remaining.
                long revision = buffer.readLong();
                long duration = buffer.readLong();
                long remaining = buffer.readLong();
                return new PingCooldownPayload(new PingCooldown(
                        revision, buffer.readUtf(256), duration, remaining));
            });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
