// Stand-in for Minecraft's ScrollableLayout: a layout shown in a scroll area at most maxHeight tall. The
// area is the one widget it gives the screen; it draws the content's widgets and routes clicks to them.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class ScrollableLayout implements LayoutElement {
    private static final int SCROLLBAR_WIDTH = 6;

    public enum ReserveStrategy { RIGHT }

    private final LayoutElement content;
    private final int maxHeight;
    private final Container container = new Container();
    private int scrollbarSpacing;

    public ScrollableLayout(Minecraft minecraft, LayoutElement content, int maxHeight, ReserveStrategy reserve) {
        this.content = content;
        this.maxHeight = maxHeight;
    }

    public void setScrollbarSpacing(int spacing) {
        this.scrollbarSpacing = spacing;
    }

    public void arrangeElements() {
        // Only LinearLayout content is arranged here; Minecraft's ScrollableLayout takes a Layout
        // and always arranges it.
        if (content instanceof LinearLayout layout) layout.arrangeElements();
        container.setSize(content.getWidth() + scrollbarSpacing + SCROLLBAR_WIDTH, Math.min(content.getHeight(), maxHeight));
        container.setScrollAmount(container.scrollAmount());
    }

    public double getScrollAmount() {
        return container.scrollAmount();
    }

    @Override public int getX() { return container.getX(); }
    @Override public int getY() { return container.getY(); }
    @Override public int getWidth() { return container.getWidth(); }
    @Override public int getHeight() { return container.getHeight(); }

    @Override
    public void setX(int x) {
        container.setX(x);
        content.setX(x);
    }

    @Override
    public void setY(int y) {
        container.setY(y);
        content.setY(y - (int) container.scrollAmount());
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        visitor.accept(container);
    }

    private final class Container extends AbstractScrollArea {
        Container() {
            super(0, 0, 0, 0, Component.empty());
        }

        @Override
        protected int contentHeight() {
            return content.getHeight();
        }

        @Override
        public void setScrollAmount(double amount) {
            super.setScrollAmount(amount);
            content.setY(getY() - (int) scrollAmount());
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (!isMouseOver(event.x(), event.y())) return false;
            boolean[] handled = {false};
            content.visitWidgets(widget -> handled[0] = handled[0] || widget.mouseClicked(event, doubleClick));
            return handled[0];
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            content.visitWidgets(widget -> {
                if (widget.getBottom() > getY() && widget.getY() < getBottom()) {
                    widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
                }
            });
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {}
    }
}
