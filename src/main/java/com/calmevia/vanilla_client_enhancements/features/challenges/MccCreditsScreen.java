/*
 * Shows a credits page: a grid of credit cards with player faces, a special-thanks panel with the
 * version label, and controls for turning a debug mode on or off. Each init reads
 * MccUiClient.creditsState(). When there is no state, it only offers a retry button and asks for
 * the state. Player skins come from the connection's player list or from an off-thread profile
 * lookup. They are cached by profile key, and a finished lookup rebuilds the widgets while the
 * screen is shown. Debug taps and the disable button share one pending flag, and
 * finishDebugOperation turns the server result into the status line.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Items;

final class MccCreditsScreen extends MvceScreen implements MccUiClient.DataListener {
    private static final URI MCC_WEBSITE = URI.create("https://website.example/");
    private static final int PANEL_TOP = 45;
    private static final int GAP = 7;
    private static final int CARD_HEIGHT = 70;
    /**
     * Skin cache keyed by profileKey: resolved skins, keys with a lookup in flight, and keys whose
     * lookup came back empty. A failed key is never tried again while this screen instance lives.
     */
    private final Map<String, PlayerSkin> resolvedSkins = new HashMap<>();
    private final Set<String> resolvingSkins = new HashSet<>();
    private final Set<String> failedSkins = new HashSet<>();
    /**
     * True from init until removed. It stops async skin callbacks and data-change events from
     * rebuilding a screen that is no longer shown.
     */
    private boolean screenVisible;
    /**
     * Allows only one debug request at a time; while it is set, the disable button is inactive and
     * further taps return early.
     */
    private boolean operationPending;
    /**
     * Records that the pending request is a disable, so its result is always revealed.
     */
    private boolean disablingDebug;
    /**
     * Text drawn near the bottom, but only while debug mode is off.
     */
    private String localStatus = "";
    private Layout layout;

    MccCreditsScreen(Screen parent) {
        super(parent, Component.translatable("screen.mvce.credits.title"));
    }

    @Override
    protected Component pageDescription() {
        return Component.translatable("screen.mvce.credits.description");
    }

    @Override
    protected void init() {
        screenVisible = true;
        MccUiClient.registerListener(this);
        // Computed first because the footer buttons and card grid take their x and width from it.
        layout = Layout.forScreen(width, height);

        int footerY = height - 27;
        int footerGap = 6;
        // Back gets at most 96 px and at most half the row. For a layout width of 230 that is
        // min(96, 112) = 96, which leaves the website button 230 - 96 - 6 = 128 px.
        int backWidth = Math.min(96, (layout.width() - footerGap) / 2);
        addRenderableWidget(MvceWidgets.button(layout.x(), footerY, backWidth, 20, font,
                CommonComponents.GUI_BACK, this::onClose));
        MvceButton website = MvceWidgets.button(layout.x() + backWidth + footerGap, footerY,
                layout.width() - backWidth - footerGap, 20, font,
                Component.translatable("screen.mvce.credits.website"),
                () -> ConfirmLinkScreen.confirmLinkNow(this, MCC_WEBSITE))
                .withItemIcon(Items.COMPASS.getDefaultInstance())
                .withAccent(0xFF42D6C8)
                .withSurfaceAlpha(104);
        addRenderableWidget(website);

        MccUiModels.CreditsState state = MccUiClient.creditsState();
        // No state yet: show a retry button, send a request right away, and skip the cards and the
        // debug button.
        if (state == null) {
            MvceButton retry = MvceWidgets.button(width / 2 - 70, height / 2 + 12, 140, 20, font,
                    Component.translatable("screen.mvce.credits.retry"), MccUiClient::requestCreditsState);
            retry.withItemIcon(Items.COMPASS.getDefaultInstance());
            addRenderableWidget(retry);
            MccUiClient.requestCreditsState();
            return;
        }

        List<MccUiModels.CreditEntry> credits = state.credits();
        // With two columns each card gets half the width minus the gap. For a layout width of 620
        // that is (620 - 7) / 2 = 306.
        int cardWidth = layout.columns() == 2
                ? (layout.width() - GAP) / 2
                : layout.width();
        for (int index = 0; index < credits.size(); index++) {
            MccUiModels.CreditEntry credit = credits.get(index);
            // Cards fill rows left to right. In two columns, index 3 gives column 1 and row 1, so
            // it sits at x + 313 and y = 45 + 77 = 122.
            int column = layout.columns() == 2 ? index % 2 : 0;
            int row = layout.columns() == 2 ? index / 2 : index;
            int x = layout.x() + column * (cardWidth + GAP);
            int y = PANEL_TOP + row * (CARD_HEIGHT + GAP);
            // A card can be tapped only if it is the debug trigger, debug is available and not yet
            // on, and the state allows "tap_hacky".
            boolean canTap = credit.debugTrigger()
                    && state.debugAvailable()
                    && !state.debugModeEnabled()
                    && state.allows("tap_hacky");
            CreditCardButton card = new CreditCardButton(x, y, cardWidth, CARD_HEIGHT, font, credit,
                    () -> skinFor(credit), canTap, this::tapHacky);
            // Every card is active so it draws and takes clicks as usual. onPress then ignores
            // clicks on cards that are not interactive.
            card.active = true;
            addRenderableWidget(card);
            // Safe to call on each rebuild, because resolved, failed or in-flight keys return
            // early.
            resolveSkin(credit);
        }
        if (state.specialThanks().hasProfile()) resolveSkin(state.specialThanks());

        if (state.debugModeEnabled() && state.allows("disable_debug")) {
            int buttonWidth = Math.min(210, layout.width());
            // Placed below the special-thanks panel, but never lower than 52 px above the bottom,
            // so it stays clear of the footer row.
            int buttonY = Math.min(height - 52, layout.specialTop() + 66);
            MvceButton disable = MvceWidgets.button(layout.x() + (layout.width() - buttonWidth) / 2,
                    buttonY, buttonWidth, 21, font,
                    Component.translatable("screen.mvce.credits.debug_disable"), this::disableDebug)
                    .withItemIcon(Items.BARRIER.getDefaultInstance())
                    .withAccent(0xFFFF7B91)
                    .withSurfaceAlpha(120);
            disable.active = !operationPending;
            addRenderableWidget(disable);
        }
    }

    /**
     * Marks the tap as pending and rebuilds first, so the disable button shows as inactive during
     * the request. If the request is not sent, it clears the flag and rebuilds again.
     */
    private void tapHacky() {
        if (operationPending) return;
        operationPending = true;
        disablingDebug = false;
        localStatus = "";
        rebuildWidgets();
        if (!MccUiClient.requestDebugTap(this::finishDebugOperation)) {
            operationPending = false;
            localStatus = "";
            rebuildWidgets();
        }
    }

    private void disableDebug() {
        if (operationPending) return;
        operationPending = true;
        disablingDebug = true;
        localStatus = Component.translatable("screen.mvce.credits.debug_disabling").getString();
        rebuildWidgets();
        // Unlike a tap, a disable that fails to send leaves MccUiClient.status() as the visible
        // message.
        if (!MccUiClient.requestDebugDisable(this::finishDebugOperation)) {
            operationPending = false;
            localStatus = MccUiClient.status();
            rebuildWidgets();
        }
    }

    private void finishDebugOperation(MccUiModels.DebugModeOperationResult result) {
        // A disable always shows its outcome. A tap shows one only when
        // MccUiFeaturePolicy.debugActivationConfirmed accepts the code, changed flag and enabled
        // flag; otherwise the status is cleared.
        boolean revealResult = disablingDebug || MccUiFeaturePolicy.debugActivationConfirmed(
                result.code(), result.changed(), result.debugModeEnabled());
        operationPending = false;
        disablingDebug = false;
        // A null code becomes "" and falls to the failure text. PENDING shows the remaining
        // clicks, floored at 0. OK reads as enabled when activated, as disabled when changed and
        // now off, and as failed otherwise.
        localStatus = !revealResult ? "" : switch (result.code() == null ? "" : result.code()) {
            case "PENDING" -> Component.translatable("screen.mvce.credits.debug_remaining",
                    Math.max(0, result.remainingClicks())).getString();
            case "OK" -> Component.translatable(result.activated() ? "screen.mvce.credits.debug_enabled"
                    : result.changed() && !result.debugModeEnabled() ? "screen.mvce.credits.debug_disabled"
                    : "screen.mvce.credits.debug_failed").getString();
            case "NO_PERMISSION" -> Component.translatable("screen.mvce.credits.debug_no_permission").getString();
            case "ALREADY_ENABLED" -> Component.translatable("screen.mvce.credits.debug_already_enabled").getString();
            case "DUPLICATE" -> Component.translatable("screen.mvce.credits.debug_duplicate").getString();
            case "TIMEOUT" -> Component.translatable("screen.mvce.credits.debug_timeout").getString();
            default -> Component.translatable("screen.mvce.credits.debug_failed").getString();
        };
        rebuildWidgets();
    }

    /**
     * Called from the card's supplier on every frame, so a skin that arrives later shows up. Order
     * is cached skin, then online player, then the default skin.
     */
    private PlayerSkin skinFor(MccUiModels.CreditEntry credit) {
        String key = profileKey(credit);
        PlayerSkin resolved = resolvedSkins.get(key);
        if (resolved != null) return resolved;
        PlayerInfo online = onlinePlayer(credit.profileName());
        return online == null ? DefaultPlayerSkin.getDefaultSkin() : online.getSkin();
    }

    private void resolveSkin(MccUiModels.CreditEntry credit) {
        resolveSkin(credit.profileName(), profileKey(credit));
    }

    /**
     * Without a cached or online skin, it falls back to the default skin for the profile UUID and
     * forces the slim model when skinModel is "slim". A blank or malformed UUID makes
     * UUID.fromString throw, which gives the plain default skin.
     */
    private PlayerSkin skinFor(MccUiModels.SpecialThanks thanks) {
        String key = profileKey(thanks);
        PlayerSkin resolved = resolvedSkins.get(key);
        if (resolved != null) return resolved;
        PlayerInfo online = onlinePlayer(thanks.profileName());
        if (online != null) return online.getSkin();
        try {
            UUID uuid = UUID.fromString(safe(thanks.profileUuid()));
            PlayerSkin fallback = DefaultPlayerSkin.get(uuid);
            if (!"slim".equalsIgnoreCase(safe(thanks.skinModel())) || fallback.model() == PlayerModelType.SLIM) {
                return fallback;
            }
            return new PlayerSkin(fallback.body(), fallback.cape(), fallback.elytra(),
                    PlayerModelType.SLIM, fallback.secure());
        } catch (IllegalArgumentException ignored) {
            return DefaultPlayerSkin.getDefaultSkin();
        }
    }

    private void resolveSkin(MccUiModels.SpecialThanks thanks) {
        resolveSkin(thanks.profileName(), profileKey(thanks));
    }

    /**
     * Skips blank names and keys that are resolved, failed or already in flight; the add() call
     * both checks and claims the in-flight slot. An online player resolves synchronously with no
     * request.
     */
    private void resolveSkin(String profileName, String key) {
        if (profileName == null || profileName.isBlank() || resolvedSkins.containsKey(key)
                || failedSkins.contains(key) || !resolvingSkins.add(key)) {
            return;
        }
        PlayerInfo online = onlinePlayer(profileName);
        if (online != null) {
            resolvedSkins.put(key, online.getSkin());
            resolvingSkins.remove(key);
            return;
        }
        // Look the profile and its skin up off-thread, then store the result on the client thread.
        Minecraft client = Minecraft.getInstance();
        // The name lookup runs on the common pool. A found profile is passed to the skin manager,
        // and a missing profile or any exception becomes an empty Optional. The cache update runs
        // on the client thread through execute, so the three collections are only changed there.
        CompletableFuture.supplyAsync(() -> client.services().profileResolver().fetchByName(profileName))
                .thenCompose(profile -> profile
                        .map(client.getSkinManager()::get)
                        .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty())))
                .exceptionally(error -> Optional.empty())
                .thenAccept(skin -> client.execute(() -> {
                    resolvingSkins.remove(key);
                    skin.ifPresent(value -> resolvedSkins.put(key, value));
                    if (skin.isEmpty()) failedSkins.add(key);
                    if (screenVisible) rebuildWidgets();
                }));
    }

    /**
     * Matches the player-list name without regard to case. Returns null when there is no client or
     * connection, as on a menu screen.
     */
    private PlayerInfo onlinePlayer(String profileName) {
        if (minecraft == null || minecraft.getConnection() == null || profileName == null) return null;
        return minecraft.getConnection().getOnlinePlayers().stream()
                .filter(info -> info.getProfile().name().equalsIgnoreCase(profileName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Lower-cased profile name, or the id when the name is blank. "Steve" and "STEVE" share one
     * cache entry.
     */
    private static String profileKey(MccUiModels.CreditEntry credit) {
        String value = credit.profileName() != null && !credit.profileName().isBlank()
                ? credit.profileName() : credit.id();
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * The "special:" prefix keeps this key apart from credit keys. It prefers the UUID, then the
     * profile name, then the display name.
     */
    private static String profileKey(MccUiModels.SpecialThanks thanks) {
        String value = !safe(thanks.profileUuid()).isBlank() ? thanks.profileUuid()
                : !safe(thanks.profileName()).isBlank() ? thanks.profileName() : thanks.name();
        return "special:" + safe(value).toLowerCase(Locale.ROOT);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        MccUiModels.CreditsState state = MccUiClient.creditsState();
        if (state == null) {
            graphics.centeredText(font, Component.translatable("screen.mvce.credits.loading"), width / 2,
                    height / 2 - 8, 0xFFAEB6C9);
            return;
        }

        // The panel is normally 59 px tall but is clamped to end 57 px above the bottom.
        // panelHeight drops below 54 only when that clamp applies.
        int panelBottom = Math.min(height - 57, layout.specialTop() + 59);
        panel(graphics, layout.x(), layout.specialTop(), layout.width(), panelBottom);
        MccUiModels.SpecialThanks thanks = state.specialThanks();
        String version = mccVersion();
        String versionLabel = version.isBlank() ? "" : Component.translatable(
                "screen.mvce.credits.version", version).getString();
        int versionWidth = font.width(versionLabel);
        int panelHeight = panelBottom - layout.specialTop();
        boolean showHead = thanks.hasProfile();
        // Text starts after the 36 px head box (x + 9 to x + 45) when a head is drawn, and 12 px
        // in when it is not.
        int textX = layout.x() + (showHead ? 51 : 12);
        int headingWidth = Math.max(1, layout.x() + layout.width() - textX - 12);
        if (showHead) {
            graphics.fill(layout.x() + 9, layout.specialTop() + 9, layout.x() + 45, layout.specialTop() + 45, 0x40545D73);
            PlayerFaceExtractor.extractRenderState(graphics, skinFor(thanks),
                    layout.x() + 11, layout.specialTop() + 11, 32);
        }
        graphics.text(font, Component.literal(fit(safe(thanks.title()), headingWidth)), textX,
                layout.specialTop() + 8, 0xFFFFC766);
        // A full-height panel has room for three lines. In a squeezed panel the description is
        // dropped, and the name shares its line with the version label.
        if (panelHeight >= 54) {
            graphics.text(font, Component.literal(fit(safe(thanks.name()), headingWidth)), textX,
                    layout.specialTop() + 22, 0xFFF7F8FC);
            int descriptionWidth = Math.max(1, headingWidth - (versionLabel.isBlank() ? 0 : versionWidth + 10));
            graphics.text(font, Component.literal(fit(safe(thanks.text()), descriptionWidth)), textX,
                    layout.specialTop() + 36, 0xFFAEB6C9);
        } else {
            int nameWidth = Math.max(1, headingWidth - (versionLabel.isBlank() ? 0 : versionWidth + 10));
            graphics.text(font, Component.literal(fit(safe(thanks.name()), nameWidth)), textX,
                    layout.specialTop() + 22, 0xFFF7F8FC);
        }
        if (!versionLabel.isBlank()) {
            // Right-aligned near the panel bottom, but never above the name line at specialTop +
            // 22.
            graphics.text(font, Component.literal(versionLabel),
                    layout.x() + layout.width() - versionWidth - 10,
                    Math.max(layout.specialTop() + 22, panelBottom - font.lineHeight - 5), 0xFF737D94);
        }

        if (!localStatus.isBlank() && !state.debugModeEnabled()) {
            graphics.centeredText(font, Component.literal(localStatus), width / 2, height - 41, 0xFFAEB6C9);
        }
    }

    /**
     * Outer border, dark fill inset by 1 px, and a 3 px accent stripe along the left edge.
     */
    private void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int bottom) {
        graphics.fill(x, y, x + width, bottom, 0x29FFFFFF);
        graphics.fill(x + 1, y + 1, x + width - 1, bottom - 1, 0xB8161A28);
        graphics.fill(x + 1, y + 1, x + 4, bottom - 1, 0xFF42D6C8);
    }

    /**
     * Prefers the catalog's plugin version, then MccUiClient.mccVersion(), and falls back to "" so
     * the label is hidden.
     */
    private String mccVersion() {
        MccUiModels.Catalog catalog = MccUiClient.catalog();
        String version = catalog != null ? catalog.pluginVersion() : null;
        return version != null && !version.isBlank() ? version : safe(MccUiClient.mccVersion());
    }

    /**
     * Truncates to fit the width and appends an ellipsis. The ellipsis width is reserved first, so
     * text plus "…" stays within the available space.
     */
    private String fit(String value, int available) {
        if (font.width(value) <= available) return value;
        return font.plainSubstrByWidth(value, Math.max(0, available - font.width("…"))) + "…";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void onMccDataChanged() {
        // Ignored after removed, so events from the listener do not rebuild a hidden screen.
        if (screenVisible) rebuildWidgets();
    }

    @Override
    public void removed() {
        // Cleared before unregistering, so skin lookups that finish later only update the cache.
        screenVisible = false;
        MccUiClient.unregisterListener(this);
        super.removed();
    }

    @Override
    public void onClose() {
        // Tells MccUiClient the screen is closing before the normal close returns to the parent.
        MccUiClient.closeScreen();
        super.onClose();
    }

    /**
     * Horizontal placement, column count, and the y where the special-thanks panel starts.
     */
    private record Layout(int x, int width, int columns, int specialTop) {
        static Layout forScreen(int screenWidth, int screenHeight) {
            // Width is screen width minus 24, clamped to 230..620. On an 854-wide screen that is
            // 620 at x = 117.
            int width = Math.min(620, Math.max(230, screenWidth - 24));
            int columns = MccUiFeaturePolicy.creditsColumns(width, screenHeight);
            // Space is reserved for one row of cards in two columns or two rows in one column.
            // That puts specialTop at 45 + 70 + 7 = 122 or 45 + 140 + 14 = 199.
            int creditRows = columns == 2 ? 1 : 2;
            int specialTop = PANEL_TOP + creditRows * CARD_HEIGHT + creditRows * GAP;
            return new Layout((screenWidth - width) / 2, width, columns, specialTop);
        }
    }

    /**
     * Card widget for one credit. It draws a face, name and role, and runs its action only when
     * built as interactive.
     */
    private static final class CreditCardButton extends AbstractButton {
        private final Font font;
        private final MccUiModels.CreditEntry credit;
        private final Supplier<PlayerSkin> skin;
        private final boolean interactive;
        private final Runnable action;

        private CreditCardButton(int x, int y, int width, int height, Font font, MccUiModels.CreditEntry credit,
                Supplier<PlayerSkin> skin, boolean interactive, Runnable action) {
            super(x, y, width, height, Component.literal(safe(credit.name())));
            this.font = font;
            this.credit = credit;
            this.skin = skin;
            this.interactive = interactive;
            this.action = action;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            if (active && interactive) action.run();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), 0x29FFFFFF);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xB8161A28);
            // The 2 px top accent is split at the card's middle into two colors.
            int accentMiddle = getX() + getWidth() / 2;
            graphics.fill(getX() + 1, getY() + 1, accentMiddle, getY() + 3, 0xFF9D7BFF);
            graphics.fill(accentMiddle, getY() + 1, getRight() - 1, getY() + 3, 0xFF42D6C8);
            // A 52 px face box, with the 48 px face drawn inside it at +10, +11.
            graphics.fill(getX() + 8, getY() + 9, getX() + 60, getY() + 61, 0x40545D73);
            PlayerFaceExtractor.extractRenderState(graphics, skin.get(), getX() + 10, getY() + 11, 48);
            int textX = getX() + 68;
            // Text starts at x + 68 and keeps 10 px right margin, with at least 1 px.
            int available = Math.max(1, getWidth() - 78);
            graphics.text(font, fit(font, safe(credit.name()), available), textX, getY() + 18, 0xFFF7F8FC);
            graphics.text(font, fit(font, safe(credit.role()), available), textX, getY() + 36, 0xFF42D6C8);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the message, which is the credit's name.
            defaultButtonNarrationText(output);
        }

        /**
         * Same truncation as the screen's fit. It takes the font as a parameter because this
         * nested class is static.
         */
        private static String fit(Font font, String value, int available) {
            if (font.width(value) <= available) return value;
            return font.plainSubstrByWidth(value, Math.max(0, available - font.width("…"))) + "…";
        }
    }
}
