// Stand-in for Xaero's MapWorld: the World Map's saved world, showing one dimension.
package xaero.map.world;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapWorld {
    private final ResourceKey<Level> currentDimensionId;
    private final MapDimension currentDimension;

    public MapWorld(ResourceKey<Level> currentDimensionId, MapDimension currentDimension) {
        this.currentDimensionId = currentDimensionId;
        this.currentDimension = currentDimension;
    }

    public ResourceKey<Level> getCurrentDimensionId() { return currentDimensionId; }
    public MapDimension getCurrentDimension() { return currentDimension; }

    public String getCurrentMultiworld() {
        return currentDimension.getCurrentMultiworld();
    }
}
