// Stand-in for Xaero's MinimapWorldState: the world the minimap detected itself, which it shows (no
// other world is chosen here).
package xaero.hud.minimap.world.state;

import xaero.hud.path.XaeroPath;

public class MinimapWorldState {
    private final XaeroPath autoWorldPath;

    public MinimapWorldState(XaeroPath autoWorldPath) {
        this.autoWorldPath = autoWorldPath;
    }

    public XaeroPath getAutoWorldPath() {
        return autoWorldPath;
    }

    public XaeroPath getCurrentWorldPath(XaeroPath fallback) {
        return fallback;
    }
}
