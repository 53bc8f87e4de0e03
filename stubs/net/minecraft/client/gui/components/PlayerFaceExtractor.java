// Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face from their skin; here the
// drawing surface records it as a "face" with the skin's texture.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        graphics.drawn.add(new GuiGraphicsExtractor.Drawn("face", skin.body() + " " + skin.model(), x, y, 0));
    }
}
