/*
 * Round-trips the client's ping payload codecs through RegistryFriendlyByteBuf byte arrays.
 * Envelopes and cooldowns built by the shared protocol classes must decode to the same values on
 * the client side. Tampered bytes, extra trailing bytes, over-long names and item ids without a
 * namespace must throw IllegalArgumentException.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calmevia.mvce.ping.PingCooldown;
import com.calmevia.mvce.ping.PingTargetRequest;
import com.calmevia.mvce.ping.PingTargetUpdateEnvelope;
import com.calmevia.mvce.ping.PingUpdateEnvelope;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

/** The client's codecs against the protocol's own encoders, as a server plugin sends them. */
class PingPayloadCodecTest {
    /**
     * One fixed broadcast reused by every test; its sender id is random, but equality holds within
     * one run.
     */
    private static final PingBroadcastPayload PING = new PingBroadcastPayload(UUID.randomUUID(), "Steve",
            "minecraft:overworld", 1.5, 64, -3.25, 0x33CC99, 10_000);

    /**
     * Encodes into an empty buffer and returns exactly the bytes written.
     */
    private static <T> byte[] encode(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buffer = RegistryFriendlyByteBuf.empty();
        codec.encode(buffer, value);
        return buffer.toBytes();
    }

    private static <T> T decode(StreamCodec<RegistryFriendlyByteBuf, T> codec, byte[] bytes) {
        return codec.decode(RegistryFriendlyByteBuf.of(bytes));
    }

    @Test
    void broadcastsKeepTheirLimitsAndProtocolVersion() {
        assertEquals(PING, decode(PingBroadcastPayload.CODEC, encode(PingBroadcastPayload.CODEC, PING)));
        // A 17-character sender name fails on encode, while the five-character "Steve" passes.
        assertThrows(IllegalArgumentException.class, () -> encode(PingBroadcastPayload.CODEC,
                new PingBroadcastPayload(PING.senderId(), "S".repeat(17), "minecraft:overworld", 0, 0, 0, 0, 1)));
        byte[] bytes = encode(PingBroadcastPayload.CODEC, PING);
        // Changing byte 3 of valid bytes makes decode throw; the request at 379 is checked the
        // same way.
        bytes[3] = 1;
        assertThrows(IllegalArgumentException.class, () -> decode(PingBroadcastPayload.CODEC, bytes));
        byte[] request = encode(PingRequestPayload.CODEC, new PingRequestPayload(1, 2, 3));
        request[3] = 3;
        assertThrows(IllegalArgumentException.class, () -> decode(PingRequestPayload.CODEC, request));
    }

    @Test
    void serverEnvelopesDecodeAsUpdatesAndRejectWhatDoesNotFit() {
        byte[] ping = encode(PingBroadcastPayload.CODEC, PING);
        // The envelope wraps the encoded broadcast with revision 4 and a flag, and decodes to the
        // matching update payload.
        assertEquals(new PingUpdatePayload(4, true, PING),
                decode(PingUpdatePayload.CODEC, PingUpdateEnvelope.encode(4, true, ping)));
        byte[] target = PingTargetUpdateEnvelope.encode(5, false, "minecraft:emerald", ping);
        assertEquals(new PingTargetUpdatePayload(new PingUpdatePayload(5, false, PING), "minecraft:emerald"),
                decode(PingTargetUpdatePayload.CODEC, target));
        assertThrows(IllegalArgumentException.class,
                () -> decode(PingTargetUpdatePayload.CODEC, Arrays.copyOf(target, target.length + 1)));
        byte[] revisionZero = PingUpdateEnvelope.encode(1, false, ping);
        // Zeroing byte 11 of an envelope that was valid makes decode throw.
        revisionZero[11] = 0;
        assertThrows(IllegalArgumentException.class, () -> decode(PingUpdatePayload.CODEC, revisionZero));
        // "Emerald" has no namespace, so encoding fails before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> encode(PingTargetUpdatePayload.CODEC,
                new PingTargetUpdatePayload(new PingUpdatePayload(5, false, PING), "Emerald")));
    }

    @Test
    void targetRequestsAndCooldownsCrossTheWireUnchanged() {
        PingTargetRequest request = new PingTargetRequest(1, 2, 3, "minecraft:tnt");
        byte[] bytes = encode(PingTargetRequestPayload.CODEC, new PingTargetRequestPayload(request));
        assertEquals(request, decode(PingTargetRequestPayload.CODEC, bytes).request());
        // An array of 29 zero bytes is not a valid target request.
        assertThrows(IllegalArgumentException.class, () -> decode(PingTargetRequestPayload.CODEC, new byte[29]));

        // An item id of 210 characters ("minecraft:" plus 200) still round-trips.
        PingCooldown cooldown = new PingCooldown(7, "minecraft:" + "d".repeat(200), 1000, 250);
        assertEquals(cooldown, decode(PingCooldownPayload.CODEC, cooldown.encode()).cooldown());
        byte[] otherVersion = cooldown.encode();
        // The same byte-3 change as for broadcasts also makes a cooldown fail to decode.
        otherVersion[3] = 2;
        assertThrows(IllegalArgumentException.class, () -> decode(PingCooldownPayload.CODEC, otherVersion));
    }
}
