/*
 * Opens the ping settings through the Mod Menu entry with no parent screen and works every control
 * by clicking its label. It toggles settings, picks and previews a ping sound with a volume
 * slider, and applies the choice. Closing with Back leaves no screen. The test then reads
 * config/mvce.json to check that each change was written.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PingSettingsScreenTest {
    @TempDir Path dir;

    @Test
    void modMenuOpensTheSettingsWhoseTogglesAndSoundPickerAreSavedToTheConfigFile() throws Exception {
        Minecraft client = PingTestGame.start(dir);
        PingTestGame.join(client, null);
        client.level.setSolid(0, 65, 10);
        // A ping is placed first, so turning pings off can be seen to clear it.
        PingTestGame.click(client, 2);
        client.setScreenAndShow(new PingModMenuIntegration().getModConfigScreenFactory().create(null));

        PingTestGame.clickText(client, "Beacon Beam");
        // Pings are switched off and on again: the existing ping is gone, and the saved value ends
        // up true.
        PingTestGame.clickText(client, "Pings");
        PingTestGame.clickText(client, "Pings");
        assertEquals(List.of(), PingFeature.mapPings(PingTestGame.OVERWORLD));

        PingTestGame.clickText(client, "Ping Sound");
        PingSoundSelectionScreen picker = assertInstanceOf(PingSoundSelectionScreen.class, client.gui.screen());
        PingTestGame.clickText(client, "Blocks · Note Block → Pling");
        AbstractSliderButton volume = (AbstractSliderButton) picker.children().stream()
                .filter(AbstractSliderButton.class::isInstance).findFirst().orElseThrow();
        // The cursor is a quarter of the way along the slider's track, 4 pixels in from each end,
        // which sets the volume to 0.25.
        client.mouseHandler.setCursor(volume.getX() + 4 + (volume.getWidth() - 8) / 4.0, volume.getY() + 1);
        PingTestGame.click(client, 1);
        PingTestGame.clickText(client, "Test Selected");
        // The preview uses the chosen sound and the slider's volume before Apply.
        SoundInstance preview = client.getSoundManager().played.getLast();
        assertEquals("minecraft:block.note_block.pling", preview.getIdentifier().toString());
        assertEquals(0.25F, preview.getVolume());
        PingTestGame.clickText(client, "Apply");
        assertInstanceOf(PingSettingsScreen.class, client.gui.screen());
        PingTestGame.clickText(client, "Challenges");
        PingTestGame.clickText(client, "Challenge Menu");
        PingTestGame.clickText(client, "Back");
        // The factory was given null as the parent, so Back leaves no screen open.
        assertNull(client.gui.screen());

        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("config/mvce.json"))).getAsJsonObject();
        assertEquals(true, saved.get("pingsEnabled").getAsBoolean());
        assertEquals(false, saved.get("beaconEffectEnabled").getAsBoolean());
        assertEquals(false, saved.get("nativeChallengeGuiEnabled").getAsBoolean());
        assertEquals("minecraft:block.note_block.pling", saved.get("pingSound").getAsString());
        assertEquals(0.25F, saved.getAsJsonObject("pingSoundOptions").get("volume").getAsFloat());
    }
}
