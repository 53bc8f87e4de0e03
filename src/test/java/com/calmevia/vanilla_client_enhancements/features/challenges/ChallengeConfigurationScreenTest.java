/*
 * Drives the challenge configuration screen end to end against a server that reads its state from
 * a JSON file. Each test joins through open(), which records every JSON message the client sends
 * before passing it on. It then asks the server with "ch gui" and waits one tick for the screen.
 * The tests click and type through widgets found by their text, and check both what the screen
 * shows and what reached the server, so the order of clicks and ticks matters.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.click;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.shown;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.type;
import static com.calmevia.vanilla_client_enhancements.features.challenges.MabArenaSetupScreenTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmevia.vanilla_client_enhancements.gui.MvceListEntryButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceToggleButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.standin.MccServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChallengeConfigurationScreenTest {
    /**
     * The server's starting state; each test builds a new server from it, so the tests don't share
     * the server's changes.
     */
    static final Path DATA = Path.of("src/test/resources/mcc/challenge-screen.json");

    @TempDir
    Path dir;

    /** The MCC server, with the messages it was sent. */
    private final List<JsonObject> sent = new ArrayList<>();

    @AfterEach
    void closeScreen() {
        // Leaves no screen open, so one test's screen doesn't carry into the next.
        Minecraft.getInstance().setScreenAndShow(null);
    }

    /** Joins the server and asks it for the challenge screen, which it opens; the list shows all modules. */
    private Screen open() throws IOException {
        MccServer server = new MccServer(DATA);
        // The networking hook parses each outgoing payload as UTF-8 JSON into sent before the
        // server handles it, so a message is recorded even when the server refuses it.
        Minecraft client = MccTestGame.join(dir, new ClientPlayNetworking.Server() {
            @Override public boolean listensOn(Identifier channel) { return server.listensOn(channel); }

            @Override public void receive(Identifier channel, byte[] data) {
                sent.add(JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject());
                server.receive(channel, data);
            }
        }, 960, 540);
        MccUiClient.sendServerCommand("ch gui");
        client.tick(); // the server's answer arrives on the next tick
        Screen screen = assertInstanceOf(ChallengeConfigurationScreen.class, client.gui.screen());
        click(screen, "All");
        return screen;
    }

    private List<JsonObject> sent(String type) {
        // Every recorded message needs a string "type"; a message without one would throw here.
        return sent.stream().filter(message -> message.get("type").getAsString().equals(type)).toList();
    }

    private static List<String> widgets(Screen screen, Class<?> type) {
        return Screens.getWidgets(screen).stream().filter(type::isInstance).map(w -> w.getMessage().getString()).toList();
    }

    /** Clicks the last widget of the type (or with the message): the detail's toggle, the footer's button; then a tick. */
    private static void clickLast(Screen screen, Class<?> type, String message) {
        // getLast throws when no widget matches, which fails the test.
        AbstractWidget widget = Screens.getWidgets(screen).stream().filter(type::isInstance)
                .filter(w -> message == null || w.getMessage().getString().equals(message)).toList().getLast();
        // Clicks one pixel inside the widget's top-left corner with SDL3 button 1, the left
        // button.
        screen.mouseClicked(new MouseButtonEvent(widget.getX() + 1, widget.getY() + 1, new MouseButtonInfo(1, 0)), false);
        Minecraft.getInstance().tick();
    }

    @Test
    void serverOpensTheScreenToSearchEditApplyInOneBatchResolveConflictsAndChooseItems() throws IOException {
        Screen screen = open();
        assertTrue(shown(screen).containsAll(List.of("Survival", "Movement", "Hard mode", "Item hunt", "Speed")));
        // With the query "jump", the list shrinks to the two modules whose names contain it in
        // either case; the list is read after a tick.
        type(screen, "Search modules", "jump");
        Minecraft.getInstance().tick();
        assertEquals(List.of("Jump boost", "No jumping"), widgets(screen, ChallengeModuleButton.class));
        // Four backspaces erase the four-letter query before the next clicks.
        type(screen, "Search modules", "\b\b\b\b");
        Minecraft.getInstance().tick();

        click(screen, "Speed");
        // Flips Speed's own toggle.
        clickLast(screen, MvceToggleButton.class, null);
        click(screen, "Hard mode");
        // A right click (SDL3 button 3) steps a choice back one value.
        AbstractWidget difficulty = widget(screen, "Normal");
        screen.mouseClicked(new MouseButtonEvent(difficulty.getX() + 1, difficulty.getY() + 1, new MouseButtonInfo(3, 0)), false);
        assertTrue(widget(screen, "Easy").active);
        click(screen, "+");
        // The three edits so far (Speed's toggle, the difficulty step and the "+" click) go out in
        // one apply message with three mutations, and the config revision moves to 2.
        click(screen, "Apply");
        assertEquals(1, sent("apply").size());
        assertEquals(3, sent("apply").getFirst().getAsJsonArray("mutations").size());
        assertEquals(2, MccUiClient.state().configRevision());
        assertTrue(shown(screen).containsAll(List.of("11", "2 active modules")), () -> String.join(" | ", shown(screen)));

        // In debug mode both may be turned on; the server refuses the pair and the overview lists it.
        click(screen, "No jumping");
        clickLast(screen, MvceToggleButton.class, null);
        click(screen, "Jump boost");
        clickLast(screen, MvceToggleButton.class, null);
        click(screen, "Apply");
        // The second apply is sent, but the revision stays at 2. The screen's widgets shrink to
        // the two conflicting modules and a way back to editing.
        assertEquals(2, sent("apply").size());
        assertEquals(List.of("Jump boost", "No jumping", "Back to Editing"), Screens.getWidgets(screen).stream()
                .map(w -> w.getMessage().getString()).toList());
        assertTrue(shown(screen).contains("1 conflict"));
        assertEquals(2, MccUiClient.state().configRevision());
        click(screen, "Back to Editing");
        // Discard drops the refused draft before the item selection begins.
        click(screen, "Discard");

        click(screen, "Item hunt");
        // "1 selected" is the button of the list setting, and it opens a separate selection
        // screen.
        click(screen, "1 selected");
        Screen selection = assertInstanceOf(ChallengeDataSelectionScreen.class, Minecraft.getInstance().gui.screen());
        click(selection, "Stone");
        // The selection's Apply brings back the configuration screen; the change reaches the
        // server with the outer Apply and is stored as ids joined by commas.
        click(selection, "Apply");
        assertEquals(screen, Minecraft.getInstance().gui.screen());
        click(screen, "Apply");
        assertEquals("minecraft:dirt,minecraft:stone", MccUiClient.state().value("item_hunt", "items", null).getAsString());
        assertTrue(widget(screen, "2 selected").active);
    }

    @Test
    void templateIsSavedWithANameListedAfterARestartPreviewedLoadedAndDeleted() throws IOException {
        Screen screen = open();
        click(screen, "Templates");
        click(screen, "Save Current");
        // A name made only of blanks leaves Save disabled.
        type(screen, "Name", "  ");
        assertFalse(widget(screen, "Save").active);
        type(screen, "Name", "Hard start");
        click(screen, "Save");
        assertTrue(shown(screen).containsAll(List.of("Hard start (1 modules)", "Saved the template \"Hard start\".")));
        click(screen, "Done");

        // The game starts again on the same game directory; the player's templates are still there.
        screen = open();

        // Toggling Hard mode makes the draft differ from the template, so the preview lists the
        // change that loading would make.
        click(screen, "Hard mode");
        clickLast(screen, MvceToggleButton.class, null);
        click(screen, "Templates");
        click(screen, "Preview");
        assertTrue(shown(screen).containsAll(List.of("Hard start by Player", "Turn on · Hard mode")));
        click(screen, "Load into Draft");
        assertTrue(shown(screen).containsAll(List.of("1 active module",
                "Loaded the template \"Hard start\". Apply to save the changes.")));

        click(screen, "Templates");
        // The template is deleted only after a second click, on Confirm Delete.
        click(screen, "Delete");
        click(screen, "Confirm Delete");
        assertTrue(shown(screen).containsAll(List.of("Deleted the template \"Hard start\".", "No templates saved yet.")));
    }

    @Test
    void teamIsCreatedRenamedGivenAPlayerAndDeleted() throws IOException {
        Screen screen = open();
        click(screen, "Teams");
        // The last slot button with an empty label is the one the new team fills.
        clickLast(screen, ChallengeTeamSlotButton.class, "");
        type(screen, "Team name", "Green");
        click(screen, "Create Team");
        // The name field still holds "Green", so typing "ers" makes the new name "Greeners".
        type(screen, "Team name", "ers");
        click(screen, "Rename");
        click(screen, "Steve");
        click(screen, "Assign");
        assertTrue(shown(screen).containsAll(List.of("Greeners", "Team: Greeners · online", "3/4 teams · 3 players")),
                () -> String.join(" | ", shown(screen)));

        click(screen, "Delete Team");
        // Deleting a team first asks through the game's ConfirmScreen.
        click(assertInstanceOf(ConfirmScreen.class, Minecraft.getInstance().gui.screen()), "Delete");
        assertTrue(shown(screen).containsAll(List.of("Free slot 4", "Steve", "No team · online")));
        // Each team change goes out as its own teamAction message, in the order it was made.
        assertEquals(List.of("create", "rename", "assign", "delete"),
                sent("teamAction").stream().map(message -> message.get("action").getAsString()).toList());
        assertEquals(5, MccUiClient.teamState().teamRevision());
        click(screen, "Challenges");
        assertTrue(shown(screen).contains("Categories"));
    }

    @Test
    void startPauseAndResetGoToTheServer() throws IOException {
        Screen screen = open();
        click(screen, "Start");
        // Confirming the start closes the screen, and the server reports the challenge as running.
        click(assertInstanceOf(ConfirmScreen.class, Minecraft.getInstance().gui.screen()), "Start");
        assertNull(Minecraft.getInstance().gui.screen());
        assertTrue(MccUiClient.state().running());

        // Reopens the screen with the same command as open(), waiting one tick for the answer.
        MccUiClient.sendServerCommand("ch gui");
        Minecraft.getInstance().tick();
        screen = Minecraft.getInstance().gui.screen();
        click(screen, "Pause");
        assertTrue(MccUiClient.state().paused());
        assertTrue(widget(screen, "Resume").active);

        // Of the widgets that read "Reset", the last one opens the reset screen.
        clickLast(screen, AbstractWidget.class, "Reset");
        Screen reset = assertInstanceOf(ChallengeResetScreen.class, Minecraft.getInstance().gui.screen());
        // The last list entry picks the reset, and a ConfirmScreen then asks again before "Reset
        // World" sends the command.
        clickLast(reset, MvceListEntryButton.class, null);
        click(assertInstanceOf(ConfirmScreen.class, Minecraft.getInstance().gui.screen()), "Reset World");
        assertEquals("challenge reset confirm", sent("command").getLast().get("command").getAsString());
        // Asks for the state again; after the tick, the challenge is no longer running.
        MccUiClient.requestState();
        Minecraft.getInstance().tick();
        assertFalse(MccUiClient.state().running());
    }
}
