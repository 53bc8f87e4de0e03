// Stand-in for Fabric API's Screens: a screen's widgets as a list that adds to the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new AbstractList<>() {
            private List<AbstractWidget> widgets() {
                return screen.children().stream().filter(AbstractWidget.class::isInstance)
                        .map(AbstractWidget.class::cast).toList();
            }

            @Override public AbstractWidget get(int index) { return widgets().get(index); }
            @Override public int size() { return widgets().size(); }
            // The index is ignored and the widget is always appended through the screen, unlike
            // Fabric's list, which inserts at the given index.
            @Override public void add(int index, AbstractWidget widget) { screen.addRenderableWidgetFromOutside(widget); }
        };
    }
}
