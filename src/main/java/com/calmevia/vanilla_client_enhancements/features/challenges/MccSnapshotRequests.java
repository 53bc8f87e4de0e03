package com.calmevia.vanilla_client_enhancements.features.challenges;

/**
 * Limits retries for screens whose server snapshot never arrives.
 */
final class MccSnapshotRequests {
    private static final int MAX_ATTEMPTS = 3;

    enum Kind {
        CATALOG,
        STATE
    }

    private int catalogs;
    private int states;
    private boolean failed;

    /** @return whether the screen may request another snapshot. */
    boolean request(Kind kind) {
        if (failed) {
            return false;
        }
        int attempts = kind == Kind.CATALOG ? ++catalogs : ++states;
        if (attempts > MAX_ATTEMPTS) {
            failed = true;
        }
        return !failed;
    }

    void fail() {
        failed = true;
    }

    boolean failed() {
        return failed;
    }

    void reset() {
        catalogs = 0;
        states = 0;
        failed = false;
    }
}
