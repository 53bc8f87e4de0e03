/*
 * Builds a three-panel client screen for arena setup, driven by the setup snapshot from
 * MccUiClient. The left panel searches and pages map sets, the middle panel lists setup steps by
 * order, and the right panel shows details for the selected step, its actions three per page,
 * editors for the selected action's fields and a run button. Every change, from clicks to new
 * snapshots, goes through rebuildWidgets, so init recreates all widgets while selection, pages,
 * search text and per-action drafts live in fields and survive. Actions are sent with the last
 * seen setup revision and stay pending until a result arrives. A STALE_REVISION result flags
 * drafts as conflicted and requests a fresh snapshot, and conflicted or dangerous actions must be
 * confirmed before they are sent.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonObject;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceToggleButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Registered as a data listener while initialised, so snapshot changes reach onMccDataChanged;
 * buttons and editors come from init, while the text is painted in extractRenderState from the
 * current snapshot.
 */
final class MabArenaSetupScreen extends MvceScreen implements MccUiClient.DataListener {
    /**
     * Y of the top edge shared by the three panels; their bottom edge comes from Layout.bottom.
     */
    private static final int PANEL_TOP = 44;
    private static final int PANEL_GAP = 6;
    /**
     * Height of the footer band; layout() places the panels' bottom edge this far plus 4 pixels
     * above the screen bottom.
     */
    private static final int FOOTER_HEIGHT = 31;
    /**
     * Spacing of map set rows: each row button is 40 tall, leaving 3 pixels between rows.
     */
    private static final int MAP_ROW_HEIGHT = 43;
    private static final int ACTIONS_PER_PAGE = 3;
    /**
     * Number of detail lines drawn at once; detailOffset scrolls through the rest.
     */
    private static final int DETAIL_VISIBLE_LINES = 5;
    /**
     * Order in which mob spawn groups are listed for the mob_spawns step; groups outside this list
     * are not shown.
     */
    private static final List<String> MOB_GROUPS = List.of("all", "normal", "ranged", "flying", "large", "boss");

    /**
     * Empty until normalizeSelection picks a step from the first snapshot.
     */
    private String selectedStepId = "";
    private String selectedActionId = "";
    /**
     * Kept apart from the search box because init creates a new box on every rebuild and refills
     * it from this value.
     */
    private String mapQuery = "";
    private String status = "";
    /**
     * Page indexes are clamped again on each build, since filtering or a new snapshot can shrink
     * the list.
     */
    private int mapPage;
    private int actionPage;
    private int detailOffset;
    /**
     * Countdown in ticks before a search rebuild; -1 means nothing is scheduled.
     */
    private int searchDelay = -1;
    /**
     * Revision of the snapshot last seen, sent with each action request; -1 until a snapshot
     * arrives.
     */
    private long setupRevision = -1L;
    /**
     * True between init and removed; late results and data callbacks skip rebuilding while it is
     * false.
     */
    private boolean screenVisible;
    /**
     * Set just before a rebuild when the search box has focus, so init can give focus to the new
     * box.
     */
    private boolean focusMapSearch;
    /**
     * Set by a STALE_REVISION result and cleared when the next different snapshot arrives, which
     * appends a loaded note to the status.
     */
    private boolean waitingForStaleSnapshot;
    /**
     * Compared by identity, so only a new snapshot object counts as a change.
     */
    private MccUiModels.MabArenaSetupState observedState;
    private EditBox mapSearch;
    private MvceButton execute;
    private Layout layout;

    /**
     * Drafts keyed by action id and then field id, holding raw text as typed or chosen. Values are
     * seeded lazily by draftValue and outlive rebuilds until a success removes the action's drafts
     * or forgetMapSetDefaults drops stale defaults.
     */
    private final Map<String, Map<String, String>> actionDrafts = new LinkedHashMap<>();
    /**
     * Action ids that were sent and are not yet finished; their buttons are disabled and a second
     * send is refused.
     */
    private final Set<String> pendingActions = new LinkedHashSet<>();
    /**
     * Action ids whose drafts were made before a stale revision rejection; running one of them
     * first asks for confirmation.
     */
    private final Set<String> conflictedActions = new LinkedHashSet<>();
    /**
     * Labels gathered while fields are built in init and drawn during rendering; cleared at the
     * start of each init.
     */
    private final List<FieldLabel> fieldLabels = new ArrayList<>();

    MabArenaSetupScreen(Screen parent) {
        super(parent, Component.translatable("screen.mvce.mab_setup.title"));
    }

    @Override
    protected void init() {
        // Registration is done here, so it is renewed whenever the screen is initialised again.
        screenVisible = true;
        MccUiClient.registerListener(this);

        // The old search box is read before it is replaced, so focus survives the rebuild either
        // through the flag set by rebuildPreservingSearch or through the old box's own focus.
        EditBox previousSearch = mapSearch;
        boolean restoreSearch = focusMapSearch || (previousSearch != null && previousSearch.isFocused());
        focusMapSearch = false;
        fieldLabels.clear();
        // Must come first: every column and the back button are placed from this layout, which
        // follows the current screen size.
        layout = layout();
        addRenderableWidget(MvceWidgets.button(layout.x(), height - 26, 92, 20, font,
                CommonComponents.GUI_BACK, this::onClose));

        MccUiModels.MabArenaSetupState state = MccUiClient.mabArenaSetupState();
        // Without a snapshot only the back and retry buttons exist, a request goes out at once,
        // and rendering shows the loading text until onMccDataChanged rebuilds.
        if (state == null) {
            addRenderableWidget(MvceWidgets.button(width / 2 - 65, height / 2 + 12, 130, 20, font,
                    Component.translatable("screen.mvce.mab_setup.retry"), MccUiClient::requestMabArenaSetupState));
            MccUiClient.requestMabArenaSetupState();
            return;
        }

        // A different snapshot may select another map set, so drafts still holding the previous
        // one's defaults are dropped before observedState moves on.
        if (state != observedState) forgetMapSetDefaults(observedState);
        observedState = state;
        setupRevision = state.setupRevision();
        // Runs before the columns are built because they read selectedStepId and selectedActionId.
        normalizeSelection(state);
        addMapSetColumn(state, restoreSearch);
        addStepColumn(state);
        addActionColumn(state);
    }

