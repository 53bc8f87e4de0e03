/*
 * Shows the map-data folders of one of two optional storages as a paged, searchable list and
 * deletes a chosen folder after a confirmation dialog. Each init reads the selected storage, sorts
 * the result into allMapEntries, narrows it by the search query into mapEntries, and then builds
 * tabs, search box, the rows of the current page, pagination and Back. Tab changes, page changes,
 * search edits and deletion results all go through rebuildWidgets; search edits are only marked
 * dirty and are rebuilt on the next tick. Deletion runs on a worker thread, and while it runs the
 * deleting flag disables every widget and keeps the screen open.
 */
package com.calmevia.vanilla_client_enhancements.features.mapdata;

import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Widgets are thrown away on every rebuild, so all state that must survive a rebuild (query, page,
 * tab, status, deleting) lives in these fields.
 */
final class MapDataScreen extends MvceScreen {
    private static final Logger LOGGER = LoggerFactory.getLogger(MapDataScreen.class);

    private static final int SEARCH_WIDTH = 200;
    private static final int SEARCH_HEIGHT = 20;
    private static final int TABS_TOP = 38;
    private static final int TABS_HEIGHT = 22;
    private static final int SEARCH_TOP = 64;
    private static final int LIST_TOP = 90;
    private static final int ENTRY_HEIGHT = 34;
    /**
     * Each row is the 34 px entry plus a 4 px gap, so row n starts at LIST_TOP + n * 38.
     */
    private static final int ROW_HEIGHT = ENTRY_HEIGHT + 4;
    /**
     * Space kept below the list for the page label at height - 65, the pagination row at height -
     * 52 and Back at height - 28.
     */
    private static final int FOOTER_HEIGHT = 72;

    private static final Identifier XAERO_TAB_ICON =
            Identifier.fromNamespaceAndPath("mvce", "tab/xaero");

    private static final Identifier DISTANT_HORIZONS_TAB_ICON =
            Identifier.fromNamespaceAndPath(
                    "mvce", "tab/distant_horizons");

    /**
     * Either may be null, but the constructor rejects the case where both are, so at least one tab
     * always exists.
     */
    private final @Nullable XaeroMapStorage xaeroStorage;
    private final @Nullable DistantHorizonsStorage distantHorizonsStorage;

    /** All entries of the selected source, before the search filter. */
    private List<MapDataEntry> allMapEntries = List.of();

    /**
     * Rows and paging read this filtered view; with an empty query it is the very same list as
     * allMapEntries.
     */
    private List<MapDataEntry> mapEntries = List.of();
    /**
     * Null until the first init; init uses a non-null value to tell a rebuild from the first
     * build.
     */
    private EditBox searchBox;

    /**
     * Busy or result message shown as the page description. A {@code null} field uses the
     * description for the selected source.
     */
    private Component status;

    /**
     * Survives rebuilds and is written back into each new search box.
     */
    private String searchQuery = "";
    /**
     * Zero-based; init clamps it into 0..getLastPage().
     */
    private int page;
    /**
     * Starts at 1 so getLastPage never divides by zero before init has computed the real value.
     */
    private int rowsPerPage = 1;
    /**
     * True from deleteEntry until the completion callback runs on the client thread.
     */
    private boolean deleting;
    /**
     * Set by search edits and consumed by tick, so typing several characters in one tick causes
     * one rebuild.
     */
    private boolean searchDirty;
    private DataTab selectedTab;

    /**
     * Opens the Map Data browser with the available storages.
     *
     * @param parent screen returned to when this screen closes
     * @param xaeroStorage non-null only when Xaero's World Map is installed
     * @param distantHorizonsStorage non-null only when Distant Horizons is installed
     */
    MapDataScreen(
            Screen parent,
            @Nullable XaeroMapStorage xaeroStorage,
            @Nullable DistantHorizonsStorage distantHorizonsStorage) {
        // The parent and title go to MvceScreen before the storage check below.
        super(parent, Component.translatable("screen.mvce.map_data.title"));

        // Without any storage there would be no tab, and addTabWidgets would divide by a tab count
        // of zero.
        if (xaeroStorage == null && distantHorizonsStorage == null) {
            throw new IllegalArgumentException(
                    "At least one map-data source must be available");
        }

        this.xaeroStorage = xaeroStorage;
        this.distantHorizonsStorage = distantHorizonsStorage;
        // When both storages exist the Xaero tab is selected first.
        this.selectedTab = xaeroStorage != null ? DataTab.XAERO : DataTab.DISTANT_HORIZONS;
    }

