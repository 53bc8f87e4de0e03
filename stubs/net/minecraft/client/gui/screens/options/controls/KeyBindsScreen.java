// Stand-in for Minecraft's controls page (KeyBindsScreen): each registered key mapping with the key
// it is bound to. The mapping being rebound (set when its entry is clicked) is selectedKey; the
// labels are read anew by refreshKeybindLabels.
package net.minecraft.client.gui.screens.options.controls;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    public KeyMapping selectedKey;
    public long lastKeySelection;
    private final List<String> labels = new ArrayList<>();

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Key Binds"));
    }

    @Override
    protected void init() {
        refreshKeybindLabels();
    }

    public void refreshKeybindLabels() {
        labels.clear();
        for (KeyMapping mapping : KeyMappingHelper.REGISTERED) {
            labels.add(Component.translatable(mapping.getName()).getString() + ": "
                    + mapping.getTranslatedKeyMessage().getString());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < labels.size(); i++) graphics.text(font, labels.get(i), 20, 40 + i * 24, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
