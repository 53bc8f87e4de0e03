/*
 * Checks the fullscreen toggle on a real SDL window. Each test creates the client, runs
 * WindowFix.initialize and then opens the window through its handle. Assumptions on the video
 * driver let only one test run on a given machine. On a driver that can move windows, the test
 * checks that a toggle makes the window borderless over the display's bounds at the desktop mode's
 * size, and that a second toggle restores it. On the offscreen driver, the test checks that the
 * failure is logged to stderr and the window is left unchanged.
 */
package com.calmevia.vanilla_client_enhancements.fixes.window;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_DisplayMode;
import org.lwjgl.sdl.SDL_Rect;
import org.lwjgl.system.MemoryStack;

/** Runs what Main starts, then what the woven fullscreen toggle calls, on the real SDL window. */
class WindowFixTest {
    /** x, y, width, height and 1 when borderless, as SDL reports them. */
    private static int[] readBack(long window) {
        // Waits until pending window changes take effect, so the values read back reflect the
        // toggle.
        SDLVideo.SDL_SyncWindow(window);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var x = stack.mallocInt(1); var y = stack.mallocInt(1); var w = stack.mallocInt(1); var h = stack.mallocInt(1);
            SDLVideo.SDL_GetWindowPosition(window, x, y);
            SDLVideo.SDL_GetWindowSize(window, w, h);
            int borderless = (SDLVideo.SDL_GetWindowFlags(window) & SDLVideo.SDL_WINDOW_BORDERLESS) != 0 ? 1 : 0;
            return new int[] {x.get(0), y.get(0), w.get(0), h.get(0), borderless};
        }
    }

    private static long startedWindow() {
        Minecraft client = new Minecraft(new File("."), 640, 360);
        WindowFix.initialize();
        return client.getWindow().handle();
    }

    @Test
    void toggleGoesBorderlessOnTheDisplayAndBack() {
        long window = startedWindow();
        // SDL's offscreen driver cannot move windows; see failedToggleIsLoggedAndLeavesTheWindow
        assumeFalse("offscreen".equals(SDLVideo.SDL_GetCurrentVideoDriver()));
        int[] before = readBack(window);
        int display = SDLVideo.SDL_GetDisplayForWindow(window);
        SDL_DisplayMode mode = SDLVideo.SDL_GetDesktopDisplayMode(display);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_Rect bounds = SDL_Rect.malloc(stack);
            SDLVideo.SDL_GetDisplayBounds(display, bounds);

            assertTrue(WindowFix.toggleFullScreen());
            // The expected window sits at the display's origin with the desktop mode's size and
            // the borderless flag set to 1.
            assertArrayEquals(new int[] {bounds.x(), bounds.y(), mode.w(), mode.h(), 1}, readBack(window));
        }
        assertTrue(WindowFix.toggleFullScreen());
        // The second toggle must restore the exact position, size and border captured before the
        // first.
        assertArrayEquals(before, readBack(window));
    }

    @Test
    void failedToggleIsLoggedAndLeavesTheWindow() {
        long window = startedWindow();
        assumeTrue("offscreen".equals(SDLVideo.SDL_GetCurrentVideoDriver()));
        int[] before = readBack(window);
        // The old stream is restored in finally, so later output reaches stderr even if the toggle
        // throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // The return value is not checked here; only the log and the unchanged window are.
            WindowFix.toggleFullScreen();
        } finally {
            System.setErr(err);
        }
        // The supplier puts the captured log into the failure message.
        assertTrue(log.toString().contains("Failed to enable borderless fullscreen"), log::toString);
        assertArrayEquals(before, readBack(window));
    }
}
