// Stand-in for Minecraft's FriendsButton: the title screen's small icon button that opens the friends
// list (here it only sits in the title screen's row of 20x20 buttons).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class FriendsButton extends SpriteIconButton {
    public FriendsButton(int x, int y, Button.OnPress onPress) {
        super(20, 20, Component.literal("Friends"), Identifier.withDefaultNamespace("icon/friends"), 15, 15, true,
                onPress);
        setPosition(x, y);
        setTooltip(Tooltip.create(getMessage()));
    }
}
