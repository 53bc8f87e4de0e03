/*
 * Shows how a team's captured mobs are split across battle waves and lets the player edit that
 * split, reading state from MccUiClient and sending edits back through it. init builds every
 * widget from the latest state each time rebuildWidgets runs. The selected wave, selected mob,
 * page positions and typed amount are screen fields, so they survive each rebuild. An edit goes
 * through submit, which marks it pending, sends it with the state's revision and gets its answer
 * in acceptOperationResult. The pending mark is cleared either there or in onMccDataChanged once a
 * new state object arrives. Text, the selected wave's mob rows and the spawn order are drawn every
 * frame in extractRenderState rather than through widgets.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class MabWaveConfigurationScreen extends MvceScreen
        implements MccUiClient.DataListener {
    /**
     * These are vertical layout values in pixels. The wave panel starts at PANEL_TOP and is
     * WAVE_PANEL_HEIGHT tall, and the body panels start PANEL_GAP below it, so bodyTop is 44 + 70
     * + 6 = 120. FOOTER_HEIGHT is the band kept free at the bottom for the footer buttons.
     */
    private static final int PANEL_TOP = 44;
    private static final int WAVE_PANEL_HEIGHT = 70;
    private static final int PANEL_GAP = 6;
    private static final int FOOTER_HEIGHT = 31;
    /**
     * Each remaining-mob row is 37 px tall with a 4 px gap, so one row step is 41 px. That step is
     * used both to place the buttons and to count the rows per page.
     */
    private static final int MOB_ROW_HEIGHT = 37;
    private static final int MOB_GAP = 4;

    /**
     * -1 means no wave is chosen yet, and normalizeSelection replaces it with one of the state's
     * wave indices. It holds a wave's waveIndex, not its position in the list.
     */
    private int selectedWaveIndex = -1;
    /**
     * Empty means no mob is selected. The value is compared with each remaining mob's entityType,
     * ignoring case.
     */
    private String selectedEntityType = "";
    /**
     * Holds the raw text from the amount box, so a half-typed value survives widget rebuilds.
     * validAmount decides whether the text is usable.
     */
    private String assignmentAmount = "1";
    /**
     * Page and scroll positions persist across rebuilds. They are clamped again whenever widgets
     * are laid out or rendered, since the lists can shrink when new state arrives.
     */
    private int wavePage;
    private int mobPage;
    private int waveMobOffset;
    /**
     * Holds the name of an action that was sent and not yet settled, or is empty when there is
     * none. While it is non-empty, canMutate returns false, which disables every edit control.
     */
    private String pendingAction = "";
    /**
     * Becomes true after a successful edit other than START_BATTLE. It stays true until
     * onMccDataChanged sees a new state object.
     */
    private boolean awaitingState;
    /**
     * Set after a STALE_REVISION result. The next new state then clears the pending flags and
     * shows the reloaded message.
     */
    private boolean waitingForStaleState;
    /**
     * Set once a START_BATTLE request succeeds. Nothing in this class clears it, so the start
     * button stays disabled and shows its waiting label for the life of this screen object.
     */
    private boolean battleStartPending;
    /**
     * Cleared in removed, so results or data changes that arrive after the screen closes do not
     * rebuild its widgets.
     */
    private boolean screenVisible;
    /**
     * Holds already translated text for the status line above the footer; a blank value hides the
     * line.
     */
    private String status = "";
    /**
     * The last state object handled. onMccDataChanged compares against it by reference, so only a
     * new object re-normalizes the selection and settles pending edits.
     */
    private MccUiModels.MabWaveConfigurationState observedState;

    /**
     * Both are recreated on every init, and layout holds the panel geometry for the current screen
     * size.
     */
    private EditBox amountBox;
    private Layout layout;

    MabWaveConfigurationScreen(Screen parent) {
        super(parent, Component.translatable("screen.mvce.mab_wave.title"));
    }

    @Override
    protected Component pageDescription() {
        return Component.translatable("screen.mvce.mab_wave.description");
    }

    @Override
    protected void init() {
        // init runs again on every rebuildWidgets, so these steps repeat after each selection
        // change, page change or data update.
        screenVisible = true;
        MccUiClient.registerListener(this);
        // The layout must be computed before addFooter, which reads it for its positions.
        layout = layout();

        var state = MccUiClient.mabWaveConfigurationState();
        addFooter(state);
        // Without state, only the back button and a retry button are shown, and a state request is
        // sent at once. The loading text comes from extractRenderState.
        if (state == null) {
            MvceButton retry = MvceWidgets.button(
                    width / 2 - 70, height / 2 + 12, 140, 20, font,
                    Component.translatable("screen.mvce.mab_wave.retry"),
                    MccUiClient::requestMabWaveState)
                    .withItemIcon(Items.COMPASS.getDefaultInstance());
            addRenderableWidget(retry);
            MccUiClient.requestMabWaveState();
            return;
        }

        // Recording the state here keeps onMccDataChanged from treating this same object as new.
        observedState = state;
        // Normalizing runs before the builders, so the wave page and selection they read are
        // already valid.
        normalizeSelection(state);
        addWaveSelectors(state);
        addRemainingMobs(state);
        addWaveActions(state);
    }

    private void addFooter(
            MccUiModels.MabWaveConfigurationState state) {
        // All footer buttons sit 26 px above the bottom edge, inside the 31 px footer band.
        int y = height - 26;
        // The back button width is a quarter of the layout, clamped to 70–92 px. For a 480 px
        // layout that quarter is 120, which is clamped to 92.
        int backW = Math.min(92, Math.max(70, layout.width() / 4));
        addRenderableWidget(MvceWidgets.button(
                layout.x(), y, backW, 20, font,
                CommonComponents.GUI_BACK, this::onClose));
        // Autofill and start need loaded state, so without it the footer holds only the back
        // button.
        if (state == null) {
            return;
        }

        int gap = 6;
        // The rest of the row is split between autofill and start. For a 480 px layout, centerW =
        // 480 − 92 − 12 = 376, autofill gets 188, and start takes what is left up to the right
        // edge, also 188.
        int centerW = Math.max(2, layout.width() - backW - gap * 2);
        int actionW = centerW / 2;
        int autofillX = layout.x() + backW + gap;
        MvceButton autofill = MvceWidgets.button(
                        autofillX, y, actionW, 20, font,
                        Component.translatable("screen.mvce.mab_wave.autofill"),
                        () -> submit("AUTOFILL", null,
                                null, null))
                .withItemIcon(Items.HOPPER.getDefaultInstance())
                .withAccent(0xFF42D6C8)
                .withSurfaceAlpha(114);
        autofill.active = canMutate(state, "AUTOFILL");
        autofill.setTooltip(Tooltip.create(Component.translatable("screen.mvce.mab_wave.autofill.tooltip")));
        addRenderableWidget(autofill);

        int startX = autofillX + actionW + gap;
        MvceButton start = MvceWidgets.button(
                        startX, y, layout.x() + layout.width() - startX, 20, font,
                        Component.translatable(battleStartPending
                                ? "screen.mvce.mab_wave.start.waiting"
                                : "screen.mvce.mab_wave.start"),
                        () -> submit("START_BATTLE", null,
                                null, null))
                .withItemIcon(Items.IRON_SWORD.getDefaultInstance())
                .withAccent(0xFF66E2A3)
                .withSurfaceAlpha(120);
        // Start also stays disabled after a successful start request, even if the state still
        // allows the action.
        start.active = canMutate(state, "START_BATTLE") && !battleStartPending;
        start.setTooltip(Tooltip.create(Component.translatable("screen.mvce.mab_wave.start.tooltip")));
        addRenderableWidget(start);
    }

    /**
     * Lays out one page of wave buttons across the wave panel, each at least about 130 px wide.
     * Arrow buttons are added at both ends when there is more than one page.
     */
    private void addWaveSelectors(MccUiModels.MabWaveConfigurationState state) {
        List<MccUiModels.MabConfiguredWave> waves = state.waves();
        int x = layout.x() + 7;
        int w = layout.width() - 14;
        int y = PANEL_TOP + 23;
        int h = WAVE_PANEL_HEIGHT - 29;
        // Example: a 480 px layout gives w = 466, so 3 buttons fit, and 10 waves make 4 pages of
        // 3. With only 2 waves, buttonsPerPage drops to 2, so the two buttons stretch over the
        // full width.
        int fittingButtons = Math.max(1, w / 130);
        int buttonsPerPage = Math.min(Math.max(1, fittingButtons),
                Math.max(1, waves.size()));
        int pages = pages(waves.size(), buttonsPerPage);
        // Clamping keeps a page number left over from a longer wave list inside the current range.
        wavePage = Math.clamp(wavePage, 0, pages - 1);

        // With paging, 27 px on the left and 25 px on the right are kept for the 22 px arrows. In
        // the 3-per-page example, contentW is 414 and each slot is (414 − 10) / 3 = 134 px.
        int navWidth = pages > 1 ? 52 : 0;
        int contentX = x + (pages > 1 ? 27 : 0);
        int contentW = w - navWidth;
        int gap = 5;
        int slot = Math.max(1, (contentW - (buttonsPerPage - 1) * gap)
                / buttonsPerPage);
        int start = wavePage * buttonsPerPage;
        int end = Math.min(waves.size(), start + buttonsPerPage);
        for (int i = start; i < end; i++) {
            MccUiModels.MabConfiguredWave wave = waves.get(i);
            int localIndex = i - start;
            // The selection test is a supplier, so the button reads selectedWaveIndex when it
            // draws rather than when it is built.
            addRenderableWidget(new WaveButton(contentX + localIndex * (slot + gap), y, slot, h,
                    font, wave, state.maxMobsPerWave(),
                    () -> selectedWaveIndex == wave.waveIndex(),
                    () -> {
                        // Picking a wave drops the mob selection and resets that wave's mob-list
                        // scroll before rebuilding.
                        selectedWaveIndex = wave.waveIndex();
                        selectedEntityType = "";
                        waveMobOffset = 0;
                        rebuildWidgets();
                    }));
        }
        if (pages > 1) {
            AbstractButton previous = MvceWidgets.button(x, y, 22, h, font,
                    Component.literal("‹"), () -> changeWavePage(-1, pages));
            previous.active = wavePage > 0;
            addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(x + w - 22, y, 22, h, font,
                    Component.literal("›"), () -> changeWavePage(1, pages));
            next.active = wavePage < pages - 1;
            addRenderableWidget(next);
        }
    }

    /**
     * Lays out one page of remaining-mob buttons in the left panel. It uses two columns when the
     * panel is at least 390 px wide and one otherwise.
     */
    private void addRemainingMobs(MccUiModels.MabWaveConfigurationState state) {
        List<MccUiModels.MabWaveMob> mobs = state.remaining();
        int x = layout.leftX() + 7;
        int listY = layout.bodyTop() + 24;
        // 24 px below the list is kept for the page arrows and label, but only when there are mobs
        // to page through.
        int pagingReserve = mobs.isEmpty() ? 0 : 24;
        // Example: on a 300 px tall screen, bodyTop is 120 and bodyBottom is 265, so listY = 144
        // and bodyH = 265 − 144 − 24 − 6 = 91. That gives 91 / 41 = 2 rows per page, and bodyH
        // never drops below one row.
        int bodyH = Math.max(MOB_ROW_HEIGHT,
                layout.bodyBottom() - listY - pagingReserve - 6);
        int columns = layout.leftWidth() >= 390 ? 2 : 1;
        int rows = Math.max(1, bodyH / (MOB_ROW_HEIGHT + MOB_GAP));
        int pageSize = rows * columns;
        int pages = pages(mobs.size(), pageSize);
        mobPage = Math.clamp(mobPage, 0, pages - 1);

        // Cell width divides the panel after 7 px margins and a 4 px gap between columns. A 400 px
        // panel gives (400 − 14 − 4) / 2 = 191 px per cell.
        int cellW = (layout.leftWidth() - 14 - (columns - 1) * 4) / columns;
        int start = mobPage * pageSize;
        int end = Math.min(mobs.size(), start + pageSize);
        for (int i = start; i < end; i++) {
            MccUiModels.MabWaveMob mob = mobs.get(i);
            int local = i - start;
            // Buttons fill row by row, so in two columns local index 3 lands in column 1 of row 1.
            int column = local % columns;
            int row = local / columns;
            addRenderableWidget(new RemainingMobButton(
                    x + column * (cellW + 4),
                    listY + row * (MOB_ROW_HEIGHT + MOB_GAP),
                    cellW, MOB_ROW_HEIGHT, font, mob,
                    () -> selectedEntityType.equalsIgnoreCase(safe(mob.entityType())),
                    () -> {
                        // Selecting a mob resets the amount to 1, so a value typed for another mob
                        // is not reused.
                        selectedEntityType = safe(mob.entityType());
                        assignmentAmount = "1";
                        rebuildWidgets();
                    }));
        }
        if (pages > 1) {
            int y = layout.bodyBottom() - 23;
            AbstractButton previous = MvceWidgets.button(x, y, 28, 18, font,
                    Component.literal("‹"), () -> changeMobPage(-1, pages));
            previous.active = mobPage > 0;
            addRenderableWidget(previous);
            AbstractButton next = MvceWidgets.button(
                    layout.leftX() + layout.leftWidth() - 35, y, 28, 18, font,
                    Component.literal("›"), () -> changeMobPage(1, pages));
            next.active = mobPage < pages - 1;
            addRenderableWidget(next);
        }
    }

    /**
     * Builds the right panel's controls upward from bodyBottom: clear wave at the bottom, with the
     * amount box and assign button 29 px above it.
     */
    private void addWaveActions(MccUiModels.MabWaveConfigurationState state) {
        int x = layout.rightX() + 7;
        int w = layout.rightWidth() - 14;
        int actionY = layout.bodyBottom() - 26;
        MvceButton clear = MvceWidgets.button(x, actionY, w, 20, font,
                Component.translatable("screen.mvce.mab_wave.clear"),
                () -> submit("CLEAR_WAVE", selectedWaveIndex, null, null))
                .withItemIcon(Items.BUCKET.getDefaultInstance())
                .withAccent(0xFFFF7B91)
                .withSurfaceAlpha(102);
        // state.wave is looked up by selectedWaveIndex. Clear needs a selected wave that holds at
        // least one mob.
        var selected = state.wave(selectedWaveIndex);
        clear.active = canMutate(state, "CLEAR_WAVE") && selected != null
                && selected.total() > 0;
        addRenderableWidget(clear);

        int assignY = actionY - 29;
        int amountW = Math.min(54, Math.max(38, w / 4));
        amountBox = new EditBox(font, x, assignY, amountW, 21, amountBox,
                Component.translatable("screen.mvce.mab_wave.amount"));
        // Two characters allow values up to 99, while validAmount only accepts 1 to 64.
        amountBox.setMaxLength(2);
        amountBox.setValue(assignmentAmount);
        amountBox.setHint(Component.literal("1–64").setStyle(EditBox.SEARCH_HINT_STYLE));
        amountBox.setTextColor(0xFFF7F8FC);
        amountBox.setTextColorUneditable(0xFF737D94);
        // The box is read-only while an action is still pending.
        amountBox.active = pendingAction.isBlank();
        addRenderableWidget(amountBox);

        MvceButton assign = MvceWidgets.button(x + amountW + 5, assignY,
                w - amountW - 5, 21, font,
                Component.translatable("screen.mvce.mab_wave.assign"), this::assignSelectedMob)
                .withItemIcon(Items.ZOMBIE_SPAWN_EGG.getDefaultInstance())
                .withAccent(0xFF9D7BFF)
                .withSurfaceAlpha(120);
        // canAssign is fixed when the widgets are built; only the amount part is rechecked as the
        // user types.
        boolean canAssign = canMutate(state, "ASSIGN") && selected != null
                && selectedMob(state) != null;
        assign.active = canAssign && validAmount();
        // The responder updates the stored text and the assign button in place, without a rebuild,
        // so typing keeps focus in the box.
        amountBox.setResponder(value -> {
            assignmentAmount = value;
            assign.active = canAssign && validAmount();
        });
        addRenderableWidget(assign);
    }

    /**
     * Reads fresh state at click time and checks again that the selected mob still exists and the
     * amount is valid. parseInt cannot fail once validAmount has passed.
     */
    private void assignSelectedMob() {
        var state = MccUiClient.mabWaveConfigurationState();
        var mob = selectedMob(state);
        if (state == null || mob == null || !validAmount()) {
            return;
        }
        submit("ASSIGN", selectedWaveIndex,
                mob.entityType(), Integer.parseInt(assignmentAmount));
    }

    /**
     * waveIndex, entityType and amount are null when the action does not use them, as with
     * AUTOFILL and START_BATTLE.
     */
    private void submit(String action, Integer waveIndex,
                        String entityType,
                        Integer amount) {
        var state = MccUiClient.mabWaveConfigurationState();
        // The gate is checked again at send time, because a click can arrive after another action
        // began or the state changed.
        if (state == null || !canMutate(state, action)
                || action.equals("START_BATTLE") && battleStartPending) {
            return;
        }
        // The pending mark is set before the request, so an early result still finds it. If
        // sending fails, the mark is cleared at once and the buttons come back.
        pendingAction = action;
        status = translated("screen.mvce.mab_wave.status.sending");
        // The revision the edit was based on is sent with the request. A STALE_REVISION answer in
        // acceptOperationResult then triggers a reload.
        boolean sent = MccUiClient.requestMabWaveAction(
                state.waveRevision(), action, waveIndex,
                entityType, amount, this::acceptOperationResult);
        if (!sent) {
            pendingAction = "";
            status = translated("screen.mvce.mab_wave.status.send_failed");
        }
        rebuildWidgets();
    }

    /**
     * Settles a sent action from the result code and success flag. The STALE_REVISION check runs
     * before the success flag is looked at.
     */
    private void acceptOperationResult(
            MccUiModels.MabWaveOperationResult result) {
        // A null code becomes empty and the rest is upper-cased, so the checks below ignore case.
        String code = safe(result.code()).toUpperCase(Locale.ROOT);
        if (code.equals("STALE_REVISION")) {
            // The server rejected an outdated revision; reload the state before allowing further edits.
            pendingAction = "";
            awaitingState = false;
            waitingForStaleState = true;
            selectedEntityType = "";
            assignmentAmount = "1";
            status = translated("screen.mvce.mab_wave.status.stale");
            MccUiClient.requestMabWaveState();
        } else if (!result.successful()) {
            pendingAction = "";
            awaitingState = false;
            status = translated("screen.mvce.mab_wave.status.failed", displayCode(code));
        } else if ("START_BATTLE".equalsIgnoreCase(result.actionId())) {
            pendingAction = "";
            awaitingState = false;
            battleStartPending = true;
            status = translated("screen.mvce.mab_wave.status.battle_waiting");
        } else {
            // Keep the action pending until the updated state arrives.
            awaitingState = true;
            status = translated("screen.mvce.mab_wave.status.synchronizing");
        }
        // Results can arrive after the screen is removed, and in that case only the fields are
        // updated.
        if (screenVisible) {
            rebuildWidgets();
        }
    }

    /**
     * Every edit button and submit share this gate. It requires a team, a phase of WAVE_EDIT in
     * any letter case, the action listed as allowed, and no earlier action still pending or
     * waiting for state.
     */
    private boolean canMutate(
            MccUiModels.MabWaveConfigurationState state, String action) {
        return state != null && state.teamId() != null
                && "WAVE_EDIT".equalsIgnoreCase(safe(state.phase()))
                && state.allows(action)
                && pendingAction.isBlank()
                && !awaitingState;
    }

    /**
     * Accepts only whole numbers from 1 to 64. Empty or non-numeric text fails to parse and counts
     * as invalid.
     */
    private boolean validAmount() {
        try {
            int value = Integer.parseInt(assignmentAmount);
            return value >= 1 && value <= 64;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Returns the first remaining mob whose entityType matches the selection, ignoring case. It
     * returns null when nothing is selected or that mob is no longer listed.
     */
    private MccUiModels.MabWaveMob selectedMob(
            MccUiModels.MabWaveConfigurationState state) {
        if (state == null) {
            return null;
        }
        return state.remaining().stream()
                .filter(mob -> selectedEntityType.equalsIgnoreCase(safe(mob.entityType())))
                .findFirst()
                .orElse(null);
    }

    /**
     * Brings the saved selection in line with new state, then moves the wave page so the selected
     * wave is visible.
     */
    private void normalizeSelection(
            MccUiModels.MabWaveConfigurationState state) {
        selectedWaveIndex = MccUiFeaturePolicy.normalizeWaveSelection(
                state.waves().stream()
                        .map(MccUiModels.MabConfiguredWave::waveIndex)
                        .toList(),
                selectedWaveIndex);
        // A mob selection is dropped once that mob is no longer among the remaining ones, for
        // example after all of it was assigned.
        if (selectedMob(state) == null) {
            selectedEntityType = "";
        }
        int selectedPosition = -1;
        for (int i = 0; i < state.waves().size(); i++) {
            if (state.waves().get(i).waveIndex() == selectedWaveIndex) {
                selectedPosition = i;
                break;
            }
        }
        // Uses the fitting count from addWaveSelectors. With 3 per page, the wave at list position
        // 7 lands on page 7 / 3 = 2.
        int pageSize = Math.max(1, (layout.width() - 14) / 130);
        if (selectedPosition >= 0) {
            wavePage = selectedPosition / pageSize;
        }
    }

    /**
     * pages is the count captured when the arrow buttons were built.
     */
    private void changeWavePage(int direction, int pages) {
        wavePage = Math.clamp(wavePage + direction, 0, pages - 1);
        rebuildWidgets();
    }

    private void changeMobPage(int direction, int pages) {
        mobPage = Math.clamp(mobPage + direction, 0, pages - 1);
        rebuildWidgets();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                 double scrollX,
                                 double scrollY) {
        // Only vertical scrolling with a built layout and loaded state is handled here; everything
        // else goes to the base screen.
        if (scrollY == 0.0 || layout == null) {
            return super.mouseScrolled(mouseX, mouseY,
                    scrollX, scrollY);
        }
        var state = MccUiClient.mabWaveConfigurationState();
        if (state == null) {
            return super.mouseScrolled(mouseX, mouseY,
                    scrollX, scrollY);
        }
        // Scrolling down (negative scrollY) moves to the next page or row, and scrolling up moves
        // back.
        int direction = scrollY < 0.0 ? 1 : -1;

        // Over the wave panel band, at any x, the wheel flips wave pages. If the page does not
        // change, the event falls through to the later checks and finally to the base screen.
        if (mouseY >= PANEL_TOP && mouseY < layout.bodyTop()) {
            int pageSize = Math.max(1, (layout.width() - 14) / 130);
            int pages = pages(state.waves().size(), pageSize);
            int before = wavePage;
            wavePage = Math.clamp(wavePage + direction, 0, pages - 1);
            if (before != wavePage) {
                rebuildWidgets();
                return true;
            }
        }

        if (mouseX >= layout.leftX()
                && mouseX < layout.leftX() + layout.leftWidth()
                && mouseY >= layout.bodyTop()
                && mouseY < layout.bodyBottom()) {
            // Recomputes the page size used by addRemainingMobs. With mobs present, its 24 + 6 px
            // reserve equals the 30 used here.
            int listY = layout.bodyTop() + 24;
            int columns = layout.leftWidth() >= 390 ? 2 : 1;
            int rows = Math.max(1, (layout.bodyBottom() - listY - 30)
                    / (MOB_ROW_HEIGHT + MOB_GAP));
            int pages = pages(state.remaining().size(), rows * columns);
            int before = mobPage;
            mobPage = Math.clamp(mobPage + direction, 0, pages - 1);
            if (before != mobPage) {
                rebuildWidgets();
                return true;
            }
        }

        // This region covers the selected wave's mob rows, between the title and the spawn-order
        // area. Scrolling here moves the first row shown.
        if (mouseX >= layout.rightX()
                && mouseX < layout.rightX() + layout.rightWidth()
                && mouseY >= layout.bodyTop() + 38
                && mouseY < layout.bodyBottom() - 62) {
            var wave = state.wave(selectedWaveIndex);
            int visible = visibleWaveMobRows();
            // Example: a wave with 7 mobs and 4 visible rows allows offsets 0 to 3.
            int maximum = Math.max(0, (wave == null ? 0 : wave.mobs().size()) - visible);
            int before = waveMobOffset;
            waveMobOffset = Math.clamp(waveMobOffset + direction, 0, maximum);
            if (before != waveMobOffset) {
                rebuildWidgets();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics,
                                  int mouseX,
                                  int mouseY,
                                  float partialTick) {
        // Dims the whole screen first, then draws the three panels and the footer band over it.
        graphics.fill(0, 0, width, height, 0x99090B12);
        if (layout == null) {
            return;
        }
        // panel takes the bottom edge as its fourth argument, not a height, so the wave panel
        // spans PANEL_TOP to PANEL_TOP + 70.
        panel(graphics, layout.x(), PANEL_TOP,
                layout.width(), PANEL_TOP + WAVE_PANEL_HEIGHT);
        panel(graphics, layout.leftX(), layout.bodyTop(),
                layout.leftWidth(), layout.bodyBottom());
        panel(graphics, layout.rightX(), layout.bodyTop(),
                layout.rightWidth(), layout.bodyBottom());
        graphics.fill(0, height - FOOTER_HEIGHT, width, height, 0xB010131E);
        // Draws a one-pixel light line along the top edge of the footer band.
        graphics.fill(0, height - FOOTER_HEIGHT, width,
                (height - FOOTER_HEIGHT) + 1,
                0x29FFFFFF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics,
                                   int mouseX,
                                   int mouseY,
                                   float partialTick) {
        // Widgets draw first through the base class, and the text below is drawn over the panels
        // each frame.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (layout == null) {
            return;
        }
        var state = MccUiClient.mabWaveConfigurationState();
        if (state == null) {
            graphics.centeredText(font,
                    Component.translatable("screen.mvce.mab_wave.loading"),
                    width / 2, height / 2 - 8, 0xFFAEB6C9);
            return;
        }

        graphics.text(font, Component.translatable("screen.mvce.mab_wave.waves"),
                layout.x() + 7, PANEL_TOP + 8, 0xFFAEB6C9);
        // The page label uses the plain fitting count and appears only when the waves need more
        // than one page.
        int pageSize = Math.max(1, (layout.width() - 14) / 130);
        int pages = pages(state.waves().size(), pageSize);
        if (pages > 1) {
            graphics.centeredText(font, Component.translatable(
                            "screen.mvce.mab_wave.page", wavePage + 1, pages),
                    layout.x() + layout.width() / 2,
                    PANEL_TOP + 8, 0xFF737D94);
        }
        // The team summary is right-aligned in the wave panel and cut to half the layout width.
        // Its color comes from MabTeamDisplay.color, with grey as the fallback argument.
        String team = state.teamId() == null
                ? "–"
                : MabTeamDisplay.name(state.teamName(), translated("screen.mvce.mab.team_unknown"));
        String meta = translated("screen.mvce.mab_wave.summary", team, Math.max(0, state.remainingTotal()));
        graphics.text(font, fit(meta, layout.width() / 2),
                layout.x() + layout.width()
                        - font.width(fit(meta, layout.width() / 2)) - 7,
                PANEL_TOP + 8, MabTeamDisplay.color(state.teamColor(), 0xFFAEB6C9));

        graphics.text(font, Component.translatable(
                        "screen.mvce.mab_wave.remaining", Math.max(0, state.remainingTotal())),
                layout.leftX() + 7, layout.bodyTop() + 8, 0xFFAEB6C9);
        renderRemainingEmptyState(graphics, state);
        renderMobPage(graphics, state);

        // The right panel title shows the selected wave's number, its current total and the
        // per-wave maximum, or a no-wave message.
        var selected = state.wave(selectedWaveIndex);
        String rightTitle = selected == null
                ? translated("screen.mvce.mab_wave.no_wave")
                : translated(
                "screen.mvce.mab_wave.wave_title",
                selected.number(),
                selected.total(),
                Math.max(0, state.maxMobsPerWave()));
        graphics.text(font, fit(rightTitle,
                        layout.rightWidth() - 14),
                layout.rightX() + 7, layout.bodyTop() + 8, 0xFFF7F8FC);
        renderSelectedWave(graphics, state, selected);

        // Green means a battle start succeeded and tan means the screen is waiting for state
        // reloaded after a stale revision; otherwise the line is grey. battleStartPending wins
        // when both flags are set.
        if (!status.isBlank()) {
            graphics.centeredText(font, fit(status, Math.max(100, width - 210)),
                    width / 2, height - 40,
                    battleStartPending
                            ? 0xFF66E2A3
                            : waitingForStaleState
                            ? 0xFFB39A72
                            : 0xFFAEB6C9);
        }
        // The state revision is shown at the bottom right, on the same line as the status.
        String revision = "#" + state.waveRevision();
        graphics.text(font, revision, width - font.width(revision) - 8,
                height - 40, 0xFF737D94);
    }

    /**
     * Chooses which message replaces an empty remaining list.
     */
    private void renderRemainingEmptyState(
            GuiGraphicsExtractor graphics,
            MccUiModels.MabWaveConfigurationState state) {
        if (!state.remaining().isEmpty()) {
            return;
        }
        // assigned is the sum of all wave totals, passed to MccUiFeaturePolicy together with
        // remainingTotal.
        int assigned = state.waves().stream()
                .mapToInt(MccUiModels.MabConfiguredWave::total)
                .sum();
        String messageKey;
        // A positive remainingTotal with an empty list means mobs are counted but not listed,
        // which gets its own message.
        if (state.remainingTotal() > 0) {
            messageKey = "screen.mvce.mab_wave.remaining.unavailable";
        } else if (MccUiFeaturePolicy.mabWaveHasCapturedMobs(
                state.remainingTotal(), assigned)) {
            messageKey = "screen.mvce.mab_wave.remaining.distributed";
        } else {
            messageKey = "screen.mvce.mab_wave.remaining.empty";
        }
        // The message is centered vertically in the body, but at least 35 px below its top on
        // short screens.
        graphics.centeredText(font, Component.translatable(messageKey),
                layout.leftX() + layout.leftWidth() / 2,
                layout.bodyTop() + Math.max(35,
                        (layout.bodyBottom() - layout.bodyTop()) / 2),
                0xFF737D94);
    }

    /**
     * Draws the page label between the mob arrows, and nothing for an empty list or a single page.
     */
    private void renderMobPage(
            GuiGraphicsExtractor graphics,
            MccUiModels.MabWaveConfigurationState state) {
        if (state.remaining().isEmpty()) {
            return;
        }
        int listY = layout.bodyTop() + 24;
        int columns = layout.leftWidth() >= 390 ? 2 : 1;
        int rows = Math.max(1, (layout.bodyBottom() - listY - 30)
                / (MOB_ROW_HEIGHT + MOB_GAP));
        int pages = pages(state.remaining().size(), rows * columns);
        if (pages <= 1) {
            return;
        }
        String page = translated("screen.mvce.mab_wave.page", mobPage + 1, pages);
        graphics.centeredText(font, page, layout.leftX() + layout.leftWidth() / 2,
                layout.bodyBottom() - 19, 0xFF737D94);
    }

    /**
     * Draws the selected wave's mobs in rows 19 px apart, starting 28 px below the panel top. It
     * then draws the spawn order and the label for the amount box built in addWaveActions.
     */
    private void renderSelectedWave(
            GuiGraphicsExtractor graphics,
            MccUiModels.MabWaveConfigurationState state,
            MccUiModels.MabConfiguredWave wave) {
        int x = layout.rightX() + 7, y = layout.bodyTop() + 28;
        int width = layout.rightWidth() - 14;
        if (wave == null || wave.mobs().isEmpty()) {
            graphics.text(font, Component.translatable("screen.mvce.mab_wave.wave.empty"),
                    x, y, 0xFF737D94);
        } else {
            int rowsAvailable = visibleWaveMobRows();
            // The offset is clamped here too, because the wave may have lost mobs since the last
            // scroll.
            waveMobOffset = Math.clamp(waveMobOffset, 0,
                    Math.max(0, wave.mobs().size() - rowsAvailable));
            for (int i = waveMobOffset; i < Math.min(wave.mobs().size(),
                    waveMobOffset + rowsAvailable); i++) {
                var mob = wave.mobs().get(i);
                ItemStack icon = icon(mob.icon());
                // With an icon, the name moves 20 px right, and it is cut to leave 34 px for the
                // amount on the right.
                int textX = x;
                if (!icon.isEmpty()) {
                    graphics.item(icon, x, y - 4);
                    textX += 20;
                }
                graphics.text(font, fit(mobName(mob), width - (textX - x) - 34),
                        textX, y, 0xFFAEB6C9);
                String amount = "×" + Math.max(0, mob.amount());
                graphics.text(font, amount, x + width - font.width(amount),
                        y, 0xFF42D6C8);
                y += 19;
            }
        }

        int orderY = layout.bodyBottom() - 105;
        // Up to eight spawn-order entries are humanized and joined with arrows, as in "Zombie →
        // Skeleton". A missing wave or an empty order shows a dash.
        String order = wave == null || wave.spawnOrder().isEmpty()
                ? "–"
                : wave.spawnOrder().stream()
                .map(MabWaveConfigurationScreen::humanize)
                .limit(8)
                .reduce((left, right) -> left + " → " + right)
                .orElse("–");
        // The ellipsis marks that entries past the eighth were left out.
        if (wave != null && wave.spawnOrder().size() > 8) {
            order += " …";
        }
        graphics.text(font, Component.translatable("screen.mvce.mab_wave.spawn_order"),
                x, orderY, 0xFFAEB6C9);
        graphics.text(font, fit(order, width), x, orderY + 12, 0xFF737D94);
        graphics.text(font, Component.translatable("screen.mvce.mab_wave.amount"),
                x, layout.bodyBottom() - 69, 0xFFAEB6C9);
        // Drawn 20 px below bodyTop when the state reports that every team is configured.
        if (state.allTeamsConfigured()) {
            String ready = translated("screen.mvce.mab_wave.all_teams_ready");
            graphics.text(font, fit(ready, width), x, layout.bodyTop() + 20, 0xFF66E2A3);
        }
    }

    /**
     * Counts the 19 px rows that fit after 127 px are kept for the title, spawn order and
     * controls, with at least one row. A 145 px tall body gives (145 − 127) / 19 = 0, which is
     * raised to 1.
     */
    private int visibleWaveMobRows() {
        return Math.max(1, (layout.bodyBottom() - layout.bodyTop() - 127) / 19);
    }

    /**
     * Makes a 1 px light border by filling the whole rectangle, then filling the inside with the
     * dark panel color.
     */
    private void panel(GuiGraphicsExtractor graphics, int x, int y,
                       int width, int bottom) {
        graphics.fill(x, y, x + width, bottom, 0x29FFFFFF);
        graphics.fill(x + 1, y + 1, x + width - 1, bottom - 1,
                0xB8161A28);
    }

    /**
     * MccUiClient calls this when its data changes, because the screen registers itself in init.
     */
    @Override
    public void onMccDataChanged() {
        var state = MccUiClient.mabWaveConfigurationState();
        // The same object delivered again only triggers the rebuild below.
        if (state != null && state != observedState) {
            observedState = state;
            normalizeSelection(state);
            // A stale reload takes precedence. Otherwise, a successful edit that was waiting for
            // state is settled now that newer state has arrived.
            if (waitingForStaleState) {
                waitingForStaleState = false;
                awaitingState = false;
                pendingAction = "";
                status = translated("screen.mvce.mab_wave.status.stale_loaded");
            } else if (awaitingState) {
                awaitingState = false;
                pendingAction = "";
                status = translated("screen.mvce.mab_wave.status.updated");
            }
        }
        if (screenVisible) {
            rebuildWidgets();
        }
    }

    @Override
    public void onClose() {
        // MccUiClient is told the screen is closing before the base class handles the close.
        MccUiClient.closeScreen();
        super.onClose();
    }

    @Override
    public void removed() {
        // Marks the screen as gone and stops data notifications. init registers the screen again
        // if it is shown again.
        screenVisible = false;
        MccUiClient.unregisterListener(this);
        super.removed();
    }

    /**
     * Centers a layout 10 px from each side, clamped to 250–1000 px, and splits the body 58/42
     * with a 6 px gap. Example: a 500 px screen gives width 480 at x = 10, leftWidth = 474 × 58 /
     * 100 = 274 and rightWidth = 200.
     */
    private Layout layout() {
        int x = 10;
        int width = Math.clamp(this.width - x * 2, 250, 1000);
        x = (this.width - width) / 2;
        int bodyTop = PANEL_TOP + WAVE_PANEL_HEIGHT + PANEL_GAP;
        int bodyBottom = height - FOOTER_HEIGHT - 4;
        int leftWidth = Math.max(125, (width - PANEL_GAP) * 58 / 100);
        int rightWidth = width - PANEL_GAP - leftWidth;
        // The right panel keeps at least 118 px. On a 260 px screen the width becomes 250 at x = 5
        // and the split gives 141 and 103, so right is raised to 118 and left becomes 126.
        if (rightWidth < 118) {
            rightWidth = 118;
            leftWidth = Math.max(125, width - PANEL_GAP - rightWidth);
        }
        return new Layout(x, width, x, leftWidth, x + leftWidth + PANEL_GAP, rightWidth,
                bodyTop, bodyBottom);
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it cuts the text so the text plus "…"
     * fits in maxWidth; a null value becomes empty.
     */
    private String fit(String value, int maxWidth) {
        String text = safe(value);
        if (font.width(text) <= maxWidth) {
            return text;
        }
        return font.plainSubstrByWidth(text,
                Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    /**
     * Ceiling division with at least one page. 7 items at 3 per page give (7 + 2) / 3 = 3 pages,
     * and an empty list still gives 1, so pages − 1 is a valid clamp bound.
     */
    private static int pages(int size, int pageSize) {
        return Math.max(1, (Math.max(0, size) + Math.max(1, pageSize) - 1)
                / Math.max(1, pageSize));
    }

    /**
     * Picks a display name in order: the translation of translationKey when the language has one
     * (a missing key comes back as the key itself), then fallbackName, then the humanized key,
     * then the humanized entityType.
     */
    private static String mobName(MccUiModels.MabWaveMob mob) {
        String key = safe(mob.translationKey());
        if (!key.isBlank()) {
            String translated = Component.translatable(key).getString();
            if (!translated.equals(key)) {
                return translated;
            }
        }
        if (!safe(mob.fallbackName()).isBlank()) {
            return mob.fallbackName();
        }
        if (!safe(mob.key()).isBlank()) {
            return humanize(mob.key());
        }
        return humanize(mob.entityType());
    }

    /**
     * Resolves an item id such as "minecraft:spawner" to its default stack. A null, unparsable or
     * unregistered id gives the empty stack, which callers test with isEmpty to skip drawing.
     */
    private static ItemStack icon(String id) {
        Identifier identifier = id == null ? null : Identifier.tryParse(id);
        return identifier == null
                ? ItemStack.EMPTY
                : BuiltInRegistries.ITEM.getOptional(identifier)
                .map(Item::getDefaultInstance)
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Looks up a lower-case translation key for the error code and falls back to the humanized
     * code when none exists. For example, an untranslated "NOT_ALLOWED" reads "Not allowed".
     */
    private static String displayCode(String code) {
        if (code == null || code.isBlank()) {
            return "–";
        }
        String key = "screen.mvce.mab_wave.error."
                + code.toLowerCase(Locale.ROOT);
        String translated = translated(key);
        return translated.equals(key) ? humanize(code) : translated;
    }

    /**
     * Removes every "minecraft:", turns underscores into spaces, lower-cases the text and
     * capitalizes the first letter, so "minecraft:zombie_villager" becomes "Zombie villager".
     * Blank input gives a dash.
     */
    private static String humanize(String value) {
        String text = safe(value).replace("minecraft:", "")
                .replace('_', ' ').strip().toLowerCase(Locale.ROOT);
        return text.isEmpty()
                ? "–"
                : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Resolves the key in the current language right away, giving plain text for width measuring
     * and string building.
     */
    private static String translated(String key, Object... arguments) {
        return Component.translatable(key, arguments).getString();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * x and leftX hold the same value, and rightX is leftX + leftWidth + PANEL_GAP. bodyTop and
     * bodyBottom bound both body panels.
     */
    private record Layout(int x, int width, int leftX, int leftWidth,
                          int rightX, int rightWidth, int bodyTop,
                          int bodyBottom) {
    }

    /**
     * Wave tile showing a spawner icon, the wave title and its total against the per-wave maximum.
     * The screen supplies the selection test and the click action.
     */
    private static final class WaveButton extends AbstractButton {
        private final Font font;
        private final MccUiModels.MabConfiguredWave wave;
        private final int maximum;
        private final BooleanSupplier selected;
        private final Runnable action;

        private WaveButton(int x, int y, int width, int height, Font font,
                           MccUiModels.MabConfiguredWave wave, int maximum,
                           BooleanSupplier selected, Runnable action) {
            // The label is only the wave number; updateWidgetNarration replaces it with a fuller
            // message before narration.
            super(x, y, width, height,
                    Component.literal(Integer.toString(wave.number())));
            this.font = font;
            this.wave = wave;
            this.maximum = maximum;
            this.selected = selected;
            this.action = action;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            // The action runs only while the tile is active, so a disabled tile ignores presses.
            if (active) {
                action.run();
            }
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics,
                                       int mouseX, int mouseY,
                                       float partialTick) {
            boolean selectedButton = selected.getAsBoolean();
            boolean hovered = active && isHoveredOrFocused();
            // Selected tiles get a solid accent border and fill and hovered tiles a faint one; all
            // others get fully transparent colors.
            int border = selectedButton
                    ? 0xFF42D6C8
                    : hovered ? 0x4D9D7BFF : 0x00000000;
            int fill = selectedButton
                    ? 0xC0282440
                    : hovered ? 0x70161A28 : 0x00000000;
            // Only draw colors with a non-zero alpha channel.
            if ((border >>> 24) != 0) {
                graphics.fill(getX(), getY(), getRight(), getBottom(), border);
            }
            if ((fill >>> 24) != 0) {
                graphics.fill(getX() + 1, getY() + 1,
                        getRight() - 1, getBottom() - 1, fill);
            }
            // A narrow accent bar along the left edge marks the selected tile.
            if (selectedButton) {
                graphics.fill(getX() + 1, getY() + 1,
                        getX() + 3, getBottom() - 1, 0xFF42D6C8);
            }
            graphics.item(Items.SPAWNER.getDefaultInstance(), getX() + 7,
                    getY() + (getHeight() - 16) / 2);
            String title = translated("screen.mvce.mab_wave.wave", wave.number());
            graphics.text(font, fit(font, title, getWidth() - 31),
                    getX() + 28, getY() + 7, 0xFFF7F8FC);
            // The total turns the warning color only when it exceeds a positive maximum, so a
            // maximum of 0 or less never flags.
            String amount = wave.total() + "/" + Math.max(0, maximum);
            graphics.text(font, amount, getX() + 28, getY() + 22,
                    wave.total() > maximum && maximum > 0 ? 0xFFFF7B91 : 0xFFAEB6C9);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // The message is rebuilt with the current totals right before each narration.
            setMessage(Component.translatable(
                    "screen.mvce.mab_wave.wave_narration", wave.number(),
                    wave.total(), maximum));
            defaultButtonNarrationText(output);
        }
    }

    /**
     * Row button for one remaining mob, with the icon, name and amount on the first line and the
     * raw key on the second. The icon is resolved once, when the button is built.
     */
    private static final class RemainingMobButton extends AbstractButton {
        private final Font font;
        private final MccUiModels.MabWaveMob mob;
        private final BooleanSupplier selected;
        private final Runnable action;
        private final ItemStack icon;

        private RemainingMobButton(int x, int y, int width, int height,
                                   Font font, MccUiModels.MabWaveMob mob,
                                   BooleanSupplier selected, Runnable action) {
            super(x, y, width, height,
                    Component.literal(mobName(mob)));
            this.font = font;
            this.mob = mob;
            this.selected = selected;
            this.action = action;
            this.icon = icon(mob.icon());
        }

        @Override
        public void onPress(InputWithModifiers input) {
            if (active) {
                action.run();
            }
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics,
                                       int mouseX, int mouseY,
                                       float partialTick) {
            boolean selectedButton = selected.getAsBoolean();
            boolean hovered = active && isHoveredOrFocused();
            int border = selectedButton
                    ? 0xFF42D6C8
                    : hovered ? 0x4D9D7BFF : 0x00000000;
            int fill = selectedButton
                    ? 0xC0282440
                    : hovered ? 0x70161A28 : 0x00000000;
            if ((border >>> 24) != 0) {
                graphics.fill(getX(), getY(), getRight(), getBottom(), border);
            }
            if ((fill >>> 24) != 0) {
                graphics.fill(getX() + 1, getY() + 1,
                        getRight() - 1, getBottom() - 1, fill);
            }
            if (selectedButton) {
                graphics.fill(getX() + 1, getY() + 1,
                        getX() + 3, getBottom() - 1, 0xFF42D6C8);
            }
            // The text shifts 21 px right when the row has an icon.
            int x = getX() + 7;
            if (!icon.isEmpty()) {
                graphics.item(icon, x, getY() + (getHeight() - 16) / 2);
                x += 21;
            }
            String amount = "×" + Math.max(0, mob.amount());
            // The name's width leaves room for the right-aligned amount and the margins.
            graphics.text(font, fit(font, mobName(mob),
                            getRight() - x - font.width(amount) - 12),
                    x, getY() + 7, 0xFFF7F8FC);
            graphics.text(font, amount, getRight() - font.width(amount) - 7,
                    getY() + 7, 0xFF42D6C8);
            graphics.text(font, fit(font, safe(mob.key()),
                            getRight() - x - 7), x, getY() + 21,
                    0xFF737D94);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            setMessage(Component.translatable(
                    "screen.mvce.mab_wave.mob_narration",
                    mobName(mob), mob.amount()));
            defaultButtonNarrationText(output);
        }
    }

    /**
     * Static twin of the instance fit, for the nested button classes, which pass in their own font
     * because they cannot reach the screen's.
     */
    private static String fit(Font font, String value, int maxWidth) {
        String text = safe(value);
        if (font.width(text) <= maxWidth) {
            return text;
        }
        return font.plainSubstrByWidth(text,
                Math.max(0, maxWidth - font.width("…"))) + "…";
    }
}
