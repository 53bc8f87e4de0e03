// Stand-in for Minecraft's ClientWaypointManager: the locator-bar waypoints the server sent.
package net.minecraft.client.waypoints;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.waypoints.TrackedWaypoint;

public class ClientWaypointManager {
    public final List<TrackedWaypoint> waypoints = new ArrayList<>();

    public void forEachWaypoint(Entity viewer, Consumer<TrackedWaypoint> action) {
        waypoints.forEach(action);
    }
}
