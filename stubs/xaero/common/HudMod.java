// Stand-in for Xaero's Minimap mod object: the one instance (set when the mod loads) and its minimap.
package xaero.common;

import xaero.hud.minimap.Minimap;

public class HudMod {
    public static HudMod INSTANCE;

    private final Minimap minimap = new Minimap();

    public HudMod() {
        INSTANCE = this;
    }

    public Minimap getMinimap() {
        return minimap;
    }
}
