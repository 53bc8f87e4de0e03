// Stand-in for Minecraft's TrackedWaypoint: a waypoint the server tracks on the locator bar, known by
// a player's UUID (left) or a name (right).
package net.minecraft.world.waypoints;

import java.util.UUID;

import com.mojang.datafixers.util.Either;

public record TrackedWaypoint(Either<UUID, String> id, Waypoint.Icon icon) {
}
