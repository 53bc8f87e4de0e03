// Stand-in for Xaero's MinimapElementRenderLocation: where minimap elements are drawn.
package xaero.hud.minimap.element.render;

public enum MinimapElementRenderLocation {
    OVER_MINIMAP
}
