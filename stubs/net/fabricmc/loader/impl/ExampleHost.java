// Example host: a stand-in for Fabric Loader starting the game. It reads the mod's fabric.mod.json,
// calls its entry points, opens the title screen and prints what it shows. Settings (system
// properties): mvce.gameDir (default "run"), mvce.mods (mod ids counted as installed, comma-separated),
// mvce.mccData (a JSON data file: join a server whose MCC plugin stand-in answers from it).
package net.fabricmc.loader.impl;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.standin.MccServer;

public final class ExampleHost {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    private ExampleHost() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(System.getProperty("mvce.gameDir", "run")).toAbsolutePath();
        Minecraft client = start(gameDir, System.getProperty("mvce.mods", ""));
        if (System.getProperty("mvce.mccData") != null) {
            joinMccServer(client, new MccServer(Path.of(System.getProperty("mvce.mccData"))));
        }
        client.setScreenAndShow(new TitleScreen());
        client.tick();
        print(client);
    }

    /** Joins a multiplayer world whose server runs the MCC plugin (its stand-in on a data file) as "Player". */
    public static void joinMccServer(Minecraft client, ClientPlayNetworking.Server server) {
        ClientPlayNetworking.connect(server);
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener();
        // An offline-mode server derives the player's UUID from the name, so it stays the same across starts.
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        client.joinWorld(new LocalPlayer(level, connection, new GameProfile(uuid, "Player")),
                level, connection, false);
    }

    /** Does the loader's part: installs the listed mods, then calls the mod's entry points. */
    public static Minecraft start(Path gameDir, String mods) throws Exception {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        for (String mod : mods.split(",")) {
            if (!mod.isBlank()) FabricLoaderImpl.INSTANCE.addMod(mod.strip(), mod.strip());
        }
        Minecraft client = new Minecraft(gameDir.toFile(), WIDTH, HEIGHT);
        JsonObject metadata;
        try (var reader = new InputStreamReader(
                ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            metadata = JsonParser.parseReader(reader).getAsJsonObject();
        }
        FabricLoaderImpl.INSTANCE.addMod(metadata.get("id").getAsString(), metadata.get("name").getAsString());
        for (JsonElement entry : metadata.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Object initializer = Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
            ((ClientModInitializer) initializer).onInitializeClient();
        }
        return client;
    }

    /** Draws the open screen once and prints each text it drew, top to bottom. */
    public static void print(Minecraft client) {
        Screen screen = client.gui.screen();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(WIDTH, HEIGHT);
        client.gameRenderer.extractScreen(graphics, -1, -1, 0);
        System.out.println("== " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
        graphics.drawn.stream().filter(d -> d.kind().equals("text") || d.kind().equals("sprite"))
                .forEach(d -> System.out.println("  [" + d.x() + "," + d.y() + "] "
                        + (d.kind().equals("sprite") ? "sprite " : "") + d.text()));
    }
}
