/*
 * Keeps a local draft of the server's challenge modules and settings and sends the differences to
 * the server through MccUiClient. It also hosts team management, a separate view for the "basics"
 * category, saved templates and a conflict overview. init() builds exactly one of these modes,
 * chosen from shared fields in a fixed order: loading, conflicts, templates, teams, basics, then
 * the normal list. Almost every action changes fields and calls rebuildWidgets(), which runs
 * init() again, and the render passes reuse the geometry records and row lists that init() stored.
 * Server pushes arrive in onMccDataChanged, and removed() saves the view position that the
 * constructor restores.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceFooterLayout;
import com.calmevia.vanilla_client_enhancements.gui.MvceIcons;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

/*
 * Screen for configuring challenges, teams and the technical server settings.
 */
final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    /**
     * Layout constants in GUI pixels. CONTENT_TOP is the top edge of every content panel.
     * CATEGORY_LIST_TOP (43 + 25 = 68) is where the first category button sits in the wide layout,
     * below the categories title that is drawn at y 51.
     */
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
    /**
     * Pseudo category id stored in selectedCategory to send init(), rendering and scrolling into
     * team management instead of a catalog category. selectCategory and restoreChallengeCategory
     * keep it out of lastChallengeCategory, so returning from teams always lands in a challenge
     * category.
     */
    private static final String TEAM_CATEGORY = "mvce:teams";
    private static final int TEAM_ROW_HEIGHT = 34;
    private static final int TEAM_PLAYER_ROW_HEIGHT = 29;
    /**
     * Every team state request asks for page 0 with this size. addTeamManagement treats any state
     * with another query, page or size as stale and asks again, and the player list then pages
     * locally within the returned entries.
     */
    private static final int TEAM_SERVER_PAGE_SIZE = 100;
    /**
     * Formats a template's updatedAt epoch milliseconds as day.month.year hour:minute, in the
     * system default zone and locale.
     */
    private static final DateTimeFormatter TEMPLATE_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            .withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault());
    /**
     * draftEnabled and draftValues are taken from draft.enabled and draft.values when the screen
     * object is built, so puts and clears through these fields act on those map objects, which
     * draft.mutations() reads for the dirty state and for applying.
     */
    private final MccDraft draft = new MccDraft();
    private final Map<String, Boolean> draftEnabled = draft.enabled;
    private final Map<String, Map<String, JsonElement>> draftValues = draft.values;
    /**
     * Cached totals per data source id, for settings whose value is "*", filled in by
     * requestSelectionTotal. requestedSelectionTotals holds the ids whose request was sent or
     * answered, so each id is asked only once; an id is removed again when its request fails.
     */
    private final Map<String, Integer> selectionTotals = new LinkedHashMap<>();
    private final Map<String, String> selectedSettingGroups = new LinkedHashMap<>();
    private final Set<String> requestedSelectionTotals = new HashSet<>();
    /**
     * Both lists are cleared at the start of init() and refilled while the widgets are built.
     * renderedSettings gives the background and text passes the label, description and change
     * highlight of each non-boolean setting row. renderedModuleButtons lets focus move to a
     * module's new button after a rebuild.
     */
    private final List<SettingRow> renderedSettings = new ArrayList<>();
    private final List<ChallengeModuleButton> renderedModuleButtons = new ArrayList<>();
    private EditBox searchBox;
    private String search = "";
    private String selectedCategory = "all";
    /**
     * openManagementSection saves these when the basics view is entered, and
     * restoreChallengeCategory puts them back when it is left, so the user returns to the category
     * and the search text they had.
     */
    private String technicalReturnCategory = "all";
    private String challengeSearchBeforeTechnical = "";
    /**
     * technicalActiveOnly is the "active only" filter of the basics view. Modules switched off
     * while that filter is on go into technicalRetainedModules so they stay listed. The set is
     * cleared when the filter, category, search or draft changes.
     */
    private boolean technicalActiveOnly;
    private final Set<String> technicalRetainedModules = new HashSet<>();
    private String lastChallengeCategory = "all";
    /**
     * Chooses which of the three sections the "active" category lists while the search box is
     * empty.
     */
    private ActiveSection activeSection = ActiveSection.CHALLENGES;
    private String selectedModuleId;
    private String localStatus = "";
    private int modulePage;
    private int moduleRows = 1;
    private int settingPage;
    private int categoryPage;
    /**
     * Config and catalog revisions the draft was built from. A value of -1 means no draft exists
     * yet, and init() then builds one. hasServerUpdate compares both values with the server's
     * current revisions.
     */
    private long baseRevision = -1L;
    private long baseCatalogRevision;
    /**
     * Set when an apply fails. It is cleared when a value is staged, a module is toggled, or the
     * draft is reset or rebased. While it is set, onMccDataChanged keeps the failure message in
     * localStatus instead of replacing it with update notices.
     */
    private boolean operationRejected;
    /**
     * Set by the search box responder and consumed in tick(), so typing causes at most one list
     * rebuild per tick instead of one per keystroke.
     */
    private boolean searchDirty;
    private boolean narrowDetails;
    /**
     * True while an apply, a reset batch, start validation or a start request waits for its
     * callback. It disables editing, toggles and most footer buttons, and it blocks closing with
     * Escape.
     */
    private boolean operationPending;
    /**
     * True after loadServerUpdate asked for a fresh snapshot. It stays set until onMccDataChanged
     * sees the new data and rebases the draft, or until a refresh failure is reported.
     */
    private boolean acceptingServerUpdate;
    /**
     * True from init() until removed(). Callbacks use it to choose between rebuilding the widgets
     * in place and showing this screen again.
     */
    private boolean screenVisible;
    /**
     * Asks the next addModuleList to focus the search box. tick() and scrolling set it when the
     * box had focus before their rebuild.
     */
    private boolean focusSearchAfterRebuild;
    /**
     * Module ids whose own punishment settings are expanded in the detail panel;
     * toggleOwnPunishments flips membership.
     */
    private final Set<String> expandedPunishmentModules = new HashSet<>();
    /**
     * Set by addDetail when the panel is too short for one setting row under the full description.
     * The text pass then skips the description and the conflict warning.
     */
    private boolean compactDetailDescription;
    private boolean punishmentRequested;
    /**
     * Positions computed during init() for the background pass. categoryDividerYs holds the y of
     * the divider lines in the category column. activeSearchHintY holds the y of the search hint
     * box in the active category, where -1 means no hint.
     */
    private final List<Integer> categoryDividerYs = new ArrayList<>();
    private int activeSearchHintY = -1;
    /**
     * Panel geometry of the current build. It is null until the first init(), which the background
     * and scroll handlers check before using it.
     */
    private Layout layout;
    /**
     * Template panel state. Any templateView other than NONE makes init() build the template panel
     * instead of the challenge views. The other fields keep the loaded list, the selection, typed
     * inputs, pages and the armed delete between rebuilds.
     */
    private TemplateView templateView = TemplateView.NONE;
    private List<ChallengeTemplateStore.Template> templates = List.of();
    private String selectedTemplateId;
    private String templateName = "";
    private String templateDescription = "";
    private String templateStatus = "";
    private int templatePage;
    private int templatePreviewPage;
    private boolean deleteTemplateArmed;
    /**
     * Built again from the selected template and the current draft every time the preview view is
     * built. loadTemplateIntoDraft copies its maps into the draft.
     */
    private ChallengeTemplatePreview.Result templatePreview;
    private TemplatePanel templatePanel;
    private EditBox templateNameBox;
    private EditBox templateDescriptionBox;
    private PageIndicator modulePageIndicator;
    /**
     * Team management state: typed search and name text, the current slot and player selection,
     * list pages, and the sub-tab shown in the narrow layout. A selectedTeamId of -1 means no slot
     * is chosen.
     */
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
    /**
     * Ticks left before a typed team search is sent. Each keystroke sets it to 6, and tick()
     * counts it down while teamSearchDirty is set.
     */
    private int teamSearchDelay;
    private boolean focusTeamSearchAfterRebuild;
    private boolean teamNameDirty;
    /**
     * Id of the team whose name was last copied into teamNameInput. Setting it to -1 makes the
     * next addTeamEditor copy the name again, which is how server updates and changes of team
     * refresh the field.
     */
    private int teamNameTeamId = -1;
    /**
     * teamOperationPending disables team actions from the start of an operation until its result
     * allows a reload, or until team state reaches awaitedTeamRevision. awaitedTeamRevision is -1
     * when nothing is awaited.
     */
    private boolean teamOperationPending;
    private long awaitedTeamRevision = -1L;
    /**
     * Debug entry visibility seen by the previous init(). It is null before the first build with
     * data, so that first build does not reconcile the draft.
     */
    private Boolean lastDebugVisibility;
    private PageIndicator teamSlotPageIndicator;
    private PageIndicator teamPlayerPageIndicator;
    /**
     * Non-empty while the conflict overview is shown. init() then builds only that overview, and
     * onClose() only leaves it.
     */
    private List<ChallengeConflict> applyConflicts = List.of();
    private int conflictPage;
    private ConflictPanel conflictPanel;

    ChallengeConfigurationScreen(Screen parent) {
        super(parent, Component.translatable("screen.mvce.challenges.title"));
        // Restores the view position saved by removed(), so reopening the screen returns to the
        // same category, module, pages, team selection and player filter. Values are taken as
        // given; each page is clamped later, when its list is built.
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
        // Registers for data pushes on every build and drops all references into the previous
        // build. searchBox and teamSearchBox are not reset, because the next build passes them to
        // the new EditBox and reads their focus.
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
        // The basics view uses the two-panel ServerSettingsLayout; every other view uses the
        // three-column Layout.forScreen. Template and conflict panels compute their own geometry,
        // but rendering still needs layout to be non-null.
        layout = technicalView() ? Layout.forTechnical(width, height) : Layout.forScreen(width, height);

        // Without both catalog and state, only reload and back buttons are built and only the
        // missing pieces are requested. extractRenderState shows the loading text meanwhile, and
        // the next data push rebuilds through onMccDataChanged.
        if (catalog == null || state == null) {
            addLoadingActions();
            if (catalog == null) MccUiClient.requestCatalog();
            if (state == null) MccUiClient.requestState();
            return;
        }

        // The draft is taken fresh from the server on the first build, or when there are no local
        // edits and the config or catalog revision has moved. A dirty draft is kept, and the
        // footer then offers the server update through hasServerUpdate.
        if (baseRevision < 0
                || (!isDirty() && (baseRevision != state.configRevision()
                || baseCatalogRevision != catalog.catalogRevision()))) {
            resetDraft();
        }
        // When debug entry visibility changed since the last build, entries that became visible
        // get their server values added to the draft, and existing edits are left alone.
        boolean debugVisibility = MccUiClient.debugEntriesVisible();
        if (lastDebugVisibility != null && lastDebugVisibility != debugVisibility) {
            reconcileDraftVisibility(catalog, state);
        }
        lastDebugVisibility = debugVisibility;
        if (MccUiClient.creditsDebugAvailable()) addCreditsButton();
        // Punishment state is requested once per screen instance, not on every rebuild.
        if (MccUiClient.punishmentAvailable() && !punishmentRequested) {
            punishmentRequested = true;
            MccUiClient.requestPunishmentState();
        }

        // Mode order: the conflict overview comes before the template panel, which comes before
        // team management, the basics view and the normal list.
        if (!applyConflicts.isEmpty()) {
            addConflictOverview(catalog);
            return;
        }
        if (templateView != TemplateView.NONE) {
            addTemplateWidgets(catalog, state);
            return;
        }
        // Falls back to all modules when team management is no longer available. Team state is
        // then requested once if none is loaded and no request is in flight, so the header's team
        // tooltip can name the mode.
        if (selectedCategory.equals(TEAM_CATEGORY) && !MccUiClient.teamManagementAvailable()) selectedCategory = "all";
        if (MccUiClient.teamManagementAvailable() && MccUiClient.teamState() == null && !MccUiClient.teamStateRequestPending())
            MccUiClient.requestTeamState(teamQuery, 0, TEAM_SERVER_PAGE_SIZE);
        // init() passes Runnable::run, so the header entries navigate immediately.
        addHeaderNavigation(managementNavigation(selectedCategory, Runnable::run, true));
        if (selectedCategory.equals(TEAM_CATEGORY)) {
            addTeamManagement();
            addTeamFooter();
            return;
        }

        // Repairs selectedModuleId against the current filter before any detail panel reads it.
        ensureSelection(catalog);
        // The basics view has no category column. As in the normal view, a narrow layout shows
        // either the list or the details, chosen by narrowDetails.
        if (technicalView()) {
            if (!layout.wide() && narrowDetails) addDetail(catalog.module(selectedModuleId));
            else {
                addModuleList(catalog);
                if (layout.wide()) addDetail(catalog.module(selectedModuleId));
            }
            addTechnicalFooter();
            return;
        }
        // Narrow layouts show the details alone once a module has been opened; the wide layout
        // always shows navigation, list and details side by side.
        if (!layout.wide() && narrowDetails) {
            addDetail(catalog.module(selectedModuleId));
        } else {
            addNavigation(catalog);
            addModuleList(catalog);
            if (layout.wide()) addDetail(catalog.module(selectedModuleId));
        }
        addFooter();
    }

    /**
     * Two 100-pixel buttons centred with a 10-pixel gap, 28 pixels above the bottom edge. Reload
     * asks the client to fetch a new snapshot.
     */
    private void addLoadingActions() {
        int buttonY = this.height - 28;
        this.addRenderableWidget(MvceWidgets.button(this.width / 2 - 105, buttonY, 100, 20, font,
                Component.translatable("screen.mvce.challenges.reload"), MccUiClient::refreshSnapshot));
        this.addRenderableWidget(MvceWidgets.button(this.width / 2 + 5, buttonY, 100, 20, font,
                CommonComponents.GUI_BACK, this::onClose));
    }

    /**
     * categoryChoices always puts "all" and "active" first, which is why the wide path reads
     * indexes 0 and 1 directly.
     */
    private void addNavigation(MccUiModels.Catalog catalog) {
        List<CategoryChoice> choices = categoryChoices(catalog);
        if (!layout.wide()) {
            // Narrow layout: a single selector with previous/next arrows
            int current = 0;
            // Finds the index of the selected category and keeps 0 when it is not listed. The
            // arrows then wrap: with 5 choices, previous from 0 picks floorMod(-1, 5) = 4 and next
            // from 4 picks 5 % 5 = 0. A click on the centre button also advances like next.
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
        // Wide layout: fixed rows for all, active and goals (when present), a divider, then the
        // remaining categories paged in the space that is left.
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
        // Rows that fit below the divider. When more than one page is needed, 21 pixels are kept
        // for the page buttons and the count is worked out again. Example: contentBottom 400 with
        // goals present puts y at 147, so available = 248 and rows = 10; with 12 categories
        // lastPage = 1, so rows becomes (248 - 21) / 24 = 9 and lastPage stays 1.
        int available = Math.max(CATEGORY_ROW_HEIGHT, layout.contentBottom() - y - 5);
        int rows = Math.max(1, available / CATEGORY_ROW_HEIGHT);
        int lastPage = Math.max(0, (categories.size() - 1) / rows);
        if (lastPage > 0) {
            // Leave room for the page buttons
            rows = Math.max(1, (available - 21) / CATEGORY_ROW_HEIGHT);
            lastPage = Math.max(0, (categories.size() - 1) / rows);
        }
        // Clamped because the number of categories may have shrunk since the page was stored.
        categoryPage = Math.clamp(categoryPage, 0, lastPage);
        int from = categoryPage * rows;
        int to = Math.min(categories.size(), from + rows);
        for (CategoryChoice category : categories.subList(from, to)) {
            addCategoryButton(category, y);
            y += CATEGORY_ROW_HEIGHT;
        }
        if (lastPage > 0) {
            // Page buttons sit 20 pixels above the content bottom, inside the space kept for them.
            // They change the page and rebuild, and each is disabled at its end.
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

    /**
     * The selected state is a supplier read at render time, and a click goes through
     * selectCategory. Only the "all" row gets the spinning compass.
     */
    private void addCategoryButton(CategoryChoice choice, int y) {
        this.addRenderableWidget(new ChallengeCategoryButton(layout.categoryX() + 5, y, layout.categoryWidth() - 10, 22,
                font, categoryDisplayName(choice), choice.count(), choice.icon(), categoryAccent(choice),
                () -> selectedCategory.equals(choice.id()), () -> selectCategory(choice.id())).withSpinningCompass(choice.id().equals("all")));
    }

    /**
     * basics is shown under the server-settings label, with its catalog name as argument, and
     * goals under a fixed label. Every other category shows its catalog name.
     */
    private static String categoryDisplayName(CategoryChoice choice) {
        if (choice.id().equalsIgnoreCase("basics"))
            return translated("screen.mvce.challenges.category.server_settings", choice.name());
        return choice.id().equalsIgnoreCase("goals")
                ? translated("screen.mvce.challenges.category.challenge_goals")
                : choice.name();
    }

    /**
     * Fixed accent per category id: one for basics, one for goals, and one shared by all other
     * categories.
     */
    private static int categoryAccent(CategoryChoice choice) {
        if (choice.id().equalsIgnoreCase("basics")) return 0xFF9D7BFF;
        if (choice.id().equalsIgnoreCase("goals")) return 0xFFFFC766;
        return 0xFF42D6C8;
    }

    /**
     * Switching category clears retained modules, resets both pages and leaves narrow details, so
     * the new list starts on its first page. The team pseudo category is never recorded as the
     * last challenge category.
     */
    private void selectCategory(String id) {
        technicalRetainedModules.clear();
        selectedCategory = id;
        if (!TEAM_CATEGORY.equals(id)) lastChallengeCategory = id;
        modulePage = 0;
        settingPage = 0;
        narrowDetails = false;
        rebuildWidgets();
    }

    /**
     * Builds the header entries for teams, punishments and the basics view. current is passed in
     * rather than read from selectedCategory and marks the entry that turns into a way back.
     * navigate receives each action and decides how to run it. All entries are disabled while any
     * operation is pending.
     */
    List<HeaderAction> managementNavigation(String current, Consumer<Runnable> navigate, boolean enabled) {
        List<HeaderAction> entries = new ArrayList<>();
        enabled = enabled && !operationPending && !teamOperationPending;
        // The teams entry also appears while teams are current, so the way back stays even if
        // availability was lost. Its tooltip names the server's team mode once team state is
        // loaded.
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
        // The basics entry needs a basics category in the catalog and at least one menu-visible
        // module in it, unless basics is already current. Its icon comes from the category's item
        // id, with a comparator for a missing, unparsable or unknown id.
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        MccUiModels.Category category = catalog == null ? null : catalog.categories().stream()
                .filter(entry -> entry.id().equalsIgnoreCase("basics")).findFirst().orElse(null);
        if (category != null && ("basics".equalsIgnoreCase(current)
                || visibleCatalogModules(catalog).stream().anyMatch(module -> Objects.equals(module.categoryId(), category.id())))) {
            Identifier iconId = category.icon() == null ? null : Identifier.tryParse(category.icon());
            ItemStack icon = iconId == null ? Items.COMPARATOR.getDefaultInstance()
                    : BuiltInRegistries.ITEM.getOptional(iconId).orElse(Items.COMPARATOR).getDefaultInstance();
            entries.add(managementEntry(category.id(), current, "technical", Component.literal(category.name()),
                    icon, navigate, enabled));
        }
        return entries;
    }

    /**
     * The entry for the current section keeps the navigation.challenges label, the back tooltip
     * and the spinning compass, and runs returnToChallenges. Any other entry opens its target
     * through openManagementSection. Target and current are compared ignoring case.
     */
    private HeaderAction managementEntry(String target, String current, String label, Component tooltip,
                                         ItemStack icon, Consumer<Runnable> navigate, boolean enabled) {
        boolean selected = target.equalsIgnoreCase(current);
        return new HeaderAction(Component.translatable("screen.mvce.navigation." + (selected ? "challenges" : label)),
                selected ? Component.translatable("screen.mvce.challenges.teams.back") : tooltip,
                selected ? MvceIcons.spinningCompass() : icon,
                () -> navigate.accept(selected ? this::returnToChallenges : () -> openManagementSection(target)),
                enabled, selected);
    }

    /**
     * Does nothing while an operation is pending. Punishments open their own screen with this
     * screen as parent; teams and basics are sections inside this screen.
     */
    private void openManagementSection(String target) {
        if (operationPending || teamOperationPending) return;
        if ("punishments".equals(target)) {
            minecraft.setScreenAndShow(new PunishmentScreen(this, null));
            return;
        }
        // restoreChallengeCategory runs first, so moving straight from teams to basics, or back,
        // records a challenge category as the return point rather than the other section. Example:
        // from category combat with search text zom, opening basics stores both, clears the
        // search, and leaving basics restores both.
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
        // When this is called while another screen is in front, showing this screen runs init()
        // with the new section.
        if (screenVisible) rebuildWidgets();
        else minecraft.setScreenAndShow(this);
    }

    /**
     * Small book tab at the top right. If the credits request cannot be sent, the client's status
     * text becomes the local status.
     */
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

    /**
     * Player head carrying the local player's profile, used for the teams header entry; it is a
     * plain head when there is no player.
     */
    private ItemStack localPlayerHead() {
        ItemStack stack = Items.PLAYER_HEAD.getDefaultInstance();
        if (this.minecraft != null && this.minecraft.player != null) {
            stack.set(DataComponents.PROFILE,
                ResolvableProfile.createResolved(this.minecraft.player.getGameProfile()));
        }
        return stack;
    }

    /**
     * Builds the search box, the templates button, optional filter or section tabs, and one page
     * of module buttons. The new search box receives the previous one and gets focus again if it
     * had focus or if a rebuild from tick() or scrolling asked for it.
     */
    private void addModuleList(MccUiModels.Catalog catalog) {
        EditBox previousSearch = this.searchBox;
        boolean restoreSearchFocus = this.focusSearchAfterRebuild
            || previousSearch != null && previousSearch.isFocused();
        this.focusSearchAfterRebuild = false;

        // Controls start at y 48, or at 74 in the narrow normal view, where the category selector
        // fills the row above. The templates button takes a third of the list width clamped to
        // 78..90, and the search box takes the rest: with listWidth 273 that gives 90 and 273 - 90
        // - 18 = 165.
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
        // The responder only stores the text and marks it dirty; tick() rebuilds the list, so
        // typing does not rebuild on every character.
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

        // In the active category the section tabs fill the second row while the search is empty.
        // With search text, only the hint box position is stored, because filteredModules then
        // searches all sections.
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
        // Rows that fit between the list top and the 27-pixel navigation strip. Example:
        // contentBottom 437 and listTop 75 give (437 - 75 - 27) / 38 = 8 rows. moduleRows is kept
        // in a field so that selection moves can work out a module's page as index / moduleRows.
        this.moduleRows = Math.max(1, (this.layout.contentBottom() - listTop - 27) / MODULE_ROW_HEIGHT);
        int lastPage = Math.max(0, (modules.size() - 1) / this.moduleRows);
        this.modulePage = Math.clamp(this.modulePage, 0, lastPage);
        int from = this.modulePage * this.moduleRows;
        int to = Math.min(modules.size(), from + this.moduleRows);
        for (int i = from; i < to; i++) {
            MccUiModels.ChallengeModule module = modules.get(i);
            int y = listTop + (i - from) * MODULE_ROW_HEIGHT;
            // Each button reads selection, draft state, change markers and conflicts through
            // suppliers, so what it draws follows draft edits made after it was built.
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
                // The retained-module hint is appended after any conflict warning in the same
                // tooltip.
                String warning = this.conflictWarning(module);
                button.setTooltip(Tooltip.create(Component.literal(warning.isBlank() ? "" : warning + "\n")
                    .append(Component.translatable("screen.mvce.challenges.technical.retained_hint"))));
            }
            this.renderedModuleButtons.add(button);
            this.addRenderableWidget(button);
        }

        // The page label is centred between the two 80-pixel button areas and is shown for any
        // non-empty list, even with a single page. The previous and next buttons appear only when
        // there is more than one page.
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

    /**
     * Two tabs, for all basics modules or only the active ones. The active tab's label counts
     * visible modules of the current category that the draft enables.
     */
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

    /**
     * After the filter changes, the page is set to the one holding the selected module in the new
     * list, or to the first page when it is absent, using moduleRows from the last build.
     */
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

    /**
     * Three section tabs inside a tab bar, separated by 2-pixel gaps.
     */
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
        // The goals tab takes whatever width is left, so rounding never leaves a gap at the end.
        // Example: innerWidth 260 gives two tabs of (260 - 4) / 3 = 85 and a goals tab of 260 -
        // 174 = 86.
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
                    // Switching section clears the selection and both pages; ensureSelection then
                    // picks the first module of the new section during the rebuild.
                    this.activeSection = section;
                    this.modulePage = 0;
                    this.settingPage = 0;
                    this.selectedModuleId = null;
                    this.rebuildWidgets();
                }));
            tabX += currentWidth + gap;
        }
    }

    /**
     * Selecting opens the details in a narrow layout. In the wide layout, when retainListFocus is
     * set, focus moves to the module's rebuilt button, because the rebuild replaced the widget
     * that was clicked.
     */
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

    /**
     * Remembers which module button had focus, rebuilds, and focuses that module's new button if
     * it is on the current page.
     */
    private void rebuildPreservingModuleFocus() {
        String focusedModuleId = this.getFocused() instanceof ChallengeModuleButton button
            ? button.moduleId()
            : null;
        this.rebuildWidgets();
        if (focusedModuleId != null) {
            this.focusModuleButton(focusedModuleId);
        }
    }

    /**
     * Returns false only when focus is not on a module button, so the key reaches the default
     * handling. Otherwise the key is consumed even when nothing moves: no catalog, module not in
     * the list, or already at either end. The target may lie on another page, whose number is
     * worked out again from moduleRows.
     */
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

    /**
     * Uses the loaded team state even when it does not match the current query, and asks for a
     * fresh one unless a request is already pending. Without any state, only a reload button is
     * built.
     */
    private void addTeamManagement() {
        MccUiModels.TeamState state = MccUiClient.teamState();
        boolean stateMatches = state != null
            && state.players().query().equals(this.teamQuery.strip())
            && state.players().page() == 0
            && state.players().pageSize() == TEAM_SERVER_PAGE_SIZE;
        if (!stateMatches && !MccUiClient.teamStateRequestPending()) {
            MccUiClient.requestTeamState(this.teamQuery, 0, TEAM_SERVER_PAGE_SIZE);
        }
        if (state == null) {
            int x = this.layout.listX() + Math.max(5, (this.layout.listWidth() - 130) / 2);
            this.addRenderableWidget(MvceWidgets.button(x, 98, 130, 22, this.font,
                Component.translatable("screen.mvce.challenges.teams.reload"),
                () -> MccUiClient.requestTeamState(this.teamQuery, 0, TEAM_SERVER_PAGE_SIZE))
                .withItemIcon(Items.COMPASS.getDefaultInstance()));
            return;
        }

        this.ensureTeamSelection(state);
        // Wide layout: the slot grid with the friendly fire and mode toggles on top, players at
        // the lower left and the editor at the lower right. Narrow layout: a tab row switches
        // between the editor with the slot list, and the player list.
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

    /**
     * Shows at most 16 slots as 8 columns by 2 rows, each cell at least 62 pixels wide, with the
     * last column stretched to the right edge. Example: a panel width of 700 gives cells (688 -
     * 21) / 8 = 83 wide and a last column 86 wide. This grid has no paging, so the slot page
     * indicator is cleared.
     */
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
            this.addRenderableWidget(new ChallengeTeamSlotButton(cellX, gridTop + row * TEAM_ROW_HEIGHT,
                width, 31, this.font, slot, () -> this.selectedTeamId == slot.id(),
                () -> this.selectTeam(slot)));
        }
        this.teamSlotPageIndicator = null;
    }

    /**
     * Two tabs share the row; each sets teamView and rebuilds.
     */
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

    /**
     * Narrow slot list paged in 34-pixel rows. The page is clamped when slots disappear, and the
     * indicator and page buttons share the bottom strip.
     */
    private void addTeamSlots(MccUiModels.TeamState state, int panelX, int panelWidth,
                              int top, int bottom) {
        int rows = Math.max(1, (bottom - top) / TEAM_ROW_HEIGHT);
        int lastPage = Math.max(0, (state.slots().size() - 1) / rows);
        this.teamSlotPage = Math.clamp(this.teamSlotPage, 0, lastPage);
        int from = this.teamSlotPage * rows;
        int to = Math.min(state.slots().size(), from + rows);
        for (int index = from; index < to; index++) {
            MccUiModels.TeamSlot slot = state.slots().get(index);
            int y = top + (index - from) * TEAM_ROW_HEIGHT;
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

    /**
     * The name field is loaded from the selected slot only when the selection differs from
     * teamNameTeamId, so typed text survives rebuilds. A free slot gets a create button. An
     * occupied slot gets rename plus delete, or reset for the slot with id 1, which this code
     * treats as the default team.
     */
    private void addTeamEditor(MccUiModels.TeamState state, int x, int width, int y) {
        MccUiModels.TeamSlot selected = selectedTeam(state);
        if (selected == null) return;
        if (teamNameTeamId != selected.id()) {
            teamNameTeamId = selected.id();
            teamNameInput = selected.occupied() && selected.name() != null
                    ? selected.name()
                    : "";
            teamNameDirty = false;
        }
        teamNameBox = new EditBox(font, x, y, width, 20, teamNameBox,
                Component.translatable("screen.mvce.challenges.teams.name"));
        teamNameBox.setMaxLength(32);
        teamNameBox.setValue(teamNameInput);
        teamNameBox.setHint(Component.translatable(selected.occupied()
                ? "screen.mvce.challenges.teams.name.rename_hint"
                : "screen.mvce.challenges.teams.name.create_hint").setStyle(EditBox.SEARCH_HINT_STYLE));
        teamNameBox.setResponder(value -> {
            teamNameInput = value;
            teamNameDirty = true;
            refreshTeamRenameButton(state, selected);
        });
        // Editing the name is allowed only for writable, unlocked state with no team operation
        // pending.
        teamNameBox.setEditable(state.writable() && !state.locked() && !teamOperationPending);
        addRenderableWidget(teamNameBox);

        int buttonY = y + 24;
        int gap = 5;
        if (!selected.occupied()) {
            var create = MvceWidgets.button(x, buttonY, width,
                    20, font,
                    Component.translatable("screen.mvce.challenges.teams.create"),
                    () -> createSelectedTeam(selected)).withItemIcon(Items.EMERALD.getDefaultInstance()).withAccent(0xFF66E2A3);
            create.active = state.allows("create") && !teamOperationPending;
            addRenderableWidget(create);
            // In the narrow layout the friendly fire and mode toggles sit below the editor instead
            // of in the grid panel. Friendly fire takes half the width, and is shown at all, only
            // when the server lists that action.
            if (!layout.wide()) {
                int toggleGap = 5;
                int twoColumnWidth = (width - toggleGap) / 2;
                if (state.actions().contains("set_friendly_fire")) {
                    addFriendlyFireButton(state, x, y + 50, twoColumnWidth);
                    addTeamModeButton(state, x + twoColumnWidth + toggleGap, y + 50,
                            width - twoColumnWidth - toggleGap);
                } else {
                    addTeamModeButton(state, x, y + 50, width);
                }
            }
            return;
        }
        // Rename takes three fifths of the width minus the gap, at least 80; delete gets the rest.
        // Example: width 268 gives rename 160 - 5 = 155 and delete 268 - 155 - 5 = 108.
        int renameWidth = Math.max(80, width * 3 / 5 - gap);
        teamRenameButton = MvceWidgets.button(x, buttonY, renameWidth,
                20, font,
                Component.translatable("screen.mvce.challenges.teams.rename"),
                () -> renameSelectedTeam(selected)).withItemIcon(Items.NAME_TAG.getDefaultInstance()).withAccent(0xFF42D6C8);
        refreshTeamRenameButton(state, selected);
        addRenderableWidget(teamRenameButton);
        boolean defaultTeam = selected.id() == 1;
        var delete = MvceWidgets.button(x + renameWidth + gap, buttonY, width - renameWidth - gap,
                20, font,
                Component.translatable(defaultTeam
                        ? "screen.mvce.challenges.teams.reset_default"
                        : "screen.mvce.challenges.teams.delete"), () -> {
            if (defaultTeam) confirmResetDefaultTeam(selected); else confirmDeleteTeam(selected);
        })
                .withItemIcon((defaultTeam ? Items.RECOVERY_COMPASS : Items.LAVA_BUCKET)
                        .getDefaultInstance()).withAccent(0xFFFF7B91)
                .withSurfaceAlpha(120);
        // Reset and delete are each gated by their own server action and their own slot flag.
        delete.active = defaultTeam
                ? state.allows("reset") && selected.resettable() && !teamOperationPending
                : state.allows("delete") && selected.deletable() && !teamOperationPending;
        addRenderableWidget(delete);
        if (!layout.wide()) {
            if (state.actions().contains("set_friendly_fire")) {
                int toggleGap = 5;
                int twoColumnWidth = (width - toggleGap) / 2;
                addFriendlyFireButton(state, x, y + 50, twoColumnWidth);
                addTeamModeButton(state, x + twoColumnWidth + toggleGap, y + 50,
                        width - twoColumnWidth - toggleGap);
            } else {
                addTeamModeButton(state, x, y + 50, width);
            }
        }
    }

    /**
     * Rename needs permission, a renameable slot, a non-blank name the user has edited, and no
     * pending operation. The name box responder calls this so the button changes state without a
     * rebuild, which keeps the typing focus.
     */
    private void refreshTeamRenameButton(MccUiModels.TeamState state, MccUiModels.TeamSlot selected) {
        if (teamRenameButton == null) return;
        teamRenameButton.active = state.allows("rename") && selected.renameable()
                && !teamNameInput.strip().isBlank() && teamNameDirty && !teamOperationPending;
    }

    /**
     * Shows the current mode and asks for the other mode on click; selectedWhen(() -> true) keeps
     * the button drawn as selected.
     */
    private void addTeamModeButton(MccUiModels.TeamState state, int x, int y, int width) {
        AbstractButton button = MvceWidgets.button(x, y, width, 20, font,
                Component.translatable("screen.mvce.challenges.teams.mode.current",
                        Component.translatable(state.teamsEnabled()
                                ? "screen.mvce.challenges.teams.mode.value.teams"
                                : "screen.mvce.challenges.teams.mode.value.solo")),
                () -> changeTeamMode(!state.teamsEnabled()))
                .withItemIcon((state.teamsEnabled() ? Items.EMERALD : Items.PLAYER_HEAD)
                        .getDefaultInstance())
                .withAccent(state.teamsEnabled() ? 0xFF66E2A3 : 0xFF42D6C8)
                .selectedWhen(() -> true);
        button.active = state.allows("set_mode") && !teamOperationPending;
        button.setTooltip(Tooltip.create(Component.translatable(
                state.teamsEnabled()
                        ? "screen.mvce.challenges.teams.mode.teams.tooltip"
                        : "screen.mvce.challenges.teams.mode.solo.tooltip")));
        addRenderableWidget(button);
    }

    /**
     * MccUiFeaturePolicy decides whether the toggle is shown and which configured and effective
     * values it reflects. A click asks for the opposite of the configured value. The tooltip tells
     * apart solo mode, effectively on and effectively off.
     */
    private void addFriendlyFireButton(MccUiModels.TeamState state, int x, int y, int width) {
        MccUiFeaturePolicy.FriendlyFireView friendlyFire = MccUiFeaturePolicy.friendlyFire(
                state.teamsEnabled(), state.friendlyFireEnabled(), state.friendlyFireEffective(),
                state.actions());
        if (!friendlyFire.visible()) return;
        boolean configured = friendlyFire.configured();
        AbstractButton button = MvceWidgets.button(x, y, width, 20, font,
                Component.translatable("screen.mvce.challenges.teams.friendly_fire.current",
                        Component.translatable(configured
                                ? "screen.mvce.challenges.module.on"
                                : "screen.mvce.challenges.module.off")),
                () -> changeFriendlyFire(!configured))
                .withItemIcon((configured ? Items.IRON_SWORD : Items.SHIELD).getDefaultInstance())
                .withAccent(configured ? 0xFF66E2A3 : 0xFFFF7B91)
                .withSurfaceAlpha(120)
                .selectedWhen(() -> true);
        button.active = state.allows("set_friendly_fire") && !teamOperationPending;
        button.setTooltip(Tooltip.create(Component.translatable(
                !state.teamsEnabled()
                        ? "screen.mvce.challenges.teams.friendly_fire.solo_tooltip"
                        : friendlyFire.effective()
                        ? "screen.mvce.challenges.teams.friendly_fire.on_tooltip"
                        : "screen.mvce.challenges.teams.friendly_fire.off_tooltip")));
        addRenderableWidget(button);
    }

    /**
     * Builds the search box, the show-all checkbox, assign and unassign buttons, and a page of
     * players. The search responder only sets a 6-tick delay that tick() counts down before
     * requesting. The checkbox resets the page and the player selection.
     */
    private void addTeamPlayers(MccUiModels.TeamState state, int x, int width, int top, int bottom) {
        EditBox previous = teamSearchBox;
        boolean restoreFocus = focusTeamSearchAfterRebuild || previous != null && previous.isFocused();
        focusTeamSearchAfterRebuild = false;
        // The checkbox takes a third of the row clamped to 118..154, and the search box takes the
        // rest, but at least 86.
        int checkboxWidth = Math.min(154, Math.max(118, width / 3));
        int searchWidth = Math.max(86, width - checkboxWidth - 5);
        teamSearchBox = new EditBox(font, x, top, searchWidth, 20,
                previous, Component.translatable("screen.mvce.challenges.teams.player_search"));
        teamSearchBox.setMaxLength(128);
        teamSearchBox.setValue(teamQuery);
        teamSearchBox.setHint(Component.translatable("screen.mvce.challenges.teams.player_search_hint")
                .setStyle(EditBox.SEARCH_HINT_STYLE));
        teamSearchBox.setResponder(value -> {
            teamQuery = value;
            teamSearchDirty = true;
            teamSearchDelay = 6;
        });
        addRenderableWidget(teamSearchBox);
        if (restoreFocus) setFocused(teamSearchBox);
        addRenderableWidget(new ChallengeTeamFilterCheckbox(x + searchWidth + 5, top,
                checkboxWidth, 20, font,
                Component.translatable("screen.mvce.challenges.teams.show_all_players"),
                () -> showAllTeamPlayers, () -> {
            showAllTeamPlayers = !showAllTeamPlayers;
            teamPage = 0;
            selectedPlayerUuid = null;
            rebuildWidgets();
        }));

        // A selected player who belongs to another team is dropped while only unassigned players
        // and members of the selected team are listed.
        MccUiModels.TeamPlayer selected = selectedPlayer(state);
        if (selected != null && !showAllTeamPlayers && selected.teamId() != null
                && !Objects.equals(selected.teamId(), selectedTeamId)) {
            selectedPlayerUuid = null;
            selected = null;
        }
        final MccUiModels.TeamPlayer selectedPlayer = selected;
        MccUiModels.TeamSlot selectedTeam = selectedTeam(state);
        int actionY = top + 24;
        int gap = 5;
        int assignWidth = (width - gap) / 2;
        var assign = MvceWidgets.button(x, actionY, assignWidth,
                20, font,
                Component.translatable("screen.mvce.challenges.teams.assign"), () -> {
            if (selectedPlayer != null && selectedTeam != null) {
                assignPlayer(selectedPlayer, selectedTeam);
            }
        }).withItemIcon(Items.EMERALD.getDefaultInstance()).withAccent(0xFF66E2A3);
        // Assign needs a selected player and an occupied selected team that the player is not
        // already in. Unassign needs a player who has a team.
        assign.active = selectedPlayer != null && selectedTeam != null && selectedTeam.occupied()
                && !Objects.equals(selectedPlayer.teamId(), selectedTeam.id())
                && state.allows("assign") && !teamOperationPending;
        addRenderableWidget(assign);
        var unassign = MvceWidgets.button(x + assignWidth + gap, actionY, width - assignWidth - gap,
                20, font,
                Component.translatable("screen.mvce.challenges.teams.unassign"), () -> {
            if (selectedPlayer != null) unassignPlayer(selectedPlayer);
        }).withItemIcon(Items.BARRIER.getDefaultInstance());
        unassign.active = selectedPlayer != null && selectedPlayer.teamId() != null
                && state.allows("unassign") && !teamOperationPending;
        addRenderableWidget(unassign);

        // The list starts below the two control rows and pages locally over the entries of the
        // loaded state. Example: top 75 and bottom 413 give listTop 124 and (413 - 124) / 29 = 9
        // rows per page.
        int listTop = top + 49;
        int available = bottom - listTop;
        int rows = Math.max(1, available / TEAM_PLAYER_ROW_HEIGHT);
        List<MccUiModels.TeamPlayer> entries = visibleTeamPlayers(state);
        int lastPage = Math.max(0, (entries.size() - 1) / rows);
        teamPage = Math.clamp(teamPage, 0, lastPage);
        int firstRow = teamPage * rows;
        int lastRow = Math.min(entries.size(), firstRow + rows);
        for (int i = firstRow; i < lastRow; i++) {
            MccUiModels.TeamPlayer entry = entries.get(i);
            int y = listTop + (i - firstRow) * TEAM_PLAYER_ROW_HEIGHT;
            // The entry's team colour is looked up among the slots; it is 0 when the player has no
            // team or the team is unknown.
            MccUiModels.TeamSlot entryTeam = entry.teamId() == null ? null
                    : state.slots().stream().filter(slot -> slot.id() == entry.teamId()).findFirst()
                            .orElse(null);
            addRenderableWidget(new ChallengeTeamPlayerButton(x, y, width, 27, font,
                    entry, entryTeam == null ? 0 : entryTeam.colorRgb(),
                    Objects.equals(entry.teamId(), selectedTeamId),
                    () -> entry.uuid().equals(selectedPlayerUuid), () -> {
                selectedPlayerUuid = entry.uuid();
                rebuildWidgets();
            }));
        }
        // The indicator is built even for an empty list, which then reads page 1 of 1. Page
        // buttons are disabled while a team state request is pending, and they clear the player
        // selection.
        int navigationY = layout.contentBottom() - 23;
        teamPlayerPageIndicator = new PageIndicator(x + width / 2, navigationY + 5,
                Math.max(30, width - 174), teamPage + 1,
                lastPage + 1);
        if (lastPage > 0) {
            var previousPage = MvceWidgets.button(x, navigationY, 74, 18, font, Component.translatable("screen.mvce.challenges.previous"), () -> {
                teamPage--;
                selectedPlayerUuid = null;
                rebuildWidgets();
            });
            previousPage.active = teamPage > 0
                    && !MccUiClient.teamStateRequestPending();
            addRenderableWidget(previousPage);
            var nextPage = MvceWidgets.button(x + width - 74, navigationY, 74, 18, font, Component.translatable("screen.mvce.challenges.next"), () -> {
                teamPage++;
                selectedPlayerUuid = null;
                rebuildWidgets();
            });
            nextPage.active = teamPage < lastPage
                    && !MccUiClient.teamStateRequestPending();
            addRenderableWidget(nextPage);
        }
    }

    /**
     * Without show-all, only unassigned players and members of the selected team are listed.
     */
    private List<MccUiModels.TeamPlayer> visibleTeamPlayers(MccUiModels.TeamState state) {
        if (showAllTeamPlayers) return state.players().entries();
        return state.players().entries().stream()
                .filter(player -> player.teamId() == null
                        || Objects.equals(player.teamId(), selectedTeamId))
                .toList();
    }

    /**
     * When the selected id has vanished, the first occupied slot is chosen, else the first slot,
     * else -1, and the name field is loaded again. A selected player who is no longer in the
     * entries is cleared.
     */
    private void ensureTeamSelection(MccUiModels.TeamState state) {
        boolean selectedExists = state.slots().stream()
                .anyMatch(slot -> slot.id() == selectedTeamId);
        if (!selectedExists) {
            selectedTeamId = state.slots().stream().filter(MccUiModels.TeamSlot::occupied)
                    .findFirst().or(() -> state.slots().stream().findFirst())
                    .map(MccUiModels.TeamSlot::id).orElse(-1);
            teamNameTeamId = -1;
        }
        if (selectedPlayerUuid != null && state.players().entries().stream()
                .noneMatch(player -> player.uuid().equals(selectedPlayerUuid))) {
            selectedPlayerUuid = null;
        }
    }

    /**
     * Changing team drops name edits, so the editor shows the new team's name.
     */
    private void selectTeam(MccUiModels.TeamSlot slot) {
        selectedTeamId = slot.id();
        teamNameTeamId = -1;
        teamNameDirty = false;
        rebuildWidgets();
    }

    private MccUiModels.TeamSlot selectedTeam(MccUiModels.TeamState state) {
        return state.slots().stream().filter(slot -> slot.id() == selectedTeamId)
                .findFirst().orElse(null);
    }

    private MccUiModels.TeamPlayer selectedPlayer(MccUiModels.TeamState state) {
        if (selectedPlayerUuid == null) return null;
        return state.players().entries().stream()
                .filter(player -> player.uuid().equals(selectedPlayerUuid)).findFirst().orElse(null);
    }

    /**
     * Always asks for page 0 of the current query, and carries search focus across the rebuild.
     */
    private void requestTeamPage() {
        focusTeamSearchAfterRebuild = teamSearchBox != null && teamSearchBox.isFocused();
        MccUiClient.requestTeamState(teamQuery, 0, TEAM_SERVER_PAGE_SIZE);
        rebuildWidgets();
    }

    private void createSelectedTeam(MccUiModels.TeamSlot slot) {
        beginTeamOperation();
        MccUiClient.createTeam(slot.id(), teamNameInput, this::finishTeamOperation);
    }

    private void renameSelectedTeam(MccUiModels.TeamSlot slot) {
        beginTeamOperation();
        MccUiClient.renameTeam(slot.id(), teamNameInput, this::finishTeamOperation);
    }

    /**
     * Returns to this screen before acting, whether or not the user confirmed. The default-team
     * reset below works the same way, with the member count in its message.
     */
    private void confirmDeleteTeam(MccUiModels.TeamSlot slot) {
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            minecraft.setScreenAndShow(this);
            if (!confirmed) return;
            beginTeamOperation();
            MccUiClient.deleteTeam(slot.id(), this::finishTeamOperation);
        }, Component.translatable("screen.mvce.challenges.teams.delete.title"),
                Component.translatable("screen.mvce.challenges.teams.delete.message", slot.name()),
                Component.translatable("screen.mvce.challenges.teams.delete.confirm"),
                CommonComponents.GUI_CANCEL));
    }

    private void confirmResetDefaultTeam(MccUiModels.TeamSlot slot) {
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            minecraft.setScreenAndShow(this);
            if (!confirmed) return;
            beginTeamOperation();
            MccUiClient.resetDefaultTeam(this::finishTeamOperation);
        }, Component.translatable("screen.mvce.challenges.teams.reset_default.title"),
                Component.translatable("screen.mvce.challenges.teams.reset_default.message",
                        slot.name(), slot.memberCount()),
                Component.translatable("screen.mvce.challenges.teams.reset_default.confirm"),
                CommonComponents.GUI_CANCEL));
    }

    private void changeTeamMode(boolean enabled) {
        beginTeamOperation();
        MccUiClient.setTeamsEnabled(enabled, this::finishTeamOperation);
    }

    private void changeFriendlyFire(boolean enabled) {
        beginTeamOperation();
        MccUiClient.setFriendlyFireEnabled(enabled, this::finishTeamOperation);
    }

    private void assignPlayer(MccUiModels.TeamPlayer player, MccUiModels.TeamSlot slot) {
        beginTeamOperation();
        MccUiClient.assignPlayer(player.uuid(), slot.id(), this::finishTeamOperation);
    }

    private void unassignPlayer(MccUiModels.TeamPlayer player) {
        beginTeamOperation();
        MccUiClient.unassignPlayer(player.uuid(), this::finishTeamOperation);
    }

    /**
     * Every team action starts here. Buttons go inactive and the status shows saving until
     * finishTeamOperation runs and, for some results, a newer team state arrives.
     */
    private void beginTeamOperation() {
        teamOperationPending = true;
        teamStatus = translated("screen.mvce.challenges.teams.status.saving");
        rebuildWidgets();
    }

    /**
     * Shows the result's fallback text, else its code. When MccUiFeaturePolicy asks for a reload,
     * the operation ends now and fresh state is requested. Otherwise it stays pending until
     * onMccDataChanged sees team state at result.teamRevision or newer, and the name field counts
     * as unedited.
     */
    private void finishTeamOperation(MccUiModels.TeamOperationResult result) {
        teamStatus = result.fallbackText() == null || result.fallbackText().isBlank()
                ? result.code()
                : result.fallbackText();
        if (MccUiFeaturePolicy.reloadTeamStateAfter(result.code())) {
            awaitedTeamRevision = -1L;
            teamOperationPending = false;
            MccUiClient.requestTeamState(teamQuery, 0, TEAM_SERVER_PAGE_SIZE);
        } else {
            awaitedTeamRevision = result.teamRevision();
            teamOperationPending = true;
            teamNameDirty = false;
        }
        rebuildWidgets();
    }

    /**
     * Back returns to the challenges. Refresh clears the player selection and page and requests
     * team state; it is disabled while a request or operation is pending. The summary shows
     * occupied slots, the team limit and the total number of players, fitted to the footer, in
     * another colour while locked, and with the full text as tooltip.
     */
    private void addTeamFooter() {
        MvceFooterLayout footer = addManagementFooter(this::returnToChallenges,
                !operationPending && !teamOperationPending, () -> {
                    selectedPlayerUuid = null;
                    teamPage = 0;
                    MccUiClient.requestTeamState(teamQuery, 0, TEAM_SERVER_PAGE_SIZE);
                    rebuildWidgets();
                }, !MccUiClient.teamStateRequestPending() && !teamOperationPending);
        MccUiModels.TeamState state = MccUiClient.teamState();
        if (state != null) {
            int occupied = (int) state.slots().stream()
                    .filter(MccUiModels.TeamSlot::occupied).count();
            Component teams = Component.translatable("screen.mvce.challenges.teams.summary",
                    occupied, state.maxTeams(), state.players().total());
            String fittedTeams = fit(teams.getString(), footer.actionsWidth());
            var label = new StringWidget(font.width(fittedTeams), 22,
                    Component.literal(fittedTeams)
                            .withStyle(style -> style.withColor(
                                    state.locked() ? 0xFFC766 : 0xAEB6C9)), font);
            label.setX(footer.actionsX());
            label.setY(footer.y());
            label.setTooltip(Tooltip.create(teams));
            addRenderableWidget(label);
        }
    }

    /**
     * Must match addModuleList: controls at 48 or 74, plus 27 for the search row, or 51 when a tab
     * row sits under it. Example: the wide normal view gives 48 + 27 = 75, and the active category
     * gives 48 + 51 = 99. mouseScrolled and the empty-list text also use this value.
     */
    private int moduleListTop() {
        int controlsY = layout.wide() || technicalView()
                ? 48
                : 74;
        int searchPadding = selectedCategory.equals("active") || technicalView()
                ? 51
                : 27;
        return controlsY + searchPadding;
    }

    /**
     * Counts visible, draft-enabled modules in the section. The tab reads it through a supplier,
     * so the counts follow toggles.
     */
    private int activeSectionCount(MccUiModels.Catalog catalog, ActiveSection section) {
        return (int) visibleCatalogModules(catalog).stream()
                .filter(this::draftEnabled)
                .filter(section::contains)
                .count();
    }

    /** True when the module is expanded and its draft punishment profile is set to its own ("MODULE") punishments. */
    private boolean ownPunishmentsExpanded(MccUiModels.ChallengeModule module) {
        return expandedPunishmentModules.contains(module.id())
                && module.settings().stream()
                .filter(setting -> setting.key().equals("punishment_profile"))
                .anyMatch(setting -> stringValue(draftValue(module, setting))
                        .equalsIgnoreCase("MODULE"));
    }

    /**
     * Set.remove returns false when the id was absent, and the id is then added, so each call
     * flips the expanded state. The setting page is reset because the row list changes.
     */
    private void toggleOwnPunishments(MccUiModels.ChallengeModule module) {
        if (!expandedPunishmentModules.remove(module.id())) {
            expandedPunishmentModules.add(module.id());
        }
        settingPage = 0;
        rebuildWidgets();
    }

    /**
     * Builds two rows for modules that have a punishment_profile setting and returns the y below
     * them, y + 50; without that setting it returns y unchanged. The first row cycles the profile
     * value. The second row summarizes the punishment in effect, and either expands the module's
     * own settings or opens the profile in PunishmentScreen.
     */
    private int addPunishmentHeader(MccUiModels.ChallengeModule module, int x, int y, int width) {
        MccUiModels.Setting setting = module.settings().stream()
                .filter(s -> s.key().equals("punishment_profile"))
                .findFirst()
                .orElse(null);
        if (setting == null) return y;

        String choice = stringValue(draftValue(module, setting));
        PunishmentModels.State profiles = MccUiClient.punishmentState();
        // DEFAULT resolves to the server's default profile once punishment state is loaded. The
        // name falls back to the formatted setting value when no profile matches.
        String effectiveId = choice.equalsIgnoreCase("DEFAULT") && profiles != null
                ? profiles.defaultProfile()
                : choice;
        PunishmentModels.Profile profile = profiles == null ? null : profiles.profile(effectiveId);
        String name = profile != null ? profile.name() : formatValue(setting, draftValue(module, setting));

        MvceButton selector = MvceWidgets.button(x, y, width, 21, font, PunishmentScreen.tr("profile", name),
                () -> cycleEnumValue(module, setting, 1))
                .withSecondaryPress(() -> cycleEnumValue(module, setting, -1));
        selector.active = editable(module, setting);
        selector.setTooltip(Tooltip.create(PunishmentScreen.tr("cycle_hint")));
        addRenderableWidget(selector);

        // With MODULE the actions come from the module's own draft settings, otherwise from the
        // profile. Ids are replaced by action names when the state knows them, and an empty list
        // shows none or loading.
        boolean own = choice.equalsIgnoreCase("MODULE");
        List<String> actions = own
                ? PunishmentModels.moduleActions(module, s -> draftValue(module, s))
                : profile == null ? List.of() : profile.actions();
        List<String> summary = new ArrayList<>();
        for (String action : actions) {
            summary.add(profiles == null
                    ? action
                    : profiles.actions().stream()
                    .filter(a -> a.id().equals(action))
                    .map(PunishmentModels.Action::name)
                    .findFirst()
                    .orElse(action));
        }
        if (summary.isEmpty()) {
            summary.add(PunishmentScreen.tr(own ? "none" : "loading").getString());
        }
        // Appends each parameter visible for those actions with its value. For own punishments the
        // value comes from the draft; otherwise it comes from the profile, where punishment_target
        // is the profile's target. Parameters without a value are left out.
        for (MccUiModels.Setting parameter : module.settings()) {
            Function<String, JsonElement> values = key -> own
                    ? module.settings().stream()
                    .filter(s -> s.key().equals(key))
                    .findFirst()
                    .map(s -> draftValue(module, s))
                    .orElse(null)
                    : profile == null
                    ? null
                    : key.equals("punishment_target")
                    ? new JsonPrimitive(profile.target())
                    : profile.parameters().get(key);
            if (PunishmentModels.parameterVisible(parameter, actions, values)) {
                JsonElement value = values.apply(parameter.key());
                if (value != null) {
                    summary.add(parameter.name() + ": " + formatValue(parameter, value));
                }
            }
        }
        String effective = String.join(" · ", summary);
        // For own punishments the row toggles the expansion; otherwise it opens the profile
        // editor, and it is inactive when the profile could not be found.
        boolean expanded = own && ownPunishmentsExpanded(module);
        MvceButton shown = MvceWidgets.button(x, y + 24, width, 21, font,
                expanded ? PunishmentScreen.tr("expanded") : PunishmentScreen.tr("effective", effective), () -> {
                    if (own) {
                        toggleOwnPunishments(module);
                    } else {
                        minecraft.setScreenAndShow(new PunishmentScreen(this, effectiveId));
                    }
                });
        shown.selectedWhen(() -> ownPunishmentsExpanded(module));
        if (own) shown.withAccent(0xFF9D7BFF).withItemIcon(Items.IRON_BARS.getDefaultInstance());
        shown.active = own || profile != null;
        shown.setTooltip(Tooltip.create(PunishmentScreen.tr("effective", effective).append("\n")
                .append(PunishmentScreen.tr(own ? expanded ? "collapse" : "expand" : "edit_profile"))));
        addRenderableWidget(shown);
        return y + 50;
    }

    /**
     * Lays out the detail column: a back button in narrow layouts, the module toggle, then a paged
     * list of setting rows, optionally preceded by the punishment rows, the monster_army_battle
     * arena button and a setting group selector. Title and description are drawn by
     * extractRenderState in the space left above settingTop.
     */
    private void addDetail(MccUiModels.ChallengeModule module) {
        if (module == null) return;
        int x = layout.detailX() + 8;
        int contentWidth = layout.detailWidth() - 16;
        int top = 51;
        if (!layout.wide()) {
            addRenderableWidget(MvceWidgets.button(x, top, 78, 20, font,
                    Component.translatable("screen.mvce.challenges.back_modules"), () -> {
                        narrowDetails = false;
                        rebuildWidgets();
                    }));
            top += 27;
        }
        AbstractButton moduleToggle = MvceWidgets.toggle(x + contentWidth - 72, top, 72, 22, font,
                        Component.translatable("screen.mvce.challenges.module_toggle"), () -> draftEnabled(module),
                        () -> toggleModule(module))
                .withToggleSound(SoundEvents.NOTE_BLOCK_PLING, 1.25F, 0.75F);
        moduleToggle.active = canToggleModule(module);
        if (!conflictWarning(module).isBlank()) {
            moduleToggle.setTooltip(Tooltip.create(Component.literal(conflictWarning(module))));
        }
        addRenderableWidget(moduleToggle);
        // When own punishments are expanded, punishment_ settings are split off and listed first
        // under their own heading, and the group selector covers only the remaining settings.
        List<MccUiModels.Setting> allSettings = visibleSettings(module);
        boolean expanded = ownPunishmentsExpanded(module);
        List<MccUiModels.Setting> ownSettings = expanded
                ? allSettings.stream().filter(setting -> setting.key().startsWith("punishment_")).toList()
                : List.of();
        List<MccUiModels.Setting> regularSettings = expanded
                ? allSettings.stream().filter(setting -> !setting.key().startsWith("punishment_")).toList()
                : allSettings;
        List<MccUiModels.SettingGroup> groups = settingGroups(regularSettings);
        // settingTop leaves 66 pixels under the toggle row for the title, two description lines
        // and the conflict warning. If less than one 46-pixel row would then fit, the description
        // is dropped and settings start 24 pixels below. Example: top 51 and contentBottom 437
        // leave 437 - 117 - 25 = 295, so the full description stays.
        int settingTop = top + 66;
        int extraHeaders = (expanded ? 20 : 0) + (groups.size() > 1 ? 24 : 0);
        // Shrinks the description when too little room is left for the setting list
        compactDetailDescription = layout.contentBottom() - settingTop - 25 - extraHeaders < SETTING_ROW_HEIGHT;
        if (compactDetailDescription) settingTop = top + 24;
        boolean punishmentHeader = MccUiClient.punishmentAvailable()
                && module.settings().stream().anyMatch(s -> s.key().equals("punishment_profile"));
        // Adds the arena setup button for this module id when the client reports it available. A
        // failed open only sets the status text.
        if ("monster_army_battle".equalsIgnoreCase(module.id()) && MccUiClient.mabArenaSetupAvailable()) {
            MvceButton arenaSetup = MvceWidgets.button(x, settingTop, contentWidth, 22, font,
                            Component.translatable("screen.mvce.challenges.mab_setup.button"), () -> {
                                if (!MccUiClient.requestMabArenaSetupOpen()) {
                                    localStatus = translated("screen.mvce.challenges.mab_setup.unavailable");
                                }
                            })
                    .withItemIcon(Items.COMPASS.getDefaultInstance())
                    .withAccent(0xFF42D6C8)
                    .withSurfaceAlpha(120);
            arenaSetup.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.mab_setup.tooltip")));
            addRenderableWidget(arenaSetup);
            settingTop += 29;
        }
        List<MccUiModels.Setting> settings = regularSettings;
        // With two or more groups, a selector row is added and only settings of the selected group
        // are listed.
        if (groups.size() > 1) {
            MccUiModels.SettingGroup group = selectedSettingGroup(module, groups);
            addSettingGroupSelector(module, group, groups, regularSettings, x, settingTop, contentWidth);
            settingTop += 24;
            settings = regularSettings.stream().filter(setting -> settingGroupId(setting).equals(group.id())).toList();
        }
        // Own punishment settings come first, then the group's settings, and entry indexes point
        // into this combined list. Index -1 marks the profile header, which appears only with
        // punishment support and a profile setting on the module.
        ArrayList<MccUiModels.Setting> combined = new ArrayList<>(ownSettings);
        combined.addAll(settings);
        settings = List.copyOf(combined);
        ArrayList<PunishmentSectionPages.Entry> entries = new ArrayList<>();
        if (punishmentHeader) entries.add(new PunishmentSectionPages.Entry(-1, true));
        for (int i = 0; i < settings.size(); i++) entries.add(new PunishmentSectionPages.Entry(i, i < ownSettings.size()));
        // PunishmentSectionPages splits the entries into pages that fit the height above the
        // navigation strip. Each row carries its y offset and, when it opens a section, a heading
        // height.
        List<List<PunishmentSectionPages.Row>> pages = PunishmentSectionPages.paginate(entries, layout.contentBottom() - settingTop - 25, expanded);
        int lastPage = pages.size() - 1;
        // Clamped because the page count changes with the module, the group and the expansion.
        settingPage = Math.clamp(settingPage, 0, lastPage);
        for (PunishmentSectionPages.Row row : pages.get(settingPage)) {
            int y = settingTop + row.y();
            if (row.entry().profile()) {
                addPunishmentHeader(module, x, y, contentWidth);
                continue;
            }
            // Rows whose heading height is 18 or more start a section, so the heading is drawn
            // first and the setting moves down by that height.
            if (row.headingHeight() >= 18) addPunishmentSectionHeading(module, x, y, contentWidth, row.entry().punishment());
            addSetting(module, settings.get(row.entry().settingIndex()), x, y + row.headingHeight(), contentWidth);
        }
        // The navigation row appears whenever there are entries. Its middle tab shows page x of y
        // and is highlighted only while own punishments are expanded; in that case a collapse
        // button takes 26 pixels from it.
        int navY = layout.contentBottom() - 22;
        if (!entries.isEmpty()) {
            int arrowWidth = 24;
            MvceButton previous = MvceWidgets.button(x, navY, arrowWidth, 18, font, Component.literal("‹"), () -> {
                settingPage--;
                rebuildWidgets();
            });
            previous.active = settingPage > 0;
            previous.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.previous_values")));
            addRenderableWidget(previous);
            int countWidth = contentWidth - 2 * (arrowWidth + 4) - (expanded ? 26 : 0);
            MvceButton count = MvceWidgets.tab(x + arrowWidth + 4, navY, countWidth, 18, font,
                    PunishmentScreen.tr("section_page", settingPage + 1, pages.size()), () -> expanded, () -> {
                    })
                    .withAccent(0xFF9D7BFF);
            count.setTooltip(Tooltip.create(expanded ? PunishmentScreen.tr("expanded") : PunishmentScreen.tr("section_page", settingPage + 1, pages.size())));
            addRenderableWidget(count);
            if (expanded) {
                MvceButton collapse = MvceWidgets.button(x + contentWidth - arrowWidth - 28, navY, 22, 18, font,
                        Component.literal("−"), () -> toggleOwnPunishments(module)).withAccent(0xFF9D7BFF);
                collapse.setTooltip(Tooltip.create(PunishmentScreen.tr("collapse")));
                addRenderableWidget(collapse);
            }
            MvceButton next = MvceWidgets.button(x + contentWidth - arrowWidth, navY, arrowWidth, 18, font, Component.literal("›"), () -> {
                settingPage++;
                rebuildWidgets();
            });
            next.active = settingPage < lastPage;
            next.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.next_values")));
            addRenderableWidget(next);
        }
    }

    /**
     * Section heading tab with a 1-pixel rule under it. Only the own-punishment heading reacts to
     * a click, by collapsing.
     */
    private void addPunishmentSectionHeading(MccUiModels.ChallengeModule module, int x, int y, int width, boolean punishment) {
        Component label = PunishmentScreen.tr(punishment ? "section_own" : "section_module");
        MvceButton heading = MvceWidgets.tab(x, y, width, 16, font, label, () -> punishment, () -> {
            if (punishment) toggleOwnPunishments(module);
        }).withAccent(0xFF9D7BFF);
        heading.setTooltip(Tooltip.create(punishment
                ? label.copy().append("\n").append(PunishmentScreen.tr("collapse"))
                : label));
        addRenderableWidget(heading);
        addRenderableOnly((graphics, mouseX, mouseY, deltaTicks) ->
                graphics.fill(x, y + 17, x + width, y + 18, punishment ? 0xA09D7BFF : 0x40545D73));
    }

    /**
     * The arrows step back and forward through the groups. The centre button steps forward on a
     * primary press and back on a secondary press; its label counts the settings in the selected
     * group, and its tooltip adds the group's description when there is one.
     */
    private void addSettingGroupSelector(MccUiModels.ChallengeModule module, MccUiModels.SettingGroup selectedGroup,
                                         List<MccUiModels.SettingGroup> groups, List<MccUiModels.Setting> settings,
                                         int x, int y, int width) {
        int arrowWidth = 24;
        int gap = 3;
        addRenderableWidget(MvceWidgets.button(x, y, arrowWidth, 21, font, Component.literal("‹"),
                () -> cycleSettingGroup(module, groups, -1)));
        int centerX = x + arrowWidth + gap;
        int centerWidth = width - arrowWidth * 2 - gap * 2;
        int count = (int) settings.stream().filter(setting -> settingGroupId(setting).equals(selectedGroup.id())).count();
        MvceButton groupButton = MvceWidgets.button(centerX, y, centerWidth, 21, font,
                        Component.literal(selectedGroup.name() + " (" + count + ")"),
                        () -> cycleSettingGroup(module, groups, 1))
                .withSecondaryPress(() -> cycleSettingGroup(module, groups, -1))
                .withAccent(0xFF42D6C8);
        ItemStack icon = settingGroupIcon(selectedGroup);
        if (!icon.isEmpty()) groupButton.withItemIcon(icon);
        Component hint = Component.translatable("screen.mvce.challenges.setting_group.hint");
        groupButton.setTooltip(Tooltip.create(selectedGroup.description() == null || selectedGroup.description().isBlank()
                ? hint
                : Component.literal(selectedGroup.description()).append("\n").append(hint)));
        addRenderableWidget(groupButton);
        addRenderableWidget(MvceWidgets.button(x + width - arrowWidth, y, arrowWidth, 21, font, Component.literal("›"),
                () -> cycleSettingGroup(module, groups, 1)));
    }

    /**
     * Wraps with floorMod: with 3 groups, stepping back from index 0 gives floorMod(-1, 3) = 2.
     * The new group is stored per module id and the setting page is reset.
     */
    private void cycleSettingGroup(MccUiModels.ChallengeModule module, List<MccUiModels.SettingGroup> groups, int direction) {
        MccUiModels.SettingGroup current = selectedSettingGroup(module, groups);
        int index = groups.indexOf(current);
        MccUiModels.SettingGroup next = groups.get(Math.floorMod(index + direction, groups.size()));
        selectedSettingGroups.put(module.id(), next.id());
        settingPage = 0;
        rebuildWidgets();
    }

    /**
     * Returns the remembered group when it still exists, otherwise the first group, and stores the
     * result so it stays chosen across rebuilds.
     */
    private MccUiModels.SettingGroup selectedSettingGroup(MccUiModels.ChallengeModule module, List<MccUiModels.SettingGroup> groups) {
        String selectedId = selectedSettingGroups.get(module.id());
        MccUiModels.SettingGroup selected = groups.stream()
                .filter(group -> group.id().equals(selectedId))
                .findFirst()
                .orElse(groups.getFirst());
        selectedSettingGroups.put(module.id(), selected.id());
        return selected;
    }

    /**
     * Collects groups by id in first-seen order, skipping settings without a usable id, then sorts
     * by sortOrder and, on ties, by name ignoring case, with a null name counted as empty.
     */
    private static List<MccUiModels.SettingGroup> settingGroups(List<MccUiModels.Setting> settings) {
        Map<String, MccUiModels.SettingGroup> groups = new LinkedHashMap<>();
        for (MccUiModels.Setting setting : settings) {
            MccUiModels.SettingGroup group = setting.group();
            if (group != null && group.id() != null && !group.id().isBlank()) {
                groups.putIfAbsent(group.id(), group);
            }
        }
        return groups.values().stream()
                .sorted(Comparator.comparingInt(MccUiModels.SettingGroup::sortOrder)
                        .thenComparing(group -> group.name() == null ? "" : group.name(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private static String settingGroupId(MccUiModels.Setting setting) {
        return setting.group() == null || setting.group().id() == null ? "" : setting.group().id();
    }

    /**
     * Item stack for the group's icon id. It is empty for a missing, unparsable or unregistered
     * id, and the selector then shows no icon.
     */
    private static ItemStack settingGroupIcon(MccUiModels.SettingGroup group) {
        if (group.icon() == null || group.icon().isBlank()) return ItemStack.EMPTY;
        Identifier id = Identifier.tryParse(group.icon());
        return id == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * With punishment support the setting first goes through PunishmentModels.mobSetting, and the
     * editor is built for the setting that call returns.
     */
    private void addSetting(MccUiModels.ChallengeModule module, MccUiModels.Setting setting, int x, int y, int width) {
        if (MccUiClient.punishmentAvailable()) setting = PunishmentModels.mobSetting(setting);

        addSettingEditor(module, setting, x, y, width);
    }

    /**
     * Picks an editor from the setting's effective editor. BOOLEAN gets a full-width toggle. The
     * other kinds get a label area plus a value control and a reset button, checked in this order:
     * specialized selection, ENUM, numeric types, then free text.
     */
    private void addSettingEditor(
            MccUiModels.ChallengeModule module,
            MccUiModels.Setting setting,
            int x,
            int y,
            int width) {
        // The staged value is read once, for labels and for the reset state. Controls that change
        // it rebuild, except the free-text box, which stages on every keystroke and so keeps its
        // focus.
        JsonElement stagedValue = draftValue(module, setting);

        // Boolean settings return before a SettingRow is recorded, so they get no background band;
        // the toggle marks its own changed state.
        if ("BOOLEAN".equals(setting.effectiveEditor())) {
            AbstractButton toggle = MvceWidgets.settingToggle(
                    x,
                    y,
                    width,
                    this.font,
                    Component.literal(setting.name()),
                    Component.literal(settingDescription(setting)),
                    () -> booleanValue(draftValue(module, setting), false),
                    () -> {
                        stageValue(
                                module,
                                setting,
                                new JsonPrimitive(!booleanValue(draftValue(module, setting), false)));
                        rebuildWidgets();
                    }).changedWhen(() -> settingChanged(module, setting));
            toggle.active = editable(module, setting);
            addRenderableWidget(toggle);
            return;
        }

        // The value area is half the row, clamped to 168..220, at the right, and the reset button
        // takes 72 of it. Example: width 400 gives valueWidth 200, a 124-pixel control and a
        // 190-pixel label.
        int valueWidth = Math.min(220, Math.max(168, width / 2));
        int valueX = x + width - valueWidth;
        int resetWidth = 72;
        int valueControlWidth = valueWidth - resetWidth - 4;

        this.renderedSettings.add(new SettingRow(
                module,
                setting,
                x,
                y,
                width,
                Math.max(60, width - valueWidth - 10),
                stagedValue));

        // Specialized settings open ChallengeDataSelectionScreen with the staged value, then stage
        // whatever it returns and rebuild.
        if (setting.specialized()) {
            AbstractButton choose = MvceWidgets.button(
                    valueX,
                    y + 12,
                    valueControlWidth,
                    22,
                    this.font,
                    Component.literal(selectionLabel(setting, stagedValue)),
                    () -> minecraft.setScreenAndShow(new ChallengeDataSelectionScreen(
                            this,
                            module,
                            setting,
                            stagedValue,
                            selected -> {
                                stageValue(module, setting, selected);
                                rebuildWidgets();
                            })));
            choose.active = editable(module, setting);
            addRenderableWidget(choose);
        } else if ("ENUM".equals(setting.effectiveEditor())) {
            MvceButton choose = MvceWidgets.button(
                    valueX,
                    y + 12,
                    valueControlWidth,
                    22,
                    this.font,
                    Component.literal(formatValue(setting, stagedValue)),
                    () -> cycleEnumValue(module, setting, 1))
                    .withSecondaryPress(() -> cycleEnumValue(module, setting, -1));
            ItemStack optionIcon = optionIcon(setting, stagedValue);
            if (!optionIcon.isEmpty()) {
                choose.withItemIcon(optionIcon);
            }
            choose.setTooltip(Tooltip.create(enumTooltip(setting, stagedValue)));
            choose.active = editable(module, setting);
            addRenderableWidget(choose);
        } else if (isNumeric(setting)) {
            int buttonWidth = 24;
            Tooltip stepTooltip = Tooltip.create(Component.translatable(
                    "screen.mvce.challenges.numeric_step_hint",
                    formatValue(setting, new JsonPrimitive(numericStep(setting, false))),
                    formatValue(setting, new JsonPrimitive(numericStep(setting, true)))));
            AbstractButton decrease = MvceWidgets.button(
                    valueX,
                    y + 12,
                    buttonWidth,
                    22,
                    this.font,
                    Component.literal("−"),
                    () -> adjustNumber(module, setting, -1, false))
                    .withShiftPress(() -> adjustNumber(module, setting, -1, true));
            decrease.setTooltip(stepTooltip);
            decrease.active = editable(module, setting);
            addRenderableWidget(decrease);
            AbstractButton value = MvceWidgets.button(valueX + buttonWidth + 3, y + 12,
                    Math.max(36, valueControlWidth - buttonWidth * 2 - 6), 22,
                    this.font, Component.literal(formatValue(setting, stagedValue)), () -> {});
            value.active = false;
            addRenderableWidget(value);
            AbstractButton increase = MvceWidgets.button(valueX + valueControlWidth - buttonWidth, y + 12,
                    buttonWidth, 22, this.font, Component.literal("+"),
                    () -> adjustNumber(module, setting, 1, false))
                    .withShiftPress(() -> adjustNumber(module, setting, 1, true));
            increase.setTooltip(stepTooltip);
            increase.active = editable(module, setting);
            addRenderableWidget(increase);
        } else {
            // Any other editor is a text box, limited to 4096 characters, whose text is staged as
            // a JSON string on each change.
            EditBox editor = new EditBox(
                    this.font,
                    valueX,
                    y + 12,
                    valueControlWidth,
                    22,
                    Component.literal(setting.name()));
            editor.setMaxLength(4096);
            editor.setValue(stringValue(stagedValue));
            editor.setTextColor(0xFFF7F8FC);
            editor.setTextColorUneditable(0xFF737D94);
            editor.setEditable(editable(module, setting));
            editor.active = editable(module, setting);
            editor.setResponder(value -> stageValue(
                    module,
                    setting,
                    new JsonPrimitive(value)));
            addRenderableWidget(editor);
        }

        // Reset stages a deep copy of the default value and is active only while the staged value
        // differs from it.
        AbstractButton reset = MvceWidgets.button(valueX + valueControlWidth + 4, y + 12,
                resetWidth, 22, this.font, Component.translatable("screen.mvce.challenges.reset_value"), () -> {
                    stageValue(module, setting, copy(setting.defaultValue()));
                    rebuildWidgets();
                }).withItemIcon(Items.RECOVERY_COMPASS.getDefaultInstance())
                .withAccent(0xFF9D7BFF);
        reset.active = editable(module, setting) && !Objects.equals(stagedValue, setting.defaultValue());
        addRenderableWidget(reset);
    }

    /**
     * Steps through the option list with wrap-around. An unknown current value goes to the first
     * option going forward and to the last going back. Example with options A, B, C: current X
     * with -1 gives C, and current C with +1 gives A. An empty option list does nothing.
     */
    private void cycleEnumValue(MccUiModels.ChallengeModule module, MccUiModels.Setting setting, int direction) {
        List<String> options = setting.options();
        if (options.isEmpty()) {
            return;
        }
        String current = stringValue(draftValue(module, setting));
        int currentIndex = options.indexOf(current);
        int nextIndex = currentIndex < 0
                ? direction < 0 ? options.size() - 1 : 0
                : Math.floorMod(currentIndex + direction, options.size());
        stageValue(module, setting, new JsonPrimitive(options.get(nextIndex)));
        rebuildWidgets();
    }

    /**
     * Needs a local player, whose UUID owns the template files. Loads them, keeps the selected
     * template if it still exists or else selects the first, and reports how many files were
     * discarded while loading.
     */
    private void openTemplateList() {
        UUID owner = templateOwner();
        if (owner == null) {
            this.localStatus = translated("screen.mvce.challenges.templates.status.player_missing");
            return;
        }
        ChallengeTemplateStore.LoadResult loaded = ChallengeTemplateStore.load(owner, templateCreatorName());
        templates = loaded.templates();
        if (selectedTemplateId == null || templates.stream().noneMatch(t -> t.id().equals(selectedTemplateId))) {
            selectedTemplateId = templates.isEmpty() ? null : templates.getFirst().id();
        }
        templatePage = 0;
        templatePreviewPage = 0;
        templatePreview = null;
        deleteTemplateArmed = false;
        templateStatus = "";
        templateView = TemplateView.LIST;
        if (loaded.discardedFiles() > 0) {
            templateStatus = translated("screen.mvce.challenges.templates.status.invalid_files", loaded.discardedFiles());
        }
        rebuildWidgets();
    }

    /**
     * TemplatePanel is computed again on each build and shared with the background and text
     * passes.
     */
    private void addTemplateWidgets(MccUiModels.Catalog catalog, MccUiModels.State state) {
        templatePanel = TemplatePanel.forScreen(this.width, this.height);
        switch (templateView) {
            case LIST -> addTemplateListWidgets();
            case SAVE -> addTemplateSaveWidgets(catalog);
            case PREVIEW -> addTemplatePreviewWidgets(catalog, state);
            case NONE -> {
            }
        }
    }

    /**
     * The wide panel puts the list on the left, 44 percent of the inner width clamped to 220..286;
     * renderTemplateListDetails uses the same formula for its column. The narrow panel uses the
     * full width and two footer rows.
     */
    private void addTemplateListWidgets() {
        int innerX = templatePanel.x() + 8;
        int innerWidth = templatePanel.width() - 16;
        int listWidth = templatePanel.wide()
                ? Math.min(286, Math.max(220, innerWidth * 44 / 100))
                : innerWidth;
        int footerTop = templatePanel.bottom() - (templatePanel.wide() ? 33 : 59);
        int listTop = templatePanel.top() + (templatePanel.wide() ? 30 : 46);
        int listBottom = footerTop - 4;
        // 20 pixels are kept for the page buttons. Example: panel top 43 and bottom 470 in the
        // wide panel give listTop 73, listBottom 433 and (433 - 73 - 20) / 29 = 11 rows.
        int rows = Math.max(1, (listBottom - listTop - 20) / TEMPLATE_ROW_HEIGHT);
        int lastPage = Math.max(0, (templates.size() - 1) / rows);
        templatePage = Math.clamp(templatePage, 0, lastPage);
        int from = templatePage * rows;
        int to = Math.min(templates.size(), from + rows);
        for (int i = from; i < to; i++) {
            ChallengeTemplateStore.Template template = templates.get(i);
            int y = listTop + (i - from) * TEMPLATE_ROW_HEIGHT;
            Component label = Component.translatable(
                    "screen.mvce.challenges.templates.entry",
                    template.name(),
                    template.modules().size());
            // Clicking a template selects it and disarms any armed delete; an armed delete tints
            // the selected entry.
            addRenderableWidget(MvceWidgets.button(innerX, y, listWidth, 26, this.font, label, () -> {
                        selectedTemplateId = template.id();
                        deleteTemplateArmed = false;
                        rebuildWidgets();
                    }).selectedWhen(() -> template.id().equals(selectedTemplateId))
                    .withAccent(deleteTemplateArmed && template.id().equals(selectedTemplateId)
                            ? 0xFFFF7B91
                            : 0xFF42D6C8)
                    .withSurfaceAlpha(deleteTemplateArmed && template.id().equals(selectedTemplateId)
                            ? 168
                            : 112));
        }

        if (lastPage > 0) {
            int navY = listBottom - 18;
            AbstractButton previous = MvceWidgets.button(innerX, navY, 64, 17, this.font, Component.literal("‹"), () -> {
                templatePage--;
                rebuildWidgets();
            });
            previous.active = templatePage > 0;
            addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(innerX + listWidth - 64, navY, 64, 17, this.font, Component.literal("›"), () -> {
                templatePage++;
                rebuildWidgets();
            });
            next.active = templatePage < lastPage;
            addRenderableWidget(next);
        }

        if (templatePanel.wide()) {
            addWideTemplateListActions(innerX, innerWidth, footerTop);
        } else {
            addNarrowTemplateListActions(innerX, innerWidth, footerTop);
        }
    }

    /**
     * Four equal buttons: save the current draft, which needs an eligible enabled module; preview
     * and delete, which need a selection; and done.
     */
    private void addWideTemplateListActions(int x, int width, int y) {
        int gap = 6;
        int buttonWidth = (width - gap * 3) / 4;
        AbstractButton save = MvceWidgets.button(x, y, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.save_current"), this::openTemplateSave)
                .withItemIcon(Items.WRITABLE_BOOK.getDefaultInstance())
                .withAccent(0xFF42D6C8);
        save.active = templateEligibleActiveCount() > 0;
        addRenderableWidget(save);
        AbstractButton preview = MvceWidgets.button(x + buttonWidth + gap, y, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.preview.button"), this::openTemplatePreview)
                .withItemIcon(Items.SPYGLASS.getDefaultInstance())
                .withAccent(0xFF9D7BFF);
        preview.active = currentTemplate() != null;
        addRenderableWidget(preview);
        AbstractButton delete = MvceWidgets.button(x + (buttonWidth + gap) * 2, y, buttonWidth, 22, this.font,
                        Component.translatable(deleteTemplateArmed
                                ? "screen.mvce.challenges.templates.delete.confirm"
                                : "screen.mvce.challenges.templates.delete"), this::deleteTemplate)
                .withItemIcon((deleteTemplateArmed ? Items.LAVA_BUCKET : Items.FLINT_AND_STEEL).getDefaultInstance())
                .selectedWhen(() -> deleteTemplateArmed)
                .withAccent(0xFFFF7B91)
                .withSurfaceAlpha(deleteTemplateArmed ? 184 : 120);
        delete.active = currentTemplate() != null;
        addRenderableWidget(delete);
        addRenderableWidget(MvceWidgets.button(x + (buttonWidth + gap) * 3, y, buttonWidth, 22, this.font, CommonComponents.GUI_DONE, this::closeTemplates));
    }

    /**
     * The same actions in two rows of two, without icons on save and preview.
     */
    private void addNarrowTemplateListActions(int x, int width, int y) {
        int gap = 6;
        int buttonWidth = (width - gap) / 2;
        AbstractButton save = MvceWidgets.button(x, y, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.save_current"), this::openTemplateSave)
                .withAccent(0xFF42D6C8);
        save.active = templateEligibleActiveCount() > 0;
        addRenderableWidget(save);
        AbstractButton preview = MvceWidgets.button(x + buttonWidth + gap, y, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.preview.button"), this::openTemplatePreview)
                .withAccent(0xFF9D7BFF);
        preview.active = currentTemplate() != null;
        addRenderableWidget(preview);
        AbstractButton delete = MvceWidgets.button(x, y + 27, buttonWidth, 22, this.font,
                        Component.translatable(deleteTemplateArmed
                                ? "screen.mvce.challenges.templates.delete.confirm"
                                : "screen.mvce.challenges.templates.delete"), this::deleteTemplate)
                .withItemIcon((deleteTemplateArmed ? Items.LAVA_BUCKET : Items.FLINT_AND_STEEL).getDefaultInstance())
                .selectedWhen(() -> deleteTemplateArmed)
                .withAccent(0xFFFF7B91)
                .withSurfaceAlpha(deleteTemplateArmed ? 184 : 120);
        delete.active = currentTemplate() != null;
        addRenderableWidget(delete);
        addRenderableWidget(MvceWidgets.button(x + buttonWidth + gap, y + 27, buttonWidth, 22, this.font, CommonComponents.GUI_DONE, this::closeTemplates));
    }

    private void openTemplateSave() {
        templateName = "";
        templateDescription = "";
        deleteTemplateArmed = false;
        templateView = TemplateView.SAVE;
        rebuildWidgets();
    }

    /**
     * Name and description boxes are centred, at most 420 wide; the name box takes focus.
     */
    private void addTemplateSaveWidgets(MccUiModels.Catalog catalog) {
        int contentWidth = Math.min(420, templatePanel.width() - 32);
        int x = templatePanel.x() + (templatePanel.width() - contentWidth) / 2;

        int nameY = templatePanel.top() + 69;
        templateNameBox = new EditBox(this.font, x, nameY, contentWidth, 22,
                Component.translatable("screen.mvce.challenges.templates.name"));
        templateNameBox.setMaxLength(ChallengeTemplateStore.MAX_NAME_LENGTH);
        templateNameBox.setValue(templateName);
        templateNameBox.setHint(Component.translatable(
                        "screen.mvce.challenges.templates.name_hint")
                .setStyle(EditBox.SEARCH_HINT_STYLE));
        templateNameBox.setTextColor(0xFFF7F8FC);
        templateNameBox.setTextColorUneditable(0xFF737D94);
        addRenderableWidget(templateNameBox);
        setFocused(templateNameBox);
        int descriptionY = templatePanel.top() + 111;
        templateDescriptionBox = new EditBox(this.font, x, descriptionY, contentWidth, 22,
                Component.translatable("screen.mvce.challenges.templates.description.label"));
        templateDescriptionBox.setMaxLength(ChallengeTemplateStore.MAX_DESCRIPTION_LENGTH);
        templateDescriptionBox.setValue(templateDescription);
        templateDescriptionBox.setHint(Component.translatable(
                        "screen.mvce.challenges.templates.description_hint")
                .setStyle(EditBox.SEARCH_HINT_STYLE));
        templateDescriptionBox.setTextColor(0xFFF7F8FC);
        templateDescriptionBox.setTextColorUneditable(0xFF737D94);
        templateDescriptionBox.setResponder(value -> templateDescription = value);
        addRenderableWidget(templateDescriptionBox);

        int buttonY = Math.min(templatePanel.bottom() - 29, templatePanel.top() + 145);
        int gap = 6;
        int buttonWidth = (contentWidth - gap) / 2;
        AbstractButton save = MvceWidgets.button(x, buttonY, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.save"), () -> saveTemplate(catalog))
                .withItemIcon(Items.WRITABLE_BOOK.getDefaultInstance())
                .withAccent(0xFF66E2A3);
        save.active = templateEligibleActiveCount() > 0 && !templateName.strip().isBlank();
        // The name responder is attached after the save button exists because it changes that
        // button in place, switching its active state and overwrite label without a rebuild, so
        // the box keeps its focus. The same label check also runs once for the initial name.
        templateNameBox.setResponder(value -> {
            templateName = value;
            save.active = templateEligibleActiveCount() > 0 && !value.strip().isBlank();
            save.setMessage(Component.translatable(templateNameExists(value)
                    ? "screen.mvce.challenges.templates.overwrite"
                    : "screen.mvce.challenges.templates.save"));
        });
        save.setMessage(Component.translatable(templateNameExists(templateName)
                ? "screen.mvce.challenges.templates.overwrite"
                : "screen.mvce.challenges.templates.save"));
        addRenderableWidget(save);
        addRenderableWidget(MvceWidgets.button(x + buttonWidth + gap, buttonY, buttonWidth, 22, this.font, CommonComponents.GUI_CANCEL, () -> {
            templateView = TemplateView.LIST;
            rebuildWidgets();
        }));
    }

    /**
     * An existing template with the same normalized name, ignoring case, is passed to capture and
     * save as the one being overwritten. After saving, the list is loaded again from storage and
     * the new template is selected. Any IOException or RuntimeException leaves the save form open
     * with its inputs and shows a failure status.
     */
    private void saveTemplate(MccUiModels.Catalog catalog) {
        UUID owner = templateOwner();
        if (owner == null) {
            localStatus = translated("screen.mvce.challenges.templates.status.player_missing");
            return;
        }
        try {
            String normalizedName = ChallengeTemplateStore.normalizeName(templateName);
            ChallengeTemplateStore.Template existing = templates.stream()
                    .filter(template -> template.name().equalsIgnoreCase(normalizedName))
                    .findFirst()
                    .orElse(null);
            ChallengeTemplateStore.Template captured = ChallengeTemplateStore.capture(
                    owner,
                    templateCreatorName(),
                    normalizedName,
                    templateDescription,
                    catalog,
                    draftEnabled,
                    draftValues,
                    existing,
                    MccUiClient.debugEntriesVisible());
            ChallengeTemplateStore.save(owner, captured, existing != null);
            ChallengeTemplateStore.LoadResult loaded = ChallengeTemplateStore.load(owner, templateCreatorName());
            templates = loaded.templates();
            selectedTemplateId = captured.id();
            templateName = "";
            templateDescription = "";
            templatePage = 0;
            templateView = TemplateView.LIST;
            templateStatus = translated(existing == null
                            ? "screen.mvce.challenges.templates.status.saved"
                            : "screen.mvce.challenges.templates.status.overwritten",
                    captured.name());
            rebuildWidgets();
        } catch (IOException | RuntimeException error) {
            templateStatus = translated("screen.mvce.challenges.templates.status.save_failed");
            rebuildWidgets();
        }
    }

    private void deleteTemplate() {
        ChallengeTemplateStore.Template selected = currentTemplate();
        UUID owner = templateOwner();
        if (selected == null || owner == null) {
            return;
        }
        // The first press only arms the delete; the second press removes the template.
        if (!deleteTemplateArmed) {
            deleteTemplateArmed = true;
            rebuildWidgets();
            return;
        }
        // After deletion the first remaining template is selected. A failure disarms the delete
        // and reports it.
        try {
            ChallengeTemplateStore.delete(owner, selected.id());
            templates = ChallengeTemplateStore.load(owner, templateCreatorName()).templates();
            selectedTemplateId = templates.isEmpty() ? null : templates.getFirst().id();
            deleteTemplateArmed = false;
            templatePage = 0;
            templateStatus = translated("screen.mvce.challenges.templates.status.deleted", selected.name());
            rebuildWidgets();
        } catch (IOException | RuntimeException error) {
            deleteTemplateArmed = false;
            templateStatus = translated("screen.mvce.challenges.templates.status.delete_failed");
            rebuildWidgets();
        }
    }

    private void openTemplatePreview() {
        if (currentTemplate() == null) {
            return;
        }
        templatePreviewPage = 0;
        templateView = TemplateView.PREVIEW;
        rebuildWidgets();
    }

    /**
     * Falls back to the list if the selection vanished. The preview is built again from template,
     * catalog, state and the current draft on every build, so it reflects the draft it would
     * replace. Load stays inactive unless the preview marks itself loadable.
     */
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
        // Rows are paged by templatePreviewVisibleRows, which renderTemplatePreview also uses to
        // draw the same slice.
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
                .withItemIcon(Items.KNOWLEDGE_BOOK.getDefaultInstance()).withAccent(0xFF66E2A3);
        load.active = templatePreview.loadable();
        addRenderableWidget(load);
        addRenderableWidget(MvceWidgets.button(innerX + buttonWidth + gap, templatePanel.bottom() - 29, buttonWidth, 22,
                font, CommonComponents.GUI_BACK, () -> {
            templateView = TemplateView.LIST;
            templatePreview = null;
            rebuildWidgets();
        }));
    }

    /**
     * Replaces the whole draft with the preview's enabled map and deep copies of its values, so
     * later draft edits cannot change the preview data. It then switches to the active category
     * with an empty search so the loaded modules are listed, and reports skipped entries.
     */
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

    /**
     * Leaves the template panel and clears its status and preview; the loaded list and the
     * selection stay for the next opening.
     */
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

    /**
     * Blank names never count. Otherwise the stripped name is compared with saved names ignoring
     * case.
     */
    private boolean templateNameExists(String name) {
        String normalized = name == null ? "" : name.strip();
        return !normalized.isBlank()
                && templates.stream().anyMatch(template -> template.name().equalsIgnoreCase(normalized));
    }

    /**
     * Visible modules that the template store accepts and the draft enables; the save buttons need
     * at least one.
     */
    private int templateEligibleActiveCount() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        if (catalog == null) {
            return 0;
        }
        return (int) visibleCatalogModules(catalog).stream().filter(ChallengeTemplateStore::eligible)
                .filter(this::draftEnabled).count();
    }

    /**
     * Panel height minus 125 pixels for header, summary, navigation and buttons, split into
     * 29-pixel rows. Example: top 43 and bottom 470 give (427 - 125) / 29 = 10 rows.
     */
    private int templatePreviewVisibleRows() {
        if (templatePanel == null) {
            return 1;
        }
        return Math.max(1, (templatePanel.bottom() - templatePanel.top() - 125) / TEMPLATE_ROW_HEIGHT);
    }

    /**
     * Templates are stored per local player UUID; this is null when there is no player.
     */
    private UUID templateOwner() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getUUID() : null;
    }

    private String templateCreatorName() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getGameProfile().name() : "";
    }

    /**
     * Main footer: back or discard on the left, the summary of active modules, then apply, reset
     * and start or pause aligned to the right edge.
     */
    private void addFooter() {
        MvceFooterLayout footer = MvceFooterLayout.forScreen(width, height);
        int y = footer.y();
        int gap = 6;
        int discardWidth = footer.backWidth();
        String summary = activeCountText() + (isDirty() ? translated("screen.mvce.challenges.summary.unsaved") : "");
        // Widths scale with the space left after the back button and the summary. Example: width
        // 854, back width 90 and a 120-pixel summary give usable = 854 - 20 - 90 - 120 - 24 = 600,
        // so apply 110, reset 112 and start min(154, 378) = 154, starting at x = 854 - 10 - 376 -
        // 12 = 456.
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
        // With unsaved edits the left button discards them; otherwise it closes the screen.
        AbstractButton discard = MvceWidgets.button(x, y, discardWidth, 22, font,
                dirty ? Component.translatable("screen.mvce.challenges.discard") : CommonComponents.GUI_BACK,
                dirty ? (() -> {
            resetDraft();
            localStatus = translated("screen.mvce.challenges.status.discarded");
            rebuildWidgets();
        }) : this::onClose);
        discard.active = !operationPending;
        addRenderableWidget(discard);
        // The summary is cut to fit between the footer's actions start and the apply button, with
        // the full text as tooltip. The colour's alpha bits are masked off before use.
        int summaryWidth = Math.max(0, actionsX - footer.actionsX() - gap);
        String label = fit(summary, summaryWidth);
        StringWidget summaryText = new StringWidget(font.width(label), 22,
                Component.literal(label).withStyle(style -> style.withColor((dirty ? 0xFFB9A2FF : 0xFFAEB6C9) & 0xffffff)),
                font);
        summaryText.setX(footer.actionsX());
        summaryText.setY(y);
        summaryText.setTooltip(Tooltip.create(Component.literal(summary)));
        addRenderableWidget(summaryText);
        x = actionsX;
        // While a server update is pending, apply becomes a button that loads it. A normal apply
        // needs visible mutations and no blocking conflicts.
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
            apply.withItemIcon(Items.RECOVERY_COMPASS.getDefaultInstance()).withAccent(0xFF42D6C8);
        }
        // A label that does not fit collapses the button to an icon; the label then goes into the
        // tooltip unless a hint tooltip is already set.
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
        // While a session runs, the primary button pauses or resumes it. Otherwise it applies the
        // draft and then starts, and it cannot be used while a server update is pending or
        // conflicts block.
        String primaryKey = running ? state.paused() ? "screen.mvce.challenges.resume" : "screen.mvce.challenges.pause"
                : dirty ? "screen.mvce.challenges.apply_start" : "screen.mvce.challenges.start.button";
        ItemStack primaryIcon = !running ? Items.NETHER_STAR.getDefaultInstance()
                : state.paused() ? Items.EMERALD.getDefaultInstance() : Items.CLOCK.getDefaultInstance();
        int primaryAccent = running && !state.paused() ? 0xFFFFC766 : 0xFF66E2A3;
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

    /**
     * The basics category is the technical server-settings view.
     */
    private boolean technicalView() {
        return selectedCategory.equalsIgnoreCase("basics");
    }

    private void leaveTechnicalView() {
        returnToChallenges();
    }

    /**
     * Turns selectedCategory back into a challenge category. Leaving basics restores the saved
     * category and search, leaving teams restores lastChallengeCategory, and the result becomes
     * "all" if it would still be a management section.
     */
    private void restoreChallengeCategory() {
        if (technicalView()) {
            search = challengeSearchBeforeTechnical;
            selectedCategory = technicalReturnCategory;
        } else if (selectedCategory.equals(TEAM_CATEGORY)) {
            selectedCategory = lastChallengeCategory;
        }
        if (technicalView() || selectedCategory.equals(TEAM_CATEGORY)) {
            selectedCategory = "all";
        }
        lastChallengeCategory = selectedCategory;
    }

    /**
     * Package-visible way back from the management sections. It shows this screen again if another
     * screen is in front.
     */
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

    /**
     * Ids of all catalog modules in basics, hidden ones included; used to limit the technical
     * discard.
     */
    private Set<String> technicalModuleIds() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        return catalog == null ? Set.of()
                : catalog.modules().stream().filter(module -> "basics".equalsIgnoreCase(module.categoryId()))
                .map(MccUiModels.ChallengeModule::id).collect(Collectors.toSet());
    }

    /**
     * Footer of the basics view: back and refresh come from the shared management footer, followed
     * by discard for basics modules and apply, right-aligned and each at most 120 wide.
     */
    private void addTechnicalFooter() {
        MvceFooterLayout footer = addManagementFooter(this::leaveTechnicalView, !operationPending,
                MccUiClient::refreshSnapshot, !operationPending);
        int cell = Math.min(120, (footer.actionsWidth() - 6) / 2);
        int x = footer.actionsRight() - 2 * cell - 6;
        Set<String> technicalIds = technicalModuleIds();
        // Discard drops only the basics modules' edits and is active only while a draft mutation
        // touches one of them; edits elsewhere stay staged.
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
                .withAccent(0xFF9D7BFF);
        apply.setTooltip(Tooltip.create(apply.getMessage()));
        apply.active = !operationPending && !acceptingServerUpdate
                && (serverUpdate || !mutations().isEmpty() && !conflictsBlockApply());
        if (conflictsBlockApply() && !serverUpdate) {
            apply.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.conflicts.resolve_hint")));
        }
        addRenderableWidget(apply);
    }

    /**
     * Panel width is clamped to 260..640, rows are 31 pixels tall starting 48 pixels below the
     * top, and 38 pixels are kept for the footer. Example: height 480 gives bottom 468 and (468 -
     * 91 - 38) / 31 = 10 rows. Each row shows both modules as buttons that open them;
     * renderConflictOverview draws the arrow between them.
     */
    private void addConflictOverview(MccUiModels.Catalog catalog) {
        int panelWidth = Math.min(640, Math.max(260, width - 24));
        int panelX = (width - panelWidth) / 2;
        int panelTop = CONTENT_TOP;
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
                    .withAccent(0xFFFF7B91).withSurfaceAlpha(134));
            int rightX = panelX + panelWidth - 9 - buttonWidth;
            addRenderableWidget(MvceWidgets.button(rightX, rowY, buttonWidth, 25, font,
                    Component.literal(conflict.rightName()), () -> openConflictModule(conflict.rightId()))
                    .withItemIcon(right == null ? Items.BARRIER.getDefaultInstance() : moduleIcon(right))
                    .withAccent(0xFFFF7B91).withSurfaceAlpha(134));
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
        // Back leaves the overview without changing the draft and leaves a hint to resolve the
        // conflicts.
        addRenderableWidget(MvceWidgets.button(panelX + (panelWidth - 132) / 2, footerY, 132, 20, font,
                Component.translatable("screen.mvce.challenges.conflicts.back"), () -> {
            applyConflicts = List.of();
            conflictPage = 0;
            localStatus = translated("screen.mvce.challenges.conflicts.resolve_hint");
            rebuildWidgets();
        }));
    }

    /**
     * Lists every pair of draft-enabled catalog modules where one names the other as a conflict.
     * Ids are matched ignoring case, self-references are ignored, and the result is sorted by the
     * two names.
     */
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
                    // The pair is ordered by id ignoring case, so A naming B and B naming A give
                    // the same key. For ids Speed and hunger, both directions produce hunger, a
                    // NUL separator, then speed, and the pair is reported once.
                    String leftKey = module.id().compareToIgnoreCase(other.id()) <= 0 ? module.id() : other.id();
                    String rightKey = leftKey.equals(module.id()) ? other.id() : module.id();
                    String pairKey = leftKey.toLowerCase(Locale.ROOT) + "\0" + rightKey.toLowerCase(Locale.ROOT);
                    if (pairs.add(pairKey)) {
                        // Names fall back to displayId when catalog.module finds no module for the
                        // ordered id.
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

    /**
     * Adds the pair named in a server result, unless one side is not menu-visible or the draft
     * list already holds the pair in either order.
     */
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

    /**
     * An empty list keeps the current view. Otherwise the overview opens at its first page, with a
     * status that counts the conflicts.
     */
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

    /**
     * Leaves the overview. For a visible module it jumps to the module's category with an empty
     * search, selects it, moves the list to its page, and opens the details in narrow layouts. The
     * page comes from the category's filtered list; a module missing from it lands on page 0.
     */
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

    /**
     * True when the client flags a remote update, or when the server's config or catalog revision
     * differs from the ones the draft was based on.
     */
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

    /**
     * A flagged remote update is fetched with refreshSnapshot, and onMccDataChanged finishes it by
     * rebasing; an immediate failure shows the client status instead. Without the flag but with
     * changed revisions, the draft is rebased at once.
     */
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

    /**
     * Reset actions need a compatible client, loaded data and no pending operation.
     */
    boolean managementActionsAvailable() {
        return !operationPending
                && MccUiClient.compatible()
                && MccUiClient.catalog() != null
                && MccUiClient.state() != null;
    }

    /**
     * Cancel returns to cancelScreen, the screen that asked. Confirm shows this screen again
     * before the reset starts, so its status updates are visible.
     */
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

    /**
     * Confirm sends the reset command to the server, closes the client side of the screen and
     * returns to the parent screen.
     */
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

    /**
     * Builds reset mutations against the server state, not the draft: enabled flags that differ
     * from enabledByDefault, and values of menu-visible, writable settings that differ from their
     * defaults. With nothing to reset, only the draft is reset. Otherwise the draft is dropped
     * first and the mutations are sent in batches.
     */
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

    /**
     * Sends at most 128 mutations per batch, and sends the next batch only from the previous
     * callback, so a failure stops the rest. Example with 300 resets: batches 0..128, 128..256 and
     * 256..300, reporting 128 of 300 and then 256 of 300 in between.
     */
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

    /**
     * Checks run in order: a pending server update, blocking conflicts, more than 128 mutations,
     * no mutations (starting directly if asked), and a config revision that moved since the
     * draft's base. Only after all of them is the batch sent.
     */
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
            // If conflicts block but the pair list is empty, showApplyConflicts does nothing, so
            // the status hint is shown by rebuilding here.
            if (conflicts.isEmpty()) {
                rebuildWidgets();
            }
            return;
        }
        List<MccUiModels.Mutation> mutations = mutations();
        // Unlike the reset, an apply is not split into batches, so more than 128 changes are
        // refused.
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
            // On success the draft takes in the applied mutations and the new revisions become its
            // base before starting or rebuilding. A MODULE_CONFLICT failure opens the overview
            // with the server's pair added.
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

    /**
     * Validates on the server, then asks for confirmation, showing the first warning or, without
     * warnings, the active count. A successful start closes this screen and leaves no screen open;
     * a failure shows this screen again with the result text.
     */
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

    /**
     * Draft mutations that may be sent: module edits for menu-visible modules, and setting edits
     * only when the module has a menu-visible setting with that key. Hidden entries stay in the
     * draft but are never applied.
     */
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

    /**
     * Rebuilds the draft from server data and makes its revisions the new base. Without data, only
     * the retained modules are cleared.
     */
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

    /**
     * Like resetDraft, but through draft.rebase; it expects catalog and state to be loaded.
     */
    private void rebaseDraft() {
        operationRejected = false;
        draft.rebase(MccUiClient.catalog(), MccUiClient.state());
        baseRevision = MccUiClient.state().configRevision();
        baseCatalogRevision = MccUiClient.catalog().catalogRevision();
        applyConflicts = List.of();
        conflictPage = 0;
    }

    /**
     * putIfAbsent adds server values for modules and settings that became visible, keeping
     * existing edits. A selected module that is no longer visible is deselected, and its pages are
     * reset.
     */
    private void reconcileDraftVisibility(MccUiModels.Catalog catalog, MccUiModels.State state) {
        Set<String> visibleModuleIds = visibleCatalogModules(catalog).stream()
                .map(MccUiModels.ChallengeModule::id)
                .collect(Collectors.toSet());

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

    /**
     * Uses the unfiltered draft mutations, unlike mutations(), which drops hidden entries.
     */
    private boolean isDirty() {
        return !draft.mutations().isEmpty();
    }

    /**
     * Compares with the server state: the module counts as changed for a different enabled flag or
     * for any menu-visible setting whose draft value differs.
     */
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

    /**
     * JsonElement equality compares the whole value tree, so an equal deep copy does not count as
     * a change.
     */
    private boolean settingChanged(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        MccUiModels.State state = MccUiClient.state();
        if (state == null) {
            return false;
        }
        JsonElement original = state.value(module.id(), setting.key(), setting.value());
        return !Objects.equals(original, draftValue(module, setting));
    }

    /**
     * The enabled state is resolved by MccDraftConflicts from the draft map together with catalog
     * and state.
     */
    private boolean draftEnabled(MccUiModels.ChallengeModule module) {
        return MccDraftConflicts.enabled(
                module.id(), MccUiClient.catalog(), MccUiClient.state(), draftEnabled);
    }

    private List<String> conflictPartners(MccUiModels.ChallengeModule module) {
        return MccDraftConflicts.partners(module, MccUiClient.catalog(), MccUiClient.state(), draftEnabled);
    }

    /**
     * Empty when the module has no conflict partners. Otherwise it names each partner, or its
     * displayId when the catalog lacks it, in a message that differs while the debug conflict
     * override is on.
     */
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
                .collect(Collectors.joining(", "));
        return translated(
                MccUiClient.debugConflictOverride()
                        ? "screen.mvce.challenges.conflicts.partners_debug"
                        : "screen.mvce.challenges.conflicts.partners",
                names
        );
    }

    /**
     * Conflicts never block while the debug override is on or while data is missing.
     */
    private boolean conflictsBlockApply() {
        return !MccUiClient.debugConflictOverride()
                && MccUiClient.catalog() != null
                && MccUiClient.state() != null
                && MccDraftConflicts.hasConflicts(
                MccUiClient.catalog(), MccUiClient.state(), draftEnabled);
    }

    /**
     * Editable means no pending operation and either no running session or a module allowed to
     * change during one. MccDraftConflicts combines that with the enabled state, the existence of
     * conflict partners and the debug override.
     */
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

    /**
     * Stages the opposite enabled state. Modules switched off under the basics active-only filter
     * are retained so they stay listed.
     */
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

    /**
     * Switching off a module in the active category removes it from the list, so focus moves to
     * the next module, or to the previous one for the last module. After removal the next one
     * takes the toggled module's index. Example: toggling B in A, B, C focuses C, which moves to
     * index 1; toggling C focuses B, also at index 1. A lone module leaves nothing focused and
     * page 0.
     */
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

    /**
     * Draft value for the setting, else its catalog value, else JsonNull when that is null.
     */
    private JsonElement draftValue(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        return draftValues
                .getOrDefault(module.id(), Map.of())
                .getOrDefault(setting.key(), setting.value() == null ? JsonNull.INSTANCE : setting.value());
    }

    /**
     * Stores null as JsonNull and creates the module's map on demand. It does not rebuild; callers
     * do that where needed.
     */
    private void stageValue(MccUiModels.ChallengeModule module, MccUiModels.Setting setting, JsonElement value) {
        operationRejected = false;
        draftValues.computeIfAbsent(module.id(), ignored -> new LinkedHashMap<>())
                .put(setting.key(), value == null ? JsonNull.INSTANCE : value);
        localStatus = translated("screen.mvce.challenges.status.staged");
    }

    /**
     * Reads the current value as a number (0 for non-primitives), steps it, clamps it to the
     * setting's bounds when they are given, then rounds: DECIMAL to two places, every other
     * numeric editor to an integer. Example: 0.1 + 0.2 gives 0.30000000000000004, which rounds to
     * 0.3; an integer 3 with step 5 and minimum 0 goes down to 0.
     */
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

    /**
     * The fine step is the setting's step, or 1. The coarse step is at least 60 for seconds, at
     * least 1200 for ticks, and ten times the step otherwise: step 1 in TIME_SECONDS gives 60,
     * step 120 keeps 120, and an INTEGER step of 5 gives 50.
     */
    private static double numericStep(MccUiModels.Setting setting, boolean coarse) {
        double base = setting.step() != null && setting.step().isJsonPrimitive()
                ? setting.step().getAsDouble()
                : 1.0D;
        if (!coarse) {
            return base;
        }
        return switch (setting.effectiveEditor()) {
            case "TIME_SECONDS" -> Math.max(base, 60.0D);
            case "TIME_TICKS" -> Math.max(base, 1200.0D);
            default -> base * 10.0D;
        };
    }

    /**
     * Category rule: "all" lists everything; "active" lists draft-enabled modules, limited to the
     * chosen section only while the search is empty; any other id must equal the module's category
     * id. The basics active-only filter drops disabled modules that are not retained. Search is a
     * case-insensitive substring match over id, name, description, search terms and the names and
     * keys of menu-visible settings. Results are sorted by name ignoring case.
     */
    private List<MccUiModels.ChallengeModule> filteredModules(MccUiModels.Catalog catalog) {
        String needle = this.search.strip().toLowerCase(Locale.ROOT);
        return visibleCatalogModules(catalog).stream()
                .filter(module -> {
                    boolean categoryMatch = this.selectedCategory.equals("all")
                            || (this.selectedCategory.equals("active") && this.draftEnabled(module) && (!needle.isBlank() || this.activeSection.contains(module)))
                            || this.selectedCategory.equals(module.categoryId());
                    if (!categoryMatch) {
                        return false;
                    }
                    if (this.technicalView() && this.technicalActiveOnly && !this.draftEnabled(module) && !this.technicalRetainedModules.contains(module.id())) {
                        return false;
                    }
                    if (needle.isBlank()) {
                        return true;
                    }
                    StringBuilder value = new StringBuilder(module.id()).append(' ').append(module.name()).append(' ').append(module.description());
                    module.searchTerms().forEach(term -> value.append(' ').append(term));
                    module.settings().stream()
                            .filter(this::menuVisible)
                            .forEach(setting -> value.append(' ').append(setting.name()).append(' ').append(setting.key()));
                    return value.toString().toLowerCase(Locale.ROOT).contains(needle);
                })
                .sorted(Comparator.comparing(MccUiModels.ChallengeModule::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * In basics, a selected basics module is kept even when the filter or search hides it.
     * Elsewhere the selection is kept only if the filtered list still has it; if not, the first
     * listed module, or none, is selected and the setting page reset.
     */
    private void ensureSelection(MccUiModels.Catalog catalog) {
        if (this.technicalView() && this.selectedModuleId != null && visibleCatalogModules(catalog).stream()
                .anyMatch(module -> module.id().equals(this.selectedModuleId) && this.selectedCategory.equalsIgnoreCase(module.categoryId()))) {
            return;
        }
        List<MccUiModels.ChallengeModule> visible = this.filteredModules(catalog);
        if (this.selectedModuleId != null && visible.stream().anyMatch(module -> module.id().equals(this.selectedModuleId))) {
            return;
        }
        this.selectedModuleId = visible.isEmpty() ? null : visible.getFirst().id();
        this.settingPage = 0;
    }

    private int activeCount(MccUiModels.Catalog catalog) {
        return (int) visibleCatalogModules(catalog).stream().filter(this::draftEnabled).count();
    }

    /**
     * Singular or plural summary of draft-enabled visible modules; 0 without a catalog.
     */
    private String activeCountText() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        int count = catalog == null ? 0 : this.activeCount(catalog);
        return translated(count == 1 ? "screen.mvce.challenges.summary.one" : "screen.mvce.challenges.summary.many", count);
    }

    /**
     * "all" and "active" always come first, counting visible and enabled modules. Catalog
     * categories follow with goals first, each counting the visible modules whose category id
     * equals its id, and categories with no such modules are dropped.
     */
    private List<CategoryChoice> categoryChoices(MccUiModels.Catalog catalog) {
        List<CategoryChoice> choices = new ArrayList<>();
        List<MccUiModels.ChallengeModule> modules = visibleCatalogModules(catalog);
        choices.add(new CategoryChoice("all", translated("screen.mvce.challenges.all_modules"), modules.size(), "minecraft:compass"));
        choices.add(new CategoryChoice("active", translated("screen.mvce.challenges.active"), this.activeCount(catalog), "minecraft:lime_dye"));
        orderedCategories(catalog).stream()
                // The Basics category is only listed in the narrow layout, and only while it is selected.
                .filter(category -> !category.id().equalsIgnoreCase("basics")
                        || (!layout.wide() && selectedCategory.equals(category.id())))
                .map(category -> new CategoryChoice(
                        category.id(),
                        category.name(),
                        (int) modules.stream().filter(module -> Objects.equals(module.categoryId(), category.id())).count(),
                        category.icon()))
                .filter(category -> category.count() > 0)
                .forEach(choices::add);
        return List.copyOf(choices);
    }

    /**
     * goals sorts first through Integer.MIN_VALUE and the rest sort by sortOrder; the stream sort
     * is stable, so ties keep catalog order.
     */
    private static List<MccUiModels.Category> orderedCategories(MccUiModels.Catalog catalog) {
        return catalog.categories().stream()
                .sorted(Comparator.comparingInt(category -> category.id().equalsIgnoreCase("goals")
                        ? Integer.MIN_VALUE
                        : category.sortOrder()))
                .toList();
    }

    /**
     * Uses the description unless it is blank or equals the name; then the default value is shown
     * instead.
     */
    private String settingDescription(MccUiModels.Setting setting) {
        String description = setting.description();
        if (description != null && !description.isBlank() && !description.equals(setting.name())) {
            return description;
        }
        return translated("screen.mvce.challenges.default_value", formatValue(setting, setting.defaultValue()));
    }

    /**
     * "*" means everything: the count is shown once the data source total is cached, and requested
     * otherwise. GUI, in any case, shows the edit label, and blank shows none. Otherwise multiple
     * selections show their comma-separated count and single ones displayId:
     * "minecraft:stone,minecraft:dirt" counts 2, and "minecraft:oak_log" shows Oak log.
     */
    private String selectionLabel(MccUiModels.Setting setting, JsonElement value) {
        String raw = stringValue(value);
        if (raw.equals("*")) {
            Integer total = this.selectionTotals.get(setting.effectiveDataSourceId());
            if (total == null) {
                this.requestSelectionTotal(setting.effectiveDataSourceId());
            }
            return total == null ? translated("screen.mvce.challenges.selection.all") : translated("screen.mvce.challenges.selection.all_count", total);
        }
        if (raw.equalsIgnoreCase("GUI")) {
            return translated("screen.mvce.challenges.selection.edit");
        }
        if (raw.isBlank()) {
            return translated("screen.mvce.challenges.selection.none");
        }
        int count = raw.split(",").length;
        return setting.multipleSelection() ? translated("screen.mvce.challenges.selection.count", count) : displayId(raw);
    }

    /**
     * Requests a one-entry page only to read its total. A false return or an error removes the id
     * from requestedSelectionTotals so it can be asked again. The answer triggers a rebuild only
     * while the screen is shown.
     */
    private void requestSelectionTotal(String dataSourceId) {
        if (dataSourceId == null || dataSourceId.isBlank() || !this.requestedSelectionTotals.add(dataSourceId)) {
            return;
        }
        boolean requested = MccUiClient.requestDataPage(dataSourceId, "", 0, 1, response -> {
            this.selectionTotals.put(dataSourceId, response.total());
            if (this.screenVisible) {
                this.rebuildPreservingModuleFocus();
            }
        }, error -> this.requestedSelectionTotals.remove(dataSourceId));
        if (!requested) {
            this.requestedSelectionTotals.remove(dataSourceId);
        }
    }

    private static boolean isNumeric(MccUiModels.Setting setting) {
        return switch (setting.effectiveEditor()) {
            case "INTEGER", "DECIMAL", "TIME_SECONDS", "TIME_TICKS" -> true;
            default -> false;
        };
    }

    /**
     * A setting is editable unless it is read-only, uses an unsupported editor, is blocked by a
     * pending operation, or belongs to a module that may not change during a running session.
     */
    private boolean editable(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        MccUiModels.State state = MccUiClient.state();
        return !setting.readOnly()
                && setting.supportedEditor()
                && !this.operationPending
                && (state == null || !state.running() || module.mutableDuringSession());
    }

    /**
     * Filters by menu visibility, the setting's visible flag, its dependencies, the world-type
     * rules and, with punishment support, the punishment rules. punishment_actions and
     * punishment_profile never get their own rows, and other punishment_ settings show only while
     * own punishments are expanded.
     */
    private List<MccUiModels.Setting> visibleSettings(MccUiModels.ChallengeModule module) {
        return module.settings().stream()
                .filter(this::menuVisible)
                .filter(MccUiModels.Setting::visible)
                .filter(setting -> this.dependenciesMet(module, setting))
                .filter(setting -> this.locallyVisibleSetting(module, setting))
                .filter(setting -> !MccUiClient.punishmentAvailable()
                        || !setting.key().startsWith("punishment_")
                        || (!setting.key().equals("punishment_actions")
                        && !setting.key().equals("punishment_profile")
                        && this.ownPunishmentsExpanded(module)))
                .toList();
    }

    private List<MccUiModels.ChallengeModule> visibleCatalogModules(MccUiModels.Catalog catalog) {
        return catalog.modules().stream().filter(this::menuVisible).toList();
    }

    private boolean menuVisible(MccUiModels.ChallengeModule module) {
        return module != null && MccUiClient.menuVisible(module.visibility());
    }

    private boolean menuVisible(MccUiModels.Setting setting) {
        return setting != null && MccUiClient.menuVisible(setting.visibility());
    }

    /**
     * Every dependency must match. The source setting is found by key ignoring case, and a missing
     * source hides the setting.
     */
    private boolean dependenciesMet(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        if (setting.dependencies().isEmpty()) {
            return true;
        }
        for (Map.Entry<String, JsonElement> dependency : setting.dependencies().entrySet()) {
            MccUiModels.Setting source = module.settings().stream()
                    .filter(candidate -> candidate.key().equalsIgnoreCase(dependency.getKey()))
                    .findFirst()
                    .orElse(null);
            if (source == null || !dependencyMatches(this.draftValue(module, source), dependency.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null expectation needs a null value, and an array accepts any of its elements. Otherwise
     * the values must be equal, or be strings equal ignoring case. Example: expected ["A", "b"]
     * accepts "B" through its second element.
     */
    private static boolean dependencyMatches(JsonElement actual, JsonElement expected) {
        if (expected == null || expected.isJsonNull()) {
            return actual == null || actual.isJsonNull();
        }
        if (expected.isJsonArray()) {
            for (JsonElement option : expected.getAsJsonArray()) {
                if (dependencyMatches(actual, option)) return true;
            }
            return false;
        }
        if (Objects.equals(actual, expected)) {
            return true;
        }
        return actual != null && actual.isJsonPrimitive() && expected.isJsonPrimitive()
                && actual.getAsJsonPrimitive().isString() && expected.getAsJsonPrimitive().isString()
                && actual.getAsString().equalsIgnoreCase(expected.getAsString());
    }

    /**
     * Only affects the world_type module, whose type setting, NORMAL by default, decides which
     * type-specific settings are listed. Example: type SINGLE_STRUCTURE with no single_structure
     * value counts as STRONGHOLD, so the stronghold and end settings appear, and the level-two
     * distance appears only once stronghold_nether_level_two is true.
     */
    private boolean locallyVisibleSetting(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        if (!"world_type".equalsIgnoreCase(module.id())) return true;
        String key = setting.key().toLowerCase(Locale.ROOT);
        String type = this.worldSetting(module, "type", "NORMAL").toUpperCase(Locale.ROOT);
        if (key.equals("skyblock_size")) return type.equals("SKYBLOCK") || type.equals("STRUCTURE_ONLY") || type.equals("TOUCH_REVEAL");
        if (key.equals("structure_spawn") || key.equals("structures")) return type.equals("STRUCTURE_ONLY");
        if (key.equals("structure_distance_mode")) return type.equals("STRUCTURE_ONLY");
        // structure_max_distance also needs the distance mode CUSTOM.
        if (key.equals("structure_max_distance")) {
            return type.equals("STRUCTURE_ONLY")
                    && this.worldSetting(module, "structure_distance_mode", "DEFAULT").equalsIgnoreCase("CUSTOM");
        }
        if (key.equals("single_structure")) return type.equals("SINGLE_STRUCTURE");
        boolean stronghold = type.equals("SINGLE_STRUCTURE")
                && this.worldSetting(module, "single_structure", "STRONGHOLD").equalsIgnoreCase("STRONGHOLD");
        if (key.equals("stronghold_generation_mode")
                || key.equals("stronghold_expansion_budget")
                || key.equals("stronghold_nether_palette")
                || key.equals("stronghold_nether_library_palette")
                || key.equals("stronghold_nether_glowstone")
                || key.equals("stronghold_nether_level_two")
                || key.equals("stronghold_eye_mode")
                || key.equals("end_eyes_main_island")
                || key.equals("end_elytra_denominator")) {
            return stronghold;
        }
        if (key.equals("stronghold_nether_level_two_distance")) {
            return stronghold && booleanValue(this.worldSettingValue(module, "stronghold_nether_level_two"), false);
        }
        if (key.startsWith("single_biome_")) return type.equals("SINGLE_BIOME");
        if (key.equals("touch_radius") || key.equals("touch_projectiles") || key.equals("touch_elytra_lookahead")) {
            return type.equals("TOUCH_REVEAL");
        }
        return true;
    }

    /**
     * A blank or missing draft value gives the fallback.
     */
    private String worldSetting(MccUiModels.ChallengeModule module, String key, String fallback) {
        JsonElement value = this.worldSettingValue(module, key);
        String result = stringValue(value);
        return result.isBlank() ? fallback : result;
    }

    private JsonElement worldSettingValue(MccUiModels.ChallengeModule module, String key) {
        MccUiModels.Setting setting = module.settings().stream()
                .filter(candidate -> candidate.key().equalsIgnoreCase(key))
                .findFirst()
                .orElse(null);
        return setting == null ? JsonNull.INSTANCE : this.draftValue(module, setting);
    }

    /**
     * Null shows a dash. Booleans show on or off; seconds show minutes and seconds from 60 up (125
     * gives 2m 5s, 45 gives 45s); ticks get a suffix. Otherwise the result is the option's
     * metadata name, a translated world type name, or displayId.
     */
    private static String formatValue(MccUiModels.Setting setting, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "—";
        }
        if ("BOOLEAN".equals(setting.effectiveEditor())) {
            return translated(value.getAsBoolean() ? "gui.mvce.on" : "gui.mvce.off");
        }
        if ("TIME_SECONDS".equals(setting.effectiveEditor())) {
            int seconds = value.getAsInt();
            return seconds >= 60 ? seconds / 60 + "m " + seconds % 60 + "s" : seconds + "s";
        }
        if ("TIME_TICKS".equals(setting.effectiveEditor())) {
            return value.getAsInt() + " Ticks";
        }
        MccUiModels.OptionMetadata metadata = setting.metadataFor(stringValue(value));
        if (metadata != null && metadata.name() != null && !metadata.name().isBlank()) {
            return metadata.name();
        }
        if ("world_type".equalsIgnoreCase(setting.moduleId()) && "type".equalsIgnoreCase(setting.key())) {
            String type = stringValue(value).toLowerCase(Locale.ROOT);
            return switch (type) {
                case "normal", "flat", "skyblock", "structure_only", "single_structure", "single_biome", "touch_reveal" ->
                        translated("screen.mvce.challenges.world_type." + type);
                default -> displayId(stringValue(value));
            };
        }
        return displayId(stringValue(value));
    }

    /**
     * Puts the option's description above the cycle hint when its metadata has one.
     */
    private static Component enumTooltip(MccUiModels.Setting setting, JsonElement value) {
        Component cycleHint = Component.translatable("screen.mvce.challenges.enum_cycle_hint");
        MccUiModels.OptionMetadata metadata = setting.metadataFor(stringValue(value));
        if (metadata == null || metadata.description() == null || metadata.description().isBlank()) {
            return cycleHint;
        }
        return Component.literal(metadata.description()).append("\n").append(cycleHint);
    }

    private static ItemStack optionIcon(MccUiModels.Setting setting, JsonElement value) {
        MccUiModels.OptionMetadata metadata = setting.metadataFor(stringValue(value));
        if (metadata == null || metadata.icon() == null || metadata.icon().isBlank()) return ItemStack.EMPTY;
        Identifier id = Identifier.tryParse(metadata.icon());
        return id == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * Drops a namespace, turns underscores into spaces and capitalizes only the first letter:
     * "minecraft:BLUE_ICE" gives Blue ice, and a blank result gives a dash.
     */
    private static String displayId(String value) {
        int separator = value.indexOf(':');
        if (separator >= 0) value = value.substring(separator + 1);
        value = value.replace('_', ' ').strip();
        if (value.isBlank()) return "—";
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    private static String stringValue(JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Returns the fallback for null, non-primitive or unconvertible values instead of throwing.
     */
    private static boolean booleanValue(JsonElement value, boolean fallback) {
        try {
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Deep copies, so the draft never shares mutable JSON trees with catalog, state or previews;
     * null becomes JsonNull.
     */
    private static JsonElement copy(JsonElement value) {
        return value == null ? JsonNull.INSTANCE : value.deepCopy();
    }

    /**
     * Only the first entry of a "warnings" array is shown; anything else gives an empty string.
     */
    private static String startWarnings(JsonElement value) {
        if (value == null || !value.isJsonObject()) return "";
        JsonObject object = value.getAsJsonObject();
        if (object.has("warnings") && object.get("warnings").isJsonArray() && !object.getAsJsonArray("warnings").isEmpty()) {
            return object.getAsJsonArray("warnings").get(0).getAsString();
        }
        return "";
    }

    /**
     * Barrier when the module's icon id cannot be parsed or is not a registered item.
     */
    private ItemStack moduleIcon(MccUiModels.ChallengeModule module) {
        Identifier id = Identifier.tryParse(module.icon());
        return id == null ? Items.BARRIER.getDefaultInstance() : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER).getDefaultInstance();
    }

    /**
     * The team search is sent once 6 ticks have passed without typing, at page 0 with no player
     * selected. The module search rebuilds on the next tick, keeping search focus, and clears
     * retained modules.
     */
    public void tick() {
        if (this.teamSearchDirty && --this.teamSearchDelay <= 0) { this.teamSearchDirty = false; this.teamPage = 0; this.selectedPlayerUuid = null; this.requestTeamPage(); }
        if (this.searchDirty) {
            this.searchDirty = false;
            this.technicalRetainedModules.clear();
            this.modulePage = 0;
            this.focusSearchAfterRebuild = this.searchBox != null && this.searchBox.isFocused();
            this.rebuildWidgets();
        }
    }

    /**
     * Two key codes move the module selection forward (+1) and back (-1) while a module button has
     * focus; in every other case the key goes to the default handling.
     */
    @Override
    public boolean keyPressed(KeyEvent event) { if (event.key() == 81 && this.moveModuleSelection(1)) return true; if (event.key() == 82 && this.moveModuleSelection(-1)) return true; return super.keyPressed(event); }

    /**
     * Wheel scrolling over the module list moves the selection by one module, with scrolling up
     * going back. This works only in the list views: not in templates or teams, and not while
     * narrow details hide the list.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0.0D && this.layout != null && this.templateView == TemplateView.NONE
                && !this.selectedCategory.equals(TEAM_CATEGORY)
                && (this.layout.wide() || !this.narrowDetails)
                && mouseX >= this.layout.listX() && mouseX < this.layout.listX() + this.layout.listWidth()
                && mouseY >= this.moduleListTop() && mouseY < this.layout.contentBottom()) {
            this.scrollModuleList(scrollY > 0.0D ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Starts from the selected module, or from index 0 when it is not listed, and stops at either
     * end without wrapping. The page follows the new selection.
     */
    private void scrollModuleList(int direction) {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        if (catalog == null || direction == 0) return;
        List<MccUiModels.ChallengeModule> modules = this.filteredModules(catalog);
        if (modules.isEmpty()) return;
        int current = 0;
        for (int index = 0; index < modules.size(); index++) {
            if (modules.get(index).id().equals(this.selectedModuleId)) { current = index; break; }
        }
        int targetIndex = Math.clamp(current + direction, 0, modules.size() - 1);
        if (targetIndex == current) return;
        MccUiModels.ChallengeModule target = modules.get(targetIndex);
        this.selectedModuleId = target.id();
        this.settingPage = 0;
        this.modulePage = targetIndex / Math.max(1, this.moduleRows);
        this.focusSearchAfterRebuild = this.searchBox != null && this.searchBox.isFocused();
        this.rebuildWidgets();
    }

    /**
     * Dims the screen, then draws the panels for whichever mode init() built, in the same order of
     * precedence; it draws nothing more until data and layout exist.
     */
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
        if (selectedCategory.equals(TEAM_CATEGORY) && layout.wide()) {
            TeamLayout teams = TeamLayout.forScreen(width, bottom);
            MccUiModels.TeamState state = MccUiClient.teamState();
            MccUiModels.TeamSlot selected = state == null ? null : selectedTeam(state);
            panel(graphics, teams.x(), teams.gridTop(), teams.width(), teams.gridBottom());
            teamPanel(graphics, teams.playersX(), teams.lowerTop(), teams.playersWidth(), teams.bottom(), selected);
            teamPanel(graphics, teams.detailX(), teams.lowerTop(), teams.detailWidth(), teams.bottom(), selected);
            graphics.fill(0, height - FOOTER_HEIGHT, width, height, 0xB010131E);
            graphics.fill(0, height - FOOTER_HEIGHT, width, height - FOOTER_HEIGHT + 1, 0x29FFFFFF);
            return;
        }
        if (layout.wide()) {
            if (!technicalView()) panel(graphics, layout.categoryX(), CONTENT_TOP, layout.categoryWidth(), bottom);
            panel(graphics, layout.listX(), CONTENT_TOP, layout.listWidth(), bottom);
            panel(graphics, layout.detailX(), CONTENT_TOP, layout.detailWidth(), bottom);
            for (int dividerY : categoryDividerYs) {
                graphics.fill(layout.categoryX() + 8, dividerY, layout.categoryX() + layout.categoryWidth() - 8, dividerY + 1, 0x40545D73);
            }
        } else {
            // Single-column layout uses one panel for the whole content area.
            panel(graphics, layout.listX(), CONTENT_TOP, layout.listWidth(), bottom);
        }
        if (activeSearchHintY >= 0) {
            graphics.fill(layout.listX() + 5, activeSearchHintY, layout.listX() + layout.listWidth() - 5, activeSearchHintY + 22, 0x29FFFFFF);
            graphics.fill(layout.listX() + 6, activeSearchHintY + 1, layout.listX() + layout.listWidth() - 6, activeSearchHintY + 21, 0x70161A28);
        }
        // Marks changed non-boolean setting rows with a tinted band and a left bar. settingChanged
        // is checked every frame, so text edits staged without a rebuild are marked at once.
        for (SettingRow row : renderedSettings) {
            if (!settingChanged(row.module(), row.setting())) continue;
            graphics.fill(row.x() - 4, row.y() + 2, row.x() + row.width(), row.y() + SETTING_ROW_HEIGHT - 3, 0x70282440);
            graphics.fill(row.x() - 4, row.y() + 2, row.x() - 2, row.y() + SETTING_ROW_HEIGHT - 3, 0xFF9D7BFF);
        }
        graphics.fill(0, height - FOOTER_HEIGHT, width, height, 0xB010131E);
        graphics.fill(0, height - FOOTER_HEIGHT, width, height - FOOTER_HEIGHT + 1, 0x29FFFFFF);
    }

    /**
     * A 1-pixel border made by filling the outer rectangle first and the inner one on top.
     */
    private void panel(GuiGraphicsExtractor graphics, int x, int top, int panelWidth, int bottom) {
        graphics.fill(x, top, x + panelWidth, bottom, 0x29FFFFFF);
        graphics.fill(x + 1, top + 1, x + panelWidth - 1, bottom - 1, 0xB8161A28);
    }

    /**
     * Tints the panel with the selected team's colour. The colour's own alpha byte is masked off
     * and replaced by fixed alpha values: colorRgb 0xFF3366CC becomes 0x103366CC for the body.
     */
    private void teamPanel(GuiGraphicsExtractor graphics, int x, int top, int panelWidth, int bottom, MccUiModels.TeamSlot selected) {
        panel(graphics, x, top, panelWidth, bottom);
        if (selected == null) return;
        int rgb = selected.colorRgb() & 0x00FFFFFF;
        graphics.fill(x + 1, top + 1, x + panelWidth - 1, bottom - 1, 0x10000000 | rgb);
        graphics.fill(x + 1, top + 1, x + panelWidth - 1, Math.min(bottom - 1, top + 27), 0x18000000 | rgb);
        graphics.fill(x + 1, top + 1, x + 3, bottom - 1, 0x70000000 | rgb);
    }

    /**
     * Draws text over the widgets that super drew, using the same mode precedence as init().
     * Offsets such as top 51, plus 27 in narrow layouts, mirror addDetail.
     */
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
        if (selectedCategory.equals(TEAM_CATEGORY)) {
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
            // The description is limited to two wrapped lines, with the conflict warning below it;
            // both are skipped when addDetail chose the compact layout.
            if (!compactDetailDescription) {
                List<FormattedCharSequence> lines = font.split(Component.literal(module.description()), Math.max(80, layout.detailWidth() - 22));
                for (int index = 0; index < Math.min(2, lines.size()); index++) {
                    graphics.text(font, lines.get(index), x, top + 35 + index * 11, 0xFFAEB6C9);
                }
                String warning = conflictWarning(module);
                if (!warning.isBlank()) graphics.text(font, fit(warning, layout.detailWidth() - 18), x, top + 57, 0xFFFFB66D);
            }
            // Setting labels and descriptions come from renderedSettings and switch to the changed
            // colour while the draft value differs.
            for (SettingRow row : renderedSettings) {
                boolean changed = settingChanged(row.module(), row.setting());
                graphics.text(font, fit(row.setting().name(), row.labelWidth()), row.x(), row.y() + 8, changed ? 0xFFB9A2FF : 0xFFF7F8FC);
                String description = changed
                        ? translated("gui.mvce.changed_value", settingDescription(row.setting()))
                        : settingDescription(row.setting());
                graphics.text(font, fit(description, row.labelWidth()), row.x(), row.y() + 23, changed ? 0xFFB9A2FF : 0xFFAEB6C9);
            }
        }
        // The empty message appears only while the list itself is visible.
        if ((layout.wide() || !narrowDetails) && filteredModules(catalog).isEmpty()) {
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.empty"), layout.listX() + layout.listWidth() / 2, moduleListTop() + 20, 0xFFAEB6C9);
        }
        renderPageIndicator(graphics, modulePageIndicator);
    }

    /**
     * The players heading follows the filter: all online players, players available for an
     * occupied selected team, or unassigned players. Lock messages and the empty-list text go in
     * the detail or list column, depending on the layout.
     */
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

    /**
     * Title in singular or plural, an arrow between each pair of buttons, and page text only when
     * there is more than one page.
     */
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

    /**
     * Draws page x of y fitted to the indicator's width; a null indicator is skipped.
     */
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

    /**
     * Narrow panels show one line with creator and description, or the delete warning. Wide panels
     * show the details column to the right of the list, whose x has to follow the width formula in
     * addTemplateListWidgets.
     */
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
        // updatedAt is read as epoch milliseconds.
        graphics.text(font, Component.translatable("screen.mvce.challenges.templates.details.saved", TEMPLATE_DATE.format(Instant.ofEpochMilli(selected.updatedAt()))), x, y + 49, 0xFFAEB6C9);
        String version = selected.mccVersion().isBlank() ? "—" : selected.mccVersion();
        graphics.text(font, fit(translated("screen.mvce.challenges.templates.details.version", version), available), x, y + 64, 0xFFAEB6C9);
        if (deleteTemplateArmed) {
            int warningY = y + 80;
            graphics.fill(x, warningY, x + available, warningY + 38, 0x90FF7B91);
            graphics.fill(x + 1, warningY + 1, x + available - 1, warningY + 37, 0xE02A1720);
            List<FormattedCharSequence> warning = font.split(Component.translatable("screen.mvce.challenges.templates.delete.warning", selected.name()), Math.max(60, available - 12));
            for (int index = 0; index < Math.min(2, warning.size()); index++) {
                graphics.text(font, warning.get(index), x + 6, warningY + 7 + index * 11, 0xFFFF7B91);
            }
        } else {
            graphics.text(font, Component.translatable("screen.mvce.challenges.templates.description.label"), x, y + 83, 0xFFF7F8FC);
            List<FormattedCharSequence> descriptionLines = font.split(Component.literal(description), Math.max(80, available));
            for (int index = 0; index < Math.min(2, descriptionLines.size()); index++) {
                graphics.text(font, descriptionLines.get(index), x, y + 97 + index * 11, selected.description().isBlank() ? 0xFF737D94 : 0xFFAEB6C9);
            }
        }
    }

	/**
	 * The labels sit 10 pixels above the name box (top + 69) and the description box (top + 111).
	 */
	private void renderTemplateSaveDetails(GuiGraphicsExtractor graphics) {
		int contentWidth = Math.min(420, templatePanel.width() - 32);
		int x = templatePanel.x() + (templatePanel.width() - contentWidth) / 2;
		int y = templatePanel.top() + 35;
		graphics.text(
			font,
			Component.translatable("screen.mvce.challenges.templates.save.description", templateEligibleActiveCount()),
			x,
			y,
			0xFFAEB6C9
		);
		graphics.text(font, Component.translatable("screen.mvce.challenges.templates.name"), x, y + 24, 0xFFF7F8FC);
		graphics.text(
			font,
			Component.translatable("screen.mvce.challenges.templates.description.label"),
			x,
			templatePanel.top() + 101,
			0xFFF7F8FC
		);
	}

	/**
	 * Shows a header, the description, and a summary of changes, skipped entries and the mutation
	 * count, in the accent used for delete and conflicts above 128 mutations, the most applyDraft
	 * sends at once. Rows start at top + 73 and use the same page slice as
	 * addTemplatePreviewWidgets.
	 */
	private void renderTemplatePreview(GuiGraphicsExtractor graphics) {
		if (templatePreview == null) {
			return;
		}
		int x = templatePanel.x() + 8;
		int width = templatePanel.width() - 16;
		int y = templatePanel.top() + 31;
		String description = templatePreview.template().description().isBlank()
			? translated("screen.mvce.challenges.templates.description.empty")
			: templatePreview.template().description();
		String heading = translated(
			"screen.mvce.challenges.templates.preview.heading",
			templatePreview.template().name(),
			templateCreatorDisplay(templatePreview.template())
		);
		graphics.text(font, fit(heading, width), x, y, 0xFFF7F8FC);
		graphics.text(font, fit(description, width), x, y + 13,
			!templatePreview.template().description().isBlank() ? 0xFFAEB6C9 : 0xFF737D94);
		String summary = translated(
			"screen.mvce.challenges.templates.preview.summary",
			templatePreview.changes(),
			templatePreview.skipped(),
			templatePreview.mutationCount()
		);
		int summaryColor = templatePreview.mutationCount() > 128 ? 0xFFFF7B91 : 0xFFAEB6C9;
		graphics.text(font, fit(summary, width), x, y + 26, summaryColor);
		if (templatePreview.rows().isEmpty()) {
			graphics.centeredText(
				font,
				Component.translatable("screen.mvce.challenges.templates.preview.no_changes"),
				templatePanel.x() + templatePanel.width() / 2,
				y + 66,
				0xFFAEB6C9
			);
			return;
		}
		int visibleRows = templatePreviewVisibleRows();
		int from = templatePreviewPage * visibleRows;
		int to = Math.min(templatePreview.rows().size(), from + visibleRows);
		int rowY = templatePanel.top() + 73;
		for (ChallengeTemplatePreview.Row row : templatePreview.rows().subList(from, to)) {
			int color = templateRowColor(row.kind());
			graphics.fill(x, rowY, x + width, rowY + TEMPLATE_ROW_HEIGHT - 3, 0x45161A28);
			graphics.fill(x, rowY, x + 2, rowY + TEMPLATE_ROW_HEIGHT - 3, color);
			String prefix = translated(switch (row.kind()) {
				case ACTIVATE -> "screen.mvce.challenges.templates.preview.activate";
				case DEACTIVATE -> "screen.mvce.challenges.templates.preview.deactivate";
				case SETTING -> "screen.mvce.challenges.templates.preview.change";
				case SKIPPED -> "screen.mvce.challenges.templates.preview.skipped";
			});
			graphics.text(font, fit(prefix + " · " + row.subject(), width - 12), x + 7, rowY + 4, color);
			graphics.text(font, fit(templateRowDetail(row), width - 12), x + 7, rowY + 15, 0xFFAEB6C9);
			rowY += TEMPLATE_ROW_HEIGHT;
		}
	}

	private static int templateRowColor(ChallengeTemplatePreview.Kind kind) {
		return switch (kind) {
			case ACTIVATE -> 0xFF66E2A3;
			case DEACTIVATE -> 0xFFFF7B91;
			case SETTING -> 0xFFB9A2FF;
			case SKIPPED -> 0xFFFFC766;
		};
	}

	/**
	 * The creator's name, else the first 8 characters of the creator UUID with an ellipsis, else a
	 * dash inside the unknown-creator text.
	 */
	private static String templateCreatorDisplay(ChallengeTemplateStore.Template template) {
		if (!template.creatorName().isBlank()) {
			return template.creatorName();
		}
		String uuid = template.creatorUuid();
		String shortUuid = uuid == null || uuid.isBlank() ? "—" : uuid.substring(0, Math.min(8, uuid.length())) + "…";
		return translated("screen.mvce.challenges.templates.details.creator_unknown", shortUuid);
	}

	/**
	 * Setting rows show the values before and after, activation rows a fixed detail, and skipped
	 * rows their reason with the row's detail.
	 */
	private String templateRowDetail(ChallengeTemplatePreview.Row row) {
		if (row.kind() == ChallengeTemplatePreview.Kind.SETTING) {
			return translated(
				"screen.mvce.challenges.templates.preview.value_change",
				previewValue(row.before()),
				previewValue(row.after())
			);
		}
		if (row.kind() != ChallengeTemplatePreview.Kind.SKIPPED) {
			return translated(row.kind() == ChallengeTemplatePreview.Kind.ACTIVATE
				? "screen.mvce.challenges.templates.preview.activate.detail"
				: "screen.mvce.challenges.templates.preview.deactivate.detail");
		}
		String key = switch (row.skipReason()) {
			case MODULE_MISSING -> "screen.mvce.challenges.templates.skip.module_missing";
			case SETTING_MISSING -> "screen.mvce.challenges.templates.skip.setting_missing";
			case TYPE_CHANGED -> "screen.mvce.challenges.templates.skip.type_changed";
			case INVALID_VALUE -> "screen.mvce.challenges.templates.skip.invalid_value";
			case LOCKED -> "screen.mvce.challenges.templates.skip.locked";
			case CONFLICT -> "screen.mvce.challenges.templates.skip.conflict";
			case DUPLICATE -> "screen.mvce.challenges.templates.skip.duplicate";
		};
		return translated(key, row.detail());
	}

	/**
	 * Strings are shown raw and other JSON as its text form. Anything longer than 42 characters is
	 * cut to 41 plus an ellipsis, and conversion errors show a dash.
	 */
	private static String previewValue(JsonElement value) {
		if (value == null || value.isJsonNull()) {
			return "—";
		}
		try {
			String text = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
				? value.getAsString()
				: value.toString();
			return text.length() > 42 ? text.substring(0, 41) + "…" : text;
		} catch (RuntimeException ignored) {
			return "—";
		}
	}

	/**
	 * Returns the text unchanged when it fits, else the longest prefix that fits together with an
	 * ellipsis; null counts as empty.
	 */
	private String fit(String text, int availableWidth) {
		String safe = text == null ? "" : text;
		if (font.width(safe) <= availableWidth) {
			return safe;
		}
		return font.plainSubstrByWidth(safe, Math.max(0, availableWidth - font.width("…"))) + "…";
	}

	/**
	 * Resolves a translation key to plain text right away, so it can be joined and fitted by
	 * width.
	 */
	private static String translated(String key, Object... arguments) {
		return Component.translatable(key, arguments).getString();
	}

	/**
	 * Uses the fallback text first, then the result code, then a generic failure text.
	 */
	private static String resultText(MccUiModels.OperationResult result) {
		if (result == null) {
			return translated("screen.mvce.challenges.status.request_failed");
		}
		return result.fallbackText() == null || result.fallbackText().isBlank()
			? result.code() == null ? translated("screen.mvce.challenges.status.request_failed") : result.code()
			: result.fallbackText();
	}

	/**
	 * In the basics view the header shows the catalog's basics category name, or the screen title
	 * if that category is missing.
	 */
	@Override
	protected Component pageTitle() {
		if (technicalView()
			&& templateView == TemplateView.NONE
			&& applyConflicts.isEmpty()) {
			MccUiModels.Catalog catalog = MccUiClient.catalog();
			if (catalog != null) {
				return catalog.categories().stream()
					.filter(category -> category.id().equalsIgnoreCase("basics"))
					.map(category -> Component.literal(category.name()))
					.findFirst()
					.orElseGet(() -> title.copy());
			}
		}
		return super.pageTitle();
	}

	/**
	 * Header text follows the mode: the conflict text; then the template status or view text; then
	 * the team status or lock message; then, for challenges, the first non-blank of local status,
	 * session command message, connection status, and a running or idle text.
	 */
	@Override
	protected Component pageDescription() {
		if (!applyConflicts.isEmpty()) {
			return Component.translatable("screen.mvce.challenges.conflicts.page_description");
		}
		if (templateView != TemplateView.NONE) {
			if (!templateStatus.isBlank()) {
				return Component.literal(templateStatus);
			}
			return Component.translatable(switch (templateView) {
				case NONE -> "screen.mvce.challenges.description.server_driven";
				case LIST -> "screen.mvce.challenges.templates.description";
				case SAVE -> "screen.mvce.challenges.templates.save.page_description";
				case PREVIEW -> "screen.mvce.challenges.templates.preview.page_description";
			});
		}
		if (selectedCategory.equals(TEAM_CATEGORY)) {
			if (!teamStatus.isBlank()) {
				return Component.literal(teamStatus);
			}
			MccUiModels.TeamState teams = MccUiClient.teamState();
			if (teams != null && teams.locked()) {
				return Component.literal(teams.lockMessage() == null || teams.lockMessage().isBlank()
					? translated("screen.mvce.challenges.teams.locked")
					: teams.lockMessage());
			}
			return Component.translatable("screen.mvce.challenges.teams.description");
		}
		MccUiModels.State state = MccUiClient.state();
		String connection = MccUiClient.status();
		String message = !localStatus.isBlank()
			? localStatus
			: !MccUiClient.sessionCommandMessage().isBlank()
				? MccUiClient.sessionCommandMessage()
				: !connection.isBlank()
					? connection
					: state != null && state.running()
						? translated("screen.mvce.challenges.description.running")
						: translated("screen.mvce.challenges.description.server_driven");
		return Component.literal(message);
	}

	/**
	 * Handles every data push. A failed refresh ends a pending update load, and a completed load
	 * rebases the draft and returns early. Otherwise update notices are shown unless an apply was
	 * just rejected, a dirty draft on an old revision is flagged for review, a team operation ends
	 * once the awaited revision arrives, and the team name reloads unless it was edited.
	 */
	@Override
	public void onMccDataChanged() {
		MccUiModels.State state = MccUiClient.state();
		boolean refreshFailed = MccUiClient.snapshotRefreshFailed();
		if (refreshFailed) {
			acceptingServerUpdate = false;
			localStatus = MccUiClient.status();
		} else if (acceptingServerUpdate && state != null && !MccUiClient.remoteUpdateAvailable()) {
			acceptingServerUpdate = false;
			rebaseDraft();
			localStatus = translated("screen.mvce.challenges.status.remote_update_loaded");
			rebuildPreservingModuleFocus();
			return;
		}
		if (!refreshFailed && !acceptingServerUpdate && !operationRejected && MccUiClient.remoteUpdateAvailable()) {
			localStatus = translated("screen.mvce.challenges.status.remote_update_available");
		}
		if (!refreshFailed && !acceptingServerUpdate && !operationRejected && state != null && baseRevision >= 0L && state.configRevision() != baseRevision && isDirty()) {
			localStatus = translated("screen.mvce.challenges.status.stale_review");
		}
		MccUiModels.TeamState teams = MccUiClient.teamState();
		if (awaitedTeamRevision >= 0L && teams != null && teams.teamRevision() >= awaitedTeamRevision) {
			awaitedTeamRevision = -1L;
			teamOperationPending = false;
		}
		if (!teamNameDirty) {
			teamNameTeamId = -1;
		}
		rebuildPreservingModuleFocus();
	}

	/**
	 * Saves the view position for the next screen instance only with a compatible client, and
	 * unregisters so pushes stop reaching this instance.
	 */
	@Override
	public void removed() {
		screenVisible = false;
		acceptingServerUpdate = false;
		if (MccUiClient.compatible()) {
			ChallengeUiMemory.remember(new ChallengeUiMemory.Snapshot(
				search,
				selectedCategory,
				selectedModuleId,
				modulePage,
				settingPage,
				categoryPage,
				narrowDetails,
				false,
				activeSection.memoryValue(),
				teamQuery,
				selectedTeamId,
				selectedPlayerUuid,
				teamPage,
				teamSlotPage,
				teamView.memoryValue(),
				lastChallengeCategory,
				showAllTeamPlayers
			));
		}
		MccUiClient.unregisterListener(this);
		super.removed();
	}

	/**
	 * Escape and back remove one layer at a time: the conflict overview, then templates, then the
	 * basics view, then a confirmation for unsaved edits that discards them and leaves. Only a
	 * clean draft closes directly.
	 */
	@Override
	public void onClose() {
		if (!applyConflicts.isEmpty()) {
			applyConflicts = List.of();
			conflictPage = 0;
			localStatus = translated("screen.mvce.challenges.conflicts.resolve_hint");
			rebuildWidgets();
			return;
		}
		if (templateView != TemplateView.NONE) {
			closeTemplates();
			return;
		}
		if (technicalView()) {
			leaveTechnicalView();
			return;
		}
		if (isDirty()) {
			minecraft.setScreenAndShow(new ConfirmScreen(
				confirmed -> {
					if (confirmed) {
						resetDraft();
						MccUiClient.closeScreen();
						minecraft.setScreenAndShow(parent);
					} else {
						minecraft.setScreenAndShow(this);
					}
				},
				Component.translatable("screen.mvce.challenges.discard.title"),
				Component.translatable("screen.mvce.challenges.discard.message"),
				Component.translatable("screen.mvce.challenges.discard"),
				CommonComponents.GUI_CANCEL
			));
			return;
		}
		MccUiClient.closeScreen();
		super.onClose();
	}

	/**
	 * Escape is ignored while any operation waits for a reply.
	 */
	@Override
	public boolean shouldCloseOnEsc() {
		return !operationPending && !teamOperationPending;
	}

    /**
     * Geometry and setting of one non-boolean row, for the background and text passes; value is
     * the value staged when the row was built.
     */
    private record SettingRow(MccUiModels.ChallengeModule module, MccUiModels.Setting setting, int x, int y, int width,
                              int labelWidth, JsonElement value) {
    }

    /**
     * One category entry: id, display name, module count and icon item id.
     */
    private record CategoryChoice(String id, String name, int count, String icon) {
    }

    /** Position and values of a centered "page x of y" label. */
    private record PageIndicator(int centerX, int y, int availableWidth, int current, int total) {
    }

    private record ChallengeConflict(String leftId, String leftName, String rightId, String rightName) {
        // Same two challenges, in either order
        private boolean samePair(ChallengeConflict other) {
            return leftId.equalsIgnoreCase(other.leftId) && rightId.equalsIgnoreCase(other.rightId)
                    || leftId.equalsIgnoreCase(other.rightId) && rightId.equalsIgnoreCase(other.leftId);
        }
    }

    /**
     * Panel geometry, plus the slice [from, to) of applyConflicts shown on the current page.
     */
    private record ConflictPanel(int x, int top, int width, int bottom, int rowTop, int rowHeight, int from, int to,
                                 int lastPage) {
    }

    /** Which template panel is open, if any. */
    private enum TemplateView {
        NONE, LIST, SAVE, PREVIEW
    }

    /**
     * Narrow team sub-tab, saved as a lower-case name and read back as TEAMS for null or unknown
     * values.
     */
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
        /**
         * Centred panel up to 680 wide, counted as wide from 540, with its bottom kept at 213 or
         * more. Example: a screen of 854 by 480 gives width 680, x 87, bottom 470, wide.
         */
        private static TemplatePanel forScreen(int screenWidth, int screenHeight) {
            int availableWidth = Math.max(1, screenWidth - OUTER_MARGIN * 2);
            int width = Math.min(680, availableWidth);
            int x = (screenWidth - width) / 2;
            int bottom = Math.max(213, screenHeight - OUTER_MARGIN);
            return new TemplatePanel(x, CONTENT_TOP, width, bottom, width >= 540);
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
        /**
         * The slot grid runs from the content top to 143, and the lower panels from 149 to
         * contentBottom. Example: screen width 854 gives width 834, details 250 and players 578
         * wide, with players at x 10 and details at x 594.
         */
        private static TeamLayout forScreen(int screenWidth, int contentBottom) {
            int width = Math.max(1, screenWidth - 20);
            int x = (screenWidth - width) / 2;
            int gridTop = CONTENT_TOP;
            int gridBottom = 143;
            int lowerTop = gridBottom + PANEL_GAP;
            // Details column takes about 30% of the width, clamped to 240..300.
            int detailWidth = Math.clamp(width * 30 / 100, 240, 300);
            int playersWidth = width - detailWidth - PANEL_GAP;
            int playersX = x;
            int detailX = playersX + playersWidth + PANEL_GAP;
            return new TeamLayout(x, width, gridTop, gridBottom, lowerTop, contentBottom,
                playersX, playersWidth, detailX, detailWidth);
        }
    }

	/**
	 * Sections of the active category, each with a tab label key and an accent. contains() sorts
	 * modules by category id: basics into settings, goals into goals, and all others into
	 * challenges.
	 */
	private enum ActiveSection {
		CHALLENGES("screen.mvce.challenges.active_sections.challenges", 0xFF42D6C8),
		SETTINGS("screen.mvce.challenges.active_sections.settings", 0xFF9D7BFF),
		GOALS("screen.mvce.challenges.active_sections.goals", 0xFFFFC766);

		private final String translationKey;
		private final int accent;

		ActiveSection(String translationKey, int accent) {
			this.translationKey = translationKey;
			this.accent = accent;
		}

		private String translationKey() {
			return translationKey;
		}

		private int accent() {
			return accent;
		}

		private boolean contains(MccUiModels.ChallengeModule module) {
			boolean settings = "basics".equalsIgnoreCase(module.categoryId());
			boolean goals = "goals".equalsIgnoreCase(module.categoryId());
			return switch (this) {
				case CHALLENGES -> !settings && !goals;
				case SETTINGS -> settings;
				case GOALS -> goals;
			};
		}

		private String memoryValue() {
			return name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Restores the saved lower-case name, falling back to CHALLENGES for null or unknown
		 * values.
		 */
		private static ActiveSection fromMemory(String value) {
			if (value == null) {
				return CHALLENGES;
			}
			try {
				return ActiveSection.valueOf(value.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return CHALLENGES;
			}
		}
	}

	/**
	 * Column geometry shared by the widget builders and the render passes; a categoryWidth of 0
	 * means there is no category column.
	 */
	private record Layout(
		boolean wide,
		int categoryX,
		int categoryWidth,
		int listX,
		int listWidth,
		int detailX,
		int detailWidth,
		int contentBottom
	) {
		/**
		 * Maps ServerSettingsLayout's left and right panels onto the list and detail columns.
		 */
		private static Layout forTechnical(int width, int height) {
			ServerSettingsLayout panels = ServerSettingsLayout.forScreen(width, height, CONTENT_TOP);
			return new Layout(
				panels.wide(),
				panels.x(),
				0,
				panels.x(),
				panels.leftWidth(),
				panels.rightX(),
				panels.rightWidth(),
				panels.bottom()
			);
		}

		/**
		 * Wide from 720 pixels: a fixed 170-pixel category column, the list at 42 percent of the
		 * rest clamped to 230..286, and details taking the remainder. Example: 854 by 480 gives
		 * bottom 437, remaining 652, a list 273 wide at x 186, and details 379 wide at x 465.
		 */
		private static Layout forScreen(int width, int height) {
			int outerWidth = Math.max(1, width - 20);
			int outerX = (width - outerWidth) / 2;
			int bottom = Math.max(143, height - FOOTER_HEIGHT - 5);
			boolean wide = width >= 720;
			if (!wide) {
				return new Layout(false, outerX, 0, outerX, outerWidth, outerX, outerWidth, bottom);
			}
			int categoryWidth = CATEGORY_WIDTH;
			int remaining = outerWidth - categoryWidth - 12;
			int listWidth = Math.min(MODULE_WIDTH, Math.max(230, remaining * 42 / 100));
			int detailWidth = remaining - listWidth;
			int listX = outerX + categoryWidth + PANEL_GAP;
			int detailX = listX + listWidth + PANEL_GAP;
			return new Layout(true, outerX, categoryWidth, listX, listWidth, detailX, detailWidth, bottom);
		}
	}
}
