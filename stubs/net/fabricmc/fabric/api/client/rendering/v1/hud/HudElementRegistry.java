// Stand-in for Fabric API's HudElementRegistry: the HUD's layers in drawing order, the game's own first
// (they draw nothing here); a mod's element is placed right after the layer it names.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private record Layer(Identifier id, HudElement element) {}

    private static final List<Layer> LAYERS = new ArrayList<>(List.of(
            new Layer(VanillaHudElements.CROSSHAIR, null), new Layer(VanillaHudElements.MISC_OVERLAYS, null)));

    private HudElementRegistry() {}

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        for (int index = 0; index < LAYERS.size(); index++) {
            if (LAYERS.get(index).id().equals(after)) {
                LAYERS.add(index + 1, new Layer(id, element));
                return;
            }
        }
        throw new IllegalArgumentException("No HUD layer " + after);
    }

    /** Draws every layer in order; the game's Gui calls this each frame. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layer layer : List.copyOf(LAYERS)) {
            if (layer.element() != null) layer.element().extractRenderState(graphics, deltaTracker);
        }
    }
}
