/*
 * Static helpers that decide which challenge modules clash, reading each module's enabled flag
 * from pending changes first, then the state, then the catalog default (false for an unknown
 * module).
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.util.List;
import java.util.Map;

final class MccDraftConflicts {
    private MccDraftConflicts() {
    }

    static boolean enabled(String id, MccUiModels.Catalog catalog, MccUiModels.State state,
            Map<String, Boolean> changes) {
        // A pending change wins over the state, even for a module absent from the catalog.
        if (changes.containsKey(id)) return changes.get(id);
        MccUiModels.ChallengeModule module = catalog.module(id);
        return state.enabled(id, module != null && module.enabled());
    }

    static List<String> partners(MccUiModels.ChallengeModule module, MccUiModels.Catalog catalog,
            MccUiModels.State state, Map<String, Boolean> changes) {
        return module.conflictModules().stream()
                .filter(id -> !id.equalsIgnoreCase(module.id()))
                .filter(id -> enabled(id, catalog, state, changes))
                .distinct()
                .toList();
    }

    static boolean hasConflicts(MccUiModels.Catalog catalog, MccUiModels.State state, Map<String, Boolean> changes) {
        return catalog.modules().stream().anyMatch(module -> enabled(module.id(), catalog, state, changes)
                && !partners(module, catalog, state, changes).isEmpty());
    }

    /**
     * Requires editable; turning an enabled module off is always allowed, while turning one on
     * needs no enabled partners or a confirmed override, e.g. editable, disabled, one partner, no
     * override gives false.
     */
    static boolean canToggle(boolean editable, boolean enabled, boolean hasPartners,
            boolean confirmedDebugOverride) {
        return editable && (enabled || !hasPartners || confirmedDebugOverride);
    }
}
