package com.calmevia.vanilla_client_enhancements.features.ping.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmevia.vanilla_client_enhancements.features.ping.ActivePing;
import com.calmevia.vanilla_client_enhancements.features.ping.PingFeature;
import com.calmevia.vanilla_client_enhancements.features.ping.PingTestGame;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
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
        return graphics.drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == color
                && d.x() <= x && d.y() <= y && d.x() + Integer.parseInt(d.text().split("x")[0]) > x
                && d.y() + Integer.parseInt(d.text().split("x")[1]) > y);
    }

    @Test
    void clickOnTheWorldMapPingsThereAndThePingShowsOnBothMaps() {
        Minecraft client = PingTestGame.start(dir);
        LocalPlayer player = PingTestGame.join(client, null);
        new HudMod();
        new WorldMap();
        BuiltInHudModules.MINIMAP.setCurrentSession(new MinimapSession(new MinimapWorldState(new XaeroPath("local/world"))));
        MapProcessor processor = new MapProcessor(client.level, new MapWorld(client.level.dimension(),
                new MapDimension("mw", new MapConnectionNode("mw"))));
        new WorldMapSession(processor);
        LeafRegionTexture tile = new LeafRegionTexture();
        tile.setHeights(33, 20, 70, 71);
        processor.getLeafMapRegion(processor.getCurrentCaveLayer(), 0, 0, true).setTexture(0, 0, tile);
        client.tick();

        GuiMap map = new GuiMap(processor, player);
        client.setScreenAndShow(map);
        map.extractRenderState(new GuiGraphicsExtractor(640, 360), -1, -1, 0);
        Window window = client.getWindow();
        double scale = window.getGuiScale();
        client.mouseHandler.setCursor((window.getWidth() / 2 + 33) / scale, (window.getHeight() / 2 + 20) / scale);
        PingTestGame.click(client, 2);

        List<ActivePing> pings = PingFeature.mapPings(PingTestGame.OVERWORLD);
        assertEquals(1, pings.size());
        assertEquals(new Vec3(33.5, 72, 20.5), pings.getFirst().position());
        int color = pings.getFirst().argb(System.currentTimeMillis());
        GuiGraphicsExtractor worldMap = new GuiGraphicsExtractor(640, 360);
        map.extractRenderState(worldMap, -1, -1, 0);
        assertTrue(marked(worldMap, color, (int) ((window.getWidth() / 2 + 33) / scale),
                (int) ((window.getHeight() / 2 + 20) / scale)));
        GuiGraphicsExtractor minimap = new GuiGraphicsExtractor(640, 360);
        HudMod.INSTANCE.getMinimap().render(minimap, 560, 80, 50, 1.0);
        assertTrue(marked(minimap, color, 560 + 33, 80 + 20));
    }

    @Test
    void mapClicksPingOnlyInsideTheLiveMapAtTheMappedHeight() {
        MapPingProjection projection = new MapPingProjection(0.5, 0.5, 2, 854, 480, 2);
        assertEquals(new Vec3(-52.5, 64, 10.5), projection.point(160, 130, 64));
        assertEquals(null, projection.point(427, 100, 64));
        assertEquals(null, projection.point(-1, 100, 64));
        assertEquals(null, new MapPingProjection(0.5, 0.5, 0, 854, 480, 2).point(100, 100, 64));
        assertEquals(null, new MapPingProjection(3e7, 0.5, 1, 854, 480, 2).point(300, 100, 64));
        assertEquals(64.25, MapPingProjection.height(Short.MAX_VALUE, 64.25));
        assertEquals(71, MapPingProjection.height(70, 64.25));

        assertTrue(WorldMapPingVisibility.isLiveMap("mw", false, "mw"));
        assertTrue(WorldMapPingVisibility.isLiveMap("mw", true, null));
        assertFalse(WorldMapPingVisibility.isLiveMap("mw", false, "other"));
        assertFalse(WorldMapPingVisibility.isLiveMap(null, true, "mw"));

        assertTrue(WorldMapPingInput.handleMouseClick(false, true, () -> { throw new AssertionError(); }));
        assertFalse(WorldMapPingInput.handleMouseClick(true, false, () -> false));
        assertTrue(WorldMapPingInput.handleMouseClick(true, false, () -> true));
        assertEquals(1, XaeroPingMaps.create("xaerominimap"::equals).size());
        assertEquals(2, XaeroPingMaps.create(id -> id.startsWith("xaero")).size());
    }
}
