// Stand-in for Fabric Loader's own state: the game folder and the mods counted as installed.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    /**
     * Stays "run", relative to the working directory, until setGameDir is called; Fabric Loader
     * takes the game folder from the launch arguments.
     */
    private Path gameDir = Path.of("run");

    private FabricLoaderImpl() {}

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public void addMod(String id, String name) {
        ModContainer.Metadata metadata = new ModContainer.Metadata() {
            @Override public String getId() { return id; }
            @Override public String getName() { return name; }
        };
        mods.put(id, () -> metadata);
    }

    public void removeMod(String id) {
        mods.remove(id);
    }

    @Override public boolean isModLoaded(String id) { return mods.containsKey(id); }
    @Override public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }
    @Override public Path getGameDir() { return gameDir; }
    @Override public Path getConfigDir() { return gameDir.resolve("config"); }
}
