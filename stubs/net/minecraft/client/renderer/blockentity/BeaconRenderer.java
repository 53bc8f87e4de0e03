// Stand-in for Minecraft's BeaconRenderer: submits a beacon beam (recorded by the collector).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/**
 * Records a beam as one label only; the timing, offset and radius arguments that Minecraft uses
 * are ignored.
 */
public class BeaconRenderer {
    public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

    public static void submitBeaconBeam(PoseStack poseStack, SubmitNodeCollector collector, Identifier texture,
                                        float partialTick, float animationTime, int yOffset, int height,
                                        int color, float beamRadius, float glowRadius) {
        collector.submit("beacon_beam " + texture + " height " + height, poseStack.pose(), color);
    }
}
