package com.calmevia.vanilla_client_enhancements.features.challenges;

/**
 * Panels of the server-settings pages (technical settings, punishments): one full-width area from
 * {@code top} to above the footer, split into a left list and a right detail column when wide enough.
 */
record ServerSettingsLayout(boolean wide, int x, int width, int leftWidth, int rightX, int rightWidth, int bottom) {
    private static final int MARGIN = 10;
    private static final int GAP = 6;
    private static final int FOOTER_HEIGHT = 38;
    private static final int MIN_HEIGHT = 100;
    private static final int WIDE_SCREEN = 560;

    static ServerSettingsLayout forScreen(int screenWidth, int screenHeight, int top) {
        int width = Math.max(1, screenWidth - MARGIN * 2);
        int x = (screenWidth - width) / 2;
        int bottom = Math.max(top + MIN_HEIGHT, screenHeight - FOOTER_HEIGHT - 5);
        if (screenWidth < WIDE_SCREEN) {
            return new ServerSettingsLayout(false, x, width, width, x, width, bottom);
        }
        int leftWidth = Math.min(286, Math.max(230, (width - GAP) * 42 / 100));
        int rightX = x + leftWidth + GAP;
        return new ServerSettingsLayout(true, x, width, leftWidth, rightX, x + width - rightX, bottom);
    }
}
