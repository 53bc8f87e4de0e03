// Stand-in for Fabric API's ScreenKeyboardEvents: a screen's listeners that may cancel a key press or
// release before the screen sees it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/**
 * Only the allow events for key press and release are offered here; Fabric's class also has before
 * and after events for both.
 */
public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ScreenEvents.event(screen, "allowKeyPress", listeners -> (s, event) -> {
            for (AllowKeyPress listener : listeners) if (!listener.allowKeyPress(s, event)) return false;
            return true;
        });
    }

    public static Event<AllowKeyRelease> allowKeyRelease(Screen screen) {
        return ScreenEvents.event(screen, "allowKeyRelease", listeners -> (s, event) -> {
            for (AllowKeyRelease listener : listeners) if (!listener.allowKeyRelease(s, event)) return false;
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface AllowKeyRelease {
        boolean allowKeyRelease(Screen screen, KeyEvent event);
    }
}
