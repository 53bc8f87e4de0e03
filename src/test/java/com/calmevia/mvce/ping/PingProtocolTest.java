/*
 * Checks the ping wire formats and the per-player ping lifecycle. Each encoder is first fed bad
 * arguments, then its bytes are read back with a big-endian ByteBuffer field by field, so the
 * asserts pin the byte layout. The lifecycle test walks one player through create, cancel, ignore
 * and re-create at chosen times, and checks the cooldown it reports in between.
 */
package com.calmevia.mvce.ping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PingProtocolTest {
    private static final UUID PLAYER = UUID.randomUUID();

    @Test
    void targetRequestsAreValidatedAndDecodeOnlyTheirExactSize() {
        assertThrows(IllegalArgumentException.class, () -> new PingTargetRequest(Double.NaN, 0, 0, ""));
        assertThrows(IllegalArgumentException.class, () -> new PingTargetRequest(0, Double.POSITIVE_INFINITY, 0, ""));
        // Item ids are refused when null, with an upper-case namespace, without a namespace, or
        // longer than 256 characters: "minecraft:" plus 247 letters makes 257.
        for (String bad : new String[] {"Minecraft:stone", "stone", "minecraft:" + "a".repeat(247), null}) {
            assertThrows(IllegalArgumentException.class, () -> PingTargetRequest.validateItemId(bad), bad);
        }
        // The empty id is accepted, and so is an id of exactly 256 characters.
        PingTargetRequest.validateItemId("");
        PingTargetRequest.validateItemId("minecraft:" + "a".repeat(246));

        PingTargetRequest request = new PingTargetRequest(1.5, -64, 3e7, "minecraft:emerald");
        byte[] bytes = request.encode();
        // The 17 extra bytes are the length of "minecraft:emerald" (9 + 1 + 7), so the id is the
        // part of the request whose size varies here.
        assertEquals(PingTargetRequest.MIN_BYTES + 17, bytes.length);
        assertEquals(request, PingTargetRequest.decode(bytes));
        // Decoding demands the exact size: one byte short or one byte over fails, as do buffers
        // outside the MIN_BYTES to MAX_BYTES range.
        assertThrows(IllegalArgumentException.class, () -> PingTargetRequest.decode(Arrays.copyOf(bytes, bytes.length - 1)));
        assertThrows(IllegalArgumentException.class, () -> PingTargetRequest.decode(Arrays.copyOf(bytes, bytes.length + 1)));
        assertThrows(IllegalArgumentException.class, () -> PingTargetRequest.decode(new byte[PingTargetRequest.MIN_BYTES - 1]));
        assertThrows(IllegalArgumentException.class, () -> PingTargetRequest.decode(new byte[PingTargetRequest.MAX_BYTES + 1]));
        byte[] otherVersion = bytes.clone();
        // Byte 3 is the last byte of the leading big-endian int, so setting it to 2 gives a
        // version the decoder refuses.
        otherVersion[3] = 2;
        assertThrows(IllegalArgumentException.class, () -> PingTargetRequest.decode(otherVersion));
    }

    @Test
    void cooldownsAreValidatedAndEncodeTheDimensionWithAVarIntLength() {
        // Rejected: a zero first field, an empty dimension, a remainder above the total (11 > 10)
        // or below zero, and a 257-character dimension.
        assertThrows(IllegalArgumentException.class, () -> new PingCooldown(0, "w", 10, 5));
        assertThrows(IllegalArgumentException.class, () -> new PingCooldown(1, "", 10, 5));
        assertThrows(IllegalArgumentException.class, () -> new PingCooldown(1, "w", 10, 11));
        assertThrows(IllegalArgumentException.class, () -> new PingCooldown(1, "w", 10, -1));
        assertThrows(IllegalArgumentException.class, () -> new PingCooldown(1, "w".repeat(257), 10, 5));

        byte[] bytes = new PingCooldown(7, "d".repeat(200), 1000, 250).encode();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        assertEquals(1, buffer.getInt());
        assertEquals(7, buffer.getLong());
        assertEquals(1000, buffer.getLong());
        assertEquals(250, buffer.getLong());
        // The varint for 200 takes two bytes: the low seven bits (0x48) with the continuation bit
        // 0x80 set, then 200 >> 7 = 1; the 200 dimension bytes follow.
        assertEquals((byte) (200 & 0x7f | 0x80), buffer.get());
        assertEquals(1, buffer.get());
        assertEquals(200, buffer.remaining());
    }

    @Test
    void updateEnvelopesCarryRevisionCancellationAndItemBeforeThePing() {
        byte[] ping = {9, 8, 7};
        // A revision of 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> PingUpdateEnvelope.encode(0, false, ping));
        ByteBuffer update = ByteBuffer.wrap(PingUpdateEnvelope.encode(5, true, ping));
        assertEquals(1, update.getInt());
        assertEquals(5, update.getLong());
        assertEquals(1, update.get());
        // The ping starts at offset 13, after the 4-byte leading int, the 8-byte revision and the
        // 1-byte flag.
        assertArrayEquals(ping, Arrays.copyOfRange(update.array(), 13, 16));

        assertThrows(IllegalArgumentException.class, () -> PingTargetUpdateEnvelope.encode(5, false, "Bad", ping));
        ByteBuffer target = ByteBuffer.wrap(PingTargetUpdateEnvelope.encode(5, false, "minecraft:tnt", ping));
        assertEquals(PingTargetRequest.VERSION, target.getInt());
        // The item id's length is written as a short, and "minecraft:tnt" is 13 characters.
        assertEquals(13, target.getShort());
        // 6 header bytes (int plus short), 13 id bytes, then 16 more: the size of the update
        // envelope above for a three-byte ping (4 + 8 + 1 + 3).
        assertEquals(6 + 13 + 16, target.capacity());
    }

    @Test
    void lifecycleCreatesThenCancelsDuringTheCooldownAndIgnoresTheRest() {
        PingLifecycle<String> pings = new PingLifecycle<>();
        // Before any request there is no cooldown.
        assertNull(pings.cooldown(PLAYER, 0));
        assertEquals(new PingLifecycle.Change<>(PingLifecycle.Kind.CREATED, 1, "a"),
                pings.request(PLAYER, "w", 0, 500, 5000, true, () -> "a"));
        // A second request at time 100, inside the 500 cooldown, cancels the ping as revision 2
        // and carries the cancelled "a"; its supplier's "b" is not used.
        assertEquals(new PingLifecycle.Change<>(PingLifecycle.Kind.CANCELLED, 2, "a"),
                pings.request(PLAYER, "w", 100, 500, 5000, true, () -> "b"));
        // The cooldown still belongs to revision 1, started at 0, so at 150 there remain 500 - 150
        // = 350.
        assertEquals(new PingCooldown(1, "w", 500, 350), pings.cooldown(PLAYER, 150));
        // Once the ping is cancelled, further requests inside the same cooldown change nothing,
        // and revision 2 stays current.
        assertEquals(PingLifecycle.Kind.IGNORED, pings.request(PLAYER, "w", 200, 500, 5000, true, () -> "b").kind());
        assertTrue(pings.isCurrent(PLAYER, 2));

        // At 500 the cooldown has fully run (0 + 500), so a new ping is created as revision 3.
        assertEquals(new PingLifecycle.Change<>(PingLifecycle.Kind.CREATED, 3, "b"),
                pings.request(PLAYER, "w", 500, 500, 5000, true, () -> "b"));
        // During the new cooldown, a request from another dimension, or one with the flag false,
        // is ignored, and revision 2 is no longer current.
        assertEquals(PingLifecycle.Kind.IGNORED, pings.request(PLAYER, "nether", 600, 500, 5000, true, () -> "c").kind());
        assertEquals(PingLifecycle.Kind.IGNORED, pings.request(PLAYER, "w", 600, 500, 5000, false, () -> "c").kind());
        assertFalse(pings.isCurrent(PLAYER, 2));
        // At 1000 the cooldown is over, but a supplier that returns null yields no ping.
        assertEquals(PingLifecycle.Kind.IGNORED, pings.request(PLAYER, "w", 1000, 500, 5000, true, () -> null).kind());
        // The remainder does not go below zero: at 2000 it reads 0 for revision 3.
        assertEquals(new PingCooldown(3, "w", 500, 0), pings.cooldown(PLAYER, 2000));
    }
}
