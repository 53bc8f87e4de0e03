/*
 * Registers the challenge key mapping, captures its key and modifier mask on the controls screen,
 * and turns matching presses during play into a server command. Raw key and mouse presses reach
 * keyPressed and mousePressed, which only record a PendingOpen holding the current level and
 * connection. The end-of-tick handler takes that record and sends the command only if the same
 * level and connection are still present and no screen is open. initialize must run first: the
 * press handlers skip work while the mapping is null, and the tick handler is registered only
 * after the mapping exists.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.mojang.blaze3d.platform.InputConstants;
import com.calmevia.vanilla_client_enhancements.Main;
import com.calmevia.vanilla_client_enhancements.config.ClientConfig;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Challenge GUI keybind that asks the server, by command, to open the challenge GUI while no screen is open. */
public final class ChallengeKeybinds {
    private static ChallengeKeyMapping openChallenges;
    /**
     * Latest matching press, taken and cleared on the next tick; a later press in the same tick
     * overwrites an earlier one.
     */
    private static PendingOpen pending;

    private ChallengeKeybinds() {}

    public static void initialize() {
        openChallenges = new ChallengeKeyMapping(Main.KEY_CATEGORY, ClientConfig.challengeKeyModifiers(),
                ClientConfig::setChallengeKeyModifiers);
        KeyMappingHelper.registerKeyMapping(openChallenges);
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof KeyBindsScreen keybinds)) return;
            // Holds, per screen instance and writable from the lambdas, a modifier key pressed
            // while this mapping is being rebound; -1 means none.
            int[] trackedModifier = {-1};
            ScreenKeyboardEvents.allowKeyPress(keybinds).register((s, event) -> {
                if (keybinds.selectedKey != openChallenges) return true;
                // A modifier key is not bound on press, since it may be held for a following key;
                // it is bound on release only if no other key or click came first.
                if (ChallengeKeyMapping.modifierMask(event.key()) != 0) {
                    trackedModifier[0] = event.key();
                    return false;
                }
                // Escape unbinds; any other key is bound with the modifiers held at press time.
                assign(client, keybinds, event.isEscape() ? InputConstants.UNKNOWN : InputConstants.getKey(event), event.modifiers());
                trackedModifier[0] = -1;
                return false;
            });
            ScreenKeyboardEvents.allowKeyRelease(keybinds).register((s, event) -> {
                // Only the release of the tracked modifier key binds it, and
                // ChallengeKeyMapping.assign then strips that key's own group from the mask.
                if (keybinds.selectedKey != openChallenges || trackedModifier[0] != event.key()) return true;
                assign(client, keybinds, InputConstants.getKey(event), event.modifiers());
                trackedModifier[0] = -1;
                return false;
            });
            ScreenMouseEvents.allowMouseClick(keybinds).register((s, event) -> {
                if (keybinds.selectedKey != openChallenges) return true;
                // A click while this mapping is selected binds the mouse button with the held
                // modifiers and cancels any pending modifier-only binding.
                assign(client, keybinds, InputConstants.Type.MOUSE.getOrCreate(event.button()), event.modifiers());
                trackedModifier[0] = -1;
                return false;
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(ChallengeKeybinds::tick);
    }

    private static void assign(Minecraft client, KeyBindsScreen keybinds, InputConstants.Key key, int modifiers) {
        // After binding, the selection is cleared, its time stamped, the key lookup rebuilt,
        // labels refreshed and options saved so the new key persists.
        openChallenges.assign(key, modifiers);
        keybinds.selectedKey = null;
        keybinds.lastKeySelection = Util.getMillis();
        KeyMapping.resetMapping();
        keybinds.refreshKeybindLabels();
        client.options.save();
    }

    /**
     * Only records the press; the command is sent later from the tick handler.
     */
    public static void keyPressed(long window, int action, KeyEvent event) {
        Minecraft client = Minecraft.getInstance();
        if (openChallenges != null && canCapture(client, window) && openChallenges.accepts(event, action)) {
            pending = new PendingOpen(client.level, client.getConnection());
        }
    }

    public static void mousePressed(long window, MouseButtonInfo event, int action) {
        Minecraft client = Minecraft.getInstance();
        // Clicks also require the mouse to be grabbed.
        if (openChallenges != null && canCapture(client, window) && client.mouseHandler.isMouseGrabbed()
                && openChallenges.accepts(event, action)) {
            pending = new PendingOpen(client.level, client.getConnection());
        }
    }

    /**
     * True only for the active game window with a player, level and connection present and no
     * screen open.
     */
    private static boolean canCapture(Minecraft client, long window) {
        return client != null && client.getWindow().handle() == window && client.isWindowActive()
                && client.player != null && client.level != null && client.getConnection() != null
                && client.gui.screen() == null;
    }

    private static void tick(Minecraft client) {
        // The built-in click count is drained every tick because presses are handled through
        // pending instead, so it never builds up.
        while (openChallenges.consumeClick()) {}
        PendingOpen command = pending;
        // Cleared before the checks so each recorded press is acted on at most once.
        pending = null;
        // A press recorded in another level or connection, or followed by a screen opening or loss
        // of focus, is dropped.
        if (command == null || command.level != client.level
                || command.connection != client.getConnection() || !canCapture(client, client.getWindow().handle())) {
            return;
        }
        // If the server cannot receive MccUiPayload, the player gets a message instead of the
        // command being sent.
        if (!ClientPlayNetworking.canSend(MccUiPayload.TYPE)) {
            client.player.sendSystemMessage(Component.translatable("message.mvce.challenges_unavailable"));
            return;
        }
        MccUiClient.sendServerCommand("ch gui");
    }

    private record PendingOpen(ClientLevel level, ClientPacketListener connection) {}
}
