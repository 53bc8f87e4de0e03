// Stand-in for Minecraft's Services: the account services the game talks to.
package net.minecraft.server;

import net.minecraft.server.players.ProfileResolver;

public record Services(ProfileResolver profileResolver) {
}
