// Stand-in for Minecraft's ARGB: colour arithmetic on packed 0xAARRGGBB ints.
package net.minecraft.util;

import java.awt.Color;

public final class ARGB {
    private ARGB() {}

    /** The colour with its HSB brightness replaced, alpha kept. */
    public static int setBrightness(int color, float brightness) {
        float[] hsb = Color.RGBtoHSB(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, null);
        return color & 0xFF000000 | Color.HSBtoRGB(hsb[0], hsb[1], brightness) & 0xFFFFFF;
    }
}
