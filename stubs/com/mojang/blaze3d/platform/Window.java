// Stand-in for blaze3d's Window: the game window, known to the input handlers by its handle.
// (The borderless-fullscreen issue turns this into a real SDL window.)
package com.mojang.blaze3d.platform;

public class Window {
    private final long handle = 1L;

    public long handle() {
        return handle;
    }
}
