// Stand-in for Minecraft's PlayerModelType: the player model a skin is drawn on (slim or wide arms).
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM,
    WIDE
}
