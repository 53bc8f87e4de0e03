package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** The server's punishment profiles ("punishments" snapshot) and the rules the screens share about them. */
final class PunishmentModels {
    private static final String PROFILE = "punishment_profile";
    private static final String ACTIONS = "punishment_actions";
    private static final String MOB = "punishment_mob";

    private PunishmentModels() { }

    record State(
        long revision,
        String defaultProfile,
        List<Profile> profiles,
        List<Action> actions,
        Map<String, Double> healthReductions,
        boolean writable
    ) {
        State {
            defaultProfile = defaultProfile == null ? "" : defaultProfile;
            profiles = profiles == null ? List.of() : List.copyOf(profiles);
            actions = actions == null ? List.of() : List.copyOf(actions);
            healthReductions = healthReductions == null ? Map.of() : new LinkedHashMap<>(healthReductions);
        }

        Profile profile(String id) {
            if (id == null) {
                return null;
            }
            return profiles.stream().filter(profile -> id.equalsIgnoreCase(profile.id())).findFirst().orElse(null);
        }
    }

    record Profile(
        String id,
        String name,
        List<String> actions,
        String target,
        Map<String, JsonElement> parameters
    ) {
        Profile {
            actions = actions == null ? List.of() : List.copyOf(actions);
            target = target == null ? "" : target;
            parameters = parameters == null ? Map.of() : new LinkedHashMap<>(parameters);
        }
    }

    record Action(String id, String name) { }

    /** A value as the editors show it; a list is joined with commas as the selection screen stores it. */
    static String text(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonArray()) {
            List<String> parts = new ArrayList<>();
            value.getAsJsonArray().forEach(element -> parts.add(text(element)));
            return String.join(",", parts);
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static boolean enabled(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /** A profile name must hold more than blanks and fit the name field. */
    static boolean validName(String name) {
        return name != null && !name.isBlank() && name.strip().length() <= 80;
    }

    /** The punishment parameters the modules declare, each key once; the profile and action choice are not parameters. */
    static List<MccUiModels.Setting> schema(MccUiModels.Catalog catalog) {
        Map<String, MccUiModels.Setting> settings = new LinkedHashMap<>();
        if (catalog != null) {
            for (MccUiModels.ChallengeModule module : catalog.modules()) {
                for (MccUiModels.Setting setting : module.settings()) {
                    if (parameter(setting)) {
                        settings.putIfAbsent(setting.key(), setting);
                    }
                }
            }
        }
        return List.copyOf(settings.values());
    }

    /**
     * Whether a punishment parameter applies to the chosen actions: none does without an action or with
     * "SKIP"; a dependency on the actions needs one of the named actions, any other one the value named,
     * unless the caller holds no such value.
     */
    static boolean parameterVisible(MccUiModels.Setting setting, Collection<String> actions,
        Function<String, JsonElement> values) {
        if (!parameter(setting) || actions.isEmpty() || actions.contains("SKIP")) {
            return false;
        }
        for (Map.Entry<String, JsonElement> dependency : setting.dependencies().entrySet()) {
            List<String> expected = strings(dependency.getValue());
            if (dependency.getKey().equals(ACTIONS)) {
                if (expected.stream().noneMatch(actions::contains)) {
                    return false;
                }
                continue;
            }
            JsonElement actual = values.apply(dependency.getKey());
            if (actual != null && expected.stream().noneMatch(text(actual)::equalsIgnoreCase)) {
                return false;
            }
        }
        return true;
    }

    /** The spawned-mob parameter is chosen from the server's mob list, in order. */
    static MccUiModels.Setting mobSetting(MccUiModels.Setting setting) {
        if (!setting.key().equals(MOB) || setting.specialized()) {
            return setting;
        }
        return new MccUiModels.Setting(setting.moduleId(), setting.key(), setting.name(), setting.description(),
            setting.icon(), setting.settingType(), "MOB_SET", setting.value(), setting.defaultValue(), setting.minimum(),
            setting.maximum(), setting.step(), setting.options(), "mcc:mobs", setting.readOnly(), setting.visible(),
            setting.dependencies(), setting.validation(), setting.optionMetadata(), setting.group(), setting.visibility());
    }

    /** Resets the maximum health one player (or, without one, every player) lost to punishments. */
    static JsonObject resetRequest(long revision, String playerId) {
        JsonObject body = new JsonObject();
        body.addProperty("action", "reset_health");
        body.addProperty("expectedRevision", revision);
        if (playerId != null) {
            body.addProperty("playerUuid", playerId);
        }
        return body;
    }

    /** A profile in use cannot be deleted: the default one, or one a module's profile setting names. */
    static boolean protectedProfile(State state, Profile profile, MccUiModels.Catalog catalog,
        MccUiModels.State config) {
        if (profile.id().equalsIgnoreCase(state.defaultProfile())) {
            return true;
        }
        if (catalog == null) {
            return false;
        }
        for (MccUiModels.ChallengeModule module : catalog.modules()) {
            for (MccUiModels.Setting setting : module.settings()) {
                if (setting.key().equals(PROFILE)) {
                    JsonElement value = config == null ? setting.value() : config.value(module.id(), PROFILE, setting.value());
                    if (profile.id().equalsIgnoreCase(text(value))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The actions a module punishes with itself, from its actions setting. */
    static List<String> moduleActions(MccUiModels.ChallengeModule module,
        Function<MccUiModels.Setting, JsonElement> values) {
        return module.settings().stream()
            .filter(setting -> setting.key().equals(ACTIONS))
            .findFirst()
            .map(setting -> strings(values.apply(setting)))
            .orElse(List.of());
    }

    /** A punishment parameter: a punishment_ setting other than the profile and action choice. */
    private static boolean parameter(MccUiModels.Setting setting) {
        return setting.key().startsWith("punishment_") && !setting.key().equals(PROFILE)
            && !setting.key().equals(ACTIONS);
    }

    private static List<String> strings(JsonElement value) {
        List<String> result = new ArrayList<>();
        for (String part : text(value).split(",")) {
            if (!part.isBlank()) {
                result.add(part.strip());
            }
        }
        return result;
    }
}
