// Stand-in for Xaero's Minimap: the minimap drawn on the HUD, centred on the player, with the renderers
// drawn over it (waypoints and what mods add).
package xaero.hud.minimap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import xaero.hud.minimap.element.render.MinimapElementGraphics;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.over.MinimapElementOverMapRendererHandler;
import xaero.hud.minimap.waypoint.render.WaypointMapRenderer;

public class Minimap {
    private final MinimapElementOverMapRendererHandler overMapRendererHandler = new MinimapElementOverMapRendererHandler();
    private final WaypointMapRenderer waypointMapRenderer = new WaypointMapRenderer();

    public MinimapElementOverMapRendererHandler getOverMapRendererHandler() {
        return overMapRendererHandler;
    }

    public WaypointMapRenderer getWaypointMapRenderer() {
        return waypointMapRenderer;
    }

    /** One frame of the minimap, centred at (centerX, centerY), radius GUI pixels wide, zoom pixels per block. */
    public void render(GuiGraphicsExtractor graphics, int centerX, int centerY, int radius, double zoom) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) return;
        overMapRendererHandler.render(new MinimapElementRenderInfo(client.level.dimension(), client.player.position()),
                new MinimapElementGraphics(graphics), centerX, centerY, radius, zoom, 1.0F);
    }
}
