/*
 * Adds a small icon button to the title screen that opens XaeroMapScreen. After each screen init,
 * the code finds the first FriendsButton on a TitleScreen and places the new button just left of
 * it. It then schedules a pass that centres every 20x20 widget at that y position with 4-pixel
 * gaps. If there is no FriendsButton, nothing is added.
 */
package com.calmevia.vanilla_client_enhancements.features.xaero;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class XaeroMapResetFeature {
    private static final int SMALL_BUTTON_SIZE = 20;
    private static final int SMALL_BUTTON_SPACING = 4;
    private static final int ICON_SIZE = 15;
    private static final Identifier BUTTON_ICON = Identifier.fromNamespaceAndPath("mvce", "icon/xaero_maps");

    private XaeroMapResetFeature() {
    }

    public static void initialize() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof TitleScreen)) {
                return;
            }

            List<AbstractWidget> widgets = Screens.getWidgets(screen);
            FriendsButton friendsButton = widgets.stream()
                    .filter(FriendsButton.class::isInstance)
                    .map(FriendsButton.class::cast)
                    .findFirst()
                    .orElse(null);
            if (friendsButton == null) {
                return;
            }

            Button button = SpriteIconButton.builder(
                            Component.translatable("menu.mvce.xaero_maps"),
                            pressed -> client.setScreenAndShow(new XaeroMapScreen(screen, new XaeroMapStorage(client.gameDirectory.toPath()))),
                            true
                    )
                    .size(SMALL_BUTTON_SIZE, SMALL_BUTTON_SIZE)
                    .sprite(BUTTON_ICON, ICON_SIZE, ICON_SIZE)
                    .withTootip()
                    .build();
            // This position is provisional, because the scheduled layout pass moves the button
            // again.
            button.setX(friendsButton.getX() - SMALL_BUTTON_SIZE - SMALL_BUTTON_SPACING);
            button.setY(friendsButton.getY());
            widgets.add(button);
            // The layout runs as a later client task, after this init callback returns, so it sees
            // the button already added to the widget list.
            client.schedule(() -> arrangeSmallButtonRow(screen, friendsButton.getY()));
        });
    }

    private static void arrangeSmallButtonRow(Screen screen, int rowY) {
        // Row membership is judged only by matching y and a 20x20 size, so any other widget of
        // that size on the same line is moved as well.
        List<AbstractWidget> rowButtons = Screens.getWidgets(screen).stream()
                .filter(widget -> widget.getY() == rowY)
                .filter(widget -> widget.getWidth() == SMALL_BUTTON_SIZE)
                .filter(widget -> widget.getHeight() == SMALL_BUTTON_SIZE)
                .sorted(Comparator.comparingInt(AbstractWidget::getX))
                .toList();

        // For example, five buttons give 5*20 + 4*4 = 116 pixels, so on a 400-wide screen the
        // first one lands at x = 142.
        int rowWidth = rowButtons.size() * SMALL_BUTTON_SIZE
                + Math.max(0, rowButtons.size() - 1) * SMALL_BUTTON_SPACING;
        int x = (screen.width - rowWidth) / 2;
        for (AbstractWidget button : rowButtons) {
            button.setX(x);
            x += SMALL_BUTTON_SIZE + SMALL_BUTTON_SPACING;
        }
    }
}
