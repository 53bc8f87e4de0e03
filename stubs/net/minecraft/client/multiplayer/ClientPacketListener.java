// Stand-in for Minecraft's ClientPacketListener: the client's connection to a server.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.waypoints.ClientWaypointManager;

public class ClientPacketListener {
    private final ClientWaypointManager waypointManager = new ClientWaypointManager();
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientWaypointManager getWaypointManager() {
        return waypointManager;
    }

    /** The server's player list; the server (the host or a test) adds a player who joins. */
    public void addPlayer(PlayerInfo player) {
        players.put(player.getProfile().id(), player);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
