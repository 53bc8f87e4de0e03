package com.calmevia.vanilla_client_enhancements.features.challenges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.server.standin.MccServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MccCreditsScreenTest {
    private static final Path CREDITS = Path.of("src/test/resources/mcc/credits.json");

    @TempDir
    Path dir;

    /** Joins the server on the credits data file; the credited players are online. */
    private static Minecraft join(Path dir) throws IOException {
        Minecraft client = MccTestGame.join(dir, new MccServer(CREDITS));
        for (String name : List.of("Calmevia", "Hacky", "Mosaik")) {
            UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            client.getConnection().addPlayer(new PlayerInfo(new GameProfile(id, name)));
        }
        return client;
    }

    private static GuiGraphicsExtractor.Drawn drawn(Minecraft client, String text) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        client.gui.screen().extractRenderState(graphics, -1, -1, 0);
        return graphics.drawn.stream().filter(d -> text.equals(d.text())).findFirst().orElse(null);
    }

    private static void click(Minecraft client, String text) {
        GuiGraphicsExtractor.Drawn at = drawn(client, text);
        client.mouseHandler.setCursor(at.x() + 1, at.y() + 1);
        client.mouseHandler.onButton(client.getWindow().handle(), new MouseButtonInfo(0, 0), 1);
        client.mouseHandler.onButton(client.getWindow().handle(), new MouseButtonInfo(0, 0), 0);
        client.tick();
    }

    @Test
    void creditsListInColumnsAndTheDebugTapsTurnDebugEntriesOnAndOff() throws IOException {
        Minecraft client = join(dir);
        MccUiClient.refreshSnapshot();
        assertFalse(MccUiClient.debugEntriesVisible());

        assertTrue(MccUiClient.requestCreditsOpen());
        assertInstanceOf(MccCreditsScreen.class, client.gui.screen());
        GuiGraphicsExtractor.Drawn lead = drawn(client, "Calmevia");
        GuiGraphicsExtractor.Drawn hacky = drawn(client, "Hacky");
        GuiGraphicsExtractor.Drawn builder = drawn(client, "Mosaik");
        assertEquals(lead.y(), hacky.y());
        assertTrue(hacky.x() > lead.x());
        assertEquals(lead.x(), builder.x());
        assertTrue(builder.y() > lead.y());
        assertEquals("Lina", drawn(client, "Lina").text());
        client.gui.screen().init(300, 300);
        assertEquals(drawn(client, "Calmevia").x(), drawn(client, "Hacky").x());
        assertTrue(drawn(client, "Hacky").y() > drawn(client, "Calmevia").y());
        client.gui.screen().init(640, 360);

        click(client, "Hacky");
        click(client, "Hacky");
        assertFalse(MccUiClient.debugEntriesVisible());
        click(client, "Hacky");
        assertTrue(MccUiClient.debugEntriesVisible());

        click(client, "Disable Debug Mode");
        assertFalse(MccUiClient.debugEntriesVisible());
        assertEquals(null, drawn(client, "Disable Debug Mode"));
    }
}
