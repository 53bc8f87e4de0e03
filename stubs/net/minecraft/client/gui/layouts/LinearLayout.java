// Stand-in for Minecraft's LinearLayout: children in a row or a column with a gap between them. Moving
// the layout moves its children; arrangeElements places them in order from the layout's corner.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private final boolean vertical;
    private final List<LayoutElement> children = new ArrayList<>();
    private int spacing;
    private int x;
    private int y;
    private int width;
    private int height;

    private LinearLayout(boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    public void arrangeElements() {
        int offset = 0;
        width = 0;
        height = 0;
        for (LayoutElement child : children) {
            if (child instanceof LinearLayout layout) layout.arrangeElements();
            if (offset > 0) offset += spacing;
            child.setX(vertical ? x : x + offset);
            child.setY(vertical ? y + offset : y);
            offset += vertical ? child.getHeight() : child.getWidth();
            width = vertical ? Math.max(width, child.getWidth()) : offset;
            height = vertical ? offset : Math.max(height, child.getHeight());
        }
    }

    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    @Override
    public void setX(int x) {
        for (LayoutElement child : children) child.setX(child.getX() + x - this.x);
        this.x = x;
    }

    @Override
    public void setY(int y) {
        for (LayoutElement child : children) child.setY(child.getY() + y - this.y);
        this.y = y;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        children.forEach(child -> child.visitWidgets(visitor));
    }
}
