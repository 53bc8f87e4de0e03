// Stand-in for Minecraft's Options: saves the key bindings to options.txt in the game directory; holds
// the camera view (first person).
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;

public class Options {
    private final Minecraft minecraft;

    public Options(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    /**
     * Writes only the key binding lines and throws on an I/O error; the game's save writes every
     * option and logs failures.
     */
    public void save() {
        try {
            Files.createDirectories(minecraft.gameDirectory.toPath());
            Files.writeString(minecraft.gameDirectory.toPath().resolve("options.txt"),
                    KeyMappingHelper.REGISTERED.stream()
                            .map(mapping -> "key_" + mapping.getName() + ":" + mapping.saveString())
                            .collect(Collectors.joining("\n", "", "\n")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
