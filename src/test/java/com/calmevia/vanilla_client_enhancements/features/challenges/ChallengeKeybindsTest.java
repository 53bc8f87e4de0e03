/*
 * Drives a joined test game through real key and mouse input to check the open-challenges binding.
 * Each press goes first to ChallengeKeybinds and then to the game's own keyboard or mouse handler,
 * and ticks follow so the request can go out and the server's answer can be read back through
 * MccUiClient. The controls-screen tests rebind the key by sending events while KeyBindsScreen has
 * it selected. They then check ClientConfig, the two files written under the temp game dir, and
 * that the new binding opens the challenges.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.standin.MccServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChallengeKeybindsTest {
    @TempDir
    Path dir;

    /** A key press as the game handles it, with what KeyboardHandlerMixin adds at its head; then a tick. */
    private static void press(Minecraft client, KeyEvent event) {
        // Action 1 is a press. ChallengeKeybinds sees the event before the game's handler, as it
        // would at runtime, and the tick afterwards lets any request go out.
        long window = client.getWindow().handle();
        ChallengeKeybinds.keyPressed(window, 1, event);
        client.keyboardHandler.keyPress(window, 1, event);
        client.tick();
    }

    @Test
    void openChallengesKeyWithItsModifiersSendsChGuiAndTheAnswerBringsCatalogAndState() throws IOException {
        Minecraft client = MccTestGame.join(dir, new MccServer(MccTestGame.DATA));
        // Binds key 53 with modifier mask 0x3; the presses below vary only their own modifier
        // bits.
        MccTestGame.openChallengesKey().assign(InputConstants.Type.KEYBOARD.getOrCreate(53), 0x3);

        // With no modifier bits held the press sends nothing, so the catalog is still null even
        // after an extra tick.
        press(client, new KeyEvent(53, 0, 0));
        client.tick(); // an answer would arrive on the next tick
        assertNull(MccUiClient.catalog());
        // A press carrying 0x1 is enough here: one tick sends the request and the next brings
        // catalog revision 3 and state revision 7 from the test data.
        press(client, new KeyEvent(53, 0, 0x1));
        client.tick();
        assertEquals(3, MccUiClient.catalog().catalogRevision());
        assertEquals(7, MccUiClient.state().configRevision());
    }

    @Test
    void withoutTheChannelThePlayerIsToldChallengesAreUnavailable() {
        // Joining with a null server leaves no challenge channel, so the press must end in exactly
        // one chat message, the translated unavailable text.
        Minecraft client = MccTestGame.join(dir, null);
        MccTestGame.openChallengesKey().assign(InputConstants.Type.KEYBOARD.getOrCreate(53), 0x3);

        press(client, new KeyEvent(53, 0, 0x2));
        assertEquals(List.of(Component.translatable("message.mvce.challenges_unavailable").getString()),
                client.player.messages.stream().map(Component::getString).toList());
    }

    @Test
    void rebindingOnTheControlsScreenStoresKeyAndModifiers() throws IOException {
        Minecraft client = MccTestGame.join(dir, new MccServer(MccTestGame.DATA));
        KeyBindsScreen controls = new KeyBindsScreen(null, client.options);
        client.setScreenAndShow(controls);
        long window = client.getWindow().handle();
        controls.selectedKey = MccTestGame.openChallengesKey();
        // While the controls screen has the key selected, both events reach it through the
        // keyboard handler. The second event finishes the rebinding and clears the selection.
        client.keyboardHandler.keyPress(window, 1, new KeyEvent(224, 0, 0x40));
        client.keyboardHandler.keyPress(window, 1, new KeyEvent(14, 0, 0x40));

        assertNull(controls.selectedKey);
        // 0xC0 is decimal 192, the form in which the modifiers appear in config/mvce.json; the key
        // itself goes to options.txt.
        assertEquals(0xC0, ClientConfig.challengeKeyModifiers());
        assertTrue(Files.readString(dir.resolve("config/mvce.json")).contains("\"challengeKeyModifiers\": 192"));
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("key_key.mvce.open_challenges:key.keyboard.14"));

        client.setScreenAndShow(null);
        // With the screen closed, the new key with 0x40 held must open the challenges as the old
        // binding did.
        press(client, new KeyEvent(14, 0, 0x40));
        client.tick();
        assertEquals(3, MccUiClient.catalog().catalogRevision());
    }

    @Test
    void aLoneModifierOrAMouseButtonCanBeTheKey() throws IOException {
        Minecraft client = MccTestGame.join(dir, new MccServer(MccTestGame.DATA));
        KeyBindsScreen controls = new KeyBindsScreen(null, client.options);
        client.setScreenAndShow(controls);
        long window = client.getWindow().handle();
        ChallengeKeyMapping key = MccTestGame.openChallengesKey();

        controls.selectedKey = key;
        // Pressing and then releasing (action 0) key 226 on its own makes that lone key the
        // binding, and its label is just "Alt".
        client.keyboardHandler.keyPress(window, 1, new KeyEvent(226, 0, 0x100));
        client.keyboardHandler.keyPress(window, 0, new KeyEvent(226, 0, 0x100));
        assertEquals("Alt", key.getTranslatedKeyMessage().getString());

        controls.selectedKey = key;
        // A mouse button also rebinds while the key is selected, and its modifier bit 0x1 shows as
        // the Shift prefix.
        client.mouseHandler.onButton(window, new MouseButtonInfo(4, 0x1), 1);
        assertEquals("Shift + Button 4", key.getTranslatedKeyMessage().getString());
        client.setScreenAndShow(null);
        MouseButtonInfo button = new MouseButtonInfo(4, 0x1);
        // Mouse input follows the same order as press(): ChallengeKeybinds first, then the game's
        // handler, then two ticks for the request and the answer.
        ChallengeKeybinds.mousePressed(window, button, 1);
        client.mouseHandler.onButton(window, button, 1);
        client.tick();
        client.tick();
        assertEquals(7, MccUiClient.state().configRevision());
    }
}
