// Stand-in for Xaero's WorldMapSession: the World Map's session in the current world (set when it starts).
package xaero.map;

public class WorldMapSession {
    private static WorldMapSession current;

    private final MapProcessor mapProcessor;

    public WorldMapSession(MapProcessor mapProcessor) {
        this.mapProcessor = mapProcessor;
        current = this;
    }

    public static WorldMapSession getCurrentSession() {
        return current;
    }

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }
}
