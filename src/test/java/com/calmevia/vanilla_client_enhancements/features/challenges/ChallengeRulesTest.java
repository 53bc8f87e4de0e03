package com.calmevia.vanilla_client_enhancements.features.challenges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the challenge screen rests on: the draft and its conflicts, stored templates, the layout. */
class ChallengeRulesTest {
    private static final Gson GSON = new Gson();
    /**
     * A fixed owner id, so saved templates always go to the same per-owner folder under the temp
     * dir.
     */
    private static final UUID OWNER = UUID.fromString("00000000-0000-0000-0000-000000000001");

    @TempDir
    Path dir;

    private final JsonObject data;
    private final MccUiModels.Catalog catalog;
    private final MccUiModels.State state;

    ChallengeRulesTest() throws IOException {
        // JUnit builds a new instance for each test, so the file is parsed anew and no test sees
        // another's parsed objects.
        data = JsonParser.parseString(Files.readString(ChallengeConfigurationScreenTest.DATA)).getAsJsonObject();
        catalog = GSON.fromJson(data.get("catalog"), MccUiModels.Catalog.class);
        state = GSON.fromJson(data.get("state"), MccUiModels.State.class);
    }

    private MccUiModels.State stateWith(String json) {
        // The copy leaves the shared base state untouched. Top-level keys of the given JSON
        // replace those of the state, and the lenient parser accepts the unquoted keys the tests
        // write.
        JsonObject changed = data.getAsJsonObject("state").deepCopy();
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(entry -> changed.add(entry.getKey(), entry.getValue()));
        return GSON.fromJson(changed, MccUiModels.State.class);
    }

    @Test
    void draftSendsOnlyItsChangesAndKeepsThoseNotYetAcknowledged() {
        MccDraft draft = new MccDraft();
        // Right after reset the draft matches the state, so it has nothing to send.
        draft.reset(catalog, state);
        assertEquals(List.of(), draft.mutations());
        draft.enabled.put("speed", true);
        draft.values.get("hard_mode").put("hearts", new JsonPrimitive(12));
        MccUiModels.Mutation speed = new MccUiModels.Mutation("module", "speed", null, new JsonPrimitive(true));
        MccUiModels.Mutation hearts = new MccUiModels.Mutation("setting", "hard_mode", "hearts", new JsonPrimitive(12));
        // Mutations come in edit order: a module toggle carries a null setting key, and a setting
        // change carries both module and key.
        assertEquals(List.of(speed, hearts), draft.mutations());

        // The server took the module only; the setting stays staged on the new state, also after a rebase.
        MccUiModels.State applied = stateWith("{configRevision: 2, enabledModules: {hard_mode: true, speed: true}}");
        // The server applied only the module at revision 2, so the hearts change must survive both
        // this step and the rebase onto revision 3.
        draft.acknowledge(catalog, applied, List.of(speed));
        assertEquals(List.of(hearts), draft.mutations());
        draft.rebase(catalog, stateWith("{configRevision: 3, enabledModules: {hard_mode: true, speed: true}}"));
        assertEquals(List.of(hearts), draft.mutations());
        // Dropping hard_mode also drops its staged setting, which leaves nothing to send.
        draft.discardModules(Set.of("hard_mode"));
        assertEquals(List.of(), draft.mutations());
    }

