package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.calmevia.vanilla_client_enhancements.gui.MvceIcons;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/*
 * Screen for configuring challenges, teams and the technical server settings.
 */
final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private static final int CONTENT_TOP = 43;
    private static final int OUTER_MARGIN = 10;
    private static final int FOOTER_HEIGHT = 38;
    private static final int PANEL_GAP = 6;
    private static final int CATEGORY_WIDTH = 170;
    private static final int CATEGORY_ROW_HEIGHT = 24;
    private static final int CATEGORY_LIST_TOP = CONTENT_TOP + 25;
    private static final int MODULE_WIDTH = 286;
    private static final int MODULE_ROW_HEIGHT = 38;
    private static final int SETTING_ROW_HEIGHT = 46;
    private static final int TEMPLATE_ROW_HEIGHT = 29;
    private static final String TEAM_CATEGORY = "mvce:teams";
    private static final int TEAM_ROW_HEIGHT = 34;
    private static final int TEAM_PLAYER_ROW_HEIGHT = 29;
    private static final int TEAM_SERVER_PAGE_SIZE = 100;
    private static final DateTimeFormatter TEMPLATE_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            .withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault());
    private final MccDraft draft = new MccDraft();
    private final Map<String, Boolean> draftEnabled = draft.enabled;
    private final Map<String, Map<String, JsonElement>> draftValues = draft.values;
    private final Map<String, Integer> selectionTotals = new LinkedHashMap<>();
    private final Map<String, String> selectedSettingGroups = new LinkedHashMap<>();
    private final Set<String> requestedSelectionTotals = new HashSet<>();
    private final List<SettingRow> renderedSettings = new ArrayList<>();
    private final List<ChallengeModuleButton> renderedModuleButtons = new ArrayList<>();
    private EditBox searchBox;
    private String search = "";
    private String selectedCategory = "all";
    private String technicalReturnCategory = "all";
    private String challengeSearchBeforeTechnical = "";
    private boolean technicalActiveOnly;
    private final Set<String> technicalRetainedModules = new HashSet<>();
    private String lastChallengeCategory = "all";
    private ActiveSection activeSection = ActiveSection.CHALLENGES;
    private String selectedModuleId;
    private String localStatus = "";
    private int modulePage;
    private int moduleRows = 1;
    private int settingPage;
    private int categoryPage;
    private long baseRevision = -1L;
    private long baseCatalogRevision;
    private boolean operationRejected;
    private boolean searchDirty;
    private boolean narrowDetails;
    private boolean operationPending;
    private boolean acceptingServerUpdate;
    private boolean screenVisible;
    private boolean focusSearchAfterRebuild;
    private final Set<String> expandedPunishmentModules = new HashSet<>();
    private boolean compactDetailDescription;
    private boolean punishmentRequested;
    private final List<Integer> categoryDividerYs = new ArrayList<>();
    private int activeSearchHintY = -1;
    private Layout layout;
    private TemplateView templateView = TemplateView.NONE;
    private List<ChallengeTemplateStore.Template> templates = List.of();
    private String selectedTemplateId;
    private String templateName = "";
    private String templateDescription = "";
    private String templateStatus = "";
    private int templatePage;
    private int templatePreviewPage;
    private boolean deleteTemplateArmed;
    private ChallengeTemplatePreview.Result templatePreview;
    private TemplatePanel templatePanel;
    private EditBox templateNameBox;
    private EditBox templateDescriptionBox;
    private PageIndicator modulePageIndicator;
    private EditBox teamSearchBox;
    private EditBox teamNameBox;
    private AbstractButton teamRenameButton;
    private String teamQuery = "";
    private String teamNameInput = "";
    private String teamStatus = "";
    private int selectedTeamId = -1;
    private String selectedPlayerUuid;
    private int teamPage;
    private int teamSlotPage;
    private TeamView teamView = TeamView.TEAMS;
    private boolean teamSearchDirty;
    private boolean showAllTeamPlayers;
    private int teamSearchDelay;
    private boolean focusTeamSearchAfterRebuild;
    private boolean teamNameDirty;
    private int teamNameTeamId = -1;
    private boolean teamOperationPending;
    private long awaitedTeamRevision = -1L;
    private Boolean lastDebugVisibility;
    private PageIndicator teamSlotPageIndicator;
    private PageIndicator teamPlayerPageIndicator;
    private List<ChallengeConflict> applyConflicts = List.of();
    private int conflictPage;
    private ConflictPanel conflictPanel;

    ChallengeConfigurationScreen(Screen parent) {
        super(parent, Component.translatable("screen.mvce.challenges.title"));
        ChallengeUiMemory.Snapshot remembered = ChallengeUiMemory.recall();
        this.search = remembered.search();
        this.selectedCategory = remembered.selectedCategory();
        this.activeSection = ActiveSection.fromMemory(remembered.activeSection());
        this.selectedModuleId = remembered.selectedModuleId();
        this.modulePage = remembered.modulePage();
        this.settingPage = remembered.settingPage();
        this.categoryPage = remembered.categoryPage();
        this.narrowDetails = remembered.narrowDetails();
        this.teamQuery = remembered.teamQuery();
        this.selectedTeamId = remembered.selectedTeamId();
        this.selectedPlayerUuid = remembered.selectedPlayerUuid();
        this.teamPage = remembered.teamPage();
        this.teamSlotPage = remembered.teamSlotPage();
        this.teamView = TeamView.fromMemory(remembered.teamView());
        this.lastChallengeCategory = remembered.lastChallengeCategory();
        this.showAllTeamPlayers = remembered.showAllTeamPlayers();
    }

    @Override
    protected void init() {
        screenVisible = true;
        MccUiClient.registerListener(this);
        renderedSettings.clear();
        compactDetailDescription = false;
        renderedModuleButtons.clear();
        templatePanel = null;
        templateNameBox = null;
        templateDescriptionBox = null;
        modulePageIndicator = null;
        teamSlotPageIndicator = null;
        teamPlayerPageIndicator = null;
        teamRenameButton = null;
        conflictPanel = null;
        categoryDividerYs.clear();
        activeSearchHintY = -1;
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        MccUiModels.State state = MccUiClient.state();
        layout = technicalView() ? Layout.forTechnical(width, height) : Layout.forScreen(width, height);

        if (catalog == null || state == null) {
            addLoadingActions();
            if (catalog == null) MccUiClient.requestCatalog();
            if (state == null) MccUiClient.requestState();
            return;
        }

        if (baseRevision < 0
                || (!isDirty() && (baseRevision != state.configRevision()
                || baseCatalogRevision != catalog.catalogRevision()))) {
            resetDraft();
        }
        boolean debugVisibility = MccUiClient.debugEntriesVisible();
        if (lastDebugVisibility != null && lastDebugVisibility != debugVisibility) {
            reconcileDraftVisibility(catalog, state);
        }
        lastDebugVisibility = debugVisibility;
        if (MccUiClient.creditsDebugAvailable()) addCreditsButton();
        if (MccUiClient.punishmentAvailable() && !punishmentRequested) {
            punishmentRequested = true;
            MccUiClient.requestPunishmentState();
        }

        if (!applyConflicts.isEmpty()) {
            addConflictOverview(catalog);
            return;
        }
        if (templateView != TemplateView.NONE) {
            addTemplateWidgets(catalog, state);
            return;
        }
        if (selectedCategory.equals(TEAM_CATEGORY) && !MccUiClient.teamManagementAvailable()) selectedCategory = "all";
        if (MccUiClient.teamManagementAvailable() && MccUiClient.teamState() == null && !MccUiClient.teamStateRequestPending())
            MccUiClient.requestTeamState(teamQuery, 0, TEAM_SERVER_PAGE_SIZE);
        addHeaderNavigation(managementNavigation(selectedCategory, Runnable::run, true));
        if (selectedCategory.equals(TEAM_CATEGORY)) {
            addTeamManagement();
            addTeamFooter();
            return;
        }

        ensureSelection(catalog);
        if (technicalView()) {
            if (!layout.wide() && narrowDetails) addDetail(catalog.module(selectedModuleId));
            else {
                addModuleList(catalog);
                if (layout.wide()) addDetail(catalog.module(selectedModuleId));
            }
            addTechnicalFooter();
            return;
        }
        if (!layout.wide() && narrowDetails) {
            addDetail(catalog.module(selectedModuleId));
        } else {
            addNavigation(catalog);
            addModuleList(catalog);
            if (layout.wide()) addDetail(catalog.module(selectedModuleId));
        }
        addFooter();
    }

    private void addLoadingActions() {
        int buttonY = this.height - 28;
        this.addRenderableWidget(MvceWidgets.button(this.width / 2 - 105, buttonY, 100, 20, font,
                Component.translatable("screen.mvce.challenges.reload"), MccUiClient::refreshSnapshot));
        this.addRenderableWidget(MvceWidgets.button(this.width / 2 + 5, buttonY, 100, 20, font,
                CommonComponents.GUI_BACK, this::onClose));
    }

    private void addNavigation(MccUiModels.Catalog catalog) {
        List<CategoryChoice> choices = categoryChoices(catalog);
        if (!layout.wide()) {
            // Narrow layout: a single selector with previous/next arrows
            int current = 0;
            for (int index = 0; index < choices.size(); index++)
                if (choices.get(index).id().equals(selectedCategory)) current = index;
            final int selectedIndex = current;
            int x = layout.listX() + 5, selectorWidth = layout.listWidth() - 10;
            AbstractButton previous = MvceWidgets.button(x, CONTENT_TOP + 4, 24, 22, font,
                    Component.literal("\u2039"), () -> selectCategory(choices.get(Math.floorMod(selectedIndex - 1, choices.size())).id()));
            this.addRenderableWidget(previous);
            CategoryChoice selected = choices.get(selectedIndex);
            this.addRenderableWidget(new ChallengeCategoryButton(x + 28, CONTENT_TOP + 4, selectorWidth - 56, 22, font,
                    categoryDisplayName(selected), selected.count(), selected.icon(), categoryAccent(selected),
                    () -> true, () -> selectCategory(choices.get((selectedIndex + 1) % choices.size()).id())).withSpinningCompass(selected.id().equals("all")));
            this.addRenderableWidget(MvceWidgets.button(x + selectorWidth - 24, CONTENT_TOP + 4, 24, 22, font,
                    Component.literal("\u203a"), () -> selectCategory(choices.get((selectedIndex + 1) % choices.size()).id())));
            return;
        }
        int y = CATEGORY_LIST_TOP;
        addCategoryButton(choices.get(0), y);
        y += CATEGORY_ROW_HEIGHT;
        addCategoryButton(choices.get(1), y);
        y += CATEGORY_ROW_HEIGHT;
        CategoryChoice goals = choices.stream().filter(choice -> choice.id().equalsIgnoreCase("goals")).findFirst().orElse(null);
        if (goals != null) {
            addCategoryButton(goals, y);
            y += CATEGORY_ROW_HEIGHT;
        }
        categoryDividerYs.add(y + 1);
        y += 7;

        List<CategoryChoice> categories = choices.stream().filter(choice -> !choice.id().equals("all")
                && !choice.id().equals("active") && !choice.id().equalsIgnoreCase("basics")
                && !choice.id().equalsIgnoreCase("goals")).toList();
        int available = Math.max(CATEGORY_ROW_HEIGHT, layout.contentBottom() - y - 5);
        int rows = Math.max(1, available / CATEGORY_ROW_HEIGHT);
        int lastPage = Math.max(0, (categories.size() - 1) / rows);
        if (lastPage > 0) {
            // Leave room for the page buttons
            rows = Math.max(1, (available - 21) / CATEGORY_ROW_HEIGHT);
            lastPage = Math.max(0, (categories.size() - 1) / rows);
        }
        categoryPage = Math.clamp(categoryPage, 0, lastPage);
        int from = categoryPage * rows;
        int to = Math.min(categories.size(), from + rows);
        for (CategoryChoice category : categories.subList(from, to)) {
            addCategoryButton(category, y);
            y += CATEGORY_ROW_HEIGHT;
        }
        if (lastPage > 0) {
            int navigationY = layout.contentBottom() - 20;
            AbstractButton previous = MvceWidgets.button(layout.categoryX() + 5, navigationY, 44, 16, font,
                    Component.literal("\u2039"), () -> {
                        categoryPage--;
                        rebuildWidgets();
                    });
            previous.active = categoryPage > 0;
            this.addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(layout.categoryX() + layout.categoryWidth() - 49, navigationY,
                    44, 16, font, Component.literal("\u203a"), () -> {
                        categoryPage++;
                        rebuildWidgets();
                    });
            next.active = categoryPage < lastPage;
            this.addRenderableWidget(next);
        }
    }

    private void addCategoryButton(CategoryChoice choice, int y) {
        this.addRenderableWidget(new ChallengeCategoryButton(layout.categoryX() + 5, y, layout.categoryWidth() - 10, 22,
                font, categoryDisplayName(choice), choice.count(), choice.icon(), categoryAccent(choice),
                () -> selectedCategory.equals(choice.id()), () -> selectCategory(choice.id())).withSpinningCompass(choice.id().equals("all")));
    }

    private static String categoryDisplayName(CategoryChoice choice) {
        if (choice.id().equalsIgnoreCase("basics"))
            return translated("screen.mvce.challenges.category.server_settings", choice.name());
        return choice.id().equalsIgnoreCase("goals")
                ? translated("screen.mvce.challenges.category.challenge_goals")
                : choice.name();
    }

    private static int categoryAccent(CategoryChoice choice) {
        if (choice.id().equalsIgnoreCase("basics")) return 0xFF9D7BFF;
        if (choice.id().equalsIgnoreCase("goals")) return 0xFFFFC766;
        return 0xFF42D6C8;
    }

    private void selectCategory(String id) {
        technicalRetainedModules.clear();
        selectedCategory = id;
        if (!TEAM_CATEGORY.equals(id)) lastChallengeCategory = id;
        modulePage = 0;
        settingPage = 0;
        narrowDetails = false;
        rebuildWidgets();
    }

    List<HeaderAction> managementNavigation(String current, Consumer<Runnable> navigate, boolean enabled) {
        List<HeaderAction> entries = new ArrayList<>();
        enabled = enabled && !operationPending && !teamOperationPending;
        if (MccUiClient.teamManagementAvailable() || TEAM_CATEGORY.equals(current)) {
            MccUiModels.TeamState state = MccUiClient.teamState();
            Component tooltip = state == null ? Component.translatable("screen.mvce.challenges.teams.open")
                    : Component.translatable("screen.mvce.challenges.teams.open.current",
                    Component.translatable(state.teamsEnabled() ? "screen.mvce.challenges.teams.switch.mode.teams"
                            : "screen.mvce.challenges.teams.switch.mode.solo"));
            entries.add(managementEntry(TEAM_CATEGORY, current, "teams", tooltip, localPlayerHead(), navigate, enabled));
        }
        if (MccUiClient.punishmentAvailable() || "punishments".equals(current))
            entries.add(managementEntry("punishments", current, "punishments",
                    PunishmentScreen.tr("title").append("\n").append(PunishmentScreen.tr("description")),
                    Items.IRON_BARS.getDefaultInstance(), navigate, enabled));
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        MccUiModels.Category category = catalog == null ? null : catalog.categories().stream()
                .filter(entry -> entry.id().equalsIgnoreCase("basics")).findFirst().orElse(null);
        if (category != null && ("basics".equalsIgnoreCase(current)
                || visibleCatalogModules(catalog).stream().anyMatch(module -> Objects.equals(module.categoryId(), category.id())))) {
            Identifier iconId = category.icon() == null ? null : Identifier.tryParse(category.icon());
            ItemStack icon = iconId == null ? Items.COMPARATOR.getDefaultInstance()
                    : ((Item) BuiltInRegistries.ITEM.getOptional(iconId).orElse(Items.COMPARATOR)).getDefaultInstance();
            entries.add(managementEntry(category.id(), current, "technical", Component.literal(category.name()),
                    icon, navigate, enabled));
        }
        return entries;
    }

    private HeaderAction managementEntry(String target, String current, String label, Component tooltip,
                                         ItemStack icon, Consumer<Runnable> navigate, boolean enabled) {
        boolean selected = target.equalsIgnoreCase(current);
        return new HeaderAction(Component.translatable("screen.mvce.navigation." + (selected ? "challenges" : label)),
                selected ? Component.translatable("screen.mvce.challenges.teams.back") : tooltip,
                selected ? MvceIcons.spinningCompass() : icon,
                () -> navigate.accept(selected ? this::returnToChallenges : () -> openManagementSection(target)),
                enabled, selected);
    }

    private void openManagementSection(String target) {
        if (operationPending || teamOperationPending) return;
        if ("punishments".equals(target)) {
            minecraft.setScreenAndShow(new PunishmentScreen(this, null));
            return;
        }
        if (!selectedCategory.equalsIgnoreCase(target)) {
            restoreChallengeCategory();
            if (TEAM_CATEGORY.equals(target)) lastChallengeCategory = selectedCategory;
            else {
                technicalReturnCategory = selectedCategory;
                challengeSearchBeforeTechnical = search;
                search = "";
            }
            selectedCategory = target;
            technicalRetainedModules.clear();
            settingPage = 0;
            modulePage = 0;
            narrowDetails = false;
        }
        if (screenVisible) rebuildWidgets();
        else minecraft.setScreenAndShow(this);
    }

    private void addCreditsButton() {
        AbstractButton credits = MvceWidgets.tab(width - 30, 8, 20, 20, font, Component.empty(), () -> false, () -> {
            if (!MccUiClient.requestCreditsOpen()) {
                localStatus = MccUiClient.status();
                rebuildWidgets();
            }
        }).withItemIcon(Items.BOOK.getDefaultInstance());
        credits.setTooltip(Tooltip.create(Component.translatable("screen.mvce.credits.open.tooltip")));
        addRenderableWidget(credits);
    }

    private record SettingRow(MccUiModels.ChallengeModule module, MccUiModels.Setting setting, int x, int y, int width,
                              int labelWidth, JsonElement value) {
    }

    private record CategoryChoice(String id, String name, int count, String icon) {
    }

    private record PageIndicator(int centerX, int y, int availableWidth, int current, int total) {
    }

    private record ChallengeConflict(String leftId, String leftName, String rightId, String rightName) {
        // Same two challenges, in either order
        private boolean samePair(ChallengeConflict other) {
            return leftId.equalsIgnoreCase(other.leftId) && rightId.equalsIgnoreCase(other.rightId)
                    || leftId.equalsIgnoreCase(other.rightId) && rightId.equalsIgnoreCase(other.leftId);
        }
    }

    private record ConflictPanel(int x, int top, int width, int bottom, int rowTop, int rowHeight, int from, int to,
                                 int lastPage) {
    }

    private enum TemplateView {
        NONE, LIST, SAVE, PREVIEW
    }

    private enum TeamView {
        TEAMS, PLAYERS;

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

    private record TemplatePanel(int x, int top, int width, int bottom, boolean wide) {
        private static TemplatePanel forScreen(int screenWidth, int screenHeight) {
            int availableWidth = Math.max(1, screenWidth - OUTER_MARGIN * 2);
            int width = Math.min(680, availableWidth);
            int x = (screenWidth - width) / 2;
            int bottom = Math.max(213, screenHeight - OUTER_MARGIN);
            return new TemplatePanel(x, CONTENT_TOP, width, bottom, width >= 540);
        }
    }
}
