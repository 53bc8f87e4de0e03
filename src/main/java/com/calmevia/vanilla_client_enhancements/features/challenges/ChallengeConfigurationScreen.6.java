package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceFooterLayout;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private final MccDraft draft = new MccDraft();
    private final Map<String, Boolean> draftEnabled = draft.enabled;
    private final Map<String, Map<String, JsonElement>> draftValues = draft.values;
    private String search = "";
    private String selectedCategory = "all";
    private String technicalReturnCategory = "all";
    private String challengeSearchBeforeTechnical = "";
    private final Set<String> technicalRetainedModules = new HashSet<>();
    private String lastChallengeCategory = "all";
    private String selectedModuleId;
    private String localStatus = "";
    private int modulePage;
    private int settingPage;
    private boolean narrowDetails;
    private boolean operationPending;
    private boolean acceptingServerUpdate;
    private boolean screenVisible;
    private TemplateView templateView = TemplateView.NONE;
    private List<ChallengeTemplateStore.Template> templates = List.of();
    private String selectedTemplateId;
    private String templateStatus = "";
    private int templatePreviewPage;
    private boolean deleteTemplateArmed;
    private ChallengeTemplatePreview.Result templatePreview;
    private TemplatePanel templatePanel;
    private List<ChallengeConflict> applyConflicts = List.of();
    private int conflictPage;
    private ConflictPanel conflictPanel;

    private record ChallengeConflict(String leftId, String leftName, String rightId, String rightName) {
        private boolean samePair(ChallengeConflict other) {
            return leftId.equalsIgnoreCase(other.leftId) && rightId.equalsIgnoreCase(other.rightId)
                    || leftId.equalsIgnoreCase(other.rightId) && rightId.equalsIgnoreCase(other.leftId);
        }
    }

    private record ConflictPanel(int x, int top, int width, int bottom, int rowTop, int rowHeight, int from, int to,
            int lastPage) {}

    private enum TemplateView {
        NONE,
        LIST,
        SAVE,
        PREVIEW
    }

    private void addTemplatePreviewWidgets(MccUiModels.Catalog catalog, MccUiModels.State state) {
        ChallengeTemplateStore.Template selected = currentTemplate();
        if (selected == null) {
            templateView = TemplateView.LIST;
            rebuildWidgets();
            return;
        }
        templatePreview = ChallengeTemplatePreview.build(selected, catalog, state, draftEnabled, draftValues,
                MccUiClient.debugEntriesVisible(), MccUiClient.debugConflictOverride());
        int innerX = templatePanel.x() + 8;
        int innerWidth = templatePanel.width() - 16;
        int navigationY = templatePanel.bottom() - 55;
        int visibleRows = templatePreviewVisibleRows();
        int lastPage = Math.max(0, (templatePreview.rows().size() - 1) / visibleRows);
        templatePreviewPage = Math.clamp(templatePreviewPage, 0, lastPage);
        if (lastPage > 0) {
            AbstractButton previous = MvceWidgets.button(innerX, navigationY, 68, 18, font, Component.literal("\u2039"),
                    () -> {
                templatePreviewPage--;
                rebuildWidgets();
            });
            previous.active = templatePreviewPage > 0;
            addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(innerX + innerWidth - 68, navigationY, 68, 18, font,
                    Component.literal("\u203a"), () -> {
                templatePreviewPage++;
                rebuildWidgets();
            });
            next.active = templatePreviewPage < lastPage;
            addRenderableWidget(next);
        }
        int gap = 6;
        int buttonWidth = (innerWidth - gap) / 2;
        AbstractButton load = MvceWidgets.button(innerX, templatePanel.bottom() - 29, buttonWidth, 22, font,
                Component.translatable("screen.mvce.challenges.templates.load_draft"), this::loadTemplateIntoDraft)
                .withItemIcon(Items.KNOWLEDGE_BOOK.getDefaultInstance()).withAccent(-10034525);
        load.active = templatePreview.loadable();
        addRenderableWidget(load);
        addRenderableWidget(MvceWidgets.button(innerX + buttonWidth + gap, templatePanel.bottom() - 29, buttonWidth, 22,
                font, CommonComponents.GUI_BACK, () -> {
            templateView = TemplateView.LIST;
            templatePreview = null;
            rebuildWidgets();
        }));
    }

    private void loadTemplateIntoDraft() {
        if (templatePreview != null && templatePreview.loadable()) {
            draftEnabled.clear();
            draftEnabled.putAll(templatePreview.enabled());
            draftValues.clear();
            templatePreview.values().forEach((module, settings) -> {
                Map<String, JsonElement> copied = new LinkedHashMap<>();
                settings.forEach((key, value) -> copied.put(key, copy(value)));
                draftValues.put(module, copied);
            });
            String loadedName = templatePreview.template().name();
            int skipped = templatePreview.skipped();
            templateView = TemplateView.NONE;
            templatePreview = null;
            selectedCategory = "active";
            selectedModuleId = null;
            search = "";
            modulePage = 0;
            settingPage = 0;
            narrowDetails = false;
            localStatus = skipped == 0 ? translated("screen.mvce.challenges.templates.status.loaded", loadedName)
                    : translated("screen.mvce.challenges.templates.status.loaded_skipped", loadedName,
                    skipped);
            rebuildWidgets();
            return;
        }
    }

    private void closeTemplates() {
        templateView = TemplateView.NONE;
        templatePreview = null;
        deleteTemplateArmed = false;
        templateStatus = "";
        rebuildWidgets();
    }

    private ChallengeTemplateStore.Template currentTemplate() {
        if (selectedTemplateId == null) {
            return null;
        }
        return templates.stream()
                .filter(template -> template.id().equals(selectedTemplateId)).findFirst().orElse(null);
    }

    private boolean templateNameExists(String name) {
        String normalized = name == null ? "" : name.strip();
        return !normalized.isBlank()
                && templates.stream().anyMatch(template -> template.name().equalsIgnoreCase(normalized));
    }

    private int templateEligibleActiveCount() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        if (catalog == null) {
            return 0;
        }
        return (int) visibleCatalogModules(catalog).stream().filter(ChallengeTemplateStore::eligible)
                .filter(this::draftEnabled).count();
    }

    private int templatePreviewVisibleRows() {
        if (templatePanel == null) {
            return 1;
        }
        return Math.max(1, (templatePanel.bottom() - templatePanel.top() - 125) / 29);
    }

    private UUID templateOwner() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getUUID() : null;
    }

    private String templateCreatorName() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getGameProfile().name() : "";
    }

    private void addFooter() {
        MvceFooterLayout footer = MvceFooterLayout.forScreen(width, height);
        int y = footer.y();
        int gap = 6;
        int discardWidth = footer.backWidth();
        String summary = activeCountText() + (isDirty() ? translated("screen.mvce.challenges.summary.unsaved") : "");
        int summaryTarget = Math.clamp(font.width(summary), 80, 180);
        int usable = Math.max(96, width - 20 - discardWidth - summaryTarget - 4 * gap);
        int applyWidth = Math.min(110, Math.max(32, usable * 110 / 376));
        int actionsWidth = Math.min(112, Math.max(32, usable * 112 / 376));
        int startWidth = Math.min(154, usable - applyWidth - actionsWidth);
        int actionsX = width - 10 - startWidth - applyWidth - actionsWidth - 2 * gap;
        int x = footer.backX();
        boolean dirty = isDirty();
        boolean serverUpdate = hasServerUpdate();
        boolean conflictsBlock = conflictsBlockApply();
        AbstractButton discard = MvceWidgets.button(x, y, discardWidth, 22, font,
                dirty ? Component.translatable("screen.mvce.challenges.discard") : CommonComponents.GUI_BACK,
                dirty ? (() -> {
            resetDraft();
            localStatus = translated("screen.mvce.challenges.status.discarded");
            rebuildWidgets();
        }) : this::onClose);
        discard.active = !operationPending;
        addRenderableWidget(discard);
        int summaryWidth = Math.max(0, actionsX - footer.actionsX() - gap);
        String label = fit(summary, summaryWidth);
        StringWidget summaryText = new StringWidget(font.width(label), 22,
                Component.literal(label).withStyle(style -> style.withColor((dirty ? -4611329 : -5327159) & 0xffffff)),
                font);
        summaryText.setX(footer.actionsX());
        summaryText.setY(y);
        summaryText.setTooltip(Tooltip.create(Component.literal(summary)));
        addRenderableWidget(summaryText);
        x = actionsX;
        MvceButton apply = MvceWidgets.button(x, y, applyWidth, 22, font,
                Component.translatable(serverUpdate ? "screen.mvce.challenges.remote_update.button"
                : "screen.mvce.challenges.apply"), serverUpdate ? this::confirmServerUpdate : () -> applyDraft(false));
        apply.active = !operationPending && !acceptingServerUpdate
                && (serverUpdate || !mutations().isEmpty() && !conflictsBlock);
        if (conflictsBlock && !serverUpdate) {
            apply.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.conflicts.resolve_hint")));
        }
        if (serverUpdate) {
            apply.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.remote_update.tooltip")));
            apply.withItemIcon(Items.RECOVERY_COMPASS.getDefaultInstance()).withAccent(-12396856);
        }
        if (applyWidth < font.width(apply.getMessage()) + 16) {
            if (!serverUpdate) {
                apply.withItemIcon(Items.EMERALD.getDefaultInstance());
            }
            apply.iconOnly();
            if (!serverUpdate && !conflictsBlock) {
                apply.setTooltip(Tooltip.create(apply.getMessage()));
            }
        }
        addRenderableWidget(apply);
        x += applyWidth + gap;
        Component resetLabel = Component.translatable("screen.mvce.challenges.reset.title");
        MvceButton actions = MvceWidgets.button(x, y, actionsWidth, 22, font, resetLabel,
                () -> minecraft.setScreenAndShow(new ChallengeResetScreen(this)))
                .withItemIcon(Items.RECOVERY_COMPASS.getDefaultInstance());
        if (actionsWidth < font.width(resetLabel) + 37) {
            actions.iconOnly();
        }
        actions.setTooltip(Tooltip.create(resetLabel));
        actions.active = !operationPending;
        addRenderableWidget(actions);
        x += actionsWidth + gap;
        MccUiModels.State state = MccUiClient.state();
        boolean running = state != null && state.running();
        String primaryKey = running ? state.paused() ? "screen.mvce.challenges.resume" : "screen.mvce.challenges.pause"
                : dirty ? "screen.mvce.challenges.apply_start" : "screen.mvce.challenges.start.button";
        ItemStack primaryIcon = !running ? Items.NETHER_STAR.getDefaultInstance()
                : state.paused() ? Items.EMERALD.getDefaultInstance() : Items.CLOCK.getDefaultInstance();
        int primaryAccent = running && !state.paused() ? -14490 : -10034525;
        MvceButton primary = MvceWidgets.button(x, y, startWidth, 22, font, Component.translatable(primaryKey), () -> {
            MccUiModels.State current = MccUiClient.state();
            if (current != null && current.running()) {
                localStatus = "";
                MccUiClient.requestSessionPaused(!current.paused());
            } else {
                applyDraft(true);
            }
        }).withItemIcon(primaryIcon).withAccent(primaryAccent);
        if (startWidth < font.width(primary.getMessage()) + 37) {
            primary.iconOnly();
        }
        primary.setTooltip(Tooltip.create(primary.getMessage()));
        primary.active = state != null && !operationPending && !MccUiClient.sessionCommandPending()
                && (running || !serverUpdate && !conflictsBlock);
        addRenderableWidget(primary);
    }

    private boolean technicalView() {
        return selectedCategory.equalsIgnoreCase("basics");
    }

    private void leaveTechnicalView() {
        returnToChallenges();
    }

    private void restoreChallengeCategory() {
        if (technicalView()) {
            search = challengeSearchBeforeTechnical;
            selectedCategory = technicalReturnCategory;
        } else if (selectedCategory.equals("mvce:teams")) {
            selectedCategory = lastChallengeCategory;
        }
        if (technicalView() || selectedCategory.equals("mvce:teams")) {
            selectedCategory = "all";
        }
        lastChallengeCategory = selectedCategory;
    }

    void returnToChallenges() {
        technicalRetainedModules.clear();
        restoreChallengeCategory();
        narrowDetails = false;
        settingPage = 0;
        modulePage = 0;
        if (screenVisible) {
            rebuildWidgets();
        } else {
            minecraft.setScreenAndShow(this);
        }
    }

    private Set<String> technicalModuleIds() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        return catalog == null ? Set.of()
                : catalog.modules().stream().filter(module -> "basics".equalsIgnoreCase(module.categoryId()))
                .map(MccUiModels.ChallengeModule::id).collect(Collectors.toSet());
    }

    private void addTechnicalFooter() {
        MvceFooterLayout footer = addManagementFooter(this::leaveTechnicalView, !operationPending,
                MccUiClient::refreshSnapshot, !operationPending);
        int cell = Math.min(120, (footer.actionsWidth() - 6) / 2);
        int x = footer.actionsRight() - 2 * cell - 6;
        Set<String> technicalIds = technicalModuleIds();
        MvceButton discard = MvceWidgets.button(x, footer.y(), cell, 22, font,
                Component.translatable("screen.mvce.challenges.discard"), () -> {
            draft.discardModules(technicalIds);
            technicalRetainedModules.clear();
            localStatus = translated("screen.mvce.challenges.technical.discarded");
            rebuildWidgets();
        });
        discard.active = !operationPending
                && draft.mutations().stream().anyMatch(edit -> technicalIds.contains(edit.moduleId()));
        discard.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.technical.discard_hint")));
        addRenderableWidget(discard);
        boolean serverUpdate = hasServerUpdate();
        MvceButton apply = MvceWidgets.button(x + cell + 6, footer.y(), cell, 22, font,
                Component.translatable(serverUpdate ? "screen.mvce.challenges.remote_update.button"
                : "screen.mvce.challenges.apply"), serverUpdate ? this::confirmServerUpdate : () -> applyDraft(false))
                .withAccent(-6456321);
        apply.setTooltip(Tooltip.create(apply.getMessage()));
        apply.active = !operationPending && !acceptingServerUpdate
                && (serverUpdate || !mutations().isEmpty() && !conflictsBlockApply());
        if (conflictsBlockApply() && !serverUpdate) {
            apply.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.conflicts.resolve_hint")));
        }
        addRenderableWidget(apply);
    }

    private void addConflictOverview(MccUiModels.Catalog catalog) {
        int panelWidth = Math.min(640, Math.max(260, width - 24));
        int panelX = (width - panelWidth) / 2;
        int panelTop = 43;
        int panelBottom = Math.max(panelTop + 126, height - 12);
        int rowTop = panelTop + 48;
        int rowHeight = 31;
        int visibleRows = Math.max(1, (panelBottom - rowTop - 38) / rowHeight);
        int lastPage = Math.max(0, (applyConflicts.size() - 1) / visibleRows);
        conflictPage = Math.clamp(conflictPage, 0, lastPage);
        int from = conflictPage * visibleRows;
        int to = Math.min(applyConflicts.size(), from + visibleRows);
        conflictPanel = new ConflictPanel(panelX, panelTop, panelWidth, panelBottom, rowTop, rowHeight, from, to,
                lastPage);
        int innerX = panelX + 9;
        int innerWidth = panelWidth - 18;
        int centerGap = 26;
        int buttonWidth = Math.max(90, (innerWidth - centerGap) / 2);
        for (int index = from; index < to; index++) {
            ChallengeConflict conflict = applyConflicts.get(index);
            int rowY = rowTop + (index - from) * rowHeight;
            MccUiModels.ChallengeModule left = catalog.module(conflict.leftId());
            MccUiModels.ChallengeModule right = catalog.module(conflict.rightId());
            addRenderableWidget(MvceWidgets.button(innerX, rowY, buttonWidth, 25, font,
                    Component.literal(conflict.leftName()), () -> openConflictModule(conflict.leftId()))
                    .withItemIcon(left == null ? Items.BARRIER.getDefaultInstance() : moduleIcon(left))
                    .withAccent(-33903).withSurfaceAlpha(134));
            int rightX = panelX + panelWidth - 9 - buttonWidth;
            addRenderableWidget(MvceWidgets.button(rightX, rowY, buttonWidth, 25, font,
                    Component.literal(conflict.rightName()), () -> openConflictModule(conflict.rightId()))
                    .withItemIcon(right == null ? Items.BARRIER.getDefaultInstance() : moduleIcon(right))
                    .withAccent(-33903).withSurfaceAlpha(134));
        }
        int footerY = panelBottom - 29;
        if (lastPage > 0) {
            AbstractButton previous = MvceWidgets.button(innerX, footerY, 82, 20, font,
                    Component.translatable("screen.mvce.challenges.previous"), () -> {
                conflictPage--;
                rebuildWidgets();
            });
            previous.active = conflictPage > 0;
            addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(panelX + panelWidth - 91, footerY, 82, 20, font,
                    Component.translatable("screen.mvce.challenges.next"), () -> {
                conflictPage++;
                rebuildWidgets();
            });
            next.active = conflictPage < lastPage;
            addRenderableWidget(next);
        }
        addRenderableWidget(MvceWidgets.button(panelX + (panelWidth - 132) / 2, footerY, 132, 20, font,
                Component.translatable("screen.mvce.challenges.conflicts.back"), () -> {
            applyConflicts = List.of();
            conflictPage = 0;
            localStatus = translated("screen.mvce.challenges.conflicts.resolve_hint");
            rebuildWidgets();
        }));
    }

    private List<ChallengeConflict> draftConflicts() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        if (catalog == null) {
            return List.of();
        }
        Map<String, MccUiModels.ChallengeModule> modules = new LinkedHashMap<>();
        for (MccUiModels.ChallengeModule module : catalog.modules()) {
            modules.put(module.id().toLowerCase(Locale.ROOT), module);
        }
        // Each unordered pair of conflicting modules is reported once, keyed case-insensitively.
        Set<String> pairs = new LinkedHashSet<>();
        List<ChallengeConflict> result = new ArrayList<>();
        for (MccUiModels.ChallengeModule module : catalog.modules()) {
            if (!draftEnabled(module)) {
                continue;
            }
            for (String conflictId : module.conflictModules()) {
                MccUiModels.ChallengeModule other = modules.get(conflictId.toLowerCase(Locale.ROOT));
                if (other != null && !other.id().equalsIgnoreCase(module.id()) && draftEnabled(other)) {
                    String leftKey = module.id().compareToIgnoreCase(other.id()) <= 0 ? module.id() : other.id();
                    String rightKey = leftKey.equals(module.id()) ? other.id() : module.id();
                    String pairKey = leftKey.toLowerCase(Locale.ROOT) + "\0" + rightKey.toLowerCase(Locale.ROOT);
                    if (pairs.add(pairKey)) {
                        MccUiModels.ChallengeModule left = catalog.module(leftKey);
                        MccUiModels.ChallengeModule right = catalog.module(rightKey);
                        result.add(new ChallengeConflict(leftKey, left == null ? displayId(leftKey) : left.name(),
                                rightKey, right == null ? displayId(rightKey) : right.name()));
                    }
                }
            }
        }
        return result.stream()
                .sorted(Comparator.comparing(ChallengeConflict::leftName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ChallengeConflict::rightName, String.CASE_INSENSITIVE_ORDER)).toList();
    }
}
