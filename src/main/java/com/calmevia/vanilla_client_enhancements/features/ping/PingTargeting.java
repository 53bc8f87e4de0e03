/*
 * Picks what a ping points at by walking the look segment from the eye to the block or free
 * position. A candidate box replaces the current choice when the segment enters it, or already
 * starts inside it, nearer than any earlier pick. The result then carries the candidate's marker
 * position and item id, and is flagged as an entity hit.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class PingTargeting {
    private PingTargeting() {
    }

    record Candidate(AABB bounds, Vec3 markerPosition, String itemId) {
    }

    record Target(Vec3 position, String itemId, boolean entityHit) {
    }

    static Target pick(
            Vec3 eye,
            Vec3 blockOrFreePosition,
            Iterable<Candidate> candidates
    ) {
        var closest = eye.distanceToSqr(blockOrFreePosition);
        Target selected = new Target(blockOrFreePosition, "", false);
        for (var candidate : candidates) {
            // An eye already inside the box counts as a hit at distance zero, because clip would
            // find no entry point there.
            var hit = candidate.bounds.contains(eye)
                    ? eye
                    : candidate.bounds.clip(eye, blockOrFreePosition).orElse(null);
            if (hit == null) continue;
            var distance = eye.distanceToSqr(hit);
            // Strict comparison means a tie keeps the earlier choice, including the block or free
            // position.
            if (distance < closest) {
                closest = distance;
                selected = new Target(candidate.markerPosition, candidate.itemId, true);
            }
        }
        return selected;
    }
}
