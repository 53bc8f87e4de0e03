package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.ExampleHost;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * A game with the MCC client started as Main starts it (once per test run), joined to a server as the example host
 * joins it. As in the game, the server's answers arrive queued, on the next tick: a test lets the game tick before
 * it looks at them.
 */
final class MccTestGame {
    static final Path DATA = Path.of("src/test/resources/mcc/challenges.json");

    private MccTestGame() {}

    static Minecraft join(Path gameDir, ClientPlayNetworking.Server server) {
        return join(gameDir, server, 640, 360);
    }

    /** The same with a GUI of the given size. */
    static Minecraft join(Path gameDir, ClientPlayNetworking.Server server, int width, int height) {
        // The game dir is set before ClientConfig.load so the config is read from the test's own
        // directory, such as a config/mvce.json written there.
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        Minecraft client = new Minecraft(gameDir.toFile(), width, height);
        ClientConfig.load();
        // A registered payload codec shows the client was already initialized, which keeps
        // initialization to once per run.
        if (PayloadTypeRegistry.clientboundPlay().codec(MccUiPayload.TYPE.id()) == null) MccUiClient.initialize();
        ExampleHost.joinMccServer(client, server);
        client.tick(); // the server answers the hello on the next tick
        return client;
    }

    static ChallengeKeyMapping openChallengesKey() {
        // The most recently registered challenge key mapping; throws if none is registered.
        return (ChallengeKeyMapping) KeyMappingHelper.REGISTERED.reversed().stream()
                .filter(ChallengeKeyMapping.class::isInstance).findFirst().orElseThrow();
    }

    /** The sample data file, changed by the test, written beside the game. */
    static Path data(Path dir, Consumer<JsonObject> edit) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
        edit.accept(data);
        return Files.writeString(dir.resolve("mcc-data.json"), data.toString());
    }

    static void ticks(Minecraft client, int count) {
        for (int i = 0; i < count; i++) client.tick();
    }

    /** The open screen's widget whose label is the text. */
    static AbstractWidget widget(Minecraft client, String label) {
        // Only the screen's own children are searched; null when no label matches.
        return client.gui.screen().children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElse(null);
    }

    /** Where the open screen draws the text (a scroll area's widgets are not the screen's own). */
    static GuiGraphicsExtractor.Drawn drawn(Minecraft client, String text) {
        // Always extracted at 640×360, whatever size the game was joined with; null when the text
        // is not drawn.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        client.gameRenderer.extractScreen(graphics, -1, -1, 0);
        return graphics.drawn.stream().filter(d -> text.equals(d.text())).findFirst().orElse(null);
    }

    /** Clicks the text drawn, else the widget so labelled (icon buttons draw no text). */
    static void click(Minecraft client, String label) {
        GuiGraphicsExtractor.Drawn at = drawn(client, label);
        // If neither the text nor a widget is found, widget is null and the click throws.
        AbstractWidget widget = at == null ? widget(client, label) : null;
        // One pixel inside the top-left corner, so the click lands on the text or widget.
        client.mouseHandler.setCursor(at == null ? widget.getX() + 1 : at.x() + 1, at == null ? widget.getY() + 1 : at.y() + 1);
        // A press, then a release, then a tick so that answers queued by the click arrive.
        client.mouseHandler.onButton(client.getWindow().handle(), new MouseButtonInfo(1, 0), 1);
        client.mouseHandler.onButton(client.getWindow().handle(), new MouseButtonInfo(1, 0), 0);
        client.tick();
    }
}
