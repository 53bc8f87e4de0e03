// Stand-in for Xaero's ElementRenderInfo: a World Map frame: where it is drawn, the world point at its
// centre, its zoom (pixels per block) and the dimension shown.
package xaero.map.element.render;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ElementRenderInfo {
    public final ElementRenderLocation location;
    public final Vec3 renderPos;
    public final double scale;
    public final ResourceKey<Level> mapDimension;

    public ElementRenderInfo(ElementRenderLocation location, Vec3 renderPos, double scale,
                             ResourceKey<Level> mapDimension) {
        this.location = location;
        this.renderPos = renderPos;
        this.scale = scale;
        this.mapDimension = mapDimension;
    }
}
