/*
 * Plays the ping feature through a scripted test game, both in singleplayer and against a
 * PingServer built with a colour, two numbers and the channels it accepts. It checks where the
 * marker lands, which sounds play, what the HUD and the level renderer draw, and which chat
 * messages the player gets. In multiplayer the server's answer arrives on the next tick, so the
 * pings are read only after client.tick(). A server that accepts only an older channel is still
 * served, and a server with no channel makes the client tell the player that pings are
 * unsupported.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.server.standin.PingServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PingFeatureTest {
    @TempDir Path dir;

    /**
     * Compares by distance within 1e-6, because marker coordinates are doubles.
     */
    private static void assertAt(Vec3 expected, ActivePing ping) {
        assertEquals(0, expected.distanceTo(ping.position()), 1e-6, () -> "ping at " + ping.position());
    }

    /**
     * Identifiers of every sound played so far, in order.
     */
    private static List<String> sounds(Minecraft client) {
        return client.getSoundManager().played.stream().map(sound -> sound.getIdentifier().toString()).toList();
    }

    @Test
    void singleplayerPingMarksTheLookedAtBlockAndPingingAgainRetractsIt() {
        Minecraft client = PingTestGame.start(dir);
        PingTestGame.join(client, null);
        client.level.setSolid(0, 65, 10);

        // PingTestGame.click with 2 is the input that places or retracts a ping in these tests.
        PingTestGame.click(client, 2);
        List<ActivePing> pings = PingFeature.mapPings(PingTestGame.OVERWORLD);
        assertEquals(1, pings.size());
        assertAt(new Vec3(0.5, 65.62, 10), pings.getFirst());
        assertEquals(List.of("minecraft:block.end_portal_frame.fill"), sounds(client));
        GuiGraphicsExtractor hud = PingTestGame.hud(client);
        // The HUD labels the marker with its distance, 10 m for a block ten units away along z.
        assertTrue(hud.texts().contains("10 m"));

        // A second ping on the same spot retracts the first and plays a different sound.
        PingTestGame.click(client, 2);
        assertEquals(List.of(), PingFeature.mapPings(PingTestGame.OVERWORLD));
        assertEquals("minecraft:entity.allay.item_taken", sounds(client).getLast());
        hud = PingTestGame.hud(client);
        assertTrue(hud.texts().isEmpty());
        // The cooldown bar over the crosshair: its frame and the part still to run.
        assertTrue(hud.drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.text().equals("20x1")));
    }

    @Test
    void multiplayerPingGoesToTheServerAndItsAnswerIsShownWithMarkerSoundAndBeam() {
        Minecraft client = PingTestGame.start(dir);
        // The server accepts all three request channels, so the client uses whichever it prefers.
        PingTestGame.join(client, new PingServer(PingTestGame.PLAYER, PingTestGame.OVERWORLD,
                0x33CC99, 1000, 10_000, PingTargetRequestPayload.TYPE, PingActionRequestPayload.TYPE, PingRequestPayload.TYPE));
        client.level.addEntity(new ItemEntity(client.level, 0.5, 65.5, 6.5, new ItemStack(Items.EMERALD)));

        PingTestGame.click(client, 2);
        client.tick(); // the server's answer arrives on the next tick
        List<ActivePing> pings = PingFeature.mapPings(PingTestGame.OVERWORLD);
        assertEquals(1, pings.size());
        // With no block placed, the ray meets the emerald item, and the marker carries the item id
        // and sits above the item at y 65.975.
        assertAt(new Vec3(0.5, 65.975, 6.5), pings.getFirst());
        assertEquals("minecraft:emerald", pings.getFirst().itemId());
        assertEquals(0x33CC99, pings.getFirst().colorRgb());
        SoundInstance sound = client.getSoundManager().played.getFirst();
        assertEquals("minecraft:block.end_portal_frame.fill", sound.getIdentifier().toString());
        GuiGraphicsExtractor hud = PingTestGame.hud(client);
        assertTrue(hud.drawn.stream().anyMatch(d -> d.kind().equals("item") && d.text().equals("minecraft:emerald")));
        SubmitNodeCollector frame = client.gameRenderer.renderLevel(running -> 0.5F);
        // The beam colour is the server's 0x33CC99 with 0x60 as its alpha byte.
        assertEquals(List.of(0x6033CC99), frame.submitted.stream().map(SubmitNodeCollector.Submitted::color).toList());
    }

    @Test
    void toggleBlockPingsKeyTellsThePlayerAndStopsPingingTheSelectedBlock() {
        Minecraft client = PingTestGame.start(dir);
        LocalPlayer player = PingTestGame.join(client, null);
        // An x rotation of 90 looks straight down at the block placed under the player at y 63.
        player.setXRot(90);
        client.level.setSolid(0, 63, 0);
        long window = client.getWindow().handle();

        // The first press disables block pings, so the click after it places nothing; the second
        // press enables them again.
        client.keyboardHandler.keyPress(window, 1, new KeyEvent(64, 0, 0));
        client.tick();
        PingTestGame.click(client, 2);
        client.keyboardHandler.keyPress(window, 1, new KeyEvent(64, 0, 0));
        client.tick();
        PingTestGame.click(client, 2);

        assertEquals(List.of("Block pings disabled.", "Block pings enabled."),
                player.messages.stream().map(Component::getString).toList());
        assertAt(new Vec3(0.5, 64, 0.5), PingFeature.mapPings(PingTestGame.OVERWORLD).getFirst());
        // Only one sound was played in total, which shows that the click made while block pings
        // were disabled did nothing.
        assertEquals(1, client.getSoundManager().played.size());
    }

    @Test
    void olderServersAreAskedOnTheirOwnChannelAndOneWithoutThePluginIsNamed() {
        Minecraft client = PingTestGame.start(dir);
        // Each server offers only one older channel, and the ping must still land at the same
        // point.
        for (var channel : List.of(PingActionRequestPayload.TYPE, PingRequestPayload.TYPE)) {
            PingTestGame.join(client, new PingServer(PingTestGame.PLAYER, PingTestGame.OVERWORLD, 0x33CC99, 1000,
                    10_000, channel));
            client.level.setSolid(0, 65, 10);
            PingTestGame.click(client, 2);
            client.tick();
            assertAt(new Vec3(0.5, 65.62, 10), PingFeature.mapPings(PingTestGame.OVERWORLD).getFirst());
        }
        // A server built with no channels gets no request; the player is told instead.
        LocalPlayer player = PingTestGame.join(client, new PingServer(PingTestGame.PLAYER, PingTestGame.OVERWORLD,
                0x33CC99, 1000, 10_000));
        PingTestGame.click(client, 2);
        assertEquals(List.of("This server does not support pings."),
                player.messages.stream().map(Component::getString).toList());
    }
}
