package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks a session start or stop until the server snapshot confirms it.
 *
 * <p>Only expected-state snapshots complete the operation. A snapshot that does
 * not match the requested state leaves the transition pending until an expected
 * snapshot or the timeout arrives.</p>
 */
final class MccSessionTransition {
    static final int TIMEOUT_TICKS = 600;
    static final int POLL_TICKS = 10;

    private final Set<String> requests = new HashSet<>();
    private boolean pending;
    private boolean paused;
    private long nextPoll;
    private long deadline;

    void begin(boolean paused, long tick) {
        // Starting a new transition drops any earlier pending requests.
        clear();
        this.paused = paused;
        pending = true;
        nextPoll = tick + 1;
        deadline = tick + TIMEOUT_TICKS;
    }

    boolean pending() {
        return pending;
    }

    boolean pollDue(long tick, boolean requestInFlight) {
        // Begun at tick 100, the first poll is due at 101 and none after 699, since the deadline
        // is 700.
        return pending && tick < deadline && tick >= nextPoll && !requestInFlight;
    }

    void requested(String id, long tick) {
        if (!pending || id == null) {
            return;
        }
        requests.add(id);
        // A request at tick 101 holds off the next poll until 111.
        nextPoll = tick + POLL_TICKS;
    }

    boolean confirm(String id, boolean running, boolean snapshotPaused) {
        // The id is removed even when the snapshot does not match, so each request confirms at
        // most once; a mismatched reply keeps the transition pending until a later poll.
        if (!pending || !requests.remove(id)) {
            return false;
        }
        if (!running || snapshotPaused != paused) {
            return false;
        }
        clear();
        return true;
    }

    boolean reject(String id) {
        if (!pending || !requests.contains(id)) {
            return false;
        }
        clear();
        return true;
    }

    boolean expire(long tick) {
        if (!pending || tick < deadline) {
            return false;
        }
        clear();
        return true;
    }

    void clear() {
        pending = false;
        requests.clear();
    }
}
