package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private final MccDraft draft = new MccDraft();
    private final Map<String, Boolean> draftEnabled = draft.enabled;
    private final Map<String, Map<String, JsonElement>> draftValues = draft.values;
    private String search = "";
    private String selectedCategory = "all";
    private boolean technicalActiveOnly;
    private final Set<String> technicalRetainedModules = new HashSet<>();

    private String selectedModuleId;
    private String localStatus = "";
    private int modulePage;
    private int moduleRows = 1;
    private int settingPage;
    private long baseRevision = -1L;
    private long baseCatalogRevision;
    private boolean operationRejected;
    private boolean narrowDetails;
    private boolean operationPending;
    private boolean acceptingServerUpdate;
    private Layout layout;

    private List<ChallengeConflict> applyConflicts = List.of();
    private int conflictPage;

    private record ChallengeConflict(String leftId, String leftName, String rightId, String rightName) {
        // Two conflicts are the same pair regardless of order and case.
        private boolean samePair(ChallengeConflict other) {
            return leftId.equalsIgnoreCase(other.leftId) && rightId.equalsIgnoreCase(other.rightId)
                    || leftId.equalsIgnoreCase(other.rightId) && rightId.equalsIgnoreCase(other.leftId);
        }
    }

    private List<ChallengeConflict> conflictsFromResult(MccUiModels.OperationResult result) {
        List<ChallengeConflict> conflicts = new ArrayList<>(draftConflicts());
        // Add the conflict reported by the server unless the draft list already contains it.
        if (result != null
                && result.moduleId() != null && !result.moduleId().isBlank()
                && result.conflictingModule() != null && !result.conflictingModule().isBlank()) {
            MccUiModels.Catalog catalog = MccUiClient.catalog();
            MccUiModels.ChallengeModule left = catalog == null ? null : catalog.module(result.moduleId());
            MccUiModels.ChallengeModule right = catalog == null ? null : catalog.module(result.conflictingModule());
            if (!menuVisible(left) || !menuVisible(right)) {
                return List.copyOf(conflicts);
            }
            ChallengeConflict serverConflict = new ChallengeConflict(
                    result.moduleId(),
                    left == null ? displayId(result.moduleId()) : left.name(),
                    result.conflictingModule(),
                    right == null ? displayId(result.conflictingModule()) : right.name()
            );
            boolean known = conflicts.stream()
                    .anyMatch(conflict -> conflict.samePair(serverConflict));
            if (!known) {
                conflicts.add(serverConflict);
            }
        }
        return List.copyOf(conflicts);
    }

    private void showApplyConflicts(List<ChallengeConflict> conflicts) {
        if (conflicts.isEmpty()) {
            return;
        }
        this.applyConflicts = List.copyOf(conflicts);
        this.conflictPage = 0;
        this.localStatus = translated(
                conflicts.size() == 1
                        ? "screen.mvce.challenges.status.conflict.one"
                        : "screen.mvce.challenges.status.conflict.many",
                conflicts.size()
        );
        rebuildWidgets();
    }

    private void openConflictModule(String moduleId) {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        MccUiModels.ChallengeModule module = catalog == null ? null : catalog.module(moduleId);
        this.applyConflicts = List.of();
        this.conflictPage = 0;
        if (menuVisible(module)) {
            this.selectedCategory = module.categoryId();
            this.selectedModuleId = module.id();
            this.search = "";
            this.settingPage = 0;
            List<MccUiModels.ChallengeModule> visible = filteredModules(catalog);
            int index = visible.indexOf(module);
            this.modulePage = Math.max(0, index) / Math.max(1, moduleRows);
            this.narrowDetails = !layout.wide();
        }
        this.localStatus = translated("screen.mvce.challenges.conflicts.resolve_hint");
        rebuildWidgets();
    }

    private boolean hasServerUpdate() {
        MccUiModels.State state = MccUiClient.state();
        return MccUiClient.remoteUpdateAvailable()
                || state != null && baseRevision >= 0L
                && (state.configRevision() != baseRevision
                || MccUiClient.catalog().catalogRevision() != baseCatalogRevision);
    }

    private void confirmServerUpdate() {
        if (!hasServerUpdate()) {
            return;
        }
        loadServerUpdate();
    }

    private void loadServerUpdate() {
        if (acceptingServerUpdate || operationPending) {
            return;
        }
        MccUiModels.State state = MccUiClient.state();
        if (MccUiClient.remoteUpdateAvailable()) {
            acceptingServerUpdate = true;
            localStatus = translated("screen.mvce.challenges.status.remote_update_loading");
            MccUiClient.refreshSnapshot();
            if (MccUiClient.snapshotRefreshFailed()) {
                acceptingServerUpdate = false;
                localStatus = MccUiClient.status();
            }
            rebuildWidgets();
            return;
        }
        if (state != null && hasServerUpdate()) {
            rebaseDraft();
            localStatus = translated("screen.mvce.challenges.status.remote_update_loaded");
            rebuildWidgets();
        }
    }

    boolean managementActionsAvailable() {
        return !operationPending
                && MccUiClient.compatible()
                && MccUiClient.catalog() != null
                && MccUiClient.state() != null;
    }

    void confirmResetChallenges(Screen cancelScreen) {
        if (!managementActionsAvailable()) {
            return;
        }
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            if (!confirmed) {
                minecraft.setScreenAndShow(cancelScreen);
                return;
            }
            minecraft.setScreenAndShow(this);
            resetAllChallengeConfiguration();
        },
                Component.translatable("screen.mvce.challenges.actions.reset_challenges.title"),
                Component.translatable("screen.mvce.challenges.actions.reset_challenges.message"),
                Component.translatable("screen.mvce.challenges.actions.reset_challenges.confirm"),
                CommonComponents.GUI_CANCEL
        ));
    }

    void confirmResetWorld(Screen cancelScreen) {
        if (!managementActionsAvailable()) {
            return;
        }
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            if (!confirmed) {
                minecraft.setScreenAndShow(cancelScreen);
                return;
            }
            MccUiClient.sendServerCommand("challenge reset confirm");
            MccUiClient.closeScreen();
            minecraft.setScreenAndShow(parent);
        },
                Component.translatable("screen.mvce.challenges.actions.reset_world.title"),
                Component.translatable("screen.mvce.challenges.actions.reset_world.message"),
                Component.translatable("screen.mvce.challenges.actions.reset_world.confirm"),
                CommonComponents.GUI_CANCEL
        ));
    }

    private void resetAllChallengeConfiguration() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        MccUiModels.State state = MccUiClient.state();
        if (catalog == null || state == null) {
            return;
        }
        List<MccUiModels.Mutation> resets = new ArrayList<>();
        for (MccUiModels.ChallengeModule module : visibleCatalogModules(catalog)) {
            if (state.enabled(module.id(), module.enabled()) != module.enabledByDefault()) {
                resets.add(new MccUiModels.Mutation("module", module.id(), null, new JsonPrimitive(module.enabledByDefault())));
            }
            for (MccUiModels.Setting setting : module.settings().stream().filter(this::menuVisible).toList()) {
                if (setting.readOnly()) {
                    continue;
                }
                JsonElement current = state.value(module.id(), setting.key(), setting.value());
                if (!Objects.equals(current, setting.defaultValue())) {
                    resets.add(new MccUiModels.Mutation(
                            "setting", module.id(), setting.key(), copy(setting.defaultValue())
                    ));
                }
            }
        }
        if (resets.isEmpty()) {
            resetDraft();
            localStatus = translated("screen.mvce.challenges.status.reset_already_default");
            rebuildWidgets();
            return;
        }
        resetDraft();
        operationPending = true;
        localStatus = translated("screen.mvce.challenges.status.resetting_challenges");
        rebuildWidgets();
        applyResetBatch(List.copyOf(resets), 0);
    }

    private void applyResetBatch(List<MccUiModels.Mutation> resets, int offset) {
        int end = Math.min(resets.size(), offset + 128);
        MccUiClient.applyBatch(resets.subList(offset, end), result -> {
            if (!result.successful()) {
                operationPending = false;
                localStatus = resultText(result);
                resetDraft();
                rebuildWidgets();
                return;
            }
            if (end < resets.size()) {
                localStatus = translated("screen.mvce.challenges.status.resetting_progress", end, resets.size());
                rebuildWidgets();
                applyResetBatch(resets, end);
                return;
            }
            operationPending = false;
            resetDraft();
            localStatus = translated("screen.mvce.challenges.status.reset_complete");
            rebuildWidgets();
        });
    }

    private void applyDraft(boolean startAfterwards) {
        operationRejected = false;
        if (hasServerUpdate()) {
            localStatus = translated("screen.mvce.challenges.status.remote_update_available");
            rebuildWidgets();
            return;
        }
        List<ChallengeConflict> conflicts = draftConflicts();
        if (conflictsBlockApply()) {
            localStatus = translated("screen.mvce.challenges.conflicts.resolve_hint");
            showApplyConflicts(conflicts);
            if (conflicts.isEmpty()) {
                rebuildWidgets();
            }
            return;
        }
        List<MccUiModels.Mutation> mutations = mutations();
        if (mutations.size() > 128) {
            localStatus = translated("screen.mvce.challenges.status.too_many_changes");
            rebuildWidgets();
            return;
        }
        if (mutations.isEmpty()) {
            if (startAfterwards) {
                validateAndConfirmStart();
            }
            return;
        }
        MccUiModels.State state = MccUiClient.state();
        if (state == null || state.configRevision() != baseRevision) {
            localStatus = translated("screen.mvce.challenges.status.stale_blocked");
            rebuildWidgets();
            return;
        }
        localStatus = translated("screen.mvce.challenges.status.applying");
        operationPending = true;
        rebuildWidgets();
        MccUiClient.applyBatch(mutations, result -> {
            operationPending = false;
            operationRejected = !result.successful();
            localStatus = resultText(result);
            if (result.successful()) {
                draft.acknowledge(
                        MccUiClient.catalog(),
                        MccUiClient.state(),
                        mutations
                );
                baseRevision = MccUiClient.state().configRevision();
                baseCatalogRevision = MccUiClient.catalog().catalogRevision();
                if (startAfterwards) {
                    validateAndConfirmStart();
                } else {
                    rebuildWidgets();
                }
            } else if ("MODULE_CONFLICT".equals(result.code())) {
                showApplyConflicts(conflictsFromResult(result));
            } else {
                rebuildWidgets();
            }
        });
    }

    private void validateAndConfirmStart() {
        localStatus = translated("screen.mvce.challenges.status.validating_start");
        operationPending = true;
        rebuildWidgets();
        MccUiClient.validateStart(result -> {
            operationPending = false;
            if (!result.successful()) {
                localStatus = resultText(result);
                rebuildWidgets();
                return;
            }

            String warning = startWarnings(result.value());
            minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
                if (!confirmed) {
                    minecraft.setScreenAndShow(this);
                    return;
                }
                operationPending = true;
                MccUiClient.startChallenge(startResult -> {
                    operationPending = false;
                    if (startResult.successful()) {
                        MccUiClient.closeScreen();
                        minecraft.setScreenAndShow(null);
                    } else {
                        localStatus = resultText(startResult);
                        minecraft.setScreenAndShow(this);
                    }
                });
            },
                    Component.translatable("screen.mvce.challenges.start.title"),
                    warning.isBlank()
                            ? Component.translatable("screen.mvce.challenges.start.message", activeCountText())
                            : Component.literal(warning),
                    Component.translatable("screen.mvce.challenges.start.button"),
                    CommonComponents.GUI_CANCEL
            ));
        });
    }

    private List<MccUiModels.Mutation> mutations() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        if (catalog == null) {
            return List.of();
        }
        return draft.mutations().stream()
                .filter(edit -> {
                    MccUiModels.ChallengeModule module = catalog.module(edit.moduleId());
                    if (!menuVisible(module)) {
                        return false;
                    }
                    return "module".equals(edit.kind()) || module.settings().stream()
                            .anyMatch(setting -> setting.key().equals(edit.settingKey())
                                    && menuVisible(setting));
                })
                .toList();
    }

    private void resetDraft() {
        technicalRetainedModules.clear();
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        MccUiModels.State state = MccUiClient.state();
        if (catalog == null || state == null) {
            return;
        }
        draft.reset(catalog, state);
        operationRejected = false;
        baseRevision = state.configRevision();
        baseCatalogRevision = catalog.catalogRevision();
        applyConflicts = List.of();
        conflictPage = 0;
    }

    private void rebaseDraft() {
        operationRejected = false;
        draft.rebase(MccUiClient.catalog(), MccUiClient.state());
        baseRevision = MccUiClient.state().configRevision();
        baseCatalogRevision = MccUiClient.catalog().catalogRevision();
        applyConflicts = List.of();
        conflictPage = 0;
    }

    private void reconcileDraftVisibility(MccUiModels.Catalog catalog, MccUiModels.State state) {
        Set<String> visibleModuleIds = visibleCatalogModules(catalog).stream()
                .map(MccUiModels.ChallengeModule::id)
                .collect(java.util.stream.Collectors.toSet());

        for (MccUiModels.ChallengeModule module : visibleCatalogModules(catalog)) {
            draftEnabled.putIfAbsent(module.id(), state.enabled(module.id(), module.enabled()));
            Map<String, JsonElement> values = draftValues.computeIfAbsent(module.id(), ignored -> new LinkedHashMap<>());
            for (MccUiModels.Setting setting : module.settings()) {
                if (!menuVisible(setting)) {
                    continue;
                }
                values.putIfAbsent(
                        setting.key(),
                        copy(state.value(module.id(), setting.key(), setting.value()))
                );
            }
        }

        if (selectedModuleId != null && !visibleModuleIds.contains(selectedModuleId)) {
            selectedModuleId = null;
            modulePage = 0;
            settingPage = 0;
        }

        // Conflict results from before the reconciliation are discarded.
        applyConflicts = List.of();
        conflictPage = 0;
    }

    private boolean isDirty() {
        return !draft.mutations().isEmpty();
    }

    private boolean moduleChanged(MccUiModels.ChallengeModule module) {
        MccUiModels.State state = MccUiClient.state();
        if (state == null) {
            return false;
        }
        if (draftEnabled(module) != state.enabled(module.id(), module.enabled())) {
            return true;
        }
        return module.settings().stream()
                .filter(this::menuVisible)
                .anyMatch(setting -> settingChanged(module, setting));
    }

    private boolean moduleActivationChanged(MccUiModels.ChallengeModule module) {
        MccUiModels.State state = MccUiClient.state();
        return state != null && draftEnabled(module) != state.enabled(module.id(), module.enabled());
    }

    private boolean settingChanged(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        MccUiModels.State state = MccUiClient.state();
        if (state == null) {
            return false;
        }
        JsonElement original = state.value(module.id(), setting.key(), setting.value());
        return !Objects.equals(original, draftValue(module, setting));
    }

    private boolean draftEnabled(MccUiModels.ChallengeModule module) {
        return MccDraftConflicts.enabled(
                module.id(), MccUiClient.catalog(), MccUiClient.state(), draftEnabled);
    }

    private List<String> conflictPartners(MccUiModels.ChallengeModule module) {
        return MccDraftConflicts.partners(module, MccUiClient.catalog(), MccUiClient.state(), draftEnabled);
    }

    private String conflictWarning(MccUiModels.ChallengeModule module) {
        List<String> partners = conflictPartners(module);
        if (partners.isEmpty()) {
            return "";
        }
        String names = partners.stream()
                .map(id -> {
                    MccUiModels.ChallengeModule other = MccUiClient.catalog().module(id);
                    return other == null ? displayId(id) : other.name();
                })
                .collect(java.util.stream.Collectors.joining(", "));
        return translated(
                MccUiClient.debugConflictOverride()
                        ? "screen.mvce.challenges.conflicts.partners_debug"
                        : "screen.mvce.challenges.conflicts.partners",
                names
        );
    }

    private boolean conflictsBlockApply() {
        return !MccUiClient.debugConflictOverride()
                && MccUiClient.catalog() != null
                && MccUiClient.state() != null
                && MccDraftConflicts.hasConflicts(
                MccUiClient.catalog(), MccUiClient.state(), draftEnabled);
    }

    private boolean canToggleModule(MccUiModels.ChallengeModule module) {
        MccUiModels.State state = MccUiClient.state();
        boolean editable = !operationPending
                && (state == null || !state.running() || module.mutableDuringSession());
        return MccDraftConflicts.canToggle(
                editable,
                draftEnabled(module),
                !conflictPartners(module).isEmpty(),
                MccUiClient.debugConflictOverride()
        );
    }

    private void toggleModule(MccUiModels.ChallengeModule module) {
        if (!canToggleModule(module)) {
            return;
        }
        operationRejected = false;
        boolean enable = !draftEnabled(module);
        // Remember modules switched off in the active-only technical view.
        if (technicalView() && technicalActiveOnly && !enable) {
            technicalRetainedModules.add(module.id());
        }
        draftEnabled.put(module.id(), enable);
        localStatus = translated("screen.mvce.challenges.status.staged");
        rebuildWidgets();
    }

    private void toggleModuleFromList(MccUiModels.ChallengeModule module) {
        if (!canToggleModule(module)) {
            return;
        }
        String focusId = module.id();
        if (selectedCategory.equals("active") && draftEnabled(module)) {
            MccUiModels.Catalog catalog = MccUiClient.catalog();
            List<MccUiModels.ChallengeModule> modules = catalog == null ? List.of() : filteredModules(catalog);
            int current = -1;
            for (int index = 0; index < modules.size(); index++) {
                if (modules.get(index).id().equals(module.id())) {
                    current = index;
                    break;
                }
            }
            if (current >= 0 && modules.size() > 1) {
                int fallback = current + 1 < modules.size() ? current + 1 : current - 1;
                focusId = modules.get(fallback).id();
                int targetAfterRemoval = fallback > current ? current : fallback;
                modulePage = targetAfterRemoval / Math.max(1, moduleRows);
            } else {
                focusId = null;
                modulePage = 0;
            }
        }
        // The setting page is kept only when the technical view stays on the same module.
        if (!technicalView() || !Objects.equals(selectedModuleId, focusId)) {
            settingPage = 0;
        }
        selectedModuleId = focusId;
        toggleModule(module);
        if (focusId != null) {
            focusModuleButton(focusId);
        }
    }

    private JsonElement draftValue(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        return draftValues
                .getOrDefault(module.id(), Map.of())
                .getOrDefault(setting.key(), setting.value() == null ? JsonNull.INSTANCE : setting.value());
    }

    private void stageValue(MccUiModels.ChallengeModule module, MccUiModels.Setting setting, JsonElement value) {
        operationRejected = false;
        draftValues.computeIfAbsent(module.id(), ignored -> new LinkedHashMap<>())
                .put(setting.key(), value == null ? JsonNull.INSTANCE : value);
        localStatus = translated("screen.mvce.challenges.status.staged");
    }

    private void adjustNumber(
            MccUiModels.ChallengeModule module,
            MccUiModels.Setting setting,
            int direction,
            boolean largeStep
    ) {
        JsonElement current = draftValue(module, setting);
        double value = current != null && current.isJsonPrimitive() ? current.getAsDouble() : 0.0D;
        double step = numericStep(setting, largeStep);
        double minimum = setting.minimum() != null && setting.minimum().isJsonPrimitive()
                ? setting.minimum().getAsDouble() : -Double.MAX_VALUE;
        double maximum = setting.maximum() != null && setting.maximum().isJsonPrimitive()
                ? setting.maximum().getAsDouble() : Double.MAX_VALUE;
        double next = Math.max(minimum, Math.min(maximum, value + step * direction));
        JsonElement changed = "DECIMAL".equals(setting.effectiveEditor())
                ? new JsonPrimitive(Math.round(next * 100D) / 100D)
                : new JsonPrimitive((int) Math.round(next));
        stageValue(module, setting, changed);
        rebuildWidgets();
    }

}
