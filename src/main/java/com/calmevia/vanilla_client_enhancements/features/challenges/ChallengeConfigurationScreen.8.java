package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ChallengeConfigurationScreen extends MvceScreen implements MccUiClient.DataListener {
    private final Map<String, Boolean> draftEnabled = draft.enabled;
    private final Map<String, Integer> selectionTotals = new LinkedHashMap<>();
    private final Set<String> requestedSelectionTotals = new HashSet<>();
    private EditBox searchBox;
    private String search = "";
    private String selectedCategory = "all";
    private boolean technicalActiveOnly;
    private final Set<String> technicalRetainedModules = new HashSet<>();
    private ActiveSection activeSection = ActiveSection.CHALLENGES;
    private String selectedModuleId;
    private int modulePage;
    private int moduleRows = 1;
    private int settingPage;
    private boolean searchDirty;
    private boolean narrowDetails;
    private boolean operationPending;
    private boolean screenVisible;
    private boolean focusSearchAfterRebuild;
    private Layout layout;
    private TemplateView templateView = TemplateView.NONE;
    private String selectedPlayerUuid;
    private int teamPage;
    private boolean teamSearchDirty;
    private int teamSearchDelay;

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

    private String activeCountText() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        int count = catalog == null ? 0 : this.activeCount(catalog);
        return translated(count == 1 ? "screen.mvce.challenges.summary.one" : "screen.mvce.challenges.summary.many", count);
    }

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

    private static List<MccUiModels.Category> orderedCategories(MccUiModels.Catalog catalog) {
        return catalog.categories().stream()
                .sorted(Comparator.comparingInt(category -> category.id().equalsIgnoreCase("goals")
                        ? Integer.MIN_VALUE
                        : category.sortOrder()))
                .toList();
    }

    private String settingDescription(MccUiModels.Setting setting) {
        String description = setting.description();
        if (description != null && !description.isBlank() && !description.equals(setting.name())) {
            return description;
        }
        return translated("screen.mvce.challenges.default_value", formatValue(setting, setting.defaultValue()));
    }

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

    private boolean editable(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        MccUiModels.State state = MccUiClient.state();
        return !setting.readOnly()
                && setting.supportedEditor()
                && !this.operationPending
                && (state == null || !state.running() || module.mutableDuringSession());
    }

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

    private boolean locallyVisibleSetting(MccUiModels.ChallengeModule module, MccUiModels.Setting setting) {
        if (!"world_type".equalsIgnoreCase(module.id())) return true;
        String key = setting.key().toLowerCase(Locale.ROOT);
        String type = this.worldSetting(module, "type", "NORMAL").toUpperCase(Locale.ROOT);
        if (key.equals("skyblock_size")) return type.equals("SKYBLOCK") || type.equals("STRUCTURE_ONLY") || type.equals("TOUCH_REVEAL");
        if (key.equals("structure_spawn") || key.equals("structures")) return type.equals("STRUCTURE_ONLY");
        if (key.equals("structure_distance_mode")) return type.equals("STRUCTURE_ONLY");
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

    private static boolean booleanValue(JsonElement value, boolean fallback) {
        try {
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static JsonElement copy(JsonElement value) {
        return value == null ? JsonNull.INSTANCE : value.deepCopy();
    }

    private static String startWarnings(JsonElement value) {
        if (value == null || !value.isJsonObject()) return "";
        JsonObject object = value.getAsJsonObject();
        if (object.has("warnings") && object.get("warnings").isJsonArray() && !object.getAsJsonArray("warnings").isEmpty()) {
            return object.getAsJsonArray("warnings").get(0).getAsString();
        }
        return "";
    }

    private ItemStack moduleIcon(MccUiModels.ChallengeModule module) {
        Identifier id = Identifier.tryParse(module.icon());
        return id == null ? Items.BARRIER.getDefaultInstance() : BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER).getDefaultInstance();
    }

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
    @Override
    public boolean keyPressed(KeyEvent event) { if (event.key() == 81 && this.moveModuleSelection(1)) return true; if (event.key() == 82 && this.moveModuleSelection(-1)) return true; return super.keyPressed(event); }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0.0D && this.layout != null && this.templateView == TemplateView.NONE
                && !this.selectedCategory.equals("mvce:teams")
                && (this.layout.wide() || !this.narrowDetails)
                && mouseX >= this.layout.listX() && mouseX < this.layout.listX() + this.layout.listWidth()
                && mouseY >= this.moduleListTop() && mouseY < this.layout.contentBottom()) {
            this.scrollModuleList(scrollY > 0.0D ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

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

    private record CategoryChoice(String id, String name, int count, String icon) {}

    private enum TemplateView {
        NONE,
        LIST,
        SAVE,
        PREVIEW
    }

}
