// Stand-in for Fabric API's ScreenEvents: after a screen's init, and per-screen events (before it is
// drawn, when it is removed) that live until the screen is initialised again.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private static final Map<Screen, Map<String, Event<?>>> PER_SCREEN = new WeakHashMap<>();

    public static final Event<AfterInit> AFTER_INIT = Event.create(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, width, height);
    });

    private ScreenEvents() {}

    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return event(screen, "beforeExtract", listeners -> (s, graphics, mouseX, mouseY, tickDelta) -> {
            for (BeforeExtract listener : listeners) listener.beforeExtract(s, graphics, mouseX, mouseY, tickDelta);
        });
    }

    public static Event<Remove> remove(Screen screen) {
        return event(screen, "remove", listeners -> s -> {
            for (Remove listener : listeners) listener.onRemove(s);
        });
    }

    /** Drops a screen's own listeners; the game does this before each init of the screen. */
    public static void clear(Screen screen) {
        PER_SCREEN.remove(screen);
    }

    @SuppressWarnings("unchecked")
    static <T> Event<T> event(Screen screen, String name, Function<List<T>, T> invoker) {
        return (Event<T>) PER_SCREEN.computeIfAbsent(screen, s -> new HashMap<>())
                .computeIfAbsent(name, n -> Event.create(invoker));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }
}