    @Override
    protected void init() {
        // Holds the box from the previous init, or null on the first build.
        EditBox previousSearchBox = this.searchBox;
        if (previousSearchBox != null) {
            // Keep the user's query across widget rebuilds.
            this.searchQuery = previousSearchBox.getValue();
        }

        // The folders are read again from disk on every rebuild, including page changes and search
        // ticks, and the filter must run after this read so it sees the fresh list.
        this.refreshEntries();
        this.applySearchFilter();

        int listWidth = this.contentWidth();
        int listX = this.contentX();

        // Icon tabs are mutually exclusive so one source's rows are always the only deletion target.
        addTabWidgets(listX, listWidth);

        addSearchboxWidget(previousSearchBox);

        // Whole rows that fit between the list top and the footer; for a height of 240 this is
        // (240 - 90 - 72) / 38 = 2, and never less than 1.
        this.rowsPerPage = Math.max(1, (this.height - LIST_TOP - FOOTER_HEIGHT) / ROW_HEIGHT);
        int lastPage = this.getLastPage();
        // Clamping pulls the page back when a deletion, a read failure or a narrower filter has
        // left fewer pages than before.
        this.page = Math.clamp(this.page, 0, lastPage);

        // With 5 entries, 2 rows per page and page 2, this shows index 4 only, since lastFolder is
        // min(6, 5) = 5.
        int firstFolder = this.page * this.rowsPerPage;
        int lastFolder = Math.min(firstFolder + this.rowsPerPage, this.mapEntries.size());

        for (int index = firstFolder; index < lastFolder; index++) {
            MapDataEntry entry = this.mapEntries.get(index);
            int row = index - firstFolder;
            Component type = Component.translatable(entry.typeTranslationKey());
            Component details =
                    Component.translatable(
                            "screen.mvce.map_data.entry_details",
                            type,
                            entry.detailsName());
            // The click passes the tab that was selected when the row was built, together with the
            // entry, to the confirmation; rows are disabled while a deletion runs.
            this.addButtonWidget(
                    MvceWidgets.listEntry(
                            listX,
                            LIST_TOP + row * ROW_HEIGHT,
                            listWidth,
                            ENTRY_HEIGHT,
                            this.font,
                            Component.literal(entry.displayName()),
                            details,
                            Component.translatable(
                                    "screen.mvce.map_data.entry_narration",
                                    Component.literal(entry.displayName()),
                                    details),
                            () -> this.confirmReset(this.selectedTab, entry)),
                    !this.deleting);
        }

        // Previous and Next sit side by side around the horizontal centre with a 10 px gap between
        // them.
        int paginationY = this.height - 52;
        this.addButtonWidget(
                MvceWidgets.button(
                        this.width / 2 - 105,
                        paginationY,
                        100,
                        20,
                        this.font,
                        Component.translatable("screen.mvce.map_data.previous"),
                        () -> this.changePage(-1)),
                !this.deleting && this.page > 0);
        // Disabled on the last page, so changePage never moves past it from this button.
        this.addButtonWidget(
                MvceWidgets.button(
                        this.width / 2 + 5,
                        paginationY,
                        100,
                        20,
                        this.font,
                        Component.translatable("screen.mvce.map_data.next"),
                        () -> this.changePage(1)),
                !this.deleting && this.page < lastPage);
        // Back goes through onClose and so shares its guard against closing during a deletion.
        this.addButtonWidget(
                MvceWidgets.button(
                        this.width / 2 - 50,
                        this.height - 28,
                        100,
                        20,
                        this.font,
                        CommonComponents.GUI_BACK,
                        this::onClose),
                !this.deleting);
    }

