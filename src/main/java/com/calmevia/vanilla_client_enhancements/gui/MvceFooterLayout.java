/*
 * Lays out a footer row with a back button at the left edge, a refresh button flush right and the
 * span between them for other actions, using narrower buttons on screens under 480 wide.
 */
package com.calmevia.vanilla_client_enhancements.gui;

public record MvceFooterLayout(int backX, int backWidth, int refreshX, int refreshWidth, int y) {

  public static final int HEIGHT = 22;
  public static final int GAP = 6;

  public static MvceFooterLayout forScreen(final int screenWidth, final int screenHeight) {
    final boolean compact = screenWidth < 480;
    final int back = compact ? 64 : 100;
    final int refresh = compact ? 100 : 120;
    // Both buttons keep a 10-pixel edge margin, so at width 400 the compact refresh button starts
    // at 400 - 10 - 100 = 290.
    return new MvceFooterLayout(
        10,
        back,
        screenWidth - 10 - refresh,
        refresh,
        screenHeight - 31);
  }

  public int actionsX() {
    return backX + backWidth + GAP;
  }

  public int actionsRight() {
    return refreshX - GAP;
  }

  public int actionsWidth() {
    // At width 400 the span runs from 80 to 284, so it is 204 wide; below width 196 it turns
    // negative.
    return actionsRight() - actionsX();
  }
}
