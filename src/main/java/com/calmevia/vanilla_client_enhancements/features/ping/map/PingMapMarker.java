/*
 * Draws a ping as a diamond with a translucent black outline, filling one row for each y from −4
 * to 4 around the origin.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

final class PingMapMarker {
    private PingMapMarker() {
    }

    static void draw(Fill fill, int argb) {
        // Black with alpha capped at 190; e.g. an alpha of 255 gives 0xBE000000, and lower alphas
        // are kept as they are.
        var outline = Math.min(argb >>> 24, 190) << 24;
        for (var y = -4; y <= 4; y++) {
            // At y = 0, half = 4: the colour spans x −4 to 5 (9 pixels) and the outline spans −5
            // to 6, one pixel wider on each side.
            var half = 4 - Math.abs(y);
            fill.fill(-half - 1, y, half + 2, y + 1, outline);
            fill.fill(-half, y, half + 1, y + 1, argb);
        }
    }

    @FunctionalInterface
    interface Fill {
        void fill(int x0, int y0, int x1, int y1, int color);
    }
}