    /**
     * Creates one icon tab per available storage. At least one storage is always present, so the
     * tab count is never zero.
     */
    private void addTabWidgets(int listX, int listWidth) {
        // The bar is only drawn and takes no input; the clickable tabs are added on top of it.
        this.addRenderableOnly(MvceWidgets.tabBar(listX, TABS_TOP, listWidth, TABS_HEIGHT));

        int tabY = TABS_TOP + 2;
        int tabHeight = TABS_HEIGHT - 4;
        int innerWidth = listWidth - 4;
        // Always 1 or 2, because the constructor rejects the case with no storage.
        int tabCount = (this.xaeroStorage != null ? 1 : 0)
                + (this.distantHorizonsStorage != null ? 1 : 0);
        // Tabs share the bar's inner width, minus a 2 px gap between tabs; with listWidth 300 and
        // two tabs this is (296 - 2) / 2 = 147 px each.
        int availableTabWidth = innerWidth - (tabCount - 1) * 2;
        int tabWidth = availableTabWidth / tabCount;
        int tabX = listX + 2;

        if (this.xaeroStorage != null) {
            MvceButton xaeroTab =
                    MvceWidgets.iconTab(
                            tabX,
                            tabY,
                            tabWidth,
                            tabHeight,
                            this.font,
                            Component.translatable("screen.mvce.map_data.tab.xaero"),
                            XAERO_TAB_ICON,
                            () -> this.selectedTab == DataTab.XAERO,
                            () -> this.selectTab(DataTab.XAERO));
            // Tabs cannot switch sources during a deletion; selectTab checks the same flag.
            xaeroTab.active = !this.deleting;
            this.addRenderableWidget(xaeroTab);
            tabX += tabWidth + 2;
        }

        if (this.distantHorizonsStorage != null) {
            // Width is taken from the space left, so the right edge always lands at listX +
            // listWidth - 2; with listWidth 301 integer division gives Xaero 147 px and this tab
            // 148 px, and as the only tab it spans listWidth - 4.
            int distantHorizonsTabWidth = listX + listWidth - 2 - tabX;
            MvceButton distantHorizonsTab =
                    MvceWidgets.iconTab(
                            tabX,
                            tabY,
                            distantHorizonsTabWidth,
                            tabHeight,
                            this.font,
                            Component.translatable(
                                    "screen.mvce.map_data.tab.distant_horizons"),
                            DISTANT_HORIZONS_TAB_ICON,
                            () -> this.selectedTab == DataTab.DISTANT_HORIZONS,
                            () -> this.selectTab(DataTab.DISTANT_HORIZONS));
            distantHorizonsTab.active = !this.deleting;
            this.addRenderableWidget(distantHorizonsTab);
        }
    }

    private void addSearchboxWidget(EditBox previousSearchBox) {
        // Narrow screens shrink the box to keep a 20 px margin on each side.
        int searchWidth = Math.min(SEARCH_WIDTH, this.width - 40);

        this.searchBox = new EditBox(
                this.font,
                (this.width - searchWidth) / 2,
                SEARCH_TOP,
                searchWidth,
                SEARCH_HEIGHT,
                previousSearchBox,
                Component.translatable(this.searchTranslationKey()));
        this.searchBox.setMaxLength(128);
        // The value is set before the responder is attached, so restoring the query does not call
        // onSearchChanged, which would reset the page and mark another rebuild.
        this.searchBox.setValue(this.searchQuery);
        this.searchBox.setResponder(this::onSearchChanged);
        this.searchBox.setHint(
                Component.translatable("gui.selectWorld.search").setStyle(EditBox.SEARCH_HINT_STYLE));
        this.searchBox.setTextColor(0xFFF7F8FC);
        this.searchBox.setTextColorUneditable(0xFF737D94);
        // During a deletion the box is both inactive and read-only, so the query cannot change the
        // list under the running delete.
        this.searchBox.active = !this.deleting;
        this.searchBox.setEditable(!this.deleting);
        this.addRenderableWidget(this.searchBox);
    }

