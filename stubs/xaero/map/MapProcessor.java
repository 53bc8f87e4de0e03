// Stand-in for Xaero's MapProcessor: the World Map's state for the level it maps: its saved world, cave
// layer and regions (made on request with create).
package xaero.map;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import xaero.map.region.MapRegion;
import xaero.map.world.MapWorld;

public class MapProcessor {
    private record RegionKey(int caveLayer, int x, int z) {}

    public final Object renderThreadPauseSync = new Object();
    private final ClientLevel world;
    private final MapWorld mapWorld;
    private final Map<RegionKey, MapRegion> regions = new HashMap<>();
    private int currentCaveLayer;

    public MapProcessor(ClientLevel world, MapWorld mapWorld) {
        this.world = world;
        this.mapWorld = mapWorld;
    }

    public ClientLevel getWorld() { return world; }
    public MapWorld getMapWorld() { return mapWorld; }
    public int getCurrentCaveLayer() { return currentCaveLayer; }
    public boolean isMapWorldUsable() { return mapWorld != null; }
    public boolean isRenderingPaused() { return false; }

    /** Whether the map shown is being recorded: it maps the level the client is in. */
    public boolean isCurrentMultiworldWritable() {
        return world == Minecraft.getInstance().level;
    }

    public MapRegion getLeafMapRegion(int caveLayer, int x, int z, boolean create) {
        RegionKey key = new RegionKey(caveLayer, x, z);
        return create ? regions.computeIfAbsent(key, k -> new MapRegion()) : regions.get(key);
    }
}
