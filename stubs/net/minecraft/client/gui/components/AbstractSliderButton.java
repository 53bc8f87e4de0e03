// Stand-in for Minecraft's AbstractSliderButton: a bar holding a value from 0 to 1, set by a click at
// a point along it; each change applies the value and updates the label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /**
     * The value is set only by a click here; the game's slider also follows a mouse drag and the
     * arrow keys.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double next = Math.clamp((event.x() - (getX() + 4)) / (width - 8), 0.0D, 1.0D);
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }

    public void onRelease(MouseButtonEvent event) {
        playDownSound(Minecraft.getInstance().getSoundManager());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF2F2F2F);
        int handle = getX() + (int) (value * (width - 8));
        graphics.fill(handle, getY(), handle + 8, getBottom(), 0xFFA0A0A0);
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2,
                getY() + (height - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(createNarrationMessage());
    }
}
