// Stand-in for Minecraft's KeyboardHandler: the window's key presses (action 1) and releases (0).
// With a screen open they go through Fabric's screen keyboard events to the screen; in the world a
// press clicks the key mappings bound to it. Mixins inject at the head of keyPress.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == 1 && ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) {
                screen.keyPressed(event);
            } else if (action == 0) {
                ScreenKeyboardEvents.allowKeyRelease(screen).invoker().allowKeyRelease(screen, event);
            }
        } else if (action == 1) {
            KeyMapping.click(InputConstants.getKey(event));
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (window == minecraft.getWindow().handle() && screen != null) screen.charTyped(event);
    }
}
