// Stand-in for Xaero's ElementRenderLocation: where World Map elements are drawn.
package xaero.map.element.render;

public enum ElementRenderLocation {
    WORLD_MAP
}
