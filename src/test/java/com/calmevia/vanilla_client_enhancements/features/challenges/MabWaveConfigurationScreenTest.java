package com.calmevia.vanilla_client_enhancements.features.challenges;

import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.click;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.drawn;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.shown;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.type;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.standin.MccServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MabWaveConfigurationScreenTest {
    @TempDir
    Path dir;

    @AfterEach
    void closeScreen() {
        // The client is the same in every test, so the editor is closed after each one.
        Minecraft.getInstance().setScreenAndShow(null);
    }

    private Screen open(MccServer server) {
        Minecraft client = MccTestGame.join(dir, server);
        // server.open pushes the editor from the server side; until the tick the screen is still
        // null.
        server.open("mabWave");
        client.tick(); // the server's message arrives on the next tick
        return client.gui.screen();
    }

    @Test
    void serverOpensTheWaveEditorWhichAssignsClearsAndStartsTheBattle() throws IOException {
        Screen screen = assertInstanceOf(MabWaveConfigurationScreen.class, open(new MccServer(MabArenaSetupScreenTest.DATA)));
        // The team line is drawn in the team's colour, and its 7 mobs left are the 4 zombies and 3
        // skeletons listed.
        assertEquals(0xFFFF5555, drawn(screen, "Team: Red Raiders · 7 mobs left").color());
        assertTrue(shown(screen).containsAll(List.of("Zombie", "×4", "Skeleton", "×3", "Wave 1", "2/5", "Wave 2", "0/5",
                "#7")), () -> String.join(" | ", shown(screen)));

        click(screen, "Skeleton");
        // A backspace and then "3" make the amount 3, so wave 1 goes from 2/5 to 5/5 and the
        // remaining mobs fall from 7 to 4.
        type(screen, "Amount", "\b3");
        click(screen, "Add to Wave");
        assertTrue(shown(screen).containsAll(List.of("Wave 1 · 5/5 mobs", "Remaining mobs: 4", "Waves updated.", "#8")));

        // An amount out of 1–64 is not sent.
        click(screen, "Zombie");
        // Nothing is sent for an amount of 0, so the remaining mobs stay at 4 and the number stays
        // at #8.
        type(screen, "Amount", "\b0");
        click(screen, "Add to Wave");
        assertTrue(shown(screen).containsAll(List.of("Remaining mobs: 4", "Waves updated.", "#8")));

        // Clearing gives back the wave's 5 mobs, so the remaining mobs go from 4 to 9.
        click(screen, "Clear Wave");
        assertTrue(shown(screen).containsAll(List.of("Wave 1 · 0/5 mobs", "This wave has no mobs yet.", "Remaining mobs: 9", "#9")));

        // After the start, the button reads "Waiting…" and is inactive.
        click(screen, "Start Battle");
        assertTrue(shown(screen).containsAll(List.of("Ready. Waiting for the other teams…", "Waiting…", "#10")));
        assertFalse(widget(screen, "Waiting…").active);
    }

    @Test
    void autofillPutsTheRemainingMobsIntoTheWavesInOrderUpToWhatAWaveHolds() throws IOException {
        Screen screen = open(new MccServer(MabArenaSetupScreenTest.data(dir, data -> {
            // Waves hold 8, the first remaining entry becomes 10 mobs, and three empty waves are
            // set up; with the other remaining mobs that makes 13.
            JsonObject wave = data.getAsJsonObject("mabWave");
            wave.addProperty("maxMobsPerWave", 8);
            wave.getAsJsonArray("actions").add("AUTOFILL");
            JsonObject team = wave.getAsJsonArray("teams").get(0).getAsJsonObject();
            team.getAsJsonArray("remaining").get(0).getAsJsonObject().addProperty("amount", 10);
            JsonArray waves = new JsonArray();
            for (int i = 0; i < 3; i++) {
                waves.add(JsonParser.parseString("{\"waveIndex\": " + i + ", \"number\": " + (i + 1) + ", \"mobs\": []}"));
            }
            team.add("waves", waves);
        })));
        assertTrue(shown(screen).contains("Remaining mobs: 13"), () -> String.join(" | ", shown(screen)));
        click(screen, "Autofill");
        // Autofill fills the waves in order, up to 8 each: 13 mobs give 8, then 5, then 0 for the
        // third wave.
        assertTrue(shown(screen).containsAll(List.of("8/8", "5/8", "0/8", "All captured mobs have been assigned.", "#8")),
                () -> String.join(" | ", shown(screen)));
    }

    @Test
    void theWaveEditorOpensOnlyWhereBothSidesAgreedOnIt() throws IOException {
        // With the hello's minor at 0, or its features list empty, the open message is ignored and
        // no screen appears.
        assertNull(open(new MccServer(MabArenaSetupScreenTest.data(dir,
                data -> data.getAsJsonObject("hello").addProperty("minor", 0)))));
        assertNull(open(new MccServer(MabArenaSetupScreenTest.data(dir,
                data -> data.getAsJsonObject("hello").add("features", new JsonArray())))));
    }

    @Test
    void staleRevisionReloadsTheWaves() throws IOException {
        // A teammate's clearing of the wave lands first; ours, on the old revision, is refused and the waves reloaded.
        MccServer server = new MccServer(MabArenaSetupScreenTest.DATA);
        // The teammate copy of the player's first mabWaveAction is applied first, so the player's
        // clear arrives on an old revision.
        Minecraft client = MccTestGame.join(dir, MabArenaSetupScreenTest.teammateFirst(server, "mabWaveAction"));
        server.open("mabWave");
        client.tick();
        Screen screen = client.gui.screen();
        click(screen, "Clear Wave");
        // The reloaded waves are the teammate's cleared ones, with 9 mobs remaining and #8 after
        // one accepted action, and Start Battle stays usable.
        assertTrue(shown(screen).containsAll(List.of("The latest waves have been loaded.", "Remaining mobs: 9", "#8")));
        assertTrue(widget(screen, "Start Battle").active);
    }

    @Test
    void theServerRefusesMoreMobsThanRemainOrAWaveHolds() throws IOException {
        Screen screen = open(new MccServer(MabArenaSetupScreenTest.DATA));
        click(screen, "Zombie");
        // 9 is more than the 7 mobs left, so the server refuses it. 4 fits what remains, but wave
        // 1 already holds 2 of 5, and 2 + 4 = 6 is over the limit.
        type(screen, "Amount", "\b9");
        click(screen, "Add to Wave");
        assertTrue(shown(screen).contains("Action failed: Not enough mobs"));
        type(screen, "Amount", "\b4");
        click(screen, "Add to Wave");
        // Both refusals leave the number at #7.
        assertTrue(shown(screen).containsAll(List.of("Action failed: Wave full", "#7")));
    }
}
