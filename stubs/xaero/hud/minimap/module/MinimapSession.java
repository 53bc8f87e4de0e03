// Stand-in for Xaero's MinimapSession: the minimap's state while in a world.
package xaero.hud.minimap.module;

import xaero.hud.minimap.world.state.MinimapWorldState;

public class MinimapSession {
    private final MinimapWorldState worldState;

    public MinimapSession(MinimapWorldState worldState) {
        this.worldState = worldState;
    }

    public MinimapWorldState getWorldState() {
        return worldState;
    }
}
