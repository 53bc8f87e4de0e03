package com.calmevia.vanilla_client_enhancements.features.challenges;
import com.calmevia.vanilla_client_enhancements.gui.MvceFooterLayout;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private final Map<String, Boolean> draftEnabled = draft.enabled;

    private String selectedCategory = "all";
    private boolean operationPending;

    private final Set<String> expandedPunishmentModules = new HashSet<>();

    private Layout layout;

    private record PageIndicator(int centerX, int y, int availableWidth, int current, int total) {
    }

    private EditBox teamSearchBox;

    private EditBox teamNameBox;

    private AbstractButton teamRenameButton;

    private String teamQuery = "";

    private String teamNameInput = "";

    private String teamStatus = "";

    private int selectedTeamId = -1;

    private String selectedPlayerUuid;

    private int teamPage;

    private boolean teamSearchDirty;

    private boolean showAllTeamPlayers;

    private int teamSearchDelay;

    private boolean focusTeamSearchAfterRebuild;

    private boolean teamNameDirty;

    private int teamNameTeamId = -1;

    private boolean teamOperationPending;

    private long awaitedTeamRevision = -1L;

    private PageIndicator teamPlayerPageIndicator;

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

    private void refreshTeamRenameButton(MccUiModels.TeamState state, MccUiModels.TeamSlot selected) {
        if (teamRenameButton == null) return;
        teamRenameButton.active = state.allows("rename") && selected.renameable()
                && !teamNameInput.strip().isBlank() && teamNameDirty && !teamOperationPending;
    }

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

    private void addTeamPlayers(MccUiModels.TeamState state, int x, int width, int top, int bottom) {
        EditBox previous = teamSearchBox;
        boolean restoreFocus = focusTeamSearchAfterRebuild || previous != null && previous.isFocused();
        focusTeamSearchAfterRebuild = false;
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

        int listTop = top + 49;
        int available = bottom - listTop;
        int rows = Math.max(1, available / 29);
        java.util.List<MccUiModels.TeamPlayer> entries = visibleTeamPlayers(state);
        int totalPages = Math.max(0, (entries.size() - 1) / rows);
        teamPage = Math.clamp(teamPage, 0, totalPages);
        int firstRow = teamPage * rows;
        int lastRow = Math.min(entries.size(), firstRow + rows);
        for (int i = firstRow; i < lastRow; i++) {
            MccUiModels.TeamPlayer entry = entries.get(i);
            int y = listTop + (i - firstRow) * 29;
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
        int navigationY = layout.contentBottom() - 23;
        teamPlayerPageIndicator = new PageIndicator(x + width / 2, navigationY + 5,
                Math.max(30, width - 174), teamPage + 1,
                totalPages + 1);
        if (totalPages > 0) {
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
            nextPage.active = teamPage < totalPages
                    && !MccUiClient.teamStateRequestPending();
            addRenderableWidget(nextPage);
        }
    }

    private java.util.List<MccUiModels.TeamPlayer> visibleTeamPlayers(MccUiModels.TeamState state) {
        if (showAllTeamPlayers) return state.players().entries();
        return state.players().entries().stream()
                .filter(player -> player.teamId() == null
                        || Objects.equals(player.teamId(), selectedTeamId))
                .toList();
    }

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

    private void requestTeamPage() {
        focusTeamSearchAfterRebuild = teamSearchBox != null && teamSearchBox.isFocused();
        MccUiClient.requestTeamState(teamQuery, 0, 100);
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

    private void beginTeamOperation() {
        teamOperationPending = true;
        teamStatus = translated("screen.mvce.challenges.teams.status.saving");
        rebuildWidgets();
    }

    private void finishTeamOperation(MccUiModels.TeamOperationResult result) {
        teamStatus = result.fallbackText() == null || result.fallbackText().isBlank()
                ? result.code()
                : result.fallbackText();
        if (MccUiFeaturePolicy.reloadTeamStateAfter(result.code())) {
            awaitedTeamRevision = -1L;
            teamOperationPending = false;
            MccUiClient.requestTeamState(teamQuery, 0, 100);
        } else {
            awaitedTeamRevision = result.teamRevision();
            teamOperationPending = true;
            teamNameDirty = false;
        }
        rebuildWidgets();
    }

    private void addTeamFooter() {
        MvceFooterLayout footer = addManagementFooter(this::returnToChallenges,
                !operationPending && !teamOperationPending, () -> {
                    selectedPlayerUuid = null;
                    teamPage = 0;
                    MccUiClient.requestTeamState(teamQuery, 0, 100);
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

    private int moduleListTop() {
        int controlsY = layout.wide() || technicalView()
                ? 48
                : 74;
        int searchPadding = selectedCategory.equals("active") || technicalView()
                ? 51
                : 27;
        return controlsY + searchPadding;
    }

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

}
