// Stand-in for Minecraft's Waypoint: a locator-bar waypoint's icon, with its colour when one is set.
package net.minecraft.world.waypoints;

import java.util.Optional;

public interface Waypoint {
    final class Icon {
        public Optional<Integer> color = Optional.empty();
    }
}
