/*
 * Keeps the current pings, one per sender, plus the highest revision accepted from each sender,
 * all tied to a level object compared by identity. changeLevel must be called when the level
 * changes, and it drops both maps. The other level-aware methods ignore a level that is null or
 * not that same object. Every method synchronizes on the store, so calls from different threads
 * see a consistent view.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ActivePingStore {
    private final Map<UUID, ActivePing> pings = new LinkedHashMap<>();
    private final Map<UUID, Long> revisions = new LinkedHashMap<>();
    private Object level;

    synchronized void changeLevel(Object nextLevel) {
        if (level != nextLevel) {
            pings.clear();
            revisions.clear();
            level = nextLevel;
        }
    }

    synchronized boolean acceptRevision(Object currentLevel, UUID sender, long revision) {
        // Revisions must strictly increase per sender. An unknown sender starts at 0, so revision
        // 0 or lower is refused, and so is a repeated revision.
        if (currentLevel != null && currentLevel == level && revision > revisions.getOrDefault(sender, 0L)) {
            revisions.put(sender, revision);
            return true;
        }
        return false;
    }

    synchronized ActivePing remove(Object currentLevel, UUID sender) {
        if (currentLevel != null && currentLevel == level) {
            return pings.remove(sender);
        }
        return null;
    }

    synchronized boolean add(Object sourceLevel, String dimension, boolean enabled, ActivePing ping, long now) {
        if (!enabled || sourceLevel == null || sourceLevel != level
                || !ping.dimension().equals(dimension) || ping.expired(now)) {
            return false;
        }
        pings.put(ping.senderId(), ping);
        return true;
    }

    synchronized List<ActivePing> snapshot(Object currentLevel, String dimension, boolean enabled, long now) {
        if (!enabled || currentLevel == null || currentLevel != level) {
            return List.of();
        }
        return pings.values().stream()
                .filter(ping -> !ping.expired(now) && ping.dimension().equals(dimension))
                .toList();
    }

    synchronized boolean contains(Object currentLevel, ActivePing ping, boolean enabled, long now) {
        return enabled && currentLevel != null && currentLevel == level
                && !ping.expired(now) && pings.get(ping.senderId()) == ping;
    }

    synchronized void expire(long now) {
        pings.values().removeIf(ping -> ping.expired(now));
    }

    /**
     * Unlike changeLevel, this keeps the revision history, so older revisions stay refused after
     * clearing.
     */
    synchronized void clear() {
        pings.clear();
    }
}