    /**
     * Builds the search box and one page of map set rows; pressing a row sends SELECT_MAPSET for
     * that map set.
     */
    private void addMapSetColumn(MccUiModels.MabArenaSetupState state, boolean restoreSearch) {
        int x = layout.leftX() + 7;
        int width = layout.leftWidth() - 14;
        mapSearch = new EditBox(font, x, 69, width, 20, mapSearch,
                Component.translatable("screen.mvce.mab_setup.mapsets.search"));
        mapSearch.setMaxLength(64);
        mapSearch.setValue(mapQuery);
        mapSearch.setHint(Component.translatable("screen.mvce.mab_setup.mapsets.search_hint")
                .setStyle(EditBox.SEARCH_HINT_STYLE));
        mapSearch.setTextColor(0xFFF7F8FC);
        mapSearch.setTextColorUneditable(0xFF737D94);
        // Typing only stores the query, goes back to the first page and arms a 5-tick countdown;
        // tick does the rebuild, so the box is not recreated on every keystroke.
        mapSearch.setResponder(value -> {
            mapQuery = value;
            mapPage = 0;
            searchDelay = 5;
        });
        addRenderableWidget(mapSearch);
        if (restoreSearch) {
            setFocused(mapSearch);
        }

        List<MccUiModels.MabMapSetSummary> mapSets = filteredMapSets(state);
        int listTop = 94;
        int listBottom = layout.bottom() - 24;
        // Rows per page come from the list height. With a bottom of 300 the list spans 94 to 276,
        // and 182 / 43 gives 4 rows; there is at least 1 row on tiny screens.
        int rows = Math.max(1, (listBottom - listTop) / MAP_ROW_HEIGHT);
        // Last page index, 0 for an empty list; 9 matches at 4 rows give (9 - 1) / 4 = 2, so pages
        // 0 to 2.
        int lastPage = Math.max(0, (mapSets.size() - 1) / rows);
        mapPage = Math.clamp(mapPage, 0, lastPage);
        int from = mapPage * rows;
        int to = Math.min(mapSets.size(), from + rows);
        for (int i = from; i < to; i++) {
            MccUiModels.MabMapSetSummary mapSet = mapSets.get(i);
            MabMapSetButton button = new MabMapSetButton(x, listTop + (i - from) * MAP_ROW_HEIGHT,
                    width, 40, font, mapSet, () -> selectMapSet(state, mapSet));
            // A row can be pressed only if the setup is writable, a SELECT_MAPSET action exists
            // and is available, no selection is pending and the row is not the selected map set.
            button.active = state.writable()
                    && state.actions().stream().anyMatch(action -> "SELECT_MAPSET".equalsIgnoreCase(action.id()) && action.available())
                    && !pendingActions.contains("SELECT_MAPSET")
                    && !mapSet.id().equalsIgnoreCase(state.selectedMapSetId());
            addRenderableWidget(button);
        }
        // Paging arrows appear only when there is more than one page.
        if (lastPage > 0) {
            int y = layout.bottom() - 22;
            AbstractButton previous = MvceWidgets.button(x, y, 34, 18, font, Component.literal("‹"),
                    () -> changeMapPage(-1, lastPage));
            previous.active = mapPage > 0;
            addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(x + width - 34, y, 34, 18, font, Component.literal("›"),
                    () -> changeMapPage(1, lastPage));
            next.active = mapPage < lastPage;
            addRenderableWidget(next);
        }
    }

    /**
     * Stacks one button per step, sorted by order as in normalizeSelection, with a marker and
     * accent colour taken from the step's state.
     */
    private void addStepColumn(MccUiModels.MabArenaSetupState state) {
        int x = layout.middleX() + 7;
        int width = layout.middleWidth() - 14;
        int y = 69;
        List<MccUiModels.MabSetupStep> steps = state.steps().stream()
                .sorted(Comparator.comparingInt(MccUiModels.MabSetupStep::order))
                .toList();
        int gap = 5;
        int available = layout.bottom() - y - 7;
        // Button height shares the space evenly and is kept between 28 and 39; for a bottom of 300
        // and 6 steps, (224 - 25) / 6 gives 33. The max(1, ...) keeps an empty step list from
        // dividing by zero.
        int height = Math.clamp((available - gap * (steps.size() - 1)) / Math.max(1, steps.size()), 28, 39);
        for (MccUiModels.MabSetupStep step : steps) {
            // Completion wins over current, so a complete current step shows green with a check
            // mark.
            int accent = step.complete() ? 0xFF66E2A3 : step.current() ? 0xFF9D7BFF : 0xFFFF7B91;
            String marker = step.complete() ? "✓ " : step.current() ? "◆ " : "○ ";
            MvceButton button = MvceWidgets.button(x, y, width, height, font,
                            Component.literal(marker + step.order() + ". " + safe(step.name())), () -> {
                        // Choosing a step clears the action selection, page and detail scroll;
                        // normalizeSelection in the rebuild then picks the step's first action.
                        selectedStepId = step.id();
                        selectedActionId = "";
                        actionPage = 0;
                        detailOffset = 0;
                        rebuildWidgets();
                    }).withAccent(accent).withSurfaceAlpha(0x72)
                    .selectedWhen(() -> step.id().equals(selectedStepId));
            button.setTooltip(Tooltip.create(Component.literal(safe(step.description()))));
            addRenderableWidget(button);
            y += height + gap;
        }
    }

    /**
     * Builds the action buttons, paging arrows, field editors and run button for the selected
     * step; with no listed actions none of these exist and rendering shows the empty text.
     */
    private void addActionColumn(MccUiModels.MabArenaSetupState state) {
        List<MccUiModels.MabSetupAction> actions = actionsForSelectedStep(state);
        if (actions.isEmpty()) return;
        MccUiModels.MabSetupAction selected = selectedAction(actions);
        int x = layout.rightX() + 7;
        int width = layout.rightWidth() - 14;
        int buttonY = 180;
        // Ceiling division; 7 actions give (7 + 2) / 3 = 3 pages.
        int actionPages = Math.max(1, (actions.size() + ACTIONS_PER_PAGE - 1) / ACTIONS_PER_PAGE);
        actionPage = Math.clamp(actionPage, 0, actionPages - 1);
        int from = actionPage * ACTIONS_PER_PAGE;
        // The last page may hold fewer buttons; with 7 actions page 2 starts at 6 and shows 1
        // button.
        int count = Math.min(ACTIONS_PER_PAGE, actions.size() - from);
        int gap = 4;
        // Buttons split the width minus the gaps; a width of 300 with 3 buttons gives (300 - 8) /
        // 3 = 97 each.
        int buttonWidth = (width - gap * (count - 1)) / Math.max(1, count);
        for (int index = 0; index < count; index++) {
            MccUiModels.MabSetupAction action = actions.get(from + index);
            int buttonX = x + index * (buttonWidth + gap);
            MvceButton button = MvceWidgets.button(buttonX, buttonY, buttonWidth, 22, font,
                            Component.literal(actionLabel(action)), () -> {
                        // Pressing an action only selects it; running it goes through the run
                        // button.
                        selectedActionId = action.id();
                        rebuildWidgets();
                    }).withItemIcon(actionIcon(action.id()))
                    .withAccent(action.dangerous() ? 0xFFFF7B91 : 0xFF9D7BFF)
                    .withSurfaceAlpha(0x78)
                    .selectedWhen(() -> action.id().equals(selectedActionId));
            // Disabled while read-only, unavailable or pending; when unavailable with a reason,
            // the tooltip shows that reason.
            button.active = state.writable() && action.available() && !pendingActions.contains(action.id());
            button.setTooltip(Tooltip.create(Component.literal(
                    !action.available() && action.disabledReason() != null ? action.disabledReason() : safe(action.description()))));
            addRenderableWidget(button);
        }
        if (actionPages > 1) {
            AbstractButton previous = MvceWidgets.button(x, 156, 24, 18, font, Component.literal("‹"),
                    () -> changeActionPage(-1, actionPages));
            previous.active = actionPage > 0;
            addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(x + width - 24, 156, 24, 18, font, Component.literal("›"),
                    () -> changeActionPage(1, actionPages));
            next.active = actionPage < actionPages - 1;
            addRenderableWidget(next);
        }

        // Fields are added before the run button is assigned. Their responders touch execute only
        // on later typing, and setValue in a text editor runs before its responder is set.
        addActionFields(selected, x, width);
        int executeY = layout.bottom() - 27;
        // Right-aligned, at most 178 wide, and shrinking to the column width when that is
        // narrower.
        execute = MvceWidgets.button(x + Math.max(0, width - 178), executeY, Math.min(178, width), 21, font,
                        Component.translatable(pendingActions.contains(selected.id())
                                ? "screen.mvce.mab_setup.action.pending"
                                : "screen.mvce.mab_setup.action.execute"), () -> prepareAction(selected))
                .withItemIcon(actionIcon(selected.id()))
                .withAccent(conflictedActions.contains(selected.id()) ? 0xFFB39A72
                        : selected.dangerous() ? 0xFFFF7B91 : 0xFF66E2A3);
        if (conflictedActions.contains(selected.id())) {
            execute.setTooltip(Tooltip.create(Component.translatable(
                    "screen.mvce.mab_setup.conflict.message", safe(selected.name()))));
        }
        // Rechecked from the drafts on every build, and again on each keystroke in a text or
        // integer editor.
        execute.active = executable(state, selected);
        addRenderableWidget(execute);
    }

