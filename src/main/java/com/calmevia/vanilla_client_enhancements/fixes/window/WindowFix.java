package com.calmevia.vanilla_client_enhancements.fixes.window;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Borderless fullscreen: once started, the game's fullscreen toggle turns the
 * window borderless on its current display and back (see WindowMixin).
 */
public final class WindowFix {
    public static final Logger LOGGER = LoggerFactory.getLogger(WindowFix.class);
    private static BorderlessWindow borderlessWindow;

    private WindowFix() {}

    public static void initialize() {
        borderlessWindow = new BorderlessWindow();
    }

    /** Called in place of the game's fullscreen toggle; false while the fix is not started. */
    public static boolean toggleFullScreen() {
        if (borderlessWindow == null) return false;
        borderlessWindow.toggle(Minecraft.getInstance());
        return true;
    }
}
