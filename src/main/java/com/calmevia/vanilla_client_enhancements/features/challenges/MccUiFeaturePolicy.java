/*
 * Pure decision functions that the challenge screens call to decide menu visibility, how friendly
 * fire is shown, whether team state should be reloaded, whether debug activation was confirmed,
 * the credits layout, feature negotiation for the wave and punishment editors, wave selection, and
 * new request ids. Except for newRequestId, each result depends only on the arguments.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.List;
import java.util.UUID;

/** Pure negotiation and layout decisions shared by the client screens. */
public final class MccUiFeaturePolicy {
    private MccUiFeaturePolicy() {
    }

    public record FriendlyFireView(boolean visible, boolean configured, boolean effective) {
    }

    /**
     * A null, blank or NORMAL visibility (any case) is always shown, and DEBUG needs both the
     * negotiation and the debug flag. Any other value, such as HIDDEN, returns false.
     */
    public static boolean menuVisible(String visibility, boolean negotiated, boolean debugEnabled) {
        if (visibility == null || visibility.isBlank() || visibility.equalsIgnoreCase("NORMAL")) {
            return true;
        }
        return visibility.equalsIgnoreCase("DEBUG") && negotiated && debugEnabled;
    }

    /**
     * The toggle is visible only when the server's action list contains set_friendly_fire. The
     * effective state is forced to false whenever teams are disabled, while the configured value
     * is passed through unchanged.
     */
    public static FriendlyFireView friendlyFire(
        boolean teamsEnabled,
        boolean configured,
        boolean effective,
        List<String> actions
    ) {
        return new FriendlyFireView(
            actions != null && actions.contains("set_friendly_fire"),
            configured,
            teamsEnabled && effective
        );
    }

    /**
     * Returns true for a null result and for any code other than exactly "OK"; the comparison is
     * case-sensitive.
     */
    public static boolean reloadTeamStateAfter(String result) {
        return result == null || !"OK".equals(result);
    }

    public static boolean debugActivationConfirmed(String result, boolean changed, boolean enabled) {
        return "OK".equals(result) && changed && enabled;
    }

    /** One column on narrow but tall screens, two columns otherwise. */
    public static int creditsColumns(int contentWidth, int screenHeight) {
        // Width 280 with height 300 gives 1 column. Width 280 with height 250, or width 300 at any
        // height, gives 2.
        return contentWidth < 290 && screenHeight >= 260 ? 1 : 2;
    }

    /** The wave editor needs minor version 1 or later and support on both sides. */
    public static boolean mabWaveNegotiated(int selectedMinor, boolean clientFeature, boolean serverFeature) {
        return selectedMinor >= 1 && clientFeature && serverFeature;
    }

    /**
     * Clamps to 1..64, so 0 becomes 1, 100 becomes 64, and 12 stays 12.
     */
    public static int mabAssignmentAmount(int requested) {
        return Math.clamp(requested, 1, 64);
    }

    /**
     * Returns -1 when there are no waves. A stale selection falls back to the first wave, so waves
     * [2, 3] with selected 5 gives 2.
     */
    public static int normalizeWaveSelection(List<Integer> waves, int selected) {
        if (waves == null || waves.isEmpty()) {
            return -1;
        }
        return waves.contains(selected) ? selected : waves.getFirst();
    }

    public static boolean mabWaveHasCapturedMobs(int remainingTotal, int assignedTotal) {
        // Negative totals are floored at zero before the sum, so remaining -3 and assigned 0 gives
        // false.
        return Math.max(0, remainingTotal) + Math.max(0, assignedTotal) > 0;
    }

    public static String newRequestId() {
        // Each call returns a fresh random UUID string.
        return UUID.randomUUID().toString();
    }

    public static boolean punishmentNegotiated(
        int selectedMinor,
        boolean nativeUi,
        boolean clientFeature,
        boolean serverFeature
    ) {
        // Same test as wave negotiation, plus the native UI flag.
        return selectedMinor >= 1 && nativeUi && clientFeature && serverFeature;
    }
}
