/*
 * Lets the player choose one or many entries for a challenge setting from a server data source,
 * then hands the choice to onSave as a JSON string. The constructor turns the stored value ("*",
 * "GUI" or a comma list) into the selection sets. On the first init, requestPage pages through the
 * whole catalog with MccUiClient and caches it in catalogEntries. From then on, filter buttons,
 * search and paging all run locally through filteredCatalogPage. The selection is either an
 * explicit ordered set or a wildcard with a set of exceptions. Async callbacks return early once
 * abandoned is set, and most state changes end by rebuilding the widgets, which re-runs init.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ChallengeDataSelectionScreen extends MvceScreen {
    /**
     * Y of the search box; list geometry below it comes from listTop, not from this.
     */
    private static final int SEARCH_TOP = 45;
    /**
     * List top when there are no filter rows; listTop adds 25 pixels for each filter button row.
     */
    private static final int LIST_TOP = 73;
    /**
     * A 35-pixel entry button plus a 3-pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 38;
    /**
     * Vertical space kept under the list for the pager and footer; the stacked value leaves room
     * for a second action row.
     */
    private static final int FOOTER_SPACE = 70;
    private static final int STACKED_FOOTER_SPACE = 94;
    /**
     * Below this content width, the Clear and Select-all buttons move onto their own row above the
     * footer.
     */
    private static final int STACKED_ACTIONS_WIDTH = 430;
    /**
     * Used both as the server request page size and as the cap on entries shown per local page.
     */
    private static final int DATA_PAGE_SIZE = 100;
    private static final int GRID_GAP = 4;

    private final MccUiModels.ChallengeModule module;
    private final MccUiModels.Setting setting;
    private final Consumer<JsonElement> onSave;
    /**
     * Explicit selection, used while allSelected is false; insertion order matters because it is
     * the displayed rank for the ordered punishment_mob setting and the order written on save.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Exceptions to the wildcard: ids the player turned off while allSelected is true.
     */
    private final Set<String> deselected = new LinkedHashSet<>();

    /**
     * When true, storedId writes ids back as upper-case paths without a namespace;
     * applyServerSelection turns it off.
     */
    private boolean legacyFormat;
    /**
     * Page currently shown; null means it must be recomputed from the cache or requested again.
     */
    private MccUiModels.DataPage data;
    private EditBox searchBox;
    private String query = "";
    private String status = "";
    private int page;
    private int rows = 1;
    private int columns = 1;
    /**
     * Catalog size; -1 means it is not known yet, which hasSelection and selectedCount treat
     * specially.
     */
    private int totalEntries = -1;
    /**
     * Tick countdown for search input; -1 means no search is pending.
     */
    private int searchDelay = -1;
    private boolean allSelected;
    private boolean loading;
    private boolean loadFailed;
    private boolean saving;
    /**
     * Set on close and on save so that late server callbacks leave this screen untouched.
     */
    private boolean abandoned;
    /**
     * Set by any user edit so that applyServerSelection no longer replaces the selection with
     * server-sent ids.
     */
    private boolean selectionTouched;
    private boolean serverSelectionApplied;
    /**
     * Carries search-box focus across rebuildWidgets, because init builds a new EditBox.
     */
    private boolean focusSearchAfterRebuild;
    /**
     * Non-null once the whole catalog has loaded; from then on requestPage and init filter
     * catalogEntries locally instead of asking the server.
     */
    private MccUiModels.DataPage catalogMetadata;
    private List<Map<String, JsonElement>> catalogEntries = List.of();
    private List<SelectionFilterGroup> filterGroups = List.of();
    /**
     * Maps each filter group key to the id of its active option.
     */
    private final Map<String, String> selectedFilters = new LinkedHashMap<>();

    ChallengeDataSelectionScreen(
            Screen parent,
            MccUiModels.ChallengeModule module,
            MccUiModels.Setting setting,
            JsonElement current,
            Consumer<JsonElement> onSave) {
        super(parent, Component.literal(setting.name()));
        this.module = module;
        this.setting = setting;
        this.onSave = onSave;
        // Null or JSON null is treated as an empty stored value.
        String raw = current != null && !current.isJsonNull() ? current.getAsString().strip() : "";
        allSelected = raw.equals("*");
        legacyFormat = usesLegacyNames(raw, setting.effectiveDataSourceId());
        // A real stored value counts as already applied, so the server's selectedIds only fill in
        // when nothing (or "GUI") was stored.
        serverSelectionApplied = !raw.isBlank() && !raw.equalsIgnoreCase("GUI");
        // "*" and "GUI" give no explicit ids; a list such as "ZOMBIE, minecraft:skeleton" becomes
        // minecraft:zombie and minecraft:skeleton.
        if (!raw.isBlank() && !raw.equals("*") && !raw.equalsIgnoreCase("GUI")) {
            for (String token : raw.split(",")) {
                String normalized = normalizeStoredId(token.strip(), setting.effectiveDataSourceId());
                if (!normalized.isBlank()) {
                    selected.add(normalized);
                }
            }
        }
    }

    @Override
    protected void init() {
        EditBox previous = searchBox;
        // Focus is restored either when a rebuild asked for it or when the old box was still
        // focused at the time init began.
        boolean restoreSearchFocus = focusSearchAfterRebuild
                || previous != null && previous.isFocused();
        focusSearchAfterRebuild = false;
        int contentWidth = selectionContentWidth();
        int contentX = (width - contentWidth) / 2;
        int searchWidth = Math.min(300, contentWidth);
        // The previous box is passed to the EditBox constructor, and the value is then set from
        // query, which the responder keeps current.
        searchBox = new EditBox(font, contentX, SEARCH_TOP, searchWidth, 20, previous,
                Component.translatable("screen.mvce.challenges.selection.search"));
        searchBox.setMaxLength(128);
        searchBox.setValue(query);
        searchBox.setHint(Component.translatable("screen.mvce.challenges.search_hint")
                .setStyle(EditBox.SEARCH_HINT_STYLE));
        searchBox.setTextColor(0xFFF7F8FC);
        searchBox.setTextColorUneditable(0xFF737D94);
        // Each keystroke resets to the first page and restarts a 6-tick delay; tick does the
        // actual reload, so fast typing triggers one reload.
        searchBox.setResponder(value -> {
            query = value;
            page = 0;
            searchDelay = 6;
        });
        addRenderableWidget(searchBox);
        if (restoreSearchFocus) {
            setFocused(searchBox);
        }
        // Filter rows are placed before the list; listTop counts the same rows, so the two must
        // stay in step.
        addCatalogFilters(contentX, contentWidth);
        boolean stackedSelectionActions = stackedSelectionActions(contentWidth);
        int footerSpace = stackedSelectionActions ? STACKED_FOOTER_SPACE : FOOTER_SPACE;
        // Example: height 300, no filters (list top 73), footer 70 gives (300 - 73 - 70) / 38 = 4
        // rows.
        rows = Math.max(1, (height - listTop() - footerSpace) / ROW_HEIGHT);
        columns = selectionColumns(contentWidth);
        // Example: 4 rows by 3 columns shows 12 entries, never more than DATA_PAGE_SIZE.
        int entriesPerPage = Math.min(DATA_PAGE_SIZE, rows * columns);
        // Recomputed on every init so that a resize, which changes entriesPerPage, re-slices the
        // cached catalog.
        if (catalogMetadata != null) {
            data = filteredCatalogPage(entriesPerPage);
        }
        // The first init has nothing loaded and starts the fetch; after a failure, only the retry
        // button or a search restarts it.
        if (data == null && !loadFailed) {
            requestPage();
        }
        // Entries are drawn only when the page matches the current page, query and size, so
        // nothing stale is shown while loading.
        if (data != null
                && data.page() == page
                && data.query().equals(query)
                && data.pageSize() == entriesPerPage) {
            addEntries(contentX, contentWidth);
        } else if (loadFailed) {
            addRenderableWidget(MvceWidgets.button(
                    contentX + (contentWidth - 140) / 2, listTop() + 30, 140, 20, font,
                    Component.translatable("screen.mvce.challenges.selection.retry"), () -> {
                        loadFailed = false;
                        requestPage();
                        rebuildPreservingSearchFocus();
                    }));
        }

        int footerY = height - 29;
        addRenderableWidget(MvceWidgets.button(contentX, footerY, 92, 20, font,
                CommonComponents.GUI_BACK, this::onClose));
        if (setting.multipleSelection()) {
            // Example: content width 400 is under 430, so both buttons go at height - 53, each
            // (400 - 6) / 2 = 197 wide.
            int actionY = stackedSelectionActions ? height - 53 : footerY;
            int actionX = stackedSelectionActions ? contentX : contentX + 98;
            int actionWidth = stackedSelectionActions ? (contentWidth - 6) / 2 : 105;
            AbstractButton clear = MvceWidgets.button(actionX, actionY, actionWidth, 20, font,
                    Component.translatable("screen.mvce.challenges.selection.clear"),
                    this::clearSelection);
            clear.active = !saving && hasSelection();
            addRenderableWidget(clear);

            // The button switches to Unselect all once every id in the filtered and searched list
            // (all pages) is selected.
            boolean currentListSelected = currentListFullySelected();
            AbstractButton selectAll = MvceWidgets.button(
                    actionX + actionWidth + 6, actionY, actionWidth, 20, font,
                    Component.translatable(currentListSelected
                            ? "screen.mvce.challenges.selection.unselect_all"
                            : "screen.mvce.challenges.selection.select_all"),
                    currentListSelected ? this::unselectAll : this::selectAll);
            selectAll.active = !saving && !currentListIds().isEmpty();
            addRenderableWidget(selectAll);
        }
        AbstractButton save = MvceWidgets.button(contentX + contentWidth - 112, footerY, 112, 20,
                font, Component.translatable("screen.mvce.challenges.selection.apply"), this::save);
        // Saving needs a loaded writable page, no request in flight and a selection that satisfies
        // validSelection.
        save.active = data != null && data.writable() && !loading && !saving && validSelection();
        if (!validSelection()) {
            save.setTooltip(Tooltip.create(
                    Component.translatable("screen.mvce.challenges.selection.required")));
        }
        addRenderableWidget(save);
    }

    private void addCatalogFilters(int x, int width) {
        // Starts one pixel above LIST_TOP; each button row takes 25 pixels, which matches listTop.
        int y = 72;
        int gap = 3;
        for (SelectionFilterGroup group : filterGroups) {
            // Example: width 400 with 5 options gives min(5, 400 / 92) = 4 per row, so 2 rows.
            int perRow = filterOptionsPerRow(width, group.options().size());
            for (int start = 0; start < group.options().size(); start += perRow) {
                int count = Math.min(perRow, group.options().size() - start);
                int available = width - (count - 1) * gap;
                int buttonWidth = available / count;
                for (int offset = 0; offset < count; offset++) {
                    SelectionFilterOption option = group.options().get(start + offset);
                    int buttonX = x + offset * (buttonWidth + gap);
                    // The last button takes whatever integer division left over. Example: width
                    // 400, 4 buttons, gap 3: each is 391 / 4 = 97, and the last starts at x + 300
                    // and gets 100.
                    int actualWidth = offset == count - 1
                            ? x + width - buttonX
                            : buttonWidth;
                    MvceButton button = MvceWidgets.button(
                                    buttonX, y, actualWidth, 20, font,
                                    Component.literal(option.name()), () -> activateFilterOption(group, option))
                            .withAccent(group.accent())
                            .withSurfaceAlpha(120)
                            .selectedWhen(() -> option.id().equals(selectedFilters.get(group.key())));
                    if ("$members".equals(group.field()) && setting.multipleSelection()) {
                        button.setTooltip(Tooltip.create(Component.translatable(
                                "screen.mvce.challenges.selection.preset.tooltip")));
                    }
                    // Narrow buttons get no item icon.
                    if (actualWidth >= 86) {
                        button.withItemIcon(filterIcon(option));
                    }
                    addRenderableWidget(button);
                }
                y += 25;
            }
        }
    }

    private void activateFilterOption(SelectionFilterGroup group, SelectionFilterOption option) {
        selectedFilters.put(group.key(), option.id());
        page = 0;
        // Clearing data makes init rebuild the page from the cache, or request it if nothing is
        // cached yet.
        data = null;
        rebuildPreservingSearchFocus();
    }

    private void addEntries(int x, int width) {
        List<Map<String, JsonElement>> entries = data.entries();
        // Example: width 520 with 3 columns gives cells of (520 - 8) / 3 = 170 pixels.
        int cellWidth = (width - (columns - 1) * GRID_GAP) / columns;
        for (int index = 0; index < entries.size(); index++) {
            Map<String, JsonElement> entry = entries.get(index);
            String id = string(entry.get("id"));
            String name = entryDisplayName(entry, id);
            String iconId = string(entry.get("icon"));
            // Only the mcc:items source falls back to the entry id as its item icon.
            if (iconId.isBlank()) {
                if (setting.effectiveDataSourceId().equals("mcc:items")) {
                    iconId = id;
                }
            }
            boolean requiresConfirmation = needsConfirmation(entry);
            // Only the punishment_mob setting shows ranks and move arrows; its rank is the
            // position in the insertion-ordered selected set.
            boolean ordered = setting.key().equals("punishment_mob");
            int position = new ArrayList<>(selected).indexOf(id);
            if (ordered && position >= 0) {
                // Example: the second selected id is shown as "2. Name".
                name = position + 1 + ". " + name;
            }
            // An effectively final copy of the possibly prefixed name, for the lambda below.
            String shownName = name;
            int column = index % columns;
            int row = index / columns;
            ChallengeSelectionEntryButton button = new ChallengeSelectionEntryButton(
                    x + column * (cellWidth + GRID_GAP),
                    listTop() + row * ROW_HEIGHT,
                    cellWidth - (ordered && position >= 0 ? 44 : 0), 35,
                    font, name, id, iconId, () -> isSelected(id),
                    () -> toggle(id, shownName, requiresConfirmation));
            if (requiresConfirmation) {
                button.setTooltip(Tooltip.create(Component.translatable(
                        "screen.mvce.challenges.selection.confirm_required")));
            }
            button.active = !saving;
            addRenderableWidget(button);
            if (ordered && position >= 0) {
                // The up arrow sits 42 pixels before the cell's right edge and the down arrow 22
                // pixels after that, so the down arrow ends at the cell edge.
                int orderX = x + column * (cellWidth + GRID_GAP)
                        + cellWidth - 42;
                int orderY = listTop() + row * ROW_HEIGHT;
                MvceButton up = MvceWidgets.button(orderX, orderY, 20, 35, font,
                        Component.literal("\u2191"), () -> moveSelected(id, -1));
                up.setTooltip(Tooltip.create(
                        Component.translatable("screen.mvce.punishments.move_up")));
                // The first rank cannot move up and the last cannot move down.
                up.active = !saving && position > 0;
                addRenderableWidget(up);
                MvceButton down = MvceWidgets.button(orderX + 22, orderY, 20, 35, font,
                        Component.literal("\u2193"), () -> moveSelected(id, 1));
                down.setTooltip(Tooltip.create(
                        Component.translatable("screen.mvce.punishments.move_down")));
                down.active = !saving && position < selected.size() - 1;
                addRenderableWidget(down);
            }
        }
        int lastPage = lastPage();
        int y = pagerY(width);
        AbstractButton previous = MvceWidgets.button(x, y, 88, 18, font,
                Component.translatable("screen.mvce.challenges.previous"), () -> changePage(-1));
        previous.active = !loading && page > 0;
        addRenderableWidget(previous);
        AbstractButton next = MvceWidgets.button(x + width - 88, y, 88, 18, font,
                Component.translatable("screen.mvce.challenges.next"), () -> changePage(1));
        next.active = !loading && page < lastPage;
        addRenderableWidget(next);
    }

    /**
     * Returns whether the page changed, so mouseScrolled can pass unused scrolls on to the parent.
     */
    private boolean changePage(int direction) {
        if (data == null || loading || direction == 0) return false;
        // Whatever its magnitude, direction moves one page, clamped to 0 through lastPage().
        int targetPage = Math.clamp(page + Integer.signum(direction), 0, lastPage());
        // Clearing data below makes init rebuild the new page from the cache or request it.
        if (targetPage == page) return false;
        page = targetPage;
        data = null;
        rebuildPreservingSearchFocus();
        return true;
    }

    /**
     * An entry needs confirmation if it carries a true requiresConfirmation flag or is one of the
     * two ender dragon ids, compared without case.
     */
    static boolean needsConfirmation(Map<String, JsonElement> entry) {
        return booleanValue(entry.get("requiresConfirmation"))
                || "minecraft:ender_dragon".equalsIgnoreCase(string(entry.get("id")))
                || "special:ender-dragon".equalsIgnoreCase(string(entry.get("id")));
    }

    /**
     * Swaps id with its neighbour and re-inserts everything, so the new order only sticks in an
     * insertion-ordered set such as LinkedHashSet. Example: [a, b, c] moving b by -1 becomes [b,
     * a, c]. Ids that are missing, or moves past either end, leave the set unchanged.
     */
    static void moveOrderedSelection(Set<String> values, String id, int direction) {
        List<String> ordered = new ArrayList<>(values);
        int from = ordered.indexOf(id);
        int to = from + Integer.signum(direction);
        if (from < 0 || to < 0 || to >= ordered.size()) return;
        Collections.swap(ordered, from, to);
        values.clear();
        values.addAll(ordered);
    }

    private void moveSelected(String id, int direction) {
        selectionTouched = true;
        moveOrderedSelection(selected, id, direction);
        rebuildWidgets();
    }

    /**
     * Confirmation is asked only when adding an entry. The callback first returns to this screen,
     * then repeats the toggle without the check.
     */
    private void toggle(String id, String name, boolean requiresConfirmation) {
        if (requiresConfirmation && !isSelected(id)) {
            minecraft.setScreenAndShow(new ConfirmScreen(
                    confirmed -> {
                        minecraft.setScreenAndShow(this);
                        if (confirmed) toggle(id, name, false);
                    },
                    Component.translatable("screen.mvce.challenges.selection.confirm.title", name),
                    Component.translatable("screen.mvce.challenges.selection.confirm.message"),
                    Component.translatable("screen.mvce.challenges.selection.confirm.accept"),
                    CommonComponents.GUI_CANCEL));
            return;
        }
        selectionTouched = true;
        if (setting.multipleSelection()) {
            // In wildcard mode a click flips the id's membership in the exception set, otherwise
            // its membership in selected.
            if (allSelected) {
                if (!deselected.remove(id)) deselected.add(id);
            } else if (!selected.remove(id)) {
                selected.add(id);
            }
            rebuildWidgets();
            return;
        }
        // Single selection replaces everything and ends wildcard mode; clicking the already chosen
        // entry keeps it chosen.
        selected.clear();
        selected.add(id);
        allSelected = false;
        rebuildWidgets();
    }

    private boolean isSelected(String id) {
        return allSelected ? !deselected.contains(id) : selected.contains(id);
    }

    /**
     * With the wildcard and an unknown total there is assumed to be a selection. Example: total 10
     * with 10 exceptions has none.
     */
    private boolean hasSelection() {
        if (!allSelected) return !selected.isEmpty();
        return totalEntries < 0 || deselected.size() < totalEntries;
    }

    /**
     * An empty list never counts as fully selected, so Select all stays shown for it.
     */
    private boolean currentListFullySelected() {
        List<String> ids = currentListIds();
        return !ids.isEmpty() && ids.stream().allMatch(this::isSelected);
    }

    private void clearSelection() {
        // Nothing to clear means no confirmation screen either.
        if (!hasSelection()) return;
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            minecraft.setScreenAndShow(this);
            if (confirmed) clearSelectionConfirmed();
        }, Component.translatable("screen.mvce.challenges.selection.clear_confirm.title"),
                Component.translatable("screen.mvce.challenges.selection.clear_confirm.message"),
                Component.translatable("screen.mvce.challenges.selection.clear_confirm.accept"),
                CommonComponents.GUI_CANCEL));
    }

    private void clearSelectionConfirmed() {
        selectionTouched = true;
        allSelected = false;
        selected.clear();
        deselected.clear();
        rebuildWidgets();
    }

    private void selectAll() {
        // Works on the whole filtered and searched list across all pages, not just the visible
        // page.
        List<String> ids = currentListIds();
        if (ids.isEmpty()) return;
        // Only guarded entries that are not yet selected need confirming; all of their names go
        // into one confirmation screen.
        List<Map<String, JsonElement>> guarded = currentListEntries().stream()
                .filter(ChallengeDataSelectionScreen::needsConfirmation)
                .filter(entry -> !isSelected(string(entry.get("id")))).toList();
        if (!guarded.isEmpty()) {
            String guardedNames = guarded.stream()
                    .map(entry -> entryDisplayName(entry, string(entry.get("id"))))
                    .collect(Collectors.joining(", "));
            minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
                minecraft.setScreenAndShow(this);
                if (confirmed) selectAllConfirmed(ids);
            }, Component.translatable("screen.mvce.challenges.selection.confirm.title", guardedNames),
                    Component.translatable("screen.mvce.challenges.selection.confirm.message"),
                    Component.translatable("screen.mvce.challenges.selection.confirm.accept_all"),
                    CommonComponents.GUI_CANCEL));
            return;
        }
        selectAllConfirmed(ids);
    }

    private void selectAllConfirmed(List<String> ids) {
        selectionTouched = true;
        selectAllInScope(allSelected, selected, deselected, ids);
        rebuildWidgets();
    }

    /**
     * In wildcard mode, selecting means dropping the ids from the exceptions; otherwise they are
     * added to the explicit set.
     */
    static void selectAllInScope(boolean wildcardSelection, Set<String> selected,
                                 Set<String> deselected, List<String> ids) {
        if (wildcardSelection) deselected.removeAll(ids);
        else selected.addAll(ids);
    }

    private void unselectAll() {
        List<String> ids = currentListIds();
        if (ids.isEmpty()) return;
        selectionTouched = true;
        unselectAllInScope(allSelected, selected, deselected, ids);
        rebuildWidgets();
    }

    /**
     * Mirror of selectAllInScope: in wildcard mode the ids become exceptions; otherwise they leave
     * the explicit set.
     */
    static void unselectAllInScope(boolean wildcardSelection, Set<String> selected,
                                   Set<String> deselected, List<String> ids) {
        if (wildcardSelection) deselected.addAll(ids);
        else selected.removeAll(ids);
    }

    private void requestPage() {
        // Only one load chain runs at a time; further calls while loading are ignored.
        if (loading) return;
        // Once cached, a "request" is just a local recompute for the current filters, search and
        // size.
        if (catalogMetadata != null) {
            data = filteredCatalogPage(Math.min(DATA_PAGE_SIZE, rows * columns));
            status = "";
            rebuildPreservingSearchFocus();
            return;
        }
        loading = true;
        loadFailed = false;
        status = translated("screen.mvce.challenges.selection.loading");
        // Starts loading the full catalog from page 0 into a shared accumulator list.
        requestCatalogPage(0, new ArrayList<>());
    }

    /**
     * Fetches one server page, adds it to entries, and calls itself for the next page until
     * everything is loaded. It then caches the catalog, builds the filter groups, optionally loads
     * mob presets, and finishes.
     */
    private void requestCatalogPage(
            int requestedPage, List<Map<String, JsonElement>> entries) {
        boolean requested = MccUiClient.requestDataPage(
                setting.effectiveDataSourceId(), module.id(), setting.key(), "", requestedPage,
                DATA_PAGE_SIZE,
                response -> {
                    if (abandoned) return;
                    // Called on every page, but applyServerSelection only acts once and only while
                    // the player has not edited.
                    applyServerSelection(response);
                    entries.addAll(response.entries());
                    // Example: page 2 at size 100 with 37 entries gives 237 loaded; with total 237
                    // loading stops. An empty page also stops, even below the total.
                    int loaded = response.page() * response.pageSize() + response.entries().size();
                    if (!response.entries().isEmpty() && loaded < response.total()) {
                        requestCatalogPage(response.page() + 1, entries);
                        return;
                    }
                    catalogMetadata = response;
                    // catalogEntries must be set before inlineFilterGroups, because
                    // filterSupported checks options against it.
                    catalogEntries = List.copyOf(entries);
                    totalEntries = catalogEntries.size();
                    filterGroups = inlineFilterGroups(response);
                    initializeSelectedFilters();
                    String presetSource = string(response.filters().get("presetSource"));
                    if (!presetSource.isBlank()) {
                        requestMobPresetPage(presetSource, 0, new ArrayList<>());
                        return;
                    }
                    finishCatalogLoading();
                },
                error -> {
                    if (abandoned) return;
                    loading = false;
                    loadFailed = true;
                    // A non-blank server error is shown as it is; otherwise a generic load-failed
                    // text is used.
                    status = error != null && !error.isBlank()
                            ? error
                            : translated("screen.mvce.challenges.selection.load_failed");
                    rebuildPreservingSearchFocus();
                });
        // The request could not be sent; the client's own status text is shown when it has one.
        if (!requested) {
            loading = false;
            loadFailed = true;
            status = MccUiClient.status().isBlank()
                    ? translated("screen.mvce.challenges.selection.load_failed")
                    : MccUiClient.status();
            // A first page's callers show the retry themselves; a follow-up page's failure needs the widgets rebuilt.
            if (requestedPage > 0) rebuildPreservingSearchFocus();
        }
    }

    /**
     * Loads the preset source page by page, the same way as the catalog. Failures, or a request
     * that cannot be sent, still finish loading without presets.
     */
    private void requestMobPresetPage(
            String source, int requestedPage, List<Map<String, JsonElement>> entries) {
        boolean requested = MccUiClient.requestDataPage(
                source, "", requestedPage, DATA_PAGE_SIZE,
                response -> {
                    if (abandoned) return;
                    entries.addAll(response.entries());
                    int loaded = response.page() * response.pageSize() + response.entries().size();
                    if (!response.entries().isEmpty() && loaded < response.total()) {
                        requestMobPresetPage(source, response.page() + 1, entries);
                        return;
                    }
                    // Presets are built-in entries plus the ender dragon entry, each turned into a
                    // filter option carrying its member mob ids.
                    List<SelectionFilterOption> presets = entries.stream()
                            .filter(entry -> booleanValue(entry.get("builtin"))
                                    || "special:ender-dragon".equals(string(entry.get("id"))))
                            .map(ChallengeDataSelectionScreen::mobPresetOption)
                            .filter(option -> option != null && !option.id().isBlank()).toList();
                    if (!presets.isEmpty()) {
                        List<SelectionFilterGroup> groups = new ArrayList<>(filterGroups);
                        // Presets become the first filter group; their "$members" field makes
                        // matching use the option's member ids.
                        groups.addFirst(new SelectionFilterGroup(
                                "preset", "$members", 0xFF7296B8, presets));
                        filterGroups = List.copyOf(groups);
                        // Run again so the new preset group gets its default option.
                        initializeSelectedFilters();
                    }
                    finishCatalogLoading();
                },
                error -> {
                    if (abandoned) return;
                    finishCatalogLoading();
                });
        if (!requested) finishCatalogLoading();
    }

    private void finishCatalogLoading() {
        loading = false;
        loadFailed = false;
        data = filteredCatalogPage(Math.min(DATA_PAGE_SIZE, rows * columns));
        status = "";
        rebuildPreservingSearchFocus();
    }

    /**
     * Slices the filtered cache into one page and clamps the page field as a side effect. Example:
     * 25 matches at size 12 gives lastPage 24 / 12 = 2, and page 2 shows entries 24 to 25. An
     * empty list gives a single empty page.
     */
    private MccUiModels.DataPage filteredCatalogPage(int pageSize) {
        List<Map<String, JsonElement>> filtered = currentListEntries();
        int lastPage = Math.max(0, (filtered.size() - 1) / Math.max(1, pageSize));
        page = Math.clamp(page, 0, lastPage);
        int from = Math.min(filtered.size(), page * pageSize);
        int to = Math.min(filtered.size(), from + pageSize);
        Map<String, JsonElement> appliedFilters = new LinkedHashMap<>();
        selectedFilters.forEach((key, value) -> appliedFilters.put(key, new JsonPrimitive(value)));
        // The total is the filtered count, so lastPage() and the pager follow the active filters;
        // revision, selected ids, actions and writability come from the cached metadata.
        return new MccUiModels.DataPage(
                setting.effectiveDataSourceId(), catalogMetadata.revision(), query,
                Map.copyOf(appliedFilters), page, pageSize, filtered.size(),
                List.copyOf(filtered.subList(from, to)), catalogMetadata.selectedIds(),
                catalogMetadata.actions(), catalogMetadata.writable());
    }

    /**
     * The list that search, Select all and Unselect all work on: cached entries passing every
     * filter group and containing the search text.
     */
    private List<Map<String, JsonElement>> currentListEntries() {
        String needle = query.strip().toLowerCase(Locale.ROOT);
        return catalogEntries.stream()
                .filter(this::matchesSelectedFilters)
                .filter(entry -> needle.isEmpty() || entryMatches(entry, needle))
                .toList();
    }

    /**
     * Blank ids are dropped and duplicates kept once, so select-all counts match the real ids.
     */
    private List<String> currentListIds() {
        return currentListEntries().stream()
                .map(entry -> string(entry.get("id")))
                .filter(id -> !id.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Case-insensitive substring match on the id, the display name and the raw name; the needle is
     * already lower case.
     */
    private boolean entryMatches(Map<String, JsonElement> entry, String needle) {
        String id = string(entry.get("id"));
        return id.toLowerCase(Locale.ROOT).contains(needle)
                || entryDisplayName(entry, id).toLowerCase(Locale.ROOT).contains(needle)
                || string(entry.get("name")).toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Groups appear in this order: categories, boolean constraints, then an optional show-all or
     * selected-only switch.
     */
    private List<SelectionFilterGroup> inlineFilterGroups(MccUiModels.DataPage response) {
        List<SelectionFilterGroup> groups = new ArrayList<>();
        SelectionFilterGroup categories = selectorGroup(
                "category", "category", response.filters().get("categories"), 0xFF7296B8);
        if (categories != null) groups.add(categories);
        SelectionFilterGroup constraints = selectorGroup(
                "constraint", "$boolean", response.filters().get("constraints"), 0xFFB39A72);
        if (constraints != null) groups.add(constraints);
        if (booleanValue(response.filters().get("supportsSelectedOnly"))) {
            groups.add(new SelectionFilterGroup("visibility", "$selected", 0xFFB39A72, List.of(
                    new SelectionFilterOption("all",
                            translated("screen.mvce.challenges.selection.show_all"),
                            "minecraft:chest", Set.of()),
                    new SelectionFilterOption("selected",
                            translated("screen.mvce.challenges.selection.show_selected"),
                            "minecraft:lime_dye", Set.of()))));
        }
        return List.copyOf(groups);
    }

    /**
     * Builds a group from server selector metadata, keeping only options that are "all" or match
     * at least one cached entry. A group left with fewer than two options is dropped by returning
     * null.
     */
    private SelectionFilterGroup selectorGroup(
            String key, String field, JsonElement metadata, int accent) {
        if (metadata == null || !metadata.isJsonArray()) return null;
        List<SelectionFilterOption> options = new ArrayList<>();
        for (JsonElement element : metadata.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            Map<String, JsonElement> selector = element.getAsJsonObject().asMap();
            String id = string(selector.get("id"));
            if (id.isBlank() || !filterSupported(field, id)) continue;
            String name = displayName(string(selector.get("name")), id);
            options.add(new SelectionFilterOption(id, name, string(selector.get("icon")), Set.of()));
        }
        return options.size() < 2 ? null : new SelectionFilterGroup(
                key, field, accent, List.copyOf(options));
    }

    private boolean filterSupported(String field, String optionId) {
        if (optionId.equalsIgnoreCase("all")) return true;
        // A boolean constraint is offered only if some entry has a boolean value under that option
        // id.
        if (field.equals("$boolean")) {
            return catalogEntries.stream().anyMatch(entry -> entry.containsKey(optionId)
                    && entry.get(optionId).isJsonPrimitive()
                    && entry.get(optionId).getAsJsonPrimitive().isBoolean());
        }
        return catalogEntries.stream().anyMatch(entry -> entryFieldContains(entry, field, optionId));
    }

    /**
     * Keeps each group's current choice if it is still one of its options. Otherwise it picks an
     * "all" or "builtin:all" option, else the first option. Choices for groups that no longer
     * exist are removed.
     */
    private void initializeSelectedFilters() {
        Set<String> availableGroups = new LinkedHashSet<>();
        for (SelectionFilterGroup group : filterGroups) {
            availableGroups.add(group.key());
            String selected = selectedFilters.get(group.key());
            // The double negative means the stored choice is still one of the group's options.
            if (selected != null
                    && !group.options().stream().noneMatch(option -> option.id().equals(selected))) {
                continue;
            }
            selectedFilters.put(group.key(), group.options().stream()
                    .filter(option -> option.id().equalsIgnoreCase("all")
                            || option.id().equalsIgnoreCase("builtin:all"))
                    .map(SelectionFilterOption::id).findFirst()
                    .orElse(group.options().getFirst().id()));
        }
        selectedFilters.keySet().removeIf(key -> !availableGroups.contains(key));
    }

    /**
     * An entry must pass every group; groups set to "all", or with no matching option, do not
     * filter.
     */
    private boolean matchesSelectedFilters(Map<String, JsonElement> entry) {
        for (SelectionFilterGroup group : filterGroups) {
            String selectedId = selectedFilters.get(group.key());
            SelectionFilterOption option = group.options().stream()
                    .filter(candidate -> candidate.id().equals(selectedId)).findFirst().orElse(null);
            if (option == null || option.id().equalsIgnoreCase("all")
                    || option.id().equalsIgnoreCase("builtin:all")) continue;
            if (group.field().equals("$members")) {
                // Member ids are stored in lower case by mobPresetOption, so the entry id is
                // lower-cased before comparing.
                if (!option.memberIds().contains(string(entry.get("id")).toLowerCase(Locale.ROOT))) return false;
            } else if (group.field().equals("$boolean")) {
                // For boolean constraints the option id is the name of the entry field that must
                // be true.
                if (!booleanValue(entry.get(option.id()))) return false;
            } else if (group.field().equals("$selected")) {
                // Matches against the live selection, so this view changes as entries are toggled.
                if (!isSelected(string(entry.get("id")))) return false;
            } else if (!entryFieldContains(entry, group.field(), option.id())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the field, or for "category" the "categories" field as a fallback, equals the
     * expected text without case, either as a single value or as any primitive in an array.
     */
    private static boolean entryFieldContains(
            Map<String, JsonElement> entry, String field, String expected) {
        JsonElement value = entry.get(field);
        if (value == null && "category".equals(field)) value = entry.get("categories");
        if (value == null || value.isJsonNull()) return false;
        if (value.isJsonArray()) {
            for (JsonElement candidate : value.getAsJsonArray()) {
                if (candidate.isJsonPrimitive()
                        && candidate.getAsString().equalsIgnoreCase(expected)) {
                    return true;
                }
            }
            return false;
        }
        return value.isJsonPrimitive() && value.getAsString().equalsIgnoreCase(expected);
    }

    private void save() {
        if (saving) return;
        if (!validSelection()) {
            status = translated("screen.mvce.challenges.selection.required");
            rebuildWidgets();
            return;
        }
        // A wildcard can be saved as "*" only if it has no exceptions and the editor accepts the
        // wildcard; otherwise it is first expanded into explicit ids.
        if (allSelected && (!deselected.isEmpty() || requiresExplicitSelection())) {
            saving = true;
            status = translated("screen.mvce.challenges.selection.preparing");
            rebuildWidgets();
            collectSelectedIds(0, new LinkedHashSet<>());
            return;
        }
        saveCurrentSelection();
    }

    /**
     * Expands the wildcard into every catalog id except the exceptions, then saves. With the cache
     * this happens at once; otherwise it pages through the server the same way as the catalog
     * load.
     */
    private void collectSelectedIds(int requestedPage, Set<String> result) {
        if (catalogMetadata != null) {
            for (Map<String, JsonElement> entry : catalogEntries) {
                String id = string(entry.get("id"));
                if (!id.isBlank() && !deselected.contains(id)) result.add(id);
            }
            // From here the selection is explicit and wildcard mode is over.
            selected.clear();
            selected.addAll(result);
            deselected.clear();
            allSelected = false;
            saving = false;
            status = "";
            saveCurrentSelection();
            return;
        }
        boolean requested = MccUiClient.requestDataPage(
                setting.effectiveDataSourceId(), module.id(), setting.key(), "", requestedPage,
                DATA_PAGE_SIZE,
                response -> {
                    if (abandoned) return;
                    // The server total updates totalEntries so that counts stay right after
                    // expansion.
                    totalEntries = response.total();
                    for (Map<String, JsonElement> entry : response.entries()) {
                        String id = string(entry.get("id"));
                        if (!id.isBlank() && !deselected.contains(id)) result.add(id);
                    }
                    int loaded = response.page() * response.pageSize() + response.entries().size();
                    if (!response.entries().isEmpty() && loaded < response.total()) {
                        collectSelectedIds(response.page() + 1, result);
                        return;
                    }
                    selected.clear();
                    selected.addAll(result);
                    deselected.clear();
                    allSelected = false;
                    saving = false;
                    status = "";
                    saveCurrentSelection();
                },
                error -> {
                    if (abandoned) return;
                    // On failure the wildcard and exceptions stay as they were, and only the
                    // status explains the error.
                    saving = false;
                    status = error != null && !error.isBlank()
                            ? error : translated("screen.mvce.challenges.selection.load_failed");
                    rebuildWidgets();
                });
        if (!requested) {
            saving = false;
            status = MccUiClient.status().isBlank()
                    ? translated("screen.mvce.challenges.selection.load_failed")
                    : MccUiClient.status();
            rebuildWidgets();
        }
    }

    /**
     * Writes "*" for the wildcard, the comma-joined stored ids for multiple selection, or only the
     * first id for single selection.
     */
    private void saveCurrentSelection() {
        if (!validSelection()) {
            status = translated("screen.mvce.challenges.selection.required");
            rebuildWidgets();
            return;
        }
        String value;
        if (allSelected) {
            value = "*";
        } else {
            List<String> values = selected.stream().map(this::storedId).toList();
            value = setting.multipleSelection()
                    ? String.join(",", values)
                    : values.stream().findFirst().orElse("");
        }
        // onSave runs before the screen is marked abandoned and the parent is shown.
        onSave.accept(new JsonPrimitive(value));
        abandoned = true;
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        // Marks the screen abandoned so pending load or save callbacks stop changing it.
        abandoned = true;
        super.onClose();
    }

    // Legacy values are stored as upper-case paths without a namespace.
    private String storedId(String id) {
        // Example: minecraft:ender_dragon is written as ENDER_DRAGON.
        if (!legacyFormat) return id;
        int separator = id.indexOf(':');
        String path = separator >= 0 ? id.substring(separator + 1) : id;
        return path.toUpperCase(Locale.ROOT);
    }

    private int lastPage() {
        // Based on the page's total, which for the cache is the filtered count. Example: total 25
        // at size 12 gives 2.
        return data == null ? 0 : Math.max(0, (data.total() - 1) / Math.max(1, data.pageSize()));
    }

    @Override
    public void tick() {
        // Example: the responder sets 6; the reload runs on the sixth tick after the last
        // keystroke, and each keystroke restarts the count.
        if (searchDelay < 0) return;
        if (--searchDelay > 0) return;
        searchDelay = -1;
        data = null;
        loadFailed = false;
        requestPage();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int contentWidth = selectionContentWidth();
        int contentX = (width - contentWidth) / 2;
        int footerSpace = stackedSelectionActions(contentWidth)
                ? STACKED_FOOTER_SPACE : FOOTER_SPACE;
        // Only scrolls over the list panel page; scrolling down (negative) goes forward, and at
        // either end the event passes to the parent.
        boolean overEntryList = mouseX >= contentX && mouseX < contentX + contentWidth
                && mouseY >= listTop() && mouseY < height - footerSpace;
        if (scrollY != 0 && overEntryList && changePage(scrollY < 0 ? 1 : -1)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void rebuildPreservingSearchFocus() {
        // Remembers focus before the widgets are cleared, for init to restore.
        focusSearchAfterRebuild = searchBox != null && searchBox.isFocused();
        rebuildWidgets();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xFF090B12);
        int contentWidth = selectionContentWidth();
        int x = (width - contentWidth) / 2;
        int footerSpace = stackedSelectionActions(contentWidth)
                ? STACKED_FOOTER_SPACE : FOOTER_SPACE;
        // A faint border one pixel outside the panel, then the darker list panel over the same
        // area.
        graphics.fill(x - 1, listTop() - 5, x + contentWidth + 1,
                height - footerSpace + 6, 0x29FFFFFF);
        graphics.fill(x, listTop() - 4, x + contentWidth,
                height - footerSpace + 5, 0xB8161A28);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The empty message and the status share a position, so a status line can overlay it.
        if (data != null && data.entries().isEmpty()) {
            graphics.centeredText(font, Component.translatable("screen.mvce.challenges.selection.empty"),
                    width / 2, listTop() + 12, 0xFFAEB6C9);
        }
        int selectedCount = selectedCount();
        // "All" appears only for the wildcard without exceptions; otherwise a count, using the
        // singular text for exactly one.
        String selectedText = allSelected && deselected.isEmpty()
                ? translated("screen.mvce.challenges.selection.all")
                : translated(selectedCount == 1
                ? "screen.mvce.challenges.selection.count.one"
                : "screen.mvce.challenges.selection.count", selectedCount);
        int contentWidth = selectionContentWidth();
        graphics.centeredText(font, Component.translatable(
                "screen.mvce.challenges.selection.page",
                selectedText, page + 1, lastPage() + 1),
                width / 2, pagerY(contentWidth) + 3, 0xFFAEB6C9);
        if (!status.isBlank()) {
            graphics.centeredText(font, Component.literal(status), width / 2, listTop() + 12, 0xFFAEB6C9);
        }
    }

    @Override
    protected Component pageDescription() {
        return Component.literal(module.name() + " \u00b7 " + editorDescription(setting.effectiveEditor()));
    }

    /**
     * Maps the editor type to a label for the page description; unknown types get a generic edit
     * label.
     */
    private static String editorDescription(String editor) {
        return switch (editor) {
            case "ITEM_SINGLE", "ITEM_SET" -> translated("screen.mvce.challenges.selection.items");
            case "MOB_SINGLE", "MOB_SET" -> translated("screen.mvce.challenges.selection.mobs");
            case "EFFECT_SINGLE", "EFFECT_SET" -> translated("screen.mvce.challenges.selection.effects");
            case "ADVANCEMENT_SINGLE", "ADVANCEMENT_SET" -> translated("screen.mvce.challenges.selection.advancements");
            case "BIOME_SINGLE" -> translated("screen.mvce.challenges.selection.biome");
            case "STRUCTURE_SET" -> translated("screen.mvce.challenges.selection.structures");
            case "TEAM_SINGLE", "TEAM_SET" -> translated("screen.mvce.challenges.selection.teams");
            case "PUNISHMENT_PROFILE" -> translated("screen.mvce.challenges.selection.punishments");
            case "MAB_WAVE_CONFIGURATION" -> translated("screen.mvce.challenges.selection.mab_waves");
            default -> translated("screen.mvce.challenges.selection.edit");
        };
    }

    private int selectedCount() {
        if (!allSelected) return selected.size();
        // Example: total 50 with 3 exceptions gives 47; with an unknown total, the explicit set
        // size is the fallback.
        return totalEntries < 0 ? Math.max(0, selected.size()) : Math.max(0, totalEntries - deselected.size());
    }

    private boolean stackedSelectionActions(int contentWidth) {
        return setting.multipleSelection() && contentWidth < STACKED_ACTIONS_WIDTH;
    }

    private int selectionContentWidth() {
        // Content is at most 820 pixels wide and keeps a 12-pixel margin on each side.
        return Math.min(820, width - 24);
    }

    /**
     * Example: width 600 gives 3 columns; below 350 there is one.
     */
    private int selectionColumns(int contentWidth) {
        if (contentWidth >= 720) return 4;
        if (contentWidth >= 520) return 3;
        if (contentWidth >= 350) return 2;
        return 1;
    }

    private boolean isMobSelection() {
        return "MOB_SINGLE".equals(setting.effectiveEditor())
                || "MOB_SET".equals(setting.effectiveEditor());
    }

    /**
     * Must count the same rows as addCatalogFilters. Example: 5 options at width 400 take 2 rows,
     * so the list starts at 73 + 50 = 123.
     */
    private int listTop() {
        int contentWidth = selectionContentWidth();
        int rows = 0;
        for (SelectionFilterGroup group : filterGroups) {
            int perRow = filterOptionsPerRow(contentWidth, group.options().size());
            rows += (group.options().size() + perRow - 1) / perRow;
        }
        return LIST_TOP + rows * 25;
    }

    private int filterOptionsPerRow(int contentWidth, int optionCount) {
        // At least one button per row, at most one per 92 pixels of width, and never more than the
        // options.
        return Math.max(1, Math.min(optionCount, Math.max(1, contentWidth / 92)));
    }

    private int pagerY(int contentWidth) {
        // The pager sits higher when the action buttons are stacked.
        return height - (stackedSelectionActions(contentWidth) ? 79 : 55);
    }

    private static String translated(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }

    private void applyServerSelection(MccUiModels.DataPage response) {
        // Runs at most once, and only when nothing was stored, the player has not edited, and the
        // server sent selected ids.
        if (serverSelectionApplied || selectionTouched || response.selectedIds().isEmpty()) return;
        selected.clear();
        for (String id : response.selectedIds()) {
            String normalized = normalizeStoredId(id, setting.effectiveDataSourceId());
            if (!normalized.isBlank()) selected.add(normalized);
        }
        allSelected = false;
        deselected.clear();
        // Server ids are namespaced, so saving keeps them in that form.
        legacyFormat = false;
        serverSelectionApplied = true;
    }

    /**
     * Only MOB_SET requires explicit ids; for it the wildcard is always expanded and an empty
     * selection blocks saving.
     */
    private boolean requiresExplicitSelection() {
        return "MOB_SET".equals(setting.effectiveEditor());
    }

    private boolean validSelection() {
        return !requiresExplicitSelection() || hasSelection();
    }

    /**
     * "GUI" counts as legacy. Blank or "*" counts as legacy only for the items, mobs and effects
     * sources. Otherwise a value is legacy when no token has a namespace: "ZOMBIE,SKELETON" is,
     * "minecraft:zombie" is not.
     */
    private static boolean usesLegacyNames(String raw, String source) {
        if (raw.equalsIgnoreCase("GUI")) return true;
        if (raw.isBlank() || raw.equals("*")) {
            return source.equals("mcc:items") || source.equals("mcc:mobs") || source.equals("mcc:effects");
        }
        for (String token : raw.split(",")) {
            if (token.contains(":")) return false;
        }
        return true;
    }

    /**
     * Examples: "ZOMBIE" becomes minecraft:zombie, "Minecraft:Pig" becomes minecraft:pig, and for
     * mcc:teams "7" becomes mcc:team/7.
     */
    private static String normalizeStoredId(String token, String source) {
        if (token.isBlank() || token.contains(":")) return token.toLowerCase(Locale.ROOT);
        if (source.equals("mcc:teams") && token.chars().allMatch(Character::isDigit)) {
            return "mcc:team/" + token;
        }
        return "minecraft:" + token.toLowerCase(Locale.ROOT);
    }

    private static String string(JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean booleanValue(JsonElement value) {
        try {
            // Any runtime exception from the conversion counts as false.
            return value != null && value.isJsonPrimitive() && value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String entryDisplayName(Map<String, JsonElement> entry, String id) {
        String translationKey = string(entry.get("translationKey"));
        // The translation is used only if it resolves to something other than its own key.
        if (!translationKey.isBlank()) {
            String translated = Component.translatable(translationKey).getString();
            if (!translated.equals(translationKey)) return translated;
        }
        return displayName(string(entry.get("name")), id);
    }

    /**
     * Drops the namespace, turns underscores and slashes into spaces and capitalises the first
     * letter. Example: minecraft:ender_dragon becomes "Ender dragon". If nothing is left, the id
     * is returned.
     */
    private static String displayName(String raw, String id) {
        String value = raw == null || raw.isBlank() ? id : raw;
        int separator = value.indexOf(':');
        if (separator >= 0) value = value.substring(separator + 1);
        value = value.replace('_', ' ').replace('/', ' ').strip().toLowerCase(Locale.ROOT);
        if (value.isBlank()) return id;
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Returns null for an entry without an id. Member ids are lower-cased so
     * matchesSelectedFilters can compare them with lower-cased entry ids.
     */
    private static SelectionFilterOption mobPresetOption(Map<String, JsonElement> entry) {
        String id = string(entry.get("id"));
        if (id.isBlank()) return null;
        String name = displayName(string(entry.get("name")), id);
        String icon = string(entry.get("icon"));
        Set<String> mobIds = new LinkedHashSet<>();
        JsonElement ids = entry.get("mobIds");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement mobId : ids.getAsJsonArray()) {
                if (mobId.isJsonPrimitive()) mobIds.add(mobId.getAsString().toLowerCase(Locale.ROOT));
            }
        }
        return new SelectionFilterOption(id, name, icon, Set.copyOf(mobIds));
    }

    private static ItemStack filterIcon(SelectionFilterOption option) {
        // An icon that parses and names a registered item is used; otherwise built-in preset ids
        // get fixed items and everything else a compass.
        Identifier identifier = Identifier.tryParse(option.icon());
        if (identifier != null) {
            ItemStack icon = BuiltInRegistries.ITEM.getOptional(identifier)
                    .map(Item::getDefaultInstance).orElse(ItemStack.EMPTY);
            if (!icon.isEmpty()) return icon;
        }
        return switch (option.id()) {
            case "builtin:hostile" -> Items.IRON_SWORD.getDefaultInstance();
            case "builtin:neutral" -> Items.HONEYCOMB.getDefaultInstance();
            case "builtin:boss" -> Items.NETHER_STAR.getDefaultInstance();
            case "builtin:mace-suitable" -> Items.MACE.getDefaultInstance();
            default -> Items.COMPASS.getDefaultInstance();
        };
    }

    /**
     * The key identifies the group in selectedFilters. The field picks the matching rule:
     * "$members", "$boolean", "$selected", or the name of an entry field.
     */
    private record SelectionFilterGroup(
            String key, String field, int accent, List<SelectionFilterOption> options
    ) {}

    /**
     * memberIds is filled only for preset options; other options pass an empty set.
     */
    private record SelectionFilterOption(
            String id,
            String name,
            String icon,
            Set<String> memberIds
    ) {}
}