    @Override
    protected void setInitialFocus() {
        // Focus goes to the search box only when it is active, so nothing takes focus during a
        // deletion.
        if (this.searchBox != null && this.searchBox.active) {
            this.setInitialFocus(this.searchBox);
        }
    }

    @Override
    public void tick() {
        // Coalesce search edits into one rebuild per tick.
        if (!this.searchDirty) return;
        // The flag is cleared before rebuilding so the next tick does nothing unless the user
        // types again.
        this.searchDirty = false;
        this.rebuildWidgets();
    }

    /**
     * Sets the enabled state before registering the button, for the row, pagination and Back
     * buttons built in init.
     */
    private void addButtonWidget(AbstractButton button, boolean active) {
        button.active = active;
        this.addRenderableWidget(button);
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The screen is drawn first, so the empty and page texts are laid over it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // No text shows while deleting, because the status line already reports progress;
        // otherwise it tells an empty source apart from a search that matched nothing.
        if (this.mapEntries.isEmpty() && !this.deleting) {
            Component emptyMessage =
                    this.allMapEntries.isEmpty()
                            ? Component.translatable(this.emptyTranslationKey())
                            : Component.translatable(this.emptySearchTranslationKey());
            graphics.centeredText(this.font, emptyMessage, this.width / 2, LIST_TOP + 10, 0xFFAEB6C9);
        }

        // Shown as one-based; with no entries getLastPage is 0, so the label reads page 1 of 1.
        graphics.centeredText(
                this.font,
                Component.translatable(
                        "screen.mvce.map_data.page", this.page + 1, this.getLastPage() + 1),
                this.width / 2,
                this.height - 65,
                0xFFAEB6C9);
    }

    @Override
    protected Component pageDescription() {
        // A busy, result or read-failure status replaces the source description until a tab change
        // clears it.
        return this.status != null
                ? this.status
                : Component.translatable(
                        this.descriptionTranslationKey(), this.selectedRelativePath());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // A running deletion cannot be cancelled, so the screen stays open until it finishes.
        return !this.deleting;
    }

    @Override
    public void onClose() {
        // Keep Esc and the Back button on the same guard.
        if (!this.deleting) {
            super.onClose();
        }
    }

    /**
     * The buttons are disabled at the ends, and init clamps the page again in any case.
     */
    private void changePage(int offset) {
        this.page += offset;
        this.rebuildWidgets();
    }

    private void selectTab(DataTab tab) {
        // Ignored during a deletion, for the tab already shown and for a source with no storage.
        if (this.deleting || this.selectedTab == tab) return;
        if (tab == DataTab.XAERO && this.xaeroStorage == null) return;
        if (tab == DataTab.DISTANT_HORIZONS && this.distantHorizonsStorage == null) return;

        this.selectedTab = tab;
        // The query is kept while the page and status are reset for the new source.
        this.page = 0;
        this.status = null; // Results of the previous tab are not carried over.
        // The rebuild below already applies any pending query, so a tick rebuild would be
        // redundant.
        this.searchDirty = false;
        this.rebuildWidgets();
    }

    /**
     * Called on each edit; it only records the query and jumps to the first page, leaving the
     * rebuild to tick.
     */
    private void onSearchChanged(String query) {
        this.searchQuery = query;
        this.page = 0;
        this.searchDirty = true;
    }

    private void applySearchFilter() {
        // Leading and trailing spaces are ignored and matching is case-insensitive; a blank query
        // shows every entry.
        String query = this.searchQuery.strip().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            this.mapEntries = this.allMapEntries;
            return;
        }

