/*
 * Previews what loading a saved challenge template would do to the current module toggles and
 * setting values, and never modifies the maps passed in. build works in three passes. The first
 * matches the template's modules against the catalog and drops hidden, duplicate, missing or
 * conflicting entries. The second walks the catalog to decide each module's enabled flag. The
 * third validates and applies each accepted module's saved settings. Every decision becomes a Row,
 * and the Result carries copies of the proposed state plus counts of changes, skips and
 * differences from the session state.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Only static helpers and nested types; the private constructor prevents instances.
 */
final class ChallengeTemplatePreview {
    private ChallengeTemplatePreview() {
    }

    /**
     * Template and catalog ids are matched case-insensitively through normalized keys, but
     * resultEnabled and resultValues are keyed by the catalog module's own id. Rows appear in pass
     * order: module skips first, then toggles in catalog order, then settings in template order.
     */
    static Result build(ChallengeTemplateStore.Template template, MccUiModels.Catalog catalog, MccUiModels.State state,
                       Map<String, Boolean> currentEnabled, Map<String, Map<String, JsonElement>> currentValues,
                       boolean debugModeEnabled, boolean debugConflictOverride) {
        // Working copies, with values deep-copied because JsonElement is mutable, so edits here
        // never reach the caller's maps.
        Map<String, Boolean> resultEnabled = new LinkedHashMap<>(currentEnabled);
        Map<String, Map<String, JsonElement>> resultValues = deepCopy(currentValues);
        Map<String, MccUiModels.ChallengeModule> catalogModules = new LinkedHashMap<>();
        for (MccUiModels.ChallengeModule module : catalog.modules()) {
            // If two catalog modules normalize to the same id, the later one replaces the earlier
            // here.
            catalogModules.put(normalized(module.id()), module);
        }

        List<Row> rows = new ArrayList<>();
        Map<String, ChallengeTemplateStore.ModuleTemplate> accepted = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (ChallengeTemplateStore.ModuleTemplate saved : template.modules()) {
            String id = normalized(saved.id());
            MccUiModels.ChallengeModule current = catalogModules.get(id);
            // Hidden modules are dropped without a row, before the duplicate check, so repeats of
            // a hidden module are silent too.
            if (current != null && !ChallengeTemplateStore.menuVisible(current.visibility(), debugModeEnabled)) {
                continue;
            }
            // The id is marked seen before eligibility is checked, so a second copy of a missing
            // module reports DUPLICATE, not MODULE_MISSING.
            if (!seen.add(id)) {
                rows.add(Row.skipped(displayName(saved), SkipReason.DUPLICATE, saved.id()));
            } else if (current == null || !ChallengeTemplateStore.eligible(current)) {
                rows.add(Row.skipped(displayName(saved), SkipReason.MODULE_MISSING, saved.id()));
            } else {
                // Only an enabled entry is checked, and only against enabled entries accepted
                // earlier, so the earlier entry in template order wins. For example, with A then B
                // where B lists A as a conflict, A is accepted and B is skipped with A's name as
                // detail.
                MccUiModels.ChallengeModule conflict = saved.enabled() ? accepted.entrySet().stream().filter(entry -> entry.getValue().enabled())
                                                                                        .map(entry -> catalogModules.get(entry.getKey()))
                                                                                        .filter(other -> conflicts(current, other)).findFirst().orElse(null) : null;
                if (conflict != null && !debugConflictOverride) {
                    rows.add(Row.skipped(current.name(), SkipReason.CONFLICT, conflict.name()));
                } else {
                    accepted.put(id, saved);
                }
            }
        }

        for (MccUiModels.ChallengeModule module : catalog.modules()) {
            if (!ChallengeTemplateStore.eligible(module)
                || !ChallengeTemplateStore.menuVisible(module.visibility(), debugModeEnabled)) {
                continue;
            }
            ChallengeTemplateStore.ModuleTemplate saved = accepted.get(normalized(module.id()));
            // A catalog module in the basics category that the template omits keeps its current
            // flag. Any other eligible, visible module the template omits gets desired false and
            // is deactivated.
            if (saved == null && "basics".equalsIgnoreCase(module.categoryId())) {
                continue;
            }
            boolean desired = saved != null && saved.enabled();
            // Falls back to the catalog default when the caller has no entry under the exact
            // module id.
            boolean before = currentEnabled.getOrDefault(module.id(), module.enabled());
            if (before == desired) {
                continue;
            }
            // A locked toggle leaves resultEnabled unchanged.
            if (state.running() && !module.mutableDuringSession()) {
                rows.add(Row.skipped(module.name(), SkipReason.LOCKED, ""));
            } else {
                resultEnabled.put(module.id(), desired);
                rows.add(new Row(desired ? Kind.ACTIVATE : Kind.DEACTIVATE, module.name(), null, null, null, ""));
            }
        }

        // Accepted entries saved as disabled, or whose toggle was locked above, still get their
        // settings applied. The lookup cannot be null because only catalog ids enter accepted.
        for (Map.Entry<String, ChallengeTemplateStore.ModuleTemplate> entry : accepted.entrySet()) {
            MccUiModels.ChallengeModule module = catalogModules.get(entry.getKey());
            Map<String, MccUiModels.Setting> settings = new LinkedHashMap<>();
            for (MccUiModels.Setting setting : module.settings()) {
                settings.put(normalized(setting.key()), setting);
            }
            Set<String> seenSettings = new LinkedHashSet<>();
            for (ChallengeTemplateStore.SettingTemplate saved : entry.getValue().settings()) {
                String key = normalized(saved.key());
                // Until the live setting is found, the subject uses the saved name, or the saved
                // key when that name is blank.
                String subject = module.name() + " · " + (saved.name().isBlank() ? saved.key() : saved.name());
                // Unlike the module pass, duplicates are reported before the visibility check.
                if (!seenSettings.add(key)) {
                    rows.add(Row.skipped(subject, SkipReason.DUPLICATE, saved.key()));
                    continue;
                }
                MccUiModels.Setting current = settings.get(key);
                if (current != null && !ChallengeTemplateStore.menuVisible(current.visibility(), debugModeEnabled)) {
                    continue;
                }
                // Settings that are absent, not visible, read-only or lack a supported editor are
                // all reported as SETTING_MISSING.
                if (current == null || !current.visible() || current.readOnly() || !current.supportedEditor()) {
                    rows.add(Row.skipped(subject, SkipReason.SETTING_MISSING, saved.key()));
                    continue;
                }
                subject = module.name() + " · " + current.name();
                // Editor names must match exactly, and the saved editor is kept as the detail.
                if (!current.effectiveEditor().equals(saved.editor())) {
                    rows.add(Row.skipped(subject, SkipReason.TYPE_CHANGED, saved.editor()));
                    continue;
                }
                if (!validValue(current, saved.value())) {
                    rows.add(Row.skipped(subject, SkipReason.INVALID_VALUE, saved.key()));
                    continue;
                }
                // The current value comes from the caller's values, or else the catalog default. A
                // value equal to it yields no row.
                JsonElement before = currentValues.getOrDefault(module.id(), Map.of()).getOrDefault(current.key(), current.value());
                if (Objects.equals(before, saved.value())) {
                    continue;
                }
                if (state.running() && !module.mutableDuringSession()) {
                    rows.add(Row.skipped(subject, SkipReason.LOCKED, ""));
                    continue;
                }
                // Copied so the result shares no JsonElement with the template.
                JsonElement after = saved.value().deepCopy();
                resultValues.computeIfAbsent(module.id(), ignored -> new LinkedHashMap<>()).put(current.key(), after);
                rows.add(new Row(Kind.SETTING, subject, copy(before), copy(after), null, ""));
            }
        }

        // mutationCount compares the proposed maps with the session state, not with currentEnabled
        // or currentValues, so differences the caller already had also count. changes counts the
        // non-skipped rows.
        int mutationCount = countMutations(catalog, state, resultEnabled, resultValues, debugModeEnabled);
        int skipped = (int) rows.stream().filter(row -> row.kind() == Kind.SKIPPED).count();
        int changes = rows.size() - skipped;
        return new Result(template, Map.copyOf(resultEnabled), immutableDeepCopy(resultValues), List.copyOf(rows),
            changes, skipped, mutationCount);
    }

