// Stand-in for Xaero's MapRegion: a 512x512 block region made of 8x8 tiles (null where not mapped).
package xaero.map.region;

import xaero.map.region.texture.LeafRegionTexture;

public class MapRegion {
    private final LeafRegionTexture[] textures = new LeafRegionTexture[64];

    public LeafRegionTexture getTexture(int x, int z) {
        return textures[z * 8 + x];
    }

    public void setTexture(int x, int z, LeafRegionTexture texture) {
        textures[z * 8 + x] = texture;
    }
}
