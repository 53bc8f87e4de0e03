// Stand-in for Xaero's MinimapElementRenderInfo: the minimap frame's dimension and centre (the player).
package xaero.hud.minimap.element.render;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinimapElementRenderInfo {
    public final ResourceKey<Level> mapDimension;
    public final Vec3 renderPos;

    public MinimapElementRenderInfo(ResourceKey<Level> mapDimension, Vec3 renderPos) {
        this.mapDimension = mapDimension;
        this.renderPos = renderPos;
    }
}
