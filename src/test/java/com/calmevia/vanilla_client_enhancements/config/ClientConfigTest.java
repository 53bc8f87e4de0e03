/*
 * Checks that ClientConfig survives a save and load through config/mvce.json in a temporary game
 * directory. It also checks that a missing, unparseable or partly invalid file falls back to the
 * defaults, one setting at a time.
 */
package com.calmevia.vanilla_client_enhancements.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {
    @TempDir Path gameDir;

    @Test
    void savedSettingsLoadBackFromTheFile() {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        ClientConfig.load();
        ClientConfig.setPingsEnabled(false);
        ClientConfig.setPingIndicatorEnabled(false);
        // The sound and its options are set for the true variant only; the false variant keeps the
        // default, as checked below.
        ClientConfig.setPingSound(true, "minecraft:block.note_block.pling", new PingSoundOptions(0.4f, 1.2f, 0.1f));
        ClientConfig.setChallengeKeyModifiers(0xC0);
        ClientConfig.save();

        // This is changed after saving, so the load must overwrite it from the file.
        ClientConfig.setPingsEnabled(true);
        ClientConfig.load();
        assertFalse(ClientConfig.pingsEnabled());
        assertFalse(ClientConfig.pingIndicatorEnabled());
        assertEquals("minecraft:block.note_block.pling", ClientConfig.pingSound(true));
        assertEquals(new PingSoundOptions(0.4f, 1.2f, 0.1f), ClientConfig.pingSoundOptions(true));
        assertEquals(PingPreferences.DEFAULT_PING_SOUND, ClientConfig.pingSound(false));
        assertEquals(0xC0, ClientConfig.challengeKeyModifiers());
        assertTrue(Files.isRegularFile(gameDir.resolve("config/mvce.json")));
    }

    @Test
    void badOrMissingFileGivesDefaults() throws Exception {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        // No file exists yet, so the load resets the value set just before it to the default.
        ClientConfig.setPingsEnabled(false);
        ClientConfig.load();
        assertTrue(ClientConfig.pingsEnabled());

        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/mvce.json"), "{ not json");
        // An unparseable file also gives the defaults, including a modifier value of 3.
        ClientConfig.setBeaconEffectEnabled(false);
        ClientConfig.load();
        assertTrue(ClientConfig.beaconEffectEnabled());
        assertEquals(3, ClientConfig.challengeKeyModifiers());

        // Each bad field falls back on its own: a string where a boolean belongs, a malformed
        // sound id, and a volume of 9, which loads as 1.
        Files.writeString(gameDir.resolve("config/mvce.json"),
                "{\"pingsEnabled\": \"no\", \"pingSound\": \"Bad Id!\", \"pingSoundOptions\": {\"volume\": 9}}");
        ClientConfig.load();
        assertTrue(ClientConfig.pingsEnabled());
        assertEquals(PingPreferences.DEFAULT_PING_SOUND, ClientConfig.pingSound(false));
        assertEquals(1f, ClientConfig.pingSoundOptions(false).volume());
    }
}
