/*
 * Base screen that draws a shared page header and goes back to the screen it was opened from when
 * closed. Subclasses supply a description and may override the title, then call
 * addManagementFooter for back and refresh buttons and addHeaderNavigation or
 * addChallengesBackNavigation for a tab strip while building their widgets. Adding header
 * navigation stores the strip's right edge in headerNavigationRight. extractRenderState reads that
 * value to place the title and description beside the strip instead of centering them over an
 * accent line. clearWidgets resets it to zero, so a rebuild without navigation goes back to the
 * centered layout.
 */
package com.calmevia.vanilla_client_enhancements.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.NonNull;

/** Base for MVCE screens: shared title chrome and back navigation. */
public abstract class MvceScreen extends Screen {
    /**
     * Screen that onClose shows in place of this one.
     */
    protected final Screen parent;
    /**
     * Right x of the header tab strip, or 0 when none has been added; a positive value switches
     * extractRenderState to the side-by-side header layout.
     */
    private int headerNavigationRight;

    protected MvceScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    /**
     * Second header line, drawn under the title; when the space beside a tab strip is too narrow
     * it is the only header text drawn.
     */
    protected abstract Component pageDescription();

    /**
     * Defaults to the Screen title; overriding changes only the drawn header text, not the title
     * passed to super.
     */
    protected Component pageTitle() {
        return title;
    }

    /**
     * Places a back button and a refresh button with a compass icon at the positions
     * MvceFooterLayout computes for the current width and height, and returns that layout so
     * callers can place other content around it. Both buttons are always added; the flags only set
     * whether each is active. It reads width, height and font, so call it while widgets are being
     * built for the current size.
     */
    protected final MvceFooterLayout addManagementFooter(Runnable back, boolean canGoBack,
                                                         Runnable refresh, boolean canRefresh) {
        MvceFooterLayout layout = MvceFooterLayout.forScreen(width, height);
        MvceButton previous = MvceWidgets.button(
                layout.backX(), layout.y(), layout.backWidth(), MvceFooterLayout.HEIGHT,
                font, CommonComponents.GUI_BACK, back);
        previous.active = canGoBack;
        previous.setTooltip(Tooltip.create(CommonComponents.GUI_BACK));
        addRenderableWidget(previous);
        MutableComponent refreshLabel = Component.translatable("screen.mvce.navigation.refresh");
        MvceButton refreshButton = MvceWidgets.button(
                        layout.refreshX(), layout.y(), layout.refreshWidth(), MvceFooterLayout.HEIGHT,
                        font, refreshLabel, refresh)
                .withItemIcon(Items.COMPASS.getDefaultInstance());
        refreshButton.active = canRefresh;
        refreshButton.setTooltip(Tooltip.create(refreshLabel));
        addRenderableWidget(refreshButton);
        return layout;
    }

    /**
     * One tab in the header strip: the label and icon appear on the button, the tooltip on hover,
     * and selected marks it as the current tab.
     */
    protected record HeaderAction(Component label, Component tooltip, ItemStack icon, Runnable action,
                                  boolean enabled, boolean selected) {
        public HeaderAction {
        }

        /**
         * Shorthand for a tab that is never drawn as selected.
         */
        public HeaderAction(Component label, Component tooltip, ItemStack icon, Runnable action, boolean enabled) {
            this(label, tooltip, icon, action, enabled, false);
        }

    }

    /**
     * Builds an equal-width tab strip at the top left. An empty list adds nothing and leaves
     * headerNavigationRight at 0, so the centered header stays.
     */
    protected final void addHeaderNavigation(List<HeaderAction> actions) {
        if (actions.isEmpty()) return;
        // Preferred width is the widest label plus 16 for a text-only tab or 37 when it has an
        // icon; the orElse value cannot be used because an empty list has already returned.
        int preferredWidth = actions.stream()
                .mapToInt(action -> font.width(action.label()) + (action.icon().isEmpty() ? 16 : 37))
                .max()
                .orElse(70);
        // Tabs are also kept at least as wide as the longest of these four navigation labels plus
        // icon room, whichever actions a screen passes.
        for (String key : List.of("teams", "punishments", "technical", "challenges")) {
            preferredWidth = Math.max(preferredWidth,
                    font.width(Component.translatable("screen.mvce.navigation." + key)) + 37);
        }
        // Equal share of the screen width minus 54 after gaps. With width 400, three actions and a
        // gap of 2 this is (400 - 54 - 4) / 3 = 114.
        int availableWidth = (width - 54 - MvceTheme.TAB_BAR_GAP * (actions.size() - 1))
                / actions.size();
        // Tabs take the preferred width but shrink to the share on narrow screens, and never go
        // below 1 pixel even if the share is zero or negative.
        int buttonWidth = Math.min(preferredWidth, Math.max(1, availableWidth));
        // Total strip width: the tabs, the gaps between them and padding on both sides.
        int requiredWidth = (MvceTheme.TAB_BAR_PADDING * 2) + buttonWidth * actions.size()
                + (MvceTheme.TAB_BAR_GAP * (actions.size() - 1));
        // The strip starts at x 10, so its right edge is 10 plus its width.
        headerNavigationRight = 10 + requiredWidth;
        addRenderableOnly(MvceWidgets.tabBar(10, 8, requiredWidth, 22));
        for (int index = 0; index < actions.size(); index++) {
            HeaderAction action = actions.get(index);
            // Tabs start at x 12, y 10 inside the bar drawn at 10, 8 with height 22, and each one
            // steps right by the tab width plus the gap.
            MvceButton button = MvceWidgets.tab(
                    12 + index * (buttonWidth + MvceTheme.TAB_BAR_GAP),
                    10, buttonWidth, 18,
                    font, action.label(), action::selected, action.action())
                    .withItemIcon(action.icon())
                    .withAccent(MvceTheme.ACCENT)
                    .withTabHoverColor(MvceTheme.HEADER_NAVIGATION_HOVER);
            button.active = action.enabled();
            button.setTooltip(Tooltip.create(action.tooltip()));
            addRenderableWidget(button);
        }
    }

