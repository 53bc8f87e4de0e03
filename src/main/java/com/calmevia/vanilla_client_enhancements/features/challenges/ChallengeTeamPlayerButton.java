/*
 * Draws one player row in the team editor, with the player's face, name and a line giving team and
 * online status. Colours and a member badge show whether the player belongs to the currently
 * selected team. Selection comes from a supplier read on each draw, while team colour and
 * membership are fixed at construction. The face comes from the live connection's player list when
 * the player is listed there. Otherwise it is the default skin for a UUID parsed from the model
 * or, if that fails, derived from the name.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

final class ChallengeTeamPlayerButton extends AbstractButton {
    private final Font font;
    private final MccUiModels.TeamPlayer player;
    private final BooleanSupplier selected;
    private final Runnable action;
    /**
     * Resolved once in the constructor, so skin lookups reuse the same id.
     */
    private final UUID playerId;
    private final int teamColorRgb;
    /**
     * Only takes effect together with a non-null teamId, as combined in extractContents.
     */
    private final boolean selectedTeamMember;

    ChallengeTeamPlayerButton(int x, int y, int width, int height, Font font,
                              MccUiModels.TeamPlayer player, int teamColorRgb,
                              boolean selectedTeamMember, BooleanSupplier selected, Runnable action) {
        super(x, y, width, height, Component.literal(player.name()));
        this.font = font;
        this.player = player;
        this.selected = selected;
        this.action = action;
        this.playerId = playerUuid(player);
        this.teamColorRgb = teamColorRgb;
        this.selectedTeamMember = selectedTeamMember;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (active) {
            action.run();
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        boolean chosen = selected.getAsBoolean();
        boolean highlighted = active && isHoveredOrFocused();
        boolean assigned = player.teamId() != null;
        boolean memberOfSelectedTeam = assigned && selectedTeamMember;
        int teamAccent = visibleTeamAccent();
        // Precedence is hover or focus, then selection, then selected-team membership; membership
        // tints the team accent at alpha 0x70 for the border and 0x32 for the fill.
        int border = highlighted ? 0x4D9D7BFF
                : chosen ? 0x4D9D7BFF
                : memberOfSelectedTeam ? withAlpha(teamAccent, 0x70) : 0x00000000;
        int background = highlighted ? 0x70161A28
                : chosen ? 0x70282440
                : memberOfSelectedTeam ? withAlpha(teamAccent, 0x32) : 0x00000000;
        if ((border >>> 24) != 0) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), border);
        }
        if ((background >>> 24) != 0) {
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, background);
        }
        if (chosen) {
            // A 2 px purple bar at the right edge marks selection, apart from the team stripe on
            // the left.
            graphics.fill(getRight() - 3, getY() + 2, getRight() - 1, getBottom() - 2, 0xB89D7BFF);
        }
        if (memberOfSelectedTeam) {
            graphics.fill(getX() + 1, getY() + 3, getX() + 4, getBottom() - 3, teamAccent);
        }

        // The face is 16 px at x + 6 and vertically centred, but never higher than y + 1 on rows
        // shorter than 18 px.
        PlayerFaceExtractor.extractRenderState(graphics, playerSkin(), getX() + 6,
                getY() + Math.max(1, (getHeight() - 16) / 2), 16);
        // A null or blank team name falls back to the translated no-team text.
        String team = player.teamName() == null || player.teamName().isBlank()
                ? Component.translatable("screen.mvce.challenges.teams.no_team").getString() : player.teamName();
        String presence = Component.translatable(player.online()
                ? "screen.mvce.challenges.teams.player.online"
                : "screen.mvce.challenges.teams.player.offline").getString();
        // Assigned players get the translated team-details pattern; others get plain text joined
        // with a middle dot.
        String details = assigned
                ? Component.translatable("screen.mvce.challenges.teams.player.team_details", team, presence).getString()
                : team + " · " + presence;

        int textX = getX() + 28;
        int titleWidth = getWidth() - 36;
        if (memberOfSelectedTeam) {
            String badge = Component.translatable("screen.mvce.challenges.teams.player.member_badge").getString();
            // The badge box is the text width plus 4 px padding on each side, placed 6 px from the
            // right edge. The title then loses the badge width plus a 5 px gap, so the two do not
            // overlap.
            int badgeWidth = font.width(badge) + 8;
            int badgeX = getRight() - badgeWidth - 6;
            graphics.fill(badgeX, getY() + 2, badgeX + badgeWidth, getY() + 13, withAlpha(teamAccent, 0x34));
            graphics.text(font, badge, badgeX + 4, getY() + 4, teamAccent);
            titleWidth -= badgeWidth + 5;
        }
        graphics.text(font, fit(player.name(), titleWidth), textX, getY() + 4, 0xFFF7F8FC);
        // Detail colour is the team accent for members of the selected team, otherwise light grey
        // when online and dim grey when offline.
        graphics.text(font, fit(details, getWidth() - 36), textX, getY() + 16,
                memberOfSelectedTeam ? teamAccent : player.online() ? 0xFFAEB6C9 : 0xFF737D94);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        setMessage(Component.translatable("screen.mvce.challenges.teams.player.narration",
                        player.name(),
                        player.teamName() == null ? Component.translatable("screen.mvce.challenges.teams.no_team")
                                : Component.literal(player.teamName()))
                .append(Component.literal(", "))
                .append(Component.translatable(player.online()
                        ? "screen.mvce.challenges.teams.player.online"
                        : "screen.mvce.challenges.teams.player.offline")));
        defaultButtonNarrationText(output);
    }

    private String fit(String value, int width) {
        if (font.width(value) <= width) {
            return value;
        }
        return font.plainSubstrByWidth(value, Math.max(0, width - font.width("…"))) + "…";
    }

    private PlayerSkin playerSkin() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a connection, or when the player is not in the connection's list, the default
        // skin for the UUID is used.
        PlayerInfo info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfo(playerId);
        return info == null ? DefaultPlayerSkin.get(playerId) : info.getSkin();
    }

    private int visibleTeamAccent() {
        int red = teamColorRgb >>> 16 & 0xFF;
        int green = teamColorRgb >>> 8 & 0xFF;
        int blue = teamColorRgb & 0xFF;
        // Weighted luminance with factors 0.299, 0.587 and 0.114, kept in integers by scaling by
        // 1000.
        int luminance = (red * 299 + green * 587 + blue * 114) / 1000;
        // Brighten dark team colors so they stay readable on the dark panel.
        if (luminance < 72) {
            // Maps each channel to 45 % of itself plus 140.25, so 0 becomes 140 and 255 stays 255;
            // pure blue (luminance 29) becomes 0xFF8C8CFF.
            red = (red * 45 + 14025) / 100;
            green = (green * 45 + 14025) / 100;
            blue = (blue * 45 + 14025) / 100;
        }
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte; 0xFF8C8CFF with alpha 0x70 gives 0x708C8CFF.
        return (alpha & 0xFF) << 24 | (color & 0x00FFFFFF);
    }

    private static UUID playerUuid(MccUiModels.TeamPlayer player) {
        try {
            return UUID.fromString(player.uuid());
        } catch (IllegalArgumentException exception) {
            // An unparseable uuid string falls back to a name-based (version 3) UUID of
            // "OfflinePlayer:" plus the name, so the same name always maps to the same id and
            // default skin.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player.name()).getBytes(StandardCharsets.UTF_8));
        }
    }
}
