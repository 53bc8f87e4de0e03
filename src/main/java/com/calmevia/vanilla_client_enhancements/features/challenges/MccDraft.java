/*
 * Keeps a local, editable copy of challenge module on/off flags and setting values on top of a
 * base catalog and state, and expresses the edits as mutations. reset seeds both maps from the
 * state, falling back to catalog defaults, and mutations diffs the maps against that base. rebase,
 * discardModules and acknowledge share one pattern: capture the pending mutations, filter them,
 * reset to a base, then replay them through restore.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class MccDraft {
    /**
     * Module id to draft enabled flag, in catalog order after a reset.
     */
    final Map<String, Boolean> enabled = new LinkedHashMap<>();
    final Map<String, Map<String, JsonElement>> values = new LinkedHashMap<>();
    /**
     * Base that mutations diffs against; it stays null until the first reset, so until then
     * mutations returns an empty list and discardModules does nothing.
     */
    private MccUiModels.Catalog baseCatalog;
    private MccUiModels.State baseState;

    void reset(MccUiModels.Catalog catalog, MccUiModels.State state) {
        baseCatalog = catalog;
        baseState = state;
        enabled.clear();
        values.clear();
        for (MccUiModels.ChallengeModule module : catalog.modules()) {
            enabled.put(module.id(), state.enabled(module.id(), module.enabled()));
            Map<String, JsonElement> settings = new LinkedHashMap<>();
            for (MccUiModels.Setting setting : module.settings()) {
                // Deep copies, so editing the draft's JSON never alters elements held by the state
                // or catalog.
                settings.put(setting.key(), copy(state.value(module.id(), setting.key(), setting.value())));
            }
            values.put(module.id(), settings);
        }
    }

    void rebase(MccUiModels.Catalog catalog, MccUiModels.State state) {
        // Edits must be captured before reset, because reset overwrites both the maps and the base
        // they are measured against.
        List<MccUiModels.Mutation> edits = mutations();
        reset(catalog, state);
        restore(edits);
    }

    void discardModules(Set<String> moduleIds) {
        if (baseState == null) return;
        List<MccUiModels.Mutation> retained = mutations().stream()
                .filter(edit -> !moduleIds.contains(edit.moduleId()))
                .toList();
        // Resets to the unchanged base, so only the retained edits reappear.
        reset(baseCatalog, baseState);
        restore(retained);
    }

    void acknowledge(MccUiModels.Catalog catalog, MccUiModels.State state,
            List<MccUiModels.Mutation> submitted) {
        List<MccUiModels.Mutation> retained = mutations().stream()
                .filter(edit -> !submitted.contains(edit))
                .toList();
        reset(catalog, state);
        restore(retained);
    }

    private void restore(List<MccUiModels.Mutation> edits) {
        for (MccUiModels.Mutation edit : edits) {
            // Any kind other than module is treated as a setting; a module id absent from the
            // values map gets a fresh settings map.
            if ("module".equals(edit.kind())) {
                enabled.put(edit.moduleId(), edit.value().getAsBoolean());
            } else {
                values.computeIfAbsent(edit.moduleId(), ignored -> new LinkedHashMap<>())
                        .put(edit.settingKey(), copy(edit.value()));
            }
        }
    }

    List<MccUiModels.Mutation> mutations() {
        if (baseState == null) return List.of();
        List<MccUiModels.Mutation> result = new ArrayList<>();
        enabled.forEach((id, value) -> {
            MccUiModels.ChallengeModule module = baseCatalog.module(id);
            // A module missing from the base catalog defaults to disabled, so a draft value of
            // true for an unknown id yields a module mutation.
            if (value != baseState.enabled(id, module != null && module.enabled())) {
                result.add(new MccUiModels.Mutation("module", id, null, new JsonPrimitive(value)));
            }
        });
        values.forEach((id, settings) -> settings.forEach((key, value) -> {
            MccUiModels.ChallengeModule module = baseCatalog.module(id);
            MccUiModels.Setting setting = module == null ? null
                    : module.settings().stream()
                            .filter(candidate -> candidate.key().equals(key))
                            .findFirst()
                            .orElse(null);
            JsonElement original = baseState.value(id, key,
                    setting == null ? JsonNull.INSTANCE : setting.value());
            // Compared by JSON equality; a setting unknown to the catalog has JsonNull as its base
            // default.
            if (!Objects.equals(copy(original), value)) {
                result.add(new MccUiModels.Mutation("setting", id, key, copy(value)));
            }
        }));
        // Module mutations come before setting mutations, each in map order, and the returned list
        // cannot be modified.
        return List.copyOf(result);
    }

    private static JsonElement copy(JsonElement value) {
        return value == null ? JsonNull.INSTANCE : value.deepCopy();
    }
}
