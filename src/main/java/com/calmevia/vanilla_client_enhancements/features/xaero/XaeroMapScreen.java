/*
 * Lists per-world map folders from the storage object, filters them by a search query, splits them
 * into pages of buttons, and deletes a chosen folder after a confirmation screen. Each state
 * change (page turn, search edit, start or end of a delete) goes through rebuildWidgets, which
 * runs init again. Init re-reads the folder list, reapplies the filter, clamps the page and
 * recreates every widget from the fields. Search edits only set a dirty flag that tick consumes.
 * Deletion runs off the client thread, and its result is posted back with minecraft.execute; until
 * then the deleting flag disables the widgets and blocks closing.
 */
package com.calmevia.vanilla_client_enhancements.features.xaero;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class XaeroMapScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(XaeroMapScreen.class);
    private static final int SEARCH_WIDTH = 200;
    private static final int SEARCH_HEIGHT = 20;
    private static final int SEARCH_TOP = 38;
    private static final int LIST_TOP = 64;
    private static final int ENTRY_HEIGHT = 34;
    /**
     * Rows are spaced 38 pixels apart while each entry button is 34 tall, which leaves a 4-pixel
     * gap between entries.
     */
    private static final int ROW_HEIGHT = 38;
    /**
     * Space kept free at the bottom for the page label, the pagination buttons and the back
     * button.
     */
    private static final int FOOTER_HEIGHT = 80;

    private final Screen parent;
    private final XaeroMapStorage storage;
    /**
     * Full sorted list from the last init; mapEntries holds the filtered subset that is actually
     * shown.
     */
    private List<XaeroMapEntry> allMapEntries = List.of();
    private List<XaeroMapEntry> mapEntries = List.of();
    private EditBox searchBox;
    /**
     * While null, the render shows the description line instead; once set, it stays until another
     * status replaces it.
     */
    private Component status;
    private String searchQuery = "";
    private int page;
    private int rowsPerPage = 1;
    private boolean deleting;
    /**
     * Set by the search responder and consumed in tick, so typing does not rebuild the screen
     * inside the key handler.
     */
    private boolean searchDirty;

    XaeroMapScreen(Screen parent, XaeroMapStorage storage) {
        super(Component.translatable("screen.mvce.xaero.title"));
        this.parent = parent;
        this.storage = storage;
    }

    @Override
    protected void init() {
        // Init runs again on every rebuild, so the old box's text is saved into searchQuery and
        // the box is handed to the new one.
        EditBox previousSearchBox = searchBox;
        if (previousSearchBox != null) {
            searchQuery = previousSearchBox.getValue();
        }

        try {
            // Sorted case-insensitively by display name, then by folder name, so entries with
            // equal display names still keep a fixed order.
            allMapEntries = storage.getWorldFolders().stream()
                    .map(XaeroMapEntry::from)
                    .sorted(Comparator.comparing(XaeroMapEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                            .thenComparing(XaeroMapEntry::folderName, String.CASE_INSENSITIVE_ORDER))
                    .toList();
        } catch (IOException error) {
            // On a read failure the list is empty and the status shows the error, so the render
            // also shows the "empty" message.
            allMapEntries = List.of();
            status = Component.translatable("screen.mvce.xaero.read_failed");
            LOGGER.error("Could not list Xaero world-map folders", error);
        }
        applySearchFilter();
        addSearchboxWidget(previousSearchBox);

        // For example, with a height of 300 this gives (300 - 64 - 80) / 38 = 4 rows; very small
        // windows still get 1 row.
        rowsPerPage = Math.max(1, (height - LIST_TOP - FOOTER_HEIGHT) / ROW_HEIGHT);
        int lastPage = getLastPage();
        // Keeps the page valid after the list shrinks from a delete, a filter or a resize.
        page = Math.clamp(page, 0, lastPage);

        int listWidth = Math.min(360, width - 40);
        int listX = (width - listWidth) / 2;
        // For example, page 2 with 4 rows per page shows indices 8 to 11, capped at the number of
        // entries.
        int firstFolder = page * rowsPerPage;
        int lastFolder = Math.min(firstFolder + rowsPerPage, mapEntries.size());
        for (int index = firstFolder; index < lastFolder; index++) {
            XaeroMapEntry entry = mapEntries.get(index);
            int row = index - firstFolder;
            Component type = Component.translatable(entry.typeTranslationKey());
            Component details = Component.translatable(
                    "screen.mvce.xaero.entry_details",
                    type,
                    entry.folderName()
            );
            addButtonWidget(
                    new XaeroMapEntryButton(
                            listX,
                            LIST_TOP + row * ROW_HEIGHT,
                            listWidth,
                            ENTRY_HEIGHT,
                            font,
                            Component.literal(entry.displayName()),
                            details,
                            () -> confirmReset(entry)
                    ),
                    !deleting
            );
        }

        // Pagination sits 52 pixels above the bottom, below the page label drawn at height - 65.
        int paginationY = height - 52;
        addButtonWidget(
                Button.builder(Component.translatable("screen.mvce.xaero.previous"), pressed -> changePage(-1))
                        .bounds(width / 2 - 105, paginationY, 100, 20)
                        .build(),
                !deleting && page > 0
        );
        addButtonWidget(
                Button.builder(Component.translatable("screen.mvce.xaero.next"), pressed -> changePage(1))
                        .bounds(width / 2 + 5, paginationY, 100, 20)
                        .build(),
                !deleting && page < lastPage
        );
        addButtonWidget(
                Button.builder(CommonComponents.GUI_BACK, pressed -> onClose())
                        .bounds(width / 2 - 50, height - 28, 100, 20)
                        .build(),
                !deleting
        );
    }

    private void addSearchboxWidget(EditBox previousSearchBox) {
        int searchWidth = Math.min(SEARCH_WIDTH, width - 40);
        searchBox = new EditBox(
                font,
                (width - searchWidth) / 2,
                SEARCH_TOP,
                searchWidth,
                SEARCH_HEIGHT,
                previousSearchBox,
                Component.translatable("screen.mvce.xaero.search")
        );
        searchBox.setMaxLength(128);
        searchBox.setValue(searchQuery);
        searchBox.setResponder(this::onSearchChanged);
        searchBox.setHint(Component.translatable("gui.selectWorld.search").setStyle(EditBox.SEARCH_HINT_STYLE));
        // Made both inactive and non-editable during a delete, which also makes setInitialFocus
        // skip it.
        searchBox.active = !deleting;
        searchBox.setEditable(!deleting);
        addRenderableWidget(searchBox);
    }

    @Override
    protected void setInitialFocus() {
        if (searchBox != null && searchBox.active) {
            setInitialFocus(searchBox);
        }
    }

    @Override
    public void tick() {
        if (!searchDirty) {
            return;
        }

        // The flag is cleared before the rebuild, so the rebuild's own setValue call does not
        // queue another one.
        searchDirty = false;
        rebuildWidgets();
    }

    private void addButtonWidget(AbstractButton button, boolean active) {
        button.active = active;
        addRenderableWidget(button);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        Component information = status != null
                ? status
                : Component.translatable("screen.mvce.xaero.description", XaeroMapStorage.WORLDMAPS_RELATIVE_PATH);
        graphics.centeredText(font, information, width / 2, 23, 0xFFAAAAAA);

        // Tells "no folders at all" apart from "no search matches"; the message is hidden while a
        // delete is running.
        if (mapEntries.isEmpty() && !deleting) {
            Component emptyMessage = allMapEntries.isEmpty()
                    ? Component.translatable("screen.mvce.xaero.empty")
                    : Component.translatable("screen.mvce.xaero.empty_search");
            graphics.centeredText(font, emptyMessage, width / 2, LIST_TOP + 10, 0xFFAAAAAA);
        }
        graphics.centeredText(
                font,
                Component.translatable("screen.mvce.xaero.page", page + 1, getLastPage() + 1),
                width / 2,
                height - 65,
                0xFFAAAAAA
        );
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return !deleting;
    }

    @Override
    public void onClose() {
        if (!deleting) {
            minecraft.setScreenAndShow(parent);
        }
    }

    private void changePage(int offset) {
        // No bounds check here, because the buttons are disabled at either end and init clamps the
        // page.
        page += offset;
        rebuildWidgets();
    }

    private void onSearchChanged(String query) {
        searchQuery = query;
        // A new query always restarts at the first page of results.
        page = 0;
        searchDirty = true;
    }

    private void applySearchFilter() {
        // Trimmed and lowercased with Locale.ROOT, then matched as a substring against the display
        // name, the folder name and the translated type label; for example " Foo " becomes "foo"
        // and matches the folder "MyFoo".
        String query = searchQuery.strip().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            mapEntries = allMapEntries;
            return;
        }

        mapEntries = allMapEntries.stream()
                .filter(entry -> {
                    String type = Component.translatable(entry.typeTranslationKey()).getString();
                    return entry.displayName().toLowerCase(Locale.ROOT).contains(query)
                            || entry.folderName().toLowerCase(Locale.ROOT).contains(query)
                            || type.toLowerCase(Locale.ROOT).contains(query);
                })
                .toList();
    }

    private void confirmReset(XaeroMapEntry entry) {
        Component type = Component.translatable(entry.typeTranslationKey());
        minecraft.setScreenAndShow(new ConfirmScreen(
                confirmed -> {
                    // Returns to this screen first, in either case, so the rebuild inside
                    // deleteWorldFolder acts on the screen that is showing.
                    minecraft.setScreenAndShow(this);
                    if (confirmed) {
                        deleteWorldFolder(entry.folder(), entry.displayName());
                    }
                },
                Component.translatable("screen.mvce.xaero.confirm_title"),
                Component.translatable("screen.mvce.xaero.confirm_message", entry.displayName(), type),
                Component.translatable("screen.mvce.xaero.confirm_delete"),
                CommonComponents.GUI_CANCEL
        ));
    }

    private void deleteWorldFolder(Path folder, String displayName) {
        // The flag is set and widgets rebuilt before the background work starts, so no second
        // delete or page change can begin meanwhile.
        deleting = true;
        status = Component.translatable("screen.mvce.xaero.deleting", displayName);
        rebuildWidgets();

        // An IOException is wrapped in a CompletionException so that the whenComplete callback
        // receives a non-null error.
        CompletableFuture.runAsync(() -> {
            try {
                storage.deleteWorldFolder(folder);
            } catch (IOException error) {
                throw new CompletionException(error);
            }
        }).whenComplete((ignored, error) -> minecraft.execute(() -> {
            deleting = false;
            if (error == null) {
                status = Component.translatable("screen.mvce.xaero.deleted", displayName);
            } else {
                status = Component.translatable("screen.mvce.xaero.delete_failed", displayName);
                LOGGER.error("Could not delete Xaero map folders for {}", folder, error);
            }
            // The rebuild re-reads the folders, so a deleted entry disappears and the page is
            // clamped to the shorter list.
            rebuildWidgets();
        }));
    }

    private int getLastPage() {
        // For example, 9 entries with 4 rows per page gives 8 / 4 = 2, so pages 0 to 2; with 0
        // entries, -1 / 4 truncates to 0.
        return Math.max(0, (mapEntries.size() - 1) / rowsPerPage);
    }
}
