package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private static final DateTimeFormatter TEMPLATE_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault());
    private record SettingRow(MccUiModels.ChallengeModule module, MccUiModels.Setting setting, int x, int y, int width, int labelWidth, JsonElement value) {}
    private final List<SettingRow> renderedSettings = new ArrayList<>();
    private String selectedCategory = "all";
    private String selectedModuleId;
    private boolean narrowDetails;
    private boolean compactDetailDescription;
    private final List<Integer> categoryDividerYs = new ArrayList<>();
    private int activeSearchHintY = -1;
    private Layout layout;
    private TemplateView templateView = TemplateView.NONE;
    private List<ChallengeTemplateStore.Template> templates = List.of();
    private boolean deleteTemplateArmed;
    private TemplatePanel templatePanel;
    private PageIndicator modulePageIndicator;
    private enum TeamView {
        TEAMS,
        PLAYERS;

        private String memoryValue() {
            return name().toLowerCase(Locale.ROOT);
        }

        private static TeamView fromMemory(String value) {
            if (value == null) return TEAMS;
            try {
                return valueOf(value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return TEAMS;
            }
        }
    }
    private TeamView teamView = TeamView.TEAMS;
    private boolean showAllTeamPlayers;
    private PageIndicator teamSlotPageIndicator;
    private PageIndicator teamPlayerPageIndicator;
    private List<ChallengeConflict> applyConflicts = List.of();
    private int conflictPage;
    private ConflictPanel conflictPanel;

    /** Which template panel is open, if any. */
    private enum TemplateView { NONE, LIST, SAVE, PREVIEW }

    /** Position and values of a centered "page x of y" label. */
    private record PageIndicator(int centerX, int y, int availableWidth, int current, int total) {}

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0x99090B12);
        if (layout == null || MccUiClient.catalog() == null || MccUiClient.state() == null) return;
        if (conflictPanel != null) {
            panel(graphics, conflictPanel.x(), conflictPanel.top(), conflictPanel.width(), conflictPanel.bottom());
            graphics.fill(conflictPanel.x() + 1, conflictPanel.top() + 1, conflictPanel.x() + conflictPanel.width() - 1, conflictPanel.top() + 4, 0xFFFF7B91);
            return;
        }
        if (templateView != TemplateView.NONE && templatePanel != null) {
            panel(graphics, templatePanel.x(), templatePanel.top(), templatePanel.width(), templatePanel.bottom());
            return;
        }
        int bottom = layout.contentBottom();
        if (selectedCategory.equals("mvce:teams") && layout.wide()) {
            TeamLayout teams = TeamLayout.forScreen(width, bottom);
            MccUiModels.TeamState state = MccUiClient.teamState();
            MccUiModels.TeamSlot selected = state == null ? null : selectedTeam(state);
            panel(graphics, teams.x(), teams.gridTop(), teams.width(), teams.gridBottom());
            teamPanel(graphics, teams.playersX(), teams.lowerTop(), teams.playersWidth(), teams.bottom(), selected);
            teamPanel(graphics, teams.detailX(), teams.lowerTop(), teams.detailWidth(), teams.bottom(), selected);
            graphics.fill(0, height - 38, width, height, 0xB010131E);
            graphics.fill(0, height - 38, width, height - 38 + 1, 0x29FFFFFF);
            return;
        }
        if (layout.wide()) {
            if (!technicalView()) panel(graphics, layout.categoryX(), 43, layout.categoryWidth(), bottom);
            panel(graphics, layout.listX(), 43, layout.listWidth(), bottom);
            panel(graphics, layout.detailX(), 43, layout.detailWidth(), bottom);
            for (int dividerY : categoryDividerYs) {
                graphics.fill(layout.categoryX() + 8, dividerY, layout.categoryX() + layout.categoryWidth() - 8, dividerY + 1, 0x40545D73);
            }
        } else {
            // Single-column layout uses one panel for the whole content area.
            panel(graphics, layout.listX(), 43, layout.listWidth(), bottom);
        }
        if (activeSearchHintY >= 0) {
            graphics.fill(layout.listX() + 5, activeSearchHintY, layout.listX() + layout.listWidth() - 5, activeSearchHintY + 22, 0x29FFFFFF);
            graphics.fill(layout.listX() + 6, activeSearchHintY + 1, layout.listX() + layout.listWidth() - 6, activeSearchHintY + 21, 0x70161A28);
        }
        for (SettingRow row : renderedSettings) {
            if (!settingChanged(row.module(), row.setting())) continue;
            graphics.fill(row.x() - 4, row.y() + 2, row.x() + row.width(), row.y() + 46 - 3, 0x70282440);
            graphics.fill(row.x() - 4, row.y() + 2, row.x() - 2, row.y() + 46 - 3, 0xFF9D7BFF);
        }
        graphics.fill(0, height - 38, width, height, 0xB010131E);
        graphics.fill(0, height - 38, width, height - 38 + 1, 0x29FFFFFF);
    }

    private void panel(GuiGraphicsExtractor graphics, int x, int top, int panelWidth, int bottom) {
        graphics.fill(x, top, x + panelWidth, bottom, 0x29FFFFFF);
        graphics.fill(x + 1, top + 1, x + panelWidth - 1, bottom - 1, 0xB8161A28);
    }

    private void teamPanel(GuiGraphicsExtractor graphics, int x, int top, int panelWidth, int bottom, MccUiModels.TeamSlot selected) {
        panel(graphics, x, top, panelWidth, bottom);
        if (selected == null) return;
        int rgb = selected.colorRgb() & 0x00FFFFFF;
        graphics.fill(x + 1, top + 1, x + panelWidth - 1, bottom - 1, 0x10000000 | rgb);
        graphics.fill(x + 1, top + 1, x + panelWidth - 1, Math.min(bottom - 1, top + 27), 0x18000000 | rgb);
        graphics.fill(x + 1, top + 1, x + 3, bottom - 1, 0x70000000 | rgb);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        MccUiModels.State state = MccUiClient.state();
        if (catalog == null || state == null) {
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.loading"), width / 2, height / 2 - 5, 0xFFAEB6C9);
            return;
        }
        if (conflictPanel != null) {
            renderConflictOverview(graphics);
            return;
        }
        if (templateView != TemplateView.NONE && templatePanel != null) {
            renderTemplatePanel(graphics);
            return;
        }
        if (selectedCategory.equals("mvce:teams")) {
            renderTeamManagement(graphics);
            return;
        }
        if (layout.wide() && !technicalView()) graphics.text(font, Component.translatable("screen.mvce.challenges.categories.title"), layout.categoryX() + 8, 51, 0xFFAEB6C9);
        if (activeSearchHintY >= 0) {
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.active_sections.search_all"), layout.listX() + layout.listWidth() / 2, activeSearchHintY + 7, 0xFF737D94);
        }
        boolean showingDetail = layout.wide() || narrowDetails;
        MccUiModels.ChallengeModule module = catalog.module(selectedModuleId);
        if (showingDetail && module != null) {
            int x = layout.detailX() + 8;
            int top = 51 + (!layout.wide() ? 27 : 0);
            graphics.item(moduleIcon(module), x, top + 2);
            int titleX = x + 22;
            int titleWidth = Math.max(40, layout.detailWidth() - 118);
            graphics.text(font, fit(module.name(), titleWidth), titleX, top, 0xFFF7F8FC);
            graphics.text(font, translated(module.stable() ? "screen.mvce.challenges.module.stable" : "screen.mvce.challenges.module.experimental"),
                    titleX, top + 13, module.stable() ? 0xFF66E2A3 : 0xFFFFB66D);
            if (!compactDetailDescription) {
                List<net.minecraft.util.FormattedCharSequence> lines = font.split(Component.literal(module.description()), Math.max(80, layout.detailWidth() - 22));
                for (int index = 0; index < Math.min(2, lines.size()); index++) {
                    graphics.text(font, lines.get(index), x, top + 35 + index * 11, 0xFFAEB6C9);
                }
                String warning = conflictWarning(module);
                if (!warning.isBlank()) graphics.text(font, fit(warning, layout.detailWidth() - 18), x, top + 57, 0xFFFFB66D);
            }
            for (SettingRow row : renderedSettings) {
                boolean changed = settingChanged(row.module(), row.setting());
                graphics.text(font, fit(row.setting().name(), row.labelWidth()), row.x(), row.y() + 8, changed ? 0xFFB9A2FF : 0xFFF7F8FC);
                String description = changed
                        ? translated("gui.mvce.changed_value", settingDescription(row.setting()))
                        : settingDescription(row.setting());
                graphics.text(font, fit(description, row.labelWidth()), row.x(), row.y() + 23, changed ? 0xFFB9A2FF : 0xFFAEB6C9);
            }
        }
        if ((layout.wide() || !narrowDetails) && filteredModules(catalog).isEmpty()) {
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.empty"), layout.listX() + layout.listWidth() / 2, moduleListTop() + 20, 0xFFAEB6C9);
        }
        renderPageIndicator(graphics, modulePageIndicator);
    }

    private void renderTeamManagement(GuiGraphicsExtractor graphics) {
        MccUiModels.TeamState state = MccUiClient.teamState();
        if (state == null) {
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.teams.loading"), layout.listX() + layout.listWidth() / 2, 133, 0xFFAEB6C9);
            return;
        }
        if (layout.wide()) {
            TeamLayout teams = TeamLayout.forScreen(width, layout.contentBottom());
            graphics.text(font, Component.translatable("screen.mvce.challenges.teams.slots"), teams.x() + 8, teams.gridTop() + 9, 0xFFF7F8FC);
            MccUiModels.TeamSlot selected = selectedTeam(state);
            Component playerHeading = showAllTeamPlayers
                    ? Component.translatable("screen.mvce.challenges.teams.players_online", visibleTeamPlayers(state).size())
                    : selected != null && selected.occupied()
                    ? Component.translatable("screen.mvce.challenges.teams.players_available_for_team", selected.name(), visibleTeamPlayers(state).size())
                    : Component.translatable("screen.mvce.challenges.teams.players_unassigned", visibleTeamPlayers(state).size());
            graphics.text(font, playerHeading, teams.playersX() + 8, teams.lowerTop() + 9, 0xFFAEB6C9);
            MccUiModels.TeamSlot slot = selectedTeam(state);
            String heading = slot == null
                    ? translated("screen.mvce.challenges.teams.details")
                    : slot.occupied()
                    ? slot.name()
                    : translated("screen.mvce.challenges.teams.free_slot", slot.id());
            graphics.text(font, fit(heading, teams.detailWidth() - 18), teams.detailX() + 8, teams.lowerTop() + 9, 0xFFF7F8FC);
        }
        if (state.locked()) {
            String lock = state.lockMessage() == null || state.lockMessage().isBlank()
                    ? translated("screen.mvce.challenges.teams.locked")
                    : state.lockMessage();
            TeamLayout teams = layout.wide() ? TeamLayout.forScreen(width, layout.contentBottom()) : null;
            int x = layout.wide() ? teams.detailX() + 8 : layout.listX() + 8;
            int available = (layout.wide() ? teams.detailWidth() : layout.listWidth()) - 16;
            graphics.text(font, fit(lock, available), x, layout.wide() ? teams.lowerTop() + 82 : layout.contentBottom() - 35, 0xFFFFC766);
        }
        if ((layout.wide() || teamView == TeamView.PLAYERS) && state.players().entries().isEmpty()) {
            TeamLayout teams = layout.wide() ? TeamLayout.forScreen(width, layout.contentBottom()) : null;
            int x = layout.wide() ? teams.playersX() : layout.listX();
            int width = layout.wide() ? teams.playersWidth() : layout.listWidth();
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.teams.players_empty"), x + width / 2, layout.wide() ? teams.lowerTop() + 145 : 188, 0xFF737D94);
        }
        if (!layout.wide()) renderPageIndicator(graphics, teamSlotPageIndicator);
        renderPageIndicator(graphics, teamPlayerPageIndicator);
    }

    private void renderConflictOverview(GuiGraphicsExtractor graphics) {
        if (conflictPanel == null) return;
        Component title = Component.translatable(applyConflicts.size() == 1
                ? "screen.mvce.challenges.conflicts.title.one" : "screen.mvce.challenges.conflicts.title.many", applyConflicts.size());
        graphics.text(font, title, conflictPanel.x() + 9, conflictPanel.top() + 10, 0xFFFF7B91);
        graphics.text(font, fit(translated("screen.mvce.challenges.conflicts.description"), conflictPanel.width() - 18),
                conflictPanel.x() + 9, conflictPanel.top() + 27, 0xFFAEB6C9);
        for (int index = conflictPanel.from(); index < conflictPanel.to(); index++) {
            int rowY = conflictPanel.rowTop() + (index - conflictPanel.from()) * conflictPanel.rowHeight();
            graphics.centeredText(font, Component.literal("↔"), conflictPanel.x() + conflictPanel.width() / 2, rowY + 8, 0xFFFF7B91);
        }
        if (conflictPanel.lastPage() > 0) {
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.conflicts.page", conflictPage + 1, conflictPanel.lastPage() + 1),
                    conflictPanel.x() + conflictPanel.width() / 2, conflictPanel.bottom() - 23, 0xFFAEB6C9);
        }
    }

    private void renderPageIndicator(GuiGraphicsExtractor graphics, PageIndicator indicator) {
        if (indicator == null) return;
        String label = translated("screen.mvce.challenges.page_counter", indicator.current(), indicator.total());
        graphics.centeredText(font, fit(label, indicator.availableWidth()), indicator.centerX(), indicator.y(), 0xFFAEB6C9);
    }

    private void renderTemplatePanel(GuiGraphicsExtractor graphics) {
        Component title = Component.translatable(switch (templateView) {
            case NONE -> "screen.mvce.challenges.templates.title";
            case LIST -> "screen.mvce.challenges.templates.title";
            case SAVE -> "screen.mvce.challenges.templates.save.title";
            case PREVIEW -> "screen.mvce.challenges.templates.preview.title";
        });
        graphics.text(font, title, templatePanel.x() + 8, templatePanel.top() + 8, 0xFFF7F8FC);
        graphics.fill(templatePanel.x() + 8, templatePanel.top() + 23, templatePanel.x() + templatePanel.width() - 8, templatePanel.top() + 24, 0x40545D73);
        switch (templateView) {
            case LIST -> renderTemplateListDetails(graphics);
            case SAVE -> renderTemplateSaveDetails(graphics);
            case PREVIEW -> renderTemplatePreview(graphics);
            default -> {
            }
        }
    }

    private void renderTemplateListDetails(GuiGraphicsExtractor graphics) {
        if (templates.isEmpty()) {
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.templates.empty"), templatePanel.x() + templatePanel.width() / 2, templatePanel.top() + 76, 0xFFAEB6C9);
            return;
        }
        ChallengeTemplateStore.Template selected = currentTemplate();
        if (selected == null) return;
        String description = selected.description().isBlank() ? translated("screen.mvce.challenges.templates.description.empty") : selected.description();
        if (!templatePanel.wide()) {
            int x = templatePanel.x() + 8;
            int y = templatePanel.top() + 28;
            if (deleteTemplateArmed) {
                graphics.fill(x, y, x + templatePanel.width() - 16, y + 16, 0x70FF7B91);
                graphics.text(font, fit(translated("screen.mvce.challenges.templates.delete.warning", selected.name()), templatePanel.width() - 26), x + 5, y + 4, 0xFFF7F8FC);
            } else {
                String compactDetails = translated("screen.mvce.challenges.templates.details.creator_compact",
                        templateCreatorDisplay(selected), description);
                graphics.text(font, fit(compactDetails, templatePanel.width() - 16), x, templatePanel.top() + 31, 0xFFAEB6C9);
            }
            return;
        }
        int innerWidth = templatePanel.width() - 16;
        int listWidth = Math.min(286, Math.max(220, innerWidth * 44 / 100));
        int x = templatePanel.x() + 8 + listWidth + 14;
        int available = templatePanel.x() + templatePanel.width() - 9 - x;
        int y = templatePanel.top() + 34;
        graphics.text(font, fit(selected.name(), available), x, y, 0xFFF7F8FC);
        graphics.text(font, Component.translatable("screen.mvce.challenges.templates.details.modules", selected.modules().size()), x, y + 19, 0xFF42D6C8);
        graphics.text(font, fit(translated("screen.mvce.challenges.templates.details.creator", templateCreatorDisplay(selected)), available), x, y + 34, 0xFFB9A2FF);
        graphics.text(font, Component.translatable("screen.mvce.challenges.templates.details.saved", TEMPLATE_DATE.format(Instant.ofEpochMilli(selected.updatedAt()))), x, y + 49, 0xFFAEB6C9);
        String version = selected.mccVersion().isBlank() ? "—" : selected.mccVersion();
        graphics.text(font, fit(translated("screen.mvce.challenges.templates.details.version", version), available), x, y + 64, 0xFFAEB6C9);
        if (deleteTemplateArmed) {
            int warningY = y + 80;
            graphics.fill(x, warningY, x + available, warningY + 38, 0x90FF7B91);
            graphics.fill(x + 1, warningY + 1, x + available - 1, warningY + 37, 0xE02A1720);
            List<net.minecraft.util.FormattedCharSequence> warning = font.split(Component.translatable("screen.mvce.challenges.templates.delete.warning", selected.name()), Math.max(60, available - 12));
            for (int index = 0; index < Math.min(2, warning.size()); index++) {
                graphics.text(font, warning.get(index), x + 6, warningY + 7 + index * 11, 0xFFFF7B91);
            }
        } else {
            graphics.text(font, Component.translatable("screen.mvce.challenges.templates.description.label"), x, y + 83, 0xFFF7F8FC);
            List<net.minecraft.util.FormattedCharSequence> descriptionLines = font.split(Component.literal(description), Math.max(80, available));
            for (int index = 0; index < Math.min(2, descriptionLines.size()); index++) {
                graphics.text(font, descriptionLines.get(index), x, y + 97 + index * 11, selected.description().isBlank() ? 0xFF737D94 : 0xFFAEB6C9);
            }
        }
    }

    private record TeamLayout(int x, int width, int gridTop, int gridBottom, int lowerTop, int bottom, int playersX, int playersWidth, int detailX, int detailWidth) {
        private static TeamLayout forScreen(int screenWidth, int contentBottom) {
            int width = Math.max(1, screenWidth - 20);
            int x = (screenWidth - width) / 2;
            int gridBottom = 143;
            int lowerTop = gridBottom + 6;
            // Details column takes about 30% of the width, clamped to 240..300.
            int detailWidth = Math.clamp(width * 30 / 100, 240, 300);
            int playersWidth = width - detailWidth - 6;
            int playersX = x;
            int detailX = playersX + playersWidth + 6;
            return new TeamLayout(x, width, 43, gridBottom, lowerTop, contentBottom, playersX, playersWidth, detailX, detailWidth);
        }
    }

}
