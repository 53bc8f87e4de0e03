// Stand-in for Xaero's MapDimension: a dimension's saved maps: the one shown, and the one the player is in.
package xaero.map.world;

public class MapDimension {
    private final String currentMultiworld;
    private final MapConnectionNode playerMapKey;

    public MapDimension(String currentMultiworld, MapConnectionNode playerMapKey) {
        this.currentMultiworld = currentMultiworld;
        this.playerMapKey = playerMapKey;
    }

    public String getCurrentMultiworld() { return currentMultiworld; }
    public MapConnectionNode getPlayerMapKey() { return playerMapKey; }
}
