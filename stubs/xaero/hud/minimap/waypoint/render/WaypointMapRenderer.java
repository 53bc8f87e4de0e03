// Stand-in for Xaero's WaypointMapRenderer: whether waypoints are drawn at a place on the minimap (over
// the map).
package xaero.hud.minimap.waypoint.render;

import xaero.hud.minimap.element.render.MinimapElementRenderLocation;

public class WaypointMapRenderer {
    public boolean shouldRender(MinimapElementRenderLocation location) {
        return location == MinimapElementRenderLocation.OVER_MINIMAP;
    }
}
