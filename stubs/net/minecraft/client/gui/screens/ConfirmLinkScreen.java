// Stand-in for Minecraft's ConfirmLinkScreen: asks before a web link is opened; yes opens it in the
// system's browser (here: printed), then the screen before comes back.
package net.minecraft.client.gui.screens;

import java.net.URI;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(Consumer<Boolean> callback, String url) {
        super(callback, Component.literal("Open this link?"), Component.literal(url),
                CommonComponents.GUI_YES, CommonComponents.GUI_NO);
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreenAndShow(new ConfirmLinkScreen(open -> {
            if (open) System.out.println("[browser] " + uri);
            minecraft.setScreenAndShow(lastScreen);
        }, uri.toString()));
    }
}
