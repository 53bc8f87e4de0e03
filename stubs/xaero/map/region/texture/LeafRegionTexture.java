// Stand-in for Xaero's LeafRegionTexture: a 64x64 block tile of a map region with each column's
// heights; 32767 where a height is unknown.
package xaero.map.region.texture;

import java.util.Arrays;

public class LeafRegionTexture {
    private final int[] heights = new int[64 * 64];
    private final int[] topHeights = new int[64 * 64];

    public LeafRegionTexture() {
        Arrays.fill(heights, 32767);
        Arrays.fill(topHeights, 32767);
    }

    public int getHeight(int x, int z) { return heights[z * 64 + x]; }
    public int getTopHeight(int x, int z) { return topHeights[z * 64 + x]; }

    public void setHeights(int x, int z, int height, int topHeight) {
        heights[z * 64 + x] = height;
        topHeights[z * 64 + x] = topHeight;
    }
}
