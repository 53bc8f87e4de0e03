/*
 * Static factories for building the themed widgets; MvceSettingToggle and MvceToggleButton have
 * package-private constructors and are built only through here from outside the package. Each
 * method passes its arguments to a constructor. The tab variants chain further setup through
 * selectedWhen and withIcon. The private constructor keeps the class from being instantiated.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Entry point for shared themed components. */
public final class MvceWidgets {
    private MvceWidgets() {}

    public static MvceButton button(int x, int y, int width, int height, Font font, Component message,
                                    Runnable action) {
        // Same constructor as tab, with the final flag false and no selected supplier.
        return new MvceButton(x, y, width, height, font, message, action, false);
    }

    public static MvceButton tab(int x, int y, int width, int height, Font font, Component message,
                                 BooleanSupplier selected, Runnable action) {
        // A tab is the button built with the final flag true, plus a supplier that reports whether
        // it is selected.
        return new MvceButton(x, y, width, height, font, message, action, true).selectedWhen(selected);
    }

    public static MvceButton iconTab(int x, int y, int width, int height, Font font, Component message,
                                     Identifier icon, BooleanSupplier selected, Runnable action) {
        // A tab with an icon given by identifier; addHeaderNavigation uses item icons through
        // withItemIcon instead.
        return tab(x, y, width, height, font, message, selected, action).withIcon(icon);
    }

    public static MvceTabBar tabBar(int x, int y, int width, int height) {
        return new MvceTabBar(x, y, width, height);
    }

    public static MvceCountTabButton countTab(int x, int y, int width, int height, Font font,
                                              Component message, IntSupplier count, int accent,
                                              BooleanSupplier selected, Runnable action) {
        // The count is passed as a supplier rather than a fixed number, and the accent color as a
        // packed int.
        return new MvceCountTabButton(x, y, width, height, font, message, count, accent, selected, action);
    }

    public static MvcePopover popover(int x, int y, int width, int height, Font font, Component message) {
        return new MvcePopover(x, y, width, height, font, message);
    }

    public static MvceToggleButton toggle(int x, int y, int width, int height, Font font,
                                          Component message, BooleanSupplier state, Runnable action) {
        return new MvceToggleButton(x, y, width, height, font, message, state, action);
    }

    public static MvceSettingToggle settingToggle(int x, int y, int width, Font font, Component title,
                                                  Component description, BooleanSupplier state, Runnable action) {
        // The setting row's height is fixed by MvceSettingToggle, so only the width is taken here.
        return new MvceSettingToggle(x, y, width, font, title, description, state, action);
    }

    public static MvceItemTileButton itemTile(int x, int y, int width, int height, Font font,
                                              Component title, Component narration, ItemStack icon,
                                              boolean selected, Runnable action) {
        // Here selected is a fixed boolean, not the supplier that tab takes.
        return new MvceItemTileButton(x, y, width, height, font, title, narration, icon, selected, action);
    }

    public static MvceListEntryButton listEntry(int x, int y, int width, int height, Font font,
                                                Component title, Component details, Component narration,
                                                Runnable action) {
        // Narration text is passed separately from the visible title and details.
        return new MvceListEntryButton(x, y, width, height, font, title, details, narration, action);
    }
}
