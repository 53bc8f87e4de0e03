// Stand-in for Minecraft's PlayerSkin: the textures a player wears and the model they fit.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier body, Identifier cape, Identifier elytra, PlayerModelType model, boolean secure) {
}
