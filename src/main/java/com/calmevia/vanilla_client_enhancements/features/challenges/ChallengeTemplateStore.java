/*
 * Builds challenge templates from the challenge screen's draft and keeps them as one
 * pretty-printed JSON file each in a per-player folder. capture() filters the catalogue's modules
 * and settings through the same eligibility and visibility rules the menu uses, copying each
 * chosen value. save() validates the name and writes by template id, load() reads every file back
 * through read(), which rejects malformed entries and takes the id from the file name, and
 * delete() removes one file by id. Names are normalised the same way on capture, save and read.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The challenge templates saved on this client: one JSON file per template in the game's config folder,
 * under mvce/challenge_templates/&lt;player uuid&gt;/&lt;template id&gt;.json.
 */
final class ChallengeTemplateStore {
    /**
     * Names longer than this are refused by normalizeName, while descriptions longer than the next
     * limit are cut down in capture().
     */
    static final int MAX_NAME_LENGTH = 48;
    static final int MAX_DESCRIPTION_LENGTH = 256;
    /**
     * The whole Template record, nested lists included, is written and read by this instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ChallengeTemplateStore() {
    }

    record Template(String id, String name, String description, String creatorUuid, String creatorName,
                    long updatedAt, String mccVersion, List<ModuleTemplate> modules) {
        /**
         * Null text fields become empty strings and the module list becomes an immutable copy;
         * name is left as given, so read() must check it for null.
         */
        Template {
            description = description == null ? "" : description;
            creatorUuid = creatorUuid == null ? "" : creatorUuid;
            creatorName = creatorName == null ? "" : creatorName;
            mccVersion = mccVersion == null ? "" : mccVersion;
            modules = modules == null ? List.of() : List.copyOf(modules);
        }
    }

    record ModuleTemplate(String id, String name, boolean enabled, List<SettingTemplate> settings) {
        ModuleTemplate {
            name = name == null ? "" : name;
            // Settings are copied into an immutable list; a setting's value is not defaulted and
            // may be null.
            settings = settings == null ? List.of() : List.copyOf(settings);
        }
    }

    record SettingTemplate(String key, String name, String editor, JsonElement value) {
        SettingTemplate {
            name = name == null ? "" : name;
        }
    }

    record LoadResult(List<Template> templates, int discardedFiles) {
    }

    /** The name as saved: trimmed; a blank or too long name is refused. */
    static String normalizeName(String name) {
        // Example: "  Hard mode  " becomes "Hard mode"; a name of 49 characters after stripping
        // throws, while 48 passes.
        String normalized = name == null ? "" : name.strip();
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("A template needs a name");
        }
        if (normalized.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("Template names have at most " + MAX_NAME_LENGTH + " characters");
        }
        return normalized;
    }

    /** A module a template may hold: one the server does not block. */
    static boolean eligible(MccUiModels.ChallengeModule module) {
        return module != null && module.id() != null && !module.id().isBlank() && !module.blocked();
    }

    /** Debug-only entries count only while debug mode is on. */
    static boolean menuVisible(String visibility, boolean debugModeEnabled) {
        // Passes true for the menu-visibility argument so only the visibility string and debug
        // mode decide.
        return MccUiFeaturePolicy.menuVisible(visibility, true, debugModeEnabled);
    }

    /** The draft's active modules with their settings, as a template (replacing {@code existing} if given). */
    static Template capture(UUID owner, String creatorName, String name, String description,
                            MccUiModels.Catalog catalog, Map<String, Boolean> enabled,
                            Map<String, Map<String, JsonElement>> values, Template existing, boolean debugModeEnabled) {
        List<ModuleTemplate> modules = new ArrayList<>();
        for (MccUiModels.ChallengeModule module : catalog.modules()) {
            // A module is skipped when ineligible, hidden in the menu, or disabled in the draft; a
            // draft entry in enabled wins over the module's own enabled flag.
            if (!eligible(module) || !menuVisible(module.visibility(), debugModeEnabled)
                    || !enabled.getOrDefault(module.id(), module.enabled())) {
                continue;
            }
            List<SettingTemplate> settings = new ArrayList<>();
            for (MccUiModels.Setting setting : module.settings()) {
                // Only settings the player could edit are captured: visible, not read-only and
                // with an editor the screen supports.
                if (!menuVisible(setting.visibility(), debugModeEnabled) || !setting.visible() || setting.readOnly()
                        || !setting.supportedEditor()) {
                    continue;
                }
                // The draft's value is preferred, then the server's current value; the copy keeps
                // later draft edits from changing the template.
                JsonElement value = values.getOrDefault(module.id(), Map.of()).getOrDefault(setting.key(), setting.value());
                settings.add(new SettingTemplate(setting.key(), setting.name(), setting.effectiveEditor(),
                        value == null ? JsonNull.INSTANCE : value.deepCopy()));
            }
            // Every captured module is stored as enabled, since disabled ones were skipped above.
            modules.add(new ModuleTemplate(module.id(), module.name(), true, settings));
        }
        String text = description == null ? "" : description.strip();
        // An edit keeps the existing id so saving with overwrite replaces the same file; a new
        // template gets a random UUID. normalizeName may throw here for a blank or too long name.
        // A 300-character description is cut to its first 256 characters.
        return new Template(existing == null ? UUID.randomUUID().toString() : existing.id(), normalizeName(name),
                text.length() > MAX_DESCRIPTION_LENGTH ? text.substring(0, MAX_DESCRIPTION_LENGTH) : text,
                owner.toString(), creatorName, System.currentTimeMillis(), catalog.pluginVersion(), modules);
    }

    /** The player's templates by name; files that cannot be read are counted and left alone. */
    static LoadResult load(UUID owner, String creatorName) {
        Path directory = directory(owner);
        if (!Files.isDirectory(directory)) {
            return new LoadResult(List.of(), 0);
        }
        List<Template> templates = new ArrayList<>();
        int discarded = 0;
        try (Stream<Path> files = Files.list(directory)) {
            // Only .json files are read; the path sort fixes the read order before the final sort
            // by name.
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".json")).sorted().toList()) {
                Template template = read(file);
                // A file read() rejects is only counted, never deleted or rewritten.
                if (template == null) {
                    discarded++;
                    continue;
                }
                // Templates saved before the name was known show the owner's current name.
                if (template.creatorName().isBlank() && template.creatorUuid().equals(owner.toString())) {
                    template = new Template(template.id(), template.name(), template.description(), template.creatorUuid(),
                            creatorName, template.updatedAt(), template.mccVersion(), template.modules());
                }
                templates.add(template);
            }
        } catch (IOException error) {
            // A listing failure drops any templates read so far and reports them as one extra
            // discarded file.
            return new LoadResult(List.of(), discarded + 1);
        }
        // Sorted without regard to case, so "alpha" comes before "Beta"; templates with equal
        // names keep their file order.
        templates.sort(Comparator.comparing(Template::name, String.CASE_INSENSITIVE_ORDER));
        return new LoadResult(List.copyOf(templates), discarded);
    }

    /** Writes the template; without {@code overwrite} an existing one with its id is kept. */
    static void save(UUID owner, Template template, boolean overwrite) throws IOException {
        // Validates only; the returned value is discarded, so a blank or too long name throws
        // IllegalArgumentException before anything is written.
        normalizeName(template.name());
        Path file = directory(owner).resolve(template.id() + ".json");
        // Without overwrite, an existing file for this id makes the call fail with
        // FileAlreadyExistsException instead of being replaced.
        if (!overwrite && Files.exists(file)) {
            throw new FileAlreadyExistsException(file.toString());
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(template), StandardCharsets.UTF_8);
    }

    static void delete(UUID owner, String id) throws IOException {
        // A missing file is not an error.
        Files.deleteIfExists(directory(owner).resolve(id + ".json"));
    }

    /**
     * Returns null for any file that cannot be read, parsed or validated, so load() can count it
     * as discarded.
     */
    private static Template read(Path file) {
        try {
            Template template = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Template.class);
            if (template == null || template.name() == null) {
                return null;
            }
            for (ModuleTemplate module : template.modules()) {
                if (module.id() == null || module.id().isBlank()) {
                    return null;
                }
                for (SettingTemplate setting : module.settings()) {
                    // A module without an id, or a setting without a key or editor, rejects the
                    // whole file rather than just that entry.
                    if (setting.key() == null || setting.key().isBlank() || setting.editor() == null) {
                        return null;
                    }
                }
            }
            String name = file.getFileName().toString();
            // The id comes from the file name, not the JSON: "abc.json" gives "abc". A stored name
            // that fails normalizeName throws here and is caught below as a rejected file.
            return new Template(name.substring(0, name.length() - ".json".length()), normalizeName(template.name()),
                    template.description(), template.creatorUuid(), template.creatorName(), template.updatedAt(),
                    template.mccVersion(), template.modules());
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    /**
     * Each player's templates live in a folder named by their UUID, so one player's load and
     * delete never touch another's files.
     */
    private static Path directory(UUID owner) {
        return FabricLoader.getInstance().getConfigDir().resolve("mvce").resolve("challenge_templates")
                .resolve(owner.toString());
    }
}
