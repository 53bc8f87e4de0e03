/*
 * Builds a two-tab settings screen: one tab holds the master ping toggle, the beacon, indicator
 * and sound toggles, and the ping and retract sound pickers, and the other toggles the native
 * challenge GUI. Each tab switch stops the sound preview and rebuilds the screen through init,
 * which adds the tab bar, the selected tab's controls and a back button. Controls that only matter
 * while pings are on are gathered in dependentControls and turned on or off together. Changes go
 * through ClientConfig setters and are saved on close or before the sound picker opens.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

final class PingSettingsScreen extends MvceScreen {
    private static final int TABS_TOP = 42;
    private static final int TABS_HEIGHT = 22;
    private static final int LIST_TOP = 70;
    private SettingsTab selectedTab = SettingsTab.PINGS;
    private final List<AbstractWidget> dependentControls = new ArrayList<>();
    private final PingSoundPreview preview = new PingSoundPreview();
    private ScrollableLayout pingSettings;
    private double savedScroll;

    PingSettingsScreen(Screen parent) {
        super(parent, Component.translatable("screen.mvce.ping_settings.title"));
    }

    @Override
    protected void init() {
        // init runs again on every rebuild, so the old scroll offset is captured before the layout
        // is dropped and reapplied to the new one; on the challenges tab pingSettings stays null
        // and the last saved offset is kept.
        if (pingSettings != null) savedScroll = pingSettings.getScrollAmount();
        pingSettings = null;
        // Cleared so widgets from the previous build are no longer enabled or disabled by
        // updateDependentControls.
        dependentControls.clear();
        int listWidth = contentWidth();
        int listX = contentX();
        addTabs(listX, listWidth);
        if (selectedTab == SettingsTab.PINGS) addPingSettings(listX, listWidth);
        else addChallengeSettings(listX, listWidth);
        addRenderableWidget(MvceWidgets.button(width / 2 - 50, height - 28, 100, 20,
                font, CommonComponents.GUI_BACK, this::onClose));
    }

    private void addTabs(int x, int width) {
        addRenderableOnly(MvceWidgets.tabBar(x, TABS_TOP, width, TABS_HEIGHT));
        int innerX = x + 2, innerY = TABS_TOP + 2, innerWidth = width - 4;
        // Two tabs share the inner width with a 2-pixel gap, and the right tab takes any odd
        // pixel: for width 301, innerWidth is 297, the left tab is 147 wide and the right tab is
        // 148.
        int tabWidth = (innerWidth - 2) / 2;
        int tabHeight = TABS_HEIGHT - 4;
        addRenderableWidget(MvceWidgets.tab(innerX, innerY, tabWidth, tabHeight, font, Component.translatable("screen.mvce.settings.tab.pings"), () -> selectedTab == SettingsTab.PINGS, () -> selectTab(SettingsTab.PINGS)));
        addRenderableWidget(MvceWidgets.tab(innerX + tabWidth + 2, innerY, innerWidth - tabWidth - 2, tabHeight, font, Component.translatable("screen.mvce.settings.tab.challenges"), () -> selectedTab == SettingsTab.CHALLENGES, () -> selectTab(SettingsTab.CHALLENGES)));
    }

    private void addPingSettings(int x, int width) {
        // The master toggle uses the same narrowed width as the rows inside the scroll list, so
        // their edges line up.
        int childWidth = width - 10;
        addRenderableWidget(MvceWidgets.settingToggle(x, LIST_TOP, childWidth, font,
                Component.translatable("screen.mvce.ping_settings.pings"),
                Component.translatable("screen.mvce.ping_settings.pings.description"),
                ClientConfig::pingsEnabled, () -> {
                    ClientConfig.setPingsEnabled(!ClientConfig.pingsEnabled());
                    // Turning pings off also removes pings that are already showing, not just
                    // future ones.
                    if (!ClientConfig.pingsEnabled()) PingFeature.clearActivePings();
                    // Refreshes the active state of the dependent rows and stops any preview when
                    // pings are now off.
                    updateDependentControls();
                }).withAccent(0xFF9D7BFF));

        LinearLayout content = LinearLayout.vertical().spacing(6);
        content.addChild(dependent(MvceWidgets.settingToggle(0, 0, childWidth, font, Component.translatable("screen.mvce.ping_settings.beacon"), Component.translatable("screen.mvce.ping_settings.beacon.description"), ClientConfig::beaconEffectEnabled, () -> ClientConfig.setBeaconEffectEnabled(!ClientConfig.beaconEffectEnabled()))));
        content.addChild(dependent(MvceWidgets.settingToggle(0, 0, childWidth, font, Component.translatable("screen.mvce.ping_settings.indicator"), Component.translatable("screen.mvce.ping_settings.indicator.description"), ClientConfig::pingIndicatorEnabled, () -> ClientConfig.setPingIndicatorEnabled(!ClientConfig.pingIndicatorEnabled()))));
        content.addChild(dependent(MvceWidgets.settingToggle(0, 0, childWidth, font, Component.translatable("screen.mvce.ping_settings.sound"), Component.translatable("screen.mvce.ping_settings.sound.description"), ClientConfig::soundEnabled, () -> ClientConfig.setSoundEnabled(!ClientConfig.soundEnabled()))));
        content.addChild(soundChoice(childWidth, false)); content.addChild(soundChoice(childWidth, true));
        // The scroll list starts 48 pixels below the master toggle and leaves 36 pixels at the
        // bottom for the back button; for height 240 the top is 118 and the list is 86 tall, and
        // Math.max keeps the height at least 1 on tiny windows.
        int top = LIST_TOP + 48;
        pingSettings = new ScrollableLayout(minecraft, content, Math.max(1, height - 36 - top), ScrollableLayout.ReserveStrategy.RIGHT);
        pingSettings.setScrollbarSpacing(4); pingSettings.setX(x); pingSettings.setY(top); pingSettings.arrangeElements();
        // The layout only arranges its children, so each one is registered with the screen here,
        // and any scroll area receives the saved offset.
        pingSettings.visitWidgets(widget -> { addRenderableWidget(widget); if (widget instanceof AbstractScrollArea areas) areas.setScrollAmount(savedScroll); });
        // Sets the initial enabled state from the config after every dependent row exists.
        updateDependentControls();
    }

    private LinearLayout soundChoice(int width, boolean retracted) {
        LinearLayout row = LinearLayout.horizontal().spacing(6);
        Component title = Component.translatable(retracted ? "screen.mvce.ping_settings.retract_sound" : "screen.mvce.ping_settings.ping_sound");
        // Saves first, because the picker is opened with this screen as its parent and reads the
        // current sound from ClientConfig.
        MvceButton choose = dependent(MvceWidgets.button(0, 0, width - 76, 22, font, title, () -> { ClientConfig.save(); minecraft.setScreenAndShow(new PingSoundSelectionScreen(this, retracted)); }));
        // The tooltip shows the sound id at build time and is refreshed only when the screen is
        // rebuilt.
        choose.setTooltip(Tooltip.create(Component.literal(ClientConfig.pingSound(retracted)))); row.addChild(choose);
        // The pingsEnabled check guards the preview even though the button is also disabled while
        // pings are off.
        MvceButton test = dependent(MvceWidgets.button(0, 0, 70, 22, font, Component.translatable("screen.mvce.sound_picker.test"), () -> { if (ClientConfig.pingsEnabled()) preview.playSaved(minecraft, retracted); }).withoutClickSound());
        test.setTooltip(Tooltip.create(title.copy().append(" — ").append(ClientConfig.pingSound(retracted)))); row.addChild(test); return row;
    }
    /**
     * Registers a widget for the bulk toggle and returns it, so it can wrap a constructor call
     * inline.
     */
    private <T extends AbstractWidget> T dependent(T widget) { dependentControls.add(widget); return widget; }
    private void updateDependentControls() { boolean enabled = ClientConfig.pingsEnabled(); dependentControls.forEach(widget -> widget.active = enabled); if (!enabled) preview.stop(); }

    private void addChallengeSettings(int x, int width) {
        addRenderableWidget(MvceWidgets.settingToggle(x, LIST_TOP, width, font,
                Component.translatable("screen.mvce.settings.challenge_gui"),
                Component.translatable("screen.mvce.settings.challenge_gui.description"),
                ClientConfig::nativeChallengeGuiEnabled,
                () -> ClientConfig.setNativeChallengeGuiEnabled(!ClientConfig.nativeChallengeGuiEnabled())));
    }
    /**
     * Reselecting the current tab does nothing; a real switch stops the preview, because the ping
     * rows that own the test buttons are about to be removed.
     */
    private void selectTab(SettingsTab tab) { if (selectedTab == tab) return; preview.stop(); selectedTab = tab; rebuildWidgets(); }
    @Override protected Component pageDescription() { return Component.translatable("screen.mvce.ping_settings.description"); }
    /**
     * Saving here persists every toggle change made on either tab.
     */
    @Override public void onClose() { ClientConfig.save(); super.onClose(); }
    /**
     * Stops a playing preview however the screen goes away, including when another screen replaces
     * it.
     */
    @Override public void removed() { preview.stop(); super.removed(); }
    private enum SettingsTab { PINGS, CHALLENGES }
}
