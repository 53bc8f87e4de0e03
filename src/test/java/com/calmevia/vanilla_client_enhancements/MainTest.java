/*
 * Starts the whole client from a fresh game directory that holds a config file. It then checks
 * that the entry point registered the mod's key mappings, that a ping plays the sound the config
 * names, and that the title screen draws the mod's icon.
 */
package com.calmevia.vanilla_client_enhancements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmevia.vanilla_client_enhancements.features.ping.PingTestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.impl.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir Path gameDir;

    @Test
    void loaderStartsEveryFeatureFromTheEntryPoint() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Written before the start so the config loaded at startup already names this sound.
        Files.writeString(gameDir.resolve("config/mvce.json"), "{\"pingSound\": \"minecraft:entity.experience_orb.pickup\"}");
        Minecraft client = ExampleHost.start(gameDir, "xaeroworldmap");

        assertTrue(KeyMappingHelper.REGISTERED.stream().map(key -> key.getName()).toList()
                .containsAll(java.util.List.of("key.mvce.create_ping", "key.mvce.toggle_block_pings",
                        "key.mvce.open_challenges")));
        // The first ping plays the sound the config names: the game registered its sounds as it started.
        PingTestGame.join(client, null);
        // A solid block at 0, 65, 10 gives the click a block to ping.
        client.level.setSolid(0, 65, 10);
        PingTestGame.click(client, 2);
        assertEquals("minecraft:entity.experience_orb.pickup",
                client.getSoundManager().played.getFirst().getIdentifier().toString());
        client.setScreenAndShow(new TitleScreen());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(ExampleHost.WIDTH, ExampleHost.HEIGHT);
        // Draws the title screen with the cursor at -1, -1, outside the window, and the recorded
        // draws must include the mod's icon sprite.
        client.gui.screen().extractRenderState(graphics, -1, -1, 0);
        assertTrue(graphics.drawn.stream().anyMatch(drawn -> drawn.text().equals("mvce:icon/map_data")));
    }
}
