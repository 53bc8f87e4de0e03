// Stand-in for Minecraft's DeltaTracker: how far the current frame is into the game tick.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
