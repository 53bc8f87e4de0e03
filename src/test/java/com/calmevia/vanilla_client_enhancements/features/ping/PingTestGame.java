package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

/** A game with pings started as Main starts them (once per test run, Xaero's maps installed), in a world. */
public final class PingTestGame {
    public static final String OVERWORLD = "minecraft:overworld";
    public static final GameProfile PLAYER = new GameProfile(UUID.randomUUID(), "Steve");

    private PingTestGame() {}

    public static Minecraft start(Path gameDir) {
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        Minecraft client = new Minecraft(gameDir.toFile(), 640, 360);
        ClientConfig.load();
        // The payload registry is static, so an unregistered ping broadcast codec means this JVM
        // has not run the setup yet; later starts in the same run reuse the first registration.
        if (PayloadTypeRegistry.clientboundPlay().codec(PingBroadcastPayload.TYPE.id()) == null) {
            // Both map mods are added only around initialize, so the setup sees them installed;
            // removing them straight after means later loader checks see neither.
            FabricLoaderImpl.INSTANCE.addMod("xaerominimap", "Xaero's Minimap");
            FabricLoaderImpl.INSTANCE.addMod("xaeroworldmap", "Xaero's World Map");
            PingFeature.initialize();
            FabricLoaderImpl.INSTANCE.removeMod("xaerominimap");
            FabricLoaderImpl.INSTANCE.removeMod("xaeroworldmap");
        }
        KeyMapping.resetMapping();
        return client;
    }

    /** Joins a world (singleplayer without a server), standing at (0.5, 64, 0.5) looking along +Z. */
    public static LocalPlayer join(Minecraft client, ClientPlayNetworking.Server server) {
        ClientPlayNetworking.connect(server);
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener();
        LocalPlayer player = new LocalPlayer(level, connection, PLAYER);
        player.setPos(0.5, 64, 0.5);
        client.joinWorld(player, level, connection, server == null);
        return player;
    }

    /** A press and release of the mouse button, then a game tick. */
    public static void click(Minecraft client, int button) {
        long window = client.getWindow().handle();
        // Action 1 is the press and 0 the release, sent in that order before the tick handles
        // them.
        client.mouseHandler.onButton(window, new MouseButtonInfo(button, 0), 1);
        client.mouseHandler.onButton(window, new MouseButtonInfo(button, 0), 0);
        client.tick();
    }

    /** Clicks (button 1, the left one) on the last place the open screen draws the text. */
    public static void clickText(Minecraft client, String text) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        client.gameRenderer.extractScreen(graphics, -1, -1, 0);
        // getLast picks the final draw when the text appears more than once, and throws if the
        // screen never drew it.
        GuiGraphicsExtractor.Drawn drawn = graphics.drawn.stream().filter(d -> text.equals(d.text())).toList().getLast();
        // One unit in from the drawn origin, so the cursor lands inside the text rather than on
        // its corner.
        client.mouseHandler.setCursor(drawn.x() + 1, drawn.y() + 1);
        click(client, 1);
    }

    /** One frame of the HUD. */
    public static GuiGraphicsExtractor hud(Minecraft client) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        // The partial tick is fixed at 1.0, so the frame does not depend on timing.
        client.gui.extractRenderState(graphics, running -> 1.0F);
        return graphics;
    }
}