    /**
     * Header with a single tab that is always drawn as selected, labelled with the challenges
     * navigation text; pressing it runs returnAction.
     */
    protected final void addChallengesBackNavigation(Runnable returnAction, boolean returnEnabled) {
        addHeaderNavigation(List.of(new HeaderAction(
                Component.translatable("screen.mvce.navigation.challenges"),
                Component.translatable("screen.mvce.challenges.teams.back"),
                MvceIcons.spinningCompass(), returnAction, returnEnabled, true)));
    }

    /**
     * Reset before the base class removes the widgets, so a rebuild that adds no header navigation
     * returns to the centered title.
     */
    @Override
    protected void clearWidgets() {
        headerNavigationRight = 0;
        super.clearWidgets();
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor graphics,
                                   int mouseX, int mouseY, float delta) {
        // Widgets are drawn first, so the header text drawn below lands on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (headerNavigationRight > 0) {
            // Text area starts half a side margin right of the strip and ends two side margins
            // short of the screen edge. With width 400, a margin of 20 and a strip edge of 250,
            // textLeft is 260 and availableWidth is 400 - 40 - 260 = 100, which still uses the
            // side layout.
            int textLeft = headerNavigationRight + (MvceTheme.SCREEN_SIDE_MARGIN / 2);
            int availableWidth = width - MvceTheme.SCREEN_SIDE_MARGIN * 2 - textLeft;
            // With at least 100 pixels, the title and description are cut to fit and centered in
            // that area. Otherwise the title is dropped and only the description is drawn,
            // centered across the screen two pixels above the accent line's position.
            if (availableWidth >= 100) {
                int centerX = textLeft + availableWidth / 2;
                graphics.centeredText(font, font.plainSubstrByWidth(
                        pageTitle().getString(), availableWidth), centerX,
                        MvceTheme.TITLE_Y, MvceTheme.TEXT_PRIMARY);
                graphics.centeredText(font, font.plainSubstrByWidth(
                        pageDescription().getString(), availableWidth), centerX,
                        MvceTheme.DESCRIPTION_Y, MvceTheme.TEXT_SECONDARY);
            } else {
                graphics.centeredText(font, font.plainSubstrByWidth(
                        pageDescription().getString(), width - 24), width / 2,
                        MvceTheme.TITLE_ACCENT_Y - 2, MvceTheme.TEXT_SECONDARY);
            }
            // No accent line is drawn when header navigation is present.
            return;
        }
        // Without header navigation, the title and description are centered on the screen and not
        // cut to fit.
        graphics.centeredText(font, pageTitle(), width / 2, MvceTheme.TITLE_Y, MvceTheme.TEXT_PRIMARY);
        graphics.centeredText(font, pageDescription(), width / 2, MvceTheme.DESCRIPTION_Y, MvceTheme.TEXT_SECONDARY);
        // The accent line is centered and split into a PRIMARY left half and a SECONDARY right
        // half; with width 400 and an accent width of 60 it runs 170 to 200, then 200 to 230.
        int accentStart = (width - MvceTheme.TITLE_ACCENT_WIDTH) / 2;
        int accentMiddle = accentStart + MvceTheme.TITLE_ACCENT_WIDTH / 2;
        graphics.fill(accentStart, MvceTheme.TITLE_ACCENT_Y, accentMiddle,
                MvceTheme.TITLE_ACCENT_Y + 1, MvceTheme.PRIMARY);
        graphics.fill(accentMiddle, MvceTheme.TITLE_ACCENT_Y, accentStart + MvceTheme.TITLE_ACCENT_WIDTH,
                MvceTheme.TITLE_ACCENT_Y + 1, MvceTheme.SECONDARY);
    }

    /**
     * Shared content column width for the current screen width, as MvceTheme defines it; contentX
     * centers that column.
     */
    protected final int contentWidth() {
        return MvceTheme.contentWidth(width);
    }

    protected final int contentX() {
        return MvceTheme.centeredX(width, contentWidth());
    }

    /**
     * Shows the parent screen instead of the default close behavior.
     */
    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
