package com.calmevia.vanilla_client_enhancements.features.challenges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.standin.MccServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MabArenaSetupScreenTest {
    /**
     * The MAB data file the test server reads; tests that need changes write an edited copy with
     * data().
     */
    static final Path DATA = Path.of("src/test/resources/mcc/mab.json");

    @TempDir
    Path dir;

    @AfterEach
    void closeScreen() {
        // Minecraft.getInstance() is the same client in every test, so a screen left open would
        // carry into the next one.
        Minecraft.getInstance().setScreenAndShow(null);
    }

    @Test
    void setupOpensOnRequestSelectsAMapSetAndRunsAnActionWithItsFields() throws IOException {
        Minecraft client = MccTestGame.join(dir, new MccServer(DATA));
        // The request goes out at once, and the screen opens only when the answer arrives on the
        // next tick.
        assertTrue(MccUiClient.requestMabArenaSetupOpen());
        client.tick(); // the server's answer arrives on the next tick
        Screen screen = assertInstanceOf(MabArenaSetupScreen.class, client.gui.screen());
        // On failure the supplier prints everything drawn. The step markers are part of the step
        // labels, so the clicks below name them exactly.
        assertTrue(shown(screen).containsAll(List.of("Desert Ruins", "Glacier Pass", "✓ 1. Map set",
                "◆ 2. Arena world", "○ 3. Size", "#4")), () -> String.join(" | ", shown(screen)));

        // Spawn rows are drawn in each team's colour from the data.
        click(screen, "○ 4. Team spawns");
        assertEquals(0xFFFF5555, drawn(screen, "Red Raiders: mab_desert  -20.0, 70.0, 0.0").color());
        assertEquals(0xFF3F76E4, drawn(screen, "Blue Guard: mab_desert  20.0, 70.0, 0.0").color());
        click(screen, "✓ 1. Map set");
        assertTrue(shown(screen).containsAll(List.of("Map set: Desert Ruins", "Map sets: 2", "Status: Ready")));

        // Selecting the other map set is an accepted action: the status turns incomplete, a
        // confirmation line appears, and the "#" number moves from 4 to 5.
        click(screen, "Glacier Pass");
        assertTrue(shown(screen).containsAll(List.of("Map set: Glacier Pass", "Status: Incomplete",
                "• No template world", "Setup updated.", "#5")));

        // The template world is required: Run stays off (and sends nothing) until it is typed.
        click(screen, "◆ 2. Arena world");
        assertTrue(shown(screen).contains("World name *"));
        click(screen, "Run");
        // Clicking the inactive Run sends nothing, which shows in "#5" staying as it was.
        assertFalse(widget(screen, "Run").active);
        assertTrue(shown(screen).contains("#5"));
        type(screen, "World name", "mab_glacier");
        assertTrue(widget(screen, "Run").active);
        // Eleven backspaces remove all of "mab_glacier", which is eleven characters long, so Run
        // turns off again.
        type(screen, "World name", "\b".repeat(11));
        assertFalse(widget(screen, "Run").active);
        type(screen, "World name", "mab_ice");
        // The run uses the last name typed, and the number moves on to 6.
        click(screen, "Run");
        assertTrue(shown(screen).containsAll(List.of("World: mab_ice", "Setup updated.", "#6")));
    }

    @Test
    void fieldDefaultsFollowTheNewlySelectedMapSet() throws IOException {
        Minecraft client = MccTestGame.join(dir, new MccServer(DATA));
        MccUiClient.requestMabArenaSetupOpen();
        client.tick();
        Screen screen = client.gui.screen();
        click(screen, "○ 3. Size");
        // The first map set gives radius 48. After Glacier Pass is selected, both the map set ID
        // and the radius switch to that set's values instead of keeping the earlier ones.
        assertEquals("48", ((EditBox) widget(screen, "Radius")).getValue());
        click(screen, "✓ 1. Map set");
        assertEquals("desert", ((EditBox) widget(screen, "Map set ID")).getValue());

        click(screen, "Glacier Pass");
        assertEquals("glacier", ((EditBox) widget(screen, "Map set ID")).getValue());
        click(screen, "○ 3. Size");
        assertEquals("32", ((EditBox) widget(screen, "Radius")).getValue());
    }

    @Test
    void staleRevisionReloadsTheSetupAndAsksBeforeRunningAPreparedAction() throws IOException {
        // The player's first mabSetupAction is preceded by a copy marked as a teammate's, so the
        // player's own request arrives on a revision that is already used.
        Minecraft client = MccTestGame.join(dir, teammateFirst(new MccServer(DATA), "mabSetupAction"));
        MccUiClient.requestMabArenaSetupOpen();
        client.tick();
        Screen screen = client.gui.screen();
        // The world name is typed before the conflict, so the action prepared with it outlives the
        // reload.
        type(screen, "World name", "mab_sand");

        // A teammate's selection lands first; ours, on the old revision, is refused and the setup reloaded.
        click(screen, "Glacier Pass");
        assertTrue(shown(screen).stream().anyMatch(text -> text.startsWith(
                "The setup was changed elsewhere. Reloading… The latest setup")), () -> String.join(" | ", shown(screen)));
        click(screen, "✓ 1. Map set");
        assertTrue(shown(screen).containsAll(List.of("Map set: Glacier Pass", "#5")));

        // The action drafted before the change runs only once confirmed.
        click(screen, "◆ 2. Arena world");
        // Because the setup changed after the action was drafted, Run asks first. Confirming
        // returns to the same setup screen and sends the action.
        click(screen, "Run");
        Screen confirm = assertInstanceOf(ConfirmScreen.class, client.gui.screen());
        click(confirm, "Run");
        assertEquals(screen, client.gui.screen());
        assertTrue(shown(screen).containsAll(List.of("World: mab_sand", "#6")));
    }

    @Test
    void teamsAreNamedAndColouredFromWhatTheServerSends() {
        // Names are trimmed, and a blank name falls back to the given default.
        assertEquals("Red Raiders", MabTeamDisplay.name(" Red Raiders ", "Unknown team"));
        assertEquals("Unknown team", MabTeamDisplay.name(" ", "Unknown team"));
        // A named colour and a six-digit hex string both come back with full alpha. Null, empty,
        // an unknown name, a five-digit hex and non-hex digits all return the fallback.
        assertEquals(0xFFAA0000, MabTeamDisplay.color("DARK_RED", 0xFFAEB6C9));
        assertEquals(0xFF3F76E4, MabTeamDisplay.color("#3f76e4", 0xFFAEB6C9));
        for (String unknown : new String[] {null, "", "crimson", "#12345", "#GG0000"}) {
            assertEquals(0xFFAEB6C9, MabTeamDisplay.color(unknown, 0xFFAEB6C9));
        }
    }

    // Shared with the wave screen's test.

    /** The MAB data file, changed by the test, written beside the game. */
    static Path data(Path dir, Consumer<JsonObject> edit) throws IOException {
        // The file is parsed fresh on each call, so one test's edits never reach the shared file.
        // The result is written under the test's own dir, and Files.writeString returns its path.
        JsonObject data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        edit.accept(data);
        return Files.writeString(dir.resolve("mab.json"), data.toString());
    }

    /** The server, where a teammate's same request of the given type lands just before the player's next one. */
    static ClientPlayNetworking.Server teammateFirst(MccServer server, String type) {
        // Wraps the server without changing it: channel checks and every request pass through
        // unchanged.
        return new ClientPlayNetworking.Server() {
            private boolean done;

            @Override public boolean listensOn(Identifier channel) { return server.listensOn(channel); }

            @Override public void receive(Identifier channel, byte[] data) {
                JsonObject request = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                // done makes this happen once only. The copy gets requestId "teammate" and reaches
                // the server before the player's request, which is forwarded right after it.
                if (!done && request.get("type").getAsString().equals(type)) {
                    done = true;
                    request.addProperty("requestId", "teammate");
                    server.receive(channel, request.toString().getBytes(StandardCharsets.UTF_8));
                }
                server.receive(channel, data);
            }
        };
    }

    static AbstractWidget widget(Screen screen, String message) {
        // The label must match exactly, markers included. The first match wins, and no match fails
        // the test, naming the label.
        return Screens.getWidgets(screen).stream().filter(widget -> widget.getMessage().getString().equals(message))
                .findFirst().orElseThrow(() -> new AssertionError("No widget " + message));
    }

    /** Clicks the widget, then a game tick (in which the server's answer to what the click sent arrives). */
    static void click(Screen screen, String message) {
        AbstractWidget widget = widget(screen, message);
        // The click lands one pixel inside the widget's top-left corner so that it hits that
        // widget, and the tick after it lets the answer arrive.
        screen.mouseClicked(new MouseButtonEvent(widget.getX() + 1, widget.getY() + 1, new MouseButtonInfo(1, 0)), false);
        Minecraft.getInstance().tick();
    }

    /** Clicks into the box, then types the text ("\b" deletes). */
    static void type(Screen screen, String box, String text) {
        // The click focuses the box and also ticks. "\b" becomes a backspace key press, and every
        // other character a typed character.
        click(screen, box);
        for (char c : text.toCharArray()) {
            if (c == '\b') screen.keyPressed(new KeyEvent(KeyEvent.BACKSPACE, 0, 0));
            else screen.charTyped(new CharacterEvent(c, 0));
        }
    }

    static List<GuiGraphicsExtractor.Drawn> drawn(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        // Renders into a fresh extractor with the mouse at -1, -1, outside the screen, so no
        // widget sits under it; drawn holds the items in draw order.
        screen.extractRenderState(graphics, -1, -1, 0);
        return graphics.drawn;
    }

    static GuiGraphicsExtractor.Drawn drawn(Screen screen, String start) {
        // Matches by prefix, since lines such as the spawn rows carry more text after the part
        // tested; items without text are skipped.
        return drawn(screen).stream().filter(d -> d.text() != null && d.text().startsWith(start)).findFirst()
                .orElseThrow(() -> new AssertionError("Not drawn: " + start));
    }

    static List<String> shown(Screen screen) {
        // Keeps only items of kind text, in draw order, which is what the containment checks
        // compare.
        return drawn(screen).stream().filter(d -> d.kind().equals("text")).map(GuiGraphicsExtractor.Drawn::text).toList();
    }
}