    /**
     * Lays out one label and editor per field in a grid starting at y 236, one row every 38
     * pixels, with each editor 12 pixels below its label.
     */
    private void addActionFields(MccUiModels.MabSetupAction action, int x, int width) {
        int fieldsTop = 236;
        // Two columns only when the column is at least 330 wide and there is more than one field;
        // fields then fill row by row, so index 3 lands in column 1 of row 1.
        int columns = width >= 330 && action.fields().size() > 1 ? 2 : 1;
        int gap = 6;
        int cellWidth = (width - gap * (columns - 1)) / columns;
        for (int index = 0; index < action.fields().size(); index++) {
            MccUiModels.MabActionField field = action.fields().get(index);
            int column = index % columns;
            int row = index / columns;
            int fieldX = x + column * (cellWidth + gap);
            int fieldY = fieldsTop + row * 38;
            fieldLabels.add(new FieldLabel(fieldX, fieldY,
                    fieldLabel(field) + (field.required() ? " *" : ""), cellWidth));
            String value = draftValue(action, field);
            // Type names are matched case-insensitively; a type not handled here gets a label but
            // no editor.
            switch (safe(field.type()).toUpperCase(Locale.ROOT)) {
                case "ENUM" -> {
                    // A primary press moves to the next option and a secondary press to the
                    // previous one, both wrapping.
                    MvceButton editor = MvceWidgets.button(fieldX, fieldY + 12, cellWidth, 21, font,
                            Component.literal(optionLabel(field.id(), value)), () -> cycleField(action, field, 1))
                            .withSecondaryPress(() -> cycleField(action, field, -1));
                    editor.active = action.available() && !field.options().isEmpty();
                    addRenderableWidget(editor);
                }
                case "BOOLEAN" -> {
                    // The getter reads the value captured for this build. Toggling re-reads the
                    // draft, flips it and rebuilds, so the next build captures the new value.
                    MvceToggleButton editor = MvceWidgets.toggle(fieldX, fieldY + 12, cellWidth, 21, font,
                            Component.literal(fieldLabel(field)), () -> Boolean.parseBoolean(value), () -> {
                                setDraft(action, field, Boolean.toString(!Boolean.parseBoolean(draftValue(action, field))));
                                rebuildWidgets();
                            });
                    editor.active = action.available();
                    addRenderableWidget(editor);
                }
                // Text and integer editors write the draft on each keystroke without a rebuild,
                // keeping cursor and focus, and update only the run button.
                case "TEXT", "INTEGER" -> {
                    EditBox editor = new EditBox(font, fieldX, fieldY + 12, cellWidth, 21,
                            Component.literal(fieldLabel(field)));
                    editor.setMaxLength("INTEGER".equalsIgnoreCase(field.type()) ? 12 : 64);
                    editor.setValue(value);
                    editor.setHint(Component.literal(fieldHint(field)).setStyle(EditBox.SEARCH_HINT_STYLE));
                    editor.setTextColor(0xFFF7F8FC);
                    editor.setTextColorUneditable(0xFF737D94);
                    editor.setEditable(action.available());
                    editor.setResponder(next -> {
                        setDraft(action, field, next);
                        execute.active = executable(MccUiClient.mabArenaSetupState(), action);
                    });
                    addRenderableWidget(editor);
                }
                default -> {
                }
            }
        }
    }

    /** Whether the action can run with its draft; the run button follows each typed value. */
    private boolean executable(MccUiModels.MabArenaSetupState state, MccUiModels.MabSetupAction action) {
        // Validation runs with report off, so typing never overwrites the status line.
        return state.writable() && action.available()
                && !pendingActions.contains(action.id())
                && validDraft(action, false);
    }

    /**
     * Map set rows use this path instead of the field editors: it sends only mapSetId, with no
     * draft and no confirmation, and does nothing when the snapshot lists no SELECT_MAPSET action.
     */
    private void selectMapSet(MccUiModels.MabArenaSetupState state, MccUiModels.MabMapSetSummary mapSet) {
        MccUiModels.MabSetupAction action = state.actions().stream()
                .filter(current -> "SELECT_MAPSET".equalsIgnoreCase(current.id()))
                .findFirst()
                .orElse(null);
        if (action == null) return;
        JsonObject arguments = new JsonObject();
        arguments.addProperty("mapSetId", mapSet.id());
        submitAction(action, arguments);
    }

    /**
     * Entry point of the run button: validates the draft, reporting the first bad field in the
     * status, then sends at once, or after confirmation for dangerous or conflicted actions.
     */
    private void prepareAction(MccUiModels.MabSetupAction action) {
        if (!action.available()) return;
        if (!validDraft(action, true)) {
            rebuildWidgets();
            return;
        }
        // Built before any confirmation, so the values sent are those present at the press.
        JsonObject arguments = arguments(action);
        boolean draftConflict = conflictedActions.contains(action.id());
        if (!action.dangerous() && !draftConflict) {
            submitAction(action, arguments);
            return;
        }
        // The callback first puts this screen back, then submits only if the user accepted;
        // accepting a conflict clears its flag.
        minecraft.setScreenAndShow(new ConfirmScreen(confirmed -> {
            minecraft.setScreenAndShow(this);
            if (confirmed) {
                conflictedActions.remove(action.id());
                submitAction(action, arguments);
            }
        }, Component.translatable(draftConflict
                        ? "screen.mvce.mab_setup.conflict.title"
                        : "screen.mvce.mab_setup.confirm.title"),
                Component.translatable(draftConflict
                        ? "screen.mvce.mab_setup.conflict.message"
                        : "screen.mvce.mab_setup.confirm.message", safe(action.name())),
                Component.translatable("screen.mvce.mab_setup.confirm.accept"),
                CommonComponents.GUI_CANCEL));
    }

