// Stand-in for Minecraft's ProfileResolver: finds a player's account profile by name.
package net.minecraft.server.players;

import java.util.Optional;

import com.mojang.authlib.GameProfile;

public interface ProfileResolver {
    Optional<GameProfile> fetchByName(String name);
}
