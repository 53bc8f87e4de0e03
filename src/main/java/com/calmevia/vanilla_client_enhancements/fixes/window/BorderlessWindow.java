/*
 * Toggles the game window between its normal state and a borderless window sized to its monitor's
 * desktop mode, and back again. Each toggle call checks the borderless flag. Enabling first
 * records the window's position, size and, on Windows, its style in the fields, then reshapes the
 * window. Disabling hands those recorded values to restore. On Windows the work goes through
 * User32 on the native handle, elsewhere through SDL window calls, and any failure is logged
 * rather than rethrown.
 */
package com.calmevia.vanilla_client_enhancements.fixes.window;

import com.mojang.blaze3d.platform.Window;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLProperties;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_DisplayMode;
import org.lwjgl.sdl.SDL_Rect;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Platform;
import org.lwjgl.system.windows.RECT;
import org.lwjgl.system.windows.User32;

/**
 * Converts the existing normal window into a borderless window that covers
 * the current monitor. On Windows the native handle comes from SDL3.
 */
public final class BorderlessWindow {

    /**
     * Set only after enabling succeeds and cleared only after restoring succeeds, so a failed
     * attempt leaves the next toggle trying the same direction again.
     */
    private boolean borderless;
    private int previousX;
    private int previousY;
    private int previousWidth;
    private int previousHeight;
    /**
     * Read and written back only on the Windows path; on other platforms it is never used.
     */
    private long previousStyle;

    public void toggle(Minecraft client) {
        Window window = client.getWindow();
        long handle = window.handle();

        if (!borderless) {
            int display = SDLVideo.SDL_GetDisplayForWindow(handle);
            // SDL returns display ID 0 when it cannot tell which display holds the window, so the
            // primary display is used instead.
            if (display == 0) display = SDLVideo.SDL_GetPrimaryDisplay();
            SDL_DisplayMode mode = SDLVideo.SDL_GetDesktopDisplayMode(display);
            if (mode == null) {
                WindowFix.LOGGER.warn("Could not determine monitor video mode.");
                return;
            }

            // True once the previous-* fields hold this window's current geometry; only then is
            // rolling back on failure meaningful, since restore would otherwise apply stale or
            // zero values.
            boolean captured = false;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                SDL_Rect monitorBounds = SDL_Rect.malloc(stack);
                requireSdl(SDLVideo.SDL_GetDisplayBounds(display, monitorBounds), "read display bounds");

                if (Platform.get() == Platform.WINDOWS) {
                    long hwnd = win32Handle(handle);
                    RECT windowRect = RECT.malloc(stack);
                    if (!User32.GetWindowRect(null, hwnd, windowRect)) {
                        throw new IllegalStateException("Could not read the Win32 window bounds");
                    }
                    previousX = windowRect.left();
                    previousY = windowRect.top();
                    // Size comes from edge differences, for example left 100 and right 1380 give
                    // width 1280, the same outer-rect form that SetWindowPos takes back in
                    // restore.
                    previousWidth = windowRect.right() - windowRect.left();
                    previousHeight = windowRect.bottom() - windowRect.top();
                    previousStyle = User32.GetWindowLongPtr(hwnd, User32.GWL_STYLE);
                    captured = true;
                    long borderlessStyle = previousStyle;
                    // Strip caption, sizing frame and minimize/maximize boxes
                    borderlessStyle &= ~0xc70000L;
                    // The style is written before SetWindowPos so the repositioning happens with
                    // the new frame already in effect.
                    User32.SetWindowLongPtr(null, hwnd, User32.GWL_STYLE, borderlessStyle);
                    // 100 = SWP_NOZORDER | SWP_FRAMECHANGED | SWP_SHOWWINDOW
                    User32.SetWindowPos(null, hwnd, 0L,
                        monitorBounds.x(), monitorBounds.y(), mode.w(), mode.h(), 100);
                } else {
                    // Each SDL output value comes back through a one-int stack buffer, read with
                    // get(0) only after the call reports success.
                    IntBuffer windowX = stack.mallocInt(1), windowY = stack.mallocInt(1);
                    IntBuffer windowWidth = stack.mallocInt(1), windowHeight = stack.mallocInt(1);
                    requireSdl(SDLVideo.SDL_GetWindowPosition(handle, windowX, windowY), "read window position");
                    requireSdl(SDLVideo.SDL_GetWindowSize(handle, windowWidth, windowHeight), "read window size");
                    previousX = windowX.get(0);   previousY = windowY.get(0);
                    previousWidth = windowWidth.get(0); previousHeight = windowHeight.get(0);
                    captured = true;

                    requireSdl(SDLVideo.SDL_SetWindowBordered(handle, false), "remove window border");
                    requireSdl(SDLVideo.SDL_SetWindowResizable(handle, true), "make window resizable");
                    // Position comes from the display bounds and size from the desktop mode, so on
                    // a second monitor whose bounds start at x 1920 the window starts there at
                    // that monitor's resolution.
                    requireSdl(SDLVideo.SDL_SetWindowPosition(handle, monitorBounds.x(), monitorBounds.y()), "position window");
                    requireSdl(SDLVideo.SDL_SetWindowSize(handle, mode.w(), mode.h()), "resize window");
                }

                borderless = true;
                WindowFix.LOGGER.info("Borderless fullscreen enabled: {}x{}", mode.w(), mode.h());
            } catch (Throwable t) {
                WindowFix.LOGGER.error("Failed to enable borderless fullscreen.", t);
                // A failure before capture has changed nothing, so no rollback is done.
                if (captured) restore(handle);
            }
        } else {
            restore(handle);
        }
    }

    /**
     * Relies on the previous-* fields filled by toggle's enabling path; on error it logs and
     * leaves borderless true, so the next toggle tries restoring again.
     */
    private void restore(long handle) {
        try {
            if (Platform.get() == Platform.WINDOWS) {
                long hwnd = win32Handle(handle);
                User32.SetWindowLongPtr(null, hwnd, User32.GWL_STYLE, previousStyle);
                User32.SetWindowPos(null, hwnd, 0L,
                    previousX, previousY, previousWidth, previousHeight, 100);
            } else {
                requireSdl(SDLVideo.SDL_SetWindowBordered(handle, true), "restore window border");
                requireSdl(SDLVideo.SDL_SetWindowPosition(handle, previousX, previousY), "restore window position");
                requireSdl(SDLVideo.SDL_SetWindowSize(handle, previousWidth, previousHeight), "restore window size");
            }
            borderless = false;
            WindowFix.LOGGER.info("Borderless fullscreen disabled; restored {}x{} at {},{}",
                previousWidth, previousHeight, previousX, previousY);
        } catch (Throwable t) {
            WindowFix.LOGGER.error("Failed to restore windowed mode.", t);
        }
    }

    /**
     * Asks SDL for the native Win32 window handle.
     */
    private static long win32Handle(long sdlWindow) {
        int properties = SDLVideo.SDL_GetWindowProperties(sdlWindow);
        // The lookup yields the given default 0 when SDL has no such handle, which the check below
        // turns into an exception.
        long hwnd = SDLProperties.SDL_GetPointerProperty(properties, "SDL.window.win32.hwnd", 0L);
        if (hwnd == 0L) {
            throw new IllegalStateException("SDL did not provide a native Win32 window handle");
        }
        return hwnd;
    }

    private static void requireSdl(boolean successful, String action) {
        if (!successful) {
            // SDL_GetError adds SDL's last error message to the exception text.
            throw new IllegalStateException("Could not " + action + ": " + SDLError.SDL_GetError());
        }
    }
}