    /**
     * Sends one action with the revision last seen and marks it pending until
     * acceptOperationResult settles it.
     */
    private void submitAction(MccUiModels.MabSetupAction action, JsonObject arguments) {
        MccUiModels.MabArenaSetupState state = MccUiClient.mabArenaSetupState();
        // Checked against the latest snapshot because it may have changed while the confirmation
        // screen was open. A missing snapshot, a read-only setup, an id already pending, or an
        // action that is missing or unavailable stops the send quietly.
        if (state == null
                || !state.writable()
                || pendingActions.contains(action.id())
                || state.actions().stream().noneMatch(current -> current.id().equals(action.id()) && current.available())) return;
        // Marked pending before the request so the rebuild below shows the pending label and
        // disables the buttons.
        pendingActions.add(action.id());
        status = translated("screen.mvce.mab_setup.status.sending", safe(action.name()));
        boolean sent = MccUiClient.requestMabArenaSetupAction(setupRevision, action.id(), arguments,
                result -> acceptOperationResult(action, result));
        // A request that could not be sent is unmarked and reported, and its drafts are left as
        // they are.
        if (!sent) {
            pendingActions.remove(action.id());
            status = translated("screen.mvce.mab_setup.status.send_failed");
        }
        rebuildWidgets();
    }

    /**
     * Settles a result. A stale revision flags drafts and reloads, and an in-progress result keeps
     * the action pending. A final result clears pending and, only on success, also the action's
     * draft and conflict flag.
     */
    private void acceptOperationResult(MccUiModels.MabSetupAction action,
                                       MccUiModels.MabArenaSetupOperationResult result) {
        // Codes compare case-insensitively, and a null code never matches.
        if ("STALE_REVISION".equalsIgnoreCase(safe(result.code()))) {
            // The server state changed underneath us: every open draft is now suspect, so reload.
            conflictedActions.addAll(actionDrafts.keySet());
            // Added separately because an action without fields may have no draft entry for the
            // line above to pick up.
            conflictedActions.add(action.id());
            pendingActions.remove(action.id());
            // onMccDataChanged clears this when the requested snapshot arrives and appends the
            // loaded note to the status set below.
            waitingForStaleSnapshot = true;
            status = operationText(result, translated("screen.mvce.mab_setup.status.stale"));
            MccUiClient.requestMabArenaSetupState();
        } else if (result.inProgress()) {
            status = operationText(result, translated("screen.mvce.mab_setup.status.pending", safe(action.name())));
        } else {
            pendingActions.remove(action.id());
            if (result.completedSuccessfully()) {
                actionDrafts.remove(action.id());
                conflictedActions.remove(action.id());
            }
            status = operationText(result, result.completedSuccessfully()
                    ? translated("screen.mvce.mab_setup.status.updated")
                    : translated("screen.mvce.mab_setup.status.failed", safe(result.code())));
        }
        // Results may arrive after the screen was closed, so it is rebuilt only while shown and
        // while MccUiClient reports compatibility.
        if (screenVisible && MccUiClient.compatible()) rebuildWidgets();
    }

    /**
     * Picks the status text. A non-blank translation key wins, using the result's fallback text
     * when the key has no translation. Otherwise the fallback text is used, or defaultText when
     * that is blank too.
     */
    private static String operationText(MccUiModels.MabArenaSetupOperationResult result, String defaultText) {
        String fallback = result.fallbackText() == null || result.fallbackText().isBlank()
                ? defaultText
                : result.fallbackText();
        return result.translationKey() == null || result.translationKey().isBlank()
                ? fallback
                : Component.translatableWithFallback(result.translationKey(), fallback).getString();
    }

