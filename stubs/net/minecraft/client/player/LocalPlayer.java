// Stand-in for Minecraft's LocalPlayer: the player this client controls; system messages shown to it
// are recorded (and printed by the example host). It stands in its level as an entity, with its
// account, its server connection and its own locator-bar icon.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.waypoints.Waypoint;

public class LocalPlayer extends Entity {
    public final List<Component> messages = new ArrayList<>();
    public final ClientPacketListener connection;
    private final GameProfile profile;
    private final Waypoint.Icon waypointIcon = new Waypoint.Icon();

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, 0, 0, 0, 0.6F, 1.8F, 1.62F);
        this.connection = connection;
        this.profile = profile;
        setUUID(profile.id());
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Waypoint.Icon waypointIcon() {
        return waypointIcon;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }
}