    @Test
    void aModuleIsTurnedOnNextToAnActivePartnerOnlyWithTheDebugOverride() {
        Map<String, Boolean> changes = new LinkedHashMap<>(Map.of("no_jump", true));
        MccUiModels.ChallengeModule jumpBoost = catalog.module("jump_boost");
        // no_jump is turned on in the changes and is jump_boost's partner, so it is the single
        // partner reported.
        assertEquals(List.of("no_jump"), MccDraftConflicts.partners(jumpBoost, catalog, state, changes));
        // Case by case: with the first and third flags set, the toggle needs the second or the
        // fourth flag. With the first flag clear it is refused, even though the second and fourth
        // are set.
        assertFalse(MccDraftConflicts.canToggle(true, false, true, false));
        assertTrue(MccDraftConflicts.canToggle(true, false, true, true));
        assertTrue(MccDraftConflicts.canToggle(true, true, true, false));
        assertFalse(MccDraftConflicts.canToggle(false, true, false, true));
        assertFalse(MccDraftConflicts.hasConflicts(catalog, state, changes));
        changes.put("jump_boost", true);
        // One active partner on its own is no conflict; turning on jump_boost next to it is.
        assertTrue(MccDraftConflicts.hasConflicts(catalog, state, changes));
        // Unchanged modules follow the state, then the catalog.
        assertTrue(MccDraftConflicts.enabled("hard_mode", catalog, state, Map.of()));
        assertFalse(MccDraftConflicts.enabled("speed", catalog, state, Map.of()));
    }

    @Test
    void templateRoundTripsThroughItsFileAndPreviewsWhatLoadingChanges() throws IOException {
        // Points the game dir at the temp folder so the store writes and reads only there.
        FabricLoaderImpl.INSTANCE.setGameDir(dir);
        MccDraft draft = new MccDraft();
        draft.reset(catalog, state);
        draft.enabled.put("speed", true);
        draft.values.get("hard_mode").put("hearts", new JsonPrimitive(12));
        // The description is trimmed when captured, so " Quick " is stored as "Quick".
        ChallengeTemplateStore.Template template = ChallengeTemplateStore.capture(OWNER, "Player", "Fast", " Quick ",
                catalog, draft.enabled, draft.values, null, false);
        ChallengeTemplateStore.save(OWNER, template, false);
        // The saved file loads back equal to the captured record with no file discarded. Its
        // modules are hard_mode, on in the state, and speed, on in the draft, in that order.
        assertEquals(new ChallengeTemplateStore.LoadResult(List.of(template), 0), ChallengeTemplateStore.load(OWNER, "Player"));
        assertEquals(List.of("hard_mode", "speed"), template.modules().stream().map(ChallengeTemplateStore.ModuleTemplate::id).toList());
        assertEquals("Quick", template.description());

        // After the reset the draft no longer holds the template's edits, so the preview must list
        // both: activating Speed, and Hearts from the state's 10 to 12, for two mutations in
        // total.
        draft.reset(catalog, state);
        ChallengeTemplatePreview.Result preview = ChallengeTemplatePreview.build(template, catalog, state, draft.enabled,
                draft.values, false, false);
        assertEquals(List.of("ACTIVATE Speed", "SETTING Hard mode · Hearts 10→12"), preview.rows().stream()
                .map(row -> row.kind() + " " + row.subject() + (row.after() == null ? "" : " " + row.before() + "→" + row.after()))
                .toList());
        assertTrue(preview.loadable());
        assertEquals(2, preview.mutationCount());
    }

    @Test
    void blankOrLongNamesAndUnreadableFilesAreRefused() throws IOException {
        FabricLoaderImpl.INSTANCE.setGameDir(dir);
        // Names are trimmed before they are checked; a blank name and a 49-character name both
        // throw.
        assertEquals("Fast", ChallengeTemplateStore.normalizeName("  Fast "));
        assertThrows(IllegalArgumentException.class, () -> ChallengeTemplateStore.normalizeName(" "));
        assertThrows(IllegalArgumentException.class, () -> ChallengeTemplateStore.normalizeName("x".repeat(49)));

        ChallengeTemplateStore.Template template = ChallengeTemplateStore.capture(OWNER, "", "Fast", "", catalog,
                Map.of(), Map.of(), null, false);
        ChallengeTemplateStore.save(OWNER, template, false);
        // A second save without overwrite finds the file already there and throws.
        assertThrows(FileAlreadyExistsException.class, () -> ChallengeTemplateStore.save(OWNER, template, false));
        Path folder = dir.resolve("config/mvce/challenge_templates").resolve(OWNER.toString());
        // Three bad files sit beside the good one: JSON that does not parse, a blank name, and a
        // setting with no key.
        Files.writeString(folder.resolve("broken.json"), "{");
        Files.writeString(folder.resolve("unnamed.json"), "{\"name\": \" \", \"modules\": []}");
        Files.writeString(folder.resolve("keyless.json"), "{\"name\": \"K\", \"modules\": [{\"id\": \"speed\", \"settings\": [{}]}]}");

        ChallengeTemplateStore.LoadResult loaded = ChallengeTemplateStore.load(OWNER, "Player");
        // Each bad file counts as discarded while the good template still loads. Its empty creator
        // name is filled with the name passed to load.
        assertEquals(3, loaded.discardedFiles());
        assertEquals("Player", loaded.templates().getFirst().creatorName());
        // Deleting by id removes the only valid template, so nothing loads afterwards.
        ChallengeTemplateStore.delete(OWNER, template.id());
        assertEquals(List.of(), ChallengeTemplateStore.load(OWNER, "Player").templates());
    }

