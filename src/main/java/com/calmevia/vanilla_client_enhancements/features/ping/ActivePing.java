/*
 * Holds one player's ping marker with an absolute expiry time and derives its fading colour from
 * the time left.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record ActivePing(
    UUID senderId,
    String senderName,
    String dimension,
    Vec3 position,
    int colorRgb,
    long expiresAtMillis,
    int durationMillis,
    String itemId
) {
    public ActivePing(UUID senderId, String senderName, String dimension, Vec3 position, int colorRgb,
            long expiresAtMillis, int durationMillis) {
        this(senderId, senderName, dimension, position, colorRgb, expiresAtMillis, durationMillis, "");
    }

    public boolean expired(long now) {
        return expiresAtMillis <= now;
    }

    public float fade(long now) {
        float remaining = (float) Math.max(0, expiresAtMillis - now) / durationMillis;
        // Stays fully opaque until the last 12% of the duration, then fades linearly: 60 ms left
        // of 1000 gives 0.06 / 0.12 = 0.5, which becomes alpha 128.
        return Math.clamp(remaining / 0.12f, 0.0f, 1.0f);
    }

    public int argb(long now) {
        return Math.round(255.0f * fade(now)) << 24 | (colorRgb & 0x00ffffff);
    }
}
