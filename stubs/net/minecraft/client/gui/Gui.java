// Stand-in for Minecraft's Gui: the in-game GUI layer, which knows the open screen and draws the HUD.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /** Draws one frame of the HUD: its layers in order, with the elements mods attached. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Only mods' elements are drawn here, none of the game's own HUD layers.
        HudElementRegistry.extractAll(graphics, deltaTracker);
    }
}
