// Stand-in for Fabric API's LevelExtractionContext: what a listener sees while the level is extracted.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.LevelRenderState;

public interface LevelExtractionContext {
    ClientLevel level();

    Camera camera();

    DeltaTracker deltaTracker();

    LevelRenderState levelState();
}
