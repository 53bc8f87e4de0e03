package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** The punishment screen's unsaved edits of one profile, based on the revision it was read from. */
final class PunishmentDraft {
    final String id;
    long revision;
    final Set<String> actions = new LinkedHashSet<>();
    String target;
    boolean targetChanged;
    final Map<String, JsonElement> parameters = new LinkedHashMap<>();
    private PunishmentModels.Profile base;

    PunishmentDraft(PunishmentModels.State state, PunishmentModels.Profile profile) {
        id = profile.id();
        revision = state.revision();
        base = profile;
        actions.addAll(profile.actions());
        target = profile.target();
        parameters.putAll(profile.parameters());
    }

    /** True while the edits differ from the profile they were based on. */
    boolean dirty() {
        return !actions.equals(new LinkedHashSet<>(base.actions())) || !Objects.equals(target, base.target())
            || !parameters.equals(base.parameters());
    }

    void toggle(String action) {
        if (!actions.remove(action)) actions.add(action);
    }

    void parameter(String key, JsonElement value) {
        parameters.put(key, value);
    }

    /** Moves the edits onto the profile as the newer state holds it; false when it no longer exists. */
    boolean rebase(PunishmentModels.State state) {
        PunishmentModels.Profile profile = state.profile(id);
        if (profile == null) return false;
        boolean actionsEdited = !actions.equals(new LinkedHashSet<>(base.actions()));
        Map<String, JsonElement> edited = new LinkedHashMap<>(parameters);
        edited.entrySet().removeIf(entry -> entry.getValue().equals(base.parameters().get(entry.getKey())));
        base = profile;
        revision = state.revision();
        if (!actionsEdited) {
            actions.clear();
            actions.addAll(profile.actions());
        }
        if (!targetChanged) target = profile.target();
        parameters.clear();
        parameters.putAll(profile.parameters());
        parameters.putAll(edited);
        return true;
    }

    /** The "update" action that saves the whole profile. */
    JsonObject request() {
        JsonObject body = new JsonObject();
        body.addProperty("action", "update");
        body.addProperty("expectedRevision", revision);
        body.addProperty("profileId", id);
        JsonArray list = new JsonArray();
        actions.forEach(list::add);
        body.add("actions", list);
        body.addProperty("target", target);
        JsonObject values = new JsonObject();
        parameters.forEach(values::add);
        body.add("parameters", values);
        return body;
    }
}
