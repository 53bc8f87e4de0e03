/*
 * Adds a map-data button to the title screen when at least one of the two supported map-data mods
 * is loaded. initialize registers a listener that runs after each screen's init and acts only on
 * the title screen. It places the new button just left of the friends button, then schedules
 * arrangeSmallButtonRow to re-center every small square button on that row. Pressing the button
 * opens MapDataScreen with a storage for each installed mod and null for each missing one.
 */
package com.calmevia.vanilla_client_enhancements.features.mapdata;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class MapDataManagementFeature {
    private static final String XAERO_WORLD_MAP_MOD_ID = "xaeroworldmap";

    /** Distant Horizons mod ID; controls whether the DH tab appears. */
    private static final String DISTANT_HORIZONS_MOD_ID = "distanthorizons";

    /**
     * Width and height of each square button; arrangeSmallButtonRow also uses this exact size to
     * decide which widgets belong to the row.
     */
    private static final int SMALL_BUTTON_SIZE = 20;
    private static final int SMALL_BUTTON_SPACING = 4;
    private static final int ICON_SIZE = 15;

    private static final Identifier BUTTON_ICON =
            Identifier.fromNamespaceAndPath("mvce", "icon/map_data");

    private MapDataManagementFeature() {}

    /**
     * Each call registers one more AFTER_INIT listener, and that listener then runs whenever any
     * screen finishes init.
     */
    public static void initialize() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Title screen init runs again on resize, so the button is added again to the freshly
            // built widget list each time.
            if (!(screen instanceof TitleScreen)) return;

            // The button is shown when at least one supported map-data mod is loaded.
            FabricLoader loader = FabricLoader.getInstance();
            boolean xaeroInstalled = loader.isModLoaded(XAERO_WORLD_MAP_MOD_ID);
            boolean distantHorizonsInstalled = loader.isModLoaded(DISTANT_HORIZONS_MOD_ID);
            if (!xaeroInstalled && !distantHorizonsInstalled) return;

            List<AbstractWidget> widgets = Screens.getWidgets(screen);

            FriendsButton friendsButton = widgets.stream()
                    .filter(FriendsButton.class::isInstance)
                    .map(FriendsButton.class::cast)
                    .findFirst()
                    .orElse(null);
            // Without the friends button there is no row to anchor to, so no button is added.
            if (friendsButton == null) return;

            SpriteIconButton mapDataButton = SpriteIconButton.builder(
                            Component.translatable("menu.mvce.map_data"),
                            button -> {
                                // Each storage is created only when its mod is installed.
                                client.setScreenAndShow(new MapDataScreen(
                                        screen,
                                        xaeroInstalled
                                                ? new XaeroMapStorage(client.gameDirectory.toPath())
                                                : null,
                                        distantHorizonsInstalled
                                                ? new DistantHorizonsStorage(client.gameDirectory.toPath())
                                                : null));
                            },
                            true)
                    .size(SMALL_BUTTON_SIZE, SMALL_BUTTON_SIZE)
                    .sprite(BUTTON_ICON, ICON_SIZE, ICON_SIZE)
                    .withTootip()
                    .build();

            // Example: friends button at x=200 puts this button at 200-20-4=176, directly left of
            // it with the standard gap.
            mapDataButton.setX(friendsButton.getX() - SMALL_BUTTON_SIZE - SMALL_BUTTON_SPACING);
            mapDataButton.setY(friendsButton.getY());
            widgets.add(mapDataButton);

            // Deferred through client.schedule so the re-centering runs after this listener
            // returns rather than inside it.
            client.schedule(() -> arrangeSmallButtonRow(screen, friendsButton.getY()));
        });
    }

    /**
     * Picks every widget at rowY that is exactly 20 by 20, keeps their left-to-right order, and
     * spaces them evenly around the screen's center; wider widgets on the same Y are left in
     * place.
     */
    private static void arrangeSmallButtonRow(Screen screen, int rowY) {
        List<AbstractWidget> rowButtons = Screens.getWidgets(screen).stream()
                .filter(widget -> widget.getY() == rowY)
                .filter(widget -> widget.getWidth() == SMALL_BUTTON_SIZE)
                .filter(widget -> widget.getHeight() == SMALL_BUTTON_SIZE)
                .sorted(Comparator.comparingInt(AbstractWidget::getX))
                .toList();

        // Example: 3 buttons give 3*20 + 2*4 = 68 wide, so on a 320-wide screen x starts at 126;
        // with no buttons the max keeps the width at 0.
        int rowWidth = rowButtons.size() * SMALL_BUTTON_SIZE
                + Math.max(0, rowButtons.size() - 1) * SMALL_BUTTON_SPACING;
        int x = (screen.width - rowWidth) / 2;

        for (AbstractWidget button : rowButtons) {
            button.setX(x);
            x += SMALL_BUTTON_SIZE + SMALL_BUTTON_SPACING;
        }
    }
}
