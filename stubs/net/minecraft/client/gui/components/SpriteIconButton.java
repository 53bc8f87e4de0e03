// Stand-in for Minecraft's SpriteIconButton: a button showing a sprite icon, with or without its
// label; built with size, sprite and (optionally) its message as the tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Concrete in this stub, while in the game this class is abstract and build returns a centred-icon
 * or a text-and-icon subclass, chosen by iconOnly.
 */
public class SpriteIconButton extends Button {
    private final Identifier sprite;
    private final int spriteWidth;
    private final int spriteHeight;
    private final boolean iconOnly;

    protected SpriteIconButton(int width, int height, Component message, Identifier sprite, int spriteWidth,
                               int spriteHeight, boolean iconOnly, Button.OnPress onPress) {
        super(0, 0, width, height, message, onPress);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
        this.iconOnly = iconOnly;
    }

    public static Builder builder(Component message, Button.OnPress onPress, boolean iconOnly) {
        return new Builder(message, onPress, iconOnly);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), active ? 0xFF6F6F6F : 0xFF2F2F2F);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, getX() + (getWidth() - spriteWidth) / 2,
                getY() + (getHeight() - spriteHeight) / 2, spriteWidth, spriteHeight, 1.0F);
        if (!iconOnly) {
            // The label goes below the button here, while the game's text-and-icon button draws it
            // inside, beside the icon.
            graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2,
                    getBottom() + 2, 0xFFFFFFFF);
        }
    }

    public static final class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private final boolean iconOnly;
        private int width = 150;
        private int height = 20;
        private Identifier sprite;
        private int spriteWidth;
        private int spriteHeight;
        private boolean tooltip;

        private Builder(Component message, Button.OnPress onPress, boolean iconOnly) {
            this.message = message;
            this.onPress = onPress;
            this.iconOnly = iconOnly;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder sprite(Identifier sprite, int spriteWidth, int spriteHeight) {
            this.sprite = sprite;
            this.spriteWidth = spriteWidth;
            this.spriteHeight = spriteHeight;
            return this;
        }

        /** Shows the message as the tooltip (the game's own spelling). */
        public Builder withTootip() {
            this.tooltip = true;
            return this;
        }

        public SpriteIconButton build() {
            SpriteIconButton button = new SpriteIconButton(width, height, message, sprite, spriteWidth, spriteHeight,
                    iconOnly, onPress);
            if (tooltip) button.setTooltip(Tooltip.create(message));
            return button;
        }
    }
}
