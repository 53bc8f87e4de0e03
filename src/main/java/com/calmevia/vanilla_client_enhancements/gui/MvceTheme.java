/*
 * Holds the layout metrics and packed colour values shared by the MVCE screens, plus two helpers
 * that size and place a centred content column. A caller first gets a width from contentWidth,
 * then passes it with the same screen width to centeredX to find the column's left edge.
 */
package com.calmevia.vanilla_client_enhancements.gui;

/** Shared visual metrics for every MVCE screen. */
public final class MvceTheme {
    /**
     * Upper bound on the content column width, which contentWidth applies on wide screens.
     */
    public static final int CONTENT_MAX_WIDTH = 360;

    /**
     * Reserved on both sides, so contentWidth subtracts twice this value from the screen width.
     */
    public static final int SCREEN_SIDE_MARGIN = 20;
    public static final int TITLE_Y = 8;
    public static final int DESCRIPTION_Y = 23;
    public static final int TITLE_ACCENT_Y = 34;
    public static final int TITLE_ACCENT_WIDTH = 28;
    public static final int CONTROL_HEIGHT = 20;
    public static final int FOOTER_BOTTOM_MARGIN = 28;
    public static final int TEXT_PADDING = 8;

    public static final int SETTING_ROW_HEIGHT = 42;
    public static final int SETTING_ROW_GAP = 6;
    public static final int SETTING_TOGGLE_WIDTH = 72;
    public static final int TAB_BAR_PADDING = 2;
    public static final int TAB_BAR_GAP = 2;

    /**
     * Colours are written with the leading byte first, so SCREEN_OVERLAY differs from BACKGROUND
     * only in that byte.
     */
    public static final int BACKGROUND = 0xFF090B12;
    public static final int SCREEN_OVERLAY = 0x99090B12;
    public static final int SURFACE = 0xB8161A28;
    public static final int SURFACE_HOVER = 0xD01B2032;
    public static final int TEXT_PRIMARY = 0xFFF7F8FC;
    public static final int TEXT_SECONDARY = 0xFFAEB6C9;
    public static final int TEXT_DISABLED = 0xFF737D94;

    public static final int PRIMARY = 0xFF9D7BFF;
    public static final int PRIMARY_BRIGHT = 0xFFB9A2FF;
    public static final int SECONDARY = 0xFF42D6C8;
    public static final int SUCCESS = 0xFF66E2A3;
    public static final int DANGER = 0xFFFF7B91;
    public static final int CATEGORY_ACCENT = 0xFF7296B8;
    public static final int FILTER_ACCENT = 0xFFB39A72;
    public static final int PANEL_BACKGROUND = 0xB8161A28;
    public static final int PANEL_HOVER = 0xD01B2032;
    public static final int PANEL_SELECTED = 0xC0282440;
    public static final int CHANGED_BACKGROUND = 0x70282440;
    public static final int CHANGED_BORDER = 0xA09D7BFF;
    public static final int ADDED_ACCENT = 0xFF87B89F;
    public static final int ADDED_BACKGROUND = 0x54283330;
    public static final int ADDED_BORDER = 0x7075A58D;
    public static final int TAB_BAR_BACKGROUND = 0xB8161A28;
    public static final int TAB_HOVER = 0x801B2032;
    /** Hover color for header navigation tabs. */
    public static final int HEADER_NAVIGATION_HOVER = 0xE05A497D;
    public static final int TAB_SELECTED = 0xE01B2032;
    public static final int LIST_BACKGROUND = 0x00000000;
    public static final int LIST_BORDER = 0x00000000;
    public static final int LIST_HOVER = 0x70161A28;
    public static final int LIST_BORDER_HOVER = 0x4D9D7BFF;
    public static final int LIST_SELECTION_INDICATOR = 0xB89D7BFF;

    public static final int BORDER = 0x29FFFFFF;
    public static final int DIVIDER = 0x40545D73;
    public static final int BORDER_HOVER = 0xFFB9A2FF;
    public static final int ACCENT = 0xFF9D7BFF;
    public static final int TAB_INDICATOR = 0xFF42D6C8;

    public static final int DISABLED = 0x55737D94;
    public static final int ENABLED = 0xFF66E2A3;
    public static final int DISABLED_STATE = 0xFFFF7B91;

    /**
     * Private so the class is never instantiated and serves only as a holder of static members.
     */
    private MvceTheme() {}

    /**
     * Takes the smaller of the cap and the screen minus both margins, e.g. 800 gives min(360, 760)
     * = 360 while 300 gives min(360, 260) = 260; a screen narrower than 40 yields a negative
     * width.
     */
    public static int contentWidth(int screenWidth) {
        return Math.min(CONTENT_MAX_WIDTH, screenWidth - SCREEN_SIDE_MARGIN * 2);
    }

    /**
     * Splits the leftover space evenly, e.g. (800 - 360) / 2 = 220; integer division floors odd
     * differences, so (301 - 260) / 2 = 20.
     */
    public static int centeredX(int screenWidth, int contentWidth) {
        return (screenWidth - contentWidth) / 2;
    }

}
