package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private final Map<String, Boolean> draftEnabled = draft.enabled;
    private final Map<String, String> selectedSettingGroups = new LinkedHashMap<>();
    private String localStatus = "";
    private int settingPage;
    private boolean narrowDetails;
    private final Set<String> expandedPunishmentModules = new HashSet<>();
    private boolean compactDetailDescription;
    private Layout layout;

    private void toggleOwnPunishments(MccUiModels.ChallengeModule module) {
        if (!expandedPunishmentModules.remove(module.id())) {
            expandedPunishmentModules.add(module.id());
        }
        settingPage = 0;
        rebuildWidgets();
    }

    private int addPunishmentHeader(MccUiModels.ChallengeModule module, int x, int y, int width) {
        MccUiModels.Setting setting = module.settings().stream()
                .filter(s -> s.key().equals("punishment_profile"))
                .findFirst()
                .orElse(null);
        if (setting == null) return y;

        String choice = stringValue(draftValue(module, setting));
        PunishmentModels.State profiles = MccUiClient.punishmentState();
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
        if (own) shown.withAccent(-6456321).withItemIcon(Items.IRON_BARS.getDefaultInstance());
        shown.active = own || profile != null;
        shown.setTooltip(Tooltip.create(PunishmentScreen.tr("effective", effective).append("\n")
                .append(PunishmentScreen.tr(own ? expanded ? "collapse" : "expand" : "edit_profile"))));
        addRenderableWidget(shown);
        return y + 50;
    }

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
        List<MccUiModels.Setting> allSettings = visibleSettings(module);
        boolean expanded = ownPunishmentsExpanded(module);
        List<MccUiModels.Setting> ownSettings = expanded
                ? allSettings.stream().filter(setting -> setting.key().startsWith("punishment_")).toList()
                : List.of();
        List<MccUiModels.Setting> regularSettings = expanded
                ? allSettings.stream().filter(setting -> !setting.key().startsWith("punishment_")).toList()
                : allSettings;
        List<MccUiModels.SettingGroup> groups = settingGroups(regularSettings);
        int settingTop = top + 66;
        int extraHeaders = (expanded ? 20 : 0) + (groups.size() > 1 ? 24 : 0);
        // Shrinks the description when too little room is left for the setting list
        compactDetailDescription = layout.contentBottom() - settingTop - 25 - extraHeaders < 46;
        if (compactDetailDescription) settingTop = top + 24;
        boolean punishmentHeader = MccUiClient.punishmentAvailable()
                && module.settings().stream().anyMatch(s -> s.key().equals("punishment_profile"));
        if ("monster_army_battle".equalsIgnoreCase(module.id()) && MccUiClient.mabArenaSetupAvailable()) {
            MvceButton arenaSetup = MvceWidgets.button(x, settingTop, contentWidth, 22, font,
                            Component.translatable("screen.mvce.challenges.mab_setup.button"), () -> {
                                if (!MccUiClient.requestMabArenaSetupOpen()) {
                                    localStatus = translated("screen.mvce.challenges.mab_setup.unavailable");
                                }
                            })
                    .withItemIcon(Items.COMPASS.getDefaultInstance())
                    .withAccent(-12396856)
                    .withSurfaceAlpha(120);
            arenaSetup.setTooltip(Tooltip.create(Component.translatable("screen.mvce.challenges.mab_setup.tooltip")));
            addRenderableWidget(arenaSetup);
            settingTop += 29;
        }
        List<MccUiModels.Setting> settings = regularSettings;
        if (groups.size() > 1) {
            MccUiModels.SettingGroup group = selectedSettingGroup(module, groups);
            addSettingGroupSelector(module, group, groups, regularSettings, x, settingTop, contentWidth);
            settingTop += 24;
            settings = regularSettings.stream().filter(setting -> settingGroupId(setting).equals(group.id())).toList();
        }
        ArrayList<MccUiModels.Setting> combined = new ArrayList<>(ownSettings);
        combined.addAll(settings);
        settings = List.copyOf(combined);
        ArrayList<PunishmentSectionPages.Entry> entries = new ArrayList<>();
        if (punishmentHeader) entries.add(new PunishmentSectionPages.Entry(-1, true));
        for (int i = 0; i < settings.size(); i++) entries.add(new PunishmentSectionPages.Entry(i, i < ownSettings.size()));
        List<List<PunishmentSectionPages.Row>> pages = PunishmentSectionPages.paginate(entries, layout.contentBottom() - settingTop - 25, expanded);
        int lastPage = pages.size() - 1;
        settingPage = Math.clamp(settingPage, 0, lastPage);
        for (PunishmentSectionPages.Row row : pages.get(settingPage)) {
            int y = settingTop + row.y();
            if (row.entry().profile()) {
                addPunishmentHeader(module, x, y, contentWidth);
                continue;
            }
            if (row.headingHeight() >= 18) addPunishmentSectionHeading(module, x, y, contentWidth, row.entry().punishment());
            addSetting(module, settings.get(row.entry().settingIndex()), x, y + row.headingHeight(), contentWidth);
        }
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
                    .withAccent(-6456321);
            count.setTooltip(Tooltip.create(expanded ? PunishmentScreen.tr("expanded") : PunishmentScreen.tr("section_page", settingPage + 1, pages.size())));
            addRenderableWidget(count);
            if (expanded) {
                MvceButton collapse = MvceWidgets.button(x + contentWidth - arrowWidth - 28, navY, 22, 18, font,
                        Component.literal("−"), () -> toggleOwnPunishments(module)).withAccent(-6456321);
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

    private void addPunishmentSectionHeading(MccUiModels.ChallengeModule module, int x, int y, int width, boolean punishment) {
        Component label = PunishmentScreen.tr(punishment ? "section_own" : "section_module");
        MvceButton heading = MvceWidgets.tab(x, y, width, 16, font, label, () -> punishment, () -> {
            if (punishment) toggleOwnPunishments(module);
        }).withAccent(-6456321);
        heading.setTooltip(Tooltip.create(punishment
                ? label.copy().append("\n").append(PunishmentScreen.tr("collapse"))
                : label));
        addRenderableWidget(heading);
        addRenderableOnly((graphics, mouseX, mouseY, deltaTicks) ->
                graphics.fill(x, y + 17, x + width, y + 18, punishment ? -1600291841 : 1079270771));
    }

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
                .withAccent(-12396856);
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

    private void cycleSettingGroup(MccUiModels.ChallengeModule module, List<MccUiModels.SettingGroup> groups, int direction) {
        MccUiModels.SettingGroup current = selectedSettingGroup(module, groups);
        int index = groups.indexOf(current);
        MccUiModels.SettingGroup next = groups.get(Math.floorMod(index + direction, groups.size()));
        selectedSettingGroups.put(module.id(), next.id());
        settingPage = 0;
        rebuildWidgets();
    }

    private MccUiModels.SettingGroup selectedSettingGroup(MccUiModels.ChallengeModule module, List<MccUiModels.SettingGroup> groups) {
        String selectedId = selectedSettingGroups.get(module.id());
        MccUiModels.SettingGroup selected = groups.stream()
                .filter(group -> group.id().equals(selectedId))
                .findFirst()
                .orElse(groups.getFirst());
        selectedSettingGroups.put(module.id(), selected.id());
        return selected;
    }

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

    private static ItemStack settingGroupIcon(MccUiModels.SettingGroup group) {
        if (group.icon() == null || group.icon().isBlank()) return ItemStack.EMPTY;
        Identifier id = Identifier.tryParse(group.icon());
        return id == null ? ItemStack.EMPTY : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    private void addSetting(MccUiModels.ChallengeModule module, MccUiModels.Setting setting, int x, int y, int width) {
        if (MccUiClient.punishmentAvailable()) setting = PunishmentModels.mobSetting(setting);

        addSettingEditor(module, setting, x, y, width);
    }
}
