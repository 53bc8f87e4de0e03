// Stand-in for Xaero's MapConnectionNode: one saved map (multiworld) of a dimension.
package xaero.map.world;

public class MapConnectionNode {
    private final String mw;

    public MapConnectionNode(String mw) {
        this.mw = mw;
    }

    public String getMw() {
        return mw;
    }
}
