// Stand-in for Minecraft's title screen: the main menu buttons, laid out as the game does, and the
// centred row of small 20x20 icon buttons (language, accessibility, friends) below them.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        // Each press handler here is empty; in the game these buttons open the world list, server
        // list and options screens, or quit.
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> {})
                .bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"), b -> {})
                .bounds(width / 2 - 100, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options..."), b -> {})
                .bounds(width / 2 - 100, y + 72, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> {})
                .bounds(width / 2 + 2, y + 72, 98, 20).build());
        int rowX = width / 2 - (3 * 20 + 2 * 4) / 2;
        addRenderableWidget(smallButton("Language", "icon/language", rowX, y + 96));
        addRenderableWidget(smallButton("Accessibility", "icon/accessibility", rowX + 24, y + 96));
        addRenderableWidget(new FriendsButton(rowX + 48, y + 96, b -> {}));
    }

    private static SpriteIconButton smallButton(String label, String sprite, int x, int y) {
        SpriteIconButton button = SpriteIconButton.builder(Component.literal(label), b -> {}, true)
                .size(20, 20).sprite(Identifier.withDefaultNamespace(sprite), 15, 15).withTootip().build();
        button.setPosition(x, y);
        return button;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The game draws its logo image here rather than the title string.
        graphics.centeredText(font, title, width / 2, 30, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
