// Stand-in for Minecraft's DefaultPlayerSkin: the skins a player wears when none is known; a player's
// own default follows from their account id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin[] DEFAULT_SKINS = {
        skin("wide/steve", PlayerModelType.WIDE),
        skin("slim/alex", PlayerModelType.SLIM)
    };

    private DefaultPlayerSkin() {}

    public static PlayerSkin getDefaultSkin() {
        return DEFAULT_SKINS[0];
    }

    public static PlayerSkin get(UUID id) {
        return DEFAULT_SKINS[Math.floorMod(id.hashCode(), DEFAULT_SKINS.length)];
    }

    private static PlayerSkin skin(String path, PlayerModelType model) {
        return new PlayerSkin(Identifier.withDefaultNamespace("entity/player/" + path), null, null, model, true);
    }
}
