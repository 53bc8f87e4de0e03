// Stand-in for Fabric API's ScreenMouseEvents: a screen's listeners that may cancel a click or
// release, and that hear a click after the screen handled it.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Only allow click, after click and allow release are offered here; Fabric's class also has before
 * events for click and release, an after event for release, and allow, before and after scroll
 * events.
 */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ScreenEvents.event(screen, "allowMouseClick", listeners -> (s, event) -> {
            for (AllowMouseClick listener : listeners) if (!listener.allowMouseClick(s, event)) return false;
            return true;
        });
    }

    public static Event<AfterMouseClick> afterMouseClick(Screen screen) {
        return ScreenEvents.event(screen, "afterMouseClick", listeners -> (s, event, consumed) -> {
            boolean result = consumed;
            for (AfterMouseClick listener : listeners) result = listener.afterMouseClick(s, event, result);
            return result;
        });
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return ScreenEvents.event(screen, "allowMouseRelease", listeners -> (s, event) -> {
            for (AllowMouseRelease listener : listeners) if (!listener.allowMouseRelease(s, event)) return false;
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AfterMouseClick {
        boolean afterMouseClick(Screen screen, MouseButtonEvent event, boolean consumed);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent event);
    }
}
