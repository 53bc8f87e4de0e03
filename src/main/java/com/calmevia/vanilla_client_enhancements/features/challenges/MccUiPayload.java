/*
 * Wraps one raw byte array as a custom packet payload on the mcc:ui channel. The codec writes the
 * bytes as they are and, on reading, takes every readable byte from the buffer, so there is no
 * length prefix. Both the codec and the constructor reject empty arrays and arrays larger than
 * 30,000 bytes.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Raw binary envelope for MCC UI messages on the mcc:ui channel. */
record MccUiPayload(byte[] bytes) implements CustomPacketPayload {
    static final int MAX_PACKET_BYTES = 30_000;
    static final Type<MccUiPayload> TYPE =
        new Type<>(Identifier.fromNamespaceAndPath("mcc", "ui"));
    // The length cap is checked before the buffer is allocated.
    static final StreamCodec<RegistryFriendlyByteBuf, MccUiPayload> CODEC = StreamCodec.of(
        (output, payload) -> output.writeBytes(payload.bytes),
        input -> {
            // The whole remaining buffer is the message, so the length check covers the entire
            // packet body.
            int length = input.readableBytes();
            if (length <= 0 || length > MAX_PACKET_BYTES) {
                throw new IllegalArgumentException("Invalid MCC UI payload length: " + length);
            }
            byte[] bytes = new byte[length];
            input.readBytes(bytes);
            return new MccUiPayload(bytes);
        }
    );

    MccUiPayload {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("Invalid MCC UI payload");
        }
        // Cloning means later changes to the caller's array do not alter the stored payload.
        bytes = bytes.clone();
    }

    @Override
    public Type<MccUiPayload> type() {
        return TYPE;
    }
}
