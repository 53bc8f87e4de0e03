/*
 * Tests the pings on Xaero's maps. The first test builds the minimap and World Map sessions and a
 * region with one mapped tile, then opens the World Map. It checks that a click pings only after a
 * frame drawn for the current session, and that the ping shows on both maps. The second test
 * covers the pure helpers directly: the click-to-world projection and height, whether a map is
 * live, click handling and how many map integrations are created for the installed mods.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmevia.vanilla_client_enhancements.features.ping.ActivePing;
import com.calmevia.vanilla_client_enhancements.features.ping.PingFeature;
import com.calmevia.vanilla_client_enhancements.features.ping.PingTestGame;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.common.HudMod;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.world.state.MinimapWorldState;
import xaero.hud.path.XaeroPath;
import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;
import xaero.map.region.texture.LeafRegionTexture;
import xaero.map.world.MapConnectionNode;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

class XaeroPingMapsTest {
    @TempDir Path dir;

    /** Whether a fill of the colour covers the GUI point. */
    private static boolean marked(GuiGraphicsExtractor graphics, int color, int x, int y) {
        // A fill's text holds its size as width x height; bounds are half-open, so a fill at (496,
        // 296) with text 8x8 covers (500, 300) but not (504, 300).
        return graphics.drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == color
                && d.x() <= x && d.y() <= y && d.x() + Integer.parseInt(d.text().split("x")[0]) > x
                && d.y() + Integer.parseInt(d.text().split("x")[1]) > y);
    }

    @Test
    void clickTowardsTheWorldMapsCornerPingsThereOnlyAfterAFrameOfThatMapAndThePingShowsOnBothMaps() {
        Minecraft client = PingTestGame.start(dir);
        LocalPlayer player = PingTestGame.join(client, null);
        new HudMod();
        new WorldMap();
        BuiltInHudModules.MINIMAP.setCurrentSession(new MinimapSession(new MinimapWorldState(new XaeroPath("local/world"))));
        MapProcessor processor = new MapProcessor(client.level, new MapWorld(client.level.dimension(),
                new MapDimension("mw", new MapConnectionNode("mw"))));
        new WorldMapSession(processor);
        // The map centres on the player at (0.5, 0.5), one block per window pixel at GUI scale 2; the GUI point
        // (500, 300), towards the bottom-right corner, is block (360, 240): texture (5, 3) of region (0, 0), pixel (40, 48).
        LeafRegionTexture tile = new LeafRegionTexture();
        tile.setHeights(40, 48, 70, 71);
        processor.getLeafMapRegion(processor.getCurrentCaveLayer(), 0, 0, true).setTexture(5, 3, tile);
        client.tick();

        GuiMap map = new GuiMap(processor, player);
        client.setScreenAndShow(map);
        assertEquals(640, map.width);
        client.mouseHandler.setCursor(500, 300);
        // This first frame, with the processor's own session, is what the later mismatched frame
        // has to discard.
        client.gameRenderer.extractScreen(new GuiGraphicsExtractor(640, 360), -1, -1, 0);
        // A frame in which the World Map's session shows another world drops what the last frame projected.
        new WorldMapSession(new MapProcessor(new ClientLevel(), processor.getMapWorld()));
        client.gameRenderer.extractScreen(new GuiGraphicsExtractor(640, 360), -1, -1, 0);
        // The click comes after a frame drawn for another world, so it finds no projection and no
        // ping is made.
        PingTestGame.click(client, 2);
        assertTrue(PingFeature.mapPings(PingTestGame.OVERWORLD).isEmpty());

        // Restoring the session and drawing one more frame makes the projection usable again for
        // the next click.
        new WorldMapSession(processor);
        client.gameRenderer.extractScreen(new GuiGraphicsExtractor(640, 360), -1, -1, 0);
        PingTestGame.click(client, 2);

        List<ActivePing> pings = PingFeature.mapPings(PingTestGame.OVERWORLD);
        assertEquals(1, pings.size());
        // Each horizontal coordinate is the block's centre, 360 + 0.5 and 240 + 0.5.
        assertEquals(new Vec3(360.5, 72, 240.5), pings.getFirst().position());
        // The colour depends on the time given, so it is read just before the frames that are
        // expected to draw it.
        int color = pings.getFirst().argb(System.currentTimeMillis());
        GuiGraphicsExtractor worldMap = new GuiGraphicsExtractor(640, 360);
        client.gameRenderer.extractScreen(worldMap, -1, -1, 0);
        assertTrue(marked(worldMap, color, 500, 300));
        GuiGraphicsExtractor minimap = new GuiGraphicsExtractor(640, 360);
        HudMod.INSTANCE.getMinimap().render(minimap, 560, 80, 50, 0.1);
        // The offsets are the ping's distance from the player, 360 and 240 blocks, times 0.1, the
        // last argument of render: 36 and 24.
        assertTrue(marked(minimap, color, 560 + 36, 80 + 24));
    }

    @Test
    void mapClicksPingOnlyInsideTheLiveMapAtTheMappedHeight() {
        MapPingProjection projection = new MapPingProjection(0.5, 0.5, 2, 854, 480, 2);
        assertEquals(new Vec3(-52.5, 64, 10.5), projection.point(160, 130, 64));
        // 427 is 854 divided by the last argument, 2, so it lies one column past the GUI, and −1
        // lies one column before it; both give null.
        assertEquals(null, projection.point(427, 100, 64));
        assertEquals(null, projection.point(-1, 100, 64));
        assertEquals(null, new MapPingProjection(0.5, 0.5, 0, 854, 480, 2).point(100, 100, 64));
        assertEquals(null, new MapPingProjection(3e7, 0.5, 1, 854, 480, 2).point(300, 100, 64));
        // A Short.MAX_VALUE height returns the fallback unchanged, while a mapped height of 70
        // gives 71, one block above it.
        assertEquals(64.25, MapPingProjection.height(Short.MAX_VALUE, 64.25));
        assertEquals(71, MapPingProjection.height(70, 64.25));

        // A map counts as live when both ids match, or when the flag is true and the third
        // argument is null; a mismatch, or a null first id, does not.
        assertTrue(WorldMapPingVisibility.isLiveMap("mw", false, "mw"));
        assertTrue(WorldMapPingVisibility.isLiveMap("mw", true, null));
        assertFalse(WorldMapPingVisibility.isLiveMap("mw", false, "other"));
        assertFalse(WorldMapPingVisibility.isLiveMap(null, true, "mw"));

        // The throwing supplier shows that the check is skipped in this case, and the click is
        // still reported as handled.
        assertTrue(WorldMapPingInput.handleMouseClick(false, true, () -> { throw new AssertionError(); }));
        assertFalse(WorldMapPingInput.handleMouseClick(true, false, () -> false));
        assertTrue(WorldMapPingInput.handleMouseClick(true, false, () -> true));
        // One integration is created for each accepted Xaero id: one when only the minimap is
        // accepted, two when both are.
        assertEquals(1, XaeroPingMaps.create("xaerominimap"::equals).size());
        assertEquals(2, XaeroPingMaps.create(id -> id.startsWith("xaero")).size());
    }
}
