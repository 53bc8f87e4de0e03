/*
 * Turns a mouse position on a map screen into a world point. GUI coordinates are scaled to pixels,
 * offset from the screen centre, divided by zoom (pixels per block) and added to the camera
 * position. The result is null for non-finite input, positions outside the window or coordinates
 * beyond 30,000,000. Otherwise it is snapped to a block centre.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import net.minecraft.world.phys.Vec3;

record MapPingProjection(
        double cameraX,
        double cameraZ,
        double zoom,
        int pixelWidth,
        int pixelHeight,
        double guiScale
) {
    Vec3 point(double mouseX, double mouseY, double y) {
        if (!Double.isFinite(zoom) || zoom <= 0
                || !Double.isFinite(guiScale) || guiScale <= 0
                || !Double.isFinite(mouseX) || !Double.isFinite(mouseY)
                || mouseX < 0 || mouseY < 0
                || mouseX * guiScale >= pixelWidth
                || mouseY * guiScale >= pixelHeight) return null;
        var x = cameraX + ((mouseX * guiScale - pixelWidth / 2) / zoom);
        var z = cameraZ + ((mouseY * guiScale - pixelHeight / 2) / zoom);
        if (!Double.isFinite(x)
                || !Double.isFinite(z)
                || Math.abs(x) > 30_000_000
                || Math.abs(z) > 30_000_000
                || !Double.isFinite(y)) {
            return null;
        }
        return new Vec3(Math.floor(x) + 0.5, y, Math.floor(z) + 0.5);
    }

    static double height(int mapHeight, double playerY) {
        // A height of Short.MAX_VALUE falls back to the player's Y; any other height places the
        // ping one block above it.
        return mapHeight == Short.MAX_VALUE ? playerY : mapHeight + 1.0;
    }
}