    @Test
    void previewSkipsEntriesThatNoLongerFitTheServer() {
        JsonElement hard = new JsonPrimitive("HARD");
        // The template mixes stale entries: a module the catalog lacks, the partner pair no_jump
        // and jump_boost, a repeated no_jump, a hearts setting stored as DECIMAL, the enum value
        // NIGHTMARE, and a second difficulty entry.
        ChallengeTemplateStore.Template template = new ChallengeTemplateStore.Template("t", "Old", "", "", "", 0, "", List.of(
                new ChallengeTemplateStore.ModuleTemplate("gone", "Gone", true, List.of()),
                new ChallengeTemplateStore.ModuleTemplate("hard_mode", "Hard mode", true, List.of(
                        new ChallengeTemplateStore.SettingTemplate("hearts", "Hearts", "DECIMAL", new JsonPrimitive(2)),
                        new ChallengeTemplateStore.SettingTemplate("difficulty", "Difficulty", "ENUM", new JsonPrimitive("NIGHTMARE")),
                        new ChallengeTemplateStore.SettingTemplate("difficulty", "Difficulty", "ENUM", hard))),
                new ChallengeTemplateStore.ModuleTemplate("no_jump", "No jumping", true, List.of()),
                new ChallengeTemplateStore.ModuleTemplate("jump_boost", "Jump boost", true, List.of()),
                new ChallengeTemplateStore.ModuleTemplate("no_jump", "No jumping", true, List.of())));
        MccDraft draft = new MccDraft();
        draft.reset(catalog, state);
        List<String> skipped = ChallengeTemplatePreview.build(template, catalog, state, draft.enabled, draft.values, false, false)
                .rows().stream().filter(row -> row.kind() == ChallengeTemplatePreview.Kind.SKIPPED)
                .map(row -> row.skipReason() + " " + row.detail()).toList();
        // Module skips come before setting skips. The hearts entry is reported with its stored
        // type as the detail. The second difficulty entry is a duplicate even though the first was
        // skipped as invalid, so a key counts as seen whether or not its value was valid.
        assertEquals(List.of("MODULE_MISSING gone", "CONFLICT No jumping", "DUPLICATE no_jump", "TYPE_CHANGED DECIMAL",
                "INVALID_VALUE difficulty", "DUPLICATE difficulty"), skipped);
    }

    @Test
    void serverSettingsSplitIntoTwoColumnsOnlyOnAWideScreen() {
        // Worked wide case: x() 10 plus width() 940 reaches 950, and so does rightX() 302 plus
        // rightWidth() 648.
        ServerSettingsLayout wide = ServerSettingsLayout.forScreen(960, 540, 43);
        assertEquals(new ServerSettingsLayout(true, 10, 940, 286, 302, 648, 497), wide);
        assertEquals(wide.x() + wide.width(), wide.rightX() + wide.rightWidth());
        // Narrow: both columns are the whole width; a short screen keeps room below the top.
        assertEquals(new ServerSettingsLayout(false, 10, 380, 380, 10, 380, 164), ServerSettingsLayout.forScreen(400, 200, 64));
    }
}
