/*
 * Drives the title screen and the map-data screen end to end against a temporary game folder that
 * holds map folders for two map mods. The "Manage Map Data" button appears only while both mod ids
 * are registered with the loader, and it sits in the small-button row next to Friends. Through the
 * screen the test searches, cancels and then confirms a deletion on each tab. After each step it
 * checks both the text drawn on screen and the folders left on disk. The helpers find widgets by
 * their label text, click them, and collect drawn strings by rendering the screen into a graphics
 * recorder.
 */
package com.calmevia.vanilla_client_enhancements.features.mapdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapDataManagementFeatureTest {
    @TempDir Path gameDir;

    @Test
    void titleButtonOpensMapDataAndDeletesOnlyConfirmedFolders() throws Exception {
        // World-map folders for one singleplayer world and one multiplayer server, each with a
        // matching minimap folder, plus two Distant Horizons server folders, one of them
        // percent-encoded.
        Path worldMaps = Files.createDirectories(gameDir.resolve("xaero/world-map"));
        Files.createDirectories(worldMaps.resolve("Multiplayer_play.example.net"));
        Files.createDirectories(worldMaps.resolve("New World/dim%0"));
        Files.createDirectories(gameDir.resolve("xaero/minimap/New World"));
        Files.createDirectories(gameDir.resolve("xaero/minimap/Multiplayer_play.example.net"));
        Path dh = Files.createDirectories(gameDir.resolve("Distant_Horizons_server_data"));
        Files.createDirectories(dh.resolve("Survival%20%26%20Friends%3A25565"));
        Files.createDirectories(dh.resolve("lobby.example.org"));

        // The feature registers its screen hooks before the client and title screen exist.
        MapDataManagementFeature.initialize();
        Minecraft client = new Minecraft(gameDir.toFile(), 640, 360);
        // With both mod ids removed, the title screen must be built without the map-data button.
        FabricLoaderImpl.INSTANCE.removeMod("xaeroworldmap");
        FabricLoaderImpl.INSTANCE.removeMod("distanthorizons");
        client.setScreenAndShow(new TitleScreen());
        client.tick();
        assertTrue(mapDataButtons(client.gui.screen()).isEmpty());

        // Registering the mods after the first title screen only matters once a fresh TitleScreen
        // is shown, so a new one is set and ticked.
        FabricLoaderImpl.INSTANCE.addMod("xaeroworldmap", "Xaero's World Map");
        FabricLoaderImpl.INSTANCE.addMod("distanthorizons", "Distant Horizons");
        try {
            client.setScreenAndShow(new TitleScreen());
            client.tick();
            Screen title = client.gui.screen();
            // getFirst throws if the button is missing, so this line also checks that the button
            // now exists.
            AbstractWidget button = mapDataButtons(title).getFirst();
            AbstractWidget friends = Screens.getWidgets(title).stream()
                    .filter(FriendsButton.class::isInstance).findFirst().orElseThrow();
            // The small-button row is re-centred with the map-data button just before Friends.
            assertEquals(friends.getY(), button.getY());
            assertTrue(button.getX() < friends.getX());

            click(client, button);
            Screen mapData = client.gui.screen();
            assertEquals("Map Data", mapData.getTitle().getString());
            assertTrue(shown(mapData).containsAll(List.of("Search...", "New World", "play.example.net",
                    "Multiplayer · Multiplayer_play.example.net")));

            // Search narrows the list.
            for (char c : "new".toCharArray()) mapData.charTyped(new CharacterEvent(c, 0));
            // The tick lets the typed filter take effect before the list is read back.
            client.tick();
            assertTrue(shown(mapData).contains("New World"));
            assertFalse(shown(mapData).contains("play.example.net"));

            // Cancel deletes nothing; confirming deletes the world map and its minimap folder only.
            click(client, widget(mapData, "New World"));
            assertInstanceOf(ConfirmScreen.class, client.gui.screen());
            click(client, widget(client.gui.screen(), "Cancel"));
            // Cancel returns to the list and leaves the folder in place, which is what the opening
            // comment claims.
            assertTrue(Files.isDirectory(worldMaps.resolve("New World")));
            click(client, widget(mapData, "New World"));
            click(client, widget(client.gui.screen(), "Delete"));
            // The status text may only appear after later ticks, so the test polls for it instead
            // of checking at once.
            awaitStatus(client, mapData, "Deleted the map data for New World.");
            assertFalse(Files.exists(worldMaps.resolve("New World")));
            assertFalse(Files.exists(gameDir.resolve("xaero/minimap/New World")));
            assertTrue(Files.isDirectory(worldMaps.resolve("Multiplayer_play.example.net")));
            assertTrue(Files.isDirectory(gameDir.resolve("xaero/minimap/Multiplayer_play.example.net")));
            // The search is still "new", and New World was the only match, so the empty-result
            // message is shown.
            assertTrue(shown(mapData).contains("No map data matches your search."));

            // The Distant Horizons tab lists decoded names and deletes the real, encoded folder.
            click(client, widget(mapData, "Distant Horizons"));
            // Three backspaces erase the three letters of "new", so both Distant Horizons folders
            // match again.
            for (int i = 0; i < 3; i++) mapData.keyPressed(new KeyEvent(KeyEvent.BACKSPACE, 0, 0));
            client.tick();
            assertTrue(shown(mapData).containsAll(List.of("Survival & Friends:25565", "lobby.example.org")));
            click(client, widget(mapData, "Survival & Friends:25565"));
            click(client, widget(client.gui.screen(), "Delete"));
            awaitStatus(client, mapData, "Deleted the Distant Horizons data for Survival & Friends:25565.");
            // The encoded folder name is deleted on disk even though the list showed its decoded
            // form.
            assertFalse(Files.exists(dh.resolve("Survival%20%26%20Friends%3A25565")));
            assertTrue(Files.isDirectory(dh.resolve("lobby.example.org")));
            assertFalse(shown(mapData).contains("Survival & Friends:25565"));
        } finally {
            // The mods are removed even when an assertion fails, so the loader state does not leak
            // into other tests.
            FabricLoaderImpl.INSTANCE.removeMod("xaeroworldmap");
            FabricLoaderImpl.INSTANCE.removeMod("distanthorizons");
        }
    }

    /**
     * Matches the full label exactly, so an empty list means the button is absent.
     */
    private static List<AbstractWidget> mapDataButtons(Screen screen) {
        return Screens.getWidgets(screen).stream()
                .filter(widget -> widget.getMessage().getString().equals("Manage Map Data")).toList();
    }

    /**
     * Returns the first widget whose label contains the text, so a label such as "Multiplayer · …"
     * is found by a substring, and throws when none matches.
     */
    private static AbstractWidget widget(Screen screen, String text) {
        return Screens.getWidgets(screen).stream()
                .filter(widget -> widget.getMessage().getString().contains(text)).findFirst().orElseThrow();
    }

    /**
     * Presses one pixel inside the widget's top-left corner, so the press lands on the widget
     * whatever its size; the event goes to whichever screen is current.
     */
    private static void click(Minecraft client, AbstractWidget widget) {
        client.gui.screen().mouseClicked(new MouseButtonEvent(widget.getX() + 1, widget.getY() + 1,
                new MouseButtonInfo(1, 0)), false);
    }

    private static List<String> shown(Screen screen) {
        // The recorder is sized to the screen, and the mouse is placed at -1,-1 so no widget is
        // drawn as hovered; texts() gives every string drawn in that pass.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, -1, -1, 0);
        return graphics.texts();
    }

    private static void awaitStatus(Minecraft client, Screen screen, String status) throws InterruptedException {
        // Up to 500 tries with a 10 ms sleep and a tick each, about five seconds before giving up.
        for (int i = 0; i < 500 && !shown(screen).contains(status); i++) {
            Thread.sleep(10);
            client.tick();
        }
        // On failure the message lists every drawn string joined by " | ", which shows the status
        // that appeared instead.
        assertTrue(shown(screen).contains(status), () -> String.join(" | ", shown(screen)));
    }
}