    /**
     * Only non-null JSON primitives can pass, and the editor name picks the check. An unknown
     * editor is rejected. The catch turns any conversion failure into a rejection.
     */
    private static boolean validValue(MccUiModels.Setting setting, JsonElement value) {
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return false;
        }
        try {
            return switch (setting.effectiveEditor()) {
                case "BOOLEAN" -> value.getAsJsonPrimitive().isBoolean();
                case "INTEGER", "TIME_SECONDS", "TIME_TICKS" -> {
                    if (!value.getAsJsonPrimitive().isNumber()) {
                        yield false;
                    }
                    double number = value.getAsDouble();
                    // Integer-like editors need a whole number. For example, 3.0 passes while 3.5
                    // fails because Math.rint gives 4.0.
                    yield Double.isFinite(number) && Math.rint(number) == number && withinBounds(setting, number);
                }
                case "DECIMAL" -> value.getAsJsonPrimitive().isNumber() && Double.isFinite(value.getAsDouble())
                                                && withinBounds(setting, value.getAsDouble());
                // String editors are limited to 4096 characters, and their contents are not
                // checked further.
                case "TEXT", "ITEM_SINGLE", "ITEM_SET", "MOB_SINGLE", "MOB_SET", "EFFECT_SINGLE",
                    "EFFECT_SET", "ADVANCEMENT_SINGLE", "ADVANCEMENT_SET", "BIOME_SINGLE", "STRUCTURE_SET",
                    "TEAM_SINGLE", "TEAM_SET", "PUNISHMENT_PROFILE" ->
                    value.getAsJsonPrimitive().isString() && value.getAsString().length() <= 4096;
                // The value must equal one of the options exactly, so case matters.
                case "ENUM" -> value.getAsJsonPrimitive().isString() && setting.options().contains(value.getAsString());
                default -> false;
            };
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Both bounds are inclusive, and a bound that is null or not a primitive is ignored. With
     * minimum 1 and maximum 10, 0 fails and 10 passes.
     */
    private static boolean withinBounds(MccUiModels.Setting setting, double value) {
        if (setting.minimum() != null && setting.minimum().isJsonPrimitive() && value < setting.minimum().getAsDouble()) {
            return false;
        }
        return setting.maximum() == null || !setting.maximum().isJsonPrimitive()
                                            || value <= setting.maximum().getAsDouble();
    }

    /**
     * The check is symmetric and case-insensitive: either module listing the other's id counts,
     * and a null module never conflicts.
     */
    private static boolean conflicts(MccUiModels.ChallengeModule first, MccUiModels.ChallengeModule second) {
        return first != null && second != null && (first.conflictModules().stream().anyMatch(id -> id.equalsIgnoreCase(second.id()))
                                           || second.conflictModules().stream().anyMatch(id -> id.equalsIgnoreCase(first.id())));
    }

    /**
     * Counts one for each visible module whose flag differs from the session state, plus one for
     * each visible setting whose value differs. Eligibility is not checked here.
     */
    private static int countMutations(MccUiModels.Catalog catalog, MccUiModels.State state,
                                      Map<String, Boolean> enabled, Map<String, Map<String, JsonElement>> values,
                                      boolean debugModeEnabled) {
        int count = 0;
        for (MccUiModels.ChallengeModule module : catalog.modules()) {
            if (!ChallengeTemplateStore.menuVisible(module.visibility(), debugModeEnabled)) {
                continue;
            }
            if (enabled.getOrDefault(module.id(), module.enabled()) != state.enabled(module.id(), module.enabled())) {
                count++;
            }
            for (MccUiModels.Setting setting : module.settings()) {
                if (!ChallengeTemplateStore.menuVisible(setting.visibility(), debugModeEnabled)) {
                    continue;
                }
                JsonElement original = state.value(module.id(), setting.key(), setting.value());
                JsonElement changed = values.getOrDefault(module.id(), Map.of()).getOrDefault(setting.key(), setting.value());
                if (!Objects.equals(original, changed)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Falls back to the saved id when the saved name is blank.
     */
    private static String displayName(ChallengeTemplateStore.ModuleTemplate module) {
        return module.name().isBlank() ? module.id() : module.name();
    }

    private static String normalized(String value) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, and null maps to an
        // empty key.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static JsonElement copy(JsonElement value) {
        // Null becomes JsonNull, so copies never hold a Java null value.
        return value == null ? JsonNull.INSTANCE : value.deepCopy();
    }

    private static Map<String, Map<String, JsonElement>> deepCopy(Map<String, Map<String, JsonElement>> source) {
        Map<String, Map<String, JsonElement>> result = new LinkedHashMap<>();
        source.forEach((module, settings) -> {
            Map<String, JsonElement> copied = new LinkedHashMap<>();
            settings.forEach((key, value) -> copied.put(key, copy(value)));
            result.put(module, copied);
        });
        return result;
    }

    /**
     * Only the maps are copied here, since the elements were already private copies. Map.copyOf
     * yields unmodifiable maps but drops the insertion order of the LinkedHashMaps.
     */
    private static Map<String, Map<String, JsonElement>> immutableDeepCopy(Map<String, Map<String, JsonElement>> source) {
        Map<String, Map<String, JsonElement>> result = new LinkedHashMap<>();
        source.forEach((module, settings) -> result.put(module, Map.copyOf(settings)));
        return Map.copyOf(result);
    }

    enum Kind { ACTIVATE, DEACTIVATE, SETTING, SKIPPED }
    /**
     * The detail holds the saved id or key for DUPLICATE, MODULE_MISSING, SETTING_MISSING and
     * INVALID_VALUE. It holds the saved editor for TYPE_CHANGED, the winning module's name for
     * CONFLICT, and is empty for LOCKED.
     */
    enum SkipReason { MODULE_MISSING, SETTING_MISSING, TYPE_CHANGED, INVALID_VALUE, LOCKED, CONFLICT, DUPLICATE }

    /**
     * before and after are set only for SETTING rows, and skipReason only for SKIPPED rows. A null
     * detail on a skipped row becomes empty.
     */
    record Row(Kind kind, String subject, JsonElement before, JsonElement after, SkipReason skipReason, String detail) {
        private static Row skipped(String subject, SkipReason reason, String detail) {
            return new Row(Kind.SKIPPED, subject, null, null, reason, detail == null ? "" : detail);
        }
    }

    record Result(ChallengeTemplateStore.Template template, Map<String, Boolean> enabled,
                  Map<String, Map<String, JsonElement>> values, List<Row> rows, int changes, int skipped,
                  int mutationCount) {
        /**
         * Loading needs at least one non-skipped change and at most 128 differences from the
         * session state. For example, 3 changes with 130 mutations is not loadable.
         */
        boolean loadable() {
            return changes > 0 && mutationCount <= 128;
        }
    }
}