    /**
     * Checks every field in order and stops at the first invalid one; with report set, that
     * field's label goes into the status.
     */
    private boolean validDraft(MccUiModels.MabSetupAction action, boolean report) {
        for (MccUiModels.MabActionField field : action.fields()) {
            // Surrounding whitespace is ignored here and in arguments, so " 5 " counts as 5.
            String value = draftValue(action, field).strip();
            boolean valid = switch (safe(field.type()).toUpperCase(Locale.ROOT)) {
                case "INTEGER" -> validInteger(field, value);
                // A blank optional enum passes; otherwise the value must match an option exactly,
                // case included.
                case "ENUM" -> (!field.required() && value.isBlank()) || field.options().contains(value);
                case "BOOLEAN" -> value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
                case "TEXT" -> !field.required() || !value.isBlank();
                // Unknown types always fail, so an action with one can never run.
                default -> false;
            };
            if (!valid) {
                if (report) {
                    status = translated("screen.mvce.mab_setup.status.invalid_field", fieldLabel(field));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Blank passes only when the field is optional. Bounds are inclusive and a null bound is open:
     * with minimum 1 and maximum 10, "10" passes while "12" fails, as do "abc" and numbers beyond
     * int range, which throw from parseInt.
     */
    private static boolean validInteger(MccUiModels.MabActionField field, String value) {
        if (value.isBlank()) return !field.required();
        try {
            int parsed = Integer.parseInt(value);
            return (field.minimum() == null || parsed >= field.minimum())
                    && (field.maximum() == null || parsed <= field.maximum());
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Builds the JSON sent to the server from the drafts. Blank optional fields are left out,
     * integers and booleans become JSON numbers and booleans, and every other type becomes a
     * string.
     */
    private JsonObject arguments(MccUiModels.MabSetupAction action) {
        JsonObject result = new JsonObject();
        for (MccUiModels.MabActionField field : action.fields()) {
            String value = draftValue(action, field).strip();
            if (value.isBlank() && !field.required()) continue;
            switch (safe(field.type()).toUpperCase(Locale.ROOT)) {
                // Only called from prepareAction after validDraft has passed, so the text here
                // parses.
                case "INTEGER" -> result.addProperty(field.id(), Integer.parseInt(value));
                case "BOOLEAN" -> result.addProperty(field.id(), Boolean.parseBoolean(value));
                default -> result.addProperty(field.id(), value);
            }
        }
        return result;
    }

    /**
     * Reading a missing value seeds it with the default and stores it, so validation, arguments
     * and rendering all see the same value until it is changed or dropped.
     */
    private String draftValue(MccUiModels.MabSetupAction action, MccUiModels.MabActionField field) {
        return actionDrafts.computeIfAbsent(action.id(), ignored -> new LinkedHashMap<>())
                .computeIfAbsent(field.id(), ignored -> defaultValue(action, field));
    }

    /**
     * A null value is stored as an empty string, so drafts never hold null.
     */
    private void setDraft(MccUiModels.MabSetupAction action, MccUiModels.MabActionField field, String value) {
        actionDrafts.computeIfAbsent(action.id(), ignored -> new LinkedHashMap<>())
                .put(field.id(), value == null ? "" : value);
    }

    /**
     * Checked in order: mapSetId takes the selected map set id, radius takes the selected map
     * set's radius when positive, teamId gets "1", other booleans get "true" and enums their first
     * option; anything else starts empty. Without a snapshot an empty map set stands in, so radius
     * falls through.
     */
    private String defaultValue(MccUiModels.MabSetupAction action, MccUiModels.MabActionField field) {
        MccUiModels.MabArenaSetupState state = MccUiClient.mabArenaSetupState();
        MccUiModels.MabMapSetDetails mapSet = state == null
                ? MccUiModels.MabMapSetDetails.empty()
                : state.selectedMapSet();
        if (field.id().equals("mapSetId") && state != null) return safe(state.selectedMapSetId());
        if (field.id().equals("radius") && mapSet.radius() > 0) return Integer.toString(mapSet.radius());
        if (field.id().equals("teamId")) return "1";
        if (safe(field.type()).equalsIgnoreCase("BOOLEAN")) return "true";
        if (safe(field.type()).equalsIgnoreCase("ENUM") && !field.options().isEmpty()) return field.options().getFirst();
        return "";
    }

    /** Drops draft values that are still the previous map set's defaults, so they follow the selected one. */
    private void forgetMapSetDefaults(MccUiModels.MabArenaSetupState previous) {
        // Map.remove with a value only removes an entry still equal to that value, so edits
        // survive. With a previous radius of 40, a "40" draft is dropped and reseeded from the new
        // map set while "55" stays; a radius of 0 or less drops empty radius drafts.
        if (previous == null) return;
        int radius = previous.selectedMapSet().radius();
        for (Map<String, String> draft : actionDrafts.values()) {
            draft.remove("mapSetId", safe(previous.selectedMapSetId()));
            draft.remove("radius", radius > 0 ? Integer.toString(radius) : "");
        }
    }

    /**
     * Steps through the options with wrap-around; a value not among them, such as a blank one,
     * jumps to the first option. With 3 options at index 0, direction -1 gives floorMod(-1, 3) =
     * 2.
     */
    private void cycleField(MccUiModels.MabSetupAction action, MccUiModels.MabActionField field, int direction) {
        if (field.options().isEmpty()) return;
        String value = draftValue(action, field);
        int index = field.options().indexOf(value);
        int next = index < 0 ? 0 : Math.floorMod(index + direction, field.options().size());
        setDraft(action, field, field.options().get(next));
        rebuildWidgets();
    }

    /**
     * Keeps the selected step if it still exists, else takes the current step, else the first by
     * order, else none. The action falls back to the first one listed for that step when the old
     * one is gone.
     */
    private void normalizeSelection(MccUiModels.MabArenaSetupState state) {
        List<MccUiModels.MabSetupStep> steps = state.steps().stream()
                .sorted(Comparator.comparingInt(MccUiModels.MabSetupStep::order))
                .toList();
        if (steps.stream().noneMatch(step -> step.id().equals(selectedStepId))) {
            selectedStepId = steps.stream().filter(MccUiModels.MabSetupStep::current).findFirst()
                    .or(() -> steps.stream().findFirst())
                    .map(MccUiModels.MabSetupStep::id)
                    .orElse("");
            selectedActionId = "";
        }
        List<MccUiModels.MabSetupAction> actions = actionsForSelectedStep(state);
        if (actions.stream().noneMatch(action -> action.id().equals(selectedActionId))) {
            selectedActionId = actions.stream().findFirst().map(MccUiModels.MabSetupAction::id).orElse("");
        }
    }

    /**
     * Returns the actions of the selected step. Available actions with a field type this screen
     * cannot edit are hidden, while unavailable ones stay listed so their disabled reason can be
     * seen.
     */
    private List<MccUiModels.MabSetupAction> actionsForSelectedStep(MccUiModels.MabArenaSetupState state) {
        return state.actions().stream()
                .filter(action -> selectedStepId.equals(action.stepId()))
                .filter(action -> !action.available() || action.fields().stream().allMatch(this::supportedField))
                .toList();
    }

    private boolean supportedField(MccUiModels.MabActionField field) {
        return Set.of("TEXT", "INTEGER", "ENUM", "BOOLEAN")
                .contains(safe(field.type()).toUpperCase(Locale.ROOT));
    }

    /**
     * Falls back to the first action; callers pass a non-empty list, since getFirst throws on an
     * empty one.
     */
    private MccUiModels.MabSetupAction selectedAction(List<MccUiModels.MabSetupAction> actions) {
        return actions.stream()
                .filter(action -> action.id().equals(selectedActionId))
                .findFirst()
                .orElse(actions.getFirst());
    }

    /**
     * Case-insensitive substring match on id, name or arena world; a blank query keeps all map
     * sets.
     */
    private List<MccUiModels.MabMapSetSummary> filteredMapSets(MccUiModels.MabArenaSetupState state) {
        String needle = mapQuery.strip().toLowerCase(Locale.ROOT);
        return state.mapSets().stream()
                .filter(mapSet -> needle.isBlank()
                        || safe(mapSet.id()).toLowerCase(Locale.ROOT).contains(needle)
                        || safe(mapSet.name()).toLowerCase(Locale.ROOT).contains(needle)
                        || safe(mapSet.arenaWorld()).toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Uses the focus-preserving rebuild so paging does not take focus away from the search box.
     */
    private void changeMapPage(int direction, int lastPage) {
        mapPage = Math.clamp(mapPage + direction, 0, lastPage);
        rebuildPreservingSearch();
    }

    /**
     * Turning the page also selects the first action on it, so the fields below belong to a button
     * on the visible page.
     */
    private void changeActionPage(int direction, int pages) {
        actionPage = Math.clamp(actionPage + direction, 0, pages - 1);
        List<MccUiModels.MabSetupAction> actions = actionsForSelectedStep(MccUiClient.mabArenaSetupState());
        int index = Math.min(actions.size() - 1, actionPage * ACTIONS_PER_PAGE);
        if (index >= 0) selectedActionId = actions.get(index).id();
        rebuildWidgets();
    }

    /**
     * Counts searchDelay down once per tick. After a keystroke sets it to 5, the fifth tick
     * reaches 0, resets it to -1 and rebuilds; each further keystroke restarts the count.
     */
    @Override
    public void tick() {
        if (searchDelay < 0) return;
        searchDelay--;
        if (searchDelay > 0) return;
        searchDelay = -1;
        rebuildPreservingSearch();
    }

    /**
     * Focus is captured before rebuilding so init can move it to the new search box.
     */
    private void rebuildPreservingSearch() {
        focusMapSearch = mapSearch != null && mapSearch.isFocused();
        rebuildWidgets();
    }

    /**
     * Scrolling over the map list turns its pages, and scrolling over the detail area moves the
     * detail lines, with downward scrolling going forward. The event is consumed only when
     * something changed; otherwise it goes to the default handling.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0.0 && layout != null) {
            if (mouseX >= layout.leftX()
                    && mouseX < layout.leftX() + layout.leftWidth()
                    && mouseY >= 94
                    && mouseY < layout.bottom()) {
                MccUiModels.MabArenaSetupState state = MccUiClient.mabArenaSetupState();
                if (state != null) {
                    // Same rows and last page as in addMapSetColumn, recomputed because those
                    // values are not kept between builds.
                    int rows = Math.max(1, (layout.bottom() - 24 - 94) / MAP_ROW_HEIGHT);
                    int lastPage = Math.max(0, (filteredMapSets(state).size() - 1) / rows);
                    int previous = mapPage;
                    mapPage = Math.clamp(mapPage + (scrollY < 0.0 ? 1 : -1), 0, lastPage);
                    if (mapPage != previous) {
                        rebuildPreservingSearch();
                        return true;
                    }
                }
            }
            if (mouseX >= layout.rightX()
                    && mouseX < layout.rightX() + layout.rightWidth()
                    && mouseY >= 93
                    && mouseY < 152) {
                // With 8 detail lines and 5 visible, the offset ranges from 0 to 3.
                int maxOffset = Math.max(0, detailLines().size() - DETAIL_VISIBLE_LINES);
                int previous = detailOffset;
                detailOffset = Math.clamp(detailOffset + (scrollY < 0.0 ? 1 : -1), 0, maxOffset);
                if (detailOffset != previous) {
                    rebuildWidgets();
                    return true;
                }
            }
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Dims the whole screen, then draws the three panels and the footer band with a one-pixel line
     * on its top edge.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0x99090B12);
        if (layout == null) return;
        panel(graphics, layout.leftX(), layout.leftWidth());
        panel(graphics, layout.middleX(), layout.middleWidth());
        panel(graphics, layout.rightX(), layout.rightWidth());
        graphics.fill(0, height - FOOTER_HEIGHT, width, height, 0xB010131E);
        graphics.fill(0, height - FOOTER_HEIGHT, width, height - FOOTER_HEIGHT + 1, 0x29FFFFFF);
    }

    /**
     * Draws a one-pixel border fill, then an inner fill inset by one pixel on each side.
     */
    private void panel(GuiGraphicsExtractor graphics, int x, int panelWidth) {
        graphics.fill(x, PANEL_TOP, x + panelWidth, layout.bottom(), 0x29FFFFFF);
        graphics.fill(x + 1, PANEL_TOP + 1, x + panelWidth - 1, layout.bottom() - 1, 0xB8161A28);
    }

    /**
     * Widgets are drawn first by super, then all text from the current snapshot on top of them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (layout == null) return;
        MccUiModels.MabArenaSetupState state = MccUiClient.mabArenaSetupState();
        if (state == null) {
            graphics.centeredText(font, Component.translatable("screen.mvce.mab_setup.loading"),
                    width / 2, height / 2 - 8, 0xFFAEB6C9);
            return;
        }

        graphics.text(font, Component.translatable("screen.mvce.mab_setup.mapsets"),
                layout.leftX() + 7, 52, 0xFFAEB6C9);
        graphics.text(font, Component.translatable("screen.mvce.mab_setup.steps"),
                layout.middleX() + 7, 52, 0xFFAEB6C9);
        MccUiModels.MabSetupStep step = state.steps().stream()
                .filter(candidate -> candidate.id().equals(selectedStepId))
                .findFirst()
                .orElse(null);
        graphics.text(font, step == null ? "" : safe(step.name()), layout.rightX() + 7, 52, 0xFFF7F8FC);
        if (step != null) {
            List<FormattedCharSequence> description = font.split(
                    Component.literal(safe(step.description())), layout.rightWidth() - 16);
            for (int index = 0; index < Math.min(2, description.size()); index++) {
                graphics.text(font, description.get(index), layout.rightX() + 7, 66 + index * 10, 0xFFAEB6C9);
            }
        }

        List<InfoLine> details = detailLines();
        int maxOffset = Math.max(0, details.size() - DETAIL_VISIBLE_LINES);
        // Clamped again here, since a new snapshot can shorten the list below the scrolled offset.
        detailOffset = Math.clamp(detailOffset, 0, maxOffset);
        int detailY = 94;
        for (int index = detailOffset; index < Math.min(details.size(), detailOffset + DETAIL_VISIBLE_LINES); index++) {
            InfoLine line = details.get(index);
            graphics.text(font, fit(line.text(), layout.rightWidth() - 18),
                    layout.rightX() + 7, detailY, line.color());
            detailY += 11;
        }
        if (details.size() > DETAIL_VISIBLE_LINES) {
            // Shows the visible range; for example, offset 3 of 8 lines gives "4–8/8".
            String range = (detailOffset + 1) + "–" + Math.min(details.size(), detailOffset + DETAIL_VISIBLE_LINES) + "/" + details.size();
            graphics.text(font, range, layout.rightX() + layout.rightWidth() - font.width(range) - 7, 156, 0xFF737D94);
        }

        List<MccUiModels.MabSetupAction> actions = actionsForSelectedStep(state);
        if (!actions.isEmpty()) {
            int pages = Math.max(1, (actions.size() + ACTIONS_PER_PAGE - 1) / ACTIONS_PER_PAGE);
            String pageText = translated("screen.mvce.mab_setup.actions.page", actionPage + 1, pages);
            graphics.centeredText(font, pageText, layout.rightX() + layout.rightWidth() / 2, 160, 0xFFAEB6C9);
            MccUiModels.MabSetupAction action = selectedAction(actions);
            graphics.text(font, fit(safe(action.description()), layout.rightWidth() - 16),
                    layout.rightX() + 7, 208, 0xFFAEB6C9);
            if (action.requiresPosition()) {
                // The width leaves space for the run button on the same row.
                graphics.text(font, fit(translated("screen.mvce.mab_setup.position_hint"), layout.rightWidth() - 190),
                        layout.rightX() + 7, layout.bottom() - 22, 0xFFB39A72);
            }
            if (action.dangerous()) {
                graphics.text(font, Component.translatable("screen.mvce.mab_setup.dangerous"),
                        layout.rightX() + 7, layout.bottom() - 35, 0xFFFF7B91);
            }
        } else {
            graphics.text(font, Component.translatable("screen.mvce.mab_setup.actions.empty"),
                    layout.rightX() + 7, 164, 0xFF737D94);
        }

        for (FieldLabel label : fieldLabels) {
            graphics.text(font, fit(label.text(), label.width()), label.x(), label.y(), 0xFFAEB6C9);
        }
        if (!status.isBlank()) {
            // Status width is the screen width minus 220, but never below 120.
            graphics.centeredText(font, fit(status, Math.max(120, width - 220)), width / 2, height - 23, 0xFFAEB6C9);
        }
        String revision = "#" + state.setupRevision();
        graphics.text(font, revision, width - font.width(revision) - 10, height - 23, 0xFF737D94);
    }

    /**
     * Lines depend on the selected step id, and an unknown id gets only the validation summary.
     * That summary is appended for every step, followed by each notice as a warning.
     */
    private List<InfoLine> detailLines() {
        MccUiModels.MabArenaSetupState state = MccUiClient.mabArenaSetupState();
        if (state == null) return List.of();
        MccUiModels.MabMapSetDetails mapSet = state.selectedMapSet();
        List<InfoLine> lines = new ArrayList<>();
        switch (selectedStepId) {
            case "mapset" -> {
                lines.add(info(translated("screen.mvce.mab_setup.detail.mapset", displayMapSet(mapSet))));
                lines.add(info(translated("screen.mvce.mab_setup.detail.mapset_id",
                        fallback(mapSet.id(), state.selectedMapSetId()))));
                lines.add(info(translated("screen.mvce.mab_setup.detail.mapset_count", state.mapSets().size())));
            }
            case "source", "prepare" -> {
                lines.add(info(translated("screen.mvce.mab_setup.detail.source",
                        mapSet.autoArena()
                                ? translated("screen.mvce.mab_setup.source.auto")
                                : translated("screen.mvce.mab_setup.source.template"))));
                lines.add(info(translated("screen.mvce.mab_setup.detail.world", fallback(mapSet.arenaWorld(), "–"))));
                lines.add(info(translated("screen.mvce.mab_setup.detail.world_key", fallback(mapSet.arenaWorldKey(), "–"))));
                lines.add(info(translated("screen.mvce.mab_setup.detail.platform", fallback(state.platform(), "–"))));
                lines.add(new InfoLine(translated("screen.mvce.mab_setup.detail.runtime_world",
                        yesNo(state.runtimeWorldCreation())), state.runtimeWorldCreation() ? 0xFF66E2A3 : 0xFFB39A72));
            }
            case "geometry" -> {
                lines.add(info(translated("screen.mvce.mab_setup.detail.radius", mapSet.radius())));
                lines.add(info(translated("screen.mvce.mab_setup.detail.diameter", mapSet.radius() * 2)));
                lines.add(locationLine(translated("screen.mvce.mab_setup.detail.center"), mapSet.center()));
            }
            case "player_spawns" -> {
                // Spawns are listed by team id; each line's colour is taken from MabTeamDisplay,
                // given the team colour and the location line's own colour.
                if (mapSet.playerSpawns().isEmpty()) lines.add(warn(translated("screen.mvce.mab_setup.detail.no_player_spawns")));
                else mapSet.playerSpawns().stream()
                        .sorted(Comparator.comparingInt(MccUiModels.MabPlayerSpawn::teamId))
                        .forEach(spawn -> {
                            InfoLine location = locationLine(MabTeamDisplay.name(
                                    spawn.teamName(), translated("screen.mvce.mab.team_unknown")), spawn.location());
                            lines.add(new InfoLine(location.text(),
                                    MabTeamDisplay.color(spawn.teamColor(), location.color())));
                        });
            }
            case "mob_spawns" -> {
                // Every group gets a header with its count, even when empty, followed by its
                // locations numbered from 1.
                for (String group : MOB_GROUPS) {
                    List<MccUiModels.MabLocation> locations = mapSet.mobSpawns().getOrDefault(group, List.of());
                    lines.add(info(translated("screen.mvce.mab_setup.detail.mob_group",
                            optionLabel("group", group), locations.size())));
                    for (int index = 0; index < locations.size(); index++) {
                        lines.add(locationLine("  " + (index + 1), locations.get(index)));
                    }
                }
            }
            case "finish" -> {
                lines.add(locationLine(translated("screen.mvce.mab_setup.detail.lobby"), mapSet.lobbySpawn()));
                lines.add(locationLine(translated("screen.mvce.mab_setup.detail.spectator"), mapSet.spectatorSpawn()));
            }
            default -> {
            }
        }
        MccUiModels.MabValidation validation = mapSet.validation();
        lines.add(new InfoLine(translated("screen.mvce.mab_setup.validation",
                validation.usable()
                        ? translated("screen.mvce.mab_setup.validation.usable")
                        : translated("screen.mvce.mab_setup.validation.incomplete")),
                validation.usable() ? 0xFF66E2A3 : 0xFFFF7B91));
        validation.notices().forEach(notice -> lines.add(warn("• " + notice)));
        // Returned as an unmodifiable copy.
        return List.copyOf(lines);
    }

    /**
     * A missing or not-present location becomes a warning line saying it is not set.
     */
    private InfoLine locationLine(String label, MccUiModels.MabLocation location) {
        return location == null || !location.present()
                ? warn(label + ": " + translated("screen.mvce.mab_setup.not_set"))
                : info(label + ": " + location(location));
    }

    /**
     * Formats the world and coordinates, then yaw and pitch in degrees, each number with one
     * decimal.
     */
    private static String location(MccUiModels.MabLocation location) {
        return safe(location.world()) + "  "
                + decimal(location.x()) + ", "
                + decimal(location.y()) + ", "
                + decimal(location.z()) + "  ↗ "
                + decimal(location.yaw()) + "°/" + decimal(location.pitch()) + "°";
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the user's language.
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static InfoLine info(String text) {
        return new InfoLine(text, 0xFFAEB6C9);
    }

    private static InfoLine warn(String text) {
        return new InfoLine(text, 0xFFB39A72);
    }

    /**
     * A pending action is prefixed with an ellipsis.
     */
    private String actionLabel(MccUiModels.MabSetupAction action) {
        return (pendingActions.contains(action.id()) ? "… " : "") + safe(action.name());
    }

    /**
     * Ids match case-insensitively; unknown ids use paper.
     */
    private static ItemStack actionIcon(String id) {
        return switch (safe(id).toUpperCase(Locale.ROOT)) {
            case "CREATE_MAPSET" -> Items.WRITABLE_BOOK.getDefaultInstance();
            case "SELECT_MAPSET" -> Items.COMPASS.getDefaultInstance();
            case "SAVE_MAPSET" -> Items.EMERALD.getDefaultInstance();
            case "DELETE_MAPSET", "CLEAR_MOB_SPAWNS" -> Items.LAVA_BUCKET.getDefaultInstance();
            case "CONFIGURE_AUTO_ARENA" -> Items.GRASS_BLOCK.getDefaultInstance();
            case "CREATE_ARENA", "CREATE_DYNAMIC_ARENA" -> Items.FILLED_MAP.getDefaultInstance();
            case "IMPORT_ARENA", "SET_TEMPLATE" -> Items.CHEST.getDefaultInstance();
            case "PREPARE_ARENA" -> Items.ANVIL.getDefaultInstance();
            case "SET_CENTER" -> Items.TARGET.getDefaultInstance();
            case "SET_RADIUS" -> Items.RECOVERY_COMPASS.getDefaultInstance();
            case "SET_PLAYER_SPAWN", "REMOVE_PLAYER_SPAWN" -> Items.PLAYER_HEAD.getDefaultInstance();
            case "ADD_MOB_SPAWN", "REMOVE_MOB_SPAWN" -> Items.SPAWNER.getDefaultInstance();
            case "SHOW_MARKERS" -> Items.GLOWSTONE_DUST.getDefaultInstance();
            case "SET_LOBBY_SPAWN" -> Items.OAK_DOOR.getDefaultInstance();
            case "SET_SPECTATOR_SPAWN" -> Items.ENDER_EYE.getDefaultInstance();
            default -> Items.PAPER.getDefaultInstance();
        };
    }

    /**
     * Known field ids get translated labels; others are humanized from the id, so "team_name"
     * shows as "Team name".
     */
    private static String fieldLabel(MccUiModels.MabActionField field) {
        return switch (safe(field.id())) {
            case "mapSetId" -> translated("screen.mvce.mab_setup.field.mapset_id");
            case "targetMapSetId" -> translated("screen.mvce.mab_setup.field.target_mapset_id");
            case "radius" -> translated("screen.mvce.mab_setup.field.radius");
            case "structure" -> translated("screen.mvce.mab_setup.field.structure");
            case "worldName" -> translated("screen.mvce.mab_setup.field.world_name");
            case "environment" -> translated("screen.mvce.mab_setup.field.environment");
            case "worldType" -> translated("screen.mvce.mab_setup.field.world_type");
            case "teamId" -> translated("screen.mvce.mab_setup.field.team_id");
            case "group" -> translated("screen.mvce.mab_setup.field.group");
            case "target" -> translated("screen.mvce.mab_setup.field.target");
            case "enabled" -> translated("screen.mvce.mab_setup.field.enabled");
            default -> humanize(field.id());
        };
    }

    /**
     * Integer fields with both bounds show the range, such as "1–10"; all others show whether they
     * are required.
     */
    private static String fieldHint(MccUiModels.MabActionField field) {
        if (safe(field.type()).equalsIgnoreCase("INTEGER") && field.minimum() != null && field.maximum() != null) {
            return field.minimum() + "–" + field.maximum();
        }
        return field.required()
                ? translated("screen.mvce.mab_setup.field.required")
                : translated("screen.mvce.mab_setup.field.optional");
    }

    /**
     * Builds a translation key from the lowercased field and value, such as
     * "screen.mvce.mab_setup.option.group.ranged". A key with no translation comes back unchanged
     * from getString, which is how a missing one is detected and humanized instead.
     */
    private static String optionLabel(String field, String value) {
        String key = "screen.mvce.mab_setup.option."
                + safe(field).toLowerCase(Locale.ROOT)
                + "." + safe(value).toLowerCase(Locale.ROOT);
        String translated = translated(key);
        return translated.equals(key) ? humanize(value) : translated;
    }

    /**
     * Underscores become spaces and the first letter is capitalised; blank input shows a dash.
     */
    private static String humanize(String value) {
        String normalized = safe(value).replace('_', ' ').strip();
        if (normalized.isEmpty()) return "–";
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    private static String displayMapSet(MccUiModels.MabMapSetDetails mapSet) {
        return fallback(mapSet.name(), mapSet.id());
    }

    /**
     * Null or blank values give the fallback, which is itself turned into "" when null.
     */
    private static String fallback(String value, String fallback) {
        return value == null || value.isBlank() ? safe(fallback) : value;
    }

    private static String yesNo(boolean value) {
        return translated(value ? "screen.mvce.mab_setup.yes" : "screen.mvce.mab_setup.no");
    }

    /**
     * Caps the total width at 1120 and centres it, sizes the left and middle panels by percentage
     * within bounds, and gives the rest to the right panel. At width 800: total 780, x 10, left
     * 179, middle 156, right 780 - 179 - 156 - 12 = 433; the panel bottom sits 35 pixels above the
     * screen bottom.
     */
    private Layout layout() {
        int totalWidth = Math.min(1120, Math.max(1, width - 20));
        int x = (width - totalWidth) / 2;
        int left = Math.clamp(totalWidth * 23 / 100, 132, 245);
        int middle = Math.clamp(totalWidth * 20 / 100, 142, 205);
        int right = totalWidth - left - middle - PANEL_GAP * 2;
        return new Layout(x, height - FOOTER_HEIGHT - 4, x, left,
                x + left + PANEL_GAP, middle, x + left + middle + PANEL_GAP * 2, right);
    }

    /**
     * Cuts text to fit the width and ends it with an ellipsis, reserving the ellipsis width first.
     */
    private String fit(String text, int availableWidth) {
        String safe = safe(text);
        if (font.width(safe) <= availableWidth) return safe;
        String ellipsis = "…";
        return font.plainSubstrByWidth(safe, Math.max(0, availableWidth - font.width(ellipsis))) + ellipsis;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Resolved immediately to a plain string in the current language.
     */
    private static String translated(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }

    @Override
    protected Component pageDescription() {
        return Component.translatable("screen.mvce.mab_setup.description");
    }

    /**
     * Adopts only a snapshot that differs by identity, applying the same default cleanup, revision
     * and selection steps as init; every call rebuilds while the screen is visible.
     */
    @Override
    public void onMccDataChanged() {
        MccUiModels.MabArenaSetupState state = MccUiClient.mabArenaSetupState();
        if (state != null && state != observedState) {
            forgetMapSetDefaults(observedState);
            observedState = state;
            setupRevision = state.setupRevision();
            if (waitingForStaleSnapshot) {
                waitingForStaleSnapshot = false;
                status = status + " " + translated("screen.mvce.mab_setup.status.stale_loaded");
            }
            normalizeSelection(state);
        }
        if (screenVisible) rebuildWidgets();
    }

    /**
     * Tells MccUiClient the screen is closing before the normal close.
     */
    @Override
    public void onClose() {
        MccUiClient.closeScreen();
        super.onClose();
    }

    /**
     * Stops rebuilds from late callbacks and ends listening; init registers the listener again if
     * the screen returns.
     */
    @Override
    public void removed() {
        screenVisible = false;
        MccUiClient.unregisterListener(this);
        super.removed();
    }

    /**
     * Panel positions computed by layout(); x is the same as leftX, and bottom is the shared lower
     * edge of all panels.
     */
    private record Layout(int x, int bottom, int leftX, int leftWidth, int middleX, int middleWidth,
                          int rightX, int rightWidth) {
    }

    /**
     * One detail line with its text colour.
     */
    private record InfoLine(String text, int color) {
    }

    /**
     * Label text and position for a field editor, with the width it is fitted to.
     */
    private record FieldLabel(int x, int y, String text, int width) {
    }

    /**
     * Map set row with three lines: the name, or the id when the name is blank; the source; and
     * the radius, player spawn and mob spawn counts.
     */
    private static final class MabMapSetButton extends AbstractButton {
        private final Font font;
        private final MccUiModels.MabMapSetSummary mapSet;
        private final Runnable onPress;

        private MabMapSetButton(int x, int y, int width, int height, Font font,
                                MccUiModels.MabMapSetSummary mapSet, Runnable onPress) {
            super(x, y, width, height, Component.literal(MabArenaSetupScreen.safe(mapSet.name())));
            this.font = font;
            this.mapSet = mapSet;
            this.onPress = onPress;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // Presses are ignored while the row is inactive.
            if (active) onPress.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            boolean highlighted = active && isHoveredOrFocused();
            // Selection comes from the summary's own flag; the hover highlight applies only to
            // active rows.
            int background = mapSet.selected() ? 0xC0282440 : highlighted ? 0x70161A28 : 0;
            int border = mapSet.selected() ? 0xFF9D7BFF : highlighted ? 0x4D9D7BFF : 0;
            // Colours with zero alpha are skipped instead of drawn.
            if (border >>> 24 != 0) {
                graphics.fill(getX(), getY(), getRight(), getBottom(), border);
            }
            if (background >>> 24 != 0) {
                graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, background);
            }
            if (mapSet.selected()) {
                graphics.fill(getX() + 1, getY() + 2, getX() + 3, getBottom() - 2, 0xFF42D6C8);
            }
            // Inactive rows turn grey unless they are the selected one.
            int color = !active && !mapSet.selected() ? 0xFF737D94 : 0xFFF7F8FC;
            graphics.text(font, fit(font, MabArenaSetupScreen.fallback(mapSet.name(), mapSet.id()), getWidth() - 14),
                    getX() + 7, getY() + 5, color);
            // Auto arenas show the auto label; others show the arena world, or the template label
            // when it is blank.
            String source = mapSet.autoArena()
                    ? MabArenaSetupScreen.translated("screen.mvce.mab_setup.source.auto")
                    : MabArenaSetupScreen.fallback(mapSet.arenaWorld(), MabArenaSetupScreen.translated("screen.mvce.mab_setup.source.template"));
            graphics.text(font, fit(font, source, getWidth() - 14), getX() + 7, getY() + 17, 0xFFAEB6C9);
            String counts = "R " + mapSet.radius()
                    + "  ·  P " + mapSet.playerSpawnCount()
                    + "  ·  M " + mapSet.mobSpawnCount();
            graphics.text(font, fit(font, counts, getWidth() - 14), getX() + 7, getY() + 29, 0xFF737D94);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }

        /**
         * A separate copy of the outer fit, since this static nested class cannot reach the
         * screen's font field.
         */
        private static String fit(Font font, String text, int width) {
            if (font.width(text) <= width) return text;
            return font.plainSubstrByWidth(text, Math.max(0, width - font.width("…"))) + "…";
        }
    }
}