        this.mapEntries =
                this.allMapEntries.stream()
                        .filter(
                                entry -> {
                                    String type = // Also include localized category text in search.
                                            Component.translatable(entry.typeTranslationKey())
                                                    .getString();
                                    // An entry matches when the query is a substring of the
                                    // display name, the raw on-disk folder name or the translated
                                    // type label, so URL-encoded names can be found by either
                                    // spelling.
                                    return entry.displayName()
                                                    .toLowerCase(Locale.ROOT)
                                                    .contains(query)
                                            || entry.folderName()
                                                    .toLowerCase(Locale.ROOT)
                                                    .contains(query)
                                            || type.toLowerCase(Locale.ROOT)
                                                    .contains(query);
                                })
                        .toList();
    }

    /**
     * The dialog text depends on the source: the Xaero message names the entry and its type, the
     * Distant Horizons one only the entry.
     */
    private void confirmReset(DataTab sourceTab, MapDataEntry entry) {
        Component type = Component.translatable(entry.typeTranslationKey());
        Component confirmTitle;
        Component confirmMessage;
        if (sourceTab == DataTab.XAERO) {
            confirmTitle = Component.translatable("screen.mvce.map_data.xaero.confirm_title");
            confirmMessage =
                    Component.translatable(
                            "screen.mvce.map_data.xaero.confirm_message",
                            entry.displayName(),
                            type);
        } else {
            confirmTitle =
                    Component.translatable("screen.mvce.map_data.distant_horizons.confirm_title");
            confirmMessage =
                    Component.translatable(
                            "screen.mvce.map_data.distant_horizons.confirm_message",
                            entry.displayName());
        }

        // The dialog replaces this screen; its callback first shows this screen again and only
        // then starts the delete, so Cancel just returns to the list.
        this.minecraft.setScreenAndShow(
                new ConfirmScreen(
                        confirmed -> {
                            this.minecraft.setScreenAndShow(this);
                            if (confirmed) this.deleteEntry(sourceTab, entry);
                        },
                        confirmTitle,
                        confirmMessage,
                        Component.translatable("screen.mvce.map_data.confirm_delete"),
                        CommonComponents.GUI_CANCEL));
    }

    /**
     * The flag, busy status and rebuild happen before the worker starts, so every widget is
     * disabled and Esc is blocked before any file is touched.
     */
    private void deleteEntry(DataTab sourceTab, MapDataEntry entry) {
        this.deleting = true;
        this.status =
                Component.translatable(
                        deletingTranslationKey(sourceTab), entry.displayName());
        this.rebuildWidgets();

        // Keep all menu and widget access outside the worker thread.
        CompletableFuture.runAsync(
                        () -> {
                            try {
                                // The Xaero storage is used only for a Xaero row; any other case
                                // goes to the Distant Horizons storage, and an IOException is
                                // raised when that storage is missing.
                                if (sourceTab == DataTab.XAERO
                                        && this.xaeroStorage != null) {
                                    this.xaeroStorage.deleteWorldFolder(entry.folder());
                                } else if (this.distantHorizonsStorage != null) {
                                    this.distantHorizonsStorage.deleteServerFolder(entry.folder());
                                } else {
                                    throw new IOException(
                                            "Distant Horizons is not installed");
                                }
                            } catch (IOException error) {
                                // A Runnable cannot throw a checked exception, so the failure is
                                // wrapped and reaches whenComplete as the error argument.
                                throw new CompletionException(error);
                            }
                        })
                .whenComplete(
                        (ignored, error) ->
                                this.minecraft.execute(
                                        () -> {
                                            // Cleared on success and failure alike, so the screen
                                            // never stays locked after the worker ends.
                                            this.deleting = false;
                                            if (error == null) {
                                                this.status =
                                                        Component.translatable(
                                                                deletedTranslationKey(sourceTab),
                                                                entry.displayName());
                                            } else {
                                                this.status =
                                                        Component.translatable(
                                                                deleteFailedTranslationKey(
                                                                        sourceTab),
                                                                entry.displayName());
                                                // The logged throwable is the CompletionException,
                                                // which carries the original IOException as its
                                                // cause.
                                                LOGGER.error(
                                                        "Could not delete {} map data for {}",
                                                        sourceTab,
                                                        entry.folder(),
                                                        error);
                                            }
                                            // The rebuild reads the folders again, so a deleted
                                            // entry disappears and the page is clamped if it
                                            // became empty.
                                            this.rebuildWidgets();
                                        }));
    }

    /**
     * A successful read leaves status alone, so a delete result stays visible across later
     * rebuilds until the tab changes.
     */
    private void refreshEntries() {
        try {
            if (this.selectedTab == DataTab.XAERO && this.xaeroStorage != null) {
                this.allMapEntries =
                        this.xaeroStorage.getWorldFolders().stream()
                                .map(XaeroMapEntry::from)
                                .map(MapDataEntry.class::cast)
                                .toList();
            } else if (this.distantHorizonsStorage != null) {
                this.allMapEntries =
                        this.distantHorizonsStorage.getServerFolders().stream()
                                .map(DistantHorizonsEntry::from)
                                .map(MapDataEntry.class::cast)
                                .toList();
            } else {
                this.allMapEntries = List.of();
            }

            // Sorted by display name ignoring case, with the folder name breaking ties, so two
            // entries both shown as "alpha" keep a stable order by their raw names.
            this.allMapEntries =
                    this.allMapEntries.stream()
                            .sorted(
                                    Comparator.comparing(
                                                    MapDataEntry::displayName,
                                                    String.CASE_INSENSITIVE_ORDER)
                                            .thenComparing(
                                                    MapDataEntry::folderName,
                                                    String.CASE_INSENSITIVE_ORDER))
                            .toList();
        } catch (IOException error) {
            // The list is emptied so no stale rows stay clickable, and the status line reports the
            // read failure.
            this.allMapEntries = List.of();
            this.status = Component.translatable(this.readFailedTranslationKey());
            LOGGER.error(
                    "Could not list {} map-data folders",
                    this.selectedTab,
                    error);
        }
    }

    /**
     * These keys follow selectedTab, while the deletion keys below take the tab passed with the
     * deleted entry.
     */
    private String descriptionTranslationKey() {
        return this.selectedTab == DataTab.XAERO
                ? "screen.mvce.map_data.xaero.description"
                : "screen.mvce.map_data.distant_horizons.description";
    }

    private String selectedRelativePath() {
        return this.selectedTab == DataTab.XAERO
                ? XaeroMapStorage.WORLDMAPS_RELATIVE_PATH
                : DistantHorizonsStorage.DIRECTORY_NAME;
    }

    private String searchTranslationKey() {
        return this.selectedTab == DataTab.XAERO
                ? "screen.mvce.map_data.xaero.search"
                : "screen.mvce.map_data.distant_horizons.search";
    }

    private String emptyTranslationKey() {
        return this.selectedTab == DataTab.XAERO
                ? "screen.mvce.map_data.xaero.empty"
                : "screen.mvce.map_data.distant_horizons.empty";
    }

    private String emptySearchTranslationKey() {
        return this.selectedTab == DataTab.XAERO
                ? "screen.mvce.map_data.xaero.empty_search"
                : "screen.mvce.map_data.distant_horizons.empty_search";
    }

    private String readFailedTranslationKey() {
        return this.selectedTab == DataTab.XAERO
                ? "screen.mvce.map_data.xaero.read_failed"
                : "screen.mvce.map_data.distant_horizons.read_failed";
    }

    private static String deletingTranslationKey(DataTab tab) {
        return tab == DataTab.XAERO
                ? "screen.mvce.map_data.xaero.deleting"
                : "screen.mvce.map_data.distant_horizons.deleting";
    }

    private static String deletedTranslationKey(DataTab tab) {
        return tab == DataTab.XAERO
                ? "screen.mvce.map_data.xaero.deleted"
                : "screen.mvce.map_data.distant_horizons.deleted";
    }

    private static String deleteFailedTranslationKey(DataTab tab) {
        return tab == DataTab.XAERO
                ? "screen.mvce.map_data.xaero.delete_failed"
                : "screen.mvce.map_data.distant_horizons.delete_failed";
    }

    /**
     * Java integer division truncates toward zero, so 0 entries give (0 - 1) / 2 = 0; 5 entries at
     * 2 rows give 4 / 2 = 2, meaning pages 0 to 2.
     */
    private int getLastPage() {
        return Math.max(0, (this.mapEntries.size() - 1) / this.rowsPerPage);
    }

    /**
     * The constant names also appear in the log messages for listing and deletion failures.
     */
    private enum DataTab {
        XAERO,
        DISTANT_HORIZONS
    }
}
