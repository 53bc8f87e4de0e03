// Stand-in for Minecraft's LevelRenderState: what was extracted from the level for one frame, with the
// data mods attach to it (Fabric's FabricRenderState).
package net.minecraft.client.renderer.state;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

public class LevelRenderState implements FabricRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    @Override
    public <T> void setData(RenderStateDataKey<T> key, T value) {
        data.put(key, value);
    }
}
