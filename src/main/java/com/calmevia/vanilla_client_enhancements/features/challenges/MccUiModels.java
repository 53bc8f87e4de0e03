/*
 * Immutable client-side records that mirror the MCC UI server payloads: the module catalog and its
 * settings, the configuration state, data pages, team management, credits and debug mode, arena
 * setup and wave configuration, plus one result record per kind of operation. Compact constructors
 * replace null collections with empty immutable copies, so screens can iterate them without null
 * checks, and changes to the source lists do not reach the record. The with-methods build new
 * instances instead of mutating. Several result records report success only for the exact code
 * "OK".
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MccUiModels {
    private MccUiModels() { }

    record Catalog(
        long catalogRevision,
        long languageRevision,
        String locale,
        String pluginVersion,
        List<Category> categories,
        List<ChallengeModule> modules,
        List<String> supportedEditors,
        List<String> supportedFeatures
    ) {
        /**
         * List.copyOf throws NullPointerException on a null element, so a null entry inside any of
         * these lists fails construction rather than being kept.
         */
        Catalog {
            categories = categories == null ? List.of() : List.copyOf(categories);
            modules = modules == null ? List.of() : List.copyOf(modules);
            supportedEditors = supportedEditors == null ? List.of() : List.copyOf(supportedEditors);
            supportedFeatures = supportedFeatures == null ? List.of() : List.copyOf(supportedFeatures);
        }

        /**
         * Returns the first module in list order whose id matches ignoring case, or null when the
         * id is null or nothing matches.
         */
        ChallengeModule module(String id) {
            if (id == null) {
                return null;
            }
            return modules.stream().filter(module -> id.equalsIgnoreCase(module.id())).findFirst().orElse(null);
        }
    }

    record Category(
        String id,
        String name,
        String translationKey,
        int sortOrder,
        int moduleCount,
        int enabledCount,
        String icon
    ) { }

    /** Mirrors the server payload; unknown fields are ignored by Gson. */
    record ChallengeModule(
        String id,
        String name,
        String description,
        String categoryId,
        String icon,
        boolean enabled,
        boolean enabledByDefault,
        boolean stable,
        boolean blocked,
        String conflictReason,
        String exclusiveGroup,
        List<String> conflictModules,
        int settingCount,
        List<String> searchTerms,
        String permission,
        boolean mutableDuringSession,
        String visibility,
        List<Setting> settings
    ) {
        /**
         * Null lists become empty, and the non-null lists are copied immutably.
         */
        ChallengeModule {
            conflictModules = conflictModules == null ? List.of() : List.copyOf(conflictModules);
            searchTerms = searchTerms == null ? List.of() : List.copyOf(searchTerms);
            settings = settings == null ? List.of() : List.copyOf(settings);
        }
    }

    record OptionMetadata(String name, String description, String translationKey, String icon) { }

    record SettingGroup(String id, String name, String description, String icon, int sortOrder) { }

    /**
     * A single module setting with its editor metadata; missing collections
     * become empty ones.
     */
    record Setting(
        String moduleId,
        String key,
        String name,
        String description,
        String icon,
        String settingType,
        String editor,
        JsonElement value,
        JsonElement defaultValue,
        JsonElement minimum,
        JsonElement maximum,
        JsonElement step,
        List<String> options,
        String dataSourceId,
        boolean readOnly,
        boolean visible,
        Map<String, JsonElement> dependencies,
        Map<String, JsonElement> validation,
        Map<String, OptionMetadata> optionMetadata,
        SettingGroup group,
        String visibility
    ) {
        Setting {
            options = options == null ? List.of() : List.copyOf(options);
            // Map.copyOf also rejects null keys and values, so a dependency, validation rule or
            // option metadata entry with a null value fails construction.
            dependencies = dependencies == null ? Map.of() : Map.copyOf(dependencies);
            validation = validation == null ? Map.of() : Map.copyOf(validation);
            optionMetadata = optionMetadata == null ? Map.of() : Map.copyOf(optionMetadata);
        }

        /**
         * Tries an exact key first and then a case-insensitive scan. If several keys match
         * ignoring case, the one returned depends on the copied map's unspecified iteration order.
         */
        OptionMetadata metadataFor(String option) {
            if (option == null) {
                return null;
            }
            OptionMetadata exact = optionMetadata.get(option);
            if (exact != null) {
                return exact;
            }
            return optionMetadata.entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(option))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(null);
        }

        /**
         * True only when the effective editor is one of the listed picker editors and a data
         * source id is non-blank. For example, ITEM_SET with a null data source gives false.
         */
        boolean specialized() {
            return switch (effectiveEditor()) {
                case "ITEM_SINGLE", "ITEM_SET", "MOB_SINGLE", "MOB_SET",
                    "EFFECT_SINGLE", "EFFECT_SET", "ADVANCEMENT_SINGLE",
                    "ADVANCEMENT_SET", "BIOME_SINGLE", "STRUCTURE_SET",
                    "TEAM_SINGLE", "TEAM_SET", "PUNISHMENT_PROFILE",
                    "MAB_WAVE_CONFIGURATION" -> !effectiveDataSourceId().isBlank();
                default -> false;
            };
        }

        boolean multipleSelection() {
            // True for PUNISHMENT_PROFILE and for every editor whose name ends in _SET, such as
            // ITEM_SET or TEAM_SET.
            String editor = effectiveEditor();
            return editor.endsWith("_SET") || editor.equals("TEAM_SET")
                || editor.equals("STRUCTURE_SET")
                || editor.equals("PUNISHMENT_PROFILE");
        }

        boolean supportedEditor() {
            // Lists the editors the client can render. Any other effective editor, including an
            // unrecognised server value, returns false.
            return switch (effectiveEditor()) {
                case "BOOLEAN", "INTEGER", "DECIMAL", "TIME_SECONDS",
                    "TIME_TICKS", "ENUM", "TEXT", "ITEM_SINGLE",
                    "ITEM_SET", "MOB_SINGLE", "MOB_SET", "EFFECT_SINGLE",
                    "EFFECT_SET", "ADVANCEMENT_SINGLE", "ADVANCEMENT_SET",
                    "BIOME_SINGLE", "STRUCTURE_SET", "TEAM_SINGLE", "TEAM_SET",
                    "PUNISHMENT_PROFILE" -> true;
                default -> false;
            };
        }

        /**
         * A null editor also falls back, so editor null with settingType DOUBLE resolves to
         * DECIMAL.
         */
        String effectiveEditor() {
            // Timer groups and wave configurations fall back to the editor
            // derived from the plain setting type.
            if ("TIMER_GROUP".equals(editor)
                || "MAB_WAVE_CONFIGURATION".equals(editor)
            ) {
                return basicEditor();
            }
            return editor == null ? basicEditor() : editor;
        }

        String effectiveDataSourceId() {
            // Maps null to an empty string so callers can use isBlank without a null check.
            return dataSourceId == null ? "" : dataSourceId;
        }

        private String basicEditor() {
            // A missing type defaults to TEXT. Only DOUBLE and STRING are renamed; every other
            // type passes through unchanged, so INTEGER stays INTEGER.
            if (settingType == null) {
                return "TEXT";
            }
            return switch (settingType) {
                case "DOUBLE" -> "DECIMAL";
                case "STRING" -> "TEXT";
                default -> settingType;
            };
        }
    }

    record State(
        long configRevision,
        boolean running,
        boolean paused,
        long timeSeconds,
        Map<String, Boolean> enabledModules,
        Map<String, Map<String, JsonElement>> values,
        boolean debugModeEnabled
    ) {
        /**
         * Values are copied at both levels. Each module's map is copied, with a null inner map
         * replaced by an empty one, into a mutable LinkedHashMap, and that is then frozen with
         * Map.copyOf.
         */
        State {
            enabledModules = enabledModules == null ? Map.of() : Map.copyOf(enabledModules);
            if (values == null) {
                values = Map.of();
            } else {
                Map<String, Map<String, JsonElement>> reconstructed = new LinkedHashMap<>();
                values.forEach((module, moduleValues) ->
                    reconstructed.put(module, moduleValues == null ? Map.of() : Map.copyOf(moduleValues)));
                values = Map.copyOf(reconstructed);
            }
        }

        boolean enabled(String moduleId, boolean fallback) {
            // A module missing from the map yields the fallback. Null values cannot occur after
            // Map.copyOf, so unboxing is never handed null.
            return enabledModules.getOrDefault(moduleId, fallback);
        }

        JsonElement value(String moduleId, String key, JsonElement fallback) {
            // A missing module or a missing key both yield the fallback through the two-level
            // lookup.
            return values.getOrDefault(moduleId, Map.of()).getOrDefault(key, fallback);
        }

        /**
         * Copies every other field and changes only the debug flag. The compact constructor runs
         * again on the already-immutable maps.
         */
        State withDebugModeEnabled(boolean enabled) {
            return new State(
                this.configRevision,
                this.running,
                this.paused,
                this.timeSeconds,
                this.enabledModules,
                this.values,
                enabled
            );
        }
    }

    record Mutation(String kind, String moduleId, String settingKey, JsonElement value) { }

    record DataPage(
        String dataSourceId,
        long revision,
        String query,
        Map<String, JsonElement> filters,
        int page,
        int pageSize,
        int total,
        List<Map<String, JsonElement>> entries,
        List<String> selectedIds,
        List<String> actions,
        boolean writable
    ) {
        /**
         * Null filters, entries, selected ids and actions become empty immutable collections.
         */
        DataPage {
            filters = filters == null ? Map.of() : Map.copyOf(filters);
            entries = entries == null ? List.of() : List.copyOf(entries);
            selectedIds = selectedIds == null ? List.of() : List.copyOf(selectedIds);
            actions = actions == null ? List.of() : List.copyOf(actions);
        }
    }

    record OperationResult(
        String code,
        String messageKey,
        String fallbackText,
        long configRevision,
        String moduleId,
        String settingKey,
        String conflictingModule,
        JsonElement value
    ) {
        boolean successful() {
            // Success is the exact, case-sensitive code "OK".
            return "OK".equals(code);
        }
    }

    record Capabilities(TeamManagementCapability teamManagement) {
        /**
         * Returns a capability record in which team management is neither visible nor writable.
         */
        static Capabilities unavailable() {
            return new Capabilities(new TeamManagementCapability(false, false));
        }
    }

    record TeamManagementCapability(boolean visible, boolean writable) { }

    record TeamState(
        long teamRevision,
        long rosterRevision,
        int maxTeams,
        boolean visible,
        boolean writable,
        boolean locked,
        String lockCode,
        String lockMessage,
        boolean teamsEnabled,
        boolean friendlyFireEnabled,
        boolean friendlyFireEffective,
        List<TeamSlot> slots,
        TeamPlayerPage players,
        List<String> actions
    ) {
        /**
         * A missing player page is replaced by an empty page with query "", page 0, page size 45
         * and total 0.
         */
        TeamState {
            slots = slots == null ? List.of() : List.copyOf(slots);
            players = players == null ? new TeamPlayerPage("", 0, 45, 0, List.of()) : players;
            actions = actions == null ? List.of() : List.copyOf(actions);
        }

        boolean allows(String action) {
            // All three conditions must hold, so a locked state denies an action even when the
            // server lists it.
            return writable && !locked && actions.contains(action);
        }

        /**
         * Replaces only the player page and keeps the team and roster revisions as they were.
         */
        TeamState withPlayers(TeamPlayerPage page) {
            return new TeamState(
                teamRevision,
                rosterRevision,
                maxTeams,
                visible,
                writable,
                locked,
                lockCode,
                lockMessage,
                teamsEnabled,
                friendlyFireEnabled,
                friendlyFireEffective,
                slots,
                page,
                actions
            );
        }
    }

    record TeamSlot(
        int id,
        boolean occupied,
        String name,
        String colorKey,
        String colorName,
        int colorRgb,
        String icon,
        int memberCount,
        int onlineMemberCount,
        boolean deletable,
        boolean renameable,
        boolean resettable
    ) { }

    record TeamPlayerPage(
        String query,
        int page,
        int pageSize,
        int total,
        List<TeamPlayer> entries
    ) {
        TeamPlayerPage {
            // A null query becomes an empty string.
            query = query == null ? "" : query;
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    record TeamPlayer(
        String uuid,
        String name,
        Integer teamId,
        String teamName,
        String colorKey,
        boolean online
    ) { }

    record TeamOperationResult(
        String code,
        String messageKey,
        String fallbackText,
        String action,
        long teamRevision,
        long rosterRevision,
        Integer teamId,
        String playerUuid
    ) {
        boolean successful() {
            // Same exact "OK" test as OperationResult.
            return "OK".equals(code);
        }
    }

    record CreditsState(
        String screen,
        boolean debugModeEnabled,
        boolean debugAvailable,
        int requiredHackyClicks,
        List<CreditEntry> credits,
        SpecialThanks specialThanks,
        List<String> actions
    ) {
        CreditsState {
            credits = credits == null ? List.of() : List.copyOf(credits);
            // A missing special-thanks block becomes one whose six strings are all empty.
            specialThanks = specialThanks == null ? SpecialThanks.empty() : specialThanks;
            actions = actions == null ? List.of() : List.copyOf(actions);
        }

        boolean allows(String action) {
            // Exact, case-sensitive match, unlike the case-insensitive wave configuration check.
            return actions.contains(action);
        }
    }

    record CreditEntry(
        String id,
        String name,
        String profileName,
        String role,
        boolean debugTrigger
    ) { }

    record SpecialThanks(
        String name,
        String title,
        String text,
        String profileName,
        String profileUuid,
        String skinModel
    ) {
        static SpecialThanks empty() {
            return new SpecialThanks("", "", "", "", "", "");
        }

        /**
         * Either a non-blank profile name or a non-blank profile UUID is enough, so the empty
         * instance returns false.
         */
        boolean hasProfile() {
            return (profileName != null && !profileName.isBlank())
                || (profileUuid != null && !profileUuid.isBlank());
        }
    }

    record DebugModeOperationResult(
        String code,
        boolean debugModeEnabled,
        boolean changed,
        int remainingClicks
    ) {
        boolean activated() {
            // Requires code "OK", an actual change, and debug mode now enabled. A repeat
            // activation that reports changed false is therefore not counted.
            return MccUiFeaturePolicy.debugActivationConfirmed(code, changed, debugModeEnabled);
        }
    }

    record MabArenaSetupState(
        long setupRevision,
        String moduleId,
        String selectedMapSetId,
        boolean writable,
        String platform,
        boolean runtimeWorldCreation,
        List<MabMapSetSummary> mapSets,
        MabMapSetDetails selectedMapSet,
        List<MabSetupStep> steps,
        List<MabSetupAction> actions
    ) {
        /**
         * A missing selected map set becomes the empty details record rather than null.
         */
        MabArenaSetupState {
            mapSets = mapSets == null ? List.of() : List.copyOf(mapSets);
            selectedMapSet = selectedMapSet == null ? MabMapSetDetails.empty() : selectedMapSet;
            steps = steps == null ? List.of() : List.copyOf(steps);
            actions = actions == null ? List.of() : List.copyOf(actions);
        }
    }

    record MabMapSetSummary(
        String id,
        String name,
        boolean selected,
        boolean autoArena,
        String arenaWorld,
        int radius,
        int playerSpawnCount,
        int mobSpawnCount
    ) { }

    record MabMapSetDetails(
        String id,
        String name,
        boolean autoArena,
        String autoArenaStructure,
        String arenaWorld,
        String arenaWorldKey,
        int radius,
        MabLocation center,
        MabLocation lobbySpawn,
        MabLocation spectatorSpawn,
        List<MabPlayerSpawn> playerSpawns,
        Map<String, List<MabLocation>> mobSpawns,
        MabValidation validation
    ) {
        /**
         * Locations default to the empty location. Mob spawn lists are rebuilt per key, as in
         * State, with null lists becoming empty.
         */
        MabMapSetDetails {
            center = center == null ? MabLocation.empty() : center;
            lobbySpawn = lobbySpawn == null ? MabLocation.empty() : lobbySpawn;
            spectatorSpawn = spectatorSpawn == null ? MabLocation.empty() : spectatorSpawn;
            playerSpawns = playerSpawns == null ? List.of() : List.copyOf(playerSpawns);
            if (mobSpawns == null) {
                mobSpawns = Map.of();
            } else {
                Map<String, List<MabLocation>> reconstructed = new LinkedHashMap<>();
                mobSpawns.forEach((key, locations) ->
                    reconstructed.put(key, locations == null ? List.of() : List.copyOf(locations)));
                mobSpawns = Map.copyOf(reconstructed);
            }
            validation = validation == null ? MabValidation.empty() : validation;
        }

        static MabMapSetDetails empty() {
            // Uses blank strings, radius 0, empty locations, no spawns and an unusable validation.
            return new MabMapSetDetails("", "", false, "", "", "", 0,
                MabLocation.empty(), MabLocation.empty(), MabLocation.empty(), List.of(), Map.of(),
                MabValidation.empty());
        }
    }

    record MabLocation(String world, double x, double y, double z, float yaw, float pitch) {
        static MabLocation empty() {
            return new MabLocation("", 0d, 0d, 0d, 0f, 0f);
        }

        boolean present() {
            // Presence depends only on the world name, so the empty location at 0, 0, 0 counts as
            // absent.
            return world != null && !world.isBlank();
        }
    }

    record MabPlayerSpawn(
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        int teamId,
        String teamName,
        String teamColor
    ) {
        MabLocation location() {
            // Keeps only the position and rotation; the team id, name and color are dropped.
            return new MabLocation(world, x, y, z, yaw, pitch);
        }
    }

    record MabValidation(boolean usable, List<String> notices) {
        MabValidation {
            notices = notices == null ? List.of() : List.copyOf(notices);
        }

        static MabValidation empty() {
            // An empty validation is not usable and has no notices.
            return new MabValidation(false, List.of());
        }
    }

    record MabSetupStep(
        String id,
        int order,
        String translationKey,
        String name,
        String description,
        boolean complete,
        boolean current
    ) { }

    record MabSetupAction(
        String id,
        String stepId,
        String translationKey,
        boolean requiresPosition,
        boolean dangerous,
        List<MabActionField> fields,
        String name,
        String description,
        Boolean enabled,
        String disabledReason
    ) {
        MabSetupAction {
            fields = fields == null ? List.of() : List.copyOf(fields);
        }

        boolean available() {
            // Enabled is a nullable Boolean: null counts as available, and only an explicit FALSE
            // disables the action.
            return !Boolean.FALSE.equals(enabled);
        }
    }

    record MabActionField(String id, String type, boolean required, Integer minimum, Integer maximum,
        List<String> options) {
        MabActionField {
            options = options == null ? List.of() : List.copyOf(options);
        }
    }

    record MabArenaSetupOperationResult(
        boolean successful,
        String code,
        String translationKey,
        String fallbackText,
        String actionId,
        boolean pending,
        long setupRevision,
        String operationId
    ) {
        boolean inProgress() {
            // A successful result that is still pending counts as in progress. Completion
            // additionally requires that it is not pending and that the code is exactly "OK", so
            // successful true, pending false with code PARTIAL matches neither.
            return successful && pending;
        }

        boolean completedSuccessfully() {
            return successful && !pending && "OK".equals(code);
        }
    }

    record MabWaveConfigurationState(
        String screen,
        String moduleId,
        String phase,
        Integer teamId,
        String teamName,
        String teamColor,
        long waveRevision,
        int waveCount,
        int maxMobsPerWave,
        int remainingTotal,
        boolean allTeamsConfigured,
        List<MabWaveMob> remaining,
        List<MabConfiguredWave> waves,
        List<String> actions
    ) {
        MabWaveConfigurationState {
            remaining = remaining == null ? List.of() : List.copyOf(remaining);
            waves = waves == null ? List.of() : List.copyOf(waves);
            actions = actions == null ? List.of() : List.copyOf(actions);
        }

        boolean allows(String action) {
            // Case-insensitive match against the action list; a null action returns false.
            return action != null && actions.stream().anyMatch(action::equalsIgnoreCase);
        }

        MabConfiguredWave wave(int waveIndex) {
            // Matches on the waveIndex field, not the list position, and returns null when no wave
            // carries that index.
            return waves.stream().filter(wave -> wave.waveIndex() == waveIndex).findFirst()
                .orElse(null);
        }
    }

    record MabWaveMob(
        String entityType,
        String key,
        String translationKey,
        String fallbackName,
        String icon,
        int amount
    ) { }

    record MabConfiguredWave(
        int waveIndex,
        int number,
        int total,
        List<MabWaveMob> mobs,
        List<String> spawnOrder
    ) {
        MabConfiguredWave {
            mobs = mobs == null ? List.of() : List.copyOf(mobs);
            spawnOrder = spawnOrder == null ? List.of() : List.copyOf(spawnOrder);
        }
    }

    record MabWaveOperationResult(
        boolean successful,
        String code,
        String actionId,
        int affected,
        long waveRevision,
        boolean pending
    ) { }
}
