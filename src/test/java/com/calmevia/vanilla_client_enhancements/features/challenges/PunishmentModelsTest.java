/*
 * Unit tests for the PunishmentModels helpers, PunishmentDraft and PunishmentSectionPages, run
 * without a game. The catalog and punishment state are parsed with Gson from the same data file
 * the screen test uses, and the no_jump module supplies the settings. They cover when a parameter
 * setting is shown, which profiles are protected, how server values are read, when a draft is
 * dirty and how it rebases, and how section rows are paginated.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PunishmentModelsTest {
    private static final Gson GSON = new Gson();
    private final JsonObject data;
    private final MccUiModels.Catalog catalog;
    private final PunishmentModels.State state;
    private final MccUiModels.ChallengeModule module;

    /**
     * JUnit creates a new instance for each test, so every test parses its own copy of the data,
     * and changes made in one test cannot leak into another.
     */
    PunishmentModelsTest() throws IOException {
        data = JsonParser.parseString(Files.readString(PunishmentScreenTest.DATA)).getAsJsonObject();
        catalog = GSON.fromJson(data.get("catalog"), MccUiModels.Catalog.class);
        state = GSON.fromJson(data.get("punishments"), PunishmentModels.State.class);
        module = catalog.module("no_jump");
    }

    /**
     * Throws if the module has no setting with the key.
     */
    private MccUiModels.Setting setting(String key) {
        return module.settings().stream().filter(s -> s.key().equals(key)).findFirst().orElseThrow();
    }

    @Test
    void parametersShowForTheirActionsAndProfileValuesButNeverForNoPunishment() {
        // This lookup says the module uses its own profile; every other key returns null.
        Function<String, JsonElement> own = key -> key.equals("punishment_profile") ? new JsonPrimitive("MODULE") : null;
        MccUiModels.Setting damage = setting("punishment_damage");
        // The damage parameter shows when DAMAGE is among the actions, including when the profile
        // lookup returns null. It is hidden when only SPAWN_MOBS is chosen, when SKIP is present,
        // when there are no actions, or when the profile is DEFAULT.
        assertTrue(PunishmentModels.parameterVisible(damage, List.of("SPAWN_MOBS", "DAMAGE"), own));
        assertTrue(PunishmentModels.parameterVisible(damage, List.of("DAMAGE"), key -> null));
        assertFalse(PunishmentModels.parameterVisible(damage, List.of("SPAWN_MOBS"), own));
        assertFalse(PunishmentModels.parameterVisible(damage, List.of("DAMAGE", "SKIP"), own));
        assertFalse(PunishmentModels.parameterVisible(damage, List.of(), own));
        assertFalse(PunishmentModels.parameterVisible(damage, List.of("DAMAGE"), key -> new JsonPrimitive("DEFAULT")));
        // The mob parameter shows for SPAWN_MOBS, and the action list itself is never treated as a
        // parameter.
        assertTrue(PunishmentModels.parameterVisible(setting("punishment_mob"), List.of("SPAWN_MOBS"), own));
        assertFalse(PunishmentModels.parameterVisible(setting("punishment_actions"), List.of("DAMAGE"), own));

        // The schema lists the three parameter settings in this order; a null catalog gives an
        // empty list.
        assertEquals(List.of("punishment_target", "punishment_damage", "punishment_mob"),
                PunishmentModels.schema(catalog).stream().map(MccUiModels.Setting::key).toList());
        assertEquals(List.of(), PunishmentModels.schema(null));
    }

    @Test
    void theDefaultProfileAndOnesAModuleNamesAreProtected() {
        // Profile lookup accepts "STANDARD" here and "standard" later in this file.
        PunishmentModels.Profile standard = state.profile("STANDARD"), mild = state.profile("mild");
        // Standard is protected on its own; mild is protected only once a config state names it as
        // no_jump's punishment_profile, and then only if a catalog is given.
        assertTrue(PunishmentModels.protectedProfile(state, standard, catalog, null));
        assertFalse(PunishmentModels.protectedProfile(state, mild, catalog, null));
        MccUiModels.State config = new MccUiModels.State(1, false, false, 0, Map.of(),
                Map.of("no_jump", Map.of("punishment_profile", new JsonPrimitive("mild"))), false);
        assertTrue(PunishmentModels.protectedProfile(state, mild, catalog, config));
        assertFalse(PunishmentModels.protectedProfile(state, mild, null, config));
    }

    @Test
    void valuesNamesMobsAndModuleActionsReadAsTheServerWritesThem() {
        // A comma-separated string is trimmed and its empty pieces are dropped; a JSON array is
        // read as it is, and null gives an empty list.
        assertEquals(List.of("DAMAGE", "KILL"), PunishmentModels.moduleActions(module, s -> new JsonPrimitive(" DAMAGE, KILL,")));
        assertEquals(List.of("A", "B"), PunishmentModels.moduleActions(module, s -> GSON.toJsonTree(List.of("A", "B"))));
        assertEquals(List.of(), PunishmentModels.moduleActions(module, s -> null));
        assertEquals("", PunishmentModels.text(null));
        assertTrue(PunishmentModels.enabled(new JsonPrimitive(true)) && !PunishmentModels.enabled(null));

        // Surrounding spaces are allowed; null, empty, blank, and 81 characters are all rejected.
        assertTrue(PunishmentModels.validName(" Gentle "));
        for (String name : new String[] {null, "", "   ", "x".repeat(81)}) assertFalse(PunishmentModels.validName(name));

        // mobSetting turns the mob parameter into a specialised multi-select backed by "mcc:mobs".
        // Passing the result in again returns the same instance, and other settings come back
        // unchanged.
        MccUiModels.Setting mob = PunishmentModels.mobSetting(setting("punishment_mob"));
        assertTrue(mob.specialized() && mob.multipleSelection());
        assertEquals("mcc:mobs", mob.effectiveDataSourceId());
        assertSame(mob, PunishmentModels.mobSetting(mob));
        assertSame(setting("punishment_target"), PunishmentModels.mobSetting(setting("punishment_target")));

        // The player id is added to a reset request only when it is given.
        assertFalse(PunishmentModels.resetRequest(5, null).has("playerUuid"));
        assertEquals("p", PunishmentModels.resetRequest(5, "p").get("playerUuid").getAsString());
    }

    @Test
    void aDraftIsDirtyOnlyWhileItDiffersAndRebasesItsOwnEditsOntoNewerProfiles() {
        PunishmentDraft draft = new PunishmentDraft(state, state.profile("standard"));
        // Toggling KILL on and off restores the original, so the draft is not dirty; a changed
        // parameter makes it dirty.
        draft.toggle("KILL");
        draft.toggle("KILL");
        assertFalse(draft.dirty());
        draft.parameter("punishment_damage", new JsonPrimitive(9));
        assertTrue(draft.dirty());

        JsonObject newer = data.getAsJsonObject("punishments").deepCopy();
        newer.addProperty("revision", 6);
        // The first profile in the file is the standard one. The newer state changes its target,
        // its actions and its damage.
        JsonObject standard = newer.getAsJsonArray("profiles").get(0).getAsJsonObject();
        standard.addProperty("target", "ALL");
        standard.add("actions", GSON.toJsonTree(List.of("KILL")));
        standard.getAsJsonObject("parameters").addProperty("punishment_damage", 2);
        // Rebasing takes the newer revision, target and actions, but keeps the draft's own damage
        // of 9 over the server's 2.
        assertTrue(draft.rebase(GSON.fromJson(newer, PunishmentModels.State.class)));
        JsonObject request = draft.request();
        assertEquals(6, request.get("expectedRevision").getAsLong());
        assertEquals("[\"KILL\"]", request.get("actions").toString());
        assertEquals("ALL", request.get("target").getAsString());
        assertEquals(9, request.getAsJsonObject("parameters").get("punishment_damage").getAsInt());

        // Once the profile is gone from the newer state, the rebase fails.
        newer.add("profiles", GSON.toJsonTree(List.of()));
        assertFalse(draft.rebase(GSON.fromJson(newer, PunishmentModels.State.class)));
    }

    @Test
    void sectionPagesFitTheHeightAndHeadEachSectionOnEveryPage() {
        List<PunishmentSectionPages.Entry> entries = List.of(new PunishmentSectionPages.Entry(-1, true),
                new PunishmentSectionPages.Entry(0, true), new PunishmentSectionPages.Entry(1, false),
                new PunishmentSectionPages.Entry(2, false));
        // A height of 140 splits these entries over two pages with rows at y 0 and 50, then 0 and
        // 66. The first row of page two carries a 20-high heading, so its section is headed again
        // on the new page.
        List<List<PunishmentSectionPages.Row>> pages = PunishmentSectionPages.paginate(entries, 140, true);
        assertEquals(List.of(List.of(0, 50), List.of(0, 66)), pages.stream().map(p -> p.stream().map(PunishmentSectionPages.Row::y).toList()).toList());
        assertEquals(List.of(List.of(0, 20), List.of(20, 0)),
                pages.stream().map(p -> p.stream().map(PunishmentSectionPages.Row::headingHeight).toList()).toList());
        // Two plain entries do not fit a height of 10, so each gets its own page; an empty list
        // still gives one empty page.
        assertEquals(2, PunishmentSectionPages.paginate(entries.subList(2, 4), 10, false).size());
        assertEquals(List.of(List.of()), PunishmentSectionPages.paginate(List.of(), 100, false));
    }
}
