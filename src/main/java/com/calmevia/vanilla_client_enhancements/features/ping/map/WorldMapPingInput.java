/*
 * Lets the ping key place a ping at the world spot under the cursor on the full-screen map. The
 * view snapshot is cleared before each frame is extracted and rebuilt by capture from the map's
 * render position, scale and window size. send checks that the snapshot still matches the open
 * screen, level, window, map id and cave layer before projecting the cursor to world coordinates.
 * Listeners added to each opened map screen call send on a ping-key click or press and swallow the
 * matching release, tracking held inputs per screen.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import com.mojang.blaze3d.platform.Window;
import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.calmevia.vanilla_client_enhancements.features.ping.PingFeature;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import xaero.map.MapProcessor;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.gui.GuiMap;
import xaero.map.region.MapRegion;
import xaero.map.region.texture.LeafRegionTexture;
import xaero.map.world.MapConnectionNode;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

final class WorldMapPingInput {
    /**
     * Latest render snapshot, written by capture and read by send; null after screen init or
     * removal and before each frame until capture runs again.
     */
    private View view;

    void register(KeyMapping pingKey) {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof GuiMap map)) return;
            view = null;
            // One-element arrays let the lambdas below update the held key and button; -1 means
            // nothing is held.
            int[] heldKey = {-1};
            int[] heldMouse = {-1};
            // Clearing the view before each frame means a snapshot from an earlier frame is not
            // used if capture does not run again.
            ScreenEvents.beforeExtract(map)
                .register((s, graphics, x, y, ticks) -> view = null);
            ScreenEvents.remove(map).register(s -> {
                view = null;
                heldMouse[0] = -1;
                heldKey[0] = -1;
            });
            ScreenMouseEvents.afterMouseClick(map).register((s, event, consumed) ->
                handleMouseClick(
                    pingKey.matchesMouse(event),
                    consumed,
                    () -> {
                        // The button is recorded only when a ping was placed, so only that release
                        // is intercepted below.
                        if (!send(map, event.x(), event.y())) return false;
                        heldMouse[0] = event.button();
                        return true;
                    }));
            ScreenMouseEvents.allowMouseRelease(map).register((s, event) -> {
                if (heldMouse[0] != event.button()) return true;
                heldMouse[0] = -1;
                // Only buttons 1 and 3 still pass their release on to the map after a ping.
                return event.button() == 1 || event.button() == 3;
            });
            ScreenKeyboardEvents.allowKeyPress(map).register((s, event) -> {
                if (!pingKey.matches(event) || map.getFocused() instanceof EditBox) return true;
                // A repeated press while the same key is still held is swallowed without sending
                // another ping.
                if (heldKey[0] == event.key()) return false;
                // Reads the cursor in scaled GUI coordinates, the same space as mouse event
                // positions.
                double x = client.mouseHandler.getScaledXPos(client.getWindow());
                double y = client.mouseHandler.getScaledYPos(client.getWindow());
                // When no ping is placed, the press passes through to the map.
                if (!send(map, x, y)) return true;
                heldKey[0] = event.key();
                return false;
            });
            ScreenKeyboardEvents.allowKeyRelease(map).register((s, event) -> {
                // Only the release of the key that placed a ping is swallowed; every other release
                // passes through.
                if (heldKey[0] != event.key()) return true;
                heldKey[0] = -1;
                return false;
            });
        });
    }

    /**
     * Returns consumed unchanged without calling placePing when the binding does not match;
     * otherwise runs placePing and reports the click as consumed if it placed a ping or was
     * already consumed. For example, a matching binding with consumed false and a placed ping
     * gives true.
     */
    static boolean handleMouseClick(
        boolean bindingMatches,
        boolean consumed,
        BooleanSupplier placePing
    ) {
        if (!bindingMatches) return consumed;
        boolean placed = placePing.getAsBoolean();
        return placed || consumed;
    }

    void capture(ElementRenderInfo info, MapProcessor processor) {
        Minecraft client = Minecraft.getInstance();
        // Captures only when the open screen is a map driven by this same processor.
        if (!(client.gui.screen() instanceof GuiMap map)
            || map.getMapProcessor() != processor) return;
        Window window = client.getWindow();
        view = new View(
            map,
            client.level,
            processor.getMapWorld().getCurrentMultiworld(),
            processor.getCurrentCaveLayer(),
            new MapPingProjection(
                info.renderPos.x,
                info.renderPos.z,
                info.scale,
                window.getWidth(),
                window.getHeight(),
                window.getGuiScale()));
    }

    private boolean send(GuiMap map, double mouseX, double mouseY) {
        Minecraft client = Minecraft.getInstance();
        // Read once into a local so every check and the projection below use the same snapshot.
        View snapshot = view;
        // Rejects when pings are off, there is no player, the snapshot is missing or stale, the
        // window size or scale changed, a text field is focused, a menu is open, or the cursor is
        // over a child widget.
        if (!ClientConfig.pingsEnabled()
            || client.player == null
            || snapshot == null
            || snapshot.screen != map
            || client.gui.screen() != map
            || client.level != snapshot.level
            || snapshot.projection.pixelWidth() != client.getWindow().getWidth()
            || snapshot.projection.pixelHeight() != client.getWindow().getHeight()
            || snapshot.projection.guiScale() != client.getWindow().getGuiScale()
            || map.getFocused() instanceof EditBox
            || map.waypointMenu
            || map.playersMenu
            || map.children().stream().anyMatch(child ->
                child.isMouseOver(mouseX, mouseY))) {
            return false;
        }
        MapProcessor processor = map.getMapProcessor();
        // Map-world state is checked again inside the processor's pause lock, since the snapshot
        // may be a frame old.
        synchronized (processor.renderThreadPauseSync) {
            MapWorld world = processor.getMapWorld();
            if (!processor.isMapWorldUsable()
                || processor.getWorld() != client.level
                || processor.isRenderingPaused()
                || world == null
                || !client.level.dimension().equals(world.getCurrentDimensionId())
                || !Objects.equals(snapshot.mapId, world.getCurrentMultiworld())
                || snapshot.caveLayer != processor.getCurrentCaveLayer()) return false;
            MapDimension dimension = world.getCurrentDimension();
            MapConnectionNode playerMap = dimension.getPlayerMapKey();
            if (!WorldMapPingVisibility.isLiveMap(
                snapshot.mapId,
                processor.isCurrentMultiworldWritable(),
                playerMap == null ? null : playerMap.getMw())) return false;
            Vec3 point = snapshot.projection.point(
                mouseX,
                mouseY,
                client.player.getY());
            // A null point means the cursor projects to no location, so no ping is sent.
            if (point == null) return false;
            // Flooring before the cast keeps negative coordinates in the right block: -0.5 becomes
            // -1, not 0.
            int x = (int) Math.floor(point.x);
            int z = (int) Math.floor(point.z);
            // x >> 9 selects the 512-block region, (x >> 6) & 7 the 64-block texture inside it,
            // and x & 63 the column; for x = -1 these are -1, 7 and 63.
            MapRegion region = processor.getLeafMapRegion(
                snapshot.caveLayer,
                x >> 9,
                z >> 9,
                false);
            LeafRegionTexture texture = region == null
                ? null
                : region.getTexture((x >> 6) & 7, (z >> 6) & 7);
            // 32767 marks an unknown height; fall back to the plain height when the top height is missing.
            int height = texture == null
                ? Short.MAX_VALUE
                : texture.getTopHeight(x & 63, z & 63);
            if (height == Short.MAX_VALUE && texture != null) {
                height = texture.getHeight(x & 63, z & 63);
            }
            // Keeps the projected x and z and takes y from MapPingProjection.height, given the
            // looked-up map height and the projected y.
            PingFeature.requestPing(client, new Vec3(
                point.x,
                MapPingProjection.height(height, point.y),
                point.z));
            return true;
        }
    }

    /**
     * Everything send compares against live state for one frame: the screen, level, multiworld id,
     * cave layer and projection inputs.
     */
    private record View(
        GuiMap screen,
        ClientLevel level,
        String mapId,
        int caveLayer,
        MapPingProjection projection
    ) {}
}
