// Stand-in for blaze3d's Window: the game window, known to the input handlers by its handle. It is a
// real SDL window, opened through lwjgl-sdl when its handle is first asked for (so code that never
// touches the window needs no SDL); where there is no display, SDL's offscreen video driver is used.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.MemoryStack;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;
    private long handle;

    /** A window of the given size in pixels at the given GUI scale (the game's option), opened when first needed. */
    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() {
        if (handle == 0L) {
            if (!SDLInit.SDL_InitSubSystem(SDLInit.SDL_INIT_VIDEO)) {
                SDLHints.SDL_SetHint(SDLHints.SDL_HINT_VIDEO_DRIVER, "offscreen");
                SDLInit.SDL_InitSubSystem(SDLInit.SDL_INIT_VIDEO);
            }
            handle = SDLVideo.SDL_CreateWindow("Minecraft", width, height, SDLVideo.SDL_WINDOW_RESIZABLE);
            if (handle == 0L) throw new IllegalStateException("Could not open the SDL window: " + SDLError.SDL_GetError());
        }
        return handle;
    }

    /** The window's size in pixels, as SDL reports it. */
    public int getWidth() {
        return pixelSize()[0];
    }

    public int getHeight() {
        return pixelSize()[1];
    }

    public double getGuiScale() {
        return guiScale;
    }

    /** The GUI's size: the window's size divided by the GUI scale, rounded up. */
    public int getGuiScaledWidth() {
        return (int) Math.ceil(getWidth() / getGuiScale());
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(getHeight() / getGuiScale());
    }

    private int[] pixelSize() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            SDLVideo.SDL_GetWindowSizeInPixels(handle(), width, height);
            return new int[] {width.get(0), height.get(0)};
        }
    }
}
