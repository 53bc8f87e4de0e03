// Stand-in for Xaero's World Map screen: the map of its processor's world, centred on the player at one
// block per window pixel, with the registered elements drawn over it.
package xaero.map.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderLocation;

/**
 * Draws the registered map elements centred on the player, with camera and scale fixed when the
 * screen opens, whereas Xaero's real map screen lets the user pan and zoom.
 */
public class GuiMap extends Screen {
    public boolean waypointMenu;
    public boolean playersMenu;
    private final MapProcessor mapProcessor;
    private final double cameraX;
    private final double cameraZ;
    private final double scale = 1.0D;

    public GuiMap(MapProcessor mapProcessor, Entity player) {
        super(Component.literal("World Map"));
        this.mapProcessor = mapProcessor;
        this.cameraX = player.position().x;
        this.cameraZ = player.position().z;
    }

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Window window = minecraft.getWindow();
        WorldMap.mapElementRenderHandler.render(graphics, new ElementRenderInfo(ElementRenderLocation.WORLD_MAP,
                        new Vec3(cameraX, 0, cameraZ), scale, mapProcessor.getMapWorld().getCurrentDimensionId()),
                window.getWidth(), window.getHeight(), window.getGuiScale());
    }
}
