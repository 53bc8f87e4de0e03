package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private final Map<String, Boolean> draftEnabled = draft.enabled;
    private final List<ChallengeModuleButton> renderedModuleButtons = new ArrayList<>();

    private EditBox searchBox;

    private String search = "";
    private String selectedCategory = "all";
    private boolean technicalActiveOnly;
    private final Set<String> technicalRetainedModules = new HashSet<>();
    private ActiveSection activeSection = ActiveSection.CHALLENGES;
    private String selectedModuleId;
    private int modulePage;
    private int moduleRows = 1;
    private int settingPage;
    private boolean searchDirty;
    private boolean narrowDetails;
    private boolean focusSearchAfterRebuild;
    private int activeSearchHintY = -1;
    private Layout layout;

    private PageIndicator modulePageIndicator;

    private ItemStack localPlayerHead() {
        ItemStack stack = Items.PLAYER_HEAD.getDefaultInstance();
        if (this.minecraft != null && this.minecraft.player != null) {
            stack.set(DataComponents.PROFILE,
                ResolvableProfile.createResolved(this.minecraft.player.getGameProfile()));
        }
        return stack;
    }

    private void addModuleList(MccUiModels.Catalog catalog) {
        EditBox previousSearch = this.searchBox;
        boolean restoreSearchFocus = this.focusSearchAfterRebuild
            || previousSearch != null && previousSearch.isFocused();
        this.focusSearchAfterRebuild = false;

        int searchY = this.layout.wide() || this.technicalView() ? 48 : 74;
        int templateButtonWidth = Math.min(90, Math.max(78, this.layout.listWidth() / 3));
        int searchWidth = this.technicalView()
            ? this.layout.listWidth() - 12
            : Math.max(80, this.layout.listWidth() - templateButtonWidth - 18);
        this.searchBox = new EditBox(this.font, this.layout.listX() + 6, searchY, searchWidth, 20,
            previousSearch, Component.translatable("screen.mvce.challenges.search"));
        this.searchBox.setMaxLength(128);
        this.searchBox.setValue(this.search);
        this.searchBox.setHint(Component.translatable("screen.mvce.challenges.search_hint")
            .setStyle(EditBox.SEARCH_HINT_STYLE));
        this.searchBox.setTextColor(0xFFF7F8FC);
        this.searchBox.setTextColorUneditable(0xFF737D94);
        this.searchBox.setResponder(value -> {
            this.search = value;
            this.searchDirty = true;
        });
        this.addRenderableWidget(this.searchBox);
        if (restoreSearchFocus) {
            this.setFocused(this.searchBox);
        }
        if (!this.technicalView()) {
            this.addRenderableWidget(MvceWidgets.button(this.layout.listX() + this.layout.listWidth()
                    - templateButtonWidth - 6, searchY, templateButtonWidth, 20, this.font,
                    Component.translatable("screen.mvce.challenges.templates.button"),
                    this::openTemplateList)
                .withItemIcon(Items.WRITABLE_BOOK.getDefaultInstance())
                .withAccent(0xFF42D6C8));
        }
        if (this.technicalView()) {
            this.addTechnicalFilterTabs(catalog, searchY + 24);
        }

        if (this.selectedCategory.equals("active")) {
            int scopeY = searchY + 24;
            if (this.search.isBlank()) {
                this.addActiveSectionTabs(catalog, scopeY);
            } else {
                this.activeSearchHintY = scopeY;
            }
        }

        List<MccUiModels.ChallengeModule> modules = this.filteredModules(catalog);
        int listTop = this.moduleListTop();
        this.moduleRows = Math.max(1, (this.layout.contentBottom() - listTop - 27) / 38);
        int lastPage = Math.max(0, (modules.size() - 1) / this.moduleRows);
        this.modulePage = Math.clamp(this.modulePage, 0, lastPage);
        int from = this.modulePage * this.moduleRows;
        int to = Math.min(modules.size(), from + this.moduleRows);
        for (int i = from; i < to; i++) {
            MccUiModels.ChallengeModule module = modules.get(i);
            int y = listTop + (i - from) * 38;
            ChallengeModuleButton button = new ChallengeModuleButton(this.layout.listX() + 5, y,
                this.layout.listWidth() - 10, 35, this.font, module,
                () -> module.id().equals(this.selectedModuleId), () -> this.draftEnabled(module),
                () -> this.moduleChanged(module), () -> this.moduleActivationChanged(module),
                () -> this.canToggleModule(module), () -> this.selectModule(module, true),
                () -> this.toggleModuleFromList(module), () -> this.conflictWarning(module))
                .withActiveIndicator(this.technicalView());
            // Modules switched off while the "active only" filter is shown stay listed until the filter changes
            if (this.technicalView() && this.technicalActiveOnly && !this.draftEnabled(module)
                    && this.technicalRetainedModules.contains(module.id())) {
                String warning = this.conflictWarning(module);
                button.setTooltip(Tooltip.create(Component.literal(warning.isBlank() ? "" : warning + "\n")
                    .append(Component.translatable("screen.mvce.challenges.technical.retained_hint"))));
            }
            this.renderedModuleButtons.add(button);
            this.addRenderableWidget(button);
        }

        int navY = this.layout.contentBottom() - 23;
        if (!modules.isEmpty()) {
            int leftEdge = this.layout.listX() + 80;
            int rightEdge = this.layout.listX() + this.layout.listWidth() - 80;
            this.modulePageIndicator = new PageIndicator((leftEdge + rightEdge) / 2,
                navY + 5, Math.max(24, rightEdge - leftEdge - 4), this.modulePage + 1,
                lastPage + 1);
        }
        if (lastPage > 0) {
            AbstractButton previous = MvceWidgets.button(this.layout.listX() + 6, navY, 74, 18,
                this.font, Component.translatable("screen.mvce.challenges.previous"), () -> {
                    this.modulePage--;
                    this.rebuildWidgets();
                });
            previous.active = this.modulePage > 0;
            this.addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(this.layout.listX() + this.layout.listWidth()
                    - 80, navY, 74, 18, this.font,
                Component.translatable("screen.mvce.challenges.next"), () -> {
                    this.modulePage++;
                    this.rebuildWidgets();
                });
            next.active = this.modulePage < lastPage;
            this.addRenderableWidget(next);
        }
    }

    private void addTechnicalFilterTabs(MccUiModels.Catalog catalog, int y) {
        int x = this.layout.listX() + 5;
        int width = this.layout.listWidth() - 10;
        int cell = (width - 6) / 2;
        this.addRenderableOnly(MvceWidgets.tabBar(x, y, width, 22));
        this.addRenderableWidget(MvceWidgets.tab(x + 2, y + 2, cell, 18, this.font,
                Component.translatable("screen.mvce.challenges.technical.all"),
                () -> !this.technicalActiveOnly, () -> this.selectTechnicalFilter(false))
            .withTabHoverColor(0xE05A497D));
        int count = (int) this.visibleCatalogModules(catalog).stream()
            .filter(module -> this.selectedCategory.equalsIgnoreCase(module.categoryId()))
            .filter(this::draftEnabled).count();
        MvceButton active = MvceWidgets.tab(x + cell + 4, y + 2, width - cell - 6, 18,
            this.font, Component.translatable("screen.mvce.challenges.technical.active", count),
            () -> this.technicalActiveOnly, () -> this.selectTechnicalFilter(true))
            .withTabHoverColor(0xE05A497D);
        active.setTooltip(Tooltip.create(Component.translatable(
            "screen.mvce.challenges.technical.active_hint")));
        this.addRenderableWidget(active);
    }

    private void selectTechnicalFilter(boolean activeOnly) {
        this.technicalActiveOnly = activeOnly;
        this.technicalRetainedModules.clear();
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        List<MccUiModels.ChallengeModule> modules = catalog == null
            ? List.of()
            : this.filteredModules(catalog);
        int index = IntStream.range(0, modules.size())
            .filter(i -> modules.get(i).id().equals(this.selectedModuleId)).findFirst()
            .orElse(0);
        this.modulePage = index / Math.max(1, this.moduleRows);
        this.rebuildWidgets();
    }

    private void addActiveSectionTabs(MccUiModels.Catalog catalog, int y) {
        int x = this.layout.listX() + 5;
        int width = this.layout.listWidth() - 10;
        int height = 22;
        this.addRenderableOnly(MvceWidgets.tabBar(x, y, width, height));

        int innerX = x + 2;
        int innerY = y + 2;
        int innerHeight = height - 4;
        int innerWidth = width - 4;
        int gap = 2;
        int tabWidth = (innerWidth - gap * 2) / 3;

        int tabX = innerX;
        for (ActiveSection section : ActiveSection.values()) {
            int currentWidth = (section == ActiveSection.GOALS)
                ? innerX + innerWidth - tabX
                : tabWidth;
            this.addRenderableWidget(MvceWidgets.countTab(tabX, innerY, currentWidth,
                innerHeight, this.font,
                Component.translatable(section.translationKey()),
                () -> this.activeSectionCount(catalog, section), section.accent(),
                () -> this.activeSection == section, () -> {
                    this.activeSection = section;
                    this.modulePage = 0;
                    this.settingPage = 0;
                    this.selectedModuleId = null;
                    this.rebuildWidgets();
                }));
            tabX += currentWidth + gap;
        }
    }

    private void selectModule(MccUiModels.ChallengeModule module, boolean retainListFocus) {
        this.selectedModuleId = module.id();
        this.settingPage = 0;
        if (!this.layout.wide()) {
            this.narrowDetails = true;
        }
        this.rebuildWidgets();
        if (retainListFocus && this.layout.wide()) {
            this.focusModuleButton(module.id());
        }
    }

    private void focusModuleButton(String moduleId) {
        this.renderedModuleButtons.stream().filter(button -> button.moduleId().equals(moduleId)).findFirst()
            .ifPresent(this::setFocused);
    }

    private void rebuildPreservingModuleFocus() {
        String focusedModuleId = this.getFocused() instanceof ChallengeModuleButton button
            ? button.moduleId()
            : null;
        this.rebuildWidgets();
        if (focusedModuleId != null) {
            this.focusModuleButton(focusedModuleId);
        }
    }

    private boolean moveModuleSelection(int direction) {
        if (!(this.getFocused() instanceof ChallengeModuleButton focused)) {
            return false;
        }
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        if (catalog == null || direction == 0) {
            return true;
        }
        List<MccUiModels.ChallengeModule> modules = this.filteredModules(catalog);
        int current = -1;
        for (int index = 0; index < modules.size(); index++) {
            if (modules.get(index).id().equals(focused.moduleId())) {
                current = index;
                break;
            }
        }
        if (current < 0) {
            return true;
        }
        int targetIndex = current + direction;
        if (targetIndex < 0 || targetIndex >= modules.size()) {
            return true;
        }
        MccUiModels.ChallengeModule target = modules.get(targetIndex);
        this.selectedModuleId = target.id();
        this.settingPage = 0;
        this.modulePage = targetIndex / Math.max(1, this.moduleRows);
        this.rebuildWidgets();
        this.focusModuleButton(target.id());
        return true;
    }

    private record PageIndicator(int centerX, int y, int availableWidth, int current, int total) { }

    private String teamQuery = "";
    private int selectedTeamId = -1;
    private int teamSlotPage;
    private TeamView teamView = TeamView.TEAMS;
    private PageIndicator teamSlotPageIndicator;

    private void addTeamManagement() {
        MccUiModels.TeamState state = MccUiClient.teamState();
        boolean stateMatches = state != null
            && state.players().query().equals(this.teamQuery.strip())
            && state.players().page() == 0
            && state.players().pageSize() == 100;
        if (!stateMatches && !MccUiClient.teamStateRequestPending()) {
            MccUiClient.requestTeamState(this.teamQuery, 0, 100);
        }
        if (state == null) {
            int x = this.layout.listX() + Math.max(5, (this.layout.listWidth() - 130) / 2);
            this.addRenderableWidget(MvceWidgets.button(x, 98, 130, 22, this.font,
                Component.translatable("screen.mvce.challenges.teams.reload"),
                () -> MccUiClient.requestTeamState(this.teamQuery, 0, 100))
                .withItemIcon(Items.COMPASS.getDefaultInstance()));
            return;
        }

        this.ensureTeamSelection(state);
        if (this.layout.wide()) {
            TeamLayout teams = TeamLayout.forScreen(this.width, this.layout.contentBottom());
            this.addTeamGrid(state, teams);
            this.addFriendlyFireButton(state, teams.x() + 6, teams.gridTop() + 4, 192);
            this.addTeamModeButton(state, teams.x() + teams.width() - 198,
                teams.gridTop() + 4, 192);
            this.addTeamPlayers(state, teams.playersX() + 7, teams.playersWidth() - 14,
                teams.lowerTop() + 29, teams.bottom() - 25);
            this.addTeamEditor(state, teams.detailX() + 8, teams.detailWidth() - 16,
                teams.lowerTop() + 29);
        } else {
            this.addTeamViewTabs(48);
            if (this.teamView == TeamView.TEAMS) {
                this.addTeamEditor(state, this.layout.listX() + 6, this.layout.listWidth() - 12, 75);
                this.addTeamSlots(state, this.layout.listX(), this.layout.listWidth(), 151,
                    this.layout.contentBottom() - 24);
            } else {
                this.addTeamPlayers(state, this.layout.listX() + 6, this.layout.listWidth() - 12,
                    75, this.layout.contentBottom() - 24);
            }
        }
    }

    private void addTeamGrid(MccUiModels.TeamState state, TeamLayout teams) {
        int columns = 8;
        int gap = 3;
        int x = teams.x() + 6;
        int available = teams.width() - 12;
        int cellWidth = Math.max(62, (available - (columns - 1) * gap) / columns);
        int gridTop = teams.gridTop() + 27;

        for (int index = 0; index < Math.min(16, state.slots().size()); index++) {
            MccUiModels.TeamSlot slot = state.slots().get(index);
            int column = index % columns;
            int row = index / columns;
            int cellX = x + column * (cellWidth + gap);
            int width = column == columns - 1
                ? teams.x() + teams.width() - 6 - cellX
                : cellWidth;
            this.addRenderableWidget(new ChallengeTeamSlotButton(cellX, gridTop + row * 34,
                width, 31, this.font, slot, () -> this.selectedTeamId == slot.id(),
                () -> this.selectTeam(slot)));
        }
        this.teamSlotPageIndicator = null;
    }

    private void addTeamViewTabs(int y) {
        int x = this.layout.listX() + 5;
        int width = this.layout.listWidth() - 10;
        this.addRenderableOnly(MvceWidgets.tabBar(x, y, width, 22));
        int innerX = x + 2;
        int innerY = y + 2;
        int innerWidth = width - 4;
        int tabWidth = (innerWidth - 2) / 2;
        this.addRenderableWidget(MvceWidgets.tab(innerX, innerY, tabWidth, 18, this.font,
                Component.translatable("screen.mvce.challenges.teams.tab.teams"),
                () -> this.teamView == TeamView.TEAMS, () -> {
                    this.teamView = TeamView.TEAMS;
                    this.rebuildWidgets();
                })
            .withItemIcon(Items.NAME_TAG.getDefaultInstance()));
        this.addRenderableWidget(MvceWidgets.tab(innerX + tabWidth + 2, innerY,
                innerWidth - tabWidth - 2, 18, this.font,
                Component.translatable("screen.mvce.challenges.teams.tab.players"),
                () -> this.teamView == TeamView.PLAYERS, () -> {
                    this.teamView = TeamView.PLAYERS;
                    this.rebuildWidgets();
                })
            .withItemIcon(Items.PLAYER_HEAD.getDefaultInstance()));
    }

    private void addTeamSlots(MccUiModels.TeamState state, int panelX, int panelWidth,
                              int top, int bottom) {
        int rows = Math.max(1, (bottom - top) / 34);
        int lastPage = Math.max(0, (state.slots().size() - 1) / rows);
        this.teamSlotPage = Math.clamp(this.teamSlotPage, 0, lastPage);
        int from = this.teamSlotPage * rows;
        int to = Math.min(state.slots().size(), from + rows);
        for (int index = from; index < to; index++) {
            MccUiModels.TeamSlot slot = state.slots().get(index);
            int y = top + (index - from) * 34;
            this.addRenderableWidget(new ChallengeTeamSlotButton(panelX + 5, y, panelWidth - 10,
                31, this.font, slot, () -> this.selectedTeamId == slot.id(),
                () -> this.selectTeam(slot)));
        }
        int navY = this.layout.contentBottom() - 23;
        if (!state.slots().isEmpty()) {
            this.teamSlotPageIndicator = new PageIndicator(panelX + panelWidth / 2, navY + 5,
                Math.max(30, panelWidth - 174), this.teamSlotPage + 1, lastPage + 1);
        }
        if (lastPage > 0) {
            AbstractButton previous = MvceWidgets.button(panelX + 6, navY, 74, 18, this.font,
                Component.translatable("screen.mvce.challenges.previous"), () -> {
                    this.teamSlotPage--;
                    this.rebuildWidgets();
                });
            previous.active = this.teamSlotPage > 0;
            this.addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(panelX + panelWidth - 80, navY, 74, 18,
                this.font, Component.translatable("screen.mvce.challenges.next"), () -> {
                    this.teamSlotPage++;
                    this.rebuildWidgets();
                });
            next.active = this.teamSlotPage < lastPage;
            this.addRenderableWidget(next);
        }
    }

    private enum TeamView {
        TEAMS, PLAYERS;

        private String memoryValue() {
            return this.name().toLowerCase(Locale.ROOT);
        }

        private static TeamView fromMemory(String value) {
            if (value == null) {
                return TEAMS;
            }
            try {
                return valueOf(value.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return TEAMS;
            }
        }
    }

    private record TeamLayout(
        int x,
        int width,
        int gridTop,
        int gridBottom,
        int lowerTop,
        int bottom,
        int playersX,
        int playersWidth,
        int detailX,
        int detailWidth
    ) {
        private static TeamLayout forScreen(int screenWidth, int contentBottom) {
            int width = Math.max(1, screenWidth - 20);
            int x = (screenWidth - width) / 2;
            int gridTop = 43;
            int gridBottom = 143;
            int lowerTop = gridBottom + 6;
            int detailWidth = Math.clamp(width * 30 / 100, 240, 300);
            int playersWidth = width - detailWidth - 6;
            int playersX = x;
            int detailX = playersX + playersWidth + 6;
            return new TeamLayout(x, width, gridTop, gridBottom, lowerTop, contentBottom,
                playersX, playersWidth, detailX, detailWidth);
        }
    }

}
