/*
 * Shows two reset actions, one resetting challenges and one resetting the world, as large list
 * entries over a dark panel, with a back button in the footer. Pressing an entry calls the
 * matching confirm method on the parent ChallengeConfigurationScreen and passes this screen along.
 * While open, the screen listens for MCC data changes and rebuilds its widgets, so each entry's
 * enabled state follows managementActionsAvailable(). removed() stops the listening.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.calmevia.vanilla_client_enhancements.gui.MvceFooterLayout;
import com.calmevia.vanilla_client_enhancements.gui.MvceListEntryButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

final class ChallengeResetScreen extends MvceScreen implements MccUiClient.DataListener {
    private final ChallengeConfigurationScreen challenges;
    /**
     * True between init() and removed(); data-change callbacks only rebuild while it is set.
     */
    private boolean visible;

    ChallengeResetScreen(ChallengeConfigurationScreen challenges) {
        super(challenges, Component.translatable("screen.mvce.challenges.reset.title"));
        this.challenges = challenges;
    }

    @Override
    protected Component pageDescription() {
        return Component.translatable("screen.mvce.challenges.reset.description");
    }

    @Override
    protected void init() {
        visible = true;
        // Paired with unregisterListener in removed(), so updates only reach the screen while it
        // is open.
        MccUiClient.registerListener(this);

        int entryWidth = Math.min(480, width - 20);
        // Centres the entries over the panel drawn in extractBackground and then insets them 6 px;
        // with width 400, entryWidth is 380, entryX is 16 and each entry is 368 wide.
        int entryX = (width - entryWidth) / 2 + 6;
        for (int i = 0; i < 2; i++) {
            // Index 0 builds the reset-challenges entry and index 1 the reset-world entry; the
            // translation keys, icon, accent and callback all follow from this flag.
            boolean resetWorld = i == 1;
            String base = "screen.mvce.challenges.actions." + (resetWorld ? "reset_world" : "reset_challenges");
            Component summary = Component.translatable(base);
            Component detail = Component.translatable(base + ".message");
            // Entries sit at y 58 and 122 with height 58, ending at 116 and 180, inside the
            // panel's 52–186 band and on either side of its divider at y 119.
            MvceListEntryButton entry = MvceWidgets.listEntry(entryX, 58 + i * 64, entryWidth - 12, 58,
                    font, summary, detail, summary.copy().append(". ").append(detail),
                    () -> {
                        if (resetWorld) {
                            challenges.confirmResetWorld(this);
                        } else {
                            challenges.confirmResetChallenges(this);
                        }
                    }).withItemIcon((resetWorld ? Items.TNT : Items.RECOVERY_COMPASS)
                    .getDefaultInstance()).withWrappedDetails();
            if (resetWorld) {
                entry.withAccent(0xFFFF7B91);
            }
            entry.setTooltip(Tooltip.create(summary.copy().append("\n").append(detail)));
            // Read only when widgets are built, so a change shows up once onMccDataChanged
            // rebuilds the screen.
            entry.active = challenges.managementActionsAvailable();
            addRenderableWidget(entry);
        }

        MvceFooterLayout footer = MvceFooterLayout.forScreen(width, height);
        addRenderableWidget(MvceWidgets.button(footer.backX(), footer.y(), footer.backWidth(), 22,
                font, CommonComponents.GUI_BACK, this::onClose));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x99090B12);
        // Uses the same width formula as init(), so the panel lines up under the entries.
        int panelWidth = Math.min(480, width - 20);
        int panelX = (width - panelWidth) / 2;
        graphics.fill(panelX, 52, panelX + panelWidth, 186, 0x29FFFFFF);
        graphics.fill(panelX + 1, 53, panelX + panelWidth - 1, 185, 0xB8161A28);
        graphics.fill(panelX + 8, 119, panelX + panelWidth - 8, 120, 0x40545D73);
    }

    @Override
    public void onMccDataChanged() {
        // Skips rebuilding once removed() has cleared the flag.
        if (visible) {
            rebuildWidgets();
        }
    }

    @Override
    public void removed() {
        visible = false;
        MccUiClient.unregisterListener(this);
        super.removed();
    }
}
