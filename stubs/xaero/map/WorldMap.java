// Stand-in for Xaero's World Map mod object: the one instance (set when the mod loads), its configs, and
// the handler drawing elements on the map.
package xaero.map;

import xaero.map.config.WorldMapConfigs;
import xaero.map.element.MapElementRenderHandler;

public class WorldMap {
    public static WorldMap INSTANCE;
    public static MapElementRenderHandler mapElementRenderHandler;

    private final WorldMapConfigs configs = new WorldMapConfigs();

    public WorldMap() {
        INSTANCE = this;
        mapElementRenderHandler = new MapElementRenderHandler();
    }

    public WorldMapConfigs getConfigs() {
        return configs;
    }
}
