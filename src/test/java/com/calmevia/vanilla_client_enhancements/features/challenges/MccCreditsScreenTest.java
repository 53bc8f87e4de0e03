/*
 * Tests the credits screen that the challenge GUI's book button opens: credited names are laid out
 * in one or two columns depending on GUI size, and taps on credits turn the debug entries on and
 * off. Each game test joins a server built from a JSON data file, sends "ch gui" or asks for the
 * credits, and then ticks so that the queued answer is applied before anything is inspected.
 * data() writes an edited copy of the credits file into the temp directory. recording() wraps the
 * server so a test can check which message types the client sent. The policy checks for menu
 * visibility and column count run directly, without a game.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import static com.calmevia.vanilla_client_enhancements.features.challenges.MccTestGame.click;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MccTestGame.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.standin.MccServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MccCreditsScreenTest {
    /**
     * Relative to the working directory; tests read it as it is, and data() uses it as the base
     * for its edited copies.
     */
    private static final Path CREDITS = Path.of("src/test/resources/mcc/credits.json");

    /**
     * JUnit supplies a fresh directory for each test, used both as the game directory and for the
     * edited data files.
     */
    @TempDir
    Path dir;

    /** Joins the server on the credits data file; the credited players are online. */
    private static Minecraft join(Path dir, ClientPlayNetworking.Server server) {
        Minecraft client = MccTestGame.join(dir, server);
        for (String name : List.of("Calmevia", "Hacky", "Mosaik")) {
            // nameUUIDFromBytes is deterministic, so each credited name gets the same id on every
            // run.
            UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            client.getConnection().addPlayer(new PlayerInfo(new GameProfile(id, name)));
        }
        return client;
    }

    @Test
    void creditsListInColumnsAndTheDebugTapsShowAndHideTheDebugModule() throws IOException {
        Minecraft client = join(dir, new MccServer(CREDITS));
        MccUiClient.sendServerCommand("ch gui");
        client.tick(); // the server's answer arrives on the next tick
        // The timer entry is drawn, but the debug entry is not, because debug mode has not been
        // turned on yet.
        assertEquals("Timer", drawn(client, "Timer").text());
        assertNull(drawn(client, "Tick probe"));

        // No text is drawn with this label, so click() falls back to the icon widget labelled with
        // the item id.
        click(client, "minecraft:book");
        assertInstanceOf(MccCreditsScreen.class, client.gui.screen());
        GuiGraphicsExtractor.Drawn lead = drawn(client, "Calmevia");
        GuiGraphicsExtractor.Drawn hacky = drawn(client, "Hacky");
        GuiGraphicsExtractor.Drawn builder = drawn(client, "Mosaik");
        // At the default 640 by 360 size, the first two credits share a row with the second to the
        // right, and the third starts the next row under the first, so the grid fills row by row
        // in two columns.
        assertEquals(lead.y(), hacky.y());
        assertTrue(hacky.x() > lead.x());
        assertEquals(lead.x(), builder.x());
        assertTrue(builder.y() > lead.y());
        assertEquals("Lina", drawn(client, "Lina").text());
        // In a 300 by 300 GUI the second credit drops below the first, so they share one column;
        // the next init restores 640 by 360 so the following clicks hit the two-column positions.
        client.gui.screen().init(300, 300);
        assertEquals(drawn(client, "Calmevia").x(), drawn(client, "Hacky").x());
        assertTrue(drawn(client, "Hacky").y() > drawn(client, "Calmevia").y());
        client.gui.screen().init(640, 360);

        // These three taps leave the debug entries hidden; only the fourth tap, on the second
        // credit, makes them visible.
        for (String credit : List.of("Hacky", "Calmevia", "Hacky")) click(client, credit);
        assertFalse(MccUiClient.debugEntriesVisible());
        click(client, "Hacky");
        assertTrue(MccUiClient.debugEntriesVisible());
        // Back on the challenge screen, the debug entry is now drawn.
        click(client, "Back");
        assertEquals("Tick probe", drawn(client, "Tick probe").text());

        click(client, "minecraft:book");
        // The button hides as soon as it is clicked, and once back on the challenge screen the
        // debug entries are gone too.
        click(client, "Disable Debug Mode");
        assertNull(drawn(client, "Disable Debug Mode"));
        click(client, "Back");
        assertFalse(MccUiClient.debugEntriesVisible());
        assertNull(drawn(client, "Tick probe"));
    }

    @Test
    void debugEntriesShowOnlyWithDebugModeNegotiatedAndOnAndCreditsTakeOneColumnOnlyNarrowAndTall() {
        // Going by these cases, a null or "normal" menu shows even with both flags false, "DEBUG"
        // in either case needs both flags true, and "HIDDEN" stays hidden even with both.
        assertTrue(MccUiFeaturePolicy.menuVisible(null, false, false));
        assertTrue(MccUiFeaturePolicy.menuVisible("normal", false, false));
        assertFalse(MccUiFeaturePolicy.menuVisible("DEBUG", true, false));
        assertFalse(MccUiFeaturePolicy.menuVisible("DEBUG", false, true));
        assertTrue(MccUiFeaturePolicy.menuVisible("debug", true, true));
        assertFalse(MccUiFeaturePolicy.menuVisible("HIDDEN", true, true));

        // The boundaries are a width of 290 and a height of 260: only 289 wide by 260 tall gives
        // one column, and one more pixel of width or one less of height gives two.
        assertEquals(1, MccUiFeaturePolicy.creditsColumns(289, 260));
        assertEquals(2, MccUiFeaturePolicy.creditsColumns(290, 260));
        assertEquals(2, MccUiFeaturePolicy.creditsColumns(289, 259));
    }

    @Test
    void creditsAndTapsOnlyWhereTheServerOffersThemAndOnlyTheTriggerTapsWhileDebugIsOff() throws IOException {
        // The hello offers only "debug_mode", so credits are not offered and no book button is
        // drawn.
        Minecraft client = join(dir, new MccServer(data(data -> data.getAsJsonObject("hello")
                .add("features", JsonParser.parseString("[\"debug_mode\"]")))));
        MccUiClient.sendServerCommand("ch gui");
        client.tick();
        assertEquals("Timer", drawn(client, "Timer").text());
        assertNull(drawn(client, "minecraft:book"));

        // The list is shared by both of the following joins, so a "debug" message from either one
        // would fail the asserts.
        List<String> sent = new ArrayList<>();
        // Only "disable_debug" is offered, so three taps on the second credit send no "debug"
        // message.
        client = join(dir, recording(data(data -> data.getAsJsonObject("credits")
                .add("actions", JsonParser.parseString("[\"disable_debug\"]"))), sent));
        // This opens the credits directly, without the book button; the tick applies the server's
        // answer.
        MccUiClient.requestCreditsOpen();
        client.tick();
        for (int i = 0; i < 3; i++) click(client, "Hacky");
        assertFalse(sent.contains("debug"));

        // Debug mode is already on and only "tap_hacky" is offered: the tap still sends nothing,
        // and the disable button stays absent because its action is not offered.
        client = join(dir, recording(data(data -> {
            data.getAsJsonObject("credits").addProperty("debugModeEnabled", true);
            data.getAsJsonObject("credits").add("actions", JsonParser.parseString("[\"tap_hacky\"]"));
        }), sent));
        MccUiClient.requestCreditsOpen();
        client.tick();
        click(client, "Hacky");
        assertFalse(sent.contains("debug"));
        assertNull(drawn(client, "Disable Debug Mode"));
    }

    /** The credits data file, changed by the test, written beside the game. */
    private Path data(Consumer<JsonObject> edit) throws IOException {
        // The base file is read again on every call, so edits never build up; each call overwrites
        // the credits.json written by the call before it.
        JsonObject data = JsonParser.parseString(Files.readString(CREDITS)).getAsJsonObject();
        edit.accept(data);
        return Files.writeString(dir.resolve("credits.json"), data.toString());
    }

    /** The MCC server stand-in on the file, noting the type of each message it gets. */
    private static ClientPlayNetworking.Server recording(Path data, List<String> sent) throws IOException {
        // listensOn is delegated unchanged; receive parses each payload as a JSON object and
        // records its "type" before forwarding, so a payload that is not a JSON object throws
        // before it reaches the server.
        MccServer server = new MccServer(data);
        return new ClientPlayNetworking.Server() {
            @Override public boolean listensOn(Identifier channel) { return server.listensOn(channel); }

            @Override public void receive(Identifier channel, byte[] bytes) {
                sent.add(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject().get("type").getAsString());
                server.receive(channel, bytes);
            }
        };
    }
}
