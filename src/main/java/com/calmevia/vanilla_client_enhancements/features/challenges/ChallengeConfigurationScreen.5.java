package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private record SettingRow(MccUiModels.ChallengeModule module, MccUiModels.Setting setting,
                              int x, int y, int width, int labelWidth, JsonElement value) {}

    private enum TemplateView { NONE, LIST, SAVE, PREVIEW }

    private record TemplatePanel(int x, int top, int width, int bottom, boolean wide) {
        private static TemplatePanel forScreen(int screenWidth, int screenHeight) {
            int availableWidth = Math.max(1, screenWidth - 20);
            int panelWidth = Math.min(680, availableWidth);
            int x = (screenWidth - panelWidth) / 2;
            int bottom = Math.max(213, screenHeight - 10);
            return new TemplatePanel(x, 43, panelWidth, bottom, panelWidth >= 540);
        }
    }

    private final Map<String, Boolean> draftEnabled = draft.enabled;
    private final Map<String, Map<String, JsonElement>> draftValues = draft.values;
    private final List<SettingRow> renderedSettings = new ArrayList<>();
    private String localStatus = "";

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

    private void addSettingEditor(
            MccUiModels.ChallengeModule module,
            MccUiModels.Setting setting,
            int x,
            int y,
            int width) {
        JsonElement stagedValue = draftValue(module, setting);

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
            EditBox editor = new EditBox(
                    this.font,
                    valueX,
                    y + 12,
                    valueControlWidth,
                    22,
                    Component.literal(setting.name()));
            editor.setMaxLength(4096);
            editor.setValue(stringValue(stagedValue));
            editor.setTextColor(-526084);
            editor.setTextColorUneditable(-9208428);
            editor.setEditable(editable(module, setting));
            editor.active = editable(module, setting);
            editor.setResponder(value -> stageValue(
                    module,
                    setting,
                    new JsonPrimitive(value)));
            addRenderableWidget(editor);
        }

        AbstractButton reset = MvceWidgets.button(valueX + valueControlWidth + 4, y + 12,
                resetWidth, 22, this.font, Component.translatable("screen.mvce.challenges.reset_value"), () -> {
                    stageValue(module, setting, copy(setting.defaultValue()));
                    rebuildWidgets();
                }).withItemIcon(Items.RECOVERY_COMPASS.getDefaultInstance())
                .withAccent(-6456321);
        reset.active = editable(module, setting) && !Objects.equals(stagedValue, setting.defaultValue());
        addRenderableWidget(reset);
    }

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

    private void addTemplateListWidgets() {
        int innerX = templatePanel.x() + 8;
        int innerWidth = templatePanel.width() - 16;
        int listWidth = templatePanel.wide()
                ? Math.min(286, Math.max(220, innerWidth * 44 / 100))
                : innerWidth;
        int footerTop = templatePanel.bottom() - (templatePanel.wide() ? 33 : 59);
        int listTop = templatePanel.top() + (templatePanel.wide() ? 30 : 46);
        int listBottom = footerTop - 4;
        int rows = Math.max(1, (listBottom - listTop - 20) / 29);
        int lastPage = Math.max(0, (templates.size() - 1) / rows);
        templatePage = Math.clamp(templatePage, 0, lastPage);
        int from = templatePage * rows;
        int to = Math.min(templates.size(), from + rows);
        for (int i = from; i < to; i++) {
            ChallengeTemplateStore.Template template = templates.get(i);
            int y = listTop + (i - from) * 29;
            Component label = Component.translatable(
                    "screen.mvce.challenges.templates.entry",
                    template.name(),
                    template.modules().size());
            addRenderableWidget(MvceWidgets.button(innerX, y, listWidth, 26, this.font, label, () -> {
                        selectedTemplateId = template.id();
                        deleteTemplateArmed = false;
                        rebuildWidgets();
                    }).selectedWhen(() -> template.id().equals(selectedTemplateId))
                    .withAccent(deleteTemplateArmed && template.id().equals(selectedTemplateId)
                            ? -33903
                            : -12396856)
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

    private void addWideTemplateListActions(int x, int width, int y) {
        int gap = 6;
        int buttonWidth = (width - gap * 3) / 4;
        AbstractButton save = MvceWidgets.button(x, y, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.save_current"), this::openTemplateSave)
                .withItemIcon(Items.WRITABLE_BOOK.getDefaultInstance())
                .withAccent(-12396856);
        save.active = templateEligibleActiveCount() > 0;
        addRenderableWidget(save);
        AbstractButton preview = MvceWidgets.button(x + buttonWidth + gap, y, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.preview.button"), this::openTemplatePreview)
                .withItemIcon(Items.SPYGLASS.getDefaultInstance())
                .withAccent(-6456321);
        preview.active = currentTemplate() != null;
        addRenderableWidget(preview);
        AbstractButton delete = MvceWidgets.button(x + (buttonWidth + gap) * 2, y, buttonWidth, 22, this.font,
                        Component.translatable(deleteTemplateArmed
                                ? "screen.mvce.challenges.templates.delete.confirm"
                                : "screen.mvce.challenges.templates.delete"), this::deleteTemplate)
                .withItemIcon((deleteTemplateArmed ? Items.LAVA_BUCKET : Items.FLINT_AND_STEEL).getDefaultInstance())
                .selectedWhen(() -> deleteTemplateArmed)
                .withAccent(-33903)
                .withSurfaceAlpha(deleteTemplateArmed ? 184 : 120);
        delete.active = currentTemplate() != null;
        addRenderableWidget(delete);
        addRenderableWidget(MvceWidgets.button(x + (buttonWidth + gap) * 3, y, buttonWidth, 22, this.font, CommonComponents.GUI_DONE, this::closeTemplates));
    }

    private void addNarrowTemplateListActions(int x, int width, int y) {
        int gap = 6;
        int buttonWidth = (width - gap) / 2;
        AbstractButton save = MvceWidgets.button(x, y, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.save_current"), this::openTemplateSave)
                .withAccent(-12396856);
        save.active = templateEligibleActiveCount() > 0;
        addRenderableWidget(save);
        AbstractButton preview = MvceWidgets.button(x + buttonWidth + gap, y, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.preview.button"), this::openTemplatePreview)
                .withAccent(-6456321);
        preview.active = currentTemplate() != null;
        addRenderableWidget(preview);
        AbstractButton delete = MvceWidgets.button(x, y + 27, buttonWidth, 22, this.font,
                        Component.translatable(deleteTemplateArmed
                                ? "screen.mvce.challenges.templates.delete.confirm"
                                : "screen.mvce.challenges.templates.delete"), this::deleteTemplate)
                .withItemIcon((deleteTemplateArmed ? Items.LAVA_BUCKET : Items.FLINT_AND_STEEL).getDefaultInstance())
                .selectedWhen(() -> deleteTemplateArmed)
                .withAccent(-33903)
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

    private void addTemplateSaveWidgets(MccUiModels.Catalog catalog) {
        int contentWidth = Math.min(420, templatePanel.width() - 32);
        int x = templatePanel.x() + (templatePanel.width() - contentWidth) / 2;

        int nameY = templatePanel.top() + 69;
        templateNameBox = new EditBox(this.font, x, nameY, contentWidth, 22,
                Component.translatable("screen.mvce.challenges.templates.name"));
        templateNameBox.setMaxLength(48);
        templateNameBox.setValue(templateName);
        templateNameBox.setHint(Component.translatable(
                        "screen.mvce.challenges.templates.name_hint")
                .setStyle(EditBox.SEARCH_HINT_STYLE));
        templateNameBox.setTextColor(-526084);
        templateNameBox.setTextColorUneditable(-9208428);
        addRenderableWidget(templateNameBox);
        setFocused(templateNameBox);
        int descriptionY = templatePanel.top() + 111;
        templateDescriptionBox = new EditBox(this.font, x, descriptionY, contentWidth, 22,
                Component.translatable("screen.mvce.challenges.templates.description.label"));
        templateDescriptionBox.setMaxLength(256);
        templateDescriptionBox.setValue(templateDescription);
        templateDescriptionBox.setHint(Component.translatable(
                        "screen.mvce.challenges.templates.description_hint")
                .setStyle(EditBox.SEARCH_HINT_STYLE));
        templateDescriptionBox.setTextColor(-526084);
        templateDescriptionBox.setTextColorUneditable(-9208428);
        templateDescriptionBox.setResponder(value -> templateDescription = value);
        addRenderableWidget(templateDescriptionBox);

        int buttonY = Math.min(templatePanel.bottom() - 29, templatePanel.top() + 145);
        int gap = 6;
        int buttonWidth = (contentWidth - gap) / 2;
        AbstractButton save = MvceWidgets.button(x, buttonY, buttonWidth, 22, this.font,
                        Component.translatable("screen.mvce.challenges.templates.save"), () -> saveTemplate(catalog))
                .withItemIcon(Items.WRITABLE_BOOK.getDefaultInstance())
                .withAccent(-10034525);
        save.active = templateEligibleActiveCount() > 0 && !templateName.strip().isBlank();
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
}
