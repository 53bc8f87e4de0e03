/*
 * Unit-tests the pure ping rules without a running game: the cooldown indicator, the store of
 * active pings, ray targeting, the range of sound options, and the sound catalogue. Revision
 * numbers recur throughout; an update with a revision that is not newer than the last one accepted
 * is ignored. Changing the level resets the store's pings and revisions.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmevia.mvce.ping.PingCooldown;
import com.calmevia.vanilla_client_enhancements.config.PingSoundOptions;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PingRulesTest {
    @Test
    void cooldownBarFollowsTheNewestRevisionAndTheConfirmedColour() {
        PingCooldownIndicator cooldown = new PingCooldownIndicator();
        // -1 means no cooldown to draw.
        assertEquals(-1F, cooldown.progress(0));
        cooldown.accept(new PingCooldown(2, "w", 1000, 500), 0);
        // The cooldown has 500 of 1000 left at time 0; at 250 there are 250 left, which gives
        // 0.25.
        assertEquals(0.25F, cooldown.progress(250));
        cooldown.accept(new PingCooldown(1, "w", 1000, 1000), 250);
        // Revision 1 is older and this revision 2 is not newer, so both are ignored; accepting the
        // 900 would have given 0.9 at time 250.
        cooldown.accept(new PingCooldown(2, "w", 1000, 900), 250);
        assertEquals(0.25F, cooldown.progress(250));
        // At time 500 nothing is left, so the bar is gone.
        assertEquals(-1F, cooldown.progress(500));

        cooldown.confirmColor(1, 0xFF0000);
        // Revision 1 is older than the cooldown's revision 2, so the fallback is used and only its
        // low 24 bits are returned.
        assertEquals(0x00FF00, cooldown.colorRgb(0xFF00FF00));
        // Revision 3 is accepted and loses its top byte (0x345678); the second colour with the
        // same revision is ignored.
        cooldown.confirmColor(3, 0x12345678);
        cooldown.confirmColor(3, 0xFF0000);
        assertEquals(0x345678, cooldown.colorRgb(0x00FF00));
        cooldown.clear();
        assertEquals(0x00FF00, cooldown.colorRgb(0x00FF00));
    }

    @Test
    void activePingsBelongToOneLevelDimensionAndRevisionOrder() {
        Object level = new Object();
        UUID sender = UUID.randomUUID();
        ActivePing ping = new ActivePing(sender, "Steve", "w", new Vec3(0, 0, 0), 0xFF, 2000, 1000);
        ActivePingStore store = new ActivePingStore();
        store.changeLevel(level);
        // Each rejected add differs from the accepted one in one argument: the dimension, the
        // level object, the boolean flag, or the time 2000.
        assertFalse(store.add(level, "nether", true, ping, 1000));
        assertFalse(store.add(new Object(), "w", true, ping, 1000));
        assertFalse(store.add(level, "w", false, ping, 1000));
        assertFalse(store.add(level, "w", true, ping, 2000));
        assertTrue(store.add(level, "w", true, ping, 1000));
        assertEquals(List.of(ping), store.snapshot(level, "w", true, 1000));
        assertEquals(List.of(), store.snapshot(level, "w", false, 1000));
        // fade(1940) is 0.5, halfway through the fade.
        assertEquals(0.5F, ping.fade(1940), 1e-4);

        assertTrue(store.acceptRevision(level, sender, 2));
        assertFalse(store.acceptRevision(level, sender, 2));
        // Revisions are per level, so a level other than the current one is refused.
        assertFalse(store.acceptRevision(new Object(), sender, 3));
        Object next = new Object();
        store.changeLevel(next);
        // Changing the level drops the old pings and forgets sender revisions, so revision 1 is
        // accepted again.
        assertFalse(store.contains(next, ping, true, 1000));
        assertTrue(store.acceptRevision(next, sender, 1));
    }

    @Test
    void targetingTakesTheNearestBoxOnTheRayBeforeTheBlock() {
        Vec3 eye = new Vec3(0, 0, 0);
        Vec3 block = new Vec3(0, 0, 10);
        PingTargeting.Candidate near = new PingTargeting.Candidate(new AABB(-1, -1, 4, 1, 1, 5), new Vec3(0, 0, 4.5), "");
        PingTargeting.Candidate far = new PingTargeting.Candidate(new AABB(-1, -1, 7, 1, 1, 8), new Vec3(0, 0, 7.5), "minecraft:tnt");
        PingTargeting.Candidate behind = new PingTargeting.Candidate(new AABB(-1, -1, 12, 1, 1, 13), new Vec3(0, 0, 12.5), "");
        // The near box lies on the ray before the block, so it wins even though it is listed after
        // far; the target takes its marker position and its empty item id.
        assertEquals(new PingTargeting.Target(near.markerPosition(), "", true), PingTargeting.pick(eye, block, List.of(far, near)));
        // A box beyond the block is ignored, and the block itself is the target with the flag
        // false.
        assertEquals(new PingTargeting.Target(block, "", false), PingTargeting.pick(eye, block, List.of(behind)));
        PingTargeting.Candidate around = new PingTargeting.Candidate(new AABB(-1, -1, -1, 1, 1, 1), new Vec3(0, 1, 0), "");
        // A box that encloses the eye is hit at distance zero, so it beats near.
        assertEquals(new Vec3(0, 1, 0), PingTargeting.pick(eye, block, List.of(near, around)).position());
    }

    @Test
    void soundOptionsStayInRangeAndTheCatalogOffersOnlySelectableSounds() {
        // Values are clamped: volume 2 becomes 1, pitch 3 becomes 2, and -1 becomes 0.
        assertEquals(new PingSoundOptions(1F, 2F, 0F), new PingSoundOptions(2F, 3F, -1F));
        assertEquals(1F, new PingSoundOptions(Float.NaN, 1F, 0F).volume());
        PingSoundOptions high = new PingSoundOptions(1F, 1.9F, 0.5F);
        // Pitch 1.9 with a spread of 0.5 samples from 1.4 up to 2.4 clamped to 2; a NaN sample
        // gives the midpoint, 1.7.
        assertEquals(1.4F, high.sampledPitch(0F), 1e-6);
        assertEquals(2F, high.sampledPitch(1F), 1e-6);
        assertEquals(1.7F, high.sampledPitch(Float.NaN), 1e-6);

        // When the check rejects the chosen id, the fallback id is returned.
        assertEquals("minecraft:a", PingSounds.resolveId("minecraft:b", "minecraft:a", id -> false));
        List<String> ids = List.of("minecraft:weather.rain", "minecraft:music.game", "minecraft:entity.allay.item_taken",
                "minecraft:block.note_block.pling", "mymod:beep", "minecraft:block.note_block.pling");
        // ALL drops the weather and music ids, removes the duplicate and returns the rest in
        // order; a blank query matches everything.
        assertEquals(List.of("minecraft:block.note_block.pling", "minecraft:entity.allay.item_taken", "mymod:beep"),
                PingSounds.matching(ids, " ", PingSounds.Category.ALL));
        assertEquals(List.of("minecraft:entity.allay.item_taken"), PingSounds.matching(ids, "", PingSounds.Category.ENTITY));
        // Queries match without regard to case.
        assertEquals(List.of("minecraft:block.note_block.pling"), PingSounds.matching(ids, "PLING", PingSounds.Category.ALL));
        assertEquals("Note Block → Pling", PingSounds.displayName("minecraft:block.note_block.pling"));
        // An unknown namespace is shown capitalised, and an id with no namespace counts as
        // Minecraft.
        assertEquals("Mymod", PingSounds.sourceName("mymod:beep", namespace -> null));
        assertEquals("Minecraft", PingSounds.sourceName("block.note_block.pling", namespace -> "Other"));
    }
}
