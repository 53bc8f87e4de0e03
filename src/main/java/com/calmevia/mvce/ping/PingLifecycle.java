/*
 * Tracks the latest ping and cooldown for each sender under one lock, using a single revision
 * counter shared by all senders. A request after the cooldown creates a ping. A request within the
 * cooldown can cancel the active ping, or it is ignored. isCurrent lets callers drop events that a
 * later revision has replaced, and cooldown reports the time left as a PingCooldown.
 */
package com.calmevia.mvce.ping;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public final class PingLifecycle<T> {
    public enum Kind { CREATED, CANCELLED, IGNORED }

    public record Change<T>(Kind kind, long revision, T ping) {}

    private record Entry<T>(
            String world, long nextAllowed, long expires, boolean active,
            long revision, T ping, long cooldownRevision, long cooldownDuration
    ) {}

    private final Map<UUID, Entry<T>> entries = new HashMap<>();
    /**
     * Pre-incremented, so the first revision is 1, and a stored entry never has revision 0.
     */
    private long revision;

    public synchronized Change<T> request(
            UUID sender, String world, long now, long cooldown,
            long duration, boolean canCancel, Supplier<T> validNewPing
    ) {
        Entry<T> previous = entries.get(sender);
        // Still within the cooldown, so no new ping is created here.
        if (previous != null && now < previous.nextAllowed) {
            // Cancelling keeps nextAllowed and the cooldown revision, so cancelling never shortens
            // or restarts the cooldown.
            if (canCancel && previous.active && now < previous.expires
                    && previous.world.equals(world)) {
                long nextRevision = ++revision;
                entries.put(sender, new Entry<>(world, previous.nextAllowed,
                        previous.expires, false, nextRevision, previous.ping,
                        previous.cooldownRevision, previous.cooldownDuration));
                return new Change<>(Kind.CANCELLED, nextRevision, previous.ping);
            }
            // Revision 0 never matches a stored entry in isCurrent.
            return new Change<>(Kind.IGNORED, 0, null);
        }

        // The supplier runs only once the cooldown has passed. A null result consumes no revision
        // and leaves any previous entry untouched.
        T ping = validNewPing.get();
        if (ping == null) return new Change<>(Kind.IGNORED, 0, null);
        long nextRevision = ++revision;
        // With now=1000, cooldown=3000 and duration=5000, the next ping is allowed at 4000 and
        // this one expires at 6000, so it can be cancelled only before 4000.
        entries.put(sender, new Entry<>(world, now + cooldown, now + duration,
                true, nextRevision, ping, nextRevision, cooldown));
        return new Change<>(Kind.CREATED, nextRevision, ping);
    }

    public synchronized boolean isCurrent(UUID sender, long eventRevision) {
        Entry<T> entry = entries.get(sender);
        return entry != null && entry.revision == eventRevision;
    }

    public synchronized PingCooldown cooldown(UUID sender, long now) {
        Entry<T> entry = entries.get(sender);
        return entry == null ? null : new PingCooldown(
                entry.cooldownRevision, entry.world, entry.cooldownDuration,
                Math.clamp(entry.nextAllowed - now, 0L, entry.cooldownDuration));
    }

    public synchronized void remove(UUID sender) { entries.remove(sender); }
    public synchronized void clear() { entries.clear(); }
}
