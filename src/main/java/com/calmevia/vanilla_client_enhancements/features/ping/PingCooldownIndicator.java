/*
 * Tracks the latest server cooldown by revision and counts it down locally from the moment it
 * arrived, along with a confirmed ping colour; older revisions are ignored.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.mvce.ping.PingCooldown;

final class PingCooldownIndicator {
    private long revision;
    private long duration;
    private long remainingAtReceipt;
    private long receivedAt;
    private long colorRevision;
    private Integer colorRgb;

    void accept(PingCooldown cooldown, long now) {
        if (cooldown.revision() < revision) {
            return;
        }
        long remaining = cooldown.remainingMillis();
        if (cooldown.revision() == revision) {
            // A repeat of the current revision can only shorten the countdown, never restart it.
            remaining = Math.min(remaining, remaining(now));
        }
        revision = cooldown.revision();
        duration = cooldown.durationMillis();
        remainingAtReceipt = remaining;
        receivedAt = now;
    }

    private long remaining(long now) {
        return Math.max(0L, remainingAtReceipt - Math.max(0L, now - receivedAt));
    }

    float progress(long now) {
        long remaining = remaining(now);
        // Returns -1 when there is no active cooldown. Otherwise, for example, 3000 ms remaining
        // at receipt, 1000 ms later, with a duration of 5000 gives 0.4.
        return duration == 0L || remaining == 0L ? -1.0f : (float) ((double) remaining / duration);
    }

    void confirmColor(long updateRevision, int color) {
        // A colour is taken only if it is not older than the current cooldown and is newer than
        // the last colour.
        if (updateRevision < revision || updateRevision <= colorRevision) {
            return;
        }
        colorRevision = updateRevision;
        colorRgb = color & 0x00ffffff;
    }

    int colorRgb(int fallback) {
        return colorRgb == null ? fallback & 0x00ffffff : colorRgb;
    }

    void clear() {
        receivedAt = remainingAtReceipt = duration = revision = colorRevision = 0L;
        colorRgb = null;
    }
}
